/*
 * Checks the character list reached from the main menu: creating characters through the name Form,
 * deleting one with its record store, and save-and-exit keeping level, gold and bag for the next
 * entry. Each test starts with Emulator.create and ends back at the main menu (state 104), which
 * the next test in the shared game needs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharactersTest {

    @Test
    public void theListShowsNewCharactersNewestFirstAndRefusesEmptyAndRepeatedNames() throws Exception {
        // The blank name and the repeated 甲 must be refused. The first three labels are then 新建角色
        // and the two accepted names, newest first, and no later label starts with 甲 or is blank.
        GameScreen screen = Emulator.create("甲");
        create2(screen, "乙");
        create2(screen, " ");
        create2(screen, "甲");
        String[] labels = screen.charSelectMenu.labels;
        assertArrayEquals(new String[] {"新建角色", "乙", "甲"}, java.util.Arrays.copyOf(labels, 3));
        for (int i = 3; i < labels.length; i++) {
            assertEquals(false, labels[i].startsWith("甲") || labels[i].trim().length() == 0);
        }
        // After the refusals the game canvas must be current again before -7 goes back to the main
        // menu.
        Emulator.waitWhile(() -> !Emulator.isCurrent());
        assertEquals(screen, GameMidlet.display.getCurrent());
        Emulator.press(-7);
        Emulator.waitState(104, 1000);
    }

    /**
     * From the list, '5' on the first row opens the name Form; OK and then back are sent to
     * whatever is current, as the soft keys would.
     */
    static void create2(GameScreen screen, String name) throws Exception {
        Emulator.press('5');
        screen.inputPlayerName.setString(name);
        screen.commandAction(screen.cmdOkA, GameMidlet.display.getCurrent());
        screen.commandAction(screen.backCommand, GameMidlet.display.getCurrent());
    }

    @Test
    public void deletingACharacterRemovesItAndItsSaveFromTheList() throws Exception {
        GameScreen screen = Emulator.create("戊");
        create2(screen, "丙");
        // Newest first puts 丙 on row 1, so enter(1) plays it and gives it a save before it is
        // deleted.
        Emulator.enter(1);
        Emulator.saveAndExit();
        Emulator.press('5');
        Emulator.waitState(36, 1000);
        // a name that no character has leaves the list as it is
        String[] kept = screen.charSelectMenu.labels;
        // An unknown name must leave the labels unchanged once the list is opened again.
        screen.deleteSave("无");
        Emulator.press(-7);
        Emulator.waitState(104, 1000);
        Emulator.press('5');
        Emulator.waitState(36, 1000);
        assertArrayEquals(kept, screen.charSelectMenu.labels);
        int before = screen.charSelectMenu.labels.length;
        // '8' and '5' pick 丙 and open its menu (state 50); '8' and '5' there delete it, back in
        // the list with one label fewer and no ZG3SAVE丙 record store.
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitState(50, 1000);
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitState(36, 1000);
        assertEquals(before - 1, screen.charSelectMenu.labels.length);
        for (String label : screen.charSelectMenu.labels) {
            assertEquals(false, label.startsWith("丙"));
        }
        assertEquals(false, javax.microedition.rms.RecordStore.listRecordStores() != null
                && java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("ZG3SAVE丙"));
        Emulator.press(-7);
        Emulator.waitState(104, 1000);
    }

    @Test
    public void saveAndExitKeepsLevelGoldAndBagForTheNextContinue() throws Exception {
        GameScreen screen = Emulator.create("丁");
        // A new character starts at level 1 with id 0 in bag cell 0 and id 2 in cell 2.
        Emulator.enter(1);
        assertEquals(1, GameScreen.player.expLevel);
        assertEquals(0, GameScreen.armIds[0]);
        assertEquals(2, GameScreen.armIds[2]);
        // After save-and-exit the list shows '丁 3级' on row 1. Once gold is zeroed and player
        // dropped, entering again must load 555 gold, level 3 and id 20 in cell 5 from the save.
        screen.gold = 555;
        GameScreen.armIds[5] = 20;
        GameScreen.player.expLevel = 3;
        Emulator.saveAndExit();
        Emulator.press('5');
        Emulator.waitState(36, 1000);
        assertEquals("丁 3级", screen.charSelectMenu.labels[1]);
        screen.gold = 0;
        GameScreen.player = null;
        Emulator.enter(1);
        assertEquals(555, screen.gold);
        assertEquals(3, GameScreen.player.expLevel);
        assertEquals(20, GameScreen.armIds[5]);
        Emulator.saveAndExit();
    }
}
