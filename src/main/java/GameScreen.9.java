import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] data;
    public static int mode;
    public static int subMode;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static byte[] resourceBuffer = new byte[19011];
    public static int lineHeight;
    public static Font font = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int frameCount = 0;
    public static int systemTime;
    public static int cursorX;
    public static int cursorY;
    public static byte[] tempBytes;
    public static int[] resourceTable;
    public static DataInputStream input;
    public static String[] texts = new String[96];
    public static int activeScreen = 0;
    public static Graphics graphics;
    public static boolean paused;
    public static int offsetX;
    public static int offsetY;
    public static int menuIndex;
    public static int menuCount;
    public static int menuSelection;
    public static String[] lines;
    public static int wrappedTextHeight;
    public static int boardLeft;
    public static int boardTop;
    public static int boardRight;
    public static int boardBottom;
    public static int cellWidth;
    public static int cellHeight;
    public static int columnCount;
    public static int rowCount;
    public static int viewWidth;
    public static int viewHeight;
    public static Piece[] pieces;
    public static int[] columnHeads;
    public static int aimAngle;
    public static int aimSpeed;
    public static int aimMin;
    public static int aimMax;
    public static int aimStep;
    public static int aimDelay;
    public static int[] colorCounts;
    public static int[] colorWeights;
    public static int launcherFrame;
    public static int launcherY;
    public static int launcherX;
    public static int inputMode;
    public static int fireCooldownEnd;
    public static int speedMin;
    public static int speedMax;
    public static int acceleration;
    public static int spacing;
    public static int bonusChance;
    public static int spawnDelay;
    public static int[] itemValues;
    public static int[] itemThresholds;
    public static byte[] enabledColors;
    public static byte[] itemEnabled;
    public static int requiredPieces;
    public static int warningPercent;
    public static int dangerPercent;
    public static int criticalPercent;
    public static short[] levelTable;
    public static int firstListCount;
    public static int firstListOffset;
    public static int secondListCount;
    public static int secondListOffset;
    public static int thirdListCount;
    public static int thirdListOffset;
    public static int startRow;
    public static int startColumn;
    public static Piece currentPiece;
    public static Piece nextPiece;
    public static boolean pieceReady;
    public static boolean pieceFlying;
    public static int shadowFrame;
    public static int[] debrisVelocities;
    public static int debrisFrame;
    public static int debrisFrameStep;
    public static int explosionX;
    public static int explosionY;
    public static int debrisNextFrameTime;
    public static int explosionStartTime;
    public static int introEndTime;
    public static int selectedLevel;
    public static int introTitleY;
    public static boolean levelSelectMode;
    public static String levelTitle;
    public static String messageText;
    public static String statsText;
    public static int messageId;
    public static int messageEndTime;
    public static int messageStartTime;
    public static int statsScroll;
    public static int statsScrollTime;
    public static int statsScrollLines;
    public static int level;
    public static int world;
    public static int highestLevel;
    public static int statCombos;
    public static int statPoints;
    public static int statBonus;
    public static int statShots;
    public static int totalShots;
    public static int progress;
    public static int cameraX;
    public static int warningDistance;
    public static int dangerDistance;
    public static int criticalDistance;
    public static boolean smartSelection;
    public static int[] pathPoints;
    public static int pathLength;
    public static int pathPointCount;
    public static byte[] levelMap;
    public static int targetColumn;
    public static int gameTime;

    public static final class Piece {
        public int type;
        public int frame;
        public int state;
        public int speed;
        public int x;
        public int y;
        public int next;
        public int targetX;
        public int targetY;
        public int score;
        public int timer;
        public boolean active;
        public boolean visible;
    }

    private static void releaseLevelTable() {
        levelTable = null;
    }

    private static void initLevelData() {
        secondListCount = 0;
        levelMap = null;
        pathPoints = null;
        itemValues = new int[19];
        itemThresholds = new int[19];
        enabledColors = new byte[12];
        itemEnabled = new byte[19];
        // The table is loaded only once and reused across levels. releaseLevelTable forces a
        // reload on the next call.
        if (levelTable == null) {
            levelTable = loadShorts(0, 62, 868, (short[]) null);
        }
    }

    private static void freeLevelData() {
        freeLevelMap();
        itemEnabled = null;
        enabledColors = null;
        itemValues = null;
        itemThresholds = null;
        itemEnabled = null;
        enabledColors = null;
        itemValues = null;
        itemThresholds = null;
    }

    /**
     * This must run after initLevelData, which allocates the arrays and loads levelTable. Entries
     * 0–13 of itemThresholds keep the zeros of that fresh array.
     */
    private static void resetLevelDefaults() {
        int colorLimit;
        // This gives 4 colors in world 1, 5 in world 2 and 6 in world 3, capped at 7.
        if ((colorLimit = 4 + (world - 1)) > 7) {
            colorLimit = 7;
        }
        for (int i = 0; i < 12; i++) {
            byte[] colors = enabledColors;
            int index = i;
            int disabled = 0;
            if (i >= colorLimit) {
                disabled = 1;
            }
            colors[index] = (byte) (1 - disabled);
        }
        // In world 2, level 3 this gives 60 + 60 + 80 = 200.
        requiredPieces = 60 + 20 * level + (world - 1) * 80;
        spawnDelay = 225;
        speedMin = 20;
        speedMax = 200;
        acceleration = 40;
        spacing = 20;
        bonusChance = 5;
        warningPercent = 154;
        dangerPercent = 51;
        criticalPercent = 154;
        itemValues[0] = levelTable[0];
        itemValues[1] = levelTable[1];
        itemValues[2] = levelTable[2];
        itemValues[3] = levelTable[3];
        itemValues[4] = levelTable[4];
        itemValues[5] = levelTable[5];
        itemValues[6] = levelTable[6];
        itemValues[7] = 0;
        itemValues[8] = 0;
        itemValues[9] = 0;
        itemValues[10] = 0;
        itemValues[11] = 0;
        itemValues[12] = 0;
        itemValues[13] = levelTable[7];
        itemValues[14] = levelTable[8];
        itemValues[15] = levelTable[9];
        itemValues[16] = levelTable[10];
        itemValues[17] = levelTable[11];
        itemValues[18] = levelTable[12];
        itemThresholds[14] = 250;
        itemThresholds[15] = 1000;
        itemThresholds[16] = 2000;
        itemThresholds[17] = 3000;
        itemThresholds[18] = 4000;
        // Items 0–13 are switched on and 14–18 off. Items 15 and 16 are then re-enabled, 17 from
        // world 2 and 18 from world 3, while 14 stays off.
        for (int i = 0; i < 19; i++) {
            byte[] items = itemEnabled;
            int index = i;
            int disabled = 0;
            if (i >= 14) {
                disabled = 1;
            }
            items[index] = (byte) (1 - disabled);
        }
        itemEnabled[15] = 1;
        itemEnabled[16] = 1;
        if (world > 1) {
            itemEnabled[17] = 1;
        }
        if (world > 2) {
            itemEnabled[18] = 1;
        }
    }

    private static void freeLevelMap() {
        if (levelMap != null) {
            levelMap = null;
            levelMap = null;
        }
        if (pathPoints != null) {
            pathPoints = null;
            pathPoints = null;
        }
        // A collection is requested right after the map and path are dropped, so their memory can
        // be reclaimed before the next level is loaded.
        System.gc();
    }

    private static boolean loadLevel() {
        // Level 11 rolls over to level 1 of the next world. Past world 3 there are no more levels,
        // and false is returned.
        if (level > 10) {
            world++;
            level = 1;
        }
        if (world > 3) {
            return false;
        }
        short[] path = null;
        int levelIndex = (world - 1) * 10 + level;
        freeLevelMap();
        // The defaults are written first so that every value read from the table below overrides
        // them.
        resetLevelDefaults();
        try {
            int position = 0;
            // Each resource entry is three ints starting at index 66. Level n uses entry 3 +
            // 2(n-1) for its map and the next entry for its path, so level 1 reads indices 75–77
            // and 78–80.
            levelMap = loadBytes(resourceTable[66 + (3 + (levelIndex - 1) * 2) * 3], resourceTable[66 + ((3 + (levelIndex - 1) * 2) * 3 + 1)],
                    resourceTable[66 + ((3 + (levelIndex - 1) * 2) * 3 + 2)], (byte[]) null);
            path = loadShorts(resourceTable[66 + (4 + (levelIndex - 1) * 2) * 3], resourceTable[66 + ((4 + (levelIndex - 1) * 2) * 3 + 1)],
                    resourceTable[66 + ((4 + (levelIndex - 1) * 2) * 3 + 2)], (short[]) null);
            // each level has 14 parameters in the table
            int offset = levelIndex * 14;
            short colorCount;
            if ((colorCount = levelTable[offset++]) > 7) {
                colorCount = 7;
            }
            // This loop only switches colors on and never off. The effective color count is
            // therefore the larger of the table value and the world default set by
            // resetLevelDefaults.
            for (int i = 0; i < colorCount; i++) {
                enabledColors[i] = 1;
            }
            spawnDelay = levelTable[offset++];
            requiredPieces = levelTable[offset++];
            speedMin = levelTable[offset++];
            speedMax = levelTable[offset++];
            acceleration = levelTable[offset++];
            spacing = levelTable[offset++];
            bonusChance = levelTable[offset++];
            warningPercent = levelTable[offset++];
            dangerPercent = levelTable[offset++];
            criticalPercent = levelTable[offset++];
            configureLevel(levelTable[offset], levelTable[offset + 1]);
            offset += 2;
            setLevelBackground(levelTable[offset]);
        } catch (Exception e) {}
        pathLength = 0;
        pathPointCount = path.length >> 1;
        pathPoints = new int[pathPointCount << 1];
        for (int i = 0; i < pathPointCount << 1; i++) {
            // Shifting by 6 puts path points in the same 16.16 units as piece positions, where
            // 65536 is one 24-pixel cell. A stored value of 1024 becomes 65536, which is cell 1
            // after the >> 16 below.
            pathPoints[i] = path[i] << 6;
        }
        for (int i = 0; i < pathPointCount - 1; i++) {
            pathLength += distance(pathPoints[i << 1], pathPoints[(i << 1) + 1], pathPoints[i + 1 << 1], pathPoints[(i + 1 << 1) + 1]);
        }
        // The percents are out of 256, not 100. With pathLength 10000, 154 gives 6015 (about 60%)
        // and 51 gives 1992 (about 20%).
        warningDistance = warningPercent * pathLength >> 8;
        dangerDistance = dangerPercent * pathLength >> 8;
        criticalDistance = criticalPercent * pathLength >> 8;
        // The map holds three lists of two-byte entries, each preceded by a one-byte count,
        // starting at byte 333. With 3 entries in the first list, the second count sits at byte
        // 340.
        firstListCount = levelMap[333];
        firstListOffset = 334;
        int mapOffset = 334 + firstListCount * 2;
        secondListCount = levelMap[mapOffset++];
        secondListOffset = mapOffset;
        int listOffset = mapOffset + secondListCount * 2;
        thirdListCount = levelMap[listOffset++];
        thirdListOffset = listOffset;
        startColumn = pathPoints[0] >> 16;
        startRow = pathPoints[1] >> 16;
        // The start column is clamped to 0–14. The start row is only kept from going negative.
        if (startColumn < 0) {
            startColumn = 0;
        }
        if (startColumn > 14) {
            startColumn = 14;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        return true;
    }

    private static void initPieces() {
        pieceReady = false;
        pieceFlying = false;
        currentPiece = new Piece();
        nextPiece = new Piece();
        debrisVelocities = new int[16];
        updateShadowFrame();
        explosionStartTime = -2000;
        debrisFrameStep = 0;
        debrisNextFrameTime = 0;
    }

    private static void freePieces() {
        currentPiece = null;
        nextPiece = null;
        debrisVelocities = null;
    }

    private static void updateShadowFrame() {
        if (world == 3) {
            shadowFrame = 247;
            return;
        }
        if (world == 2) {
            shadowFrame = 381;
            return;
        }
        shadowFrame = 461;
    }

    private static void clearPieceFlags() {
        pieceReady = false;
        pieceFlying = false;
    }

    private static void startPieceVanish() {
        // The guard stops repeated calls from restarting the vanish animation.
        if (currentPiece.state != 6) {
            currentPiece.state = 6;
            currentPiece.timer = gameTime + 133;
            currentPiece.frame = 39;
        }
    }

    private static void firePiece() {
        if (pieceReady) {
            switch (currentPiece.type) {
                case 8:
                    playSound(16, 1);
                    break;
                case 9:
                    playSound(17, 1);
                    break;
                case 10:
                    playSound(19, 1);
                    break;
                default:
                    playSound(18, 1);
                    break;
            }
            currentPiece.x = launcherX;
            pieceFlying = true;
            pieceReady = false;
            totalShots++;
            statShots++;
            // Both totals are incremented. statShots is the value shown in the stats message.
            fireCooldownEnd = gameTime + 400;
        }
    }

    private static void swapPieces() {
        if (pieceReady) {
            // The next type is read before setNextPiece overwrites it.
            int nextType = nextPiece.type;
            setNextPiece(currentPiece.type);
            setCurrentPiece(nextType);
        }
    }

    private static void setCurrentPiece(int type) {
        currentPiece.type = type;
        switch (currentPiece.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Plain colors use static frames 3–9. Types 8, 9 and 10 cycle through 129–134,
                // 135–140 and 123–128 every 100 ms.
                currentPiece.frame = 3 + currentPiece.type;
                currentPiece.timer = 0;
                return;
            case 8:
                currentPiece.frame = 129;
                currentPiece.timer = gameTime + 100;
                return;
            case 9:
                currentPiece.frame = 135;
                currentPiece.timer = gameTime + 100;
                return;
            case 10:
                currentPiece.frame = 123;
                currentPiece.timer = gameTime + 100;
                return;
            default:
                currentPiece.frame = 3;
                currentPiece.timer = 0;
                return;
        }
    }

    private static void setNextPiece(int type) {
        nextPiece.type = type;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                nextPiece.frame = 142 + type;
                return;
            default:
                nextPiece.frame = 141;
                return;
        }
    }

    private static boolean isExploding() {
        boolean exploding = false;
        if (currentPiece.frame >= 89 && currentPiece.frame <= 93) {
            exploding = true;
        }
        return exploding;
    }

    private static void updatePieces() {
        // A timer of 0 marks a piece that does not animate. Plain colors are set up that way in
        // setCurrentPiece.
        if (currentPiece.timer != 0 && gameTime > currentPiece.timer) {
            if (currentPiece.state == 6) {
                // The vanish animation steps through frames 39–41 at 133 ms intervals and then
                // clears the piece.
                if (currentPiece.frame >= 39 && currentPiece.frame < 41) {
                    currentPiece.frame++;
                    currentPiece.timer = gameTime + 133;
                } else {
                    pieceReady = false;
                    pieceFlying = false;
                    currentPiece.state = 0;
                }
            }
            if (currentPiece.type == 10) {
                if (currentPiece.frame == 128) {
                    currentPiece.frame = 123;
                } else {
                    currentPiece.frame++;
                }
            } else if (currentPiece.type == 8) {
                // Explosion frames 89–93 advance every 75 ms. Reaching 93 ends the shot, and frame
                // 93 still counts as exploding, so the idle cycle below does not run on that tick.
                if (isExploding()) {
                    if (currentPiece.frame == 93) {
                        clearPieceFlags();
                    } else {
                        currentPiece.frame++;
                    }
                }
                if (!isExploding()) {
                    if (currentPiece.frame == 134) {
                        currentPiece.frame = 129;
                    } else {
                        currentPiece.frame++;
                    }
                }
            } else if (currentPiece.type == 9) {
                if (currentPiece.frame == 140) {
                    currentPiece.frame = 135;
                } else {
                    currentPiece.frame++;
                }
            }
            if (isExploding() && currentPiece.state != 6) {
                currentPiece.timer = gameTime + 75;
            } else {
                currentPiece.timer = gameTime + 100;
            }
        }
        if (debrisFrameStep != 0 && gameTime > debrisNextFrameTime) {
            debrisNextFrameTime = gameTime + 100;
            debrisFrame += debrisFrameStep;
            // The debris frame climbs from 94 to 97, then steps back down and stops at 94.
            if (debrisFrame == 97) {
                debrisFrameStep = -1;
            } else if (debrisFrame < 94) {
                debrisFrame = 94;
                debrisFrameStep = 0;
            }
        }
        if (!pieceReady) {
            return;
        }
        // Colors are never swapped mid-flight or while inputMode is 2.
        if (!pieceFlying && inputMode != 2) {
            // replace pieces whose color is no longer on the board
            for (int i = 0; i < 2; i++) {
                if (colorCounts[currentPiece.type] == 0) {
                    setCurrentPiece(nextPiece.type);
                    setNextPiece(chooseColor(false));
                }
                if (colorCounts[nextPiece.type] == 0) {
                    setNextPiece(chooseColor(false));
                }
            }
            return;
        }
    }

    private static int chooseColor(boolean ignoreSmart) {
        if (!ignoreSmart && smartSelection) {
            return chooseSmartColor();
        }
        int total = 0;
        // Every plain color (0–6) still on the board gets the same weight of 1000. Colors with no
        // pieces left can never be picked.
        for (int color = 0; color <= 6; color++) {
            if (colorCounts[color] > 0) {
                total += 1000;
            }
        }
        // With no colors on the board, the current type is kept once the required count is
        // reached. Otherwise the color is random.
        if (total == 0) {
            if (progress >= requiredPieces) {
                return currentPiece.type;
            }
            return randomColor();
        }
        int roll = nextRandom() % total;
        int sum = 0;
        int color;
        for (color = 0; color <= 6; color++) {
            if (colorCounts[color] > 0) {
                sum += 1000;
                if (roll <= sum) {
                    return color;
                }
            }
        }
        return color;
    }

    private static int chooseSmartColor() {
        targetColumn = findTargetColumn();
        if (targetColumn < 0) {
            return chooseColor(true);
        }
        for (int i = 0; i < 12; i++) {
            colorWeights[i] = 0;
        }
        int count = 0;
        for (int node = columnHeads[targetColumn]; node >= 0; node = pieces[node].next) {
            count++;
        }
        int skip;
        if ((skip = count - 6) < 0) {
            skip = 0;
        }
        // later pieces in the chain weigh more
        int weight = 1;
        // Weight is the 1-based position in the chain, and positions below count - 6 are skipped.
        // With 10 pieces, skip is 4, so only positions 4–10 count, and the newest counts most.
        for (int node = columnHeads[targetColumn]; node >= 0; node = pieces[node].next) {
            if (pieces[node].type >= 0 && pieces[node].type <= 6 && weight >= skip) {
                colorWeights[pieces[node].type] += weight;
            }
            weight++;
        }
        // Total and sum start at 1, so a roll of 0 or 1 falls back to the board-wide choice. When
        // no piece in the column is a plain color, total stays 1, the roll is always 0, and the
        // fallback always happens.
        int total = 1;
        for (int color = 0; color <= 6; color++) {
            if (colorWeights[color] > 0) {
                total += 100 * colorWeights[color];
            }
        }
        int roll = nextRandom() % total;
        int sum = 1;
        if (roll <= 1) {
            return chooseColor(true);
        }
        int color;
        for (color = 0; color <= 6; color++) {
            if (colorWeights[color] > 0) {
                sum += 100 * colorWeights[color];
                if (roll <= sum) {
                    return color;
                }
            }
        }
        return color;
    }

    private static void drawLightning(int x1, int y1, int x2, int y2, int segments, int jitter, boolean glow) {
        // segments and jitter must be nonzero, since they are used as a divisor and a modulus.
        // Integer division can leave the last segment longer, so the final line is always drawn to
        // the exact end point.
        int stepX = (x2 - x1) / segments;
        int stepY = (y2 - y1) / segments;
        int lastX = x1;
        int lastY = y1;
        for (int i = 1; i < segments; i++) {
            int pointX = x1 + i * stepX + nextRandom() % jitter - (jitter >> 1);
            int pointY = y1 + i * stepY + nextRandom() % jitter - (jitter >> 1);
            graphics.setColor(16777215);
            graphics.drawLine(lastX, lastY, pointX, pointY);
            if (glow) {
                graphics.setColor(51151);
                graphics.drawLine(lastX - 1, lastY, pointX - 1, pointY);
                graphics.drawLine(lastX + 1, lastY, pointX + 1, pointY);
            }
            lastX = pointX;
            lastY = pointY;
        }
        graphics.setColor(16777215);
        graphics.drawLine(lastX, lastY, x2, y2);
        if (glow) {
            graphics.setColor(51151);
            graphics.drawLine(lastX - 1, lastY, x2 - 1, y2);
            graphics.drawLine(lastX + 1, lastY, x2 + 1, y2);
        }
    }

    private static void drawPieces() {
        if (pieceFlying) {
            if (currentPiece.type == 9) {
                // World to screen: 65536 units map to 24 pixels, relative to cameraX. Vertical
                // positions are additionally shifted up by 56 pixels.
                int x = (launcherX * 24 >> 16) - (cameraX * 24 >> 16);
                int spare = 0;
                x--;
                // The glowing pair is drawn 2 pixels apart around the launcher column. A plain
                // bolt is then drawn on the center line.
                for (int i = 0; i < 2; i++) {
                    drawLightning(x, 0, x, 195, 12, 10, true);
                    x += 2;
                }
                int centerX;
                drawLightning(centerX = (launcherX * 24 >> 16) - (cameraX * 24 >> 16), 0, centerX, 195, 13, 10, false);
            } else {
                int x = (currentPiece.x * 24 >> 16) - (cameraX * 24 >> 16);
                int y = (currentPiece.y * 24 >> 16) - 56;
                if (isExploding()) {
                    drawSprite(currentPiece.frame, x, y, 3, 0);
                } else {
                    // The shadow is drawn first, 3 pixels down and right, so the piece covers it.
                    drawSprite(shadowFrame, x + 4 - 1, y + 4 - 1, 33, 0);
                    drawSprite(currentPiece.frame, x, y, 33, 0);
                    int spareA = 0;
                    int spareB = 0;
                    int travelled;
                    int phase;
                    int step;
                    // spinning overlay, mirrored for the second half of the cycle
                    if ((step = (phase = (travelled = launcherY - currentPiece.y) % 42909) * 15 / 42909) <= 7) {
                        int spinFrame;
                        drawSprite(spinFrame = 248 + step, x, y, 33, 0);
                    } else {
                        int spinFrame;
                        drawSprite(spinFrame = 263 - step - 1, x, y, 33, 5);
                    }
                }
            }
        } else if (pieceReady) {
            int x = (launcherX * 24 >> 16) - (cameraX * 24 >> 16);
            int y = (currentPiece.y * 24 >> 16) - 56;
            drawSprite(currentPiece.frame, x, y, 33, 0);
            if (currentPiece.state != 6) {
                // The preview of the next piece is hidden while the current one is vanishing.
                drawSprite(nextPiece.frame, x, 204, 33, 0);
            }
        }
        // explosionStartTime starts at -2000 in initPieces, so no debris is drawn before the first
        // explosion.
        if (gameTime < explosionStartTime + 2000) {
            for (int i = 0; i < 8; i++) {
                // The x velocity is scaled by 1024 and applied linearly per millisecond. The y
                // position comes from trajectoryY.
                int speedX = debrisVelocities[i * 2] >> 10;
                int debrisX = explosionX + (gameTime - explosionStartTime) * speedX;
                int debrisY = trajectoryY(explosionX, explosionY, debrisVelocities[i * 2], debrisVelocities[i * 2 + 1], debrisX);
                int screenX = (debrisX * 24 >> 16) - (cameraX * 24 >> 16);
                drawSprite(debrisFrame, screenX, (debrisY * 24 >> 16) - 56, 3, 0);
            }
            return;
        }
    }

    private static void explode(int x, int y) {
        currentPiece.x = x;
        currentPiece.y = y;
        currentPiece.timer = gameTime + 75;
        currentPiece.frame = 89;
        debrisNextFrameTime = gameTime + 100;
        explosionStartTime = gameTime;
        debrisFrameStep = 1;
        debrisFrame = 94;
        explosionX = x;
        explosionY = y;
        for (int i = 0; i < 8; i++) {
            int velocityX = 32768 + nextRandom() % 262144;
            int velocityY = 32768 + nextRandom() % 262144;
            // The low bit picks the sign, so roughly half the debris flies left. The y velocity is
            // never negated here.
            if ((velocityX & 1) != 0) {
                velocityX = -velocityX;
            }
            debrisVelocities[i * 2] = velocityX;
            debrisVelocities[i * 2 + 1] = velocityY;
        }
        playSound(13, 1);
    }

    private static void startLevelSelect() {
        introEndTime = 0;
        selectedLevel = 1;
        levelSelectMode = true;
        introTitleY = 8 + measureTextHeight(1024, texts[46]);
    }

    private static void showLevelIntro(boolean selecting) {
        levelSelectMode = selecting;
        // Levels are numbered globally from 1 to 30, so world 2, level 3 becomes 13. Calling with
        // delta 0 only refreshes the name and title.
        selectedLevel = level + 10 * (world - 1);
        changeSelectedLevel(0);
        if (selectedLevel > highestLevel && highestLevel <= 30) {
            setHighestLevel(selectedLevel);
        }
        if (highestLevel == 0) {
            setHighestLevel(1);
        }
        // While selecting, introEndTime stays 0, so isIntroRunning keeps returning true until
        // something else changes it. Otherwise the intro lasts 3300 ms.
        if (selecting) {
            introEndTime = 0;
            if (selectedLevel > 30) {
                selectedLevel = 30;
            }
            return;
        }
        introEndTime = gameTime + 3300;
    }

    private static void changeSelectedLevel(int delta) {
        selectedLevel += delta;
        String name = "";
        if (selectedLevel > 0 && selectedLevel <= 30) {
            name = texts[48 + selectedLevel - 1];
        }
        layoutText(1024, name, 176, 220, true);
        if (selectedLevel > 30) {
            levelTitle = texts[78];
            return;
        }
        int worldNumber = 1;
        int stageNumber = 1;
        if (selectedLevel > 0) {
            // Selection 13 gives world 2, stage 3. A selection of 0 or less shows 1-1 with an
            // empty name.
            worldNumber = (selectedLevel + 9) / 10;
            stageNumber = 1 + (selectedLevel - 1) % 10;
        }
        levelTitle = replaceToken(texts[45], new StringBuffer().append(worldNumber).toString(), 1);
        levelTitle = replaceToken(levelTitle, new StringBuffer().append(stageNumber).toString(), 2);
    }

    private static void drawLevelIntro() {
        fontHeight(1024);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(16777215);
        drawString(0, new StringBuffer().append(texts[27]).append("...").toString(), 1, 220, 36);
        drawTitle(levelTitle, introTitleY, 55, true);
        textColor = 4609658;
        graphics.setColor(16777164);
        drawLayoutText(1024, 0, 87, 0);
        if (levelSelectMode) {
            drawArrows();
            drawSoftkeyLabels(13, 14);
        }
    }

    private static boolean isIntroRunning() {
        if (introEndTime != 0 && gameTime > introEndTime) {
            return false;
        }
        return true;
    }

    private static void clearMessage() {
        messageText = null;
        messageEndTime = 0;
        messageId = 0;
    }

    private static void showMessage(int id, int duration) {
        messageId = id;
        messageStartTime = systemTime;
        // A positive duration becomes an absolute end time. Zero or a negative value is stored as
        // given, and a negative end never expires.
        if (duration > 0) {
            messageEndTime = systemTime + duration;
        } else {
            messageEndTime = duration;
        }
        messageText = texts[id];
        if (id == 92) {
            layoutText(0, messageText, 154, 225280, true);
            return;
        }
        if (id == 79) {
            int boxBottom = 208 - fontHeight(1024) - 2;
            String template;
            String withWorld;
            String withLevel;
            String withPoints;
            String withShots;
            String withCombos;
            String stats;
            // The tokens are numbered 1–6 in the order world, level, points, shots, combos, bonus.
            statsText = stats = replaceToken(withCombos = replaceToken(withShots = replaceToken(withPoints = replaceToken(withLevel = replaceToken(withWorld = replaceToken(template = texts[91], new StringBuffer().append(world).toString(), 1),
                    new StringBuffer().append(level).toString(), 2), new StringBuffer().append(statPoints).toString(), 3),
                    new StringBuffer().append(statShots).toString(), 4), new StringBuffer().append(statCombos).toString(), 5),
                    new StringBuffer().append(statBonus).toString(), 6);
            statsScroll = 0;
            statsScrollTime = systemTime + 600 + 300;
            layoutTextBox(0, stats, 0, 19, 176, boxBottom - 19, 13, 6, 15, true);
            int rowHeight = fontHeight(0);
            // Only the lines beyond the first visible row count toward scrolling. The count is
            // capped at 6, and fewer than 2 means no scrolling at all.
            statsScrollLines = (wrappedTextHeight - rowHeight) / rowHeight;
            if (statsScrollLines > 6) {
                statsScrollLines = 6;
            }
            if (statsScrollLines < 2) {
                statsScrollLines = 0;
            }
            if (statsScrollLines > 0) {
                // An end time of -1 keeps a scrolling stats message on screen until it is hidden.
                messageEndTime = -1;
                return;
            }
            layoutText(0, messageText, 154, 220, true);
            return;
        }
    }

    private static void hideMessage() {
        messageEndTime = 0;
        messageText = null;
    }

    private static boolean isMessageExpired() {
        boolean expired = false;
        // A zero end time expires on the first check after systemTime passes 0.
        if (messageEndTime >= 0 && systemTime > messageEndTime) {
            expired = true;
        }
        return expired;
    }
}
