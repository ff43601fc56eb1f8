/*
 * Checks the high-score table stored under the name 4200, the keypad name entry after a game that
 * scores, and the reset from Options. table() builds such a record as hex for put, with one score
 * in the first row, ranks 1 to 10, and one name followed by empty strings. Tests compare these
 * bytes with what the game writes, and read the table fields back, also after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The high-score table, the name entry on the keypad, and reset scores. */
public class ScoresTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Keypad codes of keys 2 and 6 on the emulator's default device, as in Phone.
     */
    static final int KEY_2 = 50, KEY_6 = 54;

    /** A "4200" record: 50 ints (scores, ranks, levels, times, checks), then 20 UTF strings. */
    static String table(String name, int score) {
        // Ten score ints: the given score, then nine zeros.
        StringBuilder hex = new StringBuilder(String.format("%08x", score));
        for (int i = 1; i < 10; i++) hex.append("00000000");
        // Ten rank ints, 1 to 10; the 30 zero ints after them bring the count to 50.
        for (int i = 1; i <= 10; i++) hex.append(String.format("%08x", i));
        for (int i = 0; i < 30; i++) hex.append("00000000");
        // A UTF string: a two-byte length, then one byte per char, which matches UTF-8 just for
        // chars below 0x80.
        hex.append(String.format("%04x", name.length()));
        for (char c : name.toCharArray()) hex.append(String.format("%02x", (int) c));
        // Nineteen empty strings of two zero bytes each complete the 20 names; with an empty name
        // the record is 200 + 40 = 240 bytes, or 480 hex digits.
        for (int i = 1; i < 20; i++) hex.append("0000");
        return hex.toString();
    }

    @Test
    public void theTableIsCreatedWithEmptyRowsOnItsFirstShowing() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            assertEquals("none", phone.record("4200"));
            // High scores is index 2 of the main menu.
            phone.key(Phone.DOWN, Phone.DOWN, Phone.SELECT);
            assertEquals(9, phone.getInt("menuStack[1]"));
            // Ten empty rows, ranked 1 to 10
            String record = phone.record("4200");
            assertEquals(480, record.length());
            // The first 160 hex digits are the ten score ints and the ten rank ints.
            assertEquals(table("", 0).substring(0, 160), record.substring(0, 160));
            // Up at the top of the table stays there.
            phone.key(Phone.UP);
            assertEquals(0, phone.getInt("scrollOffset"));
            phone.key(Phone.SOFT_RIGHT);
            // Back from the table returns to the main menu.
            assertEquals(0, phone.getInt("menuDepth"));
        }
    }

    @Test
    public void aScoreThatMakesTheTableIsEnteredWithANameOnTheKeypad() throws Exception {
        // A saved game with 5000 points and no lives left; hsname holds ANN as the stored name.
        Phone.records(home.getRoot(), "ropt", "01000001010101", "savegame", Phone.savedGame(1, 1, 5000, 0),
                "hsname", "0003414e4e");
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // Continue plays level 1; the wait of up to 45 seconds covers the game running to its
            // end.
            phone.key(Phone.SELECT);
            phone.await("inputActive", true, 45);
            assertEquals("ANN", phone.get("inputText"));
            // Back clears the offered name, and on an empty name does nothing.
            phone.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
            assertEquals("", phone.get("inputText"));
            // A key pressed again within a second cycles its letters; right ends a letter.
            phone.key(KEY_2, KEY_2, KEY_6, KEY_6, KEY_6, KEY_2, KEY_2, Phone.RIGHT, KEY_2);
            // 2,2 gives B; 6,6,6 gives O; the next 2 starts a new letter and 2,2 gives B; right
            // ends it and 2 gives A.
            assertEquals("BOBA", phone.get("inputText"));
            // Soft right deletes the last letter, leaving BOB, and select confirms it.
            phone.key(Phone.SOFT_RIGHT, Phone.SELECT);
            phone.await("gameStarted", false, 5);
            // The table is shown over the main menu.
            assertEquals(9, phone.getInt("menuStack[1]"));
            assertEquals("BOB", phone.get("highScoreNames[0]"));
            assertEquals(5000, phone.getInt("highScoreValues[0]"));
            // The name store now holds BOB as a UTF string.
            assertEquals("0003424f42", phone.record("hsname"));
        }
        // A restart on the same home reads the table back from its store.
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.DOWN, Phone.DOWN, Phone.SELECT);
            assertEquals("BOB", phone.get("highScoreNames[0]"));
            assertEquals(5000, phone.getInt("highScoreValues[0]"));
        }
    }

    @Test
    public void resetScoresAsksFirstAndEmptiesTheTable() throws Exception {
        // Presets a table with BOB at 5000 in its first row.
        Phone.records(home.getRoot(), "4200", table("BOB", 5000));
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // Options, Reset scores
            phone.key(Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);
            assertEquals("Reset scores?", phone.get("message"));
            phone.key(Phone.SELECT);
            assertEquals(0, phone.getInt("highScoreValues[0]"));
            // Yes empties the table both in memory and in the store, whose first score int is now
            // zero.
            assertTrue(phone.record("4200").startsWith("00000000"));
        }
    }
}
