/*
 * MIDlet entry point: the constructor stores itself in instance, creates the GameScreen and makes
 * it the current displayable, and the static display and instance fields let any class show an
 * alert or end the application.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    /**
     * 游戏引擎
     */
    public static GameScreen gameEngine;
    public static Display display;
    public static GameMidlet instance;

    public GameMidlet() {
        instance = this;
        gameEngine = new GameScreen();
        display = Display.getDisplay(this);
        display.setCurrent(gameEngine);
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void showAlert(String title, String info, Image image, AlertType type) {
        display.setCurrent(new Alert(title, info, image, type));
    }

    /**
     * Call at most once: instance is cleared last, after the platform is told the MIDlet is
     * destroyed.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
