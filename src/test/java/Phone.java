import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * A phone running the game: GameDriver in a JVM of its own, with its record stores on disk in
 * home, so that a second Phone on the same home is the MIDlet started again.
 */
public class Phone implements AutoCloseable {

    // Key codes of the emulator's default device
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, KEY_4 = 52, KEY_6 = 54;

    final Process process;
    final PrintWriter out;
    final BufferedReader in;

    Phone(File home) throws IOException {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", classPath, "GameDriver");
        builder.redirectError(new File(home, "stderr.log"));
        process = builder.start();
        out = new PrintWriter(process.getOutputStream(), true);
        in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        answer();
    }

    /** The driver's next answer; MicroEmulator's own log lines in between are skipped. */
    String answer() throws IOException {
        String line;
        while ((line = in.readLine()) != null && !line.startsWith("= ")) {
        }
        return line == null ? null : line.substring(2);
    }

    String send(String command) throws IOException {
        out.println(command);
        String answer = answer();
        assertTrue(command + ": " + answer, answer != null && !answer.startsWith("error"));
        return answer;
    }

    String get(String field) throws IOException {
        return send("get " + field);
    }

    int getInt(String field) throws IOException {
        return Integer.parseInt(get(field));
    }

    boolean is(String field) throws IOException {
        return Boolean.parseBoolean(get(field));
    }

    void set(String field, Object value) throws IOException {
        send("set " + field + " " + value);
    }

    /** Presses and releases each key, each once the game has taken the press before. */
    void key(int... codes) throws Exception {
        for (int code : codes) {
            send("press " + code);
            await("keyQueueLength", 0, 2);
            send("release " + code);
        }
    }

    String record(String name) throws IOException {
        return send("record " + name);
    }

    /** Waits up to seconds for field to read value, and fails if it does not. */
    void await(String field, Object value, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        String last;
        while (!(last = get(field)).equals(String.valueOf(value))) {
            assertTrue(field + " is " + last + ", not " + value, System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
    }

    /** Waits for the sound question, until the run loop takes keys. */
    void awaitQuestion() throws Exception {
        await("dialogOpen", true, 20);
        // Keys that come before the first frame of the run loop are dropped.
        int frame = getInt("frameCount");
        while (getInt("frameCount") == frame) {
            Thread.sleep(20);
        }
    }

    /** From the start: answers the sound question with select or no, skips the intro. */
    void startToMenu(boolean sound) throws Exception {
        awaitQuestion();
        key(sound ? SELECT : SOFT_RIGHT);
        await("introStarted", true, 5);
        key(SELECT);
        await("inIntro", false, 5);
    }

    /** Before the game starts on home: writes each record (store name, then hex bytes). */
    static void records(File home, String... namesAndBytes) throws Exception {
        try (Phone phone = new Phone(home)) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                phone.send("put " + namesAndBytes[i] + " " + namesAndBytes[i + 1]);
            }
        }
    }

    /** The bytes of a "savegame" record: world, level, score, lives, coin streak. */
    static String savedGame(int world, int level, int score, int lives) {
        return String.format("%08x%08x%08x%08x%08x", world, level, score, lives, 0);
    }

    /** The first visit: past the welcome text to the main menu, with New game selected. */
    void toMainMenu() throws Exception {
        startToMenu(true);
        await("menuDepth", 1, 5);
        key(SOFT_RIGHT);
        await("menuDepth", 0, 5);
    }

    /** Fires if the launcher is loaded and a ball of the lowest row is straight above it. */
    void fireAtTheLowestRow() throws Exception {
        if (is("pieceReady") && Integer.parseInt(send("over")) >= 7 << 16) {
            key(SELECT);
        }
    }

    /** Level 1's chains are of one colour: a ball shot at the lowest row clears a chain. */
    void clearLevelOne() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (getInt("state") != 4) {
            assertTrue("level not cleared", System.currentTimeMillis() < end);
            if (getInt("state") == 2) {
                fireAtTheLowestRow();
            }
            Thread.sleep(50);
        }
    }

    public void close() throws Exception {
        out.close();
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
