/*
 * Checks how PushManager and PushService turn server messages into notifications and launch
 * bundles. The first test marks the app's process as cached so that messages become notifications
 * instead of the foreground dialog. It then polls a local server that returns two items and reads
 * back each notification's pending intent by its ticker text. The second test feeds JSON straight
 * to loadData and getBundle to pin the mapping from cid, toCommand, newsId and isType to the
 * plate, page, id and detail_show_type entries.
 */
package com.jaltero.yq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.jaltero.push.MessageNotification;
import com.jaltero.push.PushManager;
import com.jaltero.push.PushService;
import com.jaltero.yq.activity.SplashActivity;
import com.wj.manager.CommonManager;
import com.wj.manager.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** How push messages are grouped, shown in the background and turned into the main screen's bundle. */
public class PushRulesTest extends AppTest {

	@Test
	public void eachItemWithItsDetailsAndParamsBecomesANotificationInTheBackground() throws Exception {
		Application app = app();
		// No activity is started here, so the manager statics get the application by hand before
		// seedUser and initGetPushNetData use them.
		CommonManager.context = app;
		UserManager.context = app;
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		// The only process listed for this package gets cached importance, so the app reads as
		// being in the background.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		seedUser("13800000001", "123456", "E5A1C001");
		CommonManager.initGetPushNetData();
		assertTrue(waitUntil(CommonManager::checkPush));
		// Ticker texts are title:content. The second item, with cid 1006 and toCommand 00, is
		// expected below to open plate 4, page 1 and id 7.
		String reply = "<root><total>2</total>" + item("快讯提醒", "一", "1001", "01", "101") + item("观察提醒", "二", "1006", "00", "7") + "</root>";
		try (LocalServer push = new LocalServer(reply)) {
			push.route("/push/");
			Robolectric.buildService(PushService.class).create();
			// Waiting only for the second ticker assumes both notifications are posted by then;
			// the first is looked up after the server has closed.
			assertTrue(waitUntil(() -> ticker("观察提醒:二") != null));
		}
		// each notification opens its own push
		assertEquals("101", shadowOf(ticker("快讯提醒:一").contentIntent).getSavedIntent().getStringExtra("id"));
		Intent open = shadowOf(ticker("观察提醒:二").contentIntent).getSavedIntent();
		// Notifications open SplashActivity, not MainActivity, and carry plate, page and id as
		// extras.
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(4, open.getIntExtra("plate", 0));
		assertEquals(1, open.getIntExtra("page", 0));
		assertEquals("7", open.getStringExtra("id"));
	}

	@Test
	public void messageContentGivesPlatePageAndDetail() {
		// cid 1004 with toCommand 00 gives plate 3 and page 1, and it copies newsId to id and
		// isType to detail_show_type.
		Bundle detail = PushManager.getBundle(PushManager.loadData("{\"title\":\"t\",\"params\":{\"cid\":\"1004\",\"toCommand\":\"00\",\"newsId\":\"7\",\"isType\":\"2\"}}"));
		assertEquals(3, detail.getInt("plate"));
		assertEquals(1, detail.getInt("page"));
		assertEquals("7", detail.getString("id"));
		assertEquals("2", detail.getString("detail_show_type"));
		// cid 1003 with toCommand 01 yields plate 1 and no page key at all.
		Bundle plate = PushManager.getBundle(PushManager.loadData("{\"params\":{\"cid\":\"1003\",\"toCommand\":\"01\"}}"));
		assertEquals(1, plate.getInt("plate"));
		assertFalse(plate.containsKey("page"));
		// Empty input gives an empty bundle instead of an exception.
		assertTrue(PushManager.getBundle(PushManager.loadData("")).isEmpty());
	}

	/**
	 * newsId doubles as the msgId param value, so each built item carries a distinct message id.
	 */
	private static String item(String title, String content, String cid, String command, String newsId) {
		return "<item><title>" + title + "</title><content>" + content + "</content><details><newsId>" + newsId + "</newsId><cid>" + cid
				+ "</cid><toCommand>" + command + "</toCommand></details><params><key>msgId</key><value>" + newsId + "</value></params></item>";
	}

	/** The notification with this ticker text, or null. */
	private static Notification ticker(String text) {
		// The comparison uses "" + tickerText, so a null ticker becomes the text "null" and is
		// skipped instead of throwing.
		for (Notification n : shadowOf(MessageNotification.getInstance(app()).getNotificationManager()).getAllNotifications())
			if (text.equals("" + n.tickerText))
				return n;
		return null;
	}
}
