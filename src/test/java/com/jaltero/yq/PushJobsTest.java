/*
 * Drives the push path end to end under Robolectric. After the splash and a seeded user, the main
 * screen must start PushService, and a local server answers its poll with the one XML message in
 * PUSH. The foreground dialog that message raises yields an intent back to MainActivity, which
 * selects a pager page and opens the detail. The test also checks the poll's query string. It then
 * checks that destroying the service stops further polls, even after the stored push time is reset
 * and the clock is moved on.
 */
package com.jaltero.yq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jaltero.push.PushService;
import com.jaltero.yq.activity.DetailActivity;
import com.jaltero.yq.activity.MainActivity;
import com.jaltero.yq.unit.Constants;
import com.wj.manager.CommonManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushJobsTest extends AppTest {

	/** A pending message as the push server sends it (the stub server delivers each only once). */
	private static final String PUSH = "<root><total>1</total><item><title>热点提醒</title><content>河道出现大面积死鱼</content>"
			+ "<details><newsId>106</newsId><cid>1004</cid><toCommand>00</toCommand><isType>1</isType><colorNumber>#1976D2</colorNumber>"
			+ "<read>0</read></details><params><key>msgId</key><value>2</value></params></item></root>";

	/** The service polls the push URL, a message in the foreground shows a dialog, opening it shows its plate and detail. */
	@Test
	public void pushInForegroundOpensPlateAndDetail() throws Exception {
		splash();
		seedUser("13800000001", "123456", "E5A1C001");
		start(MainActivity.class);
		// waitUntil returns false on timeout, so this fails if checkPush never becomes true; the
		// started service is read only after this, once it has been recorded.
		assertTrue(waitUntil(CommonManager::checkPush));
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
		Intent opened;
		// The try-with-resources block closes the server before the dialog assertions, so every
		// step that needs a server reply happens inside it.
		try (LocalServer push = new LocalServer(PUSH)) {
			push.route("/push/");
			// Only create() is called, so polling has to begin from the service's creation for
			// this test to pass; the recorded intent is passed so the service gets the same
			// extras.
			ServiceController<PushService> poller = Robolectric.buildService(PushService.class, service).create();
			opened = openDialog("河道出现大面积死鱼");
			// The first recorded query must carry the command, the system id and toId; %7C is the
			// URL encoding of '|', so toId reads 2|E5A1C001, the last value given to seedUser.
			assertTrue(push.queries.get(0).contains("c=2006&systemId=yq-push-1&toId=2%7CE5A1C001"));
			// once destroyed, the service polls no more
			poller.destroy();
			int polls = push.queries.size();
			// The push time is reset and the clock advanced by a tenth of PUSHTIME so any leftover
			// schedule has a chance to fire; the next line then allows 2000 ms for a new query and
			// expects none.
			CommonManager.setPreferences(CommonManager.PREFERENCES_TEMP, "pushTime", "0");
			idle(Constants.PUSHTIME / 10);
			assertFalse(waitUntil(() -> push.queries.size() > polls, 2000));
		}
		// The dialog was raised while the server ran, and its title is the item's title element.
		assertEquals("热点提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// Relaunching with the dialog's intent must put the pager on item 2 for cid 1004, and the
		// next started intent must be DetailActivity with newsId 106 as its id extra.
		start(MainActivity.class, opened);
		assertEquals(2, MainActivity.pager.getCurrentItem());
		Intent detail = nextIntent();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("106", detail.getStringExtra("id"));
	}
}
