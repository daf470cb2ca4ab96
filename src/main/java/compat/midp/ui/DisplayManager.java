package compat.midp.ui;

import app.core.AppContext;

import compat.midp.ui.game.BaseGameCanvas;

/**
 * MIDP's Display reduced to the one call the game makes.
 */
public class DisplayManager {

	/** The canvas becomes the one AppContext.getCanvas returns, i.e. the one the activity shows. */
	public void setCurrent(BaseGameCanvas canvas) {
		// No reference is kept here; AppContext holds the current canvas.
		AppContext.setCanvas(canvas);
	}
}
