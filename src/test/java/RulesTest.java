/*
 * Calls GameCanvas's private static helpers by reflection with made-up arguments, and reads the
 * main menu cursor after key presses. The game is started to main menu 3 first, because
 * truncateText takes its label from the loaded texts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on: the history stack, the cursor of a menu, the name keyboard's grid
 * and the shortened profile label.
 */
public class RulesTest {

    static final Class[] INT_INT = {int.class, int.class};

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startToMainMenu();
    }

    static int call(String name, int a, int b) throws Exception {
        // Boxes the two ints; the lookup uses int.class for both.
        return ((Number) GameHarness.call(name, INT_INT, new Object[] {new Integer(a), new Integer(b)})).intValue();
    }

    @Test
    public void theHistoryKeepsFourAndGivesMenu3WhenEmpty() throws Exception {
        // -1 marks an empty slot. After pushing 5 and 6, pops return 6, then 5, then 3 once the
        // history is empty.
        int[] history = {-1, -1, -1, -1};
        Class[] push = {int.class, int[].class};
        Class[] pop = {int[].class};
        GameHarness.call("pushHistory", push, new Object[] {new Integer(5), history});
        GameHarness.call("pushHistory", push, new Object[] {new Integer(6), history});
        assertEquals(6, ((Integer) GameHarness.call("popHistory", pop, new Object[] {history})).intValue());
        assertEquals(5, ((Integer) GameHarness.call("popHistory", pop, new Object[] {history})).intValue());
        assertEquals(3, ((Integer) GameHarness.call("popHistory", pop, new Object[] {history})).intValue());
        // a fifth push drops the oldest
        for (int menu = 5; menu <= 9; menu++) {
            GameHarness.call("pushHistory", push, new Object[] {new Integer(menu), history});
        }
        // Five pushes into four slots drop 5, the oldest, leaving 6 at index 3.
        assertEquals(6, history[3]);
    }

    @Test
    public void theMenuCursorWraps() throws Exception {
        // the main menu: 2 play, 3 more games (371), 4 options, 5 statistics, 6 help
        GameHarness.press(GameHarness.UP);
        // The cursor opens on entry 2, so UP wraps to the last entry, 6, and DOWN wraps back to 2.
        assertEquals(6, GameHarness.getInt("menuCursor"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(2, GameHarness.getInt("menuCursor"));
    }

    @Test
    public void keyboardCellsMapToTiles() throws Exception {
        // Arguments are column then row; tile 29 sits on two cells, (8, 2) and (9, 3).
        assertEquals(7, call("tileAt", 7, 0));
        assertEquals(26, call("tileAt", 1, 2));
        assertEquals(21, call("tileAt", 3, 2));
        assertEquals(29, call("tileAt", 8, 2));
        assertEquals(27, call("tileAt", 0, 3));
        assertEquals(28, call("tileAt", 5, 3));
        assertEquals(29, call("tileAt", 9, 3));
    }

    @Test
    public void aLongProfileNameIsCutToFit() throws Exception {
        Class[] types = {String.class, int.class, String.class, int.class};
        // A limit of 3 on the six-letter name keeps "abc" and adds "..."; a limit of 8 keeps all
        // six letters. "Profile" comes from the texts, not from the arguments.
        assertEquals("Profile: abc...", GameHarness.call("truncateText", types,
                new Object[] {": ", new Integer(66), "abcdef", new Integer(3)}));
        assertEquals("Profile: abcdef", GameHarness.call("truncateText", types,
                new Object[] {": ", new Integer(66), "abcdef", new Integer(8)}));
    }
}
