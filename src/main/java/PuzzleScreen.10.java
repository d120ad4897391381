import com.synorex.midp.BitmapFont;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import com.synorex.midp.Sprite;
import javax.microedition.lcdui.Image;

// ------------------------------------------------------------------------
// ----------------------------------------------------------------- PUZZLE SCREEN
// ------------------------------------------------------------------------

public class PuzzleScreen implements GameHandler
{
	private static boolean			initialised					= false;
	private boolean					loaded						= false;
	private byte					loadStep;
	private GameScreen				canvas;
	private BitmapFont				font;
	private Image					buttonImage;
	private Image					bannerImage2;
	private Image[]					imageOverlays;
	private Image					arrowUp;
	private Image					arrow;
	private Image					extraImage;
	private Image					overlayImage;
	private Image					cellEmpty;
	private Image					bannerImage;
	private String[]				strings;
	private String[][]				textPages;
	private byte					soundSetting;
	private byte[]					levelData;
	private byte[]					levelFlags;
	public static byte				difficulty;
	private byte					levelCount;
	private int						frameCount;
	private int						cursorIndex;
	private static int				keyLeft;
	private static int				keyRight;
	private static int				keyLeft2;
	private static int				keyDown;
	private static int				keyFire;
	private static int				keyAction;
	private static int				keyBack2;
	private static int				cheatKey;
	private int						elapsedTime;
	public static byte				screenState;
	private static byte				mode;
	private static byte				animationId;
	private static byte				animationSpeed;
	private Sprite					activeMenu;
	// Main menu entries
	private static byte				actionNone;
	private static byte				actionResume;
	private static byte				actionRetry;
	private static byte				actionHint;
	private static byte				actionSolve;
	private static byte				actionSkip;
	private static byte				actionQuit;
	private static byte				lastMode;
	private ThemedTextList			dialog;
	private int						bottomY;
	private byte					gridSize;
	private short[][][]				cellData;
	private byte[][]				board;
	private int						currentIndex;
	private byte					difficulty2;
	private byte[]					solution;
	/**
	 * Number of main grid cells. cellFlags holds one completion bit per cell from bit 0, and the
	 * extra puzzles' bits start at this offset.
	 */
	private short					bitOffset;
	private int						cellSize;
	private int						boardX;
	private int						boardY;
	private long					startTime;
	private byte					progress;
	private int						cursorPos;
	private boolean					redraw;
	private static byte				currentPuzzle;
	private boolean					dataPending;
	private boolean					hintShown;
	private int						columnCount;
	private int						rowCount;
	private int						gridX;
	private int						gridY;
	private int						gapX;
	private int						gapY;
	private int						cellIndex;
	private int						firstCell;
	private int						hiddenAbove;
	private int						downArrowTimer;
	/**
	 * Bit n lives in byte n / 8 at position n % 8.
	 */
	private byte[]					cellFlags;
	private long[][]				puzzleTimes;
	private boolean					touchPending;
	private int						touchX;
	private int						touchY;
	private String[]				cellLabels;
	private byte					menuCursor;
	private static boolean			extraAllowed;
	private boolean					gridFits;
	private String					titleText;
	private String					subtitleText;
	private String					fileName;
	private byte					firstLockedIndex;
	private int						listX;
	private int						listY;
	private byte					highlightLimit;
	private byte					scrollOffset;
	private byte					visibleRows;
	private int						listGap;
	private byte					attempts;
	private byte					markerMode;
	private long					hintTime;
	private byte[]					candidateCells;
	private byte					chosenCell;
	private boolean					animating;

