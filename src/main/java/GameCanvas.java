/*
 * Runs a MIDP puzzle game on one Canvas whose state is held entirely in static fields. run() loops
 * while bit 1 of flags is set: each frame it turns key events into per-frame masks, steps a state
 * machine on currentScreen (loading, splash, menus, name entry, statistics, group and level
 * browsing, play, exit) and repaints, and paint() draws the same screen from the same fields. Text
 * is stored as arrays of codes into a character map and drawn from bitmap fonts, backed by pack
 * strings, label expansion and a five-slot line-layout cache. Music runs on a separate thread in
 * playbackLoop, which talks to the UI thread through request fields and a hold/acknowledge flag
 * pair. Settings, names, scores and level progress live in record 1 of a record store named save,
 * at fixed byte offsets shared by the one writer and the several readers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static and the constructor records this object in instance, so the platform
 * callbacks, run() and paint() all work on the same shared state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * readResource treats each adjacent pair of a range array as one file's half-open index range,
     * so {0, 5} means a single file, fn0, holding entries 0 to 4; for a two-entry array starting
     * at 0 the second value is also the entry count.
     */
    private static int[] fontRange = {0, 5};
    // resource table ranges: {first, count}
    private static int[] spriteRange = {0, 75};
    /**
     * Has one more entry than spriteRange: index 75 is the icon data, read after the 75 sprite
     * entries.
     */
    private static int[] imageRange = {0, 76};
    /**
     * Each level range covers one bank file whose entry count equals the matching groupSize value
     * (27, 26, 32 and 25), which loadLevelBank relies on when it reads entries 0 to groupSize - 1.
     */
    private static int[] levelRange1 = {0, 27};
    private static int[] levelRange2 = {0, 26};
    private static int[] levelRange3 = {0, 32};
    private static int[] levelRange4 = {0, 25};
    /**
     * resourcePrefix and resourceOffsets are set by setResourceTable; readResource opens the file
     * named prefix plus file index and keeps it in resourceStream, with currentResourceIndex
     * naming the open file or -1 for none.
     */
    private static String resourcePrefix;
    private static String resourceName;
    private static int[] resourceOffsets;
    private static int currentResourceIndex;
    private static int fileEntryCount;
    /**
     * Per-file tables filled when a file is opened: entryOffsets holds each entry's byte offset
     * from the start of the file and entrySizes its length in bytes.
     */
    private static int[] entryOffsets;
    private static int[] entrySizes;
    private static InputStream resourceStream;
    /**
     * Bytes consumed so far from resourceStream, used to decide whether the next entry is reached
     * by skipping forward or by reopening the file.
     */
    private static int streamPosition;
    /**
     * Set by applyDisabled or after a platform request; paint then draws nothing and the next
     * run() frame calls exit().
     */
    private static boolean disabled = false;
    /**
     * hasInfoUrl and infoUrl come from the MIDlet-Info-URL property in load step 3; requestedUrl
     * is picked up by run() once and handed to platformRequest.
     */
    private static boolean hasInfoUrl;
    private static String requestedUrl;
    private static String infoUrl;
    /**
     * The character map: code k stands for charBuffer[k]. loadCharMap appends one extra final
     * entry, which drawSegment never draws and buildLayout treats as a wrap point.
     */
    private static char[] charBuffer;
    /**
     * Metrics of the current font, copied in by loadFont or setCurrentFont; the drawing and
     * measuring code reads only these, never the per-slot tables.
     */
    private static byte spaceWidth;
    private static byte fontSpacing;
    public static int fontHeight;
    private static int maxCapitalHeight;
    private static int maxCapitalBaseline;
    private static int maxLetterHeight;
    private static int maxLetterBaseline;
    private static int simpleGlyphCount;
    private static int compoundGlyphCount;
    private static int frameCounter2;
    /**
     * Per-glyph tables indexed by code: advance (which is also the drawn width), height, baseline
     * offset, x and y of the glyph in the sheet, and the first part index of a compound glyph or
     * -1.
     */
    private static byte[] charAdvance;
    private static byte[] glyphHeight;
    private static byte[] glyphBaseline;
    private static byte[] glyphOriginX;
    private static byte[] glyphOriginY;
    private static short[] glyphImageIndex;
    /**
     * For compound glyphs, indexed by part number: the code each part is drawn as, and its x and y
     * offset from the glyph position.
     */
    private static short[] glyphImageIds;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    /**
     * The glyph sheet of the current font. paint selects entry 2 * theme for normal text and 2 *
     * theme + 1 for highlighted text.
     */
    private static AudioChannel fontImage;
    private static int fontBaseline;
    private static int letterSpacing;
    /**
     * -1 matches no slot, so the first setCurrentFont always copies.
     */
    private static int currentFont = -1;
    /**
     * Per-slot copies of the tables above, indexed by font slot (load step 1 makes two slots);
     * setCurrentFont swaps them back into the current-font fields.
     */
    private static byte[][][] fontBytes;
    private static short[][][] fontImageIds;
    private static byte[][][] fontOrigins;
    private static int[][] fontMetrics;
    private static short[][] fontImageIndex;
    private static AudioChannel[] fontImages;
    /**
     * Pack strings that contain label references: pageData holds the raw codes, expandedPages the
     * same text with labels substituted (rebuilt lazily), pageIds the string id of each of the 16
     * slots, and labelCodes the cached code array per label id.
     */
    private static short[][] pageData;
    private static short[][] expandedPages;
    private static short[] pageIds;
    private static short[][] labelCodes;
    private static int pageCount = 0;
    /**
     * Pack strings without label references, indexed by string id (376 entries). packHeader holds
     * the loaded pack key or -1, the first string id and the string count.
     */
    private static short[][] packStrings;
    private static byte currentPack;
    private static short[] packHeader = new short[3];
    /**
     * Five cached line layouts from buildLayout, keyed by string id in entry 0; nextCacheSlot is
     * the slot evicted next once all five are in use.
     */
    private static short[][] layoutCache = new short[5][];
    private static byte nextCacheSlot;
    /**
     * languageNames is indexed by pack key; languageEntries maps a visible language position to
     * its record index in resource I, and languageKeys maps that record index to the pack key.
     */
    private static short[][] languageNames;
    private static int[] languageEntries;
    private static int languageCount;
    private static int[] languageKeys;
    /**
     * Set once the first pack has loaded; until then soft keys, progress text and the orientation
     * message are not drawn.
     */
    private static boolean textsLoaded;
    /**
     * saveDisabled stays true after any failed write. errorCode 1 is set by a failed save, run()
     * moves it to 2, and paint shows the error screen until a key clears it or exits.
     */
    private static boolean saveDisabled = false;
    private static byte errorCode = 0;
    /**
     * Priority of each track, indexed by the low 9 bits of a track number; hasPriorityOver
     * compares two entries.
     */
    private static int[] trackPriorities;
    /**
     * Volume levels applied by startPlayer: primaryVolume for media type 0, secondaryVolume for
     * any other. The constructor may override both from c.p.
     */
    private static byte primaryVolume;
    private static byte secondaryVolume;
    /**
     * allowPriority gates tracks with bit 0x8000 set and allowRegular gates all others;
     * applySoundMode sets both from soundMode.
     */
    private static boolean allowPriority;
    private static boolean allowRegular;
    private static boolean vibrateOn;
    /**
     * isPausing is true between pauseGame and the resume in keyPressed. switching is set during
     * that resume so requestTrack waits, and isWaiting is set while playbackLoop creates a player
     * so pauseGame waits.
     */
    private static boolean isPausing;
    private static boolean switching;
    private static boolean isWaiting;
    /**
     * The track number of the open player or -1. loopRemaining holds loops still owed across a
     * pause (negative means endless), and forcePlay marks the current track as a priority one,
     * which pauseGame keeps.
     */
    private static int currentTrack;
    private static Player musicPlayer;
    private static InputStream mediaStream;
    private static int mediaType;
    private static boolean forcePlay;
    private static int loopRemaining;
    /**
     * Indexed by media type, which is bits 13 and 14 of a track number.
     */
    private static String[] mediaTypes;
    /**
     * A priority track asked for while paused, started by the resume in keyPressed; pendingLoops
     * is its loop count.
     */
    private static int pendingTrack;
    private static int pendingLoops;
    private static LoaderThread audioHandler;
    /**
     * Handshake with playbackLoop: holdRequested asks it to park and stopAck shows it is parked.
     * running keeps the loop going; requestedTrack and requestedLoops are a one-slot mailbox, with
     * -1 meaning empty.
     */
    private static boolean stopAck;
    private static boolean holdRequested;
    private static boolean running;
    private static int requestedTrack;
    private static int requestedLoops;
    /**
     * A track number that the next loop pass should stop if it is current; -1 for none.
     */
    private static int finishedTrack;
    /**
     * Set in load step 8 when the audio thread starts; releaseResources only touches audio after
     * that.
     */
    private static boolean playbackStarted;
    /**
     * 1 in portrait, where isKeyPressed and its companions use the alternate masks; 0 otherwise.
     */
    private static int keyLayout;
    /**
     * Bit masks over the rows of keyCodeTable: heldKeys holds the keys down now, pressedKeys the
     * presses since the last frame, lastPressed this frame's snapshot read by isKeyPressed;
     * clearedKeys, repeatKeys and releasedKeys are rebuilt by run() every frame.
     */
    private static long heldKeys;
    private static long pressedKeys;
    private static long lastPressed;
    private static int keyCount;
    /**
     * Per key bit, the tick of its last press, used to spot a second press within 15 ticks.
     */
    private static long[] keyBits;
    private static long repeatKeys;
    private static long releasedKeys;
    private static long clearedKeys;
    /**
     * TimerUtil.ticks at the last key reset or the last time run() folded heldKeys into
     * clearedKeys; the fold happens again 250 ticks later.
     */
    private static long lastTapTime;
    /**
     * While positive, run() discards all key input each frame and resets the key state when it
     * reaches zero.
     */
    private static int popupTimer;
    /**
     * Digits typed so far, kept modulo keyModulus (10 to the eighth power) while codeEntry is set.
     */
    private static int keySequence;
    private static int keyModulus;
    private static boolean codeEntry;
    /**
     * Row i lists the key codes bound to action bit i, so a key code maps to the OR of 1 << i over
     * every row that contains it. Rows holding only 0 match code 0, which keyPressed filters out.
     */
    private static final int[][] keyCodeTable;
    private static int cheatFlags;
    private static GameCanvas instance;
    private static Display display;
    /**
     * When set, run() sleeps so frames are at least 50 ticks apart.
     */
    private static boolean throttleFrames;
    private static long currentTime;
    private static long lastTime;
    /**
     * Bit 1 keeps run() looping, bit 2 marks the game paused, bit 4 allows pauseGame to pause, and
     * bit 8 makes run() wait each frame until bit 2 is set. The constructor leaves it at 5.
     */
    private static int flags;
    private static Random random;
    /**
     * Defaults until the constructor reads the real canvas size; sizeChanged updates them
     * afterwards.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Longest allowed gap between frames before run() pauses the game, read from c.p; when it is
     * not positive that check is off and hideNotify pauses instead.
     */
    public static short maxFrameGap;
    private static int orientation;
    private static doodlefit midlet;
    /**
     * True while the portrait-orientation message is shown; paint then draws string 28 and run()
     * skips the screen logic.
     */
    private static boolean inMessage;
    /**
     * Loaded sprites by resource index (75 slots); entries are filled on demand by loadSprite and
     * may be null until then.
     */
    public static Sprite[] sprites;
    /**
     * The image from entry 75 of the i files, drawn under menu 2.
     */
    private static AudioChannel iconRenderer;
    /**
     * Frame counter, incremented once per run() pass and used for key repeat timing.
     */
    public static int tick;
    /**
     * currentScreen is the screen stepped and drawn; requestedScreen takes effect at the end of a
     * run() frame, when previousScreen records the screen left.
     */
    private static int currentScreen;
    private static int previousScreen;
    private static int requestedScreen;
    /**
     * 0 or 1. Selects backdrop colours, sprite palettes, the font sheet entries 2 * theme and 2 *
     * theme + 1, and the edge sprite set.
     */
    static byte theme;
    private static byte previousTheme;
    /**
     * Sprite indexes used by the edge and bar drawers, set by setSpriteSet and switchTheme.
     */
    private static int verticalSprite;
    private static int horizontalSprite;
    /**
     * Enables the random shift in the edge and bar drawers.
     */
    private static boolean twitchOn;
    /**
     * Raw bytes of each level widened to chars of 0 to 255, from loadLevelBank.
     */
    static char[][] levelData;
    /**
     * Outline node chain of each level, drawn by drawOutline.
     */
    private static SpriteNode[] levelShapes;
    /**
     * Per profile and level: 0 locked, 1 open, and above 1 solved, where bit v set means variant v
     * has been solved.
     */
    static long[][] levelProgress;
    /**
     * Per level: entry [1] is the size of one variant's block of pieces, and entries from index 2
     * pack each piece as type << 16 | cell, with cell = row * 12 + column.
     */
    private static int[][] levelPieces;
    /**
     * Per profile and level score, stored as one byte each.
     */
    static int[][] levelScores;
    /**
     * Play time per profile in milliseconds; the save record keeps whole seconds.
     */
    static long[] playTimes;
    private static int[] playCounts;
    /**
     * Per-profile statistics shown on screen 62 and stored from offset 498 of the save record.
     */
    static byte[] levelsSolved;
    static int[] solutionsFound;
    /**
     * Encoded summary line for each group, built by buildGroupLabels.
     */
    private static short[][] groupLabels;
    /**
     * Layout numbers set in load step 12; many positions are in 15-pixel cells, so cellWidth and
     * cellHeight are the screen size in cells.
     */
    private static int reservedRows;
    private static int listMargin;
    static int cellHeight;
    static int cellWidth;
    static int gridStep;
    /**
     * isUnlocked reports a group as open while its count is 0.
     */
    private static int[] lockCounts;
    /**
     * Group index shown by the level browser.
     */
    static int currentWorld;
    /**
     * Browser position in hundredths of a level, 100 per level, so 250 lies halfway between levels
     * 2 and 3; scrollSpeed is added each frame while scrolling.
     */
    private static int scrollPos;
    private static boolean scrolling;
    private static int scrollSpeed;
    /**
     * Global level index (0 to 109) started on screen 90.
     */
    static int selectedLevel;
    static int[] bestScores;
    /**
     * Names of up to three players; currentProfile 3 means no player is chosen. profileCount is
     * the number of slots used, filled from slot 0.
     */
    private static String[] playerNames;
    private static int profileCount;
    static int currentProfile;
    /**
     * The group-select list box in pixels and its row metrics, set when screen 70 starts.
     */
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int groupCount;
    private static int visibleRows;
    private static int rowHeight;
    /**
     * Highlighted group on screen 70, or -1 after leaving it.
     */
    static int selectedGroup;
    static int gameMode;
    /**
     * The play view and its animator while screen 90 is active; resetViews drops both.
     */
    private static HudPanel activeView;
    private static Animator animator;
    /**
     * Frame width of the current horizontal edge sprite, used as the inset of text pages.
     */
    private static int cellPadding;
    /**
     * Set once a loading sequence has its progress-bar sprite ready; paint shows the bar only
     * then.
     */
    private static boolean assetsLoaded;
    /**
     * First global level index and level count of each group.
     */
    public static int[] groupStart;
    public static int[] groupSize;
    /**
     * Advanced by 8 on each paint of screen 70 to scroll the outline rows.
     */
    private static int marqueeTick;
    static boolean cheatsEnabled;
    /**
     * A 64x64 ARGB tile for the splash overlay, refilled only when cachedColor changes.
     */
    private static int[] pixelBuffer;
    private static int cachedColor;
    /**
     * Splash countdown, see run(); splashSprite and splashImage are the resource indexes of the
     * current splash.
     */
    private static int splashCountdown;
    private static int splashSprite;
    private static int splashImage;
    /**
     * Menu tables, laid out as described in the static initializer.
     */
    private static int[][] menuEntries;
    private static byte[][] menuCommands;
    /**
     * Visible language position chosen, or -1 before any is chosen.
     */
    private static int languageIndex;
    /**
     * currentEntries is menuEntries[currentMenu] and menuCursor indexes it. The history arrays are
     * four-deep stacks of earlier menus and cursors.
     */
    private static int[] currentEntries;
    private static int currentMenu;
    private static int menuCursor;
    private static int[] cursorHistory;
    private static int[] menuHistory;
    /**
     * Count of entries without the hidden bit, and the index of the first such entry.
     */
    private static int visibleEntries;
    private static int firstVisible;
    /**
     * pageSize is how many 38-pixel rows fit; pageRows is the lesser of that and visibleEntries;
     * scrollStart is the first row drawn.
     */
    private static int pageSize;
    private static int pageRows;
    private static int scrollStart;
    /**
     * Text id naming the current sound mode, 41 to 44.
     */
    private static int soundTextId;
    private static int listTextFlags;
    /**
     * Width of the highlighted row's text, from updateLabelWidth.
     */
    private static int labelWidth;
    /**
     * For text pages: maxScroll is the total row count in listRows, maxRows how many fit, and
     * rangeStart the first row shown.
     */
    private static int maxScroll;
    private static int maxRows;
    private static int rangeStart;
    /**
     * Each row is {string id, line number within that string}.
     */
    private static int[][] listRows;
    private static int[] lineBuffer;
    /**
     * Height kept free at the bottom for soft keys; set to font 0's height in load step 1.
     */
    private static int bottomY;
    private static int listLineHeight;
    private static int cellSpan;
    /**
     * 0 to 3, see applySoundMode; command 5 never selects 3.
     */
    private static int soundMode;
    /**
     * Set when settings changed without a save; command 37 saves then.
     */
    private static boolean dirty;
    /**
     * 65 for menus that draw sprite 3 in their header, 1 otherwise.
     */
    private static int headerHeight;
    /**
     * Display strings for menu rows, rebuilt when the language, theme, twitch setting or profile
     * changes.
     */
    private static String soundLabel;
    private static String themeLabel;
    private static String twitchLabel;
    private static String profileLabel;
    private static String welcomeLabel;
    /**
     * True while screen 50 is stepping through switchTheme; the menu is not drawn and input is
     * ignored then.
     */
    private static boolean switchingTheme;
    /**
     * Encoded single letters for the name keyboard: 0 to 25 lower case, 26 to 51 upper case.
     */
    private static short[][] keyGlyphs;
    private static boolean shiftOn;
    /**
     * True when the name has at least one character; the space and done keys work only then.
     */
    private static boolean nameEntered;
    /**
     * Tile under the name-keyboard cursor, see tileAt; cursorX and cursorY are its grid cell.
     */
    private static int lastTile;
    private static int cursorX;
    private static int cursorY;
    /**
     * The name being typed, up to 10 bytes followed by a 0.
     */
    private static byte[] nameBuffer;
    private static byte nameLength;
    private static int bufferPos;
    private static int bufferLength;
    private static int bufferMark;
    /**
     * 2 while the rejected-name message is shown on screen 60.
     */
    private static int keyboardState;
    /**
     * Step counter shared by every multi-step screen, restarted on entry to each; lastStage is the
     * final step of runLoadStep.
     */
    private static int stage;
    private static int lastStage;


    static {
        // Priorities for tracks 0 to 2; track 2 outranks the other two.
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
        pendingTrack = -1;
        stopAck = false;
        holdRequested = false;
        requestedTrack = -1;
        requestedLoops = 0;
        finishedTrack = -1;
        playbackStarted = false;
        heldKeys = 0L;
        pressedKeys = 0L;
        lastPressed = 0L;
        repeatKeys = 0L;
        releasedKeys = 0L;
        clearedKeys = 0L;
        lastTapTime = 0L;
        popupTimer = 0;
        // Digit entry is watched from the start; see keyPressed.
        codeEntry = true;
        // Rows 0 to 9 bind KEY_NUM0 to KEY_NUM9 plus two other codes each, rows 10 and 11 bind
        // KEY_STAR and KEY_POUND plus one other code, rows 12 to 18 bind single negative codes,
        // and row 19 binds nothing. Masks used elsewhere combine rows: 131076 is bits 2 and 17.
        keyCodeTable = new int[][]{{109, KEY_NUM0, 77}, {114, KEY_NUM1, 82}, {116, KEY_NUM2, 84}, {121, KEY_NUM3, 89},
                {102, KEY_NUM4, 70}, {103, KEY_NUM5, 71}, {104, KEY_NUM6, 72}, {118, KEY_NUM7, 86}, {98, KEY_NUM8, 66},
                {110, KEY_NUM9, 78}, {106, KEY_STAR}, {117, KEY_POUND}, {-6}, {-7}, {-5}, {-3},
                {-4}, {-1}, {-2}, new int[0], {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        throttleFrames = true;
        lastTime = 0L;
        flags = 1;
        screenWidth = 320;
        screenHeight = 240;
        inMessage = false;
        // Every per-level array has 110 rows, the sum of groupSize.
        levelData = new char[110][];
        levelShapes = new SpriteNode[110];
        levelProgress = new long[4][110];
        levelPieces = new int[110][];
        levelScores = new int[4][110];
        playTimes = new long[4];
        playCounts = new int[4];
        levelsSolved = new byte[4];
        solutionsFound = new int[4];
        groupLabels = new short[4][];
        lockCounts = new int[4];
        bestScores = new int[4];
        playerNames = new String[3];
        // Groups are contiguous: each start is the previous start plus its size (0, 27, 53, 85),
        // and 85 + 25 = 110 matches the 110-row arrays such as levelData.
        groupStart = new int[]{0, 27, 53, 85};
        groupSize = new int[]{27, 26, 32, 25};
        marqueeTick = 0;
        cheatsEnabled = false;
        // Each row is one menu: [0] is the last index n, [1] the header text id (47 for none), [2]
        // to [n-2] the entries, and [n-1] and [n] the left and right soft-key texts. Entry bit
        // 0x1000 hides a row, 0x800 blocks selecting it, and the low 11 bits are the text id. Row
        // 1 has n = 6, header 33, entries 41, 43 and 42, and soft keys 31 and 47. A menuCommands
        // row uses the same indexes: [n-1] runs on select, [n] on back.
        menuEntries = new int[][]{{0, 47, 47, 47, 47, 47, 47, 47, 47, 47, 47}, {6, 33, 41, 43, 42, 31, 47, 47, 47, 47, 47},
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
        // Row i here pairs with row i of menuEntries, and every row begins with the same value in
        // both tables, so change them together.
        menuCommands = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {6, 0, 5, 5, 5, 1, 0, 0, 0, 0, 0},
                {5, 0, 15, 16, 1, 0, 0, 0, 0, 0, 0}, {8, 0, 15, 11, 7, 20, 8, 1, 10, 0, 0},
                {6, 0, 7, 8, 20, 1, 2, 0, 0, 0, 0}, {9, 0, 21, 22, 5, 18, 12, 23, 1, 37, 0, 0},
                {8, 0, 24, 25, 26, 27, 9, 1, 2, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {7, 0, 28, 29, 30, 31, 1, 2, 0, 0, 0},
                {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 4, 3, 1, 2, 0, 0, 0, 0, 0},
                {8, 0, 34, 35, 7, 8, 36, 1, 2, 0, 0}, {5, 0, 32, 33, 1, 2, 0, 0, 0, 0, 0},
                {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 2, 3, 1, 0, 0, 0, 0, 0, 0},
                {5, 0, 2, 3, 1, 0, 0, 0, 0, 0, 0}};
        // Ten characters plus a terminating 0 byte.
        nameBuffer = new byte[11];
        nameLength = 0;
    }

    /**
     * Only records the table; the next readResource opens a file because currentResourceIndex no
     * longer matches. Callers pair each batch of reads with releaseStream.
     */
    private static void setResourceTable(String name, int[] offsets) {
        resourcePrefix = name;
        resourceOffsets = offsets;
        currentResourceIndex = -1;
    }

    /**
     * Closes the open file and forgets its tables. Resetting currentResourceIndex makes the next
     * readResource reopen the file and reread its size table, even when it is the same file.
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
            // Finds the file whose half-open range holds index. An index in no range leaves found
            // at -1, the table lookups then throw, and the catch returns null.
            int found = -1;
            for (int i = 0; i < resourceOffsets.length - 1; i++) {
                if (index >= resourceOffsets[i] && index < resourceOffsets[i + 1]) {
                    found = i;
                    break;
                }
            }
            // The size table is read only when the file changes, so reads within one file reuse
            // it.
            if (currentResourceIndex != found) {
                currentResourceIndex = found;
                // Offsets {0, 27} give one file of 27 entries.
                fileEntryCount = resourceOffsets[currentResourceIndex + 1] - resourceOffsets[currentResourceIndex];
                entryOffsets = new int[fileEntryCount];
                entrySizes = new int[fileEntryCount];
                resourceName = resourcePrefix + currentResourceIndex;
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
                resourceStream = openResource(resourceName);
                // streamPosition tracks the byte position of resourceStream; a freshly opened file sits
                // just past its size table of 4 bytes per entry, so 5 entries put it at 20.
                streamPosition = 4 * fileEntryCount;
                entryOffsets[0] = streamPosition;
                for (int i = 0; i < fileEntryCount; i++) {
                    entrySizes[i] = readIntLE(resourceStream);
                }
                // Entries follow the table back to back. Sizes 10, 20 and 5 with a 12-byte table
                // give offsets 12, 22 and 42.
                for (int i = 1; i < fileEntryCount; i++) {
                    entryOffsets[i] = entryOffsets[i - 1] + entrySizes[i - 1];
                }
            }
            // Position of index within its file.
            int entry = index - resourceOffsets[currentResourceIndex];
            // The stream only moves forward, so an entry ahead is reached by skipping and one
            // behind by reopening the file and skipping from its start. Reading entries in index
            // order never reopens.
            if (entryOffsets[entry] > streamPosition) {
                resourceStream.skip(entryOffsets[entry] - streamPosition);
            } else if (entryOffsets[entry] < streamPosition) {
                resourceStream.close();
                resourceStream = openResource(resourceName);
                resourceStream.skip(entryOffsets[entry]);
            }
            byte[] data = new byte[entrySizes[entry]];
            resourceStream.read(data, 0, data.length);
            // Records where the stream now stands for the next call.
            streamPosition = entryOffsets[entry] + data.length;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the byte as 0 to 255.
     */
    private static short readUnsignedByte(byte[] bytes, int offset) {
        return (short) (bytes[offset] & 0xff);
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234, held in a short, so values above 32767 come
     * out negative.
     */
    private static short readShortLE(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xff) + ((bytes[offset + 1] & 0xff) << 8));
    }

    /**
     * Big-endian, unlike readShortLE: bytes 0x01 then 0x02 give 258. The result is 0 to 65535.
     */
    private static int readUnsignedShort(byte[] bytes, int offset) {
        return (bytes[offset + 1] & 0xff) + ((bytes[offset] & 0xff) << 8) & 0xffff;
    }

    /**
     * Reads four bytes, lowest first; an IOException gives 0.
     */
    private static int readIntLE(InputStream stream) {
        try {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Parses glyph metrics for a slot and keeps them per slot so setCurrentFont can switch
     * without reading again. loadCharMap must run first, since the arrays are sized from
     * charBuffer, and the per-slot outer arrays must already have room for slot.
     */
    private static void loadFont(int slot) {
        // fontImages[slot] is filled last, so a load that throws part way leaves it null and the next
        // call parses again.
        if (fontImages[slot] != null) {
            return;
        }
        // Font slot s uses entry 1 + 2s of the fn file for its header and entry 2 + 2s for its
        // glyph image, so slot 0 reads entries 1 and 2 and slot 1 reads 3 and 4.
        setResourceTable("fn", fontRange);
        int recordId = 1 + (slot << 1);
        byte[] header = readResource(recordId);
        // A plain header holds height, baseline and space width in bytes 0 to 2, then letter
        // spacing, a two-byte glyph count, a two-byte value kept in fontMetrics[5], and the glyph
        // records.
        int pos = 3;
        byte tag0 = header[0];
        byte tag1 = header[1];
        spaceWidth = header[2];
        int hasExtended = 0;
        // An optional "FAC" prefix marks the extended format, whose header also
        // counts glyphs built from two images.
        if (tag0 == 'F' && tag1 == 'A' && spaceWidth == 'C') {
            hasExtended = 1;
            tag0 = header[3];
            tag1 = header[4];
            spaceWidth = header[5];
            pos = 6;
        }
        // Kept as the slot's letter spacing; setCurrentFont restores it into letterSpacing.
        fontSpacing = header[pos++];
        fontBaseline = tag1;
        fontHeight = tag0;
        // Counts in the header are big-endian.
        simpleGlyphCount = readUnsignedShort(header, pos);
        pos += 2;
        // Only the extended format has compound glyphs.
        compoundGlyphCount = 0;
        if (hasExtended != 0) {
            // Offset 9 is where pos stands in the extended format: 6 bytes of prefix and tags, 1
            // for fontSpacing, 2 for simpleGlyphCount.
            compoundGlyphCount = readUnsignedShort(header, 9);
            pos += 2;
        }
        frameCounter2 = readUnsignedShort(header, pos);
        pos += 2;
        // Tables are sized to the character map so any code can index them; a code with no glyph
        // record keeps advance 0, which drawGlyph skips as zero width.
        int length = charBuffer.length;
        charAdvance = new byte[length];
        glyphHeight = new byte[length];
        glyphOriginX = new byte[length];
        glyphOriginY = new byte[length];
        glyphBaseline = new byte[length];
        glyphImageIndex = new short[length];
        letterSpacing = fontSpacing;
        if (compoundGlyphCount > 0) {
            // Two parts per compound glyph.
            glyphImageIds = new short[compoundGlyphCount << 1];
            glyphOffsetX = new byte[compoundGlyphCount << 1];
            glyphOffsetY = new byte[compoundGlyphCount << 1];
        }
        fontBytes[slot] = new byte[5][];
        fontImageIds[slot] = new short[1][];
        fontMetrics[slot] = new int[6];
        fontOrigins[slot] = new byte[2][];
        short part = 0;
        // Each simple glyph record is 6 bytes: code, advance, height, sheet x, sheet y, baseline
        // offset.
        for (int i = 0; i < simpleGlyphCount; i++) {
            int idx = header[pos++] & 0xff;
            charAdvance[idx] = header[pos++];
            glyphHeight[idx] = header[pos++];
            glyphOriginX[idx] = header[pos++];
            glyphOriginY[idx] = header[pos++];
            glyphBaseline[idx] = header[pos++];
            // -1 marks a glyph drawn straight from the sheet.
            glyphImageIndex[idx] = -1;
        }
        // The extra final code of the map is never a compound glyph.
        glyphImageIndex[charBuffer.length - 1] = -1;
        // Each compound record is 4 bytes (code, advance, height, baseline offset) followed by two
        // 3-byte parts (code drawn, x offset, y offset).
        for (int i = 0; i < compoundGlyphCount; i++) {
            int idx = header[pos++] & 0xff;
            charAdvance[idx] = header[pos++];
            glyphHeight[idx] = header[pos++];
            glyphBaseline[idx] = header[pos++];
            // part counts parts, two per compound glyph, so compound glyph k owns parts 2k and 2k+1
            // and stores 2k as its image index; the third one uses parts 4 and 5.
            glyphImageIndex[idx] = part;
            for (int j = 0; j < 2; j++) {
                int img = header[pos++] & 0xff;
                glyphImageIds[part] = (short) img;
                glyphOffsetX[part] = header[pos++];
                glyphOffsetY[part] = header[pos++];
                part++;
            }
        }
        // Set after parsing, so the first two map entries always advance by spaceWidth and draw no
        // image, whatever the header held for them.
        charAdvance[0] = spaceWidth;
        glyphImageIndex[0] = -1;
        charAdvance[1] = spaceWidth;
        glyphImageIndex[1] = -1;
        // The glyph image entry follows its header entry in the same file.
        byte[] extra = readResource(recordId + 1);
        // The sheet is held in an AudioChannel object, loaded with flag false, with entry 0
        // selected.
        fontImage = new AudioChannel();
        fontImage.load(extra, 0, false);
        fontImage.select(0);
        // Stores this slot's arrays so setCurrentFont can restore them without parsing again.
        fontBytes[slot][0] = glyphHeight;
        fontBytes[slot][1] = charAdvance;
        fontBytes[slot][2] = glyphBaseline;
        fontBytes[slot][3] = glyphOffsetX;
        fontBytes[slot][4] = glyphOffsetY;
        fontImageIds[slot][0] = glyphImageIds;
        fontOrigins[slot][0] = glyphOriginX;
        fontOrigins[slot][1] = glyphOriginY;
        fontImageIndex[slot] = glyphImageIndex;
        fontMetrics[slot][0] = spaceWidth;
        fontMetrics[slot][1] = fontSpacing;
        fontMetrics[slot][2] = fontHeight;
        fontMetrics[slot][3] = fontBaseline;
        fontMetrics[slot][4] = compoundGlyphCount;
        fontMetrics[slot][5] = frameCounter2;
        fontImages[slot] = fontImage;
        // The slot just loaded becomes the current font.
        currentFont = slot;
        length = charBuffer.length;
        maxCapitalHeight = 0;
        maxCapitalBaseline = 0;
        maxLetterHeight = 0;
        maxLetterBaseline = 0;
        // These maxima cover letters only, the capital ones uppercase only, and are not kept
        // per slot, so they describe the last slot loaded rather than the one chosen by
        // setCurrentFont.
        for (int i = 0; i < length; i++) {
            char c = charBuffer[i];
            if ((c >= 'a' && c <= 'z') || isUpperCaseLetter(c)) {
                if (glyphHeight[i] > maxLetterHeight) {
                    maxLetterHeight = glyphHeight[i];
                }
                if (glyphBaseline[i] > maxLetterBaseline) {
                    maxLetterBaseline = glyphBaseline[i];
                }
                if (isUpperCaseLetter(charBuffer[i])) {
                    if (glyphHeight[i] > maxCapitalHeight) {
                        maxCapitalHeight = glyphHeight[i];
                    }
                    if (glyphBaseline[i] > maxCapitalBaseline) {
                        maxCapitalBaseline = glyphBaseline[i];
                    }
                }
            }
        }
        // Glyph parsing is done, so the fn file is closed.
        releaseStream();
        System.gc();
    }

    /**
     * Makes a loaded slot's glyph data current. The slot must have been loaded, or
     * fontMetrics[slot] is null.
     */
    public static void setCurrentFont(int slot) {
        // Letter spacing always comes from the slot's stored spacing, fontMetrics[slot][1].
        int frameTime = fontMetrics[slot][1];
        // Arrays are copied only when switching slots; letterSpacing is reset from the slot
        // either way.
        if (currentFont != slot) {
            glyphHeight = fontBytes[slot][0];
            charAdvance = fontBytes[slot][1];
            glyphBaseline = fontBytes[slot][2];
            glyphOffsetX = fontBytes[slot][3];
            glyphOffsetY = fontBytes[slot][4];
            glyphImageIds = fontImageIds[slot][0];
            glyphOriginX = fontOrigins[slot][0];
            glyphOriginY = fontOrigins[slot][1];
            glyphImageIndex = fontImageIndex[slot];
            spaceWidth = (byte) fontMetrics[slot][0];
            fontSpacing = (byte) fontMetrics[slot][1];
            fontHeight = fontMetrics[slot][2];
            fontBaseline = fontMetrics[slot][3];
            compoundGlyphCount = fontMetrics[slot][4];
            frameCounter2 = fontMetrics[slot][5];
            fontImage = fontImages[slot];
        }
        currentFont = slot;
        letterSpacing = frameTime;
    }

    private static void loadCharMap() {
        // The map is shared by all fonts and read once.
        if (charBuffer != null) {
            return;
        }
        setResourceTable("fn", fontRange);
        byte[] data = readResource(0);
        int pos = 0;
        // Entry 0 of fn starts with a big-endian count followed by that many big-endian char
        // values; a count of 3 reads 8 bytes.
        int count = readUnsignedShort(data, 0);
        pos += 2;
        charBuffer = new char[count + 1];
        // The extra entry at index count gives the map one code past the resource's characters.
        charBuffer[count] = 182;
        for (int i = 0; i < count; i++) {
            charBuffer[i] = (char) readUnsignedShort(data, pos);
            pos += 2;
        }
        releaseStream();
    }

    // Codes: 254 is a line break, 255 marks an embedded label reference.
    private static void drawSegment(Graphics graphics, short[] codes, int x, int y, int start, int end, int flags) {
        // start and end are inclusive code indexes; when either is out of range nothing is drawn.
        if (start >= codes.length) {
            return;
        }
        if (end >= codes.length) {
            return;
        }
        // flags uses the Graphics anchor bits: BASELINE moves y up by the baseline, BOTTOM by the
        // font height and VCENTER by half of it; HCENTER and RIGHT shift x by half or all of the
        // range's measured width. Without them, x and y are the top left.
        if ((flags & 0x40) != 0) {
            y -= fontBaseline;
        } else if ((flags & 0x20) != 0) {
            y -= fontHeight;
        } else if ((flags & 2) != 0) {
            y -= (fontHeight >> 1);
        }
        if ((flags & 1) != 0) {
            x -= (measureRange(codes, start, end) >> 1);
        } else if ((flags & 8) != 0) {
            x -= measureRange(codes, start, end);
        }
        // Glyphs are placed on a baseline, so baseY is the baseline of the line.
        int baseY = y + fontBaseline;
        // drawGlyph narrows the clip to each glyph, so the caller's clip is saved here and
        // restored after the loop.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (; start <= end; start++) {
            int code;
            // 255 and the last char-map index are never drawn. Every other glyph advances by its
            // width plus letterSpacing.
            if ((code = (codes[start] & 0xff)) != 255 && code != charBuffer.length - 1) {
                if (code != 254) {
                    drawGlyph(graphics, code, x, baseY);
                    x += (codes[start] & 0xff) == 254 ? spaceWidth : charAdvance[codes[start] & 0xff] + letterSpacing;
                } else {
                    x += spaceWidth;
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawGlyph(Graphics graphics, int idx, int x, int y) {
        // Composite glyphs are drawn as two component glyphs
        if (glyphImageIndex[idx] != -1) {
            // idx2 is the compound glyph's first part; each part is drawn by calling drawGlyph
            // with its part code.
            int idx2 = glyphImageIndex[idx];
            int leftX;
            byte rightX;
            // When the second part's x offset is negative, the first part is shifted right by that
            // amount and the second is drawn at x. Offsets 2 and 5 draw the parts at x+2 and x+5;
            // offsets 2 and -3 draw them at x+3 and x.
            if (glyphOffsetX[idx2 + 1] < 0) {
                leftX = -glyphOffsetX[idx2 + 1];
                rightX = 0;
            } else {
                leftX = glyphOffsetX[idx2];
                rightX = glyphOffsetX[idx2 + 1];
            }
            drawGlyph(graphics, glyphImageIds[idx2], x + leftX, y + glyphOffsetY[idx2]);
            idx2++;
            drawGlyph(graphics, glyphImageIds[idx2], x + rightX, y + glyphOffsetY[idx2]);
            return;
        }
        // A simple glyph: its advance is also its drawn width, and its top comes from the baseline
        // offset.
        final int left = x;
        final int top = y - glyphBaseline[idx];
        final byte width = charAdvance[idx];
        final byte height = glyphHeight[idx];
        final int originX = (glyphOriginX[idx] & 0xff);
        final int originY = (glyphOriginY[idx] & 0xff);
        // Glyphs wholly off screen or of zero size are skipped, which also covers codes that had
        // no glyph record.
        if (left > screenWidth || top > screenHeight || left + width < 0 || top + height < 0 || width == 0 || height == 0) {
            return;
        }
        graphics.setClip(left, top, width, height);
        // The sheet is offset by the glyph's origin so that only this glyph shows through the
        // clip.
        fontImage.draw(graphics, left - originX, top - originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Width of the widest line in codes.
     */
    private static int measureLine(short[] codes) {
        return measureRange(codes, 0, codes.length - 1);
    }

    /**
     * Measures codes from to to, inclusive. Code 254 ends a line and the widest line wins; code
     * 255 adds nothing. Lines of 30 and 42 pixels give 42 minus one letter spacing.
     */
    private static int measureRange(short[] codes, int from, int to) {
        int best = 0;
        int run = 0;
        if (codes != null) {
            for (; from <= to; from++) {
                int code;
                if ((code = codes[from] & 0xff) != 255) {
                    if (code != 254) {
                        run += (codes[from] & 0xff) == 254 ? spaceWidth : charAdvance[codes[from] & 0xff] + letterSpacing;
                    } else {
                        if (run > best) {
                            best = run;
                        }
                        run = 0;
                    }
                }
            }
        }
        if (run > best) {
            best = run;
        }
        // The last glyph's trailing spacing is removed. With advances 5 and 6 and spacing 1, the
        // run is 13 and the result is 12. Null codes give -letterSpacing.
        return best - letterSpacing;
    }

    /**
     * A layout has 4 header entries and two per line, so a 10-entry layout has 3 lines.
     */
    public static int lineCount(final short[] codes, final int maxWidth) {
        return (buildLayout(codes, maxWidth).length - 4) / 2;
    }

    private static boolean isUpperCaseLetter(final char ch) {
        return ch >= 'A' && ch <= 'Z';
    }

    /**
     * Linear search of the page slots; -1 when the id is not in any slot.
     */
    private static int findPageSlot(int pageId) {
        for (int i = 0; i < pageCount; i++) {
            if (pageIds[i] == pageId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the encoded text as label 10 and drops the expanded copy of every page that
     * references label 10, so getPageData rebuilds them with the new text. encodeString gives null
     * when the text has a character outside the map.
     */
    public static void overrideString(int id, String text) {
        labelCodes[10] = encodeString(text);
        for (int slot = 0; slot < pageCount; slot++) {
            if (pageData[slot] != null) {
                // A reference is code 255 followed by the label id.
                for (int j = 0; j < pageData[slot].length - 1; j++) {
                    if ((pageData[slot][j] & 0xff) == 255 && pageData[slot][j + 1] == 10) {
                        expandedPages[slot] = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads a signed short count then that many bytes, each widened with its sign; callers mask
     * codes with 0xff, so the sign is dropped there. A read failure returns whatever was built so
     * far, possibly null.
     */
    private static short[] readShortArray(DataInputStream stream) {
        short[] codes = null;
        try {
            short count;
            codes = new short[count = stream.readShort()];
            final byte[] bytes = new byte[count];
            stream.read(bytes);
            for (int i = 0; i < count; i++) {
                codes[i] = (short) bytes[i];
            }
        } catch (Exception ex) {
        }
        return codes;
    }

    /**
     * Returns null when the string cannot be read.
     */
    private static String readUtfString(final DataInputStream stream) {
        String text = null;
        try {
            text = stream.readUTF();
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * Builds or reuses the cached layout of string pageId at width; with allowEvict true,
     * findLayoutSlot returns a slot, evicting one if all five are taken.
     */
    private static short[] getPageLayout(int pageId, int width) {
        final int slot = findLayoutSlot(pageId, true);
        // A layout is reused only if width, spacing and currentFont all still match. Entry 0 is set
        // to the page id afterwards because buildLayout writes -1 there.
        if (layoutCache[slot] == null || layoutCache[slot][1] != width || layoutCache[slot][2] != letterSpacing || layoutCache[slot][3] != currentFont) {
            layoutCache[slot] = buildLayout(getPageData(pageId), width);
            layoutCache[slot][0] = (short) pageId;
        }
        return layoutCache[slot];
    }

    // Layout: 4 header entries (id, width, spacing, key), then pairs of (line end index, line width)
    private static short[] buildLayout(final short[] codes, final int maxWidth) {
        // Sized for the worst case of one line per code plus the header, then trimmed into result
        // at the end.
        final int[] layout;
        (layout = new int[(codes.length << 1) + 4])[0] = -1;
        layout[1] = maxWidth;
        layout[2] = letterSpacing;
        layout[3] = currentFont;
        int n = 4;
        int lineStart = 0;
        int runWidth = 0;
        int breakAt = 0;
        int breakWidth = 0;
        // lineStart is where the current line begins, runWidth its width so far, and breakAt and
        // breakWidth the last place it may wrap and the width up to there.
        for (short j = 0; j < codes.length; j++) {
            // A forced break ends the line at the 254 code itself.
            if ((codes[j] & 0xff) == 254) {
                layout[n] = j;
                ++n;
                layout[n] = runWidth;
                ++n;
                lineStart = j + 1;
                runWidth = 0;
                breakAt = j;
                breakWidth = 0;
            } else {
                // Code 0, whose advance loadFont forces to spaceWidth, and the extra final map
                // code are wrap points: the line may end there and leave the following text for
                // the next line.
                if (codes[j] == 0 || codes[j] == charBuffer.length - 1) {
                    breakAt = j;
                    breakWidth = runWidth;
                }
                // Each advance includes the trailing spacing letterSpacing, so the limit is
                // widened by one spacing. With maxWidth 20, spacing 1 and advances of 6, three
                // glyphs reach 21 and fit, and the fourth reaches 28 and forces a break.
                if ((runWidth += (codes[j] & 0xff) == 254 ? spaceWidth : charAdvance[codes[j] & 0xff] + letterSpacing) > maxWidth + letterSpacing) {
                    // With no wrap point on this line (breakAt still 0, or equal to the end of the
                    // previous line), the line is cut just before the current glyph instead.
                    if (breakAt == 0 || (n > 4 && breakAt == layout[n - 2])) {
                        breakAt = j - 1;
                        breakWidth = measureRange(codes, lineStart, j - 1);
                    }
                    layout[n] = breakAt;
                    ++n;
                    layout[n] = breakWidth;
                    ++n;
                    // The glyphs after the break carry over as the start of the next line.
                    lineStart = breakAt + 1;
                    runWidth = measureRange(codes, lineStart, j);
                }
            }
        }
        // Adds the unfinished last line. Empty codes give no lines, so the layout is just the 4
        // header entries.
        if (codes.length > 0 && lineStart != codes.length) {
            layout[n] = codes.length - 1;
            ++n;
            layout[n] = runWidth;
            ++n;
        }
        final short[] result = new short[n];
        for (int k = 0; k < n; k++) {
            result[k] = (short) layout[k];
        }
        return result;
    }

    /**
     * Returns the slot caching pageId. If none matches and allowEvict is set, returns the first
     * empty slot, or evicts nextCacheSlot and returns it; without allowEvict an uncached id gives
     * -1.
     */
    private static int findLayoutSlot(int pageId, boolean allowEvict) {
        int free = -1;
        for (int slot = 0; slot < 5; slot++) {
            if (layoutCache[slot] == null) {
                if (allowEvict && free < 0) {
                    free = slot;
                }
            } else if (layoutCache[slot][0] == pageId) {
                return slot;
            }
        }
        if (free >= 0) {
            return free;
        }
        if (allowEvict) {
            byte victim = nextCacheSlot;
            evictLayout(nextCacheSlot);
            return victim;
        }
        return -1;
    }

    /**
     * Clears a cached layout; -1 and empty slots are ignored. Moving nextCacheSlot past an evicted
     * victim makes the slots be reused in turn, 0 to 4 and round again.
     */
    private static void evictLayout(int slot) {
        if (slot >= 0 && slot < 5 && layoutCache[slot] != null) {
            if (nextCacheSlot == slot) {
                nextCacheSlot = (byte) ((nextCacheSlot + 1) % 5);
            }
            layoutCache[slot] = null;
        }
    }


    /**
     * Needs the character map; creates the pack string table for ids 0 to 375 and 16 empty page
     * slots, with packHeader[0] at -1 meaning no pack is loaded.
     */
    private static void initTables() {
        loadCharMap();
        packStrings = new short[376][];
        packHeader[0] = -1;
        expandedPages = new short[16][];
        pageData = new short[16][];
        pageIds = new short[16];
        pageCount = 0;
        for (int i = 0; i < 16; i++) {
            pageIds[i] = -1;
        }
        labelCodes = new short[16][];
    }

    private static void loadLanguages() {
        try {
            DataInputStream stream;
            // The resource is read twice: the first pass sizes the tables and the second records
            // positions. languageNames is indexed by key, so keys must not exceed idCount.
            final byte total = (stream = openResource("I")).readByte();
            final byte idCount = stream.readByte();
            int next = 0;
            languageNames = new short[idCount + 1][];
            languageKeys = new int[total];
            int found = 0;
            for (int k = 0; k < total; k++) {
                languageKeys[k] = stream.readByte();
                if (packExists(languageKeys[k], 0)) {
                    languageNames[languageKeys[k]] = encodeString(readUtfString(stream));
                    ++found;
                } else {
                    readUtfString(stream);
                }
            }
            stream.close();
            languageCount = found;
            languageEntries = new int[found];
            DataInputStream stream2;
            final byte total2 = (stream2 = openResource("I")).readByte();
            stream2.readByte();
            int slot = 0;
            for (int index = 0; index < total2; index++) {
                languageKeys[index] = stream2.readByte();
                readUtfString(stream2);
                if (packExists(languageKeys[index], 0)) {
                    languageEntries[slot] = index;
                    ++slot;
                }
            }
            stream2.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Switches to pack key pack and drops every cache built from the old texts. If a pack was
     * loaded, the new one is loaded at once, and loadPack registers its page slots before the
     * expanded copies and labels are cleared.
     */
    private static void resetForPack(int pack) {
        currentPack = (byte) pack;
        pageCount = 0;
        for (int i = 0; i < 16; i++) {
            pageIds[i] = -1;
        }
        if (packHeader[0] != -1) {
            packHeader[0] = -1;
            loadPack(0);
        }
        for (int i = 0; i < 5; i++) {
            layoutCache[i] = null;
        }
        if (expandedPages != null) {
            for (int i = 0; i < 16; i++) {
                expandedPages[i] = null;
            }
        }
        if (labelCodes != null) {
            for (int i = 0; i < 16; i++) {
                labelCodes[i] = null;
            }
        }
    }

    /**
     * True when the file PACKn_0 can be opened.
     */
    private static boolean packExists(int pack, int index) {
        boolean found;
        try {
            DataInputStream stream = openResource("PACK" + pack + "_0");
            found = true;
            stream.close();
        } catch (Exception ex) {
            found = false;
        }
        return found;
    }

    /**
     * Loads the strings of currentPack unless that pack is already loaded. The file holds a short
     * first id, a short count, then count code arrays for ids firstId onwards. packHeader[0] is
     * set only after a full read, so after a failure the next call tries again.
     */
    private static void loadPack(int requested) {
        if (packHeader[0] == currentPack) {
            return;
        }
        try {
            DataInputStream stream = openResource("PACK" + currentPack + "_0");
            short firstId = 0;
            short count = 0;
            try {
                firstId = stream.readShort();
                count = stream.readShort();
            } catch (Exception ex) {
            }
            packHeader[1] = firstId;
            packHeader[2] = count;
            for (int k = 0; k < count; k++) {
                int id = firstId + k;
                packStrings[id] = readShortArray(stream);
                // A string with any code 255 holds a label reference and goes to a page slot,
                // replacing a slot with the same id if there is one; packStrings keeps null for it
                // so getPageData looks in the slots.
                int hasMarker = 0;
                for (int m = 0; m < packStrings[id].length; m++) {
                    if ((packStrings[id][m] & 0xff) == 255) {
                        hasMarker = 1;
                        break;
                    }
                }
                // Strings with label references are kept apart and expanded on demand
                if (hasMarker != 0) {
                    int slot = -1;
                    for (int s = 0; s < pageCount; s++) {
                        if (pageIds[s] == id) {
                            slot = s;
                        }
                    }
                    if (slot == -1) {
                        pageData[pageCount] = packStrings[id];
                        pageIds[pageCount++] = (short) id;
                    } else {
                        pageData[slot] = packStrings[id];
                        pageIds[slot] = (short) id;
                    }
                    packStrings[id] = null;
                }
            }
            stream.close();
            System.gc();
            packHeader[0] = (short) currentPack;
            if (!textsLoaded) {
                textsLoaded = true;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Draws codes as one line at x, y, placed by the Graphics anchor bits in flags.
     */
    public static void drawText(Graphics graphics, short[] codes, int x, int y, int flags) {
        drawAligned(graphics, codes, 0, codes.length - 1, x, y, flags);
    }

    public static void drawStringById(Graphics graphics, int pageId, int x, int y, int flags) {
        short[] codes = getPageData(pageId);
        drawAligned(graphics, codes, 0, codes.length - 1, x, y, flags);
    }

    /**
     * Horizontal alignment is resolved here from the measured width of codes 0 to to and removed
     * from the flags; vertical anchor bits still reach drawSegment.
     */
    private static void drawAligned(Graphics graphics, short[] codes, int from, int to, int x, int y, int flags) {
        int left = x;
        int adjFlags = flags;
        if ((flags & 1) != 0) {
            left -= measureRange(codes, 0, to) >> 1;
            adjFlags &= ~1;
        } else if ((flags & 8) != 0) {
            left -= measureRange(codes, 0, to);
            adjFlags &= ~8;
        }
        drawSegment(graphics, codes, left, y, 0, to, adjFlags | 0x10);
    }

    /**
     * Draws string pageId wrapped to width, using the cached layout.
     */
    private static boolean drawPageSliceById(Graphics graphics, int pageId, int x, int y, int width, int height, int firstLine, int flags) {
        return drawLayoutLines(graphics, getPageData(pageId), getPageLayout(pageId, width), x, y, width, height, firstLine, flags);
    }

    /**
     * The same for any code array, building a fresh layout on every call.
     */
    public static boolean drawPageSliceLayout(Graphics graphics, short[] codes, int x, int y, int width, int height, int firstLine, int flags) {
        return drawLayoutLines(graphics, codes, buildLayout(codes, width), x, y, width, height, firstLine, flags);
    }

    /**
     * Draws wrapped lines from firstLine into the box x, y, width, height. Returns false when
     * lines remain after the last one that fit, true when every line from firstLine was drawn.
     */
    private static boolean drawLayoutLines(Graphics graphics, short[] codes, short[] layout, int x, int y, int width, int height, int firstLine, int flags) {
        int lineCount = (layout.length - 4) / 2;
        if (firstLine >= lineCount) {
            return true;
        }
        int lineH = fontHeight;
        int segStart = 0;
        // VCENTER centres the block; if it is taller than the box, only half of the partial line
        // left over is added. With height 100 and 3 lines of 20, y moves down 20.
        if ((flags & 2) != 0) {
            int half;
            if ((half = (height - lineCount * lineH) / 2) > 0) {
                y += half;
            } else {
                y += (height % lineH) / 2;
            }
        }
        if ((flags & 0x20) != 0) {
            int spare;
            if ((spare = height - lineCount * lineH) > 0) {
                y += spare;
            } else {
                if ((firstLine = lineCount - height / lineH) < 0) {
                    firstLine = 0;
                }
            }
        }
        int centerFlag = 0;
        int rightFlag = 0;
        // For HCENTER and RIGHT, x becomes the box centre or right edge and each line is shifted
        // left by half or all of its own width.
        if ((flags & 1) != 0) {
            x += width >> 1;
            centerFlag = 1;
        } else if ((flags & 8) != 0) {
            x += width;
            rightFlag = 1;
        }
        // The last y at which a whole line still fits in the box.
        int limitY = height + (y - lineH);
        if (firstLine != 0) {
            // A line starts one code after the previous line's end index.
            segStart = layout[2 * (firstLine - 1) + 4] + 1;
        }
        for (int line = firstLine; line < lineCount; line++) {
            int shift = 0;
            int entry = (line << 1) + 4;
            if (centerFlag != 0) {
                shift = layout[entry + 1] / 2;
            }
            if (rightFlag != 0) {
                shift = layout[entry + 1];
            }
            // Each line is drawn top-left anchored (flags 20), since alignment was applied above.
            drawSegment(graphics, codes, x - shift, y, segStart, layout[entry], 20);
            if ((y += lineH) > limitY && line < lineCount - 1) {
                return false;
            } else {
                segStart = layout[entry] + 1;
            }
        }
        return true;
    }

    private static short[] getPageData(int pageId) {
        // Strings with no label reference stay in packStrings. Any other id must be registered in a
        // page slot; otherwise findPageSlot gives -1 and the index fails.
        if (packStrings[pageId] == null) {
            int slot = findPageSlot(pageId);
            if (expandedPages[slot] == null) {
                short[][] expanded = expandedPages;
                short[] raw;
                // The first pass sizes the merged array: each reference is two codes replaced by
                // its label's codes, so a 10-code string with one reference to a 4-code label
                // becomes 12 codes.
                int length = (raw = pageData[slot]).length;
                for (int i = 0; i < raw.length; i++) {
                    if ((raw[i] & 0xff) == 255) {
                        length -= 2;
                        short labelId = raw[++i];
                        // Labels are built once and kept until the pack changes or overrideString
                        // replaces one.
                        if (labelCodes[labelId] == null) {
                            labelCodes[labelId] = buildLabel(labelId);
                        }
                        length += labelCodes[labelId].length;
                    }
                }
                int out = 0;
                short[] merged = new short[length];
                for (int i = 0; i < raw.length; i++) {
                    if ((raw[i] & 0xff) == 255) {
                        i++;
                        for (int j = 0; j < labelCodes[raw[i]].length; j++) {
                            merged[out++] = labelCodes[raw[i]][j];
                        }
                    } else {
                        merged[out++] = raw[i];
                    }
                }
                expanded[slot] = merged;
                // A cached layout of this page was built from the old text, so it is evicted.
                evictLayout(findLayoutSlot(pageIds[slot], false));
            }
            return expandedPages[slot];
        }
        return packStrings[pageId];
    }

    /**
     * Maps each character to its index in the character map and '\n' to 254. Returns null if any
     * character is missing from the map. Indexes are masked to 8 bits, so every code is 0 to 255.
     */
    public static short[] encodeString(String text) {
        final int length = text.length();
        final char[] chars = text.toCharArray();
        final short[] codes = new short[length];
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = chars[i]) != '\n') {
                int k = 0;
                for (k = 0; k < charBuffer.length; k++) {
                    if (ch == charBuffer[k]) {
                        codes[i] = (short) (k & 0xff);
                        break;
                    }
                }
                if (k == charBuffer.length) {
                    return null;
                }
            } else {
                codes[i] = 254;
            }
        }
        return codes;
    }

    private static int countLayoutLines(int pageId, int width) {
        return (getPageLayout(pageId, width).length - 4) / 2;
    }

    /**
     * Converts codes back to characters, 254 to '\n'; a null string gives an empty one.
     */
    public static String getPageText(int pageId) {
        short[] codes;
        if ((codes = getPageData(pageId)) == null) {
            return "";
        }
        final int length = codes.length;
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int code;
            if ((code = (codes[i] & 0xff)) == 254) {
                buffer.append('\n');
            } else {
                buffer.append(charBuffer[code]);
            }
        }
        return buffer.toString();
    }

    /**
     * Width of the widest line of string 125.
     */
    public static int getMenuWidth(final int menuId) {
        return measureLine(getPageData(125));
    }

    /**
     * Maps a visible language position to its pack key.
     */
    private static int getLanguageKey(int index) {
        return languageKeys[languageEntries[index]];
    }

    /**
     * Opens the named store, creating it when absent. If every attempt fails, store stays null,
     * the empty-record step fails quietly, and null is returned.
     */
    private static RecordStore openRecordStore(String name) {
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception ex) {
        }
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception ex) {
            }
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception ex) {
            }
        }
        // A fresh store gets an empty first record
        try {
            // Makes sure record 1 exists, since saves use setRecord(1) and loads getRecord(1).
            if (store.getNextRecordID() == 1) {
                try {
                    store.addRecord(new byte[0], 0, 0);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        return store;
    }

    /**
     * Returns a copy of record 1 as a stream, or null when saving is disabled, the record is empty
     * or the store cannot be read.
     */
    private static ByteArrayInputStream loadSaveStream(int slot) {
        ByteArrayInputStream stream = null;
        if (saveDisabled) {
            return null;
        }
        RecordStore store = openRecordStore("save");
        try {
            byte[] record;
            if ((record = store.getRecord(1)) != null) {
                stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception closeEx) {
            }
        }
        return stream;
    }
  
  /**
   * Replaces record 1 with the bytes of data and reports whether that worked.
   */
  private static boolean saveRecord(int slot, ByteArrayOutputStream data)
  {
    if (saveDisabled) {
      return false;
    }
    boolean saved = false;
    RecordStore store = null;
    try
    {
      byte[] bytes = data.toByteArray();
      store = openRecordStore("save");
      store.setRecord(1, bytes, 0, bytes.length);
      store.closeRecordStore();
      saved = true;
    }
    catch (Exception e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception ex) {}
    }
    // once a save fails, further saves are skipped
    saveDisabled = (saveDisabled | !saved);
    // A failure sets errorCode 1, which paint and run() turn into the error screen.
    errorCode = (saved ? (byte) 0 : (byte) 1);
    return saved;
  }
  
  /**
   * Forgets the current track and closes its player.
   */
  private static void stopAll()
  {
    currentTrack = -1;
    mediaType = -1;
    closePlayer();
    forcePlay = false;
  }
  
  private static void closePlayer()
  {
    try
    {
      if (musicPlayer != null)
      {
        musicPlayer.close();
        musicPlayer = null;
      }
    }
    catch (Throwable t) {}
  }
  
  /**
   * Sets the volume for the media type, then starts playback; any error is ignored.
   */
  private static void startPlayer()
  {
    try
    {
      VolumeControl volumeControl = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
      if (volumeControl != null) {
        if (mediaType == 0) {
          volumeControl.setLevel(primaryVolume);
        } else {
          volumeControl.setLevel(secondaryVolume);
        }
      }
      musicPlayer.start();
    }
    catch (Throwable t) {}
  }
  
  private static void createPlayer()
  {
    try
    {
      // low 9 bits select the resource, bits 13-14 the media type
      mediaStream = openResource("a" + (currentTrack & 0x1FF));
      // Track 32768 (0x8000) opens resource a0 with media type 0, audio/midi.
      mediaType = (currentTrack >> 13 & 0x3);
      musicPlayer = Manager.createPlayer(mediaStream, mediaTypes[mediaType]);
      musicPlayer.prefetch();
    }
    catch (Throwable t)
    {
      // With no player made, the track is not current, so a later request tries again.
      if (musicPlayer == null) {
        currentTrack = -1;
      }
    }
  }
  
  /**
   * Stops playback and clears the loops owed and any pending track, so a later resume does not
   * restart it.
   */
  private static void stopPlayer()
  {
    try
    {
      musicPlayer.stop();
    }
    catch (Throwable t) {}
    loopRemaining = 0;
    pendingTrack = -1;
  }
  
  // asks the playback loop to pause and waits until it acknowledges
  private static void holdAudioThread()
  {
    // Returns only once playbackLoop is parked, so the caller can change the player without the
    // audio thread using it at the same time.
    holdRequested = true;
    while (!stopAck) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Posts a track request for playbackLoop. While paused, only priority tracks (bit 0x8000) are
   * kept, as pendingTrack for the resume; others are dropped.
   */
  public static void requestTrack(int track, int loops)
  {
    waitForSwitch();
    if (isPausing)
    {
      if ((track & 0x8000) != 0)
      {
        pendingTrack = track;
        pendingLoops = loops;
      }
      return;
    }
    // Waits for the previous request to be taken, since the mailbox holds one.
    while (requestedTrack >= 0) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e) {}
    }
    // Loops are stored before the track, so the loop, which polls requestedTrack, reads the
    // matching count.
    requestedLoops = loops;
    requestedTrack = track;
  }
  
  /**
   * Blocks while the resume in keyPressed is rebuilding the player.
   */
  private static void waitForSwitch()
  {
    while (switching) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Stops current playback with the audio loop parked, drops any loops owed, then releases the
   * loop. Does nothing while paused, since pauseGame has already closed the player.
   */
  private static void suspendPlayback()
  {
    if (!isPausing)
    {
      holdAudioThread();
      if (currentTrack >= 0) {
        if ((musicPlayer != null) && (musicPlayer.getState() == Player.STARTED)) {
          stopPlayer();
        } else {
          loopRemaining = 0;
        }
      }
      forcePlay = false;
      holdRequested = false;
    }
  }
  
  /**
   * The audio thread's loop: each pass handles a stop request in finishedTrack, then at most one
   * track request, then parks in 5 ms sleeps where holdAudioThread can hold it.
   */
  public static void playbackLoop()
  {
    running = true;
    do
    {
      // finishedTrack stops that track if it is current and cancels a waiting request for the same
      // track.
      if (finishedTrack >= 0)
      {
        if (currentTrack == finishedTrack) {
          if ((musicPlayer != null) && (musicPlayer.getState() == Player.STARTED)) {
            stopPlayer();
          } else {
            loopRemaining = 0;
          }
        }
        if (finishedTrack == requestedTrack) {
          requestedTrack = -1;
        }
        finishedTrack = -1;
      }
      handleRequest:
      if (requestedTrack >= 0)
      {
        int track = requestedTrack;
        int loops = requestedLoops;
        // The mailbox is emptied first so requestTrack can post the next request.
        requestedTrack = -1;
        if (isPausing)
        {
          if ((track & 0x8000) != 0)
          {
            pendingTrack = track;
            pendingLoops = loops;
          }
        }
        else if ((track >> 13 & 0x3) < 2)
        {
          // The player is no longer started and has no loops left, so it
          // is discarded and the request starts from a clean state.
          if ((musicPlayer != null) && (musicPlayer.getState() != Player.STARTED) && (loopRemaining == 0)) {
            stopAll();
          }
          // A priority request is refused while a started track ranks at least as high, and
          // replaces a different current track otherwise. A regular request is refused when that
          // track is current or the current one ranks at least as high, and stops the current
          // track otherwise. With priorities {1, 1, 4}, track 2 playing blocks requests for 0 and
          // 1.
          boolean priority = (track & 0x8000) != 0;
          // The sound settings can turn off each kind.
          if ((!priority || allowPriority) && (priority || allowRegular)) {
            if (musicPlayer != null)
            {
              if (priority)
              {
                if ((musicPlayer.getState() == Player.STARTED) && (hasPriorityOver(currentTrack, track))) {
                  break handleRequest;
                }
                if (currentTrack != track) {
                  stopAll();
                }
              }
              else
              {
                if ((currentTrack == track) || (hasPriorityOver(currentTrack, track))) {
                  break handleRequest;
                }
                stopAll();
              }
            }
            forcePlay = priority;
            // A new player is made only for a different track; isWaiting tells pauseGame to wait
            // until it exists.
            if (currentTrack != track)
            {
              isWaiting = true;
              waitForSwitch();
              if (isPausing)
              {
                isWaiting = false;
              }
              else if (currentTrack == track)
              {
                isWaiting = false;
              }
              else
              {
                if (currentTrack > 0) {
                  stopAll();
                }
                currentTrack = track;
                createPlayer();
                isWaiting = false;
              }
            }
            try
            {
              // A negative loop count means endless play and is remembered so a pause can resume
              // it.
              musicPlayer.setLoopCount(loops);
              if (loops < 0) {
                loopRemaining = loops;
              }
            }
            catch (Throwable t) {}
            try
            {
              // Restarts from the beginning, also when the same track was already loaded.
              musicPlayer.setMediaTime(0L);
            }
            catch (Throwable t) {}
            startPlayer();
          }
        }
      }
      // Parks the loop here so holdAudioThread can see it is idle. The loop stays parked while
      // holdRequested is set, so every holdAudioThread call must be followed by clearing
      // holdRequested, as suspendPlayback does.
      stopAck = true;
      do
      {
        try
        {
          Thread.sleep(5L);
        }
        catch (Exception e) {}
      } while (holdRequested);
      stopAck = false;
    } while (running);
  }
  
  /**
   * True when the playing track's priority is at least the requested one's, so ties favour the
   * playing track.
   */
  private static boolean hasPriorityOver(int playing, int requested)
  {
    return trackPriorities[(playing & 0x1FF)] >= trackPriorities[(requested & 0x1FF)];
  }
  
  // bit mask of all actions bound to the given key code
  private static long keyMask(int keyCode)
  {
    // A code may appear in several rows, giving several bits; an unbound code gives 0.
    long mask = 0L;
    for (int i = 0; i < keyCodeTable.length; i++) {
      for (int j = 0; j < keyCodeTable[i].length; j++) {
        if (keyCodeTable[i][j] == keyCode) {
          mask |= 1L << i;
        }
      }
    }
    return mask;
  }
  
  public final void keyPressed(int keyCode)
  {
    long mask;
    // Code 0 and unbound codes are ignored.
    if ((keyCode != 0) && ((mask = keyMask(keyCode)) != 0L))
    {
      // While paused, only a key bound to row 5 (which includes KEY_NUM5) resumes the game, and
      // only when the orientation message is not shown; every other key is swallowed.
      if ((flags & 0x2) == 2)
      {
        if ((mask & 32L) != 0L) {
          if (((flags & 0x2) == 2) && (!inMessage))
          {
            // Resuming first clears all key masks so the resume key does not also act in the game.
            resetKeyState();
            System.gc();
            if (isPausing)
            {
              switching = true;
              isPausing = false;
              // A forced track closed by pauseGame with loops owed is recreated: one loop is used
              // up, and a negative count is held at -1 so it loops forever.
              if (loopRemaining != 0)
              {
                loopRemaining -= 1;
                createPlayer();
                if (loopRemaining < 0)
                {
                  loopRemaining = -1;
                  try
                  {
                    musicPlayer.setLoopCount(loopRemaining);
                  }
                  catch (Throwable t) {}
                }
                startPlayer();
              }
              // A priority track requested during the pause starts once switching is clear.
              switching = false;
              if (pendingTrack >= 0)
              {
                requestTrack(pendingTrack, pendingLoops);
                pendingTrack = -1;
              }
            }
            System.gc();
            // On the play screen, a ready cursor animator has its cursor reset and moved off
            // screen.
            if ((currentScreen == 90) && (animator != null) && (animator.ready)) {
              CursorAnimator cursorAnimator = (CursorAnimator)animator;
              cursorAnimator.cursorRow = 0;
              cursorAnimator.cursorCol = 0;
              animator.setPosition(-100, -100);
            }
            // 5 keeps bits 1 and 4 and clears the paused bit and bit 8.
            flags = 5;
            System.out.println("-----------------Enabled--------");
            // Resets lastTime so the paused time does not count as frame time.
            elapsedTicks();
          }
          return;
        }
        return;
      }
      // Digit keys (rows 0 to 9, masks 1 to 512) are appended as decimal digits and the last eight
      // are kept, so pressing 1 then 2 gives 12. When the value equals either of two fixed
      // numbers, a bit of cheatFlags is set and the sequence restarts.
      if (codeEntry) {
        if ((mask >= 1L) && (mask <= 512L))
        {
          keySequence *= 10;
          keySequence = keySequence + (maskToIndex(mask) - maskToIndex(1L));
          keySequence %= keyModulus;
          switch (keySequence)
          {
          case 61363848: 
            cheatFlags |= 2;
            keySequence = 0;
            break;
          case 84836316: 
            cheatFlags |= 1;
            keySequence = 0;
            break;
          default:
            break;
          }
        }
      }
      // heldKeys tracks the key while it is down; pressedKeys collects presses until run() takes
      // its snapshot.
      heldKeys |= mask;
      pressedKeys |= mask;
    }
  }
  
  /**
   * Clears the key from heldKeys; releasedKeys is emptied again by run() each frame.
   */
  public final void keyReleased(int keyCode)
  {
    long mask;
    if ((mask = keyMask(keyCode)) != 0L)
    {
      heldKeys &= ~mask;
      releasedKeys |= mask;
    }
  }
  
  /**
   * keyModulus becomes 10 to the eighth power, so keySequence keeps eight digits.
   */
  private static void initKeyState()
  {
    keyBits = new long[keyCount = keyCodeTable.length];
    keyModulus = 1;
    cheatFlags = 0;
    keySequence = 0;
    for (int i = 0; i < 8; i++) {
      keyModulus *= 10;
    }
  }
  
  /**
   * Clears every mask and restarts the 250-tick hold timer.
   */
  private static void resetKeyState()
  {
    pressedKeys = (lastPressed = releasedKeys = heldKeys = clearedKeys = 0L);
    lastTapTime = TimerUtil.ticks;
  }
  
  /**
   * Bit index of a one-bit mask; any other mask gives Integer.MIN_VALUE.
   */
  private static int maskToIndex(long mask)
  {
    for (int i = 0; i < keyCodeTable.length; i++) {
      if (1L << i == mask) {
        return i;
      }
    }
    return Integer.MIN_VALUE;
  }
  
  /**
   * True if any key in the mask was pressed this frame. Callers pass a landscape and a portrait
   * mask; 131076 is rows 2 and 17, and its portrait pair 131136 is rows 6 and 17.
   */
  public static boolean isKeyPressed(long normalMask, long altMask)
  {
    // A keyLayout of 1 selects the alternate masks.
    if (keyLayout == 1)
    {
      return (lastPressed & altMask) != 0L;
    }
    return (lastPressed & normalMask) != 0L;
  }
  
  /**
   * True while any key in the mask is down.
   */
  private static boolean isKeyHeld(long normalMask, long altMask)
  {
    if (keyLayout == 1)
    {
      return (heldKeys & altMask) != 0L;
    }
    return (heldKeys & normalMask) != 0L;
  }
  
  /**
   * Reads clearedKeys, which run() fills from heldKeys on a frame with a fresh press or every 250
   * ticks while keys stay held.
   */
  public static boolean isKeyReleased(long normalMask, long altMask)
  {
    if (keyLayout == 1)
    {
      return (clearedKeys & altMask) != 0L;
    }
    return (clearedKeys & normalMask) != 0L;
  }
  
  protected GameCanvas() {}
  
  public GameCanvas(doodlefit app, Display disp)
  {
    midlet = app;
    instance = this;
    display = disp;
    // -1 until c.p gives a non-zero value; see run() and hideNotify.
    maxFrameGap = -1;
    DataInputStream in = null;
    // c.p holds primary volume, secondary volume, one byte that is skipped, and a short frame gap;
    // zero values keep the defaults, and a missing file leaves every default.
    try
    {
      byte b1;
      if ((b1 = (in = openResource("c.p")).readByte()) != 0) {
        primaryVolume = b1;
      }
      byte b2;
      if ((b2 = in.readByte()) != 0) {
        secondaryVolume = b2;
      }
      in.readByte();
      short s;
      if ((s = in.readShort()) != 0) {
        maxFrameGap = s;
      }
      in.close();
    }
    catch (Throwable t)
    {
      try
      {
        in.close();
      }
      catch (Throwable t2) {}
    }
    random = new Random();
    setFullScreenMode(true);
    
    screenWidth = getWidth();
    screenHeight = getHeight();
    // orientation is set here and again by updateScreenSize, which also pauses in portrait.
    if (screenWidth <= screenHeight) {
      orientation = 0;
    } else {
      orientation = 1;
    }
    updateScreenSize(screenWidth, screenHeight);
    // A TimerUtil task runs every 100 ms; the rest of the class reads TimerUtil.ticks as its
    // clock.
    new Timer().scheduleAtFixedRate(new TimerUtil(), 0L, 100L);
    initKeyState();
    elapsedTicks();
    // Bit 4 lets pauseGame pause the game from now on.
    flags |= 0x4;
    
    System.out.println("-----------------Enabled--------");
  }
  
  /**
   * Returns ticks since the previous call and restarts the count.
   */
  private static long elapsedTicks()
  {
    currentTime = TimerUtil.ticks;
    long elapsed = currentTime - lastTime;
    lastTime = currentTime;
    return elapsed;
  }
  
  /**
   * Stops audio and the run loop, then asks the platform to end the MIDlet.
   */
  private static void exit()
  {
    try
    {
      releaseResources();
      midlet.notifyDestroyed();
    }
    catch (Exception e) {}
  }
  
  /**
   * Resources are looked up through the doodlefit class at the root path, so name a0 reads /a0. A
   * missing resource throws IOException.
   */
  private static DataInputStream openResource(String name)
    throws IOException, ClassNotFoundException
  {
    InputStream resource = null;
    String path = "/" + name;
    if ((resource = Class.forName("doodlefit").getResourceAsStream(path)) == null) {
      throw new IOException("File not found: " + path);
    }
    return new DataInputStream(resource);
  }

    /**
     * Draws the orientation message, the save error or the pause page when one is active, and
     * otherwise the screen chosen by currentScreen.
     */
    public final void paint(Graphics graphics) {
        synchronized (graphics) {
            if (disabled) {
                return;
            }
            // A pending message outranks the save error, the flag-2 page and every screen. Without
            // textsLoaded, nothing is drawn in this state.
            if (inMessage) {
                if (textsLoaded) {
                    setCurrentFont(1);
                    // Entry 2 * theme of the sheet is the normal text colour for the theme.
                    fontImage.select(2 * theme);
                    drawBackdrop(graphics, false, true);
                    drawPageSliceById(graphics, 28, 5, 0, screenWidth - 10, screenHeight - 20, 0, 3);
                    fontImage.select(2 * theme);
                    setCurrentFont(0);
                    fontImage.select(2 * theme);
                }
            } else if (errorCode != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("error saving message", 10, 10, 0);
            } else if ((flags & 2) == 2) {
                setCurrentFont(1);
                fontImage.select(2 * theme);
                drawBackdrop(graphics, false, true);
                drawPageSliceById(graphics, 1, 5, 0, screenWidth - 10, screenHeight - 20, 0, 3);
                setCurrentFont(0);
                fontImage.select(2 * theme);
            } else {
                switch (currentScreen) {
                    case 0: {
                        // Screen 0 is a black frame before loading starts.
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    }
                    case 10: {
                        drawBackdrop(graphics, false, true);
                        if (assetsLoaded) {
                            drawProgressBar(graphics, stage, lastStage);
                        }
                        break;
                    }
                    case 20:
                    case 30:
                    case 40:
                    {
                        int white = 16777215;
                        graphics.setColor(white);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // The splash sprite is drawn centred, then covered by a white overlay
                        // whose alpha changes each frame.
                        sprites[splashSprite].draw(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
                        // overlay alpha rises and falls over a 300-step cycle, capped at 254
                        boolean rising = (splashCountdown / 300 & 1) == 0;
                        // Counting down from 595: at 450 the block is odd, so alpha is 150; at 300
                        // it is 0 and the sprite is fully visible; at 250 the block is even, so
                        // alpha is 50 and rising.
                        int alpha = splashCountdown % 300;
                        if (rising) {
                            alpha = 300 - alpha;
                        }
                        if (alpha > 254) {
                            alpha = 254;
                        }
                        int color = alpha << 24 | white;
                        int width = screenWidth;
                        int height = screenHeight;
                        // The 64x64 tile is refilled only when the colour changes, not every
                        // frame.
                        if (pixelBuffer == null) {
                            pixelBuffer = new int[4096];
                            cachedColor = -1;
                        }
                        if (cachedColor != color) {
                            for (int i = 0; i < 4096; i++) {
                                pixelBuffer[i] = color;
                            }
                            cachedColor = color;
                        }
                        // cover the screen with 64x64 tiles of the overlay color
                        int columns = width / 64 + 1;
                        int rows = height / 64 + 1;
                        int x = 0;
                        int tileWidth = 64;
                        for (int column = 0; column < columns; column++) {
                            if (width < x + tileWidth) {
                                tileWidth = width - x;
                            }
                            int y = 0;
                            int tileHeight = 64;
                            for (int row = 0; row < rows; row++) {
                                if (height < y + tileHeight) {
                                    tileHeight = height - y;
                                }
                                graphics.drawRGB(pixelBuffer, 0, 64, x, y, tileWidth, tileHeight, true);
                                y += 64;
                            }
                            x += 64;
                        }
                        break;
                    }
                    case 50: {
                        drawBackdrop(graphics, true, true);
                        // While switchingTheme is set, only the backdrop is drawn, plus a progress
                        // bar shifted back three stages once stage passes 3. The menu is skipped.
                        if (switchingTheme) {
                            if (stage > 3) {
                                drawProgressBar(graphics, stage - 3, 5);
                            }
                            break;
                        }
                        // A menu block is pageRows rows of 38 pixels (cellSpan equals bottomY
                        // after load step 2), centred between the header and two soft-key bands.
                        int listHeight = pageRows * (bottomY + (38 - cellSpan));
                        int topY = headerHeight + (screenHeight - headerHeight - 2 * bottomY - listHeight) / 2;
                        // A header text moves the list down by bottomY on list menus and by half
                        // of it otherwise.
                        if (currentEntries[1] != 47) {
                            if (0 == kindOf(currentMenu)) {
                                topY += 2 * bottomY >> 1;
                            } else {
                                topY += bottomY >> 1;
                            }
                        }
                        int kind;
                        if ((kind = currentEntries[1]) != 47) {
                            setCurrentFont(0);
                            // Header 108 shows the welcome line, header 72 gets as much height as
                            // its wrapped lines need, and any other header fits into topY.
                            if (kind == 108) {
                                drawPageSliceLayout(graphics, encodeString(welcomeLabel), 1, 0,
                                        screenWidth - 2, topY, 0, 33);
                            } else if (72 == kind) {
                                setCurrentFont(0);
                                drawPageSliceById(graphics, kind, 1, 0, screenWidth - 2,
                                        fontHeight * countLayoutLines(kind, screenWidth - 2) + 1 >= topY
                                                ? fontHeight * countLayoutLines(kind, screenWidth - 2) + 1
                                                : topY, 0, 33);
                            } else {
                                setCurrentFont(0);
                                drawPageSliceById(graphics, kind, 1, 0, screenWidth - 2, topY, 0, 33);
                            }
                        }
                        switch (kindOf(currentMenu)) {
                            case 0: {
                                setCurrentFont(0);
                                // Rows are drawn only when the menu has entries besides the
                                // header.
                                if (menuEntries[currentMenu][0] - 1 > 0) {
                                    int rowsHeight = pageRows * (bottomY + (38 - cellSpan));
                                    int rowWidth = screenWidth - 20;
                                    // The first row's y centres the block of rows in the free
                                    // height below the header.
                                    int rowY = headerHeight + 1 + (availableHeight() - rowsHeight) / 2;
                                    if (currentEntries[1] != 47) {
                                        rowY += 2 * bottomY >> 1;
                                    }
                                    int header = currentEntries[1];
                                    // A tall header 72 pushes the rows down by how far its text
                                    // overruns topY.
                                    if (72 == header) {
                                        int headerListHeight = pageRows * (bottomY + (38 - cellSpan));
                                        int headerTop = headerHeight
                                                + (screenHeight - headerHeight - 2 * bottomY - headerListHeight) / 2;
                                        if (currentEntries[1] != 47) {
                                            if (0 == kindOf(currentMenu)) {
                                                headerTop += 2 * bottomY >> 1;
                                            } else {
                                                headerTop += bottomY >> 1;
                                            }
                                        }
                                        setCurrentFont(0);
                                        if (fontHeight * countLayoutLines(header, screenWidth - 2) > headerTop) {
                                            rowY += fontHeight * countLayoutLines(header, screenWidth - 2) - headerTop;
                                        }
                                        setCurrentFont(0);
                                    }
                                    // pick the first visible row so the cursor stays near the middle of the page
                                    scrollStart = 2;
                                    if (visibleEntries > pageSize) {
                                        int half = pageSize >> 1;
                                        int visible = pageSize;
                                        // above lists visible rows at or before the cursor,
                                        // nearest first: above[0] is the last such row, above[1]
                                        // the one before it.
                                        int[] above = new int[visible];
                                        int aboveCount = 0;
                                        int belowCount = 0;
                                        for (int index = firstVisible; index <= currentEntries[0] - 2; index++) {
                                            if ((currentEntries[index] & 4096) == 0) {
                                                if (index <= menuCursor) {
                                                    aboveCount++;
                                                    for (int shift = visible - 1; shift > 0; shift--) {
                                                        above[shift] = above[shift - 1];
                                                    }
                                                    above[0] = index;
                                                } else {
                                                    belowCount++;
                                                }
                                            }
                                        }
                                        // With enough visible rows below, the page starts half a
                                        // page above the cursor, or at the topmost row when fewer
                                        // rows lie above. Otherwise it starts far enough up that
                                        // the page ends on the last row. Example: pageSize 5 gives
                                        // half 2. Four rows above and three below pick above[2],
                                        // so the cursor is drawn third. One row below picks
                                        // above[3], so the cursor is drawn fourth. At least one
                                        // visible row must lie at or before menuCursor, or
                                        // above[aboveCount - 1] reads index -1.
                                        if (belowCount >= pageSize - half - 1) {
                                            if (aboveCount > half) {
                                                scrollStart = above[half];
                                            } else {
                                                scrollStart = above[aboveCount - 1];
                                            }
                                        } else {
                                            scrollStart = above[pageSize - belowCount - 1];
                                        }
                                    } else {
                                        scrollStart = firstVisible;
                                    }
                                    byte drawn = 0;
                                    // At most pageSize visible rows are drawn, starting at
                                    // scrollStart. Entries 2 through currentEntries[0] - 2 are rows.
                                    for (int index = scrollStart; index <= currentEntries[0] - 2 && drawn < pageSize; index++) {
                                        if ((currentEntries[index] & 4096) == 0) {
                                            boolean selected = index == menuCursor;
                                            drawn++;
                                            if (currentEntries[index] == 33) {
                                                drawPanelLabel(graphics, soundLabel, 10, rowY, rowWidth, 38, selected);
                                            } else if (currentMenu == 0 && currentEntries[index] == 47) {
                                                // Language rows draw their names from languageNames;
                                                // row 2 is the first language.
                                                short[] label = languageNames[getLanguageKey(index - 2)];
                                                int x = 10;
                                                int y = rowY;
                                                int width = rowWidth;
                                                int height = 38;
                                                if (!selected) {
                                                    x += 3;
                                                    y++;
                                                    width -= 6;
                                                    height -= 2;
                                                }
                                                drawBorder(graphics, x, y, width, height);
                                                if (selected) {
                                                    drawPanelDecor(graphics, x, y, width, height);
                                                }
                                                drawText(graphics, label, x + width / 2, y + height / 2, 3);
                                            } else if (currentEntries[index] == 68) {
                                                drawPanelLabel(graphics, themeLabel, 10, rowY, rowWidth, 38, selected);
                                            } else if (currentEntries[index] == 322) {
                                                drawPanelLabel(graphics, twitchLabel, 10, rowY, rowWidth, 38, selected);
                                            } else if (currentEntries[index] == 66) {
                                                if (currentMenu == 5) {
                                                    drawPanelLabel(graphics, profileLabel, 10, rowY, rowWidth, 38,
                                                            selected);
                                                } else if (currentMenu == 12) {
                                                    // An empty name slot falls back to text 66.
                                                    if (playerNames[index - 2] != null) {
                                                        drawPanelLabel(graphics, playerNames[index - 2],
                                                                10, rowY, rowWidth, 38, selected);
                                                    } else {
                                                        drawPanelText(graphics, 66, 10, rowY, rowWidth,
                                                                38, selected);
                                                    }
                                                }
                                            } else {
                                                // The low 11 bits hold the text id, without the 4096
                                                // hidden flag.
                                                drawPanelText(graphics, currentEntries[index] & 2047, 10, rowY,
                                                        rowWidth, 38, selected);
                                            }
                                            // Each row takes 38 pixels, matching the layout
                                            // computed above.
                                            rowY += cellSpan + (38 - cellSpan);
                                        }
                                    }
                                    if (currentMenu == 2) {
                                        // Menu 2 shows the icon image centred at 90% of the
                                        // height.
                                        iconRenderer.draw(graphics, screenWidth >> 1, screenHeight * 9 / 10,
                                                3);
                                    }
                                }
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                // Text-page menus are drawn by drawScrollList.
                                drawScrollList(graphics);
                                break;
                            }
                            default:
                                break;
                        }
                        switch (kindOf(currentMenu)) {
                            case 1: {
                                break;
                            }
                            default: {
                                int arrowX = screenWidth / 2;
                                int arrowY = screenHeight - bottomY + (bottomY >> 1);
                                // Sprite 13 shows that more rows exist than fit on a page.
                                if (visibleEntries > pageSize) {
                                    sprites[13].draw(graphics, 0, arrowX, arrowY, 0);
                                }
                                break;
                            }
                        }
                        // The last two entries of currentEntries hold the ids drawn at status
                        // positions 0 and 2.
                        drawSoftkey(graphics, 0, currentEntries[currentEntries[0] - 1]);
                        drawSoftkey(graphics, 2, currentEntries[currentEntries[0]]);
                        break;
                    }
                    case 60: {
                        drawBackdrop(graphics, false, true);
                        switch (keyboardState) {
                            case 2: {
                                setCurrentFont(1);
                                // keyboardState 2: string 75 fills the screen and only the back
                                // key works.
                                drawPageSliceById(graphics, 75, 0, 0, screenWidth - 2, screenHeight - fontHeight, 0, 3);
                                setCurrentFont(0);
                                drawSoftkey(graphics, 2, 32);
                                break;
                            }
                            default: {
                                // Below stage 3, only the progress bar appears, plus string 45
                                // when textsLoaded is set.
                                if (stage < 3) {
                                    if (textsLoaded) {
                                        drawStringById(graphics, 45, screenWidth >> 1, screenHeight * 7 / 10 - fontHeight, 3);
                                    }
                                    drawProgressBar(graphics, stage, 2);
                                    break;
                                }
                                // Keys are screenWidth / 10 square; five key widths are kept at
                                // the bottom, and rows step by screenWidth / 11.
                                int keyWidth = screenWidth / 10;
                                int keysTop = screenHeight - keyWidth * 5;
                                int rowHeight = screenWidth / 11;
                                // two rows of ten keys, the remaining keys on the third row
                                int row = 0;
                                int column;
                                // Tile t of the first two rows is row * 10 + column, matching
                                // tileAt, and shift selects the upper-case half of keyGlyphs.
                                for (column = 0; column < 10; column++) {
                                    for (row = 0; row < 2; row++) {
                                        drawPanelGlyphs(graphics, keyGlyphs[column + row * 10 + (shiftOn ? 26 : 0)],
                                                keyWidth * column, keysTop + rowHeight * row, keyWidth, keyWidth,
                                                lastTile == row * 10 + column);
                                    }
                                }
                                // After the loops column is 10 and row is 2, so this row draws 26
                                // - 20 = 6 keys, tiles 20 to 25, starting two key widths in.
                                for (int key = 0; key < 26 - column * row; key++) {
                                    drawPanelGlyphs(graphics, keyGlyphs[column * row + key + (shiftOn ? 26 : 0)],
                                            (key + 2) * keyWidth, keysTop + (rowHeight << 1),
                                            keyWidth, keyWidth, lastTile == column * row + key);
                                }

                                sprites[12].palette = theme;
                                // A lastTile of 26 to 29 highlights the four special keys. Keys 28
                                // and 29 are drawn only when nameEntered is set.
                                drawPanelSprite(graphics, sprites[12], 3, 0, keysTop + 2 * rowHeight, keyWidth << 1,
                                        keyWidth, lastTile == 26);
                                drawPanelSprite(graphics, sprites[12], 4, 0, keysTop + 3 * rowHeight, keyWidth << 1,
                                        keyWidth, lastTile == 27);
                                if (nameEntered) {
                                    drawPanelSprite(graphics, sprites[12], 2, (keyWidth << 1), keysTop + rowHeight * 3,
                                            keyWidth * 6, keyWidth, lastTile == 28);
                                    drawPanelSprite(graphics, sprites[12], 1, (keyWidth << 3), keysTop + (rowHeight << 1),
                                            keyWidth << 1, (rowHeight << 1) + 3, lastTile == 29);
                                }

                                // title
                                drawStringById(graphics, 110, screenWidth >> 1, 20, 3);
                                // The name is shown once it has a character, with a blinking caret
                                // just right of the centred text.
                                String name = new String(nameBuffer, 0, nameLength);
                                short[] encodedName = encodeString(name);
                                if (nameEntered) {
                                    drawSegment(graphics, encodedName, screenWidth >> 1, 40, 0,
                                            encodedName.length - 1, 3);
                                }
                                // (screenWidth + name width) / 2 is the right edge of the centred
                                // text.
                                drawCaret(graphics, (screenWidth + measureLine(encodedName) >> 1) + 3,
                                        40 + (fontHeight >> 1), 6);

                                // softkeys
                                drawSoftkey(graphics, 0, 31);
                                drawSoftkey(graphics, 2, 32);
                                break;
                            }
                        }
                        break;
                    }
                    case 62: {
                        drawBackdrop(graphics, true, true);
                        // After reservedRows * 15 pixels are reserved, the free height is split into
                        // six steps. The heading sits half a step below the top.
                        int freeHeight = screenHeight - headerHeight - reservedRows * 15;
                        int top = headerHeight;
                        int lineStep = freeHeight / 6;
                        int y = top + lineStep / 2;
                        setCurrentFont(1);
                        drawStringById(graphics, 65, screenWidth / 2, y, 17);
                        setCurrentFont(0);
                        y += lineStep;
                        drawStringById(graphics, 96, 15, y, 20);
                        // Figures are right-aligned to column cellWidth - 1 of the 15-pixel grid
                        // by subtracting their measured width; each count is drawn left of " / "
                        // and the total.
                        int rightColumn = cellWidth - 1;
                        String total = "110";
                        int totalWidth = measureLine(encodeString(total));
                        drawTextLabel(graphics, total, rightColumn * 15 - totalWidth, y);
                        String separator = " / ";
                        int separatorWidth = measureLine(encodeString(" / "));
                        drawTextLabel(graphics, separator, rightColumn * 15 - totalWidth - separatorWidth, y);
                        String level = "" + levelsSolved[currentProfile];
                        int levelX = rightColumn * 15 - measureLine(encodeString(level))
                                - separatorWidth - totalWidth;
                        drawTextLabel(graphics, level, levelX, y);
                        y += lineStep;
                        drawStringById(graphics, 97, 15, y, 20);
                        int solutionTotal = countSolutions();
                        String found = "" + solutionTotal;
                        int foundWidth = measureLine(encodeString(found));
                        drawTextLabel(graphics, found, rightColumn * 15 - foundWidth, y);
                        drawTextLabel(graphics, " / ", rightColumn * 15 - foundWidth - separatorWidth, y);
                        String clears = "" + solutionsFound[currentProfile];
                        int clearsX = rightColumn * 15 - measureLine(encodeString(clears))
                                - separatorWidth - foundWidth;
                        drawTextLabel(graphics, clears, clearsX, y);
                        y += lineStep;
                        String completed = "" + playCounts[currentProfile];
                        int completedWidth = measureLine(encodeString(completed));
                        drawStringById(graphics, 98, 15, y, 20);
                        drawTextLabel(graphics, completed, rightColumn * 15 - completedWidth, y);
                        y += lineStep;
                        // stored time is in milliseconds
                        long totalSeconds = playTimes[currentProfile] / 1000L;
                        // 3725 seconds gives 1h 2m 5s; leading units of zero are left out.
                        int seconds = (int) (totalSeconds % 60L);
                        int minutes = (int) (totalSeconds / 60L % 60L);
                        int hours = (int) (totalSeconds / 3600L % 24L);
                        int days = (int) (totalSeconds / 86400L);
                        StringBuffer buffer = new StringBuffer();
                        if (days > 0) {
                            buffer.append(days).append("d ").append(hours).append("h ").append(minutes).append("m ")
                                    .append(seconds).append("s");
                        } else if (hours > 0) {
                            buffer.append(hours).append("h ").append(minutes).append("m ").append(seconds).append("s");
                        } else if (minutes > 0) {
                            buffer.append(minutes).append("m ").append(seconds).append("s");
                        } else {
                            buffer.append(seconds).append("s");
                        }
                        String time = buffer.toString();
                        int timeWidth = measureLine(encodeString(time));
                        drawStringById(graphics, 99, 15, y, 20);
                        drawTextLabel(graphics, time, rightColumn * 15 - timeWidth, y);
                        drawSoftkey(graphics, 2, 32);
                        break;
                    }
                    case 70: {
                        drawGroupSelect(graphics);
                        break;
                    }
                    case 80: {
                        drawLevelBrowser(graphics);
                        break;
                    }
                    case 90:
                    {
                        // Screen 90 shows a progress bar until update has run its three setup
                        // steps.
                        if (stage < 3) {
                            drawBackdrop(graphics, false, true);
                            if (assetsLoaded) {
                                drawProgressBar(graphics, stage + 1, lastStage);
                            }
                            break;
                        }
                        Animator.drawFrame(graphics, 0, 0, screenWidth, screenHeight);
                        animator.draw(graphics);
                        activeView.draw(graphics);
                        break;
                    }
                    default:
                        break;
                }
            }
            return;
        }
    }

  public final void run()
  {
    // Each pass is one frame; releaseResources clears flags to end the loop.
    while ((flags & 1) == 1)
    {
      tick += 1;
      try
      {
        // disabled ends the game on the next frame.
        if (disabled)
        {
          exit();
          return;
        }
        // While paused, only the pause page is repainted every 100 ms; input and screen logic stop
        // until keyPressed resumes.
        if ((flags & 2) == 2)
        {
          Thread.sleep(100L);
          repaint();
          serviceRepaints();
          continue;
        }
      } catch (Exception localException) {
      }
      currentTime = TimerUtil.ticks;
      // The first frame has no previous time, so its frame time is 0.
      if (lastTime == 0L)
        lastTime = currentTime;
      long frameTime = currentTime - lastTime;
      // With a positive maxFrameGap, a gap between frames longer than that many milliseconds
      // pauses the game. hideNotify pauses only when maxFrameGap is not positive, so only one of
      // the two paths is active.
      if ((maxFrameGap > 0) && ((flags & 0x4) == 4) && (frameTime > maxFrameGap))
      {
        pauseGame();
      }

      // A frame shorter than 50 ticks sleeps for the rest, so a 20-tick frame sleeps 30. The clock
      // is then re-read unless it jumped by 1000 or more, in which case the earlier time is kept.
      if ((throttleFrames) && (frameTime < 50L))
      {
        try
        {
          Thread.sleep(50L - frameTime);
        }
        catch (Exception localException1) {
        }
        long now = TimerUtil.ticks;
        if (now - currentTime < 1000L)
          currentTime = now;
        frameTime = currentTime - lastTime;
      }
      // update never receives a frame time above 4000.
      if (frameTime > 4000L) {
        frameTime = 4000L;
      }
      // Held keys are added to clearedKeys on a frame with a fresh press, or once 250 ticks have
      // passed since the last time this happened.
      if ((pressedKeys != 0L) || (TimerUtil.ticks - lastTapTime > 250L))
      {
        clearedKeys |= heldKeys;
        lastTapTime = TimerUtil.ticks;
      }

      if (popupTimer > 0)
      {
        popupTimer -= 1;
        releasedKeys = (pressedKeys = heldKeys = 0L);
        if (popupTimer == 0) {
          resetKeyState();
        }
      }
      lastTime = currentTime;
      // isKeyPressed reads lastPressed, so each press is seen for this one frame; pressedKeys
      // starts collecting for the next frame.
      lastPressed = pressedKeys;
      pressedKeys = 0L;

      // a second press of the same key within 15 ticks counts as a repeat
      for (int k = 0; k < keyCount; k++)
      {
        long kb = 1L << k;
        if ((lastPressed & kb) != 0L)
        {
          // A press within 15 ticks of the previous one sets the repeat bit and zeroes the stored
          // tick, so presses at ticks 100, 110 and 120 give a repeat only at 110.
          if (tick - keyBits[k] < 15L)
          {
            repeatKeys |= kb;
            keyBits[k] = 0L;
          } else {
            keyBits[k] = tick;
          }
        }
      }

      releasedKeys = 0L;
      // Error screen: errorCode goes from 1 to 2 on the first frame; then 532480 (rows 13 and 19)
      // exits and 20512 (rows 5, 12 and 14) dismisses the error.
      if (errorCode != 0)
      {
        if (errorCode == 1)
          errorCode = 2;
        if (errorCode == 2)
          if (isKeyPressed(532480L, 532480L))
            exit();
          else if (isKeyPressed(20512L, 20512L))
            errorCode = 0;
      }
      else if ((flags & 0x2) != 2)
      {
        boolean doRepaint = true;
        // The orientation message freezes the screen logic once texts are loaded.
        if ((inMessage) && (textsLoaded)) {
          doRepaint = false;
        }
        if (doRepaint)
        {
          try
          {
            screenSwitch:
            switch (currentScreen)
            {
            case 0:
              // Screen 0 only moves on to the loading screen.
              requestScreen(10);
              assetsLoaded = false;
              break;
            case 10:
              // Loading ends in the language menu when no language was saved, otherwise by
              // applying the saved language.
              if (runLoadStep())
                if (languageIndex == -1)
                {
                  showMenu(0, true);
                }
                else
                  selectLanguage(languageIndex);
              break;
            case 20:
            case 30:
            case 40:
              boolean itemsGenerated = false;
              // splashCountdown starts at 595 and drops by 10 per frame, so it goes negative on the
              // 60th frame. Screens 20, 30 and 40 then chain on to the next, and the last one to
              // action 2.
              if ((splashCountdown -= 10) < 0)
              {
                splashCountdown = 595;
                cachedColor = -1;
                itemsGenerated = true;
              }
              if (itemsGenerated)
              {
                sprites[splashSprite] = null;
                switch (currentScreen)
                {
                case 20:
                  requestScreen(30);
                  break;
                case 30:
                  requestScreen(40);
                  break;
                case 40:
                  showMenu(2, true);
                }
              }
              break;
            case 50:
              if (switchingTheme)
              {
                switchTheme(theme, true);
              }
              else
              {
                // Up and down move menuCursor over non-hidden entries of list menus, wrapping
                // between 2 and n-2: with entries 2 to 4, up from 2 goes to 4.
                if (isKeyPressed(131076L, 131136L))
                {
                  if (kindOf(currentMenu) == 0)
                  {
                    do
                    {
                      menuCursor -= 1;
                      if (menuCursor < 2)
                        menuCursor = (currentEntries[0] - 2);
                    }while ((currentEntries[menuCursor] & 0x1000) != 0);
                    updateLabelWidth();
                  }
                }
                else if (isKeyPressed(262400L, 262160L))
                {
                  if (kindOf(currentMenu) == 0)
                  {
                    do
                    {
                      menuCursor += 1;
                      if (menuCursor > currentEntries[0] - 2)
                        menuCursor = 2;
                    }while ((currentEntries[menuCursor] & 0x1000) != 0);
                    updateLabelWidth();
                  }
                }
                else if (isKeyPressed(4096L, 4096L))
                {
                  // Select runs the command in the left soft-key slot, unless the highlighted
                  // entry has bit 0x800.
                  if ((menuEntries[currentMenu][menuCursor] & 0x800) == 0)
                    handleCommand(menuCommands[currentMenu][(menuEntries[currentMenu][0] - 1)]);
                }
                else if (isKeyPressed(8192L, 8192L))
                {
                  // Back runs the command in the right soft-key slot; menu 16 ignores back.
                  if (currentMenu != 16)
                    handleCommand(menuCommands[currentMenu][menuEntries[currentMenu][0]]);
                }
                else if (isKeyPressed(20512L, 20512L)) {
                  if ((menuEntries[currentMenu][menuCursor] & 0x800) == 0) {
                    handleCommand(menuCommands[currentMenu][(menuEntries[currentMenu][0] - 1)]);
                  }
                }
                // Text pages scroll one row per frame while up or down is held, keeping rangeStart
                // between 0 and maxScroll - maxRows.
                if ((isKeyHeld(131076L, 131136L)) || (isKeyPressed(131076L, 131136L)))
                {
                  if (rangeStart > 0)
                    rangeStart -= 1;
                }
                else if (((isKeyHeld(262400L, 262160L)) || (isKeyPressed(262400L, 262160L))) && 
                  (rangeStart < maxScroll - maxRows))
                {
                  rangeStart += 1;
                }
              }
              break;
            case 60:
              switch (stage)
              {
              case 0:
                // Stages 0 to 2 load the keyboard sprite 12 and its image and build the letter
                // glyphs, one step per frame.
                setResourceTable("s", spriteRange);
                loadSprite(12);
                releaseStream();
                stage += 1;
                break;
              case 1:
                setResourceTable("i", imageRange);
                loadSpriteImage(12);
                releaseStream();
                stage += 1;
                break;
              case 2:
                nameBuffer[0] = 0;
                lastTile = -1;
                nameEntered = false;
                keyGlyphs = new short[52][];
                for (int i = 0; i < 26; i++)
                {
                  String character = new Character((char)(97 + i)).toString();
                  keyGlyphs[i] = encodeString(character);
                  String capital = new Character((char)(65 + i)).toString();
                  keyGlyphs[(i + 26)] = encodeString(capital);
                }
                nameLength = 0;
                lastTile = 0;
                cursorY = (cursorX = 0);
                stage += 1;
                break;
              default:
                if (keyboardState == 2)
                {
                  if (isKeyPressed(8192L, 8192L)) {
                    keyboardState = 1;
                  }
                }
                else
                {
                  // The tile under the cursor after this frame's move.
                  lastTile = moveCursor(cursorX, cursorY);

                  if ((isKeyPressed(20512L, 20512L)) || (isKeyPressed(8192L, 8192L)))
                  {
                    // The back key acts as finish with nameEntered cleared, so it returns to
                    // screen 50 without saving the name.
                    if (isKeyPressed(8192L, 8192L))
                    {
                      lastTile = 29;
                      nameEntered = false;
                    }

                    switch (lastTile)
                    {
                    case -1:
                      break;
                    case 26:
                      // Tile 26 deletes the last character.
                      if (nameLength > 0)
                      {
                        nameLength -= 1;
                        nameBuffer[nameLength] = 0;
                      }
                      break;
                    case 27:
                      // Tile 27 toggles upper case.
                      shiftOn = !shiftOn;
                      break;
                    case 28:
                      // Tile 28 adds a space, only after a first character and while the name is
                      // under ten.
                      if ((nameLength < 10) && (nameLength > 0))
                      {
                        nameBuffer[nameLength] = 32;
                        nameLength = (byte)(nameLength + 1);
                        nameBuffer[(nameLength + 1)] = 0;
                      }
                      break;
                    case 29:
                      if (nameEntered)
                      {
                        // Tile 29 accepts the name unless it equals string 58 or an existing
                        // player's name, in which case keyboardState 2 shows the rejection
                        // message.
                        String reservedName = getPageText(58);
                        String playerName = new String(nameBuffer, 0, nameLength).trim();

                        // a name that is reserved or already taken is rejected
                        if (reservedName.equals(playerName))
                        {
                          keyboardState = 2;
                          break screenSwitch;
                        }

                        for (int i = 0; i < profileCount; i++)
                          if (playerNames[i].equals(playerName))
                          {
                            keyboardState = 2;
                            break screenSwitch;
                          }
                        // playerNames must have room at index profileCount.
                        playerNames[profileCount] = playerName;
                        // The new player gets a fresh profile, the save is written, and the menu
                        // steps back.
                        selectProfile(profileCount);
                        clearProfile(profileCount);
                        profileCount += 1;
                        saveProgress();

                        handleCommand(2);
                      }
                      // Leaving the keyboard drops its glyphs.
                      keyGlyphs = null;
                      requestScreen(50);
                      break;
                    default:
                      // A letter tile adds a letter: tile 3 with shift off adds the fourth
                      // lower-case letter. At most ten are kept.
                      if (nameLength < 10)
                      {
                        nameBuffer[nameLength] = (byte)((shiftOn ? 65 : 97) + lastTile);
                        nameLength = (byte)(nameLength + 1);
                        nameBuffer[nameLength] = 0;
                      }
                      break;
                    }
                    nameEntered = nameLength > 0;
                  }
                }
                break;
              }
              break;
            case 62:
              // Screen 62 has a single step; its figures were loaded on entry.
              if (stage == 0)
                stage += 1;
              if (isKeyPressed(8192L, 8192L)) {
                requestScreen(50);
              }
              break;
            case 70:
              switch (stage)
              {
              case 0:
                // Stage 0 lays out the group list once per visit.
                int paddingX = listMargin;
                int paddingY = listMargin + 30;
                int height = screenHeight - 38 - listMargin;
                int width = screenWidth - listMargin;

                // This leaves the space below paddingY rounded down to a multiple of 4. With
                // screenHeight 321 and listMargin 10, height goes from 273 to 232.
                height -= paddingY + (height - paddingY) % 4;
                width -= paddingX;

                listX = paddingX;
                listY = paddingY;
                listWidth = width;
                listHeight = height;

                groupCount = 4;
                rowHeight = 30;

                // visibleRows counts the 30-pixel rows that fit. When all four items fit, the rows are
                // stretched to share the whole height; otherwise the list gives up 15 pixels of
                // width.
                visibleRows = (listHeight / rowHeight);
                if (visibleRows >= groupCount)
                {
                  rowHeight = (listHeight / groupCount);
                  visibleRows = groupCount;
                }
                else
                {
                  listWidth -= 15;
                }

                buildGroupLabels();

                if (selectedGroup == -1)
                  selectedGroup = 0;
                stage += 1;
              }

              // Up and down clamp to 0 and groupCount - 1 without wrapping.
              if (isKeyPressed(131076L, 131136L))
              {
                selectedGroup = (0 >= selectedGroup - 1 ? 0 : selectedGroup - 1);
              }
              else if (isKeyPressed(262400L, 262160L))
              {
                selectedGroup = (groupCount - 1 <= selectedGroup + 1 ? groupCount - 1 : selectedGroup + 1);
              }
              else if (isKeyPressed(20512L, 20512L))
              {
                // A group opens only when its first level is not locked.
                if ((selectedGroup != -1) && (levelProgress[currentProfile][groupStart[selectedGroup]] > 0L))
                {
                  currentWorld = selectedGroup;

                  requestScreen(80);
                }
              }
              else if (isKeyPressed(8192L, 8192L))
              {
                // Back forgets the highlight and returns to menu 3.
                selectedGroup = -1;
                requestScreen(50);
                showMenu(3, true);
              }
              break;
            case 80:
              updateLevelList();
              break;
            case 90:
              // Play screen: frameTime is already capped at 4000.
              update(frameTime);
              break;
            case 100:
              exit();
              break;
            }if (requestedScreen != currentScreen)
            {
              previousScreen = currentScreen;
              currentScreen = requestedScreen;
              switch (currentScreen)
              {
              case 10:
                // Entering the loading screen plans steps 0 to 27 of runLoadStep.
                beginSteps(10, 27);
                break;
              case 50:
                // Menu corner sprites take the first palette of FrameTable so they follow the
                // theme.
                sprites[68].palette = FrameTable.palettes[0][0];
                sprites[70].palette = FrameTable.palettes[0][0];
                break;
              case 62:
                loadProfileStats();
                break;
              case 20:
              case 30:
              case 40:
                switch (currentScreen)
                {
                case 20:
                  splashSprite = 0;
                  splashImage = 0;
                  break;
                case 30:
                  splashSprite = 1;
                  splashImage = 1;
                  break;
                case 40:
                  splashSprite = 2;
                  splashImage = 2;
                }

                // Each splash loads its sprite and image, then restarts the countdown.
                setResourceTable("s", spriteRange);
                loadSprite(splashSprite);
                releaseStream();
                setResourceTable("i", imageRange);
                loadSpriteImage(splashImage);
                releaseStream();
                splashCountdown = 595;
                cachedColor = -1;
              }
            }
          }
          catch (Exception localException2) {
          } }
      }
      // Per-frame masks are cleared after the logic has read them.
      lastPressed = 0L;
      repeatKeys = (clearedKeys = 0L);

      // Bit 8 holds the loop here until pauseGame sets the paused bit.
      if ((flags & 0x8) == 8)
      {
        while ((flags & 0x2) != 2)
        {
          try
          {
            Thread.sleep(1L);
          }
          catch (Exception localException3)
          {
          }
        }
      }
      if (requestedUrl != null)
      {
        String url = requestedUrl;
        // requestedUrl is cleared first so the request is made only once.
        requestedUrl = null;
        try
        {
          midlet.platformRequest(url);
          Thread.sleep(500L);
          disabled = true;
        }
        catch (Exception localException4) {
          disabled = true;
        }
      }
      if ((flags & 0x1) == 1)
      {
        // serviceRepaints makes the queued paint run before the next frame starts.
        repaint();
        serviceRepaints();
      }
    }
  }

  /**
   * Pauses when the canvas is hidden, but only when the frame-gap check in run() is off.
   */
  public final void hideNotify()
  {
    if (maxFrameGap <= 0)
      pauseGame();
  }

  public static void pauseGame()
  {
    resetKeyState();
    // Pausing needs bit 4 and loaded texts, a running loop, and neither the paused bit nor bit 8;
    // the key reset above happens either way.
    if (((flags & 0x4) != 4) || (!textsLoaded)) {
      return;
    }
    if (((flags & 0x1) != 1) || ((flags & 0x2) == 2) || ((flags & 0x8) == 8))
    {
      return;
    }

    flags |= 2;
    // Waits until playbackLoop has finished creating a player.
    while (isWaiting)
    {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception localException)
      {
      }
    }

    holdAudioThread();
    if (!isPausing)
    {
      isPausing = true;
      // A priority track keeps its loops, one used up, so keyPressed recreates it on resume; a
      // regular track is dropped. A count of -1 stays -1.
      if (forcePlay)
      {
        if (loopRemaining > 0)
          loopRemaining -= 1;
      }
      else {
        loopRemaining = 0;
      }
      if (loopRemaining == 0)
        currentTrack = -1;
      // The player is closed, not just stopped, and is rebuilt on resume.
      closePlayer();
    }
    // The playback loop goes on, so that the resume and later track requests are played.
    holdRequested = false;
  }

  /**
   * Stops audio if the audio thread was started, then clears flags so run() ends. Once bit 1 is
   * clear, later calls do nothing.
   */
  public static void releaseResources()
  {
    if ((flags & 0x1) != 1)
    {
      return;
    }

    if (playbackStarted)
    {
      pendingTrack = -1;
      holdAudioThread();
      if (!isPausing)
      {
        stopPlayer();
        if (musicPlayer != null)
          closePlayer();
        forcePlay = false;
        holdRequested = false;
        System.gc();
      }
    }
    flags = 0;
  }

  private static void updateScreenSize(int width, int height)
  {
    // The orientation message is cleared first and set again only for portrait.
    inMessage = false;
    screenWidth = width;
    screenHeight = height;
    // A square screen counts as portrait here and pauses, while keyLayout below gives it 0,
    // the same as landscape.
    orientation = (width > height ? 1 : 0);
    // portrait orientation pauses the game
    if (orientation == 0)
    {
      inMessage = true;
      pauseGame();
    }
    keyLayout = (screenWidth - screenHeight >= 0 ? 0 : 1);
    resetKeyState();
  }

  protected final void sizeChanged(int w, int h)
  {
    updateScreenSize(w, h);
  }

  /**
   * Builds the codes of label id for getPageData. Labels 0 and 13 reuse strings 2 and 370; labels
   * 1 to 5 join a digit with string 24 and one of strings 9 to 13 (label 5 adds "/" and string
   * 86); 6, 7 and 12 are single symbols; 11 is the app version; other ids give an empty label.
   */
  private static short[] buildLabel(int id)
  {
    String result = null;
    switch (id)
    {
    case 0:
      return getPageData(2);
    case 1:
      result = "2 " + getPageText(24) + " " + getPageText(9);
      break;
    case 2:
      result = "8 " + getPageText(24) + " " + getPageText(10);
      break;
    case 3:
      result = "4 " + getPageText(24) + " " + getPageText(11);
      break;
    case 4:
      result = "6 " + getPageText(24) + " " + getPageText(12);
      break;
    case 5:
      result = "5 " + getPageText(24) + " " + getPageText(13) + "/" + getPageText(86);
      break;
    case 6:
      result = "*";
      break;
    case 7:
      result = "#";
      break;
    case 11:
      String gameVersion = "";
      try
      {
        gameVersion = midlet.getAppProperty("MIDlet-Version").trim();
      }
      catch (Exception localException)
      {
      }

      boolean isNotEmpty = true;
      String publicVersion = null;
      try {
        publicVersion = midlet.getAppProperty("Internal-Version").trim();
      }
      catch (Exception localException1)
      {
        isNotEmpty = false;
      }

      // Without Internal-Version, getAppProperty gives null, trim throws and isNotEmpty becomes
      // false, so only the MIDlet version is shown.
      if ((isNotEmpty) && (publicVersion.length() > 0))
        result = gameVersion + ", " + publicVersion;
      else
        result = gameVersion;
      break;
    case 12:
      result = "¶";
      break;
    case 13:
      return getPageData(370);
    default:
      result = "";
      break;
    }

    // null when a character is missing from the character map.
    return encodeString(result);
  }

  private static void requestScreen(int screenId)
  {
    if (screenId != currentScreen)
    {
      // stage restarts at 0, except that screen 90 starts at 2 when animator already
      // exists. A request for the current screen leaves stage untouched.
      stage = (screenId == 90 ? animator != null ? 2 : 0 : 0);
      resetKeyState();
      // The change takes effect at the end of the current run() frame.
      requestedScreen = screenId;
    }
  }

  /**
   * String id, then text, then suffix: prefixText(": ", 66, "abc") is string 66 followed by ":
   * abc".
   */
  private static String prefixText(String text, int id, String suffix)
  {
    String base = getPageText(id);
    return base + text + suffix;
  }

  /**
   * String idPre, then text, then string idPost.
   */
  private static String wrapText(String text, int idPre, int idPost)
  {
    String pre = getPageText(idPre);
    String post = getPageText(idPost);
    return pre + text + post;
  }

  /**
   * Builds string 66, text and suf; when maxLen is at most suf's length, suf is cut to maxLen
   * characters and "..." added. For a 10-character name, maxLen 10 keeps it whole plus "...", and
   * 9 drops its last character.
   */
  private static String truncateText(String text, int idPre, String suf, int maxLen)
  {
    if (maxLen <= suf.length())
    {
      String pre = getPageText(66);
      return pre + text + suf.substring(0, maxLen) + "...";
    }
    return prefixText(text, 66, suf);
  }

  /**
   * Runs screen 80: three setup stages, one per frame, then left and right scrolling with
   * momentum, selection and back.
   */
  private static void updateLevelList()
  {
    if (stage == 0)
    {
      // Stage 0 loads the browser sprites 15 to 18 once.
      if (sprites[15] == null)
      {
        setResourceTable("s", spriteRange);
        loadSprite(15);
        loadSprite(18);
        loadSprite(16);
        loadSprite(17);
        releaseStream();
        setResourceTable("i", imageRange);
        loadSpriteImage(15);
        loadSpriteImage(18);
        loadSpriteImage(16);
        loadSpriteImage(17);
        releaseStream();
      }
      sprites[15].palette = theme;
      sprites[18].palette = theme;
      stage += 1;
      return;
    }
    else if (stage == 1)
    {
      if (sprites[47] == null)
      {
        setResourceTable("s", spriteRange);
        // Stage 1 loads piece sprites 47 to 74 once, skipping 68 and 70, which load step 12
        // already loaded.
        for (int i = 0; i < 28; i++)
        {
          if ((i == 21) || (i == 23))
          {
            continue;
          }

          loadSprite(i + 47);
        }
        releaseStream();
        setResourceTable("i", imageRange);
        for (int i = 0; i < 28; i++)
        {
          if ((i == 21) || (i == 23))
          {
            continue;
          }

          loadSpriteImage(i + 47);
        }
        releaseStream();
      }
      stage += 1;
      return;
    }
    else if (stage == 2)
    {
      // Coming from group select, the view starts at the first open, unsolved level (progress 1),
      // or level 0 if there is none; returning from play, it snaps to the nearest level.
      if (previousScreen == 70)
      {
        scrollPos = (scrollSpeed = 0);
        for (int i = 0; i < groupSize[currentWorld]; i++)
        {
          if (levelProgress[currentProfile][(groupStart[currentWorld] + i)] == 1L)
          {
            scrollPos = (i * 100);
            scrollSpeed = 0;
            break;
          }
        }
      }
      else {
        scrollPos = ((scrollPos + 50) / 100 * 100);
        scrollSpeed = 0;
        scrolling = false;
      }
      stage += 1;
    }

    // Left and right change the speed by 22 per press, but only when not already at that end of
    // the group.
    if (isKeyPressed(32784L, 32772L))
    {
      if (scrollPos > 0)
      {
        scrollSpeed -= 22;
        scrolling = true;
      }
    }
    else if (isKeyPressed(65600L, 65792L))
    {
      if (scrollPos < (groupSize[currentWorld] - 1) * 100)
      {
        scrollSpeed += 22;
        scrolling = true;
      }
    }
    else if (isKeyPressed(20512L, 20512L))
    {
      if (currentWorld != -1)
      {
        // Selects the level nearest the view: scrollPos 260 selects index 3 of the group.
        int index = groupStart[currentWorld] + (scrollPos + 50) / 100;
        selectLevel(index);
      }
    }
    else if (isKeyPressed(8192L, 8192L)) {
      requestScreen(70);
    }
    // scroll momentum decays, then the position snaps to the nearest item
    if (scrolling)
    {
      // Speed decays by 15% per frame and stops once under 1: 22 becomes 18, 15, 12 and so on.
      if (scrollSpeed != 0)
      {
        scrollPos += scrollSpeed;
        scrollSpeed = scrollSpeed * 85 / 100;
        if ((scrollSpeed < 1) && (scrollSpeed > -1))
          scrollSpeed = 0;
      }
      else
      {
        // Then the view creeps toward the nearest multiple of 100 by a tenth of the distance, at
        // least 1: from 130 it goes to 127, then 125.
        int error = scrollPos % 100;
        if (error != 0)
        {
          if (error < 50)
          {
            scrollPos -= (error > 10 ? error / 10 : 1);
          }
          else
          {
            error = 100 - error;
            scrollPos += (error > 10 ? error / 10 : 1);
          }
        }
        else
        {
          scrolling = false;
        }
      }
    }if (scrollPos < 0)
    {
      // Finally scrollPos is held between the first and last level of the group.
      scrollPos = 0;
    }
    else if (scrollPos > (groupSize[currentWorld] - 1) * 100)
      scrollPos = ((groupSize[currentWorld] - 1) * 100);
  }

    public static int getPieceCount(int i)
    {
        return levelPieces[i][1] / 2;
    }

    /**
     * Pieces are packed as type << 16 | cell with cell = row * 12 + column: (3 << 16) | 26 is type
     * 3 at column 2, row 2.
     */
    public static int getPieceType(int i, int j)
    {
        return levelPieces[i][2 + 0 * levelPieces[i][1] + j] >> 16;
    }

    public static int getPieceColumn(int i, int j)
    {
        return (levelPieces[i][2 + 0 * levelPieces[i][1] + j] & 0xffff) % 12;
    }

    public static int getPieceRow(int i, int j)
    {
        return (levelPieces[i][2 + 0 * levelPieces[i][1] + j] & 0xffff) / 12;
    }

    /**
     * Starts level i on screen 90 unless it is locked. requestScreen then sets stage to 2 when an
     * animator is left over, skipping the setup steps.
     */
    private static void selectLevel(int i)
    {
        if (levelProgress[currentProfile][i] == 0L)
            return;
        selectedLevel = i;
        beginSteps(90, 3);
    }

    /**
     * Counts solved levels (progress above 1) in each group and stores string 88 followed by "
     * j/size", so 5 solved of 27 ends in "5/27".
     */
    private static void buildGroupLabels()
    {
        for (int i = 0; i < 4; i++)
        {
            int j = 0;
            for (int k = 0; k < groupSize[i]; k++)
                if (levelProgress[currentProfile][groupStart[i] + k] > 1L)
                    j++;

            String s = getPageText(88) + " " + j + "/" + groupSize[i];
            groupLabels[i] = encodeString(s);
        }

    }

    private static void resetViews()
    {
        animator = null;
        activeView = null;
    }

    /**
     * Chooses the edge sprites: set 2 * theme draws normally and set 2 * theme + 1 draws the
     * outlines of unselected rows on screen 70; any other value falls back to set 0.
     */
    private static void setSpriteSet(byte spriteSet)
    {
        switch (spriteSet)
        {
        case 0:
            horizontalSprite = 4;
            verticalSprite = 5;
            break;

        case 1:
            horizontalSprite = 8;
            verticalSprite = 9;
            break;

        case 2:
            horizontalSprite = 6;
            verticalSprite = 7;
            break;

        case 3:
            horizontalSprite = 10;
            verticalSprite = 11;
            break;

        default:
            horizontalSprite = 4;
            verticalSprite = 5;
            break;
        }
    }

    // Parses a sprite resource; flag bits choose between single bytes and little-endian shorts per table.
    private static void loadSprite(int i)
    {
        // Each sprite is parsed once; the s files must be selected with setResourceTable before
        // the call.
        if (sprites[i] != null)
            return;
        byte data[] = readResource(i);
        int j = 0;
        sprites[i] = new Sprite();
        sprites[i].moduleX = null;
        sprites[i].moduleY = null;
        sprites[i].moduleWidth = null;
        sprites[i].moduleHeight = null;
        sprites[i].frameWidth = null;
        sprites[i].frameHeight = null;
        sprites[i].frameType = null;
        sprites[i].frameFlip = null;
        sprites[i].frameModules = null;
        sprites[i].frameOffsetXWide = null;
        sprites[i].frameOffsetX = null;
        sprites[i].frameOffsetYWide = null;
        sprites[i].frameOffsetY = null;
        sprites[i].frameModuleFlags = null;
        sprites[i].animationLengths = null;
        sprites[i].animationFrames = null;
        sprites[i].animationOffsetX = null;
        sprites[i].animationOffsetY = null;
        sprites[i].animationRotations = null;
        sprites[i].animationFlags = null;
        sprites[i].frameLength = null;
        // The first four bytes are the flag word, lowest byte first. Bit 4 widens the module count
        // and depth table to two bytes; bits 1, 2, 0x100 and 0x200 widen module x, y, width and
        // height.
        sprites[i].flags = data[j++] & 0xff | (data[j++] & 0xff) << 8 | (data[j++] & 0xff) << 16 | (data[j++] & 0xff) << 24;
        if ((sprites[i].flags & 4) == 0)
            sprites[i].moduleCount = readUnsignedByte(data, j++);
        else
        {
            sprites[i].moduleCount = readShortLE(data, j);
            j += 2;
        }
        sprites[i].moduleX = new short[sprites[i].moduleCount];
        sprites[i].moduleY = new short[sprites[i].moduleCount];
        sprites[i].moduleWidth = new short[sprites[i].moduleCount];
        sprites[i].moduleHeight = new short[sprites[i].moduleCount];
        for (int k = 0; k < sprites[i].moduleCount; k++)
            if ((sprites[i].flags & 1) == 0)
                sprites[i].moduleX[k] = readUnsignedByte(data, j++);
            else
            {
                sprites[i].moduleX[k] = readShortLE(data, j);
                j += 2;
            }

        for (int k = 0; k < sprites[i].moduleCount; k++)
            if ((sprites[i].flags & 2) == 0)
                sprites[i].moduleY[k] = readUnsignedByte(data, j++);
            else
            {
                sprites[i].moduleY[k] = readShortLE(data, j);
                j += 2;
            }

        for (int k = 0; k < sprites[i].moduleCount; k++)
            if ((sprites[i].flags & 0x100) == 0)
                sprites[i].moduleWidth[k] = (byte)readUnsignedByte(data, j++);
            else
            {
                sprites[i].moduleWidth[k] = readShortLE(data, j);
                j += 2;
            }

        for (int k = 0; k < sprites[i].moduleCount; k++)
            if ((sprites[i].flags & 0x200) == 0)
                sprites[i].moduleHeight[k] = (byte)readUnsignedByte(data, j++);
            else
            {
                sprites[i].moduleHeight[k] = readShortLE(data, j);
                j += 2;
            }

        // Bit 8 widens the frame count and the animation frame indexes.
        if ((sprites[i].flags & 8) == 0)
            sprites[i].frameCount = readUnsignedByte(data, j++);
        else
        {
            sprites[i].frameCount = readShortLE(data, j);
            j += 2;
        }
        sprites[i].frameType = new byte[sprites[i].frameCount];
        sprites[i].frameFlip = new byte[sprites[i].frameCount];
        sprites[i].frameWidth = new short[sprites[i].frameCount];
        sprites[i].frameHeight = new short[sprites[i].frameCount];
        sprites[i].frameLength = new short[sprites[i].frameCount];
        sprites[i].frameModules = new short[sprites[i].frameCount][];
        sprites[i].frameModuleFlags = new byte[sprites[i].frameCount][];
        // Bits 0x4000 and 0x8000 choose short instead of byte arrays for the per-module x and y
        // offsets; only one of each pair is allocated.
        if ((sprites[i].flags & 0x4000) == 0)
            sprites[i].frameOffsetX = new byte[sprites[i].frameCount][];
        else
            sprites[i].frameOffsetXWide = new short[sprites[i].frameCount][];
        if ((sprites[i].flags & 0x8000) == 0)
            sprites[i].frameOffsetY = new byte[sprites[i].frameCount][];
        else
            sprites[i].frameOffsetYWide = new short[sprites[i].frameCount][];
        // Piece offsets are present only with bit 0x80. Without it they stay zero, which makes
        // drawHorizontalBar and drawVerticalBar compute a shake range of minus length, so those panels
        // never shake.
        if ((sprites[i].flags & 0x80) != 0)
        {
            for (int k = 0; k < sprites[i].frameCount; k++)
                if ((sprites[i].flags & 0x400) == 0)
                    sprites[i].frameWidth[k] = (byte)readUnsignedByte(data, j++);
                else
                {
                    sprites[i].frameWidth[k] = readShortLE(data, j);
                    j += 2;
                }

            for (int k = 0; k < sprites[i].frameCount; k++)
                if ((sprites[i].flags & 0x800) == 0)
                    sprites[i].frameHeight[k] = (byte)readUnsignedByte(data, j++);
                else
                {
                    sprites[i].frameHeight[k] = readShortLE(data, j);
                    j += 2;
                }

        }
        // A type byte per frame, then a flip byte per frame.
        for (int k = 0; k < sprites[i].frameCount; k++)
            sprites[i].frameType[k] = data[j++];

        for (int k = 0; k < sprites[i].frameCount; k++)
            sprites[i].frameFlip[k] = data[j++];

        for (int k = 0; k < sprites[i].frameCount; k++)
        {
            // Module counts per frame are always two bytes, little-endian.
            sprites[i].frameLength[k] = (short)((data[j] & 0xff) + ((data[j + 1] & 0xff) << 8));
            j += 2;
            sprites[i].frameModules[k] = new short[sprites[i].frameLength[k]];
            if ((sprites[i].flags & 0x4000) == 0)
                sprites[i].frameOffsetX[k] = new byte[sprites[i].frameLength[k]];
            else
                sprites[i].frameOffsetXWide[k] = new short[sprites[i].frameLength[k]];
            if ((sprites[i].flags & 0x8000) == 0)
                sprites[i].frameOffsetY[k] = new byte[sprites[i].frameLength[k]];
            else
                sprites[i].frameOffsetYWide[k] = new short[sprites[i].frameLength[k]];
            sprites[i].frameModuleFlags[k] = new byte[sprites[i].frameLength[k]];
        }

        // Bit 0x40 adds a flag byte per frame module here and per animation step further on.
        if ((sprites[i].flags & 0x40) != 0)
            for (int k = 0; k < sprites[i].frameCount; k++)
            {
                for (int m = 0; m < sprites[i].frameLength[k]; m++)
                    sprites[i].frameModuleFlags[k][m] = data[j++];

            }

        // Module references are always two-byte values.
        for (int k = 0; k < sprites[i].frameCount; k++)
        {
            for (int m = 0; m < sprites[i].frameLength[k]; m++)
            {
                sprites[i].frameModules[k][m] = readShortLE(data, j);
                j += 2;
            }

        }

        for (int k = 0; k < sprites[i].frameCount; k++)
        {
            for (int m = 0; m < sprites[i].frameLength[k]; m++)
                if ((sprites[i].flags & 0x4000) == 0)
                    sprites[i].frameOffsetX[k][m] = (byte)readUnsignedByte(data, j++);
                else
                {
                    sprites[i].frameOffsetXWide[k][m] = readShortLE(data, j);
                    j += 2;
                }

        }

        for (int k = 0; k < sprites[i].frameCount; k++)
        {
            for (int m = 0; m < sprites[i].frameLength[k]; m++)
                if ((sprites[i].flags & 0x8000) == 0)
                    sprites[i].frameOffsetY[k][m] = (byte)readUnsignedByte(data, j++);
                else
                {
                    sprites[i].frameOffsetYWide[k][m] = readShortLE(data, j);
                    j += 2;
                }

        }

        // Animations: a count, a length byte each, then frame indexes, rotation bytes, optional
        // offsets and optional flags, each section covering all animations in turn.
        sprites[i].animationCount = readUnsignedByte(data, j++);
        sprites[i].animationLengths = new short[sprites[i].animationCount];
        sprites[i].animationFrames = new short[sprites[i].animationCount][];
        sprites[i].animationOffsetX = new short[sprites[i].animationCount][];
        sprites[i].animationOffsetY = new short[sprites[i].animationCount][];
        sprites[i].animationRotations = new short[sprites[i].animationCount][];
        sprites[i].animationFlags = new byte[sprites[i].animationCount][];
        for (int k = 0; k < sprites[i].animationCount; k++)
        {
            sprites[i].animationLengths[k] = readUnsignedByte(data, j++);
            sprites[i].animationOffsetX[k] = new short[sprites[i].animationLengths[k]];
            sprites[i].animationOffsetY[k] = new short[sprites[i].animationLengths[k]];
            sprites[i].animationRotations[k] = new short[sprites[i].animationLengths[k]];
            sprites[i].animationFlags[k] = new byte[sprites[i].animationLengths[k]];
            sprites[i].animationFrames[k] = new short[sprites[i].animationLengths[k]];
        }

        for (int k = 0; k < sprites[i].animationCount; k++)
        {
            for (int m = 0; m < sprites[i].animationLengths[k]; m++)
                if ((sprites[i].flags & 8) == 0)
                    sprites[i].animationFrames[k][m] = readUnsignedByte(data, j++);
                else
                {
                    sprites[i].animationFrames[k][m] = readShortLE(data, j);
                    j += 2;
                }

        }

        for (int k = 0; k < sprites[i].animationCount; k++)
        {
            for (int m = 0; m < sprites[i].animationLengths[k]; m++)
            {
                sprites[i].animationRotations[k][m] = readUnsignedByte(data, j++);
                // A rotation byte of 255 is stored as 0.
                if (sprites[i].animationRotations[k][m] == 255)
                    sprites[i].animationRotations[k][m] = 0;
            }

        }

        if ((sprites[i].flags & 0x20) != 0)
        {
            for (int k = 0; k < sprites[i].animationCount; k++)
            {
                for (int m = 0; m < sprites[i].animationLengths[k]; m++)
                    if ((sprites[i].flags & 0x1000) == 0)
                        sprites[i].animationOffsetX[k][m] = data[j++];
                    else
                    {
                        sprites[i].animationOffsetX[k][m] = readShortLE(data, j);
                        j += 2;
                    }

            }

            for (int k = 0; k < sprites[i].animationCount; k++)
            {
                for (int m = 0; m < sprites[i].animationLengths[k]; m++)
                    if ((sprites[i].flags & 0x2000) == 0)
                        sprites[i].animationOffsetY[k][m] = data[j++];
                    else
                    {
                        sprites[i].animationOffsetY[k][m] = readShortLE(data, j);
                        j += 2;
                    }

            }

        }
        if ((sprites[i].flags & 0x40) != 0)
        {
            for (int k = 0; k < sprites[i].animationCount; k++)
            {
                for (int m = 0; m < sprites[i].animationLengths[k]; m++)
                    if ((sprites[i].flags & 0x40) != 0)
                        sprites[i].animationFlags[k][m] = data[j++];

            }

        }
        // The depth table has maxDepth + 1 rows; row 0 maps each module to itself and rows 1
        // onwards come from the data.
        sprites[i].maxDepth = (short)data[j++];
        sprites[i].depthTable = new short[sprites[i].maxDepth + 1][sprites[i].moduleCount];
        for (int k = 0; k < sprites[i].moduleCount; k++)
            sprites[i].depthTable[0][k] = (short)k;

        for (int k = 1; k <= sprites[i].maxDepth; k++)
        {
            for (int m = 0; m < sprites[i].moduleCount; m++)
                if ((sprites[i].flags & 4) == 0)
                    sprites[i].depthTable[k][m] = readUnsignedByte(data, j++);
                else
                {
                    sprites[i].depthTable[k][m] = readShortLE(data, j);
                    j += 2;
                }

        }

    }

    /**
     * Loads the image of an already parsed sprite from the i files; sprites[i] must exist, and a
     * present image is kept.
     */
    private static void loadSpriteImage(int i)
    {
        if (sprites[i].image != null)
        {
            return;
        } else
        {
            byte data[] = readResource(i);
            sprites[i].image = new AudioChannel();
            sprites[i].image.load(data, 0, true);
            return;
        }
    }

    /**
     * Draws a 15-pixel-high strip of the horizontal edge sprite over length + 2 pixels from x - 1,
     * inside the current clip, then restores the clip. With twitch on the sprite shifts left by a
     * random 0 to 435 - length pixels, so a 35-pixel edge shifts by up to 400.
     */
    public static void drawHorizontalEdge(Graphics g, int x, int y, int length)
    {
        int shake = 0;
        int range = 435 - length;
        if (range > 0 && twitchOn)
            shake = (random.nextInt() & 0x7fffffff) % (range + 1);
        int drawX = x - shake;
        int drawY = y;
        int left = x - 1;
        int top = y - 7;
        int width = length + 2;
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        // intersect the bar's area with the current clip
        int clipLeft = left >= oldX ? left : oldX;
        int clipRight = left + width <= oldX + oldWidth ? left + width : oldX + oldWidth;
        int clipTop = top >= oldY ? top : oldY;
        int clipBottom = top + 15 <= oldY + oldHeight ? top + 15 : oldY + oldHeight;
        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        sprites[horizontalSprite].draw(g, 0, drawX, drawY, 0);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * With twitch on, the sprite shifts up by a random 0 to 435 - length pixels.
     */
    public static void drawVerticalEdge(Graphics g, int x, int y, int length)
    {
        int shake = 0;
        int range = 435 - length;
        if (range > 0 && twitchOn)
            shake = (random.nextInt() & 0x7fffffff) % (range + 1);
        int drawX = x;
        int drawY = y - shake;
        int left = x - 7;
        int top = y - 1;
        int height = length + 2;
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        // intersect the bar's area with the current clip
        int clipLeft = left >= oldX ? left : oldX;
        // This is the vertical form of drawHorizontalEdge: 15 pixels wide from x-7, shaking along y.
        int clipRight = left + 15 <= oldX + oldWidth ? left + 15 : oldX + oldWidth;
        int clipTop = top >= oldY ? top : oldY;
        int clipBottom = top + height <= oldY + oldHeight ? top + height : oldY + oldHeight;
        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        sprites[verticalSprite].draw(g, 0, drawX, drawY, 0);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Like drawHorizontalEdge, but the shake range comes from frame 0's width and the clip
     * replaces the current one instead of being intersected with it.
     */
    public static void drawHorizontalBar(Graphics g, int x, int y, int length)
    {
        if (sprites[horizontalSprite] == null)
            return;
        Sprite sprite = sprites[horizontalSprite];
        int shake = 0;
        {
            int range = sprite.frameWidth[0] - length;
            if (range > 0 && twitchOn)
                shake = (random.nextInt() & 0x7fffffff) % (range + 1);
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        int top = y - 7;
        int drawX = x - shake;
        g.setClip(x - 1, top, length + 2, 15);
        sprites[horizontalSprite].draw(g, 0, drawX, y, 0);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * The vertical form of drawHorizontalBar, with the shake range from frame 0's height.
     */
    private static void drawVerticalBar(Graphics g, int x, int y, int length)
    {
        if (sprites[verticalSprite] == null)
            return;
        Sprite sprite = sprites[verticalSprite];
        int shake = 0;
        {
            int range = sprite.frameHeight[0] - length;
            if (range > 0 && twitchOn)
                shake = (random.nextInt() & 0x7fffffff) % (range + 1);
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        int left = x - 7;
        int drawY = y - shake;
        g.setClip(left, y - 1, 15, length + 2);
        sprites[verticalSprite].draw(g, 0, x, drawY, 0);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    // Sets up the stage over several calls, then pumps queued events and advances the animator.
    private static void update(long deltaMillis)
    {
        // Stage 0 builds the level's ItemCatalog as the animator; the next two stages attach the
        // HUD, count the play, and load sprites 19 to 46 once.
        if (stage == 0)
        {
            ItemCatalog catalog = new ItemCatalog(1, 16);
            catalog.setLevel(selectedLevel);
            animator = catalog;
            stage++;
            return;
        }
        if (stage == 1)
        {
            gameMode = 2;
            (activeView = new StageHud()).animator = animator;
            animator.hud = activeView;
            animator.setPhase(0);
            playCounts[currentProfile]++;
            stage++;
            return;
        }
        if (stage == 2)
        {
            if (sprites[19] == null)
            {
                setResourceTable("s", spriteRange);
                for (int k = 0; k < 28; k++)
                    loadSprite(k + 19);

                releaseStream();
                setResourceTable("i", imageRange);
                for (int k = 0; k < 28; k++)
                    loadSpriteImage(k + 19);

                releaseStream();
            }
            assetsLoaded = true;
            stage++;
            return;
        }
        while (true)
        {
            Event event;
            // Events are taken from the head of the linked list before dispatch, so events queued
            // while dispatching are handled in the same call.
            if (animator.events == null)
            {
                event = null;
            } else
            {
                event = animator.events.event;
                animator.events = animator.events.next;
            }
            if (event == null)
                break;
            animator.dispatch(event);
        }
        // elapsedTime stops growing once the animator is finished, while advance still runs every
        // frame.
        if (!animator.finished)
        {
            animator.elapsedTime += deltaMillis;
        }
        animator.advance(deltaMillis);
    }

    /**
     * Called after a level ends. A completed run returns to group select; otherwise the next open
     * level (progress 1) is searched cyclically from the current one and started, or the browser
     * is shown at the same place when none is left. With 27 levels and current 25, it checks 25,
     * 26, 0, 1 and so on.
     */
    public static void advanceSelection()
    {
        boolean complete = animator.complete;
        resetViews();
        if (complete)
        {
            requestScreen(70);
            return;
        }
        int i = (scrollPos + 50) / 100;
        scrollPos = -1;
        for (int j = 0; j < groupSize[currentWorld]; j++)
            if (levelProgress[currentProfile][groupStart[currentWorld] + (i + j) % groupSize[currentWorld]] == 1L)
            {
                scrollPos = ((i + j) % groupSize[currentWorld]) * 100;
                break;
            }

        if (scrollPos == -1)
        {
            scrollPos = i * 100;
            requestScreen(80);
            return;
        } else
        {
            selectLevel(groupStart[currentWorld] + scrollPos / 100);
            scrollSpeed = 0;
            scrolling = false;
            return;
        }
    }

    public static boolean isUnlocked(int i)
    {
        return lockCounts[i] == 0;
    }

    /**
     * True when every level of group i is locked.
     */
    public static boolean isWorldEmpty(int i)
    {
        for (int j = 0; j < groupSize[i]; j++)
            if (levelProgress[currentProfile][groupStart[i] + j] > 0L)
                return false;

        return true;
    }

    /**
     * Sum of ItemCatalog.sizeOf over all 110 levels, shown as the total on screen 62.
     */
    private static int countSolutions()
    {
        int i = 0;
        for (int j = 0; j < 110; j++)
            i += ItemCatalog.sizeOf(j);

        return i;
    }

    // Draws every node of the chain, scaled by 1500 / scale.
    private static void drawOutline(Graphics graphics, int x, int y, int scale, SpriteNode node) {
        // x and y are in hundredths of 15-pixel cells, and node coordinates are multiplied by 1500
        // / scale pixels: at scale 600 a node unit is 2.5 pixels, at 250 it is 6.
        do {
            if (!node.vertical) {
                drawHorizontalEdge(graphics, (x * 15 + node.x * 100 * 1500 / scale) / 100, (y * 15 + node.y * 100 * 1500 / scale) / 100,
                        node.size * 100 * 1500 / scale / 100);
            } else {
                drawVerticalEdge(graphics, (x * 15 + node.x * 100 * 1500 / scale) / 100, (y * 15 + node.y * 100 * 1500 / scale) / 100,
                        node.size * 100 * 1500 / scale / 100);
            }
        } while ((node = node.next) != null);
    }

    /**
     * Sets the sprite's anchor before drawing frame 0 at x, y; the anchor stays set afterwards.
     */
    public static void drawSprite(Graphics graphics, int spriteIndex, int x, int y, int anchor) {
        sprites[spriteIndex].anchor = anchor;
        sprites[spriteIndex].draw(graphics, 0, x, y, 0);
    }

    private static void drawGroupSelect(Graphics graphics) {
        drawBackdrop(graphics, false, true);
        // Only the backdrop is drawn until stage 0 has laid out the list.
        if (stage < 1) {
            return;
        }
        // Vertical positions are in hundredths of 15-pixel cells: a 30-pixel row is 200, giving a
        // chain scale of 600 and a shape spacing of 350.
        int top = listY * 100 / 15;
        int rowStep = rowHeight * 100 / 15;
        int firstRow = 0 / rowHeight;
        // groupCount + 1 horizontal bars separate the rows, and two vertical bars close the sides.
        for (int row = 0; row < groupCount + 1; row++) {
            drawHorizontalBar(graphics, listX, listY + row * rowHeight, listWidth);
        }
        drawVerticalBar(graphics, listX, listY, listHeight);
        drawVerticalBar(graphics, listX + listWidth, listY, listHeight);
        int chainScale = 120000 / rowStep;
        int spacing = rowStep + 150;
        // Enough shapes to cross the screen, plus one.
        int shapesPerRow = screenWidth * 100 / rowStep / 15 + 1;
        marqueeTick += 8;
        int startX = listMargin * 100 / 15;
        for (int row = 0; row < visibleRows; row++) {
            int group = row + firstRow;
            // shift moves shapes left within one spacing, and firstShape steps through the group's
            // outlines each time a full spacing has passed.
            int shift = marqueeTick % spacing;
            int firstShape = marqueeTick / spacing % groupSize[group];
            // Odd rows scroll the other way
            if (group % 2 == 1) {
                shift = spacing - shift;
                firstShape = (-firstShape + groupSize[group]) % groupSize[group];
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Four cases: locked and selected, locked, open and selected, open. Locked rows show
            // string 90 over their shapes; open rows show the group title (string 48 + group) and
            // its label; unselected rows draw outlines with sprite set 2 * theme + 1.
            if (levelProgress[currentProfile][groupStart[group]] == 0L && selectedGroup == group) {
                graphics.setClip(listX + 2, listY, listWidth - 4, listHeight);
                setCurrentFont(1);
                // Each branch uses the odd index 2 * theme + 1 for one part and then returns
                // to the even index 2 * theme, so every row starts from the even one.
                int highlight = 2 * theme + 1;
                fontImage.select(highlight);
                drawStringById(graphics, 90, screenWidth / 2, (top + row * rowStep + rowStep / 2) * 15 / 100, 3);
                int normal = 2 * theme;
                fontImage.select(normal);
                for (int shape = 0; shape < shapesPerRow; shape++) {
                    drawOutline(graphics, startX + shape * spacing - shift, top + row * rowStep, chainScale,
                            levelShapes[groupStart[group] + (shape + firstShape) % groupSize[group]]);
                }
            } else if (levelProgress[currentProfile][groupStart[group]] == 0L && selectedGroup != group) {
                graphics.setClip(listX + 2, listY, listWidth - 4, listHeight);
                setSpriteSet((byte) (2 * theme + 1));
                for (int shape = 0; shape < shapesPerRow; shape++) {
                    drawOutline(graphics, startX + shape * spacing - shift, top + row * rowStep, chainScale,
                            levelShapes[groupStart[group] + (shape + firstShape) % groupSize[group]]);
                }
                setSpriteSet((byte) (2 * theme));
                setCurrentFont(1);
                drawStringById(graphics, 90, screenWidth / 2, (top + row * rowStep + rowStep / 2) * 15 / 100, 3);
            } else if (selectedGroup == group) {
                graphics.setClip(listX + 2, listY, listWidth - 4, listHeight);
                setCurrentFont(1);
                int highlight = 2 * theme + 1;
                fontImage.select(highlight);
                drawStringById(graphics, group + 48, screenWidth / 2, (top + row * rowStep) * 15 / 100, 17);
                int normal = 2 * theme;
                fontImage.select(normal);
                setCurrentFont(0);
                int titleHighlight = 2 * theme + 1;
                fontImage.select(titleHighlight);
                drawText(graphics, groupLabels[group], screenWidth / 2, (top + (row + 1) * rowStep) * 15 / 100 + 2, 33);
                int titleNormal = 2 * theme;
                fontImage.select(titleNormal);
                for (int shape = 0; shape < shapesPerRow; shape++) {
                    drawOutline(graphics, startX + shape * spacing - shift, top + row * rowStep, chainScale,
                            levelShapes[groupStart[group] + (shape + firstShape) % groupSize[group]]);
                }
            } else {
                graphics.setClip(listX + 2, listY, listWidth - 4, listHeight);
                setSpriteSet((byte) (2 * theme + 1));
                for (int shape = 0; shape < shapesPerRow; shape++) {
                    drawOutline(graphics, startX + shape * spacing - shift, top + row * rowStep, chainScale,
                            levelShapes[groupStart[group] + (shape + firstShape) % groupSize[group]]);
                }
                setSpriteSet((byte) (2 * theme));
                setCurrentFont(1);
                drawStringById(graphics, group + 48, screenWidth / 2, (top + row * rowStep) * 15 / 100, 17);
                setCurrentFont(0);
                drawText(graphics, groupLabels[group], screenWidth / 2, (top + (row + 1) * rowStep) * 15 / 100 + 2, 33);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        setCurrentFont(1);
        drawStringById(graphics, 91, screenWidth >> 1, 15 + listMargin, 3);
        setCurrentFont(0);
        // The select soft key appears only when the highlighted group is open.
        if (levelProgress[currentProfile][groupStart[selectedGroup]] != 0L) {
            drawSoftkey(graphics, 0, 31);
        }
        drawSoftkey(graphics, 2, 32);
    }

    private static void drawLevelBrowser(Graphics graphics) {
        drawBackdrop(graphics, false, true);
        // A progress bar until updateLevelList's three setup stages are done.
        if (stage < 3) {
            drawProgressBar(graphics, stage, 2);
            return;
        }
        // scrollPos is in hundredths of a page. Adding 50 rounds to the nearest page, so 260
        // gives page 3.
        int page = (scrollPos + 50) / 100;
        // Outlines of up to range levels on each side of the current one run along a strip; with
        // cellWidth 21, centerColumn is 10 and range is 4.
        int centerColumn = (cellWidth - 1) / 2;
        int range;
        for (int offset = -(range = cellWidth * 6 / 10 / 3); offset <= range; offset++) {
            int level;
            if ((level = groupStart[currentWorld] + page + offset) >= groupStart[currentWorld]
                    && level < groupStart[currentWorld] + groupSize[currentWorld]) {
                drawOutline(graphics, (centerColumn + (offset + page) * 3) * 100 - scrollPos * 3, (9 + gridStep) * 100 + 100, 600,
                        levelShapes[level]);
                // Frame 0 marks open, 1 solved and 2 locked levels.
                int frame = 2;
                if (levelProgress[currentProfile][level] == 1L) {
                    frame = 0;
                } else if (levelProgress[currentProfile][level] > 1L) {
                    frame = 1;
                }
                sprites[15].draw(graphics, frame, (centerColumn * 100 + 160 + (offset * 100 - scrollPos + page * 100) * 3) * 15 / 100,
                        (gridStep * 100 + 900 + 160 + 100) * 15 / 100, 0);
            }
        }
        int last;
        int first;
        // Besides the current level, the neighbour partly in view is drawn: the previous one past
        // the halfway point, the next one before it.
        if (scrollPos % 100 == 0) {
            last = 0;
            first = 0;
        } else if (scrollPos % 100 >= 50) {
            first = -1;
            last = 0;
        } else {
            first = 0;
            last = 1;
        }
        for (int column = first; column <= last; column++) {
            int level;
            if ((level = groupStart[currentWorld] + page + column) >= groupStart[currentWorld]
                    && level < groupStart[currentWorld] + groupSize[currentWorld]) {
                // Counts solved variants: bit v of the level's progress for v from 1 to the
                // variant count.
                int solvedCount = 0;
                int count = groupSize[currentWorld];
                if (level >= groupStart[currentWorld] && level < groupStart[currentWorld] + count) {
                    for (int variant = 1; variant <= ItemCatalog.variantCount(level); variant++) {
                        if ((levelProgress[currentProfile][level] >> variant & 1L) != 0L) {
                            solvedCount++;
                        }
                    }
                }
                drawStringById(graphics, level + 134, (column * 100 - scrollPos + page * 100 + 50) * cellWidth * 15 / 100,
                        (50 + gridStep * 100 / 2) * 15 / 100, 3);
                // Cycle through the solved variants once a second
                int shownVariant = 0;
                if (solvedCount > 0) {
                    shownVariant = (int) ((TimerUtil.ticks > 0L ? TimerUtil.ticks : -TimerUtil.ticks) / 1000L % solvedCount);
                }
                int pieceOffset = 0;
                int seen = 0;
                // pieceOffset picks the block of the shownVariant-th solved variant; each
                // variant's pieces take levelPieces[level][1] entries.
                for (int variant = 1; variant <= ItemCatalog.variantCount(level); variant++) {
                    if ((levelProgress[currentProfile][level] >> variant & 1L) != 0L) {
                        if (seen == shownVariant) {
                            pieceOffset = (variant - 1) * levelPieces[level][1];
                        }
                        seen++;
                    }
                }
                char[] record;
                // record[2] picks a size pair at record[3 + 2k] and record[4 + 2k]; their high
                // nibbles give the board's columns minus one and its rows, used to centre boardX.
                char layout = (record = levelData[level])[2];
                int columns = (record[3 + (layout << 1)] >> 4) + 1;
                int rows = record[4 + (layout << 1)] >> 4;
                int boardX = screenWidth * 100 / 15 - (rows * 40 << 1) - columns * 40 >> 1;
                // Pieces are drawn only for solved levels.
                if (levelProgress[currentProfile][level] <= 1L) {
                    if (levelProgress[currentProfile][level] == 0L) {}
                } else {
                    int shiftX = 0;
                    // Bits 1 and 2 of record[1] shift the pieces 7.5 pixels left or right.
                    if ((levelData[level][1] & 1) != 0) {
                        shiftX -= 750;
                    }
                    if ((levelData[level][1] & 2) != 0) {
                        shiftX += 750;
                    }
                    for (int piece = 0; piece < levelPieces[level][1]; piece++) {
                        int pieceType = levelPieces[level][piece + 2 + pieceOffset] >> 16;
                        // Each piece uses sprite 47 + type, and each board cell is 6 pixels.
                        drawSprite(graphics, pieceType + 47,
                                (boardX * 15 + shiftX + (column * 100 - scrollPos + page * 100) * cellWidth * 15
                                + (levelPieces[level][piece + 2 + pieceOffset] & 0xffff) % 12 * 15 * 40) / 100,
                                (levelPieces[level][piece + 2 + pieceOffset] & 0xffff) / 12 * 15 * 40 / 100 + (gridStep + 2) * 15,
                                PieceData.styles[pieceType][piece % 6 + 2]);
                    }
                }
                // Solved levels show the variant count and the solved count, open ones string 94,
                // locked ones string 95.
                if (levelProgress[currentProfile][level] > 1L) {
                    String variantLabel = getPageText(92);
                    String variantText = variantLabel + " " + ItemCatalog.variantCount(level);
                    drawText(graphics, encodeString(variantText), ((column * 100 - scrollPos + page * 100) * cellWidth + 50) * 15 / 100,
                            (9 + gridStep) * 15, 36);
                    String solvedLabel = getPageText(93);
                    drawText(graphics, encodeString(solvedLabel + " " + solvedCount),
                            ((column * 100 - scrollPos + page * 100 + 100) * cellWidth - 50) * 15 / 100, (9 + gridStep) * 15, 40);
                } else if (levelProgress[currentProfile][level] == 1L) {
                    drawStringById(graphics, 94, (screenWidth % 15 >> 1) + (column * 100 - scrollPos + page * 100 + 50) * cellWidth * 15 / 100,
                            (9 + gridStep) * 15, 33);
                } else {
                    drawStringById(graphics, 95, (screenWidth % 15 >> 1) + (column * 100 - scrollPos + page * 100 + 50) * cellWidth * 15 / 100,
                            (9 + gridStep) * 15, 33);
                }
                drawVerticalEdge(graphics, -1, (9 + gridStep) * 15, screenWidth);
                drawOutline(graphics, boardX + (column + page) * cellWidth * 100 - scrollPos * cellWidth, (gridStep + 2) * 100, 250,
                        levelShapes[level]);
                // Locked levels get lock frame 3, placed from the low nibbles of the same size
                // pair.
                if (levelProgress[currentProfile][level] == 0L) {
                    char lockLayout = levelData[level][2];
                    int lockColumns = levelData[level][3 + (lockLayout << 1)] & 0xf;
                    int lockRows = levelData[level][4 + (lockLayout << 1)] & 0xf;
                    lockColumns++;
                    int lockY = 200 + lockColumns * 40 / 2 + lockRows * 40 + gridStep * 100;
                    sprites[15].draw(graphics, 3, (column * 100 - scrollPos + page * 100) * cellWidth * 15 / 100 + (screenWidth >> 1),
                            lockY * 15 / 100, 0);
                }
            }
        }
        // A fixed marker is drawn below the strip around the centre position.
        drawHorizontalEdge(graphics, centerColumn * 15 - 3, (1065 + gridStep * 100 + 100) * 15 / 100, 6);
        drawHorizontalEdge(graphics, (centerColumn + 2) * 15 + 3, (1065 + gridStep * 100 + 100) * 15 / 100, 6);
        drawVerticalEdge(graphics, centerColumn * 15 - 3, (1100 + gridStep * 100 + 100) * 15 / 100, 36);
        // Select appears only when the centred level is not locked.
        if (levelProgress[currentProfile][groupStart[currentWorld] + page] >= 1L) {
            drawSoftkey(graphics, 0, 31);
        }
        drawSoftkey(graphics, 2, 32);
    }

    /**
     * Draws a plain string top-left anchored (flags 20).
     */
    private static void drawTextLabel(Graphics graphics, String text, int x, int y) {
        drawText(graphics, encodeString(text), x, y, 20);
    }

    /**
     * Mode 0 allows no music, 1 only priority tracks, 2 only regular tracks, 3 both; text ids 41
     * to 44 name them. Playback is stopped first, so the new settings apply from the next request.
     */
    private static void applySoundMode() {
        if (soundMode == 1) {
            soundTextId = 42;
        } else if (soundMode == 2) {
            soundTextId = 43;
        } else if (soundMode == 3) {
            soundTextId = 44;
        } else {
            soundTextId = 41;
        }
        soundLabel = wrapText(": ", 33, soundTextId);
        boolean firstOn = soundMode == 1 || soundMode == 3;
        boolean secondOn = soundMode == 2 || soundMode == 3;
        suspendPlayback();
        allowPriority = firstOn;
        allowRegular = secondOn;
    }

    // Record layout: settings, three names of 12 bytes, scores, profile stats, then level progress.
    public static void saveProgress() {
        // Byte offsets: 0 version 1, 1 language, 2 theme, 3 twitch, 4 profileCount, 5 to 40 three
        // 12-byte names (length, text, zero padding), 41 currentProfile, 42 to 497 four blocks of
        // a 4-byte score and 110 score bytes, 498 to 549 four 13-byte stat blocks, 550 the level
        // count, then per profile 110 progress bytes, an int and a long. Readers skip to 4, 42,
        // 498 and 550.
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(1000);
            DataOutputStream out;
            (out = new DataOutputStream(stream)).write(1);
            out.write(languageIndex);
            out.write(theme);
            out.writeBoolean(twitchOn);
            out.write(profileCount);
            for (int slot = 0; slot < 3; slot++) {
                if (playerNames[slot] != null) {
                    int length = playerNames[slot].length();
                    out.write(length);
                    out.write(playerNames[slot].getBytes(), 0, length);
                    for (int pad = 0; pad < 11 - length; pad++) {
                        out.write(0);
                    }
                } else {
                    for (int pad = 0; pad < 12; pad++) {
                        out.write(0);
                    }
                }
            }
            out.write(currentProfile);
            for (int profile = 0; profile < 4; profile++) {
                out.writeInt(bestScores[profile]);
                for (int level = 0; level < 110; level++) {
                    out.write(levelScores[profile][level]);
                }
            }
            for (int profile = 0; profile < 4; profile++) {
                out.writeInt((int) (playTimes[profile] / 1000L));
                out.writeInt(playCounts[profile]);
                out.write(levelsSolved[profile]);
                out.writeInt(solutionsFound[profile]);
            }
            out.write(110);
            for (int profile = 0; profile < 4; profile++) {
                for (int level = 0; level < 110; level++) {
                    // write keeps only the low 8 bits of each progress value.
                    out.write((int) levelProgress[profile][level]);
                }
                out.writeInt((int) levelProgress[profile][106]);
                out.writeLong(levelProgress[profile][109]);
            }
            saveRecord(0, stream);
            dirty = false;
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Reads only the first four bytes: a positive version, then language, theme and twitch. A
     * missing record or version 0 resets and saves all progress.
     */
    private static void loadSettings(boolean force) {
        try {
            ByteArrayInputStream stream;
            if ((stream = loadSaveStream(0)) != null) {
                DataInputStream in;
                byte version = (byte) (in = new DataInputStream(stream)).read();
                if (version > 0) {
                    languageIndex = (byte) in.read();
                    theme = (byte) in.read();
                    twitchOn = in.readBoolean();
                    return;
                }
                resetProgress();
                return;
            }
            resetProgress();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Restores default settings (no language, theme 0, twitch on), clears all four profiles and
     * saves.
     */
    private static void resetProgress() {
        languageIndex = -1;
        theme = 0;
        twitchOn = true;
        for (int profile = 0; profile < 4; profile++) {
            clearProfile(profile);
        }
        saveProgress();
        for (int profile = 0; profile < 4; profile++) {
            for (int level = 0; level < 110; level++) {
                for (int bit = 1; bit < 64; bit++) {
                    bestScores[profile] = (int) (bestScores[profile] + 10L * (levelProgress[profile][level] >> bit & 1L));
                }
            }
            bestScores[profile] = 20 * solutionsFound[profile] / 2;
            playTimes[profile] = 0L;
            levelsSolved[profile] = 0;
            solutionsFound[profile] = 0;
        }
        saveProgress();
    }

    /**
     * Reads progress from offset 550: a count byte, then per profile the stored levels, an int and
     * a long. Levels at or above the count keep their current values.
     */
    private static boolean loadLevelProgress() {
        try {
            ByteArrayInputStream stream = loadSaveStream(0);
            DataInputStream in;
            (in = new DataInputStream(stream)).skipBytes(550);
            int storedLevels = in.read();
            for (int profile = 0; profile < 4; profile++) {
                for (int level = 0; level < 110; level++) {
                    if (level < storedLevels) {
                        levelProgress[profile][level] = in.read();
                    }
                }
                levelProgress[profile][106] = in.readInt();
                levelProgress[profile][109] = in.readLong();
                // A fully played group opens the first four levels of the next one
                int groupComplete = 1;
                for (int group = 0; group < 3 && isUnlocked(group); group++) {
                    for (int index = 0; index < groupSize[group]; index++) {
                        if (levelProgress[profile][groupStart[group] + index] == 0L) {
                            groupComplete = 0;
                            break;
                        }
                    }
                    if (groupComplete == 0 || !isUnlocked(group + 1)) {
                        break;
                    }
                    for (int index = 0; index < 4; index++) {
                        if (levelProgress[profile][groupStart[group + 1] + index] == 0L) {
                            levelProgress[profile][groupStart[group + 1] + index] = 1L;
                        }
                    }
                }
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Zeroes a profile; its first four levels start open (progress 1).
     */
    private static void clearProfile(int profile) {
        bestScores[profile] = 0;
        for (int level = 0; level < 110; level++) {
            levelScores[profile][level] = 0;
            levelProgress[profile][level] = 0L;
            if (level < 4) {
                levelProgress[profile][level] |= 1L;
            }
        }
        levelsSolved[profile] = 0;
        solutionsFound[profile] = 0;
        playTimes[profile] = 0L;
        playCounts[profile] = 0;
    }

    /**
     * Reads the four 13-byte stat blocks at offset 498; play time is stored in seconds and kept
     * here in milliseconds.
     */
    private static void loadProfileStats() {
        try {
            ByteArrayInputStream stream = loadSaveStream(0);
            DataInputStream in;
            (in = new DataInputStream(stream)).skipBytes(498);
            for (int profile = 0; profile < 4; profile++) {
                playTimes[profile] = in.readInt() * 1000;
                playCounts[profile] = in.readInt();
                levelsSolved[profile] = (byte) in.read();
                solutionsFound[profile] = in.readInt();
            }
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Carries out a menu command. Commands 28 to 31 and 37 go on to command 2 (back) at the end;
     * all others return directly.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 0:
                return;
            case 1:
                // Runs the command stored in menuCommands for the highlighted entry. Entries can
                // hold any other command number this way.
                handleCommand(menuCommands[currentMenu][menuCursor]);
                return;
            case 2:
                // Back pops the previous menu and cursor, and an empty history gives menu 3 with
                // cursor 3. Menu 16 goes to the play screen instead.
                switch (currentMenu) {
                    case -1:
                        return;

                    case 16:
                        requestScreen(90);
                        return;

                    default:
                        openMenu(popHistory(menuHistory), popHistory(cursorHistory), false);
                        return;
                }

            case 3:
                // Confirm: the action depends on the menu.
                switch (currentMenu) {
                    case 13:
                        applyDisabled(true);
                        return;

                    case 14:
                        requestScreen(100);
                        return;

                    case 18:
                        // Deleting a profile moves later slots down one place: deleting slot 0
                        // moves 1 to 0 and 2 to 1, then slot 2 is cleared and no player is
                        // selected.
                        playerNames[currentProfile] = null;
                        for (int slot = currentProfile; slot < 2; ++slot) {
                            playerNames[slot] = playerNames[slot + 1];
                            bestScores[slot] = bestScores[slot + 1];
                            for (int col = 0; col < 110; ++col) {
                                levelScores[slot][col] = levelScores[slot + 1][col];
                                levelProgress[slot][col] = levelProgress[slot + 1][col];
                            }
                            levelsSolved[slot] = levelsSolved[slot + 1];
                            solutionsFound[slot] = solutionsFound[slot + 1];
                            playTimes[slot] = playTimes[slot + 1];
                            playCounts[slot] = playCounts[slot + 1];
                        }
                        playerNames[2] = null;
                        clearProfile(2);
                        --profileCount;
                        saveProgress();
                        selectProfile(3);
                        handleCommand(2);
                        return;

                    case 19:
                        clearProfile(currentProfile);
                        saveProgress();
                        handleCommand(2);
                        return;

                    case 20:
                        handleCommand(2);
                        handleCommand(2);
                        // A run abandoned with elapsedTime under 10000 and status 0 is taken back
                        // out of playCounts rather than saved. The two back steps above must
                        // run first.
                        if (animator.elapsedTime < 10000L && animator.status == 0) {
                            --playCounts[currentProfile];
                        } else {
                            saveProgress();
                        }
                        resetViews();
                        requestScreen(80);
                        return;

                    case 21:
                        saveProgress();
                        resetViews();
                        selectLevel(selectedLevel);
                        return;

                    default:
                        return;
                }

            // Cancel steps back.
            case 4:
                switch (currentMenu) {
                    case -1:
                        return;

                    default:
                        handleCommand(2);
                        return;
                }

            case 5:
                // On an entry of kind 33, each press cycles soundMode through 0, 1, 2 and back to
                // 0. Value 3 is skipped by looping again.
                if (menuEntries[currentMenu][menuCursor] == 33) {
                    boolean valid = false;
                    while (!valid) {
                        if (++soundMode > 3) {
                            soundMode = 0;
                        }
                        valid = true;
                        if (soundMode == 3) {
                            valid = false;
                        }
                    }
                    applySoundMode();
                    if (currentMenu == 5) {
                        requestTrack(32768, -1);
                    }
                    return;
                }
                // Any other entry picks soundMode from its position: entry 2 gives 0, entry 3 gives
                // 2 and entry 4 gives 1.
                switch (menuCursor) {
                    case 2:
                        soundMode = 0;
                        break;

                    case 3:
                        soundMode = 2;
                        break;

                    case 4:
                        soundMode = 1;
                        break;
                }
                applySoundMode();
                requestScreen(20);
                return;

            // Toggles vibration; turning it on vibrates for 500 ms, turning it off stops any
            // vibration.
            case 6:
                if (!(vibrateOn = !vibrateOn)) {
                    display.vibrate(0);
                }
                if (vibrateOn) {
                    try {
                        display.vibrate(500);
                    } catch (Throwable throwable) {
                        return;
                    }
                }
                return;

            case 7:
                showMenu(5, true);
                return;

            case 8:
                showMenu(6, true);
                return;

            case 9:
                showMenu(11, true);
                return;

            case 10:
                showMenu(14, true);
                return;

            case 11:
                applyDisabled(false);
                return;

            case 12:
                // Opens the language menu on the current language's row.
                openMenu(0, languageIndex + 2, true);
                return;

            case 13:
                selectLanguage(menuCursor - 2);
                return;

            case 14:
                showMenu(15, true);
                return;

            case 15:
                // On menu 2 it moves to menu 3 and drops the icon image; elsewhere it remembers
                // the menu and opens group select.
                if (currentMenu == 2) {
                    showMenu(3, false);
                    iconRenderer = null;
                    return;
                }
                pushHistory(currentMenu, menuHistory);
                pushHistory(menuCursor, cursorHistory);
                requestScreen(70);
                return;

            case 16:
            case 18:
                showMenu(12, true);
                return;

            case 22:
                setTwitch(!twitchOn);
                dirty = true;
                return;

            case 20:
                requestScreen(62);
                return;

            case 21:
                stage = 0;
                // Restarts the theme switch at stage 0 and moves toward the other theme (0 to 1, 1
                // to 0). It runs in steps.
                switchTheme((byte)(theme == 0 ? 1 : 0), true);
                return;

            case 23:
                showMenu(17, true);
                return;

            // Commands 28 to 30 choose player slots 0 to 2, or open name entry for an empty slot;
            // 31 chooses no player.
            case 28:
                if (playerNames[0] != null) {
                    selectProfile(0);
                } else {
                    requestScreen(60);
                    return;
                }
                break;

            case 29:
                if (playerNames[1] != null) {
                    selectProfile(1);
                } else {
                    requestScreen(60);
                    return;
                }
                break;

            case 30:
                if (playerNames[2] != null) {
                    selectProfile(2);
                } else {
                    requestScreen(60);
                    return;
                }
                break;

            case 31:
                selectProfile(3);
                break;

            case 32:
                showMenu(18, false);
                return;

            case 24:
                showMenu(7, true);
                return;

            case 25:
                showMenu(8, true);
                return;

            case 26:
                showMenu(9, true);
                return;

            case 27:
                showMenu(10, true);
                return;

            case 34:
                // Starts play with the progress bar hidden until loading is ready.
                assetsLoaded = false;
                requestScreen(90);
                return;

            case 33:
                showMenu(19, false);
                return;

            case 35:
                showMenu(21, true);
                return;

            case 36:
                showMenu(20, true);
                return;

            case 37:
                if (dirty) {
                    saveProgress();
                }
                break;

            default:
                return;
        }
        handleCommand(2);
    }

    /**
     * Stops music and disables pausing; value true also ends the game through disabled. With an
     * info URL, run() opens it on the next frame.
     */
    private static void applyDisabled(boolean value) {
        suspendPlayback();
        // Clears bit 2 (value 4) of flags.
        flags &= ~0x4;
        System.out.println("-----------------Disabled--------");
        disabled = value;
        if (hasInfoUrl) {
            requestedUrl = infoUrl;
        }
    }

    private static void selectLanguage(int index) {
        languageIndex = index;
        // Choosing the loaded language from a menu steps back first; the pack is still reloaded
        // below.
        if (menuHistory[0] != -1 && currentPack == getLanguageKey(index)) {
            handleCommand(2);
        }
        // Drops every string, expanded page and cached layout of the loaded pack so no text of the
        // old language remains.
        for (int pass = 0; pass < 1; ++pass) {
            if (packHeader[0] == -1) continue;
            int slot = packHeader[1];
            short count = packHeader[2];
            for (int step = 0; step < count; ++step) {
                packStrings[slot] = null;
                int page;
                if ((page = findPageSlot(slot)) > 0) {
                    expandedPages[page] = null;
                }
                evictLayout(findLayoutSlot(slot, false));
                ++slot;
            }
            packHeader[0] = -1;
        }
        resetForPack(getLanguageKey(index));
        loadPack(0);
        // From a menu it steps back; on first start it opens menu 1.
        if (menuHistory[0] != -1) {
            handleCommand(2);
        } else {
            openMenu(1, 2, true);
        }
        saveProgress();
        // Labels are rebuilt from the new pack's strings.
        soundLabel = wrapText(": ", 33, soundTextId);
        themeLabel = wrapText(": ", 68, 69 + theme);
        twitchLabel = wrapText(": ", 322, twitchOn ? 40 : 41);
        if (currentProfile != 3) {
            int width = measureLine(encodeString(profileLabel = prefixText(": ", 66, playerNames[currentProfile])));
            int limit = 11;
            // shorten the name until the label fits
            while (width > 220) {
                width = measureLine(encodeString(profileLabel = truncateText(": ", 66, playerNames[currentProfile], --limit)));
            }
            welcomeLabel = prefixText("\n", 108, playerNames[currentProfile]);
        } else {
            profileLabel = wrapText(": ", 66, 58);
            welcomeLabel = wrapText("\n", 108, 58);
        }
        elapsedTicks();
    }

    /**
     * Width of the highlighted row: the text plus ": " and the mode text for sound (33) and
     * vibration (34) rows, or the language name on menu 0.
     */
    private static void updateLabelWidth() {
        int kind;
        if ((kind = currentEntries[menuCursor] & 0x7FF) == 33) {
            labelWidth = measureLine(getPageData(soundTextId)) + measureLine(encodeString(": "));
        } else if (kind == 34) {
            labelWidth = measureLine(getPageData(vibrateOn ? 40 : 41)) + measureLine(encodeString(": "));
        } else {
            labelWidth = 0;
        }
        if (currentMenu == 0) {
            labelWidth = measureLine(languageNames[getLanguageKey(menuCursor - 2)]);
            return;
        }
        labelWidth += measureLine(getPageData(kind));
    }

    /**
     * List menus start at cursor 1, which openMenu moves to the first visible entry; text pages
     * start at 0.
     */
    static void showMenu(int item, boolean animate) {
        if (kindOf(item) == 0) {
            openMenu(item, 1, animate);
        } else {
            openMenu(item, 0, animate);
        }
    }

    private static void openMenu(int newMask, int newCursor, boolean withHistory) {
        // Same mask as drawBackdrop: menus 2, 3, 17, 20 and 21 leave 65 pixels for sprite 3.
        if ((0x32000C & 1 << newMask) != 0) {
            headerHeight = 65;
        } else {
            headerHeight = 1;
        }
        switch (kindOf(newMask)) {
            case 0:
                switch (newMask) {
                    case 0:
                        // Row layout is: [0] the length, [1] a header, [2..length-2] the listed
                        // entries, then two trailing slots. For example, languageCount 3 gives length
                        // 6, entries 2 to 4, index 5 = 31 and index 6 set below.
                        if (menuEntries[0][0] - 1 <= 0) {
                            int oldSize = languageCount;
                            menuEntries[0][0] = oldSize + 1 + 2;
                            menuCommands[0][0] = (byte)(oldSize + 1 + 2);
                            menuEntries[0][1] = 47;
                            menuCommands[0][1] = 0;
                            menuEntries[0][menuEntries[0][0] - 1] = 31;
                            menuCommands[0][menuEntries[0][0] - 1] = 13;
                            for (int j = 0; j < oldSize; ++j) {
                                menuEntries[0][j + 2] = 47;
                                menuCommands[0][j + 2] = 13;
                            }
                        }
                        menuCommands[0][menuEntries[0][0]] = (byte)(menuHistory[0] == -1 ? 0 : 2);
                        menuEntries[0][menuEntries[0][0]] = menuHistory[0] == -1 ? 47 : 32;
                        break;

                    case 3: {
                        int idx = -1;
                        // Menu 3 shows entry 371 only with an info URL.
                        for (int j = 2; j <= menuEntries[3][0] - 2; ++j) {
                            if ((menuEntries[3][j] & 0x7FF) != 371) continue;
                            idx = j;
                            break;
                        }
                        // bit 0x1000 hides an entry
                        if (hasInfoUrl && idx >= 0) {
                            menuEntries[3][idx] &= ~0x1000;
                        } else {
                            menuEntries[3][idx] |= 0x1000;
                        }
                        // Opening menu 3 shows entries 5 to 7 of menu 5, and menu 16 hides them.
                        menuEntries[5][5] &= ~0x1000;
                        menuEntries[5][6] &= ~0x1000;
                        menuEntries[5][7] &= ~0x1000;
                        break;
                    }

                    case 16:
                        menuEntries[5][5] |= 0x1000;
                        menuEntries[5][6] |= 0x1000;
                        menuEntries[5][7] |= 0x1000;
                        break;
                }
                break;

            case 1:
                setCurrentFont(0);
                // Text pages lay out their text id into listRows.
                maxRows = (screenHeight - (headerHeight + 1) - bottomY - (cellPadding << 1)) / fontHeight;
                layoutBar(currentEntries[2], screenWidth - 2 - (cellPadding << 3));
                break;

            case 3:
                setCurrentFont(0);
                maxRows = (screenHeight - (headerHeight + 1) - bottomY - (cellPadding << 1)) / fontHeight;
                layoutBar(currentEntries[1], screenWidth - 2 - (cellPadding << 3));
        }
        // Both pushes must read currentMenu and menuCursor before they are overwritten below.
        if (withHistory) {
            pushHistory(currentMenu, menuHistory);
        }
        currentMenu = newMask;
        if (withHistory) {
            pushHistory(menuCursor, cursorHistory);
        }
        menuCursor = newCursor;
        currentEntries = menuEntries[currentMenu];
        visibleEntries = 0;
        firstVisible = -1;
        for (int i = 2; i <= currentEntries[0] - 2; ++i) {
            if ((currentEntries[i] & 0x1000) != 0) continue;
            if (firstVisible == -1) {
                firstVisible = i;
            }
            ++visibleEntries;
        }
        // Rows are 38 pixels: with screenHeight 240, headerHeight 1 and bottomY 12, (240 - 2 - 24)
        // / 38 gives 5 rows.
        pageSize = availableHeight() / (cellSpan + (38 - cellSpan));
        if (menuCursor < firstVisible) {
            menuCursor = firstVisible;
        }
        // At least one row per page.
        if (pageSize == 0) {
            pageSize = 1;
        }
        pageRows = visibleEntries > pageSize ? pageSize : visibleEntries;
        switch (kindOf(currentMenu)) {
            case 0:
                listTextFlags = 1;
                updateLabelWidth();
                switch (currentMenu) {
                    case 2:
                        requestTrack(32768, -1);
                        requestScreen(50);
                        return;
                }
                requestScreen(50);
                return;

            case 1:
                listTextFlags = 1;
                layoutBar(currentEntries[2], screenWidth - 2 - (cellPadding << 3));
                break;
        }
        requestScreen(50);
    }

    /**
     * Menus 7 to 11 are text pages (kind 1); all others are lists (kind 0).
     */
    private static int kindOf(int id) {
        switch (id) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Four-entry stack: the oldest entry falls off.
     */
    private static void pushHistory(int value, int[] history) {
        for (int i = 3; i >= 1; --i) {
            history[i] = history[i - 1];
        }
        history[0] = value;
    }

    /**
     * Returns the top entry and shifts the rest up; -1 marks empty slots, and an empty stack
     * returns 3.
     */
    private static int popHistory(int[] history) {
        int first = history[0];
        for (int i = 0; i < 3; ++i) {
            history[i] = history[i + 1];
        }
        history[3] = -1;
        if (first < 0) {
            return 3;
        }
        return first;
    }

    /**
     * Height between the header and the two soft-key bands.
     */
    private static int availableHeight() {
        return screenHeight - (headerHeight + 1) - bottomY - bottomY;
    }

    /**
     * Lays out textId at the full inner width; if it then needs more rows than fit, it is laid out
     * again at width, which callers make narrower to leave room for the scroll bar.
     */
    private static void layoutBar(int textId, int width) {
        lineBuffer[0] = textId;
        fillRange(1, lineBuffer, screenWidth - 2 - 4 * cellPadding);
        if (maxScroll > maxRows) {
            fillRange(1, lineBuffer, width);
        }
    }

    /**
     * Splits the text in texts[0] into rows for width. Each listRows entry holds the text and
     * its line number, and maxScroll becomes the total row count.
     */
    private static void fillRange(int value, int[] texts, int width) {
        setCurrentFont(0);
        rangeStart = 0;
        maxScroll = 0;
        for (int i = 0; i < 1; ++i) {
            int count;
            // An empty text still takes one row.
            if ((count = countLayoutLines(texts[i], width)) == 0) {
                count = 1;
            }
            for (int j = 0; j < count; ++j) {
                listRows[maxScroll + j][0] = texts[i];
                listRows[maxScroll + j][1] = j;
            }
            maxScroll += count;
        }
        // maxRows is counted in list line heights.
        maxRows = (screenHeight - (headerHeight + 1) - bottomY - (cellPadding << 1)) / listLineHeight;
    }

    // runs the switch in steps when animated, otherwise all at once
    private static void switchTheme(byte newTheme, boolean animate) {
        // Without animate each case falls through into the next, so one call runs every stage;
        // with animate each call runs one stage, advances stage and returns, and run() calls it
        // again each frame while switchingTheme is set.
        switch (stage) {
            case 0: {
                suspendPlayback();
                dirty = true;
                previousTheme = theme;
                theme = newTheme;
                // Cached entries of the old theme are dropped from sprites 14 to 17.
                if (sprites[14] != null) {
                    sprites[14].image.entries[previousTheme] = null;
                }
                if (sprites[16] != null) {
                    sprites[16].image.entries[previousTheme] = null;
                }
                if (sprites[17] != null) {
                    sprites[17].image.entries[previousTheme] = null;
                }
                if (sprites[15] != null) {
                    sprites[15].image.entries[previousTheme] = null;
                }
                if (animate) {
                    switchingTheme = true;
                    ++stage;
                    return;
                }
            }
            case 1: {
                setResourceTable("s", spriteRange);
                loadSprite(3);
                sprites[3].palette = theme;
                // Theme p uses sprites 4+2p and 5+2p, plus the same pair offset by 4. For example,
                // theme 1 uses 6, 7, 10 and 11; the old theme's pair is released.
                verticalSprite = 4 + 2 * theme;
                horizontalSprite = 5 + 2 * theme;
                sprites[4 + 2 * previousTheme] = null;
                sprites[5 + 2 * previousTheme] = null;
                if (sprites[verticalSprite] == null) {
                    loadSprite(horizontalSprite);
                    loadSprite(verticalSprite);
                    loadSprite(13);
                    loadSprite(horizontalSprite + 4);
                    loadSprite(verticalSprite + 4);
                }
                releaseStream();
                if (animate) {
                    ++stage;
                    return;
                }
            }
            case 2: {
                setResourceTable("i", imageRange);
                loadSpriteImage(3);
                sprites[3].image.entries[previousTheme] = null;
                if (sprites[verticalSprite].image == null) {
                    loadSpriteImage(horizontalSprite);
                    loadSpriteImage(verticalSprite);
                    loadSpriteImage(13);
                    loadSpriteImage(horizontalSprite + 4);
                    loadSpriteImage(verticalSprite + 4);
                    // cellPadding follows the new edge sprite's frame width.
                    cellPadding = sprites[horizontalSprite].frameWidth[0];
                }
                releaseStream();
                if (currentScreen != 10) {
                    themeLabel = wrapText(": ", 68, 69 + theme);
                }
                // setSpriteSet then picks the drawing pair for the theme.
                setSpriteSet((byte)(2 * theme));
                sprites[13].palette = theme;
                if (animate) {
                    ++stage;
                    return;
                }
            }
            case 3: {
                // The same release and reload is done for font 1, then font 0. The old
                // theme occupies entries 2p and 2p+1.
                setCurrentFont(1);
                fontImage.entries[2 * previousTheme] = null;
                fontImage.entries[2 * previousTheme + 1] = null;
                fontImage.load(2 * theme);
                setCurrentFont(0);
                fontImage.entries[2 * previousTheme] = null;
                fontImage.entries[2 * previousTheme + 1] = null;
                fontImage.load(2 * theme);
                if (animate) {
                    ++stage;
                    return;
                }
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                int paletteShift = 8;
                if (newTheme == 0) {
                    paletteShift = -8;
                }
                // Shifts all 28 palette rows by 8 toward the new theme (minus for theme 0).
                // Animated, stages 4 to 7 each take 7 rows: stage 5 does rows 7 to 13 and clears
                // sprites 54 to 60. Otherwise all 28 rows go at once.
                int rows = animate ? 7 : 28;
                int base = animate ? rows * (stage - 4) : 0;
                for (int r = 0; r < rows; ++r) {
                    for (int c = 0; c < 8; ++c) {
                        // The cached entry at the old palette index is dropped before the index
                        // changes.
                        if (sprites[base + 47 + r] != null && sprites[base + 47 + r].image != null) {
                            sprites[base + 47 + r].image.entries[FrameTable.palettes[base + r][c]] = null;
                        }
                        FrameTable.palettes[base + r][c] += paletteShift;
                    }
                }
                if (animate) {
                    ++stage;
                    return;
                }
            }
            case 8: {
                if (animator != null) {
                    int paletteShift = 8;
                    if (newTheme == 0) {
                        paletteShift = -8;
                    }
                    // The running game shifts its own palettes the same way.
                    animator.shift(paletteShift);
                }
                if (sprites[68] != null) {
                    // Sprites 68 and 70 take the shifted first palette, so they follow the new
                    // theme.
                    sprites[68].palette = FrameTable.palettes[0][0];
                    sprites[70].palette = FrameTable.palettes[0][0];
                }
                if (animate) {
                    // Music restarts and the flag clears, ending the switch.
                    requestTrack(32768, -1);
                    ++stage;
                    switchingTheme = false;
                    break;
                }
                break;
            }
        }
    }

    private static void setTwitch(boolean on) {
        twitchOn = on;
        twitchLabel = wrapText(": ", 322, on ? 40 : 41);
    }

    /**
     * Makes profile current, rebuilds its labels, shows or hides entry 2 of menu 17, then reloads
     * stats, level progress and the scores of all four profiles from the save, and saves.
     */
    private static void selectProfile(int profile) {
        currentProfile = profile;

        // profile label for the selected player, shortened until it fits 220 pixels
        if (profile != 3) {
            profileLabel = prefixText(": ", 66, playerNames[currentProfile]);
            int maxLength = 11;

            for (int lineWidth = measureLine(encodeString(profileLabel)); lineWidth > 220; lineWidth = measureLine(encodeString(profileLabel))) {
                maxLength--;
                profileLabel = truncateText(": ", 66, playerNames[currentProfile], maxLength);
            }

            welcomeLabel = prefixText("\n", 108, playerNames[currentProfile]);
        } else {
            profileLabel = wrapText(": ", 66, 58);
            welcomeLabel = wrapText("\n", 108, 58);
        }

        if (profile == 3) {
            menuEntries[17][2] |= 0x1000;
        } else {
            menuEntries[17][2] &= ~0x1000;
        }

        loadProfileStats();
        loadLevelProgress();

        try {
            ByteArrayInputStream stream = loadSaveStream(0);
            DataInputStream input = new DataInputStream(stream);
            int slot = 0;

            while (slot < 4) {
                bestScores[slot] = 0;

                for (int level = 0; level < 110; ++level) {
                    levelScores[slot][level] = 0;
                }

                ++slot;
            }

            // Scores start at offset 42.
            input.skipBytes(42);

            for (slot = 0; slot < 4; ++slot) {
                bestScores[slot] = input.readInt();

                for (int level = 0; level < 110; ++level) {
                    levelScores[slot][level] = input.read() & 255;
                }
            }
        } catch (IOException ex) {
        }
        saveProgress();
    }

    // fills the screen with the theme colour and, on some screens, draws sprite 3
    static void drawBackdrop(Graphics graphics, boolean drawSprite, boolean setClip) {
        if (setClip) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        if (theme == 0) {
            // 0xEFEADA when theme is 0, otherwise 0x1D302B.
            graphics.setColor(15723226);
        } else {
            graphics.setColor(1912875);
        }

        // background color
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Bit n of 0x32000c marks screen n, so only screens 2, 3, 17, 20 and 21 draw the sprite.
        // Java uses only the low 5 bits of the shift count, so a currentMenu of -1 tests bit 31,
        // which is clear.
        if (drawSprite && (0x32000c & 1 << currentMenu) != 0) {
            sprites[3].palette = theme;
            sprites[3].draw(graphics, 0, screenWidth >> 1, 0, 0);
        }

    }

    /**
     * Draws the rows of a text page from rangeStart, vertically centred above the soft keys inside
     * a border, with a scroll bar when rows exceed the count shown.
     */
    private static void drawListRows(Graphics graphics, int x, int width, int rows) {
        setCurrentFont(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int listBottom = screenHeight - bottomY;
        int top = listBottom - fontHeight * rows >> 1;
        int first = rangeStart;
        // Draws the string of the first shown row from its line number; drawLayoutLines continues
        // through the following lines.
        if (listRows[first][1] >= 0 && listRows[first][0] != -100) {
            drawPageSliceById(graphics, listRows[first][0], x, top, width, (rangeStart + rows - first) * fontHeight, listRows[first][1], listTextFlags);
        }

        drawBorder(graphics, 0, 0, screenWidth, listBottom);
        if (rows < maxScroll) {
            drawVerticalBar(graphics, screenWidth - cellPadding * 5, cellPadding, listBottom - (cellPadding << 1));
            // scroll thumb size and position, as fractions of 64
            int visible = (rows << 6) / maxScroll;
            // With 5 of 20 rows shown the thumb is 16/64 of the track; rangeStart 15 gives offset
            // 64, the bottom.
            int offset = rangeStart << 6;
            if (maxScroll != rows) {
                offset /= maxScroll - rows;
            }

            int track = listBottom - (cellPadding << 2);
            int thumb = track * visible >> 6;
            if (thumb > track) {
                thumb = track;
            }

            drawVerticalBar(graphics, screenWidth - cellPadding * 3, (cellPadding << 1) + ((track - thumb) * offset >> 6), thumb);
        }

    }

    /**
     * Uses the narrower width when the text scrolls, matching layoutBar.
     */
    private static void drawScrollList(Graphics graphics) {
        if (maxScroll > maxRows) {
            drawListRows(graphics, 2 * cellPadding, screenWidth - 2 - (cellPadding << 3), maxRows);
        } else {
            drawListRows(graphics, 2 * cellPadding, screenWidth - 2 - 4 * cellPadding, maxRows);
        }

    }

    // draws a text at the bottom left, centre or right of the screen
    public static void drawSoftkey(Graphics graphics, int statusId, int textId) {
        int anchor;
        if (statusId == 0) {
            anchor = Graphics.LEFT;
        } else if (statusId == 1) {
            anchor = Graphics.HCENTER;
        } else {
            anchor = Graphics.RIGHT;
        }

        int height = screenHeight;
        // Text 47 draws nothing.
        if (textId == 47) {
            return;
        }

        // Position 0 is x 1, position 1 the middle and position 2 the right edge, screenWidth - 1.
        int x = statusId * (screenWidth - 1) >> 1;
        setCurrentFont(0);
        if (textsLoaded) {
            if (x == 0) {
                ++x;
            }

            drawStringById(graphics, textId, x, height - fontHeight, anchor);
        }
    }

    /**
     * Draws four bars inset by 3 pixels on each side.
     */
    private static void drawBorder(Graphics graphics, int x, int y, int width, int height) {
        x += 3;
        y += 3;
        width -= 6;
        height -= 6;
        drawVerticalBar(graphics, x, y, height);
        drawVerticalBar(graphics, x + width, y, height);
        drawHorizontalBar(graphics, x, y, width);
        drawHorizontalBar(graphics, x, y + height, width);
    }

    /**
     * Selected rows are drawn full size with corner decorations; unselected ones shrink by 3
     * pixels each side and 1 at top and bottom. The text is centred.
     */
    private static void drawPanelText(Graphics graphics, int textId, int x, int y, int width, int height, boolean selected) {
        if (!selected) {
            x += 3;
            ++y;
            width -= 6;
            height -= 2;
        }

        drawBorder(graphics, x, y, width, height);
        if (selected) {
            drawPanelDecor(graphics, x, y, width, height);
        }

        drawStringById(graphics, textId, x + width / 2, y + height / 2, 3);
    }

    /**
     * The same panel with a plain string.
     */
    private static void drawPanelLabel(Graphics graphics, String text, int x, int y, int width, int height, boolean selected) {
        if (!selected) {
            x += 3;
            ++y;
            width -= 6;
            height -= 2;
        }

        drawBorder(graphics, x, y, width, height);
        if (selected) {
            drawPanelDecor(graphics, x, y, width, height);
        }

        short[] glyphs = encodeString(text);
        drawSegment(graphics, glyphs, x + width / 2, y + height / 2, 0, glyphs.length - 1, 3);
    }

    /**
     * A key cell: the selected one is inset and underlined with a bracket of edges; the glyph is
     * centred.
     */
    private static void drawPanelGlyphs(Graphics graphics, short[] codes, int x, int y, int width, int height, boolean selected) {
        if (selected) {
            x += 3;
            ++y;
            width -= 6;
            height -= 2;
            drawVerticalEdge(graphics, x, y + height - 3, 3);
            drawVerticalEdge(graphics, x + width, y + height - 3, 3);
            drawHorizontalEdge(graphics, x, y + height, width);
        }

        drawText(graphics, codes, x + width / 2, y + height / 2, 3);
    }

    /**
     * The same highlighting, with a sprite frame centred instead.
     */
    private static void drawPanelSprite(Graphics graphics, Sprite sprite, int frameIndex, int x, int y, int width, int height, boolean selected) {
        if (selected) {
            x += 3;
            ++y;
            width -= 6;
            height -= 2;
            drawVerticalEdge(graphics, x, y + height - 3, 3);
            drawVerticalEdge(graphics, x + width, y + height - 3, 3);
            drawHorizontalEdge(graphics, x, y + height, width);
        }

        sprite.drawFrame(graphics, frameIndex, x + width / 2, y + height / 2, 0, true);
    }

    // the name-entry caret: a line reaching size pixels above and below y, blinking twice a second
    private static void drawCaret(Graphics graphics, int x, int y, int size) {
        if ((TimerUtil.ticks / 500L & 1L) != 0L) {
            return;
        }
        graphics.setColor(theme == 0 ? 0 : 16777215);
        graphics.drawLine(x, y - size, x, y + size);
    }

    /**
     * Sprites 68 and 70 go in the bottom-left and top-right corners; the keyboard screen has none.
     */
    private static void drawPanelDecor(Graphics graphics, int x, int y, int width, int height) {
        if (currentScreen == 60) {
            return;
        }

        sprites[68].draw(graphics, 0, x + 6, y + height - 12 - 6, 0);
        sprites[70].draw(graphics, 0, x + width - 12 - 6, y + 6, 0);
    }

    // moves the cursor on the 10x4 grid by one step (left, right, up, down)
    private static int moveCursor(int x, int y) {
        boolean moved = false;
        int previousTile = tileAt(x, y);
        if (isKeyPressed(32784L, 32772L)) {
            if (x > 0) {
                x--;
                moved = true;
            }
        } else if (isKeyPressed(65600L, 65792L)) {
            if (x < 9) {
                x++;
                moved = true;
            }
        } else if (isKeyPressed(131076L, 131136L)) {
            if (y > 0) {
                y--;
                moved = true;
            }
        } else if (isKeyPressed(262400L, 262160L)) {
            if (y < 3) {
                y++;
                moved = true;
            }
        }
        int newTile = tileAt(x, y);
        // Tiles 28 and 29 cannot be entered unless nameEntered is set. The cursor stays where it
        // was and the previous tile is returned.
        if (!nameEntered && (newTile == 28 || newTile == 29)) return previousTile;
        if (moved) {
            cursorX = x;
            cursorY = y;
        }

        // skip over a cell that maps to the same tile
        if (newTile == lastTile && moved) { newTile = moveCursor(cursorX, cursorY); }
        // Pressing right at cell 20 (tile 26) reaches 21, still tile 26, so the move repeats from
        // 21 to 22, tile 20. The check compares with lastTile, the tile from the previous frame.
        return newTile;
    }

    // maps a grid cell to a tile index; some cells share one wide tile
    private static int tileAt(int x, int y) {
        // Cell 25 is tile 23, cell 33 tile 28, and cells 28 and 29 are tile 29. Letter tiles 0 to
        // 25 sit on cells 0 to 19 and 22 to 27.
        int cell = y * 10 + x;
        int tile = cell;
        if (cell == 20 || cell == 21) {
            tile = 26;
        }

        if (cell == 30 || cell == 31) {
            tile = 27;
        }

        if (cell >= 32 && cell <= 37) {
            tile = 28;
        }

        if (cell >= 28 && cell <= 28 || cell >= 38 && cell <= 39) {
            tile = 29;
        }

        if (cell > 21 && cell < 28) {
            tile = cell - 2;
        }

        return tile;
    }

    // runs one step of the loading sequence; returns true once the last step is done
    private static boolean runLoadStep() {
        // Each call runs the step in stage and reports whether stage has passed lastStage (27 when
        // loading). Steps not listed only count.
        switch(stage) {

            case 0:
                // Step 0 reads the settings, so theme and language are known for later steps.
                loadSettings(true);
                break;

            case 1:
                loadCharMap();
                // Step 1 sets up two font slots and loads font 1 then font 0, leaving font 0
                // current, then the bar sprite 14 and the theme's sprites.
                fontBytes = new byte[2][5][];
                fontImageIds = new short[2][1][];
                fontOrigins = new byte[2][2][];
                fontMetrics = new int[2][6];
                fontImageIndex = new short[2][];
                fontImages = new AudioChannel[2];
                currentFont = -1;
                loadFont(1);
                if (theme == 1) {
                    setCurrentFont(1);
                    fontImage.entries[0] = null;
                }

                loadFont(0);
                setCurrentFont(0);
                // listLineHeight and bottomY take fontHeight of font 0, made current just above.
                listLineHeight = fontHeight;
                if (theme == 1) {
                    fontImage.entries[0] = null;
                }

                bottomY = fontHeight;
                if (sprites == null) {
                    sprites = new Sprite[75];
                }

                setResourceTable("s", spriteRange);
                loadSprite(14);
                releaseStream();
                setResourceTable("i", imageRange);
                loadSpriteImage(14);
                releaseStream();
                switchTheme(theme, false);
                assetsLoaded = true;
                break;

            case 2:
                // Step 2 reads player names from offset 5, after profileCount at offset 4, and
                // resets menus and history.
                for(int i = 0; i < 3; i++) {
                    playerNames[i] = null;
                }
                profileCount = 0;
                currentProfile = 3;
                soundLabel = "Sound:";
                themeLabel = "Theme:";
                twitchLabel = "Twitch:";
                profileLabel = "Profile:";
                welcomeLabel = "Welcome:";
                switchingTheme = false;

                for(int i = 0; i < 3; i++) {
                    playerNames[i] = null;
                }

                profileCount = 0;

                // saved player names: length byte, then up to 11 characters each
                try {
                    ByteArrayInputStream stream = loadSaveStream(0);
                    DataInputStream input = new DataInputStream(stream);
                    input.skipBytes(4);
                    profileCount = input.read() & 255;
                    if (profileCount > 0) {
                        for(int slot = 0; slot < 3; ++slot) {
                            if (slot < profileCount) {
                                int nameLength = input.read() & 255;
                                playerNames[slot] = "";

                                for(int c = 0; c < nameLength; ++c) {
                                    playerNames[slot] = playerNames[slot] + (char)input.read();
                                }
                                input.skipBytes(11 - nameLength);
                            } else {
                                input.skipBytes(12);
                            }
                        }

                        // The selected slot is read only when names exist; otherwise currentProfile
                        // keeps the 3 set above.
                        currentProfile = input.read() & 255;
                    }
                } catch (IOException ex) {
                }

                currentMenu = -1;
                menuCursor = -1;
                soundMode = 0;
                dirty = false;
                // Room for 105 text rows.
                listRows = new int[105][2];
                lineBuffer = new int[1];
                cursorHistory = new int[4];
                menuHistory = new int[4];

                for(int i = 0; i < 4; i++) {
                    cursorHistory[i] = -1;
                    menuHistory[i] = -1;
                }

                // cellSpan equals bottomY, so menu rows are 38 pixels.
                cellSpan = bottomY;
                break;

            case 3:
                try {
                    // A missing property makes getAppProperty return null and trim throw, and the
                    // catch turns that into hasInfoUrl false. An empty value leaves hasInfoUrl
                    // unchanged.
                    infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim();
                    if (infoUrl.length() > 0) {
                        hasInfoUrl = true;
                    }
                } catch (Exception ex) {
                    hasInfoUrl = false;
                }
                break;

            case 6:
                if (sprites == null) {
                    sprites = new Sprite[75];
                }
                break;

            case 7:
                // Step 7 loads the languages and the saved pack, or pack 0 when none was saved.
                initTables();
                loadLanguages();
                if (-1 != languageIndex) {
                    resetForPack(getLanguageKey(languageIndex));
                } else {
                    resetForPack(0);
                }
                loadPack(0);
                break;

            case 8:
                playbackStarted = true;
                // Step 8 starts the audio thread.
                audioHandler = new LoaderThread(instance);
                (new Thread(audioHandler)).start();
                break;

            case 11:
                // Step 11 reads the settings again.
                loadSettings(false);
                break;

            case 12:
                // Step 12 builds labels and the current profile, sets cell metrics, and loads the
                // corner sprites and the icon image, entry 75 of the i files.
                themeLabel = wrapText(": ", 68, 69 + theme);
                selectProfile(currentProfile);
                setTwitch(twitchOn);
                listMargin = 3;
                reservedRows = 2;
                cellHeight = screenHeight / 15;
                cellWidth = screenWidth / 15;
                gridStep = 1;
                currentWorld = 0;
                FrameTable.reset();
                setResourceTable("s", spriteRange);
                loadSprite(68);
                loadSprite(70);
                releaseStream();
                setResourceTable("i", imageRange);
                loadSpriteImage(68);
                loadSpriteImage(70);
                byte[] data = readResource(75);
                iconRenderer = new AudioChannel();
                iconRenderer.load(data, 0, true);
                iconRenderer.select(0);
                releaseStream();
                break;

            case 13:
                // Steps 13 to 16 load the four level banks, and step 17 builds each level's
                // outline and pieces from them.
                loadLevelBank(0);
                break;
            case 14:
                loadLevelBank(1);
                break;
            case 15:
                loadLevelBank(2);
                break;
            case 16:
                loadLevelBank(3);
                break;

            case 17:
                ItemCatalog catalog = new ItemCatalog();
                for(int i = 0; i < 110; i++) {
                    levelShapes[i] = catalog.outlineOf(i);
                    levelPieces[i] = ItemCatalog.piecesOf(i);
                }
                break;

            case 18:
                String cheats = null;
                try {
                    // Step 18: a DF-Cheats property with any value, even empty, turns cheats on.
                    cheats = midlet.getAppProperty("DF-Cheats").trim();
                } catch (Exception ex) {
                }

                if (cheats != null) {
                    cheatsEnabled = true;
                } else {
                    cheatsEnabled = false;
                }
                break;

            case 27:
                System.gc();
                break;

            default:
                break;
        }

        return ++stage > lastStage;
    }

    /**
     * Starts a multi-step screen from stage 0 with range as its last stage.
     */
    private static void beginSteps(int state, int range) {
        stage = 0;
        lastStage = range;
        requestScreen(state);
    }

    /**
     * Fills value / total of a 200x20 bar at 70% of the height by clipping sprite 14, then frames
     * it: 1 of 2 fills 100 pixels.
     */
    private static void drawProgressBar(Graphics graphics, int value, int total) {
        int x = graphics.getClipX();
        int y = graphics.getClipY();
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        int filled = value * 200 / total;
        graphics.setClip(screenWidth - 200 >> 1, (screenHeight * 7) / 10, filled, 20);
        sprites[14].palette = theme;
        sprites[14].draw(graphics, 0, screenWidth - 200 >> 1, (screenHeight * 7) / 10, 0);
        graphics.setClip(x, y, width, height);
        drawBorder(graphics, (screenWidth - 200 >> 1) - 2, (screenHeight * 7) / 10 - 2, 204, 24);
        if (textsLoaded) {
            drawStringById(graphics, 45, screenWidth >> 1, (screenHeight * 7) / 10 - fontHeight, 3);
        }
    }

    /**
     * The bank index selects files p1 to p4; entry k becomes level groupStart[index] + k, each
     * byte widened to a char of 0 to 255.
     */
    private static void loadLevelBank(int index) {
        switch(index) {

            case 0:
                setResourceTable("p1", levelRange1);
                break;

            case 1:
                setResourceTable("p2", levelRange2);
                break;

            case 2:
                setResourceTable("p3", levelRange3);
                break;

            case 3:
                setResourceTable("p4", levelRange4);
                break;

            default:
                break;
        }

        int row = 0;
        int entry = 0;

        while(entry < groupSize[index]) {
            byte[] bytes = readResource(entry);
            row = groupStart[index] + entry;
            levelData[row] = new char[bytes.length];
            int i = 0;

            for(int length = bytes.length; i < length; ++i) {
                byte value = bytes[i];
                levelData[row][i] = (char)(value & 255);
            }

            ++entry;
        }

        releaseStream();
    }
}
