import com.synorex.midp.BitmapFont;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import com.synorex.midp.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the board and records screens and builds the menus. activeMenu must be a ListScreen,
 * since every menu builder casts it.
 */
public class GameCanvas implements GameHandler
{
    private static boolean loaded = false;
    private boolean active = false;
    private byte phase;

    private GameScreen screen;
    private BitmapFont font;

    private Image buttonImage;

    private Image bannerImage2;

    private Image buttonImages[];

    private Image arrow;

    private Image writeIcons[];
    private Image arrowImage;

    private Image arrowImages[];
    
    private Image gridImperfection;
    private Image selectorImage;
    private Image heart;
    
    private Image cellDone;
    private Image cellEmpty; 
    
    private Image examToDoIcon;
    private Image examCompletedIcon;
    private Image examInProgressIcon;
    
    private Image bannerImage;
    
    private String strings[];
    private String stringTable[][];

    private byte musicState;
    public static byte difficulty;

    private String message; 
    private int messageLeft;
    private int messageLeftNarrow;
    private int elapsed;
    
    private int animFrame;
    
    private int cursorIndex;

    public static byte status;
    
    private static byte mode;
    private static byte animationId;
    
    private Sprite activeMenu;
    
    private static byte actionNone;
    private static byte actionResume;
    private static byte actionRetry;
    private static byte actionHint;
    private static byte actionSolve;
    private static byte actionSkip;
    private static byte actionQuit;
    
    private static byte infoIndex;
    private static byte levelIndex;
    private static byte helpIndex;
    private static byte backIndex;

    private static byte screenState;

    private static String menuItems[];

    private ThemedTextList dialog;

    private int bottomY;
    private boolean compact;
    private boolean canScroll;
    private byte gridSize;
    private int cursorY;

    private byte difficulty2;
    private short bitOffset;

    private int gridPixelSize;

    private int boardY;

    private boolean dragging;
    private byte menuCursor2;
    private int buttonSpacing;
    private byte firstSlotIndex;

    private byte pieceStates[];
    private byte cooldown;

    private byte progress;
    private boolean hasOverlay;

    private static byte cheatItem7;
    private byte cachedSlots[][];
    private boolean hintShown;
    private byte cellFlags[];

    private byte bestTimes[];
    private long puzzleTimes[][];

    private static boolean extraAllowed;

    private String bodyText;
    private String subtitleText;
    private byte headerStyle;

    private String fileName;
    
    private byte firstLockedIndex;
    
    private int listX;
    private int listY;
    
    private byte highlightLimit;
    private byte scrollOffset;

    private byte visibleRows;

    private int listGap;
    
    private byte animFrame2;
    private long elapsedTime2;
    private byte animationState;

