import com.synorex.midp.BitmapFont;
import com.synorex.midp.CapcomMIDlet;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import com.synorex.midp.SoundPlayer;
import com.synorex.midp.Sprite;
import javax.microedition.lcdui.Image;

/**
 * All screens run through one switch keyed by screenState. Screen changes pass through state 3,
 * which loads the target's resources before handing over.
 */
public class PuzzleScreen implements GameHandler {

    /* ---------------------------------------------------------------
     * STATIC FIELDS -- shared by all PuzzleScreen objects
     * --------------------------------------------------------------- */
    public static byte difficulty;
    /**
     * Current screen id. It is static, so it is shared by every instance.
     */
    public static byte screenState;
    private static boolean initialized = false;
    private static int keyLeft;
    private static int keyRight;
    private static int keyFire;
    private static int keyAction;
    private static int keyBack2;
    private static int key7;
    private static int keyBack;
    private static byte mode;
    private static byte animationId;
    private static byte animationSpeed;
    private static byte infoIndex;
    private static byte levelIndex;
    private static byte helpIndex;
    private static byte backIndex;
    private static byte mainMenuFirst;
    private static byte mainMenuSecond;
    private static byte mainMenuThird;
    private static byte mainMenuStatus;
    private static byte mainMenuOptionA;
    private static byte mainMenuOptionB;
    private static byte mainMenuLevelItem;
    private static byte mainMenuDifficultyItem;
    private static byte mainMenuHelpItem;
    private static byte mainMenuTitleItem;
    private static byte cheatItem0;
    private static byte cheatItem1;
    private static byte cheatItem2;
    private static byte cheatItem3;
    private static byte cheatItem4;
    private static byte cheatItem5;
    private static byte cheatItem6;
    private static byte cheatItem7;
    private static byte cheatItem8;
    private static byte cheatItem9;
    private static final String[] checkStrings;
    private static byte currentPuzzle;

    /* ---------------------------------------------------------------
     * INSTANCE FIELDS -- per-instance state for this PuzzleScreen
     * --------------------------------------------------------------- */
    private boolean ready = false;
    private boolean loaded = false;
    private byte academyIndex;
    private boolean busy;
    private CapcomMIDlet midlet;
    private GameScreen canvas;
    private BitmapFont font;
    private SoundPlayer controller;
    private Image background;
    private Image backgroundImage1;
    private Image cursor;
    private Image buttonImage;
    private Image bannerImage2;
    private Image cellTile;
    private Image titleImage;
    private Image[] buttonImages;
    private Image arrowUp;
    private Image arrowUpHighlighted;
    private Image arrowDownHighlighted;
    private Image lineHorizontalNormal;
    private Image lineHorizontalBold;
    private Image lineVerticalBold;
    private Image cellDone;
    private Image heart;
    private Image[] writeIcons;
    private Image cellLocked;
    private Image boardBackground;
    private Image boardOverlay;
    private Image examToDoIcon;
    private Image examCompletedIcon;
    private Image emptyMedal;
    private Image medalImage;
    private Image cornerBottom;
    private Image timerFrame;
    private Image alternateSlotImage;
    private Image bannerImage;
    private Image gridBackground;
    private Image coinImage;
    private Image arrow;
    private Image glowL;
    private String[] strings;
    private String[][] stringTable;
    private byte musicState;
    private byte[] flags;
    private byte[] cursorBytes;
    private byte lastAction;
    private byte lastState;
    private int messageLeftNarrow;
    private int elapsed;
    private int animFrame;
    private int cursorIndex;
    private boolean active;
    private byte menuSelection;
    private boolean hidden;
    private int keyLeftOffset;
    private int elapsedTime;
    private Sprite activeMenu;
    private TextBox dialog;
    private int fadeLevel;
    private boolean fadingIn;
    private long fadeStartTime;
    private byte branchFlag;
    private boolean canScroll;
    private byte step;
    private byte selectedStage;
    private long startTime;
    private boolean dragging;
    private byte stageNumber;
    private int cursorPos;
    private byte[][] cachedSlots;
    private boolean answersVisible;
    private boolean hintShown;
    private byte menuMode;
    private int fadeAmount;
    private String titleText;
    private String subtitleText;
    private byte headerStyle;
    private String fileName;
    private byte introDone;
    private int dialogHeight;
    private int dialogY;
    private byte tutorialStep;
    private boolean confirmed;
    private boolean blinkHidden;
    private boolean dataPending;
    private boolean stepDone;
    private long stepStartTime;
    private byte animationState;
    private int messageId;
    private boolean active2;
    private StatusChecker subscription;

