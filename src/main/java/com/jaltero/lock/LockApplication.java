/*
 * Process-wide holder that starts before any activity. onCreate publishes the instance for
 * getInstance, starts the image loader with default settings and registers for push. The single
 * LockPatternUtils lives for the whole process, so the account file chosen by changeFilePath stays
 * in effect for every gesture screen.
 */
package com.jaltero.lock;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 应用类：持有手势密码工具，启动图片加载器和推送注册
 */
public class LockApplication extends Application {
	// 小米推送的应用ID与KEY（发布时填写）
	private static final String MIPUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
	private static final String MIPUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";
	private static LockApplication instance;
	private final LockPatternUtils lockPatternUtils = new LockPatternUtils();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
	}

	public static LockApplication getInstance() {
		return instance;
	}

	public LockPatternUtils getLockPatternUtils() {
		return lockPatternUtils;
	}
}
