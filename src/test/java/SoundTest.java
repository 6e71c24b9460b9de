/*
 * Drives the sound prompt, the pause and the screen-size check through key presses and reflective
 * calls, then watches fields such as musicPlayer, flags and currentTrack. The bit with value 2 in
 * flags is the pause: hideNotify or a portrait size sets it, and the 5 key clears it. Both tests
 * share one started game, in the order the annotation fixes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound and pause: the prompt sets what may play; the menu music (track 0x8000, a0) plays when it
 * is allowed, stops at a pause and plays again after the resume key; a portrait screen pauses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    /**
     * Read fresh on each call because the field changes: it is null once the pause has stopped the
     * music.
     */
    static Player player() throws Exception {
        return (Player) GameHarness.get("musicPlayer");
    }

    @BeforeClass
    public static void start() throws Exception {
        // Starts without skipping the prompts, since test a answers the language and sound menus
        // itself.
        GameHarness.start();
    }

    @Test
    public void a_theMenuMusicFollowsTheSoundSettingAndThePause() throws Exception {
        GameHarness.waitForMenu(0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(1);
        // the third entry is music only
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(2);
        // The music still starts with only allowPriority set, so the menu music plays under that
        // flag alone.
        assertTrue(((Boolean) GameHarness.get("allowPriority")).booleanValue());
        assertFalse(((Boolean) GameHarness.get("allowRegular")).booleanValue());
        // Playback starts apart from the key handling, so the test polls instead of checking once.
        GameHarness.waitFor("the music", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return player() != null && player().getState() == Player.STARTED;
            }
        });
        assertEquals(0x8000, GameHarness.getInt("currentTrack"));

        // hideNotify pauses with text 1 and stops the music; 5 goes on, music included
        GameHarness.canvas.hideNotify();
        // Masking with 2 isolates the pause bit, and musicPlayer becomes null, so the player is
        // dropped and not just stopped.
        assertEquals(2, GameHarness.getInt("flags") & 2);
        assertNull(player());
        // The pause bit clears right after the key, while the music returns later through the
        // playback loop.
        GameHarness.canvas.keyPressed('5');
        GameHarness.canvas.keyReleased('5');
        assertEquals(0, GameHarness.getInt("flags") & 2);
        GameHarness.waitFor("the music again", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return player() != null && player().getState() == Player.STARTED;
            }
        });
        // later requests are still taken by the playback loop: the title menu asks again
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(12);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(2);
        // A requestedTrack of -1 shows that the loop has taken the request made on returning to
        // menu 2.
        GameHarness.waitFor("the request taken", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("requestedTrack") == -1;
            }
        });
    }

    @Test
    public void b_aPortraitScreenPausesAndTheResumeKeyWaitsForLandscape() throws Exception {
        // Canvas.sizeChanged is protected, so the test reaches it by reflection with
        // setAccessible.
        Class[] size = {int.class, int.class};
        java.lang.reflect.Method sizeChanged = GameCanvas.class.getDeclaredMethod("sizeChanged", size);
        sizeChanged.setAccessible(true);
        // 240 wide by 320 high is portrait, which shows a message and sets the pause bit.
        sizeChanged.invoke(GameHarness.canvas, new Object[] {new Integer(240), new Integer(320)});
        assertTrue(((Boolean) GameHarness.get("inMessage")).booleanValue());
        assertEquals(2, GameHarness.getInt("flags") & 2);
        // the resume key does nothing while the screen is portrait
        GameHarness.canvas.keyPressed('5');
        assertEquals(2, GameHarness.getInt("flags") & 2);
        // 320 by 240 is landscape, so the message goes away, yet the pause stays until the key.
        sizeChanged.invoke(GameHarness.canvas, new Object[] {new Integer(320), new Integer(240)});
        assertFalse(((Boolean) GameHarness.get("inMessage")).booleanValue());
        GameHarness.canvas.keyPressed('5');
        assertEquals(0, GameHarness.getInt("flags") & 2);
    }
}
