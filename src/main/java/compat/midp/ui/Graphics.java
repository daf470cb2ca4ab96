package compat.midp.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The MIDP drawing calls the game makes, drawn onto a bitmap. Colours are 0xRRGGBB and opaque;
 * text is 16 px and anti-aliased.
 */
public class Graphics {

	/** Anchors of drawString, with MIDP's values; (x,y) is the text box's top-left, top-centre or top-right. */
	public static final int HCENTER = 1;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;

	private final Canvas canvas;
	private final Paint paint = new Paint();

	public Graphics(Bitmap bitmap) {
		canvas = new Canvas(bitmap);
		paint.setAntiAlias(true);
		paint.setTextSize(16);
	}

	public void setColor(int rgb) {
		// Forcing the top byte overwrites any alpha in rgb: 0x3070ff becomes 0xff3070ff.
		paint.setColor(0xff000000 | rgb);
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		// Android takes right and bottom edges, hence x + w and y + h.
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawRect(int x, int y, int w, int h) {
		// The outline follows the same bounds as fillRect, so it is centred on those edges.
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	/**
	 * Angles in degrees, counter-clockwise from 3 o'clock as in MIDP; Android turns clockwise,
	 * hence the negated angles.
	 */
	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, true, paint);
	}

	public void drawString(String text, int x, int y, int anchor) {
		paint.setStyle(Paint.Style.FILL);
		// HCENTER wins when RIGHT is also set, and LEFT or no bit gives left alignment. TOP is
		// never tested, so y is always the top.
		paint.setTextAlign((anchor & HCENTER) != 0 ? Paint.Align.CENTER
				: (anchor & RIGHT) != 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
		// The ascent is negative: the baseline lies that far below the top.
		canvas.drawText(text, x, y - paint.ascent(), paint);
	}
}
