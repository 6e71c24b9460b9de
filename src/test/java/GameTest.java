/*
 * Plays a level on screen 90 with keys, then pauses, retries and quits it through the pause menu.
 * openTheFirstLevel goes from the main menu through the group list on screen 70 to the browser on
 * screen 80. The tests run in name order on that one session, each starting where the last one
 * stopped: a solves level 0 and moves on to level 1, which b, c and d then use. The static field
 * animator holds the game and is read as ItemCatalog for the cursor and held piece, and as
 * Animator for finished.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game on screen 90, played from the level browser with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void openTheFirstLevel() throws Exception {
        GameHarness.startToMainMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(70);
        GameHarness.press(GameHarness.FIRE);
        // Waiting for stage 3, not just screen 80, keeps startLevel's fire from arriving before
        // the browser takes keys.
        GameHarness.waitForStage(80, 3);
    }

    static void waitForGame() throws Exception {
        GameHarness.waitFor("the game", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Stage above 2 on screen 90 marks the game as ready for keys; checking the screen
                // alone could let keys arrive while its first stages still run.
                return GameHarness.getInt("currentScreen") == 90 && GameHarness.getInt("stage") > 2;
            }
        });
    }

    static ItemCatalog startLevel() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        waitForGame();
        // Read after waitForGame so it is the new level's object; test d shows the field is null
        // outside a game.
        return (ItemCatalog) GameHarness.get("animator");
    }

    // Moves the held piece to where solution 1 of the level has it and presses fire.
    static void place(ItemCatalog game, int level, int piece) throws Exception {
        // Moves columns first, then rows, one press per step of distance. For example, cursor
        // column 1 and target column 4 gives three RIGHT presses, and equal columns give none. The
        // counts are computed once, before the presses.
        GameHarness.press(game.cursorCol < GameCanvas.getPieceColumn(level, piece) ? GameHarness.RIGHT : GameHarness.LEFT,
                Math.abs(game.cursorCol - GameCanvas.getPieceColumn(level, piece)));
        GameHarness.press(game.cursorRow < GameCanvas.getPieceRow(level, piece) ? GameHarness.DOWN : GameHarness.UP,
                Math.abs(game.cursorRow - GameCanvas.getPieceRow(level, piece)));
        GameHarness.press(GameHarness.FIRE);
    }

    // Waits until the game has dispatched the keys and holds the piece.
    static void waitForHeld(final ItemCatalog game, final int piece) throws Exception {
        // held is a private instance field, which the harness's static get cannot read, so it is
        // read here on the given game object.
        final Field field = ItemCatalog.class.getDeclaredField("held");
        field.setAccessible(true);
        GameHarness.waitFor("piece " + piece + " in the hand", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return field.getInt(game) == piece;
            }
        });
    }

    @Test
    public void a_solvingALevelSavesItAndOpensTheNextOne() throws Exception {
        ItemCatalog game = startLevel();
        assertEquals(0, GameCanvas.selectedLevel);
        // fire on the placed piece takes it back into the hand
        place(game, 0, 0);
        // After piece 0 is placed, the hand holds piece 1. Fire on the same cell then takes piece
        // 0 back, so the loop below can start again from piece 0.
        waitForHeld(game, 1);
        GameHarness.press(GameHarness.FIRE);
        waitForHeld(game, 0);
        // Places every piece at its solution 1 cell in order, which solves the level.
        for (int piece = 0; piece < GameCanvas.getPieceCount(0); piece++) {
            place(game, 0, piece);
        }
        GameHarness.waitFor("the solved level", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Animator) GameHarness.get("animator")).finished;
            }
        });
        // Row 3 belongs to the profile in use since the first start. One solve sets level 0 to 3
        // and level 4 to 1, and gives 1 level solved, 1 solution found and a best score of 10.
        assertEquals(3L, GameCanvas.levelProgress[3][0]);
        assertEquals(1L, GameCanvas.levelProgress[3][4]);
        assertEquals(1, GameCanvas.levelsSolved[3]);
        assertEquals(1, GameCanvas.solutionsFound[3]);
        assertEquals(10, GameCanvas.bestScores[3]);
        // the saved record: the level bytes of slot 3 start at 551 + 3 * 122
        RecordStore store = RecordStore.openRecordStore("save", false);
        // Reading record 1 from the store shows the solve was written to storage, not only kept in
        // the static arrays.
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // 551 + 3 * 122 is 917, and the level 4 byte is four bytes further on, at 921.
        assertEquals(3, record[551 + 3 * 122]);
        assertEquals(1, record[551 + 3 * 122 + 4]);
        // a key goes on to the next open level
        GameHarness.press(GameHarness.FIRE);
        waitForGame();
        // The next open level after level 0 is level 1.
        assertEquals(1, GameCanvas.selectedLevel);
    }

    @Test
    public void b_pauseAndResumeKeepTheGame() throws Exception {
        Animator game = (Animator) GameHarness.get("animator");
        // One column right: seeing cursorCol 1 after the menus shows the resumed game kept its
        // state.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(16);
        // the options of the pause menu hide the profile entries 5 to 7, and the cursor skips them
        GameHarness.choose(4);
        GameHarness.waitForMenu(5);
        GameHarness.press(GameHarness.UP);
        assertEquals(4, GameHarness.getInt("menuCursor"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(16);
        // Entry 2 of the pause menu resumes the game.
        GameHarness.choose(2);
        waitForGame();
        // assertSame proves resume kept the same object rather than building the level again.
        assertSame(game, GameHarness.get("animator"));
        assertEquals(1, ((ItemCatalog) game).cursorCol);
    }

    @Test
    public void c_retryStartsTheLevelAgain() throws Exception {
        Animator game = (Animator) GameHarness.get("animator");
        // Read before the retry; the restart must add exactly one to this count.
        int plays = ((int[]) GameHarness.get("playCounts"))[3];
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(16);
        // DOWN then FIRE opens menu 21, where the same pair of keys takes the entry that restarts
        // the level.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(21);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        waitForGame();
        // Unlike resume in test b, retry builds a new animator, for the same level 1.
        assertNotSame(game, GameHarness.get("animator"));
        assertEquals(1, GameCanvas.selectedLevel);
        assertEquals(plays + 1, ((int[]) GameHarness.get("playCounts"))[3]);
    }

    @Test
    public void d_quitGoesBackToTheLevelBrowser() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(16);
        // UP then FIRE on the pause menu opens menu 20, whose second entry leaves for the browser.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(20);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(80);
        // Quitting clears the static animator, so screen 80 holds no game object.
        assertNull(GameHarness.get("animator"));
    }
}
