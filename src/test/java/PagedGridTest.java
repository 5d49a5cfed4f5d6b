import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PagedGridTest {

    @Test
    public void selectOnAnImageGridWithNoSelectionYetSendsNothing() throws Exception {
        GameScreen screen = Emulator.start();
        GameScreen.buttonIconIds = new short[] {1, 1, 1, 1};
        screen.equipMenu = new PagedGrid(new Image[4], 0, 40, 4, 1);
        screen.equipMenu.handleKey('5');
        assertNull(screen.confirmMenu);
    }
}