    private void paintMain(Graphics g)
    {
        GameScreen.setColor(g, 0x00FFFFFF);
        GameScreen.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        
        paintBoard(g);
        
        if(!compact || dragging)
        {
            // Draw menu buttons
            int offsetY = GameScreen.screenHeight - buttonImages[0].getHeight();
        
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
            
            int y = offsetY;
            
            
            
            // Icons are stepped 3 px less than their width so neighbours overlap.
            int dx=(writeIcons[0].getWidth() - 3);

            if(canScroll)
            {
                // gridSize + 2 icons: a start cap chosen by firstSlotIndex, one icon per slot,
                // then the last image as an end cap.
                for(int i=0;i<this.gridSize + 2;i++)
                {
                    if(i==0)
                    {
                        // In scroll mode the icons form a column at x 10 centred on the screen
                        // height, still stepped by dx.
                        GameScreen.drawImage(g,writeIcons[0+this.firstSlotIndex],10, GameScreen.screenHeight / 2 - this.buttonSpacing / 2 + i * dx, 20);
                    }
                    else if (i == this.gridSize + 2 - 1)
                    {
                        GameScreen.drawImage(g,writeIcons[writeIcons.length-1],10, GameScreen.screenHeight / 2 - this.buttonSpacing / 2 + i * dx, 20);
                    }
                    else
                    {                                
                        // Each slot has three images picked by its state; e.g. slot i 2 with state
                        // 1 uses writeIcons[7]. pieceStates values must stay in 0..2.
                        GameScreen.drawImage(g,writeIcons[i*3+pieceStates[i-1]],10, GameScreen.screenHeight / 2 - this.buttonSpacing / 2 + i * dx, 20);
                    }
                }
                if(arrowImage!=null && this.dragging )
                {
                    // During cooldown the arrow blinks, three frames on and three frames off;
                    // after cooldown it is drawn steadily.
                    if(cooldown > 0 && animFrame % 6 < 3)
                    {
                        GameScreen.drawImage(g, arrowImage, 10 + writeIcons[menuCursor2].getWidth() / 2, GameScreen.screenHeight / 2 - this.buttonSpacing / 2 + menuCursor2 * dx + writeIcons[menuCursor2].getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
                    }
                    else if(cooldown <= 0)
                        GameScreen.drawImage(g, arrowImage, 10 + writeIcons[menuCursor2].getWidth() / 2, GameScreen.screenHeight / 2 - this.buttonSpacing / 2 + menuCursor2 * dx + writeIcons[menuCursor2].getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
                }
            }
            else
            {
                for(int i=0;i<this.gridSize + 2;i++)
                {
                    if(i==0)
                    {
                        GameScreen.drawImage(g,writeIcons[0+this.firstSlotIndex],GameScreen.screenWidth / 2 - this.buttonSpacing / 2 + i * dx, y, Graphics.LEFT|(compact?Graphics.VCENTER:Graphics.BOTTOM));
                    }
                    else if (i == this.gridSize + 2 - 1)
                    {
                        GameScreen.drawImage(g,writeIcons[writeIcons.length-1],GameScreen.screenWidth / 2 - this.buttonSpacing / 2 + i * dx, y, Graphics.LEFT|(compact?Graphics.VCENTER:Graphics.BOTTOM));
                    }
                    else
                    {
                        GameScreen.drawImage(g,writeIcons[i*3+pieceStates[i-1]],GameScreen.screenWidth / 2 - this.buttonSpacing / 2 + i * dx, y, Graphics.LEFT|(compact?Graphics.VCENTER:Graphics.BOTTOM));
                    }
                }
                if(arrowImage != null && this.dragging )
                {
                    if(cooldown > 0 && animFrame % 6 < 3)
                    {
                        GameScreen.drawImage(g, arrowImage, GameScreen.screenWidth / 2 - this.buttonSpacing / 2 + menuCursor2 * dx + writeIcons[menuCursor2].getWidth() / 2, y - (this.compact?0:writeIcons[0].getHeight() / 2), Graphics.HCENTER|Graphics.VCENTER);
                    }
                    else if(cooldown <= 0)
                        GameScreen.drawImage(g, arrowImage, GameScreen.screenWidth / 2 - this.buttonSpacing / 2 + menuCursor2 * dx + writeIcons[menuCursor2].getWidth() / 2, y - (this.compact?0:writeIcons[0].getHeight() / 2), Graphics.HCENTER|Graphics.VCENTER);
                }
            }
        }
        
        if(mode==2)
        {
            // Banner and dialog appear only on the listed frames, which gives a flashing effect;
            // frames 3, 5, 8, 10, 12, 14, 18 and anything above 23 draw neither.
            switch(animFrame2)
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
                    GameScreen.drawImage(g, bannerImage, GameScreen.screenWidth/2, 3 * GameScreen.screenHeight / 100, Graphics.TOP|Graphics.HCENTER);
                    dialog.paint(g);
                    break;
            }
            
            // While animationState is nonzero, the dialog is also drawn for the first 4000 ms,
            // whatever the frame.
            if(this.animationState!=0)
                if(elapsedTime2 < 8000 / 2)
                    dialog.paint(g);
        }

        // The overlay dialog is painted last so it sits above the board and buttons.
        if(hasOverlay)
        {
            dialog.paint(g);
        }
    }

    private void paintRecords(Graphics g)
    {
        paintBackground(g,-20);

        drawMessage(g,message,false);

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
                String text2 = "";
                // One completion bit per puzzle
                byte filled=(byte)((cellFlags[(this.bitOffset + i)/8]&(1 << ((this.bitOffset + i) % 8)))>>((this.bitOffset + i) % 8));
                // filled is 0 or 1, read from bit (n % 8) of byte n / 8 where n = bitOffset + i;
                // e.g. n 10 reads bit 2 of cellFlags[1].
                boolean hallOfFame=false;
                for(int j=0;j<this.puzzleTimes.length;j++)
                {
                    // Records key packs difficulty above two low bits for the puzzle number, four
                    // puzzles per difficulty; e.g. difficulty2 2, puzzle 3 gives 2*4+3 = 11.
                    if (this.puzzleTimes[j][0] == i + ((this.difficulty2) << 2))
                    {
                        hallOfFame=true;
                        break;
                    }
                }
                if(filled==1)
                {
                    icon=cellDone;
                }
                else if(hallOfFame)
                    icon = cellEmpty;
                else
                    icon=this.heart;

                // Row height is 88% of the icon height, and each row steps by that plus the arrow
                // height; e.g. a 50 px icon gives 44 px.
                entryHeight=icon.getHeight() -icon.getHeight()*12/100;

                // Entries after highlightLimit are drawn grey, the rest black.
                if(i>highlightLimit)
                    GameScreen.setColor(g,0x00969696);
                else
                    GameScreen.setColor(g,0x00000000);

                if(filled==1)
                {
                    // Best times take three bytes per puzzle, hours then minutes then seconds;
                    // e.g. n 5 reads bestTimes[15], [16] and [17].
                    byte hours = this.bestTimes[(this.bitOffset + i) * 3];
                    byte min = this.bestTimes[1 + (this.bitOffset + i) * 3];
                    byte sec = this.bestTimes[2 + (this.bitOffset + i) * 3];

                    // Minutes and seconds are zero-padded but hours are not; e.g. 1, 5, 9 prints "
                    // - 1:05:09".
                    text2 = " - " + hours + ":" + (min < 10 ?"0":"") + min + ":" + (sec < 10 ? "0" : "") + sec;
                }

                String iconText;
                // The first three entries are numbered "01" to "03" and get an arrow below them;
                // the fourth uses the exam icons and its own label.
                if(i<3)
                {
                    iconText=this.strings[99] + " 0" + (i + 1) + text2;
                    GameScreen.drawImage(g, icon, listX, listY + (i - scrollOffset) * (entryHeight + this.arrow.getHeight()) + listGap, 20);
                }
                else
                {
                    if(filled==1)
                    {
                        icon=examCompletedIcon;
                    }
                    else if(hallOfFame)
                        icon=examInProgressIcon;
                    else
                        icon=examToDoIcon;

                    iconText = this.strings[111] + text2;
                    GameScreen.drawImage(g, icon, listX, listY + (i - scrollOffset) * (entryHeight + this.arrow.getHeight()) + listGap,20);
                }
                int maxTextWidth;
                // Only the entry at firstLockedIndex goes through the wrapping draw with
                // cursorIndex; the others are cut to one line.
                if(i == firstLockedIndex)
                {

                    maxTextWidth=(GameScreen.screenWidth -( listX + icon.getWidth() * 115 / 100)) ;
                        this.font.drawWrapped(g, iconText, listX + icon.getWidth() * 115/100, listY + (i - scrollOffset) * (entryHeight + this.arrow.getHeight()) + entryHeight / 2 - BitmapFont.getCharHeight(1) / 2 + listGap, maxTextWidth, 4, 1, this.cursorIndex,(GameScreen.screenWidth - (listX + icon.getWidth()))/4,0);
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

                    this.font.drawStringAligned(g, iconText, listX + icon.getWidth() * 115/100, listY + (i - scrollOffset) * (entryHeight + this.arrow.getHeight()) + listGap ,( GameScreen.screenWidth -( listX + icon.getWidth() * 115/100)), entryHeight, Graphics.LEFT, 1);
                }

                if(i < 3)
                    GameScreen.drawImage(g, this.arrow, listX, listY + (i - scrollOffset) * (entryHeight + this.arrow.getHeight()) + entryHeight + listGap, 20);
            }
        }

