/*
 * Checks how the stub server's reply codes steer the app, starting UpdateImActivity again for each
 * case. The stored serial id and user encode choose which reply comes back.
 */
package com.jaltero.yq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jaltero.yq.activity.LoginActivity;
import com.jaltero.yq.activity.UpdateImActivity;
import com.jaltero.yq.activity.UpdatePwActivity;
import com.wj.manager.CommonManager;
import com.wj.manager.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NetJobsTest extends AppTest {

	/**
	 * 1003 refreshes the serial id without a tip and 0000 then gives the data; 1004 asks to
	 * log in again; 104 asks to change the password.
	 */
	@Test
	public void replyCodesRefreshSerialAskLoginOrNewPassword() throws Exception {
		splash();
		seedUser("13800000001", "123456", "E5A1C001");
		String serialId = CommonManager.getSerialId();
		// A serial id of 0 draws 1003; the app refreshes it and retries, which ends with the
		// serial id it had before.
		CommonManager.setSerialId("0");
		start(UpdateImActivity.class);
		assertTrue(waitUntil(() -> serialId.equals(CommonManager.getSerialId())));
		EditText mobile = start(UpdateImActivity.class).findViewById(R.id.phone_edit);
		assertTrue(waitUntil(() -> "13800000001".equals(mobile.getText().toString())));
		// The refresh and retry show no toast.
		assertEquals(0, ShadowToast.shownToastCount());

		// An unknown encode draws 1004, whose dialog leads to the login screen.
		UserManager.setEncode("E5A1C000");
		start(UpdateImActivity.class);
		assertEquals(LoginActivity.class.getName(), openDialog("登录失效").getComponent().getClassName());

		// This user's reply is 104, whose dialog leads to the password screen.
		seedUser("13800000004", "222222", "E5A1C004");
		start(UpdateImActivity.class);
		assertEquals(UpdatePwActivity.class.getName(), openDialog("密码已过期，请修改密码").getComponent().getClassName());
	}
}
