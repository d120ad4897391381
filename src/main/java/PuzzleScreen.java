import com.synorex.midp.BitmapFont;
import com.synorex.midp.CapcomMIDlet;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import com.synorex.midp.SoundPlayer2;
import com.synorex.midp.SoundPlayer;
import com.synorex.midp.Sprite;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ------------------------------------------------------------------------
// ----------------------------------------------------------------- PUZZLE SCREEN
// ------------------------------------------------------------------------

/**
 * Game handler for the puzzle screen. Key and touch input are collected as bits in pressedKeys and
 * read back with consumeKeyFlag, and the current menu layout is rebuilt from screenState whenever
 * the screen size changes.
 * <p>
 * All screens run through one switch keyed by screenState. Screen changes pass through state 3,
 * which loads the target's resources before handing over.
 * <p>
 * Each prepare method is a state loop: it runs the cases from the current initState up to 16 and
 * leaves initState at 17. A caller must lower initState before calling, or no case runs. A caller
 * that starts above 1 skips the early cases, including loads that later cases rely on.
 * <p>
 * Paints the board and records screens and builds the menus in activeMenu, a ListScreen.
 * <p>
 * Ecran principal du jeu : logo de chargement, menus, grille de selection des niveaux
 * et ecrans de resultats.
 */
public class PuzzleScreen implements GameHandler {
    /**
     * Set from CAPCOM_ENABLE_MRC in init. It gates all subscription checking, along with loading
     * record slot 5.
     */
    private static boolean initialized = false;
    /* ---------------------------------------------------------------
     * INSTANCE FIELDS -- per-instance state for this PuzzleScreen
     * --------------------------------------------------------------- */
    private boolean ready = false;
    private boolean answersVisible = false;
    private byte academyIndex;
    /**
     * Set from CAPCOM-GMG-FORCE-EXIT in init.
     */
    private boolean gmgForceExit;
    private CapcomMIDlet midlet;
    private GameScreen canvas;
    private BitmapFont font;
    private SoundPlayer soundPlayer;
    private Image logoImage = null;
    private Image backgroundImage1;
    private Image backgroundImage2;
    private Image backgroundTileTop;
    private Image backgroundTileMiddle;
    private Image backgroundTileBottom;
    /** Title image */
    private Image titleImage = null;
    private Image[] softKeyImages;
    private Image arrowUp;
    private Image arrowDown;
    private Image arrowUpHighlighted;
    private Image arrowDownHighlighted;
    private Image gridBackground;
    private Image lineHorizontalNormal;
    private Image lineVerticalNormal;
    private Image lineHorizontalBold;
    private Image lineVerticalBold;
    private Image[] writeIcons;
    private Image toolbarSelector;
    private Image[] arrowImages;
    private Image gridImperfection;
    private Image toDoPuzzleIcon;
    private Image completedPuzzleIcon;
    private Image inProgressPuzzleIcon;
    private Image lockedPuzzleIcon;
    private Image cellLocked;
    private Image puzzleNumberIcon;
    private Image boardBackground;
    private Image boardOverlay;
    private Image timerFrame;
    private Image examToDoIcon;
    private Image examCompletedIcon;
    private Image cornerTop = null;
    private Image emptyMedal;
    private Image glowL;
    private Image firstPhotoImage;
    private Image coinImage = null;
    private Image gemImage = null;
    private String[] strings;
    private String[][] stringTable;
    private byte soundSetting = 1;
    /**
     * Steps of 20 from 0 to 100.
     */
    private byte flags[] = {0,20,40,60,80,100};
    private byte progressValue[] = new byte[2];
    /** Current theme (number of the /Theme_ resource folder) */
    /* ---------------------------------------------------------------
     * STATIC FIELDS -- shared by all PuzzleScreen objects
     * --------------------------------------------------------------- */
    public static byte theme;
    private byte tileColumns;
    private byte tileRows;
    /** Message text */
    private String message;
    private int titleLeft;
    private int titleLeftNarrow;
    private int titleRight;
    private int animFrame;
    private int marqueeFrame;
    private boolean active = true;
    private byte saveState = 0;
    /** Menu selection, reset during grid initialisation */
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
    /**
     * Bit mask built from the key* flags. keyPressed only ever sets bits, and consumeKeyFlag
     * clears them.
     */
    private int pressedKeys;
    private int lastKeyCode;
    /**
     * Current screen id. It is static, so it is shared by every instance.
     */
    public static byte screenState;
    private static byte mode;
    private static byte targetScreen = -1;
    private static byte originScreen;
    /** Current active options menu */
    private ListScreen activeMenu;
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
    private ThemedTextList dialog;
    private int[] logoPixels;
    private int logoAlpha = 0;
    private boolean fadingIn = true;
    private long fadeStartTime = 0;
    private byte academyIntroSeen;
    private byte[] edgeCounts = new byte[4];
    private byte[][][] arrowClues = new byte[4][][];
    private int pictureY = 0;
    private boolean compact;
    private boolean verticalToolbar;
    /**
     * Counts through the build steps of the current screen. It is reset to 0 before a layout is
     * rebuilt.
     */
    private byte step;
    /** Grid size (currently square) */
    private byte gridSize;
    /** Constant cell data */
    private short[][][] cellData;
    private byte[][] board;
    private byte[] candidateMarks;
    private byte[] excludedMarks;
    private int cursorX;
    private int cursorY;
    private int currentIndex;
    private byte difficulty;
    private byte difficultyIndex;
    /**
     * Each name ends in a slash so it can be used directly as a path prefix.
     */
    private String dataNames[] = {"Apprentice/", "Amateur/", "Professional/", "Master/", "Genius/", "academy/", "tutorial/"};
    /** Medal names (used to build medal image file names) */
    private String medalNames[] = {"NOVICE", "APPRENTICE", "AMATEUR", "PROFESSIONAL", "MASTER", "GENIUS"};
    private String operatorsText = "";
    private Random random = new Random(System.currentTimeMillis());
    private boolean showOperators;
    private byte[] solution;
    /**
     * Number of main grid cells. completedBits holds one completion bit per cell from bit 0, and the
     * extra puzzles' bits start at this offset.
     */
    private short bitOffset = 50;
    private boolean solved = false;
    private int gridPixelSize;
    private int cellSize;
    private int[][] markOffsets;
    private int boardX;
    private int boardY;
    private long accumulatedTime;
    private long startTime;
    private byte historyLimit = 5;
    /**
     * One more entry than historyLimit, so 6 rows.
     */
    private byte[][] history = new byte[historyLimit + 1][];
    /** Position in history of the board shown, for undo and redo */
    private byte historyIndex;
    private boolean dragging;
    private byte menuCursor2;
    private int toolbarWidth;
    private byte firstSlotIndex;
    private byte digitMarks[] = null;
    private byte cooldown = 0;
    /** Medal level (index into medal names, 0 = none) */
    private byte progress;
    private int academyEntry;
    private boolean hasOverlay = false;
    private boolean pendingSolve = true;
    private long solvedAtMs = 0;
    private static final String[] recordStoreNames = {"KEN_KEN_LANGUAGE","KEN_KEN_SETTINGS","KEN_KEN_GAME","KEN_KEN_PROGRESS","KEN_KEN_TIME","KEN_KEN_MRC"};
    private static byte currentSlot;
    private byte[][] cachedSlots = new byte[5][];
    private boolean dataPending;
    private boolean settingsChanged;
    private int columnCount = 0;
    private int rowCount = 0;
    private int gridAreaHeight = 0;
    private int gridX;
    private int gridY;
    private int gapX = 0;
    private int gapY = 0;
    private int cellIndex;
    private int firstCell = 0;
    private int upArrowTimer = 0;
    private int downArrowTimer = 0;
    /**
     * Bit n lives in byte n / 8 at position n % 8.
     */
    private byte[] completedBits;
    /**
     * Needs three bytes for every level in the grid.
     */
    private byte[] bestTimes;
    private long[][] puzzleTimes = null;
    private boolean touchPending;
    private int touchX;
    private int touchY;
    private String[] cellLabels = null;
    private byte menuCursor = 0;
    private int panelHeight = 0;
    private static boolean saveAvailable = false;
    private byte pulseDirection = 0;
    private int fadeAmount;
    private boolean gridTooLarge = false;
    private String titleText;
    private String subtitleText;
    private byte defaultOption = -1;
    private String moreGamesUrl;
    private byte selectedEntry = 0;
    private int listX = 0;
    private int listY = 0;
    private byte lastOpenEntry = 0;
    private int availableHeight = 0;
    private int rowStep = 0;
    private byte scrollOffset = 0;
    private byte visibleRows = 0;
    private int listGap = 0;
    /** Y-position of the medal within the dialog */
    private int medalY = 0;
    private byte tutorialOffered;
    private int dialogHeight;
    private int dialogY;
    private byte animFrame2;
    private boolean highlightingLines;
    private boolean highlightingCages;
    private boolean blinkHidden;
    private boolean flagFour;
    private long elapsedTime2;
    private byte tutorialHintStep;
    private int messageId;
    private byte hintsLeft = 3;
    private byte hintType = 0;
    private long hintStartTime = 0;
    private byte[] hintCells = null;
    private byte hintCell = 0;
    private boolean hintActive = false;
    private static String versionText = "V1.0.1";
    private int pendingStep = 0;
    private boolean running;
    private boolean hintVisible;
    private int pendingSelection = -1;
    private static byte[] networkErrorText = "There was a network error trying to confirm your subscription to KenKen.  It has been over 10 days since your last network connection.  Your subscription has been suspended until you can connect to the network again to confirm your subscription status.  If you are still subscribed, please try connecting to the network again to confirm your subscription.".getBytes();
    private static byte[] cancelledText = "Your subscription to KenKen has been cancelled. If you would like to subscribe again, please contact Customer Care to activate KenKen.".getBytes();
    private StatusChecker subscription;
    /**
     * Each entry is an index into softKeyImages, or -1 when that soft key shows no icon. Entry 0 is
     * the left soft key and entry 1 is the right one.
     */
    private byte[] softKeys;	    // attributes of the key icon keys
    private static int keyLeft;
    private static int keyRight;
    private static int keyUp;
    private static int keyDown;
    private static int keyFire;
    private static int keyStar;
    private static int keyPound;
    private static int keySoftLeft;
    private static int keyBack;
    private static int key9;
    private static int key8;
    private static int key7;
    private static int key6;
    private static int key5;
    private static int key4;
    private static int key3;
    private static int key2;
    private static int key1;
    private static int key0;
    private static int keyClear;
    private static String[] menuItems;
    private Image puzzleSelector;
    private static byte helpEighthItem;
    private static boolean     constructed           = false;
    /** Reference to containing game screen (MIDlet) */
    private GameScreen         gameScreen;
    /** Reference to bitmap font object */
    private BitmapFont         bitmapFont;
    private Image              backgroundImage0;
    private Image              splitScreenImage;
    private Image              lessonBackgroundImage;
    private Image              courseBackgroundImage;
    private Image              courseButtonImage;
    /** Menu button images */
    private Image              menuButtonImages[];
    private Image              courseEmptyButtonImage;
    private Image              upperPanelTileImage;
    private Image              optionNormalButton;
    private Image              optionSelectedButton;
    /** Grid background image */
    private Image              gridImagePattern;
    /** Horizontal normal grid line image */
    private Image              horizontalGridLine;
    /** Vertical normal grid line image */
    private Image              verticalGridLine;
    /** Horizontal bold grid line image */
    private Image              horizontalBoldGridLine;
    /** Vertical bold grid line image */
    private Image              verticalBoldGridLine;
    /** Grid link images (up, down, left, right; two of each) */
    private Image              linkElementImages[];
    /** Imperfection image placed on top of grid */
    private Image              gridImperfectionImage;
    /** Selector image */
    private Image              selectorImage;
    /** Timer icon image */
    private Image              timerIconImage;
    /** Timer frame image */
    private Image              timerFrameImage;
    /** To-do exam icon image */
    private Image              toDoExamIcon;
    /** Completed exam icon image */
    private Image              completedExamIcon;
    /** In progress exam icon image */
    private Image              inProgressExamIcon;
    /** Empty medal image */
    private Image              emptyMedalImage;
    /** Second photo image */
    private Image              secondPhotoImage;
    /** Text strings */
    private String             textStrings[];
    /** Selects the menu entry highlighted when the menu is shown instead of the grid */
    private static byte        speed;
    /** Menu entry indices */
    private static byte        resumeGame;
    private static byte        justResumed;
    private static byte        restartChallenge;
    private static byte        nextBlock;
    private static byte        nextStage;
    private static byte        nextSession;
    private static byte        exitGame;
    /** Dialog list object */
    private ThemedTextList     themedTextList;
    /** Initialisation state indicator */
    private byte               initState;
    /** Board data */
    private byte               boardData[][];
    /** Settings menu row of the theme item */
    private static byte settingsThemeItem;
    /** Indicates that placement of a number is being attempted */
    private boolean            settingNumber;
    /** Grid size in pixels (width and height are equal) */
    private int                gridSizePixels;
    /** Cell size in pixels */
    private int                cellSizePixels;
    /** X-offset for displaying grid in centre of screen */
    private int                gridXoffset;
    /** Y-offset for displaying grid in centre of screen */
    private int                gridYoffset;
    /**
     * Cleared at the start of every prepareCellData call.
     */
    private boolean            doUnlock;
    /** Cursor position on the puzzle selection screen */
    private int                puzzleCursor;
    /** Puzzle progress states per save slot */
    private byte               puzzleProgressStates[][];
    /** Puzzle scores and completion times per save slot */
    private long               puzzleBestTimes[][];
    /** Menu texts */
    private String             menuText[];
    /** Screen height left between title and menu buttons */
    private int                lowerPanelY;
    /** Indicates that at least one save slot holds data */
    private static boolean     tutorialAvailable;
    /** Help message (menu entry is hidden when there is none) */
    private String             helpMessage;
    /**
     * Reset to 0 at the start of every prepareCellData call.
     */
    private byte               animationFrame2;
    private boolean            hide;
    private boolean            specialTutorial;
    private boolean started = false;
    private byte nextState;
    private boolean dirty;
    private GameScreen screen;
    private Image headerImage; // en-tete de la grille des niveaux
    private Image upArrowImage; // fleche vers le haut
    private Image downArrowImage; // fleche vers le bas
    private Image upArrowPressedImage; // fleche vers le haut surlignee
    private Image downArrowPressedImage; // fleche vers le bas surlignee
    private Image bulletImage; // puce devant les entrees du menu
    private Image cellCursorImage; // curseur sur la cellule selectionnee
    private Image cellEmptyImage; // cellule non terminee
    private Image cellDoneImage; // cellule terminee
    private Image cellMarkedImage; // cellule avec une partie en cours
    private Image cellLockedImage; // cellule verrouillee
    private Image levelIconImage; // icone a cote du numero de niveau
    private Image clockIconImage; // icone a cote du temps
    private Image levelBoxImage; // cadre du numero de niveau
    private Image timeBoxImage; // cadre du chronometre
    private Image medalImage; // effet lumineux sous la medaille
    private Image resultBannerImage; // banniere de resultat
    private Image smallMedalImage; // panneau du temps de jeu
    private String[] texts;
    private int frameCounter;
    private boolean paintSuspended;
    /**
     * Chooses the branch taken in paint.
     */
    public static byte state;
    private static byte dialogMode;
    private Sprite menu;
    private static byte selectedItem;
    private ThemedTextList textList;
    private int iconY;
    private short[][][] menuLayout;
    private int selectedLevel;
    private int menuTextWidth;
    private int rowHeight;
    private int menuX;
    private int menuY;
    private long playTimeMillis;
    private byte unlockedDifficulty;
    private int gridColumns;
    private int gridRows;
    private int cellSpacingX;
    private int cellSpacingY;
    private int firstVisibleCell;
    private long[][] pendingLevels;
    private boolean submenuOpen;
    private int smallMedalY;
    private static String loadingText;
    private boolean softKeysVisible;
    private static byte settingsSoundItem;
    private static byte settingsResetItem;
    private static byte settingsBackItem;
    private static byte pauseResumeItem;
    private static byte pauseUndoItem;
    private static byte pauseRedoItem;
    private static byte pauseHintItem;
    private static byte pauseClearItem;
    private static byte pauseSaveItem;
    private static byte pauseSoundItem;
    private static byte pauseThemeItem;
    private static byte pauseLeaveItem;
    private static byte pauseMainMenuItem;
    private static byte helpFirstItem;
    private static byte helpSecondItem;
    private static byte helpThirdItem;
    private static byte helpFourthItem;
    private static byte helpFifthItem;
    private static byte helpSixthItem;
    private static byte helpSeventhItem;
    private static byte helpNinthItem;
    private static byte helpTenthItem;
    private boolean loaded = false;
    private int keyLeftOffset;
    private byte selectedStage;
    private byte stageNumber;
    private byte tutorialStep;
    private boolean stepDone;
    private long stepStartTime;
    private static boolean globalFlag = false;
    private boolean mirrorActive = false;
    private byte manualLevelIndex;
    private Image cursorImage;
    private Image flashImage;
    private Image[] numberImages;
    private Image cursorShadow;
    private Image cursorShadow2;
    private Image boardFrame;
    private Image cellBackground;
    private Image cellRed;
    private Image cellGrid;
    private Image redGlow;
    private Image redGlow2;
    private Image tickCorner1;
    private Image tickCorner2;
    private Image hammerIcon;
    private Image magicMirrorIcon;
    private Image fpFrame;
    private Image fpShell;
    private String[][] strings2d;
    private byte keyCode;
    private byte[] pendingKeyInput;
    public static byte selectedModeType;
    private int menuCounter;
    private byte optionCursor;
    public static byte sharedState;
    private static byte gameMode;
    private static byte targetSubScreen;
    private Sprite sprite;
    private static byte pausePreviousItem;
    private static byte pauseNextItem;
    private static byte pauseCheckItem;
    private static byte pauseLevelItem;
    private static byte pauseHelpItem;
    private ThemedTextList yesnoMenuInput;
    private int listMaxY;
    private byte BoardSize;
    private byte[] pencilMarks;
    private byte[] crossMarks;
    private byte selectedCategory;
    private short unlockBitBase;
    private long messageStartTime;
    private byte[][] puzzles;
    private byte puzzleIndex;
    private boolean numberPadShown;
    private byte numberPadCursor;
    private byte entryMode;
    private int selectedSlot;
    private boolean menuRebuildPending;
    private byte[] unlockBits;
    private String dialogText;
    private String dialogTitle;
    private byte firstOpenSlot;
    private int listMarginX;
    private int listTop;
    private byte scanSlot;
    private int listAreaHeight;
    private int itemHeight;
    private byte firstVisibleItem;
    private byte visibleItemCount;
    private int listPaddingY;
    private int messageBoxHeight;
    private byte puzzleVariant;
    private byte messageType;
    private int messageStringIndex;
    private Image backgroundImage;
    private Image[] bottomBarImages;
    private Image frameImage;
    private Image[] toolButtonImages;
    private Image pauseImage;
    private Image markerImage;
    private int animationFrame;
    private int sceneFrame;
    private int blinkCounter;
    private static int keyMode;
    private static int keyErase;
    private static int keyMenu;
    private static int[] numberKeys;
    private int messageStyle;
    public static byte scene;
    private static byte nextScene;
    private static byte nextTransition;
    private ThemedTextList messageWindow;
    private short[][][] boardAnimation;
    private byte selectedPage;
    private short packOffset;
    private long lastTime;
    private byte[][] savedData;
    private boolean toolbarActive;
    private byte toolbarIndex;
    private byte inputMode;
    private byte[] cellMarks;
    private byte inputDelay;
    private int selectedPuzzle;
    private boolean errorShown;
    private boolean hadEmptyCell = true;
    private long errorShownTime;
    private byte[] clearedFlags;
    private byte toolbarAnimation;
    private int messageHeight;
    private int messageY;
    private boolean showingInputDemo;
    private boolean showingAnimationDemo;
    private boolean showingToolbarDemo;
    private boolean showingWrongEntry;
    private long tutorialTimer;
    private static boolean			initialised					= false;
    private byte					loadStep;
    private Image[]					imageOverlays;
    private Image					extraImage;
    private Image					overlayImage;
    private String[][]				textPages;
    private byte[]					levelData;
    private byte[]					levelFlags;
    private byte					levelCount;
    private int						frameCount;
    private static int				cheatKey;
    // Main menu entries
    private static byte				mainMenuPlayItem;
    private static byte				mainMenuContinueItem;
    private static byte				mainMenuSettingsItem;
    private static byte				mainMenuHelpItem;
    private static byte				mainMenuMoreGamesItem;
    private static byte				mainMenuAboutItem;
    private static byte				mainMenuQuitItem;
    private static byte				lastMode;
    private boolean					redraw;
    private static byte[] infoText;
    private static byte[] errorText;
    private Image[] biodataImgs;
    private int helpYPos;
    private int subscriptionState = -1;
    private byte phase;
    private Image examInProgressIcon;
    public static byte status;
    private String bodyText;


    static
    {
        keyLeft = bit1;
        keyRight = bit2;
        keyUp = bit3;
        keyDown = bit4;
        keyFire = bit5;
        keyStar = bit6;
        keyPound = bit7;
        keySoftLeft = bit8;
        keyBack = bit9;
        key9 = bit10;
        key8 = bit11;
        key7 = bit12;
        key6 = bit13;
        key5 = bit14;
        key4 = bit15;
        key3 = bit16;
        key2 = bit17;
        key1 = bit18;
        key0 = bit19;
        keyClear = bit20;
        numberKeys = bitsHighToLow;
    }

    public PuzzleScreen(CapcomMIDlet midlet)
    {
        // Byte tables that are built but never used
        byte[] unusedDigits = {50, 54, 57, 50, 57};
        byte[] unusedLayout = {5, 3, 5, 3, 0, 2, 0};
		this.midlet = midlet;
        // Both soft keys start without an icon.
        this.setSoftKeys((byte)-1, (byte)-1);
    }
    
