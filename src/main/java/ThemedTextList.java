import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.synorex.midp.BitmapFont;
import com.synorex.midp.GameScene;
import com.synorex.midp.GameScreen;

public class ThemedTextList extends GameScene
{
    // Multiline text to display
    private String text;
    // True centers the text, false sets it to align left
    private boolean centerMode = true;
    // Color for text background
    private int backgroundColor = 0xF6E9C4;
    
    // Dimensions of frame (centerX and centerY specifies the frame's center coordinate in pixels)
    private static int centerX;
    private static int centerY;
    private static int width;
    private static int height;
    
    // Top-left position of text (in frame)
    private static int textX;
    private static int textY;
    
    // Dimensions of the text area inside the frame
    private static int textWidth;
    private static int textHeight;
    
    // Number of text lines that can fit into one frame
    private static int linesVisible;
    
    // Horizontal space reserved beside the text (for the scroll arrows)
    private static int padding;
    
    // Width and height for arrows to show text scroll state
    private static int arrowSize;
    
    // Height of one line of text
    private int lineHeight = 0;
    
    // Height of space between lines of text
    private int lineSpacing = 2;
    
    // Number of frame tiles to repeat in x direction
    private int tilesX = 0;
    
    // Number of frame tiles to repeat in y direction
    private int tilesY = 0;
    
    // Index of first line shown on screen (for scrolling)
    private byte firstLine = 0;
    
    // Index of theme for frame
    private byte themeIndex = -1;
    
    // Lines of text broken up into seperate lines
    private String[] lines = null;
    
    // Number of lines
    private int lineCount = 0;
    
    // Set when the text area is tapped while the last page is shown
    private boolean reachedEnd;
    
    // Frame images
    public Image topImage = null;
    public Image bottomImage = null;
    public Image leftImage = null;
    public Image rightImage = null;
    private Image topLeftCornerImage = null;
    private Image topRightCornerImage = null;
    private Image bottomRightCornerImage = null;
    private Image bottomLeftCornerImage = null;
    
    // Default constructor
    public ThemedTextList()
    {
        super();
    }
    
    // Constructor (given font and parent object)
    public ThemedTextList(GameScreen screen, BitmapFont newFont, byte range)
    {
        super(newFont, screen, 1);
        
        font = newFont;
        fontIndex = 1;
        lineHeight = BitmapFont.getCharHeight(fontIndex);
        padding = 9;
        arrowSize = 5;
        reset();
    }
    
    // Re-lays out the current text in a new frame (text unchanged, word wrap possibly adjusted)
    public final void setLayout(int newCenterX, int newCenterY, int newWidth, int newHeight, int unused1, int unused2, boolean newCenterMode)
    {
        fontIndex = 1;
        lineHeight = BitmapFont.getCharHeight(fontIndex);
        lineSpacing = 2;
        
        // Break the text into lines
        textWidth = newWidth - (leftImage.getWidth() + rightImage.getWidth()) - padding - 3;
        textHeight = newHeight - (topImage.getHeight() + bottomImage.getHeight());
        lines = font.wrapText(text, textWidth, fontIndex, 200);
        
        lineCount = lines.length;
        
        // Determine central coordinates and the coordinates of the top left corner
        centerX = newCenterX;
        centerY = newCenterY;
        width = newWidth;
        height = newHeight;
        textX = centerX - newWidth / 2 + (leftImage.getWidth() + 3);
        textY = centerY - textHeight / 2;
        
        tilesX = width / topImage.getWidth() + 1;
        tilesY = height / leftImage.getHeight() + 1;
        
        firstLine = 0;
        linesVisible = (byte)(textHeight / (BitmapFont.getCharHeight(fontIndex) + lineSpacing));
        
        centerMode = newCenterMode;
        reachedEnd = false;
    }
    
