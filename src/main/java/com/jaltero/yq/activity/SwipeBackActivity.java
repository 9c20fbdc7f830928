/*
 * Closes the screen through back() on a long, mostly horizontal rightward fling, seen before child
 * views get the event.
 */
package com.jaltero.yq.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.wj.manager.CommonManager;

/**
 * 可右滑关闭的界面：自左向右快速横滑超过屏宽四分之一时，同返回键一样关闭
 */
public class SwipeBackActivity extends PrivateActivity {
	private GestureDetector swipeDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float dx = e1 == null ? 0 : e2.getX() - e1.getX();
				// On a 1080 px wide screen the limit is 1080 / 4 = 270 px. A fling with dx 300 and
				// dy 100 closes, because 300 > 270 and 300 > 2 * 100.
				if (dx > CommonManager.getScreenWidthPx() / 4
						&& dx > 2 * Math.abs(e2.getY() - e1.getY())) {
					back();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return swipeDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}
}
