import com.synorex.midp.BitmapFont;
import com.synorex.midp.GameScreen;
import com.synorex.midp.Sprite;

public abstract class ListScreen extends Sprite
{
    // Abstract sprite for menus shown in lists
    
    public ListScreen()
    {
        super();
    }
    
    public ListScreen(BitmapFont newFont, int newX, int newY, GameScreen newParent)
    {
        super(newFont, newX, newY, newParent);
    }
    
    public void setPosition(int newX, int newY)
    {
        super.setPosition(newX, newY);
    }
    
    public abstract void setupList(String[] optionTexts, int lineHeight, int frameCenterX, int frameCenterY, int frameWidth, int frameHeight, int padding, int spacing, byte frameRange, boolean centerX, boolean centerY);
    
    public abstract void scroll(int lines);
    
    public abstract void setMessage(String newText, int timed);
    
    public abstract void setCenterY(int key);
    
    public abstract int takeReachedEnd();
    
    public abstract int getSelectedIndex();
}
