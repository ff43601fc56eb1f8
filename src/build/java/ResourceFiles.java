import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's resource files (i, l, p, g0..g6, s, b0, b1) into the directory given as the
 * first argument, in the layouts GameScreen reads. The build runs it before packaging; every value
 * the game reads is kept here. The art is blank: each frame is one flat palette colour (ball
 * colours differ) or transparent.
 */
public class ResourceFiles {

    // Strings 0..94 form group 1 (read at start-up), string 95 group 3 (read by the intro).
    static final String[] STRINGS = {
        "Options", "Paused", "Version 1.0", "Continue", "New game", "Reset progress", "High scores",
        "Help", "About", "Exit", "Yes", "No", "%1?", "Select", "Back", "Change", "Sound", "Resume",
        "On", "Off", "Aim guide", "Reset scores", "Enable sound", "Resume", "Quit game",
        "Select level", "How to play", "Loading", "Controls",
        // 29: how to play
        "Chains of balls roll along a path towards its end. Shoot balls into them: three or"
            + " more of one colour that touch vanish, and the balls around close the gap. When the"
            + " gap closes on two balls of one colour, they vanish too, for more points.\n\nThe"
            + " bar at the bottom fills as balls vanish. When it is full, no more chains come:"
            + " clear the rest to finish the level.\n\nWhen a chain reaches the end of its path,"
            + " a life is lost and the level starts again. Items fall from vanished balls: catch"
            + " them with the launcher. Every twentieth coin gives a life.",
        "",
        // 31: controls
        "Left / Right or 4 / 6: move the launcher\nSelect, 5, Up or 2: fire\nDown or 8: swap"
            + " balls\nRight soft key: pause",
        // 32: about
        "A ball shooting game in three worlds of ten levels.",
        // 33: shown on the first visit of the menus
        "Welcome! Clear the levels of three worlds. Press Back for the main menu.",
        "Volume", "", "Enter name", "Please wait", "High scores", "New high score!", "Delete",
        "OK", "Press 5", "", "", "World %1-%2", "World 3-10", "",
        // 48..77: the names of levels 1..30
        "Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Level 6", "Level 7", "Level 8",
        "Level 9", "Level 10", "Level 11", "Level 12", "Level 13", "Level 14", "Level 15",
        "Level 16", "Level 17", "Level 18", "Level 19", "Level 20", "Level 21", "Level 22",
        "Level 23", "Level 24", "Level 25", "Level 26", "Level 27", "Level 28", "Level 29",
        "Level 30",
        "Well done", "Level complete", "Life lost", "Game over",
        // 82..90: banners of the caught items
        "Reverse", "Slow down", "Stop", "Aiming beam", "Lightning ball", "Bomb", "Colour gone",
        "Wildcard", "Extra life",
        // 91: level statistics, six lines between a leading and a trailing line break
        "\nWorld %1\nLevel %2\nPoints %3\nShots %4\nBest combo %5\nBest match %6\n",
        // 92: the ending
        "Congratulations!\nAll three worlds are cleared.\nCatch the falling items for a last"
            + " bonus.",
        "Bonus", "",
        "Skip"
    };

    // Palette 0, RGB565; entry 0 is transparent and not stored.
    static final int CLEAR = 0, WHITE = 1, GREY = 9, DARK_GREY = 10, NAVY = 11, BROWN = 12,
            DARK_GREEN = 13, GOLD = 14, PURPLE = 15, BLACK = 16, DARK_RED = 17, SLATE = 18;
    static final int[] PALETTE = {
        0, 0xffff, 0xf800, 0x07e0, 0x001f, 0xffe0, 0xf81f, 0x07ff, 0xfc00, 0xc618, 0x4208,
        0x0010, 0x8a22, 0x0200, 0xfea0, 0x801f, 0x1082, 0x6000, 0x7c54
    };

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        short[] index = new short[843];
        int[] offsets = new int[255];

