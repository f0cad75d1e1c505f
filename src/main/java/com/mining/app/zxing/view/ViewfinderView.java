/*
 * Draws a shaded overlay with a centred clear square and a stroked border, sized from the view's
 * current dimensions on every draw.
 */
package com.mining.app.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The QR scanner's viewfinder: over the camera preview it shades all but the square where the
 * code is to be held.
 */
public final class ViewfinderView extends View {

	private final Paint mask = new Paint();
	private final Paint frame = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mask.setColor(0x60000000);
		frame.setColor(0xFF00C853);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(4);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The side is five eighths of the shorter edge; for example, a 1080×1920 view gives
		// 1080*5/8 = 675, with left (1080-675)/2 = 202 and top (1920-675)/2 = 622.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		// Four rectangles (top band, left and right strips, bottom band) cover everything outside
		// the square without overlapping.
		canvas.drawRect(0, 0, width, top, mask);
		canvas.drawRect(0, top, left, top + side, mask);
		canvas.drawRect(left + side, top, width, top + side, mask);
		canvas.drawRect(0, top + side, width, height, mask);
		canvas.drawRect(left, top, left + side, top + side, frame);
	}

	/** Draws the viewfinder again. */
	public void drawViewfinder() {
		invalidate();
	}
}
