/*
 * Presets the options store, and for some tests a savegame record, in a Phone of its own, then
 * starts the game on that home. Each test checks which level is offered or started, the level's
 * title, score and lives, and what is written back. State 9 is awaited as the point a level has
 * been reached. Where a saved game is stored, the main menu's first item is Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Progress between games: unlocking, level select, continue and reset progress. */
public class ProgressTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void reachingALevelsIntroUnlocksItAndSavesThat() throws Exception {
        Phone.records(home.getRoot(), "ropt", "01000005030101", "savegame", Phone.savedGame(1, 5, 0, 2));
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // Select on Continue, the first item, starts the saved level 5.
            phone.key(Phone.SELECT);
            phone.await("state", 9, 10);
            // Reaching level 5's intro raises the unlocked count to 5, and the options store is
            // rewritten with it.
            assertEquals(5, phone.getInt("unlockedLevels"));
            assertEquals("01400005050101", phone.record("ropt"));
        }
    }

    @Test
    public void newGameOffersTheUnlockedLevelsAndStartsTheChosenOne() throws Exception {
        Phone.records(home.getRoot(), "ropt", "01000003030001");
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // Select on New game opens the level menu, number 3.
            phone.key(Phone.SELECT);
            assertEquals(3, phone.getInt("menuStack[1]"));
            // Levels 1 to 3 are open, the rest grey; the highest open level is selected.
            assertEquals(0, phone.getInt("indexTable[673]"));
            assertEquals(1, phone.getInt("indexTable[677]"));
            // Index 2 is level 3.
            assertEquals(2, phone.getInt("menuSelection"));
            // Down skips the grey levels and comes round to level 1.
            phone.key(Phone.DOWN);
            assertEquals(0, phone.getInt("menuSelection"));
            // From level 1, down and select start level 2, titled World 1-2.
            phone.key(Phone.DOWN, Phone.SELECT);
            phone.await("state", 9, 5);
            assertEquals("World 1-2", phone.get("levelTitle"));
        }
    }

    @Test
    public void continueStartsTheSavedLevelWithItsScoreAndLives() throws Exception {
        Phone.records(home.getRoot(), "ropt", "01000002020101", "savegame", Phone.savedGame(1, 2, 1234, 1));
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // Continue is shown, first in the main menu.
            assertEquals(35, phone.getInt("menuItems[0]"));
            phone.key(Phone.SELECT);
            phone.await("state", 9, 5);
            assertEquals("World 1-2", phone.get("levelTitle"));
            assertEquals(1234, phone.getInt("score"));
            assertEquals(1, phone.getInt("livesLeft"));
        }
    }

    @Test
    public void aShortSaveStartsAFreshGameAtTheSavedLevel() throws Exception {
        // Eight bytes: world 1 and level 2 as two ints, without the score, lives and streak that
        // savedGame adds.
        Phone.records(home.getRoot(), "ropt", "01000002020101", "savegame", "0000000100000002");
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 9, 5);
            assertEquals("World 1-2", phone.get("levelTitle"));
            // The missing fields give a fresh game's values: score 0 and 2 lives.
            assertEquals(0, phone.getInt("score"));
            assertEquals(2, phone.getInt("livesLeft"));
        }
    }

    @Test
    public void resetProgressAsksFirstThenNewGameStartsAtLevelOne() throws Exception {
        Phone.records(home.getRoot(), "ropt", "01000003030001");
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // Options, Reset progress
            phone.key(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
            assertEquals("Reset progress?", phone.get("message"));
            // Select answers yes: settings[4] goes to 0 and the store is rewritten at once.
            phone.key(Phone.SELECT);
            assertEquals(0, phone.getInt("settings[4]"));
            assertTrue(phone.record("ropt").startsWith("0140000300"));
            // Back keeps Options selected, so up reaches New game, which now starts World 1-1.
            phone.key(Phone.SOFT_RIGHT, Phone.UP, Phone.SELECT);
            phone.await("state", 9, 5);
            assertEquals("World 1-1", phone.get("levelTitle"));
        }
    }
}
