/*
 * Plays through the start question, the intro, the menus and a game, reading the state and loop
 * count of MicroEmulator players by index. Player 29 is the intro's sound, 30 the title music and
 * 18 a sound of the game. Each test checks that players start when sound is on and stop when their
 * screen ends or sound is turned off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sound through MicroEmulator's MMAPI players: a player's state is 300 once prefetched or
 * stopped, 400 once started.
 */
public class SoundTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void yesTurnsSoundOnAndTheIntroAndTheTitleMusicPlay() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.awaitQuestion();
            // Before the answer sound is off, and the title music is prefetched but not started.
            assertEquals(0, phone.getInt("settings[0]"));
            assertEquals(300, phone.getInt("players[30].state"));
            phone.key(Phone.SELECT);
            assertEquals(1, phone.getInt("settings[0]"));
            // Yes turns sound on with the volume at 64.
            assertEquals(64, phone.getInt("settings[1]"));
            phone.await("players[29].state", 400, 5);
            // The intro's own sound stops with the intro; the title music loops in the menus.
            phone.key(Phone.SELECT);
            phone.await("inIntro", false, 2);
            assertEquals(300, phone.getInt("players[29].state"));
            phone.await("players[30].state", 400, 2);
            // A loop count of -1 repeats the music without end.
            assertEquals(-1, phone.getInt("players[30].iLoopCount"));
        }
    }

    @Test
    public void noLeavesSoundOffAndNothingPlays() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.awaitQuestion();
            phone.key(Phone.SOFT_RIGHT);
            assertEquals(0, phone.getInt("settings[0]"));
            // Past the moment the intro plays its sound
            Thread.sleep(4000);
            phone.key(Phone.SELECT);
            phone.await("menuDepth", 1, 5);
            // Both players are still prefetched: neither was started.
            assertEquals(300, phone.getInt("players[29].state"));
            assertEquals(300, phone.getInt("players[30].state"));
        }
    }

    @Test
    public void theGameLoadsItsSoundsFiringPlaysOneAndSoundOffStopsIt() throws Exception {
        try (Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.key(Phone.SELECT);
            phone.await("state", 2, 10);
            // Once play begins the game's sound is prefetched; select fires when a ball is ready
            // and starts it.
            assertEquals(300, phone.getInt("players[18].state"));
            phone.await("pieceReady", true, 6);
            phone.key(Phone.SELECT);
            assertEquals(400, phone.getInt("players[18].state"));
            // In-game menu, Options, Sound off
            phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT, Phone.SELECT);
            // Sound off stops the playing sound, back to 300.
            assertEquals(0, phone.getInt("settings[0]"));
            assertEquals(300, phone.getInt("players[18].state"));
        }
    }
}
