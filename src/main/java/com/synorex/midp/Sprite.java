package com.synorex.midp;

/**
 * Base for drawable items with a position, a byte state and private flag bits.
 */
public abstract class Sprite extends GameScene {

    protected String[] labels      = null;
    protected byte     state       = 0;
    protected byte     lastAction  = -1;
    protected boolean  dirty       = false;
    protected int      posX        = 0;
    protected int      posY        = 0;
    private   int      flags;

    public Sprite() {}

    public Sprite(BitmapFont font, int x, int y, GameScreen owner) {
        super(font, owner, 0);
        this.state = 0;
        this.posX  = x;
        this.posY  = y;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setState(byte s) { this.state = s; }
    public final byte getState()       { return this.state; }
    public final boolean isDirty()     { return this.dirty; }
    public final void clearDirty()     { this.dirty = false; }

    /**
     * f widens to int with its sign, so a negative byte such as -128 also sets or clears bits 7 to
     * 31.
     */
    protected final void setFlag(byte f)  { this.flags |= f; }
    protected final void clearFlag(byte f){ this.flags &= ~f; }
    /**
     * True if any bit of f is set, not only when all are.
     */
    protected final boolean hasFlag(byte f) { return (this.flags & f) != 0; }
}
