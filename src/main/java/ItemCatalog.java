/*
 * Plays one puzzle level: a board of cells read from a level record and a tray of rectangular
 * pieces to fit onto it. setLevel must run first, because it builds the board masks, outline and
 * piece arrays that every other instance method reads. advance turns keys into queued events and
 * glides the held piece toward the cursor. dispatch moves the cursor and drops or takes back
 * pieces, and when the board is full it records the solution in the profile arrays of GameCanvas.
 * The static helpers read any level's record without touching a game.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The levels read by GameCanvas.loadLevelBank, and the game of one level.
 *
 * A level record holds: [0] the piece count n, [1] flags, [2] the pair index L (0), [3 + 2L] the
 * board's columns - 1 and [4 + 2L] its rows, each in both nibbles, [5] the solution count V, then
 * one two-byte column mask per board row, then V solutions of n pieces as (type, cell) byte
 * pairs, cell = row * 12 + column.
 */
public final class ItemCatalog extends CursorAnimator {

    /**
     * This is the index of the first row mask, since the six header bytes come first.
     */
    private static final int HEADER = 6;

    private int step;
    private int cellSize;
    private int level;
    private int columns;
    private int rows;
    private int[] rowMasks;
    /**
     * Holds the board's border as a chain of runs, rebuilt by setLevel.
     */
    private SpriteNode outline;
    private int pieceCount;
    private int[] pieceType;
    /**
     * A placed piece keeps its top-left cell here; -1 in both arrays means the piece is in the
     * tray.
     */
    private int[] pieceColumn;
    private int[] pieceRow;
    private int[] palette;
    /**
     * Holds the index of the piece that follows the cursor, or -1 when none is held.
     */
    private int held;
    /**
     * This is the pixel position of the board's top-left cell.
     */
    private int boardX;
    private int boardY;

    /**
     * Leaves step and cellSize at zero; the static helpers and outlineOf do not use them.
     */
    public ItemCatalog() {
    }

    // The game of one level: the cursor moves step cells a key, and cells are cellSize pixels,
    // the size of frame 1 of the piece sprites.
    public ItemCatalog(int keyStep, int size) {
        step = keyStep;
        cellSize = size;
    }

    public static int variantCount(int level) {
        return GameCanvas.levelData[level][5];
    }

    public static int sizeOf(int level) {
        return variantCount(level);
    }

    /**
     * [0] the solution count, [1] twice the piece count, then each solution's block of [1]
     * entries: its pieces as type << 16 | cell, then the same pieces again.
     */
    public static int[] piecesOf(int level) {
        char[] record = GameCanvas.levelData[level];
        int count = record[0];
        int variants = record[5];
        // For example, 3 pieces and 2 solutions give 2 + 2 * 2 * 3 = 14 slots.
        int[] slots = new int[2 + variants * 2 * count];
        slots[0] = variants;
        slots[1] = 2 * count;
        // Solutions start after the header and two mask bytes per row, so a board of 4 rows puts
        // them at 6 + 8 = 14.
        int pos = HEADER + 2 * (record[4] >> 4);
        for (int v = 0; v < variants; v++) {
            for (int p = 0; p < count; p++) {
                // The type goes in the high 16 bits and the cell in the low 16: type 2 at cell 27
                // packs to 2 << 16 | 27 = 131099.
                int packed = record[pos + 2 * (v * count + p)] << 16 | record[pos + 2 * (v * count + p) + 1];
                slots[2 + v * 2 * count + p] = packed;
                slots[2 + v * 2 * count + count + p] = packed;
            }
        }
        return slots;
    }

    public SpriteNode outlineOf(int level) {
        return outline(GameCanvas.levelData[level]);
    }

    private static boolean inside(char[] record, int column, int row) {
        int rows = record[4] >> 4;
        // Cells beyond the bounds, including column or row -1 asked for by outline, count as
        // outside, so edges on the border need no special case.
        if (column < 0 || row < 0 || column > (record[3] >> 4) || row >= rows) {
            return false;
        }
        int mask = record[HEADER + 2 * row] << 8 | record[HEADER + 2 * row + 1];
        // Bit c of a row's mask marks column c as a board cell; mask 0b101 holds columns 0 and 2.
        return (mask >> column & 1) != 0;
    }

