import com.synorex.midp.BitmapFont;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PuzzleScreen
    implements GameHandler
{
    private Image backgroundImage1;
    private Image buttonImage;
    private Image bannerImage2;
    private Image[] writeIcons;
    private String[] strings;
    private static byte mode;
    private boolean canScroll;
    private byte[][] board;
    private byte[] cornerMarks;
    private byte[] centerMarks;
    private int cursorX;
    private int cursorY;
    private boolean answered;
    private long accumulatedTime;
    private long startTime;
    private byte historyLimit;
    private byte[][] history;
    private byte currentLevel;
    private byte menuCursor2;
    private byte menuCursor;
    private byte animFrame2;
    private boolean confirmed;
    private byte animationState;
    private byte attempts;
    private static boolean initialized = false;
    private boolean ready = false;
    private boolean answersVisible = false;
    private GameScreen canvas;
    private BitmapFont font;
    private Image cursor;
    private Image cellTile;
    private Image[] buttonImages;
    private Image gridBackground;
    private Image lineHorizontalNormal;
    private Image lineVerticalNormal;
    private Image lineHorizontalBold;
    private Image lineVerticalBold;
    private Image arrowImage;
    private Image[] arrowImages;
    private Image gridImperfection;
    public static byte difficulty;
    private byte lastAction;
    private byte lastState;
    private int messageLeft;
    private int messageLeftNarrow;
    private int elapsed;
    private int animFrame;
    public static byte screenState;
    private static byte cheatItem7;
    private byte[][][] arrowClues;
    private byte gridSize;
    private short[][][] cellData;
    private byte firstSlotIndex;
    private int currentIndex;
    private byte difficultyIndex;
    private String[] dataNames;
    private String hintText;
    private byte[] solution;
    private int gridPixelSize;
    private int cellSize;
    private int[][] candidateOffsets;
    private int boardX;
    private int boardY;
    private boolean dragging;
    private int fadeAmount;
    private boolean flagOne;
    private boolean blinkHidden;
    private boolean flagFour;
    private long elapsedTime2;
    private byte markerMode;
    private long hintTime;
    private byte[] candidateCells;
    private byte chosenCell;
    private boolean animating;

    /**
     * Returns the index of the cage to highlight. Entry 0 of a cage holds its total, entry 1 its
     * symbol, and entries from 2 on hold cell x,y pairs. If the cursor lies in no cage, cage 0 is
     * returned.
     */
    private byte findCurrentPath()
    {
        if(screenState == 4)
            return menuCursor;
        // The cage follows elapsed seconds, e.g. 2500 ms gives cage 2.
        if(mode == 2 && confirmed)
            return (byte)(int)(elapsedTime2 / 1000L);
        for(int i = 0; i < cellData.length; i++)
        {
            for(int j = 2; j < cellData[i].length; j++)
                if(cellData[i][j][0] == cursorX && cellData[i][j][1] == cursorY)
                    return (byte)i;

        }

        return 0;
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
            centerMarks[i] = 0;
            cornerMarks[i] = 0;
        }

        // Slot 0 holds the empty board, so undo can always return to the start.
        history = new byte[historyLimit + 1][];
        history[0] = packBoard();
        currentLevel = 0;
        accumulatedTime = 0L;
        startTime = System.currentTimeMillis();
        cursorX = 0;
        cursorY = 0;
        menuCursor2 = 0;
        firstSlotIndex = 0;
        attempts = 3;
        markerMode = 0;
        hintTime = 0L;
        candidateCells = null;
        chosenCell = 0;
        animating = false;
    }

    private void undo()
    {
        // Decrement first; if that passes slot 0, the level is restored and the board is left
        // untouched.
        currentLevel--;
        if(currentLevel >= 0)
        {
            // Snapshot layout: cell values, then corner marks, then centre marks
            byte snapshot[] = history[currentLevel];
            // The count is held in a byte, so gridSize * gridSize must stay at most 127.
            byte cellCount = (byte)(gridSize * gridSize);
            for(int i = 0; i < cellCount; i++)
            {
                board[i % gridSize][i / gridSize] = snapshot[i];
                cornerMarks[i] = snapshot[cellCount + i];
                centerMarks[i] = snapshot[(cellCount << 1) + i];
            }

        } else
        {
            currentLevel = 0;
        }
    }

    private void redo()
    {
        // Redo stops at the end of the array or at the first empty slot. saveState clears every
        // slot after a new move, so making a move discards the redo chain.
        if(currentLevel >= history.length - 1 || history[currentLevel + 1] == null)
        {
            return;
        } else
        {
            currentLevel++;
            byte snapshot[] = history[currentLevel];
            byte cellCount = (byte)(gridSize * gridSize);
            for(int i = 0; i < cellCount; i++)
            {
                board[i % gridSize][i / gridSize] = snapshot[i];
                cornerMarks[i] = snapshot[cellCount + i];
                centerMarks[i] = snapshot[(cellCount << 1) + i];
            }

            return;
        }
    }

    /**
     * History has historyLimit + 1 slots, and slot 0 is the cleared board written by reset. In
     * mode 2, nothing is recorded until animFrame2 reaches 18.
     */
    private void saveState()
    {
        if(mode == 2 && animFrame2 < 18)
            return;
        // When full, every snapshot shifts down one and the oldest is dropped. The new one goes in
        // the last slot, so currentLevel stays at historyLimit.
        if(currentLevel == historyLimit)
        {
            for(int i = 0; i < historyLimit; i++)
            {
                history[i] = null;
                history[i] = history[i + 1];
            }

            history[currentLevel] = null;
            history[currentLevel] = packBoard();
        } else
        {
            currentLevel++;
            history[currentLevel] = null;
            history[currentLevel] = packBoard();
        }
        if(currentLevel < history.length)
        {
            for(int i = currentLevel + 1; i < history.length; i++)
                history[i] = null;

        }
        // Superseded snapshots were dropped above, and a collection is requested to reclaim them.
        System.gc();
    }

    private void drawGrid(Graphics g)
    {
        for(int i = 0; i < gridSize; i++)
        {
            GameScreen.drawImage(g, lineHorizontalBold, boardX + cellSize * i, boardY, 20);
            GameScreen.drawImage(g, lineVerticalBold, boardX, boardY + cellSize * i, 20);
        }

        // In state 4 the grid is one row taller, matching the second gridBackground draw.
        if(screenState == 4)
            GameScreen.drawImage(g, lineVerticalBold, boardX, boardY + cellSize * gridSize, 20);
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
                        drawRightClue(g, cellData[i][j]);
                    boolean drawBelow = true;
                    for(int k = j + 1; k < cellData[i].length; k++)
                        if(cellData[i][j][0] == cellData[i][k][0])
                            drawBelow = false;

                    if(drawBelow)
                        drawBelowClue(g, cellData[i][j]);
                } else
                {
                    drawRightClue(g, cellData[i][j]);
                    drawBelowClue(g, cellData[i][j]);
                }
            }

        }

    }

    private void drawRightClue(Graphics g, short cell[])
    {
        int l = boardX;
        int i1 = boardY;
        int j1 = l + (cellSize * cell[0] + cellSize);
        int k1 = i1 + cellSize * cell[1];
        GameScreen.drawImage(g, lineVerticalBold, j1, k1, 20);
    }

    private void drawBelowClue(Graphics g, short cell[])
    {
        int i = boardX;
        int j = boardY;
        GameScreen.setColor(g, 0);
        int l = i + cellSize * cell[0];
        int i1 = j + (cellSize * cell[1] + cellSize);
        GameScreen.drawImage(g, lineHorizontalBold, l, i1, 20);
    }

    private void drawClues(Graphics g)
    {
        // While blinking, clues are hidden for frames 0..3 of every 8.
        if(blinkHidden && animFrame % 8 < 4)
            return;
        GameScreen.setColor(g, 140);
        int i = boardX;
        int j = boardY;
        int k = 0;
        if(gridSize == 3 || gridSize == 4)
            k = 2;
        for(int l = 0; l < cellData.length; l++)
        {
            if(screenState == 4 && cellData[l][0][0] == 0)
                continue;
            short total = cellData[l][0][0];
            byte symbol = (byte)cellData[l][1][0];
            int i1 = i + cellSize * cellData[l][2][0];
            int j1 = j + cellSize * cellData[l][2][1];
            // The operator symbol is appended only once answered, and only for cages of two or
            // more cells (length above 3).
            font.drawString(g, total + (answered ? cellData[l].length <= 3 ? "" : strings[154 + symbol] : ""), i1 + lineVerticalBold.getWidth() + 1 + k, (j1 + lineHorizontalBold.getHeight()) + 1 + k, cellSize, 4, 2);
        }

    }

    private void paintBoard(Graphics g)
    {
        drawBackground(g, screenState != 4 ? 0 : -20);
        if(gridBackground != null)
            GameScreen.drawImage(g, gridBackground, boardX + gridPixelSize / 2, boardY + gridPixelSize / 2, 3);
        if(gridBackground != null && screenState == 4)
            GameScreen.drawImage(g, gridBackground, boardX + gridPixelSize / 2, boardY + gridPixelSize / 2 + cellSize, 3);
        int i = boardX;
        int j = boardY;
        if(mode == 2 && flagOne)
        {
            // One row per second for the first three seconds, then one column per second
            GameScreen.setColorRgb(g, 244, 239 - (9 * fadeAmount) / 100, 207 - (37 * fadeAmount) / 100);
            // Each 1000 ms window highlights one band of a 3-cell-wide area. Rows come during
            // 0..2999 ms and columns during 3000..5999 ms. After that nothing is highlighted.
            if(elapsedTime2 >= 0L && elapsedTime2 < 1000L)
            {
                GameScreen.fillRect(g, i + 1, j + 1, cellSize * 3, cellSize);
            }
            if(elapsedTime2 >= 1000L && elapsedTime2 < 2000L)
            {
                GameScreen.fillRect(g, i + 1, j + cellSize + 1, cellSize * 3, cellSize);
            }
            if(elapsedTime2 >= 2000L && elapsedTime2 < 3000L)
            {
                GameScreen.fillRect(g, i + 1, j + (cellSize << 1) + 1, cellSize * 3, cellSize);
            }
            if(elapsedTime2 >= 3000L && elapsedTime2 < 4000L)
            {
                GameScreen.fillRect(g, i + 1, j + 1, cellSize, cellSize * 3);
            }
            if(elapsedTime2 >= 4000L && elapsedTime2 < 5000L)
            {
                GameScreen.fillRect(g, i + cellSize + 1, j + 1, cellSize, cellSize * 3);
            }
            if(elapsedTime2 >= 5000L && elapsedTime2 < 6000L)
            {
                GameScreen.fillRect(g, i + (cellSize << 1) + 1, j + 1, cellSize, cellSize * 3);
            }
        } else
        if(animationState != 0 && elapsedTime2 > 4000L)
        {
            if(animFrame % 8 < 4)
            {
                GameScreen.setColor(g, 16362154);
                if(animationState == 10)
                    GameScreen.fillRect(g, i + 0, j + (cellSize << 1), cellSize, cellSize);
                else
                if(animationState == 12)
                    GameScreen.fillRect(g, i + 0, j + 0, cellSize << 1, cellSize);
            }
        } else
        {
            byte path = findCurrentPath();
            GameScreen.setColor(g, 16052175);
            for(int k = 2; k < cellData[path].length; k++)
            {
                if(blinkHidden)
                    continue;
                // While dragging, the cage highlight is skipped entirely.
                if(dragging)
                    break;
                if(screenState == 4)
                    GameScreen.setColorRgb(g, 244, 239 - (9 * fadeAmount) / 100, 207 - (37 * fadeAmount) / 100);
                GameScreen.fillRect(g, i + cellSize * cellData[path][k][0] + 1, j + cellSize * cellData[path][k][1] + 1, cellSize, cellSize);
            }

        }
        GameScreen.setColor(g, 0);
        if(screenState != 4 && !flagOne && !confirmed && !blinkHidden && animationState == 0)
        {
            if(!dragging)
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
                GameScreen.drawImage(g, lineHorizontalNormal, i, j + 1, 20);
                GameScreen.drawImage(g, lineVerticalNormal, i + 1, j, 20);
                if(screenState != 4)
                {
                    GameScreen.setColor(g, 0);
                    if(board[k][l] > 0)
                    {
                        if(flagFour)
                            if(board[0][0] == 1)
                            {
                                if(k == 0 && l == 2 && animFrame % 12 < 4)
                                    GameScreen.setColor(g, 16711680);
                            } else
                            if(animFrame2 == 10)
                            {
                                if(k == 0 && l == 2 && animFrame % 12 < 4)
                                    GameScreen.setColor(g, 16711680);
                            } else
                            if(k == 0 && l == 0 || k == 1 && l == 0)
                                if(animFrame % 12 < 4)
                                    GameScreen.setColor(g, 16711680);
                        if(animating)
                        {
                            if(markerMode == 0)
                            {
                                // candidateCells and chosenCell use the row-major index l *
                                // gridSize + k, the same order as the history snapshots.
                                if(l * gridSize + k == chosenCell)
                                    GameScreen.setColor(g, 16711680);
                            } else
                            if(candidateCells[l * gridSize + k] == 1)
                                if(animFrame % 12 < 4)
                                    GameScreen.setColor(g, 16711680);
                        }
                        String s = "" + board[k][l];
                        font.drawStringAligned(g, s, i, j + heightBeforeContent, cellSize, lineVerticalBold.getHeight() - heightBeforeContent, 1, 0);
                    }
                }
                j += cellSize;
            }

            i += cellSize;
            j = boardY;
        }

        // Marks are drawn only on empty cells. Bit l of a mark byte means digit l + 1, e.g. 0b101
        // shows 1 and 3. A byte holds eight flags. A corner mark takes precedence over a centre
        // mark for the same digit.
        if(screenState != 4)
        {
            for(int k = 0; k < cornerMarks.length; k++)
            {
                if(board[k % gridSize][k / gridSize] != 0)
                    continue;
                for(int l = 0; l < gridSize; l++)
                {
                    int i1 = (boardX + (k % gridSize) * cellSize) + candidateOffsets[l][0];
                    int j1 = (boardY + (k / gridSize) * cellSize) + candidateOffsets[l][1];
                    String s = "" + (l + 1);
                    if((cornerMarks[k] & 1 << l) != 0)
                    {
                        GameScreen.setColor(g, 1735705);
                        font.drawString(g, s, i1, j1, cellSize, 4, 2);
                    } else
                    if((centerMarks[k] & 1 << l) != 0)
                    {
                        GameScreen.setColor(g, 16711680);
                        font.drawString(g, s, i1, j1, cellSize, 4, 2);
                    }
                }

            }

        }
        GameScreen.setColorRgb(g, 0, 0, 0);
        drawGrid(g);
        int mx = boardX;
        int my = boardY;
        if(difficulty == 0 && screenState != 4)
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
                        GameScreen.drawImage(g, arrowImages[0 + arrowClues[k][l][1]], mx + cellSize + arrowClues[k][l][0] * cellSize, my, 36);
                    else
                    if(k == 1)
                        GameScreen.drawImage(g, arrowImages[2 + arrowClues[k][l][1]], mx + cellSize + arrowClues[k][l][0] * cellSize, my + gridSize * cellSize + lineHorizontalBold.getHeight(), 20);
                    else
                    if(k == 2)
                        GameScreen.drawImage(g, arrowImages[4 + arrowClues[k][l][1]], mx + 1, (my + cellSize + arrowClues[k][l][0] * cellSize) - 0 + lineHorizontalBold.getHeight() / 2, 10);
                    else
                    if(k == 3)
                        GameScreen.drawImage(g, arrowImages[6 + arrowClues[k][l][1]], (mx + gridSize * cellSize + lineVerticalBold.getWidth()) - 0, my + cellSize + arrowClues[k][l][0] * cellSize + lineHorizontalBold.getHeight() / 2, 6);
                }

            }

        }
        if(difficulty == 1 && screenState != 4 && gridImperfection != null && !canScroll)
            GameScreen.drawImage(g, gridImperfection, 0 + mx + gridPixelSize / 2 + 2, 0 + my + gridPixelSize / 2 + 2, 3);
        drawClues(g);
        if(!answered)
            font.drawString(g, hintText, boardX + gridPixelSize, (boardY - BitmapFont.getCharHeight(2) * (difficulty != 1 ? 1 : 2)) + 0, GameScreen.screenWidth, 8, 2);
        if(answersVisible)
        {
            GameScreen.setColor(g, 0xff00ff);
            font.drawWrapped(g, "puzzle ID: " + currentIndex + "   difficulty: " + dataNames[difficultyIndex], 2, 2, GameScreen.screenWidth, 1, 1, animFrame, GameScreen.screenWidth / 4, 10);
            GameScreen.setColor(g, 0xff00);
            // The solution is shown for 20 of every 40 frames.
            if(animFrame % 40 < 20)
            {
                for(int k = 0; k < solution.length; k++)
                {
                    int lx = boardX + cellSize * (k % gridSize);
                    int ly = boardY + cellSize * (k / gridSize) - 0;
                    font.drawStringAligned(g, "" + solution[k], lx, ly, cellSize, lineVerticalBold.getHeight(), 1, 0);
                }

            }
        }
    }

    private void drawMessage(Graphics g, String s, boolean forceScroll)
    {
        String s2 = s;
        boolean largeFont = false;
        // Text too wide for the narrow area, or forced scrolling, switches to the scrolling
        // wrapped draw.
        if(forceScroll || font.stringWidth(s2, 0) > elapsed - messageLeftNarrow)
            largeFont = true;
        // Pads with spaces until the text is at least 10 px wider than the scroll area, so a
        // forced scroll always has a gap before it repeats.
        if(forceScroll)
            while(font.stringWidth(s2, 0) < elapsed - messageLeft + 10) 
                s2 += " ";
        // Each message is drawn twice: first 2 px down and right in black as a shadow, then in
        // white on top.
        GameScreen.setColor(g, 0);
        GameScreen.drawImage(g, cursor, GameScreen.screenWidth * 38 / 100, 0, 24);
        String s1 = s2;
        int i = 0;
        int j = 0;
        if(largeFont)
        {
            j = BitmapFont.getCharHeight(0) - BitmapFont.getCharHeight(0) / 2;
            font.drawWrapped(g, s1, messageLeft + 2, j + 2, elapsed - messageLeft, 4, 0, animFrame << 1, (elapsed - messageLeft) / 2, GameScreen.screenWidth * 21 / 100);
        } else
        {
            i = BitmapFont.getCharHeight(0) * 2;
            font.drawStringAligned(g, s1, messageLeftNarrow + 2, 0 + 2, elapsed - messageLeftNarrow, i, 1, 0);
        }
        GameScreen.setColor(g, 0xffffff);
        if(largeFont)
            font.drawWrapped(g, s1, messageLeft, j, elapsed - messageLeft, 4, 0, animFrame << 1, (elapsed - messageLeft) / 2, GameScreen.screenWidth * 21 / 100);
        else
            font.drawStringAligned(g, s1, messageLeftNarrow, 0, elapsed - messageLeftNarrow, i, 1, 0);
        // Resets the clip to the whole screen before the overlay image and later drawing.
        if(largeFont)
            GameScreen.setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.drawImage(g, backgroundImage1, GameScreen.screenWidth * 38 / 100, 0, 24);
    }

    /**
     * Tiles lastAction columns by lastState rows. dy shifts everything vertically; paintBoard
     * passes -20 in state 4.
     */
    private void drawBackground(Graphics g, int dy)
    {
        for(int i = 0; i < lastAction; i++)
        {
            GameScreen.drawImage(g, buttonImage, i * buttonImage.getWidth(), dy + 0, 20);
            GameScreen.drawImage(g, bannerImage2, i * buttonImage.getWidth(), buttonImage.getHeight() + dy, 20);
        }

        for(int j = 0; j < lastState; j++)
        {
            // In state 5 the tiles start at the top of the screen. Otherwise they start below the
            // header and banner row.
            for(int i = 0; i < lastAction; i++)
                if(screenState == 5)
                    GameScreen.drawImage(g, cellTile, i * cellTile.getWidth(), j * cellTile.getHeight() + dy, 20);
                else
                    GameScreen.drawImage(g, cellTile, i * cellTile.getWidth(), buttonImage.getHeight() + bannerImage2.getHeight() + j * cellTile.getHeight() + dy, 20);

        }

    }
}
