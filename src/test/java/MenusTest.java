/*
 * Plays one first start from the language prompt through to exit in a single emulator. The tests
 * run in name order, each starting where the previous one left the menus, mostly on main menu 3.
 * State carries over between them: b turns sound off, c changes and saves the options, and d
 * switches the language back. Some tests write GameCanvas's static arrays directly to set up
 * progress, then check what the game drew or saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs of a first start, played with keys in order: language, sound, splash screens,
 * title and main menu, options, help, statistics, level groups and browser, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void a_theFirstStartAsksTheLanguageAndLoadsItsTexts() throws Exception {
        GameHarness.waitForMenu(0);
        // two packs in I, two entries, and no way back
        assertEquals(5, ((int[][]) GameHarness.get("menuEntries"))[0][0]);
        assertEquals(47, ((int[][]) GameHarness.get("menuEntries"))[0][5]);
        // DOWN picks the second language, index 1.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(1);
        assertEquals(1, GameHarness.getInt("languageIndex"));
        // getPageText reads the loaded pack, so the new language's text is in place by the time
        // menu 1 opens.
        assertEquals("Ton", GameCanvas.getPageText(33));
    }

    @Test
    public void b_theSoundPromptLeadsThroughTheSplashScreensToTheTitleAndMainMenu() throws Exception {
        // first entry: sound off
        GameHarness.press(GameHarness.FIRE);
        // allowPriority drops at once on the fire, before the splash screens start.
        assertFalse(((Boolean) GameHarness.get("allowPriority")).booleanValue());
        // Screens 20, 30 and 40 are awaited in order, so each one must stay up long enough for the
        // 5 ms poll to see it.
        GameHarness.waitForScreen(20);
        GameHarness.waitForScreen(30);
        GameHarness.waitForScreen(40);
        GameHarness.waitForMenu(2);
        // iconRenderer is set while title menu 2 shows, and it is null again once main menu 3
        // opens.
        assertNotNull(GameHarness.get("iconRenderer"));
        // the playback loop takes the title menu's request for music, and plays nothing while
        // sound is off
        GameHarness.waitFor("the request taken", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // requestedTrack returning to -1 shows the playback loop has taken the title
                // menu's request.
                return GameHarness.getInt("requestedTrack") == -1;
            }
        });
        // A second gives playback time to start, so finding the player not STARTED afterwards
        // shows that sound-off holds.
        Thread.sleep(1000);
        Player player = (Player) GameHarness.get("musicPlayer");
        // A null player also means nothing plays.
        assertTrue(player == null || player.getState() != Player.STARTED);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(3);
        assertNull(GameHarness.get("iconRenderer"));
    }

    @Test
    public void c_optionsSaveTheTwitchAndSetTheSoundWhenLeft() throws Exception {
        // Entry 4 of the main menu opens options menu 5.
        GameHarness.choose(4);
        GameHarness.waitForMenu(5);
        // twitch starts on, and one press turns it off
        assertTrue(((Boolean) GameHarness.get("twitchOn")).booleanValue());
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // Read right after the press, because press already waited for a frame to handle it.
        assertFalse(((Boolean) GameHarness.get("twitchOn")).booleanValue());
        // the sound entry cycles off, music, effects, back to off
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // Mode 1 turns allowPriority back on, and the wait below sees the loop create a player.
        assertEquals(1, GameHarness.getInt("soundMode"));
        assertTrue(((Boolean) GameHarness.get("allowPriority")).booleanValue());
        GameHarness.waitFor("the music", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("requestedTrack") == -1 && GameHarness.get("musicPlayer") != null;
            }
        });
        // Two more presses cycle on through the next mode and back to 0.
        GameHarness.press(GameHarness.FIRE, 2);
        assertEquals(0, GameHarness.getInt("soundMode"));
        assertFalse(((Boolean) GameHarness.get("allowPriority")).booleanValue());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(3);
        // The options are written when the menu is left, and byte 3 of record 1 then reads 0.
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(0, store.getRecord(1)[3]);
        store.closeRecordStore();
    }

    @Test
    public void d_theLanguageEntryOfTheOptionsSwitchesBackToTheFirstLanguage() throws Exception {
        // The main menu cursor is still on entry 4 from test c, so fire reopens the options.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(5);
        // Four DOWN presses from the options' opening entry reach the language entry.
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(0);
        // with history, the language menu has its back entry
        assertEquals(32, ((int[][]) GameHarness.get("menuEntries"))[0][5]);
        // UP picks the first language, index 0. The choice returns to options 5, the menu it came
        // from, rather than to the sound prompt as at first start.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(5);
        assertEquals(0, GameHarness.getInt("languageIndex"));
        assertEquals("Sound", GameCanvas.getPageText(33));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(3);
    }

    @Test
    public void e_helpPagesScrollAndAboutShowsTheVersion() throws Exception {
        // From entry 4, two DOWN presses reach help, entry 6; help menu 6's first entry opens page
        // 7.
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(7);
        // maxScroll above maxRows means the page is longer than the view, so it can scroll.
        assertTrue(GameHarness.getInt("maxScroll") > GameHarness.getInt("maxRows"));
        // the page moves a line each frame the key is down
        GameHarness.press(GameHarness.DOWN);
        // press holds the key for at least one frame, so rangeStart has moved at least one line.
        int line = GameHarness.getInt("rangeStart");
        assertTrue(line > 0);
        GameHarness.press(GameHarness.UP);
        assertTrue(GameHarness.getInt("rangeStart") < line);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(6);
        GameHarness.press(GameHarness.UP);
        // UP then FIRE on help menu 6 opens page 11.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(11);
        assertTrue(GameCanvas.getPageText(262).endsWith("Version 1.0.0"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(6);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(3);
    }

    @Test
    public void f_statisticsReadTheProfilesCountsFromTheRecord() throws Exception {
        // Saves 61.5 seconds, then zeroes the field, so the statistics screen's value must come
        // from the record. It comes back as 61000, the 61 whole seconds stored.
        GameCanvas.playTimes[3] = 61500L;
        GameCanvas.saveProgress();
        GameCanvas.playTimes[3] = 0L;
        // UP from help, entry 6, reaches statistics, entry 5.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(62);
        // stored in whole seconds
        assertEquals(61000L, GameCanvas.playTimes[3]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(3);
    }

    @Test
    public void g_levelGroupsAndTheBrowserKeepClosedOnesShut() throws Exception {
        // Entry 2 of the main menu opens the group list on screen 70.
        GameHarness.choose(2);
        GameHarness.waitForStage(70, 1);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameCanvas.selectedGroup);
        // the second group is closed
        GameHarness.press(GameHarness.FIRE);
        // requestedScreen stays at 70, so fire on a closed group asks for no other screen.
        assertEquals(70, GameHarness.getInt("requestedScreen"));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForStage(80, 3);
        // Four RIGHT presses scroll the browser. Waiting for scrolling to stop gives the settled
        // scrollPos.
        GameHarness.press(GameHarness.RIGHT, 4);
        waitForTheListToSettle();
        // scrollPos counts 100 per level, rounded to the nearest: 450 gives (450 + 50) / 100 = 5,
        // and 449 gives 4.
        int level = (GameHarness.getInt("scrollPos") + 50) / 100;
        assertEquals(0L, GameCanvas.levelProgress[3][level]);
        // a closed level does not start
        GameHarness.press(GameHarness.FIRE);
        // requestedScreen stays at 80 because the level's progress is 0.
        assertEquals(80, GameHarness.getInt("requestedScreen"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(70);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(3);
    }

    @Test
    public void h_theBrowserOfALaterGroupDrawsItsOwnLevel() throws Exception {
        // the second group's first level solved, the first group's first level shut
        GameCanvas.levelProgress[3][27] = 3L;
        // Writes the static progress directly, without saving, so only the browser's drawing sees
        // it.
        GameCanvas.levelProgress[3][0] = 0L;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForStage(70, 1);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForStage(80, 3);
        waitForTheListToSettle();
        // A group's browser opens at scroll 0.
        assertEquals(0, GameHarness.getInt("scrollPos"));
        int[] shown = screen();
        // the first group's first level, open and on a wider board, changes nothing on this page
        char[] first = GameCanvas.levelData[0];
        // The clone leaves the shared original untouched so it can be put back below; only char 3
        // differs in the copy.
        char[] wider = (char[]) first.clone();
        wider[3] += 0x11;
        GameCanvas.levelData[0] = wider;
        GameCanvas.levelProgress[3][0] = 1L;
        // Painted straight after the change, from the same page and scroll. Equal images show that
        // level 0's data and progress play no part in drawing this group.
        int[] after = screen();
        // Restored before leaving, so later tests see the real level data.
        GameCanvas.levelData[0] = first;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(70);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(3);
        // Compared only after the restore and the way back, so a failure still leaves the game on
        // menu 3.
        assertArrayEquals(shown, after);
    }

    static void waitForTheListToSettle() throws Exception {
        GameHarness.waitFor("the list to settle", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) GameHarness.get("scrolling")).booleanValue();
            }
        });
    }

    static int[] screen() {
        return GameHarness.pixels(GameHarness.screen());
    }

    @Test
    public void i_exitAsksAndYesEndsTheMidlet() throws Exception {
        // SOFT_RIGHT on the main menu opens exit menu 14, whose first entry returns to menu 3.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(14);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(3);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(14);
        GameHarness.press(GameHarness.DOWN);
        // The key goes down without the harness's release, and waitForEnd then polls flags until
        // the loop stops.
        GameHarness.canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitForEnd();
    }
}
