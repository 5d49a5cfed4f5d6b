import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu grid of text labels or images with key navigation and row scrolling.
public class PagedGrid
{

	/**
	 * Order matters: configure() sets cellWidth to 35, so the caller's width is applied after it,
	 * and titles are wrapped only after that, because getWidth2() depends on cellWidth.
	 */
	public PagedGrid(String s, String as[], int i, int j, int k, int l, 
			int i1)
	{
		cellWidth = 80;
		selected = -1;
		enabled = true;
		showFrame = true;
		titles = null;
		textColor = 0x338cd5;
		gap = 2;
		blink = false;
		autoLayout = true;
		labels = as;
		int i2 = 0;
		if(labels != null)
			i2 = labels.length;
		configure(i2, i, j, k, l);
		cellWidth = i1;
		if(s != null)
			titles = GameScreen.wrapText(s, getWidth2());
		reset();
		activate();
	}

	/**
	 * Unlike the label constructor, this one calls neither reset() nor activate(), so selected
	 * stays -1 and the grid stays hidden until the caller shows it. The image array must not be
	 * null.
	 */
	public PagedGrid(Image aimage[], int i, int j, int k, int l)
	{
		cellWidth = 80;
		selected = -1;
		enabled = true;
		showFrame = true;
		titles = null;
		textColor = 0x338cd5;
		gap = 2;
		blink = false;
		autoLayout = true;
		images = aimage;
		configure(images.length, i, j, k, l);
	}

	public void centerX()
	{
		originX = (GameCanvas.screenWidth - getWidth2()) / 2;
	}

	public void centerY()
	{
		originY = (GameCanvas.screenHeight - getHeight2()) / 2;
	}

	public void setCellBounds(short aword0[], short aword1[], short aword2[], short aword3[])
	{
		xPos = aword0;
		yPos = aword1;
		cellWidths = aword2;
		cellHeights = aword3;
	}

	public int getWidth2()
	{
		// 8 px of margin, e.g. 80 * 2 + 8 = 168.
		return cellWidth * columns + 8;
	}

	public int getHeight2()
	{
		int i = 0;
		if(titles != null)
			i = 16 * titles.length;
		// Each title line takes 16 px, plus a 16 px margin: 4 rows of 23 with 2 titles gives 92 +
		// 32 + 16 = 140.
		return cellHeight * visibleRows + i + 16;
	}

	private void configure(int i, int j, int k, int l, int i1)
	{
		originX = j;
		originY = k;
		visibleRows = l;
		columns = i1;
		cellWidth = 35;
		cellHeight = 23;
		itemCount = i;
		if(itemCount == 1)
			cellHeight = 30;
		// Rounds up to whole rows: 7 items in 3 columns gives 2, then 3. A column count of 0
		// throws ArithmeticException here.
		totalRows = i / columns;
		if(totalRows * columns < i)
			totalRows++;
	}

	public void reset()
	{
		topRow = 0;
		selected = 0;
	}

	protected final void fireEvent(int i, int j)
	{
		GameMidlet.gameEngine.onMenuAction(this, i, j);
	}

	public void activate()
	{
		// Only one grid at a time is the static active one, and only that grid draws its selection
		// highlight, so activating this one takes the highlight from the previous grid.
		active = this;
		setVisible(true);
	}

