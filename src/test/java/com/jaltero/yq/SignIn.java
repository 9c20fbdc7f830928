package com.jaltero.yq;

import android.os.AsyncTask;

import com.jaltero.yq.activity.SplashActivity;
import com.wj.manager.CommonManager;
import com.wj.manager.UserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Leaves the app as the splash and the login screen do for a signed-in user. */
class SignIn {

	/** Splash (default plates and groups), then the user stored as the login keeps it, with its serial id. */
	static void user(String name, String password, String encode) throws InterruptedException {
		AppTest.start(SplashActivity.class);
		// The splash seeds the database in an AsyncTask; this runs after it on the same executor.
		CountDownLatch seeded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(seeded::countDown);
		seeded.await(10, TimeUnit.SECONDS);
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("userEncode", encode);
		user.put("userName", name);
		user.put("userPassword", password);
		user.put("status", "1");
		UserManager.setUser(user);
		CommonManager.loadSerialId();
		AppTest.waitUntil(() -> CommonManager.isNotEmpty(CommonManager.getSerialId()));
	}
}
