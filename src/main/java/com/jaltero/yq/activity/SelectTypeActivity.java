/*
 * Shows the groups received under "serial_list" and returns the picked group's id to the calling
 * activity. getIntentData reads the list, ResolutionDataTask cleans it on a background thread, and
 * setData binds it to listView. A tap puts "group_id" and the group list into intentBundle, sets
 * RESULT_OK with them, and closes through back with the push_top_out animation.
 */
package com.jaltero.yq.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wj.manager.CommonManager;
import com.jaltero.yq.R;
import com.jaltero.yq.adapter.ListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectTypeActivity extends PrivateActivity {
	/**
	 * Set in getIntentData and sent back with the result; cleanData builds a new list but adds
	 * keys to these same maps, so the returned items carry id, radio and list_show_type.
	 */
	private List<Map<String, Object>> groups;
	private ListView listView;
	private ListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.header_list);
		initHeader();
		initContent();
		setHeader();
		// 设置主要内容
		ResolutionDataTask task = new ResolutionDataTask(groups);
		task.execute();
	}

	@Override
	public void getIntentData() {
		super.getIntentData();
		if (intentBundle != null) {
			// A missing "serial_list" entry gives null here; the cast to the list type is
			// unchecked.
			groups = (List<Map<String, Object>>) intentBundle
					.getSerializable("serial_list");
		}
	}

	/**
	 * 设置标题栏
	 */
	@Override
	public void setHeader() {
		super.setHeader();
		setText(R.id.header_center_title, "选择分组");
		setResourcesColor(R.id.header, getResources().getColor(R.color.black));
	}

	/**
	 * 回退
	 */
	@Override
	public void back() {
		Map<String, Object> map = new HashMap<String, Object>();
		// CommonManager.finishActivity receives the context and the exit animation resource in one
		// map.
		map.put("context", context);
		map.put("animOut", R.anim.push_top_out);
		CommonManager.finishActivity(map);
	}

	/**
	 * 初始化所有的内容
	 */
	private void initContent() {
		// 内容列表
		listView = (ListView) findViewById(R.id.list);
	}

	/**
	 * 清理内容列表数据
	 */
	private List<Map<String, Object>> cleanData(List<Map<String, Object>> listAll) {
		// 内容列表
		List<Map<String, Object>> groups = null;
		if (CommonManager.isNotEmpty(listAll)) {
			groups = new ArrayList<Map<String, Object>>();
			Map<String, Object> group;
			for (int i = 0; i < listAll.size(); i++) {
				group = listAll.get(i);
				// The single task started in onCreate runs before any adapter exists, so every
				// item is kept; groupId de-duplication applies only when rebinding.
				if (adapter == null || !CommonManager.isNotEmpty(group)) {
					// 放入内容列表
					groups.add(group);
					continue;
				}
				// 组ID
				String groupId = "";
				if (CommonManager.isNotEmpty((String) group.get("groupId"))) {
					groupId = (String) group.get("groupId");
				}
				List<Map<String, Object>> oldGroups = adapter.getList();
				if (CommonManager.isNotEmpty(oldGroups)) {
					// 是否不包含
					boolean notContains = true;
					Map<String, Object> oldGroup;
					// 组ID
					String oldGroupId = "";
					for (int j = 0; j < oldGroups.size(); j++) {
						oldGroup = oldGroups.get(j);
						if (CommonManager.isNotEmpty((String) oldGroup.get("groupId"))) {
							oldGroupId = (String) oldGroup.get("groupId");
						}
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
			// 组名
			String groupName;
			for (int i = 0; i < groups.size(); i++) {
				group = groups.get(i);
				if (CommonManager.isNotEmpty(group)) {
					// groupId is copied to id, which the item click reads, and groupName to radio
					// when present; list_show_type is set to "6".
					group.put("id", group.get("groupId"));
					groupName = (String) group.get("groupName");
					if (CommonManager.isNotEmpty(groupName)) {
						group.put("radio", groupName);
					}
					group.put("list_show_type", "6");
					groups.set(i, group);
				}
			}
		}
		return groups;
	}

	/**
	 * 设置内容列表数据
	 */
	public void setData(List<Map<String, Object>> list) {
		if (adapter == null) {
			// 初始化内容列表
			adapter = new ListAdapter(context, list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long rowId) {
					int offset = -1;
					if (position > -1
							&& position <= adapter.getList().size() + offset) {
						Map<String, Object> data = adapter.getList().get(position
								- offset - 1);
						if (CommonManager.isNotEmpty(data)) {
							String id = (String) data.get("id");
							intentBundle.putString("group_id", id);
							intentBundle.putSerializable("serial_list",
									(Serializable) groups);
							// setResult runs before back() so that the caller receives the picked
							// id and the group list when this screen finishes.
							SelectTypeActivity.this.setResult(RESULT_OK,
									getIntent().putExtras(intentBundle));
							SelectTypeActivity.this.back();
						}
					}
				}
			});
		} else {
			// 设置内容列表
			adapter.setList(list);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 异步数据返回
	 * 
	 */
	private class ResolutionDataTask extends AsyncTask<Integer, Integer, String> {
		private List<Map<String, Object>> list;

		public ResolutionDataTask(List<Map<String, Object>> listAll) {
			this.list = listAll;
		}

		protected String doInBackground(Integer... params) {
			// 清理内容列表数据
			list = cleanData(list);
			return null;
		}

		protected void onPostExecute(String result) {
			// 设置内容列表数据
			setData(list);
		}
	}
}
