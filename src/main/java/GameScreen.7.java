import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Holds every menu as a PagedGrid field and routes all menu events through onMenuAction.
 */
public class GameScreen extends GameCanvas implements Runnable, CommandListener, GameListener {

	static String lanUrlJhxq = "http://10.0.0.172:80/jhxq/RC?";
	static String  backupServerUrl = "http://www.game-server.example:8080/jhxq/RC?";
	String playerName2;
	static final String[]  forumTabNames = { "\u6e38\u620f\u544a\u793a", "\u6e38\u620f\u8bba\u575b", "\u53d1\u8868\u8a00\u8bba", "\u8bba\u575b\u7cbe\u534e" };
	static final String[] netModeItems = { "\u4f7f\u7528wap", "\u4f7f\u7528net" };
	 boolean hasSave;
	public static String playerName = "player";
	Command backCommand = new Command("\u8fd4\u56de", 2, 0);
	Command cmdOkA = new Command("\u786e\u5b9a", 4, 0);
	 byte serverIndex;
    HttpDownloader httpClient;
	 static byte requestType;
	PagedGrid forumMenu;
    int cursorIndex = 1;
    PagedGrid netModeMenu;
    PagedGrid bagMenu2;
    PagedGrid buyTypeMenu;
    PagedGrid buyMenu;
    PagedGrid panelMain;
    static final String[] buyTypeItems = { "\u6b66\u5668", "\u5934\u76d4", "\u94e0\u7532", "\u9774\u5b50", "\u5176\u4ed6" };
    static final String[] sortItems = { "\u4ef7\u683c \u4f4e\u5230\u9ad8", "\u4ef7\u683c \u9ad8\u5230\u4f4e", "\u7b49\u7ea7 \u4f4e\u5230\u9ad8", "\u7b49\u7ea7 \u9ad8\u5230\u4f4e" };
     byte sortIndex;
     byte arrayIndex;
    public static short[] boxPrices;
    public static short[] boxItemCodes;
    public static int[] boxCosts;
    TextField inputPlayerName;
    static final String[] classNames = { "\u901a\u7528", "\u6218\u58eb", "\u5c04\u624b", "\u672f\u58eb" };
    static final String[] charMenuNames = { "\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272" };
    static final String[] unequipActions = { "\u5378\u4e0b", "\u53d6\u6d88" };
    static final String[] yesNoItems = { "\u662f", "\u5426" };
    static final String[] settingsItems = { "\u97f3\u4e50\u97f3\u6548:", "\u5929\u6c14\u6548\u679c:", "\u7f51\u7edc\u8bbe\u7f6e" };
    String[] arrowNames = { "\u5bd2\u971c\u7bad\u8981\u7b49\u7ea72", "\u8d64\u708e\u7bad\u8981\u7b49\u7ea77", "\u6d41\u5149\u7bad\u8981\u7b49\u7ea712", "\u66b4\u96e8\u7bad\u8981\u7b49\u7ea715" };
    static final byte STATE_ARENA = 3;
     byte lastState;
     static byte state;
     static final byte CODE_57 = 57;
     static Image backgroundImage;
     static Image image;
    public static byte[] flagBytes = new byte[4];
    Image mapImage;
     int expBase;
     PagedGrid charSelectMenu;
     PagedGrid panelB;
     PagedGrid mapMenu;
    PagedGrid gameInfoMenu;
    PagedGrid introPanel;
     PagedGrid confirmDialog;
    PagedGrid alertDialog;
     PagedGrid exitMenu;
    static SkillEffect player;
     int barWidth;
     int columnWidth;
     Image[] chengImages;
     int animCount;
     /**
      * Indexed by animCount in the header menu; gold must be at least the entry for the purchase
      * request to be sent.
      */
     public short[] cityAttackCost = {0,0,10,10,20,20,40,40,80,120,160,240,320,480,640,960,1280,1800,2560,3000,0,0};
     static String defaultGameId = "28";
     static final String[] serverNames = { "\u9752\u9f99(1\u670d)", "\u767d\u864e(2\u670d)", "\u6731\u96c0(3\u670d)", "\u7384\u6b66(4\u670d)", "\u9e92\u9e9f(5\u670d)" };
     PagedGrid footerPanel;
    public int elapsedTicks;
     PagedGrid bagMenu;
     PagedGrid equipMenu;
     PagedGrid activeMenu;
     PagedGrid bottomInfoPanel;
     PagedGrid infoPanel;
     PagedGrid shopMenu;
     PagedGrid goldPanel;
    PagedGrid confirmMenu;
    public static final int ITEM_HEIGHT = 36;
     /**
      * Bag cells: armIds, armLevels and armTypes share an index, and an id of -1 marks an empty
      * cell.
      */
     public static short[] armIds;
     public static byte[] armLevels;
     public static byte[] armTypes;
     /**
      * Equipment slots 0 to 3, indexed in step with equipMenu.images; an id of -1 marks an empty
      * slot.
      */
     public static short[] buttonIconIds;
    public static byte[] buttonIconPalette;
    public static byte[] equipItemTypes;
    String[] itemNames;
    int selectedArmId;
    int armMoney;
     byte goldDigitCount;
     int emptyBoxIndex;
    public byte gameMode;
     int gold = 100;
     Image selectionImage;
     Image mapBackground;
     int emptyItemSlot;
     SoundPlayer hud;
     PagedGrid popupMenu;
     PagedGrid cityMenu;
     PagedGrid cityDialog;
     int cashAmount;
     PagedGrid cashWidget;
     PagedGrid headerPanel;
     byte fleeFlag;
     PagedGrid discardConfirmMenu;
     boolean paused = false;
     static byte returnState;

