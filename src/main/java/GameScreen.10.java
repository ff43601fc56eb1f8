import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that keeps all game state in static fields and runs a frame-timed state machine
 * keyed by state.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] palette;
    public static int bufferIndex;
    public static int chunkCount;
    public static final byte[] chunkTRNS;
    public static final byte[] chunkIEND;
    public static final byte[] chunkIDAT;
    public static int imageCount;
    public static Image[] frameImages = new Image[719];
    public static Font font = Font.getFont(0, 0, 8);
    public static int paintColor;
    public static int currentSound = -1;
    public static int pendingSound = -1;
    public static int tickCount;
    public static int clockTime;
    public static int frameDelta;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKeys;
    public static byte[] settings;
    public static DataInputStream resourceStream;
    public static String[] strings = new String[96];
    public static Graphics graphics;
    public static boolean running;
    public static ByteArrayOutputStream recordBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream recordInput;
    public static DataInputStream recordReader;
    public static boolean frameUpdated;
    public static boolean fullRedraw;
    public static int loadIndex;
    public static int loadTotal;
    public static int soundVolume;
    public static int musicVolume;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static String[] texts = new String[140];
    public static int hintBoxX;
    public static int hintBoxY;
    public static int hintBoxWidth;
    public static int hintBoxHeight;
    public static int viewX;
    public static int viewY;
    public static int viewZ;
    public static int viewAngle;
    public static int horizonY;
    public static int roadWidth;
    public static int roadCurve;
    public static int roadOffset;
    public static int scrollSpeed;
    public static byte[] levelData;
    public static int runStartTick;
    public static int loadProgress;
    public static int loadTarget;
    public static boolean inputLocked;
    public static int spawnX;
    public static int spawnY;
    public static int spawnZ;
    public static int spawnTimer;
    public static int spawnInterval;
    public static int spawnCount;
    public static int waveIndex;
    public static int waveTimer;
    public static int waveSize;
    public static int waveCount;
    public static Unit[] units;
    public static int[] slotUnits;
    public static int targetX;
    public static int targetY;
    public static int targetZ;
    public static int aimX;
    public static int aimY;
    public static int aimRadius;
    public static int aimTimer;
    public static int aimState;
    public static int cameraTarget;
    public static int boostMode;
    public static int boostEndTime;
    public static int minX;
    public static int maxX;
    public static int cameraHeight;
    public static int cameraPitch;
    public static int cameraRoll;
    public static boolean steeringLocked;
    public static boolean moving;
    public static boolean edgeHit;
    public static int flashTimer;
    public static int flashColor;
    public static int popupX;
    public static int popupY;
    public static int popupValue;
    public static int popupTimer;
    public static int skyOffset;
    public static int skyScroll;
    public static int groundScroll;
    public static int treeScroll;
    public static int cloudOffset;
    public static int windSpeed;
    public static int windTimer;
    public static int gustStrength;
    public static int lastKill;
    public static int killStreak;
    public static Unit activeUnit;
    public static boolean armed;
    public static int level;
    public static String currentMessage;
    public static String hintLine;
    public static int messageId;
    public static int messageEndTime;
    public static int messageStartTime;
    public static int hintStep;
    public static int hintEndTime;
    public static int hintCount;
    public static boolean gameOver;
    public static int score;
    public static int stage;
    public static int difficulty;
    public static int loadedDifficulty;
    public static int state;
    public static int levelCount;
    public static int nextState;
    public static int stateTimer;
    public static int catchCount;
    public static int sessionScore;
    public static int missCount;
    public static int comboCount;
    public static int bestCombo;
    public static int bonusCount;
    public static int timeBonus;
    public static int distance;
    public static int lives;
    public static int shotsFired;
    public static int shotsHit;
    public static int trackCenter;
    public static int cameraMin;
    public static int cameraMax;
    public static boolean scrollActive;
    public static int catchLine;
    public static int warningTimer;
    public static int warningCount;
    public static int nextCheck;
    public static int targetSlot;
    public static int scorePanelY;
    public static int scorePanelTimer;
    public static int scorePanelStep;
    public static boolean hideScorePanel;
    public static int spawnLine;
    public static int stateDeadline;
    public static int slideEnd;
    public static boolean bonusAwarded;
    public static boolean playerDied;
    public static int layoutA;
    public static int layoutB;
    public static int layoutC;
    public static int layoutD;
    public static boolean spritesA;
    public static boolean spritesB;
    public static boolean spritesC;
    public static int levelTime;
    public static int levelTimeDelta;
    public static int stateStart;
    public static boolean justEntered;

    static {
        // PNG chunk type tags, as ASCII bytes.
        chunkTRNS = "tRNS".getBytes();
        chunkIEND = "IEND".getBytes();
        chunkIDAT = "IDAT".getBytes();
    }

    private static void advanceHint() {
        // Moves forward at most one step per 300 ms of clockTime. The sound chosen depends on how
        // many steps are left.
        if (clockTime > hintEndTime && hintStep < hintCount - 2) {
            hintStep++;
            hintEndTime = clockTime + 300;
            if (hintStep == hintCount - 2) {
                playSoundEffect(28, 1);
            } else if (hintStep == hintCount - 3) {
                playSoundEffect(27, 1);
            } else if (hintStep == hintCount - 4) {
                playSoundEffect(26, 1);
            } else {
                playSoundEffect(25, 1);
            }
            // Reaching hintCount - 2 jumps straight to hintCount - 1, which makes the guard above
            // false, so the final cue (sound 28) plays once and the hint stops advancing.
            if (hintStep == hintCount - 2) {
                hintStep++;
            }
        }
    }

    private static void drawMessage() {
        if (currentMessage != null) {
            if (messageId == 92) {
                int barY = 55;
                // Holds the bar at y 55 for 3000 ms, then slides it up 165 px over the next 3000
                // ms, ending at y -110 at 6000 ms.
                if (clockTime - messageStartTime > 3000) {
                    barY = 55 - (clockTime - messageStartTime - 3000) * 165 / 3000;
                }
                paintColor = 0;
                graphics.setColor(16772570);
                drawWrappedText(0, 11, barY, 0);
                return;
            }
            if (messageId == 79 && hintCount != 0) {
                int boxLeft = hintBoxX;
                int boxTop = hintBoxY;
                int boxW = hintBoxWidth;
                int boxH = hintBoxHeight;
                drawTextLine(currentMessage, boxW + 8, boxTop - 19, true);
                // The box grows over its first 600 ms. At 300 ms it is half its full height.
                if (messageStartTime + 600 > clockTime) {
                    boxH = boxH * (clockTime - messageStartTime) / 600;
                }
                graphics.setColor(2578572);
                graphics.fillRect(boxLeft, boxTop, boxW, boxH);
                boxTop -= 2;
                boxH += 4;
                // The border rectangles start 2 px above the box, and the clip hides their top row
                // so only the sides and bottom show.
                setClipRect(0, boxTop + 1, 176, 220 - boxTop);
                graphics.setColor(9133628);
                graphics.drawRect(boxLeft, boxTop, boxW - 1, boxH - 1);
                graphics.setColor(12610593);
                graphics.drawRect(boxLeft + 1, boxTop, boxW - 3, boxH - 2);
                graphics.setColor(16753987);
                graphics.drawRect(boxLeft + 2, boxTop, boxW - 5, boxH - 3);
                graphics.setColor(9133628);
                graphics.drawRect(boxLeft + 3, boxTop, boxW - 7, boxH - 4);
                setClipRect(0, 0, 176, 220);
                graphics.setColor(16772570);
                // Text appears only after the 600 ms grow-in has finished.
                if (messageStartTime + 600 < clockTime) {
                    int textBottom;
                    // Centres one line of style 1024 text between the box bottom and y 208.
                    int textY = (textBottom = boxTop + boxH) + (208 - textBottom - getFontHeight(1024) >> 1);
                    graphics.setColor(16772570);
                    paintColor = 4609658;
                    drawStyledText(1024, strings[42], 88, textY, 17);
                    setClipRect(hintBoxX + 3, hintBoxY, boxW - 6, boxH - 3);
                    int lineH = getFontHeight(0);
                    // Centres hintCount + 1 line heights vertically in the box.
                    int lineY = hintBoxY + (boxH - (hintCount + 1) * lineH >> 1);
                    String line = "";
                    int lineStart = 1;
                    int len = hintLine.length();
                    int skipped = 0;
                    int shown = 0;
                    // Reveal the hint text line by line; empty lines add half a line of spacing
                    while (shown <= hintStep) {
                        for (int idx = lineStart; idx < len; idx++) {
                            if (hintLine.charAt(idx) == '\n' || idx == len - 1) {
                                line = hintLine.substring(lineStart, idx);
                                lineStart = idx + 1;
                                break;
                            }
                        }
                        // Draws a line only once enough leading lines have been passed: with
                        // hintCount 3, 4 or 5 the first 1, 2 or 3 lines are passed over, with 2
                        // the first 4, and with any other count none. A blank line that is drawn
                        // adds half a line of space and leaves the skip count unchanged.
                        if (skipped >= 4 || hintCount != 2 && (hintCount != 3 || skipped < 1) && (hintCount != 4 || skipped < 2) && (hintCount != 5 || skipped < 3)) {
                            if (line.length() > 0) {
                                drawStyledText(0, line, 88, lineY, 17);
                                lineY += lineH;
                                shown++;
                            } else {
                                lineY += lineH >> 1;
                                skipped--;
                            }
                        }
                        skipped++;
                    }
                    setClipRect(0, 0, 176, 220);
                    return;
                }
                return;
            }
            drawTextLine(currentMessage, 0, 73, true);
        }
    }

    private static void initLayout() {
        layoutA = 460;
        layoutB = 456;
        layoutC = 446;
        layoutD = 382;
        levelTime = 0;
        levelTimeDelta = 0;
        initPlayer();
        initTrack();
        spritesA = false;
        spritesB = false;
        spritesC = false;
        state = 0;
        levelCount = settings[4];
        if (levelCount < 0) {
            levelCount = 0;
        }
        byte levelByte;
        // A stored level of 0 also sets settings[6] before the level is clamped to 1..30.
        if ((levelByte = settings[3]) == 0) {
            settings[6] = (byte) 1;
        }
        if (levelByte < 1) {
            levelByte = (byte) 1;
        }
        if (levelByte > 30) {
            levelByte = (byte) 30;
        }
        // Makes sure the next applyLevelTheme call reloads the theme for the decoded difficulty.
        loadedDifficulty = -1;
        // Levels 1-10 give difficulty 1, 11-20 give 2, and 21-30 give 3. Level 23 gives difficulty
        // 3, stage 3.
        difficulty = (levelByte + 9) / 10;
        stage = 1 + (levelByte - 1) % 10;
        initUnits();
        resetStats();
        cameraMin = 0;
        cameraMax = 502443;
        if (cameraMin > 251222) {
            cameraMin = 251222;
            cameraMax = 251222;
        }
    }

    private static void resetStats() {
        warningCount = 0;
        warningTimer = 0;
        timeBonus = 0;
        distance = 0;
        bonusCount = 0;
        bestCombo = 0;
        comboCount = 0;
        catchCount = 0;
        missCount = 0;
        lives = 2;
        score = 0;
        shotsFired = 0;
        shotsHit = 0;
        scrollActive = false;
        armed = false;
        stateTimer = 0;
        bonusAwarded = false;
        killStreak = 0;
        lastKill = 0;
        targetSlot = -1;
        scorePanelY = 0;
        scorePanelTimer = 0;
        hideScorePanel = false;
        scorePanelStep = 0;
        levelTime = 0;
        levelTimeDelta = 0;
    }

    private static void playIntro() {
        loadSpriteSheet(2);
        loadFrameGroup(1);
        spritesA = true;
    }

    private static void playMenu() {
        loadSoundGroup(1);
        spritesB = true;
    }

    private static void applyLevelTheme() {
        // Shared sprite and sound groups load only once, guarded by their flags. The theme group
        // reloads only when the difficulty differs from the last one loaded. A difficulty outside
        // 1..3 keeps the current layout values and loads no theme group.
        if (difficulty != loadedDifficulty) {
            loadProgress = 0;
            if (!spritesA) {
                playIntro();
            }
            if (!spritesB) {
                playMenu();
            }
            if (!spritesC) {
                loadFrameGroup(4);
                spritesC = true;
            }
            if (difficulty == 3) {
                layoutA = 245;
                layoutB = 241;
                layoutC = 231;
                layoutD = 167;
                loadFrameGroup(3);
            } else if (difficulty == 2) {
                layoutA = 379;
                layoutB = 375;
                layoutC = 365;
                layoutD = 301;
                loadFrameGroup(5);
            } else if (difficulty == 1) {
                layoutA = 460;
                layoutB = 456;
                layoutC = 446;
                layoutD = 382;
                loadFrameGroup(6);
            }
            loadedDifficulty = difficulty;
            initGameState();
            setThresholdByLevel();
        }
        // Always cleared at the end, even when nothing was loaded.
        loadProgress = -1;
    }

    private static void saveGame(int levelNum, int levelIndex) {
        settings[5] = (byte) 1;
        try {
            // Stores the level in the form initLayout decodes. With levelNum 2 and levelIndex 4 it
            // stores 14, which decodes to difficulty 2, stage 4. With levelIndex 11 (after stage
            // 10) it stores levelNum * 10 + 1, which decodes to the next difficulty at stage 1.
            // The record below uses the same carry.
            settings[3] = (byte) ((levelNum - 1) * 10 + levelIndex);
            saveOptions();
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
            // Fields must be read back in this same order (difficulty, stage, score, lives,
            // distance) by loadGame.
            recordWriter.writeInt(levelNum + (levelIndex - 1) / 10);
            recordWriter.writeInt(1 + (levelIndex - 1) % 10);
            recordWriter.writeInt(score);
            recordWriter.writeInt(lives);
            recordWriter.writeInt(distance);
            byte[] recordBytes = recordBuffer.toByteArray();
            recordBuffer = null;
            recordWriter = null;
            writeRecord("savegame", recordBytes);
        } catch (Exception ex) {
        }
        updateAudioFlag();
    }

    private static boolean loadGame() {
        byte[] recordBytes;
        if ((recordBytes = readRecord("savegame")) != null) {
            try {
                recordInput = new ByteArrayInputStream(recordBytes);
                recordReader = new DataInputStream(recordInput);
                // Reads must match the write order in saveGame.
                difficulty = recordReader.readInt();
                stage = recordReader.readInt();
                score = recordReader.readInt();
                lives = recordReader.readInt();
                distance = recordReader.readInt();
                recordInput = null;
                recordReader = null;
                return true;
            } catch (Exception ex) {
            }
        }
        // A missing or unreadable record leaves fresh stats and reports false. A read that fails
        // partway can leave difficulty or stage already overwritten.
        resetStats();
        return false;
    }

    private static void clearSaveFlag() {
        settings[5] = (byte) 0;
        updateAudioFlag();
        saveOptions();
    }

    private static void setLevelSetting(int levelValue) {
        settings[4] = (byte) levelValue;
        levelCount = levelValue;
        applyLevelSetting();
        saveOptions();
    }

    private static void startRun() {
        // Forcing state 0 first guarantees that setState(9) below runs its entry action even if
        // the previous run ended in state 9.
        setState(0);
        trackCenter = 251222;
        runStartTick = tickCount;
        levelTime = 0;
        levelTimeDelta = 0;
        gameOver = false;
        fullRedraw = true;
        stateTimer = 0;
        clearMessage();
        initEffects();
        initScenery();
        initParticles();
        initEnemies();
        initPlayerState();
        initHud();
        initLanes();
        if (difficulty != loadedDifficulty) {
            applyLevelTheme();
        }
        setState(9);
    }

    private static void endRun() {
        releaseScenery();
        releaseEffects();
        releaseParticles();
        releaseLanes();
        // Forces the theme to be reloaded at the start of the next run.
        loadedDifficulty = -1;
    }

    private static void markGameOver() {
        gameOver = true;
    }

    private static void handleKeyPress(int keys) {
        // In state 2, attack and shot keys can both fire in the same call. The exit key is checked
        // in every state.
        if (state == 2) {
            if (matchKey(keys, 262163)) {
                triggerAttack();
            }
            if (matchKey(keys, 131095)) {
                fireShot();
            }
            if (matchKey(keys, 43)) {
                exitGame();
            }
            return;
        }
        if (state == 5) {
            // In state 5 the exit key takes priority over clearing the message.
            if (matchKey(keys, 43)) {
                exitGame();
            } else if (matchKey(keys, 262151)) {
                clearMessage();
            }
            return;
        }
        if (matchKey(keys, 43)) {
            exitGame();
        }
    }

    private static void handleMoveKey(int keys) {
        // Steering moves cameraTarget by 5460 per key, only in states 2 and 7 and only while
        // steering is not locked.
        if ((state == 2 || state == 7) && !steeringLocked) {
            if (matchKey(keys, 131087)) {
                cameraTarget -= 5460;
            }
            if (matchKey(keys, 131089)) {
                cameraTarget += 5460;
            }
        }
    }

    private static void setNextState(int nextStateId, int delay) {
        // The deadline is relative to levelTime. A deadline that lands exactly on 0 reads as "none
        // pending" and never fires.
        stateTimer = levelTime + delay;
        nextState = nextStateId;
    }

    private static void setState(int stateId) {
        // Re-entering the current state is a no-op, so its entry actions never run twice in a row.
        if (state == stateId) {
            return;
        }
        switch (stateId) {
            case 1:
                stateDeadline = levelTime + 500;
                updateTimers();
                inputLocked = false;
                stateStart = levelTime;
                justEntered = true;
                break;
            case 3:
                showMessage(80, 10000);
                // Sets a 500 timer on every live unit. Assumes units holds at least 120 entries.
                for (int i = 0; i < 120; i++) {
                    if (units[i].alive) {
                        units[i].timer = 500;
                    }
                }
                lives--;
                playerDied = true;
                resetParticleTimers();
                clearTargets();
                scrollActive = false;
                break;
            case 4:
                stopUnits();
                targetSlot = -1;
                clearTargets();
                scrollActive = false;
                hideScorePanel = false;
                edgeHit = false;
                break;
            case 5:
                showMessage(79, 3000);
                resetParticleTimers();
                stopUnits();
                updateTimers();
                break;
            case 6:
                showMessage(81, 3000);
                clearTargets();
                clearSaveFlag();
                break;
            case 7:
                // The ending resets the saved level to 1 and schedules state 11 after 20000 ms.
                settings[3] = (byte) 1;
                saveOptions();
                setNextState(11, 20000);
                showMessage(92, 6000);
                clearSaveFlag();
                level = 1;
                difficulty = 1;
                stage = 1;
                nextCheck = levelTime + 2000;
                cameraMin = 0;
                cameraMax = 0;
                minX = 0;
                maxX = trackCenter + 633360;
                cameraTarget = maxX;
                moving = true;
                cameraPitch = 149;
                sessionScore = 0;
                edgeHit = false;
                break;
            case 8:
            case 10:
                stopUnits();
                slideEnd = levelTime + 500;
                break;
            case 9:
                showLevelIntro(false);
                break;
            case 11:
                slideEnd = levelTime + 3000;
                spawnScorePopup(trackCenter + 240240, 453218, sessionScore, 3000, 93);
                break;
            default:
                break;
        }
        // Assigned last, so entry actions still see the previous state.
        state = stateId;
    }

    private static boolean advanceState() {
        levelTimeDelta = frameDelta;
        // Caps the step at 250 ms so a stall cannot jump timers ahead. A 1 s pause advances
        // levelTime by only 250.
        if (levelTimeDelta > 250) {
            levelTimeDelta = 250;
        }
        levelTime += levelTimeDelta;
        // Time still advances after game over, but no state logic runs and false is returned.
        if (gameOver) {
            return false;
        }
        frameUpdated = true;
        // A stateTimer of 0 means nothing is pending, so the scheduled state fires on the first
        // frame after its deadline and the timer is then cleared.
        if (stateTimer != 0 && levelTime > stateTimer) {
            setState(nextState);
            stateTimer = 0;
        }
        switch (state) {
            case 1:
                if (levelTime > stateDeadline) {
                    setState(2);
                }
                break;
            case 2:
                updateSteering();
                updateUnits();
                updateCamera();
                updateScenery();
                updateParticles();
                updateScorePanel();
                updateEffects();
                updatePopups();
                updateActiveUnit();
                advanceStarScroll(scrollActive);
                if (justEntered && levelTime - stateStart > -1) {
                    justEntered = false;
                }
                break;
            case 3: {
                boolean wasEmpty = allLanesEmpty();
                updateUnits();
                updateActiveUnit();
                updateScenery();
                updateParticles();
                updateEffects();
                updatePopups();
                advanceStarScroll(true);
                // If the last lane has just emptied, the death message is held for 1500 ms more
                // before respawn or game over.
                if (!wasEmpty && allLanesEmpty()) {
                    messageEndTime = levelTime + 1500;
                    break;
                }
                if (isMessageOver()) {
                    // lives was decremented on entering state 3. Starting from 2, the third death
                    // leads to state 6.
                    if (lives < 0) {
                        setState(6);
                        break;
                    }
                    respawnPlayer();
                    setState(2);
                }
                break;
            }
            case 4: {
                updateUnits();
                updateCamera();
                updateScenery();
                updateEffects();
                updateParticles();
                updatePopups();
                int unitIndex;
                // Scores only while the unit is still live (timer non-zero) and past catchLine.
                // Zeroing the timer and clearing the slot below prevents a second award.
                if (targetSlot >= 0 && (unitIndex = slotUnits[targetSlot]) >= 0 && units[unitIndex].depth < catchLine && units[unitIndex].timer != 0) {
                    // Worked example: a gap of 273060 between spawnLine and catchLine gives 500
                    // points.
                    int points = 50 * (spawnLine - catchLine) / 27306;
                    spawnScorePopup(units[unitIndex].x, units[unitIndex].z, points, 1400, 93);
                    score += points;
                    sessionScore += points;
                    units[unitIndex].timer = 0;
                    clearSlot(targetSlot);
                    slotUnits[targetSlot] = -1;
                    setNextState(5, 1500);
                    updateTimers();
                    playSoundEffect(1, 1);
                }
                break;
            }
            case 5:
                if (isMessageOver()) {
                    // Saves the next stage before the slide-out. State 10 increments stage
                    // afterwards so the next intro matches the save.
                    saveGame(difficulty, stage + 1);
                    setState(10);
                }
                updateScenery();
                updateParticles();
                updatePopups();
                updateCamera();
                advanceHint();
                break;
            case 6:
                updateScenery();
                if (isMessageOver()) {
                    setState(8);
                }
                break;
            case 7:
                updateParticles();
                updateCamera();
                updateEffects();
                if (levelTime > nextCheck) {
                    if (stateTimer > levelTime + 1500) {
                        queueSweepEvent(0, 0);
                        queueShootEvent(0, 0);
                    }
                    nextCheck = levelTime + 500;
                    maxX = trackCenter + 480480;
                    if (cameraTarget > maxX) {
                        moving = false;
                    }
                }
                // The camera is left alone while it is within maxX and either still moving or
                // already back within 240240 of trackCenter. Otherwise it backs off 200 units per
                // ms, up to 50000 per capped frame.
                if (cameraTarget <= maxX && (moving || cameraTarget <= trackCenter + 240240)) {
                    break;
                }
                cameraTarget -= levelTimeDelta * 200;
                break;
            case 8:
                if (levelTime > slideEnd) {
                    gameOver = true;
                    submitHighScore(score);
                    resetStats();
                }
                break;
            case 9:
                if (!isWaitOver()) {
                    startStage();
                }
                break;
            case 10:
                if (levelTime > slideEnd) {
                    stage++;
                    setState(9);
                }
                break;
            case 11:
                updateParticles();
                updateCamera();
                updateEffects();
                if (levelTime > slideEnd) {
                    gameOver = true;
                    submitHighScore(score);
                    resetStats();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static void updateActiveUnit() {
        if (!isMidAction()) {
            if (armed) {
                int oldZ = activeUnit.z;
                int rate = 500;
                if (boostMode == 1) {
                    rate = 750;
                    if (levelTime >= boostEndTime) {
                        boostMode = 0;
                    }
                } else if (activeUnit.type == 4) {
                    rate = 750;
                }
                // Worked example: a 40 ms frame at rate 500 moves z by 20000. The boost frame on
                // which boostEndTime is reached still moves at 750.
                int delta = levelTimeDelta * rate;
                activeUnit.z -= delta;
                // Attack flags reset once the unit drops below 0 from zone 0, or immediately if it
                // started outside zone 0.
                if (depthZone(oldZ) == 0) {
                    if (activeUnit.z < 0) {
                        resetAttackFlags();
                    }
                } else {
                    resetAttackFlags();
                }
            }
        }
    }

    private static void renderScene() {
        switch (state) {
            case 0:
                break;
            case 1:
            case 8:
            case 10:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawHud();
                break;
            case 7:
            case 11:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawHud2();
                drawSprites();
                drawParticles();
                drawMessage();
                break;
            case 9:
                drawLevelIntro();
                break;
            default:
                drawScrollingTiles();
                drawUnits();
                drawTileLayer();
                drawUnitsAlt();
                drawPlayer();
                drawHud2();
                drawActors();
                drawSprites();
                drawParticles();
                drawHud();
                drawScore();
                drawMessage();
                break;
        }
        // Cleared after every frame, including state 0, so a full redraw request lasts one frame.
        fullRedraw = false;
    }

    // Octagonal approximation of the distance between two points
    private static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x2 > x1 ? x2 - x1 : x1 - x2;
        int dy = y2 > y1 ? y2 - y1 : y1 - y2;
        int small = dx < dy ? dx : dy;
        int big = dx < dy ? dy : dx;
        // Worked example: dx 3 and dy 4 give 1323 + 4028 - 160 = 5191, and 5191 >> 10 = 5. The
        // correction is skipped when the larger side is 16 or more times the smaller.
        int dist = small * 441 + big * 1007;
        if (big < small << 4) {
            dist -= big * 40;
        }
        int result;
        return result = dist >> 10;
    }

    // Slides the score panel between offset 0 (shown) and -10 (hidden)
    private static void updateScorePanel() {
        scorePanelY += scorePanelStep;
        // The panel moves one pixel per frame and stops exactly at 0 (shown) or -10 (hidden).
        if (scorePanelY == 0 || scorePanelY == -10) {
            scorePanelStep = 0;
        }
        // After a slide, the panel holds for 7000 ms. Otherwise the hide request is re-checked
        // every 437 ms and dropped if it cannot start, which happens when the panel is not at rest
        // at 0.
        if (levelTime > scorePanelTimer) {
            if (!hideScorePanel && scorePanelY == -10) {
                scorePanelStep = 1;
                scorePanelTimer = levelTime + 7000;
                return;
            }
            if (hideScorePanel && scorePanelY == 0) {
                scorePanelStep = -1;
                scorePanelTimer = levelTime + 7000;
                return;
            }
            scorePanelTimer = levelTime + 437;
            hideScorePanel = false;
        }
    }

    private static void drawScore() {
        // Skipped once the panel is fully hidden at -10.
        if ((state == 2 || state == 4 || state == 5 || state == 3) && scorePanelY > -10) {
            drawFrame(108, 88, scorePanelY, 17, 0);
            drawNumber(score, 88, scorePanelY + 8, 33, 98, 1);
        }
    }
}
