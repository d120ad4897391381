/*
 * Abstract base for scene items that hold a width and height, a selected index with a confirmed
 * state, and a private set of flag bits that subclasses change and test only through setFlag,
 * clearFlag and hasFlag.
 */
package com.synorex.midp;

/**
 * Base for drawable items with a size, a selected index and private flag bits.
 */
public abstract class Sprite extends GameScene {

    protected String[] items      = null;
    protected byte     selectedIndex       = 0;
    protected byte     itemCount  = -1;
    protected boolean  confirmed       = false;
    protected int      width        = 0;
    protected int      height        = 0;
    /**
     * Bit set: setFlag ORs bits in, clearFlag ANDs with the complement, and hasFlag is true when
     * any given bit is set, e.g. flags 5 with f = 4 tests true.
     */
    private   int      flags;

    public Sprite() {}

    public Sprite(BitmapFont font, int width, int height, GameScreen owner) {
        super(font, owner, 0);
        this.selectedIndex = 0;
        this.width  = width;
        this.height  = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setSelectedIndex(byte index) { this.selectedIndex = index; }
    public final byte getSelectedIndex()       { return this.selectedIndex; }
    public final boolean isConfirmed()     { return this.confirmed; }
    /**
     * This class never sets confirmed true, so only subclasses can raise it.
     */
    public final void clearConfirmed()     { this.confirmed = false; }

    protected final void setFlag(byte f)  { this.flags |= f; }
    protected final void clearFlag(byte f){ this.flags &= ~f; }
    protected final boolean hasFlag(byte f) { return (this.flags & f) != 0; }
}
