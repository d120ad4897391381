package com.synorex.midp;

import javax.microedition.lcdui.Graphics;

/**
 * index stays -1 until the three-argument constructor or setIndex assigns it.
 */
public abstract class GameScene
{
    protected BitmapFont font;
    protected GameScreen screen;
    protected int index;
    protected int layer;
    
    public abstract void update();
    
    public abstract void reset();
    
    public abstract void paint(final Graphics p0);
    
    public abstract void keyPressed(final int p0);
    
    public abstract void pointerPressed(final int p0, final int p1);
    
    public GameScene() {
        this.font = null;
        this.screen = null;
        this.index = -1;
        this.layer = 0;
    }
    
    /**
     * The default values are overwritten straight away, so font and screen are null only if null
     * is passed.
     */
    public GameScene(final BitmapFont font, final GameScreen screen, final int index) {
        this.font = null;
        this.screen = null;
        this.index = -1;
        this.layer = 0;
        this.font = font;
        this.screen = screen;
        this.index = index;
    }
    
    public final void setIndex(final int index) {
        this.index = index;
    }
    
    public final int getIndex() {
        return this.index;
    }
}
