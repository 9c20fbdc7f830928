package com.jaltero.yq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would under Robolectric: starts a screen, follows the screens it opens
 * and runs the main looper while the stub server answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The stub server that the build starts beside the tests takes a few seconds to come up. */
	@BeforeClass
	public static void waitForServer() throws Exception {
		URL url = new URL(com.jaltero.yq.unit.Constants.HTTP_URL);
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket(url.getHost(), url.getPort())) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> activityClass) {
		return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Starts the screen the app opened last, with the intent it gave; null when none was opened. */
	@SuppressWarnings("unchecked")
	protected static Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
			return null;
		try {
			return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, or ten seconds have passed. */
	protected static boolean waitUntil(BooleanSupplier condition) {
		return waitUntil(condition, 10000);
	}

	/** Runs the main looper until the condition holds, or the given milliseconds have passed. */
	protected static boolean waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The texts a user sees on the screen, one a line. */
	protected static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (text != null && text.length() > 0)
				out.append(text).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
