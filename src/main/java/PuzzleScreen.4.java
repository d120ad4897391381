import com.synorex.midp.BitmapFont;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import com.synorex.midp.SoundPlayer;
import com.synorex.midp.Sprite;
import javax.microedition.lcdui.Image;

/**
 * Each prepare method is a state loop: it runs the cases from the current initState up to 16 and
 * leaves initState at 17. A caller must lower initState before calling, or no case runs. A caller
 * that starts above 1 skips the early cases, including loads that later cases rely on.
 */
public class PuzzleScreen implements GameHandler
{
  private static boolean     constructed           = false;

  /** Reference to containing game screen (MIDlet) */
  private GameScreen         gameScreen;

  /** Reference to bitmap font object */
  private BitmapFont         bitmapFont;

  /** Reference to sound player (controller) object */
  private SoundPlayer        soundPlayer;

  private Image              backgroundImage0;

  private Image              backgroundImage1;

  private Image              splitScreenImage;

  private Image              lessonBackgroundImage;

  private Image              courseBackgroundImage;

  private Image              courseButtonImage;

  /** Title image */
  private Image              titleImage;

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

  /** To-do puzzle icon image */
  private Image              toDoPuzzleIcon;

  /** Completed puzzle icon image */
  private Image              completedPuzzleIcon;

  /** In progress puzzle icon image */
  private Image              inProgressPuzzleIcon;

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

  /** Medal image */
  private Image              medalImage;

  /** First photo image */
  private Image              firstPhotoImage;

  /** Second photo image */
  private Image              secondPhotoImage;

  /** Small medal image */
  private Image              smallMedalImage;
  
  /** Text strings */
  private String             textStrings[];

  /** Current theme (number of the /Theme_ resource folder) */
  public static byte         difficulty;

  /** Menu selection, reset during grid initialisation */
  private static byte        menuSelection;

  /** Selects the menu entry highlighted when the menu is shown instead of the grid */
  private static byte        speed;

  /** Current active options menu */
  private Sprite             activeMenu;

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

  /** Grid size (currently square) */
  private byte               gridSize;
  
  /** Constant cell data */
  private short              cellData[][][];
  
  /** Board data */
  private byte               boardData[][];
  
  /** Level index */
  private byte               levelIndex;

  /** Medal names (used to build medal image file names) */
  private String             medalNames[];
  
  /** Message text */
  private String             message;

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

  /** Medal level (index into medal names, 0 = none) */
  private byte               progress;

  /** Cursor position on the puzzle selection screen */
  private int                puzzleCursor;

  /** Save slot currently being examined */
  private static byte        currentLevel;
  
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

  /** Indicates that the grid does not fit on screen */
  private boolean            gridTooLarge;

  /** Help message (menu entry is hidden when there is none) */
  private String             helpMessage;
  
  /** Y-position of the medal within the dialog */
  private int                medalY;

  /**
   * Reset to 0 at the start of every prepareCellData call.
   */
  private byte               animationFrame2;

  private boolean            hide;
  
  private boolean            specialTutorial;

