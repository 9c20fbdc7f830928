/*
 * Middle layer between BaseFragment and the screen fragments: after the base setup it sets the
 * screen brightness mode through CommonManager. It holds static fields shared by every subclass
 * instance, offers helpers to reset the common header views, and provides two clean-up routines
 * for WebViews.
 */
package com.jaltero.yq.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.wj.manager.CommonManager;
import com.jaltero.yq.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrivateFragment extends BaseFragment{

	/**
	 * Static, so they are shared by every instance of every subclass.
	 */
	public static Button leftBtn,rightBtn;
	
	public static ArrayList<Map<String,Object>> headers;
	
	public static boolean[] tempBoolean;
	
	public static boolean[] tempBooleanTemp;
	
	public static List<Map<String,Object>> templist;
	
	public static String tempStrs;
	
	public static String tempIds;
	
	public static int tempWay;
	
	public static int tempIndex;
	
	public static int tempSoundsIndex;

	@Override
	public View onCreate(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The base setup must run first, because it assigns context, which is passed on below.
		super.onCreate(inflater, container, savedInstanceState);
		CommonManager.setScreenBrightnessMode(context);
		return parent;
	}
	
	public void initHeader(){
		// Clears text and backgrounds before setting visibility, so the hidden buttons keep
		// nothing from earlier use.
		cleanHeader();
		initVisble(R.id.header_left_btn, TAG.INVISIBLE);
		initVisble(R.id.header_center_title, TAG.VISIBLE);
		initVisble(R.id.header_right_btn, TAG.INVISIBLE);
	}
	
	public void cleanHeader(){
		setText(R.id.header_left_btn, "");
		setText(R.id.header_center_title, "");
		setText(R.id.header_right_btn, "");
		// Making the background transparent removes any color a screen had set on the side
		// buttons.
		setResourcesColor(R.id.header_left_btn, getResources().getColor(R.color.transparent));
		setResourcesColor(R.id.header_right_btn, getResources().getColor(R.color.transparent));
	}
	
	/**
	 * 销毁webview，避免内存泄露 
	 */
	 public void destroyWebView(WebView wv) {
		if (wv != null) {
			wv.stopLoading();// 停止加载网页
			wv.clearFormData();// 清除填写表单
			wv.clearAnimation();// 清除网页中的动画
			wv.clearDisappearingChildren();// 清除已经不在显示在view hierarchy的子节点
			wv.clearView();// 清空网页显示内容
			wv.clearHistory();// 清空历史记录
			wv.destroyDrawingCache();// 销毁webview占用的缓冲
			wv.freeMemory();
			wv.destroy();// 销毁webview
		}
	}
	 
	 /**
	  * 释放webview占用的内存
	  */
	 public void webViewLoadComplete(WebView wv) {
			if (wv != null) {
				wv.clearAnimation();// 清除网页中的动画
				wv.clearDisappearingChildren();// 清除已经不在显示在view hierarchy的子节点
				wv.destroyDrawingCache();// 销毁webview占用的缓冲
				wv.freeMemory();
			}
		}
}
