/*
 * Checks that BaseGameCanvas turns Android layout, key and touch events into its hook calls and
 * shows what is painted through its Graphics. Probe writes each hook call into one string, so the
 * order of all calls is compared in a single assertion; a drawn circle is then read back from a
 * bitmap the view draws into.
 */
package compat.midp.ui.game;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.core.AppContext;

import compat.midp.ui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseGameCanvasTest {

	/** Writes down each hook call. */
	static class Probe extends BaseGameCanvas {
		final StringBuilder calls = new StringBuilder();

		Probe() {
			super(false);
		}

		protected void onKeyPressed(int keyCode) { calls.append("key " + keyCode + ", "); }
		protected void onKeyReleased(int keyCode) { calls.append("up " + keyCode + ", "); }
		public void onPointerPressed(int x, int y) { calls.append("press " + x + " " + y + ", "); }
		public void onPointerMoved(int x, int y) { calls.append("move " + x + " " + y + ", "); }
		public void onPointerReleased(int x, int y) { calls.append("release " + x + " " + y + ", "); }
		protected void sizeChanged(int width, int height) { calls.append("frame " + width + " " + height + ", "); }
	}

	@Test
	public void keysTouchesAndSizeReachTheHooksAndDrawingShows() {
		AppContext.context = RuntimeEnvironment.getApplication();
		Probe canvas = new Probe();
		// Layout reaches sizeChanged first, so frame 320 240 leads the record.
		canvas.layout(0, 0, 320, 240);
		// KEYCODE_5 reaches the hooks as 53, the character code of '5'.
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		// onTouchEvent is called directly, and down, move and up arrive as press, move and release
		// with their coordinates.
		canvas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		canvas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 21, 0));
		canvas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
		assertEquals("frame 320 240, key 53, up 53, press 10 20, move 11 21, release 12 22, ",
				canvas.calls.toString());

		Graphics g = canvas.getGraphics();
		g.setColor(0x00ff00);
		// A 360-degree arc in the 40 by 40 box at 100,100 is a filled circle centered on 120,120;
		// after flushGraphics the view must show opaque green there, while the corner at 5,5 stays
		// fully transparent, 0.
		g.fillArc(100, 100, 40, 40, 0, 360);
		canvas.flushGraphics();
		Bitmap shown = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		canvas.draw(new android.graphics.Canvas(shown));
		assertEquals(0xff00ff00, shown.getPixel(120, 120));
		assertEquals(0, shown.getPixel(5, 5));
	}
}
