import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Holds the menu text, soft-key commands, lookup tables and screen state for the game screen. It
 * implements Runnable and keeps its own gameThread field, and it receives soft-key presses through
 * CommandListener.
 */
public class GameScreen extends GameCanvas implements Runnable, CommandListener,
		GameListener {
	/**
	 * This is an instance flag. The static raining declared further down is a separate field that all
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

	static final byte REQUEST_SCENE_DOWNLOAD = 0;
	static final byte REQUEST_NOTICE = 1;
	static final byte REQUEST_FORUM_POST = 2;
	static final byte REQUEST_FORUM_PAGE = 3;
	static final byte REQUEST_REGISTER = 4;
	static final byte REQUEST_CITY_INFO = 5;
	static final byte REQUEST_SUBMIT_SCORE = 6;
	static final byte REQUEST_AUCTION_LIST = 7;
	static final byte REQUEST_AUCTION_BUY = 8;
	static final byte REQUEST_AUCTION_SELL = 9;
	static final byte REQUEST_WITHDRAW_MONEY = 10;
	static final byte REQUEST_MONEY_BALANCE = 11;
	static final byte REQUEST_PAY_ATTACK_FEE = 12;
	static final byte REQUEST_POST_SHOUT = 13;
	static final byte REQUEST_FETCH_SHOUTS = 14;

	PagedGrid forumMenu;

	int pageIndex = 0;

	int cursorIndex = 1;

	PagedGrid netModeMenu;

	PagedGrid auctionBuyMenu;

	PagedGrid buyTypeMenu;

	PagedGrid buyMenu;

	PagedGrid auctionSellMenu;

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
	static final String[] auctionMenuItems = { "买物品", "卖物品", "取钱", "取消" };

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
	static final String[] mapPauseMenuItems = { "返回游戏", "玩家注册", "玩家论坛", "操作说明",
			"游戏设置", "保存退出" }; 

	// 返回游戏，操作说明，游戏设置，返回地图
	static final String[] battleMenuItems = { "返回游戏", "操作说明", "游戏设置",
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
	static final byte STATE_SPLASH = 100;

	static final byte STATE_INFO_TEXT = 102;

	static final byte STATE_HELP_TEXT = 103;

	static final byte STATE_MAIN_MENU = 104;

	static final byte CODE_99 = 99;

	static final byte STATE_BATTLE = 11;

	static final byte CODE_12 = 12;

	static final byte STATE_BATTLE_LOADING = 13;

	static final byte STATE_MESSAGE = 14;

	static final byte STATE_MAP_PAUSE_MENU = 18;

	static final byte STATE_BATTLE_MENU = 19;

	static final byte STATE_CHARACTER_LIST = 36;

	static final byte CODE_39 = 39;

	static final byte STATE_INFO_MENU = 41;

	static final byte CODE_42 = 42;

	static final byte CODE_43 = 43;

	static final byte STATE_MENU_SETTINGS = 47;

	static final byte STATE_MAP_SETTINGS = 48;

	static final byte CODE_49 = 49;

	static final byte STATE_CHARACTER_MENU = 50;

	static final byte CODE_51 = 51;

	static final byte STATE_AUCTION_BUY_LIST = 52;

	static final byte STATE_AUCTION_SELL = 53;

	static final byte STATE_STATUS_VIEW = 54;

	static final byte STATE_PAWN_SHOP = 57;

	static final byte STATE_AUCTION_MENU = 61;

	static final byte STATE_FORUM_MENU = 37;

	static final byte STATE_DIALOGUE = 55;

	static final byte STATE_BAG = 56;

	static final byte STATE_FADE = 58;

	static final byte STATE_DEFEAT = 59;

	static final byte STATE_VICTORY = 60;

	static final byte STATE_LOADING = 110;

	static final byte STATE_INTRO = 111;

	static final byte STATE_WORLD_MAP = 70;

	static final byte STATE_MAP_LOADING = 71;

	public static boolean upHeld;

	public static boolean downHeld;

	public static boolean leftHeld;

	public static boolean rightHeld;

	public static boolean awaitingReply;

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

	static final int COLOR_SKY_BLUE = 0x338CD5;

	static final int COLOR_BLACK = 0x000000;

	static final int COLOR_GRAY = 0x222222;

	static final int COLOR_BLUE = 0x0000ff;

	public static final int ROTATE_90 = 90;

	public static final int ROTATE_180 = 180;

	public static final int ROTATE_270 = 270;

	/**
	 * 8192 is 1<<13 and 16384 is 1<<14, so the two values share no bits.
	 */
	public static final int FLIP_HORIZONTAL = 8192;

	public static final int FLIP_VERTICAL = 16384;

	private Thread gameThread;

	// --------------------------------------------------对象声明开始
	public static int frameDelayMs;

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

	static Image[] rainFrames;

	static Image imgButton;

	static Image imgPanel;

	static Image[] imgTiles;

	public static Image imgTitle;

	public static Image[] arrowImages;

	public static Image digitImage;

	public static Image smallDigitImage;

	public static Image goldIcon;

	int cursorX;

	int textPanelMode;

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

	public ParticleEmitter weatherParticles;

	static boolean snowing = false;

	static boolean raining = false;

	public static Image[] kind0Frames;

	public static Image[] kind1Frames;

	public static Image[] kind2Frames;

	public static Image[] kind3Frames;

	public static short[][] kind0FrameRects;

	public static short[][] kind1FrameRects;

	public static short[][] kind2FrameRects;

	public static short[][] kind3FrameRects;

	public static short[][] kind0AnimRows;

	public static short[][] kind1AnimRows;

	public static short[][] kind2AnimRows;

	public static short[][] kind3AnimRows;

	public static short[][][] kind0Layouts;

	public static short[][][] kind1Layouts;

	public static short[][][] kind2Layouts;

	public static short[][][] kind3Layouts;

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

	String[] tileScriptNames;

	int[] tileScriptIds;

	int mapCols;

	int mapRows;

	int tileWidth;

	int tileHeight;

	int visibleTileCols;

	int visibleTileRows;

	byte moveDirection;

	int x2;

	int defPhysical;

	boolean tileBlocked;

	boolean blocked;

	int mapReadPos;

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
	 * Field initializers run from top to bottom, so maxSlots must stay declared above waveTypes
	 * and waveCounts. Both arrays get length 5 once, at construction, and changing maxSlots later
	 * does not resize them.
	 */
	int maxSlots = 5;

	int[] waveTypes = new int[maxSlots];

	int[] waveCounts = new int[maxSlots];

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

	int weatherType;

	static Image overlayImage;

	static String[] hintTexts;

	int spriteIndexA;
	int spriteIndexB;
	int spriteIndexC; 
	
	int fadeCounter = 0;

	int outroDuration = 120;

	Image hpBarImage;

	static Image[] sellImages;
	
	Image imgStep;

	Image backImage;

	Image frontImage;

	int animIndex;
	
	public static Image imgSelected;

	public static boolean weatherEnabled = true; 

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

	int animDx;

	int animDy; 
	
	/**
	 * cityTileX, cityTileY and flagSlots each have 18 entries. An index that is valid in one stays
	 * valid in the others only while their lengths match.
	 */
	public short[] cityTileX = {
			0, 37, 57, 42,
			1, 98, 114, 104, 49, 61, 125, 161, 112, 48, 185, 0, 138, 190 
	};

	public short[] cityTileY = {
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
	int dataIndex;
	static SkillEffect skillEffect;
	/**
	 * 18 flags, matched by index to the 18 cityTiles.
	 */
	public byte[] achieved = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * cityX, cityY and achieveState are parallel arrays with one entry per city, 22 each.
	 */
	public short[] cityX = { 15, 40, 60, 80, 80, 30, 62, 120, 130, 160, 115, 140, 68, 140, 103, 145, 176, 63, 143, 190,
			104, 83 };
	public short[] cityY = { 100, 70, 27, 50, 80, 135, 153, 36, 65, 55, 84, 105, 114, 150, 172, 20, 14, 224, 190, 190,
			133, 194 };
	public byte[] achieveState = { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4 };
	PagedGrid footerPanel;
	public int elapsedTicks;
	public boolean hintShown = false;
	public long lastTickTime = 0L;
	public long currentTime = 0L;
	PagedGrid bagMenu;
	PagedGrid equipMenu;
	PagedGrid activeMenu;
	PagedGrid bottomInfoPanel;
	PagedGrid infoPanel;
	PagedGrid shopMenu;
	PagedGrid goldPanel;
	PagedGrid confirmMenu;
	public static final int BAG_SLOT_COUNT = 36;
	public static short[] buttonIconIds;
	public static byte[] armLevels;
	public static byte[] armTypes;
	public static byte gridCols = 4;
	public static short[] armIds;
	public static byte[] buttonIconPalette;
	public static byte[] equipItemTypes;
	static final short[] buttonXs = { 57, 57, 57, 57 };
	static final short[] buttonYs = { 44, 63, 82, 101 };
	static final short[] buttonWidths = { 16, 16, 16, 16 };
	static final short[] buttonHeights = { 16, 16, 16, 16 };
	static byte[] armData;
	static byte statsRowWidth = 12;
	static byte statsScale = 1;
	String[] itemNames;
	String[] armValues;
	Image[] bbImages;
	int[] slotCounts;
	int selectedArmId;
	int armMoney;
	byte goldDigitCount;
	int emptyBoxIndex;
	int lastCommand;
	int pageIndex2;

	Image listIcon;
	String listTitle;
	String[] listItems;
	int listVisibleCount;

	public short[] hpBars;
	public byte gameMode;
	int gold = 100;
	String playerId;
	ResourcePack pack;
	Image detailFrame;
	Image slotFrame;
	static Image bingImage;
	static Image[] huoImages;
	static Image[] yunImages;
	static Image bloodImage;
	static Image spaceImage;
	Image foregroundImage;
	Image iconImage;
	Image defeatImage;
	Image buttonImage;
	Image[] barImages;
	int messageY;
	Image backgroundImage2 ;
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
	int keyRepeatCount;
	int emptyItemSlot = -1;
	boolean dirty;
	SoundPlayer hud;
	SoundPlayer effectPlayer;
	boolean pending;
	PagedGrid cityMenu;
	PagedGrid cityDialog;
	Image[] biaoImages;
	static Image levelUpIconA;
	static Image frameImage;
	static Image cursorImage;
	static Image levelUpIconD;
	int cashAmount;
	int cashBalance;
	int messageScrollX;
	PagedGrid cashWidget;
	String[] shoutLines;
	int shoutIndex;
	String sayText;
	String neighborId;
	PagedGrid headerPanel;
	byte tutorialStep;
	int soldierFrame;
	int goodsIndex;
	byte fleeFlag;
	int fightRound;
	int fightTurn;
	int tileIndex;
	int mapImageCols;
	int mapImageRows;
	int tileCols;
	int selX;
	int selY;
	int retryCount;
	int zoomLevel;
	int bgOffsetX;
	int bgOffsetY;
	public int[] colorTable;
	public int[] indexTable;
	int mapW;
	int mapH;
	byte[][] mapTiles;
	byte[][] tileGridB;
	public int gridX;
	public int gridY;
	public int gridPitch;
	public int gridPitchY;
	public int sceneId;
	int choiceCount;
	int listRows;
	PagedGrid discardConfirmMenu;
	int pageSize;

	boolean paused = false;
	int pageSizeLeft;
	int pageOffset;
	Image jianImage;
	Image[] quqiImages;
	Image[] bingjianFrames;
	ParticleEmitter battle;
	ParticleEmitter activeBattle;
	ParticleEmitter bottomDialog;
	Image[] jianFrames;
	int bannerX;
	/**
	 * effectX, effectY and activeFlags are parallel arrays of 40 slots each.
	 */
	static int[] effectX = new int[40];
	static int[] effectY = new int[40];
	static boolean[] activeFlags = new boolean[40];
	Image[] effectSprites;
  String merchantId = "10000000";
  String serialPrefix = "PRODUCT_CODE";
  String serialSuffix = "CHANNEL_CODE";
	String noteA = "";
	String noteB = "";
	String noteC = "";
	static byte lastCode;


	/**
	 * Reads the five bytes in the order saveSettings writes them. On short or unreadable data the
	 * exception is swallowed: bytes read before the failure are kept and the rest keep their
	 * previous values.
	 */
	public void loadSettings(byte[] data) {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			DataInputStream ds = new DataInputStream(is);
			flagBytes[0] = ds.readByte();
			flagBytes[1] = ds.readByte();
			flagBytes[2] = ds.readByte();
			flagBytes[3] = ds.readByte();
			tutorialStep = ds.readByte();
			ds.close();
			is.close();
			ds = null;
			is = null;
		} catch (Exception e) {
		}
	}

	/**
	 * The layout is five bytes, flagBytes[0..3] then tutorialStep. Changes made through the
	 * setters below persist only once this runs.
	 */
	public void saveSettings() {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(os);
			ds.writeByte(flagBytes[0]);
			ds.writeByte(flagBytes[1]);
			ds.writeByte(flagBytes[2]);
			ds.writeByte(flagBytes[3]);
			ds.writeByte(tutorialStep);
			RecordStore rs = RecordStore.openRecordStore("ZG3SET", true);
			// The store keeps a single record. RMS ids start at 1, so the first save adds it and
			// later saves overwrite id 1.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, os.toByteArray(), 0, os.toByteArray().length);
			} else {
				rs.addRecord(os.toByteArray(), 0, os.toByteArray().length);
			}
			ds.close();
			os.close();
			ds = null;
			os = null;
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public GameScreen() {
		httpClient = new HttpDownloader();
		httpClient.setListener(this);
		playerId = "0";
		try {
			RecordStore rs = RecordStore.openRecordStore("ZG3SET", true);
			if (rs.getNumRecords() > 0) {
				loadSettings(rs.getRecord(1));
			} else {
				// Defaults when no settings record exists: flags 0 to 2 set to 1, flag 3 set to 0,
				// tutorial at step 0.
				flagBytes[2] = (flagBytes[1] = flagBytes[0] = 1);
				flagBytes[3] = 0;
				tutorialStep = 0;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		// Always saved, so the store holds record 1 from the first run on.
		saveSettings(); 

		// weatherEnabled mirrors flagBytes[1]; setWeatherEnabled keeps the two in step.
		if (flagBytes[1] == 1) {
			weatherEnabled = true;
		} else {
			weatherEnabled = false;
		}
		cachedResources = new ResourcePack("/ma.pak", true);
		splashImage = cachedResources.loadImage("/mo.png");
		if (hud == null) {
			hud = new SoundPlayer("/bg.mid", "audio/midi");
		}
		if (effectPlayer == null) {
			effectPlayer = new SoundPlayer("/da.wav", "audio/x-wav");
		}
		// Set before the thread starts, so its first loop already sees state 100 and the counter.
		state = STATE_SPLASH;
		frameDelayMs = 30;
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		try {
			prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flips flagBytes[0] between 0 and 1 in every state, but starts or stops hud only in states
	 * 0x68, 0x2f and 0x30. Any other flag value is left unchanged.
	 */
	public void toggleMusic() {
		System.out.println("state=" + state);
		if (flagBytes[0] == 0) {
			if (state == STATE_MAIN_MENU || state == STATE_MENU_SETTINGS || state == STATE_MAP_SETTINGS) {
				System.out.println("kai");
				hud.playAsync(true);
				flagBytes[0] = 1;
			} else {
				flagBytes[0] = 1;
			}
		} else if (flagBytes[0] == 1) {
			if (state == STATE_MAIN_MENU || state == STATE_MENU_SETTINGS || state == STATE_MAP_SETTINGS) {
				System.out.println("guan");
				hud.stopPlayback();
				flagBytes[0] = 0;
			} else {
				flagBytes[0] = 0;
			}
		}
	}

	public void setWeatherEnabled(boolean weatherOn) {
		if (weatherOn) {
			flagBytes[1] = 1;
			weatherEnabled = true;
		} else {
			flagBytes[1] = 0;
			weatherEnabled = false;
		}
	}

	public void setOption2(boolean z) {
		if (z) {
			flagBytes[2] = 1;
		} else {
			flagBytes[2] = 0;
		}
	}

	public void setSaveExists(boolean saveExists) {
		if (saveExists) {
			flagBytes[3] = 1;
		} else {
			flagBytes[3] = 0;
		}
	}

	/**
	 * Each ZG3RLS record is one UTF string keyed by splitField(text, 1, " "). Every record whose
	 * key equals firstName is overwritten with newName, so duplicates are all renamed. Ids are
	 * read as 1..n without gaps.
	 */
	public void renameSave(String newName, String firstName) {
		try {
			RecordStore rs = RecordStore.openRecordStore("ZG3RLS", true);
			if (rs.getNumRecords() > 0) {
				int numRecords = rs.getNumRecords();

				String[] names = new String[numRecords];
				for (int i = 0; i < numRecords; i++) {
					byte[] data = rs.getRecord(i + 1);
					ByteArrayInputStream is = new ByteArrayInputStream(data);
					DataInputStream ds = new DataInputStream(is);
					names[i] = ds.readUTF();
					ds.close();
					is.close();
					ds = null;
					is = null;
				}
				for (int i = 0; i < names.length; i++) {
					if (splitField(names[i], 1, " ").equals(firstName)) {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						DataOutputStream ds = new DataOutputStream(os);
						ds.writeUTF(newName);
						byte[] recordBytes = os.toByteArray();
						rs.setRecord(i + 1, recordBytes, 0, recordBytes.length);
						ds.close();
						os.close();
						ds = null;
						os = null;
					}
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * With replaceExisting false the string is appended and index is ignored. With replaceExisting true it overwrites
	 * record id index, which starts at 1.
	 */
	public void saveRecord(String data, boolean replaceExisting, int index) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(os);
			RecordStore rs = RecordStore.openRecordStore("ZG3RLS", true);
			ds.writeUTF(data);
			byte[] info = os.toByteArray();

			if (replaceExisting == false) {
				rs.addRecord(info, 0, info.length);
			} else {
				rs.setRecord(index, info, 0, info.length);
			}
			rs.closeRecordStore();
			ds.close();
			os.close();
			ds = null;
			os = null;
		} catch (Exception e) {
		}
	}

	public void deleteSave(String firstName) {
		int numRecords = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore("ZG3RLS", true);
			if (rs.getNumRecords() <= 0) {
				rs.closeRecordStore();
				return;
			}
			numRecords = rs.getNumRecords();
			rs.closeRecordStore();
			// Each save also has its own store, named "ZG3SAVE" plus firstName, which is removed here.
			RecordStore.deleteRecordStore(new StringBuffer().append("ZG3SAVE").append(firstName).toString());
		} catch (Exception e) {
		}
		int j = 0;
		// Sized for no match at all; the rewrite loop writes back the j records that the copy loop
		// kept.
		String[] cache = new String[numRecords];
		try {
			RecordStore rs = RecordStore.openRecordStore("ZG3RLS", true);

			for (int i = 1; i <= numRecords; i++) {
				byte[] data = rs.getRecord(i);
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				DataInputStream ds = new DataInputStream(is);
				String text = ds.readUTF();
				ds.close();
				is.close();
				ds = null;
				is = null;
				if (!splitField(text, 1, " ").equals(firstName)) {
					cache[j] = text;
					j++;
				}
			}
			rs.closeRecordStore();
			// The whole store is dropped and rebuilt so the surviving records get ids from 1 with
			// no gaps. This method and renameSave read ids 1..n in order.
			RecordStore.deleteRecordStore("ZG3RLS");
		} catch (Exception e) {
		}

		try {
			RecordStore rs = RecordStore.openRecordStore("ZG3RLS", true);
			for (int i = 0; i < j; i++) {
				System.out.println(new StringBuffer().append(i).append("____").toString());
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream ds = new DataOutputStream(os);
				ds.writeUTF(cache[i]);
				byte[] info = os.toByteArray();

				rs.addRecord(info, 0, info.length);
				ds.close();
				os.close();
				ds = null;
				os = null;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public void deleteStore(String recordStoreName) {
		try {
			// Opening with create first means there is always a store to delete. It is closed
			// first because RMS will not delete a store that is still open.
			RecordStore.openRecordStore(recordStoreName, true).closeRecordStore();
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (Exception e) {
		}
	}

	/**
	 * Maps achieveState entries equal to 2 onto achieved. Paired entries need both at 2, and
	 * entries 17 and 18 map crosswise to 13 and 12. Flags are never cleared here, and entries 20
	 * and 21 are not read.
	 */
	public void updateAchievements() {
		if (achieveState[0] == 2 && achieveState[1] == 2) {
			achieved[0] = 1;
		}
		if (achieveState[2] == 2) {
			achieved[1] = 1;
		}
		if (achieveState[3] == 2) {
			achieved[2] = 1;
		}
		if (achieveState[4] == 2) {
			achieved[3] = 1;
		}
		if (achieveState[5] == 2 && achieveState[6] == 2) {
			achieved[4] = 1;
		}
		if (achieveState[7] == 2) {
			achieved[5] = 1;
		}
		if (achieveState[8] == 2 && achieveState[9] == 2) {
			achieved[6] = 1;
		}
		if (achieveState[10] == 2 && achieveState[11] == 2) {
			achieved[7] = 1;
		}
		if (achieveState[12] == 2 && achieveState[13] == 2) {
			achieved[8] = 1;
		}
		if (achieveState[14] == 2) {
			achieved[9] = 1;
		}
		if (achieveState[15] == 2) {
			achieved[10] = 1;
		}
		if (achieveState[16] == 2) {
			achieved[11] = 1;
		}
		if (achieveState[17] == 2) {
			achieved[13] = 1;
		}
		if (achieveState[18] == 2) {
			achieved[12] = 1;
		}
		if (achieveState[19] == 2) {
			achieved[14] = 1;
		}
	}

	public void releaseImages() {
		arrowImages = null;
		huoImages = null;
		bingImage = null;
		yunImages = null;
		rainFrames = null;
		hitImage = null;
		hpBarImage = null;
		barImages = null;
		jianImage = null;
		quqiImages = null;
		System.gc();
	}

	/**
	 * arrowImages, rainFrames and hitImage are kept if still loaded. releaseImages nulls all
	 * three, so after it every image here is read again.
	 */
	public void loadImages() {
		resourceLoader = new ResourcePack("/co.pak", true);
		if (arrowImages == null) {
			arrowImages = splitImageGrid(resourceLoader.loadImage("/arrow.png"), 16, 16);
		}
		huoImages = splitImageGrid(resourceLoader.loadImage("/huo.png"), 20, 34);
		bingImage = resourceLoader.loadImage("/bing.png");
		yunImages = splitImageGrid(resourceLoader.loadImage("/yun.png"), 24, 15);
		if (rainFrames == null) {
			rainFrames = splitImageGrid(resourceLoader.loadImage("/rain.png"), 7, 16);
		}
		if (hitImage == null) {
			hitImage = resourceLoader.loadImage("/hit.png");
		}
		hpBarImage = resourceLoader.loadImage("/xuecao.png");
		barImages = splitImageGrid(resourceLoader.loadImage("/xue.png"), 82, 7);
		jianImage = resourceLoader.loadImage("/jian.png");
		quqiImages = splitImageGrid(resourceLoader.loadImage("/quqi.png"), 35, 43);
	}

	// Loads the map screen one step per call; columnWidth holds the current step.
	public void loadStage(byte phase) {
		if (phase == 0) {
			switch (columnWidth) {
				case 0:
					kind0Frames = null;
					kind1Frames = null;
					kind2Frames = null;
					kind3Frames = null;
					kind0FrameRects = null;
					kind1FrameRects = null;
					kind2FrameRects = null;
					kind3FrameRects = null;
					kind0AnimRows = null;
					kind1AnimRows = null;
					kind2AnimRows = null;
					kind3AnimRows = null;
					kind0Layouts = null;
					kind1Layouts = null;
					kind2Layouts = null;
					kind3Layouts = null;
					System.gc();
					// hasSave is taken from flagBytes[3] at this step because step 1 passes it to
					// initState on the next call.
					if (flagBytes[3] == 0) {
						hasSave = false;
					} else {
						hasSave = true;
					}
					cachedResources = null;
					columnWidth++;
					break;
				case 1:
					initState(hasSave);
					columnWidth++;
					break;
				case 2: { 
					player.sheetPak = null;
					player.sheetPak = new ResourcePack("/wt.pak", true);
					int sheetVariant = 1;
					// Weapon ids 15 to 24 pick sheet 1 to 4 in a 3-3-2-2 split; for example 19
					// gives "/w2.png". Any other id falls back to sheet 1.
					if (armIds[0] == 15 || armIds[0] == 16 || armIds[0] == 17) {
						sheetVariant = 1;
					} else if (armIds[0] == 18 || armIds[0] == 19 || armIds[0] == 20) {
						sheetVariant = 2;
					} else if (armIds[0] == 21 || armIds[0] == 22) {
						sheetVariant = 3;
					} else if (armIds[0] == 23 || armIds[0] == 24) {
						sheetVariant = 4;
					}
					player.wqFrames = null;
					player.wqFrames = new Image[player.wqRects.length];
					player.loadWqFrames(new StringBuffer().append("/w").append(sheetVariant).append(".png").toString());
					// The pack is dropped as soon as its frames are cut, so only one of these .pak
					// files is held at a time.
					player.sheetPak = null;

					System.gc();
					columnWidth++;
					break;
				}
				case 3:
					// -1 marks an empty slot, and that slot's frames are left as they were. Slots
					// 1, 3 and 2 use id blocks 45-54, 105-114 and 75-84 with the same 3-3-2-2
					// split as slot 0.
					if (armIds[1] != -1) {
						player.sheetPak = null;
						player.sheetPak = new ResourcePack("/tt.pak", true);
						int sheetVariant = 1;
						if (armIds[1] == 45 || armIds[1] == 46 || armIds[1] == 47) {
							sheetVariant = 1;
						} else if (armIds[1] == 48 || armIds[1] == 49 || armIds[1] == 50) {
							sheetVariant = 2;
						} else if (armIds[1] == 51 || armIds[1] == 52) {
							sheetVariant = 3;
						} else if (armIds[1] == 53 || armIds[1] == 54) {
							sheetVariant = 4;
						}
						player.touFrames = null;
						player.touFrames = new Image[player.touRects.length];
						player.loadTouFrames(new StringBuffer().append("/tou").append(sheetVariant).append(".png").toString());
						player.sheetPak = null;
					}
					if (armIds[3] != -1) {
						player.sheetPak = null;
						player.sheetPak = new ResourcePack("/xt.pak", true);
						int sheetVariant = 1;
						if (armIds[3] == 105 || armIds[3] == 106 || armIds[3] == 107) {
							sheetVariant = 1;
						} else if (armIds[3] == 108 || armIds[3] == 109 || armIds[3] == 110) {
							sheetVariant = 2;
						} else if (armIds[3] == 111 || armIds[3] == 112) {
							sheetVariant = 3;
						} else if (armIds[3] == 113 || armIds[3] == 114) {
							sheetVariant = 4;
						}
						player.xFrames = null;
						player.xFrames = new Image[player.xRects.length];
						player.loadXFrames(new StringBuffer().append("/x").append(sheetVariant).append(".png").toString());
						player.sheetPak = null;
					}
					if (armIds[2] != -1) {
						player.sheetPak = null;
						player.sheetPak = new ResourcePack("/yt.pak", true);
						int sheetVariant = 1;
						if (armIds[2] == 75 || armIds[2] == 76 || armIds[2] == 77) {
							sheetVariant = 1;
						} else if (armIds[2] == 78 || armIds[2] == 79 || armIds[2] == 80) {
							sheetVariant = 2;
						} else if (armIds[2] == 81 || armIds[2] == 82) {
							sheetVariant = 3;
						} else if (armIds[2] == 83 || armIds[2] == 84) {
							sheetVariant = 4;
						}
						player.yFrames = null;
						player.yFrames = new Image[player.yRects.length];
						player.loadYFrames(new StringBuffer().append("/y").append(sheetVariant).append(".png").toString());
						player.sheetPak = null;
					}
					columnWidth++;
					break;
				case 4:
					cachedResources = null;
					cachedResources = new ResourcePack("/map.pak", true);
					System.gc();
					animIndex = 0;
					cur1Images = splitImageGrid(cachedResources.loadImage("/cur1.png"), 12, 12);
					cur2Images = splitImageGrid(cachedResources.loadImage("/cur2.png"), 14, 18);
					detailFrame = cachedResources.loadImage("/zbren.png");
					slotFrame = cachedResources.loadImage("/zbkuang.png");
					biaoImages = splitImageGrid(cachedResources.loadImage("/biao.png"), 20, 20);
					columnWidth++;
					break;
				case 5:
					// Once entries 0 and 1 are both 2, every other entry below 2 becomes 1.
					// Entries at 2 or higher, such as the 3 and 4 at the end, are kept.
					if (achieveState[0] == 2 && achieveState[1] == 2) {
						for (int i = 2; i < achieveState.length; i++) {
							if (achieveState[i] < 2) {
								achieveState[i] = 1;
							}
						}
					}
					// Cleared first because updateAchievements only ever sets flags to 1.
					for (int i = 0; i < achieved.length; i++) {
						achieved[i] = 0;
					}
					updateAchievements();
					cityTiles = new Image[18];
					for (int i = 0; i < 18; i++) {
						cityTiles[i] = cachedResources.loadImage(new StringBuffer().append("/").append(i + 1).append(".png").toString());
						if (achieved[i] == 1) {
							// Tiles for cities flagged in achieved have one colour swapped for
							// another. Index i runs over achieved[0..17] one to one.
							cityTiles[i] = recolorImage(cityTiles[i], -15144736, -1566688);
						}
					}
					System.gc();
					columnWidth++;
					break;
				case 6:
					chengImages = splitImageGrid(cachedResources.loadImage("/cheng.png"), 10, 10);
					goldIcon = cachedResources.loadImage("/qian.png");
					digitImage = cachedResources.loadImage("/num.png");
					smallDigitImage = cachedResources.loadImage("/su.png");
					// The map cursor starts on city 0.
					animX = cityX[0];
					animY = cityY[0];
					columnWidth++;
					break;
				case 7:
					cachedResources = null;
					resourceLoader = null;
					// The last step does not advance columnWidth. State 70 marks the load as done,
					// and columnWidth must be set back to 0 before loadStage can run again from
					// step 0.
					state = STATE_WORLD_MAP;
					backImage = null;
					frontImage = null;
					System.gc();
					break;
			}
		} else {
			// Any phase other than 0 reloads the map screen only. It opens map.pak at step 1
			// instead of 4, steps 2 to 4 just advance, and initState and the weapon frames are
			// skipped.
			switch (columnWidth) {
				case 0:
					kind0Frames = null;
					kind1Frames = null;
					kind2Frames = null;
					kind3Frames = null;
					kind0FrameRects = null;
					kind1FrameRects = null;
					kind2FrameRects = null;
					kind3FrameRects = null;
					kind0AnimRows = null;
					kind1AnimRows = null;
					kind2AnimRows = null;
					kind3AnimRows = null;
					kind0Layouts = null;
					kind1Layouts = null;
					kind2Layouts = null;
					kind3Layouts = null;
					System.gc();
					columnWidth++;
					break;
				case 1:
					cachedResources = null;
					cachedResources = new ResourcePack("/map.pak", true);
					System.gc();
					animIndex = 0;
					cur1Images = splitImageGrid(cachedResources.loadImage("/cur1.png"), 12, 12);
					cur2Images = splitImageGrid(cachedResources.loadImage("/cur2.png"), 14, 18);
					detailFrame = cachedResources.loadImage("/zbren.png");
					slotFrame = cachedResources.loadImage("/zbkuang.png");
					biaoImages = splitImageGrid(cachedResources.loadImage("/biao.png"), 20, 20);
					columnWidth++;
					break;
				case 2:
					columnWidth++;
					break;
				case 3:
					columnWidth++;
					break;
				case 4:
					columnWidth++;
					break;
				case 5:
					if (achieveState[0] == 2 && achieveState[1] == 2) {
						for (int i = 2; i < achieveState.length; i++) {
							if (achieveState[i] < 2) {
								achieveState[i] = 1;
							}
						}
					}
					for (int i = 0; i < achieved.length; i++) {
						achieved[i] = 0;
					}
					updateAchievements();
					cityTiles = new Image[18];
					for (int i = 0; i < 18; i++) {
						cityTiles[i] = cachedResources.loadImage(new StringBuffer().append("/").append(i + 1).append(".png").toString());
						if (achieved[i] == 1) {
							cityTiles[i] = recolorImage(cityTiles[i], -15144736, -1566688);
						}
					}
					System.gc();
					columnWidth++;
					break;
				case 6:
					chengImages = splitImageGrid(cachedResources.loadImage("/cheng.png"), 10, 10);
					goldIcon = cachedResources.loadImage("/qian.png");
					digitImage = cachedResources.loadImage("/num.png");
					columnWidth++;
					break;
				case 7:
					// Music is restarted only on this path, and only when flagBytes[0] is 1.
					if (flagBytes[0] == 1) {
						hud.playAsync(true);
					}
					cachedResources = null;
					resourceLoader = null;
					state = STATE_WORLD_MAP;
					backImage = null;
					frontImage = null;
					System.gc();
					break;
			}
		}
	}

	/**
	 * Drops the images loaded by loadStage steps 4 to 6; they come back only through loadStage.
	 */
	public void releaseStageImages() {
		biaoImages = null;
		cur1Images = null;
		cur2Images = null;
		cityTiles = null;
		chengImages = null;
		goldIcon = null;
		digitImage = null;
		detailFrame = null;
		slotFrame = null;
		System.gc();
	}
    PagedGrid panelB;

    private static Vector cacheList;
    public static Vector items;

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
                state = STATE_INTRO;
                backImage = null;
                frontImage = null;
                break;
            default:
                break;
        }
    }

    /** 释放关卡专用的图片资源。 */
    public void releaseIntroImages() {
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
        tileScriptNames = null;
        hpBarImage = null;
        barImages = null;
        smallDigitImage = null;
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
        state = STATE_MAIN_MENU;
        panelB = null;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="主循环/状态调度">
    /**
     * 主线程循环：按状态调度每帧逻辑，每帧至少等待 frameDelayMs 毫秒以保持固定帧率。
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
                case STATE_MESSAGE: {
                    // introTimer advances by the frame period, so introDuration is in milliseconds
                    // too.
                    introTimer += frameDelayMs;
                    dialogWidget.tickScroll();
                    if (introTimer >= introDuration) closeMessageBox();
                    break;
                }
                case STATE_BATTLE: {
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
                        if (weatherEnabled) {
                            if (snowing) {
                                weatherParticles.resetParticles();
                            }
                            if (raining) {
                                weatherParticles.resetParticles();
                            }
                        }
                        // 更新从索引 1 开始的所有单位
                        for (int i = 1; i < sprites.size(); i++) {
                            Monster entry = (Monster) sprites.elementAt(i);
                            entry.update();
                            if (isOnScreen(entry)) {
                                // A dying unit (animState 2) starts its action against
                                // player.target once; actionStarted keeps it from repeating.
                                if (entry.animState != 2) {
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
                case STATE_SPLASH: {
                    // The splash sequence follows frameCounter: sp.png at frame 20, m8.png at 40,
                    // and loading from step 0 at 60. cachedResources must already be open here.
                    if (frameCounter != 1) {
                        if (frameCounter == 20) {
                            splashImage = cachedResources.loadImage("/sp.png");
                        } else if (frameCounter == 40) {
                            splashImage = cachedResources.loadImage("/m8.png");
                        } else if (frameCounter == 60) {
                            loadStep = 0;
                            state = STATE_LOADING;
                        }
                    }
                    break;
                }
                case STATE_LOADING: {
                    loadResources();
                    repaint();
                    serviceRepaints();
                    break;
                }
                case STATE_INTRO: {
                    colOffset++;
                    repaint();
                    serviceRepaints();
                    break;
                }
                case STATE_MAIN_MENU: {
                    if (flagBytes[0] == 0 || flagBytes[0] == 1) {
                    }
                    repaint();
                    serviceRepaints();
                    break;
                }
                case STATE_MAP_LOADING: {
                    loadStage(gameMode);
                    repaint();
                    serviceRepaints();
                    break;
                }
                case 43: {
                    repaint();
                    serviceRepaints();
                    break;
                }
                case STATE_FADE: {
                    // Example: with frameDelayMs = 50 and outroDuration 120, fadeCounter reaches
                    // 50, 100, 150, and endFade runs on the third frame.
                    fadeCounter += frameDelayMs;
                    if (fadeCounter >= outroDuration) endFade();
                    repaint();
                    serviceRepaints();
                    break;
                }
                case STATE_INFO_TEXT: {
                    // Only textPanelMode values 0 and 2 scroll the panel. These states call repaint
                    // without serviceRepaints, so painting is not forced within the frame.
                    if (textPanelMode == 2 || textPanelMode == 0) introPanel.tickScroll();
                    repaint();
                    break;
                }
                case STATE_HELP_TEXT: {
                    if (textPanelMode == 2 || textPanelMode == 0) confirmDialog.tickScroll();
                    repaint();
                    break;
                }
                case STATE_WORLD_MAP: {
                    updateCursor();
                    repaint();
                    serviceRepaints();
                    break;
                }
                default:
                    break;
            }
            // Skipped once state is -1, so nothing is drawn after exit is requested.
            if (state != -1) repaintNow();
            frameTimeMs = System.currentTimeMillis() - frameStartMs;
            // 等待本帧用满 frameDelayMs 毫秒
            while (System.currentTimeMillis() - now < frameDelayMs) Thread.yield();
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
    public static void drawImageIfLoaded(Graphics g, Image picture, int x, int y) {
        if (picture != null) g.drawImage(picture, x, y, 20);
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
                    if (swap == GameCanvas.maskColor) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.maskColor) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.maskColor) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.maskColor) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.maskColor) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.maskColor) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.maskColor) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.maskColor) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.maskColor) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.maskColor) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.maskColor) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.maskColor) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.maskColor) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.maskColor) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.maskColor) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.maskColor) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.maskColor) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.maskColor) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
                if (x2 >= end) break;
                if (x2 < end) {
                    swap = pixels[rw + x2];
                    if (swap == GameCanvas.maskColor) swap = 0;
                    if (pixels[rw + (w - x2 - 1)] == GameCanvas.maskColor) pixels[rw + (w - x2 - 1)] = 0;
                    pixels[rw + x2] = pixels[rw + (w - x2 - 1)];
                    pixels[rw + (w - x2 - 1)] = swap;
                    x2++;
                }
            }
            // 剩余像素逐个处理
            for (int i = end; i < mid; i++) {
                int tmp = pixels[rw + i];
                if (tmp == GameCanvas.maskColor) tmp = 0;
                if (pixels[rw + (w - i - 1)] == GameCanvas.maskColor) pixels[rw + (w - i - 1)] = 0;
                pixels[rw + i] = pixels[rw + (w - i - 1)];
                pixels[rw + (w - i - 1)] = tmp;
            }
        }
        drawImageIfLoaded(g, Image.createRGBImage(pixels, w, h, true), x, y);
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
            case ROTATE_90:
                image.getRGB(src, 0, imgW, 0, 0, imgW, imgH);
                for (int y = 0; y < imgH; y++)
                    for (int x = 0; x < imgW; x++)
                        dest[(imgW - 1 - x) * imgH + y] = src[y * imgW + x];
                image = Image.createRGBImage(dest, imgH, imgW, true);
                break;
            case ROTATE_180:
                image.getRGB(src, 0, imgW, 0, 0, imgW, imgH);
                for (int i = 0; i < imgW * imgH; i++)
                    dest[imgW * imgH - i - 1] = src[i];
                image = Image.createRGBImage(dest, imgW, imgH, true);
                break;
            case ROTATE_270:
                image.getRGB(src, 0, imgW, 0, 0, imgW, imgH);
                // Pixel (x, y) lands at (imgH-1-y, x), a clockwise turn; width and height swap
                // here too.
                for (int y = 0; y < imgH; y++)
                    for (int x = 0; x < imgW; x++)
                        dest[x * imgH + (imgH - 1 - y)] = src[y * imgW + x];
                image = Image.createRGBImage(dest, imgH, imgW, true);
                break;
            // 8192: 水平镜像（翻转左右）
            case FLIP_HORIZONTAL:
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
            case FLIP_VERTICAL:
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
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0;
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
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0; i++;
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0;
        }
        // 余下像素单独处理
        for (int i = pixels.length / 10 * 10; i < pixels.length; i++) {
            if (pixels[i] == GameCanvas.maskColor) pixels[i] = 0;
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
                // Pixels equal to GameCanvas.maskColor become 0, which has alpha 0 and is fully
                // transparent in the alpha-enabled RGB image.
                if (pixels[j] == GameCanvas.maskColor) pixels[j] = 0;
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
                if (pixels[idx] == GameCanvas.maskColor) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.maskColor) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.maskColor) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.maskColor) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.maskColor) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.maskColor) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.maskColor) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.maskColor) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.maskColor) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
                if (pixels[idx] == GameCanvas.maskColor) pixels[idx] = 0;
                else if (tinted) pixels[idx] = tintColor(pixels[idx], colorTint);
                idx++;
            }
            int rest = pixels.length / 10 * 10;
            for (int k = rest; k < pixels.length; k++) {
                if (pixels[k] == GameCanvas.maskColor) pixels[k] = 0;
                else if (tinted) pixels[k] = tintColor(pixels[k], colorTint);
            }
            results[i] = Image.createRGBImage(pixels, cellW, cellH, true);
            startCol -= cellW;
        }
        System.gc();
        return results;
    }
	String previousLevel;
	int contactSpriteId, probedTile;
	int groundType;
	String playerName2;
	String currentLevel;
	public boolean zoomedOut = true;

	public String[] cityMessages = { "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "" };
	public int[] cityScoreGoal = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	static Image upgradeImage;

	// scales each RGB channel by brightness/255 and makes the colour opaque
	public static int tintColor(int pixelColor, int brightness) {
		return 0xff000000
				| (((byte) (pixelColor >> 16) & 255) * brightness + 0 * (255 - brightness)) / 255 << 16
				| (((byte) (pixelColor >> 8) & 255) * brightness + 0 * (255 - brightness)) / 255 << 8
				| (((byte) pixelColor & 255) * brightness + 0 * (255 - brightness)) / 255;
	}

	/**
	 * A trailing '\n' is appended so the last line is always flushed; empty text yields one empty
	 * line. A line ends when its width reaches widthLimit or at a newline, and the newline itself
	 * is dropped. For example, "ab\ncd" gives "ab" and "cd".
	 */
	public static String[] wrapText(String text, int widthLimit) {
		int lineWidth = 0;
		int lineCount = 0;
		int start = 0;
		Vector lines = new Vector();
		final String paddedText = new StringBuffer().append(text).append('\n')
				.toString();
		for (int i = 0; i < paddedText.length(); i++) {
			if (GameCanvas.screenLevel == 1)
				lineWidth += GameCanvas.fontSmall.charWidth(paddedText.charAt(i));
			else
				lineWidth += GameCanvas.fontLarge.charWidth(paddedText.charAt(i));
			if ((lineWidth < widthLimit) && (paddedText.charAt(i) != '\n'))
				continue;
			lines.addElement(new String(paddedText.substring(start, i)));
			start = i;
			if (paddedText.charAt(i) == '\n')
				start += 1;
			lineCount++;
			lineWidth = 0;
		}
		final String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = ((String) lines.elementAt(i));
		}
		return result;
	}

	public void initState(boolean loadSavedGame) {
		int i = 0;
		armIds = new short[BAG_SLOT_COUNT];
		armLevels = new byte[BAG_SLOT_COUNT];
		armTypes = new byte[BAG_SLOT_COUNT];
		buttonIconIds = new short[gridCols];
		buttonIconPalette = new byte[gridCols];
		equipItemTypes = new byte[gridCols];
		for (i = 0; i < BAG_SLOT_COUNT; i++) {
			armIds[i] = -1;
			armLevels[i] = 0;
			armTypes[i] = -1;
		}
		for (i = 0; i < gridCols; i++) {
			buttonIconIds[i] = -1;
			buttonIconPalette[i] = 0;
			equipItemTypes[i] = 0;
		}
		player = null;
		player = new SkillEffect();
		player.mode = 1;
		this.expBase = levelThreshold();

		addItem((byte) 0, (byte) 1, false);
		addItem((byte) 0, (byte) 2, false);
		addItem((byte) 2, (byte) 1, false);
		for (i = 0; i < achieved.length; i++)
			achieved[i] = 0;
		for (i = 0; i < achieveState.length; i++)
			achieveState[i] = 0;
		achieveState[0] = 1;
		achieveState[1] = 1;
		// These must match the achieveState field initializer.
		achieveState[20] = 3;
		achieveState[21] = 4;

		// readSave overwrites every regionNames entry, so these only persist when no save is
		// loaded.
		regionNames[15] = "顾";
		regionNames[16] = "蓟";
		regionNames[17] = "夜郎";
		regionNames[18] = "洞庭";
		regionNames[19] = "台湾";
		// Defaults are set first, so a missing or unreadable save leaves a fresh state. Errors
		// opening or reading the store are ignored.
		if (loadSavedGame) {
			try {
				RecordStore store = RecordStore.openRecordStore(
						new StringBuffer().append("ZG3SAVE")
								.append(this.playerName2).toString(), true);
				readSave(store.getRecord(1));
				store.closeRecordStore();
			} catch (Exception e) {
			}
			System.gc();
		}

		System.gc();
	}

	/**
	 * Fields are read in exactly the order saveGame writes them, so adding, removing or reordering
	 * a field must be done in both methods. Any failure, such as a short record, is swallowed:
	 * fields read before it keep the saved values and the rest keep their current ones.
	 */
	public void readSave(byte[] data) {
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					data);
			DataInputStream dataInputStream = new DataInputStream(
					byteArrayInputStream);

			this.playerId = dataInputStream.readUTF();
			this.mapOffsetX = dataInputStream.readInt();
			this.mapOffsetY = dataInputStream.readInt();
			player.expLevel = dataInputStream.readInt();

			player.expPoints = dataInputStream.readInt();
			this.gold = dataInputStream.readInt();
			this.expBase = dataInputStream.readInt();
			player.hitPoints = dataInputStream.readInt();
			player.maxHitPoints = dataInputStream.readInt();
			player.magic = dataInputStream.readInt();
			player.maxMagic = dataInputStream.readInt();
			player.attack = dataInputStream.readInt();
			player.defenseStat = dataInputStream.readInt();
			player.stepPx = dataInputStream.readInt();
			player.agilityStat = dataInputStream.readInt();
			for (int i = 0; i < BAG_SLOT_COUNT; i++) {
				armIds[i] = dataInputStream.readByte();
				armLevels[i] = dataInputStream.readByte();
				armTypes[i] = dataInputStream.readByte();
			}

			for (int i = 0; i < gridCols; i++) {
				buttonIconIds[i] = dataInputStream.readByte();
				buttonIconPalette[i] = dataInputStream.readByte();
				equipItemTypes[i] = dataInputStream.readByte();
			}
			for (int i = 0; i < this.achieveState.length; i++)
				this.achieveState[i] = dataInputStream.readByte();

			for (int i = 0; i < this.cityScoreGoal.length; i++)
				this.cityScoreGoal[i] = dataInputStream.readInt();
			for (int i = 0; i < this.regionNames.length; i++)
				this.regionNames[i] = dataInputStream.readUTF();
			for (int i = 0; i < this.cityMessages.length; i++)
				this.cityMessages[i] = dataInputStream.readUTF();
			for (int i = 0; i < this.achieved.length; i++)
				this.achieved[i] = dataInputStream.readByte();
			dataInputStream.close();
			byteArrayInputStream.close();
			byteArrayInputStream = null;
			dataInputStream = null;
		} catch (Exception e) {
		}
	}

	// splits "key|value|key|value|" text into the two arrays
	private void splitPairs(String resourceName, int entries, String[] keys,
			String[] values) {
		String data = cachedResources.readText(resourceName);
		int cnt = 0;
		int lastCut = 0;

		for (int i = 0; i < data.length(); i++) {
			if (data.charAt(i) == '|') {
				if ((cnt % 2) == 0)
					keys[cnt / 2] = new String(data.substring(lastCut, i));
				else
					values[cnt / 2] = new String(data.substring(lastCut, i));
				cnt++;
				lastCut = i + 1;
			}
		}
	}

	public void saveGame() {
		if (player.hitPoints > 0) {
		} else {
			this.addHp(player.maxHitPoints);
		}

		flagBytes[3] = 1;
		saveSettings();
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;

		renameSave(new StringBuffer().append(this.playerName2).append(" ")
				.append(player.expLevel).append("级").toString(),
				this.playerName2);
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Record layout: UTF id, fifteen ints, 36 slots of three bytes, gridCols slots of
			// three bytes, then the achieveState, cityScoreGoal, regionNames, cityMessages and
			// achieved arrays. Array lengths are not stored, so changing any of them breaks
			// existing saves.
			dataOutputStream.writeUTF(this.playerId);
			dataOutputStream.writeInt(this.mapOffsetX);
			dataOutputStream.writeInt(this.mapOffsetY);
			dataOutputStream.writeInt(player.expLevel);

			dataOutputStream.writeInt(player.expPoints);
			dataOutputStream.writeInt(this.gold);
			dataOutputStream.writeInt(this.expBase);
			dataOutputStream.writeInt(player.hitPoints);
			dataOutputStream.writeInt(player.maxHitPoints);
			dataOutputStream.writeInt(player.magic);
			dataOutputStream.writeInt(player.maxMagic);
			dataOutputStream.writeInt(player.attack);
			dataOutputStream.writeInt(player.defenseStat);
			dataOutputStream.writeInt(player.stepPx);
			dataOutputStream.writeInt(player.agilityStat);
			for (int i = 0; i < BAG_SLOT_COUNT; i++) {
				// Only the low byte of each short is stored and it reads back signed, so ids must
				// stay within -128..127 to survive a save and load; the -1 empty marker does.
				dataOutputStream.writeByte(armIds[i]);
				dataOutputStream.writeByte(armLevels[i]);
				dataOutputStream.writeByte(armTypes[i]);
			}
			for (int i = 0; i < gridCols; i++) {
				dataOutputStream.writeByte(buttonIconIds[i]);
				dataOutputStream.writeByte(buttonIconPalette[i]);
				dataOutputStream.writeByte(equipItemTypes[i]);
			}
			for (int i = 0; i < this.achieveState.length; i++)
				dataOutputStream.writeByte(this.achieveState[i]);

			for (int i = 0; i < this.cityScoreGoal.length; i++)
				dataOutputStream.writeInt(this.cityScoreGoal[i]);
			for (int i = 0; i < this.regionNames.length; i++)
				dataOutputStream.writeUTF(this.regionNames[i]);
			for (int i = 0; i < this.cityMessages.length; i++)
				dataOutputStream.writeUTF(this.cityMessages[i]);
			for (int i = 0; i < this.achieved.length; i++)
				dataOutputStream.writeByte(this.achieved[i]);

			RecordStore store = RecordStore.openRecordStore(
					new StringBuffer().append("ZG3SAVE")
							.append(this.playerName2).toString(), true);
			// Record 1 is always the save. In a fresh store the first addRecord gets id 1, which
			// is the id readSave and setRecord use.
			if (store.getNumRecords() > 0)
				store.setRecord(1, byteArrayOutputStream.toByteArray(),
						0, byteArrayOutputStream.toByteArray().length);
			else
				store.addRecord(byteArrayOutputStream.toByteArray(),
						0, byteArrayOutputStream.toByteArray().length);

			dataOutputStream.close();
			byteArrayOutputStream.close();
			dataOutputStream = null;
			byteArrayOutputStream = null;
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void clearCaches() {
		sprites.removeAllElements();
		sprites = null;
		// A new Vector is used, so code still holding the old reference keeps an empty list.
		sprites = new Vector();
		kind0Frames = null;
		kind1Frames = null;
		kind2Frames = null;
		kind3Frames = null;
		kind0FrameRects = null;
		kind1FrameRects = null;
		kind2FrameRects = null;
		kind3FrameRects = null;
		kind0AnimRows = null;
		kind1AnimRows = null;
		kind2AnimRows = null;
		kind3AnimRows = null;
		kind0Layouts = null;
		kind1Layouts = null;
		kind2Layouts = null;
		kind3Layouts = null;
		System.gc();
	}

	private boolean recordExists(String storeName) {
		try {
			// Opening with create set means probing a missing name leaves an empty store behind
			// and returns false. The store is closed again, so that it can be deleted.
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			int n = rs.getNumRecords();
			rs.closeRecordStore();
			return n > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public int stringToInt(String text) {
		return parseIntSafe(text);
	}

	public String intToString(int value) {
		return String.valueOf(value);
	}

	/**
	 * Each threshold from level 4 up is derived from expBase, the previous threshold. For example,
	 * at expLevel 4 with expBase 1000 the result is 1000 * 180 / 105 = 1714. Level 15 matches the
	 * 10..15 branch first, so the 15..24 branch only applies from 16. Level 35 and above adds 5%.
	 */
	public int levelThreshold() {
		if (player.expLevel == 1)
			return 100;
		if (player.expLevel == 2)
			return 400;
		if (player.expLevel == 3)
			return 1000;
		if (player.expLevel > 3 && player.expLevel < 10)
			return expBase * (200 - (player.expLevel - 2) * 10) / 105;
		if (player.expLevel >= 10 && player.expLevel <= 15)
			return expBase * (180 - (player.expLevel - 5) * 10) / 105;
		if (player.expLevel >= 15 && player.expLevel < 25)
			return expBase * (150 - (player.expLevel - 10) * 5) / 102;
		if (player.expLevel >= 25 && player.expLevel < 35)
			return expBase * (130 - (player.expLevel - 19) * 2) / 105;
		return expBase * 105 / 100;
	}

	public void levelUp() {
		upgradeImage = resourceLoader.loadImage("/shengji.png");
		// Integer percent growth. For example, maxHitPoints 250 becomes 270; small values may not grow
		// at all, e.g. 10 * 105 / 100 = 10.
		player.maxHitPoints = player.maxHitPoints * 108 / 100;
		player.hitPoints = player.maxHitPoints;
		player.maxMagic = player.maxMagic * 105 / 100;
		if (player.maxMagic > 240)
			player.maxMagic = 240;
		player.attack = player.attack * 105 / 100;
		player.defenseStat = player.defenseStat * 105 / 100;
		player.agilityStat = player.agilityStat * 105 / 100;
		// The level is raised before levelThreshold runs, so the new threshold is computed for the
		// level just reached from the old expBase.
		player.expLevel++;
		expBase = levelThreshold();
		if (player.agilityStat > 100)
			player.agilityStat = 100;
		player.expPoints = 0;
		// Saving comes after every stat change so the record holds the new level. hitPoints was
		// just set to maxHitPoints, so saveGame's HP top-up is skipped whenever maxHitPoints is positive.
		saveGame();
		player.setState(SkillEffect.STATE_LEVEL_UP);
	}

	public void enterStage(String stageName) {

		clearMapImage();
		clearCaches();
		if (weatherParticles != null)
			weatherParticles = null;
		System.gc();
		currentMap = null;
		mapImage = null;
		tileScriptNames = null;
		clearCaches();
		mapData = null;
		if (this.cityImage != null)
			this.cityImage = null;
		cachedResources = null;
		System.gc();
		this.isBusy = false;
		this.hintShown = false;
		state = STATE_BATTLE_LOADING;
		releaseStageImages();
		cachedResources = null;
		resourceLoader = null;

		// -1 marks an empty equipment slot. Each slot maps its equipped id to a sheet variant from
		// 1 to 4. Unlisted ids keep the default: variant 1 for slots 0–2, but 0 for slot 3, which
		// loads the same x0.png as an empty slot.
		if (buttonIconIds[0] == -1) {
			player.sheetPak = null;
			player.wqFrames = null;
			System.gc();
			// The pack is held only while frames are cut from it, then released before the next
			// pack opens.
			player.sheetPak = new ResourcePack("/wt.pak", true);
			player.wqFrames = new Image[player.wqRects.length];
			player.loadWqFrames("/w1.png");
			player.sheetPak = null;
			System.gc();
		} else if (buttonIconIds[0] != -1) {
			player.sheetPak = null;
			player.sheetPak = new ResourcePack("/wt.pak", true);
			int sheetVariant = 1;
			if (buttonIconIds[0] == 15 || buttonIconIds[0] == 16
					|| buttonIconIds[0] == 17 || buttonIconIds[0] == -1)
				sheetVariant = 1;
			else if (buttonIconIds[0] == 18 || buttonIconIds[0] == 19
					|| buttonIconIds[0] == 20)
				sheetVariant = 2;
			else if (buttonIconIds[0] == 21 || buttonIconIds[0] == 22)
				sheetVariant = 3;
			else if (buttonIconIds[0] == 23 || buttonIconIds[0] == 24)
				sheetVariant = 4;

			player.wqFrames = null;
			System.gc();
			System.out.println(new StringBuffer().append("tt=").append(sheetVariant)
					.toString());
			player.wqFrames = new Image[player.wqRects.length];
			System.out.println(new StringBuffer().append("/w").append(sheetVariant)
					.append(".png").toString());
			player.loadWqFrames(new StringBuffer().append("/w").append(sheetVariant)
					.append(".png").toString());
			player.sheetPak = null;
			System.gc();
		}
		if (buttonIconIds[1] == -1) {
			player.sheetPak = null;
			player.touFrames = null;
			System.gc();
			player.sheetPak = new ResourcePack("/tt.pak", true);
			player.touFrames = new Image[player.touRects.length];
			player.loadTouFrames("/tou0.png");
			player.sheetPak = null;
			System.gc();
		} else if (buttonIconIds[1] != -1) {
			int sheetVariant = 1;
			if (buttonIconIds[1] == 45 || buttonIconIds[1] == 46
					|| buttonIconIds[1] == 47)
				sheetVariant = 1;
			else if (buttonIconIds[1] == 48 || buttonIconIds[1] == 49
					|| buttonIconIds[1] == 50)
				sheetVariant = 2;
			else if (buttonIconIds[1] == 51 || buttonIconIds[1] == 52)
				sheetVariant = 3;
			else if (buttonIconIds[1] == 53 || buttonIconIds[1] == 54)
				sheetVariant = 4;

			player.touFrames = null;
			player.sheetPak = null;
			System.gc();
			player.sheetPak = new ResourcePack("/tt.pak", true);
			player.touFrames = new Image[player.touRects.length];
			System.out.println(new StringBuffer().append("/tou").append(sheetVariant)
					.append(".png").toString());
			player.loadTouFrames(new StringBuffer().append("/tou").append(sheetVariant)
					.append(".png").toString());
			player.sheetPak = null;
			System.gc();
		}
		if (buttonIconIds[2] == -1) {
			player.sheetPak = null;
			player.yFrames = null;
			System.gc();
			player.sheetPak = new ResourcePack("/yt.pak", true);
			player.yFrames = new Image[player.yRects.length];
			player.loadYFrames("/y0.png");
			player.sheetPak = null;
			System.gc();

		} else if (buttonIconIds[2] != -1) {
			int sheetVariant = 1;
			if (buttonIconIds[2] == 75 || buttonIconIds[2] == 76
					|| buttonIconIds[2] == 77)
				sheetVariant = 1;
			else if (buttonIconIds[2] == 78 || buttonIconIds[2] == 79
					|| buttonIconIds[2] == 80)
				sheetVariant = 2;
			else if (buttonIconIds[2] == 81 || buttonIconIds[2] == 82)
				sheetVariant = 3;
			else if (buttonIconIds[2] == 83 || buttonIconIds[2] == 84)
				sheetVariant = 4;
			player.yFrames = null;
			player.sheetPak = null;
			System.gc();
			player.sheetPak = new ResourcePack("/yt.pak", true);
			player.yFrames = new Image[player.yRects.length];
			System.out.println(new StringBuffer().append("/y").append(sheetVariant)
					.append(".png").toString());
			player.loadYFrames(new StringBuffer().append("/y").append(sheetVariant)
					.append(".png").toString());
			player.sheetPak = null;
			System.gc();
		}
		if (buttonIconIds[3] == -1) {
			player.sheetPak = null;
			player.xFrames = null;
			System.gc();
			player.sheetPak = new ResourcePack("/xt.pak", true);
			player.xFrames = new Image[player.xRects.length];
			player.loadXFrames("/x0.png");
			player.sheetPak = null;
			System.gc();

		} else if (buttonIconIds[3] != -1) {
			int sheetVariant = 0;
			if (buttonIconIds[3] == 105 || buttonIconIds[3] == 106
					|| buttonIconIds[3] == 107)
				sheetVariant = 1;
			else if (buttonIconIds[3] == 108 || buttonIconIds[3] == 109
					|| buttonIconIds[3] == 110)
				sheetVariant = 2;
			else if (buttonIconIds[3] == 111 || buttonIconIds[3] == 112)
				sheetVariant = 3;
			else if (buttonIconIds[3] == 113 || buttonIconIds[3] == 114)
				sheetVariant = 4;
			player.xFrames = null;
			player.sheetPak = null;
			System.gc();
			player.sheetPak = new ResourcePack("/xt.pak", true);
			player.xFrames = new Image[player.xRects.length];
			System.out.println(new StringBuffer().append("/x").append(sheetVariant)
					.append(".png").toString());
			player.loadXFrames(new StringBuffer().append("/x").append(sheetVariant)
					.append(".png").toString());
			player.sheetPak = null;
			System.gc();
		}

		this.errorText = stageName;
		this.inputBuffer = stageName;
		cachedResources = new ResourcePack(stageName, true);
		loadImages();
	}

	/**
	 * Returns 0 until a map has set tileWidth, which avoids division by zero. For example, offsetX
	 * -50 with 16-pixel tiles gives column 3.
	 */
	public final int tileX() {
		if (tileWidth <= 0)
			return 0;
		return Math.abs(offsetX) / tileWidth;
	}

	public final int tileY() {
		if (tileHeight <= 0)
			return 0;
		return Math.abs(offsetY) / tileHeight;
	}

	public final int tileColumnSpan() {

		// One extra column is drawn unless the map's right edge lines up exactly with the screen
		// edge.
		if (((mapCols * tileWidth) + offsetX) == GameCanvas.screenWidth)
			return visibleTileCols;
		else
			return visibleTileCols + 1;
	}

	public final int tileRowSpan() {
		if (((mapRows * tileHeight) + offsetY) == GameCanvas.screenHeight)
			return visibleTileRows;
		else
			return visibleTileRows + 1;
	}

	public final byte tileAt(int x, int y, int layerIndex) {
		return tileValue((mapCols * y) + x, layerIndex);
	}

	/**
	 * Each cell takes two bytes, one per layer, after the header, so layerIndex must be 0 or 1.
	 * For example, with mapCols 10, cell (3, 2) on layer 1 is byte (23 * 2) + 1 + 4 = 51. A stored
	 * -128 stays negative after abs and the cast.
	 */
	public final byte tileValue(int dataIndex, int layerIndex) {
		// map data starts with a four-byte header: columns, rows, tile width, tile height
		return (byte) Math.abs(mapData[(dataIndex * 2) + layerIndex
				+ 4]);
	}

	public byte readByte() {
		byte result = mapData[mapReadPos];
		mapReadPos += 1;
		return result;
	}

	public void readBytes(byte[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = mapData[mapReadPos];
			mapReadPos += 1;
		}
	}

	public boolean loadMap(String mapFile, String mapName) {
		if (weatherParticles != null)
			weatherParticles = null;
		System.gc();
		currentMap = null;
		mapImage = null;
		tileScriptNames = null;
		clearCaches();
		mapData = null;
		if (this.cityImage != null)
			this.cityImage = null;
		System.gc();
		this.mapName = mapName;
		phase = 4;

		offsetY = 0;
		offsetX = 0;
		zoomedOut = true;
		previousLevel = currentLevel;

		tileScriptNames = null;
		clearCaches();

		loadCount = 0;

		// clearCaches has just emptied sprites, so the player is always the first sprite.
		sprites.addElement(player);

		player.reset();
		lastLevel = player.expLevel;

		// mapReadPos is the read cursor into mapData; it must be reset before parsing a new file.
		mapReadPos = 0;
		mapData = cachedResources.readBytes(mapFile);
		// The header bytes are signed, so columns, rows and tile sizes above 127 cannot be
		// encoded.
		mapCols = readByte();
		mapRows = readByte();
		tileWidth = readByte();
		tileHeight = readByte();

		mapTiles = new byte[mapCols][mapRows];
		tileGridB = new byte[mapCols][mapRows];
		// The file stores cells row by row, but the arrays are indexed [x][y].
		for (int y = 0; y < mapRows; y++) {
			for (int x = 0; x < mapCols; x++) {
				mapTiles[x][y] = (byte) Math.abs(mapData[mapReadPos]);
				mapReadPos++;
				tileGridB[x][y] = (byte) Math.abs(mapData[mapReadPos]);
				mapReadPos++;
			}
		}

		// item table: two-byte id, one-byte length, then the text bytes
		byte count = readByte();
		tileScriptNames = new String[count];
		tileScriptIds = new int[count];
		int j = 0;
		for (int i = 0; i < count; i++) {
			// Two-byte id, high byte first. The high byte is not masked, so ids with its top bit
			// set come out negative.
			int index = (readByte() << 8) | (readByte() & 255);
			byte length = readByte();
			tileScriptIds[j] = index;
			// Text uses the platform default encoding. Its length is a signed byte, so at most 127
			// bytes.
			String script = new String(mapData, mapReadPos, length);
			mapReadPos += length;
			tileScriptNames[j] = script;
			j++;
		}

		groundType = readByte();

		loadMapImage(mapName);

		mapImageCols = mapImage.getWidth() / tileWidth;
		currentMap = mapName;
		// Visible tile counts are rounded up. For example, a 176-pixel width with 24-pixel tiles
		// gives 7, which is bumped to 8.
		visibleTileCols = GameCanvas.screenWidth / tileWidth;
		visibleTileRows = GameCanvas.screenHeight / tileHeight;
		if ((visibleTileCols * tileWidth) != GameCanvas.screenWidth)
			visibleTileCols += 1;
		if ((visibleTileRows * tileHeight) != GameCanvas.screenHeight)
			visibleTileRows += 1;

		phase = 3;

		return true;
	}

	public void clearMapImage() {

		if (!player.alive)
			player.alive = true;

		if (mapImage != null)
			mapImage = null;
		System.gc();
	}

	public void loadMapImage(String mapName) {
		clearMapImage();

		mapImage = cachedResources.loadImage(mapName);
		System.gc();
	}

	public int indexOfItem(int item) {
		for (int i = 0; i < tileScriptIds.length; i++) {
			if (item == tileScriptIds[i]) {
				if (tileScriptNames[i] != null) {
					return i;
				}
			}
		}
		return -1;
	}

	public static boolean isSelectKey(int key) {
		// 53 is the code of the '5' key.
		if ((key == -6) || (key == 53) || (key == -5)) {
			return true;
		}
		return false;
	}

	private void tryInteract() {
		byte previous = player.animState;
		// Acts only while animState is 1 and the move is blocked.
		if (previous == 1 && !canMoveTo(player)) {
			if ((isReadyFlag) || tileBlocked) {
			} else if ((spriteById(contactSpriteId) != null)
					&& probedTile >= 0
					&& probedTile < (mapCols * mapRows)) {
				if (spriteById(contactSpriteId).iconName != null)
					loadText(cachedResources,
							spriteById(contactSpriteId).iconName);

				phase = 3;
				return;
			}

		}

	}

	/**
	 * When several slots hold id 0, only the last one is freed and refunded per call. The cleared
	 * slot gets the same empty markers initState uses.
	 */
	public void useHealingPotion() {
		int slot = -1;
		for (int i = 0; i < armIds.length; i++)
			if (armIds[i] == 0)
				slot = i;
		if (slot != -1) {
			this.addHp(getStat(armIds[slot], 4, armLevels[slot]));
			armIds[slot] = -1;
			armLevels[slot] = 0;
			armTypes[slot] = -1;
		}
	}

	public void useManaPotion() {
		int slot = -1;
		for (int i = 0; i < armIds.length; i++)
			if (armIds[i] == 2)
				slot = i;
		if (slot != -1) {
			this.addMana(getStat(armIds[slot], 6, armLevels[slot]));
			armIds[slot] = -1;
			armLevels[slot] = 0;
			armTypes[slot] = -1;
		}
	}
    /**
     * Equals the state whose keys keyPressed routes to infoPanel or activeMenu.
     */
    static final byte STATE_PAWN_SHOP_B = 57;
    boolean cityListReady;
    public int cityId;
    String smsNumber = "00000000";
    static byte returnState;

    /**
     * Sends one key press to whichever screen or dialog is current for state. While awaitingReply is set,
     * every key is dropped.
     */
    public void keyPressed(int keyCode) {
        int key = GameCanvas.mapKey(keyCode);
        if (awaitingReply) {
            return;
        }
        // -11 returns here, before any state sees it.
        if (key == -11) {
            return;
        }
        switch (state) {
            case STATE_BATTLE:
                switch (key) {
                    case -7:
                        bagMenu = createBagPanel(1);
                        bagMenu.activate();
                        lastState = state;
                        state = STATE_BAG;
                        break;
                    case -6:
                        mapMenu = new PagedGrid(null, battleMenuItems, 22, 100, battleMenuItems.length, 1, 55 + GameCanvas.menuCellWidthExtra);
                        mapMenu.showFrame = true;
                        mapMenu.activate();
                        mapMenu.setVisible(true);
                        lastState = state;
                        state = STATE_BATTLE_MENU;
                        break;
                    case -5:
                    case '5':
                        actionTriggered = true;
                        // A plain action needs the player not in stateByte 15 and no battle
                        // running. actionCount restarts at 0 and becomes 1 only when the player
                        // was idle.
                        if (player.animState != SkillEffect.STATE_LEVEL_UP && battle == null) {
                            actionCount = 0;
                            if (player.animState == SkillEffect.STATE_IDLE) {
                                player.setState(SkillEffect.STATE_NORMAL_ATTACK);
                                actionCount++;
                                lastActionTime = System.currentTimeMillis();
                            }
                        }
                        break;
                    case -4:
                    case '6':
                        rightHeld = true;
                        break;
                    case -3:
                    case '4':
                        leftHeld = true;
                        break;
                    case -2:
                    case '8':
                        downHeld = true;
                        break;
                    case -1:
                    case '2':
                        upHeld = true;
                        break;
                    case '#':
                        isPaused = true;
                        useManaPotion();
                        break;
                    case '*':
                        useHealingPotion();
                        break;
                    // Each skill needs a minimum level and enough magic, and that cost is
                    // paid only if the player is idle (stateByte 0). A busy player loses nothing
                    // and gets no message. Mana is checked before level, so when both are short
                    // only the mana message shows. Costs: '1' needs level 2 and 10, '3' level 7
                    // and 25, '7' level 12 and 35, '9' level 15 and 55.
                    case '1':
                        if (player.expLevel >= 2 && player.magic >= 10) {
                            // Skills '1' and '3' also wait until activeBattle and bottomDialog are
                            // both null. Skills '7' and '9' do not check them.
                            if (player.animState == SkillEffect.STATE_IDLE && activeBattle == null && bottomDialog == null) {
                                bingjianFrames = splitImageGrid(resourceLoader.loadImage("/bingjian.png"), 17, 48);
                                player.setState(SkillEffect.STATE_ICE_ARROW);
                                player.magic -= 10;
                            }
                        } else {
                            if (player.magic < 10) {
                                showMessageNoDelay("法力不足10", 1000, false);
                            } else if (player.expLevel < 2) {
                                showMessageNoDelay("等级不足，需要2级", 1000, false);
                            }
                        }
                        break;
                    case '3':
                        if (player.expLevel >= 7 && player.magic >= 25) {
                            if (player.animState == SkillEffect.STATE_IDLE && activeBattle == null && bottomDialog == null) {
                                bingjianFrames = splitImageGrid(resourceLoader.loadImage("/huojian.png"), 15, 48);
                                player.setState(SkillEffect.STATE_FIRE_ARROW);
                                player.magic -= 25;
                            }
                        } else {
                            if (player.magic < 25) {
                                showMessageNoDelay("法力不足25", 1000, false);
                            } else if (player.expLevel < 7) {
                                showMessageNoDelay("等级不足,需要7级", 1000, false);
                            }
                        }
                        break;
                    case '7':
                        if (player.expLevel >= 12 && player.magic >= 35) {
                            if (player.animState == SkillEffect.STATE_IDLE) {
                                jianFrames = splitImageGrid(resourceLoader.loadImage("/cjian.png"), 26, 11);
                                player.setState(SkillEffect.STATE_BEAM);
                                player.magic -= 35;
                            }
                        } else {
                            if (player.magic < 35) {
                                showMessageNoDelay("法力不足35", 1000, false);
                            } else if (player.expLevel < 12) {
                                showMessageNoDelay("等级不足,需要12级", 1000, false);
                            }
                        }
                        break;
                    case '9':
                        if (player.expLevel >= 15 && player.magic >= 55) {
                            if (player.animState == SkillEffect.STATE_IDLE) {
                                // These images are loaded into static fields, so they stay loaded
                                // after this state changes.
                                levelUpIconA = resourceLoader.loadImage("/t0.png");
                                frameImage = resourceLoader.loadImage("/wu.png");
                                cursorImage = resourceLoader.loadImage("/shuang.png");
                                levelUpIconD = resourceLoader.loadImage("/zhan.png");
                                effectSprites = splitImageGrid(resourceLoader.loadImage("/jianyu.png"), 9, 35);
                                player.setState(SkillEffect.STATE_ARROW_RAIN);
                                player.magic -= 55;
                            }
                        } else {
                            if (player.magic < 55) {
                                showMessageNoDelay("法力不足55", 1000, false);
                            } else if (player.expLevel < 15) {
                                showMessageNoDelay("等级不足,需要15级", 1000, false);
                            }
                        }
                        break;
                }
                break;
            // Any key leaves this screen for phase 3 and state 11.
            case 12:
                phase = 3;
                state = STATE_BATTLE;
                break;
            case STATE_MESSAGE:
                if (key == -5 || key == -6 || key == -7 || key == -11) {
                    closeMessageBox();
                }
                break;
            case STATE_MAP_PAUSE_MENU:
                panelB.handleKey(key);
                if (key == -7 || key == -11) {
                    panelB = null;
                    state = lastState;
                }
                break;
            case STATE_BATTLE_MENU:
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
                        state = STATE_BATTLE_MENU;
                        mapMenu.activate();
                    }
                } else if (mapMenu != null && mapMenu.isActive()) {
                    mapMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        mapMenu = null;
                        state = STATE_BATTLE;
                    }
                }
                break;
            case STATE_CHARACTER_LIST:
                charSelectMenu.handleKey(key);
                if (key == -7 || key == -11) {
                    charSelectMenu = null;
                    state = STATE_MAIN_MENU;
                }
                break;
            case STATE_FORUM_MENU:
                forumMenu.handleKey(key);
                if (key == -7) {
                    state = STATE_MAP_PAUSE_MENU;
                    forumMenu = null;
                }
                break;
            case STATE_INFO_MENU:
                gameInfoMenu.handleKey(key);
                if (key == -7 || key == -11) {
                    gameInfoMenu = null;
                    System.gc();
                    state = STATE_MAIN_MENU;
                }
                break;
            case 42:
                if (key == -7 || key == -11) {
                    state = STATE_BATTLE;
                }
                break;
            case STATE_MENU_SETTINGS:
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
                        state = STATE_MAIN_MENU;
                    }
                }
                break;
            case STATE_MAP_SETTINGS:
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
                        state = STATE_MAP_PAUSE_MENU;
                        panelB.activate();
                    }
                }
                break;
            case STATE_CHARACTER_MENU:
                if (footerPanel != null && footerPanel.isActive()) {
                    footerPanel.handleKey(key);
                } else {
                    exitMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        exitMenu = null;
                        state = STATE_CHARACTER_LIST;
                        charSelectMenu.activate();
                    }
                }
                break;
            // Each key group hands the key to auctionBuyMenu only while it is active. Otherwise it falls
            // through the later groups and ends without effect. Back closes the bag whether or not
            // it was active.
            case STATE_AUCTION_BUY_LIST:
                switch (key) {
                    case -6:
                    case -5:
                    case -2:
                    case -1:
                    case '2':
                    case '5':
                    case '8':
                        if (auctionBuyMenu.isActive()) {
                            auctionBuyMenu.handleKey(key);
                            break;
                        }
                    case -4:
                    case '6':
                        if (auctionBuyMenu.isActive()) {
                            auctionBuyMenu.handleKey(key);
                            break;
                        }
                    case -3:
                    case '4':
                        if (auctionBuyMenu.isActive()) {
                            auctionBuyMenu.handleKey(key);
                            break;
                        }
                }
                if (key == -7 || key == -11) {
                    auctionBuyMenu = null;
                    state = STATE_WORLD_MAP;
                }
                break;
            case STATE_AUCTION_SELL:
                if (goldPanel != null && goldPanel.isActive()) {
                    // Key codes 48 to 57 are the digits '0' to '9', appended to the price. Typing
                    // 1, 2, 5 gives 125. The 9-digit cap keeps the largest entry, 999,999,999,
                    // below Integer.MAX_VALUE.
                    if (goldDigitCount < 9 && key >= 48 && key <= 57) {
                        armMoney = armMoney * 10 + (key - 48);
                        goldDigitCount = (byte) (goldDigitCount + 1);
                    }
                    // Confirm sends the sale and back cancels it. Both clear goldPanel and give
                    // focus back to auctionSellMenu.
                    if (key == -5 || key == -6) {
                        System.out.println("发布物品");
                        requestArmSale();
                        goldPanel = null;
                        auctionSellMenu.activate();
                    }
                    if (key == -7 || key == -11) {
                        goldPanel = null;
                        auctionSellMenu.activate();
                    }
                } else if (auctionSellMenu.isActive()) {
                    auctionSellMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        auctionSellMenu = null;
                        state = lastState;
                    }
                }
                break;
            // Any key discards the city menus and returns to the map state 70.
            case STATE_STATUS_VIEW:
                if (cityMenu != null) {
                    cityMenu = null;
                }
                if (cityDialog != null) {
                    cityDialog = null;
                }
                state = STATE_WORLD_MAP;
                break;
            case STATE_DIALOGUE:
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
            case STATE_BAG:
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
                        if (lastState == STATE_WORLD_MAP) {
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
            case STATE_PAWN_SHOP:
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
            case STATE_AUCTION_MENU:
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
                        state = STATE_WORLD_MAP;
                    }
                } else if (shopMenu != null && shopMenu.isActive()) {
                    shopMenu.handleKey(key);
                    if (key == -7 || key == -11) {
                        shopMenu = null;
                        state = lastState;
                    }
                }
                break;
            case STATE_WORLD_MAP:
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
                        popupMenu.reset();
                        popupMenu.activate();
                        break;
                    case -6: {
                        if (popupMenu != null && popupMenu.isActive()) {
                            popupMenu.handleKey(key);
                            break;
                        }
                        // The pause menu gets a fresh array rather than the static mapPauseMenuItems
                        // itself.
                        String[] items = new String[mapPauseMenuItems.length];
                        for (int i = 0; i < mapPauseMenuItems.length; i++) {
                            items[i] = mapPauseMenuItems[i];
                        }
                        panelB = new PagedGrid(null, items, 22, 100, mapPauseMenuItems.length, 1, 55 + GameCanvas.menuCellWidthExtra);
                        panelB.centerY();
                        panelB.activate();
                        panelB.setVisible(true);
                        lastState = state;
                        state = STATE_MAP_PAUSE_MENU;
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
                                openPawnShop();
                            } else if (achieveState[animCount] == 4) {
                                if (!playerId.equals("0")) {
                                    openAuctionMenu();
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
                                    loadImages();
                                    // Playback is stopped before the pack loads only when
                                    // flagBytes[0] is 1.
                                    if (flagBytes[0] == 1) {
                                        this.hud.stopPlayback();
                                    }
                                    enterStage("/" + animStep + ".pak");
                                    loadText(cachedResources, "/" + (animCount + 1) + ".s");
                                } else if (!playerId.equals("0")) {
                                    cityId = animCount;
                                    showMessageNoDelay("下载城市属性", 1000, false);
                                    requestCityInfo();
                                } else if (playerId.equals("0")) {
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
                        rightHeld = true;
                        break;
                    case -3:
                    case '4':
                        if (popupMenu != null && popupMenu.isActive()) {
                            popupMenu.handleKey(key);
                            break;
                        }
                        leftHeld = true;
                        break;
                    case -2:
                    case '8':
                        downHeld = true;
                        break;
                    case -1:
                    case '2':
                        upHeld = true;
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
                        if (checkAndSendSms(3)) {
                            addItem((byte) 0, (byte) 5, false);
                            addItem((byte) 0, (byte) 5, false);
                            addItem((byte) 0, (byte) 5, false);
                            break;
                        }
                        state = returnState;
                        repaintNow();
                        showMessage("物品栏不够3个空间", 1000, false);
                        break;
                    case '2':
                        if (checkAndSendSms(3)) {
                            addItem((byte) 2, (byte) 5, false);
                            addItem((byte) 2, (byte) 5, false);
                            addItem((byte) 2, (byte) 5, false);
                            break;
                        }
                        state = returnState;
                        repaintNow();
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
                        if (checkAndSendSms(1)) {
                            addItem((byte) 4, (byte) 5, false);
                            break;
                        }
                        state = returnState;
                        repaintNow();
                        showMessage("物品栏不够1个空间", 1000, false);
                        break;
                    // Unlike the other purchases, this one leaves state unchanged.
                    case '5':
                        if (sendSms(smsNumber, serialPrefix + "010" + serialSuffix)) {
                            showPublishAnnouncement();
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
                        player.deathTimer = 0;
                        break;
                    case '*': {
                        if (sendSms(smsNumber, serialPrefix + "070" + serialSuffix)) {
                            player.hitPoints = player.maxHitPoints;
                            state = 11;
                            break;
                        }
                        // No revive: the player dies and loses one random item from the bag
                        player.setState(SkillEffect.STATE_BLINK);
                        state = 59;
                        hintShown = false;
                        player.deathTimer = 0;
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
                                httpClient.load((lanUrlZgws + "j=" + "28" + "&c=10&name=" + HttpDownloader.encodeParam(playerName2) + "&nei="
                                        + HttpDownloader.encodeParam(playerName2 + "拍卖了一个" + fleeFlag + "级" + itemNames[goodsIndex]
                                        + "大家快来买！")).trim());
                            } else {
                                httpClient.load((backupServerUrl2 + "j=" + "28" + "&c=10&name=" + HttpDownloader.encodeParam(playerName2) + "&nei="
                                        + HttpDownloader.encodeParam(playerName2 + "拍卖了一个" + fleeFlag + "级" + itemNames[goodsIndex]
                                        + "大家快来买！")).trim());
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
                            requestPlayerInfo();
                        }
                        break;
                }
                break;
            case STATE_INFO_TEXT:
                // Keys reach the panel only when textPanelMode is 0 or 2. serviceRepaints makes the
                // repaint finish before this method returns.
                if (textPanelMode == 2 || textPanelMode == 0) {
                    introPanel.handleKey(key);
                    if (key == -7 || key == -11) {
                        introPanel = null;
                        state = STATE_INFO_MENU;
                    }
                }
                repaint();
                serviceRepaints();
                break;
            case STATE_HELP_TEXT:
                if (textPanelMode == 2 || textPanelMode == 0) {
                    confirmDialog.handleKey(key);
                    if (key == -7 || key == -11) {
                        confirmDialog = null;
                        state = lastState;
                    }
                }
                repaint();
                serviceRepaints();
                break;
            case STATE_MAIN_MENU:
                switch (key) {
                    case -6:
                    case -5:
                    case '5':
                        // cursorX picks the main menu entry: 0 character select, 1 game info, 2
                        // settings, 3 exit.
                        switch (cursorX) {
                            case 0:
                                openCharacterSelect();
                                state = STATE_CHARACTER_LIST;
                                break;
                            case 1: {
                                int length = gameInfoItems.length;
                                String[] items = new String[length];
                                for (int i = 0; i < length; i++) {
                                    items[i] = gameInfoItems[i];
                                }
                                gameInfoMenu = new PagedGrid(null, items, 22, 100, length, 1, 53 + GameCanvas.menuCellWidthExtra);
                                gameInfoMenu.centerY();
                                gameInfoMenu.activate();
                                gameInfoMenu.setVisible(true);
                                state = STATE_INFO_MENU;
                                break;
                            }
                            case 2: {
                                int length = settingsItems.length;
                                String[] items = new String[length];
                                for (int i = 0; i < length; i++) {
                                    items[i] = settingsItems[i];
                                }
                                alertDialog = new PagedGrid(null, items, 22, 100, length, 1, 100 + GameCanvas.settingsCellWidthExtra);
                                updateOptionLabels();
                                alertDialog.centerY();
                                alertDialog.activate();
                                alertDialog.setVisible(true);
                                state = STATE_MENU_SETTINGS;
                                break;
                            }
                            // Exit releases the player and sets state -1, then returns at once,
                            // skipping the repaint below.
                            case 3:
                                if (flagBytes[0] == 1) {
                                    this.hud.stopPlayback();
                                }
                                this.hud.release();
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
            // Any key ends the intro cutscene and opens the main menu.
            case STATE_INTRO:
                releaseIntroImages();
                resetForMenu();
                break;
        }
    }

    public static boolean attackDown;
    public static boolean isDefending;
    public static boolean useSkill;
    public static boolean moveLeft;
    public static boolean openInventory;
    public static boolean isPressed;

    public void loadStage() {
        this.cityId = this.animCount;
        // Pick the resource pack that holds this stage's graphics
        if (animCount != 19 && animCount != 4 && animCount != 6 && animCount != 11 && animCount != 12) {
            if (animCount != 17 && animCount != 14) {
                if (animCount != 2 && animCount != 18 && animCount != 10) {
                    if (animCount != 3 && animCount != 16 && animCount != 9) {
                        if (animCount != 7 && animCount != 15 && animCount != 13) {
                            // Ids outside these lists (such as 0, 1 or above 19) leave animStep as
                            // the previous stage set it.
                            if (animCount == 5 || animCount == 8) {
                                this.animStep = 6;
                            }
                        } else {
                            this.animStep = 5;
                        }
                    } else {
                        this.animStep = 4;
                    }
                } else {
                    this.animStep = 3;
                }
            } else {
                this.animStep = 2;
            }
        } else {
            this.animStep = 1;
        }
        this.loadImages();
        System.out.println("/" + (this.animCount + 1) + ".s");
        if (GameScreen.flagBytes[0] == 1) {
            this.hud.stopPlayback();
        }
        // The pack number comes from the groups above, while the text file is animCount + 1. For
        // example, animCount 4 loads "/1.pak" then "/5.s".
        this.enterStage("/" + this.animStep + ".pak");
        this.loadText(cachedResources, "/" + (this.animCount + 1) + ".s");
    }


    //keyReleased() — Handles key release events.
    protected void keyReleased(int keyCode) {
        int action = GameCanvas.mapKey(keyCode);
        // Every held flag and pressCount reset on any release, so letting go of one key also ends
        // moves held through another.
        isPressed = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        openInventory = false;
        isBusy = false;
        pressCount = 0;
        switch (action) {
            case -4:
            case 54:
                rightHeld = false;
                return;
            case -3:
            case 52:
                leftHeld = false;
                return;
            case -2:
            case 56:
                downHeld = false;
                return;
            case -1:
            case 50:
                upHeld = false;
                return;
            case 35:
                isPressed = false;
                return;
            case 42:
                openInventory = false;
                return;
            case 49:
                upHeld = false;
                leftHeld = false;
                return;
            case 51:
                upHeld = false;
                rightHeld = false;
                return;
            case 55:
                downHeld = false;
                leftHeld = false;
                return;
            case 57:
                downHeld = false;
                rightHeld = false;
                return;
            default:
                return;
        }
    }

    public void openAuctionMenu() {
        this.shopMenu = new PagedGrid(null, auctionMenuItems, 30, 30, auctionMenuItems.length, 1, 80);
        this.shopMenu.activate();
        this.shopMenu.align = 1;
        // The previous state is saved before switching so closing the menu can return to it.
        lastState = state;
        state = STATE_AUCTION_MENU;
    }

    public void openPawnShop() {
        this.activeMenu = createBagPanel(1);
        this.activeMenu.activate();
        lastState = state;
        state = STATE_PAWN_SHOP;
    }

    private int applyRandomVariance(int base, int percent, int range) {
        // Subtracting a remainder that can be negative gives a factor in (percent - range, percent
        // + range). For example, base 200, percent 100 and range 10 give 182..218. A range of 0
        // throws ArithmeticException, and the abs keeps a negative base from flipping the sign.
        return Math.abs((base * (percent + (GameCanvas.random.nextInt() % range))) / 100);
    }

    public void clampHealth() {
        // Only negative health is clamped and moves to state 79; health of exactly 0 leaves state
        // unchanged.
        if (player.hitPoints < 0) {
            player.hitPoints = 0;
            System.out.println("uuuuu");
            state = 79;
        }
    }

    public String[] getStatusLines() {
        return new String[]{"等级：" + player.expLevel, "生命：" + player.hitPoints + "/" + player.maxHitPoints, "气力：" + player.magic + "/" + player.maxMagic, "攻击：" + player.attack, "防御：" + player.defenseStat, "敏捷：" + player.agilityStat};
    }
     /**
      * Indexed by animCount in the header menu; gold must be at least the entry for the purchase
      * request to be sent.
      */
     public short[] cityAttackCost = {0,0,10,10,20,20,40,40,80,120,160,240,320,480,640,960,1280,1800,2560,3000,0,0};

    // Handles the selection events of every menu and dialog shown by this screen.
	public void onMenuAction( Object source, int eventType, int itemIndex ) {
        // Menus are told apart by reference. Setting a field to null both closes that menu and
        // stops later events from matching it.
        if ( source == headerPanel ) {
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
        } else if ( source == cashWidget ) {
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
                state = STATE_WORLD_MAP;
                break;
            }
            }
        } else if ( source == popupMenu ) {
            switch ( popupMenu.getSelectedIndex() ) {
            case 0: {
                final String[] statusStrs = getStatusLines();
                cityMenu = new PagedGrid( "", statusStrs, 28, 15, 6, 1, 120 );

                state = STATE_STATUS_VIEW;
                popupMenu = null;
                break;
            }

            case 1: {
                equipMenu = createEquipPanel();
                bagMenu = createBagPanel( 0 );
                bagMenu.activate();
                // The state before the bag opened is kept in lastState; a lastState of 11 later
                // limits which bag items can be used.
                lastState = state;
                state = STATE_BAG;
                popupMenu = null;
                break;
            }

            case 2: {
                cityDialog = new PagedGrid( "", arrowNames, 28, 40, 4, 1, 120 );

                cityDialog.centerX();
                cityDialog.centerY();
                state = STATE_STATUS_VIEW;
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
        } else if ( source == auctionBuyMenu ) {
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
                if ( ( emptyBoxIndex != -1 ) && ( gold >= boxCosts[ auctionBuyMenu.getSelectedIndex() ] ) ) {
                	// these items can only be bought with an exchange voucher (item 4) in the bag
                	if ( ( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==13) || (boxItemCodes[auctionBuyMenu.getSelectedIndex()]==14 )|| (boxItemCodes[auctionBuyMenu.getSelectedIndex()]==23 )||
                			(boxItemCodes[auctionBuyMenu.getSelectedIndex()]==24)|| (boxItemCodes[auctionBuyMenu.getSelectedIndex()]==33) ||(boxItemCodes[auctionBuyMenu.getSelectedIndex()]==34) ||
                			( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==43) || (boxItemCodes[auctionBuyMenu.getSelectedIndex()]==44) || (boxItemCodes[auctionBuyMenu.getSelectedIndex()]==53) ||
                			(boxItemCodes[auctionBuyMenu.getSelectedIndex()]==54) ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==63) || (boxItemCodes[auctionBuyMenu.getSelectedIndex()]==64) ||
                			( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==73) ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==74) ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==83) ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==84) ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==93) ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==94) ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==103) ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==104)  ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==113) ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==114)  ||( boxItemCodes[auctionBuyMenu.getSelectedIndex()]==123)||(boxItemCodes[auctionBuyMenu.getSelectedIndex()]==124) ) {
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
                            selectedArmId = boxPrices[ auctionBuyMenu.getSelectedIndex() ];

                            requestArmInfo();
                        } else {
                            showMessageNoDelay( "\u9700\u8981\u5151\u6362\u5377", 1000, false );
                            auctionBuyMenu = null;
                        }
                    } else {
                        System.out.println( "buy=" + selectedArmId );

                        selectedArmId = boxPrices[ auctionBuyMenu.getSelectedIndex() ];

                        requestArmInfo();
                    }
                } else if ( emptyBoxIndex == -1 ) {
                    showMessageNoDelay( "\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false );
                    auctionBuyMenu = null;
                } else if ( gold < boxCosts[ auctionBuyMenu.getSelectedIndex() ] ) {
                    showMessageNoDelay( "\u91d1\u94b1\u4e0d\u8db3\uff01", 1000, false );
                    auctionBuyMenu = null;
                }
            } else {
                cursorIndex++;
                requestArmyList();
            }
        } else if ( source == auctionSellMenu && armIds[ auctionSellMenu.getSelectedIndex() ] >= 0 ) {
            byte classIndex = 0;
            // Types 1 to 12 cycle through classes 1, 2 and 3, so class = (type - 1) % 3 + 1. For
            // example, type 8 gives 7 % 3 + 1 = 2. Type 0 takes its class from getStat, and any
            // other type keeps 0.
            if ( ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 1 ) || ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 4 ) || ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 7 ) || ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 10 ) ) {
                classIndex = 1;
            } else if ( ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 2 ) || ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 5 ) || ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 8 ) || ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 11 ) ) {
                classIndex = 2;
            } else if ( ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 3 ) || ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 6 ) || ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 9 ) || ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 12 ) ) {
                classIndex = 3;
            } else if ( armTypes[ auctionSellMenu.getSelectedIndex() ] == 0 ) {
                classIndex = ( byte ) getStat( armIds[ auctionSellMenu.getSelectedIndex() ], 2, 0 );
            }

            // num indexes classNames, which has four entries, so the value from getStat must be 0
            // to 3.
            String[] pricePanelLabels = { "" + armLevels[ auctionSellMenu.getSelectedIndex() ] + "\u7ea7" + itemNames[ armIds[ auctionSellMenu.getSelectedIndex() ] ] + " " + classNames[
                    classIndex ] };
            goldPanel = new PagedGrid( "\u5356\u51fa\u4ef7\u683c", pricePanelLabels, 0, 60, 1, 1, 150 );

            goldPanel.activate();
            // The digit count and amount start at 0 for each newly opened price panel.
            goldDigitCount = 0;

            armMoney = 0;
        } else if ( source == confirmMenu ) {
            try {
                switch ( confirmMenu.getSelectedIndex() ) {
                case 0: {
                    final short movedId = buttonIconIds[equipMenu.getSelectedIndex()];

                    final byte movedLevel = buttonIconPalette[equipMenu.getSelectedIndex()];
                    final byte movedType = equipItemTypes[equipMenu.getSelectedIndex()];
                    final Image movedImage = equipMenu.images[equipMenu.getSelectedIndex()];

                    int freeSlot = -1;
                    for ( int aa = 0; aa < armIds.length; aa++ ) {
                        System.out.println( "armbox[aa] =" + armIds[ aa ] );

                        if ( armIds[ aa ] == -1 ) {
                            freeSlot = aa;
                            break;
                        }
                    }

                    System.out.println( "boxpos1=" + freeSlot );
                    // With a full bag the item stays equipped and both menus are closed. equipMenu
                    // is then null, which the check below allows for.
                    if ( freeSlot == -1 ) {
                        showMessageNoDelay( "\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false );
                        confirmMenu = null;
                        equipMenu = null;
                        System.gc();
                    } else {
                        // The item's stat gains are removed before it leaves the equipment slot,
                        // using the id and level still held in the locals.
                        addStatGains( movedId, -1, movedLevel );

                        // The bag cell and the equipment slot are written as a set: id, level,
                        // type and image move together. A cleared equipment slot is id -1, level
                        // 0, type 0 and a null image.
                        armIds[freeSlot] = movedId;
                        armLevels[freeSlot] = movedLevel;
                        armTypes[freeSlot] = movedType;

                        bagMenu.images[ freeSlot ] = movedImage;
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
        } else if ( source == equipMenu ) {
            // eventType -2 hands focus to the bag. Unequipping is refused while lastState is 11,
            // and only slots holding an item (id >= 0) open the confirm menu.
            if ( eventType == -2 ) {
                bagMenu.activate();
            } else if ( ( eventType >= 0 ) && ( lastState != STATE_BATTLE ) ) {
                if ( buttonIconIds[equipMenu.getSelectedIndex()] >= 0 ) {
                    confirmMenu = new PagedGrid( null, unequipActions, 30, 40, unequipActions.length, 1, 60 );

                    confirmMenu.align = 1;
                    confirmMenu.activate();
                }
            }
        } else if ( source == bagMenu ) {
            // eventType -1 hands focus back to the equipment panel.
            if ( eventType == -1 ) {
                if ( equipMenu != null ) {
                    equipMenu.activate();
                }
            } else if ( eventType >= 0 ) {
                if ( lastState != STATE_BATTLE ) {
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
        } else if ( source == discardConfirmMenu ) {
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
        } else if ( source == bottomInfoPanel ) {
            switch ( bottomInfoPanel.getSelectedIndex() ) {
            case 0: {
                try {
                    // The action is chosen by the text of the first label, so these strings must
                    // match that label exactly.
                    if ( bottomInfoPanel.labels[0].equals("\u88c5\u5907") ) {
                        final short movedId = armIds[bagMenu.getSelectedIndex()];

                        final byte movedLevel = armLevels[bagMenu.getSelectedIndex()];
                        final byte movedType = armTypes[bagMenu.getSelectedIndex()];
                        final Image movedImage = bagMenu.images[ bagMenu.getSelectedIndex() ];

                        System.out.println( "armboxtype[rolearmbox.getIndex()]=" + armTypes[ bagMenu.getSelectedIndex() ] );

                        // Wearable types map to equipment slots by slot = (type - 2) / 3: type 2
                        // goes to slot 0, 5 to 1, 8 to 2 and 11 to 3. Any other type cannot be
                        // worn.
                        if ( armTypes[ bagMenu.getSelectedIndex() ] == 2 ) {
                            // An empty slot (id -1) takes the item and empties its bag cell;
                            // otherwise the bag item and the worn item swap places.
                            if ( buttonIconIds[0] == -1 ) {
                                buttonIconIds[0] = movedId;
                                buttonIconPalette[0] = movedLevel;
                                equipItemTypes[0] = movedType;
                                equipMenu.images[0] = movedImage;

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
                                buttonIconIds[0] = movedId;
                                buttonIconPalette[0] = movedLevel;
                                equipItemTypes[0] = movedType;

                                equipMenu.images[0] = movedImage;

                                addStatGains( buttonIconIds[0], 1, buttonIconPalette[0] );
                            }
                        } else if ( armTypes[ bagMenu.getSelectedIndex() ] == 5 ) {
                            if ( buttonIconIds[1] == -1 ) {
                                buttonIconIds[1] = movedId;
                                buttonIconPalette[1] = movedLevel;
                                equipItemTypes[1] = movedType;
                                equipMenu.images[1] = movedImage;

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
                                buttonIconIds[1] = movedId;
                                buttonIconPalette[1] = movedLevel;
                                equipItemTypes[1] = movedType;
                                equipMenu.images[1] = movedImage;

                                addStatGains( buttonIconIds[1], 1, buttonIconPalette[1] );
                            }
                        } else if ( armTypes[ bagMenu.getSelectedIndex() ] == 8 ) {
                            if ( buttonIconIds[2] == -1 ) {
                                buttonIconIds[2] = movedId;
                                buttonIconPalette[2] = movedLevel;
                                equipItemTypes[2] = movedType;
                                equipMenu.images[2] = movedImage;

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
                                buttonIconIds[2] = movedId;
                                buttonIconPalette[2] = movedLevel;
                                equipItemTypes[2] = movedType;
                                equipMenu.images[2] = movedImage;

                                addStatGains( buttonIconIds[2], 1, buttonIconPalette[2] );
                            }
                        } else if ( armTypes[ bagMenu.getSelectedIndex() ] == 11 ) {
                            if ( buttonIconIds[3] == -1 ) {
                                buttonIconIds[3] = movedId;
                                buttonIconPalette[3] = movedLevel;
                                equipItemTypes[3] = movedType;
                                equipMenu.images[3] = movedImage;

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
                                buttonIconIds[3] = movedId;
                                buttonIconPalette[3] = movedLevel;
                                equipItemTypes[3] = movedType;
                                equipMenu.images[3] = movedImage;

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
                        // Item 0 is turned into HP and item 2 into mana, both scaled by the
                        // item's level through getStat, and the cell is then emptied. Items 1, 3
                        // and 4 are refused, and any other id leaves the bag unchanged.
                        if ( armIds[ bagMenu.getSelectedIndex() ] == 0 ) {
                            addHp( getStat( armIds[ bagMenu.getSelectedIndex() ], 4, armLevels[ bagMenu.getSelectedIndex() ] ) );
                            armIds[bagMenu.getSelectedIndex()] = -1;
                            armLevels[bagMenu.getSelectedIndex()] = 0;
                            armTypes[bagMenu.getSelectedIndex()] = -1;

                            bagMenu.images[ bagMenu.getSelectedIndex() ] = null;
                        } else if ( armIds[ bagMenu.getSelectedIndex() ] == 2 ) {
                            addMana( getStat( armIds[ bagMenu.getSelectedIndex() ], 6, armLevels[ bagMenu.getSelectedIndex() ] ) );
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
                state = STATE_BAG;
                bagMenu.activate();
                bottomInfoPanel = null;
                repaintNow();
                break;
            }
            }
        } else if ( source == buyMenu ) {
            // The chosen entry of sortItems is stored in arrayIndex; sortIndex already holds the
            // buy type from the previous menu.
            arrayIndex = ( byte ) buyMenu.getSelectedIndex();

            requestArmyList();

            buyMenu = null;
        } else if ( source == buyTypeMenu ) {
            // sortIndex holds the index into buyTypeItems, not into sortItems.
            sortIndex = ( byte ) buyTypeMenu.getSelectedIndex();
            buyMenu = new PagedGrid( "\u6392\u5217\u65b9\u5f0f", sortItems, 30, 20, sortItems.length, 1, 100 );

            buyMenu.align = 1;
            buyMenu.activate();
            buyTypeMenu = null;
        } else if ( source == shopMenu ) {
            switch ( shopMenu.getSelectedIndex() ) {
            case 0: {
                buyTypeMenu = new PagedGrid( "\u8d2d\u4e70\u7c7b\u578b", buyTypeItems, 30, 20, buyTypeItems.length, 1, 80 );

                buyTypeMenu.align = 1;
                buyTypeMenu.activate();
                break;
            }

            case 1: {
                auctionSellMenu = createBagPanel( 1 );

                auctionSellMenu.activate();
                state = STATE_AUCTION_SELL;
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
        } else if ( source == activeMenu ) {
            if ( armIds[ activeMenu.getSelectedIndex()] >= 0 ) {
                showSellMenu( armIds[ activeMenu.getSelectedIndex()] );
            }
        } else if ( source == infoPanel ) {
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
        if ( source == netModeMenu ) {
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
        } else if ( source == forumMenu ) {
            switch ( forumMenu.getSelectedIndex() ) {
            case 0: {
                // requestType records which request was sent: 1 for getNotify, 3 for getMSG.
                requestType = REQUEST_NOTICE;
                if ( serverIndex == 0 ) {
                    // The game id in these requests is always "28", whatever server was stored in
                    // defaultGameId.
                    httpClient.load( ( lanUrlJhxq + "c=getNotify&j=" + "28" ).trim() );
                } else {
                    httpClient.load( ( backupServerUrl + "c=getNotify&j=" + "28" ).trim() );
                }

                forumMenu = null;
                panelB = null;
                state = STATE_BATTLE;
                break;
            }

            case 1: {
                requestType = REQUEST_FORUM_PAGE;
                if ( serverIndex == 0 ) {
                    // The two message requests differ only in the type parameter: 0 here and 1 for
                    // the last tab.
                    httpClient.load( ( lanUrlJhxq + "c=getMSG&j=" + "28" + "&type=0&rc=5&page=1" ).trim() );
                } else {
                    httpClient.load( ( backupServerUrl + "c=getMSG&j=" + "28" + "&type=0&rc=5&page=1" ).trim() );
                }

                forumMenu = null;
                panelB = null;
                state = STATE_BATTLE;
                break;
            }

            case 2: {
                showComposeForm();

                forumMenu = null;
                panelB = null;
                state = STATE_BATTLE;
                break;
            }

            case 3: {
                requestType = REQUEST_FORUM_PAGE;
                if ( serverIndex == 0 ) {
                    httpClient.load( ( lanUrlJhxq + "c=getMSG&j=" + "28" + "&type=1&rc=5&page=1" ).trim() );
                } else {
                    httpClient.load( ( backupServerUrl + "c=getMSG&j=" + "28" + "&type=1&rc=5&page=1" ).trim() );
                }

                forumMenu = null;
                panelB = null;
                state = STATE_BATTLE;
                break;
            }
            }
        } else if ( source == footerPanel ) {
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
            state = STATE_MAP_LOADING;
            exitMenu = null;
            footerPanel = null;
        } else if ( source == exitMenu ) {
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
                // resources and moves to state 36 with the list built anew.
                deleteSave( playerName2 );
                exitMenu = null;
                releaseResources();
                state = STATE_CHARACTER_LIST;
                openCharacterSelect();
                break;
            }
            }
        } else if ( source == charSelectMenu ) {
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
                hasSave = recordExists( "ZG3SAVE" + playerName2 );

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
                state = STATE_CHARACTER_MENU;
            }
        } else if ( source == alertDialog ) {
            switch ( itemIndex ) {
            case 0: {
                System.out.println( "op=" + flagBytes[0] );
                // After the toggle, the state goes back to whichever screen's images are loaded,
                // checked in order: mapBackground (47), chengImages (48), mapImage (19). If none
                // is loaded, the state is left unchanged.
                toggleMusic();
                updateOptionLabels();
                if ( mapBackground != null ) {
                    state = STATE_MENU_SETTINGS;
                    break;
                }

                if ( chengImages != null ) {
                    state = STATE_MAP_SETTINGS;
                    break;
                }

                if ( mapImage != null ) {
                    state = STATE_BATTLE_MENU;
                }

                break;
            }

            case 1: {
                // flagBytes[1] equal to 1 turns weather effects off; any other value turns it on.
                if ( flagBytes[1] == 1 ) {
                    setWeatherEnabled( false );
                } else {
                    setWeatherEnabled( true );
                }

                updateOptionLabels();
                if ( mapBackground != null ) {
                    state = STATE_MENU_SETTINGS;
                    break;
                }

                if ( chengImages != null ) {
                    state = STATE_MAP_SETTINGS;
                    break;
                }

                if ( mapImage != null ) {
                    state = STATE_BATTLE_MENU;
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
        } else if ( source == mapMenu ) {
            switch ( itemIndex ) {
            case 0: {
                mapMenu = null;
                state = STATE_BATTLE;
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
                lastState = STATE_BATTLE;
                state = STATE_HELP_TEXT;
                mapMenu = null;
                break;
            }

            case 2: {
                // settingsItems is copied so the dialog gets its own array rather than the static
                // one.
                final int settingsCount = settingsItems.length;
                final String[] settingsLabels = new String[settingsCount];
                for ( int j = 0; j < settingsCount; ++j ) {
                    settingsLabels[j] = settingsItems[j];
                }

                alertDialog = new PagedGrid( null, settingsLabels, 22, 12, settingsCount, 1, 100 + GameCanvas.settingsCellWidthExtra );
                updateOptionLabels();
                alertDialog.centerY();
                alertDialog.activate();
                alertDialog.setVisible( true );
                state = STATE_BATTLE_MENU;
                break;
            }

            case 3: {
                mapMenu = null;

                // flagBytes[3] is set to 1 before the game is saved and the map reloaded.
                flagBytes[3] = 1;
                saveGame();
                releaseResources();
                break;
            }
            }
        } else if ( source == panelB ) {
            switch ( itemIndex ) {
            case 0: {
                panelB = null;
                state = STATE_WORLD_MAP;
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
                state = STATE_FORUM_MENU;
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
                lastState = STATE_WORLD_MAP;
                state = STATE_HELP_TEXT;
                panelB = null;
                break;
            }

            case 4: {
                final int settingsCount = settingsItems.length;
                final String[] settingsLabels = new String[settingsCount];
                for ( int j = 0; j < settingsCount; ++j ) {
                    settingsLabels[j] = settingsItems[j];
                }

                alertDialog = new PagedGrid( null, settingsLabels, 22, 12, settingsCount, 1, 100 + GameCanvas.settingsCellWidthExtra );
                updateOptionLabels();
                alertDialog.centerY();
                alertDialog.activate();
                alertDialog.setVisible( true );
                state = STATE_MAP_SETTINGS;
                break;
            }

            case 5: {
                // The message is painted before saving starts, and the player is put in state 0
                // before saveGame runs.
                showMessage( "\u6b63\u5728\u4fdd\u5b58\u6570\u636e...", 2000, false );
                repaintNow();

                player.setState(SkillEffect.STATE_IDLE);
                saveGame();

                restart();
                break;
            }
            }
        } else if ( source == gameInfoMenu ) {
            switch ( itemIndex ) {
            case 0: {
                String[] introLines = wrapText( introTexts[0], GameCanvas.screenWidth - 20 );

                introPanel = new PagedGrid( null, introLines, -2, 5, 8, 1, GameCanvas.screenWidth );

                introPanel.enabled = false;
                introPanel.textColor = 0xFFFFFF;
                introPanel.showFrame = false;
                introPanel.clipped = true;
                // Intro pages use state 102, and the help page uses state 103.
                state = STATE_INFO_TEXT;
                break;
            }

            case 1: {
                String[] helpLines2 = wrapText( helpTexts[0], GameCanvas.screenWidth - 20 );

                confirmDialog = new PagedGrid( null, helpLines2, -2, 5, 8, 1, GameCanvas.screenWidth );

                confirmDialog.enabled = false;
                confirmDialog.textColor = 0xFFFFFF;
                confirmDialog.showFrame = false;
                confirmDialog.clipped = true;
                lastState = STATE_INFO_MENU;
                state = STATE_HELP_TEXT;
                break;
            }

            case 2: {
                String[] introLines2 = wrapText( introTexts[1], GameCanvas.screenWidth - 20 );

                introPanel = new PagedGrid( null, introLines2, -2, 5, 8, 1, GameCanvas.screenWidth );

                introPanel.enabled = false;
                introPanel.textColor = 0xFFFFFF;
                introPanel.showFrame = false;
                introPanel.clipped = true;
                state = STATE_INFO_TEXT;
                break;
            }
            }
        }
    }

    int tickCount;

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

    public void addHp(int amount) {
        // Capped at maxHitPoints; negative amounts are not floored.
        player.hitPoints += amount;
        if (player.hitPoints > player.maxHitPoints) {
            player.hitPoints = player.maxHitPoints;
        }
    }

    public void addAgility(int amount) {
        player.agilityStat += amount;
        if (player.agilityStat > player.maxAgility) {
            player.agilityStat = player.maxAgility;
        }
    }

    public void addMana(int amount) {
        player.magic += amount;
        // Capped at maxMagic, as in addAgility.
        if (player.magic >= player.maxMagic) {
            player.magic = player.maxMagic;
        }
    }

    public void addAttack(int amount) {
        player.attack += amount;
    }

    public void addDefense(int amount) {
        player.defenseStat += amount;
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
        GameMidlet.display.setCurrent(form);
    }

    public void showPublishAnnouncement() {
        Form form = new Form("\u53d1\u5e03\u516c\u544a");
        announcementField = new TextField("\u516c\u544a:", "", 20, TextField.ANY);
        form.append(announcementField);
        form.addCommand(cmdPublish);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        GameMidlet.display.setCurrent(form);
    }

    /**
     * 移动物体
     */
    public void updateMotion() {
        // Moves the marker by animDx/animDy each call until it reaches city animCount.
        animX += animDx;
        animY += animDy;
        // A horizontal speed of ±4 means arrival is tested on X only. The 10 px window is wider
        // than a 4 px step, so the marker cannot skip past it; it then snaps to the exact city
        // point and stops.
        if (animDx == 4 || animDx == -4) {
            if ((animX < cityX[animCount]) || (animX > (cityX[animCount] + 10))) {
                return;
            }
            animX = cityX[animCount];
            animY = cityY[animCount];
            animating = false;
            return;
        }
        if (((animDy == 4) || (animDy == -4)) && ((animY >= cityY[animCount]) && (animY <= (cityY[animCount] + 10)))) {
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
            if (cursorX2 > mapOffsetX + cityX[i] && cursorX2 < mapOffsetX + cityX[i] + 10 && cursorY2 > mapOffsetY + cityY[i] && cursorY2 < mapOffsetY + cityY[i] + 10) {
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
        if (upHeld) {
            if (cursorY2 > 10) {
                cursorY2 -= 4;
            } else if (mapOffsetY < 0) {
                mapOffsetY += 4;
            }
        } else if (downHeld) {
            // cur1Images[0] must be loaded before down or right movement.
            if (cursorY2 < GameCanvas.screenHeight - cur1Images[0].getHeight()) {
                cursorY2 += 4;
            } else if (mapOffsetY > -55) {
                mapOffsetY -= 4;
            }
        } else if (leftHeld) {
            if (cursorX2 > 10) {
                cursorX2 -= 4;
            } else if (mapOffsetX < 0) {
                mapOffsetX += 4;
            }
        } else if (rightHeld) {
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
        if (downHeld && player.animState != SkillEffect.STATE_LEVEL_UP && player.animState != SkillEffect.STATE_ARROW_RAIN) {
            // Outside state 13 a key scrolls the camera and puts the player in state 1.
            if (player.animState != SkillEffect.STATE_BEAM) {
                movePlayer(3);
                player.setState(SkillEffect.STATE_WALKING);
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

        if (upHeld && player.animState != SkillEffect.STATE_LEVEL_UP && player.animState != SkillEffect.STATE_ARROW_RAIN) {
            if (player.animState != SkillEffect.STATE_BEAM) {
                movePlayer(1);
                player.setState(SkillEffect.STATE_WALKING);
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
        if (rightHeld && player.animState != SkillEffect.STATE_LEVEL_UP && player.animState != SkillEffect.STATE_ARROW_RAIN) {
            if (player.animState != SkillEffect.STATE_BEAM) {
                movePlayer(2);
                player.setState(SkillEffect.STATE_WALKING);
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
        if (leftHeld && player.animState != SkillEffect.STATE_LEVEL_UP && player.animState != SkillEffect.STATE_ARROW_RAIN) {
            if (player.animState != SkillEffect.STATE_BEAM) {
                movePlayer(4);
                player.setState(SkillEffect.STATE_WALKING);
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

        // monsterKind 2 selects the shooting behaviour in the else branch; every other value
        // chases and melees.
        if (monster.monsterKind != 2) {
            if (monster.animState == 0) {
                // X distance is checked first, so Y is chased only when the monster is in the
                // player's tile column or more than 3 tiles away in X.
                if (tileDistX <= 3 && tileDistX > 0) {
                    if (monster.posX > player.posX) {
                        // With low hitPoints the monster moves away from the player at 1 px per
                        // step; e.g. maxHitPoints 30 means it flees at hitPoints 10 or less.
                        if (monster.hitPoints <= monster.maxHitPoints / 3) {
                            monster.setDirection(4);
                            monster.stepPx = 1;
                        } else {
                            monster.setDirection(2);
                        }
                    } else if (monster.posX < player.posX) {
                        if (monster.hitPoints <= monster.maxHitPoints / 3) {
                            monster.setDirection(2);
                            monster.stepPx = 1;
                        } else {
                            monster.setDirection(4);
                        }
                    }
                } else if (tileDistY <= 3 && tileDistY > 0) {
                    if (monster.posY > player.posY) {
                        if (monster.hitPoints <= monster.maxHitPoints / 3) {
                            monster.setDirection(1);
                            monster.stepPx = 1;
                        } else {
                            monster.setDirection(3);
                        }
                    } else if (monster.posY < player.posY) {
                        if (monster.hitPoints <= monster.maxHitPoints / 3) {
                            monster.setDirection(3);
                            monster.stepPx = 1;
                        } else {
                            monster.setDirection(1);
                        }
                    }
                }

                if (!canMoveTo(monster)) {
                    // With tileBlocked set and blocked clear, maybeStep tries a side step and the
                    // sprite moves only if that new heading is clear.
                    if (tileBlocked && !blocked) {
                        maybeStep(monster, 1);
                        if (canMoveTo(monster)) {
                            advanceSprite(monster);
                        }
                    } else {
                        if (blocked && player.animState != SkillEffect.STATE_WALKING) {
                            // Blocked monster attacks the player
                            if (monster.monsterKind != 0 && monster.monsterKind != 1) {
                                // nextInt() can be negative, so nextInt() % 10 spans -9..9; ">= 6"
                                // holds about 20% of the time, and the ">= 7" test below about
                                // 15%.
                                if (monster.monsterKind == 3 && GameCanvas.random.nextInt() % 10 >= 6) {
                                    monster.setState((byte) 1);
                                    // Player states 11 to 15 take no damage, but the monster has
                                    // already entered state 1.
                                    if (player.animState == SkillEffect.STATE_ICE_ARROW || player.animState == SkillEffect.STATE_FIRE_ARROW || player.animState == SkillEffect.STATE_BEAM
                                            || player.animState == SkillEffect.STATE_ARROW_RAIN || player.animState == SkillEffect.STATE_LEVEL_UP) {
                                        return false;
                                    }
                                    // Damage is the monster's attack minus the player's defenseStat when
                                    // that is positive, else 1; e.g. attack 5 and defenseStat 2 take 3
                                    // off hitPoints.
                                    if (monster.attack - player.defenseStat > 0) {
                                        player.hitPoints -= monster.attack - player.defenseStat;
                                        return false;
                                    }
                                    player.hitPoints -= 1;
                                    return false;
                                }
                                return false;
                            }
                            if (GameCanvas.random.nextInt() % 10 >= 7) {
                                monster.setState((byte) 1);
                                if (player.animState == SkillEffect.STATE_ICE_ARROW || player.animState == SkillEffect.STATE_FIRE_ARROW || player.animState == SkillEffect.STATE_BEAM
                                        || player.animState == SkillEffect.STATE_ARROW_RAIN || player.animState == SkillEffect.STATE_LEVEL_UP) {
                                    return false;
                                }
                                if (monster.attack - player.defenseStat > 0) {
                                    player.hitPoints -= monster.attack - player.defenseStat;
                                    return false;
                                }
                                player.hitPoints -= 1;
                                return false;
                            }
                            return false;
                        }
                        if (player.animState == SkillEffect.STATE_WALKING) {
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
                                        monster.direction = savedDirection;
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
                    if (tileBlocked || !blocked) {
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
                if (!monster.shotInFlight) {
                    // Start an attack aimed at the player's current position
                    monster.setState((byte) 1);
                    monster.shotInFlight = true;
                    // The shot starts at the monster's own position; shotX/shotY then
                    // track it until it hits.
                    monster.shotX = monster.posX;
                    monster.shotY = monster.posY;
                    // One of eight paths: straight when one axis distance is at least three times
                    // the other, otherwise diagonal. E.g. distX 30, distY 5 gives a straight
                    // horizontal shot; distX 20, distY 10 a diagonal. Later checks override
                    // earlier ones, and equal positions set none.
                    if (monster.posY > player.posY && distY >= 3 * distX) {
                        monster.shotDirection = 3;
                    }
                    if (monster.posX > player.posX && distX >= 3 * distY) {
                        monster.shotDirection = 2;
                    }
                    if (monster.posY < player.posY && distY >= 3 * distX) {
                        monster.shotDirection = 1;
                    }
                    if (monster.posX < player.posX && distX >= 3 * distY) {
                        monster.shotDirection = 4;
                    }
                    if (monster.posX > player.posX && monster.posY < player.posY && distX < 3 * distY && distY < 3 * distX) {
                        monster.shotDirection = 7;
                    }
                    if (monster.posX < player.posX && monster.posY < player.posY && distX < 3 * distY && distY < 3 * distX) {
                        monster.shotDirection = 8;
                    }
                    if (monster.posX > player.posX && monster.posY > player.posY && distX < 3 * distY && distY < 3 * distX) {
                        monster.shotDirection = 5;
                    }
                    if (monster.posX < player.posX && monster.posY > player.posY && distX < 3 * distY && distY < 3 * distX) {
                        monster.shotDirection = 6;
                    }
                }
            }

            // A hit needs an active shot whose tile equals the player's tile and a player
            // hitPoints of 0 or more. It ends the shot, arms the player's fire with counter 2 and
            // deals the same damage as a melee hit, except in player state 14.
            if ((monster.shotX / tileWidth == player.posX / tileWidth && monster.shotY / tileHeight == player.posY / tileHeight
                    || monster.shotX < -offsetX || monster.shotX > -offsetX + GameCanvas.screenWidth
                    || monster.shotY < -offsetY || monster.shotY > -offsetY + GameCanvas.screenHeight)
                    && monster.shotInFlight && monster.shotX / tileWidth == player.posX / tileWidth
                    && monster.shotY / tileHeight == player.posY / tileHeight && player.hitPoints >= 0) {
                monster.shotInFlight = false;
                player.wasHit = true;
                player.hitDamage = 2;
                if (player.animState != SkillEffect.STATE_ARROW_RAIN) {
                    if (monster.attack - player.defenseStat > 0) {
                        player.hitPoints -= monster.attack - player.defenseStat;
                    } else {
                        player.hitPoints -= 1;
                    }
                }
            }

            // Beyond 3 tiles on either axis, and not in state 1, the monster keeps walking 1 px in
            // its current heading.
            if (monster.animState != 1 && (tileDistX > 3 || tileDistY > 3)) {
                monster.stepPx = 1;

                if (!canMoveTo(monster)) {
                    if (tileBlocked || !blocked) {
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

    private void endFade() {
        // Unlike closeMessageBox, this keeps introTimer and dialogWidget.
        phase = 3;
        state = STATE_BATTLE;
        repaintNow();
    }

    private void closeMessageBox() {
        introTimer = 0;
        dialogWidget = null;
        phase = 3;
        // Without cur1Images the turn starts in state 11, otherwise in state 70.
        if (cur1Images == null) {
            System.out.println("nor");
            state = STATE_BATTLE;
        } else {
            System.out.println("big");
            state = STATE_WORLD_MAP;
        }
        repaintNow();
    }

    // ---- Drawing helpers ----

    public void drawDigits(Graphics g, Image digitStrip, String text, int startX, int startY, int glyphWidth, int spacing) {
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
            g.setClip(baseX, baseY, glyphWidth, digitStrip.getHeight());
            // The strip is shifted left by glyphIndex * glyphWidth so the one-glyph clip window
            // shows only the wanted glyph.
            drawImageIfLoaded(g, digitStrip, baseX - glyphIndex * glyphWidth, baseY);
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

    // Number of decimal digits of a value below 10000
    public int digitCount(int value) {
        // Zero and negative values return 1, and values of 10000 or more still return 4.
        if (value / 1000 > 0) {
            return 4;
        } else if (value / 100 > 0) {
            return 3;
        } else if (value / 10 > 0) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * maxHitPoints, maxMagic and expBase are divisors here, so a zero in any of them throws
     * ArithmeticException.
     */
    public void paintHud(Graphics graphics) {
        int offset = 1;
        graphics.setColor(0, 0, 0);
        drawImageIfLoaded(graphics, this.barImages[0], 39, 5);
        // The bar image spans x 39 to 120, and black covers the missing share from the right end.
        // With maxHitPoints 100 and hitPoints 25, the fill is 60 wide and starts at x 60.
        graphics.fillRect(120 - 81 * (player.maxHitPoints - player.hitPoints) / player.maxHitPoints, 5, 81 * (player.maxHitPoints - player.hitPoints) / player.maxHitPoints, 7);
        drawImageIfLoaded(graphics, this.barImages[1], 39, 13);
        graphics.fillRect(120 - 81 * (player.maxMagic - player.magic) / player.maxMagic, 13, 81 * (player.maxMagic - player.magic) / player.maxMagic, 7);
        drawImageIfLoaded(graphics, this.barImages[2], 39, 21);
        graphics.fillRect(120 - 81 * (this.expBase - player.expPoints) / this.expBase, 21, 81 * (this.expBase - player.expPoints) / this.expBase, 7);
        drawImageIfLoaded(graphics, this.hpBarImage, 2, 2);
        int digits1 = this.digitCount(player.hitPoints);
        // Numbers are right-aligned by shifting 4 pixels per missing digit, so hitPoints 25 (2
        // digits) starts at x 68.
        this.drawDigits(graphics, smallDigitImage, "" + player.hitPoints, 60 + (4 - digits1) * 4, 6, 4, 0);
        int digits2 = this.digitCount(player.maxHitPoints);
        this.drawDigits(graphics, smallDigitImage, "" + player.maxHitPoints, 90 + (4 - digits2) * 4, 6, 4, 0);
        int digits3 = this.digitCount(player.magic);
        this.drawDigits(graphics, smallDigitImage, "" + player.magic, 60 + (3 - digits3) * 3, 14, 4, 0);
        int digits4 = this.digitCount(player.maxMagic);
        this.drawDigits(graphics, smallDigitImage, "" + player.maxMagic, 90 + (3 - digits4) * 3, 14, 4, 0);
        // This is experience as a percentage of expBase, so 30 of 120 shows 25.
        int digits5 = this.digitCount(player.expPoints * 100 / this.expBase);
        this.drawDigits(graphics, smallDigitImage, "" + (player.expPoints * 100 / this.expBase), 70 + (2 - digits5) * 2, 22, 4, 0);
        int digits6 = this.digitCount(player.expLevel);
        this.drawDigits(graphics, smallDigitImage, "" + player.expLevel, 3 + (3 - digits6) * 3, 26, 4, 0);
    }

    // Draws the visible 7x8 block of 32-pixel tiles around the current scroll offset
    public void drawMap(Graphics graphics) {
        int tileOffset = 0;
        // The arithmetic shift rounds toward negative infinity, so offsetX -70 gives column 2 and
        // offsetX 10 gives column -1; the bounds checks below skip such off-map columns and rows.
        this.gridX = -this.offsetX >> 5;
        this.gridY = -this.offsetY >> 5;
        System.out.println("gx=" + this.gridX);
        System.out.println("gy=" + this.gridY);
        for (int row = this.gridY; row < this.gridY + 8; ++row) {
            int col = this.gridX;
            // mapTiles is indexed column first, then row, so both axes are checked against the map
            // before each access.
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                // Tile 0 is empty and is never drawn. Other values are 1-based indexes into the
                // tile sheet, read left to right in rows of mapImageCols tiles. With mapImageCols
                // 4, tile 6 is cut from (32, 32).
                if (this.tileIndex != 0) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the screen position is the
                    // tile's top-left corner, shifted by the scroll offset.
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 1;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 2;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 3;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 4;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 5;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 6;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
        }
    }

  PagedGrid overlayPanel;
  PagedGrid popupPanel;
  static Image menuBackground;
  public static Image goldImg;
  int menuCursor;
  int displayMode;
  int mapIndex;
  PagedGrid mainMenu;
  PagedGrid pausedMenu;
  PagedGrid exitGameMenu;
  PagedGrid narrationPanel;
  PagedGrid createCharMenu;
  PagedGrid smsPanel;
  PagedGrid achievePanel;
  PagedGrid commonMenu;
  private static int loadProgress;
  static Image fogImage;
  public static boolean effectsEnabled = true;
  int scaleCount;
  int animc;
  int cursorPosX = 50;
  int cursorPosY = 50;
  boolean flag;
  int focusCity;
  /**
   * Per-city status from 0 to 4, which selects the map icon. Victory writes 2, or 1 when the score
   * is insufficient.
   */
  public byte[] achieveBytes = {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4};
  /**
   * Attack cost shown for each focused city, indexed like cityX.
   */
  public short[] attackCosts = {0, 0, 10, 10, 20, 20, 40, 40, 80, 120, 160, 240, 320, 480, 640, 960, 1280, 1800, 2560, 3000, 0,
          0};
  public int score;
  PagedGrid noticePanel;
  PagedGrid sortMenu;
  PagedGrid boothMenu;
  PagedGrid shopWindow;
  PagedGrid itemActionMenu;
  int inputAmount;
  byte inputDigits;
  int speakerSide;
  int lineOffset;
  Image portrait;
  String speakerName;
  String[] dialogLines;
  int linesPerPage;
  Image victoryImage;
  Image victoryTitleImage;
  Image loseImage;
  Image loseTitleImage;
  int currentOffsetY;
  Image battleBackground;
  Image battleBanner;
  Image[] heroFrames;
  int xmap;
  int ymap;
  Image walkHighlight;
  Image walkPanel;
  int walkReveal;
  PagedGrid cooperationPanel;
  PagedGrid footer;
  int heroFrame;
  byte subMode;
  boolean belowOwnerScore = false;
  int psCount;
  Image bannerImage;
  ParticleEmitter levelUpEffect;
  int bannerY;

  /**
   * Draws one frame for the current state. Some states load their images lazily on the first
   * frame, and some call repaint() to keep animating.
   */
  public void paint(Graphics g) {
      if (GameCanvas.screenLevel == 1) {
          g.setFont(GameCanvas.fontSmall);
      } else {
          g.setFont(GameCanvas.fontLarge);
      }

      switch (state) {
        // 游戏场景(含运行、胜利、失败)
        case STATE_BATTLE:
        case 42:
        case 43:
        case 49:
        case STATE_FADE:
        case STATE_DEFEAT:
        case STATE_VICTORY:
          g.setColor(0);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          // The offset is clamped at 0 before the HUD and the timer read it.
          if (player.magic < 0) {
              player.magic = 0;
          }
          try {
            if (tileWidth != 0 && tileHeight != 0 && state != STATE_BATTLE_LOADING) {
              drawMap(g);

              // render in Y order
              int count = sprites.size();
              int[] arrayY = new int[count];
              int[] order = new int[count];
              // The first inner pass also fills arrayY and order for every index above 0. Later
              // passes must reuse those values rather than re-read the sprites, or the swaps
              // already made would be lost.
              boolean firstPass = true;

              // Element 0 is read before the loop, so the vector needs at least one sprite. On an
              // empty vector this throws, the catch at the end of the case takes it, and the rest
              // of the frame is skipped.
              Sprite sprite = (Sprite)sprites.elementAt(0);
              arrayY[0] = sprite.posY + sprite.heightPx;
              order[0] = 0;

              // The last index needs no inner pass, because by then it already holds the largest
              // bottom edge.
              for (int i = 0; i <= count - 1; i++) {
                  if (i < count - 1) {
                      int idx = i;
                      int yMin = arrayY[idx];
                      int minIdx = order[idx];
                      for (int j = i + 1; j < count; j++) {
                          if (firstPass) {
                              Sprite s = (Sprite)sprites.elementAt(j);
                              arrayY[j] = s.posY + s.heightPx;
                              order[j] = j;
                          }

                          if (arrayY[j] < yMin) {
                              yMin = arrayY[j];
                              minIdx = order[j];
                              idx = j;
                          }
                      }

                      firstPass = false;

                      arrayY[idx] = arrayY[i];
                      arrayY[i] = yMin;
                      order[idx] = order[i];
                      order[i] = minIdx;
                  }

                  Sprite s = (Sprite)sprites.elementAt(order[i]);
                  if (s.visible && isOnScreen(s)) {
                      s.render(g, offsetX, offsetY);
                  }
              }
            }

            // The clip is restored to the full 176x208 screen before the overlays, because sprite
            // and map drawing may have narrowed it.
            g.setClip(0, 0, 176, 208);

            if (weatherEnabled) {
                if (snowing) {
                    weatherParticles.drawParticles(g, 1);
                }

                if (raining) {
                    weatherParticles.drawParticles(g, 2);
                }

                // An 11x19 grid of 16 px cells is 176x304, which covers the whole screen.
                if (weatherType == 3) {
                    for (int x = 0; x < 11; x++) {
                        for (int y = 0; y < 19; y++) {
                             drawImageIfLoaded(g, fogImage, 0 + x * 16, 0 + y * 16);
                        }
                    }
                }
            }

            paintHud(g);
            // While the timer runs, one tick is counted every 1200 ms of paint calls. These ticks
            // lower the victory time bonus, and magic climbs by 1 per tick until it reaches
            // maxMagic.
            if (hintShown) {
                currentTime = System.currentTimeMillis();
                if ((currentTime - lastTickTime) > 1200L) {
                    lastTickTime = currentTime;
                    elapsedTicks++;
                    if (player.magic < player.maxMagic && elapsedTicks % 1 == 0) {
                        player.magic++;
                    }
                }
            }
            // Victory is triggered once one sprite or fewer remains. The timer stops at that
            // point, so the tick count used for the score is frozen.
            if (sprites.size() <= 1) {
                state = STATE_VICTORY;
                hintShown = false;
            }

            // Each one-shot effect drops its reference once finished, so it is drawn no more and
            // can be collected.
            if (battle != null) {
                battle.draw(g, offsetX, offsetY, 0);
                if (battle.finished) {
                    battle = null;
                }
            }

            if (activeBattle != null) {
                activeBattle.drawRotated(g, offsetX, offsetY, 0);
                if (activeBattle.finished) {
                    activeBattle = null;
                }
            }

            if (bottomDialog != null) {
                bottomDialog.drawRotated(g, offsetX, offsetY, 0);
                if (bottomDialog.finished) {
                    bottomDialog = null;
                }
            }

            // Level-up banner: a black band from y 50 to 105 with 2 px white edges. The icon
            // slides in 31 px per frame (frame 0 at x 176, frame 5 at x 21) and then stays at x
            // 20, and the other parts appear after frames 8, 10 and 14.
            if (player.animState == SkillEffect.STATE_ARROW_RAIN && player.frameInRow == 0) {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 50, 176, 55);
                g.setColor(255, 255, 255);
                g.fillRect(0, 50, 176, 2);
                g.fillRect(0, 105, 176, 2);

                if (player.timer < 6) {
                    drawImageIfLoaded(g, levelUpIconA, 176 - 31 * player.timer, 65);
                } else {
                    drawImageIfLoaded(g, levelUpIconA, 20, 65);
                }
                if (player.timer > 8) {
                    drawImageIfLoaded(g, frameImage, 73, 34);
                }
                if (player.timer > 10) {
                    drawImageIfLoaded(g, cursorImage, 64, 78);
                }
                if (player.timer > 14) {
                    drawImageIfLoaded(g, levelUpIconD, 106, 60);
                }
            }

            if (player.animState == SkillEffect.STATE_ARROW_RAIN) {
                if (player.frameInRow == 1) {
                    // The banner rises 25 px per frame and stops once it is at or above y -10.
                    drawImageIfLoaded(g, bannerImage, player.posX, bannerX);
                    if (bannerX > -10) {
                        bannerX -= 25;
                    }
                } else if (player.frameInRow == 2) {
                    g.setClip(0, 0, 176, 208);
                    // All 40 slots fall 20 px per frame and wrap to the top at screen height,
                    // including slots whose flag is off.
                    for (int i = 0; i < 40; ++i) {
                        if (activeFlags[i]) {
                            drawImageIfLoaded(g, effectSprites[0], effectX[i], effectY[i]);
                        }
                        if (effectY[i] < GameCanvas.screenHeight) {
                            effectY[i] += 20;
                        } else {
                            effectY[i] = 0;
                        }
                    }
                }
            }

            // 滚动喊话
            if (shoutLines != null) {
                // Each shout line stays for 31 frames: the reset frame plus 30 countdown frames.
                // The index wraps to 0 after the last line.
                if (psCount <= 0) {
                    psCount = 30;
                    if (shoutIndex >= shoutLines.length - 1) {
                        shoutIndex = 0;
                    } else {
                        ++shoutIndex;
                    }
                } else {
                    --psCount;
                }
                drawOutlinedString(g, shoutLines[shoutIndex], 0, 184, 0, COLOR_WHITE);
            }

            // 失败
            if (state == STATE_DEFEAT) {
                // A null image marks the first frame of this state. Loading here also resets the
                // wipe counter and the slide start.
                if (loseImage == null) {
                    loseImage = resourceLoader.loadImage("/lose.png");
                    loseTitleImage = resourceLoader.loadImage("/lose1.png");
                    scaleCount = 0;
                    currentOffsetY = -28;
                }

                ++scaleCount;

                // Closing wipe over frames 1 to 10. Side bars grow 9 px and top/bottom bars 11 px
                // per frame, so at frame 10 they measure 90 and 110 px and cover all of 176x208.
                if (scaleCount <= 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, scaleCount * 9, 208);
                    g.fillRect(176 - scaleCount * 9, 0, scaleCount * 9, 208);
                    g.fillRect(0, 0, 176, scaleCount * 11);
                    g.fillRect(0, 208 - scaleCount * 11, 176, scaleCount * 11);
                }

                // Frames 11 to 29 slide the result image down 7 px each, 19 steps in all, taking
                // it from -28 to 105.
                if (scaleCount > 10 && scaleCount < 30) {
                    currentOffsetY += 7;
                }

                if (scaleCount > 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    drawRotatedImage(g, loseTitleImage, (GameCanvas.screenWidth - loseTitleImage.getWidth()) / 2, currentOffsetY - 32 - 23, 0);
                    drawRotatedImage(g, loseImage, (GameCanvas.screenWidth - loseImage.getWidth()) / 2, currentOffsetY, 0);
                }
                // After 50 frames the images are dropped, flagBytes[3] is set, and the game is
                // saved before resources are released.
                if (scaleCount > 50) {
                    loseImage = null;
                    loseTitleImage = null;
                    flagBytes[3] = 1;
                    saveGame();
                    releaseResources();
                }
            }

            // 胜利
            if (state == STATE_VICTORY) {
                if (victoryImage == null) {
                    victoryImage = resourceLoader.loadImage("/vic.png");
                    victoryTitleImage = resourceLoader.loadImage("/vic1.png");
                    scaleCount = 0;
                    currentOffsetY = -28;
                    // Score is 20 points per scoreBase unit plus a time bonus of 400 minus the 1.2
                    // s ticks counted below. Example: scoreBase 5 after 120 ticks gives 100 + 280
                    // = 380. It is floored at 0 when the ticks exceed the bonus.
                    score = scoreBase * 20 + (400 - elapsedTicks);
                    if (score < 0) {
                        score = 0;
                    }
                    // cityId indexes cityScoreGoal, which has 20 entries, so only cities 0 to 19
                    // can reach this point without going out of bounds.
                    if (score < cityScoreGoal[cityId]) {
                        this.belowOwnerScore = true;
                    }
                }

                // Here the counter is raised after drawing rather than before, so the first
                // victory frame draws zero-size bars.
                if (scaleCount <= 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, scaleCount * 9, 208);
                    g.fillRect(176 - scaleCount * 9, 0, scaleCount * 9, 208);
                    g.fillRect(0, 0, 176, scaleCount * 11);
                    g.fillRect(0, 208 - scaleCount * 11, 176, scaleCount * 11);
                }

                if (scaleCount > 10 && scaleCount < 30) {
                    currentOffsetY += 7;
                }

                if (scaleCount > 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    drawRotatedImage(g, victoryTitleImage, (GameCanvas.screenWidth - victoryTitleImage.getWidth()) / 2, currentOffsetY - 75, 0);
                    drawRotatedImage(g, victoryImage, (GameCanvas.screenWidth - victoryImage.getWidth()) / 2, currentOffsetY, 0);

                    if (this.belowOwnerScore) {
                        // The shortfall shown is the goal minus the score. It appears only when
                        // the score was below the goal when the screen was first set up.
                        drawOutlinedString(g, "距城主还有" + (cityScoreGoal[cityId] - score) + "分",
                                (GameCanvas.screenWidth - victoryImage.getWidth()) / 2 + 5, currentOffsetY + victoryImage.getHeight() + 2, COLOR_WHITE, 0);
                    }
                }
                ++scaleCount;

                if (scaleCount > 50) {
                    victoryImage = null;
                    victoryTitleImage = null;
                    System.out.println("cityid " + cityId);
                    // Cities 0 and 1 are always marked 2 and saved locally. Any other city needs a
                    // score strictly above its goal to be published. A score equal to the goal
                    // shows no shortfall text but still takes the final branch and is marked 1.
                    if (cityId <= 1) {
                        achieveState[cityId] = 2;
                        flagBytes[3] = 1;
                        saveGame();
                        releaseResources();
                    } else if (score > cityScoreGoal[cityId]) {
                        achieveState[cityId] = 2;
                        System.out.println(">");
                        showPublishMessage();
                        releaseResources();
                    } else {
                        System.out.println("<");
                        achieveState[cityId] = 1;
                        showMessageNoDelay("得分不足,不可上传", 1000, false);
                        releaseResources();
                    }
                }
            }

            // When set, this blanks everything drawn so far in the scene.
            if (dirty) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            // The fade is drawn last so it covers the whole scene, including the HUD.
            if (state == STATE_FADE) {
                drawFade(g);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;

      // 加载进度
      case STATE_BATTLE_LOADING: {
        if (foregroundImage == null) {
          resourceLoader = null;
          resourceLoader = new ResourcePack("/co.pak", true);
          foregroundImage = resourceLoader.loadImage("/load1.png");
          iconImage = resourceLoader.loadImage("/load2.png");
        }
        // With no items to cache this returns before drawing or calling repaint. It also keeps the
        // percentage below from dividing by zero.
        if (cacheCount <= 0) return;

          // Progress as a percent capped at 100. Example: 3 of 12 loaded gives 25.
          int value = 100 * loadProgress / cacheCount;

          if (value >= 100) {
            value = 100;
          }

          g.setColor(0, 0, 0);
          g.fillRect(0, 0, 176, 208);

          g.setColor(7296315);
          if (foregroundImage != null) {
              g.fillRect((GameCanvas.screenWidth - foregroundImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2, foregroundImage.getWidth(), foregroundImage.getHeight());
          }

          g.setColor(13369344);
          if (foregroundImage != null) {
              // The red fill rises from the bottom of the frame image. With a height of 40 and a
              // value of 25, it starts 30 px down and is 10 px tall.
              g.fillRect((GameCanvas.screenWidth - foregroundImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2 + ((100 - value) * foregroundImage.getHeight() / 100), foregroundImage.getWidth(), value * foregroundImage.getHeight() / 100);
          }

          if (foregroundImage != null) {
              drawImageIfLoaded(g, foregroundImage, (GameCanvas.screenWidth - foregroundImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2);
          }
          if (iconImage != null) {
              // The icon is placed 2 px below the foreground frame, using the frame's height
              // rather than the icon's own.
              drawImageIfLoaded(g, iconImage, (GameCanvas.screenWidth - iconImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2 + foregroundImage.getHeight() + 2);
          }

          // Requesting another frame keeps the loading screen animating without outside input.
          repaint();

        break;
      }

      // 旁白对话框
      case STATE_MESSAGE:
        if (dialogWidget != null) {
            dialogWidget.paint(g);
        }
        break;

      case STATE_MAP_PAUSE_MENU:
      case STATE_BATTLE_MENU:
      case STATE_MAP_SETTINGS:
        if (panelB != null) {
            panelB.paint(g);
        }
        if (mapMenu != null) {
            mapMenu.paint(g);
        }
        if (alertDialog != null) {
            alertDialog.paint(g);
        }
        if (netModeMenu != null) {
            netModeMenu.paint(g);
        }
        break;

      case STATE_CHARACTER_LIST:
      case STATE_INFO_MENU:
      case STATE_MENU_SETTINGS:
      case STATE_CHARACTER_MENU:
      case STATE_MAIN_MENU:
        // Anchor 20 is TOP|LEFT, so the background fills from the screen origin.
        g.drawImage(backgroundImage, 0, 0, 20);
        g.setFont(GameCanvas.fontSmall);
        drawOutlinedString(g, "V 1.1.0", 2, 2, COLOR_WHITE, 0);
        g.setFont(GameCanvas.fontLarge);
        if (state == STATE_MAIN_MENU) {
            if (walkReveal < 20) {
                walkReveal++;
            }
            // The highlight column moves 22 px per cursor step and is revealed 4 px per frame, up
            // to 80 px after 20 frames. The clip is restored right after so the panel is not cut
            // off.
            g.setClip(40 + cursorX * 22, 115, 30, walkReveal * 4);
            drawImageIfLoaded(g, selectionImage, 40 + cursorX * 22, 115);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawImageIfLoaded(g, mapBackground, 44, 120);
        }
        if (introPanel != null) {
            introPanel.paint(g);
        }
        if (charSelectMenu != null) {
            charSelectMenu.paint(g);
        }
        if (alertDialog != null) {
            alertDialog.paint(g);
        }
        if (exitMenu != null) {
            exitMenu.paint(g);
        }
        if (gameInfoMenu != null) {
            gameInfoMenu.paint(g);
        }
        if (netModeMenu != null) {
            netModeMenu.paint(g);
        }
        if (footerPanel != null) {
            footerPanel.paint(g);
        }
        repaint();
        break;

      // 城池地图及其上的各类面板
      case STATE_FORUM_MENU:
      case STATE_AUCTION_BUY_LIST:
      case STATE_AUCTION_SELL:
      case STATE_STATUS_VIEW:
      case STATE_PAWN_SHOP:
      case STATE_AUCTION_MENU:
      case STATE_WORLD_MAP: {
        g.setColor(6981371);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(7296312);
        // The map area is 140x220 and follows mapOffsetX/Y. Tiles and cities are placed relative
        // to it.
        g.fillRect(mapOffsetX, mapOffsetY, 140, 220);
        g.setColor(255, 0, 0);
        // cityTileX and cityTileY both hold 18 entries, the x and y offsets of each map tile.
        for (int i = 0; i < 18; i++) {
          drawRotatedImage(g, cityTiles[i], mapOffsetX + cityTileX[i], mapOffsetY + cityTileY[i], 0);
        }
        // 描绘各个城池的图标
        for ( int i = 0; i < cityX.length;  i++){
            if (achieveState[i] ==0) {
                drawRotatedImage(g, chengImages[0], mapOffsetX + cityX[i],  mapOffsetY + cityY[i], 0);
            } else if (achieveState[i] ==1) {
                drawRotatedImage(g, chengImages[1], mapOffsetX + cityX[i],  mapOffsetY + cityY[i], 0);
            } else if (achieveState[i] ==2) {
                drawRotatedImage(g, chengImages[2], mapOffsetX + cityX[i],  mapOffsetY + cityY[i], 0);
            } else if (achieveState[i] ==3) {
                drawRotatedImage(g, chengImages[3], mapOffsetX + cityX[i],  mapOffsetY + cityY[i], 0);
            } else if (achieveState[i] ==4) {
                drawRotatedImage(g, chengImages[4], mapOffsetX + cityX[i],  mapOffsetY + cityY[i], 0);
            }
        }

        // Without a focused city a free cursor blinks every 2 ticks. With one, a marker blinks
        // every 3 ticks with its bottom edge on the city's y.
        if (!cityListReady) {
          if (animationTick % 4 < 2) {
            drawRotatedImage(g, cur1Images[0], cursorX2, cursorY2, 0);
          } else {
            drawRotatedImage(g, cur1Images[1], cursorX2, cursorY2, 0);
          }
        } else {
          if (animationTick % 6 < 3) {
            drawRotatedImage(g, cur2Images[0], mapOffsetX + cityX[animCount] - 2, mapOffsetY + cityY[animCount] - cur2Images[0].getHeight(), 0);
          } else {
            drawRotatedImage(g, cur2Images[1], mapOffsetX + cityX[animCount] - 2, mapOffsetY + cityY[animCount] - cur2Images[1].getHeight(), 0);
          }
          drawOutlinedString(g, regionNames[animCount], 5, 3, 0, COLOR_WHITE);
          // cityMessages has only 20 entries, so cities 20 and 21 show just their name.
          if ( animCount < 20 && cityMessages[animCount] != null)    {
              drawOutlinedString(g, "攻城费：" + attackCosts[animCount], 5, 20, 0, COLOR_WHITE);
              String msg = "城主留言:" + cityMessages[animCount];
              drawOutlinedString(g, msg, messageScrollX, 184, 0, COLOR_WHITE);
              // The message scrolls left 2 px per frame and restarts at the right edge, x 176,
              // once its full width has left the screen.
              if (messageScrollX < -stringWidth(msg, GameCanvas.fontSmall)) {
                  messageScrollX = 176;
              } else {
                  messageScrollX -= 2;
              }
          }
        }

        if ( headerPanel != null) {
            headerPanel.paint(g);
        }

        if (popupMenu != null) {
            popupMenu.paint(g);
            if ( popupMenu.getSelectedIndex() == 0) {
                drawOutlinedString(g,"属性", 45, 82, 0, -1);
            } else if ( popupMenu.getSelectedIndex() == 1) {
                drawOutlinedString(g,"物品", 63, 82, 0, -1);
            } else if ( popupMenu.getSelectedIndex() == 2) {
                drawOutlinedString(g,"技能", 88, 82, 0, -1);
            } else if ( popupMenu.getSelectedIndex() == 3) {
                drawOutlinedString(g,"短信", 105, 82, 0, -1);
            }
        }

        // Moving tutorialStep from 0 to 1 makes the registration hint show only once, after cities
        // 0 and 1 are both taken.
        if (achieveState[0] == 2 && achieveState[1] == 2 && this.tutorialStep == 0) {
            showMessageNoDelay("继续游戏，请在系统菜单中进行网络注册，网络部分只有少量流量费，不另收费",6000, false);
            this.tutorialStep = 1;
        }

        if (state == STATE_AUCTION_MENU) {
            if (shopMenu != null) {
                shopMenu.paint(g);
            }
            if (buyTypeMenu != null) {
                buyTypeMenu.paint(g);
            }
            if (buyMenu != null) {
                buyMenu.paint(g);
            }
            if (cashWidget != null) {
                cashWidget.paint(g);
            }
        }

        if (state == STATE_STATUS_VIEW) {
            if ( cityMenu != null){
                cityMenu.paint(g);
            }
            if (cityDialog != null) {
                cityDialog.paint(g);
            }
        }

        if (state == STATE_AUCTION_BUY_LIST && auctionBuyMenu != null) {
            drawPanel(g, 45, 35, 80, 95, false);
            drawOutlinedString(g, "第" + cursorIndex + "页", 65, 30, 0, COLOR_WHITE);
            auctionBuyMenu.paint(g);
            drawPanel(g, 25, 160, 128, 30, false);
            g.setColor(255, 255, 255);
            g.drawString("" + gold, 70, 165, 0);
            drawImageIfLoaded(g, goldIcon, 40, 170);

            // A negative item code marks an empty slot, and no detail line is shown for it.
            if (boxItemCodes[auctionBuyMenu.getSelectedIndex()] >= 0) {
              int rank = 0;
              // Slot types 1, 4, 7, 10 map to rank 1; types 2, 5, 8, 11 to rank 2; and types 3, 6,
              // 9, 12 to rank 3. Type 0 takes its rank from the item's stat 2.
              if (itemSlots[auctionBuyMenu.getSelectedIndex()] == 1 || itemSlots[auctionBuyMenu.getSelectedIndex()] == 4 || itemSlots[auctionBuyMenu.getSelectedIndex()] == 7 || itemSlots[auctionBuyMenu.getSelectedIndex()] == 10) {
                rank = 1;
              } else if (itemSlots[auctionBuyMenu.getSelectedIndex()] == 2 || itemSlots[auctionBuyMenu.getSelectedIndex()] == 5 || itemSlots[auctionBuyMenu.getSelectedIndex()] == 8 || itemSlots[auctionBuyMenu.getSelectedIndex()] == 11) {
                rank = 2;
              } else if (itemSlots[auctionBuyMenu.getSelectedIndex()] == 3 || itemSlots[auctionBuyMenu.getSelectedIndex()] == 6 || itemSlots[auctionBuyMenu.getSelectedIndex()] == 9 || itemSlots[auctionBuyMenu.getSelectedIndex()] == 12) {
                rank = 3;
              } else if (itemSlots[auctionBuyMenu.getSelectedIndex()] == 0) {
                rank = (byte)getStat(boxItemCodes[auctionBuyMenu.getSelectedIndex()], 2, 0);
              }
              String msg = itemLevels[auctionBuyMenu.getSelectedIndex()] + "级" + itemNames[boxItemCodes[auctionBuyMenu.getSelectedIndex()]] + " " + boxCosts[auctionBuyMenu.getSelectedIndex()];
              drawPanel(g, 25, 130, 128, 30, false);
              g.setColor(255, 255, 255);
              g.drawString(msg, 35, 135, 0);
            }
        }

        if (state == STATE_AUCTION_SELL) {
          if (auctionSellMenu != null) {
              drawPanel(g, 45, 35, 80, 95, false);
              auctionSellMenu.paint(g);
              if (armIds[auctionSellMenu.getSelectedIndex()] >= 0) {
                  byte rank = 0;
                  if (armTypes[auctionSellMenu.getSelectedIndex()] == 1 || armTypes[auctionSellMenu.getSelectedIndex()] == 4 || armTypes[auctionSellMenu.getSelectedIndex()] == 7 || armTypes[auctionSellMenu.getSelectedIndex()] == 10) {
                    rank = 1;
                  } else if (armTypes[auctionSellMenu.getSelectedIndex()] == 2 || armTypes[auctionSellMenu.getSelectedIndex()] == 5 || armTypes[auctionSellMenu.getSelectedIndex()] == 8 || armTypes[auctionSellMenu.getSelectedIndex()] == 11) {
                    rank = 2;
                  } else if (armTypes[auctionSellMenu.getSelectedIndex()] == 3 || armTypes[auctionSellMenu.getSelectedIndex()] == 6 || armTypes[auctionSellMenu.getSelectedIndex()] == 9 || armTypes[auctionSellMenu.getSelectedIndex()] == 12) {
                    rank = 3;
                  } else if (armTypes[auctionSellMenu.getSelectedIndex()] == 0) {
                      rank = (byte)getStat(armIds[auctionSellMenu.getSelectedIndex()], 2, 0);
                  }
                  // rank indexes classNames, so it has to stay between 0 and 3, including the
                  // value getStat returns.
                  String msg = armLevels[auctionSellMenu.getSelectedIndex()] + "级" + itemNames[armIds[auctionSellMenu.getSelectedIndex()]] + " " + classNames[rank];
                  drawPanel(g, 25, 130, 128, 30, false);
                  g.setColor(255, 255, 255);
                  g.drawString(msg, 35, 135, 0);
              }
          }
          if (goldPanel != null) {
              // 金币
              goldPanel.paint(g);
              g.setColor(255, 255, 255);
              g.fillRect(80, 66, 78, 16);
              g.drawImage(goldIcon, 158, 70, 0);
              if (armMoney != 0) {
                // The amount is right-aligned in a 9-digit field of 8 px digits. Example: 3 digits
                // start at 82 + 6*8 = 130, and the field ends at 154, before the gold icon at 158.
                drawDigits(g, digitImage, "" + armMoney, 82 + (9 - goldDigitCount) * 8, 69, 8, 0);
              }
          }
        }

        if (state == STATE_PAWN_SHOP) {
            if (activeMenu != null) {
              drawPanel(g, 45, 35, 80, 95, false);
              activeMenu.paint(g);
              drawPanel(g, 25, 160, 128, 30, false);
              g.setColor(255, 255, 255);
              g.drawString("" + gold, 70, 165, 0);
              drawImageIfLoaded(g, goldIcon, 40, 170);
              // Here -1 is the empty-slot marker.
              if (armIds[activeMenu.getSelectedIndex()] != -1) {
                  byte rank = 0;
                  if (armTypes[activeMenu.getSelectedIndex()] == 1 || armTypes[activeMenu.getSelectedIndex()] == 4 || armTypes[activeMenu.getSelectedIndex()] == 7 || armTypes[activeMenu.getSelectedIndex()] == 10) {
                    rank = 1;
                  } else if (armTypes[activeMenu.getSelectedIndex()] == 2 || armTypes[activeMenu.getSelectedIndex()] == 5 || armTypes[activeMenu.getSelectedIndex()] == 8 || armTypes[activeMenu.getSelectedIndex()] == 11) {
                    rank = 2;
                  } else if (armTypes[activeMenu.getSelectedIndex()] == 3 || armTypes[activeMenu.getSelectedIndex()] == 6 || armTypes[activeMenu.getSelectedIndex()] == 9 || armTypes[activeMenu.getSelectedIndex()] == 12) {
                    rank = 3;
                  } else if (armTypes[activeMenu.getSelectedIndex()] == 0) {
                      rank = (byte)getStat(armIds[activeMenu.getSelectedIndex()], 2, 0);
                  }
                  String msg = armLevels[activeMenu.getSelectedIndex()] + "级" + itemNames[armIds[activeMenu.getSelectedIndex()]] + " " + classNames[rank];
                  drawPanel(g, 25, 130, 128, 30, false);
                  g.setColor(255, 255, 255);
                  g.drawString(msg, 35, 135, 0);
              }
            }
            if (infoPanel != null) {
                infoPanel.paint(g);
            }
        }

        if (forumMenu != null) {
            forumMenu.paint(g);
        }
        break;
      }

      // 人物对话
      case STATE_DIALOGUE:
        if (state == STATE_DIALOGUE) {
            drawPanel(g, 2, 144, 172, 55, false);
            // Speaker side 0 puts the portrait left at x 7 with text at x 50. Any other side puts
            // it right-aligned at 169 with text at x 12. The portrait's bottom edge is always at
            // 189.
            if (lastCommand == 0) {
                drawOutlinedString(g, listTitle, 50, 150, COLOR_WHITE, 0);
                int portraitX = 7;
                int portraitY = 204 - listIcon.getHeight() - 15;
                g.drawImage(listIcon, portraitX, portraitY, 0);
                int shown = 0;
                // At most linesPerPage lines are shown from lineOffset, 14 px apart, starting at y
                // 170.
                for (int line = this.pageIndex2; line < listItems.length; line++) {
                    drawOutlinedString(g, listItems[line], 50, 170 + (line - this.pageIndex2) * 14, 0, COLOR_WHITE);
                    shown++;
                    if (shown >= listVisibleCount) {
                        break;
                    }
                }
                break;
            }
            drawOutlinedString(g, listTitle, 12, 150, COLOR_WHITE, 0);
            int portraitX = 169 - listIcon.getWidth();
            int portraitY = 204 - listIcon.getHeight() - 15;
            g.drawImage(listIcon, portraitX, portraitY, 0);
            int shown = 0;
            for (int line = this.pageIndex2; line < listItems.length; line++) {
                drawOutlinedString(g, listItems[line], 12, 170 + (line - this.pageIndex2) * 14, 0, COLOR_WHITE);
                shown++;
                if (shown >= listVisibleCount) {
                    break;
                }
            }
        }
        break;

      // 背包与装备
      case STATE_BAG:
            drawOutlinedString(g, "#键整理物品", 80, 184, -1, 0);
            // The cached pack is dropped on entering the bag so its memory can be reclaimed.
            if ( cachedResources != null) {
                cachedResources = null;
                System.gc();
            }
            if (hpBarImage != null) {
                paintHud(g);
            }
            if (bagMenu != null) {
              // 物品
              if (equipMenu != null) {
                  drawPanel(g, 84, 35, 64, 100, false);
              } else {
                  drawPanel(g, 45, 35, 80, 95, false);
              }
              bagMenu.paint(g);
            }

            if (equipMenu != null) {
              drawPanel(g, 20, 35, 64, 100, false);
              drawRotatedImage(g, detailFrame, 24, 44, 0);
              // The four slot frames sit in one column at x 57, 19 px apart, from y 44 to 101.
              for (int i = 0; i < 4; ++i) {
                drawRotatedImage(g, slotFrame, buttonXs[i], buttonYs[i], 0);
              }

              equipMenu.paint(g);
              // 装备
              if (buttonIconIds[equipMenu.getSelectedIndex()] != -1) {
                int rank = 0;
                if (equipItemTypes[equipMenu.getSelectedIndex()] == 1 || equipItemTypes[equipMenu.getSelectedIndex()] == 4 || equipItemTypes[equipMenu.getSelectedIndex()] == 7 || equipItemTypes[equipMenu.getSelectedIndex()] == 10) {
                  rank = 1;
                } else if (equipItemTypes[equipMenu.getSelectedIndex()] == 2 || equipItemTypes[equipMenu.getSelectedIndex()] == 5 || equipItemTypes[equipMenu.getSelectedIndex()] == 8 || equipItemTypes[equipMenu.getSelectedIndex()] == 11) {
                  rank = 2;
                } else if (equipItemTypes[equipMenu.getSelectedIndex()] == 3 || equipItemTypes[equipMenu.getSelectedIndex()] == 6 || equipItemTypes[equipMenu.getSelectedIndex()] == 9 || equipItemTypes[equipMenu.getSelectedIndex()] == 12) {
                  rank = 3;
                }
                String msg = buttonIconPalette[equipMenu.getSelectedIndex()] + "级" + itemNames[buttonIconIds[equipMenu.getSelectedIndex()]] + " " + classNames[rank];

                int s;
                drawPanel(g, 20, 135, 128, 60, false);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(255, 255, 255);
                g.drawString(msg, 30, 140, 0);
                // Ids 0 to 3 each add one stat. Ids 5 to 34 add attack, 35 to 64 max life, 65 to
                // 94 defense, and 95 to 124 agility. Id 4 and ids above 124 show no stat line.
                if (buttonIconIds[equipMenu.getSelectedIndex()] == 0) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 4, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("生命加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] == 1) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 5, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("怒气加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] == 2) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 6, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("气力加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] == 3) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 7, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("法力加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] >= 5 && buttonIconIds[equipMenu.getSelectedIndex()] <= 34) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 9, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("攻击加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] >= 35 && buttonIconIds[equipMenu.getSelectedIndex()] <= 64) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 8, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("最大生命加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] >= 65 && buttonIconIds[equipMenu.getSelectedIndex()] <= 94) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 10, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("防御加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] >= 95 && buttonIconIds[equipMenu.getSelectedIndex()] <= 124) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 11, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("敏捷加" + s, 30, 170, 0);
                }
              } else {
                drawPanel(g, 20, 135, 128, 60, false);
              }
            }
            if (bagMenu != null && bagMenu.isActive()) {
              if (armIds[bagMenu.getSelectedIndex()] != -1) {
                byte rank = 0;
                if (armTypes[bagMenu.getSelectedIndex()] == 1 || armTypes[bagMenu.getSelectedIndex()] == 4 || armTypes[bagMenu.getSelectedIndex()] == 7 || armTypes[bagMenu.getSelectedIndex()] == 10) {
                  rank = 1;
                } else if (armTypes[bagMenu.getSelectedIndex()] == 2 || armTypes[bagMenu.getSelectedIndex()] == 5 || armTypes[bagMenu.getSelectedIndex()] == 8 || armTypes[bagMenu.getSelectedIndex()] == 11) {
                  rank = 2;
                } else if (armTypes[bagMenu.getSelectedIndex()] == 3 || armTypes[bagMenu.getSelectedIndex()] == 6 || armTypes[bagMenu.getSelectedIndex()] == 9 || armTypes[bagMenu.getSelectedIndex()] == 12) {
                  rank = 3;
                } else if (armTypes[bagMenu.getSelectedIndex()] == 0) {
                      rank = (byte)getStat(armIds[bagMenu.getSelectedIndex()], 2, 0);
                }
                String msg = armLevels[bagMenu.getSelectedIndex()] + "级" + itemNames[armIds[bagMenu.getSelectedIndex()]] + " " + classNames[rank];

                int s;
                drawPanel(g, 20, 135, 128, 60, false);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(255, 255, 255);
                g.drawString(msg, 30, 140, 0);
                if (armIds[bagMenu.getSelectedIndex()] == 0) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 4, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("生命加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] == 1) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 5, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("怒气加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] == 2) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 6, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("气力加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] == 3) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 7, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("法力加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] >= 5 && armIds[bagMenu.getSelectedIndex()] <= 34) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 9, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("攻击加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] >= 35 && armIds[bagMenu.getSelectedIndex()] <= 64) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 8, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("最大生命加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] >= 65 && armIds[bagMenu.getSelectedIndex()] <= 94) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 10, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("防御加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] >= 95 && armIds[bagMenu.getSelectedIndex()] <= 124) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 11, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("敏捷加" + s, 30, 170, 0);
                }
              } else {
                drawPanel(g, 20, 135, 128, 60, false);
              }
            }
            if (bottomInfoPanel != null) {
                bottomInfoPanel.paint(g);
            }
            if (discardConfirmMenu != null) {
                discardConfirmMenu.paint(g);
            }
            if ( confirmMenu != null) {
                confirmMenu.paint(g);
            }
            break;

      // 加载厂商LOGO
      case STATE_MAP_LOADING: {
          if (foregroundImage == null) {
              resourceLoader = new ResourcePack("/co.pak", true);
              foregroundImage = resourceLoader.loadImage("/load1.png");
              iconImage = resourceLoader.loadImage("/load2.png");
              // The pack is released once both images are held, since nothing else in this state
              // reads from it.
              resourceLoader = null;
          }
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, 176, 208);

          g.setColor(7296315);
          g.fillRect((GameCanvas.screenWidth - foregroundImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2, foregroundImage.getWidth(), foregroundImage.getHeight());

          g.setColor(13369344);
          // The same bottom-up fill as the loading screen, counted in sevenths by columnWidth.
          // Example: columnWidth 3 with a height of 42 gives a 24 px offset and an 18 px fill.
          g.fillRect((GameCanvas.screenWidth - foregroundImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2 + ((7 - columnWidth) * foregroundImage.getHeight() / 7), foregroundImage.getWidth(), (columnWidth) * foregroundImage.getHeight() / 7);

          drawImageIfLoaded(g, foregroundImage, (GameCanvas.screenWidth - foregroundImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2);
          drawImageIfLoaded(g, iconImage, (GameCanvas.screenWidth - iconImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2 + foregroundImage.getHeight() + 2);
      break;
      }

      case 77: {
        g.setFont(GameCanvas.fontSmall);
        g.setColor(7912152);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        // Anchor 33 is HCENTER|BOTTOM. Lines are centred and stacked 18 px apart.
        g.drawString("按数字键发送短信", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 76, 33);
        g.drawString("按1键购买3个金创药", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 58, 33);
        g.drawString("按2键购买3个聚气丹", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 40, 33);
        g.drawString("按3键换取1000游戏币", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 22, 33);
        g.drawString("按4键换取兑换券", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 4, 33);
        g.drawString("按5键向其他玩家", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 14, 33);
        g.drawString("发布一条公告信息", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 32, 33);
        g.drawString("资费:1元人民币/条.", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 50, 33);
        g.drawString("按#键取消返回游戏", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 68, 33);
      }
      break;

      case 78: {
        g.setFont(GameCanvas.fontSmall);
        g.setColor(7912152);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.drawString("按*键可注册您的账户", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 40, 33);
        g.drawString("否则无法进入特定关卡", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 22, 33);
        g.drawString("哦.打下特定关卡且积分", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 4, 33);
        g.drawString("最高的玩家,可成为城主", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 14, 33);
        g.drawString("受到其他玩家的拥戴哦", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 32, 33);
        g.drawString("资费:1元人民币/条.", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 50, 33);
        g.drawString("按#键取消返回游戏", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 68, 33);
      }
      break;

      case 79: {
        g.setColor(7912152);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.drawString("按*键可发送短信", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 40, 33);
        g.drawString("来复活您的英雄.", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 33);
        g.drawString("否则会损失当前级", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 33);
        g.drawString("别的经验和背包中", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 20, 33);
        g.drawString("的一件物品哦>.<", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 40, 33);
        g.drawString("资费:1元人民币/条.", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 60, 33);
        g.drawString("按#键取消返回游戏", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 80, 33);
      }
      break;

      case 80: {
        g.setFont(GameCanvas.fontSmall);
        g.setColor(7912152);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.drawString("按*键可发送短信", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 40, 33);
        g.drawString("让其他玩家获得您", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 33);
        g.drawString("的本次拍卖信息", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 33);
        g.drawString("资费:1元人民币/条.", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 20, 33);
        g.drawString("按#键取消返回游戏", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 40, 33);
      }
      break;

      case 81: {
        g.setFont(GameCanvas.fontSmall);
        g.setColor(7912152);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.drawString("当您的金钱大于2000", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 40, 33);
        g.drawString("需发送短信取回您", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 33);
        g.drawString("的金钱", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 33);
        g.drawString("按*键可发送短信", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 20, 33);
        g.drawString("资费:1元人民币/条.", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 40, 33);
        g.drawString("按#键取消返回游戏", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 60, 33);
      }
      break;

      // 空白
      case STATE_SPLASH:
        g.setColor(COLOR_WHITE);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (splashImage != null) {
            // Anchor 1|2 centres the splash on the screen.
            g.drawImage(splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1 | 2);
        }
        break;

      case STATE_INFO_TEXT:
        // The panel is drawn only in display modes 0 and 2, but repaint is requested in every
        // mode.
        if (textPanelMode == 0 || textPanelMode == 2) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            introPanel.paint(g);
        }
        repaint();
        break;

      case STATE_HELP_TEXT:
        if (textPanelMode == 0 || textPanelMode == 2) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            confirmDialog.paint(g);
        }
        repaint();
        break;

      case STATE_LOADING: {
            if (foregroundImage == null) {
                resourceLoader = new ResourcePack("/co.pak", true);
                foregroundImage = resourceLoader.loadImage("/load1.png");
                iconImage = resourceLoader.loadImage("/load2.png");
                resourceLoader = null;
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);

            g.setColor(7296315);
            g.fillRect((GameCanvas.screenWidth - foregroundImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2, foregroundImage.getWidth(), foregroundImage.getHeight());

            g.setColor(13369344);
            // The same fill counted in quarters of loadStep, so loadStep 4 fills the frame
            // completely.
            g.fillRect((GameCanvas.screenWidth - foregroundImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2 + ((4 - loadStep) * foregroundImage.getHeight() / 4), foregroundImage.getWidth(), (loadStep) * foregroundImage.getHeight() / 4);

            drawImageIfLoaded(g, foregroundImage, (GameCanvas.screenWidth - foregroundImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2);
            drawImageIfLoaded(g, iconImage, (GameCanvas.screenWidth - iconImage.getWidth()) / 2, (GameCanvas.screenHeight - foregroundImage.getHeight()) / 2 + foregroundImage.getHeight() + 2);
            break;
      }

      // 对战过场动画
      case STATE_INTRO: {
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, 176, 208);
          drawImageIfLoaded(g, backgroundImage2, 0, 0);
          // Frames 30 to 43 narrow the clip by 6 px per side each frame; at 43 it is 20 px wide at
          // x 78. From 44 to 49 a zero-size clip hides everything drawn below.
          if (colOffset >= 30 && colOffset < 50) {
               g.setColor(255, 0, 0);
               if (colOffset <= 43) {
                   g.setClip(0 + (colOffset - 30) * 6,  65, 176 - (colOffset - 30) * 12, 142);
               } else {
                  g.setClip(0, 0, 0, 0);
               }
          }
          if (colOffset > 0 && colOffset < 50) {
            drawImageIfLoaded(g, cImage, 0, 66);
            g.setColor(255, 255, 255);
            g.fillRect(0, 65, 176, 2);
            g.fillRect(0, 140, 176, 2);
          }

          // Frames 0 to 10 open black bars that shrink 4 px per frame from a 38 px band above and
          // below the banner centre.
          if(colOffset>=0&&colOffset<=10){
       	    g.setColor(0);
       	    g.fillRect(0, 66, 176, 38 - colOffset * 4);
       	    g.fillRect(0, 103 + colOffset * 4, 176, 38 - colOffset * 4);
          }
          if (colOffset > 10 && colOffset < 30) {
            int idx1 = 0;

            // The attack frame advances every 2 ticks through four images, repeating every 8
            // ticks.
            if (colOffset % 8 < 2) {
              idx1 = 0;
            } else if (colOffset % 8 < 4 && colOffset % 8 > 1) {
              idx1 = 1;
            } else if (colOffset % 8 < 6 && colOffset % 8 > 3) {
              idx1 = 2;
            } else if (colOffset % 8 < 8 && colOffset % 8 > 5) {
              idx1 = 3;
            }

            // The hero animation steps one frame on even ticks until it holds at frame 2. Only
            // then is the projectile drawn, moving 3 px per tick.
            if( heroFrame < 2){
            	if(colOffset%2==0)
                  heroFrame++;
            }else{
            	heroFrame=2;
            }
            drawImageIfLoaded(g,reImages[heroFrame], 10, 75);
            if(heroFrame ==2)
             drawRotatedImage(g,effectFrames[0], 20 + (colOffset - 10) * 3, 88,ROTATE_270);
            for (int j = 0; j < 3; j++) {
              for (int k = 0; k < 3; k++) {
            	if(j%2==0){
                   // The 3x3 group enters from x 180 at 6 px per tick. Odd columns sit 5 px lower
                   // to stagger the formation.
                   drawImageIfLoaded(g, attackFrames[idx1], 180 + j * 15 - (colOffset - 10) * 6, 70 + k * 15);
            	}else{
            	 drawImageIfLoaded(g, attackFrames[idx1], 180 + j * 15 - (colOffset - 10) * 6, 70 + k * 15 + 5);
            	}
              }
            }

          }

          if (colOffset >= 30 && colOffset < 50) {
            int idx1 = 0;
            drawImageIfLoaded(g,reImages[2], 10, 75);
            drawRotatedImage(g,effectFrames[0], 80, 88,ROTATE_270);
            for (int j = 0; j < 3; j++) {
               for (int k = 0; k < 3; k++) {
            	if(j%2==0){
              	   drawImageIfLoaded(g, attackFrames[idx1], 60 + j * 15, 70 + k * 15);
            	}else{
             	   drawImageIfLoaded(g, attackFrames[idx1], 60 + j * 15, 70 + k * 15 + 5);
            	}
               }
             }
           }

          // Frames 51 to 130 wipe in four sprites, each 20 ticks after the previous, revealing 4
          // px per tick.
          if (colOffset > 50 && colOffset <= 130) {
            if (colOffset < 70) {
              g.setClip(50, 70, (colOffset - 50) * 4, 29);
            }
            drawImageIfLoaded(g, fightSpriteA, 50, 70);
          }
          if (colOffset > 70 && colOffset <= 130) {
            if (colOffset < 90) {
              g.setClip(55, 65, 52, (colOffset - 70) * 4);
            }
            drawImageIfLoaded(g, fightSpriteB, 55, 65);
          }
          if (colOffset > 90 && colOffset <= 130) {
            if (colOffset < 110) {
              g.setClip(55, 100, (colOffset - 90) * 4, 29);
            }
            drawImageIfLoaded(g, fightSpriteA, 55, 100);
          }
          if (colOffset > 110 && colOffset <= 130) {
            if (colOffset <= 130) {
              g.setClip(58, 96, 52, (colOffset - 110) * 4);
            }
            drawImageIfLoaded(g, fightSpriteB, 58, 96);
            // The group position is reset every frame up to 130, so the move below always starts
            // from (50, 70).
            xmap=50;
            ymap = 70;
          }
          // Frames 130 to 139 move the group 3 px right and 3 px up per frame, and it is held
          // there from 140 on.
          if (colOffset >= 130 && colOffset < 140) {
            drawImageIfLoaded(g, fightSpriteA, xmap, ymap);
            drawImageIfLoaded(g, fightSpriteB, xmap + 5, ymap - 5);
            drawImageIfLoaded(g, fightSpriteA, xmap + 5, ymap + 30);
            drawImageIfLoaded(g, fightSpriteB, xmap + 8, ymap + 26);
            xmap = xmap + 3;
            ymap = ymap - 3;
          }

          if (colOffset >= 140) {
            if(colOffset > 155){
              drawImageIfLoaded(g, flashImage, 17, 8);
            }
            drawImageIfLoaded(g, fightSpriteA, xmap, ymap);
            drawImageIfLoaded(g, fightSpriteB, xmap + 5, ymap - 5);
            drawImageIfLoaded(g, fightSpriteA, xmap + 5, ymap + 30);
            drawImageIfLoaded(g, fightSpriteB, xmap + 8, ymap + 26);
          }

          g.setClip(0, 0, 176, 208);
          g.setColor(255, 255, 255);

          // After frame 165 the cutscene ends, the menu state is reset, and its images are
          // released.
          if (colOffset > 165) {
            resetForMenu();
            releaseIntroImages();
          }
          break;
      }

      default:
        break;
      }
  }

    public void startFade() {
        this.fadeCounter = 0;
        this.lastState = state;
        state = STATE_FADE;
        phase = 4;
    }
    static String[] labelsA;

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
    public void movePlayer(int dir) {
        player.setDirectionPair(dir);
        int playerTile = tileIndexAt(player.posX + player.hitOffsetX + (player.hitWidth / 2),
                player.posY + player.hitOffsetY + (player.hitHeight / 2));

        int triggerIndex = indexOfItem(playerTile);
        // Comparing with lastTileIndex makes the tile text load once on entering a tile, not on
        // every frame spent on it.
        if ((triggerIndex != -1) && (lastTileIndex != playerTile)) {
            if (phase == 5) {
                loadText(cachedResources, "/" + tileScriptNames[triggerIndex]);
                phase = 3;
            }
        }
        lastTileIndex = playerTile;
        // Straight moves happen only while state is 11.
        if (dir <= 4) {
            player.level = dir;


            if ((state == STATE_BATTLE) && canMoveTo(player)) {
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
     * Runs only after canMoveTo set tileBlocked. It slides the player sideways around a rejected tile
     * with a fixed 4 px step.
     */
    public void handleAutoMove(int dir) {
        if (!this.tileBlocked) {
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
                if (this.isTileWalkable(neighborTile)) {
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
                if (this.isTileWalkable(neighborTile)) {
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
                if (this.isTileWalkable(neighborTile)) {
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
                if (this.isTileWalkable(neighborTile)) {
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
     * Tests whether sprite can take one step in its current direction. Side effects: probedTile
     * ends up holding the last tile index probed, tileBlocked is set when a probed tile is rejected,
     * and blocked or contactSpriteId may change on sprite contact.
     */
    public boolean canMoveTo(Sprite sprite) {
        probedTile = -1;
        tileBlocked = false;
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
            if (!isTileWalkable(probedTile = tileIndexAt(
                    originX + (sprite.hitWidth / 2),
                    originY))) {
                tileBlocked = true;
                return false;
            }
            if (!isTileWalkable(probedTile = tileIndexAt(
                    originX + (sprite.hitWidth / 2),
                    originY + sprite.hitHeight))) {
                tileBlocked = true;
                return false;
            }
            if (!isTileWalkable(probedTile = tileIndexAt(
                    originX,
                    originY + (sprite.hitHeight / 2)))) {
                tileBlocked = true;
                return false;
            }
            if (!isTileWalkable(probedTile = tileIndexAt(
                    originX + sprite.hitWidth,
                    originY + (sprite.hitHeight / 2)))) {
                tileBlocked = true;
                return false;
            }
            if (!isTileWalkable(probedTile = tileIndexAt(
                    originX,
                    originY))) {
                tileBlocked = true;
                return false;
            }
            if (!isTileWalkable(probedTile = tileIndexAt(
                    originX + sprite.hitWidth,
                    originY))) {
                tileBlocked = true;
                return false;
            }
            if (!isTileWalkable(probedTile = tileIndexAt(
                    originX + sprite.hitWidth,
                    originY + sprite.hitHeight))) {
                tileBlocked = true;
                return false;
            }
            if (!isTileWalkable(probedTile = tileIndexAt(
                    originX,
                    originY + sprite.hitHeight))) {
                tileBlocked = true;
                return false;
            }
            if (!isTileWalkable(probedTile = tileIndexAt(
                    originX + (sprite.hitWidth / 2),
                    originY + (sprite.hitHeight / 2)))) {
                tileBlocked = true;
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
                                    if (sprite.mode != 1 && i == 0 && sprite.selected && sprite.hitPoints > 0 && phase == 5) {
                                        blocked = true;
                                        contactSpriteId = sprite.scaleFactor;
                                        if (player.hitPoints > 0) {
                                            loadText(cachedResources, sprite.iconName);
                                        }
                                        phase = 3;
                                    }

                                    if (sprite.mode == 1) {
                                        contactSpriteId = ((Sprite) sprites.elementAt(i)).scaleFactor;
                                        if (spriteById(contactSpriteId) != null && phase == 5 && spriteById(contactSpriteId).selected) {
                                            spriteById(contactSpriteId).setDirectionPair(player.direction);
                                            if (player.hitPoints > 0) {
                                                loadText(cachedResources, spriteById(contactSpriteId).iconName);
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
            // Stepping off the map also clears contactSpriteId when the mover has scaleFactor 0.
            if (sprite.scaleFactor == 0) {
                contactSpriteId = -1;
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
        String musicLabel = onOffItems[0];
        String weatherLabel = onOffItems[0];
        if (flagBytes[0] == 0) {
            musicLabel = onOffItems[1];
        }
        alertDialog.labels[0] = settingsItems[0] + musicLabel;
        if (flagBytes[1] == 0) {
            weatherLabel = onOffItems[1];
        }
        alertDialog.labels[1] = settingsItems[1] + weatherLabel;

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
    public boolean isTileWalkable(int index) {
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
        int curX = player.screenPosX + player.widthPx / 2;
        int curY = player.screenPosY + player.heightPx / 2;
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
            return (Sprite) sprites.elementAt(indexOfSprite(id));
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
        int verticalStep = offset;
        // Diagonal moves halve only vertical scrolling, matching canMoveTo.
        if (player.level > 4) {
            verticalStep = offset / 2;
        }
        switch (dir) {
            case 1:
                if ((offsetY + verticalStep) < 0) {
                    offsetY += verticalStep;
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
                if ((offsetY - verticalStep) > (GameCanvas.screenHeight - (mapRows * tileHeight))) {
                    offsetY -= verticalStep;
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
                player.step(dir);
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
        int distanceX;
        int distanceY;
        int stepSnapshot;
        // Phase stays 4 while stepping and becomes 3 only after the player's step size is
        // restored.
        phase = 4;
        offsetY = offsetX = 0;
        player.reset();
        player.level = 1;
        stepSnapshot = player.stepPx;
        player.stepPx = tileWidth;
        distanceX = cols * tileWidth;
        distanceY = rows * tileHeight;
        for (int i = 0; i < distanceX; i += player.stepPx) {
            moveInDirection(2);
            System.out.println("mapx= " + player.posX);
            System.out.println("x =" + player.screenPosX);
        }
        player.stepPx = tileHeight;
        for (int i = 0; i < distanceY; i += player.stepPx) {
            moveInDirection(3);
            System.out.println("mapy = " + player.posY);
            System.out.println("y = " + player.screenPosY);
        }
        player.stepPx = stepSnapshot;
        isBusy = true;
        phase = 3;
    }

    public void openBagMenu() {
        bagMenu = createBagPanel(1);
        lastState = state;
        state = STATE_BAG;
    }

    /**
     * With mode 1 the panel opens only while flagBytes[3] is 0. A q outside 0..3 keeps the
     * previous icon, and q 0 uses playerName2 as the title.
     */
    public void showPanel(int portraitSide, int portraitId, String speakerTitle, String dialogText, int mode) {
        if (mode != 1) {
            this.lastCommand = portraitSide;
            if (portraitId == 0) {
                listIcon = resourceLoader.loadImage("/t0.png");
            }
            if (portraitId == 1) {
                listIcon = resourceLoader.loadImage("/t1.png");
            }
            if (portraitId == 2) {
                listIcon = resourceLoader.loadImage("/t2.png");
            }
            if (portraitId == 3) {
                listIcon = resourceLoader.loadImage("/t3.png");
            }
            pageIndex2 = 0;
            if (portraitId != 0) {
                listTitle = speakerTitle;
            } else {
                listTitle = playerName2;
            }
            // Body text is wrapped to 110 pixels and paging starts at the first page.
            listItems = wrapText(dialogText, 110);
            phase = 4;
            lastState = state;
            state = STATE_DIALOGUE;
        } else if (flagBytes[3] == 0) {
            this.lastCommand = portraitSide;
            if (portraitId == 0) {
                listIcon = resourceLoader.loadImage("/t0.png");
            }
            if (portraitId == 1) {
                listIcon = resourceLoader.loadImage("/t1.png");
            }
            if (portraitId == 2) {
                listIcon = resourceLoader.loadImage("/t2.png");
            }
            if (portraitId == 3) {
                listIcon = resourceLoader.loadImage("/t3.png");
            }
            pageIndex2 = 0;
            if (portraitId != 0) {
                listTitle = speakerTitle;
            } else {
                listTitle = playerName2;
            }
            listItems = wrapText(dialogText, 110);
            phase = 4;
            lastState = state;
            state = STATE_DIALOGUE;
        }

    }

    /**
     * Opens a message box in state 14 and sets phase 4; leadingBlankLine adds a leading blank line and sets
     * clipped.
     */
    public void showMessage(String msg, int timeOut, boolean leadingBlankLine) {
        this.introDuration = timeOut;
        if (leadingBlankLine) {
            msg = "\n" + msg;
        }
        labelsA = wrapText(msg, (GameCanvas.screenWidth - 40));
        int visibleLines = labelsA.length;
        // At most four lines are visible at a time.
        if (visibleLines >= 5) {
            visibleLines = 4;
        }
        // Centers all wrapped lines at 17 px each, e.g. 3 lines on a 320 px screen start at y 134.
        int boxTop = (GameCanvas.screenHeight - (labelsA.length * 17)) / 2;
        dialogWidget = new PagedGrid(null, labelsA, 8, boxTop, visibleLines, 1, GameCanvas.screenWidth - 26);
        dialogWidget.enabled = false;
        dialogWidget.clipped = leadingBlankLine;
        dialogWidget.setVisible(true);
        dialogWidget.showFrame = true;
        lastState = state;
        state = STATE_MESSAGE;
        phase = 4;
    }

    /**
     * Same as showMessage except phase is left unchanged.
     */
    public void showMessageNoDelay(String msg, int timeOut, boolean leadingBlankLine) {
        this.introDuration = timeOut;
        if (leadingBlankLine) {
            msg = "\n" + msg;
        }

        labelsA = wrapText(msg, (GameCanvas.screenWidth - 40));
        int visibleLines = labelsA.length;
        if (visibleLines >= 5) {
            visibleLines = 4;
        }
        int boxTop = (GameCanvas.screenHeight - (labelsA.length * 17)) / 2;
        dialogWidget = new PagedGrid(null, labelsA, 8, boxTop, visibleLines, 1, GameCanvas.screenWidth - 26);
        dialogWidget.enabled = false;
        dialogWidget.clipped = leadingBlankLine;
        dialogWidget.setVisible(true);
        dialogWidget.showFrame = true;
        lastState = state;
        state = STATE_MESSAGE;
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

        snowing = false;
        raining = false;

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

        if (weatherParticles != null) {


            weatherParticles = null;
        }
        System.gc();
        currentMap = null;
        mapImage = null;
        tileScriptNames = null;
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
        tileScriptNames = null;
        state = STATE_MAP_LOADING;
    }

    public static boolean running = false;
    int imageWidth;
    /**
     * These bonuses are added to the player's attack in updateSprites for stage kinds 11 to 14.
     */
    static final int FIRE_SKILL_EXTRA_DAMAGE = 10;
    static final int ETHEREAL_SKILL_EXTRA_DAMAGE = 20;
    static final int EXTREME_SKILL_EXTRA_DAMAGE = 15;
    static final int ICE_SKILL_EXTRA_DAMAGE = 30;
    /**
     * The ice stage hits every on-screen monster once player.timer exceeds this value.
     */
    static final int ICE_SKILL_TIMER_THRESHOLD = 25;

    public void updateSprites() {
        // Stage kinds other than 11 to 14 add no bonus to the player's attack.
        int baseTime = player.attack;
        switch(player.animState) {
            case SkillEffect.STATE_ICE_ARROW:
                baseTime += FIRE_SKILL_EXTRA_DAMAGE;
                break;
            case SkillEffect.STATE_FIRE_ARROW:
                baseTime += ETHEREAL_SKILL_EXTRA_DAMAGE;
                break;
            case SkillEffect.STATE_BEAM:
                baseTime += EXTREME_SKILL_EXTRA_DAMAGE;
                break;
            case SkillEffect.STATE_ARROW_RAIN:
                baseTime += ICE_SKILL_EXTRA_DAMAGE;
                break;
        }
        try {
            // The scan starts at 1, so index 0 of sprites is never tested. An exception anywhere
            // in the pass is swallowed by the outer catch and skips every remaining sprite.
            for (int idx = 1; idx < sprites.size(); idx++) {
                Monster monster = (Monster)sprites.elementAt(idx);
                if (isOnScreen(monster) && monster.animState != 2) {
                    // wasHit is cleared for each on-screen monster every pass and set again by
                    // any hit test below.
                    monster.wasHit = false;
                    int dx = 0, dy = 0;
                    if (battle != null) {
                        // Three sample points near the first particle, chosen by mode; only
                        // particles[0] is tested. The y offsets here use 22, while the other two
                        // emitters use 27.
                        for (int slot = 0; slot < 3; slot++) {
                            if (slot == 0) {
                                if (battle.mode == 3) {
                                    dx = 2;
                                    dy = 5;
                                } else if (battle.mode == 1) {
                                    dx = 2;
                                    dy = 0;
                                } else if (battle.mode == 2) {
                                    dx = 5;
                                    dy = 22;
                                } else if (battle.mode == 4) {
                                    dx = 0;
                                    dy = 22;
                                }
                            } else if (slot == 1) {
                                if (battle.mode == 3) {
                                    dx = 2;
                                    dy = 10;
                                } else if (battle.mode == 1) {
                                    dx = 2;
                                    dy = 10;
                                } else if (battle.mode == 2) {
                                    dx = 10;
                                    dy = 22;
                                } else if (battle.mode == 4) {
                                    dx = 10;
                                    dy = 22;
                                }
                            } else if (slot == 2) {
                                if (battle.mode == 3) {
                                    dx = 2;
                                    dy = 20;
                                } else if (battle.mode == 1) {
                                    dx = 2;
                                    dy = 15;
                                } else if (battle.mode == 2) {
                                    dx = 20;
                                    dy = 22;
                                } else if (battle.mode == 4) {
                                    dx = 15;
                                    dy = 22;
                                }
                            }
                            if (monster.hitsCenter(battle.particles[0].x + offsetX + dx, battle.particles[0].y + offsetY + dy)) {
                                monster.wasHit = true;
                            }
                        }
                    } else if (player.animState == SkillEffect.STATE_BEAM) {
                        // The beam is sampled at beamSegments * 3 points, 5 pixels apart along the
                        // facing, starting 20 pixels below startY. With a facing outside 1 to 4,
                        // dx and dy stay 0 and every sample is the same point.
                        for (int slot = 0; slot < player.beamSegments * 3; slot++) {
                            switch(player.direction) {
                                case 1:
                                    dx = 0;
                                    dy = 5;
                                    break;
                                case 2:
                                    dx = -5;
                                    dy = 0;
                                    break;
                                case 3:
                                    dx = 0;
                                    dy = -5;
                                    break;
                                case 4:
                                    dx = 5;
                                    dy = 0;
                                    break;
                            }
                            if (monster.hitsCenter(player.anchorX + slot * dx, player.anchorY + 20 + slot * dy)) {
                                monster.wasHit = true;
                            }
                        }
                        // This reuses the dx and dy left by the last loop pass, so with
                        // beamSegments 0 it tests the bare target point.
                        if (monster.hitsCenter(player.beamHeadX + dx, player.beamHeadY + 20 + dy)) {
                            monster.wasHit = true;
                        }
                    } else if (player.animState == SkillEffect.STATE_ARROW_RAIN && player.timer > ICE_SKILL_TIMER_THRESHOLD) {
                        monster.wasHit = true;
                    } else if (activeBattle != null) {
                        for (int slot = 0; slot < 3; slot++) {
                            if (slot == 0) {
                                if (activeBattle.mode == 3) {
                                    dx = 2;
                                    dy = 5;
                                } else if (activeBattle.mode == 1) {
                                    dx = 2;
                                    dy = 0;
                                } else if (activeBattle.mode == 2) {
                                    dx = 5;
                                    dy = 27;
                                } else if (activeBattle.mode == 4) {
                                    dx = 0;
                                    dy = 27;
                                }
                            } else if (slot == 1) {
                                if (activeBattle.mode == 3) {
                                    dx = 2;
                                    dy = 10;
                                } else if (activeBattle.mode == 1) {
                                    dx = 2;
                                    dy = 10;
                                } else if (activeBattle.mode == 2) {
                                    dx = 10;
                                    dy = 27;
                                } else if (activeBattle.mode == 4) {
                                    dx = 10;
                                    dy = 27;
                                }
                            } else if (slot == 2) {
                                if (activeBattle.mode == 3) {
                                    dx = 2;
                                    dy = 20;
                                } else if (activeBattle.mode == 1) {
                                    dx = 2;
                                    dy = 15;
                                } else if (activeBattle.mode == 2) {
                                    dx = 20;
                                    dy = 27;
                                } else if (activeBattle.mode == 4) {
                                    dx = 15;
                                    dy = 27;
                                }
                            }
                            if (monster.hitsCenter(activeBattle.particles[0].x + offsetX + dx, activeBattle.particles[0].y + offsetY + dy)) {
                                monster.wasHit = true;
                            }
                        }
                    } else if (bottomDialog != null) {
                        for (int slot = 0; slot < 3; slot++) {
                            if (slot == 0) {
                                if (bottomDialog.mode == 3) {
                                    dx = 2;
                                    dy = 5;
                                } else if (bottomDialog.mode == 1) {
                                    dx = 2;
                                    dy = 0;
                                } else if (bottomDialog.mode == 2) {
                                    dx = 5;
                                    dy = 27;
                                } else if (bottomDialog.mode == 4) {
                                    dx = 0;
                                    dy = 27;
                                }
                            } else if (slot == 1) {
                                if (bottomDialog.mode == 3) {
                                    dx = 2;
                                    dy = 10;
                                } else if (bottomDialog.mode == 1) {
                                    dx = 2;
                                    dy = 10;
                                } else if (bottomDialog.mode == 2) {
                                    dx = 10;
                                    dy = 27;
                                } else if (bottomDialog.mode == 4) {
                                    dx = 10;
                                    dy = 27;
                                }
                            } else if (slot == 2) {
                                if (bottomDialog.mode == 3) {
                                    dx = 2;
                                    dy = 20;
                                } else if (bottomDialog.mode == 1) {
                                    dx = 2;
                                    dy = 15;
                                } else if (bottomDialog.mode == 2) {
                                    dx = 20;
                                    dy = 27;
                                } else if (bottomDialog.mode == 4) {
                                    dx = 15;
                                    dy = 27;
                                }
                            }
                            if (monster.hitsCenter(bottomDialog.particles[0].x + offsetX + dx, bottomDialog.particles[0].y + offsetY + dy)) {
                                monster.wasHit = true;
                            }
                        }
                    }
                    // Knock the hit monster back along the player's facing when it has room to move
                    if (monster.wasHit && monster.monsterKind != 3) {
                        // The move is tested with a 10-pixel step in the facing direction. When it
                        // is allowed, stepPx is restored, the monster is turned to the listed
                        // direction and shifted 10 pixels; when it is blocked, stepPx and the
                        // direction are restored. A monster with monsterKind 3 is never pushed.
                        int slot = 0;
                        byte savedDirection = monster.direction;
                        switch (player.direction) {
                            case 1:
                                monster.direction = 1;
                                int savedStep = monster.stepPx;
                                monster.stepPx = 10;
                                if (canMoveTo(monster)) { monster.stepPx = savedStep; monster.direction = 3; monster.posY += 10; } else { monster.stepPx = savedStep; monster.direction = savedDirection; }
                                break;
                            case 2:
                                monster.direction = 2;
                                savedStep = monster.stepPx;
                                monster.stepPx = 10;
                                if (canMoveTo(monster)) { monster.stepPx = savedStep; monster.direction = 4; monster.posX -= 10; } else { monster.stepPx = savedStep; monster.direction = savedDirection; }
                                break;
                            case 3:
                                monster.direction = 3;
                                savedStep = monster.stepPx;
                                monster.stepPx = 10;
                                if (canMoveTo(monster)) { monster.stepPx = savedStep; monster.direction = 1; monster.posY -= 10; } else { monster.stepPx = savedStep; monster.direction = savedDirection; }
                                break;
                            case 4:
                                monster.direction = 4;
                                savedStep = monster.stepPx;
                                monster.stepPx = 10;
                                if (canMoveTo(monster)) { monster.stepPx = savedStep; monster.direction = 2; monster.posX += 10; } else { monster.stepPx = savedStep; monster.direction = savedDirection; }
                                break;
                        }
                    }
                    // Each projectile is nulled on its first hit, so it damages one monster per
                    // pass, and monsters later in the list are tested against the next source in
                    // the chain. Damage is baseTime minus defenseStat, floored at 1: attack 40 at stage
                    // 12 gives 60, so defenseStat 25 takes 35 and defenseStat 70 takes 1.
                    if (monster.wasHit) {
                        if (battle != null) {
                            battle = null;
                        } else if (activeBattle != null) {
                            activeBattle = null;
                            bingjianFrames = null;
                            monster.setState((byte)3);
                            monster.active = false;
                        } else if (bottomDialog != null) {
                            bottomDialog = null;
                            bingjianFrames = null;
                            monster.setState((byte)4);
                        } else if (player.animState == SkillEffect.STATE_ARROW_RAIN) {
                            monster.setState((byte)6);
                        } else if (player.animState == SkillEffect.STATE_BEAM) {
                            monster.active = false;
                            monster.setState((byte)5);
                        }
                        monster.hitDamage = baseTime - monster.defenseStat;
                        if (monster.hitDamage <= 0) monster.hitDamage = 1;
                        monster.hitPoints -= monster.hitDamage;
                        // hitPoints serves as remaining health; state 2 is set once it falls
                        // below 1.
                        if (monster.hitPoints < 1) {
                            monster.setState((byte)2);
                        }
                    }
                }
            }
        } catch (Exception ex) {}
    }

    public int getStat(int itemCode, int field, int itemLevel) {
        // Each item code has a row of statsRowWidth bytes, read 2 bytes in: item code 3, field 9 reads
        // armData[3 * 12 + 9 + 2] = armData[47].
        int index = itemCode * statsRowWidth * statsScale + field * statsScale + 2;
        byte value = armData[index];
        // itemLevel 1 to 9 scales from 70% to 150% in 10% steps, truncating toward zero, so 25 at itemLevel 1
        // gives 17. Any other itemLevel returns the raw value. The byte is signed, so stored values
        // above 127 read negative.
        switch (itemLevel) {
            case 1:
                return value * 70 / 100;
            case 2:
                return value * 80 / 100;
            case 3:
                return value * 90 / 100;
            case 4:
                return value * 100 / 100;
            case 5:
                return value * 110 / 100;
            case 6:
                return value * 120 / 100;
            case 7:
                return value * 130 / 100;
            case 8:
                return value * 140 / 100;
            case 9:
                return value * 150 / 100;
            default:
                return value;
        }
    }

    public void addStatGains(int itemCode, int amount, int itemLevel) {
        int scale = itemLevel;
        // Fields 8 to 11 feed maxHitPoints, attack, defenseStat and agilityStat. Only agilityStat is capped, at 100. A
        // negative amount lowers the stats.
        player.maxHitPoints += amount * getStat(itemCode, 8, scale);
        player.attack += amount * getStat(itemCode, 9, scale);
        player.defenseStat += amount * getStat(itemCode, 10, scale);
        player.agilityStat += amount * getStat(itemCode, 11, scale);
        if (player.agilityStat > 100) player.agilityStat = 100;
    }

    public int nextRandom() {
        return Math.abs(random.nextInt());
    }

    public void dropLoot(Monster monster, int index) {
        if (player.expLevel < 100) {
            // Experience accrues only while progress is below 100: two thirds of the monster's
            // maxHitPoints, truncated, so maxHitPoints 30 gives 20.
            player.expPoints += (monster.maxHitPoints * 2) / 3;
            if (player.expPoints >= expBase)
                levelUp();
        }
        // Slot 18 always drops an item; the other slot groups roll for a drop first.
        if (monster.slotIndex == 18) {
            // The amount is 0 to 9 with 0 raised to 1, so 1 is twice as likely as any other count.
            byte lootLevel = (byte)(nextRandom() % 10);
            if (lootLevel == 0) lootLevel = 1;
            int element = nextRandom() % 8;
            // tier is 0 to 11. The code tier * 10 + element fits a byte, the largest being 11 * 10
            // + 13 = 123; tier 3 with element 6 gives 36.
            int tier = nextRandom() % 120 / 10;
            // Element 4 is folded into 0, so it never drops here.
            if (element == 4) element = 0;
            if (tier != 0) {
                // The second roll is independent of the first, so 5, 6 and 7 come up with odds of
                // 1/3, 2/9 and 4/9.
                if (nextRandom() % 3 == 0) element = 5;
                else if (nextRandom() % 3 == 1) element = 6;
                else element = 7;
            }
            addItem((byte)(tier * 10 + element), lootLevel, true);
            return;
        } else if (monster.slotIndex <= 3 || monster.slotIndex == 7 || monster.slotIndex == 11) {
            // A 20% drop chance; half of the drops are a code 0 to 3 with a count of 1 to 9.
            if (nextRandom() % 100 < 20) {
                if (nextRandom() % 100 < 50) {
                    addItem((byte)(nextRandom() % 4), (byte)(nextRandom() % 9 + 1), true);
                } else {
                    byte lootLevel = (byte)(nextRandom() % 10);
                    if (lootLevel == 0) lootLevel = 1;
                    int element = nextRandom() % 8;
                    int tier = nextRandom() % 120 / 10;
                    if (element == 4) element = 0;
                    if (tier != 0) {
                        if (nextRandom() % 3 == 0) element = 5;
                        else if (nextRandom() % 3 == 1) element = 6;
                        else element = 7;
                    }
                    byte code = (byte)(tier * 10 + element);
                    System.out.println("temp2=" + tier);
                    System.out.println("temp=" + element);
                    addItem(code, lootLevel, true);
                }
            }
            return;
        } else if ((monster.slotIndex < 4 || monster.slotIndex >= 6) && monster.slotIndex != 8 && monster.slotIndex != 12) {
            if (monster.slotIndex != 6 && monster.slotIndex != 9 && monster.slotIndex != 10) {
                // Slots 13 to 17 drop with 90% odds, and a code 0 to 3 always comes with a count
                // of 8. Other slots reaching here drop nothing.
                if (monster.slotIndex >= 13 && monster.slotIndex <= 17 && nextRandom() % 100 < 90) {
                    if (nextRandom() % 100 < 50) {
                        addItem((byte)(nextRandom() % 4), (byte)8, true);
                    } else {
                        byte lootLevel = (byte)(nextRandom() % 10);
                        if (lootLevel == 0) lootLevel = 1;
                        int element = 0;
                        int tier = nextRandom() % 120 / 10;
                        // The chained independent rolls give elements 11, 12 and 13 odds of 1/4,
                        // 3/16 and 9/64; the remaining 27/64 goes to element 10.
                        if (nextRandom() % 4 == 0) element = 11;
                        else if (nextRandom() % 4 == 1) element = 12;
                        else if (nextRandom() % 4 == 2) element = 13;
                        else element = 10;
                        addItem((byte)(tier * 10 + element), lootLevel, true);
                    }
                }
                return;
            } else if (nextRandom() % 100 < 20) {
                if (Math.abs(random.nextInt()) % 100 < 50) {
                    addItem((byte)(nextRandom() % 4), (byte)(nextRandom() % 9 + 1), true);
                } else {
                    byte lootLevel = (byte)(nextRandom() % 10);
                    if (lootLevel == 0) lootLevel = 1;
                    int element = 0;
                    int tier = nextRandom() % 120 / 10;
                    if (nextRandom() % 2 == 0) element = 10;
                    else element = 11;
                    addItem((byte)(tier * 10 + element), lootLevel, true);
                }
            }
        } else if (nextRandom() % 100 < 20) {
            if (nextRandom() % 100 < 50) {
                addItem((byte)(nextRandom() % 4), (byte)(nextRandom() % 9 + 1), true);
            } else {
                byte lootLevel = (byte)(nextRandom() % 10);
                if (lootLevel == 0) lootLevel = 1;
                int element = 0;
                int tier = nextRandom() % 120 / 10;
                if (nextRandom() % 3 == 0) element = 8;
                else if (nextRandom() % 3 == 1) element = 9;
                else element = 10;
                addItem((byte)(tier * 10 + element), lootLevel, true);
            }
        }
    }

    public void spawnWave(int type, int count, int level) {
        // Entries are recorded only while queueLength + 1 < maxSlots, so at most 4 of the 5 slots
        // fill. The wave spawns whether it is recorded or not.
        if (queueLength + 1 < maxSlots) {
            waveTypes[queueLength] = type;
            waveCounts[queueLength] = count;
            queueLength++;
        }
        int dy = 0;
        int dx = 0;
        int found = 0;
        for (int n = 0; n < count; n++) {
            // The draw repeats until a tile equals groundType, both it and the tile below pass
            // isTileWalkable, and no sprite stands there. If no tile qualifies, the loop never
            // ends.
            while (found == 0) {
                // Columns are drawn from 2 to mapCols - 2 and rows likewise, so with mapCols 20
                // the column is 2 to 18. mapCols and mapRows must exceed 3, or the remainder
                // divides by zero.
                dx = Math.abs(random.nextInt() % (mapCols - 3)) + 2;
                dy = Math.abs(random.nextInt() % (mapRows - 3)) + 2;
                if (tileAt(dx, dy, 0) == groundType) {
                    if (isTileWalkable(dy * mapCols + dx)) {
                        if (isTileWalkable((dy + 1) * mapCols + dx)) {
                            if (!isOccupied(dx, dy))
                                found = 1;
                        }
                    }
                }
            }
            System.out.println("dx=" + dx);
            System.out.println("dy=" + dy);
            // The new sprite faces a random direction from 1 to 4.
            createSprite(type, Math.abs(random.nextInt() % 4) + 1, dx, dy, level);
            found = 0;
        }
    }

    private boolean isOccupied(int col, int row) {
        try {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite sprite = (Sprite)sprites.elementAt(i);
                if (sprite.posX / tileWidth == col && sprite.posY / tileHeight == row) {
                    return true;
                }
                // The row below is checked as well, matching the two-tile column that spawnWave
                // tests.
                if (sprite.posX / tileWidth == col && sprite.posY / tileHeight == row + 1) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public Sprite createSprite(int type, int dir, int col, int row, int level) {
        if (pack == null) {
            pack = new ResourcePack("/ns.pak", true);
        }

        loadCount++;

        phase = 4;

        // loadCount is incremented before use, so each sprite gets a number one past the previous
        // one.
        Sprite sprite = new Monster(type,loadCount);

        // Levels 1 to 5 scale hitPoints, maxHitPoints, attack and defenseStat by 110% to 150%, truncated:
        // maxHitPoints 45 at level 3 becomes 58. Other levels, or a type of 0 or below, keep the base
        // stats and leave expLevel unchanged.
        if (type > 0) {
            switch(level) {
                case 1:
                    sprite.expLevel = level;
                    sprite.hitPoints = sprite.hitPoints * 11 / 10;
                    sprite.maxHitPoints = sprite.maxHitPoints * 11 / 10;
                    sprite.attack = sprite.attack * 11 / 10;
                    sprite.defenseStat = sprite.defenseStat * 11 / 10;
                    break;
                case 2:
                    sprite.expLevel = level;
                    sprite.hitPoints = sprite.hitPoints * 12 / 10;
                    sprite.maxHitPoints = sprite.maxHitPoints * 12 / 10;
                    sprite.attack = sprite.attack * 12 / 10;
                    sprite.defenseStat = sprite.defenseStat * 12 / 10;
                    break;
                case 3:
                    sprite.expLevel = level;
                    sprite.hitPoints = sprite.hitPoints * 13 / 10;
                    sprite.maxHitPoints = sprite.maxHitPoints * 13 / 10;
                    sprite.attack = sprite.attack * 13 / 10;
                    sprite.defenseStat = sprite.defenseStat * 13 / 10;
                    break;
                case 4:
                    sprite.expLevel = level;
                    sprite.hitPoints = sprite.hitPoints * 14 / 10;
                    sprite.maxHitPoints = sprite.maxHitPoints * 14 / 10;
                    sprite.attack = sprite.attack * 14 / 10;
                    sprite.defenseStat = sprite.defenseStat * 14 / 10;
                    break;
                case 5:
                    sprite.expLevel = level;
                    sprite.hitPoints = sprite.hitPoints * 15 / 10;
                    sprite.maxHitPoints = sprite.maxHitPoints * 15 / 10;
                    sprite.attack = sprite.attack * 15 / 10;
                    sprite.defenseStat = sprite.defenseStat * 15 / 10;
                    break;
                default:
                    break;
            }
        }
        sprite.setDirection(dir);

        System.out.println(col + "__" + row);

        sprite.posX = col * tileWidth + 12;
        sprite.posY = row * tileHeight + 12;
        // Move the new sprite off the player's area if it spawned overlapping it
        if (sprite.mode != 1) {
            // The player's area is tested at its four corners. The sprite is tried one tile down,
            // then one tile up from its spawn row, then one tile right and then one tile left of
            // its spawn column on the player's row. If every try fails, it stays at the last one.
            if (sprite.containsPoint(rectX + player.hitOffsetX,rectY + player.hitOffsetY) || sprite.containsPoint(rectX + player.hitOffsetX ,rectY + player.hitOffsetY + player.hitHeight) || sprite.containsPoint(rectX + player.hitOffsetX + player.hitWidth,rectY + player.hitOffsetY + player.hitHeight)|| sprite.containsPoint(rectX + player.hitOffsetX + player.hitWidth,rectY + player.hitOffsetY)) {
                sprite.posY += tileHeight;
                if (!canMoveTo(sprite)) sprite.posY -= tileHeight * 2;
                if (!canMoveTo(sprite)) {
                    sprite.posX += tileWidth;
                    sprite.posY = player.posY;
                }
                if (!canMoveTo(sprite)) {
                    sprite.posX -= tileWidth * 2;
                    sprite.posY = player.posY;
                }
            }
        }
        sprites.addElement(sprite);

        phase = 3;
        return sprite;
    }

    public void removeSprite(int spriteId) {
        // contactSpriteId is reset before removal, so a later removeSelected passes -1 until it is
        // set again. Lookup and removal errors are printed, not thrown.
        contactSpriteId = -1;
        try {
            sprites.removeElementAt(indexOfSprite(spriteId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void removeSelected() {
        removeSprite(contactSpriteId);
    }


    public void setText(String text) {
        this.text = text;
        frameCounter = 0;
        state = STATE_BATTLE_LOADING;
        running = true;
        isReadyFlag = true;
        idle = false;
    }

    public void finishStageLoading() {
        dirty = true;
        pending = false;
        // hp is clamped to 0 before resetState runs.
        if(player.hitPoints < 0) player.hitPoints = 0;
        player.resetState();
        pack = null;
        state = STATE_BATTLE;
        // No refresh is requested while animCount is 0 or 1.
        if(animCount != 0 && animCount != 1) {
            requestRefresh();
        }
        idle = true;
        running = false;
        backImage = null;
        frontImage = null;
    }

    /**
     * This must run before loadText or addLine, because both use cacheList.
     */
    public void init()
    {

        items = new Vector();
        cacheList=new Vector();
        phase=3;
    }

    public void loop()
    {
        // The loop runs until phase reaches 5. startScript sets 5, but loadText moves it back to 3
        // whenever the title is not null.
        while (phase != 5)
        {
            advanceScript();
        }
    }

    private void addLine(String line)
    {
        cacheList.addElement(line);
    }

    boolean loadText(ResourcePack resources, String fileName)
    {
        cacheCount=0;
        // A null name returns false with cacheCount already reset, and leaves phase and the list
        // as they were.
        if (fileName == null)
            return false;
        // A name missing from the given pack is read from resourceLoader instead.
        if (resources.indexOf(fileName) < 0)
            resources = resourceLoader;
        phase = 4;
        currentFile = fileName;

        // The trailing '\r' flushes the last line. Lines split on '\r' only; the '\n' of a CRLF
        // pair lands at the start of the next piece and is removed by trim.
        String content = resources.readText(fileName) + '\r';

        int count = 0;
        int lineStart = 0;
        loadProgress = 0;
        cacheList.removeAllElements();
        // Split the text into non-empty trimmed lines; remember where the first '4' or 'I' line starts
        for (int i = 0; i < content.length();i++){
            if(content.charAt(i)=='\r'){
            String s=new String(content.substring(lineStart,i).trim());
            lineStart=i;
            if(s.trim().length()>0){
                // cacheCount becomes the index of the first line starting with '4' or 'I'. A match
                // at index 0 leaves it at 0, so a later match can still set it: lines A, B, I1, C
                // give 2.
                if((s.charAt(0)=='4'||s.charAt(0)=='I')&&cacheCount==0){
                    cacheCount=cacheList.size();
                }
                cacheList.addElement(s);
            }

            }
        }

        // When no such line is found past index 0, cacheCount covers every line.
        if(cacheCount==0) cacheCount=cacheList.size();
        System.gc();
        phase = 3;
        return true;
    }

    private void startScript(String scriptFile)
    {
        // cityName takes errorText before the load, and loadProgress ends at -1 after it.
        cityName = errorText;
        phase = 5;
        loadText(cachedResources, scriptFile);
        loadProgress = -1;
    }
	public static byte boxItemLevels[];
	static byte ms;
	static final byte EQUIP_CELL_X = 0x39;
	static ResourcePack rp;
	static Image[] emap;
	public static byte[] version = new byte[4];
	public static int g_alpha = 96;//透明度
	public static int g_red = 0;
	public static int g_green = 0;
	public static int g_blue = 0;//背景颜色
	public static int g_rgb;
	static boolean composite = false, lightMode = false;
	int size, offset;
	public static boolean scriptActive;
	int count = 0;
	String pendingStage = " ";
	String pendingScript = " ";
	int ss;
	PagedGrid sel; //选人界面
	private static int progress; //进度
	public int machOffset;
	private static Vector top;//变量表 
	public static int actState;
	public int si;
	public boolean zs = false;
	public long ct = 0L;

	public static short[] itemId;
	static final short[] equipCellXs=new short[]{EQUIP_CELL_X,EQUIP_CELL_X,EQUIP_CELL_X,EQUIP_CELL_X},//按钮坐标
	equipCellYs=new short[]{44,63,82,101},equipCellWidths=new short[]{16,16,16,16},
	equipCellHeights=new short[]{16,16,16,16};
	String []se;
	int cursor;
    public final boolean runScriptLine(String scriptLine)
	{
		// Lines ending in ':' are labels and do nothing when run.
		if(scriptLine.charAt(scriptLine.length() - 1) == ':')
			return true;
		VariableEntry variable = new VariableEntry();
		switch(scriptLine.charAt(0))
		{ 
		case ';':
			phase = 5;
			// Ends the script. advanceScript then increments progress, which stays at or past the
			// end.
			loadProgress = cacheList.size();
			break;

		case 'M':
			enterStage(getArgument(scriptLine, 1));
			break;

		case 'j':
			addMana(parseIntArgument(scriptLine, 1));
			break;

		case 'V':
			addHp(player.maxHitPoints);
			addMana(player.maxMagic);
			addAgility(player.attack);
			break;

		case '0':
			initMapScroll(parseIntArgument(scriptLine, 1), parseIntArgument(scriptLine, 2));
			break;

		case '4'://浮动框
			int val = parseIntArgument(scriptLine, 2);
			// A missing or non-positive duration falls back to 1000.
			if(val <= 0)
				val = 1000;
			showMessage(getArgument(scriptLine, 1), val, getBoolArgument(scriptLine, 3));
			break;

		case '1':
			showPanel(parseIntArgument(scriptLine, 1), parseIntArgument(scriptLine, 2), getArgument(scriptLine, 3), getArgument(scriptLine, 4), parseIntArgument(scriptLine, 5));
			break;

		case '6':
			startScript(getArgument(scriptLine, 1));
			break;

		case '7'://new
			variable.name = getArgument(scriptLine, 1);
			variable.value = parseIntArgument(scriptLine, 2);
			items.addElement(variable);
			break;

		// The variable must already exist through a '7' line. findVariableIndex returns -1
		// otherwise.
		case '8':
			((VariableEntry) items.elementAt(findVariableIndex(getArgument(scriptLine, 1)))).value = parseIntArgument(scriptLine, 2);
			break;

		case '9'://标签跳转
			if(!evaluateCondition(getArgument(scriptLine, 1)))
			{ 
				int i;
				// When the condition is false, moves progress to the next "a" line.
				// advanceScript's increment then resumes just after it. With no "a", the script
				// runs to its end.
				for(i = loadProgress; i < cacheList.size(); )
				{
					if(((String) cacheList.elementAt(i)).compareTo("a") == 0)
						break;
					i++;
					loadProgress++;
				} 
			}
			break;

		case 'I':
			finishStageLoading();
			break;

		case 'g':
			// selectedId 0 starts the "/start.s" script. Otherwise the stored stage and script are
			// loaded.
			if(selectedId == 0){
				startScript("/start.s");
				selectedId = 1;
			}	
			else
			{
				enterStage(pendingStage);
				startScript(pendingScript);
				selectedId = 3;
			}	
			break;

		case 'f':
			scriptActive = false;
			break;

		case 'i':
			addHp(parseIntArgument(scriptLine, 1));
			break;

		case '<':
			createSprite(parseIntArgument(scriptLine, 1), parseDirection(getArgument(scriptLine, 2).toLowerCase()), parseIntArgument(scriptLine, 3), parseIntArgument(scriptLine, 4), parseIntArgument(scriptLine, 5));
			break;

		case 'H':
			setText(getArgument(scriptLine, 1));
			break;

		case 'E':
			removeSelected();
			break;

		case 'c':
			startFade();
			break;

		case '2':
			showMessage("正在保存数据...",2000,false);
			// Repaints before the save so the saving message is visible while it runs.
			repaintNow();
			saveGame();
			restart();
			break;

		case '3':
			loadMap(getArgument(scriptLine, 1), getArgument(scriptLine, 2));
			break;

		case '>':
			player.setDirection(parseDirection(getArgument(scriptLine, 1).toLowerCase()));
			break;

		case 'l':
			addDefense(parseIntArgument(scriptLine, 1));
			break;

		case ']':
			levelUp();
			break;

		case 'p'://指定地图
			weatherType = parseIntArgument(scriptLine, 1);
			if(weatherType == 2)
			{
				raining = true;
				snowing = false;
				weatherParticles = new ParticleEmitter(20);

			}else
			if(weatherType == 1)
			{
				raining = false;
				snowing = true;
				weatherParticles = new ParticleEmitter(10);
			}else
			if(weatherType == 3)
			{
				fogImage = resourceLoader.loadImage("/wutian.png");
				raining = false;
				snowing = false;
			}
			else
			{
				raining = false;
				snowing = false;
			}
			break;
		case 'k':
			addAttack(parseIntArgument(scriptLine, 1));
			break;
		case 'N'://开始计时
			elapsedTicks = 0;
			hintShown = true;
			lastTickTime=System.currentTimeMillis();
			break;

		case 'd':
			spawnWave(parseIntArgument(scriptLine, 1), parseIntArgument(scriptLine, 2),parseIntArgument(scriptLine, 3));
			break;
		case 'O':
			addItem((byte)parseIntArgument(scriptLine,1),(byte)parseIntArgument(scriptLine,2),getBoolArgument(scriptLine,3));
			break;
		case 'C': //取消/激活
			spriteById(parseIntArgument(scriptLine,1)).active=getBoolArgument(scriptLine,2);
			break;
		case 'G':
			openBagMenu();
			break;
		case '@': //delete spr.
			removeSprite(parseIntArgument(scriptLine,1));
			break;
		}
		return true;
	}
	public static byte[] getFileData(String url)//读取文件
	{
		byte data[] = new byte[1];
		InputStream inputstream = (GameMidlet.gameEngine).getClass().getResourceAsStream(url);
		try
		{
			data = new byte[inputstream.available()];
			inputstream.read(data);
			inputstream.close();
			inputstream = null;
			return data;
		}
		catch(Exception exception)
		{
			// On any failure, including a missing resource, returns the 1-byte array or whatever
			// was allocated before the error.
			return data;
		}
	}
	public int parseDirection(String directionWord)
	{
		// 'l'→2, 'r'→4, 'u'→3. Any other first letter gives 1.
		char firstLetter = directionWord.charAt(0);
		if(firstLetter == 'l')
			return 2;
		if(firstLetter == 'r')
			return 4;
		if(firstLetter == 'u')
			return 3;
		return 1;
	}
	public int mirrorDirection(int dir)
	{
		int mirror = 1;
		// Gives the opposite direction: 1↔3, 2↔4. Values outside 1–4 give 1.
		switch(dir)
		{
		case 1:
			mirror = 3;
			break;
		case 2:
			mirror = 4;
			break;
		case 3:
			mirror = 1;
			break;
		case 4:
			mirror = 2;
			break;
		}
		return mirror;
	}
	public final boolean evaluateCondition(String conditionText)
	{
		String operators[] = {
				"<", "=", ">", "!"
		};
		int operatorIndex = 0;
		int operatorPos = 0;
		// Operators are tried in list order, not by position in the string. With "a=b<3", '<' is
		// found first. '!' means "not equal".
		for(int i = 0; i < operators.length; i++)
		{
			operatorPos = conditionText.indexOf(operators[i]);
			if(operatorPos >= 0)
			{
				operatorIndex = i;
				break;
			}
		}
		// A condition with no operator is false.
		if(operatorPos < 0)
			return false;
		// An unknown variable reads as 0, and a non-numeric right side also parses as 0.
		int leftValue = getVariableValue(conditionText.substring(0, operatorPos));
		int rightValue = parseIntSafe(conditionText.substring(operatorPos + 1, conditionText.length()));
		switch(operatorIndex)
		{
		case 1:
			return leftValue == rightValue;

		case 2:
			return leftValue > rightValue;

		case 3:
			return leftValue != rightValue;

		case 0:
			return leftValue < rightValue;
		}
		return true;
	}
	public final int findVariableIndex(String varName)
	{
		for(int i = 0; i < items.size(); i++)
			if(((VariableEntry) items.elementAt(i)).name.toLowerCase().compareTo(varName.toLowerCase()) == 0)
				return i;

		return -1;
	}
	public final int getVariableValue(String varName)
	{
		if(items != null)
		{
			for(int i = 0; i < items.size();i++)
			{
				VariableEntry variable = (VariableEntry)items.elementAt(i);
				if(variable != null)
					if(variable.name.toLowerCase().compareTo(varName.toLowerCase()) == 0)
						return variable.value;
			}

		}
		return 0;
	}
	public final String getArgument(String scriptLine, int i)
	{
		try
		{
			// Drops the command character and appends a comma so the last field is terminated like
			// the others. For example, "4hi,500,true" with i=2 gives "500".
			String argList = new String(scriptLine.substring(1, scriptLine.length()).trim());
			argList = new StringBuffer().append(argList).append(",").toString();
			return splitField(argList, i, ",");
		}
		catch(Exception e)
		{
			return null;
		}
	}
	public final boolean getBoolArgument(String scriptLine, int i)
	{
		try
		{
			if(getArgument(scriptLine, i).toLowerCase().compareTo("true") != 0)
				return false;
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}
	public final int parseIntArgument(String scriptLine, int i)
	{
		try
		{
			return parseIntSafe(getArgument(scriptLine, i));
		}
		catch(Exception exception)
		{
			return 0;
		}
	}
	public final void advanceScript()
	{
		// Runs only in state 3. After the last line it switches to 5 and clears the script.
		if(phase != 3)
			return;
		if(loadProgress < cacheList.size())
		{
			runScriptLine((String) cacheList.elementAt(loadProgress));
			loadProgress++;
		} else
		{
			phase = 5;
			cacheList.removeAllElements();
			machOffset = 0;
			loadProgress = 0;
		}
	}
	public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean translucent)
	{
		if(!translucent) {
			g.setColor(0x583000);
			g.fillRect(x + 3, y + 3, width-6, height-6);
		}

		if (translucent) {
			// Translucent panels are at least 8×16.
			if (width < 8) {
				width = 8;
			}
			if (height < 16) {
				height = 16;
			}
			// ARGB with g_alpha in the top byte. The default of 96 makes the fill partly
			// transparent.
			g_rgb=g_alpha*0x1000000+g_red*0x10000+g_green*0x100+g_blue;
			fillColorRect(g,g_rgb,x+3,y+3,width-6,height-6);
		}

		//画上下两条边
		g.setClip(x-3,y, width-4, height);
		// emap is used as a 3×3 frame: 0/2/6/8 are corners, 1/7 top and bottom, 3/5 left and
		// right.
		for (int i = 0; i < width/frameImages[1].getWidth()+1; i++) {
			drawImageIfLoaded( g, frameImages[1],  x + frameImages[1].getWidth()*i+4,  y );
			drawImageIfLoaded( g, frameImages[7],  x + frameImages[1].getWidth()*i+4,  y + height - frameImages[7].getHeight() );
		}
		//画左右两条边
		g.setClip(x,y+3, width, height-6);
		for (int i = 0; i < height/frameImages[3].getHeight()+1; i++) {
			drawImageIfLoaded( g, frameImages[3],  x,  y + frameImages[3].getHeight()*i);
			drawImageIfLoaded( g, frameImages[5],  x + width-frameImages[5].getWidth(),  y + frameImages[5].getHeight()*i);
		}

		//画4个角
		g.setClip(0,0,screenWidth,screenHeight);
		drawImageIfLoaded( g, frameImages[0],  x,  y );
		drawImageIfLoaded( g, frameImages[2],  x + width - frameImages[2].getWidth(),  y );
		drawImageIfLoaded( g, frameImages[6],  x,  y + height - frameImages[6].getHeight() );
		drawImageIfLoaded( g, frameImages[8],  x + width - frameImages[8].getWidth(),  y + height - frameImages[8].getHeight() );
	}

	public static void fillColorRect(Graphics g,int rgb,int x,int y,int w,int h)
	{
		// Allocates w*h ints on every call. The last drawRGB argument makes the alpha byte take
		// effect.
		int[]fillPixels=new int[w*h];
		for(int i=0;i<w*h;i++){
			fillPixels[i]=rgb;      
		}
		g.drawRGB(fillPixels,0,w,x,y,w,h,true);
	}
	public static String splitField(String delimitedText, int fieldNumber, String delimiter)
	{
		int j = findSeparatorOffset(delimitedText, fieldNumber, delimiter);
		if(j == -1)
		{
			return null;
		} else
		{
			int k = findSeparatorEnd(delimitedText, fieldNumber, delimiter);
			return new String(delimitedText.substring(j, k));
		}
	}

	public static int findSeparatorOffset(String delimitedText, int fieldNumber, String delimiter)
	{
		// Field numbers are 1-based. A missing field gives -1, so splitField returns null.
		if(fieldNumber == 1)
			return 0;
		int j = 0;
		int k = 1;
		do
		{
			int l = delimitedText.indexOf(delimiter, j);
			k++;
			if(l == -1)
				return -1;
			j = l + delimiter.length();
		} while(k != fieldNumber);
		return j;
	}

	public static int findSeparatorEnd(String delimitedText, int fieldNumber, String delimiter)
	{
		int j = 0;
		int k = 0;
		do
		{
			int l = delimitedText.indexOf(delimiter, k);
			j++;
			if(l == -1)
			{
				// With fewer separators than requested, the field runs to the end of the string.
				return delimitedText.length();
			} else
			{
				if(j == fieldNumber)
					return l;
				k = l + delimiter.length();
			}
		} while(true);
	}

	public static int parseIntSafe(String numberText)
	{
		try
		{
			return Integer.valueOf(numberText).intValue();
		}
		catch(Exception exception)
		{
			return 0;
		}
	}
	protected void hideNotify()
	{
		// Music is paused and resumed only in states 104, 47 or 48, and only when flagBytes[0]
		// is 1.
		if(state == STATE_MAIN_MENU || state == STATE_MENU_SETTINGS || state == STATE_MAP_SETTINGS)
		{
			if(flagBytes[0]==1)hud.stopPlayback();
		}	
		repaintNow();
	}
	protected void showNotify()
	{
		if(state == STATE_MAIN_MENU || state == STATE_MENU_SETTINGS || state == STATE_MAP_SETTINGS)
		{
			if(flagBytes[0]==1)hud.playAsync(true);
		}
		// The host calls showNotify before the canvas is current, so the paint is only asked for.
		repaint();
	}

	public short[] decodeShorts(byte buf[]){
		return decodeDigitShorts(buf);
	}
	public short[][] toFourColumnRows(short[]encodedRows){
		// s[1] is the row count, and the 4 values of each row start at index 2. s[0] is not read.
		short [][]matrix=new short[encodedRows[1]][4];
		for(int i=0;i<matrix.length;i++)
			for(int j=0;j<4;j++)
				matrix[i][j]=encodedRows[i*4+j+2];
		return matrix;
	}	
	public short[][] toJaggedShorts(short[]encodedRows){
		short [][]jagged=new short[encodedRows[1]][];
		// Layout: s[1] is the row count, s[2..] are the row lengths, then one spare slot, and each
		// row is followed by one separator slot. For example, with s[1]=2 and lengths 3,2, row 0
		// is s[5..7], s[8] is skipped, and row 1 is s[9..10].
		int i2=0,i1=2+encodedRows[1]+1;
		for(int i=0;i<jagged.length;i++){
			short rowValues[] = new short[encodedRows[2+i]];
			i1+=i2;
			i2=0;
			for(int i3=0;i3<rowValues.length;i3++)	{
				rowValues[i3] = encodedRows[i1+i3];
				i2++;
			}
			// Counts the separator slot after each row so the next row starts past it.
			i2++;
			jagged[i]=rowValues;

		}
		return jagged;		
	}

	public short[][][] toShortCube(short[]encodedRows){

		// Same header as toJaggedShorts, but each entry is a triple, so a row of length n
		// takes 3n slots plus one separator.
		short[] rowLengths=new short[encodedRows[1]];

		for (int i = 0; i < rowLengths.length; i++) {
			rowLengths[i]=encodedRows[(2+i)];            
		}

		for (int i = 0; i < rowLengths.length; i++) {
			// Overwrites rowLengths[0] with the longest row length. It is used only to size the array,
			// and every row is replaced by one of its exact length below.
			if(rowLengths[0]<rowLengths[i])	{
				rowLengths[0]=rowLengths[i]; 					
			}
		}

		short[][][] rowsOfTriples = new short[encodedRows[1]][rowLengths[0]][3];

		int i2=0,i1=2+encodedRows[1]+1;
		for(int i=0;i<rowsOfTriples.length;i++)  {
			short triples[][] = new short[encodedRows[2+i]][3];
			i1+=i2;
			i2=0;
			for(int i3=0;i3<triples.length;i3++) {	
				triples[i3][0]=encodedRows[i1+i3*3];
				i2++;
				triples[i3][1]=encodedRows[i1+i3*3+1];
				i2++;
				triples[i3][2]=encodedRows[i1+i3*3+2];
				i2++;
			}
			i2++;
			rowsOfTriples[i]=triples;

		}
		return rowsOfTriples;
	}

	public static short[] decodeDigitShorts(byte asciiDigits[])
	{
		short s[] = new short[asciiDigits.length / 4];
		int i = s.length;
		for(int j = 0; j < i; j++)
		{
			// Each short comes from 4 ASCII bytes: a sign digit ('1' means negative), then three
			// decimal digits. For example, "1042" gives -42 and "0123" gives 123. Leftover bytes
			// past a multiple of 4 are ignored.
			s[j] = (short)((asciiDigits[j * 4 + 1] - 48) * 100 + (asciiDigits[j * 4 + 2] - 48) * 10 + asciiDigits[j * 4 + 3] - 48);
			if(asciiDigits[j * 4] - 48 == 1)
				s[j] *= -1;
		}

		return s;
	}	
	public static short[][] toRectRows(short encodedRows[]){
		//函数功能----二维数组
		short rectRows[][]=new short[encodedRows[1]][4];

		for(short i=0;i<encodedRows[1];i++)
		{				
			for(int i9=0;i9<4;i9++)
				rectRows[i][i9]=encodedRows[i*4+2+i9];
		}
		return rectRows;
	}
	public static short[][] emptyShortGrid(){
		return new short[1][1];
	}
	//物品管理
	public int addItem(byte id,byte itemLevel,boolean remind){
		int slot=-1;
		// A -1 id marks a free slot. The first free slot is used, and -1 is returned when the box
		// is full.
		for(int i=0;i<armIds.length;i++)
			if(armIds[i]==-1){
				slot=i;
				break;
			}
		if(slot>=0){
			armIds[slot]=id;
			armLevels[slot]=itemLevel;
			armTypes[slot]=(byte)getStat(this.armIds[slot],1,0);
			if(remind)showMessageNoDelay("得到:"+itemNames[id],1000,false);
		}else
			showMessage("物品箱已满", 1000,false);
		return slot;
	}
	public int findItemSlot(int id,int altId){
		// Scans the first 36 slots and matches either id.
		for(int i=0;i<BAG_SLOT_COUNT;i++)
			if(armIds[i]==id||armIds[i]==altId)
				return i;
		return -1;
	}

	private PagedGrid createAuctionGoodsPanel(){
		PagedGrid s=new PagedGrid(toIconImages(boxItemCodes),45,40,4,4);
		s.data=itemLevels;
		s.cellWidth=17;
		s.cellHeight=17;
		s.gap=1;
		s.showFrame=false;
		s.autoLayout=false;
		s.activate();
		s.wrap=true;
		s.reset();
		return s;
	}
	private PagedGrid createBagPanel(int i){
		PagedGrid s;
		if(i==0){
			s=new PagedGrid(toIconImages(armIds),84,45,4,3);
		}
		else
			s=new PagedGrid(toIconImages(armIds),45,40,4,4);
		s.data=armLevels;
		s.extraData=armTypes;
		s.cellWidth=17;
		s.cellHeight=17;
		s.gap=1;
		s.showFrame=false;
		s.autoLayout=false;
		s.activate();
		s.wrap=true;
		s.reset();
		return s;
	}
	public static byte g_col=4;
	public static short[] imgs;
	public static byte[] buttonstate;
	private PagedGrid createEquipPanel(){
		PagedGrid s=new PagedGrid(toIconImages(buttonIconIds),0,40,g_col,1);
		s.data=buttonIconPalette;//状态
		s.setCellBounds(equipCellXs,equipCellYs,equipCellWidths,equipCellHeights);
		s.gap=1;
		s.showFrame=false;
		s.autoLayout=false;
		s.setVisible(true);
		s.wrap=true;
		s.blink=true;
		s.reset();
		return s;
	}
	//替换图标
	private Image[] toIconImages(short[] itemId){
		int l=itemId.length;
		Image []itemImages=new Image[l];
		for(int i=0;i<l;i++)
		{
			if(itemId[i]==0)itemImages[i]=bbImages[0];
			if(itemId[i]==1)itemImages[i]=bbImages[1];
			if(itemId[i]==2)itemImages[i]=bbImages[2];
			if(itemId[i]==3)itemImages[i]=bbImages[3];
			if(itemId[i]==4)itemImages[i]=bbImages[4];
			// Ids 5–124 share icons in bands of ten. For example, id 37 falls in 35–44 and uses
			// bbImages[8]. Other ids leave the entry null.
			if(itemId[i]>4&&itemId[i]<=14)itemImages[i]=bbImages[5];
			if(itemId[i]>14&&itemId[i]<=24)itemImages[i]=bbImages[6];
			if(itemId[i]>24&&itemId[i]<=34)itemImages[i]=bbImages[7];
			if(itemId[i]>34&&itemId[i]<=44)itemImages[i]=bbImages[8];
			if(itemId[i]>44&&itemId[i]<=54)itemImages[i]=bbImages[9];
			if(itemId[i]>54&&itemId[i]<=64)itemImages[i]=bbImages[10];
			if(itemId[i]>64&&itemId[i]<=74)itemImages[i]=bbImages[11];
			if(itemId[i]>74&&itemId[i]<=84)itemImages[i]=bbImages[12];
			if(itemId[i]>84&&itemId[i]<=94)itemImages[i]=bbImages[13];
			if(itemId[i]>94&&itemId[i]<=104)itemImages[i]=bbImages[14];
			if(itemId[i]>104&&itemId[i]<=114)itemImages[i]=bbImages[15];
			if(itemId[i]>114&&itemId[i]<=124)itemImages[i]=bbImages[16];
		}
		return itemImages;
	}
	private void openCharacterSelect(){
		String[] labels = new String[1];
		labels[0] = "\u65B0\u5EFA\u89D2\u8272";
		try {
			RecordStore recordStore = RecordStore.openRecordStore("ZG3RLS", true);
			if (recordStore.getNumRecords() > 0) {
				labels = new String[recordStore.getNumRecords() + 1];
				labels[0] = "\u65B0\u5EFA\u89D2\u8272";
				for (int index = 0; index < recordStore.getNumRecords(); index++) {
					// Record ids start at 1, and labels[0] is kept for the fixed first entry.
					byte data[] = recordStore.getRecord(index + 1);
					ByteArrayInputStream in = new ByteArrayInputStream(data);
					DataInputStream dataIn = new DataInputStream(in);
					labels[index + 1] = dataIn.readUTF();
					dataIn.close();
					in.close();
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) { }
		ss = labels.length;
		int last = labels.length - 1;
		// Reverses the saved names, leaving entry 0 in place, so the last record is listed first.
		// For example, with last=3, slots 1 and 3 are swapped and slot 2 stays.
		for (int i = 1; i <= last/2; i++) {
			String tmp = labels[i];
			labels[i] = labels[last - i + 1];
			labels[last - i + 1] = tmp;
		}
		int visibleColumns=labels.length;
		// Shows at most 5 columns.
		if(visibleColumns>5)visibleColumns=5;
		charSelectMenu = new PagedGrid("选择角色", labels,0,0,visibleColumns,1, screenWidth - 40);
		charSelectMenu.align=1;
		charSelectMenu.centerY();
		charSelectMenu.activate();
	}

    int auxIndex;

    PagedGrid auxMenu;

    Image auxImage;

    public int auxValue;

    public static byte[] slotIds;

    int auxCount;

    public void onEvent(int eventType, int detail) {
        switch (eventType) {
        case 0:
            this.pending = false;
            String message = null;
            int duration = 6000;
            switch (GameScreen.requestType) {
            case REQUEST_SCENE_DOWNLOAD: {
                message = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
                break;
            }
            case 1: {
                message = "读取" + GameScreen.forumTabNames[0] + "...";
                break;
            }
            case REQUEST_FORUM_POST: {
                message = "正在发送消息...";
                break;
            }
            case REQUEST_FORUM_PAGE: {
                message = "正在接收数据...";
                duration = 600000;
                break;
            }
            case REQUEST_REGISTER: {
                message = "正在注册";
                break;
            }
            case REQUEST_SUBMIT_SCORE: {
                message = "发送城市信息";
                break;
            }
            case REQUEST_AUCTION_LIST: {
                message = "读取可购买物品";
                break;
            }
            case REQUEST_AUCTION_BUY: {
                message = "发送";
                break;
            }
            case REQUEST_AUCTION_SELL: {
                message = "发送";
                break;
            }
            case REQUEST_WITHDRAW_MONEY: {
                message = "取钱";
                break;
            }
            }

            if (message != null) {
                this.showMessage(message, duration, true);
            }
            this.repaintNow();
            return;
        case REQUEST_NOTICE: {
            switch (GameScreen.requestType) {
            case REQUEST_SCENE_DOWNLOAD: {
                this.repaintNow();
                this.showMessage("下载完成，保存数据！", 1000, false);
                break;
            }
            case REQUEST_NOTICE: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                if (this.httpClient.getText() != null) {
                    this.showMessage(this.httpClient.getText(), 6000, false);
                }
                else {
                    GameScreen.state = STATE_BATTLE;
                    this.forumMenu = null;
                    this.panelB = null;
                    this.isInited = true;
                }
                break;
            }
            case REQUEST_FORUM_POST: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                this.showMessage("消息发送成功！", 1000, false);
                break;
            }
            case REQUEST_FORUM_PAGE: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                this.showMessage("正在断开网络.", 500, false);
                showBoard(this.httpClient.getText());
                break;
            }
            case REQUEST_REGISTER: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.awaitingReply = false;
                System.out.println("HTTP_STATE_LOGIN="
                        + this.httpClient.getText());
                if (this.httpClient.getText().equals("注册失败")) {
                    this.showMessage("注册失败", 1000, false);
                    break;
                }
                this.playerId = this.httpClient.getText();
                this.showMessage("注册成功", 1000, false);
                break;
            }
            case REQUEST_CITY_INFO: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.awaitingReply = false;
                System.out.println("HTTP_STATE_CITYTYPE="
                        + this.httpClient.getText());
                if (this.httpClient.getText() != null) {
                    // reply: ownerId,ownerName,score,message
                    String reply = this.httpClient.getText();
                    int firstComma = reply.indexOf(",");
                    String ownerId = reply.substring(0, firstComma);
                    String rest = reply.substring(firstComma + 1);
                    int secondComma = rest.indexOf(",");
                    String cityOwnerName = rest.substring(0, secondComma);
                    rest = rest.substring(secondComma + 1);
                    int thirdComma = rest.indexOf(",");
                    int cityScore = this.parseIntSafe(rest.substring(0, thirdComma));
                    String ownerMessage = rest.substring(thirdComma + 1);
                    if (!this.playerId.equals(ownerId)) {
                        this.regionNames[this.cityId] = cityOwnerName + "的城";
                        this.cityScoreGoal[this.cityId] = cityScore;
                        this.cityMessages[this.cityId] = ownerMessage;
                        this.achieveState[this.cityId] = 1;
                    }
                    this.headerPanel = new PagedGrid("是否进入？",
                            GameScreen.yesNoItems, 40, 50, 2, 1, 80);
                    this.headerPanel.activate();
                }
                break;
            }
            case REQUEST_SUBMIT_SCORE: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                }
                else {
                    GameScreen.awaitingReply = false;
                    System.out.println("HTTP_STATE_VICCITY="
                            + this.httpClient.getText());
                    if (this.httpClient.getText().equals("1")) {
                        String previousName = this.regionNames[this.cityId];
                        this.regionNames[this.cityId] = this.playerName2 + "的城";
                        this.cityScoreGoal[this.cityId] = this.score;
                        this.cityMessages[this.cityId] = this.sayText;
                        GameScreen.requestType = REQUEST_POST_SHOUT;
                        if (this.serverIndex == 0) {
                            this.httpClient.load((GameScreen.lanUrlZgws
                                    + "j="
                                    + "28"
                                    + "&c=10&name="
                                    + HttpDownloader.encodeParam(this.playerName2)
                                    + "&nei="
                                    + HttpDownloader.encodeParam(this.playerName2
                                    + "攻下"
                                    + previousName)
                                    + "").trim());
                        }
                        else {
                            this.httpClient.load((GameScreen.backupServerUrl2
                                    + "j="
                                    + "28"
                                    + "&c=10&name="
                                    + HttpDownloader.encodeParam(this.playerName2)
                                    + "&nei="
                                    + HttpDownloader.encodeParam(this.playerName2
                                    + "攻下"
                                    + previousName)
                                    + "").trim());
                        }
                    }
                    else {
                        this.achieveState[this.cityId] = 1;
                    }
                }
                break;
            }
            case REQUEST_AUCTION_LIST: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.awaitingReply = false;
                System.out.println("HTTP_STATE_BUYLIST="
                        + this.httpClient.getText());
                GameScreen.boxPrices = new short[16];
                GameScreen.boxItemCodes = new short[16];
                GameScreen.itemLevels = new byte[16];
                GameScreen.boxCosts = new int[16];
                GameScreen.itemSlots = new byte[16];
                int index;
                for (index = 0; index < 16; ++index) {
                    GameScreen.boxPrices[index] = -1;
                    GameScreen.boxItemCodes[index] = -1;
                    GameScreen.itemLevels[index] = -1;
                    GameScreen.boxCosts[index] = -1;
                    GameScreen.itemSlots[index] = -1;
                }

                String str = this.httpClient.getText().replace('\n', ',')
                        .concat(",");
                int[] values = new int[str.length()];
                for (index = 0; index < values.length; ++index) {
                    values[index] = -1;
                }

                index = 0;
                while (index > -1) {
                    int comma = str.indexOf(",");
                    values[index] = this.parseIntSafe(str.substring(0, comma));
                    str = str.substring(comma + 1);
                    if (str.length() == 0) {
                        break;
                    }

                    ++index;
                }

                // four values per goods entry
                index = 0;
                while (index < 16) {
                    if ((index * 4 + 3) < values.length) {
                        GameScreen.boxPrices[index] = (short) values[index * 4];
                        GameScreen.boxItemCodes[index] = (short) ((byte) values[index * 4 + 1]);
                        GameScreen.itemLevels[index] = (byte) values[index * 4 + 2];
                        GameScreen.boxCosts[index] = values[index * 4 + 3];
                        if (GameScreen.boxItemCodes[index] != -1) {
                            GameScreen.itemSlots[index] = (byte) this.getStat(
                                    GameScreen.boxItemCodes[index], 1, 0);
                        }
                    }
                    else {
                        break;
                    }

                    ++index;
                }

                this.buyMenu = null;
                this.auctionBuyMenu = this.createAuctionGoodsPanel();
                this.auctionBuyMenu.activate();
                GameScreen.state = STATE_AUCTION_BUY_LIST;
                break;
            }
            case REQUEST_AUCTION_BUY: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.awaitingReply = false;
                System.out.println("HTTP_STATE_BUYOK="
                        + this.httpClient.getText());
                if (this.httpClient.getText().equals("1")) {
                    if (this.emptyItemSlot != -1) {
                        GameScreen.armIds[this.emptyItemSlot] = -1;
                        GameScreen.armLevels[this.emptyItemSlot] = 0;
                        GameScreen.armTypes[this.emptyItemSlot] = -1;
                        this.emptyItemSlot = -1;
                    }

                    GameScreen.armIds[this.emptyBoxIndex] = GameScreen.boxItemCodes[this.auctionBuyMenu
                            .getSelectedIndex()];
                    GameScreen.armLevels[this.emptyBoxIndex] = GameScreen.itemLevels[this.auctionBuyMenu
                            .getSelectedIndex()];
                    GameScreen.armTypes[this.emptyBoxIndex] = GameScreen.itemSlots[this.auctionBuyMenu
                            .getSelectedIndex()];
                    this.gold -= GameScreen.boxCosts[this.auctionBuyMenu
                            .getSelectedIndex()];
                    this.auctionBuyMenu = null;

                    this.saveGame();

                    GameScreen.state = STATE_WORLD_MAP;
                }
                break;
            }
            case REQUEST_AUCTION_SELL: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.awaitingReply = false;
                System.out.println("HTTP_STATE_SELLARM="
                        + this.httpClient.getText());
                if (this.httpClient.getText().equals("注册成功")) {
                    this.goodsIndex = GameScreen.armIds[this.auctionSellMenu
                            .getSelectedIndex()];
                    this.fleeFlag = GameScreen.armLevels[this.auctionSellMenu
                            .getSelectedIndex()];
                    GameScreen.armIds[this.auctionSellMenu.getSelectedIndex()] = -1;
                    GameScreen.armLevels[this.auctionSellMenu.getSelectedIndex()] = 0;
                    GameScreen.armTypes[this.auctionSellMenu.getSelectedIndex()] = -1;
                    GameScreen.state = STATE_WORLD_MAP;

                    this.goldPanel = null;
                    this.auctionSellMenu = null;
                    this.saveGame();
                    GameScreen.state = 80;
                }
                break;
            }
            case REQUEST_WITHDRAW_MONEY: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.awaitingReply = false;
                System.out.println("HTTP_STATE_MONEY="
                        + this.httpClient.getText());
                this.gold += this.parseIntSafe(this.httpClient.getText());
                this.cashBalance = 0;
                this.showMessage("取回" + this.httpClient.getText() + "钱", 1000,
                        false);
                break;
            }
            case REQUEST_MONEY_BALANCE: {
                if (this.httpClient.getText().equals("999999")) {
                    break;
                }
                GameScreen.awaitingReply = false;
                System.out.println("HTTP_STATE_LOOKMONEY="
                        + this.httpClient.getText());
                this.cashAmount = this.parseIntSafe(this.httpClient.getText());
                this.cashWidget = new PagedGrid("您有" + this.cashAmount
                        + "钱，是否取出？", GameScreen.yesNoItems, 30, 30, 1, 2, 60);
                this.cashWidget.activate();
                GameScreen.state = STATE_AUCTION_MENU;
                break;
            }
            case REQUEST_PAY_ATTACK_FEE: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.awaitingReply = false;
                System.out.println("HTTP_STATE_KOUQIAN="
                        + this.httpClient.getText());
                if (this.httpClient.getText().equals("1")) {
                    this.gold -= this.cityAttackCost[this.animCount];
                    this.loadStage();
                }
                break;
            }
            case REQUEST_POST_SHOUT: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.awaitingReply = false;
                System.out.println("HTTP_STATE_SHOUGG="
                        + this.httpClient.getText());
                break;
            }
            case REQUEST_FETCH_SHOUTS: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.awaitingReply = false;
                System.out.println("HTTP_STATE_SHOUGG="
                        + this.httpClient.getText());
                this.shoutLines = wrapText(this.httpClient.getText(),
                        GameCanvas.screenWidth);
                this.pageSize = GameCanvas.screenWidth;
                this.pageSizeLeft = 30;
                this.pageOffset = 0;
                break;
            }
            default: {
                break;
            }
            }

            this.repaintNow();
            return;
        }
        case 2: {
            if (GameScreen.requestType == REQUEST_SCENE_DOWNLOAD || GameScreen.requestType == REQUEST_AUCTION_LIST) {
                this.showMessage("下载进度：" + this.httpClient.getPercent() + "%",
                        1000, false);
            }
            break;
        }
        case 3: {
            GameScreen.awaitingReply = false;
            System.out.println("HTTP_ERROR");
            this.showMessage("连接失败，请重试！", 1000, false);
            this.releaseResources();
            this.forumMenu = null;
            this.panelB = null;
            this.isInited = true;
            break;
        }
        case 101: {
            GameScreen.awaitingReply = false;
            System.out.println("HTTP_ERROR");
            this.showMessage("连接失败，请重试！", 1000, false);
            this.releaseResources();
            this.forumMenu = null;
            this.panelB = null;
            this.isInited = true;
        }
        default: {
            break;
        }
        }
    }

    public void commandAction(Command cmd, Displayable screen) {
        if (cmd == this.cmdPublish) {
            this.neighborId = this.announcementField.getString();
            GameMidlet.display.setCurrent(this);
            GameScreen.state = STATE_WORLD_MAP;
            this.requestSetName();
        }
        else if (cmd == this.cmdOkB) {
            this.sayText = this.inputCity.getString();
            GameMidlet.display.setCurrent(this);
            this.submitScore();
        }
        else if (cmd == this.cmdOkA) {
            String name = this.inputPlayerName.getString();
            if (name.trim().length() <= 0) {
                return;
            }

            // a name that already has a saved record is not stored again
            try {
                String entry = null;
                RecordStore recordStore = RecordStore
                        .openRecordStore("ZG3RLS", true);
                int recordId = 1;
                while (recordId <= recordStore.getNumRecords()) {
                    byte[] data = recordStore.getRecord(recordId);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    entry = dis.readUTF();
                    dis.close();
                    bais.close();
                    if (splitField(entry, 1, " ").equals(name)) {
                        recordStore.closeRecordStore();
                        return;
                    }

                    ++recordId;
                }

                recordStore.closeRecordStore();
            }
            catch (Exception ignored) {
            }

            this.saveRecord(name, false, 0);
            this.openCharacterSelect();
            GameMidlet.display.setCurrent(this);
        }
        else if (cmd == this.backCommand) {
            GameMidlet.display.setCurrent(this);
        }

        if (cmd == this.backToFormCmd) {
            GameMidlet.display.setCurrent(this);
            this.forumMenu = null;
            this.panelB = null;
            GameScreen.state = STATE_WORLD_MAP;
            System.out.println("backCmd");
            if (flagBytes[0] == 1) {
            }
        }
        else if (cmd == this.cmdSend) {
            if (this.nameField.getString() != null
                    && this.contentField.getString() != null) {
                if ((this.nameField.getString().trim().length() <= 0)
                        || (this.contentField.getString().trim().length() <= 0)) {
                    GameMidlet.showAlert("注意", "请将内容填写完整！", null,
                            AlertType.WARNING);
                }
                else {
                    sendMessage(this.nameField.getString(), this.contentField
                            .getString());
                    GameMidlet.display.setCurrent(this);
                    GameScreen.state = STATE_WORLD_MAP;
                    if (flagBytes[0] == 1) {
                    }
                }
            }
            else {
                GameMidlet.showAlert("注意", "请将内容填写完整！", null,
                        AlertType.WARNING);
            }

            System.out.println("sendCmd");
        }
        else if (cmd == this.cmdNextPage) {
            ++this.pageIndex;
            GameScreen.requestType = REQUEST_FORUM_PAGE;
            if (this.serverIndex == 0) {
                this.httpClient.load((GameScreen.lanUrlJhxq
                        + "c=getMSG&j="
                        + "28"
                        + "&type=0&rc=5&page=" + (this.pageIndex + 1)).trim());
            }
            else {
                this.httpClient.load((GameScreen.backupServerUrl
                        + "c=getMSG&j="
                        + "28"
                        + "&type=0&rc=5&page=" + (this.pageIndex + 1)).trim());
            }

            System.out.println("nextCmd");
            GameScreen.state = STATE_WORLD_MAP;
        }
        else if (cmd == this.cmdPrevPage) {
            if (this.pageIndex > 0) --this.pageIndex;
            GameScreen.requestType = REQUEST_FORUM_PAGE;
            if (this.serverIndex == 0) {
                this.httpClient.load((GameScreen.lanUrlJhxq
                        + "c=getMSG&j="
                        + "28"
                        + "&type=0&rc=5&page=" + (this.pageIndex + 1)).trim());
            }
            else {
                this.httpClient.load((GameScreen.backupServerUrl
                        + "c=getMSG&j="
                        + "28"
                        + "&type=0&rc=5&page=" + (this.pageIndex + 1)).trim());
            }

            System.out.println("prevCmd");
            GameScreen.state = STATE_WORLD_MAP;
        }
    }

    // decodes UTF-8 style bytes; the result starts at the second decoded char
    public static String decodeUtf(byte[] data, int start, int length) {
        char[] character = new char[length * 2];
        int i = 0, j = 0;
        char c;

        try {
            while (i < length) {

                if ((data[i + start] & 0x80) != 0) {
                    if ((data[i + start] & 0x20) != 0) {
                        c = (char) ((char) ((char) ((data[i + start] & 0x0F) << 12) + (((char) (data[i + 1 + start] & 0x3F)) << 6))
                                + (data[i + 2 + start] & 0x3F));
                        i += 3;
                    }
                    else {
                        c = (char) (((data[i + start] & 0x1F) << 6) + (data[i
                                + 1 + start] & 0x3F));
                        i += 2;
                    }
                }
                else {
                    c = (char) data[i + start];
                    i++;
                }
                character[j++] = c;
            }
        }
        catch (Exception ex) {
            ;
        }
        return j > 0 ? new String(character, 1, j - 1) : "";
    }

    public void showBoard(String info) {

        int i;
        if (flagBytes[0] == 1) {

        }

        Form mainForm = new Form(GameScreen.forumTabNames[1]);

        String[] lines = wrapText(info.replace('|', '\n'), 999999);

        for (i = 0; i < lines.length; i++) {
            mainForm.append(lines[i] + '\n');
            if ((i % 2) == 1) {
                mainForm.append("------------------------\n");
            }
        }

        mainForm.addCommand(this.backToFormCmd);

        mainForm.addCommand(this.cmdNextPage);
        mainForm.addCommand(this.cmdPrevPage);
        mainForm.setCommandListener(this);

        GameMidlet.display.setCurrent(mainForm);
    }

    public void sendMessage(String userName, String text) {
        GameScreen.requestType = REQUEST_FORUM_POST;
        System.out.println("uname=" + userName);
        System.out.println("msg=" + text);

        if (this.serverIndex == 0) {
            this.httpClient.load((GameScreen.lanUrlJhxq
                    + "c=sendMSG&j="
                    + "28"
                    + "&uname="
                    + HttpDownloader.encodeParam(userName.trim())
                    + "&msg="
                    + HttpDownloader.encodeParam(text.trim())
                    + "").trim());
        }
        else {
            this.httpClient.load((GameScreen.backupServerUrl
                    + "c=sendMSG&j="
                    + "28"
                    + "&uname="
                    + HttpDownloader.encodeParam(userName.trim())
                    + "&msg="
                    + HttpDownloader.encodeParam(text.trim())
                    + "").trim());
        }
    }

    public void showComposeForm() {
        if (flagBytes[0] == 1) {
        }

        Form composeForm = new Form(GameScreen.forumTabNames[2]);

        this.nameField = new TextField(GameScreen.forumFieldLabels[0], "", 10,
                TextField.URL);
        this.contentField = new TextField(GameScreen.forumFieldLabels[1], "",
                128, TextField.ANY);

        composeForm.append(this.nameField);
        composeForm.append(this.contentField);
        composeForm.addCommand(this.backToFormCmd);
        composeForm.addCommand(this.cmdSend);
        composeForm.setCommandListener(this);

        GameMidlet.display.setCurrent(composeForm);
    }

    public void requestRegister() {
        GameScreen.awaitingReply = true;
        GameScreen.requestType = REQUEST_REGISTER;

        if (this.serverIndex == 0) {
            this.httpClient.load((GameScreen.lanUrlZgws + "j="
                    + "28" + "&c=1").trim());
        }
        else {
            this.httpClient.load((GameScreen.backupServerUrl2 + "j="
                    + "28" + "&c=1").trim());
        }
    }

    public void requestCityInfo() {
        GameScreen.awaitingReply = true;
        GameScreen.requestType = REQUEST_CITY_INFO;
        if (this.serverIndex == 0) {
            this.httpClient.load((GameScreen.lanUrlZgws + "j="
                    + GameScreen.defaultGameId + "&c=2" + "&cityid="
                    + this.cityId).trim());
        }
        else {
            this.httpClient.load((GameScreen.backupServerUrl2 + "j="
                    + GameScreen.defaultGameId + "&c=2" + "&cityid="
                    + this.cityId).trim());
        }
    }

    //发送城市
    public void submitScore() {
        GameScreen.awaitingReply = true;
        GameScreen.requestType = REQUEST_SUBMIT_SCORE;
        if (this.serverIndex == 0) {
            this.httpClient.load((GameScreen.lanUrlZgws + "j="
                    + GameScreen.defaultGameId + "&c=3&name=" + HttpDownloader.encodeParam(this.playerName2)
                    + "&playid=" + this.playerId + "&cityid=" + this.cityId
                    + "&score=" + this.score + "&say=" + HttpDownloader.encodeParam(this.sayText))
                    .trim());
        }
        else {
            this.httpClient.load((GameScreen.backupServerUrl2 + "j="
                    + GameScreen.defaultGameId + "&c=3&name=" + HttpDownloader.encodeParam(this.playerName2)
                    + "&playid=" + this.playerId + "&cityid=" + this.cityId
                    + "&score=" + this.score + "&say=" + HttpDownloader.encodeParam(this.sayText))
                    .trim());
        }
    }


  /**
   * Sets requestType before load so the reply can be matched to this request.
   */
  public void requestArmyList() {
    awaitingReply = true;
    requestType = REQUEST_AUCTION_LIST;
    int type = 0;

    // Maps sort order 0..4 to type 2, 5, 8, 11, 0; any other sortIndex also sends type 0.
    if (sortIndex == 0) {
      type = 2;
    }
    else if (sortIndex == 1) {
      type = 5;
    }
    else if (sortIndex == 2) {
      type = 8;
    }
    else if (sortIndex == 3) {
      type = 11;
    }
    else if (sortIndex == 4) {
      type = 0;
    }

    // serverIndex 0 selects the LAN address; any other value uses the backup server.
    if (serverIndex == 0)
      httpClient.load(new StringBuffer().append(lanUrlZgws).
                      append("j=").append("28").
                      append("&c=4&type=").append(type).
                      append("&array=").append(arrayIndex).
                      append("&page=").append(cursorIndex).toString().trim());
    //?c=4&type=0&array=0&page=2
    else
      httpClient.load(new StringBuffer().append(backupServerUrl2).
                      append("j=").append("28").
                      append("&c=4&type=").append(type).
                      append("&array=").append(arrayIndex).
                      append("&page=").append(cursorIndex).toString().trim());

  }

  public void requestArmInfo() {
    awaitingReply = true;
    requestType = REQUEST_AUCTION_BUY;

    if (serverIndex == 0)
      httpClient.load(new StringBuffer().append(lanUrlZgws).
                      append("j=").append("28").
                      append("&c=5&armid=").append(selectedArmId).toString().
                      trim());
    else
      httpClient.load(new StringBuffer().append(backupServerUrl2).
                      append("j=").append("28").
                      append("&c=5&armid=").append(selectedArmId).toString().
                      trim());

  }

  /**
   * The three arm arrays are parallel and read at the same selected row, so each needs an entry at
   * that index.
   */
  public void requestArmSale() {
    awaitingReply = true;
    requestType = REQUEST_AUCTION_SELL;

    if (serverIndex == 0)
      httpClient.load(new StringBuffer().append(lanUrlZgws).
                      append("j=").append("28").
                      append("&c=6&playid=").append(this.playerId).
                      append("&armid=").
                      append(this.armIds[this.auctionSellMenu.getSelectedIndex()]).
                      append("&armlevel=").
                      append(this.armLevels[this.auctionSellMenu.getSelectedIndex()]).
                      append("&type=").append(this.armTypes[this.auctionSellMenu.
        getSelectedIndex()]).
                      append("&armmoney=").append(this.armMoney).toString().
                      trim());
    else
      httpClient.load(new StringBuffer().append(backupServerUrl2).
                      append("j=").append("28").
                      append("&c=6&playid=").append(this.playerId).
                      append("&armid=").
                      append(this.armIds[this.auctionSellMenu.getSelectedIndex()]).
                      append("&armlevel=").
                      append(this.armLevels[this.auctionSellMenu.getSelectedIndex()]).
                      append("&type=").append(this.armTypes[this.auctionSellMenu.
        getSelectedIndex()]).
                      append("&armmoney=").append(this.armMoney).toString().
                      trim());

  }

  public void requestPlayerInfo() {
    awaitingReply = true;
    requestType = REQUEST_WITHDRAW_MONEY;

    if (serverIndex == 0)
      httpClient.load(new StringBuffer().append(lanUrlZgws).
                      append("j=").append("28").
                      append("&c=7&playid=").append(this.playerId).toString().
                      trim());
    else
      httpClient.load(new StringBuffer().append(backupServerUrl2).
                      append("j=").append("28").
                      append("&c=7&playid=").append(this.playerId).toString().
                      trim());

  }

  public void requestPlayerDetail() {
    awaitingReply = true;
    requestType = REQUEST_MONEY_BALANCE;

    if (serverIndex == 0)
      httpClient.load(new StringBuffer().append(lanUrlZgws).
                      append("j=").append("28").
                      append("&c=8&playid=").append(this.playerId).toString().
                      trim());
    else
      httpClient.load(new StringBuffer().append(backupServerUrl2).
                      append("j=").append("28").
                      append("&c=8&playid=").append(this.playerId).toString().
                      trim());

  }

  /**
   * cityId indexes cityAttackCost and must be 0..21; for example, cityId 9 sends money=120.
   */
  public void requestCityBuy() {
    awaitingReply = true;
    requestType = REQUEST_PAY_ATTACK_FEE;

    if (serverIndex == 0)
      httpClient.load(new StringBuffer().append(lanUrlZgws).
                      append("j=").append("28").
                      append("&c=9&cityid=").append(this.cityId).
                      append("&money=").append(cityAttackCost[this.cityId]).
                      toString().
                      trim());
    else
      httpClient.load(new StringBuffer().append(backupServerUrl2).
                      append("j=").append("28").
                      append("&c=9&cityid=").append(this.cityId).
                      append("&money=").append(cityAttackCost[this.cityId]).
                      toString().
                      trim());

  }

  public void requestSetName() {
    awaitingReply = true;
    requestType = REQUEST_POST_SHOUT;

    if (serverIndex == 0)
      httpClient.load(new StringBuffer().append(lanUrlZgws).
                      append("j=").append("28").
                      append("&c=10&name=").append(playerName2).
                      append("&nei=").append(neighborId).
                      toString().
                      trim());
    else
      httpClient.load(new StringBuffer().append(backupServerUrl2).
                      append("j=").append("28").
                      append("&c=10&name=").append(playerName2).
                      append("&nei=").append(neighborId).
                      toString().
                      trim());

  }

  /**
   * Unlike the other requests, this leaves awaitingReply as it is.
   */
  public void requestRefresh() {
    requestType = REQUEST_FETCH_SHOUTS;

    if (serverIndex == 0)
      httpClient.load(new StringBuffer().append(lanUrlZgws).
                      append("j=").append("28").
                      append("&c=11").toString().
                      trim());
    else
      httpClient.load(new StringBuffer().append(backupServerUrl2).
                      append("j=").append("28").
                      append("&c=11").toString().
                      trim());

  }

  private void prepare() throws Exception {

  }

  // Places 40 effect points; every fifth one starts a new column above the previous
  public void initPositions() {
    int D = 20;
    // Point 0 is fixed from the scroll offset and the screen width, and activeFlags[0] is never
    // set here.
    effectX[0] = -offsetX + GameCanvas.screenWidth - D * 2;
    effectY[0] = -offsetY - D * 3;
    for (int i = 1; i < 40; i++) {
      activeFlags[i] = true;
      if (i % 5 == 0) {
        // nextInt() % 176 can be negative, so x falls anywhere in -175..175, not just 0..175.
        effectX[i] = GameCanvas.random.nextInt() % 176;
        // With i a multiple of 5, y is 25 above point i-5, so point 5 sits 25 above point 0.
        effectY[i] = effectY[i - 5] - 25;
      }
      else {
        effectX[i] = GameCanvas.random.nextInt() % 176;
        // Java's % keeps the sign, so each step down is D plus -9..9, i.e. 11 to 29 pixels below
        // the point before.
        effectY[i] = effectY[i - 1] + D + GameCanvas.random.nextInt() % 10	;
      }
    }
  }

  // Retries on I/O failure by calling itself again
  public boolean sendSms(String RecipientAddress, String AppendedMessage) {
    boolean result = true;
    MessageConnection conn = null;
    try {
      String address = "sms://" + RecipientAddress;
      if ( (conn = (MessageConnection)Connector.open(address)) != null) {
        // newMessage is called again below, so this null check only tests a first message that is
        // then dropped.
        if ( (TextMessage)conn.newMessage("text") == null) {
          return (sendSms(RecipientAddress, AppendedMessage));

        }

        TextMessage msg = (TextMessage)conn.newMessage("text");

        ((Message) msg).setAddress(address);

        msg.setPayloadText("" + AppendedMessage);

        conn.send(msg);
      }

    }
    catch (IOException ie) {
      return (sendSms(RecipientAddress, AppendedMessage));
    }
    catch (Throwable e) {

      result = false;
    }

    // A null connection, from open returning null or throwing a non-I/O error, reports false.
    if ( (conn != null)) {
      try {
        ((Connection) conn).close();

      }
      catch (Exception e) {
        // A failed close reports false even when send had already succeeded.
        return false;
      }

    }
    else {
      return false;
    }

    return result;
  }

  public boolean checkAndSendSms(int armySize) {
    int emptyCount = 0;

    // A slot holding -1 counts as free; armIds must be non-null.
    for (int i = 0; i < armIds.length; i++) {
      if (armIds[i] == -1) {
        emptyCount++;
      }
    }

    // The SMS goes only when at least armySize slots are free, and true comes back only if it was
    // sent and the connection closed.
    if (emptyCount >= armySize) {
      if (sendSms(merchantId, new StringBuffer().append(serialPrefix).append("020").
                  append(serialSuffix).
                  toString())) {
        return true;
      }
    }

    return false;
  } 

}
