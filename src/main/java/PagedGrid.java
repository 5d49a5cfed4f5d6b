/*
 * Shows a grid of text labels or images in columns and rows, with a window of visibleRows rows
 * that starts at topRow. The constructors store the items and call configure() to set the cell
 * size and the row count. handleKey() moves the selection and the window and reports choices to
 * the game engine through fireEvent(). paint() draws the frame, the title lines and the visible
 * cells. The static field active is shared by all grids, and only the active grid draws its
 * highlight on image cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu grid of text labels or images with key navigation and row scrolling.
public class PagedGrid
{

	/**
	 * Order matters: configure() sets cellWidth to 35, so the caller's width is applied after it,
	 * and titles are wrapped only after that, because getTotalWidth() depends on cellWidth.
	 */
	public PagedGrid(String titleText, String itemLabels[], int gridX, int gridY, int visibleRowCount, int columnCount, 
			int newCellWidth)
	{
		cellWidth = 80;
		selected = -1;
		enabled = true;
		showFrame = true;
		titles = null;
		textColor = GameScreen.COLOR_SKY_BLUE;
		gap = 2;
		blink = false;
		autoLayout = true;
		labels = itemLabels;
		int labelCount = 0;
		if(labels != null)
			labelCount = labels.length;
		configure(labelCount, gridX, gridY, visibleRowCount, columnCount);
		cellWidth = newCellWidth;
		if(titleText != null)
			titles = GameScreen.wrapText(titleText, getTotalWidth());
		reset();
		activate();
	}

	/**
	 * Unlike the label constructor, this one calls neither reset() nor activate(), so selected
	 * stays -1 and the grid stays hidden until activate() or setVisible() is called; itemImages
	 * must be non-null, and cellWidth stays at the 35 set by configure().
	 */
	public PagedGrid(Image itemImages[], int gridX, int gridY, int visibleRowCount, int columnCount)
	{
		cellWidth = 80;
		selected = -1;
		enabled = true;
		showFrame = true;
		titles = null;
		textColor = GameScreen.COLOR_SKY_BLUE;
		gap = 2;
		blink = false;
		autoLayout = true;
		images = itemImages;
		configure(images.length, gridX, gridY, visibleRowCount, columnCount);
	}

	public void centerX()
	{
		originX = (GameCanvas.screenWidth - getTotalWidth()) / 2;
	}

	public void centerY()
	{
		originY = (GameCanvas.screenHeight - getTotalHeight()) / 2;
	}

	/**
	 * When xPos is non-null, paint() takes each image cell's position and size from these arrays,
	 * indexed by row (j1) and not by item, so they need an entry for every row that can be shown.
	 */
	public void setCellBounds(short cellXs[], short cellYs[], short cellWs[], short cellHs[])
	{
		xPos = cellXs;
		yPos = cellYs;
		cellWidths = cellWs;
		cellHeights = cellHs;
	}

	public int getTotalWidth()
	{
		// Adds 8 pixels of frame to the cells, e.g. 3 columns of 35 give 113.
		return cellWidth * columns + 8;
	}

	public int getTotalHeight()
	{
		int titleHeight = 0;
		if(titles != null)
			titleHeight = 16 * titles.length;
		// With 4 rows of 23, one title line and the 16-pixel margin this gives 92 + 16 + 16 = 124.
		return cellHeight * visibleRows + titleHeight + 16;
	}

	private void configure(int itemTotal, int gridX, int gridY, int visibleRowCount, int columnCount)
	{
		originX = gridX;
		originY = gridY;
		visibleRows = visibleRowCount;
		columns = columnCount;
		cellWidth = 35;
		cellHeight = 23;
		itemCount = itemTotal;
		// A single item gets a taller cell of 30 pixels instead of 23.
		if(itemCount == 1)
			cellHeight = 30;
		// Ceiling division for the row count: 7 items in 3 columns give 7 / 3 = 2, and since 6 < 7
		// the count becomes 3; columnCount must be nonzero here.
		totalRows = itemTotal / columns;
		if(totalRows * columns < itemTotal)
			totalRows++;
	}

	public void reset()
	{
		topRow = 0;
		selected = 0;
	}

	protected final void fireEvent(int eventType, int eventValue)
	{
		// Event types sent from handleKey() are 0 with the chosen index on a select key, and -1 or
		// -2 when a wrap-mode grid is pushed past its left or right edge.
		GameMidlet.gameEngine.onMenuAction(this, eventType, eventValue);
	}

	public void activate()
	{
		active = this;
		setVisible(true);
	}

	public void setVisible(boolean flag)
	{
		// With autoLayout on, originX is recomputed on every visibility change, overwriting the
		// gridX passed to the constructor.
		if(autoLayout)
			centerX();
		visible = flag;
	}

	public boolean isActive()
	{
		return active == this;
	}

	public int getColor(int i)
	{
		switch(i)
		{
		case 1:
			return 0x347f22;

		case 2:
			return 255;

		case 3:
			return 0xffff00;

		case 4:
			return 0xbe0707;
		}
		return 0xffffff;
	}

	public void paint(Graphics g)
	{
		if(!visible)
			return;
		// animTick drives the blinking highlight: animTick % 255 feeds both red and green, so the
		// colour pulses through dark to bright yellow.
		animTick += 70;
		if(animTick > 10000)
			animTick = 0;
		int titleHeight = 0;
		if(titles == null)
			titleHeight = 0;
		else
			titleHeight = 2 + titles.length * 16;
		if(showFrame)
		{
			int j = 8;
			if(visibleRows == 0 || columns == 0 || labels == null)
				j = 6;
			GameScreen.drawPanel(g, originX - 1, originY - 1, cellWidth * columns + 4 + 2 + 8, cellHeight * visibleRows + j + titleHeight + 8, false);
		}
		if(titles != null)
		{
			for(int k4 = 0; k4 < titles.length; k4++)
			{
				// Each title line is drawn first in black one pixel lower, then in sky blue, to
				// give a drop shadow.
				g.setColor(0);
				g.drawString(titles[k4], originX + 8, originY + k4 * 16 + 4 + 1, 16 | 4);
				g.setColor(GameScreen.COLOR_SKY_BLUE);
				g.drawString(titles[k4], originX + 8, originY + k4 * 16 + 4, 16 | 4);
			}

		}
		if(clipped)
			g.setClip(originX + 3, originY + 3, getTotalWidth() - 6, getTotalHeight() - 6);
		short levelOffsetY = 0;
		short levelOffsetX = 0;
		switch(GameCanvas.screenLevel)
		{
		case GameCanvas.LEVEL_220:
			levelOffsetX = 3;
			levelOffsetY = 2;
			// labelShift keeps this value in later paints; only message-state labels use it.
			labelShift = -3;
			break;

		case GameCanvas.LEVEL_DEFAULT:
		default:
			break;
		}
		if(!clipped)
			g.setClip(0, 0, 176, 208);
		// itemIdx can run past the end of the arrays on a partly filled last row, so each array
		// access below is guarded by a length check.
		for(int j1 = topRow; j1 < topRow + visibleRows; j1++)
		{
			for(int l1 = 0; l1 < columns; l1++)
			{
				int cellX = originX + cellWidth * l1 + levelOffsetX;
				int cellY = originY + cellHeight * (j1 - topRow) + levelOffsetY;
				int itemIdx = j1 * columns + l1;
				int i4 = -1;
				if(images != null && itemIdx < images.length)
					if(xPos == null)
					{
						g.setColor(0x350000);
						g.fillRect(cellX + levelOffsetX + 5 + 2, cellY + titleHeight - scrollOffset + 5 + 3, cellWidth - gap, cellHeight - gap);
						if(images[itemIdx] != null)
							GameScreen.drawImageIfLoaded(g, images[itemIdx], cellX + levelOffsetX + 5 + (cellWidth - images[itemIdx].getWidth() - 1) / 2 + 2, cellY + titleHeight - scrollOffset + 5 + (cellHeight - images[itemIdx].getHeight() - 1) / 2 + 3);
						if(selected == itemIdx && active == this)
						{
							if(blink)
								g.setColor(animTick % 255, animTick % 255, 0);
							else
								g.setColor(0xffff00);
							g.drawRoundRect(cellX + levelOffsetX + 4 + 2, cellY + titleHeight - scrollOffset + 4 + 3, cellWidth - 1, cellHeight - 1, 3, 3);
						}
					} else
					{
						if(images[itemIdx] != null)
						{
							GameScreen.drawImageIfLoaded(g, images[itemIdx], xPos[j1] + (cellWidths[j1] - images[itemIdx].getWidth() - 1) / 2 + 1, yPos[j1] + (cellHeights[j1] - images[itemIdx].getHeight()) / 2 + 1);
							g.setColor(i4);
							if(i4 > 0 && i4 != 0xffffff)
								g.fillRect(xPos[j1] + (cellWidths[j1] - images[itemIdx].getWidth() - 1) / 2 + 1 + 3, yPos[j1] + (cellHeights[j1] - images[itemIdx].getHeight()) / 2 + 1 + 5, 3, 3);
						}
						if(selected == itemIdx && active == this)
						{
							if(blink)
							{
								g.setColor(animTick % 255, animTick % 255, 0);
								g.drawRoundRect(xPos[j1] - 1, yPos[j1], cellWidths[j1] + 2, cellHeights[j1] + 2, 3, 3);
							} else
							{
								g.setColor(0xffff00);
							}
							g.drawRoundRect(xPos[j1], yPos[j1] + 1, cellWidths[j1], cellHeights[j1], 3, 3);
						}
					}
				if(labels != null)
				{
					int centerShift = 0;
					g.setColor(0xffffff);
					if(align == ALIGN_CENTER && itemIdx < labels.length)
						centerShift = (cellWidth * columns - GameScreen.stringWidth(labels[itemIdx], GameCanvas.fontSmall)) / 2 - 5;
					if(itemIdx < labels.length)
						if(GameScreen.state == GameScreen.STATE_MAIN_MENU)
							GameScreen.drawOutlinedString(g, labels[itemIdx], cellX + levelOffsetX + centerShift + 3 + GameCanvas.mainMenuLabelShiftX, (cellY + titleHeight - scrollOffset - GameCanvas.mainMenuLabelLiftY - 9) + levelOffsetY, 0, 0xffffff);
						else
						{
							g.setColor(0xffffff);
							if(GameScreen.state == GameScreen.STATE_MESSAGE)
								g.drawString(labels[itemIdx], cellX + levelOffsetX + 9 + centerShift + 1 - 2 + labelShift, (cellY + titleHeight - scrollOffset + 12) - GameCanvas.labelLiftY, 20);
							else
								g.drawString(labels[itemIdx], cellX + levelOffsetX + 9 + centerShift + 1 - 2, (cellY + titleHeight - scrollOffset + 12) - GameCanvas.labelLiftY, 20);
						}
					// The selected label is drawn again over the white one in yellow; in the
					// message state no highlight is drawn.
					if(selected == itemIdx)
					{
						if(align == ALIGN_CENTER && itemIdx < labels.length)
							centerShift = (cellWidth * columns - GameScreen.stringWidth(labels[itemIdx], GameCanvas.fontSmall)) / 2 - 5;
						if(itemIdx < labels.length)
							if(GameScreen.state == GameScreen.STATE_MAIN_MENU)
								GameScreen.drawOutlinedString(g, labels[itemIdx], cellX + levelOffsetX + centerShift + 3 + GameCanvas.mainMenuLabelShiftX, (cellY + titleHeight - scrollOffset - GameCanvas.mainMenuLabelLiftY - 9) + levelOffsetY, 0, 0xffff00);
							else
							if(GameScreen.state != GameScreen.STATE_MESSAGE)
								GameScreen.drawOutlinedString(g, labels[itemIdx], cellX + levelOffsetX + 9 + centerShift + 1 - 2, ((cellY + titleHeight - scrollOffset) + 9 + 2) - GameCanvas.labelLiftY, 0, 0xffff00);
					}
				}
				// The hint for the selected item is drawn 16 pixels above its cell, so hints must
				// have an entry at the selected index.
				if(selected == j1 * columns + l1 && hints != null)
					GameScreen.drawOutlinedString(g, hints[j1 * columns + l1], cellX, (cellY + titleHeight - 16) - GameCanvas.hintLiftY, 0, 0xffffff);
			}

		}

		// Restores a full-screen clip so later drawing is not cut to the grid.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public int getSelectedIndex()
	{
		// Returns -1 when the grid is empty or selected lies past the last item.
		if(itemCount > 0 && selected < itemCount)
			return selected;
		else
			return -1;
	}

	public void handleKey(int keyCode)
	{
		if(!enabled)
			return;
		// A select key fires event 0 before the switch, so the same key still goes on to the
		// movement cases.
		if(GameScreen.isSelectKey(keyCode) && (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount))
			fireEvent(0, getSelectedIndex());
		switch(keyCode)
		{
		case GameCanvas.keyRight:
		case '6':
			if(columns <= 0)
				break;
			// In wrap mode, from 2 in a 3-column grid the step to 3 gives 3 % 3 == 0, so it is
			// undone and event -2 fires; without wrap the last item wraps to item 0.
			if(selected < itemCount - 1 || wrap)
			{
				selected++;
				// In wrap mode, crossing into the next row or past the last item is undone and
				// event -2 is fired instead, letting the owner move focus elsewhere.
				if(wrap && (selected % columns == 0 || selected == itemCount))
				{
					selected--;
					fireEvent(-2, 0);
				}
			} else
			if(!wrap)
			{
				selected = 0;
				topRow = 0;
			}
			break;

		case GameCanvas.keyLeft:
		case '4':
			if(columns <= 0)
				break;
			// In wrap mode, leaving item 0 or stepping from the first column into the previous row
			// is undone and reported as event -1.
			if(selected == 0 && wrap)
				fireEvent(-1, 0);
			if(selected >= 1)
			{
				selected--;
				if(wrap && selected % columns == columns - 1)
				{
					selected++;
					fireEvent(-1, 0);
				}
			} else
			if(!wrap)
			{
				selected = itemCount - 1;
				// Without wrap, Left from item 0 jumps to the last item and shows the last window:
				// 5 rows with 3 visible give topRow 2.
				topRow = Math.max(0, totalRows - visibleRows);
			}
			break;

		case GameCanvas.keyDown:
		case '8':
			if(totalRows <= 1)
				break;
			// The window scrolls before the selection moves, once the selected row is in the last
			// two visible rows and more rows lie below: with 4 visible rows, topRow 0 and the
			// selection in row 2, 2 >= 2, so topRow becomes 1.
			if((totalRows - topRow) > visibleRows && selected / columns - topRow >= visibleRows - 2)
				topRow++;
			if(selected < (totalRows - 1) * columns)
			{
				selected += columns;
			} else
			if(!wrap)
			{
				selected = 0;
				topRow = 0;
			}
			break;

		case GameCanvas.keyUp:
		case '2':
			if(totalRows <= 1)
				break;
			// Mirrors the Down case, scrolling the window up by one row while earlier rows remain
			// hidden above.
			if(topRow > 0 && selected / columns - topRow <= visibleRows - 2)
				topRow--;
			if(selected >= columns)
			{
				selected -= columns;
			} else
			if(!wrap)
			{
				selected = (totalRows - 1) * columns;
				if(visibleRows <= totalRows)
					topRow = totalRows - visibleRows;
				else
					topRow = totalRows - labels.length;
			}
			break;
		}
	}

	/**
	 * Each call moves the view 2 pixels; with cellHeight 23 the offset reaches 24 on the 12th
	 * call, then resets and topRow advances, until the last window is reached.
	 */
	public void tickScroll()
	{
		if(clipped && topRow < totalRows - visibleRows)
		{
			scrollOffset += 2;
			if(scrollOffset >= cellHeight)
			{
				scrollOffset = 0;
				topRow++;
				scrollPhase = 0;
			}
		}
	}

	public String labels[];
	public static final byte ALIGN_LEFT = 0;
	public static final byte ALIGN_CENTER = 1;
	public String hints[];
	public int originX;
	public int originY;
	public int visibleRows;
	public int columns;
	public int cellWidth;
	public int cellHeight;
	public Image images[];
	int selected;
	int topRow;
	int totalRows;
	public boolean enabled;
	public boolean showFrame;
	public String titles[];
	public boolean clipped;
	/**
	 * Pixel amount subtracted from every cell's y while tickScroll() moves between rows.
	 */
	int scrollOffset;
	int scrollPhase;
	public int itemCount;
	int animTick;
	/**
	 * Set by activate(); when another grid is activated, this one keeps drawing but loses its
	 * highlight on image cells.
	 */
	static PagedGrid active;
	public byte align;
	int textColor;
	boolean visible;
	/**
	 * When true, the grid's edges report events -1 and -2 instead of wrapping the selection
	 * around.
	 */
	boolean wrap;
	int gap;
	short xPos[];
	short yPos[];
	short cellWidths[];
	short cellHeights[];
	boolean blink;
	boolean autoLayout;
	public byte data[];
	public byte extraData[];
	public int labelShift;
}
