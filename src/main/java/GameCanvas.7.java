import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] fadeRange = {0, 75};
    private static int[] fireKeys = {0, 76};
    private static int[] thirdRange = {0, 27};
    private static int[] fourthRange = {0, 32};
    private static int[] fifthRange = {0, 25};
    private static String messageText;
    private static String captionText;
    private static boolean disabled = false;
    private static boolean soundOn;
    private static String lastName;
    private static String defaultName;
    private static char[] charBuffer;
    private static byte currentMode;
    public static int lineHeight2;
    private static int pendingValue;
    private static byte[] dataBytes;
    private static byte[] extraBytes;
    private static AudioChannel audioChannel;
    private static int areaWidth;
    private static int areaX;
    private static byte[][][] tileData;
    private static byte[][][] colorData;
    private static int[][] tileCounts;
    private static short[][] expandedPages;
    private static short[][] blockSlots;
    private static byte currentPack;
    private static short[] packHeader = new short[3];
    private static short[][] labelSets;
    private static int boardSize;
    private static boolean vibrateOn;
    private static String[] textTable;
    private static long lastTicks;
    private static Display display;
    private static int flags;
    public static int screenWidth;
    public static int screenHeight;
    public static Sprite[] sprites;
    private static AudioChannel iconRenderer;
    private static int pendingResult;
    static byte animPhase;
    private static byte previousPage;
    private static int leftSpriteIndex;
    private static int rightSpriteIndex;
    private static boolean hasSaveFlag;
    static long[][] historyTimes;
    static int[][] historyScores;
    static long[] historyTotals;
    private static int[] completedCounts;
    static byte[] difficulty;
    static int[] clearCounts;
    static int selectedCell;
    static int[] bestScores;
    private static String[] playerNames;
    private static int historyLength;
    static int currentSlot;
    private static Animator animator;
    private static int cellPadding;
    private static boolean assetsLoaded;
    private static int[][] boardCells;
    private static byte[][] boardAttrs;
    private static int lastAction;
    private static int[] currentRow;
    private static int activeMask;
    private static int cursorCol2;
    private static int[] colHistory;
    private static int[] rowHistory;
    private static int cellCount;
    private static int firstFree;
    private static int pageSize;
    private static int lineCount;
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
    private static int stage;

    /**
     * Dispatches a menu command. Most cases return directly; those that break out (28 to 31 and
     * 37) finish by running command 2, so they go back one level afterwards.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 0:
                return;
            case 1:
                // Runs the command stored in boardAttrs for the highlighted entry. Entries can
                // hold any other command number this way.
                handleCommand(boardAttrs[activeMask][cursorCol2]);
                return;
            case 2:
                switch (activeMask) {
                    case -1:
                        return;

                    case 16:
                        requestScreen(90);
                        return;

                    default:
                        // Returns to the previous menu and entry. popHistory gives 3 for an empty
                        // stack, so a back with no history lands on menu 3.
                        setCursor(popHistory(rowHistory), popHistory(colHistory), false);
                        return;
                }

            case 3:
                switch (activeMask) {
                    case 13:
                        applyDisabled(true);
                        return;

                    case 14:
                        requestScreen(100);
                        return;

                    case 18:
                        // Removes the current slot by moving every later slot down one place. The
                        // loop reads slot + 1 up to index 2, so these arrays need at least three
                        // slots and 110 history columns.
                        playerNames[currentSlot] = null;
                        for (int slot = currentSlot; slot < 2; ++slot) {
                            playerNames[slot] = playerNames[slot + 1];
                            bestScores[slot] = bestScores[slot + 1];
                            for (int col = 0; col < 110; ++col) {
                                historyScores[slot][col] = historyScores[slot + 1][col];
                                historyTimes[slot][col] = historyTimes[slot + 1][col];
                            }
                            difficulty[slot] = difficulty[slot + 1];
                            clearCounts[slot] = clearCounts[slot + 1];
                            historyTotals[slot] = historyTotals[slot + 1];
                            completedCounts[slot] = completedCounts[slot + 1];
                        }
                        // After the shift the last slot is emptied and reset, so it can be filled
                        // again.
                        playerNames[2] = null;
                        resetStage(2);
                        --historyLength;
                        saveProgress();
                        loadStage(3);
                        handleCommand(2);
                        return;

                    case 19:
                        resetStage(currentSlot);
                        saveProgress();
                        handleCommand(2);
                        return;

                    case 20:
                        handleCommand(2);
                        handleCommand(2);
                        // A run abandoned with elapsedTime under 10000 and status 0 is taken back
                        // out of completedCounts rather than saved. The two back steps above must
                        // run first.
                        if (animator.elapsedTime < 10000L && animator.status == 0) {
                            --completedCounts[currentSlot];
                        } else {
                            saveProgress();
                        }
                        resetViews();
                        requestScreen(80);
                        return;

                    case 21:
                        saveProgress();
                        resetViews();
                        selectCell(selectedCell);
                        return;

                    default:
                        return;
                }

            case 4:
                switch (activeMask) {
                    case -1:
                        return;

                    default:
                        handleCommand(2);
                        return;
                }

            case 5:
                // On an entry of kind 33, each press cycles hoverRow through 0, 1, 2 and back to
                // 0. Value 3 is skipped by looping again.
                if (boardCells[activeMask][cursorCol2] == 33) {
                    boolean bl = false;
                    while (!bl) {
                        if (++hoverRow > 3) {
                            hoverRow = 0;
                        }
                        bl = true;
                        if (hoverRow == 3) {
                            bl = false;
                        }
                    }
                    updateLabels();
                    if (activeMask == 5) {
                        requestTrack(32768, -1);
                    }
                    return;
                }
                // Any other entry picks hoverRow from its position: entry 2 gives 0, entry 3 gives
                // 2 and entry 4 gives 1.
                switch (cursorCol2) {
                    case 2:
                        hoverRow = 0;
                        break;

                    case 3:
                        hoverRow = 2;
                        break;

                    case 4:
                        hoverRow = 1;
                        break;
                }
                updateLabels();
                requestScreen(20);
                return;

            case 6:
                // Turning vibration off stops any running vibration. Turning it on gives a 500 ms
                // pulse as feedback.
                if (!(vibrateOn = !vibrateOn)) {
                    display.vibrate(0);
                }
                if (vibrateOn && vibrateOn) {
                    try {
                        display.vibrate(500);
                    } catch (Throwable throwable) {
                        return;
                    }
                }
                return;

            case 7:
                showItem(5, true);
                return;

            case 8:
                showItem(6, true);
                return;

            case 9:
                showItem(11, true);
                return;

            case 10:
                showItem(14, true);
                return;

            case 11:
                applyDisabled(false);
                return;

            case 12:
                setCursor(0, lastAction + 2, true);
                return;

            case 13:
                enterStage(cursorCol2 - 2);
                return;

            case 14:
                showItem(15, true);
                return;

            case 15:
                if (activeMask == 2) {
                    showItem(3, false);
                    iconRenderer = null;
                    return;
                }
                pushHistory(activeMask, rowHistory);
                pushHistory(cursorCol2, colHistory);
                requestScreen(70);
                return;

            case 16:
            case 18:
                showItem(12, true);
                return;

            case 22:
                // Flips the flag and marks progress dirty, so command 37 will save it.
                setMuted(!hasSaveFlag);
                dirty = true;
                return;

            case 20:
                requestScreen(62);
                return;

            case 21:
                stage = 0;
                // Restarts the phase switch at stage 0 and moves toward the other phase (0 to 1, 1
                // to 0). It runs in steps.
                advanceStep((byte)(animPhase == 0 ? 1 : 0), true);
                return;

            case 23:
                showItem(17, true);
                return;

            case 28:
                // A named slot is loaded. An empty slot opens screen 60 instead and skips the back
                // step.
                if (playerNames[0] != null) {
                    loadStage(0);
                } else {
                    requestScreen(60);
                    return;
                }
                break;

            case 29:
                if (playerNames[1] != null) {
                    loadStage(1);
                } else {
                    requestScreen(60);
                    return;
                }
                break;

            case 30:
                if (playerNames[2] != null) {
                    loadStage(2);
                } else {
                    requestScreen(60);
                    return;
                }
                break;

            case 31:
                loadStage(3);
                break;

            case 32:
                showItem(18, false);
                return;

            case 24:
                showItem(7, true);
                return;

            case 25:
                showItem(8, true);
                return;

            case 26:
                showItem(9, true);
                return;

            case 27:
                showItem(10, true);
                return;

            case 34:
                assetsLoaded = false;
                requestScreen(90);
                return;

            case 33:
                showItem(19, false);
                return;

            case 35:
                showItem(21, true);
                return;

            case 36:
                showItem(20, true);
                return;

            case 37:
                // Saves only when something has changed since the last save.
                if (dirty) {
                    saveProgress();
                }
                break;

            default:
                return;
        }
        handleCommand(2);
    }

    private static void applyDisabled(boolean value) {
        suspendPlayback();
        // Clears bit 2 (value 4) of flags; -5 equals ~4.
        flags &= -5;
        System.out.println("-----------------Disabled--------");
        disabled = value;
        if (soundOn) {
            lastName = defaultName;
        }
    }

    /**
     * Switches to the pack for the entry at index, then rebuilds the header labels.
     */
    private static void enterStage(int index) {
        lastAction = index;
        // If the chosen pack is already current and there is history, it goes back first.
        if (rowHistory[0] != -1 && currentPack == getStringKey(index)) {
            handleCommand(2);
        }
        for (int pass = 0; pass < 1; ++pass) {
            int unused = 0;
            // packHeader holds a loaded marker (-1 for none), the first block slot and the block
            // count. Every slot in that range is dropped, with its page and layout, before the new
            // pack loads.
            if (packHeader[0] == -1) continue;
            int slot = packHeader[1];
            short count = packHeader[2];
            for (int step = 0; step < count; ++step) {
                blockSlots[slot] = null;
                int page;
                // Page slot 0 is never cleared here, only results above 0.
                if ((page = findPageSlot(slot)) > 0) {
                    expandedPages[page] = null;
                }
                evictLayout(findLayoutSlot(slot, false));
                ++slot;
            }
            packHeader[0] = -1;
        }
        resetForPack(getStringKey(index));
        loadPack(0);
        if (rowHistory[0] != -1) {
            handleCommand(2);
        } else {
            setCursor(1, 2, true);
        }
        saveProgress();
        titleLabel = wrapText(": ", 33, labelTextId);
        descLabel = wrapText(": ", 68, 69 + animPhase);
        extraLabel = wrapText(": ", 322, hasSaveFlag ? 40 : 41);
        // Slot 3 has no player name, so text 58 is used in both labels.
        if (currentSlot != 3) {
            int width = measureLine(encodeString(modeLabel = prefixText(": ", 66, playerNames[currentSlot])));
            // The name is cut one more character per pass, starting from 11, until the label
            // measures 220 or less.
            int limit = 11;
            // shorten the name until the label fits
            while (width > 220) {
                width = measureLine(encodeString(modeLabel = truncateText(": ", 66, playerNames[currentSlot], --limit)));
            }
            hintLabel = prefixText("\n", 108, playerNames[currentSlot]);
        } else {
            modeLabel = wrapText(": ", 66, 58);
            hintLabel = wrapText("\n", 108, 58);
        }
        elapsedTicks();
    }

    private static void updateLabelWidth() {
        int kind;
        // The low 11 bits of an entry give its kind. Kinds 33 and 34 carry a value text plus ": "
        // in front of their label, and its width is included.
        if ((kind = currentRow[cursorCol2] & 0x7FF) == 33) {
            labelWidth = measureLine(getPageData(labelTextId)) + measureLine(encodeString(": "));
        } else if (kind == 34) {
            labelWidth = measureLine(getPageData(vibrateOn ? 40 : 41)) + measureLine(encodeString(": "));
        } else {
            labelWidth = 0;
        }
        // On menu 0 the width comes only from the label set of the pack under the cursor.
        if (activeMask == 0) {
            labelWidth = measureLine(labelSets[getStringKey(cursorCol2 - 2)]);
            return;
        }
        labelWidth += measureLine(getPageData(kind));
    }

    static void showItem(int item, boolean animate) {
        // Menus of kind 0 open with the cursor on entry 1, and kind 1 (ids 7 to 11) on entry 0.
        if (kindOf(item) == 0) {
            setCursor(item, 1, animate);
        } else {
            setCursor(item, 0, animate);
        }
    }

    /**
     * Opens menu newMask with the cursor at newCursor. When withHistory is set, the old menu and
     * cursor are pushed first so command 2 can return to them.
     */
    private static void setCursor(int newMask, int newCursor, boolean withHistory) {
        // Bits 2, 3, 17, 20 and 21 of 0x32000C mark menus 2, 3, 17, 20 and 21, which get a
        // 65-pixel header. All others get 1.
        if ((0x32000C & 1 << newMask) != 0) {
            lineHeight = 65;
        } else {
            lineHeight = 1;
        }
        switch (kindOf(newMask)) {
            case 0:
                int kind = newMask;
                switch (kind) {
                    case 0:
                        // Row layout is: [0] the length, [1] a header, [2..length-2] the listed
                        // entries, then two trailing slots. For example, boardSize 3 gives length
                        // 6, entries 2 to 4, index 5 = 31 and index 6 set below.
                        if (boardCells[0][0] - 1 <= 0) {
                            int oldSize = boardSize;
                            boardCells[0][0] = oldSize + 1 + 2;
                            boardAttrs[0][0] = (byte)(oldSize + 1 + 2);
                            boardCells[0][1] = 47;
                            boardAttrs[0][1] = 0;
                            boardCells[0][boardCells[0][0] - 1] = 31;
                            boardAttrs[0][boardCells[0][0] - 1] = 13;
                            for (int j = 0; j < oldSize; ++j) {
                                boardCells[0][j + 2] = 47;
                                boardAttrs[0][j + 2] = 13;
                            }
                        }
                        // The slot at index length shows command 32 with attr 2 only while there
                        // is history to go back to.
                        boardAttrs[0][boardCells[0][0]] = (byte)(rowHistory[0] == -1 ? 0 : 2);
                        boardCells[0][boardCells[0][0]] = rowHistory[0] == -1 ? 47 : 32;
                        break;

                    case 3: {
                        int idx = -1;
                        for (int j = 2; j <= boardCells[3][0] - 2; ++j) {
                            if ((boardCells[3][j] & 0x7FF) != 371) continue;
                            idx = j;
                            break;
                        }
                        // bit 0x1000 hides an entry
                        if (soundOn && idx >= 0) {
                            boardCells[3][idx] &= ~0x1000;
                        } else {
                            boardCells[3][idx] |= 0x1000;
                        }
                        // Entries 5 to 7 of menu 5 are shown after menu 3 and hidden by menu 16.
                        boardCells[5][5] &= ~0x1000;
                        boardCells[5][6] &= ~0x1000;
                        boardCells[5][7] &= ~0x1000;
                        break;
                    }

                    case 16:
                        boardCells[5][5] |= 0x1000;
                        boardCells[5][6] |= 0x1000;
                        boardCells[5][7] |= 0x1000;
                        break;
                }
                break;

            case 1:
                setCurrentAnimation(0);
                maxRows = (screenHeight - (lineHeight + 1) - bottomY - (cellPadding << 1)) / lineHeight2;
                layoutBar(currentRow[2], screenWidth - 2 - (cellPadding << 3));
                break;

            case 3:
                setCurrentAnimation(0);
                maxRows = (screenHeight - (lineHeight + 1) - bottomY - (cellPadding << 1)) / lineHeight2;
                layoutBar(currentRow[1], screenWidth - 2 - (cellPadding << 3));
        }
        // Both pushes must read activeMask and cursorCol2 before they are overwritten below.
        if (withHistory) {
            pushHistory(activeMask, rowHistory);
        }
        activeMask = newMask;
        if (withHistory) {
            pushHistory(cursorCol2, colHistory);
        }
        cursorCol2 = newCursor;
        currentRow = boardCells[activeMask];
        cellCount = 0;
        firstFree = -1;
        // Counts the visible entries and finds the first one. The cursor is never left on a hidden
        // or header slot.
        for (int i = 2; i <= currentRow[0] - 2; ++i) {
            if ((currentRow[i] & 0x1000) != 0) continue;
            if (firstFree == -1) {
                firstFree = i;
            }
            ++cellCount;
        }
        // The divisor is always 38 pixels per entry. For example, height 320, header 65 and
        // bottomY 20 give (320 - 66 - 40) / 38 = 5 rows.
        pageSize = availableHeight() / (cellSpan + (38 - cellSpan));
        if (cursorCol2 < firstFree) {
            cursorCol2 = firstFree;
        }
        // At least one row per page, even on very short screens.
        if (pageSize == 0) {
            pageSize = 1;
        }
        lineCount = cellCount > pageSize ? pageSize : cellCount;
        switch (kindOf(activeMask)) {
            case 0:
                animFrame = 1;
                updateLabelWidth();
                switch (activeMask) {
                    case 2:
                        requestTrack(32768, -1);
                        requestScreen(50);
                        return;
                }
                requestScreen(50);
                return;

            case 1:
                animFrame = 1;
                layoutBar(currentRow[2], screenWidth - 2 - (cellPadding << 3));
                break;
        }
        requestScreen(50);
    }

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
     * Keeps a four-deep stack in history[0..3]. A push drops the oldest value.
     */
    private static void pushHistory(int value, int[] history) {
        for (int i = 3; i >= 1; --i) {
            history[i] = history[i - 1];
        }
        history[0] = value;
    }

    private static int popHistory(int[] history) {
        // Negative values mark an empty stack, and then 3 is returned.
        int first = history[0];
        for (int i = 0; i < 3; ++i) {
            history[i] = history[i + 1];
        }
        if (first < 0) {
            return 3;
        }
        return first;
    }

    private static int availableHeight() {
        return screenHeight - (lineHeight + 1) - bottomY - bottomY;
    }

    private static void layoutBar(int row, int x) {
        lineBuffer[0] = row;
        int[] lines = lineBuffer;
        int pos = x;
        int[] target = lines;
        fillRange(1, target, screenWidth - 2 - 4 * cellPadding);
        if (maxScroll > maxRows) {
            fillRange(1, target, pos);
        }
    }

    /**
     * Splits the text in history[0] into rows for width. Each listRows entry holds the text and
     * its line number, and maxScroll becomes the total row count.
     */
    private static void fillRange(int value, int[] history, int width) {
        setCurrentAnimation(0);
        rangeStart = 0;
        maxScroll = 0;
        for (int i = 0; i < 1; ++i) {
            int count;
            if ((count = countLayoutLines(history[i], width)) == 0) {
                // Empty text still takes one row.
                count = 1;
            }
            for (int j = 0; j < count; ++j) {
                listRows[maxScroll + j][0] = history[i];
                listRows[maxScroll + j][1] = j;
            }
            maxScroll += count;
        }
        maxRows = (screenHeight - (lineHeight + 1) - bottomY - (cellPadding << 1)) / divisor;
    }

    // runs the switch in steps when animated, otherwise all at once
    private static void advanceStep(byte step, boolean animate) {
        switch (stage) {
            case 0: {
                suspendPlayback();
                dirty = true;
                previousPage = animPhase;
                animPhase = step;
                // Cached entries of the old phase are dropped from sprites 14 to 17.
                if (sprites[14] != null) {
                    AudioChannel channel = sprites[14].channel;
                    byte index = previousPage;
                    AudioChannel audioChannel = channel;
                    audioChannel.entries[index] = null;
                }
                if (sprites[16] != null) {
                    AudioChannel channel = sprites[16].channel;
                    byte index = previousPage;
                    AudioChannel audioChannel = channel;
                    audioChannel.entries[index] = null;
                }
                if (sprites[17] != null) {
                    AudioChannel channel = sprites[17].channel;
                    byte index = previousPage;
                    AudioChannel audioChannel = channel;
                    audioChannel.entries[index] = null;
                }
                if (sprites[15] != null) {
                    AudioChannel channel = sprites[15].channel;
                    byte index = previousPage;
                    AudioChannel audioChannel = channel;
                    audioChannel.entries[index] = null;
                }
                if (animate) {
                    confirmPending = true;
                    ++stage;
                    return;
                }
            }
            case 1: {
                setResourceTable("s", fadeRange);
                loadSprite(3);
                sprites[3].variant = animPhase;
                // Phase p uses sprites 4+2p and 5+2p, plus the same pair offset by 4. For example,
                // phase 1 uses 6, 7, 10 and 11; the old phase's pair is released.
                rightSpriteIndex = 4 + 2 * animPhase;
                leftSpriteIndex = 5 + 2 * animPhase;
                sprites[4 + 2 * previousPage] = null;
                sprites[5 + 2 * previousPage] = null;
                // Loads them only when the new pair is not already present.
                if (sprites[rightSpriteIndex] == null) {
                    loadSprite(leftSpriteIndex);
                    loadSprite(rightSpriteIndex);
                    loadSprite(13);
                    loadSprite(leftSpriteIndex + 4);
                    loadSprite(rightSpriteIndex + 4);
                }
                releaseStream();
                if (animate) {
                    ++stage;
                    return;
                }
            }
            case 2: {
                setResourceTable("i", fireKeys);
                loadSpriteData(3);
                AudioChannel channel = sprites[3].channel;
                byte index = previousPage;
                AudioChannel audioChannel = channel;
                audioChannel.entries[index] = null;
                if (sprites[rightSpriteIndex].channel == null) {
                    loadSpriteData(leftSpriteIndex);
                    loadSpriteData(rightSpriteIndex);
                    loadSpriteData(13);
                    loadSpriteData(leftSpriteIndex + 4);
                    loadSpriteData(rightSpriteIndex + 4);
                    // cellPadding follows the first size of the new left sprite.
                    cellPadding = sprites[leftSpriteIndex].sizes[0];
                }
                releaseStream();
                if (pendingResult != 10) {
                    descLabel = wrapText(": ", 68, 69 + animPhase);
                }
                setSpriteSet((byte)(2 * animPhase));
                sprites[13].variant = animPhase;
                if (animate) {
                    ++stage;
                    return;
                }
            }
            case 3: {
                // The same release and reload is done for animation set 1, then set 0. The old
                // phase occupies entries 2p and 2p+1.
                setCurrentAnimation(1);
                int first = 2 * previousPage;
                AudioChannel channel = audioChannel;
                int slot = first;
                AudioChannel audioChannel2 = channel;
                audioChannel2.entries[slot] = null;
                int second = 2 * previousPage + 1;
                AudioChannel channel2 = audioChannel;
                int slot2 = second;
                AudioChannel audioChannel3 = channel2;
                audioChannel3.entries[slot2] = null;
                int target = 2 * animPhase;
                audioChannel.load(target);
                setCurrentAnimation(0);
                int first2 = 2 * previousPage;
                AudioChannel channel3 = audioChannel;
                int slot3 = first2;
                AudioChannel audioChannel4 = channel3;
                audioChannel4.entries[slot3] = null;
                int second2 = 2 * previousPage + 1;
                AudioChannel channel4 = audioChannel;
                int slot4 = second2;
                AudioChannel audioChannel5 = channel4;
                audioChannel5.entries[slot4] = null;
                int target2 = 2 * animPhase;
                audioChannel.load(target2);
                if (animate) {
                    ++stage;
                    return;
                }
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                int step2 = 8;
                if (step == 0) {
                    step2 = -8;
                }
                // Shifts all 28 frame rows by 8 toward the new phase (minus for phase 0).
                // Animated, stages 4 to 7 each take 7 rows: stage 5 does rows 7 to 13 and clears
                // sprites 54 to 60. Otherwise all 28 rows go at once.
                int rows = animate ? 7 : 28;
                int base = animate ? rows * (stage - 4) : 0;
                for (int r = 0; r < rows; ++r) {
                    for (int c = 0; c < 8; ++c) {
                        // The cached entry at the old frame index is dropped before the index
                        // changes.
                        if (sprites[base + 47 + r] != null && sprites[base + 47 + r].channel != null) {
                            AudioChannel channel = sprites[base + 47 + r].channel;
                            int idx = FrameTable.frames[base + r][c];
                            AudioChannel audioChannel6 = channel;
                            audioChannel6.entries[idx] = null;
                        }
                        int[] arrn = FrameTable.frames[base + r];
                        arrn[c] = arrn[c] + step2;
                    }
                }
                if (animate) {
                    ++stage;
                    return;
                }
            }
            case 8: {
                if (animator != null) {
                    int step3 = 8;
                    if (step == 0) {
                        step3 = -8;
                    }
                    animator.shift(step3);
                }
                if (sprites[68] != null) {
                    // Sprites 68 and 70 take the shifted first frame value, so they follow the new
                    // phase.
                    sprites[68].variant = FrameTable.frames[0][0];
                    sprites[70].variant = FrameTable.frames[0][0];
                }
                if (animate) {
                    requestTrack(32768, -1);
                    ++stage;
                    confirmPending = false;
                    break;
                }
                break;
            }
        }
    }

    private static void setMuted(boolean muted) {
        // The label shows text 40 when the flag is set and 41 otherwise.
        hasSaveFlag = muted;
        extraLabel = wrapText(": ", 322, muted ? 40 : 41);
    }
}
