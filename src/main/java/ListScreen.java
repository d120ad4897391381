/*
 * Declares the list operations a menu sprite must provide (filling it from option texts, disabling
 * an entry, replacing an entry's text, vertical centring and reporting its height), while the
 * constructors and setSize pass straight through to Sprite.
 */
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
    
    public ListScreen(BitmapFont newFont, int newWidth, int newHeight, GameScreen newParent)
    {
        super(newFont, newWidth, newHeight, newParent);
    }
    
    /**
     * Overrides only to delegate, so subclasses keep Sprite's sizing unchanged.
     */
    public void setSize(int newWidth, int newHeight)
    {
        super.setSize(newWidth, newHeight);
    }
    
    public abstract void setupList(String[] optionTexts, int x, int y, int count, int unused1, int unused2, int unused3, int fontId, byte unusedByte, boolean unusedFlag, boolean truncate);
    
    public abstract void disableItem(int index);
    
    public abstract void setItemText(String newText, int index);
    
    public abstract void setCenterY(int y);
    
    public abstract int getListHeight();
}
