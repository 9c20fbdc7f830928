/*
 * Exercises the settings-related screens against the stub server through the AppTest helpers.
 * These cover profile and password edits, the settings switches and cache cleaning, and the about
 * screen. They also cover update checks with APK downloads, the download centre and the main
 * screen's sync of plates, templet and push settings. Each test signs in where needed, starts an
 * activity, clicks views and waits with await, tip or the local step loop for asynchronous
 * results. Two private helpers read state that is not exposed directly: thumbX finds where a
 * switch draws its thumb, and notice returns the latest dialog only if it is showing with an
 * expected title.
 */
package com.jaltero.yq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.jaltero.push.PushManager;
import com.jaltero.push.PushService;
import com.jaltero.yq.activity.AboutActivity;
import com.jaltero.yq.activity.DownloadActivity;
import com.jaltero.yq.activity.MainActivity;
import com.jaltero.yq.activity.SettingActivity;
import com.jaltero.yq.activity.UpdateImActivity;
import com.jaltero.yq.activity.UpdatePwActivity;
import com.jaltero.yq.unit.Constants;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.wj.manager.CommonManager;
import com.wj.manager.DownloadManager;
import com.wj.manager.SysManager;
import com.wj.manager.UpdateManager;
import com.wj.manager.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Profile, password, settings, about, update, download centre and the main screen's sync. */
public class SettingsJobsTest extends AppTest {

	@Test
	public void profileLoadsAndSavesEmail() {
		signIn("13800000003", "111111");
		UpdateImActivity im = start(UpdateImActivity.class);
		// The phone field is filled from the server asynchronously, so editing starts only once
		// the signed-in number appears.
		assertTrue(await(() -> "13800000003".equals(text(im, R.id.phone_edit))));
		// An address with nothing after the @ is refused with a toast, and the screen stays open
		// for the second attempt.
		type(im, R.id.email_edit, "wangwu@");
		im.findViewById(R.id.header_right_btn).performClick();
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		String email = "wangwu" + System.currentTimeMillis() % 100000 + "@example.com";
		type(im, R.id.email_edit, email);
		im.findViewById(R.id.header_right_btn).performClick();
		// A successful save finishes the activity, and the new address must also reach
		// UserManager's stored email.
		assertTrue(await(im::isFinishing));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(email, UserManager.getEmail());
	}

