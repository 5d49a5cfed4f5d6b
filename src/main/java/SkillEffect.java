/*
 * Builds a four-layer character sprite from packed layout tables and sprite sheets, then draws it
 * and steps its animation once per render call. The constructor first decodes three tables for
 * each of the y, x, tou and wq layers: source rectangles, parts and anim rows. It then cuts every
 * rectangle out of that layer's sheet into its own transparent Image. render moves the shared
 * timer and tickCount forward, draws the layers, flash, beam and level-up overlays, and then picks
 * animRow and frameInRow from animState and direction for the next call. setState starts an
 * action, and render returns the sprite to STATE_IDLE once frameInRow runs past the y layer's row
 * length.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkillEffect extends Sprite {
    /**
     * Per layer, one {left, top, right, bottom} rectangle per frame on the sheet, so a frame is
     * right minus left wide and bottom minus top high.
     */
    public short[][] yRects, xRects, touRects, wqRects;
    /**
     * Per layer, indexed [animRow][frameInRow]; each entry is the index of a part in the same
     * layer's parts table.
     */
    public short[][] yAnim, xAnim, touAnim, wqAnim;
    /**
     * Per layer, indexed [part][entry]; each entry is {frame index, x offset, y offset}, relative
     * to the point the composite is drawn at.
     */
    public short[][][] yParts, xParts, touParts, wqParts;
    /**
     * Per layer, one transparent Image per rect, filled in the constructor; a slot stays null if
     * createRGBImage throws, and the frame draw methods skip null slots.
     */
    public Image[] yFrames, xFrames, touFrames, wqFrames;

    /**
     * Holds the sheet being cut; each loader overwrites it, and the constructor drops it after the
     * last layer.
     */
    Image sheetImage;
    /**
     * Pack the next loader reads its sheet from; the constructor reopens it before each loader
     * call.
     */
    ResourcePack sheetPak;
    public int totalFrames;
    int cachedIndex;
    int lastIndex;
    int pendingIndex;

    /**
     * animState values. Idle, walking and blink use rows 0-7, and each action from normal attack
     * to level-up owns its own rows in render's switch.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALKING = 1;
    public static final byte STATE_BLINK = 2;
    public static final byte STATE_NORMAL_ATTACK = 5;
    public static final byte STATE_MOVE = 6;
    public static final byte STATE_CAST = 7;
    public static final byte STATE_ICE_ARROW = 11;
    public static final byte STATE_FIRE_ARROW = 12;
    public static final byte STATE_BEAM = 13;
    public static final byte STATE_ARROW_RAIN = 14;
    public static final byte STATE_LEVEL_UP = 15;
    public static final byte STATE_DONE = 20;
    int magic = 50;
    int maxMagic = 100;
    int phase = 0;
    boolean paused2 = false;

    /**
     * Holds one decoded table at a time while the constructor parses, and is nulled between reads.
     */
    short[] scratchBuffer;

    /**
     * Pack holding the twelve layout tables, three per layer; it is dropped once all of them are
     * parsed.
     */
    ResourcePack resourcePak;
    /** The sprite a waiting unit turns to when its action starts. */
    Sprite target;
    /**
     * Set by setState for the ice, fire and beam arrows; render draws quqiImages[flashFrame] while
     * this is set and clears it once flashFrame reaches 4.
     */
    boolean flashing = false;
    int flashFrame = 0;
    /**
     * Set when the beam starts; render draws the beam only while this is set, animState is
     * STATE_BEAM and frameInRow is 2.
     */
    boolean beamActive = false;
    /**
     * Screen position of the beam's moving head; beamHeadX is also an int starting at 0, and
     * render moves one of the two by 15 pixels per call depending on direction.
     */
    int beamHeadX, beamHeadY = 0;
    /**
     * Body segment count from the head's distance, diff / 20, recorded for directions 1, 2 and 4.
     */
    int beamSegments = 0;

    /**
     * Sets base stats and the hit box, then decodes all layout tables before opening any sheet,
     * because each frame array's length comes from its layer's rects table.
     */
    public SkillEffect() {
        slotIndex = 0;
        scaleFactor = 0;
        readPos = 0;
        monsterKind = 0;
        hitPoints = 150;
        maxHitPoints = 150;
        attack = 23;
        defenseStat = 20;
        stepPx = 4;
        agilityStat = 20;
        widthPx = 20;
        heightPx = 35;

        centerX = 4;
        centerY = 4;
        expLevel = 1;
        if (0 == 1) {
            selected = true;
        }
        hitOffsetX = -11;
        hitOffsetY = 2;
        hitWidth = 22;
        hitHeight = 25;
        // Each table is read as raw bytes and turned by decodeShorts into the short stream the
        // parse methods expect, where data[1] is the row count.
        resourcePak = new ResourcePack("/rls.pak", true);
        scratchBuffer = null;

        // The t tables are rectangles, the f tables parts and the a tables anim rows; the same
        // three reads repeat for x, tou and wq.
        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/yt.txt"));
        yRects = parseRects(scratchBuffer);
        scratchBuffer = null;

        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/yf.txt"));
        yParts = parseParts(scratchBuffer);
        scratchBuffer = null;

        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/ya.txt"));
        yAnim = parseJagged(scratchBuffer);
        scratchBuffer = null;


        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/xt.txt"));
        xRects = parseRects(scratchBuffer);
        scratchBuffer = null;

        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/xf.txt"));
        xParts = parseParts(scratchBuffer);
        scratchBuffer = null;

        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/xa.txt"));
        xAnim = parseJagged(scratchBuffer);

        scratchBuffer = null;

        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/tout.txt"));
        touRects = parseRects(scratchBuffer);
        scratchBuffer = null;

        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/touf.txt"));
        touParts = parseParts(scratchBuffer);
        scratchBuffer = null;

        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/toua.txt"));
        touAnim = parseJagged(scratchBuffer);

        scratchBuffer = null;

        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/wqt.txt"));
        wqRects = parseRects(scratchBuffer);
        scratchBuffer = null;

        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/wqf.txt"));
        wqParts = parseParts(scratchBuffer);
        scratchBuffer = null;

        scratchBuffer = GameMidlet.gameEngine.decodeShorts(resourcePak.readBytes("/wqa.txt"));
        wqAnim = parseJagged(scratchBuffer);


        // All twelve tables are parsed, so the pack and the last buffer are dropped and a
        // collection is requested before any sheet image is loaded.
        resourcePak = null;

        scratchBuffer = null;
        System.gc();

        //加载y图片
        sheetPak = null;
        // Each layer opens its own pack, sizes its frame array to its rect count, then cuts the
        // named sheet. sheetPak is replaced per layer, so a loader always reads from the pack
        // opened just before it.
        sheetPak = new ResourcePack("/yt.pak", true);
        yFrames = new Image[yRects.length];
        loadYFrames("/y0.png");

        //加载x图片
        sheetPak = null;
        sheetPak = new ResourcePack("/xt.pak", true);
        xFrames = new Image[xRects.length];
        loadXFrames("/x0.png");

        sheetPak = null;
        sheetPak = new ResourcePack("/tt.pak", true);
        touFrames = new Image[touRects.length];
        loadTouFrames("/tou0.png");

        sheetPak = null;
        sheetPak = new ResourcePack("/wt.pak", true);
        wqFrames = new Image[wqRects.length];
        loadWqFrames("/w1.png");
        // Only the last sheet is still held here; nulling it leaves the cut frames as the only
        // images this object keeps.
        sheetImage = null;
        System.gc();


        // Called once all four frame arrays are filled.
        reset();

        sheetPak = null;
        scratchBuffer = null;
        System.gc();
    }

    /**
     * Reads data[1] rectangles of four shorts each, starting at data[2]; data[0] is not read.
     * Example: with data[1] = 2, rect 0 is data[2..5] and rect 1 is data[6..9]. data[1] = 0 gives
     * an empty array, and a stream shorter than 2 + 4 * data[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public short[][] parseRects(short[] data) {
        short[][] result = new short[data[1]][4];
        for (int i = 0; i < result.length; ++i ) {
            for (int n = 0; n < 4; ++n ) {
                result[i][n] = data[(4 * i) + n + 2];
            }
        }

        return result;
    }

    /**
     * Reads data[1] rows of varying length. data[2] onward holds one length per row, one value
     * after the lengths is skipped, and each row is followed by one separator value that prev
     * counts but does not store.
     */
    public short[][] parseJagged(short[] data) {
        short[][] result = new short[data[1]][];

        int prev = 0;
        // offset starts just past the header, the lengths and the skipped value; each row then
        // starts prev values after the previous row's start.
        int offset = 2 + data[1] + 1;  //the 2 includes data[0] and data[1];

        for (int i = 0; i < result.length; ++i ) {
            short[] row = new short[data[2 + i]];
            // Example: data[1] = 2 with lengths 3 and 1 gives a start offset of 5. Row 0 is
            // data[5..7], and prev becomes 4 with the separator, so row 1 starts at 9.
            offset = offset + prev;
            prev = 0;
            for (int n = 0; n < row.length; ++n ) {
                row[n] = data[offset + n];
                ++prev;
            }
            // Counts the separator after the row so the next row's offset steps over it.
            ++prev;      //%FF
            result[i] = row;
        }

        return result;
    }

    /**
     * Same layout as parseJagged, but each entry is three shorts {frame, x, y}, so a row with
     * count n spans 3 * n values plus one separator.
     */
    public short[][][] parseParts(short[] data) {
        short[] counts = new short[data[1]];
        for (int i = 0; i < counts.length; ++i ) {
            counts[i] = data[2 + i];
        }
        // counts[0] ends as the largest count and only sizes the first allocation. Each row is
        // then replaced by one sized from data[2 + i], so the final row lengths follow the stream.
        for (int i = 0; i < counts.length; ++i ) {
            if (counts[0] < counts[i]) {
                counts[0] = counts[i];
            }
        }
        short[][][] result = new short[data[1]][counts[0]][3];

        int prev = 0;
        int offset = 2 + data[1] + 1;  //the 2 includes data[0] and data[1];

        for (int i = 0; i < result.length; ++i ) {
            short[][] part = new short[data[2 + i]][3];
            // Example: data[1] = 2 with counts 2 and 1 gives offset 5. Part 0 reads data[5..10],
            // prev reaches 7 with the separator, and part 1 reads data[12..14].
            offset = offset + prev;
            prev = 0;
            for (int n = 0; n < part.length; ++n ) {
                part[n][0] = data[offset + (n * 3)];           //tex index
                ++prev;
                part[n][1] = data[offset + (n * 3) + 1];       //x offset
                ++prev;
                part[n][2] = data[offset + (n * 3) + 2];       //y offset
                ++prev;
            }
            ++prev;      //%FF
            result[i] = part;
        }

        return result;
    }

    /**
     * Cuts each touRects rectangle out of the sheet named by name into touFrames. sheetPak must
     * already point at the tou pack, and touFrames must have touRects.length slots. Pixels
     * matching GameCanvas.maskColor are replaced with 0x000000, whose alpha byte is 0, so
     * createRGBImage with processAlpha true makes them transparent.
     */
    public void loadTouFrames(String name) {
        //read in the sheet
        sheetImage = sheetPak.loadImage(name);

        //now do the frames
        for (int i = 0; i < touRects.length; ++i) {
            //create the dummy images and copy the sheet
            Image new_frame = Image.createImage(touRects[i][2] - touRects[i][0], touRects[i][3] - touRects[i][1]);
            // Example: rect {10, 20, 30, 50} gives a 20 by 30 frame. The sheet is drawn at (-10,
            // -20), so its point (10, 20) lands on the frame's origin, and the white fill shows
            // wherever the sheet does not cover.
            int[] pixelBuffer = new int[(touRects[i][2] - touRects[i][0]) * (touRects[i][3] - touRects[i][1])];
            short sourceX = touRects[i][0];
            short sourceY = touRects[i][1];
            Graphics g = new_frame.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, new_frame.getWidth(), new_frame.getHeight());
            g.drawImage(sheetImage, 0 - sourceX, 0 - sourceY, 0);
            // Scan length equals the width, so pixelBuffer is row-major with no padding and
            // exactly width * height long.
            new_frame.getRGB(pixelBuffer, 0, touRects[i][2] - touRects[i][0], 0, 0, touRects[i][2] - touRects[i][0], touRects[i][3] - touRects[i][1]);
            //make the mask colour transparent
            for (int n = 0; n < pixelBuffer.length; ++n) {
                if (pixelBuffer[n] == GameCanvas.maskColor) {
                    pixelBuffer[n] = 0X000000;
                }
            }
            // If this throws, the slot stays null, the error is printed with the rect index, and
            // the loop goes on to the next rect.
            try {
                touFrames[i] = Image.createRGBImage(pixelBuffer, touRects[i][2] - touRects[i][0], touRects[i][3] - touRects[i][1], true);
            }
            catch ( Exception e) {
                System.out.println("eeeeeeee" + "   " + i + "   " + e.toString());
            }
        }
    }

    /**
     * Cuts the y layer the same way as loadTouFrames: a white frame of the rect's size, the sheet
     * drawn at the negated top-left, mask pixels zeroed, and an alpha-processed copy stored in
     * yFrames.
     */
    public void loadYFrames(String name) {
        //read in the sheet
        sheetImage = sheetPak.loadImage(name);

        //now do the frames
        for (int i = 0; i < yRects.length; ++i) {
            //create the dummy images and copy the sheet
            Image new_frame = Image.createImage(yRects[i][2] - yRects[i][0], yRects[i][3] - yRects[i][1]);
            int[] pixelBuffer = new int[(yRects[i][2] - yRects[i][0]) * (yRects[i][3] - yRects[i][1])];
            short sourceX = yRects[i][0];
            short sourceY = yRects[i][1];
            Graphics g = new_frame.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, new_frame.getWidth(), new_frame.getHeight());
            g.drawImage(sheetImage, 0 - sourceX, 0 - sourceY, 0);
            new_frame.getRGB(pixelBuffer, 0, yRects[i][2] - yRects[i][0], 0, 0, yRects[i][2] - yRects[i][0], yRects[i][3] - yRects[i][1]);
            //make the mask colour transparent
            for (int n = 0; n < pixelBuffer.length; ++n) {
                if (pixelBuffer[n] == GameCanvas.maskColor) {
                    pixelBuffer[n] = 0X000000;
                }
            }
            try {
                yFrames[i] = Image.createRGBImage(pixelBuffer, yRects[i][2] - yRects[i][0], yRects[i][3] - yRects[i][1], true);
            }
            catch ( Exception e) {
                System.out.println("eeeeeeee" + "   " + i + "   " + e.toString());
            }
        }
    }

    /**
     * Cuts the x layer into xFrames with the same steps; it needs sheetPak opened on the x pack
     * and xFrames sized to xRects.length first.
     */
    public void loadXFrames(String name) {
        //read in the sheet
        sheetImage = sheetPak.loadImage(name);

        //now do the frames
        for (int i = 0; i < xRects.length; ++i) {
            //create the dummy images and copy the sheet
            Image new_frame = Image.createImage(xRects[i][2] - xRects[i][0], xRects[i][3] - xRects[i][1]);
            int[] pixelBuffer = new int[(xRects[i][2] - xRects[i][0]) * (xRects[i][3] - xRects[i][1])];
            short sourceX = xRects[i][0];
            short sourceY = xRects[i][1];
            Graphics g = new_frame.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, new_frame.getWidth(), new_frame.getHeight());
            g.drawImage(sheetImage, 0 - sourceX, 0 - sourceY, 0);
            new_frame.getRGB(pixelBuffer, 0, xRects[i][2] - xRects[i][0], 0, 0, xRects[i][2] - xRects[i][0], xRects[i][3] - xRects[i][1]);
            //make the mask colour transparent
            for (int n = 0; n < pixelBuffer.length; ++n) {
                if (pixelBuffer[n] == GameCanvas.maskColor) {
                    pixelBuffer[n] = 0X000000;
                }
            }
            try {
                xFrames[i] = Image.createRGBImage(pixelBuffer, xRects[i][2] - xRects[i][0], xRects[i][3] - xRects[i][1], true);
            }
            catch ( Exception e) {
                System.out.println("eeeeeeee" + "   " + i + "   " + e.toString());
            }
        }
    }

    /**
     * Cuts the wq layer into wqFrames with the same steps; it is the last loader the constructor
     * calls, so its sheet is the one left in sheetImage afterwards.
     */
    public void loadWqFrames(String name) {
        //read in the sheet
        sheetImage = sheetPak.loadImage(name);

        //now do the frames
        for (int i = 0; i < wqRects.length; ++i) {
            //create the dummy images and copy the sheet
            Image new_frame = Image.createImage(wqRects[i][2] - wqRects[i][0], wqRects[i][3] - wqRects[i][1]);
            int[] pixelBuffer = new int[(wqRects[i][2] - wqRects[i][0]) * (wqRects[i][3] - wqRects[i][1])];
            short sourceX = wqRects[i][0];
            short sourceY = wqRects[i][1];
            Graphics g = new_frame.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, new_frame.getWidth(), new_frame.getHeight());
            g.drawImage(sheetImage, 0 - sourceX, 0 - sourceY, 0);
            new_frame.getRGB(pixelBuffer, 0, wqRects[i][2] - wqRects[i][0], 0, 0, wqRects[i][2] - wqRects[i][0], wqRects[i][3] - wqRects[i][1]);
            //make the mask colour transparent
            for (int n = 0; n < pixelBuffer.length; ++n) {
                if (pixelBuffer[n] == GameCanvas.maskColor) {
                    pixelBuffer[n] = 0X000000;
                }
            }
            try {
                wqFrames[i] = Image.createRGBImage(pixelBuffer, wqRects[i][2] - wqRects[i][0], wqRects[i][3] - wqRects[i][1], true);
            }
            catch ( Exception e) {
                System.out.println("eeeeeeee" + "   " + i + "   " + e.toString());
            }
        }
    }

    /**
     * Puts the sprite in STATE_IDLE with timer at 4999, the value at which render stops counting,
     * so the timer stays put until setState starts a timed action.
     */
    public void resetState() {
        timer = 4999;
        animState = STATE_IDLE;
    }

    /**
     * Draws one frame at screen offset (sx, sy), then chooses the next step, so what this call
     * draws uses the animRow and frameInRow picked on the previous call. Drawing goes in this
     * order: the ellipse, the direction-3 flash and beam, the four body layers, the flash and beam
     * for the other directions, then the level-up hint.
     */
    public void render(Graphics g, int sx, int sy) {
        tickCount++;
        // timer counts calls since the last timed setState and freezes at 4999. It is incremented
        // before the state switch, so the first call after setState already sees 1.
        if (timer < 4999) {
            timer++;
        }
        anchorX = posX + sx;
        anchorY = posY + sy;

        // Walking ends as soon as no arrow key is held, snapping back to step 0 of the standing
        // row.
        if (animState == STATE_WALKING && !GameScreen.upHeld && !GameScreen.downHeld && !GameScreen.leftHeld && !GameScreen.rightHeld) {
            frameInRow = 0;
            animState = STATE_IDLE;
        }
        stepPx = 4;
        // The composite and frame methods draw only when this equals 8192.
        int transScale = 8192;

        // Drawn first, 20 pixels below the anchor, so every later layer paints over it.
        GameScreen.fillCircle(g, anchorX, anchorY + 20, 18, 12, 0, 0, 0);
        // Blink flips visibility on each timer step: even timers show the body and odd ones hide
        // it.
        if (animState == STATE_BLINK) {
            if (timer % 2 == 0) {
                System.out.println("t");
                visible = true;
            } else {
                System.out.println("f");
                visible = false;
            }
        }
        // The direction-3 flash is drawn before the body, so the body covers it. For this
        // direction it starts on the first call, with no timer guard.
        if (flashing) {
            if (direction == 3) {
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.quqiImages[flashFrame], anchorX - 20, anchorY - 35, 0);
            }
            // flashFrame advances on odd ticks and flashing stops once it reaches 4, so quqiImages
            // must hold at least four images. Here it advances for direction 3 only.
            if (direction == 3 && timer % 2 == 1) {
                flashFrame++;
            }
            if (flashFrame >= 4) {
                flashing = false;
            }
        }

        // For direction 3 the beam extends upward and is drawn under the body. It draws diff / 20
        // segments 25 pixels apart, then the tail at the anchor and the head at beamHeadY. The
        // head rises 15 pixels per call until it is at -50 or above.
        if (beamActive && frameInRow == 2 && animState == STATE_BEAM) {
            if (direction == 3) {
                int diff = Math.abs(beamHeadY - anchorY);
                if (diff > 0) {
                    for (int i = 0; i < (diff / 20); i++) {
                        GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[1], anchorX - 10, (anchorY - 10) - 35 - i * 25, 270);
                    }
                }
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[0], anchorX - 10, anchorY - 35, 90);
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[2], anchorX - 10, beamHeadY, 90);
                if (beamHeadY > -50) {
                    beamHeadY -= 15;
                }
            }
            // updateSprites runs on every call that draws the beam, whatever the direction.
            GameMidlet.gameEngine.updateSprites();
        }

        if (visible) {
            // Clip reset to the full screen so no earlier clip cuts into the body layers.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // Each layer draws only if the current step exists in its own anim row.
            // xAnim[animRow][frameInRow] picks a part, and that part lists the frames and offsets to
            // draw. Layers draw in the order x, y, tou, wq, so wq ends on top.
            if (xFrames != null && (frameInRow < xAnim[animRow].length)) {
                if (frameInRow == xAnim[animRow].length) {
                    frameInRow = xAnim[animRow].length - 1;
                }
                drawXComposite(g, posX + sx, (posY + sy) + 20, xAnim[animRow][frameInRow], transScale);
            }

            if (yFrames != null && (frameInRow < yAnim[animRow].length)) {
                if (frameInRow == yAnim[animRow].length) {
                    frameInRow = yAnim[animRow].length - 1;
                }
                drawYComposite(g, posX + sx, (posY + sy) + 20, yAnim[animRow][frameInRow], transScale);
            }
            if (touFrames != null && (frameInRow < touAnim[animRow].length)) {
                if (frameInRow == touAnim[animRow].length) {
                    frameInRow = touAnim[animRow].length - 1;
                }
                drawTouComposite(g, posX + sx, (posY + sy) + 20, touAnim[animRow][frameInRow], transScale);
            }
            if (wqFrames != null && (frameInRow < wqAnim[animRow].length)) {
                if (frameInRow == wqAnim[animRow].length) {
                    frameInRow = wqAnim[animRow].length - 1;
                }
                drawWqComposite(g, posX + sx, (posY + sy) + 20, wqAnim[animRow][frameInRow], transScale);
            }
        }

        // Direction 3 already drew and advanced its flash above, so it draws nothing here and
        // flashFrame advances here for the other directions only.
        if (flashing && timer > 1) {
            // Flash offsets from the anchor: direction 1 at (-20, -15), 2 at (-30, -25) and 4 at
            // (-5, -25).
            if (direction == 1) {
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.quqiImages[flashFrame], anchorX - 20, anchorY - 15, 0);
            } else if (direction == 2) {
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.quqiImages[flashFrame], anchorX - 30, anchorY - 25, 0);
            } else if (direction == 4) {
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.quqiImages[flashFrame], anchorX - 5, anchorY - 25, 0);
            }
            // Example: drawing starts at timer 2 because of the timer > 1 guard, and each image
            // shows on two calls, so images 0-3 cover timers 2 through 9 and flashing clears at
            // timer 9.
            if (direction != 3 && timer % 2 == 1) {
                flashFrame++;
            }
            if (flashFrame >= 4) {
                flashing = false;
            }
        }

        // Beam for directions 1, 2 and 4, drawn over the body. Each branch draws the segments,
        // then the fixed tail near the anchor, then the head, and then moves the head outward.
        if (beamActive && frameInRow == 2 && animState == STATE_BEAM) {
            if (direction == 1) {
                // Example for direction 1: the head equals anchorY when step 2 begins. diff is
                // then 0, next 15 with still no segment, then 30 with one segment, while the head
                // falls 15 pixels per call until it is at 230 or more.
                int diff = beamHeadY - anchorY;
                if (diff > 0) {
                    beamSegments = diff / 20;
                    for (int i = 0; i < (diff / 20); i++) {
                        GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[1], anchorX - 3, (anchorY - 10) + 25 + i * 25, 270);
                    }
                }
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[0], anchorX - 3, anchorY - 10, 270);
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[2], anchorX - 3, beamHeadY, 270);
                if (beamHeadY < 230) {
                    beamHeadY += 15;
                }
            } else if (direction == 2) {
                // Direction 2 extends left with one segment fewer than diff / 20, starting 30
                // pixels left of the anchor. Example: diff 45 gives one segment, and any diff
                // under 40 gives none. The head moves left until it is at -50 or less.
                int diff = Math.abs(beamHeadX - anchorX);
                if (diff > 0) {
                    beamSegments = diff / 20;
                    for (int i = 0; i < (diff / 20) - 1; i++) {
                        GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[1], (anchorX - 3) - 30 - i * 25, anchorY - 10, 180);
                    }
                }
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[0], anchorX - 20, anchorY - 10, 180);
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[2], beamHeadX, anchorY - 10, 180);
                if (beamHeadX > -50) {
                    beamHeadX -= 15;
                }
            } else if (direction == 4) {
                // Direction 4 extends right with diff / 20 segments, starting 15 pixels right of
                // the anchor, and the head moves right until it is at 230 or more.
                int diff = Math.abs(beamHeadX - anchorX);
                if (diff > 0) {
                    beamSegments = diff / 20;
                    for (int i = 0; i < (diff / 20); i++) {
                        GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[1], (anchorX - 3) + 15 + i * 25, anchorY - 10, 180);
                    }
                }
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[0], anchorX, anchorY - 10, 0);
                GameScreen.drawRotatedImage(g, GameMidlet.gameEngine.jianFrames[2], beamHeadX, anchorY - 10, 0);
                if (beamHeadX < 230) {
                    beamHeadX += 15;
                }
            }
            GameMidlet.gameEngine.updateSprites();
        }
        // In the level-up state a label is drawn only for expLevel 2, 7, 12 or 15. Any other value
        // shows just the hint image.
        if (animState == STATE_LEVEL_UP) {
            //显示提示动画
            GameScreen.drawImageIfLoaded(g, GameScreen.upgradeImage, posX + sx - 15, (posY + sy - 55) + 20);
            // The label is clipped to a fixed 176 by 208 area and drawn 40 pixels left of the
            // anchor and 20 below it.
            g.setFont(GameCanvas.fontSmall);
            g.setClip(0, 0, 176, 208);
            if (expLevel == 2) {
                GameScreen.drawOutlinedString(g, "寒霜箭可以使用", anchorX - 40, anchorY + 20, 0, 0XFFFF00);
            } else if (expLevel == 7) {
                GameScreen.drawOutlinedString(g, "赤炎箭可以使用", anchorX - 40, anchorY + 20, 0, 0XFFFF00);
            } else if (expLevel == 12) {
                GameScreen.drawOutlinedString(g, "流光箭可以使用", anchorX - 40, anchorY + 20, 0, 0XFFFF00);
            } else if (expLevel == 15) {
                GameScreen.drawOutlinedString(g, "暴雨箭可以使用", anchorX - 40, anchorY + 20, 0, 0XFFFF00);
            }
        }

        // animRow selects the anim row and frameInRow the step within it. For directions 1-4, rows 0-3
        // are standing, 4-7 walking, 8-11 normal attack, 12-15 ice arrow, 16-19 fire arrow and 20-23 beam. Row
        // 24 is arrow rain and row 25 is level-up, so every anim table needs at least 26 rows.
        switch (animState) {

            // Standing rows wrap from their last step back to 0 and advance on every third tick;
            // the bound is the wq row's length.
            case STATE_IDLE:
                //站立动画
                switch (direction) {
                    case 1:
                        animRow = 0;
                        if (tickCount % 3 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[animRow].length) {
                                frameInRow = 0;
                            }
                        }
                        break;

                    case 2:
                        animRow = 1;
                        if (tickCount % 3 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[animRow].length) {
                                frameInRow = 0;
                            }
                        }
                        break;

                    case 3:
                        animRow = 2;
                        if (tickCount % 3 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[animRow].length) {
                                frameInRow = 0;
                            }
                        }
                        break;

                    case 4:
                        animRow = 3;
                        if (tickCount % 3 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[animRow].length) {
                                frameInRow = 0;
                            }
                        }
                        break;
                }
                break;

            // Walking advances on every second tick and wraps to step 1, so step 0 shows only when
            // the walk starts or when the keys are released.
            case STATE_WALKING:
                //移动动画，按键全部松开时回到站立
                switch (direction) {
                    case 1:
                        animRow = 4;
                        if (tickCount % 2 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[animRow].length) {
                                frameInRow = 1;
                            }
                        }
                        break;
                    case 2:
                        animRow = 5;
                        if (tickCount % 2 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[animRow].length) {
                                frameInRow = 1;
                            }
                        }
                        break;
                    case 3:
                        animRow = 6;
                        if (tickCount % 2 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[animRow].length) {
                                frameInRow = 1;
                            }
                        }
                        break;
                    case 4:
                        animRow = 7;
                        if (tickCount % 2 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[animRow].length) {
                                frameInRow = 1;
                            }
                        }
                        break;
                }
                break;

            // Blink reuses the standing rows and their timing; only the visibility toggle at the
            // top of render differs.
            case STATE_BLINK:
                //闪烁动画
                switch (direction) {
                    case 1:
                        animRow = 0;
                        if (tickCount % 3 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[0].length) {
                                frameInRow = 0;
                            }
                        }
                        break;

                    case 2:
                        animRow = 1;
                        if (tickCount % 3 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[1].length) {
                                frameInRow = 0;
                            }
                        }
                        break;

                    case 3:
                        animRow = 2;
                        if (tickCount % 3 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[2].length) {
                                frameInRow = 0;
                            }
                        }
                        break;
                    case 4:
                        animRow = 3;
                        if (tickCount % 3 == 0) {
                            frameInRow++;
                            if (frameInRow >= wqAnim[3].length) {
                                frameInRow = 0;
                            }
                        }
                        break;
                }
                break;

            // timer picks the step directly: timer 1 is step 0, 2 is step 1, 3 is step 2, 4 is
            // step 3, and 5 or more is step 4. The sound plays at timer 2 when flagBytes[0] is 1,
            // and at timer 4 an emitter is stored in the engine's battle field.
            case STATE_NORMAL_ATTACK:
                //放技能释放动画
                switch (direction) {
                    case 1:
                        animRow = 8;
                        if (GameScreen.flagBytes[0] == 1 && timer == 2) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer <= 1) {
                            frameInRow = 0;
                        } else if (timer > 1 && timer <= 2) {
                            frameInRow = 1;
                        } else if (timer > 2 && timer <= 3) {
                            frameInRow = 2;
                        } else if (timer > 3 && timer <= 4) {
                            frameInRow = 3;
                        } else if (timer > 4) {
                            frameInRow = 4;
                        }

                        if (frameInRow == 3 && timer == 4) {
                            // Emitter offsets from (posX, posY) by direction are (-5, 0), (-20,
                            // -10), (-5, -20) and (0, -10); the ice and fire arrows use the same
                            // offsets.
                            GameMidlet.gameEngine.battle = new ParticleEmitter(this, GameMidlet.gameEngine, posX - 5, posY, 0);
                        }
                        break;
                    case 2:
                        animRow = 9;
                        if (GameScreen.flagBytes[0] == 1 && timer == 2) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer <= 1) {
                            frameInRow = 0;
                        } else if (timer > 1 && timer <= 2) {
                            frameInRow = 1;
                        } else if (timer > 2 && timer <= 3) {
                            frameInRow = 2;
                        } else if (timer > 3 && timer <= 4) {
                            frameInRow = 3;
                        } else if (timer > 4) {
                            frameInRow = 4;
                        }

                        if (frameInRow == 3 && timer == 4) {
                            GameMidlet.gameEngine.battle = new ParticleEmitter(this, GameMidlet.gameEngine, posX - 20, posY - 10, 0);
                        }
                        break;
                    case 3:
                        animRow = 10;
                        if (GameScreen.flagBytes[0] == 1 && timer == 2) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer <= 1) {
                            frameInRow = 0;
                        } else if (timer > 1 && timer <= 2) {
                            frameInRow = 1;
                        } else if (timer > 2 && timer <= 3) {
                            frameInRow = 2;
                        } else if (timer > 3 && timer <= 4) {
                            frameInRow = 3;
                        } else if (timer > 4) {
                            frameInRow = 4;
                        }
                        if (frameInRow == 3 && timer == 4) {
                            GameMidlet.gameEngine.battle = new ParticleEmitter(this, GameMidlet.gameEngine, posX - 5, posY - 20, 0);
                        }
                        break;
                    case 4:
                        animRow = 11;
                        if (GameScreen.flagBytes[0] == 1 && timer == 2) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer <= 1) {
                            frameInRow = 0;
                        } else if (timer > 1 && timer <= 2) {
                            frameInRow = 1;
                        } else if (timer > 2 && timer <= 3) {
                            frameInRow = 2;
                        } else if (timer > 3 && timer <= 4) {
                            frameInRow = 3;
                        } else if (timer > 4) {
                            frameInRow = 4;
                        }

                        if (frameInRow == 3 && timer == 4) {
                            GameMidlet.gameEngine.battle = new ParticleEmitter(this, GameMidlet.gameEngine, posX, posY - 10, 0);
                        }
                        break;
                }
                break;

            // Steps follow timer: step 1 for timers 1-8, step 2 for 9-10, step 3 from 11. The
            // step-0 branch matches only while timer is 0. The sound plays at timer 3, and the
            // emitter goes into activeBattle at timer 9, the first call of step 2.
            case STATE_ICE_ARROW: {
                //射箭动画
                switch (direction) {
                    case 1:
                        animRow = 12;
                        if (GameScreen.flagBytes[0] == 1 && timer == 3) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 11) {
                            frameInRow = 2;
                        } else if (timer >= 11) {
                            frameInRow = 3;
                        }
                        if (frameInRow == 2 && timer == 9) {
                            GameMidlet.gameEngine.activeBattle = new ParticleEmitter(this, GameMidlet.gameEngine, posX - 5, posY, 0);
                        }
                        break;
                    case 2:
                        animRow = 13;
                        if (GameScreen.flagBytes[0] == 1 && timer == 3) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 11) {
                            frameInRow = 2;
                        } else if (timer >= 11) {
                            frameInRow = 3;
                        }
                        if (frameInRow == 2 && timer == 9) {
                            GameMidlet.gameEngine.activeBattle = new ParticleEmitter(this, GameMidlet.gameEngine, posX - 20, posY - 10, 0);
                        }
                        break;
                    case 3:
                        animRow = 14;
                        if (GameScreen.flagBytes[0] == 1 && timer == 3) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 11) {
                            frameInRow = 2;
                        } else if (timer >= 11) {
                            frameInRow = 3;
                        }
                        if (frameInRow == 2 && timer == 9) {
                            GameMidlet.gameEngine.activeBattle = new ParticleEmitter(this, GameMidlet.gameEngine, posX - 5, posY - 20, 0);
                        }
                        break;
                    case 4:
                        animRow = 15;
                        if (GameScreen.flagBytes[0] == 1 && timer == 3) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 11) {
                            frameInRow = 2;
                        } else if (timer >= 11) {
                            frameInRow = 3;
                        }
                        if (frameInRow == 2 && timer == 9) {
                            GameMidlet.gameEngine.activeBattle = new ParticleEmitter(this, GameMidlet.gameEngine, posX, posY - 10, 0);
                        }
                        break;
                }
            }
            break;
            // This has the same timing as the ice arrow, but the emitter is stored in bottomDialog
            // instead of activeBattle.
            case STATE_FIRE_ARROW: {
                //放箭B动画
                switch (direction) {
                    case 1:
                        animRow = 16;
                        if (GameScreen.flagBytes[0] == 1 && timer == 3) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 11) {
                            frameInRow = 2;
                        } else if (timer >= 11) {
                            frameInRow = 3;
                        }

                        if (frameInRow == 2 && timer == 9) {
                            GameMidlet.gameEngine.bottomDialog = new ParticleEmitter(this, GameMidlet.gameEngine, posX - 5, posY, 0);
                        }
                        break;

                    case 2:
                        animRow = 17;
                        if (GameScreen.flagBytes[0] == 1 && timer == 3) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 11) {
                            frameInRow = 2;
                        } else if (timer >= 11) {
                            frameInRow = 3;
                        }

                        if (frameInRow == 2 && timer == 9) {
                            GameMidlet.gameEngine.bottomDialog = new ParticleEmitter(this, GameMidlet.gameEngine, posX - 20, posY - 10, 0);
                        }
                        break;
                    case 3:
                        animRow = 18;
                        if (GameScreen.flagBytes[0] == 1 && timer == 3) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 11) {
                            frameInRow = 2;
                        } else if (timer >= 11) {
                            frameInRow = 3;
                        }

                        if (frameInRow == 2 && timer == 9) {
                            GameMidlet.gameEngine.bottomDialog = new ParticleEmitter(this, GameMidlet.gameEngine, posX - 5, posY - 20, 0);
                        }
                        break;
                    case 4:
                        animRow = 19;
                        if (GameScreen.flagBytes[0] == 1 && timer == 3) {
                            GameMidlet.gameEngine.effectPlayer.playAsync(false);
                        }
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 11) {
                            frameInRow = 2;
                        } else if (timer >= 11) {
                            frameInRow = 3;
                        }

                        if (frameInRow == 2 && timer == 9) {
                            GameMidlet.gameEngine.bottomDialog = new ParticleEmitter(this, GameMidlet.gameEngine, posX, posY - 10, 0);
                        }
                        break;
                }
            }
            break;

            // Beam timing: step 1 for timers 1-8, step 2 for 9-34, step 3 from 35. Drawing above
            // uses the previous call's frameInRow, so the beam first draws at timer 10 and last at
            // timer 35, before jianFrames is released here.
            case STATE_BEAM: {
                //长箭动画，记录箭身起点后沿朝向伸展
                switch (direction) {
                    case 1:
                        animRow = 20;
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            // During step 1 the beam's head is reset every tick so it
                            // follows the anchor. From step 2 on, render moves it outward.
                            beamHeadX = anchorX - 3;
                            beamHeadY = anchorY;
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 35) {
                            frameInRow = 2;
                        } else if (timer >= 35) {
                            // jianFrames is released when step 3 starts. The beam only draws while
                            // frameInRow is 2, so nothing reads it again during this animation.
                            GameMidlet.gameEngine.jianFrames = null;
                            System.gc();
                            frameInRow = 3;
                        }

                        break;
                    case 2:
                        animRow = 21;
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            // Direction 2's head starts 35 pixels left of the anchor and 10 up,
                            // and direction 3's starts 10 left and 45 up. These start points fix
                            // how many segments the first calls draw.
                            beamHeadX = anchorX - 35;
                            beamHeadY = anchorY - 10;
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 35) {
                            frameInRow = 2;
                        } else if (timer >= 35) {
                            GameMidlet.gameEngine.jianFrames = null;
                            System.gc();
                            frameInRow = 3;
                        }

                        break;
                    case 3:
                        animRow = 22;
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            beamHeadX = anchorX - 10;
                            beamHeadY = anchorY - 45;
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 35) {
                            frameInRow = 2;
                        } else if (timer >= 35) {
                            GameMidlet.gameEngine.jianFrames = null;
                            System.gc();
                            frameInRow = 3;
                        }

                        break;
                    case 4:
                        animRow = 23;
                        if (timer < 1) {
                            frameInRow = 0;
                        } else if (timer >= 1 && timer < 9) {
                            beamHeadX = anchorX;
                            beamHeadY = anchorY - 10;
                            frameInRow = 1;
                        } else if (timer >= 9 && timer < 35) {
                            frameInRow = 2;
                        } else if (timer >= 35) {
                            GameMidlet.gameEngine.jianFrames = null;
                            System.gc();
                            frameInRow = 3;
                        }

                        break;
                }
            }
            break;

            // Arrow rain uses row 24 for every direction. The steps are 0 for timers 1-20, 1 for
            // 21-27, 2 for 28-54 and 3 for 55-59; after 59 no branch sets the step, so it stays at
            // 3.
            case STATE_ARROW_RAIN:
                //放绝招动画
                animRow = 24;
                // This test sees the step from the previous call, so updateSprites runs on the
                // even timers from 30 to 54.
                if (frameInRow != 0) {
                    if (frameInRow == 2) {
                        if (timer % 2 == 0) {
                            GameMidlet.gameEngine.updateSprites();
                        }
                    }
                }
                if (timer < 21) {
                    frameInRow = 0;
                    // While in step 0, the engine's bannerX follows anchorY on every call.
                    GameMidlet.gameEngine.bannerX = anchorY;
                } else if (timer >= 21 && timer < 28) {
                    frameInRow = 1;
                } else if (timer >= 28 && timer < 55) {
                    frameInRow = 2;
                } else if (timer >= 55 && timer < 60) {
                    frameInRow = 3;
                    // effectSprites is cleared on each call of step 3.
                    GameMidlet.gameEngine.effectSprites = null;
                }
                // initPositions runs once, at timer 27, the last call of step 1.
                if (timer == 27) {
                    GameMidlet.gameEngine.initPositions();
                }

                break;

            // Level-up uses row 25: step 0 at timer 1, step 1 for timers 2-19, step 2 from 20,
            // when upgradeImage is released. The hint image above is drawn on each call of this
            // state.
            case STATE_LEVEL_UP:
                //可用箭提示动画
                animRow = 25;
                if (timer < 2) {
                    frameInRow = 0;
                } else if (timer >= 2 && timer < 20) {
                    frameInRow = 1;
                } else {
                    frameInRow = 2;
                    GameScreen.upgradeImage = null;
                }

                break;

            // Move and cast have no anim rows of their own, so they end at once, back to standing.
            case STATE_MOVE:
            case STATE_CAST:
                // Setting the step to the y row's length makes the end test below fire on this
                // same call.
                frameInRow = yAnim[animRow].length;
                break;
        }

        // A state ends when its step reaches the y layer's row length. Ending sets timer to 5000,
        // above the 4999 limit, so render stops counting. It also frees the level-up icons, frame
        // and cursor images and clears awaitingReply.
        if (frameInRow >= yAnim[animRow].length) {
            timer = 5000;
            frameInRow = 0;
            animState = STATE_IDLE;
            GameScreen.awaitingReply = false;
            GameScreen.levelUpIconA = null;
            GameScreen.frameImage = null;
            GameScreen.cursorImage = null;
            GameScreen.levelUpIconD = null;
        }

        // Copies the position into xpAmount and goldAmount on every call.
        xpAmount = posX;
        goldAmount = posY;
    }

    /**
     * Starts state s only while the sprite is idle, and ignores other requests, except
     * STATE_BLINK, which takes effect from any state. Timed states restart timer at 0 so render's
     * timing tables count from 1. Walking leaves the timer as it is, and a request for STATE_IDLE
     * changes nothing.
     */
    public void setState(byte s) {
        if (animState == STATE_IDLE) {
            switch (s) {
                case STATE_WALKING:
                    animState = STATE_WALKING;
                    frameInRow = 0;
                    break;

                case STATE_CAST:
                    timer = 0;
                    animState = STATE_CAST;
                    frameInRow = 0;
                    break;
                case STATE_ICE_ARROW:
                    timer = 0;
                    animState = STATE_ICE_ARROW;
                    frameInRow = 0;
                    // The three arrow skills start the four-image flash at image 0; render clears
                    // flashing after the last image.
                    flashing = true;
                    flashFrame = 0;
                    break;

                case STATE_FIRE_ARROW:
                    timer = 0;
                    animState = STATE_FIRE_ARROW;
                    frameInRow = 0;
                    flashing = true;
                    flashFrame = 0;
                    break;

                case STATE_BEAM:
                    timer = 0;
                    animState = STATE_BEAM;
                    frameInRow = 0;
                    flashing = true;
                    flashFrame = 0;
                    // Lets render draw the beam once the step reaches 2.
                    beamActive = true;
                    break;

                case STATE_NORMAL_ATTACK:
                    timer = 0;
                    animState = STATE_NORMAL_ATTACK;
                    frameInRow = 0;
                    break;

                case STATE_MOVE:
                    timer = 0;
                    animState = STATE_MOVE;
                    frameInRow = 0;
                    break;

                case STATE_ARROW_RAIN:
                    timer = 0;
                    animState = STATE_ARROW_RAIN;
                    frameInRow = 0;
                    break;

                case STATE_LEVEL_UP:
                    timer = 0;
                    animState = STATE_LEVEL_UP;
                    frameInRow = 0;
                    break;
            }
        }


        // Tested outside the idle check, so blink interrupts any state and restarts its timer and
        // step.
        if (s == STATE_BLINK) {
            timer = 0;
            animState = STATE_BLINK;
            frameInRow = 0;
        }
    }

    /**
     * Draws every entry of yParts[part] at (x + dx, y + dy) using the entry's frame index, so
     * later entries paint over earlier ones. Any transScale other than 8192 draws nothing. part
     * comes from yAnim, so it must be below yParts.length.
     */
    public void drawYComposite(Graphics g, int x, int y, int part, int transScale) {
        if (transScale != 8192) {
            return;
        }

        for (int i = 0; i < yParts[part].length; ++i) {
            drawYFrame(g, x + yParts[part][i][1], y + yParts[part][i][2], yParts[part][i][0], transScale);
        }
    }

    /**
     * Draws the wq part the same way; render calls it last, so the wq layer ends on top of the
     * other three.
     */
    public void drawWqComposite(Graphics g, int x, int y, int part, int transScale) {
        if (transScale != 8192) {
            return;
        }

        for (int i = 0; i < wqParts[part].length; ++i) {
            drawWqFrame(g, x + wqParts[part][i][1], y + wqParts[part][i][2], wqParts[part][i][0], transScale);
        }
    }

    /**
     * Draws the tou part the same way, between the y and wq layers in render's order.
     */
    public void drawTouComposite(Graphics g, int x, int y, int part, int transScale) {
        if (transScale != 8192) {
            return;
        }

        for (int i = 0; i < touParts[part].length; ++i) {
            drawTouFrame(g, x + touParts[part][i][1], y + touParts[part][i][2], touParts[part][i][0], transScale);
        }
    }

    /**
     * Draws the x part the same way; render calls it first, so every other layer paints over it.
     */
    public void drawXComposite(Graphics g, int x, int y, int part, int transScale) {
        if (transScale != 8192) {
            return;
        }
        for (int i = 0; i < xParts[part].length; ++i) {
            drawXFrame(g, x + xParts[part][i][1], y + xParts[part][i][2], xParts[part][i][0], transScale);
        }
    }

    /**
     * Draws yFrames[frame] with its top-left corner at (x, y). A null slot, left by a failed cut,
     * is skipped, and frame must be below yFrames.length.
     */
    public void drawYFrame(Graphics g, int x, int y, int frame, int transScale) {
        if (transScale != 8192) {
            return;
        }
        if (yFrames[frame] == null) {
            return;
        }
        g.drawImage(yFrames[frame], x, y, 0);
    }

    /**
     * Same as drawYFrame for the wq frames.
     */
    public void drawWqFrame(Graphics g, int x, int y, int frame, int transScale) {
        if (transScale != 8192) {
            return;
        }
        if (wqFrames[frame] == null) {
            return;
        }
        g.drawImage(wqFrames[frame], x, y, 0);
    }

    /**
     * Same as drawYFrame for the tou frames.
     */
    public void drawTouFrame(Graphics g, int x, int y, int frame, int transScale) {
        if (transScale != 8192) {
            return;
        }
        if (touFrames[frame] == null) {
            return;
        }
        g.drawImage(touFrames[frame], x, y, 0);
    }

    /**
     * Same as drawYFrame for the x frames.
     */
    public void drawXFrame(Graphics g, int x, int y, int frame, int transScale) {
        if (transScale != 8192) {
            return;
        }

        if (xFrames[frame] == null) {
            return;
        }
        g.drawImage(xFrames[frame], x, y, 0);
    }


}
