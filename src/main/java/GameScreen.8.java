import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class GameScreen extends GameCanvas implements Runnable, CommandListener, GameListener {

    // Command buttons shared across screens
    Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);

    /**
     * Command type 4 is Command.OK.
     */
    Command cmdPublish = new Command("\u53d1\u5e03", 4, 0);
    Command cmdOkB = new Command("\u786e\u5b9a", 4, 0);

    TextField inputCity;
    TextField announcementField;

    static final String[] itemActions = {"\u4f7f\u7528", "\u4e22\u5f03", "\u53d6\u6d88"};
    static final String[] equipActions = {"\u88c5\u5907", "\u4e22\u5f03", "\u53d6\u6d88"};
    static final String[] sellActions = {"\u5356\u51fa", "\u53d6\u6d88"};
    static final String loadingCityMessage = "\u6b63\u5728\u8bfb\u53d6\u57ce\u5e02\u4fe1\u606f";

    static byte state;      // 游戏状态

    // Direction key flags
    public static boolean isMusicOn;
    public static boolean isSoundOn;
    public static boolean isWeatherOn;
    public static boolean downKeyHeld;       // right key held
    public static boolean isDebug;

    // Camera/view variables
    int offsetX;    // camera scroll X
    int offsetY;    // camera scroll Y
    int mapCols;    // map columns in tiles
    int mapRows;    // map rows in tiles
    int tileWidth;
    int tileHeight;

    boolean blocked2;
    boolean blocked;
    int cityCount;

    int stamina;

    int tickCount;
    PagedGrid dialogWidget;
    int introTimer;
    public static int phase;
    static SkillEffect player;

    // Fade / transition animation
    int fadeCounter;

    int mapOffsetX = 0;
    int mapOffsetY = 0;
    boolean animating = false;
    int animX;
    int animY;
    int fadeA;
    int fadeB;
    int cursorX2 = 50;
    int cursorY2 = 50;
    Image[] cur1Images;
    boolean cityListReady;
    int animCount;

    // City positions on world map
    public short[] cityX = {15, 40, 60, 80, 80, 30, 62, 120, 130, 160, 115, 140, 68, 140, 103, 145, 176, 63, 143, 190, 104, 83};
    public short[] cityY = {100, 70, 27, 50, 80, 135, 153, 36, 65, 55, 84, 105, 114, 150, 172, 20, 14, 224, 190, 190, 133, 194};

    PagedGrid bottomInfoPanel;
    PagedGrid infoPanel;

    String[] itemNames;
    boolean dirty;

    /** Shows the sell menu for the given item */
    public void showSellMenu(int index) {
        // index must be a valid entry of itemNames.
        String text = "\u5356\u51fa" + itemNames[index];
        infoPanel = new PagedGrid(text, sellActions, 30, 30, sellActions.length, 1, 80);
        infoPanel.align = 1;
        infoPanel.activate();
    }

    /**
     * 显示道具菜单
     */
    public void showItemMenu(int index) {
        String text = "";
        // Indices below 5 get the use menu, all others the equip menu.
        if (index < 5) {
            text = "\u4f7f\u7528" + itemNames[index];
            System.out.println("txt=" + text);
            bottomInfoPanel = new PagedGrid(text, itemActions, 30, 30, itemActions.length, 1, 80);
            bottomInfoPanel.align = 1;
            bottomInfoPanel.activate();
        } else {
            text = "\u88c5\u5907" + itemNames[index];
            System.out.println("txt=" + text);
            bottomInfoPanel = new PagedGrid(text, equipActions, 30, 30, equipActions.length, 1, 80);
            bottomInfoPanel.align = 1;
            bottomInfoPanel.activate();
        }
    }

    public void addFunds(int amount) {
        // Capped at energy; negative amounts are not floored.
        player.frameCount += amount;
        if (player.frameCount > player.energy) {
            player.frameCount = player.energy;
        }
    }

    public void addMorale(int amount) {
        player.morale += amount;
        if (player.morale > player.maxMorale) {
            player.morale = player.maxMorale;
        }
    }

    public void addHealth(int amount) {
        player.health += amount;
        // Capped at maxHealth, as in addMorale.
        if (player.health >= player.maxHealth) {
            player.health = player.maxHealth;
        }
    }

    public void addCoins(int amount) {
        player.coins += amount;
    }

    public void addWood(int amount) {
        player.spawnY += amount;
    }

    /**
     * 立即更新屏幕
     */
    public void repaintNow() {
        // serviceRepaints blocks until the pending paint finishes, so the screen reflects the
        // current state when this returns.
        repaint();
        serviceRepaints();
    }

    /**
     * 立即更新屏幕
     */
    public void repaintArea(int x, int y, int width, int height) {
        repaint(x, y, width, height);
        serviceRepaints();
    }

    public void showPublishMessage() {
        Form form = new Form("\u53d1\u5e03\u57ce\u4e3b\u7559\u8a00");
        // Input is limited to 20 characters. The form replaces this canvas, and its commands come
        // back to this object's commandAction.
        inputCity = new TextField("\u57ce\u4e3b\u7559\u8a00:", "", 20, TextField.ANY);
        form.append(inputCity);
        form.addCommand(cmdOkB);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        GameMIDlet.display.setCurrent(form);
    }

    public void showPublishAnnouncement() {
        Form form = new Form("\u53d1\u5e03\u516c\u544a");
        announcementField = new TextField("\u516c\u544a:", "", 20, TextField.ANY);
        form.append(announcementField);
        form.addCommand(cmdPublish);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        GameMIDlet.display.setCurrent(form);
    }

    /**
     * 移动物体
     */
    public void updateMotion() {
        // Moves the marker by fadeA/fadeB each call until it reaches city animCount.
        animX += fadeA;
        animY += fadeB;
        // A horizontal speed of ±4 means arrival is tested on X only. The 10 px window is wider
        // than a 4 px step, so the marker cannot skip past it; it then snaps to the exact city
        // point and stops.
        if (fadeA == 4 || fadeA == -4) {
            if ((animX < cityX[animCount]) || (animX > (cityX[animCount] + 10))) {
                return;
            }
            animX = cityX[animCount];
            animY = cityY[animCount];
            animating = false;
            return;
        }
        if (((fadeB == 4) || (fadeB == -4)) && ((animY >= cityY[animCount]) && (animY <= (cityY[animCount] + 10)))) {
            animX = cityX[animCount];
            animY = cityY[animCount];
            animating = false;
        }
    }

    /**
     * 移动光标
     */
    public void updateCursor() {
        // The hit test uses the position from before this call's move. The 10x10 box is shifted by
        // the map scroll, and the edges are exclusive.
        for (int i = 0; i < cityX.length; i++) {
            if (cursorX2 > mapOffsetX + (int) cityX[i] && cursorX2 < mapOffsetX + (int) cityX[i] + 10 && cursorY2 > mapOffsetY + (int) cityY[i] && cursorY2 < mapOffsetY + (int) cityY[i] + 10) {
                animCount = i;
                cityListReady = true;
                break;
            } else {
                // Cleared on each miss, so the flag ends true only when a city box was hit.
                cityListReady = false;
            }
        }
        // The cursor moves 4 px until it is within its margin of the screen edge. After that the
        // map scrolls instead, between 0 and -55.
        if (isMusicOn) {
            if (cursorY2 > 10) {
                cursorY2 -= 4;
            } else if (mapOffsetY < 0) {
                mapOffsetY += 4;
            }
        } else if (isSoundOn) {
            // cur1Images[0] must be loaded before down or right movement.
            if (cursorY2 < GameCanvas.screenHeight - cur1Images[0].getHeight()) {
                cursorY2 += 4;
            } else if (mapOffsetY > -55) {
                mapOffsetY -= 4;
            }
        } else if (isWeatherOn) {
            if (cursorX2 > 10) {
                cursorX2 -= 4;
            } else if (mapOffsetX < 0) {
                mapOffsetX += 4;
            }
        } else if (downKeyHeld) {
            if (cursorX2 < GameCanvas.screenWidth - cur1Images[0].getWidth()) {
                cursorX2 += 4;
            } else if (mapOffsetX > -55) {
                mapOffsetX -= 4;
            }
        }
    }

    /**
     * 处理方向键
     */
    public void handleKeyMove() {
        // In states 14 and 15 the key is not handled here and the next key is checked
        if (isSoundOn && player.animState != 15 && player.animState != 14) {
            // Outside state 13 a key scrolls the camera and puts the player in state 1.
            if (player.animState != 13) {
                moveCamera(3);
                player.changeState((byte) 1);
                return;
            }
            // In state 13 the player shifts 3 px across its facing. Direction is set to the shift
            // axis only so canMoveTo tests that way, then the facing is restored. Facings other
            // than 2 and 4 do not move.
            if (player.direction == 2) {
                player.direction = 1;
                if (canMoveTo(player)) {
                    player.direction = 2;
                    player.posY += 3;
                } else {
                    player.direction = 2;
                }
                return;
            }
            if (player.direction == 4) {
                player.direction = 1;
                if (canMoveTo(player)) {
                    player.direction = 4;
                    player.posY += 3;
                } else {
                    player.direction = 4;
                    return;
                }
            }
            return;
        }

        if (isMusicOn && player.animState != 15 && player.animState != 14) {
            if (player.animState != 13) {
                moveCamera(1);
                player.changeState((byte) 1);
                return;
            }
            if (player.direction == 2) {
                player.direction = 3;
                if (canMoveTo(player)) {
                    player.direction = 2;
                    player.posY -= 3;
                } else {
                    player.direction = 2;
                }
                return;
            }
            if (player.direction == 4) {
                player.direction = 3;
                if (canMoveTo(player)) {
                    player.direction = 4;
                    player.posY -= 3;
                } else {
                    player.direction = 4;
                    return;
                }
            }
            return;
        }
        if (downKeyHeld && player.animState != 15 && player.animState != 14) {
            if (player.animState != 13) {
                moveCamera(2);
                player.changeState((byte) 1);
                return;
            }
            // Here the shift is along X, so only facings 1 and 3 move.
            if (player.direction == 3) {
                player.direction = 4;
                if (canMoveTo(player)) {
                    player.direction = 3;
                    player.posX += 3;
                } else {
                    player.direction = 3;
                }
                return;
            }
            if (player.direction == 1) {
                player.direction = 4;
                if (canMoveTo(player)) {
                    player.direction = 1;
                    player.posX += 3;
                } else {
                    player.direction = 1;
                    return;
                }
            }
            return;
        }
        if (isWeatherOn && player.animState != 15 && player.animState != 14) {
            if (player.animState != 13) {
                moveCamera(4);
                player.changeState((byte) 1);
                return;
            }
            if (player.direction == 3) {
                player.direction = 2;
                if (canMoveTo(player)) {
                    player.direction = 3;
                    player.posX -= 3;
                } else {
                    player.direction = 3;
                }
                return;
            }
            if (player.direction == 1) {
                player.direction = 2;
                if (canMoveTo(player)) {
                    player.direction = 1;
                    player.posX -= 3;
                } else {
                    player.direction = 1;
                    return;
                }
            }
            return;
        }
        // Debug counters advance only on calls where no direction key was handled.
        if (isDebug) {
            stamina++;
            tickCount += 1;
        }
    }

    /**
     * Updates one monster's AI for this tick. It returns false on every path, so callers cannot
     * use the result to tell outcomes apart.
     */
    public boolean updateUnit(Monster monster) {
        monster.update();
        if (!monster.active) {
            return false;
        }

        int tileX = monster.posX / tileWidth;
        int tileY = monster.posY / tileHeight;
        int distX = Math.abs(monster.posX - player.posX);
        int distY = Math.abs(monster.posY - player.posY);
        int tileDistX = distX / tileWidth;
        int tileDistY = distY / tileHeight;
        byte prevDirection = monster.direction;
        // Units with nonzero points are updated but never steered.
        if (monster.points != 0) return false;

        // cursorIndex 2 selects the shooting behaviour in the else branch; every other value
        // chases and melees.
        if (monster.cursorIndex != 2) {
            if (monster.animState == 0) {
                // X distance is checked first, so Y is chased only when the monster is in the
                // player's tile column or more than 3 tiles away in X.
                if (tileDistX <= 3 && tileDistX > 0) {
                    if (monster.posX > player.posX) {
                        // With low frameCount the monster moves away from the player at 1 px per
                        // step; e.g. energy 30 means it flees at frameCount 10 or less.
                        if (monster.frameCount <= monster.energy / 3) {
                            monster.setDirection(4);
                            monster.stepPx = 1;
                        } else {
                            monster.setDirection(2);
                        }
                    } else if (monster.posX < player.posX) {
                        if (monster.frameCount <= monster.energy / 3) {
                            monster.setDirection(2);
                            monster.stepPx = 1;
                        } else {
                            monster.setDirection(4);
                        }
                    }
                } else if (tileDistY <= 3 && tileDistY > 0) {
                    if (monster.posY > player.posY) {
                        if (monster.frameCount <= monster.energy / 3) {
                            monster.setDirection(1);
                            monster.stepPx = 1;
                        } else {
                            monster.setDirection(3);
                        }
                    } else if (monster.posY < player.posY) {
                        if (monster.frameCount <= monster.energy / 3) {
                            monster.setDirection(3);
                            monster.stepPx = 1;
                        } else {
                            monster.setDirection(1);
                        }
                    }
                }

                if (!canMoveTo(monster)) {
                    // With blocked2 set and blocked clear, maybeStep tries a side step and the
                    // sprite moves only if that new heading is clear.
                    if (blocked2 && !blocked) {
                        maybeStep(monster, 1);
                        if (canMoveTo(monster)) {
                            advanceSprite(monster);
                        }
                    } else {
                        if (blocked && player.animState != 1) {
                            // Blocked monster attacks the player
                            if (monster.cursorIndex != 0 && monster.cursorIndex != 1) {
                                // nextInt() can be negative, so nextInt() % 10 spans -9..9; ">= 6"
                                // holds about 20% of the time, and the ">= 7" test below about
                                // 15%.
                                if (monster.cursorIndex == 3 && GameCanvas.random.nextInt() % 10 >= 6) {
                                    monster.setState((byte) 1);
                                    // Player states 11 to 15 take no damage, but the monster has
                                    // already entered state 1.
                                    if (player.animState == 11 || player.animState == 12 || player.animState == 13
                                            || player.animState == 14 || player.animState == 15) {
                                        return false;
                                    }
                                    // Damage is the monster's coins minus the player's spawnY when
                                    // that is positive, else 1; e.g. coins 5 and spawnY 2 take 3
                                    // off frameCount.
                                    if (monster.coins - player.spawnY > 0) {
                                        player.frameCount -= monster.coins - player.spawnY;
                                        return false;
                                    }
                                    player.frameCount -= 1;
                                    return false;
                                }
                                return false;
                            }
                            if (GameCanvas.random.nextInt() % 10 >= 7) {
                                monster.setState((byte) 1);
                                if (player.animState == 11 || player.animState == 12 || player.animState == 13
                                        || player.animState == 14 || player.animState == 15) {
                                    return false;
                                }
                                if (monster.coins - player.spawnY > 0) {
                                    player.frameCount -= monster.coins - player.spawnY;
                                    return false;
                                }
                                player.frameCount -= 1;
                                return false;
                            }
                            return false;
                        }
                        if (player.animState == 1) {
                            // Push the monster back along the player's facing direction
                            if (player.direction == 3) {
                                if (player.posY > monster.posY) {
                                    byte savedDirection = monster.direction;
                                    int savedStep = monster.stepPx;
                                    monster.direction = 3;
                                    monster.stepPx = 6;
                                    if (canMoveTo(monster)) {
                                        monster.direction = savedDirection;
                                        monster.stepPx = savedStep;
                                        monster.posY -= 6;
                                    } else {
                                        monster.direction = savedDirection;
                                        monster.stepPx = savedStep;
                                    }
                                }
                            } else if (player.direction == 1) {
                                if (player.posY < monster.posY) {
                                    byte savedDirection = monster.direction;
                                    int savedStep = monster.stepPx;
                                    monster.direction = 1;
                                    monster.stepPx = 6;
                                    if (canMoveTo(monster)) {
                                        monster.direction = savedDirection;
                                        monster.stepPx = savedStep;
                                        monster.posY += 6;
                                    } else {
                                        monster.direction = savedDirection;
                                        monster.stepPx = savedStep;
                                    }
                                }
                            } else if (player.direction == 2) {
                                if (player.posX > monster.posX) {
                                    byte savedDirection = monster.direction;
                                    int savedStep = monster.stepPx;
                                    monster.direction = 2;
                                    monster.stepPx = 6;
                                    if (canMoveTo(monster)) {
                                        monster.direction = savedDirection;
                                        monster.stepPx = savedStep;
                                        monster.posX -= 6;
                                    } else {
                                        monster.direction = savedDirection;
                                        monster.stepPx = savedStep;
                                    }
                                }
                            } else if (player.direction == 4) {
                                if (player.posX < monster.posX) {
                                    byte savedDirection = monster.direction;
                                    int savedStep = monster.stepPx;
                                    monster.direction = 4;
                                    monster.stepPx = 6;
                                    if (canMoveTo(monster)) {
                                        monster.direction = savedDirection;
                                        monster.stepPx = savedStep;
                                        monster.posX += 6;
                                    } else {
                                        monster.direction = 2;
                                        monster.stepPx = savedStep;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    advanceSprite(monster);
                }
            }
        } else {
            // Within one tile this monster steps away along the axis with the larger distance. At
            // a map edge it slides toward the middle row or column instead, and exactly on the
            // middle it keeps its heading.
            if (tileDistX <= 1 && tileDistY <= 1) {
                monster.stepPx = 1;
                if (distX >= distY) {
                    if (monster.posX > player.posX) {
                        if (tileX < mapCols - 1) {
                            monster.setDirection(4);
                        } else if (tileY > mapRows / 2) {
                            monster.setDirection(3);
                        } else if (tileY < mapRows / 2) {
                            monster.setDirection(1);
                        }
                    } else if (monster.posX < player.posX) {
                        if (tileX > 0) {
                            monster.setDirection(2);
                        } else if (tileY > mapRows / 2) {
                            monster.setDirection(3);
                        } else if (tileY < mapRows / 2) {
                            monster.setDirection(1);
                        }
                    }
                } else if (monster.posY > player.posY) {
                    // The bottom limit is mapRows - 2 while the right limit is mapCols - 1.
                    if (tileY < mapRows - 2) {
                        monster.setDirection(1);
                    } else if (tileX > mapCols / 2) {
                        monster.setDirection(2);
                    } else if (tileX < mapCols / 2) {
                        monster.setDirection(4);
                    }
                } else if (monster.posY < player.posY) {
                    if (tileY > 0) {
                        monster.setDirection(3);
                    } else if (tileX > mapCols / 2) {
                        monster.setDirection(2);
                    } else if (tileX < mapCols / 2) {
                        monster.setDirection(4);
                    }
                }

                if (!canMoveTo(monster)) {
                    if (blocked2 || !blocked) {
                        maybeStep(monster, 1);
                        if (canMoveTo(monster)) {
                            advanceSprite(monster);
                        }
                    }
                } else {
                    advanceSprite(monster);
                }
            } else if (tileDistX <= 3 && tileDistY <= 3) {

                if (distX >= distY) {
                    if (monster.posX > player.posX) {
                        monster.setDirection(2);
                    } else if (monster.posX < player.posX) {
                        monster.setDirection(4);
                    }
                } else if (monster.posY > player.posY) {
                    monster.setDirection(3);
                } else if (monster.posY < player.posY) {
                    monster.setDirection(1);
                }
                if (!monster.attacking) {
                    // Start an attack aimed at the player's current position
                    monster.setState((byte) 1);
                    monster.attacking = true;
                    // The shot starts at the monster's own position; rowOffset/colOffset then
                    // track it until it hits.
                    monster.rowOffset = monster.posX;
                    monster.colOffset = monster.posY;
                    // One of eight paths: straight when one axis distance is at least three times
                    // the other, otherwise diagonal. E.g. distX 30, distY 5 gives a straight
                    // horizontal shot; distX 20, distY 10 a diagonal. Later checks override
                    // earlier ones, and equal positions set none.
                    if (monster.posY > player.posY && distY >= 3 * distX) {
                        monster.pathStep = 3;
                    }
                    if (monster.posX > player.posX && distX >= 3 * distY) {
                        monster.pathStep = 2;
                    }
                    if (monster.posY < player.posY && distY >= 3 * distX) {
                        monster.pathStep = 1;
                    }
                    if (monster.posX < player.posX && distX >= 3 * distY) {
                        monster.pathStep = 4;
                    }
                    if (monster.posX > player.posX && monster.posY < player.posY && distX < 3 * distY && distY < 3 * distX) {
                        monster.pathStep = 7;
                    }
                    if (monster.posX < player.posX && monster.posY < player.posY && distX < 3 * distY && distY < 3 * distX) {
                        monster.pathStep = 8;
                    }
                    if (monster.posX > player.posX && monster.posY > player.posY && distX < 3 * distY && distY < 3 * distX) {
                        monster.pathStep = 5;
                    }
                    if (monster.posX < player.posX && monster.posY > player.posY && distX < 3 * distY && distY < 3 * distX) {
                        monster.pathStep = 6;
                    }
                }
            }

            // A hit needs an active shot whose tile equals the player's tile and a player
            // frameCount of 0 or more. It ends the shot, arms the player's fire with counter 2 and
            // deals the same damage as a melee hit, except in player state 14.
            if ((monster.rowOffset / tileWidth == player.posX / tileWidth && monster.colOffset / tileHeight == player.posY / tileHeight
                    || monster.rowOffset < -offsetX || monster.rowOffset > -offsetX + GameCanvas.screenWidth
                    || monster.colOffset < -offsetY || monster.colOffset > -offsetY + GameCanvas.screenHeight)
                    && monster.attacking && monster.rowOffset / tileWidth == player.posX / tileWidth
                    && monster.colOffset / tileHeight == player.posY / tileHeight && player.frameCount >= 0) {
                monster.attacking = false;
                player.canFire = true;
                player.fireCounter = 2;
                if (player.animState != 14) {
                    if (monster.coins - player.spawnY > 0) {
                        player.frameCount -= monster.coins - player.spawnY;
                    } else {
                        player.frameCount -= 1;
                    }
                }
            }

            // Beyond 3 tiles on either axis, and not in state 1, the monster keeps walking 1 px in
            // its current heading.
            if (monster.animState != 1 && (tileDistX > 3 || tileDistY > 3)) {
                monster.stepPx = 1;

                if (!canMoveTo(monster)) {
                    if (blocked2 || !blocked) {
                        maybeStep(monster, 1);
                        if (canMoveTo(monster)) {
                            advanceSprite(monster);
                        }
                    }
                    return false;
                }
                advanceSprite(monster);
            }
        }

        return false;
    }

    // ---- Phase changes ----

    private void gotoEndPhase() {
        // Unlike startNewTurn, this keeps introTimer and dialogWidget.
        phase = 3;
        state = 11;
        repaintNow();
    }

    private void startNewTurn() {
        introTimer = 0;
        dialogWidget = null;
        phase = 3;
        // Without cur1Images the turn starts in state 11, otherwise in state 70.
        if (cur1Images == null) {
            System.out.println("nor");
            state = 11;
        } else {
            System.out.println("big");
            state = 70;
        }
        repaintNow();
    }

    // ---- Drawing helpers ----

    public void drawDigits(Graphics g, Image sprite, String text, int startX, int startY, int glyphWidth, int spacing) {
        Object unused = null;
        int s1 = 0, s2 = 0, s3 = 0, s4 = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // hashCode of a one-character String is that character's code, so '0'..'9' give 48..57 and
        // glyph index 0..9. Other characters fall outside the strip.
        for (int i = 0; i < text.length(); i++) {
            int digitVal = text.substring(i, i + 1).hashCode();
            // Glyphs step by glyphWidth + spacing; e.g. width 8, spacing 1, startX 10 puts the
            // third character at x = 28.
            int baseX = i * (glyphWidth + spacing) + startX;
            int baseY = startY;
            // '*' is drawn with the glyph that follows '9'
            if (digitVal == 42) {
                digitVal = 58;
            }
            int glyphIndex = digitVal - 48;
            g.setClip(baseX, baseY, glyphWidth, sprite.getHeight());
            // The strip is shifted left by glyphIndex * glyphWidth so the one-glyph clip window
            // shows only the wanted glyph.
            drawImage2(g, sprite, baseX - glyphIndex * glyphWidth, baseY);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // This final call leaves the clip at the full 176x208 area whatever clip was set on entry.
        g.setClip(0, 0, 176, 208);
    }

    public void drawFade(Graphics g) {
        g.setColor(0, 0, 0);
        // Up to 30 the screen stays fully black and dirty is cleared. Beyond 30 four bars leave a
        // centred gap of fadeCounter - 20 px on each side, e.g. 20 px at 40.
        if (fadeCounter <= 30) {
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            dirty = false;
        } else {
            g.fillRect(0, 0, GameCanvas.screenWidth / 2 - (fadeCounter - 20), GameCanvas.screenHeight);
            g.fillRect(GameCanvas.screenWidth / 2 + (fadeCounter - 20), 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2 - (fadeCounter - 20));
            g.fillRect(0, GameCanvas.screenHeight / 2 + (fadeCounter - 20), GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
        }
    }

    public static void fillCircle(Graphics g, int cx, int cy, int width, int height, int r, int green, int b) {
        // cx, cy is the centre; fillArc takes the bounding box's top-left, so half the size is
        // subtracted.
        int left = cx - width / 2;
        int top = cy - height / 2;
        g.setColor(r, green, b);
        g.fillArc(left, top, width, height, 0, 360);
    }

}
