/*
 * Acts as the phone end of a Bluetooth serial link that a watch talks to with AT commands. The
 * constructor starts a worker thread running run(), whose byte state drives the loop. In state 0
 * it registers a serial-port service, blocks until a client connects, opens both streams and moves
 * to state 1. In state 1 each pass calls handleInput, which reads one command, logs it on the
 * form, chooses a canned reply by prefix and writes it back. disconnect closes everything and
 * returns to state 0 so a new client can connect. Writes from the worker and the UI-thread test
 * command are serialized on this object's lock.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class WatchPhoneEmulator extends Form implements Runnable, CommandListener
{
    /**
     * Runs this object's run(); it is started as soon as the form is constructed.
     */
    private Thread thread = new Thread(this);
    private LocalDevice localDevice;
    private StreamConnectionNotifier notifier;
    private StreamConnection connection;
    /**
     * 0 means registering and waiting for a client, and 1 means connected and reading commands. 99
     * is set only while disconnect is closing resources.
     */
    private byte state = 0;
    /**
     * A short-form UUID whose toString form becomes the host part of the btspp server URL.
     */
    private static final UUID serviceUuid = new UUID(0x8E771401L);
    /**
     * Builds up across passes until a reply is written, and is then cleared in handleInput or
     * disconnect.
     */
    private String commandText = "";
    private String response = "";
    private InputStream inputStream;
    private OutputStream outputStream;
    private int bytesAvailable;
	private int bytesRead;
    private Command testCommand;
    private boolean running = true;
	/**
	 * The last volume accepted from AT*SEVOL=3, reported back as the third entry of AT*SEVOL?.
	 */
	private int volume = 1;
	
    public WatchPhoneEmulator(MIDlet midlet)
    {
        super("OpenWatch");
        testCommand = new Command("Test Message", Command.OK, 1);
        addCommand(testCommand);
        setCommandListener(this);
        thread.start();        
    }

    public final void run()
    {
        // Each pass ends with a 30 ms sleep, so state 1 polls for input without spinning.
        while (running)
        {
            switch (state)
            {
            case 0:
                try {
                    localDevice = LocalDevice.getLocalDevice();
                    // GIAC makes the device discoverable to any inquiring device, so the watch can
                    // find the service.
                    localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                    try
                    {                
                        // "localhost" in a btspp URL opens a server notifier, and the name
                        // parameter becomes the service name in the record.
                        notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + serviceUuid.toString() + ";name=SEMC Watch Phone");
                        append("Waiting for connection. Press a button on the watch.\n");
                        // Blocks the worker thread until a client connects, while the UI thread
                        // stays responsive.
                        connection = notifier.acceptAndOpen();
						append("Connected\n");
                        inputStream = connection.openInputStream();
                        outputStream = connection.openOutputStream();
                        // The state becomes 1 only after both streams are open, because
                        // handleInput uses both.
                        state = 1;
                    }
                    catch (IOException ex)
                    {
                        append("Error: Cannot open connection.\n");
                        // Release the service and any link, so the next pass registers one service.
                        try { notifier.close(); } catch (Exception e) { }
                        try { connection.close(); } catch (Exception e) { }
                    }
                }
                catch (Exception exception) {
                    // A failure such as getting the local device leaves the state at 0, so the
                    // next pass retries after the sleep.
                    append(exception.getMessage());
                }                            
                break;
            case 1:
                handleInput();
                break;
            }             
            try
            {
                Thread.sleep(30L);
            }
            catch (InterruptedException ex) { }            
        }
    }

    /**
     * Closes each resource in its own try, so one failing close does not skip the rest. Clearing
     * commandText keeps a partial command from carrying into the next connection.
     */
    private void disconnect()
    {
        append("Disconnected\n");
        state = 99;
        commandText = "";
        try
        {
            inputStream.close();
        }
        catch (Exception ex) { 
        }
        try
        {
            outputStream.close();
        }
        catch (Exception ex) {
        }
        try
        {
            notifier.close();
        }
        catch (Exception ex) { 
        }                 
        try
        {
            connection.close();
        }
        catch (Exception ex) {
        }
        // The next pass of run re-enters case 0 and registers a new service.
        state = 0;        
    }

    /**
     * Handles at most one command per call; any exception while parsing or writing ends the
     * connection.
     */
    private void handleInput()
    {
		response = "";
        try
        {
			int firstByte;
            // This read blocks until a byte arrives, and -1 means the client closed the stream.
            if ((firstByte = inputStream.read()) < 0)
            {
                disconnect();
                return;
            }			
            // The rest of the command is taken from bytes already buffered. If none are buffered
            // yet, this pass returns and the byte just read stays in commandText for the next pass.
            commandText += (char)firstByte;
            bytesAvailable = inputStream.available();
            if (bytesAvailable == 0)
                return;
			byte[] commandBytes = new byte[bytesAvailable];
			// If fewer bytes arrive than available() reported, a warning is logged and only the
			// bytes actually read are used.
			bytesRead = inputStream.read(commandBytes);
            if(bytesRead != bytesAvailable)
            	append("Error. Only " + Integer.toString(bytesRead) + " bytes read\n");
            for (int i = 0; i < bytesRead; i++) commandText += (char)commandBytes[i];
			// CR and LF are stripped only for the log line; the matching below still sees the raw
			// text.
			append(replaceAll(replaceAll(commandText, "\r", ""), "\n", "") + "\n");	
			// Each branch tests a prefix of the whole buffered text, so parameters and trailing
			// CR/LF after the prefix do not matter. If several commands arrive in one read, only
			// the leading one is matched, and the rest is cleared along with it.
			if(commandText.startsWith("AT*SEAM="))
                response = "\r\n*SEAM: 6101\r\n\r\nOK\r\n"; 
			else if(commandText.startsWith("AT*SEAUDIO"))
                response = "\r\nERROR\r\n"; 
            else if (commandText.startsWith("AT+CIND=?"))
            	response = "\r\n+CIND:(\"service\",(0-1)),(\"callheld\",(0-2)),(\"call\",(0-1)),(\"callsetup\",(0-3)),(\"signal\",(0-5)),(\"roam\",(0-1)),(\"battchg\",(0-5)),(\"message\",(0-1)),(\"batterywarning\",(0-1)),(\"chargerconnected\",(0-1))\r\n\r\nOK\r\n";	
			else if(commandText.startsWith("AT+CIND?"))
                response = "\r\n+CIND: 1,0,0,0,4,0,5,0,0,0\r\n\r\nOK\r\n"; 
            else if(commandText.startsWith("AT+CMER="))
                response = "\r\nOK\r\n"; 
            else if(commandText.startsWith("AT+CCWA"))
                response = "\r\nOK\r\n"; 
            else if(commandText.startsWith("AT+CLIP"))
                response = "\r\nOK\r\n";                
            else if(commandText.startsWith("AT+GCLIP"))
                response = "\r\nOK\r\n"; 
            else if(commandText.startsWith("AT+CSCS="))
                response = "\r\nOK\r\n"; 
            else if(commandText.startsWith("AT*SEMMIR="))
                response = "\r\nOK\r\n"; 
            else if (commandText.startsWith("AT*SEVOL?"))
            	response = "\r\n*SEVOL: 1,4\r\n\r\n*SEVOL: 2,4\r\n\r\n*SEVOL: 3," + Integer.toString(volume) + "\r\n\r\nOK\r\n";	
            else if (commandText.startsWith("ATE0"))
                response = "\r\nOK\r\n"; 
            else if(commandText.startsWith("AT+CCLK?")) {
				String year = "";				
                    String month = "";
                    String day = "";
                    String hour = "";
                    String minute = "";
                    String second = "";
                Date date = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                    
                int currentYear = calendar.get(Calendar.YEAR);
                year += currentYear;
                // Calendar.MONTH is zero-based
                int currentMonth = calendar.get(Calendar.MONTH) + 1;
                if(currentMonth < 10) month += "0";
                month += currentMonth;
                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                if(currentDay < 10) day += "0";
                day += currentDay;
         
                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                if(currentHour < 10) hour += "0";
                hour += currentHour;
                int currentMinute = calendar.get(Calendar.MINUTE);
                if(currentMinute < 10) minute += "0";
                minute += currentMinute;
          
                int currentSecond = calendar.get(Calendar.SECOND);
                if(currentSecond < 10) second += "0";
                second += currentSecond;
                    
                // The "+00" offset is fixed and does not follow the calendar's default time zone.
                String time = (year + "/" + month + "/" + day + "," + hour + ":" + minute + ":" + second + "+00");
                response = "\r\n+CCLK: \"" + time + "\"\r\n" + "\r\nOK\r\n";   
            } 
            else if (commandText.startsWith("AT+CSIL?"))
                response = "\r\n+CSIL: 0\r\n\r\nOK\r\n";                 
            else if(commandText.startsWith("AT*SEVOL=3")) {
				int volumeLevel;
				try
				{
					// startsWith makes indexOf 0, and +11 skips the prefix plus one separator
					// character. "AT*SEVOL=3,12\r" yields "12". For "AT*SEVOL=3,7\r" the two
					// characters "7\r" fail to parse, so the fallback reads only "7".
					volumeLevel = Integer.parseInt(commandText.substring(commandText.indexOf("AT*SEVOL=3") + 11, commandText.indexOf("AT*SEVOL=3") + 11 + 2));
				}
				catch(Exception ex)
				{
					volumeLevel = Integer.parseInt(commandText.substring(commandText.indexOf("AT*SEVOL=3") + 11, commandText.indexOf("AT*SEVOL=3") + 11 + 1));
				}
				// Levels 0 and 15 leave the stored volume unchanged, but the command is still
				// answered OK.
				if(volumeLevel != 0 && volumeLevel != 15) volume = volumeLevel;
				response = "\r\nOK\r\n";
            } 
			else if (commandText.startsWith("AT*SEMP=1")
			|| commandText.startsWith("AT*SEAVRC=68"))
            {
                // Media control commands are only shown as tags on the form and then acknowledged.
                append("<PLAY>\n");
				response = "\r\nOK\r\n";				
            } 
			else if (commandText.startsWith("AT*SEMP=2")
			|| commandText.startsWith("AT*SEAVRC=70"))
            {
                append("<STOP>\n");
				response = "\r\nOK\r\n";				
            } 
			else if (commandText.startsWith("AT*SEAVRC=76"))
            {
                append("<RW>\n");
				response = "\r\nOK\r\n";				
            } 
			else if (commandText.startsWith("AT*SEMP=5")
			|| commandText.startsWith("AT*SEAVRC=75"))
            {
                append("<FF>\n");
				response = "\r\nOK\r\n";				
            }           
			else
				// Any other command is acknowledged
				response = "\r\nOK\r\n";
            // This takes the same lock as sendResponse, so a test message from the UI thread
            // cannot interleave with a reply.
            synchronized (this) {
                outputStream.write(response.getBytes());			
                outputStream.flush();
            }
            // The buffer is cleared only once a reply has been written; the early return above
            // keeps its first byte.
            commandText = "";
        }
        catch (IOException ex)
        {
            disconnect();
        }
        catch (Exception ex)
        {
            disconnect();
        }
    }
	
	/**
	 * Copies the segments between matches left to right, adding the replacement after each one.
	 * For example, ("AT\r\n", "\r", "") gives "AT\n". The pattern must be non-empty; with an empty
	 * pattern indexOf keeps matching at markPos and the loop never advances.
	 */
	private static String replaceAll(String source, String pattern, String replacement)
	{
		String newStr = null;
		int markPos = 0;
		int maxPtrnPos = 0;
		// Go through all occurrences of this pattern
		while((maxPtrnPos = source.indexOf(pattern, markPos)) >= 0)
		{
			// Concatenate everything up to the pattern with the new string
			if (newStr == null) newStr = source.substring(markPos, maxPtrnPos) + replacement;
			else newStr += source.substring(markPos, maxPtrnPos) + replacement;
			maxPtrnPos += pattern.length();
			// set index to pos behind the pattern
			markPos = maxPtrnPos;
		}
		// The String in the argument does not contain the pattern, therefore return
		if (newStr == null) 
		{
			return source;
		}
		// Concatenate everything behind the last occurrence
		newStr += source.substring(markPos);
		return newStr;
	}

    public final void commandAction(Command command, Displayable d)
    {
        // Called on the UI thread, not on the worker.
        if (command == null) return;
        if (command == testCommand)
        {          
            // Sets indicator 8, "message" in the +CIND list, and then clears it. This runs on the
            // UI thread and writes to the same stream as the worker, one reply at a time.
            sendResponse("\r\n+CIEV: 8,1\r\n");
            sendResponse("\r\n+CIEV: 8,0\r\n"); 
        }
    }

    /**
     * Errors are swallowed, including the NullPointerException when no client has connected yet,
     * so the UI thread never sees them.
     */
    private synchronized void sendResponse(String response) {
        try {
            outputStream.write(response.getBytes());			
            outputStream.flush();
        }
        catch (Exception ex) { 
        }   
    }
}
