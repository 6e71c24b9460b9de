/*
 * Checks the save record from end to end. Test a writes known values with saveProgress, reads the
 * raw bytes through record() and reloads them with selectProfile. Test b checks the unlocking that
 * loadLevelProgress applies, c reruns the loading steps to see that settings and the profile come
 * back, and d breaks the store to reach the error screen. The tests share one started game and one
 * record store, so the name order matters: c expects the name and score that a saved, and d
 * deletes the record the others wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The save record: its offsets as the loaders read them back, what a later start restores, and
 * the error screen when the store refuses a write.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, so each test carries on from the state the one before it left.
        GameHarness.startToMainMenu();
    }

    /**
     * Opens the existing "save" store without creating it, takes record 1 and closes the store
     * again before returning the bytes.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void a_theLoadersReadBackWhatSaveProgressWrote() throws Exception {
        ((String[]) GameHarness.get("playerNames"))[0] = "Zed";
        GameHarness.set("profileCount", new Integer(1));
        GameCanvas.bestScores[0] = 70;
        GameCanvas.levelScores[0][9] = 12;
        // 7300 comes back below as 7000, so the part under a thousand is lost in the round trip.
        GameCanvas.playTimes[0] = 7300L;
        ((int[]) GameHarness.get("playCounts"))[0] = 5;
        GameCanvas.levelsSolved[0] = 2;
        GameCanvas.solutionsFound[0] = 7;
        GameCanvas.levelProgress[0][2] = 5L;
        // Bit 40 needs the full long, so getting it back proves that progress is stored with more
        // than 32 bits.
        GameCanvas.levelProgress[0][109] = 1L << 40;
        GameCanvas.saveProgress();
        byte[] record = record();
        // 550 + 1 + 4 * 122 gives 1039 bytes for a record holding one profile.
        assertEquals(550 + 1 + 4 * 122, record.length);
        assertEquals(1, record[4]);
        assertEquals(3, record[5]);
        // Offset 6 holds the first character of "Zed", right after the 3 at offset 5 that matches
        // its length.
        assertEquals('Z', record[6]);
        assertEquals(3, record[41]);
        // From offset 42 a four-byte best score comes first, then one byte per level, so skipping
        // nine bytes lands on level 9 and reads 12.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 42, 114));
        assertEquals(70, in.readInt());
        in.skipBytes(9);
        assertEquals(12, in.read());
        // Clearing the fields first means the asserts below pass only if selectProfile loads them
        // from the record.
        GameCanvas.bestScores[0] = 0;
        GameCanvas.playTimes[0] = 0L;
        ((int[]) GameHarness.get("playCounts"))[0] = 0;
        GameCanvas.levelsSolved[0] = 0;
        GameCanvas.solutionsFound[0] = 0;
        GameCanvas.levelProgress[0][2] = 0L;
        GameCanvas.levelProgress[0][109] = 0L;
        GameHarness.call("selectProfile", new Class[] {int.class}, new Object[] {new Integer(0)});
        assertEquals(70, GameCanvas.bestScores[0]);
        assertEquals(12, GameCanvas.levelScores[0][9]);
        assertEquals(7000L, GameCanvas.playTimes[0]);
        assertEquals(5, ((int[]) GameHarness.get("playCounts"))[0]);
        assertEquals(2, GameCanvas.levelsSolved[0]);
        assertEquals(7, GameCanvas.solutionsFound[0]);
        assertEquals(5L, GameCanvas.levelProgress[0][2]);
        assertEquals(1L << 40, GameCanvas.levelProgress[0][109]);
    }

    @Test
    public void b_aGroupFullOfOpenLevelsOpensFourOfTheNext() throws Exception {
        // Levels 0 to 26 make the first group full, and 28 is set to 7 to see whether loading
        // keeps a value that is already nonzero.
        for (int level = 0; level < 27; level++) {
            GameCanvas.levelProgress[0][level] = 1L;
        }
        GameCanvas.levelProgress[0][28] = 7L;
        GameCanvas.saveProgress();
        // Reloading applies the unlock rule: levels 27 to 30 become open, 31 stays 0, and 28 keeps
        // its 7.
        GameHarness.call("loadLevelProgress", new Class[0], new Object[0]);
        assertEquals(1L, GameCanvas.levelProgress[0][27]);
        assertEquals(7L, GameCanvas.levelProgress[0][28]);
        assertEquals(1L, GameCanvas.levelProgress[0][30]);
        assertEquals(0L, GameCanvas.levelProgress[0][31]);
        // the third group stays shut while the second has closed levels
        assertEquals(0L, GameCanvas.levelProgress[0][53]);
    }

    @Test
    public void c_aLaterStartGoesOnWithTheSavedSettingsAndProfiles() throws Exception {
        // This carries on from test a, so the record already holds "Zed" and the best score of 70.
        GameHarness.choose(4);
        GameHarness.waitForMenu(5);
        // theme to night, then back, which saves
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(5);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForMenu(3);
        // Wiping the theme, language and name in memory means the asserts below prove that the
        // loading steps read them back from the record.
        GameCanvas.theme = 0;
        GameHarness.set("languageIndex", new Integer(-1));
        ((String[]) GameHarness.get("playerNames"))[0] = null;
        // the loading steps again, as at a start
        GameHarness.call("beginSteps", new Class[] {int.class, int.class}, new Object[] {new Integer(10), new Integer(27)});
        // Here the steps end on menu 1, not on the language menu 0 that StartTest waits for after
        // a fresh start.
        GameHarness.waitForMenu(1);
        assertEquals(1, GameCanvas.theme);
        assertEquals(0, GameHarness.getInt("languageIndex"));
        assertEquals("Zed", ((String[]) GameHarness.get("playerNames"))[0]);
        // the profile chosen when the record was written
        assertEquals(0, GameCanvas.currentProfile);
        assertEquals(70, GameCanvas.bestScores[0]);
        // Two fire presses walk from menu 1 through menu 2 to menu 3, where test d's choose(4)
        // starts, just as this test did.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(3);
    }

    @Test
    public void d_aRefusedWriteShowsTheErrorScreenWhoseKeysGoBackOrEnd() throws Exception {
        // With record 1 deleted, the next save cannot write it and raises the error screen with
        // code 2.
        RecordStore store = RecordStore.openRecordStore("save", false);
        store.deleteRecord(1);
        store.closeRecordStore();
        GameHarness.choose(4);
        GameHarness.waitForMenu(5);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, ((Byte) GameHarness.get("errorCode")).intValue());
        // fire goes back to the game
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, ((Byte) GameHarness.get("errorCode")).intValue());
        // After going back, saving stays off, so below it is switched on again to force a second
        // failed write.
        assertTrue(((Boolean) GameHarness.get("saveDisabled")).booleanValue());
        // the right softkey ends it
        GameHarness.set("saveDisabled", Boolean.FALSE);
        // This save fails the same way and brings back the error screen, where the right softkey
        // ends the application.
        GameCanvas.saveProgress();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForEnd();
    }
}
