/*
 * Base activity for screens built on BaseActivity: it registers push in onCreate, applies the
 * brightness mode on resume and fonts on focus, and sets up a header whose left button calls
 * back(). onStop records CommonManager.stopTime and onResume records resumeTime. When a gesture
 * pattern is saved, the app is not already locked and the gap reaches Constants.LOCKTIME, onResume
 * opens UnlockGesturePasswordActivity. onDestroy and initLoading reset both times to 0, which
 * disables the check until the next onStop. Two helpers release WebView resources.
 */
package com.jaltero.yq.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.wj.manager.CommonManager;
import com.jaltero.lock.LockApplication;
import com.jaltero.lock.UnlockGesturePasswordActivity;
import com.jaltero.push.PushManager;
import com.jaltero.yq.R;
import com.jaltero.yq.unit.Constants;

import java.util.ArrayList;
import java.util.Map;

public class PrivateActivity extends BaseActivity{

	public Button leftBtn;
	public Button rightBtn;
	public ArrayList<Map<String , Object>> headers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 注册推送
		 */
		PushManager.setPush(context);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonManager.setScreenBrightnessMode(context);
		CommonManager.resumeTime = System.currentTimeMillis();
		//锁屏
		LockApplication mLockApplication = LockApplication.getInstance();
		if(mLockApplication.getLockPatternUtils().savedPatternExists()){
			// stopTime 0 means no stop has been recorded since the last reset, so a fresh start
			// never prompts. Both times are in milliseconds: if LOCKTIME were 60000, a resume
			// 60000 ms after the stop prompts and one 59999 ms after does not.
			if(!CommonManager.getLock() && CommonManager.stopTime > 0){
				if(Math.abs(CommonManager.resumeTime - CommonManager.stopTime) >= Constants.LOCKTIME){
					intentBundle.putInt("end", 1);
					startActivity(UnlockGesturePasswordActivity.class);
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			CommonManager.changeFonts((ViewGroup) getWindow().getDecorView());
		}
	}

	@Override
	protected void onStop(){
		// Recorded before super.onStop, so the next onResume measures the time away from this
		// moment.
		CommonManager.stopTime = System.currentTimeMillis();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		CommonManager.resumeTime = 0;
		CommonManager.stopTime = 0;
		super.onDestroy();
	}

	@Override
	public void initLoading() {
		super.initLoading();
		CommonManager.resumeTime = 0;
		CommonManager.stopTime = 0;
	}

	/**
	 * 作用：初始化HEADER
	 */
	public void initHeader(){
		// Clears texts and backgrounds first, then shows the left button and title and sets the
		// right button invisible.
		cleanHeader();	
		initVisble(R.id.header_left_btn, TAG.VISIBLE);		
		initVisble(R.id.header_center_title, TAG.VISIBLE);	
		initVisble(R.id.header_right_btn, TAG.INVISIBLE);
		initLeftClick();
	}

	/**
	 * 作用: 左边按钮点击事件
	 */
	public void initLeftClick(){		
		leftBtn = (Button)findViewById(R.id.header_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				back();
			}
		});
	}	

	/**
	 * 作用：改变Header样式
	 */
	public void setHeader(){
		setResources(R.id.header_left_btn, R.drawable.back_btn);
	}

	/**
	 * 作用：清空Header样式
	 */
	public void cleanHeader(){
		setText(R.id.header_left_btn, "");
		setText(R.id.header_center_title, "");
		setText(R.id.header_right_btn, "");
		setResourcesColor(R.id.header_left_btn, getResources().getColor(R.color.transparent));
		setResourcesColor(R.id.header_right_btn, getResources().getColor(R.color.transparent));
	}

	/**
	 * 作用：销毁WEBVIEW
	 */
	public void destroyWebView(WebView wv){
		// A null WebView is ignored. Loading stops before the clears, and destroy is the last
		// call, after which wv must not be used.
		if(wv != null){
			wv.stopLoading();
			wv.clearFormData();   
			wv.clearAnimation();
			wv.clearDisappearingChildren();   
			wv.clearView();
			wv.clearHistory();
			wv.destroyDrawingCache();
			wv.freeMemory();
			wv.destroy();
		}
	}

	/**
	 * 作用：WEBVIEW加载完成后，释放WEBVIEW的动画和绘图缓存
	 */
	public void webViewLoadComplete(WebView wv){
		// Unlike destroyWebView, this keeps the view usable and only releases animation,
		// disappearing children, drawing cache and memory.
		if(wv != null){
			wv.clearAnimation();
			wv.clearDisappearingChildren();   
			wv.destroyDrawingCache();
			wv.freeMemory();
		}
	}
}
