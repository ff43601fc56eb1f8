import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

/**
 * Runs in its own JVM, started by Phone: starts GameMidlet in MicroEmulator's headless device
 * with record stores on disk under user.home, then takes one command a line on standard input
 * and answers one line on standard output.
 *   key C        press and release key code C on the canvas
 *   press C      press key code C (release C releases it)
 *   get F        the value of GameScreen's static field F (F[i] for an element)
 *   set F V      sets an int, boolean or byte field or element F to V
 *   record N     the bytes of record 1 of record store N, or "none"
 *   hide / show  the canvas is hidden or shown again, as on an incoming call
 */
public class GameDriver {

    public static void main(String[] args) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMidlet"});
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready");
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ");
            String answer = "ok";
            try {
                if (w[0].equals("key")) {
                    GameScreen.instance.keyPressed(Integer.parseInt(w[1]));
                    GameScreen.instance.keyReleased(Integer.parseInt(w[1]));
                } else if (w[0].equals("press")) {
                    GameScreen.instance.keyPressed(Integer.parseInt(w[1]));
                } else if (w[0].equals("release")) {
                    GameScreen.instance.keyReleased(Integer.parseInt(w[1]));
                } else if (w[0].equals("get")) {
                    answer = String.valueOf(read(w[1]));
                } else if (w[0].equals("set")) {
                    write(w[1], w[2]);
                } else if (w[0].equals("record")) {
                    answer = record(w[1]);
                } else if (w[0].equals("hide")) {
                    GameScreen.instance.hideNotify();
                } else if (w[0].equals("show")) {
                    GameScreen.instance.showNotify();
                }
            } catch (Exception e) {
                answer = "error " + e;
            }
            System.out.println(answer);
            System.out.flush();
        }
        System.exit(0);
    }

    static Object read(String name) throws Exception {
        int at = name.indexOf('[');
        Object value = field(at < 0 ? name : name.substring(0, at)).get(null);
        if (at >= 0 && value != null) {
            value = Array.get(value, Integer.parseInt(name.substring(at + 1, name.length() - 1)));
        }
        return value;
    }

    static void write(String name, String text) throws Exception {
        int at = name.indexOf('[');
        Field f = field(at < 0 ? name : name.substring(0, at));
        if (at >= 0) {
            Object array = f.get(null);
            int i = Integer.parseInt(name.substring(at + 1, name.length() - 1));
            Array.set(array, i, convert(array.getClass().getComponentType(), text));
        } else {
            f.set(null, convert(f.getType(), text));
        }
    }

    static Object convert(Class<?> type, String text) {
        if (type == boolean.class) return Boolean.valueOf(text);
        if (type == byte.class) return Byte.valueOf(text);
        return Integer.valueOf(text);
    }

    static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static String record(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        boolean found = false;
        for (int i = 0; names != null && i < names.length; i++) found |= names[i].equals(name);
        if (!found) return "none";
        RecordStore store = RecordStore.openRecordStore(name, false);
        StringBuilder hex = new StringBuilder();
        for (byte b : store.getRecord(1)) hex.append(String.format("%02x", b));
        store.closeRecordStore();
        return hex.toString();
    }
}
