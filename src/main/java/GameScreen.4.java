import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener,
		GameListener {
	boolean isBusy = false;
	static final String msgSceneDeleted = "删除已下载场景";
	static final String labelSell = "卖出";
	static byte state;

	static ResourcePack cachedResources;
	static ResourcePack resourceLoader;

	public static byte[] flagBytes = new byte[4];

	public ParticleEmitter cityData;

	public static Image[] animFramesA, animFramesB, animFramesC, animFramesD;
	public static short[][] layer0, layer1, layer2, layer3, layer4, layer5;
	public static short[][] layer6, layer7;
	public static short[][][] layersA, layersB, layersC, layersD;
	String mapName;
	byte[] mapData;
	Image mapImage;
	static Vector sprites = new Vector();
	int offsetX, offsetY;
	String previousLevel;
	String[] itemNames2;
	int[] indexList;
	int mapCols, mapRows, tileWidth, tileHeight, expCurrent, expNext;
	int selectedIndex2, defensePower;
	boolean blocked2;
	int cityCount;
	String errorText = null;
	static String currentMap;
	String inputBuffer = new String(" ");
	int loadCount;
	int lastLevel;
	int groundType;
	public static boolean isReadyFlag;
	int counter = 0;
	String playerName2;

	int expBase;

	public static int phase;
	String currentLevel;
	public boolean zoomedOut = true;
	public int currentCityId;
	public int cursorY;
	static SkillEffect player;
	int barWidth;
	public Image cityImage;
	int mapOffsetX = 0;
	int mapOffsetY = 0;
	public byte[] achieved = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0 };

	public byte[] achieveState = { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 3, 4 };

	public String[] cityMessages = { "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "" };
	public int[] cityScoreGoal = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	public boolean hintShown = false;
	public static short[] armIds;
	public static byte[] armLevels;
	public static byte[] armTypes;
	public static byte gridCols = 4;

	public static short[] buttonIconIds;
	public static byte[] buttonIconPalette;
	public static byte[] equipItemTypes;

	int gold = 100;
	String playerId;

	static Image upgradeImage;

	SoundPlayer hud;
	int mapImageCols;
	byte[][] mapTiles;
	byte[][] tileGridB;

	boolean paused = false;

	// scales each RGB channel by divisor/255 and makes the colour opaque
	public static int tintColor(int mixWeight, int divisor) {
		return 0xff000000
				| (((byte) (mixWeight >> 16) & 255) * divisor + 0 * (255 - divisor)) / 255 << 16
				| (((byte) (mixWeight >> 8) & 255) * divisor + 0 * (255 - divisor)) / 255 << 8
				| (((byte) mixWeight & 255) * divisor + 0 * (255 - divisor)) / 255;
	}

	/**
	 * A trailing '\n' is appended so the last line is always flushed; empty text yields one empty
	 * line. A line ends when its width reaches widthLimit or at a newline, and the newline itself
	 * is dropped. For example, "ab\ncd" gives "ab" and "cd".
	 */
	public static String[] wrapText(String text, int widthLimit) {
		int lineWidth = 0;
		int ll = 0;
		int start = 0;
		Vector lines = new Vector();
		final String kk = new StringBuffer().append(text).append('\n')
				.toString();
		for (int i = 0; i < kk.length(); i++) {
			if (GameCanvas.fontMode == 1)
				lineWidth += GameCanvas.altFont.charWidth(kk.charAt(i));
			else
				lineWidth += GameCanvas.mainFont.charWidth(kk.charAt(i));
			if ((lineWidth < widthLimit) && (kk.charAt(i) != '\n'))
				continue;
			lines.addElement(new String(kk.substring(start, i)));
			start = i;
			if (kk.charAt(i) == '\n')
				start += 1;
			ll++;
			lineWidth = 0;
		}
		final String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = ((String) lines.elementAt(i));
		}
		return result;
	}

	public void initState(boolean newGame) {
		int i = 0;
		armIds = new short[36];
		armLevels = new byte[36];
		armTypes = new byte[36];
		buttonIconIds = new short[gridCols];
		buttonIconPalette = new byte[gridCols];
		equipItemTypes = new byte[gridCols];
		for (i = 0; i < 36; i++) {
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
		if (newGame) {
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
			player.stateCode = dataInputStream.readInt();

			player.columnCount = dataInputStream.readInt();
			this.gold = dataInputStream.readInt();
			this.expBase = dataInputStream.readInt();
			player.frameCount = dataInputStream.readInt();
			player.energy = dataInputStream.readInt();
			player.baseOffsetY = dataInputStream.readInt();
			player.baseOffsetX = dataInputStream.readInt();
			player.attackBase = dataInputStream.readInt();
			player.defenseBase = dataInputStream.readInt();
			player.stepPx = dataInputStream.readInt();
			player.stepSize = dataInputStream.readInt();
			for (int i = 0; i < 36; i++) {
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
	private void splitPairs(String key, int entries, String[] keys,
			String[] values) {
		String data = cachedResources.readText(key);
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
		if (player.frameCount > 0) {
		} else {
			this.addFunds(player.energy);
		}

		flagBytes[3] = 1;
		saveSettings();
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;

		renameSave(new StringBuffer().append(this.playerName2).append(" ")
				.append(player.stateCode).append("级").toString(),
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
			dataOutputStream.writeInt(player.stateCode);

			dataOutputStream.writeInt(player.columnCount);
			dataOutputStream.writeInt(this.gold);
			dataOutputStream.writeInt(this.expBase);
			dataOutputStream.writeInt(player.frameCount);
			dataOutputStream.writeInt(player.energy);
			dataOutputStream.writeInt(player.baseOffsetY);
			dataOutputStream.writeInt(player.baseOffsetX);
			dataOutputStream.writeInt(player.attackBase);
			dataOutputStream.writeInt(player.defenseBase);
			dataOutputStream.writeInt(player.stepPx);
			dataOutputStream.writeInt(player.stepSize);
			for (int i = 0; i < 36; i++) {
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
		animFramesA = null;
		animFramesB = null;
		animFramesC = null;
		animFramesD = null;
		layer0 = null;
		layer1 = null;
		layer2 = null;
		layer3 = null;
		layer4 = null;
		layer5 = null;
		layer6 = null;
		layer7 = null;
		layersA = null;
		layersB = null;
		layersC = null;
		layersD = null;
		System.gc();
	}

	private boolean recordExists(String storeName) {
		try {
			// Opening with create set means probing a missing name leaves an empty store behind
			// and returns false.
			if (RecordStore.openRecordStore(storeName, true).getNumRecords() <= 0)
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int stringToInt(String text) {
		return parseNumber(text);
	}

	public String intToString(int value) {
		return String.valueOf(value);
	}

	/**
	 * Each threshold from level 4 up is derived from expBase, the previous threshold. For example,
	 * at stateCode 4 with expBase 1000 the result is 1000 * 180 / 105 = 1714. Level 15 matches the
	 * 10..15 branch first, so the 15..24 branch only applies from 16. Level 35 and above adds 5%.
	 */
	public int levelThreshold() {
		if (player.stateCode == 1)
			return 100;
		if (player.stateCode == 2)
			return 400;
		if (player.stateCode == 3)
			return 1000;
		if (player.stateCode > 3 && player.stateCode < 10)
			return expBase * (200 - (player.stateCode - 2) * 10) / 105;
		if (player.stateCode >= 10 && player.stateCode <= 15)
			return expBase * (180 - (player.stateCode - 5) * 10) / 105;
		if (player.stateCode >= 15 && player.stateCode < 25)
			return expBase * (150 - (player.stateCode - 10) * 5) / 102;
		if (player.stateCode >= 25 && player.stateCode < 35)
			return expBase * (130 - (player.stateCode - 19) * 2) / 105;
		return expBase * 105 / 100;
	}

	public void levelUp() {
		upgradeImage = resourceLoader.loadImage("/shengji.png");
		// Integer percent growth. For example, energy 250 becomes 270; small values may not grow
		// at all, e.g. 10 * 105 / 100 = 10.
		player.energy = player.energy * 108 / 100;
		player.frameCount = player.energy;
		player.baseOffsetX = player.baseOffsetX * 105 / 100;
		if (player.baseOffsetX > 240)
			player.baseOffsetX = 240;
		player.attackBase = player.attackBase * 105 / 100;
		player.defenseBase = player.defenseBase * 105 / 100;
		player.stepSize = player.stepSize * 105 / 100;
		// The level is raised before levelThreshold runs, so the new threshold is computed for the
		// level just reached from the old expBase.
		player.stateCode++;
		expBase = levelThreshold();
		if (player.stepSize > 100)
			player.stepSize = 100;
		player.columnCount = 0;
		// Saving comes after every stat change so the record holds the new level. frameCount was
		// just set to energy, so saveGame's funds top-up is skipped whenever energy is positive.
		saveGame();
		player.setAction((byte) 15);
	}

	public void enterStage(String stageName) {

		clearMapImage();
		clearCaches();
		if (cityData != null)
			cityData = null;
		System.gc();
		currentMap = null;
		mapImage = null;
		itemNames2 = null;
		clearCaches();
		mapData = null;
		if (this.cityImage != null)
			this.cityImage = null;
		cachedResources = null;
		System.gc();
		this.isBusy = false;
		this.hintShown = false;
		state = 13;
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
			int tt = 1;
			if (buttonIconIds[0] == 15 || buttonIconIds[0] == 16
					|| buttonIconIds[0] == 17 || buttonIconIds[0] == -1)
				tt = 1;
			else if (buttonIconIds[0] == 18 || buttonIconIds[0] == 19
					|| buttonIconIds[0] == 20)
				tt = 2;
			else if (buttonIconIds[0] == 21 || buttonIconIds[0] == 22)
				tt = 3;
			else if (buttonIconIds[0] == 23 || buttonIconIds[0] == 24)
				tt = 4;

			player.wqFrames = null;
			System.gc();
			System.out.println(new StringBuffer().append("tt=").append(tt)
					.toString());
			player.wqFrames = new Image[player.wqRects.length];
			System.out.println(new StringBuffer().append("/w").append(tt)
					.append(".png").toString());
			player.loadWqFrames(new StringBuffer().append("/w").append(tt)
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
			int tt = 1;
			if (buttonIconIds[1] == 45 || buttonIconIds[1] == 46
					|| buttonIconIds[1] == 47)
				tt = 1;
			else if (buttonIconIds[1] == 48 || buttonIconIds[1] == 49
					|| buttonIconIds[1] == 50)
				tt = 2;
			else if (buttonIconIds[1] == 51 || buttonIconIds[1] == 52)
				tt = 3;
			else if (buttonIconIds[1] == 53 || buttonIconIds[1] == 54)
				tt = 4;

			player.touFrames = null;
			player.sheetPak = null;
			System.gc();
			player.sheetPak = new ResourcePack("/tt.pak", true);
			player.touFrames = new Image[player.touRects.length];
			System.out.println(new StringBuffer().append("/tou").append(tt)
					.append(".png").toString());
			player.loadTouFrames(new StringBuffer().append("/tou").append(tt)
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
			int tt = 1;
			if (buttonIconIds[2] == 75 || buttonIconIds[2] == 76
					|| buttonIconIds[2] == 77)
				tt = 1;
			else if (buttonIconIds[2] == 78 || buttonIconIds[2] == 79
					|| buttonIconIds[2] == 80)
				tt = 2;
			else if (buttonIconIds[2] == 81 || buttonIconIds[2] == 82)
				tt = 3;
			else if (buttonIconIds[2] == 83 || buttonIconIds[2] == 84)
				tt = 4;
			player.yFrames = null;
			player.sheetPak = null;
			System.gc();
			player.sheetPak = new ResourcePack("/yt.pak", true);
			player.yFrames = new Image[player.yRects.length];
			System.out.println(new StringBuffer().append("/y").append(tt)
					.append(".png").toString());
			player.loadYFrames(new StringBuffer().append("/y").append(tt)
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
			int tt = 0;
			if (buttonIconIds[3] == 105 || buttonIconIds[3] == 106
					|| buttonIconIds[3] == 107)
				tt = 1;
			else if (buttonIconIds[3] == 108 || buttonIconIds[3] == 109
					|| buttonIconIds[3] == 110)
				tt = 2;
			else if (buttonIconIds[3] == 111 || buttonIconIds[3] == 112)
				tt = 3;
			else if (buttonIconIds[3] == 113 || buttonIconIds[3] == 114)
				tt = 4;
			player.xFrames = null;
			player.sheetPak = null;
			System.gc();
			player.sheetPak = new ResourcePack("/xt.pak", true);
			player.xFrames = new Image[player.xRects.length];
			System.out.println(new StringBuffer().append("/x").append(tt)
					.append(".png").toString());
			player.loadXFrames(new StringBuffer().append("/x").append(tt)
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
			return expCurrent;
		else
			return expCurrent + 1;
	}

	public final int tileRowSpan() {
		if (((mapRows * tileHeight) + offsetY) == GameCanvas.screenHeight)
			return expNext;
		else
			return expNext + 1;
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
		byte tileval = (byte) Math.abs(mapData[(dataIndex * 2) + layerIndex
				+ 4]);
		return tileval;
	}

	public byte readByte() {
		byte result = mapData[cityCount];
		cityCount += 1;
		return result;
	}

	public void readBytes(byte[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = mapData[cityCount];
			cityCount += 1;
		}
	}

	public boolean loadMap(String mapFile, String mapName) {
		if (cityData != null)
			cityData = null;
		System.gc();
		currentMap = null;
		mapImage = null;
		itemNames2 = null;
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

		itemNames2 = null;
		clearCaches();

		loadCount = 0;

		// clearCaches has just emptied sprites, so the player is always the first sprite.
		sprites.addElement(player);

		player.reset();
		lastLevel = player.stateCode;

		// cityCount is the read cursor into mapData; it must be reset before parsing a new file.
		cityCount = 0;
		mapData = cachedResources.loadData(mapFile);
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
				mapTiles[x][y] = (byte) Math.abs(mapData[cityCount]);
				cityCount++;
				tileGridB[x][y] = (byte) Math.abs(mapData[cityCount]);
				cityCount++;
			}
		}

		// item table: two-byte id, one-byte length, then the text bytes
		byte count = readByte();
		itemNames2 = new String[count];
		indexList = new int[count];
		int j = 0;
		for (int i = 0; i < count; i++) {
			// Two-byte id, high byte first. The high byte is not masked, so ids with its top bit
			// set come out negative.
			int index = (readByte() << 8) | (readByte() & 255);
			byte length = readByte();
			indexList[j] = index;
			// Text uses the platform default encoding. Its length is a signed byte, so at most 127
			// bytes.
			String script = new String(mapData, cityCount, length);
			cityCount += length;
			itemNames2[j] = script;
			j++;
		}

		groundType = readByte();

		loadMapImage(mapName);

		mapImageCols = mapImage.getWidth() / tileWidth;
		currentMap = mapName;
		// Visible tile counts are rounded up. For example, a 176-pixel width with 24-pixel tiles
		// gives 7, which is bumped to 8.
		expCurrent = GameCanvas.screenWidth / tileWidth;
		expNext = GameCanvas.screenHeight / tileHeight;
		if ((expCurrent * tileWidth) != GameCanvas.screenWidth)
			expCurrent += 1;
		if ((expNext * tileHeight) != GameCanvas.screenHeight)
			expNext += 1;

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
		for (int i = 0; i < indexList.length; i++) {
			if (item == indexList[i]) {
				if (itemNames2[i] != null) {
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
			if ((isReadyFlag) || blocked2) {
			} else if ((spriteById(selectedIndex2) != null)
					&& defensePower >= 0
					&& defensePower < (mapCols * mapRows)) {
				if (spriteById(selectedIndex2).iconName != null)
					loadText(cachedResources,
							spriteById(selectedIndex2).iconName);

				phase = 3;
				return;
			}

		}

	}

	/**
	 * When several slots hold id 0, only the last one is freed and refunded per call. The cleared
	 * slot gets the same empty markers initState uses.
	 */
	public void releaseSlotZero() {
		int slot = -1;
		for (int i = 0; i < armIds.length; i++)
			if (armIds[i] == 0)
				slot = i;
		if (slot != -1) {
			this.addFunds(itemValue(armIds[slot], 4, armLevels[slot]));
			armIds[slot] = -1;
			armLevels[slot] = 0;
			armTypes[slot] = -1;
		}
	}

	public void releaseSlotTwo() {
		int slot = -1;
		for (int i = 0; i < armIds.length; i++)
			if (armIds[i] == 2)
				slot = i;
		if (slot != -1) {
			this.addHealth(itemValue(armIds[slot], 6, armLevels[slot]));
			armIds[slot] = -1;
			armLevels[slot] = 0;
			armTypes[slot] = -1;
		}
	}

}
