/**
 * The palette of each piece sprite (47 to 74) per colour: row = sprite - 47, column = colour.
 * Colours 0 to 7 use palettes 0 to 7 in the day theme and 8 to 15 in the night theme.
 */
public final class FrameTable {

    public static int[][] palettes = new int[28][8];

    static {
        reset();
    }

    /**
     * Runs from the static block, so the theme at class load sets the first values; with theme 1,
     * colour 3 maps to palette 11.
     */
    public static void reset() {
        for (int r = 0; r < 28; r++) {
            for (int c = 0; c < 8; c++) {
                palettes[r][c] = c + 8 * GameCanvas.theme;
            }
        }
    }
}
