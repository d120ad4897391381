import com.synorex.midp.CapcomMIDlet;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import com.synorex.midp.SoundPlayer;
import com.synorex.midp.Sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game handler for the puzzle screen. Key and touch input are collected as bits in pressedKeys and
 * read back with consumeKeyFlag, and the current menu layout is rebuilt from screenState whenever
 * the screen size changes.
 */
public class PuzzleScreen implements GameHandler {
	
	private static boolean initialized = false;
	
	private boolean ready = false;
	private boolean busy;
	
	private CapcomMIDlet midlet;
	private GameScreen canvas;
	
	private SoundPlayer controller;
	
	private Image backgroundImage1;		// background image
	private Image cursor;
	private Image buttonImage;
	private Image bannerImage2;
	private Image cellTile;
	private Image[] buttonImages;	// Key icons
	
	private Image arrowUp;
	private Image arrow;
	private Image arrowUpHighlighted;
	private Image arrowDownHighlighted;
	
	private Image lineHorizontalNormal;
	private Image lineVerticalNormal;
	private Image lineHorizontalBold;
	private Image lineVerticalBold;
	
	private Image[] writeIcons;
	private Image arrowImage;
	private Image[] arrowImages;	// arrow imgs
	
	private Image gridImperfection;
	private Image heart;
	private Image cellEmpty;
	private Image cellDone;
	private Image alternateSlotImage;
	
	private Image cellLocked;
	private Image cornerBottom;
	private Image boardBackground;
	private Image boardOverlay;
	private Image timerFrame;
	private Image examToDoIcon;
	private Image cornerTop;
	private Image emptyMedal;
	private Image glowL;
	
	private String[] strings;
	
	/**
	 * Each entry is an index into buttonImages, or -1 when that soft key shows no icon. Entry 0 is
	 * the left soft key and entry 1 is the right one.
	 */
	private byte[] cursorBytes;	    // attributes of the key icon keys
	public static byte difficulty;
	private static int keyLeft;
	private static int keyRight;
	private static int keyLeft2;
	private static int keyDown;
	private static int keyFire;
	private static int keyStar;
	private static int keyCancel;
	private static int keyAction;
	private static int keyBack2;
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
	private static int keyBack;
	/**
	 * Bit mask built from the key* flags. keyPressed only ever sets bits, and consumeKeyFlag
	 * clears them.
	 */
	private int pressedKeys;
	
	private int elapsedTime;
	public static byte screenState;
	private static byte mode;
	private static byte animationSpeed;
	
	private Sprite activeMenu;
	private static String[] menuItems;
	
	private ThemedTextList dialog;
	
	/**
	 * Counts through the build steps of the current screen. It is reset to 0 before a layout is
	 * rebuilt.
	 */
	private byte step;
	
	private byte gridSize;
	
	private boolean touchPending;
	private int touchX;
	private int touchY;
	private boolean active2;
	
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
				pressedKeys |= keyLeft2;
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
		this.elapsedTime = code;
		if( code == Canvas.LEFT) {
			pressedKeys |= keyLeft;
		}
		else if( code == -8) {
			pressedKeys |= keyBack;
		}
		else if( code == -99998) {
			pressedKeys |= keyBack;
		}
		else if( code == Canvas.RIGHT) {
			pressedKeys |= keyRight;
		}
		else if( code == Canvas.UP) {
			pressedKeys |= keyLeft2;
		}
		else if( code == Canvas.DOWN) {
			pressedKeys |= keyDown;
		}
		else if( code == -5) {			
			pressedKeys |= keyFire;
		}
		else if( code == -6) {
			pressedKeys |= keyAction;
		}
		else if( code == -7) {
			pressedKeys |= keyBack2;
		}
		else if( code == 42) {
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
		else if( code == Canvas.KEY_STAR) {
			pressedKeys |= keyStar;
		}
		else if( code == Canvas.KEY_POUND) {
			pressedKeys |= keyCancel;
		}
	}
	
