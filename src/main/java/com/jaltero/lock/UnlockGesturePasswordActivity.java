/*
 * Gates entry behind the saved gesture. onCreate sends the user to setup when the current account
 * has no gesture. Otherwise each drawing is compared through the shared LockPatternUtils. A match
 * returns to the caller or opens MainActivity, depending on the "end" extra. A mismatch only
 * changes the tip.
 */
package com.jaltero.lock;

import android.os.Bundle;

import com.wj.manager.CommonManager;
import com.jaltero.yq.R;
import com.jaltero.yq.activity.BaseActivity;
import com.jaltero.yq.activity.MainActivity;

/**
 * 手势密码解锁：图案正确时"end"为1返回原界面，否则进入主界面；当前账号未设置手势密码时转去设置
 */
public class UnlockGesturePasswordActivity extends BaseActivity implements LockPatternView.OnPatternListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LockApplication.getInstance().getLockPatternUtils().savedPatternExists()) {
			finishAndStartActivity(CreateGesturePasswordActivity.class);
			// Returning here skips setContentView, since this activity is already finishing.
			return;
		}
		setContentView(R.layout.gesture_password);
		setText(R.id.gesture_tip, "请绘制手势密码解锁");
		((LockPatternView) findViewById(R.id.gesture_pattern)).setOnPatternListener(this);
	}

	/**
	 * 锁屏不可返回跳过，返回键退出应用
	 */
	@Override
	public void onBackPressed() {
		CommonManager.exit();
	}

	@Override
	public void onPatternDetected(String pattern) {
		if (!LockApplication.getInstance().getLockPatternUtils().checkPattern(pattern)) {
			setText(R.id.gesture_tip, "手势密码错误，请重新绘制");
		} else if (intentBundle.getInt("end") == 1) {
			back();
		} else {
			finishAndStartActivity(MainActivity.class);
		}
	}
}
