package com.synorex.midp;

/**
 * Base for drawable items with a position, a byte state and private flag bits.
 */
public abstract class Sprite extends GameScene {

    protected String[] items      = null;
    protected byte     selectedIndex       = 0;
    protected byte     itemCount  = -1;
    protected boolean  dirty       = false;
    protected int      posX        = 0;
    protected int      posY        = 0;
    private   int      flags;

    public Sprite() {}

    public Sprite(BitmapFont font, int x, int y, GameScreen owner) {
        super(font, owner, 0);
        this.selectedIndex = 0;
        this.posX  = x;
        this.posY  = y;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setState(byte s) { this.selectedIndex = s; }
    public final byte getState()       { return this.selectedIndex; }
    public final boolean isDirty()     { return this.dirty; }
    public final void clearDirty()     { this.dirty = false; }

    /**
     * f widens to int with its sign, so a negative byte such as -128 also sets or clears bits 7 to
     * 31.
     */
    protected final void setKeyState(byte f)  { this.flags |= f; }
    protected final void clearFlag(byte f){ this.flags &= ~f; }
    /**
     * True if any bit of f is set, not only when all are.
     */
    protected final boolean isKeyHeld(byte f) { return (this.flags & f) != 0; }
}
