import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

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
        GameHarness.waitForStage(80, 3);
    }

    static void waitForGame() throws Exception {
        GameHarness.waitFor("the game", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("currentScreen") == 90 && GameHarness.getInt("stage") > 2;
            }
        });
    }

    static ItemCatalog startLevel() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        waitForGame();
        return (ItemCatalog) GameHarness.get("animator");
    }

    // Places the pieces where solution 1 of the level has them, one after the other.
    static void solve(ItemCatalog game, int level) throws Exception {
        for (int piece = 0; piece < GameCanvas.getCellCount(level); piece++) {
            GameHarness.press(game.cursorCol < GameCanvas.getCellColumn(level, piece) ? GameHarness.RIGHT : GameHarness.LEFT,
                    Math.abs(game.cursorCol - GameCanvas.getCellColumn(level, piece)));
            GameHarness.press(game.cursorRow < GameCanvas.getCellRow(level, piece) ? GameHarness.DOWN : GameHarness.UP,
                    Math.abs(game.cursorRow - GameCanvas.getCellRow(level, piece)));
            GameHarness.press(GameHarness.FIRE);
        }
    }

    @Test
    public void a_solvingALevelSavesItAndOpensTheNextOne() throws Exception {
        ItemCatalog game = startLevel();
        assertEquals(0, GameCanvas.selectedCell);
        solve(game, 0);
        GameHarness.waitFor("the solved level", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Animator) GameHarness.get("animator")).finished;
            }
        });
        assertEquals(3L, GameCanvas.historyTimes[3][0]);
        assertEquals(1L, GameCanvas.historyTimes[3][4]);
        assertEquals(1, GameCanvas.difficulty[3]);
        assertEquals(1, GameCanvas.clearCounts[3]);
        assertEquals(10, GameCanvas.bestScores[3]);
        // the saved record: the level bytes of slot 3 start at 551 + 3 * 122
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(3, record[551 + 3 * 122]);
        assertEquals(1, record[551 + 3 * 122 + 4]);
        // a key goes on to the next open level
        GameHarness.press(GameHarness.FIRE);
        waitForGame();
        assertEquals(1, GameCanvas.selectedCell);
    }

    @Test
    public void b_pauseAndResumeKeepTheGame() throws Exception {
        Animator game = (Animator) GameHarness.get("animator");
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(16);
        GameHarness.press(GameHarness.FIRE);
        waitForGame();
        assertSame(game, GameHarness.get("animator"));
        assertEquals(1, ((ItemCatalog) game).cursorCol);
    }

    @Test
    public void c_retryStartsTheLevelAgain() throws Exception {
        Animator game = (Animator) GameHarness.get("animator");
        int plays = ((int[]) GameHarness.get("completedCounts"))[3];
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(16);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(21);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        waitForGame();
        assertNotSame(game, GameHarness.get("animator"));
        assertEquals(1, GameCanvas.selectedCell);
        assertEquals(plays + 1, ((int[]) GameHarness.get("completedCounts"))[3]);
    }

    @Test
    public void e_theOutlineRunsAlongTheEdgesOfTheBoard() throws Exception {
        // an L of three cells: columns 2, rows 2, row masks 11 and 01
        char[] record = {3, 0, 0, 0x11, 0x22, 1, 0, 3, 0, 1};
        int horizontal = 0;
        int vertical = 0;
        int nodes = 0;
        for (SpriteNode node = ItemCatalog.outline(record); node != null; node = node.next) {
            nodes++;
            if (node.mirrored) {
                vertical += node.size;
            } else {
                horizontal += node.size;
            }
        }
        assertEquals(6, nodes);
        assertEquals(4, horizontal);
        assertEquals(4, vertical);
    }

    @Test
    public void f_piecesDropOnlyOnFreeBoardCellsAndTheBoardIsSolvedWhenCovered() throws Exception {
        ItemCatalog game = new ItemCatalog(1, 16);
        game.setCell(0);
        assertFalse(game.fits(0, 5, 0));
        assertTrue(game.fits(0, GameCanvas.getCellColumn(0, 0), GameCanvas.getCellRow(0, 0)));
        game.dispatch(new Event(Event.MOVE, GameCanvas.getCellColumn(0, 0), GameCanvas.getCellRow(0, 0)));
        game.dispatch(new Event(Event.DROP, 0, 0));
        assertFalse(game.fits(0, GameCanvas.getCellColumn(0, 0), GameCanvas.getCellRow(0, 0)));
        assertFalse(game.covered());
        // fire on the placed piece takes it back
        game.dispatch(new Event(Event.DROP, 0, 0));
        assertTrue(game.fits(0, GameCanvas.getCellColumn(0, 0), GameCanvas.getCellRow(0, 0)));
    }

    @Test
    public void d_quitGoesBackToTheLevelBrowser() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(16);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(20);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(80);
        assertNull(GameHarness.get("animator"));
        assertEquals(1L, GameCanvas.historyTimes[3][1]);
    }
}
