/*
 * Stand-in for the Umeng social SDK's SHARE_MEDIA (com.umeng.socialize.bean), written from this
 * app's callers: the sharing platforms the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/**
	 * Only two of the SDK's many platforms.
	 */
	WEIXIN, WEIXIN_CIRCLE
}
