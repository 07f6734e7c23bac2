/*
 * Shows a three-entry menu when the MIDlet starts, and commandAction acts on the chosen entry by
 * its index. Start switches the display to a new WatchPhoneEmulator form. About builds an alert
 * from three optional API version properties. Exit ends the MIDlet through exit().
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class OpenWatch extends MIDlet implements CommandListener {

	private Display display = Display.getDisplay(this);
	private List menuList = new List("OpenWatch", List.IMPLICIT);
	private Alert aboutAlert;

	public OpenWatch() {
		menuList.append("Start", null);
		menuList.append("About", null);
		menuList.append("Exit", null);
		menuList.setCommandListener(this);
	}

	public void startApp() {
		display.setCurrent(menuList);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		// An IMPLICIT list reports an item choice as List.SELECT_COMMAND, so only that command is
		// handled.
		if (c == List.SELECT_COMMAND) {
			// The case numbers follow the append order in the constructor, so reordering the
			// entries there means renumbering these cases.
			switch (menuList.getSelectedIndex()) {
			case 0:
				display.setCurrent(new WatchPhoneEmulator(this));
				break;
			case 1:
				// "n/a" stays only if the lookup throws; an undefined property returns null and is
				// shown as "null".
				String bluetoothVersion = "n/a";
				String fileConnectionVersion = "n/a";
				String mobileMediaVersion = "n/a";
				try {
					bluetoothVersion = System.getProperty("bluetooth.api.version");
				} catch (Throwable t) {
				}
				try {
					fileConnectionVersion = System.getProperty("microedition.io.file.FileConnection.version");
				} catch (Throwable t) {
				}
				try {
					mobileMediaVersion = System.getProperty("microedition.media.version");
				} catch (Throwable t) {
				}

				aboutAlert = new Alert("About", ("OpenWatch for J2ME v0.1.0.0 (20090819) by Example Studio" + "\n\nBluetooth API (JSR-82): " + bluetoothVersion + "\n" + "File Connection API (JSR-75): " + fileConnectionVersion + "\n" + "Mobile Media API (JSR-135): " + mobileMediaVersion), null, null);
				// Alert.FOREVER keeps the alert up until the user dismisses it, and the display
				// then returns to the menu that was showing.
				aboutAlert.setTimeout(Alert.FOREVER);
				aboutAlert.setType(AlertType.INFO);
				display.setCurrent(aboutAlert);
				break;
			case 2:
				exit();
				break;
			}
		}
	}

	public void exit() {
		// notifyDestroyed does not call destroyApp, so the cleanup hook is called here first.
		destroyApp(false);
		notifyDestroyed();
	}
}
