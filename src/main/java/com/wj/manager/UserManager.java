/*
 * Holds the signed-in user's data, the plate and group lists, template settings and per-user keys
 * across three stores. Profile fields are plain static fields in memory. The encode, status,
 * template values and per-user keys go through CommonManager preferences. The user, plate and
 * group rows go to the "user", "plate" and "groups" tables through a DbManager built from the
 * static context. The list getters fill their memory cache from the database when it is empty, and
 * setPlate, setGroup and setUser write memory first and then the database, so context must be
 * assigned before any of these calls.
 */
package com.wj.manager;

import android.content.Context;
import android.database.Cursor;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManager {
    /**
     * Every DbManager here is built from this context, and the MiPush alias is registered with it,
     * so it has to be set before any database or setUserMap call.
     */
    public static Context context = null;
    private static String account = null;
    private static String loginAccount = null;
    private static String password = null;
    private static String name = null;
    private static String email = null;
    private static String mobile = null;
    private static String address = null;
    private static String createTime = null;
    private static String updateTime = null;
    private static String loginTime = null;
    
    /**
     * Memory caches for the plate and group lists; an empty or null value makes the matching
     * getter reload from the database.
     */
    private static List<Map<String, Object>> plates = null;
    private static List<Map<String, Object>> groups = null;
    
    /**
     * Unlike account or name, the encode lives in the user preferences, so it survives a restart;
     * the default is an empty string.
     */
    public static String getEncode(){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "encode", "");
    }
    
    public static void setEncode(String encode){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, "encode", encode);
    }
    
    public static String getAccount(){
        return account;
    }

    public static void setAccount(String mAccount){
        account = mAccount;
    }
    
    public static String getLoginAccount(){
        return loginAccount;
    }

    public static void setLoginAccount(String mLoginAccount){
        loginAccount = mLoginAccount;
    }
    
    public static String getPassword() {
        return password;
    }

    public static void setPassword(String mPassword) {
        password = mPassword;
    }
    
    /**
     * Status is kept in preferences like the encode, with an empty string as default.
     */
    public static String getStatus(){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "status", "");
    }
    
    public static void setStatus(String status){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, "status", status);
    }
    
    public static String getName() {
        return name;
    }

    public static void setName(String mName) {
        name = mName;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String mEmail) {
        email = mEmail;
    }

    public static String getAddress() {
        return address;
    }

    public static void setAddress(String mAddress) {
        address = mAddress;
    }

    public static String getMobile() {
        return mobile;
    }

    public static void setMobile(String mMobile) {
        mobile = mMobile;
    }
    
    public static String getCreateTime() {
        return createTime;
    }

    public static void setCreateTime(String mCreateTime) {
        createTime = mCreateTime;
    }
    
    public static String getUpdateTime() {
        return updateTime;
    }

    public static void setUpdateTime(String mUpdateTime) {
        updateTime = mUpdateTime;
    }
    
    public static String getLoginTime() {
        return loginTime;
    }

    public static void setLoginTime(String mLoginTime) {
        loginTime = mLoginTime;
    }
    
    /**
     * Loads the cache from getPlateDB only when it is empty. setPlateList ignores an empty result,
     * so with an empty table the cache keeps its old value, which may be null, and that is what is
     * returned. Each entry then gets "pager_show_type" copied from "pagerShowType", e.g.
     * {pagerShowType: "2"} becomes {pagerShowType: "2", pager_show_type: "2"}; repeating this on
     * later calls just writes the same value again.
     */
    public static List<Map<String, Object>> getPlateList(){
        if (!CommonManager.isNotEmpty(plates)) {
            setPlateList(getPlateDB());
        }
        if (CommonManager.isNotEmpty(plates)) {
            for (int i = 0; i < plates.size(); i++) {
                Map<String, Object> itemMap = plates.get(i);
                if (CommonManager.isNotEmpty(itemMap)) {
                    itemMap.put("pager_show_type", itemMap.get("pagerShowType"));
                    plates.set(i, itemMap);
                }
            }
        }
        return plates;
    }
    
    /**
     * Null or empty input is ignored, so this cannot clear the cache.
     */
    public static void setPlateList(List<Map<String, Object>> list){
        if (CommonManager.isNotEmpty(list)){
            plates = list;
        }
    }
    
    /**
     * Starts from an empty list, so when the query yields no cursor the caller gets an empty list.
     * The cursor is closed before the manager, and each row gets the same "pager_show_type" alias
     * that getPlateList adds.
     */
    public static List<Map<String, Object>> getPlateDB(){
        String table = "plate";
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        DbManager dbManager = new DbManager(context);
        if(dbManager != null){
            Cursor cursor = dbManager.query(table);
            if(CommonManager.isNotEmpty(cursor)){
                list = dbManager.cursorToList(cursor);
                cursor.close();
            }
            dbManager.close();
        }
        if (CommonManager.isNotEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> itemMap = list.get(i);
                if (CommonManager.isNotEmpty(itemMap)) {
                    itemMap.put("pager_show_type", itemMap.get("pagerShowType"));
                    list.set(i, itemMap);
                }
            }
            return list;
        }
        return list;
    }
    
    /**
     * Replaces the whole table: all rows are deleted with one manager, then the list is inserted
     * with a second one. An empty list is ignored, so the stored plates are never wiped by empty
     * input.
     */
    public static void setPlateDB(List<Map<String, Object>> list){
        if (CommonManager.isNotEmpty(list)){
            String table = "plate";
            DbManager dbManager = new DbManager(context);
            if(dbManager != null){
                dbManager.del(table);
                dbManager.close();
            }
            dbManager = new DbManager(context);
            if(dbManager != null){
                dbManager.insertTotal(table, list);
                dbManager.close();
            }
        }
    }
    
    /**
     * The same list object becomes the cache and is inserted into the table.
     */
    public static void setPlate(List<Map<String, Object>> list){
        setPlateList(list);
        setPlateDB(list);
    }
    
    /**
     * Works like getPlateList but on the groups cache, loaded from the "groups" table.
     */
    public static List<Map<String, Object>> getGroupList(){
        if (!CommonManager.isNotEmpty(groups)) {
            setGroupList(getGroupDB());
        }
        if (CommonManager.isNotEmpty(groups)) {
            for (int i = 0; i < groups.size(); i++) {
                Map<String, Object> itemMap = groups.get(i);
                if (CommonManager.isNotEmpty(itemMap)) {
                    itemMap.put("pager_show_type", itemMap.get("pagerShowType"));
                    groups.set(i, itemMap);
                }
            }
        }
        return groups;
    }
    
    /**
     * Ignores null or empty input, like setPlateList.
     */
    public static void setGroupList(List<Map<String, Object>> list){
        if (CommonManager.isNotEmpty(list)){
            groups = list;
        }
    }
    
    /**
     * Same steps as getPlateDB, on the "groups" table.
     */
    public static List<Map<String, Object>> getGroupDB(){
        String table = "groups";
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        DbManager dbManager = new DbManager(context);
        if(dbManager != null){
            Cursor cursor = dbManager.query(table);
            if(CommonManager.isNotEmpty(cursor)){
                list = dbManager.cursorToList(cursor);
                cursor.close();
            }
            dbManager.close();
        }
        if (CommonManager.isNotEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> itemMap = list.get(i);
                if (CommonManager.isNotEmpty(itemMap)) {
                    itemMap.put("pager_show_type", itemMap.get("pagerShowType"));
                    list.set(i, itemMap);
                }
            }
            return list;
        }
        return list;
    }
    
    /**
     * Deletes then reinserts the "groups" table, skipping empty input.
     */
    public static void setGroupDB(List<Map<String, Object>> list){
        if (CommonManager.isNotEmpty(list)){
            String table = "groups";
            DbManager dbManager = new DbManager(context);
            if(dbManager != null){
                dbManager.del(table);
                dbManager.close();
            }
            dbManager = new DbManager(context);
            if(dbManager != null){
                dbManager.insertTotal(table, list);
                dbManager.close();
            }
        }
    }
    
    /**
     * Caches the list, then rewrites the table with it.
     */
    public static void setGroup(List<Map<String, Object>> list){
        setGroupList(list);
        setGroupDB(list);
    }
    
    /**
     * Reads the active user: the row with status 1. Only the first matching row is used, and every
     * column is read as a string through dbManager.getString. When no row matches, the returned
     * map is empty rather than null.
     */
    public static Map<String, Object> getUserDB(){
        String id = null;
        String userLoginStatus = null;
        String userEncode = null;
        String userName = null;
        String userPassword = null;
        String nickName = null;
        String email = null;
        String mobile = null;
        String status = null;
        String where = null;
        
        where = "status = 1";
        
        String table = "user";
        Map<String, Object> listItem = new HashMap<String, Object>();
        DbManager dbManager = new DbManager(context);
        if(dbManager != null){
            Cursor cursor = dbManager.query(table, where);
            if(CommonManager.isNotEmpty(cursor)){
                if (cursor.getCount() != 0) {
                    // The cursor starts before the first row, so one moveToNext lands on the first
                    // match.
                    cursor.moveToNext();
                    id = dbManager.getString(cursor,"id");
                    userLoginStatus = dbManager.getString(cursor,"userLoginStatus");
                    userEncode = dbManager.getString(cursor,"userEncode");
                    userName = dbManager.getString(cursor,"userName");
                    userPassword = dbManager.getString(cursor,"userPassword");
                    nickName = dbManager.getString(cursor,"nickName");
                    email = dbManager.getString(cursor,"email");
                    mobile = dbManager.getString(cursor,"mobile");
                    status = dbManager.getString(cursor,"status");
                    
                    listItem.put("id", id);
                    listItem.put("userLoginStatus", userLoginStatus);
                    listItem.put("userEncode", userEncode);
                    listItem.put("userName", userName);
                    listItem.put("userPassword", userPassword);
                    listItem.put("nickName", nickName);
                    listItem.put("email", email);
                    listItem.put("mobile", mobile);
                    listItem.put("status", status);
                }
                cursor.close();
            }
            dbManager.close();
        }
        return listItem;
    }
    
    /**
     * Marks every user row inactive by updating status to "0", then inserts or updates the row
     * whose userEncode matches the map. The map's own status therefore decides whether getUserDB
     * finds it afterwards. If the lookup cursor is null, nothing is written, but the status reset
     * has already happened.
     */
    public static void setUserDB(Map<String, Object> map){
        String userEncode = null;
        String where = null;
        
        if (CommonManager.isNotEmpty(map)){
            String table = "user";
            DbManager dbManager = new DbManager(context);
            if(dbManager != null){
                Map<String, Object> mapTemp = new HashMap<String, Object>();
                mapTemp.put("status", "0");
                dbManager.update(table, mapTemp);
                // A missing userEncode becomes the text "null" through string concatenation. The
                // value passes through cleanSql because it is placed inside the quoted where
                // clause.
                userEncode = dbManager.cleanSql("" + map.get("userEncode"));
                where = "userEncode = '" + userEncode + "'";
                Cursor cursor = dbManager.query(table, where);
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        dbManager.insert(table, map);
                    } else {
                        // An existing row is updated, matched on the userEncode column.
                        dbManager.update(table, map, null, "userEncode");
                    }
                    cursor.close();
                }
                dbManager.close();
            }
        }
    }
    
    /**
     * Copies a user map into the fields and preferences. The values are cast to String, so a
     * non-String value throws ClassCastException. A null or empty map clears every field instead.
     */
    public static void setUserMap(Map<String, Object> map){
        if (CommonManager.isNotEmpty(map)) {
            String user_encode = (String) map.get("userEncode");
            String user_account = (String) map.get("userName");
            String user_password = (String) map.get("userPassword");
            String user_status = (String) map.get("status");
            String user_name = (String) map.get("nickName");
            String user_email = (String) map.get("email");
            String user_mobile = (String) map.get("mobile");
            String user_create_time = (String) map.get("createTime");
            String user_update_time = (String) map.get("updateTime");
            String user_login_time = (String) map.get("loginTime");
            
            setEncode(user_encode);
            setAccount(user_account);
            // An empty password in the map keeps the one already held, so a map without a password
            // does not log the password out of memory.
            if (CommonManager.isNotEmpty(user_password)) {
                setPassword(user_password);
            }
            setStatus(user_status);
            setName(user_name);
            setEmail(user_email);
            setMobile(user_mobile);
            setCreateTime(user_create_time);
            setUpdateTime(user_update_time);
            setLoginTime(user_login_time);
            // The serial id is derived from the account set just above, so setAccount must come
            // first. That id is then registered as the MiPush alias.
            CommonManager.setSerialId(CommonManager.getSerialId(getAccount()));
            MiPushClient.setAlias(UserManager.context, CommonManager.getSerialId(), null);
        } else {
            // Passes null to the preference setters as well as to the fields.
            setEncode(null);
            setAccount(null);
            setPassword(null);
            setStatus(null);
            setName(null);
            setEmail(null);
            setMobile(null);
            setAccount(null);
            setCreateTime(null);
            setUpdateTime(null);
            setLoginTime(null);
        }
    }
    
    /**
     * Memory is updated before the database. With an empty map the fields are cleared, but
     * setUserDB skips the write, so the stored rows stay as they were.
     */
    public static void setUser(Map<String, Object> map){
        setUserMap(map);
        setUserDB(map);
    }
    
    /**
     * Stores the template strings in preferences. An empty map sets each of them to null.
     */
    public static void setTemplet(Map<String, Object> map){
        if (CommonManager.isNotEmpty(map)) {
            String user_templet_name = (String) map.get("name");
            String user_templet_appName = (String) map.get("appName");
            String user_templet_aboutImage = (String) map.get("aboutImage");
            String user_templet_headerImage = (String) map.get("headerImage");
            String user_templet_loadingImage = (String) map.get("loadingImage");
            String user_templet_loginImage = (String) map.get("loginImage");
            String user_custom_service_mobile = (String) map.get("customServiceMobile");
            
            setTempletName(user_templet_name);
            setTempletAppName(user_templet_appName);
            setTempletAboutImage(user_templet_aboutImage);
            setTempletHeaderImage(user_templet_headerImage);
            setTempletLoadingImage(user_templet_loadingImage);
            setTempletLoginImage(user_templet_loginImage);
            setTempletCustomServiceMobile(user_custom_service_mobile);
        } else {
            setTempletName(null);
            setTempletAppName(null);
            setTempletAboutImage(null);
            setTempletHeaderImage(null);
            setTempletLoadingImage(null);
            setTempletLoginImage(null);
            setTempletCustomServiceMobile(null);
        }
    }
    
    /**
     * The preference key is userEncode followed by plateId, e.g. "u1" and "7" give "u17";
     * getGroupId returns "0" when it is unset.
     */
    public static void setGroupId(String userEncode, String plateId, String groupId){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, userEncode + plateId, groupId);
    }
    
    /**
     * Key is userEncode plus "lock"; getLock defaults to "1".
     */
    public static void setLock(String userEncode, String lock){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, userEncode + "lock", lock);
    }
    
    /**
     * Same key as setGroupId with "groupName" appended, so the two values do not overwrite each
     * other.
     */
    public static void setGroupName(String userEncode, String plateId, String groupName){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, userEncode + plateId + "groupName", groupName);
    }
    
    public static String getGroupName(String userEncode, String plateId){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, userEncode + plateId + "groupName", "");
    }
    
    public static String getLock(String userEncode){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, userEncode + "lock", "1");
    }
    
    public static String getGroupId(String userEncode, String plateId){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, userEncode + plateId, "0");
    }
    
    /**
     * Each template getter returns an empty string when its key was never stored.
     */
    public static String getTempletName(){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "user_templet_name", "");
    }
    
    public static String getTempletAppName(){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "user_templet_appName", "");
    }
    
    public static String getTempletAboutImage(){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "user_templet_aboutImage", "");
    }
    
    public static String getTempletHeaderImage(){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "user_templet_headerImage", "");
    }
    
    public static String getTempletLoadingImage(){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "user_templet_loadingImage", "");
    }
    
    public static String getTempletLoginImage(){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "user_templet_loginImage", "");
    }
    
    public static String getTempletCustomServiceMobile(){
        return CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "user_custom_service_mobile", "");
    }
    
    public static void setTempletName(String user_templet_name){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, "user_templet_name", user_templet_name);
    }
    
    public static void setTempletAppName(String user_templet_appName){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, "user_templet_appName", user_templet_appName);
    }
    
    public static void setTempletAboutImage(String user_templet_aboutImage){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, "user_templet_aboutImage", user_templet_aboutImage);
    }
    
    public static void setTempletHeaderImage(String user_templet_headerImage){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, "user_templet_headerImage", user_templet_headerImage);
    }
    
    public static void setTempletLoadingImage(String user_templet_loadingImage){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, "user_templet_loadingImage", user_templet_loadingImage);
    }
    
    public static void setTempletLoginImage(String user_templet_loginImage){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, "user_templet_loginImage", user_templet_loginImage);
    }
    
    public static void setTempletCustomServiceMobile(String user_custom_service_mobile){
        CommonManager.setPreferences(CommonManager.PREFERENCES_USER, "user_custom_service_mobile", user_custom_service_mobile);
    }
}
