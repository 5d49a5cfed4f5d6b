import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Holds the menu text, soft-key commands, lookup tables and screen state for the game screen. It
 * implements Runnable and keeps its own gameThread field, and it receives soft-key presses through
 * CommandListener.
 */
public class GameScreen extends GameCanvas implements Runnable, CommandListener,
		GameListener {
	/**
	 * This is an instance flag. The static busy declared further down is a separate field that all
	 * instances share.
	 */
	boolean isBusy = false;
	/**
	 * defaultGameId near the end of the class holds the same "28" but is not final and can be
	 * reassigned. This constant cannot.
	 */
	static final String gameId = "28";

	/**
	 * Each URL ends in '?', so request parameters are appended directly with no separator added.
	 */
	static String lanUrlJhxq = "http://10.0.0.172:80/jhxq/RC?";
	static String lanUrlZgws = "http://10.0.0.172:80/zgws3/RC?";

	/**
	 * Like the LAN URLs, these end in '?' and take parameters appended directly.
	 */
	static String backupServerUrl = "http://game.example:8080/jhxq/RC?";
	static String backupServerUrl2 = "http://game.example:8080/zgws3/RC?";

	static final String msgForumClosed = "论坛正在维护中，暂时不能发言！";
	static final String msgDownloadWarning = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
	static final String msgDisconnecting = "正在断开网络.";
	static final String msgDownloadProgress = "下载进度：";
	static final String msgDownloadDone = "下载完成，保存数据！";
	static final String msgConnectFailed = "连接失败，请重试！";
	static final String msgSceneDeleted = "删除已下载场景";
	static final String msgStorageFull = "存储器满，下载失败，请清理存储器文件后重试！";
	static final String msgRegistering = "正在注册";

	static final String loadingCityMessage = "正在读取城市信息";// 读取城市信息
	static final String msgSendingCity = "发送城市信息";
	static final String msgLoadingGoods = "读取可购买物品";

	/**
	 * Labels are in author-then-content order, two entries in all.
	 */
	static final String[] forumFieldLabels = { "作者名字：", "发言内容：" };
	static final String labelRead = "读取";
	static final String titleForum = "游戏论坛";

	/**
	 * Four tab names, in display order.
	 */
	static final String[] forumTabNames = { "游戏告示", "游戏论坛", "发表言论", "论坛精华" };
	static final String[] netModeItems = { "使用wap", "使用net" };
	static final String labelBack = "返回";
	static final String labelSend = "发送";
	static final String labelNextPage = "下一页";
	static final String labelPrevPage = "上一页";
	static final String msgFillAll = "请将内容填写完整！";
	static final String titleNotice = "注意";
	static final String msgSending = "正在发送消息...";
	static final String msgSentOk = "消息发送成功！";
	static final String msgReceiving = "正在接收数据...";

	/**
	 * backCommand and backToFormCmd share label, type and priority. A listener can tell them apart
	 * only by comparing object references.
	 */
	Command backCommand = new Command(labelBack, Command.BACK, 0);
	Command backToFormCmd = new Command(labelBack, Command.BACK, 0);
	Command cmdSend = new Command(labelSend, Command.OK, 0);
	Command cmdNextPage = new Command(labelNextPage, Command.OK, 0);
	Command cmdPrevPage = new Command(labelPrevPage, Command.OK, 0);
	/**
	 * cmdOkA and cmdOkB show the same 确定 label. Only the object reference distinguishes them.
	 */
	Command cmdOkA = new Command("确定", Command.OK, 0);
	Command cmdPublish = new Command("发布", Command.OK, 0);
	Command cmdOkB = new Command("确定", Command.OK, 0);

	TextField nameField;

	TextField contentField;

	byte serverIndex;

	HttpDownloader httpClient;
	boolean isInited;

	/**
	 * requestType, lastMode and state are static, so all GameScreen instances read and overwrite
	 * the same values.
	 */
	static byte requestType;

	static final byte TYPE_NONE = 0;
	static final byte TYPE_ATTACK = 1;
	static final byte TYPE_DEFENSE = 2;
	static final byte TYPE_MOVE = 3;
	static final byte TYPE_ITEM = 4;
	static final byte TYPE_TALK = 5;
	static final byte TYPE_TRADE = 6;
	static final byte TYPE_MAP = 7;
	static final byte TYPE_BATTLE = 8;
	static final byte TYPE_SHOP = 9;
	static final byte TYPE_MAIL = 10;
	static final byte TYPE_GUILD = 11;
	static final byte TYPE_RANK = 12;
	static final byte TYPE_SETTING = 13;
	static final byte TYPE_EXIT = 14;

	PagedGrid forumMenu;

	int pageIndex = 0;

	int cursorIndex = 1;

	PagedGrid netModeMenu;

	PagedGrid bagMenu2;

	PagedGrid buyTypeMenu;

	PagedGrid buyMenu;

	PagedGrid panelMain;

	static final String labelBuyType = "购买类型";

	static final String[] buyTypeItems = { "武器", "头盔", "铠甲", "靴子", "其他" };

	static final String labelSortOrder = "排列方式";

	/**
	 * Four orders: price ascending, price descending, level ascending, level descending.
	 */
	static final String[] sortItems = { "价格 低到高", "价格 高到低",
			"等级 低到高", "等级 高到低" };

	byte sortIndex;

	byte arrayIndex;

	public static short[] boxPrices;

	public static short[] boxItemCodes;

	public static byte[] itemSlots;

	public static byte[] itemLevels;

	public static int[] boxCosts;

	TextField inputPlayerName;

	TextField inputCity;

	TextField announcementField;

	// 职业
	static final String[] classNames={"通用","战士","射手","术士"};

	static final String colonText = ":";

	// 战国介绍，版本，关于公司
	static final String[] introTexts = { 
		"\n\n      乱世战国，群雄并起，风云变幻，波橘云诡。这是个光辉的年代，这是个英雄辈出的年代。\n\n    《战国无双3》延续前作风格，添加了多种的新的玩法，使人更加沉迷。在《战国无双3》中，所添加的特有的攻城夺寨系统让你体验在千军万马中撕杀，那盖世英豪的权威与挥洒；换装系统则能让你创造出属于自己的战国英豪。\n\n",
		"\n\n      版本号：1.1.0\n\n公司全称：\n\n示例游戏公司\n\n " };

	// 操作说明文字
	static final String[] helpTexts = { "\n\n     - 操作说明 -\n\n战斗地图中\n单击5键：攻击\n1键、3键、7键、9键：特殊攻击\n方向键：4方向行走\n*键：补血\n#键：补气\n右软键：系统菜单\n左软键：物品菜单\n在大地图中\n右软键：系统菜单\n左软键：物品菜单更换装备\n当铺可以卖出多余物品。\n拍卖行可以上网买卖物品。最强装备需要兑换券购买。\n一旦成为城主就可以向其他玩家收攻城费\n一部手机只能注册一次，否则会丢失注册号。\n\n" };

	// 攻击说明
	static final String[] attackHints = { "单击5键：", "普通攻击", "1键--4键：", "特殊攻击" };

	static final String labelNewRole = "新建角色";

	static final String labelSelectRole = "选择角色";

	// 进入，删除
	static final String[] charMenuNames = { "进入游戏", "删除角色" };

	// 使用，丢弃，取消
	static final String[] itemActions = { "使用", "丢弃", "取消" };

	static final String[] equipActions = { "装备", "丢弃", "取消" };

	static final String[] unequipActions = { "卸下", "取消" };

	static final String[] sellActions = { "卖出", "取消" };

	// 买物品，卖物品，取款
	static final String[] menuItems = { "买物品", "卖物品", "取钱", "取消" };

	static final String labelUse = "使用";

	static final String labelEquip = "装备";

	static final String labelSell = "卖出";

	// 是，否
	static final String[] yesNoItems = { "是", "否" };

	// 输入玩家名字,这也是城主名:
	static final String msgEnterName = "输入玩家名字,这也是城主名:";

	static final String labelGold = "金币";

	static final String[] mainMenuItems = { "开始游戏", "帮助信息", "游戏设置", "退出游戏" };

	static final String[] continueItems = { "新的游戏", "继续游戏" };

	static final String[] onOffItems = { "开", "关" };

	// 价格:
	static final String labelPrice = "价格:";

	// 返回游戏，玩家注册，玩家论坛，操作说明，游戏设置，保存退出
	static final String[] pauseMenuA = { "返回游戏", "玩家注册", "玩家论坛", "操作说明",
			"游戏设置", "保存退出" }; 

	// 返回游戏，操作说明，游戏设置，返回地图
	static final String[] mapMenuItems = { "返回游戏", "操作说明", "游戏设置",
			"返回地图" }; 

	// 游戏信息, 操作说明
	static final String[] gameInfoItems = {"游戏信息", "操作说明", "游戏关于"}; 

	// 音乐音效：,天气效果：,网络设置
	static final String[] settingsItems = { "音乐音效:", "天气效果:", "网络设置" }; 

	// 正在保存数据...
	static final String msgSaving = "正在保存数据...";  

	// 技能点:
	static final String labelSkillPoint = "技能点:"; 

	// 金钱不足！
	static final String msgNotEnoughGold = "金钱不足！";

	// 金钱:
	static final String labelGoldColon = "金钱:"; 

	// 这边不行
	static final String msgCannotGoHere = "这边不行"; 

	// 物品箱已满
	static final String msgBagFull = "物品箱已满"; 

	// 魔法不足
	static final String msgNoMagic = "魔法不足"; 

	// 升级至:
	static final String labelLevelUpTo = "升级至:"; 

	// 得到金钱:
	static final String msgGainGold = "得到金钱:"; 

	// 得到:
	static final String labelGained = "得到:"; 

	static final String labelLevelSuffix = "级"; 

	// 等级未达到
	static final String msgLevelNotReached = "等级未达到";

	/**
	 * Unlike the other text tables, this one is an instance field and not final. The level each
	 * arrow needs is written into the text itself: 2, 7, 12 and 15.
	 */
	String[] arrowNames = { "寒霜箭要等级2", "赤炎箭要等级7", "流光箭要等级12",
			"暴雨箭要等级15" }; 

	static final byte FLAG_ON = 1;

	static final byte FLAG_OFF = 0;

	static final byte STEP_1 = 1;
	static final byte STEP_2 = 2;

	static final byte STATE_ARENA = 3;
	static final byte STEP_4 = 4;
	static final byte STEP_5 = 5;
	static final byte STEP_6 = 6;
	static final byte STEP_7 = 7;
	static final byte STEP_8 = 8;
	static final byte STEP_9 = 9;
	static final byte STEP_10 = 10;
	static final byte STEP_11 = 11;

	/**
	 * These repeat the values of STEP_1, STEP_5 and the others. A switch cannot use a STEP_n
	 * constant and its _B twin as case labels in the same statement, because duplicate labels do
	 * not compile.
	 */
	static final byte STEP_ONE_B = 1;

	static final byte STEP_FIVE_B = 5;

	static final byte STEP_SEVEN_B = 7;

	static final byte STEP_FOUR_B = 4;

	static final byte STEP_SIX_B = 6;

	static final byte STEP_NINE_B = 9;

	byte lastState;

	byte stateSub;

	static byte lastMode;

	static byte state;

	/**
	 * Byte constants must fit in -128..127. A code of 128 or more would need a cast and would come
	 * out negative.
	 */
	static final byte CODE_100 = 100;

	static final byte CODE_102 = 102;

	static final byte CODE_103 = 103;

	static final byte CODE_104 = 104;

	static final byte CODE_99 = 99;

	static final byte CODE_11 = 11;

	static final byte CODE_12 = 12;

	static final byte CODE_13 = 13;

	static final byte CODE_14 = 14;

	static final byte CODE_18 = 18;

	static final byte CODE_19 = 19;

	static final byte CODE_36 = 36;

	static final byte CODE_39 = 39;

	static final byte CODE_41 = 41;

	static final byte CODE_42 = 42;

	static final byte CODE_43 = 43;

	static final byte CODE_47 = 47;

	static final byte CODE_48 = 48;

	static final byte CODE_49 = 49;

	static final byte CODE_50 = 50;

	static final byte CODE_51 = 51;

	static final byte CODE_52 = 52;

	static final byte CODE_53 = 53;

	static final byte CODE_54 = 54;

	static final byte CODE_57 = 57;

	static final byte CODE_61 = 61;

	static final byte CODE_37 = 37;

	static final byte CODE_55 = 55;

	static final byte CODE_56 = 56;

	static final byte CODE_58 = 58;

	static final byte CODE_59 = 59;

	static final byte CODE_60 = 60;

	static final byte CODE_110 = 110;

	static final byte CODE_111 = 111;

	static final byte CODE_70 = 70;

	static final byte CODE_71 = 71;

	public static boolean isMusicOn;

	public static boolean isSoundOn;

	public static boolean isWeatherOn;

	public static boolean downKeyHeld;

	public static boolean busy2;

	public static boolean isDebug;

	public static boolean isPaused;

	public static boolean actionTriggered;

	public int pressCount = 0;

	static final byte DOWN = 1;

	// direction ------------方向参数
	static final byte LEFT = 2;

	static final byte UP = 3;

	static final byte RIGHT = 4;

	static final byte DIR_FIVE= 5;
	static final byte DIR_SIX= 6;
	static final byte DIR_SEVEN= 7;
	static final byte DIR_EIGHT= 8;
	// color------------------颜色参数：
	static final int COLOR_RED = 0xff0000;

	static final int COLOR_BROWN = 0xC55926;

	static final int COLOR_WHITE = 0xffffff;

	static final int COLOR_YELLOW = 0xffff00;

	static final int COLOR_GREEN = 0x338CD5;

	static final int COLOR_BLACK = 0x000000;

	static final int COLOR_GRAY = 0x222222;

	static final int COLOR_BLUE = 0x0000ff;

	public static final int ROTATE_90 = 90;

	public static final int ROTATE_180 = 180;

	public static final int ROTATE_270 = 270;

	/**
	 * 8192 is 1<<13 and 16384 is 1<<14, so the two values share no bits.
	 */
	public static final int FLAG_8192 = 8192;

	public static final int FLAG_16384 = 16384;

	private Thread gameThread;

	// --------------------------------------------------对象声明开始
	public static int frameCounter2;

	static ResourcePack cachedResources;
	
	static ResourcePack resourceLoader;

	static ResourcePack packCache;
	
	String separatorText = " ";
	static Image splashImage;

	static Image imgCursor;

	static Image backgroundImage;

	static Image image;

	static Image[] frameImages;

	static Image imgMap;

	static Image imgIcons;

	static Image imgFrame;

	static Image[] imgNumbers;

	static Image imgButton;

	static Image imgPanel;

	static Image[] imgTiles;

	public static Image imgTitle;

	public static Image[] arrowImages;

	public static Image digitImage;

	public static Image background;

	public static Image goldIcon;

	int cursorX;

	int cursorY3;

	int cursorStep;

	String currentText;

	/**
	 * Static and four bytes long, so every instance writes into the same array.
	 */
	public static byte[] flagBytes = new byte[4];

	public static int colorAlpha = 96;

	public static int colorRed = 0;

	public static int colorGreen = 0;

	public static int colorBlue = 0;

	public static int panelColor;

	public ParticleEmitter cityData;

	static boolean dialogOneVisible = false;

	static boolean busy = false;

	public static Image[] animFramesA;

	public static Image[] animFramesB;

	public static Image[] animFramesC;

	public static Image[] animFramesD;

	public static short[][] layer0;

	public static short[][] layer1;

	public static short[][] layer2;

	public static short[][] layer3;

	public static short[][] layer4;

	public static short[][] layer5;

	public static short[][] layer6;

	public static short[][] layer7;

	public static short[][][] layersA;

	public static short[][][] layersB;

	public static short[][][] layersC;

	public static short[][][] layersD;

	int pageNo = 0;

	boolean isDirty = false;

	int totalPages = 0;

	String mapName;

	byte[] mapData;

	public static byte[] saveBytes;

	/**
	 * 0x2C is the ASCII comma. The field is static and not final, so changing it changes the
	 * separator for every instance.
	 */
	public static byte csvSeparator = 0x2C;

	Image mapImage;

	static Vector sprites = new Vector();

	byte collisionDepth = 2;

	int offsetX;

	int offsetY;

	String prevMapName;

	String[] itemNames2;

	int[] indexList;

	int mapCols;

	int mapRows;

	int tileWidth;

	int tileHeight;

	int expCurrent;

	int expNext;

	byte moveDirection;

	int x2;

	int defPhysical;

	boolean blocked2;

	boolean blocked;

	int cityCount;

	int frameCounter;

	int animationTick;

	int stamina;

	String errorText = null;

	int lastTileIndex;

	static String currentMap;

	boolean isOnline;

	String cityName;

	/**
	 * new String(" ") builds a separate object from the " " literals in separatorText and
	 * spaceText. Comparing them with == gives false; use equals.
	 */
	String inputBuffer = new String(" ");

	int loadCount;

	boolean hasSave;

	int lastLevel;

	int energy;

	int timerB;

	int rectX;

	int rectY;

	int rectWidth;

	int rectHeight;

	byte facing;

	int frameIndex;

	/**
	 * Field initializers run from top to bottom, so maxSlots must stay declared above slotValuesA
	 * and slotValuesB. Both arrays get length 5 once, at construction, and changing maxSlots later
	 * does not resize them.
	 */
	int maxSlots = 5;

	int[] slotValuesA = new int[maxSlots];

	int[] slotValuesB = new int[maxSlots];

	int queueLength;

	int pendingAction;

	int stepCount;

	public static boolean isReadyFlag;

	boolean isVisible = true;

	boolean beamActive = false;

	int counter = 0;

	int scrollX;

	int scrollY;

	String spaceText = " ";

	String spaceTextAlt = " ";

	int cameraX;

	int cameraY;

	/**
	 * Starts at -1, which is no valid array index, so it needs checking before it is used as one.
	 */
	int selectedId = -1;

	String emptyText = "";

	int cursorCount;

	String currentFile;

	int columnCount = 2;

	public static String playerName = "player";// 用户名

	int expBase;

	boolean isActive = true;

	int saveSlotCount;

	int turnCount;

	int dropCount;

	int actionCount;

	long lastActionTime;

	PagedGrid charSelectMenu;

	PagedGrid mapMenu;

	PagedGrid dialogWidget;

	PagedGrid gameInfoMenu;

	PagedGrid introPanel;

	PagedGrid confirmDialog;

	PagedGrid alertDialog;

	PagedGrid panelI;

	PagedGrid exitMenu; 

	PagedGrid popupMenu;

	public static final byte MODE_A = 3;

	public static final byte MODE_B = 4;

	public static final byte MODE_C = 5;

	int offsetA;

	int introDuration;

	int introTimer;

	static String[] cityNames;

	static String[] classLabels;

	boolean idle = true;

	String text;

	String separatorAlt = " ";

	private static int loadTick;

	public int cacheCount;

	private static Vector eventQueue;

	public static Vector pendingTasks;

	public static int phase;

	String currentFile2;

	public boolean isVisibleFlag = true;

	public int currentCityId;

	public int cursorY;

	static SkillEffect player;

	public static Image hitImage;

	int mapType;

	static Image overlayImage;

	static String[] hintTexts;

	int spriteIndexA;
	int spriteIndexB;
	int spriteIndexC; 
	
	int fadeCounter = 0;

	int outroDuration = 120;

	Image cityImage2;

	static Image[] sellImages;
	
	Image imgStep;

	Image backImage;

	Image frontImage;

	int animIndex;
	
	public static Image imgSelected;

	public static boolean isEnabledFlag = true; 

	int barWidth;

	public Image cityImage;

	int barHeight; 


	long frameStartMs;

	long frameTimeMs;

	int loadStep;
	
	int colOffset;

	int columnWidth;

	boolean isHidden = false;

	int mapOffsetX = 0;

	int mapOffsetY = 0;

	Image[] chengImages;

	Image[] cityTiles;

	Image imgWindow;

	boolean animating = false;

	int animX;

	int animY;

	int tableIndexC;

	int tableIndexD;

	int fadeA;

	int fadeB; 
	
	/**
	 * tableA, layoutTable and flagSlots each have 18 entries. An index that is valid in one stays
	 * valid in the others only while their lengths match.
	 */
	public short[] tableA = {
			0, 37, 57, 42,
			1, 98, 114, 104, 49, 61, 125, 161, 112, 48, 185, 0, 138, 190 
	};

	public short[] layoutTable = {
			58, 18, 36,
			67, 108, 20, 50, 73, 96, 156,
			9, 0, 162, 202, 179, 219, 0, 0
	};

	public byte[] flagSlots =  {
			0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0
	};

	int cursorX2 = 50;

	int cursorY2 = 50;

	Image[] cur1Images;

	Image[] cur2Images;
	
	boolean menuOpen;
	
	int animCount;
	
	int animStep;

	/**
	 * hitBoxX, hitBoxY, frameSeq, expTable and regionNames each hold 22 entries, one per position.
	 * Adding or removing an entry in one of them without the others shifts every later index out
	 * of step.
	 */
	public short[] hitBoxX = {15, 40, 60, 80, 80, 30, 62, 120, 130, 160, 115, 140, 68, 140, 103, 145, 176, 63, 143, 190, 104, 83};

	public short[] hitBoxY = {100, 70, 27, 50, 80, 135, 153, 36, 65, 55, 84, 105, 114, 150, 172, 20, 14, 224, 190, 190, 133, 194};
	
	public byte[] frameSeq = {
			1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4
	};
	
	/**
	 * Values rise in pairs up to 3000, well inside the short limit of 32767. A value above that
	 * limit would need a wider element type.
	 */
	public short[] expTable = {0, 0, 10, 10, 
			20, 20, 40, 40, 
			80, 120, 160, 240, 
			320, 480, 640, 960, 
			1280, 1800, 2560, 3000, 
			0, 0
	};

	/**
	 * The last two names, 当铺 and 拍卖所, are not places. At those two indexes expTable holds 0 and
	 * frameSeq holds 3 and 4.
	 */
	public String[] regionNames = {"义渠", "回溯", "落离", "离石", "安邑", "雍", "巴", "灵寿", "灌阳", "临淄", "曲阜", "寿春", "咸阳", "会稽", "郢", "顾", "蓟", "夜郎", "洞庭", "台湾", "当铺", "拍卖所"};
	
	/**
	 * slotNames and itemCounts each have 20 entries, starting as empty strings and zeros. They
	 * stay in step only while the lengths match.
	 */
	public String[] slotNames = {"","","","","","","","","","","","","","","","","","","",""};

	public int selectionCount;
	
	public int[] itemCounts = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

	public int scoreBase;
	
	static String defaultGameId = "28";

	static final String[] serverNames = { "青龙(1服)", "白虎(2服)", "朱雀(3服)",
			"玄武(4服)", "麒麟(5服)" }; 

}
