/*
 * Shows the signed-in account and lets the user edit and save their profile email. onCreate builds
 * the header, fills the email field from the cached UserManager data, prepares a
 * leave-without-saving dialog and then requests fresh user details from the server. The shared
 * check string is a snapshot of the email and phone fields; the left button compares it with the
 * current fields to decide whether to warn before leaving. Saving validates the email, posts the
 * modify request and, on a "0000" reply, stores the returned user and leaves.
 */
package com.jaltero.yq.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.wj.manager.CommonManager;
import com.wj.manager.NetManager;
import com.wj.manager.UserManager;
import com.jaltero.yq.R;
import com.jaltero.yq.unit.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateImActivity extends SwipeBackActivity {
	/******************************** 其它组件 ********************************/
	private String check;
	/**
	 * Built once in initDialog and only shown from onLeftClick, so initDialog must run before any
	 * header click can reach it.
	 */
	private AlertDialog dialog;
	
	/******************************** 标准 ********************************/
	//初始化
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the init calls below, because they look up views by id in
		// it.
		setContentView(R.layout.update_im);
		initHeader();
		initContent();
		initDialog();
		setHeader();
		// The detail request runs last, so its callback can overwrite the fields and the check
		// snapshot already set from the cache.
		initGetNetData();
	}
	/******************************** 标准 ********************************/
	
	/******************************** 头部 ********************************/
	//初始化头部
	@Override
	public void initHeader() {
		super.initHeader();
		initVisble(R.id.header_right_btn, BaseActivity.TAG.VISIBLE);
		initRightClick();
	}
	/** 初始化左按钮点击事件 **/
	@Override
	public void initLeftClick() {
		leftBtn = (Button) findViewById(R.id.header_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftClick();
			}
		});
	}
	/** 设置头部 */
	@Override
	public void setHeader() {
		super.setHeader();
		setText(R.id.header_center_title, "修改个人资料");
		setText(R.id.header_right_btn, "保存");
		setResourcesColor(R.id.header, getResources().getColor(R.color.wj_green));
		setResourcesColor(R.id.header_right_btn, getResources().getColor(R.color.wj_green));
	}
	/** 初始化右按钮点击事件 **/
	private void initRightClick(){
		rightBtn = (Button) findViewById(R.id.header_right_btn);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightClick();
			}
		});
	}
	/** 初始化组件 **/
	private void initContent(){
		// Fields start from the cached UserManager values so the screen is usable before the
		// detail request answers.
		setText(R.id.user, "欢迎您，" + UserManager.getAccount());
		setEditText(R.id.email_edit, UserManager.getEmail());
		initVisble(R.id.phone_layout, BaseActivity.TAG.GONE);
		initVisble(R.id.phone_line, BaseActivity.TAG.GONE);
		// Baseline for onLeftClick: leaving with the fields still equal to this snapshot needs no
		// confirmation.
		check = getCheck();
	}
	/******************************** 头部 ********************************/
	
	/******************************** 获取网络数据 ********************************/
	//初始化获取网络数据
	private void initGetNetData(){
		String condition = "";
		// Nothing is requested when CommonManager.loadBase() returns false, so the fields keep
		// their cached values.
		if(CommonManager.loadBase()){
			String url = Constants.HTTP_URL + "auth/user/detail.xhtml" + "?";
			String[][] paramsValue = new String[][] {
					{"version", Constants.VERSION},
					{"platform", Constants.PLATFORM},
					{"softType", Constants.SOFT_TYPE},
					{"channel", Constants.N_CHANNEL},
					{"format", "xml"},
					{"deviceId", CommonManager.getDeviceId()},
					{"key", Constants.KEY},
					{"productId", Constants.PRODUCT_ID},
					{"serialId", CommonManager.getSerialId()},
					{"userEncode", UserManager.getEncode()},
			};
			String[] parseField = new String[] {"data", "user"};
			loadGetNetData(url, condition, paramsValue, parseField);
		}
	}
	//执行获取网络数据
	private void loadGetNetData(String url, String condition, String[][] paramsValue, String[] parseField){
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@SuppressWarnings("unused")
			@Override
			public void get(boolean load, String loadCondition, String tempCondition, List<List<Map<String, Object>>> dataLists) {
				// Each level is checked for emptiness before indexing, so an empty or partial
				// reply is ignored instead of throwing.
				if(CommonManager.isNotEmpty(dataLists)){
					List<Map<String, Object>> dataList = dataLists.get(0);
					if(CommonManager.isNotEmpty(dataList)){
						Map<String, Object> data = dataList.get(0);
						// The first list's first map holds the status; only code "0000" is treated
						// as success.
						if(CommonManager.isNotEmpty(data) && CommonManager.compare((String) data.get("code"), "0000")){
							Map<String, Object> map = new HashMap<String, Object>();
							// The user record comes from the second list, which may be absent even
							// on success; then the cached values stay on screen.
							if(dataLists.size() >= 2){
								dataList = dataLists.get(1);
								if(CommonManager.isNotEmpty(dataList)){
									data = dataList.get(0);
									if(CommonManager.isNotEmpty(data)){
										UserManager.setUser(data);
										setEditText(R.id.email_edit, (String) data.get("email"));
										setEditText(R.id.phone_edit, (String) data.get("mobile"));
										// The snapshot is retaken after the server values are
										// filled in, so they do not count as unsaved edits.
										check = getCheck();
									}
								}
							}
						}
					}
				}
			}
		}, 0, 2, true, false, url, condition, paramsValue, parseField, "");
	}
	/******************************** 获取网络数据 ********************************/
	
	/******************************** 保存网络数据 ********************************/
	//初始化点击保存网络数据
	private void initSaveNetData(){
		String condition = "";
		if(CommonManager.loadBase()){
			String url = Constants.HTTP_URL + "auth/user/modify.xhtml" + "?";
			String[][] paramsValue = new String[][] {
					{"version", Constants.VERSION},
					{"platform", Constants.PLATFORM},
					{"softType", Constants.SOFT_TYPE},
					{"channel", Constants.N_CHANNEL},
					{"format", "xml"},
					{"deviceId", CommonManager.getDeviceId()},
					{"key", Constants.KEY},
					{"productId", Constants.PRODUCT_ID},
					{"serialId", CommonManager.getSerialId()},
					{"userEncode", UserManager.getEncode()},
					{"mobile", UserManager.getAccount()},
					{"email", getTextText(R.id.email_edit)},
			};
			String[] parseField = new String[] {"data", "user"};
			loadSaveNetData(url, condition, paramsValue, parseField);
		}
	}
	//执行点击保存网络数据
	private void loadSaveNetData(String url, String condition, String[][] paramsValue, String[] parseField){
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@SuppressWarnings("unused")
			@Override
			public void get(boolean load, String loadCondition, String tempCondition, List<List<Map<String, Object>>> dataLists) {
				if(CommonManager.isNotEmpty(dataLists)){
					List<Map<String, Object>> dataList = dataLists.get(0);
					if(CommonManager.isNotEmpty(dataList)){
						Map<String, Object> data = dataList.get(0);
						if(CommonManager.isNotEmpty(data) && CommonManager.compare((String) data.get("code"), "0000")){
							Map<String, Object> map = new HashMap<String, Object>();
							// The tip is shown on every "0000" reply, whether or not a user record
							// follows.
							CommonManager.showTips("修改成功");
							if(dataLists.size() >= 2){
								dataList = dataLists.get(1);
								if(CommonManager.isNotEmpty(dataList)){
									data = dataList.get(0);
									if(CommonManager.isNotEmpty(data)){
										// Refreshes the cached user so other screens read the
										// saved values.
										UserManager.setUser(data);
									}
								}
							}
							// Leaves on any "0000" reply; on any other code the screen stays open
							// with the edits kept.
							back();
						}
					}
				}
			}
		}, 0, 3, true, false, url, condition, paramsValue, parseField, "");
	}
	/******************************** 保存网络数据 ********************************/
	
	/******************************** 点击事件 ********************************/
	/** 点击左按钮 **/
	private void onLeftClick(){
		String checkTemp = getCheck();
		if(CommonManager.isNotEmpty(checkTemp) && !CommonManager.compare(checkTemp, check)){
			dialog.show();
		}else{
			setResult(RESULT_CANCELED);
			back();
		}
	}
	/** 点击右按钮 **/
	private void onRightClick(){
		// An empty email passes and is saved as empty; only a non-empty value must pass isEmail.
		if(CommonManager.isNotEmpty(getTextText(R.id.email_edit)) && !CommonManager.isEmail(getTextText(R.id.email_edit))){
			CommonManager.showTips("邮箱格式不正确");
		}else{
			initSaveNetData();
		}
	}
	/** 获取判断内容 **/
	private String getCheck(){
		// The "-" separator keeps the two fields apart in the snapshot, and the hidden phone field
		// still takes part.
		StringBuilder check = new StringBuilder();
		check.append(getTextText(R.id.email_edit));
		check.append("-");
		check.append(getTextText(R.id.phone_edit));
		return check.toString();
	}
	/** 初始化Dialog **/
	private void initDialog(){
		Map<String, Object> dialogMap = new HashMap<String, Object>();
		dialogMap.put("context", context);
		dialogMap.put("title", "尚未保存，确定离开当前页面？");
		dialog = CommonManager.getDialog(dialogMap);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				setResult(RESULT_CANCELED);
				back();
			}
		});
		// The "保存" button goes through onRightClick, so the email is validated and the screen only
		// closes if the save succeeds.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				onRightClick();
			}
		});
	}
	/******************************** 点击事件 ********************************/
}
