import com.synorex.midp.BitmapFont;
import com.synorex.midp.CapcomMIDlet;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import javax.microedition.lcdui.Image;

public class PuzzleScreen implements GameHandler {
    private static boolean initialized;
    private boolean ready;
    private CapcomMIDlet midlet;
    private GameScreen canvas;
    private BitmapFont font;
    private Image buttonImage;
    private Image bannerImage2;
    private Image[] buttonImages;
    private Image arrowUp;
    private Image arrow;
    private Image gridBackground;
    private Image lineHorizontalNormal;
    private Image lineVerticalNormal;
    private Image lineHorizontalBold;
    private Image lineVerticalBold;
    private Image[] writeIcons;
    private Image arrowImage;
    private Image[] arrowImages;
    private Image gridImperfection;
    private Image puzzleSelector;
    private Image heart;
    private Image cellEmpty;
    private Image cellDone;
    private Image alternateSlotImage;
    private Image cornerBottom;
    private Image boardBackground;
    private Image boardOverlay;
    private Image timerFrame;
    private Image bannerImage;
    private String[] strings;
    public static byte difficulty;
    private int messageLeft;
    public static byte screenState;
    private static byte mode;
    private static byte cheatItem7;
    private ThemedTextList dialog;
    private byte[] edgeCounts;
    private byte[][][] arrowClues;
    private boolean compact;
    private boolean canScroll;
    private byte step;
    private byte gridSize;
    private short[][][] cellData;
    private byte[][] board;
    private byte[] cornerMarks;
    private byte[] centerMarks;
    private int cursorX;
    private int cursorY;
    private int currentIndex;
    private byte difficulty2;
    private short bitOffset;
    private int gridPixelSize;
    private int cellSize;
    private int[][] candidateOffsets;
    private int boardX;
    private int boardY;
    private long accumulatedTime;
    private long startTime;
    private byte historyLimit;
    private byte[][] history;
    private byte currentLevel;
    private boolean dragging;
    private int buttonSpacing;
    private byte firstSlotIndex;
    private int cursorPos;
    private static byte currentPuzzle;
    private byte[][] cachedSlots;
    private boolean dataPending;
    private int columnCount;
    private int rowCount;
    private int gridAreaHeight;
    private int gridX;
    private int gridY;
    private int gapX;
    private int gapY;
    private int cellIndex;
    private int firstCell;
    private byte[] cellFlags;
    private long[][] puzzleTimes;
    private int dialogHeight;
    private int dialogY;
    private byte animFrame2;
    private boolean flagOne;
    private boolean confirmed;
    private boolean blinkHidden;
    private boolean flagFour;
    private long elapsedTime2;
    private byte animationState;
    private int messageId;
    private byte attempts;

