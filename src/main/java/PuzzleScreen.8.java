import com.synorex.midp.BitmapFont;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import com.synorex.midp.Sprite;
import javax.microedition.lcdui.Image;

public class PuzzleScreen implements GameHandler {
    private static boolean globalFlag = false;
    private boolean mirrorActive = false;
    private byte manualLevelIndex;
    private GameScreen screen;
    private Image cursorImage;
    private Image flashImage;
    private Image[] numberImages;
    private Image cursorShadow;
    private Image cursorShadow2;
    private Image boardFrame;
    private Image cellBackground;
    private Image cellRed;
    private Image cellGrid;
    private Image boardBackground;
    private Image boardOverlay;
    private Image timerFrame;
    private Image redGlow;
    private Image redGlow2;
    private Image tickCorner1;
    private Image tickCorner2;
    private Image hammerIcon;
    private Image magicMirrorIcon;
    private Image fpFrame;
    private Image fpShell;
    private String[] strings;
    private String[][] strings2d;
    private byte keyCode;
    private byte[] pendingKeyInput;
    public static byte selectedModeType;
    private int menuCounter;
    private byte optionCursor;
    public static byte sharedState;
    private static byte gameMode;
    private static byte targetScreen;
    private static byte targetSubScreen;
    private Sprite sprite;
    private static byte pauseResumeItem;
    private static byte pausePreviousItem;
    private static byte pauseNextItem;
    private static byte pauseHintItem;
    private static byte pauseClearItem;
    private static byte pauseCheckItem;
    private static byte pauseSoundItem;
    private static byte pauseLevelItem;
    private static byte pauseHelpItem;
    private static byte pauseMainMenuItem;
    private static byte helpFirstItem;
    private static byte helpSecondItem;
    private static byte helpThirdItem;
    private static byte helpFourthItem;
    private static byte helpFifthItem;
    private static byte helpSixthItem;
    private static byte helpSeventhItem;
    private static byte helpEighthItem;
    private static byte helpNinthItem;
    private static byte helpTenthItem;
    private static String[] menuItems;
    private ThemedTextList yesnoMenuInput;
    private int listMaxY;
    private byte BoardSize;
    private byte[][] board;
    private byte[] pencilMarks;
    private byte[] crossMarks;
    private int cursorX;
    private int cursorY;
    private byte selectedCategory;
    private boolean showOperators;
    private short unlockBitBase;
    private long messageStartTime;
    private byte[][] puzzles;
    private byte puzzleIndex;
    private boolean numberPadShown;
    private byte numberPadCursor;
    private byte entryMode;
    private byte selectedLevel;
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
    private byte hintsLeft;

