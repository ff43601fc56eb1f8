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
            SOFT_RIGHT = -7;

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
        String line;
        while ((line = in.readLine()) != null && !line.equals("ready")) {
        }
    }

    String send(String command) throws IOException {
        out.println(command);
        String answer = in.readLine();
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

    /** Presses and releases each key, giving the game a moment to take it. */
    void key(int... codes) throws Exception {
        for (int code : codes) {
            send("key " + code);
            Thread.sleep(150);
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

    /** From the start: answers the sound question with select or no, skips the intro. */
    void startToMenu(boolean sound) throws Exception {
        await("dialogOpen", true, 20);
        key(sound ? SELECT : SOFT_RIGHT);
        await("specialScreenInitialized", true, 5);
        key(SELECT);
        await("inSpecialScreen", false, 5);
    }

    public void close() throws Exception {
        out.close();
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
