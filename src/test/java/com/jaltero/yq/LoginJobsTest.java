/*
 * Drives the sign-in screens under Robolectric with AppTest's helpers, checking what the user is
 * shown (toasts, tips, enabled buttons, started screens) and what UserManager and CommonManager
 * store. login and draw are the shared steps: login passes through the login screen to the gesture
 * unlock, and draw turns cell numbers into one touch stroke on the pattern view. Within each test
 * the steps build on state left by the ones before, such as the stored user, the name history or a
 * saved pattern, so their order matters.
 */
package com.jaltero.yq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.jaltero.lock.CreateGesturePasswordActivity;
import com.jaltero.lock.UnlockGesturePasswordActivity;
import com.jaltero.producttour.ProductTourActivity;
import com.jaltero.push.MessageNotification;
import com.jaltero.yq.activity.BaseActivity;
import com.jaltero.yq.activity.LoginActivity;
import com.jaltero.yq.activity.MainActivity;
import com.jaltero.yq.activity.SettingActivity;
import com.jaltero.yq.activity.SplashActivity;
import com.jaltero.yq.unit.Constants;
import com.wj.manager.CommonManager;
import com.wj.manager.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Start, product tour, login, forgotten password, gesture lock, logout. */
public class LoginJobsTest extends AppTest {

	/** Logs in through the login screen, which goes on to the gesture unlock. */
	private static void login(String name, String password) {
		tapLogin(start(LoginActivity.class), name, password);
		opened(UnlockGesturePasswordActivity.class);
	}

	/** Draws a pattern through the given cells (0–8, row by row) with the finger. */
	private static void draw(Activity a, int... cells) {
		View v = a.findViewById(R.id.gesture_pattern);
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < cells.length; k++) {
			// Each cell maps to the centre of its ninth of the view: cell 5 is column 2, row 1, so
			// x is width·5/6 and y is height·3/6.
			float x = v.getWidth() * (cells[k] % 3 * 2 + 1) / 6f, y = v.getHeight() * (cells[k] / 3 * 2 + 1) / 6f;
			// The first cell sends DOWN and the later cells MOVE; the UP after the last cell ends
			// the stroke so the view judges the pattern.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (k == cells.length - 1)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	@Test
	public void splashSeedsPlatesCancelsNotificationsAndOpensLoginOrUnlock() {
		NotificationManager nm = MessageNotification.getInstance(app()).getNotificationManager();
		// A notification posted before the splash must be gone after it.
		nm.notify(1000, new Notification());
		start(SplashActivity.class);
		// The splash seeds the database in the background and then sets the db-2.0.0 preference,
		// so once the wait ends the plates and groups below exist.
		assertTrue(waitUntil(() -> "1".equals(CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "db-2.0.0", ""))));
		List<String> titles = new ArrayList<>();
		for (Map<String, Object> plate : UserManager.getPlateDB())
			titles.add((String) plate.get("title"));
		assertEquals(List.of("栏目", "快讯", "热点", "观察", "监测"), titles);
		assertEquals(5, UserManager.getGroupDB().size());
		assertEquals(0, shadowOf(nm).size());
		// Nothing is started before the splash delay; idling the looper for 3 seconds lets it open
		// the login screen.
		assertNull(shadowOf(app()).peekNextStartedActivity());
		idle(3000);
		opened(LoginActivity.class);

		// a signed-in user (status 1) is sent to the gesture unlock and signed in again with the stored password
		seedUser("13800000001", "123456", "E5A1C001");
		start(SplashActivity.class);
		idle(3000);
		opened(UnlockGesturePasswordActivity.class);
		// The repeated sign-in is answered in the background, so the name is awaited.
		assertTrue(waitUntil(() -> "张三".equals(UserManager.getName())));
	}

	@Test
	public void productTourShowsOnceFromLogin() {
		start(LoginActivity.class);
		// Login sends the tour intent on its first start, and the tour is started from that
		// intent.
		Activity tour = start(ProductTourActivity.class, opened(ProductTourActivity.class));
		tour.findViewById(R.id.tour_btn).performClick();
		assertTrue(tour.isFinishing());
		start(LoginActivity.class);
		// A second start of the login screen sends nothing, so the tour is shown only once.
		assertNull(nextIntent());
	}

