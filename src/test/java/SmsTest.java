/*
 * Checks that shop purchases, the announcement, revive, the sale broadcast and a large withdrawal
 * act only once a message is accepted. Each test toggles Connection's accepting flag and reads
 * back the address and text it last recorded. One GameServer serves the whole class, so tests can
 * read its shouts and set balances directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SmsTest {

    /**
     * Static and started once, so every test shares the same players, balances and shouts.
     */
    static GameServer server;
    static GameScreen screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Emulator.startServer();
    }

    @Before
    public void unpaid() {
        // Each test starts with messages refused and nothing recorded, so a null lastText proves
        // that no message went out.
        Connection.accepting = false;
        Connection.lastAddress = null;
        Connection.lastText = null;
    }

    /**
     * Follows the key path below and waits for state 77; the caller must already be where that
     * path applies.
     */
    static void openShop() throws Exception {
        Emulator.press(-7);
        Emulator.press('6');
        Emulator.press('6');
        Emulator.press('6');
        Emulator.press('5');
        Emulator.waitState(77, 1000);
    }

    /**
     * Counts the armIds slots holding id; with -1, the revive test takes 36 minus this as its
     * count of held items.
     */
    static int count(int id) {
        int n = 0;
        for (int i = 0; i < GameScreen.armIds.length; i++) {
            n += GameScreen.armIds[i] == id ? 1 : 0;
        }
        return n;
    }

    @Test
    public void shopItemsAndGoldComeOnlyWithAPaidSms() throws Exception {
        screen = Emulator.create("购");
        Emulator.enter(1);
        int gold = screen.gold;
        openShop();
        Emulator.press('1');
        Emulator.waitState(14, 1000);
        // A refused purchase leaves two id-0 items and sends no text; a paid one brings the count
        // to 5, so it adds three.
        assertEquals(2, count(0));
        assertNull(Connection.lastText);
        Emulator.settle();
        openShop();
        Emulator.press('3');
        // The refused '3' purchase leaves gold unchanged, while the paid one below adds exactly
        // 1000.
        assertEquals(gold, screen.gold);
        Emulator.waitState(70, 1000);

        Connection.accepting = true;
        openShop();
        Emulator.press('1');
        assertEquals(5, count(0));
        assertEquals("sms://10000000", Connection.lastAddress);
        assertEquals("PRODUCT_CODE020CHANNEL_CODE", Connection.lastText);
        Emulator.press('3');
        assertEquals(gold + 1000, screen.gold);
        assertEquals("sms://00000000", Connection.lastAddress);
        assertEquals("PRODUCT_CODE080CHANNEL_CODE", Connection.lastText);
        Emulator.waitState(70, 1000);
        openShop();
        Emulator.press('#');
        Emulator.waitState(70, 1000);
        Emulator.saveAndExit();
    }

    @Test
    public void announcementIsPublishedOnlyWithAPaidSms() throws Exception {
        screen = Emulator.create("告");
        Emulator.enter(1);
        openShop();
        Emulator.press('5');
        // When refused, the game screen is still current after the pause; the paid attempt below
        // leads to a Form instead.
        Thread.sleep(300);
        assertTrue(Emulator.isCurrent());
        Connection.accepting = true;
        Emulator.press('5');
        assertEquals("PRODUCT_CODE010CHANNEL_CODE", Connection.lastText);
        Emulator.waitWhile(() -> !(GameMidlet.display.getCurrent() instanceof Form));
        screen.announcementField.setString("大家好");
        // The Publish command is fired straight through commandAction with the current Form, and
        // the test then waits for the text to appear among the server's shouts.
        screen.commandAction(screen.cmdPublish, GameMidlet.display.getCurrent());
        Emulator.waitWhile(() -> !(server.shouts.contains("大家好")));
        assertTrue(server.shouts.contains("大家好"));
        Emulator.settle();
        Emulator.saveAndExit();
    }

    @Test
    public void reviveComesOnlyWithAPaidSmsAndARefusalCostsAnItem() throws Exception {
        Emulator.dieInCity1("复");
        int items = 36 - count(-1);
        Emulator.press('*');
        Emulator.waitState(59, 1000);
        // A refused revive reaches state 59 and costs exactly one held item; a paid one reaches
        // state 11 with hit points full.
        assertEquals(items - 1, 36 - count(-1));
        Emulator.waitState(70, 15000);
        Emulator.saveAndExit();

        Connection.accepting = true;
        Emulator.dieInCity1("活");
        Emulator.press('*');
        Emulator.waitState(11, 1000);
        assertEquals(GameScreen.player.maxHitPoints, GameScreen.player.hitPoints);
        assertEquals("PRODUCT_CODE070CHANNEL_CODE", Connection.lastText);
        BattleTest.backToMap();
        Emulator.saveAndExit();
    }

    @Test
    public void saleBroadcastAndLargeWithdrawalNeedAPaidSms() throws Exception {
        screen = Emulator.register("商");
        screen.addItem((byte) 20, (byte) 2, false);
        int slot = screen.findItemSlot(20, 20);
        Emulator.sellAtAuction(slot, "9");
        Emulator.press('*');
        Thread.sleep(500);
        // When refused, the state is still 80 after half a second.
        assertEquals(80, GameScreen.state);
        Connection.accepting = true;
        Emulator.press('*');
        assertEquals("PRODUCT_CODE010CHANNEL_CODE", Connection.lastText);
        // Waits until the newest shout holds the sale text after its first character.
        Emulator.waitWhile(() -> !(!server.shouts.isEmpty() && server.shouts.get(server.shouts.size() - 1).indexOf("拍卖了一个2级武器20") > 0));
        Emulator.settle();

        Connection.accepting = false;
        // The player's server balance is set to 3000 directly; the refused withdrawal leaves gold
        // unchanged, and the paid one adds exactly that 3000.
        server.balances.put(screen.playerId, Integer.valueOf(3000));
        int gold = screen.gold;
        Emulator.press('5');
        Emulator.waitState(61, 1000);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        // Waits until the cash widget exists and no reply is still awaited.
        Emulator.waitWhile(() -> !(screen.cashWidget != null && !GameScreen.awaitingReply));
        Emulator.waitState(61, 10000);
        Emulator.press('5');
        Emulator.waitState(81, 1000);
        Emulator.press('*');
        Thread.sleep(500);
        assertEquals(gold, screen.gold);
        Connection.accepting = true;
        Emulator.press('*');
        assertEquals("PRODUCT_CODE100CHANNEL_CODE", Connection.lastText);
        Emulator.waitWhile(() -> !(screen.gold == gold + 3000));
        assertEquals(gold + 3000, screen.gold);
        Emulator.settle();
        Emulator.saveAndExit();
    }
}