	/**
	 * Replaces every occurrence by replacing the first match and recursing on the result. "a-b-c"
	 * with "-" to "+" gives "a+b-c", then "a+b+c". With a non-empty source, toReplace must not be
	 * empty, since ca2[0] is read on the first character.
	 */
	private String					replaceAll(String source, String toReplace,String replaceWith) {
		
			char ca1[] = source.toCharArray(), ca2[] = toReplace.toCharArray(), ca3[] = replaceWith.toCharArray();
			int index = -1;
			int index2 = 0;
			for (int i = 0; i < ca1.length; i++) {
				if (ca1[i] == ca2[index2]) {
					if (index == -1) {
						index = i;
					}
					if (index2 == ca2.length - 1) {
						// Replace the first full match, then carry on with the rest
						return replaceAll(source.substring(0, index)
								+ replaceWith + source.substring(index + index2 + 1, source.length()), toReplace,
								replaceWith);
					} else {
						index2++;
					}
				} else {
					index = -1;
					index2 = 0;
				}
			}
			return source;
		}
	/**
	 * Confirms the choice in the mode-select dialog. mode picks the transition, and mode 1 also
	 * raises progress once all four extra puzzles of the level are done.
	 */
	private void updateModeSelect() {
		dialog.update();
        dialog.keyPressed(elapsedTime);
        
		// The || short-circuits, so when keyFire is consumed the keyAction flag stays set for a
		// later frame.
		if ((consumeKeyFlag(keyFire)|| consumeKeyFlag(keyAction))) {
			switch (mode) {
			case 0:
				animationId = 20;
				animationSpeed = 15;
				queueAction((byte) 3, true);
				break;
			case 1:
				boolean yes = true;
				// cursorPos / 4 is the level of the extra puzzle. Rounding down to a multiple of
				// four returns to that level's first entry, so 13 becomes 12.
				if (progress > cursorPos / 4) {
					cursorPos = cursorPos - cursorPos % 4;
					animationId = 24;
					animationSpeed = 15;
					queueAction((byte) 3, true);
				} else {
					// All four extra puzzles of this level must be completed
					for (byte i = 0; i < 4; i++) {
						// Reads bit (bitOffset + i) of cellFlags as 0 or 1, because the extra
						// puzzles' completion bits follow the main grid's. With bitOffset 40 and i
						// 2, that is byte 5, bit 2.
						if (((cellFlags[(bitOffset + i) / 8] & (1 << ((bitOffset + i) % 8))) >> ((bitOffset + i) % 8)) != 1) {
							yes = false;
							break;
						}
					}
					if (yes) {
						// Progress is capped at 5 and only saved when it changes.
						if (progress < 5) {
							progress++;
							saveRecord((byte) 3);
						}
						animationId = 25;
						animationSpeed = 15;
						queueAction((byte) 3, false);
					} else {
						cursorPos = cursorPos - cursorPos % 4;
						animationId = 24;
						animationSpeed = 15;
						queueAction((byte) 3, true);
					}
				}
				break;
			case 2:
				animationId = 16;
				animationSpeed = 15;
				queueAction((byte) 3, true);
				break;
			}
			reset();
		}
	}
	private void showToggleMessage(byte item) {
		// Wraps soundSetting into 0..1, so 2 becomes 0 and -1 becomes 1. The sample only plays
		// when sound is on.
		if (soundSetting > 1)
			soundSetting = 0;
		if (soundSetting < 0)
			soundSetting = 1;
		((ListScreen) activeMenu).setMessage(strings[35]
				+ " " + (soundSetting > 0 ? strings[33] : (strings[34])), item);
		hintShown = true;
		if (soundSetting > 0) {
			playSound(6, 1);
		}
	}
	
