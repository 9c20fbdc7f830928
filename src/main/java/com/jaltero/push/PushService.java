/*
 * Runs a polling loop that fetches pending push messages from the server and hands each one to
 * PushManager.push. onCreate sets up the Handler and intervals, then posts doTask. On each run,
 * doTask recomputes the intervals from the network type, requests data when push is enabled and
 * the CommonManager checks pass, and reposts itself after pullTime. A throttle kept in the temp
 * preferences lets a request go out only once pushTime has passed since the last request whose
 * response arrived. cleanData flattens the response into one map per message.
 */
package com.jaltero.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.wj.manager.CommonManager;
import com.wj.manager.NetManager;
import com.wj.manager.UserManager;
import com.jaltero.yq.unit.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushService extends Service {

	public Context context;
	// 时间管理器
	private Handler timeHandler;
	// 消息是否执行的频率
	private long pullTime;
	// 消息推送的频率
	private long pushTime;
	// 时间管理器推送信息

	private Runnable doTask = new Runnable() {
		public void run() {
			setServiceTime();
			initNetData();
			// Clearing pending doTask posts before reposting keeps only one copy of the loop
			// scheduled.
			timeHandler.removeCallbacksAndMessages(doTask);
			timeHandler.postDelayed(doTask, pullTime);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initLoading();
		timeHandler.post(doTask);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	private void initLoading() {
		this.context = this;
		// The static context fields of CommonManager and UserManager point at this service before
		// the first doTask runs.
		CommonManager.context = this.context;
		UserManager.context = this.context;
		// The Handler is created on the thread running onCreate, the main thread, so doTask runs
		// on its looper.
		timeHandler = new Handler();
		// PUSHTIME*5/50 is a tenth of PUSHTIME. doTask calls setServiceTime before each fetch,
		// which replaces both values.
		pullTime = Constants.PUSHTIME * 5L / 50L;
		pushTime = Constants.PUSHTIME;
	}

	private void initNetData() {
		String address = "";
		if (PushManager.getPush() && CommonManager.checkPush()
				&& CommonManager.loadBase() && CommonManager.pushEncode()) {
			address = CommonManager.getPushUrl() + "?";
			String[][] params = { { "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "soft_type", Constants.SOFT_TYPE},
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" }, { "c", "2006" },
					{ "systemId", CommonManager.getPushSystemId() },
					{ "toId", "2|" + UserManager.getEncode() } };
			String arrayName[] = { "root", "item", "details", "params" };
			loadNetData(address, "", params, arrayName);
		}
	}

	private void loadNetData(String address, String query, String params[][],
			String arrayName[]) {
		long lastPushTime = CommonManager.toLong(CommonManager
				.getPreferences(CommonManager.PREFERENCES_TEMP, "pushTime", "0"));
		long nowTime = System.currentTimeMillis();
		// Math.abs lets a fetch happen after the clock moves backwards: last 10000, now 4000 and
		// pushTime 5000 give a gap of 6000, so the request goes out.
		if (Math.abs(nowTime - lastPushTime) >= pushTime) {
			// The start time goes to pushTimeTemp and is copied to pushTime only inside the
			// callback, so a request whose callback never runs does not reset the throttle.
			CommonManager.setPreferences(CommonManager.PREFERENCES_TEMP,
					"pushTimeTemp", nowTime + "");
			NetManager netManager = NetManager.getInstance();
			netManager.getNetData(new NetManager.DataLists() {
				public void get(boolean isRefresh,
						String loadConditionCode, String conditionCode,
						List<List<Map<String, Object>>> lists) {
					CommonManager.setPreferences(CommonManager.PREFERENCES_TEMP,
							"pushTime", CommonManager.getPreferences(
									CommonManager.PREFERENCES_TEMP,
									"pushTimeTemp", "0"));
					if (CommonManager.isNotEmpty(lists)) {
						// The first list is removed as a header, and the total in its first map
						// must be positive. The remaining lists hold the message data.
						List<Map<String, Object>> list = lists.remove(0);
						if (CommonManager.isNotEmpty(list)) {
							Map<String, Object> datamap = list.get(0);
							if (CommonManager.isNotEmpty(datamap)) {
								int count = CommonManager.toInt(datamap
										.get("total"));
								if (count > 0) {
									list = cleanData(lists);
									if (CommonManager.isNotEmpty(list)) {
										for (int i = 0; i < list.size(); i++) {
											Map<String, Object> map = list
													.get(i);
											PushManager.push(context, map);
										}
									}
								}
							}
						}
					}
				}
			}, 0, 3, true, false, address, query,
					params, arrayName, "");
		}
	}

	/**
	 * Stops the poll loop, reapplies the stored switch, which starts the service again while push
	 * stays enabled, then broadcasts an intent aimed at PushService.
	 */
	public void onDestroy() {
		timeHandler.removeCallbacks(doTask);
		PushManager.setPush(this.context);
		Intent intent = CommonManager.getIntent(this.context,
				PushService.class);
		this.sendBroadcast(intent);
		super.onDestroy();
	};

	private List<Map<String, Object>> cleanData(
			List<List<Map<String, Object>>> lists) {
		if (CommonManager.isNotEmpty(lists)) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// Lists are read in groups of three, and a leftover of one or two is dropped, so seven
			// lists give two messages. The first map of each of the group's first two lists is
			// merged, later keys replacing earlier ones. Each key/value entry of the third list is
			// then added as its own field.
			for (int i = 0; i < lists.size() / 3; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				List<Map<String, Object>> list1 = lists.get(i * 3);

				if (CommonManager.isNotEmpty(list1)) {
					map.putAll(list1.get(0));
				}

				List<Map<String, Object>> list2 = lists.get(i * 3 + 1);
				if (CommonManager.isNotEmpty(list2)) {
					map.putAll(list2.get(0));
				}

				List<Map<String, Object>> list3 = lists.get(i * 3 + 2);
				if (CommonManager.isNotEmpty(list3)) {
					for (int j = 0; j < list3.size(); j++) {
						if (CommonManager.isNotEmpty(list3)) {
							map.put((String) list3.get(j).get("key"),
									(String) list3.get(j).get("value"));
						}
					}
				}
				list.add(map);
			}
			return list;
		}

		// Returns null for empty input; the caller checks the result with isNotEmpty before
		// iterating.
		return null;
	}

	private void setServiceTime() {
		// 根据网络类型设置拉取与推送频率
		int currentType = CommonManager.getNetWorkType();
		// Every branch keeps pullTime at a tenth of pushTime. With PUSHTIME 40000, network type 0
		// gives pull 1000 and push 10000, type 2 gives 3000 and 30000, and an unlisted type gives
		// 4000 and 40000.
		switch (currentType) {
		case 0:
			pullTime = Constants.PUSHTIME * 1L / 40L;
			pushTime = Constants.PUSHTIME * 1L / 4L;
			break;
		case 2:
			pullTime = Constants.PUSHTIME * 3L / 40L;
			pushTime = Constants.PUSHTIME * 3L / 4L;
			break;
		case 3:
			pullTime = Constants.PUSHTIME * 2L / 40L;
			pushTime = Constants.PUSHTIME * 2L / 4L;
			break;
		default:
			pullTime = Constants.PUSHTIME * 4L / 40L;
			pushTime = Constants.PUSHTIME;
			break;
		}

	}
}