  /**
   * Step-wise initialisation of the grid images, grid data and menu
   */
  private void prepareCellData()
  {
    // These flags are cleared on every call, even when initState is already past 16 and no state
    // runs.
    doUnlock = false;
    hide = false;
    animationFrame2 = 0;
    specialTutorial = false;
    while (initState <= 16)
    {
      switch(initState)
      {
        // See whether any save slot holds data
        case 1:
        {
          tutorialAvailable = false;
          // The slot states are read right after this load.
          loadProgress((byte) 2);
          for(int i = 0; i < 5; i++)
          {
            // currentLevel is static and is left at the first slot holding data, or at 4 when none
            // does.
            currentLevel = (byte) i;
            if (puzzleProgressStates[currentLevel] != null)
            {
              tutorialAvailable = true;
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

          // The size is fixed at 6 and picks the "6x6" line images. boardData is also built 6 by
          // 6, and gridSize is taken from it again in state 4, so the two must change together.
          gridSize = 6;
          String size = gridSize + "x" + gridSize;

          // Horizontal normal grid image
          horizontalGridLine = GameScreen.loadImage("/Theme_" + difficulty + "/grid/line_horizontal_" + size + "_normal.png");
  
          // Vertical normal grid image
          verticalGridLine = GameScreen.loadImage("/Theme_" + difficulty + "/grid/line_vertical_" + size + "_normal.png");
  
          // Horizontal bold grid image
          horizontalBoldGridLine = GameScreen.loadImage("/Theme_" + difficulty + "/grid/line_horizontal_" + size + "_bold.png");
  
          // Vertical bold grid image
          verticalBoldGridLine = GameScreen.loadImage("/Theme_" + difficulty + "/grid/line_vertical_" + size + "_bold.png");
  
          // See whether grid is too large for the space between title and menu buttons
          int gridHeight = verticalGridLine.getHeight() * 6;
          // Equality counts as too large. With a screen height of 320, a button height of 40 and a
          // title height of 60, 220 pixels remain: a line height of 36 (216) fits, but 37 (222)
          // does not.
          gridTooLarge = GameScreen.screenHeight - menuButtonImages[0].getHeight() - titleImage.getHeight() <= gridHeight;
          break;
        }        
          
        // Grid imperfection and link images
        case 3:
        {
          // Only theme 1 has an imperfection image, and only theme 0 has link images. For other
          // themes the field is set to null.
          if (difficulty == 1)
          {
            // Load grid imperfection image
            gridImperfectionImage = GameScreen.loadImage("/Theme_" + difficulty + "/grid/grid_imperfection.png");         
          }
          else
          {
            gridImperfectionImage = null;
          }
            
          if (difficulty == 0)
          {
            // Instantiate array
            linkElementImages = new Image[8];
 
            // Even indices hold the 01 image and odd indices the 02 image, in the order up, down,
            // left, right.
            linkElementImages[0] = GameScreen.loadImage("/Theme_" + difficulty + "/grid/01_up.png");
            linkElementImages[1] = GameScreen.loadImage("/Theme_" + difficulty + "/grid/02_up.png");
            linkElementImages[2] = GameScreen.loadImage("/Theme_" + difficulty + "/grid/01_down.png");
            linkElementImages[3] = GameScreen.loadImage("/Theme_" + difficulty + "/grid/02_down.png");
            linkElementImages[4] = GameScreen.loadImage("/Theme_" + difficulty + "/grid/01_left.png");
            linkElementImages[5] = GameScreen.loadImage("/Theme_" + difficulty + "/grid/02_left.png");
            linkElementImages[6] = GameScreen.loadImage("/Theme_" + difficulty + "/grid/01_right.png");
            linkElementImages[7] = GameScreen.loadImage("/Theme_" + difficulty + "/grid/02_right.png");
            break;
          }
          linkElementImages = null;
          break;
        }

        // Prepare menu or grid
        case 4:
        {            
          // Grid does not fit on screen: show menu instead
          if (gridTooLarge)
          {
            // Prepare menu dialog
            showOptionsMenu();

            // No grid is laid out in this branch, so the cell size is set to 0.
            cellSizePixels = 0;
            
            // The menu entry indices are assigned only in the grid branch below, so here they hold
            // the values from an earlier grid pass, or 0 before any. Speed 11 selects nextSession
            // and 12 selects nextStage, which is not the order of their indices.
            switch(speed)
            {
              case 9:
              {
                activeMenu.setState(restartChallenge);
                break;
              }
              
              case 10:
              {
                activeMenu.setState(nextBlock);
                break;
              }
              
              case 11:
              {
                activeMenu.setState(nextSession);
                break;
              }
              
              case 12:
              {
                activeMenu.setState(nextStage);
                break;
              }
              
              default:
              {
                activeMenu.setState((byte) 0);
                break;
              }
            }

            // Leaving the case here skips the grid layout, menu texts and cellData. Whatever an
            // earlier pass built stays in place.
            break;
          }

          // Define grid size in pixels
          lowerPanelY = GameScreen.screenHeight - (titleImage.getHeight() + menuButtonImages[0].getHeight());
          // With a bold horizontal line 40 wide and a bold vertical line 4 wide, the grid is (40 -
          // 4) * 6 = 216 pixels, and each cell is 216 / 6 = 36.
          gridSizePixels = (horizontalBoldGridLine.getWidth() - verticalBoldGridLine.getWidth()) * gridSize;
            
          // X-offset
          gridXoffset = (GameScreen.screenWidth / 2) - (gridSizePixels / 2);
            
          // Y-offset
          gridYoffset = (titleImage.getHeight() + (lowerPanelY / 2) - (gridSizePixels / 2)) + 14;
            
          // Board data
          boardData = new byte[6][6];
            
          // Grid size
          gridSize = (byte)boardData.length;

          // Cell size in pixels
          cellSizePixels = gridSizePixels / gridSize;
            
          // Menu texts
          menuText = new String[7];
          // The positions in menuText match the option indices set below, 0 to 6.
          menuText[0] = textStrings[53];
          menuText[1] = textStrings[54];
          menuText[2] = textStrings[49];
          menuText[3] = textStrings[50];
          menuText[4] = textStrings[57];
          menuText[5] = textStrings[56];
          menuText[6] = "QUIT";
            
          // Menu options
          resumeGame = 0;
          justResumed = 1;
          restartChallenge = 2;
          nextBlock = 3;
          nextStage = 4;
          nextSession = 5;
          exitGame = 6;
            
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
    
          // Blank out the fifth menu entry when there is no help message
          if (helpMessage == null)
          {
            menuText[4] = " ";
            // This goes with blanking menuText[4]: the cellData entry has the same index as the
            // hidden menu entry.
            cellData[4][0][0] = 21;
            cellData[4][1][0] = 0;
          }
    
          // Blank out the second menu entry when no save slot holds data
          if (!tutorialAvailable)
          {
            menuText[1] = " ";
            // This goes with blanking menuText[1]; cellData[1] is changed in step with it.
            cellData[1][0][0] = 18;
            cellData[1][1][0] = 0;
          }
    
          // Indicate whether placement of a number is being attempted
          settingNumber = false;
            
          message = "";
          break;
        }
        
        // Ensure grid background image is loaded
        case 5:
        {
          if (gridImagePattern == null)
          {
            // The image is loaded once and kept across passes.
            gridImagePattern = GameScreen.loadImage("/grid_background.png");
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
   * Initialisation steps that prepare cursor navigation
   */
  private void navigateCursor()
  {
    while (initState <= 16)
    {
      switch(initState)
      {
        case 1:
        {
          // This is the only state that does any work, so entering with initState above 1 prepares
          // nothing.
          prepareCursorNavigation();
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
  private void attemptMove()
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
  private void eliminateTarget()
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
          if (timerFrameImage == null)
          {
            timerFrameImage = GameScreen.loadImage("/Theme_" + difficulty + "/timer_frame.png");
          }
          if (timerIconImage == null)
          {
            timerIconImage = GameScreen.loadImage("/Theme_" + difficulty + "/icon_timer.png");
          }
          break;
        }

        // Size and position the dialog around the wrapped text
        case 2:
        {
          themedTextList.reset();
          String text = textStrings[98];
          // This is the vertical centre of the screen area above the menu buttons. With a screen
          // height of 320 and buttons 40 high, it is 140.
          int dialogY = (GameScreen.screenHeight - menuButtonImages[0].getHeight()) / 2;
          // The dialog is 88% of the screen width, minus the edge images and 9 pixels. On a 240
          // screen with 8-pixel edges, that gives 211 - 25 = 186.
          int textWidth = GameScreen.screenWidth * 88 / 100
              - (themedTextList.leftEdgeImage.getWidth() + themedTextList.rightEdgeImage.getWidth() + 9);
          int lineCount = bitmapFont.wrapText(text, textWidth, 1, 128).length;
          // Text lines are the font height plus 2 each, then the medal plus a 10% margin, then the
          // edges. With a font of 10, 3 lines, a medal of 40 and edges of 6, the height is 36 + 40
          // + 4 + 12 = 92.
          int dialogHeight = (BitmapFont.getFontHeight(1) + 2) * lineCount + smallMedalImage.getHeight()
              + smallMedalImage.getHeight() * 10 / 100
              + themedTextList.topEdgeImage.getHeight() + themedTextList.bottomEdgeImage.getHeight();
          themedTextList.setup(text, GameScreen.screenWidth / 2, dialogY, GameScreen.screenWidth * 88 / 100, dialogHeight, 1, 2, false);
          // The medal is placed below the last text line, with half of its 10% margin above it.
          // This treats dialogY as the dialog's centre.
          medalY = dialogY - dialogHeight / 2 + themedTextList.topEdgeImage.getHeight()
              + lineCount * (BitmapFont.getFontHeight(1) + 2) + smallMedalImage.getHeight() * 5 / 100;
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
  private void expectAnswer()
  {
    while (initState <= 16)
    {
      switch(initState)
      {
        case 1:
        {
          loadProgress((byte) 3);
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
          toDoPuzzleIcon = GameScreen.loadImage("/Theme_" + difficulty + "/icon_puzzle_to_do.png");
          completedPuzzleIcon = GameScreen.loadImage("/Theme_" + difficulty + "/icon_puzzle_completed.png");
          inProgressPuzzleIcon = GameScreen.loadImage("/Theme_" + difficulty + "/icon_puzzle_in_progress.png");
          selectorImage = GameScreen.loadImage("/Theme_" + difficulty + "/selector.png");
          break;
        }

        case 2:
        {
          toDoExamIcon = GameScreen.loadImage("/Theme_" + difficulty + "/icon_exam_to_do.png");
          completedExamIcon = GameScreen.loadImage("/Theme_" + difficulty + "/icon_exam_completed.png");
          inProgressExamIcon = GameScreen.loadImage("/Theme_" + difficulty + "/icon_exam_in_progress.png");
          if (firstPhotoImage == null)
          {
            firstPhotoImage = GameScreen.loadImage("/photo01.png");
          }
          break;
        }

        case 3:
        {
          // Each level covers four cursor positions, so cursor 9 gives level 2.
          levelIndex = (byte) (puzzleCursor / 4);
          loadProgress((byte) 3);
          break;
        }

        case 4:
        {
          loadProgress((byte) 4);
          break;
        }

        // Score and completion time (ms) of each completed slot, -1 otherwise
        case 5:
        {
          // A fresh array is built on every pass, so no results from an earlier pass remain.
          puzzleBestTimes = new long[5][2];
          loadProgress((byte) 2);
          for (int i = 0; i < 5; i++)
          {
            // After the loop, currentLevel is left at 4.
            currentLevel = (byte) i;
            // A null state means the slot is empty. Only state 5 counts as completed here.
            if (puzzleProgressStates[i] != null && puzzleProgressStates[i][1] == 5)
            {
              // The stored byte is offset by 128, so -128 gives 0 and 127 gives 255.
              puzzleBestTimes[i][0] = puzzleProgressStates[i][2] + 128;
              // Hours, minutes and seconds are turned into milliseconds: 1 h 2 min 3 s gives
              // 3,723,000. The int product of 127 hours (457,200,000) still fits before it is
              // widened to long.
              puzzleBestTimes[i][1] = puzzleProgressStates[i][9] * 60 * 60 * 1000
                  + puzzleProgressStates[i][10] * 60 * 1000 + puzzleProgressStates[i][11] * 1000;
            }
            else
            {
              // -1 in both columns marks a slot with no completed result.
              puzzleBestTimes[i][0] = -1L;
              puzzleBestTimes[i][1] = -1L;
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
}