	/**
	 * In mode 0, drives either the Sprite menu (gridFits) or a cursor over cellLabels with touch
	 * on board cells. In mode 1, it waits for the dialog to be dismissed.
	 */
	private void updateMainMenu() {
		switch (mode) {
		case 0:
			if (gridFits) {
				if (activeMenu != null) {
					activeMenu.update();
					activeMenu.update(elapsedTime);
				}
				if (activeMenu.isDirty()) {
					stopSound();
					if (activeMenu.getState() == actionSkip) {
						animationId = 11;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (activeMenu.getState() == actionSolve) {
						animationId = 12;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (activeMenu.getState() == actionHint) {
						animationId = 10;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (activeMenu.getState() == actionRetry) {
						animationId = 9;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (activeMenu.getState() == actionResume) {
						animationId = 6;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (activeMenu.getState() == actionNone) {
						animationId = 16;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					
					} else if (activeMenu.getState() == actionQuit) {
						stopSound();
						titleText = strings[0];
						subtitleText = strings[10];
						animationId = 14;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					}
				}
			} else {
				// Skip entries that are not available
				if (consumeKeyFlag(keyLeft2)){
					// Only one unavailable entry is skipped per press, then the cursor wraps at
					// either end.
					menuCursor--;
					if (menuCursor == actionResume && !extraAllowed)
						menuCursor--;
					else if (menuCursor == actionSolve && fileName == null)
						menuCursor--;
					if (menuCursor < 0)
						menuCursor = (byte) (cellLabels.length - 1);
				}
				if (consumeKeyFlag(keyDown)) {
					menuCursor++;
					if (menuCursor == actionResume && !extraAllowed)
						menuCursor++;
					else if (menuCursor == actionSolve && fileName == null)
						menuCursor++;
					if (menuCursor >= cellLabels.length)
						menuCursor = 0;
				}
				if (touchPending) {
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
								if (i == actionResume && !extraAllowed)
									;
								else if (i == actionSolve && fileName == null)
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
				if (consumeKeyFlag(keyAction) || consumeKeyFlag(keyFire)) {
					stopSound();
					if (menuCursor == actionNone) {
						animationId = 16;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (menuCursor == actionResume) {
						animationId = 6;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (menuCursor == actionRetry) {
						animationId = 9;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (menuCursor == actionHint) {
						animationId = 10;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (menuCursor == actionSolve) {
						animationId = 12;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (menuCursor == actionSkip) {
						animationId = 11;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					} else if (menuCursor == actionQuit) {
						stopSound();
						titleText = strings[0];
						subtitleText = strings[10];
						animationId = 14;
						animationSpeed = 4;
						queueAction((byte) 3, false);
					}
				}
			}
			// Drops a pending cheat key press so it does not linger into later frames.
			consumeKeyFlag(cheatKey);
			if (consumeKeyFlag(keyBack2)) {
				stopSound();
				titleText = strings[0];
				subtitleText = strings[10];
				animationId = 14;
				animationSpeed = 4;
				queueAction((byte) 3, false);
			}
			break;
		case 1:
			stopSound();
			dialog.update();
			dialog.keyPressed(elapsedTime);
			if ((consumeKeyFlag(keyAction) || consumeKeyFlag(keyFire) || consumeKeyFlag(keyBack2))) {
				resetCursor();
				mode = 0;
				playSound(difficulty, 1);
				setPendingState((byte) 0, (byte) 4);

				if (gridFits) {
					showOptionsMenu();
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
    private void updateGameplay() {
		switch (mode) {
		case 1:
			{
				dialog.update();
				dialog.keyPressed(elapsedTime);
				// The locked message stays four seconds and input is ignored until then. After
				// that, mode 0 is restored and the grid is handled in the same frame.
				if (System.currentTimeMillis() - startTime >= 4000l) {
					mode = 0;
					break;
				}
				return;
			}
		}
		if (hiddenAbove > 0)
			hiddenAbove--;
		if (downArrowTimer > 0)
			downArrowTimer--;
		// Navigate main grid
		if (consumeKeyFlag(keyLeft2)) {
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
									* (cellEmpty.getWidth() + gapX);
							int celly = gridY + j
									* (cellEmpty.getHeight() + gapY);
							if (touchX >= cellx
									&& touchX < cellx
											+ cellEmpty.getWidth()
									&& touchY >= celly
									&& touchY < celly
											+ cellEmpty.getHeight()) {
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
						&& touchY >= buttonImage.getHeight() + buttonImage.getHeight()*78/100
						&& touchY < buttonImage.getHeight() + buttonImage.getHeight()*78/100 + arrowUp.getHeight()) {
					if(firstCell -rowCount * columnCount>=0){
					firstCell -= (rowCount * columnCount);
					currentIndex=firstCell;}else{
					firstCell=0;	
					currentIndex=firstCell; 
				}
				}
				// Page down arrow
				if (touchX >= GameScreen.screenWidth / 2 - arrow.getWidth()
						/ 2
						&& touchX < GameScreen.screenWidth / 2 + arrow.getWidth()
								/ 2
						&& touchY >= GameScreen.screenHeight
								- imageOverlays[0].getHeight()
						&& touchY < GameScreen.screenHeight
								- imageOverlays[0].getHeight()
								+ arrow.getHeight()) {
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
		}
		// Scroll one row to keep the cursor visible. The timers mark the arrow for three frames
		// and count down at the top of each update.
		if (currentIndex - firstCell >= columnCount * rowCount) {
			if (downArrowTimer <= 0)
				downArrowTimer = 3;
			firstCell += columnCount;
		}
		if (currentIndex < firstCell) {
			if (hiddenAbove <= 0)
				hiddenAbove = 3;
			firstCell -= columnCount;
			if (firstCell < 0)
				firstCell = 0;
		}
		if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyAction)) {
			// Puzzles past the first ten are locked until enough progress is made
			if (progress <= difficulty2 && (currentIndex > 9)
					&& difficulty2 != 4) {
				String text = strings[106] + " "
						+ strings[112 + difficulty2 + 1] + " "
						+ strings[107];
				dialog.setText(text, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 88
						/ 100, GameScreen.screenHeight * 31 / 100, 1, 2, false);
				mode = 1;
				startTime = System.currentTimeMillis();
			} else {
				byte bestIndex = -1;
				byte completed = (byte) ((cellFlags[currentIndex / 8] & (1 << (currentIndex % 8))) >> (currentIndex % 8));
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
					currentPuzzle = bestIndex;
					dataPending = true;
				}
				mode = 0;
				animationId = 5;
				animationSpeed = 20;

				queueAction((byte) 3, true);
			}
		}
		if (consumeKeyFlag(keyBack2)) {
			animationId = 17;
			animationSpeed = screenState;
			queueAction((byte) 3, false);
		}
	}
	/**
	 * Chooses one of up to four extra puzzles of the current difficulty.
	 */
	private void updateLevelSelect() {
		if (mode == 1) {
			dialog.update();
			dialog.keyPressed(elapsedTime);
		}
		if (consumeKeyFlag(keyLeft2)) {
			if (mode == 0) {
				if (highlightLimit > 0) {
					{
						cursorIndex = 0;
						firstLockedIndex--;
						if (firstLockedIndex < 0) {
							firstLockedIndex = highlightLimit;
							// Wrapping to the last entry scrolls so it sits on the bottom visible
							// row. With highlightLimit 3 and visibleRows 2, the offset becomes 2.
							scrollOffset = (byte) (highlightLimit-(visibleRows-1));
							if (scrollOffset < 0)
								scrollOffset = 0;
						}
						if(firstLockedIndex< scrollOffset){
							scrollOffset=firstLockedIndex;
						}
					}
				}
			}
		}
		if (consumeKeyFlag(keyDown)) {
			if (mode == 0) {
				{
					cursorIndex = 0;
					firstLockedIndex++;
					// This branch has no highlightLimit check, so with a limit of 0 it wraps
					// straight back to 0.
					if (firstLockedIndex > highlightLimit) {
						firstLockedIndex = 0;
						scrollOffset=0;
					}
					if(firstLockedIndex-scrollOffset>visibleRows-1){
						scrollOffset++;
					}
				}
			}
		}
		
		 if (touchPending) {
				{
			int imageWidth =cellEmpty.getWidth();
			int imageHeight= cellEmpty.getHeight()-cellEmpty.getHeight()*12/100;
			// At most four entries are hit-tested. Rows are spaced by 88% of the cell height plus
			// the arrow height.
			for (int i = 0; i <=highlightLimit&& i<4; i++) {
				 if (i < scrollOffset
							|| i >= scrollOffset + visibleRows)
						continue; 

				if (touchX >= listX
						&& touchX < listX + imageWidth
						&&touchY >= listY
								+ (i-scrollOffset)
								* ((imageHeight + arrow.getHeight()))
								+ listGap
						&& touchY < listY
								+ (i-scrollOffset)
								* ((imageHeight + arrow.getHeight()))
								+ listGap + cellEmpty.getHeight()) {
					if (firstLockedIndex != i) {
						firstLockedIndex = (byte) i;
					} else {
						keyPressed(-5);
					}
					break;

				}
			}
				}
			touchPending=false;
		}
		if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyAction)
				|| dialog.takeReachedEnd() && mode == 1) {
			switch (mode) {
			case 0:

				// This is the save ID of an extra puzzle. There are four per difficulty, so
				// difficulty2 2 and entry 3 give 2 * 4 + 3 = 11.
				byte puID = (byte) ((difficulty2 << 2) + firstLockedIndex );
				boolean extraNotPlayed = false;
			
					extraNotPlayed = ((cellFlags[(bitOffset + firstLockedIndex)
							/ 8] & (1 << ((bitOffset + firstLockedIndex) % 8))) >> ((bitOffset + firstLockedIndex) % 8)) != 1;
				boolean found = false;
				byte bestIndex = -1;
				for (int i = 0; i < puzzleTimes.length; i++) {
					if (puzzleTimes[i][0] == puID) {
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
				if (extraNotPlayed && found) { 
						mode = 1;
						currentPuzzle =bestIndex;
						dataPending = true;
						cursorPos += firstLockedIndex;
						animationId = 5;
						animationSpeed = 24;

						queueAction((byte) 3, true);
				} else {
					dataPending = false;
					mode = 1;

					bottomY = 0;
					
					
					bottomY = buttonImage.getHeight()+ bannerImage2.getHeight()*78/100-20+bannerImage.getHeight()*5/100;
					int h=GameScreen.screenHeight-imageOverlays[0].getHeight()-14
							-(buttonImage.getHeight()+ bannerImage2.getHeight()*78/100-20+bannerImage.getHeight() + bannerImage.getHeight() * 10 / 100);
					int y2 = GameScreen.screenHeight -imageOverlays[0].getHeight()-14
							-h/ 2;
					
					String text;
					// The first three entries have their own text per difficulty, so difficulty2 1
					// and entry 2 use strings[145]. The fourth shares one text up to difficulty2 2
					// and another above that.
					if (firstLockedIndex < 3) {
						text = strings[140 + difficulty2 * 3
								+ firstLockedIndex];
					} else if (difficulty2 < 3) {
						text = strings[152];
					} else
						text = strings[153];
					dialog.setText(text, GameScreen.screenWidth / 2, y2, GameScreen.screenWidth * 90
							/ 100, h, 1, 2, false);
					// Short texts get a box sized to two lines
					if (ThemedTextList.getLinesVisible()<2) {
						h= dialog.topImage.getHeight()
								+ dialog.bottomImage.getHeight()
								+ (BitmapFont.getCharHeight(1) + 2)* 2;
					
						y2 = GameScreen.screenHeight -imageOverlays[0].getHeight()-14
						-h/ 2;

					dialog.setText(text, GameScreen.screenWidth / 2, y2, GameScreen.screenWidth * 90
							/ 100, h, 1, 2, true);

					bottomY = y2 - h / 2
							- (bannerImage.getHeight() + bannerImage.getHeight() * 5
									/ 100);
					}

					setPendingState((byte) 1, (byte) -1);
				}
				break;
			case 1:
				mode = 1;
				cursorPos += firstLockedIndex;
				animationId = 5;
				animationSpeed = 24;

				queueAction((byte) 3, true);
				break;
			}
		}
		if (consumeKeyFlag(keyBack2) && mode == 0) {
				animationId = 23;
				animationSpeed = 24;
				queueAction((byte) 3, false);
		} 
	}
	/**
	 * Applies the hint picked from the menu. State 0 picks one cell as chosenCell, and state 1
	 * flags every wrong filled cell.
	 */
	private void applyHint() {
		if (activeMenu != null) {
			activeMenu.update();
			activeMenu.update(elapsedTime);
		
		}
		if (activeMenu != null && activeMenu.isDirty()) {
			boolean willApplyHint = false;
			switch (activeMenu.getState()) {
			case 0:
				willApplyHint = true;
				markerMode = 0;
 
				candidateCells = new byte[0];
				// Mark the cells that form a group of their own
				byte[] hints = new byte[solution.length];
				byte c = 0;
				for (int i = 0; i < cellData.length; i++) {
					if (cellData[i].length == 3) {

						// The board is indexed [x][y], while flat cell i is y * gridSize + x. With
						// gridSize 5, cell 12 is board[2][2].
						hints[cellData[i][2][1] * gridSize + cellData[i][2][0]] = 1;
						c++;
					}
				}
				System.out.println("There are " + c
						+ " single cell groups in this puzzle");
				// Collect the empty or wrong cells
				for (int i = 0; i < solution.length; i++) {
 
					// Cells forming a group of their own are never picked here.
					if (hints[i] != 1)
						if (board[i % gridSize][i / gridSize] == 0
								|| solution[i] != board[i % gridSize][i
										/ gridSize]) {
							byte[] temp = new byte[candidateCells.length + 1];
							System.arraycopy(candidateCells, 0, temp, 0,
									candidateCells.length);
							temp[temp.length - 1] = (byte) i;
							candidateCells = temp;
						}
				}
				// Every other cell is already right, so fall back to the last single-cell-group
				// cell that is still wrong. If there is none, chosenCell keeps its old value.
				if (candidateCells.length == 0) {
					for (int i = 0; i < hints.length; i++) {
						if (hints[i] == 1
								&& solution[i] != board[i % gridSize][i
										/ gridSize]) {
							chosenCell = (byte) i;
						}
					}
				} else {
 
					chosenCell = candidateCells[randomInt(candidateCells.length)];
				
				}
				break;
			case 1:
				markerMode = 1;
				// Here candidateCells is a per-cell flag array of solution.length, not the list of
				// cell indices used when markerMode is 0.
				candidateCells = new byte[solution.length];
				willApplyHint = false;
				// Mark the filled cells that are wrong
				for (int i = 0; i < candidateCells.length; i++) {
						if (board[i % gridSize][i / gridSize] != 0
								&& solution[i] != board[i % gridSize][i
										/ gridSize]) {
							candidateCells[i] = 1;
							willApplyHint = true;
						}
				}
				break;
			}
			System.gc();
			if (willApplyHint == true) {
				// A hint is used up only when it changes something. In state 1 that means at least
				// one wrong filled cell.
				attempts-- ;
				hintTime = System.currentTimeMillis();
				animating = true;
			}
			// The state change and sound happen even when no hint was applied.
			screenState = 5;
			setPendingState((byte) -1, (byte) 3);
			playSound(difficulty+3, 1);
		}
		if(consumeKeyFlag(keyBack2)){

			animationId = 21;
			animationSpeed = 28;
			queueAction((byte) 3, false);
		}
	}
}
