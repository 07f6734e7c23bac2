/*
 * Starts the MIDlet once for the whole class and checks its main menu: the title and three entries
 * in order, and that About shows an alert naming the optional APIs whose OK returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    /**
     * Both tests share one running MIDlet, so the About test must end back on the menu for the
     * other test's List lookup to succeed in either order.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Device.start();
    }

    @Test
    public void menuOffersStartAboutExit() throws Exception {
        List menu = Device.current(List.class);
        assertEquals("OpenWatch", menu.getTitle());
        assertEquals(3, menu.size());
        assertEquals("Start", menu.getString(0));
        assertEquals("About", menu.getString(1));
        assertEquals("Exit", menu.getString(2));
    }

    @Test
    public void aboutShowsVersionAndApis() throws Exception {
        Device.choose("About");
        String text = Device.current(Alert.class).getString();
        assertTrue(text.startsWith("OpenWatch for J2ME v0.1.0.0 (20090819) by Example Studio"));
        assertTrue(text.contains("\nBluetooth API (JSR-82): "));
        assertTrue(text.contains("\nFile Connection API (JSR-75): "));
        assertTrue(text.contains("\nMobile Media API (JSR-135): "));
        // OK is found by label among the current screen's command UIs, through the display access
        // rather than the Alert.
        Device.press("OK");
        assertEquals("OpenWatch", Device.current(List.class).getTitle());
    }
}
