/*
 * Stand-in for the Xiaomi push SDK's MiPushMessage (com.xiaomi.mipush.sdk), written from this
 * app's callers: the message an opened push notification carries under "key_message".
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String content;

	/**
	 * There is no setter, so content stays null unless the message was deserialized with it.
	 */
	public String getContent() {
		return content;
	}
}
