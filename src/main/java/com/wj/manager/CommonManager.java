/*
 * Static helper hub for the whole app. Nearly every storage, toast, screen and device helper goes
 * through the static context field, so it must be assigned before they run. Settings and cached
 * replies live in four SharedPreferences files named by the PREFERENCES_ constants. Screen changes
 * go through map-driven startActivity and finishActivity, which keep BaseActivity.activityList in
 * step. Network helpers call NetManager and read the reply with getData. Identity has a fixed
 * order: a device id is made first, and only then can a serial id be fetched and base parameters
 * sent.
 */
package com.wj.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltero.yq.activity.BaseActivity;
import com.jaltero.yq.activity.LoginActivity;
import com.jaltero.yq.activity.UpdatePwActivity;
import com.jaltero.yq.unit.Constants;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jsoup.nodes.Attributes;

/**
 * 公共方法
 */
public class CommonManager {

	/**
	 * Shared by nearly every method below. It is null until other code assigns it, and each method
	 * uses it without checking.
	 */
	public static Context context;
	public static long resumeTime;// 最近一次回到前台的时间
	public static long stopTime;// 最近一次转入后台的时间

	public static final String PREFERENCES_SYS = "sys";// 系统设置
	public static final String PREFERENCES_USER = "user";// 用户数据
	/**
	 * Keyed by a request's conditionCode. PREFERENCES_TEMP holds the matching conditionCode +
	 * "-temp" reply and conditionCode + "-refresh" time stamp.
	 */
	public static final String PREFERENCES_HTTP = "http";// 缓存的服务器应答
	public static final String PREFERENCES_TEMP = "temp";// 临时数据

	/**
	 * Kept only in memory, so it empties when the process ends. add does not check for duplicates,
	 * and remove takes out one occurrence.
	 */
	private static List<String> readList = new ArrayList<String>();// 刚阅读过的新闻id

	/**
	 * initVisble maps these to View.VISIBLE, INVISIBLE and GONE.
	 */
	public enum TAG {
		VISIBLE, INVISIBLE, GONE
	}

	/**
	 * Chooses which side setTextResources puts the drawable on.
	 */
	public enum POSITION {
		TOP, BOTTOM, LEFT, RIGHT
	}

	// ***************************************************************************
	// ***************************值处理********************************
	// ***************************************************************************

	public static boolean isNotEmpty(String s) {
		// Whitespace counts as empty, so "  " gives false.
		return s != null && s.trim().length() > 0;
	}

	public static boolean isNotEmpty(Object[] array) {
		return array != null && array.length > 0;
	}

