/*
 * Checks drawing against a running game, started once at the main menu by GameHarness: theme
 * colours on screen, text layout, encoding, measuring and resource reading. Private members are
 * reached through the harness by name. Tests that measure text freeze the font metrics with
 * holdFonts and release them afterwards, because paints switch fonts between calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The drawing classes and resources: font, texts, sprites and images as the screens use them.
 */
public class DrawingTest {

    /**
     * Parameter list for harness calls that take one int.
     */
    static final Class[] INT = {int.class};

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        GameHarness.startToMainMenu();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so tests compare plain RGB values.
        return rgb[0] & 0xffffff;
    }

    static boolean shows(Image image, int color) {
        // Scans the whole 320 by 240 screen and stops at the first matching pixel.
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                if (pixel(image, x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theMenuIsDrawnInTheColoursOfTheTheme() throws Exception {
        Image day = GameHarness.screen();
        assertEquals(0xEFEADA, pixel(day, 1, 100));
        assertTrue(shows(day, 0x303030));
        // options, theme: the animated switch to night
        GameHarness.choose(4);
        GameHarness.waitForMenu(5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(5);
        Image night = GameHarness.screen();
        assertEquals(0x1D302B, pixel(night, 1, 100));
        assertTrue(shows(night, 0xE0E0E0));
        // After the switch, the day text colour must be gone from the whole screen, not just
        // changed at one pixel.
        assertTrue(!shows(night, 0x303030));
        // the images of the old theme were dropped, to be made again when drawn
        assertNull(GameCanvas.sprites[14].image.entries[0]);
        // A second switch brings the day colour back at the same pixel.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(5);
        assertEquals(0xEFEADA, pixel(GameHarness.screen(), 1, 100));
    }

    // Font metrics are switched by every paint; the save error screen is drawn without them, so
    // it holds them still while a test measures.
    static void holdFonts(boolean hold) throws Exception {
        GameHarness.set("errorCode", new Byte((byte) (hold ? 2 : 0)));
        // Waits for the paint loop to pick up the code, then selects font 0 for measuring.
        Thread.sleep(200);
        GameCanvas.setCurrentFont(0);
    }

    @Test
    public void textsLayOutIntoLinesThatFitAndBreakAtSpacesAndNewLines() throws Exception {
        holdFonts(true);
        short[] help = (short[]) GameHarness.call("getPageData", INT, new Object[] {new Integer(114)});
        short[] layout = (short[]) GameHarness.call("buildLayout", new Class[] {short[].class, int.class},
                new Object[] {help, new Integer(150)});
        int lines = GameCanvas.lineCount(help, 150);
        // A layout holds 4 leading entries, then an end index and a width for each line, so 20
        // entries mean 8 lines.
        assertEquals((layout.length - 4) / 2, lines);
        assertTrue(lines > 3);
        for (int line = 0; line < lines; line++) {
            // No line may be wider than the 150-pixel limit.
            assertTrue(layout[5 + 2 * line] <= 150);
            int end = layout[4 + 2 * line];
            // codes are kept as signed bytes
            assertTrue(end == help.length - 1 || help[end] == 0 || (help[end] & 0xff) == 254);
        }
        holdFonts(false);
    }

    static int[] drawn(String text, int flags) throws Exception {
        Image image = Image.createImage(320, 240);
        int lineHeight = GameHarness.getInt("fontHeight");
        // The box is two lines high, so taller text has to be cut down to two lines.
        GameCanvas.drawPageSliceLayout(image.getGraphics(), GameCanvas.encodeString(text), 0, 0, 200, 2 * lineHeight, 0, flags);
        return GameHarness.pixels(image);
    }

    @Test
    public void bottomAlignedTextTallerThanItsBoxShowsItsLastLines() throws Exception {
        holdFonts(true);
        // Flag 0x20 aligns to the bottom: of five lines only the last two show, pixel for pixel
        // the same as the two-line text drawn plainly.
        assertArrayEquals(drawn("abcde\nabcdef", 0), drawn("ab\nabc\nabcd\nabcde\nabcdef", 0x20));
        holdFonts(false);
    }

    @Test
    public void encodingMapsCharactersToTheCharMap() throws Exception {
        char[] map = (char[]) GameHarness.get("charBuffer");
        short[] codes = GameCanvas.encodeString("a\nZ");
        assertEquals('a', map[codes[0]]);
        // A newline encodes as 254, the code at which layout breaks lines.
        assertEquals(254, codes[1]);
        assertEquals('Z', map[codes[2]]);
        // One character missing from the map makes the whole encoding fail with null.
        assertNull(GameCanvas.encodeString("a~"));
    }

    @Test
    public void aLineMeasuresItsAdvancesPlusTheSpacingBetween() throws Exception {
        holdFonts(true);
        byte[] advance = (byte[]) GameHarness.get("charAdvance");
        short[] codes = GameCanvas.encodeString("ab");
        int width = ((Integer) GameHarness.call("measureLine", new Class[] {short[].class}, new Object[] {codes})).intValue();
        // One pixel of spacing goes between characters, and none after the last one.
        assertEquals(advance[codes[0]] + 1 + advance[codes[1]], width);
        holdFonts(false);
    }

    @Test
    public void readResourceReadsEntriesInAnyOrderAndNothingOutsideTheFile() throws Exception {
        GameHarness.call("setResourceTable", new Class[] {String.class, int[].class}, new Object[] {"fn", new int[] {0, 5}});
        byte[] last = (byte[]) GameHarness.call("readResource", INT, new Object[] {new Integer(4)});
        GameHarness.call("readResource", INT, new Object[] {new Integer(1)});
        byte[] again = (byte[]) GameHarness.call("readResource", INT, new Object[] {new Integer(4)});
        // Reading entry 4 again after entry 1 must give the same bytes, so reads do not depend on
        // where the stream was left.
        assertArrayEquals(last, again);
        // Entry 5 lies past the file and gives null.
        assertNull(GameHarness.call("readResource", INT, new Object[] {new Integer(5)}));
        GameHarness.call("releaseStream", new Class[0], new Object[0]);
    }
}
