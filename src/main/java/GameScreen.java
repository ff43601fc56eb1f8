import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

/**
 * A full-screen game canvas that, among other things, builds palette PNGs for image frames from a
 * packed resource and drives MMAPI sound players.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] tileMap;

    public static int crc;

    public static int bufferIndex;

    public static int chunkCount;

    public static final byte[] chunkIHDR = "IHDR".getBytes();
    public static final byte[] chunkPLTE = "PLTE".getBytes();
    public static final byte[] chunkTRNS = "tRNS".getBytes();
    public static final byte[] chunkIEND = "IEND".getBytes();
    public static final byte[] chunkIDAT = "IDAT".getBytes();

    public static short[][] palettes;

    public static boolean keyHeld = false;

    /**
     * Stages each chunk's data; its 4096-byte size bounds the stored-block length in writePng.
     */
    public static byte[] inflateBuffer = new byte[4096];

    /**
     * Holds raw pixels at its tail and the PNG built at its start.
     */
    public static byte[] dataBuffer = new byte[19011];

    public static int colorType;

    public static boolean needsRedraw2;

    public static int lineSpacing;

    public static int cursorY;

    public static byte[] imageBuffer = new byte[19011];

    public static int fontHeight;

    /**
     * One slot per decoded image, including transformed copies; frameLinks is indexed the same
     * way.
     */
    public static Image[] frameImages = new Image[719];

    public static int[] frameLinks = new int[719];

    public static int currentScene;

    public static boolean[] flags;

    public static Player[] players;

    public static ToneControl[] toneControls;

    public static PlayerListener playerListener;

    public static boolean audioReady = false;

    public static VolumeControl volumeControl;

    /**
     * MIDP Font.getFont(face, style, size): system face, plain, small.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);

    /**
     * Proportional face, bold, medium.
     */
    public static Font boldFont = Font.getFont(64, 1, 0);

    /**
     * Proportional face, bold, large.
     */
    public static Font titleFont = Font.getFont(64, 1, 16);

    public static Font labelFont = Font.getFont(0, 0, 8);

    public static int paintColor;

    public static int currentFontId = -1;

    public static int selectedIndex = -1;

    public static Graphics activeGraphics = null;

    public static int clipX = 0;

    public static int clipY = 0;

    public static int screenWidth2 = 176;

    public static int screenHeight = 220;

    public static int currentTime;

    public static int frameTick;

    public static int cursorStep;

    public static int elapsed;

    public static boolean paused;

    public static int blinkTime;

    public static boolean gameOver;

    public static int cameraX2;

    public static int cameraY;

    public static int level2;

    public static int averageDelta;

    public static int cameraY2;

    public static int[] frameTimes = new int[4];

    public static byte[] settings;

    public static byte[] headerData;

    public static short[] indexTable;

    public static int[] chunkOffsets;

    public static boolean gameInitialized;

    public static byte defaultVolume;

    public static boolean dirty;

    public static int animTick;

    public static DataInputStream resourceStream;

    public static String[] strings = new String[96];

    public static int[] keyQueue = new int[20];

    public static boolean[] keyState = new boolean[110];

    public static boolean[] achievedFlags = new boolean[20];

    public static int cursorPos = 0;

    public static boolean keyPressedFlag;

    public static Image backBuffer;

    public static Graphics backGraphics;

    public static Graphics screenGraphics;

    public static boolean fullscreen = false;

    public static boolean inputReady;

    public static ByteArrayOutputStream recordBuffer;

    public static DataOutputStream recordWriter;

    public static ByteArrayInputStream recordInput;

    public static DataInputStream recordReader;

    public static boolean gameStarted;

    public static boolean loading;

    public static boolean loadingScreen;

    public static boolean hidden;

    public static boolean needsRepaint;

    public static boolean active;

    public static GameMidlet midlet;

    public static Thread gameThread;

    public static GameScreen instance;

    public static int bonusCount;

    public static Object lock = new Object();

    public static boolean idle;

    public static boolean quitRequested;

    public static boolean inSpecialScreen;

    public static boolean dialogOpen;

    public static boolean checkPending;

    public static boolean menuInitialized;

    public static int defaultAction;

    public static String message;

    public static int[] lifeCounts = new int[5];

    public static int[] bonusTimes = new int[5];

    public static int[] rankings = new int[30];

    public static int hitCount;

    public static int hitCount2;

    public static int comboCount;

    public static int lives;

    public static int groupSize;

    public static int itemIndex;

    public static int itemCount;

    public static int lastCursor;

    public static int listOffset;

    public static int columnCount;

    public static int baseY;

    public static int highlightIndex;

    public static int lastKey;

    public static int[] highScoreValues;

    public static String[] highScoreNames;

    public static int barWidth;

    public static int spareCount;

    public static int barOffset;

    public static int maxNameChars;

    public static int[] cellStates = new int[140];

    public static String[] lineTexts = new String[140];

    public static String[] lineValues = new String[140];

    public static boolean layoutReady;

    public static int pauseTimer;

    public static int animPhase;

    public static int bulletCount;

    public static int screenWidth;

    public static int lineY;

    public static int hitCount3;

    public static int comboCount2;

    public static int shotCount;

    public static int maxCombo;

    public static int scrollX;

    public static String nameBuffer;

    public static String inputText;

    public static int cursorBlink;

    public static boolean inputActive;

    public static int maxInputLength;

    public static int lastKey2;

    public static int lastKeyTime;

    public static int keyCycle;

    public static byte[] keyOffsets;

    public static byte[] keyChars;

    public static boolean inputDone;

    public static boolean inputCleared;

    public static int lastUpdate;

    public static int progress;

    public static int loadingY;

    public static int loadingStep;

    public static boolean animDone;

    public static int animFrame;

    public static int animSpriteA;

    public static int fireTimer;

    public static int animSize;

    public static int animState;

    public static int animTime1;

    public static int animTime2;

    public static boolean darkTheme;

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

    public static int lastLaunchTick;

    public static int launchOffsetX;

    public static int launchOffsetY;

    public static boolean launchLeft;

    public static int focusUnit;

    public static int moveDirection;

    public static int lastChoice;

    public static int[] actionAvailable;

    public static int[] actionWeights;

    public static int nearestDist;

    public static int[] laneSpeeds;

    public static int[] angleThresholds;

    public static int groundY;

    public static int cameraTarget;

    public static int menuState;

    public static int deadlineTime;

    public static int minX;

    public static int maxX;

    public static int cameraBase;

    public static int levelChanged;

    public static int nextAttackTime;

    public static boolean inputLocked;

    public static boolean scrollLocked;

    public static boolean fadeOut;

    public static int layoutRight;

    public static MusicTrack[] musicTracks;

    public static String bannerText;

    public static int layoutSpacing;

    public static int popupX;

    public static int popupY;

    public static int layoutVertical;

    public static int[] eventQueue;

    public static int queueTail;

    public static int queueHead;

    public static int boardTop;

    public static int boardHeight;

    public static int iconFrames;

    public static int iconBase;

    public static int spawnCount;

    public static int boardRowLimit;

    public static int[] trackValues;

    public static int[] scoreValues;

    public static byte[] columnFlags;

    public static byte[] enabledTypes;

    public static int hintTimer;

    public static int landingX;

    public static int landingY;

    public static int landingZ;

    public static short[] levelParams;

    public static int blockCount;

    public static int blockStart;

    public static int frameCount;

    public static int frameBase;

    public static int pathCount;

    public static int pathBase;

    public static int startY;

    public static int startX;

    public static Unit playerSprite;

    public static Unit cursor;

    public static boolean attackPending;

    public static boolean hasPlayer;

    public static int thresholdY;

    public static int[] eventOffsets;

    public static int eventTarget;

    public static int eventStep;

    public static int eventOriginX;

    public static int eventOriginY;

    public static int eventNextTime;

    public static int eventStartTime;

    public static int waitUntil;

    public static int level;

    public static int messageWidth;

    public static boolean introActive;

    public static String levelLabel;

    public static String currentMessage;

    public static String hintLine;

    public static int messageId;

    public static int messageEndTime;

    public static int messageStartTime;

    public static int hintStep;

    public static int hintEndTime;

    public static int hintCount;

    public static boolean gameOverFlag;

    public static int bonusTimes2;

    public static int bonusTimer;

    public static int stateStart;

    public static int scoreTotal;

    public static int scoreBonus;

    public static int timeLimit;

    public static int timeLeft;

    public static int roundStart;

    public static int roundEnd;

    public static int comboTimer;

    public static int comboMultiplier;

    public static int spawnTimer;

    public static int spawnInterval;

    public static int waveIndex;

    public static int waveCount;

    public static int targetX;

    public static int targetY;

    public static int offsetX;

    public static int offsetY;

    public static int speedX;

    public static int speedY;

    public static int tickCounter;

    public static int frameCounter;

    public static int menuIndex;

    public static int menuCount;

    public static int menuScroll;

    public static boolean pendingSave;

    public static int spawnLimit;

    public static int chainCount;

    public static int chainTimer;

    public static int nextCheck;

    public static int targetIndex;

    public static int shakeOffset;

    public static int shakeTimer;

    public static int shakeStep;

    public static boolean bounceFlag;

    public static int[] pathPoints;

    public static int nowTime;

    public static int pathLength;

    public static int phaseType;

    public static int laneIndex;

    public static int phaseSpeed;

    public static byte[] levelData;

    public static int slotCursor;

    public static int chosenAction;

    public static int hitCount4;

    public static int slideStart;

    public static int slideEnd;

    public static boolean flashFlag;

    public static boolean hitFlash;

    public static int nextSpawnTick;

    public static int skyColorIndex;

    public static int cloudTile;

    public static int iconTileBase;

    public static int tileBase;

    public static boolean spritesA;

    public static boolean spritesB;

    public static boolean spritesC;

    public static int nextBlinkTick;

    public static int blinkPhase;

    public static int barStart;

    public static int gameTime;

    public static int frameDelta;

    public static boolean fireHeld;

    public static int stateStart2;

    public static boolean justEntered;

    // Builds the CRC-32 lookup table used for PNG chunks
    private static void buildCrcTable() {
        tileMap = new int[256];
        for (int i = 0; i < 256; i++) {
            int e = i;
            for (int j = 0; j < 8; j++)
                if ((e & 1) != 0) {
                    // This is the reflected CRC-32 polynomial 0xEDB88320 written as a signed int.
                    e = -306674912 ^ e >>> 1;
                } else {
                    e >>>= 1;
                }
            tileMap[i] = e;
        }
    }

    private static void calcCRC(byte[] data, int length) {
        if (tileMap == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++)
            crc = tileMap[(crc ^ data[i]) & 255] ^ crc >>> 8;
    }

    /**
     * Stores i big-endian at offset in inflateBuffer, the staging area for a chunk's data.
     */
    private static void putIntAt(int offset, int i) {
        inflateBuffer[offset] = (byte) (i >>> 24);
        inflateBuffer[offset + 1] = (byte) (i >>> 16 & 255);
        inflateBuffer[offset + 2] = (byte) (i >>> 8 & 255);
        inflateBuffer[offset + 3] = (byte) (i & 255);
    }

    private static void appendBytes(byte[] bytes, int length) {
        for (int i = 0; i < length; i++)
            dataBuffer[bufferIndex++] = bytes[i];
    }

    /**
     * Appends i big-endian to dataBuffer at bufferIndex, advancing it by 4.
     */
    private static void appendInt(int i) {
        dataBuffer[bufferIndex++] = (byte) (i >>> 24);
        dataBuffer[bufferIndex++] = (byte) (i >>> 16);
        dataBuffer[bufferIndex++] = (byte) (i >>> 8);
        dataBuffer[bufferIndex++] = (byte) i;
    }

    private static void writeChunk(byte[] chunkType, int chunkLen) {
        // The PNG CRC starts at all ones, covers the chunk type and data but not the length, and
        // is stored inverted.
        crc = -1;
        appendInt(chunkLen);
        appendBytes(chunkType, 4);
        appendBytes(inflateBuffer, chunkLen);
        calcCRC(chunkType, 4);
        calcCRC(inflateBuffer, chunkLen);
        appendInt(~crc);
    }

    // Builds an indexed-colour PNG at the start of dataBuffer from the pixels at dataPos,
    // storing the pixel data as uncompressed deflate blocks
    private static int writePng(int dataPos) throws Exception {
        bufferIndex = 0;
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After a quarter turn, the stored width and height trade places.
        int xSize = needsRedraw2 ? cursorY : lineSpacing;
        int ySize = needsRedraw2 ? lineSpacing : cursorY;
        int colorType = GameScreen.colorType;
        putIntAt(0, xSize);
        putIntAt(4, ySize);
        // IHDR fields: bit depth 8, colour type 3 (palette), default compression and filter, no
        // interlace.
        inflateBuffer[8] = 8;
        inflateBuffer[9] = 3;
        inflateBuffer[10] = 0;
        inflateBuffer[11] = 0;
        inflateBuffer[12] = 0;
        writeChunk(chunkIHDR, 13);
        for (int i = 1; i < palettes[colorType].length; i++) {
            short palColor = palettes[colorType][i];
            // Palette entries are RGB565. Each channel is widened to 8 bits by repeating its top
            // bits, so red 31 becomes 248+7 = 255 and green 63 becomes 252+3 = 255.
            int cR = palColor >> 11 & 31;
            inflateBuffer[i * 3] = (byte) ((cR << 3) + (cR >> 2));
            int cG = palColor >> 5 & 63;
            inflateBuffer[i * 3 + 1] = (byte) ((cG << 2) + (cG >> 4));
            int cB = palColor & 31;
            inflateBuffer[i * 3 + 2] = (byte) ((cB << 3) + (cB >> 2));
        }
        writeChunk(chunkPLTE, palettes[colorType].length * 3 + 3);
        // A tRNS chunk of length 1 gives alpha only to palette entry 0; every other entry stays
        // opaque.
        writeChunk(chunkTRNS, 1);
        currentScene = dataPos - fontHeight;
        // These bytes are the zlib stream header: 120 and 218 read as a 16-bit value give 30938, a
        // multiple of 31 as zlib requires. PNG lets the stream span several IDAT chunks, so the
        // header goes out in its own chunk.
        inflateBuffer[0] = 120;
        inflateBuffer[1] = -38;
        writeChunk(chunkIDAT, 2);
        int adler1 = 1;
        int adler2 = 0;
        int remaining;
        // Every row is preceded by a filter-type byte, so a 10x4 image yields (10+1)*4 = 44 stream
        // bytes.
        remaining = (xSize + 1) * ySize;
        int counter = 0;
        // A do-while loop emits one final stored block even when the image is empty.
        do {
            int chunkLen = remaining;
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
                inflateBuffer[i + 5] = (byte) value;
                // Adler-32 sums use the unsigned byte value. Reducing both sums modulo 65521 after
                // every byte keeps them far from int overflow.
                if (value < 0)
                    value += 256;
                adler1 += value;
                adler2 += adler1;
                adler1 %= 65521;
                adler2 %= 65521;
            }
            // Bit 0 of the block header marks the final block, and type bits 00 mean a stored,
            // uncompressed block.
            if (remaining == 0) {
                inflateBuffer[0] = 1;
            } else {
                inflateBuffer[0] = 0;
            }
            // LEN is little-endian and is followed by NLEN, its ones' complement. For 4087 these
            // are F7 0F and 08 F0.
            inflateBuffer[1] = (byte) (chunkLen & 255);
            inflateBuffer[2] = (byte) (chunkLen >>> 8 & 255);
            inflateBuffer[3] = (byte) (65535 - chunkLen & 255);
            inflateBuffer[4] = (byte) (65535 - chunkLen >>> 8 & 255);
            writeChunk(chunkIDAT, chunkLen + 5);
        } while (remaining > 0);
        // The big-endian Adler-32 of the uncompressed stream closes the zlib data in a last 4-byte
        // IDAT chunk.
        putIntAt(0, (adler2 << 16) + adler1);
        writeChunk(chunkIDAT, 4);
        writeChunk(chunkIEND, 0);
        // chunkCount is the total PNG length handed to Image.createImage.
        chunkCount = bufferIndex;
        // Returns the offset just past the last pixel read.
        return dataPos;
    }

    private static void loadPalettes() {
        if (keyHeld)
            return;
        try {
            // Palettes are loaded once. keyHeld is set only after a full read, so a failed read is
            // retried.
            openResource("p", 0L);
            int numPals;
            // Counts are read as unsigned bytes.
            if ((numPals = resourceStream.readByte()) < 0)
                numPals += 256;
            palettes = new short[numPals][];
            for (int i = 0; i < numPals; i++) {
                int palSize;
                if ((palSize = resourceStream.readByte()) < 0)
                    palSize += 256;
                palettes[i] = new short[palSize];
                // Entry 0 is never read and stays 0.
                for (int j = 1; j < palSize; j++)
                    palettes[i][j] = resourceStream.readShort();
            }
            keyHeld = true;
        } catch (Exception _ex) {
        }
    }

    private static Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static void copyPixels(int srcOffset, int length) {
        fontHeight = srcOffset;
        for (int i = 0; i < length; i++)
            imageBuffer[i] = dataBuffer[i + srcOffset];
    }

    private static void flipPixels(boolean flipX, boolean flipY) {
        needsRedraw2 = false;
        // With no flip this is a plain row-by-row copy.
        int destXStep = 1;
        int destYStep = 0;
        int destOffset = fontHeight + currentScene;
        int srcOffset = currentScene;
        if (flipX) {
            destXStep = -1;
            destOffset += lineSpacing - 1;
            if (!flipY)
                destYStep = lineSpacing * 2;
        }
        if (flipY) {
            destOffset += lineSpacing * (cursorY - 1);
            // A vertical mirror starts at the last row. A forward row ends at the next row's
            // start, so subtracting 2*lineSpacing lands at the start of the previous row.
            if (!flipX)
                destYStep = -lineSpacing * 2;
        }
        for (int i = 0; i < cursorY; i++) {
            for (int j = 0; j < lineSpacing; j++) {
                dataBuffer[destOffset] = imageBuffer[srcOffset];
                destOffset += destXStep;
                srcOffset++;
            }
            destOffset += destYStep;
        }
    }

    // Writes the image turned by a quarter, swapping the width and height in the header
    private static void rotatePixels(boolean flipX, boolean flipY) {
        // Tells writePng to swap width and height.
        needsRedraw2 = true;
        dataBuffer[fontHeight] = imageBuffer[2];
        dataBuffer[fontHeight + 1] = imageBuffer[3];
        dataBuffer[fontHeight + 2] = imageBuffer[0];
        dataBuffer[fontHeight + 3] = imageBuffer[1];
        int step = cursorY;
        // Each source row becomes a destination column in an image cursorY wide. rowStep undoes
        // one full column (lineSpacing*cursorY) and moves on by one. For a 3-wide, 2-tall source,
        // pixel (row r, col c) lands at c*2 + r.
        int rowStep = -lineSpacing * cursorY + 1;
        int destOffset = fontHeight + currentScene;
        int srcOffset = currentScene;
        if (flipX && flipY) {
            step = -cursorY;
            rowStep = cursorY * lineSpacing - 1;
            destOffset += lineSpacing * cursorY - 1;
        } else if (flipX) {
            rowStep = -cursorY * lineSpacing - 1;
            destOffset += cursorY - 1;
        } else if (flipY) {
            rowStep = cursorY * lineSpacing + 1;
            step = -cursorY;
            destOffset += cursorY * (lineSpacing - 1);
        }
        for (int row = 0; row < cursorY; row++) {
            for (int col = 0; col < lineSpacing; col++) {
                dataBuffer[destOffset] = imageBuffer[srcOffset];
                destOffset += step;
                srcOffset++;
            }

            destOffset += rowStep;
        }

    }

    /**
     * Restores the untransformed pixels, applies transform 1 to 7 (1, 3, 6, 7 are quarter turns;
     * 2, 4, 5 are flips) and rebuilds the PNG. Any other value leaves the image as is.
     */
    private static void applyTransform(int transform) throws Exception {
        for (int i = 0; i < currentScene; i++)
            dataBuffer[i + fontHeight] = imageBuffer[i];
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
        writePng(fontHeight);
    }

    // A transformed copy is stored right after the slot whose link holds its transform;
    // a link of 15 ends the list
    private static int findFrameIndex(int frameId, int trs) {
        int i = indexTable[41 + frameId + 8];
        // Transform 0 is the slot loaded straight from the resource.
        if (trs == 0)
            return i;
        int j;
        do {
            // Reaching the end marker returns the last copy rather than failing.
            if ((j = frameLinks[i]) == 15)
                return i;
            i++;
        } while (j != trs);
        return i;
    }

    private static int getFrameHeight(int frameId) {
        int i = findFrameIndex(frameId, 0);
        return frameImages[i].getHeight();
    }

    private static int getFrameWidth(int frameId) {
        int i = findFrameIndex(frameId, 0);
        return frameImages[i].getWidth();
    }

    private static void loadFrameGroup(int frameId) {
        // The slots for frameId run from this entry up to the next group's entry. If the first
        // slot is already filled, the group is loaded.
        int i = indexTable[33 + frameId + 8];
        loadPalettes();
        if (frameImages[i] != null)
            return;
        try {
            openResource(new StringBuffer("g").append(frameId).toString(), 0L);
            // loadFrame returns the next free slot, stepping past the transformed copies as well.
            for (; i < indexTable[33 + (frameId + 1) + 8]; i = loadFrame(i))
                tickGame(2, i);
            closeResource();
        } catch (Exception _ex) {
        }
    }

    private static int loadFrame(int index) {
        try {
            lineSpacing = resourceStream.readUnsignedShort();
            cursorY = resourceStream.readUnsignedShort();
            colorType = resourceStream.readUnsignedByte();
            int dataLen = lineSpacing * cursorY;
            // Colour type 255 means four bytes per pixel.
            if (colorType == 255)
                dataLen *= 4;
            // Raw pixels go at the tail of dataBuffer, so the PNG written from offset 0 has the
            // most room before it reaches pixels not yet read.
            int pos = 19011 - dataLen - 1;
            readFully(pos, dataLen, dataBuffer);
            needsRedraw2 = false;
            // imageBuffer keeps a copy as the source for transformed variants, because writePng
            // overwrites dataBuffer.
            copyPixels(pos, dataLen);
            writePng(pos);
            frameImages[index] = createImageFromBytes(dataBuffer, 0, chunkCount);
            // the low four bits give the number of transformed copies that follow
            int transforms = resourceStream.readByte() & 15;
            if (transforms > 0) {
                int[] tarray = new int[transforms];
                for (int i = 0; i < tarray.length; i++)
                    tarray[i] = resourceStream.readByte();
                for (int i = 0; i < tarray.length; i++) {
                    applyTransform(tarray[i]);
                    frameImages[index + 1] = createImageFromBytes(dataBuffer, 0, chunkCount);
                    // The link in slot k names the transform stored in slot k+1. The slot of the
                    // last copy gets 15.
                    frameLinks[index] = tarray[i];
                    index++;
                }
                frameLinks[index] = 15;
            }
        } catch (Exception _ex) {
        }
        // Returns the first slot after this frame and its copies.
        return index + 1;
    }

    private static void drawFrame(int frameId, int x, int y, int anchor, int trs) {
        int w = getFrameWidth(frameId);
        int h = getFrameHeight(frameId);
        // Transforms 1, 3, 6 and 7 are the quarter turns in applyTransform, so the drawn image has
        // width and height swapped. Anchoring has to use the drawn size.
        if (trs == 1 || trs == 3 || trs == 6 || trs == 7) {
            int swap = w;
            w = h;
            h = swap;
        }
        x -= alignX(anchor, w);
        y -= alignY(anchor, h);
        int frameIndex = findFrameIndex(frameId, trs);
        // The position is already the top-left corner, so no anchor is passed.
        screenGraphics.drawImage(frameImages[frameIndex], x, y, 0);
    }

    private static void setVolume(int level) {
        if (players == null)
            return;
        int i;
        // Scales a 0 to 64 level to 0 to 100, then clamps it to 0 to 99: 32 gives 50, and 64 gives
        // 100, clamped to 99. The *256>>8 step leaves non-negative values unchanged.
        if ((i = (level * 100 >> 6) * 256 >> 8) > 99)
            i = 99;
        else if (i < 0)
            i = 0;
        // Only the 31 player slots created in initAudio are visited.
        for (int j = 0; j < 31; j++)
            if (players[j] != null) {
                volumeControl = (VolumeControl) players[j].getControl("VolumeControl");
                volumeControl.setLevel(i);
            }
    }

    private static void initAudio() {
        flags = new boolean[4];
        playerListener = new PlayerListener() {

            public final void playerUpdate(Player player, String s, Object obj) {
            }

        };
        players = new Player[31];
        for (int i = 0; i < 4; i++)
            flags[i] = false;
        audioReady = true;
    }

    private static void loadSoundGroup(int group) {
        if (!audioReady)
            initAudio();
        // Each of the 4 groups loads once. The flag is set only after every sound is read, so a
        // failed load is tried again on the next call.
        if (flags[group])
            return;
        short firstSound = indexTable[511 + group + 4];
        short soundCount = indexTable[507 + group + 4];
        int offset = chunkOffsets[4 + firstSound];
        try {
            openResource("s", offset);
            int idx = firstSound;
            for (; idx < firstSound + soundCount; idx++) {
                byte soundType = headerData[idx];
                int length = chunkOffsets[35 + idx];
                int playerIdx;
                if (soundType == 1) {
                    playerIdx = indexTable[515 + 4 + idx];
                    byte buffer[] = new byte[length];
                    readFully(0, length, buffer);
                    players[playerIdx] = Manager.createPlayer(new ByteArrayInputStream(buffer, 0, length), "audio/midi");
                    players[playerIdx].prefetch();
                    players[playerIdx].addPlayerListener(playerListener);
                } else if (soundType == 11) {
                    playerIdx = indexTable[515 + 4 + idx];
                    byte toneSequence[] = new byte[length];
                    readFully(0, length, toneSequence);
                    players[playerIdx] = Manager.createPlayer("device://tone");
                    players[playerIdx].realize();
                    toneControls[playerIdx] = (ToneControl) players[playerIdx].getControl("ToneControl");
                    toneControls[playerIdx].setSequence(toneSequence);
                } else {
                    // Sounds of other types are skipped so the stream stays aligned on the next
                    // sound.
                    skipBytes((long) length);
                }
            }

            flags[group] = true;
            // Newly created players take the stored volume.
            setVolume(settings[1]);
        } catch (Exception _ex) {
        }
    }

    private static void stopSounds(int group) {
        if (!audioReady)
            return;
        stopGroup(group);
    }

    private static void startPlayer(int playerIndex, int checkTimer) {
        try {
            // A value of 1 keeps the player's default single play. 0 becomes -1, which MMAPI
            // treats as endless looping.
            if (checkTimer != 1) {
                if (checkTimer == 0)
                    checkTimer = -1;
                players[playerIndex].setLoopCount(checkTimer);
            }
            players[playerIndex].start();
        } catch (Exception _ex) {
        }
    }

    private static void resumePlayer(int playerIndex) {
        try {
            players[playerIndex].start();
        } catch (Exception _ex) {
        }
    }

    private static void playSoundEffect(int id, int loop) {
        byte type = headerData[id];
        // A settings[0] of 0 turns sound off, and a type of 0 marks an id with no sound.
        if (settings[0] == 0)
            return;
        if (type == 0)
            return;
        updateTimers();
        // Type 13 plays through the same player path as MIDI.
        if (type == 1 || type == 13) {
            short playerIndex = indexTable[515 + 4 + id];
            startPlayer(playerIndex, loop);
        }
        // Tone players are restarted without touching their loop count.
        if (type == 11) {
            short playerIndex = indexTable[515 + 4 + id];
            resumePlayer(playerIndex);
        }
    }

    private static void stopPlayer(int type) {
        short playerIndex = indexTable[515 + 4 + type];
        byte soundType;
        if ((soundType = headerData[type]) == 1)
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

    private static void stopGroup(int group) {
        // Groups never loaded have no players to stop.
        if (!flags[group])
            return;
        short firstPlayer = indexTable[511 + group + 4];
        short playerCount = indexTable[507 + group + 4];
        int index = firstPlayer;
        for (; index < firstPlayer + playerCount; index++)
            stopPlayer(index);
    }

}