	public static boolean isNotEmpty(int[] array) {
		return array != null && array.length > 0;
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	/**
	 * 游标可用(非空且未关闭)
	 */
	public static boolean isNotEmpty(Cursor cursor) {
		// An open cursor with zero rows still passes.
		return cursor != null && !cursor.isClosed();
	}

	public static boolean isNotEmpty(File file) {
		// Only existence is checked, so an empty file still passes.
		return file != null && file.exists();
	}

	public static boolean isNotEmpty(Attributes attributes) {
		return attributes != null && attributes.size() > 0;
	}

	/**
	 * 比较字串(两者皆为null时相等)
	 */
	public static boolean compare(String str1, String str2) {
		// (null, "a") gives false and never throws.
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	public static int toInt(Object obj) {
		return (int) toDouble(obj);
	}

	public static long toLong(Object obj) {
		if (obj instanceof Number)
			return ((Number) obj).longValue();
		try {
			return Long.parseLong(String.valueOf(obj).trim());
		} catch (NumberFormatException e) {
			return (long) toDouble(obj);
		}
	}

	public static float toFloat(Object obj) {
		return (float) toDouble(obj);
	}

	public static double toDouble(Object obj) {
		if (obj instanceof Number)
			return ((Number) obj).doubleValue();
		try {
			// null becomes the text "null", which fails to parse and yields 0. Surrounding spaces
			// are trimmed, so " 1.5 " gives 1.5.
			return Double.parseDouble(String.valueOf(obj).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 全角转半角
	 */
	public static String toDBC(String input) {
		if (input == null)
			return null;
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The ideographic space becomes a plain space. Full-width characters U+FF01 to U+FF5E
			// move down by 65248 to ASCII 0x21 to 0x7E, so full-width A (U+FF21) becomes 'A'
			// (0x41). Everything else is kept.
			if (c[i] == '\u3000')
				c[i] = ' ';
			else if (c[i] > '\uFF00' && c[i] < '\uFF5F')
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * 替换字串(按原文替换,不作正则)
	 */
	public static String replace(String str, String target, String replacement) {
		// str must not be null. A null replacement deletes every target, so replace("a-b-c", "-",
		// null) gives "abc".
		return str.replace(target, replacement == null ? "" : replacement);
	}

	/**
	 * MD5加密(32位小写)
	 */
	public static String MD5Encode(String str) {
		// Each digest byte becomes two lowercase hex digits, so 16 bytes give 32 characters. Any
		// exception, including one from a null str, is printed, and the method returns whatever
		// was appended, normally an empty string.
		StringBuilder sb = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public static boolean isEmail(String email) {
		return email != null && email.trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * 格式化大小(如下载速度)
	 */
	public static String formatSize(double size) {
		// Fractions of a byte are dropped before formatting with two decimals.
		return formatSize((long) size, 2);
	}

	/**
	 * 格式化大小
	 * @param size 字节数
	 * @param scale 小数位数
	 */
	public static String formatSize(long size, int scale) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = size;
		int i = 0;
		// Divides by 1024 until the value is below 1024 or the unit reaches TB. 1536 gives 1.5 and
		// then "1.5KB", 1048576 gives "1MB", and 1024 TB or more stays in TB. Negative sizes skip
		// the loop and print in B.
		while (value >= 1024 && i < units.length - 1) {
			value /= 1024;
			i++;
		}
		// stripTrailingZeros drops ".00", and toPlainString keeps a result like 1024 out of
		// exponent form.
		return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + units[i];
	}

	/**
	 * Callers must use the returned map, since a new one is made when map is null.
	 */
	public static Map<String, Object> setMap(Map<String, Object> map, String key, Object val) {
		if (map == null)
			map = new HashMap<String, Object>();
		map.put(key, val);
		return map;
	}

	/**
	 * 去掉解析结果中的空记录;列表位置不变,全部为空时返回空集合
	 */
	public static List<List<Map<String, Object>>> cleanLists(List<List<Map<String, Object>>> lists) {
		// Example: [[{}], [{a=1}, {}]] becomes [[], [{a=1}]], while [[{}], null] becomes []. A
		// null inner list keeps its place as an empty list.
		List<List<Map<String, Object>>> result = new ArrayList<List<Map<String, Object>>>();
		boolean hasData = false;
		if (lists != null)
			for (List<Map<String, Object>> list : lists) {
				List<Map<String, Object>> listTemp = new ArrayList<Map<String, Object>>();
				if (list != null)
					for (Map<String, Object> map : list)
						if (isNotEmpty(map))
							listTemp.add(map);
				hasData = hasData || !listTemp.isEmpty();
				result.add(listTemp);
			}
		if (!hasData)
			result.clear();
		return result;
	}

	public static void e(Object msg) {
		e(Constants.APP_NAME, msg);
	}

	public static void e(String tag, Object msg) {
		// Nothing is logged unless Constants.DEBUGMODE is true. msg goes through String.valueOf,
		// so null prints as "null".
		if (Constants.DEBUGMODE)
			Log.e(tag, String.valueOf(msg));
	}

	/**
	 * Each element is logged under its own tag: "list0", "list1" and so on.
	 */
	public static void logList(List<?> list) {
		if (list != null)
			for (int i = 0; i < list.size(); i++)
				e("list" + i, list.get(i));
	}

	// ***************************************************************************
	// ***************************存储********************************
	// ***************************************************************************

	public static String getPreferences(String name, String key, String defValue) {
		// All four preference files are opened private to the app. A missing key returns defValue.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defValue);
	}

	/**
	 * 存储;值为null时删除该键
	 */
	public static void setPreferences(String name, String key, String value) {
		// commit writes synchronously, so the value is stored before this returns.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void delPreferences(String name) {
		// Clears every key in the named file. For example, PREFERENCES_HTTP drops all cached
		// replies.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
	}

	// ***************************************************************************
	// ***************************控件********************************
	// ***************************************************************************

	public static void initVisble(View view, TAG tag) {
		// A null view or tag does nothing.
		if (view != null && tag != null)
			view.setVisibility(tag == TAG.VISIBLE ? View.VISIBLE : tag == TAG.INVISIBLE ? View.INVISIBLE : View.GONE);
	}

	@SuppressWarnings("deprecation")
	public static void setResources(View view, Drawable drawable) {
		if (view != null)
			view.setBackgroundDrawable(drawable);
	}

	public static void setResources(View view, int resources) {
		if (view != null)
			view.setBackgroundResource(resources);
	}

	public static void setResourcesColor(View view, int color) {
		if (view != null)
			view.setBackgroundColor(color);
	}

	public static void setText(TextView textView, String text) {
		setText(textView, text, 0);
	}

	/**
	 * @param lines 最多显示行数,0不限
	 */
	public static void setText(TextView textView, String text, int lines) {
		if (textView != null) {
			textView.setText(text);
			if (lines > 0)
				textView.setMaxLines(lines);
		}
	}

	public static void setTextColor(TextView textView, int color) {
		if (textView != null)
			textView.setTextColor(color);
	}

	public static void setTextColor(TextView textView, String color) {
		// Blank colors are ignored. Otherwise Color.parseColor expects a form such as "#RRGGBB"
		// and throws IllegalArgumentException on text it cannot read.
		if (textView != null && isNotEmpty(color))
			textView.setTextColor(Color.parseColor(color));
	}

	public static void setTextSize(TextView textView, int size) {
		if (textView != null)
			textView.setTextSize(size);
	}

	public static void setTextResources(TextView textView, Drawable drawable, POSITION position) {
		// Sets the drawable on one side and clears the other three, so switching from LEFT to TOP
		// removes the left drawable.
		if (textView != null && position != null)
			textView.setCompoundDrawablesWithIntrinsicBounds(position == POSITION.LEFT ? drawable : null, position == POSITION.TOP ? drawable : null,
					position == POSITION.RIGHT ? drawable : null, position == POSITION.BOTTOM ? drawable : null);
	}

	public static void setEditText(EditText editText, String text, int lines) {
		if (editText != null) {
			setText(editText, text, lines);
			// Moves the cursor to the end of the new text.
			editText.setSelection(editText.getText().length());
		}
	}

	/**
	 * 在光标处插入文本
	 */
	public static void insertEditText(EditText editText, String val) {
		// With no cursor, getSelectionStart is -1, so the text goes at the start. A selected range
		// is not replaced; the text is inserted before it.
		if (editText != null && val != null)
			editText.getText().insert(Math.max(editText.getSelectionStart(), 0), val);
	}

	public static void setImage(ImageView imageView, Bitmap bitmap) {
		if (imageView != null)
			imageView.setImageBitmap(bitmap);
	}

	public static void setProgressBar(ProgressBar progressBar, int num) {
		if (progressBar != null)
			progressBar.setProgress(num);
	}

	public static String getText(TextView textView) {
		return textView == null ? null : textView.getText().toString();
	}

	public static int getTextLength(TextView textView) {
		return textView == null ? 0 : textView.getText().length();
	}

	/**
	 * 统一字体(保留粗斜体)
	 */
	public static void changeFonts(View view) {
		// Walks the view tree recursively. Every TextView, including buttons and edit fields,
		// switches to sans-serif while keeping its bold or italic style.
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Typeface typeface = textView.getTypeface();
			textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, typeface == null ? Typeface.NORMAL : typeface.getStyle()));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				changeFonts(group.getChildAt(i));
		}
	}

	public static int dp2px(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// ***************************************************************************
	// ***************************界面********************************
	// ***************************************************************************

	public static Intent getIntent(Context context, Class<?> cls) {
		return new Intent(context, cls);
	}

	public static Intent getIntent(String action, Uri uri) {
		return new Intent(action, uri);
	}

	/**
	 * 打开界面
	 * @param map context, activityClass或intent, intentBundle, animIn, animOut, position(有则等待返回结果,作请求码)
	 */
	public static void startActivity(Map<String, Object> map) {
		// An "intent" entry wins over "activityClass", and a missing "context" falls back to the
		// static context.
		Context mContext = (Context) map.get("context");
		if (mContext == null)
			mContext = context;
		Intent intent = (Intent) map.get("intent");
		if (intent == null)
			intent = new Intent(mContext, (Class<?>) map.get("activityClass"));
		Bundle intentBundle = (Bundle) map.get("intentBundle");
		if (intentBundle != null)
			intent.putExtras(intentBundle);
		if (mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			// Only the presence of the "position" key matters. A key with a null value still
			// requests a result, with request code 0.
			if (map.containsKey("position"))
				activity.startActivityForResult(intent, toInt(map.get("position")));
			else
				activity.startActivity(intent);
			// Must follow the start call. A missing animIn or animOut becomes 0, which means no
			// animation.
			activity.overridePendingTransition(toInt(map.get("animIn")), toInt(map.get("animOut")));
		} else {
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 关闭界面
	 * @param map context, animIn, animOut
	 */
	public static void finishActivity(Map<String, Object> map) {
		Object mContext = map.get("context");
		// Anything other than an Activity in "context" makes this do nothing.
		if (mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			activity.finish();
			activity.overridePendingTransition(toInt(map.get("animIn")), toInt(map.get("animOut")));
			// Removing it here keeps exit() from finishing it a second time.
			BaseActivity.activityList.remove(activity);
		}
	}

	public static void finishAndStartActivity(Map<String, Object> map) {
		// Starting first launches the new screen while the caller is still alive. Both steps read
		// the same map, so its context and animations apply to both.
		startActivity(map);
		finishActivity(map);
	}

	/**
	 * 打开登录界面
	 * @param isEnd true:登录后回到当前界面,false:关闭所有界面,登录后进入主界面
	 */
	public static void startLoginActivity(boolean isEnd) {
		Bundle bundle = new Bundle();
		// Uses the same "end" convention the gesture screens read: 1 means come back, 0 means
		// otherwise.
		bundle.putInt("end", isEnd ? 1 : 0);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("context", BaseActivity.context);
		map.put("activityClass", LoginActivity.class);
		map.put("intentBundle", bundle);
		startActivity(map);
		// Login is started before exit(), which then finishes every activity listed in
		// BaseActivity.activityList.
		if (!isEnd)
			exit();
	}

	/**
	 * 关闭所有界面
	 */
	public static void exit() {
		// finish() only asks each activity to close, so the list is cleared here instead of
		// waiting for each one to remove itself.
		for (Activity activity : BaseActivity.activityList)
			activity.finish();
		BaseActivity.activityList.clear();
	}

	/**
	 * @param map context(缺省为当前界面), title, content
	 */
	public static AlertDialog getDialog(Map<String, Object> map) {
		Context mContext = (Context) map.get("context");
		// Only builds the dialog; callers add buttons and show it. Title and content must be
		// Strings, and blank ones are left out.
		AlertDialog dialog = new AlertDialog.Builder(mContext != null ? mContext : BaseActivity.context).create();
		String title = (String) map.get("title");
		String content = (String) map.get("content");
		if (isNotEmpty(title))
			dialog.setTitle(title);
		if (isNotEmpty(content))
			dialog.setMessage(content);
		return dialog;
	}

	public static void showTips(String tips) {
		// Blank tips are skipped, so callers may pass null.
		if (isNotEmpty(tips))
			Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 登录失效,提示重新登录
	 */
	public static void showLoginDialog() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "登录失效");
		map.put("content", "您的登录已失效,请重新登录");
		AlertDialog dialog = getDialog(map);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "重新登录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Passing true keeps the current screens, so the user can come back after logging
				// in.
				startLoginActivity(true);
			}
		});
		// The cast picks the listener overload of setButton. A null listener makes the button just
		// dismiss the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * 提示修改密码
	 */
	public static void showChangePwDialog(String message) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "修改密码");
		map.put("content", isNotEmpty(message) ? message : "为了您的账号安全,请修改密码");
		AlertDialog dialog = getDialog(map);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "修改密码", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("context", BaseActivity.context);
				map.put("activityClass", UpdatePwActivity.class);
				startActivity(map);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "以后再说", (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * 网络状态提示(状态码见ThreadManager)
	 */
	public static void showHttpErrorTips(int netStatus) {
		// Codes outside 2 to 9 show nothing.
		switch (netStatus) {
		case 2:
			showTips("网络未连接,请检查网络设置");
			break;
		case 3:
			showTips("网络错误,请稍后再试");
			break;
		case 4:
			showTips("读取数据超时");
			break;
		case 5:
			showTips("连接服务器超时");
			break;
		case 6:
			showTips("连接地址为空");
			break;
		case 7:
			showTips("服务器错误");
			break;
		case 8:
			showTips("服务器无应答");
			break;
		case 9:
			showTips("数据异常");
			break;
		default:
			break;
		}
	}

	/**
	 * @param listLimit 剩余重试次数
	 */
	public static void showHttpReconnectionTips(int listLimit) {
		showTips("正在重新连接(剩余" + listLimit + "次)");
	}

	/**
	 * 注销:清除登录用户后打开登录界面
	 */
	public static class LogoutTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Runs off the main thread. It marks the stored user record with status "0" if one exists,
		 * then clears the in-memory user.
		 */
		@Override
		protected String doInBackground(Integer... params) {
			Map<String, Object> map = UserManager.getUserDB();
			if (isNotEmpty(map)) {
				map.put("status", "0");
				UserManager.setUserDB(map);
			}
			UserManager.setUserMap(null);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread. Since isEnd is false, the login screen opens
			// and every other screen is closed.
			startLoginActivity(false);
		}
	}

	// ***************************************************************************
	// ***************************设备与网络********************************
	// ***************************************************************************

	public static int getPhoneAndroidSDK() {
		return Build.VERSION.SDK_INT;
	}

	public static float getScreenDensity() {
		// Returns densityDpi, a dots-per-inch value such as 480, not the scale factor that dp2px
		// multiplies by.
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public static int getScreenWidthPx() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightPx() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 网络类型
	 * @return 0:wifi 1:无网络 2:2G 3:3G及以上
	 */
	@SuppressWarnings("deprecation")
	public static int getNetWorkType() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one not yet connected, gives 1.
		if (info == null || !info.isConnected())
			return 1;
		// Any non-mobile connection, not just Wi-Fi, counts as 0.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
			return 0;
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 2;
		// All other mobile subtypes, including unknown ones, are reported as 3.
		default:
			return 3;
		}
	}

	public static boolean isNetworkConnected() {
		return getNetWorkType() != 1;
	}

	/**
	 * 应用是否在后台(本进程不可见)
	 */
	public static boolean isAppBackground(Context context) {
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		// Finds this package's process by name. A larger importance number means less important,
		// so anything past visible counts as background. A null list or no matching entry also
		// counts as background.
		if (processes != null)
			for (ActivityManager.RunningAppProcessInfo process : processes)
				if (compare(process.processName, context.getPackageName()))
					return process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
		return true;
	}

	public static StringBuilder getDeviceInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("deviceId: ").append(getDeviceId()).append('\n');
		sb.append("serialId: ").append(getSerialId()).append('\n');
		sb.append("version: ").append(Constants.VERSION).append('\n');
		sb.append("model: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		sb.append("android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("screen: ").append(getScreenWidthPx()).append('x').append(getScreenHeightPx()).append('\n');
		// Network is printed as the numeric code from getNetWorkType.
		sb.append("network: ").append(getNetWorkType());
		return sb;
	}

	public static void copyToClipboard(String text) {
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(Constants.APP_NAME, text));
	}

	/**
	 * 打开短信编辑
	 */
	public static void sendSms(String phone, String body) {
		// A null phone opens the editor with no recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone)));
		intent.putExtra("sms_body", body);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("context", context);
		map.put("intent", intent);
		// The static context is passed, so startActivity adds FLAG_ACTIVITY_NEW_TASK unless that
		// context is an Activity.
		startActivity(map);
	}

	/**
	 * 按夜间模式设置界面亮度
	 */
	public static void setScreenBrightnessMode(Context context) {
		if (context instanceof Activity) {
			Window window = ((Activity) context).getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			// 0.1f dims only this window, and BRIGHTNESS_OVERRIDE_NONE hands control back to the
			// system setting. Each activity has to apply this itself.
			lp.screenBrightness = getScreenBrightnessMode() ? 0.1f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			window.setAttributes(lp);
		}
	}

	/**
	 * @param isNight true:夜间模式
	 */
	public static void setScreenBrightnessMode(Context context, boolean isNight) {
		// Saved first so the call below reads the new value.
		setPreferences(PREFERENCES_SYS, "night", isNight ? "1" : "0");
		setScreenBrightnessMode(context);
	}

	/**
	 * @return true:夜间模式
	 */
	public static boolean getScreenBrightnessMode() {
		// With no stored value, the default "0" means day mode.
		return compare(getPreferences(PREFERENCES_SYS, "night", "0"), "1");
	}

	/**
	 * 手机是否处于锁屏
	 */
	public static boolean getLock() {
		return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	// ***************************************************************************
	// ***************************身份********************************
	// ***************************************************************************

	public static String getDeviceId() {
		return getPreferences(PREFERENCES_SYS, "deviceId", "");
	}

	/**
	 * 设备号可用时返回true,否则生成
	 */
	public static boolean loadDeviceId() {
		if (!isNotEmpty(getDeviceId())) {
			// ANDROID_ID is preferred. If it is blank, a random UUID without hyphens (32 hex
			// characters) is used instead.
			String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Stored once, so later calls keep returning the same id.
			setPreferences(PREFERENCES_SYS, "deviceId", isNotEmpty(deviceId) ? deviceId : UUID.randomUUID().toString().replace("-", ""));
		}
		return isNotEmpty(getDeviceId());
	}

	/**
	 * 当前用户的序列号
	 */
	public static String getSerialId() {
		return getPreferences(PREFERENCES_SYS, "serialId", "");
	}

	/**
	 * 账号的序列号
	 */
	public static String getSerialId(String account) {
		// Each account has its own key; account "u1" uses "serialId-u1".
		return getPreferences(PREFERENCES_SYS, "serialId-" + account, "");
	}

	public static void setSerialId(String serialId) {
		setPreferences(PREFERENCES_SYS, "serialId", serialId);
	}

	/**
	 * 当前序列号可用时返回true,否则去获取
	 */
	public static boolean loadSerialId() {
		if (isNotEmpty(getSerialId()))
			return true;
		// The fetch is asynchronous, so false here means "not yet", and callers must check again
		// later.
		initGetSerialIdNetData();
		return false;
	}

	/**
	 * 账号的序列号可用时返回true,否则去获取
	 */
	public static boolean loadSerialId(String account) {
		if (isNotEmpty(getSerialId(account)))
			return true;
		initGetSerialIdNetData(account);
		return false;
	}

	/**
	 * 设备号与序列号齐备
	 */
	public static boolean loadBase() {
		// Short-circuits: no serial fetch starts unless a device id is available.
		return loadDeviceId() && loadSerialId();
	}

	/**
	 * 重新获取当前用户的序列号
	 */
	public static void initGetSerialIdNetData() {
		initGetSerialIdNetData(UserManager.getAccount());
	}

	private static void initGetSerialIdNetData(final String account) {
		// Needs a device id, since the request sends it.
		if (loadDeviceId()) {
			String[][] params = new String[][] { { "version", Constants.VERSION }, { "platform", Constants.PLATFORM }, { "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL }, { "format", "xml" }, { "deviceId", getDeviceId() }, { "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID }, { "username", account } };
			NetManager.getInstance().getNetData(new NetManager.DataLists() {
				public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
					Map<String, Object> map = getData(lists);
					if (map != null) {
						String serialId = (String) map.get("serialId");
						if (isNotEmpty(serialId)) {
							setPreferences(PREFERENCES_SYS, "serialId-" + account, serialId);
							// The reply is always kept under the account's key. It becomes the
							// current serial only if that account is still the current one, so a
							// late reply for an account the user switched away from does not
							// overwrite it.
							if (compare(account, UserManager.getAccount()))
								setSerialId(serialId);
						}
					}
				}
			}, 0, 3, true, false, Constants.HTTP_URL + "sys/serialId.xhtml?", "", params, new String[] { "data", "serial" }, "");
		}
	}

	/**
	 * 上传设备号
	 */
	public static void initUploadDeviceIdNetData() {
		// Runs only when both the device id and the serial id are ready. If the serial id is
		// missing, loadBase has just started fetching it, and this upload is skipped.
		if (loadBase()) {
			NetManager.getInstance().getNetData(new NetManager.DataLists() {
				public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
					// 上传即可,应答无需处理
				}
			}, 0, 1, true, false, Constants.HTTP_URL + "sys/uploadDeviceId.xhtml?", "", getBaseParams(), new String[] { "data" }, "");
		}
	}

