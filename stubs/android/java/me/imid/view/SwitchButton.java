/*
 * Stand-in for the SwitchButton library (me.imid.view), written from this app's callers: a
 * two-state CompoundButton, usable from layouts, drawn as a rounded track with a round thumb.
 * As its callers use it, checked is the off position (grey, thumb on the left) and unchecked the
 * on one (green, thumb on the right). Tapping it or performClick() toggles it.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The switch is drawn only at its two ends: there is no sliding thumb and no drag gesture,
		// both of which the library's switch has.
		float h = getHeight(), w = getWidth(), r = h / 2;
		paint.setColor(isChecked() ? Color.LTGRAY : Color.rgb(76, 217, 100));
		canvas.drawRoundRect(0, 0, w, h, r, r, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(isChecked() ? r : w - r, r, r - 2, paint);
	}
}
