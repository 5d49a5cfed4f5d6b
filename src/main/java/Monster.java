/*
 * Builds, animates and removes one enemy monster. The constructor reads a fixed-order record
 * through the inherited readers. For its kind, it then builds three shared GameScreen tables from
 * packed data files if they are still null. The first time the kind is seen, it cuts that kind's
 * frame images with loadFrames, and the rectangle table must exist before the frame array can be
 * sized. Each render call draws with the frame chosen on the previous call, then ticks the
 * counters and picks the next animation row and frame from animState and direction. setState
 * switches animState and resets the counters that state depends on. update removes a dying monster
 * once render has counted deathDelay down to zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A monster of one of four kinds, chosen by monsterKind 0 to 3. All monsters of a kind share the
 * static tables and frame images in GameScreen. Each instance keeps its own position, counters,
 * current animation row (animRow) and frame within that row (frameInRow).
 */
public class Monster extends Sprite
{

    /**
     * recordIndex selects the record in the packed data and is kept as slotIndex. spriteId is kept as scaleFactor,
     * the value given back to the engine when the monster is removed. Fields must be read in
     * exactly this order, because each read advances readIndex through the record.
     */
    public Monster(int recordIndex, int spriteId)
    {
        // slotIndex 0 is treated apart further down: only other slots choose the owner that loads
        // the frame sheet.
        slotIndex = recordIndex;
        scaleFactor = spriteId;
        // The start of a record is found by multiplying by GameScreen.csvSeparator as a stride and
        // adding 2, so record 3 starts at 2 + 3 × csvSeparator. Every read below continues from
        // this position.
        readPos = 2 + recordIndex * GameScreen.csvSeparator;
        // The first value of the record is read and thrown away; the call is still needed to move
        // the read position past it.
        readByte();
        // Only kinds 0 to 3 get tables, frames and fixed arrow offsets. Any other value loads
        // nothing and keeps the record's arrow offsets, and render then draws only the fillCircle
        // call, the health bar and the effect overlays for it.
        monsterKind = readByte();
        // Hit points can go below zero: render takes 3 per burning pass without a lower bound. Any
        // value under 1 while in state 3 or 5, or while burning, sends the monster to state 2.
        hitPoints = readShort();
        // maxHitPoints is the divisor of the health bar width in render, so a record with 0 here
        // makes render throw ArithmeticException. With hitPoints equal to maxHitPoints the red
        // fill is 21 pixels wide.
        maxHitPoints = readShort();
        attack = readShort();
        defenseStat = readShort();
        // In this class widthPx only shifts the health bar: its left edge is anchorX - (20 -
        // widthPx) / 2 - 12, so widthPx 10 puts it at anchorX - 17 and widthPx 20 at anchorX - 12.
        widthPx = readByte();
        level = readByte();
        stepPx = readByte();
        heightPx = readByte();
        targetId = readByte();
        // Any value other than 1 leaves selected as it was.
        if(readByte() == 1)
            selected = true;
        arrowOffsetX = readByte();
        arrowOffsetY = readByte();
        hitWidth = readByte();
        hitHeight = readByte();
        // frame rectangles, frame layouts and animations are shared by all monsters of one kind
        if(monsterKind == 0)
        {
            // Each table is built only by the first monster of its kind. kind0FrameRects rows are frame
            // rectangles {left, top, right, bottom} in the sheet. kind0Layouts[k] lists the parts of
            // layout k as {frame, dx, dy}. kind0AnimRows[row] gives the layout index for each frame of an
            // animation row. The rectangles must exist before the frame array below is sized from
            // their count.
            if(GameScreen.kind0FrameRects == null)
                GameScreen.kind0FrameRects = GameMidlet.gameEngine.toFourColumnRows(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/dt.txt")));
            if(GameScreen.kind0Layouts == null)
                GameScreen.kind0Layouts = GameMidlet.gameEngine.toShortCube(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/df.txt")));
            if(GameScreen.kind0AnimRows == null)
                GameScreen.kind0AnimRows = GameMidlet.gameEngine.toJaggedShorts(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/da.txt")));
        } else
        if(monsterKind == 1)
        {
            // Kind 1 builds its own three tables from its own files in the same order. Each kind
            // tests only its own fields, so the first monster of a kind decodes its data once and
            // later monsters of that kind reuse the arrays.
            if(GameScreen.kind1FrameRects == null)
                GameScreen.kind1FrameRects = GameMidlet.gameEngine.toFourColumnRows(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/qt.txt")));
            if(GameScreen.kind1Layouts == null)
                GameScreen.kind1Layouts = GameMidlet.gameEngine.toShortCube(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/qf.txt")));
            if(GameScreen.kind1AnimRows == null)
                GameScreen.kind1AnimRows = GameMidlet.gameEngine.toJaggedShorts(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/qa.txt")));
        } else
        if(monsterKind == 2)
        {
            if(GameScreen.kind2FrameRects == null)
                GameScreen.kind2FrameRects = GameMidlet.gameEngine.toFourColumnRows(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/gt.txt")));
            if(GameScreen.kind2Layouts == null)
                GameScreen.kind2Layouts = GameMidlet.gameEngine.toShortCube(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/gf.txt")));
            if(GameScreen.kind2AnimRows == null)
                GameScreen.kind2AnimRows = GameMidlet.gameEngine.toJaggedShorts(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/ga.txt")));
        } else
        if(monsterKind == 3)
        {
            if(GameScreen.kind3FrameRects == null)
                GameScreen.kind3FrameRects = GameMidlet.gameEngine.toFourColumnRows(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/bt.txt")));
            if(GameScreen.kind3Layouts == null)
                GameScreen.kind3Layouts = GameMidlet.gameEngine.toShortCube(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/bf.txt")));
            if(GameScreen.kind3AnimRows == null)
                GameScreen.kind3AnimRows = GameMidlet.gameEngine.toJaggedShorts(GameMidlet.gameEngine.decodeShorts(GameMidlet.gameEngine.pack.readBytes("/ba.txt")));
        }
        // The three names follow all fixed-size fields in the record, so they can only be read
        // after the last byte field. imageName is the sheet that loadFrames cuts into frames.
        imageName = readName();
        altName = readName();
        name = readName();
        // For slot 0 no owner is picked here. If slot 0 is the first monster of its kind,
        // loadFrames loads the sheet through whatever owner the inherited field already holds.
        if(slotIndex != 0)
        {
            // The cache is used only when it exists and its indexOf finds the sheet name; in every
            // other case the sheet comes from GameScreen.resourceLoader.
            if(GameScreen.cachedResources != null && GameScreen.cachedResources.indexOf(imageName) >= 0)
                owner = GameScreen.cachedResources;
            else
                owner = GameScreen.resourceLoader;
        }
        if(monsterKind == 0)
        {
            // The frame array also serves as the loaded flag. Once it is non-null, no later
            // monster of this kind calls loadFrames, even if some entries stayed null because
            // createRGBImage failed for them.
            if(GameScreen.kind0Frames == null)
            {
                // The array must exist before loadFrames runs, because loadFrames stores into it
                // by rectangle index. It gets one slot per row of kind0FrameRects.
                GameScreen.kind0Frames = new Image[GameScreen.kind0FrameRects.length];
                loadFrames(imageName);
            }
            // The arrowOffsetX and arrowOffsetY read from the record are replaced by fixed offsets per kind.
            // render uses them to place the kind 2 arrow.
            arrowOffsetX = -11;
            arrowOffsetY = -14;
        } else
        if(monsterKind == 1)
        {
            if(GameScreen.kind1Frames == null)
            {
                GameScreen.kind1Frames = new Image[GameScreen.kind1FrameRects.length];
                loadFrames(imageName);
            }
            arrowOffsetX = -11;
            arrowOffsetY = -12;
        } else
        if(monsterKind == 2)
        {
            if(GameScreen.kind2Frames == null)
            {
                GameScreen.kind2Frames = new Image[GameScreen.kind2FrameRects.length];
                loadFrames(imageName);
            }
            arrowOffsetX = -9;
            arrowOffsetY = -14;
        } else
        if(monsterKind == 3)
        {
            if(GameScreen.kind3Frames == null)
            {
                GameScreen.kind3Frames = new Image[GameScreen.kind3FrameRects.length];
                loadFrames(imageName);
            }
            arrowOffsetX = -10;
            arrowOffsetY = -12;
        }
        reset();
        // reset is inherited and runs only after every record field has been read. animState is
        // forced to 0 afterwards, so a new monster starts in the looping idle state whatever reset
        // leaves there.
        animState = 0;
    }

    // Cuts every frame rectangle out of the sheet and makes the key colour transparent.
    public void loadFrames(String sheetName)
    {
        // In this class loadFrames is called only from the constructor, right after the kind's
        // frame array is created, so the array it fills is never null here. The sheet is loaded
        // once and every frame is cut from it.
        Image sheetImage = owner.loadImage(sheetName);
        int k;
        if(monsterKind == 0)
        {
            // Each pass turns one rectangle {left, top, right, bottom} into a frame (right - left)
            // wide and (bottom - top) high. For {10, 20, 42, 52} that is a 32 by 32 frame with
            // 1024 pixels.
            for(int index = 0; index < GameScreen.kind0FrameRects.length; index++)
            {
                // Image.createImage throws IllegalArgumentException for a width or height of 0 or
                // less, and this call is outside the try. A rectangle with right <= left or bottom
                // <= top therefore ends loadFrames, and the constructor, with that exception.
                Image frameImage = Image.createImage(GameScreen.kind0FrameRects[index][2] - GameScreen.kind0FrameRects[index][0], GameScreen.kind0FrameRects[index][3] - GameScreen.kind0FrameRects[index][1]);
                int pixels[] = new int[(GameScreen.kind0FrameRects[index][2] - GameScreen.kind0FrameRects[index][0]) * (GameScreen.kind0FrameRects[index][3] - GameScreen.kind0FrameRects[index][1])];
                short left = GameScreen.kind0FrameRects[index][0];
                short top = GameScreen.kind0FrameRects[index][1];
                Graphics frameGraphics = frameImage.getGraphics();
                // The frame is filled white before the sheet is drawn into it, so wherever the
                // sheet does not cover the rectangle the pixels read back as white.
                frameGraphics.setColor(0xffffff);
                frameGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                // Drawing the whole sheet at (-left, -top) puts the rectangle's top-left corner at
                // (0, 0), and the rest of the sheet falls outside the frame. For left 10 and top
                // 20 the sheet is drawn at (-10, -20).
                frameGraphics.drawImage(sheetImage, 0 - left, 0 - top, 0);
                // getRGB reads the frame row by row with a scan length equal to its width, so
                // pixels[y * width + x] holds the pixel at (x, y). For a 32-wide frame, pixel (5,
                // 2) is at index 69.
                frameImage.getRGB(pixels, 0, GameScreen.kind0FrameRects[index][2] - GameScreen.kind0FrameRects[index][0], 0, 0, GameScreen.kind0FrameRects[index][2] - GameScreen.kind0FrameRects[index][0], GameScreen.kind0FrameRects[index][3] - GameScreen.kind0FrameRects[index][1]);
                // getRGB returns full ARGB values with the alpha byte set for these opaque pixels,
                // so maskColor must match including alpha. A matching pixel becomes 0, which has
                // zero alpha and turns transparent once the buffer is rebuilt with alpha
                // processing on.
                for(k = 0; k < pixels.length; k++)
                    if(pixels[k] == GameCanvas.maskColor)
                        pixels[k] = 0;

                // Only createRGBImage is guarded. If it fails, the message is printed, that slot
                // of kind0Frames stays null, drawImageAtA later skips it, and the loop goes on
                // with the next rectangle.
                try
                {
                    // processAlpha is true, so the zero entries written by the mask loop keep
                    // their zero alpha in the new immutable frame.
                    GameScreen.kind0Frames[index] = Image.createRGBImage(pixels, GameScreen.kind0FrameRects[index][2] - GameScreen.kind0FrameRects[index][0], GameScreen.kind0FrameRects[index][3] - GameScreen.kind0FrameRects[index][1], true);
                }
                catch(Exception exception)
                {
                    System.out.println("eeeeeeee   " + index + "   " + exception.toString());
                }
            }

        } else
        if(monsterKind == 1)
        {
            // This is the same cut as for kind 0, using kind1FrameRects rectangles and filling kind1Frames.
            for(int index = 0; index < GameScreen.kind1FrameRects.length; index++)
            {
                Image frameImage = Image.createImage(GameScreen.kind1FrameRects[index][2] - GameScreen.kind1FrameRects[index][0], GameScreen.kind1FrameRects[index][3] - GameScreen.kind1FrameRects[index][1]);
                int pixels[] = new int[(GameScreen.kind1FrameRects[index][2] - GameScreen.kind1FrameRects[index][0]) * (GameScreen.kind1FrameRects[index][3] - GameScreen.kind1FrameRects[index][1])];
                short left = GameScreen.kind1FrameRects[index][0];
                short top = GameScreen.kind1FrameRects[index][1];
                Graphics frameGraphics = frameImage.getGraphics();
                frameGraphics.setColor(0xffffff);
                frameGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                frameGraphics.drawImage(sheetImage, 0 - left, 0 - top, 0);
                frameImage.getRGB(pixels, 0, GameScreen.kind1FrameRects[index][2] - GameScreen.kind1FrameRects[index][0], 0, 0, GameScreen.kind1FrameRects[index][2] - GameScreen.kind1FrameRects[index][0], GameScreen.kind1FrameRects[index][3] - GameScreen.kind1FrameRects[index][1]);
                for(k = 0; k < pixels.length; k++)
                    if(pixels[k] == GameCanvas.maskColor)
                        pixels[k] = 0;

                try
                {
                    GameScreen.kind1Frames[index] = Image.createRGBImage(pixels, GameScreen.kind1FrameRects[index][2] - GameScreen.kind1FrameRects[index][0], GameScreen.kind1FrameRects[index][3] - GameScreen.kind1FrameRects[index][1], true);
                }
                catch(Exception exception)
                {
                    System.out.println("eeeeeeee   " + index + "   " + exception.toString());
                }
            }

        } else
        if(monsterKind == 2)
        {
            // This is the same cut as for kind 0, using kind2FrameRects rectangles and filling kind2Frames.
            for(int index = 0; index < GameScreen.kind2FrameRects.length; index++)
            {
                Image frameImage = Image.createImage(GameScreen.kind2FrameRects[index][2] - GameScreen.kind2FrameRects[index][0], GameScreen.kind2FrameRects[index][3] - GameScreen.kind2FrameRects[index][1]);
                int pixels[] = new int[(GameScreen.kind2FrameRects[index][2] - GameScreen.kind2FrameRects[index][0]) * (GameScreen.kind2FrameRects[index][3] - GameScreen.kind2FrameRects[index][1])];
                short left = GameScreen.kind2FrameRects[index][0];
                short top = GameScreen.kind2FrameRects[index][1];
                Graphics frameGraphics = frameImage.getGraphics();
                frameGraphics.setColor(0xffffff);
                frameGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                frameGraphics.drawImage(sheetImage, 0 - left, 0 - top, 0);
                frameImage.getRGB(pixels, 0, GameScreen.kind2FrameRects[index][2] - GameScreen.kind2FrameRects[index][0], 0, 0, GameScreen.kind2FrameRects[index][2] - GameScreen.kind2FrameRects[index][0], GameScreen.kind2FrameRects[index][3] - GameScreen.kind2FrameRects[index][1]);
                for(k = 0; k < pixels.length; k++)
                    if(pixels[k] == GameCanvas.maskColor)
                        pixels[k] = 0;

                try
                {
                    GameScreen.kind2Frames[index] = Image.createRGBImage(pixels, GameScreen.kind2FrameRects[index][2] - GameScreen.kind2FrameRects[index][0], GameScreen.kind2FrameRects[index][3] - GameScreen.kind2FrameRects[index][1], true);
                }
                catch(Exception exception)
                {
                    System.out.println("eeeeeeee   " + index + "   " + exception.toString());
                }
            }

        } else
        if(monsterKind == 3)
        {
            // This is the same cut as for kind 0, using kind3FrameRects rectangles and filling kind3Frames.
            for(int index = 0; index < GameScreen.kind3FrameRects.length; index++)
            {
                Image frameImage = Image.createImage(GameScreen.kind3FrameRects[index][2] - GameScreen.kind3FrameRects[index][0], GameScreen.kind3FrameRects[index][3] - GameScreen.kind3FrameRects[index][1]);
                int pixels[] = new int[(GameScreen.kind3FrameRects[index][2] - GameScreen.kind3FrameRects[index][0]) * (GameScreen.kind3FrameRects[index][3] - GameScreen.kind3FrameRects[index][1])];
                short left = GameScreen.kind3FrameRects[index][0];
                short top = GameScreen.kind3FrameRects[index][1];
                Graphics frameGraphics = frameImage.getGraphics();
                frameGraphics.setColor(0xffffff);
                frameGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                frameGraphics.drawImage(sheetImage, 0 - left, 0 - top, 0);
                frameImage.getRGB(pixels, 0, GameScreen.kind3FrameRects[index][2] - GameScreen.kind3FrameRects[index][0], 0, 0, GameScreen.kind3FrameRects[index][2] - GameScreen.kind3FrameRects[index][0], GameScreen.kind3FrameRects[index][3] - GameScreen.kind3FrameRects[index][1]);
                for(k = 0; k < pixels.length; k++)
                    if(pixels[k] == GameCanvas.maskColor)
                        pixels[k] = 0;

                try
                {
                    GameScreen.kind3Frames[index] = Image.createRGBImage(pixels, GameScreen.kind3FrameRects[index][2] - GameScreen.kind3FrameRects[index][0], GameScreen.kind3FrameRects[index][3] - GameScreen.kind3FrameRects[index][1], true);
                }
                catch(Exception exception)
                {
                    System.out.println("eeeeeeee   " + index + "   " + exception.toString());
                }
            }

        }
    }

    /**
     * Only the values 1 to 6 change anything; 0 and every other value leave all fields as they
     * are. Within this class, state 0 is entered only by the constructor and by the fallback at
     * the end of render.
     */
    public void setState(byte newState)
    {
        if(newState == 1)
        {
            // frameInRow 1 is what the next render pass draws, before its switch sets frame 0 from
            // timer 1. For kind 0 the drawn frames therefore run 1, 0, 1, 1, 2, 2 over the first
            // six passes.
            animState = newState;
            timer = 0;
            frameInRow = 1;
        } else
        if(newState == 2)
        {
            // Dying resets timer and sets deathDelay to 10. render lowers deathDelay once per
            // visible pass, so update removes the monster after ten such passes, unless
            // setState(2) is called again and the count restarts.
            animState = newState;
            timer = 0;
            deathDelay = 10;
            frameInRow = 0;
        } else
        if(newState == 3)
        {
            animState = newState;
            timer = 0;
            frameInRow = 0;
        } else
        if(newState == 5)
        {
            // State 5 is set up exactly like state 3. render tells the two apart by the hold
            // before frame 2 (timer above 50 instead of above 100) and by the overlay image it
            // draws.
            animState = newState;
            timer = 0;
            frameInRow = 0;
        } else
        if(newState == 4)
        {
            // Value 4 does not become animState 4: it starts state 6 and a 20-pass burn. timer is
            // left as it was, and the burn keeps running after animState moves on, because render
            // tests burnTimer and not the state.
            animState = 6;
            burnTimer = 20;
            frameInRow = 0;
        } else
        if(newState == 6)
        {
            // active is set here only when leaving state 5. From any other state, setState(6) just
            // switches the state and restarts the frame at 0 without touching timer.
            if(animState == 5)
                active = true;
            animState = newState;
            frameInRow = 0;
        }
    }

    /**
     * Draws layout layoutIndex at (screenX, screenY) by drawing each of its parts {frame, dx, dy} at (screenX + dx, screenY + dy)
     * with a top-left anchor. Nothing is drawn unless transScale is 8192 (0x2000), the only value render
     * passes.
     */
    public void drawLayerA(Graphics g, int screenX, int screenY, int layoutIndex, int transScale)
    {
        if(transScale == 8192)
        {
            // layoutIndex comes from kind0AnimRows in render. The parts are drawn in list order,
            // so where two parts overlap the later one covers the earlier one.
            for(int i1 = 0; i1 < GameScreen.kind0Layouts[layoutIndex].length; i1++)
            {
                // For a part {3, -8, -20} and a call at (100, 80), frame 3 is drawn with its
                // top-left corner at (92, 60).
                drawImageAtA(g, screenX + GameScreen.kind0Layouts[layoutIndex][i1][1], screenY + GameScreen.kind0Layouts[layoutIndex][i1][2], GameScreen.kind0Layouts[layoutIndex][i1][0], transScale);
            }

        }
    }

    public void drawImageAtA(Graphics g, int screenX, int screenY, int frameIndex, int transScale)
    {
        // A frame whose createRGBImage failed in loadFrames is null and is skipped here, so a
        // broken frame leaves a gap in the layout instead of throwing. Anchor 0 places the frame
        // by its top-left corner.
        if(transScale == 8192 && GameScreen.kind0Frames[frameIndex] != null)
            g.drawImage(GameScreen.kind0Frames[frameIndex], screenX, screenY, 0);
    }

    /**
     * This works the same as drawLayerA for kind 1, using kind1Layouts and kind1Frames.
     */
    public void drawLayerB(Graphics g, int screenX, int screenY, int layoutIndex, int transScale)
    {
        if(transScale == 8192)
        {
            for(int i1 = 0; i1 < GameScreen.kind1Layouts[layoutIndex].length; i1++)
            {
                drawImageAtB(g, screenX + GameScreen.kind1Layouts[layoutIndex][i1][1], screenY + GameScreen.kind1Layouts[layoutIndex][i1][2], GameScreen.kind1Layouts[layoutIndex][i1][0], transScale);
            }

        }
    }

    public void drawImageAtB(Graphics g, int screenX, int screenY, int frameIndex, int transScale)
    {
        if(transScale == 8192 && GameScreen.kind1Frames[frameIndex] != null)
            g.drawImage(GameScreen.kind1Frames[frameIndex], screenX, screenY, 0);
    }

    /**
     * This works the same as drawLayerA for kind 2, using kind2Layouts and kind2Frames.
     */
    public void drawLayerC(Graphics g, int screenX, int screenY, int layoutIndex, int transScale)
    {
        if(transScale == 8192)
        {
            for(int i1 = 0; i1 < GameScreen.kind2Layouts[layoutIndex].length; i1++)
            {
                drawImageAtC(g, screenX + GameScreen.kind2Layouts[layoutIndex][i1][1], screenY + GameScreen.kind2Layouts[layoutIndex][i1][2], GameScreen.kind2Layouts[layoutIndex][i1][0], transScale);
            }

        }
    }

    public void drawImageAtC(Graphics g, int screenX, int screenY, int frameIndex, int transScale)
    {
        if(transScale == 8192 && GameScreen.kind2Frames[frameIndex] != null)
            g.drawImage(GameScreen.kind2Frames[frameIndex], screenX, screenY, 0);
    }

    /**
     * This works the same as drawLayerA for kind 3, using kind3Layouts and kind3Frames.
     */
    public void drawLayerD(Graphics g, int screenX, int screenY, int layoutIndex, int transScale)
    {
        if(transScale == 8192)
        {
            for(int i1 = 0; i1 < GameScreen.kind3Layouts[layoutIndex].length; i1++)
            {
                drawImageAtD(g, screenX + GameScreen.kind3Layouts[layoutIndex][i1][1], screenY + GameScreen.kind3Layouts[layoutIndex][i1][2], GameScreen.kind3Layouts[layoutIndex][i1][0], transScale);
            }

        }
    }

    public void drawImageAtD(Graphics g, int screenX, int screenY, int frameIndex, int transScale)
    {
        if(transScale == 8192 && GameScreen.kind3Frames[frameIndex] != null)
            g.drawImage(GameScreen.kind3Frames[frameIndex], screenX, screenY, 0);
    }

    /**
     * Draws one pass at camera offset (camX, camY) and advances the animation. Every per-pass counter
     * ticks here. A monster that is not rendered therefore does not animate, lose effect health or
     * leave its timed states.
     */
    public void render(Graphics g, int camX, int camY)
    {
        // The overlay offsets are set again for each overlay further down. A direction outside 1
        // to 4, or a kind outside 0 to 3, leaves them at 0, so that overlay is drawn at the anchor
        // point itself.
        int overlayDx = 0;
        int overlayDy = 0;
        // tickCount rises by one on each call. It drives the dying blink, the idle frame step, the
        // state 6 frame step and which fire or state 5 image is shown.
        tickCount++;
        // timer stops rising at 4999. The value 5000 set by the fallback lies above that cap, so
        // it stays 5000 until setState resets it. After setState leaves timer at 0, this line
        // makes it 1 before the switch first reads it.
        if(timer < 4999)
            timer++;
        // burnTimer is decremented before it is tested, so an effect started at 20 draws and
        // drains health on 19 passes: 19 x 3 = 57 health in all.
        if(burnTimer > 0)
            burnTimer--;
        if(idleCounter > 0)
            idleCounter--;
        // The anchor is the screen position, with the camera offset added. The body, the overlays
        // and the health bar are all placed relative to this point.
        anchorX = posX + camX;
        anchorY = posY + camY;
        int transScale = 0x2000;
        // The fillCircle call runs on every pass, even when visible is false. Because it comes
        // first, the body and overlays drawn later cover it.
        GameScreen.fillCircle(g, anchorX, anchorY, 16, 10, 0, 0, 0);
        if(visible)
        {
            // The clip is reset to the whole screen only on visible passes. On other passes the
            // health bar and overlays are drawn with whatever clip was already set on g.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // While dying (state 2) the body is drawn through the blink branch instead. At most
            // one of the four kind checks can match, since each also tests monsterKind.
            if(animState != 2)
            {
                // frameInRow is the frame within row animRow of this kind's animation table. A frame at
                // or past the row end is not drawn this pass.
                if(GameScreen.kind0Frames != null && monsterKind == 0 && frameInRow < GameScreen.kind0AnimRows[animRow].length)
                {
                    if(frameInRow == GameScreen.kind0AnimRows[animRow].length)
                        frameInRow = GameScreen.kind0AnimRows[animRow].length - 1;
                    drawLayerA(g, posX + camX, posY + camY, GameScreen.kind0AnimRows[animRow][frameInRow], transScale);
                }
                if(GameScreen.kind1Frames != null && monsterKind == 1 && frameInRow < GameScreen.kind1AnimRows[animRow].length)
                {
                    if(frameInRow == GameScreen.kind1AnimRows[animRow].length)
                        frameInRow = GameScreen.kind1AnimRows[animRow].length - 1;
                    drawLayerB(g, posX + camX, posY + camY, GameScreen.kind1AnimRows[animRow][frameInRow], transScale);
                }
                if(GameScreen.kind2Frames != null && monsterKind == 2 && frameInRow < GameScreen.kind2AnimRows[animRow].length)
                {
                    if(frameInRow == GameScreen.kind2AnimRows[animRow].length)
                        frameInRow = GameScreen.kind2AnimRows[animRow].length - 1;
                    drawLayerC(g, posX + camX, posY + camY, GameScreen.kind2AnimRows[animRow][frameInRow], transScale);
                }
                if(GameScreen.kind3Frames != null && monsterKind == 3 && frameInRow < GameScreen.kind3AnimRows[animRow].length)
                {
                    if(frameInRow == GameScreen.kind3AnimRows[animRow].length)
                        frameInRow = GameScreen.kind3AnimRows[animRow].length - 1;
                    drawLayerD(g, posX + camX, posY + camY, GameScreen.kind3AnimRows[animRow][frameInRow], transScale);
                }
            } else
            {
                // deathDelay falls only here, inside the visible branch. A dying monster that is
                // not visible or not rendered keeps its deathDelay above 0, so update does not
                // remove it.
                if(deathDelay > 0)
                    deathDelay--;
                // dying monsters blink: drawn only every third frame
                if(tickCount % 3L == 0L)
                {
                    // With tickCount running 9, 10, 11, 12, the dying body is drawn on 9 and 12
                    // and skipped on 10 and 11.
                    if(GameScreen.kind0Frames != null && monsterKind == 0 && frameInRow < GameScreen.kind0AnimRows[animRow].length)
                    {
                        if(frameInRow == GameScreen.kind0AnimRows[animRow].length)
                            frameInRow = GameScreen.kind0AnimRows[animRow].length - 1;
                        drawLayerA(g, posX + camX, posY + camY, GameScreen.kind0AnimRows[animRow][frameInRow], transScale);
                    }
                    if(GameScreen.kind1Frames != null && monsterKind == 1 && frameInRow < GameScreen.kind1AnimRows[animRow].length)
                    {
                        if(frameInRow == GameScreen.kind1AnimRows[animRow].length)
                            frameInRow = GameScreen.kind1AnimRows[animRow].length - 1;
                        drawLayerB(g, posX + camX, posY + camY, GameScreen.kind1AnimRows[animRow][frameInRow], transScale);
                    }
                    if(GameScreen.kind2Frames != null && monsterKind == 2 && frameInRow < GameScreen.kind2AnimRows[animRow].length)
                    {
                        if(frameInRow == GameScreen.kind2AnimRows[animRow].length)
                            frameInRow = GameScreen.kind2AnimRows[animRow].length - 1;
                        drawLayerC(g, posX + camX, posY + camY, GameScreen.kind2AnimRows[animRow][frameInRow], transScale);
                    }
                    if(GameScreen.kind3Frames != null && monsterKind == 3 && frameInRow < GameScreen.kind3AnimRows[animRow].length)
                    {
                        if(frameInRow == GameScreen.kind3AnimRows[animRow].length)
                            frameInRow = GameScreen.kind3AnimRows[animRow].length - 1;
                        drawLayerD(g, posX + camX, posY + camY, GameScreen.kind3AnimRows[animRow][frameInRow], transScale);
                    }
                }
            }
        }
        g.setColor(0xff0000);
        // The fill width is hitPoints * 21 / maxHitPoints in integer division: 50 of 100 gives 10
        // pixels and 4 of 100 gives 0. A negative hitPoints, which burning can leave, gives a
        // negative width, and fillRect then draws nothing.
        g.fillRect((anchorX - (20 - widthPx) / 2) - 12, anchorY - 3 - 40, (hitPoints * 21) / maxHitPoints, 3);
        g.setColor(0);
        // The outline is drawn after the fill and starts one row above it. drawRect with width 21
        // and height 4 spans columns x to x + 21 and rows anchorY - 44 to anchorY - 40, enclosing
        // the three fill rows anchorY - 43 to anchorY - 41.
        g.drawRect((anchorX - (20 - widthPx) / 2) - 12, (anchorY - 4) - 40, 21, 4);
        // The blood image shows only for frames 0 and 1 of state 6. Because that state advances
        // its frame only on even tickCount, this lasts three passes when the first pass has even
        // tickCount and four when it is odd.
        if(animState == 6 && frameInRow <= 1)
            GameScreen.drawRotatedImage(g, GameScreen.bloodImage, (posX + camX) - 5, (posY + camY) - 40, 0);
        // State 3 draws GameScreen.bingImage at (anchorX - 20, anchorY - 45). Every kind and every
        // direction from 1 to 4 uses the same offsets.
        if(animState == 3)
        {
            overlayDx = 0;
            overlayDy = 0;
            if(monsterKind == 0)
            {
                if(direction == 1)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                }
            } else
            if(monsterKind == 1)
            {
                if(direction == 1)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                }
            } else
            if(monsterKind == 2)
            {
                if(direction == 1)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                }
            } else
            if(monsterKind == 3)
                if(direction == 1)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -20;
                    overlayDy = -45;
                }
            GameScreen.drawRotatedImage(g, GameScreen.bingImage, (posX + camX) + overlayDx, (posY + camY) + overlayDy, 0);
            // Entering state 2 here takes effect in this same pass: the switch further down
            // already picks the dying row and frame 0, and from the next pass the body blinks.
            if(hitPoints < 1)
                setState((byte)2);
        }
        // State 5 shows the GameScreen.yunImages entries in turn. They sit at (anchorX - 12,
        // anchorY - 45) for directions 1 and 3 and at (anchorX - 10, anchorY - 45) for directions
        // 2 and 4, with the same offsets for every kind.
        if(animState == 5)
        {
            overlayDx = 0;
            overlayDy = 0;
            if(monsterKind == 0)
            {
                if(direction == 1)
                {
                    overlayDx = -12;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -12;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                }
            } else
            if(monsterKind == 1)
            {
                if(direction == 1)
                {
                    overlayDx = -12;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -12;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                }
            } else
            if(monsterKind == 2)
            {
                if(direction == 1)
                {
                    overlayDx = -12;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -12;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                }
            } else
            if(monsterKind == 3)
                if(direction == 1)
                {
                    overlayDx = -12;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -12;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                }
            // For tickCount 7 the index is 7 % 3 = 1, so yunImages[1] is drawn. The array needs at
            // least three entries.
            GameScreen.drawRotatedImage(g, GameScreen.yunImages[(int)tickCount % 3], (posX + camX) + overlayDx, (posY + camY) + overlayDy, 0);
            if(hitPoints < 1)
                setState((byte)2);
        }
        // Burning is tested apart from animState, so the fire overlay and the health loss can run
        // on top of any state, including state 2.
        if(burnTimer > 0)
        {
            overlayDx = 0;
            overlayDy = 0;
            if(monsterKind == 0)
            {
                if(direction == 1)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                }
            } else
            if(monsterKind == 1)
            {
                if(direction == 1)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                }
            } else
            if(monsterKind == 2)
            {
                if(direction == 1)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                }
            } else
            if(monsterKind == 3)
                if(direction == 1)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 2)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 3)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                } else
                if(direction == 4)
                {
                    overlayDx = -10;
                    overlayDy = -45;
                }
            // huoImages alternates between entries 0 and 1 as tickCount goes from even to odd. It
            // is drawn at (anchorX - 10, anchorY - 45) for every kind and every direction from 1
            // to 4.
            GameScreen.drawRotatedImage(g, GameScreen.huoImages[(int)tickCount % 2], (posX + camX) + overlayDx, (posY + camY) + overlayDy, 0);
            // Each burning pass removes 3 hit points. A monster with 10 goes to 7, 4, 1 and then
            // -2, so state 2 is set on the fourth pass.
            hitPoints -= 3;
            // While burnTimer stays above 0, every later pass calls setState(2) again and resets
            // deathDelay to 10 and timer to 0. A monster that dies while burning is removed only
            // after the burn runs out and deathDelay has counted down again.
            if(hitPoints < 1)
                setState((byte)2);
        }
        // Only kind 2 draws the arrow, and only while shotInFlight is set. shotDirection is 1-based, so it
        // must lie between 1 and arrowImages.length.
        if(monsterKind == 2 && shotInFlight)
        {
            // Anchor 20 is TOP | LEFT. With kind 2's fixed offsets of -9 and -14, the arrow's
            // corner lands at (shotX + camX - 9, shotY + camY - 24).
            g.drawImage(GameScreen.arrowImages[shotDirection - 1], (shotX + camX) + arrowOffsetX, (shotY + camY) + arrowOffsetY - 10, 20);
            // moveOffset is called only while the engine state is 11. In other states the arrow is
            // drawn without it.
            if(GameMidlet.gameEngine.state == GameScreen.STATE_BATTLE)
                moveOffset(shotDirection);
        }
        // This switch picks the animation row (animRow) from state and direction, then picks the
        // frame (frameInRow). State 2 uses rows 0 to 3, states 3, 5 and 6 use rows 4 to 7, state 0 uses
        // 8 to 11 and state 1 uses 12 to 15, one row per direction 1 to 4. Kind 2 uses row 0 for
        // every direction while dying. A direction outside 1 to 4 leaves animRow and frameInRow as they
        // were.
        switch(animState)
        {
        // In the idle state the frame advances on every pass, because tickCount % 1 is always 0,
        // and wraps to 0 at the row end. For a 4-frame row the chosen frames run 1, 2, 3, 0, 1.
        // The fallback at the end never leaves this state.
        case 0:
            switch(direction)
            {
            case 1:
                if(monsterKind == 0)
                {
                    animRow = 8;
                    // Every kind uses the same rows 8 to 11 here. The branches differ only in
                    // which kind's table supplies the row length for the wrap.
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind0AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 8;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind1AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 8;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind2AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 8;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind3AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                }
                break;

            case 2:
                if(monsterKind == 0)
                {
                    animRow = 9;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind0AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 9;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind1AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 9;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind2AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 9;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind3AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                }
                break;

            case 3:
                if(monsterKind == 0)
                {
                    animRow = 10;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind0AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 10;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind1AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 10;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind2AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 10;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind3AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                }
                break;

            case 4:
                if(monsterKind == 0)
                {
                    animRow = 11;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind0AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 11;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind1AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 11;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind2AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 11;
                    if(tickCount % 1L == 0L)
                    {
                        frameInRow++;
                        if(frameInRow >= GameScreen.kind3AnimRows[animRow].length)
                            frameInRow = 0;
                    }
                }
                break;
            }
            break;

        // In state 1 the frame comes from timer, not tickCount. Kinds 0 and 3 give frame 0 at
        // timer 1, frame 1 at 2 and 3, and frame 2 from 4 on. Kind 2 adds frame 3 from timer 6.
        // Kind 1 holds frame 1 for 2 to 5, frame 2 for 6 and 7, and frame 3 from 8.
        case 1:
            switch(direction)
            {
            case 1:
                if(monsterKind == 0)
                {
                    animRow = 12;
                    // State 1 ends through the fallback only if the row is shorter than the last
                    // frame reached. A kind 0 row of 2 frames ends at timer 4, when frameInRow
                    // becomes 2. A row of 3 or more frames keeps the monster in state 1 on frame 2
                    // until setState is called.
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4)
                        frameInRow = 2;
                } else
                if(monsterKind == 1)
                {
                    // With the kind 1 bands, a 3-frame row ends at timer 8, and a row of 4 or more
                    // stays on frame 3.
                    animRow = 12;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 6)
                        frameInRow = 1;
                    else
                    if(timer >= 6 && timer < 8)
                        frameInRow = 2;
                    else
                    if(timer >= 8)
                        frameInRow = 3;
                } else
                if(monsterKind == 2)
                {
                    // Kind 2 uses bands two passes wide, so a 3-frame row ends at timer 6, and a
                    // longer row stays on frame 3.
                    animRow = 12;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4 && timer < 6)
                        frameInRow = 2;
                    else
                    if(timer >= 6)
                        frameInRow = 3;
                } else
                if(monsterKind == 3)
                {
                    animRow = 12;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4)
                        frameInRow = 2;
                }
                break;