	/**
	 * 应答成功(code为0000)时返回第二个列表的首条记录,否则null
	 */
	private static Map<String, Object> getData(List<List<Map<String, Object>>> lists) {
		// Example: [[{code=0000}], [{serialId=s1}]] returns {serialId=s1}. Any other code, an
		// empty second list, or fewer than two lists gives null.
		if (isNotEmpty(lists) && lists.size() >= 2 && isNotEmpty(lists.get(0)) && compare((String) lists.get(0).get(0).get("code"), "0000") && isNotEmpty(lists.get(1)))
			return lists.get(1).get(0);
		return null;
	}

	private static String[][] getBaseParams() {
		// Built fresh on each call, so the request carries the serial id and user encode current
		// at that moment.
		return new String[][] { { "version", Constants.VERSION }, { "platform", Constants.PLATFORM }, { "softType", Constants.SOFT_TYPE },
				{ "channel", Constants.N_CHANNEL }, { "format", "xml" }, { "deviceId", getDeviceId() }, { "key", Constants.KEY },
				{ "productId", Constants.PRODUCT_ID }, { "serialId", getSerialId() }, { "userEncode", UserManager.getEncode() } };
	}

	// ***************************************************************************
	// ***************************缓存应答********************************
	// ***************************************************************************

	/**
	 * 是否需要连网:缓存的应答在DELAYTIME内刚取得时直接用缓存
	 */
	public static boolean isHttpConnect(String conditionCode) {
		// With no cached reply, the network must be used.
		if (!isNotEmpty(getPreferences(PREFERENCES_HTTP, conditionCode, "")))
			return true;
		long refresh = toLong(getPreferences(PREFERENCES_TEMP, conditionCode + "-refresh", "0"));
		// Compared with the "-refresh" stamp in PREFERENCES_TEMP. A stamp 200 ms old gives 200 <
		// 300, so the cache is used; a stamp 500 ms old triggers a new request. abs also turns a
		// stamp in the future into a distance.
		return Math.abs(System.currentTimeMillis() - refresh) >= Constants.DELAYTIME;
	}

