/*
 * Parses a JSON response, or a cached copy when none arrived, into a list of lists of maps, where
 * each map holds one JSON object's keys as strings. resolution caches the text in preferences and
 * starts the result with a first list. resolutionList then recurses: nested objects whose keys
 * match objectName are added to the same list, and each array whose key matches arrayName gets a
 * new list of its elements. The wjName and wjNo fields carry the matched name and key suffix into
 * the maps, and they keep their values across recursive calls.
 */
package com.wj.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonManager {

	private static JsonManager jsonManager;
	private String wjName = "Root";
	private String wjNo = null;

	/**
	 * Every call builds a new instance, so wjName starts at "Root" and wjNo at null.
	 */
	public static JsonManager getInstance() {
		jsonManager = new JsonManager();
		return jsonManager;
	}

	public List<List<Map<String, Object>>> resolution(String conditionCode, String result, String[] objectName, String[] arrayName) {
		// With no response text, the copy stored under conditionCode is parsed instead. A fresh
		// response instead records the refresh time under conditionCode + "-refresh".
		if (!CommonManager.isNotEmpty(result))
			result = CommonManager.getPreferences(CommonManager.PREFERENCES_HTTP, conditionCode, result);
		else
			CommonManager.setPreferences(CommonManager.PREFERENCES_TEMP, conditionCode + "-refresh", "" + System.currentTimeMillis());
		List<List<Map<String, Object>>> lists = new ArrayList<List<Map<String, Object>>>();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (CommonManager.isNotEmpty(result)) {
			CommonManager.setPreferences(CommonManager.PREFERENCES_TEMP, conditionCode + "-temp", result);
			lists.add(list);
			lists = resolutionList(result, objectName, arrayName, lists, list);
		}
		return lists;
	}

	private List<List<Map<String, Object>>> resolutionList(String str, String[] objectName, String[] arrayName, List<List<Map<String, Object>>> lists, List<Map<String, Object>> list) {
		try {
			@SuppressWarnings("deprecation")
			JSONObject jsonObject = new JSONObject(str);
			List<Map<String, Object>> list1 = resolutionMap(jsonObject, wjName, list);
			if (CommonManager.isNotEmpty(objectName)) {
				@SuppressWarnings("rawtypes")
				Iterator iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					if (CommonManager.isNotEmpty(objectName))
						for (int i = 0; i < objectName.length; i++)
							if (key.contains(objectName[i])) {
								wjName = objectName[i];
								wjNo = null;
								// When the key has extra text around the name, the rest is
								// recorded as wjNo: key "item2" with name "item" gives wjNo "2".
								if (!CommonManager.compare(key, objectName[i]))
									wjNo = key.replace(objectName[i], "");
								// Nested objects go into list1, the same list as the parent's map,
								// not into a new one.
								lists = resolutionList("" + jsonObject.optJSONObject(key), objectName, arrayName, lists, list1);
							}
				}
			}
			if (CommonManager.isNotEmpty(arrayName)) {
				@SuppressWarnings("rawtypes")
				Iterator iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					for (int i = 0; i < arrayName.length; i++)
						if (key.contains(arrayName[i])) {
							wjName = arrayName[i];
							// Each matching array key adds a new list, so lists.get(0) holds the
							// top-level objects and later lists hold array elements in the order
							// their keys are met.
							List<Map<String, Object>> list2 = new ArrayList<Map<String, Object>>();
							lists.add(list2);
							JSONArray array = jsonObject.optJSONArray(key);
							if (array != null)
								for (int j = 0; j < array.length(); j++) {
									wjNo = null;
									lists = resolutionList(array.getString(j), objectName, arrayName, lists, list2);
								}
						}
				}
			}
		} catch (JSONException e) {
			// A parse error stops only this level of the recursion; whatever was added before it
			// stays in lists.
			e.printStackTrace();
		}
		return lists;
	}

	private List<Map<String, Object>> resolutionMap(JSONObject jsonObject, String wjName, List<Map<String, Object>> list) {
		try {
			@SuppressWarnings("rawtypes")
			Map map = new HashMap();
			// The map is added before it is filled, so an empty object still adds an empty map,
			// without wjName.
			list.add(map);
			@SuppressWarnings("rawtypes")
			Iterator iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = jsonObject.getString(key);
				map.put(key, value);
			}
			if (map.size() > 0) {
				map.put("wjName", wjName);
				if (CommonManager.isNotEmpty(wjNo))
					map.put("wjNo", wjNo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public String JSONTokener(String in) {
		// consume an optional byte order mark (BOM) if it exists
		if (CommonManager.isNotEmpty(in) && in.startsWith("\ufeff"))
			in = in.substring(1);
		return in;
	}

}