    // The edges between board cells and the outside, as a chain of straight runs.
    private static SpriteNode outline(char[] record) {
        int columns = (record[3] >> 4) + 1;
        int rows = record[4] >> 4;
        SpriteNode first = null;
        SpriteNode last = null;
        // Pass 0 scans horizontal grid lines between row line - 1 and row line, and pass 1
        // vertical lines between columns. Each pass runs one line past the last row or column so
        // that the far border is found.
        for (int pass = 0; pass < 2; pass++) {
            boolean vertical = pass == 1;
            int lines = vertical ? columns : rows;
            int length = vertical ? rows : columns;
            for (int line = 0; line <= lines; line++) {
                int start = -1;
                // i runs to length inclusive, so a run that reaches the last cell is closed by the
                // forced false edge at i == length.
                for (int i = 0; i <= length; i++) {
                    boolean edge = i < length && (vertical
                            ? inside(record, line - 1, i) != inside(record, line, i)
                            : inside(record, i, line - 1) != inside(record, i, line));
                    if (edge && start < 0) {
                        start = i;
                    } else if (!edge && start >= 0) {
                        SpriteNode node = new SpriteNode();
                        node.vertical = vertical;
                        node.x = vertical ? line : start;
                        node.y = vertical ? start : line;
                        node.size = i - start;
                        if (first == null) {
                            first = node;
                        } else {
                            last.next = node;
                        }
                        last = node;
                        start = -1;
                    }
                }
            }
        }
        return first;
    }

    public void setLevel(int index) {
        level = index;
        char[] record = GameCanvas.levelData[level];
        columns = (record[3] >> 4) + 1;
        rows = record[4] >> 4;
        rowMasks = new int[rows];
        for (int r = 0; r < rows; r++) {
            rowMasks[r] = record[HEADER + 2 * r] << 8 | record[HEADER + 2 * r + 1];
        }
        outline = outline(record);
        pieceCount = GameCanvas.getPieceCount(level);
        pieceType = new int[pieceCount];
        pieceColumn = new int[pieceCount];
        pieceRow = new int[pieceCount];
        palette = new int[pieceCount];
        for (int p = 0; p < pieceCount; p++) {
            pieceType[p] = GameCanvas.getPieceType(level, p);
            // Every piece starts in the tray.
            pieceColumn[p] = -1;
            pieceRow[p] = -1;
            // The palette depends on the piece's type and its index modulo 8, so two pieces of one
            // type differ in colour unless their indices are eight apart.
            palette[p] = FrameTable.palettes[pieceType[p]][p % 8];
        }
        // The first piece starts held, at the top-left cell.
        held = 0;
        cursorCol = 0;
        cursorRow = 0;
        // The board is centred in the part of the screen left of the piece tray.
        boardX = (GameCanvas.screenWidth - 100 - columns * cellSize) / 2;
        boardY = (GameCanvas.screenHeight - rows * cellSize) / 2;
        // The glide starts at the board corner, where the cursor is. A 320-pixel screen, 6 columns
        // and 20-pixel cells put it at x = (320 - 100 - 120) / 2 = 50.
        setPosition(boardX, boardY);
    }

    public void setPhase(int phase) {
        // Phase 0 starts play. Any other phase marks the level finished, which stops the clock and
        // makes advance wait only for the continue key.
        ready = phase == 0;
        finished = phase != 0;
    }

    public void shift(int step) {
        // Every piece moves by the same step; a step of 8 takes colour c from palette c to c + 8,
        // matching the layout of FrameTable.
        for (int p = 0; p < pieceCount; p++) {
            palette[p] += step;
        }
    }

    /**
     * Width and height come from the piece's type, so every piece is a solid rectangle of cells.
     */
    private int width(int piece) {
        return PieceData.styles[pieceType[piece]][0];
    }

    private int height(int piece) {
        return PieceData.styles[pieceType[piece]][1];
    }

    private boolean onBoard(int column, int row) {
        // Bounds are checked before the mask, so rowMasks is never read out of range.
        return column >= 0 && row >= 0 && column < columns && row < rows && (rowMasks[row] >> column & 1) != 0;
    }

