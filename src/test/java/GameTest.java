import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Playing: new game, the launcher, lives, level complete, the ending, pause and hide. */
public class GameTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** Options with a saved game to continue, and levels up to unlocked. */
    static String optionsWithSave(int unlocked) {
        return String.format("0100001e%02x0101", unlocked);
    }

    @Test
    public void newGameStartsWorldOneLevelOneAfterItsIntro() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 9, 5);
            assertEquals("World 1-1", phone.get("levelTitle"));
            phone.await("state", 2, 6);
            assertEquals(1, phone.getInt("difficulty"));
            assertEquals(1, phone.getInt("level"));
            assertEquals(2, phone.getInt("gemCount"));
            assertEquals(0, phone.getInt("score"));
        }
    }

    @Test
    public void theLauncherSteersWithinItsBoundsFiresAndSwaps() throws Exception {
        Phone.records(home.getRoot(), "ropt", optionsWithSave(2), "savegame", Phone.savedGame(1, 2, 0, 2));
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 2, 10);
            // The launcher is armed 4 s after the level starts: fire before that does nothing.
            phone.key(Phone.SELECT);
            assertFalse(phone.is("armed"));
            phone.await("pieceReady", true, 6);
            int current = phone.getInt("currentPiece.kind");
            int next = phone.getInt("nextPiece.kind");
            phone.key(Phone.DOWN);
            assertEquals(next, phone.getInt("currentPiece.kind"));
            assertEquals(current, phone.getInt("nextPiece.kind"));
            phone.key(Phone.SELECT);
            assertTrue(phone.is("armed"));
            assertFalse(phone.is("pieceReady"));
            phone.await("pieceReady", true, 2);
            assertEquals(current, phone.getInt("currentPiece.kind"));

            phone.send("press " + Phone.KEY_4);
            phone.await("cameraTarget", phone.get("minX"), 5);
            phone.send("release " + Phone.KEY_4);
            phone.send("press " + Phone.KEY_6);
            phone.await("cameraTarget", phone.get("maxX"), 5);
            phone.send("release " + Phone.KEY_6);
            // The view follows the launcher towards the right end of the board.
            Thread.sleep(1000);
            assertTrue(phone.getInt("cameraX") > phone.getInt("cameraMax") - 65536);
        }
    }

    @Test
    public void aBallShotIntoAChainOfItsColourRemovesItAndScores() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 2, 10);
            while (phone.getInt("crashCount") == 0) {
                if (phone.is("pieceReady") && Integer.parseInt(phone.send("over")) >= 7 << 16) {
                    phone.key(Phone.SELECT);
                }
                Thread.sleep(50);
            }
            // The whole chain of 12 vanishes at once: 100 points a ball.
            assertEquals(12, phone.getInt("crashCount"));
            assertTrue(phone.getInt("score") >= 1200);
        }
    }

    @Test
    public void aChainAtTheEndCostsALifeAndTheLevelStartsAgain() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 3, 40);
            assertEquals(80, phone.getInt("messageId"));
            assertEquals(1, phone.getInt("gemCount"));
            // The message holds until the lanes have drained, then the level starts again.
            phone.await("state", 2, 15);
            assertEquals(0, phone.getInt("crashCount"));
            assertEquals(-1, phone.getInt("laneHeads[0]"));
        }
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndClearsTheSave() throws Exception {
        Phone.records(home.getRoot(), "ropt", optionsWithSave(1), "savegame", Phone.savedGame(1, 1, 0, 0));
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 3, 40);
            phone.await("state", 6, 15);
            assertEquals(81, phone.getInt("messageId"));
            // The save flag is cleared; level 1 stays the saved level.
            assertEquals("01400001010001", phone.record("ropt"));
            // No score to enter: straight back to the main menu.
            phone.await("gameStarted", false, 10);
            assertEquals(4, phone.getInt("lifeCounts[0]"));
            assertFalse(phone.is("inputActive"));
        }
    }

    @Test
    public void aClearedLevelRunsTheBonusShowsItsStatisticsSavesAndStartsTheNext() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.clearLevelOne();
            int score = phone.getInt("score");
            phone.await("state", 5, 15);
            assertTrue(phone.getInt("score") > score);
            assertEquals(79, phone.getInt("messageId"));
            // The six lines of statistics appear one by one and wait for a key.
            phone.await("hintStep", 5, 5);
            phone.key(Phone.DOWN);
            assertEquals(5, phone.getInt("state"));
            phone.key(Phone.SELECT);
            phone.await("state", 9, 5);
            assertEquals("World 1-2", phone.get("levelTitle"));
            assertEquals(Phone.savedGame(1, 2, phone.getInt("score"), 2), phone.record("savegame"));
            phone.await("state", 2, 6);
            assertEquals(0, phone.getInt("crashCount"));
        }
    }

    @Test
    public void theNextWorldHasItsOwnTheme() throws Exception {
        Phone.records(home.getRoot(), "ropt", optionsWithSave(11), "savegame", Phone.savedGame(2, 1, 0, 2));
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 9, 10);
            assertEquals("World 2-1", phone.get("levelTitle"));
            assertEquals(2, phone.getInt("loadedDifficulty"));
            // The world's background frame, and a fifth ball colour
            assertEquals(379, phone.getInt("layoutA"));
            phone.await("state", 1, 6);
            assertEquals(1, phone.getInt("enabledColors[4]"));
        }
    }

    @Test
    public void afterLevelThirtyTheEndingRainsItemsAndGivesItsBonus() throws Exception {
        Phone.records(home.getRoot(), "ropt", optionsWithSave(30), "savegame", Phone.savedGame(4, 1, 5000, 2));
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 9, 10);
            assertEquals("Well done", phone.get("levelTitle"));
            phone.await("state", 7, 6);
            assertEquals(92, phone.getInt("messageId"));
            assertEquals(1, phone.getInt("settings[3]"));
            assertEquals(0, phone.getInt("settings[5]"));
            phone.await("state", 11, 25);
            // Then the name entry for the high-score table
            phone.await("inputActive", true, 6);
        }
    }

    @Test
    public void backPausesTheGameUntilResumeAndQuitReturnsToTheMainMenu() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 2, 10);
            phone.key(Phone.SOFT_RIGHT);
            assertFalse(phone.is("loading"));
            assertEquals(6, phone.getInt("lifeCounts[0]"));
            int time = phone.getInt("gameTime");
            Thread.sleep(500);
            assertEquals(time, phone.getInt("gameTime"));
            phone.key(Phone.SELECT);
            phone.await("loading", true, 2);
            Thread.sleep(500);
            assertTrue(phone.getInt("gameTime") > time + 100);
            // Quit game, after its question
            phone.key(Phone.SOFT_RIGHT, Phone.UP, Phone.SELECT, Phone.SELECT);
            phone.await("gameStarted", false, 5);
            assertEquals(4, phone.getInt("lifeCounts[0]"));
        }
    }

    @Test
    public void hidingTheGameOpensTheInGameMenu() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 2, 10);
            phone.send("hide");
            assertTrue(phone.is("hidden"));
            assertFalse(phone.is("loading"));
            assertEquals(6, phone.getInt("lifeCounts[0]"));
            phone.send("show");
            assertFalse(phone.is("hidden"));
            assertEquals(6, phone.getInt("lifeCounts[0]"));
        }
    }
}
