import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Each table holds the first entry number of every file plus one past the last entry; {0, 5}
     * is a single file holding entries 0 to 4, opened by prefix and file number, e.g. "fn0".
     */
    private static int[] ANIM_OFFSETS_E = {0, 5};
    private static int[] fadeRange = {0, 75};
    private static int[] fireKeys = {0, 76};
    private static int[] hTable = {0, 27};
    private static int[] rightKeys = {0, 26};
    private static int[] bitrateRange = {0, 32};
    private static int[] downKeys = {0, 25};
    private static String statusText;
    private static String titleText;
    private static int[] resourceOffsets;
    private static int currentResourceIndex;
    private static int pendingState;
    private static int[] entryOffsets;
    private static int[] entrySizes;
    private static InputStream resourceStream;
    private static int tickCount;
    private static boolean disabled = false;
    private static boolean soundOn;
    private static String lastName;
    private static String defaultName;
    private static char[] charBuffer;
    private static byte lineSkip;
    private static byte menuIndex;
    public static int lineHeight2;
    private static int phase;
    private static int frameCounter;
    private static int volumeMin;
    private static int frameIndex;
    private static int fadeStep;
    private static int counter;
    private static int frameCounter2;
    private static byte[] charAdvance;
    private static byte[] glyphHeight;
    private static byte[] glyphBaseline;
    private static byte[] glyphOriginX;
    private static byte[] glyphOriginY;
    private static short[] glyphImageIndex;
    private static short[] glyphImageIds;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    private static AudioChannel audioChannel;
    private static int baseOffset;
    private static int currentFrameTime;
    /**
     * -1 matches no slot, so the first setCurrentAnimation always copies.
     */
    private static int cacheKey = -1;
    private static byte[][][] tileData;
    private static short[][][] levelShorts;
    private static byte[][][] colorData;
    private static int[][] tileCounts;
    private static short[][] pageOffsets;
    private static AudioChannel[] bodies;
    private static short[][] pageData;
    private static short[][] expandedPages;
    private static short[] pageIds;
    private static short[][] gridCells;
    private static int animTick2 = 0;
    private static short[][] blockSlots;
    private static byte currentPack;
    private static short[] packHeader = new short[3];
    private static short[][] layoutCache = new short[5][];
    private static byte nextCacheSlot;
    private static short[][] labelSets;
    private static int[] stringIds;
    private static int boardSize;
    private static int[] stringKeys;
    private static boolean canAutoPause;
    private static boolean saveDisabled = false;
    private static byte errorCode = 0;
    private static int[] trackPriorities;
    private static byte primaryVolume;
    private static byte secondaryVolume;
    private static boolean allowPriority;
    private static boolean allowRegular;
    private static boolean vibrateOn;
    private static boolean isPausing;
    private static boolean switching;
    private static boolean isWaiting;
    private static int currentTrack;
    private static Player musicPlayer;
    private static InputStream mediaStream;
    private static int mediaType;
    private static boolean forcePlay;
    private static int loopRemaining;
    private static String[] mediaTypes;
    private static int pendingAction;
    private static int pendingArg;
    private static AudioHandler audioHandler;
    private static boolean stopAck;
    private static boolean gcRequested;
    private static boolean running;
    private static int requestedTrack;
    private static int requestedLoops;
    private static int finishedTrack;
    private static boolean loading;
    private static int horizontalDir;
    private static long heldKeys;
    private static long pressedKeys;
    private static long lastPressed;
    private static int keyCount;
    private static long[] keyBits;
    private static long repeatKeys;
    private static long releasedKeys;
    private static long clearedKeys;
    private static long lastTapTime;
    private static int popupTimer;
    private static int keySequence;
    private static int keyModulus;
    private static boolean codeEntry;
    private static final int[][] keyCodeTable;
    private static int cheatFlags;
    private static GameCanvas instance;
    private static Display display;
    private static boolean throttleFrames;
    private static long currentTime;
    private static long lastTime;
    private static int flags;
    private static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static short cameraOffset;
    private static int orientation;
    private static doodlefit midlet;
    private static boolean inMessage;
    public static Sprite[] sprites;
    private static AudioChannel iconRenderer;
    public static int tick;
    private static int activeScreen;
    private static int previousScreen;
    private static int requestedScreen;
    static byte animPhase;
    private static byte previousPage;
    private static int rightSpriteIndex;
    private static int leftSpriteIndex;
    private static boolean hasSaveFlag;
    static char[][] levelRows;
    private static SpriteNode[] tileSets;
    static long[][] historyTimes;
    private static int[][] itemSlots;
    static int[][] historyScores;
    static long[] historyTotals;
    private static int[] completedCounts;
    static byte[] difficulty;
    static int[] clearCounts;
    private static short[][] hintIds;
    private static int cursorRow;
    private static int cursorCol;
    static int cellHeight;
    static int cellWidth;
    static int gridStep;
    private static int[] lockCounts;
    static int currentWorld;
    private static int scrollPos;
    private static boolean selectionPending;
    private static int holdTicks;
    static int selectedCell;
    static int[] bestScores;
    private static String[] playerNames;
    private static int historyLength;
    static int currentSlot;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int itemCount;
    private static int columns;
    private static int rowHeight;
    static int cursorIndex;
    static int gameMode;
    private static HudPanel activeView;
    private static Animator animator;
    private static int cellPadding;
    private static boolean assetsLoaded;
    public static int[] groupStart;
    public static int[] groupSize;
    private static int animTick;
    static boolean cheatsEnabled;
    private static int[] pixelBuffer;
    private static int cachedColor;
    private static int menuCountdown;
    private static int currentSprite;
    private static int menuSubIndex;
    private static int[][] boardCells;
    private static byte[][] boardAttrs;
    private static int lastAction;
    private static int[] rowMarks;
    private static int activeMask;
    private static int cursorCol2;
    private static int[] colHistory;
    private static int[] rowHistory;
    private static int cellCount;
    private static int firstFree;
    private static int pageSize;
    private static int lineCount;
    private static int scrollStart;
    private static int labelTextId;
    private static int animFrame;
    private static int labelWidth;
    private static int maxScroll;
    private static int maxRows;
    private static int rangeStart;
    private static int[][] listRows;
    private static int[] lineBuffer;
    private static int bottomY;
    private static int divisor;
    private static int cellSpan;
    private static int hoverRow;
    private static boolean dirty;
    private static int lineHeight;
    private static String titleLabel;
    private static String descLabel;
    private static String extraLabel;
    private static String modeLabel;
    private static String hintLabel;
    private static boolean confirmPending;
    private static short[][] keyGlyphs;
    private static boolean shiftOn;
    private static boolean fallbackKeys;
    private static int lastTile;
    private static int cursorX;
    private static int cursorY;
    private static byte[] nameBuffer;
    private static byte nameLength;
    private static int bufferPos;
    private static int bufferLength;
    private static int bufferMark;

    static {
        int[] keyMasks = {32768, 8193, -1, 8194};
        trackPriorities = new int[]{1, 1, 4};
        primaryVolume = 60;
        secondaryVolume = 60;
        allowPriority = true;
        allowRegular = true;
        vibrateOn = false;
        isPausing = false;
        switching = false;
        isWaiting = false;
        currentTrack = -1;
        forcePlay = false;
        mediaTypes = new String[]{"audio/midi", "audio/x-wav"};
        pendingAction = -1;
        stopAck = false;
        gcRequested = false;
        requestedTrack = -1;
        requestedLoops = 0;
        finishedTrack = -1;
        loading = false;
        heldKeys = 0L;
        pressedKeys = 0L;
        lastPressed = 0L;
        repeatKeys = 0L;
        releasedKeys = 0L;
        clearedKeys = 0L;
        lastTapTime = 0L;
        popupTimer = 0;
        codeEntry = true;
        // Row k for k from 0 to 9 contains 48 + k, the Canvas.KEY_NUMk code; rows 10 and 11
        // contain 42 and 35, KEY_STAR and KEY_POUND.
        keyCodeTable = new int[][]{{109, 48, 77}, {114, 49, 82}, {116, 50, 84}, {121, 51, 89}, {102, 52, 70}, {103, 53, 71},
                {104, 54, 72}, {118, 55, 86}, {98, 56, 66}, {110, 57, 78}, {106, 42}, {117, 35}, {-6}, {-7}, {-5}, {-3},
                {-4}, {-1}, {-2}, new int[0], {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        throttleFrames = true;
        lastTime = 0L;
        flags = 1;
        screenWidth = 320;
        screenHeight = 240;
        short[] trigTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809,
                788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207,
                173, 139, 104, 69, 34, 0};
        inMessage = false;
        levelRows = new char[110][];
        tileSets = new SpriteNode[110];
        historyTimes = new long[4][110];
        itemSlots = new int[110][];
        historyScores = new int[4][110];
        historyTotals = new long[4];
        completedCounts = new int[4];
        difficulty = new byte[4];
        clearCounts = new int[4];
        hintIds = new short[4][];
        lockCounts = new int[4];
        bestScores = new int[4];
        playerNames = new String[3];
        // Groups are contiguous: each start is the previous start plus its size (0, 27, 53, 85),
        // and 85 + 25 = 110 matches the 110-row arrays such as levelRows.
        groupStart = new int[]{0, 27, 53, 85};
        groupSize = new int[]{27, 26, 32, 25};
        animTick = 0;
        cheatsEnabled = false;
        boardCells = new int[][]{{0, 47, 47, 47, 47, 47, 47, 47, 47, 47, 47}, {6, 33, 41, 43, 42, 31, 47, 47, 47, 47, 47},
                {5, 108, 59, 60, 31, 47, 47, 47, 47, 47, 47}, {8, 47, 59, 4467, 29, 65, 64, 31, 30, 47, 47},
                {6, 47, 29, 64, 65, 47, 32, 47, 47, 47, 47}, {9, 29, 68, 322, 33, 66, 35, 71, 31, 32, 47},
                {8, 64, 111, 112, 29, 113, 63, 31, 32, 47, 47}, {4, 47, 114, 47, 32, 47, 47, 47, 47, 47, 47},
                {4, 47, 116, 47, 32, 47, 47, 47, 47, 47, 47}, {4, 47, 118, 47, 32, 47, 47, 47, 47, 47, 47},
                {4, 47, 117, 47, 32, 47, 47, 47, 47, 47, 47}, {4, 47, 262, 47, 32, 47, 47, 47, 47, 47, 47},
                {7, 66, 66, 66, 66, 58, 31, 32, 47, 47, 47}, {5, 37, 27, 26, 31, 47, 47, 47, 47, 47, 47},
                {5, 38, 27, 26, 31, 47, 47, 47, 47, 47, 47}, {5, 39, 27, 26, 31, 32, 47, 47, 47, 47, 47},
                {8, 347, 46, 78, 29, 64, 80, 31, 47, 47, 47}, {5, 71, 81, 82, 31, 32, 47, 47, 47, 47, 47},
                {5, 74, 27, 26, 31, 47, 47, 47, 47, 47, 47}, {5, 72, 27, 26, 31, 47, 47, 47, 47, 47, 47},
                {5, 109, 27, 26, 31, 47, 47, 47, 47, 47, 47}, {5, 250, 27, 26, 31, 47, 47, 47, 47, 47, 47}};
        // Row i here pairs with row i of boardCells, and every row begins with the same value in
        // both tables, so change them together.
        boardAttrs = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {6, 0, 5, 5, 5, 1, 0, 0, 0, 0, 0},
                {5, 0, 15, 16, 1, 0, 0, 0, 0, 0, 0}, {8, 0, 15, 11, 7, 20, 8, 1, 10, 0, 0},
                {6, 0, 7, 8, 20, 1, 2, 0, 0, 0, 0}, {9, 0, 21, 22, 5, 18, 12, 23, 1, 37, 0, 0},
                {8, 0, 24, 25, 26, 27, 9, 1, 2, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {7, 0, 28, 29, 30, 31, 1, 2, 0, 0, 0},
                {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 4, 3, 1, 2, 0, 0, 0, 0, 0},
                {8, 0, 34, 35, 7, 8, 36, 1, 2, 0, 0}, {5, 0, 32, 33, 1, 2, 0, 0, 0, 0, 0},
                {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 2, 3, 1, 0, 0, 0, 0, 0, 0},
                {5, 0, 2, 3, 1, 0, 0, 0, 0, 0, 0}};
        nameBuffer = new byte[11];
        nameLength = 0;
    }

    /**
     * Forgetting the open file index makes the next readResource reload the size table even when
     * the file number is unchanged.
     */
    private static void setResourceTable(String name, int[] offsets) {
        statusText = name;
        resourceOffsets = offsets;
        currentResourceIndex = -1;
    }

    /**
     * Drops the size table and stream and clears currentResourceIndex so the next read reopens the
     * file. With no stream open, close() throws and the empty catch absorbs it.
     */
    private static void releaseStream() {
        entryOffsets = null;
        entrySizes = null;
        try {
            resourceStream.close();
        } catch (Exception e) {
        }
        resourceStream = null;
        System.gc();
        currentResourceIndex = -1;
    }

    // Resources are split into numbered files; each file starts with a table of
    // little-endian entry sizes, followed by the entries themselves.
    private static byte[] readResource(int index) {
        try {
            // An index outside every range leaves found at -1; the array access with it throws and
            // the catch returns null.
            int found = -1;
            for (int i = 0; i < resourceOffsets.length - 1; i++) {
                if (index >= resourceOffsets[i] && index < resourceOffsets[i + 1]) {
                    found = i;
                    break;
                }
            }
            // Same file as the last read: the stream and its size table are reused.
            if (currentResourceIndex != found) {
                currentResourceIndex = found;
                pendingState = resourceOffsets[currentResourceIndex + 1] - resourceOffsets[currentResourceIndex];
                entryOffsets = new int[pendingState];
                entrySizes = new int[pendingState];
                titleText = new StringBuffer().append(statusText).append(currentResourceIndex).toString();
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
                resourceStream = openResource(titleText);
                // tickCount tracks the byte position of resourceStream; a freshly opened file sits
                // just past its size table of 4 bytes per entry, so 5 entries put it at 20.
                tickCount = 4 * pendingState;
                entryOffsets[0] = tickCount;
                for (int i = 0; i < pendingState; i++) {
                    entrySizes[i] = readIntLE(resourceStream);
                }
                for (int i = 1; i < pendingState; i++) {
                    // Entry offsets are running sums after the size table; with 5 entries and
                    // sizes 10 and 30 for the first two, entries 0, 1 and 2 start at 20, 30 and
                    // 60.
                    entryOffsets[i] = entryOffsets[i - 1] + entrySizes[i - 1];
                }
            }
            int entry = index - resourceOffsets[currentResourceIndex];
            if (entryOffsets[entry] > tickCount) {
                resourceStream.skip(entryOffsets[entry] - tickCount);
            } else if (entryOffsets[entry] < tickCount) {
                resourceStream.close();
                resourceStream = openResource(titleText);
                resourceStream.skip(entryOffsets[entry]);
            }
            byte[] data = new byte[entrySizes[entry]];
            resourceStream.read(data, 0, data.length);
            tickCount = entryOffsets[entry] + data.length;
            return data;
        } catch (Exception e) {
            // Any open, seek or read failure yields null.
            return null;
        }
    }

    private static short readUnsignedByte(byte[] bytes, int offset) {
        return (short) (bytes[offset] & 0xff);
    }

    private static short readShortLE(byte[] bytes, int offset) {
        // Little-endian and signed through the short cast: bytes 0xFF, 0xFF give -1.
        return (short) ((bytes[offset] & 0xff) + ((bytes[offset + 1] & 0xff) << 8));
    }

    private static int readUnsignedShort(byte[] bytes, int offset) {
        // Big-endian, unlike its neighbours: bytes 0x01, 0x02 give 258, and the result is always 0
        // to 65535.
        return (bytes[offset + 1] & 0xff) + ((bytes[offset] & 0xff) << 8) & 0xffff;
    }

    private static int readIntLE(InputStream stream) {
        try {
            // Little-endian: bytes 0x10, 0, 0, 0 give 16. An IOException yields 0.
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Parses glyph metrics for a slot and keeps them per slot so setCurrentAnimation can switch
     * without reading again. loadCharMap must run first, since the arrays are sized from
     * charBuffer, and the per-slot outer arrays must already have room for slot.
     */
    private static void loadAnimation(int slot) {
        // bodies[slot] is filled last, so a load that throws part way leaves it null and the next
        // call parses again.
        if (bodies[slot] != null) {
            return;
        }
        setResourceTable("fn", ANIM_OFFSETS_E);
        // Slot n uses records 2n+1 and 2n+2, since record 0 is the character map; with entries 0
        // to 4 only slots 0 and 1 exist.
        int recordId = 1 + (slot << 1);
        byte[] header = readResource(recordId);
        int pos = 3;
        byte tag0 = header[0];
        byte tag1 = header[1];
        lineSkip = header[2];
        int hasExtended = 0;
        // An optional "FAC" prefix marks the extended format, whose header also
        // counts glyphs built from two images.
        if (tag0 == 'F' && tag1 == 'A' && lineSkip == 'C') {
            hasExtended = 1;
            tag0 = header[3];
            tag1 = header[4];
            lineSkip = header[5];
            pos = 6;
        }
        // Kept as the slot's frame time; setCurrentAnimation restores it into currentFrameTime.
        menuIndex = header[pos++];
        baseOffset = tag1;
        lineHeight2 = tag0;
        fadeStep = readUnsignedShort(header, pos);
        pos += 2;
        if (hasExtended != 0) {
            // Offset 9 is where pos stands in the extended format: 6 bytes of prefix and tags, 1
            // for menuIndex, 2 for fadeStep.
            counter = readUnsignedShort(header, 9);
            pos += 2;
        }
        frameCounter2 = readUnsignedShort(header, pos);
        pos += 2;
        int length = charBuffer.length;
        charAdvance = new byte[length];
        glyphHeight = new byte[length];
        glyphOriginX = new byte[length];
        glyphOriginY = new byte[length];
        glyphBaseline = new byte[length];
        glyphImageIndex = new short[length];
        currentFrameTime = menuIndex;
        if (counter > 0) {
            glyphImageIds = new short[counter << 1];
            glyphOffsetX = new byte[counter << 1];
            glyphOffsetY = new byte[counter << 1];
        }
        tileData[slot] = new byte[5][];
        levelShorts[slot] = new short[1][];
        tileCounts[slot] = new int[6];
        colorData[slot] = new byte[2][];
        short s1 = 0;
        for (int i = 0; i < fadeStep; i++) {
            // idx is a position in charBuffer, not a character code, and must be below
            // charBuffer.length; simple records take 6 bytes, compound ones 4 bytes plus 3 per
            // part.
            int idx = header[pos++] & 0xff;
            charAdvance[idx] = header[pos++];
            glyphHeight[idx] = header[pos++];
            glyphOriginX[idx] = header[pos++];
            glyphOriginY[idx] = header[pos++];
            glyphBaseline[idx] = header[pos++];
            glyphImageIndex[idx] = -1;
        }
        // The closing entry appended by loadCharMap never draws an image.
        glyphImageIndex[charBuffer.length - 1] = -1;
        for (int i = 0; i < counter; i++) {
            int idx = header[pos++] & 0xff;
            charAdvance[idx] = header[pos++];
            glyphHeight[idx] = header[pos++];
            glyphBaseline[idx] = header[pos++];
            // s1 counts parts, two per compound glyph, so compound glyph k owns parts 2k and 2k+1
            // and stores 2k as its image index; the third one uses parts 4 and 5.
            glyphImageIndex[idx] = s1;
            for (int j = 0; j < 2; j++) {
                int img = header[pos++] & 0xff;
                glyphImageIds[s1] = (short) img;
                glyphOffsetX[s1] = header[pos++];
                glyphOffsetY[s1] = header[pos++];
                s1++;
            }
        }
        // Set after parsing, so the first two map entries always advance by lineSkip and draw no
        // image, whatever the header held for them.
        charAdvance[0] = lineSkip;
        glyphImageIndex[0] = -1;
        charAdvance[1] = lineSkip;
        glyphImageIndex[1] = -1;
        byte[] extra = readResource(recordId + 1);
        AudioChannel channel = audioChannel = new AudioChannel();
        Object placeholder = null;
        channel.load(extra, 0, false);
        audioChannel.setIndex(0);
        tileData[slot][0] = glyphHeight;
        tileData[slot][1] = charAdvance;
        tileData[slot][2] = glyphBaseline;
        tileData[slot][3] = glyphOffsetX;
        tileData[slot][4] = glyphOffsetY;
        levelShorts[slot][0] = glyphImageIds;
        colorData[slot][0] = glyphOriginX;
        colorData[slot][1] = glyphOriginY;
        pageOffsets[slot] = glyphImageIndex;
        tileCounts[slot][0] = lineSkip;
        tileCounts[slot][1] = menuIndex;
        tileCounts[slot][2] = lineHeight2;
        tileCounts[slot][3] = baseOffset;
        tileCounts[slot][4] = counter;
        tileCounts[slot][5] = frameCounter2;
        bodies[slot] = audioChannel;
        cacheKey = slot;
        length = charBuffer.length;
        phase = 0;
        frameCounter = 0;
        volumeMin = 0;
        frameIndex = 0;
        // These maxima cover letters only, phase and frameCounter uppercase only, and are not kept
        // per slot, so they describe the last slot loaded rather than the one chosen by
        // setCurrentAnimation.
        for (int i = 0; i < length; i++) {
            char c = charBuffer[i];
            if ((c >= 'a' && c <= 'z') || isUpperCaseLetter(c)) {
                if (glyphHeight[i] > volumeMin) {
                    volumeMin = glyphHeight[i];
                }
                if (glyphBaseline[i] > frameIndex) {
                    frameIndex = glyphBaseline[i];
                }
                if (isUpperCaseLetter(charBuffer[i])) {
                    if (glyphHeight[i] > phase) {
                        phase = glyphHeight[i];
                    }
                    if (glyphBaseline[i] > frameCounter) {
                        frameCounter = glyphBaseline[i];
                    }
                }
            }
        }
        // Both records are read, so the stream and size table are freed.
        releaseStream();
        System.gc();
    }

    /**
     * Makes a loaded slot's glyph data current. The slot must have been loaded, or
     * tileCounts[slot] is null.
     */
    public static void setCurrentAnimation(int slot) {
        int frameTime = tileCounts[slot][1];
        // Arrays are copied only when switching slots; currentFrameTime is reset from the slot
        // either way.
        if (cacheKey != slot) {
            glyphHeight = tileData[slot][0];
            charAdvance = tileData[slot][1];
            glyphBaseline = tileData[slot][2];
            glyphOffsetX = tileData[slot][3];
            glyphOffsetY = tileData[slot][4];
            glyphImageIds = levelShorts[slot][0];
            glyphOriginX = colorData[slot][0];
            glyphOriginY = colorData[slot][1];
            glyphImageIndex = pageOffsets[slot];
            lineSkip = (byte) tileCounts[slot][0];
            menuIndex = (byte) tileCounts[slot][1];
            lineHeight2 = tileCounts[slot][2];
            baseOffset = tileCounts[slot][3];
            counter = tileCounts[slot][4];
            frameCounter2 = tileCounts[slot][5];
            audioChannel = bodies[slot];
        }
        cacheKey = slot;
        currentFrameTime = frameTime;
    }

    /**
     * Reads record 0 into charBuffer once; later calls return at once.
     */
    private static void loadCharMap() {
        if (charBuffer != null) {
            return;
        }
        setResourceTable("fn", ANIM_OFFSETS_E);
        byte[] data = readResource(0);
        int pos = 0;
        // The count and every character are big-endian 16-bit values, 2 bytes each.
        int count = readUnsignedShort(data, 0);
        pos += 2;
        charBuffer = new char[count + 1];
        // One extra closing entry follows the mapped characters, so charBuffer is one longer than
        // count.
        charBuffer[count] = 182;
        for (int i = 0; i < count; i++) {
            charBuffer[i] = (char) readUnsignedShort(data, pos);
            pos += 2;
        }
        releaseStream();
    }
}
