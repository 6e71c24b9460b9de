import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * With MIDlet-Info-URL set, the main menu shows entry 371, which asks the host to open the
 * address and ends the MIDlet.
 */
public class InfoUrlTest {

    @Test
    public void theInfoEntryAsksTheHostToOpenTheAddressAndEnds() throws Exception {
        File jad = File.createTempFile("doodlefit", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: doodlefit, , doodlefit\nMIDlet-Name: doodlefit\nMIDlet-Vendor: doodlefit\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "MIDlet-Info-URL: http://localhost/\n");
        out.close();
        GameHarness.start(jad.getPath());
        GameHarness.waitForMenu(0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMenu(3);
        assertEquals(0, ((int[][]) GameHarness.get("boardCells"))[3][3] & 0x1000);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(3, GameHarness.getInt("cursorCol2"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForEnd();
        assertTrue(((Boolean) GameHarness.get("disabled")).booleanValue());
    }
}
