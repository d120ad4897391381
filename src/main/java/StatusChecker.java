/*
 * Makes one HTTP subscription status request and records the outcome for the game. run shows this
 * canvas and reads the reply into a zero-filled byte buffer. It then either marks an error or
 * hands the bytes to parseResponse, which scans them for a <Status> element with help from
 * findByte and bytesEqual. Results reach the game through the active and failed fields,
 * PuzzleScreen.screenState and a saved subscription value. userId, appId, startTime and
 * timeoutMillis are read during run, so they only take effect if set before it starts.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/*
 * Checks the player's subscription status with the server once and then
 * returns the display to the game screen.
 */
class StatusChecker extends Canvas implements Runnable
{
    boolean checking;
    private boolean stopped;
    private PuzzleScreen nextScreen;
    
    String userId;
    String appId;
    
    long startTime;
    
    long pollInterval;
    long timeoutMillis;
    /**
     * Set when the check ends without success: on a Dead status, or on an error or unrecognised
     * reply once more than timeoutMillis has passed since startTime.
     */
    boolean failed;
    
    boolean active;
    
    private HttpConnection connection;
    private InputStream input;
    /**
     * Holds the raw reply; findByte stops at the first zero byte, so the unused tail must stay
     * zero.
     */
    private byte[] buffer;
    private int length;
    private byte[] currentTag;
    private byte[] currentValue;
    private int parsePos;
    private String url;
    private int state;
    
    private PuzzleScreen midlet;
    
    public final void paint(Graphics g)
    {
        Display d = null;
        // Each paint of this canvas switches the display to what
        // PuzzleScreen.getRecordStore(nextScreen) returns, so this canvas stays visible only until
        // its first paint.
        d = Display.getDisplay(PuzzleScreen.getMidlet(midlet));
        d.setCurrent(PuzzleScreen.getRecordStore(nextScreen));
    }
    
    /**
     * midlet supplies the MIDlet for the Display lookup and the subscription save; screen is only
     * passed to getRecordStore in paint.
     */
    public StatusChecker(PuzzleScreen midlet, PuzzleScreen screen)
    {
        this.midlet = midlet;
        checking = false;
        stopped = false;
        startTime = 0;
        connection = null;
        input = null;
        buffer = new byte[4096];
        nextScreen = screen;
    }
    
    // Requests the status from the server and parses the reply
    public final void run()
    {
        Display d = Display.getDisplay(PuzzleScreen.getMidlet(midlet));
        
        // paint() hands the display back to the game; setting the shown game screen again here
        // would have MicroEmulator hide it after showing it, and the game stops painting.
        d.setCurrent(this);
        
        // Both outcome branches below set stopped, so the body runs exactly once per call to run.
        while (!stopped)
        {
            checking = true;
            
            // Clear the message container
            for (int i = 0; i < buffer.length; i++)
            {
                buffer[i] = 0;
            }
            
            url = "http://subscriptions.example/servlet/CheckMRC?xup=" + userId + "&appid=" + appId;
            // 0 = request running, 3 = error, 1 = finished
            state = 0;
            
            try
            {
                connection = (HttpConnection) Connector.open(url);
                
                if (connection.getResponseCode() == HttpConnection.HTTP_OK)
                {
                    input = connection.openInputStream();
                    // getLength returns -1 when the server sends no length, which selects the
                    // byte-by-byte branch below.
                    length = (int) connection.getLength();
                    
                    if (length > 0)
                    {
                        int pos = 0;
                        
                        //Read sequentially till end is reached.
                        while (true)
                        {
                            // A screenState of 48, the same value set below on failure, abandons
                            // the read as an error.
                            if (PuzzleScreen.screenState == 48)
                            {
                                state = 3;
                                break;
                            }
                            
                            int readByteCount = input.read(buffer, pos, buffer.length - pos);
                            
                            if (readByteCount == -1)
                            {
                                break;
                            }
                            
                            pos += readByteCount;
                        }
                    }
                    else
                    {
                        length = 0;
                        
                        while (true)
                        {
                            if (PuzzleScreen.screenState == 48)
                            {
                                state = 3;
                                break;
                            }
                            
                            int readByte = input.read();
                            
                            if (readByte == -1)
                            {
                                break;
                            }
                            
                            // A reply longer than the 4096-byte buffer throws here, and the catch
                            // below turns that into the error state.
                            buffer[length] = (byte) readByte;
                            length++;
                        }
                    }
                }
                else
                {
                    state = 3;
                }
            }
            catch (Exception ex)
            {
                // Any exception, including a failed open, ends the attempt in the error state
                // instead of escaping run.
                state = 3;
            }
            finally
            {
                try
                {
                    if (input != null)
                    {
                        input.close();
                    }
                    
                    if (connection != null)
                    {
                        connection.close();
                    }
                }
                catch (IOException ex) {}
            }
            
            if (state == 3)
            {
                // screenState 48 reports the error to the game; state 1 then marks the request as
                // finished.
                PuzzleScreen.screenState = 48;
                state = 1;
                
                // Example: with startTime 10000 and timeoutMillis 30000, an error at time 50000
                // gives 40000 > 30000 and sets failed; at 35000 it does not.
                if (System.currentTimeMillis() - startTime > timeoutMillis)
                {
                    failed = true;
                }
                
                stopped = true;
            }
            else
            {
                parseResponse();
                
                state = 1;
                
                stopped = true;
            }
            
        }
    }
    
