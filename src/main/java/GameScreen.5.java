import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose key handling is a state machine keyed on the static state byte. lastState and
 * returnState record where a closing screen goes back to.
 */
public class GameScreen extends GameCanvas implements Runnable, CommandListener, GameListener {
    static String lanUrlZgws = "http://10.0.0.172:80/zgws3/RC?";

    static String backupServerUrl2 = "http://www.game-server.example:8080/zgws3/RC?";

    static final String loadingCityMessage = "正在读取城市信息";
    /**
     * Chooses the request base: 0 uses lanUrlZgws and any other value uses backupServerUrl2.
     */
    byte serverIndex;
    HttpDownloader httpClient;
    static byte requestType;
    PagedGrid forumMenu;
    PagedGrid netModeMenu;
    PagedGrid bagMenu2;
    PagedGrid buyTypeMenu;
    PagedGrid buyMenu;
    PagedGrid panelMain;
    static final String[] mainMenuItems = {"开始游戏",
            "帮助信息", "游戏设置", "退出游戏"};
    static final String[] pauseMenuA = {
            "返回游戏", "玩家注册",
            "玩家论坛", "操作说明",
            "游戏设置", "保存退出"};
    static final String[] mapMenuItems = {
            "返回游戏", "操作说明",
            "游戏设置",
            "返回地图"};
    static final String[] gameInfoItems = {"游戏信息", "操作说明", "游戏关于"};
    static final String[] settingsItems = {"音乐音效:", "天气效果:", "网络设置"};
    byte lastState;
    static byte state;
    /**
     * Equals the state whose keys keyPressed routes to infoPanel or activeMenu.
     */
    static final byte GS_EXIT_CONFIRM = 57;
    public static boolean isMusicOn;
    public static boolean isSoundOn;
    public static boolean isWeatherOn;
    public static boolean downKeyHeld;
    public static boolean busy2 = false;
    public static boolean isPaused;
    public static boolean actionTriggered;
    static ResourcePack cachedResources;
    static ResourcePack resourceLoader;
    int cursorX;
    int cursorY3;
    public static byte[] flagBytes = new byte[4];
    int counter = 0;
    String playerName2;
    int expBase;
    int actionCount;
    long lastActionTime;
    PagedGrid charSelectMenu;
    PagedGrid panelB;
    PagedGrid mapMenu;
    PagedGrid gameInfoMenu;
    PagedGrid introPanel;
    PagedGrid confirmDialog;
    PagedGrid alertDialog;
    PagedGrid exitMenu;
    public static int phase;
    public int currentCityId;
    static SkillEffect player;
    int barWidth;
    boolean cityListReady;
    int animCount;
    int animStep;
    /**
     * One entry code per city, indexed by animCount on the map. 0 cannot be entered, 3 opens the
     * city service, 4 needs registration, and any other non-zero value enters the city.
     */
    public byte[] achieveState = {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4};
    public int cityId;
    PagedGrid footerPanel;
    public boolean hintShown = false;
    PagedGrid bagMenu;
    PagedGrid equipMenu;
    PagedGrid activeMenu;
    PagedGrid bottomInfoPanel;
    PagedGrid infoPanel;
    PagedGrid shopMenu;
    PagedGrid goldPanel;
    PagedGrid confirmMenu;
    public static short[] armIds;
    public static byte[] armLevels;
    public static byte[] armTypes;
    String itemNames[];
    int armMoney;
    byte goldDigitCount;
    int pageIndex2;
    Image listIcon;
    String[] listItems;
    int gold = 100;
    String playerId;
    int keyRepeatCount;
    SoundPlayer hud;
    SoundPlayer effectPlayer;
    PagedGrid popupMenu;
    PagedGrid cityMenu;
    PagedGrid cityDialog;
    Image[] biaoImages;
    static Image levelUpIconA;
    static Image frameImage;
    static Image cursorImage;
    static Image levelUpIconD;
    PagedGrid cashWidget;
    PagedGrid headerPanel;
    int goodsIndex;
    byte fleeFlag;
    PagedGrid discardConfirmMenu;
    boolean paused = false;
    Image[] bingjianFrames;
    ParticleEmitter battle;
    ParticleEmitter activeBattle;