	@Test
	public void changePasswordAsksBeforeLeavingAndServerKeepsTheNewOne() {
		signIn("13800000003", "111111");
		UpdatePwActivity pw = start(UpdatePwActivity.class);
		pw.findViewById(R.id.header_right_btn).performClick();
		// Saving with the old password empty is refused with a toast.
		assertEquals("原密码不可为空", ShadowToast.getTextOfLatestToast());
		type(pw, R.id.pw_edit, "111111");
		type(pw, R.id.pw_new_edit, "333333");
		// Leaving through the left header button with unsaved input raises a confirm dialog and
		// does not finish the activity.
		pw.findViewById(R.id.header_left_btn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("尚未保存，确定离开当前页面？", shadowOf(ask).getTitle().toString());
		assertFalse(pw.isFinishing());
		// In this dialog the negative button is the save action, so clicking it submits the change
		// and then finishes the screen.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 保存
		assertTrue(await(pw::isFinishing));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// changing it back succeeds only when the server checks against the new one
		UpdatePwActivity back = start(UpdatePwActivity.class);
		type(back, R.id.pw_edit, "333333");
		type(back, R.id.pw_new_edit, "111111");
		back.findViewById(R.id.header_right_btn).performClick();
		assertTrue(await(back::isFinishing));
	}

	@Test
	public void settingsSwitchesAndCache() throws Exception {
		signIn("13800000001", "123456");
		// A 2048-byte APK in the root directory and an empty image in the image loader's cache
		// directory give the clean button something to measure and delete.
		File old = new File(CommonManager.getRootDir(), "old.apk");
		try (FileOutputStream out = new FileOutputStream(old)) {
			out.write(new byte[2048]);
		}
		File image = new File(StorageUtils.getOwnCacheDirectory(app(), Constants.ROOT), "cached.png");
		assertTrue(image.createNewFile());
		SettingActivity s = start(SettingActivity.class);
		// The button label gains a bracketed size only after the cache is measured, so the test
		// waits for it.
		assertTrue(await(() -> text(s, R.id.clean_btn).startsWith("清除缓存(")));
		// a new user's switches show night mode off (thumb left) and push on (thumb right)
		assertTrue(thumbX(s.nightModeCheck) < s.nightModeCheck.getWidth() / 2f);
		assertTrue(thumbX(s.pushCheck) > s.pushCheck.getWidth() / 2f);

		s.findViewById(R.id.night_mode_layout).performClick();
		// Night mode both stores the flag and dims the window to a brightness of 0.1.
		assertTrue(CommonManager.getScreenBrightnessMode());
		assertEquals(0.1f, s.getWindow().getAttributes().screenBrightness, 0f);

		s.findViewById(R.id.push_layout).performClick();
		// Turning push off stores false and stops PushService. Started services are then cleared
		// so that the next check sees only the start caused by turning push back on.
		assertFalse(PushManager.getPush());
		assertEquals(PushService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		shadowOf(app()).clearStartedServices();
		s.findViewById(R.id.push_layout).performClick();
		assertTrue(PushManager.getPush());
		assertEquals(PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// One click must leave automatic update off, so it starts switched on for a new user.
		s.findViewById(R.id.update_check).performClick();
		assertFalse(UpdateManager.getUpdateAuto());

		s.findViewById(R.id.clean_btn).performClick();
		assertTrue(tip("清理完成"));
		// Cleaning deletes both seeded files, and the label then drops its size.
		assertFalse(old.exists() || image.exists());
		assertTrue(await(() -> "清除缓存".equals(text(s, R.id.clean_btn))));
	}

	/** Where the switch draws its thumb. */
	private static float thumbX(View view) {
		// A bare Canvas is enough because Robolectric's shadow records the draw calls; the first
		// circle drawn is taken as the thumb.
		Canvas canvas = new Canvas();
		view.draw(canvas);
		return shadowOf(canvas).getDrawnCircle(0).centerX;
	}

	@Test
	public void aboutShowsTempletOrDefaultAndCopiesDeviceInfo() {
		AboutActivity plain = start(AboutActivity.class);
		// Without a stored templet, the about screen falls back to Constants.APP_NAME.
		assertEquals("应用名称 : " + Constants.APP_NAME, text(plain, R.id.templet_app_name));
		Map<String, Object> templet = new HashMap<String, Object>();
		templet.put("appName", "舆情助手");
		templet.put("customServiceMobile", "400-800-0000");
		// Once the templet is stored, a new AboutActivity shows its appName and
		// customServiceMobile together with the version from Constants.
		UserManager.setTemplet(templet);
		AboutActivity about = start(AboutActivity.class);
		String shown = texts(about);
		// The full screen text is the assertion message, so a failure prints what was shown.
		assertTrue(shown, shown.contains("应用名称 : 舆情助手\n版本号 : V" + Constants.VERSION + "\n客服电话: 400-800-0000"));
		// A long click copies device info that includes the version to the clipboard.
		about.findViewById(R.id.about_layout).performLongClick();
		ClipboardManager clip = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("version: " + Constants.VERSION));
	}

	@Test
	public void updateFoundInBackgroundThenDownloadedFromSettings() {
		signIn("13800000002", "654321");
		start(MainActivity.class);
		// Advancing the clock by 20 times DELAYTIME lets the main screen's delayed, silent update
		// check run.
		idle(Constants.DELAYTIME * 20L);
		assertTrue(await(() -> notice("软件版本更新") != null));
		assertEquals("新版本：新增图表，修复若干问题", shadowOf(notice("软件版本更新")).getMessage().toString());
		// Choosing the negative button ("以后再说") dismisses the dialog yet leaves the update flag
		// set, which the settings screen then marks with a water drop.
		notice("软件版本更新").getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 以后再说
		assertTrue(UpdateManager.getUpdate());

		SettingActivity s = start(SettingActivity.class);
		assertEquals(View.VISIBLE, s.findViewById(R.id.update_waterDrop).getVisibility());
		s.findViewById(R.id.update_layout).performClick();
		assertTrue(await(() -> notice("软件版本更新") != null));
		notice("软件版本更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 下载
		View progress = s.findViewById(R.id.update_progress_layout);
		// step runs the looper one task at a time, so it can see the in-between state where the
		// progress layout is shown and the value is no longer 0%.
		assertTrue(step(() -> progress.getVisibility() == View.VISIBLE && !"0%".equals(text(s, R.id.update_progress))));
		// The progress text is the bar's value plus a percent sign; a bar at 37 shows as 37%.
		assertEquals(((ProgressBar) s.findViewById(R.id.update_progressBar)).getProgress() + "%", text(s, R.id.update_progress));
		// The finished APK is handed on as an ACTION_VIEW intent with the package-archive type,
		// and a file over 48000 bytes shows that the whole download arrived.
		Intent install = opened(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 48000);
		assertEquals("100%", text(s, R.id.update_progress));
	}

	@Test
	public void manualCheckTipsWhenNoneAvailable() {
		signIn("13800000001", "123456");
		MainActivity main = start(MainActivity.class);
		idle(Constants.DELAYTIME * 20L); // the main screen's own silent check has run
		// Earlier activity starts are dropped so that next() returns the settings screen opened by
		// pic6.
		shadowOf(app()).clearNextStartedActivities();
		main.findViewById(R.id.pic6).performClick();
		Activity s = next();
		// Toasts are reset so that tip matches only a toast raised by this manual check.
		ShadowToast.reset();
		s.findViewById(R.id.update_layout).performClick();
		assertTrue(tip("当前已是最新版本"));
		// When no newer version exists, the update flag stays false.
		assertFalse(UpdateManager.getUpdate());
	}

	@Test
	public void downloadCancelledFromSettingsLeavesNothingToInstall() {
		signIn("13800000002", "654321");
		MainActivity.downloadManager = new DownloadManager(); // as the main screen under the settings holds it
		SettingActivity settings = start(SettingActivity.class);
		settings.findViewById(R.id.update_layout).performClick();
		assertTrue(await(() -> notice("软件版本更新") != null));
		notice("软件版本更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Cancel is clicked right after the download starts. The partial .tmp file must remain
		// while its URL leaves downloadlist.
		settings.findViewById(R.id.update_cancel_btn).performClick();
		File tmp = new File(CommonManager.getRootDir(), "yq-2.1.0.apk.tmp");
		assertTrue(await(() -> tmp.exists() && !DownloadManager.downloadlist.contains(Constants.HTTP_URL + "files/yq-2.1.0.apk")));
		idle(100);
		// After a further 100 ms of idling, the file must still be below full size and no install
		// intent may have been sent.
		assertTrue(tmp.length() < 48000); // stopped and not handed on to install
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.update_progress_layout).getVisibility());
		assertNull(nextIntent());
	}

	@Test
	public void downloadCentreFetchesPdfReaderFromThisMachine() {
		// The download centre is used without signing in.
		DownloadActivity d = start(DownloadActivity.class);
		d.findViewById(R.id.download_btn).performClick();
		AlertDialog notice = notice("下载PDF软件");
		assertNotNull(notice);
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The PDF reader arrives as an APK, so it goes to the installer. The saved file must be
		// named FoxitPDF.apk and be over 64000 bytes.
		Intent install = opened(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		File file = new File(install.getData().getPath());
		assertEquals("FoxitPDF.apk", file.getName());
		assertTrue(file.length() > 64000);
	}

	/** A downloaded PDF is opened for reading instead of being handed to the installer. */
	@Test
	public void downloadedPdfOpensForReading() {
		start(DownloadActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("fileName", "guide");
		bundle.putString("fileUrl", Constants.HTTP_URL + "files/guide.pdf");
		bundle.putString("fileTitle", "使用手册");
		DownloadManager manager = new DownloadManager();
		// init gets a null first argument here. The file name, URL and title come from the bundle,
		// and the title is what notice matches below.
		manager.init(null, bundle);
		manager.start();
		notice("使用手册").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent open = opened(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		// A .pdf result is opened with application/pdf instead of the installer type.
		assertEquals("application/pdf", open.getType());
		assertEquals("guide.pdf", new File(open.getData().getPath()).getName());
		// a file the server does not have: the download closes with a tip and can be asked for again
		bundle.putString("fileUrl", Constants.HTTP_URL + "files/missing.pdf");
		// The same manager is reused with only the URL changed, so the first download must not
		// block the second.
		manager.init(null, bundle);
		manager.start();
		notice("使用手册").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(tip("下载失败"));
		// After a failure the download dialog is closed, not left showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The failed URL is removed from downloadlist, which is what lets it be requested again.
		assertFalse(DownloadManager.downloadlist.contains(Constants.HTTP_URL + "files/missing.pdf"));
	}

	@Test
	public void mainScreenSyncsSystemTempletPlatesAndPush() {
		signIn("13800000001", "123456");
		List<Map<String, Object>> plates = UserManager.getPlateList();
		// A stored plate title is changed to 旧名 so the test can tell that the server's title
		// replaced it.
		plates.get(1).put("title", "旧名");
		UserManager.setPlate(plates);
		MainActivity main = start(MainActivity.class);
		// title1 showing 快讯 means the server's plate list has overwritten the local edit.
		assertTrue(await(() -> "快讯".equals(text(main, R.id.title1))));
		// The same sync also stores the download centre image, the push URL and the push system
		// id, all under HTTP_URL.
		assertEquals(Constants.HTTP_URL + "files/download.png", SysManager.getDownloadCenterImage());
		assertEquals(Constants.HTTP_URL + "push/pull.xhtml", CommonManager.getPushUrl());
		assertEquals("yq-push-1", CommonManager.getPushSystemId());
		// The templet arrives after the plates, once the delayed work has run.
		idle(Constants.DELAYTIME * 20L);
		assertTrue(await(() -> "400-800-0000".equals(UserManager.getTempletCustomServiceMobile())));
		assertEquals("舆情助手", UserManager.getTempletAppName());
	}

	/** With automatic updates on and Wi-Fi the update downloads unasked and then offers to install; switched off it asks first. */
	@Test
	public void automaticUpdateOnWifiDownloadsUnaskedThenOffersInstall() {
		signIn("13800000002", "654321");
		AboutActivity screen = start(AboutActivity.class);
		// The active network is faked as connected Wi-Fi, the condition the automatic download is
		// tested under.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// With automatic update off, the check only asks through the update dialog, which the
		// negative button dismisses.
		UpdateManager.setUpdateAuto(false);
		UpdateManager.initCheckUpdateNetData(new Bundle(), new DownloadManager());
		assertTrue(await(() -> notice("软件版本更新") != null));
		notice("软件版本更新").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		UpdateManager.setUpdateAuto(true);
		UpdateManager.initCheckUpdateNetData(new Bundle(), new DownloadManager());
		// With it on, the APK downloads fully before the 文件安装 dialog shows, and nothing is opened
		// until install is chosen.
		assertTrue(await(() -> notice("文件安装") != null));
		assertTrue(new File(CommonManager.getRootDir(), "yq-2.1.0.apk.tmp").length() > 48000);
		assertNull(nextIntent());
		notice("文件安装").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 安装
		assertEquals("application/vnd.android.package-archive", opened(i -> Intent.ACTION_VIEW.equals(i.getAction())).getType());
	}

	/** Runs the main looper one message at a time until the condition holds, to see a passing state. */
	private static boolean step(BooleanSupplier condition) {
		// The loop returns true as soon as the condition holds, or false after 10 seconds of wall
		// time; Thread.yield gives other threads a turn between checks.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.yield()) {
			if (System.currentTimeMillis() > end)
				return false;
			// Only one queued task runs per pass instead of idling the whole queue, so short-lived
			// states are not skipped.
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return true;
	}

	private static AlertDialog notice(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null unless the latest dialog is showing with exactly this title; String.valueOf
		// turns a null title into text instead of throwing.
		return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
	}
}