    public final void init(GameScreen canvas)
    {
        this.canvas = canvas;

        // A fresh array is made on every init, so slots cached by an earlier run are dropped
        // before the records are loaded.
        cachedSlots = new byte[5][];
        
        // Falls back to a fixed version string when the property lookup throws or returns null.
        try {versionText = GameScreen.getProperty("MIDlet-Version");}
        catch (Exception e) {versionText = "V1.0.1";}
        if (versionText == null)
            versionText = "V1.0.1";
        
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
        	// A missing or unreadable property falls into the empty catch below, so gmgForceExit keeps its
        	// previous value.
        	forceExit = forceExit.toLowerCase();
        	if(forceExit.equals("true"))
        	{
        		gmgForceExit = true;
        	}
        	else
        	{
            	gmgForceExit = false;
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

        logoImage = GameScreen.loadImage("/capcom_logo.png");		
		// One int per pixel of the logo. The row stride equals the width, so a 100x40 image fills
		// 4,000 entries.
		logoPixels = new int[logoImage.getWidth() * logoImage.getHeight()];
		logoImage.getRGB(logoPixels, 0, logoImage.getWidth(), 0, 0, logoImage.getWidth(), logoImage.getHeight());		
		// Existing records are cleared before the six slots are sized. Slots 0 to 5 get 1, 4, 5,
		// 7, 5 and 14 bytes.
		GameScreen.clearRecordStores();
		GameScreen.setRecordStoreCount(6);
		GameScreen.setRecordCount(0, 1);
		GameScreen.setRecordCount(1, 4);
		GameScreen.setRecordCount(2, 5);
		GameScreen.setRecordCount(3, 7);
		GameScreen.setRecordCount(4, 5);
		GameScreen.setRecordCount(5, 14);
		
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
        
        // This keeps the first index whose cached slot is filled. If none is filled, currentSlot
        // is left at 4, the last index tried.
        for(int index = 0; index < 5; index++)
        {
        	currentSlot = (byte)index;
        	if(cachedSlots[currentSlot] != null)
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
        this.softKeyImages = new Image[5];
        for(int idx = 0; idx < this.softKeyImages.length; ++idx)
        {
            this.softKeyImages[idx] = GameScreen.loadImage("/Theme_" + theme + "/softkeys/icon_" + idx + ".png");
        }
        this.arrowUp = GameScreen.loadImage("/Theme_" + theme + "/arrow_up.png");
        this.arrowDown = GameScreen.loadImage("/Theme_" + theme + "/arrow_down.png");
        this.arrowUpHighlighted = GameScreen.loadImage("/Theme_" + theme + "/arrow_up_highlighted.png");
        this.arrowDownHighlighted = GameScreen.loadImage("/Theme_" + theme + "/arrow_down_highlighted.png");
        
        screenState = 0;
                
        // gridPixelSize is still 0 here, so this gives half the width minus 9. A 240-pixel-wide
        // screen yields 111.
        boardX = GameScreen.screenWidth / 2 - gridPixelSize / 2 - 9;
        boardY = GameScreen.screenHeight / 2 - gridPixelSize / 2 - 23;
        markOffsets = new int[6][];
        digitMarks = new byte[6];
        backgroundImage1 = GameScreen.loadImage("/Theme_" + theme + "/background_image01.png");
        backgroundImage2 = GameScreen.loadImage("/Theme_" + theme + "/background_image02.png");
        backgroundTileTop = GameScreen.loadImage("/Theme_" + theme + "/background_tile_top.png");
        backgroundTileMiddle = GameScreen.loadImage("/Theme_" + theme + "/background_tile_middle.png");
        backgroundTileBottom = GameScreen.loadImage("/Theme_" + theme + "/background_tile_bottom.png");
        
        // This is the number of tiles needed to span the width, plus one for a partial tile. A
        // 240-pixel screen with 32-pixel tiles needs 8.
        this.tileColumns = (byte)(GameScreen.screenWidth / this.backgroundTileTop.getWidth() + 1);
        // This is the number of tiles needed to span the height, plus one for a partial tile.
        this.tileRows = (byte)(GameScreen.screenHeight / this.backgroundTileBottom.getHeight() + 1);

		this.moreGamesUrl = 	GameScreen.getGmgUrl(); 
		GameScreen.isGmgDisplay();
		
        // These are fixed fractions of the screen width. At 240 pixels they give 40, 79 and 235.
        this.titleLeft = GameScreen.screenWidth * 17 / 100;
        this.titleLeftNarrow = GameScreen.screenWidth * 33 / 100;
        this.titleRight = GameScreen.screenWidth * 98 / 100;

        // Loaded without keeping the result
        GameScreen.loadImage("/Theme_" + theme + "/grid/line_vertical_6x6_normal.png");
        GameScreen.loadImage("/Theme_" + theme + "/grid/line_horizontal_6x6_bold.png");
        
        // The number bar is vertical only on landscape screens taller than 150 pixels.
        if (GameScreen.screenWidth > GameScreen.screenHeight && GameScreen.screenHeight > 150)
		{
	        verticalToolbar = true;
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
        font.load(0, theme + "/fontlib_title", (byte)2, (byte)8, (byte)16, (short)0, (byte)1);
        font.load(2, theme + "/fontlib_number", (byte)1, (byte)4, (byte)7, (short)0, (byte)1);
        // The main font's first size argument is 2 when theme is 1 and 1 otherwise.
        font.load(1, theme + "/fontlib_main", (byte)(1 + (theme == 1 ? 1 : 0)), (byte)4, (byte)14, (short)0, (byte)1);
    }
    
    private void changeScreen(byte state, boolean flag)
    {
        // Input is cleared so that keys or touches from the previous screen are not carried into
        // the new state.
        this.resetInput();
        this.initState = 0;
        screenState = state;
    }
    
    private void shutdown()
    {
    	// References are cleared and a collection is requested before handing control back to the
    	// midlet to quit.
    	active = false;
    	hidden = true;
    	
        soundPlayer = null;
        this.font = null;
        System.gc();
        
        midlet.quit();
    }

    public final void hideNotify()
    {
    	// This dereferences softKeyImages and activeMenu, so hideNotify must not arrive before init
    	// has loaded them.
    	final int itemY = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 2 * BitmapFont.getCharHeight(this.activeMenu.getFontIndex());
    	hidden = true;

    	if (screenState == 5)
    	{
    		 targetScreen = 21;
             // This must be read before changeScreen runs, because changeScreen overwrites
             // screenState. The value saved here is therefore always 5.
             originScreen = screenState;
             changeScreen((byte)3, false);
             this.stopSound();    		
    	}
    	else if (screenState == 4)
    	{
    		// Pausing in state 4 stops the sound, sets soft keys 1 and 2, and shows a message with
    		// a single Return option.
    		mode = 1;
    		this.stopSound();
    		this.setSoftKeys((byte)1, (byte)2);
    		// This needs strings to hold at least 21 entries by the time the screen is in state 4.
    		this.dialog.setText(this.strings[20], GameScreen.screenWidth/2, GameScreen.screenHeight/2, GameScreen.screenWidth * 90 / 100, GameScreen.screenHeight * 30 / 100, 0, 2, true);
    		
    		final String[] options = new String[1];
			options[0] = "Return"; 
    		this.activeMenu.setupList(options, GameScreen.screenWidth/2, itemY, 1, 0, 0, 2, 1, (byte)2,true,false);    		  		    		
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
        this.lastKeyCode = 0;
        this.touchPending = false;
        this.touchX = 0;
        this.touchY = 0;
    }

    /**
     * Ends a frame: every menu and dialog has had this frame's key code, so it is cleared and the
     * next frame only sees a new press.
     */
    private void clearLastKeyCode()
    {
        this.lastKeyCode = 0;
    }

    /**
     * A menu rebuilt in place starts its pulse and title scroll from zero, as a screen entered
     * through state 3 does.
     */
    private void restartPulse()
    {
        animFrame = 0;
    }

    /**
     * Holds the puzzle clock while the pause menu is up, so paused time is not played time.
     */
    private void holdPuzzleClock()
    {
        lastTime = System.currentTimeMillis();
    }
	
	// Função para capturar eventos de tecla
	public final void keyPressed( int key)
	{
		int code;
		// This sentinel stays in place when getGameAction throws, so an unmapped key matches none
		// of the game action branches.
		int action = -999999999;
		
		code = key;
		// Keys other than digits, star, pound and the soft keys are mapped through their game action
		if((key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) && key != Canvas.KEY_STAR && key != Canvas.KEY_POUND && key != -8 && 
				key != -6 && key != -7 && key != -5 && key != -99999)
		{
			try
			{
				action = this.canvas.getGameAction( key);
			}
			catch( Exception ex) {}
			if( action == Canvas.LEFT) {
				pressedKeys |= keyLeft;
				code = action;
			} 
			else if( action == Canvas.RIGHT) {
				pressedKeys |= keyRight;
				code = action;
			}
			else if( action == Canvas.UP) {
				pressedKeys |= keyUp;
				code = action;
			}
			else if( action == Canvas.DOWN) {
				pressedKeys |= keyDown;
				code = action;
			}
			else if( action == Canvas.FIRE) {
				// FIRE is rewritten to -5 so it ends up on the same flag as the centre soft key.
				pressedKeys |= keyFire;
				code = -5;
			}
			else if( action == -5) {
				pressedKeys |= keyFire;
				code = action;
			}
		}
		
		// The last raw or mapped key code is kept here, after any game action translation.
		this.lastKeyCode = code;
		if( code == Canvas.LEFT) {
			pressedKeys |= keyLeft;
		}
		else if( code == -8) {
			pressedKeys |= keyClear;
		}
		else if( code == -99998) {
			pressedKeys |= keyClear;
		}
		else if( code == Canvas.RIGHT) {
			pressedKeys |= keyRight;
		}
		else if( code == Canvas.UP) {
			pressedKeys |= keyUp;
		}
		else if( code == Canvas.DOWN) {
			pressedKeys |= keyDown;
		}
		else if( code == -5) {			
			pressedKeys |= keyFire;
		}
		else if( code == -6) {
			pressedKeys |= keySoftLeft;
		}
		else if( code == -7) {
			pressedKeys |= keyBack;
		}
		else if( code == Canvas.KEY_STAR) {
			pressedKeys |= keyStar;
		}
		else if( code == Canvas.KEY_NUM0) {
			pressedKeys |= key0;
		}
		else if( code == Canvas.KEY_NUM1) {
			pressedKeys |= key1;
		}
		else if( code == Canvas.KEY_NUM2) {
			pressedKeys |= key2;
		}
		else if( code == Canvas.KEY_NUM3) {
			pressedKeys |= key3;
		}
		else if( code == Canvas.KEY_NUM4) {
			pressedKeys |= key4;
		}
		else if( code == Canvas.KEY_NUM5) {
			pressedKeys |= key5;
		}
		else if( code == Canvas.KEY_NUM6) {
			pressedKeys |= key6;
		}
		else if( code == Canvas.KEY_NUM7) {
			pressedKeys |= key7;
		}
		else if( code == Canvas.KEY_NUM8) {
			pressedKeys |= key8;
		}
		else if( code == Canvas.KEY_NUM9) {
			pressedKeys |= key9;
		}
		else if( code == Canvas.KEY_POUND) {
			pressedKeys |= keyPound;
		}
	}
	
	public final void pointerPressed( int x, int y)
	{
		// The soft key icons act as touch areas for the left and right soft keys
		if (softKeys[0] != -1 && softKeyImages[softKeys[0]] != null && x >= 0 && x < (softKeyImages[softKeys[0]].getWidth() << 1)
				&& y >= (GameScreen.screenHeight - softKeyImages[softKeys[0]].getHeight()) && y < GameScreen.screenHeight) 
		{
			keyPressed( -6);
			return;
		}
		if (softKeys[1] != -1 && softKeyImages[softKeys[1]] != null && x >= (GameScreen.screenWidth - (softKeyImages[softKeys[1]].getWidth() << 1))
				&& x < GameScreen.screenWidth && y >= (GameScreen.screenHeight - softKeyImages[softKeys[1]].getHeight())
				&& y < GameScreen.screenHeight) 
		{
			keyPressed( -7);
			return;
		}
		// The menu gets no touches while screenState is 4 and mode is 1.
		if( this.activeMenu != null && (screenState != 4 || mode != 1) )
		{
			this.activeMenu.pointerPressed( x, y);
		}
		if( this.dialog != null) {
			this.dialog.pointerPressed( x, y);
		}
		// The touch stays pending until pointerReleased clears it.
		this.touchPending = true;
		this.touchX = x;
		this.touchY = y;
	}
	
	public final void pointerReleased( int x, int y)
	{
		if (softKeys[0] != -1 && softKeyImages[softKeys[0]] != null && x >= 0 && x < (softKeyImages[softKeys[0]].getWidth() << 1))
		{
			softKeyImages[softKeys[0]].getHeight();
		}
		if (softKeys[1] != -1 && softKeyImages[softKeys[1]] != null && x >= (GameScreen.screenWidth - (softKeyImages[softKeys[1]].getWidth() << 1))
				&& x < GameScreen.screenWidth)
		{
			softKeyImages[softKeys[1]].getHeight();
		}
		this.touchPending = false;
	}
	
	public final void sizeChanged( int width, int height)
	{
		GameScreen.setScreenSize(width, height);
		// Layouts are rebuilt only after running is set. Before that, activeMenu may not exist
		// yet.
		if( this.running)
		{
			// The menu state is saved here and restored at the end, so rebuilding the layout does
			// not lose the current selection.
			byte savedSelection = this.activeMenu.getSelectedIndex();
			
			// step is reset so each show method rebuilds from its first step.
			this.initState = 0;
			
			try
			{
				this.activeMenu.setSize(GameScreen.screenWidth,GameScreen.screenHeight);
			}
			catch( Exception e )
			{
				System.err.println("Exception thrown");
			}
			
			this.initState = 0;
			
			switch( screenState)
			{
			case 4:
				loadMainMenu();
				setSoftKeys((byte) 0, (byte) 4);
				break;
			case 6:
			case 7:				
				showSaveSlots();
				break;
				
			case 9:
				showSettingsMenu();
				setSoftKeys((byte) 0, (byte) 2);
				break;
				
				//Mostrar menu lista correta
			case 10:
			{
				byte rows = 5;
				
				// Worked example: with a screen height of 320, a soft key icon 20 high and
				// backgroundTileTop 40 high, the height is 320-20-(40+31-20)=249. The centre Y is then
				// 320-20-124=176. The 78% is integer-divided, so 40*78/100 gives 31.
				int listHeight = GameScreen.screenHeight-softKeyImages[0].getHeight()-
					(this.backgroundTileTop.getHeight()+(this.backgroundTileTop.getHeight()*78)/100-20);
				int listCenterY =  GameScreen.screenHeight-softKeyImages[0].getHeight() - (listHeight/2);
				
				// The offset is tried as 5, then 3, then 1 until the list fits listHeight. It
				// stops at 1 even if the list still does not fit.
				while(true)
				{
					this.activeMenu.setupList(menuItems,
							GameScreen.screenWidth/2,
							listCenterY,
							rows,
							0,
							0,
							2,
							1,
							(byte) 2,
							true,
							false);
					if(rows == 1 || this.activeMenu.getListHeight() <= listHeight)
					{
						break;
					}
					rows = (byte) (rows - 2);
				}
				this.setTitle(this.strings[13]);
				// The dialog sits 14 px higher than the list, and its height comes from
				// backgroundTileMiddle rather than backgroundTileTop.
				listHeight = GameScreen.screenHeight-softKeyImages[0].getHeight()-14-
					(this.backgroundTileTop.getHeight()+(this.backgroundTileMiddle.getHeight()*78)/100-20);
				listCenterY =  GameScreen.screenHeight-softKeyImages[0].getHeight() - 14 - (listHeight/2);
				this.dialog.setLayout(GameScreen.screenWidth/2, listCenterY, (GameScreen.screenWidth*90)/100,listHeight,1,2,false);
				break;
			}
			case 11:
				showAboutDialog(true);
				break;
			case 12:
				showMoreGamesPrompt();
				setSoftKeys((byte) 0, (byte) 2);
				break;
			case 14:		
				showMessageBox();
				// Origins 0 and 1 get no right soft key. Every other origin gets icon 2.
				if(PuzzleScreen.originScreen != 0 && PuzzleScreen.originScreen != 1)
				{
					setSoftKeys( (byte)0, (byte) 2);
					break;
				}
				setSoftKeys( (byte)0, (byte) -1);
				break;
			case 15:
				prepareSolvedMessage();
				break;
				
			case 16:
				showPlayMenu();
				this.setSoftKeys( (byte)1, (byte) 2);
				break;
				
			case 17:
				showDifficultyMenu();
				setSoftKeys( (byte)0, (byte) 2);
				break;
				
			case 20:
				loadPuzzlePicker(true);
				setSoftKeys((byte)0, (byte) 2);
				break;
			case 21:
				buildPauseMenu();
				restartPulse();
				setSoftKeys( (byte)0, (byte) 2);
				break;
			case 22:
				showAcademyIntro();
				this.setSoftKeys((byte)1, (byte) -1);
				break;
			case 23:
				buildCourseMenu();
				setSoftKeys( (byte)0, (byte) 2);
				break;		
			case 24:				
				layoutCourseEntries();
				setSoftKeys((byte) 0, (byte) 2);
				break;
			case 25:
				showRankUpMessage();
				setSoftKeys( (byte)1, (byte) -1);
				break;
			case 26:
				buildCompletionPrompt();
				setSoftKeys( (byte)1, (byte) -1);
				break;
			case 27:
				buildThemeMenu();
				setSoftKeys( (byte)1, (byte) -1);
				break;
			case 28:
				buildHintMenu();
				setSoftKeys( (byte)0, (byte) 2);
				break;
			default:
				break;
			}
			// Any failure while reloading the puzzle is ignored, so the menu state below is still
			// restored.
			try
			{
				this.loadPuzzle(true);
			}
			catch( Exception e )
			{
			}
			this.activeMenu.setSelectedIndex( savedSelection);
		}
	}
	
	/**
	 * Returns whether flag was set and clears it. Outside states 47 to 49, asking for keyBack
	 * also takes and clears keyClear, so in those states either key reads as the right soft key.
	 */
	private boolean consumeKeyFlag( int flag)
	{
		boolean pressed = (this.pressedKeys & flag) != 0;
		this.pressedKeys &= ~flag;
		if (flag == keyBack && screenState != 47 && screenState != 49 && screenState != 48) 
		{
			pressed |= (this.pressedKeys & keyClear) != 0;
			this.pressedKeys &= ~keyClear;
		}
		return pressed;
	}

	/**
	 * Drops the theme art that applyTheme loads again, so the old and new sets are not held
	 * together. Art that is reloaded only when already present is kept.
	 */
	private void releaseImages()
	{
		this.arrowUp = null;
		this.arrowDown = null;
		this.arrowUpHighlighted = null;
		this.arrowDownHighlighted = null;
		this.backgroundImage1 = null;
		this.backgroundImage2 = null;
		this.backgroundTileTop = null;
		this.backgroundTileMiddle = null;
		this.backgroundTileBottom = null;
	}
	
	/**
	 * Reloads the theme art from /Theme_<theme>/. Existing images are released first so old
	 * and new sets are not held in memory together.
	 */
	private void applyTheme()
	{
		releaseImages();
		this.softKeyImages = null;
		
		this.softKeyImages = new Image[5];
		int i = 0;
		int counter = 0;
		// Loads the soft key icons icon_0.png to icon_4.png into softKeyImages[0..4].
		for( ; i < this.softKeyImages.length; this.softKeyImages[i++] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/softkeys/icon_").append( counter++).append( ".png").toString()));
		this.arrowUp = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/arrow_up.png").toString());
		this.arrowDown = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/arrow_down.png").toString());
		this.arrowUpHighlighted = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/arrow_up_highlighted.png").toString());
		this.arrowDownHighlighted = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/arrow_down_highlighted.png").toString());
		
		GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/background.png").toString());
		
		this.backgroundImage1 = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/background_image01.png").toString());
		this.backgroundImage2 = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/background_image02.png").toString());
		this.backgroundTileTop = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/background_tile_top.png").toString());
		this.backgroundTileMiddle = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/background_tile_middle.png").toString());
		this.backgroundTileBottom = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/background_tile_bottom.png").toString());
		// Each theme has its own fonts under /<theme>/, as init loads them.
		this.loadFonts();

		// For example, a gridSize of 9 gives "9x9", which is used in the grid line file names.
		String gridSizeSuffix = new StringBuffer().append(gridSize).append("x").append(gridSize).toString();
		
		// The grid line images are replaced only if they are already loaded. A null image stays
		// null here.
		if (this.lineHorizontalNormal != null)
			this.lineHorizontalNormal = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/grid/line_horizontal_").append(gridSizeSuffix).append("_normal.png").toString());
		
		if(this.lineVerticalNormal != null)
			this.lineVerticalNormal = GameScreen.loadImage(new StringBuffer( "/Theme_").append( theme).append( "/grid/line_vertical_").append(gridSizeSuffix).append("_normal.png" ).toString());
		
		if (this.lineHorizontalBold != null)
			this.lineHorizontalBold = GameScreen.loadImage(new StringBuffer( "/Theme_").append( theme).append( "/grid/line_horizontal_").append(gridSizeSuffix).append("_bold.png" ).toString());
		
		if (this.lineVerticalBold !=null)
			this.lineVerticalBold = GameScreen.loadImage(new StringBuffer( "/Theme_").append( theme).append( "/grid/line_vertical_").append(gridSizeSuffix).append("_bold.png" ).toString());

		// The imperfection overlay is used only with theme 1, and the arrow set only with
		// theme 0. Each is loaded once and kept across reloads.
		if (this.gridImperfection == null && PuzzleScreen.theme == 1)
			this.gridImperfection = GameScreen.loadImage(new StringBuffer( "/Theme_").append( theme).append( "/grid/grid_imperfection.png" ).toString());
		if(this.arrowImages == null && PuzzleScreen.theme == 0)
		{
			this.arrowImages = new Image[8];
			this.arrowImages[0] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/grid/01_up.png").toString());
			this.arrowImages[1] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/grid/02_up.png").toString());
			
			this.arrowImages[2] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/grid/01_down.png").toString());
			this.arrowImages[3] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/grid/02_down.png").toString());
			
			this.arrowImages[4] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/grid/01_left.png").toString());
			this.arrowImages[5] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/grid/02_left.png").toString());
			
			this.arrowImages[6] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/grid/01_right.png").toString());
			this.arrowImages[7] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/grid/02_right.png").toString());
		
		}
		// Like the grid lines, the icons are rebuilt only if an array already exists.
		if (writeIcons != null)
		{
			// write icons (normal, green, red) followed by each number's three icons and the erase icon
			this.writeIcons = new Image[(1 + gridSize) * 3 + 1];
			this.writeIcons[0] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/icon_write.png").toString());
			this.writeIcons[1] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/icon_write_green.png").toString());
			this.writeIcons[2] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( theme).append( "/icon_write_red.png").toString());
			counter = 1;
			for (; counter <= gridSize; counter++)
			{
				// The file name is "icon_0" followed by n, so numbers 1 to 9 map to icon_01 to
				// icon_09.
				this.writeIcons[counter*3] = GameScreen.loadImage(new StringBuffer( "/Theme_").append( theme).append( "/icon_0").append(counter).append(".png").toString());
				this.writeIcons[counter*3+1] = GameScreen.loadImage(new StringBuffer( "/Theme_").append( theme).append( "/icon_0").append(counter).append("_green.png").toString());
				this.writeIcons[counter*3+2] = GameScreen.loadImage(new StringBuffer( "/Theme_").append( theme).append( "/icon_0").append(counter).append("_red.png").toString());
			}
			this.writeIcons[writeIcons.length-1] = GameScreen.loadImage(new StringBuffer( "/Theme_").append( theme).append( "/icon_erase.png").toString());
		}
		if (toolbarSelector != null)
			this.toolbarSelector = GameScreen.loadImage(new StringBuffer( "/Theme_").append( theme).append( "/selector.png").toString());
		// Asks the VM to reclaim the released images before they are needed again.
		System.gc();
	}
	
		/**
		 * With show true, this only re-lays out the dialog with its current text, as the resize
		 * path does. Otherwise it runs the build steps from the current step up to 16. Only step 1
		 * does any work, and nothing happens when step is already 16 or more.
		 */
		private void showAboutDialog( boolean show)
		{		
			if (show) {
				int listHeight = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 14 - (this.backgroundTileTop.getHeight() + (this.backgroundTileMiddle.getHeight() * 78) / 100 - 20);
				int listCenterY = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 14 - (listHeight / 2);
				// The dialog is moved 5 px below the centre line used in sizeChanged.
				this.dialog.setLayout(GameScreen.screenWidth / 2, listCenterY + 5, (GameScreen.screenWidth * 90) / 100, listHeight, 1, 2, true);
				return;
			}
			while( this.initState < 16)
			{
				switch (this.initState)
				{
				case 1:
					{
						this.setTitle( this.strings[15]);
						// The title is the MIDlet-Name attribute in upper case. getAppProperty
						// returns null when the attribute is absent, and calling toUpperCase on
						// null would throw.
						String txt = new StringBuffer(String.valueOf("")).append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("\n").toString();
						txt = new StringBuffer(String.valueOf(txt)).append(this.strings[66]).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
						txt = new StringBuffer(String.valueOf(txt)).append("\n").toString();
						txt = new StringBuffer(String.valueOf(txt)).append(this.strings[72]).toString();
						txt = new StringBuffer(String.valueOf(txt)).append("\n").toString();
						txt = new StringBuffer(String.valueOf(txt)).append(this.strings[67]).toString();
						txt = new StringBuffer(String.valueOf(txt)).append("\n").toString();
						txt = new StringBuffer(String.valueOf(txt)).append("\n").append(this.strings[68]).toString();
						txt = new StringBuffer(String.valueOf(txt)).append("\n").append(this.strings[69]).toString();
						txt = new StringBuffer(String.valueOf(txt)).append("\n").append(this.strings[70]).toString();
						txt = new StringBuffer(String.valueOf(txt)).append("\n").toString();
						txt = new StringBuffer(String.valueOf(txt)).append("\n").append(this.strings[73]).toString();
						txt = new StringBuffer(String.valueOf(txt)).append("\n").toString();
						txt = new StringBuffer(String.valueOf(txt)).append("\n").append(this.strings[74]).toString();
						
						// Uses the same layout formula as the dialog in sizeChanged, so the first
						// build and later resizes place the text the same way.
						int listHeight = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 14 - (this.backgroundTileTop.getHeight() + (this.backgroundTileMiddle.getHeight() * 78) / 100 - 20);
						int listCenterY = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 14 - (listHeight / 2);
						this.dialog.setText( txt , GameScreen.screenWidth / 2, listCenterY + 5, (GameScreen.screenWidth * 90) / 100, listHeight, 1, 2, true);
						break;
					}
				default:
					break;
				}
				this.initState = (byte) (this.initState + 1);
			}
		}

    // Runs the remaining loading steps, from the current step up to step 16.
    private void loadPuzzle(boolean skipLoad) {
        // Each pass runs one step and then advances, so a caller can set step to resume partway.
        // Steps 9 and 14 to 16 do nothing. With skipLoad true, only the layout steps 4, 13 and the
        // mode 2 part of 8 take effect, and everything else keeps the values from the last full
        // load.
        while (initState <= 16) {
            switch (initState) {
                case 1:
                    // Restores a saved slot. Layout: [0] grid size, [1] difficulty, [2] puzzle
                    // number as a signed byte offset by 128, [9..11] hours, minutes and seconds.
                    // From [12] come the cell values, then the candidate marks, then the
                    // excluded marks. dataPending is cleared first so the restore happens once.
                    if (dataPending && !skipLoad) {
                        dataPending = false;
                        byte[] slot = cachedSlots[currentSlot];
                        difficulty = slot[1];
                        if (slot[1] == 5) {
                            mode = 1;
                            // A stored byte of -128 gives puzzle 0 and 127 gives 255.
                            academyEntry = slot[2] + 128;
                            setPuzzle(slot[2] + 128, slot[1]);
                        } else {
                            mode = 0;
                            setPuzzle(slot[2] + 128, slot[1]);
                        }
                        board = new byte[gridSize][gridSize];
                        candidateMarks = new byte[gridSize * gridSize];
                        excludedMarks = new byte[gridSize * gridSize];
                        // The product is cast to byte, so it holds only while slot[0] squared is
                        // at most 127. For example, 11 gives 121, but 12 gives 144, which wraps
                        // negative and the loop never runs.
                        byte cellCount = (byte) (slot[0] * slot[0]);
                        for (int i = 0; i < cellCount; i++) {
                            // The board is indexed [x][y], with x = i % gridSize and y = i /
                            // gridSize. This assumes gridSize from setPuzzle equals slot[0].
                            board[i % gridSize][i / gridSize] = slot[i + 12];
                            candidateMarks[i] = slot[cellCount + 12 + i];
                            // For a 6x6 grid, cells are at 12..47, candidate marks at 48..83 and
                            // excluded marks at 84..119.
                            excludedMarks[i] = slot[12 + (cellCount << 1) + i];
                        }
                        // Example: 1 h 2 min 3 s gives 3,723,000 ms. Byte inputs keep this within
                        // int range.
                        accumulatedTime = slot[9] * 60 * 60 * 1000 + slot[10] * 60 * 1000 + slot[11] * 1000;
                        // This leaves the switch, so the fresh-start branch below is skipped, but
                        // step still advances.
                        break;
                    }
                    // A fresh start picks the puzzle by mode. Mode 1 uses academyEntry with
                    // difficulty 5, and mode 2 always uses puzzle 0 with difficulty 6. All marks
                    // and time start at zero.
                    if (!skipLoad) {
                        switch (mode) {
                            case 0:
                                setPuzzle(currentIndex, difficulty);
                                break;
                            case 1:
                                setPuzzle(academyEntry, (byte) 5);
                                break;
                            case 2:
                                setPuzzle(0, (byte) 6);
                                break;
                        }
                        board = new byte[gridSize][gridSize];
                        candidateMarks = new byte[gridSize * gridSize];
                        excludedMarks = new byte[gridSize * gridSize];
                        accumulatedTime = 0L;
                    }
                    break;
                case 2:
                    if (!skipLoad) {
                        // Gives names like "6x6", so a line image must exist for every grid size
                        // used.
                        String suffix = new StringBuffer().append(gridSize).append("x").append(gridSize).toString();
                        lineHorizontalNormal = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/grid/line_horizontal_").append(suffix).append("_normal.png").toString());
                        lineVerticalNormal = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/grid/line_vertical_").append(suffix).append("_normal.png").toString());
                        lineHorizontalBold = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/grid/line_horizontal_").append(suffix).append("_bold.png").toString());
                        lineVerticalBold = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/grid/line_vertical_").append(suffix).append("_bold.png").toString());
                    }
                    break;
                case 3:
                    if (!skipLoad) {
                        if (theme == 1) {
                            gridImperfection = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/grid/grid_imperfection.png").toString());
                        } else {
                            gridImperfection = null;
                        }
                        if (theme == 0) {
                            arrowImages = new Image[8];
                            arrowImages[0] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/grid/01_up.png").toString());
                            arrowImages[1] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/grid/02_up.png").toString());
                            arrowImages[2] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/grid/01_down.png").toString());
                            arrowImages[3] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/grid/02_down.png").toString());
                            arrowImages[4] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/grid/01_left.png").toString());
                            arrowImages[5] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/grid/02_left.png").toString());
                            arrowImages[6] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/grid/01_right.png").toString());
                            arrowImages[7] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/grid/02_right.png").toString());
                        } else {
                            arrowImages = null;
                        }
                        // This needs the bold line images from step 2. Example: a 40 px horizontal
                        // image and a 4 px vertical image on a 6 grid give 216 px.
                        gridPixelSize = (lineHorizontalBold.getWidth() - lineVerticalBold.getWidth()) * gridSize;
                    }
                    break;
                case 4:
                    // This runs even when skipLoad is true, so the board is re-centred on the
                    // current screen size. It must come after step 3.
                    boardX = GameScreen.screenWidth / 2 - gridPixelSize / 2;
                    boardY = GameScreen.screenHeight / 2 - gridPixelSize / 2;
                    break;
                case 5:
                    if (!skipLoad) {
                        // The six candidate spots form two rows of three at the quarter points of
                        // a cell. "cellSize / 4 << 1" is (cellSize / 4) * 2, because division
                        // binds tighter than shift. Example: cellSize 36 and char height 6 give x
                        // 9, 18, 27 and y 23, 30.
                        cellSize = gridPixelSize / gridSize;
                        markOffsets[0] = new int[]{cellSize / 4, cellSize - ((BitmapFont.getCharHeight(2) << 1) + 1)};
                        markOffsets[1] = new int[]{cellSize / 4 << 1, cellSize - ((BitmapFont.getCharHeight(2) << 1) + 1)};
                        markOffsets[2] = new int[]{cellSize / 4 * 3, cellSize - ((BitmapFont.getCharHeight(2) << 1) + 1)};
                        markOffsets[3] = new int[]{cellSize / 4, cellSize - BitmapFont.getCharHeight(2)};
                        markOffsets[4] = new int[]{cellSize / 4 << 1, cellSize - BitmapFont.getCharHeight(2)};
                        markOffsets[5] = new int[]{cellSize / 4 * 3, cellSize - BitmapFont.getCharHeight(2)};
                    }
                    break;
                case 6:
                    if (!skipLoad) {
                        cursorX = 0;
                        cursorY = 0;
                        historyIndex = 0;
                        toolbarActive = false;
                        inputMode = 0;
                    }
                    break;
                case 7:
                    if (!skipLoad) {
                        // Layout: 0..2 hold the write icon in normal, green and red. Digit i uses
                        // 3i..3i+2 in the same order, and the last entry is erase. For gridSize 6
                        // the length is 22 and erase is at 21.
                        writeIcons = new Image[(1 + gridSize) * 3 + 1];
                        toolbarWidth = 0;
                        writeIcons[0] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme).append("/icon_write.png")
                                .toString());
                        writeIcons[1] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/icon_write_green.png").toString());
                        writeIcons[2] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/icon_write_red.png").toString());
                        // Each icon adds its width less 3, so neighbouring buttons overlap by 3 px
                        // in the total width.
                        toolbarWidth += writeIcons[0].getWidth() - 3;
                        for (int i = 1; i <= gridSize; i++) {
                            // The name is "icon_0" plus the digit, so this gives icon_01 to
                            // icon_09 only while gridSize is at most 9.
                            writeIcons[i * 3] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme).append("/icon_0")
                                    .append(i).append(".png").toString());
                            writeIcons[i * 3 + 1] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/icon_0").append(i).append("_green.png").toString());
                            writeIcons[i * 3 + 2] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                    .append("/icon_0").append(i).append("_red.png").toString());
                            toolbarWidth += writeIcons[i * 3].getWidth() - 3;
                        }
                        writeIcons[writeIcons.length - 1] = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/icon_erase.png").toString());
                        toolbarWidth += writeIcons[writeIcons.length - 1].getWidth() - 3;
                        toolbarSelector = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme).append("/selector.png")
                                .toString());
                    }
                    break;
                case 8:
                    // The shared background is loaded once and kept across later loads.
                    if (gridBackground == null && !skipLoad) {
                        gridBackground = GameScreen.loadImage("/grid_background.png");
                    }
                    if (mode == 2) {
                        firstPhotoImage = GameScreen.loadImage("/photo01.png");
                        // The dialog fills the space between the banner, plus a 3% screen margin,
                        // and the bottom button row, plus 14 px. This needs softKeyImages and
                        // dialog to exist already.
                        dialogHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - 14
                                - (GameScreen.screenHeight * 3 / 100 + firstPhotoImage.getHeight());
                        dialogY = GameScreen.screenHeight - softKeyImages[0].getHeight() - 14 - dialogHeight / 2;
                        messageId = 119;
                        dialog.setText(strings[119], GameScreen.screenWidth / 2, dialogY, GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2,
                                false);
                        tutorialStep = 0;
                        tutorialTimer = 0L;
                    }
                    break;
                case 10:
                    if (!skipLoad) {
                        // This keeps up to historyLimit snapshots after the starting board, which
                        // is stored in slot 0.
                        history = new byte[historyLimit + 1][];
                        history[0] = packBoard();
                        // The clock starts here, after the loading steps above, so load time is
                        // not counted.
                        lastTime = System.currentTimeMillis();
                        playSound(theme + 3, 1);
                    }
                    break;
                case 11:
                    if (!skipLoad) {
                        // Each side gets edgeCounts[i] + 1 clue rows, and -1 in [0] marks a row
                        // that was never filled.
                        for (int i = 0; i < 4; i++) {
                            edgeCounts[i] = (byte) randomInt(4);
                            arrowClues[i] = new byte[edgeCounts[i] + 1][2];
                            for (int j = 0; j < arrowClues[i].length; j++) {
                                arrowClues[i][j][0] = -1;
                            }
                        }
                        byte[] counts = new byte[4];
                        // Entries 0 and 1 of each cellData group are not read here. Each counter
                        // only writes while edgeCounts is at least 0, and it counts down to -1.
                        // That allows edgeCounts + 1 writes, which matches the row count, so no
                        // index runs past the array.
                        for (int i = 0; i < cellData.length; i++) {
                            for (int j = 2; j < cellData[i].length; j++) {
                                // Side 0 takes [0] of an entry whose [1] is 0 when the next
                                // entry's [0] is not larger. It also takes the last entry of every
                                // group.
                                if (cellData[i][j][1] == 0 && j < cellData[i].length - 1 && cellData[i][j + 1][0] <= cellData[i][j][0]) {
                                    if (edgeCounts[0] >= 0) {
                                        arrowClues[0][counts[0]][0] = (byte) cellData[i][j][0];
                                        arrowClues[0][counts[0]][1] = (byte) randomInt(2);
                                        counts[0]++;
                                        edgeCounts[0]--;
                                    }
                                } else if (j == cellData[i].length - 1 && edgeCounts[0] >= 0) {
                                    arrowClues[0][counts[0]][0] = (byte) cellData[i][j][0];
                                    arrowClues[0][counts[0]][1] = (byte) randomInt(2);
                                    counts[0]++;
                                    edgeCounts[0]--;
                                }
                                // Side 1 takes [0] of a group's last entry when its [1] is
                                // gridSize - 1.
                                if (cellData[i][j][1] == gridSize - 1 && j == cellData[i].length - 1 && edgeCounts[1] >= 0) {
                                    arrowClues[1][counts[1]][0] = (byte) cellData[i][j][0];
                                    arrowClues[1][counts[1]][1] = (byte) randomInt(2);
                                    counts[1]++;
                                    edgeCounts[1]--;
                                }
                                // Sides 2 and 3 store [1] instead of [0]. They only do so for the
                                // last entry in the group whose [0] is 0, or gridSize - 1.
                                if (cellData[i][j][0] == 0) {
                                    int flag = 1;
                                    for (int m = j + 1; m < cellData[i].length; m++) {
                                        if (cellData[i][j][0] == cellData[i][m][0]) {
                                            flag = 0;
                                        }
                                    }
                                    if (flag == 1 && edgeCounts[2] >= 0) {
                                        arrowClues[2][counts[2]][0] = (byte) cellData[i][j][1];
                                        arrowClues[2][counts[2]][1] = (byte) randomInt(2);
                                        counts[2]++;
                                        edgeCounts[2]--;
                                    }
                                }
                                if (cellData[i][j][0] == gridSize - 1) {
                                    int flag = 1;
                                    for (int m = j + 1; m < cellData[i].length; m++) {
                                        if (cellData[i][j][0] == cellData[i][m][0]) {
                                            flag = 0;
                                        }
                                    }
                                    if (flag == 1 && edgeCounts[3] >= 0) {
                                        arrowClues[3][counts[3]][0] = (byte) cellData[i][j][1];
                                        arrowClues[3][counts[3]][1] = (byte) randomInt(2);
                                        counts[3]++;
                                        edgeCounts[3]--;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (!skipLoad) {
                        hintsLeft = 3;
                        tutorialStep = 0;
                        highlightingLines = false;
                        highlightingCages = false;
                        blinkHidden = false;
                        showingWrongEntry = false;
                        tutorialTimer = 0L;
                        tutorialHintStep = 0;
                    }
                    break;
                case 13:
                    // The compact layout is used when the board's bottom edge would reach into the
                    // two rows of write icons and scrolling is off. It is never reset here, so it
                    // stays true once set.
                    if (boardY + gridPixelSize + lineHorizontalBold.getHeight() > GameScreen.screenHeight - writeIcons[0].getHeight() - writeIcons[0].getHeight() && !verticalToolbar) {
                        compact = true;
                    }
                    break;
                default:
                    break;
            }
            initState++;
        }
    }

    /**
     * This advances step past 16 without doing any work, so any step loop that checks it ends at
     * once.
     */
    private void completeLoad() {
        while (initState <= 16) {
            initState++;
        }
    }

    /**
     * This behaves the same as completeLoad: it only moves step past the end.
     */
    private void skipSteps() {
        while (initState <= 16) {
            initState++;
        }
    }

    private void loadPuzzlePicker(boolean skipLoad) {
        while (initState <= 16) {
            switch (initState) {
                case 1:
                    setTitle(strings[16]);
                    if (!skipLoad) {
                        selectorImage = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme).append("/selector.png")
                                .toString());
                    }
                    break;
                case 2:
                    if (!skipLoad) {
                        toDoPuzzleIcon = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/icon_puzzle_to_do.png").toString());
                        completedPuzzleIcon = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/icon_puzzle_completed.png").toString());
                        inProgressPuzzleIcon = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/icon_puzzle_in_progress.png").toString());
                    }
                    break;
                case 3:
                    if (!skipLoad) {
                        lockedPuzzleIcon = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/icon_puzzle_locked.png").toString());
                    }
                    break;
                case 4:
                    if (!skipLoad) {
                        puzzleNumberIcon = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme)
                                .append("/icon_puzzle_number.png").toString());
                        clockIconImage = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme).append("/icon_timer.png")
                                .toString());
                        levelBoxImage = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme).append("/number_frame.png")
                                .toString());
                        timeBoxImage = GameScreen.loadImage(new StringBuffer("/Theme_").append(theme).append("/timer_frame.png")
                                .toString());
                    }
                    break;
                case 5:
                    // The list area is the screen less the bottom buttons, the top button plus 78%
                    // of the banner, and the up arrow.
                    gridAreaHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - (backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() * 78 / 100)
                            - arrowUp.getHeight();
                    // This step runs even with skipLoad true, so toDoPuzzleIcon, backgroundTileTop, backgroundTileMiddle
                    // and arrowDown must already be loaded. Example: screen 240 and toDoPuzzleIcon 40 wide give
                    // gapX 5 and 5 columns, so gridX is (240 - 220) / 2 = 10.
                    gapX = toDoPuzzleIcon.getWidth() / 8;
                    gapY = toDoPuzzleIcon.getHeight() / 12;
                    columnCount = GameScreen.screenWidth / (toDoPuzzleIcon.getWidth() + gapX);
                    rowCount = gridAreaHeight / (toDoPuzzleIcon.getHeight() + gapY);
                    currentIndex = 0;
                    cellIndex = 0;
                    firstCell = 0;
                    int height = arrowDown.getHeight();
                    gridX = (GameScreen.screenWidth - (columnCount * toDoPuzzleIcon.getWidth() + gapX * (columnCount - 1))) / 2;
                    gridY = backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() * 78 / 100 + height
                            + (gridAreaHeight - (rowCount * toDoPuzzleIcon.getHeight() + gapY * (rowCount - 1))) / 2;
                    break;
                case 6:
                    if (!skipLoad) {
                        loadRecord((byte) 3);
                        // This finds the first puzzle whose bit in completedBits is clear and selects
                        // it. The page moves down one row whenever that puzzle would fall past the
                        // visible count. For example, with 5 columns and 3 rows, i = 15 moves
                        // firstCell to 5.
                        for (int i = 0; i < bitOffset; i++) {
                            if (i - firstCell >= columnCount * rowCount) {
                                firstCell += columnCount;
                            }
                            // The mask is applied before the shift, so the sign of the stored byte
                            // does not matter.
                            if ((completedBits[i / 8] & 1 << i % 8) >> i % 8 == 0) {
                                currentIndex = (byte) i;
                                break;
                            }
                            // If every bit is set, the page goes back to the top and currentIndex
                            // stays 0.
                            if (i == bitOffset - 1) {
                                firstCell = 0;
                            }
                        }
                    }
                    break;
                case 7:
                    if (!skipLoad) {
                        loadRecord((byte) 4);
                    }
                    break;
                case 8:
                    if (!skipLoad) {
                        // There is one row per save slot: [0] is the puzzle number and [1] the
                        // elapsed ms. Both are -1 when the slot is empty or holds a different
                        // difficulty.
                        puzzleTimes = new long[5][2];
                        loadRecord((byte) 2);
                        for (int i = 0; i < 5; i++) {
                            currentSlot = (byte) i;
                            if (cachedSlots[i] != null && cachedSlots[i][1] == difficulty) {
                                puzzleTimes[i][0] = cachedSlots[i][2] + 128;
                                puzzleTimes[i][1] = cachedSlots[i][9] * 60 * 60 * 1000 + cachedSlots[i][10] * 60 * 1000 + cachedSlots[i][11] * 1000;
                            } else {
                                puzzleTimes[i][0] = -1L;
                                puzzleTimes[i][1] = -1L;
                            }
                        }
                        // Browsing the list always leaves mode 0, so a pick starts a normal
                        // puzzle.
                        mode = 0;
                    }
                    break;
                default:
                    break;
            }
            initState++;
        }
    }

    private void loadSavedPuzzles() {
        while (initState <= 16) {
            switch (initState) {
                case 1:
                    loadRecord((byte) 2);
                    for (int i = 0; i < 5; i++) {
                        currentSlot = (byte) i;
                    }
                    showSaveSlots();
                    // After the slots are shown, the first one is selected.
                    currentSlot = 0;
                    break;
                default:
                    break;
            }
            initState++;
        }
    }

  /**
   * Step-wise initialisation of the grid images, grid data and menu
   */
  private void loadMainMenu()
  {
    // These flags are cleared on every call, even when initState is already past 16 and no state
    // runs.
    toolbarActive = false;
    highlightingLines = false;
    tutorialStep = 0;
    highlightingCages = false;
    // Screens that lead here leave their own mode set, and the main menu reads 1 as its interrupt box.
    mode = 0;
    while (initState <= 16)
    {
      switch(initState)
      {
        // See whether any save slot holds data
        case 1:
        {
          saveAvailable = false;
          // The slot states are read right after this load.
          loadRecord((byte) 2);
          for(int i = 0; i < 5; i++)
          {
            // currentSlot is static and is left at the first slot holding data, or at 4 when none
            // does.
            currentSlot = (byte) i;
            if (cachedSlots[currentSlot] != null)
            {
              saveAvailable = true;
              break;
            }
          }
          break;
        }
        
        // Define title and grid lines
        case 2:
        {
          if (titleImage == null)
          {
            // Title image
            titleImage = GameScreen.loadImage("/title.png");
          }

          // The size is fixed at 6 and picks the "6x6" line images. board is also built 6 by
          // 6, and gridSize is taken from it again in state 4, so the two must change together.
          gridSize = 6;
          String size = gridSize + "x" + gridSize;

          // Horizontal normal grid image
          lineHorizontalNormal = GameScreen.loadImage("/Theme_" + theme + "/grid/line_horizontal_" + size + "_normal.png");
  
          // Vertical normal grid image
          lineVerticalNormal = GameScreen.loadImage("/Theme_" + theme + "/grid/line_vertical_" + size + "_normal.png");
  
          // Horizontal bold grid image
          lineHorizontalBold = GameScreen.loadImage("/Theme_" + theme + "/grid/line_horizontal_" + size + "_bold.png");
  
          // Vertical bold grid image
          lineVerticalBold = GameScreen.loadImage("/Theme_" + theme + "/grid/line_vertical_" + size + "_bold.png");
  
          // See whether grid is too large for the space between title and menu buttons
          int gridHeight = lineVerticalNormal.getHeight() * 6;
          // Equality counts as too large. With a screen height of 320, a button height of 40 and a
          // title height of 60, 220 pixels remain: a line height of 36 (216) fits, but 37 (222)
          // does not.
          gridTooLarge = GameScreen.screenHeight - softKeyImages[0].getHeight() - titleImage.getHeight() <= gridHeight;
          break;
        }        
          
        // Grid imperfection and link images
        case 3:
        {
          // Only theme 1 has an imperfection image, and only theme 0 has link images. For other
          // themes the field is set to null.
          if (theme == 1)
          {
            // Load grid imperfection image
            gridImperfection = GameScreen.loadImage("/Theme_" + theme + "/grid/grid_imperfection.png");         
          }
          else
          {
            gridImperfection = null;
          }
            
          if (theme == 0)
          {
            // Instantiate array
            arrowImages = new Image[8];
 
            // Even indices hold the 01 image and odd indices the 02 image, in the order up, down,
            // left, right.
            arrowImages[0] = GameScreen.loadImage("/Theme_" + theme + "/grid/01_up.png");
            arrowImages[1] = GameScreen.loadImage("/Theme_" + theme + "/grid/02_up.png");
            arrowImages[2] = GameScreen.loadImage("/Theme_" + theme + "/grid/01_down.png");
            arrowImages[3] = GameScreen.loadImage("/Theme_" + theme + "/grid/02_down.png");
            arrowImages[4] = GameScreen.loadImage("/Theme_" + theme + "/grid/01_left.png");
            arrowImages[5] = GameScreen.loadImage("/Theme_" + theme + "/grid/02_left.png");
            arrowImages[6] = GameScreen.loadImage("/Theme_" + theme + "/grid/01_right.png");
            arrowImages[7] = GameScreen.loadImage("/Theme_" + theme + "/grid/02_right.png");
            break;
          }
          arrowImages = null;
          break;
        }

        // Prepare menu or grid
        case 4:
        {            
          // Grid does not fit on screen: show menu instead
          if (gridTooLarge)
          {
            // Prepare menu dialog
            showMainMenuList();

            // No grid is laid out in this branch, so the cell size is set to 0.
            cellSize = 0;
            
            // The menu entry indices are assigned only in the grid branch below, so here they hold
            // the values from an earlier grid pass, or 0 before any. Origin 11 selects mainMenuAboutItem
            // and 12 selects mainMenuMoreGamesItem, which is not the order of their indices.
            switch(originScreen)
            {
              case 9:
              {
                activeMenu.setSelectedIndex(mainMenuSettingsItem);
                break;
              }
              
              case 10:
              {
                activeMenu.setSelectedIndex(mainMenuHelpItem);
                break;
              }
              
              case 11:
              {
                activeMenu.setSelectedIndex(mainMenuAboutItem);
                break;
              }
              
              case 12:
              {
                activeMenu.setSelectedIndex(mainMenuMoreGamesItem);
                break;
              }
              
              default:
              {
                activeMenu.setSelectedIndex((byte) 0);
                break;
              }
            }

            // Leaving the case here skips the grid layout, menu texts and cellData. Whatever an
            // earlier pass built stays in place.
            break;
          }

          // Define grid size in pixels
          panelHeight = GameScreen.screenHeight - (titleImage.getHeight() + softKeyImages[0].getHeight());
          // With a bold horizontal line 40 wide and a bold vertical line 4 wide, the grid is (40 -
          // 4) * 6 = 216 pixels, and each cell is 216 / 6 = 36.
          gridPixelSize = (lineHorizontalBold.getWidth() - lineVerticalBold.getWidth()) * gridSize;
            
          // X-offset
          boardX = (GameScreen.screenWidth / 2) - (gridPixelSize / 2);
            
          // Y-offset
          boardY = (titleImage.getHeight() + (panelHeight / 2) - (gridPixelSize / 2)) + 14;
            
          // Board data
          board = new byte[6][6];
            
          // Grid size
          gridSize = (byte)board.length;

          // Cell size in pixels
          cellSize = gridPixelSize / gridSize;
            
          // Menu texts
          menuText = new String[7];
          // The positions in menuText match the option indices set below, 0 to 6.
          menuText[0] = strings[53];
          menuText[1] = strings[54];
          menuText[2] = strings[49];
          menuText[3] = strings[50];
          menuText[4] = strings[57];
          menuText[5] = strings[56];
          menuText[6] = "QUIT";
            
          // Menu options
          mainMenuPlayItem = 0;
          mainMenuContinueItem = 1;
          mainMenuSettingsItem = 2;
          mainMenuHelpItem = 3;
          mainMenuMoreGamesItem = 4;
          mainMenuAboutItem = 5;
          mainMenuQuitItem = 6;
            
          // Define grid data
          cellData = new short[13][][];
          // Entries 0 to 6 start with two one-element rows holding 0, followed by pairs whose
          // second value equals the entry number. Entries 7 to 12 start with nonzero first values.
          // The arrays are rebuilt on every grid pass, so the overwrites below never carry over to
          // the next pass.
          cellData[0] = new short[][]
          {
            new short[1],
            new short[1],
            new short[] {1, 0},
            new short[] {2, 0},
            new short[] {3, 0}
          };
          cellData[1] = new short[][]
          {
            new short[1],
            new short[1],
            new short[] {2, 1},
            new short[] {3, 1},
            new short[] {4, 1},
            new short[] {5, 1}
          };
          cellData[2] = new short[][]
          {
            new short[1],
            new short[1],
            new short[] {0, 2},
            new short[] {1, 2},
            new short[] {2, 2},
            new short[] {3, 2},
          };
          cellData[3] = new short[][]
          {
            new short[1],
            new short[1],
            new short[] {2, 3},
            new short[] {3, 3},
            new short[] {4, 3},
          };
          cellData[4] = new short[][]
          {
            new short[1],
            new short[1],
            new short[] {0, 4},
            new short[] {1, 4},
            new short[] {2, 4},
            new short[] {3, 4},
            new short[] {4, 4},
            new short[] {5, 4},
          };
          cellData[5] = new short[][]
          {
            new short[1],
            new short[1],
            new short[] {0, 5},
            new short[] {1, 5},
            new short[] {2, 5},
            new short[] {3, 5},
            new short[] {4, 5},
          };
          cellData[6] = new short[][]
          {
            new short[1],
            new short[1],
            new short[] {1, 6},
            new short[] {2, 6},
            new short[] {3, 6},
            new short[] {4, 6},
            new short[] {5, 6},
          };
          cellData[7] = new short[][]
          {
            new short[]{12},
            new short[]{2},
            new short[]{0, 0},
            new short[]{0, 1},
            new short[]{1, 1},
          };
          cellData[8] = new short[][]
          {
            new short[]{8},
            new short[1],
            new short[]{4, 0},
            new short[]{5, 0},
          };
          cellData[9] = new short[][]
          {
            new short[]{1},
            new short[]{3},
            new short[]{4, 2},
            new short[]{5, 2},
            new short[]{5, 3},
          };
          cellData[10] = new short[][]
          {
            new short[]{3},
            new short[]{1},
            new short[]{0, 3},
            new short[]{1, 3},
          };
          cellData[11] = new short[][]
          {
            new short[]{7},
            new short[1],
            new short[]{0, 6},
          };
          cellData[12] = new short[][]
          {
            new short[]{4},
            new short[1],
            new short[]{5, 5},
          };
    
          // Blank out the fifth menu entry when there is no more-games URL
          if (moreGamesUrl == null)
          {
            menuText[4] = " ";
            // This goes with blanking menuText[4]: the cellData entry has the same index as the
            // hidden menu entry.
            cellData[4][0][0] = 21;
            cellData[4][1][0] = 0;
          }
    
          // Blank out the second menu entry when no save slot holds data
          if (!saveAvailable)
          {
            menuText[1] = " ";
            // This goes with blanking menuText[1]; cellData[1] is changed in step with it.
            cellData[1][0][0] = 18;
            cellData[1][1][0] = 0;
          }
    
          // The main menu's cage totals show no operator
          showOperators = false;
            
          operatorsText = "";
          break;
        }
        
        // Ensure grid background image is loaded
        case 5:
        {
          if (gridBackground == null)
          {
            // The image is loaded once and kept across passes.
            gridBackground = GameScreen.loadImage("/grid_background.png");
          }
          break;
        }

        case 6:
        {
          // The selection goes back to the first entry on every grid initialisation.
          menuSelection = 0;
          break;
        }

        default:
        {
          break;
        }
      }
      
      // Next state
      initState++;
    }
  }
  
  /**
   * Initialisation steps that prepare the settings menu
   */
  private void prepareSettingsMenu()
  {
    while (initState <= 16)
    {
      switch(initState)
      {
        case 1:
        {
          // This is the only state that does any work, so entering with initState above 1 prepares
          // nothing.
          showSettingsMenu();
          break;
        }

        default:
        {
          break;
        }
      }
      
      // Next state
      initState++;
    }
  }

  /**
   * Runs through the remaining initialisation states
   */
  private void runInitSteps()
  {
    // No state does any work. This only moves initState to 17 when it is 16 or less.
    while (initState <= 16)
    {
      // Next state
      initState++;
    }
  }  

  /**
   * Load timer and medal images and prepare the dialog
   */
  private void prepareSolvedMessage()
  {
    while (initState <= 16)
    {
      switch(initState)
      {
        case 1:
        {
          // State 2 reads the small medal height, so this load must run first.
          if (smallMedalImage == null)
          {
            smallMedalImage = GameScreen.loadImage("/small_medal.png");
          }
          if (timeBoxImage == null)
          {
            timeBoxImage = GameScreen.loadImage("/Theme_" + theme + "/timer_frame.png");
          }
          if (clockIconImage == null)
          {
            clockIconImage = GameScreen.loadImage("/Theme_" + theme + "/icon_timer.png");
          }
          break;
        }

        // Size and position the dialog around the wrapped text
        case 2:
        {
          dialog.reset();
          String text = strings[98];
          // This is the vertical centre of the screen area above the menu buttons. With a screen
          // height of 320 and buttons 40 high, it is 140.
          int dialogY = (GameScreen.screenHeight - softKeyImages[0].getHeight()) / 2;
          // The dialog is 88% of the screen width, minus the edge images and 9 pixels. On a 240
          // screen with 8-pixel edges, that gives 211 - 25 = 186.
          int textWidth = GameScreen.screenWidth * 88 / 100
              - (dialog.leftImage.getWidth() + dialog.rightImage.getWidth() + 9);
          int lineCount = font.wrapText(text, textWidth, 1, 128).length;
          // Text lines are the font height plus 2 each, then the medal plus a 10% margin, then the
          // edges. With a font of 10, 3 lines, a medal of 40 and edges of 6, the height is 36 + 40
          // + 4 + 12 = 92.
          int dialogHeight = (BitmapFont.getCharHeight(1) + 2) * lineCount + smallMedalImage.getHeight()
              + smallMedalImage.getHeight() * 10 / 100
              + dialog.topImage.getHeight() + dialog.bottomImage.getHeight();
          dialog.setText(text, GameScreen.screenWidth / 2, dialogY, GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
          // The medal is placed below the last text line, with half of its 10% margin above it.
          // This treats dialogY as the dialog's centre.
          smallMedalY = dialogY - dialogHeight / 2 + dialog.topImage.getHeight()
              + lineCount * (BitmapFont.getCharHeight(1) + 2) + smallMedalImage.getHeight() * 5 / 100;
          break;
        }

        default:
        {
          break;
        }
      }
      System.err.println("Not showing");
      
      // Next state
      initState++;
    }
  }

  /**
   * Load progress data (type 3)
   */
  private void loadProgressRecord()
  {
    while (initState <= 16)
    {
      switch(initState)
      {
        case 1:
        {
          loadRecord((byte) 3);
          break;
        }

        default:
        {
          break;
        }
      }
      
      // Next state
      initState++;
    }
  }

  /**
   * Runs through the remaining initialisation states
   */
  private void runRemainingInitSteps()
  {
    while (initState <= 16)
    {
      initState++;
    }
  }

  /**
   * Load the empty medal and the earned medal image
   */
  private void prepareMedalScreen()
  {
    while (initState <= 16)
    {
      switch(initState)
      {
        case 1:
        {
          emptyMedalImage = GameScreen.loadImage("/medal_empty.png");
          // Progress 0 means no medal, so medalNames[0] is never used for a file name. The name is
          // lowercased to form the file name.
          if (progress > 0)
          {
            medalImage = GameScreen.loadImage("/medal_" + medalNames[progress].toLowerCase() + ".png");
            break;
          }
          medalImage = null;
          break;
        }

        default:
        {
          break;
        }
      }
      initState++;
    }
  }

  /**
   * Load selection icons and gather scores and times from the save slots
   */
  private void prepareSelectionScreen()
  {
    while (initState <= 16)
    {
      switch(initState)
      {
        case 1:
        {
          toDoPuzzleIcon = GameScreen.loadImage("/Theme_" + theme + "/icon_puzzle_to_do.png");
          completedPuzzleIcon = GameScreen.loadImage("/Theme_" + theme + "/icon_puzzle_completed.png");
          inProgressPuzzleIcon = GameScreen.loadImage("/Theme_" + theme + "/icon_puzzle_in_progress.png");
          selectorImage = GameScreen.loadImage("/Theme_" + theme + "/selector.png");
          break;
        }

        case 2:
        {
          examToDoIcon = GameScreen.loadImage("/Theme_" + theme + "/icon_exam_to_do.png");
          examCompletedIcon = GameScreen.loadImage("/Theme_" + theme + "/icon_exam_completed.png");
          examInProgressIcon = GameScreen.loadImage("/Theme_" + theme + "/icon_exam_in_progress.png");
          if (firstPhotoImage == null)
          {
            firstPhotoImage = GameScreen.loadImage("/photo01.png");
          }
          break;
        }

        case 3:
        {
          // Each level covers four cursor positions, so cursor 9 gives level 2.
          difficulty = (byte) (academyEntry / 4);
          loadRecord((byte) 3);
          break;
        }

        case 4:
        {
          loadRecord((byte) 4);
          break;
        }

        // Score and completion time (ms) of each completed slot, -1 otherwise
        case 5:
        {
          // A fresh array is built on every pass, so no results from an earlier pass remain.
          puzzleTimes = new long[5][2];
          loadRecord((byte) 2);
          for (int i = 0; i < 5; i++)
          {
            // After the loop, currentSlot is left at 4.
            currentSlot = (byte) i;
            // A null state means the slot is empty. Only state 5 counts as completed here.
            if (cachedSlots[i] != null && cachedSlots[i][1] == 5)
            {
              // The stored byte is offset by 128, so -128 gives 0 and 127 gives 255.
              puzzleTimes[i][0] = cachedSlots[i][2] + 128;
              // Hours, minutes and seconds are turned into milliseconds: 1 h 2 min 3 s gives
              // 3,723,000. The int product of 127 hours (457,200,000) still fits before it is
              // widened to long.
              puzzleTimes[i][1] = cachedSlots[i][9] * 60 * 60 * 1000
                  + cachedSlots[i][10] * 60 * 1000 + cachedSlots[i][11] * 1000;
            }
            else
            {
              // -1 in both columns marks a slot with no completed result.
              puzzleTimes[i][0] = -1L;
              puzzleTimes[i][1] = -1L;
            }
          }
          break;
        }

        default:
        {
          break;
        }
      }
      initState++;
    }
  }

  /**
   * Load the second photo and the medal images
   */
  private void preparePhotoMedalScreen()
  {
    while (initState <= 16)
    {
      switch(initState)
      {
        case 1:
        {
          secondPhotoImage = GameScreen.loadImage("/photo02.png");
          emptyMedalImage = GameScreen.loadImage("/medal_empty.png");
          if (progress > 0)
          {
            medalImage = GameScreen.loadImage("/medal_" + medalNames[progress].toLowerCase() + ".png");
            break;
          }
          medalImage = null;
          break;
        }

        default:
        {
          break;
        }
      }
      initState++;
    }
  }

  /**
   * Load the first photo
   */
  private void preparePhotoScreen()
  {
    while (initState <= 16)
    {
      switch(initState)
      {
        case 1:
        {
          // This is loaded on every call, while prepareSelectionScreen loads the first photo only
          // when it is missing.
          firstPhotoImage = GameScreen.loadImage("/photo01.png");
          break;
        }

        default:
        {
          break;
        }
      }
      initState++;
    }
  }

  private void advanceInitState()
  {
    while (initState <= 16)
    {
      initState++;
    }
  }

  private void finishInitState()
  {
    while (initState <= 16)
    {
      initState++;
    }
  }

  private void skipInitState()
  {
    while (initState <= 16)
    {
      initState++;
    }
  }

  private void completeInitState()
  {
    while (initState <= 16)
    {
      initState++;
    }
  }

  private void endInitState()
  {
    while (initState <= 16)
    {
      initState++;
    }
  }

    /**
     * Draws the current state. Nothing is drawn while hidden is set, and a state without a
     * case gets only the soft keys.
     */
    public final void paint(Graphics graphics) {
        if (this.hidden) {
            return;
        }
        GameScreen.setClip(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Reset on every frame. Only the menu state can clear it, so every other state draws the
        // soft key icons.
        this.softKeysVisible = true;
        switch (screenState) {
            case 0:
                int w = GameScreen.screenWidth;
                int h = GameScreen.screenHeight;
                GameScreen.setColorRgb(graphics, 0, 0, 0);
                GameScreen.fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // Runs a collection before each logo frame builds a new RGB image from logoPixels.
                System.gc();
                GameScreen.applyAlpha(this.logoPixels, this.logoAlpha);
                // logoPixels must hold at least width * height entries of logoImage, since
                // createRGBImage reads that many. The logo is centred above two font rows: a 176
                // by 208 screen, a 100 by 50 logo and 10 pixel rows give x 38, y (208 - 20 - 50) /
                // 2 = 69.
                GameScreen.drawImage(graphics,
                        Image.createRGBImage(this.logoPixels, this.logoImage.getWidth(),
                                this.logoImage.getHeight(), true),
                        (w - this.logoImage.getWidth()) / 2,
                        ((h - (BitmapFont.getCharHeight(0) << 1))
                                - this.logoImage.getHeight())
                                / 2,
                        Graphics.TOP | Graphics.LEFT);
                if (this.font != null) {
                    // The loading text sits one and a half rows above the bottom: 208 - 10 - 5 =
                    // 193.
                    int textY = h - BitmapFont.getCharHeight(0) - (BitmapFont
                            .getCharHeight(0) >>
                            1);
                    // 0xEEEEEE, a light grey.
                    GameScreen.setColor(graphics, 15658734);
                    this.font.drawString(graphics, versionText, 0, textY, w, Graphics.HCENTER, 0);
                }
                break;
            case 4:
                // The upward shift below holds for this frame only. boardY is put back at the end
                // of the case, so repeated frames do not keep moving the menu.
                int savedMenuY = this.boardY;
                // remonte le menu s'il deborde sur les touches programmables
                if (screenState == 4 && (this.boardY + 7 * this.cellSize > GameScreen.screenHeight -
                        2 - (this.softKeyImages[0].getHeight())
                        && this.softKeysVisible
                        || (this.boardY + 7 * this.cellSize) > (GameScreen.screenHeight)
                                && !this.softKeysVisible)) {
                    this.boardY -= this.cellSize / 2;
                }
                // If the menu still reaches the icon row after the shift, soft keys are hidden for
                // this frame. This also drops the footer text and the icons drawn after the
                // switch.
                if (!((screenState == 4
                        && this.boardY + 7 * this.cellSize > GameScreen.screenHeight
                                - (this.softKeyImages[0].getHeight()) - 2)
                        || (screenState != 4
                                && this.boardY + 6 * this.cellSize > GameScreen.screenHeight
                                        - (this.softKeyImages[0].getHeight()) - 2))) {
                    this.softKeysVisible = true;
                } else {
                    this.softKeysVisible = false;
                }
                // 0xFFFFFF clears the menu screen to white.
                GameScreen.setColor(graphics, 16777215);
                GameScreen.fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (!this.gridTooLarge) {
                    this.paintBoard(graphics);
                    if (this.titleImage != null) {
                        GameScreen.drawImage(graphics, this.titleImage, GameScreen.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                    GameScreen.setColor(graphics, 0);
                    // Each item is indented by cellData[v][2][0] cell widths plus the bullet
                    // width, so every layout entry needs at least three elements. Text is centred
                    // in its row: row 2 with boardY 30, cellSize 24 and a 12 pixel font gives 30 +
                    // 48 + 12 - 6 = 84.
                    for (int v = 0; v < this.menuText.length; v++) {
                        if (v == menuCursor) {
                            // Only the selected item goes through drawMarquee, with an offset
                            // argument of twice animFrame and a width of gridPixelSize minus
                            // the bullet. Unselected items get cellSize * (layout length - 2)
                            // minus the bullet.
                            this.font.drawMarquee(graphics, this.menuText[v],
                                    (this.boardX
                                            + this.lineVerticalBold.getWidth()
                                            + this.cellData[v][2][0] * this.cellSize),
                                    (this.boardY + this.cellSize * v) + this.cellSize / 2
                                            - BitmapFont
                                                    .getCharHeight(1)
                                            / 2,
                                    this.gridPixelSize - this.lineVerticalBold.getWidth(), Graphics.HCENTER, 0,
                                    this.animFrame * 2, this.gridPixelSize / 3, 0);
                            // Restores the full-screen clip after the selected item, so no clip
                            // set while drawing it limits the rows that follow.
                            GameScreen.setClip(graphics, 0, 0,
                                    GameScreen.screenWidth,
                                    GameScreen.screenHeight);
                        } else {
                            this.font.drawString(graphics, this.menuText[v],
                                    (this.boardX + this.cellData[v][2][0] * this.cellSize
                                            + this.lineVerticalBold.getWidth()),
                                    (this.boardY + this.cellSize * v) + this.cellSize / 2
                                            - BitmapFont
                                                    .getCharHeight(1)
                                            / 2,
                                    (this.cellSize * (this.cellData[v].length - 2)
                                            - this.lineVerticalBold.getWidth()),
                                    Graphics.HCENTER, 0);
                        }
                    }
                } else {
                    this.drawBackground(graphics, -20);
                    if (this.titleImage != null) {
                        GameScreen.drawImage(graphics, this.titleImage, GameScreen.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.activeMenu != null) {
                        this.activeMenu.paint(graphics);
                    }
                }
                if (mode == 1) {
                    // clignotement de la liste
                    if (this.animFrame % 12 < 6) {
                        this.dialog.paint(graphics);
                    }
                    ((ScrollPicker) this.activeMenu).paintList(graphics, true);
                }
                GameScreen.setColor(graphics, 0);
                if (this.softKeysVisible) {
                    // The footer sits 1.5 font rows above the bottom; * 15 / 10 keeps integer
                    // maths, so a 12 pixel font gives 18.
                    this.font.drawString(graphics, this.strings[74], 0, (GameScreen.screenHeight)
                            - BitmapFont.getCharHeight(1) * 15 / 10, (GameScreen.screenWidth), Graphics.HCENTER, 1);
                }
                this.boardY = savedMenuY;
                break;
            case 5:
                paintPuzzle(graphics);
                break;
            case 6:
            case 7:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.activeMenu != null) {
                    this.activeMenu.paint(graphics);
                }
                break;
            case 9:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.activeMenu != null) {
                    this.activeMenu.paint(graphics);
                }
                break;
            case 10:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                switch (mode) {
                    case 0:
                        this.activeMenu.paint(graphics);
                        break;
                    case 1:
                        this.dialog.paint(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.dialog != null) {
                    this.dialog.paint(graphics);
                }
                break;
            case 12:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                switch (mode) {
                    case 0:
                        if (this.dialog != null) {
                            this.dialog.paint(graphics);
                        }
                        if (this.activeMenu != null) {
                            this.activeMenu.paint(graphics);
                        }
                        break;
                    case 1:
                        this.dialog.paint(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.dialog != null) {
                    this.dialog.paint(graphics);
                }
                if (this.activeMenu != null) {
                    this.activeMenu.paint(graphics);
                }
                break;
            case 15:
                paintPuzzle(graphics);
                // dialog must be set in this state, as it is drawn here without a null test.
                this.dialog.paint(graphics);
                if (this.smallMedalImage != null) {
                    GameScreen.drawImage(graphics, this.smallMedalImage, GameScreen.screenWidth * 74 / 100,
                            this.smallMedalY, Graphics.TOP | Graphics.HCENTER);
                }
                // Positions below come from smallMedalImage's height and timeBoxImage's size, so
                // both must be loaded in this state even though only their drawing is guarded.
                if (this.clockIconImage != null) {
                    GameScreen.drawImage(graphics, this.clockIconImage, GameScreen.screenWidth * 20 / 100,
                            this.smallMedalY + this.smallMedalImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (this.timeBoxImage != null) {
                    GameScreen.drawImage(graphics, this.timeBoxImage, GameScreen.screenWidth * 43 / 100,
                            this.smallMedalY + this.smallMedalImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                // Hours are neither wrapped at 24 nor padded; 3725000 ms gives "1:02:05".
                long hours = this.accumulatedTime / 1000L / 60L / 60L;
                long minutes = this.accumulatedTime / 1000L / 60L % 60L;
                long seconds = this.accumulatedTime / 1000L % 60L;
                String playTime = new StringBuffer(String.valueOf(hours)).append(":")
                        .append(minutes < 10L ? "0" : "").append(minutes)
                        .append(":").append(seconds < 10L ? "0" : "").append(seconds).toString();
                GameScreen.setColor(graphics, 0);
                this.font.drawStringAligned(graphics, playTime,
                        GameScreen.screenWidth * 43 / 100 - this.timeBoxImage.getWidth() / 2 + 1,
                        this.smallMedalY + this.smallMedalImage.getHeight() / 2 - this.timeBoxImage.getHeight() / 2,
                        this.timeBoxImage.getWidth(), this.timeBoxImage.getHeight(),
                        Graphics.HCENTER, 1);
                break;
            case 16:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.activeMenu != null) {
                    this.activeMenu.paint(graphics);
                }
                break;
            case 17:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.activeMenu != null) {
                    this.activeMenu.paint(graphics);
                }
                break;
            case 20:
                drawBackground(graphics, 0);
                drawTitle(graphics, this.titleText, false);
                // 1.5 rows of font 0 plus 5: a 10 pixel font gives 20 - 5 + 5 = 20. The boxes are
                // anchored top-left, and their icons left and vertically centred at the boxes' mid
                // height.
                int boxY = (BitmapFont.getCharHeight(0) << 1)
                        - BitmapFont
                                .getCharHeight(0)
                                / 2
                        + 5;
                GameScreen.drawImage(graphics, this.levelBoxImage, (GameScreen.screenWidth) * 28 / 100,
                        boxY, Graphics.TOP | Graphics.LEFT);
                GameScreen.drawImage(graphics, this.timeBoxImage, GameScreen.screenWidth * 62 / 100, boxY,
                        Graphics.TOP | Graphics.LEFT);
                GameScreen.drawImage(graphics, this.puzzleNumberIcon, (((GameScreen.screenWidth) * 17) / 100),
                        (boxY +
                                this.levelBoxImage.getHeight() / 2),
                        Graphics.VCENTER | Graphics.LEFT);
                GameScreen.drawImage(graphics, this.clockIconImage,
                        GameScreen.screenWidth * 51 / 100,
                        (boxY +
                                this.timeBoxImage.getHeight() / 2),
                        Graphics.VCENTER | Graphics.LEFT);
                GameScreen.setColor(graphics, 0);
                // Shows the level number counted from 1 and padded to three digits: index 6 gives
                // "007" and 41 gives "042". From 1000 on there is no padding.
                this.font
                        .drawStringAligned(
                                graphics,
                                new StringBuffer(
                                        String.valueOf(this.currentIndex + 1 < 10 ? "00"
                                                : this.currentIndex + 1 < 100
                                                        ? "0"
                                                        : "")).append(this.currentIndex + 1)
                                        .toString(),
                                (((GameScreen.screenWidth) * 28) / 100),
                                boxY,
                                this.levelBoxImage.getWidth(),
                                this.levelBoxImage.getHeight(),
                                Graphics.HCENTER, 1);
                // Each level owns three bytes (hours, minutes, seconds) starting at currentIndex
                // * 3, so level 4 uses bytes 12 to 14. All three at zero means no time is
                // recorded, and dashes are shown.
                byte bestHours = this.bestTimes[this.currentIndex * 3];
                byte bestMinutes = this.bestTimes[1 + this.currentIndex * 3];
                byte bestSeconds = this.bestTimes[2 + this.currentIndex * 3];
                String bestTime = (bestHours == 0 && bestMinutes == 0 && bestSeconds == 0)
                        ? " - : - : - "
                        : String.valueOf(new StringBuffer(String.valueOf(bestHours)).append(
                                ":").append(bestMinutes < 10 ? "0" : "").append(bestMinutes)
                                .append(":").append(bestSeconds < 10 ? "0" : "")
                                .append(bestSeconds));
                this.font.drawStringAligned(graphics, bestTime, GameScreen.screenWidth * 62 / 100, boxY,
                        this.timeBoxImage.getWidth(),
                        this.timeBoxImage.getHeight(),
                        Graphics.HCENTER,
                        1);
                // Cells are filled row by row from firstCell and stop at the level count,
                // so the last row may be partly empty.
                this.cellIndex = this.firstCell;
                for (int row = 0; row < this.rowCount; row++) {
                    for (int col = 0; col < this.columnCount; col++) {
                        if (this.cellIndex >= this.bitOffset)
                            break;
                        // Reads bit cellIndex % 8 of byte cellIndex / 8 and shifts it down to 0 or
                        // 1. Level 13 reads bit 5 of byte 1, so completedBits needs at least
                        // (bitOffset + 7) / 8 bytes.
                        byte completed = (byte) ((this.completedBits[this.cellIndex / 8]
                                & (1 << (this.cellIndex % 8)))
                                >> (this.cellIndex % 8));
                        boolean pending = false;
                        // Element 0 of each puzzleTimes row holds a level index. Any match marks
                        // the cell, and each cell scans every row.
                        for (int k = 0; k < this.puzzleTimes.length; k++) {
                            if (this.puzzleTimes[k][0] == this.cellIndex) {
                                pending = true;
                                break;
                            }
                        }
                        Image image;
                        // The locked test comes first, so a locked cell hides both the done and
                        // pending marks. The first ten levels (index 0 to 9) and difficulty 4 are
                        // never shown locked.
                        if (this.progress <= this.difficulty && this.cellIndex > 9
                                && this.difficulty != 4) {
                            image = this.lockedPuzzleIcon;
                        } else if (completed == 1) {
                            image = this.completedPuzzleIcon;
                        } else if (pending) {
                            image = this.inProgressPuzzleIcon;
                        } else {
                            image = this.toDoPuzzleIcon;
                        }
                        GameScreen.drawImage(graphics, image,
                                this.gridX + (col * (image.getWidth() + this.gapX)), (this.gridY + row * ((image.getHeight() +
                                        this.gapY))),
                                Graphics.TOP | Graphics.LEFT);
                        if (this.cellIndex == this.currentIndex) {
                            // The cursor is centred on the cell.
                            GameScreen.drawImage(graphics, this.selectorImage,
                                    this.gridX + (col * (image.getWidth() + this.gapX)) + image.getWidth() / 2,
                                    this.gridY + (row * ((image.getHeight() +
                                            this.gapY)))
                                            + image.getHeight() / 2,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                        this.cellIndex++;
                    }
                    if (this.cellIndex >= this.bitOffset)
                        break;
                }
                // Shown once at least one full row has been scrolled past. The pressed image is
                // used while upArrowTimer is positive.
                if (this.firstCell >= this.columnCount) {
                    GameScreen.drawImage(graphics, this.upArrowTimer > 0 ? this.arrowUpHighlighted : this.arrowUp,
                            GameScreen.screenWidth / 2,
                            (this.backgroundTileTop.getHeight()
                                    + (this.backgroundTileMiddle.getHeight() * 78) / 100),
                            Graphics.TOP | Graphics.HCENTER);
                }
                // Shown while more levels remain than the grid holds. With 60 levels,
                // firstCell 40 and a 4 by 4 grid, 20 exceeds 16.
                if (this.bitOffset - this.firstCell > this.columnCount * this.rowCount) {
                    GameScreen.drawImage(graphics, this.downArrowTimer > 0 ? this.arrowDownHighlighted : this.arrowDown,
                            GameScreen.screenWidth / 2,
                            GameScreen.screenHeight - this.softKeyImages[0].getHeight(),
                            Graphics.TOP | Graphics.HCENTER);
                }
                if (mode == 1) {
                    this.dialog.paint(graphics);
                }
                break;
            case 21:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.activeMenu != null) {
                    this.activeMenu.paint(graphics);
                }
                break;
            case 22:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                GameScreen.drawImage(graphics, this.firstPhotoImage, GameScreen.screenWidth / 2, this.pictureY, Graphics.TOP | Graphics.HCENTER);
                this.dialog.paint(graphics);
                break;
            case 23:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.emptyMedalImage != null) {
                    GameScreen.drawImage(graphics, this.emptyMedalImage, GameScreen.screenWidth / 2, this.pictureY, Graphics.TOP | Graphics.HCENTER);
                }
                if (this.medalImage != null) {
                    // Drawn after the medal and 13 pixels lower, so it overlaps the medal.
                    GameScreen.drawImage(graphics, this.medalImage, GameScreen.screenWidth / 2, this.pictureY + 13, Graphics.TOP | Graphics.HCENTER);
                }
                if (this.activeMenu != null) {
                    this.activeMenu.paint(graphics);
                }
                break;
            case 24:
                paintCourseEntries(graphics);
                break;
            case 25:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                GameScreen.drawImage(graphics, this.secondPhotoImage, GameScreen.screenWidth * 29 / 100, this.pictureY, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawImage(graphics, this.emptyMedalImage, GameScreen.screenWidth * 71 / 100, this.pictureY,
                        Graphics.TOP | Graphics.HCENTER);
                if (this.medalImage != null) {
                    GameScreen.drawImage(graphics, this.medalImage, GameScreen.screenWidth * 71 / 100,
                            this.pictureY + 13, Graphics.TOP | Graphics.HCENTER);
                }
                this.dialog.paint(graphics);
                break;
            case 26:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                this.dialog.paint(graphics);
                if (mode == 1) {
                    this.activeMenu.paint(graphics);
                }
                break;
            case 27:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.activeMenu != null) {
                    this.activeMenu.paint(graphics);
                }
                break;
            case 28:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.activeMenu != null) {
                    this.activeMenu.paint(graphics);
                }
                break;
            case 47:
                if (screenState == 47) {
                    paintSubscription(graphics);
                }
                break;
            case 48:
                paintSubscription(graphics);
                break;
            case 49:
                paintSubscription(graphics);
                break;
            case 99:
                drawBackground(graphics, -20);
                drawTitle(graphics, this.titleText, false);
                if (this.activeMenu != null) {
                    this.activeMenu.paint(graphics);
                }
                break;
            default:
                break;
        }
        // Soft keys are drawn last, so they lie over every screen; state 3 never shows them. A
        // negative softKeys entry leaves that side empty, and the icons are pinned bottom-left
        // and bottom-right with a 2 pixel margin.
        if (this.softKeysVisible) {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (screenState != 3) {
                if (this.softKeys[0] >= 0) {
                    GameScreen.drawImage(graphics, this.softKeyImages[this.softKeys[0]], 2, GameScreen.screenHeight - 2,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
                if (this.softKeys[1] >= 0) {
                    GameScreen.drawImage(graphics, this.softKeyImages[this.softKeys[1]],
                            GameScreen.screenWidth - 2, GameScreen.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }

    }

    // Runs one frame: handles input for the current screen, then advances timers and repaints.
    public final void update() {
        // When inactive, no input is handled and nothing is repainted.
        if (!active) return;
        // Any exception from a handler ends this frame silently. The pulse, timer advance, repaint
        // and sleep below are then skipped until the next call.
        try {

            running = true;
            // lastTime is renewed on every frame outside states 5 and 20. It therefore holds the
            // time just before one of those states was entered.
            if (screenState != 5 && screenState != 20) {
                lastTime = System.currentTimeMillis();
            }

            states: switch (screenState) {
                case 99:
                    updateCheatMenu();
                    break;
                case 0:
                    boolean startLoading = false;
                    if (consumeKeyFlag(keyFire) || consumeKeyFlag(keySoftLeft))
                        startLoading = true;
                    else if (consumeKeyFlag(keyClear)) {
                        shutdown();
                    }
                    // fade the logo in, hold it for a second, then fade it out
                    if (fadingIn) {
                        // 255 / 15 = 17 frames to fade in and 17 to fade out, with a hold of at
                        // least 1000 ms between them.
                        logoAlpha += 15;
                        if (logoAlpha >= 255) {
                            logoAlpha = 255;
                            fadingIn = false;
                            fadeStartTime = System.currentTimeMillis();
                        }
                    } else {
                        // A fire or action key press sets loaded2, which skips the hold. Because
                        // loaded2 is already true, loading also starts this same frame without
                        // waiting for the fade.
                        if (startLoading || System.currentTimeMillis() - fadeStartTime >= 1000L) {
                            logoAlpha -= 15;
                            if (logoAlpha <= 0) {
                                logoAlpha = 0;
                                fadingIn = true;
                                startLoading = true;
                            }
                        }
                    }

                    if (startLoading) {
                        // The logo image is released and a collection requested before the
                        // 160-entry string table is allocated, so both need not be held at once.
                        logoImage = null;
                        System.gc();
                        initSound();
                        strings = new String[160];
                        canvas.loadStrings(strings, "text", 1, 0, 160, true, -1);

                        // Later starts go to the status check on screen 47. Otherwise the game
                        // state is reset.
                        if (initialized) {
                            changeScreen((byte) 47, false);
                            System.currentTimeMillis();
                        } else {
                            showSoundPrompt();
                        }
                    }
                    break;
                case 3:
                    // The branch for targetScreen runs on every frame spent in state 3. Once step
                    // passes 16 the target screen takes over, so from step 0 that is 17 frames
                    // later.
                    initState++;
                    switch (targetScreen) {
                        case 21:
                            buildPauseMenu();
                            runInitSteps();
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        case 4:
                            loadMainMenu();
                            setSoftKeys((byte) 0, (byte) 4);
                            break;
                        case 20:
                            loadPuzzlePicker(false);
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        case 17:
                            skipSteps();
                            showDifficultyMenu();
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        case 5:
                            loadPuzzle(false);
                            setSoftKeys((byte) -1, (byte) 3);
                            break;
                        case 99:
                            runRemainingInitSteps();
                            buildCheatMenu();
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        case 9:
                            prepareSettingsMenu();
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        case 6:
                        case 7:
                            loadSavedPuzzles();
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        case 10:
                            completeLoad();
                            buildHelpMenu();
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        case 11:
                            showAboutDialog(false);
                            setSoftKeys((byte) -1, (byte) 2);
                            break;
                        case 12:
                            advanceInitState();
                            showMoreGamesPrompt();
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        case 14:
                            finishInitState();
                            showMessageBox();
                            if (originScreen != 0 && originScreen != 1) {
                                setSoftKeys((byte) 0, (byte) 2);
                            } else {
                                setSoftKeys((byte) 0, (byte) -1);
                            }
                            break;
                        case 15:
                            prepareSolvedMessage();
                            setSoftKeys((byte) 1, (byte) -1);
                            break;
                        case 16:
                            showPlayMenu();
                            loadProgressRecord();
                            setSoftKeys((byte) 1, (byte) 2);
                            break;
                        case 22:
                            preparePhotoScreen();
                            showAcademyIntro();
                            setSoftKeys((byte) 1, (byte) -1);
                            break;
                        case 23:
                            prepareMedalScreen();
                            buildCourseMenu();
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        case 25:
                            preparePhotoMedalScreen();
                            showRankUpMessage();
                            setSoftKeys((byte) 1, (byte) -1);
                            break;
                        case 24:
                            prepareSelectionScreen();
                            layoutCourseEntries();
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        case 26:
                            skipInitState();
                            buildCompletionPrompt();
                            setSoftKeys((byte) 1, (byte) -1);
                            break;
                        case 27:
                            completeInitState();
                            buildThemeMenu();
                            setSoftKeys((byte) 1, (byte) -1);
                            break;
                        case 28:
                            endInitState();
                            buildHintMenu();
                            setSoftKeys((byte) 0, (byte) 2);
                            break;
                        default:
                            break;
                    }
                    // step is a byte, and the test relies on it being reset before reaching 127.
                    if (initState > 16) {
                        screenState = targetScreen;
                        if (screenState == 4)
                            playSound(theme, 1);
                        // Restarts the pulse and frame count for the new screen.
                        animFrame = 0;
                    }
                    break;
                case 4:
                    updateMainMenu();
                    break;
                case 5:
                    updatePuzzle();
                    break;
                case 6:
                case 7:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.keyPressed(lastKeyCode);
                    }
                    if (activeMenu.isConfirmed()) {
                        currentSlot = activeMenu.getSelectedIndex();
                        switch (screenState) {
                            case 6:
                                // currentSlot indexes cachedSlots, so this menu must not offer
                                // more entries than cachedSlots holds. A null slot cannot be
                                // opened and the selection is ignored.
                                if (cachedSlots[currentSlot] != null) {
                                    originScreen = screenState;
                                    targetScreen = 5;
                                    dataPending = true;
                                    changeScreen((byte) 3, true);
                                }
                                break;
                            case 7:
                                // Selecting an occupied slot asks for confirmation on screen 14
                                // with origin 7, which then calls saveRecord(2). An empty slot is
                                // saved immediately without a prompt.
                                if (cachedSlots[currentSlot] != null) {
                                    subtitleText = strings[28];
                                    bodyText = strings[4];
                                    targetScreen = 14;
                                    originScreen = screenState;
                                    defaultOption = 1;
                                    changeScreen((byte) 3, false);
                                } else {
                                    saveRecord((byte) 2);
                                    targetScreen = 21;
                                    originScreen = screenState;
                                    changeScreen((byte) 3, false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (consumeKeyFlag(keyBack)) {
                        switch (screenState) {
                            case 6:
                                // Screens are entered through state 3, with targetScreen as the
                                // target and originScreen as the screen being left. Back
                                // therefore swaps them: the old origin becomes the target, and the
                                // current screen becomes the new origin.
                                targetScreen = originScreen;
                                originScreen = screenState;
                                changeScreen((byte) 3, false);
                                break;
                            case 7:
                                targetScreen = 21;
                                originScreen = screenState;
                                changeScreen((byte) 3, false);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 9:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.keyPressed(lastKeyCode);
                    }
                    if (activeMenu.isConfirmed()) {
                        if (activeMenu.getSelectedIndex() == settingsSoundItem) {
                            soundSetting++;
                            updateSoundItem(settingsSoundItem);
                        } else if (activeMenu.getSelectedIndex() == settingsThemeItem) {
                            // theme cycles 0, 1, 2, 0. The label appends strings[37 +
                            // theme], so strings 37 to 39 must hold the three theme names.
                            theme++;
                            if (theme >= 3) {
                                theme = 0;
                            }
                            applyTheme();
                            activeMenu.reset();
                            activeMenu.setItemText(new StringBuffer(String.valueOf(strings[36]))
                                    .append(" ").append(strings[37 + theme])
                                    .toString(), settingsThemeItem);
                            // Restores the cursor to the theme item after the menu reset.
                            activeMenu.setSelectedIndex(settingsThemeItem);
                            // settingsChanged is used here as a pending-save flag. The setting is
                            // written with saveRecord(1) only when the screen is left.
                            settingsChanged = true;
                        } else if (activeMenu.getSelectedIndex() == settingsResetItem) {
                            bodyText = strings[2];
                            subtitleText = strings[12];
                            targetScreen = 14;
                            originScreen = 9;
                            defaultOption = 1;
                            changeScreen((byte) 3, false);
                        } else if (activeMenu.getSelectedIndex() == settingsBackItem) {
                            // Saves a changed setting once on the way out, then clears the flag
                            // so it is not written again.
                            if (settingsChanged) {
                                saveRecord((byte) 1);
                                settingsChanged = false;
                            }
                            targetScreen = 4;
                            originScreen = 9;
                            changeScreen((byte) 3, false);
                        }
                    }
                    if (consumeKeyFlag(keyLeft)) {
                        if (activeMenu.getSelectedIndex() == settingsSoundItem) {
                            soundSetting--;
                            updateSoundItem(settingsSoundItem);
                        }
                    }
                    if (consumeKeyFlag(keyRight)) {
                        if (activeMenu.getSelectedIndex() == settingsSoundItem) {
                            soundSetting++;
                            updateSoundItem(settingsSoundItem);
                        }
                    }
                    if (consumeKeyFlag(keyBack)) {
                        if (settingsChanged) {
                            saveRecord((byte) 1);
                            settingsChanged = false;
                        }
                        targetScreen = 4;
                        originScreen = 9;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 10:
                    switch (mode) {
                        case 0:
                            activeMenu.update();
                            activeMenu.keyPressed(lastKeyCode);
                            if (activeMenu.isConfirmed()) {
                                // textHeight is the free height between the bottom buttons (less a 14 px
                                // margin) and the header, which takes backgroundTileTop plus 78% of
                                // backgroundTileMiddle less 20 px. With a screen height of 320, a bottom
                                // button 20 tall, a backgroundTileTop 30 tall and a backgroundTileMiddle 100
                                // tall, textHeight = 286 - 88 = 198.
                                int textHeight = (GameScreen.screenHeight
                                        - softKeyImages[0].getHeight() - 14)
                                        - (backgroundTileTop.getHeight()
                                        + ((backgroundTileMiddle.getHeight() * 78) / 100) - 20);
                                // textCenterY is the vertical centre of that free area: with the numbers
                                // above, 286 - 198 / 2 = 187. Every text below is drawn there at
                                // 90% of the screen width.
                                int textCenterY = (GameScreen.screenHeight
                                        - softKeyImages[0].getHeight() - 14)
                                        - textHeight / 2;
                                if (activeMenu.getSelectedIndex() == helpFirstItem) {
                                    dialog.setText(strings[84],
                                            GameScreen.screenWidth / 2, textCenterY,
                                            (GameScreen.screenWidth * 90) / 100, textHeight,
                                            1, 2, false);
                                }
                                if (activeMenu.getSelectedIndex() == helpSecondItem) {
                                    String helpText = strings[86];
                                    String pauseKeyName = "clear/back/menu";
                                    String selectValue = "select or left soft";
                                    String selectOnlyValue = "select";
                                    String pauseKeyValue = new StringBuffer(
                                            "RIGHT SOFT KEY OR THE ").append(
                                            pauseKeyName).append(" KEY")
                                            .toString();
                                    String exitBarValues;
                                    if (verticalToolbar)
                                        exitBarValues = "D-PAD LEFT OR RIGHT";
                                    else
                                        exitBarValues = "D-PAD UP OR DOWN";
                                    String text = replaceValue(helpText,
                                            "SELECT_VALUE_ONLY", selectOnlyValue);
                                    // SELECT_VALUE_ONLY must be replaced before SELECT_VALUE. The
                                    // shorter token is a prefix of the longer one, so the reverse
                                    // order would turn "SELECT_VALUE_ONLY" into the SELECT_VALUE
                                    // text followed by a stray "_ONLY".
                                    text = replaceValue(text,
                                            "SELECT_VALUE", selectValue);
                                    if (pauseKeyValue != null)
                                        text = replaceValue(
                                                text, "PAUSE_KEY_VALUE",
                                                pauseKeyValue);
                                    text = replaceValue(text,
                                            "EXIT_BAR_VALUES", exitBarValues);
                                    dialog.setText(text,
                                            GameScreen.screenWidth / 2, textCenterY,
                                            (GameScreen.screenWidth * 90) / 100, textHeight,
                                            1, 2, false);
                                }
                                if (activeMenu.getSelectedIndex() == helpThirdItem) {
                                    dialog.setText(strings[87],
                                            GameScreen.screenWidth / 2, textCenterY,
                                            (GameScreen.screenWidth * 90) / 100, textHeight,
                                            1, 2, false);
                                }
                                if (activeMenu.getSelectedIndex() == helpFourthItem) {
                                    dialog.setText(strings[89],
                                            GameScreen.screenWidth / 2, textCenterY,
                                            (GameScreen.screenWidth * 90) / 100, textHeight,
                                            1, 2, false);
                                }
                                if (activeMenu.getSelectedIndex() == helpFifthItem) {
                                    dialog.setText(strings[90],
                                            GameScreen.screenWidth / 2, textCenterY,
                                            (GameScreen.screenWidth * 90) / 100, textHeight,
                                            1, 2, false);
                                }
                                if (activeMenu.getSelectedIndex() == helpSixthItem) {
                                    dialog.setText(strings[91],
                                            GameScreen.screenWidth / 2, textCenterY,
                                            (GameScreen.screenWidth * 90) / 100, textHeight,
                                            1, 2, false);
                                }
                                if (activeMenu.getSelectedIndex() == helpSeventhItem) {
                                    dialog.setText(strings[92],
                                            GameScreen.screenWidth / 2, textCenterY,
                                            (GameScreen.screenWidth * 90) / 100, textHeight,
                                            1, 2, false);
                                }
                                if (activeMenu.getSelectedIndex() == helpEighthItem) {
                                    dialog.setText(strings[93],
                                            GameScreen.screenWidth / 2, textCenterY,
                                            (GameScreen.screenWidth * 90) / 100, textHeight,
                                            1, 2, false);
                                }
                                if (activeMenu.getSelectedIndex() == helpNinthItem) {
                                    dialog.setText(strings[94],
                                            GameScreen.screenWidth / 2, textCenterY,
                                            (GameScreen.screenWidth * 90) / 100, textHeight,
                                            1, 2, false);
                                }
                                if (activeMenu.getSelectedIndex() == helpTenthItem) {
                                    dialog.setText(strings[95],
                                            GameScreen.screenWidth / 2, textCenterY,
                                            (GameScreen.screenWidth * 90) / 100, textHeight,
                                            1, 2, false);
                                }
                                // The dialog text is set above only for the matching item, and any
                                // selection switches to the dialog mode.
                                mode = 1;
                                setSoftKeys((byte) -1, (byte) 2);
                            }
                            if (consumeKeyFlag(keyBack)) {
                                targetScreen = 4;
                                originScreen = 10;
                                changeScreen((byte) 3, false);
                            }
                            break;
                        case 1:
                            dialog.update();
                            dialog.keyPressed(lastKeyCode);
                            // Back in the dialog returns to the item list, not to the previous
                            // screen.
                            if (consumeKeyFlag(keyBack)) {
                                mode = 0;
                                setSoftKeys((byte) 0, (byte) 2);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    dialog.update();
                    dialog.keyPressed(lastKeyCode);
                    if (consumeKeyFlag(keyBack)) {
                        targetScreen = 4;
                        originScreen = 11;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 12:
                    switch (mode) {
                        case 0:
                            if (activeMenu != null) {
                                activeMenu.update();
                                activeMenu.keyPressed(lastKeyCode);
                            }
                            if (activeMenu.isConfirmed()) {
                                switch (activeMenu.getSelectedIndex()) {
                                    case 0:
                                        targetScreen = 4;
                                        originScreen = 12;
                                        changeScreen((byte) 3, false);
                                        break;
                                    case 1:
                                        boolean browserOpened = GameScreen.platformRequest(moreGamesUrl);
                                        // gmgForceExit takes precedence over the request result and leaves
                                        // through shutdown.
                                        if (gmgForceExit) {
                                            shutdown();
                                            // Breaking out of the labelled outer switch skips the
                                            // back-key check below. The pulse, timer advance and
                                            // repaint after the switch still run this frame.
                                            break states;
                                        }
                                        // A true result restarts the game and returns straight to
                                        // the main menu state. A false result shows strings[96] in
                                        // a dialog instead.
                                        if (browserOpened) {
                                            screenState = 4;
                                            hideNotify();
                                            hidden = false;
                                        } else {
                                            dialog.setText(strings[96],
                                                    GameScreen.screenWidth / 2,
                                                    GameScreen.screenHeight / 2,
                                                    (GameScreen.screenWidth * 90) / 100,
                                                    (GameScreen.screenHeight * 61) / 100,
                                                    1, 2, false);
                                        }
                                        setSoftKeys((byte) -1, (byte) 2);
                                        mode = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 1:
                            dialog.keyPressed(lastKeyCode);
                            break;
                        default:
                            break;
                    }
                    // Both back keys leave this screen in either mode.
                    if (consumeKeyFlag(keyBack) || consumeKeyFlag(keyClear)) {
                        targetScreen = 4;
                        originScreen = 12;
                        changeScreen((byte) 3, false);
                        // Leaving this screen also clears the held keys and the last key code.
                        pressedKeys = 0;
                        lastKeyCode = 0;
                    }
                    break;
                case 14:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.keyPressed(lastKeyCode);
                    }
                    if (activeMenu.isConfirmed()) {
                        switch (activeMenu.getSelectedIndex()) {
                            case 0:
                                // This prompt screen is shared. Its action depends on
                                // originScreen, the screen that opened it, so every caller must
                                // set originScreen before switching here.
                                switch (originScreen) {
                                    case 0:
                                        // Choice 0 keeps soundSetting at least 1 and choice 1 sets
                                        // it to 0. Both persist it with saveRecord(1). If
                                        // loadRecordStore fails, the theme picker (27) is shown
                                        // before the main menu.
                                        if (!GameScreen.loadRecordStore(1, recordStoreNames[1])) {
                                            targetScreen = 27;
                                            originScreen = 1;
                                            changeScreen((byte) 3, false);
                                        } else {
                                            targetScreen = 4;
                                            originScreen = 1;
                                            changeScreen((byte) 3, true);
                                        }
                                        if (soundSetting == 0)
                                            soundSetting = 1;
                                        saveRecord((byte) 1);
                                        break;
                                    case 4:
                                        shutdown();
                                        break;
                                    // Confirmation for an occupied slot chosen on screen 7.
                                    case 7:
                                        saveRecord((byte) 2);
                                        targetScreen = 21;
                                        originScreen = 7;
                                        changeScreen((byte) 3, false);
                                        break;
                                    case 9:
                                        initRecords();
                                        targetScreen = originScreen;
                                        originScreen = screenState;
                                        changeScreen((byte) 3, false);
                                        break;
                                    // From screens 17, 22 and 23, choice 0 starts puzzle screen 5
                                    // in mode 2 with tutorialStep 0. Choice 1 falls to the default
                                    // and opens the screen that asked.
                                    case 17:
                                    case 22:
                                    case 23:
                                        mode = 2;
                                        tutorialStep = 0;
                                        targetScreen = 5;
                                        originScreen = 16;
                                        changeScreen((byte) 3, true);
                                        break;
                                    case 21:
                                        // After a prompt opened from the pause screen, the
                                        // subtitle text alone tells which pause item opened it.
                                        // strings[19] (set with pauseClearItem) resumes play, and
                                        // the literal "EXIT TO MAIN MENU" (set with
                                        // pauseMainMenuItem) leaves to the main menu. Any other
                                        // subtitle restarts the current puzzle. Changing either
                                        // subtitle where it is set changes which branch runs here.
                                        if (subtitleText.equals(strings[19])) {
                                            toolbarActive = false;
                                            resetInput();
                                            reset();
                                            screenState = 5;
                                            setSoftKeys((byte) -1, (byte) 3);
                                            playSound(theme + 3, 1);
                                        } else if (subtitleText.equals("EXIT TO MAIN MENU")) {
                                            reset();
                                            targetScreen = 4;
                                            originScreen = 21;
                                            changeScreen((byte) 3, false);
                                        } else {
                                            toolbarActive = false;
                                            switch (mode) {
                                                case 0:
                                                    targetScreen = 20;
                                                    break;
                                                case 1:
                                                    // Rounds academyEntry down to a multiple of 4, matching
                                                    // the academyEntry = state << 2 mapping used on screen
                                                    // 23. For example, 7 becomes 4.
                                                    academyEntry = academyEntry - academyEntry % 4;
                                                    targetScreen = 24;
                                                    break;
                                                // Mode 2 state is cleared field by field before
                                                // screen 16 is reopened in mode 0.
                                                case 2:
                                                    mode = 0;
                                                    tutorialStep = 0;
                                                    highlightingCages = false;
                                                    blinkHidden = false;
                                                    highlightingLines = false;
                                                    showingWrongEntry = false;
                                                    tutorialTimer = 0L;
                                                    tutorialHintStep = 0;
                                                    targetScreen = 16;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            originScreen = 5;
                                            changeScreen((byte) 3, true);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (originScreen) {
                                    case 0:
                                    case 1:
                                        if (!GameScreen.loadRecordStore(1, recordStoreNames[1])) {
                                            targetScreen = 27;
                                            originScreen = 1;
                                            changeScreen((byte) 3, false);
                                        } else {
                                            targetScreen = 4;
                                            originScreen = 1;
                                            changeScreen((byte) 3, true);
                                        }
                                        soundSetting = 0;
                                        saveRecord((byte) 1);
                                        break;
                                    case 7:
                                        targetScreen = originScreen;
                                        originScreen = 21;
                                        changeScreen((byte) 3, false);
                                        break;
                                    default:
                                        targetScreen = originScreen;
                                        originScreen = screenState;
                                        changeScreen((byte) 3, false);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (consumeKeyFlag(keyBack)) {
                        // Prompts opened from screens 0 and 1 ignore back, so one of the two
                        // choices must be made.
                        switch (originScreen) {
                            case 0:
                            case 1:
                                break;
                            case 7:
                                targetScreen = originScreen;
                                originScreen = 21;
                                changeScreen((byte) 3, false);
                                break;
                            default:
                                targetScreen = originScreen;
                                originScreen = screenState;
                                changeScreen((byte) 3, false);
                                break;
                        }
                    }
                    break;
                case 15:
                    updateSolvedScreen();
                    break;
                case 16:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.keyPressed(lastKeyCode);
                    }
                    if (activeMenu != null && activeMenu.isConfirmed()) {
                        switch (activeMenu.getSelectedIndex()) {
                            case 0:
                                // The first visit to any entry shows strings[17] on screen 14
                                // before going on. tutorialOffered is saved there so the prompt appears
                                // only once.
                                if (tutorialOffered == 0) {
                                    bodyText = strings[8];
                                    subtitleText = strings[17];
                                    targetScreen = 14;
                                    originScreen = 17;
                                    changeScreen((byte) 3, false);
                                    tutorialOffered = 1;
                                    saveRecord((byte) 1);
                                    break;
                                }
                                targetScreen = 17;
                                originScreen = 16;
                                mode = 0;
                                changeScreen((byte) 3, false);
                                break;
                            case 1:
                                if (tutorialOffered == 0) {
                                    tutorialOffered = 1;
                                    saveRecord((byte) 1);
                                }
                                mode = 2;
                                tutorialStep = 0;
                                targetScreen = 5;
                                originScreen = 16;
                                changeScreen((byte) 3, true);
                                break;
                            case 2:
                                if (tutorialOffered == 0) {
                                    bodyText = strings[8];
                                    subtitleText = strings[17];
                                    targetScreen = 14;
                                    // academyIntroSeen picks screen 22 until 22 has been dismissed once.
                                    // After that the code sets it to 1 and saves it with
                                    // saveRecord(3).
                                    if (academyIntroSeen == 0) {
                                        originScreen = 22;
                                    } else {
                                        originScreen = 23;
                                    }
                                    changeScreen((byte) 3, false);
                                    tutorialOffered = 1;
                                    saveRecord((byte) 1);
                                    break;
                                }
                                if (academyIntroSeen == 0) {
                                    targetScreen = 22;
                                } else {
                                    targetScreen = 23;
                                }
                                originScreen = 16;
                                mode = 1;
                                changeScreen((byte) 3, false);
                                break;
                            default:
                                break;
                        }
                    }
                    if (consumeKeyFlag(keyBack)) {
                        targetScreen = 4;
                        originScreen = 16;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 17:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.keyPressed(lastKeyCode);
                    }
                    if (activeMenu != null && activeMenu.isConfirmed()) {
                        difficulty = activeMenu.getSelectedIndex();
                        targetScreen = 20;
                        originScreen = 17;
                        changeScreen((byte) 3, true);
                    }
                    // The result is discarded, so key7 presses here are cleared rather than left
                    // pending for the next screen.
                    consumeKeyFlag(key7);
                    if (consumeKeyFlag(keyBack)) {
                        targetScreen = 16;
                        originScreen = 17;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 20:
                    updatePuzzlePicker();
                    break;
                case 21:
                    holdPuzzleClock();
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.keyPressed(lastKeyCode);
                    }
                    if (activeMenu.isConfirmed()) {
                        // The keys used here must not reach the board too, where FIRE opens the
                        // number bar and the arrows move the cursor.
                        resetInput();
                        if (activeMenu.getSelectedIndex() == pauseResumeItem) {
                            if (settingsChanged) {
                                saveRecord((byte) 1);
                                settingsChanged = false;
                            }
                            if (mode == 2) {
                                // Messages 138 and 139 get half the screen height. All others
                                // reuse dialogHeight.
                                if (messageId != 138 && messageId != 139) {
                                    dialog.setText(strings[messageId], GameScreen.screenWidth / 2, dialogY,
                                            (GameScreen.screenWidth * 88) / 100, dialogHeight, 1, 2, false);
                                } else {
                                    dialog.setText(strings[messageId], GameScreen.screenWidth / 2, dialogY,
                                            (GameScreen.screenWidth * 88) / 100, GameScreen.screenHeight / 2,
                                            1, 2, false);
                                }
                            }
                            // Resuming plays sound theme + 3, so theme 0 to 2 maps to 3
                            // to 5. Entering the main menu uses 0 to 2.
                            screenState = 5;
                            setSoftKeys((byte) -1, (byte) 3);
                            playSound(theme + 3, 1);
                        }
                        if (activeMenu.getSelectedIndex() == pauseUndoItem) {
                            undo();
                            screenState = 5;
                            setSoftKeys((byte) -1, (byte) 3);
                            playSound(theme + 3, 1);
                        }
                        if (activeMenu.getSelectedIndex() == pauseRedoItem) {
                            redo();
                            screenState = 5;
                            setSoftKeys((byte) -1, (byte) 3);
                            playSound(theme + 3, 1);
                        }
                        if (activeMenu.getSelectedIndex() == pauseSaveItem) {
                            holdPuzzleClock();
                            targetScreen = 7;
                            originScreen = 5;
                            changeScreen((byte) 3, false);
                        }
                        if (activeMenu.getSelectedIndex() == pauseSoundItem) {
                            soundSetting++;
                            updateSoundItem(pauseSoundItem);
                        }
                        if (activeMenu.getSelectedIndex() == pauseThemeItem) {
                            theme++;
                            if (theme >= 3) {
                                theme = 0;
                            }
                            applyTheme();
                            activeMenu.reset();
                            activeMenu.setItemText(new StringBuffer(String.valueOf(strings[36]))
                                    .append(" ").append(strings[37 + theme])
                                    .toString(), pauseThemeItem);
                            settingsChanged = true;
                        }
                        if (activeMenu.getSelectedIndex() == pauseMainMenuItem) {
                            bodyText = "Return to Main Menu?  Any unsaved progress will be lost.";
                            subtitleText = "EXIT TO MAIN MENU";
                            targetScreen = 14;
                            originScreen = 21;
                            changeScreen((byte) 3, false);
                        }
                        if (activeMenu.getSelectedIndex() == pauseLeaveItem) {
                            bodyText = strings[9];
                            subtitleText = strings[51];
                            targetScreen = 14;
                            originScreen = 21;
                            changeScreen((byte) 3, false);
                        }
                        if (activeMenu.getSelectedIndex() == pauseHintItem) {
                            targetScreen = 28;
                            originScreen = 21;
                            changeScreen((byte) 3, false);
                        }
                        if (activeMenu.getSelectedIndex() == pauseClearItem) {
                            bodyText = strings[1];
                            subtitleText = strings[19];
                            targetScreen = 14;
                            originScreen = 21;
                            changeScreen((byte) 3, false);
                        }
                    }
                    if (consumeKeyFlag(keyLeft) && activeMenu.getSelectedIndex() == pauseSoundItem) {
                        soundSetting--;
                        updateSoundItem(pauseSoundItem);
                    }
                    if (consumeKeyFlag(keyRight) && activeMenu.getSelectedIndex() == pauseSoundItem) {
                        soundSetting++;
                        updateSoundItem(pauseSoundItem);
                    }
                    if (consumeKeyFlag(keyBack)) {
                        if (settingsChanged) {
                            saveRecord((byte) 1);
                            settingsChanged = false;
                        }
                        resetInput();
                        screenState = 5;
                        // Back from this menu in mode 2 restores the message dialog and uses a
                        // different first argument (1) than resuming from the menu (-1).
                        if (mode == 2) {
                            setSoftKeys((byte) 1, (byte) 3);
                            if (messageId != 138 && messageId != 139) {
                                dialog.setText(strings[messageId], GameScreen.screenWidth / 2, dialogY,
                                        (GameScreen.screenWidth * 88) / 100, dialogHeight, 1, 2, false);
                            } else {
                                dialog.setText(strings[messageId], GameScreen.screenWidth / 2, dialogY,
                                        (GameScreen.screenWidth * 88) / 100, GameScreen.screenHeight / 2,
                                        1, 2, false);
                            }
                        } else {
                            setSoftKeys((byte) -1, (byte) 3);
                        }
                        playSound(theme + 3, 1);
                    }
                    break;
                case 22:
                    dialog.update();
                    dialog.keyPressed(lastKeyCode);
                    if (consumeKeyFlag(keyFire) || consumeKeyFlag(keySoftLeft) || dialog.takeReachedEnd()) {
                        // Dismissing this screen sets academyIntroSeen permanently, so later visits from
                        // screen 16 go straight to 23.
                        academyIntroSeen = 1;
                        saveRecord((byte) 3);
                        targetScreen = 23;
                        originScreen = 22;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 23:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.keyPressed(lastKeyCode);
                    }
                    if (activeMenu != null && activeMenu.isConfirmed()) {
                        // Each menu entry maps to a block of 4 cursor positions, for example state
                        // 2 gives 8. The byte cast keeps this correct only for states up to 31.
                        academyEntry = (byte) (activeMenu.getSelectedIndex() << 2);
                        targetScreen = 24;
                        originScreen = 23;
                        changeScreen((byte) 3, false);
                    }
                    consumeKeyFlag(key7);
                    if (consumeKeyFlag(keyBack)) {
                        targetScreen = 16;
                        originScreen = 23;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 24:
                    updateCourseEntries();
                    break;
                case 25:
                    dialog.update();
                    dialog.keyPressed(lastKeyCode);
                    if (consumeKeyFlag(keyFire) || consumeKeyFlag(keySoftLeft) || dialog.takeReachedEnd()) {
                        targetScreen = 26;
                        originScreen = 25;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 26:
                    switch (mode) {
                        case 0:
                            dialog.update();
                            dialog.keyPressed(lastKeyCode);
                            if (consumeKeyFlag(keyFire) || consumeKeyFlag(keySoftLeft) || dialog.takeReachedEnd()) {
                                mode = 1;
                            }
                            break;
                        case 1:
                            activeMenu.update();
                            activeMenu.keyPressed(lastKeyCode);
                            if (activeMenu.isConfirmed()) {
                                if (activeMenu.getSelectedIndex() == 0) {
                                    // Retry uses the stage just played, since difficulty is
                                    // zero-based and progress is one-based.
                                    difficulty = (byte) (progress - 1);
                                    targetScreen = 20;
                                    originScreen = 26;
                                    changeScreen((byte) 3, true);
                                } else if (activeMenu.getSelectedIndex() == 1) {
                                    // progress 4 is the last stage here. Going on from it
                                    // returns to the main menu instead of the stage list.
                                    if (progress < 4) {
                                        targetScreen = 23;
                                        originScreen = 26;
                                        changeScreen((byte) 3, true);
                                    } else {
                                        targetScreen = 4;
                                        originScreen = 26;
                                        changeScreen((byte) 3, true);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.keyPressed(lastKeyCode);
                    }
                    // The theme is applied as soon as the cursor moves, not only on confirm.
                    // menuSelection remembers the last state, so each move is handled once.
                    if (menuSelection != activeMenu.getSelectedIndex()) {
                        animFrame = 0;
                        // The menu state is used directly as the theme, so this menu's
                        // entries must be in the same 0..2 order.
                        theme = activeMenu.getSelectedIndex();
                        applyTheme();
                        activeMenu.reset();
                        setTitle(strings[18]);
                    }
                    if (activeMenu != null && activeMenu.isConfirmed()) {
                        saveRecord((byte) 1);
                        targetScreen = 4;
                        originScreen = 1;
                        changeScreen((byte) 3, true);
                    }
                    // Must run after the change check above, or every frame would look like a new
                    // selection.
                    menuSelection = activeMenu.getSelectedIndex();
                    break;
                case 28:
                    updateHintMenu();
                    break;
                case 47:
                    // While the check is unfinished and its timeout has not passed, finished is
                    // set and the frame ends here. The timer advance and repaint below are skipped
                    // for that frame.
                    if (!subscription.active
                            && System.currentTimeMillis() - subscription.startTime <= subscription.pollInterval) {
                        subscription.active = true;
                        return;
                    }
                    if (consumeKeyFlag(keyClear) || consumeKeyFlag(keyBack)) {
                        shutdown();
                    }
                    // Only after the check finishes can fire or action continue. Back keys clear
                    // records at any time.
                    if (subscription.active) {
                        if (consumeKeyFlag(keyFire) || consumeKeyFlag(keySoftLeft)) {
                            showSoundPrompt();
                            return;
                        }
                    } else if (!subscription.checking) {
                        // The check runs on its own thread, and it is started only when it is
                        // neither finished nor running.
                        new Thread(subscription).start();
                    }
                    updateStatusScreen();
                    break;
                case 48:
                    // Once subscription is no longer available, the game state is reset and the
                    // rest of the frame is skipped.
                    if (!subscription.failed) {
                        showSoundPrompt();
                        return;
                    }
                    if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyClear)
                            || consumeKeyFlag(keySoftLeft) || consumeKeyFlag(keyBack)) {
                        shutdown();
                    }
                    updateStatusScreen();
                    break;
                case 49:
                    if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyClear)
                            || consumeKeyFlag(keySoftLeft) || consumeKeyFlag(keyBack)) {
                        shutdown();
                    }
                    updateStatusScreen();
                    break;
                default:
                    break;
            }
            // pulse value between 0 and 100 that rises and falls every 12 frames
            if (pulseDirection == 0)
                fadeAmount = animFrame % 12 * 1000 / 12 / 10;
            else
                fadeAmount = 100 - animFrame % 12 * 1000 / 12 / 10;
            // Worked numbers: with animFrame % 12 = 6 the rising value is 6000 / 12 / 10 = 50, and
            // with 11 it is 91. Multiplying by 1000 before dividing keeps the steps even under
            // integer division. At each multiple of 12 the direction flips and the value is pinned
            // to 100 or 0, so one full rise and fall takes 24 frames.
            if (animFrame % 12 == 0) {
                if (pulseDirection == 0) {
                    pulseDirection = 1;
                    fadeAmount = 100;
                } else {
                    pulseDirection = 0;
                    fadeAmount = 0;
                }
            }
            animFrame++;
            marqueeFrame++;
            // Exceptions from the player are ignored so the frame tail still runs.
            if (!hidden && soundPlayer != null) {
                try {
                    soundPlayer.update();
                } catch (Exception ex) {
                }
            }
            // Dirty flags are cleared only after all handlers ran, so a selection is acted on in
            // exactly one frame.
            if (activeMenu != null) {
                activeMenu.clearConfirmed();
            }
            clearLastKeyCode();
            canvas.refresh();
            // The 1 ms sleep lets other threads, such as the subscription check, run between
            // frames.
            Thread.sleep(1L);
        } catch (Exception ex2) {
        }

    }

    /**
     * Returns the index of the cage to highlight. Entry 0 of a cage holds its total, entry 1 its
     * symbol, and entries from 2 on hold cell x,y pairs. If the cursor lies in no cage, cage 0 is
     * returned.
     */
    private byte findHighlightedCage()
    {
        if(screenState == 4)
            return menuCursor;
        // The cage follows elapsed seconds, e.g. 2500 ms gives cage 2.
        if(mode == 2 && highlightingCages)
            return (byte)(tutorialTimer / 1000L);
        for(int i = 0; i < cellData.length; i++)
        {
            for(int j = 2; j < cellData[i].length; j++)
                if(cellData[i][j][0] == cursorX && cellData[i][j][1] == cursorY)
                    return (byte)i;

        }

        return 0;
    }

    /**
     * Tutorial step 12 takes numbers only in the two cells of the "3" cage, (0, 0) and (1, 0):
     * 0 there, 1 on any other cell.
     */
    private int getCursorCellState()
    {
        return cursorY == 0 && cursorX <= 1 ? 0 : 1;
    }

    private void reset()
    {
        for(int i = 0; i < board.length; i++)
        {
            for(int j = 0; j < board[i].length; j++)
                board[i][j] = 0;

        }

        for(int i = 0; i < board.length * board.length; i++)
        {
            excludedMarks[i] = 0;
            candidateMarks[i] = 0;
        }

        // Slot 0 holds the empty board, so undo can always return to the start.
        history = new byte[historyLimit + 1][];
        history[0] = packBoard();
        historyIndex = 0;
        accumulatedTime = 0L;
        lastTime = System.currentTimeMillis();
        cursorX = 0;
        cursorY = 0;
        toolbarIndex = 0;
        inputMode = 0;
        hintsLeft = 3;
        hintType = 0;
        hintStartTime = 0L;
        hintCells = null;
        hintCell = 0;
        hintActive = false;
    }

    private void undo()
    {
        // Decrement first; if that passes slot 0, the level is restored and the board is left
        // untouched.
        historyIndex--;
        if(historyIndex >= 0)
        {
            // Snapshot layout: cell values, then candidate marks, then excluded marks
            byte snapshot[] = history[historyIndex];
            // The count is held in a byte, so gridSize * gridSize must stay at most 127.
            byte cellCount = (byte)(gridSize * gridSize);
            for(int i = 0; i < cellCount; i++)
            {
                board[i % gridSize][i / gridSize] = snapshot[i];
                candidateMarks[i] = snapshot[cellCount + i];
                excludedMarks[i] = snapshot[(cellCount << 1) + i];
            }

        } else
        {
            historyIndex = 0;
        }
    }

    private void redo()
    {
        // Redo stops at the end of the array or at the first empty slot. onBoardChanged clears every
        // slot after a new move, so making a move discards the redo chain.
        if(historyIndex >= history.length - 1 || history[historyIndex + 1] == null)
        {
            return;
        } else
        {
            historyIndex++;
            byte snapshot[] = history[historyIndex];
            byte cellCount = (byte)(gridSize * gridSize);
            for(int i = 0; i < cellCount; i++)
            {
                board[i % gridSize][i / gridSize] = snapshot[i];
                candidateMarks[i] = snapshot[cellCount + i];
                excludedMarks[i] = snapshot[(cellCount << 1) + i];
            }

            return;
        }
    }

    /**
     * History has historyLimit + 1 slots, and slot 0 is the cleared board written by reset. In
     * mode 2, nothing is recorded until tutorialStep reaches 18.
     */
    private void onBoardChanged()
    {
        if(mode == 2 && tutorialStep < 18)
            return;
        // When full, every snapshot shifts down one and the oldest is dropped. The new one goes in
        // the last slot, so historyIndex stays at historyLimit.
        if(historyIndex == historyLimit)
        {
            for(int i = 0; i < historyLimit; i++)
            {
                history[i] = null;
                history[i] = history[i + 1];
            }

            history[historyIndex] = null;
            history[historyIndex] = packBoard();
        } else
        {
            historyIndex++;
            history[historyIndex] = null;
            history[historyIndex] = packBoard();
        }
        if(historyIndex < history.length)
        {
            for(int i = historyIndex + 1; i < history.length; i++)
                history[i] = null;

        }
        // Superseded snapshots were dropped above, and a collection is requested to reclaim them.
        System.gc();
    }

    private void drawGrid(Graphics g)
    {
        for(int i = 0; i < gridSize; i++)
        {
            GameScreen.drawImage(g, lineHorizontalBold, boardX + cellSize * i, boardY, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImage(g, lineVerticalBold, boardX, boardY + cellSize * i, Graphics.TOP | Graphics.LEFT);
        }

        // In state 4 the grid is one row taller, matching the second gridBackground draw.
        if(screenState == 4)
            GameScreen.drawImage(g, lineVerticalBold, boardX, boardY + cellSize * gridSize, Graphics.TOP | Graphics.LEFT);
        // The cage border rules depend on each cage listing its cells in reading order. A right
        // edge is drawn unless the next listed cell lies further right. A lower edge is drawn
        // unless a later cell shares the column.
        for(int i = 0; i < cellData.length; i++)
        {
            for(int j = 0; j < cellData[i].length; j++)
            {
                if(j < 2)
                    continue;
                if(j != cellData[i].length - 1)
                {
                    if(cellData[i][j][0] >= cellData[i][j + 1][0])
                        drawRightEdge(g, cellData[i][j]);
                    boolean drawBelow = true;
                    for(int k = j + 1; k < cellData[i].length; k++)
                        if(cellData[i][j][0] == cellData[i][k][0])
                            drawBelow = false;

                    if(drawBelow)
                        drawBottomEdge(g, cellData[i][j]);
                } else
                {
                    drawRightEdge(g, cellData[i][j]);
                    drawBottomEdge(g, cellData[i][j]);
                }
            }

        }

    }

    private void drawRightEdge(Graphics g, short cell[])
    {
        int x = boardX + (cellSize * cell[0] + cellSize);
        int y = boardY + cellSize * cell[1];
        GameScreen.drawImage(g, lineVerticalBold, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawBottomEdge(Graphics g, short cell[])
    {
        GameScreen.setColor(g, 0);
        int x = boardX + cellSize * cell[0];
        int y = boardY + (cellSize * cell[1] + cellSize);
        GameScreen.drawImage(g, lineHorizontalBold, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawClues(Graphics g)
    {
        // While blinking, clues are hidden for frames 0..3 of every 8.
        if(blinkHidden && animFrame % 8 < 4)
            return;
        GameScreen.setColor(g, 140);
        int padding = 0;
        if(gridSize == 3 || gridSize == 4)
            padding = 2;
        for(int l = 0; l < cellData.length; l++)
        {
            if(screenState == 4 && cellData[l][0][0] == 0)
                continue;
            short total = cellData[l][0][0];
            byte symbol = (byte)cellData[l][1][0];
            int x = boardX + cellSize * cellData[l][2][0];
            int y = boardY + cellSize * cellData[l][2][1];
            // The operator symbol is appended only when showOperators is set, and only for cages
            // of two or more cells (length above 3).
            font.drawString(g, total + (showOperators ? cellData[l].length <= 3 ? "" : strings[154 + symbol] : ""), x + lineVerticalBold.getWidth() + 1 + padding, (y + lineHorizontalBold.getHeight()) + 1 + padding, cellSize, Graphics.LEFT, 2);
        }

    }

    private void paintBoard(Graphics g)
    {
        drawBackground(g, screenState != 4 ? 0 : -20);
        if(gridBackground != null)
            GameScreen.drawImage(g, gridBackground, boardX + gridPixelSize / 2, boardY + gridPixelSize / 2, Graphics.VCENTER | Graphics.HCENTER);
        if(gridBackground != null && screenState == 4)
            GameScreen.drawImage(g, gridBackground, boardX + gridPixelSize / 2, boardY + gridPixelSize / 2 + cellSize, Graphics.VCENTER | Graphics.HCENTER);
        int cellX = boardX;
        int cellY = boardY;
        if(mode == 2 && highlightingLines)
        {
            // One row per second for the first three seconds, then one column per second
            GameScreen.setColorRgb(g, 244, 239 - (9 * fadeAmount) / 100, 207 - (37 * fadeAmount) / 100);
            // Each 1000 ms window highlights one band of a 3-cell-wide area. Rows come during
            // 0..2999 ms and columns during 3000..5999 ms. After that nothing is highlighted.
            if(tutorialTimer >= 0L && tutorialTimer < 1000L)
            {
                GameScreen.fillRect(g, cellX + 1, cellY + 1, cellSize * 3, cellSize);
            }
            if(tutorialTimer >= 1000L && tutorialTimer < 2000L)
            {
                GameScreen.fillRect(g, cellX + 1, cellY + cellSize + 1, cellSize * 3, cellSize);
            }
            if(tutorialTimer >= 2000L && tutorialTimer < 3000L)
            {
                GameScreen.fillRect(g, cellX + 1, cellY + (cellSize << 1) + 1, cellSize * 3, cellSize);
            }
            if(tutorialTimer >= 3000L && tutorialTimer < 4000L)
            {
                GameScreen.fillRect(g, cellX + 1, cellY + 1, cellSize, cellSize * 3);
            }
            if(tutorialTimer >= 4000L && tutorialTimer < 5000L)
            {
                GameScreen.fillRect(g, cellX + cellSize + 1, cellY + 1, cellSize, cellSize * 3);
            }
            if(tutorialTimer >= 5000L && tutorialTimer < 6000L)
            {
                GameScreen.fillRect(g, cellX + (cellSize << 1) + 1, cellY + 1, cellSize, cellSize * 3);
            }
        } else
        if(tutorialHintStep != 0 && tutorialTimer > 4000L)
        {
            if(animFrame % 8 < 4)
            {
                GameScreen.setColor(g, 16362154);
                if(tutorialHintStep == 10)
                    GameScreen.fillRect(g, cellX + 0, cellY + (cellSize << 1), cellSize, cellSize);
                else
                if(tutorialHintStep == 12)
                    GameScreen.fillRect(g, cellX + 0, cellY + 0, cellSize << 1, cellSize);
            }
        } else
        {
            byte cage = findHighlightedCage();
            GameScreen.setColor(g, 16052175);
            for(int k = 2; k < cellData[cage].length; k++)
            {
                if(blinkHidden)
                    continue;
                // While the number bar is open, the cage highlight is skipped entirely.
                if(toolbarActive)
                    break;
                if(screenState == 4)
                    GameScreen.setColorRgb(g, 244, 239 - (9 * fadeAmount) / 100, 207 - (37 * fadeAmount) / 100);
                GameScreen.fillRect(g, cellX + cellSize * cellData[cage][k][0] + 1, cellY + cellSize * cellData[cage][k][1] + 1, cellSize, cellSize);
            }

        }
        GameScreen.setColor(g, 0);
        if(screenState != 4 && !highlightingLines && !highlightingCages && !blinkHidden && tutorialHintStep == 0)
        {
            if(!toolbarActive)
                GameScreen.setColorRgb(g, 247, 207, 100);
            else
                GameScreen.setColorRgb(g, 255 - (8 * fadeAmount) / 100, 255 - (48 * fadeAmount) / 100, 255 - (155 * fadeAmount) / 100);
            GameScreen.fillRect(g, boardX + cellSize * cursorX + 1, boardY + cellSize * cursorY + 1, cellSize, cellSize);
        }
        GameScreen.setColorRgb(g, 0, 0, 0);
        int heightBeforeContent = 0;
        if(gridSize == 6)
            heightBeforeContent = BitmapFont.getCharHeight(2);
        // k walks columns and l walks rows. i moves right once per column, and j is reset to the
        // top.
        for(int k = 0; k < board.length; k++)
        {
            for(int l = 0; l < board.length; l++)
            {
                GameScreen.drawImage(g, lineHorizontalNormal, cellX, cellY + 1, Graphics.TOP | Graphics.LEFT);
                GameScreen.drawImage(g, lineVerticalNormal, cellX + 1, cellY, Graphics.TOP | Graphics.LEFT);
                if(screenState != 4)
                {
                    GameScreen.setColor(g, 0);
                    if(board[k][l] > 0)
                    {
                        if(showingWrongEntry)
                            if(board[0][0] == 1)
                            {
                                if(k == 0 && l == 2 && animFrame % 12 < 4)
                                    GameScreen.setColor(g, 16711680);
                            } else
                            if(tutorialStep == 10)
                            {
                                if(k == 0 && l == 2 && animFrame % 12 < 4)
                                    GameScreen.setColor(g, 16711680);
                            } else
                            if(k == 0 && l == 0 || k == 1 && l == 0)
                                if(animFrame % 12 < 4)
                                    GameScreen.setColor(g, 16711680);
                        if(hintActive)
                        {
                            if(hintType == 0)
                            {
                                // hintCells and hintCell use the row-major index l *
                                // gridSize + k, the same order as the history snapshots.
                                if(l * gridSize + k == hintCell)
                                    GameScreen.setColor(g, 16711680);
                            } else
                            if(hintCells[l * gridSize + k] == 1)
                                if(animFrame % 12 < 4)
                                    GameScreen.setColor(g, 16711680);
                        }
                        String s = "" + board[k][l];
                        font.drawStringAligned(g, s, cellX, cellY + heightBeforeContent, cellSize, lineVerticalBold.getHeight() - heightBeforeContent, Graphics.HCENTER, 0);
                    }
                }
                cellY += cellSize;
            }

            cellX += cellSize;
            cellY = boardY;
        }

        // Marks are drawn only on empty cells. Bit l of a mark byte means digit l + 1, e.g. 0b101
        // shows 1 and 3. A byte holds eight flags. A candidate mark takes precedence over an
        // excluded mark for the same digit.
        if(screenState != 4)
        {
            for(int k = 0; k < candidateMarks.length; k++)
            {
                if(board[k % gridSize][k / gridSize] != 0)
                    continue;
                for(int l = 0; l < gridSize; l++)
                {
                    int markX = (boardX + (k % gridSize) * cellSize) + markOffsets[l][0];
                    int markY = (boardY + (k / gridSize) * cellSize) + markOffsets[l][1];
                    String s = "" + (l + 1);
                    if((candidateMarks[k] & 1 << l) != 0)
                    {
                        GameScreen.setColor(g, 1735705);
                        font.drawString(g, s, markX, markY, cellSize, Graphics.LEFT, 2);
                    } else
                    if((excludedMarks[k] & 1 << l) != 0)
                    {
                        GameScreen.setColor(g, 16711680);
                        font.drawString(g, s, markX, markY, cellSize, Graphics.LEFT, 2);
                    }
                }

            }

        }
        GameScreen.setColorRgb(g, 0, 0, 0);
        drawGrid(g);
        if(theme == 0 && screenState != 4)
        {
            // Each arrow entry holds a position along the edge and a direction. A position of -1
            // marks an unused entry. k selects the edge: 0 top, 1 bottom, 2 left, 3 right. Each
            // edge has two images in arrowImages.
            for(int k = 0; k < arrowClues.length; k++)
            {
                for(int l = 0; l < arrowClues[k].length; l++)
                {
                    if(arrowClues[k][l][0] == -1)
                        continue;
                    if(k == 0)
                        GameScreen.drawImage(g, arrowImages[0 + arrowClues[k][l][1]], boardX + cellSize + arrowClues[k][l][0] * cellSize, boardY, Graphics.BOTTOM | Graphics.LEFT);
                    else
                    if(k == 1)
                        GameScreen.drawImage(g, arrowImages[2 + arrowClues[k][l][1]], boardX + cellSize + arrowClues[k][l][0] * cellSize, boardY + gridSize * cellSize + lineHorizontalBold.getHeight(), Graphics.TOP | Graphics.LEFT);
                    else
                    if(k == 2)
                        GameScreen.drawImage(g, arrowImages[4 + arrowClues[k][l][1]], boardX + 1, (boardY + cellSize + arrowClues[k][l][0] * cellSize) - 0 + lineHorizontalBold.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                    else
                    if(k == 3)
                        GameScreen.drawImage(g, arrowImages[6 + arrowClues[k][l][1]], (boardX + gridSize * cellSize + lineVerticalBold.getWidth()) - 0, boardY + cellSize + arrowClues[k][l][0] * cellSize + lineHorizontalBold.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                }

            }

        }
        if(theme == 1 && screenState != 4 && gridImperfection != null && !verticalToolbar)
            GameScreen.drawImage(g, gridImperfection, 0 + boardX + gridPixelSize / 2 + 2, 0 + boardY + gridPixelSize / 2 + 2, Graphics.VCENTER | Graphics.HCENTER);
        drawClues(g);
        if(!showOperators)
            font.drawString(g, operatorsText, boardX + gridPixelSize, (boardY - BitmapFont.getCharHeight(2) * (theme != 1 ? 1 : 2)) + 0, GameScreen.screenWidth, Graphics.RIGHT, 2);
        if(answersVisible)
        {
            GameScreen.setColor(g, 0xff00ff);
            font.drawMarquee(g, "puzzle ID: " + currentIndex + "   difficulty: " + dataNames[difficultyIndex], 2, 2, GameScreen.screenWidth, Graphics.HCENTER, 1, animFrame, GameScreen.screenWidth / 4, 10);
            GameScreen.setColor(g, 0xff00);
            // The solution is shown for 20 of every 40 frames.
            if(animFrame % 40 < 20)
            {
                for(int k = 0; k < solution.length; k++)
                {
                    int lx = boardX + cellSize * (k % gridSize);
                    int ly = boardY + cellSize * (k / gridSize) - 0;
                    font.drawStringAligned(g, "" + solution[k], lx, ly, cellSize, lineVerticalBold.getHeight(), Graphics.HCENTER, 0);
                }

            }
        }
    }

    private void drawTitle(Graphics g, String s, boolean forceScroll)
    {
        boolean scrolling = false;
        // Text too wide for the narrow area, or forced scrolling, switches to the scrolling
        // marquee draw.
        if(forceScroll || font.stringWidth(s, 0) > titleRight - titleLeftNarrow)
            scrolling = true;
        // Pads with spaces until the text is at least 10 px wider than the scroll area, so a
        // forced scroll always has a gap before it repeats.
        if(forceScroll)
            while(font.stringWidth(s, 0) < titleRight - titleLeft + 10) 
                s += " ";
        // Each message is drawn twice: first 2 px down and right in black as a shadow, then in
        // white on top.
        GameScreen.setColor(g, 0);
        GameScreen.drawImage(g, backgroundImage2, GameScreen.screenWidth * 38 / 100, 0, Graphics.TOP | Graphics.RIGHT);
        int textHeight = 0;
        int textY = 0;
        if(scrolling)
        {
            textY = BitmapFont.getCharHeight(0) - BitmapFont.getCharHeight(0) / 2;
            font.drawMarquee(g, s, titleLeft + 2, textY + 2, titleRight - titleLeft, Graphics.LEFT, 0, animFrame << 1, (titleRight - titleLeft) / 2, GameScreen.screenWidth * 21 / 100);
        } else
        {
            textHeight = BitmapFont.getCharHeight(0) * 2;
            font.drawStringAligned(g, s, titleLeftNarrow + 2, 0 + 2, titleRight - titleLeftNarrow, textHeight, Graphics.HCENTER, 0);
        }
        GameScreen.setColor(g, 0xffffff);
        if(scrolling)
            font.drawMarquee(g, s, titleLeft, textY, titleRight - titleLeft, Graphics.LEFT, 0, animFrame << 1, (titleRight - titleLeft) / 2, GameScreen.screenWidth * 21 / 100);
        else
            font.drawStringAligned(g, s, titleLeftNarrow, 0, titleRight - titleLeftNarrow, textHeight, Graphics.HCENTER, 0);
        // Resets the clip to the whole screen before the overlay image and later drawing.
        if(scrolling)
            GameScreen.setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.drawImage(g, backgroundImage1, GameScreen.screenWidth * 38 / 100, 0, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Tiles tileColumns columns by tileRows rows. dy shifts everything vertically; paintBoard
     * passes -20 in state 4.
     */
    private void drawBackground(Graphics g, int dy)
    {
        for(int i = 0; i < tileColumns; i++)
        {
            GameScreen.drawImage(g, backgroundTileTop, i * backgroundTileTop.getWidth(), dy + 0, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImage(g, backgroundTileMiddle, i * backgroundTileTop.getWidth(), backgroundTileTop.getHeight() + dy, Graphics.TOP | Graphics.LEFT);
        }

        for(int j = 0; j < tileRows; j++)
        {
            // In state 5 the tiles start at the top of the screen. Otherwise they start below the
            // header and banner row.
            for(int i = 0; i < tileColumns; i++)
                if(screenState == 5)
                    GameScreen.drawImage(g, backgroundTileBottom, i * backgroundTileBottom.getWidth(), j * backgroundTileBottom.getHeight() + dy, Graphics.TOP | Graphics.LEFT);
                else
                    GameScreen.drawImage(g, backgroundTileBottom, i * backgroundTileBottom.getWidth(), backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() + j * backgroundTileBottom.getHeight() + dy, Graphics.TOP | Graphics.LEFT);

        }

    }

    private void buildPauseMenu() {
        setTitle(strings[20]);
        menuItems = null;
        // Nine fixed items (7 + 1 + 1), plus a tenth for the hint when it is offered. The count
        // must match the indexes assigned below, or the last store runs off the array.
        int itemCount = 7;
        itemCount++;
        itemCount++;
        if (mode == 0 && difficulty == 0) {
            itemCount++;
        }
        (menuItems = new String[itemCount])[0] = strings[48];
        pauseResumeItem = 0;
        menuItems[1] = strings[58];
        pauseUndoItem = 1;
        menuItems[2] = strings[59];
        pauseRedoItem = 2;
        // Without a hint item no row may match it, or RESUME (0) would open the hint menu too.
        pauseHintItem = -1;
        int index = 3;
        // Same condition as the count above, so index 3 exists exactly when the hint item is
        // added. Everything after it shifts down by one.
        if (mode == 0 && difficulty == 0) {
            menuItems[3] = new StringBuffer(String.valueOf(strings[61])).append(" (").append(hintsLeft).append(")").toString();
            pauseHintItem = 3;
            index = 4;
        }
        menuItems[index] = strings[47];
        pauseClearItem = (byte) index;
        byte saveIndex = (byte) (index + 1);
        menuItems[saveIndex] = strings[60];
        pauseSaveItem = saveIndex;
        byte soundIndex = (byte) (saveIndex + 1);
        menuItems[soundIndex] = new StringBuffer(String.valueOf(strings[35])).append(" ").append(soundSetting > 0 ? strings[33] : strings[34]).toString();
        pauseSoundItem = soundIndex;
        byte themeIndex = (byte) (soundIndex + 1);
        menuItems[themeIndex] = new StringBuffer(String.valueOf(strings[36])).append(" ").append(strings[37 + theme]).toString();
        pauseThemeItem = themeIndex;
        byte leaveIndex = (byte) (themeIndex + 1);
        menuItems[leaveIndex] = strings[51];
        pauseLeaveItem = leaveIndex;
        byte mainMenuIndex = (byte) (leaveIndex + 1);
        menuItems[mainMenuIndex] = "MAIN MENU";
        pauseMainMenuItem = mainMenuIndex;
        byte rows = 5;
        // Area between the header and the bottom bar. The header is the top tile height plus
        // 78% of it minus 20. Example: screen 320, bar 30, tile 40 gives a header of 40 + 31 -
        // 20 = 51, an area of 239 and a centre at 320 - 30 - 119 = 171.
        int areaHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - (backgroundTileTop.getHeight() + backgroundTileTop.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - softKeyImages[0].getHeight() - areaHeight / 2;
        // shrink the visible rows until the list fits the area
        while (true) {
            activeMenu.setupList(menuItems, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, true);
            // Rows step 5, then 3. This menu never drops below 3 rows even if the list still
            // overflows the area.
            if (rows == 3 || activeMenu.getListHeight() <= areaHeight) {
                break;
            }
            rows -= 2;
        }
        // There is nothing to undo at history index 0, so Undo is disabled.
        if (historyIndex == 0) {
            activeMenu.disableItem(pauseUndoItem);
        }
        // The bounds test runs before history[historyIndex + 1] is read, so the last snapshot never
        // indexes past the array. Redo is also disabled when the next snapshot is null.
        if (historyIndex < history.length - 1 && history[historyIndex + 1] == null || historyIndex == history.length - 1) {
            activeMenu.disableItem(pauseRedoItem);
        }
        if (mode == 2) {
            activeMenu.disableItem(pauseSaveItem);
            activeMenu.disableItem(pauseClearItem);
        }
        // pauseHintItem is only assigned under this same condition, so it is used here only when
        // it points at the hint item.
        if (mode == 0 && difficulty == 0 && hintsLeft == 0) {
            activeMenu.disableItem(pauseHintItem);
        }
        // Cleared last, after every item and its state is in place.
        errorShown = false;
    }

    private void buildCourseMenu() {
        pictureY = backgroundTileTop.getHeight() + backgroundTileTop.getHeight() * 78 / 100 - 20;
        setTitle(new StringBuffer(String.valueOf(strings[118])).append(" ").append(strings[108]).append(" ").append(strings[112 + progress]).toString());
        menuItems = new String[]{strings[113], strings[114], strings[115], strings[116]};
        byte rows = 5;
        int areaHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - (backgroundTileTop.getHeight() + backgroundTileTop.getHeight() * 78 / 100 - 20)
                - emptyMedalImage.getHeight();
        int centerY = GameScreen.screenHeight - softKeyImages[0].getHeight() - areaHeight / 2;
        while (true) {
            activeMenu.setupList(menuItems, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, false);
            // Unlike the pause menu, this loop can fall to a single row.
            if (rows == 1 || activeMenu.getListHeight() > areaHeight == false) {
                break;
            }
            rows -= 2;
        }
        // Even one row overflows the area. The list is re-centred so its bottom rests on the bar,
        // and pictureY is moved to just above it.
        if (rows == 1 && activeMenu.getListHeight() > areaHeight) {
            pictureY = GameScreen.screenHeight - softKeyImages[0].getHeight() - activeMenu.getListHeight() - emptyMedalImage.getHeight();
            int newCenterY = GameScreen.screenHeight - softKeyImages[0].getHeight() - activeMenu.getListHeight() / 2;
            activeMenu.setCenterY(newCenterY);
        }
        // levels above the selected one are disabled
        for (int item = 0; item < menuItems.length; item++) {
            if (progress < item) {
                activeMenu.disableItem(item);
            }
        }
        if (progress == 0) {
            activeMenu.setSelectedIndex((byte) 0);
            return;
        }
        // Level 0 and levels below 4 select their own item. For higher levels the selection is
        // only moved when that category's bit 3 is clear; otherwise setupList's selection stays.
        if (progress < 4) {
            activeMenu.setSelectedIndex(progress);
            return;
        }
        difficulty = (byte) (progress - 1);
        loadRecord((byte) 3);
        // Unlock bits are packed eight per byte. Bit n lives in byte n / 8 at position n % 8.
        // Example: bitOffset 10, offset 3 gives byte 1, bit 5. A result of 0 means the bit is
        // clear.
        if ((completedBits[(bitOffset + 3) / 8] & 1 << (bitOffset + 3) % 8) >> (bitOffset + 3) % 8 == 0) {
            activeMenu.setSelectedIndex((byte) (progress - 1));
        }
    }

    private void layoutCourseEntries() {
        marqueeFrame = 0;
        // Slots come in groups of four, and each group takes its title string after 112. Example:
        // academyEntry 6 gives strings[114].
        setTitle(new StringBuffer(String.valueOf(strings[112 + academyEntry / 4 + 1])).append(" ").append(strings[64]).toString());
        mode = 0;
        selectedEntry = 0;
        // find the first slot whose bit is not yet set
        for (int i = 0; i < 4; i++) {
            lastOpenEntry = (byte) i;
            if ((completedBits[(bitOffset + i) / 8] & 1 << (bitOffset + i) % 8) >> (bitOffset + i) % 8 == 0) {
                selectedEntry = (byte) i;
                break;
            }
        }
        // 8% of the width. Example: 240 << 3 = 1920, and 1920 / 100 = 19.
        listX = (GameScreen.screenWidth << 3) / 100;
        listY = backgroundTileTop.getHeight() + backgroundTileTop.getHeight() * 78 / 100 - 20;
        availableHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - (backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() * 78 / 100 - 20);
        // A row is 88% of the icon height plus the arrow. Example: icon 50 and arrow 4 give
        // 50 - 6 + 4 = 48.
        rowStep = toDoPuzzleIcon.getHeight() - toDoPuzzleIcon.getHeight() * 12 / 100 + arrowDown.getHeight();
        visibleRows = (byte) (availableHeight / rowStep);
        // All four rows are shown when three full rows plus one unshadowed cell fit. Example: row
        // 48 and cell 50 need an area of at least 194.
        if (rowStep * 3 + toDoPuzzleIcon.getHeight() <= availableHeight) {
            visibleRows = 4;
        }
        scrollOffset = 0;
        // Scrolls so the first open slot is the bottom visible row. Example: open slot 3 with 2
        // visible rows gives a first visible row of 2.
        if (selectedEntry >= visibleRows) {
            scrollOffset = (byte) (selectedEntry - (visibleRows - 1));
        }
        if (visibleRows >= 4) {
            listGap = 0;
            return;
        }
        // With fewer than four rows, the leftover height is split evenly above and below so the
        // rows sit centred.
        listGap = (availableHeight - visibleRows * rowStep) / 2;
    }

    private void showRankUpMessage() {
        setTitle(strings[21]);
        pictureY = 0;
        pictureY = backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() * 78 / 100 - 20 + emptyMedalImage.getHeight() * 5 / 100;
        int areaHeight = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 14
                - (backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() * 78 / 100 - 20 + (emptyMedalImage.getHeight() + emptyMedalImage.getHeight() * 10 / 100));
        int centerY = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 14 - areaHeight / 2;
        int level = academyEntry / 4;
        String message = new StringBuffer(String.valueOf(strings[104])).append(" ").append(strings[level + 100]).append(strings[105])
                .append(strings[108]).append(" ").append(strings[112 + progress]).toString();
        dialog.setText(message, GameScreen.screenWidth / 2, centerY, GameScreen.screenWidth * 88 / 100, areaHeight, 1, 2, false);
        // If the text box shows fewer than 2 lines, it is rebuilt at a fixed height: top and
        // bottom images plus two 2-pixel-padded lines, resting 14 pixels above the bar. Example:
        // images 10 and 10 with a char height of 12 give 10 + 10 + 28 = 48.
        if (ThemedTextList.getLinesVisible() < 2) {
            int boxHeight = dialog.topImage.getHeight() + dialog.bottomImage.getHeight() + 2 * (BitmapFont.getCharHeight(1) + 2);
            int boxCenterY = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 14 - boxHeight / 2;
            dialog.setText(message, GameScreen.screenWidth / 2, boxCenterY, GameScreen.screenWidth * 90 / 100, boxHeight, 1, 2, true);
            // Keeps the title clear of the box: its top, minus the emptyMedalImage height and 5% more.
            pictureY = boxCenterY - boxHeight / 2 - emptyMedalImage.getHeight() - emptyMedalImage.getHeight() * 5 / 100;
        }
    }

    private void showAcademyIntro() {
        setTitle(strings[29]);
        pictureY = 0;
        pictureY = backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() * 78 / 100 - 20 + firstPhotoImage.getHeight() * 5 / 100;
        int areaHeight = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 14
                - (backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() * 78 / 100 - 20 + (firstPhotoImage.getHeight() + firstPhotoImage.getHeight() * 10 / 100));
        int centerY = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 14 - areaHeight / 2;
        String message = strings[97];
        dialog.setText(message, GameScreen.screenWidth / 2, centerY, GameScreen.screenWidth * 90 / 100, areaHeight, 1, 2, false);
        // Same two-line fallback as the unlock message, spaced by the first photo instead of
        // emptyMedalImage.
        if (ThemedTextList.getLinesVisible() < 2) {
            int boxHeight = dialog.topImage.getHeight() + dialog.bottomImage.getHeight() + 2 * (BitmapFont.getCharHeight(1) + 2);
            int boxCenterY = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - 14 - boxHeight / 2;
            dialog.setText(message, GameScreen.screenWidth / 2, boxCenterY, GameScreen.screenWidth * 90 / 100, boxHeight, 1, 2, true);
            pictureY = boxCenterY - boxHeight / 2 - firstPhotoImage.getHeight() - firstPhotoImage.getHeight() * 5 / 100;
        }
    }

    private void showMoreGamesPrompt() {
        setTitle(strings[22]);
        mode = 0;
        String[] options = {stringTable[0][5], stringTable[0][4]};
        activeMenu.setupList(options, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 2, 0, 0, 2, 0, (byte) 2, true, false);
        activeMenu.setCenterY(GameScreen.screenHeight - softKeyImages[0].getHeight() - activeMenu.getListHeight() / 2);
        int areaHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - 14 - activeMenu.getListHeight()
                - (backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() * 78 / 100);
        int centerY = GameScreen.screenHeight - softKeyImages[0].getHeight() - 14 - activeMenu.getListHeight() - areaHeight / 2;
        dialog.setText("Exit game and launch browser?", GameScreen.screenWidth / 2, centerY, GameScreen.screenWidth * 88 / 100, areaHeight, 1,
                2, true);
        // This prompt needs at least three lines, so the fallback box is sized for 3 lines.
        if (ThemedTextList.getLinesVisible() < 3) {
            int boxHeight = dialog.topImage.getHeight() + dialog.bottomImage.getHeight() + 3 * (BitmapFont.getCharHeight(1) + 2);
            int boxCenterY = GameScreen.screenHeight - softKeyImages[0].getHeight() - 14 - activeMenu.getListHeight() - boxHeight / 2;
            dialog.setText("Exit game and launch browser?", GameScreen.screenWidth / 2, boxCenterY, GameScreen.screenWidth * 88 / 100,
                    boxHeight, 1, 2, true);
        }
    }

    private void buildHelpMenu() {
        menuItems = null;
        (menuItems = new String[10])[0] = strings[75];
        helpFirstItem = 0;
        menuItems[1] = strings[76];
        helpSecondItem = 1;
        menuItems[2] = strings[77];
        helpThirdItem = 2;
        menuItems[3] = strings[78];
        helpFourthItem = 3;
        menuItems[4] = strings[61];
        helpFifthItem = 4;
        menuItems[5] = strings[79];
        helpSixthItem = 5;
        menuItems[6] = strings[80];
        helpSeventhItem = 6;
        menuItems[7] = strings[81];
        helpEighthItem = 7;
        menuItems[8] = strings[82];
        helpNinthItem = 8;
        menuItems[9] = strings[83];
        helpTenthItem = 9;
        byte rows = 5;
        int areaHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - (backgroundTileTop.getHeight() + backgroundTileTop.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - softKeyImages[0].getHeight() - areaHeight / 2;
        while (true) {
            activeMenu.setupList(menuItems, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, false);
            if (rows == 1 || activeMenu.getListHeight() <= areaHeight) {
                break;
            }
            rows -= 2;
        }
        setTitle(strings[13]);
        int textHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - 14 - (backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() * 78 / 100 - 20);
        int textCenterY = GameScreen.screenHeight - softKeyImages[0].getHeight() - 14 - textHeight / 2;
        // A blank text box is set up here, with the list, to size the help text area.
        dialog.setText(" ", GameScreen.screenWidth / 2, textCenterY, GameScreen.screenWidth * 90 / 100, textHeight, 1, 2, false);
        mode = 0;
    }

    private void buildCompletionPrompt() {
        setTitle(strings[30]);
        mode = 0;
        // The second option's label depends on whether the level is below 4.
        String[] options = {strings[5], progress < 4 ? strings[6] : strings[7]};
        activeMenu.setupList(options, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 2, 0, 0, 2, 1, (byte) 2, true, true);
        activeMenu.setCenterY(GameScreen.screenHeight - softKeyImages[0].getHeight() - activeMenu.getListHeight() / 2);
        int areaHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - activeMenu.getListHeight()
                - (backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - softKeyImages[0].getHeight() - 14 - activeMenu.getListHeight() - areaHeight / 2;
        dialog.setText(new StringBuffer(String.valueOf(strings[109])).append(" ").append(strings[112 + progress]).append(" ").append(strings[110])
                .toString(), GameScreen.screenWidth / 2, centerY, GameScreen.screenWidth * 88 / 100, areaHeight, 1, 2, false);
        if (ThemedTextList.getLinesVisible() < 2) {
            int boxHeight = dialog.topImage.getHeight() + dialog.bottomImage.getHeight() + 2 * (BitmapFont.getCharHeight(1) + 2);
            int boxCenterY = GameScreen.screenHeight - softKeyImages[0].getHeight() - 14 - activeMenu.getListHeight() - boxHeight / 2;
            dialog.setText(new StringBuffer(String.valueOf(strings[109])).append(" ").append(strings[112 + progress]).append(" ").append(strings[110])
                    .toString(), GameScreen.screenWidth / 2, boxCenterY, GameScreen.screenWidth * 88 / 100, boxHeight, 1, 2, true);
        }
    }

    private void buildThemeMenu() {
        String[] options = new String[3];
        for (int i = 0; i < 3; i++) {
            options[i] = strings[i + 37];
        }
        setTitle(strings[18]);
        byte rows = 5;
        int areaHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - (backgroundTileTop.getHeight() + backgroundTileTop.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - softKeyImages[0].getHeight() - areaHeight / 2;
        while (true) {
            activeMenu.setupList(options, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, false);
            if (rows == 1 || activeMenu.getListHeight() <= areaHeight) {
                break;
            }
            rows -= 2;
        }
        activeMenu.setSelectedIndex((byte) 0);
        menuSelection = 0;
    }

    private void buildHintMenu() {
        setTitle(strings[61]);
        String[] options = {strings[62], strings[63]};
        byte rows = 5;
        int areaHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - (backgroundTileTop.getHeight() + backgroundTileTop.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - softKeyImages[0].getHeight() - areaHeight / 2;
        while (true) {
            activeMenu.setupList(options, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, false);
            if (rows == 1 || activeMenu.getListHeight() <= areaHeight) {
                break;
            }
            rows -= 2;
        }
        activeMenu.setSelectedIndex((byte) 0);
    }

    private void buildCheatMenu() {
        setTitle("CHEAT MODE");
        String[] options;
        // Origin 5 gets in-puzzle options, whose labels show the current answer and operator
        // toggles.
        if (originScreen == 5) {
            options = new String[]{"COMPLETE PUZZLE", answersVisible ? "HIDE ANSWERS" : "SHOW ANSWERS",
                    showOperators ? "HIDE OPERATORS" : "SHOW OPERATORS"};
        } else {
            options = new String[]{"ULK ACADEMY AMAT", "ULK ACADEMY PROF", "ULK ACADEMY MAS", "UNLOCK FP GENIUS",
                    new StringBuffer("COMPLETE ACADEMY : ").append(academyIndex + 1).toString(), "COMPLETE APP PUZZLES",
                    "COMPLETE AMAT PUZZLES", "COMPLETE PROF PUZZLES", "COMPLETE MAS PUZZLES", "COMPLETE GENIUS PUZZLES",
                    "UNLOCK ALL"};
        }
        byte rows = 5;
        int areaHeight = GameScreen.screenHeight - softKeyImages[0].getHeight() - (backgroundTileTop.getHeight() + backgroundTileTop.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - softKeyImages[0].getHeight() - areaHeight / 2;
        while (true) {
            activeMenu.setupList(options, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, true);
            if (rows == 1 || activeMenu.getListHeight() <= areaHeight) {
                break;
            }
            rows -= 2;
        }
        activeMenu.setSelectedIndex((byte) 0);
    }

    private void setSoftKeys(byte first, byte second) {
        // Allocated once on first use and reused after that. Every call overwrites both entries.
        if (softKeys == null) {
            softKeys = new byte[2];
        }
        softKeys[0] = first;
        softKeys[1] = second;
    }

    private void showSoundPrompt() {
        subtitleText = strings[23];
        bodyText = strings[3];
        // The target and origin screens are set before changeScreen(3), so they are in place
        // when the state changes.
        targetScreen = 14;
        originScreen = 0;
        changeScreen((byte) 3, false);
    }

    private void inputValue(int number) {
        switch (inputMode) {
            case 0:
                if (mode == 2) {
                    // In this mode and variant, only cell (0, 2) accepts a number. Any other cell
                    // shows a timed message and returns before the board, the pad or
                    // onBoardChanged is touched.
                    if (tutorialStep == 10) {
                        if (cursorX != 0 || cursorY != 2) {
                            lastTime = System.currentTimeMillis();
                            tutorialHintStep = 10;
                            messageId = 138;
                            dialog.setText(strings[138], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                                    GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
                            return;
                        }
                    } else if (tutorialStep == 12 && getCursorCellState() != 0) {
                        lastTime = System.currentTimeMillis();
                        tutorialHintStep = 12;
                        messageId = 139;
                        dialog.setText(strings[139], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                                GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
                        return;
                    }
                }
                // The board is indexed [x][y], while the mark arrays are row-major at y *
                // gridSize + x. Example: gridSize 5, x 2, y 1 gives index 7.
                board[cursorX][cursorY] = (byte) number;
                toolbarActive = false;
                toolbarIndex = 0;
                inputMode = 0;
                break;
            case 1:
                {
                    // toggle the pencil mark and drop the same number from the cross marks
                    byte keepMask = 0;
                    // keepMask has a bit for every number except this one. Example: gridSize 4,
                    // number 2 gives 0b1101 = 13. number must be 1..gridSize, and one bit per
                    // number means a byte holds at most 8.
                    for (int bit = 0; bit < gridSize; bit++) {
                        if (number - 1 != bit) {
                            keepMask |= 1 << bit;
                        }
                    }
                    excludedMarks[cursorY * gridSize + cursorX] &= keepMask;
                    candidateMarks[cursorY * gridSize + cursorX] ^= 1 << number - 1;
                    // Setting a mark removes any placed number. The number pad stays open, unlike
                    // a plain entry.
                    board[cursorX][cursorY] = 0;
                    break;
                }
            case 2:
                {
                    // toggle the cross mark and drop the same number from the pencil marks
                    byte keepMask = 0;
                    for (int bit = 0; bit < gridSize; bit++) {
                        if (number - 1 != bit) {
                            keepMask |= 1 << bit;
                        }
                    }
                    // A number is never both pencilled and crossed. Setting one kind clears the
                    // other for that number.
                    candidateMarks[cursorY * gridSize + cursorX] &= keepMask;
                    excludedMarks[cursorY * gridSize + cursorX] ^= 1 << number - 1;
                    board[cursorX][cursorY] = 0;
                    break;
                }
            default:
                break;
        }
        onBoardChanged();
    }

    private void eraseCell() {
        // Clearing works in two stages. The first clear removes a placed number and keeps the
        // marks; the next one, on an empty cell, wipes both mark sets.
        if (board[cursorX][cursorY] != 0) {
            board[cursorX][cursorY] = 0;
        } else {
            candidateMarks[cursorY * gridSize + cursorX] = 0;
            excludedMarks[cursorY * gridSize + cursorX] = 0;
        }
        toolbarActive = false;
        toolbarIndex = 0;
        inputMode = 0;
        onBoardChanged();
    }

	// Per-frame update of the puzzle screen: input, tutorial steps, hints and completion.
	private void updatePuzzle() {
		solved = true;
		boolean allFilled = true;
		for (int index = 0; index < solution.length; index++) {
			// The solution is stored row by row while the board is indexed [column][row], so index
			// i is column i % gridSize and row i / gridSize; with gridSize 4, index 6 is
			// board[2][1].
			if (solution[index] != board[index % gridSize][index / gridSize]) {
				solved = false;
			}
			if (board[index % gridSize][index / gridSize] == 0) {
				allFilled = false;
				hadEmptyCell = true;
			}
		}
		// the board has just been filled in, but not correctly
		if (allFilled && hadEmptyCell && !solved) {
			hadEmptyCell = false;
			errorShown = true;
			errorShownTime = System.currentTimeMillis();
			dialog.setText(strings[65], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 88 / 100,
					GameScreen.screenHeight * 30 / 100, 1, 2, false);
		}
		if (errorShown) {
			if (System.currentTimeMillis() - errorShownTime < 3000L) {
				dialog.update();
				return;
			}
			errorShown = false;
		}
		// While a hint runs, all input below is skipped. Other hint types clear every cell flagged
		// 1 in hintCells when they end.
		if (hintActive) {
			if (System.currentTimeMillis() - hintStartTime < 3000L) {
				if (hintType == 0) {
					// blink the revealed cell
					if (animFrame % 12 < 4) {
						board[hintCell % gridSize][hintCell / gridSize] = solution[hintCell];
						return;
					}
					board[hintCell % gridSize][hintCell / gridSize] = 0;
				}
				return;
			}
			if (hintType != 0) {
				for (int index = 0; index < hintCells.length; index++) {
					if (hintCells[index] == 1) {
						board[index % gridSize][index / gridSize] = 0;
					}
				}
			} else {
				board[hintCell % gridSize][hintCell / gridSize] = solution[hintCell];
			}
			hintActive = false;
		}
		// tutorial mode
		if (mode == 2) {
			boolean allowInput = false;
			boolean proceed = false;
			dialog.update();
			dialog.keyPressed(lastKeyCode);
			boolean continueUpdate;
			// A nonzero tutorialHintStep means a wrong-cell hint is on screen; it blocks the
			// tutorial for 7 seconds, and only zero or nonzero matters.
			if (tutorialHintStep != 0) {
				tutorialTimer += System.currentTimeMillis() - lastTime;
				lastTime = System.currentTimeMillis();
				if (tutorialTimer >= 7000L) {
					tutorialHintStep = 0;
					tutorialTimer = 0L;
				}
				continueUpdate = false;
			} else {
				// Steps 10, 12 and 18 wait for a board entry, so confirm keys are ignored there;
				// the menu key is also blocked in step 19.
				if (tutorialStep != 10 && tutorialStep != 12 && tutorialStep != 18
						&& (consumeKeyFlag(keyFire) || consumeKeyFlag(keySoftLeft) || dialog.takeReachedEnd())) {
					proceed = true;
				}
				if (tutorialStep != 10 && tutorialStep != 12 && tutorialStep != 18
						&& tutorialStep != 19 && consumeKeyFlag(keyBack)) {
					stopSound();
					targetScreen = 21;
					originScreen = 5;
					changeScreen((byte) 3, false);
				}
				switch (tutorialStep) {
					case 0:
						if (proceed) {
							tutorialStep++;
							messageId = 120;
							dialog.setText(strings[120], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 1:
						if (proceed) {
							tutorialStep++;
							messageId = 121;
							dialog.setText(strings[121], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 2:
						if (proceed) {
							tutorialStep++;
							highlightingLines = true;
							lastTime = System.currentTimeMillis();
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 3:
						tutorialTimer += System.currentTimeMillis() - lastTime;
						lastTime = System.currentTimeMillis();
						if (tutorialTimer >= 6000L) {
							tutorialStep++;
							highlightingLines = false;
							tutorialTimer = 0L;
							messageId = 122;
							dialog.setText(strings[122], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) -1, (byte) 3);
						break;
					case 4:
						if (proceed) {
							tutorialStep++;
							highlightingCages = true;
							lastTime = System.currentTimeMillis();
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 5:
						tutorialTimer += System.currentTimeMillis() - lastTime;
						lastTime = System.currentTimeMillis();
						// One second per entry of cellData; three entries run 3000 ms.
						if (tutorialTimer >= cellData.length * 1000) {
							tutorialStep++;
							highlightingCages = false;
							tutorialTimer = 0L;
							messageId = 123;
							dialog.setText(strings[123], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) -1, (byte) 3);
						break;
					case 6:
						if (proceed) {
							tutorialStep++;
							messageId = 124;
							dialog.setText(strings[124], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 7:
						if (proceed) {
							tutorialStep++;
							blinkHidden = true;
							lastTime = System.currentTimeMillis();
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 8:
						tutorialTimer += System.currentTimeMillis() - lastTime;
						lastTime = System.currentTimeMillis();
						if (tutorialTimer >= 4000L) {
							// After the toolbar demo the tutorial goes to 20, 21, 22 and back to
							// 9.
							tutorialStep = 20;
							blinkHidden = false;
							tutorialTimer = 0L;
							messageId = 133;
							dialog.setText(strings[133], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) -1, (byte) 3);
						break;
					case 9:
						if (proceed) {
							tutorialStep++;
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 10:
						// Step 10 expects value 1 in column 0, row 2. A wrong 2 or 3 stays visible
						// for 3 seconds with input blocked, then is cleared.
						if (board[0][2] == 1) {
							tutorialStep++;
							messageId = 126;
							dialog.setText(strings[126], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						} else if ((board[0][2] == 2 || board[0][2] == 3) && !showingWrongEntry) {
							showingWrongEntry = true;
							lastTime = System.currentTimeMillis();
							tutorialTimer = 0L;
						}
						if (showingWrongEntry) {
							tutorialTimer += System.currentTimeMillis() - lastTime;
							lastTime = System.currentTimeMillis();
							if (tutorialTimer >= 3000L) {
								showingWrongEntry = false;
								tutorialTimer = 0L;
								board[0][2] = 0;
							}
							allowInput = false;
						} else {
							allowInput = true;
						}
						setSoftKeys((byte) -1, (byte) 3);
						break;
					case 11:
						if (proceed) {
							tutorialStep++;
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 12:
						if (board[0][0] == 1) {
							tutorialStep++;
							messageId = 128;
							dialog.setText(strings[128], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						} else if (board[0][0] == 2 && board[1][0] == 2
								|| board[0][0] == 3 && board[1][0] == 3) {
							tutorialStep += 3;
							messageId = 129;
							dialog.setText(strings[129], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						} else if (board[0][0] != 0 && board[1][0] != 0
								&& board[0][0] + board[1][0] != 3) {
							tutorialStep += 4;
							messageId = 130;
							dialog.setText(strings[130], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						} else if (board[0][0] == 2 && board[1][0] == 1) {
							tutorialStep += 5;
							messageId = 127;
							dialog.setText(strings[127], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) -1, (byte) 3);
						allowInput = true;
						break;
					case 13:
						if (proceed) {
							tutorialStep++;
							showingWrongEntry = true;
							lastTime = System.currentTimeMillis();
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 14:
						tutorialTimer += System.currentTimeMillis() - lastTime;
						lastTime = System.currentTimeMillis();
						if (tutorialTimer >= 4000L) {
							// Step 14 is entered only from 13, 15 and 16, so subtracting 2 always
							// returns to step 12.
							tutorialStep -= 2;
							showingWrongEntry = false;
							tutorialTimer = 0L;
							if (board[0][0] == 1) {
								board[0][0] = 0;
							}
							// A pair of 2s keeps its first cell; every other outcome clears both
							// cells.
							if (board[0][0] == 2 && board[1][0] == 2) {
								board[1][0] = 0;
							} else {
								board[0][0] = 0;
								board[1][0] = 0;
							}
						}
						setSoftKeys((byte) -1, (byte) 3);
						break;
					case 15:
						if (proceed) {
							tutorialStep = 14;
							showingWrongEntry = true;
							lastTime = System.currentTimeMillis();
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 16:
						if (proceed) {
							tutorialStep = 14;
							showingWrongEntry = true;
							lastTime = System.currentTimeMillis();
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 17:
						if (proceed) {
							// The board is copied into history[0] before free play in step 18.
							history[0] = packBoard();
							tutorialStep++;
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 18:
						setSoftKeys((byte) -1, (byte) 3);
						allowInput = true;
						break;
					case 19:
						if (proceed) {
							stopSound();
							targetScreen = 16;
							originScreen = 5;
							changeScreen((byte) 3, false);
						}
						setSoftKeys((byte) 1, (byte) -1);
						break;
					case 20:
						if (proceed) {
							tutorialStep++;
							messageId = 134;
							dialog.setText(strings[134], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 21:
						if (proceed) {
							tutorialStep++;
							messageId = 135;
							dialog.setText(strings[135], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 22:
						if (proceed) {
							tutorialStep = 9;
							messageId = 125;
							dialog.setText(strings[125], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					case 23:
						if (proceed) {
							tutorialStep = 9;
							messageId = 125;
							dialog.setText(strings[125], GameScreen.screenWidth / 2, dialogY,
									GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
						}
						setSoftKeys((byte) 1, (byte) 3);
						break;
					default:
						break;
				}
				// Only the interactive steps 10, 12 and 18 let the normal input below run.
				continueUpdate = allowInput;
			}
			if (!continueUpdate) {
				return;
			}
		}
		if (inputDelay > 0) {
			inputDelay--;
		}
		if (consumeKeyFlag(keyRight)) {
			if (toolbarActive) {
				// On a vertical toolbar the sideways keys leave it, on a horizontal one the up and
				// down keys do; leaving always resets the entry and the input mode.
				if (verticalToolbar) {
					toolbarActive = false;
					toolbarIndex = 0;
					inputMode = 0;
				} else {
					toolbarIndex++;
					// The toolbar has gridSize + 2 entries: 0 switches input mode, 1 to gridSize
					// enter values, the last erases. With gridSize 4 the indices wrap over 0 to 5.
					if (toolbarIndex >= 2 + gridSize) {
						toolbarIndex = 0;
					}
				}
			} else {
				cursorX++;
				// The cursor is clamped, not wrapped, and board.length bounds both axes, so the
				// board is square.
				if (cursorX >= board.length) {
					cursorX = board.length - 1;
				}
			}
		}
		if (consumeKeyFlag(keyLeft)) {
			if (toolbarActive) {
				if (verticalToolbar) {
					toolbarActive = false;
					toolbarIndex = 0;
					inputMode = 0;
				} else {
					toolbarIndex--;
					if (toolbarIndex < 0) {
						toolbarIndex = (byte) (gridSize + 2 - 1);
					}
				}
			} else {
				cursorX--;
				if (cursorX < 0) {
					cursorX = 0;
				}
			}
		}
		if (consumeKeyFlag(keyDown)) {
			if (toolbarActive) {
				if (verticalToolbar) {
					toolbarIndex++;
					if (toolbarIndex >= 2 + gridSize) {
						toolbarIndex = 0;
					}
				} else {
					toolbarActive = false;
					toolbarIndex = 0;
					inputMode = 0;
				}
			} else {
				cursorY++;
				if (cursorY >= board.length) {
					cursorY = board.length - 1;
				}
			}
		}
		if (consumeKeyFlag(keyUp)) {
			if (toolbarActive) {
				if (verticalToolbar) {
					toolbarIndex--;
					if (toolbarIndex < 0) {
						toolbarIndex = (byte) (gridSize + 2 - 1);
					}
				} else {
					toolbarActive = false;
					toolbarIndex = 0;
					inputMode = 0;
				}
			} else {
				cursorY--;
				if (cursorY < 0) {
					cursorY = 0;
				}
			}
		}
		fireKey: {
			if (consumeKeyFlag(keyFire)) {
				if (toolbarActive) {
					// first toolbar entry switches the input mode, the last one erases
					if (toolbarIndex == 0) {
						inputMode++;
						if (inputMode > 2) {
							inputMode = 0;
						}
						// The tutorial's entry steps keep the input mode at 0.
						if (mode == 2 && (tutorialStep == 10 || tutorialStep == 12)) {
							inputMode = 0;
						}
					} else if (toolbarIndex == gridSize + 2 - 1) {
						eraseCell();
					} else {
						inputValue(toolbarIndex);
					}
				} else {
					if (mode == 2) {
						if (tutorialStep == 10) {
							// In step 10 the toolbar opens only on column 0, row 2, in step 12
							// only on a cell whose getCursorCellState() is 0; otherwise a hint
							// message is shown.
							if (cursorX == 0 && cursorY == 2) {
								toolbarActive = true;
								animFrame = 0;
								toolbarAnimation = 0;
								inputDelay = 12;
							} else {
								lastTime = System.currentTimeMillis();
								tutorialHintStep = 10;
								messageId = 138;
								dialog.setText(strings[138], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
										GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
							}
						}
						if (tutorialStep == 12) {
							if (getCursorCellState() == 0) {
								toolbarActive = true;
								animFrame = 0;
								toolbarAnimation = 0;
								inputDelay = 12;
							} else {
								lastTime = System.currentTimeMillis();
								tutorialHintStep = 12;
								messageId = 139;
								dialog.setText(strings[139], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
										GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
							}
						}
						// Before step 18, fire never opens the toolbar outside these checks.
						if (tutorialStep < 18) {
							break fireKey;
						}
					}
					toolbarActive = true;
					animFrame = 0;
					toolbarAnimation = 0;
					inputDelay = 12;
				}
			}
		}
		consumeKeyFlag(keySoftLeft);
		if (consumeKeyFlag(keyBack)) {
			stopSound();
			targetScreen = 21;
			originScreen = 5;
			changeScreen((byte) 3, false);
		}
		int keyIndex = 0;
		// Only the lowest numbered key pressed is handled per frame. Key 8 also calls redo
		// even when it enters a value.
		while (keyIndex < 10) {
			if (!consumeKeyFlag(numberKeys[keyIndex])) {
				keyIndex++;
				continue;
			}
			if (keyIndex <= gridSize && keyIndex > 0) {
				inputValue(keyIndex);
			} else if (keyIndex == 0) {
				undo();
			}
			if (keyIndex == 8) {
				redo();
			}
			break;
		}
		if (consumeKeyFlag(keyStar)) {
			inputMode++;
			if (inputMode > 2) {
				inputMode = 0;
			}
			if (mode == 2 && tutorialStep == 10) {
				inputMode = 0;
			}
		}
		if (consumeKeyFlag(keyPound)) {
			eraseCell();
		}
		if (touchPending) {
			for (int column = 0; column < board.length; column++) {
				for (int row = 0; row < board[column].length; row++) {
					if (touchX >= boardX + column * cellSize && touchX < boardX + column * cellSize + cellSize
							&& touchY >= boardY + row * cellSize && touchY < boardY + row * cellSize + cellSize) {
						cursorX = column;
						cursorY = row;
						// Setting column past the end ends the outer loop once the touched cell is
						// found.
						column = board.length;
						break;
					}
				}
			}
			for (int button = 0; button < writeIcons.length; button++) {
				// Buttons are drawn 3 pixels narrower than their image, centred above the bottom
				// bar.
				int buttonSize = writeIcons[0].getWidth() - 3;
				if (button == 0) {
					if (touchX >= GameScreen.screenWidth / 2 - toolbarWidth / 2 + button * buttonSize
							&& touchX < GameScreen.screenWidth / 2 - toolbarWidth / 2 + button * buttonSize + buttonSize
							&& touchY >= GameScreen.screenHeight - softKeyImages[0].getHeight() - buttonSize
							&& touchY < GameScreen.screenHeight - softKeyImages[0].getHeight()) {
						inputMode++;
						if (inputMode > 2) {
							inputMode = 0;
						}
						if (mode == 2 && tutorialStep == 10) {
							inputMode = 0;
						}
					}
				} else if (button == gridSize + 2 - 1) {
					if (touchX >= GameScreen.screenWidth / 2 - toolbarWidth / 2 + button * buttonSize
							&& touchX < GameScreen.screenWidth / 2 - toolbarWidth / 2 + button * buttonSize + buttonSize
							&& touchY >= GameScreen.screenHeight - softKeyImages[0].getHeight() - buttonSize
							&& touchY < GameScreen.screenHeight - softKeyImages[0].getHeight()) {
						// Erasing an empty cell clears its candidate and excluded marks instead.
						if (board[cursorX][cursorY] != 0) {
							board[cursorX][cursorY] = 0;
						} else {
							candidateMarks[cursorY * gridSize + cursorX] = 0;
							excludedMarks[cursorY * gridSize + cursorX] = 0;
						}
						toolbarActive = false;
						toolbarIndex = 0;
						inputMode = 0;
						onBoardChanged();
					}
				} else if (touchX >= GameScreen.screenWidth / 2 - toolbarWidth / 2 + button * buttonSize
						&& touchX < GameScreen.screenWidth / 2 - toolbarWidth / 2 + button * buttonSize + buttonSize
						&& touchY >= GameScreen.screenHeight - softKeyImages[0].getHeight() - buttonSize
						&& touchY < GameScreen.screenHeight - softKeyImages[0].getHeight() && button <= gridSize && button > 0) {
					inputValue(button);
				}
			}
			touchPending = false;
		}
		// marks of the cell under the cursor: 1 = candidate, 2 = excluded
		for (int value = 0; value < gridSize; value++) {
			// Each value is one bit in the mark bytes; a candidate bit wins over an excluded bit.
			if ((candidateMarks[cursorY * gridSize + cursorX] & 1 << value) != 0) {
				digitMarks[value] = 1;
			} else if ((excludedMarks[cursorY * gridSize + cursorX] & 1 << value) != 0) {
				digitMarks[value] = 2;
			} else {
				digitMarks[value] = 0;
			}
		}
		// Early returns leave lastTime unchanged, so time spent under the error message or a hint
		// is still added here on the next frame that gets this far.
		accumulatedTime += System.currentTimeMillis() - lastTime;
		lastTime = System.currentTimeMillis();
		if (solved) {
			// Tutorial completion moves to step 19 and returns before any record is loaded or
			// saved.
			if (mode == 2) {
				stopSound();
				tutorialStep++;
				messageId = 131;
				dialog.setText(strings[131], GameScreen.screenWidth / 2, dialogY, GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
				return;
			}
			targetScreen = 15;
			originScreen = 5;
			stopSound();
			switch (mode) {
				case 0:
					loadRecord((byte) 3);
					// One bit per puzzle: puzzle 13 sets bit 5 of byte 1. The record is loaded
					// first so other cleared flags are kept when it is saved.
					completedBits[currentIndex / 8] |= 1 << currentIndex % 8;
					saveRecord((byte) 3);
					break;
				case 1:
					difficulty = (byte) (academyEntry / 4);
					loadRecord((byte) 3);
					// Mode 1 numbers puzzles as bitOffset plus the position on a four-puzzle
					// page; the flag bit is that number's bit in the bitset.
					completedBits[(bitOffset + academyEntry % 4) / 8] |= 1 << (bitOffset + academyEntry % 4) % 8;
					saveRecord((byte) 3);
					break;
				default:
					break;
			}
			loadRecord((byte) 4);
			long bestTime = 0L;
			switch (mode) {
				case 0:
					// Best times take three bytes per puzzle (hours, minutes, seconds); 1, 2, 3
					// gives 3723000 ms. A stored 0:00:00 reads as no record, so any finish
					// replaces it.
					bestTime = bestTimes[currentIndex * 3] * 60 * 60 * 1000 + bestTimes[1 + currentIndex * 3] * 60 * 1000
							+ bestTimes[2 + currentIndex * 3] * 1000;
					break;
				case 1:
					// currentIndex is overwritten with the pack-based number, so the best time
					// below goes to the same slot as the cleared flag.
					currentIndex = bitOffset + academyEntry % 4;
					bestTime = bestTimes[currentIndex * 3] * 60 * 60 * 1000 + bestTimes[1 + currentIndex * 3] * 60 * 1000
							+ bestTimes[2 + currentIndex * 3] * 1000;
					break;
				default:
					break;
			}
			byte hours = (byte) (accumulatedTime / 1000L / 60L / 60L);
			byte minutes = (byte) (accumulatedTime / 1000L / 60L % 60L);
			byte seconds = (byte) (accumulatedTime / 1000L % 60L);
			// Only hours are capped, so times past 99 hours are stored as 99 hours plus the true
			// minutes and seconds.
			if (hours > 99) {
				hours = 99;
			}
			boolean noBestTime = bestTime == 0L;
			// The stored record has whole-second resolution, while accumulatedTime keeps its
			// milliseconds.
			if (accumulatedTime < bestTime || noBestTime) {
				bestTimes[currentIndex * 3] = hours;
				bestTimes[1 + currentIndex * 3] = minutes;
				bestTimes[2 + currentIndex * 3] = seconds;
				saveRecord((byte) 4);
			}
			changeScreen((byte) 3, false);
		}
	}

	/**
	 * Replaces every occurrence by replacing the first match and recursing on the result. "a-b-c"
	 * with "-" to "+" gives "a+b-c", then "a+b+c". With a non-empty source, toReplace must not be
	 * empty, since tokenChars[0] is read on the first character.
	 */
	private String					replaceValue(String source, String toReplace,String replaceWith) {
		
			char sourceChars[] = source.toCharArray(), tokenChars[] = toReplace.toCharArray();
			int matchStart = -1;
			int matched = 0;
			for (int i = 0; i < sourceChars.length; i++) {
				if (sourceChars[i] == tokenChars[matched]) {
					if (matchStart == -1) {
						matchStart = i;
					}
					if (matched == tokenChars.length - 1) {
						// Replace the first full match, then carry on with the rest
						return replaceValue(source.substring(0, matchStart)
								+ replaceWith + source.substring(matchStart + matched + 1, source.length()), toReplace,
								replaceWith);
					} else {
						matched++;
					}
				} else {
					if (matchStart != -1) {
						i = matchStart;
					}
					matchStart = -1;
					matched = 0;
				}
			}
			return source;
		}
	/**
	 * Confirms the solved message. mode picks the transition, and mode 1 also
	 * raises progress once all four extra puzzles of the level are done.
	 */
	private void updateSolvedScreen() {
		dialog.update();
        dialog.keyPressed(lastKeyCode);
        
		// The || short-circuits, so when keyFire is consumed the keySoftLeft flag stays set for a
		// later frame.
		if ((consumeKeyFlag(keyFire)|| consumeKeyFlag(keySoftLeft))) {
			switch (mode) {
			case 0:
				targetScreen = 20;
				originScreen = 15;
				changeScreen((byte) 3, true);
				break;
			case 1:
				boolean allDone = true;
				// academyEntry / 4 is the level of the extra puzzle. Rounding down to a multiple of
				// four returns to that level's first entry, so 13 becomes 12.
				if (progress > academyEntry / 4) {
					academyEntry = academyEntry - academyEntry % 4;
					targetScreen = 24;
					originScreen = 15;
					changeScreen((byte) 3, true);
				} else {
					// All four extra puzzles of this level must be completed
					for (byte i = 0; i < 4; i++) {
						// Reads bit (bitOffset + i) of completedBits as 0 or 1, because the extra
						// puzzles' completion bits follow the main grid's. With bitOffset 40 and i
						// 2, that is byte 5, bit 2.
						if (((completedBits[(bitOffset + i) / 8] & (1 << ((bitOffset + i) % 8))) >> ((bitOffset + i) % 8)) != 1) {
							allDone = false;
							break;
						}
					}
					if (allDone) {
						// Progress is capped at 5 and only saved when it changes.
						if (progress < 5) {
							progress++;
							saveRecord((byte) 3);
						}
						targetScreen = 25;
						originScreen = 15;
						changeScreen((byte) 3, false);
					} else {
						academyEntry = academyEntry - academyEntry % 4;
						targetScreen = 24;
						originScreen = 15;
						changeScreen((byte) 3, true);
					}
				}
				break;
			case 2:
				targetScreen = 16;
				originScreen = 15;
				changeScreen((byte) 3, true);
				break;
			}
			reset();
		}
	}
	private void updateSoundItem(byte item) {
		// Wraps soundSetting into 0..1, so 2 becomes 0 and -1 becomes 1. The sample only plays
		// when sound is on.
		if (soundSetting > 1)
			soundSetting = 0;
		if (soundSetting < 0)
			soundSetting = 1;
		activeMenu.setItemText(strings[35]
				+ " " + (soundSetting > 0 ? strings[33] : (strings[34])), item);
		settingsChanged = true;
		if (soundSetting > 0) {
			playSound(6, 1);
		}
	}
	
	/**
	 * In mode 0, drives either the Sprite menu (gridTooLarge) or a cursor over menuText with touch
	 * on board cells. In mode 1, it waits for the dialog to be dismissed.
	 */
	private void updateMainMenu() {
		switch (mode) {
		case 0:
			if (gridTooLarge) {
				if (activeMenu != null) {
					activeMenu.update();
					activeMenu.keyPressed(lastKeyCode);
				}
				if (activeMenu.isConfirmed()) {
					stopSound();
					if (activeMenu.getSelectedIndex() == mainMenuAboutItem) {
						targetScreen = 11;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (activeMenu.getSelectedIndex() == mainMenuMoreGamesItem) {
						targetScreen = 12;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (activeMenu.getSelectedIndex() == mainMenuHelpItem) {
						targetScreen = 10;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (activeMenu.getSelectedIndex() == mainMenuSettingsItem) {
						targetScreen = 9;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (activeMenu.getSelectedIndex() == mainMenuContinueItem) {
						targetScreen = 6;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (activeMenu.getSelectedIndex() == mainMenuPlayItem) {
						targetScreen = 16;
						originScreen = 4;
						changeScreen((byte) 3, false);
					
					} else if (activeMenu.getSelectedIndex() == mainMenuQuitItem) {
						stopSound();
						bodyText = strings[0];
						subtitleText = strings[10];
						targetScreen = 14;
						originScreen = 4;
						changeScreen((byte) 3, false);
					}
				}
			} else {
				// Skip entries that are not available
				if (consumeKeyFlag(keyUp)){
					// Only one unavailable entry is skipped per press, then the cursor wraps at
					// either end.
					menuCursor--;
					if (menuCursor == mainMenuContinueItem && !saveAvailable)
						menuCursor--;
					else if (menuCursor == mainMenuMoreGamesItem && moreGamesUrl == null)
						menuCursor--;
					if (menuCursor < 0)
						menuCursor = (byte) (menuText.length - 1);
				}
				if (consumeKeyFlag(keyDown)) {
					menuCursor++;
					if (menuCursor == mainMenuContinueItem && !saveAvailable)
						menuCursor++;
					else if (menuCursor == mainMenuMoreGamesItem && moreGamesUrl == null)
						menuCursor++;
					if (menuCursor >= menuText.length)
						menuCursor = 0;
				}
				if (touchPending) {
					// paint draws the grid half a cell higher when its last row would reach the soft keys
					if (boardY + 7 * cellSize > GameScreen.screenHeight - 2 - softKeyImages[0].getHeight())
						touchY += cellSize / 2;
					for (int i = 0; i < 7; i++) {
						// Entries from index 2 of each group are cell coordinates. Group i is menu
						// entry i, and a tap on a cell of an unavailable entry is ignored.
						for (int j = 2; j < cellData[i].length; j++) {
							if (touchX >= boardX + cellSize * cellData[i][j][0]
									&& touchX < boardX + cellSize
											* cellData[i][j][0] + cellSize
									&& touchY >= boardY + cellSize
											* cellData[i][j][1]
									&& touchY < boardY + cellSize
											* cellData[i][j][1] + cellSize) {
								if (i == mainMenuContinueItem && !saveAvailable)
									;
								else if (i == mainMenuMoreGamesItem && moreGamesUrl == null)
									;
								else {
									if (menuCursor != i) {
										menuCursor = (byte) i;
									} else {
										// A second tap on the selected entry acts as fire through
										// keyPressed(-5).
										keyPressed(-5);
									}
									// Setting i to 6 and breaking ends both loops after the first
									// hit.
									i = 6;
									break;
								}
							}
						}
					}
					touchPending = false;
				}
				if (consumeKeyFlag(keySoftLeft) || consumeKeyFlag(keyFire)) {
					stopSound();
					if (menuCursor == mainMenuPlayItem) {
						targetScreen = 16;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (menuCursor == mainMenuContinueItem) {
						targetScreen = 6;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (menuCursor == mainMenuSettingsItem) {
						targetScreen = 9;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (menuCursor == mainMenuHelpItem) {
						targetScreen = 10;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (menuCursor == mainMenuMoreGamesItem) {
						targetScreen = 12;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (menuCursor == mainMenuAboutItem) {
						targetScreen = 11;
						originScreen = 4;
						changeScreen((byte) 3, false);
					} else if (menuCursor == mainMenuQuitItem) {
						stopSound();
						bodyText = strings[0];
						subtitleText = strings[10];
						targetScreen = 14;
						originScreen = 4;
						changeScreen((byte) 3, false);
					}
				}
			}
			// Drops a pending cheat key press so it does not linger into later frames.
			consumeKeyFlag(key7);
			if (consumeKeyFlag(keyBack)) {
				stopSound();
				bodyText = strings[0];
				subtitleText = strings[10];
				targetScreen = 14;
				originScreen = 4;
				changeScreen((byte) 3, false);
			}
			break;
		case 1:
			stopSound();
			dialog.update();
			dialog.keyPressed(lastKeyCode);
			if ((consumeKeyFlag(keySoftLeft) || consumeKeyFlag(keyFire) || consumeKeyFlag(keyBack))) {
				resetInput();
				mode = 0;
				playSound(theme, 1);
				setSoftKeys((byte) 0, (byte) 4);

				if (gridTooLarge) {
					showMainMenuList();
				} else {
					activeMenu = new ScrollPicker(font, GameScreen.screenWidth,
							GameScreen.screenHeight, canvas, false);
				}
			}
			break;
		}
	}

    /**
     * Moves the cursor over the puzzle grid, scrolling by rows or pages, and starts the chosen
     * puzzle.
     */
    private void updatePuzzlePicker() {
		switch (mode) {
		case 1:
			{
				dialog.update();
				dialog.keyPressed(lastKeyCode);
				// The locked message stays four seconds and input is ignored until then. After
				// that, mode 0 is restored and the grid is handled in the same frame.
				if (System.currentTimeMillis() - lastTime >= 4000l) {
					mode = 0;
					break;
				}
				return;
			}
		}
		if (upArrowTimer > 0)
			upArrowTimer--;
		if (downArrowTimer > 0)
			downArrowTimer--;
		// Navigate main grid
		if (consumeKeyFlag(keyUp)) {
			// Moving up from the first row is undone, leaving the cursor where it was.
			currentIndex -= columnCount;
			if (currentIndex < 0)
				currentIndex += columnCount;
		}
		if (consumeKeyFlag(keyDown)) {
			currentIndex += columnCount;
			// bitOffset is the number of grid cells, so the cursor stops at the last one.
			if (currentIndex >= bitOffset) {
				currentIndex = bitOffset - 1;
			}
		}
		if (consumeKeyFlag(keyLeft)) {
			currentIndex--;
			if (currentIndex < 0) {
				currentIndex = 0;
			}
		}
		if (consumeKeyFlag(keyRight)) {
			currentIndex++;
			if (currentIndex >= bitOffset) {
				currentIndex = bitOffset - 1;
			}
		}
		if (touchPending) {
				cellIndex = firstCell;
				for (int j = 0; j < rowCount; j++) {
					for (int k = 0; k < columnCount; k++) {
						// Slots past the last cell on the final page are not hit-tested.
						if (cellIndex < bitOffset) {
							int cellx = gridX + k
									* (completedPuzzleIcon.getWidth() + gapX);
							int celly = gridY + j
									* (completedPuzzleIcon.getHeight() + gapY);
							if (touchX >= cellx
									&& touchX < cellx
											+ completedPuzzleIcon.getWidth()
									&& touchY >= celly
									&& touchY < celly
											+ completedPuzzleIcon.getHeight()) {
								if (firstCell + j * columnCount + k == currentIndex) {
									keyPressed(-5);
								} else {
									currentIndex = firstCell + j
											* columnCount + k;
								}
								touchPending = false;
								j = rowCount;

								break;
							}
							cellIndex++;
						}
					}
				}
				// Page up arrow
				if (touchX >= GameScreen.screenWidth / 2
						- arrowUp.getWidth() / 2
						&& touchX < GameScreen.screenWidth / 2 + arrowUp.getWidth()
								/ 2
						&& touchY >= backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight()*78/100
						&& touchY < backgroundTileTop.getHeight() + backgroundTileMiddle.getHeight()*78/100 + arrowUp.getHeight()) {
					if(firstCell -rowCount * columnCount>=0){
					firstCell -= (rowCount * columnCount);
					currentIndex=firstCell;}else{
					firstCell=0;	
					currentIndex=firstCell; 
				}
				}
				// Page down arrow
				if (touchX >= GameScreen.screenWidth / 2 - arrowDown.getWidth()
						/ 2
						&& touchX < GameScreen.screenWidth / 2 + arrowDown.getWidth()
								/ 2
						&& touchY >= GameScreen.screenHeight
								- softKeyImages[0].getHeight()
						&& touchY < GameScreen.screenHeight
								- softKeyImages[0].getHeight()
								+ arrowDown.getHeight()) {
					firstCell += rowCount * columnCount;
					// Clamp so the last page ends on the final row. With 42 cells, 4 columns and 3
					// rows, 42 - (4 * 2 + 42 % 4) = 32, which shows cells 32 to 41.
					if (firstCell > bitOffset - (columnCount * (rowCount - 1)
							+ bitOffset % columnCount)) {
						firstCell = bitOffset - (columnCount * (rowCount - 1)
								+ bitOffset % columnCount);
					}
					currentIndex = firstCell;
				}
				touchPending = false;
		}
		// Scroll one row to keep the cursor visible. The timers mark the arrow for three frames
		// and count down at the top of each update.
		if (currentIndex - firstCell >= columnCount * rowCount) {
			if (downArrowTimer <= 0)
				downArrowTimer = 3;
			firstCell += columnCount;
		}
		if (currentIndex < firstCell) {
			if (upArrowTimer <= 0)
				upArrowTimer = 3;
			firstCell -= columnCount;
			if (firstCell < 0)
				firstCell = 0;
		}
		if (consumeKeyFlag(keyFire) || consumeKeyFlag(keySoftLeft)) {
			// Puzzles past the first ten are locked until enough progress is made
			if (progress <= difficulty && (currentIndex > 9)
					&& difficulty != 4) {
				String text = strings[106] + " "
						+ strings[112 + difficulty + 1] + " "
						+ strings[107];
				dialog.setText(text, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 88
						/ 100, GameScreen.screenHeight * 31 / 100, 1, 2, false);
				mode = 1;
				lastTime = System.currentTimeMillis();
			} else {
				byte bestIndex = -1;
				byte completed = (byte) ((completedBits[currentIndex / 8] & (1 << (currentIndex % 8))) >> (currentIndex % 8));
				boolean found = false;
				// Of the saved entries for this cell, the one with the largest second value wins.
				// dataPending is set only if the cell is not completed and such an entry exists.
				for (int i = 0; i < puzzleTimes.length; i++) {
					if (puzzleTimes[i][0] == currentIndex) {
						found = true;
						if (bestIndex == -1) {
							bestIndex = (byte) i;
						} else if (puzzleTimes[bestIndex][1] < puzzleTimes[i][1]) {
							bestIndex = (byte) i;
						}
					}
				}
				if (completed == 1 || !found) {
					dataPending = false;
				} else {
					currentSlot = bestIndex;
					dataPending = true;
				}
				mode = 0;
				targetScreen = 5;
				originScreen = 20;

				changeScreen((byte) 3, true);
			}
		}
		if (consumeKeyFlag(keyBack)) {
			targetScreen = 17;
			originScreen = screenState;
			changeScreen((byte) 3, false);
		}
	}
	/**
	 * Chooses one of up to four extra puzzles of the current difficulty.
	 */
	private void updateCourseEntries() {
		if (mode == 1) {
			dialog.update();
			dialog.keyPressed(lastKeyCode);
		}
		if (consumeKeyFlag(keyUp)) {
			if (mode == 0) {
				if (lastOpenEntry > 0) {
					{
						marqueeFrame = 0;
						selectedEntry--;
						if (selectedEntry < 0) {
							selectedEntry = lastOpenEntry;
							// Wrapping to the last entry scrolls so it sits on the bottom visible
							// row. With lastOpenEntry 3 and visibleRows 2, the offset becomes 2.
							scrollOffset = (byte) (lastOpenEntry-(visibleRows-1));
							if (scrollOffset < 0)
								scrollOffset = 0;
						}
						if(selectedEntry< scrollOffset){
							scrollOffset=selectedEntry;
						}
					}
				}
			}
		}
		if (consumeKeyFlag(keyDown)) {
			if (mode == 0) {
				{
					marqueeFrame = 0;
					selectedEntry++;
					// This branch has no lastOpenEntry check, so with a limit of 0 it wraps
					// straight back to 0.
					if (selectedEntry > lastOpenEntry) {
						selectedEntry = 0;
						scrollOffset=0;
					}
					if(selectedEntry-scrollOffset>visibleRows-1){
						scrollOffset++;
					}
				}
			}
		}
		
		 if (touchPending) {
				{
			int imageWidth =completedPuzzleIcon.getWidth();
			int imageHeight= completedPuzzleIcon.getHeight()-completedPuzzleIcon.getHeight()*12/100;
			// At most four entries are hit-tested. Rows are spaced by 88% of the cell height plus
			// the arrow height.
			for (int i = 0; i <=lastOpenEntry&& i<4; i++) {
				 if (i < scrollOffset
							|| i >= scrollOffset + visibleRows)
						continue; 

				if (touchX >= listX
						&& touchX < listX + imageWidth
						&&touchY >= listY
								+ (i-scrollOffset)
								* ((imageHeight + arrowDown.getHeight()))
								+ listGap
						&& touchY < listY
								+ (i-scrollOffset)
								* ((imageHeight + arrowDown.getHeight()))
								+ listGap + completedPuzzleIcon.getHeight()) {
					if (selectedEntry != i) {
						selectedEntry = (byte) i;
					} else {
						keyPressed(-5);
					}
					break;

				}
			}
				}
			touchPending=false;
		}
		if (consumeKeyFlag(keyFire) || consumeKeyFlag(keySoftLeft)
				|| dialog.takeReachedEnd() && mode == 1) {
			switch (mode) {
			case 0:

				// This is the save ID of an extra puzzle. There are four per difficulty, so
				// difficulty 2 and entry 3 give 2 * 4 + 3 = 11.
				byte saveId = (byte) ((difficulty << 2) + selectedEntry );
				boolean extraNotCompleted = false;
			
					extraNotCompleted = ((completedBits[(bitOffset + selectedEntry)
							/ 8] & (1 << ((bitOffset + selectedEntry) % 8))) >> ((bitOffset + selectedEntry) % 8)) != 1;
				boolean found = false;
				byte bestIndex = -1;
				for (int i = 0; i < puzzleTimes.length; i++) {
					if (puzzleTimes[i][0] == saveId) {
						found = true;
						if (bestIndex == -1) {
							bestIndex = (byte) i;
						} else if (puzzleTimes[bestIndex][1] < puzzleTimes[i][1]) {
							bestIndex = (byte) i;
						}
					}
				}
				// An unfinished extra puzzle with saved data resumes at once. Otherwise its intro
				// text is shown, and case 1 starts it on confirm or when the text ends.
				if (extraNotCompleted && found) { 
						mode = 1;
						currentSlot =bestIndex;
						dataPending = true;
						academyEntry += selectedEntry;
						targetScreen = 5;
						originScreen = 24;

						changeScreen((byte) 3, true);
				} else {
					dataPending = false;
					mode = 1;

					pictureY = 0;
					
					
					pictureY = backgroundTileTop.getHeight()+ backgroundTileMiddle.getHeight()*78/100-20+firstPhotoImage.getHeight()*5/100;
					int boxHeight=GameScreen.screenHeight-softKeyImages[0].getHeight()-14
							-(backgroundTileTop.getHeight()+ backgroundTileMiddle.getHeight()*78/100-20+firstPhotoImage.getHeight() + firstPhotoImage.getHeight() * 10 / 100);
					int boxCenterY = GameScreen.screenHeight -softKeyImages[0].getHeight()-14
							-boxHeight/ 2;
					
					String text;
					// The first three entries have their own text per difficulty, so difficulty 1
					// and entry 2 use strings[145]. The fourth shares one text up to difficulty 2
					// and another above that.
					if (selectedEntry < 3) {
						text = strings[140 + difficulty * 3
								+ selectedEntry];
					} else if (difficulty < 3) {
						text = strings[152];
					} else
						text = strings[153];
					dialog.setText(text, GameScreen.screenWidth / 2, boxCenterY, GameScreen.screenWidth * 90
							/ 100, boxHeight, 1, 2, false);
					// Short texts get a box sized to two lines
					if (ThemedTextList.getLinesVisible()<2) {
						boxHeight= dialog.topImage.getHeight()
								+ dialog.bottomImage.getHeight()
								+ (BitmapFont.getCharHeight(1) + 2)* 2;
					
						boxCenterY = GameScreen.screenHeight -softKeyImages[0].getHeight()-14
						-boxHeight/ 2;

					dialog.setText(text, GameScreen.screenWidth / 2, boxCenterY, GameScreen.screenWidth * 90
							/ 100, boxHeight, 1, 2, true);

					pictureY = boxCenterY - boxHeight / 2
							- (firstPhotoImage.getHeight() + firstPhotoImage.getHeight() * 5
									/ 100);
					}

					setSoftKeys((byte) 1, (byte) -1);
				}
				break;
			case 1:
				mode = 1;
				academyEntry += selectedEntry;
				targetScreen = 5;
				originScreen = 24;

				changeScreen((byte) 3, true);
				break;
			}
		}
		if (consumeKeyFlag(keyBack) && mode == 0) {
				targetScreen = 23;
				originScreen = 24;
				changeScreen((byte) 3, false);
		} 
	}
	/**
	 * Applies the hint picked from the menu. State 0 picks one cell as hintCell, and state 1
	 * flags every wrong filled cell.
	 */
	private void updateHintMenu() {
		if (activeMenu != null) {
			activeMenu.update();
			activeMenu.keyPressed(lastKeyCode);
		
		}
		if (activeMenu != null && activeMenu.isConfirmed()) {
			boolean willApplyHint = false;
			// The keys used here must not reach the board once the hint is over.
			resetInput();
			switch (activeMenu.getSelectedIndex()) {
			case 0:
				willApplyHint = true;
				hintType = 0;
 
				hintCells = new byte[0];
				// Mark the cells that form a group of their own
				byte[] singleCellMarks = new byte[solution.length];
				byte singleCellCount = 0;
				for (int i = 0; i < cellData.length; i++) {
					if (cellData[i].length == 3) {

						// The board is indexed [x][y], while flat cell i is y * gridSize + x. With
						// gridSize 5, cell 12 is board[2][2].
						singleCellMarks[cellData[i][2][1] * gridSize + cellData[i][2][0]] = 1;
						singleCellCount++;
					}
				}
				System.out.println("There are " + singleCellCount
						+ " single cell groups in this puzzle");
				// Collect the empty or wrong cells
				for (int i = 0; i < solution.length; i++) {
 
					// Cells forming a group of their own are never picked here.
					if (singleCellMarks[i] != 1)
						if (board[i % gridSize][i / gridSize] == 0
								|| solution[i] != board[i % gridSize][i
										/ gridSize]) {
							byte[] temp = new byte[hintCells.length + 1];
							System.arraycopy(hintCells, 0, temp, 0,
									hintCells.length);
							temp[temp.length - 1] = (byte) i;
							hintCells = temp;
						}
				}
				// Every other cell is already right, so fall back to the last single-cell-group
				// cell that is still wrong. If there is none, hintCell keeps its old value.
				if (hintCells.length == 0) {
					for (int i = 0; i < singleCellMarks.length; i++) {
						if (singleCellMarks[i] == 1
								&& solution[i] != board[i % gridSize][i
										/ gridSize]) {
							hintCell = (byte) i;
						}
					}
				} else {
 
					hintCell = hintCells[randomInt(hintCells.length)];
				
				}
				break;
			case 1:
				hintType = 1;
				// Here hintCells is a per-cell flag array of solution.length, not the list of
				// cell indices used when hintType is 0.
				hintCells = new byte[solution.length];
				willApplyHint = false;
				// Mark the filled cells that are wrong
				for (int i = 0; i < hintCells.length; i++) {
						if (board[i % gridSize][i / gridSize] != 0
								&& solution[i] != board[i % gridSize][i
										/ gridSize]) {
							hintCells[i] = 1;
							willApplyHint = true;
						}
				}
				break;
			}
			System.gc();
			if (willApplyHint == true) {
				// A hint is used up only when it changes something. In state 1 that means at least
				// one wrong filled cell.
				hintsLeft-- ;
				hintStartTime = System.currentTimeMillis();
				hintActive = true;
			}
			// The state change and sound happen even when no hint was applied.
			screenState = 5;
			setSoftKeys((byte) -1, (byte) 3);
			playSound(theme+3, 1);
		}
		if(consumeKeyFlag(keyBack)){

			targetScreen = 21;
			originScreen = 28;
			changeScreen((byte) 3, false);
		}
	}

	/**
	 * Runs the active menu for this frame and applies its selection, either to the current board
	 * or to the saved progress records.
	 */
	private void updateCheatMenu()
	{
		if (this.activeMenu != null)
		{
			this.activeMenu.update();
			this.activeMenu.keyPressed(this.lastKeyCode);
		}
		if (this.activeMenu != null && this.activeMenu.isConfirmed())
		{
			if (originScreen == 5)
			{
				screenState = 5;
				if (this.activeMenu.getSelectedIndex() == 0)
				{
					// The solution is row-major (i = y * gridSize + x) while the board is indexed
					// [x][y]. For example, gridSize 6 and i 8 give board[2][1].
					for (int i = 0; i < this.solution.length; i++)
					{
						this.board[i % this.gridSize][i / this.gridSize] = this.solution[i];
					}
				}
				else
				{
					if (this.activeMenu.getSelectedIndex() == 1)
					{
						this.answersVisible = (!this.answersVisible);
					}
					else
					{
						if (this.activeMenu.getSelectedIndex() == 2)
						{
							this.showOperators = (!this.showOperators);
						}
					}
				}
				setSoftKeys((byte) -1, (byte) 3);
			}
			else
			{
				targetScreen = originScreen;
				changeScreen((byte) 3, false);
				setSoftKeys((byte) 0, (byte) 2);

				// difficulty is reused to choose which record 3 entry is loaded and written. It
				// is restored at the end so the current puzzle's difficulty is unchanged.
				int savedDifficulty = this.difficulty;

				// Saved progress is loaded before the selection is applied, so progress is only
				// ever raised here, never lowered.
				loadRecord((byte) 3);
				if (this.activeMenu.getSelectedIndex() == 0)
				{
					if (this.progress < 1)
					{
						this.progress = 1;
					}
				}
				else if (this.activeMenu.getSelectedIndex() == 1)
				{
					if (this.progress < 2)
					{
						this.progress = 2;
					}
				}
				else if (this.activeMenu.getSelectedIndex() == 2)
				{
					if (this.progress < 3)
					{
						this.progress = 3;
					}
				}
				else if (this.activeMenu.getSelectedIndex() == 3)
				{
					if (this.progress < 4)
					{
						this.progress = 4;
					}
				}
				else if (this.activeMenu.getSelectedIndex() == 4)
				{
					// Academies are grouped four per difficulty record, so academyIndex 0..15
					// selects record 0..3.
					this.difficulty = (byte) (this.academyIndex / 4);
					loadRecord((byte) 3);
					// The completion bit for an academy sits at bit position bitOffset +
					// academyIndex % 4. For example, bitOffset 30 and academyIndex 6 give position
					// 32, which is byte 4, bit 0.
					this.completedBits[((this.bitOffset + this.academyIndex % 4) / 8)] |= 1 << (this.bitOffset + this.academyIndex % 4) % 8;
					saveRecord((byte) 3);
				}
				else if ((this.activeMenu.getSelectedIndex() > 4) && (this.activeMenu.getSelectedIndex() < 10))
				{
					this.difficulty = (byte) (this.activeMenu.getSelectedIndex() - 5);
					loadRecord((byte) 3);
					// Fill whole bytes first, then the remaining bits of the next byte
					int i = 0;
					while (i < this.completedBits.length && i < this.bitOffset / 8)
					{
						this.completedBits[i] = -1;
						i++;
					}
					if (i < this.completedBits.length)
					{
						for (int j = 0; j < this.bitOffset % 8; j++)
						{
							this.completedBits[i] |= 1 << j;
						}
					}
				}
				else if (this.activeMenu.getSelectedIndex() == 10)
				{
					// Sets every flag byte to -1 (all bits set) in all five difficulty records.
					for (int i = 0; i < 5; i++)
					{
						this.difficulty = (byte) i;
						loadRecord((byte) 3);
						for (int j = 0; j < this.completedBits.length; j++)
						{
							this.completedBits[j] = -1;
						}
						saveRecord((byte) 3);
					}
					this.progress = 4;
				}
				saveRecord((byte) 3);
				this.difficulty = (byte) savedDifficulty;
			}
		}
		if ((consumeKeyFlag(keyLeft)) && (this.activeMenu.getSelectedIndex() == 4))
		{
			// academyIndex wraps within 0..15 and is shown to the player counting from 1.
			this.academyIndex -= 1;
			if (this.academyIndex < 0)
			{
				this.academyIndex = 15;
			}
			this.activeMenu.setItemText(new StringBuffer().append("COMPLETE ACADEMY : ").append(this.academyIndex + 1).toString(), 4);
		}
		if ((consumeKeyFlag(keyRight)) && (this.activeMenu.getSelectedIndex() == 4))
		{
			this.academyIndex += 1;
			if (this.academyIndex > 15)
			{
				this.academyIndex = 0;
			}
			this.activeMenu.setItemText(new StringBuffer().append("COMPLETE ACADEMY : ").append(this.academyIndex + 1).toString(), 4);
		}
		if (consumeKeyFlag(keyBack))
		{
			if (originScreen == 5)
			{
				screenState = originScreen;
				setSoftKeys((byte) -1, (byte) 3);
			}
			else
			{
				targetScreen = originScreen;
				changeScreen((byte) 3, false);
				setSoftKeys((byte) 0, (byte) 2);
			}
		}
	}

	private byte[] loadPackedData(int index, byte difficultyIndex)
	{
		String path = GameScreen.resolvePath(new StringBuffer().append(this.dataNames[difficultyIndex]).append("data").toString());

		DataInputStream loadData = null;
		try
		{
			loadData = new DataInputStream(getClass().getResourceAsStream(path));

			// Skip the length-prefixed entries before the requested one
			for (int i = 0; i < index; i++)
			{
				// Entries are prefixed by a signed 16-bit length and walked in order, so reaching
				// an entry costs one read per earlier entry.
				loadData.skipBytes(loadData.readShort());
			}
			int size = loadData.readShort();
			byte[] data = new byte[size];
			loadData.read(data, 0, data.length);
			return data;
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try {
				loadData.close();
			} catch (Exception e) { }
		}
		// Any read failure yields null. loadPuzzle then fails to wrap it in a stream and returns
		// null too.
		return null;
	}

	/**
	 * Returns the groups of the puzzle, or null on failure. As it reads, it also sets gridSize,
	 * showOperators, solution and operatorsText.
	 */
	private short[][][] loadPuzzle(int puzzleIndex, byte difficultyIndex)
	{
		short[][][] coords = null;
		DataInputStream intData = null;
		try
		{
			byte[] data = loadPackedData(puzzleIndex, difficultyIndex);

			intData = new DataInputStream(new ByteArrayInputStream(data));

			byte[] header = new byte[2];
			header[0] = intData.readByte();
			header[1] = intData.readByte();
			byte b;
			// Low nibble: grid size, high nibble: operators-shown flag, second byte: group count
			byte size = (byte) (header[0] & 0xF);
			byte operatorsShown = (byte) ((header[0] & 0xF0) >> 4);

			this.gridSize = size;
			this.showOperators = operatorsShown == 1;
			coords = new short[header[1]][][];

			for (int i = 0; i < coords.length; i++)
			{
				byte[] headerInData = new byte[2];
				headerInData[0] = intData.readByte();
				headerInData[1] = intData.readByte();

				// Each group header is two bytes: byte 0 plus the top six bits of byte 1 form a
				// 14-bit value, and the low two bits of byte 1 give the operator index. For
				// example, bytes 0x34, 0x09 give the value 0x234 (564) and operator 1.
				short[] totalAndOperator = {
					(short) ((headerInData[0] & 0xFF) | ((headerInData[1] & 0xFC) >> 2) << 8),
					(short) (headerInData[1] & 0x3) };

				// Rows 0 and 1 hold the group's value and operator index, with the second column
				// left at zero. Each cell of the group is then appended as an {x, y} row, so a
				// group of n cells has length n + 2.
				coords[i] = new short[2][2];
				coords[i][0][0] = totalAndOperator[0];
				coords[i][1][0] = totalAndOperator[1];
			}

			this.solution = new byte[size * size];
			for (int i = 0; i < this.solution.length; i++)
			{
				b = intData.readByte();
				// Low 3 bits: cell value, upper 5 bits: group index
				byte value = (byte) (b & 0x7);
				byte group = (byte) ((b & 0xF8) >> 3);
				this.solution[i] = value;

				short[] position = {
						(short) (i % this.gridSize),
						(short) (i / this.gridSize) };
				short[][] temp = new short[coords[group].length + 1][2];
				System.arraycopy(coords[group], 0, temp, 0, coords[group].length);

				temp[(temp.length - 1)] = position;
				coords[group] = temp;
			}
			if (!this.showOperators)
			{
				boolean[] operator = new boolean[4];
				for (int i = 0; i < coords.length; i++)
				{
					// A length above 3 means the group has at least two cells, so single-cell
					// groups add no operator to the hint.
					if (coords[i].length > 3)
					{
						operator[coords[i][1][0]] = true;
					}
				}
				this.operatorsText = "";
				for (int i = 0; i < 4; i++)
				{
					if (operator[i])
					{
						// Operator names are strings 154 to 157. They are appended in operator
						// order, each at most once, however many groups use it.
						this.operatorsText = new StringBuffer().append(this.operatorsText).append(this.strings[(i + 154)]).toString();
					}
				}
			}
			else
			{
				this.operatorsText = "";
			}
		}
		catch (Exception ex)
		{
			coords = null;
		}
		finally
		{
			try {
				intData.close();
			} catch (Exception e) { }
		}
		return coords;
	}

	private void setPuzzle(int puzzleIndex, byte difficultyIndex)
	{
		this.difficultyIndex = difficultyIndex;
		if (puzzleIndex == -1)
		{
			// nextInt() % bitOffset can be negative, so the sign is flipped to give
			// 0..bitOffset-1. bitOffset must be non-zero.
			puzzleIndex = this.random.nextInt() % this.bitOffset;
			if (puzzleIndex < 0)
			{
				puzzleIndex = -puzzleIndex;
			}
		}
		this.cellData = loadPuzzle(puzzleIndex, difficultyIndex);

		this.currentIndex = puzzleIndex;
	}

	private int randomInt(int bound)
	{
		// The result is in 0..bound-1, and bound must be non-zero.
		return Math.abs(this.random.nextInt() % bound);
	}

	private byte[] buildSaveData()
	{
		if (this.board == null)
			return null;
		// Layout: 12 header bytes, then the board, candidate marks and excluded marks, each gridSize *
		// gridSize bytes. For example, gridSize 6 gives 12 + 108 = 120 bytes.
		byte[] data = new byte[12 + this.gridSize * this.gridSize * 3];

		data[0] = this.gridSize;
		data[1] = this.difficultyIndex;
		// The index is stored offset by -128 so that 0..255 fits a signed byte. For example, index
		// 130 is stored as 2.
		data[2] = (byte) (this.currentIndex + -128);

		// MONTH is zero-based, hence the + 1, and the year is cut to its last two digits.
		data[3] = (byte) Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		data[4] = (byte) (Calendar.getInstance().get(Calendar.MONTH) + 1);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		while (year > 99)
		{
			year -= 100;
		}
		data[5] = (byte) year;

		// HOUR is on a 12-hour clock.
		data[6] = (byte) Calendar.getInstance().get(Calendar.HOUR);
		data[7] = (byte) Calendar.getInstance().get(Calendar.MINUTE);
		data[8] = (byte) Calendar.getInstance().get(Calendar.SECOND);
		if ((data[6] < 13) && (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.PM))
		{
			data[6] += 12;
		}
		// Accumulated milliseconds are stored as hours, minutes within the hour and seconds within the
		// minute, each cast to a byte.
		data[9] = (byte) (this.accumulatedTime / 1000L / 60L / 60L);
		data[10] = (byte) (this.accumulatedTime / 1000L / 60L % 60L);
		data[11] = (byte) (this.accumulatedTime / 1000L % 60L);

		byte cellCount = (byte) (this.gridSize * this.gridSize);
		for (int i = 0; i < cellCount; i++)
		{
			data[(i + 12)] = this.board[(i % this.gridSize)][(i / this.gridSize)];
			data[(i + 12 + cellCount)] = this.candidateMarks[i];
			data[(i + 12 + (cellCount << 1))] = this.excludedMarks[i];
		}
		return data;
	}

	private byte[] packBoard()
	{
		// Same three planes as buildSaveData, without the 12-byte header.
		byte[] data = new byte[this.gridSize * this.gridSize * 3];
		byte cellCount = (byte) (this.gridSize * this.gridSize);
		for (int i = 0; i < cellCount; i++)
		{
			data[i] = this.board[(i % this.gridSize)][(i / this.gridSize)];
			data[(i + cellCount)] = this.candidateMarks[i];
			data[(i + (cellCount << 1))] = this.excludedMarks[i];
		}
		return data;
	}

	private void initSound()
	{
		try
		{
			this.soundPlayer = new SoundPlayer2(1, 7, 1);

			byte[] formats = new byte[7];

			byte[] fileNames = new byte[7];
			byte[] slots = new byte[7];

			byte[] loopCounts = {
				-1, -1, -1, -1, -1, -1, 1 };
			fileNames[0] = 0;
			fileNames[1] = 1;
			fileNames[2] = 2;
			fileNames[3] = 3;
			fileNames[4] = 4;
			fileNames[5] = 5;
			fileNames[6] = 6;
			this.soundPlayer.loadTracks(formats, fileNames, slots, loopCounts);
			for (byte i = 0; i < 7; i = (byte) (i + 1))
			{
				this.soundPlayer.load(i);
			}
		}
		catch (Exception ex)
		{
		}
	}

	private void playSound(int track, int volume)
	{
		if (this.soundPlayer == null)
		{
			return;
		}
		if (track < 0)
		{
			return;
		}
		// Sounds play only while soundSetting is above 0, and the same sound is stopped before it is
		// played.
		if (this.soundSetting > 0)
		{
			this.soundPlayer.stop((byte) track);
			this.soundPlayer.play((byte) track);
		}
	}

	private void stopSound()
	{
		if (this.soundPlayer != null)
		{
			this.soundPlayer.stopAll();
		}
	}

	private void saveRecord(byte recordType)
	{
		switch (recordType)
		{
			case 0:
			{
				GameScreen.writeRecordByte(recordType, 0, (byte) 0);

				break;
			}
			case 1:
			{
				GameScreen.writeRecordByte(recordType, 0, this.soundSetting);
				GameScreen.writeRecordByte(recordType, 2, theme);

				GameScreen.writeRecordByte(recordType, 3, this.tutorialOffered);

				break;
			}
			case 2:
			{
				GameScreen.writeRecord(recordType, currentSlot, buildSaveData());
				break;
			}
			case 3:
			{
				GameScreen.writeRecord(recordType, this.difficulty, this.completedBits);
				GameScreen.writeRecordByte(recordType, 5, this.progress);
				GameScreen.writeRecordByte(recordType, 6, this.academyIntroSeen);
				break;
			}
			case 4:
			{
				GameScreen.writeRecord(recordType, this.difficulty, this.bestTimes);
				break;
			}
			case 5:
				if (initialized)
				{
					// Stored as a space-padded 14 character decimal string
					String str = new StringBuffer().append(this.subscription.startTime).toString();
					byte[] data = new byte[14];
					while (str.length() < 14)
					{
						str = new StringBuffer().append(" ").append(str).toString();
					}
					for (int i = 0; i < 14; i++)
					{
						data[i] = (byte) str.charAt(i);
					}
					GameScreen.writeRecord(recordType, 0, data);
				}
				break;
		}
		// Every save ends by committing the store with its name, even for types that wrote
		// nothing.
		GameScreen.commitRecordStore(recordType, recordStoreNames[recordType]);
	}

	private void loadRecord(byte recordType)
	{
		switch (recordType)
		{
			case 0:
			{
				this.saveState = 0;

				break;
			}
			case 1:
			{
				if (GameScreen.loadRecordStore(recordType, recordStoreNames[recordType]))
				{
					this.soundSetting = GameScreen.readRecordByte(recordType, 0);
					theme = GameScreen.readRecordByte(recordType, 2);

					this.tutorialOffered = GameScreen.readRecordByte(recordType, 3);
				}
				else
				{
					this.soundSetting = 1;
					theme = 0;

					this.tutorialOffered = 0;
				}
				break;
			}
			case 2:
			{
				if (GameScreen.loadRecordStore(recordType, recordStoreNames[recordType]))
				{
					for (int j = 0; j < this.cachedSlots.length; ++j)
					{
						this.cachedSlots[j] = GameScreen.readRecord(recordType, j);
					}
				}
				else
				{
					// If the store cannot be opened, only the current slot is cleared; the other
					// cached slots keep their contents.
					this.cachedSlots[currentSlot] = null;
				}
				break;
			}
			case 3:

				if (GameScreen.loadRecordStore(recordType, recordStoreNames[recordType]))
				{
					this.completedBits = GameScreen.readRecord(recordType, this.difficulty);
					this.progress = GameScreen.readRecordByte(recordType, 5);
					this.academyIntroSeen = GameScreen.readRecordByte(recordType, 6);
				}
				else
				{
					// On first use the five flag records are created zeroed. Records 0..3 get room
					// for four extra academy bits. For example, bitOffset 30 gives 5 bytes for
					// records 0..3 and 4 bytes for record 4.
					this.completedBits = new byte[(this.bitOffset + 4) / 8 + 1];
					GameScreen.writeRecord(recordType, 0, new byte[(this.bitOffset + 4) / 8 + 1]);
					GameScreen.writeRecord(recordType, 1, new byte[(this.bitOffset + 4) / 8 + 1]);
					GameScreen.writeRecord(recordType, 2, new byte[(this.bitOffset + 4) / 8 + 1]);
					GameScreen.writeRecord(recordType, 3, new byte[(this.bitOffset + 4) / 8 + 1]);
					GameScreen.writeRecord(recordType, 4, new byte[this.bitOffset / 8 + 1]);
					this.progress = 0;
					GameScreen.writeRecordByte(recordType, 5, this.progress);
					this.academyIntroSeen = 0;
					GameScreen.writeRecordByte(recordType, 6, this.academyIntroSeen);
				}
				break;

			case 4:
				if (GameScreen.loadRecordStore(recordType, recordStoreNames[recordType]))
				{
					this.bestTimes = GameScreen.readRecord(recordType, this.difficulty);
				}
				else
				{
					// Best times take three bytes per entry, and records 0..3 carry four extra
					// entries. For example, bitOffset 30 gives 102 bytes for records 0..3 and 90
					// bytes for record 4.
					this.bestTimes = new byte[(this.bitOffset + 4) * 3];
					GameScreen.writeRecord(recordType, 0, new byte[(this.bitOffset + 4) * 3]);
					GameScreen.writeRecord(recordType, 1, new byte[(this.bitOffset + 4) * 3]);
					GameScreen.writeRecord(recordType, 2, new byte[(this.bitOffset + 4) * 3]);
					GameScreen.writeRecord(recordType, 3, new byte[(this.bitOffset + 4) * 3]);
					GameScreen.writeRecord(recordType, 4, new byte[this.bitOffset * 3]);
				}
				break;
			case 5:
				if (initialized)
					if (GameScreen.loadRecordStore(recordType, recordStoreNames[recordType]))
					{
						String data = "";
						byte[] dataByte = GameScreen.readRecord(recordType, 0);
						for (int i = 0; i < 14; i++)
						{
							data = new StringBuffer().append(data).append((char) dataByte[i]).toString();
						}
						// Trimming removes the padding, and text that does not parse resets
						// startTime to 0.
						data = data.trim();
						try
						{
							this.subscription.startTime = Long.parseLong(data);
						}
						catch (NumberFormatException ex)
						{
							this.subscription.startTime = 0L;
						}
					}
			}
	}

	/**
	 * Wipes every store and recreates them with record counts 1, 4, 5, 7 and 5. Records 5 and 6 of
	 * store 3 hold the progress and academyIntroSeen bytes. Defaults are then saved for each record
	 * type.
	 */
	private void initRecords()
	{
		this.board = null;

		this.saveState = 0;

		this.soundSetting = 1;

		this.tutorialOffered = 0;

		this.cachedSlots = new byte[5][];
		this.completedBits = new byte[(this.bitOffset + 16) / 8 + 1];

		GameScreen.clearRecordStores();

		GameScreen.setRecordStoreCount(5);

		GameScreen.setRecordCount(0, 1);
		GameScreen.setRecordCount(1, 4);
		GameScreen.setRecordCount(2, 5);
		GameScreen.setRecordCount(3, 7);
		GameScreen.setRecordCount(4, 5);

		GameScreen.writeRecord(3, 0, new byte[(this.bitOffset + 4) / 8 + 1]);
		GameScreen.writeRecord(3, 1, new byte[(this.bitOffset + 4) / 8 + 1]);
		GameScreen.writeRecord(3, 2, new byte[(this.bitOffset + 4) / 8 + 1]);
		GameScreen.writeRecord(3, 3, new byte[(this.bitOffset + 4) / 8 + 1]);
		GameScreen.writeRecord(3, 4, new byte[(this.bitOffset + 4) / 8 + 1]);
		this.progress = 0;
		GameScreen.writeRecordByte(3, 5, this.progress);
		this.academyIntroSeen = 0;
		GameScreen.writeRecordByte(3, 6, this.academyIntroSeen);
		this.bestTimes = new byte[(this.bitOffset + 4) * 3];
		GameScreen.writeRecord(4, 0, new byte[(this.bitOffset + 4) * 3]);
		GameScreen.writeRecord(4, 1, new byte[(this.bitOffset + 4) * 3]);
		GameScreen.writeRecord(4, 2, new byte[(this.bitOffset + 4) * 3]);
		GameScreen.writeRecord(4, 3, new byte[(this.bitOffset + 4) * 3]);
		GameScreen.writeRecord(4, 4, new byte[this.bitOffset * 3]);


		saveRecord((byte) 0);
		this.saveState = 0;
		saveRecord((byte) 1);
		for (int i = 0; i < 5; i++)
		{
			currentSlot = (byte) i;
		}
		saveRecord((byte) 2);
		saveRecord((byte) 3);
		saveRecord((byte) 4);

		System.gc();
	}

	private void updateStatusScreen()
	{
		this.dialog.update();
		this.dialog.keyPressed(this.lastKeyCode);
	}

	private void paintSubscription(Graphics graphics)
	{
		drawBackground(graphics, -20);
		setSoftKeys((byte) 0, (byte) 2);
		setTitle(new String("Subscription Status"));
		drawTitle(graphics, this.titleText, true);
		switch (screenState)
		{
			case 47:
				// subscriptionState remembers which text the dialog shows (0 confirmed, 1
				// confirming, 2 error, 3 info), so setText runs only when the state changes.
				if ((this.subscription.active) && (subscriptionState != 0))
				{
					subscriptionState = 0;
					this.dialog.setText("CONFIRMED!", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 90 / 100, GameScreen.screenHeight * 50 / 100, 0, 2, true);
				}
				else if ((subscriptionState != 1) && (!this.subscription.active))
				{
					subscriptionState = 1;
					this.dialog.setText("CONFIRMING...!", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 90 / 100, GameScreen.screenHeight * 50 / 100, 0, 2, true);
				}
				break;
			case 48:
				if (subscriptionState != 3)
				{
					subscriptionState = 3;


					this.dialog.setText(new String(networkErrorText), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 90 / 100, GameScreen.screenHeight * 50 / 100, 0, 2, true);
				}
				break;
			case 49:
				if (subscriptionState != 2)
				{
					subscriptionState = 2;


					this.dialog.setText(new String(cancelledText), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 90 / 100, GameScreen.screenHeight * 50 / 100, 0, 2, true);
				}
				break;
		}
		if (this.dialog != null)
		{
			this.dialog.paint(graphics);
		}
	}

	static CapcomMIDlet getMidlet(PuzzleScreen gamescreen)
	{
		return gamescreen.midlet;
	}

	static GameScreen getRecordStore(PuzzleScreen gamescreen)
	{
		return gamescreen.canvas;
	}

	static void saveSubscription(PuzzleScreen gamescreen, byte recordType)
	{
		gamescreen.saveRecord((byte) 5);
	}

    private void paintPuzzle(Graphics g)
    {
        GameScreen.setColor(g, 0x00FFFFFF);
        GameScreen.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        
        paintBoard(g);
        
        if(!compact || toolbarActive)
        {
            // Draw menu buttons
            int offsetY = GameScreen.screenHeight - softKeyImages[0].getHeight();
        
            if(compact)
            {
                // In compact mode the row sits over the board, placed by grid size and cursor row
                switch(gridSize)
                {
                    case 3:
                        
                        switch(cursorY)
                        {
                            case 0:
                                // For a 3-row grid this gives 83%, 18% or 50% of the board height;
                                // e.g. board 300 px at y 20, row 0 gives 20 + 249 = 269.
                                offsetY = boardY + gridPixelSize * 83 / 100;
                                break;
                            case 1:
                                offsetY = boardY + gridPixelSize * 18 / 100;
                                break;
                            case 2:
                                offsetY = boardY + gridPixelSize / 2;
                                break;
                        }
                        break;
                    case 4:
                        
                        switch(cursorY)
                        {
                            case 0:
                            case 1:
                                offsetY = boardY + gridPixelSize * 86 / 100;
                                break;
                            case 2:
                            case 3:
                                offsetY = boardY + gridPixelSize * 13 / 100;
                                break;
                        }
                        break;
                    case 5:

                        switch(cursorY)
                        {
                            case 0:
                            case 1:
                            case 2:
                                offsetY = boardY + gridPixelSize * 90 / 100;
                                break;
                            case 3:
                            case 4:
                                offsetY = boardY + gridPixelSize * 11 / 100;
                                break;
                        }
                        break;
                    case 6:
                        
                        switch(cursorY)
                        {
                            case 0:
                            case 1:
                            case 2:
                                offsetY = boardY + gridPixelSize * 91 / 100;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                offsetY = boardY + gridPixelSize * 10 / 100;
                                break;
                        }
                        break;
             
                }
                
                
            }
            
            
            
            
            // Icons are stepped 3 px less than their width so neighbours overlap.
            int dx=(writeIcons[0].getWidth() - 3);

            if(verticalToolbar)
            {
                // gridSize + 2 icons: a start cap chosen by inputMode, one icon per slot,
                // then the last image as an end cap.
                for(int i=0;i<this.gridSize + 2;i++)
                {
                    if(i==0)
                    {
                        // With the vertical number bar the icons form a column at x 10 centred on the screen
                        // height, still stepped by dx.
                        GameScreen.drawImage(g,writeIcons[0+this.inputMode],10, GameScreen.screenHeight / 2 - this.toolbarWidth / 2 + i * dx, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (i == this.gridSize + 2 - 1)
                    {
                        GameScreen.drawImage(g,writeIcons[writeIcons.length-1],10, GameScreen.screenHeight / 2 - this.toolbarWidth / 2 + i * dx, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {                                
                        // Each slot has three images picked by its state; e.g. slot i 2 with state
                        // 1 uses writeIcons[7]. digitMarks values must stay in 0..2.
                        GameScreen.drawImage(g,writeIcons[i*3+digitMarks[i-1]],10, GameScreen.screenHeight / 2 - this.toolbarWidth / 2 + i * dx, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if(toolbarSelector!=null && this.toolbarActive )
                {
                    // While inputDelay runs the selector blinks, three frames on and three frames off;
                    // after it, the selector is drawn steadily.
                    if(inputDelay > 0 && animFrame % 6 < 3)
                    {
                        GameScreen.drawImage(g, toolbarSelector, 10 + writeIcons[toolbarIndex].getWidth() / 2, GameScreen.screenHeight / 2 - this.toolbarWidth / 2 + toolbarIndex * dx + writeIcons[toolbarIndex].getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
                    }
                    else if(inputDelay <= 0)
                        GameScreen.drawImage(g, toolbarSelector, 10 + writeIcons[toolbarIndex].getWidth() / 2, GameScreen.screenHeight / 2 - this.toolbarWidth / 2 + toolbarIndex * dx + writeIcons[toolbarIndex].getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
                }
            }
            else
            {
                for(int i=0;i<this.gridSize + 2;i++)
                {
                    if(i==0)
                    {
                        GameScreen.drawImage(g,writeIcons[0+this.inputMode],GameScreen.screenWidth / 2 - this.toolbarWidth / 2 + i * dx, offsetY, Graphics.LEFT|(compact?Graphics.VCENTER:Graphics.BOTTOM));
                    }
                    else if (i == this.gridSize + 2 - 1)
                    {
                        GameScreen.drawImage(g,writeIcons[writeIcons.length-1],GameScreen.screenWidth / 2 - this.toolbarWidth / 2 + i * dx, offsetY, Graphics.LEFT|(compact?Graphics.VCENTER:Graphics.BOTTOM));
                    }
                    else
                    {
                        GameScreen.drawImage(g,writeIcons[i*3+digitMarks[i-1]],GameScreen.screenWidth / 2 - this.toolbarWidth / 2 + i * dx, offsetY, Graphics.LEFT|(compact?Graphics.VCENTER:Graphics.BOTTOM));
                    }
                }
                if(toolbarSelector != null && this.toolbarActive )
                {
                    if(inputDelay > 0 && animFrame % 6 < 3)
                    {
                        GameScreen.drawImage(g, toolbarSelector, GameScreen.screenWidth / 2 - this.toolbarWidth / 2 + toolbarIndex * dx + writeIcons[toolbarIndex].getWidth() / 2, offsetY - (this.compact?0:writeIcons[0].getHeight() / 2), Graphics.HCENTER|Graphics.VCENTER);
                    }
                    else if(inputDelay <= 0)
                        GameScreen.drawImage(g, toolbarSelector, GameScreen.screenWidth / 2 - this.toolbarWidth / 2 + toolbarIndex * dx + writeIcons[toolbarIndex].getWidth() / 2, offsetY - (this.compact?0:writeIcons[0].getHeight() / 2), Graphics.HCENTER|Graphics.VCENTER);
                }
            }
        }
        
        if(mode==2)
        {
            // Banner and dialog appear only on the listed tutorial steps; steps 3, 5, 8, 10, 12,
            // 14, 18 and anything above 23 draw neither.
            switch(tutorialStep)
            {
                case 0:
                case 1:
                case 2:
                case 4:
                case 6:
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    GameScreen.drawImage(g, firstPhotoImage, GameScreen.screenWidth/2, 3 * GameScreen.screenHeight / 100, Graphics.TOP|Graphics.HCENTER);
                    dialog.paint(g);
                    break;
            }
            
            // While tutorialHintStep is nonzero, the dialog is also drawn for the first 4000 ms,
            // whatever the frame.
            if(this.tutorialHintStep!=0)
                if(tutorialTimer < 8000 / 2)
                    dialog.paint(g);
        }

        // The overlay dialog is painted last so it sits above the board and buttons.
        if(errorShown)
        {
            dialog.paint(g);
        }
    }

    private void paintCourseEntries(Graphics g)
    {
        drawBackground(g,-20);

        drawTitle(g,titleText,false);

        Image icon=null;

        int entryHeight=0;

        // The list has only four entries, so when four rows fit, scrolling is reset to the top.
        if(visibleRows>=4)
            scrollOffset=0;

        // Paint list
        GameScreen.setColor(g,0);

        for(int i=0;i<4;i++)
        {
            if(i>=scrollOffset && i<scrollOffset+visibleRows)
            {
                String timeText = "";
                // One completion bit per puzzle
                byte completed=(byte)((completedBits[(this.bitOffset + i)/8]&(1 << ((this.bitOffset + i) % 8)))>>((this.bitOffset + i) % 8));
                // completed is 0 or 1, read from bit (n % 8) of byte n / 8 where n = bitOffset + i;
                // e.g. n 10 reads bit 2 of completedBits[1].
                boolean inProgress=false;
                for(int j=0;j<this.puzzleTimes.length;j++)
                {
                    // Records key packs difficulty above two low bits for the puzzle number, four
                    // puzzles per difficulty; e.g. difficulty 2, puzzle 3 gives 2*4+3 = 11.
                    if (this.puzzleTimes[j][0] == i + ((this.difficulty) << 2))
                    {
                        inProgress=true;
                        break;
                    }
                }
                if(completed==1)
                {
                    icon=completedPuzzleIcon;
                }
                else if(inProgress)
                    icon = inProgressPuzzleIcon;
                else
                    icon=this.toDoPuzzleIcon;

                // Row height is 88% of the icon height, and each row steps by that plus the arrow
                // height; e.g. a 50 px icon gives 44 px.
                entryHeight=icon.getHeight() -icon.getHeight()*12/100;

                // Entries after lastOpenEntry are drawn grey, the rest black.
                if(i>lastOpenEntry)
                    GameScreen.setColor(g,0x00969696);
                else
                    GameScreen.setColor(g,0x00000000);

                if(completed==1)
                {
                    // Best times take three bytes per puzzle, hours then minutes then seconds;
                    // e.g. n 5 reads bestTimes[15], [16] and [17].
                    byte hours = this.bestTimes[(this.bitOffset + i) * 3];
                    byte min = this.bestTimes[1 + (this.bitOffset + i) * 3];
                    byte sec = this.bestTimes[2 + (this.bitOffset + i) * 3];

                    // Minutes and seconds are zero-padded but hours are not; e.g. 1, 5, 9 prints "
                    // - 1:05:09".
                    timeText = " - " + hours + ":" + (min < 10 ?"0":"") + min + ":" + (sec < 10 ? "0" : "") + sec;
                }

                String iconText;
                // The first three entries are numbered "01" to "03" and get an arrow below them;
                // the fourth uses the exam icons and its own label.
                if(i<3)
                {
                    iconText=this.strings[99] + " 0" + (i + 1) + timeText;
                    GameScreen.drawImage(g, icon, listX, listY + (i - scrollOffset) * (entryHeight + this.arrowDown.getHeight()) + listGap, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    if(completed==1)
                    {
                        icon=examCompletedIcon;
                    }
                    else if(inProgress)
                        icon=examInProgressIcon;
                    else
                        icon=examToDoIcon;

                    iconText = this.strings[111] + timeText;
                    GameScreen.drawImage(g, icon, listX, listY + (i - scrollOffset) * (entryHeight + this.arrowDown.getHeight()) + listGap,Graphics.TOP | Graphics.LEFT);
                }
                int maxTextWidth;
                // Only the entry at selectedEntry goes through the marquee draw with
                // marqueeFrame; the others are cut to one line.
                if(i == selectedEntry)
                {

                    maxTextWidth=(GameScreen.screenWidth -( listX + icon.getWidth() * 115 / 100)) ;
                        this.font.drawMarquee(g, iconText, listX + icon.getWidth() * 115/100, listY + (i - scrollOffset) * (entryHeight + this.arrowDown.getHeight()) + entryHeight / 2 - BitmapFont.getCharHeight(1) / 2 + listGap, maxTextWidth, Graphics.LEFT, 1, this.marqueeFrame,(GameScreen.screenWidth - (listX + icon.getWidth()))/4,0);
                }
                else
                {
                    maxTextWidth=(GameScreen.screenWidth -( listX + icon.getWidth() * 115 / 100)) ;

                    // Cut the text to fit, ending it with "..."
                    if(this.font.stringWidth(iconText,1)> maxTextWidth)
                    {
                        String toDraw=iconText;

                        for (int j = 0; j < iconText.length(); j++)
                        {
                            if (this.font.stringWidth(iconText.substring(0, j + 1),1) >= maxTextWidth)
                            {
                                // Keeps the prefix three characters shorter than the first one
                                // that reaches the limit, so the dots fit; e.g. a 10-character
                                // prefix becomes 7 characters plus "...".
                                toDraw = iconText.substring(0, j-2) + "...";
                                break;
                            }
                            toDraw=iconText.substring(0,1+j);
                        }

                        iconText=toDraw;
                    }

                    this.font.drawStringAligned(g, iconText, listX + icon.getWidth() * 115/100, listY + (i - scrollOffset) * (entryHeight + this.arrowDown.getHeight()) + listGap ,( GameScreen.screenWidth -( listX + icon.getWidth() * 115/100)), entryHeight, Graphics.LEFT, 1);
                }

                if(i < 3)
                    GameScreen.drawImage(g, this.arrowDown, listX, listY + (i - scrollOffset) * (entryHeight + this.arrowDown.getHeight()) + entryHeight + listGap, Graphics.TOP | Graphics.LEFT);
            }
        }

        // icon and entryHeight carry over from the last row painted in the loop, so the selector
        // takes that row's size.
        GameScreen.drawImage(g, this.selectorImage, listX + icon.getWidth() / 2, listY + (selectedEntry - scrollOffset) * (entryHeight + this.arrowDown.getHeight()) + icon.getHeight() / 2 + listGap, Graphics.HCENTER|Graphics.VCENTER);

        if(mode == 1)
        {
            GameScreen.drawImage(g, this.firstPhotoImage, GameScreen.screenWidth / 2, this.pictureY, Graphics.TOP|Graphics.HCENTER);
            this.dialog.paint(g);
        }
    }

    private void setTitle(String msg)
    {
        // Pad long messages with spaces so they sit roughly centred
        int missing=titleRight-this.titleLeftNarrow-this.font.stringWidth("aa",0);
        missing=this.font.stringWidth(msg,0)-missing;
        if(missing > 0)
        {
            while (this.font.stringWidth(msg, 0) < this.titleRight - titleLeft + this.font.stringWidth("aa", 0))
            {
                msg = msg + " ";
            }
        }

        titleText = msg;
    }

    private void showSettingsMenu()
    {
        setTitle(strings[49]);

        menuItems = new String[4];

        menuItems[0] = strings[35] + " " + (this.soundSetting > 0 ? strings[33] : strings[34]);
        // These static indexes are how a chosen settings row gets mapped to its action; they must
        // follow menuItems order.
        settingsSoundItem=0;
        // The theme label is strings[37 + theme], so theme must index a valid label.
        menuItems[1] = strings[36] + " " + strings[37 + theme];
        settingsThemeItem=1;
        menuItems[2] = strings[46];
        settingsResetItem=2;
        menuItems[3] = strings[41];
        settingsBackItem=3;

        int rows = 5;
        // Free height between the bottom button bar and a header band of 1.78 button heights minus
        // 20; e.g. screen 320, bar 40, button 60 gives 320-40-86 = 194 and a centre of 280-97 =
        // 183.
        int areaHeight=GameScreen.screenHeight-softKeyImages[0].getHeight() - (this.backgroundTileTop.getHeight() + this.backgroundTileTop.getHeight() * 78 / 100 - 20);
        int centerY=GameScreen.screenHeight-softKeyImages[0].getHeight() - areaHeight/2;

        // Tries five rows first and rebuilds with three if the list measures taller than the free
        // height.
        while(true)
        {
            this.activeMenu.setupList(menuItems, GameScreen.screenWidth /2, centerY, rows, 0, 0, 2, 1, (byte)2, true, true);

            if (rows == 3)
                break;

            if (activeMenu.getListHeight() <= areaHeight)
                break;

            rows = 3;
        }

        settingsChanged=false;
    }

    private void showMainMenuList()
    {
        menuItems = null;
        int size=5;

        if(this.moreGamesUrl!=null)
        {
            // Five fixed entries, plus one each for More Games (a URL) and for Continue (a save).
            size++;
        }
        if(saveAvailable)
            size++;

        menuItems=new String[size];

        menuItems[0]=strings[53];
        mainMenuPlayItem=0;

        byte index=1;
        // Later indexes shift by one when the extra entry is present. mainMenuContinueItem, and
        // mainMenuMoreGamesItem below, match no row while their entry is left out.
        mainMenuContinueItem = mainMenuMoreGamesItem = -1;
        if(saveAvailable)
        {
            menuItems[1] = strings[54];
            mainMenuContinueItem=1;
            index=2;
        }

        menuItems[index] = strings[49];
        mainMenuSettingsItem=index;

        index++;
        menuItems[index] = strings[50];
        mainMenuHelpItem=index;

        index++;
        if(this.moreGamesUrl!=null)
        {
            menuItems[index] = strings[57];
            mainMenuMoreGamesItem=index;
            index++;
        }

        menuItems[index] = strings[56];
        mainMenuAboutItem=index;
        index++;

        menuItems[index] = "QUIT";
        mainMenuQuitItem=index;

        // size held the item count until here; it is reset to five as the row count for fitting.
        size = 5;
        int areaHeight=GameScreen.screenHeight-softKeyImages[0].getHeight() - (this.backgroundTileTop.getHeight() + this.backgroundTileTop.getHeight() * 78 / 100 - 20);
        int centerY=GameScreen.screenHeight-softKeyImages[0].getHeight() - areaHeight/2;

        while(true)
        {
            this.activeMenu.setupList(menuItems, GameScreen.screenWidth /2, centerY, size, 0, 0, 2, 0, (byte)2, true, false);

            if (size == 3)
                break;

            if (activeMenu.getListHeight() <= areaHeight)
                break;

            // Row count drops 5 then 3 and stops at 3 even if the list still overflows.
            size-=2;
        }
    }

    private void showDifficultyMenu()
    {
        setTitle(this.strings[24]);
        menuItems = null;

        menuItems = new String[5];
        menuItems[0]=strings[113];
        menuItems[1]=strings[114];
        menuItems[2]=strings[115];
        menuItems[3]=strings[116];
        menuItems[4]=strings[117];

        int rows = 5;
        int areaHeight=GameScreen.screenHeight-softKeyImages[0].getHeight() - (this.backgroundTileTop.getHeight() + this.backgroundTileTop.getHeight() * 78 / 100 - 20);
        int centerY=GameScreen.screenHeight-softKeyImages[0].getHeight() - areaHeight/2;

        while(true)
        {
            this.activeMenu.setupList(menuItems, GameScreen.screenWidth /2, centerY, rows, 0, 0, 2, 1, (byte)2, true,false);

            if (rows == 1)
                break;

            if (activeMenu.getListHeight() <= areaHeight)
                break;

            // Row count drops 5, 3, 1 until the list fits.
            rows -= 2;
        }

        // Below progress 4 the fifth item (Genius) is disabled after building.
        if (this.progress < 4)
            this.activeMenu.disableItem(4);
    }

    private void showSaveSlots()
    {
        setTitle("");

        switch(targetScreen)
        {
            case 6:
                setTitle(this.strings[26]);
                break;
            case 7:
                setTitle(this.strings[25]);
                break;
        }

        menuItems=null;
        menuItems=new String[this.cachedSlots.length];

        byte selection=-1;

        for(int i=0;i<this.cachedSlots.length;i++)
        {
            byte slot[]=null;
            byte day=0;
            byte month=0;
            byte year=0;
            if(this.cachedSlots[i]!=null)
            {
                day = (slot = this.cachedSlots[i])[3];
                month = slot[4];
                year = slot[5];
                // Id 6 preselects the first filled slot, id 7 the first empty one.
                if (selection == -1 && targetScreen == 6)
                    selection = (byte)i;

                // If the last slot is filled and nothing has been chosen, the first slot is
                // selected. Otherwise -1 reaches setSelectedIndex when no slot matches.
                if(i==this.cachedSlots.length-1 && selection==-1)
                    selection=0;
            }
            else
            {
                if(selection==-1 && targetScreen == 7)
                    selection=(byte)i;
            }

            String str=strings[40];

            // slot[2] is stored offset by -128, so -128 shows as slot 1. Bytes 3, 4 and 5 are
            // shown with 5 zero-padded. Status 5 uses strings[44], the others strings[113 +
            // status].
            if(this.cachedSlots[i]!=null)
                str=strings[42]+" "+(slot[2]+128+1)+": "+day+"/"+month+"/"+(year<10?"0":"")+year+" "+(slot[1]==5? "("+this.strings[44]+")" : "("+this.strings[112+(slot[1]+1)]+")");

            menuItems[i]=str;
        }

        // A -1 here is reset to 0 before the list is built.
        if (helpEighthItem == -1)
            helpEighthItem = 0;

        int rows = 5;
        int areaHeight = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - (this.backgroundTileTop.getHeight() + this.backgroundTileTop.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - areaHeight / 2;

        while(true)
        {
            this.activeMenu.setupList(menuItems, GameScreen.screenWidth /2, centerY, rows, 0, 0, 2, 1, (byte)2, true, true);

            if (rows == 1)
                break;

            if (activeMenu.getListHeight() <= areaHeight)
                break;

            rows -= 2;

        }
        this.activeMenu.setSelectedIndex(selection);
    }

    private void showMessageBox()
    {
        setTitle(subtitleText);

        String labels[]=new String[]{this.stringTable[0][4], this.stringTable[0][5]};

        this.activeMenu.setupList(labels, GameScreen.screenWidth /2, GameScreen.screenHeight / 2, 2, 0, 0, 2, 0, (byte)2, true,false);
        this.activeMenu.setCenterY(GameScreen.screenHeight-softKeyImages[0].getHeight() - this.activeMenu.getListHeight()/2);

        if(this.dialog==null)
            this.dialog=new ThemedTextList(this.canvas, this.font,(byte)1);

        // The text box fills the space above the list, with a 14 px gap.
        int areaHeight=GameScreen.screenHeight-softKeyImages[0].getHeight() - 14 - this.activeMenu.getListHeight() - (this.backgroundTileTop.getHeight() + this.backgroundTileMiddle.getHeight() * 78 / 100 - 20);
        int centerY=GameScreen.screenHeight-softKeyImages[0].getHeight() - 14 - this.activeMenu.getListHeight() - areaHeight/2;
        this.dialog.setText(bodyText,GameScreen.screenWidth /2, centerY,GameScreen.screenWidth *88/100, areaHeight, 1, 2, true);

        // Give the text box room for at least three lines
        if(ThemedTextList.getLinesVisible()< 3)
        {
            // Minimum height is both frame images plus three text lines of char height + 2.
            int boxHeight=this.dialog.topImage.getHeight()+this.dialog.bottomImage.getHeight() + 3 * (BitmapFont.getCharHeight(1)+2);
            int boxCenterY=GameScreen.screenHeight-softKeyImages[0].getHeight() - 14 - this.activeMenu.getListHeight() - boxHeight/2;
            this.dialog.setText(bodyText,GameScreen.screenWidth /2, boxCenterY,GameScreen.screenWidth *88/100, boxHeight, 1, 2, true);
        }

        if(defaultOption==-1)
            activeMenu.setSelectedIndex((byte)0);
        else
            activeMenu.setSelectedIndex(defaultOption);

        // Cleared so the next message box starts on item 0 unless a style is set again.
        defaultOption=-1;
    }

    private void showPlayMenu()
    {
        // This local shadows the static menuItems, which is left unchanged.
        String menuItems[]=new String[]
                {
                        strings[43],
                        strings[55],
                        strings[44],
                };

        this.setTitle(strings[27]);

        int rows = 5;
        int areaHeight = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - (this.backgroundTileTop.getHeight() + this.backgroundTileTop.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - this.softKeyImages[0].getHeight() - areaHeight / 2;

        while(true)
        {
            this.activeMenu.setupList(menuItems, GameScreen.screenWidth /2, centerY, rows, 0, 0, 2, 1, (byte)2, true, false);

            if (rows == 1)
                break;

            if (activeMenu.getListHeight() <= areaHeight)
                break;

            rows -= 2;
        }
        this.activeMenu.setSelectedIndex((byte)0);
    }
}