    // Runs the remaining loading steps, from the current step up to step 16.
    private void loadPuzzle(boolean skipLoad) {
        // Each pass runs one step and then advances, so a caller can set step to resume partway.
        // Steps 9 and 14 to 16 do nothing. With skipLoad true, only the layout steps 4, 13 and the
        // mode 2 part of 8 take effect, and everything else keeps the values from the last full
        // load.
        while (step <= 16) {
            switch (step) {
                case 1:
                    // Restores a saved slot. Layout: [0] grid size, [1] difficulty, [2] puzzle
                    // number as a signed byte offset by 128, [9..11] hours, minutes and seconds.
                    // From [12] come the cell values, then the corner marks, then the center
                    // marks. dataPending is cleared first so the restore happens once.
                    if (dataPending && !skipLoad) {
                        dataPending = false;
                        byte[] slot = cachedSlots[currentPuzzle];
                        difficulty2 = slot[1];
                        if (slot[1] == 5) {
                            mode = 1;
                            // A stored byte of -128 gives puzzle 0 and 127 gives 255.
                            cursorPos = slot[2] + 128;
                            setPuzzle(slot[2] + 128, slot[1]);
                        } else {
                            mode = 0;
                            setPuzzle(slot[2] + 128, slot[1]);
                        }
                        board = new byte[gridSize][gridSize];
                        cornerMarks = new byte[gridSize * gridSize];
                        centerMarks = new byte[gridSize * gridSize];
                        // The product is cast to byte, so it holds only while slot[0] squared is
                        // at most 127. For example, 11 gives 121, but 12 gives 144, which wraps
                        // negative and the loop never runs.
                        byte cellCount = (byte) (slot[0] * slot[0]);
                        for (int i = 0; i < cellCount; i++) {
                            // The board is indexed [x][y], with x = i % gridSize and y = i /
                            // gridSize. This assumes gridSize from setPuzzle equals slot[0].
                            board[i % gridSize][i / gridSize] = slot[i + 12];
                            cornerMarks[i] = slot[cellCount + 12 + i];
                            // For a 6x6 grid, cells are at 12..47, corner marks at 48..83 and
                            // center marks at 84..119.
                            centerMarks[i] = slot[12 + (cellCount << 1) + i];
                        }
                        // Example: 1 h 2 min 3 s gives 3,723,000 ms. Byte inputs keep this within
                        // int range.
                        accumulatedTime = slot[9] * 60 * 60 * 1000 + slot[10] * 60 * 1000 + slot[11] * 1000;
                        // This leaves the switch, so the fresh-start branch below is skipped, but
                        // step still advances.
                        break;
                    }
                    // A fresh start picks the puzzle by mode. Mode 1 uses cursorPos with
                    // difficulty 5, and mode 2 always uses puzzle 0 with difficulty 6. All marks
                    // and time start at zero.
                    if (!skipLoad) {
                        switch (mode) {
                            case 0:
                                setPuzzle(currentIndex, difficulty2);
                                break;
                            case 1:
                                setPuzzle(cursorPos, (byte) 5);
                                break;
                            case 2:
                                setPuzzle(0, (byte) 6);
                                break;
                        }
                        board = new byte[gridSize][gridSize];
                        cornerMarks = new byte[gridSize * gridSize];
                        centerMarks = new byte[gridSize * gridSize];
                        accumulatedTime = 0L;
                    }
                    break;
                case 2:
                    if (!skipLoad) {
                        // Gives names like "6x6", so a line image must exist for every grid size
                        // used.
                        String suffix = new StringBuffer().append(gridSize).append("x").append(gridSize).toString();
                        lineHorizontalNormal = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/grid/line_horizontal_").append(suffix).append("_normal.png").toString());
                        lineVerticalNormal = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/grid/line_vertical_").append(suffix).append("_normal.png").toString());
                        lineHorizontalBold = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/grid/line_horizontal_").append(suffix).append("_bold.png").toString());
                        lineVerticalBold = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/grid/line_vertical_").append(suffix).append("_bold.png").toString());
                    }
                    break;
                case 3:
                    if (!skipLoad) {
                        if (difficulty == 1) {
                            gridImperfection = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                    .append("/grid/grid_imperfection.png").toString());
                        } else {
                            gridImperfection = null;
                        }
                        if (difficulty == 0) {
                            arrowImages = new Image[8];
                            arrowImages[0] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                    .append("/grid/01_up.png").toString());
                            arrowImages[1] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                    .append("/grid/02_up.png").toString());
                            arrowImages[2] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                    .append("/grid/01_down.png").toString());
                            arrowImages[3] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                    .append("/grid/02_down.png").toString());
                            arrowImages[4] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                    .append("/grid/01_left.png").toString());
                            arrowImages[5] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                    .append("/grid/02_left.png").toString());
                            arrowImages[6] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                    .append("/grid/01_right.png").toString());
                            arrowImages[7] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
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
                        candidateOffsets[0] = new int[]{cellSize / 4, cellSize - ((BitmapFont.getCharHeight(2) << 1) + 1)};
                        candidateOffsets[1] = new int[]{cellSize / 4 << 1, cellSize - ((BitmapFont.getCharHeight(2) << 1) + 1)};
                        candidateOffsets[2] = new int[]{cellSize / 4 * 3, cellSize - ((BitmapFont.getCharHeight(2) << 1) + 1)};
                        candidateOffsets[3] = new int[]{cellSize / 4, cellSize - BitmapFont.getCharHeight(2)};
                        candidateOffsets[4] = new int[]{cellSize / 4 << 1, cellSize - BitmapFont.getCharHeight(2)};
                        candidateOffsets[5] = new int[]{cellSize / 4 * 3, cellSize - BitmapFont.getCharHeight(2)};
                    }
                    break;
                case 6:
                    if (!skipLoad) {
                        cursorX = 0;
                        cursorY = 0;
                        currentLevel = 0;
                        dragging = false;
                        firstSlotIndex = 0;
                    }
                    break;
                case 7:
                    if (!skipLoad) {
                        // Layout: 0..2 hold the write icon in normal, green and red. Digit i uses
                        // 3i..3i+2 in the same order, and the last entry is erase. For gridSize 6
                        // the length is 22 and erase is at 21.
                        writeIcons = new Image[(1 + gridSize) * 3 + 1];
                        buttonSpacing = 0;
                        writeIcons[0] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty).append("/icon_write.png")
                                .toString());
                        writeIcons[1] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/icon_write_green.png").toString());
                        writeIcons[2] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/icon_write_red.png").toString());
                        // Each icon adds its width less 3, so neighbouring buttons overlap by 3 px
                        // in the total width.
                        buttonSpacing += writeIcons[0].getWidth() - 3;
                        for (int i = 1; i <= gridSize; i++) {
                            // The name is "icon_0" plus the digit, so this gives icon_01 to
                            // icon_09 only while gridSize is at most 9.
                            writeIcons[i * 3] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty).append("/icon_0")
                                    .append(i).append(".png").toString());
                            writeIcons[i * 3 + 1] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                    .append("/icon_0").append(i).append("_green.png").toString());
                            writeIcons[i * 3 + 2] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                    .append("/icon_0").append(i).append("_red.png").toString());
                            buttonSpacing += writeIcons[i * 3].getWidth() - 3;
                        }
                        writeIcons[writeIcons.length - 1] = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/icon_erase.png").toString());
                        buttonSpacing += writeIcons[writeIcons.length - 1].getWidth() - 3;
                        arrowImage = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty).append("/selector.png")
                                .toString());
                    }
                    break;
                case 8:
                    // The shared background is loaded once and kept across later loads.
                    if (gridBackground == null && !skipLoad) {
                        gridBackground = GameScreen.loadImage("/grid_background.png");
                    }
                    if (mode == 2) {
                        bannerImage = GameScreen.loadImage("/photo01.png");
                        // The dialog fills the space between the banner, plus a 3% screen margin,
                        // and the bottom button row, plus 14 px. This needs buttonImages and
                        // dialog to exist already.
                        dialogHeight = GameScreen.screenHeight - buttonImages[0].getHeight() - 14
                                - (GameScreen.screenHeight * 3 / 100 + bannerImage.getHeight());
                        dialogY = GameScreen.screenHeight - buttonImages[0].getHeight() - 14 - dialogHeight / 2;
                        messageId = 119;
                        dialog.setText(strings[119], GameScreen.screenWidth / 2, dialogY, GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2,
                                false);
                        animFrame2 = 0;
                        elapsedTime2 = 0L;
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
                        startTime = System.currentTimeMillis();
                        playSound(difficulty + 3, 1);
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
                        attempts = 3;
                        animFrame2 = 0;
                        flagOne = false;
                        confirmed = false;
                        blinkHidden = false;
                        flagFour = false;
                        elapsedTime2 = 0L;
                        animationState = 0;
                    }
                    break;
                case 13:
                    // The compact layout is used when the board's bottom edge would reach into the
                    // two rows of write icons and scrolling is off. It is never reset here, so it
                    // stays true once set.
                    if (boardY + gridPixelSize + lineHorizontalBold.getHeight() > GameScreen.screenHeight - writeIcons[0].getHeight() - writeIcons[0].getHeight() && !canScroll) {
                        compact = true;
                    }
                    break;
                default:
                    break;
            }
            step++;
        }
    }

    /**
     * This advances step past 16 without doing any work, so any step loop that checks it ends at
     * once.
     */
    private void completeLoad() {
        while (step <= 16) {
            step++;
        }
    }

    /**
     * This behaves the same as completeLoad: it only moves step past the end.
     */
    private void skipSteps() {
        while (step <= 16) {
            step++;
        }
    }

    private void loadGridLayout(boolean skipLoad) {
        while (step <= 16) {
            switch (step) {
                case 1:
                    setMessage(strings[16]);
                    if (!skipLoad) {
                        puzzleSelector = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty).append("/selector.png")
                                .toString());
                    }
                    break;
                case 2:
                    if (!skipLoad) {
                        heart = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/icon_puzzle_to_do.png").toString());
                        cellEmpty = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/icon_puzzle_completed.png").toString());
                        cellDone = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/icon_puzzle_in_progress.png").toString());
                    }
                    break;
                case 3:
                    if (!skipLoad) {
                        alternateSlotImage = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/icon_puzzle_locked.png").toString());
                    }
                    break;
                case 4:
                    if (!skipLoad) {
                        cornerBottom = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty)
                                .append("/icon_puzzle_number.png").toString());
                        boardBackground = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty).append("/icon_timer.png")
                                .toString());
                        boardOverlay = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty).append("/number_frame.png")
                                .toString());
                        timerFrame = GameScreen.loadImage(new StringBuffer("/Theme_").append(difficulty).append("/timer_frame.png")
                                .toString());
                    }
                    break;
                case 5:
                    // The list area is the screen less the bottom buttons, the top button plus 78%
                    // of it again, and the up arrow.
                    gridAreaHeight = GameScreen.screenHeight - buttonImages[0].getHeight() - (buttonImage.getHeight() + buttonImage.getHeight() * 78 / 100)
                            - arrowUp.getHeight();
                    // This step runs even with skipLoad true, so heart, buttonImage, bannerImage2
                    // and arrow must already be loaded. Example: screen 240 and heart 40 wide give
                    // gapX 5 and 5 columns, so gridX is (240 - 220) / 2 = 10.
                    gapX = heart.getWidth() / 8;
                    gapY = heart.getHeight() / 12;
                    columnCount = GameScreen.screenWidth / (heart.getWidth() + gapX);
                    rowCount = gridAreaHeight / (heart.getHeight() + gapY);
                    currentIndex = 0;
                    cellIndex = 0;
                    firstCell = 0;
                    int height = arrow.getHeight();
                    gridX = (GameScreen.screenWidth - (columnCount * heart.getWidth() + gapX * (columnCount - 1))) / 2;
                    gridY = buttonImage.getHeight() + bannerImage2.getHeight() * 78 / 100 + height
                            + (gridAreaHeight - (rowCount * heart.getHeight() + gapY * (rowCount - 1))) / 2;
                    break;
                case 6:
                    if (!skipLoad) {
                        loadRecord((byte) 3);
                        // This finds the first puzzle whose bit in cellFlags is clear and selects
                        // it. The page moves down one row whenever that puzzle would fall past the
                        // visible count. For example, with 5 columns and 3 rows, i = 15 moves
                        // firstCell to 5.
                        for (int i = 0; i < bitOffset; i++) {
                            if (i - firstCell >= columnCount * rowCount) {
                                firstCell += columnCount;
                            }
                            // The mask is applied before the shift, so the sign of the stored byte
                            // does not matter.
                            if ((cellFlags[i / 8] & 1 << i % 8) >> i % 8 == 0) {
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
                            currentPuzzle = (byte) i;
                            if (cachedSlots[i] != null && cachedSlots[i][1] == difficulty2) {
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
            step++;
        }
    }

    private void loadSavedPuzzles() {
        while (step <= 16) {
            switch (step) {
                case 1:
                    loadRecord((byte) 2);
                    for (int i = 0; i < 5; i++) {
                        currentPuzzle = (byte) i;
                    }
                    showSaveSlots();
                    // After the slots are shown, the first one is selected.
                    currentPuzzle = 0;
                    break;
                default:
                    break;
            }
            step++;
        }
    }
}
