import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, CommandListener, GameListener {
    /** 提示文本：正在读取城市信息 */
    static final String loadingCityMessage = "\u6b63\u5728\u8bfb\u53d6\u57ce\u5e02\u4fe1\u606f";

    /** 提示文本：正在接收数据... */
    static final String msgReceiving = "\u6b63\u5728\u63a5\u6536\u6570\u636e...";

    /** 主菜单项：开始游戏 / 帮助信息 / 游戏设置 / 退出游戏 */
    static final String[] mainMenuItems = {
            "\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"
    };

    /**
     * Setting this to -1 ends run() after the current frame; other values pick the per-frame
     * branch there.
     */
    static byte state;
    /**
     * The frame period in milliseconds, also added to introTimer and fadeCounter each frame.
     */
    public static int frameCounter2;
    static ResourcePack cachedResources;
    static Image splashImage;
    static Image backgroundImage;
    static Image[] frameImages;
    public static Image background;
    int cursorX;
    int cursorY3;
    public static byte[] flagBytes = new byte[4];
    public ParticleEmitter cityData;
    static boolean dialogOneVisible = false;
    static boolean busy = false;
    public static byte[] saveBytes;
    Image mapImage;

    /** 单位列表；每帧从索引 1 开始更新 */
    static Vector sprites = new Vector();
    String[] itemNames2;
    int cityCount;
    int frameCounter;
    int animationTick;
    static String currentMap;
    int counter = 0;
    PagedGrid panelB;
    PagedGrid dialogWidget;
    PagedGrid introPanel;
    PagedGrid confirmDialog;

    /** 状态 14 的总时长，introTimer 达到后结束该状态 */
    int introDuration;
    int introTimer;

    private static Vector cacheList;
    public static Vector items;
    static SkillEffect player;

    /** 状态 58 的计时累加器 */
    int fadeCounter;

    /** 状态 58 的总时长 */
    int outroDuration = 120;

    Image cityImage2;

    Image backImage;

    Image frontImage;
    public static boolean isEnabledFlag = true;

    /** 本帧开始时间（毫秒） */
    long frameStartMs;

    /** 本帧耗时（毫秒） */
    long frameTimeMs;

    int loadStep;
    int colOffset;
    static byte[] armData;
    String[] itemNames;
    String[] armValues;
    Image[] bbImages;
    public byte gameMode;
    static Image bloodImage;
    Image[] barImages;
    Image backgroundImage2;
    Image flashImage;
    Image fightSpriteA;
    Image fightSpriteB;
    Image[] effectFrames;
    Image cImage;
    Image[] reImages;
    Image[] attackFrames;
    int fightX;
    int fightY;
    Image selectionImage;
    Image mapBackground;
    SoundPlayer hud;
    boolean paused = false;
    ParticleEmitter battle;
    ParticleEmitter activeBattle;
    ParticleEmitter bottomDialog;

    //<editor-fold defaultstate="collapsed" desc="资源加载/释放相关">
    /**
     * 分步加载游戏资源，每次调用只加载一部分，加载完成后切换到状态 111。
     */
    public void loadResources() {
        // One step runs per call. run() calls this once a frame in state 110 and repaints between
        // steps. Later steps read from the pack opened in step 0, so the steps must start at 0 and
        // run in order.
        switch (loadStep) {
            case 0:
                // 释放旧资源包后重新打开
                cachedResources = null;
                cachedResources = new ResourcePack("/cc.pak", true);
                saveBytes = cachedResources.readBytes("/x.spr");
                items = new Vector();
                cacheList = new Vector();
                loadStep++;
                break;
            case 1:
                bbImages = splitImageGrid(cachedResources.loadImage("/bb.png"), 16, 16);
                armData = cachedResources.readBytes("/arm.arm");
                // Bytes 0 and 1 of arm.arm hold the entry count, high byte first. Example: 0x01
                // 0x2C gives 300. The file must have at least two bytes.
                int armCount = (armData[0] << 8) | (armData[1] & 0xFF);
                itemNames = new String[armCount];
                armValues = new String[armCount];
                splitPairs("/arm.ars", armCount, itemNames, armValues);
                bloodImage = cachedResources.loadImage("/blood.png");
                loadStep++;
                break;
            case 2:
                backgroundImage2 = cachedResources.loadImage("/beijing.png");
                flashImage = cachedResources.loadImage("/biaoti.png");
                cImage = cachedResources.loadImage("/c.png");
                reImages = splitImageGrid(cachedResources.loadImage("/re.png"), 33, 44);
                loadStep++;
                break;
            case 3:
                effectFrames = splitImageGrid(cachedResources.loadImage("/jian.png"), 5, 20);
                attackFrames = splitImageGrid(cachedResources.loadImage("/bing.png"), 70, 31);
                fightSpriteA = cachedResources.loadImage("/h.png");
                fightSpriteB = cachedResources.loadImage("/s.png");
                loadStep++;
                break;
            case 4:
                colOffset = 0;
                // This step does not advance loadStep; leaving state 110 is what stops further
                // calls. colOffset restarts at 0 because state 111 increments it every frame.
                state = 111;
                backImage = null;
                frontImage = null;
                break;
            default:
                break;
        }
    }

    /** 释放关卡专用的图片资源。 */
    public void releaseImages() {
        // Only images from loadResources steps 2 and 3 are dropped. bbImages, armData, item names
        // and bloodImage from step 1 stay loaded.
        effectFrames = null;
        cImage = null;
        reImages = null;
        attackFrames = null;
        backgroundImage2 = null;
        flashImage = null;
        fightSpriteA = null;
        fightSpriteB = null;
        fightY = 0;
        fightX = 0;
    }

    /** 释放关卡资源并重新进入主菜单，加载主菜单素材。 */
    public void resetForMenu() {
        cImage = null;
        reImages = null;
        attackFrames = null;
        effectFrames = null;
        player = null;
        currentMap = null;
        mapImage = null;
        itemNames2 = null;
        cityImage2 = null;
        barImages = null;
        background = null;
        // Clearing the field first means the old pack is not reachable through it while the new
        // one is built. From here on, loads come from /oe.pak until loadResources step 0 reopens
        // /cc.pak.
        cachedResources = null;
        cachedResources = new ResourcePack("/oe.pak", true);
        backgroundImage = cachedResources.loadImage("/m1.png");
        mapBackground = cachedResources.loadImage("/xuan1.png");
        selectionImage = cachedResources.loadImage("/xuan2.png");
        // frameImages is static and kept across returns to the menu, so the sheet is split only
        // the first time.
        if (frameImages == null) {
            frameImages = splitImageGrid(cachedResources.loadImage("/r.png"), 16, 16);
        }
        cursorX = 0;
        // A value of 1 in flagBytes[0] starts hud playback on menu entry.
        if (flagBytes[0] == 1) {
            hud.playAsync(true);
        }
        state = 104;
        panelB = null;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="主循环/状态调度">
    /**
     * 主线程循环：按状态调度每帧逻辑，每帧至少等待 frameCounter2 毫秒以保持固定帧率。
     */
    public void run() {
        while (state != -1) {
            frameStartMs = System.currentTimeMillis();
            // The frame wait is measured from now, taken before the frame's work, so that work
            // counts toward the period.
            long now = System.currentTimeMillis();
            advanceScript();
            frameCounter++;
            animationTick++;
            counter++;
            switch (state) {
                case 14: {
                    // introTimer advances by the frame period, so introDuration is in milliseconds
                    // too.
                    introTimer += frameCounter2;
                    dialogWidget.tickScroll();
                    if (introTimer >= introDuration) startNewTurn();
                    break;
                }
                case 11: {
                    handleKeyMove();
                    if (battle != null) {
                        battle.update();
                    }
                    if (activeBattle != null) {
                        activeBattle.advance();
                    }
                    if (bottomDialog != null) {
                        bottomDialog.advance();
                    }
                    // Any exception in the unit updates is swallowed and skips the rest of this
                    // frame's updates. The next frame starts again from index 1.
                    try {
                        if (isEnabledFlag) {
                            if (dialogOneVisible) {
                                cityData.resetParticles();
                            }
                            if (busy) {
                                cityData.resetParticles();
                            }
                        }
                        // 更新从索引 1 开始的所有单位
                        for (int i = 1; i < sprites.size(); i++) {
                            Monster entry = (Monster) sprites.elementAt(i);
                            entry.update();
                            if (isOnScreen(entry)) {
                                // A unit with status 2 starts its action against player.target
                                // once; actionStarted keeps it from repeating on later frames.
                                if (entry.status != 2) {
                                    updateUnit(entry);
                                    clampHealth();
                                } else if (!entry.actionStarted) {
                                    entry.startAction(player.target);
                                    entry.actionStarted = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
                case 100: {
                    // The splash sequence follows frameCounter: sp.png at frame 20, m8.png at 40,
                    // and loading from step 0 at 60. cachedResources must already be open here.
                    if (frameCounter != 1) {
                        if (frameCounter == 20) {
                            splashImage = cachedResources.loadImage("/sp.png");
                        } else if (frameCounter == 40) {
                            splashImage = cachedResources.loadImage("/m8.png");
                        } else if (frameCounter == 60) {
                            loadStep = 0;
                            state = 110;
                        }
                    }
                    break;
                }
                case 110: {
                    loadResources();
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    break;
                }
                case 111: {
                    colOffset++;
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    break;
                }
                case 104: {
                    if (flagBytes[0] == 0 || flagBytes[0] == 1) {
                    }
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    break;
                }
                case 71: {
                    loadStage(gameMode);
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    break;
                }
                case 43: {
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    break;
                }
                case 58: {
                    // Example: with frameCounter2 = 50 and outroDuration 120, fadeCounter reaches
                    // 50, 100, 150, and gotoEndPhase runs on the third frame.
                    fadeCounter += frameCounter2;
                    if (fadeCounter >= outroDuration) gotoEndPhase();
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    break;
                }
                case 102: {
                    // Only cursorY3 values 0 and 2 scroll the panel. These states call repaint
                    // without serviceRepaints, so painting is not forced within the frame.
                    if (cursorY3 == 2 || cursorY3 == 0) introPanel.tickScroll();
                    ((Canvas) this).repaint();
                    break;
                }
                case 103: {
                    if (cursorY3 == 2 || cursorY3 == 0) confirmDialog.tickScroll();
                    ((Canvas) this).repaint();
                    break;
                }
                case 70: {
                    updateCursor();
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    break;
                }
                default:
                    break;
            }
            // Skipped once state is -1, so nothing is drawn after exit is requested.
            if (state != -1) repaintNow();
            frameTimeMs = System.currentTimeMillis() - frameStartMs;
            // 等待本帧用满 frameCounter2 毫秒
            while (System.currentTimeMillis() - now < frameCounter2) Thread.yield();
        }
        GameMidlet.exitApp();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="绘图工具">
    /** 计算字符串在指定字体下的总像素宽度（逐字符累加） */
    public static int stringWidth(String s, Font f) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += f.charWidth(s.charAt(i));
        return w;
    }

    /** 绘制图片（以 20 锚点定位），图片为 null 时跳过。 */
    public static void drawImage2(Graphics g, Image i, int x, int y) {
        if (i != null) g.drawImage(i, x, y, 20);
    }

    /** 水平镜像绘制一张图片，同时把透明键色替换为透明；运算涉及像素级遍历，慎用。 */
    public static void drawMirroredImage(Graphics g, Image img, int x, int y) {
        int w = img.getWidth(), h = img.getHeight();
        int swap = 0;
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        int mid = w / 2;
        // mid is half the width rounded up. For odd widths the centre pixel is swapped with itself
        // and still gets the key-color replacement.
        if (w % 2 == 1) mid++;
        // end is mid rounded down to a multiple of 10 for the unrolled block, and the tail loop
        // does end to mid-1. Example: w = 25 gives mid 13 and end 10, so the block handles columns
        // 0–9 and the tail 10–12, with 12 as the centre.
        int end = mid / 10 * 10;
        for (int y2 = 0; y2 < h; ++y2) {
            int rw = y2 * w;
            int x2 = 0;
            // 展开循环：一次交换 10 个像素（含透明色替换）
            while (x2 < end) {
                if (x2 < end) {
                    // Both pixels of a pair get key-color replacement before the swap, so no
                    // output pixel keeps the key color.
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.tileBias) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.tileBias) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.tileBias) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.tileBias) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.tileBias) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.tileBias) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.tileBias) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.tileBias) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.tileBias) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.tileBias) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.tileBias) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.tileBias) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.tileBias) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.tileBias) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.tileBias) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.tileBias) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.tileBias) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.tileBias) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.tileBias) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.tileBias) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
            }
            // 剩余像素逐个处理
            for (int i = end; i < mid; i++) {
                int tmp = pixels[rw + i];
                if (tmp == GameCanvas.tileBias) tmp = 0;
                if (pixels[rw + (w - i - 1)] == GameCanvas.tileBias) pixels[rw + (w - i - 1)] = 0;
                pixels[rw + i] = pixels[rw + (w - i - 1)];
                pixels[rw + (w - i - 1)] = tmp;
            }
        }
        drawImage2(g, Image.createRGBImage(pixels, w, h, true), x, y);
    }

    /** 旋转图片（支持 90/180/270 度及镜像），返回新 RGB 位图。 */
    public static Image rotateImage(Image image, int orientation) {
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int[] src = new int[imgW * imgH];
        int[] dest = new int[imgW * imgH];
        switch (orientation) {
            // Pixel (x, y) lands at (y, imgW-1-x) in an imgH-wide result, so 90 turns the image
            // counterclockwise and swaps width and height.
            case 90:
                image.getRGB(src, 0, imgW, 0, 0, imgW, imgH);
                for (int y = 0; y < imgH; y++)
                    for (int x = 0; x < imgW; x++)
                        dest[(imgW - 1 - x) * imgH + y] = src[y * imgW + x];
                image = Image.createRGBImage(dest, imgH, imgW, true);
                break;
            case 180:
                image.getRGB(src, 0, imgW, 0, 0, imgW, imgH);
                for (int i = 0; i < imgW * imgH; i++)
                    dest[imgW * imgH - i - 1] = src[i];
                image = Image.createRGBImage(dest, imgW, imgH, true);
                break;
            case 270:
                image.getRGB(src, 0, imgW, 0, 0, imgW, imgH);
                // Pixel (x, y) lands at (imgH-1-y, x), a clockwise turn; width and height swap
                // here too.
                for (int y = 0; y < imgH; y++)
                    for (int x = 0; x < imgW; x++)
                        dest[x * imgH + (imgH - 1 - y)] = src[y * imgW + x];
                image = Image.createRGBImage(dest, imgH, imgW, true);
                break;
            // 8192: 水平镜像（翻转左右）
            case 8192:
                image.getRGB(src, 0, imgW, 0, 0, imgW, imgH);
                for (int y = 0; y < imgH; y++)
                    for (int x = 0; x < imgW / 2; x++) {
                        int tmp = src[y * imgW + x];
                        src[y * imgW + x] = src[y * imgW + (imgW - x - 1)];
                        src[y * imgW + (imgW - x - 1)] = tmp;
                    }
                image = Image.createRGBImage(src, imgW, imgH, true);
                break;
            // 16384: 垂直镜像（翻转上下）
            case 16384:
                image.getRGB(src, 0, imgW, 0, 0, imgW, imgH);
                for (int x = 0; x < imgW; x++)
                    for (int y = 0; y < imgH / 2; y++) {
                        int tmp = src[y * imgW + x];
                        src[y * imgW + x] = src[(imgH - 1 - y) * imgW + x];
                        src[(imgH - 1 - y) * imgW + x] = tmp;
                    }
                image = Image.createRGBImage(src, imgW, imgH, true);
                break;
            // Any other orientation returns the input image itself. None of the branches replace
            // the key color, unlike drawMirroredImage.
            default:
                break;
        }
        return image;
    }

    /** 替换图片中指定 RGB 值的像素为另一个颜色并创建新图片。 */
    public static Image recolorImage(Image img, int oldColor, int newColor) {
        int w = img.getWidth(), h = img.getHeight();
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // The key is cleared before the oldColor test, so with oldColor 0 the key pixels are
            // recolored as well.
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0;
            if (pixels[i] == oldColor) pixels[i] = newColor;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /** 绘制图片，degrees=0 时直接绘制，否则先旋转后绘制。 */
    public static void drawRotatedImage(Graphics g, Image image, int x, int y, int degrees) {
        // A nonzero angle builds new pixel arrays and a new image on every call.
        if (degrees != 0) g.drawImage(rotateImage(image, degrees), x, y, 20);
        else g.drawImage(image, x, y, 20);
    }

    /** 裁剪绘制：仅绘制 src 矩形内的内容，绘制后把 clip 恢复为全屏。 */
    public static void drawImageClipped(Graphics g, Image image, int destX, int destY,
                                         int srcX, int srcY, int srcW, int srcH) {
        g.setClip(destX, destY, srcW, srcH);
        g.drawImage(image, destX - srcX, destY - srcY, 20);
        // The clip is reset to the full screen, not to whatever it was before the call.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** 以描边方式绘制文本：在四个偏移位置绘制边色，再绘制主色。 */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int shadowColor, int fillColor) {
        g.setColor(shadowColor);
        // The outline passes use anchor 20, the same as TOP | LEFT in the fill, so outline and
        // text line up. Only the four straight offsets are drawn, not the diagonals. The fill is
        // drawn last so it sits on top.
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(fillColor);
        g.drawString(text, x, y, 0x10 | 4); // TOP | LEFT
    }

    /** 按网格切割精灵表，默认不着色。 */
    public static Image[] splitImageSheet(Image sheet, int cellW, int cellH, int emptyColorCount) {
        return splitImageSheetTinted(sheet, cellW, cellH, emptyColorCount, false);
    }

    /** 裁剪精灵表上的矩形区域，并把透明键色替换为透明。 */
    public static Image cropImage(Image sheet, int x, int y, int w, int h) {
        // A new mutable image starts white and is opaque, so parts of the rectangle outside the
        // sheet come out white. Transparency comes only from the key color.
        Image result = Image.createImage(w, h);
        result.getGraphics().drawImage(sheet, x * -1, y * -1, 20);
        System.gc();
        int[] pixels = new int[w * h];
        result.getRGB(pixels, 0, w, 0, 0, w, h);
        result = null;
        System.gc();
        // 展开循环处理 10 个像素一组
        for (int i = 0; i < pixels.length / 10 * 10; i++) {
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0;
        }
        // 余下像素单独处理
        for (int i = pixels.length / 10 * 10; i < pixels.length; i++) {
            if (pixels[i] == GameCanvas.tileBias) pixels[i] = 0;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="图片分割">
    /** 将精灵表按行列网格切割为图片数组；sheet 为 null 时返回 null。 */
    public static Image[] splitImageGrid(Image sheet, int cellW, int cellH) {
        // A null sheet returns null instead of an array, so callers must check before indexing.
        if (sheet == null) return null;
        int startCol = 0;
        int cols = sheet.getWidth() / cellW;
        int rows = sheet.getHeight() / cellH;
        Image[] results = new Image[cols * rows];
        int[] pixels = new int[cellW * cellH];
        Image cell = Image.createImage(cellW, cellH);
        for (int i = 0; i < cols * rows; i++) {
            // startCol only ever goes down by cellW, so srcX and srcY are zero or negative.
            // Drawing the sheet at them shifts the wanted cell onto the cell's origin. Java's %
            // and / truncate toward zero. Example: width 64, cellW 16 gives startCol 0, -16, -32,
            // -48, which is srcX 0 to -48 on row 0. Then -64 gives srcX 0 and srcY -cellH, the
            // next row.
            int srcX = startCol % sheet.getWidth();
            int srcY = (startCol / sheet.getWidth()) * cellH;
            Graphics g = cell.getGraphics();
            g.setColor(0xFFFFFF);
            // The cell image is reused, so it is refilled white before each draw to clear the
            // previous cell. Mutable images are opaque, so transparency comes only from the
            // key-color step below.
            g.fillRect(0, 0, cell.getWidth(), cell.getHeight());
            g.drawImage(sheet, srcX, srcY, 0);
            cell.getRGB(pixels, 0, cellW, 0, 0, cellW, cellH);
            for (int j = 0; j < pixels.length; j++) {
                // Pixels equal to GameCanvas.tileBias become 0, which has alpha 0 and is fully
                // transparent in the alpha-enabled RGB image.
                if (pixels[j] == GameCanvas.tileBias) pixels[j] = 0;
            }
            results[i] = Image.createRGBImage(pixels, cellW, cellH, true);
            startCol -= cellW;
        }
        return results;
    }

    /** 将精灵表按行列网格切割为图片数组，支持可选的着色。 */
    public static Image[] splitImageSheetTinted(Image sheet, int cellW, int cellH,
                                                  int emptyColorCount, boolean tinted) {
        // There is no null check here, so a null sheet throws NullPointerException, unlike
        // splitImageGrid.
        int startCol = 0;
        int cols = sheet.getWidth() / cellW;
        int rows = sheet.getHeight() / cellH;
        Image[] results = new Image[cols * rows];
        int[] pixels = new int[cellW * cellH];
        Image cell = Image.createImage(cellW, cellH);
        Graphics g = cell.getGraphics();
        g.setColor(0xFFFFFF);
        int offsetX = 0, colorTint = 0;
        for (int i = 0; i < cols * rows; i++) {
            offsetX = startCol % sheet.getWidth();
            int srcY = (startCol / sheet.getWidth()) * cellH;
            // Clears the reused cell to white so pixels from the previous cell do not carry over.
            g.fillRect(0, 0, cellW, cellH);
            g.drawImage(sheet, offsetX, srcY, 20);
            cell.getRGB(pixels, 0, cellW, 0, 0, cellW, cellH);
            // When tinted is true, every cell gets the same fixed value 120.
            colorTint = 120;
            // 展开循环处理 10 个为一组
            for (int j = 0; j < pixels.length / 10; j++) {
                int idx = j * 10;
                if (pixels[idx] == GameCanvas.tileBias) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.tileBias) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.tileBias) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.tileBias) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.tileBias) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.tileBias) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.tileBias) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.tileBias) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.tileBias) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.tileBias) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
            }
            int rest = pixels.length / 10 * 10;
            for (int k = rest; k < pixels.length; k++) {
                if (pixels[k] == GameCanvas.tileBias) pixels[k] = 0;
                else if (tinted) pixels[k] = tintColor(pixels[k], colorTint);
            }
            results[i] = Image.createRGBImage(pixels, cellW, cellH, true);
            startCol -= cellW;
        }
        System.gc();
        return results;
    }
    //</editor-fold>

}
