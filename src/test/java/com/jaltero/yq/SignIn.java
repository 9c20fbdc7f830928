package com.jaltero.yq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.jaltero.yq.activity.SplashActivity;
import com.wj.manager.CommonManager;
import com.wj.manager.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The signed-in state the splash and the login screen leave, and answering the dialogs the app shows then. */
class SignIn {

	/** Starts the splash and waits for its database task (default plates and groups). */
	static void splash() throws InterruptedException {
		AppTest.start(SplashActivity.class);
		CountDownLatch seeded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(seeded::countDown);
		seeded.await(10, TimeUnit.SECONDS);
	}

	/** Stores the user as the login does and fetches its serial id. */
	static void user(String name, String password, String encode) {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("userEncode", encode);
		user.put("userName", name);
		user.put("userPassword", password);
		user.put("status", "1");
		UserManager.setUser(user);
		CommonManager.loadSerialId();
		AppTest.waitUntil(() -> CommonManager.isNotEmpty(CommonManager.getSerialId()));
	}

	/** Waits for the dialog showing the text as title or message, takes its first button and returns the screen it opens. */
	static Intent openDialog(String text) {
		assertTrue(AppTest.waitUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& (text.equals("" + shadowOf(dialog).getTitle()) || text.equals("" + shadowOf(dialog).getMessage()));
		}));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTest.waitUntil(() -> !dialog.isShowing());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
