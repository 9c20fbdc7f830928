/*
 * Stand-in for the JumpingBeans library (net.frakbot.jumpingbeans), written from this app's
 * callers: with(TextView).appendJumpingDots().build() puts "..." after the text (once), and
 * stopJumping() takes it off again. The dots do not animate.
 */
package net.frakbot.jumpingbeans;

import android.widget.TextView;

public final class JumpingBeans {
	private static final String DOTS = "...";

	private final TextView textView;
	private boolean jumping = true;

	private JumpingBeans(TextView textView) {
		this.textView = textView;
	}

	public static Builder with(TextView textView) {
		return new Builder(textView);
	}

	/** Removes the dots, if the text still ends with them. */
	public void stopJumping() {
		CharSequence text = textView.getText();
		if (jumping && text.toString().endsWith(DOTS)) {
			textView.setText(text.subSequence(0, text.length() - DOTS.length()));
		}
		jumping = false;
	}

	public static final class Builder {
		private final TextView textView;

		private Builder(TextView textView) {
			this.textView = textView;
		}

		public Builder appendJumpingDots() {
			if (!textView.getText().toString().endsWith(DOTS)) {
				textView.append(DOTS);
			}
			return this;
		}

		public JumpingBeans build() {
			return new JumpingBeans(textView);
		}
	}
}
