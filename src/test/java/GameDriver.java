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
 *   set F V      sets an int, boolean or byte field, element or member F to V
 *   record N     the bytes of record 1 of record store N, or "none"
 *   put N HEX    writes the bytes HEX as record 1 of record store N
 *   over         the y of the lowest ball straight above the launcher, or -1
 *   hide / show  the canvas is hidden or shown again, as on an incoming call
 */
public class GameDriver {

    public static void main(String[] args) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMidlet"});
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("= ready");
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
                } else if (w[0].equals("put")) {
                    put(w[1], w[2]);
                } else if (w[0].equals("shot")) {
                    shot(w[1]);
                } else if (w[0].equals("over")) {
                    answer = String.valueOf(over());
                } else if (w[0].equals("hide")) {
                    GameScreen.instance.hideNotify();
                } else if (w[0].equals("show")) {
                    GameScreen.instance.showNotify();
                }
            } catch (Exception e) {
                answer = "error " + e;
            }
            System.out.println("= " + answer);
            System.out.flush();
        }
        System.exit(0);
    }

    static Object read(String name) throws Exception {
        String[] path = name.split("\\.");
        int at = path[0].indexOf('[');
        Object value = field(at < 0 ? path[0] : path[0].substring(0, at)).get(null);
        if (at >= 0 && value != null) {
            value = Array.get(value, Integer.parseInt(path[0].substring(at + 1, path[0].length() - 1)));
        }
        for (int i = 1; i < path.length; i++) {
            Field member = value.getClass().getDeclaredField(path[i]);
            member.setAccessible(true);
            value = member.get(value);
        }
        return value;
    }

    static void write(String name, String text) throws Exception {
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            Object owner = read(name.substring(0, dot));
            Field member = owner.getClass().getDeclaredField(name.substring(dot + 1));
            member.setAccessible(true);
            member.set(owner, convert(member.getType(), text));
            return;
        }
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

    static void put(String name, String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
        else store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    static void shot(String file) throws Exception {
        javax.microedition.lcdui.Image image = GameScreen.backBuffer;
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(176, 220, java.awt.image.BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 176, 220, rgb, 0, 176);
        javax.imageio.ImageIO.write(out, "png", new java.io.File(file));
    }

    static int over() {
        int lowest = -1;
        for (GameScreen.Unit u : GameScreen.units) {
            if (u.active && u.state == 0 && u.kind != 7 && Math.abs(u.x - GameScreen.launcherX) < 13653) {
                lowest = Math.max(lowest, u.y);
            }
        }
        return lowest;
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
