import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] rgbBuffer;
    public static int canvasWidth;
    public static int canvasHeight;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static int imageCount;
    /**
     * Font 0,0,8 is FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font labelFont = Font.getFont(0, 0, 8);
    public static int selectedIndex = -1;
    public static int groundY = 220;
    public static int pressedKey;
    public static boolean paused;
    public static int menuIndex;
    public static int menuCount;
    public static byte[] settings;
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    public static int[] keyQueue = new int[20];
    public static Image offscreenImage;
    public static Graphics screenGraphics;
    public static boolean gameInitialized;
    public static boolean screenDirty;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int frameCount;
    public static int[] highScores = new int[5];
    public static int gameMode;
    public static int subState;
    public static int[] cellStates = new int[140];
    public static String[] lineValues = new String[140];
    public static int lineCount;
    public static String message;
    public static byte[] resourceData;
    public static int loadStep;
    public static int scrollOffset;
    public static int menuSelection;
    public static Unit[] units;
    public static int[] laneHeads;
    public static int lastLaunchTick;
    public static int launchOffsetX;
    public static int launchOffsetY;
    public static boolean launchLeft;
    public static int focusUnit;
    public static int lastChoice;
    public static int[] actionAvailable;
    public static int baseLineY;
    public static int cameraTarget;
    public static int cameraBase;
    public static int stageTimer;
    public static Slot[] slots;
    public static int boardTop;
    public static int boardHeight;
    public static int boardLeft;
    public static int boardRight;
    public static int boardBottom;
    public static int rowCount;
    public static int hintTimer;
    public static int colCount;
    public static int stageGoal;
    public static Unit activeUnit;
    public static Unit cursor;
    public static boolean armed;
    public static int level;
    public static String statusText;
    public static int gameScore;
    public static int levelIndex;
    public static int difficulty;
    public static int previousLevel;
    public static int currentScene;
    public static int maxCombo;
    public static int levelScore;
    public static int maxWave;
    public static int shotCount;
    public static int hitCount;
    public static int missCount;
    public static int killCount;
    public static int gemCount;
    public static int crashCount;
    public static int waveCount;
    public static int comboCount;
    public static int baseTime;
    public static int cashLimit;
    public static int cashCount;
    public static int dangerDepth;
    public static boolean pendingSave;
    public static int spawnLimit;
    public static int chainCount;
    public static int chainTimer;
    public static int specialLane;
    public static int shakeOffset;
    public static int shakeTimer;
    public static int shakeStep;
    public static boolean bounceFlag;
    public static int[] pathPoints;
    public static int specialDepth;
    public static int pathLength;
    public static int fireCooldown;
    public static int fireCount;
    public static byte[] levelData;
    public static int slotSpawnPos;
    public static int idleTimer;
    public static int slideInTime;
    public static int slideOutTime;
    public static boolean flashFlag;
    public static boolean hitFlash;
    public static int nextSpawnTick;
    public static int layoutA;
    public static int layoutB;
    public static int iconBase;
    public static int tileBase;
    public static int nextBlinkTick;
    public static int blinkPhase;
    public static int barStart;
    public static int elapsed;
    public static boolean fireHeld;

    private static void drawHud() {
        hitFlash |= screenDirty;
        setClipArea(0, 0, 176, 220);
        int slideOffset;
        if (currentScene == 1) {
            // The slide is 12 px over 500 ms, clamped at 0; with 250 ms left the offset is 6.
            // Scenes 8 and 10 slide the other way.
            if ((slideOffset = 12 * (slideInTime - elapsed) / 500) < 0) {
                slideOffset = 0;
            }
            hitFlash = true;
        } else if (currentScene != 8 && currentScene != 10) {
            slideOffset = 0;
        } else {
            int off;
            if ((off = 12 * (slideOutTime - elapsed) / 500) < 0) {
                off = 0;
            }
            slideOffset = 12 - off;
            hitFlash = true;
        }

        if (hitFlash) {
            for (int x = 0; x < 176; x += 12) {
                drawFrame(120, x, 208 + slideOffset, 20, 0);
            }

            screenGraphics.setColor(16106285);
            screenGraphics.fillRect(0, 208 + slideOffset, 1, 12);
            screenGraphics.setColor(4077603);
            screenGraphics.fillRect(1, 208 + slideOffset + 1, 1, 10);

            screenGraphics.setColor(13472002);
            screenGraphics.fillRect(175, 208 + slideOffset, 1, 12);
            screenGraphics.setColor(6844004);
            screenGraphics.fillRect(174, 208 + slideOffset + 1, 1, 10);

            int numY = 214 + slideOffset;
            // One-digit level numbers are shifted 2 px so the "difficulty-level" label stays
            // aligned.
            int numShift = levelIndex >= 10 ? 0 : 2;
            drawNumber(difficulty, 5 + numShift, numY, 6, 98, 0);

            screenGraphics.setColor(14281727);
            screenGraphics.fillRect(10 + numShift, numY, 4, 1);

            drawNumber(levelIndex, 15 + numShift, numY, 6, 98, 0);
            drawFrame(122, 29, numY, 6, 0);

            int gems = 0;
            if (gemCount > 0) {
                gems = gemCount;
            }

            drawNumber(gems, 38, numY, 6, 98, 0);
            drawFrame(121, 52, numY, 6, 0);
            // Only killCount % 20 is shown, 0..19.
            drawNumber(killCount % 20, 63, numY, 6, 98, 0);

            // 绘制HUD血条
            barStart = 77;
            drawFrame(119, 171, 208 + slideOffset, 24, 0);
            int hudY = 211 + slideOffset;
            int barWidth = 156 - barStart;

            // 绘制背景
            screenGraphics.setColor(5263456);
            screenGraphics.fillRect(barStart, hudY, barWidth, 6);

            // 绘制边框
            screenGraphics.setColor(8421520);
            drawHLine(barStart + 1, hudY, barStart + barWidth - 1);
            drawHLine(barStart + 1, hudY + 6 - 1, barStart + barWidth - 1);
            drawVLine(barStart, hudY + 1, hudY + 6 - 1);
            drawVLine(barStart + barWidth - 1, hudY + 1, hudY + 6 - 1);

            // 绘制内边框
            screenGraphics.setColor(4210768);
            drawHLine(barStart + 1, hudY + 1, barStart + barWidth - 1);

            // 绘制血量条
            int barInnerWidth = barWidth - 2;
            int barInnerX = barStart + 1;
            hudY++;
            int barBottom = hudY + 4;

            if (crashCount < hintTimer) {
                // 计算血量条宽度
                int filledWidth = crashCount * barInnerWidth / hintTimer;

                screenGraphics.setColor(9321788);
                screenGraphics.fillRect(barInnerX, hudY, filledWidth, 1);
                int row = hudY + 1;
                screenGraphics.setColor(16598084);
                screenGraphics.fillRect(barInnerX, row, filledWidth, 1);
                row++;
                if (row < barBottom) {
                    screenGraphics.setColor(16189446);
                    screenGraphics.fillRect(barInnerX, row, filledWidth, 1);
                    row++;
                }
                if (row < barBottom) {
                    screenGraphics.setColor(9962504);
                    screenGraphics.fillRect(barInnerX, row, filledWidth, 1);
                }
            } else {
                // 绘制满血
                screenGraphics.setColor(14731330);
                screenGraphics.fillRect(barInnerX, hudY, barInnerWidth, 1);
                int row = hudY + 1;
                screenGraphics.setColor(16703233);
                screenGraphics.fillRect(barInnerX, row, barInnerWidth, 1);
                row++;
                if (row < barBottom) {
                    screenGraphics.setColor(16699649);
                    screenGraphics.fillRect(barInnerX, row, barInnerWidth, 1);
                    row++;
                }
                if (row < barBottom) {
                    screenGraphics.setColor(10850134);
                    screenGraphics.fillRect(barInnerX, row, barInnerWidth, 1);
                }
            }
        }

        // The HUD keeps repainting until the slide offset reaches 0.
        hitFlash = (slideOffset != 0);
    }

    private static void drawScrollingTiles() {
        // baseTime counts tiles in 16.16 fixed point; * 24 >> 16 turns it into pixels at 24 px per
        // tile. For example, baseTime 131072 (2.0 tiles) scrolls by 48 px.
        int mapScrollX = -(baseTime * 24 >> 16);
        int j = 0;
        int iconOffset3 = tileBase;
        setClipArea(0, 0, 176, 208);
        int scrollXi;
        // The empty loop steps the start left by 45 until it is at or past the left edge, so the
        // 45x33 background tiles cover the whole width.
        for (scrollXi = mapScrollX; scrollXi > 0; scrollXi -= 45) {
        }
        for (int scrollYi = 0; scrollYi < 208; scrollYi += 33) {
            if (scrollYi > -33) {
                for (int scrollXi2 = scrollXi; scrollXi2 < 176; scrollXi2 += 45) {
                    if (scrollXi2 > -45) drawFrame(layoutA, scrollXi2, scrollYi, 20, 0);
                }
            }
        }
        // levelData holds 11 rows of 15 cells. Bytes 0..164 are tile indices, and bytes 165..329
        // hold corner bits (low nibble) and an overlay icon (high nibble). Rows start at -56, so
        // the first rows are off screen.
        int localOffsetY = -56;
        for (int gridY = 0; gridY < 11; gridY++) {
            int localOffsetX = mapScrollX;
            if (localOffsetY > -24) {
                for (int gridX = 0; gridX < 15; gridX++) {
                    if (localOffsetX > -24 && localOffsetX < 176) {
                        int tileIndex;
                        // Tile index 51 is never drawn.
                        if ((tileIndex = iconOffset3 + levelData[gridX + j]) != iconOffset3 + 51) {
                            drawFrame(tileIndex, localOffsetX, localOffsetY, 20, 0);
                        }
                        // 第二层数据的低4位为四个角的边框
                        byte data;
                        // Each corner piece uses the anchor that pins it to its own corner of the
                        // 24 px cell. For example, 36 is BOTTOM|LEFT in Graphics terms, drawn at y
                        // + 24.
                        if (((data = levelData[gridX + j + 165]) & 1) != 0) drawFrame(layoutB, localOffsetX, localOffsetY + 24, 36, 0);
                        if ((data & 2) != 0) drawFrame(layoutB + 1, localOffsetX, localOffsetY, 20, 0);
                        if ((data & 4) != 0) drawFrame(layoutB + 2, localOffsetX + 24, localOffsetY + 24, 40, 0);
                        if ((data & 8) != 0) drawFrame(layoutB + 3, localOffsetX + 24, localOffsetY, 24, 0);
                    }
                    localOffsetX += 24;
                }
            }
            j += 15;
            localOffsetY += 24;
        }

        if ((blinkPhase & 1) == 1) {
            int arrowX = (cameraTarget * 24 >> 16) - (baseTime * 24 >> 16);
            drawFrame(23, arrowX - 32, 204, 40, 0);
            drawFrame(23, arrowX + 32, 204, 36, 0);
        }
    }

    private static void drawTileLayer() {
        int scrollXi = -(baseTime * 24 >> 16);
        int j = 0;
        int localOffsetY = -80;

        for (int gridY = 0; gridY < 11; gridY++) {
            localOffsetY += 24;
            int localOffsetX = scrollXi;
            for (int gridX = 0; gridX < 15; gridX++) {
                int tileIndex;
                // The high nibble is icon number + 1; 0 means no overlay.
                if ((tileIndex = (levelData[gridX + j + 165] >> 4) & 0xF) != 0) drawFrame(iconBase + tileIndex - 1, localOffsetX, localOffsetY, 20, 0);
                localOffsetX += 24;
            }
            j += 15;
        }
    }

    private static void drawPlayer() {
        // Bytes 330..332 follow the two 165-byte layers: the row, the column, and a frame
        // selector. Values above 2 all use frame 154.
        byte gridY = levelData[330];
        byte gridX = levelData[331];
        int localOffsetX = -(baseTime * 24 >> 16) + gridX * 24;
        int localOffsetY = -56 + gridY * 24;
        int tileIndex = 151;
        switch (levelData[332]) {
            case 0: localOffsetX -= 3; localOffsetY -= 3; break;
            case 1: tileIndex++; localOffsetX -= 3; localOffsetY -= 3; break;
            case 2: tileIndex += 2; localOffsetY -= 3; localOffsetX -= 3; break;
            default: tileIndex += 3; localOffsetY -= 3; localOffsetX -= 3; break;
        }
        drawFrame(tileIndex, localOffsetX, localOffsetY, 20, 0);
        if (pendingSave) {
            // chainTimer cycles 0..6 in advanceAnimFrame, so this draws frames 45..51.
            drawFrame(45 + chainTimer, localOffsetX, localOffsetY, 20, 0);
        }
    }

    private static void drawSparks(int localOffsetX, int localOffsetY, int tileIndex, int count) {
        for (int n = 0; n < count; n++) {
            int rx = randInt() % 5;
            int ry = randInt() % 5;
            // For non-negative randInt these offsets are 2..6 px; x goes right on odd values, y
            // goes down on even values.
            int offX = (rx & 1) == 1 ? 2 + rx : -2 - rx;
            int offY = (ry & 1) == 0 ? 2 + ry : -2 - ry;
            drawFrame(tileIndex, localOffsetX + offX, localOffsetY + offY, 3, 0);
        }
    }

    private static void updateAutoLaunch() {
        if (elapsed <= nextSpawnTick) return;

        // The blink runs through phases 0..5 and then parks at -2, which stops it until a launch
        // sets 0 again. Odd phases show the arrows for 700 ms, and even phases hide them for 150
        // ms, so the arrows flash three times.
        if (blinkPhase >= 0 && elapsed > nextBlinkTick) {
            blinkPhase++;
            if (blinkPhase == 6) blinkPhase = -2;
            nextBlinkTick = elapsed + ((blinkPhase & 1) == 1 ? 700 : 150);
        }

        // spawnZone is the lane launched before this one (0 wraps to 2). A new group launches only
        // while crashCount < hintTimer, and then only if every lane is empty, or if the previous
        // lane's head has passed dangerDepth and the next lane is empty.
        int spawnZone = slotSpawnPos == 0 ? 2 : slotSpawnPos - 1;
        int spawnZoneUnit = laneHeads[spawnZone];
        boolean spawnZoneEmpty = allLanesEmpty();
        if (crashCount < hintTimer
            && (spawnZoneEmpty
                || (spawnZoneUnit >= 0 && units[spawnZoneUnit].distance > dangerDepth && laneHeads[slotSpawnPos] < 0))) {
            int laneGroup = launchUnit(boardTop, boardHeight);
            int depth = 0;
            // s is boardTop * 27306 plus an eighth of that; boardTop 8 gives 218448 + 27306 =
            // 245754.
            int s = (boardTop * 27306) + ((boardTop * 27306) >> 3);
            if (pathPoints[0] <= 0) {
                depth = (spawnZoneEmpty ? baseTime - pathPoints[0] : -pathPoints[0]) - s;
            } else if (pathPoints[0] >= 983040) {
                depth = (spawnZoneEmpty
                  ? pathPoints[0] - (baseTime + 480480)
                  : pathPoints[0] - 983040)
                  - s;
            } else if (pathPoints[1] <= 0) {
                depth = (spawnZoneEmpty ? 152918 - pathPoints[1] : -pathPoints[1]) - s;
            }
            // A zero or negative depth leaves the group where it was launched.
            if (depth > 0) {
                advanceLane(laneGroup, depth);
            }
            blinkPhase = 0;
            nextBlinkTick = elapsed + 150;
        }
    }

    private static int findUnitAt(int laneIdx) {
        return findLaneLink(laneIdx, -1);
    }

    /**
     * This returns the lane whose head has the greatest distance, or -1 if all lanes are empty;
     * ties keep the lower lane.
     */
    private static int findFurthestSlot() {
        int result = -1;
        int bestDepth = -1;
        for (int i = 0; i < 3; i++) {
            int ui;
            if ((ui = laneHeads[i]) >= 0 && units[ui].distance > bestDepth) {
                bestDepth = units[ui].distance;
                result = i;
            }
        }
        return result;
    }

    private static int launchUnit(int count, int speed) {
        // The head is always kind 7 at relative index 0. If spawnUnit returns -1, the followers
        // stop early and the group is shorter than count.
        spawnUnit(slotSpawnPos, 0, 7, false, false);
        for (int j = 1; j < count; j++) {
            int itemIndex = pickRandomIndex();
            int newUnit2;
            if ((newUnit2 = spawnUnit(slotSpawnPos, j, itemIndex, false, false)) == -1) break;
            units[newUnit2].x = pathPoints[0];
            units[newUnit2].y = pathPoints[1];
            units[newUnit2].speed = speed;
            lastChoice = itemIndex;
        }
        int launchedUnit = laneHeads[slotSpawnPos];
        units[launchedUnit].x = pathPoints[0];
        units[launchedUnit].y = pathPoints[1];
        units[launchedUnit].speed = speed;
        int result = slotSpawnPos;
        // Launch lanes rotate 0, 1, 2; the returned value is the lane just used.
        if (++slotSpawnPos >= 3) slotSpawnPos = 0;
        playSoundEffect(22, 1);
        return result;
    }

    private static void launchSpecialUnit() {
        specialLane = slotSpawnPos;
        spawnUnit(slotSpawnPos, 0, 7, false, false);
        // This spawns ten kind-11 followers; j 7..10 get the next variant.
        for (int j = 1; j < 11; j++) {
            int newUnit3 = spawnUnit(slotSpawnPos, j, 11, false, false);
            if (j >= 7) units[newUnit3].variant++;
        }
        int launchedUnit = laneHeads[slotSpawnPos];
        units[launchedUnit].distance = specialDepth;
        // The special group starts at the last path point on the last segment, and its negative
        // speed runs it back along the path. pathLength must be at least 2.
        units[launchedUnit].x = pathPoints[(pathLength - 1) << 1];
        units[launchedUnit].y = pathPoints[((pathLength - 1) << 1) + 1];
        units[launchedUnit].pathIndex = pathLength - 2;
        units[launchedUnit].speed = -500;
        if (++slotSpawnPos >= 3) slotSpawnPos = 0;
        playSoundEffect(24, 1);
    }

    private static int updateTargeting(int limitY) {
        if (!armed) return 0;
        int topY = activeUnit.y - 13653;
        int shotX = activeUnit.x;
        int bestY = 0;
        int collidedRel = -1;
        int collidedAbs = -1;
        int collidedLane = -1;
        for (int i = 0; i < 3; i++) {
            int absIdx = laneHeads[i];
            int relIdx = 0;
            int nextAbs;
            for (; absIdx >= 0; absIdx = nextAbs) {
                nextAbs = units[absIdx].next;
                int absX;
                if ((absX = shotX - units[absIdx].x) < 0) {
                    absX = -absX;
                }
                // Hit test: the unit's y must lie between topY and limitY (with 27306 of slack
                // below the unit), and x must be within 23892 either way. Units in state 6 are
                // skipped. Among hits, the one with the largest y wins.
                if (limitY >= units[absIdx].y
                    && topY <= units[absIdx].y + 27306
                    && absX < 23892
                    && units[absIdx].state != 6
                    && canStep(absIdx, shotX)) {
                    // Kind 9 removes every touched unit except kind 7 and never records a
                    // collision, so it always returns 0. The relIdx-- keeps the relative index
                    // matching the lane after each removal; nextAbs was read before the removal.
                    if (activeUnit.kind == 9) {
                        if (units[absIdx].kind != 7) {
                            removeAt(i, relIdx);
                            relIdx--;
                        }
                    } else if (units[absIdx].y > bestY) {
                        bestY = units[absIdx].y;
                        collidedRel = relIdx;
                        collidedAbs = absIdx;
                        collidedLane = i;
                    }
                }
                relIdx++;
            }
        }
        if (collidedRel < 0) return 0;

        int obs = collidedAbs;
        int pathIdx = units[obs].pathIndex;
        // Path points are stored as interleaved x,y pairs, so point p is at index p << 1 (x) and
        // (p << 1) + 1 (y). This reads the segment from pathIndex to pathIndex + 1, so pathIndex
        // must be below pathLength - 1.
        int dx = pathPoints[units[obs].pathIndex + 1 << 1] - pathPoints[units[obs].pathIndex << 1];
        int dy = pathPoints[(units[obs].pathIndex + 1 << 1) + 1] - pathPoints[(units[obs].pathIndex << 1) + 1];
        int dxSign;
        if (dx > 0) {
            dxSign = 1;
        } else if (dx < 0) {
            dxSign = -1;
        } else {
            dxSign = 0;
        }
        int dySign;
        if (dy > 0) {
            dySign = 1;
        } else if (dy < 0) {
            dySign = -1;
        } else {
            dySign = 0;
        }
        if (activeUnit.kind == 8) {
            moveUnit(shotX, units[obs].y);
            return 0;
        }
        // 决定新单位插在被击中单位的前面还是后面
        boolean remote;
        // Hitting the head always inserts behind it. A steep upward segment (dy < -16) inserts in
        // front, and aborts without sound inside a hazard range. Otherwise the dominant axis and
        // the side of the shot decide, with a coin flip on an exact x match. A range-list hit
        // overrides all of this to front.
        if (collidedRel == 0) {
            remote = true;
        } else {
            if (dySign == -1 && dy < -16) {
                remote = false;
                if (inHazardRange(pathIdx + 1)) return 0;
            } else if (dySign != 0 && absValue(dy) >= absValue(dx)) {
                remote = dySign == 1;
            } else if (shotX == units[collidedAbs].x) {
                remote = (randInt() & 1) == 0;
            } else if (shotX > units[collidedAbs].x) {
                remote = dxSign == 1;
            } else {
                remote = dxSign != 1;
            }
            if (inRangeList(units[collidedAbs].pathIndex + 1)) {
                remote = false;
            }
        }
        boolean fromLeft = shotX < units[collidedAbs].x;
        int newUnit;
        if ((newUnit = spawnUnit(collidedLane, collidedRel, activeUnit.kind, remote, fromLeft)) >= 0) {
            int targetX = units[collidedAbs].x;
            int targetY = units[collidedAbs].y;
            int scaled = (shotX - targetX) >> 4;
            // The new unit sits on a circle around the hit unit: 2910436 is 1706², so a centred
            // shot (scaled 0) gives lift 1706. Because a hit needs |dx| < 23892, scaled is at most
            // 1493 and the root argument stays positive; widening that hit box past 1706 << 4
            // would break this.
            int lift = intSqrt(2910436 - scaled * scaled);
            units[newUnit].x = shotX;
            units[newUnit].y = targetY + lift;
            units[newUnit].state = 1;
            units[newUnit].distance = baseLineY - units[newUnit].y;
            units[newUnit].timer = 0;
            lastLaunchTick = elapsed;
            launchOffsetX = shotX - targetX;
            launchOffsetY = lift;
            launchLeft = remote;
            focusUnit = collidedAbs;
            armed = false;
        }
        // This plays and returns 1 even when spawnUnit returned a negative index and nothing was
        // inserted.
        playSoundEffect(15, 1);
        return 1;
    }

    private static void moveUnit(int targetE, int targetF) {
        int bestDist = 65536;
        int hits = 0;
        for (int i = 0; i < 3; i++) {
            int relIdx = 0;
            int nextAbs;
            for (int absIdx = laneHeads[i]; absIdx >= 0; absIdx = nextAbs) {
                nextAbs = units[absIdx].next;
                if (units[absIdx].kind != 7 && !isOnHazard(absIdx)) {
                    int dx = absValue(units[absIdx].x - targetE);
                    int dy = absValue(units[absIdx].y - targetF);
                    if (dx < 65536 && dy < 65536) {
                        int w = dx >> 8;
                        int hh = dy >> 8;
                        // Distances are shifted down by 8 before squaring, so the test w² + h² <
                        // 65536 keeps units within 256 shifted units (65536 raw) of the target.
                        // The box check above keeps w and h below 256, so the squares cannot
                        // overflow.
                        if (w * w + hh * hh < bestDist) {
                            removeAt(i, relIdx);
                            relIdx--;
                            hits++;
                        }
                    }
                }
                relIdx++;
            }
        }
        // The particle and the event start even when hits is 0.
        spawnParticle(targetE, targetF, 100 * hits, 600, -1);
        gameScore += 100 * hits;
        levelScore += 100 * hits;
        startEvent(targetE, targetF);
    }

    private static void updateDelayedUnits() {
        for (int i = 0; i < 3; i++) {
            int atomHead2 = laneHeads[i];
            for (int currentAtom2 = atomHead2; currentAtom2 >= 0; currentAtom2 = units[currentAtom2].next) {
                if (units[currentAtom2].state == 3) {
                    // State 3 waits until 300 ms after the last launch; state 7 merges on the next
                    // pass.
                    if (elapsed - lastLaunchTick < 300) continue;
                    units[currentAtom2].state = 0;
                    tryMerge(i, currentAtom2, true);
                } else if (units[currentAtom2].state == 7) {
                    units[currentAtom2].state = 0;
                    tryMerge(i, currentAtom2, false);
                }
            }
        }
    }

    private static void addUnit(int laneIdx, int relIdx, int mergeCount, boolean isCombo, int posX, int posY) {
        int bonus = 0;
        int posX2 = posX;
        int posY2 = posY;
        if (mergeCount > maxWave) maxWave = mergeCount;
        if (isCombo) {
            comboCount++;
        } else {
            waveCount++;
        }
        if (comboCount > maxCombo) maxCombo = comboCount;
        // Each removal shifts the lane, so removing at the same relIdx mergeCount times clears a
        // run.
        for (int i = 0; i < mergeCount; i++) {
            removeAt(laneIdx, relIdx);
        }
        // The counters are bumped first, so this merge counts toward its own multiplier.
        int finalScore = computeScore(mergeCount, isCombo);
        gameScore += finalScore;
        levelScore += finalScore;
        spawnParticle(posX, posY, finalScore, 600, -1);
        if (waveCount > 1 && waveCount % 3 == 0) {
            queueDropEvent(posX2, posY2);
        } else if (comboCount % 3 == 0) {
            queueDropEvent(posX2, posY2);
        }
        // 消除数量越多，掉落奖励的几率（千分比）越高
        if (mergeCount >= 3) {
            if (mergeCount >= 7) {
                bonus = 1000;
            } else if (mergeCount == 6) {
                bonus = 750;
            } else if (mergeCount == 5) {
                bonus = 500;
            } else if (mergeCount == 4) {
                bonus = 250;
            }
        }
        // The roll passes when randInt() % 1000 is at most bonus, so 7 or more merges always drop
        // and 3 never does.
        if (mergeCount >= 4 && randInt() % 1000 <= bonus) {
            dropBonus(posX2, posY2);
        }
        playSoundEffect(12, 1);
    }

    private static int computeScore(int count, boolean isCombo) {
        int mult = waveCount;
        int bonus = 0;
        if (isCombo && comboCount > 2) bonus = 100 * (comboCount - 2);
        // For example, 5 units, combo on with comboCount 4, waveCount 2: (500 + 200) * 2 = 1400.
        return (100 * count + bonus) * mult;
    }

    private static void startLevel() {
        // level is 1-based with ten levels per difficulty: level 23 gives difficulty 3 and
        // levelIndex 3, and settings[3] stores 23 again.
        difficulty = (level + 9) / 10;
        levelIndex = 1 + (level - 1) % 10;
        settings[3] = (byte) ((difficulty - 1) * 10 + levelIndex);
        saveOptions();
        resetEnemies();
        releaseBuffers();
        if (difficulty != previousLevel) levelChanged();
        if (!loadNextLevel()) {
            setGameState(7);
            return;
        }
        bounceFlag = false;
        shakeOffset = -10;
        shakeTimer = elapsed + 3000;
        shakeStep = 1;
        resetGame2();
    }

    private static void resetGame2() {
        levelScore = 0;
        maxCombo = 0;
        maxWave = 0;
        shotCount = 0;
        hitCount = 0;
        missCount = 0;
        resetAttackFlags();
        resetEnemies();
        cameraTarget = cameraBase;
        baseTime = cameraTarget - 240298;
        // Clamps run lower then upper, so cashCount wins if the limits cross.
        if (baseTime < cashLimit) baseTime = cashLimit;
        if (baseTime > cashCount) baseTime = cashCount;
        slotSpawnPos = 0;
        for (int i = 0; i < 24; i++) slots[i].ready = false;

        int i;
        // Only slots 8..11 end up available: 0..6 and then 7 are cleared. The array needs at least
        // 12 entries.
        for (i = 0; i <= 6; i++) actionAvailable[i] = 0;
        for (; i < 12; i++) actionAvailable[i] = 1;
        actionAvailable[7] = 0;
        cursor.kind = -1;
        startGame();
        fireCooldown = 0;
        fireCount = 0;
        crashCount = 0;
        waveCount = 1;
        comboCount = 0;
        idleTimer = 0;
        pendingSave = false;
        spawnLimit = 0;
        flashFlag = false;
        // hitFlash forces one full HUD repaint on the first frame.
        hitFlash = true;
        bounceFlag = false;
        blinkPhase = -2;
        fireHeld = false;
        clearHint();
        startCountdown(4000);
        nextSpawnTick = elapsed + 1000;
        setGameState(1);
    }

    private static void advanceAnimFrame(boolean reset) {
        // chainCount holds the next tick time here; frames advance every 100 ms.
        if (reset && elapsed > chainCount) {
            chainCount = elapsed + 100;
            if (++chainTimer == 7) {
                chainTimer = 0;
            }
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        // false keeps normal key events delivered. The thread is created here but not started.
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
