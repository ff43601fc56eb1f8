/*
 * Plays the game end to end through Phone, which drives a separate GameDriver process: key codes
 * go in, and GameScreen's static fields are read or set by name and awaited with a time limit.
 * Each test gets an empty home folder, so record stores exist only if Phone.records seeds them
 * before the Phone is opened. Option and save records are hex strings built by optionsWithSave and
 * Phone.savedGame. Message ids checked here are indexes into ResourceFiles.STRINGS: 79 "Level
 * complete", 80 "Life lost", 81 "Game over", 92 the ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Playing: new game, the launcher, lives, level complete, the ending, pause and hide. */
public class GameTest {

    /**
     * A fresh folder per test serves as the driver's home, where its file-backed record stores
     * live, so no saved game or option leaks from one test to the next.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** Options with a saved game to continue, and levels up to unlocked. */
    static String optionsWithSave(int unlocked) {
        // The result is written as record 1 by the driver's put command, two hex digits a byte;
        // only the fifth byte varies, so unlocked 11 gives "0100001e0b0101".
        return String.format("0100001e%02x0101", unlocked);
    }

    @Test
    public void newGameStartsWorldOneLevelOneAfterItsIntro() throws Exception {
        // Try-with-resources closes the Phone even when an assertion fails.
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            // State 9 shows the level title before state 2, the playing state, is reached.
            phone.await("state", 9, 5);
            assertEquals("World 1-1", phone.get("levelTitle"));
            phone.await("state", 2, 6);
            assertEquals(1, phone.getInt("difficulty"));
            assertEquals(1, phone.getInt("level"));
            assertEquals(2, phone.getInt("livesLeft"));
            assertEquals(0, phone.getInt("score"));
        }
    }

    @Test
    public void theLauncherSteersWithinItsBoundsFiresAndSwaps() throws Exception {
        // The first two arguments of savedGame are world and level, as the titles checked in other
        // tests show: this one continues at World 1-2.
        Phone.records(home.getRoot(), "ropt", optionsWithSave(2), "savegame", Phone.savedGame(1, 2, 0, 2));
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 2, 10);
            // The launcher is armed 4 s after the level starts: fire before that does nothing.
            phone.key(Phone.SELECT);
            // Checked straight after the key, before the launcher is armed, so no shot has left.
            assertFalse(phone.is("pieceFlying"));
            phone.await("pieceReady", true, 6);
            int current = phone.getInt("currentPiece.kind");
            int next = phone.getInt("nextPiece.kind");
            phone.key(Phone.DOWN);
            assertEquals(next, phone.getInt("currentPiece.kind"));
            assertEquals(current, phone.getInt("nextPiece.kind"));
            phone.key(Phone.SELECT);
            assertTrue(phone.is("pieceFlying"));
            assertFalse(phone.is("pieceReady"));
            phone.await("pieceReady", true, 2);
            assertEquals(current, phone.getInt("currentPiece.kind"));

            phone.send("press " + Phone.KEY_4);
            // get returns the field as text, so await compares launcherX with minX's text form.
            phone.await("launcherX", phone.get("minX"), 5);
            phone.send("release " + Phone.KEY_4);
            phone.send("press " + Phone.KEY_6);
            phone.await("launcherX", phone.get("maxX"), 5);
            phone.send("release " + Phone.KEY_6);
            // The view follows the launcher towards the right end of the board.
            Thread.sleep(1000);
            // Positions are in 1/65536 of a 24-pixel cell, so 65536 is one cell: the camera must
            // be within 24 pixels of its limit.
            assertTrue(phone.getInt("cameraX") > phone.getInt("cameraMax") - 65536);
        }
    }

    @Test
    public void aBallShotIntoAChainOfItsColourRemovesItAndScores() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 2, 10);
            // Level 1's row repeats its colour with chance 1000 per mille and puts 12 + 1/3 = 12
            // balls in a chain, so any hit joins a matching chain; the loop fires until the first
            // removal.
            while (phone.getInt("removedCount") == 0) {
                phone.fireAtTheLowestRow();
                Thread.sleep(50);
            }
            // The whole chain of 12 vanishes at once: 100 points a ball.
            assertEquals(12, phone.getInt("removedCount"));
            assertTrue(phone.getInt("score") >= 1200);
        }
    }

    @Test
    public void aChainAtTheEndCostsALifeAndTheLevelStartsAgain() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            // No shots are fired, so the chain reaches the end of its path within the limit.
            phone.await("state", 3, 40);
            assertEquals(80, phone.getInt("messageId"));
            assertEquals(1, phone.getInt("livesLeft"));
            // The message holds until the lanes have drained, then the level starts again.
            phone.await("state", 2, 15);
            assertEquals(0, phone.getInt("removedCount"));
            // After the restart lane 0 has no head unit yet.
            assertEquals(-1, phone.getInt("laneHeads[0]"));
        }
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndClearsTheSave() throws Exception {
        // With 0 as savedGame's last argument, the first life lost ends the game.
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
            // Entry 4 in the menu stack is the main menu record (menus[4] in ResourceFiles).
            assertEquals(4, phone.getInt("menuStack[0]"));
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
            // State 5 is reached after a bonus that raises the score above its value when the
            // level was cleared.
            phone.await("state", 5, 15);
            assertTrue(phone.getInt("score") > score);
            assertEquals(79, phone.getInt("messageId"));
            // The six lines of statistics appear one by one and wait for a key.
            phone.await("statsLinesShown", 5, 5);
            // Down is not among the keys that close the statistics (Select, left soft key, 5, 0),
            // so state 5 must remain.
            phone.key(Phone.DOWN);
            assertEquals(5, phone.getInt("state"));
            phone.key(Phone.SELECT);
            phone.await("state", 9, 5);
            assertEquals("World 1-2", phone.get("levelTitle"));
            // The save is written on leaving the statistics, for world 1, level 2 and the score
            // reached.
            assertEquals(Phone.savedGame(1, 2, phone.getInt("score"), 2), phone.record("savegame"));
            phone.await("state", 2, 6);
            assertEquals(0, phone.getInt("removedCount"));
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
            assertEquals(379, phone.getInt("backgroundFrame"));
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
            // The ending sets settings[3] to 1 and settings[5] to 0.
            assertEquals(1, phone.getInt("settings[3]"));
            assertEquals(0, phone.getInt("settings[5]"));
            // The ending's state 7 gives way to state 11 within the limit, before the name entry
            // opens.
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
            // The right soft key pauses play and pushes the in-game menu, record 6.
            phone.key(Phone.SOFT_RIGHT);
            assertFalse(phone.is("playing"));
            assertEquals(6, phone.getInt("menuStack[0]"));
            int time = phone.getInt("gameTime");
            Thread.sleep(500);
            // gameTime must not move while paused.
            assertEquals(time, phone.getInt("gameTime"));
            phone.key(Phone.SELECT);
            phone.await("playing", true, 2);
            Thread.sleep(500);
            assertTrue(phone.getInt("gameTime") > time + 100);
            // Quit game, after its question
            phone.key(Phone.SOFT_RIGHT, Phone.UP, Phone.SELECT, Phone.SELECT);
            phone.await("gameStarted", false, 5);
            assertEquals(4, phone.getInt("menuStack[0]"));
        }
    }

    @Test
    public void hidingTheGameOpensTheInGameMenu() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 2, 10);
            phone.send("hide");
            // Hiding pauses and opens the in-game menu; showing again leaves that menu open.
            assertTrue(phone.is("hidden"));
            assertFalse(phone.is("playing"));
            assertEquals(6, phone.getInt("menuStack[0]"));
            phone.send("show");
            assertFalse(phone.is("hidden"));
            assertEquals(6, phone.getInt("menuStack[0]"));
        }
    }

    @Test
    public void aChainThatClosesUpAndMergesWithNoShotBeforeItDropsNoItem() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("pieceReady", true, 15);
            // A closed gap marks a unit with state 7; level 1's chain is of one colour.
            int firstBall = phone.getInt("units[" + phone.get("laneHeads[0]") + "].nextIndex");
            // The driver's set walks units[i].state by reflection and writes the int 7.
            phone.set("units[" + firstBall + "].state", 7);
            phone.await("waveCount", 2, 2);
            // The sweep from the head and the bonus shooter, but no item drop (event 3)
            for (int i = 0; i < 24; i += 3) {
                // spawnQueue holds records of three entries with the event first, so i steps by 3
                // over eight records.
                assertTrue(phone.getInt("spawnQueue[" + i + "]") != 3);
            }
        }
    }

    /** Drops item kind onto the launcher and waits until it is caught. */
    static void catchItem(Phone phone, int kind) throws Exception {
        // The driver sets each field by reflection while the game thread runs.
        phone.set("flyingItems[0].kind", kind);
        phone.set("flyingItems[0].state", 0);
        phone.set("flyingItems[0].posX", phone.get("launcherX"));
        phone.set("flyingItems[0].posY", phone.get("launcherY"));
        // active is set last so the item is never active with an old kind or position.
        phone.set("flyingItems[0].active", true);
        phone.await("flyingItems[0].state", 6, 2);
    }

    @Test
    public void caughtItemsScoreOrArmTheLauncherAndABombBlowsUpBalls() throws Exception {
        Phone.records(home.getRoot(), "ropt", optionsWithSave(2), "savegame", Phone.savedGame(1, 2, 0, 2));
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("pieceReady", true, 15);
            // Kind 16 is worth 2000 points, kind 14 adds a coin and kind 5 loads a bomb (piece
            // kind 8) with the "Bomb" banner.
            catchItem(phone, 16);
            assertEquals(2000, phone.getInt("score"));
            catchItem(phone, 14);
            assertEquals(1, phone.getInt("coinCount"));
            catchItem(phone, 5);
            assertEquals(8, phone.getInt("currentPiece.kind"));
            assertEquals("Bomb", phone.get("bannerText"));
            // The driver's over command gives -1 when no ball is above the launcher; 7 << 16 is
            // seven cells, so the loop waits until a ball has come that far down.
            while (Integer.parseInt(phone.send("over")) < 7 << 16) {
                Thread.sleep(20);
            }
            phone.key(Phone.SELECT);
            Thread.sleep(1500);
            assertTrue(phone.getInt("removedCount") > 0);
        }
    }

    /** White pixels on the screen straight above the launcher, below the score panel. */
    static int whiteAboveLauncher(Phone phone, File file) throws Exception {
        // Fixed-point x times 24 shifted right by 16 gives pixels: launcher at 7 cells (168 px)
        // and camera at 2 cells (48 px) give column 120.
        int x = (phone.getInt("launcherX") * 24 >> 16) - (phone.getInt("cameraX") * 24 >> 16);
        phone.send("shot " + file);
        BufferedImage screen = ImageIO.read(file);
        int white = 0;
        // Row 16 up to, but not including, 185: below the score panel.
        for (int y = 16; y < 185; y++) {
            // The mask drops the alpha byte so only the RGB is compared.
            if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) white++;
        }
        return white;
    }

    @Test
    public void theAimGuideShowsAboveTheLauncherWhileItsOptionIsOn() throws Exception {
        File file = new File(home.getRoot(), "screen.png");
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("pieceReady", true, 15);
            int white = 0;
            // Up to five screenshots, stopping at the first that shows white.
            for (int i = 0; i < 5 && white == 0; i++) {
                white = whiteAboveLauncher(phone, file);
            }
            assertTrue(white > 0);
            // In-game menu, Options, Aim guide off, back, Resume
            phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
            // settings[6] holds the aim guide option, now off.
            assertEquals(0, phone.getInt("settings[6]"));
            phone.key(Phone.SOFT_RIGHT, Phone.UP, Phone.SELECT);
            phone.await("playing", true, 2);
            // Every one of five screenshots must show no white.
            for (int i = 0; i < 5; i++) {
                assertEquals(0, whiteAboveLauncher(phone, file));
            }
        }
    }
}
