import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMidlet once per test run in MicroEmulator's headless host, with the MIDlet's classes
 * on the system class loader and RMS in memory, and waits for the game's own state changes.
 */
public class Emulator {

    static GameScreen screen;

    static synchronized GameScreen start() throws Exception {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMidlet"});
            waitWhile(() -> GameMidlet.gameEngine == null);
            screen = GameMidlet.gameEngine;
        }
        return screen;
    }

    static boolean isCurrent() {
        return Display.getDisplay(GameMidlet.instance).getCurrent() == screen;
    }

    /** Starts the game if needed and brings it to the main menu through its own keys. */
    static GameScreen toMainMenu() throws Exception {
        start();
        waitWhile(() -> GameScreen.state != 104 && GameScreen.state != 111);
        if (GameScreen.state == 111) {
            press('5');
        }
        waitState(104, 2000);
        return screen;
    }

    /** From the main menu: opens the character list and creates a character through its Form. */
    static GameScreen create(String name) throws Exception {
        GameScreen screen = toMainMenu();
        press('5');
        waitState(36, 1000);
        press('5');
        Form form = (Form) GameMidlet.display.getCurrent();
        screen.inputPlayerName.setString(name);
        screen.commandAction(screen.cmdOkA, form);
        return screen;
    }

    /** In the character list: picks the entry, 进入游戏 and the first server, and waits for the map. */
    static void enter(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            press('8');
        }
        press('5');
        waitState(50, 1000);
        press('5');
        press('5');
        waitState(70, 15000);
    }

    /** Holds a key down until the condition holds, then releases it. */
    static void holdUntil(int keyCode, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        screen.keyPressed(keyCode);
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        screen.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** Puts the monster in the player's line of fire and shoots until it is gone. */
    static void shoot(Sprite monster) throws Exception {
        Sprite player = GameScreen.player;
        int[][] ahead = {{0, 50}, {-60, 0}, {0, -50}, {60, 0}};
        long end = System.currentTimeMillis() + 15000;
        while (GameScreen.sprites.contains(monster) && System.currentTimeMillis() < end) {
            int[] d = ahead[(player.direction - 1) & 3];
            monster.posX = player.posX + d[0] - 4;
            monster.posY = player.posY + d[1];
            monster.stepPx = 0;
            press('5');
            Thread.sleep(150);
        }
    }

    /** The stand-in server on this machine; the client's own addresses reach it as a proxy. */
    static GameServer startServer() throws Exception {
        GameServer server = new GameServer(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.socket.getLocalPort()));
        return server;
    }

    /** Waits until no request is in flight and no message is up, back on the map. */
    static void settle() throws Exception {
        waitWhile(() -> GameScreen.awaitingReply || GameScreen.state != 70);
        waitState(70, 100);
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

    /** A new character on the map, registered with the stand-in server. */
    static GameScreen register(String name) throws Exception {
        create(name);
        enter(1);
        press(-6);
        waitState(18, 1000);
        press('8');
        press('5');
        waitWhile(() -> screen.playerId.equals("0"));
        settle();
        return screen;
    }

    /** Steps the cursor with the arrow keys until it stands on the city. */
    static void toCity(int city) throws Exception {
        for (int i = 0; i < 400 && !(screen.cityListReady && screen.animCount == city); i++) {
            int dx = screen.mapOffsetX + screen.cityX[city] + 5 - screen.cursorX2;
            int dy = screen.mapOffsetY + screen.cityY[city] + 5 - screen.cursorY2;
            int key = Math.abs(dx) > 2 ? (dx > 0 ? '6' : '4') : (dy > 0 ? '8' : '2');
            screen.keyPressed(key);
            Thread.sleep(30);
            screen.keyReleased(key);
            Thread.sleep(30);
        }
        assertEquals(city, screen.animCount);
        assertTrue(screen.cityListReady);
    }

    /** A new character on the map enters an offline city through the cursor and the select key. */
    static GameScreen enterCity(String name, int city) throws Exception {
        create(name);
        enter(1);
        toCity(city);
        press('5');
        return screen;
    }

    /** In city 1, once its script has run, a monster a tile below closes in and takes the player's last health. */
    static void dieInCity1(String name) throws Exception {
        enterCity(name, 1);
        waitWhile(() -> GameScreen.phase != 5 || GameScreen.state != 11);
        GameScreen.player.hitPoints = 1;
        Sprite monster = (Sprite) GameScreen.sprites.elementAt(1);
        monster.posX = GameScreen.player.posX - 8;
        monster.posY = GameScreen.player.posY + 36;
        waitState(79, 15000);
    }

    /** At the auction house (city 21): 卖物品 and the bag cell picked. */
    static void pickForSale(int slot) throws Exception {
        toCity(21);
        press('5');
        waitState(61, 1000);
        press('8');
        press('5');
        waitState(53, 1000);
        for (int i = 0; i < slot; i++) {
            press('6');
        }
        press('5');
    }

    /** At the auction house (city 21): 卖物品 puts the bag cell up at the typed price. */
    static void sellAtAuction(int slot, String price) throws Exception {
        pickForSale(slot);
        for (int i = 0; i < price.length(); i++) {
            press(price.charAt(i));
        }
        press(-5);
        waitState(80, 10000);
    }

    /** On the world map: the pause menu's 保存退出, back to the main menu. */
    static void saveAndExit() throws Exception {
        press(-6);
        waitState(18, 1000);
        for (int i = 0; i < 5; i++) {
            press('8');
        }
        press('5');
        waitState(104, 5000);
    }

    /** A screen-sized graphics that hands each string drawn on it, with itself, to the sink. */
    static Graphics textGraphics(java.util.function.BiConsumer<Graphics, String> sink) {
        J2SEMutableImage image = new J2SEMutableImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        java.awt.Graphics2D g = (java.awt.Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        return new J2SEDisplayGraphics(g, image) {
            public void drawString(String s, int x, int y, int anchor) {
                sink.accept(this, s);
            }
        };
    }

    /** The texts that one paint of the screen draws, a line each. */
    static String painted() {
        StringBuffer text = new StringBuffer();
        screen.paint(textGraphics((g, s) -> text.append(s).append('\n')));
        return text.toString();
    }

    /** True while a live thread is running GameScreen.run. */
    static boolean gameThreadRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits, at most 15 seconds, while the condition holds. */
    static void waitWhile(java.util.function.BooleanSupplier busy) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (busy.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits until the game reaches the state, or fails after the timeout. */
    static void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (GameScreen.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameScreen.state + ", expected " + state);
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key as the host does. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        Thread.sleep(60);
    }
}
