/*
 * Checks a fresh start by polling until the loading screen, number 10, has passed stage 1, then
 * waiting for the language menu 0.
 */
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
    }
}
