/*
 * Checks that main menu entry 3 ends the MIDlet and asks the emulator to open the info address.
 * The listener is added before start so that no host message is missed.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The project's JAD sets MIDlet-Info-URL, so the main menu shows entry 371, which asks the host
 * to open the address and ends the MIDlet.
 */
public class InfoUrlTest {

    @Test
    public void theInfoEntryAsksTheHostToOpenTheAddressAndEnds() throws Exception {
        final List requests = new ArrayList();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(text);
            }
        });
        GameHarness.startToMainMenu();
        assertEquals(0, ((int[][]) GameHarness.get("menuEntries"))[3][3] & 0x1000);
        GameHarness.choose(3);
        GameHarness.waitForEnd();
        // The host's message can arrive after the loop has ended, so the test waits for it rather
        // than checking once.
        GameHarness.waitFor("the host's answer", new GameHarness.Condition() {
            public boolean holds() {
                return requests.contains("MIDlet requests that the device handle the following URL: http://localhost/");
            }
        });
    }
}