        // icon and entryHeight carry over from the last row painted in the loop, so the selector
        // takes that row's size.
        GameScreen.drawImage(g, this.selectorImage, listX + icon.getWidth() / 2, listY + (firstLockedIndex - scrollOffset) * (entryHeight + this.arrow.getHeight()) + icon.getHeight() / 2 + listGap, Graphics.HCENTER|Graphics.VCENTER);

        if(mode == 1)
        {
            GameScreen.drawImage(g, this.bannerImage, GameScreen.screenWidth / 2, this.bottomY, Graphics.TOP|Graphics.HCENTER);
            this.dialog.paint(g);
        }
    }

    private void setMessage(String msg)
    {
        // Pad long messages with spaces so they sit roughly centred
        int missing=elapsed-this.messageLeftNarrow-this.font.stringWidth("aa",0);
        missing=this.font.stringWidth(msg,0)-missing;
        if(missing > 0)
        {
            while (this.font.stringWidth(msg, 0) < this.elapsed - messageLeft + this.font.stringWidth("aa", 0))
            {
                msg = msg + " ";
            }
        }

        message = msg;
    }

    private void showSettingsMenu()
    {
        setMessage(strings[49]);

        menuItems = new String[4];

        menuItems[0] = strings[35] + " " + (this.musicState > 0 ? strings[33] : strings[34]);
        // These static indexes are how a chosen settings row gets mapped to its action; they must
        // follow menuItems order.
        infoIndex=0;
        // The level label is strings[37 + difficulty], so difficulty must index a valid label.
        menuItems[1] = strings[36] + " " + strings[37 + difficulty];
        levelIndex=1;
        menuItems[2] = strings[46];
        helpIndex=2;
        menuItems[3] = strings[41];
        backIndex=3;

        int size = 5;
        // Free height between the bottom button bar and a header band of 1.78 button heights minus
        // 20; e.g. screen 320, bar 40, button 60 gives 320-40-86 = 194 and a centre of 280-97 =
        // 183.
        int buttonHeight=GameScreen.screenHeight-buttonImages[0].getHeight() - (this.buttonImage.getHeight() + this.buttonImage.getHeight() * 78 / 100 - 20);
        int buttonBottom=GameScreen.screenHeight-buttonImages[0].getHeight() - buttonHeight/2;

        // Tries five rows first and rebuilds with three if the list measures taller than the free
        // height.
        while(true)
        {
            ((ListScreen)this.activeMenu).setupList(menuItems, GameScreen.screenWidth /2, buttonBottom, size, 0, 0, 2, 1, (byte)2, true, true);

            if (size == 3)
                break;

            if (((ListScreen) activeMenu).takeReachedEnd() <= buttonHeight)
                break;

            size = 3;
        }

        hintShown=false;
    }

    private void showOptionsMenu()
    {
        menuItems = null;
        int size=5;

        if(this.fileName!=null)
        {
            // Five fixed entries, plus one each for a file name and for the extra entry.
            size++;
        }
        if(extraAllowed)
            size++;

        menuItems=new String[size];

        menuItems[0]=strings[53];
        actionNone=0;

        byte index=1;
        // Later indexes shift by one when the extra entry is present. actionResume, and
        // actionSolve below, keep their values from an earlier call when their entry is left out.
        if(extraAllowed)
        {
            menuItems[1] = strings[54];
            actionResume=1;
            index=2;
        }

        menuItems[index] = strings[49];
        actionRetry=index;

        index++;
        menuItems[index] = strings[50];
        actionHint=index;

        index++;
        if(this.fileName!=null)
        {
            menuItems[index] = strings[57];
            actionSolve=index;
            index++;
        }

        menuItems[index] = strings[56];
        actionSkip=index;
        index++;

        menuItems[index] = "QUIT";
        actionQuit=index;

        // size held the item count until here; it is reset to five as the row count for fitting.
        size = 5;
        int buttonHeight=GameScreen.screenHeight-buttonImages[0].getHeight() - (this.buttonImage.getHeight() + this.buttonImage.getHeight() * 78 / 100 - 20);
        int buttonBottom=GameScreen.screenHeight-buttonImages[0].getHeight() - buttonHeight/2;

        while(true)
        {
            ((ListScreen)this.activeMenu).setupList(menuItems, GameScreen.screenWidth /2, buttonBottom, size, 0, 0, 2, 0, (byte)2, true, false);

            if (size == 3)
                break;

            if (((ListScreen) activeMenu).takeReachedEnd() <= buttonHeight)
                break;

            // Row count drops 5 then 3 and stops at 3 even if the list still overflows.
            size-=2;
        }
    }

    private void showHelpMenu()
    {
        setMessage(this.strings[24]);
        menuItems = null;

        menuItems = new String[5];
        menuItems[0]=strings[113];
        menuItems[1]=strings[114];
        menuItems[2]=strings[115];
        menuItems[3]=strings[116];
        menuItems[4]=strings[117];

        int size = 5;
        int buttonHeight=GameScreen.screenHeight-buttonImages[0].getHeight() - (this.buttonImage.getHeight() + this.buttonImage.getHeight() * 78 / 100 - 20);
        int buttonBottom=GameScreen.screenHeight-buttonImages[0].getHeight() - buttonHeight/2;

        while(true)
        {
            ((ListScreen)this.activeMenu).setupList(menuItems, GameScreen.screenWidth /2, buttonBottom, size, 0, 0, 2, 1, (byte)2, true,false);

            if (size == 1)
                break;

            if (((ListScreen) activeMenu).takeReachedEnd() <= buttonHeight)
                break;

            // Row count drops 5, 3, 1 until the list fits.
            size -= 2;
        }

        // Below progress 4 the list is scrolled by 4 after building.
        if (this.progress < 4)
            ((ListScreen) this.activeMenu).scroll(4);
    }

    private void showSaveSlots()
    {
        setMessage("");

        switch(animationId)
        {
            case 6:
                setMessage(this.strings[26]);
                break;
            case 7:
                setMessage(this.strings[25]);
                break;
        }

        menuItems=null;
        menuItems=new String[this.cachedSlots.length];

        byte setSel=-1;

        for(int i=0;i<this.cachedSlots.length;i++)
        {
            byte slot[]=null;
            // These locals shadow the fields of the same name.
            byte gridSize=0;
            byte difficulty=0;
            byte es=0;
            if(this.cachedSlots[i]!=null)
            {
                gridSize = (slot = this.cachedSlots[i])[3];
                difficulty = slot[4];
                es = slot[5];
                // Id 6 preselects the first filled slot, id 7 the first empty one.
                if (setSel == -1 && animationId == 6)
                    setSel = (byte)i;

                // If the last slot is filled and nothing has been chosen, the first slot is
                // selected. Otherwise -1 reaches setState when no slot matches.
                if(i==this.cachedSlots.length-1 && setSel==-1)
                    setSel=0;
            }
            else
            {
                if(setSel==-1 && animationId == 7)
                    setSel=(byte)i;
            }

            String str=strings[40];

            // slot[2] is stored offset by -128, so -128 shows as slot 1. Bytes 3, 4 and 5 are
            // shown with 5 zero-padded. Status 5 uses strings[44], the others strings[113 +
            // status].
            if(this.cachedSlots[i]!=null)
                str=strings[42]+" "+(slot[2]+128+1)+": "+gridSize+"/"+difficulty+"/"+(es<10?"0":"")+es+" "+(slot[1]==5? "("+this.strings[44]+")" : "("+this.strings[112+(slot[1]+1)]+")");

            menuItems[i]=str;
        }

        // A -1 here is reset to 0 before the list is built.
        if (cheatItem7 == -1)
            cheatItem7 = 0;

        int size = 5;
        int buttonHeight = GameScreen.screenHeight - this.buttonImages[0].getHeight() - (this.buttonImage.getHeight() + this.buttonImage.getHeight() * 78 / 100 - 20);
        int buttonBottom = GameScreen.screenHeight - this.buttonImages[0].getHeight() - buttonHeight / 2;

        while(true)
        {
            ((ListScreen)this.activeMenu).setupList(menuItems, GameScreen.screenWidth /2, buttonBottom, size, 0, 0, 2, 1, (byte)2, true, true);

            if (size == 1)
                break;

            if (((ListScreen) activeMenu).takeReachedEnd() <= buttonHeight)
                break;

            size -= 2;

        }
        this.activeMenu.setState(setSel);
    }

    private void showMessageBox()
    {
        setMessage(subtitleText);

        String labels[]=new String[]{this.stringTable[0][4], this.stringTable[0][5]};

        ((ListScreen)this.activeMenu).setupList(labels, GameScreen.screenWidth /2, GameScreen.screenHeight / 2, 2, 0, 0, 2, 0, (byte)2, true,false);
        ((ListScreen)this.activeMenu).reset(GameScreen.screenHeight-buttonImages[0].getHeight() - ((ListScreen)this.activeMenu).takeReachedEnd()/2);

        if(this.dialog==null)
            this.dialog=new ThemedTextList(this.screen, this.font,(byte)1);

        // The text box fills the space above the list, with a 14 px gap.
        int buttonHeight=GameScreen.screenHeight-buttonImages[0].getHeight() - 14 - ((ListScreen)this.activeMenu).takeReachedEnd() - (this.buttonImage.getHeight() + this.bannerImage2.getHeight() * 78 / 100 - 20);
        int buttonBottom=GameScreen.screenHeight-buttonImages[0].getHeight() - 14 - ((ListScreen)this.activeMenu).takeReachedEnd() - buttonHeight/2;
        this.dialog.setText(bodyText,GameScreen.screenWidth /2, buttonBottom,GameScreen.screenWidth *88/100, buttonHeight, 1, 2, true);

        // Give the text box room for at least three lines
        if(ThemedTextList.getLinesVisible()< 3)
        {
            // Minimum height is both frame images plus three text lines of char height + 2.
            int minHeight=this.dialog.topImage.getHeight()+this.dialog.bottomImage.getHeight() + 3 * (BitmapFont.getCharHeight(1)+2);
            int minBottom=GameScreen.screenHeight-buttonImages[0].getHeight() - 14 - ((ListScreen)this.activeMenu).takeReachedEnd() - minHeight/2;
            this.dialog.setText(bodyText,GameScreen.screenWidth /2, minBottom,GameScreen.screenWidth *88/100, minHeight, 1, 2, true);
        }

        if(headerStyle==-1)
            activeMenu.setState((byte)0);
        else
            activeMenu.setState(headerStyle);

        // Cleared so the next message box starts on item 0 unless a style is set again.
        headerStyle=-1;
    }

    private void showConfirmMenu()
    {
        // This local shadows the static menuItems, which is left unchanged.
        String menuItems[]=new String[]
                {
                        strings[43],
                        strings[55],
                        strings[44],
                };

        this.setMessage(strings[27]);

        int size = 5;
        int buttonHeight = GameScreen.screenHeight - this.buttonImages[0].getHeight() - (this.buttonImage.getHeight() + this.buttonImage.getHeight() * 78 / 100 - 20);
        int buttonBottom = GameScreen.screenHeight - this.buttonImages[0].getHeight() - buttonHeight / 2;

        while(true)
        {
            ((ListScreen)this.activeMenu).setupList(menuItems, GameScreen.screenWidth /2, buttonBottom, size, 0, 0, 2, 1, (byte)2, true, false);

            if (size == 1)
                break;

            if (((ListScreen) activeMenu).takeReachedEnd() <= buttonHeight)
                break;

            size -= 2;
        }
        this.activeMenu.setState((byte)0);
    }

}
