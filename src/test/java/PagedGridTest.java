/*
 * Builds tiny PagedGrids directly, after putting the emulator in a starting state, and checks how
 * keys move or confirm the selection and that paint copes with short lists and rows.
 */
import static org.junit.Assert.assertEquals;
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

    @Test
    public void leftFromTheFirstLineOfAShortListSelectsAndPaintsTheLast() throws Exception {
        Emulator.toMainMenu();
        PagedGrid grid = new PagedGrid(null, new String[] {"甲", "乙"}, 0, 0, 4, 1, 80);
        grid.handleKey('4');
        grid.paint(Image.createImage(176, 208).getGraphics());
        assertEquals(1, grid.getSelectedIndex());
    }

    @Test
    public void aCentredGridWithAPartlyEmptyLastRowPaints() throws Exception {
        Emulator.toMainMenu();
        PagedGrid grid = new PagedGrid(null, new String[] {"1", "2", "3", "4", "5", "6", "7"}, 0, 0, 3, 3, 40);
        grid.align = PagedGrid.ALIGN_CENTER;
        // Seven labels in three columns make rows of 3, 3 and 1; with centring, the test passes if
        // painting that short last row throws nothing.
        grid.paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void upFromTheFirstRowOfAGridIn3ColumnsGoesToItsLastRow() throws Exception {
        Emulator.start();
        PagedGrid grid = new PagedGrid(new Image[7], 0, 0, 3, 3);
        grid.reset();
        grid.handleKey('2');
        // The same seven cells give rows 0–2, 3–5 and 6, so up from index 0 after reset is
        // expected to land on 6, the only cell of the last row.
        assertEquals(6, grid.getSelectedIndex());
    }
}
