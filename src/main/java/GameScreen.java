/*
 * Runs a complete MIDP game on one full-screen GameCanvas. A worker thread created by the
 * constructor runs run(), which loads index tables, strings, sound players and sprite frames from
 * bundled resource files, then loops: it polls keys and advances either the menu system, the
 * text-entry loop or the in-game state machine, and repaints through a 176 by 220 back buffer.
 * Sprite frames are rebuilt in memory as indexed-colour PNG images, optionally mirrored or
 * quarter-turned, and drawn by frame id through drawFrame. Nearly all state lives in static fields
 * shared between the game thread and the platform's key and paint callbacks; the key queue and the
 * idle lock are the only synchronised points. In play, chains of coloured units move along a level
 * path in three lanes while the player fires pieces from a launcher at the bottom, and runs of
 * three or more matching units are removed for score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DirectUtils;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * CRC lookup table built lazily: it stays null until calcCRC first needs it, so the first PNG
     * chunk written pays for building all 256 entries.
     */
    public static int[] crcTable;

    /**
     * Running CRC register for the chunk being written; writeChunk seeds it with -1 before folding
     * in the chunk type and data, and stores the complement of the final value.
     */
    public static int crc;

    /**
     * Write position in dataBuffer while writePng assembles a PNG; it is reset to 0 at the start
     * of every image and ends equal to the PNG's total length.
     */
    public static int bufferIndex;

    public static int pngLength;

    public static final byte[] chunkIHDR = "IHDR".getBytes();

    public static final byte[] chunkPLTE = "PLTE".getBytes();

    public static final byte[] chunkTRNS = "tRNS".getBytes();

    public static final byte[] chunkIEND = "IEND".getBytes();

    public static final byte[] chunkIDAT = "IDAT".getBytes();

    /**
     * Palettes read once from resource "p". Each colour is a 16-bit value with 5 bits of red, 6 of
     * green and 5 of blue, and slot 0 of every palette is never filled from the file.
     */
    public static short[][] palettes;

    public static boolean palettesLoaded = false;

    /**
     * Staging area for one chunk's data before writeChunk copies it out. Its 4096 bytes bound each
     * stored deflate block in writePng to 4087 data bytes plus a 5-byte block header.
     */
    public static byte[] chunkData = new byte[4096];

    /**
     * Shared work buffer of 19011 bytes. Raw pixels are read into its tail and the PNG is
     * assembled from index 0, so a frame's pixel data and the PNG built from it must both fit in
     * this size.
     */
    public static byte[] dataBuffer = new byte[19011];

    /**
     * Palette number of the frame being built, read by loadFrame from the frame record; the value
     * 255 means four bytes are stored per pixel.
     */
    public static int paletteIndex;

    /**
     * True when the pixels in dataBuffer are a quarter-turned copy, which tells writePng to swap
     * width and height in the IHDR chunk.
     */
    public static boolean rotated;

    public static int imageWidth;

    public static int imageHeight;

    /**
     * Untouched copy of the current frame's pixels made by copyPixels. writePng overwrites
     * dataBuffer from index 0, so every transformed copy is rebuilt from here rather than from
     * dataBuffer.
     */
    public static byte[] imageBuffer = new byte[19011];

    /**
     * Index in dataBuffer where the current frame's pixel block starts; loadFrame puts it near the
     * end of the buffer.
     */
    public static int pixelOffset;

    /**
     * Every decoded sprite frame by slot. A frame's transformed copies occupy the slots right
     * after it, and indexTable gives the first slot of each frame id.
     */
    public static Image[] frameImages = new Image[719];

    /**
     * Per slot, the transform code of the copy stored in the next slot, or 15 after a frame's last
     * copy; findFrameIndex follows these links.
     */
    public static int[] frameLinks = new int[719];

    /**
     * Distance from pixelOffset to the pixel data handed to writePng; flipPixels and rotatePixels
     * add it to both their source and destination positions.
     */
    public static int pixelShift;

    /**
     * Whether each of the four sound groups has had its players created; stopGroup only touches
     * loaded groups.
     */
    public static boolean[] soundGroupLoaded;

    /**
     * One Player per sound channel, indexed through indexTable from a sound id; entries stay null
     * for sounds that were never loaded.
     */
    public static Player[] players;

    /**
     * ToneControl for each channel that plays a tone sequence rather than MIDI data.
     */
    public static ToneControl[] toneControls;

    /**
     * Listener attached to every MIDI player; its callback does nothing.
     */
    public static PlayerListener playerListener;

    /**
     * Set once initAudio has created the channel arrays; the stop helpers check it so they do
     * nothing before any sound has been loaded.
     */
    public static boolean audioReady = false;

    /**
     * Scratch reference to the last VolumeControl fetched by setVolume.
     */
    public static VolumeControl volumeControl;

    /**
     * System face, plain style, small size in the Font constants; font ids 0 and 16 both resolve
     * to this size, and style bits above 0x7f only add shadows or outlines.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);

    /**
     * Proportional face, bold, medium size; font id 1, used for titles drawn with style 1025.
     */
    public static Font boldFont = Font.getFont(64, 1, 0);

    /**
     * Proportional face, bold, large size; font id 2.
     */
    public static Font titleFont = Font.getFont(64, 1, 16);

    /**
     * Same face, style and size as smallFont; font id 16.
     */
    public static Font labelFont = Font.getFont(0, 0, 8);

    // Colour of the shadow and outline drawn behind styled text
    public static int paintColor;

    /**
     * Font id last set by applyFont, or -1. paint resets it so every paint sets the font again at
     * least once.
     */
    public static int currentFontId = -1;

    /**
     * frameCount at the last applyFont call; a new frame forces the font to be set again even when
     * the id is unchanged.
     */
    public static int fontFrame = -1;

    /**
     * Graphics object applyFont last set a font on, so a different Graphics also forces setFont.
     */
    public static Graphics activeGraphics = null;

    /**
     * Current clip rectangle, starting as the whole 176 by 220 screen; setClipRect records it and
     * applyClip reapplies it to screenGraphics.
     */
    public static int clipX = 0;

    public static int clipY = 0;

    public static int clipWidth = 176;

    public static int clipHeight = 220;

    /**
     * Frames counted since the last resetTimers, incremented by updateFrameTiming.
     */
    public static int frameCount;

    /**
     * Smoothed millisecond clock measured from startMillis. updateFrameTiming advances it by the
     * averaged frame time and pulls it toward the real clock; menus, the intro and text entry time
     * themselves against it.
     */
    public static int frameTimer;

    /**
     * Play clock that only advances while playing and not stopped; messages shown with showMessage
     * expire against it.
     */
    public static int clockTime;

    /**
     * Milliseconds the smoothed clock moved on the last frame, never negative; advanceState copies
     * it into frameDelta.
     */
    public static int timerDiff;

    /**
     * Blink phase flipped every 300 ms of smoothed time; input handlers set it back to true so a
     * moved cursor shows at once.
     */
    public static boolean blinkOn;

    public static int lastBlinkTime;

    public static boolean clockStopped;

    /**
     * System time at initTimers, truncated to int; every other timer value is an offset from it.
     */
    public static int startMillis;

    /**
     * frameTimer as it was before the latest update.
     */
    public static int lastFrameTime;

    public static int frameSampleCount;

    /**
     * Average milliseconds per frame over the last samples in frameTimes.
     */
    public static int averageFrameTime;

    /**
     * Real elapsed milliseconds since startMillis at the latest update.
     */
    public static int rawTime;

    /**
     * The last four rawTime samples, oldest first, forming the moving-average window.
     */
    public static int[] frameTimes = new int[4];

    /**
     * Seven persisted option bytes from record "ropt": index 0 sound on, 1 volume 0..64, 3 last
     * level 1..30, 4 unlocked levels, 5 a saved game exists, 6 aim line shown.
     */
    public static byte[] settings;

    /**
     * Type byte of each of the 31 sounds: 1 is MIDI data, 11 a tone sequence and 0 silent;
     * loadSoundGroup skips the bytes of any other type.
     */
    public static byte[] soundTypes;

    /**
     * 843 shorts from resource "i" that locate strings, frames, sounds, menus and menu items; a
     * few entries are rewritten at run time to show or hide menu items.
     */
    public static short[] indexTable;

    /**
     * 255 ints from resource "i": offsets and lengths inside the other resource files, and block
     * tags, offsets and sizes for levels.
     */
    public static int[] resourceTable;

    /**
     * Set part way through initGame; until then tickGame does nothing, so loading done before that
     * point shows no progress.
     */
    public static boolean gameInitialized;

    /**
     * Volume read from the options record, held aside until the sound prompt is confirmed by
     * command 44.
     */
    public static byte savedVolume;

    /**
     * When set, the next paint draws only the small loading box and then clears the flag.
     */
    public static boolean loadingBoxPending;

    /**
     * Counts loading boxes drawn, so the trailing dots cycle through one, two and three.
     */
    public static int animTick;

    /**
     * The single open resource stream. openResource closes any previous one, so two loaders must
     * never read at the same time.
     */
    public static DataInputStream resourceStream;

    /**
     * Localised strings by index, filled one group at a time by loadStringGroup.
     */
    public static String[] strings = new String[96];

    /**
     * Pending key events as offset codes (platform key code plus 50), with queuedPresses telling
     * press from release; guarded by synchronising on this array.
     */
    public static int[] keyQueue = new int[20];

    /**
     * Held state of each offset key code 0..109.
     */
    public static boolean[] keyDown = new boolean[110];

    public static boolean[] queuedPresses = new boolean[20];

    /**
     * Number of queued events; volatile because the key callbacks and the game thread both change
     * it.
     */
    public static volatile int keyQueueLength = 0;

    /**
     * Set by each key callback; the paint wait loops keep spinning until a paint finishes with no
     * key arriving meanwhile.
     */
    public static boolean keyPressedFlag;

    /**
     * Off-screen 176 by 220 image that every screen is painted into before being copied to the
     * display in one step.
     */
    public static Image backBuffer;

    public static Graphics backGraphics;

    /**
     * Graphics used by every drawing helper; paint points it at backGraphics before drawing.
     */
    public static Graphics screenGraphics;

    /**
     * Set by paintNow; paint only draws when it is set, so repaints the platform starts on its own
     * just return.
     */
    public static boolean paintRequested = false;

    /**
     * Cleared by paintNow and set at the end of paint; the game thread waits on it before
     * continuing.
     */
    public static boolean paintDone;

    /**
     * Scratch streams for record store writes and reads; each user sets them to null when
     * finished.
     */
    public static ByteArrayOutputStream recordBuffer;

    public static DataOutputStream recordWriter;

    public static ByteArrayInputStream recordInput;

    public static DataInputStream recordReader;

    /**
     * True once startRun has set up a run; the menus then show the pause menu and a back key
     * resumes play.
     */
    public static boolean gameStarted;

    /**
     * True while the in-game state machine runs; false in the menus and during text entry.
     */
    public static boolean playing;

    /**
     * Set by flushFrame so the next paint draws the loading display instead of the current screen.
     */
    public static boolean loadingScreen;

    /**
     * Set by hideNotify; the main loop then sleeps in 100 ms steps instead of updating.
     */
    public static boolean hidden;

    /**
     * Asks the main loop to paint and wait for the paint before the next update.
     */
    public static boolean needsRepaint;

    /**
     * Marks that the whole screen must be redrawn; drawHud folds it into hudDirty.
     */
    public static boolean screenDirty;

    public static GameMidlet midlet;

    /**
     * Thread running run(); stop sets it to null, and every loop in the game thread checks it to
     * exit.
     */
    public static Thread gameThread;

    /**
     * The one screen object, used by static code to reach paintNow, keyPressed and resource
     * loading.
     */
    public static GameScreen instance;

    /**
     * System time of the last key press, truncated to int; the idle menu loop blocks once ten
     * seconds pass without one.
     */
    public static int lastKeyTime;

    /**
     * Monitor the idle menu loop waits on and keyPressed notifies.
     */
    public static Object lock = new Object();

    /**
     * Set when a normal menu is painted; together with ten seconds without a key it lets the loop
     * block.
     */
    public static boolean idle;

    /**
     * Set when a menu action should leave the menus; updateMenus then returns false and run starts
     * or resumes play.
     */
    public static boolean menuActionDone;

    /**
     * True from resetMenuState until the player leaves the intro; enterMenus then shows the sound
     * prompt and the intro instead of the menus.
     */
    public static boolean inIntro;

    /**
     * True while a confirmation dialog is shown over the menus.
     */
    public static boolean dialogOpen;

    /**
     * Set once startIntro has run for this intro.
     */
    public static boolean introStarted;

    /**
     * Set once finishLoading has run for the title menus.
     */
    public static boolean menuInitialized;

    /**
     * Menu item waiting for confirmation in the open dialog; command 48 runs it.
     */
    public static int confirmItem;

    /**
     * Text of the open dialog, built from strings[12] and the item's label.
     */
    public static String message;

    public static int[] menuStack = new int[5];

    public static int[] selectionStack = new int[5];

    /**
     * Item ids shown in the current normal menu, after entries of -1 and items whose state is 2
     * are dropped.
     */
    public static int[] menuItems = new int[30];

    public static int menuDepth;

    public static int menuSelection;

    public static int menuItemCount;

    /**
     * Kind of the current menu: 0 a list of items, 1 scrolling text, 2 a custom screen.
     */
    public static int menuKind;

    /**
     * String index of the current menu's title.
     */
    public static int menuTitle;

    /**
     * First visible row of the current normal menu.
     */
    public static int menuScroll;

    /**
     * Menu pushed above the root the next time the title menus are entered, or -1.
     */
    public static int nextMenu;

    /**
     * Menu pushed first when the menus are entered during a started game, or -1 for the pause menu
     * 6.
     */
    public static int pendingMenu;

    /**
     * First visible line of a scrolling-text menu, kept within 0..maxScroll.
     */
    public static int listOffset;

    /**
     * Rows that fit between y 73 and the soft-key row; set in enterMenus.
     */
    public static int visibleRows;

    /**
     * Top y of the selected row, or -1 when no selection box is drawn.
     */
    public static int menuCursorY;

    /**
     * Page of dialog text shown; paintMenu draws from line dialogPage * linesPerPage.
     */
    public static int dialogPage;

    /**
     * Id of the high-score table held in highScoreValues, or -1; saveScores only writes when it is
     * 0 or more.
     */
    public static int loadedScoreTable;

    /**
     * Ten rows in five blocks of ten ints: score, rank, level, save time in seconds and a matching
     * key.
     */
    public static int[] highScoreValues;

    /**
     * Two blocks of ten strings: player names, then hint text.
     */
    public static String[] highScoreNames;

    /**
     * Lines of the current layout that fit in its height; at least 1.
     */
    public static int linesPerPage;

    /**
     * Lines produced by the last layoutText call.
     */
    public static int lineCount;

    /**
     * lineCount divided by linesPerPage, rounded up.
     */
    public static int pageCount;

    /**
     * lineCount minus linesPerPage, the largest useful scroll line; negative when all lines fit.
     */
    public static int maxScroll;

    /**
     * Anchor style of each laid-out line, or -65535 for a label and value pair whose value sits in
     * lineValues.
     */
    public static int[] lineAnchors = new int[140];

    public static String[] lines = new String[140];

    public static String[] lineValues = new String[140];

    /**
     * False while layoutText rebuilds the lines, so drawTextLines skips a half-built layout.
     */
    public static boolean linesReady;

    /**
     * Outer frame of the last layoutTextBox call, padding included.
     */
    public static int boxX;

    public static int boxY;

    public static int boxWidth;

    public static int boxHeight;

    /**
     * y where the box's text starts; moved down to centre text shorter than the box.
     */
    public static int textTop;

    /**
     * Widest laid-out line, in pixels; layoutTextBox resets it before laying out.
     */
    public static int maxLineWidth;

    /**
     * Width lines are wrapped to; drawTextLines also uses it to place centred and right-aligned
     * lines.
     */
    public static int wrapWidth;

    /**
     * Last layout made with remember set. run redoes it when play resumes, since menu layouts
     * overwrite the shared line arrays.
     */
    public static int savedLayoutFont;

    public static int savedLayoutWidth;

    public static int savedLayoutHeight;

    public static String savedLayoutText;

    /**
     * Text being edited on the name entry screen.
     */
    public static String inputText;

    /**
     * String index shown on the left soft key during name entry.
     */
    public static int inputLeftSoftKey;

    public static boolean inputActive;

    /**
     * Longest text allowed; a new character at the limit replaces the last one.
     */
    public static int inputMaxLength;

    /**
     * Digit of the last multi-tap press, or -1 so the next press starts a new character.
     */
    public static int lastInputKey;

    /**
     * frameTimer at the last edit, used for the one-second multi-tap window and the cursor.
     */
    public static int lastInputTime;

    /**
     * Position in the current digit's character list.
     */
    public static int charCycleIndex;

    /**
     * Start offset of each digit's characters in keyChars; the entry for digit + 1 marks its end.
     */
    public static byte[] keyCharOffsets;

    /**
     * Characters for the digit keys, 51 bytes from block "b0"; both arrays are loaded for text
     * entry and set to null afterwards.
     */
    public static byte[] keyChars;

    /**
     * Set by the confirm key to end readTextInput's loop.
     */
    public static boolean inputFinished;

    /**
     * False until the first edit; the first digit or clear key then empties the prefilled name.
     */
    public static boolean inputEdited;

    /**
     * Shared by three users: the time of the last loading step in updateLoading, the frameTimer at
     * which a run started, and the scroll line of the high-score screen.
     */
    public static int scrollOffset;

    /**
     * Loading progress. drawLoading uses it as the bar width in pixels (restarting at 88) or as
     * the number of bands; -1 stops updateLoading from advancing it.
     */
    public static int progress;

    /**
     * y of the progress label computed by drawLoading.
     */
    public static int progressLabelY;

    public static int loadStage;

    /**
     * Stops onMenuEnter from restarting the menu music; cleared when play enters state 1.
     */
    public static boolean menuMusicStarted;

    /**
     * Frame drawn in the middle of the intro, 157..161 while animating, or -1 before.
     */
    public static int introFrame;

    /**
     * Overlay frame drawn under introFrame, negative for none.
     */
    public static int introOverlayFrame;

    /**
     * frameTimer deadline for the next intro step.
     */
    public static int introNextTime;

    /**
     * Height of the band the intro background is clipped to.
     */
    public static int introClipHeight;

    /**
     * Stage of the intro: 0 to 5 while running, -1 before it starts.
     */
    public static int introState;

    /**
     * frameTimer values at which the two sweeping frames start crossing the screen.
     */
    public static int firstSweepStart;

    public static int secondSweepStart;

    /**
     * Set by finishLoading; chooses between the plain black menus and the themed menus with
     * outlined fonts.
     */
    public static boolean resourcesLoaded;

    /**
     * Cached width of the name box text, 0 until the name entry screen is first drawn.
     */
    public static int nameBoxTextWidth;

    public static String savedName;

    /**
     * Random generator created on first use by nextPositiveRandom.
     */
    public static Random randomSource;

    /**
     * Eight floating score numbers of four ints each: world x, world y, value and the gameTime
     * they expire.
     */
    public static int[] particleData;

    /**
     * Next particle slot, cycling 0..7 so the oldest particle is overwritten.
     */
    public static int particleIndex;

    /**
     * One label drawn under every live particle; the latest spawn sets or clears it.
     */
    public static String particleLabel;

    /**
     * Stars in the next wave; grows by starWaveGrowth each wave.
     */
    public static int starWaveSize;

    /**
     * Next star slot in the 260-slot ring.
     */
    public static int starIndex;

    /**
     * frameTimer at which the next wave spawns, or 0 before the first.
     */
    public static int nextWaveTick;

    public static int starWaveGrowth;

    /**
     * 260 stars of nine ints: alive flag, end x, x speed per ms, x, y, frameTimer plus lifetime,
     * colour, width and height.
     */
    public static int[] starData;

    /**
     * Next gameTime at which kind-10 units step their animation, or 0 when none needs it.
     */
    public static int wildFrameTime;

    /**
     * Lanes are singly linked through Unit.nextIndex, with -1 ending a lane. laneHeads holds each
     * lane's first slot, or -1 for an empty lane.
     */
    public static Unit[] units;

    /**
     * First slot of each of the three lanes, or -1 for an empty lane.
     */
    public static int[] laneHeads;

    /**
     * gameTime when the last shot joined a chain; currentSpeed and the settle timing count from
     * it.
     */
    public static int lastLaunchTick;

    /**
     * Offset of the flying inserted unit from its focus unit, updated each frame as it closes in.
     */
    public static int launchOffsetX;

    public static int launchOffsetY;

    /**
     * True when the new unit goes after the focus unit in the chain, false when before.
     */
    public static boolean launchLeft;

    /**
     * Unit a newly hit piece is being inserted beside, or -1 when no insertion is in progress.
     */
    public static int focusUnit;

    /**
     * Heading in degrees the flying inserted unit shows in its sprite, or -1 once it has arrived.
     */
    public static int flightAngle;

    /**
     * Colour last picked by pickRandomColor, or -1; repeats of it are favoured with
     * repeatColorChance.
     */
    public static int lastChoice;

    /**
     * Live units of each colour kind 0..6 on the board; a launcher piece whose colour count is 0
     * is swapped out.
     */
    public static int[] colorCounts;

    /**
     * Scratch weights built by chooseSmartColor.
     */
    public static int[] colorWeights;

    /**
     * Largest track position among lanes in alert this frame.
     */
    public static int furthestDist;

    /**
     * Chain speeds currentSpeed steps through in the first 250 ms after a shot, in eight slices.
     */
    public static int[] laneSpeeds;

    /**
     * Slope limits computeAimAngle compares against, one per 15-degree step.
     */
    public static int[] angleThresholds;

    /**
     * Launcher position in world units; y stays fixed at the launcher row.
     */
    public static int launcherY;

    public static int launcherX;

    /**
     * Launcher mode: 0 ready, 1 boosted with a beam until boostEndTime, 2 disarmed, 3 waiting for
     * respawnTime.
     */
    public static int launcherState;

    public static int boostEndTime;

    /**
     * Launcher x limits in world units (65536 per cell); setBounds derives them from the level's
     * columns.
     */
    public static int minX;

    public static int maxX;

    /**
     * Launcher x at the start of each attempt; the centre of the level's start column.
     */
    public static int launcherStartX;

    /**
     * Launcher sprite frame, chosen by difficulty or set for the finale.
     */
    public static int launcherFrame;

    /**
     * gameTime after which a waiting launcher rearms and a new piece is loaded.
     */
    public static int respawnTime;

    /**
     * True while a steer key is held; handleMoveKey's single steps are skipped meanwhile.
     */
    public static boolean steering;

    /**
     * Set while steering in states 2 and 7; in state 7 it is also cleared once the launcher passes
     * maxX.
     */
    public static boolean moving;

    /**
     * True while the camera moves to follow a target in states 4 and 5.
     */
    public static boolean cameraFollowing;

    /**
     * Frame time not yet spent on scrollTo's fixed-size easing steps.
     */
    public static int scrollRemainder;

    /**
     * Pool of 24 flying items; allocated in initItems and released in releaseItems.
     */
    public static FlyingItem[] flyingItems;

    /**
     * Banner text shown above the launcher after a pickup, with its end time and world position.
     */
    public static String bannerText;

    public static int bannerEndTime;

    public static int bannerX;

    public static int bannerY;

    /**
     * Alternates 0 and 1 so successive items launch to opposite sides.
     */
    public static int itemLaunchSide;

    /**
     * Ring buffer of (type, x, y) spawn requests; queueTail and queueHead step by three.
     */
    public static int[] spawnQueue;

    public static int queueTail;

    public static int queueHead;

    /**
     * Units per launched group, from the level table.
     */
    public static int launchGroupSize;

    /**
     * Launch speed and the target speeds a kind-7 unit eases toward in the danger, critical and
     * end phases of the path.
     */
    public static int launchSpeed;

    public static int dangerSpeed;

    public static int criticalSpeed;

    public static int endSpeed;

    /**
     * Chance per 1000 that pickRandomColor repeats lastChoice.
     */
    public static int repeatColorChance;

    /**
     * Weight of each item kind 0..18 in the random drops.
     */
    public static int[] itemWeights;

    /**
     * Points awarded when each item kind is caught.
     */
    public static int[] itemPoints;

    /**
     * Which of the twelve colours may be picked for new units.
     */
    public static byte[] enabledColors;

    /**
     * Which item kinds may drop.
     */
    public static byte[] itemEnabled;

    /**
     * Units to remove to clear the level; no new groups launch once it is reached.
     */
    public static int removalGoal;

    /**
     * Fractions of pathLength in 1/256 from which loadLevel derives dangerDepth, dangerDistance
     * and criticalDistance.
     */
    public static int warningPercent;

    public static int dangerPercent;

    public static int criticalPercent;

    /**
     * Level parameters: 868 bytes of shorts from block "b0" at offset 62. Entries 0..12 are item
     * weights, and level n's fourteen parameters start at entry n*14, so level 30 ends at entry
     * 433, the last of 434.
     */
    public static short[] levelTable;

    /**
     * Three lists of path point ranges inside levelMap, each a count byte followed by begin and
     * end byte pairs: the first marks ranges drawn in the upper layer, the second hazard ranges,
     * the third ranges where units cannot be hit.
     */
    public static int firstListCount;

    public static int firstListOffset;

    public static int secondListCount;

    public static int secondListOffset;

    public static int thirdListCount;

    public static int thirdListOffset;

    /**
     * Cell row and column of the path's first point, clamped to the board.
     */
    public static int startRow;

    public static int startColumn;

    /**
     * Piece on the launcher and the preview piece; both reuse the Unit class for kind, frame,
     * state and position.
     */
    public static Unit currentPiece;

    public static Unit nextPiece;

    /**
     * A piece sits on the launcher ready to fire.
     */
    public static boolean pieceReady;

    /**
     * The current piece is in flight.
     */
    public static boolean pieceFlying;

    /**
     * Shadow frame drawn under a flying piece, chosen by difficulty.
     */
    public static int shadowFrame;

    /**
     * Eight pairs of x speed and arc height for explosion debris.
     */
    public static int[] debrisVelocities;

    /**
     * Debris frame (94..97) and its step, 1 rising, -1 falling, 0 stopped.
     */
    public static int debrisFrame;

    public static int debrisFrameStep;

    /**
     * World position and gameTime of the last explosion; debris is drawn for two seconds after it.
     */
    public static int explosionX;

    public static int explosionY;

    public static int debrisNextFrameTime;

    public static int explosionStartTime;

    /**
     * gameTime when the level intro ends, or 0 to keep it running.
     */
    public static int introEndTime;

    /**
     * Overall level number 1..30: (difficulty - 1) * 10 + level.
     */
    public static int selectedLevel;

    /**
     * Minimum width of the level intro title bar.
     */
    public static int introTitleWidth;

    /**
     * True when the level intro is shown as a chooser with arrows and soft keys.
     */
    public static boolean levelSelectMode;

    /**
     * Title of the level intro, such as the world and stage numbers.
     */
    public static String levelTitle;

    /**
     * Text of the current in-game message, or null.
     */
    public static String messageText;

    /**
     * Stats text with its markers replaced, revealed line by line on the stats screen.
     */
    public static String statsText;

    /**
     * String index of the current message; 79 and 92 have their own layouts.
     */
    public static int messageId;

    /**
     * clockTime deadline of the message; 0 or below has special meaning in isMessageExpired.
     */
    public static int messageEndTime;

    public static int messageStartTime;

    /**
     * Stats lines revealed so far and when the next one appears.
     */
    public static int statsLinesShown;

    public static int nextStatsLineTime;

    /**
     * Stats lines the box can show, 0 when the box is too small.
     */
    public static int statsLineCount;

    /**
     * Set to end the run; advanceState then returns false and run returns to the menus.
     */
    public static boolean gameOverFlag;

    public static int score;

    /**
     * Stage 1..10 within the difficulty.
     */
    public static int level;

    /**
     * Difficulty 1..3; loadLevel returns false once it passes 3.
     */
    public static int difficulty;

    /**
     * Difficulty whose theme frames are loaded, or -1 to force applyLevelTheme.
     */
    public static int loadedDifficulty;

    /**
     * In-game state: 0 setup, 1 slide in, 2 play, 3 life lost, 4 bonus run after clearing, 5
     * stats, 6 game over message, 7 finale, 8 and 10 slide out, 9 level intro, 11 final scene.
     */
    public static int state;

    public static int unlockedLevels;

    /**
     * State to enter at nextStateTime, scheduled by setNextState.
     */
    public static int nextState;

    public static int nextStateTime;

    /**
     * Level statistics shown on the stats screen; sessionScore only counts the current level.
     */
    public static int maxCombo;

    public static int sessionScore;

    public static int biggestMerge;

    public static int statShots;

    public static int totalShots;

    /**
     * Bonus items caught.
     */
    public static int bonusCount;

    public static int levelCoins;

    /**
     * Coins caught over the run; every 20th gives a life.
     */
    public static int coinCount;

    /**
     * Lives in reserve; state 3 takes one, and below 0 the game is over.
     */
    public static int livesLeft;

    /**
     * Units removed this attempt, compared with removalGoal.
     */
    public static int removedCount;

    /**
     * Score multiplier that grows with each chain-reaction match and resets to 1 after a shot that
     * matches nothing.
     */
    public static int waveCount;

    /**
     * Consecutive shots that made a match.
     */
    public static int comboStreak;

    /**
     * Left edge of the view in world units, with cameraMin and cameraMax as its limits.
     */
    public static int cameraX;

    public static int cameraMin;

    public static int cameraMax;

    /**
     * Track positions derived from the level's percentages: the depth after which the next lane
     * may launch, and the bounds of the kind-7 speed phases.
     */
    public static int dangerDepth;

    public static int dangerDistance;

    public static int criticalDistance;

    /**
     * True while a lane is within four cells of the path's end; turns on the smart colour pick and
     * the alert frames.
     */
    public static boolean alertActive;

    /**
     * Track position of the last unit freed when the level is cleared; the bonus run scores by it.
     */
    public static int catchLine;

    /**
     * Next gameTime the alert animation steps, or 0 before it is armed.
     */
    public static int alertFrameTime;

    public static int alertFrame;

    /**
     * Next gameTime the finale drops items and moves its limit.
     */
    public static int nextCheck;

    /**
     * Lane holding the bonus-run chain, or -1.
     */
    public static int specialLane;

    /**
     * Score panel offset, 0 shown and -10 hidden, with its timer and step.
     */
    public static int scorePanelY;

    public static int scorePanelTimer;

    public static int scorePanelStep;

    public static boolean hideScorePanel;

    /**
     * Level path as interleaved x, y pairs in world units, scaled by 64 from the stored shorts.
     */
    public static int[] pathPoints;

    /**
     * Sum of approxDistance over all path segments.
     */
    public static int pathLength;

    /**
     * Number of points in the path.
     */
    public static int pathPointCount;

    /**
     * Active power-up effect on chain speed: 1, 2 or 3, with its gameTime deadline and speed
     * parameter.
     */
    public static int weaponMode;

    public static int weaponModeEnd;

    public static int weaponModeParam;

    /**
     * Level bytes: 165 tile values (11 rows of 15), 165 layer bytes with corner and overlay bits,
     * the goal at 330..332, then the three range lists from 333.
     */
    public static byte[] levelMap;

    /**
     * Lane the next group launches in, cycling 0, 1, 2.
     */
    public static int nextLaunchLane;

    /**
     * Holds a lane index: the furthest lane in alert, or -1.
     */
    public static int targetColumn;

    /**
     * Milliseconds a steer key has been held, restarting at -260 on release.
     */
    public static int steerHoldTime;

    /**
     * gameTime at which the slide in, or a slide out, ends.
     */
    public static int slideInEnd;

    public static int slideEnd;

    /**
     * Set when a lane runs off the end of the path this frame.
     */
    public static boolean reachedEnd;

    /**
     * Forces the HUD to redraw this frame.
     */
    public static boolean hudDirty;

    /**
     * gameTime before which updateAutoLaunch does nothing.
     */
    public static int nextSpawnTick;

    /**
     * Frame ids of the tile theme for the loaded difficulty.
     */
    public static int backgroundFrame;

    public static int cornerFrameBase;

    public static int overlayFrameBase;

    public static int tileFrameBase;

    /**
     * Whether the game strings, frames and sounds shared by all difficulties are loaded.
     */
    public static boolean gameAssetsLoaded;

    public static boolean gameSoundsLoaded;

    public static boolean frameGroup4Loaded;

    /**
     * Phase and deadline of the blinking arrows beside the launcher after a launch.
     */
    public static int nextBlinkTick;

    public static int blinkPhase;

    /**
     * Left x of the removal progress bar in the HUD.
     */
    public static int barStart;

    /**
     * Game clock in milliseconds, advanced by frameDelta and reset each run.
     */
    public static int gameTime;

    /**
     * Milliseconds this game frame, at most 250.
     */
    public static int frameDelta;

    /**
     * Set when 110 or more units are active; the next piece is then forced to kind 8.
     */
    public static boolean poolFull;

    /**
     * gameTime state 1 was entered and a flag cleared on the next play frame.
     */
    public static int stateStart;

    public static boolean justEntered;

    // Builds the CRC-32 lookup table used for PNG chunks
    private static void buildCrcTable() {
        // Each entry comes from its byte value by eight shift steps, xoring in the constant
        // whenever the bit shifted out was set; calcCRC then consumes one byte per lookup.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int e = i;
            for (int j = 0; j < 8; j++)
                if ((e & 1) != 0) {
                    e = -306674912 ^ e >>> 1;
                } else {
                    e >>>= 1;
                }
            crcTable[i] = e;
        }
    }

    /**
     * Folds the first length bytes of data into the running crc register with one table lookup per
     * byte; the caller seeds crc and complements the result.
     */
    private static void calcCRC(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++)
            crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
    }

    /**
     * Stores i big-endian at offset in chunkData, the staging area for a chunk's data.
     */
    private static void putIntAt(int offset, int value) {
        chunkData[offset] = (byte) (value >>> 24);
        chunkData[offset + 1] = (byte) (value >>> 16 & 255);
        chunkData[offset + 2] = (byte) (value >>> 8 & 255);
        chunkData[offset + 3] = (byte) (value & 255);
    }

    /**
     * Copies the first length bytes to dataBuffer at bufferIndex and advances it; a PNG longer
     * than dataBuffer makes the array access throw.
     */
    private static void appendBytes(byte[] bytes, int length) {
        for (int i = 0; i < length; i++)
            dataBuffer[bufferIndex++] = bytes[i];
    }

    /**
     * Writes value big-endian at bufferIndex, as PNG stores every length and checksum.
     */
    private static void appendInt(int value) {
        dataBuffer[bufferIndex++] = (byte) (value >>> 24);
        dataBuffer[bufferIndex++] = (byte) (value >>> 16);
        dataBuffer[bufferIndex++] = (byte) (value >>> 8);
        dataBuffer[bufferIndex++] = (byte) value;
    }

    /**
     * Appends one PNG chunk: its length, four-byte type, chunkLen bytes of chunkData, then the CRC
     * over type and data but not the length, as the PNG format requires.
     */
    private static void writeChunk(byte[] chunkType, int chunkLen) {
        crc = -1;
        appendInt(chunkLen);
        appendBytes(chunkType, 4);
        appendBytes(chunkData, chunkLen);
        calcCRC(chunkType, 4);
        calcCRC(chunkData, chunkLen);
        appendInt(~crc);
    }

    // Builds an indexed-colour PNG at the start of dataBuffer from the pixels at dataPos,
    // storing the pixel data as uncompressed deflate blocks
    private static int writePng(int dataPos) throws Exception {
        // The PNG is written from index 0 while the pixels are read from dataPos onward, so output
        // must stay behind the read position.
        bufferIndex = 0;
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int xSize = rotated ? imageHeight : imageWidth;
        int ySize = rotated ? imageWidth : imageHeight;
        putIntAt(0, xSize);
        putIntAt(4, ySize);
        // IHDR fields after width and height: bit depth 8, colour type 3 (palette indexed), then
        // compression, filter and interlace method 0.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkIHDR, 13);
        // Palette entries are written from index 1 at offset i*3; entry 0 keeps the bytes left in
        // chunkData[0..2] by IHDR, the top bytes of the width.
        for (int i = 1; i < palettes[paletteIndex].length; i++) {
            short palColor = palettes[paletteIndex][i];
            // Each 5-bit channel widens to 8 bits by shifting left 3 and repeating its top bits
            // below, so 31 becomes 255 and 16 becomes 132; green uses 6 bits the same way.
            int cR = palColor >> 11 & 31;
            chunkData[i * 3] = (byte) ((cR << 3) + (cR >> 2));
            int cG = palColor >> 5 & 63;
            chunkData[i * 3 + 1] = (byte) ((cG << 2) + (cG >> 4));
            int cB = palColor & 31;
            chunkData[i * 3 + 2] = (byte) ((cB << 3) + (cB >> 2));
        }
        writeChunk(chunkPLTE, palettes[paletteIndex].length * 3 + 3);
        // tRNS holds one byte, chunkData[0], still the top byte of the width, so palette entry 0
        // gets alpha 0 and is transparent for any width under 2^24.
        writeChunk(chunkTRNS, 1);
        pixelShift = dataPos - pixelOffset;
        // The first IDAT carries only the two-byte zlib stream header; the image data follows in
        // later IDAT chunks, which a PNG reader joins into one stream.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(chunkIDAT, 2);
        // Adler-32 running sums over the uncompressed bytes, which a zlib stream must end with.
        int adler1 = 1;
        int adler2 = 0;
        int remaining;
        // Each row is one filter byte followed by xSize pixel bytes, so a 10 by 4 frame makes 44
        // bytes.
        remaining = (xSize + 1) * ySize;
        int counter = 0;
        do {
            int chunkLen = remaining;
            // 4087 data bytes plus the 5-byte stored block header fill 4092 of chunkData's 4096
            // bytes.
            if (remaining > 4087)
                chunkLen = 4087;
            remaining -= chunkLen;
            for (int i = 0; i < chunkLen; i++) {
                int value = 0;
                // every row starts with a zero filter byte
                if (counter % (xSize + 1) != 0) {
                    value = dataBuffer[dataPos];
                    dataPos++;
                }
                counter++;
                // Data goes after the 5-byte stored block header at chunkData[0..4].
                chunkData[i + 5] = (byte) value;
                // Java bytes are signed, so the checksum adds them back into 0..255.
                if (value < 0)
                    value += 256;
                adler1 += value;
                adler2 += adler1;
                // Reducing after every byte keeps both sums far below int overflow.
                adler1 %= 65521;
                adler2 %= 65521;
            }
            // First header byte: 1 marks the last stored block, 0 a block with more to follow.
            if (remaining == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // LEN little-endian, then its ones' complement NLEN; 4087 gives F7 0F followed by 08
            // F0.
            chunkData[1] = (byte) (chunkLen & 255);
            chunkData[2] = (byte) (chunkLen >>> 8 & 255);
            chunkData[3] = (byte) (65535 - chunkLen & 255);
            chunkData[4] = (byte) (65535 - chunkLen >>> 8 & 255);
            writeChunk(chunkIDAT, chunkLen + 5);
        } while (remaining > 0);
        // The checksum is stored big-endian, second sum in the high half and first in the low
        // half, closing the zlib stream.
        putIntAt(0, (adler2 << 16) + adler1);
        writeChunk(chunkIDAT, 4);
        writeChunk(chunkIEND, 0);
        // pngLength is the total PNG length handed to Image.createImage.
        pngLength = bufferIndex;
        // Returns the read position just past the last pixel consumed.
        return dataPos;
    }

    private static void loadPalettes() {
        if (palettesLoaded)
            return;
        try {
            // Palettes are loaded once. palettesLoaded is set only after a full read, so a failed read is
            // retried.
            openResource("p", 0L);
            // Counts are single bytes read as unsigned, so a file holds at most 255 palettes of at
            // most 255 colours.
            int numPals;
            if ((numPals = resourceStream.readByte()) < 0)
                numPals += 256;
            palettes = new short[numPals][];
            for (int i = 0; i < numPals; i++) {
                int palSize;
                if ((palSize = resourceStream.readByte()) < 0)
                    palSize += 256;
                palettes[i] = new short[palSize];
                // Colour 0 is not stored in the file; the slot stays 0.
                for (int j = 1; j < palSize; j++)
                    palettes[i][j] = resourceStream.readShort();
            }
            palettesLoaded = true;
        } catch (Exception _ex) {
        }
    }

    private static Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Saves length pixel bytes from srcOffset into imageBuffer and records srcOffset as
     * pixelOffset, because writePng overwrites dataBuffer from the front and each transform
     * rebuilds the pixel block from this copy.
     */
    private static void copyPixels(int srcOffset, int length) {
        pixelOffset = srcOffset;
        for (int i = 0; i < length; i++)
            imageBuffer[i] = dataBuffer[i + srcOffset];
    }

    /**
     * Copies imageBuffer back to pixelOffset in dataBuffer unchanged, mirrored horizontally,
     * mirrored vertically or both, reading the source in order and steering only the destination
     * pointer.
     */
    private static void flipPixels(boolean flipX, boolean flipY) {
        rotated = false;
        int destXStep = 1;
        int destYStep = 0;
        int destOffset = pixelOffset + pixelShift;
        int srcOffset = pixelShift;
        if (flipX) {
            // A horizontal mirror writes each row right to left. After a row the pointer sits one
            // before that row's start, and adding 2 * imageWidth lands on the next row's last
            // pixel: for width 4 at offset 0 it writes 3, 2, 1, 0, then -1 + 8 = 7.
            destXStep = -1;
            destOffset += imageWidth - 1;
            if (!flipY)
                destYStep = imageWidth * 2;
        }
        // With both flags the start is the last pixel, the step -1 and no row jump, which reverses
        // the whole block: a half turn.
        if (flipY) {
            destOffset += imageWidth * (imageHeight - 1);
            // A vertical mirror starts at the last row. A forward row ends at the next row's
            // start, so subtracting 2*imageWidth lands at the start of the previous row.
            if (!flipX)
                destYStep = -imageWidth * 2;
        }
        for (int i = 0; i < imageHeight; i++) {
            for (int j = 0; j < imageWidth; j++) {
                dataBuffer[destOffset] = imageBuffer[srcOffset];
                destOffset += destXStep;
                srcOffset++;
            }
            destOffset += destYStep;
        }
    }

    // Writes the image turned by a quarter, swapping the width and height in the header
    private static void rotatePixels(boolean flipX, boolean flipY) {
        rotated = true;
        dataBuffer[pixelOffset] = imageBuffer[2];
        dataBuffer[pixelOffset + 1] = imageBuffer[3];
        dataBuffer[pixelOffset + 2] = imageBuffer[0];
        dataBuffer[pixelOffset + 3] = imageBuffer[1];
        int step = imageHeight;
        // Each source row becomes a destination column in an image imageHeight wide. rowStep undoes
        // one full column (imageWidth*imageHeight) and moves on by one. For a 3-wide, 2-tall source,
        // pixel (row r, col c) lands at c*2 + r.
        int rowStep = -imageWidth * imageHeight + 1;
        int destOffset = pixelOffset + pixelShift;
        int srcOffset = pixelShift;
        // Both flags: start at the last cell and walk backward, so source (row r, col c) lands at
        // (w-1-c)*h + (h-1-r).
        if (flipX && flipY) {
            step = -imageHeight;
            rowStep = imageHeight * imageWidth - 1;
            destOffset += imageWidth * imageHeight - 1;
        } else if (flipX) {
            rowStep = -imageHeight * imageWidth - 1;
            destOffset += imageHeight - 1;
        } else if (flipY) {
            rowStep = imageHeight * imageWidth + 1;
            step = -imageHeight;
            destOffset += imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                dataBuffer[destOffset] = imageBuffer[srcOffset];
                destOffset += step;
                srcOffset++;
            }

            destOffset += rowStep;
        }

    }

    /**
     * Restores the pixelShift bytes in front of the pixels from imageBuffer, rewrites the pixels
     * for the transform code and rebuilds the PNG. Codes 1, 3, 6 and 7 are quarter turns, 2 a half
     * turn, and 4 and 5 horizontal and vertical mirrors.
     */
    private static void applyTransform(int transform) throws Exception {
        for (int i = 0; i < pixelShift; i++)
            dataBuffer[i + pixelOffset] = imageBuffer[i];
        switch (transform) {
            case 0:
            default:
                break;

            case 1:
                rotatePixels(true, false);
                break;

            case 2:
                flipPixels(true, true);
                break;

            case 3:
                rotatePixels(false, true);
                break;

            case 4:
                flipPixels(true, false);
                break;

            case 5:
                flipPixels(false, true);
                break;

            case 6:
                rotatePixels(false, false);
                break;

            case 7:
                rotatePixels(true, true);
                break;
        }
        writePng(pixelOffset);
    }

    // A transformed copy is stored right after the slot whose link holds its transform;
    // a link of 15 ends the list
    private static int findFrameIndex(int frameId, int trs) {
        // indexTable from entry 49 gives each frame id's first slot.
        int i = indexTable[41 + frameId + 8];
        if (trs == 0)
            return i;
        int j;
        // If the code is not met before a link of 15, the last copy's slot is returned.
        do {
            if ((j = frameLinks[i]) == 15)
                return i;
            i++;
        } while (j != trs);
        return i;
    }

    /**
     * Height of the untransformed frame; drawFrame swaps width and height itself for quarter
     * turns.
     */
    private static int getFrameHeight(int frameId) {
        return frameImages[findFrameIndex(frameId, 0)].getHeight();
    }

    /**
     * Width of the untransformed frame in pixels.
     */
    private static int getFrameWidth(int frameId) {
        return frameImages[findFrameIndex(frameId, 0)].getWidth();
    }

    private static void loadFrameGroup(int group) {
        // The slots for group run from this entry up to the next group's entry. If the first
        // slot is already filled, the group is loaded.
        int i = indexTable[33 + group + 8];
        // Palettes must be loaded before any frame is built, since writePng reads them.
        loadPalettes();
        // A filled first slot means the whole group was loaded before.
        if (frameImages[i] != null)
            return;
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            // loadFrame returns the slot after the frame and its copies; tickGame lets the loading
            // screen advance between frames once the game is initialised.
            for (; i < indexTable[33 + (group + 1) + 8]; i = loadFrame(i))
                tickGame(2, i);
            closeResource();
        } catch (Exception _ex) {
        }
    }

    private static int loadFrame(int index) {
        try {
            // Each frame record holds width and height as unsigned shorts, a palette byte, the
            // pixel bytes, a byte whose low four bits count transforms, and that many transform
            // codes.
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            paletteIndex = resourceStream.readUnsignedByte();
            int dataLen = imageWidth * imageHeight;
            // Palette index 255 means four bytes per pixel.
            if (paletteIndex == 255)
                dataLen *= 4;
            // Pixels go to the end of dataBuffer, leaving its front free for the PNG; a 20 by 30
            // frame lands at 19011 - 600 - 1 = 18410.
            int pos = 19011 - dataLen - 1;
            readFully(pos, dataLen, dataBuffer);
            rotated = false;
            // rotated is cleared so the plain image keeps its own width and height; the rotations
            // set it again.
            copyPixels(pos, dataLen);
            writePng(pos);
            frameImages[index] = createImageFromBytes(dataBuffer, 0, pngLength);
            // the low four bits give the number of transformed copies that follow
            int transforms = resourceStream.readByte() & 15;
            if (transforms > 0) {
                int[] tarray = new int[transforms];
                for (int i = 0; i < tarray.length; i++)
                    tarray[i] = resourceStream.readByte();
                // Each copy is rebuilt from imageBuffer into the next slot, and its code goes into
                // the link of the slot before it.
                for (int i = 0; i < tarray.length; i++) {
                    applyTransform(tarray[i]);
                    frameImages[index + 1] = createImageFromBytes(dataBuffer, 0, pngLength);
                    frameLinks[index] = tarray[i];
                    index++;
                }
                // Closes the list so findFrameIndex stops after the last copy.
                frameLinks[index] = 15;
            }
        } catch (Exception _ex) {
        }
        // Returns the first slot after this frame and its copies; after a read error it still
        // moves on by at least one slot.
        return index + 1;
    }

    private static void drawFrame(int frameId, int x, int y, int anchor, int trs) {
        // (x, y) is the anchor point of the drawn image. The top-left offset is worked out here
        // from the frame's size, swapped for quarter turns, and the image is then drawn with
        // anchor 0, which drawImage treats as top-left.
        int w = getFrameWidth(frameId);
        int h = getFrameHeight(frameId);
        if (trs == 1 || trs == 3 || trs == 6 || trs == 7) {
            int swap = w;
            w = h;
            h = swap;
        }
        x -= alignX(anchor, w);
        y -= alignY(anchor, h);
        screenGraphics.drawImage(frameImages[findFrameIndex(frameId, trs)], x, y, 0);
    }

    /**
     * Maps the 0..64 volume setting to a VolumeControl level on every created player: 64 gives
     * 100, capped to 99, and 32 gives 50.
     */
    private static void setVolume(int volume) {
        if (players == null)
            return;
        int i;
        if ((i = (volume * 100 >> 6) * 256 >> 8) > 99)
            i = 99;
        else if (i < 0)
            i = 0;
        for (int j = 0; j < 31; j++)
            if (players[j] != null) {
                volumeControl = (VolumeControl) players[j].getControl("VolumeControl");
                volumeControl.setLevel(i);
            }
    }

    /**
     * Creates the per-channel arrays and marks audio ready; no Player exists until loadSoundGroup
     * makes one.
     */
    private static void initAudio() {
        soundGroupLoaded = new boolean[4];
        playerListener = new PlayerListener() {

            public final void playerUpdate(Player player, String s, Object obj) {
            }

        };
        players = new Player[31];
        toneControls = new ToneControl[31];
        for (int i = 0; i < 4; i++)
            soundGroupLoaded[i] = false;
        audioReady = true;
    }

    private static void loadSoundGroup(int group) {
        if (!audioReady)
            initAudio();
        // A loaded group is left alone, so each group is read at most once after a successful
        // load.
        if (soundGroupLoaded[group])
            return;
        // indexTable at 515 + group gives the group's first sound id and at 511 + group its count;
        // the group's data starts at resourceTable[4 + firstSound] in file "s".
        short firstSound = indexTable[511 + group + 4];
        short soundCount = indexTable[507 + group + 4];
        int offset = resourceTable[4 + firstSound];
        try {
            openResource("s", offset);
            int soundId = firstSound;
            // Sounds are stored back to back, so sounds of other types must still be skipped to
            // keep the stream in step.
            for (; soundId < firstSound + soundCount; soundId++) {
                byte soundType = soundTypes[soundId];
                int length = resourceTable[35 + soundId];
                int playerIdx;
                if (soundType == 1) {
                    // indexTable from entry 519 maps a sound id to its player channel.
                    playerIdx = indexTable[515 + 4 + soundId];
                    byte buffer[] = new byte[length];
                    readFully(0, length, buffer);
                    players[playerIdx] = Manager.createPlayer(new ByteArrayInputStream(buffer, 0, length), "audio/midi");
                    // Prefetched at load time so start does not first have to acquire resources.
                    players[playerIdx].prefetch();
                    players[playerIdx].addPlayerListener(playerListener);
                } else if (soundType == 11) {
                    playerIdx = indexTable[515 + 4 + soundId];
                    byte toneSequence[] = new byte[length];
                    readFully(0, length, toneSequence);
                    // Tone sequences play through the device tone player, realized and given the
                    // sequence through its ToneControl.
                    players[playerIdx] = Manager.createPlayer("device://tone");
                    players[playerIdx].realize();
                    toneControls[playerIdx] = (ToneControl) players[playerIdx].getControl("ToneControl");
                    toneControls[playerIdx].setSequence(toneSequence);
                } else {
                    skipBytes(length);
                }
            }

            // Marked loaded only after every sound was read; a failure leaves it false, so the
            // next call reads the group again.
            soundGroupLoaded[group] = true;
            // Applies the stored volume to the players just made.
            setVolume(settings[1]);
        } catch (Exception _ex) {
        }
    }

    /**
     * Stops the players of one group, if audio was ever set up.
     */
    private static void stopSounds(int group) {
        if (!audioReady)
            return;
        stopGroup(group);
    }

    /**
     * loopCount 1 plays once with the player's default loop count, 0 loops forever and is passed
     * on as -1, and other counts are passed on as they are.
     */
    private static void startPlayer(int playerIndex, int loopCount) {
        try {
            if (loopCount != 1) {
                if (loopCount == 0)
                    loopCount = -1;
                players[playerIndex].setLoopCount(loopCount);
            }
            players[playerIndex].start();
        } catch (Exception _ex) {
        }
    }

    /**
     * Starts a tone player as it was prepared; any exception, such as a channel with no player, is
     * ignored.
     */
    private static void resumePlayer(int playerIndex) {
        try {
            players[playerIndex].start();
        } catch (Exception _ex) {
        }
    }

    /**
     * Plays sound id only if sound is on (settings[0]) and its type is not 0. Every sound is
     * stopped first, so at most one plays at a time.
     */
    private static void playSound(int id, int loop) {
        byte type = soundTypes[id];
        if (settings[0] == 0)
            return;
        if (type == 0)
            return;
        stopAllSounds();
        if (type == 1 || type == 13) {
            short playerIndex = indexTable[515 + 4 + id];
            startPlayer(playerIndex, loop);
        }
        if (type == 11) {
            short playerIndex = indexTable[515 + 4 + id];
            resumePlayer(playerIndex);
        }
    }

    /**
     * Stops the channel of a MIDI or tone sound; other types have no player.
     */
    private static void stopPlayer(int soundId) {
        short playerIndex = indexTable[515 + 4 + soundId];
        byte soundType;
        if ((soundType = soundTypes[soundId]) == 1)
            try {
                players[playerIndex].stop();
            } catch (Exception _ex) {
            }
        if (soundType == 11)
            try {
                players[playerIndex].stop();
            } catch (Exception _ex) {
            }
    }

    /**
     * Stops every sound of a loaded group; unloaded groups have no players to stop.
     */
    private static void stopGroup(int group) {
        if (!soundGroupLoaded[group])
            return;
        short firstSound = indexTable[511 + group + 4];
        short soundCount = indexTable[507 + group + 4];
        for (int soundId = firstSound; soundId < firstSound + soundCount; soundId++)
            stopPlayer(soundId);
    }

    /**
     * Anchor bits from Graphics used by alignX, alignY and drawTextLines.
     */
    private static final int ALIGN_HCENTER = Graphics.HCENTER;

    private static final int ALIGN_VCENTER = Graphics.VCENTER;

    private static final int ALIGN_RIGHT = Graphics.RIGHT;

    private static final int ALIGN_BOTTOM = Graphics.BOTTOM;

    private static void stopAllSounds()
    {
        // The four sound groups are stopped only once audio is set up.
        if ( audioReady )
        {
            for ( int channel = 0; channel < 4; ++channel )
                stopGroup( channel );
            return;
        }
    }

    /**
     * Amount to subtract from an anchored x to get the left edge: half the width for HCENTER, all
     * of it for RIGHT, else 0.
     */
    private static int alignX( int anchor, int width )
    {
        if ( ( anchor & ALIGN_HCENTER ) != 0 )
            return width >> 1;
        if ( ( anchor & ALIGN_RIGHT ) != 0 )
            return width;
        return 0;
    }

    /**
     * Amount to subtract from an anchored y to get the top: half the height for VCENTER, all of it
     * for BOTTOM, else 0.
     */
    private static int alignY( int anchor, int height )
    {
        if ( ( anchor & ALIGN_VCENTER ) != 0 )
            return height >> 1;
        if ( ( anchor & ALIGN_BOTTOM ) != 0 )
            return height;
        return 0;
    }

    // Style bits: 0x7f selects the font, 0x200 adds a shadow, 0x400 an outline
    private static void drawStyledText( int style, String text, int x, int y, int anchor )
    {
        // Font selection is cached per frame by applyFont, so drawing many strings in one style
        // sets the font only once.
        applyFont( screenGraphics, style & 0x7f );

        int oldColor = screenGraphics.getColor();
        screenGraphics.setColor( paintColor );
        // The shadow is drawn one pixel left and one down in paintColor.
        if ( ( style & 0x200 ) != 0 )
            screenGraphics.drawString( text, x - 1, y + 1, anchor );
        if ( ( style & 0x400 ) != 0 )
        {
            // The outline is four copies, one pixel left, up, right and down, in paintColor.
            screenGraphics.drawString( text, x - 1, y, anchor );
            screenGraphics.drawString( text, x, y - 1, anchor );
            screenGraphics.drawString( text, x + 1, y, anchor );
            screenGraphics.drawString( text, x, y + 1, anchor );
        }
        // Restores the colour the caller set, then draws the text itself on top of the shadow and
        // outline.
        screenGraphics.setColor( oldColor );
        screenGraphics.drawString( text, x, y, anchor );
        
    }

    /**
     * Width in pixels of text in the style's font; an unknown font id gives a null font.
     */
    private static int getTextWidth( int style, String text )
    {
        return getFont( style ).stringWidth( text );
    }

    private static Font getFont( int style )
    {
        // Only ids 0, 1, 2 and 16 exist; bits above 0x7f, such as 0x400 in style 1024, select no
        // font, so 1024 is the small font and 1025 the bold one.
        switch ( style & 0x7f )
        {
            case 0:
                return smallFont;
            
            case 1:
                return boldFont;
            
            case 2:
                return titleFont;
            
            case 16:
                return labelFont;
            
            default:
                return null;
        }
    }

    private static void applyFont( Graphics g, int style )
    {
        int fontId = style & 0x7f;
        // Skips setFont when the same font was already set on the same Graphics during this frame.
        if ( activeGraphics != g || fontFrame != frameCount || currentFontId != fontId )
        {
            activeGraphics = g;
            fontFrame = frameCount;
            currentFontId = fontId;
            g.setFont( getFont( fontId ) );
        }
    }

    private static int getFontHeight( int style )    
    {
        // Returns -1 for an unknown id, which callers use directly in layout sums.
        switch ( style & 0x7f )
        {
            case 0:
                return smallFont.getHeight();
            
            case 1:
                return boldFont.getHeight();
            
            case 2:
                return titleFont.getHeight();
            
            case 16:
                return labelFont.getHeight();
        }
        
        return -1;
    }

    /**
     * Records the rectangle so applyClip can restore it later, then applies it.
     */
    private static void setClipRect( int x, int y, int width, int height )
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;

        applyClip();
    }

    private static void applyClip()
    {
        screenGraphics.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    /**
     * Horizontal line between the two x values as a 1-pixel fillRect; the larger end is not
     * filled, so 10 to 20 covers 10..19.
     */
    private static void drawHLine( int x1, int y, int x2 )
    {
        if ( x2 < x1 )
        {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
    
        screenGraphics.fillRect( x1, y, x2 - x1, 1 );
    }

    /**
     * Vertical line between the two y values; as with drawHLine, the larger end is not filled.
     */
    private static void drawVLine( int x, int y1, int y2 )
    {
        if ( y2 < y1 )
        {
            int t = y1;
            y1 = y2;
            y2 = t;
        }
    
        screenGraphics.fillRect( x, y1, 1, y2 - y1 );
    }

    /**
     * Takes the current system time as the zero point for every timer, then resets the frame
     * statistics.
     */
    private static void initTimers()
    {
        startMillis = (int) System.currentTimeMillis();
        
        frameTimer = 0;
        rawTime = 0;
        lastFrameTime = 0;
        
        resetTimers();
    }

    /**
     * Restarts frame statistics, the play clock and the blink; frameTimer jumps to the real
     * elapsed time so smoothing starts from now rather than catching up.
     */
    private static void resetTimers()
    {
        frameCount = 0;
        frameSampleCount = 0;
        
        timerDiff = 0;
        clockTime = 0;
        clockStopped = false;
        
        frameTimer = (int) System.currentTimeMillis() - startMillis;
        
        for ( int i = 0; i < 4; ++i )
            frameTimes[ i ] = 0;
        
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateFrameTiming()
    {
        ++frameCount;

        lastFrameTime = frameTimer;
        // Times are ints relative to startMillis. Subtracting two truncated millisecond values
        // still gives the right difference while the true gap fits in an int.
        rawTime = (int) System.currentTimeMillis() - startMillis;
        int frameDiff = rawTime - lastFrameTime;

        // Shifts the window left by one and puts the newest sample last.
        for ( int i = 0; i < 3; ++i )
            frameTimes[ i ] = frameTimes[ i + 1 ];
        frameTimes[ 3 ] = rawTime;

        if ( frameSampleCount < 4 )
            ++frameSampleCount;

        // Average frame time over the last few frames
        averageFrameTime = ( rawTime - frameTimes[ 4 - frameSampleCount ] ) / Math.max( 1, frameSampleCount - 1 );

        // With four samples 0, 40, 80 and 120 the average is (120 - 0) / 3 = 40 ms; with one
        // sample the window holds only rawTime, so the average is 0.
        timerDiff = frameTimer;
        frameTimer += averageFrameTime;
        // The smoothed clock first advances by the estimate, then closes a quarter of its gap to
        // the real clock. With frameTimer 1000 and rawTime 1040 it becomes 1010.
        frameTimer += ( rawTime - frameTimer ) >> 2;
        
        timerDiff = frameTimer - timerDiff;

        // A jump of more than a second either way, such as a long pause, is replaced by a nominal
        // 10 ms step.
        if ( frameDiff < -1000 || frameDiff > 1000 )
            timerDiff = 10;

        if ( timerDiff < 0 )
            timerDiff = 0;

        // clockTime only counts play time, for message timing.
        if ( playing && !clockStopped )
            clockTime += timerDiff;

        // blinkOn flips every 300 ms of smoothed time, so it serves as a blink phase and not as a
        // real pause.
        if ( frameTimer - lastBlinkTime > 300 )
        {
            blinkOn = !blinkOn;
            lastBlinkTime = frameTimer;
        }
    }

    private static void loadOptions()
    {
        // A missing record, or one of the wrong size, is replaced by defaults: sound on, volume 0
        // and every other byte 0.
        settings = readRecord( "ropt" );
        if ( settings == null || settings.length != 7 )
        {
            settings = new byte[ 7 ];
            for ( int i = 0; i < 7; ++i )
                settings[ i ] = 0;
            settings[ 0 ] = 1;
            settings[ 1 ] = 0;
        }
        // settings[1] is read once into savedVolume and then cleared, so the next save stores 0.
        savedVolume = settings[ 1 ];
        settings[ 1 ] = 0;
    }

    /**
     * Writes all seven option bytes to record "ropt".
     */
    private static void saveOptions()
    {
        writeRecord( "ropt", settings );
    }

    /**
     * File "i" holds 31 sound-type bytes, then 843 big-endian shorts, then 255 ints of resource
     * offsets and lengths.
     */
    private static void loadResources()
    {
        try
        {
            // Reads the three tables in order from the start of "i"; an IOException is ignored and
            // leaves the rest unfilled.
            openResource( "i", 0L );
            soundTypes = new byte[ 31 ];
            readFully( 0, 31, soundTypes );
            
            indexTable = new short[ 843 ];
            for ( int i = 0; i < 843; ++i )
                indexTable[ i ] = resourceStream.readShort();
            
            resourceTable = new int[ 255 ];
            for ( int i = 0; i < 255; ++i )
                resourceTable[ i ] = resourceStream.readInt();
            
            closeResource();
        } catch ( IOException e )
        {
        }
    }

    /**
     * Chooses what one paint draws, in order: the loading display, name entry, the menus, then the
     * game scene.
     */
    private static void paintCurrentScreen()
    {
        if ( loadingScreen )
        {
            if ( loadingBoxPending )
            {
                // Loading box with one to three animated dots
                String text = strings[ 27 ];
                // animTick counts loading boxes, so the dots cycle one, two, three.
                for ( int i = 0; i < 1 + animTick % 3; ++i )
                    text = text + '.';
                ++animTick;
                
                // The box is sized for the text with three dots plus a quarter, so it does not
                // change as the dots change: 80 px of text makes a 100 px box.
                int textWidth = getTextWidth( 0, strings[ 27 ] + "..." );
                int boxWidth = textWidth + ( textWidth >> 2 );
                int height = smallFont.getHeight();
                // The box top sits one and a half text lines above the screen middle at y 110, and
                // the box is two lines tall.
                int boxY = 110 - ( height >> 1 ) - height;
                
                // The first fill is a drop shadow one pixel left and two down.
                screenGraphics.setColor( 0 );
                screenGraphics.fillRect( 88 - ( boxWidth >> 1 ) - 1, boxY + 2, boxWidth, height << 1 );
                screenGraphics.setColor( 0 );
                screenGraphics.fillRect( 88 - ( boxWidth >> 1 ), boxY, boxWidth, height << 1 );
                screenGraphics.setColor( 10327168 );
                screenGraphics.drawRect( 88 - ( boxWidth >> 1 ), boxY, boxWidth, height << 1 );
                screenGraphics.setColor( 10327168 );
                // Anchor 36 is bottom-left at y 110, starting where the widest text would start,
                // so the text does not shift as the dots change.
                drawStyledText( 0, text, 88 - ( getTextWidth( 0, strings[ 27 ] + "..." ) >> 1 ), 110, 36 );
                
                loadingBoxPending = false;
                return;
            }
            
            drawLoading();
            return;
        }
        
        if ( inputActive )
        {
            drawNameEntry();
            return;
        }
        
        if ( !playing )
        {
            paintMenu();
            return;
        }
        
        renderScene();
    }

    /**
     * Called from inside loaders. Once gameInitialized is set it advances the clock and lets
     * updateLoading paint a progress frame; both arguments are ignored.
     */
    private static void tickGame( int button, int time )
    {
        if ( !gameInitialized )
            return;

        updateFrameTiming();

        updateLoading();
        
        screenDirty = true;
    }

    /**
     * Asks the next paint to draw the small loading box and paints it at once.
     */
    private static void showLoadingBox()
    {
        loadingBoxPending = true;
        flushFrame();
    }

    public final void hideNotify()
    {
        // During the intro with no dialog open, the code from indexTable[4] is fed in as a key
        // press, which ends the intro through handleMenuKey.
        if ( inIntro && !dialogOpen )
            instance.keyPressed( indexTable[ 4] - 50 );
        
        screenDirty = true;
        stopAllSounds();

        // Losing the screen during play drops to the pause menus through exitGame.
        if ( playing )
            exitGame();
        
        hidden = true;
    }

    public final void showNotify()
    {
        // Keys held while the screen was away are forgotten, and a full repaint is forced.
        resetKeys();
        
        screenDirty = true;
        needsRepaint = true;
        
        if ( inIntro && !dialogOpen )
            instance.keyPressed( indexTable[ 4] - 50 );
        
        hidden = false;
    }

    private static byte[] readRecord( String name )
    {
        // Reads record 1 of the named store, or returns null if the store is missing or
        // unreadable; the store is closed in every case.
        RecordStore rs = null;
        byte[] data = null;
        try
        {
            rs = RecordStore.openRecordStore( name, false );
            data = rs.getRecord( 1 );
        } catch ( Exception e )
        {
            
        }
        
        try
        {
            if ( rs != null )
                rs.closeRecordStore();
        } catch ( Exception e )
        {
        }
        
        return data;
    }

    private static boolean writeRecord( String name, byte[] data )
    {
        // Creates the store if needed and writes record 1, adding it when the store is empty and
        // replacing it otherwise; returns false on any error.
        RecordStore rs = null;
        boolean success = true;
        try
        {
            rs = RecordStore.openRecordStore( name, true );
            ByteArrayOutputStream baos;
            ( baos = new ByteArrayOutputStream() ).write( data, 0, data.length );
            byte[] realData = baos.toByteArray();
            if ( rs.getNumRecords() == 0 )
                rs.addRecord( realData, 0, realData.length );
            else
                rs.setRecord( 1, realData, 0, realData.length );
        } catch ( Exception e )
        {
            success = false;
        }
        
        try
        {
            if ( rs != null )
                rs.closeRecordStore();
        } catch ( Exception e )
        {
        }
        
        return success;
    }

    private static void closeResource()
    {
        // Closes and forgets the open resource stream; close errors are ignored.
        if ( resourceStream != null )
        {
            try
            {
                resourceStream.close();
            } catch ( Exception e )
            {
            }
            
            resourceStream = null;
        }
    }

    private static void openResource( String fileName, long offset )
    {
        try
        {
            // tickGame lets the loading screen update before each file is opened.
            tickGame( 4, (int) offset );
            
            closeResource();
            
            // The file name gets a leading slash for getResourceAsStream; on failure
            // resourceStream stays null, as closeResource left it.
            DataInputStream is = new DataInputStream( instance.getClass().getResourceAsStream( "/" + fileName ) );
            // skip may skip fewer bytes than asked, so it repeats until the offset is used up.
            while ( offset > 0 )
                offset -= is.skip( offset );
        
            resourceStream = is;
            
        } catch ( Exception e )
        {
            
        }
    }

    private static void readFully( int offset, int len, byte buffer[] ) throws IOException
    {
        // read may return fewer bytes than asked, so it repeats until len bytes have arrived.
        while ( len > 0 )
        {
            int bytesRead = resourceStream.read( buffer, offset, len );
            offset += bytesRead;
            len -= bytesRead;
        }
    }

    private static void skipBytes( long num ) throws IOException
    {
        // skip may skip fewer bytes than asked, so it repeats until num bytes are skipped.
        while ( num > 0 )
            num -= resourceStream.skip( num );
    }

    private static byte[] loadByteBlock( int tag, int offset, int dataSize, byte[] data )
    {
        // Reads dataSize bytes from offset in file "b" + tag, reusing data when it is large
        // enough; a read error leaves the array partly filled.
        if ( data == null || data.length < dataSize )
            data = new byte[ dataSize ];
        try
        { 
            openResource( "b" + tag, offset );
            
            readFully( 0, dataSize, data );
            
            closeResource();
        } catch ( IOException e )
        {
        }
        
        return data;
    }

    private static short[] loadShortBlock( int tag, int offset, int dataSize, short[] shorts )
    {
        // dataSize is in bytes, so dataSize / 2 big-endian shorts are read.
        if ( shorts == null || shorts.length < ( dataSize >> 1 ) )
            shorts = new short[ dataSize >> 1 ];
        
        try
        {
            openResource( "b" + tag, offset ); 
            
            for ( int i = 0; i < ( dataSize >> 1 ); i++ )
                shorts[ i ] = resourceStream.readShort();
            
            closeResource();
            return shorts;
        } catch ( Exception e )
        {
        }
        
        return shorts;
    }

    private static void loadStringGroup( int group )
    {
        // A group is loaded once. Its strings fill indexes indexTable[36 + group] up to, but not
        // including, indexTable[37 + group], read from file "l" at resourceTable[group].
        if ( strings[ indexTable[ 36 + group] ] != null )
            return;
        
        try
        {
            openResource( "l", resourceTable[ group ] );

            // Strings are stored as UTF entries one after another.
            for ( int index = indexTable[ 36 + group]; index < indexTable[ 36 + ( group + 1 )]; ++index )
                strings[ index ] = resourceStream.readUTF();

            closeResource();
        } catch ( Exception e )
        {
        }
    }

    private static String replaceMarker( String src, String text, int id )
    {
        int i;
        // Replaces only the first "%" + id. The marker is taken as two characters, so ids are
        // 0..9: "Level %1" with "3" gives "Level 3".
        if ( ( i = src.indexOf( "%" + id ) ) == -1 )
            return src;
        
        return src.substring( 0, i ) + text + src.substring( i + 2, src.length() );
    }

    private static void resetKeys()
    {
        // Empties the queue and clears every held flag.
        keyQueueLength = 0;
        for ( int i = 0; i < 110; ++i )
            keyDown[ i ] = false;
    }

    public final void keyPressed( int keyCode )
    {
        // The time is recorded and the idle wait woken before any filtering, so even a dropped key
        // ends the idle sleep.
        lastKeyTime = (int) System.currentTimeMillis();
        
        synchronized ( lock )
        {
            lock.notifyAll();
        }
        
        // Codes are shifted by 50, so platform codes -50..59 map to slots 0..109 and any other
        // code is dropped.
        if ( ( ( keyCode += 50 ) >= 110 ) | ( keyCode < 0 ) )
            return;

        keyPressedFlag = true;
        
        synchronized ( keyQueue )
        {
            // A queue of 19 or more events is cleared as a whole rather than losing single events.
            if ( keyQueueLength >= 19 )
                resetKeys();

            keyQueue[ keyQueueLength ] = keyCode;
            queuedPresses[ keyQueueLength ] = true;

            ++keyQueueLength;
        }
    }

    public final void keyReleased( int keyCode )
    {
        // Same mapping and filter as keyPressed; releases are queued with a false press flag.
        if ( ( ( keyCode += 50 ) >= 110 ) | ( keyCode < 0 ) )
            return;
        
        keyPressedFlag = true;
        
        synchronized ( keyQueue )
        {
            if ( keyQueueLength >= 19 )
                resetKeys();

            keyQueue[ keyQueueLength ] = keyCode;
            queuedPresses[ keyQueueLength ] = false;

            ++keyQueueLength;
        }
    }

    private static void processKeys()
    {
        int i;
        // Presses mark the key held and go to the handler for the current mode: text entry, menus
        // or play.
        for ( i = 0; i < keyQueueLength; ++i )
        {
            int button = keyQueue[ i ];

            if ( queuedPresses[ i ] )
            {
                keyDown[ button ] = true;

                if ( inputActive )
                    handleInputKey( button );
                else if ( !playing )
                    handleMenuKey( button );
                else
                    handleKeyPress( button );
            }
            else
            {
                // Releases clear the held flag and, in play, reach handleMoveKey only when the
                // press was seen.
                if ( keyDown[ button ] )
                {
                    keyDown[ button ] = false;
                    if ( playing )
                        handleMoveKey( button );
                }
                
            }
        }
        
        // Slots 46..49 are then overwritten from the polled GameCanvas key states, so the
        // direction keys reflect what is actually held.
        int keyMask = instance.getKeyStates();
        keyDown[46] = (keyMask & GameCanvas.RIGHT_PRESSED) != 0;
        keyDown[47] = (keyMask & GameCanvas.LEFT_PRESSED) != 0;
        keyDown[49] = (keyMask & GameCanvas.UP_PRESSED) != 0;
        keyDown[48] = (keyMask & GameCanvas.DOWN_PRESSED) != 0;

        // Events queued while the handlers ran move to the front and wait for the next poll.
        synchronized ( keyQueue )
        {
            keyQueueLength = keyQueueLength > i ? keyQueueLength - i : 0;
            System.arraycopy( keyQueue, i, keyQueue, 0, keyQueueLength );
            System.arraycopy( queuedPresses, i, queuedPresses, 0, keyQueueLength );
        }
    }

    // Codes of 65536 and above pack a count (high 16 bits) and a start index into indexTable
    private static boolean isKeyDown( int code )
    {
        // A packed code such as 131087 means two entries starting at indexTable[15].
        if ( code < 65536 )
            return keyDown[ code ];
        
        for ( int i = 0; i < code >> 16; ++i )
        {
            if ( keyDown[ indexTable[ ( code & 0xffff ) + i ] ] )
                return true;
        }
        
        return false;
    }

    private static boolean matchKey( int data, int code )
    {
        // Same encoding as isKeyDown: a plain code must equal data, and a packed code matches any
        // entry in its list.
        if ( code < 65536 )
            return data == code;
        
        for ( int i = 0; i < code >> 16; ++i )
        {
            if ( indexTable[ ( code & 0xffff ) + i ] == data )
                return true;
        }
        
        return false;
    }

    private static int digitFromKey( int code )
    {
        int num;
        // Offset codes 98..107 are the digit keys 0..9, platform codes 48..57.
        if ( ( ( num = code - 98 ) >= 0 ) && ( num <= 9 ) )
            return num;
        return -1;
    }

    private void paintNow()
    {
        // Creates the back buffer on first use, flags the request and paints synchronously through
        // repaint and serviceRepaints.
        if ( backBuffer == null || backGraphics == null )
        {
            backBuffer = Image.createImage( 176, 220 );
            backGraphics = backBuffer.getGraphics();
        }
        
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint( Graphics g )
    {
        // The font cache is cleared so drawing in this paint always sets the font at least once.
        currentFontId = -1;
        
        if ( !paintRequested )
            return;

        paintRequested = false;
        
        DirectUtils.getDirectGraphics( backGraphics );
        screenGraphics = backGraphics;
        
        // Everything is drawn into the back buffer and then copied to the screen in one drawImage.
        paintCurrentScreen();

        g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
        
        paintDone = true;
    }

    private static void flushFrame()
    {
        // Used by loaders to show one loading frame; skipped while a previous paint has not
        // finished.
        if ( !paintDone )
            return;

        needsRepaint = false;
        loadingScreen = true;
        
        // This requests a synchronous repaint with loadingScreen set, then spins until paint sets
        // paintDone again.
        instance.paintNow();

        while( true )
        {
            try
            {
                Thread.yield();
            } catch ( Exception e )
            {
            }

            if ( paintDone )
                break;
        }

        loadingScreen = false;
        screenDirty = true;
    }

    /**
     * Runs once: timers, options, the first sound group and base strings load before
     * gameInitialized is set, so tickGame can show progress while the first frame group loads.
     */
    private static void initGame()
    {
        if ( gameInitialized )
            return;
        
        initTimers();
        loadOptions();
        loadSoundGroup( 0 );
        loadStringGroup( 1 );

        gameInitialized = true;

        loadFrameGroup( 0 );

        resetMenuState();

        initLayout();
    }

    public final void run()
    {
        gameInitialized = false;
        loadedScoreTable = -1;
        paintDone = true;
        
        // Every loader indexes into the tables read here, so they must load first.
        loadResources();
        
        initGame();

        gameStarted = false;
        playing = false;
        loadingScreen = false;
        needsRepaint = false;
        screenDirty = true;
        inputActive = false;
        loadingBoxPending = false;
        hidden = false;
        
        enterMenus();
        
        resetKeys();
        while ( true )
        {
            // stop clears gameThread from another thread, so the loop rechecks it after every
            // step that can take long.
            if ( gameThread == null )
                return;
            
            idle = false;

            if ( !hidden )
            {
                updateFrameTiming();

                processKeys();

                if ( gameThread == null )
                    return;

                // Text entry runs its own loop in readTextInput; here the screen is only kept
                // repainted.
                if ( inputActive )
                {
                    screenDirty = false;
                    needsRepaint = true;
                }
                else if ( playing )
                {
                    // advanceState returning false ends the run: its resources are freed, timers
                    // reset and the menus entered afresh.
                    if ( !advanceState() )
                    {
                        if ( gameThread == null )
                            break;

                        endRun();
                        resetTimers();

                        gameStarted = false;
                        playing = false;
                        screenDirty = true;
                        needsRepaint = false;
                        enterMenus();

                        resetKeys();
                    }
                }
                else
                {
                    // updateMenus returning false means a menu action asked for play: a new run
                    // starts, or a paused one resumes with its saved text layout.
                    if ( !updateMenus() )
                    {
                        if ( gameThread == null )
                            break;
                        
                        needsRepaint = false;
                        screenDirty = true;
                        
                        playing = true;

                        if ( !gameStarted )
                        {
                            clearDialogMessage();
                            
                            resetTimers();
                            
                            gameStarted = true;
                            startRun();
                        }
                        else
                        {
                            if ( savedLayoutText != null )
                                layoutText( savedLayoutFont, savedLayoutText, savedLayoutWidth, savedLayoutHeight, false );
                        }
                        
                        resetKeys();
                    }
                }

                if ( gameThread == null )
                    break;

                if ( needsRepaint )
                {
                    // Waits until the paint has finished and no key arrived during the wait.
                    instance.paintNow();
                    while ( true )
                    {
                        keyPressedFlag = false;
                        try
                        {
                            Thread.yield();
                        } catch ( Exception e )
                        {
                        }
                        if ( paintDone && !keyPressedFlag )
                            break;
                    }
                    needsRepaint = false;
                }
                else
                {
                    if ( gameThread == null )
                        break;

                    try
                    {
                        Thread.yield();
                    } catch ( Exception e )
                    {
                    }
                }

                // Sleep while idle in the menus until a key arrives or the timeout passes
                if ( !playing & idle & ( lastKeyTime + 10000 < (int) System.currentTimeMillis() ) )
                {
                    // Blocks for up to ten seconds or until keyPressed notifies the lock.
                    synchronized ( lock )
                    {
                        try
                        {
                            lock.wait( 10000L );
                        } catch ( Exception e )
                        {
                            // An interrupt counts as activity so the loop does not wait again at
                            // once.
                            lastKeyTime = (int) System.currentTimeMillis();
                        }
                    }
                }
            }
            else
            {
                try
                {
                    Thread.sleep( 100L );
                } catch ( Exception e )
                {
                }
            }

            if ( gameThread == null )
                break;
        }
    }

    /**
     * Called from outside the game thread: clearing gameThread makes every game loop return, then
     * sounds stop and options are saved.
     */
    public static void stop()
    {
        gameThread = null;

        stopAllSounds();

        saveOptions();
    }

    private static void quitApp()
    {
        // Hands the request to quit to the owning midlet.
        midlet.quit();
    }

    /**
     * Leaves play for the menus, with sounds stopped.
     */
    private static void exitGame()
    {
        stopAllSounds();
        playing = false;
        screenDirty = true;
        enterMenus();
    }

    /**
     * Puts the menu system back to the start of the intro.
     */
    private static void resetMenuState()
    {
        inIntro = true;
        nextMenu = -1;
        introStarted = false;
        menuInitialized = false;
        menuTitle = -1;
        pendingMenu = -1;
        menuCursorY = -1;
        dialogOpen = false;
    }

    private static void setNextMenu( int menu )
    {
        nextMenu = menu;
    }

    private static void enterMenus()
    {
        // In the intro, loads its frames, strings and sounds, turns sound off and opens the sound
        // prompt for item 44 instead of a menu.
        if ( inIntro )
        {
            loadFrameGroup( 2 );
            loadStringGroup( 3 );
            loadSoundGroup( 2 );
            settings[ 0 ] = 0;
            openDialog( 44 );
            return;
        }

        // Rows that fit from y 73 down to the soft-key row, each a small-font line plus 2 px.
        visibleRows = ( 219 - getFontHeight( resourcesLoaded ? 1024 : 0 ) - 73 ) / ( getFontHeight( 0 ) + 2 );
        menuActionDone = false;
        resetMenuDepth();

        // During a started game the pause menu 6, or a requested menu, is the only level, and
        // sounds stop.
        if ( gameStarted )
        {
            if ( pendingMenu != -1 )
            {
                pushMenu( pendingMenu );
                pendingMenu = -1;
            }
            else
            {
                pushMenu( 6 );
            }
            stopAllSounds();
            return;
        }

        loadStringGroup( 0 );
        // finishLoading runs once, after the intro, to set up the title menus.
        if ( !menuInitialized )
        {
            finishLoading();
            menuInitialized = true;
        }
        pushMenu( 4 );
        if ( nextMenu != -1 )
        {
            pushMenu( nextMenu );
            nextMenu = -1;
        }
    }

    private static void clearDialogMessage()
    {
        message = null;
    }

    // Returns false once the menu asks for the game to start
    private static boolean updateMenus()
    {
        if ( inIntro )
        {
            // In the intro the menus only run the intro animation and repaint.
            if ( !dialogOpen )
            {
                if ( !introStarted )
                {
                    startIntro();
                    introStarted = true;
                }
                updateIntro();
            }
            needsRepaint = true;
            return true;
        }

        if ( menuActionDone )
            return false;

        // Scrolls just enough to keep the selection within the visible rows.
        while ( menuScroll > menuSelection )
            --menuScroll;
        while ( menuScroll + visibleRows <= menuSelection )
            ++menuScroll;

        if ( menuKind == 0 )
        {
            int lineHeight = getFontHeight( 0 ) + 2;
            // The selected row's top is 73 plus its visible index times the line height.
            menuCursorY = 73 + ( menuSelection - menuScroll ) * lineHeight;
        }
        else
        {
            menuCursorY = -1;
        }

        if ( dialogOpen )
            menuCursorY = -1;

        needsRepaint = true;
        return true;
    }

    private static boolean openDialog( int item )
    {
        // indexTable from 643 holds four shorts per item: slot 1 is the target (1 asks first) and
        // slot 3 is the string index.
        short target = indexTable[ 643 + ( item * 4 + 1 ) ];
        // Only items that ask first open a dialog, and only when none is open. A return of false
        // means one was opened.
        if ( !dialogOpen && target == 1 )
        {
            dialogOpen = true;
            confirmItem = item;
            // The dialog text is strings[12] with %1 replaced by the item's label.
            message = replaceMarker( strings[ 12 ], strings[ indexTable[ 643 + ( item * 4 + 3 ) ] ], 1 );
            layoutText( 0, message, 162, 219 - getFontHeight( resourcesLoaded ? 1024 : 0 ) - 73, false );
            dialogPage = 0;
            return false;
        }

        return true;
    }

    /**
     * Menu stack. menuStack holds the menu id at each depth and selectionStack the saved selection of
     * each parent. menuDepth is the current depth, with -1 meaning empty, and with five slots the
     * deepest level is 4. A pushed menu starts with its first entry selected.
     */
    private static void pushMenu(int id) {
        if (menuDepth >= 0) selectionStack[menuDepth] = menuSelection;
        menuDepth++;
        menuStack[menuDepth] = id;
        menuSelection = 0;
        loadMenu();
    }

    /**
     * Returns to the parent and restores its saved selection; handleMenuKey only calls it below
     * the root.
     */
    private static void popMenu() {
        menuDepth--;
        menuSelection = selectionStack[menuDepth];
        loadMenu();
    }

    /**
     * Each item is four shorts from index 643: type, target, state and label string. Type 1 opens
     * the menu given by target, 4 flips settings[target] between 0 and 1, 5 is the volume slider,
     * and 2 and 3 run commands once openDialog allows it. Modifier 1 is select, 2 raises and 3
     * lowers.
     */
    private static void handleItemAction(int listItemID, int modifier) {
        short itemType = indexTable[643 + listItemID * 4];
        short target = indexTable[643 + (listItemID * 4 + 1)];

        if (itemType == 1 && modifier == 1) pushMenu(target);

        if (itemType == 4 && modifier == 1) {
            // Toggle items flip between 0 and 1 and are saved at once; turning sound off stops
            // playback.
            settings[target] = (byte)(1 - settings[target]);
            saveOptions();
            if (target == 0) stopAllSounds();
            playMenuSound(target);
        }

        if (itemType == 5) {
            // Select toggles mute, and raise and lower step the volume.
            if (modifier == 1) adjustVolume(target, 100);
            if (modifier == 2) adjustVolume(target, 1);
            if (modifier == 3) adjustVolume(target, -1);
            if (target == 0 && settings[target] == 0) stopAllSounds();
            saveOptions();
            playMenuSound(target);
        }

        if (itemType == 2 && modifier == 1) {
            if (openDialog(listItemID)) { handleCommand(listItemID); }
        }

        if (itemType == 3 && modifier == 1) {
            if (openDialog(listItemID)) { handleMenuAction(listItemID); }
        }
    }

    private static void handleCommand(int id) {
        // Command ids are menu item ids: 45 leaves the menus for play, 40 quits, 47 goes back, 48
        // confirms, 49 cancels, 42 resets scores and 44 answers yes to sound.
        if (id == 45) menuActionDone = true;
        if (id == 40) quitApp();
        if (id == 47) popMenu();
        // Confirm runs the item stored in confirmItem, then closes the dialog.
        if (id == 48) { handleItemAction(confirmItem, 1); dialogOpen = false; }
        if (id == 49) dialogOpen = false;
        if (id == 42) resetScores();
        if (id == 44) {
            // Yes to sound restores the saved volume, or 64 if it was 0, and turns sound on.
            settings[1] = savedVolume;
            if (settings[1] == 0) { settings[1] = 64; }
            settings[0] = 1;
            setVolume(settings[1]);
        }
    }

    private static void handleMenuKey(int keysPressed) {
        if (dialogOpen) {
            // In a dialog, the packed confirm code runs item 48, 43 runs item 49, and the packed
            // up and down codes move one page.
            if (matchKey(keysPressed, 196612)) handleItemAction(48, 1);
            if (matchKey(keysPressed, 43)) handleItemAction(49, 1);
            if (matchKey(keysPressed, 131072)) { dialogPage--; if (dialogPage < 0) dialogPage = 0; }
            // Keeps the dialog scroll line within 0..pageCount-1.
            if (matchKey(keysPressed, 131074)) { dialogPage++; if (dialogPage >= pageCount - 1) dialogPage = pageCount - 1; }
        } else if (inIntro) {
            // Any key leaves the intro once it has started; isBusy never holds it.
            if (introStarted && !isBusy()) {
                inIntro = false;
                stopSounds(2);
                enterMenus();
                resetKeys();
            }
        } else {
            switch (menuKind) {
                case 0: { // Normal menu
                    int step = 0;
                    if (matchKey(keysPressed, 131072)) step = -1;
                    if (matchKey(keysPressed, 131074)) step = 1;
                    // skip entries whose state is not 0
                    while (step != 0) {
                        // Moving restarts the blink phase so the cursor shows at once; the
                        // selection wraps at either end.
                        blinkOn = true;
                        lastBlinkTime = frameTimer;
                        menuSelection += step;
                        if (menuSelection < 0) menuSelection = menuItemCount - 1;
                        if (menuSelection >= menuItemCount) menuSelection = 0;
                        short itemState = indexTable[643 + (menuItems[menuSelection] * 4 + 2)];
                        if (itemState == 0) step = 0;
                    }
                    int menuItemID = menuItems[menuSelection];
                    // Select acts as modifier 1, and the two packed side codes act as raise (2)
                    // and lower (3) for sliders.
                    if (matchKey(keysPressed, 196612) || matchKey(keysPressed, 131083)
                            || matchKey(keysPressed, 131085)) {
                        int modifier = 1;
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
                    if (listOffset > maxScroll) listOffset = maxScroll;
                    if (listOffset < 0) listOffset = 0;
                    break;
                }
                case 2: { // Custom screen
                    handleCustomScreenKeys(keysPressed, menuStack[menuDepth]);
                    if (matchKey(keysPressed, 131072) || matchKey(keysPressed, 131074)) {
                        blinkOn = true;
                        lastBlinkTime = frameTimer;
                    }
                    return;
                }
            }
            // Back key: deeper menus go back with item 47, and the root of a started game resumes
            // with item 45; the title root ignores it.
            if (matchKey(keysPressed, 43)) {
                if (menuDepth == 0) {
                    if (gameStarted) handleItemAction(45, 1);
                } else {
                    handleItemAction(47, 1);
                }
            }
        }
    }

    private static void resetMenuDepth() { menuDepth = -1; }

    /**
     * The menu id leads through indexTable[633 + id] to a record at 550 + position: kind, title
     * string, then either an entry count followed by entry ids, or a text source and its argument.
     */
    private static void loadMenu() {
        int index = menuStack[menuDepth];
        onMenuEnter(index);
        short menuPosition = indexTable[633 + index];
        menuKind = indexTable[550 + menuPosition];
        menuTitle = indexTable[550 + (menuPosition + 1)];
        menuItemCount = 0;
        menuScroll = 0;

        if (menuKind == 0) { // Normal menu
            for (int j = 3; j < indexTable[550 + (menuPosition + 2)] + 3; j++) {
                short entryId = indexTable[550 + (menuPosition + j)];
                // Entries of -1 and items whose state is 2 are left out of the list.
                if (entryId == -1) continue;
                if (indexTable[643 + (entryId * 4 + 2)] == 2) continue;
                menuItems[menuItemCount] = entryId;
                menuItemCount++;
            }
        } else if (menuKind == 1) { // Scrolling text
            String text = "";
            short word = indexTable[550 + (menuPosition + 2)];
            short string = indexTable[550 + (menuPosition + 3)];
            // Text source 1 is a string index, and menu 7 also appends strings[2]; source 2 is a
            // high-score table id below 256.
            switch (word) {
                case 1:
                    text = strings[string];
                    if (index == 7) text += "\n\n" + strings[2];
                    break;
                case 2:
                    if (string < 256) text = formatScores(string);
                    break;
            }
            layoutText(0, text, 162, 219 - getFontHeight(resourcesLoaded ? 1024 : 0) - 73, false);
            listOffset = 0;
            // A text menu counts as a single item.
            menuItemCount++;
        } else if (menuKind == 2) { // Custom screen
            initCustomScreen(index);
        }
        onMenuLoaded(index);
    }

    /**
     * Nothing to prepare: the only custom screen, the high-score table (menu 9), is set up by
     * onMenuLoaded, which loadMenu calls right after this.
     */
    private static void initCustomScreen(int menu) {
    }

    /**
     * Width of the selected row as paintMenu draws it: toggles add " : " and the on or off string,
     * sliders add " : " and the 44 px bar.
     */
    private static int measureSelectedLabel(int styleFlags) {
        int labelWidth = 0;
        int item = menuItems[menuSelection];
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
            labelWidth += getSliderWidth();
        } else {
            labelWidth = getTextWidth(styleFlags, sb.toString());
        }
        return labelWidth;
    }

    private static void drawScrollArrows(boolean arrowUp, boolean arrowDown) {
        // Up and down triangles centred at x 88 in the soft-key row, drawn first in the shadow
        // colour and again one pixel right and up in the text colour; skipped while the loading
        // box is pending.
        if (loadingBoxPending) return;
        int y = 219 - getFontHeight(resourcesLoaded ? 1024 : 0) + (getFontHeight(0) + 2 >> 1);
        int halfTriangle = getFontHeight(0) + 2 >> 1;
        int halfWidth = halfTriangle;
        screenGraphics.setColor(16758856);
        // fillTriangle takes ARGB, so the colour gets full alpha.
        if (arrowUp) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(88 - halfWidth, y - 1, 88, y - halfTriangle - 1, 88 + halfWidth, y - 1,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        if (arrowDown) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(88 - halfWidth, y + 1, 88, y + halfTriangle + 1, 88 + halfWidth, y + 1,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        y--;
        screenGraphics.setColor(resourcesLoaded ? 8868434 : (introState < 0 ? 16777215 : 4210752));
        if (arrowUp) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(89 - halfWidth, y - 1, 89, y - halfTriangle - 1, 89 + halfWidth, y - 1,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        if (arrowDown) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(89 - halfWidth, y + 1, 89, y + halfTriangle + 1, 89 + halfWidth, y + 1,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
    }

    private static void drawSideArrows(boolean up, boolean down) {
        if (loadingBoxPending) return;
        int y = 219 - getFontHeight(resourcesLoaded ? 1024 : 0) + (getFontHeight(0) + 2 >> 1);
        int halfTriangle = getFontHeight(0) + 2 >> 1;
        int halfWidth = halfTriangle;
        // The horizontal reach is made odd so the point lands on a whole pixel.
        if ((halfTriangle & 1) == 0) halfWidth++;
        screenGraphics.setColor(16758856);
        if (up) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(87, y - halfTriangle, 88 - halfWidth, y, 87, y + halfTriangle,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        if (down) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(89, y - halfTriangle, 88 + halfWidth, y, 89, y + halfTriangle,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        y--;
        screenGraphics.setColor(resourcesLoaded ? 8868434 : (introState < 0 ? 16777215 : 4210752));
        if (up) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(88, y - halfTriangle, 89 - halfWidth, y, 88, y + halfTriangle,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
        if (down) DirectUtils.getDirectGraphics(screenGraphics)
                .fillTriangle(90, y - halfTriangle, 89 + halfWidth, y, 90, y + halfTriangle,
                screenGraphics.getColor() & 0xffffff | 0xff000000);
    }

    private static void drawSoftKeys(int leftID, int rightID) {
        // Left label at x 3 anchored top-left, right label at x 173 anchored top-right, on the
        // bottom row; -1 leaves that side empty.
        if (loadingBoxPending) return;
        paintColor = 16758856;
        screenGraphics.setColor(resourcesLoaded ? 8868434 : (introState < 0 ? 16777215 : 4210752));
        if (leftID != -1) drawStyledText(resourcesLoaded ? 1024 : 0, strings[leftID], 3, 219 - getFontHeight(resourcesLoaded ? 1024 : 0), 20);
        if (rightID != -1) drawStyledText(resourcesLoaded ? 1024 : 0, strings[rightID], 173, 219 - getFontHeight(resourcesLoaded ? 1024 : 0), 24);
    }

    private static void paintMenu() {
        // Dialogs draw their text page, arrows and confirm and cancel keys; the intro draws its
        // animation; otherwise the menu rows are drawn.
        setClipRect(0, 0, 176, 220);
        if (dialogOpen) {
            drawMenuFrame();
            paintColor = 0;
            screenGraphics.setColor(resourcesLoaded ? 16777164 : 16777215);
            drawTextLines(0, 7, 73, dialogPage * linesPerPage);
            boolean scrollUp = false;
            if (dialogPage > 0) scrollUp = true;
            boolean scrollDown = false;
            if (dialogPage < pageCount - 1) scrollDown = true;
            drawScrollArrows(scrollUp, scrollDown);
            drawSoftKeys(10, 11);
        } else if (inIntro) {
            drawIntro();
            drawSoftKeys(95, -1);
        } else {
            idle = true;
            drawMenuFrame();
            int y = 73;
            int leftKey = -1;
            int rightKey = -1;
            boolean scrollUp = false;
            boolean scrollDown = false;
            // The right soft key is back in a submenu and quit at the root once a game has
            // started, matching handleMenuKey.
            if (menuDepth > 0) rightKey = 14;
            else if (gameStarted) rightKey = 17;

            switch (menuKind) {
                case 0: { // Normal menu
                    // At most visibleRows rows are drawn, starting at the scroll position
                    // menuScroll.
                    for (int i = menuScroll; i < menuItemCount && i - menuScroll < visibleRows; i++) {
                        int item = menuItems[i];
                        int base = item * 4;
                        short type = indexTable[643 + base];
                        short target = indexTable[643 + (base + 1)];
                        short itemState = indexTable[643 + (base + 2)];
                        short labelIndex = indexTable[643 + (base + 3)];
                        String label = strings[labelIndex];
                        int x = 88;
                        int color = 6116416;
                        // Toggles show their current value after the label.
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
                            int barLeft = 88 - ((w + getSliderWidth()) >> 1) + w;
                            // x is set so the label, drawn centred, ends exactly where the bar
                            // starts.
                            x = barLeft - (w >> 1);
                            if (target == 0)
                                drawBar(barLeft, y, getSliderWidth(), getFontHeight(0) + 2, settings[1]);
                            else
                                drawBar(barLeft, y, getSliderWidth(), getFontHeight(0) + 2, settings[target]);
                            if (i == menuSelection) drawSideArrows(true, true);
                        }
                        // State 1 items are greyed. The selected row is highlighted and sets the
                        // left soft key: 15 for toggles and sliders, 13 otherwise.
                        if (itemState == 1) {
                            color = 11116400;
                        } else if (i == menuSelection) {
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
                    if (menuScroll > 0) scrollUp = true;
                    // Down arrow while rows remain below the visible window.
                    if (menuScroll < menuItemCount - visibleRows) scrollDown = true;
                    drawScrollArrows(scrollUp, scrollDown);
                    drawSoftKeys(leftKey, rightKey);
                    break;
                }
                case 1: { // Scrolling text
                    screenGraphics.setColor(6116416);
                    drawTextLines(0, 7, 73, listOffset);
                    if (listOffset > 0) scrollUp = true;
                    if (listOffset < maxScroll) scrollDown = true;
                    drawScrollArrows(scrollUp, scrollDown);
                    drawSoftKeys(-1, rightKey);
                    break;
                }
                case 2: { // Custom screen
                    drawCustomScreen(menuStack[menuDepth]);
                    break;
                }
            }
        }
    }

    private static void adjustVolume(int listItemID, int modifier) {
        // Only the sound slider (target 0) is handled. Steps of 8 wrap, so raising past 64 gives 0
        // and lowering below 0 gives 64, while select toggles between 0 and 64. Afterwards sound
        // is on exactly when the volume is non-zero.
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
            // playMenuSound(1) runs only when the volume crosses between zero and nonzero.
            if (settings[1] == 0 && oldVolume != 0 || settings[1] != 0 && oldVolume == 0)
                playMenuSound(1);
            setVolume(settings[1]);
        }
    }

    private static int getSliderWidth() { return 44; }

    private static void drawBar(int x, int y, int width, int height, int percent) {
        // Eight segments of width / 8 in 8.8 fixed point; a 44 px bar gives 5 px segments drawn 4
        // px wide.
        int actualWidth = (width << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // Segment i is lit when value * 8 / 64 exceeds i, so 64 lights all eight and 32 lights
            // four.
            if (percent * 8 >> 6 > i) screenGraphics.setColor(16777164);
            else screenGraphics.setColor(6116416);
            screenGraphics.fillRect(x + i * (actualWidth >> 8), y + 1 + (height >> 4) - 1, (actualWidth >> 8) - 1, height - 2 - (height >> 3));
        }
    }

    private static int insertScore(int mapType, String name, int value, int level, int crc, String hint) {
        // Inserts value at the first row it strictly beats, so ties go after existing equal
        // scores. Returns the row, or -1 when the score does not place.
        if (loadedScoreTable != mapType || highScoreValues == null) loadScores(mapType);
        int tmpIdx = -1;
        for (int i = 0; i < 10; i++) {
            if (value <= highScoreValues[i]) continue;
            if (crc == 0) {
                // Shifts rows i..8 down one in all five value blocks and both name blocks,
                // dropping row 9.
                for (int j = 8; j >= i; j--) {
                    for (int c = 0; c < 5; c++)
                        highScoreValues[j + 1 + 10 * c] = highScoreValues[j + 10 * c];
                    for (int c2 = 0; c2 < 2; c2++)
                        highScoreNames[(j + 1) + 10 * c2] = highScoreNames[j + 10 * c2];
                }
            } else {
                // With a non-zero key, a row already holding that key is moved rather than
                // duplicated.
                int sameIdx = -1;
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
                    // Rows i..sameIdx-1 move down over the old row of this key.
                    for (int j2 = sameIdx - 1; j2 >= i; j2--) {
                        for (int c = 0; c < 5; c++)
                            highScoreValues[j2 + 1 + 10 * c] = highScoreValues[j2 + 10 * c];
                        for (int c2 = 0; c2 < 2; c2++)
                            highScoreNames[(j2 + 1) + 10 * c2] = highScoreNames[j2 + 10 * c2];
                    }
                }
            }
            highScoreValues[i] = value;
            // Rank placeholder, recomputed below.
            highScoreValues[i + 10] = i;
            highScoreValues[i + 20] = level;
            // Save time in seconds since the epoch.
            highScoreValues[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScoreValues[i + 40] = crc;
            highScoreNames[i] = name;
            highScoreNames[i + 10] = hint != null ? hint : "";
            tmpIdx = i;
            break;
        }

        if (tmpIdx < 0) return -1;

        // Ranks are rewritten: equal scores with a non-zero key share the first one's rank, so
        // scores 500, 500, 300 with keys give ranks 1, 1, 3.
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
        loadedScoreTable = mapType;
        // The record name is "420" followed by the table id. A missing or unreadable record is
        // replaced by a default table, which is saved; true is returned only when the record was
        // read.
        byte[] data = readRecord("420" + String.valueOf(loadedScoreTable));
        if (data != null) {
            try {
                recordInput = new ByteArrayInputStream(data);
                recordReader = new DataInputStream(recordInput);
                // Layout of 50 ints then 20 UTF strings, the same as saveScores writes.
                for (int i = 0; i < highScoreValues.length; i++)
                    highScoreValues[i] = recordReader.readInt();
                for (int i = 0; i < highScoreNames.length; i++)
                    highScoreNames[i] = recordReader.readUTF();
                recordInput = null;
                recordReader = null;
                return true;
            } catch (Exception e) {
                createDefaultScores(mapType);
            }
            return false;
        } else {
            createDefaultScores(mapType);
            return false;
        }
    }

    private static boolean saveScores() {
        // loadedScoreTable below zero means no table has been loaded or created, so nothing is written.
        if (loadedScoreTable < 0) return false;
        boolean success = false;
        try {
            // Writes the loaded table in the layout loadScores reads; returns whether the record
            // was written.
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
            for (int i = 0; i < highScoreValues.length; i++)
                recordWriter.writeInt(highScoreValues[i]);
            for (int i = 0; i < highScoreNames.length; i++)
                recordWriter.writeUTF(highScoreNames[i]);
            byte[] data = recordBuffer.toByteArray();
            recordBuffer = null;
            recordWriter = null;
            success = writeRecord("420" + String.valueOf(loadedScoreTable), data);
        } catch (Exception e) { return success; }
        return success;
    }

    private static void resetScores() {
        int oldLastKey = loadedScoreTable;
        // Only table 0 is recreated.
        for (int i = 0; i < 1; i++)
            createDefaultScores(i);
        // createDefaultScores changes loadedScoreTable, so the earlier key is put back.
        loadedScoreTable = oldLastKey;
    }

    private static void createDefaultScores(int mapType) {
        if (highScoreValues == null) {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }
        loadedScoreTable = mapType;
        // Ten empty rows ranked 1..10 with zero scores and no key, stamped with the current time,
        // then saved.
        for (int i = 0; i < 10; i++) {
            highScoreValues[i + 10] = i + 1;
            highScoreValues[i] = zeroScore();
            highScoreValues[i + 20] = zeroLevel();
            highScoreNames[i] = emptyName();
            highScoreValues[i + 40] = 0;
            highScoreValues[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScoreNames[i + 10] = "";
        }
        saveScores();
    }

    private static String formatScores(int mapType) {
        if (loadedScoreTable != mapType) loadScores(mapType);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append('\u0014').append(highScoreValues[i + 10]);
            sb.append(' ').append(highScoreNames[i]);
            sb.append('\u0015').append(highScoreValues[i]);
        }
        return sb.toString();
    }

    // Splits text into lines that fit the given width; a '\u0015' after a style marker starts a label/value pair
 private static void layoutText( int font, String text, int width, int height, boolean remember )
	{
		// Remembered layouts are the ones run restores when play resumes.
		if ( remember )
		{
			savedLayoutFont = font;
			savedLayoutText = text;
			savedLayoutWidth = width;
			savedLayoutHeight = height;
		}
		int pos = 0;
		int lineStart = -1;
		int lastSpace = -1;
		int style = 17;
		// The line arrays are shared by every layout, so they are cleared first.
		for ( int clear = 0; clear < 140; clear++ )
		{
			lines[ clear ] = null;
			lineValues[ clear ] = null;
		}
		System.gc();
		wrapWidth = width;
		// Lines per page from the font height, at least one.
		linesPerPage = height / getFontHeight( font );
		if ( linesPerPage < 1 )
		{
			linesPerPage = 1;
		}
		lineCount = 0;
		String label = null;
		int valueStart = -1;
		int hasText = 0;
		int lastYield = (int) System.currentTimeMillis();
		linesReady = false;
		for ( ; pos < text.length(); pos++ )
		{
			// Outside active play, a long layout shows the loading box through showLoadingBox every
			// 250 ms.
			if ( ( !gameStarted || !playing && gameStarted ) && (int) ( System.currentTimeMillis() - lastYield ) > 250 )
			{
				showLoadingBox();
				lastYield = (int) System.currentTimeMillis();
			}
			int breakLine = 1;
			int splitWord = 0;
			int breakAt = pos;
			int nextStyle = -1;
			char ch;
			if ( ( ch = text.charAt( pos ) ) != '\n' )
			{
				if ( ch == '\u0014' )
				{
					nextStyle = 20;
				}
				else if ( ch == '\u0016' )
				{
					nextStyle = 17;
				}
				else if ( ch == '\u0015' )
				{
					if ( style == 20 && valueStart < 0 )
					{
						// The label is the text so far on this line; the value starts after this
						// marker, which counts as a space for wrapping.
						label = text.substring( lineStart + 1, pos );
						valueStart = pos;
						breakLine = 0;
						ch = ' ';
					}
					else
					{
						nextStyle = 24;
					}
				}
				else
				{
					hasText = 1;
					breakLine = 0;
				}
			}
			// A style marker before any visible text only sets the style and is left out of the
			// line by moving lineStart past it.
			if ( hasText == 0 && nextStyle != -1 )
			{
				style = nextStyle;
				breakLine = 0;
				nextStyle = -1;
				lineStart++;
			}
			else if ( breakLine == 0 && getTextWidth( font, text.substring( lineStart + 1, pos + 1 ) ) >= wrapWidth )
			{
				breakLine = 1;
				if ( valueStart >= 0 )
				{
					breakAt = valueStart;
					valueStart = -1;
					nextStyle = 24;
				}
				else if ( lastSpace != -1 )
				{
					breakAt = lastSpace;
				}
				else
				{
					breakAt = pos - 1;
					splitWord = 1;
				}
			}
			if ( ch == ' ' )
			{
				lastSpace = pos;
			}
			if ( breakLine == 0 && pos == text.length() - 1 )
			{
				breakLine = 1;
				breakAt = text.length();
			}
			if ( breakLine != 0 )
			{
				// A pair line keeps the label in lines and the value in lineValues, with -65535
				// marking it for drawTextLines.
				if ( valueStart >= 0 )
				{
					lines[ lineCount ] = label;
					lineValues[ lineCount ] = text.substring( valueStart + 1, breakAt );
					lineAnchors[ lineCount ] = -65535;
					valueStart = -1;
				}
				else
				{
					lines[ lineCount ] = text.substring( lineStart + 1, breakAt );
					lineAnchors[ lineCount ] = style;
				}
				// Scanning resumes after the break point: the loop's increment steps past a space
				// or newline break, and a split word moves lineStart back one so the cut character
				// starts the next line.
				lineStart = breakAt;
				pos = breakAt;
				if ( splitWord != 0 )
				{
					lineStart--;
				}
				lineCount++;
				lastSpace = -1;
				hasText = 0;
				if ( nextStyle != -1 )
				{
					style = nextStyle;
				}
				int lineWidth;
				// maxLineWidth only grows here; layoutTextBox resets it before laying out.
				if ( ( lineWidth = getTextWidth( font, lines[ lineCount - 1 ] ) ) > maxLineWidth )
				{
					maxLineWidth = lineWidth;
				}
			}
		}
		pageCount = 0;
		// Pages rounded up: 7 lines at 3 per page give 3 pages.
		while ( pageCount * linesPerPage < lineCount )
		{
			pageCount++;
		}
		// maxScroll is negative when everything fits; callers clamp offsets at 0 afterwards.
		maxScroll = lineCount - linesPerPage;
		linesReady = true;
		loadingBoxPending = false;
		System.gc();
	}

    /**
  * Draws at most linesPerPage lines from firstLine, one font height apart. Indices outside 0..139
  * are skipped without moving y. An HCENTER anchor starts x at half of wrapWidth, a RIGHT anchor
  * at its full width.
  */
 private static void drawTextLines( int font, int x, int y, int firstLine )
	{
		if ( !linesReady )
		{
			return;
		}
		int line = firstLine;
		while ( line < firstLine + linesPerPage && line < lineCount )
		{
			if ( line >= 0 && line < 140 )
			{
				int anchor = lineAnchors[ line ];
				int lineX = x;
				int isPair = 0;
				// A pair draws its label left-aligned and its value right-aligned at the far edge
				// of the wrap width.
				if ( anchor == -65535 )
				{
					anchor = 20;
					isPair = 1;
				}
				if ( ( anchor & ALIGN_HCENTER ) != 0 )
				{
					lineX = x + ( wrapWidth >> 1 );
				}
				if ( ( anchor & ALIGN_RIGHT ) != 0 )
				{
					lineX = x + wrapWidth;
				}
				drawStyledText( font, lines[ line ], lineX, y, anchor );
				if ( isPair != 0 )
				{
					drawStyledText( font, lineValues[ line ], lineX + wrapWidth, y, 24 );
				}
				y += getFontHeight( font );
				line++;
				continue;
			}
			line++;
		}
	}

    private static void layoutTextBox( int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember )
	{
		// Lays out text inside a box with padding and computes the box: text shorter than the box
		// is centred vertically at textTop. Align bits 1 and 2 shrink the width toward the widest
		// line (both centre it), and bits 4 and 8 shrink the height when all lines fit one page.
		maxLineWidth = 0;
		layoutText( font, text, width - ( padX << 1 ), height - ( padY << 1 ), remember );
		boxX = x + padX;
		boxY = y + padY;
		boxWidth = width - ( padX << 1 );
		boxHeight = height - ( padY << 1 );
		textTop = boxY;
		int textHeight;
		if ( ( textHeight = lineCount * getFontHeight( font ) ) < boxHeight )
		{
			textTop = textTop + ( boxHeight >> 1 ) - ( textHeight >> 1 );
		}
		if ( align != 0 )
		{
			if ( pageCount == 1 )
			{
				int spareHeight = height - ( padY << 1 ) - textHeight;
				if ( ( align & 4 ) != 0 && ( align & 8 ) != 0 )
				{
					boxY += spareHeight >> 1;
					boxHeight -= spareHeight;
				}
				else if ( ( align & 4 ) != 0 )
				{
					textTop = boxY + boxHeight - textHeight;
					boxY = textTop;
					boxHeight = textHeight;
				}
				else if ( ( align & 8 ) != 0 )
				{
					textTop = boxY;
					boxHeight = textHeight;
				}
			}
			int spareWidth = width - ( padX << 1 ) - maxLineWidth;
			if ( ( align & 1 ) != 0 && ( align & 2 ) != 0 )
			{
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth;
			}
			else if ( ( align & 1 ) != 0 )
			{
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth >> 1;
			}
			else if ( ( align & 2 ) != 0 )
			{
				boxWidth -= spareWidth >> 1;
			}
		}
		// Padding is added back so the box fields describe the outer frame.
		boxX -= padX;
		boxY -= padY;
		boxWidth += padX << 1;
		boxHeight += padY << 1;
	}

    private static void beginEdit()
	{
		// The first edit clears the prefilled text, so typing replaces an old name rather than
		// extending it.
		if ( !inputEdited )
		{
			inputEdited = true;
			inputText = "";
		}
	}

    // Runs its own frame loop until the text input is confirmed
 private static String readTextInput( String title, String initial, int mode, int maxLength )
	{
		inputLeftSoftKey = mode;
		// keyChars is 51 bytes at offset 0 of block "b0", keyCharOffsets 11 bytes at 51: ten digit
		// starts and an end.
		keyChars = loadByteBlock( 0, 0, 51, null );
		keyCharOffsets = loadByteBlock( 0, 51, 11, null );
		inputMaxLength = maxLength;
		if ( initial == null )
		{
			inputText = "";
		}
		else
		{
			inputText = initial;
		}
		charCycleIndex = 0;
		inputActive = true;
		inputFinished = false;
		lastInputKey = -1;
		lastInputTime = frameTimer;
		// Play is switched off during text entry and restored when the loop ends.
		boolean savedFeatureEnabled = playing;
		playing = false;
		resetKeys();
		needsRepaint = true;
		screenDirty = true;
		inputEdited = false;
		// Runs until the confirm key or until the game thread is stopped, pausing while the screen
		// is hidden.
		while ( !inputFinished && gameThread != null )
		{
			while ( hidden )
			{
				try
				{
					Thread.sleep( 100L );
				}
				catch ( Exception e )
				{
				}
				if ( gameThread == null )
				{
					break;
				}
			}
			updateFrameTiming();
			processKeys();
			if ( gameThread == null )
			{
				break;
			}
			instance.paintNow();
			// Waits for the paint to finish with no key arriving meanwhile.
			do
			{
				keyPressedFlag = false;
				try
				{
					Thread.yield();
				}
				catch ( Exception e )
				{
				}
			}
			while ( !paintDone || keyPressedFlag );
			needsRepaint = false;
		}
		keyChars = null;
		keyCharOffsets = null;
		inputActive = false;
		playing = savedFeatureEnabled;
		// Returns the text as it stands, even when the loop ended because the thread stopped.
		return inputText;
	}

    // Multi-tap text entry: repeated presses of the same key within a second cycle its characters
 private static void handleInputKey( int key )
	{
		// Offset code 46, the slot processKeys fills from RIGHT_PRESSED, ends the current
		// multi-tap so the next press of the same digit adds a new character.
		if ( matchKey( key, 46 ) )
		{
			lastInputKey = -1;
			return;
		}
		int digit;
		if ( ( digit = digitFromKey( key ) ) != -1 )
		{
			beginEdit();
			// The same digit within 1000 ms replaces the last character with the next one on that
			// key, wrapping; with three characters the index runs 0, 1, 2, 0.
			if ( lastInputKey == digit && frameTimer - lastInputTime < 1000 )
			{
				if ( ++charCycleIndex == keyCharOffsets[ digit + 1 ] - keyCharOffsets[ digit ] )
				{
					charCycleIndex = 0;
				}
				if ( inputText.length() > 0 )
				{
					inputText = inputText.substring( 0, inputText.length() - 1 );
				}
				inputText = new StringBuffer().append( inputText ).append( (char) keyChars[ keyCharOffsets[ digit ] + charCycleIndex ] ).toString();
			}
			else if ( lastInputKey != digit || frameTimer - lastInputTime >= 1000 )
			{
				charCycleIndex = 0;
				// At the length limit the new character replaces the last one.
				if ( inputText.length() == inputMaxLength )
				{
					inputText = inputText.substring( 0, inputText.length() - 1 );
				}
				inputText = new StringBuffer().append( inputText ).append( (char) keyChars[ keyCharOffsets[ digit ] + charCycleIndex ] ).toString();
			}
			lastInputTime = frameTimer;
			lastInputKey = digit;
			return;
		}
		// The packed confirm code ends text entry.
		if ( matchKey( key, 196612 ) )
		{
			inputFinished = true;
			return;
		}
		// Code 43 deletes the last character.
		if ( matchKey( key, 43 ) )
		{
			beginEdit();
			if ( inputText.length() > 0 )
			{
				inputText = inputText.substring( 0, inputText.length() - 1 );
				charCycleIndex = 0;
				blinkOn = true;
			}
			lastInputTime = frameTimer;
			lastInputKey = -1;
		}
	}

    private static void updateLoading()
	{
		// If the clock went backwards, scrollOffset is set 1000 back so the next load step
		// runs at once.
		if ( scrollOffset > frameTimer )
		{
			scrollOffset = frameTimer - 1000;
		}
		// The first call only loads sound group 3. Later calls load one resource every 200 ms.
		if ( !resourcesLoaded && progress == 0 )
		{
			progress++;
			loadSoundGroup( 3 );
			return;
		}
		// Every 200 ms of smoothed time, one loading frame is painted and progress advances unless
		// it is negative.
		if ( frameTimer - scrollOffset > 200 )
		{
			flushFrame();
			scrollOffset = frameTimer;
			if ( progress >= 0 )
			{
				progress++;
			}
		}
	}

    private static void drawLoading()
	{
		// Once resourcesLoaded, a themed screen with a bar whose fill is progress pixels wide and
		// restarts at 88; before that, bands 27 px tall rising from the bottom, one more per step,
		// each darker by a fixed step, over black.
		if ( resourcesLoaded )
		{
			int lineHeight = getFontHeight( 0 );
			int showLabel = 1;
			drawBackground( false, true, true );
			int labelY = 69 + ( lineHeight << 1 );
			progressLabelY = 114 + ( lineHeight >> 1 );
			// The label is drawn only if it fits below the header, one line above progressLabelY.
			if ( progressLabelY < labelY )
			{
				showLabel = 0;
			}
			else
			{
				labelY = progressLabelY - lineHeight;
			}
			if ( showLabel != 0 )
			{
				screenGraphics.setColor( 16777164 );
				paintColor = 48;
				drawStyledText( 1024, new StringBuffer().append( strings[ 37 ] ).append( "..." ).toString(), 88, labelY, 33 );
			}
			screenGraphics.setColor( 0 );
			screenGraphics.drawRect( 44, 110 + lineHeight, 88, 10 );
			screenGraphics.setColor( 16711680 );
			screenGraphics.fillRect( 45, 110 + lineHeight + 1, progress, 9 );
			if ( progress == 88 )
			{
				progress = 0;
			}
			return;
		}
		if ( progress > 1 )
		{
			int color = 15527148;
			int bandY;
			for ( bandY = 220 - progress * 27; bandY < 220 && color > 0 && color >= 1250067; bandY += 27 )
			{
				color -= 1250067;
				screenGraphics.setColor( color );
				screenGraphics.fillRect( 0, bandY, 176, 27 );
			}
			if ( bandY < 220 )
			{
				screenGraphics.setColor( 0 );
				screenGraphics.fillRect( 0, bandY, 176, 220 );
			}
			screenGraphics.setColor( 16777215 );
			drawStyledText( 0, new StringBuffer().append( strings[ 27 ] ).append( "..." ).toString(), 1, 220, 36 );
		}
	}

    /**
     * Returns the loading display to its first form and the intro to not started.
     */
    private static void resetLoading()
	{
		resourcesLoaded = false;
		loadStage = 0;
		scrollOffset = 0;
		progress = 0;
		nameBoxTextWidth = 0;
		introState = -1;
	}

    private static void finishLoading()
	{
		// Frees the intro stars, queues the main menu 2 above the root and sets the continue item
		// from the save flag.
		releaseStars();
		setNextMenu( 2 );
		updateContinueItem();
		resourcesLoaded = true;
	}

    private static void updateContinueItem()
	{
		// indexTable[785] is the state of item 35 (643 + 35 * 4 + 2): 0 shows it and 2 hides it,
		// and it is shown only when settings[5] is 1.
		if ( settings[ 5 ] == 1 )
		{
			indexTable[ 785 ] = 0;
			return;
		}
		indexTable[ 785 ] = 2;
	}

    private static void updateResetProgressItem()
	{
		// While a started game is paused in the menus, item 3 gets flag 2. Otherwise it gets 0 only
		// when settings[4] is above 1, and is left unchanged if not.
		if ( !playing && gameStarted )
		{
			indexTable[ 657 ] = 2;
			return;
		}
		if ( settings[ 4 ] > 1 )
		{
			indexTable[ 657 ] = 0;
		}
	}

    private static void handleMenuAction( int action )
	{
		// Action ids are menu item ids: 36 new game, 45 play, 35 continue, 46 end the run, 3 reset
		// progress, and 5..34 pick level 1..30.
		if ( action == 36 )
		{
			resetStats();
			startLevelSelect();
			// With more than one level unlocked, the level chooser, menu 3, opens instead of
			// starting at once.
			if ( unlockedLevels > 1 )
			{
				pushMenu( 3 );
				// Level items 5..34: unlocked ones become selectable
				for ( int item = 5; item <= 34; item++ )
				{
					int flagIndex = 643 + ( item * 4 + 2 );
					int unlocked = 0;
					if ( item < unlockedLevels + 5 )
					{
						unlocked = 1;
					}
					indexTable[ flagIndex ] = (short) ( 1 - unlocked );
				}
				int selection;
				// The cursor starts on the newest unlocked level, capped at the 30th entry.
				if ( ( selection = unlockedLevels - 1 ) >= 30 )
				{
					selection = 29;
				}
				menuSelection = selection;
				return;
			}
			menuActionDone = true;
		}
		if ( action == 45 )
		{
			stopPlayer( 30 );
			menuActionDone = true;
		}
		if ( action == 35 )
		{
			loadGame();
			menuActionDone = true;
		}
		if ( action == 46 )
		{
			menuActionDone = true;
			markGameOver();
		}
		if ( action == 3 )
		{
			// Resets progress to no levels unlocked and level 1 of difficulty 1.
			saveUnlockedLevels( 0 );
			resetStats();
			level = 1;
			difficulty = 1;
		}
		if ( action >= 5 && action <= 34 )
		{
			// Item 5 is level 1; item 17 is level 13, which is difficulty 2, stage 3.
			selectedLevel = 1 + action - 5;
			difficulty = ( selectedLevel + 9 ) / 10;
			level = 1 + ( selectedLevel - 1 ) % 10;
			menuActionDone = true;
		}
	}

    private static void startIntro()
	{
		// Prepares the intro: stars, frame and overlay markers, the clip band and a 1.5 s first
		// stage.
		resourcesLoaded = false;
		introNextTime = 0;
		firstSweepStart = 0;
		secondSweepStart = 0;
		introFrame = -1;
		introOverlayFrame = -3;
		progress = -1;
		menuMusicStarted = false;
		initStars();
		introClipHeight = 100;
		introState = 0;
		introNextTime = frameTimer + 1500;
	}

    private static void drawIntro()
	{
		screenGraphics.setColor( 0 );
		screenGraphics.fillRect( 0, 0, 176, 220 );
		// Stages 0 and 1 each show a single frame; stages 2..5 show the tiled band, animated
		// frames, two sweeps and stars.
		if ( introState == 0 )
		{
			drawFrame( 155, 88, 110, 3, 0 );
			return;
		}
		if ( introState == 1 )
		{
			drawFrame( 156, 88, 110, 3, 0 );
			return;
		}
		if ( ( introState >= 2 ) && ( introState < 6 ) )
		{
			int tileY = 60;
			// The background is clipped to a band of introClipHeight centred on y 110.
			setClipRect( 0, 110 - ( introClipHeight >> 1 ), 176, introClipHeight );
			for ( ; tileY < 160; tileY += 25 )
			{
				for ( int tileX = 0; tileX < 176; tileX += 25 )
				{
					drawFrame( 166, tileX, tileY, 20, 0 );
				}
			}
			if ( ( introOverlayFrame >= 0 ) && ( introFrame <= 161 ) )
			{
				drawFrame( introOverlayFrame, 88, 110, 3, 0 );
			}
			if ( ( introFrame >= 0 ) && ( introFrame <= 161 ) )
			{
				drawFrame( introFrame, 88, 110, 3, 0 );
			}
			else if ( introFrame > 161 )
			{
				drawFrame( 161, 88, 110, 3, 0 );
			}
			if ( ( firstSweepStart <= frameTimer ) && ( frameTimer < firstSweepStart + 900 ) )
			{
				// The sweep crosses from x -88 to 264 over 900 ms, 352 px, so at 450 ms it is at
				// 88.
				drawFrame( 162, -88 + ( frameTimer - firstSweepStart ) * 352 / 900, 110, 3, 0 );
			}
			if ( ( secondSweepStart <= frameTimer ) && ( frameTimer < secondSweepStart + 1000 ) )
			{
				drawFrame( 163, -88 + ( frameTimer - secondSweepStart ) * 352 / 1000, 110, 3, 0 );
			}
			drawStars();
			if ( introFrame > 161 )
			{
				drawFrame( 165, 88, 110, 3, 0 );
			}
			setClipRect( 0, 0, 176, 220 );
			return;
		}
		// Past the animated stages, apart from -1, a themed background with the bottom bar.
		if ( introState != -1 )
		{
			drawBackground( false, true, false );
			drawBottomBar();
			drawSoftKeys( 13, -1 );
		}
	}

    /**
     * Always false, so any key may leave the intro.
     */
    private static boolean isBusy()
	{
		return false;
	}

    private static void updateIntro()
	{
		// Steps the intro on frameTimer deadlines: stages 0 and 1 hold 1.5 s each, 2 runs the
		// stars for 1.7 s, 3 steps frames 157..161 at short intervals and starts the music, 4
		// holds 3 s, and 5 frees the stars and ends the intro.
		int finished = 0;
		switch ( introState )
		{
			case 0:
				if ( frameTimer > introNextTime )
				{
					introState = 1;
					introNextTime = frameTimer + 1500;
				}
				break;
			case 1:
				if ( frameTimer > introNextTime )
				{
					introState = 2;
					// 1900 - 200 gives a 1.7 s stage.
					introNextTime = frameTimer + 1900 - 200;
					introFrame = 157;
					introOverlayFrame = -2;
					starWaveSize = 2;
					secondSweepStart = frameTimer + 2000;
					firstSweepStart = frameTimer + 1900;
					playSound( 29, 1 );
				}
				break;
			case 2:
				updateStars();
				if ( frameTimer > introNextTime )
				{
					introFrame = 157;
					starWaveGrowth = 20;
					starWaveSize = 45;
					introNextTime = frameTimer + 2200 - 1700;
					introState = 3;
				}
				break;
			case 3:
				updateStars();
				if ( frameTimer > introNextTime )
				{
					if ( introFrame == 161 )
					{
						introFrame++;
						starWaveSize = 25;
						starWaveGrowth = -1;
						introState = 4;
						introNextTime = frameTimer + 3000;
						break;
					}
					if ( introFrame == -1 )
					{
						introFrame = 157;
						introNextTime = frameTimer + 150;
						break;
					}
					introFrame++;
					starWaveGrowth = 0;
					if ( introFrame == 158 )
					{
						introOverlayFrame = -1;
						introNextTime = frameTimer + 75;
						break;
					}
					if ( introFrame == 159 )
					{
						introOverlayFrame = 1;
						introNextTime = frameTimer + 150;
						// The second assignment wins, so this step lasts 75 ms.
						introNextTime = frameTimer + 75;
						starWaveSize = 35;
						break;
					}
					if ( introFrame == 160 )
					{
						introOverlayFrame = 164;
						starWaveSize = 30;
						break;
					}
					if ( introFrame == 161 )
					{
						playSound( 30, 0 );
						menuMusicStarted = true;
						introOverlayFrame = 164;
						introNextTime = frameTimer + 75;
						starWaveSize = 25;
					}
				}
				break;
			case 4:
				updateStars();
				if ( frameTimer > introNextTime )
				{
					introClipHeight = 100;
					introState = 5;
					introNextTime = frameTimer + 1000;
					starWaveGrowth = -1;
					releaseStars();
				}
				break;
			case 5:
				releaseStars();
				finished = 1;
				break;
			default:
				break;
		}
		if ( finished != 0 )
		{
			// The finished intro ends through the regular keyPressed path, using a code taken from
			// indexTable[4].
			instance.keyPressed( indexTable[ 4 ] - 50 );
		}
	}

    private static void playMenuSound( int action )
	{
		// Plays the menu music when the sound toggle (action 1) is changed with sound on.
		if ( action == 1 && settings[ 0 ] != 0 )
		{
			playSound( 30, 0 );
		}
	}

    private static void drawTitleBar( String title, int minWidth, int y, boolean withEnds )
	{
		int barWidth;
		// Width is the title plus 8, rounded up to even, then held within minWidth and 176: a 61
		// px title gives 70.
		if ( ( barWidth = getTextWidth( 1024, title ) + 8 + 1 & ~1 ) < minWidth )
		{
			barWidth = minWidth;
		}
		if ( barWidth > 176 )
		{
			barWidth = 176;
		}
		int left;
		int right = ( left = 88 - ( barWidth >> 1 ) ) + barWidth;
		setClipRect( left, 0, barWidth, 220 );
		// Frame 21 is tiled one pixel apart across the bar, clipped to it.
		for ( int x = left; x < right; x++ )
		{
			drawFrame( 21, x, y, 20, 0 );
		}
		setClipRect( 0, 0, 176, 220 );
		if ( withEnds && barWidth <= 176 )
		{
			drawFrame( 19, left, y, 24, 0 );
			drawFrame( 20, right, y, 20, 0 );
		}
		paintColor = 16758856;
		screenGraphics.setColor( 8868434 );
		int textOffset;
		// Drops the title so the outlined font sits centred in 19 px, at least 1 px down.
		if ( ( textOffset = 19 - getFontHeight( 1024 ) >> 1 ) < 1 )
		{
			textOffset = 1;
		}
		drawStyledText( 1024, title, 89, y + textOffset, 17 );
	}

    private static void drawBottomBar()
	{
		// The bar sits in the middle of the soft-key row; it has a flat fill, a 2 px line and a
		// row of frame 21.
		int barY = 220 - ( 4 + getFontHeight( resourcesLoaded ? 1024 : 0 ) + 19 >> 1 );
		screenGraphics.setColor( 6178613 );
		screenGraphics.fillRect( 0, 220 - getFontHeight( resourcesLoaded ? 1024 : 0 ), 176, getFontHeight( resourcesLoaded ? 1024 : 0 ) );
		screenGraphics.setColor( 11110489 );
		screenGraphics.fillRect( 0, barY - 1, 176, 2 );
		for ( int x = 0; x < 176; x++ )
		{
			drawFrame( 21, x, barY, 20, 0 );
		}
	}

    private static void drawBackground( boolean plain, boolean withHeader, boolean withFooter )
	{
		// Tiles frame 22 every 56 px, or fills a flat colour when plain; the header adds side
		// stripes (unless plain) and frame 1 at the top centre, and the footer adds frame 0 at the
		// bottom centre.
		if ( !plain )
		{
			for ( int y = 0; y < 220; y += 56 )
			{
				for ( int x = 0; x < 176; x += 56 )
				{
					drawFrame( 22, x, y, 20, 0 );
				}
			}
		}
		else
		{
			screenGraphics.setColor( 14143663 );
			screenGraphics.fillRect( 0, 0, 176, 220 );
		}
		if ( withHeader )
		{
			if ( !plain )
			{
				screenGraphics.setColor( 8616270 );
				screenGraphics.fillRect( 0, 38, 22, 2 );
				screenGraphics.fillRect( 154, 38, 176, 2 );
				screenGraphics.fillRect( 0, 51, 24, 2 );
				screenGraphics.fillRect( 152, 51, 176, 2 );
				screenGraphics.fillRect( 0, 64, 32, 2 );
				screenGraphics.fillRect( 144, 64, 176, 2 );
			}
			drawFrame( 1, 88, 2, 17, 0 );
		}
		if ( withFooter )
		{
			drawFrame( 0, 88, 218, 33, 0 );
		}
	}

    private static void drawMenuFrame()
	{
		int screen = menuStack[ menuDepth ];
		boolean withHeader = false;
		// Menus 4, 7, 0, 1 and 2 get the header, unless a dialog is open.
		if ( !dialogOpen && ( screen == 4 || screen == 7 || screen == 0 || screen == 1 || screen == 2 ) )
		{
			withHeader = true;
		}
		if ( !resourcesLoaded )
		{
			screenGraphics.setColor( 0 );
			screenGraphics.fillRect( 0, 0, 176, 220 );
		}
		else
		{
			drawBackground( false, withHeader, false );
			drawBottomBar();
		}
		// Menus 8, 5, 6 and 3 get a title bar once the themed menus are in use.
		if ( resourcesLoaded && ( screen == 8 || screen == 5 || screen == 6 || screen == 3 ) )
		{
			drawTitleBar( strings[ menuTitle ], 0, 36 - ( getFontHeight( resourcesLoaded ? 1025 : 0 ) >> 1 ), true );
		}
		if ( !dialogOpen && menuKind == 0 )
		{
			// Bevelled frame around the selected menu item
			int itemWidth = measureSelectedLabel( 0 ) + 6;
			int top;
			int bottom;
			// The box is centred on the row at menuCursorY, with a bevel of a quarter of its
			// height: a 12 px font gives a bevel of 3.
			int bevel = ( bottom = ( top = menuCursorY + ( getFontHeight( 0 ) + 2 >> 1 ) - ( getFontHeight( 0 ) >> 1 ) - 1 - 1 ) + getFontHeight( 0 ) + 1 ) - top >> 2;
			int width = itemWidth + 1 & ~1;
			screenGraphics.setColor( 15197360 );
			screenGraphics.drawLine( 88 - ( width >> 1 ), top, 88 + ( width >> 1 ), top );
			screenGraphics.drawLine( 88 + ( width >> 1 ), top, 88 + ( width >> 1 ) + bevel, top + bevel );
			screenGraphics.setColor( 7169088 );
			screenGraphics.drawLine( 88 - ( width >> 1 ), bottom, 88 + ( width >> 1 ), bottom );
			screenGraphics.drawLine( 88 - ( width >> 1 ), bottom, 88 - ( width >> 1 ) - bevel, bottom - bevel );
			screenGraphics.setColor( 8616270 );
			screenGraphics.drawLine( 88 - ( width >> 1 ), top, 88 - ( width >> 1 ) - bevel, top + bevel );
			screenGraphics.drawLine( 88 + ( width >> 1 ), bottom, 88 + ( width >> 1 ) + bevel, bottom - bevel );
			screenGraphics.drawLine( 88 - ( width >> 1 ) - bevel, top + bevel, 88 - ( width >> 1 ) - bevel,
					bottom - bevel );
			screenGraphics.drawLine( 88 + ( width >> 1 ) + bevel, top + bevel, 88 + ( width >> 1 ) + bevel,
					bottom - bevel );
		}
	}

    static final class Unit {
        public int kind;
        public int frame;
        public int state;
        public int pathIndex;
        public int x;
        public int y;
        public int nextIndex;
        public int trackPos;
        public int animOffset;
        public int speed;
        public int nextFrameTime;
        public boolean active;
        public boolean segmentEnd;
    }

    private static void drawCustomScreen(int menu) {
        if (menu == 9) {
            screenGraphics.setColor(0xffffcc);
            drawTextLines(0, 7, 27 + getFontHeight(0), scrollOffset);
            boolean hasPrev = false;
            if (scrollOffset > 0) {
                hasPrev = true;
            }
            boolean hasNext = false;
            // A further page exists while the visible rows end before lineCount.
            if (scrollOffset + linesPerPage < lineCount) {
                hasNext = true;
            }
            drawScrollArrows(hasPrev, hasNext);
            drawSoftKeys(-1, 14);
            int blockH = getFontHeight(0);
            int paintY = (0x1b + getFontHeight(0) >> 1) - (blockH >> 1);
            if (paintY < 0) {
                paintY = 0;
            }
            paintColor = 0x2c2f24;
            screenGraphics.setColor(resourcesLoaded ? 0xf4e144 : 0xffffff);
            drawStyledText(0x400, strings[38], 88, paintY, 0x11);
        }
    }

    private static void handleCustomScreenKeys(int keys, int menu) {
        if (menu == 9) {
            if (matchKey(keys, 43)) {
                handleItemAction(47, 1);
                return;
            }
            if (matchKey(keys, 0x20002)) {
                ++scrollOffset;
                // maxScroll serves as the largest scroll offset.
                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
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

    private static void onMenuEnter(int key) {
        updateResetProgressItem();
        // The sound plays only once; menuMusicStarted must be cleared before it can play again.
        if (key == 4 && !menuMusicStarted) {
            playSound(30, 0);
            menuMusicStarted = true;
        }
    }

    private static void onMenuLoaded(int menu) {
        if (menu == 9) {
            loadScores(0);
            scrollOffset = 0;
            layoutText(0, buildHighScoreText(0), 162, 219 - getFontHeight(resourcesLoaded ? 1024 : 0) - (0x1b + getFontHeight(0)), true);
        }
    }

    // Returns an empty name for blank score rows.
    private static String emptyName() {
        return "";
    }

    // Returns zero.
    private static int zeroLevel() {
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

    private static void submitHighScore(int score) {
        loadScores(0);
        if (score > highScoreValues[9]) {
            savedName = loadPlayerName();
            savedName = readTextInput(strings[36], savedName, 41, 8);
            insertScore(0, savedName, score, 0, 0, null);
            savePlayerName(savedName);
            setNextMenu(9);
            saveScores();
        }
    }

    private static void drawNameEntry() {
        int rowY;
        int boxTop;
        // nameBoxTextWidth caches the box text width once. It takes eight W's in upper or lower case,
        // whichever is wider, capped at 174.
        if (nameBoxTextWidth == 0) {
            StringBuffer wideText = new StringBuffer();
            for (int i = 0; i < 8; ++i) {
                wideText.append('W');
            }
            String wideStr = wideText.toString();
            int upperW = getTextWidth(0, wideStr);
            int lowerW = getTextWidth(0, wideStr.toLowerCase());
            nameBoxTextWidth = upperW > lowerW ? upperW : lowerW;
            if (nameBoxTextWidth > 174) {
                nameBoxTextWidth = 174;
            }
        }
        int boxW = nameBoxTextWidth;
        int textX = 88 - (boxW >> 1);
        if ((boxW += 11) > 174) {
            boxW = 174;
            textX = 3;
        }
        int textH = getFontHeight(0);
        int boxLeft = 88 - (boxW >> 1);
        int promptY = 13;
        String liveText = inputText;
        String scoreStr = "" + score;
        drawBackground(false, false, false);
        if (13 + 2 * getFontHeight(resourcesLoaded ? 1025 : 0) + 2 * textH + (textH >> 1) + (getFontHeight(0) * 3 >> 1) <= 219 - getFontHeight(resourcesLoaded ? 1024 : 0)) {
            screenGraphics.setColor(resourcesLoaded ? 0xf4e144 : 0xffffff);
            paintColor = 0x2c2f24;
            drawStyledText(resourcesLoaded ? 1025 : 0, strings[39], 88, promptY, 0x11);
            rowY = promptY + (getFontHeight(resourcesLoaded ? 1025 : 0) + (textH >> 1));
            drawStyledText(resourcesLoaded ? 1025 : 0, scoreStr, 88, rowY, 0x11);
            promptY = rowY + (getFontHeight(resourcesLoaded ? 1025 : 0) + textH);
        }
        screenGraphics.setColor(0x5d5440);
        drawStyledText(0, strings[36], 88, promptY, 0x11);
        if ((boxTop = promptY + textH + (textH >> 3)) < 110 - (getFontHeight(0) * 3 >> 1 >> 1)) {
            boxTop = 110 - (getFontHeight(0) * 3 >> 1 >> 1);
        }
        rowY = boxTop + (getFontHeight(0) * 3 >> 1 >> 1) - (textH >> 1);
        screenGraphics.setColor(0xffffcc);
        screenGraphics.fillRect(boxLeft, boxTop, boxW - 1, getFontHeight(0) * 3 >> 1);
        screenGraphics.setColor(0x404040);
        screenGraphics.drawRect(boxLeft, boxTop, boxW - 1, getFontHeight(0) * 3 >> 1);
        screenGraphics.setColor(0x5d5440);
        drawStyledText(0, liveText, textX, rowY, 0x14);
        // The cursor marks the next free slot, or underlines the last character while typing or when full.
        String cursorText = inputText;
        int textLen = cursorText.length();
        int cursorW;
        if (textLen < 8 && (textLen <= 0 || frameTimer - lastInputTime > 1000)) {
            cursorW = getTextWidth(0, "_");
        } else {
            cursorW = getTextWidth(0, cursorText.substring(textLen - 1, textLen));
            cursorText = cursorText.substring(0, textLen - 1);
        }
        int curX = textX + getTextWidth(0, cursorText);
        int underlineY = rowY + textH;
        screenGraphics.drawLine(curX, underlineY, curX + cursorW, underlineY);
        drawBottomBar();
        drawSoftKeys(inputLeftSoftKey, 40);
    }

    // Returns the absolute value.
    private static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    private static int nextPositiveRandom() {
        if (randomSource == null) {
            randomSource = new Random();
        }
        return absValue(randomSource.nextInt());
    }

    private static int integerSqrt(int n) {
        int sqrt = n;
        while (true) {
            if (sqrt == 0) {
                sqrt = 1;
            }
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

    private static int spawnParticle(int x, int y, int value, int lifetime, int textIdx) {
        if (value > 0) {
            int idx = particleIndex << 2;
            int halfW = measureNumber(value, 109, 0) >> 1;
            if (textIdx >= 0) {
                particleLabel = strings[textIdx];
                int tw = getTextWidth(0x400, particleLabel) >> 1;
                if (tw > halfW) {
                    halfW = tw;
                }
            } else {
                particleLabel = null;
            }
            int sx = (x * 24 >> 16) - (cameraX * 24 >> 16);
            int sy = (y * 24 >> 16) - 56;
            if (sx < halfW + 2) {
                x = cameraX + (halfW + 2) * 2730;
            } else if (sx > 176 - halfW - 2) {
                x = cameraX + (176 - halfW - 2) * 2730;
            }
            if (sy < 24) {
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
            if (gameTime < particleData[4 * i + 3]) {
                particleData[4 * i + 1] -= frameDelta * 30;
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
        int digitAnchor = 40;
        switch (anchor) {
            case 2: 
            case 3: 
            case 6: 
            case 10: {
                digitAnchor = 10;
                break;
            }
            case 0x10: 
            case 0x11: 
            case 0x14: 
            case 24: {
                digitAnchor = 24;
            }
        }
        do {
            int digit = n % 10;
            n /= 10;
            drawFrame(firstFrame + digit, x, y, digitAnchor, 0);
            x -= getFrameWidth(firstFrame + digit) + sep;
        } while (n > 0);
    }

    private static int measureNumber(int n, int firstFrame, int sep) {
        int w = 0;
        do {
            w += getFrameWidth(firstFrame + n % 10) + sep;
        } while ((n /= 10) > 0);
        return w;
    }

    private static int computeTrajectory(int startX, int baseY, int span, int height, int x) {
        int dy = 2 * (x - startX) - span >> 12;
        int dx2 = span >> 12;
        int denom = dx2 * dx2;
        if (denom == 0) {
            denom = 1;
        }
        return baseY - height + dy * dy * height / denom;
    }

    private static void spawnStars(int count) {
        final int dt = 961194;
        for (int i = 0; i < count; ++i) {
            int startY = 64 + (nextPositiveRandom() % 92);
            int startX = 88 - (176 + (nextPositiveRandom() % 176 >> 1));
            int speed = 900 + nextPositiveRandom() % 500;
            int r = nextPositiveRandom() % 10;
            int col = r < 5 ? 13747590 : (r < 9 ? 13418627 : 14273675);
            int worldY = 152918 + startY * 2730;
            int worldX = 152918 + startX * 2730;
            int idx = starIndex * 9;
            starData[idx] = 1;
            starData[idx + 1] = worldX + dt;
            starData[idx + 2] = dt / speed;
            starData[idx + 3] = worldX;
            starData[idx + 4] = worldY;
            starData[idx + 6] = col;
            starData[idx + 5] = frameTimer + speed;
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
        if (nextWaveTick == 0) {
            nextWaveTick = frameTimer + 100;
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
        // Every 100 ticks a new wave spawns, starWaveGrowth more stars than the previous one.
        if (frameTimer > nextWaveTick) {
            starWaveSize += starWaveGrowth;
            nextWaveTick = frameTimer + 100;
            spawnStars(starWaveSize);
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
        starWaveSize = 0;
        starIndex = 0;
        nextWaveTick = 0;
        starWaveGrowth = 1;
        starData = new int[2340];
        for (int i = 0; i < 2340; i += 9) {
            starData[i] = 0;
        }
    }

    private static void releaseStars() {
        if (starData != null) {
            starData = null;
        }
    }

    private static void initEnemies() {
        wildFrameTime = 0;
        units = new Unit[120];
        for (int i = 0; i < 120; ++i) {
            units[i] = new Unit();
            units[i].active = false;
        }
        colorCounts = new int[12];
        colorWeights = new int[12];
        for (int j = 0; j < 12; ++j) {
            colorCounts[j] = 0;
            colorWeights[j] = 0;
        }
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
            units[j].speed = 0;
            units[j].active = false;
            units[j].nextIndex = -1;
            units[j].state = 0;
            units[j].trackPos = 0;
            units[j].pathIndex = 0;
            units[j].frame = -1;
            units[j].nextFrameTime = 0;
        }
        focusUnit = -1;
    }

    /**
     * Units in state 6 step one frame every 133 time units. At frame 26 + 3 * kind (41 for other
     * kinds) they are freed; kind 2, for example, is freed at 32.
     */
    private static void updateVanishingUnits() {
        for (int i = 0; i < 120; ++i) {
            if (units[i].state != 6 || gameTime <= units[i].nextFrameTime) continue;
            int maxHits = 41;
            if (units[i].kind >= 0 && units[i].kind <= 6) {
                maxHits = 26 + units[i].kind * 3;
            }
            if (units[i].frame >= maxHits) {
                units[i].active = false;
                units[i].nextIndex = -1;
                units[i].state = 0;
                units[i].segmentEnd = false;
                units[i].pathIndex = 0;
                if (state == 4) {
                    if (units[i].kind != 7) continue;
                    resetEnemies();
                    continue;
                }
                // In state 2, the game restarts only once removedCount has reached
                // removalGoal and every lane is empty.
                if (state != 2 || removedCount < removalGoal || !allLanesEmpty()) continue;
                disarmLauncher();
                catchLine = units[i].trackPos;
                setNextState(4, 2000);
                continue;
            }
            ++units[i].frame;
            units[i].nextFrameTime = gameTime + 133;
        }
    }

    // Walks the lane's chain up to the given unit and returns the first unit of its segment
    // (segments end at segmentEnd units), or -1 if the unit is not in the chain; for -1 it
    // returns the start of the last segment.
    private static int findSegmentStart(int lane, int unit) {
        int prev = laneHeads[lane];
        for (int cur = prev; cur >= 0; cur = units[cur].nextIndex) {
            if (cur == unit) return prev;
            if (units[cur].segmentEnd && units[cur].nextIndex >= 0) {
                prev = units[cur].nextIndex;
            }
        }
        if (unit == -1) return prev;
        return -1;
    }

    // Moves a unit along the path by the given signed number of steps; returns the path point
    // index reached, or -1 when it runs past the last point.
    private static int walkTrack(int idx, int startIdx, int spanX, int spanY, int steps) {
        if (steps == 0 || startIdx < 0) return startIdx;
        int remaining = steps >= 0 ? steps : -steps;
        int tx = pathPoints[startIdx << 1];
        int ty = pathPoints[(startIdx << 1) + 1];
        int total = pathPoints.length >> 1;
        int idx2 = startIdx;
        int ox = spanX;
        int oy = spanY;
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
        // Running off the start pins the unit to point 0 and sets speed to launchSpeed.
        units[idx].pathIndex = steps > 0 ? idx2 - 1 : idx2;
        if (units[idx].pathIndex < 0) {
            units[idx].pathIndex = 0;
            units[idx].x = pathPoints[0];
            units[idx].y = pathPoints[1];
            units[idx].speed = launchSpeed;
        }
        return idx2;
    }

    // Moves the unit from (x, y) towards (tx, ty) by speed; returns the distance left over once the target is reached.
    private static int moveTowards(int unit, int x, int y, int tx, int ty, int speed)
    {
        int delta = 0;
        int ddy = ty - y;
        int ddx = tx - x;
        int dist = ddx != 0 ? (ddy != 0 ? approxDistance(x, y, tx, ty) : ddx) : ddy;
        if(dist < 0)
            dist = -dist;
        int nx;
        int ny;
        if(dist == 0 || speed > dist)
        {
            nx = tx;
            ny = ty;
            delta = speed - dist;
        } else
        if(ddx == 0)
        {
            nx = tx;
            ny = y + (ddy > 0 ? speed : -speed);
        } else
        if(ddy == 0)
        {
            nx = x + (ddx > 0 ? speed : -speed);
            ny = ty;
        } else
        {
            int i;
            int j;
            if(speed > 32768)
            {
                dist >>= 10;
                int k = speed >> 10;
                j = (ddx * k) / dist;
                i = (ddy * k) / dist;
            } else
            {
                j = (ddx * speed) / dist;
                i = (ddy * speed) / dist;
            }
            nx = x + j;
            ny = y + i;
            if(tx > x && nx > tx)
                nx = tx;
            if(tx < x && nx < tx)
                nx = tx;
            if(ty > y && ny > ty)
                ny = ty;
            if(ty < y && ny < ty)
                ny = ty;
            if(ny != y + i || nx != x + j)
            {
                delta = speed - approxDistance(x, y, nx, ny);
                if(delta < 0)
                    delta = 0;
            }
        }
        units[unit].x = nx;
        units[unit].y = ny;
        return delta;
    }

    private static boolean canStep(int unit, int shotX)
    {
        int ptr = thirdListOffset;
        int idx = units[unit].pathIndex;
        // A unit needs a following path point, so only indices 0 to pathPointCount - 3 can step.
        if(idx < 0 || idx >= pathPointCount - 2)
            return false;
        if(inHazardRange(idx))
            return false;
        for(int i = 0; i < thirdListCount; i++)
        {
            int begin = levelMap[ptr++] & 0xff;
            int end = levelMap[ptr++] & 0xff;
            if(idx >= begin && idx < end)
                return false;
            if(idx == begin - 1)
            {
                int x1 = pathPoints[begin << 1];
                int x2 = pathPoints[end << 1];
                if(x1 > x2)
                {
if(shotX <= x1 || units[unit].x <= x1 + 13653 && (shotX <= units[unit].x || units[unit].kind == 7))
return false;
}
            if(x1 < x2 && (shotX >= x1 || units[unit].x >= x1 - 13653 && (shotX >= units[unit].x || units[unit].kind == 7)))
return false;
}
}

return true;
}

    private static boolean isFree(int unit)
{
    return !inRangeList(units[unit].pathIndex);
}

    private static boolean inRangeList(int position)
{
int ptr = thirdListOffset;
// Indices outside 0 to pathPointCount - 3 count as inside a range, so isFree is false for them.
if(position < 0 || position >= pathPointCount - 2)
    return true;
if(inHazardRange(position))
    return true;
for(int i = 0; i < thirdListCount; i++)
{
    int start = levelMap[ptr++] & 0xff;
    int stop = levelMap[ptr++] & 0xff;
    if(position >= start && position < stop)
        return true;
}

return false;
}

    private static boolean inHazardRange(int index)
{
int ptr = secondListOffset;
for(int i = 0; i < secondListCount; i++)
{
int start = levelMap[ptr++] & 0xff;
int end = levelMap[ptr++] & 0xff;
if(index >= start && index < end)
return true;
}

return false;
}

    private static boolean isOnHazard(int unit)
{
return inHazardRange(units[unit].pathIndex);
}

    private static boolean isInBlock(int unit)
{
int ptr = firstListOffset;
for(int i = 0; i < firstListCount; i++)
{
int start = levelMap[ptr++] & 0xff;
int end = levelMap[ptr++] & 0xff;
if(units[unit].pathIndex >= start && units[unit].pathIndex < end)
return true;
}

return false;
}

    private static void drawUnits()
{
for(int i = 0; i < 120; i++)
{
if(units[i].state == 6 && !isOnHazard(i))
{
// Positions carry 16 fraction bits scaled by 24; e.g. x 65536 with camera 0 draws at x = 24.
int x = ((units[i].x * 24) >> 16) - ((cameraX * 24) >> 16);
int y = ((units[i].y * 24) >> 16) - 56;
if(x < -5 || x > 181 || y < -5 || y > 213)
continue;
if((units[i].frame - 24) % 3 == 1)
{
int type = 41;
if(units[i].kind <= 6)
    type = 26 + 3 * units[i].kind;
    drawSparks(x, y, type, 3);
}
    drawFrame(units[i].frame, x, y, 3, 0);
}
}

if(gameTime > scorePanelTimer)
    hideScorePanel = false;
    for(int lane = 0; lane < 3; lane++)
    {
int unit = laneHeads[lane];
// Lanes are lists linked through nextIndex; a negative index or a unit with no path index ends the
// walk.
while(unit >= 0 && units[unit].pathIndex >= 0)
{
if(!isOnHazard(unit))
{
int x = ((units[unit].x * 24) >> 16) - ((cameraX * 24) >> 16);
int y = ((units[unit].y * 24) >> 16) - 56;
if(x >= -5 && x <= 181 && y >= -5 && y <= 213)
{
    drawFrame(units[unit].frame, x, y, 3, 0);
    drawSprite(unit, x, y);
}
    }
    unit = units[unit].nextIndex;
}

}

for(int lane = 0; lane < 3; lane++)
{
int unit = laneHeads[lane];
while(unit >= 0 && units[unit].pathIndex >= 0)
{
if(units[unit].state >= 1 && units[unit].state < 3 && inRangeList(units[unit].pathIndex))
{
int x = ((units[unit].x * 24) >> 16) - ((cameraX * 24) >> 16);
int y = ((units[unit].y * 24) >> 16) - 56;
    drawFrame(units[unit].frame, x, y, 3, 0);
    }
    unit = units[unit].nextIndex;
}

}

}

private static void drawUnitsAlt()
{
for(int i = 0; i < 120; i++)
{
if(units[i].state == 6 && isInBlock(i))
{
int x = ((units[i].x * 24) >> 16) - ((cameraX * 24) >> 16);
int y = ((units[i].y * 24) >> 16) - 56;
if(x < -5 || x > 181 || y < -5 || y > 213)
continue;
if((units[i].frame - 24) % 3 == 1)
{
int type = 41;
if(units[i].kind <= 6)
    type = 26 + 3 * units[i].kind;
    drawSparks(x, y, type, 3);
}
    drawFrame(units[i].frame, x, y, 3, 0);
}
}

for(int lane = 0; lane < 3; lane++)
{
int unit = laneHeads[lane];
while(unit >= 0 && units[unit].pathIndex >= 0)
{
if(isInBlock(unit))
{
int x = ((units[unit].x * 24) >> 16) - ((cameraX * 24) >> 16);
int y = ((units[unit].y * 24) >> 16) - 56;
if(x >= -5 && x <= 181 && y >= -5 && y <= 213)
{
    drawFrame(units[unit].frame, x, y, 3, 0);
    drawSprite(unit, x, y);
}
    }
    unit = units[unit].nextIndex;
}

}

for(int lane = 0; lane < 3; lane++)
{
int unit = laneHeads[lane];
while(unit >= 0 && units[unit].pathIndex >= 0)
{
if(units[unit].state >= 1 && units[unit].state < 3 && !inRangeList(units[unit].pathIndex))
{
int x = ((units[unit].x * 24) >> 16) - ((cameraX * 24) >> 16);
int y = ((units[unit].y * 24) >> 16) - 56;
    drawFrame(units[unit].frame, x, y, 3, 0);
    drawSprite(unit, x, y);
    }
    unit = units[unit].nextIndex;
}

}

}

    // Picks the animation frame and mirroring from the direction of the unit's current path segment.
private static void drawSprite(int unit, int x, int y)
{
int kind = units[unit].kind;
if(kind < 0 || kind > 6)
return;
int mirror = 0;
int frame = 248;
int x1 = pathPoints[units[unit].pathIndex << 1];
int y1 = pathPoints[(units[unit].pathIndex << 1) + 1];
// Reads points pathIndex and pathIndex + 1, so pathIndex must stay below pathPointCount - 1.
int x2 = pathPoints[units[unit].pathIndex + 1 << 1];
int y2 = pathPoints[(units[unit].pathIndex + 1 << 1) + 1];
int t = absValue(units[unit].trackPos - units[unit].animOffset) % 0xa79d;
t = (t * 15) / 0xa79d;
int angle;
if(units[unit].state >= 1 && units[unit].state < 3 && flightAngle != -1)
    angle = flightAngle;
else
    angle = computeAimAngle(x2 - x1, y1 - y2);
switch(angle)
{
case 0:
case 360:
if(t <= 7)
    frame = 11 + t;
else
{
mirror = 4;
frame = 25 - t;
}
break;

case 15:
mirror = 1;
frame = 256 + (14 - t);
break;

case 30:
mirror = 1;
frame = 271 + (14 - t);
break;

case 45:
mirror = 1;
frame = 286 + (14 - t);
break;

case 60:
mirror = 5;
frame = 271 + t;
break;

case 75:
mirror = 5;
frame = 256 + t;
break;

case 90:
if(14 - t <= 7)
frame = 248 + (14 - t);
else
{
mirror = 5;
frame = 262 - (14 - t);
}
break;

case 105:
mirror = 2;
frame = 256 + t;
break;

case 120:
mirror = 2;
frame = 271 + t;
break;

case 135:
mirror = 2;
frame = 286 + t;
break;

case 150:
mirror = 6;
frame = 271 + (14 - t);
break;

case 165:
mirror = 6;
frame = 256 + (14 - t);
break;

case 180:
if(14 - t <= 7)
frame = 11 + (14 - t);
else
{
mirror = 4;
frame = 25 - (14 - t);
}
break;

case 195:
mirror = 3;
frame = 256 + (14 - t);
break;

case 210:
mirror = 3;
frame = 271 + (14 - t);
break;

case 225:
mirror = 3;
frame = 286 + (14 - t);
break;

case 240:
mirror = 4;
frame = 271 + t;
break;

case 255:
mirror = 4;
frame = 256 + t;
break;

case 270:
if(t <= 7)
frame = 248 + t;
else
{
mirror = 5;
frame = 262 - t;
}
break;

case 285:
frame = 256 + t;
break;

case 300:
frame = 271 + t;
break;

case 315:
frame = 286 + t;
break;

case 330:
mirror = 7;
frame = 271 + (14 - t);
break;

case 345:
mirror = 7;
frame = 256 + (14 - t);
break;

default:
break;
}
drawFrame(frame, x, y, 3, mirror);
}

private static int indexInLane(int lane, int target)
{
int index = 0;
for(int i = laneHeads[lane]; i >= 0;)
{
if(target == i)
    return index;
    index++;
    i = units[i].nextIndex;
}

return -1;
}

    private static int computeSpeed(int lane, int unit, int parent)
{
int earlyPhase = dangerDistance;
int midPhase = criticalDistance;
int head = laneHeads[lane];
if(head < 0)
return 0;
boolean atFront = unit == head || parent < 0 || units[parent].segmentEnd;
int bonus = 0;
// Outside state 2 the unit keeps its own speed.
if(state != 2)
return units[unit].speed;
if(gameTime < weaponModeEnd && weaponMode == 1)
{
if(atFront && unit == findLastSegmentStart(lane))
    bonus = (units[unit].speed * 3 + weaponModeParam) >> 2;
    } else
    if(units[unit].kind == 7)
    {
        int timestamp = units[unit].trackPos;
        // Target speed eases linearly through three phases; needs dangerDistance nonzero and the
        // phase bounds distinct, or the division fails.
        if(timestamp < earlyPhase)
        timestamp = dangerSpeed + (launchSpeed - dangerSpeed) * (earlyPhase - timestamp) / earlyPhase;
        else
        if(timestamp < midPhase)
        timestamp = criticalSpeed + (dangerSpeed - criticalSpeed) * (midPhase - timestamp) / (midPhase - earlyPhase);
        else
        timestamp = endSpeed + (criticalSpeed - endSpeed) * (pathLength - timestamp) / (pathLength - midPhase);
        if(gameTime < weaponModeEnd)
        if(weaponMode == 3)
        timestamp >>= 2;
        else
        timestamp = weaponModeParam;
        bonus = (units[unit].speed * 3 + timestamp) >> 2;
        } else
        if(atFront && parent >= 0)
        {
        // A same-kind parent at least 13653 ahead pulls the unit back by twice dangerSpeed, e.g.
        // -100 for 50.
        if((units[parent].kind == 7 || sameKind(units[parent].kind, units[unit].kind)) && units[parent].state != 6 && units[unit].state != 6 && units[unit].trackPos - units[parent].trackPos >= 13653)
    {
        if(units[parent].kind == 7)
            bonus = -(dangerSpeed << 1);
        else
        {
        bonus = -(dangerSpeed << 1);
        if(waveCount > 1)
            bonus = (bonus * 3) >> 1;
        }
        }
        } else
        {
            bonus = units[head].speed;
        }
        // Result is clamped to the range -2 * launchSpeed to launchSpeed, e.g. -200 to 100 for
        // 100.
        if(bonus > launchSpeed)
        bonus = launchSpeed;
        if(bonus < -2 * launchSpeed)
        bonus = -2 * launchSpeed;
        return bonus;
    }

    private static int currentSpeed()
    {
        int elapsed = gameTime - lastLaunchTick;
        if(elapsed >= 250)
        return 27306;
        else
        return laneSpeeds[(elapsed << 3) / 250];
    }

    private static boolean isMoving(int unit)
    {
        boolean result = false;
        if(units[unit].state >= 1 && units[unit].state < 3)
        result = true;
        return result;
    }

    // Advances every unit of the lane along the track and joins linked groups that have caught up.
    private static int advanceLane(int lane, int delta)
    {
        int prev = -1;
        int head = laneHeads[lane];
        if(head < 0)
        return 0;
        int offset = units[head].pathIndex;
        int x = units[head].x;
        int y = units[head].y;
        int baseSpeed = units[head].speed;
        int timestamp = units[head].trackPos;
        int steps = 0;
        if(delta >= 0)
        offset++;
        int index = head;

        while(index >= 0)
        {
        int next = units[index].nextIndex;
        if(isMoving(index))
        {
        if(focusUnit < 0)
        units[index].state = 3;
        if(!units[prev].segmentEnd)
        {
        delta = currentSpeed() << 1;
        }
        } else
        {
            offset = walkTrack(index, offset, x, y, delta);
            timestamp += delta;
            if(offset == -1)
            {
                if(state != 4 && delta >= 0)
                {
                if(state != 3)
                reachedEnd = true;
                if(index == head)
                {
                units[index].x = pathPoints[pathPointCount - 2 << 1];
                units[index].y = pathPoints[(pathPointCount - 2 << 1) + 1];
                units[index].pathIndex = pathPointCount - 2;
                removeHead(lane);
                laneHeads[lane] = -1;
                } else
                {
                units[index].nextIndex = -1;
                units[index].segmentEnd = false;
                }
                if(index == focusUnit)
                {
                focusUnit = -1;
                }
                return timestamp;
                }
                return timestamp;
                }
                x = units[index].x;
                y = units[index].y;
                if(delta < 0)
                offset = units[index].pathIndex + 1;
                delta = 27306;
                units[index].trackPos = timestamp;
                }
                units[index].speed = baseSpeed;
                if(index == focusUnit)
{
if(launchLeft)
    moveTowardTarget(next);
    else
                    moveTowardTarget(prev);
                }
                if(next < 0)
                break;
                if(units[index].segmentEnd)
                {
                int waitTime = 0;
                int anchor = index;
                int follower = next;
                if(isMoving(index))
                {
                waitTime = currentSpeed();
                anchor = prev;
                } else
                if(isMoving(next))
                {
                waitTime = currentSpeed();
                follower = units[next].nextIndex;
                }
                baseSpeed = computeSpeed(lane, follower, index);
                delta = frameDelta * baseSpeed;
                x = units[follower].x;
                y = units[follower].y;
                timestamp = units[follower].trackPos;
                if(delta < 0)
                offset = units[follower].pathIndex;
                else
                offset = units[follower].pathIndex + 1;
                boolean canCollide = waitTime > 0 ? units[follower].trackPos + delta - units[anchor].trackPos <= waitTime << 1 : units[follower].trackPos + delta - units[anchor].trackPos <= 27306;
                if(canCollide)
                {
                units[index].segmentEnd = false;
                if(waitTime == 0 && sameKind(units[anchor].kind, units[follower].kind))
                units[anchor].state = 7;
                int blockLength = 0;
                for(int cursor = follower; cursor >= 0; cursor = units[cursor].nextIndex)
                {
                blockLength++;
                if(units[cursor].segmentEnd)
                break;
                }

                int mergedSpeed = (units[anchor].speed * (1 + steps) + units[follower].speed * blockLength) / (1 + steps + blockLength);
                int compareDelta = frameDelta * baseSpeed;
                if(waitTime == 0)
        {
        delta = mergedSpeed >= 0 ? 0 : (units[follower].trackPos + compareDelta - units[anchor].trackPos) - 27306;
        } else
        {
        delta = mergedSpeed >= 0 ? 0 : (units[follower].trackPos + compareDelta - units[anchor].trackPos) - (waitTime << 1);
        }
        if(delta >= 0)
        {
        int anchorIndex = findSegmentStart(lane, anchor);
        units[anchorIndex].speed = mergedSpeed;
        x = units[anchor].x;
        y = units[anchor].y;
        delta = waitTime > 0 ? waitTime << 1 : 27306;
        offset = units[anchor].pathIndex;
        if(delta >= 0)
        offset++;
        timestamp = units[anchor].trackPos;
        } else
        {
        baseSpeed = mergedSpeed;
        int targetIndex = findSegmentStart(lane, anchor);
        x = units[targetIndex].x;
        y = units[targetIndex].y;
        timestamp = units[targetIndex].trackPos;
        if(delta < 0)
        offset = units[targetIndex].pathIndex;
        else
        offset = units[targetIndex].pathIndex + 1;
        index = targetIndex;
        steps = indexInLane(lane, targetIndex);
        continue;
        }
        }
        }
                steps++;
                prev = index;
                index = next;
    }

    return timestamp;
}

    /**
     * Moves a launched unit towards its place beside the focused unit on the track.
     * When it gets there, or its flight has taken too long, it settles into the chain.
     */
    private static void moveTowardTarget(int unit) {
        int anchor = focusUnit;
        int oldX = units[unit].x;
        int oldY = units[unit].y;
        int refX = units[anchor].x;
        int refY = units[anchor].y;
        int lastX = refX + launchOffsetX;
        int lastY = refY + launchOffsetY;
        int endPos;

        if (launchLeft) {
            endPos = units[anchor].trackPos + 27306;
            walkTrack(unit, units[anchor].pathIndex + 1, refX, refY, 27306);
        } else {
            endPos = units[anchor].trackPos - 27306;
            walkTrack(unit, units[anchor].pathIndex, refX, refY, -27306);
        }

        // walkTrack has written the unit's target position into x/y. oldX/oldY still hold where
        // it was before.
        int newX = units[unit].x;
        int newY = units[unit].y;

        int valX = newX - lastX;
        int valY = newY - lastY;

        int diff = frameDelta * 200;
        int ndiffX, ndiffY;

        int x = valX >> 8;
        int y = valY >> 8;

        if (x == 0) {
            ndiffX = 0;
            ndiffY = y >= 0 ? (diff) : (-diff);
        } else if (y == 0) {
            ndiffY = 0;
            ndiffX = x >= 0 ? (diff) : (-diff);
        } else {
            int distance = integerSqrt(x * x + y * y) >> 4;
            // At very short range distance is 0 and no step is taken. The 375-tick limit below
            // still settles the unit.
            if (distance != 0) {
                ndiffX = diff * x / distance;
                ndiffY = diff * y / distance;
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

        units[unit].x = stepX;
        units[unit].y = stepY;
        launchOffsetX = stepX - refX;
        launchOffsetY = stepY - refY;

        units[unit].trackPos += approxDistance(oldX, oldY, stepX, stepY);

        if (stepX == newX && stepY == newY) {
            flightAngle = -1;
            if (units[unit].animOffset == 0) {
                units[unit].animOffset = (endPos - units[unit].trackPos) % 42909;
                if (units[unit].animOffset < 0)
                    units[unit].animOffset += 42909;
            }
            units[unit].trackPos = endPos;
        } else
            flightAngle = computeAimAngle(newX - oldX, oldY - newY);

        if ((stepX == newX && stepY == newY && (gameTime - lastLaunchTick) >= 250)
                || (gameTime - lastLaunchTick) >= 375) {
            if (units[unit].animOffset == 0) {
                units[unit].animOffset = (endPos - units[unit].trackPos) % 42909;
                if (units[unit].animOffset < 0)
                    units[unit].animOffset += 42909;
            }
            units[unit].trackPos = endPos;
            units[unit].state = 3;
            focusUnit = -1;
        }
    }

    private static void updateLanes() {
        int last = -1;

        reachedEnd = false;
        alertActive = false;
        targetColumn = -1;
        furthestDist = 0;

        int slot = findFurthestLane();
        if (slot < 0)
            return;

        int i = slot;

        for (int ch = 0; ch < 3; ch++) {
            int head = laneHeads[i];
            if (head >= 0 && head < 120) {
                int accel = computeSpeed(i, head, -1);
                int delta = frameDelta * accel;
                units[head].speed = accel;
                int advanced = advanceLane(i, delta);
                if ((state == 2 || state == 3) && last >= 0 && laneHeads[last] >= 0) {
                    int tail = head;
                    for (int t = head; t >= 0; t = units[t].nextIndex)
                        tail = t;
                    if (canChain(tail, laneHeads[last])) {
                        int prev = laneHeads[last];
                        // Copy nextIndex before removeAt, because removeHead clears
                        // units[prev].nextIndex to -1. The previous lane's units behind its head
                        // move onto this tail, its head is removed, and that lane is marked empty.
                        units[tail].nextIndex = units[prev].nextIndex;
                        removeAt(last, 0);
                        laneHeads[last] = -1;
                        units[tail].segmentEnd = true;
                    }
                }

                // In state 2, a lane within 4 cells (262144 = 4 << 16) of pathLength raises the
                // alert. alertFrameTime is armed once, and targetColumn keeps the furthest such lane.
                if (advanced > pathLength - 262144 && state == 2) {
                    alertActive = true;
                    if (alertFrameTime == 0)
                        alertFrameTime = gameTime + 100;
                    if (advanced > furthestDist) {
                        furthestDist = advanced;
                        targetColumn = i;
                    }
                }
                last = i;
            }
            i = (i + 1) % 3;
        }

        // Type-10 units cycle frames 123..128, one step per 100 ticks. wildFrameTime is rearmed only
        // while such a unit exists, so the timer stops when none is left.
        if (wildFrameTime != 0 && gameTime >= wildFrameTime) {
            wildFrameTime = 0;
            for (int j = 0; j < 120; j++) {
                if (units[j].kind == 10) {
                    if (units[j].frame == 128)
                        units[j].frame = 123;
                    else
                        units[j].frame++;
                    wildFrameTime = gameTime + 100;
                }
            }
        }

        updateDelayedUnits();

        if (state == 2 && reachedEnd)
            setState(3);
    }

    private static void setUnitType(int idx, int type) {
        units[idx].kind = type;
        switch (type) {
        case 10:
            units[idx].frame = 123;
            wildFrameTime = gameTime + 100;
            break;
        case 11:
            units[idx].frame = 40;
            break;
        case 7:
            units[idx].frame = 10;
            break;
        default:
            units[idx].frame = 3 + type;
            colorCounts[type]++;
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

    private static int spawnUnit(int lane, int pos, int type, boolean append, boolean force) {
        int free = 0;
        while (free < 120) {
            if (units[free].active) {
                free++;
                continue;
            }

            int chain = laneHeads[lane];

            if (pos != 0 || append) {

                int prev = chain;
                int n = (append ? pos : (pos - 1));
                for (int i = 0; i < n; i++) {
                    if (prev < 0)
                        return -1;
                    prev = units[prev].nextIndex;
                }
                if (prev < 0)
                    return -1;

                if (prev >= 0) {
                    int old = units[prev].nextIndex;
                    units[prev].nextIndex = free;
                    units[free].nextIndex = old;
                    units[free].segmentEnd = false;
                    units[free].speed = units[prev].speed;
                    units[free].trackPos = 0;
                    units[free].animOffset = nextPositiveRandom() % 85818;

                    if (append) {
                        if (units[prev].segmentEnd) {
                            units[prev].segmentEnd = false;
                            units[free].segmentEnd = true;
                        }
                    } else {
                        if (old >= 0) {
                            units[free].trackPos = units[old].trackPos - 27306;
                            units[free].speed = units[old].speed;
                        }
                        if (units[prev].segmentEnd) {
                            units[prev].segmentEnd = true;
                            units[free].segmentEnd = false;
                        }
                    }
                }
            } else {
                if (chain >= 0) {
                    units[free].x = units[chain].x;
                    units[free].y = units[chain].y;
                }
                units[free].nextIndex = chain;
                units[free].segmentEnd = false;
                units[free].pathIndex = 0;
                units[free].trackPos = 0;
                units[free].animOffset = 0;
                laneHeads[lane] = free;
            }
            units[free].state = 0;
            units[free].active = true;
            units[free].pathIndex = 0;
            units[free].kind = type;
            setUnitType(free, type);
            break;
        }

        // At 110 or more active units poolFull is set and -1 is returned, yet the unit just placed
        // stays active. removeAt clears poolFull only below 95.
        if (countActive() >= 110) {
            poolFull = true;
            return -1;
        }

        if (free >= 120)
            return -1;
        return free;
    }

    private static void removeHead(int lane) {

        int head = laneHeads[lane];
        int kind = units[head].kind;

        laneHeads[lane] = units[head].nextIndex;
        units[head].speed = 0;
        units[head].nextIndex = -1;
        // Removed units stay active. State 6 and nextFrameTime hold them for 66 ticks of removal
        // frames.
        units[head].state = 6;

        units[head].frame = 39;
        units[head].nextFrameTime = gameTime + 66;

        if (head == focusUnit) {
            int nx = laneHeads[lane];
            if (nx >= 0)
                units[nx].state = 3;
            focusUnit = -1;
        }
        // Types 0..6 are counted in colorCounts by setUnitType, and removal keeps that count
        // in step.
        if ((kind >= 0) && (kind <= 6)) {
            colorCounts[kind]--;
        } else if (units[head].kind == 7) {
            if (state == 2) {
                queueBonusItem(units[head].x, units[head].y);
            }
            if (state != 4) {
                playSound(14, 1);
            }
        }
    }

    private static void removeNext(int prev) {
        int cur = units[prev].nextIndex;

        units[prev].nextIndex = units[cur].nextIndex;
        units[prev].segmentEnd = units[cur].nextIndex >= 0;
        if (cur == focusUnit) {
            int nx = launchLeft ? units[cur].nextIndex : prev;
            if (nx >= 0)
                units[nx].state = 3;
            focusUnit = -1;
        }

        if (cur >= 0) {
            units[cur].speed = 0;
            units[cur].nextIndex = -1;
            units[cur].state = 6;

            units[cur].frame = 39;
            if ((units[cur].kind >= 0) && (units[cur].kind <= 6)) {
                units[cur].frame = 24 + 3 * units[cur].kind;
            }

            units[cur].nextFrameTime = gameTime + 66;
            if ((units[cur].kind >= 0) && (units[cur].kind <= 6)) {
                colorCounts[units[cur].kind]--;
            } else if (units[cur].kind == 7) {
                queueBonusItem(units[cur].x, units[cur].y);
            }

            removedCount++;
            hudDirty = true;
        }
    }

    private static void removeAt(int lane, int pos) {
        if (pos == 0) {
            removeHead(lane);
        } else {
            int cur, h;
            h = cur = laneHeads[lane];

            for (int i = 0; i < pos - 1 && cur >= 0; i++)
                cur = units[cur].nextIndex;

            if (cur >= 0) {
                removeNext(cur);
                if ((units[cur].kind == 7) && (units[cur].nextIndex < 0))
                    removeHead(lane);
                else if (units[cur].nextIndex >= 0)
                    units[h].speed = units[h].speed * 3 / 2;   //speed up the chain
            }
        }

        if (poolFull && countActive() < 95)
            poolFull = false;
    }

    private static boolean sameKind(int kind1, int kind2) {
        if (kind1 == 7 || kind2 == 7)
            return false;
        if (kind1 == 10 || kind2 == 10)
            return true;
        return kind1 == kind2;
    }

    /**
     * Finds the run of same-kind neighbours containing cur and passes it to removeMatch when it is at
     * least 3 long. A run breaks at a kind change, at a unit in state 1 or 2, or at a chained link
     * that canChain rejects. start is the run's position counted from the head.
     */
    private static boolean tryMerge(int lane, int cur, boolean after) {
        boolean found = false;
        int run = 1, pos = 0, start = 0;

        int h = laneHeads[lane];
        if (cur == h)
            found = true;

        if (h < 0)
            return false;

        int nx;
        for (int i = h; i >= 0; i = nx) {
            if (i == cur)
                found = true;

            nx = units[i].nextIndex;
            if (nx < 0)
                break;

            if (!sameKind(units[i].kind, units[nx].kind)
                    || (units[i].state >= 1 && units[i].state < 3)
                    || (units[i].segmentEnd && !canChain(i, nx))) {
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
            removeMatch(lane, start, run, after, units[cur].x, units[cur].y);
            return true;
        }

        comboStreak = 0;
        waveCount = 1;
        return false;
    }

    private static int pickRandomColor() {
        int valid = 0, idx = 0;

        // A valid lastChoice is repeated with chance repeatColorChance/1000. Otherwise up to 10
        // draws pick an enabled colour, redrawing while the pick equals lastChoice and another
        // enabled colour exists.
        if (lastChoice == -1
                || ((nextPositiveRandom() % 1000) >= repeatColorChance))
            for (int i = 0; i < 10; i++) {
                int rnd = 0;
                for (int j = 0; j < 12; j++)
                    if (enabledColors[j] != 0) {
                        if (j != lastChoice)
                            valid = 1;
                        rnd += 1000;
                    }
                // This avoids % 0 when no colour is enabled; the scan then finds nothing and idx
                // ends at 12.
                if (rnd == 0)
                    rnd = 1;
                int r = nextPositiveRandom() % rnd;
                for (idx = 0, rnd = 0; idx < 12; idx++)
                    if (enabledColors[idx] != 0 && r <= (rnd += 1000))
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

        return (units[cur].trackPos > 0) && (units[head].trackPos > 0)
                && ((units[cur].trackPos - units[head].trackPos) >= -27306);
    }

    /**
     * Resets the player and camera state.
     */
    private static void resetGame() {
        initGameState();
    }

    private static void initGameState() {
        launcherX = 0;
        launcherY = 685268;
        boostEndTime = 0;
        launcherState = 2;
        respawnTime = 0;
        minX = 0;
        // The board spans 15 cells in 16.16 fixed point, and launcherStartX is its middle at 7.5
        // cells.
        maxX = 15 << 16;
        launcherStartX = (15 << 16) / 2;
        moving = false;
        scrollRemainder = 0;
        cameraFollowing = false;

        if (difficulty == 3) {
            launcherFrame = 246;
        } else if (difficulty == 2) {
            launcherFrame = 380;
        } else {
            launcherFrame = 150;
        }

    }

    private static void setBounds(int firstColumn, int lastColumn) {
        firstColumn = (firstColumn < 0) ? 0 : firstColumn;
        firstColumn = (firstColumn >= 15) ? (0) : firstColumn;
        lastColumn = (lastColumn < firstColumn) ? (15 - 1) : lastColumn;
        lastColumn = (lastColumn >= 15) ? (15 - 1) : lastColumn;
        int pad;

        minX = firstColumn << 16;
        maxX = (lastColumn + 1) << 16;
        if (firstColumn == 0) minX += 16384;
        if (lastColumn == 14) maxX -= 16384;

        // Clamp by screen
        cameraMin = minX - 16384;
        cameraMax = maxX + 16384;
        pad = 480597 - (cameraMax - cameraMin);
        pad >>= 1;
        if (pad < 0) pad = 0;
        cameraMin -= pad;
        cameraMax += (pad - 480597);
    }

    private static void setStartColumn(int column) {
        column = (column < 0) ? 0 : column;
        column = (column > 15 - 1) ? 15 - 1 : column;
        launcherStartX = (column << 16) + 32768;
    }

    private static void updatePlayerPosition() {
        int steerStep = 0;
        int desiredX = cameraX;

        int deltaTime = frameDelta;


        if (state == 4 || state == 5) {
            int offset;
            int range = maxX - minX;

            if (range <= 480597) {
                offset = 0;
            } else if (range < 720895) {
                offset = 14;
            } else if (range < 1201492) {
                offset = 22;
            } else {
                offset = 44;
            }

            if (specialLane < 0) {
                int goalX = (levelMap[331] << 16) + 2550;
                int d = ((goalX * 24) >> 16) - ((cameraX * 24) >> 16);
                if ((d > offset >> 1 && d < 176 - (offset >> 1))
                        // The camera is already at the left edge
                        || (cameraX <= cameraMin + 4096 && d < 176)
                        // The camera is already at the right edge
                        || (cameraX >= cameraMax - 4096 && d > 176)) {
                    desiredX = cameraX;
                    launchSpecialUnit();
                } else {   // The camera recentres on the target
                    desiredX = goalX - 240298;
                    cameraFollowing = true;
                }
            } else {
                boolean ok;
                int focus = laneHeads[specialLane];
                if (focus >= 0) {
                    int goalX = units[focus].x;
                    int d = (((goalX * 24) >> 16) - ((cameraX * 24) >> 16));
                    ok = (d >= offset && d <= 176 - offset);
                    if (ok && ((d >= 58 && d <= 118) || !cameraFollowing)) {
                        cameraFollowing = false;
                    } else {
                        desiredX = goalX - 240298;  // The camera follows the chain
                        cameraFollowing = true;
                    }
                }
            }
            int diff = desiredX - cameraX;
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

        if (state == 2 || state == 7) {

            if (launcherState != 2 && gameTime > respawnTime) {
                if (!pieceFlying && !pieceReady) {
                    resetPlayer();
                }
            }


            if (isKeyDown(131087) || isKeyDown(131089)) {
                // steerHoldTime restarts at -260 on release. The speed stays 150 for the first 660
                // ticks of holding, is 300 until 860, and is 420 after that.
                int acc = (150 * (steerHoldTime / 200));
                if (acc > 420) acc = 420;
                if (acc < 150) acc = 150;
                if (isKeyDown(131087)) { // LEFT
                    steerStep = -acc;
                } else {
                    steerStep = acc;
                }
                steerStep = deltaTime * steerStep;
                steerHoldTime += deltaTime;
                moving = true;
                steering = true;
            } else {
                steerHoldTime = -260;
                steering = false;
            }

            launcherX += steerStep;
            if (launcherX < minX) launcherX = minX;
            if (launcherX > maxX) launcherX = maxX;
            scrollTo(launcherX - 240298, false);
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

        scrollRemainder += frameDelta;
        while (scrollRemainder > 0) {
            // Precedence makes this (cameraX*31 + target) >> 5, so each pass closes 1/32 of the
            // gap. There is one pass per 12 ticks of frameDelta, or per 24 with snap, and
            // scrollRemainder carries the remainder.
            cameraX = cameraX * 31 + target >> 5;
            scrollRemainder -= step;
        }
    }

    private static boolean isPathClear(int screenX, int screenY, int aimedId) {
        for (int ch = 0; ch < 3; ch++) {
            int idx = laneHeads[ch];
            while (idx >= 0) {
                // Another free unit blocks the path when its x is within 13653 (about 5 px) of
                // screenX and y - 13653 exceeds screenY.
                if ((idx != aimedId) && isFree(idx)
                        && (units[idx].x - 13653) < screenX
                        && (units[idx].x + 13653) > screenX
                        && (units[idx].y - 13653) > screenY) {
                    return false;
                }
                idx = units[idx].nextIndex;
            }
        }
        return true;
    }

    /**
     * Returns the free unit whose width overlaps [targetMinY, ttl) and whose path is clear,
     * preferring the smallest x and then the largest y, or -1. aimedX starts beyond any
     * possible candidate.
     */
    private static int findNearestUnit(int left, int right) {
        int aimedId = -1;
        int aimedX = right + 27306;
        int aimedY = 0;
        for (int ch = 0; ch < 3; ch++) {
            int idx = laneHeads[ch];
            while (idx >= 0) {
                if (isFree(idx)) {
                    int iniX = left;
                    if ((units[idx].x - 13653) > iniX) {
                        iniX = units[idx].x - 13653;
                    }
                    if ((units[idx].x + 13653) >= left
                            && (units[idx].x - 13653) < right
                            && isPathClear(iniX, units[idx].y + 13653, idx)) {
                        if (units[idx].x < aimedX) {
                            aimedX = units[idx].x;
                            aimedY = units[idx].y;
                            aimedId = idx;
                        } else if (units[idx].x == aimedX && units[idx].y > aimedY) {
                            aimedY = units[idx].y;
                            aimedId = idx;
                        }
                    }
                }
                idx = units[idx].nextIndex;
            }
        }
        return aimedId;
    }

    private static void drawAimLine(int goalxpos) {
        int startY = 0;
        // Both bounds are launcherX, so only units straddling that x qualify.
        int aimedId = findNearestUnit(launcherX, launcherX);
        if (aimedId >= 0) {
            startY = ((units[aimedId].y * 24) >> 16) - 56 + 5;
        }
        screenGraphics.setColor(0xffffff);
        int y = (200 - 15) - ((gameTime % 1000) / (1000 / 50));
        while (y > startY) {
            screenGraphics.fillRect(goalxpos, y, 1, 2);
            y -= 48;

        }
    }

    private static final int MAX_ITEMS = 24;

    // The next-ball preview and aim beam frames and their y positions
    private static final int PREVIEW_FRAME = 141;

    private static final int BEAM_FRAME = 81;

    private static final int PREVIEW_Y = 204;

    private static final int BEAM_Y = 195;

    private static void drawLauncher() {
        // Screen x of launcherX. World units are converted at 2730 per pixel: 65536/2730 is 24 in
        // integer division, so x*24>>16. cameraX's pixel position is subtracted as the left
        // edge of the view.
        int screenX = (launcherX * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16);
        drawFrame(launcherFrame, screenX - 26, 208, 36, 0);
        drawFrame(PREVIEW_FRAME, screenX, PREVIEW_Y, 33, 0);
        if (launcherState == 0 && settings[6] == 1) {
            drawAimLine(screenX);
        }
        if (launcherState == 1) {
            int stripRight = 0;
            int stripLeft = 176;
            int prevRight = 0;
            int leftEdge = screenX - 5;
            int windowLeft = cameraX + leftEdge * 2730;
            int rightEdge = screenX + 5;
            int windowRight = cameraX + rightEdge * 2730;
            int occluder;
            if ((occluder = findNearestUnit(windowLeft, windowRight)) >= 0) {
                stripLeft = ((units[occluder].x - 13653) * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16);
                setClipRect(0, 0, stripLeft, 220);
                prevRight = units[occluder].x - 13653 + 1;
            }
            drawFrame(BEAM_FRAME, screenX, BEAM_Y, 33, 0);
            // Clip the beam around every unit standing in front of it
            while (occluder >= 0 && units[occluder].x - 13653 < windowRight) {
                int stripTop;
                stripTop = (units[occluder].y * ((1 << 16) / 2730) >> 16) - 56;
                stripTop += 4;
                int nextNear = -1;
                int nextDist = windowRight + 27306;
                for (int lane = 0; lane < 3; lane++) {
                    for (int other = laneHeads[lane]; other >= 0; other = units[other].nextIndex) {
                        if (isFree(other) && units[other].x > units[occluder].x) {
                            int otherLeft = units[other].x - 13653;
                            if (units[other].y < units[occluder].y && units[occluder].x + 13653 > otherLeft) {
                                otherLeft = units[occluder].x + 13653;
                            }
                            if (units[other].x + 13653 > prevRight &&
                                units[other].x < nextDist &&
                                isPathClear(otherLeft + 10, units[other].y + 13653, other)) {
                                nextDist = units[other].x;
                                nextNear = other;
                            }
                        }
                    }
                }
                if (nextNear >= 0) {
                    prevRight = units[occluder].x + 13653;
                    if (units[nextNear].y > units[occluder].y) {
                        prevRight = units[nextNear].x - 13653;
                    }
                    stripRight = (prevRight * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16);
                    if (stripRight > stripLeft) {
                        // Clamped so the clip height 220 - stripTop never exceeds the screen.
                        if (stripTop < 0) {
                            stripTop = 0;
                        }
                        setClipRect(stripLeft, stripTop, stripRight - stripLeft, 220 - stripTop);
                        drawFrame(BEAM_FRAME, screenX, BEAM_Y, 33, 0);
                    }
                } else {
                    if (stripTop < 0) {
                        stripTop = 0;
                    }
                    stripRight = ((units[occluder].x + 13653) * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16);
                    setClipRect(stripLeft, stripTop, stripRight - stripLeft, 220 - stripTop);
                    drawFrame(BEAM_FRAME, screenX, BEAM_Y, 33, 0);
                }
                occluder = nextNear;
                stripLeft = stripRight;
            }
            // Remainder right of the last strip is drawn unclipped in height. When no unit was
            // found, stripRight is 0 and this covers the whole width.
            setClipRect(stripRight, 0, 176, 220);
            drawFrame(BEAM_FRAME, screenX, BEAM_Y, 33, 0);
            setClipRect(0, 0, 176, 208);
            int dotY = 208 - 7 - 16;
            dotY -= gameTime % 400 / 40;
            int spread = 5;
            int dotCount = 0;
            screenGraphics.setColor(0xFFFFFF);
            while (dotY > 13) {
                int dotX = screenX - (spread >> 1);
                if (spread > 0) {
                    dotX += nextPositiveRandom() % spread;
                }
                screenGraphics.fillRect(dotX, dotY, 1, 1);
                dotCount++;
                if ((dotCount & 3) == 0) {
                    spread--;
                }
                dotY -= 10;
            }
            return;
        }
    }

    private static void disarmLauncher() {
        startPieceVanish();
        launcherState = 2;
        pieceFlying = false;
    }

    private static void scheduleRespawn(int delay) {
        // Only a state 2 player is moved to state 3. respawnTime is then delay ms ahead.
        if (launcherState == 2) {
            launcherState = 3;
            respawnTime = gameTime + delay;
        }
    }

    private static void resetPlayer() {
        if (launcherState == 2) {
            return;
        }
        if (launcherState == 3) {
            launcherState = 0;
        }

        if (nextPiece.kind == -1) {
            setNextPiece(chooseColor(false));
        }
        if (poolFull) {
            setCurrentPiece(nextPiece.kind);
            setNextPiece(8);
        } else {
            setCurrentPiece(nextPiece.kind);
            setNextPiece(chooseColor(false));
        }
        // Puts currentPiece back at (launcherX, launcherY) in state 0 and sets pieceReady.
        currentPiece.state = 0;
        currentPiece.x = launcherX;
        currentPiece.y = launcherY;
        pieceReady = true;
        pieceFlying = false;
    }

    private static void initItems() {
        itemLaunchSide = 0;
        bannerText = null;
        bannerEndTime = 0;
        bannerX = 0;
        bannerY = 0;
        // Must run before any update, draw or enqueue. releaseItems nulls what these touch.
        spawnQueue = new int[MAX_ITEMS * 3];
        queueTail = 0;
        queueHead = 0;
        flyingItems = new FlyingItem[MAX_ITEMS];
        for (int i = 0; i < MAX_ITEMS; i++) {
            flyingItems[i] = new FlyingItem();
            flyingItems[i].active = false;
        }
    }

    private static void releaseItems() {
        for (int i = 0; i < MAX_ITEMS; i++) {
            flyingItems[i] = null;
        }
        flyingItems = null;
        spawnQueue = null;
    }

    private static void moveItem(int idx, int dir) {
        int dt = frameDelta;
        // dir is 0 when |velocity| is small (always for items spawned in state 7). Such items
        // fall straight down at 400 units per frameDelta step.
        if (dir == 0) {
            flyingItems[idx].posY += dt * 400;
            return;
        }
        int newX = flyingItems[idx].posX + dt * dir;
        int v = flyingItems[idx].velocity;
        int originX = flyingItems[idx].originX;
        if (flyingItems[idx].state != 6) {
            // Bounce off the edges of the play area
            if (newX + 100 >= cameraMax + 480597 - 21845 && v > 0) {
                newX = cameraMax + 480597 - 21845;
                dt = newX - flyingItems[idx].originX;
                flyingItems[idx].velocity = -v;
                flyingItems[idx].originX += dt << 1;
            } else if (newX - 100 <= cameraMin + 21845 && v < 0) {
                newX = cameraMin + 21845;
                dt = newX - flyingItems[idx].originX;
                flyingItems[idx].velocity = -v;
                flyingItems[idx].originX += dt << 1;
            }
        }
        int newY = computeTrajectory(originX, flyingItems[idx].originY, v, flyingItems[idx].arcHeight, newX);
        flyingItems[idx].posX = newX;
        flyingItems[idx].posY = newY;
    }

    private static void updateItems() {
        int catchRadius = 76458;
        int dt = frameDelta;
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (flyingItems[i].active) {
                int dir = (flyingItems[i].velocity * 12) >> 14;
                if (flyingItems[i].state == 6) {
                    dir = dir << 1;
                    if (gameTime > flyingItems[i].nextFrameTime) {
                        if (flyingItems[i].frame >= 41) {
                            flyingItems[i].active = false;
                            flyingItems[i].state = 0;
                            flyingItems[i].nextFrameTime = 0;
                        } else {
                            flyingItems[i].frame++;
                            flyingItems[i].nextFrameTime = gameTime + 300;
                        }
                    }
                } else if (flyingItems[i].posY >= launcherY) {
                    // Caught when it reaches launcherY within 76458 world units (about 28 px) of
                    // launcherX. Otherwise it keeps falling and is freed below screen row 208
                    // (720896 maps to 264 - 56).
                    if (flyingItems[i].posX >= launcherX - catchRadius &&
                        flyingItems[i].posX <= launcherX + catchRadius) {
                        collectItem(i);
                        flyingItems[i].frame = 40;
                        flyingItems[i].state = 6;
                        flyingItems[i].nextFrameTime = gameTime + 600;
                        flyingItems[i].originX = launcherX;
                        flyingItems[i].originY = launcherY;
                        flyingItems[i].posX = flyingItems[i].originX;
                        flyingItems[i].posY = flyingItems[i].originY;
                        flyingItems[i].arcHeight = 800 + nextPositiveRandom() % 200;
                        flyingItems[i].velocity = 4000 + nextPositiveRandom() % 2000;
                        flyingItems[i].arcHeight = flyingItems[i].arcHeight << 6;
                        flyingItems[i].velocity = flyingItems[i].velocity << 6;
                        dir = (flyingItems[i].velocity * 12) >> 13;
                    } else if (flyingItems[i].posY > 720896) {
                        flyingItems[i].active = false;
                    }
                } else if (flyingItems[i].kind == 14) {
                    if (gameTime > flyingItems[i].nextFrameTime) {
                        flyingItems[i].frame++;
                        if (flyingItems[i].frame == 74) {
                            flyingItems[i].frame -= 6;
                        }
                        flyingItems[i].nextFrameTime = gameTime + 75;
                    }
                } else if (flyingItems[i].kind >= 15 && flyingItems[i].kind <= 18) {
                    if (gameTime > flyingItems[i].nextFrameTime) {
                        flyingItems[i].frame += 1;
                        int k = flyingItems[i].frame - 52;
                        // Loops four frames inside the group set by setItemKind. For example,
                        // kind 16 plays 56..59, and reaching 60 returns it to 56.
                        if ((k % 4) == 0) {
                            flyingItems[i].frame -= 4;
                        }
                        flyingItems[i].nextFrameTime = gameTime + 75;
                    }
                }
                moveItem(i, dir);
            }
        }
        if (gameTime > bannerEndTime) {
            bannerText = null;
        }
        bannerY -= 30 * dt;
        processSpawnQueue();
    }

    private static void collectItem(int idx) {
        int kind = flyingItems[idx].kind;
        int showBanner = 1;
        if (kind >= 19) {
            return;
        }
        int points = itemPoints[kind];
        score += points;
        sessionScore += points;
        switch (kind) {
            case 0:
                weaponMode = 1;
                weaponModeEnd = gameTime + 3000;
                weaponModeParam = -100;
                playSound(6, 1);
                bannerText = strings[82];
                break;
            case 1:
                weaponMode = 3;
                weaponModeEnd = gameTime + 3000;
                weaponModeParam = 0;
                playSound(9, 1);
                bannerText = strings[83];
                break;
            case 2:
                weaponMode = 2;
                weaponModeEnd = gameTime + 5000;
                weaponModeParam = 0;
                playSound(10, 1);
                bannerText = strings[84];
                break;
            case 3:
                if (launcherState != 2) {
                    launcherState = 1;
                    boostEndTime = gameTime + 15000;
                }
                playSound(8, 1);
                bannerText = strings[85];
                break;
            case 4:
                if (!pieceReady) {
                    setNextPiece(9);
                } else {
                    setCurrentPiece(9);
                }
                playSound(7, 1);
                bannerText = strings[86];
                break;
            case 5:
                if (!pieceReady) {
                    setNextPiece(8);
                } else {
                    setCurrentPiece(8);
                }
                playSound(4, 1);
                bannerText = strings[87];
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
                    if ((first = laneHeads[row]) >= 0) {
                        int pos = 0;
                        int next;
                        for (int actor = first; actor >= 0; actor = next) {
                            // next is read before removeAt, which may unlink the unit.
                            next = units[actor].nextIndex;
                            if (kind - 6 == units[actor].kind && units[actor].trackPos >= 0) {
                                removeAt(row, pos);
                                pos--;
                            }
                            pos++;
                        }
                    }
                }
                if (pieceFlying && currentPiece.kind == kind - 6) {
                    pieceReady = false;
                    pieceFlying = false;
                }
                playSound(5, 1);
                bannerText = strings[88];
                break;
            case 13:
                if (!pieceReady) {
                    setNextPiece(10);
                } else {
                    setCurrentPiece(10);
                }
                playSound(11, 1);
                bannerText = strings[89];
                break;
            case 14:
                levelCoins++;
                showBanner = 0;
                if (++coinCount % 20 == 0) {
                    livesLeft++;
                    bannerText = strings[90];
                    showBanner = 1;
                }
                hudDirty = true;
                playSound(2, 1);
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                bonusCount++;
                hudDirty = true;
                spawnParticle(flyingItems[idx].posX, launcherY - 27306, points, 600, -1);
                playSound(3, 1);
                showBanner = 0;
                break;
            default:
                return;
        }
        if (showBanner != 0 && state == 2) {
            // Keep the banner inside the right screen edge
            int halfWidth = getTextWidth(0, bannerText) >> 1;
            if ((launcherX * 24 >> 16) - (cameraX * 24 >> 16) + halfWidth > 176) {
                bannerX = cameraX + (176 - halfWidth) * 2730;
            } else {
                bannerX = launcherX;
            }
            // Banner starts 32768 units (12 px) above launcherY, rises 30 units per frameDelta
            // step and expires after 1500 ms.
            bannerY = launcherY - 32768;
            bannerEndTime = gameTime + 1500;
        }
    }

    private static int pickPowerUpKind() {
        int total = 0;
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
                if (roll <= sum) {
                    break;
                }
            }
        }
        if (type >= 14) {
            type = 0;
        }
        // Weight of type 6 stands for the whole 6..12 group, resolved through chooseColor.
        if (type == 6) {
            type = chooseColor(false) + 6;
        }
        return type;
    }

    private static int pickBonusKind() {
        int total = 0;
        for (int i = 15; i < 19; i++) {
            if (itemEnabled[i] != 0) {
                total += itemWeights[i];
            }
        }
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

    private static void setItemKind(int idx, int t) {
        flyingItems[idx].kind = t;
        switch (t) {
            case 0:
                flyingItems[idx].frame = 84;
                break;
            case 1:
                flyingItems[idx].frame = 83;
                break;
            case 2:
                flyingItems[idx].frame = 82;
                break;
            case 3:
                flyingItems[idx].frame = 87;
                break;
            case 4:
                flyingItems[idx].frame = 86;
                break;
            case 5:
                flyingItems[idx].frame = 88;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                flyingItems[idx].frame = 74 + (t - 6);
                break;
            case 13:
                flyingItems[idx].frame = 85;
                break;
            case 14:
                flyingItems[idx].frame = 68;
                break;
            case 15:
                flyingItems[idx].frame = 48 + 4;
                break;
            case 16:
                flyingItems[idx].frame = 48 + 8;
                break;
            case 17:
                flyingItems[idx].frame = 48 + 12;
                break;
            case 18:
                flyingItems[idx].frame = 48 + 16;
                break;
            default:
                flyingItems[idx].kind = -1;
                flyingItems[idx].frame = -1;
                break;
        }
    }

    private static void queuePowerUp(int x, int y) {
        enqueueSpawn(3, x, y);
    }

    private static void spawnPowerUp(int x, int y) {
        int k = pickPowerUpKind();
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (!flyingItems[i].active) {
                setItemKind(i, k);
                flyingItems[i].posX = x;
                flyingItems[i].posY = y;
                flyingItems[i].originX = x;
                flyingItems[i].originY = y;
                flyingItems[i].state = 0;
                flyingItems[i].arcHeight = 1200 + nextPositiveRandom() % 200;
                flyingItems[i].velocity = 800 + nextPositiveRandom() % 1000;
                flyingItems[i].arcHeight = flyingItems[i].arcHeight << 6;
                flyingItems[i].velocity = flyingItems[i].velocity << 6;
                flyingItems[i].active = true;
                flyingItems[i].nextFrameTime = 0;
                // itemLaunchSide is shared by all three spawners, so successive items alternate
                // left and right launches.
                if (itemLaunchSide == 0) {
                    flyingItems[i].velocity = -flyingItems[i].velocity;
                }
                itemLaunchSide ^= 1;
                playSound(23, 1);
                return;
            }
        }
    }

    private static void queueCoin(int x, int y) {
        enqueueSpawn(2, x, y);
    }

    private static void spawnCoin(int x, int y) {
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (!flyingItems[i].active) {
                setItemKind(i, 14);
                // In state 7 items drop at a random x across one screen width with no arc
                // or speed. Doubling keeps them 0, and no sound plays.
                if (state == 7) {
                    x = cameraX + nextPositiveRandom() % 480597;
                    flyingItems[i].arcHeight = 0;
                    flyingItems[i].velocity = 0;
                } else {
                    flyingItems[i].arcHeight = 1200 + nextPositiveRandom() % 200;
                    flyingItems[i].velocity = 800 + nextPositiveRandom() % 1000;
                }
                flyingItems[i].posX = x;
                flyingItems[i].posY = y;
                flyingItems[i].originX = x;
                flyingItems[i].originY = y;
                flyingItems[i].state = 0;
                flyingItems[i].active = true;
                flyingItems[i].nextFrameTime = gameTime + 75;
                flyingItems[i].arcHeight = flyingItems[i].arcHeight << 6;
                flyingItems[i].velocity = flyingItems[i].velocity << 6;
                if (itemLaunchSide == 0) {
                    flyingItems[i].velocity = -flyingItems[i].velocity;
                }
                itemLaunchSide ^= 1;
                if (state == 7) {
                    flyingItems[i].arcHeight *= 2;
                    flyingItems[i].velocity *= 2;
                } else {
                    playSound(20, 1);
                }
                return;
            }
        }
    }

    private static void queueBonusItem(int x, int y) {
        enqueueSpawn(1, x, y);
    }

    private static void spawnBonusItem(int x, int y) {
        int k = pickBonusKind();
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (!flyingItems[i].active) {
                setItemKind(i, k);
                if (state == 7) {
                    x = cameraX + nextPositiveRandom() % 480597;
                    flyingItems[i].arcHeight = 0;
                    flyingItems[i].velocity = 0;
                } else {
                    flyingItems[i].arcHeight = 1200 + nextPositiveRandom() % 200;
                    flyingItems[i].velocity = 800 + nextPositiveRandom() % 700;
                }
                flyingItems[i].posX = x;
                flyingItems[i].posY = y;
                flyingItems[i].originX = x;
                flyingItems[i].originY = y;
                flyingItems[i].state = 0;
                flyingItems[i].active = true;
                flyingItems[i].nextFrameTime = gameTime + 80 - 5;
                flyingItems[i].velocity = flyingItems[i].velocity << 6;
                flyingItems[i].arcHeight = flyingItems[i].arcHeight << 6;
                if (itemLaunchSide == 0) {
                    flyingItems[i].velocity = -flyingItems[i].velocity;
                }
                itemLaunchSide ^= 1;
                if (state == 7) {
                    flyingItems[i].arcHeight *= 2;
                    flyingItems[i].velocity *= 2;
                } else {
                    playSound(21, 1);
                }
                return;
            }
        }
    }

    private static void drawItems() {
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (flyingItems[i].active) {
                int dir = (flyingItems[i].velocity * 12) >> 14;
                if (flyingItems[i].kind >= 15 && flyingItems[i].kind <= 18 && flyingItems[i].state != 6) {
                    screenGraphics.setColor(0xFFF69D);
                    int v0 = flyingItems[i].velocity;
                    int arc0 = flyingItems[i].arcHeight;
                    int x0 = flyingItems[i].posX;
                    for (int s = 0; s < 5; s++) {
                        x0 -= dir * 100;
                        int y0 = computeTrajectory(flyingItems[i].originX, flyingItems[i].originY, v0, arc0, x0);
                        if (s < 2) {
                            screenGraphics.fillRect((x0 * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 2, 2);
                        } else {
                            screenGraphics.fillRect((x0 * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 1, 1);
                        }
                    }
                }
                int screenX = (flyingItems[i].posX * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16);
                int screenY = (flyingItems[i].posY * ((1 << 16) / 2730) >> 16) - 56;
                drawFrame(flyingItems[i].frame, screenX, screenY, 3, 0);
                if (flyingItems[i].state == 6) {
                    // Mirror copy of the collected item flying the other way
                    int offset = flyingItems[i].posX - flyingItems[i].originX;
                    int sx0 = flyingItems[i].originX - offset;
                    int sx1 = flyingItems[i].posX;
                    offset = (sx0 * ((1 << 16) / 2730) >> 16);
                    offset -= (cameraX * ((1 << 16) / 2730) >> 16);
                    drawFrame(flyingItems[i].frame, offset, screenY, 3, 0);

                    int v0 = -flyingItems[i].velocity;
                    int arc0 = flyingItems[i].arcHeight;
                    screenGraphics.setColor(0xFFF69D);
                    for (int s = 0; s < 3; s++) {
                        sx0 += dir * 80;
                        sx1 -= dir * 80;
                        int y0 = computeTrajectory(flyingItems[i].originX, flyingItems[i].originY, v0, arc0, sx0);
                        if (s < 1) {
                            screenGraphics.fillRect((sx0 * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 2, 2);
                            screenGraphics.fillRect((sx1 * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 2, 2);
                        } else {
                            screenGraphics.fillRect((sx0 * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 1, 1);
                            screenGraphics.fillRect((sx1 * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16),
                                                    (y0 * ((1 << 16) / 2730) >> 16) - 56, 1, 1);
                        }
                    }
                }
            }
        }
        if (bannerText != null) {
            int x1 = (bannerX * ((1 << 16) / 2730) >> 16) - (cameraX * ((1 << 16) / 2730) >> 16);
            int y1 = (bannerY * ((1 << 16) / 2730) >> 16) - 56;
            screenGraphics.setColor(0xFFFFCC);
            drawStyledText(0, bannerText, x1, y1, 33);
        }
    }

    // Ring buffer of (type, x, y) spawn requests; one is handled per update
    private static void enqueueSpawn(int type, int x, int y) {
        int k = queueTail;
        spawnQueue[k++] = type;
        spawnQueue[k++] = x;
        spawnQueue[k++] = y;
        if (k == 24) k = 0;
        if (k != queueHead) queueTail = k;
    }

    private static void processSpawnQueue() {
        if (queueTail != queueHead) {
            int type = spawnQueue[queueHead++];
            int x = spawnQueue[queueHead++];
            int y = spawnQueue[queueHead++];
            if (type == 1) {
                spawnBonusItem(x, y);
            } else if (type == 2) {
                spawnCoin(x, y);
            } else if (type == 3) {
                spawnPowerUp(x, y);
            }
            if (queueHead == 24) queueHead = 0;
        }
    }

    /**
     * One pooled flying item. kind is 0..18 or -1, state 6 means collected and bursting. Positions
     * are world units, and velocity and arcHeight are scaled by 64. nextFrameTime is the gameTime
     * of the next animation step.
     */
    static final class FlyingItem {
        public int kind;
        public int frame;
        public int state;
        public int posX;
        public int posY;
        public int originX;
        public int originY;
        public int velocity;
        public int arcHeight;
        public int nextFrameTime;
        public boolean active;
    }

    private static void releaseLevelTable() {
        levelTable = null;
    }

    private static void initLevelData() {
        secondListCount = 0;
        levelMap = null;
        pathPoints = null;
        itemWeights = new int[19];
        itemPoints = new int[19];
        enabledColors = new byte[12];
        itemEnabled = new byte[19];
        if (levelTable == null) {
            levelTable = loadShortBlock(0, 62, 868, null);
        }
    }

    private static void freeLevelData() {
        freeLevelMap();
        itemEnabled = null;
        enabledColors = null;
        itemWeights = null;
        itemPoints = null;
    }

    /**
     * This must run after initLevelData, which allocates the arrays and loads levelTable. Entries
     * 0–13 of itemPoints keep the zeros of that fresh array.
     */
    private static void resetLevelDefaults() {
        int colorLimit;
        if ((colorLimit = 4 + (difficulty - 1)) > 7) {
            colorLimit = 7;
        }
        for (int i = 0; i < 12; i++) {
            int disabled = 0;
            if (i >= colorLimit) {
                disabled = 1;
            }
            enabledColors[i] = (byte) (1 - disabled);
        }
        removalGoal = 60 + 20 * level + (difficulty - 1) * 80;
        repeatColorChance = 225;
        launchGroupSize = 20;
        launchSpeed = 200;
        dangerSpeed = 40;
        criticalSpeed = 20;
        endSpeed = 5;
        warningPercent = 154;
        dangerPercent = 51;
        criticalPercent = 154;
        itemWeights[0] = levelTable[0];
        itemWeights[1] = levelTable[1];
        itemWeights[2] = levelTable[2];
        itemWeights[3] = levelTable[3];
        itemWeights[4] = levelTable[4];
        itemWeights[5] = levelTable[5];
        itemWeights[6] = levelTable[6];
        itemWeights[7] = 0;
        itemWeights[8] = 0;
        itemWeights[9] = 0;
        itemWeights[10] = 0;
        itemWeights[11] = 0;
        itemWeights[12] = 0;
        itemWeights[13] = levelTable[7];
        itemWeights[14] = levelTable[8];
        itemWeights[15] = levelTable[9];
        itemWeights[16] = levelTable[10];
        itemWeights[17] = levelTable[11];
        itemWeights[18] = levelTable[12];
        itemPoints[14] = 250;
        itemPoints[15] = 1000;
        itemPoints[16] = 2000;
        itemPoints[17] = 3000;
        itemPoints[18] = 4000;
        for (int i = 0; i < 19; i++) {
            int disabled = 0;
            if (i >= 14) {
                disabled = 1;
            }
            itemEnabled[i] = (byte) (1 - disabled);
        }
        itemEnabled[15] = 1;
        itemEnabled[16] = 1;
        if (difficulty > 1) {
            itemEnabled[17] = 1;
        }
        if (difficulty > 2) {
            itemEnabled[18] = 1;
        }
    }

    private static void freeLevelMap() {
        if (levelMap != null) {
            levelMap = null;
        }
        if (pathPoints != null) {
            pathPoints = null;
        }
        System.gc();
    }

    private static boolean loadLevel() {
        if (level > 10) {
            difficulty++;
            level = 1;
        }
        if (difficulty > 3) {
            return false;
        }
        short[] path = null;
        int levelIndex = (difficulty - 1) * 10 + level;
        freeLevelMap();
        resetLevelDefaults();
        try {
            levelMap = loadByteBlock(resourceTable[66 + (3 + (levelIndex - 1) * 2) * 3], resourceTable[66 + ((3 + (levelIndex - 1) * 2) * 3 + 1)],
                    resourceTable[66 + ((3 + (levelIndex - 1) * 2) * 3 + 2)], null);
            path = loadShortBlock(resourceTable[66 + (4 + (levelIndex - 1) * 2) * 3], resourceTable[66 + ((4 + (levelIndex - 1) * 2) * 3 + 1)],
                    resourceTable[66 + ((4 + (levelIndex - 1) * 2) * 3 + 2)], null);
            // each level has 14 parameters in the table
            int offset = levelIndex * 14;
            short colorCount;
            if ((colorCount = levelTable[offset++]) > 7) {
                colorCount = 7;
            }
            for (int i = 0; i < colorCount; i++) {
                enabledColors[i] = 1;
            }
            repeatColorChance = levelTable[offset++];
            removalGoal = levelTable[offset++];
            launchGroupSize = levelTable[offset++];
            launchSpeed = levelTable[offset++];
            dangerSpeed = levelTable[offset++];
            criticalSpeed = levelTable[offset++];
            endSpeed = levelTable[offset++];
            warningPercent = levelTable[offset++];
            dangerPercent = levelTable[offset++];
            criticalPercent = levelTable[offset++];
            setBounds(levelTable[offset], levelTable[offset + 1]);
            offset += 2;
            setStartColumn(levelTable[offset]);
        } catch (Exception e) {}
        pathLength = 0;
        pathPointCount = path.length >> 1;
        pathPoints = new int[pathPointCount << 1];
        for (int i = 0; i < pathPointCount << 1; i++) {
            pathPoints[i] = path[i] << 6;
        }
        for (int i = 0; i < pathPointCount - 1; i++) {
            pathLength += approxDistance(pathPoints[i << 1], pathPoints[(i << 1) + 1], pathPoints[i + 1 << 1], pathPoints[(i + 1 << 1) + 1]);
        }
        dangerDepth = warningPercent * pathLength >> 8;
        dangerDistance = dangerPercent * pathLength >> 8;
        criticalDistance = criticalPercent * pathLength >> 8;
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
        currentPiece = new Unit();
        nextPiece = new Unit();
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
        if (difficulty == 3) {
            shadowFrame = 247;
            return;
        }
        if (difficulty == 2) {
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
        if (currentPiece.state != 6) {
            currentPiece.state = 6;
            currentPiece.nextFrameTime = gameTime + 133;
            currentPiece.frame = 39;
        }
    }

    private static void firePiece() {
        if (pieceReady) {
            switch (currentPiece.kind) {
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
            respawnTime = gameTime + 400;
        }
    }

    private static void swapPieces() {
        if (pieceReady) {
            int nextType = nextPiece.kind;
            setNextPiece(currentPiece.kind);
            setCurrentPiece(nextType);
        }
    }

    private static void setCurrentPiece(int type) {
        currentPiece.kind = type;
        switch (currentPiece.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                currentPiece.frame = 3 + currentPiece.kind;
                currentPiece.nextFrameTime = 0;
                return;
            case 8:
                currentPiece.frame = 129;
                currentPiece.nextFrameTime = gameTime + 100;
                return;
            case 9:
                currentPiece.frame = 135;
                currentPiece.nextFrameTime = gameTime + 100;
                return;
            case 10:
                currentPiece.frame = 123;
                currentPiece.nextFrameTime = gameTime + 100;
                return;
            default:
                currentPiece.frame = 3;
                currentPiece.nextFrameTime = 0;
                return;
        }
    }

    private static void setNextPiece(int type) {
        nextPiece.kind = type;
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
        // A nextFrameTime of 0 marks a piece that does not animate. Plain colors are set up that
        // way in setCurrentPiece.
        if (currentPiece.nextFrameTime != 0 && gameTime > currentPiece.nextFrameTime) {
            if (currentPiece.state == 6) {
                if (currentPiece.frame >= 39 && currentPiece.frame < 41) {
                    currentPiece.frame++;
                    currentPiece.nextFrameTime = gameTime + 133;
                } else {
                    pieceReady = false;
                    pieceFlying = false;
                    currentPiece.state = 0;
                }
            } else if (currentPiece.kind == 10) {
                if (currentPiece.frame == 128) {
                    currentPiece.frame = 123;
                } else {
                    currentPiece.frame++;
                }
            } else if (currentPiece.kind == 8) {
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
            } else if (currentPiece.kind == 9) {
                if (currentPiece.frame == 140) {
                    currentPiece.frame = 135;
                } else {
                    currentPiece.frame++;
                }
            }
            if (isExploding() && currentPiece.state != 6) {
                currentPiece.nextFrameTime = gameTime + 75;
            } else {
                currentPiece.nextFrameTime = gameTime + 100;
            }
        }
        if (debrisFrameStep != 0 && gameTime > debrisNextFrameTime) {
            debrisNextFrameTime = gameTime + 100;
            debrisFrame += debrisFrameStep;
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
        // Colors are never swapped mid-flight or while launcherState is 2.
        if (!pieceFlying && launcherState != 2) {
            // replace pieces whose color is no longer on the board
            for (int i = 0; i < 2; i++) {
                if (colorCounts[currentPiece.kind] == 0) {
                    setCurrentPiece(nextPiece.kind);
                    setNextPiece(chooseColor(false));
                }
                if (colorCounts[nextPiece.kind] == 0) {
                    setNextPiece(chooseColor(false));
                }
            }
            return;
        }
    }

    private static int chooseColor(boolean ignoreSmart) {
        if (!ignoreSmart && alertActive) {
            return chooseSmartColor();
        }
        int total = 0;
        for (int color = 0; color <= 6; color++) {
            if (colorCounts[color] > 0) {
                total += 1000;
            }
        }
        if (total == 0) {
            if (removedCount >= removalGoal) {
                return currentPiece.kind;
            }
            return pickRandomColor();
        }
        int roll = nextPositiveRandom() % total;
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
        targetColumn = findFurthestLane();
        if (targetColumn < 0) {
            return chooseColor(true);
        }
        for (int i = 0; i < 12; i++) {
            colorWeights[i] = 0;
        }
        int count = 0;
        for (int node = laneHeads[targetColumn]; node >= 0; node = units[node].nextIndex) {
            count++;
        }
        int skip;
        if ((skip = count - 6) < 0) {
            skip = 0;
        }
        // later pieces in the chain weigh more
        int weight = 1;
        for (int node = laneHeads[targetColumn]; node >= 0; node = units[node].nextIndex) {
            if (units[node].kind >= 0 && units[node].kind <= 6 && weight >= skip) {
                colorWeights[units[node].kind] += weight;
            }
            weight++;
        }
        int total = 1;
        for (int color = 0; color <= 6; color++) {
            if (colorWeights[color] > 0) {
                total += 100 * colorWeights[color];
            }
        }
        int roll = nextPositiveRandom() % total;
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
        int stepX = (x2 - x1) / segments;
        int stepY = (y2 - y1) / segments;
        int lastX = x1;
        int lastY = y1;
        for (int i = 1; i < segments; i++) {
            int pointX = x1 + i * stepX + nextPositiveRandom() % jitter - (jitter >> 1);
            int pointY = y1 + i * stepY + nextPositiveRandom() % jitter - (jitter >> 1);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(lastX, lastY, pointX, pointY);
            if (glow) {
                screenGraphics.setColor(51151);
                screenGraphics.drawLine(lastX - 1, lastY, pointX - 1, pointY);
                screenGraphics.drawLine(lastX + 1, lastY, pointX + 1, pointY);
            }
            lastX = pointX;
            lastY = pointY;
        }
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(lastX, lastY, x2, y2);
        if (glow) {
            screenGraphics.setColor(51151);
            screenGraphics.drawLine(lastX - 1, lastY, x2 - 1, y2);
            screenGraphics.drawLine(lastX + 1, lastY, x2 + 1, y2);
        }
    }

    private static void drawPieces() {
        if (pieceFlying) {
            if (currentPiece.kind == 9) {
                int x = (launcherX * 24 >> 16) - (cameraX * 24 >> 16);
                x--;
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
                    drawFrame(currentPiece.frame, x, y, 3, 0);
                } else {
                    drawFrame(shadowFrame, x + 4 - 1, y + 4 - 1, 33, 0);
                    drawFrame(currentPiece.frame, x, y, 33, 0);
                    int step;
                    // spinning overlay, mirrored for the second half of the cycle
                    if ((step = (launcherY - currentPiece.y) % 42909 * 15 / 42909) <= 7) {
                        drawFrame(248 + step, x, y, 33, 0);
                    } else {
                        drawFrame(263 - step - 1, x, y, 33, 5);
                    }
                }
            }
        } else if (pieceReady) {
            int x = (launcherX * 24 >> 16) - (cameraX * 24 >> 16);
            int y = (currentPiece.y * 24 >> 16) - 56;
            drawFrame(currentPiece.frame, x, y, 33, 0);
            if (currentPiece.state != 6) {
                drawFrame(nextPiece.frame, x, 204, 33, 0);
            }
        }
        if (gameTime < explosionStartTime + 2000) {
            for (int i = 0; i < 8; i++) {
                // The x velocity is scaled by 1024 and applied linearly per millisecond. The y
                // position comes from computeTrajectory.
                int debrisStepX = debrisVelocities[i * 2] >> 10;
                int debrisX = explosionX + (gameTime - explosionStartTime) * debrisStepX;
                int debrisY = computeTrajectory(explosionX, explosionY, debrisVelocities[i * 2], debrisVelocities[i * 2 + 1], debrisX);
                int screenX = (debrisX * 24 >> 16) - (cameraX * 24 >> 16);
                drawFrame(debrisFrame, screenX, (debrisY * 24 >> 16) - 56, 3, 0);
            }
            return;
        }
    }

    private static void explode(int x, int y) {
        currentPiece.x = x;
        currentPiece.y = y;
        currentPiece.nextFrameTime = gameTime + 75;
        currentPiece.frame = 89;
        debrisNextFrameTime = gameTime + 100;
        explosionStartTime = gameTime;
        debrisFrameStep = 1;
        debrisFrame = 94;
        explosionX = x;
        explosionY = y;
        for (int i = 0; i < 8; i++) {
            int velocityX = 32768 + nextPositiveRandom() % 262144;
            int velocityY = 32768 + nextPositiveRandom() % 262144;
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
        introTitleWidth = 8 + getTextWidth(1024, strings[46]);
    }

    private static void showLevelIntro(boolean selecting) {
        levelSelectMode = selecting;
        selectedLevel = level + 10 * (difficulty - 1);
        changeSelectedLevel(0);
        if (selectedLevel > unlockedLevels && unlockedLevels <= 30) {
            saveUnlockedLevels(selectedLevel);
        }
        if (unlockedLevels == 0) {
            saveUnlockedLevels(1);
        }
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
            name = strings[48 + selectedLevel - 1];
        }
        layoutText(1024, name, 176, 220, true);
        if (selectedLevel > 30) {
            levelTitle = strings[78];
            return;
        }
        int worldNumber = 1;
        int stageNumber = 1;
        if (selectedLevel > 0) {
            worldNumber = (selectedLevel + 9) / 10;
            stageNumber = 1 + (selectedLevel - 1) % 10;
        }
        levelTitle = replaceMarker(strings[45], new StringBuffer().append(worldNumber).toString(), 1);
        levelTitle = replaceMarker(levelTitle, new StringBuffer().append(stageNumber).toString(), 2);
    }

    private static void drawLevelIntro() {
        getFontHeight(1024);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 220);
        screenGraphics.setColor(16777215);
        drawStyledText(0, new StringBuffer().append(strings[27]).append("...").toString(), 1, 220, 36);
        drawTitleBar(levelTitle, introTitleWidth, 55, true);
        paintColor = 4609658;
        screenGraphics.setColor(16777164);
        drawTextLines(1024, 0, 87, 0);
        if (levelSelectMode) {
            drawArrows();
            drawSoftKeys(13, 14);
        }
    }

    /**
     * The level chooser's left and right arrows, in the soft-key row, for the levels that can be
     * reached from the selected one.
     */
    private static void drawArrows() {
        drawSideArrows(selectedLevel > 1, selectedLevel < unlockedLevels);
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
        messageStartTime = clockTime;
        if (duration > 0) {
            messageEndTime = clockTime + duration;
        } else {
            messageEndTime = duration;
        }
        messageText = strings[id];
        if (id == 92) {
            layoutText(0, messageText, 154, 225280, true);
            return;
        }
        if (id == 79) {
            int boxBottom = 208 - getFontHeight(1024) - 2;
            statsText = replaceMarker(replaceMarker(replaceMarker(replaceMarker(replaceMarker(replaceMarker(strings[91], new StringBuffer().append(difficulty).toString(), 1),
                    new StringBuffer().append(level).toString(), 2), new StringBuffer().append(sessionScore).toString(), 3),
                    new StringBuffer().append(statShots).toString(), 4), new StringBuffer().append(maxCombo).toString(), 5),
                    new StringBuffer().append(biggestMerge).toString(), 6);
            statsLinesShown = 0;
            nextStatsLineTime = clockTime + 600 + 300;
            layoutTextBox(0, statsText, 0, 19, 176, boxBottom - 19, 13, 6, 15, true);
            int rowHeight = getFontHeight(0);
            statsLineCount = (boxHeight - rowHeight) / rowHeight;
            if (statsLineCount > 6) {
                statsLineCount = 6;
            }
            if (statsLineCount < 2) {
                statsLineCount = 0;
            }
            if (statsLineCount > 0) {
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
        // A zero end time expires on the first check after clockTime passes 0.
        if (messageEndTime >= 0 && clockTime > messageEndTime) {
            expired = true;
        }
        return expired;
    }

    private static void advanceStats() {
        if (clockTime > nextStatsLineTime && statsLinesShown < statsLineCount - 2) {
            statsLinesShown++;
            nextStatsLineTime = clockTime + 300;
            if (statsLinesShown == statsLineCount - 2) {
                playSound(28, 1);
            } else if (statsLinesShown == statsLineCount - 3) {
                playSound(27, 1);
            } else if (statsLinesShown == statsLineCount - 4) {
                playSound(26, 1);
            } else {
                playSound(25, 1);
            }
            // Reaching statsLineCount - 2 jumps straight to statsLineCount - 1, which makes the guard above
            // false, so the final cue (sound 28) plays once and the hint stops advancing.
            if (statsLinesShown == statsLineCount - 2) {
                statsLinesShown++;
            }
        }
    }

    private static void drawMessage() {
        if (messageText != null) {
            if (messageId == 92) {
                int barY = 55;
                if (clockTime - messageStartTime > 3000) {
                    barY = 55 - (clockTime - messageStartTime - 3000) * 165 / 3000;
                }
                paintColor = 0;
                screenGraphics.setColor(16772570);
                drawTextLines(0, 11, barY, 0);
                return;
            }
            if (messageId == 79 && statsLineCount != 0) {
                int boxLeft = boxX;
                int boxTop = boxY;
                int boxW = boxWidth;
                int boxH = boxHeight;
                drawTitleBar(messageText, boxW + 8, boxTop - 19, true);
                if (messageStartTime + 600 > clockTime) {
                    boxH = boxH * (clockTime - messageStartTime) / 600;
                }
                screenGraphics.setColor(2578572);
                screenGraphics.fillRect(boxLeft, boxTop, boxW, boxH);
                boxTop -= 2;
                boxH += 4;
                setClipRect(0, boxTop + 1, 176, 220 - boxTop);
                screenGraphics.setColor(9133628);
                screenGraphics.drawRect(boxLeft, boxTop, boxW - 1, boxH - 1);
                screenGraphics.setColor(12610593);
                screenGraphics.drawRect(boxLeft + 1, boxTop, boxW - 3, boxH - 2);
                screenGraphics.setColor(16753987);
                screenGraphics.drawRect(boxLeft + 2, boxTop, boxW - 5, boxH - 3);
                screenGraphics.setColor(9133628);
                screenGraphics.drawRect(boxLeft + 3, boxTop, boxW - 7, boxH - 4);
                setClipRect(0, 0, 176, 220);
                screenGraphics.setColor(16772570);
                if (messageStartTime + 600 < clockTime) {
                    int textBottom;
                    int textY = (textBottom = boxTop + boxH) + (208 - textBottom - getFontHeight(1024) >> 1);
                    screenGraphics.setColor(16772570);
                    paintColor = 4609658;
                    drawStyledText(1024, strings[42], 88, textY, 17);
                    setClipRect(boxX + 3, boxY, boxW - 6, boxH - 3);
                    int lineH = getFontHeight(0);
                    // Centres statsLineCount + 1 line heights vertically in the box.
                    int lineY = boxY + (boxH - (statsLineCount + 1) * lineH >> 1);
                    String line = "";
                    int lineStart = 1;
                    int len = statsText.length();
                    int skipped = 0;
                    int shown = 0;
                    // Reveal the hint text line by line; empty lines add half a line of spacing
                    while (shown <= statsLinesShown) {
                        for (int idx = lineStart; idx < len; idx++) {
                            if (statsText.charAt(idx) == '\n' || idx == len - 1) {
                                line = statsText.substring(lineStart, idx);
                                lineStart = idx + 1;
                                break;
                            }
                        }
                        // Draws a line only once enough leading lines have been passed: with
                        // statsLineCount 3, 4 or 5 the first 1, 2 or 3 lines are passed over, with 2
                        // the first 4, and with any other count none. A blank line that is drawn
                        // adds half a line of space and leaves the skip count unchanged.
                        if (skipped >= 4 || statsLineCount != 2 && (statsLineCount != 3 || skipped < 1) && (statsLineCount != 4 || skipped < 2) && (statsLineCount != 5 || skipped < 3)) {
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
            drawTitleBar(messageText, 0, 73, true);
        }
    }

    private static void initLayout() {
        backgroundFrame = 460;
        cornerFrameBase = 456;
        overlayFrameBase = 446;
        tileFrameBase = 382;
        gameTime = 0;
        frameDelta = 0;
        resetLoading();
        releaseLevelTable();
        gameAssetsLoaded = false;
        gameSoundsLoaded = false;
        frameGroup4Loaded = false;
        state = 0;
        unlockedLevels = settings[4];
        if (unlockedLevels < 0) {
            unlockedLevels = 0;
        }
        byte levelByte;
        if ((levelByte = settings[3]) == 0) {
            settings[6] = 1;
        }
        if (levelByte < 1) {
            levelByte = 1;
        }
        if (levelByte > 30) {
            levelByte = 30;
        }
        loadedDifficulty = -1;
        difficulty = (levelByte + 9) / 10;
        level = 1 + (levelByte - 1) % 10;
        initUnits();
        resetStats();
        cameraMin = 0;
        cameraMax = 502443;
        if (cameraMin > 251222) {
            cameraMin = 251222;
            cameraMax = 251222;
        }
    }

    /**
     * Nothing to prepare at start-up: the unit pool is created by initEnemies when a run starts.
     */
    private static void initUnits() {
    }

    private static void resetStats() {
        alertFrame = 0;
        alertFrameTime = 0;
        levelCoins = 0;
        coinCount = 0;
        bonusCount = 0;
        totalShots = 0;
        statShots = 0;
        maxCombo = 0;
        biggestMerge = 0;
        livesLeft = 2;
        score = 0;
        removedCount = 0;
        waveCount = 0;
        alertActive = false;
        pieceFlying = false;
        nextStateTime = 0;
        reachedEnd = false;
        dangerPercent = 0;
        warningPercent = 0;
        specialLane = -1;
        scorePanelY = 0;
        scorePanelTimer = 0;
        hideScorePanel = false;
        scorePanelStep = 0;
        gameTime = 0;
        frameDelta = 0;
    }

    private static void loadGameAssets() {
        loadStringGroup(2);
        loadFrameGroup(1);
        gameAssetsLoaded = true;
    }

    private static void loadGameSounds() {
        loadSoundGroup(1);
        gameSoundsLoaded = true;
    }

    private static void applyLevelTheme() {
        if (difficulty != loadedDifficulty) {
            progress = 0;
            if (!gameAssetsLoaded) {
                loadGameAssets();
            }
            if (!gameSoundsLoaded) {
                loadGameSounds();
            }
            if (!frameGroup4Loaded) {
                loadFrameGroup(4);
                frameGroup4Loaded = true;
            }
            if (difficulty == 3) {
                backgroundFrame = 245;
                cornerFrameBase = 241;
                overlayFrameBase = 231;
                tileFrameBase = 167;
                loadFrameGroup(3);
            } else if (difficulty == 2) {
                backgroundFrame = 379;
                cornerFrameBase = 375;
                overlayFrameBase = 365;
                tileFrameBase = 301;
                loadFrameGroup(5);
            } else if (difficulty == 1) {
                backgroundFrame = 460;
                cornerFrameBase = 456;
                overlayFrameBase = 446;
                tileFrameBase = 382;
                loadFrameGroup(6);
            }
            loadedDifficulty = difficulty;
            initGameState();
            updateShadowFrame();
        }
        progress = -1;
    }

    private static void saveGame(int levelNum, int levelIndex) {
        settings[5] = 1;
        try {
            settings[3] = (byte) ((levelNum - 1) * 10 + levelIndex);
            saveOptions();
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
            // Fields must be read back in this same order (difficulty, stage, score, livesLeft,
            // coinCount) by loadGame.
            recordWriter.writeInt(levelNum + (levelIndex - 1) / 10);
            recordWriter.writeInt(1 + (levelIndex - 1) % 10);
            recordWriter.writeInt(score);
            recordWriter.writeInt(livesLeft);
            recordWriter.writeInt(coinCount);
            byte[] recordBytes = recordBuffer.toByteArray();
            recordBuffer = null;
            recordWriter = null;
            writeRecord("savegame", recordBytes);
        } catch (Exception ex) {
        }
        updateContinueItem();
    }

    private static boolean loadGame() {
        byte[] recordBytes;
        if ((recordBytes = readRecord("savegame")) != null) {
            try {
                recordInput = new ByteArrayInputStream(recordBytes);
                recordReader = new DataInputStream(recordInput);
                difficulty = recordReader.readInt();
                level = recordReader.readInt();
                score = recordReader.readInt();
                livesLeft = recordReader.readInt();
                coinCount = recordReader.readInt();
                recordInput = null;
                recordReader = null;
                return true;
            } catch (Exception ex) {
            }
        }
        resetStats();
        return false;
    }

    private static void clearSaveFlag() {
        settings[5] = 0;
        updateContinueItem();
        saveOptions();
    }

    private static void saveUnlockedLevels(int levelValue) {
        settings[4] = (byte) levelValue;
        unlockedLevels = levelValue;
        updateResetProgressItem();
        saveOptions();
    }

    private static void startRun() {
        setState(0);
        cameraX = 251222;
        scrollOffset = frameTimer;
        gameTime = 0;
        frameDelta = 0;
        gameOverFlag = false;
        screenDirty = true;
        nextStateTime = 0;
        clearMessage();
        initItems();
        initPieces();
        initParticles();
        initEnemies();
        resetGame();
        initHud();
        initLevelData();
        if (difficulty != loadedDifficulty) {
            applyLevelTheme();
        }
        setState(9);
    }

    /**
     * Nothing to prepare: the HUD is drawn in full on the first frame, as startRun sets
     * screenDirty.
     */
    private static void initHud() {
    }

    private static void endRun() {
        freePieces();
        releaseItems();
        releaseParticles();
        freeLevelData();
        loadedDifficulty = -1;
    }

    private static void markGameOver() {
        gameOverFlag = true;
    }

    private static void handleKeyPress(int keys) {
        if (state == 2) {
            if (matchKey(keys, 262163)) {
                firePiece();
            }
            if (matchKey(keys, 131095)) {
                swapPieces();
            }
            if (matchKey(keys, 43)) {
                exitGame();
            }
            return;
        }
        if (state == 5) {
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
        // Steering moves launcherX by 5460 per key, only in states 2 and 7 and only while
        // steering is not locked.
        if ((state == 2 || state == 7) && !steering) {
            if (matchKey(keys, 131087)) {
                launcherX -= 5460;
            }
            if (matchKey(keys, 131089)) {
                launcherX += 5460;
            }
        }
    }

    private static void setNextState(int nextStateId, int delay) {
        // The deadline is relative to gameTime. A deadline that lands exactly on 0 reads as "none
        // pending" and never fires.
        nextStateTime = gameTime + delay;
        nextState = nextStateId;
    }

    private static void setState(int stateId) {
        if (state == stateId) {
            return;
        }
        switch (stateId) {
            case 1:
                slideInEnd = gameTime + 500;
                stopAllSounds();
                menuMusicStarted = false;
                stateStart = gameTime;
                justEntered = true;
                break;
            case 3:
                showMessage(80, 10000);
                // Sets speed 500 on every live unit. Assumes units holds at least 120 entries.
                for (int i = 0; i < 120; i++) {
                    if (units[i].active) {
                        units[i].speed = 500;
                    }
                }
                livesLeft--;
                hudDirty = true;
                resetParticleTimers();
                disarmLauncher();
                alertActive = false;
                break;
            case 4:
                resetEnemies();
                specialLane = -1;
                disarmLauncher();
                alertActive = false;
                hideScorePanel = false;
                cameraFollowing = false;
                break;
            case 5:
                showMessage(79, 3000);
                resetParticleTimers();
                resetEnemies();
                stopAllSounds();
                break;
            case 6:
                showMessage(81, 3000);
                disarmLauncher();
                clearSaveFlag();
                break;
            case 7:
                settings[3] = 1;
                saveOptions();
                setNextState(11, 20000);
                showMessage(92, 6000);
                clearSaveFlag();
                selectedLevel = 1;
                difficulty = 1;
                level = 1;
                nextCheck = gameTime + 2000;
                cameraMin = 0;
                cameraMax = 0;
                minX = 0;
                maxX = cameraX + 633360;
                launcherX = maxX;
                moving = true;
                launcherFrame = 149;
                sessionScore = 0;
                cameraFollowing = false;
                break;
            case 8:
            case 10:
                resetEnemies();
                slideEnd = gameTime + 500;
                break;
            case 9:
                showLevelIntro(false);
                break;
            case 11:
                slideEnd = gameTime + 3000;
                spawnParticle(cameraX + 240240, 453218, sessionScore, 3000, 93);
                break;
            default:
                break;
        }
        state = stateId;
    }

    private static boolean advanceState() {
        frameDelta = timerDiff;
        // Caps the step at 250 ms so a stall cannot jump timers ahead. A 1 s pause advances
        // gameTime by only 250.
        if (frameDelta > 250) {
            frameDelta = 250;
        }
        gameTime += frameDelta;
        if (gameOverFlag) {
            return false;
        }
        needsRepaint = true;
        // A nextStateTime of 0 means nothing is pending, so the scheduled state fires on the first
        // frame after its deadline and the timer is then cleared.
        if (nextStateTime != 0 && gameTime > nextStateTime) {
            setState(nextState);
            nextStateTime = 0;
        }
        switch (state) {
            case 1:
                if (gameTime > slideInEnd) {
                    setState(2);
                }
                break;
            case 2:
                updateAutoLaunch();
                updateLanes();
                updatePlayerPosition();
                updatePieces();
                applyParticleDrift();
                updateScorePanel();
                updateItems();
                updateVanishingUnits();
                updateShot();
                advanceAnimFrame(alertActive);
                if (justEntered && gameTime - stateStart > -1) {
                    justEntered = false;
                }
                break;
            case 3: {
                boolean wasEmpty = allLanesEmpty();
                updateLanes();
                updateShot();
                updatePieces();
                applyParticleDrift();
                updateItems();
                updateVanishingUnits();
                advanceAnimFrame(true);
                if (!wasEmpty && allLanesEmpty()) {
                    messageEndTime = gameTime + 1500;
                    break;
                }
                if (isMessageExpired()) {
                    // livesLeft was decremented on entering state 3. Starting from 2, the third death
                    // leads to state 6.
                    if (livesLeft < 0) {
                        setState(6);
                        break;
                    }
                    restartLevel();
                    setState(2);
                }
                break;
            }
            case 4: {
                updateLanes();
                updatePlayerPosition();
                updatePieces();
                updateItems();
                applyParticleDrift();
                updateVanishingUnits();
                int unitIndex;
                // Scores only while the unit is still live (speed non-zero) and past catchLine.
                // Zeroing the speed and clearing the slot below prevents a second award.
                if (specialLane >= 0 && (unitIndex = laneHeads[specialLane]) >= 0 && units[unitIndex].trackPos < catchLine && units[unitIndex].speed != 0) {
                    // Worked example: a gap of 273060 between pathLength and catchLine gives 500
                    // points.
                    int points = 50 * (pathLength - catchLine) / 27306;
                    spawnParticle(units[unitIndex].x, units[unitIndex].y, points, 1400, 93);
                    score += points;
                    sessionScore += points;
                    units[unitIndex].speed = 0;
                    removeHead(specialLane);
                    laneHeads[specialLane] = -1;
                    setNextState(5, 1500);
                    stopAllSounds();
                    playSound(1, 1);
                }
                break;
            }
            case 5:
                if (isMessageExpired()) {
                    saveGame(difficulty, level + 1);
                    setState(10);
                }
                updatePieces();
                applyParticleDrift();
                updateVanishingUnits();
                updatePlayerPosition();
                advanceStats();
                break;
            case 6:
                updatePieces();
                if (isMessageExpired()) {
                    setState(8);
                }
                break;
            case 7:
                applyParticleDrift();
                updatePlayerPosition();
                updateItems();
                if (gameTime > nextCheck) {
                    if (nextStateTime > gameTime + 1500) {
                        queueBonusItem(0, 0);
                        queueCoin(0, 0);
                    }
                    nextCheck = gameTime + 500;
                    maxX = cameraX + 480480;
                    if (launcherX > maxX) {
                        moving = false;
                    }
                }
                // The camera is left alone while it is within maxX and either still moving or
                // already back within 240240 of cameraX. Otherwise it backs off 200 units per
                // ms, up to 50000 per capped frame.
                if (launcherX <= maxX && (moving || launcherX <= cameraX + 240240)) {
                    break;
                }
                launcherX -= frameDelta * 200;
                break;
            case 8:
                if (gameTime > slideEnd) {
                    gameOverFlag = true;
                    submitHighScore(score);
                    resetStats();
                }
                break;
            case 9:
                if (!isIntroRunning()) {
                    startLevel();
                }
                break;
            case 10:
                if (gameTime > slideEnd) {
                    level++;
                    setState(9);
                }
                break;
            case 11:
                applyParticleDrift();
                updatePlayerPosition();
                updateItems();
                if (gameTime > slideEnd) {
                    gameOverFlag = true;
                    submitHighScore(score);
                    resetStats();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static void updateShot() {
        if (!isExploding()) {
            if (pieceFlying) {
                int oldY = currentPiece.y;
                int rate = 500;
                if (launcherState == 1) {
                    rate = 750;
                    if (gameTime >= boostEndTime) {
                        launcherState = 0;
                    }
                } else if (currentPiece.kind == 4) {
                    rate = 750;
                }
                // Worked example: a 40 ms frame at rate 500 moves the shot up by 20000. The boost
                // frame on which boostEndTime is reached still moves at 750.
                int delta = frameDelta * rate;
                currentPiece.y -= delta;
                // Without a hit the flags clear once the shot passes y < 0; after a hit they clear
                // at once.
                if (checkShotHit(oldY) == 0) {
                    if (currentPiece.y < 0) {
                        clearPieceFlags();
                    }
                } else {
                    clearPieceFlags();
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
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                drawHud();
                break;
            case 7:
            case 11:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                drawLauncher();
                drawItems();
                drawParticles();
                drawMessage();
                break;
            case 9:
                drawLevelIntro();
                break;
            default:
                drawScrollingTiles();
                drawUnits();
                drawOverlayIcons();
                drawUnitsAlt();
                drawPlayer();
                drawLauncher();
                drawPieces();
                drawItems();
                drawParticles();
                drawHud();
                drawScore();
                drawMessage();
                break;
        }
        screenDirty = false;
    }

    // Octagonal approximation of the distance between two points
    private static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x2 > x1 ? x2 - x1 : x1 - x2;
        int dy = y2 > y1 ? y2 - y1 : y1 - y2;
        int small = dx < dy ? dx : dy;
        int big = dx < dy ? dy : dx;
        int dist = small * 441 + big * 1007;
        if (big < small << 4) {
            dist -= big * 40;
        }
        return dist >> 10;
    }

    // Slides the score panel between offset 0 (shown) and -10 (hidden)
    private static void updateScorePanel() {
        scorePanelY += scorePanelStep;
        if (scorePanelY == 0 || scorePanelY == -10) {
            scorePanelStep = 0;
        }
        if (gameTime > scorePanelTimer) {
            if (!hideScorePanel && scorePanelY == -10) {
                scorePanelStep = 1;
                scorePanelTimer = gameTime + 7000;
                return;
            }
            if (hideScorePanel && scorePanelY == 0) {
                scorePanelStep = -1;
                scorePanelTimer = gameTime + 7000;
                return;
            }
            scorePanelTimer = gameTime + 437;
            hideScorePanel = false;
        }
    }

    private static void drawScore() {
        if ((state == 2 || state == 4 || state == 5 || state == 3) && scorePanelY > -10) {
            drawFrame(108, 88, scorePanelY, 17, 0);
            drawNumber(score, 88, scorePanelY + 8, 33, 98, 1);
        }
    }

    private static void drawHud() {
        hudDirty |= screenDirty;
        setClipRect(0, 0, 176, 220);
        int slideOffset;
        if (state == 1) {
            // The slide is 12 px over 500 ms, clamped at 0; with 250 ms left the offset is 6.
            // States 8 and 10 slide the other way.
            if ((slideOffset = 12 * (slideInEnd - gameTime) / 500) < 0) {
                slideOffset = 0;
            }
            hudDirty = true;
        } else if (state != 8 && state != 10) {
            slideOffset = 0;
        } else {
            int off;
            if ((off = 12 * (slideEnd - gameTime) / 500) < 0) {
                off = 0;
            }
            slideOffset = 12 - off;
            hudDirty = true;
        }

        if (hudDirty) {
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
            int numShift = level >= 10 ? 0 : 2;
            drawNumber(difficulty, 5 + numShift, numY, 6, 98, 0);

            screenGraphics.setColor(14281727);
            screenGraphics.fillRect(10 + numShift, numY, 4, 1);

            drawNumber(level, 15 + numShift, numY, 6, 98, 0);
            drawFrame(122, 29, numY, 6, 0);

            int gems = 0;
            if (livesLeft > 0) {
                gems = livesLeft;
            }

            drawNumber(gems, 38, numY, 6, 98, 0);
            drawFrame(121, 52, numY, 6, 0);
            // Only coinCount % 20 is shown, 0..19.
            drawNumber(coinCount % 20, 63, numY, 6, 98, 0);

            // Removal progress bar
            barStart = 77;
            drawFrame(119, 171, 208 + slideOffset, 24, 0);
            int hudY = 211 + slideOffset;
            int barWidth = 156 - barStart;

            // Background
            screenGraphics.setColor(5263456);
            screenGraphics.fillRect(barStart, hudY, barWidth, 6);

            // Border
            screenGraphics.setColor(8421520);
            drawHLine(barStart + 1, hudY, barStart + barWidth - 1);
            drawHLine(barStart + 1, hudY + 6 - 1, barStart + barWidth - 1);
            drawVLine(barStart, hudY + 1, hudY + 6 - 1);
            drawVLine(barStart + barWidth - 1, hudY + 1, hudY + 6 - 1);

            // Inner border
            screenGraphics.setColor(4210768);
            drawHLine(barStart + 1, hudY + 1, barStart + barWidth - 1);

            // Fill
            int barInnerWidth = barWidth - 2;
            int barInnerX = barStart + 1;
            hudY++;
            int barBottom = hudY + 4;

            if (removedCount < removalGoal) {
                // Fill width
                int filledWidth = removedCount * barInnerWidth / removalGoal;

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
                // Full bar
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

        hudDirty = (slideOffset != 0);
    }

    private static void drawScrollingTiles() {
        // cameraX counts tiles in 16.16 fixed point; * 24 >> 16 turns it into pixels at 24 px per
        // tile. For example, cameraX 131072 (2.0 tiles) scrolls by 48 px.
        int mapScrollX = -(cameraX * 24 >> 16);
        int j = 0;
        setClipRect(0, 0, 176, 208);
        int scrollXi;
        for (scrollXi = mapScrollX; scrollXi > 0; scrollXi -= 45) {
        }
        for (int scrollYi = 0; scrollYi < 208; scrollYi += 33) {
            if (scrollYi > -33) {
                for (int scrollXi2 = scrollXi; scrollXi2 < 176; scrollXi2 += 45) {
                    if (scrollXi2 > -45) drawFrame(backgroundFrame, scrollXi2, scrollYi, 20, 0);
                }
            }
        }
        int localOffsetY = -56;
        for (int gridY = 0; gridY < 11; gridY++) {
            int localOffsetX = mapScrollX;
            if (localOffsetY > -24) {
                for (int gridX = 0; gridX < 15; gridX++) {
                    if (localOffsetX > -24 && localOffsetX < 176) {
                        int tileIndex;
                        if ((tileIndex = tileFrameBase + levelMap[gridX + j]) != tileFrameBase + 51) {
                            drawFrame(tileIndex, localOffsetX, localOffsetY, 20, 0);
                        }
                        // The low 4 bits of the second layer are the four corner borders
                        byte data;
                        if (((data = levelMap[gridX + j + 165]) & 1) != 0) drawFrame(cornerFrameBase, localOffsetX, localOffsetY + 24, 36, 0);
                        if ((data & 2) != 0) drawFrame(cornerFrameBase + 1, localOffsetX, localOffsetY, 20, 0);
                        if ((data & 4) != 0) drawFrame(cornerFrameBase + 2, localOffsetX + 24, localOffsetY + 24, 40, 0);
                        if ((data & 8) != 0) drawFrame(cornerFrameBase + 3, localOffsetX + 24, localOffsetY, 24, 0);
                    }
                    localOffsetX += 24;
                }
            }
            j += 15;
            localOffsetY += 24;
        }

        if ((blinkPhase & 1) == 1) {
            int arrowX = (launcherX * 24 >> 16) - (cameraX * 24 >> 16);
            drawFrame(23, arrowX - 32, 204, 40, 0);
            drawFrame(23, arrowX + 32, 204, 36, 0);
        }
    }

    private static void drawOverlayIcons() {
        int scrollXi = -(cameraX * 24 >> 16);
        int j = 0;
        int localOffsetY = -80;

        for (int gridY = 0; gridY < 11; gridY++) {
            localOffsetY += 24;
            int localOffsetX = scrollXi;
            for (int gridX = 0; gridX < 15; gridX++) {
                int tileIndex;
                if ((tileIndex = (levelMap[gridX + j + 165] >> 4) & 0xF) != 0) drawFrame(overlayFrameBase + tileIndex - 1, localOffsetX, localOffsetY, 20, 0);
                localOffsetX += 24;
            }
            j += 15;
        }
    }

    private static void drawPlayer() {
        byte gridY = levelMap[330];
        byte gridX = levelMap[331];
        int localOffsetX = -(cameraX * 24 >> 16) + gridX * 24;
        int localOffsetY = -56 + gridY * 24;
        int tileIndex = 151;
        switch (levelMap[332]) {
            case 0: localOffsetX -= 3; localOffsetY -= 3; break;
            case 1: tileIndex++; localOffsetX -= 3; localOffsetY -= 3; break;
            case 2: tileIndex += 2; localOffsetY -= 3; localOffsetX -= 3; break;
            default: tileIndex += 3; localOffsetY -= 3; localOffsetX -= 3; break;
        }
        drawFrame(tileIndex, localOffsetX, localOffsetY, 20, 0);
        if (alertActive) {
            // alertFrame cycles 0..6 in advanceAnimFrame, so this draws frames 45..51.
            drawFrame(45 + alertFrame, localOffsetX, localOffsetY, 20, 0);
        }
    }

    private static void drawSparks(int localOffsetX, int localOffsetY, int tileIndex, int count) {
        for (int n = 0; n < count; n++) {
            int rx = nextPositiveRandom() % 5;
            int ry = nextPositiveRandom() % 5;
            // For non-negative nextPositiveRandom values these offsets are 2..6 px; x goes right on
            // odd values, y goes down on even values.
            int offX = (rx & 1) == 1 ? 2 + rx : -2 - rx;
            int offY = (ry & 1) == 0 ? 2 + ry : -2 - ry;
            drawFrame(tileIndex, localOffsetX + offX, localOffsetY + offY, 3, 0);
        }
    }

    private static void updateAutoLaunch() {
        if (gameTime <= nextSpawnTick) return;

        if (blinkPhase >= 0 && gameTime > nextBlinkTick) {
            blinkPhase++;
            if (blinkPhase == 6) blinkPhase = -2;
            nextBlinkTick = gameTime + ((blinkPhase & 1) == 1 ? 700 : 150);
        }

        // prevLane is the lane launched before this one (0 wraps to 2). A new group launches only
        // while removedCount < removalGoal, and then only if every lane is empty, or if the previous
        // lane's head has passed dangerDepth and the next lane is empty.
        int prevLane = nextLaunchLane == 0 ? 2 : nextLaunchLane - 1;
        int prevHead = laneHeads[prevLane];
        boolean allEmpty = allLanesEmpty();
        if (removedCount < removalGoal
            && (allEmpty
                || (prevHead >= 0 && units[prevHead].trackPos > dangerDepth && laneHeads[nextLaunchLane] < 0))) {
            int lane = launchGroup(launchGroupSize, launchSpeed);
            int depth = 0;
            // s is launchGroupSize * 27306 plus an eighth of that; launchGroupSize 8 gives 218448 + 27306 =
            // 245754.
            int s = (launchGroupSize * 27306) + ((launchGroupSize * 27306) >> 3);
            if (pathPoints[0] <= 0) {
                depth = (allEmpty ? cameraX - pathPoints[0] : -pathPoints[0]) - s;
            } else if (pathPoints[0] >= 983040) {
                depth = (allEmpty
                  ? pathPoints[0] - (cameraX + 480480)
                  : pathPoints[0] - 983040)
                  - s;
            } else if (pathPoints[1] <= 0) {
                depth = (allEmpty ? 152918 - pathPoints[1] : -pathPoints[1]) - s;
            }
            if (depth > 0) {
                advanceLane(lane, depth);
            }
            blinkPhase = 0;
            nextBlinkTick = gameTime + 150;
        }
    }

    private static int findLastSegmentStart(int laneIdx) {
        return findSegmentStart(laneIdx, -1);
    }

    private static int findFurthestLane() {
        int result = -1;
        int bestDepth = -1;
        for (int i = 0; i < 3; i++) {
            int ui;
            if ((ui = laneHeads[i]) >= 0 && units[ui].trackPos > bestDepth) {
                bestDepth = units[ui].trackPos;
                result = i;
            }
        }
        return result;
    }

    private static int launchGroup(int count, int speed) {
        spawnUnit(nextLaunchLane, 0, 7, false, false);
        for (int j = 1; j < count; j++) {
            int kind = pickRandomColor();
            int newUnit;
            if ((newUnit = spawnUnit(nextLaunchLane, j, kind, false, false)) == -1) break;
            units[newUnit].x = pathPoints[0];
            units[newUnit].y = pathPoints[1];
            units[newUnit].speed = speed;
            lastChoice = kind;
        }
        int launchedUnit = laneHeads[nextLaunchLane];
        units[launchedUnit].x = pathPoints[0];
        units[launchedUnit].y = pathPoints[1];
        units[launchedUnit].speed = speed;
        int result = nextLaunchLane;
        if (++nextLaunchLane >= 3) nextLaunchLane = 0;
        playSound(22, 1);
        return result;
    }

    private static void launchSpecialUnit() {
        specialLane = nextLaunchLane;
        spawnUnit(nextLaunchLane, 0, 7, false, false);
        for (int j = 1; j < 11; j++) {
            int newUnit = spawnUnit(nextLaunchLane, j, 11, false, false);
            if (newUnit == -1) break;
            if (j >= 7) units[newUnit].frame++;
        }
        int launchedUnit = laneHeads[nextLaunchLane];
        units[launchedUnit].trackPos = pathLength;
        // The special group starts at the last path point on the last segment, and its negative
        // speed runs it back along the path. pathPointCount must be at least 2.
        units[launchedUnit].x = pathPoints[(pathPointCount - 1) << 1];
        units[launchedUnit].y = pathPoints[((pathPointCount - 1) << 1) + 1];
        units[launchedUnit].pathIndex = pathPointCount - 2;
        units[launchedUnit].speed = -500;
        if (++nextLaunchLane >= 3) nextLaunchLane = 0;
        playSound(24, 1);
    }

    private static int checkShotHit(int prevY) {
        if (!pieceFlying) return 0;
        int topY = currentPiece.y - 13653;
        int shotX = currentPiece.x;
        int bestY = 0;
        int collidedRel = -1;
        int collidedAbs = -1;
        int collidedLane = -1;
        for (int i = 0; i < 3; i++) {
            int absIdx = laneHeads[i];
            int relIdx = 0;
            int nextAbs;
            for (; absIdx >= 0; absIdx = nextAbs) {
                nextAbs = units[absIdx].nextIndex;
                int distX;
                if ((distX = shotX - units[absIdx].x) < 0) {
                    distX = -distX;
                }
                // Hit test: the unit's y must lie between topY and prevY (with 27306 of slack
                // below the unit), and x must be within 23892 either way. Units in state 6 are
                // skipped. Among hits, the one with the largest y wins.
                if (prevY >= units[absIdx].y
                    && topY <= units[absIdx].y + 27306
                    && distX < 23892
                    && units[absIdx].state != 6
                    && canStep(absIdx, shotX)) {
                    if (currentPiece.kind == 9) {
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

        int pathIdx = units[collidedAbs].pathIndex;
        // Path points are stored as interleaved x,y pairs, so point p is at index p << 1 (x) and
        // (p << 1) + 1 (y). This reads the segment from pathIndex to pathIndex + 1, so pathIndex
        // must be below pathPointCount - 1.
        int dx = pathPoints[units[collidedAbs].pathIndex + 1 << 1] - pathPoints[units[collidedAbs].pathIndex << 1];
        int dy = pathPoints[(units[collidedAbs].pathIndex + 1 << 1) + 1] - pathPoints[(units[collidedAbs].pathIndex << 1) + 1];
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
        if (currentPiece.kind == 8) {
            detonateAt(shotX, units[collidedAbs].y);
            return 0;
        }
        // Decides whether the new unit goes in front of or behind the unit hit
        boolean insertAfter;
        if (collidedRel == 0) {
            insertAfter = true;
        } else {
            if (dySign == -1 && dy < -16) {
                insertAfter = false;
                if (inHazardRange(pathIdx + 1)) return 0;
            } else if (dySign != 0 && absValue(dy) >= absValue(dx)) {
                insertAfter = dySign == 1;
            } else if (shotX == units[collidedAbs].x) {
                insertAfter = (nextPositiveRandom() & 1) == 0;
            } else if (shotX > units[collidedAbs].x) {
                insertAfter = dxSign == 1;
            } else {
                insertAfter = dxSign != 1;
            }
            if (inRangeList(units[collidedAbs].pathIndex + 1)) {
                insertAfter = false;
            }
        }
        boolean fromLeft = shotX < units[collidedAbs].x;
        int newUnit;
        if ((newUnit = spawnUnit(collidedLane, collidedRel, currentPiece.kind, insertAfter, fromLeft)) >= 0) {
            int targetX = units[collidedAbs].x;
            int targetY = units[collidedAbs].y;
            int scaled = (shotX - targetX) >> 4;
            int lift = integerSqrt(2910436 - scaled * scaled);
            units[newUnit].x = shotX;
            units[newUnit].y = targetY + lift;
            units[newUnit].state = 1;
            units[newUnit].trackPos = launcherY - units[newUnit].y;
            units[newUnit].animOffset = 0;
            lastLaunchTick = gameTime;
            launchOffsetX = shotX - targetX;
            launchOffsetY = lift;
            launchLeft = insertAfter;
            focusUnit = collidedAbs;
            pieceFlying = false;
        }
        playSound(15, 1);
        return 1;
    }

    private static void detonateAt(int x, int y) {
        int bestDist = 65536;
        int hits = 0;
        for (int i = 0; i < 3; i++) {
            int relIdx = 0;
            int nextAbs;
            for (int absIdx = laneHeads[i]; absIdx >= 0; absIdx = nextAbs) {
                nextAbs = units[absIdx].nextIndex;
                if (units[absIdx].kind != 7 && !isOnHazard(absIdx)) {
                    int dx = absValue(units[absIdx].x - x);
                    int dy = absValue(units[absIdx].y - y);
                    if (dx < 65536 && dy < 65536) {
                        int w = dx >> 8;
                        int hh = dy >> 8;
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
        spawnParticle(x, y, 100 * hits, 600, -1);
        score += 100 * hits;
        sessionScore += 100 * hits;
        explode(x, y);
    }

    private static void updateDelayedUnits() {
        for (int i = 0; i < 3; i++) {
            for (int unit = laneHeads[i]; unit >= 0; unit = units[unit].nextIndex) {
                if (units[unit].state == 3) {
                    if (gameTime - lastLaunchTick < 300) continue;
                    units[unit].state = 0;
                    tryMerge(i, unit, true);
                } else if (units[unit].state == 7) {
                    units[unit].state = 0;
                    tryMerge(i, unit, false);
                }
            }
        }
    }

    private static void removeMatch(int laneIdx, int relIdx, int mergeCount, boolean isCombo, int posX, int posY) {
        int bonus = 0;
        if (mergeCount > biggestMerge) biggestMerge = mergeCount;
        if (isCombo) {
            comboStreak++;
        } else {
            waveCount++;
        }
        if (comboStreak > maxCombo) maxCombo = comboStreak;
        for (int i = 0; i < mergeCount; i++) {
            removeAt(laneIdx, relIdx);
        }
        int finalScore = computeScore(mergeCount, isCombo);
        score += finalScore;
        sessionScore += finalScore;
        spawnParticle(posX, posY, finalScore, 600, -1);
        if (waveCount > 1 && waveCount % 3 == 0) {
            queuePowerUp(posX, posY);
        } else if (comboStreak > 0 && comboStreak % 3 == 0) {
            queuePowerUp(posX, posY);
        }
        // The more units a match removes, the higher the drop chance (per mille)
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
        // The roll passes when nextPositiveRandom() % 1000 is at most bonus, so 7 or more merges
        // always drop and 3 never does.
        if (mergeCount >= 4 && nextPositiveRandom() % 1000 <= bonus) {
            queueCoin(posX, posY);
        }
        playSound(12, 1);
    }

    private static int computeScore(int count, boolean isCombo) {
        int mult = waveCount;
        int bonus = 0;
        if (isCombo && comboStreak > 2) bonus = 100 * (comboStreak - 2);
        // For example, 5 units, combo on with comboStreak 4, waveCount 2: (500 + 200) * 2 = 1400.
        return (100 * count + bonus) * mult;
    }

    private static void startLevel() {
        difficulty = (selectedLevel + 9) / 10;
        level = 1 + (selectedLevel - 1) % 10;
        settings[3] = (byte) ((difficulty - 1) * 10 + level);
        saveOptions();
        resetEnemies();
        freeLevelMap();
        if (difficulty != loadedDifficulty) applyLevelTheme();
        if (!loadLevel()) {
            setState(7);
            return;
        }
        hideScorePanel = false;
        scorePanelY = -10;
        scorePanelTimer = gameTime + 3000;
        scorePanelStep = 1;
        restartLevel();
    }

    private static void restartLevel() {
        sessionScore = 0;
        maxCombo = 0;
        biggestMerge = 0;
        statShots = 0;
        bonusCount = 0;
        levelCoins = 0;
        clearPieceFlags();
        resetEnemies();
        launcherX = launcherStartX;
        cameraX = launcherX - 240298;
        // Clamps run lower then upper, so cameraMax wins if the limits cross.
        if (cameraX < cameraMin) cameraX = cameraMin;
        if (cameraX > cameraMax) cameraX = cameraMax;
        nextLaunchLane = 0;
        for (int i = 0; i < MAX_ITEMS; i++) flyingItems[i].active = false;

        int i;
        for (i = 0; i <= 6; i++) colorCounts[i] = 0;
        for (; i < 12; i++) colorCounts[i] = 1;
        colorCounts[7] = 0;
        nextPiece.kind = -1;
        disarmLauncher();
        weaponMode = 0;
        weaponModeEnd = 0;
        removedCount = 0;
        waveCount = 1;
        comboStreak = 0;
        targetColumn = 0;
        alertActive = false;
        catchLine = 0;
        reachedEnd = false;
        // hudDirty forces one full HUD repaint on the first frame.
        hudDirty = true;
        hideScorePanel = false;
        blinkPhase = -2;
        poolFull = false;
        hideMessage();
        scheduleRespawn(4000);
        nextSpawnTick = gameTime + 1000;
        setState(1);
    }

    private static void advanceAnimFrame(boolean reset) {
        // alertFrameTime holds the next tick time here; frames advance every 100 ms.
        if (reset && gameTime > alertFrameTime) {
            alertFrameTime = gameTime + 100;
            if (++alertFrame == 7) {
                alertFrame = 0;
            }
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
