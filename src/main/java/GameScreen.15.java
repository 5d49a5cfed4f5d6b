import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameScreen extends GameCanvas implements Runnable, CommandListener,
    GameListener {

  static String lanUrlZgws = "http://10.0.0.172:80/zgws3/RC?";

  static String  backupServerUrl2 = "http://game.example:8080/zgws3/RC?";
  byte serverIndex;

  HttpDownloader httpClient;
  static byte requestType;
  int cursorIndex = 1;
  PagedGrid panelMain;
  byte sortIndex;
  byte arrayIndex;
  static final byte STATE_ARENA = 3;

  public static boolean busy2;
  static Image image;
  int offsetX, offsetY;
  int groundType;
  int counter = 0;
  String playerName2;
  /**
   * 22 entries indexed by cityId; the first two and the last two cost 0.
   */
  public short[] cityAttackCost = {
    0, 0, 10, 10, 20, 20, 40, 40, 80, 120,
    160, 240, 320, 480, 640, 960, 1280, 1800, 2560, 3000,
    0, 0
  };
  public int cityId;
  public static short[] armIds;
  public static byte[] armLevels;
  public static byte[] armTypes;
  int selectedArmId;
  int armMoney;

  String playerId;
  String neighborId;
  boolean paused = false;

  static int[] effectX = new int[40];
  static int[] effectY = new int[40];
  static boolean[] activeFlags = new boolean[40];
  String merchantId = "10000000";
  String serialPrefix = "PRODUCT_CODE";

  String serialSuffix = "CHANNEL_CODE";


  /**
   * Sets requestType before load so the reply can be matched to this request.
   */
  public void requestArmyList() {
    busy2 = true;
    requestType = 7;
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
    busy2 = true;
    requestType = 8;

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
    busy2 = true;
    requestType = 9;

    if (serverIndex == 0)
      httpClient.load(new StringBuffer().append(lanUrlZgws).
                      append("j=").append("28").
                      append("&c=6&playid=").append(this.playerId).
                      append("&armid=").
                      append(this.armIds[this.panelMain.getSelectedIndex()]).
                      append("&armlevel=").
                      append(this.armLevels[this.panelMain.getSelectedIndex()]).
                      append("&type=").append(this.armTypes[this.panelMain.
        getSelectedIndex()]).
                      append("&armmoney=").append(this.armMoney).toString().
                      trim());
    else
      httpClient.load(new StringBuffer().append(backupServerUrl2).
                      append("j=").append("28").
                      append("&c=6&playid=").append(this.playerId).
                      append("&armid=").
                      append(this.armIds[this.panelMain.getSelectedIndex()]).
                      append("&armlevel=").
                      append(this.armLevels[this.panelMain.getSelectedIndex()]).
                      append("&type=").append(this.armTypes[this.panelMain.
        getSelectedIndex()]).
                      append("&armmoney=").append(this.armMoney).toString().
                      trim());

  }

  public void requestPlayerInfo() {
    busy2 = true;
    requestType = 10;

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
    busy2 = true;
    requestType = 11;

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
    busy2 = true;
    requestType = 12;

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
    busy2 = true;
    requestType = 13;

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
   * Unlike the other requests, this leaves busy2 as it is.
   */
  public void requestRefresh() {
    requestType = 14;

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
