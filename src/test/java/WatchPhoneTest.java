/*
 * Drives the MIDlet's Start form against a second emulated Bluetooth device that the test plays as
 * the watch. Setup starts BlueCove's in-process emulator, gives the MIDlet one stack and the watch
 * another, connects by the service UUID, and keeps the link and its streams in static fields
 * shared by every test. Tests send AT commands ending in CR, collect replies until OK or ERROR,
 * and read the form's lines to see what the phone echoed. The disconnect test reconnects before it
 * ends, so later tests still find a live link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** The watch-phone form after Start, with the test playing the watch on a second emulated device. */
public class WatchPhoneTest {

    static Form form;
    static Object watch;
    static StreamConnection link;
    static InputStream fromPhone;
    static OutputStream toPhone;

    @BeforeClass
    public static void startAndConnectAWatch() throws Exception {
        // The emulator server must run before any stack is made; this thread's stack becomes the
        // default so threads without one of their own, such as those the MIDlet starts, use it.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Device.start();
        Device.choose("Start");
        form = Device.current(Form.class);
        waitForLines("Waiting for connection. Press a button on the watch.", 1);
        // A new emulator stack is made on its own thread and its ID kept in watch; join makes sure
        // watch is set before connectWatch uses it.
        EmulatorTestsHelper.runNewEmulatorStack(() -> watch = BlueCoveImpl.getCurrentThreadBluetoothStackID()).join();
        connectWatch();
        waitForLines("Connected", 1);
    }