    private void buildPauseMenu() {
        setMenuTitle(strings[20]);
        menuItems = null;
        // Nine fixed items (7 + 1 + 1), plus a tenth for the hint when it is offered. The count
        // must match the indexes assigned below, or the last store runs off the array.
        int itemCount = 7;
        itemCount++;
        itemCount++;
        if (gameMode == 0 && selectedCategory == 0) {
            itemCount++;
        }
        (menuItems = new String[itemCount])[0] = strings[48];
        pauseResumeItem = 0;
        menuItems[1] = strings[58];
        pausePreviousItem = 1;
        menuItems[2] = strings[59];
        pauseNextItem = 2;
        int index = 3;
        // Same condition as the count above, so index 3 exists exactly when the hint item is
        // added. Everything after it shifts down by one.
        if (gameMode == 0 && selectedCategory == 0) {
            menuItems[3] = new StringBuffer(String.valueOf(strings[61])).append(" (").append(hintsLeft).append(")").toString();
            pauseHintItem = 3;
            index = 4;
        }
        menuItems[index] = strings[47];
        pauseClearItem = (byte) index;
        byte checkIndex = (byte) (index + 1);
        menuItems[checkIndex] = strings[60];
        pauseCheckItem = checkIndex;
        byte soundIndex = (byte) (checkIndex + 1);
        menuItems[soundIndex] = new StringBuffer(String.valueOf(strings[35])).append(" ").append(keyCode > 0 ? strings[33] : strings[34]).toString();
        pauseSoundItem = soundIndex;
        byte levelIndex = (byte) (soundIndex + 1);
        menuItems[levelIndex] = new StringBuffer(String.valueOf(strings[36])).append(" ").append(strings[37 + selectedModeType]).toString();
        pauseLevelItem = levelIndex;
        byte helpIndex = (byte) (levelIndex + 1);
        menuItems[helpIndex] = strings[51];
        pauseHelpItem = helpIndex;
        byte mainMenuIndex = (byte) (helpIndex + 1);
        menuItems[mainMenuIndex] = "MAIN MENU";
        pauseMainMenuItem = mainMenuIndex;
        byte rows = 5;
        // Area between the header and the bottom bar. The header is the cursor image height plus
        // 78% of it minus 20. Example: screen 320, bar 30, cursor 40 gives a header of 40 + 31 -
        // 20 = 51, an area of 239 and a centre at 320 - 30 - 119 = 171.
        int areaHeight = GameScreen.screenHeight - numberImages[0].getHeight() - (cursorImage.getHeight() + cursorImage.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - numberImages[0].getHeight() - areaHeight / 2;
        // shrink the visible rows until the list fits the area
        while (true) {
            ((ListScreen) sprite).setupList(menuItems, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, true);
            // Rows step 5, then 3. This menu never drops below 3 rows even if the list still
            // overflows the area.
            if (rows == 3 || ((ListScreen) sprite).takeReachedEnd() <= areaHeight) {
                break;
            }
            rows -= 2;
        }
        // There is no previous puzzle at index 0, so Previous is passed to scroll.
        if (puzzleIndex == 0) {
            ((ListScreen) sprite).scroll(pausePreviousItem);
        }
        // The bounds test runs before puzzles[puzzleIndex + 1] is read, so the last puzzle never
        // indexes past the array. Next is also passed to scroll when the following puzzle is null.
        if (puzzleIndex < puzzles.length - 1 && puzzles[puzzleIndex + 1] == null || puzzleIndex == puzzles.length - 1) {
            ((ListScreen) sprite).scroll(pauseNextItem);
        }
        if (gameMode == 2) {
            ((ListScreen) sprite).scroll(pauseCheckItem);
            ((ListScreen) sprite).scroll(pauseClearItem);
        }
        // pauseHintItem is only assigned under this same condition, so it is used here only when
        // it points at the hint item.
        if (gameMode == 0 && selectedCategory == 0 && hintsLeft == 0) {
            ((ListScreen) sprite).scroll(pauseHintItem);
        }
        // Cleared last, after every item and its state is in place.
        menuRebuildPending = false;
    }

    private void buildDifficultyMenu() {
        listMaxY = cursorImage.getHeight() + cursorImage.getHeight() * 78 / 100 - 20;
        setMenuTitle(new StringBuffer(String.valueOf(strings[118])).append(" ").append(strings[108]).append(" ").append(strings[112 + selectedLevel]).toString());
        menuItems = new String[]{strings[113], strings[114], strings[115], strings[116]};
        byte rows = 5;
        int areaHeight = GameScreen.screenHeight - numberImages[0].getHeight() - (cursorImage.getHeight() + cursorImage.getHeight() * 78 / 100 - 20)
                - tickCorner2.getHeight();
        int centerY = GameScreen.screenHeight - numberImages[0].getHeight() - areaHeight / 2;
        while (true) {
            ((ListScreen) sprite).setupList(menuItems, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, false);
            // Unlike the pause menu, this loop can fall to a single row.
            if (rows == 1 || ((ListScreen) sprite).takeReachedEnd() > areaHeight == false) {
                break;
            }
            rows -= 2;
        }
        // Even one row overflows the area. The list is re-centred so its bottom rests on the bar,
        // and listMaxY is moved to just above it.
        if (rows == 1 && ((ListScreen) sprite).takeReachedEnd() > areaHeight) {
            listMaxY = GameScreen.screenHeight - numberImages[0].getHeight() - ((ListScreen) sprite).takeReachedEnd() - tickCorner2.getHeight();
            int newCenterY = GameScreen.screenHeight - numberImages[0].getHeight() - ((ListScreen) sprite).takeReachedEnd() / 2;
            ((ListScreen) sprite).setCenterY(newCenterY);
        }
        // levels above the selected one are disabled
        for (int item = 0; item < menuItems.length; item++) {
            if (selectedLevel < item) {
                ((ListScreen) sprite).scroll(item);
            }
        }
        if (selectedLevel == 0) {
            sprite.setSelected((byte) 0);
            return;
        }
        // Level 0 and levels below 4 select their own item. For higher levels the selection is
        // only moved when that category's bit 3 is clear; otherwise setupList's selection stays.
        if (selectedLevel < 4) {
            sprite.setSelected(selectedLevel);
            return;
        }
        selectedCategory = (byte) (selectedLevel - 1);
        loadCategory((byte) 3);
        // Unlock bits are packed eight per byte. Bit n lives in byte n / 8 at position n % 8.
        // Example: unlockBitBase 10, offset 3 gives byte 1, bit 5. A result of 0 means the bit is
        // clear.
        if ((unlockBits[(unlockBitBase + 3) / 8] & 1 << (unlockBitBase + 3) % 8) >> (unlockBitBase + 3) % 8 == 0) {
            sprite.setSelected((byte) (selectedLevel - 1));
        }
    }

    private void setupPuzzleSelect() {
        menuCounter = 0;
        // Slots come in groups of four, and each group takes its title string after 112. Example:
        // selectedSlot 6 gives strings[114].
        setMenuTitle(new StringBuffer(String.valueOf(strings[112 + selectedSlot / 4 + 1])).append(" ").append(strings[64]).toString());
        gameMode = 0;
        firstOpenSlot = 0;
        // find the first slot whose bit is not yet set
        for (int i = 0; i < 4; i++) {
            scanSlot = (byte) i;
            if ((unlockBits[(unlockBitBase + i) / 8] & 1 << (unlockBitBase + i) % 8) >> (unlockBitBase + i) % 8 == 0) {
                firstOpenSlot = (byte) i;
                break;
            }
        }
        // 8% of the width. Example: 240 << 3 = 1920, and 1920 / 100 = 19.
        listMarginX = (GameScreen.screenWidth << 3) / 100;
        listTop = cursorImage.getHeight() + cursorImage.getHeight() * 78 / 100 - 20;
        listAreaHeight = GameScreen.screenHeight - numberImages[0].getHeight() - (cursorImage.getHeight() + flashImage.getHeight() * 78 / 100 - 20);
        // A row is 88% of the cell background plus the shadow. Example: cell 50 and shadow 4 give
        // 50 - 6 + 4 = 48.
        itemHeight = cellBackground.getHeight() - cellBackground.getHeight() * 12 / 100 + cursorShadow.getHeight();
        visibleItemCount = (byte) (listAreaHeight / itemHeight);
        // All four rows are shown when three full rows plus one unshadowed cell fit. Example: row
        // 48 and cell 50 need an area of at least 194.
        if (itemHeight * 3 + cellBackground.getHeight() <= listAreaHeight) {
            visibleItemCount = 4;
        }
        firstVisibleItem = 0;
        // Scrolls so the first open slot is the bottom visible row. Example: open slot 3 with 2
        // visible rows gives a first visible row of 2.
        if (firstOpenSlot >= visibleItemCount) {
            firstVisibleItem = (byte) (firstOpenSlot - (visibleItemCount - 1));
        }
        if (visibleItemCount >= 4) {
            listPaddingY = 0;
            return;
        }
        // With fewer than four rows, the leftover height is split evenly above and below so the
        // rows sit centred.
        listPaddingY = (listAreaHeight - visibleItemCount * itemHeight) / 2;
    }

    private void buildUnlockMessage() {
        setMenuTitle(strings[21]);
        listMaxY = 0;
        listMaxY = cursorImage.getHeight() + flashImage.getHeight() * 78 / 100 - 20 + tickCorner2.getHeight() * 5 / 100;
        int areaHeight = GameScreen.screenHeight - this.numberImages[0].getHeight() - 14
                - (cursorImage.getHeight() + flashImage.getHeight() * 78 / 100 - 20 + (tickCorner2.getHeight() + tickCorner2.getHeight() * 10 / 100));
        int centerY = GameScreen.screenHeight - this.numberImages[0].getHeight() - 14 - areaHeight / 2;
        int slot = selectedSlot / 4;
        String message = new StringBuffer(String.valueOf(strings[104])).append(" ").append(strings[slot + 100]).append(strings[105])
                .append(strings[108]).append(" ").append(strings[112 + selectedLevel]).toString();
        yesnoMenuInput.setText(message, GameScreen.screenWidth / 2, centerY, GameScreen.screenWidth * 88 / 100, areaHeight, 1, 2, false);
        // If the text box shows fewer than 2 lines, it is rebuilt at a fixed height: top and
        // bottom images plus two 2-pixel-padded lines, resting 14 pixels above the bar. Example:
        // images 10 and 10 with a char height of 12 give 10 + 10 + 28 = 48.
        if (ThemedTextList.getLinesVisible() < 2) {
            int boxHeight = yesnoMenuInput.topImage.getHeight() + yesnoMenuInput.bottomImage.getHeight() + 2 * (BitmapFont.getCharHeight(1) + 2);
            int boxCenterY = GameScreen.screenHeight - this.numberImages[0].getHeight() - 14 - boxHeight / 2;
            yesnoMenuInput.setText(message, GameScreen.screenWidth / 2, boxCenterY, GameScreen.screenWidth * 90 / 100, boxHeight, 1, 2, true);
            // Keeps the title clear of the box: its top, minus the tickCorner2 height and 5% more.
            listMaxY = boxCenterY - boxHeight / 2 - tickCorner2.getHeight() - tickCorner2.getHeight() * 5 / 100;
        }
    }

    private void buildNoticeScreen() {
        setMenuTitle(strings[29]);
        listMaxY = 0;
        listMaxY = cursorImage.getHeight() + flashImage.getHeight() * 78 / 100 - 20 + magicMirrorIcon.getHeight() * 5 / 100;
        int areaHeight = GameScreen.screenHeight - this.numberImages[0].getHeight() - 14
                - (cursorImage.getHeight() + flashImage.getHeight() * 78 / 100 - 20 + (magicMirrorIcon.getHeight() + magicMirrorIcon.getHeight() * 10 / 100));
        int centerY = GameScreen.screenHeight - this.numberImages[0].getHeight() - 14 - areaHeight / 2;
        String message = strings[97];
        yesnoMenuInput.setText(message, GameScreen.screenWidth / 2, centerY, GameScreen.screenWidth * 90 / 100, areaHeight, 1, 2, false);
        // Same two-line fallback as the unlock message, spaced by the mirror icon instead of
        // tickCorner2.
        if (ThemedTextList.getLinesVisible() < 2) {
            int boxHeight = yesnoMenuInput.topImage.getHeight() + yesnoMenuInput.bottomImage.getHeight() + 2 * (BitmapFont.getCharHeight(1) + 2);
            int boxCenterY = GameScreen.screenHeight - this.numberImages[0].getHeight() - 14 - boxHeight / 2;
            yesnoMenuInput.setText(message, GameScreen.screenWidth / 2, boxCenterY, GameScreen.screenWidth * 90 / 100, boxHeight, 1, 2, true);
            listMaxY = boxCenterY - boxHeight / 2 - magicMirrorIcon.getHeight() - magicMirrorIcon.getHeight() * 5 / 100;
        }
    }

    private void buildBrowserPrompt() {
        setMenuTitle(strings[22]);
        gameMode = 0;
        String[] options = {strings2d[0][5], strings2d[0][4]};
        ((ListScreen) sprite).setupList(options, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 2, 0, 0, 2, 0, (byte) 2, true, false);
        ((ListScreen) sprite).setCenterY(GameScreen.screenHeight - numberImages[0].getHeight() - ((ListScreen) sprite).takeReachedEnd() / 2);
        int areaHeight = GameScreen.screenHeight - numberImages[0].getHeight() - 14 - ((ListScreen) sprite).takeReachedEnd()
                - (cursorImage.getHeight() + flashImage.getHeight() * 78 / 100);
        int centerY = GameScreen.screenHeight - numberImages[0].getHeight() - 14 - ((ListScreen) sprite).takeReachedEnd() - areaHeight / 2;
        yesnoMenuInput.setText("Exit game and launch browser?", GameScreen.screenWidth / 2, centerY, GameScreen.screenWidth * 88 / 100, areaHeight, 1,
                2, true);
        // This prompt needs at least three lines, so the fallback box is sized for 3 lines.
        if (ThemedTextList.getLinesVisible() < 3) {
            int boxHeight = yesnoMenuInput.topImage.getHeight() + yesnoMenuInput.bottomImage.getHeight() + 3 * (BitmapFont.getCharHeight(1) + 2);
            int boxCenterY = GameScreen.screenHeight - numberImages[0].getHeight() - 14 - ((ListScreen) sprite).takeReachedEnd() - boxHeight / 2;
            yesnoMenuInput.setText("Exit game and launch browser?", GameScreen.screenWidth / 2, boxCenterY, GameScreen.screenWidth * 88 / 100,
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
        int areaHeight = GameScreen.screenHeight - numberImages[0].getHeight() - (cursorImage.getHeight() + cursorImage.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - numberImages[0].getHeight() - areaHeight / 2;
        while (true) {
            ((ListScreen) sprite).setupList(menuItems, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, false);
            if (rows == 1 || ((ListScreen) sprite).takeReachedEnd() <= areaHeight) {
                break;
            }
            rows -= 2;
        }
        setMenuTitle(strings[13]);
        int textHeight = GameScreen.screenHeight - numberImages[0].getHeight() - 14 - (cursorImage.getHeight() + flashImage.getHeight() * 78 / 100 - 20);
        int textCenterY = GameScreen.screenHeight - numberImages[0].getHeight() - 14 - textHeight / 2;
        // A blank text box is set up here, with the list, to size the help text area.
        yesnoMenuInput.setText(" ", GameScreen.screenWidth / 2, textCenterY, GameScreen.screenWidth * 90 / 100, textHeight, 1, 2, false);
        gameMode = 0;
    }

    private void buildCompletionPrompt() {
        setMenuTitle(strings[30]);
        gameMode = 0;
        // The second option's label depends on whether the level is below 4.
        String[] options = {strings[5], selectedLevel < 4 ? strings[6] : strings[7]};
        ((ListScreen) sprite).setupList(options, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 2, 0, 0, 2, 1, (byte) 2, true, true);
        ((ListScreen) sprite).setCenterY(GameScreen.screenHeight - numberImages[0].getHeight() - ((ListScreen) sprite).takeReachedEnd() / 2);
        int areaHeight = GameScreen.screenHeight - numberImages[0].getHeight() - ((ListScreen) sprite).takeReachedEnd()
                - (cursorImage.getHeight() + flashImage.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - numberImages[0].getHeight() - 14 - ((ListScreen) sprite).takeReachedEnd() - areaHeight / 2;
        yesnoMenuInput.setText(new StringBuffer(String.valueOf(strings[109])).append(" ").append(strings[112 + selectedLevel]).append(" ").append(strings[110])
                .toString(), GameScreen.screenWidth / 2, centerY, GameScreen.screenWidth * 88 / 100, areaHeight, 1, 2, false);
        if (ThemedTextList.getLinesVisible() < 2) {
            int boxHeight = yesnoMenuInput.topImage.getHeight() + yesnoMenuInput.bottomImage.getHeight() + 2 * (BitmapFont.getCharHeight(1) + 2);
            int boxCenterY = GameScreen.screenHeight - numberImages[0].getHeight() - 14 - ((ListScreen) sprite).takeReachedEnd() - boxHeight / 2;
            yesnoMenuInput.setText(new StringBuffer(String.valueOf(strings[109])).append(" ").append(strings[112 + selectedLevel]).append(" ").append(strings[110])
                    .toString(), GameScreen.screenWidth / 2, boxCenterY, GameScreen.screenWidth * 88 / 100, boxHeight, 1, 2, true);
        }
    }

    private void buildModeMenu() {
        String[] options = new String[3];
        for (int i = 0; i < 3; i++) {
            options[i] = strings[i + 37];
        }
        setMenuTitle(strings[18]);
        byte rows = 5;
        int areaHeight = GameScreen.screenHeight - numberImages[0].getHeight() - (cursorImage.getHeight() + cursorImage.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - numberImages[0].getHeight() - areaHeight / 2;
        while (true) {
            ((ListScreen) sprite).setupList(options, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, false);
            if (rows == 1 || ((ListScreen) sprite).takeReachedEnd() <= areaHeight) {
                break;
            }
            rows -= 2;
        }
        sprite.setSelected((byte) 0);
        optionCursor = 0;
    }

    private void buildHintMenu() {
        setMenuTitle(strings[61]);
        String[] options = {strings[62], strings[63]};
        byte rows = 5;
        int areaHeight = GameScreen.screenHeight - numberImages[0].getHeight() - (cursorImage.getHeight() + cursorImage.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - numberImages[0].getHeight() - areaHeight / 2;
        while (true) {
            ((ListScreen) sprite).setupList(options, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, false);
            if (rows == 1 || ((ListScreen) sprite).takeReachedEnd() <= areaHeight) {
                break;
            }
            rows -= 2;
        }
        sprite.setSelected((byte) 0);
    }

    private void buildCheatMenu() {
        setMenuTitle("CHEAT MODE");
        String[] options;
        // Sub-screen 5 gets in-puzzle options, whose labels show the current mirror and operator
        // toggles.
        if (targetSubScreen == 5) {
            options = new String[]{"COMPLETE PUZZLE", mirrorActive ? "HIDE ANSWERS" : "SHOW ANSWERS",
                    showOperators ? "HIDE OPERATORS" : "SHOW OPERATORS"};
        } else {
            options = new String[]{"ULK ACADEMY AMAT", "ULK ACADEMY PROF", "ULK ACADEMY MAS", "UNLOCK FP GENIUS",
                    new StringBuffer("COMPLETE ACADEMY : ").append(manualLevelIndex + 1).toString(), "COMPLETE APP PUZZLES",
                    "COMPLETE AMAT PUZZLES", "COMPLETE PROF PUZZLES", "COMPLETE MAS PUZZLES", "COMPLETE GENIUS PUZZLES",
                    "UNLOCK ALL"};
        }
        byte rows = 5;
        int areaHeight = GameScreen.screenHeight - numberImages[0].getHeight() - (cursorImage.getHeight() + cursorImage.getHeight() * 78 / 100 - 20);
        int centerY = GameScreen.screenHeight - numberImages[0].getHeight() - areaHeight / 2;
        while (true) {
            ((ListScreen) sprite).setupList(options, GameScreen.screenWidth / 2, centerY, rows, 0, 0, 2, 1, (byte) 2, true, true);
            if (rows == 1 || ((ListScreen) sprite).takeReachedEnd() <= areaHeight) {
                break;
            }
            rows -= 2;
        }
        sprite.setSelected((byte) 0);
    }

    private void setPendingKeys(byte first, byte second) {
        // Allocated once on first use and reused after that. Every call overwrites both entries.
        if (pendingKeyInput == null) {
            pendingKeyInput = new byte[2];
        }
        pendingKeyInput[0] = first;
        pendingKeyInput[1] = second;
    }

    private void showNoticeDialog() {
        dialogTitle = strings[23];
        dialogText = strings[3];
        // The target screen and sub-screen are set before changeState(3), so they are in place
        // when the state changes.
        targetScreen = 14;
        targetSubScreen = 0;
        changeState((byte) 3, false);
    }

    private void enterNumber(int number) {
        switch (entryMode) {
            case 0:
                if (gameMode == 2) {
                    // In this mode and variant, only cell (0, 2) accepts a number. Any other cell
                    // shows a timed message and returns before the board, the pad or
                    // onBoardChanged is touched.
                    if (puzzleVariant == 10) {
                        if (cursorX != 0 || cursorY != 2) {
                            messageStartTime = System.currentTimeMillis();
                            messageType = 10;
                            messageStringIndex = 138;
                            yesnoMenuInput.setText(strings[138], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                                    GameScreen.screenWidth * 88 / 100, messageBoxHeight, 1, 2, false);
                            return;
                        }
                    } else if (puzzleVariant == 12 && checkBoard() != 0) {
                        messageStartTime = System.currentTimeMillis();
                        messageType = 12;
                        messageStringIndex = 139;
                        yesnoMenuInput.setText(strings[139], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                                GameScreen.screenWidth * 88 / 100, messageBoxHeight, 1, 2, false);
                        return;
                    }
                }
                // The board is indexed [x][y], while the mark arrays are row-major at y *
                // BoardSize + x. Example: BoardSize 5, x 2, y 1 gives index 7.
                board[cursorX][cursorY] = (byte) number;
                numberPadShown = false;
                numberPadCursor = 0;
                entryMode = 0;
                break;
            case 1:
                {
                    // toggle the pencil mark and drop the same number from the cross marks
                    byte keepMask = 0;
                    // keepMask has a bit for every number except this one. Example: BoardSize 4,
                    // number 2 gives 0b1101 = 13. number must be 1..BoardSize, and one bit per
                    // number means a byte holds at most 8.
                    for (int bit = 0; bit < BoardSize; bit++) {
                        if (number - 1 != bit) {
                            keepMask |= 1 << bit;
                        }
                    }
                    crossMarks[cursorY * BoardSize + cursorX] &= keepMask;
                    pencilMarks[cursorY * BoardSize + cursorX] ^= 1 << number - 1;
                    // Setting a mark removes any placed number. The number pad stays open, unlike
                    // a plain entry.
                    board[cursorX][cursorY] = 0;
                    break;
                }
            case 2:
                {
                    // toggle the cross mark and drop the same number from the pencil marks
                    byte keepMask = 0;
                    for (int bit = 0; bit < BoardSize; bit++) {
                        if (number - 1 != bit) {
                            keepMask |= 1 << bit;
                        }
                    }
                    // A number is never both pencilled and crossed. Setting one kind clears the
                    // other for that number.
                    pencilMarks[cursorY * BoardSize + cursorX] &= keepMask;
                    crossMarks[cursorY * BoardSize + cursorX] ^= 1 << number - 1;
                    board[cursorX][cursorY] = 0;
                    break;
                }
            default:
                break;
        }
        onBoardChanged();
    }

    private void clearCell() {
        // Clearing works in two stages. The first clear removes a placed number and keeps the
        // marks; the next one, on an empty cell, wipes both mark sets.
        if (board[cursorX][cursorY] != 0) {
            board[cursorX][cursorY] = 0;
        } else {
            pencilMarks[cursorY * BoardSize + cursorX] = 0;
            crossMarks[cursorY * BoardSize + cursorX] = 0;
        }
        numberPadShown = false;
        numberPadCursor = 0;
        entryMode = 0;
        onBoardChanged();
    }
}
