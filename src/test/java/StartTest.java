/*
 * Starts the game on an empty home, answers the sound question and skips the intro, then checks
 * that the welcome text closes onto the main menu, of kind 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startsThroughTheSoundQuestionAndIntroToTheMainMenu() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.startToMenu(true);
            // The first visit shows the welcome text (menu 2) over the main menu (menu 4).
            phone.await("menuDepth", 1, 5);
            assertEquals(2, phone.getInt("menuStack[1]"));
            phone.key(Phone.SOFT_RIGHT);
            phone.await("menuDepth", 0, 5);
            assertEquals(4, phone.getInt("menuStack[0]"));
            assertEquals(0, phone.getInt("menuKind"));
        }
    }
}
