/*
 * Runs the online features against a GameServer on this machine: registration, the forum, an
 * online city conquest and the auction house. Each is driven by keys and checked both in the
 * game's fields and in the server's stored data. The server starts once for the class, and
 * Emulator.startServer sets the HTTP proxy properties to it so the client's requests reach it.
 * Every test ends with save-and-exit, back at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {

    /**
     * One server for all tests, so forum posts, auctions and balances pile up across them.
     */
    static GameServer server;
    static GameScreen screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Emulator.startServer();
    }


    @Test
    public void registrationGivesAPlayerIdThatIsSavedWithTheGame() throws Exception {
        // register sends the registration from the pause menu and waits until playerId is no
        // longer "0"; the new id must be at least 1001.
        screen = Emulator.register("注");
        assertTrue(Integer.parseInt(screen.playerId) >= 1001);
        String id = screen.playerId;
        Emulator.saveAndExit();
        Emulator.press('5');
        Emulator.waitState(36, 1000);
        // The newest character is row 1 of the list, and its save must bring back the same id.
        Emulator.enter(1);
        assertEquals(id, screen.playerId);
        Emulator.saveAndExit();
    }

    /** On the map: the pause menu's 玩家论坛, then the tab. */
    static void openForumTab(int tab) throws Exception {
        // -6 opens the pause menu; two '8' presses reach 玩家论坛, whose tab list is state 37.
        Emulator.press(-6);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitState(37, 1000);
        for (int i = 0; i < tab; i++) {
            Emulator.press('8');
        }
        Emulator.press('5');
    }

    @Test
    public void forumShowsTheNoticeTakesAPostAndListsIt() throws Exception {
        screen = Emulator.create("坛");
        Emulator.enter(1);
        openForumTab(0);
        // Only the notice's first three characters are matched against the message box lines.
        Emulator.waitWhile(() -> !Emulator.shows(server.notice.substring(0, 3)));
        assertTrue(Emulator.shows(server.notice.substring(0, 3)));
        Emulator.settle();
        // 发表言论: an empty text is refused, a full one is posted
        openForumTab(2);
        // The pause gives the compose Form time to become current.
        Thread.sleep(300);
        Form compose = (Form) GameMidlet.display.getCurrent();
        // The name holds % and the content & and #, which must reach the server unchanged. An
        // empty content must send nothing, so post list 0 stays empty.
        screen.nameField.setString("甲%41");
        screen.contentField.setString("");
        screen.commandAction(screen.cmdSend, compose);
        assertEquals(0, server.forum.get(0).size());
        screen.contentField.setString("攻城去 & #1");
        screen.commandAction(screen.cmdSend, compose);
        Emulator.waitWhile(() -> server.forum.get(0).size() == 0);
        assertEquals("甲%41", server.forum.get(0).get(0)[0]);
        assertEquals("攻城去 & #1", server.forum.get(0).get(0)[1]);
        Emulator.settle();
        // 游戏论坛 shows it
        openForumTab(1);
        // Tab 1 shows the posts as a Form of StringItems, and their joined text must contain the
        // new post.
        Emulator.waitWhile(() -> !(GameMidlet.display.getCurrent() instanceof Form));
        Form board = (Form) GameMidlet.display.getCurrent();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < board.size(); i++) {
            text.append(((javax.microedition.lcdui.StringItem) board.get(i)).getText());
        }
        assertTrue(text.toString(), text.toString().indexOf("攻城去") >= 0);
        // a reply is read without its leading filler character, and an empty one reads as no text
        assertEquals("攻城去", GameScreen.decodeUtf("\n攻城去".getBytes("UTF-8"), 0, 10));
        assertEquals("", GameScreen.decodeUtf(new byte[0], 0, 0));
        screen.commandAction(screen.backToFormCmd, board);
        Emulator.settle();
        Emulator.saveAndExit();
    }

    @Test
    public void winningAnOnlineCityPostsTheLordsMessageAndAnnouncesIt() throws Exception {
        screen = Emulator.register("攻");
        // the online cities open once cities 0 and 1 are taken, when the map loads again
        screen.achieveState[0] = 2;
        // achieveState 2 for cities 0 and 1 is written to the save, and after reloading,
        // achieveState[2] must read 1.
        screen.achieveState[1] = 2;
        Emulator.saveAndExit();
        Emulator.press('5');
        Emulator.waitState(36, 1000);
        Emulator.enter(1);
        assertEquals(1, screen.achieveState[2]);
        Emulator.toCity(2);
        int gold = screen.gold;
        Emulator.press('5');
        // Picking the city asks the server about it. Once headerPanel is up and no reply is
        // pending, '5' starts the battle (state 11) and takes cityAttackCost[2] from gold.
        Emulator.waitWhile(() -> (screen.headerPanel == null || GameScreen.awaitingReply));
        Emulator.waitState(70, 3000);
        Emulator.press('5');
        Emulator.waitState(11, 15000);
        assertEquals(gold - screen.cityAttackCost[2], screen.gold);
        Emulator.waitWhile(() -> GameScreen.phase != 5);
        // the stage's start asks for the announcements, which scroll in the battle
        Emulator.waitWhile(() -> screen.shoutLines == null);
        // The first announcement line reads 暂无公告 here.
        assertEquals("暂无公告", screen.shoutLines[0]);
        // The boss is the last sprite; once it is shot, the lord's message Form appears and the
        // map (state 70) follows.
        Sprite boss = (Sprite) GameScreen.sprites.lastElement();
        Emulator.shoot(boss);
        Emulator.waitWhile(() -> !(GameMidlet.display.getCurrent() instanceof Form));
        Emulator.waitState(70, 5000);
        // After OK the server stores the owner and message under the key "28:2". The client
        // renames region 2 to the player's name plus 的城 and keeps the message, and the first shout
        // starts with 攻攻下.
        screen.inputCity.setString("此城#归我");
        screen.commandAction(screen.cmdOkB, GameMidlet.display.getCurrent());
        Emulator.waitWhile(() -> server.shouts.isEmpty());
        GameServer.City city = server.cities.get("28:2");
        assertEquals(screen.playerId, city.ownerId);
        assertEquals("此城#归我", city.message);
        assertEquals("攻的城", screen.regionNames[2]);
        assertEquals("此城#归我", screen.cityMessages[2]);
        assertTrue(server.shouts.get(0).startsWith("攻攻下"));
        Emulator.settle();
        Emulator.saveAndExit();
    }

    @Test
    public void auctionSellsFromOneCharacterToAnotherAndPaysTheSeller() throws Exception {
        screen = Emulator.register("卖");
        // Code 20 at level 3 is added and its bag cell found. Selling it at 50 empties the cell to
        // -1, and the server's newest auction holds code 20 at price 50.
        screen.addItem((byte) 20, (byte) 3, false);
        int slot = screen.findItemSlot(20, 20);
        Emulator.sellAtAuction(slot, "50");
        assertEquals(-1, GameScreen.armIds[slot]);
        GameServer.Auction sold = server.auctions.get(server.auctions.size() - 1);
        assertEquals(20, sold.code);
        assertEquals(50, sold.price);
        Emulator.press('#');
        Emulator.settle();
        // the sold cell is empty now: picking it in 卖物品 asks no price
        Emulator.pickForSale(slot);
        assertEquals(null, screen.goldPanel);
        Emulator.press(-7);
        Emulator.waitState(70, 1000);
        String seller = screen.playerId;
        Emulator.saveAndExit();

        // A second character buys, and its first bag cell must be unchanged afterwards, so the
        // bought item lands in another cell.
        screen = Emulator.register("买");
        int firstCell = GameScreen.armIds[0];
        Emulator.toCity(21);
        int gold = screen.gold;
        Emulator.press('5');
        Emulator.waitState(61, 1000);
        // Three '5' presses open the goods list (state 52), painted as 第1页.
        Emulator.press('5');
        Emulator.press('5');
        Emulator.press('5');
        Emulator.waitState(52, 10000);
        assertTrue(Emulator.painted().contains("第1页"));
        // past the last column the next page is asked for, and back before the first
        for (int i = 0; i < 4; i++) {
            Emulator.press('6');
        }
        // Each page change is a request, so painting waits until awaitingReply clears.
        Emulator.waitWhile(() -> GameScreen.awaitingReply);
        assertTrue(Emulator.painted().contains("第2页"));
        Emulator.press('4');
        Emulator.waitWhile(() -> GameScreen.awaitingReply);
        assertTrue(Emulator.painted().contains("第1页"));
        // The first cell of page 1 holds code 20. Buying it keeps level 3, takes 50 gold, marks
        // the auction sold and leaves 50 owed to the seller.
        assertEquals(20, screen.boxItemCodes[0]);
        Emulator.press('5');
        Emulator.waitWhile(() -> screen.findItemSlot(20, 20) < 0);
        assertEquals(firstCell, GameScreen.armIds[0]);
        assertEquals(3, GameScreen.armLevels[screen.findItemSlot(20, 20)]);
        assertEquals(gold - 50, screen.gold);
        assertTrue(sold.sold);
        assertEquals(50, server.balance(seller));
        Emulator.settle();
        Emulator.saveAndExit();

        // the seller comes back for the money: 取钱 shows the balance, 是 takes it
        Emulator.press('5');
        Emulator.waitState(36, 1000);
        // The seller, made before the buyer, is now row 2 of the list.
        Emulator.enter(2);
        assertEquals(seller, screen.playerId);
        int before = screen.gold;
        Emulator.toCity(21);
        Emulator.press('5');
        Emulator.waitState(61, 1000);
        // Two '8' presses reach 取钱. cashAmount must show the 50 owed, and '5' back in state 61
        // adds it to gold and leaves the server balance at 0.
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitWhile(() -> screen.cashWidget == null);
        assertEquals(50, screen.cashAmount);
        Emulator.waitState(61, 10000);
        Emulator.press('5');
        Emulator.waitWhile(() -> screen.gold == before);
        assertEquals(before + 50, screen.gold);
        assertEquals(0, server.balance(seller));
        Emulator.settle();
        Emulator.saveAndExit();
    }
}
