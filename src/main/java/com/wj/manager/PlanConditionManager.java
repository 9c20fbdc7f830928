/*
 * Holds the current query conditions of a plan as static state kept in two stores. timeDomain,
 * orderBy, attribute, newlstSelect and sourceWebType live in static fields, which last only while
 * the process runs. id, account, gentie, operate_buttoall, operate_button, the refresh settings
 * and the search dates go through CommonManager into the PREFERENCES_SYS preferences.
 * setPlanCondition copies a server map into both stores, and initData seeds defaults through it.
 * getList builds option lists from parallel resource arrays, and getIndex finds the option
 * matching the in-memory value for the same type, so callers pass the same type number to both.
 */
package com.wj.manager;

import android.content.Context;

import com.jaltero.yq.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询条件管理
 */
public class PlanConditionManager {
	
	/**
	 * 时间段
	 */
	private static String timeDomain;
	/**
	 * 时序
	 */
	private static String orderBy;
	/**
	 * 热点属性
	 */
	private static String attribute;
	/**
	 * 选闻
	 */
	private static String newlstSelect;
	/**
	 * 网站属性
	 */
	private static String sourceWebType;
	

	/**
	 * 设置查询条件
	 * @param plan_conditions
	 */
	@SuppressWarnings("unchecked")
	public static void setPlanCondition(Map<String, Object> plan_conditions) {
		// An empty map does nothing, so every earlier condition stays as it was. A non-empty map
		// replaces all fourteen values, and each key it lacks yields null, which is handed on to
		// its setter.
		if (CommonManager.isNotEmpty(plan_conditions)) {
			// Each value is cast to String, so a map holding a number or other object under one of
			// these keys throws ClassCastException here, before any setter has run.
			String plan_condition_id = (String) plan_conditions.get("id");
			String plan_condition_account = (String) plan_conditions.get("account");
			String plan_condition_time_domain = (String) plan_conditions.get("time_domain");
			String plan_condition_order_by = (String) plan_conditions.get("order_by");
			String plan_condition_gentie = (String) plan_conditions.get("gentie");
			String plan_condition_attribute = (String) plan_conditions.get("attribute");
			String plan_condition_newlst_select = (String) plan_conditions.get("newlst_select");
			String plan_condition_operate_buttoall = (String) plan_conditions.get("operate_buttoall");
			String plan_condition_operate_button = (String) plan_conditions.get("operate_button");
			String plan_condition_is_refresh = (String) plan_conditions.get("is_refresh");
			String plan_condition_refresh_time = (String) plan_conditions.get("refresh_time");
			String plan_condition_source_web_type = (String) plan_conditions.get("source_web_type");
			String plan_condition_search_start_date = (String) plan_conditions.get("search_start_date");
			String plan_condition_search_end_date = (String) plan_conditions.get("search_end_date");
			setId(plan_condition_id);
			setAccount(plan_condition_account);
			setTimeDomain(plan_condition_time_domain);
			setOrderBy(plan_condition_order_by);
			setGentie(plan_condition_gentie);
			setAttribute(plan_condition_attribute);
			setNewlstSelect(plan_condition_newlst_select);
			setOperateButtoall(plan_condition_operate_buttoall);
			setOperateButton(plan_condition_operate_button);
			setIsRefresh(plan_condition_is_refresh);
			setRefreshTime(plan_condition_refresh_time);
			setSourceWebType(plan_condition_source_web_type);
			setSearchStartDate(plan_condition_search_start_date);
			setSearchEndDate(plan_condition_search_end_date);
		}
	}
	
	/**
	 * 根据 类型 和 键 获取 list中的索引
	 * @param context
	 * @param list
	 * @param type
	 * 1 获取 时间段 索引
	 * 2 获取 网站属性 索引
	 * 3 获取 时序 索引
	 * 4 获取 热点属性 索引
	 * 5 选稿 索引
	 * @return
	 */
	public static int getIndex(Context context, List<Map<String, Object>> list, int type) {
		// Stays -1 when the list is empty, the type is outside 1 to 5, or no entry matches, so
		// callers must check for -1 before using the result as a position.
		int index = -1;
		String index_key = "";
		// The type numbers match those of getList, so a list built with getList(context, 3) is
		// searched with type 3 against orderBy.
		switch (type) {
		case 1:
			index_key = getTimeDomain();
			break;
		case 2:
			index_key = getSourceWebType();
			break;
		case 3:
			index_key = getOrderBy();
			break;
		case 4:
			index_key = getAttribute();
			break;
		case 5:
			index_key = getNewlstSelect();
			break;
		default:
			break;
		}
		// Returns the first position whose "key" entry CommonManager.compare matches. For example,
		// with orderBy "desc" and a list whose keys are ["asc", "desc"], the loop returns 1.
		if (CommonManager.isNotEmpty(list)) {
			for (int i = 0; i < list.size(); i++ ) {
				String key = (String) list.get(i).get("key");
				if (CommonManager.compare(index_key, key)) {
					return i;
				}
			}
		}
		return index;
	}
	
