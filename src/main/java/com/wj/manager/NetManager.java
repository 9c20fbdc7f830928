/*
 * Fetches list data over HTTP on a thread pool and delivers the parsed result on the main thread
 * through the DataLists callback. getNetData builds the URL, request entity and cache key through
 * the shared UrlManager. listsHandler then creates a main-looper Handler and queues a Task with it
 * through doTask. When the handler gets the outcome, it parses it with XmlManager or JsonManager,
 * which use a cached copy when no response text came. It then reacts to the server's status code
 * and either retries or calls back. One overload family handles XML node names, the other JSON
 * object and array names.
 */
package com.wj.manager;

import android.os.Handler;
import android.os.Message;

import com.jaltero.yq.unit.Constants;

import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

public class NetManager {

	private static NetManager netManager;
	private static XmlManager xmlManager;
	private static JsonManager jsonManager;

	/**
	 * Receives the parsed lists, possibly empty, together with the refresh flag and the two
	 * condition codes given to the request.
	 */
	public interface DataLists {
		void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists);
	}

	/**
	 * Server codes whose message is not shown as a tip outside debug mode. A code matches when it
	 * contains one of these as a substring, so "5101" matches "101".
	 */
	private String[] exceptTips = { "101", "102", "103", "104", "1001", "1003", "1004", "1011", "1012", "2013", "5003", "5004" };

	public static NetManager getInstance() {
		if (netManager == null)
			netManager = new NetManager();
		return netManager;
	}

	/**
	 * XML variant: it uses way 0 in the condition code, a starting status of 11 and
	 * Constants.LISTLIMIT retries.
	 */
	public void getNetData(DataLists dataLists, int httpType, int priority, boolean isConnect, boolean isRefresh, String root, String suffix, String[][] params, String[] nodeName, String loadConditionCode) {
		String url = createUrl(httpType, root, suffix, params);
		CommonManager.e("url", "" + url);
		HttpEntity entity = createEntity(httpType, root, suffix, params);
		String conditionCode = createConditionCode(httpType, 0, root, suffix, params);
		listsHandler(dataLists, priority, 11, Constants.LISTLIMIT, isConnect, isRefresh, url, entity, nodeName, conditionCode, loadConditionCode);
	}

	/**
	 * JSON variant; it differs from the XML one only in using way 1 and the object and array names
	 * for parsing.
	 */
	public void getNetData(DataLists dataLists, int httpType, int priority, boolean isConnect, boolean isRefresh, String root, String suffix, String[][] params, String[] objectName, String[] arrayName, String loadConditionCode) {
		String url = createUrl(httpType, root, suffix, params);
		CommonManager.e("url", "" + url);
		HttpEntity entity = createEntity(httpType, root, suffix, params);
		String conditionCode = createConditionCode(httpType, 1, root, suffix, params);
		listsHandler(dataLists, priority, 11, Constants.LISTLIMIT, isConnect, isRefresh, url, entity, objectName, arrayName, conditionCode, loadConditionCode);
	}

	/**
	 * Each create method sets root and suffix and calls init on the shared UrlManager before
	 * adding params, so no other use of UrlManager may come between these steps. httpType 0 puts
	 * the params into the URL; any other type leaves the URL bare.
	 */
	public static String createUrl(int httpType, String root, String suffix, String[][] params) {
		UrlManager urlManager = UrlManager.getInstance();
		urlManager.root = root;
		urlManager.suffix = suffix;
		urlManager.init();
		if (params != null)
			if (httpType == 0)
				for (int i = 0; i < params.length; i++)
					urlManager.setUrl(params[i][0], params[i][1]);
		return urlManager.getUrl();
	}

	/**
	 * Params go into the entity only for httpType 1, the counterpart of createUrl's httpType 0.
	 */
	public HttpEntity createEntity(int httpType, String root, String suffix, String[][] params) {
		UrlManager urlManager = UrlManager.getInstance();
		urlManager.root = root;
		urlManager.suffix = suffix;
		urlManager.init();
		if (params != null)
			if (httpType == 1)
				for (int i = 0; i < params.length; i++)
					urlManager.setEntity(params[i][0], params[i][1]);
		return urlManager.getEntity();
	}

	/**
	 * Unlike the URL and entity, the condition code takes every param pair whose parts are both
	 * non-empty, whatever the httpType, plus the type and way. The parsers use it as the key of
	 * the cached response.
	 */
	public static String createConditionCode(int httpType, int way, String root, String suffix, String[][] params) {
		UrlManager urlManager = UrlManager.getInstance();
		urlManager.root = root;
		urlManager.suffix = suffix;
		urlManager.init();
		urlManager.setConditionCodeParam(httpType, way);
		if (params != null)
			for (int i = 0; i < params.length; i++)
				if (CommonManager.isNotEmpty(params[i][0]) && CommonManager.isNotEmpty(params[i][1]))
					urlManager.setConditionCode(params[i][0], params[i][1]);
		return urlManager.getConditionCode();
	}

	/**
	 * Each attempt gets its own Handler on the main looper, so handleMessage runs on the main
	 * thread.
	 */
	public void listsHandler(final DataLists dataLists, final int priority, final int netStatus, final int listLimit, final boolean isConnect, final boolean isRefresh, final String url, final HttpEntity entity, final String[] nodeName, final String conditionCode, final String loadConditionCode) {
		Handler handler = new Handler(CommonManager.context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Status 12 carries the response text in msg.obj. For any other status the parser
				// gets null and uses its cached copy.
				String result = getResult(msg.what == 12 ? msg.obj : null);
				xmlManager = XmlManager.getInstance();
				List<List<Map<String, Object>>> lists;
				synchronized (xmlManager) {
					lists = xmlManager.resolution(conditionCode, result, nodeName);
				}
				lists = CommonManager.cleanLists(lists);
				int mListLimit = listLimit - 1;
				int mNetStatus = msg.what;
				// A successful status that parses to nothing is reported as status 9.
				if (mNetStatus == 12)
					if (!CommonManager.isNotEmpty(lists))
						mNetStatus = 9;
				if (CommonManager.isNotEmpty(lists)) {
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						Map<String, Object> map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							String code = (String) map.get("code");
							// Codes read from the first map of the first list trigger session
							// handling. In this XML variant, 1004 also resets the serial id before
							// the login dialog, and 104, 1010, 1011 and 1012 show the
							// change-password dialog.
							if (CommonManager.compare(code, "103") || CommonManager.compare(code, "1001") || CommonManager.compare(code, "1003"))
								CommonManager.initGetSerialIdNetData();
							if (CommonManager.compare(code, "1004")) {
								CommonManager.initGetSerialIdNetData();
								CommonManager.showLoginDialog();
							}
							if (CommonManager.compare(code, "104") || CommonManager.compare(code, "1010") || CommonManager.compare(code, "1011") || CommonManager.compare(code, "1012"))
								CommonManager.showChangePwDialog((String) map.get("message"));
							// Any code other than "0000" shows its message, except that outside
							// debug mode codes matching exceptTips stay silent.
							if (CommonManager.isNotEmpty(code) && !CommonManager.compare(code, "0000")) {
								boolean isInTips = false;
								if (!Constants.DEBUGMODE && exceptTips != null)
									for (int i = 0; i < exceptTips.length; i++)
										if (code.indexOf(exceptTips[i]) != -1) {
											isInTips = true;
											break;
										}
								if (!isInTips)
									CommonManager.showTips((String) map.get("message"));
							}
						}
					}
				} else if ((mNetStatus != 2 && mNetStatus != 3) && isConnect && mListLimit >= 0) {
					// With nothing parsed, statuses other than 2 and 3 are retried while isConnect
					// holds and the count allows. With listLimit 2, the attempts leave 1, 0 and
					// then -1, so three requests run before the callback. Each retry passes the
					// failed status as its starting netStatus, and the return skips the callback
					// for this attempt.
					CommonManager.showHttpReconnectionTips(mListLimit);
					listsHandler(dataLists, priority, mNetStatus, mListLimit, isConnect, isRefresh, url, entity, nodeName, conditionCode, loadConditionCode);
					return;
				}
				// Reached with parsed lists or with no retry left; the callback then gets the
				// lists as they are, possibly empty.
				CommonManager.showHttpErrorTips(mNetStatus);
				dataLists.get(isRefresh, loadConditionCode, conditionCode, lists);
			}
		};
		doTask("xmlLists", priority, netStatus, isConnect, url, entity, conditionCode, handler);
	}

	public void listsHandler(final DataLists dataLists, final int priority, final int netStatus, final int listLimit, final boolean isConnect, final boolean isRefresh, final String url, final HttpEntity entity, final String[] objectName, final String[] arrayName, final String conditionCode, final String loadConditionCode) {
		@SuppressWarnings("deprecation")
		Handler handler = new Handler(CommonManager.context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String result = getResult(msg.what == 12 ? msg.obj : null);
				jsonManager = JsonManager.getInstance();
				List<List<Map<String, Object>>> lists;
				synchronized (jsonManager) {
					lists = jsonManager.resolution(conditionCode, result, objectName, arrayName);
				}
				lists = CommonManager.cleanLists(lists);
				int mListLimit = listLimit - 1;
				int mNetStatus = msg.what;
				if (mNetStatus == 12)
					if (!CommonManager.isNotEmpty(lists))
						mNetStatus = 9;
				if (CommonManager.isNotEmpty(lists)) {
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						Map<String, Object> map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							String code = (String) map.get("code");
							if (CommonManager.compare(code, "103") || CommonManager.compare(code, "1001") || CommonManager.compare(code, "1003"))
								CommonManager.initGetSerialIdNetData();
							if (CommonManager.compare(code, "1004"))
								CommonManager.showLoginDialog();
							// In the JSON variant, 104, 1010, 1011 and 1012 open the login
							// activity instead of the change-password dialog, and 1004 only shows
							// the login dialog.
							if (CommonManager.compare(code, "104") || CommonManager.compare(code, "1010") || CommonManager.compare(code, "1011") || CommonManager.compare(code, "1012"))
								CommonManager.startLoginActivity(true);
							if (CommonManager.isNotEmpty(code) && !CommonManager.compare(code, "0000")) {
								boolean isInTips = false;
								if (!Constants.DEBUGMODE && exceptTips != null)
									for (int i = 0; i < exceptTips.length; i++)
										if (code.indexOf(exceptTips[i]) != -1) {
											isInTips = true;
											break;
										}
								if (!isInTips)
									CommonManager.showTips((String) map.get("message"));
							}
						}
					}
				} else if ((mNetStatus != 2 && mNetStatus != 3) && isConnect && mListLimit >= 0) {
					CommonManager.showHttpReconnectionTips(mListLimit);
					listsHandler(dataLists, priority, mNetStatus, mListLimit, isConnect, isRefresh, url, entity, objectName, arrayName, conditionCode, loadConditionCode);
					return;
				}
				CommonManager.showHttpErrorTips(mNetStatus);
				dataLists.get(isRefresh, loadConditionCode, conditionCode, lists);
			}
		};
		doTask("jsonLists", priority, netStatus, isConnect, url, entity, conditionCode, handler);
	}

	private String getResult(final Object object) {
		return (String) object;
	}

	/**
	 * Packs the request into a Task tagged "xmlLists" or "jsonLists" and passes it to
	 * ThreadPoolManager together with the handler whose handleMessage processes the outcome.
	 */
	private void doTask(String pTaskType, int priority, int netStatus, boolean isConnect, String url, HttpEntity entity, String conditionCode, Handler pHandler) {
		ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();
		Task task = new Task();
		task.setTaskType(pTaskType);
		task.setPriority(priority);
		task.setNetStatus(netStatus);
		task.setConnect(isConnect);
		task.setUrl(url);
		task.setEntity(entity);
		task.setConditionCode(conditionCode);
		threadPoolManager.addTask(task, pHandler);
	}

}
