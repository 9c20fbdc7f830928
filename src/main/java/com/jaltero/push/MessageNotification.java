/*
 * Builds and posts system notifications for push messages. A single instance, created from the
 * first context passed to getInstance, keeps that context. The NotificationManager it looks up is
 * static and shared with cancelAllNotification. showNotification styles a Notification through
 * initNotification and builds a ticker from the HTML-converted title and content. It then attaches
 * a PendingIntent that opens SplashActivity with the extras from PushManager.getBundle, and posts
 * the notification under the next value of a static ID counter.
 */
package com.jaltero.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.wj.manager.CommonManager;
import com.wj.manager.HtmlManager;
import com.jaltero.yq.R;
import com.jaltero.yq.activity.SplashActivity;

import java.util.Map;

/***
 * 推送通知处理类
 * 
 */
public class MessageNotification {
	private static MessageNotification mInstance = null;
	private Context context;
	private static NotificationManager notificationManager = null;

	private MessageNotification(Context cx) {
		this.context = cx;
		notificationManager = (NotificationManager) cx
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

	public static synchronized MessageNotification getInstance(Context cx) {
		if (mInstance == null) {
			mInstance = new MessageNotification(cx);
		}
		return mInstance;
	}

	/**
	 * Starts at 1000 and is incremented after every notify, so each notification from this process
	 * gets a new ID instead of replacing an earlier one.
	 */
	private static int notificationID = 1000;/* 通知最小ID */
	

	public void showNotification(Map<String,Object> map) {
		if (CommonManager.isNotEmpty(map)) {
			Notification notification = new Notification();
			this.initNotification(notification);
			String tickerText = "";
			String title = HtmlManager.toHtml((String)map.get("title"));
			String content = HtmlManager.toHtml((String)map.get("content"));
			if (CommonManager.isNotEmpty(title)) {
				tickerText = title;
			}
			// The colon is added even when title or content is empty: title "A" with no content
			// gives the ticker "A:", and no title with content "B" gives ":B".
			tickerText += ":";
			if (CommonManager.isNotEmpty(content)) {
				tickerText += content;
			}
			notification.tickerText = tickerText;// 设置提示字符
			notification.flags = Notification.FLAG_AUTO_CANCEL;


			Bundle intentBundle = PushManager.getBundle(map);

			Intent intent = CommonManager.getIntent(context,
					SplashActivity.class);
			intent.putExtras(intentBundle);
			// Each notification's request code is its ID, so each keeps its own PendingIntent
			// and opens its own push.
			PendingIntent mPendingIntent = PendingIntent.getActivity(context, notificationID,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context,
					HtmlManager.toHtmlCharSequence((String)map.get("title")),
					HtmlManager.toHtmlCharSequence((String)map.get("content")),
					mPendingIntent);// 创建完整的消息通知
			notificationManager.notify(notificationID, notification); // 发出通知
			notificationID++;
		}
	}

	public void initNotification(Notification n) {
		n.icon = R.drawable.push_icon;
		n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		n.ledARGB = Color.GREEN;
		n.ledOnMS = 300;
		n.ledOffMS = 1000;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
	}

	public static void cancelAllNotification(Context cx) {
		// Calling getInstance first makes sure the static notificationManager has been assigned
		// before cancelAll uses it.
		getInstance(cx);
		notificationManager.cancelAll();
	}
	
}