    // Accepts text, parameters, and sets it up to start rendering the frame
    public final void setText(String newText, int newCenterX, int newCenterY, int newWidth, int newHeight, int newIndex, int unused1, boolean newCenterMode)
    {
        // Keep the text, but reset
        text = newText;
        reset();
        
        fontIndex = newIndex;
        lineHeight = BitmapFont.getCharHeight(fontIndex);
        lineSpacing = 2;
        
        // Break the text into lines
        textWidth = newWidth - (leftImage.getWidth() + rightImage.getWidth()) - padding - 3;
        textHeight = newHeight - (topImage.getHeight() + bottomImage.getHeight());
        lines = font.wrapText(text, textWidth, fontIndex, 200);
        
        lineCount = lines.length;
        
        // Determine central coordinates and the coordinates of the top left corner
        centerX = newCenterX;
        centerY = newCenterY;
        width = newWidth;
        height = newHeight;
        textX = centerX - newWidth / 2 + (leftImage.getWidth() + 3);
        textY = centerY - textHeight / 2;
        
        tilesX = width / topImage.getWidth() + 1;
        tilesY = height / leftImage.getHeight() + 1;
        
        firstLine = 0;
        linesVisible = (byte)(textHeight / (BitmapFont.getCharHeight(fontIndex) + lineSpacing));
        
        centerMode = newCenterMode;
        reachedEnd = false;
    }
    
    // Advance the counter used for flashing the arrows
    public final void update()
    {
        frameCounter++;
    }
    
    // Load the frame images for the current theme (if not loaded yet or the theme changed)
    public final void reset()
    {
        if (topImage == null || themeIndex != PuzzleScreen.theme)
        {
            topImage = GameScreen.loadImage("/Theme_" + PuzzleScreen.theme + "/top.png");
        }
        
        if (bottomImage == null || themeIndex != PuzzleScreen.theme)
        {
            bottomImage = GameScreen.loadImage("/Theme_" + PuzzleScreen.theme + "/bottom.png");
        }
        
        if (leftImage == null || themeIndex != PuzzleScreen.theme)
        {
            leftImage = GameScreen.loadImage("/Theme_" + PuzzleScreen.theme + "/left.png");
        }
        
        if (rightImage == null || themeIndex != PuzzleScreen.theme)
        {
            rightImage = GameScreen.loadImage("/Theme_" + PuzzleScreen.theme + "/right.png");
        }
        
        if (topLeftCornerImage == null || themeIndex != PuzzleScreen.theme)
        {
            topLeftCornerImage = GameScreen.loadImage("/Theme_" + PuzzleScreen.theme + "/corner01.png");
        }
        
        if (topRightCornerImage == null || themeIndex != PuzzleScreen.theme)
        {
            topRightCornerImage = GameScreen.loadImage("/Theme_" + PuzzleScreen.theme + "/corner02.png");
        }
        
        if (bottomRightCornerImage == null || themeIndex != PuzzleScreen.theme)
        {
            bottomRightCornerImage = GameScreen.loadImage("/Theme_" + PuzzleScreen.theme + "/corner03.png");
        }
        
        if (bottomLeftCornerImage == null || themeIndex != PuzzleScreen.theme)
        {
            bottomLeftCornerImage = GameScreen.loadImage("/Theme_" + PuzzleScreen.theme + "/corner04.png");
        }
        
        themeIndex = PuzzleScreen.theme;
    }
    
