import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] fTable = {0, 75};
    private static int[] gTable = {0, 76};
    private static int[] hTable = {0, 27};
    private static String statusText;
    private static String titleText;
    private static boolean soundOn;
    private static String lastName;
    private static String defaultName;
    private static char[] charBuffer;
    private static byte lineSkip;
    public static int lineHeight2;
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
    private static int cacheKey = -1;
    private static byte[][][] tileData;
    private static short[][][] levelShorts;
    private static short[][] pageOffsets;
    private static AudioChannel[] bodies;
    private static short[][] pageData;
    private static short[][] expandedPages;
    private static short[] pageIds;
    private static short[][] gridCells;
    /**
     * This counts the page slots in use, up to 16. Unused pageIds entries are -1.
     */
    private static int animTick2 = 0;
    private static short[][] blockSlots;
    private static byte currentPack;
    private static short[] packHeader = new short[3];
    /**
     * There are five layout slots keyed by page id in entry 0. An empty slot is null.
     */
    private static short[][] layoutCache = new short[5][];
    private static byte nextCacheSlot;
    private static short[][] labelSets;
    private static int[] stringIds;
    private static int boardSize;
    private static int[] stringKeys;
    private static boolean canAutoPause;
    private static boolean saveDisabled = false;
    private static Player musicPlayer;
    private static GameCanvas instance;
    public static int screenWidth;
    public static int screenHeight;

    // Codes: 254 is a line break, 255 marks an embedded label reference.
    private static void drawSegment(Graphics graphics, short[] codes, int x, int y, int start, int end, int flags) {
        if (start >= codes.length) {
            return;
        }
        if (end >= codes.length) {
            return;
        }
        if ((flags & 0x40) != 0) {
            y -= baseOffset;
        } else if ((flags & 0x20) != 0) {
            y -= lineHeight2;
        } else if ((flags & 2) != 0) {
            y -= (lineHeight2 >> 1);
        }
        if ((flags & 1) != 0) {
            x -= (measureRange(codes, start, end) >> 1);
        } else if ((flags & 8) != 0) {
            x -= measureRange(codes, start, end);
        }
        int baseY = y + baseOffset;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (; start <= end; start++) {
            int code;
            // 255 and the last char-map index are never drawn. Every other glyph advances by its
            // width plus currentFrameTime.
            if ((code = (codes[start] & 0xff)) != 255 && code != charBuffer.length - 1) {
                if (code != 254) {
                    drawGlyph(graphics, code, x, baseY);
                    x += (codes[start] & 0xff) == 254 ? (int) lineSkip : charAdvance[codes[start] & 0xff] + currentFrameTime;
                } else {
                    x += lineSkip;
                }
            }
        }
        // drawGlyph narrows the clip to each glyph cell, so the caller's clip is restored here.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawGlyph(Graphics graphics, int idx, int x, int y) {
        // Composite glyphs are drawn as two component glyphs
        if (glyphImageIndex[idx] != -1) {
            int idx2 = glyphImageIndex[idx];
            int leftX;
            byte rightX;
            // A negative offset on the second component shifts the first component right by that
            // amount and puts the second at x.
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
        final int left = x;
        final int top = y - glyphBaseline[idx];
        final byte width = charAdvance[idx];
        final byte height = glyphHeight[idx];
        final int originX = (glyphOriginX[idx] & 0xff);
        final int originY = (glyphOriginY[idx] & 0xff);
        // Glyphs that are fully off screen or empty are skipped before the clip is changed.
        if (left > screenWidth || top > screenHeight || left + width < 0 || top + height < 0 || width == 0 || height == 0) {
            return;
        }
        graphics.setClip(left, top, width, height);
        // Anchor 20 is TOP|LEFT. The sheet is offset by the glyph's origin so that only this glyph
        // shows through the clip.
        audioChannel.draw(graphics, left - originX, top - originY, 20);
    }

    private static int measureLine(short[] codes) {
        return measureRange(codes, 0, codes.length - 1);
    }

    private static int measureRange(short[] codes, int from, int to) {
        int best = 0;
        int run = 0;
        if (codes != null) {
            for (; from <= to; from++) {
                int code;
                if ((code = codes[from] & 0xff) != 255) {
                    if (code != 254) {
                        run += (codes[from] & 0xff) == 254 ? (int) lineSkip : charAdvance[codes[from] & 0xff] + currentFrameTime;
                    } else {
                        // A 254 closes a line, so the result is the widest line, not the total.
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
        // run is 13 and the result is 12. Null codes give -currentFrameTime.
        return best - currentFrameTime;
    }

    public static int lineCount(final short[] codes, final int maxWidth) {
        // This builds a layout without caching it. The 4 header entries are dropped and two
        // entries count per line.
        return (buildLayout(codes, maxWidth).length - 4) / 2;
    }

    private static boolean isUpperCaseLetter(final char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            return true;
        }
        return false;
    }

    private static int findPageSlot(int pageId) {
        for (int i = 0; i < animTick2; i++) {
            if (pageIds[i] == pageId) {
                return i;
            }
        }
        return -1;
    }

    public static void overrideString(int id, String text) {
        gridCells[10] = encodeString(text);
        for (int slot = 0; slot < animTick2; slot++) {
            if (pageData[slot] != null) {
                for (int j = 0; j < pageData[slot].length - 1; j++) {
                    // A page is only invalidated when its raw codes hold the pair 255,10. Its next
                    // getPageData call rebuilds it with the new label.
                    if ((pageData[slot][j] & 0xff) == 255 && pageData[slot][j + 1] == 10) {
                        expandedPages[slot] = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * The layout is a short count followed by one byte per entry, sign-extended; readers mask with
     * 0xff. On a read error the array comes back null or partly filled.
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

    private static String readUtfString(final DataInputStream stream) {
        String text = null;
        try {
            text = stream.readUTF();
        } catch (Exception ex) {
        }
        return text;
    }

    private static short[] getPageLayout(int pageId, int width) {
        final int slot = findLayoutSlot(pageId, true);
        // A layout is reused only if width, spacing and cacheKey all still match. Entry 0 is set
        // to the page id afterwards because buildLayout writes -1 there.
        if (layoutCache[slot] == null || layoutCache[slot][1] != width || layoutCache[slot][2] != currentFrameTime || layoutCache[slot][3] != cacheKey) {
            layoutCache[slot] = buildLayout(getPageData(pageId), width);
            layoutCache[slot][0] = (short) pageId;
        }
        return layoutCache[slot];
    }

    // Layout: 4 header entries (id, width, spacing, key), then pairs of (line end index, line width)
    private static short[] buildLayout(final short[] codes, final int maxWidth) {
        final int[] layout;
        (layout = new int[(codes.length << 1) + 4])[0] = -1;
        layout[1] = maxWidth;
        layout[2] = currentFrameTime;
        layout[3] = cacheKey;
        int n = 4;
        int lineStart = 0;
        int runWidth = 0;
        int breakAt = 0;
        int breakWidth = 0;
        for (short j = 0; j < codes.length; j++) {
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
                // Codes 0 and the last char-map index are break candidates. The candidate stays at
                // the end of the line it closes.
                if (codes[j] == 0 || codes[j] == charBuffer.length - 1) {
                    breakAt = j;
                    breakWidth = runWidth;
                }
                // Each advance includes the trailing spacing currentFrameTime, so the limit is
                // widened by one spacing. With maxWidth 20, spacing 1 and advances of 6, three
                // glyphs reach 21 and fit, and the fourth reaches 28 and forces a break.
                if ((runWidth += (codes[j] & 0xff) == 254 ? (int) lineSkip : charAdvance[codes[j] & 0xff] + currentFrameTime) > maxWidth + currentFrameTime) {
                    // If the line has no break candidate of its own (none yet, or only the
                    // previous line's end), the line is cut just before the glyph that overflowed.
                    if (breakAt == 0 || (n > 4 && breakAt == layout[n - 2])) {
                        breakAt = j - 1;
                        breakWidth = measureRange(codes, lineStart, j - 1);
                    }
                    layout[n] = breakAt;
                    ++n;
                    layout[n] = breakWidth;
                    ++n;
                    lineStart = breakAt + 1;
                    runWidth = measureRange(codes, lineStart, j);
                }
            }
        }
        // If the text ended on a 254, that line is already recorded. Otherwise the remaining
        // glyphs form the last line.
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
        // When the cache is full, slots are reused round-robin starting from nextCacheSlot. With
        // allowEvict false, a page that is not cached gives -1 and nothing is dropped.
        if (allowEvict) {
            byte victim = nextCacheSlot;
            evictLayout(nextCacheSlot);
            return victim;
        }
        return -1;
    }

    private static void evictLayout(int slot) {
        if (slot >= 0 && slot < 5 && layoutCache[slot] != null) {
            // The pointer only advances when its own slot is emptied, so repeated full-cache
            // lookups cycle through all five slots.
            if (nextCacheSlot == slot) {
                nextCacheSlot = (byte) ((nextCacheSlot + 1) % 5);
            }
            layoutCache[slot] = null;
        }
    }


    private static void initTables() {
        loadCharMap();
        blockSlots = new short[376][];
        for (int i = 0; i < 1; i++) {
            packHeader[0] = (short) -1;
        }
        expandedPages = new short[16][];
        pageData = new short[16][];
        pageIds = new short[16];
        animTick2 = 0;
        for (int i = 0; i < 16; i++) {
            pageIds[i] = -1;
        }
        gridCells = new short[16][];
    }

    private static void loadStringTable() {
        try {
            DataInputStream stream;
            // The resource is read twice: the first pass sizes the tables and the second records
            // positions. labelSets is indexed by key, so keys must not exceed idCount.
            final byte total = (stream = openResource("I")).readByte();
            final byte idCount = stream.readByte();
            int next = 0;
            labelSets = new short[idCount + 1][];
            stringKeys = new int[total];
            int found = 0;
            for (int k = 0; k < total; k++) {
                stringKeys[k] = stream.readByte();
                if (packExists(stringKeys[k], 0)) {
                    labelSets[stringKeys[k]] = encodeString(readUtfString(stream));
                    ++found;
                } else {
                    readUtfString(stream);
                }
            }
            stream.close();
            boardSize = found;
            stringIds = new int[found];
            DataInputStream stream2;
            final byte total2 = (stream2 = openResource("I")).readByte();
            stream2.readByte();
            int slot = 0;
            for (int index = 0; index < total2; index++) {
                stringKeys[index] = stream2.readByte();
                readUtfString(stream2);
                if (packExists(stringKeys[index], 0)) {
                    stringIds[slot] = index;
                    ++slot;
                }
            }
            stream2.close();
        } catch (Exception ex) {
        }
    }

    private static void resetForPack(int pack) {
        currentPack = (byte) pack;
        animTick2 = 0;
        for (int i = 0; i < 16; i++) {
            pageIds[i] = -1;
        }
        for (int i = 0; i < 1; i++) {
            // When no pack has been loaded yet (-1), nothing is loaded here. pageIds are cleared
            // first so marker strings register again from slot 0.
            if (packHeader[0] != -1) {
                loadPack(0);
            }
        }
        // Cached layouts and expansions may refer to the previous pack's strings.
        for (int i = 0; i < 5; i++) {
            layoutCache[i] = null;
        }
        if (expandedPages != null) {
            for (int i = 0; i < 16; i++) {
                expandedPages[i] = null;
            }
        }
        if (gridCells != null) {
            for (int i = 0; i < 16; i++) {
                gridCells[i] = null;
            }
        }
    }

    private static boolean packExists(int pack, int index) {
        boolean found;
        try {
            DataInputStream stream = openResource(new StringBuffer().append("PACK").append(pack).append("_").append(0).toString());
            found = true;
            stream.close();
        } catch (Exception ex) {
            found = false;
        }
        return found;
    }

    private static void loadPack(int requested) {
        if (packHeader[0] == currentPack) {
            return;
        }
        try {
            DataInputStream stream = openResource(new StringBuffer().append("PACK").append(currentPack).append("_").append(0).toString());
            short firstId = 0;
            short count = 0;
            try {
                // If the header read fails, count stays 0 and the pack is still marked loaded.
                firstId = stream.readShort();
                count = stream.readShort();
            } catch (Exception ex) {
            }
            packHeader[1] = firstId;
            packHeader[2] = count;
            for (int k = 0; k < count; k++) {
                int id = firstId + k;
                blockSlots[id] = readShortArray(stream);
                int hasMarker = 0;
                for (int m = 0; m < blockSlots[id].length; m++) {
                    if ((blockSlots[id][m] & 0xff) == 255) {
                        hasMarker = 1;
                        break;
                    }
                }
                // Strings with label references are kept apart and expanded on demand
                if (hasMarker != 0) {
                    int slot = -1;
                    for (int s = 0; s < animTick2; s++) {
                        if (pageIds[s] == id) {
                            slot = s;
                        }
                    }
                    if (slot == -1) {
                        pageData[animTick2] = blockSlots[id];
                        pageIds[animTick2++] = (short) id;
                    } else {
                        pageData[slot] = blockSlots[id];
                        pageIds[slot] = (short) id;
                    }
                    blockSlots[id] = null;
                }
            }
            stream.close();
            System.gc();
            // The pack id is recorded only after a successful read, so a failed open is retried on
            // the next call.
            packHeader[0] = (short) currentPack;
            if (!canAutoPause) {
                canAutoPause = true;
            }
        } catch (Exception ex) {

        }
    }

    public static void drawText(Graphics graphics, short[] codes, int x, int y, int flags) {
        drawAligned(graphics, codes, 0, codes.length - 1, x, y, flags);
    }

    public static void drawStringById(Graphics graphics, int pageId, int x, int y, int flags) {
        short[] codes = getPageData(pageId);
        drawAligned(graphics, codes, 0, codes.length - 1, x, y, flags);
    }

    private static void drawAligned(Graphics graphics, short[] codes, int from, int to, int x, int y, int flags) {
        int left = x;
        int adjFlags = flags;
        // Alignment uses the widest line of the whole text, so every line shares one left edge.
        // The bits are cleared so drawSegment does not shift again.
        if ((flags & 1) != 0) {
            left -= measureRange(codes, 0, to) >> 1;
            adjFlags &= ~1;
        } else if ((flags & 8) != 0) {
            left -= measureRange(codes, 0, to);
            adjFlags &= ~8;
        }
        drawSegment(graphics, codes, left, y, 0, to, adjFlags | 0x10);
    }

    private static boolean drawPageSliceById(Graphics graphics, int pageId, int x, int y, int width, int height, int firstLine, int flags) {
        return drawLayoutLines(graphics, getPageData(pageId), getPageLayout(pageId, width), x, y, width, height, firstLine, flags);
    }

    public static boolean drawPageSliceLayout(Graphics graphics, short[] codes, int x, int y, int width, int height, int firstLine, int flags) {
        return drawLayoutLines(graphics, codes, buildLayout(codes, width), x, y, width, height, firstLine, flags);
    }

    private static boolean drawLayoutLines(Graphics graphics, short[] codes, short[] layout, int x, int y, int width, int height, int firstLine, int flags) {
        int lineCount = (layout.length - 4) / 2;
        if (firstLine >= lineCount) {
            return true;
        }
        int lineH = lineHeight2;
        int segStart = 0;
        if ((flags & 2) != 0) {
            int half;
            if ((half = (height - lineCount * lineH) / 2) > 0) {
                y += half;
            } else {
                // If the text is taller than the box, only the leftover part of a line height is
                // split above and below.
                y += (height % lineH) / 2;
            }
        }
        if ((flags & 0x20) != 0) {
            int spare;
            if ((spare = height - lineCount * lineH) > 0) {
                y += spare;
            } else {
                if ((firstLine = lineCount - height % lineH) < 0) {
                    firstLine = 0;
                }
            }
        }
        int centerFlag = 0;
        int rightFlag = 0;
        if ((flags & 1) != 0) {
            x += width >> 1;
            centerFlag = 1;
        } else if ((flags & 8) != 0) {
            x += width;
            rightFlag = 1;
        }
        int limitY = height + (y - lineH);
        if (firstLine != 0) {
            // Drawing resumes one past the end of the line before firstLine.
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
            // Each line is aligned by its own width. Flag value 20 carries none of the bits
            // drawSegment tests, so positions are used as given.
            drawSegment(graphics, codes, x - shift, y, segStart, layout[entry], 20);
            // This returns false when lines remain that would fall below the box, so the caller
            // can page on from there.
            if ((y += lineH) > limitY && line < lineCount - 1) {
                return false;
            } else {
                segStart = layout[entry] + 1;
            }
        }
        return true;
    }

    private static short[] getPageData(int pageId) {
        // Strings with no label reference stay in blockSlots. Any other id must be registered in a
        // page slot; otherwise findPageSlot gives -1 and the index fails.
        if (blockSlots[pageId] == null) {
            int slot = findPageSlot(pageId);
            if (expandedPages[slot] == null) {
                short[][] expanded = expandedPages;
                short[] raw;
                int length = (raw = pageData[slot]).length;
                // In the first pass, each 255 pair (marker plus label id) is replaced by the
                // label's length, which gives the exact merged size.
                for (int i = 0; i < raw.length; i++) {
                    if ((raw[i] & 0xff) == 255) {
                        length -= 2;
                        short gridId = raw[++i];
                        if (gridCells[gridId] == null) {
                            gridCells[gridId] = buildLabel(gridId);
                        }
                        length += gridCells[gridId].length;
                    }
                }
                int out = 0;
                short[] merged = new short[length];
                for (int i = 0; i < raw.length; i++) {
                    if ((raw[i] & 0xff) == 255) {
                        i++;
                        for (int j = 0; j < gridCells[raw[i]].length; j++) {
                            merged[out++] = gridCells[raw[i]][j];
                        }
                    } else {
                        merged[out++] = raw[i];
                    }
                }
                expanded[slot] = merged;
                // Cached layouts hold indices into the old expansion, so the one for this page is
                // dropped. If the page has no cached layout, the slot is -1 and evictLayout
                // ignores it.
                evictLayout(findLayoutSlot(pageIds[slot], false));
            }
            return expandedPages[slot];
        }
        return blockSlots[pageId];
    }

    /**
     * A code is the character's index in charBuffer, and '\n' becomes 254. Any character not in
     * charBuffer makes the whole result null.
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

    public static int getMenuWidth(final int menuId) {
        return measureLine(getPageData(125));
    }

    private static int getStringKey(int index) {
        // The index counts only keys whose pack exists. It maps to that key's position in resource
        // "I".
        return stringKeys[stringIds[index]];
    }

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
            if (store.getNextRecordID() == 1) {
                RecordStore copy = store;
                try {
                    for (int i = 0; i < 1; i++) {
                        copy.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        return store;
    }

    private static ByteArrayInputStream loadSaveStream(int slot) {
        ByteArrayInputStream stream = null;
        if (saveDisabled) {
            return null;
        }
        RecordStore store = openRecordStore("save");
        try {
            byte[] record;
            // A record with no data reads as null, so a fresh save gives a null stream.
            if ((record = store.getRecord(1)) != null) {
                stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return stream;
    }
}
