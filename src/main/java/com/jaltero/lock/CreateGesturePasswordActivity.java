/*
 * Runs a two-step gesture setup. LockPatternView reports each finished drawing to
 * onPatternDetected, and firstPattern carries the first accepted drawing into the second step. A
 * matching second drawing is hashed and written through the shared LockPatternUtils. Its account
 * file must already have been chosen with changeFilePath.
 */
package com.jaltero.lock;

import android.os.Bundle;

import com.wj.manager.CommonManager;
import com.jaltero.yq.R;
import com.jaltero.yq.activity.BaseActivity;
import com.jaltero.yq.activity.MainActivity;

/**
 * 设置手势密码：绘制两次且一致后为当前账号保存；"end"为1时返回原界面，否则进入主界面
 */
public class CreateGesturePasswordActivity extends BaseActivity implements LockPatternView.OnPatternListener {
	private String firstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_password);
		setText(R.id.gesture_tip, "请绘制手势密码，至少连接4个点");
		((LockPatternView) findViewById(R.id.gesture_pattern)).setOnPatternListener(this);
	}

	@Override
	public void onPatternDetected(String pattern) {
		if (firstPattern == null) {
			if (pattern.length() < 4) {
				setText(R.id.gesture_tip, "至少连接4个点，请重新绘制");
			} else {
				firstPattern = pattern;
				setText(R.id.gesture_tip, "请再次绘制手势密码");
			}
		} else if (!firstPattern.equals(pattern)) {
			firstPattern = null;
			setText(R.id.gesture_tip, "与上次绘制不一致，请重新绘制");
		} else if (!LockApplication.getInstance().getLockPatternUtils().saveLockPattern(pattern)) {
			setText(R.id.gesture_tip, "手势密码保存失败");
		} else {
			CommonManager.showTips("手势密码设置成功");
			if (intentBundle.getInt("end") == 1) {
				back();
			} else {
				finishAndStartActivity(MainActivity.class);
			}
		}
	}
}
