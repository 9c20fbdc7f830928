/*
 * Turns push delivery on and off, and turns a received push message into either a notification or
 * an in-app dialog. setPush stores the choice as "1" or "0" in the system preferences and, to
 * match it, starts or stops PushService and resumes or pauses MiPushClient. getPush reads the
 * value back and treats anything other than "0" as enabled. push takes the notification path when
 * no context is given or CommonManager.isAppBackground reports true; otherwise it shows a dialog
 * whose confirm button opens MainActivity. Both paths build their extras with getBundle, and
 * loadData turns a JSON string into the flat map these methods take.
 */
package com.jaltero.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.wj.manager.CommonManager;
import com.wj.manager.JsonManager;
import com.jaltero.yq.R;
import com.jaltero.yq.activity.MainActivity;
import com.jaltero.yq.unit.Constants;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushManager {
	/**
	 * Rebuilt on every setPush call; startPush and stopPush read it, so they depend on setPush
	 * having assigned it first.
	 */
	private static Intent pushServiceIntent;

	public static void setPush(Context context) {
		setPush(context, getPush());
	};

	public static void setPush(Context context, boolean flag) {
		pushServiceIntent = CommonManager
				.getIntent(context, PushService.class);
		if (flag) {
			CommonManager
					.setPreferences(CommonManager.PREFERENCES_SYS, "push", "1");
			startPush(context);
		} else {
			CommonManager
					.setPreferences(CommonManager.PREFERENCES_SYS, "push", "0");
			stopPush(context);
		}
	}

	private static void stopPush(Context context) {
		context.stopService(pushServiceIntent);
		MiPushClient.pausePush(context, null);
	}

	private static void startPush(Context context) {
		context.startService(pushServiceIntent);
		MiPushClient.resumePush(context, null);
	}

	public static boolean getPush() {
		String push = CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "push", "1");
		return !CommonManager.compare(push, "0");
	}

	public static void push(final Context context, final Map<String, Object> map) {
		if (CommonManager.isNotEmpty(map)) {
			String title = (String) map.get("title");
			// A missing or empty title falls back to the app name. This writes into the caller's
			// map, so the change shows in the notification or dialog built from it.
			if (!CommonManager.isNotEmpty(title)) {
				map.put("title", Constants.APP_NAME);
			}
			if (context == null || CommonManager.isAppBackground(context)) {

				MessageNotification messageNotification = MessageNotification
						.getInstance(context);
				messageNotification.showNotification(map);
			} else {
				showDialog(context, map);
			}
		}
	}

	private static void showDialog(final Context context,
			final Map<String, Object> map) {
		AlertDialog dialog = CommonManager.getDialog(map);
		dialog.setIcon(R.drawable.push_icon);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "立即查看",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						start(context, map);
					}
				});

		// The listener is empty, so this button only closes the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "以后再说",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		dialog.show();
	}

	private static void start(Context context,
			final Map<String, Object> map) {
		Bundle intentBundle = getBundle(map);
		Intent intent = CommonManager.getIntent(context, MainActivity.class);
		// NEW_TASK lets the activity start even from a non-Activity context such as the polling
		// service, and CLEAR_TOP brings an existing MainActivity to the front instead of stacking
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("context", context);
		parameterMap.put("intent", intent);
		parameterMap.put("intentBundle", intentBundle);
		CommonManager.startActivity(parameterMap);
	}

	public static Bundle getBundle(Map<String, Object> map) {
		CommonManager.e(map);
		Bundle intentBundle = new Bundle();
		if (CommonManager.isNotEmpty(map)) {

			String toCommand = (String) map.get("toCommand");
			String cid = (String) map.get("cid");
			// Plate defaults to 1 and is overridden for three cid values: cid "1004" gives plate
			// 3, while an unlisted cid keeps 1.
			intentBundle.putInt("plate", 1);
			if (CommonManager.compare(cid, "1001")) {
				intentBundle.putInt("plate", 2);
			} else if (CommonManager.compare(cid, "1004")) {
				intentBundle.putInt("plate", 3);
			} else if (CommonManager.compare(cid, "1006")) {
				intentBundle.putInt("plate", 4);
			}
			// page is set only when toCommand equals "00"; otherwise the key is absent from the
			// bundle.
			if (CommonManager.compare(toCommand, "00")) {
				intentBundle.putInt("page", 1);
			}
			intentBundle.putString("type", "0");
			// Source keys are renamed here, for example isType becomes detail_show_type and newsId
			// becomes id.
			intentBundle.putString("detail_show_type",
					(String) map.get("isType"));
			intentBundle.putString("color_number",
					(String) map.get("colorNumber"));
			intentBundle.putString("read",
					(String) map.get("read"));
			intentBundle.putString("id",
					(String) map.get("newsId"));
		}
		return intentBundle;
	}

	public static Map<String, Object> loadData(String html) {
		String objectName[] = { "params" };
		String arrayName[] = null;
		JsonManager jsonManager = JsonManager.getInstance();
		List<List<Map<String, Object>>> lists;
		// The JsonManager singleton is shared, so parsing holds its lock.
		synchronized (jsonManager) {
			lists = jsonManager.resolution("", html, objectName, arrayName);
		}
		lists = CommonManager.cleanLists(lists);
		Map<String, Object> map = new HashMap<String, Object>();
		if (CommonManager.isNotEmpty(lists)) {
			List<Map<String, Object>> list = lists.get(0);
			if (CommonManager.isNotEmpty(list)) {
				// Merges every map of the first parsed list into one, with later maps winning on
				// duplicate keys. An empty parse yields an empty map rather than null.
				for (int i = 0; i < list.size(); i++) {
					Map<String, Object> mapTemp = list.get(i);
					map.putAll(mapTemp);
				}
				return map;
			}
		}
		return map;
	}
}
