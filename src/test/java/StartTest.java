import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: doodlefit.startApp makes the canvas and its thread, which runs the loading screen
 * step by step to its end and asks for the language.
 */
public class StartTest {

    @Test
    public void startRunsTheLoadingStepsAndAsksForTheLanguage() throws Exception {
        GameHarness.start();
        GameHarness.waitFor("the loading screen", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("currentScreen") == 10 && GameHarness.getInt("stage") > 1;
            }
        });
        GameHarness.waitForMenu(0);
        // the last step ran: font, texts, the music thread, the level catalog
        assertEquals(27, GameHarness.getInt("offsetY"));
        assertTrue(((Boolean) GameHarness.get("assetsLoaded")).booleanValue());
        assertTrue(((Boolean) GameHarness.get("canAutoPause")).booleanValue());
        assertNotNull(GameHarness.get("audioHandler"));
        assertNotNull(((Object[]) GameHarness.get("tileSets"))[109]);
    }
}
