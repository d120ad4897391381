/*
 * Abstract base for a game scene. It holds the font, screen and font index used to draw the scene,
 * plus a frame counter that both constructors set to 0. Subclasses supply update, reset, painting
 * and input handling.
 */
package com.synorex.midp;

import javax.microedition.lcdui.Graphics;

/**
 * fontIndex stays -1 until the three-argument constructor or setFontIndex assigns it.
 */
public abstract class GameScene
{
    protected BitmapFont font;
    protected GameScreen screen;
    protected int fontIndex;
    protected int frameCounter;
    
    public abstract void update();
    
    public abstract void reset();
    
    public abstract void paint(final Graphics g);
    
    public abstract void keyPressed(final int key);
    
    public abstract void pointerPressed(final int x, final int y);
    
    /**
     * Leaves font and screen null, so drawing through them before a subclass assigns them throws
     * NullPointerException.
     */
    public GameScene() {
        this.font = null;
        this.screen = null;
        this.fontIndex = -1;
        this.frameCounter = 0;
    }
    
    /**
     * Font and screen are null only if null is passed.
     */
    public GameScene(final BitmapFont font, final GameScreen screen, final int fontIndex) {
        this.frameCounter = 0;
        this.font = font;
        this.screen = screen;
        this.fontIndex = fontIndex;
    }
    
    public final void setFontIndex(final int fontIndex) {
        this.fontIndex = fontIndex;
    }
    
    public final int getFontIndex() {
        return this.fontIndex;
    }
}