	public final void pointerPressed( int x, int y)
	{
		// The soft key icons act as touch areas for the left and right soft keys
		if (cursorBytes[0] != -1 && buttonImages[cursorBytes[0]] != null && x >= 0 && x < (buttonImages[cursorBytes[0]].getWidth() << 1)
				&& y >= (GameScreen.screenHeight - buttonImages[cursorBytes[0]].getHeight()) && y < GameScreen.screenHeight) 
		{
			keyPressed( -6);
			return;
		}
		if (cursorBytes[1] != -1 && buttonImages[cursorBytes[1]] != null && x >= (GameScreen.screenWidth - (buttonImages[cursorBytes[1]].getWidth() << 1))
				&& x < GameScreen.screenWidth && y >= (GameScreen.screenHeight - buttonImages[cursorBytes[1]].getHeight())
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
		if (cursorBytes[0] != -1 && buttonImages[cursorBytes[0]] != null && x >= 0 && x < (buttonImages[cursorBytes[0]].getWidth() << 1))
		{
			buttonImages[cursorBytes[0]].getHeight();
		}
		if (cursorBytes[1] != -1 && buttonImages[cursorBytes[1]] != null && x >= (GameScreen.screenWidth - (buttonImages[cursorBytes[1]].getWidth() << 1))
				&& x < GameScreen.screenWidth)
		{
			buttonImages[cursorBytes[1]].getHeight();
		}
		this.touchPending = false;
	}
	
	public final void sizeChanged( int width, int height)
	{
		GameScreen.setScreenSize(width, height);
		// Layouts are rebuilt only after active2 is set. Before that, activeMenu may not exist
		// yet.
		if( PuzzleScreen.this.active2)
		{
			// The menu state is saved here and restored at the end, so rebuilding the layout does
			// not lose the current selection.
			byte state2 = PuzzleScreen.this.activeMenu.takeState();
			
			// step is reset so each show method rebuilds from its first step.
			PuzzleScreen.this.step = 0;
			
			try
			{
				((ScrollPicker)PuzzleScreen.this.activeMenu).setPosition(GameScreen.screenWidth,GameScreen.screenHeight);
			}
			catch( Exception e )
			{
				System.err.println("Exception thrown");
			}
			
			PuzzleScreen.this.step = 0;
			
			switch( screenState)
			{
			case 4:
				loadGrid();
				setPendingState((byte) 0, (byte) 4);
				break;
			case 6:
			case 7:				
				showSaveSlots();
				break;
				
			case 9:
				showSettingsMenu();
				setPendingState((byte) 0, (byte) 2);
				break;
				
				//Mostrar menu lista correta
			case 10:
			{
				byte offset = 5;
				
				// Worked example: with a screen height of 320, a soft key icon 20 high and
				// buttonImage 40 high, the height is 320-20-(40+31-20)=249. The centre Y is then
				// 320-20-124=176. The 78% is integer-divided, so 40*78/100 gives 31.
				int list_height = GameScreen.screenHeight-buttonImages[0].getHeight()-
					(this.buttonImage.getHeight()+(this.buttonImage.getHeight()*78)/100-20);
				int listYStart =  GameScreen.screenHeight-buttonImages[0].getHeight() - (list_height/2);
				
				// The offset is tried as 5, then 3, then 1 until the list fits list_height. It
				// stops at 1 even if the list still does not fit.
				while(true)
				{
					((ListScreen)(PuzzleScreen.this.activeMenu)).setupList(menuItems,
							GameScreen.screenWidth/2,
							listYStart,
							offset,
							0,
							0,
							2,
							1,
							(byte) 2,
							true,
							false);
					if(offset == 1 || ((ListScreen)(PuzzleScreen.this.activeMenu)).takeReachedEnd() <= list_height)
					{
						break;
					}
					offset = (byte) (offset - 2);
				}
				PuzzleScreen.this.setMessage(PuzzleScreen.this.strings[13]);
				// The dialog sits 14 px higher than the list, and its height comes from
				// bannerImage2 rather than buttonImage.
				list_height = GameScreen.screenHeight-buttonImages[0].getHeight()-14-
					(this.buttonImage.getHeight()+(this.bannerImage2.getHeight()*78)/100-20);
				listYStart =  GameScreen.screenHeight-buttonImages[0].getHeight() - 14 - (list_height/2);
				PuzzleScreen.this.dialog.setLayout(GameScreen.screenWidth/2, listYStart, (GameScreen.screenWidth*90)/100,list_height,1,2,false);
				break;
			}
			case 11:
				showInfoDialog(true);
				break;
			case 12:
				showExitPrompt();
				setPendingState((byte) 0, (byte) 2);
				break;
			case 14:		
				showMessageBox();
				// Animation speeds 0 and 1 get pending state -1. Every other value gets 2.
				if(PuzzleScreen.animationSpeed != 0 && PuzzleScreen.animationSpeed != 1)
				{
					setPendingState( (byte)0, (byte) 2);
					break;
				}
				setPendingState( (byte)0, (byte) -1);
				break;
			case 15:
				showMessage();
				break;
				
			case 16:
				showConfirmMenu();
				PuzzleScreen.this.setPendingState( (byte)1, (byte) 2);
				break;
				
			case 17:
				showHelpMenu();
				setPendingState( (byte)0, (byte) 2);
				break;
				
			case 20:
				loadGridLayout(true);
				setPendingState((byte)0, (byte) 2);
				break;
			case 21:
				buildMainMenu();
				idleZero();
				setPendingState( (byte)0, (byte) 2);
				break;
			case 22:
				showInfoMessage();
				PuzzleScreen.this.setPendingState((byte)1, (byte) -1);
				break;
			case 23:
				buildStageMenu();
				setPendingState( (byte)0, (byte) 2);
				break;		
			case 24:				
				computeScrollLayout();
				setPendingState((byte) 0, (byte) 2);
				break;
			case 25:
				showProgressMessage();
				setPendingState( (byte)1, (byte) -1);
				break;
			case 26:
				showStatsMenu();
				setPendingState( (byte)1, (byte) -1);
				break;
			case 27:
				showHelpMenu2();
				setPendingState( (byte)1, (byte) -1);
				break;
			case 28:
				showOptionsMenu2();
				setPendingState( (byte)0, (byte) 2);
				break;
			default:
				break;
			}
			// Any failure while reloading the puzzle is ignored, so the menu state below is still
			// restored.
			try
			{
				PuzzleScreen.this.loadPuzzle(true);
			}
			catch( Exception e )
			{
			}
			PuzzleScreen.this.activeMenu.setState( state2);
		}
	}
	
	/**
	 * Returns whether flag i was set and clears it. Outside states 47 to 49, asking for keyBack2
	 * also takes and clears keyBack, so in those states either key reads as the right soft key.
	 */
	private boolean consumeKeyFlag( int i)
	{
		boolean encore = (this.pressedKeys & i) != 0;
		this.pressedKeys &= ~i;
		if (i == keyBack2 && screenState != 47 && screenState != 49 && screenState != 48) 
		{
			encore |= (this.pressedKeys & keyBack) != 0;
			this.pressedKeys &= ~keyBack;
		}
		return encore;
	}
	
	/**
	 * Reloads the theme art from /Theme_<difficulty>/. Existing images are released first so old
	 * and new sets are not held in memory together.
	 */
	private void loadThemeImages()
	{
		releaseImages();
		this.buttonImages = null;
		
		this.buttonImages = new Image[5];
		int i = 0;
		int counter = 0;
		// Loads the soft key icons icon_0.png to icon_4.png into buttonImages[0..4].
		for( ; i < this.buttonImages.length; this.buttonImages[i++] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/softkeys/icon_").append( counter++).append( ".png").toString()));
		this.arrowUp = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/arrow_up.png").toString());
		this.arrow = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/arrow_down.png").toString());
		this.arrowUpHighlighted = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/arrow_up_highlighted.png").toString());
		this.arrowDownHighlighted = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/arrow_down_highlighted.png").toString());
		
		GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/background.png").toString());
		
		this.backgroundImage1 = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/background_image01.png").toString());
		this.cursor = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/background_image02.png").toString());
		this.buttonImage = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/background_tile_top.png").toString());
		this.bannerImage2 = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/background_tile_middle.png").toString());
		this.cellTile = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/background_tile_bottom.png").toString());

		// For example, a gridSize of 9 gives "9x9", which is used in the grid line file names.
		String numberOfCellsLine = new StringBuffer().append(gridSize).append("x").append(gridSize).toString();
		
		// The grid line images are replaced only if they are already loaded. A null image stays
		// null here.
		if (this.lineHorizontalNormal != null)
			this.lineHorizontalNormal = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/grid/line_horizontal_").append(numberOfCellsLine).append("_normal.png").toString());
		
		if(this.lineVerticalNormal != null)
			this.lineVerticalNormal = GameScreen.loadImage(new StringBuffer( "/Theme_").append( difficulty).append( "/grid/line_vertical_").append(numberOfCellsLine).append("_normal.png" ).toString());
		
		if (this.lineHorizontalBold != null)
			this.lineHorizontalBold = GameScreen.loadImage(new StringBuffer( "/Theme_").append( difficulty).append( "/grid/line_horizontal_").append(numberOfCellsLine).append("_bold.png" ).toString());
		
		if (this.lineVerticalBold !=null)
			this.lineVerticalBold = GameScreen.loadImage(new StringBuffer( "/Theme_").append( difficulty).append( "/grid/line_vertical_").append(numberOfCellsLine).append("_bold.png" ).toString());

		// The imperfection overlay is used only with difficulty 1, and the arrow set only with
		// difficulty 0. Each is loaded once and kept across reloads.
		if (this.gridImperfection == null && PuzzleScreen.difficulty == 1)
			this.gridImperfection = GameScreen.loadImage(new StringBuffer( "/Theme_").append( difficulty).append( "/grid/grid_imperfection.png" ).toString());
		if(this.arrowImages == null && PuzzleScreen.difficulty == 0)
		{
			this.arrowImages = new Image[8];
			this.arrowImages[0] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/grid/01_up.png").toString());
			this.arrowImages[1] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/grid/02_up.png").toString());
			
			this.arrowImages[2] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/grid/01_down.png").toString());
			this.arrowImages[3] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/grid/02_down.png").toString());
			
			this.arrowImages[4] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/grid/01_left.png").toString());
			this.arrowImages[5] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/grid/02_left.png").toString());
			
			this.arrowImages[6] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/grid/01_right.png").toString());
			this.arrowImages[7] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/grid/02_right.png").toString());
		
		}
		// Like the grid lines, the icons are rebuilt only if an array already exists.
		if (writeIcons != null)
		{
			// write icons (normal, green, red) followed by each number's three icons and the erase icon
			this.writeIcons = new Image[(1 + gridSize) * 3 + 1];
			this.writeIcons[0] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/icon_write.png").toString());
			this.writeIcons[1] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/icon_write_green.png").toString());
			this.writeIcons[2] = GameScreen.loadImage( new StringBuffer( "/Theme_").append( difficulty).append( "/icon_write_red.png").toString());
			counter = 1;
			for (; counter <= gridSize; counter++)
			{
				// The file name is "icon_0" followed by n, so numbers 1 to 9 map to icon_01 to
				// icon_09.
				this.writeIcons[counter*3] = GameScreen.loadImage(new StringBuffer( "/Theme_").append( difficulty).append( "/icon_0").append(counter).append(".png").toString());
				this.writeIcons[counter*3+1] = GameScreen.loadImage(new StringBuffer( "/Theme_").append( difficulty).append( "/icon_0").append(counter).append("_green.png").toString());
				this.writeIcons[counter*3+2] = GameScreen.loadImage(new StringBuffer( "/Theme_").append( difficulty).append( "/icon_0").append(counter).append("_red.png").toString());
			}
			this.writeIcons[writeIcons.length-1] = GameScreen.loadImage(new StringBuffer( "/Theme_").append( difficulty).append( "/icon_erase.png").toString());
		}
		if (arrowImage != null)
			this.arrowImage = GameScreen.loadImage(new StringBuffer( "/Theme_").append( difficulty).append( "/selector.png").toString());
		// Asks the VM to reclaim the released images before they are needed again.
		System.gc();
	}
	
		/**
		 * With show true, this only re-lays out the dialog with its current text, as the resize
		 * path does. Otherwise it runs the build steps from the current step up to 16. Only step 1
		 * does any work, and nothing happens when step is already 16 or more.
		 */
		private void showInfoDialog( boolean show)
		{		
			if (show) {
				int list_height = GameScreen.screenHeight - this.buttonImages[0].getHeight() - 14 - (this.buttonImage.getHeight() + (this.bannerImage2.getHeight() * 78) / 100 - 20);
				int listYStart = GameScreen.screenHeight - this.buttonImages[0].getHeight() - 14 - (list_height / 2);
				// The dialog is moved 5 px below the centre line used in sizeChanged.
				this.dialog.setLayout(GameScreen.screenWidth / 2, listYStart + 5, (GameScreen.screenWidth * 90) / 100, list_height, 1, 2, true);
				return;
			}
			while( this.step < 16)
			{
				switch (this.step)
				{
				case 1:
					{
						this.setMessage( this.strings[15]);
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
						int list_height = GameScreen.screenHeight - this.buttonImages[0].getHeight() - 14 - (this.buttonImage.getHeight() + (this.bannerImage2.getHeight() * 78) / 100 - 20);
						int listYStart = GameScreen.screenHeight - this.buttonImages[0].getHeight() - 14 - (list_height / 2);
						this.dialog.setLayout( txt , GameScreen.screenWidth / 2, listYStart + 5, (GameScreen.screenWidth * 90) / 100, list_height, 1, 2, true);
						break;
					}
				default:
					break;
				}
				this.step = (byte) (this.step + 1);
			}
		}

		
	}
