import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] rgbBuffer;
    public static int loadProgress;
    public static final byte[] PNG_IEND = "IEND".getBytes();
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font menuFont = Font.getFont(0, 0, 8);
    public static int selectedItem = -1;
    public static int scrollOffset = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewFlags;
    public static byte[] settings;
    public static int[] valueTable;
    public static byte gameMode;
    public static String[] texts = new String[96];
    public static Graphics screenGraphics;
    public static int menuIndex;
    public static int menuCount;
    public static int[] levelData = new int[30];
    public static int lastTick;
    public static int tickCount;
    public static int tickDelay;
    public static int[] paletteData;
    public static String[] menuLabels;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static int scrollX;
    public static int scrollY;
    public static int markerX;
    public static int markerY;
    public static int markerFrame;
    public static int animFrame;
    public static int swoopTime;
    public static GameUnit[] gameUnit;
    public static int[] rowActor;
    public static int mapHeight;
    public static int tileType;
    public static int state;
    public static int powerUpEndTime;
    public static int GAME_BG;
    public static int nextAttackTime;
    public static MusicTrack[] slots;
    public static String bannerText;
    public static int layoutSpacing;
    public static int popupX;
    public static int popupY;
    public static int layoutVertical;
    public static int[] eventQueue;
    public static int queueTail;
    public static int queueHead;
    public static int[] itemWeights;
    public static int[] itemPoints;
    public static byte[] itemEnabled;
    public static GameUnit activeUnit;
    public static GameUnit cursor;
    public static boolean attackPending;
    public static boolean armed;
    public static String statusText;
    public static int totalScore;
    public static int difficulty2;
    public static int stageScore;
    public static int bonusCount;
    public static int coinCount;
    public static int coinStreak;
    public static int rewardCount;
    public static int officeDesk;
    public static int areaB;
    public static int areaA;
    public static int weaponMode;
    public static int weaponModeEnd;
    public static int weaponModeParam;
    public static boolean scoreChanged;
    public static int elapsed;
    public static int frameDelta;
    public static boolean fireHeld;

    private static final int MAX_PARTICLES = 24;

    // Target lock frames and their y positions
    private static final int TARGET_MARKER_FRAME = 141;
    private static final int TARGET_ENEMY_FRAME = 81;
    private static final int TARGET_MARKER_Y = 204;
    private static final int TARGET_TEXT_Y = 195;

    private static void drawHud2() {
        // Screen x of tileType. World units are converted at 2730 per pixel: 65536/2730 is 24 in
        // integer division, so x*24>>16. officeDesk's pixel position is subtracted as the left
        // edge of the view.
        int deltaPan = (tileType * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16);
        drawFrame(GAME_BG, deltaPan - 26, 208, 36, 0);
        drawFrame(TARGET_MARKER_FRAME, deltaPan, TARGET_MARKER_Y, 33, 0);
        if (state == 0 && settings[6] == 1) {
            drawTargetMarker(deltaPan);
        }
        // State 1 draws a vertical beam in strips. Over each unit in its path, a strip is drawn
        // only from that unit's row downward, so the beam is hidden above it.
        if (state == 1) {
            int priority2 = 0;
            int t = 176;
            int prevRight = 0;
            int minDist = deltaPan - 5;
            // Search window is 5 px either side of the beam (5*2730 world units). Units are
            // treated as 13653 units (about 5 px) either side of their x.
            int curX = officeDesk + minDist * 2730;
            int desiredDist = deltaPan + 5;
            int targetX = officeDesk + desiredDist * 2730;
            int bestFound;
            if ((bestFound = findNearestUnit(curX, targetX)) >= 0) {
                t = ((gameUnit[bestFound].x - 13653) * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16);
                setClipRect(0, 0, t, 220);
                prevRight = gameUnit[bestFound].x - 13653 + 1;
            }
            drawFrame(TARGET_ENEMY_FRAME, deltaPan, TARGET_TEXT_Y, 33, 0);
            // Clip the beam around every unit standing in front of it
            while (bestFound >= 0 && gameUnit[bestFound].x - 13653 < targetX) {
                int py1;
                py1 = (gameUnit[bestFound].y * ((1 << 16) / 2730) >> 16) - 56;
                py1 += 4;
                int nextNear = -1;
                // Sentinel about 10 px past the window, so only units left of it can be picked as
                // the next occluder.
                int nextDist = targetX + 27306;
                for (int i4 = 0; i4 < 3; i4++) {
                    for (int actor = rowActor[i4]; actor >= 0; actor = gameUnit[actor].nx) {
                        if (isFree(actor) && gameUnit[actor].x > gameUnit[bestFound].x) {
                            int alen = gameUnit[actor].x - 13653;
                            // A higher unit overlapping the current one is only counted from the
                            // current one's right edge onward.
                            if (gameUnit[actor].y < gameUnit[bestFound].y && gameUnit[bestFound].x + 13653 > alen) {
                                alen = gameUnit[bestFound].x + 13653;
                            }
                            if (gameUnit[actor].x + 13653 > prevRight &&
                                gameUnit[actor].x < nextDist &&
                                isPathClear(alen + 10, gameUnit[actor].y + 13653, actor)) {
                                nextDist = gameUnit[actor].x;
                                nextNear = actor;
                            }
                        }
                    }
                }
                if (nextNear < 0) {
                    nextNear = -1;
                }
                if (nextNear >= 0) {
                    // The strip ends at the current unit's right edge, or at the next unit's left
                    // edge when the next one sits lower on screen.
                    prevRight = gameUnit[bestFound].x + 13653;
                    if (gameUnit[nextNear].y > gameUnit[bestFound].y) {
                        prevRight = gameUnit[nextNear].x - 13653;
                    }
                    priority2 = (prevRight * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16);
                    if (priority2 > t) {
                        // Clamped so the clip height 220 - py1 never exceeds the screen.
                        if (py1 < 0) {
                            py1 = 0;
                        }
                        setClipRect(t, py1, priority2 - t, 220 - py1);
                        drawFrame(TARGET_ENEMY_FRAME, deltaPan, TARGET_TEXT_Y, 33, 0);
                    }
                } else {
                    if (py1 < 0) {
                        py1 = 0;
                    }
                    priority2 = ((gameUnit[bestFound].x + 13653) * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16);
                    setClipRect(t, py1, priority2 - t, 220 - py1);
                    drawFrame(TARGET_ENEMY_FRAME, deltaPan, TARGET_TEXT_Y, 33, 0);
                }
                bestFound = nextNear;
                t = priority2;
            }
            // Remainder right of the last strip is drawn unclipped in height. When no unit was
            // found, priority2 is 0 and this covers the whole width.
            setClipRect(priority2, 0, 176, 220);
            drawFrame(TARGET_ENEMY_FRAME, deltaPan, TARGET_TEXT_Y, 33, 0);
            // Keeps the rising dots above the HUD row that starts at y 208.
            setClipRect(0, 0, 176, 208);
            int dotY = 208 - 7 - 16;
            // Dots move up 1 px every 40 ms. With 10 px spacing the pattern repeats seamlessly
            // every 400 ms.
            dotY -= elapsed % 400 / 40;
            int dotX = 5;
            int dotCount = 0;
            screenGraphics.setColor(0xFFFFFF);
            while (dotY > 13) {
                int dotY1 = deltaPan - (dotX >> 1);
                // Guard against modulo by zero. The spread starts at 5 px and narrows by one every
                // four dots.
                if (dotX > 0) {
                    dotY1 += nextPositiveRandom() % dotX;
                }
                screenGraphics.fillRect(dotY1, dotY, 1, 1);
                dotCount++;
                if ((dotCount & 3) == 0) {
                    dotX--;
                }
                dotY -= 10;
            }
            return;
        }
    }

    /**
     * Entering state 2 disarms. resetPlayer and scheduleRespawn only act relative to this state.
     */
    private static void startGame() {
        beginSwoop();
        state = 2;
        armed = false;
    }

    private static void scheduleRespawn(int delay) {
        // Only a state 2 player is moved to state 3. nextAttackTime is then delay ms ahead.
        if (state == 2) {
            state = 3;
            nextAttackTime = elapsed + delay;
        }
    }

    private static void resetPlayer() {
        // Ignored while in state 2. State 3 returns to 0, and other states keep their value.
        if (state == 2) {
            return;
        }
        if (state == 3) {
            state = 0;
        }

        if (cursor.type == -1) {
            setTargetState(pickAction(false));
        }
        if (fireHeld) {
            setActionState(cursor.type);
            setTargetState(8);
        } else {
            setActionState(cursor.type);
            setTargetState(pickAction(false));
        }
        // Puts activeUnit back at (tileType, mapHeight) in mode 0 and marks an attack pending.
        activeUnit.mode = 0;
        activeUnit.x = tileType;
        activeUnit.y = mapHeight;
        attackPending = true;
        armed = false;
    }

    private static void initSprites() {
        layoutVertical = 0;
        bannerText = null;
        layoutSpacing = 0;
        popupX = 0;
        popupY = 0;
        // Must run before any update, draw or enqueue. releaseSprites nulls what these touch.
        eventQueue = new int[MAX_PARTICLES * 3];
        queueTail = 0;
        queueHead = 0;
        slots = new MusicTrack[MAX_PARTICLES];
        for (int i = 0; i < MAX_PARTICLES; i++) {
            slots[i] = new MusicTrack();
            slots[i].active = false;
        }
    }

    private static void releaseSprites() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            slots[i] = null;
        }
        slots = null;
        eventQueue = null;
    }

    private static void moveSprite(int idx, int dir) {
        int dt = frameDelta;
        // dir is 0 when |velocity| is small (always in the difficulty2 == 7 spawns). Such items
        // fall straight down at 400 units per frameDelta step.
        if (dir == 0) {
            slots[idx].posY += dt * 400;
            return;
        }
        int newX = slots[idx].posX + dt * dir;
        // v and originX are read before a bounce can change them. The bounce frame therefore still
        // uses the old parabola at the wall. The mirrored parabola passes through the same wall
        // point, so y stays continuous.
        int v = slots[idx].velocity;
        int originX = slots[idx].originX;
        // Collected items (state 6) skip the bounce so their burst can leave the play area.
        if (slots[idx].state != 6) {
            // Bounce off the edges of the play area
            if (newX + 100 >= areaA + 480597 - 21845 && v > 0) {
                newX = areaA + 480597 - 21845;
                dt = newX - slots[idx].originX;
                slots[idx].velocity = -v;
                // Reflects the trajectory origin about the wall (originX += 2 * (wall - originX)).
                // With the negated velocity, the item continues on the mirror image of its arc.
                slots[idx].originX += dt << 1;
            } else if (newX - 100 <= areaB + 21845 && v < 0) {
                newX = areaB + 21845;
                dt = newX - slots[idx].originX;
                slots[idx].velocity = -v;
                slots[idx].originX += dt << 1;
            }
        }
        int newY = computeTrajectory(originX, slots[idx].originY, v, slots[idx].arc, newX);
        slots[idx].posX = newX;
        slots[idx].posY = newY;
    }

    private static void updateSprites() {
        int explosion_radius = 76458;
        int dt = frameDelta;
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (slots[i].active) {
                // Horizontal step per frameDelta unit, e.g. velocity 800<<6 = 51200 gives
                // 51200*12>>14 = 37. The shift rounds toward minus infinity, so small negative
                // velocities give -1 rather than 0.
                int dir = (slots[i].velocity * 12) >> 14;
                if (slots[i].state == 6) {
                    dir = dir << 1;
                    if (elapsed > slots[i].timer) {
                        // Burst runs frame 40 for 600 ms, then frame 41 for 300 ms, then the slot
                        // is freed.
                        if (slots[i].frame >= 41) {
                            slots[i].active = false;
                            slots[i].state = 0;
                            slots[i].timer = 0;
                        } else {
                            slots[i].frame++;
                            slots[i].timer = elapsed + 300;
                        }
                    }
                } else if (slots[i].posY >= mapHeight) {
                    // Caught when it reaches mapHeight within 76458 world units (about 28 px) of
                    // tileType. Otherwise it keeps falling and is freed below screen row 208
                    // (720896 maps to 264 - 56).
                    if (slots[i].posX >= tileType - explosion_radius &&
                        slots[i].posX <= tileType + explosion_radius) {
                        handleEvent(i);
                        slots[i].frame = 40;
                        slots[i].state = 6;
                        slots[i].timer = elapsed + 600;
                        slots[i].originX = tileType;
                        slots[i].originY = mapHeight;
                        slots[i].posX = slots[i].originX;
                        slots[i].posY = slots[i].originY;
                        slots[i].arc = 800 + nextPositiveRandom() % 200;
                        slots[i].velocity = 4000 + nextPositiveRandom() % 2000;
                        slots[i].arc = slots[i].arc << 6;
                        slots[i].velocity = slots[i].velocity << 6;
                        // Recomputed at double speed (>>13) to match the doubling applied to state
                        // 6 above.
                        dir = (slots[i].velocity * 12) >> 13;
                    } else if (slots[i].posY > 720896) {
                        slots[i].active = false;
                    }
                } else if (slots[i].kind == 14) {
                    if (elapsed > slots[i].timer) {
                        slots[i].frame++;
                        // Loops frames 68..73 every 75 ms.
                        if (slots[i].frame == 74) {
                            slots[i].frame -= 6;
                        }
                        slots[i].timer = elapsed + 75;
                    }
                } else if (slots[i].kind >= 15 && slots[i].kind <= 18) {
                    if (elapsed > slots[i].timer) {
                        slots[i].frame += 1;
                        int k = slots[i].frame - 52;
                        // Loops four frames inside the group set by setSpriteType. For example,
                        // kind 16 plays 56..59, and reaching 60 returns it to 56.
                        if ((k % 4) == 0) {
                            slots[i].frame -= 4;
                        }
                        slots[i].timer = elapsed + 75;
                    }
                }
                moveSprite(i, dir);
            }
        }
        if (elapsed > layoutSpacing) {
            bannerText = null;
        }
        popupY -= 30 * dt;
        processEvents();
    }

    private static void handleEvent(int idx) {
        int kind = slots[idx].kind;
        int showBanner = 1;
        // kind must be 0..18 here. Higher values score nothing, and -1 would index itemPoints out
        // of bounds.
        if (kind >= 19) {
            return;
        }
        int points = itemPoints[kind];
        totalScore += points;
        stageScore += points;
        switch (kind) {
            case 0:
                weaponMode = 1;
                weaponModeEnd = elapsed + 3000;
                weaponModeParam = -100;
                playSoundEffect(6, 1);
                bannerText = texts[82];
                break;
            case 1:
                weaponMode = 3;
                weaponModeEnd = elapsed + 3000;
                weaponModeParam = 0;
                playSoundEffect(9, 1);
                bannerText = texts[83];
                break;
            case 2:
                weaponMode = 2;
                weaponModeEnd = elapsed + 5000;
                weaponModeParam = 0;
                playSoundEffect(10, 1);
                bannerText = texts[84];
                break;
            case 3:
                if (state != 2) {
                    state = 1;
                    powerUpEndTime = elapsed + 15000;
                }
                playSoundEffect(8, 1);
                bannerText = texts[85];
                break;
            case 4:
                if (!attackPending) {
                    setTargetState(9);
                } else {
                    setActionState(9);
                }
                playSoundEffect(7, 1);
                bannerText = texts[86];
                break;
            case 5:
                if (!attackPending) {
                    setTargetState(8);
                } else {
                    setActionState(8);
                }
                playSoundEffect(4, 1);
                bannerText = texts[87];
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Remove every unit of the matching type from all rows
                for (int row = 0; row < 3; row++) {
                    int first;
                    if ((first = rowActor[row]) >= 0) {
                        int pos = 0;
                        int next;
                        for (int actor = first; actor >= 0; actor = next) {
                            // next is read before destroyUnit, which may unlink the unit.
                            next = gameUnit[actor].nx;
                            if (kind - 6 == gameUnit[actor].type && gameUnit[actor].status >= 0) {
                                destroyUnit(row, pos);
                                // pos is the index within the row. After a removal the following
                                // unit takes this index, so pos stays put.
                                pos--;
                            }
                            pos++;
                        }
                    }
                }
                // Cancels a pending attack whose unit type was just wiped out.
                if (armed && activeUnit.type == kind - 6) {
                    attackPending = false;
                    armed = false;
                }
                playSoundEffect(5, 1);
                bannerText = texts[88];
                break;
            case 13:
                if (!attackPending) {
                    setTargetState(10);
                } else {
                    setActionState(10);
                }
                playSoundEffect(11, 1);
                bannerText = texts[89];
                break;
            case 14:
                coinCount++;
                showBanner = 0;
                // Every 20th coin in the streak grants a reward and shows a banner.
                if (++coinStreak % 20 == 0) {
                    rewardCount++;
                    bannerText = texts[90];
                    showBanner = 1;
                }
                scoreChanged = true;
                playSoundEffect(2, 1);
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                bonusCount++;
                scoreChanged = true;
                spawnScorePopup(slots[idx].posX, mapHeight - 27306, points, 600, -1);
                playSoundEffect(3, 1);
                showBanner = 0;
                break;
            default:
                return;
        }
        if (showBanner != 0 && difficulty2 == 2) {
            // Keep the banner inside the right screen edge
            int halfWidth = textWidth(0, bannerText) >> 1;
            // Center plus half the text width past 176 px is clamped. The pixel position is
            // converted back to world units at 2730 per pixel.
            if ((tileType * 24 >> 16) - (officeDesk * 24 >> 16) + halfWidth > 176) {
                popupX = officeDesk + (176 - halfWidth) * 2730;
            } else {
                popupX = tileType;
            }
            // Banner starts 32768 units (12 px) above mapHeight, rises 30 units per frameDelta
            // step and expires after 1500 ms.
            popupY = mapHeight - 32768;
            layoutSpacing = elapsed + 1500;
        }
    }

    private static int pickSpriteType() {
        int total = 0;
        // Only types 0..13 are drawn here. Coins (14) and kinds 15..18 come from their own
        // spawners.
        for (int i = 0; i < 14; i++) {
            if (itemEnabled[i] != 0) {
                total += itemWeights[i];
            }
        }
        if (total == 0) {
            return 0;
        }
        int roll = nextPositiveRandom() % total;
        int sum = 0;
        int type;
        for (type = 0; type < 14; type++) {
            if (itemEnabled[type] != 0) {
                sum += itemWeights[type];
                // Because the test is <=, the first enabled type takes rolls 0..w, one more than
                // its weight. Each later type takes exactly its weight.
                if (roll <= sum) {
                    break;
                }
            }
        }
        if (type >= 14) {
            type = 0;
        }
        // Weight of type 6 stands for the whole 6..12 group, resolved through pickAction.
        if (type == 6) {
            type = pickAction(false) + 6;
        }
        return type;
    }

    private static int pickShooterType() {
        int total = 0;
        for (int i = 15; i < 19; i++) {
            if (itemEnabled[i] != 0) {
                total += itemWeights[i];
            }
        }
        // With no enabled weight, kind 15 is returned.
        if (total <= 0) {
            return 15;
        }
        int roll = nextPositiveRandom() % total;
        int sum = 0;
        int type;
        for (type = 15; type < 19; type++) {
            if (itemEnabled[type] != 0) {
                sum += itemWeights[type];
                if (roll <= sum) {
                    break;
                }
            }
        }
        if (type >= 19) {
            type = 0;
        }
        return type;
    }

    private static void setSpriteType(int idx, int t) {
        slots[idx].kind = t;
        switch (t) {
            case 0:
                slots[idx].frame = 84;
                break;
            case 1:
                slots[idx].frame = 83;
                break;
            case 2:
                slots[idx].frame = 82;
                break;
            case 3:
                slots[idx].frame = 87;
                break;
            case 4:
                slots[idx].frame = 86;
                break;
            case 5:
                slots[idx].frame = 88;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Kinds 6..12 use consecutive frames 74..80.
                slots[idx].frame = 74 + (t - 6);
                break;
            case 13:
                slots[idx].frame = 85;
                break;
            case 14:
                slots[idx].frame = 68;
                break;
            case 15:
                slots[idx].frame = 48 + 4;
                break;
            case 16:
                slots[idx].frame = 48 + 8;
                break;
            case 17:
                slots[idx].frame = 48 + 12;
                break;
            case 18:
                slots[idx].frame = 48 + 16;
                break;
            default:
                // Unknown kinds mark the slot with -1.
                slots[idx].kind = -1;
                slots[idx].frame = -1;
                break;
        }
    }

    private static void queueDropEvent(int x, int y) {
        enqueueEvent(3, x, y);
    }

    private static void spawnDrop(int x, int y) {
        int k = pickSpriteType();
        // When every slot is active, the drop is silently lost.
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (!slots[i].active) {
                setSpriteType(i, k);
                slots[i].posX = x;
                slots[i].posY = y;
                slots[i].originX = x;
                slots[i].originY = y;
                slots[i].state = 0;
                slots[i].arc = 1200 + nextPositiveRandom() % 200;
                slots[i].velocity = 800 + nextPositiveRandom() % 1000;
                // Launch values are scaled by 64. For example, arc 1200..1399 becomes
                // 76800..89536.
                slots[i].arc = slots[i].arc << 6;
                slots[i].velocity = slots[i].velocity << 6;
                slots[i].active = true;
                slots[i].timer = 0;
                // layoutVertical is shared by all three spawners, so successive items alternate
                // left and right launches.
                if (layoutVertical == 0) {
                    slots[i].velocity = -slots[i].velocity;
                }
                layoutVertical ^= 1;
                playSoundEffect(23, 1);
                return;
            }
        }
    }

    private static void queueShootEvent(int x, int y) {
        enqueueEvent(2, x, y);
    }

    private static void spawnShooter(int x, int y) {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (!slots[i].active) {
                setSpriteType(i, 14);
                // difficulty2 == 7 drops items at a random x across one screen width with no arc
                // or speed. Doubling keeps them 0, and no sound plays.
                if (difficulty2 == 7) {
                    x = officeDesk + nextPositiveRandom() % 480597;
                    slots[i].arc = 0;
                    slots[i].velocity = 0;
                } else {
                    slots[i].arc = 1200 + nextPositiveRandom() % 200;
                    slots[i].velocity = 800 + nextPositiveRandom() % 1000;
                }
                slots[i].posX = x;
                slots[i].posY = y;
                slots[i].originX = x;
                slots[i].originY = y;
                slots[i].state = 0;
                slots[i].active = true;
                slots[i].timer = elapsed + 75;
                slots[i].arc = slots[i].arc << 6;
                slots[i].velocity = slots[i].velocity << 6;
                if (layoutVertical == 0) {
                    slots[i].velocity = -slots[i].velocity;
                }
                layoutVertical ^= 1;
                if (difficulty2 == 7) {
                    slots[i].arc *= 2;
                    slots[i].velocity *= 2;
                } else {
                    playSoundEffect(20, 1);
                }
                return;
            }
        }
    }

    private static void queueSweepEvent(int x, int y) {
        enqueueEvent(1, x, y);
    }

    private static void spawnSweeper(int x, int y) {
        int k = pickShooterType();
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (!slots[i].active) {
                setSpriteType(i, k);
                if (difficulty2 == 7) {
                    x = officeDesk + nextPositiveRandom() % 480597;
                    slots[i].arc = 0;
                    slots[i].velocity = 0;
                } else {
                    slots[i].arc = 1200 + nextPositiveRandom() % 200;
                    slots[i].velocity = 800 + nextPositiveRandom() % 700;
                }
                slots[i].posX = x;
                slots[i].posY = y;
                slots[i].originX = x;
                slots[i].originY = y;
                slots[i].state = 0;
                slots[i].active = true;
                slots[i].timer = elapsed + 80 - 5;
                slots[i].velocity = slots[i].velocity << 6;
                slots[i].arc = slots[i].arc << 6;
                if (layoutVertical == 0) {
                    slots[i].velocity = -slots[i].velocity;
                }
                layoutVertical ^= 1;
                if (difficulty2 == 7) {
                    slots[i].arc *= 2;
                    slots[i].velocity *= 2;
                } else {
                    playSoundEffect(21, 1);
                }
                return;
            }
        }
    }

    private static void drawSprites() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (slots[i].active) {
                int dir = (slots[i].velocity * 12) >> 14;
                if (slots[i].kind >= 15 && slots[i].kind <= 18 && slots[i].state != 6) {
                    screenGraphics.setColor(0xFFF69D);
                    int v0 = slots[i].velocity;
                    int arc0 = slots[i].arc;
                    int x0 = slots[i].posX;
                    for (int s = 0; s < 5; s++) {
                        // Trail of five dots traced backward along the real parabola, 100*dir
                        // world units apart. The two nearest are 2x2.
                        x0 -= dir * 100;
                        int y0 = computeTrajectory(slots[i].originX, slots[i].originY, v0, arc0, x0);
                        if (s < 2) {
                            screenGraphics.fillRect((x0 * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 2, 2);
                        } else {
                            screenGraphics.fillRect((x0 * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 1, 1);
                        }
                    }
                }
                int distX = (slots[i].posX * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16);
                // World y to screen y uses a fixed 56 px vertical offset.
                int distY = (slots[i].posY * ((1 << 16) / 2730) >> 16) - 56;
                drawFrame(slots[i].frame, distX, distY, 3, 0);
                if (slots[i].state == 6) {
                    // Mirror copy of the collected item flying the other way
                    int offset = slots[i].posX - slots[i].originX;
                    int sx0 = slots[i].originX - offset;
                    int sx1 = slots[i].posX;
                    offset = (sx0 * ((1 << 16) / 2730) >> 16);
                    offset -= (officeDesk * ((1 << 16) / 2730) >> 16);
                    drawFrame(slots[i].frame, offset, distY, 3, 0);

                    int v0 = -slots[i].velocity;
                    int arc0 = slots[i].arc;
                    screenGraphics.setColor(0xFFF69D);
                    for (int s = 0; s < 3; s++) {
                        sx0 += dir * 80;
                        sx1 -= dir * 80;
                        int y0 = computeTrajectory(slots[i].originX, slots[i].originY, v0, arc0, sx0);
                        if (s < 1) {
                            screenGraphics.fillRect((sx0 * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 2, 2);
                            screenGraphics.fillRect((sx1 * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 2, 2);
                        } else {
                            screenGraphics.fillRect((sx0 * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 1, 1);
                            screenGraphics.fillRect((sx1 * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 1, 1);
                        }
                    }
                }
            }
        }
        if (bannerText != null) {
            int x1 = (popupX * ((1 << 16) / 2730) >> 16) - (officeDesk * ((1 << 16) / 2730) >> 16);
            int y1 = (popupY * ((1 << 16) / 2730) >> 16) - 56;
            screenGraphics.setColor(0xFFFFCC);
            drawStyledText(0, bannerText, x1, y1, 33);
        }
    }

    // Ring buffer of (type, x, y) spawn requests; one is handled per update
    private static void enqueueEvent(int type, int x, int y) {
        int k = queueTail;
        eventQueue[k++] = type;
        eventQueue[k++] = x;
        eventQueue[k++] = y;
        if (k == 24) k = 0;
        if (k != queueHead) queueTail = k;
    }

    private static void processEvents() {
        if (queueTail != queueHead) {
            // Only one request is handled per call, so a burst of spawns is spread over several
            // updates.
            int type = eventQueue[queueHead++];
            int x = eventQueue[queueHead++];
            int y = eventQueue[queueHead++];
            if (type == 1) {
                spawnSweeper(x, y);
            } else if (type == 2) {
                spawnShooter(x, y);
            } else if (type == 3) {
                spawnDrop(x, y);
            }
            if (queueHead == 24) queueHead = 0;
        }
    }

    /**
     * One pooled flying item. kind is 0..18 or -1, state 6 means collected and bursting. Positions
     * are world units, and velocity and arc are scaled by 64. timer is the elapsed time of the
     * next animation step.
     */
    static final class MusicTrack {
        public int kind;
        public int frame;
        public int state;
        public int posX;
        public int posY;
        public int originX;
        public int originY;
        public int velocity;
        public int arc;
        public int timer;
        public boolean active;
    }

}