        keys(index);
        write(dir, "l", strings(index, offsets));
        write(dir, "p", palette());
        frames(dir, index);
        write(dir, "s", sounds(index, offsets));
        menus(index);
        write(dir, "b0", keypadAndLevels());
        write(dir, "b1", levelMap());
        // Triples (tag, offset, size) from 66: level L's map is triple 2L+1, its path 2L+2.
        for (int level = 1; level <= 30; level++) {
            triple(offsets, 2 * level + 1, 1, 0, 336);
            triple(offsets, 2 * level + 2, 1, 336, PATH.length * 2);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(SOUND_TYPES);
        for (short s : index) out.writeShort(s);
        for (int o : offsets) out.writeInt(o);
        write(dir, "i", bytes.toByteArray());
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    static void triple(int[] offsets, int k, int tag, int offset, int size) {
        offsets[66 + 3 * k] = tag;
        offsets[66 + 3 * k + 1] = offset;
        offsets[66 + 3 * k + 2] = size;
    }

    /**
     * Key groups, as key codes plus 50: Up 49, Down 48, Left 47, Right 46, Select 45, left soft
     * key 44, digits '0'..'9' 98..107.
     */
    static void keys(short[] index) {
        short[] groups = {
            49, 100,            // 0-1 up: Up, 2
            48, 106,            // 2-3 down: Down, 8
            45, 44, 103,        // 4-6 select: Select, left soft key, 5
            45, 44, 103, 98,    // 7-10 close the level statistics: Select, left soft key, 5, 0
            46, 104,            // 11-12 raise: Right, 6
            47, 102,            // 13-14 lower: Left, 4
            47, 102,            // 15-16 steer left: Left, 4
            46, 104,            // 17-18 steer right: Right, 6
            45, 103, 49, 100,   // 19-22 fire: Select, 5, Up, 2
            48, 106             // 23-24 swap: Down, 8
        };
        System.arraycopy(groups, 0, index, 0, groups.length);
    }

    static byte[] strings(short[] index, int[] offsets) throws IOException {
        // String groups: [36+g] .. [37+g]-1; groups 0 and 2 are empty.
        short[] bounds = {0, 0, 95, 95, 96};
        System.arraycopy(bounds, 0, index, 36, bounds.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < STRINGS.length; i++) {
            if (i == 95) {
                offsets[2] = offsets[3] = out.size();
            }
            out.writeUTF(STRINGS[i]);
        }
        return bytes.toByteArray();
    }

    static byte[] palette() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeByte(PALETTE.length);
        for (int i = 1; i < PALETTE.length; i++) out.writeShort(PALETTE[i]);
        return bytes.toByteArray();
    }

    // Frame groups by frame id, and the first id of each group (the last entry closes group 6).
    static final int[] GROUP_START = {0, 23, 155, 167, 248, 301, 382, 462};

