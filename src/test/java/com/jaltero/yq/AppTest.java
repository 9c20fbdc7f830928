/*
 * Base class for Robolectric tests that drive the app screen by screen. Activities are built from
 * the intents the app records, and the main looper is run by hand in polling loops until a
 * condition holds or time runs out. waitUntil is the core loop: opened, tip, openDialog and the
 * sign-in helpers build on it, and await also advances the looper clock so delayed posts run. All
 * helpers share the application's list of recorded started activities, which nextIntent, next and
 * opened consume, so tests clear it before checking what a step opens.
 */
package com.jaltero.yq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltero.yq.activity.LoginActivity;
import com.jaltero.yq.activity.SplashActivity;
import com.wj.manager.CommonManager;
import com.wj.manager.UserManager;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
		// Up to 300 tries 100 ms apart, about 30 seconds; if the port never opens the loop ends
		// silently and tests fail later on their requests.
		for (int i = 0; i < 300; i++) {
			// A successful TCP connect is enough, and try-with-resources closes the socket at
			// once.
			try (Socket socket = new Socket(url.getHost(), url.getPort())) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static <T extends Activity> T start(Class<T> activityClass) {
		return start(activityClass, new Intent(app(), activityClass));
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Starts the screen the app opened last, with the intent it gave; null when none was opened. */
	protected static Activity next() {
		Intent intent = nextIntent();
		// An implicit intent with no component, such as a share, gives null instead of failing.
		return intent == null || intent.getComponent() == null ? null : start(intent);
	}

	/** Starts the screen the intent names. */
	@SuppressWarnings("unchecked")
	protected static Activity start(Intent intent) {
		try {
			// A class name that is not on the test classpath turns into a test failure.
			return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen the app opened next (null when none), taken off the list of those it opened. */
	protected static Intent nextIntent() {
		// Each call removes the intent it returns, so calling again yields a different one or
		// null.
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Runs the main looper until the app opens a screen that matches; drops the ones opened before it and returns it. */
	protected static Intent opened(Predicate<Intent> match) {
		// One-element array so the lambda can keep the match. Pulling stops at the first match, so
		// intents recorded after it stay for the next call, while earlier non-matching ones are
		// lost.
		Intent[] found = new Intent[1];
		assertTrue(waitUntil(() -> {
			for (Intent i; found[0] == null && (i = nextIntent()) != null;)
				if (match.test(i))
					found[0] = i;
			return found[0] != null;
		}));
		return found[0];
	}

	protected static Intent opened(Class<?> cls) {
		return opened(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
	}

	/** Runs the main looper until the condition holds, or ten seconds have passed. */
	protected static boolean waitUntil(BooleanSupplier condition) {
		return waitUntil(condition, 10000);
	}

	/** Runs the main looper until the condition holds, or the given milliseconds have passed. */
	protected static boolean waitUntil(BooleanSupplier condition, long millis) {
		// The condition is checked after every idle and before the deadline test, so it gets at
		// least one check even with millis of 0.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Runs only tasks already due on the main looper without moving its clock, so delayed
			// posts stay queued; await moves the clock as well.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// The real sleep lets background threads, such as network replies, progress
				// between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the main looper with its clock moving on (delayed steps take place too) until the condition holds, or ten seconds have passed. */
	protected static boolean await(BooleanSupplier condition) {
		// Each round adds 50 ms of looper time. With the 20 ms sleep there are at most about 500
		// rounds in ten seconds, so the clock can move by up to about 25 seconds.
		return waitUntil(() -> {
			idle(50);
			return condition.getAsBoolean();
		});
	}

	/** Runs the main looper while its clock moves on by the given milliseconds. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits until the tip (a toast) with the text shows. */
	protected static boolean tip(String text) {
		// Only the latest toast is compared, so a tip replaced by another before a check is
		// missed.
		return waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Starts the splash and waits for its database task (default plates and groups). */
	protected static Activity splash() {
		Activity splash = start(SplashActivity.class);
		CountDownLatch seeded = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this count-down happens only after the tasks
		// the splash queued there before it.
		AsyncTask.SERIAL_EXECUTOR.execute(seeded::countDown);
		assertTrue(waitUntil(() -> seeded.getCount() == 0));
		return splash;
	}

	/** Stores the user as the login does and fetches its serial id. */
	protected static void seedUser(String name, String password, String encode) {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("userEncode", encode);
		user.put("userName", name);
		// The salt is prefixed to the plain password before hashing.
		user.put("userPassword", CommonManager.MD5Encode(com.jaltero.yq.unit.Constants.MD5SALT + password));
		user.put("status", "1");
		UserManager.setUser(user);
		CommonManager.loadSerialId();
		// The wait's result is not asserted, so a missing serial id shows up later in the test,
		// not here.
		waitUntil(() -> CommonManager.isNotEmpty(CommonManager.getSerialId()));
	}

	/** Types the credentials and taps 登录; waits out the screen's one-second retry while the serial id loads. */
	protected static void tapLogin(Activity login, String name, String password) {
		type(login, R.id.name_edit, name);
		type(login, R.id.password_edit, password);
		login.findViewById(R.id.login_btn).performClick();
		// Here the serial id is looked up by the typed user name.
		waitUntil(() -> CommonManager.isNotEmpty(CommonManager.getSerialId(name)));
		idle(1000);
	}

	/** Starts the app at the splash and signs in on the login screen it opens; forgets the screens opened on the way. */
	protected static void signIn(String name, String password) {
		Activity splash = splash();
		// Moves the clock three seconds before polling, so delayed steps the splash posted are
		// already due.
		idle(3000);
		assertTrue(await(() -> splash.isFinishing() && UserManager.getGroupDB().size() == 5));
		Activity login = next();
		assertTrue(login instanceof LoginActivity);
		tapLogin(login, name, password);
		assertTrue(await(login::isFinishing));
		// Later checks then see only screens opened after sign-in.
		shadowOf(app()).clearNextStartedActivities();
	}

	/** Waits for the dialog showing the text as title or message, takes its first button and returns the screen it opens. */
	protected static Intent openDialog(String text) {
		assertTrue(waitUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Concatenating with "" turns a null title or message into "null" instead of throwing.
			return dialog != null && dialog.isShowing()
					&& (text.equals("" + shadowOf(dialog).getTitle()) || text.equals("" + shadowOf(dialog).getMessage()));
		}));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is taken as the dialog's first button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !dialog.isShowing());
		// May be null when the button opens no screen.
		return nextIntent();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts a user sees on the screen, one a line. */
	protected static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// isShown is false when the view or any ancestor is hidden, so the whole hidden subtree is
		// skipped.
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// An empty field contributes its hint instead, so placeholders appear in the output.
			CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (text != null && text.length() > 0)
				out.append(text).append('\n');
		}
		// Depth-first, so the lines follow the order of the view tree.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