	/**
	 * 根据类型获取List
	 * @param context
	 * @param type
	 * 1 获取 时间段 text集合
	 * 2 获取 网站属性 text集合
	 * 3 获取 时序 text集合
	 * 4 获取 热点属性 text集合
	 * 5 选稿 text集合
	 * @return
	 */
	public static List<Map<String, Object>> getList(Context context, int type) {
		// Every map in the result uses these five key names, and getIndex reads the "key" entry,
		// so renaming one here means changing that reader too.
		String text_key = "text";
		String short_text_key = "short_text";
		String key_key = "key";
		String value_key1 = "value1";
		String value_key2 = "value2";
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String[] texts = null;
		String[] short_texts = null;
		String[] keys = null;
		int[] values1 = null;
		int[] values2 = null;
		
		// Each case loads parallel resource arrays. Only type 3 has a second value array, so only
		// its maps carry "value2". Any other type leaves every array null, and the method returns
		// an empty list.
		switch (type) {
		case 1:
			texts = context.getResources().getStringArray(R.array.time_domain_text);
			short_texts = context.getResources().getStringArray(R.array.time_domain_short_text);
			keys = context.getResources().getStringArray(R.array.time_domain_key);
			values1 = context.getResources().getIntArray(R.array.time_domain_value);
			break;
		case 2:
			texts = context.getResources().getStringArray(R.array.source_web_type_text);
			short_texts = context.getResources().getStringArray(R.array.source_web_type_short_text);
			keys = context.getResources().getStringArray(R.array.source_web_type_key);
			values1 = context.getResources().getIntArray(R.array.source_web_type_value);
			break;
		case 3:
			texts = context.getResources().getStringArray(R.array.order_by_text);
			short_texts = context.getResources().getStringArray(R.array.order_by_short_text);
			keys = context.getResources().getStringArray(R.array.order_by_key);
			values1 = context.getResources().getIntArray(R.array.order_by_value1);
			values2 = context.getResources().getIntArray(R.array.order_by_value2);
			break;
		case 4:
			texts = context.getResources().getStringArray(R.array.attribute_text);
			short_texts = context.getResources().getStringArray(R.array.attribute_short_text);
			keys = context.getResources().getStringArray(R.array.attribute_key);
			values1 = context.getResources().getIntArray(R.array.attribute_value);
			break;
		case 5:
			texts = context.getResources().getStringArray(R.array.newlst_select_text);
			short_texts = context.getResources().getStringArray(R.array.newlst_select_short_text);
			keys = context.getResources().getStringArray(R.array.newlst_select_key);
			values1 = context.getResources().getIntArray(R.array.newlst_select_value);
			break;
		default:
			break;
		}
		// The loop length comes from the text array, so each other loaded array must be at least
		// as long, or indexing throws ArrayIndexOutOfBoundsException. A null companion array is
		// skipped, and its key is left out of the maps.
		if (CommonManager.isNotEmpty(texts)) {
			for ( int i = 0; i < texts.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				if (CommonManager.isNotEmpty(texts)) {
					map.put(text_key, texts[i]);
				}
				if (CommonManager.isNotEmpty(short_texts)) {
					map.put(short_text_key, short_texts[i]);
				}
				if (CommonManager.isNotEmpty(keys)) {
					map.put(key_key, keys[i]);
				}
				if (CommonManager.isNotEmpty(values1)) {
					// The int values are autoboxed to Integer, so readers must cast the value1 and
					// value2 entries to Integer, not String.
					map.put(value_key1, values1[i]);
				}
				if (CommonManager.isNotEmpty(values2)) {
					map.put(value_key2, values2[i]);
				}
				list.add(map);
			}
		} else {
			return list;
		}
		return list;
	}
	
	/**
	 * 获取id
	 * @return
	 */
	public static String getId() {
		// Falls back to "0" when nothing is stored, while the other preference getters here fall
		// back to the empty string.
		return CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_id", "0");
	}
	
	/**
	 * 获取account
	 * @return
	 */
	public static String getAccount() {
		return CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_account","");
	}
	
	/**
	 * 获取时间段
	 * @return
	 */
	public static String getTimeDomain(){
		// Reads the static field, not preferences, so it returns null in a fresh process until
		// setTimeDomain, setPlanCondition or initData has run. The other four in-memory getters
		// behave the same way.
		return timeDomain;
	}
	
	/**
	 * 获取时序
	 * @return
	 */
	public static String getOrderBy(){
		return orderBy;
	}
	
	/**
	 * 获取选稿
	 * @return
	 */
	public static String getNewlstSelect(){
		return newlstSelect;
	}
	
	/**
	 * 获取热点属性
	 * @return
	 */
	public static String getAttribute(){
		return attribute;
	}
	
	/**
	 * 获取网站属性
	 * @return
	 */
	public static String getSourceWebType(){
		return sourceWebType;
	}
	
	/**
	 * 获取 跟帖 字段
	 * @return
	 */
	public static String getGentie() {
		return CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_gentie", "");
	}
	
