/*
 * Common base for the app's screens. Every instance writes itself into static fields shared by all
 * screens (the current context, image options, handler, click time and open-screen list), so the
 * most recently created or resumed screen wins. onCreate reads the launch data into intentBundle
 * before initLoading registers the screen. Touch input is debounced for the whole window, and the
 * wrappers pass views found by id to CommonManager. Navigation helpers forward intentBundle with
 * zoom animations.
 */
package com.jaltero.yq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.wj.manager.CommonManager;
import com.wj.manager.ThreadPoolManager;
import com.wj.manager.UserManager;
import com.jaltero.push.PushManager;
import com.jaltero.social.SocialActivity;
import com.jaltero.yq.R;
import com.jaltero.yq.unit.Constants;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 此基类包含一些常用方法
 * 
 */
public class BaseActivity extends SocialActivity {
	/**
	 * Overwritten in onCreate and onResume, so it points at the last screen to be created or
	 * resumed, not necessarily this one.
	 */
	public static Context context;
	/**
	 * Never null after getIntentData, and handed on unchanged by startActivity and
	 * finishAndStartActivity.
	 */
	public Bundle intentBundle;
	public static ImageLoadingListener animateFirstListener;
	public static DisplayImageOptions options;
	public static Handler timeHandler;
	/**
	 * Time in ms of the last touch that was let through; shared by all screens, so the debounce
	 * also spans screen changes.
	 */
	public static long lastClickTime;
	/**
	 * Filled in initLoading and emptied one entry at a time in onDestroy, so it holds the screens
	 * created and not yet destroyed.
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before getIntentData and initLoading, which both rely on the static context being
		// this screen.
		context = this;
		getIntentData();
		initLoading();
	}

	@Override
	protected void onResume() {
		context = this;
		// Re-pointed on resume so that CommonManager works against the screen now in front after
		// returning from another one.
		CommonManager.context = context;
		super.onResume();
	}

	/**
	 * 页面暂停停止下载
	 */
	@Override
	protected void onPause() {
		// Pauses every task in the shared thread pool, not just this screen's, whenever any screen
		// leaves the foreground.
		ThreadPoolManager.getInstance().pauseAllThread();
		super.onPause();
	}

	/**
	 * 界面销毁时清除缓存
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fade-in record is shared, so destroying any screen makes every image fade in again
		// on its next load.
		AnimateFirstDisplayListener.displayedImages.clear();
		activityList.remove(this);
	}

	/**
	 * 在底层拦截所有的click事件，包括activity的和fragment里嵌套的
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked. A swallowed down event means the rest of that gesture never
		// starts a click in child views or fragments.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			if (isFastDoubleClick())
				return true;// 如果点击间隔过短，拦截事件不再传递下去
		return super.dispatchTouchEvent(ev);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * 重写返回按钮
	 */
	@Override
	public void onBackPressed() {
		// Stops pending image loads before the screen is finished through CommonManager.
		ImageLoader.getInstance().stop();
		back();
	}

	/**
	 * 初始化Loading
	 */
	public void initLoading() {
		CommonManager.context = context;
		UserManager.context = context;
		// The same instance could be added twice only if initLoading were called again.
		activityList.add(this);

		animateFirstListener = new AnimateFirstDisplayListener();

		// These options are rebuilt by each new screen and shared statically. They show
		// placeholders while loading and on empty or failed URIs, and use sampling and RGB_565 to
		// keep memory low.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_pic)
				.showImageForEmptyUri(R.drawable.damage_pic)
				.showImageOnFail(R.drawable.damage_pic)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		timeHandler = new Handler();
	}

	/**
	 * 获取界面中需要获取的数据
	 */
	public void getIntentData() {
		Intent intent = getIntent();
		if (intent != null) {
			// A push message passed under "key_message" takes precedence. Its content is parsed
			// into a map and turned into the bundle, and the ordinary extras are ignored.
			MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
			if (message != null) {
				Map<String, Object> map = PushManager.loadData(message.getContent());
				intentBundle = PushManager.getBundle(map);
			} else {
				intentBundle = intent.getExtras();
			}
		}
		// Covers both a null intent and an intent without extras, so callers can put and get
		// values without null checks.
		if (intentBundle == null) {
			intentBundle = new Bundle();
		}
	}