    /** The watch, a device of its own, finds the service by its UUID and opens it. */
    static void connectWatch() throws Exception {
        // The lambda cannot throw checked exceptions, so a one-element array carries any failure
        // out, and it is rethrown after join.
        final Exception[] failure = new Exception[1];
        Thread connecting = new Thread(() -> {
            try {
                // Switching this thread to the watch's stack makes the lookup and connection come
                // from the second device, not the phone's.
                BlueCoveImpl.setThreadBluetoothStackID(watch);
                String url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                        .selectService(new UUID(0x8E771401L), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                link = (StreamConnection) Connector.open(url);
                fromPhone = link.openInputStream();
                toPhone = link.openOutputStream();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        connecting.start();
        connecting.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** The form's lines, each appended string without its line break. */
    static List<String> lines() {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < form.size(); i++) {
            String text = ((StringItem) form.get(i)).getText();
            // Only one trailing newline is dropped, so "Connected\n" becomes "Connected"; text
            // without one is kept whole.
            lines.add(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text);
        }
        return lines;
    }

    static String lastLine() {
        List<String> lines = lines();
        // An empty form would make this index -1 and throw IndexOutOfBoundsException.
        return lines.get(lines.size() - 1);
    }

    static void waitForLines(String line, int count) throws InterruptedException {
        // Polls up to 100 times at 100 ms until the line appears at least count times; the
        // assertion then requires exactly count and prints all lines on failure.
        for (int i = 0; i < 100 && Collections.frequency(lines(), line) < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(lines().toString(), count, Collections.frequency(lines(), line));
    }

    /** Reads what the phone sends until it ends with one of these endings, or five seconds pass. */
    static String receive(String... endings) throws IOException, InterruptedException {
        StringBuilder received = new StringBuilder();
        // The five seconds run from this call; if no ending arrives, the bytes so far are
        // returned, so the caller's assertion shows the partial reply.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
            while (fromPhone.available() > 0) {
                // Each byte becomes one char, matching the ISO-8859-1 bytes that send writes.
                received.append((char) fromPhone.read());
            }
            for (String ending : endings) {
                if (received.toString().endsWith(ending)) {
                    return received.toString();
                }
            }
            // available() does not block, so the loop sleeps between polls instead of spinning.
            Thread.sleep(20);
        }
        return received.toString();
    }

    static String send(String command) throws IOException, InterruptedException {
        toPhone.write((command + "\r").getBytes("ISO-8859-1"));
        toPhone.flush();
        return receive("OK\r\n", "ERROR\r\n");
    }

    @Test
    public void startListensAndAWatchConnects() {
        List<String> lines = lines();
        assertEquals("Waiting for connection. Press a button on the watch.", lines.get(0));
        assertEquals("Connected", lines.get(1));
    }

    @Test
    public void handshakeAndIndicatorsAreAnsweredAndEchoed() throws Exception {
        // Each command the phone receives is expected as the form's last line.
        assertEquals("\r\n*SEAM: 6101\r\n\r\nOK\r\n", send("AT*SEAM=MBW-150"));
        assertEquals("AT*SEAM=MBW-150", lastLine());
        assertEquals("\r\n+CIND:(\"service\",(0-1)),(\"callheld\",(0-2)),(\"call\",(0-1)),(\"callsetup\",(0-3)),"
                + "(\"signal\",(0-5)),(\"roam\",(0-1)),(\"battchg\",(0-5)),(\"message\",(0-1)),"
                + "(\"batterywarning\",(0-1)),(\"chargerconnected\",(0-1))\r\n\r\nOK\r\n", send("AT+CIND=?"));
        assertEquals("\r\n+CIND: 1,0,0,0,4,0,5,0,0,0\r\n\r\nOK\r\n", send("AT+CIND?"));
        assertEquals("\r\nERROR\r\n", send("AT*SEAUDIO"));
        // The test expects a trailing LF to be dropped from the echo and an unknown command still
        // to get OK.
        assertEquals("\r\nOK\r\n", send("AT+NOSUCH\n"));
        assertEquals("AT+NOSUCH", lastLine());
    }

    @Test
    public void clockAnswersThePhonesTime() throws Exception {
        // before is cut to whole seconds because the reply has second precision: 12:00:00.750
        // becomes 12:00:00.000, so a reply of 12:00:00 still passes.
        long before = System.currentTimeMillis() / 1000 * 1000;
        String reply = send("AT+CCLK?");
        long after = System.currentTimeMillis();
        assertTrue(reply, reply.matches("\r\n\\+CCLK: \"\\d{4}/\\d\\d/\\d\\d,\\d\\d:\\d\\d:\\d\\d\\+00\"\r\n\r\nOK\r\n"));
        // Index 10 skips CR LF, "+CCLK: " and the opening quote; the 19 characters up to index 29
        // are the date and time.
        long time = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss").parse(reply.substring(10, 29)).getTime();
        assertTrue(reply, before <= time && time <= after);
    }

    @Test
    public void volumeIsStoredExceptLevelsZeroAndFifteen() throws Exception {
        assertEquals("\r\nOK\r\n", send("AT*SEVOL=3,12"));
        assertEquals("\r\n*SEVOL: 1,4\r\n\r\n*SEVOL: 2,4\r\n\r\n*SEVOL: 3,12\r\n\r\nOK\r\n", send("AT*SEVOL?"));
        // Levels 0 and 15 are answered OK but leave the stored 12 in place, as the final query
        // checks.
        assertEquals("\r\nOK\r\n", send("AT*SEVOL=3,0"));
        assertEquals("\r\nOK\r\n", send("AT*SEVOL=3,15"));
        assertTrue(send("AT*SEVOL?").contains("*SEVOL: 3,12\r\n"));
    }

    @Test
    public void mediaKeysShowOnTheForm() throws Exception {
        // Each pair is a command and the line it should put on the form; the command is the
        // assertion message so a failure names it.
        String[][] keys = {{"AT*SEMP=1", "<PLAY>"}, {"AT*SEMP=2", "<STOP>"}, {"AT*SEMP=5", "<FF>"},
            {"AT*SEAVRC=68", "<PLAY>"}, {"AT*SEAVRC=70", "<STOP>"}, {"AT*SEAVRC=76", "<RW>"},
            {"AT*SEAVRC=75", "<FF>"}};
        for (String[] key : keys) {
            assertEquals(key[0], "\r\nOK\r\n", send(key[0]));
            assertEquals(key[0], key[1], lastLine());
        }
    }

    @Test
    public void testMessageSignalsTheWatch() throws Exception {
        Device.press("Test Message");
        // The Test Message command makes the phone send an indicator raised and then cleared;
        // receive stops once the clearing arrives.
        assertEquals("\r\n+CIEV: 8,1\r\n\r\n+CIEV: 8,0\r\n", receive("+CIEV: 8,0\r\n"));
    }

    @Test
    public void afterADisconnectTheFormListensAgain() throws Exception {
        // Closing the watch's side ends the link, after which the form should show Disconnected
        // and then the waiting line a second time.
        fromPhone.close();
        toPhone.close();
        link.close();
        waitForLines("Disconnected", 1);
        waitForLines("Waiting for connection. Press a button on the watch.", 2);
        connectWatch();
        waitForLines("Connected", 2);
        // The new link answers the indicator query just as the first one did.
        assertEquals("\r\n+CIND: 1,0,0,0,4,0,5,0,0,0\r\n\r\nOK\r\n", send("AT+CIND?"));
    }
}