    // The placed piece covering a cell, or -1.
    private int pieceAt(int column, int row) {
        // Scans every placed piece's rectangle. Pieces never overlap, because fits refuses any
        // cell that pieceAt reports as taken.
        for (int p = 0; p < pieceCount; p++) {
            if (pieceColumn[p] >= 0 && column >= pieceColumn[p] && column < pieceColumn[p] + width(p)
                    && row >= pieceRow[p] && row < pieceRow[p] + height(p)) {
                return p;
            }
        }
        return -1;
    }

    // A piece drops only where every one of its cells is a free board cell.
    private boolean fits(int piece, int column, int row) {
        // Checks each cell the piece would cover; one cell off the board or already taken stops
        // the drop.
        for (int r = row; r < row + height(piece); r++) {
            for (int c = column; c < column + width(piece); c++) {
                if (!onBoard(c, r) || pieceAt(c, r) >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean covered() {
        // Only board cells are checked, so cells missing from the mask need no piece.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (onBoard(c, r) && pieceAt(c, r) < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // The next piece still in the tray after from, or -1 when all are placed.
    private int nextInTray(int from) {
        // Walks round the tray from the piece after from, skipping the held one: with 4 pieces and
        // from 2 it tries 3, 0, 1 and 2. When from is -1, piece 0 is tried first.
        for (int k = 1; k <= pieceCount; k++) {
            int p = (from + k) % pieceCount;
            if (pieceColumn[p] < 0 && p != held) {
                return p;
            }
        }
        return -1;
    }

    // The solution whose pieces stand where the placed ones do, counted from 1.
    private int variantFound() {
        int[] slots = piecesOf(level);
        // A solution matches when every placed piece finds an entry of its own type at its own
        // cell, so two pieces of one type may swap places.
        for (int v = 0; v < slots[0]; v++) {
            boolean same = true;
            for (int p = 0; p < pieceCount && same; p++) {
                // Cells are numbered 12 to a row, so row 2, column 3 is cell 27.
                int cell = pieceRow[p] * 12 + pieceColumn[p];
                same = false;
                for (int k = 0; k < pieceCount; k++) {
                    int packed = slots[2 + v * slots[1] + k];
                    if (packed >> 16 == pieceType[p] && (packed & 0xffff) == cell) {
                        same = true;
                    }
                }
            }
            if (same) {
                // Counting from 1 keeps bit 0 of levelProgress free as the unlock flag used by
                // solved. When no solution matches, 1 is returned.
                return v + 1;
            }
        }
        return 1;
    }

    public void advance(long millis) {
        if (!finished) {
            // The profile's play time grows only while the level is unsolved.
            GameCanvas.playTimes[GameCanvas.currentProfile] += millis;
        }
        if (ready) {
            if (finished) {
                if (GameCanvas.isKeyPressed(20512L, 20512L)) {
                    post(new Event(Event.CONTINUE, 0, 0));
                }
            } else if (GameCanvas.isKeyPressed(131076L, 131136L)) {
                post(new Event(Event.MOVE, 0, -step));
            } else if (GameCanvas.isKeyPressed(262400L, 262160L)) {
                post(new Event(Event.MOVE, 0, step));
            } else if (GameCanvas.isKeyPressed(32784L, 32772L)) {
                post(new Event(Event.MOVE, -step, 0));
            } else if (GameCanvas.isKeyPressed(65600L, 65792L)) {
                post(new Event(Event.MOVE, step, 0));
            } else if (GameCanvas.isKeyPressed(20512L, 20512L)) {
                post(new Event(Event.DROP, 0, 0));
            } else if (GameCanvas.isKeyPressed(3072L, 3072L)) {
                post(new Event(Event.NEXT_PIECE, 0, 0));
            }
            if (GameCanvas.isKeyPressed(8192L, 8192L)) {
                post(new Event(Event.PAUSE, 0, 0));
            }
        }
        // The held piece glides half way to the cursor every 50 ms.
        int targetX = boardX + cursorCol * cellSize;
        int targetY = boardY + cursorRow * cellSize;
        // Each started 50 ms step halves the gap once: a gap of 40 pixels over 100 ms becomes 20,
        // then 10. A time of 0 ms moves nothing.
        for (long t = 0; t < millis; t += 50) {
            positionX += (targetX - positionX) / 2;
            positionY += (targetY - positionY) / 2;
        }
        // Integer halving stalls at a gap of 1, so a gap under 2 pixels on both axes snaps
        // straight to the target.
        if (targetX - positionX < 2 && positionX - targetX < 2 && targetY - positionY < 2 && positionY - targetY < 2) {
            setPosition(targetX, targetY);
        }
    }

    public void dispatch(Event event) {
        switch (event.type) {
            case Event.MOVE: {
                // The cursor is the held piece's top-left cell, so it is kept where the whole
                // piece fits the board's box: with 6 columns and a piece 2 wide, that is columns 0
                // to 4. With nothing held, the cursor moves as a 1 by 1 piece.
                int maxColumn = columns - (held >= 0 ? width(held) : 1);
                int maxRow = rows - (held >= 0 ? height(held) : 1);
                cursorCol += event.dx;
                cursorCol = cursorCol > maxColumn ? maxColumn : cursorCol;
                cursorCol = cursorCol < 0 ? 0 : cursorCol;
                cursorRow += event.dy;
                cursorRow = cursorRow > maxRow ? maxRow : cursorRow;
                cursorRow = cursorRow < 0 ? 0 : cursorRow;
                break;
            }
            case Event.DROP: {
                // A drop needs a held piece on free board cells; otherwise the key takes back a
                // placed piece instead.
                if (held >= 0 && fits(held, cursorCol, cursorRow)) {
                    pieceColumn[held] = cursorCol;
                    pieceRow[held] = cursorRow;
                    status = 1;
                    // The next tray piece after the dropped one becomes held, and moveIntoBoard
                    // pulls the cursor in so that this piece fits.
                    held = nextInTray(held);
                    if (held < 0 && covered()) {
                        // SOLVED is queued rather than handled here, and solved runs when that
                        // event is dispatched.
                        post(new Event(Event.SOLVED, 0, 0));
                    } else if (held >= 0) {
                        moveIntoBoard();
                    }
                } else {
                    // A placed piece under the cursor is taken back; the held one returns to the
                    // tray.
                    int taken = pieceAt(cursorCol, cursorRow);
                    if (taken >= 0) {
                        // The cursor jumps to the taken piece's corner, so dropping again at once
                        // puts the piece back where it was.
                        cursorCol = pieceColumn[taken];
                        cursorRow = pieceRow[taken];
                        pieceColumn[taken] = -1;
                        pieceRow[taken] = -1;
                        held = taken;
                    }
                }
                break;
            }
            case Event.NEXT_PIECE: {
                // The piece held before has no board cell, so it goes back to the tray when the
                // next one is taken.
                int next = nextInTray(held);
                if (next >= 0) {
                    held = next;
                    moveIntoBoard();
                }
                break;
            }
            case Event.PAUSE:
                GameCanvas.showMenu(16, true);
                break;
            case Event.SOLVED:
                solved();
                break;
            case Event.CONTINUE:
                GameCanvas.advanceSelection();
                break;
        }
    }

    private void moveIntoBoard() {
        // Clamps the cursor so the newly held piece lies in the board's box. A piece wider than
        // the board ends at column 0, because the lower clamp runs last.
        if (cursorCol > columns - width(held)) {
            cursorCol = columns - width(held);
        }
        if (cursorCol < 0) {
            cursorCol = 0;
        }
        if (cursorRow > rows - height(held)) {
            cursorRow = rows - height(held);
        }
        if (cursorRow < 0) {
            cursorRow = 0;
        }
    }

    private void solved() {
        int slot = GameCanvas.currentProfile;
        // Bit 0 of a level's progress means unlocked and bit v means solution v was found, so a
        // value of 0 or 1 means no solution yet.
        long times = GameCanvas.levelProgress[slot][level];
        int variant = variantFound();
        if (times <= 1L) {
            // The first solution of a level counts the level as solved.
            GameCanvas.levelsSolved[slot]++;
        }
        if ((times >> variant & 1L) == 0L) {
            // A solution not found before adds to the count and gives 10 points.
            GameCanvas.solutionsFound[slot]++;
            GameCanvas.bestScores[slot] += 10;
        }
        // An unlocked level (1) solved by solution 2 becomes 1 | 1 << 2 = 5.
        GameCanvas.levelProgress[slot][level] = times | 1L << variant;
        // A level's score is its best time in seconds, at most 255.
        long time = elapsedTime / 1000L;
        // Clamping to 1..255 keeps a stored 0 meaning no score yet: 0.4 s scores 1, and 300 s
        // scores 255.
        int seconds = time < 1L ? 1 : time > 255L ? 255 : (int) time;
        if (GameCanvas.levelScores[slot][level] == 0 || seconds < GameCanvas.levelScores[slot][level]) {
            GameCanvas.levelScores[slot][level] = seconds;
        }
        // Unlocks the first locked level of the current world after this one, wrapping round: with
        // start 10, size 5 and level 13, it tries 14, then 10, 11 and 12.
        int start = GameCanvas.groupStart[GameCanvas.currentWorld];
        int size = GameCanvas.groupSize[GameCanvas.currentWorld];
        for (int k = 1; k < size; k++) {
            int next = start + (level - start + k) % size;
            if (GameCanvas.levelProgress[slot][next] == 0L) {
                GameCanvas.levelProgress[slot][next] = 1L;
                break;
            }
        }
        // The world is complete once every one of its levels has at least one solution.
        complete = true;
        for (int k = 0; k < size; k++) {
            if (GameCanvas.levelProgress[slot][start + k] <= 1L) {
                complete = false;
            }
        }
        status = 2;
        finished = true;
        // Saving comes after every counter has changed, so the saved data holds the whole result.
        GameCanvas.saveProgress();
    }

    public void draw(Graphics graphics) {
        // Board cells are filled first, then the outline goes over them, then the pieces, and last
        // the held piece and the cursor box on top.
        int light = GameCanvas.theme == 0 ? 16777215 : 3099203;
        graphics.setColor(light);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (onBoard(c, r)) {
                    graphics.fillRect(boardX + c * cellSize, boardY + r * cellSize, cellSize, cellSize);
                }
            }
        }
        for (SpriteNode node = outline; node != null; node = node.next) {
            if (node.vertical) {
                GameCanvas.drawVerticalEdge(graphics, boardX + node.x * cellSize, boardY + node.y * cellSize, node.size * cellSize);
            } else {
                GameCanvas.drawHorizontalEdge(graphics, boardX + node.x * cellSize, boardY + node.y * cellSize, node.size * cellSize);
            }
        }
        int trayY = 30;
        for (int p = 0; p < pieceCount; p++) {
            // Sprites are shared per type, so the palette is set again before each piece is drawn.
            Sprite sprite = GameCanvas.sprites[47 + pieceType[p]];
            sprite.palette = palette[p];
            if (pieceColumn[p] >= 0) {
                sprite.drawFrame(graphics, 1, boardX + pieceColumn[p] * cellSize, boardY + pieceRow[p] * cellSize, 0, false);
            } else if (p != held) {
                // The tray shows the pieces still to place, small, down the right side.
                sprite.drawFrame(graphics, 0, GameCanvas.screenWidth - 90, trayY, 0, false);
                // Tray pieces stack down the side: a piece 2 cells high moves the next one 16
                // pixels down.
                trayY += height(p) * 6 + 4;
            }
        }
        if (held >= 0 && !finished) {
            Sprite sprite = GameCanvas.sprites[47 + pieceType[held]];
            sprite.palette = palette[held];
            // The held piece is drawn at its gliding position, not at the cursor cell.
            sprite.drawFrame(graphics, 1, positionX, positionY, 0, false);
            // The box colour shows whether a drop at the cursor would succeed.
            graphics.setColor(fits(held, cursorCol, cursorRow) ? 40960 : 13631488);
            // MIDP drawRect covers width + 1 pixels, hence the - 1, so the box spans exactly the
            // piece's cells.
            graphics.drawRect(boardX + cursorCol * cellSize, boardY + cursorRow * cellSize, width(held) * cellSize - 1, height(held) * cellSize - 1);
        }
    }
}
