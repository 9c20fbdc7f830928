/*
 * Drives a search screen with two lists: hot keywords fetched from the server in listView1, and
 * stored search history in listView2. A server reply goes through loadNetData, then
 * ResolutionDataTask runs cleanData off the UI thread and setData(boolean, List) binds the result.
 * History goes through SaveDataTask, which may store a keyword, reloads the history matching the
 * field text and binds it with setData(List); when it stored one, it opens SentimentNewsActivity.
 * The fields table, priority and isConnect are shared by initLoading, the network request and
 * pullToRefresh, and onFocus swaps the hot panel for the history panel.
 */
package com.jaltero.yq.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wj.manager.CommonManager;
import com.wj.manager.DbManager;
import com.wj.manager.HtmlManager;
import com.wj.manager.NetManager;
import com.wj.manager.UserManager;
import com.jaltero.yq.R;
import com.jaltero.yq.adapter.ListAdapter;
import com.jaltero.yq.unit.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends SwipeBackActivity {
	private EditText keywordEdit;
	private ListView listView1, listView2;
	/**
	 * Passed to NetManager.getNetData with each hot-keyword request; initLoading sets it to 0 and
	 * pullToRefresh sets it to 2.
	 */
	private int priority;
	/**
	 * While false, a failed reply or a hot-list bind posts listToTop. That reloads through
	 * pullToRefresh, which sets this to true, so the automatic reload happens once; only
	 * initLoading sets it back to false.
	 */
	private boolean isConnect;
	/**
	 * Local table holding search history, set to "search" in initLoading and used by saveData,
	 * loadLocalData and delData.
	 */
	private String table;
	/**
	 * adapter1 shows hot keywords in listView1 and adapter2 shows history in listView2; each is
	 * created on the first setData call and reused afterwards.
	 */
	private ListAdapter adapter1, adapter2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		initHeader();
		initContent();
		setHeader();
		// 加载热点搜索数据
		initNetData();
		// 加载本地搜索历史记录
		SaveDataTask task = new SaveDataTask(null);
		// A null map makes saveData skip storing, so this task only reads and binds the stored
		// history and opens no news list.
		task.execute();
	}

	/**
	 * 初始化网络连接数据
	 */
	@Override
	public void initLoading() {
		super.initLoading();
		priority = 0;
		isConnect = false;
		table = "search";
	}

	/**
	 * 设置标题栏
	 */
	@Override
	public void setHeader() {
		super.setHeader();
		setText(R.id.header_center_title, "搜索");
		setResourcesColor(R.id.header, getResources()
				.getColor(R.color.wj_green));
	}

	/**
	 * 初始化所有的内容
	 */
	private void initContent() {
		keywordEdit = (EditText) findViewById(R.id.keyword_edit);
		keywordEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean flag = false;
						// Both the IME send action and a hardware Enter key start a search;
						// returning true consumes the event, and other actions fall through to
						// default handling.
						if (actionId == EditorInfo.IME_ACTION_SEND
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							onSearch(getTextText(R.id.keyword_edit));
							flag = true;
						}
						return flag;
					}
				});
		keywordEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Every edit reloads the history filtered by the current text, because
				// loadLocalData builds its LIKE condition from the field; the null map means
				// nothing is stored.
				SaveDataTask task = new SaveDataTask(null);
				task.execute();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});
		findViewById(R.id.search_layout1).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Tapping the collapsed search bar switches to the history panel.
						onFocus();
					}
				});
		findViewById(R.id.search_btn2).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onSearch(getTextText(R.id.keyword_edit));
					}
				});
		findViewById(R.id.del_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The delete runs off the UI thread, after which the reloaded history list
						// is bound again.
						DelDataTask task = new DelDataTask();
						task.execute();
					}
				});
		// 初始化内容列表
		listView1 = (ListView) findViewById(R.id.list1);
		listView2 = (ListView) findViewById(R.id.list2);
	}

	/**
	 * 加载网络数据
	 */
	private void initNetData() {
		String suffix = "";
		// The request is made only when CommonManager.loadBase() returns true; otherwise neither
		// list changes and no reload is scheduled.
		if (CommonManager.loadBase()) {
			String url = Constants.HTTP_URL + "auth/search/keyword/getHotNewsTopCount.xhtml?";
			String[][] params = { { "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() } };
			String[] keys = { "data", "HotNewsList", };
			loadNetData(url, suffix, params, keys);
		}
	}

	/**
	 * 加载网络数据
	 */
	private void loadNetData(String url, String suffix, String[][] params,
			String[] keys) {
		NetManager manager = NetManager.getInstance();
		// 获取网络数据
		manager.getNetData(new NetManager.DataLists() {
			// The reply is a list of lists: element 0 holds a status map, and element 1 holds the
			// records. Records are used only for code "0000" with at least two elements. Any other
			// code still runs ResolutionDataTask with an empty list: for example, code "1001"
			// leaves listAll empty, cleanData returns null, and setData binds null.
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode,
					List<List<Map<String, Object>>> list) {
				if (CommonManager.isNotEmpty(list)) {
					List<Map<String, Object>> listError = list.get(0);
					if (CommonManager.isNotEmpty(listError)) {
						Map<String, Object> item = listError.get(0);
						if (CommonManager.isNotEmpty(item)) {
							CommonManager.saveHttpResult(conditionCode);
							List<Map<String, Object>> listAll = new ArrayList<Map<String, Object>>();
							if (CommonManager.compare(
									(String) item.get("code"),
									"0000") && list.size() >= 2) {
								listAll = list.get(1);
							}
							// 设置热点搜索数据
							ResolutionDataTask task = new ResolutionDataTask(
									true, listAll);
							task.execute();
							return;
						}
					}
				}
				// 不成功返回列表顶部
				if (!isConnect) {
					timeHandler.post(listToTop);
				}
			}
		}, 0, priority, isConnect, false, url, suffix,
				params, keys, "");
	}

	/**
	 * 清理热点搜索数据
	 */
	private List<Map<String, Object>> cleanData(boolean update,
			List<Map<String, Object>> listAll) {
		// 内容列表
		List<Map<String, Object>> groups = null;
		if (CommonManager.isNotEmpty(listAll)) {
			groups = new ArrayList<Map<String, Object>>();
			Map<String, Object> group;
			for (int i = 0; i < listAll.size(); i++) {
				group = listAll.get(i);
				// Every item is kept on the first bind (adapter1 null) or when update is true; the
				// id de-duplication below applies only when an adapter exists and update is false.
				if (adapter1 == null || update
						|| !CommonManager.isNotEmpty(group)) {
					// 放入内容列表
					groups.add(group);
					continue;
				}
				// ID
				String groupId = "";
				// Items are matched on "id", and a missing id counts as the empty string.
				if (CommonManager.isNotEmpty((String) group.get("id"))) {
					groupId = (String) group.get("id");
				}
				List<Map<String, Object>> oldGroups = adapter1.getList();
				if (CommonManager.isNotEmpty(oldGroups)) {
					// 是否不包含
					boolean notContains = true;
					Map<String, Object> oldGroup;
					// ID
					String oldGroupId = "";
					for (int j = 0; j < oldGroups.size(); j++) {
						oldGroup = oldGroups.get(j);
						if (CommonManager.isNotEmpty((String) oldGroup.get("id"))) {
							oldGroupId = (String) oldGroup.get("id");
						}
						// For example, with old ids a and b and new items b and c, only c is
						// added.
						if (CommonManager.compare(groupId, oldGroupId)) {
							notContains = false;
							break;
						}
					}
					if (notContains) {
						// 放入内容列表
						groups.add(group);
					}
				} else {
					// 放入内容列表
					groups.add(group);
				}
			}
		}
		if (CommonManager.isNotEmpty(groups)) {
			Map<String, Object> group;
			for (int i = 0; i < groups.size(); i++) {
				group = groups.get(i);
				if (CommonManager.isNotEmpty(group)) {
					// Copies kwBackground to colorNumber and dayTotalStat to num, and sets
					// list_show_type to "2", the same value loadLocalData gives history rows.
					group.put("colorNumber", group.get("kwBackground"));
					group.put("num", group.get("dayTotalStat"));
					group.put("list_show_type", "2");
					groups.set(i, group);
				}
			}
		}
		return groups;
	}

	/**
	 * 设置热点搜索数据
	 */
	public void setData(boolean update, List<Map<String, Object>> listAll) {
		// The first call builds adapter1 and its listeners; later calls only swap the list and
		// notify, so the listeners are attached once.
		if (adapter1 == null) {
			// 初始化内容列表
			adapter1 = new ListAdapter(context, listAll);
			adapter1.setOnAdapterClickListener(new ListAdapter.OnAdapterClickListener() {
				// The adapter's click callback switches to the history panel and puts the keyword
				// into the emptied field without starting a search.
				public void onClick(View v, String keyword) {
					onFocus();
					setText(R.id.keyword_edit, "");
					insertEditText(R.id.keyword_edit, keyword);
				}
			});
			listView1.setAdapter(adapter1);
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// With offset -1, valid positions are 0 to size-1, and the index is position -
					// (-1) - 1 = position. For size 5, positions 0 to 4 map to items 0 to 4.
					int offset = -1;
					if (position > -1
							&& position <= adapter1.getList().size() + offset) {
						Map<String, Object> data = adapter1.getList().get(position
								- offset - 1);
						if (CommonManager.isNotEmpty(data)) {
							String color_number = (String) data
									.get("colorNumber");
							String num = (String) data.get("num");
							String headerTitle = (String) data.get("title");
							// color_number, num and header_title are left in intentBundle before
							// onSearch stores the keyword and opens the news list.
							intentBundle.putString("color_number", color_number);
							intentBundle.putString("num", num);
							intentBundle.putString("header_title", headerTitle);
							onFocus();
							onSearch(headerTitle);
						}
					}
				}
			});
		} else {
			// 设置内容列表
			adapter1.setList(listAll);
			adapter1.notifyDataSetChanged();
		}
		// ResolutionDataTask always passes update as true, so while isConnect is false each
		// hot-list bind posts listToTop.
		if (update && !isConnect) {
			// 列表到顶
			timeHandler.post(listToTop);
		}
	}

	/**
	 * 保存搜索历史数据
	 */
	public void saveData(Map<String, Object> data) {
		if (CommonManager.isNotEmpty(data)) {
			DbManager db = new DbManager(context);
			if (db != null) {
				// Looks up an existing row with the same title; the title goes through cleanSql
				// before it is placed in the quoted condition.
				Cursor cursor = db.query(table, new StringBuilder()
						.append("title = '").append(db.cleanSql("" + data.get("title")))
						.append("'").toString());
				if (cursor != null) {
					HtmlManager manager = HtmlManager.getInstance();
					String field = "title";
					Map<String, Object> map = setMap(data, field,
							manager.toHtml("" + data.get(field)));
					// A repeated search for the same title goes to update instead of adding a
					// second row.
					if (cursor.getCount() == 0) {
						// 新插入
						db.insert(table, map);
					} else {
						// 修改
						db.update(table, map, null, field);
					}
					cursor.close();
				}
				db.close();
			}
		}
	}

	/**
	 * 本地加载搜索历史数据
	 */
	public List<Map<String, Object>> loadLocalData() {
		List<Map<String, Object>> listAll = new ArrayList<Map<String, Object>>();
		DbManager db = new DbManager(context);
		if (db != null) {
			// The field's current text filters history through a LIKE '%text%' condition, and 10
			// and "id" are passed on to the query.
			Cursor cursor = db.query(table, new StringBuilder()
					.append("title like '%")
					.append(db.cleanSql("" + getTextText(R.id.keyword_edit))).append("%'")
					.toString(), 10, "id");
			String id;
			String title;
			String type;
			Map<String, Object> map;
			if (CommonManager.isNotEmpty(cursor)) {
				while (cursor.moveToNext()) {
					id = db.getString(cursor, "id");
					title = db.getString(cursor, "title");
					type = db.getString(cursor, "type");
					// 放入子列表
					map = new HashMap<String, Object>();
					map.put("list_show_type", "2");
					map.put("id", id);
					map.put("title", title);
					map.put("type", type);
					listAll.add(map);
				}
				cursor.close();
			}
			db.close();
		}
		// Never null: the list is created up front, so it comes back empty when nothing matches.
		return listAll;
	}

	/**
	 * 删除本地搜索历史
	 */
	public void delData() {
		DbManager db = new DbManager(context);
		// Called only from DelDataTask.doInBackground, so the delete runs off the UI thread.
		db.del(table);
		db.close();
	}

	/**
	 * 设置本地搜索历史数据
	 */
	public void setData(List<Map<String, Object>> listAll) {
		if (adapter2 == null) {
			// 初始化内容列表
			adapter2 = new ListAdapter(context, listAll);
			adapter2.setOnAdapterClickListener(new ListAdapter.OnAdapterClickListener() {
				public void onClick(View v, String keyword) {
					// Unlike the hot-list callback, this one does not call onFocus.
					setText(R.id.keyword_edit, "");
					insertEditText(R.id.keyword_edit, keyword);
				}
			});
			listView2.setAdapter(adapter2);
			listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					int offset = -1;
					if (position > -1
							&& position <= adapter2.getList().size() + offset) {
						Map<String, Object> data = adapter2.getList().get(position
								- offset - 1);
						if (CommonManager.isNotEmpty(data)) {
							String headerTitle = (String) data.get("title");
							// Only header_title is set here; color_number and num keep whatever an
							// earlier hot-list tap left in intentBundle.
							intentBundle.putString("header_title", headerTitle);
							onSearch(headerTitle);
						}
					}
				}
			});
		} else {
			// 设置内容列表
			adapter2.setList(listAll);
			adapter2.notifyDataSetChanged();
		}
	}

	/**
	 * 下拉刷新
	 */
	private void pullToRefresh() {
		// After this, isConnect is true, so later failures or binds no longer post listToTop.
		priority = 2;
		isConnect = true;
		initNetData();
	}

	/**
	 * 获取焦点
	 */
	public void onFocus() {
		// Hides the hot panel, its list and the search bar, and shows the history panel, its list
		// and the delete button; nothing in this class switches back.
		keywordEdit.requestFocus();
		initVisble(R.id.search_layout1, TAG.GONE);
		initVisble(R.id.hot_layout, TAG.GONE);
		initVisble(R.id.list1, TAG.GONE);
		initVisble(R.id.search_layout2, TAG.VISIBLE);
		initVisble(R.id.list2, TAG.VISIBLE);
		initVisble(R.id.del_btn, TAG.VISIBLE);
	}

	/**
	 * 搜索按钮
	 */
	private void onSearch(String keyword) {
		// An empty keyword only refocuses the field. Otherwise the field is cleared, and the
		// keyword is saved with type "2" before the news list opens under its title.
		if (CommonManager.isNotEmpty(keyword)) {
			setText(R.id.keyword_edit, "");
			intentBundle.putString("header_title", keyword);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", keyword);
			map.put("type", "2");
			// Storing, reloading history and starting SentimentNewsActivity all happen inside this
			// task, the last one in onPostExecute.
			SaveDataTask task = new SaveDataTask(map);
			task.execute();
		} else {
			keywordEdit.requestFocus();
		}
	}

	/**
	 * 列表到顶
	 */
	public Runnable listToTop = new Runnable() {
		public void run() {
			// Scrolls the hot list to the top, then starts the single reload through
			// pullToRefresh.
			if (listView1 != null) {
				listView1.setSelection(0);
			}
			pullToRefresh();
			timeHandler.removeCallbacksAndMessages(listToTop);
		}
	};

	/**
	 * 异步数据返回
	 * 
	 */
	private class SaveDataTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * map is the keyword to store, or null to only reload; listAll carries the loaded history
		 * from doInBackground to onPostExecute.
		 */
		private Map<String, Object> map;
		private List<Map<String, Object>> listAll;

		public SaveDataTask(Map<String, Object> map) {
			this.map = map;
		}

		/**
		 * Database work runs here on a background thread, and AsyncTask runs onPostExecute on the
		 * UI thread after this returns, so the binding always sees the finished listAll.
		 */
		protected String doInBackground(Integer... params) {
			// 保存搜索历史数据
			saveData(map);
			// 加载搜索历史数据
			listAll = loadLocalData();
			return null;
		}

		protected void onPostExecute(String result) {
			// 设置搜索历史数据
			setData(listAll);
			// Only a task that stored a keyword passes type and keyword on and opens
			// SentimentNewsActivity; reload-only tasks stop after binding.
			if (CommonManager.isNotEmpty(map)) {
				String type = (String) map.get("type");
				String keyword = (String) map.get("title");
				intentBundle.putString("type", type);
				intentBundle.putString("keyword", keyword);
				// 启动舆情新闻列表
				startActivity(SentimentNewsActivity.class);
			}
		}
	}

	/**
	 * 异步数据返回
	 * 
	 */
	private class DelDataTask extends AsyncTask<Integer, Integer, String> {
		private List<Map<String, Object>> listAll;

		/**
		 * Deletes and then reloads, so the list bound in onPostExecute reflects the table after
		 * the delete.
		 */
		protected String doInBackground(Integer... params) {
			// 删除搜索历史数据
			delData();
			// 加载搜索历史数据
			listAll = loadLocalData();
			return null;
		}

		protected void onPostExecute(String result) {
			// 设置搜索历史数据
			setData(listAll);
		}
	}

	/**
	 * 异步数据返回
	 * 
	 */
	private class ResolutionDataTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Starts as the raw records and is replaced by the cleaned result, which onPostExecute
		 * binds with the stored update flag.
		 */
		private List<Map<String, Object>> list;
		private boolean update;

		public ResolutionDataTask(boolean update,
				List<Map<String, Object>> listAll) {
			this.update = update;
			this.list = listAll;
		}

		protected String doInBackground(Integer... params) {
			// 清理热点搜索数据
			list = cleanData(update, list);
			return null;
		}

		protected void onPostExecute(String result) {
			// 设置热点搜索数据
			setData(update, list);
		}
	}
}
