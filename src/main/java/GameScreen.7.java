import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * GameScreen - the core gameplay class.
 * Extends GameCanvas so it can use the double-buffered game graphics, and implements
 * Runnable so the game runs on its own thread. This part handles unit movement along
 * a lane, the lane chains, matches, the camera and the target marker.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int intCounter;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static boolean loadingDone = false;
    public static byte[] ioBuffer = new byte[4096];
    public static byte[] resourceData = new byte[19011];
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int loadProgress;
    public static int selectedIndex = -1;
    public static int pendingIndex = -1;
    public static int scrollOffset = 0;
    public static int stage;
    public static boolean soundEnabled;
    public static int originX;
    public static int originY;
    public static byte[] imageData;
    public static int[] pixelBuffer;
    public static byte currentByte;
    public static int textLength;
    public static String[] menuTexts = new String[96];
    public static int textCount = 0;
    public static Graphics screenGraphics;
    public static boolean redrawNeeded;
    public static int menuIndex;
    public static int[] scoreDigits = new int[5];
    public static int[] levelScores = new int[30];
    public static int levelNumber;
    public static String[] gameTexts = new String[140];
    public static int frameCounter;
    public static int animFrame;
    public static int scrollY;
    public static int textY;
    public static int pathIndex;
    public static String statusText;
    public static int bonusUntil;
    /**
     * Lanes are singly linked through Unit.next, with -1 ending a lane. laneHeads holds each
     * lane's first slot, or -1 for an empty lane.
     */
    public static Unit[] units;
    public static int[] laneHeads;
    public static int lastLaunchTick;
    public static int launchOffsetX;
    public static int launchOffsetY;
    public static boolean launchLeft;
    public static int focusUnit;
    public static int moveDirection;
    public static int lastChoice;
    public static int[] actionAvailable;
    public static int nearestDist;
    public static int groundY;
    public static int cameraTarget;
    public static int menuState;
    public static int levelTimer;
    public static int minX;
    public static int maxX;
    public static int cameraBase;
    public static int speedSetting;
    public static int nextAttackTime;
    public static boolean steering;
    public static boolean moving;
    public static boolean edgeHit;
    public static int layoutRight;
    public static String levelName;
    public static int boardRowLimit;
    public static byte[] columnFlags;
    public static int effectTimer;
    public static short[] levelParams;
    public static boolean attackPending;
    public static boolean armed;
    public static String dialogText;
    public static int difficulty;
    public static int gameMode;
    public static int scoreValue;
    public static int missCount2;
    public static int comboCount3;
    public static int cameraX;
    public static int cameraMin;
    public static int cameraMax;
    public static boolean bonusShown;
    public static int alertTime;
    public static int followIndex;
    public static int alertThreshold;
    public static byte[] levelData;
    public static int chosenAction;
    public static int hitCount4;
    public static boolean blockedFlag;
    public static boolean crashed;
    public static int gameTime;
    public static int frameDelta;
    public static boolean fireHeld;

    /**
     * Moves a launched unit towards its place beside the focused unit on the track.
     * When it gets there, or its flight has taken too long, it settles into the chain.
     */
    private static void moveTowardTarget(int gx) {
        int cur = focusUnit;
        int oldX = units[gx].posX;
        int oldY = units[gx].posY;
        int refX = units[cur].posX;
        int refY = units[cur].posY;
        int lastX = refX + launchOffsetX;
        int lastY = refY + launchOffsetY;
        int endAngle;

        if (launchLeft) {
            endAngle = units[cur].angle + 27306;
            walkTrack(gx, units[cur].phase + 1, refX, refY, 27306);
        } else {
            endAngle = units[cur].angle - 27306;
            walkTrack(gx, units[cur].phase, refX, refY, -27306);
        }

        // walkTrack has written the unit's target slot into posX/posY. oldX/oldY still hold where
        // it was before.
        int newX = units[gx].posX;
        int newY = units[gx].posY;

        int valX = newX - lastX;
        int valY = newY - lastY;

        int diff = frameDelta * 200;
        int ndiffX, ndiffY;

        // Components are shifted down 8 bits so that x*x + y*y stays within int range.
        int x = valX >> 8;
        int y = valY >> 8;

        if (x == 0) {
            ndiffX = 0;
            ndiffY = y >= 0 ? (diff) : (-diff);
        } else if (y == 0) {
            ndiffY = 0;
            ndiffX = x >= 0 ? (diff) : (-diff);
        } else {
            int tmp = integerSqrt(x * x + y * y) >> 4;
            // At very short range tmp is 0 and no step is taken. The 375-tick limit below still
            // settles the unit.
            if (tmp != 0) {
                ndiffX = diff * x / tmp;
                ndiffY = diff * y / tmp;
            } else {
                ndiffX = 0;
                ndiffY = 0;
            }
        }
        int stepX = lastX + ndiffX;
        int stepY = lastY + ndiffY;

        // Snap to the target instead of stepping past it.
        if (lastX <= newX && stepX > newX)
            stepX = newX;
        if (lastX >= newX && stepX < newX)
            stepX = newX;
        if (lastY <= newY && stepY > newY)
            stepY = newY;
        if (lastY >= newY && stepY < newY)
            stepY = newY;

        // This overwrites the target that walkTrack stored with the partial step actually taken.
        units[gx].posX = stepX;
        units[gx].posY = stepY;
        // The offset is kept relative to the focused unit, so on later frames the flight follows
        // that unit as it moves along the track.
        launchOffsetX = stepX - refX;
        launchOffsetY = stepY - refY;

        units[gx].angle += turnAngle(oldX, oldY, stepX, stepY);

        if (stepX == newX && stepY == newY) {
            moveDirection = -1;
            if (units[gx].turnOffset == 0) {
                // This is set only once. Java % keeps the dividend's sign, so negative remainders
                // are lifted into 0..42908.
                units[gx].turnOffset = (endAngle - units[gx].angle) % 42909;
                if (units[gx].turnOffset < 0)
                    units[gx].turnOffset += 42909;
            }
            units[gx].angle = endAngle;
        } else
            moveDirection = computeAimAngle(newX - oldX, oldY - newY);

        // The unit settles after arriving with at least 250 ticks since launch, or after 375 ticks
        // whether it arrived or not.
        if ((stepX == newX && stepY == newY && (gameTime - lastLaunchTick) >= 250)
                || (gameTime - lastLaunchTick) >= 375) {
            if (units[gx].turnOffset == 0) {
                units[gx].turnOffset = (endAngle - units[gx].angle) % 42909;
                if (units[gx].turnOffset < 0)
                    units[gx].turnOffset += 42909;
            }
            units[gx].angle = endAngle;
            units[gx].state = 3;
            focusUnit = -1;
        }
    }

    private static void updateQueue() {
        int last = -1;

        blockedFlag = false;
        bonusShown = false;
        chosenAction = -1;
        nearestDist = 0;

        int slot = findFurthestSlot();
        if (slot < 0)
            return;

        int i = slot;

        // Lanes are visited cyclically from the furthest one, so last is always the lane handled
        // just before this one.
        for (int ch = 0; ch < 3; ch++) {
            int head = laneHeads[i];
            if (head >= 0 && head < 120) {
                int accel = computeBonus(i, head, -1);
                int delta = frameDelta * accel;
                units[head].power = accel;
                int advanced = advanceLane(i, delta);
                if ((gameMode == 2 || gameMode == 3) && last >= 0 && laneHeads[last] >= 0) {
                    int tail = head;
                    for (int t = head; t >= 0; t = units[t].next)
                        tail = t;
                    if (canChain(tail, laneHeads[last])) {
                        int prev = laneHeads[last];
                        // Copy next before removeAt, because removeHead clears units[prev].next to
                        // -1. The previous lane's units behind its head move onto this tail, its
                        // head is removed, and that lane is marked empty.
                        units[tail].next = units[prev].next;
                        removeAt(last, 0);
                        laneHeads[last] = -1;
                        units[tail].chained = true;
                    }
                }

                // In mode 2, a lane within 4 cells (262144 = 4 << 16) of alertThreshold raises the
                // alert. alertTime is armed once, and chosenAction keeps the furthest such lane.
                if (advanced > alertThreshold - 262144 && gameMode == 2) {
                    bonusShown = true;
                    if (alertTime == 0)
                        alertTime = gameTime + 100;
                    if (advanced > nearestDist) {
                        nearestDist = advanced;
                        chosenAction = i;
                    }
                }
                last = i;
            }
            i = (i + 1) % 3;
        }

        // Type-10 units cycle frames 123..128, one step per 100 ticks. bonusUntil is rearmed only
        // while such a unit exists, so the timer stops when none is left.
        if (bonusUntil != 0 && gameTime >= bonusUntil) {
            bonusUntil = 0;
            for (int j = 0; j < 120; j++) {
                if (units[j].unitType == 10) {
                    if (units[j].frame == 128)
                        units[j].frame = 123;
                    else
                        units[j].frame++;
                    bonusUntil = gameTime + 100;
                }
            }
        }

        updateDelayedUnits();

        if (gameMode == 2 && blockedFlag)
            setGameState(3);
    }

    private static void setUnitType(int idx, int type) {
        units[idx].unitType = type;
        switch (type) {
        case 10:
            units[idx].frame = 123;
            bonusUntil = gameTime + 100;
            break;
        case 11:
            units[idx].frame = 40;
            break;
        case 7:
            units[idx].frame = 10;
            break;
        default:
            units[idx].frame = 3 + type;
            actionAvailable[type]++;
            break;
        }
    }

    private static int countActive() {
        int n = 0;
        for (int i = 0; i < 120; i++)
            if (units[i].active)
                n++;
        return n;
    }

    /**
     * Places a unit in the first inactive slot. With pos 0 and no append it becomes the new head
     * at the old head's position. With append it goes after the pos-th unit, otherwise it becomes
     * the pos-th unit. Returns -1 if the lane is too short or no slot is free.
     */
    private static int spawnUnit(int idx, int pos, int type, boolean append, boolean force) {
        int free = 0;
        while (free < 120) {
            if (units[free].active) {
                free++;
                continue;
            }

            int chain = laneHeads[idx];

            if (pos != 0 || append) {

                int prev = chain;
                int n = (append ? pos : (pos - 1));
                for (int i = 0; i < n; i++) {
                    if (prev < 0)
                        return -1;
                    prev = units[prev].next;
                }

                if (prev >= 0) {
                    int old = units[prev].next;
                    units[prev].next = free;
                    units[free].next = old;
                    units[free].chained = false;
                    units[free].power = units[prev].power;
                    units[free].angle = 0;
                    units[free].turnOffset = nextPositiveRandom() % 85818;

                    // Appending moves the chained flag from prev onto the new unit.
                    if (append) {
                        if (units[prev].chained) {
                            units[prev].chained = false;
                            units[free].chained = true;
                        }
                    } else {
                        if (old >= 0) {
                            units[free].angle = units[old].angle - 27306;
                            units[free].power = units[old].power;
                        }
                        if (units[prev].chained) {
                            units[prev].chained = true;
                            units[free].chained = false;
                        }
                    }
                }
            } else {
                if (chain >= 0) {
                    units[free].posX = units[chain].posX;
                    units[free].posY = units[chain].posY;
                }
                units[free].next = chain;
                units[free].chained = false;
                units[free].phase = 0;
                units[free].angle = 0;
                units[free].turnOffset = 0;
                laneHeads[idx] = free;
            }
            units[free].state = 0;
            units[free].active = true;
            units[free].phase = 0;
            units[free].unitType = type;
            setUnitType(free, type);
            break;
        }

        // At 110 or more active units fireHeld is set and -1 is returned, yet the unit just placed
        // stays active. removeAt clears fireHeld only below 95.
        if (countActive() >= 110) {
            fireHeld = true;
            return -1;
        }

        if (free >= 120)
            return -1;
        return free;
    }

    private static void removeHead(int idx) {

        int h = laneHeads[idx];
        int ince = units[h].unitType;

        laneHeads[idx] = units[h].next;
        units[h].power = 0;
        units[h].next = -1;
        // Removed units stay active. State 6 and removeTime hold them for 66 ticks of removal
        // frames.
        units[h].state = 6;

        units[h].frame = 39;
        units[h].removeTime = gameTime + 66;

        if (h == focusUnit) {
            int nx = units[h].next;
            if (nx >= 0)
                units[nx].state = 3;
            focusUnit = -1;
        }
        // Types 0..6 are counted in actionAvailable by setUnitType, and removal keeps that count
        // in step.
        if ((ince >= 0) && (ince <= 6)) {
            actionAvailable[ince]--;
        } else if (units[h].unitType == 7) {
            if (gameMode == 2) {
                queueSweepEvent(units[h].posX, units[h].posY);
            }
            if (gameMode != 4) {
                playSoundEffect(14, 1);
            }
        }
    }

    private static void removeNext(int prev) {
        int cur = units[prev].next;

        units[prev].next = units[cur].next;
        // prev keeps its chained flag only while something still follows it.
        units[prev].chained = units[cur].next >= 0;
        if (cur == focusUnit) {
            // After a leftward launch the unit behind the removed one takes state 3; otherwise
            // prev does.
            int nx = launchLeft ? units[cur].next : prev;
            if (nx >= 0)
                units[nx].state = 3;
            focusUnit = -1;
        }

        if (cur >= 0) {
            units[cur].power = 0;
            units[cur].next = -1;
            units[cur].state = 6;

            units[cur].frame = 39;
            if ((units[cur].unitType >= 0) && (units[cur].unitType <= 6)) {
                units[cur].frame = 24 + 3 * units[cur].unitType;
            }

            units[cur].removeTime = gameTime + 66;
            if ((units[cur].unitType >= 0) && (units[cur].unitType <= 6)) {
                actionAvailable[units[cur].unitType]--;
            } else if (units[cur].unitType == 7) {
                queueSweepEvent(units[cur].posX, units[cur].posY);
            }

            scoreValue++;
            crashed = true;
        }
    }

    private static void removeAt(int idx, int pos) {
        if (pos == 0) {
            removeHead(idx);
        } else {
            int cur, h;
            h = cur = laneHeads[idx];

            // Stops on the unit before position pos, which removeNext needs as prev.
            for (int i = 0; i < pos - 1 && cur >= 0; i++)
                cur = units[cur].next;

            if (cur >= 0) {
                removeNext(cur);
                // A type-7 unit left last in its lane is removed as well. Otherwise the head's
                // power rises by half, e.g. 200 to 300.
                if ((units[cur].unitType == 7) && (units[cur].next < 0))
                    removeHead(idx);
                else if (units[cur].next >= 0)
                    units[h].power = units[h].power * 3 / 2;   //speed up the chain
            }
        }

        if (fireHeld && countActive() < 95)
            fireHeld = false;
    }

    private static boolean sameKind(int kind1, int kind2) {
        // Checked first, so type 7 never matches, even against the wildcard type 10.
        if (kind1 == 7 || kind2 == 7)
            return false;
        if (kind1 == 10 || kind2 == 10)
            return true;
        return kind1 == kind2;
    }

    /**
     * Finds the run of same-kind neighbours containing cur and passes it to addUnit when it is at
     * least 3 long. A run breaks at a kind change, at a unit in state 1 or 2, or at a chained link
     * that canChain rejects. start is the run's position counted from the head.
     */
    private static boolean tryMerge(int idx, int cur, boolean after) {
        boolean found = false;
        int run = 1, pos = 0, start = 0;

        int h = laneHeads[idx];
        if (cur == h)
            found = true;

        if (h < 0)
            return false;

        int nx;
        for (int i = h; i >= 0; i = nx) {
            if (i == cur)
                found = true;

            nx = units[i].next;
            if (nx < 0)
                break;

            if (!sameKind(units[i].unitType, units[nx].unitType)
                    || (units[i].state >= 1 && units[i].state < 3)
                    || (units[i].chained && !canChain(i, nx))) {
                if (found)
                    break;
                start = pos + 1;
                run = 1;
            } else {
                run++;
            }
            pos++;
        }

        if (found && run >= 3) {
            addUnit(idx, start, run, after, units[cur].posX, units[cur].posY);
            return true;
        }

        comboCount3 = 0;
        missCount2 = 1;
        return false;
    }

    private static int pickRandomIndex() {
        int valid = 0, idx = 0;

        // A valid lastChoice is repeated with chance boardRowLimit/1000. Otherwise up to 10 draws
        // pick a flagged column, redrawing while the pick equals lastChoice and another flagged
        // column exists.
        if (lastChoice == -1
                || ((nextPositiveRandom() % 1000) >= boardRowLimit))
            for (int i = 0; i < 10; i++) {
                int rnd = 0;
                for (int j = 0; j < 12; j++)
                    if (columnFlags[j] != 0) {
                        if (j != lastChoice)
                            valid = 1;
                        rnd += 1000;
                    }
                // This avoids % 0 when no column is flagged; the scan then finds nothing and idx
                // ends at 12.
                if (rnd == 0)
                    rnd = 1;
                int r = nextPositiveRandom() % rnd;
                for (idx = 0, rnd = 0; idx < 12; idx++)
                    if (columnFlags[idx] != 0 && r <= (rnd += 1000))
                        break;
                if ((valid == 0 || idx != lastChoice))
                    break;
            }
        else
            return lastChoice; // return last index

        lastChoice = idx;
        return idx;
    }

    private static boolean allLanesEmpty() {
        for (int i = 0; i < 3; i++)
            if (laneHeads[i] >= 0)
                return false;

        return true;
    }

    private static boolean canChain(int cur, int head) {

        // Both angles must be positive, and cur may trail head by at most 27306.
        return (units[cur].angle > 0) && (units[head].angle > 0)
                && ((units[cur].angle - units[head].angle) >= -27306);
    }

    /**
     * Resets the player and camera state.
     */
    private static void resetGame() {
        initGameState();
    }

    private static void initGameState() {
        cameraTarget = 0;
        groundY = 685268;
        levelTimer = 0;
        menuState = 2;
        nextAttackTime = 0;
        minX = 0;
        // The board spans 15 cells in 16.16 fixed point, and cameraBase is its middle at 7.5
        // cells.
        maxX = 15 << 16;
        cameraBase = (15 << 16) / 2;
        moving = false;
        layoutRight = 0;
        edgeHit = false;

        if (difficulty == 3) {
            speedSetting = 246;
        } else if (difficulty == 2) {
            speedSetting = 380;
        } else {
            speedSetting = 150;
        }

    }

    /**
     * Takes column indices 0..14. A start of 15 or more falls back to 0, and an end before the
     * start or past 14 becomes 14. The right bound uses maxX_+1 so the last column is included,
     * and board edges are inset by a quarter cell (16384).
     */
    private static void setBounds(int minX_, int maxX_) {
        minX_ = (minX_ < 0) ? 0 : minX_;
        minX_ = (minX_ >= 15) ? (0) : minX_;
        maxX_ = (maxX_ < minX_) ? (15 - 1) : maxX_;
        maxX_ = (maxX_ >= 15) ? (15 - 1) : maxX_;
        int newCapX;

        minX = minX_ << 16;
        maxX = (maxX_ + 1) << 16;
        if (minX_ == 0) minX += 16384;
        if (maxX_ == 14) maxX -= 16384;

        // Clamp by screen
        cameraMin = minX - 16384;
        cameraMax = maxX + 16384;
        // 480597 is one screen width, 176 px at 24 px per cell. cameraMin/cameraMax bound the
        // camera's left edge, and a span narrower than the screen is padded equally on both sides.
        // Columns 0..14 give a left edge of 0..502443. For columns 5..7 both limits land near
        // 185686, so the camera stays put.
        newCapX = 480597 - (cameraMax - cameraMin);
        newCapX >>= 1;
        if (newCapX < 0) newCapX = 0;
        cameraMin -= newCapX;
        cameraMax += (newCapX - 480597);
    }

    private static void setCenterX(int centerX) {
        centerX = (centerX < 0) ? 0 : centerX;
        centerX = (centerX > 15 - 1) ? 15 - 1 : centerX;
        // Adds half a cell (32768) so the centre is the middle of the column.
        cameraBase = (centerX << 16) + 32768;
    }

    private static void updatePlayerPosition() {
        int joy_h = 0;
        int desiredX = cameraX;

        int deltaTime = frameDelta;


        if (gameMode == 4 || gameMode == 5) {
            int offset;
            int range = maxX - minX;

            // Pixel margins keep the target away from the screen edges; a board no wider than one
            // screen needs none.
            if (range <= 480597) {
                offset = 0;
            } else if (range < 720895) {
                offset = 14;
            } else if (range < 1201492) {
                offset = 22;
            } else {
                offset = 44;
            }

            if (followIndex < 0) {
                int targetx = (levelData[331] << 16) + 2550;
                // d is the target's screen x in pixels, at 24 px per cell.
                int d = ((targetx * 24) >> 16) - ((cameraX * 24) >> 16);
                if ((d > offset >> 1 && d < 176 - (offset >> 1))
                        // The camera is already at the left edge
                        || (cameraX <= cameraMin + 4096 && d < 176)
                        // The camera is already at the right edge
                        || (cameraX >= cameraMax - 4096 && d > 176)) {
                    desiredX = cameraX;
                    keepCamera();
                } else {   // The camera recentres on the target
                    // Subtracting half a screen (240298, 88 px) puts the target in the middle.
                    desiredX = targetx - 240298;
                    edgeHit = true;
                }
            } else {
                boolean ok;
                int focus = laneHeads[followIndex];
                if (focus >= 0) {
                    int targetx = units[focus].posX;
                    int d = (((targetx * 24) >> 16) - ((cameraX * 24) >> 16));
                    ok = (d >= offset && d <= 176 - offset);
                    // Once following starts, it continues until the target is back in the middle
                    // band of 58..118 px.
                    if (ok && ((d >= 58 && d <= 118) || !edgeHit)) {
                        edgeHit = false;
                    } else {
                        desiredX = targetx - 240298;  // The camera follows the chain
                        edgeHit = true;
                    }
                }
            }
            int diff = desiredX - cameraX;
            // The move is capped at 4 cells (262144) per frame in each direction.
            if (diff > 262144) {
                diff = 262144;
                desiredX = (cameraX + diff);
            }
            if (diff < -262144) {
                diff = 262144;
                desiredX = (cameraX - diff);
            }
            scrollTo(desiredX, true);
        }

        if (gameMode == 2 || gameMode == 7) {

            if (menuState != 2 && gameTime > nextAttackTime) {
                if (!armed && !attackPending) {
                    resetPlayer();
                }
            }


            if (isKeyDown(131087) || isKeyDown(131089)) {
                // hitCount4 restarts at -260 on release. The speed stays 150 for the first 660
                // ticks of holding, is 300 until 860, and is 420 after that.
                int acc = (150 * (hitCount4 / 200));
                if (acc > 420) acc = 420;
                if (acc < 150) acc = 150;
                if (isKeyDown(131087)) { // LEFT
                    joy_h = -acc;
                } else {
                    joy_h = acc;
                }
                joy_h = deltaTime * joy_h;
                hitCount4 += deltaTime;
                moving = true;
                steering = true;
            } else {
                hitCount4 = -260;
                steering = false;
            }

            cameraTarget += joy_h;
            if (cameraTarget < minX) cameraTarget = minX;
            if (cameraTarget > maxX) cameraTarget = maxX;
            int ncx = cameraTarget - 240298;
            scrollTo(ncx, false);
        }

    }

    private static void scrollTo(int target, boolean snap) {

        if (target == cameraX)
            return;

        int step = 12;

        if (snap) {
            step = 24;
        }

        if (target > cameraMax)
            target = cameraMax;

        if (target < cameraMin)
            target = cameraMin;

        layoutRight += frameDelta;
        while (layoutRight > 0) {
            // Precedence makes this (cameraX*31 + target) >> 5, so each pass closes 1/32 of the
            // gap. There is one pass per 12 ticks of frameDelta, or per 24 with snap, and
            // layoutRight carries the remainder.
            cameraX = cameraX * 31 + target >> 5;
            layoutRight -= step;
        }
    }

    private static boolean isPathClear(int screenX, int screenY, int aimedId) {
        for (int ch = 0; ch < 3; ch++) {
            int idx = laneHeads[ch];
            while (idx >= 0) {
                // Another free unit blocks the path when its posX is within 13653 (about 5 px) of
                // screenX and posY - 13653 exceeds screenY.
                if ((idx != aimedId) && isFree(idx)
                        && (units[idx].posX - 13653) < screenX
                        && (units[idx].posX + 13653) > screenX
                        && (units[idx].posY - 13653) > screenY) {
                    return false;
                }
                idx = units[idx].next;
            }
        }
        return true;
    }

    /**
     * Returns the free unit whose width overlaps [targetMinY, ttl) and whose path is clear,
     * preferring the smallest posX and then the largest posY, or -1. aimedX starts beyond any
     * possible candidate.
     */
    private static int findNearestUnit(int targetMinY, int ttl) {
        int aimedId = -1;
        int aimedX = ttl + 27306;
        int aimedY = 0;
        for (int ch = 0; ch < 3; ch++) {
            int idx = laneHeads[ch];
            while (idx >= 0) {
                if (isFree(idx)) {
                    int iniX = targetMinY;
                    if ((units[idx].posX - 13653) > iniX) {
                        iniX = units[idx].posX - 13653;
                    }
                    if ((units[idx].posX + 13653) >= targetMinY
                            && (units[idx].posX - 13653) < ttl
                            && isPathClear(iniX, units[idx].posY + 13653, idx)) {
                        if (units[idx].posX < aimedX) {
                            aimedX = units[idx].posX;
                            aimedY = units[idx].posY;
                            aimedId = idx;
                        } else if (units[idx].posX == aimedX && units[idx].posY > aimedY) {
                            aimedY = units[idx].posY;
                            aimedId = idx;
                        }
                    }
                }
                idx = units[idx].next;
            }
        }
        return aimedId;
    }

    private static void drawTargetMarker(int goalxpos) {
        int startY = 0;
        // Both bounds are cameraTarget, so only units straddling that x qualify.
        int aimedId = findNearestUnit(cameraTarget, cameraTarget);
        if (aimedId >= 0) {
            // Converts the unit's y to pixels, 51 px higher; the dashes stop there.
            int aimedY = ((units[aimedId].posY * 24) >> 16) - 56 + 5;
            startY = aimedY;
        }
        screenGraphics.setColor(0xffffff);
        // 1x2 px dashes every 48 px rise by up to 49 px over each 1000 ticks. For example, at
        // gameTime % 1000 = 500 with no aimed unit they are drawn at y 160, 112, 64 and 16.
        int y = (200 - 15) - ((gameTime % 1000) / (1000 / 50));
        while (y > startY) {
            screenGraphics.fillRect(goalxpos, y, 1, 2);
            y -= 48;

        }
    }

}
