import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts OpenWatch as MicroEmulator's headless device does, and works its screens as a user would. */
final class Device {

    static MIDlet midlet;

    static void start() throws InterruptedException {
        Headless.main(new String[] {"OpenWatch"});
        // Polls up to 100 times at 100 ms, about ten seconds; if no MIDlet appears by then, midlet
        // stays null.
        for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(100);
        }
        // Returns only once the menu List is shown, so every test starts from the menu.
        current(List.class);
    }

    /** Waits for a screen of this type to be shown, and returns it. */
    static <T> T current(Class<T> type) throws InterruptedException {
        // Gives up after about ten seconds (100 × 100 ms) with an AssertionError that names the
        // type.
        for (int i = 0; i < 100; i++) {
            Displayable shown = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(shown)) {
                return type.cast(shown);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " was shown");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Chooses an entry of the menu shown. */
    static void choose(String entry) throws InterruptedException {
        List menu = current(List.class);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(entry)) {
                // Selecting alone fires nothing, so the List's select command is sent as a key
                // press on an implicit List would send it.
                menu.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        // Entries are matched exactly and case-sensitively; the first match wins.
        throw new AssertionError("no entry " + entry);
    }

    /** Presses the command with this label on the screen shown. */
    static void press(String label) {
        // Commands are looked up on the UI of the current screen, so press acts on whatever is
        // shown now.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, display().getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }
}