    private void parseResponse()
    {
        // Each pass takes one group: the opening tag with its brackets, the bytes up to the next
        // '<' as its value, then it skips past the following '>' without checking the closing
        // tag's name. For <Status>Active</Status> the tag is bytes 0-7, the value bytes 8-13, and
        // parsing resumes at 23.
        parsePos = 0;
        
        while (true)
        {
        	currentTag = new byte[0];
        	
        	int tagStart = findByte(parsePos, (byte)'<');
        	
        	if (tagStart != -1)
        	{
        		int tagEnd = findByte(tagStart + 1, (byte)'>');
            	
        		if (tagEnd != -1)
        		{
        			int valueEnd = findByte(tagEnd + 1, (byte)'<');
                	
                	if (valueEnd != -1)
                	{
                		int tagClose = findByte(valueEnd + 1, (byte)'>');
                		
                		if (tagClose != -1)
                		{
                    		currentTag = new byte[tagEnd - tagStart + 1];
                            
                            for (int j = tagStart; j <= tagEnd; j++)
                            {
                                currentTag[j - tagStart] = buffer[j];
                            }
                            
                            currentValue = new byte[valueEnd - tagEnd - 1];
                            
                            for (int j = tagEnd + 1; j < valueEnd; j++)
                            {
                                currentValue[j - tagEnd - 1] = buffer[j];
                            }
                            
                            parsePos = tagClose + 1;
                		}
                	}
        		}
        	}
        	
        	if (currentTag.length == 0)
            {
                break;
            }
            else
            {
                // Tags other than <Status>, and Status values other than Active or Dead, are
                // skipped and scanning continues with the next group.
                if (bytesEqual(currentTag, "<Status>"))
                {
                    if (bytesEqual(currentValue, "Active"))
                    {
                        startTime = System.currentTimeMillis();
                        
                        // Activate the subscription
                        PuzzleScreen.saveSubscription(midlet, (byte) 5);
                        active = true;
                        System.currentTimeMillis();
                        return;
                    }
                    else if (bytesEqual(currentValue, "Dead"))
                    {
                        // A Dead status sets screenState 49 and failed at once, without waiting
                        // for the timeout.
                        PuzzleScreen.screenState = 49;
                        failed = true;
                        return;
                    }
                }
            }
        }
        
        // Reaching here means no Active or Dead status was found, which is handled like a request
        // error.
        PuzzleScreen.screenState = 48;
        
        // Give up once the timeout has passed
        if (System.currentTimeMillis() - startTime > timeoutMillis)
        {
            failed = true;
        }
    }
    
    private int findByte(int start, byte b)
    {
        // Relies on a zero byte occurring before the end of buffer; the scan stops at that byte or
        // at b, whichever comes first.
        while (buffer[start] != 0 && buffer[start] != b)
        {
            start++;
        }
        
        if (buffer[start] == 0)
        {
            return -1;
        }
        else
        {
            return start;
        }
    }
    
    private static boolean bytesEqual(byte[] bytes, String s2)
    {
        // getBytes uses the platform default encoding, so it matches the raw reply bytes only for
        // ASCII text such as the tags compared here.
        byte[] strBytes = s2.getBytes();
        
        if (bytes.length != strBytes.length)
        {
            return false;
        }
        
        for (int n = 0; n < bytes.length; n++)
        {
            if (bytes[n] != strBytes[n])
            {
                return false;
            }
        }
        
        return true;
    }
}