            case 2:
                if(monsterKind == 0)
                {
                    animRow = 13;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4)
                        frameInRow = 2;
                } else
                if(monsterKind == 1)
                {
                    animRow = 13;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 6)
                        frameInRow = 1;
                    else
                    if(timer >= 6 && timer < 8)
                        frameInRow = 2;
                    else
                    if(timer >= 8)
                        frameInRow = 3;
                } else
                if(monsterKind == 2)
                {
                    animRow = 13;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4 && timer < 6)
                        frameInRow = 2;
                    else
                    if(timer >= 6)
                        frameInRow = 3;
                } else
                if(monsterKind == 3)
                {
                    animRow = 13;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4)
                        frameInRow = 2;
                }
                break;

            case 3:
                if(monsterKind == 0)
                {
                    animRow = 14;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4)
                        frameInRow = 2;
                } else
                if(monsterKind == 1)
                {
                    animRow = 14;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 6)
                        frameInRow = 1;
                    else
                    if(timer >= 6 && timer < 8)
                        frameInRow = 2;
                    else
                    if(timer >= 8)
                        frameInRow = 3;
                } else
                if(monsterKind == 2)
                {
                    animRow = 14;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4 && timer < 6)
                        frameInRow = 2;
                    else
                    if(timer >= 6)
                        frameInRow = 3;
                } else
                if(monsterKind == 3)
                {
                    animRow = 14;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4)
                        frameInRow = 2;
                }
                break;

            case 4:
                if(monsterKind == 0)
                {
                    animRow = 15;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4)
                        frameInRow = 2;
                } else
                if(monsterKind == 1)
                {
                    animRow = 15;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 6)
                        frameInRow = 1;
                    else
                    if(timer >= 6 && timer < 8)
                        frameInRow = 2;
                    else
                    if(timer >= 8)
                        frameInRow = 3;
                } else
                if(monsterKind == 2)
                {
                    animRow = 15;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4 && timer < 6)
                        frameInRow = 2;
                    else
                    if(timer >= 6)
                        frameInRow = 3;
                } else
                if(monsterKind == 3)
                {
                    animRow = 15;
                    if(timer < 2)
                        frameInRow = 0;
                    else
                    if(timer >= 2 && timer < 4)
                        frameInRow = 1;
                    else
                    if(timer >= 4)
                        frameInRow = 2;
                }
                break;
            }
            break;

        // The dying rows always use frame 0, and the fallback needs frameInRow at or past the row
        // end, so it fires here only for an empty row. A dying monster therefore stays in state 2
        // until update removes it.
        case 2:
            switch(direction)
            {
            case 1:
                if(monsterKind == 0)
                {
                    animRow = 0;
                    frameInRow = 0;
                } else
                if(monsterKind == 1)
                {
                    animRow = 0;
                    frameInRow = 0;
                } else
                if(monsterKind == 2)
                {
                    animRow = 0;
                    frameInRow = 0;
                } else
                if(monsterKind == 3)
                {
                    animRow = 0;
                    frameInRow = 0;
                }
                break;

            case 2:
                if(monsterKind == 0)
                {
                    animRow = 1;
                    frameInRow = 0;
                } else
                if(monsterKind == 1)
                {
                    animRow = 1;
                    frameInRow = 0;
                } else
                if(monsterKind == 2)
                {
                    animRow = 0;
                    frameInRow = 0;
                } else
                if(monsterKind == 3)
                {
                    animRow = 1;
                    frameInRow = 0;
                }
                break;

            case 3:
                if(monsterKind == 0)
                {
                    animRow = 2;
                    frameInRow = 0;
                } else
                if(monsterKind == 1)
                {
                    animRow = 2;
                    frameInRow = 0;
                } else
                if(monsterKind == 2)
                {
                    animRow = 0;
                    frameInRow = 0;
                } else
                if(monsterKind == 3)
                {
                    animRow = 2;
                    frameInRow = 0;
                }
                break;

            case 4:
                if(monsterKind == 0)
                {
                    animRow = 3;
                    frameInRow = 0;
                } else
                if(monsterKind == 1)
                {
                    animRow = 3;
                    frameInRow = 0;
                } else
                if(monsterKind == 2)
                {
                    animRow = 0;
                    frameInRow = 0;
                } else
                if(monsterKind == 3)
                {
                    animRow = 3;
                    frameInRow = 0;
                }
                break;
            }
            break;

        // States 3 and 5 hold frame 1 until timer passes the limit, then choose frame 2 and set
        // active. With timer at 1 on the first pass after setState(3), active is first set on the
        // 101st pass and frame 2 is first drawn on the 102nd.
        case 3:
            switch(direction)
            {
            case 1:
                if(monsterKind == 0)
                {
                    animRow = 4;
                    // The fallback ends this hold on its own only for short rows. A 1-frame row
                    // ends on the first pass, a 2-frame row once frameInRow reaches 2, and a
                    // longer row leaves the monster in state 3 on frame 2.
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        // active is set again on every pass after the limit, and nothing in this
                        // class clears it.
                        active = true;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 4;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 4;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 4;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                }
                break;

            case 2:
                if(monsterKind == 0)
                {
                    animRow = 5;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 5;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 5;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 5;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                }
                break;

            case 3:
                if(monsterKind == 0)
                {
                    animRow = 6;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 6;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 6;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 6;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                }
                break;

            case 4:
                if(monsterKind == 0)
                {
                    animRow = 7;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 7;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 7;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 7;
                    frameInRow = 1;
                    if(timer > 100)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                }
                break;
            }
            break;

        // This is the same hold as state 3 with a limit of 50: from the 51st pass after
        // setState(5), timer is 51, so frame 2 and active follow from then on.
        case 5:
            switch(direction)
            {
            case 1:
                if(monsterKind == 0)
                {
                    animRow = 4;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 4;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 4;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 4;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                }
                break;

            case 2:
                if(monsterKind == 0)
                {
                    animRow = 5;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 5;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 5;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 5;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                }
                break;

            case 3:
                if(monsterKind == 0)
                {
                    animRow = 6;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 6;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 6;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 6;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                }
                break;

            case 4:
                if(monsterKind == 0)
                {
                    animRow = 7;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 1)
                {
                    animRow = 7;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 2)
                {
                    animRow = 7;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                } else
                if(monsterKind == 3)
                {
                    animRow = 7;
                    frameInRow = 1;
                    if(timer > 50)
                    {
                        frameInRow = 2;
                        active = true;
                    }
                }
                break;
            }
            break;

        // State 6 plays its row once, stepping one frame per even tickCount, and relies on the
        // fallback to return to state 0. A 4-frame row needs four steps, so it ends after 7 passes
        // when the first pass has even tickCount and 8 when it is odd.
        case 6:
            switch(direction)
            {
            case 1:
                if(monsterKind == 0)
                {
                    animRow = 4;
                    // frameInRow grows here without wrapping. The draw guard skips a frame index
                    // past the row end, and the fallback resets it to 0.
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 1)
                {
                    animRow = 4;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 2)
                {
                    animRow = 4;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 3)
                {
                    animRow = 4;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                }
                break;

            case 2:
                if(monsterKind == 0)
                {
                    animRow = 5;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 1)
                {
                    animRow = 5;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 2)
                {
                    animRow = 5;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 3)
                {
                    animRow = 5;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                }
                break;

            case 3:
                if(monsterKind == 0)
                {
                    animRow = 6;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 1)
                {
                    animRow = 6;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 2)
                {
                    animRow = 6;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 3)
                {
                    animRow = 6;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                }
                break;

            case 4:
                if(monsterKind == 0)
                {
                    animRow = 7;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 1)
                {
                    animRow = 7;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 2)
                {
                    animRow = 7;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                } else
                if(monsterKind == 3)
                {
                    animRow = 7;
                    if(tickCount % 2L == 0L)
                        frameInRow++;
                }
                break;
            }
            break;
        }
        // a finished one-shot animation falls back to the idle state
        if(monsterKind == 0)
        {
            // The fallback sets timer to 5000, above the 4999 cap, so timer stays 5000 until the
            // next setState. animRow is kept, so the next pass still draws frame 0 of the finished
            // row before the idle case moves to rows 8 to 11 and steps to frame 1.
            if(frameInRow >= GameScreen.kind0AnimRows[animRow].length && animState != 0)
            {
                animState = 0;
                timer = 5000;
                frameInRow = 0;
            }
        } else
        if(monsterKind == 1)
        {
            if(frameInRow >= GameScreen.kind1AnimRows[animRow].length && animState != 0)
            {
                animState = 0;
                timer = 5000;
                frameInRow = 0;
            }
        } else
        if(monsterKind == 2)
        {
            if(frameInRow >= GameScreen.kind2AnimRows[animRow].length && animState != 0)
            {
                animState = 0;
                timer = 5000;
                frameInRow = 0;
            }
        } else
        if(monsterKind == 3)
            if(frameInRow >= GameScreen.kind3AnimRows[animRow].length && animState != 0)
            {
                animState = 0;
                timer = 5000;
                frameInRow = 0;
            }
        // The position drawn this pass is kept in xpAmount and goldAmount.
        xpAmount = posX;
        goldAmount = posY;
    }

    /**
     * Removes the monster once it is dying and deathDelay has reached 0. dropLoot receives this
     * monster before removeSprite(scaleFactor) is called. scoreBase goes up by one for each
     * monster removed this way. Removing a kind 3 monster also sets the engine state to 60.
     */
    public void update()
    {
        // The animState test keeps a live monster whose deathDelay is 0 from being removed.
        // Entering state 2 through setState always sets deathDelay to 10 first, so removal waits
        // for render's countdown.
        if(animState == 2 && deathDelay == 0)
        {
            // dropLoot receives both this monster and scaleFactor, the same id that removeSprite
            // is given afterwards.
            GameMidlet.gameEngine.dropLoot(this, scaleFactor);
            GameMidlet.gameEngine.scoreBase++;
            // Kind 3 is the only kind that changes the engine state on removal, and it does so
            // before removeSprite is called.
            if(monsterKind == 3)
                GameMidlet.gameEngine.state = GameScreen.STATE_VICTORY;
            GameMidlet.gameEngine.removeSprite(scaleFactor);
        }
    }

    /**
     * Burning passes left: setState(4) sets 20, and render lowers it by one per call. While it
     * stays above 0, render draws the fire and takes 3 hit points each pass.
     */
    int burnTimer;
    /**
     * Visible dying passes left before update removes the monster; setState(2) sets it to 10 and
     * render lowers it.
     */
    int deathDelay;
    /**
     * Only counts down toward 0 in render; nothing in this class sets it.
     */
    int idleCounter;
    int spareCounter;
    /** Record bytes kept as read; arrowOffsetX and arrowOffsetY place the kind 2 arrow. */
    int targetId, arrowOffsetX, arrowOffsetY;
    /** The sheet image and the two other names of the record. */
    String imageName, altName, name;
    /** True while a kind 2 monster's arrow is in flight. */
    boolean shotInFlight;
    /** Set once a dying unit has started its action. */
    boolean actionStarted;

    /** Turns the unit towards the target. */
    public void startAction(Sprite target)
    {
        // The axis with the larger distance wins, and a tie goes to the vertical axis. A target 5
        // to the right with posY 3 lower gives direction 1, and a target at the same spot gives 2.
        // A null target leaves the direction unchanged.
        if(target != null)
            setDirection(Math.abs(target.posX - posX) > Math.abs(target.posY - posY) ? (target.posX > posX ? 1 : 3) : (target.posY > posY ? 4 : 2));
    }
}