    // Runs one frame: handles input for the current screen, then advances timers and repaints.
    public final void update() {
        // When inactive, no input is handled and nothing is repainted.
        if (!active) return;
        // Any exception from a handler ends this frame silently. The pulse, timer advance, repaint
        // and sleep below are then skipped until the next call.
        try {

            active2 = true;
            // startTime is renewed on every frame outside states 5 and 20. It therefore holds the
            // time just before one of those states was entered.
            if (screenState != 5 && screenState != 20) {
                startTime = System.currentTimeMillis();
            }

            states: switch (screenState) {
                case 99:
                    handleInput();
                    break;
                case 0:
                    boolean loaded2 = false;
                    if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyAction))
                        loaded2 = true;
                    else if (consumeKeyFlag(keyBack)) {
                        clearRecords();
                    }
                    // fade the title in, hold it for a second, then fade it out
                    if (fadingIn) {
                        // 255 / 15 = 17 frames to fade in and 17 to fade out, with a hold of at
                        // least 1000 ms between them.
                        fadeLevel += 15;
                        if (fadeLevel >= 255) {
                            fadeLevel = 255;
                            fadingIn = false;
                            fadeStartTime = System.currentTimeMillis();
                        }
                    } else {
                        // A fire or action key press sets loaded2, which skips the hold. Because
                        // loaded2 is already true, loading also starts this same frame without
                        // waiting for the fade.
                        if (loaded2 || System.currentTimeMillis() - fadeStartTime >= 1000L) {
                            fadeLevel -= 15;
                            if (fadeLevel <= 0) {
                                fadeLevel = 0;
                                fadingIn = true;
                                loaded2 = true;
                            }
                        }
                    }

                    if (loaded2) {
                        // The title image is released and a collection requested before the
                        // 160-entry string table is allocated, so both need not be held at once.
                        background = null;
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
                            resetGameState();
                        }
                    }
                    break;
                case 3:
                    // The branch for animationId runs on every frame spent in state 3. Once step
                    // passes 16 the target screen takes over, so from step 0 that is 17 frames
                    // later.
                    step++;
                    switch (animationId) {
                        case 21:
                            buildMainMenu();
                            loadPauseResources();
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        case 4:
                            loadGrid();
                            setPendingState((byte) 0, (byte) 4);
                            break;
                        case 20:
                            loadGridLayout(false);
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        case 17:
                            skipSteps();
                            showHelpMenu();
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        case 5:
                            loadPuzzle(false);
                            setPendingState((byte) -1, (byte) 3);
                            break;
                        case 99:
                            loadCheatResources();
                            showCheatMenu();
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        case 9:
                            prepareCells();
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        case 6:
                        case 7:
                            loadSavedPuzzles();
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        case 10:
                            completeLoad();
                            showPuzzleMenu();
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        case 11:
                            showInfoDialog(false);
                            setPendingState((byte) -1, (byte) 2);
                            break;
                        case 12:
                            loadLinkResources();
                            showExitPrompt();
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        case 14:
                            loadMessageBoxResources();
                            showMessageBox();
                            if (animationSpeed != 0 && animationSpeed != 1) {
                                setPendingState((byte) 0, (byte) 2);
                            } else {
                                setPendingState((byte) 0, (byte) -1);
                            }
                            break;
                        case 15:
                            showMessage();
                            setPendingState((byte) 1, (byte) -1);
                            break;
                        case 16:
                            showConfirmMenu();
                            loadStage3();
                            setPendingState((byte) 1, (byte) 2);
                            break;
                        case 22:
                            loadPhoto();
                            showInfoMessage();
                            setPendingState((byte) 1, (byte) -1);
                            break;
                        case 23:
                            loadMedal();
                            buildStageMenu();
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        case 25:
                            showProgressMessage();
                            loadPhotoAndMedal();
                            setPendingState((byte) 1, (byte) -1);
                            break;
                        case 24:
                            loadProgress();
                            computeScrollLayout();
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        case 26:
                            loadResultResources();
                            showResultMenu();
                            setPendingState((byte) 1, (byte) -1);
                            break;
                        case 27:
                            loadDifficultyResources();
                            showHelpMenu2();
                            setPendingState((byte) 1, (byte) -1);
                            break;
                        case 28:
                            loadOptionsResources();
                            showOptionsMenu2();
                            setPendingState((byte) 0, (byte) 2);
                            break;
                        default:
                            break;
                    }
                    // step is a byte, and the test relies on it being reset before reaching 127.
                    if (step > 16) {
                        screenState = animationId;
                        if (screenState == 4)
                            playSound(difficulty, 1);
                        // Restarts the pulse and frame count for the new screen.
                        animFrame = 0;
                    }
                    break;
                case 4:
                    updateMainMenu();
                    break;
                case 5:
                    updateFrame();
                    break;
                case 6:
                case 7:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.moveCursor(elapsedTime);
                    }
                    if (activeMenu.isDirty()) {
                        currentPuzzle = activeMenu.getState();
                        switch (screenState) {
                            case 6:
                                // currentPuzzle indexes cachedSlots, so this menu must not offer
                                // more entries than cachedSlots holds. A null slot cannot be
                                // opened and the selection is ignored.
                                if (cachedSlots[currentPuzzle] != null) {
                                    animationSpeed = screenState;
                                    animationId = 5;
                                    answersVisible = true;
                                    changeScreen((byte) 3, true);
                                }
                                break;
                            case 7:
                                // Selecting an occupied slot asks for confirmation on screen 14
                                // with origin 7, which then calls saveRecord(2). An empty slot is
                                // saved immediately without a prompt.
                                if (cachedSlots[currentPuzzle] != null) {
                                    subtitleText = strings[28];
                                    titleText = strings[4];
                                    animationId = 14;
                                    animationSpeed = screenState;
                                    headerStyle = 1;
                                    changeScreen((byte) 3, false);
                                } else {
                                    saveRecord((byte) 2);
                                    animationId = 21;
                                    animationSpeed = screenState;
                                    changeScreen((byte) 3, false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (consumeKeyFlag(keyBack2)) {
                        switch (screenState) {
                            case 6:
                                // Screens are entered through state 3, with animationId as the
                                // target and animationSpeed as the screen being left. Back
                                // therefore swaps them: the old origin becomes the target, and the
                                // current screen becomes the new origin.
                                animationId = animationSpeed;
                                animationSpeed = screenState;
                                changeScreen((byte) 3, false);
                                break;
                            case 7:
                                animationId = 21;
                                animationSpeed = screenState;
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
                        activeMenu.moveCursor(elapsedTime);
                    }
                    if (activeMenu.isDirty()) {
                        if (activeMenu.getState() == infoIndex) {
                            musicState++;
                            keyPressed(infoIndex);
                        } else if (activeMenu.getState() == levelIndex) {
                            // difficulty cycles 0, 1, 2, 0. The label appends strings[37 +
                            // difficulty], so strings 37 to 39 must hold the three level names.
                            difficulty++;
                            if (difficulty >= 3) {
                                difficulty = 0;
                            }
                            applyDifficulty();
                            activeMenu.reset();
                            ((TextMenu) activeMenu).setItemText(new StringBuffer(String.valueOf(strings[36]))
                                    .append(" ").append(strings[37 + difficulty])
                                    .toString(), levelIndex);
                            // Restores the cursor to the difficulty item after the menu reset.
                            activeMenu.setState(levelIndex);
                            // hintShown is used here as a pending-save flag. The setting is
                            // written with saveRecord(1) only when the screen is left.
                            hintShown = true;
                        } else if (activeMenu.getState() == helpIndex) {
                            titleText = strings[2];
                            subtitleText = strings[12];
                            animationId = 14;
                            animationSpeed = 9;
                            headerStyle = 1;
                            changeScreen((byte) 3, false);
                        } else if (activeMenu.getState() == backIndex) {
                            // Saves a changed difficulty once on the way out, then clears the flag
                            // so it is not written again.
                            if (hintShown) {
                                saveRecord((byte) 1);
                                hintShown = false;
                            }
                            animationId = 4;
                            animationSpeed = 9;
                            changeScreen((byte) 3, false);
                        }
                    }
                    if (consumeKeyFlag(keyLeft)) {
                        if (activeMenu.getState() == infoIndex) {
                            musicState--;
                            keyPressed(infoIndex);
                        }
                    }
                    if (consumeKeyFlag(keyRight)) {
                        if (activeMenu.getState() == infoIndex) {
                            musicState++;
                            keyPressed(infoIndex);
                        }
                    }
                    if (consumeKeyFlag(keyBack2)) {
                        if (hintShown) {
                            saveRecord((byte) 1);
                            hintShown = false;
                        }
                        animationId = 4;
                        animationSpeed = 9;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 10:
                    switch (mode) {
                        case 0:
                            activeMenu.update();
                            activeMenu.moveCursor(elapsedTime);
                            if (activeMenu.isDirty()) {
                                // i is the free height between the bottom buttons (less a 14 px
                                // margin) and the header, which takes buttonImage plus 78% of
                                // bannerImage2 less 20 px. With a screen height of 320, a bottom
                                // button 20 tall, a buttonImage 30 tall and a bannerImage2 100
                                // tall, i = 286 - 88 = 198.
                                int i = (GameScreen.screenHeight
                                        - buttonImages[0].getHeight() - 14)
                                        - (buttonImage.getHeight()
                                        + ((bannerImage2.getHeight() * 78) / 100) - 20);
                                // i2 is the vertical centre of that free area: with the numbers
                                // above, 286 - 198 / 2 = 187. Every text below is drawn there at
                                // 90% of the screen width.
                                int i2 = (GameScreen.screenHeight
                                        - buttonImages[0].getHeight() - 14)
                                        - i / 2;
                                if (activeMenu.getState() == cheatItem0) {
                                    dialog.setText(strings[84],
                                            GameScreen.screenWidth / 2, i2,
                                            (GameScreen.screenWidth * 90) / 100, i,
                                            1, 2, false);
                                }
                                if (activeMenu.getState() == cheatItem1) {
                                    String string = strings[86];
                                    String string2 = "clear/back/menu";
                                    String string3 = "select or left soft";
                                    String string4 = "select";
                                    String string5 = new StringBuffer(
                                            "RIGHT SOFT KEY OR THE ").append(
                                            string2).append(" KEY")
                                            .toString();
                                    String string6;
                                    if (canScroll)
                                        string6 = "D-PAD LEFT OR RIGHT";
                                    else
                                        string6 = "D-PAD UP OR DOWN";
                                    String string7 = replaceValue(string,
                                            "SELECT_VALUE_ONLY", string4);
                                    // SELECT_VALUE_ONLY must be replaced before SELECT_VALUE. The
                                    // shorter token is a prefix of the longer one, so the reverse
                                    // order would turn "SELECT_VALUE_ONLY" into the SELECT_VALUE
                                    // text followed by a stray "_ONLY".
                                    string7 = replaceValue(string7,
                                            "SELECT_VALUE", string3);
                                    if (string5 != null)
                                        string7 = replaceValue(
                                                string7, "PAUSE_KEY_VALUE",
                                                string5);
                                    string7 = replaceValue(string7,
                                            "EXIT_BAR_VALUES", string6);
                                    dialog.setText(string7,
                                            GameScreen.screenWidth / 2, i2,
                                            (GameScreen.screenWidth * 90) / 100, i,
                                            1, 2, false);
                                }
                                if (activeMenu.getState() == cheatItem2) {
                                    dialog.setText(strings[87],
                                            GameScreen.screenWidth / 2, i2,
                                            (GameScreen.screenWidth * 90) / 100, i,
                                            1, 2, false);
                                }
                                if (activeMenu.getState() == cheatItem3) {
                                    String string = strings[89];
                                    dialog.setText(string,
                                            GameScreen.screenWidth / 2, i2,
                                            (GameScreen.screenWidth * 90) / 100, i,
                                            1, 2, false);
                                }
                                if (activeMenu.getState() == cheatItem4) {
                                    dialog.setText(strings[90],
                                            GameScreen.screenWidth / 2, i2,
                                            (GameScreen.screenWidth * 90) / 100, i,
                                            1, 2, false);
                                }
                                if (activeMenu.getState() == cheatItem5) {
                                    dialog.setText(strings[91],
                                            GameScreen.screenWidth / 2, i2,
                                            (GameScreen.screenWidth * 90) / 100, i,
                                            1, 2, false);
                                }
                                if (activeMenu.getState() == cheatItem6) {
                                    dialog.setText(strings[92],
                                            GameScreen.screenWidth / 2, i2,
                                            (GameScreen.screenWidth * 90) / 100, i,
                                            1, 2, false);
                                }
                                if (activeMenu.getState() == cheatItem7) {
                                    dialog.setText(strings[93],
                                            GameScreen.screenWidth / 2, i2,
                                            (GameScreen.screenWidth * 90) / 100, i,
                                            1, 2, false);
                                }
                                if (activeMenu.getState() == cheatItem8) {
                                    dialog.setText(strings[94],
                                            GameScreen.screenWidth / 2, i2,
                                            (GameScreen.screenWidth * 90) / 100, i,
                                            1, 2, false);
                                }
                                if (activeMenu.getState() == cheatItem9) {
                                    dialog.setText(strings[95],
                                            GameScreen.screenWidth / 2, i2,
                                            (GameScreen.screenWidth * 90) / 100, i,
                                            1, 2, false);
                                }
                                // The dialog text is set above only for the matching item, and any
                                // selection switches to the dialog mode.
                                mode = 1;
                                setPendingState((byte) -1, (byte) 2);
                            }
                            if (consumeKeyFlag(keyBack2)) {
                                animationId = 4;
                                animationSpeed = 10;
                                changeScreen((byte) 3, false);
                            }
                            break;
                        case 1:
                            dialog.update();
                            dialog.keyPressed(elapsedTime);
                            // Back in the dialog returns to the item list, not to the previous
                            // screen.
                            if (consumeKeyFlag(keyBack2)) {
                                mode = 0;
                                setPendingState((byte) 0, (byte) 2);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    dialog.update();
                    dialog.keyPressed(elapsedTime);
                    if (consumeKeyFlag(keyBack2)) {
                        animationId = 4;
                        animationSpeed = 11;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 12:
                    switch (mode) {
                        case 0:
                            if (activeMenu != null) {
                                activeMenu.update();
                                activeMenu.moveCursor(elapsedTime);
                            }
                            if (activeMenu.isDirty()) {
                                switch (activeMenu.getState()) {
                                    case 0:
                                        animationId = 4;
                                        animationSpeed = 12;
                                        changeScreen((byte) 3, false);
                                        break;
                                    case 1:
                                        boolean flag = GameScreen.platformRequest(fileName);
                                        // busy takes precedence over the request result and leaves
                                        // through clearRecords.
                                        if (busy) {
                                            clearRecords();
                                            // Breaking out of the labelled outer switch skips the
                                            // back-key check below. The pulse, timer advance and
                                            // repaint after the switch still run this frame.
                                            break states;
                                        }
                                        // A true result restarts the game and returns straight to
                                        // the main menu state. A false result shows strings[96] in
                                        // a dialog instead.
                                        if (flag) {
                                            screenState = 4;
                                            restartGame();
                                            hidden = false;
                                        } else {
                                            dialog.setText(strings[96],
                                                    GameScreen.screenWidth / 2,
                                                    GameScreen.screenHeight / 2,
                                                    (GameScreen.screenWidth * 90) / 100,
                                                    (GameScreen.screenHeight * 61) / 100,
                                                    1, 2, false);
                                        }
                                        setPendingState((byte) -1, (byte) 2);
                                        mode = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 1:
                            dialog.keyPressed(elapsedTime);
                            break;
                        default:
                            break;
                    }
                    // Both back keys leave this screen in either mode.
                    if (consumeKeyFlag(keyBack2) || consumeKeyFlag(keyBack)) {
                        animationId = 4;
                        animationSpeed = 12;
                        changeScreen((byte) 3, false);
                        // Leaving this screen also zeroes the offset and timer it uses.
                        keyLeftOffset = 0;
                        elapsedTime = 0;
                    }
                    break;
                case 14:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.moveCursor(elapsedTime);
                    }
                    if (activeMenu.isDirty()) {
                        switch (activeMenu.getState()) {
                            case 0:
                                // This prompt screen is shared. Its action depends on
                                // animationSpeed, the screen that opened it, so every caller must
                                // set animationSpeed before switching here.
                                switch (animationSpeed) {
                                    case 0:
                                        // Choice 0 keeps musicState at least 1 and choice 1 sets
                                        // it to 0. Both persist it with saveRecord(1). If
                                        // loadRecords fails, the difficulty picker (27) is shown
                                        // before the main menu.
                                        if (!GameScreen.loadRecords(1, checkStrings[1])) {
                                            animationId = 27;
                                            animationSpeed = 1;
                                            changeScreen((byte) 3, false);
                                        } else {
                                            animationId = 4;
                                            animationSpeed = 1;
                                            changeScreen((byte) 3, true);
                                        }
                                        if (musicState == 0)
                                            musicState = 1;
                                        saveRecord((byte) 1);
                                        break;
                                    case 4:
                                        clearRecords();
                                        break;
                                    // Confirmation for an occupied slot chosen on screen 7.
                                    case 7:
                                        saveRecord((byte) 2);
                                        animationId = 21;
                                        animationSpeed = 7;
                                        changeScreen((byte) 3, false);
                                        break;
                                    case 9:
                                        initRecords();
                                        animationId = animationSpeed;
                                        animationSpeed = screenState;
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
                                        animationId = 5;
                                        animationSpeed = 16;
                                        changeScreen((byte) 3, true);
                                        break;
                                    case 21:
                                        // After a prompt opened from the pause screen, the
                                        // subtitle text alone tells which pause item opened it.
                                        // strings[19] (set with mainMenuOptionA) resumes play, and
                                        // the literal "EXIT TO MAIN MENU" (set with
                                        // mainMenuTitleItem) leaves to the main menu. Any other
                                        // subtitle restarts the current puzzle. Changing either
                                        // subtitle where it is set changes which branch runs here.
                                        if (subtitleText.equals(strings[19])) {
                                            dragging = false;
                                            reset();
                                            screenState = 5;
                                            setPendingState((byte) -1, (byte) 3);
                                            playSound(difficulty + 3, 1);
                                        } else if (subtitleText.equals("EXIT TO MAIN MENU")) {
                                            reset();
                                            animationId = 4;
                                            animationSpeed = 21;
                                            changeScreen((byte) 3, false);
                                        } else {
                                            dragging = false;
                                            switch (mode) {
                                                case 0:
                                                    animationId = 20;
                                                    break;
                                                case 1:
                                                    // Rounds cursorPos down to a multiple of 4, matching
                                                    // the cursorPos = state << 2 mapping used on screen
                                                    // 23. For example, 7 becomes 4.
                                                    cursorPos = cursorPos - cursorPos % 4;
                                                    animationId = 24;
                                                    break;
                                                // Mode 2 state is cleared field by field before
                                                // screen 16 is reopened in mode 0.
                                                case 2:
                                                    mode = 0;
                                                    tutorialStep = 0;
                                                    confirmed = false;
                                                    blinkHidden = false;
                                                    dataPending = false;
                                                    stepDone = false;
                                                    stepStartTime = 0L;
                                                    animationState = 0;
                                                    animationId = 16;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            animationSpeed = 5;
                                            changeScreen((byte) 3, true);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (animationSpeed) {
                                    case 0:
                                    case 1:
                                        if (!GameScreen.loadRecords(1, checkStrings[1])) {
                                            animationId = 27;
                                            animationSpeed = 1;
                                            changeScreen((byte) 3, false);
                                        } else {
                                            animationId = 4;
                                            animationSpeed = 1;
                                            changeScreen((byte) 3, true);
                                        }
                                        musicState = 0;
                                        saveRecord((byte) 1);
                                        break;
                                    case 7:
                                        animationId = animationSpeed;
                                        animationSpeed = 21;
                                        changeScreen((byte) 3, false);
                                        break;
                                    default:
                                        animationId = animationSpeed;
                                        animationSpeed = screenState;
                                        changeScreen((byte) 3, false);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (consumeKeyFlag(keyBack2)) {
                        // Prompts opened from screens 0 and 1 ignore back, so one of the two
                        // choices must be made.
                        switch (animationSpeed) {
                            case 0:
                            case 1:
                                break;
                            case 7:
                                animationId = animationSpeed;
                                animationSpeed = 21;
                                changeScreen((byte) 3, false);
                                break;
                            default:
                                animationId = animationSpeed;
                                animationSpeed = screenState;
                                changeScreen((byte) 3, false);
                                break;
                        }
                    }
                    break;
                case 15:
                    updateMessageScreen();
                    break;
                case 16:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.moveCursor(elapsedTime);
                    }
                    if (activeMenu != null && activeMenu.isDirty()) {
                        switch (activeMenu.getState()) {
                            case 0:
                                // The first visit to any entry shows strings[17] on screen 14
                                // before going on. introDone is saved there so the prompt appears
                                // only once.
                                if (introDone == 0) {
                                    titleText = strings[8];
                                    subtitleText = strings[17];
                                    animationId = 14;
                                    animationSpeed = 17;
                                    changeScreen((byte) 3, false);
                                    introDone = 1;
                                    saveRecord((byte) 1);
                                    break;
                                }
                                animationId = 17;
                                animationSpeed = 16;
                                mode = 0;
                                changeScreen((byte) 3, false);
                                break;
                            case 1:
                                if (introDone == 0) {
                                    introDone = 1;
                                    saveRecord((byte) 1);
                                }
                                mode = 2;
                                tutorialStep = 0;
                                animationId = 5;
                                animationSpeed = 16;
                                changeScreen((byte) 3, true);
                                break;
                            case 2:
                                if (introDone == 0) {
                                    titleText = strings[8];
                                    subtitleText = strings[17];
                                    animationId = 14;
                                    // branchFlag picks screen 22 until 22 has been dismissed once.
                                    // After that the code sets it to 1 and saves it with
                                    // saveRecord(3).
                                    if (branchFlag == 0) {
                                        animationSpeed = 22;
                                    } else {
                                        animationSpeed = 23;
                                    }
                                    changeScreen((byte) 3, false);
                                    introDone = 1;
                                    saveRecord((byte) 1);
                                    break;
                                }
                                if (branchFlag == 0) {
                                    animationId = 22;
                                } else {
                                    animationId = 23;
                                }
                                animationSpeed = 16;
                                mode = 1;
                                changeScreen((byte) 3, false);
                                break;
                            default:
                                break;
                        }
                    }
                    if (consumeKeyFlag(keyBack2)) {
                        animationId = 4;
                        animationSpeed = 16;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 17:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.moveCursor(elapsedTime);
                    }
                    if (activeMenu != null && activeMenu.isDirty()) {
                        selectedStage = activeMenu.getState();
                        animationId = 20;
                        animationSpeed = 17;
                        changeScreen((byte) 3, true);
                    }
                    // The result is discarded, so key7 presses here are cleared rather than left
                    // pending for the next screen.
                    consumeKeyFlag(key7);
                    if (consumeKeyFlag(keyBack2)) {
                        animationId = 16;
                        animationSpeed = 17;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 20:
                    updateGame();
                    break;
                case 21:
                    refreshPauseState();
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.moveCursor(elapsedTime);
                    }
                    if (activeMenu.isDirty()) {
                        if (activeMenu.getState() == mainMenuFirst) {
                            if (hintShown) {
                                saveRecord((byte) 1);
                                hintShown = false;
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
                            // Resuming plays sound difficulty + 3, so difficulty 0 to 2 maps to 3
                            // to 5. Entering the main menu uses 0 to 2.
                            screenState = 5;
                            setPendingState((byte) -1, (byte) 3);
                            playSound(difficulty + 3, 1);
                        }
                        if (activeMenu.getState() == mainMenuSecond) {
                            revealHint();
                            screenState = 5;
                            setPendingState((byte) -1, (byte) 3);
                            playSound(difficulty + 3, 1);
                        }
                        if (activeMenu.getState() == mainMenuThird) {
                            revealAnswers();
                            screenState = 5;
                            setPendingState((byte) -1, (byte) 3);
                            playSound(difficulty + 3, 1);
                        }
                        if (activeMenu.getState() == mainMenuOptionB) {
                            refreshPauseState();
                            animationId = 7;
                            animationSpeed = 5;
                            changeScreen((byte) 3, false);
                        }
                        if (activeMenu.getState() == mainMenuLevelItem) {
                            musicState++;
                            keyPressed(mainMenuLevelItem);
                        }
                        if (activeMenu.getState() == mainMenuDifficultyItem) {
                            difficulty++;
                            if (difficulty >= 3) {
                                difficulty = 0;
                            }
                            applyDifficulty();
                            activeMenu.reset();
                            ((TextMenu) activeMenu).setItemText(new StringBuffer(String.valueOf(strings[36]))
                                    .append(" ").append(strings[37 + difficulty])
                                    .toString(), mainMenuDifficultyItem);
                            hintShown = true;
                        }
                        if (activeMenu.getState() == mainMenuTitleItem) {
                            titleText = "Return to Main Menu?  Any unsaved progress will be lost.";
                            subtitleText = "EXIT TO MAIN MENU";
                            animationId = 14;
                            animationSpeed = 21;
                            changeScreen((byte) 3, false);
                        }
                        if (activeMenu.getState() == mainMenuHelpItem) {
                            titleText = strings[9];
                            subtitleText = strings[51];
                            animationId = 14;
                            animationSpeed = 21;
                            changeScreen((byte) 3, false);
                        }
                        if (activeMenu.getState() == mainMenuStatus) {
                            animationId = 28;
                            animationSpeed = 21;
                            changeScreen((byte) 3, false);
                        }
                        if (activeMenu.getState() == mainMenuOptionA) {
                            titleText = strings[1];
                            subtitleText = strings[19];
                            animationId = 14;
                            animationSpeed = 21;
                            changeScreen((byte) 3, false);
                        }
                    }
                    if (consumeKeyFlag(keyLeft) && activeMenu.getState() == mainMenuLevelItem) {
                        musicState--;
                        keyPressed(mainMenuLevelItem);
                    }
                    if (consumeKeyFlag(keyRight) && activeMenu.getState() == mainMenuLevelItem) {
                        musicState++;
                        keyPressed(mainMenuLevelItem);
                    }
                    if (consumeKeyFlag(keyBack2)) {
                        if (hintShown) {
                            saveRecord((byte) 1);
                            hintShown = false;
                        }
                        screenState = 5;
                        // Back from this menu in mode 2 restores the message dialog and uses a
                        // different first argument (1) than resuming from the menu (-1).
                        if (mode == 2) {
                            setPendingState((byte) 1, (byte) 3);
                            if (messageId != 138 && messageId != 139) {
                                dialog.setText(strings[messageId], GameScreen.screenWidth / 2, dialogY,
                                        (GameScreen.screenWidth * 88) / 100, dialogHeight, 1, 2, false);
                            } else {
                                dialog.setText(strings[messageId], GameScreen.screenWidth / 2, dialogY,
                                        (GameScreen.screenWidth * 88) / 100, GameScreen.screenHeight / 2,
                                        1, 2, false);
                            }
                        } else {
                            setPendingState((byte) -1, (byte) 3);
                        }
                        playSound(difficulty + 3, 1);
                    }
                    break;
                case 22:
                    dialog.update();
                    dialog.keyPressed(elapsedTime);
                    if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyAction) || dialog.isDone()) {
                        // Dismissing this screen sets branchFlag permanently, so later visits from
                        // screen 16 go straight to 23.
                        branchFlag = 1;
                        saveRecord((byte) 3);
                        animationId = 23;
                        animationSpeed = 22;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 23:
                    if (activeMenu != null) {
                        activeMenu.update();
                        activeMenu.moveCursor(elapsedTime);
                    }
                    if (activeMenu != null && activeMenu.isDirty()) {
                        // Each menu entry maps to a block of 4 cursor positions, for example state
                        // 2 gives 8. The byte cast keeps this correct only for states up to 31.
                        cursorPos = (byte) (activeMenu.getState() << 2);
                        animationId = 24;
                        animationSpeed = 23;
                        changeScreen((byte) 3, false);
                    }
                    consumeKeyFlag(key7);
                    if (consumeKeyFlag(keyBack2)) {
                        animationId = 16;
                        animationSpeed = 23;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 24:
                    updateScrollScreen();
                    break;
                case 25:
                    dialog.update();
                    dialog.keyPressed(elapsedTime);
                    if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyAction) || dialog.isDone()) {
                        animationId = 26;
                        animationSpeed = 25;
                        changeScreen((byte) 3, false);
                    }
                    break;
                case 26:
                    switch (mode) {
                        case 0:
                            dialog.update();
                            dialog.keyPressed(elapsedTime);
                            if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyAction) || dialog.isDone()) {
                                mode = 1;
                            }
                            break;
                        case 1:
                            activeMenu.update();
                            activeMenu.moveCursor(elapsedTime);
                            if (activeMenu.isDirty()) {
                                if (activeMenu.getState() == 0) {
                                    // Retry uses the stage just played, since selectedStage is
                                    // zero-based and stageNumber is one-based.
                                    selectedStage = (byte) (stageNumber - 1);
                                    animationId = 20;
                                    animationSpeed = 26;
                                    changeScreen((byte) 3, true);
                                } else if (activeMenu.getState() == 1) {
                                    // stageNumber 4 is the last stage here. Going on from it
                                    // returns to the main menu instead of the stage list.
                                    if (stageNumber < 4) {
                                        animationId = 23;
                                        animationSpeed = 26;
                                        changeScreen((byte) 3, true);
                                    } else {
                                        animationId = 4;
                                        animationSpeed = 26;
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
                        activeMenu.moveCursor(elapsedTime);
                    }
                    // The difficulty is applied as soon as the cursor moves, not only on confirm.
                    // menuSelection remembers the last state, so each move is handled once.
                    if (menuSelection != activeMenu.getState()) {
                        animFrame = 0;
                        // The menu state is used directly as the difficulty, so this menu's
                        // entries must be in the same 0..2 order.
                        difficulty = activeMenu.getState();
                        applyDifficulty();
                        activeMenu.reset();
                        setMessage(strings[18]);
                    }
                    if (activeMenu != null && activeMenu.isDirty()) {
                        saveRecord((byte) 1);
                        animationId = 4;
                        animationSpeed = 1;
                        changeScreen((byte) 3, true);
                    }
                    // Must run after the change check above, or every frame would look like a new
                    // selection.
                    menuSelection = activeMenu.getState();
                    break;
                case 28:
                    updateOptionsScreen();
                    break;
                case 47:
                    // While the check is unfinished and its timeout has not passed, finished is
                    // set and the frame ends here. The timer advance and repaint below are skipped
                    // for that frame.
                    if (!subscription.finished
                            && System.currentTimeMillis() - subscription.startTime <= subscription.timeout) {
                        subscription.finished = true;
                        return;
                    }
                    if (consumeKeyFlag(keyBack) || consumeKeyFlag(keyBack2)) {
                        clearRecords();
                    }
                    // Only after the check finishes can fire or action continue. Back keys clear
                    // records at any time.
                    if (subscription.finished) {
                        if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyAction)) {
                            resetGameState();
                            return;
                        }
                    } else if (!subscription.running) {
                        // The check runs on its own thread, and it is started only when it is
                        // neither finished nor running.
                        new Thread(subscription).start();
                    }
                    updateStatusScreen();
                    break;
                case 48:
                    // Once subscription is no longer available, the game state is reset and the
                    // rest of the frame is skipped.
                    if (!subscription.available) {
                        resetGameState();
                        return;
                    }
                    if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyBack)
                            || consumeKeyFlag(keyAction) || consumeKeyFlag(keyBack2)) {
                        clearRecords();
                    }
                    updateStatusScreen();
                    break;
                case 49:
                    if (consumeKeyFlag(keyFire) || consumeKeyFlag(keyBack)
                            || consumeKeyFlag(keyAction) || consumeKeyFlag(keyBack2)) {
                        clearRecords();
                    }
                    updateStatusScreen();
                    break;
                default:
                    break;
            }
            // pulse value between 0 and 100 that rises and falls every 12 frames
            if (menuMode == 0)
                fadeAmount = animFrame % 12 * 1000 / 12 / 10;
            else
                fadeAmount = 100 - animFrame % 12 * 1000 / 12 / 10;
            // Worked numbers: with animFrame % 12 = 6 the rising value is 6000 / 12 / 10 = 50, and
            // with 11 it is 91. Multiplying by 1000 before dividing keeps the steps even under
            // integer division. At each multiple of 12 the direction flips and the value is pinned
            // to 100 or 0, so one full rise and fall takes 24 frames.
            if (animFrame % 12 == 0) {
                if (menuMode == 0) {
                    menuMode = 1;
                    fadeAmount = 100;
                } else {
                    menuMode = 0;
                    fadeAmount = 0;
                }
            }
            animFrame++;
            cursorIndex++;
            // Exceptions from the player are ignored so the frame tail still runs.
            if (!hidden && controller != null) {
                try {
                    controller.stop2();
                } catch (Exception ex) {
                }
            }
            // Dirty flags are cleared only after all handlers ran, so a selection is acted on in
            // exactly one frame.
            if (activeMenu != null) {
                activeMenu.clearDirty();
            }
            advanceTimers();
            canvas.refresh();
            // The 1 ms sleep lets other threads, such as the subscription check, run between
            // frames.
            Thread.sleep(1L);
        } catch (Exception ex2) {
        }

    }

}
