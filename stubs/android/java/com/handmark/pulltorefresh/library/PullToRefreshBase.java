/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), written from this
 * app's callers; only the members they call. A vertical layout: a loading header above the
 * refreshable view. Dragging down while the view is at its top opens the header; releasing past
 * the refresh height calls onRefresh.
 */
package com.handmark.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.frakbot.jumpingbeans.JumpingBeans;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The header shown while pulling and refreshing: a jumping "正在刷新..." and the last update time. */
	public static class LoadingLayout extends LinearLayout {
		private final TextView lastUpdated;
		private final JumpingBeans jumpingBeans;

		LoadingLayout(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			TextView label = new TextView(context);
			// The label reads the refreshing text for the whole drag as well, while the library's
			// header switches between its pull, release and refreshing labels as the drag goes on.
			label.setText("正在刷新");
			addView(label);
			lastUpdated = new TextView(context);
			addView(lastUpdated);
			jumpingBeans = JumpingBeans.with(label).appendJumpingDots().build();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The content keeps its own height; while opening, its bottom part shows.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setMeasuredDimension(getMeasuredWidth(), MeasureSpec.getSize(heightMeasureSpec));
		}

		public JumpingBeans getJumpingBeans() {
			return jumpingBeans;
		}

		public void setLastUpdatedLabel(CharSequence label) {
			lastUpdated.setText(label);
		}
	}

	private final LoadingLayout header;
	private final T refreshableView;
	private final int refreshHeight;
	private final int touchSlop;
	private OnRefreshListener<T> listener;
	private boolean refreshing;
	private float downY;
	private ValueAnimator animator;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new LoadingLayout(context);
		addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a drag down is a pull. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final LoadingLayout getLoadingLayoutProxy() {
		return header;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void setLoadingBackgroundColor(int color) {
		header.setBackgroundColor(color);
	}

	/** Ends the refresh state, so the next pull refreshes again. */
	public final void onRefreshComplete() {
		// Only the flag is reset here, so the header stays open until smoothScrollBack() is
		// called; the library's onRefreshComplete also scrolls the header closed.
		refreshing = false;
	}

	/** Opens the header to the refresh height. */
	public final void smoothScrollTo() {
		animateHeader(refreshHeight);
	}

	/** Closes the header. */
	public final void smoothScrollBack() {
		animateHeader(0);
	}

	private void animateHeader(int height) {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofInt(header.getLayoutParams().height, height);
		animator.addUpdateListener(a -> setHeaderHeight((Integer) a.getAnimatedValue()));
		animator.start();
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = header.getLayoutParams();
		params.height = height;
		header.setLayoutParams(params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		}
		return !refreshing && event.getAction() == MotionEvent.ACTION_MOVE
				&& event.getY() - downY > touchSlop && isReadyForPull();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			setHeaderHeight(Math.max(0, (int) (event.getY() - downY) / 2));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!refreshing && header.getLayoutParams().height >= refreshHeight && listener != null) {
				refreshing = true;
				smoothScrollTo();
				listener.onRefresh(this);
			} else {
				smoothScrollBack();
			}
			break;
		}
		return true;
	}
}
