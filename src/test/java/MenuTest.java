/*
 * Drives the game's menus through a Phone, which runs the MIDlet in its own JVM on a temporary
 * home, presses keys one at a time and reads game fields and record stores back by name. Each test
 * first reaches the main menu with sound on and New game selected. It then checks the menu stack,
 * selection, dialogs and settings after the keys. The options test opens a second Phone on the
 * same home to see the stored settings after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Menus, options, text screens and exit, keyed as a player does. */
public class MenuTest {

    /**
     * A fresh folder per test, so record stores written in one test do not reach another.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void upDownSelectAndBackMoveThroughTheMenusKeepingTheParentSelection() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // New game, Options, High scores, Help, About, Exit: Continue and Reset are hidden.
            assertEquals(6, phone.getInt("menuItemCount"));
            // Up from New game wraps round to the last item, Exit, whose item code is 40.
            phone.key(Phone.UP);
            assertEquals(40, phone.getInt("menuItems[" + phone.get("menuSelection") + "]"));
            // From Exit, three downs wrap through New game and Options to High scores, selection
            // 2, which opens menu 9, the score table.
            phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
            phone.await("menuDepth", 1, 2);
            assertEquals(9, phone.getInt("menuStack[1]"));
            phone.key(Phone.SOFT_RIGHT);
            phone.await("menuDepth", 0, 2);
            // Back pops to the main menu with High scores, index 2, still selected.
            assertEquals(2, phone.getInt("menuSelection"));
            // Back at the root of the main menu does nothing: no game is running.
            phone.key(Phone.SOFT_RIGHT);
            assertEquals(0, phone.getInt("menuDepth"));
            assertFalse(phone.is("menuActionDone"));
        }
    }

    @Test
    public void aFlaggedItemAsksFirstAndNoLeavesItUndone() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // Up wraps to Exit, an item that opens a yes/no dialog before it acts.
            phone.key(Phone.UP, Phone.SELECT);
            assertTrue(phone.is("dialogOpen"));
            assertEquals("Exit?", phone.get("message"));
            // Soft right answers no: the dialog closes and the game thread field still holds a
            // thread, not null as after a real exit.
            phone.key(Phone.SOFT_RIGHT);
            assertFalse(phone.is("dialogOpen"));
            assertEquals("Thread", phone.get("gameThread").substring(0, 6));
        }
    }

    @Test
    public void optionsChangeAreSavedAndAreBackAfterARestart() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // Down to Options, index 1, which opens menu 5 with its first item, the sound switch,
            // selected.
            phone.key(Phone.DOWN, Phone.SELECT);
            assertEquals(5, phone.getInt("menuStack[1]"));
            // Sound on/off
            phone.key(Phone.SELECT);
            // The start question turned sound on, so the first select turns it off and the second
            // turns it back on.
            assertEquals(0, phone.getInt("settings[0]"));
            phone.key(Phone.SELECT);
            assertEquals(1, phone.getInt("settings[0]"));
            // The volume slider: 64 after the sound question, down by 8 a step to the left.
            phone.key(Phone.DOWN, Phone.LEFT, Phone.LEFT);
            // Two steps left give 64 - 8 - 8 = 48, and one step right gives 56.
            assertEquals(48, phone.getInt("settings[1]"));
            phone.key(Phone.RIGHT);
            assertEquals(56, phone.getInt("settings[1]"));
            // The aim guide, on since the first start
            phone.key(Phone.DOWN, Phone.SELECT);
            assertEquals(0, phone.getInt("settings[6]"));
            // The options store already holds the changes while the game still runs.
            assertEquals("01380000000000", phone.record("ropt"));
        }
        try (Phone phone = new Phone(home.getRoot())) {
            // The same home, so this is the MIDlet started again on the stored options.
            phone.startToMenu(true);
            assertEquals(56, phone.getInt("settings[1]"));
            // While no level is saved, each start turns the aim guide on again.
            assertEquals(1, phone.getInt("settings[6]"));
        }
    }

    @Test
    public void aTextScreenScrollsWithinItsEnds() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // Help, How to play
            phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
            // Kind 1 is a text screen; the main menu reads kind 0.
            assertEquals(1, phone.getInt("menuKind"));
            int last = phone.getInt("maxScroll");
            assertTrue(last > 0);
            phone.key(Phone.UP);
            assertEquals(0, phone.getInt("listOffset"));
            // One press more than maxScroll, so the last press tries to go past the end and must
            // leave the offset at maxScroll.
            for (int i = 0; i <= last; i++) {
                phone.key(Phone.DOWN);
            }
            assertEquals(last, phone.getInt("listOffset"));
            // Back returns to the Help menu, number 8.
            phone.key(Phone.SOFT_RIGHT);
            assertEquals(8, phone.getInt("menuStack[1]"));
        }
    }

    @Test
    public void exitEndsTheMidletWithTheOptionsSaved() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // No options store exists yet in this run.
            assertEquals("none", phone.record("ropt"));
            // Up and select open Exit's dialog; the second select answers yes.
            phone.key(Phone.UP, Phone.SELECT, Phone.SELECT);
            // The game thread field reads null once the MIDlet has ended.
            phone.await("gameThread", null, 2);
            // Exit writes the options store although no option was changed.
            assertEquals("01400000000001", phone.record("ropt"));
        }
    }

    @Test
    public void menusOpenedInAGameHideResetProgressAndTheMainMenuPlaysTheTitleMusicAgain() throws Exception {
        // Presets the options store in a Phone of its own, closed before this one starts.
        Phone.records(home.getRoot(), "ropt", "01000001020001");
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.DOWN, Phone.SELECT);
            // Sound, Volume, Aim guide, Reset progress, Reset scores
            assertEquals(5, phone.getInt("menuItemCount"));
            // The item at index 3 has code 3, Reset progress, present when Options is opened from
            // the main menu.
            assertEquals(3, phone.getInt("menuItems[3]"));
            // Back keeps Options selected, so up lands on New game, which opens the level menu,
            // number 3.
            phone.key(Phone.SOFT_RIGHT, Phone.UP, Phone.SELECT);
            // Two levels are unlocked: the level menu, then level 1
            assertEquals(3, phone.getInt("menuStack[1]"));
            // The level menu selects the highest open level, level 2, so up moves to level 1.
            phone.key(Phone.UP, Phone.SELECT);
            phone.await("state", 2, 10);
            assertFalse(phone.is("menuMusicStarted"));
            // Soft right opens the in-game menu; down and select open Options, menu 5, now with 4
            // items as Reset progress is hidden.
            phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
            assertEquals(5, phone.getInt("menuStack[1]"));
            assertEquals(4, phone.getInt("menuItemCount"));
            // Back to Options, then Quit game and yes
            phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
            // gameStarted turns false once the game has ended, and title player 30 is started
            // again, state 400.
            phone.await("gameStarted", false, 5);
            assertTrue(phone.is("menuMusicStarted"));
            assertEquals(400, phone.getInt("players[30].state"));
        }
    }
}
