import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Shows the screens for choosing a level group and browsing its stages, and keeps the profile
 * record in slot 0. Positions mix pixels with hundredths of a 15-pixel cell; "* 100 / 15" and "*
 * 15 / 100" convert between the two.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] letterRange = {0, 75};
    private static int[] symbolRange = {0, 76};
    private static int[] spaceRange = {0, 32};
    private static String statusText;
    private static String selectedPlayer;
    private static boolean textDirty;
    private static char[] charBuffer;
    private static int tickCount;
    private static AudioChannel audioChannel;
    private static int menuIndex;
    private static int pendingIndex = -1;
    private static byte[][][] imageData;
    private static short[][][] glyphTables;
    private static int loadStep = 0;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static Player player;
    private static Display display;
    public static int screenWidth;
    public static SpriteSheet[] sprites;
    static byte animPhase;
    private static boolean showHints;
    static char[][] levelData;
    private static SpriteNode[] levelShapes;
    static long[][] levelProgress;
    private static int[][] levelPieces;
    static int[][] levelScores;
    static long[] playTimes;
    private static int[] profileCounters;
    static byte[] profileFlags;
    static int[] profileBonus;
    private static short[][] groupTitles;
    private static int topOffset;
    static int pageWidth;
    static int pageTop;
    static int selectedGroup;
    private static int scrollPosition;
    static int[] profileScores;
    private static String[] profileNames;
    private static int profileCount;
    static int currentProfile;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int rowCount;
    private static int visibleRows;
    private static int rowHeight;
    static int selectedRow;
    public static int[] groupStart;
    public static int[] groupSize;
    private static int scrollTicker;
    private static int savedSelection;
    private static int optionTextId;
    private static int optionMode;
    private static boolean saveNeeded;
    private static String optionLabel;
    private static int loadStage;

    // Draws every node of the chain, scaled by 1500 / scale.
    private static void drawSpriteChain(Graphics graphics, int x, int y, int scale, SpriteNode node) {
        // The first node is used before any null test, so callers must pass a non-null chain. Node
        // offsets grow by 1500 / scale: at scale 600, with x 1000 and node.x 4, this gives (15000
        // + 1000) / 100 = 160 pixels.
        do {
            if (!node.mirrored) {
                drawLeftShaken(graphics, (x * 15 + node.x * 100 * 1500 / scale) / 100, (y * 15 + node.y * 100 * 1500 / scale) / 100,
                        node.size * 100 * 1500 / scale / 100);
            } else {
                drawRightShaken(graphics, (x * 15 + node.x * 100 * 1500 / scale) / 100, (y * 15 + node.y * 100 * 1500 / scale) / 100,
                        node.size * 100 * 1500 / scale / 100);
            }
        } while ((node = node.next) != null);
    }

    public static void drawAnimation(Graphics graphics, int spriteIndex, int x, int y, int anchor) {
        // The anchor is stored on the shared sheet, so it stays in force for later draws of the
        // same sprite.
        sprites[spriteIndex].anchor = anchor;
        sprites[spriteIndex].draw(graphics, 0, x, y, 0);
    }

    private static void drawLevelSelect(Graphics graphics) {
        drawBackdrop(graphics, false, true);
        if (loadStage < 1) {
            return;
        }
        int top = panelY * 100 / 15;
        int rowStep = rowHeight * 100 / 15;
        int firstRow = 0 / rowHeight;
        Graphics panelGraphics = graphics;
        for (int row = 0; row < rowCount + 1; row++) {
            drawLeftPanel(panelGraphics, panelX, panelY + row * rowHeight, panelWidth);
        }
        drawRightPanel(panelGraphics, panelX, panelY, panelHeight);
        drawRightPanel(panelGraphics, panelX + panelWidth, panelY, panelHeight);
        // Shape chains are scaled to the row height. A rowStep of 200 gives a scale of 600, which
        // enlarges node offsets 2.5 times.
        int chainScale = 120000 / rowStep;
        int spacing = rowStep + 150;
        // Draws one more shape than fits across the screen, so a shape that is only partly
        // scrolled in is still drawn at either edge.
        int shapesPerRow = screenWidth * 100 / rowStep / 15 + 1;
        // Advances the marquee 8 units per frame. All rows share this one counter.
        scrollTicker += 8;
        int startX = topOffset * 100 / 15;
        for (int row = 0; row < visibleRows; row++) {
            int group = row + firstRow;
            // With spacing 350 and a ticker of 1000, the row is shifted 300 units and starts at
            // shape 2, wrapped by the group size. The group size must be above zero.
            int shift = scrollTicker % spacing;
            int firstShape = scrollTicker / spacing % groupSize[group];
            // Odd rows scroll the other way
            if (group % 2 == 1) {
                shift = spacing - shift;
                // Mirrors both the shift and the starting shape, so the strip moves the other way
                // without a gap.
                firstShape = (-firstShape + groupSize[group]) % groupSize[group];
            }
            int rowMarker = 0;
            loadText(88);
            Object spare = null;
            encodeString("/");
            encodeString("88");
            encodeString("88");
            // The clip is saved here and restored after each row, so the panel clip set in any
            // branch never reaches the next row or the title.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // A group whose first level has no progress is drawn as locked, with text 90 in place
            // of its title.
            if (levelProgress[currentProfile][groupStart[group]] == 0L && selectedRow == group) {
                // Inset by 2 pixels so the scrolling shapes stay inside the panel edges.
                graphics.setClip(panelX + 2, panelY, panelWidth - 4, panelHeight);
                setCurrentAnimation(1);
                // Each branch uses the odd index 2 * animPhase + 1 for one part and then returns
                // to the even index 2 * animPhase, so every row starts from the even one.
                int highlight = 2 * animPhase + 1;
                audioChannel.select(highlight);
                drawStringById(graphics, 90, screenWidth / 2, (top + row * rowStep + rowStep / 2) * 15 / 100, 3);
                int normal = 2 * animPhase;
                audioChannel.select(normal);
                for (int shape = 0; shape < shapesPerRow; shape++) {
                    drawSpriteChain(graphics, startX + shape * spacing - shift, top + row * rowStep, chainScale,
                            levelShapes[groupStart[group] + (shape + firstShape) % groupSize[group]]);
                }
            } else if (levelProgress[currentProfile][groupStart[group]] == 0L && selectedRow != group) {
                graphics.setClip(panelX + 2, panelY, panelWidth - 4, panelHeight);
                setSpriteSet((byte) (2 * animPhase + 1));
                for (int shape = 0; shape < shapesPerRow; shape++) {
                    drawSpriteChain(graphics, startX + shape * spacing - shift, top + row * rowStep, chainScale,
                            levelShapes[groupStart[group] + (shape + firstShape) % groupSize[group]]);
                }
                setSpriteSet((byte) (2 * animPhase));
                setCurrentAnimation(1);
                drawStringById(graphics, 90, screenWidth / 2, (top + row * rowStep + rowStep / 2) * 15 / 100, 3);
            } else if (selectedRow == group) {
                graphics.setClip(panelX + 2, panelY, panelWidth - 4, panelHeight);
                setCurrentAnimation(1);
                int highlight = 2 * animPhase + 1;
                audioChannel.select(highlight);
                // Group title ids start at 48.
                drawStringById(graphics, group + 48, screenWidth / 2, (top + row * rowStep) * 15 / 100, 17);
                int normal = 2 * animPhase;
                audioChannel.select(normal);
                setCurrentAnimation(0);
                int titleHighlight = 2 * animPhase + 1;
                audioChannel.select(titleHighlight);
                drawText(graphics, groupTitles[group], screenWidth / 2, (top + (row + 1) * rowStep) * 15 / 100 + 2, 33);
                int titleNormal = 2 * animPhase;
                audioChannel.select(titleNormal);
                for (int shape = 0; shape < shapesPerRow; shape++) {
                    drawSpriteChain(graphics, startX + shape * spacing - shift, top + row * rowStep, chainScale,
                            levelShapes[groupStart[group] + (shape + firstShape) % groupSize[group]]);
                }
            } else {
                graphics.setClip(panelX + 2, panelY, panelWidth - 4, panelHeight);
                setSpriteSet((byte) (2 * animPhase + 1));
                for (int shape = 0; shape < shapesPerRow; shape++) {
                    drawSpriteChain(graphics, startX + shape * spacing - shift, top + row * rowStep, chainScale,
                            levelShapes[groupStart[group] + (shape + firstShape) % groupSize[group]]);
                }
                setSpriteSet((byte) (2 * animPhase));
                setCurrentAnimation(1);
                drawStringById(graphics, group + 48, screenWidth / 2, (top + row * rowStep) * 15 / 100, 17);
                setCurrentAnimation(0);
                drawText(graphics, groupTitles[group], screenWidth / 2, (top + (row + 1) * rowStep) * 15 / 100 + 2, 33);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        setCurrentAnimation(1);
        drawStringById(graphics, 91, screenWidth >> 1, 15 + topOffset, 3);
        setCurrentAnimation(0);
        // Status entry 31 appears only when the selected group's first level is open.
        if (levelProgress[currentProfile][groupStart[selectedRow]] != 0L) {
            drawStatusBar(graphics, 0, 31);
        }
        drawStatusBar(graphics, 2, 32);
    }

    private static void drawStageDetail(Graphics graphics) {
        drawBackdrop(graphics, false, true);
        if (loadStage < 3) {
            drawLoadingBar(graphics, loadStage, 2);
            return;
        }
        // scrollPosition is in hundredths of a page. Adding 50 rounds to the nearest page, so 260
        // gives page 3.
        int page = (scrollPosition + 50) / 100;
        int centerColumn = (pageWidth - 1) / 2;
        int range;
        // Draws range thumbnails on each side of the current page. Any that fall outside the group
        // are skipped.
        for (int offset = -(range = pageWidth * 6 / 10 / 3); offset <= range; offset++) {
            int level;
            if ((level = groupStart[selectedGroup] + page + offset) >= groupStart[selectedGroup]
                    && level < groupStart[selectedGroup] + groupSize[selectedGroup]) {
                drawSpriteChain(graphics, (centerColumn + (offset + page) * 3) * 100 - scrollPosition * 3, (9 + pageTop) * 100 + 100, 600,
                        levelShapes[level]);
                // Frame 2 is for no progress, frame 0 for a value of exactly 1, and frame 1 for
                // anything higher.
                int frame = 2;
                if (levelProgress[currentProfile][level] == 1L) {
                    frame = 0;
                } else if (levelProgress[currentProfile][level] > 1L) {
                    frame = 1;
                }
                int markerX = 0;
                int markerY = 0;
                sprites[15].draw(graphics, frame, (centerColumn * 100 + 160 + (offset * 100 - scrollPosition + page * 100) * 3) * 15 / 100,
                        (pageTop * 100 + 900 + 160 + 100) * 15 / 100, 0);
            }
        }
        int last;
        int first;
        // Between two pages, both are drawn. At 260 the remainder 60 selects columns -1 and 0,
        // which are pages 2 and 3. At 230 page is 2 and columns 0 and 1 are drawn, again pages 2
        // and 3. When exactly on a page, only that page is drawn.
        if (scrollPosition % 100 == 0) {
            last = 0;
            first = 0;
        } else if (scrollPosition % 100 >= 50) {
            first = -1;
            last = 0;
        } else {
            first = 0;
            last = 1;
        }
        for (int column = first; column <= last; column++) {
            int level;
            if ((level = groupStart[selectedGroup] + page + column) >= groupStart[selectedGroup]
                    && level < groupStart[selectedGroup] + groupSize[selectedGroup]) {
                int solvedCount = 0;
                int count = groupSize[selectedGroup];
                if (level >= groupStart[selectedGroup] && level < groupStart[selectedGroup] + count) {
                    // Bit 0 is not a variant. Bits 1 up to variantCount each mark one solved
                    // variant.
                    for (int variant = 1; variant <= ItemCatalog.variantCount(level); variant++) {
                        if ((levelProgress[currentProfile][level] >> variant & 1L) != 0L) {
                            solvedCount++;
                        }
                    }
                }
                // Stage titles use text ids from 134 on.
                drawStringById(graphics, level + 134, (column * 100 - scrollPosition + page * 100 + 50) * pageWidth * 15 / 100,
                        (50 + pageTop * 100 / 2) * 15 / 100, 3);
                // Cycle through the solved variants once a second
                int shownVariant = 0;
                if (solvedCount > 0) {
                    shownVariant = (int) ((TimerUtil.startTime > 0L ? TimerUtil.startTime : -TimerUtil.startTime) / 1000L % solvedCount);
                }
                int pieceOffset = 0;
                int seen = 0;
                for (int variant = 1; variant <= ItemCatalog.variantCount(level); variant++) {
                    if ((levelProgress[currentProfile][level] >> variant & 1L) != 0L) {
                        if (seen == shownVariant) {
                            // Each variant stores levelPieces[level][1] pieces after the two
                            // header entries. With 5 pieces per variant, variant 3 starts at index
                            // 2 + 10 = 12.
                            pieceOffset = (variant - 1) * levelPieces[level][1];
                        }
                        seen++;
                    }
                }
                char[] pageData;
                char layout = (pageData = levelData[page])[2];
                // Here the high nibbles give the board size. The lock below reads the low nibbles
                // instead.
                int columns = (pageData[3 + (layout << 1)] >> 4) + 1;
                int rows = pageData[4 + (layout << 1)] >> 4;
                // Minus binds tighter than the shift, so the whole difference is halved, which
                // centers the board.
                int boardX = screenWidth * 100 / 15 - (rows * 40 << 1) - columns * 40 >> 1;
                if (levelProgress[currentProfile][level] <= 1L) {
                    if (levelProgress[currentProfile][level] == 0L) {}
                } else {
                    int shiftX = 0;
                    // Bits 1 and 2 of the level header move the board 7.5 pixels left or right.
                    // With both bits set, the moves cancel.
                    if ((levelData[level][1] & 1) != 0) {
                        shiftX -= 750;
                    }
                    if ((levelData[level][1] & 2) != 0) {
                        shiftX += 750;
                    }
                    for (int piece = 0; piece < levelPieces[level][1]; piece++) {
                        // A piece entry holds its type in the high 16 bits and its cell in the low
                        // 16 bits. Cells run 12 to a row and are 40 units each, so cell 27 sits at
                        // column 3, row 2, which is 18 pixels across and 12 pixels down.
                        int pieceType = levelPieces[level][piece + 2 + pieceOffset] >> 16;
                        drawAnimation(graphics, pieceType + 47,
                                (boardX * 15 + shiftX + (column * 100 - scrollPosition + page * 100) * pageWidth * 15
                                + (levelPieces[level][piece + 2 + pieceOffset] & 0xffff) % 12 * 15 * 40) / 100,
                                (levelPieces[level][piece + 2 + pieceOffset] & 0xffff) / 12 * 15 * 40 / 100 + (pageTop + 2) * 15,
                                PieceData.styles[pieceType][piece % 6 + 2]);
                    }
                }
                if (levelProgress[currentProfile][level] > 1L) {
                    String variantLabel = getPageText(92);
                    String variantText = new StringBuffer().append(variantLabel).append(" ").append(ItemCatalog.variantCount(level)).toString();
                    Object spare = null;
                    drawText(graphics, encodeString(variantText), ((column * 100 - scrollPosition + page * 100) * pageWidth + 50) * 15 / 100,
                            0 + (9 + pageTop) * 15, 36);
                    String solvedLabel = getPageText(93);
                    drawText(graphics, encodeString(new StringBuffer().append(solvedLabel).append(" ").append(solvedCount).toString()),
                            ((column * 100 - scrollPosition + page * 100 + 100) * pageWidth - 50) * 15 / 100, 0 + (9 + pageTop) * 15, 40);
                } else if (levelProgress[currentProfile][level] == 1L) {
                    drawStringById(graphics, 94, (screenWidth % 15 >> 1) + (column * 100 - scrollPosition + page * 100 + 50) * pageWidth * 15 / 100,
                            0 + (9 + pageTop) * 15, 33);
                } else {
                    drawStringById(graphics, 95, (screenWidth % 15 >> 1) + (column * 100 - scrollPosition + page * 100 + 50) * pageWidth * 15 / 100,
                            0 + (9 + pageTop) * 15, 33);
                }
                drawRightShaken(graphics, -1, 0 + (9 + pageTop) * 15, screenWidth);
                drawSpriteChain(graphics, boardX + (column + page) * pageWidth * 100 - scrollPosition * pageWidth, (pageTop + 2) * 100, 250,
                        levelShapes[level]);
                if (levelProgress[currentProfile][level] == 0L) {
                    char lockLayout = levelData[level][2];
                    int lockColumns = levelData[level][3 + (lockLayout << 1)] & 0xf;
                    int lockRows = levelData[level][4 + (lockLayout << 1)] & 0xf;
                    lockColumns++;
                    int lockY = 200 + lockColumns * 40 / 2 + lockRows * 40 + pageTop * 100;
                    sprites[15].draw(graphics, 3, (column * 100 - scrollPosition + page * 100) * pageWidth * 15 / 100 + (screenWidth >> 1),
                            lockY * 15 / 100, 0);
                }
            }
        }
        drawLeftShaken(graphics, 0 + centerColumn * 15 - 3, (1065 + pageTop * 100 + 100) * 15 / 100, 6);
        drawLeftShaken(graphics, 0 + (centerColumn + 2) * 15 + 3, (1065 + pageTop * 100 + 100) * 15 / 100, 6);
        drawRightShaken(graphics, 0 + centerColumn * 15 - 3, (1100 + pageTop * 100 + 100) * 15 / 100, 36);
        if (levelProgress[currentProfile][page] >= 1L) {
            drawStatusBar(graphics, 0, 31);
        }
        drawStatusBar(graphics, 2, 32);
    }

    private static void drawTextLabel(Graphics graphics, String text, int x, int y) {
        drawText(graphics, encodeString(text), x, y, 20);
    }

    private static void updateLabels() {
        // Option mode 1 turns on only the first flag, 2 only the second, and 3 both. Any other
        // value turns both off and shows text 41.
        if (optionMode == 1) {
            optionTextId = 42;
        } else if (optionMode == 2) {
            optionTextId = 43;
        } else if (optionMode == 3) {
            optionTextId = 44;
        } else {
            optionTextId = 41;
        }
        optionLabel = wrapText(": ", 33, optionTextId);
        boolean firstOn = optionMode == 1 || optionMode == 3;
        boolean secondOn = optionMode == 2 || optionMode == 3;
        int resetValue = 0;
        boolean soundSetting = firstOn;
        suspendPlayback();
        soundOn = soundSetting;
        vibrationOn = secondOn;
    }

    // Record layout: settings, three names of 12 bytes, scores, profile stats, then level progress.
    public static void saveProgress() {
        // The record uses fixed offsets. The 5 header bytes, 36 name bytes, 1 current-profile byte
        // and 4 * 114 score bytes end at byte 498, where the profile stats begin. The 4 * 13 stats
        // bytes end at 550, where the level count begins. loadProfileStats and loadLevelProgress
        // skip straight to these offsets, so any size change here must be matched there.
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(1000);
            DataOutputStream out;
            (out = new DataOutputStream(stream)).write(1);
            out.write(savedSelection);
            out.write(animPhase);
            out.writeBoolean(showHints);
            out.write(profileCount);
            for (int slot = 0; slot < 3; slot++) {
                if (profileNames[slot] != null) {
                    int length = profileNames[slot].length();
                    // A slot is one length byte, then the name, then zero padding. It is 12 bytes
                    // only while the name has at most 11 characters.
                    out.write(length);
                    out.write(profileNames[slot].getBytes(), 0, length);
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
                out.writeInt(profileScores[profile]);
                for (int level = 0; level < 110; level++) {
                    out.write(levelScores[profile][level]);
                }
            }
            for (int profile = 0; profile < 4; profile++) {
                // Stored in whole seconds: 12345 ms is saved as 12 and loads back as 12000.
                out.writeInt((int) (playTimes[profile] / 1000L));
                out.writeInt(profileCounters[profile]);
                out.write(profileFlags[profile]);
                out.writeInt(profileBonus[profile]);
            }
            out.write(110);
            for (int profile = 0; profile < 4; profile++) {
                for (int level = 0; level < 110; level++) {
                    // Only the low 8 bits of each level survive: bit 0 and at most seven variant
                    // bits. Levels 106 and 109 are also written in full after the bytes.
                    out.write((byte) (int) levelProgress[profile][level]);
                }
                out.writeInt((int) levelProgress[profile][106]);
                out.writeLong(levelProgress[profile][109]);
            }
            saveRecord(0, stream);
            saveNeeded = false;
            return;
        } catch (IOException ex) {
            return;
        }
    }

    private static void loadSettings(boolean force) {
        try {
            ByteArrayInputStream stream;
            if ((stream = readRecord(0)) != null) {
                DataInputStream in;
                // An empty record reads as -1, which, like version 0, leads to a full reset. Only
                // the first four fields are read here.
                byte version = (byte) (in = new DataInputStream(stream)).read();
                int resetValue = 0;
                if (version > 0) {
                    savedSelection = (byte) in.read();
                    animPhase = (byte) in.read();
                    showHints = in.readBoolean();
                    return;
                }
                resetProgress();
                return;
            }
            // With no record yet, start from defaults and write one.
            resetProgress();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    private static void resetProgress() {
        savedSelection = -1;
        animPhase = 0;
        showHints = true;
        for (int profile = 0; profile < 4; profile++) {
            clearProfile(profile);
        }
        saveProgress();
        for (int profile = 0; profile < 4; profile++) {
            for (int level = 0; level < 110; level++) {
                for (int bit = 1; bit < 64; bit++) {
                    int[] scores = profileScores;
                    scores[profile] = (int) (scores[profile] + 10L * (levelProgress[profile][level] >> bit & 1L));
                }
            }
            profileScores[profile] = 20 * profileBonus[profile] / 2;
            playTimes[profile] = 0L;
            profileFlags[profile] = 0;
            profileBonus[profile] = 0;
        }
        saveProgress();
    }

    private static boolean loadLevelProgress() {
        try {
            ByteArrayInputStream stream = readRecord(0);
            DataInputStream in;
            (in = new DataInputStream(stream)).skipBytes(550);
            // A count below 110 leaves the later levels at their current values.
            int storedLevels = in.read();
            for (int profile = 0; profile < 4; profile++) {
                for (int level = 0; level < 110; level++) {
                    if (level < storedLevels) {
                        // read() is unsigned, so saved bytes come back as 0 to 255.
                        levelProgress[profile][level] = in.read();
                    }
                }
                // These run after the byte loop, so the full values replace the truncated bytes of
                // levels 106 and 109.
                levelProgress[profile][106] = in.readInt();
                levelProgress[profile][109] = in.readLong();
                // A fully played group opens the first four levels of the next one
                int groupComplete = 1;
                // Stops at the first incomplete group, or at a group for which isUnlocked is
                // false. Opened levels only go from 0 to 1, so any solved bits are kept.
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

    private static void clearProfile(int profile) {
        profileScores[profile] = 0;
        for (int level = 0; level < 110; level++) {
            levelScores[profile][level] = 0;
            levelProgress[profile][level] = 0L;
            if (level < 4) {
                // The first four levels always start open, with bit 0 set.
                levelProgress[profile][level] |= 1L;
            }
        }
        profileFlags[profile] = 0;
        profileBonus[profile] = 0;
        playTimes[profile] = 0L;
        profileCounters[profile] = 0;
    }

    private static void loadProfileStats() {
        try {
            ByteArrayInputStream stream = readRecord(0);
            DataInputStream in;
            (in = new DataInputStream(stream)).skipBytes(498);
            for (int profile = 0; profile < 4; profile++) {
                // The product is an int, so it holds stored values only up to 2147483 seconds.
                playTimes[profile] = in.readInt() * 1000;
                profileCounters[profile] = in.readInt();
                profileFlags[profile] = (byte) in.read();
                profileBonus[profile] = in.readInt();
            }
            return;
        } catch (IOException ex) {
            return;
        }
    }
}
