import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    // ====== App state ======
    private static int[] textIdRange = {0, 75};
    private static String statusText;
    private static String defaultName;
    private static boolean disabled = false;
    private static boolean shiftPending;
    private static String messageText;
    private static char[] charBuffer;
    public static int lineHeight2;
    private static byte[] glyphBaseline;
    private static byte[] glyphOriginX;
    private static AudioChannel audioChannel;
    private static int[][] tileCounts;
    private static short[][] labelSets;
    private static boolean canAutoPause;
    private static byte errorCode = 0;
    private static int flags;               // bitmask
    public static int screenWidth;
    public static int screenHeight;
    public static short stateValue;
    private static boolean inMessage;
    public static Sprite[] sprites;
    private static AudioChannel iconRenderer;
    private static int currentScreen;
    static byte animPhase;

    // ====== Progress tables & persistent stats ======
    static long[] historyTotals;
    private static int[] completedCounts;
    static byte[] difficulty;
    static int[] clearCounts;
    private static int cursorRow;
    static int cellWidth;
    private static String[] playerNames;
    static int currentSlot;

    // ====== Resources & graphics ======
    private static HudPanel activeView;
    private static Animator animator;
    private static boolean assetsLoaded;
    private static int[] pixelBuffer;
    private static int cachedColor;
    private static int menuCountdown;
    private static int currentSprite;

    // ====== Menu list ======
    private static int[][] boardCells;
    private static int[] currentRow;
    private static int activeMask;
    private static int cursorCol2;
    private static int cellCount;
    private static int firstFree;
    private static int pageSize;
    private static int lineCount;
    private static int scrollStart;
    private static int bottomY;
    private static int cellSpan;
    private static int lineHeight;

    // ====== Generated text ======
    private static String titleText;
    private static String descLabel;
    private static String extraLabel;
    private static String modeLabel;
    private static String hintLabel;
    private static boolean confirmPending;

    // ====== Keyboard / on-screen input ======
    private static short[][] keyGlyphs;
    private static boolean shiftOn;
    private static boolean fallbackKeys;
    private static int lastTile;
    private static byte[] nameBuffer;
    private static byte nameLength;
    private static int keyboardState;
    private static int stage;
    private static int offsetY;

    public final void paint(Graphics graphics) {
        // The Graphics object's monitor is held for the whole paint.
        synchronized (graphics) {
            if (disabled) {
                return;
            }
            // A pending message outranks the save error, the flag-2 page and every screen. Without
            // canAutoPause, nothing is drawn in this state.
            if (inMessage) {
                if (canAutoPause) {
                    setCurrentAnimation(1);
                    audioChannel.setChannel(2 * animPhase);
                    drawBackdrop(graphics, false, true);
                    drawPageSliceById(graphics, 28, 5, 0, screenWidth - 10, screenHeight - 20, 0, 3);
                    audioChannel.setChannel(2 * animPhase);
                    setCurrentAnimation(0);
                    audioChannel.setChannel(2 * animPhase);
                }
            } else if (errorCode != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("error saving message", 10, 10, 0);
            } else if ((flags & 2) == 2) {
                setCurrentAnimation(1);
                audioChannel.setChannel(2 * animPhase);
                drawBackdrop(graphics, false, true);
                drawPageSliceById(graphics, 1, 5, 0, screenWidth - 10, screenHeight - 20, 0, 3);
                setCurrentAnimation(0);
                audioChannel.setChannel(2 * animPhase);
            } else {
                switch (currentScreen) {
                    case 0: {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    }
                    case 10: {
                        drawBackdrop(graphics, false, true);
                        // The progress bar waits for assetsLoaded.
                        if (assetsLoaded) {
                            drawProgressBar(graphics, stage, offsetY);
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
                        sprites[currentSprite].draw(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
                        // overlay alpha rises and falls over a 300-step cycle, capped at 254
                        boolean rising = (menuCountdown / 300 & 1) == 0;
                        int alpha = menuCountdown % 300;
                        if (rising) {
                            alpha = 300 - alpha;
                        }
                        if (alpha > 254) {
                            alpha = 254;
                        }
                        int color = alpha << 24 | white;
                        int width = screenWidth;
                        int height = screenHeight;
                        // One 64x64 buffer serves every tile and is refilled only when the color
                        // changes. Alpha is capped at 254, so color never equals -1, and the first
                        // pass always fills the buffer.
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
                                // Scan length 64 matches the buffer's row width. processAlpha true
                                // blends the overlay over the sprite instead of replacing it.
                                graphics.drawRGB(pixelBuffer, 0, 64, x, y, tileWidth, tileHeight, true);
                                y += 64;
                            }
                            x += 64;
                        }
                        break;
                    }
                    case 50: {
                        drawBackdrop(graphics, true, true);
                        // While confirmPending is set, only the backdrop is drawn, plus a progress
                        // bar shifted back three stages once stage passes 3. The menu is skipped.
                        if (confirmPending) {
                            if (stage > 3) {
                                drawProgressBar(graphics, stage - 3, 5);
                            }
                            break;
                        }
                        int listHeight = lineCount * (bottomY + (38 - cellSpan));
                        int topY = lineHeight + (screenHeight - lineHeight - 2 * bottomY - listHeight) / 2;
                        // Header kind 47 means no header. With a header, kind-0 lists move down by
                        // bottomY and other lists by half of it.
                        if (currentRow[1] != 47) {
                            if (0 == kindOf(activeMask)) {
                                topY += 2 * bottomY >> 1;
                            } else {
                                topY += bottomY >> 1;
                            }
                        }
                        int kind;
                        if ((kind = currentRow[1]) != 47) {
                            setCurrentAnimation(0);
                            if (kind == 108) {
                                drawPageSliceLayout(graphics, encodeString(hintLabel), 1, 0,
                                        screenWidth - 2, topY, 0, 33);
                            } else if (72 == kind) {
                                setCurrentAnimation(0);
                                // Kind 72 text starts no higher than its own height plus one, so a
                                // tall header is not cut off at the top.
                                drawPageSliceById(graphics, kind, 1, 0, screenWidth - 2,
                                        lineHeight2 * countLayoutLines(kind, screenWidth - 2) + 1 >= topY
                                                ? lineHeight2 * countLayoutLines(kind, screenWidth - 2) + 1
                                                : topY, 0, 33);
                            } else {
                                setCurrentAnimation(0);
                                drawPageSliceById(graphics, kind, 1, 0, screenWidth - 2, topY, 0, 33);
                            }
                        }
                        switch (kindOf(activeMask)) {
                            case 0: {
                                setCurrentAnimation(0);
                                if (boardCells[activeMask][0] - 1 > 0) {
                                    int rowsHeight = lineCount * (bottomY + (38 - cellSpan));
                                    int rowWidth = screenWidth - 20;
                                    int rowY = lineHeight + 1 + (availableHeight() - rowsHeight) / 2;
                                    if (currentRow[1] != 47) {
                                        rowY += 2 * bottomY >> 1;
                                    }
                                    int header = currentRow[1];
                                    if (72 == header) {
                                        int headerListHeight = lineCount * (bottomY + (38 - cellSpan));
                                        int headerTop = lineHeight
                                                + (screenHeight - lineHeight - 2 * bottomY - headerListHeight) / 2;
                                        if (currentRow[1] != 47) {
                                            if (0 == kindOf(activeMask)) {
                                                headerTop += 2 * bottomY >> 1;
                                            } else {
                                                headerTop += bottomY >> 1;
                                            }
                                        }
                                        setCurrentAnimation(0);
                                        // A kind-72 header taller than the centered top pushes the
                                        // rows down by the excess, so the rows do not overlap it.
                                        if (lineHeight2 * countLayoutLines(header, screenWidth - 2) > headerTop) {
                                            rowY += lineHeight2 * countLayoutLines(header, screenWidth - 2) - headerTop;
                                        }
                                        setCurrentAnimation(0);
                                    }
                                    // pick the first visible row so the cursor stays near the middle of the page
                                    scrollStart = 2;
                                    if (cellCount > pageSize) {
                                        int half = pageSize >> 1;
                                        int visible = pageSize;
                                        int[] above = new int[visible];
                                        int aboveCount = 0;
                                        int belowCount = 0;
                                        // above[] keeps the last pageSize visible rows up to the
                                        // cursor, nearest first. So above[k] is the visible row k
                                        // steps above the cursor, and above[0] is the cursor row
                                        // when that row is visible. Rows with bit 4096 set are
                                        // hidden, and are neither counted nor drawn.
                                        for (int index = firstFree; index <= currentRow[0] - 2; index++) {
                                            if ((currentRow[index] & 4096) == 0) {
                                                if (index <= cursorCol2) {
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
                                        // visible row must lie at or before cursorCol2, or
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
                                        scrollStart = firstFree;
                                    }
                                    byte drawn = 0;
                                    // At most pageSize visible rows are drawn, starting at
                                    // scrollStart. Entries 2 through currentRow[0] - 2 are rows.
                                    for (int index = scrollStart; index <= currentRow[0] - 2 && drawn < pageSize; index++) {
                                        if ((currentRow[index] & 4096) == 0) {
                                            boolean selected = index == cursorCol2;
                                            drawn++;
                                            if (currentRow[index] == 33) {
                                                drawPanelLabel(graphics, titleText, 10, rowY, rowWidth, 38, selected);
                                            } else if (activeMask == 0 && currentRow[index] == 47) {
                                                // The row index minus 2 gives the zero-based row
                                                // number used for the label and name lookups.
                                                short[] label = labelSets[getStringKey(index - 2)];
                                                int x = 10;
                                                int y = rowY;
                                                int width = rowWidth;
                                                int height = 38;
                                                // Unselected panels are inset 3 pixels on each side
                                                // and 1 pixel top and bottom, so the selected panel
                                                // stands out larger.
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
                                            } else if (currentRow[index] == 68) {
                                                drawPanelLabel(graphics, descLabel, 10, rowY, rowWidth, 38, selected);
                                            } else if (currentRow[index] == 322) {
                                                drawPanelLabel(graphics, extraLabel, 10, rowY, rowWidth, 38, selected);
                                            } else if (currentRow[index] == 66) {
                                                if (activeMask == 5) {
                                                    drawPanelLabel(graphics, modeLabel, 10, rowY, rowWidth, 38,
                                                            selected);
                                                } else if (activeMask == 12) {
                                                    // An empty name slot falls back to icon 66.
                                                    if (playerNames[index - 2] != null) {
                                                        drawPanelLabel(graphics, playerNames[index - 2],
                                                                10, rowY, rowWidth, 38, selected);
                                                    } else {
                                                        drawPanelIcon(graphics, 66, 10, rowY, rowWidth,
                                                                38, selected);
                                                    }
                                                }
                                            } else {
                                                // The low 11 bits hold the icon id, without the 4096
                                                // hidden flag.
                                                drawPanelIcon(graphics, currentRow[index] & 2047, 10, rowY,
                                                        rowWidth, 38, selected);
                                            }
                                            // The step is always 38 pixels, whatever cellSpan is.
                                            rowY += cellSpan + (38 - cellSpan);
                                        }
                                    }
                                    if (activeMask == 2) {
                                        iconRenderer.drawIcon(graphics, screenWidth >> 1, screenHeight * 9 / 10,
                                                3);
                                    }
                                }
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                drawScrollList(graphics);
                                break;
                            }
                            default:
                                break;
                        }
                        switch (kindOf(activeMask)) {
                            case 1: {
                                break;
                            }
                            default: {
                                int arrowX = screenWidth / 2;
                                int arrowY = screenHeight - bottomY + (bottomY >> 1);
                                // The arrow appears only when the rows overflow one page.
                                if (cellCount > pageSize) {
                                    sprites[13].draw(graphics, 0, arrowX, arrowY, 0);
                                }
                                break;
                            }
                        }
                        // The last two entries of currentRow hold the ids drawn at status
                        // positions 0 and 2.
                        drawStatusBar(graphics, 0, currentRow[currentRow[0] - 1]);
                        drawStatusBar(graphics, 2, currentRow[currentRow[0]]);
                        break;
                    }
                    case 60: {
                        drawBackdrop(graphics, false, true);
                        switch (keyboardState) {
                            case 2: {
                                setCurrentAnimation(1);
                                drawPageSliceById(graphics, 75, 0, 0, screenWidth - 2, screenHeight - lineHeight2, 0, 3);
                                setCurrentAnimation(0);
                                drawStatusBar(graphics, 2, 32);
                                break;
                            }
                            default: {
                                // Below stage 3, only the progress bar appears, plus string 45
                                // when canAutoPause is set.
                                if (stage < 3) {
                                    if (canAutoPause) {
                                        drawStringById(graphics, 45, screenWidth >> 1, screenHeight * 7 / 10 - lineHeight2, 3);
                                    }
                                    drawProgressBar(graphics, stage, 2);
                                    break;
                                }
                                // Keys are a tenth of the width wide and tall, but rows are an
                                // eleventh of the width apart, so the rows overlap. Example: width
                                // 240 gives 24-pixel keys every 21 pixels, with the block starting
                                // 120 pixels above the bottom.
                                int keyWidth = screenWidth / 10;
                                int keysTop = screenHeight - keyWidth * 5;
                                int rowHeight = screenWidth / 11;
                                // two rows of ten keys, the remaining keys on the third row
                                int row = 0;
                                int column;
                                for (column = 0; column < 10; column++) {
                                    for (row = 0; row < 2; row++) {
                                        // Shift selects the second set of 26 glyphs, so keyGlyphs
                                        // must hold at least 52 entries. A lastTile of 0 to 25
                                        // highlights a letter key.
                                        drawPanelGlyphs(graphics, keyGlyphs[column + row * 10 + (shiftOn ? 26 : 0)],
                                                0 + keyWidth * column, keysTop + rowHeight * row, keyWidth, keyWidth,
                                                lastTile == row * 10 + column);
                                    }
                                }
                                // This loop relies on the values column and row keep after the
                                // loops above, which are 10 and 2. So it draws the remaining 26 -
                                // 20 = 6 letters, indexes 20 to 25, on the third row, starting two
                                // key widths in. Changing either loop above breaks this row.
                                for (int key = 0; key < 26 - column * row; key++) {
                                    drawPanelGlyphs(graphics, keyGlyphs[column * row + key + (shiftOn ? 26 : 0)],
                                            0 + (key + 2) * keyWidth, keysTop + (rowHeight << 1),
                                            keyWidth, keyWidth, lastTile == column * row + key);
                                }

                                sprites[12].colorData = animPhase;
                                // A lastTile of 26 to 29 highlights the four special keys. Keys 28
                                // and 29 are drawn only when fallbackKeys is set.
                                drawPanelSprite(graphics, sprites[12], 3, 0, keysTop + 2 * rowHeight, keyWidth << 1,
                                        keyWidth, lastTile == 26);
                                drawPanelSprite(graphics, sprites[12], 4, 0, keysTop + 3 * rowHeight, keyWidth << 1,
                                        keyWidth, lastTile == 27);
                                if (fallbackKeys) {
                                    drawPanelSprite(graphics, sprites[12], 2, 0 + (keyWidth << 1), keysTop + rowHeight * 3,
                                            keyWidth * 6, keyWidth, lastTile == 28);
                                    drawPanelSprite(graphics, sprites[12], 1, 0 + (keyWidth << 3), keysTop + (rowHeight << 1),
                                            keyWidth << 1, (rowHeight << 1) + 3, lastTile == 29);
                                }

                                // title
                                drawStringById(graphics, 110, screenWidth >> 1, 20, 3);
                                String name = new String(nameBuffer, 0, nameLength);
                                short[] encodedName = encodeString(name);
                                if (fallbackKeys) {
                                    drawSegment(graphics, encodedName, screenWidth >> 1, 40, 0,
                                            encodedName.length - 1, 3);
                                }
                                // (screenWidth + width) >> 1 is the right edge of the centered
                                // name, so the caret sits 3 pixels past it.
                                drawCaret(graphics, (screenWidth + measureLine(encodedName) >> 1) + 3,
                                        40 + (lineHeight2 >> 1), 6);

                                // softkeys
                                drawStatusBar(graphics, 0, 31);
                                drawStatusBar(graphics, 2, 32);
                                break;
                            }
                        }
                        break;
                    }
                    case 62: {
                        drawBackdrop(graphics, true, true);
                        // After cursorRow * 15 pixels are reserved, the free height is split into
                        // six steps. The heading sits half a step below the top.
                        int freeHeight = screenHeight - lineHeight - cursorRow * 15;
                        int top = lineHeight;
                        int lineStep = freeHeight / 6;
                        int y = top + lineStep / 2;
                        setCurrentAnimation(1);
                        drawStringById(graphics, 65, screenWidth / 2, y, 17);
                        setCurrentAnimation(0);
                        y += lineStep;
                        drawStringById(graphics, 96, 15, y, 20);
                        int rightColumn = cellWidth - 1;
                        String total = new StringBuffer().append("").append(110).toString();
                        int totalWidth = measureLine(encodeString(total));
                        // The pair is laid out right to left from x = rightColumn * 15. The fixed
                        // total 110 goes first, then " / ", then the slot's level, each placed by
                        // its measured width.
                        drawTextLabel(graphics, total, 0 + rightColumn * 15 - totalWidth, y);
                        String separator = " / ";
                        int separatorWidth = measureLine(encodeString(" / "));
                        drawTextLabel(graphics, separator, 0 + rightColumn * 15 - totalWidth - separatorWidth, y);
                        String level = new StringBuffer().append("").append(difficulty[currentSlot]).toString();
                        int levelX = 0 + rightColumn * 15 - measureLine(encodeString(level))
                                - separatorWidth - totalWidth;
                        drawTextLabel(graphics, level, levelX, y);
                        y += lineStep;
                        drawStringById(graphics, 97, 15, y, 20);
                        int spriteTotal = sumSpriteSizes();
                        String found = new StringBuffer().append("").append(spriteTotal).toString();
                        int foundWidth = measureLine(encodeString(found));
                        drawTextLabel(graphics, found, 0 + rightColumn * 15 - foundWidth, y);
                        drawTextLabel(graphics, " / ", 0 + rightColumn * 15 - foundWidth - separatorWidth, y);
                        String clears = new StringBuffer().append("").append(clearCounts[currentSlot]).toString();
                        int clearsX = 0 + rightColumn * 15 - measureLine(encodeString(clears))
                                - separatorWidth - foundWidth;
                        drawTextLabel(graphics, clears, clearsX, y);
                        y += lineStep;
                        String completed = new StringBuffer().append("").append(completedCounts[currentSlot]).toString();
                        int completedWidth = measureLine(encodeString(completed));
                        drawStringById(graphics, 98, 15, y, 20);
                        drawTextLabel(graphics, completed, 0 + rightColumn * 15 - completedWidth, y);
                        y += lineStep;
                        // stored time is in milliseconds
                        long totalSeconds = historyTotals[currentSlot] / 1000L;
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
                        drawTextLabel(graphics, time, 0 + rightColumn * 15 - timeWidth, y);
                        drawStatusBar(graphics, 2, 32);
                        break;
                    }
                    case 70: {
                        drawLevelSelect(graphics);
                        break;
                    }
                    case 80: {
                        drawStageDetail(graphics);
                        break;
                    }
                    case 90:
                    {
                        // Below stage 3, loading progress is shown one stage ahead. From stage 3
                        // on, the frame, the animator and the HUD are drawn in that order, so the
                        // HUD ends on top.
                        if (stage < 3) {
                            drawBackdrop(graphics, false, true);
                            if (assetsLoaded) {
                                drawProgressBar(graphics, stage + 1, offsetY);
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

}
