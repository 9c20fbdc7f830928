/*
 * Stand-in for the Xiaomi push SDK's MiPushClient (com.xiaomi.mipush.sdk), written from this
 * app's callers. No network: the registration, the alias and the paused state are kept in the
 * "mipush" shared preferences, as the push service would hold them.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class MiPushClient {

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
	}

	/**
	 * Nothing is ever reported to a push message receiver here, while the SDK delivers its
	 * registration and command results there.
	 */
	public static void registerPush(Context context, String appId, String appToken) {
		preferences(context).edit().putString("app_id", appId).putString("app_token", appToken).apply();
	}

	public static void setAlias(Context context, String alias, String category) {
		preferences(context).edit().putString("alias", alias).apply();
	}

	public static void pausePush(Context context, String category) {
		preferences(context).edit().putBoolean("paused", true).apply();
	}

	public static void resumePush(Context context, String category) {
		preferences(context).edit().putBoolean("paused", false).apply();
	}
}