	/**
	 * 保存本次应答(XmlManager/JsonManager暂存于"-temp"),网络失败时用作缓存
	 */
	public static void saveHttpResult(String conditionCode) {
		String result = getPreferences(PREFERENCES_TEMP, conditionCode + "-temp", "");
		// An empty temporary reply leaves the previous cache in place.
		if (isNotEmpty(result))
			setPreferences(PREFERENCES_HTTP, conditionCode, result);
	}

	public static void delHttpResult(String conditionCode) {
		// Passing null removes the key through setPreferences.
		setPreferences(PREFERENCES_HTTP, conditionCode, null);
	}

	// ***************************************************************************
	// ***************************推送********************************
	// ***************************************************************************

	/**
	 * 获取推送设置(推送地址与系统号)
	 */
	public static void initGetPushNetData() {
		if (loadBase()) {
			NetManager.getInstance().getNetData(new NetManager.DataLists() {
				public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
					Map<String, Object> map = getData(lists);
					if (map != null) {
						// A field missing from the reply passes null, which removes the stored
						// key.
						setPreferences(PREFERENCES_SYS, "pushUrl", (String) map.get("pushUrl"));
						setPreferences(PREFERENCES_SYS, "pushSystemId", (String) map.get("systemId"));
					}
				}
			}, 0, 1, true, false, Constants.HTTP_URL + "sys/push.xhtml?", "", getBaseParams(), new String[] { "data", "push" }, "");
		}
	}

	public static String getPushUrl() {
		// The stored value is a path relative to HTTP_URL. When it is unset, this returns HTTP_URL
		// alone, so check checkPush first.
		return Constants.HTTP_URL + getPreferences(PREFERENCES_SYS, "pushUrl", "");
	}

	public static String getPushSystemId() {
		return getPreferences(PREFERENCES_SYS, "pushSystemId", "");
	}

	/**
	 * 推送设置齐备
	 */
	public static boolean checkPush() {
		return isNotEmpty(getPreferences(PREFERENCES_SYS, "pushUrl", "")) && isNotEmpty(getPushSystemId());
	}

	/**
	 * 有用户编码可作推送对象
	 */
	public static boolean pushEncode() {
		return isNotEmpty(UserManager.getEncode());
	}

	// ***************************************************************************
	// ***************************文件********************************
	// ***************************************************************************

	/**
	 * 下载文件目录
	 */
	public static String getRootDir() {
		// Uses the app's external files directory and falls back to internal storage when external
		// storage is not available.
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			dir = context.getFilesDir();
		// Called every time, so a root removed by cleanup is recreated.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getFileName(String url, String suffix) {
		return getFileName(url, getRootDir(), suffix);
	}

	/**
	 * 地址对应的保存路径:目录/地址中的文件名+后缀
	 */
	public static String getFileName(String url, String root, String suffix) {
		String name = url == null ? "" : url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		new File(root).mkdirs();
		return new File(root, name + suffix).getAbsolutePath();
	}

	/**
	 * 地址中文件的后缀(小写),没有时返回defSuffix
	 */
	public static String getFileSuffix(String url, String defSuffix) {
		String name = url == null ? "" : url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		int index = name.lastIndexOf('.');
		// The dot must not be the last character: "b.JPG" gives "jpg", while "b." and "b" give
		// defSuffix.
		return index >= 0 && index < name.length() - 1 ? name.substring(index + 1).toLowerCase() : defSuffix;
	}

	/**
	 * 读取assets中的文本(原样)
	 */
	public static String getFromAssets(String fileName) {
		try {
			// A missing asset is printed and returned as an empty string.
			return readText(context.getAssets().open(fileName));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 读完输入流(UTF-8文本)并关闭
	 */
	static String readText(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) != -1)
			bos.write(buf, 0, len);
		is.close();
		// All bytes are collected before decoding, so a multi-byte character split across two
		// 4096-byte reads still decodes correctly.
		return bos.toString("UTF-8");
	}

	/**
	 * 文件或目录的总字节数
	 */
	public static long countFile(File file) {
		long size = 0;
		if (file != null && file.exists()) {
			File[] files = file.listFiles();
			// listFiles returns null for a plain file, so its length is used. A missing file
			// counts as 0.
			if (files == null)
				return file.length();
			for (File f : files)
				size += countFile(f);
		}
		return size;
	}

	/**
	 * 删除存在已达time毫秒的文件(目录则删除其中的)
	 */
	public static void delAllFile(File file, long time) {
		if (file != null && file.exists()) {
			// Directories are emptied first and then always tried, which succeeds only once they
			// are empty. Plain files are deleted only when at least time ms old. With time =
			// Constants.CLEANTIME, a file 8 days old is deleted while one 6 days old stays, and so
			// does its folder. time 0 deletes everything, including file itself.
			File[] files = file.listFiles();
			if (files != null)
				for (File f : files)
					delAllFile(f, time);
			// 目录只在已清空时才能删除
			if (files != null || System.currentTimeMillis() - file.lastModified() >= time)
				file.delete();
		}
	}

	/**
	 * 清除所有下载文件和图片缓存
	 */
	public static void cleanFile() {
		cleanFile(0L);
		// The image cache folder named by Constants.ROOT is wiped too, with age 0.
		delAllFile(StorageUtils.getOwnCacheDirectory(context, Constants.ROOT), 0L);
	}

	/**
	 * 清除存在已达time毫秒的下载文件
	 */
	public static void cleanFile(long time) {
		// time is an age in ms, so 604800000 keeps files younger than 7 days.
		delAllFile(new File(getRootDir()), time);
	}

	/**
	 * 清除缓存目录中time之前修改的文件
	 */
	public static void clearCacheFolder(File dir, long time) {
		// Unlike delAllFile, time here is an absolute moment compared with lastModified, not an
		// age. Subfolders are cleared before the folder's own date is tested.
		if (dir != null && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null)
				for (File f : files) {
					if (f.isDirectory())
						clearCacheFolder(f, time);
					if (f.lastModified() < time)
						f.delete();
				}
		}
	}

	// ***************************************************************************
	// ***************************阅读记录********************************
	// ***************************************************************************

	public static void addReadList(String id) {
		readList.add(id);
	}

	public static void removeReadList(String id) {
		readList.remove(id);
	}

	public static boolean isInReadList(String id) {
		// Matches by equals.
		return readList.contains(id);
	}
}