	@Test
	public void loginTipsStoresUserAndHistoryAndGoesToLock() {
		// Clearing the name history lets the adapter count below start from zero.
		UserManager.setLoginAccount(null);
		LoginActivity login = start(LoginActivity.class);
		// The empty name is checked before the password, so each click shows the first rule
		// broken.
		type(login, R.id.name_edit, "");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("用户名不可为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.name_edit, "13800000001");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		tapLogin(login, "13800000001", "000000");
		// A wrong password gives a tip and leaves the login screen open.
		assertTrue(tip("密码错误"));
		assertFalse(login.isFinishing());

		tapLogin(login, "13800000001", "123456");
		opened(UnlockGesturePasswordActivity.class);
		assertTrue(login.isFinishing());
		Map<String, Object> user = UserManager.getUserDB();
		assertEquals("E5A1C001", user.get("userEncode"));
		assertNotEquals("123456", user.get("userPassword")); // the password is not kept as typed
		assertEquals("1", user.get("status"));
		assertEquals("E5A1C001", UserManager.getEncode());
		assertEquals("1", UserManager.getStatus());
		// The history adapter now holds the one name that logged in.
		AutoCompleteTextView name = login.findViewById(R.id.name_edit);
		assertEquals(1, name.getAdapter().getCount());
		assertEquals("13800000001", name.getAdapter().getItem(0));
	}

	@Test
	public void loginNameHistoryAddsNewNamesOnce() {
		UserManager.setLoginAccount(null);
		login("13800000001", "123456");
		login("13800000002", "654321");
		// Logging in again with a known name adds nothing: the history keeps first-login order
		// without a duplicate, while the stored user is the last one to log in.
		login("13800000001", "123456");
		AutoCompleteTextView name = start(LoginActivity.class).findViewById(R.id.name_edit);
		assertEquals("13800000001,13800000002", UserManager.getLoginAccount());
		assertEquals("E5A1C001", UserManager.getUserDB().get("userEncode"));
		assertEquals(2, name.getAdapter().getCount());
	}

	@Test
	public void forgottenPasswordTipsAndLocksButtonForAMinute() {
		LoginActivity login = start(LoginActivity.class);
		View btn = login.findViewById(R.id.forget_pw_btn), hide = login.findViewById(R.id.forget_pw_hide_btn);
		type(login, R.id.name_edit, "");
		btn.performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.name_edit, "13800000001");
		// The request needs a serial id fetched in the background, so the click waits for one.
		waitUntil(() -> CommonManager.isNotEmpty(CommonManager.getSerialId()));
		btn.performClick();
		assertTrue(tip("正在将临时密码短信发送给您，请及时修改密码！"));
		// After sending, the button is off and the hide button becomes visible to answer further
		// taps with a toast.
		assertFalse(btn.isEnabled());
		assertEquals(View.VISIBLE, hide.getVisibility());
		hide.performClick();
		assertEquals("１分钟内请不要重复点击！", ShadowToast.getTextOfLatestToast());
		// The lock lasts one minute: at 59 seconds the button is still off, and at 60 it is back
		// and the hide button is gone.
		idle(59000);
		assertFalse(btn.isEnabled());
		idle(1000);
		assertTrue(btn.isEnabled());
		assertEquals(View.GONE, hide.getVisibility());
	}

	@Test
	public void gesturePatternCreatedInSettingsUnlocksAfterLockTime() {
		login("13800000001", "123456");
		// Settings is built through a controller so that its lifecycle can be driven below to
		// reach the background lock.
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		settings.get().findViewById(R.id.lock_btn).performClick();
		Activity create = start(CreateGesturePasswordActivity.class, opened(CreateGesturePasswordActivity.class));
		draw(create, 0, 1, 2, 5, 8);
		assertEquals("请再次绘制手势密码", text(create, R.id.gesture_tip));
		// Four cells do not match the five drawn before.
		draw(create, 0, 1, 2, 5);
		assertEquals("与上次绘制不一致，请重新绘制", text(create, R.id.gesture_tip));
		// After the mismatch the pattern is drawn anew and then confirmed, so two matching draws
		// are needed.
		draw(create, 0, 1, 2, 5, 8);
		draw(create, 0, 1, 2, 5, 8);
		assertEquals("手势密码设置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(create.isFinishing());

		// a short pause does not lock; a minute in the background does
		settings.pause().stop().restart().resume();
		assertNull(nextIntent());
		settings.pause().stop();
		// Moving the saved stop time back by LOCKTIME makes the next resume count as a long stay
		// in the background without waiting.
		CommonManager.stopTime -= Constants.LOCKTIME;
		settings.restart().resume();
		// The unlock screen is started from the intent that settings sent on resume.
		Activity unlock = start(UnlockGesturePasswordActivity.class, opened(UnlockGesturePasswordActivity.class));
		settings.pause().stop().destroy();
		assertFalse(BaseActivity.activityList.contains(settings.get())); // a closed screen is let go
		// A wrong pattern leaves the unlock screen open with a tip.
		draw(unlock, 0, 3, 6, 7);
		assertEquals("手势密码错误，请重新绘制", text(unlock, R.id.gesture_tip));
		assertFalse(unlock.isFinishing());
		draw(unlock, 0, 1, 2, 5, 8);
		assertTrue(unlock.isFinishing());

		// with a pattern set, logging in goes straight to the main screen
		tapLogin(start(LoginActivity.class), "13800000001", "123456");
		opened(MainActivity.class);
	}

	@Test
	public void logoutClearsUserAndOpensLogin() throws Exception {
		login("13800000003", "111111");
		SettingActivity settings = start(SettingActivity.class);
		settings.findViewById(R.id.logout_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The logout reply is served locally so its query can be checked; the try block closes the
		// server and restores the proxy selector.
		try (LocalServer server = new LocalServer("<data><code>0000</code><message>成功</message></data>")) {
			server.route("/auth/user/updateUserStatus");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			opened(LoginActivity.class);
			// The request carries the encode of the user being logged out, so it is sent before
			// the user is cleared.
			assertTrue(server.queries.get(0).contains("userEncode=E5A1C003"));
		}
		assertTrue(settings.isFinishing());
		// After logout the account is null, the user table is empty and the encode is an empty
		// string.
		assertNull(UserManager.getAccount());
		assertTrue(UserManager.getUserDB().isEmpty());
		assertEquals("", UserManager.getEncode());
	}
}