    // Render the frame and its contents
    public final void paint(Graphics g)
    {
        // Prepare to fill in the area inside the frame itself with a filled rectangle
        GameScreen.setColor(g, backgroundColor);
        
        GameScreen.fillRect(g, centerX - width / 2 + leftImage.getWidth() - 2, centerY - height / 2 + topImage.getHeight() - 2, width - leftImage.getWidth() - rightImage.getWidth() + 4, height - topImage.getHeight() - bottomImage.getHeight() + 4);
        
        // Clip the screen to draw the horizontal frame images
        GameScreen.setClip(g, centerX - width / 2 + topLeftCornerImage.getWidth() / 2, centerY - height / 2, width - topLeftCornerImage.getWidth(), height);
        
        for (int i = 0; i < tilesX; i++)
        {
            GameScreen.drawImage(g, topImage, centerX - width / 2 + (i * topImage.getWidth()), centerY - height / 2, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImage(g, bottomImage, centerX - width / 2 + (i * bottomImage.getWidth()), centerY + height / 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        
        // Clip the screen to draw the vertical frame images
        GameScreen.setClip(g, centerX - width / 2, centerY - height / 2 + bottomRightCornerImage.getHeight() / 2, width, height - bottomRightCornerImage.getHeight());
        
        for (int i = 0; i < tilesY; i++)
        {
            GameScreen.drawImage(g, leftImage, centerX - width / 2, centerY - height / 2 + (i * leftImage.getHeight()), Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImage(g, rightImage, centerX + width / 2, centerY - height / 2 + (i * rightImage.getHeight()), Graphics.TOP | Graphics.RIGHT);
        }
        
        GameScreen.setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        
        GameScreen.drawImage(g, topLeftCornerImage, centerX - width / 2 + leftImage.getWidth(), centerY - height / 2 + topImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        GameScreen.drawImage(g, topRightCornerImage, centerX + width / 2 - rightImage.getWidth(), centerY - height / 2 + topImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        GameScreen.drawImage(g, bottomRightCornerImage, centerX + width / 2 - rightImage.getWidth(), centerY + height / 2 - bottomImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        GameScreen.drawImage(g, bottomLeftCornerImage, centerX - width / 2 + leftImage.getWidth(), centerY + height / 2 - bottomImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        
        // Black text
        GameScreen.setColor(g, 0x000000);
        
        // Find coordinates for text centering if necessary
        int j = 0;
        int startY = 0;
        
        if (centerMode)
        {
            int shownLines = 0;
            for (j = firstLine; j < lineCount && shownLines < linesVisible; j++)
            {
                shownLines++;
            }
            
            startY = centerY - (shownLines * (lineHeight + lineSpacing)) / 2;
            
            j = 0;
        }
        
        // Render the text (center justified and not)
        try
        {
            for (int i = firstLine; i < lineCount && j < linesVisible; i++)
            {
                if (centerMode)
                {
                    font.drawString(g, lines[i], textX, startY + (j * (lineHeight + lineSpacing)), textWidth, Graphics.HCENTER, fontIndex);
                }
                else
                {
                    font.drawString(g, lines[i], textX, textY + (j * (lineHeight + lineSpacing)), textWidth, Graphics.LEFT, fontIndex);
                }
                
                j++;
            }
        }
        catch (Exception e)
        {
            
        }
        
        // Alternate flashing the arrows for scrolling
        if (frameCounter % 10 != 0)
        {
            // Render an up and/or down-arrow if appropriate
            if (firstLine > 0)
            {
                GameScreen.drawArrow(g, textX + textWidth, textY + 1, 0, arrowSize, 0);
            }
            
            if (lineCount > linesVisible && firstLine < lineCount - linesVisible)
            {
                GameScreen.drawArrow(g, textX + textWidth, textY + textHeight - arrowSize - 1, 1, arrowSize, 0);
            }
        }
        
        GameScreen.setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
    
    // Scroll text if the key pressed matches a scroll button (UP or DOWN)
    public final void keyPressed(int key)
    {
        if (key == Canvas.UP)
        {
            firstLine -= linesVisible - 1;
            
            if (firstLine < 0)
            {
                firstLine = 0;
            }
        }
        
        if (key == Canvas.DOWN)
        {
            if (firstLine < lineCount - linesVisible)
            {
                firstLine += linesVisible - 1;
            }
        }
    }
    
    // Scroll text if the pointer is on the scroll arrows
    public final void pointerPressed(int pointerX, int pointerY)
    {
        if (pointerX >= centerX - width / 2 && pointerX < centerX + width / 2 && pointerY >= centerY - height / 2 && pointerY < centerY - height / 2 + (arrowSize * 3) + topImage.getHeight())
        {
            keyPressed(Canvas.UP);
        }
        
        if (pointerX >= centerX - width / 2 && pointerX < centerX + width / 2 && pointerY >= centerY + height / 2 - (arrowSize * 3) - bottomImage.getHeight() && pointerY < centerY + height / 2)
        {
            keyPressed(Canvas.DOWN);
        }
        
        if (pointerX >= centerX - width / 2 && pointerX < centerX + width / 2 && pointerY > centerY - height / 2 + (arrowSize * 3) + topImage.getHeight() && pointerY < centerY + height / 2 - (arrowSize * 3) - bottomImage.getHeight())
        {
            if (firstLine >= lineCount - linesVisible)
            {
                reachedEnd = true;
            }
        }
    }
    
    // Check whether the variable has been set since the last check, and reset it to false (only once)
    public final boolean takeReachedEnd()
    {
        try
        {
            return reachedEnd;
        }
        finally
        {
            reachedEnd = false;
        }
    }
    
    // Accesor
    public static int getLinesVisible()
    {
        return linesVisible;
    }
}
