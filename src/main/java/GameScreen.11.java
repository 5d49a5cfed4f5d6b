import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, CommandListener, GameListener { 

    boolean isBusy = false;
    static final String loadingCityMessage = "\u6B63\u5728\u8BFB\u53D6\u57CE\u5E02\u4FE1\u606F";
    static final String labelSell = "\u5356\u51FA";
    static final String[] onOffItems = {
        "\u5F00", "\u5173"
    };
    static final String[] settingsItems = {
        "\u97F3\u4E50\u97F3\u6548:", "\u5929\u6C14\u6548\u679C:", "\u7F51\u7EDC\u8BBE\u7F6E"
    };
    byte lastState;
    static byte state;

    public void resetState() {
        this.fadeCounter = 0;
        this.lastState = state;
        state = 58;
        phase = 4;
    }
    static ResourcePack cachedResources;
    static ResourcePack resourceLoader;
    public static byte[] flagBytes = new byte[4];
    public ParticleEmitter cityData;
    static boolean dialogOneVisible = false;
    static boolean busy = false;
    byte[] mapData;
    public static byte csvSeparator = ',';
    Image mapImage;
    static Vector sprites = new Vector();
    byte collisionDepth = 2;
    int offsetX;
    int offsetY;
    String[] itemNames2;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int selectedIndex2;
    int defensePower;
    boolean blocked2;
    boolean blocked;
    int lastTileIndex;
    static String currentMap;
    int counter = 0;
    String playerName2;
    PagedGrid dialogWidget;
    PagedGrid alertDialog;
    int introDuration;
    static String[] labelsA;
    public static int phase;
    String currentFile;
    public int currentCityId;
    public int cursorY;
    static SkillEffect player;
    int fadeCounter;
    public Image cityImage;
    int columnWidth;
    public short[] layoutTable = {
        58, 18, 36, 67, 108, 20, 50, 73, 96, 156, 9, 0, 162, 202, 179, 219, 0, 0
    };
    public int cityId;
    PagedGrid bagMenu;
    public final static int ITEM_HEIGHT = 36;
    public static byte[] armTypes;
    int lastCommand;
    int pageIndex2;
    Image listIcon;
    String listTitle;
    String[] listItems;
    public byte gameMode;
    Image foregroundImage;
    Image iconImage;
    Image defeatImage;
    Image buttonImage;
    Image fightSpriteA;
    SoundPlayer hud;
    PagedGrid popupMenu;
    static Image levelUpIconA;
    static Image frameImage;
    static Image cursorImage;
    static Image levelUpIconD;
    byte fleeFlag;
    boolean paused = false;
    ParticleEmitter battle;
    ParticleEmitter activeBattle;
    ParticleEmitter bottomDialog;
    String serialSuffix = "XY020330";

    /**
     * Tints an RGB color toward a per-mode offset and mixes the result back with the input by
     * alpha; the returned color is always fully opaque.
     */
    public static int blendColor(int color, int mode, int alpha) {
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        int r1 = 0;
        int g1 = 0;
        int b1 = 0;
        int newR = 0;
        int newG = 0;
        int newB = 0;
        // Keeps alpha in 0..255 so the mix below stays a weighted average of two channel values.
        alpha &= 255;
        /* 设置int色彩 */
        switch (mode) {
            case 0: //绿
                newR = r + 5;
                newG = g + 100;
                newB = b + 10;
                break;

            case 1:
                newR = r + 5;
                newG = g + 80;
                newB = b + 5;
                break;

            case 2: //蓝
                newR = r + 5;
                newG = g + 5;
                newB = b + 80;
                break;

            case 3: //紫
                newR = r + 30;
                newG = g + 10;
                newB = b + 140;
                break;

            case 4: //红
                newR = r + 80;
                newG = g + 10;
                newB = b + 5;
                break;
        }
        // Offsets can push a channel past 255, so each one is clamped before mixing.
        if (newR > 255) {
            newR = 255;
        }
        if (newG > 255) {
            newG = 255;
        }
        if (newB > 255) {
            newB = 255;
        }

        // Linear mix per channel, e.g. black with mode 4 and alpha 128 gives r1 = (80*128 +
        // 0*127)/255 = 40.
        r1 = (newR * alpha + r * (255 - alpha)) / 255;
        g1 = (newG * alpha + g * (255 - alpha)) / 255;
        b1 = (newB * alpha + b * (255 - alpha)) / 255;
        return 0xFF000000 | (r1 << 16) | (g1 << 8) | b1;
    }

    /**
     * Turns the player toward dir and moves it; dir 1..4 is a straight move, anything above is a
     * diagonal split into its pair.
     */
    public void moveCamera(int dir) {
        player.setDirectionPair(dir);
        int ii = tileIndexAt(player.posX + player.hitOffsetX + (player.hitWidth / 2),
                player.posY + player.hitOffsetY + (player.hitHeight / 2));

        int ia = indexOfItem(ii);
        // Comparing with lastTileIndex makes the tile text load once on entering a tile, not on
        // every frame spent on it.
        if ((ia != -1) && (lastTileIndex != ii)) {
            if (phase == 5) {
                loadText(cachedResources, "/" + itemNames2[ia]);
                phase = 3;
            }
        }
        lastTileIndex = ii;
        // Straight moves happen only while state is 11.
        if (dir <= 4) {
            player.level = dir;


            if ((state == 11) && canMoveTo(player)) {
                moveInDirection(dir);
            }
        } else {
            player.level = dir;
            int size = player.dirPair.length;
            int i = 0;

            // a diagonal move is tried as each of its two straight directions
            while (i < size) {
                player.setDirectionPair(player.dirPair[i]);
                if (canMoveTo(player)) {
                    moveInDirection(player.dirPair[i]);
                }

                i++;
            }

            // The pair loop changes the facing, so the diagonal facing kept in level is put back
            // afterwards.
            player.setDirection(player.level);
        }



    }

    /**
     * Runs only after canMoveTo set blocked2. It slides the player sideways around a rejected tile
     * with a fixed 4 px step.
     */
    public void handleAutoMove(int dir) {
        if (!this.blocked2) {
            return;
        }
        int originX = player.posX + player.hitOffsetX;
        int originY = player.posY + player.hitOffsetY;
        int targetPointX = originX + player.hitWidth / 2;
        int targetPointY = originY + player.hitHeight / 2;
        int rightX = originX + player.hitWidth;
        int bottomY = originY + player.hitHeight;
        int stepSnapshot = player.stepPx;
        // The 4 px step is temporary; the caller's step is put back at the end.
        player.stepPx = 4;
        int neighborTile;
        switch (dir) {
            case 1:
                neighborTile = this.tileIndexAt(targetPointX, originY - player.stepPx);
                if (this.isTileBlocked(neighborTile)) {
                    // Left edge of the tile column under the hit box center, e.g. x 40 with 16 px
                    // tiles gives 32.
                    int blockedLeft = (targetPointX / this.tileWidth) * this.tileWidth;
                    if (player.posX - blockedLeft < 0) {
                        this.moveInDirection(2);
                    } else {
                        this.moveInDirection(4);
                    }
                }
                break;
            case 2:
                neighborTile = this.tileIndexAt(rightX + player.stepPx, targetPointY);
                if (this.isTileBlocked(neighborTile)) {
                    int blockedTop = (targetPointY / this.tileHeight - 1) * this.tileHeight;
                    if (player.posY - blockedTop < 0) {
                        this.moveInDirection(3);
                    } else {
                        this.moveInDirection(1);
                    }
                }
                break;
            case 3:
                neighborTile = this.tileIndexAt(targetPointX, bottomY + player.stepPx);
                if (this.isTileBlocked(neighborTile)) {
                    int blockedLeft = (targetPointX / this.tileWidth) * this.tileWidth;
                    if (player.posX - blockedLeft < 0) {
                        this.moveInDirection(2);
                    } else {
                        this.moveInDirection(4);
                    }
                }
                break;
            case 4:
                neighborTile = this.tileIndexAt(originX - player.stepPx, targetPointY);
                if (this.isTileBlocked(neighborTile)) {
                    int blockedTop = (targetPointY / this.tileHeight - 1) * this.tileHeight;
                    if (player.posY - blockedTop < 0) {
                        this.moveInDirection(3);
                    } else {
                        this.moveInDirection(1);
                    }
                }
                break;
            default:
                break;
        }
        player.stepPx = stepSnapshot;
    }

    /**
     * Tests whether sprite can take one step in its current direction. Side effects: defensePower
     * ends up holding the last tile index probed, blocked2 is set when a probed tile is rejected,
     * and blocked or selectedIndex2 may change on sprite contact.
     */
    public boolean canMoveTo(Sprite sprite) {
        defensePower = -1;
        blocked2 = false;
        blocked = false;
        int collisionStatus = 0;
        int originX = sprite.posX + sprite.hitOffsetX;
        int originY = sprite.posY + sprite.hitOffsetY;
        int passX = sprite.posX;
        int passY = sprite.posY;
        int offset = sprite.stepPx;
        // Diagonal moves halve only the vertical step (directions 1 and 3); horizontal steps keep
        // the full stepPx.
        if (sprite.level > 4) {
            offset /= 2;

        }
        switch (sprite.direction) {
            // Direction 1 moves toward larger Y and 3 toward smaller Y, the same as advanceSprite.
            case 1:
                originY += offset;
                passY += offset;
                break;

            case 2:
                originX -= sprite.stepPx;
                passX -= sprite.stepPx;
                break;

            case 3:
                originY -= offset;
                passY -= offset;
                break;

            case 4:
                originX += sprite.stepPx;
                passX += sprite.stepPx;
                break;
        }
        // The step must keep the whole sprite inside the map in pixels; edges count as outside
        // because of >=.
        if (!((passX < 0) || (passY < 0) || (passX + sprite.widthPx) >= (mapCols * tileWidth) || (passY + sprite.heightPx) >= ((mapRows * tileHeight)))) {
            // probe nine points of the hit box against the tile map
            if (!isTileBlocked(defensePower = tileIndexAt(
                    originX + (sprite.hitWidth / 2),
                    originY))) {
                blocked2 = true;
                return false;
            }
            if (!isTileBlocked(defensePower = tileIndexAt(
                    originX + (sprite.hitWidth / 2),
                    originY + sprite.hitHeight))) {
                blocked2 = true;
                return false;
            }
            if (!isTileBlocked(defensePower = tileIndexAt(
                    originX,
                    originY + (sprite.hitHeight / 2)))) {
                blocked2 = true;
                return false;
            }
            if (!isTileBlocked(defensePower = tileIndexAt(
                    originX + sprite.hitWidth,
                    originY + (sprite.hitHeight / 2)))) {
                blocked2 = true;
                return false;
            }
            if (!isTileBlocked(defensePower = tileIndexAt(
                    originX,
                    originY))) {
                blocked2 = true;
                return false;
            }
            if (!isTileBlocked(defensePower = tileIndexAt(
                    originX + sprite.hitWidth,
                    originY))) {
                blocked2 = true;
                return false;
            }
            if (!isTileBlocked(defensePower = tileIndexAt(
                    originX + sprite.hitWidth,
                    originY + sprite.hitHeight))) {
                blocked2 = true;
                return false;
            }
            if (!isTileBlocked(defensePower = tileIndexAt(
                    originX,
                    originY + sprite.hitHeight))) {
                blocked2 = true;
                return false;
            }
            if (!isTileBlocked(defensePower = tileIndexAt(
                    originX + (sprite.hitWidth / 2),
                    originY + (sprite.hitHeight / 2)))) {
                blocked2 = true;
                return false;
            }
            // Sprites in animState 2 neither block others nor get blocked by them.
            if (sprite.animState != 2) {
                // test collision with the other sprites near this one
                Sprite s = null;
                int i = 0;
                boolean collision = false;
                try {
                    while ((i < sprites.size())) {
                        s = (Sprite) sprites.elementAt(i);
                        if (!isOnScreen(s) || (s.animState == 2)) {
                        } else {
                            // A different scaleFactor marks another sprite, so the mover never
                            // collides with itself.
                            boolean npc = (s.scaleFactor != sprite.scaleFactor);
                            int cdx = Math.abs(s.posX - sprite.posX) / tileWidth;
                            int cdy = Math.abs(s.posY - sprite.posY) / tileHeight;
                            // Only sprites less than two tiles away on both axes are tested.
                            if (npc && cdx < 2 && cdy < 2) {
                                if (s.containsPoint(originX, originY)) {
                                    collision = true;
                                } else if (s.containsPoint(originX + sprite.hitWidth, originY)) {
                                    collision = true;
                                } else if (s.containsPoint(originX, originY + sprite.hitHeight)) {
                                    collision = true;
                                } else if (s.containsPoint(originX + sprite.hitWidth, originY + sprite.hitHeight)) {
                                    collision = true;
                                } else if (s.containsPoint(originX + (sprite.hitWidth / 2), originY + (sprite.hitHeight / 2))) {
                                    collision = true;
                                }
                                if (collision) {
                                    // Contact with the first sprite in the list opens its text
                                    // only while phase is 5, and phase 3 then keeps it from
                                    // opening again.
                                    if (sprite.mode != 1 && i == 0 && sprite.selected && sprite.frameCount > 0 && phase == 5) {
                                        blocked = true;
                                        selectedIndex2 = sprite.scaleFactor;
                                        if (player.frameCount > 0) {
                                            loadText(cachedResources, sprite.iconName);
                                        }
                                        phase = 3;
                                    }

                                    if (sprite.mode == 1) {
                                        selectedIndex2 = ((Sprite) sprites.elementAt(i)).scaleFactor;
                                        if (spriteById(selectedIndex2) != null && phase == 5 && spriteById(selectedIndex2).selected) {
                                            spriteById(selectedIndex2).setDirectionPair(player.direction);
                                            if (player.frameCount > 0) {
                                                loadText(cachedResources, spriteById(selectedIndex2).iconName);
                                            }
                                            phase = 3;
                                            return false;
                                        }
                                    }

                                    return false;
                                }
                            }
                        }
                        i++;

                    }
                } catch (Exception e) {
                    return true;

                }
                return true;

            }
            return true;
        } else {
            // Stepping off the map also clears selectedIndex2 when the mover has scaleFactor 0.
            if (sprite.scaleFactor == 0) {
                selectedIndex2 = -1;
                return false;
            }

            return false;
        }
    }

    /**
     * Only the first two settings labels are rebuilt; flag value 0 picks the second on/off word,
     * any other value the first.
     */
    public void updateOptionLabels() {
        String l = onOffItems[0];
        String l2 = onOffItems[0];
        if (flagBytes[0] == 0) {
            l = onOffItems[1];
        }
        alertDialog.labels[0] = settingsItems[0] + l;
        if (flagBytes[1] == 0) {
            l2 = onOffItems[1];
        }
        alertDialog.labels[1] = settingsItems[1] + l2;

    }

    /**
     * Picks a new random direction with roughly a 1-in-|r| chance; otherwise the direction stays.
     * r must be nonzero or the modulo throws.
     */
    public void maybeStep(Sprite sprite, int r) {
        if (sprite.animState == 2) {
            return;
        }
        int v = 0;
        if ((random.nextInt() % r) == 0) {
            // Math.abs of nextInt() % 4 is 0..3, so v is 1..4.
            v = Math.abs(random.nextInt() % 4) + 1;
        }
        switch (v) {
            case 1:
                sprite.setDirection(1);
                break;

            case 2:
                sprite.setDirection(2);
                break;

            case 3:
                sprite.setDirection(3);
                break;

            case 4:
                sprite.setDirection(4);
                break;
        }
    }

    public void advanceSprite(Sprite sprite) {
        if (!sprite.active || !sprite.visible) {
            return;
        }

        switch (sprite.direction) {
            case 1:
                sprite.posY += sprite.stepPx;
                break;

            case 2:
                sprite.posX -= sprite.stepPx;
                break;

            case 3:
                sprite.posY -= sprite.stepPx;
                break;

            case 4:
                sprite.posX += sprite.stepPx;
                break;
        }
    }

    /**
     * Returns true only when the tile's flag byte is nonzero and each of its first collisionDepth
     * layer bytes is non-negative; canMoveTo treats true as walkable.
     */
    public boolean isTileBlocked(int index) {
        try {
            int r = 0, id = 0;
            // a zero tile flag rejects the tile
            if (mapData[index * 2 + 4] == 0) {
                return false;
            }
            while (r < collisionDepth) {
                id = mapData[index * 2 + r + 4];
                // a negative layer entry rejects the tile
                if (id < 0) {
                    return false;
                }
                r++;
            }

            return true;
        } catch (Exception err) {
            return false;
        }
    }

    // get the tile index at coordinate position
    public int tileIndexAt(int x, int y) {
        int ty = y / tileHeight;
        return ty * mapCols + x / tileWidth;
    }

    /**
     * Offsets are zero or negative, so their absolute values are the top-left corner of the view
     * in map pixels.
     */
    public boolean isOnScreen(Sprite sprite) {
        if ((sprite.posX + sprite.widthPx) > Math.abs(offsetX) && (sprite.posY + sprite.heightPx) > Math.abs(offsetY)
                && (sprite.posX < (Math.abs(offsetX) + GameCanvas.screenWidth))
                && (sprite.posY < (Math.abs(offsetY) + GameCanvas.screenHeight))) {

            return true;
        }
        return false;
    }

    /**
     * Unknown directions report true.
     */
    public boolean isDirectionVisible(int dir) {
        int curX = player.originY + player.widthPx / 2;
        int curY = player.originX + player.heightPx / 2;
        int midX = GameCanvas.screenWidth / 2;
        int midY = GameCanvas.screenHeight / 2;
        if (dir == 2) {
            if (curX < midX) {
                return false;
            } else {
                return true;
            }
        } else if (dir == 4) {
            if (curX > midX) {
                return false;
            } else {
                return true;
            }
        } else if (dir == 3) {
            if (curY < midY) {
                return false;
            } else {
                return true;
            }
        } else if (dir == 1) {
            if (curY > midY) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * Returns null when no sprite has that id, because an index of -1 makes elementAt throw.
     */
    public Sprite spriteById(int id) {
        try {
            int indx = indexOfSprite(id);
            return (Sprite) sprites.elementAt(indx);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the first sprite whose scaleFactor equals id, or -1.
     */
    public int indexOfSprite(int id) {
        int indx = -1;
        Sprite s = null;
        try {
            for (int i = 0; i < sprites.size(); i++) {
                s = (Sprite) sprites.elementAt(i);
                if (s.scaleFactor == id) {
                    indx = i;
                    return indx;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            return -1;
        }
        return indx;
    }

    /**
     * Scrolls the view one step while the map still covers the screen and reports false at a map
     * edge. Any other dir returns true without scrolling.
     */
    public boolean scrollMap(int dir, int offset) {
        boolean done = true;
        int nuOffset = offset;
        // Diagonal moves halve only vertical scrolling, matching canMoveTo.
        if (player.level > 4) {
            nuOffset = offset / 2;
        }
        switch (dir) {
            case 1:
                if ((offsetY + nuOffset) < 0) {
                    offsetY += nuOffset;
                    done = true;
                } else {
                    done = false;
                }
                break;

            case 2:
                if ((offsetX - offset) > (GameCanvas.screenWidth - (mapCols * tileWidth))) {
                    offsetX -= offset;
                    done = true;
                } else {
                    done = false;
                }
                break;

            case 3:
                // Lower limit is screen height minus map height, e.g. 320 - 30*16 = -160.
                if ((offsetY - nuOffset) > (GameCanvas.screenHeight - (mapRows * tileHeight))) {
                    offsetY -= nuOffset;
                    done = true;
                } else {
                    done = false;
                }
                break;

            case 4:
                if ((offsetX + offset) < 0) {
                    offsetX += offset;
                    done = true;
                } else {
                    done = false;
                }
                break;
        }

        return done;
    }

    public void moveInDirection(int dir) {
        if (isDirectionVisible(dir)) {
            // scroll the map; at the map edge move the sprite on screen instead
            if (scrollMap(dir, player.stepPx)) {
                player.stepOnMap(dir);
            } else {
                player.moveWithinBounds(dir, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

        } else {
            player.moveWithinBounds(dir, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Places the view by stepping cols whole tiles in direction 2 and rows whole tiles in
     * direction 3 from the origin, e.g. cols 5 with 16 px tiles runs 5 steps.
     */
    public void initMapScroll(int cols, int rows) {
        int brakeX;
        int brakeY;
        int stepSnapshot;
        // Phase stays 4 while stepping and becomes 3 only after the player's step size is
        // restored.
        phase = 4;
        offsetY = offsetX = 0;
        player.reset();
        player.level = 1;
        stepSnapshot = player.stepPx;
        player.stepPx = tileWidth;
        brakeX = cols * tileWidth;
        brakeY = rows * tileHeight;
        for (int i = 0; i < brakeX; i += player.stepPx) {
            moveInDirection(2);
            System.out.println("mapx= " + player.posX);
            System.out.println("x =" + player.originY);
        }
        player.stepPx = tileHeight;
        for (int i = 0; i < brakeY; i += player.stepPx) {
            moveInDirection(3);
            System.out.println("mapy = " + player.posY);
            System.out.println("y = " + player.originX);
        }
        player.stepPx = stepSnapshot;
        isBusy = true;
        phase = 3;
    }

    public void openCityMenu() {
        bagMenu = createBagPanel(1);
        lastState = state;
        state = 56;
    }

    /**
     * With mode 1 the panel opens only while flagBytes[3] is 0. A q outside 0..3 keeps the
     * previous icon, and q 0 uses playerName2 as the title.
     */
    public void showPanel(int i, int q, String v, String nf, int mode) {
        if (mode != 1) {
            this.lastCommand = i;
            if (q == 0) {
                listIcon = resourceLoader.loadImage("/t0.png");
            }
            if (q == 1) {
                listIcon = resourceLoader.loadImage("/t1.png");
            }
            if (q == 2) {
                listIcon = resourceLoader.loadImage("/t2.png");
            }
            if (q == 3) {
                listIcon = resourceLoader.loadImage("/t3.png");
            }
            pageIndex2 = 0;
            if (q != 0) {
                listTitle = v;
            } else {
                listTitle = playerName2;
            }
            // Body text is wrapped to 110 pixels and paging starts at the first page.
            listItems = wrapText(nf, 110);
            phase = 4;
            lastState = state;
            state = 55;
        } else if (flagBytes[3] == 0) {
            this.lastCommand = i;
            if (q == 0) {
                listIcon = resourceLoader.loadImage("/t0.png");
            }
            if (q == 1) {
                listIcon = resourceLoader.loadImage("/t1.png");
            }
            if (q == 2) {
                listIcon = resourceLoader.loadImage("/t2.png");
            }
            if (q == 3) {
                listIcon = resourceLoader.loadImage("/t3.png");
            }
            pageIndex2 = 0;
            if (q != 0) {
                listTitle = v;
            } else {
                listTitle = playerName2;
            }
            listItems = wrapText(nf, 110);
            phase = 4;
            lastState = state;
            state = 55;
        }

    }

    /**
     * Opens a message box in state 14 and sets phase 4; putN adds a leading blank line and sets
     * clipped.
     */
    public void showMessage(String msg, int timeOut, boolean putN) {
        this.introDuration = timeOut;
        if (putN) {
            msg = "\n" + msg;
        }
        labelsA = wrapText(msg, (GameCanvas.screenWidth - 40));
        int lm = labelsA.length;
        // At most four lines are visible at a time.
        if (lm >= 5) {
            lm = 4;
        }
        // Centers all wrapped lines at 17 px each, e.g. 3 lines on a 320 px screen start at y 134.
        int uy = (GameCanvas.screenHeight - (labelsA.length * 17)) / 2;
        dialogWidget = new PagedGrid(null, labelsA, 8, uy, lm, 1, GameCanvas.screenWidth - 26);
        dialogWidget.enabled = false;
        dialogWidget.clipped = putN;
        dialogWidget.setVisible(true);
        dialogWidget.showFrame();
        lastState = state;
        state = 14;
        phase = 4;
    }

    /**
     * Same as showMessage except phase is left unchanged.
     */
    public void showMessageNoDelay(String msg, int timeOut, boolean putN) {
        this.introDuration = timeOut;
        if (putN) {
            msg = "\n" + msg;
        }

        labelsA = wrapText(msg, (GameCanvas.screenWidth - 40));
        int lm = labelsA.length;
        if (lm >= 5) {
            lm = 4;
        }
        int uy = (GameCanvas.screenHeight - (labelsA.length * 17)) / 2;
        dialogWidget = new PagedGrid(null, labelsA, 8, uy, lm, 1, GameCanvas.screenWidth - 26);
        dialogWidget.enabled = false;
        dialogWidget.clipped = putN;
        dialogWidget.setVisible(true);
        dialogWidget.showFrame();
        lastState = state;
        state = 14;
    }

    public void restart() {
        releaseStageImages();
        resetForMenu();
    }

    /**
     * Drops battle, dialog, image and map references so memory can be reclaimed, then leaves the
     * screen in state 71.
     */
    public void releaseResources() {

        this.paused = false;

        battle = null;
        activeBattle = null;
        bottomDialog = null;

        dialogOneVisible = false;
        busy = false;

        gameMode = 1;
        columnWidth = 0;


        foregroundImage = null;
        iconImage = null;
        defeatImage = null;
        buttonImage = null;



        levelUpIconA = null;

        frameImage = null;
        cursorImage = null;
        levelUpIconD = null;

        if (cityData != null) {


            cityData = null;
        }
        System.gc();
        currentMap = null;
        mapImage = null;
        itemNames2 = null;
        clearCaches();
        mapData = null;
        if (cityImage != null) {
            cityImage = null;
        }

        System.gc();

        currentCityId = 0;




        cursorY = 0;
        releaseImages();

        currentMap = null;
        mapImage = null;
        itemNames2 = null;
        state = 71;
    }
}