    // Handles the selection events of every menu and dialog shown by this screen.
	public void onMenuAction( Object source, int eventType, int itemIndex ) {
        // Menus are told apart by reference. Setting a field to null both closes that menu and
        // stops later events from matching it.
        if ( ( PagedGrid ) source == headerPanel ) {
            switch ( headerPanel.getSelectedIndex() ) {
            case 0: {
                headerPanel = null;
                // animCount indexes cityAttackCost, so it must stay within 0 to 21. For example,
                // animCount 8 costs 80 gold; the first two and the last two entries cost nothing.
                if ( gold >= cityAttackCost[ animCount ] ) {
                    requestCityBuy();
                } else {
                    showMessageNoDelay( "\u91d1\u94b1\u4e0d\u8db3", 2000, false );
                }
                
                break;
            }

            case 1: {
                headerPanel = null;
                break;
            }
            }
        } else if ( ( PagedGrid ) source == cashWidget ) {
            switch ( cashWidget.getSelectedIndex() ) {
            case 0: {
                cashWidget = null;
                // Amounts above 2000 go to state 81 instead of requesting player info.
                if ( cashAmount > 2000 ) {
                    state = 81;
                    break;
                }

                requestPlayerInfo();
                break;
            }

            case 1: {
                cashWidget = null;
                state = 70;
                break;
            }
            }
        } else if ( ( PagedGrid ) source == popupMenu ) {
            switch ( popupMenu.getSelectedIndex() ) {
            case 0: {
                final String[] statusStrs = getStatusLines();
                cityMenu = new PagedGrid( "", statusStrs, 28, 15, 6, 1, 120 );

                state = 54;
                popupMenu = null;
                break;
            }

            case 1: {
                equipMenu = createButtonPanel();
                bagMenu = createBagPanel( 0 );
                bagMenu.activate();
                // The state before the bag opened is kept in lastState; a lastState of 11 later
                // limits which bag items can be used.
                lastState = state;
                state = 56;
                popupMenu = null;
                break;
            }

            case 2: {
                cityDialog = new PagedGrid( "", arrowNames, 28, 40, 4, 1, 120 );

                cityDialog.centerX();
                cityDialog.centerY();
                state = 54;
                popupMenu = null;
                break;
            }
            case 3:
            	{
            		// The current state is kept in returnState before switching to state 77.
            		returnState=state;
            		state=(byte)77;
                	popupMenu = null;
                	break;
            		
            	}

            }
        } else if ( ( PagedGrid ) source == bagMenu2 ) {
            // eventType -1 moves cursorIndex back, never below 1, and -2 moves it forward with no
            // upper limit; both reload the list. Any other value is a selection.
            if ( eventType == -1 ) {
                if ( cursorIndex > 1 ) {
                    cursorIndex--;
                }

                requestArmyList();
            } else if ( eventType != -2 ) {
                // emptyBoxIndex stays -1 when every bag cell is taken.
                emptyBoxIndex = -1;
                for ( int i = 0; i < armIds.length; i++ ) {
                    if ( armIds[ i ] == -1 ) {
                        emptyBoxIndex = i;
                        break;
                    }
                }

                System.out.println( "boxpos=" + emptyBoxIndex );
                if ( ( emptyBoxIndex != -1 ) && ( gold >= boxCosts[ bagMenu2.getSelectedIndex() ] ) ) {
                	// these items can only be bought with an exchange voucher (item 4) in the bag
                	if ( ( boxItemCodes[bagMenu2.getSelectedIndex()]==13) || (boxItemCodes[bagMenu2.getSelectedIndex()]==14 )|| (boxItemCodes[bagMenu2.getSelectedIndex()]==23 )||
                			(boxItemCodes[bagMenu2.getSelectedIndex()]==24)|| (boxItemCodes[bagMenu2.getSelectedIndex()]==33) ||(boxItemCodes[bagMenu2.getSelectedIndex()]==34) ||
                			( boxItemCodes[bagMenu2.getSelectedIndex()]==43) || (boxItemCodes[bagMenu2.getSelectedIndex()]==44) || (boxItemCodes[bagMenu2.getSelectedIndex()]==53) ||
                			(boxItemCodes[bagMenu2.getSelectedIndex()]==54) ||( boxItemCodes[bagMenu2.getSelectedIndex()]==63) || (boxItemCodes[bagMenu2.getSelectedIndex()]==64) ||
                			( boxItemCodes[bagMenu2.getSelectedIndex()]==73) ||( boxItemCodes[bagMenu2.getSelectedIndex()]==74) ||( boxItemCodes[bagMenu2.getSelectedIndex()]==83) ||( boxItemCodes[bagMenu2.getSelectedIndex()]==84) ||( boxItemCodes[bagMenu2.getSelectedIndex()]==93) ||( boxItemCodes[bagMenu2.getSelectedIndex()]==94) ||( boxItemCodes[bagMenu2.getSelectedIndex()]==103) ||( boxItemCodes[bagMenu2.getSelectedIndex()]==104)  ||( boxItemCodes[bagMenu2.getSelectedIndex()]==113) ||( boxItemCodes[bagMenu2.getSelectedIndex()]==114)  ||( boxItemCodes[bagMenu2.getSelectedIndex()]==123)||(boxItemCodes[bagMenu2.getSelectedIndex()]==124) ) {
                        // Only the presence of item 4 in the bag is checked here; its cell is kept
                        // in emptyItemSlot.
                        emptyItemSlot = -1;
                        for ( int i = 0; i < armIds.length; i++ ) {
                            if ( armIds[ i ] == 4 ) {
                                emptyItemSlot = i;
                                break;
                            }
                        }

                        if ( emptyItemSlot != -1 ) {
                            // selectedArmId comes from boxPrices at the chosen index.
                            selectedArmId = boxPrices[ bagMenu2.getSelectedIndex() ];

                            requestArmInfo();
                        } else {
                            showMessageNoDelay( "\u9700\u8981\u5151\u6362\u5377", 1000, false );
                            bagMenu2 = null;
                        }
                    } else {
                        System.out.println( "buy=" + selectedArmId );

                        selectedArmId = boxPrices[ bagMenu2.getSelectedIndex() ];

                        requestArmInfo();
                    }
                } else if ( emptyBoxIndex == -1 ) {
                    showMessageNoDelay( "\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false );
                    bagMenu2 = null;
                } else if ( gold < boxCosts[ bagMenu2.getSelectedIndex() ] ) {
                    showMessageNoDelay( "\u91d1\u94b1\u4e0d\u8db3\uff01", 1000, false );
                    bagMenu2 = null;
                }
            } else {
                cursorIndex++;
                requestArmyList();
            }
        } else if ( ( PagedGrid ) source == panelMain ) {
            byte num = 0;
            // Types 1 to 12 cycle through classes 1, 2 and 3, so class = (type - 1) % 3 + 1. For
            // example, type 8 gives 7 % 3 + 1 = 2. Type 0 takes its class from getStat, and any
            // other type keeps 0.
            if ( ( armTypes[ panelMain.getSelectedIndex() ] == 1 ) || ( armTypes[ panelMain.getSelectedIndex() ] == 4 ) || ( armTypes[ panelMain.getSelectedIndex() ] == 7 ) || ( armTypes[ panelMain.getSelectedIndex() ] == 10 ) ) {
                num = 1;
            } else if ( ( armTypes[ panelMain.getSelectedIndex() ] == 2 ) || ( armTypes[ panelMain.getSelectedIndex() ] == 5 ) || ( armTypes[ panelMain.getSelectedIndex() ] == 8 ) || ( armTypes[ panelMain.getSelectedIndex() ] == 11 ) ) {
                num = 2;
            } else if ( ( armTypes[ panelMain.getSelectedIndex() ] == 3 ) || ( armTypes[ panelMain.getSelectedIndex() ] == 6 ) || ( armTypes[ panelMain.getSelectedIndex() ] == 9 ) || ( armTypes[ panelMain.getSelectedIndex() ] == 12 ) ) {
                num = 3;
            } else if ( armTypes[ panelMain.getSelectedIndex() ] == 0 ) {
                num = ( byte ) getStat( armIds[ panelMain.getSelectedIndex() ], 2, 0 );
            }

            // num indexes classNames, which has four entries, so the value from getStat must be 0
            // to 3.
            String[] pricePanelLabels = { "" + armLevels[ panelMain.getSelectedIndex() ] + "\u7ea7" + itemNames[ armIds[ panelMain.getSelectedIndex() ] ] + " " + classNames[
                    num ] };
            goldPanel = new PagedGrid( "\u5356\u51fa\u4ef7\u683c", pricePanelLabels, 0, 60, 1, 1, 150 );

            goldPanel.activate();
            // The digit count and amount start at 0 for each newly opened price panel.
            goldDigitCount = 0;

            armMoney = 0;
        } else if ( ( PagedGrid ) source == confirmMenu ) {
            try {
                switch ( confirmMenu.getSelectedIndex() ) {
                case 0: {
                    final short int_icon = buttonIconIds[equipMenu.getSelectedIndex()];

                    final byte int_plt = buttonIconPalette[equipMenu.getSelectedIndex()];
                    final byte iType_icon = equipItemTypes[equipMenu.getSelectedIndex()];
                    final Image images = equipMenu.images[equipMenu.getSelectedIndex()];

                    int int_boxQueue = -1;
                    for ( int aa = 0; aa < armIds.length; aa++ ) {
                        System.out.println( "armbox[aa] =" + armIds[ aa ] );

                        if ( armIds[ aa ] == -1 ) {
                            int_boxQueue = aa;
                            break;
                        }
                    }

                    System.out.println( "boxpos1=" + int_boxQueue );
                    // With a full bag the item stays equipped and both menus are closed. equipMenu
                    // is then null, which the check below allows for.
                    if ( int_boxQueue == -1 ) {
                        showMessageNoDelay( "\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false );
                        confirmMenu = null;
                        equipMenu = null;
                        System.gc();
                    } else {
                        // The item's stat gains are removed before it leaves the equipment slot,
                        // using the id and level still held in the locals.
                        addStatGains( int_icon, -1, int_plt );

                        // The bag cell and the equipment slot are written as a set: id, level,
                        // type and image move together. A cleared equipment slot is id -1, level
                        // 0, type 0 and a null image.
                        armIds[int_boxQueue] = int_icon;
                        armLevels[int_boxQueue] = int_plt;
                        armTypes[int_boxQueue] = iType_icon;

                        bagMenu.images[ int_boxQueue ] = images;
                        buttonIconIds[equipMenu.getSelectedIndex()] = -1;
                        buttonIconPalette[equipMenu.getSelectedIndex()] = 0;
                        equipItemTypes[equipMenu.getSelectedIndex()] = 0;
                        equipMenu.images[ equipMenu.getSelectedIndex() ] = null;
                    }

                    if ( equipMenu != null ) {
                        equipMenu.activate();
                    }
                    confirmMenu = null;
                    repaintNow();
                    break;
                }

                case 1: {
                    equipMenu.activate();
                    confirmMenu = null;
                    repaintNow();
                    break;
                }
                }
            } catch ( Exception ex ) {
                System.out.println( "e=" + ex );
            }
        } else if ( ( PagedGrid ) source == equipMenu ) {
            // eventType -2 hands focus to the bag. Unequipping is refused while lastState is 11,
            // and only slots holding an item (id >= 0) open the confirm menu.
            if ( eventType == -2 ) {
                bagMenu.activate();
            } else if ( ( eventType >= 0 ) && ( lastState != 11 ) ) {
                if ( buttonIconIds[equipMenu.getSelectedIndex()] >= 0 ) {
                    confirmMenu = new PagedGrid( null, unequipActions, 30, 40, unequipActions.length, 1, 60 );

                    confirmMenu.align = 1;
                    confirmMenu.activate();
                }
            }
        } else if ( ( PagedGrid ) source == bagMenu ) {
            // eventType -1 hands focus back to the equipment panel.
            if ( eventType == -1 ) {
                if ( equipMenu != null ) {
                    equipMenu.activate();
                }
            } else if ( eventType >= 0 ) {
                if ( lastState != 11 ) {
                    if ( armIds[ bagMenu.getSelectedIndex() ] >= 0 ) {
                        showItemMenu( armIds[ bagMenu.getSelectedIndex() ] );
                    } else {
                        showMessageNoDelay( "\u6ca1\u6709\u7269\u54c1", 1000, false );
                        equipMenu = null;
                        bagMenu = null;
                    }
                } else if ( ( armIds[ bagMenu.getSelectedIndex() ] >= 0 ) && ( armTypes[ bagMenu.getSelectedIndex() ] == 0 ) ) {
                    showItemMenu( armIds[ bagMenu.getSelectedIndex() ] );
                } else if ( armTypes[ bagMenu.getSelectedIndex() ] >= 0 ) {
                    showMessageNoDelay( "\u6218\u6597\u4e2d\u4e0d\u80fd\u88c5\u5907", 1000, false );
                    bagMenu = null;
                } else {
                    showMessageNoDelay( "\u6ca1\u6709\u7269\u54c1", 1000, false );
                    equipMenu = null;
                    bagMenu = null;
                }
            }
        } else if ( ( PagedGrid ) source == discardConfirmMenu ) {
            switch ( discardConfirmMenu.getSelectedIndex() ) {
            case 0: {
            	
                // An empty bag cell is id -1, level 0, type -1 and a null image. Free cells are
                // found elsewhere by the -1 id alone.
                armIds[bagMenu.getSelectedIndex()] = -1;
                armLevels[bagMenu.getSelectedIndex()] = 0;
                armTypes[bagMenu.getSelectedIndex()] = -1;

                bagMenu.images[ bagMenu.getSelectedIndex() ] = null;
                bagMenu.activate();
                bottomInfoPanel = null;
                discardConfirmMenu = null;
                repaintNow();
                break;
            }

            case 1: {
                bagMenu.activate();
                bottomInfoPanel = null;
                discardConfirmMenu = null;
                repaintNow();
                break;
            }
            }
        } else if ( ( PagedGrid ) source == bottomInfoPanel ) {
            switch ( bottomInfoPanel.getSelectedIndex() ) {
            case 0: {
                try {
                    // The action is chosen by the text of the first label, so these strings must
                    // match that label exactly.
                    if ( bottomInfoPanel.labels[0].equals("\u88c5\u5907") ) {
                        final short int_icon = armIds[bagMenu.getSelectedIndex()];

                        final byte int_plt = armLevels[bagMenu.getSelectedIndex()];
                        final byte iType_icon = armTypes[bagMenu.getSelectedIndex()];
                        final Image images = bagMenu.images[ bagMenu.getSelectedIndex() ];

                        System.out.println( "armboxtype[rolearmbox.getIndex()]=" + armTypes[ bagMenu.getSelectedIndex() ] );

                        // Wearable types map to equipment slots by slot = (type - 2) / 3: type 2
                        // goes to slot 0, 5 to 1, 8 to 2 and 11 to 3. Any other type cannot be
                        // worn.
                        if ( armTypes[ bagMenu.getSelectedIndex() ] == 2 ) {
                            // An empty slot (id -1) takes the item and empties its bag cell;
                            // otherwise the bag item and the worn item swap places.
                            if ( buttonIconIds[0] == -1 ) {
                                buttonIconIds[0] = int_icon;
                                buttonIconPalette[0] = int_plt;
                                equipItemTypes[0] = iType_icon;
                                equipMenu.images[0] = images;

                                armIds[bagMenu.getSelectedIndex()] = -1;
                                armLevels[bagMenu.getSelectedIndex()] = 0;
                                armTypes[bagMenu.getSelectedIndex()] = -1;
                                bagMenu.images[ bagMenu.getSelectedIndex() ] = null;

                                addStatGains( buttonIconIds[0], 1, buttonIconPalette[0] );
                            } else {
                                // The worn item's gains are removed before its slot is
                                // overwritten, and the new item's gains are added after. This way
                                // the stats never count both items.
                                addStatGains( buttonIconIds[0], -1, buttonIconPalette[0] );

                                armIds[bagMenu.getSelectedIndex()] = buttonIconIds[0];
                                armLevels[bagMenu.getSelectedIndex()] = buttonIconPalette[0];

                                armTypes[bagMenu.getSelectedIndex()] = equipItemTypes[0];
                                bagMenu.images[ bagMenu.getSelectedIndex() ] = equipMenu.images[0];
                                buttonIconIds[0] = int_icon;
                                buttonIconPalette[0] = int_plt;
                                equipItemTypes[0] = iType_icon;

                                equipMenu.images[0] = images;

                                addStatGains( buttonIconIds[0], 1, buttonIconPalette[0] );
                            }
                        } else if ( armTypes[ bagMenu.getSelectedIndex() ] == 5 ) {
                            if ( buttonIconIds[1] == -1 ) {
                                buttonIconIds[1] = int_icon;
                                buttonIconPalette[1] = int_plt;
                                equipItemTypes[1] = iType_icon;
                                equipMenu.images[1] = images;

                                armIds[bagMenu.getSelectedIndex()] = -1;
                                armLevels[bagMenu.getSelectedIndex()] = 0;
                                armTypes[bagMenu.getSelectedIndex()] = -1;
                                bagMenu.images[ bagMenu.getSelectedIndex() ] = null;

                                addStatGains( buttonIconIds[1], 1, buttonIconPalette[1] );
                            } else {
                                addStatGains( buttonIconIds[1], -1, buttonIconPalette[1] );

                                armIds[bagMenu.getSelectedIndex()] = buttonIconIds[1];
                                armLevels[bagMenu.getSelectedIndex()] = buttonIconPalette[1];
                                armTypes[bagMenu.getSelectedIndex()] = equipItemTypes[1];
                                bagMenu.images[ bagMenu.getSelectedIndex() ] = equipMenu.images[1];
                                buttonIconIds[1] = int_icon;
                                buttonIconPalette[1] = int_plt;
                                equipItemTypes[1] = iType_icon;
                                equipMenu.images[1] = images;

                                addStatGains( buttonIconIds[1], 1, buttonIconPalette[1] );
                            }
                        } else if ( armTypes[ bagMenu.getSelectedIndex() ] == 8 ) {
                            if ( buttonIconIds[2] == -1 ) {
                                buttonIconIds[2] = int_icon;
                                buttonIconPalette[2] = int_plt;
                                equipItemTypes[2] = iType_icon;
                                equipMenu.images[2] = images;

                                armIds[bagMenu.getSelectedIndex()] = -1;
                                armLevels[bagMenu.getSelectedIndex()] = 0;
                                armTypes[bagMenu.getSelectedIndex()] = -1;
                                bagMenu.images[ bagMenu.getSelectedIndex() ] = null;

                                addStatGains( buttonIconIds[2], 1, buttonIconPalette[2] );
                            } else {
                                addStatGains( buttonIconIds[2], -1, buttonIconPalette[2] );

                                armIds[bagMenu.getSelectedIndex()] = buttonIconIds[2];
                                armLevels[bagMenu.getSelectedIndex()] = buttonIconPalette[2];
                                armTypes[bagMenu.getSelectedIndex()] = equipItemTypes[2];

                                bagMenu.images[ bagMenu.getSelectedIndex() ] = equipMenu.images[2];
                                buttonIconIds[2] = int_icon;
                                buttonIconPalette[2] = int_plt;
                                equipItemTypes[2] = iType_icon;
                                equipMenu.images[2] = images;

                                addStatGains( buttonIconIds[2], 1, buttonIconPalette[2] );
                            }
                        } else if ( armTypes[ bagMenu.getSelectedIndex() ] == 11 ) {
                            if ( buttonIconIds[3] == -1 ) {
                                buttonIconIds[3] = int_icon;
                                buttonIconPalette[3] = int_plt;
                                equipItemTypes[3] = iType_icon;
                                equipMenu.images[3] = images;

                                armIds[bagMenu.getSelectedIndex()] = -1;
                                armLevels[bagMenu.getSelectedIndex()] = 0;
                                armTypes[bagMenu.getSelectedIndex()] = -1;
                                bagMenu.images[ bagMenu.getSelectedIndex() ] = null;

                                addStatGains( buttonIconIds[3], 1, buttonIconPalette[3] );
                            } else {
                                addStatGains( buttonIconIds[3], -1, buttonIconPalette[3] );

                                armIds[bagMenu.getSelectedIndex()] = buttonIconIds[3];
                                armLevels[bagMenu.getSelectedIndex()] = buttonIconPalette[3];
                                armTypes[bagMenu.getSelectedIndex()] = equipItemTypes[3];

                                bagMenu.images[ bagMenu.getSelectedIndex() ] = equipMenu.images[3];
                                buttonIconIds[3] = int_icon;
                                buttonIconPalette[3] = int_plt;
                                equipItemTypes[3] = iType_icon;
                                equipMenu.images[3] = images;

                                addStatGains( buttonIconIds[3], 1, buttonIconPalette[3] );
                            }
                        } else {
                            showMessageNoDelay( "\u4e0d\u80fd\u88c5\u5907", 1000, false );

                            if ( bagMenu != null ) {
                                bagMenu = null;
                            }

                            if ( bottomInfoPanel != null ) {
                                bottomInfoPanel = null;
                            }
                        }
                    } else if ( bottomInfoPanel.labels[0].equals("\u4f7f\u7528") ) {
                        // Item 0 is turned into funds and item 2 into health, both scaled by the
                        // item's level through getStat, and the cell is then emptied. Items 1, 3
                        // and 4 are refused, and any other id leaves the bag unchanged.
                        if ( armIds[ bagMenu.getSelectedIndex() ] == 0 ) {
                            addFunds( getStat( armIds[ bagMenu.getSelectedIndex() ], 4, armLevels[ bagMenu.getSelectedIndex() ] ) );
                            armIds[bagMenu.getSelectedIndex()] = -1;
                            armLevels[bagMenu.getSelectedIndex()] = 0;
                            armTypes[bagMenu.getSelectedIndex()] = -1;

                            bagMenu.images[ bagMenu.getSelectedIndex() ] = null;
                        } else if ( armIds[ bagMenu.getSelectedIndex() ] == 2 ) {
                            addHealth( getStat( armIds[ bagMenu.getSelectedIndex() ], 6, armLevels[ bagMenu.getSelectedIndex() ] ) );
                            armIds[bagMenu.getSelectedIndex()] = -1;
                            armLevels[bagMenu.getSelectedIndex()] = 0;
                            armTypes[bagMenu.getSelectedIndex()] = -1;

                            bagMenu.images[ bagMenu.getSelectedIndex() ] = null;
                        } else if ( armIds[ bagMenu.getSelectedIndex() ] == 3 ) {
                            showMessageNoDelay( "\u4e0d\u80fd\u4f7f\u7528", 1000, false );

                            if ( bagMenu != null ) {
                                bagMenu = null;
                            }

                            if ( bottomInfoPanel != null ) {
                                bottomInfoPanel = null;
                            }
                        } else if ( armIds[ bagMenu.getSelectedIndex() ] == 1 ) {
                            showMessageNoDelay( "\u4e0d\u80fd\u4f7f\u7528", 1000, false );

                            if ( bagMenu != null ) {
                                bagMenu = null;
                            }

                            if ( bottomInfoPanel != null ) {
                                bottomInfoPanel = null;
                            }
                        } else if ( armIds[ bagMenu.getSelectedIndex() ] == 4 ) {
                            showMessageNoDelay( "\u4e0d\u80fd\u4f7f\u7528", 1000, false );

                            if ( bagMenu != null ) {
                                bagMenu = null;
                            }

                            if ( bottomInfoPanel != null ) {
                                bottomInfoPanel = null;
                            }
                        }
                    }

                    // The bag regains focus whenever it is still open, and the info panel is
                    // always closed before repainting.
                    if ( bagMenu != null ) {
                        bagMenu.activate();
                    }

                    if ( bottomInfoPanel != null ) {
                        bottomInfoPanel = null;
                    }

                    repaintNow();
                    break;
                } catch ( Exception ex2 ) {
                    System.out.println( "e=" + ex2 );
                    break;
                }
            }

            case 1: {
                // Discarding asks first; the answer arrives through discardConfirmMenu.
                discardConfirmMenu = new PagedGrid( "\u786e\u5b9a\u4e22\u5f03\uff1f", yesNoItems, 40, 50, 2, 1, 80 );

                discardConfirmMenu.activate();
                break;
            }

            case 2: {
                state = 56;
                bagMenu.activate();
                bottomInfoPanel = null;
                repaintNow();
                break;
            }
            }
        } else if ( ( PagedGrid ) source == buyMenu ) {
            // The chosen entry of sortItems is stored in arrayIndex; sortIndex already holds the
            // buy type from the previous menu.
            arrayIndex = ( byte ) buyMenu.getSelectedIndex();

            requestArmyList();

            buyMenu = null;
        } else if ( ( PagedGrid ) source == buyTypeMenu ) {
            // sortIndex holds the index into buyTypeItems, not into sortItems.
            sortIndex = ( byte ) buyTypeMenu.getSelectedIndex();
            buyMenu = new PagedGrid( "\u6392\u5217\u65b9\u5f0f", sortItems, 30, 20, sortItems.length, 1, 100 );

            buyMenu.align = 1;
            buyMenu.activate();
            buyTypeMenu = null;
        } else if ( ( PagedGrid ) source == shopMenu ) {
            switch ( shopMenu.getSelectedIndex() ) {
            case 0: {
                buyTypeMenu = new PagedGrid( "\u8d2d\u4e70\u7c7b\u578b", buyTypeItems, 30, 20, buyTypeItems.length, 1, 80 );

                buyTypeMenu.align = 1;
                buyTypeMenu.activate();
                break;
            }

            case 1: {
                panelMain = createBagPanel( 1 );

                panelMain.activate();
                state = 53;
                break;
            }

            case 2: {
                shopMenu = null;

                requestPlayerDetail();
                break;
            }

            case 3: {
                shopMenu = null;
                // Leaves the shop by restoring the state saved in lastState.
                state = lastState;
                break;
            }
            }
        } else if ( ( PagedGrid ) source == activeMenu ) {
            if ( armIds[ activeMenu.getSelectedIndex()] >= 0 ) {
                showSellConfirm( armIds[ activeMenu.getSelectedIndex()] );
            }
        } else if ( ( PagedGrid ) source == infoPanel ) {
            switch ( infoPanel.getSelectedIndex() ) {
            case 0: {
                // The sale value is read through getStat before the cell is cleared; clearing
                // first would look up id -1.
                gold = gold + getStat( armIds[ activeMenu.getSelectedIndex()], 3, 0 );

                armIds[activeMenu.getSelectedIndex()] = -1;
                armLevels[activeMenu.getSelectedIndex()] = 0;
                armTypes[activeMenu.getSelectedIndex()] = -1;

                activeMenu.images[ activeMenu.getSelectedIndex() ] = null;
                activeMenu.activate();
                infoPanel = null;
                repaintNow();
                break;
            }

            case 1: {
                activeMenu.activate();
                infoPanel = null;
                break;
            }
            }
        }

        // This chain is tested separately from the one above, so every event is also matched
        // against these menus. A source matched above can only match here if the same object is
        // held by one of these fields.
        if ( ( PagedGrid ) source == netModeMenu ) {
            switch ( netModeMenu.getSelectedIndex() ) {
            case 0: {
                // serverIndex 0 selects lanUrlJhxq for forum requests, and any other value selects
                // backupServerUrl. alertDialog is the settings dialog that opened this menu, so it
                // is non-null here.
                serverIndex = 0;
                netModeMenu = null;
                alertDialog.activate();
                break;
            }

            case 1: {
                serverIndex = 1;
                netModeMenu = null;
                alertDialog.activate();
                break;
            }
            }
        } else if ( ( PagedGrid ) source == forumMenu ) {
            switch ( forumMenu.getSelectedIndex() ) {
            case 0: {
                // requestType records which request was sent: 1 for getNotify, 3 for getMSG.
                requestType = 1;
                if ( serverIndex == 0 ) {
                    // The game id in these requests is always "28", whatever server was stored in
                    // defaultGameId.
                    httpClient.load( ( lanUrlJhxq + "c=getNotify&j=" + "28" ).trim() );
                } else {
                    httpClient.load( ( backupServerUrl + "c=getNotify&j=" + "28" ).trim() );
                }

                forumMenu = null;
                panelB = null;
                state = 11;
                break;
            }

            case 1: {
                requestType = 3;
                if ( serverIndex == 0 ) {
                    // The two message requests differ only in the type parameter: 0 here and 1 for
                    // the last tab.
                    httpClient.load( ( lanUrlJhxq + "c=getMSG&j=" + "28" + "&type=0&rc=5&page=1" ).trim() );
                } else {
                    httpClient.load( ( backupServerUrl + "c=getMSG&j=" + "28" + "&type=0&rc=5&page=1" ).trim() );
                }

                forumMenu = null;
                panelB = null;
                state = 11;
                break;
            }

            case 2: {
                showComposeForm();

                forumMenu = null;
                panelB = null;
                state = 11;
                break;
            }

            case 3: {
                requestType = 3;
                if ( serverIndex == 0 ) {
                    httpClient.load( ( lanUrlJhxq + "c=getMSG&j=" + "28" + "&type=1&rc=5&page=1" ).trim() );
                } else {
                    httpClient.load( ( backupServerUrl + "c=getMSG&j=" + "28" + "&type=1&rc=5&page=1" ).trim() );
                }

                forumMenu = null;
                panelB = null;
                state = 11;
                break;
            }
            }
        } else if ( ( PagedGrid ) source == footerPanel ) {
            switch ( footerPanel.getSelectedIndex() ) {
            // Server index n maps to game id n + 28, so the third entry (index 2) sends "30".
            case 0: {
                defaultGameId = "28";
                break;
            }

            case 1: {
                defaultGameId = "29";
                break;
            }

            case 2: {
                defaultGameId = "30";
                break;
            }

            case 3: {
                defaultGameId = "31";
                break;
            }

            case 4: {
                defaultGameId = "32";
                break;
            }
            }

            // The selection screen images are dropped and the collector is run before moving to
            // state 71.
            charSelectMenu = null;
            mapBackground = null;
            selectionImage = null;
            backgroundImage = null;
            image = null;
            System.gc();
            columnWidth = 0;
            gameMode = 0;
            columnWidth = 0;
            state = 71;
            exitMenu = null;
            footerPanel = null;
        } else if ( ( PagedGrid ) source == exitMenu ) {
            // This uses itemIndex from the event rather than the grid's own selection.
            switch ( itemIndex ) {
            case 0: {
                footerPanel = new PagedGrid( "\u9009\u62e9\u670d\u52a1\u5668", serverNames, 22, 12, serverNames.length, 1, 80 );

                footerPanel.centerY();
                footerPanel.activate();
                break;
            }

            case 1: {
                // Deletes the save of the character picked in charSelectMenu, then releases
                // resources and moves to state 36.
                deleteSave( playerName2 );
                exitMenu = null;
                releaseResources();
                state = 36;
                break;
            }
            }
        } else if ( ( PagedGrid ) source == charSelectMenu ) {
            // Entry 0 opens the new-character form. Any other entry is an existing character, and
            // its label supplies the name.
            if ( charSelectMenu.getSelectedIndex() == 0 ) {
                Form f = new Form("\u65b0\u5efa\u89d2\u8272");
                // The name field accepts at most 4 characters; constraint 0 is TextField.ANY.
                inputPlayerName = new TextField(
                       "\u8f93\u5165\u73a9\u5bb6\u540d\u5b57,\u8fd9\u4e5f\u662f\u57ce\u4e3b\u540d:",
                        "", 4, 0 );

                f.append( inputPlayerName );
                f.addCommand( cmdOkA );
                f.addCommand( backCommand );
                f.setCommandListener( this );
                GameMidlet.display.setCurrent( f );
            } else {
                playerName = charSelectMenu.labels[charSelectMenu.getSelectedIndex()];

                playerName2 = splitField( playerName, 1, " " );

                // Saves are looked up under "ZG3SAVE" followed by playerName2.
                hasSave = saveExists( "ZG3SAVE" + playerName2 );

                // A fresh copy is passed so exitMenu does not share the static charMenuNames
                // array.
                String[] items = new String[charMenuNames.length];

                for ( int i = 0; i < charMenuNames.length; i++ ) {
                    items[ i ] = charMenuNames[i];
                }

                exitMenu = new PagedGrid( null, items, 22, 12, charMenuNames.length, 1, 70 );

                exitMenu.centerY();
                exitMenu.activate();
                exitMenu.setVisible( true );
                state = 50;
            }
        } else if ( ( PagedGrid ) source == alertDialog ) {
            switch ( itemIndex ) {
            case 0: {
                System.out.println( "op=" + flagBytes[0] );
                // After the toggle, the state goes back to whichever screen's images are loaded,
                // checked in order: mapBackground (47), chengImages (48), mapImage (19). If none
                // is loaded, the state is left unchanged.
                toggleMusic();
                updateOptionLabels();
                if ( mapBackground != null ) {
                    state = 47;
                    break;
                }

                if ( chengImages != null ) {
                    state = 48;
                    break;
                }

                if ( mapImage != null ) {
                    state = 19;
                }

                break;
            }

            case 1: {
                // flagBytes[1] equal to 1 turns sound off; any other value turns it on.
                if ( flagBytes[1] == 1 ) {
                    setSoundEnabled( false );
                } else {
                    setSoundEnabled( true );
                }

                updateOptionLabels();
                if ( mapBackground != null ) {
                    state = 47;
                    break;
                }

                if ( chengImages != null ) {
                    state = 48;
                    break;
                }

                if ( mapImage != null ) {
                    state = 19;
                }

                break;
            }

            case 2: {
                netModeMenu = new PagedGrid( null, netModeItems, ( GameCanvas.screenWidth - 80 ) / 2, ( GameCanvas.screenHeight - 80 ) / 2, 2, 1, 80 );

                netModeMenu.centerX();
                netModeMenu.centerY();
                netModeMenu.activate();
                break;
            }
            }
        } else if ( ( PagedGrid ) source == mapMenu ) {
            switch ( itemIndex ) {
            case 0: {
                mapMenu = null;
                state = 11;
                break;
            }

            case 1: {
                String[] helpLines = wrapText( helpTexts[0], GameCanvas.screenWidth - 20 );

                // The text is wrapped to 20 less than the screen width and shown as a
                // non-selectable, frameless, clipped panel.
                confirmDialog = new PagedGrid( null, helpLines, -2, 5, 8, 1, GameCanvas.screenWidth );

                confirmDialog.enabled = false;
                confirmDialog.textColor = 0xFFFFFF;
                confirmDialog.showFrame = false;
                confirmDialog.clipped = true;
                // lastState records where state 103 returns to: 11 from this menu, 70 from panelB
                // and 41 from gameInfoMenu.
                lastState = 11;
                state = 103;
                mapMenu = null;
                break;
            }

            case 2: {
                // settingsItems is copied so the dialog gets its own array rather than the static
                // one.
                final int index = settingsItems.length;
                final String[] temps = new String[index];
                for ( int j = 0; j < index; ++j ) {
                    temps[j] = settingsItems[j];
                }

                alertDialog = new PagedGrid( null, temps, 22, 12, index, 1, 100 + GameCanvas.tileSlack );
                updateOptionLabels();
                alertDialog.centerY();
                alertDialog.activate();
                alertDialog.setVisible( true );
                state = 19;
                break;
            }

            case 3: {
                mapMenu = null;

                // flagBytes[3] is set to 1 before exitGame is called.
                flagBytes[3] = 1;
                exitGame();
                break;
            }
            }
        } else if ( ( PagedGrid ) source == panelB ) {
            switch ( itemIndex ) {
            case 0: {
                panelB = null;
                state = 70;
                break;
            }

            case 1: {
                panelB = null;
                requestRegister();
                break;
            }

            case 2: {
                forumMenu = new PagedGrid( null, forumTabNames, ( GameCanvas.screenWidth - 80 ) / 2, ( GameCanvas.screenHeight - 80 ) / 2, 4, 1, 80 );

                forumMenu.centerX();
                forumMenu.centerY();
                state = 37;
                break;
            }

            case 3: {
                String[] helpLines2;
                helpLines2 = wrapText( helpTexts[0], GameCanvas.screenWidth - 20 );

                System.out.println( "asss" + helpTexts[0] );
                System.out.println( "asss" + helpLines2[0] );

                confirmDialog = new PagedGrid( null, helpLines2, -2, 5, 8, 1, GameCanvas.screenWidth );

                confirmDialog.enabled = false;
                confirmDialog.textColor = 0xFFFFFF;
                confirmDialog.showFrame = false;
                confirmDialog.clipped = true;
                lastState = 70;
                state = 103;
                panelB = null;
                break;
            }

            case 4: {
                final int index = settingsItems.length;
                final String[] temps = new String[index];
                for ( int j = 0; j < index; ++j ) {
                    temps[j] = settingsItems[j];
                }

                alertDialog = new PagedGrid( null, temps, 22, 12, index, 1, 100 + GameCanvas.tileSlack );
                updateOptionLabels();
                alertDialog.centerY();
                alertDialog.activate();
                alertDialog.setVisible( true );
                state = 48;
                break;
            }

            case 5: {
                // The message is painted before saving starts, and the player is put in state 0
                // before saveGame runs.
                showMessage( "\u6b63\u5728\u4fdd\u5b58\u6570\u636e...", 2000, false );
                repaintNow();

                player.setState( ( byte ) 0 );
                saveGame();

                restart();
                break;
            }
            }
        } else if ( ( PagedGrid ) source == gameInfoMenu ) {
            switch ( itemIndex ) {
            case 0: {
                String[] introLines = wrapText( introTexts[0], GameCanvas.screenWidth - 20 );

                introPanel = new PagedGrid( null, introLines, -2, 5, 8, 1, GameCanvas.screenWidth );

                introPanel.enabled = false;
                introPanel.textColor = 0xFFFFFF;
                introPanel.showFrame = false;
                introPanel.clipped = true;
                // Intro pages use state 102, and the help page uses state 103.
                state = 102;
                break;
            }

            case 1: {
                String[] helpLines2 = wrapText( helpTexts[0], GameCanvas.screenWidth - 20 );

                confirmDialog = new PagedGrid( null, helpLines2, -2, 5, 8, 1, GameCanvas.screenWidth );

                confirmDialog.enabled = false;
                confirmDialog.textColor = 0xFFFFFF;
                confirmDialog.showFrame = false;
                confirmDialog.clipped = true;
                lastState = 41;
                state = 103;
                break;
            }

            case 2: {
                String[] introLines2 = wrapText( introTexts[1], GameCanvas.screenWidth - 20 );

                introPanel = new PagedGrid( null, introLines2, -2, 5, 8, 1, GameCanvas.screenWidth );

                introPanel.enabled = false;
                introPanel.textColor = 0xFFFFFF;
                introPanel.showFrame = false;
                introPanel.clipped = true;
                state = 102;
                break;
            }
            }
        }
    }
}
