package com.jaltero.yq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaltero.yq.activity.MainActivity;
import com.jaltero.yq.activity.SearchActivity;
import com.jaltero.yq.activity.SelectTypeActivity;
import com.jaltero.yq.activity.SentimentNewsActivity;
import com.jaltero.yq.activity.SettingActivity;
import com.jaltero.yq.activity.SplashActivity;
import com.jaltero.yq.activity.DetailActivity;
import com.wj.manager.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Jobs 6 to 10: the main screen, the news lists, group selection, monitoring and keyword news. */
public class NewsJobsTest extends AppTest {

	/** Runs the main looper with its clock moving on (the lists load after delays) until the condition holds. */
	private static void await(BooleanSupplier condition) {
		assertTrue(waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		}, 15000));
	}

	/** Starts the app and signs in user 13800000001 on the login screen the splash opens. */
	private static void login() {
		long t1=System.currentTimeMillis();
		Activity splash = start(SplashActivity.class);
		long t0=t1;
		System.out.println("splash "+(System.currentTimeMillis()-t0));
		await(() -> splash.isFinishing() && UserManager.getGroupDB().size() == 5);
		System.out.println("splash done "+(System.currentTimeMillis()-t0));
		Activity login = next();
		System.out.println("login started "+(System.currentTimeMillis()-t0));
		((EditText) login.findViewById(R.id.name_edit)).setText("13800000001");
		((EditText) login.findViewById(R.id.password_edit)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		System.out.println("clicked "+(System.currentTimeMillis()-t0));
		await(login::isFinishing);
		System.out.println("logged in "+(System.currentTimeMillis()-t0));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	private static String title(int position) {
		return String.valueOf(MainActivity.adapter.getPageTitle(position));
	}

	/** Taps the middle of the tab strip. */
	private static void tapCentreTab() {
		View indicator = MainActivity.indicator;
		long t = SystemClock.uptimeMillis();
		float x = indicator.getWidth() / 2f, y = indicator.getHeight() / 2f;
		indicator.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		indicator.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void mainScreen() {
		long t0=System.currentTimeMillis();
		login();
		System.out.println("login "+(System.currentTimeMillis()-t0));
		MainActivity main = start(MainActivity.class);
		System.out.println("main "+(System.currentTimeMillis()-t0));
		assertEquals("栏目 快讯 热点 观察 监测", title(0) + " " + title(1) + " " + title(2) + " " + title(3) + " " + title(4));
		assertEquals(1, MainActivity.pager.getCurrentItem());
		System.out.println(texts(main));
	}
}