    ParticleEmitter bottomDialog;
    Image[] jianFrames;
    Image[] effectSprites;
    String smsNumber = "00000000";
    String serialPrefix = "YOUR_SERVICE_CODE";
    String serialSuffix = "YOUR_CHANNEL_CODE";
    static byte returnState;

    /**
     * Sends one key press to whichever screen or dialog is current for state. While busy2 is set,
     * every key is dropped.
     */
    public void keyPressed(int keyCode) {
        int key = GameCanvas.mapKey(keyCode);
        if (busy2) {
            return;
        }
        // -11 returns here, before any state sees it.
        if (key == -11) {
            return;
        }
        switch (state) {
            case 11:
                switch (key) {
                    case -7:
                        bagMenu = createBagPanel(1);
                        bagMenu.activate();
                        lastState = state;
                        state = 56;
                        break;
                    case -6:
                        mapMenu = new PagedGrid(null, mapMenuItems, 22, 100, mapMenuItems.length, 1, 55 + GameCanvas.tileSize);
                        mapMenu.showFrame();
                        mapMenu.activate();
                        mapMenu.setVisible(true);
                        lastState = state;
                        state = 19;
                        break;
                    case -5:
                    case '5':
                        actionTriggered = true;
                        // A plain action needs the player not in stateByte 15 and no battle
                        // running. actionCount restarts at 0 and becomes 1 only when the player
                        // was idle.
                        if (player.stateByte != 15 && battle == null) {
                            actionCount = 0;
                            if (player.stateByte == 0) {
                                player.setState((byte) 5);
                                actionCount++;
                                lastActionTime = System.currentTimeMillis();
                            }
                        }
                        break;
                    case -4:
                    case '6':
                        downKeyHeld = true;
                        break;
                    case -3:
                    case '4':
                        isWeatherOn = true;
                        break;
                    case -2:
                    case '8':
                        isSoundOn = true;
                        break;
                    case -1:
                    case '2':
                        isMusicOn = true;
                        break;
                    case '#':
                        isPaused = true;
                        releaseSlotTwo();
                        break;
                    case '*':
                        releaseSlotZero();
                        break;
                    // Each skill needs a minimum level and enough baseOffsetY, and that cost is
                    // paid only if the player is idle (stateByte 0). A busy player loses nothing
                    // and gets no message. Mana is checked before level, so when both are short
                    // only the mana message shows. Costs: '1' needs level 2 and 10, '3' level 7
                    // and 25, '7' level 12 and 35, '9' level 15 and 55.
                    case '1':
                        if (player.level >= 2 && player.baseOffsetY >= 10) {
                            // Skills '1' and '3' also wait until activeBattle and bottomDialog are
                            // both null. Skills '7' and '9' do not check them.
                            if (player.stateByte == 0 && activeBattle == null && bottomDialog == null) {
                                bingjianFrames = splitImageGrid(resourceLoader.loadImage("/bingjian.png"), 17, 48);
                                player.setState((byte) 11);
                                player.baseOffsetY -= 10;
                            }
                        } else {
                            if (player.baseOffsetY < 10) {
                                showMessageNoDelay("法力不足10", 1000, false);
                            } else if (player.level < 2) {
                                showMessageNoDelay("等级不足，需要2级", 1000, false);
                            }
                        }
                        break;
                    case '3':
                        if (player.level >= 7 && player.baseOffsetY >= 25) {
                            if (player.stateByte == 0 && activeBattle == null && bottomDialog == null) {
                                bingjianFrames = splitImageGrid(resourceLoader.loadImage("/huojian.png"), 15, 48);
                                player.setState((byte) 12);
                                player.baseOffsetY -= 25;
                            }
                        } else {
                            if (player.baseOffsetY < 25) {
                                showMessageNoDelay("法力不足25", 1000, false);
                            } else if (player.level < 7) {
                                showMessageNoDelay("等级不足,需要7级", 1000, false);
                            }
                        }
                        break;
                    case '7':
                        if (player.level >= 12 && player.baseOffsetY >= 35) {
                            if (player.stateByte == 0) {
                                jianFrames = splitImageGrid(resourceLoader.loadImage("/cjian.png"), 26, 11);
                                player.setState((byte) 13);
                                player.baseOffsetY -= 35;
                            }
                        } else {
                            if (player.baseOffsetY < 35) {
                                showMessageNoDelay("法力不足35", 1000, false);
                            } else if (player.level < 12) {
                                showMessageNoDelay("等级不足,需要12级", 1000, false);
                            }
                        }
                        break;
                    case '9':
                        if (player.level >= 15 && player.baseOffsetY >= 55) {
                            if (player.stateByte == 0) {
                                // These images are loaded into static fields, so they stay loaded
                                // after this state changes.
                                levelUpIconA = resourceLoader.loadImage("/t0.png");
                                frameImage = resourceLoader.loadImage("/wu.png");
                                cursorImage = resourceLoader.loadImage("/shuang.png");
                                levelUpIconD = resourceLoader.loadImage("/zhan.png");
                                effectSprites = splitImageGrid(resourceLoader.loadImage("/jianyu.png"), 9, 35);
                                player.setState((byte) 14);
                                player.baseOffsetY -= 55;
                            }
                        } else {
                            if (player.baseOffsetY < 55) {
                                showMessageNoDelay("法力不足55", 1000, false);
                            } else if (player.level < 15) {
                                showMessageNoDelay("等级不足,需要15级", 1000, false);
                            }
                        }
                        break;
                }
                break;
            // Any key leaves this screen for phase 3 and state 11.
            case 12:
                phase = 3;
                state = 11;
                break;
            case 14:
                if (key == -5 || key == -6 || key == -7 || key == -11) {
                    startNewTurn();
                }
                break;
            case 18:
                panelB.handleKey(key);
                if (key == -7 || key == -11) {
                    panelB = null;
                    state = lastState;
                }
                break;
            case 19:
                // Dialogs are checked from innermost to outermost, so only the topmost active one
                // gets the key. Closing it reactivates the one beneath it.
                if (netModeMenu != null && netModeMenu.isActive()) {
                    netModeMenu.handleKey(key);
                    if ((key == -7 || key == -11) && netModeMenu != null) {
                        netModeMenu = null;
                        alertDialog.activate();
                    }
                } else if (alertDialog != null && alertDialog.isActive()) {
                    alertDialog.handleKey(key);
                    if ((key == -7 || key == -11) && alertDialog != null) {
                        alertDialog = null;
                        System.gc();
                        state = 19;
                        mapMenu.activate();
                    }
                } else if (mapMenu != null && mapMenu.isActive()) {
                    mapMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        mapMenu = null;
                        state = 11;
                    }
                }
                break;
            case 36:
                charSelectMenu.handleKey(key);
                if (key == -7 || key == -11) {
                    charSelectMenu = null;
                    state = 104;
                }
                break;
            case 37:
                forumMenu.handleKey(key);
                if (key == -7) {
                    state = 18;
                    forumMenu = null;
                }
                break;
            case 41:
                gameInfoMenu.handleKey(key);
                if (key == -7 || key == -11) {
                    gameInfoMenu = null;
                    System.gc();
                    state = 104;
                }
                break;
            case 42:
                if (key == -7 || key == -11) {
                    state = 11;
                }
                break;
            case 47:
                if (netModeMenu != null && netModeMenu.isActive()) {
                    netModeMenu.handleKey(key);
                    if ((key == -7 || key == -11) && netModeMenu != null) {
                        netModeMenu = null;
                        alertDialog.activate();
                    }
                } else if (alertDialog != null && alertDialog.isActive()) {
                    alertDialog.handleKey(key);
                    if ((key == -7 || key == -11) && alertDialog != null) {
                        alertDialog = null;
                        System.gc();
                        state = 104;
                    }
                }
                break;
            case 48:
                if (netModeMenu != null && netModeMenu.isActive()) {
                    netModeMenu.handleKey(key);
                    if ((key == -7 || key == -11) && netModeMenu != null) {
                        netModeMenu = null;
                        alertDialog.activate();
                    }
                } else if (alertDialog != null && alertDialog.isActive()) {
                    alertDialog.handleKey(key);
                    if ((key == -7 || key == -11) && alertDialog != null) {
                        alertDialog = null;
                        System.gc();
                        state = 18;
                        panelB.activate();
                    }
                }
                break;
            case 50:
                if (footerPanel != null && footerPanel.isActive()) {
                    footerPanel.handleKey(key);
                } else {
                    exitMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        exitMenu = null;
                        state = 36;
                        charSelectMenu.activate();
                    }
                }
                break;
            // Each key group hands the key to bagMenu2 only while it is active. Otherwise it falls
            // through the later groups and ends without effect. Back closes the bag whether or not
            // it was active.
            case 52:
                switch (key) {
                    case -6:
                    case -5:
                    case -2:
                    case -1:
                    case '2':
                    case '5':
                    case '8':
                        if (bagMenu2.isActive()) {
                            bagMenu2.handleKey(key);
                            break;
                        }
                    case -4:
                    case '6':
                        if (bagMenu2.isActive()) {
                            bagMenu2.handleKey(key);
                            break;
                        }
                    case -3:
                    case '4':
                        if (bagMenu2.isActive()) {
                            bagMenu2.handleKey(key);
                            break;
                        }
                }
                if (key == -7 || key == -11) {
                    bagMenu2 = null;
                    state = 70;
                }
                break;
            case 53:
                if (goldPanel != null && goldPanel.isActive()) {
                    // Key codes 48 to 57 are the digits '0' to '9', appended to the price. Typing
                    // 1, 2, 5 gives 125. The 9-digit cap keeps the largest entry, 999,999,999,
                    // below Integer.MAX_VALUE.
                    if (goldDigitCount < 9 && key >= 48 && key <= 57) {
                        armMoney = armMoney * 10 + (key - 48);
                        goldDigitCount = (byte) (goldDigitCount + 1);
                    }
                    // Confirm sends the sale and back cancels it. Both clear goldPanel and give
                    // focus back to panelMain.
                    if (key == -5 || key == -6) {
                        System.out.println("发布物品");
                        requestArmSale();
                        goldPanel = null;
                        panelMain.activate();
                    }
                    if (key == -7 || key == -11) {
                        goldPanel = null;
                        panelMain.activate();
                    }
                } else if (panelMain.isActive()) {
                    panelMain.handleKey(key);
                    if (key == -7 || key == -11) {
                        panelMain = null;
                        state = lastState;
                    }
                }
                break;
            // Any key discards the city menus and returns to the map state 70.
            case 54:
                if (cityMenu != null) {
                    cityMenu = null;
                }
                if (cityDialog != null) {
                    cityDialog = null;
                }
                state = 70;
                break;
            case 55:
                // Select, down or '8' (code 56) moves to the next entry. Going past the last one
                // returns to lastState and releases the icon.
                if (key == -5 || key == -2 || key == 56) {
                    pageIndex2++;
                    if (pageIndex2 >= listItems.length) {
                        phase = 3;
                        state = lastState;
                        listIcon = null;
                        System.gc();
                    }
                }
                break;
            case 56:
                // Nested dialogs take the key first, in this order: discard, then confirm, then
                // item info. The break stops the same key from also reaching the bag or the equip
                // list.
                if (discardConfirmMenu != null && discardConfirmMenu.isActive()) {
                    discardConfirmMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        bagMenu.activate();
                        bottomInfoPanel = null;
                        discardConfirmMenu = null;
                    }
                    break;
                }
                if (confirmMenu != null && confirmMenu.isActive()) {
                    confirmMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        equipMenu.activate();
                        confirmMenu = null;
                    }
                    break;
                }
                if (bottomInfoPanel != null && bottomInfoPanel.isActive()) {
                    bottomInfoPanel.handleKey(key);
                    if (key == -7 || key == -11) {
                        bagMenu.activate();
                        bottomInfoPanel = null;
                    }
                    break;
                }
                if (bagMenu != null && bagMenu.isActive()) {
                    bagMenu.handleKey(key);
                    if (key == '#') {
                        // Sort the bag by item id; empty slots (-1) are moved to the end
                        for (int i = 0; i < armIds.length; i++) {
                            if (armIds[i] == -1) {
                                armIds[i] = 300;
                            }
                        }
                        // Selection sort on armIds. Each pass swaps the smallest remaining id into
                        // slot i. Levels and types move with their id, so the three arrays stay
                        // matched by index. Equal ids may change order.
                        for (int i = 0; i < armIds.length - 1; i++) {
                            short minId = armIds[i];
                            byte minLevel = armLevels[i];
                            byte minType = armTypes[i];
                            int minIndex = i;
                            for (int j = i + 1; j < armIds.length; j++) {
                                if (armIds[j] < minId) {
                                    minId = armIds[j];
                                    minLevel = armLevels[j];
                                    minType = armTypes[j];
                                    minIndex = j;
                                }
                            }
                            armIds[minIndex] = armIds[i];
                            armIds[i] = minId;
                            armLevels[minIndex] = armLevels[i];
                            armLevels[i] = minLevel;
                            armTypes[minIndex] = armTypes[i];
                            armTypes[i] = minType;
                        }
                        for (int i = 0; i < armIds.length; i++) {
                            if (armIds[i] == 300) {
                                armIds[i] = -1;
                            }
                        }
                        // The panel is rebuilt so it shows the new order. Argument 0 is used when
                        // the bag was opened from the map (state 70), and 1 otherwise.
                        if (lastState == 70) {
                            bagMenu = createBagPanel(0);
                        } else {
                            bagMenu = createBagPanel(1);
                        }
                    }
                    if (key == -7 || key == -11) {
                        bagMenu = null;
                        equipMenu = null;
                        state = lastState;
                    }
                }
                if (equipMenu != null && equipMenu.isActive()) {
                    equipMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        bagMenu = null;
                        equipMenu = null;
                        state = lastState;
                    }
                }
                break;
            case 57:
                if (infoPanel != null && infoPanel.isActive()) {
                    infoPanel.handleKey(key);
                } else {
                    // activeMenu is cleared only if it is still active after handling the key.
                    if (activeMenu.isActive()) {
                        activeMenu.handleKey(key);
                    }
                    if (activeMenu.isActive() && (key == -7 || key == -11)) {
                        activeMenu = null;
                        state = lastState;
                    }
                }
                break;
            case 61:
                // Buy dialogs take precedence over the cash widget, and the cash widget over the
                // shop menu. Closing the cash widget goes to the map, while closing the shop
                // returns to lastState.
                if (buyMenu != null && buyMenu.isActive()) {
                    buyMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        buyMenu = null;
                        shopMenu.activate();
                    }
                } else if (buyTypeMenu != null && buyTypeMenu.isActive()) {
                    buyTypeMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        buyTypeMenu = null;
                        shopMenu.activate();
                    }
                } else if (cashWidget != null && cashWidget.isActive()) {
                    cashWidget.handleKey(key);
                    if (key == -7 || key == -11) {
                        cashWidget = null;
                        state = 70;
                    }
                } else if (shopMenu != null && shopMenu.isActive()) {
                    shopMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        shopMenu = null;
                        state = lastState;
                    }
                }
                break;
            case 70:
                // While headerPanel is active it takes every key. Back closes it.
                if (headerPanel != null && headerPanel.isActive()) {
                    headerPanel.handleKey(key);
                    if (key == -7 || key == -11) {
                        headerPanel = null;
                    }
                    break;
                }
                switch (key) {
                    case -7:
                        // This key toggles the icon popup: if the popup is open it is dropped,
                        // otherwise it is built and shown.
                        if (popupMenu != null && popupMenu.isActive()) {
                            popupMenu = null;
                            break;
                        }
                        popupMenu = new PagedGrid(biaoImages, 64, 100, 1, 4);
                        popupMenu.cellWidth = 25;
                        popupMenu.cellHeight = 20;
                        popupMenu.layoutIcons();
                        popupMenu.activate();
                        break;
                    case -6: {
                        if (popupMenu != null && popupMenu.isActive()) {
                            popupMenu.handleKey(key);
                            break;
                        }
                        // The pause menu gets a fresh array rather than the static pauseMenuA
                        // itself.
                        String[] items = new String[pauseMenuA.length];
                        for (int i = 0; i < pauseMenuA.length; i++) {
                            items[i] = pauseMenuA[i];
                        }
                        panelB = new PagedGrid(null, items, 22, 100, pauseMenuA.length, 1, 55 + GameCanvas.tileSize);
                        panelB.showFrame();
                        panelB.activate();
                        panelB.setVisible(true);
                        lastState = state;
                        state = 18;
                        break;
                    }
                    case -5:
                    case '5':
                        if (popupMenu != null && popupMenu.isActive()) {
                            popupMenu.handleKey(key);
                            break;
                        }
                        // City entry does nothing until cityListReady is set.
                        if (cityListReady) {
                            System.out.println("cityindex=" + animCount);
                            if (achieveState[animCount] == 3) {
                                openCityService();
                            } else if (achieveState[animCount] == 4) {
                                if (playerId != "0") {
                                    enterRegisteredCity();
                                } else {
                                    showMessageNoDelay("请先注册", 1000, false);
                                }
                            } else if (achieveState[animCount] != 0 && achieveState[animCount] != 3 && achieveState[animCount] != 4) {
                                // Cities 0 and 1 load from bundled files: animCount 1 sets
                                // animStep 2 and loads "/2.pak" and "/2.s". Higher cities fetch
                                // their attributes from the server, which needs a registered
                                // player.
                                if (animCount <= 1) {
                                    cityId = animCount;
                                    if (animCount == 0) {
                                        animStep = 1;
                                    } else if (animCount == 1) {
                                        animStep = 2;
                                    }
                                    prepareCityLoad();
                                    // Playback is stopped before the pack loads only when
                                    // flagBytes[0] is 1.
                                    if (flagBytes[0] == 1) {
                                        this.hud.stop();
                                    }
                                    loadPack("/" + animStep + ".pak");
                                    loadScript(cachedResources, "/" + (animCount + 1) + ".s");
                                } else if (playerId != "0") {
                                    cityId = animCount;
                                    showMessageNoDelay("下载城市属性", 1000, false);
                                    downloadCityAttributes();
                                } else if (playerId == "0") {
                                    showMessageNoDelay("请先注册", 1000, false);
                                }
                            } else if (achieveState[animCount] == 0) {
                                showMessageNoDelay("不可进入", 1000, false);
                            }
                        }
                        break;
                    case -4:
                    case '6':
                        if (popupMenu != null && popupMenu.isActive()) {
                            popupMenu.handleKey(key);
                            break;
                        }
                        downKeyHeld = true;
                        break;
                    case -3:
                    case '4':
                        if (popupMenu != null && popupMenu.isActive()) {
                            popupMenu.handleKey(key);
                            break;
                        }
                        isWeatherOn = true;
                        break;
                    case -2:
                    case '8':
                        isSoundOn = true;
                        break;
                    case -1:
                    case '2':
                        isMusicOn = true;
                        break;
                }
                break;
            // Shop actions. Item bundles check for free slots first, so a bundle is either added
            // in full or not at all.
            case 77:
                switch (key) {
                    case '#':
                        state = returnState;
                        break;
                    case '1':
                        // All three items need free slots; a failure returns to returnState with a
                        // message and adds nothing.
                        if (hasFreeSlots(3)) {
                            addItem((byte) 0, (byte) 5, false);
                            addItem((byte) 0, (byte) 5, false);
                            addItem((byte) 0, (byte) 5, false);
                            break;
                        }
                        state = returnState;
                        restoreView();
                        showMessage("物品栏不够3个空间", 1000, false);
                        break;
                    case '2':
                        if (hasFreeSlots(3)) {
                            addItem((byte) 2, (byte) 5, false);
                            addItem((byte) 2, (byte) 5, false);
                            addItem((byte) 2, (byte) 5, false);
                            break;
                        }
                        state = returnState;
                        restoreView();
                        showMessage("物品栏不够3个空间", 1000, false);
                        break;
                    case '3':
                        // Gold is added only when sendSms reports success. The screen returns to
                        // returnState either way.
                        if (sendSms(smsNumber, serialPrefix + "080" + serialSuffix)) {
                            gold += 1000;
                        }
                        state = returnState;
                        break;
                    case '4':
                        if (hasFreeSlots(1)) {
                            addItem((byte) 4, (byte) 5, false);
                            break;
                        }
                        state = returnState;
                        restoreView();
                        showMessage("物品栏不够1个空间", 1000, false);
                        break;
                    // Unlike the other purchases, this one leaves state unchanged.
                    case '5':
                        if (sendSms(smsNumber, serialPrefix + "010" + serialSuffix)) {
                            completePurchase();
                        }
                        break;
                }
                break;
            case 78:
                switch (key) {
                    case '#':
                        state = returnState;
                        break;
                }
                break;
            // Death screen. '#' declines the offer; '*' revives to full hp if sendSms succeeds.
            case 79:
                switch (key) {
                    case '#':
                        state = 59;
                        hintShown = false;
                        player.deathTicks = 0;
                        break;
                    case '*': {
                        if (sendSms(smsNumber, serialPrefix + "070" + serialSuffix)) {
                            player.hp = player.maxHp;
                            state = 11;
                            break;
                        }
                        // No revive: the player dies and loses one random item from the bag
                        player.setState((byte) 2);
                        state = 59;
                        hintShown = false;
                        player.deathTicks = 0;
                        int filled = 0;
                        for (int i = 0; i < armIds.length; i++) {
                            if (armIds[i] != -1) {
                                filled++;
                            }
                        }
                        int[] filledSlots = new int[filled];
                        int n = 0;
                        for (int i = 0; i < armIds.length; i++) {
                            if (armIds[i] != -1) {
                                filledSlots[n] = i;
                                n++;
                            }
                        }
                        if (filledSlots.length > 0) {
                            int slot = filledSlots[Math.abs(GameCanvas.random.nextInt()) % filledSlots.length];
                            // Clearing writes the empty-slot markers: id -1, level 0, type -1.
                            armIds[slot] = -1;
                            armLevels[slot] = 0;
                            armTypes[slot] = -1;
                        }
                        break;
                    }
                }
                break;
            case 80:
                switch (key) {
                    case '#':
                        state = 70;
                        break;
                    case '*':
                        // The sale is broadcast only after a successful sendSms. The message names
                        // the seller, the item level (fleeFlag) and itemNames[goodsIndex]. trim()
                        // removes whitespace at either end of the whole URL.
                        if (sendSms(smsNumber, serialPrefix + "010" + serialSuffix)) {
                            requestType = 13;
                            if (serverIndex == 0) {
                                httpClient.request((lanUrlZgws + "j=" + "28" + "&c=10&name=" + playerName2 + "&nei="
                                        + playerName2 + "拍卖了一个" + fleeFlag + "级" + itemNames[goodsIndex]
                                        + "大家快来买！").trim());
                            } else {
                                httpClient.request((backupServerUrl2 + "j=" + "28" + "&c=10&name=" + playerName2 + "&nei="
                                        + playerName2 + "拍卖了一个" + fleeFlag + "级" + itemNames[goodsIndex]
                                        + "大家快来买！").trim());
                            }
                            state = 70;
                        }
                        break;
                }
                // Repaints after every key in this state, even ones with no effect.
                repaint();
                break;
            case 81:
                switch (key) {
                    case '#':
                        state = 70;
                        break;
                    case '*':
                        // The unlock is granted only when sendSms succeeds. Otherwise the screen
                        // stays until '#' is pressed.
                        if (sendSms(smsNumber, serialPrefix + "100" + serialSuffix)) {
                            completeUnlockPurchase();
                        }
                        break;
                }
                break;
            case 102:
                // Keys reach the panel only when cursorY3 is 0 or 2. serviceRepaints makes the
                // repaint finish before this method returns.
                if (cursorY3 == 2 || cursorY3 == 0) {
                    introPanel.handleKey(key);
                    if (key == -7 || key == -11) {
                        introPanel = null;
                        state = 41;
                    }
                }
                repaint();
                serviceRepaints();
                break;
            case 103:
                if (cursorY3 == 2 || cursorY3 == 0) {
                    confirmDialog.handleKey(key);
                    if (key == -7 || key == -11) {
                        confirmDialog = null;
                        state = lastState;
                    }
                }
                repaint();
                serviceRepaints();
                break;
            case 104:
                switch (key) {
                    case -6:
                    case -5:
                    case '5':
                        // cursorX picks the main menu entry: 0 character select, 1 game info, 2
                        // settings, 3 exit.
                        switch (cursorX) {
                            case 0:
                                openCharacterSelect();
                                state = 36;
                                break;
                            case 1: {
                                int length = gameInfoItems.length;
                                String[] items = new String[length];
                                for (int i = 0; i < length; i++) {
                                    items[i] = gameInfoItems[i];
                                }
                                gameInfoMenu = new PagedGrid(null, items, 22, 100, length, 1, 53 + GameCanvas.tileSize);
                                gameInfoMenu.alignCenter();
                                gameInfoMenu.activate();
                                gameInfoMenu.setVisible(true);
                                state = 41;
                                break;
                            }
                            case 2: {
                                int length = settingsItems.length;
                                String[] items = new String[length];
                                for (int i = 0; i < length; i++) {
                                    items[i] = settingsItems[i];
                                }
                                alertDialog = new PagedGrid(null, items, 22, 100, length, 1, 100 + GameCanvas.fontHeight);
                                refreshSettingsLabels();
                                alertDialog.alignCenter();
                                alertDialog.activate();
                                alertDialog.setVisible(true);
                                state = 47;
                                break;
                            }
                            // Exit releases the player and sets state -1, then returns at once,
                            // skipping the repaint below.
                            case 3:
                                if (flagBytes[0] == 1) {
                                    this.hud.stop();
                                }
                                this.hud.close();
                                this.hud = null;
                                effectPlayer = null;
                                state = -1;
                                return;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    case -4:
                    case '6':
                        keyRepeatCount = 0;
                        // cursorX wraps over 0 to 3. Right from 3 goes to 0, and left from 0 goes
                        // to 3. keyRepeatCount is reset on every move.
                        if (cursorX > 2) {
                            cursorX = 0;
                            break;
                        }
                        cursorX++;
                        break;
                    case -3:
                    case '4':
                        keyRepeatCount = 0;
                        if (cursorX < 1) {
                            cursorX = 3;
                            break;
                        }
                        cursorX--;
                        break;
                }
                break;
            // Any key closes the result screen and continues the game.
            case 111:
                closeResultScreen();
                continueGame();
                break;
        }
    }
}
