/*
 * Starts the MIDlet through Device, chooses Exit from its menu, and checks that the MIDlet's
 * context is gone and MicroEmulator's launcher has become the current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it has a JVM of its own. */
public class ExitTest {

    @Test
    public void exitDestroysTheMidletAndReturnsToTheLauncher() throws Exception {
        Device.start();
        MIDlet openWatch = Device.midlet;
        Device.choose("Exit");
        // Polls up to 50 times at 100 ms, about five seconds, until the started MIDlet is no
        // longer current; the assertions then judge whatever state was reached.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == openWatch; i++) {
            Thread.sleep(100);
        }
        assertNull(MIDletBridge.getMIDletContext(openWatch));
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