	/**
	 * 获取评论文章 的 价值评估
	 * @return
	 */
	public static String getOperateButtoall() {
		return CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_operate_buttoall", "");
	}
	
	/**
	 * 获取 自动生成 价值评估
	 * @return
	 */
	public static String getOperateButton() {
		return CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_operate_button", "");
	}
	
	/**
	 * 是否 自动刷新
	 * @return
	 */
	public static String getIsRefresh() {
		return CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_is_refresh", "");
	}
	
	/**
	 * 自动刷新时间间隔
	 * @return
	 */
	public static String getRefreshTime() {
		return CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_refresh_time", "");
	}

	/**
	 * 搜索 开始 日期
	 * @return
	 */
	public static String getSearchStartDate() {
		return CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_search_start_date", "");
	}
	
	/**
	 * 搜索 结束 日期
	 * @return
	 */
	public static String getSearchEndDate() {
		return CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_search_end_date", "");
	}
	
	/**
	 * 向SharedPreferences写入id
	 * @param plan_condition_id
	 */
	public static void setId(String plan_condition_id) {
		// Writes under the same key string that getId reads, so the two strings must stay
		// identical. The same pairing holds for each setter and getter backed by preferences.
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_id", plan_condition_id);
	}
	
	/**
	 * 向SharedPreferences写入account
	 * @param plan_condition_account
	 */
	public static void setAccount(String plan_condition_account) {
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_account", plan_condition_account);
	}
	
	/**
	 * 向SharedPreferences写入跟帖
	 * @param plan_condition_gentie
	 */
	public static void setGentie(String plan_condition_gentie) {
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_gentie", plan_condition_gentie);
	}
	
	/**
	 * 向SharedPreferences写入评论文 价值评估
	 * @param plan_condition_operate_buttoall
	 */
	public static void setOperateButtoall(String plan_condition_operate_buttoall) {
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_operate_buttoall", plan_condition_operate_buttoall);
	}
	
	/**
	 * 向SharedPreferences写入 自动生成 价值评估
	 * @param plan_condition_operate_button
	 */
	public static void setOperateButton(String plan_condition_operate_button) {
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_operate_button", plan_condition_operate_button);
	}
	
	/**
	 * 向SharedPreferences写入 是否自动刷新
	 * @param plan_condition_is_refresh
	 */
	public static void setIsRefresh(String plan_condition_is_refresh) {
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_is_refresh", plan_condition_is_refresh);
	}
	
	/**
	 * 向SharedPreferences写入 自动刷新 时间间隔
	 * @param plan_condition_refresh_time
	 */
	public static void setRefreshTime(String plan_condition_refresh_time) {
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_refresh_time", plan_condition_refresh_time);
	}
	
	/**
	 * 变量存储 时间段
	 * @param plan_condition_time_domain
	 */
	public static void setTimeDomain(String plan_condition_time_domain){
		// Only the static field changes and nothing is persisted, so the value is gone after a
		// process restart until initData or setPlanCondition sets it again.
		timeDomain = plan_condition_time_domain;
	}
	
	/**
	 * 变量存储 时序
	 * @param plan_condition_order_by
	 */
	public static void setOrderBy(String plan_condition_order_by) {
		orderBy = plan_condition_order_by;
	}
	
	/**
	 * 变量存储 热点属性
	 * @param plan_condition_attribute
	 */
	public static void setAttribute(String plan_condition_attribute){
		attribute = plan_condition_attribute;
	}
	
	/**
	 * 变量存储 选稿
	 * @param plan_condition_newlst_select
	 */
	public static void setNewlstSelect(String plan_condition_newlst_select){
		newlstSelect = plan_condition_newlst_select;
	}
	
	/**
	 * 变量存储 网站属性
	 * @param plan_condition_source_web_type
	 */
	public static void setSourceWebType(String plan_condition_source_web_type){
		sourceWebType = plan_condition_source_web_type;
	}
	
	/**
	 * 向SharedPreferences存储 搜索 开始 时间
	 * @param plan_condition_search_start_date
	 */
	public static void setSearchStartDate(String plan_condition_search_start_date){
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_search_start_date", plan_condition_search_start_date);
	}
	
	/**
	 * 向SharedPreferences存储 搜索 结束 时间
	 * @param plan_condition_search_end_date
	 */
	public static void setSearchEndDate(String plan_condition_search_end_date){
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "plan_condition_search_end_date", plan_condition_search_end_date);
	}
	
	/**
	 * 初始化数据 【 今天  倒序  全部属性  全部媒体  推荐 】5个参数
	 * @param context
	 */
	public static void initData(Context context) {
		// Only the five in-memory keys are filled. Because the map is non-empty, setPlanCondition
		// also calls the nine preference setters, each with null, since their keys are absent.
		Map<String, Object> plan_conditions = new HashMap<String, Object>();
		plan_conditions.put("time_domain", "today");
		plan_conditions.put("order_by", "desc");
		plan_conditions.put("attribute", "all");
		plan_conditions.put("source_web_type", "all");
		plan_conditions.put("newlst_select", "recommend");
		setPlanCondition(plan_conditions);
	}
}
