/*
 * Creates, rejects, chooses, resets and deletes profiles through the name keyboard on screen 60
 * and menus 12, 17, 18 and 19, in one emulator with the tests in name order. The setup stops at
 * title menu 2, where each test begins and most end. key finds a tile's cell by calling the static
 * tileAt over the 10-column grid, then steers the cursor there. type builds on key: it presses
 * tile 27 whenever a letter's case differs from shiftOn. typed reads the name buffer back for the
 * asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Profiles: the name keyboard of screen 60 and the profile menus 12, 17, 18 and 19.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {

    static final Class[] INT_INT = {int.class, int.class};

    @BeforeClass
    public static void openTheProfileMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitForMenu(0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(2);
    }

    static int tileAt(int x, int y) throws Exception {
        // Takes a column and a row and boxes them for the int parameters.
        return ((Integer) GameHarness.call("tileAt", INT_INT, new Object[] {new Integer(x), new Integer(y)})).intValue();
    }

    // Moves the keyboard cursor onto a tile with the arrow keys and presses fire.
    static void key(int tile) throws Exception {
        int cell = 0;
        // Scans the cells row by row from 0 and uses the first cell holding the tile; cell 23, for
        // example, is column 3, row 2.
        while (tileAt(cell % 10, cell / 10) != tile) {
            cell++;
        }
        // Moves rows first, then columns, one press at a time, rereading the cursor each step, for
        // at most 20 steps. If lastTile already equals the tile, as on a repeated letter, fire is
        // pressed where the cursor already is.
        for (int step = 0; step < 20 && GameHarness.getInt("lastTile") != tile; step++) {
            int x = GameHarness.getInt("cursorX");
            int y = GameHarness.getInt("cursorY");
            GameHarness.press(y < cell / 10 ? GameHarness.DOWN : y > cell / 10 ? GameHarness.UP
                    : x < cell % 10 ? GameHarness.RIGHT : GameHarness.LEFT);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    static void type(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean upper = Character.isUpperCase(c);
            // For "Ab": with shift off, A gets tile 27 and then tile 0. b gets another 27 only if
            // shiftOn is still true after A.
            if (upper != ((Boolean) GameHarness.get("shiftOn")).booleanValue()) {
                key(27);
            }
            // Letters a to z map to tiles 0 to 25 and space to 28; no other characters are mapped.
            key(c == ' ' ? 28 : Character.toLowerCase(c) - 'a');
        }
    }

    static String typed() throws Exception {
        // Only the first nameLength bytes count, decoded with the default charset.
        return new String((byte[]) GameHarness.get("nameBuffer"), 0, ((Byte) GameHarness.get("nameLength")).intValue());
    }

    static void openKeyboard(int slot) throws Exception {
        // Slot n is entry 2 + n of menu 12.
        GameHarness.choose(2 + slot);
        GameHarness.waitFor("the keyboard", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("currentScreen") == 60 && GameHarness.getInt("stage") >= 3;
            }
        });
    }

    @Test
    public void a_aNewNameIsTypedSavedAndChosen() throws Exception {
        GameHarness.choose(3);
        GameHarness.waitForMenu(12);
        openKeyboard(0);
        // with an empty name, the back key leaves without a profile
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(12);
        assertEquals(0, GameHarness.getInt("profileCount"));
        openKeyboard(0);
        type("Abx");
        // Tile 26 removes the last character, so "Abx" becomes "Ab" before " c" is typed.
        key(26);
        type(" c");
        assertEquals("Ab c", typed());
        // Tile 29 accepts the name: the profile is saved to slot 0 and chosen, and the menu goes
        // back to 2.
        key(29);
        GameHarness.waitForMenu(2);
        assertEquals("Ab c", ((String[]) GameHarness.get("playerNames"))[0]);
        assertEquals(0, GameCanvas.currentProfile);
        assertEquals(1, GameHarness.getInt("profileCount"));
    }

    @Test
    public void b_aReservedOrTakenNameShowsMessage75UntilBack() throws Exception {
        GameHarness.choose(3);
        GameHarness.waitForMenu(12);
        openKeyboard(1);
        type("Guest");
        key(29);
        // keyboardState 2 marks the refusal; SOFT_RIGHT returns it to 1 and keeps the typed text.
        assertEquals(2, GameHarness.getInt("keyboardState"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameHarness.getInt("keyboardState"));
        for (int i = 0; i < 5; i++) {
            // Five deletes clear "Guest". "Ab c" is then refused as well, since slot 0 already
            // holds it.
            key(26);
        }
        type("Ab c");
        key(29);
        assertEquals(2, GameHarness.getInt("keyboardState"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // the back key leaves the keyboard without a new profile
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(12);
        assertEquals(1, GameHarness.getInt("profileCount"));
    }

    @Test
    public void c_theGuestAndANamedSlotAreChosen() throws Exception {
        // Entry 5 of title menu 2 sets profile 3 without the keyboard.
        GameHarness.choose(5);
        GameHarness.waitForMenu(2);
        assertEquals(3, GameCanvas.currentProfile);
        GameHarness.choose(3);
        GameHarness.waitForMenu(12);
        // Entry 2 of menu 12 picks slot 0, which holds "Ab c".
        GameHarness.choose(2);
        GameHarness.waitForMenu(2);
        assertEquals(0, GameCanvas.currentProfile);
    }

    @Test
    public void d_theChosenProfileIsResetThenDeleted() throws Exception {
        // Set directly, so the reset has progress to clear.
        GameCanvas.levelProgress[0][5] = 3L;
        GameHarness.choose(2);
        GameHarness.waitForMenu(3);
        GameHarness.choose(4);
        GameHarness.waitForMenu(5);
        // Unlike in the pause menu, entry 7 shows in these options and opens menu 17.
        GameHarness.choose(7);
        GameHarness.waitForMenu(17);
        GameHarness.choose(3);
        GameHarness.waitForMenu(19);
        // yes resets, and goes back to the options
        GameHarness.choose(3);
        GameHarness.waitForMenu(5);
        assertEquals(0L, GameCanvas.levelProgress[0][5]);
        // After the reset, level 5 reads 0 and level 3 reads 1.
        assertEquals(1L, GameCanvas.levelProgress[0][3]);
        GameHarness.choose(7);
        GameHarness.waitForMenu(17);
        GameHarness.choose(2);
        GameHarness.waitForMenu(18);
        GameHarness.choose(3);
        GameHarness.waitForMenu(5);
        assertNull(((String[]) GameHarness.get("playerNames"))[0]);
        assertEquals(0, GameHarness.getInt("profileCount"));
        // Deleting the chosen profile clears its name and falls back to profile 3.
        assertEquals(3, GameCanvas.currentProfile);
    }
}
