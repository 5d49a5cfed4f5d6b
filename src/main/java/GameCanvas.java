/*
 * Full-screen Canvas whose constructor measures the display height, sorts it into one of three
 * screen levels and fills the static layout fields for that level, leaving the others at their
 * initial values. Static helpers then serve any caller: mapKey turns raw key codes into the game's
 * negative codes according to the level, drawImage skips null images, and fillColorRect paints a
 * rectangle with alpha. Because screenLevel and the layout fields are static, the most recently
 * constructed instance sets them for all code.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    public static String copyright = "(C)2005 Sample Studio";
    public static final byte KEY_NUM0 = 48;
    public static final byte KEY_NUM1 = 49;
    public static final byte KEY_NUM2 = 50;
    public static final byte KEY_NUM3 = 51;
    public static final byte KEY_NUM4 = 52;
    public static final byte KEY_NUM5 = 53;
    public static final byte KEY_NUM6 = 54;
    public static final byte KEY_NUM7 = 55;
    public static final byte KEY_NUM8 = 56;
    public static final byte KEY_NUM9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;		// #
    public static final byte KEY_CLEAR = -11;		// 清除
    /**
     * gameActionKeys and mappedKeys are parallel arrays read by mapKey: code gameActionKeys[i]
     * becomes mappedKeys[i], and the mapped values run from keyUp to keyGameB in order, so both
     * arrays must keep the same length and order.
     */
    public static final byte[] gameActionKeys = {0x01, 0x06, 0x02, 0x05, 0x14, 0x16, 0x15};
    public static final byte[] mappedKeys = {-0x01, -0x02, -0x03, -0x04, -0x05, -0x06, -0x07};
    public static final byte keyUp = -0x01;		// UP
    public static final byte keyDown = -0x02;	// DOWN
    public static final byte keyLeft = -0x03;	// LEFT
    public static final byte keyRight = -0x04;	// RIGHT
    public static final byte keyFire = -0x05;	// FIRE
    public static final byte keyGameA = -0x06;	// GAMEA
    public static final byte keyGameB = -0x07;	// GAMEB
    /**
     * Written only by the constructor and read by mapKey; until a GameCanvas exists it holds the
     * default 0, LEVEL_DEFAULT.
     */
    public static byte screenLevel;
    public static final byte LEVEL_DEFAULT = 0;
    public static final byte LEVEL_220 = 1;
    public static final byte LEVEL_SMALL = 2;
    /**
     * The constructor overwrites both: width stays 176 and height becomes 208 or 224 by level, not
     * the measured canvas height.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int cellWidth = 128;
    public static int cellHeight = 128;
    public static int mainMenuLabelShiftX = 0;
    public static int hintLiftY = 0;
    public static int labelLiftY = 0;
    public static int settingsCellWidthExtra = 0;
    public static int menuCellWidthExtra = 0;
    public static int mainMenuLabelLiftY = 0;
    public static int maskColor = -1;
    public static int tileLimit = 0;
    public static int tileShift = 0;
    /** 白色 */
    public static int colorWhite = 0xffffff;
    public static String maskPath = "/mask";
    public static boolean isSmallScreen = false;
    public static final byte spacing = 20;
    public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /** 随机数对象 */
    public static Random random = new Random();
    Command okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
    Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);

    /**
     * Anchored top-left, so x and y are the image's upper-left corner; a null image draws nothing.
     */
    public static void drawImage(Graphics g, Image image, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);

        screenWidth = 176;
        screenHeight = 204;
        screenLevel = LEVEL_DEFAULT;
        // The two tests cannot both match, since 220 exceeds 204. Heights up to 204 give
        // LEVEL_SMALL, exactly 220 gives LEVEL_220, and any other height, such as 208 or 240,
        // stays LEVEL_DEFAULT.
        if (getHeight() <= 204) {
            screenLevel = LEVEL_SMALL;
        }
        if (getHeight() == 220) {
            screenLevel = LEVEL_220;
        }
        // Every branch replaces screenHeight; any layout field a branch does not set keeps its
        // static initial value.
        switch (screenLevel) {
            case LEVEL_DEFAULT:
                screenHeight = 208;
                menuCellWidthExtra = 15;
                break;
            case LEVEL_220:
                screenHeight = 224;
                menuCellWidthExtra = 23;
                hintLiftY = 4;
                labelLiftY = 4;
                settingsCellWidthExtra = 12;
                tileShift = -4;
                break;
            case LEVEL_SMALL:
                screenHeight = 208;
                menuCellWidthExtra = 13;
                mainMenuLabelShiftX = 5;
                hintLiftY = 8;
                
                mainMenuLabelLiftY = 4;
                labelLiftY = 3;

                settingsCellWidthExtra = -12;
                maskColor = -1;
                tileLimit = -50;
                
                tileShift = -4;
                
                isSmallScreen = true;
                break;
        }
    }

    /**
     * 小屏机型上把游戏动作键码映射为负键码, 清除键映射为 GAMEB
     */
    public static int mapKey(int keyCode) {
        // Key codes are made positive before the lookup, so 6 and -6 both map to mappedKeys[1],
        // which is -2 (keyDown). The clear key skips it, to reach its own test below.
        if (screenLevel == LEVEL_SMALL && keyCode != KEY_CLEAR) {
            keyCode = Math.abs(keyCode);
            for (int i = 0; i < gameActionKeys.length; i++) {
                if (keyCode == gameActionKeys[i]) {
                    return mappedKeys[i];
                }
            }
        }
        // Reached by every code not mapped above; at any level the clear key becomes keyGameB, and
        // any other code, such as 53 on a default screen, returns unchanged.
        if (keyCode == KEY_CLEAR) {
            return keyGameB;
        }
        return keyCode;
    }

    public void paint(Graphics g) {
    }

    /**
     * Builds a width by height pixel array of one color and draws it with alpha processing on, so
     * the top byte of color is its opacity: 0x80000000 gives half-transparent black, while
     * 0xffffff, with no alpha bits, draws nothing visible. A 176 by 208 fill allocates 36608 ints
     * per call.
     */
    public static void fillColorRect(Graphics g, int color, int posX, int posY, int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < width * height; ++i) {
            colors[i] = color;
        }
        g.drawRGB(colors, 0, width, posX, posY, width, height, true);
    }
}
