/*
 * Drives the login screen: it restores the saved account and a drop-down of earlier accounts,
 * checks the input, and sends a login or forgot-password request through NetManager. A login
 * response whose first record has code "0000" and which carries a second list is passed to
 * LoginTask. LoginTask stores the user map and updates the comma-separated account history off the
 * UI thread, then picks the next screen by whether a lock pattern is saved. A login request is
 * built only once the device id and the serial id for the typed name load; until then it is
 * retried every second through timeHandler.
 */
package com.jaltero.yq.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wj.manager.CommonManager;
import com.wj.manager.NetManager;
import com.wj.manager.UserManager;
import com.jaltero.lock.LockApplication;
import com.jaltero.lock.UnlockGesturePasswordActivity;
import com.jaltero.producttour.ProductTourActivity;
import com.jaltero.yq.R;
import com.jaltero.yq.unit.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends PrivateActivity {

	private AutoCompleteTextView nameEdit;
	private Button loginBtn;
	private Button forgetPwBtn;
	private ProgressBar forgetPwProbar;
	private Button forgetPwHideBtn;

	/**
	 * Accounts split from the stored comma-separated login history; it keeps its old value when
	 * that history is empty, and both setData and LoginTask read it.
	 */
	private String[] hisArrays;
	private ArrayAdapter<String> adapter;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    //设置沉浸式状态栏的前一部分
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    
	    setContentView(R.layout.login);
		initContent();
		CommonManager.loadDeviceId();
		CommonManager.loadSerialId();
		
		// The "isProductTour" preference defaults to "0", so the product tour is started on every
		// launch until something stores a non-zero value.
		if(CommonManager.toInt(CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "isProductTour", "0")) == 0){
			startActivity(ProductTourActivity.class);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the history drop-down is rebuilt after returning from another
		// screen as well as after a login.
		setData();
	};
	

	@Override
	public void onBackPressed() {
		// Calls CommonManager.exit instead of the default back handling.
		CommonManager.exit();
	}

	private void initContent() {
		//读模板
		String pic = UserManager.getTempletLoginImage();
        // With no template image set, the image view keeps whatever the layout gives it.
        if(CommonManager.isNotEmpty(pic)){
        	ImageView image = (ImageView) findViewById(R.id.templet_login);
        	DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
        	ImageLoader.getInstance().displayImage(pic, image, mOptions);
        }
        
		nameEdit = (AutoCompleteTextView)findViewById(R.id.name_edit);
		if(CommonManager.isNotEmpty(UserManager.getAccount())){
			CommonManager.setText(nameEdit, UserManager.getAccount());
		}
		forgetPwProbar = (ProgressBar)findViewById(R.id.forget_pw_probar);
		loginBtn = (Button)findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonManager.isNotEmpty(getTextText(R.id.name_edit))) {
					CommonManager.showTips("用户名不可为空");
				} else if (!CommonManager.isNotEmpty(getTextText(R.id.password_edit))) {
					CommonManager.showTips("请输入密码");
				} else if(!CommonManager.loadDeviceId() || !CommonManager.loadSerialId(getTextText(R.id.name_edit))){
					loginBtn.setEnabled(false);
					timeHandler.postDelayed(initLoginNetData, 1000);
				} else {
					initLoginNetData();
				}
			}
		});
		forgetPwBtn = (Button)findViewById(R.id.forget_pw_btn);
		forgetPwBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonManager.isNotEmpty(getTextText(R.id.name_edit))) {
					CommonManager.showTips("请输入用户名");
				} else {
					initForgetPwNetData();
				}
			}
		});
		
		forgetPwHideBtn = (Button)findViewById(R.id.forget_pw_hide_btn);
		// This button starts hidden and is shown only during the one-minute lockout after a
		// successful forgot-password request, where a click just repeats the warning.
		forgetPwHideBtn.setVisibility(View.GONE);
		forgetPwHideBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonManager.showTips("１分钟内请不要重复点击！");
			}
		});
	}
	
	/**
	 * Ends the forgot-password lockout, which loadForgetPwNetData posts 60 seconds after a
	 * successful request.
	 */
	private Runnable oneMinuteUnEnable = new Runnable(){
		public void run() {
			forgetPwBtn.setEnabled(true);
			forgetPwHideBtn.setVisibility(View.GONE);
			timeHandler.removeCallbacks(oneMinuteUnEnable);
		}
	};
	
	/**
	 * Deferred retry; initLoginNetData posts this runnable again when the ids still fail to load,
	 * so it repeats once a second until they succeed.
	 */
	private Runnable initLoginNetData = new Runnable(){
		public void run() {
			initLoginNetData();
			timeHandler.removeCallbacksAndMessages(initLoginNetData);
		}
	};
	
	private void initLoginNetData(){
		String root = "";
		String path = "";
		String[][] params = null;
		String[] nodeName = null;
		// The lock-pattern file path is switched to the typed account before the request, so the
		// pattern check after login uses that account's file.
		if(CommonManager.loadDeviceId() && CommonManager.loadSerialId(getTextText(R.id.name_edit))) {
			LockApplication.getInstance().getLockPatternUtils().changeFilePath(context, getTextText(R.id.name_edit));
			
			root = Constants.HTTP_URL+"user/login.xhtml?";
			params = new String[][]{
					{"version", Constants.VERSION},
					{"platform", Constants.PLATFORM},
					{"softType", Constants.SOFT_TYPE},
					{"channel", Constants.N_CHANNEL},
					{"format", "xml"},
					{"deviceId", CommonManager.getDeviceId()},
					{"key", Constants.KEY},
					{"productId", Constants.PRODUCT_ID},
					{"serialId", CommonManager.getSerialId(getTextText(R.id.name_edit))},
					{"username", getTextText(R.id.name_edit)},
					{"password", CommonManager.MD5Encode(Constants.MD5SALT + getTextText(R.id.password_edit))},
			};
			nodeName = new String[]{"data", "user"};
			loadLoginNetData(root, path, params, nodeName);
		} else {
			timeHandler.postDelayed(initLoginNetData, 1000);
		} 
	}

	private void loadLoginNetData(String root, String path, String[][] params, String[] nodeName) {
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The response holds one list per parsed node: the first list's first map carries
				// the code, and the second list's first map is the user record passed to
				// LoginTask.
				if (CommonManager.isNotEmpty(lists)) {
					List<Map<String, Object>> list;
					list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						map = list.get(0);
						if (CommonManager.isNotEmpty(map)
								&& CommonManager.compare((String)map.get("code"), "0000")) {
							map = new HashMap<String, Object>();
							if(lists.size()>=2){
								list = lists.get(1);
								if (CommonManager.isNotEmpty(list)) {
									map = list.get(0);
									LoginTask task = new LoginTask(map);
									task.execute();
									loginBtn.setEnabled(true);
									return;
								}
							}
						}
					}
				}else if (CommonManager.compare(CommonManager.MD5Encode(Constants.MD5SALT + getTextText(R.id.password_edit)), UserManager.getPassword())) {
					LoginTask task = new LoginTask(map);
					task.execute();
				}
				loginBtn.setEnabled(true);
			}
		}, 0, 2, true, false, root, path, params, nodeName, "");
	}

	
	private class LoginTask extends AsyncTask<Integer, Integer, String> {
		
		private Map<String, Object> map;
		
		public LoginTask(Map<String, Object> map){
			this.map = map;
		}
		@Override
		protected String doInBackground(Integer... params) {
			if (CommonManager.isNotEmpty(map)) {
				// The temp-password flag goes into intentBundle so the next screen receives it.
				int tempFlag = CommonManager.toInt(map.get("isTempPasswordLoginFlag"));
				intentBundle.putInt("tempFlag", tempFlag);
				// 只保存登录时发送的密码摘要, 不保存明文
				map.put("userPassword", CommonManager.MD5Encode(Constants.MD5SALT + LoginActivity.this.getTextText(R.id.password_edit)));
				UserManager.setUser(map);
				// With no history stored yet, the history becomes just the current account.
				if(!CommonManager.isNotEmpty(UserManager.getLoginAccount())){
					UserManager.setLoginAccount(UserManager.getAccount());
				}else if(CommonManager.isNotEmpty(hisArrays)){
					// Keeps at most the 19 newest entries before adding the current one. For
					// example, 25 entries give length 19 and start 6, so entries 6 to 24 are
					// rejoined and the current account is appended, making 20.
					int length = hisArrays.length>20?19:hisArrays.length;
					int start = hisArrays.length - length;//超出时保留最近的账号
					boolean flag = true;//标识账号是否重复 true：不重复 false：重复
					String user_login_account = "";
					if(length>0){
						for(int i=start;i<hisArrays.length;i++){
							// If the account is already in the kept window, flag becomes false and
							// the history is left unchanged.
							if(CommonManager.compare(UserManager.getAccount(), hisArrays[i])){
								flag = false;
								break;
							}else if(i==start){
								user_login_account = hisArrays[i];
							}else{
								user_login_account = user_login_account + "," + hisArrays[i];
							}
						}
					}
					if(flag) {
						UserManager.setLoginAccount(user_login_account + "," + UserManager.getAccount());
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			setData();
			// With a saved pattern, an "end" value of 1 in intentBundle returns to the previous
			// screen; otherwise MainActivity replaces this one. Without a pattern,
			// UnlockGesturePasswordActivity replaces it.
			if (LockApplication.getInstance().getLockPatternUtils().savedPatternExists()) {//存在图案密码
				if(intentBundle.getInt("end") == 1){//结束本activity
					back();
				}else{
					finishAndStartActivity(MainActivity.class);
				}
			} else {
				finishAndStartActivity(UnlockGesturePasswordActivity.class);
			}
		}
	}

	private void initForgetPwNetData() {
		String root = "";
		String path = "";
		String[][] params = null;
		String[] nodeName = null;
		// Nothing happens, and the button stays enabled, when loadBase returns false.
		if (CommonManager.loadBase()) {
			forgetPwBtn.setEnabled(false);
			forgetPwProbar.setVisibility(ProgressBar.VISIBLE);
			root = Constants.HTTP_URL + "user/forgotPassword.xhtml?";
			params = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "username", CommonManager.getText(nameEdit) },
					{ "password", CommonManager.MD5Encode(Constants.MD5SALT + getTextText(R.id.password_edit)) }, };
			nodeName = new String[] { "data", "user" };
			loadForgetPwNetData(root, path, params, nodeName);
		}
	}
	
	private void loadForgetPwNetData(String root, String path, String[][] params, String[] nodeName) {
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				if (CommonManager.isNotEmpty(lists)) {
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						Map<String, Object> map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							if (CommonManager.compare((String)map.get("code"), "0000")) {
								CommonManager.showTips("正在将临时密码短信发送给您，请及时修改密码！");
								forgetPwProbar.setVisibility(ProgressBar.INVISIBLE);
								// On success the button stays disabled for 60 seconds and the
								// hidden button is shown; oneMinuteUnEnable later reverses both.
								timeHandler.postDelayed(oneMinuteUnEnable, 60*1000);
								forgetPwHideBtn.setVisibility(View.VISIBLE);
								return;
							} 
						} 
					} 
				} 
				// Any failure or empty response enables the button again at once.
				forgetPwBtn.setEnabled(true);
				forgetPwProbar.setVisibility(ProgressBar.INVISIBLE);
			}

		}, 0, 3, true, false, root, path, params, nodeName, "");
	}

	public void setData() {
		String account = UserManager.getLoginAccount();
		if(CommonManager.isNotEmpty(account)){
			hisArrays = account.split(",");
		}
		if (CommonManager.isNotEmpty(hisArrays) ){
			
			adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, hisArrays);
			//绑定Adapter
		    nameEdit.setAdapter(adapter);
		    // A threshold of 1 lets suggestions appear after a single typed character.
		    nameEdit.setThreshold(1);
		    nameEdit.setDropDownVerticalOffset(0);//去掉与编辑框之间的间距
		    nameEdit.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AutoCompleteTextView autoTxt = (AutoCompleteTextView)v;
                    // The drop-down is forced open on touch only when there is history and the
                    // field already has text.
                    if(adapter.getCount()>0 && getTextLength(R.id.name_edit) > 0){
                    	autoTxt.showDropDown();
                    }
                    // Returning false lets the normal touch handling, such as placing the cursor,
                    // still run.
                    return false;
                }
            });
			
		}
		
	}
	
}
