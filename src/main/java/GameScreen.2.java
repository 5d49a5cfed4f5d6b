import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener, GameListener {

	HttpDownloader httpClient;
	static byte state;
	private Thread gameThread;
	public static int frameCounter2;
	static ResourcePack cachedResources;
	static ResourcePack resourceLoader;
	static Image splashImage;
	static Image[] imgNumbers;
	public static Image[] arrowImages;
	public static Image digitImage;
	public static Image background;
	public static Image goldIcon;

	/**
	 * Persisted in ZG3SET. [0] drives music playback, [1] is mirrored into isEnabledFlag, and [3]
	 * becomes hasSave at load step 0.
	 */
	public static byte[] flagBytes = new byte[4];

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
	int dataIndex;
	boolean hasSave;
	static SkillEffect skillEffect;
	public static Image hitImage;
	Image cityImage2;
	Image backImage;
	Image frontImage;
	int animIndex;
	public static boolean isEnabledFlag = true;
	int columnWidth;
	Image[] chengImages;
	Image[] cityTiles;
	int animX;
	int animY;
	/**
	 * 18 flags, matched by index to the 18 cityTiles.
	 */
	public byte[] achieved = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	Image[] cur1Images;
	Image[] cur2Images;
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
	public static final int ITEM_HEIGHT = 36;
	public static short[] buttonIconIds;
	public static byte[] armLevels;
	public static byte[] armTypes;
	public static byte gridCols = 4;
	public static short[] armIds;
	public static byte[] buttonIconPalette;
	public static byte[] equipItemTypes;
	static final short[] buttonTops = { 57, 57, 57, 57 };
	static final short[] buttonOffsets = { 44, 63, 82, 101 };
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
	public static final byte MODE_A = 0;
	public static final byte MODE_B = 1;
	public static final byte MODE_C = 2;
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
	int emptyItemSlot;
	boolean dirty;
	SoundPlayer hud;
	SoundPlayer effectPlayer;
	boolean pending;
	PagedGrid popupMenu;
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
	int frameIndex;
	int mapImageCols;
	int mapImageRows;
	int tileCols;
	int scrollX;
	int scrollY;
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
	String merchantId = "MERCHANT_ID";
	String serialPrefix = "SERIAL_PREFIX";
	String serialSuffix = "SERIAL_SUFFIX";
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

		// isEnabledFlag mirrors flagBytes[1]; setSoundEnabled keeps the two in step.
		if (flagBytes[1] == 1) {
			isEnabledFlag = true;
		} else {
			isEnabledFlag = false;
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
		state = 100;
		frameCounter2 = 30;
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
			if (state == 0x68 || state == 0x2f || state == 0x30) {
				System.out.println("kai");
				hud.playAsync(true);
				flagBytes[0] = 1;
			} else {
				flagBytes[0] = 1;
			}
		} else if (flagBytes[0] == 1) {
			if (state == 0x68 || state == 0x2f || state == 0x30) {
				System.out.println("guan");
				hud.stopPlayback();
				flagBytes[0] = 0;
			} else {
				flagBytes[0] = 0;
			}
		}
	}

	public void setSoundEnabled(boolean z) {
		if (z) {
			flagBytes[1] = 1;
			isEnabledFlag = true;
		} else {
			flagBytes[1] = 0;
			isEnabledFlag = false;
		}
	}

	public void setOption2(boolean z) {
		if (z) {
			flagBytes[2] = 1;
		} else {
			flagBytes[2] = 0;
		}
	}

	public void setOption3(boolean z) {
		if (z) {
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
						byte[] datax = os.toByteArray();
						rs.setRecord(i + 1, datax, 0, datax.length);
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
	 * With clear false the string is appended and index is ignored. With clear true it overwrites
	 * record id index, which starts at 1.
	 */
	public void saveRecord(String data, boolean clear, int index) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(os);
			RecordStore rs = RecordStore.openRecordStore("ZG3RLS", true);
			ds.writeUTF(data);
			byte[] info = os.toByteArray();

			if (clear == false) {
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
			// Each save also has its own store, named "S" plus firstName, which is removed here.
			RecordStore.deleteRecordStore(new StringBuffer().append("S").append(firstName).toString());
		} catch (Exception e) {
		}
		int j = 0;
		// Sized for exactly one match. The copy loop and the rewrite loop both assume that
		// removing firstName leaves numRecords - 1 entries.
		String[] cache = new String[numRecords - 1];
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
			for (int i = 0; i < numRecords - 1; i++) {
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

	public void deleteStore(String firstName) {
		try {
			// Opening with create first means there is always a store to delete. It is closed
			// first because RMS will not delete a store that is still open.
			RecordStore.openRecordStore(firstName, true).closeRecordStore();
			RecordStore.deleteRecordStore(firstName);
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
		imgNumbers = null;
		hitImage = null;
		cityImage2 = null;
		barImages = null;
		jianImage = null;
		quqiImages = null;
		System.gc();
	}

	/**
	 * arrowImages, imgNumbers and hitImage are kept if still loaded. releaseImages nulls all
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
		if (imgNumbers == null) {
			imgNumbers = splitImageGrid(resourceLoader.loadImage("/rain.png"), 7, 16);
		}
		if (hitImage == null) {
			hitImage = resourceLoader.loadImage("/hit.png");
		}
		cityImage2 = resourceLoader.loadImage("/xuecao.png");
		barImages = splitImageGrid(resourceLoader.loadImage("/xue.png"), 82, 7);
		jianImage = resourceLoader.loadImage("/jian.png");
		quqiImages = splitImageGrid(resourceLoader.loadImage("/quqi.png"), 35, 43);
	}

	// Loads the map screen one step per call; columnWidth holds the current step.
	public void loadStage(byte phase) {
		if (phase == 0) {
			switch (columnWidth) {
				case 0:
					animFramesA = null;
					animFramesB = null;
					animFramesC = null;
					animFramesD = null;
					layer0 = (short[][]) null;
					layer1 = (short[][]) null;
					layer2 = (short[][]) null;
					layer3 = (short[][]) null;
					layer4 = (short[][]) null;
					layer5 = (short[][]) null;
					layer6 = (short[][]) null;
					layer7 = (short[][]) null;
					layersA = (short[][][]) null;
					layersB = (short[][][]) null;
					layersC = (short[][][]) null;
					layersD = (short[][][]) null;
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
					skillEffect.sheetPak = null;
					skillEffect.sheetPak = new ResourcePack("/wt.pak", true);
					int i3 = 1;
					// Weapon ids 15 to 24 pick sheet 1 to 4 in a 3-3-2-2 split; for example 19
					// gives "/w2.png". Any other id falls back to sheet 1.
					if (armIds[0] == 15 || armIds[0] == 16 || armIds[0] == 17) {
						i3 = 1;
					} else if (armIds[0] == 18 || armIds[0] == 19 || armIds[0] == 20) {
						i3 = 2;
					} else if (armIds[0] == 21 || armIds[0] == 22) {
						i3 = 3;
					} else if (armIds[0] == 23 || armIds[0] == 24) {
						i3 = 4;
					}
					skillEffect.wqFrames = null;
					skillEffect.wqFrames = new Image[skillEffect.wqRects.length];
					skillEffect.loadWqFrames(new StringBuffer().append("/w").append(i3).append(".png").toString());
					// The pack is dropped as soon as its frames are cut, so only one of these .pak
					// files is held at a time.
					skillEffect.sheetPak = null;

					System.gc();
					columnWidth++;
					break;
				}
				case 3:
					// -1 marks an empty slot, and that slot's frames are left as they were. Slots
					// 1, 3 and 2 use id blocks 45-54, 105-114 and 75-84 with the same 3-3-2-2
					// split as slot 0.
					if (armIds[1] != -1) {
						skillEffect.sheetPak = null;
						skillEffect.sheetPak = new ResourcePack("/tt.pak", true);
						int i3 = 1;
						if (armIds[1] == 45 || armIds[1] == 46 || armIds[1] == 47) {
							i3 = 1;
						} else if (armIds[1] == 48 || armIds[1] == 49 || armIds[1] == 50) {
							i3 = 2;
						} else if (armIds[1] == 51 || armIds[1] == 52) {
							i3 = 3;
						} else if (armIds[1] == 53 || armIds[1] == 54) {
							i3 = 4;
						}
						skillEffect.touFrames = null;
						skillEffect.touFrames = new Image[skillEffect.touRects.length];
						skillEffect.loadTouFrames(new StringBuffer().append("/tou").append(i3).append(".png").toString());
						skillEffect.sheetPak = null;
					}
					if (armIds[3] != -1) {
						skillEffect.sheetPak = null;
						skillEffect.sheetPak = new ResourcePack("/xt.pak", true);
						int i3 = 1;
						if (armIds[3] == 105 || armIds[3] == 106 || armIds[3] == 107) {
							i3 = 1;
						} else if (armIds[3] == 108 || armIds[3] == 109 || armIds[3] == 110) {
							i3 = 2;
						} else if (armIds[3] == 111 || armIds[3] == 112) {
							i3 = 3;
						} else if (armIds[3] == 113 || armIds[3] == 114) {
							i3 = 4;
						}
						skillEffect.xFrames = null;
						skillEffect.xFrames = new Image[skillEffect.xRects.length];
						skillEffect.loadXFrames(new StringBuffer().append("/x").append(i3).append(".png").toString());
						skillEffect.sheetPak = null;
					}
					if (armIds[2] != -1) {
						skillEffect.sheetPak = null;
						skillEffect.sheetPak = new ResourcePack("/yt.pak", true);
						int i3 = 1;
						if (armIds[2] == 75 || armIds[2] == 76 || armIds[2] == 77) {
							i3 = 1;
						} else if (armIds[2] == 78 || armIds[2] == 79 || armIds[2] == 80) {
							i3 = 2;
						} else if (armIds[2] == 81 || armIds[2] == 82) {
							i3 = 3;
						} else if (armIds[2] == 83 || armIds[2] == 84) {
							i3 = 4;
						}
						skillEffect.yFrames = null;
						skillEffect.yFrames = new Image[skillEffect.yRects.length];
						skillEffect.loadYFrames(new StringBuffer().append("/y").append(i3).append(".png").toString());
						skillEffect.sheetPak = null;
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
					background = cachedResources.loadImage("/su.png");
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
					state = 70;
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
					animFramesA = null;
					animFramesB = null;
					animFramesC = null;
					animFramesD = null;
					layer0 = (short[][]) null;
					layer1 = (short[][]) null;
					layer2 = (short[][]) null;
					layer3 = (short[][]) null;
					layer4 = (short[][]) null;
					layer5 = (short[][]) null;
					layer6 = (short[][]) null;
					layer7 = (short[][]) null;
					layersA = (short[][][]) null;
					layersB = (short[][][]) null;
					layersC = (short[][][]) null;
					layersD = (short[][][]) null;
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
					state = 70;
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
	public void releaseResources() {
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

}
