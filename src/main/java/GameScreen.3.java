import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] lookupTable;
    public static int dataOffset;
    public static int dataLength;
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[19011];
    public static int imageBufferLength;
    public static int scratchLength;
    public static byte[] scratchBuffer = new byte[19011];
    public static int loadedImageCount;
    public static Image[] images = new Image[719];
    public static int[] imageOffsets = new int[719];
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static int paintColor;
    public static int selectedIndex = -1;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static int currentTime;
    public static int frameTick;
    public static int cursorStep;
    public static int elapsed;
    public static boolean paused;
    public static int blinkTime;
    public static int cameraX;
    public static int offsetX;
    public static int[] slotValues = new int[4];
    public static byte[] settings;
    public static short[] indexTable;
    public static byte defaultVolume;
    public static boolean dirty;
    public static int loadStep;
    public static String[] strings = new String[96];
    public static boolean[] eventFlags = new boolean[110];
    public static boolean[] levelFlags = new boolean[20];
    public static int stateIndex = 0;
    public static Graphics screenGraphics;
    public static ByteArrayOutputStream recordBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream recordInput;
    public static DataInputStream recordReader;
    public static boolean gameStarted;
    public static int gameState;
    public static boolean idle;
    public static boolean quitRequested;
    public static boolean inSpecialScreen;
    public static boolean dialogOpen;
    public static boolean checkPending;
    public static int defaultAction;
    public static int[] lifeCounts = new int[5];
    public static int[] bonusTimes = new int[5];
    public static int[] rankings = new int[30];
    public static int hitCount;
    public static int hitCount2;
    public static int comboCount;
    public static int lives;
    public static int groupSize;
    public static int itemIndex;
    public static int listOffset;
    public static int columnCount;
    public static int highlightIndex;
    public static int lastKey;
    /**
     * Fifty ints as five columns of ten rows: [0..9] score, [10..19] rank, [20..29] level,
     * [30..39] time in seconds, [40..49] crc. The names array holds [0..9] name and [10..19] hint.
     */
    public static int[] highScoreValues;
    public static String[] highScoreNames;
    public static int barWidth;
    public static int barOffset;
    public static int maxNameChars;
    public static int animState;
    public static boolean altStyle;

    /**
     * Menu stack. lifeCounts holds the menu id at each depth and bonusTimes the saved selection of
     * each parent. hitCount is the current depth, with -1 meaning empty, and with five slots the
     * deepest level is 4. A pushed menu starts with its first entry selected.
     */
    private static void pushMenu(int id) {
        if (hitCount >= 0) bonusTimes[hitCount] = hitCount2;
        hitCount++;
        lifeCounts[hitCount] = id;
        hitCount2 = 0;
        loadMenu();
    }

    /**
     * Needs a depth of at least 1. The parent menu's saved selection is restored.
     */
    private static void popMenu() {
        hitCount--;
        hitCount2 = bonusTimes[hitCount];
        loadMenu();
    }

    /**
     * Each item is four shorts from index 643: type, target, state and label string. Type 1 opens
     * the menu given by target, 4 flips settings[target] between 0 and 1, 5 is the volume slider,
     * and 2 and 3 run commands once tryOpenDialog allows it. Modifier 1 is select, 2 raises and 3
     * lowers.
     */
    private static void handleItemAction(int listItemID, int modifier) {
        short itemType = indexTable[643 + listItemID * 4];
        short value = indexTable[643 + (listItemID * 4 + 1)];

        if (itemType == 1 && modifier == 1) pushMenu(value);

        if (itemType == 4 && modifier == 1) {
            // This only works while the setting holds 0 or 1.
            settings[value] = (byte)(1 - settings[value]);
            saveOptions();
            if (value == 0) updateTimers();
            handleMenuKey(value);
        }

        if (itemType == 5) {
            if (modifier == 1) adjustVolume(value, 100);
            if (modifier == 2) adjustVolume(value, 1);
            if (modifier == 3) adjustVolume(value, -1);
            if (value == 0 && settings[value] == 0) updateTimers();
            saveOptions();
            handleMenuKey(value);
        }

        if (itemType == 2 && modifier == 1) {
            if (tryOpenDialog(listItemID)) { handleCommand(listItemID); }
        }

        if (itemType == 3 && modifier == 1) {
            if (tryOpenDialog(listItemID)) { handleCommand2(listItemID); }
        }
    }

    private static void handleCommand(int id) {
        if (id == 45) quitRequested = true;
        if (id == 40) delegateToController();
        if (id == 47) popMenu();
        // Confirm runs the item stored in defaultAction, then closes the dialog.
        if (id == 48) { handleItemAction(defaultAction, 1); dialogOpen = false; }
        if (id == 49) dialogOpen = false;
        if (id == 42) refreshScores();
        if (id == 44) {
            settings[1] = defaultVolume;
            // A stored default of 0 becomes full volume, 64, so a reset never leaves the sound
            // muted.
            if (settings[1] == 0) { settings[1] = 64; }
            settings[0] = 1;
            setVolume(settings[1]);
        }
    }

    private static void handleKeyInput(int keysPressed) {
        if (dialogOpen) {
            // Confirm and cancel go through the item table as items 48 and 49, so they reach
            // handleCommand.
            if (matchKey(keysPressed, 196612)) handleItemAction(48, 1);
            if (matchKey(keysPressed, 43)) handleItemAction(49, 1);
            if (matchKey(keysPressed, 131072)) { highlightIndex--; if (highlightIndex < 0) highlightIndex = 0; }
            // Keeps the dialog scroll line within 0..barOffset-1.
            if (matchKey(keysPressed, 131074)) { highlightIndex++; if (highlightIndex >= barOffset - 1) highlightIndex = barOffset - 1; }
        } else if (inSpecialScreen) {
            if (checkPending && !isPaused()) {
                inSpecialScreen = false;
                stopSounds(2);
                updateMenu();
                resetKeys();
            }
        } else {
            switch (lives) {
                case 0: { // Normal menu
                    int modeType = 0;
                    if (matchKey(keysPressed, 131072)) modeType = -1;
                    if (matchKey(keysPressed, 131074)) modeType = 1;
                    // skip entries whose state is not 0
                    while (modeType != 0) {
                        paused = true;
                        blinkTime = frameTick;
                        hitCount2 += modeType;
                        if (hitCount2 < 0) hitCount2 = comboCount - 1;
                        if (hitCount2 >= comboCount) hitCount2 = 0;
                        short itemType = indexTable[643 + (rankings[hitCount2] * 4 + 2)];
                        if (itemType == 0) modeType = 0;
                    }
                    int menuItemID = rankings[hitCount2];
                    if (matchKey(keysPressed, 196612) || matchKey(keysPressed, 131083)
                            || matchKey(keysPressed, 131085)) {
                        int modifier = 1;
                        // The select key always gives modifier 1, even when a left or right key
                        // also matches.
                        if (!matchKey(keysPressed, 196612)) {
                            if (matchKey(keysPressed, 131083)) modifier = 2;
                            else if (matchKey(keysPressed, 131085)) modifier = 3;
                        }
                        handleItemAction(menuItemID, modifier);
                    }
                    break;
                }
                case 1: { // Scrolling text
                    if (matchKey(keysPressed, 131074)) listOffset++;
                    if (matchKey(keysPressed, 131072)) listOffset--;
                    if (listOffset > maxNameChars) listOffset = maxNameChars;
                    if (listOffset < 0) listOffset = 0;
                    break;
                }
                case 2: { // Custom screen
                    handleMenuKeys(keysPressed, lifeCounts[hitCount]);
                    if (matchKey(keysPressed, 131072) || matchKey(keysPressed, 131074)) {
                        paused = true;
                        blinkTime = frameTick;
                    }
                    // Custom screens handle their own keys, so the generic back handling below is
                    // skipped.
                    return;
                }
            }
            if (matchKey(keysPressed, 43)) {
                // At the root, back quits only once a game has started. Deeper down it returns to
                // the parent menu.
                if (hitCount == 0) {
                    if (gameStarted) handleItemAction(45, 1);
                } else {
                    handleItemAction(47, 1);
                }
            }
        }
    }

    private static void resetMenuDepth() { hitCount = -1; }

    /**
     * The menu id leads through indexTable[633 + id] to a record at 550 + position: kind, group
     * size, then either an entry count followed by entry ids, or a text source and its argument.
     */
    private static void loadMenu() {
        int index = lifeCounts[hitCount];
        short menuPosition = indexTable[633 + index];
        lives = indexTable[550 + menuPosition];
        groupSize = indexTable[550 + (menuPosition + 1)];
        comboCount = 0;
        itemIndex = 0;

        if (lives == 0) { // Normal menu
            for (int j = 3; j < indexTable[550 + (menuPosition + 2)] + 3; j++) {
                short entryId = indexTable[550 + (menuPosition + j)];
                if (entryId == -1) continue;
                // Entries with state 2 are hidden, and -1 slots are unused.
                if (indexTable[643 + (entryId * 4 + 2)] == 2) continue;
                rankings[comboCount] = entryId;
                comboCount++;
            }
        } else if (lives == 1) { // Scrolling text
            String text = "";
            short word = indexTable[550 + (menuPosition + 2)];
            short string = indexTable[550 + (menuPosition + 3)];
            switch (word) {
                case 1:
                    text = strings[string];
                    if (index == 7) text += "\n\n" + strings[2];
                    break;
                case 2:
                    if (string < 256) text = serializeScores(string);
                    break;
            }
            // Wraps at 162 pixels into the area from y 73 down to the soft key row.
            wrapText(0, text, 162, 219 - getFontHeight(altStyle ? 1024 : 0) - 73, false);
            listOffset = 0;
            // A text screen counts as a single entry.
            comboCount++;
        } else if (lives == 2) { // Custom screen
            initCustomScreen(index);
        }
        handleSelectKey(index);
    }

    /**
     * Only measures the selected item's label, including the on/off text or the bar width; nothing
     * is drawn.
     */
    private static int drawItemLabel(int styleFlags) {
        int labelWidth = 0;
        int item = rankings[hitCount2];
        int base = item * 4;
        short target = indexTable[643 + (base + 1)];
        StringBuffer sb = new StringBuffer(strings[indexTable[643 + (base + 3)]]);
        if (indexTable[643 + base] == 4) {
            sb.append(" : ");
            if (settings[target] != 0) sb.append(strings[18]);
            else sb.append(strings[19]);
            labelWidth = getTextWidth(styleFlags, sb.toString());
        } else if (indexTable[643 + base] == 5) {
            sb.append(" : ");
            labelWidth = getTextWidth(styleFlags, sb.toString());
            labelWidth += getValueWidth();
        } else {
            labelWidth = getTextWidth(styleFlags, sb.toString());
        }
        return labelWidth;
    }

    /**
     * Each arrow is drawn twice, in a second colour one pixel right and one pixel up, which gives
     * a shadow. Arrows sit half a line above and below the middle of the soft key row. The colour
     * is forced to opaque ARGB for DirectGraphics.
     */
    private static void drawScrollArrows(boolean arrowUp, boolean arrowDown) {
        if (dirty) return;
        int y = 219 - getFontHeight(altStyle ? 1024 : 0) + (getFontHeight(0) + 2 >> 1);
        int halfTriangle = getFontHeight(0) + 2 >> 1;
        int halfWidth = halfTriangle;
        screenGraphics.setColor(16758856);
        if (arrowUp) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(88 - halfWidth, y - 1, 88, y - halfTriangle - 1, 88 + halfWidth, y - 1,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        if (arrowDown) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(88 - halfWidth, y + 1, 88, y + halfTriangle + 1, 88 + halfWidth, y + 1,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        y--;
        screenGraphics.setColor(altStyle ? 8868434 : (animState < 0 ? 16777215 : 4210752));
        if (arrowUp) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(89 - halfWidth, y - 1, 89, y - halfTriangle - 1, 89 + halfWidth, y - 1,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        if (arrowDown) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(89 - halfWidth, y + 1, 89, y + halfTriangle + 1, 89 + halfWidth, y + 1,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
    }

    /**
     * Left and right arrows for the slider. halfWidth is forced odd.
     */
    private static void drawScrollArrowsAlt(boolean up, boolean down) {
        if (dirty) return;
        int y = 219 - getFontHeight(altStyle ? 1024 : 0) + (getFontHeight(0) + 2 >> 1);
        int halfTriangle = getFontHeight(0) + 2 >> 1;
        int halfWidth = halfTriangle;
        if ((halfTriangle & 1) == 0) halfWidth++;
        screenGraphics.setColor(16758856);
        if (up) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(87, y - halfTriangle, 88 - halfWidth, y, 87, y + halfTriangle,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        if (down) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(89, y - halfTriangle, 88 + halfWidth, y, 89, y + halfTriangle,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        y--;
        screenGraphics.setColor(altStyle ? 8868434 : (animState < 0 ? 16777215 : 4210752));
        if (up) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(88, y - halfTriangle, 89 - halfWidth, y, 88, y + halfTriangle,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        if (down) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(90, y - halfTriangle, 89 + halfWidth, y, 90, y + halfTriangle,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
    }

    private static void drawSoftKeys(int leftID, int rightID) {
        if (dirty) return;
        paintColor = 16758856;
        screenGraphics.setColor(altStyle ? 8868434 : (animState < 0 ? 16777215 : 4210752));
        // Anchors are TOP|LEFT at x 3 and TOP|RIGHT at x 173, so each soft key label hugs its
        // screen edge.
        if (leftID != -1) drawStyledText(altStyle ? 1024 : 0, strings[leftID], 3, 219 - getFontHeight(altStyle ? 1024 : 0), 20);
        if (rightID != -1) drawStyledText(altStyle ? 1024 : 0, strings[rightID], 173, 219 - getFontHeight(altStyle ? 1024 : 0), 24);
    }

    private static void paintMenu() {
        setClipRect(0, 0, 176, 220);
        if (dialogOpen) {
            drawScreen();
            int flags = 0;
            paintColor = flags;
            screenGraphics.setColor(altStyle ? 16777164 : 16777215);
            drawWrappedText(flags, 7, 73, highlightIndex * barWidth);
            boolean scrollUp = false;
            if (highlightIndex > 0) scrollUp = true;
            boolean scrollDown = false;
            if (highlightIndex < barOffset - 1) scrollDown = true;
            drawScrollArrows(scrollUp, scrollDown);
            drawSoftKeys(10, 11);
        } else if (inSpecialScreen) {
            drawAnimation();
            drawSoftKeys(95, -1);
        } else {
            idle = true;
            drawScreen();
            int y = 73;
            int leftKey = -1;
            int rightKey = -1;
            boolean scrollUp = false;
            boolean scrollDown = false;
            // The right soft key is back in a submenu and quit at the root once a game has
            // started, matching handleKeyInput.
            if (hitCount > 0) rightKey = 14;
            else if (gameStarted) rightKey = 17;

            switch (lives) {
                case 0: { // Normal menu
                    // At most columnCount rows are drawn, starting at the scroll position
                    // itemIndex.
                    for (int i = itemIndex; i < comboCount && i - itemIndex < columnCount; i++) {
                        int item = rankings[i];
                        int base = item * 4;
                        short type = indexTable[643 + base];
                        short target = indexTable[643 + (base + 1)];
                        short special = indexTable[643 + (base + 2)];
                        short labelIndex = indexTable[643 + (base + 3)];
                        String label = strings[labelIndex];
                        int x = 88;
                        int color = 6116416;
                        if (type == 4) {
                            StringBuffer sb = new StringBuffer(label);
                            sb.append(" : ");
                            if (settings[target] == 1) sb.append(strings[18]);
                            else sb.append(strings[19]);
                            label = sb.toString();
                        }
                        if (type == 5) {
                            label += " : ";
                            int w = getTextWidth(0, label);
                            // label and bar are centred together; the bar starts right after the label
                            int barLeft = 88 - ((w + getValueWidth()) >> 1) + w;
                            x = barLeft - (w >> 1);
                            // Item 0's bar shows the volume level in settings[1], because
                            // settings[0] only holds on/off.
                            if (target == 0)
                                drawBar(barLeft, y, getValueWidth(), getFontHeight(0) + 2, settings[1]);
                            else
                                drawBar(barLeft, y, getValueWidth(), getFontHeight(0) + 2, settings[target]);
                            if (i == hitCount2) drawScrollArrowsAlt(true, true);
                        }
                        if (special == 1) {
                            color = 11116400;
                        } else if (i == hitCount2) {
                            color = 16777164;
                            if (type == 4 || type == 5)
                                leftKey = 15;
                            else
                                leftKey = 13;
                        }
                        paintColor = 48;
                        screenGraphics.setColor(color);
                        drawStyledText(0, label, x, y, 17);
                        y += getFontHeight(0) + 2;
                    }
                    if (itemIndex > 0) scrollUp = true;
                    if (itemIndex < comboCount - columnCount) scrollDown = true;
                    drawScrollArrows(scrollUp, scrollDown);
                    drawSoftKeys(leftKey, rightKey);
                    break;
                }
                case 1: { // Scrolling text
                    screenGraphics.setColor(6116416);
                    drawWrappedText(0, 7, 73, listOffset);
                    if (listOffset > 0) scrollUp = true;
                    if (listOffset < maxNameChars) scrollDown = true;
                    drawScrollArrows(scrollUp, scrollDown);
                    drawSoftKeys(-1, rightKey);
                    break;
                }
                case 2: { // Custom screen
                    int screenState = lifeCounts[hitCount];
                    drawPauseMenu(screenState);
                    break;
                }
            }
        }
    }

    /**
     * Volume runs from 0 to 64 in steps of 8 and wraps: 64 + 8 becomes 0 and 0 - 8 becomes 64.
     * Modifier 100 switches between muted and 64. Only item 0 is handled.
     */
    private static void adjustVolume(int listItemID, int modifier) {
        if (listItemID == 0) {
            byte oldVolume = settings[1];
            if (modifier == 100) {
                if (settings[1] > 0) settings[1] = 0;
                else settings[1] = 64;
            } else if (modifier > 0) {
                settings[1] += 8;
                if (settings[1] > 64) settings[1] = 0;
            } else {
                settings[1] -= 8;
                if (settings[1] < 0) settings[1] = 64;
            }
            if (settings[1] == 0) settings[0] = 0;
            else settings[0] = 1;
            // handleMenuKey(1) runs only when the volume crosses between zero and nonzero.
            if (settings[1] == 0 && oldVolume != 0 || settings[1] != 0 && oldVolume == 0)
                handleMenuKey(1);
            setVolume(settings[1]);
        }
    }

    private static int getValueWidth() { return 44; }

    private static void drawBar(int x, int y, int width5, int height, int percent) {
        // Segment width in 8.8 fixed point. For width 44, 1408 >> 8 gives 5 pixels per segment,
        // drawn 4 wide with a 1-pixel gap.
        int actualWidth = (width5 << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // percent * 8 >> 6 is the number of lit segments: 64 lights all 8 and 40 lights 5.
            if (percent * 8 >> 6 > i) screenGraphics.setColor(16777164);
            else screenGraphics.setColor(6116416);
            screenGraphics.fillRect(x + i * (actualWidth >> 8), y + 1 + (height >> 4) - 1, (actualWidth >> 8) - 1, height - 2 - (height >> 3));
        }
    }

    /**
     * Inserts a score into the table for mapType and returns its row, or -1 when it does not
     * place. A score must beat a row strictly, so a tie goes below the rows already holding that
     * value. A nonzero crc marks one entry per crc: a better new score replaces the old row, and a
     * worse or equal one leaves the table unchanged.
     */
    private static int insertScore(int mapType, String string, int value, int level, int crc, String hint) {
        if (lastKey != mapType || highScoreValues == null) loadScores(mapType);
        int tmpIdx = -1;
        for (int i = 0; i < 10; i++) {
            if (value <= highScoreValues[i]) continue;
            if (crc == 0) {
                // Shifts rows i..8 down one place in all five int columns and both name columns,
                // so row 9 falls off the table.
                for (int j = 8; j >= i; j--) {
                    for (int c = 0; c < 5; c++)
                        highScoreValues[j + 1 + 10 * c] = highScoreValues[j + 10 * c];
                    for (int c2 = 0; c2 < 2; c2++)
                        highScoreNames[(j + 1) + 10 * c2] = highScoreNames[j + 10 * c2];
                }
            } else {
                int sameIdx = -1;
                // If several rows carry this crc, the last match is the one used.
                for (int k = 0; k < 10; k++) {
                    if (highScoreValues[k + 40] != crc) continue;
                    sameIdx = k;
                }
                if (sameIdx == -1) {
                    for (int j2 = 8; j2 >= i; j2--) {
                        for (int c = 0; c < 5; c++)
                            highScoreValues[j2 + 1 + 10 * c] = highScoreValues[j2 + 10 * c];
                        for (int c2 = 0; c2 < 2; c2++)
                            highScoreNames[(j2 + 1) + 10 * c2] = highScoreNames[j2 + 10 * c2];
                    }
                } else if (sameIdx < i) break;
                else if (sameIdx > i) {
                    // Shifts only rows i..sameIdx-1 down, overwriting the old row for this crc so
                    // it is not listed twice.
                    for (int j2 = sameIdx - 1; j2 >= i; j2--) {
                        for (int c = 0; c < 5; c++)
                            highScoreValues[j2 + 1 + 10 * c] = highScoreValues[j2 + 10 * c];
                        for (int c2 = 0; c2 < 2; c2++)
                            highScoreNames[(j2 + 1) + 10 * c2] = highScoreNames[j2 + 10 * c2];
                    }
                }
            }
            highScoreValues[i] = value;
            highScoreValues[i + 10] = i;
            highScoreValues[i + 20] = level;
            highScoreValues[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScoreValues[i + 40] = crc;
            highScoreNames[i] = string;
            highScoreNames[i + 10] = hint != null ? hint : "";
            tmpIdx = i;
            break;
        }

        if (tmpIdx < 0) return -1;

        // Rebuilds the rank column. A row equal to the row above, with a nonzero crc, shares that
        // row's rank. For example, values 900, 800, 800 give ranks 1, 2, 2.
        int lines = 1;
        int lastVal = -1;
        for (int i = 0; i < 10; i++) {
            if (highScoreValues[i] == lastVal
                    && highScoreValues[i + 40] != 0) {
                highScoreValues[i + 10] = lines;
            } else {
                highScoreValues[i + 10] = i + 1;
                lines = i + 1;
                lastVal = highScoreValues[i];
            }
        }
        saveScores();
        return tmpIdx;
    }

    private static boolean loadScores(int mapType) {
        if (highScoreValues == null) {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }
        lastKey = mapType;
        // Each map has its own record, "420" followed by the map number. The record holds 50 ints
        // and then 20 UTF strings, in the order saveScores writes them.
        byte[] data = readRecord("420" + String.valueOf(lastKey));
        if (data != null) {
            try {
                recordInput = new ByteArrayInputStream(data);
                recordReader = new DataInputStream(recordInput);
                for (int i = 0; i < highScoreValues.length; i++)
                    highScoreValues[i] = recordReader.readInt();
                for (int i = 0; i < highScoreNames.length; i++)
                    highScoreNames[i] = recordReader.readUTF();
                recordInput = null;
                recordReader = null;
                return true;
            } catch (Exception e) { }
            return true;
        } else {
            // With no stored record, defaults are built and saved, and false is returned.
            createDefaultScores(mapType);
            return false;
        }
    }

    private static boolean saveScores() {
        // lastKey below zero means no table has been loaded or created, so nothing is written.
        if (lastKey < 0) return false;
        boolean success = false;
        try {
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
            for (int i = 0; i < highScoreValues.length; i++)
                recordWriter.writeInt(highScoreValues[i]);
            for (int i = 0; i < highScoreNames.length; i++)
                recordWriter.writeUTF(highScoreNames[i]);
            byte[] data = recordBuffer.toByteArray();
            recordBuffer = null;
            recordWriter = null;
            success = writeRecord("420" + String.valueOf(lastKey), data);
        } catch (Exception e) { return success; }
        return success;
    }

    private static void refreshScores() {
        int oldLastKey = lastKey;
        for (int i = 0; i < 1; i++)
            createDefaultScores(i);
        // createDefaultScores changes lastKey, so the earlier key is put back.
        lastKey = oldLastKey;
    }

    private static void createDefaultScores(int mapType) {
        if (highScoreValues == null) {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }
        lastKey = mapType;
        // Defaults give ranks 1 to 10, each stamped with the current time and a crc of 0.
        for (int i = 0; i < 10; i++) {
            highScoreValues[i + 10] = i + 1;
            highScoreValues[i] = zeroScore();
            highScoreValues[i + 20] = zeroRank();
            highScoreNames[i] = emptyName();
            highScoreValues[i + 40] = 0;
            highScoreValues[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScoreNames[i + 10] = "";
        }
        saveScores();
    }

    private static String serializeScores(int mapType) {
        if (lastKey != mapType) loadScores(mapType);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append('\u0014').append(highScoreValues[i + 10]);
            sb.append(' ').append(highScoreNames[i]);
            sb.append('\u0015').append(highScoreValues[i]);
        }
        return sb.toString();
    }
}
