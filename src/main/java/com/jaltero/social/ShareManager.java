/*
 * Builds one ACTION_SEND intent and aims it at a chosen screen inside the package com.tencent.mm.
 * Callers use getInstance, then initParameters, then init, then choose. init reads the fields that
 * initParameters set, and choose reuses the intent that init built. The singleton keeps these
 * fields between calls, and getInstance replaces the stored context each time.
 */
package com.jaltero.social;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.wj.manager.CommonManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享：把网页（标题、链接和缩略图）交给所选平台（微信好友或朋友圈）的分享界面
 */
public class ShareManager {
	private static ShareManager instance;
	private Context context;
	private String title;
	private String content;
	private String link;
	private int image;
	private Intent intent;

	public static ShareManager getInstance(Context context) {
		if (instance == null) {
			instance = new ShareManager();
		}
		instance.context = context;
		return instance;
	}

	/**
	 * 可选的分享平台，每项的"media"为SHARE_MEDIA
	 */
	public List<Map<String, Object>> getShareList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (SHARE_MEDIA media : SHARE_MEDIA.values()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("media", media);
			list.add(map);
		}
		return list;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * type为分享类型，详情页只分享网页（3）；content为空时正文用标题
	 */
	public void initParameters(int type, String title, String content, String link, int image) {
		this.title = title;
		this.content = CommonManager.isNotEmpty(content) ? content : title;
		this.link = link;
		this.image = image;
	}

	/**
	 * 按参数准备分享内容
	 */
	public void init() {
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content + " " + link);
		// The thumbnail is referenced by its resource id through an android.resource URI rather
		// than a file path.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://" + context.getPackageName() + "/" + image));
	}

	/**
	 * 分享到所选平台，未安装微信时提示
	 */
	public void choose(SHARE_MEDIA media) {
		// WEIXIN_CIRCLE goes to the timeline screen. Every other SHARE_MEDIA value goes to the
		// image-share screen.
		intent.setClassName("com.tencent.mm", media == SHARE_MEDIA.WEIXIN_CIRCLE
				? "com.tencent.mm.ui.tools.ShareToTimeLineUI" : "com.tencent.mm.ui.tools.ShareImgUI");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Raised when that package or screen is not installed, and shown as a tip instead of
			// crashing.
			CommonManager.showTips("请先安装微信");
		}
	}
}
