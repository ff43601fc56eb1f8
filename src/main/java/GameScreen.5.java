import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intBuffer;
    public static int loadStep;
    public static int loadTotal;
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] resourceBuffer = new byte[19011];
    public static int dataLength;
    public static Image[] images = new Image[719];
    public static int imageCount;
    public static PlayerListener playerListener;
    public static VolumeControl volumeControl;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font textFont = Font.getFont(0, 0, 8);
    public static int paintColor;
    public static int currentSound = -1;
    public static int pendingSound = -1;
    public static Graphics canvasGraphics = null;
    public static int frameTick;
    public static int lastFrameTime;
    public static boolean paused;
    public static int keyState;
    public static boolean keyPressed;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuSelection;
    public static byte[] recordBytes;
    public static short[] shortData;
    public static String[] strings = new String[96];
    public static boolean[] unlockedFlags = new boolean[110];
    public static boolean[] optionFlags = new boolean[20];
    public static Graphics bufferGraphics;
    public static Graphics screenGraphics;
    public static ByteArrayOutputStream recordBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream recordInput;
    public static DataInputStream recordReader;
    public static int gameMode;
    public static int subState;
    public static int[] highScoreValues;
    public static String[] highScoreNames;
    public static int barWidth;
    public static int barMax;
    public static int pageSize;
    public static int maxNameChars;
    public static String[] textLines = new String[140];
    public static int stageIndex;
    public static int stageCount;
    public static int roundIndex;
    public static int roundCount;
    public static int enemyCount;
    public static int killCount;
    public static int bonusCount;
    public static int comboCount;
    public static int comboTimer;
    public static String inputText;
    public static int cursorBlink;
    public static int lastKeyTime;
    public static int menuOffset;
    public static int scrollOffset;
    public static boolean animDone;
    public static boolean nightMode;
    public static int loadingPhase;
    public static String savedName;
    public static Random randomSource;
    public static int[] particleData;
    public static int particleIndex;
    public static String particleLabel;
    public static int animSpeed;
    public static int starIndex;
    public static int nextWaveTick;
    public static int animStep;
    public static int[] starData;
    public static int bonusUntil;
    public static Unit[] units;
    public static int[] laneHeads;
    public static int focusUnit;
    public static int lastChoice;
    public static int[] actionAvailable;
    public static int[] actionWeights;
    public static int[] laneSpeeds;
    public static int[] angleThresholds;
    public static int boardHeight;
    public static int hintTimer;
    public static int currentScore;
    public static int difficulty2;
    public static int crashCount;
    public static int cameraX;
    public static int flashCounter;
    public static int[] pathPoints;
    public static int gameTime;
    public static int frameDelta;

    /**
     * Units are pooled in a fixed array of 120. nextIndex links them into per-lane chains starting
     * at laneHeads, and -1 ends a chain.
     */
    static final class Unit {
        public int kind;
        public int hits;
        public int state;
        public int pathIndex;
        public int x;
        public int y;
        public int nextIndex;
        public int spawnTime;
        public int value;
        public int startStage;
        public int nextTick;
        public boolean active;
        public boolean linked;
    }

    private static void drawPauseMenu(int menu) {
        if (menu == 9) {
            screenGraphics.setColor(0xffffcc);
            drawWrappedText(0, 7, 27 + getFontHeight(0), scrollOffset);
            boolean hasPrev = false;
            if (scrollOffset > 0) {
                hasPrev = true;
            }
            boolean hasNext = false;
            // A further page exists while the visible rows end before barMax.
            if (scrollOffset + barWidth < barMax) {
                hasNext = true;
            }
            drawScrollArrows(hasPrev, hasNext);
            drawSoftKeys(-1, 14);
            int blockH = getFontHeight(0);
            // (27 + h) >> 1 is the middle of the title band. Subtracting half the font height
            // centres one line there, and the result is never above y = 0.
            int paintY = (0x1b + getFontHeight(0) >> 1) - (blockH >> 1);
            if (paintY < 0) {
                paintY = 0;
            }
            paintColor = 0x2c2f24;
            screenGraphics.setColor(nightMode ? 0xf4e144 : 0xffffff);
            drawStyledText(0x400, strings[38], 88, paintY, 0x11);
        }
    }

    private static void handleMenuKeys(int keys, int menu) {
        if (menu == 9) {
            if (matchKey(keys, 43)) {
                handleItemAction(47, 1);
                return;
            }
            if (matchKey(keys, 0x20002)) {
                ++scrollOffset;
                // maxNameChars serves as the largest scroll offset.
                if (scrollOffset > maxNameChars) {
                    scrollOffset = maxNameChars;
                }
                return;
            }
            if (matchKey(keys, 0x20000)) {
                --scrollOffset;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
        }
    }

    private static void handleBackKey(int key) {
        updateInputFlag();
        // The sound plays only once; animDone must be cleared before it can play again.
        if (key == 4 && !animDone) {
            playSoundEffect(30, 0);
            animDone = true;
        }
    }

    private static void handleSelectKey(int menu) {
        if (menu == 9) {
            loadScores(0);
            scrollOffset = 0;
            // Resets scrolling and rewraps the text to 162 pixels wide, over the height between
            // the title band and the footer.
            String lineText = buildHighScoreText(0);
            wrapText(0, lineText, 162, 219 - getFontHeight(nightMode ? 1024 : 0) - (0x1b + getFontHeight(0)), true);
        }
    }

    // Returns an empty name for blank score rows.
    private static String emptyName() {
        return "";
    }

    // Returns zero.
    private static int zeroRank() {
        return 0;
    }

    // Returns a zero score for blank score rows.
    private static int zeroScore() {
        return 0;
    }

    private static String buildHighScoreText(int mode) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < 10; ++i) {
            buf.append('\u0014');
            buf.append(highScoreValues[i + 10]);
            buf.append(". ");
            if (highScoreValues[i] != 0) {
                buf.append(highScoreNames[i]);
            } else {
                buf.append(emptyName());
            }
            buf.append('\u0015');
            if (highScoreValues[i] != 0) {
                buf.append(highScoreValues[i]);
            } else {
                buf.append(zeroScore());
            }
        }
        return buf.toString();
    }

    /**
     * Returns "" when no record exists or it cannot be read.
     */
    private static String loadPlayerName() {
        String s = "";
        byte[] data;
        if ((data = readRecord("hsname")) != null) {
            try {
                recordInput = new ByteArrayInputStream(data);
                recordReader = new DataInputStream(recordInput);
                s = recordReader.readUTF();
                recordInput = null;
                recordReader = null;
            } catch (Exception exception) {
            }
        }
        return s;
    }

    /**
     * Write failures are ignored.
     */
    private static void savePlayerName(String name) {
        try {
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
            recordWriter.writeUTF(name);
            byte[] data = recordBuffer.toByteArray();
            recordBuffer = null;
            recordWriter = null;
            writeRecord("hsname", data);
        } catch (Exception exception) {
        }
    }

    /**
     * Only a score above slot 9, the last of the ten, gets an entry. The prompt is prefilled with
     * the last saved name, and the entered name is stored for next time before the table is saved.
     */
    private static void submitHighScore(int score) {
        loadScores(0);
        if (score > highScoreValues[9]) {
            savedName = loadPlayerName();
            savedName = readTextInput(strings[36], savedName, 41, 8);
            insertScore(0, savedName, score, 0, 0, null);
            savePlayerName(savedName);
            setPendingItem(9);
            saveScores();
        }
    }

    private static void drawNameEntry() {
        int rowY;
        int boxY;
        // loadingPhase caches the box text width once. It takes eight W's in upper or lower case,
        // whichever is wider, capped at 174.
        if (loadingPhase == 0) {
            StringBuffer wideText = new StringBuffer();
            for (int i = 0; i < 8; ++i) {
                wideText.append('W');
            }
            String wideStr = wideText.toString();
            int upperW = getTextWidth(0, wideStr);
            int lowerW = getTextWidth(0, wideStr.toLowerCase());
            loadingPhase = upperW > lowerW ? upperW : lowerW;
            if (loadingPhase > 174) {
                loadingPhase = 174;
            }
        }
        int boxW = loadingPhase;
        int boxX = 88 - (boxW >> 1);
        // Adds 11 pixels of padding. A box wider than 174 is pinned at x = 3.
        if ((boxW += 11) > 174) {
            boxW = 174;
            boxX = 3;
        }
        int textH = getFontHeight(0);
        int centerX = 88 - (boxW >> 1);
        int promptY = 13;
        String liveText = inputText;
        String scoreStr = "" + currentScore;
        drawBackground(false, false, false);
        // The score heading is drawn only if it, the prompt and the box all fit above the footer.
        // Otherwise the prompt moves up to the top.
        if (13 + 2 * getFontHeight(nightMode ? 1025 : 0) + 2 * textH + (textH >> 1) + (getFontHeight(0) * 3 >> 1) <= 219 - getFontHeight(nightMode ? 1024 : 0)) {
            screenGraphics.setColor(nightMode ? 0xf4e144 : 0xffffff);
            paintColor = 0x2c2f24;
            drawStyledText(nightMode ? 1025 : 0, strings[39], 88, promptY, 0x11);
            rowY = promptY + (getFontHeight(nightMode ? 1025 : 0) + (textH >> 1));
            drawStyledText(nightMode ? 1025 : 0, scoreStr, 88, rowY, 0x11);
            promptY = rowY + (getFontHeight(nightMode ? 1025 : 0) + textH);
        }
        screenGraphics.setColor(0x5d5440);
        drawStyledText(0, strings[36], 88, promptY, 0x11);
        // The box is 1.5 lines tall and never sits higher than centred on y = 110.
        if ((boxY = promptY + textH + (textH >> 3)) < 110 - (getFontHeight(0) * 3 >> 1 >> 1)) {
            boxY = 110 - (getFontHeight(0) * 3 >> 1 >> 1);
        }
        rowY = boxY + (getFontHeight(0) * 3 >> 1 >> 1) - (textH >> 1);
        screenGraphics.setColor(0xffffcc);
        screenGraphics.fillRect(centerX, boxY, boxW - 1, getFontHeight(0) * 3 >> 1);
        screenGraphics.setColor(0x404040);
        screenGraphics.drawRect(centerX, boxY, boxW - 1, getFontHeight(0) * 3 >> 1);
        screenGraphics.setColor(0x5d5440);
        drawStyledText(0, liveText, boxX, rowY, 0x14);
        // The cursor marks the next free slot, or underlines the last character while typing or when full.
        String cursorText = inputText;
        int textLen = cursorText.length();
        int cursorW;
        // Empty text takes the underscore branch, so substring never runs on it. At 8 characters
        // the last one is always underlined. Once more than 1000 time units pass after a key, the
        // underscore shows again.
        if (textLen < 8 && (textLen <= 0 || frameTick - lastKeyTime > 1000)) {
            cursorW = getTextWidth(0, "_");
        } else {
            cursorW = getTextWidth(0, cursorText.substring(textLen - 1, textLen));
            cursorText = cursorText.substring(0, textLen - 1);
        }
        int curX = boxX + getTextWidth(0, cursorText);
        int cursorY = rowY + textH;
        screenGraphics.drawLine(curX, cursorY, curX + cursorW, cursorY);
        drawFooter();
        drawSoftKeys(cursorBlink, 40);
    }

    // Returns the absolute value.
    private static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * Creates the generator lazily on first use.
     */
    private static int nextPositiveRandom() {
        if (randomSource == null) {
            randomSource = new Random();
        }
        return absValue(randomSource.nextInt());
    }

    /**
     * Newton iteration for the square root of n << 8, that is 16 * sqrt(n). It stops once a step
     * moves the estimate by less than 256. For example, n = 256 returns 256 at once and n = 0
     * returns 0. n << 8 overflows for n at or above 2^23.
     */
    private static int integerSqrt(int n) {
        int sqrt = n;
        while (true) {
            if (sqrt == 0) {
                sqrt = 1;
            }
            // The zero guard above keeps this division defined when the estimate drops to 0.
            int next = sqrt + (n << 8) / sqrt >> 1;
            if (sqrt - next < 256 && next - sqrt < 256) {
                return next;
            }
            sqrt = next;
        }
    }

    private static void initParticles() {
        particleData = new int[32];
        particleIndex = 0;
        for (int i = 0; i < 8; ++i) {
            particleData[4 * i + 3] = 0;
        }
        particleLabel = null;
    }

    private static void releaseParticles() {
        particleData = null;
    }

    private static void resetParticleTimers() {
        for (int i = 0; i < 8; ++i) {
            particleData[4 * i + 3] = 0;
        }
    }

    /**
     * Stores a floating number in an eight-slot ring of four ints each: x, y, value and expiry
     * time. When all slots are live, the oldest is overwritten. Returns the slot used, or -1 for
     * values of zero or below, which are never shown.
     */
    private static int spawnParticle(int x, int y, int value, int lifetime, int textIdx) {
        if (value > 0) {
            int idx = particleIndex << 2;
            int halfW = measureNumber(value, 109, 0) >> 1;
            if (textIdx >= 0) {
                // Only one label is kept, so every live particle draws the most recently set
                // label.
                particleLabel = strings[textIdx];
                int tw = getTextWidth(0x400, particleLabel) >> 1;
                if (tw > halfW) {
                    halfW = tw;
                }
            } else {
                particleLabel = null;
            }
            // World coordinates are fixed point. Multiplying by 24 and shifting by 16 gives
            // pixels, and multiplying by 2730 turns pixels back (2730 * 24 = 65520, just under
            // 65536). Screen x is taken relative to cameraX, and screen y is offset by 56.
            int sx = (x * 24 >> 16) - (cameraX * 24 >> 16);
            int sy = (y * 24 >> 16) - 56;
            // Keeps half the number's width plus a 2-pixel margin inside the 176-pixel-wide
            // screen.
            if (sx < halfW + 2) {
                x = cameraX + (halfW + 2) * 2730;
            } else if (sx > 176 - halfW - 2) {
                x = cameraX + (176 - halfW - 2) * 2730;
            }
            if (sy < 24) {
                // 152918 converts to 56 pixels, which cancels the -56 in sy, so the number lands
                // at about the top margin of 24.
                y = 152918 + 24 * 2730;
            }
            particleData[idx] = x;
            particleData[idx + 1] = y;
            particleData[idx + 3] = gameTime + lifetime;
            particleData[idx + 2] = value;
            if (++particleIndex == 8) {
                particleIndex = 0;
            }
            return idx >> 2;
        }
        return -1;
    }

    private static void applyParticleDrift() {
        for (int i = 0; i < 8; ++i) {
            // Live particles rise by 30 world units per elapsed time unit.
            if (gameTime < particleData[4 * i + 3]) {
                int step = frameDelta * 30;
                particleData[4 * i + 1] -= step;
            }
        }
    }

    private static void drawParticles() {
        for (int i = 0; i < 8; ++i) {
            if (gameTime < particleData[4 * i + 3]) {
                int sx = (particleData[4 * i] * 24 >> 16) - (cameraX * 24 >> 16);
                int sy = (particleData[4 * i + 1] * 24 >> 16) - 56;
                drawNumber(particleData[4 * i + 2], sx, sy, 0x21, 109, 0);
                if (particleLabel != null) {
                    screenGraphics.setColor(0xf9d208);
                    paintColor = 0x5c5b1c;
                    drawStyledText(0x400, particleLabel, sx, sy + 2, 0x11);
                }
            }
        }
    }

    /**
     * Digits are drawn right to left, so x first moves to the number's right edge: by half the
     * width for centred anchors and by the whole width for left anchors. Each digit then uses
     * RIGHT with BOTTOM (40), VCENTER (10) or TOP (24) to match the vertical anchor. n must not be
     * negative, and 0 still draws one digit.
     */
    private static void drawNumber(int n, int x, int y, int anchor, int firstFrame, int sep) {
        int totalW = measureNumber(n, firstFrame, sep);
        switch (anchor) {
            case 1: 
            case 3: 
            case 0x11: 
            case 0x21: {
                x += totalW >> 1;
                break;
            }
            case 4: 
            case 6: 
            case 0x14: 
            case 0x24: {
                x += totalW;
            }
        }
        int above = 40;
        switch (anchor) {
            case 2: 
            case 3: 
            case 6: 
            case 10: {
                above = 10;
                break;
            }
            case 0x10: 
            case 0x11: 
            case 0x14: 
            case 24: {
                above = 24;
            }
        }
        do {
            int digit = n % 10;
            n /= 10;
            drawFrame(firstFrame + digit, x, y, above, 0);
            x -= getFrameWidth(firstFrame + digit) + sep;
        } while (n > 0);
    }

    /**
     * Each digit adds its frame width plus sep, including after the last digit. For 305 that is
     * three widths and three seps.
     */
    private static int measureNumber(int n, int firstFrame, int sep) {
        int w = 0;
        do {
            w += getFrameWidth(firstFrame + n % 10) + sep;
        } while ((n /= 10) > 0);
        return w;
    }

    /**
     * Parabola through (startX, baseY) and (startX + span, baseY) that peaks height above baseY at
     * the midpoint. At x = startX + span / 2, dy is 0 and the result is baseY - height.
     */
    private static int computeTrajectory(int startX, int baseY, int span, int height, int x) {
        // The shift by 12 keeps dy * dy * height inside int range. A span under 4096 makes the
        // denominator 0, so it is guarded.
        int dy = 2 * (x - startX) - span >> 12;
        int dx2 = span >> 12;
        int denom = dx2 * dx2;
        if (denom == 0) {
            denom = 1;
        }
        return baseY - height + dy * dy * height / denom;
    }

    /**
     * starData holds 260 stars of nine ints each: active flag, end value, step per time unit,
     * moving coordinate (drawn as x), fixed coordinate (drawn as y), spawn tick plus speed,
     * colour, width and height. starIndex wraps at 260, which overwrites the oldest star.
     */
    private static void spawnStars(int count) {
        final int dt = 961194;
        for (int i = 0; i < count; ++i) {
            int px = 64 + (nextPositiveRandom() % 92);
            int py = 88 - (176 + (nextPositiveRandom() % 176 >> 1));
            int speed = 900 + nextPositiveRandom() % 500;
            int r = nextPositiveRandom() % 10;
            int col = r < 5 ? 13747590 : (r < 9 ? 13418627 : 14273675);
            int ox = 152918 + px * 2730;
            int oy = 152918 + py * 2730;
            int idx = starIndex * 9;
            starData[idx] = 1;
            // Each star travels dt in steps of dt / speed, so it lives about speed time units.
            // Speed 1000 gives steps of 961.
            starData[idx + 1] = oy + dt;
            starData[idx + 2] = dt / speed;
            starData[idx + 3] = oy;
            starData[idx + 4] = ox;
            starData[idx + 6] = col;
            starData[idx + 5] = frameTick + speed;
            // Stars in the last quarter of a batch may be up to 3 pixels tall; the rest are up to
            // 2.
            if (i > count * 3 / 4) {
                starData[idx + 7] = 1 + nextPositiveRandom() % 3;
                starData[idx + 8] = 1 + nextPositiveRandom() % 3;
            } else {
                starData[idx + 7] = 1 + nextPositiveRandom() % 3;
                starData[idx + 8] = 1 + nextPositiveRandom() % 2;
            }
            ++starIndex;
            if (starIndex == 260) {
                starIndex = 0;
            }
        }
        // 0 means no wave is scheduled, so the first batch schedules the next one 100 ticks later.
        if (nextWaveTick == 0) {
            nextWaveTick = frameTick + 100;
        }
    }

    private static void updateStars() {
        if (starData == null) return;
        for (int i = 0; i < 2340; i += 9) {
            if (starData[i] == 1) {
                starData[i + 3] += starData[i + 2] * frameDelta;
                if (starData[i + 3] > starData[i + 1]) {
                    starData[i] = 0;
                }
            }
        }
        // Every 100 ticks a new wave spawns, animStep stars larger than the previous one.
        if (frameTick > nextWaveTick) {
            animSpeed += animStep;
            nextWaveTick = frameTick + 100;
            spawnStars(animSpeed);
        }
    }

    private static void drawStars() {
        if (starData == null) return;
        for (int i = 0; i < 2340; i += 9) {
            if (starData[i] == 1) {
                int sx = (starData[i + 3] * 24 >> 16) - (cameraX * 24 >> 16);
                int sy = (starData[i + 4] * 24 >> 16) - 56;
                screenGraphics.setColor(starData[i + 6]);
                screenGraphics.fillRect(sx, sy, starData[i + 7], starData[i + 8]);
            }
        }
    }

    private static void initStars() {
        animSpeed = 0;
        starIndex = 0;
        nextWaveTick = 0;
        animStep = 1;
        starData = new int[2340];
        for (int i = 0; i < 2340; i += 9) {
            starData[i] = 0;
        }
    }

    private static void releaseStars() {
        if (starData != null) {
            starData = null;
            starData = null;
        }
    }

    private static void initEnemies() {
        bonusUntil = 0;
        units = new Unit[120];
        for (int i = 0; i < 120; ++i) {
            units[i] = new Unit();
            units[i].active = false;
        }
        actionAvailable = new int[12];
        actionWeights = new int[12];
        for (int j = 0; j < 12; ++j) {
            actionAvailable[j] = 0;
            actionWeights[j] = 0;
        }
        // -1 marks an empty lane.
        laneHeads = new int[3];
        for (int j = 0; j < 3; ++j) {
            laneHeads[j] = -1;
        }
        lastChoice = -1;
        focusUnit = -1;
        laneSpeeds = new int[8];
        laneSpeeds[0] = 13653;
        laneSpeeds[1] = 18772;
        laneSpeeds[2] = 20479;
        laneSpeeds[3] = 23039;
        laneSpeeds[4] = 24532;
        laneSpeeds[5] = 25599;
        laneSpeeds[6] = 26239;
        laneSpeeds[7] = 26879;
        angleThresholds = new int[7];
        angleThresholds[0] = 749079;
        angleThresholds[1] = 180058;
        angleThresholds[2] = 93592;
        angleThresholds[3] = 54991;
        angleThresholds[4] = 30559;
        angleThresholds[5] = 11555;
        angleThresholds[6] = 0;
    }

    /**
     * Returns the direction of (dx, dy) in degrees, as a multiple of 15 from 0 to 360. The slope
     * |dy / dx| has 15 fractional bits. Each table entry it falls below, halved to match those
     * bits, takes 15 off the starting 90, at most six times. |dy| must stay below 2^16 for dy <<
     * 15 to fit.
     */
    private static int computeAimAngle(int dx, int dy) {
        int ratio = 0;
        int mag;
        int deg = 90;
        if (dx != 0) {
            mag = absValue((dy << 15) / dx);
            while (ratio < 6 && mag < (angleThresholds[ratio] >> 1)) {
                ++ratio;
                deg -= 15;
            }
            // Mirrors the first-quadrant angle: dx < 0 folds it into 90..270, and dy < 0 with dx >
            // 0 folds it into 270..360.
            if (dx < 0) {
                deg = dy < 0 ? 180 + deg : 180 - deg;
            } else if (dy < 0) {
                deg = 360 - deg;
            }
        } else {
            deg = dy >= 0 ? 90 : 270;
        }
        return deg;
    }

    private static void resetEnemies() {
        for (int i = 0; i < 3; ++i) {
            laneHeads[i] = -1;
        }
        for (int j = 0; j < 120; ++j) {
            units[j].x = 0;
            units[j].y = 0;
            units[j].startStage = 0;
            units[j].active = false;
            units[j].nextIndex = -1;
            units[j].state = 0;
            units[j].spawnTime = 0;
            units[j].pathIndex = 0;
            units[j].hits = -1;
            units[j].nextTick = 0;
        }
        focusUnit = -1;
    }

    /**
     * Units in state 6 gain one hit every 133 time units. At 26 + 3 * kind hits (41 for other
     * kinds) they are freed; kind 2, for example, is freed at 32.
     */
    private static void updateEnemies() {
        for (int i = 0; i < 120; ++i) {
            if (units[i].state != 6 || gameTime <= units[i].nextTick) continue;
            int maxHits = 41;
            if (units[i].kind >= 0 && units[i].kind <= 6) {
                maxHits = 26 + units[i].kind * 3;
            }
            if (units[i].hits >= maxHits) {
                units[i].active = false;
                units[i].nextIndex = -1;
                units[i].state = 0;
                units[i].linked = false;
                units[i].pathIndex = 0;
                if (difficulty2 == 4) {
                    if (units[i].kind != 7) continue;
                    // resetEnemies sets every state to 0, so the remaining units are skipped for
                    // the rest of this pass.
                    resetEnemies();
                    continue;
                }
                // When difficulty2 is 2, the game restarts only once crashCount has reached
                // hintTimer and every lane is empty.
                if (difficulty2 != 2 || crashCount < hintTimer || !allLanesEmpty()) continue;
                startGame();
                flashCounter = units[i].spawnTime;
                scheduleEvent(4, 2000);
                continue;
            }
            ++units[i].hits;
            units[i].nextTick = gameTime + 133;
        }
    }

    // Walks the lane's chain up to the given unit and returns the first unit of its segment
    // (segments end at linked units), or -1 if the unit is not in the chain; for -1 it
    // returns the start of the last segment.
    private static int findLaneLink(int lane, int unit) {
        // A chain follows nextIndex until -1 and must not loop, or this walk never ends.
        int prev = laneHeads[lane];
        for (int cur = prev; cur >= 0; cur = units[cur].nextIndex) {
            if (cur == unit) return prev;
            if (units[cur].linked && units[cur].nextIndex >= 0) {
                prev = units[cur].nextIndex;
            }
        }
        if (unit == -1) return prev;
        return -1;
    }

    // Moves a unit along the path by the given signed number of steps; returns the path point
    // index reached, or -1 when it runs past the last point.
    private static int walkTrack(int idx, int startIdx, int spanX, int spanY, int steps) {
        // pathPoints holds x, y pairs, so point i sits at index 2 * i and the point count is half
        // the array length.
        if (steps == 0 || startIdx < 0) return startIdx;
        int remaining = steps >= 0 ? steps : -steps;
        int tx = pathPoints[startIdx << 1];
        int ty = pathPoints[(startIdx << 1) + 1];
        int total = pathPoints.length >> 1;
        int idx2 = startIdx;
        int ox = spanX;
        int oy = spanY;
        // Each pass moves toward the current target. Only landing exactly on it advances to the
        // next point, and the next leg starts from where the unit stands.
        while (remaining != 0) {
            remaining = moveTowards(idx, ox, oy, tx, ty, remaining);
            if (units[idx].x != tx || units[idx].y != ty) {
                continue;
            }
            idx2 += steps > 0 ? 1 : -1;
            if (idx2 < 0) break;
            if (idx2 >= total) return -1;
            tx = pathPoints[idx2 << 1];
            ty = pathPoints[(idx2 << 1) + 1];
            ox = units[idx].x;
            oy = units[idx].y;
        }
        // pathIndex becomes the lower end of the segment being travelled in either direction.
        // Running off the start pins the unit to point 0 and sets startStage to boardHeight.
        units[idx].pathIndex = steps > 0 ? idx2 - 1 : idx2;
        if (units[idx].pathIndex < 0) {
            units[idx].pathIndex = 0;
            units[idx].x = pathPoints[0];
            units[idx].y = pathPoints[1];
            units[idx].startStage = boardHeight;
        }
        return idx2;
    }
}
