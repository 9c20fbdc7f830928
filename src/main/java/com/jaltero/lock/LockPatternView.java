/*
 * Turns touches into a string of cell digits and draws it. onTouchEvent clears the string on
 * press, appends each unused cell the finger comes near, and hands the finished string to the
 * listener on release. onDraw repaints from the same string plus the last touch point, so both
 * methods share pattern, drawing, touchX and touchY.
 */
package com.jaltero.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 九宫格手势图案：手指依次划过的点（序号0-8，从左上起逐行）连成图案，抬起时交给监听者；
 * 图案一直显示到下一次按下
 */
public class LockPatternView extends View {

	public interface OnPatternListener {
		void onPatternDetected(String pattern);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final StringBuilder pattern = new StringBuilder();
	private OnPatternListener listener;
	private boolean drawing;
	private float touchX;
	private float touchY;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	private float cellX(int i) {
		// Cells sit at 1/6, 3/6 and 5/6 of the width. In a 600 px wide view, cell 4 is in column 4
		// % 3 = 1, so its x is 600 * 3 / 6 = 300.
		return getWidth() * (i % 3 * 2 + 1) / 6f;
	}

	private float cellY(int i) {
		return getHeight() * (i / 3 * 2 + 1) / 6f;
	}

	private float radius() {
		// The hit distance is 1.5 times this. A 600 x 900 view draws 60 px circles and accepts
		// touches within 90 px of a centre.
		return Math.min(getWidth(), getHeight()) / 10f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pattern.setLength(0);
			drawing = true;
			// 按下的点与移动一样计入图案
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < 9; i++) {
				// indexOf keeps each digit at most once, so crossing a cell that is already used
				// adds nothing.
				if (pattern.indexOf(String.valueOf(i)) < 0
						&& Math.hypot(touchX - cellX(i), touchY - cellY(i)) < radius() * 1.5) {
					pattern.append(i);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			drawing = false;
			if (pattern.length() > 0 && listener != null) {
				listener.onPatternDetected(pattern.toString());
			}
			break;
		}
		invalidate();
		// Returning true keeps the MOVE and UP events that follow a DOWN coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = radius();
		paint.setColor(Color.LTGRAY);
		for (int i = 0; i < 9; i++) {
			canvas.drawCircle(cellX(i), cellY(i), r, paint);
		}
		if (pattern.length() > 0) {
			Path path = new Path();
			paint.setColor(0xFF3AB06E);
			for (int k = 0; k < pattern.length(); k++) {
				int i = pattern.charAt(k) - '0';
				canvas.drawCircle(cellX(i), cellY(i), r, paint);
				canvas.drawCircle(cellX(i), cellY(i), r / 4, paint);
				if (k == 0) {
					path.moveTo(cellX(i), cellY(i));
				} else {
					path.lineTo(cellX(i), cellY(i));
				}
			}
			if (drawing) {
				path.lineTo(touchX, touchY);
			}
			canvas.drawPath(path, paint);
		}
	}
}
