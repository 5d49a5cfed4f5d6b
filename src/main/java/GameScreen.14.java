import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable,
        CommandListener, GameListener {

    static String lanUrlJhxq = "http://10.0.0.172:80/jhxq/RC?";

    static String lanUrlZgws = "http://10.0.0.172:80/zgws3/RC?";

    static String backupServerUrl = "http://www.gameserver.example:8080/jhxq/RC?";

    static String backupServerUrl2 = "http://www.gameserver.example:8080/zgws3/RC?";

    static final String[] forumFieldLabels = new String[] { "作者名字：", "发言内容：" };

    static final String[] forumTabNames = new String[] { "游戏告示", "游戏论坛", "发表言论",
            "论坛精华" };

    static final String labelSend = "发送";

    Command backCommand = new Command("返回", Command.BACK, 0);

    Command backToFormCmd = new Command("返回", Command.BACK, 0);

    Command cmdSend = new Command(labelSend, Command.OK, 0);

    Command cmdNextPage = new Command("下一页", Command.OK, 0);

    Command cmdPrevPage = new Command("上一页", Command.OK, 0);

    Command cmdOkA = new Command("确定", Command.OK, 0);

    Command cmdPublish = new Command("发布", Command.OK, 0);

    Command cmdOkB = new Command("确定", Command.OK, 0);

    TextField nameField;

    TextField contentField;

    byte serverIndex;

    HttpDownloader httpClient;

    boolean isInited;

    static byte requestType;

    PagedGrid forumMenu;

    int pageIndex = 0;

    PagedGrid bagMenu2;

    PagedGrid buyMenu;

    PagedGrid panelMain;

    public static short[] boxPrices;

    public static short[] boxItemCodes;

    public static byte[] itemSlots;

    public static byte[] itemLevels;

    public static int[] boxCosts;

    TextField inputPlayerName;

    TextField inputCity;

    TextField announcementField;

    static final String[] yesNoItems = new String[] { "是", "否" };

    static byte state;

    public static final byte CODE_57 = 57;

    public static boolean busy2;

    public static byte[] flagBytes = new byte[4];

    int auxIndex;

    String playerName2;

    PagedGrid panelB;

    PagedGrid auxMenu;

    Image auxImage;

    int animCount;

    public byte[] achieveState = { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, (byte) 3, (byte) 4 };

    public short[] cityAttackCost = { 0, 0, 10, 10, 20, 20, 40, 40, 80, 120,
            160, 240, 320, 480, 640, 960, 1280, 1800, 2560, 3000, 0, 0 };

    public String[] cityMessages = new String[] { "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "" };

    public int cityId;

    public int cityScoreGoal[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 };

    public int score;

    static String defaultGameId = "28";

    public int auxValue;

    PagedGrid goldPanel;

    public static final int ITEM_HEIGHT = 36;

    public static short[] armIds;

    public static byte[] armLevels;

    public static byte[] slotIds;

    int emptyBoxIndex;

    int gold = 100;

    String playerId;

    int emptyItemSlot;

    boolean pending;

    int cashAmount;

    int cashBalance;

    PagedGrid cashWidget;

    String[] shoutLines;

    String sayText;

    String neighborId;

    PagedGrid headerPanel;

    int goodsIndex;

    byte fleeFlag;

    int auxCount;

    int pageSize;

    boolean paused = false;

    int pageSizeLeft;

    int pageOffset;

    public void onEvent(int eventType, int detail) {
        switch (eventType) {
        case 0:
            this.pending = false;
            String message = null;
            int duration = 6000;
            switch (GameScreen.requestType) {
            case 0: {
                message = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
                break;
            }
            case 1: {
                message = "读取" + GameScreen.forumTabNames[0] + "...";
                break;
            }
            case 2: {
                message = "正在发送消息...";
                break;
            }
            case 3: {
                message = "正在接收数据...";
                duration = 600000;
                break;
            }
            case 4: {
                message = "正在注册";
                break;
            }
            case 6: {
                message = "发送城市信息";
                break;
            }
            case 7: {
                message = "读取可购买物品";
                break;
            }
            case 8: {
                message = "发送";
                break;
            }
            case 9: {
                message = "发送";
                break;
            }
            case 10: {
                message = "取钱";
                break;
            }
            }

            if (message != null) {
                this.showMessage(message, duration, true);
            }
            this.repaintNow();
            return;
        case 1: {
            switch (GameScreen.requestType) {
            case 0: {
                this.repaintNow();
                this.showMessage("下载完成，保存数据！", 1000, false);
                break;
            }
            case 1: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                if (this.httpClient.getText() != null) {
                    this.showMessage(this.httpClient.getText(), 6000, false);
                }
                else {
                    GameScreen.state = 11;
                    this.forumMenu = null;
                    this.panelB = null;
                    this.isInited = true;
                }
                break;
            }
            case 2: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                this.showMessage("消息发送成功！", 1000, false);
                break;
            }
            case 3: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                this.showMessage("正在断开网络.", 500, false);
                showBoard(this.httpClient.getText());
                break;
            }
            case 4: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.busy2 = false;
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
            case 5: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.busy2 = false;
                System.out.println("HTTP_STATE_CITYTYPE="
                        + this.httpClient.getText());
                if (this.httpClient.getText() != null) {
                    // reply: ownerId,ownerName,score,message
                    String reply = this.httpClient.getText();
                    int firstComma = reply.indexOf(",");
                    String ownerId = reply.substring(0, firstComma);
                    String rest = reply.substring(firstComma + 1);
                    int secondComma = rest.indexOf(",");
                    String cityname = rest.substring(0, secondComma);
                    rest = rest.substring(secondComma + 1);
                    int thirdComma = rest.indexOf(",");
                    int cityScore = this.charIndex(rest.substring(0, thirdComma));
                    String city_message = rest.substring(thirdComma + 1);
                    if (!this.playerId.equals(ownerId)) {
                        this.cityNames[this.cityId] = cityname + "的城";
                        this.cityScoreGoal[this.cityId] = cityScore;
                        this.cityMessages[this.cityId] = city_message;
                        this.achieveState[this.cityId] = 1;
                    }
                    this.headerPanel = new PagedGrid("是否进入？",
                            GameScreen.yesNoItems, 40, 50, 2, 1, 80);
                    this.headerPanel.activate();
                }
                break;
            }
            case 6: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                }
                else {
                    GameScreen.busy2 = false;
                    System.out.println("HTTP_STATE_VICCITY="
                            + this.httpClient.getText());
                    if (this.httpClient.getText().equals("1")) {
                        String previousName = this.cityNames[this.cityId];
                        this.cityNames[this.cityId] = this.playerName2 + "的城";
                        this.cityScoreGoal[this.cityId] = this.score;
                        this.cityMessages[this.cityId] = this.sayText;
                        GameScreen.requestType = 13;
                        if (this.serverIndex == 0) {
                            this.httpClient.load((GameScreen.lanUrlZgws
                                    + "j="
                                    + "28"
                                    + "&c=10&name="
                                    + this.playerName2
                                    + "&nei="
                                    + this.playerName2
                                    + "攻下"
                                    + previousName
                                    + "").trim());
                        }
                        else {
                            this.httpClient.load((GameScreen.backupServerUrl2
                                    + "j="
                                    + "28"
                                    + "&c=10&name="
                                    + this.playerName2
                                    + "&nei="
                                    + this.playerName2
                                    + "攻下"
                                    + previousName
                                    + "").trim());
                        }
                    }
                    else {
                        this.achieveState[this.cityId] = 1;
                    }
                }
                break;
            }
            case 7: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.busy2 = false;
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
                    values[index] = this.charIndex(str.substring(0, comma));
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
                this.bagMenu2 = this.createSkillPanel();
                this.bagMenu2.activate();
                GameScreen.state = 52;
                break;
            }
            case 8: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.busy2 = false;
                System.out.println("HTTP_STATE_BUYOK="
                        + this.httpClient.getText());
                if (this.httpClient.getText().equals("1")) {
                    if (this.emptyItemSlot != -1) {
                        GameScreen.armIds[this.emptyItemSlot] = -1;
                        GameScreen.armLevels[this.emptyItemSlot] = 0;
                        GameScreen.slotIds[this.emptyItemSlot] = -1;
                        this.emptyItemSlot = -1;
                    }

                    GameScreen.armIds[this.emptyBoxIndex] = GameScreen.boxItemCodes[this.bagMenu2
                            .getSelectedIndex()];
                    GameScreen.armLevels[this.emptyBoxIndex] = GameScreen.itemLevels[this.bagMenu2
                            .getSelectedIndex()];
                    GameScreen.slotIds[this.emptyBoxIndex] = GameScreen.itemSlots[this.bagMenu2
                            .getSelectedIndex()];
                    this.gold -= GameScreen.boxCosts[this.bagMenu2
                            .getSelectedIndex()];
                    this.bagMenu2 = null;

                    this.saveGame();

                    GameScreen.state = 70;
                }
                break;
            }
            case 9: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.busy2 = false;
                System.out.println("HTTP_STATE_SELLARM="
                        + this.httpClient.getText());
                if (this.httpClient.getText().equals("注册成功")) {
                    this.goodsIndex = GameScreen.armIds[this.panelMain
                            .getSelectedIndex()];
                    this.fleeFlag = GameScreen.armLevels[this.panelMain
                            .getSelectedIndex()];
                    GameScreen.armIds[this.panelMain.getSelectedIndex()] = -1;
                    GameScreen.armLevels[this.panelMain.getSelectedIndex()] = 0;
                    GameScreen.slotIds[this.panelMain.getSelectedIndex()] = -1;
                    GameScreen.state = 70;

                    this.goldPanel = null;
                    this.panelMain = null;
                    this.saveGame();
                    GameScreen.state = 80;
                }
                break;
            }
            case 10: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.busy2 = false;
                System.out.println("HTTP_STATE_MONEY="
                        + this.httpClient.getText());
                this.gold += this.charIndex(this.httpClient.getText());
                this.cashBalance = 0;
                this.showMessage("取回" + this.httpClient.getText() + "钱", 1000,
                        false);
                break;
            }
            case 11: {
                if (this.httpClient.getText().equals("999999")) {
                    break;
                }
                GameScreen.busy2 = false;
                System.out.println("HTTP_STATE_LOOKMONEY="
                        + this.httpClient.getText());
                this.cashAmount = this.charIndex(this.httpClient.getText());
                this.cashWidget = new PagedGrid("您有" + this.cashAmount
                        + "钱，是否取出？", GameScreen.yesNoItems, 30, 30, 1, 2, 60);
                this.cashWidget.activate();
                GameScreen.state = 61;
                break;
            }
            case 12: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.busy2 = false;
                System.out.println("HTTP_STATE_KOUQIAN="
                        + this.httpClient.getText());
                if (this.httpClient.getText().equals("1")) {
                    this.gold -= this.cityAttackCost[this.animCount];
                    this.loadStage();
                }
                break;
            }
            case 13: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.busy2 = false;
                System.out.println("HTTP_STATE_SHOUGG="
                        + this.httpClient.getText());
                break;
            }
            case 14: {
                if (this.httpClient.getText().equals("999999")) {
                    this.showMessage("请使用正式版", 2000, false);
                    break;
                }
                GameScreen.busy2 = false;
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
            if (GameScreen.requestType == 0 || GameScreen.requestType == 7) {
                this.showMessage("下载进度：" + this.httpClient.getPercent() + "%",
                        1000, false);
            }
            break;
        }
        case 3: {
            GameScreen.busy2 = false;
            System.out.println("HTTP_ERROR");
            this.showMessage("连接失败，请重试！", 1000, false);
            this.releaseResources();
            this.forumMenu = null;
            this.panelB = null;
            this.isInited = true;
            break;
        }
        case 101: {
            GameScreen.busy2 = false;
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
            GameScreen.state = 70;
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
            this.showSlotMenu();
            GameMidlet.display.setCurrent(this);
        }
        else if (cmd == this.backCommand) {
            GameMidlet.display.setCurrent(this);
        }

        if (cmd == this.backToFormCmd) {
            GameMidlet.display.setCurrent(this);
            this.forumMenu = null;
            this.panelB = null;
            GameScreen.state = 70;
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
                    GameScreen.state = 70;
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
            GameScreen.requestType = 3;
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
            GameScreen.state = 70;
        }
        else if (cmd == this.cmdPrevPage) {
            --this.pageIndex;
            GameScreen.requestType = 3;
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
            GameScreen.state = 70;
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
        return new String(character, 1, j);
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
        GameScreen.requestType = 2;
        System.out.println("uname=" + userName);
        System.out.println("msg=" + text);

        if (this.serverIndex == 0) {
            this.httpClient.load((GameScreen.lanUrlJhxq
                    + "c=sendMSG&j="
                    + "28"
                    + "&uname="
                    + userName.trim()
                    + "&msg="
                    + text.trim()
                    + "").trim());
        }
        else {
            this.httpClient.load((GameScreen.backupServerUrl
                    + "c=sendMSG&j="
                    + "28"
                    + "&uname="
                    + userName.trim()
                    + "&msg="
                    + text.trim()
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
        GameScreen.busy2 = true;
        GameScreen.requestType = 4;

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
        GameScreen.busy2 = true;
        GameScreen.requestType = 5;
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
        GameScreen.busy2 = true;
        GameScreen.requestType = 6;
        if (this.serverIndex == 0) {
            this.httpClient.load((GameScreen.lanUrlZgws + "j="
                    + GameScreen.defaultGameId + "&c=3&name=" + this.playerName2
                    + "&playid=" + this.playerId + "&cityid=" + this.cityId
                    + "&score=" + this.score + "&say=" + this.sayText)
                    .trim());
        }
        else {
            this.httpClient.load((GameScreen.backupServerUrl2 + "j="
                    + GameScreen.defaultGameId + "&c=3&name=" + this.playerName2
                    + "&playid=" + this.playerId + "&cityid=" + this.cityId
                    + "&score=" + this.score + "&say=" + this.sayText)
                    .trim());
        }
    }

}
