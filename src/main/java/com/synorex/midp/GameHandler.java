/*
 * Callbacks that GameScreen passes to the game: init from GameScreen.init, update from the
 * frame-loop thread, paint when refresh asks for it, plus input, visibility and size events from
 * the canvas.
 */
package com.synorex.midp;

import javax.microedition.lcdui.Graphics;

public interface GameHandler {
	public void init(GameScreen canvas);

	public void update();

	public void paint(Graphics g);

	public void keyPressed(int key);

	public void pointerPressed(int x, int y);

	public void pointerReleased(int x, int y);

	public void hideNotify();

	public void showNotify();

	public void sizeChanged(int newWidth, int newHeight);
}