	// ***************************************************************************
	// ***************************方法封装********************************
	// ***************************************************************************

	/**
	 * 跳转activity
	 */
	public void startActivity(Class<?> activityClass) {
		// The current intentBundle is passed as is, so data received by this screen carries
		// forward to the next one.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("context", context);
		map.put("activityClass", activityClass);
		map.put("intentBundle", intentBundle);
		map.put("animIn", R.anim.zoom_in);
		map.put("animOut", R.anim.zoom_out);
		CommonManager.startActivity(map);
	}

	/**
	 * 返回前一个界面
	 */
	public void back() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("context", context);
		map.put("animIn", R.anim.zoom_in);
		map.put("animOut", R.anim.zoom_out);
		// The zoom animations are passed here too, for use when the screen closes.
		CommonManager.finishActivity(map);
	}

	/**
	 * 关闭界面并跳转到新界面
	 */
	public void finishAndStartActivity(Class<?> activityClass) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("context", context);
		map.put("activityClass", activityClass);
		map.put("intentBundle", intentBundle);
		map.put("animIn", R.anim.zoom_in);
		map.put("animOut", R.anim.zoom_out);
		CommonManager.finishAndStartActivity(map);
	}

	/**
	 * Only VISIBLE, INVISIBLE and GONE have a meaning for getTag; the position values map to
	 * nothing.
	 */
	public enum TAG {
		VISIBLE, INVISIBLE, GONE, Top, Bottom, Left, Right;
	}

	/**
	 * 获取改变状态
	 */
	public CommonManager.TAG getTag(TAG tags) {
		// Any value other than the three visibility states, such as Top, returns null.
		CommonManager.TAG tag = null;
		switch (tags) {
		case VISIBLE:
			tag = CommonManager.TAG.VISIBLE;
			break;
		case INVISIBLE:
			tag = CommonManager.TAG.INVISIBLE;
			break;
		case GONE:
			tag = CommonManager.TAG.GONE;
			break;
		default:
			break;
		}
		return tag;
	}

	/**
	 * 根据id查找textview
	 */
	public TextView findTextViewById(int id) {
		return (TextView) findViewById(id);
	}

	/**
	 * 根据id查找edittext
	 */
	public EditText findEditTextById(int id) {
		return (EditText) findViewById(id);
	}

	/**
	 * 根据id查找imageview
	 */
	public ImageView findImageViewById(int id) {
		return (ImageView) findViewById(id);
	}

	/**
	 * 根据id查找button
	 */
	public Button findButtonById(int id) {
		return (Button) findViewById(id);
	}

	/**
	 * 根据id查找progressbar
	 */
	public ProgressBar findProgressBarById(int id) {
		return (ProgressBar) findViewById(id);
	}

	/**
	 * 初始化Visble属性
	 */
	public void initVisble(int id, TAG tags) {
		View view = findViewById(id);
		CommonManager.initVisble(view, getTag(tags));
	}

	/**
	 * 设置控件背景
	 */
	public void setResources(int id, Drawable drawable) {
		View view = findViewById(id);
		CommonManager.setResources(view, drawable);
	}

	/**
	 * 设置控件背景
	 */
	public void setResources(int id, int resources) {
		View view = findViewById(id);
		CommonManager.setResources(view, resources);
	}
	

	/**
	 * 设置控件背景颜色
	 */
	public void setResourcesColor(int id, int color) {
		View view = findViewById(id);
		CommonManager.setResourcesColor(view, color);
	}

	/**
	 * 设置textview要显示的内容
	 */
	public void setText(int id, String text) {
		// Passes 0 as the line count; what 0 means is decided by CommonManager.setText.
		setText(id, text, 0);
	}

	/**
	 * 设置textview要显示的内容
	 */
	public void setText(int id, String text, int lines) {
		TextView textView = findTextViewById(id);
		CommonManager.setText(textView, text, lines);
	}

	public enum POSITION {
		TOP, BOTTOM, LEFT, RIGHT;
	}

	/**
	 * 获取位置
	 */
	public CommonManager.POSITION getPosition(POSITION positions) {
		// A null argument makes the switch throw NullPointerException before any case is reached.
		CommonManager.POSITION position = null;
		switch (positions) {
		case TOP:
			position = CommonManager.POSITION.TOP;
			break;
		case BOTTOM:
			position = CommonManager.POSITION.BOTTOM;
			break;
		case LEFT:
			position = CommonManager.POSITION.LEFT;
			break;
		case RIGHT:
			position = CommonManager.POSITION.RIGHT;
			break;
		default:
			break;
		}
		return position;
	}

	/**
	 * 设置textview资源图片
	 */
	public void setTextResources(int id, int resources, POSITION positions) {
		// Resource id 0 is skipped and leaves the TextView's drawable unchanged. Any other id must
		// resolve to a BitmapDrawable, or the cast throws ClassCastException.
		if (resources != 0) {
			BitmapDrawable out = (BitmapDrawable) getResources().getDrawable(resources);
			setTextResources(id, out, positions);
		}
	}

	/**
	 * 设置textview资源图片
	 */
	public void setTextResources(int id, Drawable drawable, POSITION positions) {
		TextView textView = findTextViewById(id);
		CommonManager.setTextResources(textView, drawable, getPosition(positions));
	}

	/**
	 * 设置text颜色
	 */
	public void setTextColor(int id, int color) {
		TextView textView = findTextViewById(id);
		// The argument is a color resource id and is resolved to a color value here; the String
		// overload passes its text on unchanged.
		CommonManager.setTextColor(textView, getResources().getColor(color));
	}

	/**
	 * 设置text颜色
	 */
	public void setTextColor(int id, String color) {
		TextView textView = findTextViewById(id);
		CommonManager.setTextColor(textView, color);
	}

	/**
	 * 设置text 字体大小
	 */
	public void setTextSize(int id, int size) {
		TextView textView = findTextViewById(id);
		CommonManager.setTextSize(textView, size);
	}

	/**
	 * 设置EditText要显示的内容
	 */
	public void setEditText(int id, String text) {
		setEditText(id, text, 0);
	}

	/**
	 * 设置EditText要显示的内容
	 */
	public void setEditText(int id, String text, int lines) {
		EditText editText = findEditTextById(id);
		CommonManager.setEditText(editText, text, lines);
	}

	/**
	 * 设置图片
	 */
	public void setImage(int id, int drawable) {
		// Decodes the raw resource at full size. A failure to close the stream is only logged, and
		// the decoded bitmap is still applied.
		InputStream stream = getResources().openRawResource(drawable);
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setImage(id, bitmap);
	}

	/**
	 * 设置图片
	 */
	public void setImage(int id, Bitmap bitmap) {
		ImageView imageView = findImageViewById(id);
		CommonManager.setImage(imageView, bitmap);
	}

	/**
	 * 设置ProgressBar
	 */
	public void setProgressBar(int id, int num) {
		ProgressBar progressBar = findProgressBarById(id);
		CommonManager.setProgressBar(progressBar, num);
	}

	/**
	 * 获取TextView文本内容
	 */
	public String getTextText(int id) {
		TextView textView = findTextViewById(id);
		return CommonManager.getText(textView);
	}

	/**
	 * 获取TextView文本长度
	 */
	public int getTextLength(int id) {
		TextView textView = findTextViewById(id);
		return CommonManager.getTextLength(textView);
	}

	/**
	 * 在EdiText中插入文本
	 */
	public void insertEditText(int id, String val) {
		EditText editText = findEditTextById(id);
		CommonManager.insertEditText(editText, val);
	}

	/**
	 * 插入数据到map
	 */
	public Map<String, Object> setMap(Map<String, Object> map, String key, Object val) {
		return CommonManager.setMap(map, key, val);
	}

	// ***************************************************************************
	// **************************自定义内部类**********************************
	// ***************************************************************************

	/**
	 * 对点击事件防抖动
	 */
	public static boolean isFastDoubleClick() {
		// Example: with the last accepted touch at t=10000, a touch at t=10000+DELAYTIME is
		// rejected and the one after it is accepted. A rejected touch does not move lastClickTime,
		// so the window is measured from the last accepted one.
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// A negative difference, from the system clock moving backwards, is treated as a new touch
		// and resets the reference time.
		if (0 <= timeD && timeD <= Constants.DELAYTIME) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 图片首次加载完成时淡入显示
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * A synchronized list, since the loader can call back from worker threads. Lookup is
		 * linear in the number of URIs recorded since the last clear.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only the first successful load of each URI fades in over 500 ms; later loads of
				// the same URI show at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
