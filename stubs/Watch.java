/*
 * Stand-in for the wrist watch, a device that is not rebuilt here. It runs on BlueCove's emulated
 * stack, finds the phone's serial-port service by its UUID, sends each line of standard input as
 * an AT command ending in CR, and prints all the phone sends back, asked or not. When input ends
 * it closes the link.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class Watch {
    public static void main(String[] args) throws Exception {
        String url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                .selectService(new UUID(0x8E771401L), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        if (url == null) {
            System.err.println("No phone offers the watch-phone service");
            System.exit(1);
        }
        StreamConnection link = (StreamConnection) Connector.open(url);
        InputStream in = link.openInputStream();
        OutputStream out = link.openOutputStream();
        System.out.println("Connected to " + url);
        Thread printer = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                for (int n; (n = in.read(buffer)) > 0;) {
                    System.out.print(new String(buffer, 0, n, "ISO-8859-1"));
                    System.out.flush();
                }
            } catch (IOException closed) {
            }
        });
        printer.setDaemon(true);
        printer.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null;) {
            out.write((line + "\r").getBytes("ISO-8859-1"));
            out.flush();
            // The phone takes what has arrived as one command: let it answer before the next.
            Thread.sleep(300);
        }
        link.close();
        System.exit(0);
    }
}
