/*
 * Shared support FragmentActivity base that gives subclasses a protected ShareManager field.
 */
package com.jaltero.social;

import android.support.v4.app.FragmentActivity;

/**
 * 所有界面的基类（support FragmentActivity），分享由 ShareManager 承担
 */
public class SocialActivity extends FragmentActivity {
	protected ShareManager shareManager;
}
