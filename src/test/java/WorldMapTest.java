/*
 * Drives a fresh character on the world map through key presses: cursor movement and map
 * scrolling, the icon menu's status and skill views, the bag's use, equip, unequip, drop and sort,
 * the pawn shop and the pause menu. The helpers use the static screen set by newCharacterOnTheMap,
 * so they work only after it has run. select also assumes the bag's selection starts at cell 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest {

    static GameScreen screen;

    static GameScreen newCharacterOnTheMap(String name) throws Exception {
        screen = Emulator.create(name);
        Emulator.enter(1);
        return screen;
    }

    /** Moves the bag's selection from cell 0 to cell k with the arrow keys. */
    static void select(int k) throws Exception {
        int columns = screen.bagMenu.columns;
        // Down presses cover whole rows and right presses the remainder: with 4 columns, k = 6
        // gives one '8' then two '6'.
        for (int i = 0; i < k / columns; i++) {
            Emulator.press('8');
        }
        for (int i = 0; i < k % columns; i++) {
            Emulator.press('6');
        }
    }

    /**
     * Follows the key path below and waits for state 56; closeBag returns to state 70.
     */
    static void openBag() throws Exception {
        Emulator.press(-7);
        Emulator.press('6');
        Emulator.press('5');
        Emulator.waitState(56, 1000);
    }

    static void closeBag() throws Exception {
        Emulator.press(-7);
        Emulator.waitState(70, 1000);
    }

    @Test
    public void arrowsMoveTheCursorUntilReleasedAndACityShowsItsNameAndCost() throws Exception {
        newCharacterOnTheMap("移");
        // holdUntil keeps a key down until its condition holds; the test then checks that the
        // cursor stops on release, keeping the same x after 200 ms.
        Emulator.holdUntil('4', () -> screen.cursorX2 <= 30);
        Emulator.holdUntil('2', () -> screen.cursorY2 <= 30);
        int x = screen.cursorX2;
        Emulator.holdUntil('6', () -> screen.cursorX2 >= 106);
        int stopped = screen.cursorX2;
        Thread.sleep(200);
        assertTrue(stopped > x);
        assertEquals(stopped, screen.cursorX2);
        Emulator.holdUntil('8', () -> screen.cursorY2 >= 135);
        Thread.sleep(100);
        // At the spot reached, the city list is ready and animCount 20 indexes the expected region
        // name.
        assertTrue(screen.cityListReady);
        assertEquals(20, screen.animCount);
        assertEquals("当铺", screen.regionNames[screen.animCount]);
        Emulator.holdUntil('4', () -> screen.cursorX2 <= 10);
        // Holding left at the cursor's limit is expected to scroll the map until mapOffsetX is 0,
        // and holding down to make mapOffsetY negative.
        Emulator.holdUntil('4', () -> screen.mapOffsetX == 0);
        Emulator.holdUntil('8', () -> screen.mapOffsetY < 0);
        assertTrue("y " + screen.cursorY2 + " off " + screen.mapOffsetY + " state " + GameScreen.state, screen.mapOffsetY < 0);
        Emulator.saveAndExit();
    }

    @Test
    public void iconMenuShowsStatusAndSkills() throws Exception {
        newCharacterOnTheMap("属");
        Emulator.press(-7);
        Emulator.press('5');
        Emulator.waitState(54, 1000);
        // A new character's level and hit points are read from cityMenu's first two labels.
        assertEquals("等级：1", screen.cityMenu.labels[0]);
        assertEquals("生命：150/150", screen.cityMenu.labels[1]);
        Emulator.press('5');
        Emulator.waitState(70, 1000);
        Emulator.press(-7);
        Emulator.press('6');
        Emulator.press('6');
        Emulator.press('5');
        Emulator.waitState(54, 1000);
        assertEquals(4, screen.cityDialog.labels.length);
        Emulator.press('5');
        Emulator.waitState(70, 1000);
        Emulator.saveAndExit();
    }

    @Test
    public void bagUsesPotionsRefusesOtherItemsAndEquipsUnequipsDropsAndSorts() throws Exception {
        newCharacterOnTheMap("包");
        // Hit points and magic are lowered so that the gains from using cells 0 and 2 can be
        // measured as getStat amounts.
        GameScreen.player.hitPoints = 50;
        GameScreen.player.magic = 10;
        openBag();
        Emulator.press('5');
        Emulator.press('5');
        assertEquals(50 + screen.getStat(0, 4, 1), GameScreen.player.hitPoints);
        assertEquals(-1, GameScreen.armIds[0]);
        select(2);
        Emulator.press('5');
        Emulator.press('5');
        assertEquals(10 + screen.getStat(2, 6, 1), GameScreen.player.magic);
        closeBag();

        screen.addItem((byte) 4, (byte) 1, false);
        openBag();
        Emulator.press('5');
        Emulator.press('5');
        // Item 4 lands in cell 0, which the first use emptied, and is refused: state 14 follows
        // and the item stays in place.
        Emulator.waitState(14, 1000);
        assertEquals(4, GameScreen.armIds[0]);
        Thread.sleep(1200);
        Emulator.waitState(70, 1000);

        screen.addItem((byte) 20, (byte) 1, false);
        screen.addItem((byte) 21, (byte) 1, false);
        int attack = GameScreen.player.attack;
        openBag();
        select(2);
        Emulator.press('5');
        Emulator.press('5');
        assertEquals(20, GameScreen.buttonIconIds[0]);
        // Equipping cell 2's item 20 puts it in buttonIconIds[0], adds getStat(20, 9, 1) to attack
        // and empties cell 2.
        assertEquals(attack + screen.getStat(20, 9, 1), GameScreen.player.attack);
        assertEquals(-1, GameScreen.armIds[2]);
        closeBag();
        openBag();
        select(3);
        Emulator.press('5');
        Emulator.press('5');
        assertEquals(21, GameScreen.buttonIconIds[0]);
        // Equipping 21 over it swaps them: 20 goes back to cell 3, and attack is the base plus
        // only 21's bonus.
        assertEquals(20, GameScreen.armIds[3]);
        assertEquals(attack + screen.getStat(21, 9, 1), GameScreen.player.attack);

        Emulator.press('4');
        Emulator.press('5');
        Emulator.press('5');
        // After '4' and select twice, 21 is unequipped into cell 2 and attack returns to its
        // starting value.
        assertEquals(-1, GameScreen.buttonIconIds[0]);
        assertEquals(21, GameScreen.armIds[2]);
        assertEquals(attack, GameScreen.player.attack);
        closeBag();

        openBag();
        select(3);
        Emulator.press('5');
        Emulator.press('8');
        Emulator.press('5');
        Emulator.press('5');
        // Select, '8' and select twice on cell 3 drop its item, leaving -1.
        assertEquals(-1, GameScreen.armIds[3]);
        Emulator.press('#');
        // '#' sorts the bag so that the remaining items 0, 4 and 21 fill cells 0 to 2 in that
        // order.
        assertEquals(0, GameScreen.armIds[0]);
        assertEquals(4, GameScreen.armIds[1]);
        assertEquals(21, GameScreen.armIds[2]);
        closeBag();
        Emulator.saveAndExit();
    }

    @Test
    public void pawnShopSellsAnItemForItsValue() throws Exception {
        newCharacterOnTheMap("当");
        Emulator.holdUntil('4', () -> screen.cursorX2 <= 30);
        Emulator.holdUntil('6', () -> screen.cursorX2 >= 106);
        Emulator.holdUntil('8', () -> screen.cursorY2 >= 135);
        Thread.sleep(100);
        int gold = screen.gold;
        Emulator.press('5');
        Emulator.waitState(57, 1000);
        Emulator.press('5');
        Emulator.press('5');
        // The cursor reaches the same spot as in the city test; selling cell 0 there adds
        // getStat(0, 3, 0) gold and empties the cell.
        assertEquals(gold + screen.getStat(0, 3, 0), screen.gold);
        assertEquals(-1, GameScreen.armIds[0]);
        Emulator.press(-7);
        Emulator.waitState(70, 1000);
        Emulator.saveAndExit();
    }

    @Test
    public void pauseMenuShowsHelpAndReturnsToTheGame() throws Exception {
        newCharacterOnTheMap("停");
        Emulator.press(-6);
        Emulator.waitState(18, 1000);
        // all six lines lie on the screen
        assertTrue(screen.panelB.originY >= 0);
        assertTrue(screen.panelB.originY + screen.panelB.getTotalHeight() <= GameCanvas.screenHeight);
        // right steps down the six lines and from the last back to the first
        for (int i = 0; i < 6; i++) {
            Emulator.press('6');
        }
        assertEquals(0, screen.panelB.getSelectedIndex());
        Emulator.press('5');
        Emulator.waitState(70, 1000);
        Emulator.press(-6);
        // Three '8' presses and select lead to state 103, which -7 leaves for state 70.
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitState(103, 1000);
        Emulator.press(-7);
        Emulator.waitState(70, 1000);
        Emulator.saveAndExit();
    }
}
