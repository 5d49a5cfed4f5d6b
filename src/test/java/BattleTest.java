/*
 * Drives offline city battles through Emulator's key presses and checks the game's static fields:
 * player, sprites, script variables, bag and city results. Each test creates a new character with
 * a name of its own, enters a city, plays through the opening, then leaves by the battle menu and
 * save-and-exit. All tests share one emulated game, so each must end back at the main menu (state
 * 104). Otherwise the next test's create, which waits at most two seconds for that state, fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    /**
     * Static so the helpers can reach the running test's screen; each test assigns it again.
     */
    static GameScreen screen;

    /** City 0's opening: the dialogue is read, the script grants its item, and the battle runs. */
    static void throughTheOpening() throws Exception {
        // Waits up to five seconds for state 55, and -5 moves on from it. waitWhile then gives up
        // silently after 15 seconds, so the closing waitState is what fails a battle that never
        // reaches phase 5 with state 11.
        Emulator.waitState(55, 5000);
        Emulator.press(-5);
        Emulator.waitWhile(() -> (GameScreen.phase != 5 || GameScreen.state != 11));
        Emulator.waitState(11, 100);
    }

    @Test
    public void enteringCity0RunsItsScriptIntoTheBattle() throws Exception {
        screen = Emulator.enterCity("入", 0);
        Emulator.waitState(55, 5000);
        assertEquals("守将", screen.listTitle);
        throughTheOpening();
        // After the opening the city holds three sprites, a map ten columns wide and snow.
        assertEquals(3, GameScreen.sprites.size());
        assertEquals(10, screen.mapCols);
        assertTrue(GameScreen.snowing);
        // The script's variables sit in GameScreen.items as VariableEntry objects; the first must
        // be kills with value 1.
        VariableEntry kills = (VariableEntry) GameScreen.items.elementAt(0);
        assertEquals("kills", kills.name);
        assertEquals(1, kills.value);
        assertTrue(screen.hintShown);
        // holdUntil releases '6' after ten seconds even if x 100 was never reached, so the assert
        // below is what catches a stuck player.
        Emulator.holdUntil('6', () -> GameScreen.player.posX >= 100);
        assertTrue(GameScreen.player.posX >= 100);
        // a cast from standing has no animation of its own and is over at once
        Emulator.waitWhile(() -> GameScreen.player.animState != 0);
        // The first wait makes the cast start from standing, the second must end at once with
        // animState back at 0.
        GameScreen.player.setState(SkillEffect.STATE_CAST);
        Emulator.waitWhile(() -> GameScreen.player.animState != 0);
        assertEquals(0, GameScreen.player.animState);
        backToMap();
        Emulator.saveAndExit();
    }

    /** The battle menu's 返回地图. */
    static void backToMap() throws Exception {
        // -6 opens the battle menu (state 19); three '8' presses step down to 返回地图 and '5' picks
        // it, and the map (state 70) may take up to 15 seconds.
        Emulator.press(-6);
        Emulator.waitState(19, 1000);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitState(70, 15000);
    }

    @Test
    public void killsGiveExperienceAndVictoryMarksTheCityAndReturnsToTheMap() throws Exception {
        screen = Emulator.enterCity("胜", 0);
        throughTheOpening();
        // One kill must raise expPoints and set scoreBase to 1. Once the first monster leaves
        // sprites, index 1 holds the next one, and its death ends the battle with achieveState[0]
        // at 2.
        int exp = GameScreen.player.expPoints;
        Emulator.shoot((Sprite) GameScreen.sprites.elementAt(1));
        assertTrue(GameScreen.player.expPoints > exp);
        assertEquals(1, screen.scoreBase);
        Emulator.shoot((Sprite) GameScreen.sprites.elementAt(1));
        Emulator.waitState(70, 15000);
        assertEquals(2, screen.achieveState[0]);
        Emulator.saveAndExit();
    }

    @Test
    public void aHitMonsterThatCannotBePushedBackKeepsItsStep() throws Exception {
        screen = Emulator.enterCity("推", 0);
        throughTheOpening();
        Sprite player = GameScreen.player;
        Sprite monster = (Sprite) GameScreen.sprites.elementAt(1);
        // 500 hit points keep the monster alive through the loop, which ends at the first lost hit
        // point or after 15 seconds.
        monster.hitPoints = 500;
        int health = monster.hitPoints;
        long end = System.currentTimeMillis() + 15000;
        // the monster, too strong to flee, stands at the left edge of the map and the player shoots it
        while (monster.hitPoints == health && System.currentTimeMillis() < end) {
            // Every round puts the monster back at x 5 with stepPx 0 and the player 64 pixels to
            // its right facing direction 2, so a hit lands where a push-back has no room.
            monster.posX = 5;
            monster.posY = player.posY;
            monster.stepPx = 0;
            player.posX = monster.posX + 64;
            player.direction = 2;
            Emulator.press('5');
            Thread.sleep(150);
        }
        assertTrue(monster.hitPoints < health);
        assertEquals(0, monster.stepPx);
        backToMap();
        Emulator.saveAndExit();
    }

    @Test
    public void runningOutOfHealthOffersReviveAndThenLoses() throws Exception {
        // dieInCity1 leaves the game in state 79. '#' answers the revive offer, state 59 follows,
        // and back on the map achieveState[1] reads 1, not the 2 a victory gives.
        Emulator.dieInCity1("败");
        screen = Emulator.screen;
        Emulator.press('#');
        Emulator.waitState(59, 1000);
        Emulator.waitState(70, 15000);
        assertEquals(1, screen.achieveState[1]);
        Emulator.saveAndExit();
    }

    @Test
    public void potionsSkillsAndTheBattleMenuBackToTheMap() throws Exception {
        screen = Emulator.enterCity("技", 0);
        throughTheOpening();
        GameScreen.player.hitPoints = 20;
        GameScreen.player.magic = 5;
        // The potion comes from bag cell 3 unless that cell holds id 0, else from cell 1. Its heal
        // is read before '*' uses it, the cell becomes -1, and the delta 1.0 lets hitPoints miss
        // 20 + heal by one.
        int potion = GameScreen.armIds[3] == 0 ? 3 : 1;
        int heal = screen.getStat(0, 4, GameScreen.armLevels[potion]);
        Emulator.press('*');
        assertEquals(20 + heal, GameScreen.player.hitPoints, 1.0);
        assertEquals(-1, GameScreen.armIds[potion]);
        // '#' adds getStat(2, 6, 1) to the 5 magic.
        Emulator.press('#');
        assertEquals(5 + screen.getStat(2, 6, 1), GameScreen.player.magic);

        // At level 1 key '1' starts no animation, and the game passes through state 14 back to 11.
        // At expLevel 2 the same key sets animState 11, takes 10 of the 50 magic (within one) and
        // loads bingjianFrames.
        GameScreen.player.magic = 50;
        Emulator.press('1');
        assertEquals(0, GameScreen.player.animState);
        Emulator.waitState(14, 1000);
        Emulator.waitState(11, 3000);
        GameScreen.player.expLevel = 2;
        Emulator.press('1');
        assertEquals(11, GameScreen.player.animState);
        assertEquals(40, GameScreen.player.magic, 1.0);
        assertNotNull(screen.bingjianFrames);

        // The pause gives the skill time to play out before the battle menu opens.
        Thread.sleep(1500);
        backToMap();
        Emulator.saveAndExit();
    }
}
