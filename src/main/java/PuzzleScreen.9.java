import javax.microedition.lcdui.Image;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;

public class PuzzleScreen implements GameHandler {
	private static boolean initialized = false;
	private Image backgroundImage;
	private Image[] bottomBarImages;
	private Image cursorImage;
	private Image frameImage;
	private Image[] toolButtonImages;
	private Image pauseImage;
	private Image markerImage;
	private String[] strings;
	private int animationFrame;
	private int sceneFrame;
	private int blinkCounter;
	private static int keyLeft;
	private static int keyRight;
	private static int keyUp;
	private static int keyDown;
	private static int keyFire;
	private static int keyMode;
	private static int keyErase;
	private static int keySoftLeft;
	private static int keyMenu;
	private static int[] numberKeys;
	private int messageStyle;
	public static byte scene;
	private static byte gameMode;
	private static byte nextScene;
	private static byte nextTransition;
	private MessageWindow messageWindow;
	private boolean verticalToolbar;
	private byte gridSize;
	private short[][][] boardAnimation;
	private byte[][] board;
	private byte[] candidateMarks;
	private byte[] excludedMarks;
	private int cursorX;
	private int cursorY;
	private int puzzleIndex;
	private byte selectedPage;
	private byte[] solution;
	private short packOffset;
	private boolean solved;
	private int cellSize;
	private int boardX;
	private int boardY;
	private long elapsedTime;
	private long lastTime;
	private byte[][] savedData;
	private boolean toolbarActive;
	private byte toolbarIndex;
	private int toolbarWidth;
	private byte inputMode;
	private byte[] cellMarks;
	private byte inputDelay;
	private int selectedPuzzle;
	private boolean errorShown;
	private boolean hadEmptyCell;
	private long errorShownTime;
	private byte[] clearedFlags;
	private byte[] bestTimes;
	private boolean touchPending;
	private int touchX;
	private int touchY;
	private byte toolbarAnimation;
	private int messageHeight;
	private int messageY;
	private byte tutorialStep;
	private boolean showingInputDemo;
	private boolean showingAnimationDemo;
	private boolean showingToolbarDemo;
	private boolean showingWrongEntry;
	private long tutorialTimer;
	private byte tutorialHintStep;
	private int messageId;
	private byte hintType;
	private long hintStartTime;
	private byte[] hintCells;
	private byte hintCell;
	private boolean hintActive;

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
			messageWindow.open(strings[65], GameScreen.width / 2, GameScreen.height / 2, GameScreen.width * 88 / 100,
					GameScreen.height * 30 / 100, 1, 2, false);
		}
		if (errorShown) {
			if (System.currentTimeMillis() - errorShownTime < 3000L) {
				messageWindow.update();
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
					if (blinkCounter % 12 < 4) {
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
		if (gameMode == 2) {
			PuzzleScreen screen = this;
			boolean allowInput = false;
			boolean confirmed = false;
			screen.messageWindow.update();
			screen.messageWindow.advance(screen.messageStyle);
			boolean continueUpdate;
			// A nonzero tutorialHintStep means a wrong-cell hint is on screen; it blocks the
			// tutorial for 7 seconds, and only zero or nonzero matters.
			if (screen.tutorialHintStep != 0) {
				screen.tutorialTimer += System.currentTimeMillis() - screen.lastTime;
				screen.lastTime = System.currentTimeMillis();
				if (screen.tutorialTimer >= 7000L) {
					screen.tutorialHintStep = 0;
					screen.tutorialTimer = 0L;
				}
				continueUpdate = false;
			} else {
				// Steps 10, 12 and 18 wait for a board entry, so confirm keys are ignored there;
				// the menu key is also blocked in step 19.
				if (screen.tutorialStep != 10 && screen.tutorialStep != 12 && screen.tutorialStep != 18
						&& (screen.isKeyPressed(keyFire) || screen.isKeyPressed(keySoftLeft) || screen.messageWindow.wasTouched())) {
					confirmed = true;
				}
				if (screen.tutorialStep != 10 && screen.tutorialStep != 12 && screen.tutorialStep != 18
						&& screen.tutorialStep != 19 && screen.isKeyPressed(keyMenu)) {
					screen.stopSound();
					nextScene = 21;
					nextTransition = 5;
					screen.changeScene((byte) 3, false);
				}
				switch (screen.tutorialStep) {
					case 0:
						if (confirmed) {
							screen.tutorialStep++;
							screen.messageId = 120;
							screen.messageWindow.open(screen.strings[120], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 1:
						if (confirmed) {
							screen.tutorialStep++;
							screen.messageId = 121;
							screen.messageWindow.open(screen.strings[121], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 2:
						if (confirmed) {
							screen.tutorialStep++;
							screen.showingInputDemo = true;
							screen.lastTime = System.currentTimeMillis();
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 3:
						screen.tutorialTimer += System.currentTimeMillis() - screen.lastTime;
						screen.lastTime = System.currentTimeMillis();
						if (screen.tutorialTimer >= 6000L) {
							screen.tutorialStep++;
							screen.showingInputDemo = false;
							screen.tutorialTimer = 0L;
							screen.messageId = 122;
							screen.messageWindow.open(screen.strings[122], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) -1, (byte) 3);
						break;
					case 4:
						if (confirmed) {
							screen.tutorialStep++;
							screen.showingAnimationDemo = true;
							screen.lastTime = System.currentTimeMillis();
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 5:
						screen.tutorialTimer += System.currentTimeMillis() - screen.lastTime;
						screen.lastTime = System.currentTimeMillis();
						// One second per entry of boardAnimation; three entries run 3000 ms.
						if (screen.tutorialTimer >= screen.boardAnimation.length * 1000) {
							screen.tutorialStep++;
							screen.showingAnimationDemo = false;
							screen.tutorialTimer = 0L;
							screen.messageId = 123;
							screen.messageWindow.open(screen.strings[123], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) -1, (byte) 3);
						break;
					case 6:
						if (confirmed) {
							screen.tutorialStep++;
							screen.messageId = 124;
							screen.messageWindow.open(screen.strings[124], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 7:
						if (confirmed) {
							screen.tutorialStep++;
							screen.showingToolbarDemo = true;
							screen.lastTime = System.currentTimeMillis();
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 8:
						screen.tutorialTimer += System.currentTimeMillis() - screen.lastTime;
						screen.lastTime = System.currentTimeMillis();
						if (screen.tutorialTimer >= 4000L) {
							// After the toolbar demo the tutorial goes to 20, 21, 22 and back to
							// 9.
							screen.tutorialStep = 20;
							screen.showingToolbarDemo = false;
							screen.tutorialTimer = 0L;
							screen.messageId = 133;
							screen.messageWindow.open(screen.strings[133], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) -1, (byte) 3);
						break;
					case 9:
						if (confirmed) {
							screen.tutorialStep++;
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 10:
						// Step 10 expects value 1 in column 0, row 2. A wrong 2 or 3 stays visible
						// for 3 seconds with input blocked, then is cleared.
						if (screen.board[0][2] == 1) {
							screen.tutorialStep++;
							screen.messageId = 126;
							screen.messageWindow.open(screen.strings[126], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						} else if ((screen.board[0][2] == 2 || screen.board[0][2] == 3) && !screen.showingWrongEntry) {
							screen.showingWrongEntry = true;
							screen.lastTime = System.currentTimeMillis();
							screen.tutorialTimer = 0L;
						}
						if (screen.showingWrongEntry) {
							screen.tutorialTimer += System.currentTimeMillis() - screen.lastTime;
							screen.lastTime = System.currentTimeMillis();
							if (screen.tutorialTimer >= 3000L) {
								screen.showingWrongEntry = false;
								screen.board[0][2] = 0;
							}
							allowInput = false;
						} else {
							allowInput = true;
						}
						screen.setSoftKeys((byte) -1, (byte) 3);
						break;
					case 11:
						if (confirmed) {
							screen.tutorialStep++;
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 12:
						if (screen.board[0][0] == 1) {
							screen.tutorialStep++;
							screen.messageId = 128;
							screen.messageWindow.open(screen.strings[128], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						} else if (screen.board[0][0] == 2 && screen.board[1][0] == 2
								|| screen.board[0][0] == 3 && screen.board[1][0] == 3) {
							screen.tutorialStep += 3;
							screen.messageId = 129;
							screen.messageWindow.open(screen.strings[129], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						} else if (screen.board[0][0] != 0 && screen.board[1][0] != 0
								&& screen.board[0][0] + screen.board[1][0] != 3) {
							screen.tutorialStep += 4;
							screen.messageId = 130;
							screen.messageWindow.open(screen.strings[130], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						} else if (screen.board[0][0] == 2 && screen.board[1][0] == 1) {
							screen.tutorialStep += 5;
							screen.messageId = 127;
							screen.messageWindow.open(screen.strings[127], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) -1, (byte) 3);
						allowInput = true;
						break;
					case 13:
						if (confirmed) {
							screen.tutorialStep++;
							screen.showingWrongEntry = true;
							screen.lastTime = System.currentTimeMillis();
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 14:
						screen.tutorialTimer += System.currentTimeMillis() - screen.lastTime;
						screen.lastTime = System.currentTimeMillis();
						if (screen.tutorialTimer >= 4000L) {
							// Step 14 is entered only from 13, 15 and 16, so subtracting 2 always
							// returns to step 12.
							screen.tutorialStep -= 2;
							screen.showingWrongEntry = false;
							screen.tutorialTimer = 0L;
							if (screen.board[0][0] == 1) {
								screen.board[0][0] = 0;
							}
							// A pair of 2s keeps its first cell; every other outcome clears both
							// cells.
							if (screen.board[0][0] == 2 && screen.board[1][0] == 2) {
								screen.board[1][0] = 0;
							} else {
								screen.board[0][0] = 0;
								screen.board[1][0] = 0;
							}
						}
						screen.setSoftKeys((byte) -1, (byte) 3);
						break;
					case 15:
						if (confirmed) {
							screen.tutorialStep = 14;
							screen.showingWrongEntry = true;
							screen.lastTime = System.currentTimeMillis();
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 16:
						if (confirmed) {
							screen.tutorialStep = 14;
							screen.showingWrongEntry = true;
							screen.lastTime = System.currentTimeMillis();
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 17:
						if (confirmed) {
							// The board is copied into savedData[0] before free play in step 18.
							screen.savedData[0] = screen.copyBoard();
							screen.tutorialStep++;
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 18:
						screen.setSoftKeys((byte) -1, (byte) 3);
						allowInput = true;
						break;
					case 19:
						if (confirmed) {
							screen.stopSound();
							nextScene = 16;
							nextTransition = 5;
							screen.changeScene((byte) 3, false);
						}
						screen.setSoftKeys((byte) 1, (byte) -1);
						break;
					case 20:
						if (confirmed) {
							screen.tutorialStep++;
							screen.messageId = 134;
							screen.messageWindow.open(screen.strings[134], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 21:
						if (confirmed) {
							screen.tutorialStep++;
							screen.messageId = 135;
							screen.messageWindow.open(screen.strings[135], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 22:
						if (confirmed) {
							screen.tutorialStep = 9;
							screen.messageId = 125;
							screen.messageWindow.open(screen.strings[125], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
						break;
					case 23:
						if (confirmed) {
							screen.tutorialStep = 9;
							screen.messageId = 125;
							screen.messageWindow.open(screen.strings[125], GameScreen.width / 2, screen.messageY,
									GameScreen.width * 88 / 100, screen.messageHeight, 1, 2, false);
						}
						screen.setSoftKeys((byte) 1, (byte) 3);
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
		if (isKeyPressed(keyRight)) {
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
		if (isKeyPressed(keyLeft)) {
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
		if (isKeyPressed(keyDown)) {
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
		if (isKeyPressed(keyUp)) {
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
			if (isKeyPressed(keyFire)) {
				if (toolbarActive) {
					// first toolbar entry switches the input mode, the last one erases
					if (toolbarIndex == 0) {
						inputMode++;
						if (inputMode > 2) {
							inputMode = 0;
						}
						// The tutorial's entry steps keep the input mode at 0.
						if (gameMode == 2 && (tutorialStep == 10 || tutorialStep == 12)) {
							inputMode = 0;
						}
					} else if (toolbarIndex == gridSize + 2 - 1) {
						eraseCell();
					} else {
						inputValue((int) toolbarIndex);
					}
				} else {
					if (gameMode == 2) {
						if (tutorialStep == 10) {
							// In step 10 the toolbar opens only on column 0, row 2, in step 12
							// only on a cell whose getCursorCellState() is 0; otherwise a hint
							// message is shown.
							if (cursorX == 0 && cursorY == 2) {
								toolbarActive = true;
								blinkCounter = 0;
								toolbarAnimation = 0;
								inputDelay = 12;
							} else {
								lastTime = System.currentTimeMillis();
								tutorialHintStep = 10;
								messageId = 138;
								messageWindow.open(strings[138], GameScreen.width / 2, GameScreen.height / 2,
										GameScreen.width * 88 / 100, messageHeight, 1, 2, false);
							}
						}
						if (tutorialStep == 12) {
							if (getCursorCellState() == 0) {
								toolbarActive = true;
								blinkCounter = 0;
								toolbarAnimation = 0;
								inputDelay = 12;
							} else {
								lastTime = System.currentTimeMillis();
								tutorialHintStep = 12;
								messageId = 139;
								messageWindow.open(strings[139], GameScreen.width / 2, GameScreen.height / 2,
										GameScreen.width * 88 / 100, messageHeight, 1, 2, false);
							}
						}
						// Before step 18, fire never opens the toolbar outside these checks.
						if (tutorialStep < 18) {
							break fireKey;
						}
					}
					toolbarActive = true;
					blinkCounter = 0;
					toolbarAnimation = 0;
					inputDelay = 12;
				}
			}
		}
		isKeyPressed(keySoftLeft);
		if (isKeyPressed(keyMenu)) {
			stopSound();
			nextScene = 21;
			nextTransition = 5;
			changeScene((byte) 3, false);
		}
		int keyIndex = 0;
		// Only the lowest numbered key pressed is handled per frame. Key 8 also calls onKeyEight
		// even when it enters a value.
		while (keyIndex < 10) {
			if (!isKeyPressed(numberKeys[keyIndex])) {
				keyIndex++;
				continue;
			}
			if (keyIndex <= gridSize && keyIndex > 0) {
				inputValue(keyIndex);
			} else if (keyIndex == 0) {
				onKeyZero();
			}
			if (keyIndex == 8) {
				onKeyEight();
			}
			break;
		}
		if (isKeyPressed(keyMode)) {
			inputMode++;
			if (inputMode > 2) {
				inputMode = 0;
			}
			if (gameMode == 2 && tutorialStep == 10) {
				inputMode = 0;
			}
		}
		if (isKeyPressed(keyErase)) {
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
			for (int button = 0; button < toolButtonImages.length; button++) {
				// Buttons are drawn 3 pixels narrower than their image, centred above the bottom
				// bar.
				int buttonSize = toolButtonImages[0].getWidth() - 3;
				if (button == 0) {
					if (touchX >= GameScreen.width / 2 - toolbarWidth / 2 + button * buttonSize
							&& touchX < GameScreen.width / 2 - toolbarWidth / 2 + button * buttonSize + buttonSize
							&& touchY >= GameScreen.height - bottomBarImages[0].getHeight() - buttonSize
							&& touchY < GameScreen.height - bottomBarImages[0].getHeight()) {
						inputMode++;
						if (inputMode > 2) {
							inputMode = 0;
						}
						if (gameMode == 2 && tutorialStep == 10) {
							inputMode = 0;
						}
					}
				} else if (button == gridSize + 2 - 1) {
					if (touchX >= GameScreen.width / 2 - toolbarWidth / 2 + button * buttonSize
							&& touchX < GameScreen.width / 2 - toolbarWidth / 2 + button * buttonSize + buttonSize
							&& touchY >= GameScreen.height - bottomBarImages[0].getHeight() - buttonSize
							&& touchY < GameScreen.height - bottomBarImages[0].getHeight()) {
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
						refreshBoard();
					}
				} else if (touchX >= GameScreen.width / 2 - toolbarWidth / 2 + button * buttonSize
						&& touchX < GameScreen.width / 2 - toolbarWidth / 2 + button * buttonSize + buttonSize
						&& touchY >= GameScreen.height - bottomBarImages[0].getHeight() - buttonSize
						&& touchY < GameScreen.height - bottomBarImages[0].getHeight() && button <= gridSize && button > 0) {
					inputValue(button);
				}
			}
			touchPending = false;
		}
		// marks of the cell under the cursor: 1 = candidate, 2 = excluded
		for (int value = 0; value < gridSize; value++) {
			// Each value is one bit in the mark bytes; a candidate bit wins over an excluded bit.
			if ((candidateMarks[cursorY * gridSize + cursorX] & 1 << value) != 0) {
				cellMarks[value] = 1;
			} else if ((excludedMarks[cursorY * gridSize + cursorX] & 1 << value) != 0) {
				cellMarks[value] = 2;
			} else {
				cellMarks[value] = 0;
			}
		}
		// Early returns leave lastTime unchanged, so time spent under the error message or a hint
		// is still added here on the next frame that gets this far.
		elapsedTime += System.currentTimeMillis() - lastTime;
		lastTime = System.currentTimeMillis();
		if (solved) {
			// Tutorial completion moves to step 19 and returns before any record is loaded or
			// saved.
			if (gameMode == 2) {
				stopSound();
				tutorialStep++;
				messageId = 131;
				messageWindow.open(strings[131], GameScreen.width / 2, messageY, GameScreen.width * 88 / 100, messageHeight, 1, 2, false);
				return;
			}
			nextScene = 15;
			nextTransition = 5;
			stopSound();
			switch (gameMode) {
				case 0:
					loadRecord((byte) 3);
					// One bit per puzzle: puzzle 13 sets bit 5 of byte 1. The record is loaded
					// first so other cleared flags are kept when it is saved.
					clearedFlags[puzzleIndex / 8] |= 1 << puzzleIndex % 8;
					saveRecord((byte) 3);
					break;
				case 1:
					selectedPage = (byte) (selectedPuzzle / 4);
					loadRecord((byte) 3);
					// Mode 1 numbers puzzles as packOffset plus the position on a four-puzzle
					// page; the flag bit is that number's bit in the bitset.
					clearedFlags[(packOffset + selectedPuzzle % 4) / 8] |= 1 << (packOffset + selectedPuzzle % 4) % 8;
					saveRecord((byte) 3);
					break;
				default:
					break;
			}
			loadRecord((byte) 4);
			long bestTime = 0L;
			switch (gameMode) {
				case 0:
					// Best times take three bytes per puzzle (hours, minutes, seconds); 1, 2, 3
					// gives 3723000 ms. A stored 0:00:00 reads as no record, so any finish
					// replaces it.
					bestTime = bestTimes[puzzleIndex * 3] * 60 * 60 * 1000 + bestTimes[1 + puzzleIndex * 3] * 60 * 1000
							+ bestTimes[2 + puzzleIndex * 3] * 1000;
					break;
				case 1:
					// puzzleIndex is overwritten with the pack-based number, so the best time
					// below goes to the same slot as the cleared flag.
					puzzleIndex = packOffset + selectedPuzzle % 4;
					bestTime = bestTimes[puzzleIndex * 3] * 60 * 60 * 1000 + bestTimes[1 + puzzleIndex * 3] * 60 * 1000
							+ bestTimes[2 + puzzleIndex * 3] * 1000;
					break;
				default:
					break;
			}
			byte hours = (byte) (int) (elapsedTime / 1000L / 60L / 60L);
			byte minutes = (byte) (int) (elapsedTime / 1000L / 60L % 60L);
			byte seconds = (byte) (int) (elapsedTime / 1000L % 60L);
			// Only hours are capped, so times past 99 hours are stored as 99 hours plus the true
			// minutes and seconds.
			if (hours > 99) {
				hours = 99;
			}
			boolean noBestTime = bestTime == 0L;
			// The stored record has whole-second resolution, while elapsedTime keeps its
			// milliseconds.
			if (elapsedTime < bestTime || noBestTime) {
				bestTimes[puzzleIndex * 3] = hours;
				bestTimes[1 + puzzleIndex * 3] = minutes;
				bestTimes[2 + puzzleIndex * 3] = seconds;
				saveRecord((byte) 4);
			}
			changeScene((byte) 3, false);
		}
	}
}
