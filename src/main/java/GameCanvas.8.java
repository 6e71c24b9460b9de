import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    // resource table ranges: {first, count}
    private static int[] fadeRange = {0, 75};
    /**
     * Has one more entry than fadeRange: index 75 is the icon data, read after the 75 sprite
     * entries.
     */
    private static int[] fireKeys = {0, 76};
    /**
     * The four text bank counts 27 + 26 + 32 + 25 add up to 110, the number of levels kept per
     * slot.
     */
    private static int[] hTable = {0, 27};
    private static int[] rightKeys = {0, 26};
    private static int[] bitrateRange = {0, 32};
    private static int[] downKeys = {0, 25};
    private static String messageText;
    private static String titleText;
    private static int counter;
    private static boolean soundOn;
    private static String defaultName;
    private static char[] charBuffer;
    public static int lineHeight2;
    private static byte[] byteBuffer;
    private static AudioChannel audioChannel;
    private static int cacheKey = -1;
    private static byte[][][] tileData;
    private static short[][][] levelShorts;
    private static byte[][][] colorData;
    private static int[][] tileCounts;
    private static short[][] pageOffsets;
    private static AudioChannel[] bodies;
    private static short[][] primaryTable;
    private static short[][] secondaryTable;
    private static int tickCount = 0;
    private static boolean showLabels;
    private static Player player;
    private static LoaderThread audioHandler;
    private static boolean loading;
    private static GameCanvas instance;
    public static int screenWidth;
    public static int screenHeight;
    private static doodlefit midlet;
    public static Sprite[] sprites;
    private static AudioChannel iconRenderer;
    private static int viewMode;
    static byte animPhase;
    private static boolean hasSaveFlag;
    static char[][] levelRows;
    private static ItemEntry[] tileSets;
    private static int[][] itemSlots;
    static int[][] historyScores;
    private static int cursorRow;
    private static int cursorCol;
    static int cellHeight;
    static int cellWidth;
    static int gridStep;
    static int currentWorld;
    static int[] bestScores;
    private static String[] playerNames;
    private static int historyLength;
    static int currentSlot;
    private static int cellPadding;
    private static boolean assetsLoaded;
    public static int[] groupStart;
    public static int[] groupSize;
    static boolean cheatsEnabled;
    private static int[][] boardCells;
    private static int lastAction;
    private static int activeMask;
    private static int previousMask;
    private static int[] colHistory;
    private static int[] rowHistory;
    private static int animFrame;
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
    private static String titleLabel;
    private static String descLabel;
    private static String extraLabel;
    private static String modeLabel;
    private static String hintLabel;
    private static boolean confirmPending;
    private static boolean fallbackKeys;
    private static int lastTile;
    private static int cursorX;
    private static int cursorY;
    private static int stage;
    private static int offsetY;

    private static void loadStage(int stageIndex) {
        currentSlot = stageIndex;

        // profile label for the selected player, shortened until it fits 220 pixels
        if (stageIndex != 3) {
            modeLabel = prefixText(": ", 66, playerNames[currentSlot]);
            int maxLength = 11;

            // Drops one character per pass until the label measures 220 pixels or less. 11 is the
            // longest name a save record holds.
            for (int lineWidth = measureLine(encodeString(modeLabel)); lineWidth > 220; lineWidth = measureLine(encodeString(modeLabel))) {
                maxLength--;
                modeLabel = truncateText(": ", 66, playerNames[currentSlot], maxLength);
            }

            hintLabel = prefixText("\n", 108, playerNames[currentSlot]);
        } else {
            modeLabel = wrapText(": ", 66, 58);
            hintLabel = wrapText("\n", 108, 58);
        }

        // Bit 0x1000 of this cell is set only while slot 3 is selected, which is the default slot
        // when the save holds no names.
        if (stageIndex == 3) {
            boardCells[17][2] |= 0x1000;
        } else {
            boardCells[17][2] &= ~0x1000;
        }

        loadPlayTimes();
        loadUnlockFlags();

        try {
            ByteArrayInputStream stream = loadSaveStream(0);
            DataInputStream input = new DataInputStream(stream);
            int slot = 0;

            // Scores are zeroed first, so if reading throws partway, every entry not yet read
            // stays 0.
            while (slot < 4) {
                bestScores[slot] = 0;

                for (int level = 0; level < 110; ++level) {
                    historyScores[slot][level] = 0;
                }

                ++slot;
            }

            // Skips the 42-byte header that runLoadStep reads: 4 bytes, the name count, three
            // 12-byte name records and the selected slot (4 + 1 + 36 + 1). Each of the 4 slots
            // then holds a best-score int and 110 level bytes.
            input.skipBytes(42);

            for (slot = 0; slot < 4; ++slot) {
                bestScores[slot] = input.readInt();

                for (int level = 0; level < 110; ++level) {
                    historyScores[slot][level] = input.read() & 255;
                }
            }
        } catch (IOException ex) {
        }
        // Runs even when reading threw.
        saveProgress();
    }

    // fills the screen with the theme colour and, on some screens, draws sprite 3
    static void drawBackdrop(Graphics graphics, boolean drawSprite, boolean setClip) {
        if (setClip) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        if (animPhase == 0) {
            // 0xEFEADA when animPhase is 0, otherwise 0x1D302B.
            graphics.setColor(15723226);
        } else {
            graphics.setColor(1912875);
        }

        // background color
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Bit n of 0x32000c marks screen n, so only screens 2, 3, 17, 20 and 21 draw the sprite.
        // Java uses only the low 5 bits of the shift count, so an activeMask of -1 tests bit 31,
        // which is clear.
        if (drawSprite && (0x32000c & 1 << activeMask) != 0) {
            sprites[3].palette = animPhase;
            sprites[3].draw(graphics, 0, screenWidth >> 1, 0, 0);
        }

    }

    private static void drawListRows(Graphics graphics, int x, int y, int rows) {
        setCurrentAnimation(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int listBottom = screenHeight - bottomY;
        // Shift binds looser than subtraction, so this centres the rows vertically above
        // listBottom.
        int top = listBottom - lineHeight2 * rows >> 1;
        int first = rangeStart;
        if (listRows[first][1] >= 0 && listRows[first][0] != -100) {
            drawPageSliceById(graphics, listRows[first][0], x, top, y, (rangeStart + rows - first) * lineHeight2, listRows[first][1], animFrame);
        }

        drawBorder(graphics, 0, 0, screenWidth, listBottom);
        if (rows < maxScroll) {
            drawRightPanel(graphics, screenWidth - cellPadding * 5, 0 + cellPadding, listBottom - (cellPadding << 1));
            // scroll thumb size and position, as fractions of 64
            int visible = (rows << 6) / maxScroll;
            int offset = rangeStart << 6;
            if (maxScroll != rows) {
                offset /= maxScroll - rows;
            }

            int track = listBottom - (cellPadding << 2);
            int thumb = track * visible >> 6;
            if (thumb > track) {
                thumb = track;
            }

            drawRightPanel(graphics, screenWidth - cellPadding * 3, 0 + (cellPadding << 1) + ((track - thumb) * offset >> 6), thumb);
        }

    }

    private static void drawScrollList(Graphics graphics) {
        if (maxScroll > maxRows) {
            // With more entries than rows, the right margin grows from 4 to 8 paddings to leave
            // room for the scroll bar.
            drawListRows(graphics, 2 * cellPadding, screenWidth - 2 - (cellPadding << 3), maxRows);
        } else {
            drawListRows(graphics, 2 * cellPadding, screenWidth - 2 - 4 * cellPadding, maxRows);
        }

    }

    // draws a text at the bottom left, centre or right of the screen
    public static void drawStatusBar(Graphics graphics, int statusId, int phase) {
        int anchor;
        if (statusId == 0) {
            // 4, 1 and 8 are the Graphics anchors LEFT, HCENTER and RIGHT.
            anchor = 4;
        } else if (statusId == 1) {
            anchor = 1;
        } else {
            anchor = 8;
        }

        int height = screenHeight;
        // Phase 47 draws nothing.
        if (phase == 47) {
            return;
        }

        // statusId 0, 1 and 2 give x = 0, (w - 1) / 2 and w - 1; on a 240-pixel screen that is 0,
        // 119 and 239.
        int x = statusId * (screenWidth - 1) >> 1;
        setCurrentAnimation(0);
        if (showLabels) {
            if (x == 0) {
                // Keeps left-anchored text one pixel in from the screen edge.
                ++x;
            }

            drawStringById(graphics, phase, x, height - lineHeight2, anchor);
        }
    }

    /**
     * Draws four lines inset 3 pixels on each side; the right and bottom lines sit at x + width
     * and y + height after the inset.
     */
    private static void drawBorder(Graphics graphics, int x, int y, int width, int height) {
        x += 3;
        y += 3;
        width -= 6;
        height -= 6;
        drawRightPanel(graphics, x, y, height);
        drawRightPanel(graphics, x + width, y, height);
        drawLeftPanel(graphics, x, y, width);
        drawLeftPanel(graphics, x, y + height, width);
    }

    private static void drawPanelIcon(Graphics graphics, int icon, int x, int y, int width, int height, boolean special) {
        if (!special) {
            x += 3;
            ++y;
            width -= 6;
            height -= 2;
        }

        drawBorder(graphics, x, y, width, height);
        if (special) {
            drawPanelDecor(graphics, x, y, width, height);
        }

        // Anchor 3 is HCENTER (1) plus VCENTER (2), so the label is centred in the panel.
        drawStringById(graphics, icon, x + width / 2, y + height / 2, 3);
    }

    private static void drawPanelLabel(Graphics graphics, String text, int x, int y, int width, int height, boolean special) {
        if (!special) {
            x += 3;
            ++y;
            width -= 6;
            height -= 2;
        }

        drawBorder(graphics, x, y, width, height);
        if (special) {
            drawPanelDecor(graphics, x, y, width, height);
        }

        short[] glyphs = encodeString(text);
        drawSegment(graphics, glyphs, x + width / 2, y + height / 2, 0, glyphs.length - 1, 3);
    }

    private static void drawPanelGlyphs(Graphics graphics, short[] textIds, int x, int y, int width, int height, boolean special) {
        if (special) {
            x += 3;
            ++y;
            width -= 6;
            height -= 2;
            drawRightShaken(graphics, x, y + height - 3, 3);
            drawRightShaken(graphics, x + width, y + height - 3, 3);
            drawLeftShaken(graphics, x, y + height, width);
        }

        drawText(graphics, textIds, x + width / 2, y + height / 2, 3);
    }

    private static void drawPanelSprite(Graphics graphics, Sprite sprite, int frameIndex, int x, int y, int width, int height, boolean drawBorder) {
        if (drawBorder) {
            x += 3;
            ++y;
            width -= 6;
            height -= 2;
            drawRightShaken(graphics, x, y + height - 3, 3);
            drawRightShaken(graphics, x + width, y + height - 3, 3);
            drawLeftShaken(graphics, x, y + height, width);
        }

        sprite.drawFrame(graphics, frameIndex, x + width / 2, y + height / 2, 0, true);
    }

    private static void drawPanelDecor(Graphics graphics, int x, int y, int width, int height) {
        if (viewMode == 60) {
            return;
        }

        // Each decor sprite sits 6 pixels inside its corner, plus a further 12 pixels from the
        // bottom or right edge.
        sprites[68].draw(graphics, 0, x + 6, y + height - 12 - 6, 0);
        sprites[70].draw(graphics, 0, x + width - 12 - 6, y + 6, 0);
    }

    // moves the cursor on the 10x4 grid by one step (left, right, up, down)
    private static int moveCursor(int x, int y) {
        boolean should_redraw = false;
        int previousTile = tileAt(x, y);
        if (isKeyPressed(32784L, 32772L)) {
            if (x > 0) {
                x--;
                should_redraw = true;
            }
        } else if (isKeyPressed(65600L, 65792L)) {
            if (x < 9) {
                x++;
                should_redraw = true;
            }
        } else if (isKeyPressed(131076L, 131136L)) {
            if (y > 0) {
                y--;
                should_redraw = true;
            }
        } else if (isKeyPressed(262400L, 262160L)) {
            if (y < 3) {
                y++;
                should_redraw = true;
            }
        }
        int new_tile = tileAt(x, y);
        // Tiles 28 and 29 cannot be entered unless fallbackKeys is set. The cursor stays where it
        // was and the previous tile is returned.
        if (!fallbackKeys && (new_tile == 28 || new_tile == 29)) return previousTile;
        if (should_redraw) {
            cursorX = x;
            cursorY = y;
        }

        // skip over a cell that maps to the same tile
        if (new_tile == lastTile && should_redraw) { new_tile = moveCursor(cursorX, cursorY); }
        return new_tile;
    }

    // maps a grid cell to a tile index; some cells share one wide tile
    private static int tileAt(int x, int y) {
        // Cells 0-19 map to themselves, 20-21 to 26, 22-27 to 20-25, 28 to 29, 30-31 to 27, 32-37
        // to 28 and 38-39 to 29. For example, cell 23 is tile 21.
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
        switch(stage) {

            case 0:
                loadProgress(true);
                break;

            case 1:
                loadCharMap();
                tileData = new byte[2][5][];
                levelShorts = new short[2][1][];
                colorData = new byte[2][2][];
                tileCounts = new int[2][6];
                pageOffsets = new short[2][];
                bodies = new AudioChannel[2];
                cacheKey = -1;
                loadAnimation(1);
                if (animPhase == 1) {
                    setCurrentAnimation(1);
                    audioChannel.buffers[0] = null;
                }

                loadAnimation(0);
                setCurrentAnimation(0);
                // divisor and bottomY take lineHeight2 of animation 0, made current just above.
                divisor = lineHeight2;
                if (animPhase == 1) {
                    audioChannel.buffers[0] = null;
                }

                bottomY = lineHeight2;
                // Allocated only when null, so running the sequence again keeps sprites already
                // loaded.
                if (sprites == null) {
                    sprites = new Sprite[75];
                }

                // Sprite 14 is loaded in the step that sets assetsLoaded because drawProgressBar
                // draws it.
                setResourceTable("s", fadeRange);
                loadSprite(14);
                releaseStream();
                setResourceTable("i", fireKeys);
                loadSpriteData(14);
                releaseStream();
                advanceStep(animPhase, false);
                assetsLoaded = true;
                break;

            case 2:
                for(int i = 0; i < 3; i++) {
                    playerNames[i] = null;
                }
                historyLength = 0;
                currentSlot = 3;
                titleLabel = "Sound:";
                descLabel = "Theme:";
                extraLabel = "Twitch:";
                modeLabel = "Profile:";
                hintLabel = "Welcome:";
                confirmPending = false;

                for(int i = 0; i < 3; i++) {
                    playerNames[i] = null;
                }

                historyLength = 0;

                // saved player names: length byte, then up to 11 characters each
                try {
                    ByteArrayInputStream stream = loadSaveStream(0);
                    DataInputStream input = new DataInputStream(stream);
                    input.skipBytes(4);
                    historyLength = input.read() & 255;
                    if (historyLength > 0) {
                        for(int slot = 0; slot < 3; ++slot) {
                            if (slot < historyLength) {
                                int nameLength = input.read() & 255;
                                playerNames[slot] = "";

                                for(int c = 0; c < nameLength; ++c) {
                                    // Each byte becomes one char, so names hold only code points
                                    // 0-255.
                                    playerNames[slot] = playerNames[slot] + (char)input.read();
                                }
                                // Each name record is 12 bytes, a length byte and 11 character
                                // bytes, so the unused rest is skipped to reach the next record.
                                input.skipBytes(11 - nameLength);
                            } else {
                                input.skipBytes(12);
                            }
                        }

                        // The selected slot is read only when names exist; otherwise currentSlot
                        // keeps the 3 set above.
                        currentSlot = input.read() & 255;
                    }
                } catch (IOException ex) {
                }

                activeMask = -1;
                previousMask = -1;
                hoverRow = 0;
                dirty = false;
                listRows = new int[105][2];
                lineBuffer = new int[1];
                colHistory = new int[4];
                rowHistory = new int[4];

                for(int i = 0; i < 4; i++) {
                    colHistory[i] = -1;
                    rowHistory[i] = -1;
                }

                cellSpan = 0;
                cellSpan = bottomY;
                break;

            case 3:
                try {
                    // A missing property makes getAppProperty return null and trim throw, and the
                    // catch turns that into soundOn false. An empty value leaves soundOn
                    // unchanged.
                    defaultName = ((MIDlet)midlet).getAppProperty("MIDlet-Info-URL").trim();
                    if (defaultName.length() > 0) {
                        soundOn = true;
                    }
                } catch (Exception ex) {
                    soundOn = false;
                }
                break;

            case 6:
                // Same guard as in stage 1; whichever step runs first allocates the array.
                if (sprites == null) {
                    sprites = new Sprite[75];
                }
                break;

            case 7:
                initTables();
                loadStringTable();
                if (-1 != lastAction) {
                    resetForPack(getStringKey(lastAction));
                } else {
                    resetForPack(0);
                }
                loadPack(0);
                break;

            case 8:
                loading = true;
                audioHandler = new LoaderThread(instance);
                (new Thread(audioHandler)).start();
                break;

            case 11:
                loadProgress(false);
                break;

            case 12:
                descLabel = wrapText(": ", 68, 69 + animPhase);
                loadStage(currentSlot);
                setMuted(hasSaveFlag);
                cursorCol = 3;
                cursorRow = 2;
                // On a 240x320 screen, cells are 21 pixels high and 16 wide.
                cellHeight = screenHeight / 15;
                cellWidth = screenWidth / 15;
                gridStep = 1;
                currentWorld = 0;
                FrameTable.reset();
                setResourceTable("s", fadeRange);
                loadSprite(68);
                loadSprite(70);
                releaseStream();
                setResourceTable("i", fireKeys);
                loadSpriteData(68);
                loadSpriteData(70);
                byte[] data = readResource(75);
                iconRenderer = new AudioChannel();
                iconRenderer.load(data, 0, true);
                iconRenderer.select(0);
                releaseStream();
                break;

            case 13:
                loadTextBank(0);
                break;
            case 14:
                loadTextBank(1);
                break;
            case 15:
                loadTextBank(2);
                break;
            case 16:
                loadTextBank(3);
                break;

            case 17:
                ItemCatalog catalog = new ItemCatalog();
                // One entry per level, 110 in all, matching the per-slot history.
                for(int i = 0; i < 110; i++) {
                    tileSets[i] = catalog.entryAt(i);
                    itemSlots[i] = ItemCatalog.slotsFor(i);
                }
                break;

            case 18:
                String cheats = null;
                try {
                    cheats = ((MIDlet)midlet).getAppProperty("DF-Cheats").trim();
                } catch (Exception ex) {
                }

                // Any value of DF-Cheats, even an empty one, enables cheats; only a missing
                // property disables them.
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

        // Stages without a case do nothing. With a range of 27, the call that handles stage 27
        // returns true, so the sequence takes 28 calls.
        if (++stage > offsetY) {
            return true;
        }
        return false;
    }

    private static void beginSteps(int state, int range) {
        stage = 0;
        // range is the last stage run, inclusive.
        offsetY = range;
        requestScreen(state);
    }

    private static void drawProgressBar(Graphics graphics, int value, int total) {
        int x = graphics.getClipX();
        int y = graphics.getClipY();
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        // total must be nonzero. Example: value 7 of total 28 fills 50 of the 200 pixels.
        int filled = value * 200 / total;
        // The clip cuts sprite 14 off at the filled width; the caller's clip is restored
        // afterwards.
        graphics.setClip(screenWidth - 200 >> 1, (screenHeight * 7) / 10, filled, 20);
        sprites[14].palette = animPhase;
        sprites[14].draw(graphics, 0, screenWidth - 200 >> 1, (screenHeight * 7) / 10, 0);
        graphics.setClip(x, y, width, height);
        // The frame is drawn 2 pixels outside the 200x20 bar.
        drawBorder(graphics, (screenWidth - 200 >> 1) - 2, (screenHeight * 7) / 10 - 2, 204, 24);
        if (showLabels) {
            drawStringById(graphics, 45, screenWidth >> 1, (screenHeight * 7) / 10 - lineHeight2, 3);
        }
    }

    private static void loadTextBank(int index) {
        // Any other index keeps whichever resource table is already set.
        switch(index) {

            case 0:
                setResourceTable("p1", hTable);
                break;

            case 1:
                setResourceTable("p2", rightKeys);
                break;

            case 2:
                setResourceTable("p3", bitrateRange);
                break;

            case 3:
                setResourceTable("p4", downKeys);
                break;

            default:
                break;
        }

        int row = 0;
        int entry = 0;

        while(entry < groupSize[index]) {
            byte[] bytes = readResource(entry);
            row = groupStart[index] + entry;
            levelRows[row] = new char[bytes.length];
            int i = 0;

            for(int length = bytes.length; i < length; ++i) {
                byte value = bytes[i];
                // Masking keeps bytes 0x80-0xFF as chars 128-255 instead of sign-extended values.
                levelRows[row][i] = (char)(value & 255);
            }

            ++entry;
        }

        releaseStream();
    }
}