	public void setVisible(boolean flag)
	{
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
		case 1: // '\001'
			return 0x347f22;

		case 2: // '\002'
			return 255;

		case 3: // '\003'
			return 0xffff00;

		case 4: // '\004'
			return 0xbe0707;
		}
		return 0xffffff;
	}

	public void paint(Graphics g)
	{
		if(!visible)
			return;
		// Cycles 0..10000 in steps of 70. The blink colour uses animTick % 255 for red and green,
		// which gives a pulsing yellow.
		animTick += 70;
		if(animTick > 10000)
			animTick = 0;
		int k2 = 0;
		if(titles == null)
			k2 = 0;
		else
			k2 = 2 + titles.length * 16;
		if(showFrame)
		{
			int j = 8;
			if(visibleRows == 0 || columns == 0 || labels == null)
				j = 6;
			GameScreen.drawPanel(g, originX - 1, originY - 1, cellWidth * columns + 4 + 2 + 8, cellHeight * visibleRows + j + k2 + 8, false);
		}
		if(titles != null)
		{
			for(int k4 = 0; k4 < titles.length; k4++)
			{
				// Draws a black copy 1 px lower first, so the blue title has a shadow.
				g.setColor(0);
				g.drawString(titles[k4], originX + 8, originY + k4 * 16 + 4 + 1, 16 | 4);
				g.setColor(0x338cd5);
				g.drawString(titles[k4], originX + 8, originY + k4 * 16 + 4, 16 | 4);
			}

		}
		if(clipped)
			g.setClip(originX + 3, originY + 3, getWidth2() - 6, getHeight2() - 6);
		short word0 = 0;
		short word1 = 0;
		switch(GameCanvas.screenLevel)
		{
		case 1: // '\001'
			word1 = 3;
			word0 = 2;
			labelShift = -3;
			break;

		case 0: // '\0'
		default:
			break;
		}
		if(!clipped)
			g.setClip(0, 0, 176, 208);
		for(int j1 = topRow; j1 < topRow + visibleRows; j1++)
		{
			for(int l1 = 0; l1 < columns; l1++)
			{
				int i2 = originX + cellWidth * l1 + word1;
				int j2 = originY + cellHeight * (j1 - topRow) + word0;
				// Linear item index: row 2, column 1 with 3 columns gives 7.
				int l2 = j1 * columns + l1;
				int i4 = -1;
				if(images != null && l2 < images.length)
					if(xPos == null)
					{
						g.setColor(0x350000);
						g.fillRect(i2 + word1 + 5 + 2, j2 + k2 - scrollOffset + 5 + 3, cellWidth - gap, cellHeight - gap);
						if(images[l2] != null)
							GameScreen.drawImage2(g, images[l2], i2 + word1 + 5 + (cellWidth - images[l2].getWidth() - 1) / 2 + 2, j2 + k2 - scrollOffset + 5 + (cellHeight - images[l2].getHeight() - 1) / 2 + 3);
						if(selected == l2 && active == this)
						{
							if(blink)
								g.setColor(animTick % 255, animTick % 255, 0);
							else
								g.setColor(0xffff00);
							g.drawRoundRect(i2 + word1 + 4 + 2, j2 + k2 - scrollOffset + 4 + 3, cellWidth - 1, cellHeight - 1, 3, 3);
						}
					} else
					{
						// Per-cell bounds are indexed by row j1, not by item, so each array needs
						// at least topRow + visibleRows entries.
						if(images[l2] != null)
						{
							GameScreen.drawImage2(g, images[l2], xPos[j1] + (cellWidths[j1] - images[l2].getWidth() - 1) / 2 + 1, yPos[j1] + (cellHeights[j1] - images[l2].getHeight()) / 2 + 1);
							g.setColor(i4);
							if(i4 > 0 && i4 != 0xffffff)
								g.fillRect(xPos[j1] + (cellWidths[j1] - images[l2].getWidth() - 1) / 2 + 1 + 3, yPos[j1] + (cellHeights[j1] - images[l2].getHeight()) / 2 + 1 + 5, 3, 3);
						}
						if(selected == l2 && active == this)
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
					int j4 = 0;
					g.setColor(0xffffff);
					// Centres the label across the whole grid width, shifted 5 px left.
					if(align == 1 && l2 < labels.length)
						j4 = (cellWidth * columns - GameScreen.stringWidth(labels[l2], GameCanvas.fontSmall)) / 2 - 5;
					if(l2 < labels.length)
						if(GameScreen.state == 104)
							GameScreen.drawOutlinedString(g, labels[l2], i2 + word1 + j4 + 3 + GameCanvas.tileOffsetA, (j2 + k2 - scrollOffset - GameCanvas.tileCount - 9) + word0, 0, 0xffffff);
						else
						{
							g.setColor(0xffffff);
							if(GameScreen.state == 14)
								g.drawString(labels[l2], i2 + word1 + 9 + j4 + 1 - 2 + labelShift, (j2 + k2 - scrollOffset + 12) - GameCanvas.tileStepA, 20);
							else
								g.drawString(labels[l2], i2 + word1 + 9 + j4 + 1 - 2, (j2 + k2 - scrollOffset + 12) - GameCanvas.tileStepA, 20);
						}
					if(selected == l2)
					{
						if(align == 1 && l2 < labels.length)
							j4 = (cellWidth * columns - GameScreen.stringWidth(labels[l2], GameCanvas.fontSmall)) / 2 - 5;
						if(l2 < labels.length)
							if(GameScreen.state == 104)
								GameScreen.drawOutlinedString(g, labels[l2], i2 + word1 + j4 + 3 + GameCanvas.tileOffsetA, (j2 + k2 - scrollOffset - GameCanvas.tileCount - 9) + word0, 0, 0xffff00);
							else
							if(GameScreen.state != 14)
								GameScreen.drawOutlinedString(g, labels[l2], i2 + word1 + 9 + j4 + 1 - 2, ((j2 + k2 - scrollOffset) + 9 + 2) - GameCanvas.tileStepA, 0, 0xffff00);
					}
				}
				if(selected == j1 * columns + l1 && hints != null)
					GameScreen.drawOutlinedString(g, hints[j1 * columns + l1], i2, (j2 + k2 - 16) - GameCanvas.tileOffsetB, 0, 0xffffff);
			}

		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public int getSelectedIndex()
	{
		if(itemCount > 0 && selected < itemCount)
			return selected;
		else
			return -1;
	}

	public void handleKey(int i)
	{
		if(!enabled)
			return;
		if(GameScreen.isSelectKey(i) && (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount))
			fireEvent(0, getSelectedIndex());
		// The select key fires event 0 with the index, then the key is still handled for movement
		// below.
		switch(i)
		{
		case -4:
		case '6':
			if(columns <= 0)
				break;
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

		case -3:
		case '4':
			if(columns <= 0)
				break;
			// In wrap mode, stepping left off the first column fires event -1.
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
				// Without wrap, moving left from item 0 jumps to the last item and scrolls to the
				// last page.
				selected = itemCount - 1;
				topRow = Math.max(0, totalRows - visibleRows);
			}
			break;

		case -2:
		case '8':
			if(totalRows <= 1)
				break;
			// Scrolls once the selection reaches the last two visible rows and more rows lie
			// below: with 4 visible rows, topRow 0 and selection row 2, topRow becomes 1.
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

		case -1:
		case '2':
			if(totalRows <= 1)
				break;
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

	public void tickScroll()
	{
		// Runs only for clipped grids, until the last page is in view. It moves 2 px per tick, so
		// with a cell height of 23, topRow advances every 12 ticks.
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
	int scrollOffset;
	int scrollPhase;
	public int itemCount;
	int animTick;
	static PagedGrid active;
	public byte align;
	int textColor;
	boolean visible;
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
