/*
 * Fills a table of piece sizes and anchors for 28 types at class load, cycling through nine
 * rectangle shapes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Piece shapes by type (sprite 47 + type): columns 0 and 1 give the width and height in cells,
 * columns 2 to 7 the anchor each of six pieces of that type is drawn with.
 */
public final class PieceData {

    private static final int[][] SHAPES = {{1, 2}, {2, 1}, {1, 3}, {3, 1}, {2, 2}, {1, 4}, {4, 1}, {2, 3}, {3, 2}};

    public static final int[][] styles = new int[28][8];

    static {
        for (int type = 0; type < 28; type++) {
            // Types repeat the shapes every nine, so type 10 takes SHAPES[1], which is 2 wide by 1
            // high.
            styles[type][0] = SHAPES[type % SHAPES.length][0];
            styles[type][1] = SHAPES[type % SHAPES.length][1];
            for (int c = 2; c < 8; c++) {
                styles[type][c] = Graphics.TOP | Graphics.LEFT;
            }
        }
    }
}