    static void frames(File dir, short[] index) throws IOException {
        int slot = 0;
        for (int g = 0; g < 7; g++) {
            index[41 + g] = (short) slot;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int f = GROUP_START[g]; f < GROUP_START[g + 1]; f++) {
                if (f > 286 && f <= 300) {
                    // Frames 286..300 share one image and its three quarter turns.
                    index[49 + f] = index[49 + 286];
                    continue;
                }
                index[49 + f] = (short) slot;
                int[] size = frameSize(f);
                int[] transforms = transforms(f);
                out.writeShort(size[0]);
                out.writeShort(size[1]);
                out.writeByte(0);
                int colour = frameColour(f);
                for (int p = 0; p < size[0] * size[1]; p++) out.writeByte(colour);
                out.writeByte(transforms.length);
                for (int t : transforms) out.writeByte(t);
                slot += 1 + transforms.length;
            }
            write(dir, "g" + g, bytes.toByteArray());
        }
        index[48] = (short) slot;
    }

    static int[] transforms(int f) {
        if (f >= 11 && f <= 17) return new int[] {4};
        if (f >= 248 && f <= 254) return new int[] {5};
        if (f >= 256 && f <= 285) return new int[] {1, 2, 3, 4, 5, 6, 7};
        if (f == 286) return new int[] {1, 2, 3};
        return new int[0];
    }

    /** Width and height of frame f, at the size the drawing code spaces it for. */
    static int[] frameSize(int f) {
        if (f == 0) return new int[] {176, 20};
        if (f == 1) return new int[] {120, 30};
        if (f == 19 || f == 20) return new int[] {6, 19};
        if (f == 21) return new int[] {1, 19};
        if (f == 22) return new int[] {56, 56};
        if (f == 23 || f == 121 || f == 122) return new int[] {8, 8};
        if (f >= 45 && f <= 51 || f >= 89 && f <= 93 || f >= 151 && f <= 154) return new int[] {30, 30};
        if (f == 81) return new int[] {5, 195};
        if (f >= 94 && f <= 97) return new int[] {4, 4};
        if (f >= 98 && f <= 107) return new int[] {6, 8};
        if (f == 108) return new int[] {60, 10};
        if (f >= 109 && f <= 118) return new int[] {5, 7};
        if (f == 119) return new int[] {6, 12};
        if (f == 120) return new int[] {12, 12};
        if (f == 149 || f == 150 || f == 246 || f == 380) return new int[] {52, 20};
        if (f == 155 || f == 156) return new int[] {176, 90};
        if (f >= 157 && f <= 161) return new int[] {120, 60};
        if (f == 162 || f == 163) return new int[] {20, 90};
        if (f == 164 || f == 165) return new int[] {60, 20};
        if (f == 166) return new int[] {25, 25};
        if (f == 245 || f == 379 || f == 460) return new int[] {45, 33};
        // Each world's set: 64 tiles and 10 icons, 4 corners, background, launcher, shadow.
        int theme = f >= 382 ? f - 382 : f >= 301 ? f - 301 : f - 167;
        if (f >= 167 && f < 248 || f >= 301) {
            if (theme < 74) return new int[] {24, 24};
            if (theme < 78) return new int[] {12, 12};
        }
        return new int[] {11, 11};
    }

    static int frameColour(int f) {
        if (f >= 3 && f <= 9) return 2 + f - 3;         // balls, colours 0..6
        if (f >= 142 && f <= 148) return 2 + f - 142;   // next-ball preview, colours 0..6
        if (f >= 74 && f <= 80) return 2 + f - 74;      // items that clear colour 0..6
        if (f == 10 || f == 141 || f == 81 || f >= 94 && f <= 97) return GREY;
        if (f >= 11 && f <= 18 || f >= 24 && f <= 44 || f >= 248 && f <= 300) return CLEAR;
        if (f == 247 || f == 381 || f == 461 || f == 2) return CLEAR;
        if (f >= 98 && f <= 107 || f >= 109 && f <= 118 || f == 23 || f >= 82 && f <= 88) return WHITE;
        if (f >= 123 && f <= 128 || f == 162 || f == 163) return WHITE;
        if (f >= 19 && f <= 21) return BLACK;
        if (f == 22) return SLATE;
        if (f == 155) return NAVY;
        if (f == 0 || f == 108 || f >= 119 && f <= 120 || f == 166 || f == 164 || f == 165) return DARK_GREY;
        if (f == 1 || f >= 157 && f <= 161 || f >= 68 && f <= 73 || f == 121) return 5;
        if (f >= 52 && f <= 67 || f == 122) return GOLD;
        if (f >= 45 && f <= 51 || f >= 151 && f <= 154 || f >= 89 && f <= 93 || f >= 129 && f <= 134) return PURPLE;
        if (f >= 135 && f <= 140) return WHITE;
        if (f == 149 || f == 150 || f == 246 || f == 380) return BROWN;
        if (f == 460 || f == 156) return DARK_GREEN;
        if (f == 379) return NAVY;
        if (f == 245) return DARK_RED;
        return GREY;                                    // theme tiles, icons and corners
    }

    // Sound type per id: 1 = MIDI. Id 0 is never played.
    static final byte[] SOUND_TYPES = new byte[31];
    static {
        for (int i = 1; i <= 30; i++) SOUND_TYPES[i] = 1;
    }

    /**
     * Sound groups: 0 = {30} (title music, at start-up), 1 = 1..28 (the game), 2 = {29} (the
     * intro), 3 = none. Each sound is a short MIDI file, stored back to back in id order.
     */
    static byte[] sounds(short[] index, int[] offsets) throws IOException {
        short[] first = {30, 1, 29, 0};
        short[] count = {1, 28, 1, 0};
        for (int g = 0; g < 4; g++) {
            index[511 + g] = count[g];
            index[515 + g] = first[g];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int id = 0; id <= 30; id++) {
            index[519 + id] = (short) id;
            offsets[4 + id] = bytes.size();
            byte[] midi = id == 0 ? new byte[0]
                    : id == 30 ? midi(new int[] {60, 64, 67, 72, 67, 64}, 48)
                    : id == 29 ? midi(new int[] {72, 79, 84}, 64)
                    : midi(new int[] {48 + id, 55 + id}, 24);
            offsets[35 + id] = midi.length;
            bytes.write(midi);
        }
        return bytes.toByteArray();
    }

    /** A format-0 MIDI file (96 ticks a beat) that plays the notes one after another. */
    static byte[] midi(int[] notes, int ticks) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, (byte) ticks, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * Menus: records at 550 + position (kind, title, then a list of items, or a text source), and
     * items at 643 + 4 * id (type, target, state, label).
     */
    static void menus(short[] index) {
        short[][] menus = new short[10][];
        menus[0] = new short[] {1, 26, 1, 29};                       // how to play
        menus[1] = new short[] {1, 28, 1, 31};                       // controls
        menus[2] = new short[] {1, 33, 1, 33};                       // welcome
        menus[3] = new short[33];                                    // level select
        menus[3][0] = 0;
        menus[3][1] = 25;
        menus[3][2] = 30;
        for (int i = 0; i < 30; i++) menus[3][3 + i] = (short) (5 + i);
        menus[4] = new short[] {0, 0, 7, 35, 36, 37, 38, 39, 41, 40}; // main menu
        menus[5] = new short[] {0, 0, 5, 4, 0, 1, 3, 42};            // options
        menus[6] = new short[] {0, 1, 4, 45, 37, 39, 46};            // in-game menu
        menus[7] = new short[] {1, 8, 1, 32};                        // about
        menus[8] = new short[] {0, 7, 2, 43, 2};                     // help
        menus[9] = new short[] {2, 38};                              // high scores
        int position = 0;
        for (int m = 0; m < 10; m++) {
            index[633 + m] = (short) position;
            System.arraycopy(menus[m], 0, index, 550 + position, menus[m].length);
            position += menus[m].length;
        }
        if (position > 83) throw new IllegalStateException("menu records overflow");

        short[][] items = new short[50][];
        items[0] = new short[] {5, 0, 0, 34};   // volume slider
        items[1] = new short[] {4, 6, 0, 20};   // aim guide on/off
        items[2] = new short[] {1, 1, 0, 28};   // controls
        items[3] = new short[] {3, 1, 2, 5};    // reset progress, asks first
        items[4] = new short[] {4, 0, 0, 16};   // sound on/off
        for (int i = 5; i <= 34; i++) items[i] = new short[] {3, 0, 1, (short) (48 + i - 5)};
        items[35] = new short[] {3, 0, 2, 3};   // continue
        items[36] = new short[] {3, 0, 0, 4};   // new game
        items[37] = new short[] {1, 5, 0, 0};   // options
        items[38] = new short[] {1, 9, 0, 6};   // high scores
        items[39] = new short[] {1, 8, 0, 7};   // help
        items[40] = new short[] {2, 1, 0, 9};   // exit, asks first
        items[41] = new short[] {1, 7, 0, 8};   // about
        items[42] = new short[] {2, 1, 0, 21};  // reset scores, asks first
        items[43] = new short[] {1, 0, 0, 26};  // how to play
        items[44] = new short[] {2, 1, 2, 22};  // the sound question
        items[45] = new short[] {2, 0, 0, 23};  // resume
        items[46] = new short[] {3, 1, 0, 24};  // quit the game, asks first
        items[47] = new short[] {2, 0, 2, 14};  // back
        items[48] = new short[] {2, 0, 2, 10};  // dialog yes
        items[49] = new short[] {2, 0, 2, 11};  // dialog no
        for (int id = 0; id < 50; id++) System.arraycopy(items[id], 0, index, 643 + 4 * id, 4);
    }

    // The level path: (x, y) in 1/1024 of a 24-pixel cell, back and forth above the launcher.
    static final short[] PATH = {
        512, 3584, 14848, 3584, 14848, 5632, 512, 5632, 512, 7680, 14848, 7680, 14848, 8704,
        7680, 8704
    };

    /** b0: the multi-tap letters of keys 0..9, then the level table (row 0, then levels 1..30). */
    static byte[] keypadAndLevels() throws IOException {
        String[] keypad = {" 0", ".,-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] offsets = new byte[11];
        StringBuilder chars = new StringBuilder();
        for (int d = 0; d < 10; d++) {
            chars.append(keypad[d]);
            offsets[d + 1] = (byte) chars.length();
        }
        while (chars.length() < 51) chars.append(' ');
        out.writeBytes(chars.toString());
        out.write(offsets);
        // Row 0: item weights (kinds 0..6, 13, 14, 15..18, unused).
        short[] row0 = {10, 10, 10, 10, 10, 10, 10, 10, 0, 10, 10, 10, 10, 0};
        for (short v : row0) out.writeShort(v);
        for (int level = 1; level <= 30; level++) {
            // colours, repeat chance (per mille), balls to remove, balls per chain, speeds at the
            // start, the two breaks and the end, launch and break points (/256 of the path),
            // launcher columns and start column. Level 1 repeats its colour always: one chain of
            // one colour to learn the game on.
            short[] row = {4, (short) (level == 1 ? 1000 : 225), (short) (level == 1 ? 12 : 20 + 2 * level),
                (short) (12 + level / 3), 400, 250, 150, 100, 154, 51, 154, 0, 14, 7};
            for (short v : row) out.writeShort(v);
        }
        return bytes.toByteArray();
    }

    /** b1: the map every level uses (no tiles, the goal at row 8 column 7), then the path. */
    static byte[] levelMap() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 165; i++) out.writeByte(51);    // tile 51 is not drawn
        for (int i = 0; i < 165; i++) out.writeByte(0);     // no corners or icons
        out.write(new byte[] {8, 7, 0, 0, 0, 0});           // goal row, column, variant; 3 empty lists
        for (short v : PATH) out.writeShort(v);
        return bytes.toByteArray();
    }
}
