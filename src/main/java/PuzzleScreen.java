import com.synorex.midp.BitmapFont;
import com.synorex.midp.CapcomMIDlet;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import com.synorex.midp.Menu;
import com.synorex.midp.SoundPlayer;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class PuzzleScreen implements GameHandler 
{
    /**
     * Set from CAPCOM_ENABLE_MRC in init. It gates all subscription checking, along with loading
     * record slot 5.
     */
    private static boolean initialized = false;
    private boolean ready = false;
    private boolean answersVisible = false;
    private byte academyIndex = 0;
    /**
     * Set from CAPCOM-GMG-FORCE-EXIT in init.
     */
    private boolean busy = false;
    private CapcomMIDlet midlet;
    private GameScreen canvas;
    private BitmapFont font;
    private SoundPlayer controller;
    private Image background = null;
    private Image backgroundImage1 = null;
    private Image cursor = null;
    private Image buttonImage = null;
    private Image bannerImage2 = null;
    private Image cellTile = null;
    private Image titleImage = null;
    private Image buttonImages[] = null;

    private Image arrowUp = null;
    private Image arrow = null;
    private Image arrowUpHighlighted = null;
    private Image arrowDownHighlighted = null;

    private Image gridBackground = null;
    
    private Image lineHorizontalNormal = null;
    private Image lineVerticalNormal = null;
    private Image lineHorizontalBold = null;
    private Image lineVerticalBold = null;
    
    private Image writeIcons[] = null;

    private Image arrowImage = null;
    private Image arrowImages[] = null;
    
    private Image gridImperfection = null;
    
    private Image heart = null;
    
    private Image cellEmpty = null;
    private Image cellDone = null;
    
    private Image alternateSlotImage = null;
    
    private Image cellLocked = null;

    private Image cornerBottom = null;

    private Image boardBackground = null;

    private Image boardOverlay = null;
    
    private Image timerFrame = null;
    
    private Image examToDoIcon = null;
    private Image examCompletedIcon = null;
    
    private Image cornerTop = null;
    
    private Image emptyMedal = null;
    
    private Image glowL = null;
    
    private Image bannerImage = null;
    private Image coinImage = null;
    private Image gemImage = null;

    private String[] strings;
    private String[][] stringTable;
    private byte musicState = 1;
    /**
     * Steps of 20 from 0 to 100.
     */
    private byte flags[] = {0,20,40,60,80,100};
    private byte progressValue[] = new byte[2];
    public static byte difficulty = 0;
    private byte lastAction = 0;
    private byte lastState = 0;
    private String message = null;
    private int messageLeft = 0;
    private int messageLeftNarrow = 0;
    private int elapsed = 0;
    private int animFrame = 0;
    private int cursorIndex = 0;
    private boolean active = true;
    private byte saveState = 0;
    private byte menuSelection = 0;
    private boolean hidden;
    private boolean pendingReset = false;

    // Single-bit masks, 1 << 1 up to 1 << 20
    private static int bit1 = 2;
    private static int bit2 = 4;
    private static int bit3 = 8;
    private static int bit4 = 16;
    private static int bit5 = 32;
    private static int bit6 = 64;
    private static int bit7 = 128;
    private static int bit8 = 256;
    private static int bit9 = 512;
    private static int bit10 = 1024;
    private static int bit11 = 2048;
    private static int bit12 = 4096;
    private static int bit13 = 8192;
    private static int bit14 = 16384;
    private static int bit15 = 32768;
    private static int bit16 = 65536;
    private static int bit17 = 131072;
    private static int bit18 = 262144;
    private static int bit19 = 524288;
    private static int bit20 = 1048576;
    /**
     * Ten masks in descending order, from bit19 down to bit10.
     */
    private static int[] bitsHighToLow = {bit19, bit18, bit17, bit16, bit15, bit14, bit13, bit12, bit11, bit10};
    private int pressedKeys;
    private int elapsedTime;
    public static byte screenState = 0;
    private static byte mode = -1;
    private static byte animationId = -1;
    private static byte animationSpeed = 0;
    private Menu activeMenu;
    private static byte slotIndex1 = -1;
    private static byte slotIndex2 = -1;
    private static byte slotIndex3 = -1;
    private static byte slotIndex4 = -1;
    private static byte slotIndex5 = -1;
    private static byte slotIndex6 = -1;
    private static byte slotIndex7 = -1;
    private static byte slotIndex8 = -1;
    private static byte slotIndex9 = -1;
    private static byte slotIndex10 = -1;
    private static byte slotIndex11 = -1;
    private static byte slotIndex12 = -1;
    private static byte slotIndex13 = -1;
    private static byte slotIndex14 = -1;
    private static byte slotIndex15 = -1;
    private static byte slotIndex16 = -1;
    private static byte slotIndex17 = -1;
    private static byte slotIndex18 = -1;
    private static byte slotIndex19 = -1;
    private static byte slotIndex20 = -1;
    private static byte slotIndex21 = -1;
    private static byte slotIndex22 = -1;
    private static byte slotIndex23 = -1;
    private static byte slotIndex24 = -1;
    private static byte slotIndex25 = -1;
    private static byte slotIndex26 = -1;
    private static byte slotIndex27 = -1;
    private static byte slotIndex28 = -1;
    private static byte slotIndex29 = -1;
    private static byte slotIndex30 = -1;
    private static byte slotIndex31 = -1;
    private static String[] sharedTexts = null;
    private ThemedTextList dialog = null;
    private int[] rgbData;
    private int fadeLevel = 0;
    private boolean fadingIn = true;
    private long fadeStartTime = 0;
    private byte branchFlag = 0;
    private byte[] edgeCounts = new byte[4];
    private byte[][][] arrowClues = new byte[4][][];
    private int bottomY = 0;
    private boolean compact = false;
    private boolean canScroll = false;
    private byte step = 0;
    private byte gridSize = 0;
    private short cellData[][][] = null;
    private byte[][] board = null;
    private byte[] cornerMarks = null;
    private byte[] centerMarks = null;
    private int cursorX = 0;
    private int cursorY = 0;
    private int currentIndex = 0;
    private byte difficulty2 = 0;
    private byte difficultyIndex = 0;
    /**
     * Each name ends in a slash so it can be used directly as a path prefix.
     */
    private String dataNames[] = {"Apprentice/", "Amateur/", "Professional/", "Master/", "Genius/", "academy/", "tutorial/"};
    private String medalNames[] = {"NOVICE", "APPRENTICE", "AMATEUR", "PROFESSIONAL", "MASTER", "GENIUS"};
    private String hintText = "";
    private Random random = new Random(System.currentTimeMillis());
    private boolean answered = false;
    private byte[] solution = null;
    private short bitOffset = 50;
    private boolean solved = false;
    private int gridPixelSize = 0;
    private int cellSize = 0;
    private int[][] candidateOffsets = null;
    private int boardX = 0;
    private int boardY = 0;
    private long accumulatedTime = 0;
    private long startTime = 0;
    private byte historyLimit = 5;
    /**
     * One more entry than historyLimit, so 6 rows.
     */
    private byte[][] history = new byte[historyLimit + 1][];
    private byte currentLevel = 0;

    private boolean dragging = false;
    private byte menuCursor2 = 0;

    private int buttonSpacing = 0;
    private byte firstSlotIndex = 0;

    private byte pieceStates[] = null;

    private byte cooldown = 0;
    private byte progress = 0;
    private int cursorPos = 0;
    private boolean hasOverlay = false;

    private boolean pendingSolve = true;
    private long solvedAtMs = 0;

    private static final String[] checkStrings = {"KEN_KEN_LANGUAGE","KEN_KEN_SETTINGS","KEN_KEN_GAME","KEN_KEN_PROGRESS","KEN_KEN_TIME","KEN_KEN_MRC"};

    private static byte currentPuzzle = 0;
    private byte[][] cachedSlots = new byte[5][];
    private boolean dataPending = false;
    private boolean hintShown = false;
    private int columnCount = 0;
    private int rowCount = 0;
    private int gridAreaHeight = 0;
    private int gridX = 0;
    private int gridY = 0;
    private int gapX = 0;
    private int gapY = 0;
    private int cellIndex = 0;
    private int firstCell = 0;
    private int hiddenAbove = 0;
    private int downArrowTimer = 0;
    private byte[] cellFlags = null;
    private byte[] bestTimes = null;
    private long[][] puzzleTimes = null;
    private boolean touchPending = false;
    private int touchX = 0;
    private int touchY = 0;
    private String[] cellLabels = null;
    private byte menuCursor = 0;
    private int panelHeight = 0;
    private static boolean extraAllowed = false;
    private byte menuMode = 0;
    private int fadeAmount = 0;
    private boolean gridFits = false;
    private String titleText = null;
    private String subtitleText = null;
    private byte headerStyle = -1;
    private String fileName = null;
    private byte firstLockedIndex = 0;
    private int listX = 0;
    private int listY = 0;
    private byte highlightLimit = 0;
    private int availableHeight = 0;
    private int rowStep = 0;
    private byte scrollOffset = 0;
    private byte visibleRows = 0;
    private int listGap = 0;
    private int medalY = 0;
    private byte introDone = 0;
    private int dialogHeight = 0;
    private int dialogY = 0;
    private byte animFrame2 = 0;
    private boolean flagOne = false;
    private boolean confirmed = false;
    private boolean blinkHidden = false;
    private boolean flagFour = false;
    private long elapsedTime2 = 0;
    private byte animationState = 0;
    private int messageId = 0;
    private byte attempts = 3;
    private byte markerMode = 0;
    private long hintTime = 0;
    private byte[] candidateCells = null;
    private byte chosenCell = 0;
    private boolean animating = false;
    private static String hintText2 = "V1.0.1";
    private int pendingStep = 0;
    private boolean active2 = false;
    private boolean hintVisible;
    private int pendingSelection = -1;
    private static byte[] networkErrorText = "There was a network error trying to confirm your subscription to KenKen.  It has been over 10 days since your last network connection.  Your subscription has been suspended until you can connect to the network again to confirm your subscription status.  If you are still subscribed, please try connecting to the network again to confirm your subscription.".getBytes();
    private static byte[] cancelledText = "Your subscription to KenKen has been cancelled. If you would like to subscribe again, please contact Customer Care to activate KenKen.".getBytes();
    private StatusChecker subscription;

    static
    {
        new StringBuffer();
        new Random();
    }

    public PuzzleScreen(CapcomMIDlet midlet)
    {
        // Byte tables that are built but never used
        byte[] unusedDigits = {50, 54, 57, 50, 57};
        byte[] unusedLayout = {5, 3, 5, 3, 0, 2, 0};
		this.midlet = midlet;
        // Both pending values start at -1.
        this.setPendingState((byte)-1, (byte)-1);
    }
    
    public final void init(GameScreen canvas)
    {
        this.canvas = canvas;

        // A fresh array is made on every init, so slots cached by an earlier run are dropped
        // before the records are loaded.
        cachedSlots = new byte[5][];
        
        // Falls back to a fixed version string when the property lookup throws or returns null.
        try {hintText2 = GameScreen.getProperty("MIDlet-Version");}
        catch (Exception e) {hintText2 = "V1.0.1";}
        if (hintText2 == null)
            hintText2 = "V1.0.1";
        
        try
        {
        	String enableMRC = GameScreen.getProperty("CAPCOM_ENABLE_MRC");
        	// A missing property throws on toLowerCase, and the catch treats that as disabled.
        	// Only a case-insensitive "true" turns the subscription checks on.
        	enableMRC = enableMRC.toLowerCase();
        	if(enableMRC.equals("true"))
        	{
        		initialized = true;
        	}
        	else
        	{
        		initialized = false;
        	}
        }
        catch(Exception e)
        {
        	//Flag is NOT set
        	initialized = false;
        }
        
        try
        {
        	String forceExit = GameScreen.getProperty("CAPCOM-GMG-FORCE-EXIT");
        	// A missing or unreadable property falls into the empty catch below, so busy keeps its
        	// previous value.
        	forceExit = forceExit.toLowerCase();
        	if(forceExit.equals("true"))
        	{
        		busy = true;
        	}
        	else
        	{
            	busy = false;
        	}
        }
        catch(Exception e)
        {        	
        }
        try 
        {
        	String enableAdverts = GameScreen.getProperty("CAPCOM_ENABLE_GETMORE");
        	enableAdverts = enableAdverts.toLowerCase();
        	boolean b = enableAdverts.equals("true");
        } 
        catch (Exception e) {}
        
        this.canvas.resetFrameDelay(12);

        background = GameScreen.loadImage("/capcom_logo.png");		
		// One int per pixel of the logo. The row stride equals the width, so a 100x40 image fills
		// 4,000 entries.
		rgbData = new int[background.getWidth() * background.getHeight()];
		background.getRGB(rgbData, 0, background.getWidth(), 0, 0, background.getWidth(), background.getHeight());		
		// Existing records are cleared before the six slots are sized. Slots 0 to 5 get 1, 4, 5,
		// 7, 5 and 14 bytes.
		GameScreen.clearRecords();
		GameScreen.allocateRecords(6);
		GameScreen.allocateRecordSlot(0, 1);
		GameScreen.allocateRecordSlot(1, 4);
		GameScreen.allocateRecordSlot(2, 5);
		GameScreen.allocateRecordSlot(3, 7);
		GameScreen.allocateRecordSlot(4, 5);
		GameScreen.allocateRecordSlot(5, 14);
		
		this.loadRecord((byte)0);
        this.loadRecord((byte)1);
        this.loadRecord((byte)2);
        if(initialized)
        {
			subscription = new StatusChecker(this,this);
	        subscription.userId = com.synorex.midp.GameScreen.getProperty("CarrierDeviceId");
	        subscription.appId = com.synorex.midp.GameScreen.getProperty("mrc-appid");
	        // Falls back to a fixed application id when the mrc-appid property is absent.
	        if(subscription.appId == null)
	        	subscription.appId = "KENKEN";	        
	        subscription.startTime = 0;
	        subscription.failed = false;
	        subscription.active = false;            		        
	        subscription.pollInterval = 0;
	        subscription.timeoutMillis = 0;
	        try
	        {    
	        	subscription.pollInterval = Integer.parseInt(com.synorex.midp.GameScreen.getProperty("mrc-check"));
	        	// The mrc-check property is a count of days. Multiplying by 86,400,000 turns it
	        	// into milliseconds, so "2" becomes 172,800,000. A missing property makes parseInt
	        	// throw NumberFormatException, which leaves the value at 0.
	        	subscription.pollInterval *= 1000 * 60 * 60 * 24;
	        }
	        catch(java.lang.NumberFormatException nfe){}
	        try
	        {    
	        	// The mrc-lock property is also read in days and converted to milliseconds in the
	        	// same way. If it is missing or not a number, the value stays at 0.
	        	subscription.timeoutMillis = Integer.parseInt(com.synorex.midp.GameScreen.getProperty("mrc-lock"));
	        	subscription.timeoutMillis *= 1000 * 60 * 60 * 24;
	        }
	        catch(java.lang.NumberFormatException nfe){}
        }		
		
        
        if(initialized)
        {
        	try
        	{
        		// If reading slot 5 fails, saving it creates the slot, so later loads find it.
        		this.loadRecord((byte)5);
		    }
		    catch(Exception e)
		    {
		    	saveRecord((byte)5);
		    }
        }
        
        // This keeps the first index whose cached slot is filled. If none is filled, currentPuzzle
        // is left at 4, the last index tried.
        for(int index = 0; index < 5; index++)
        {
        	currentPuzzle = (byte)index;
        	if(cachedSlots[currentPuzzle] != null)
        	{
        		break;
        	}
        }        
        
        this.loadFonts();  

		this.activeMenu = new ScrollPicker(this.font, GameScreen.screenWidth, GameScreen.screenHeight, canvas, false);
        this.stringTable = new String[1][7];
        
        for(int idx = 0; idx < 1; ++idx)
        {
            canvas.loadStrings(this.stringTable[idx], "boot", 1, idx, 7, true, -1);
        }
        this.buttonImages = new Image[5];
        for(int idx = 0; idx < this.buttonImages.length; ++idx)
        {
            this.buttonImages[idx] = GameScreen.loadImage("/Theme_" + difficulty + "/softkeys/icon_" + idx + ".png");
        }
        this.arrowUp = GameScreen.loadImage("/Theme_" + difficulty + "/arrow_up.png");
        this.arrow = GameScreen.loadImage("/Theme_" + difficulty + "/arrow_down.png");
        this.arrowUpHighlighted = GameScreen.loadImage("/Theme_" + difficulty + "/arrow_up_highlighted.png");
        this.arrowDownHighlighted = GameScreen.loadImage("/Theme_" + difficulty + "/arrow_down_highlighted.png");
        
        screenState = 0;
                
        // gridPixelSize is still 0 here, so this gives half the width minus 9. A 240-pixel-wide
        // screen yields 111.
        boardX = GameScreen.screenWidth / 2 - gridPixelSize / 2 - 9;
        boardY = GameScreen.screenHeight / 2 - gridPixelSize / 2 - 23;
        candidateOffsets = new int[6][];
        pieceStates = new byte[6];
        backgroundImage1 = GameScreen.loadImage("/Theme_" + difficulty + "/background_image01.png");
        cursor = GameScreen.loadImage("/Theme_" + difficulty + "/background_image02.png");
        buttonImage = GameScreen.loadImage("/Theme_" + difficulty + "/background_tile_top.png");
        bannerImage2 = GameScreen.loadImage("/Theme_" + difficulty + "/background_tile_middle.png");
        cellTile = GameScreen.loadImage("/Theme_" + difficulty + "/background_tile_bottom.png");
        
        // This is the number of tiles needed to span the width, plus one for a partial tile. A
        // 240-pixel screen with 32-pixel tiles needs 8.
        this.lastAction = (byte)(GameScreen.screenWidth / this.buttonImage.getWidth() + 1);
        // This is the number of tiles needed to span the height, plus one for a partial tile.
        this.lastState = (byte)(GameScreen.screenHeight / this.cellTile.getHeight() + 1);

		this.fileName = 	GameScreen.getGmgName(); 
		GameScreen.isGmgDisplay();
		
        // These are fixed fractions of the screen width. At 240 pixels they give 40, 79 and 235.
        this.messageLeft = GameScreen.screenWidth * 17 / 100;
        this.messageLeftNarrow = GameScreen.screenWidth * 33 / 100;
        this.elapsed = GameScreen.screenWidth * 98 / 100;

        // Loaded without keeping the result
        GameScreen.loadImage("/Theme_" + difficulty + "/grid/line_vertical_6x6_normal.png");
        GameScreen.loadImage("/Theme_" + difficulty + "/grid/line_horizontal_6x6_bold.png");
        
        // Scrolling is enabled only on landscape screens taller than 150 pixels.
        if (GameScreen.screenWidth > GameScreen.screenHeight && GameScreen.screenHeight > 150)
		{
	        canScroll = true;
		}
        
		
        // The dialog is built only once and then kept across later init calls.
        if(dialog == null)
            dialog = new ThemedTextList(canvas, this.font, (byte)1);		
    }

    private void loadFonts()
    {           
        // The old font is dropped before collecting garbage, so its memory can be reclaimed before
        // the new glyphs are loaded.
        this.font = null;
        System.gc();
        
        // The font has three slots: 0 for titles, 1 for main text and 2 for numbers.
        font = new BitmapFont(3);
        font.load(0, difficulty + "/fontlib_title", (byte)2, (byte)8, (byte)16, (short)0, (byte)1);
        font.load(2, difficulty + "/fontlib_number", (byte)1, (byte)4, (byte)7, (short)0, (byte)1);
        // The main font's first size argument is 2 when difficulty is 1 and 1 otherwise.
        font.load(1, difficulty + "/fontlib_main", (byte)(1 + (difficulty == 1 ? 1 : 0)), (byte)4, (byte)14, (short)0, (byte)1);
    }
    
    private void enterScreen(byte state, boolean flag)
    {
        // Input is cleared so that keys or touches from the previous screen are not carried into
        // the new state.
        this.resetInput();
        this.step = 0;
        screenState = state;
    }
    
    private void shutdown()
    {
    	// References are cleared and a collection is requested before handing control back to the
    	// midlet to quit.
    	active = false;
    	hidden = true;
    	
        controller = null;
        this.font = null;
        System.gc();
        
        midlet.quit();
    }

    public final void hideNotify()
    {
    	// This dereferences buttonImages and activeMenu, so hideNotify must not arrive before init
    	// has loaded them.
    	final int itemY = GameScreen.screenHeight - this.buttonImages[0].getHeight() - 2 * BitmapFont.getCharHeight(this.activeMenu.getFontId());
    	hidden = true;

    	if (screenState == 5)
    	{
    		 animationId = 21;
             // This must be read before enterScreen runs, because enterScreen overwrites
             // screenState. The value saved here is therefore always 5.
             animationSpeed = screenState;
             enterScreen((byte)3, false);
             this.stopSound();    		
    	}
    	else if (screenState == 4)
    	{
    		// Pausing in state 4 stops the sound, queues states 1 and 2, and shows a message with
    		// a single Return option.
    		mode = 1;
    		this.stopSound();
    		this.setPendingState((byte)1, (byte)2);
    		// This needs strings to hold at least 21 entries by the time the screen is in state 4.
    		this.dialog.setText(this.strings[20], GameScreen.screenWidth/2, GameScreen.screenHeight/2, GameScreen.screenWidth * 90 / 100, GameScreen.screenHeight * 30 / 100, 0, 2, true);
    		
    		final String[] options = new String[1];
			options[0] = "Return"; 
    		((ListScreen)this.activeMenu).setupList(options, GameScreen.screenWidth/2, itemY, 1, 0, 0, 2, 1, (byte)2,true,false);    		  		    		
    	}
    }
    
    public final void showNotify()
    {
		hidden = false;
    }
    
    
    /**
     * Clears held keys, the input timer and any pending touch.
     */
    private void resetInput()
    {
        this.pressedKeys = 0;
        this.elapsedTime = 0;
        this.touchPending = false;
        this.touchX = 0;
        this.touchY = 0;
    }
}
