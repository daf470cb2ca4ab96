package compat.midp.ui.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.core.AppContext;

import compat.midp.ui.Graphics;

/**
 * MIDP's GameCanvas as an Android View: the game draws into an off-screen bitmap that
 * flushGraphics shows, and keys and touches reach the MIDP-style hooks below.
 */
public abstract class BaseGameCanvas extends View {

	private Bitmap bitmap;
	private Graphics graphics;

	/** suppressKeyEvents is not consulted: every mapped key reaches the hooks. */
	protected BaseGameCanvas(boolean suppressKeyEvents) {
		// AppContext.context must be set before any canvas is built.
		super(AppContext.context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/** The view already fills the activity's full-screen window. */
	public void setFullScreenMode(boolean mode) {
	}

	/** Draws onto the off-screen bitmap, made at the view's size (at least 1x1) on first use. */
	protected Graphics getGraphics() {
		if (bitmap == null) {
			// Before layout the size is 0, giving a 1x1 bitmap that onSizeChanged replaces. A
			// Graphics fetched earlier keeps drawing on the old bitmap.
			newBitmap(getWidth(), getHeight());
		}
		return graphics;
	}

	/** Shows what was drawn; may be called from any thread. */
	public void flushGraphics() {
		// onDraw runs later on the UI thread and shows whatever the bitmap holds by then.
		postInvalidate();
	}

	/** Called by the activity's onPause; the activity sets AppContext.paused. */
	public void pause() {
	}

	/** Called by the activity's onResume: takes the keys back and tells the game it shows again. */
	public void resume() {
		requestFocus();
		onShow();
	}

	protected void onKeyPressed(int keyCode) {
	}

	protected void onKeyReleased(int keyCode) {
	}

	public void onPointerPressed(int x, int y) {
	}

	public void onPointerMoved(int x, int y) {
	}

	public void onPointerReleased(int x, int y) {
	}

	/** Called when the size changes, after the bitmap is made anew at that size. */
	protected void sizeChanged(int width, int height) {
	}

	/** Called when the view becomes visible again. */
	protected void onShow() {
	}

	private void newBitmap(int w, int h) {
		bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		graphics = new Graphics(bitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn unscaled at the top-left, since the bitmap has the view's size.
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The old drawing is dropped, and sizeChanged runs after so the game can draw at the new
		// size.
		newBitmap(w, h);
		sizeChanged(w, h);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			// onShow can come both from here and from resume, so it has to bear repeated calls.
			onShow();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int code = midpKey(keyCode);
		if (code == 0) {
			// Unmapped keys, such as back, go on to the View's default handling.
			return super.onKeyDown(keyCode, event);
		}
		onKeyPressed(code);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = midpKey(keyCode);
		if (code == 0) {
			return super.onKeyUp(keyCode, event);
		}
		onKeyReleased(code);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Other actions, such as cancel or extra pointers, are ignored. Returning true still keeps
		// the gesture's later events coming.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onPointerPressed(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			onPointerMoved(x, y);
			break;
		case MotionEvent.ACTION_UP:
			onPointerReleased(x, y);
			break;
		}
		return true;
	}

	/** MIDP key code of an Android one: '0'..'9', '*', '#' and the game actions -1..-5; 0 if none. */
	private static int midpKey(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// Example: KEYCODE_5 gives '5'.
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:		return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:	return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:	return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:	return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:		return -5;
		case KeyEvent.KEYCODE_STAR:			return '*';
		case KeyEvent.KEYCODE_POUND:		return '#';
		}
		return 0;
	}
}
