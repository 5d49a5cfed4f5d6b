import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {

    static GameServer server;
    static GameScreen screen;

    /** The stand-in server on this machine; the client's own addresses reach it as a proxy. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.socket.getLocalPort()));
    }

    /** Waits until no request is in flight and no message is up, back on the map. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while ((GameScreen.busy2 || GameScreen.state != 70) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Emulator.waitState(70, 100);
    }

    /** True while a message box shows a line that starts with the text. */
    static boolean shows(String text) {
        PagedGrid box = screen.dialogWidget;
        for (int i = 0; box != null && i < box.labels.length; i++) {
            if (box.labels[i] != null && box.labels[i].startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    static void register(String name) throws Exception {
        screen = Emulator.create(name);
        Emulator.enter(1);
        Emulator.press(-6);
        Emulator.waitState(18, 1000);
        Emulator.press('8');
        Emulator.press('5');
        long end = System.currentTimeMillis() + 10000;
        while (screen.playerId.equals("0") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        settle();
    }

    @Test
    public void registrationGivesAPlayerIdThatIsSavedWithTheGame() throws Exception {
        register("注");
        assertTrue(Integer.parseInt(screen.playerId) >= 1001);
        String id = screen.playerId;
        Emulator.saveAndExit();
        Emulator.press('5');
        Emulator.waitState(36, 1000);
        Emulator.enter(1);
        assertEquals(id, screen.playerId);
        Emulator.saveAndExit();
    }

    @Test
    public void forumShowsTheNoticeTakesAPostAndListsIt() throws Exception {
        screen = Emulator.create("坛");
        Emulator.enter(1);
        Emulator.press(-6);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitState(37, 1000);
        Emulator.press('5');
        long end = System.currentTimeMillis() + 10000;
        while (!shows(server.notice.substring(0, 3)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(shows(server.notice.substring(0, 3)));
        settle();
        // 发表言论: an empty text is refused, a full one is posted
        Emulator.press(-6);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        Thread.sleep(300);
        Form compose = (Form) GameMidlet.display.getCurrent();
        screen.nameField.setString("甲");
        screen.contentField.setString("");
        screen.commandAction(screen.cmdSend, compose);
        assertEquals(0, server.forum.get(0).size());
        screen.contentField.setString("攻城去");
        screen.commandAction(screen.cmdSend, compose);
        end = System.currentTimeMillis() + 10000;
        while (server.forum.get(0).size() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("攻城去", server.forum.get(0).get(0)[1]);
        settle();
        // 游戏论坛 shows it
        Emulator.press(-6);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        Emulator.press('8');
        Emulator.press('5');
        end = System.currentTimeMillis() + 10000;
        while (!(GameMidlet.display.getCurrent() instanceof Form) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Form board = (Form) GameMidlet.display.getCurrent();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < board.size(); i++) {
            text.append(((javax.microedition.lcdui.StringItem) board.get(i)).getText());
        }
        assertTrue(text.toString(), text.toString().indexOf("攻城去") >= 0);
        screen.commandAction(screen.backToFormCmd, board);
        settle();
        Emulator.saveAndExit();
    }
}
