/*
 * Startup screen: shows a loading image, clears notifications, and in the background moves stored
 * user and subscription data into the database. It also clears old cache and logs in again with
 * the saved account. After a fixed three-second delay it opens the gesture unlock screen for a
 * logged-in user or the login screen otherwise, whether or not the background task has finished.
 * initLoginNetData is static and public, so it can also be called from outside this screen.
 */
package com.jaltero.yq.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wj.manager.CommonManager;
import com.wj.manager.NetManager;
import com.wj.manager.PlanConditionManager;
import com.wj.manager.UserManager;
import com.jaltero.lock.LockApplication;
import com.jaltero.lock.UnlockGesturePasswordActivity;
import com.jaltero.push.MessageNotification;
import com.jaltero.yq.R;
import com.jaltero.yq.unit.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends PrivateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //通知栏透明
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.splash);

        initContent();
        // All notifications are cancelled when the app starts through this screen.
        MessageNotification.cancelAllNotification(context);

        InitDataTask task = new InitDataTask();
        task.execute();
        // Runs on the UI thread while InitDataTask is still working.
        PlanConditionManager.initData(context);

        // doTask runs 3000 ms later no matter how far InitDataTask has got.
        timeHandler.postDelayed(doTask, 3000L);
    }

    private void initContent() {
        String pic = UserManager.getTempletLoadingImage();
        // Without an image address the layout's default image stays.
        if (CommonManager.isNotEmpty(pic)) {
            ImageView image = (ImageView) findViewById(R.id.templet_loading);
            DisplayImageOptions mOptions;
            mOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            ImageLoader.getInstance().displayImage(pic, image, mOptions);
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits the app through CommonManager.exit rather than just finishing this screen.
        CommonManager.exit();
    }

    private Runnable doTask = new Runnable() {
        public void run() {
            // Status 1 goes to gesture unlock; every other value goes to login.
            if (CommonManager.toInt(UserManager.getStatus()) == 1) {
                finishAndStartActivity(UnlockGesturePasswordActivity.class);
            } else {
                finishAndStartActivity(LoginActivity.class);
            }

            // Removes anything else still held under doTask as token.
            timeHandler.removeCallbacksAndMessages(doTask);
        }
    };

    /**
     * One-time migration of preference data into the database, then cache cleanup and the
     * background login.
     */
    private class InitDataTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            //数据迁移
            Map<String, Object> userMap = UserManager.getUserDB();
            // Migrates when the database has no user or the "db-1.0.5" flag reads 0 (its default
            // "0" when unset); setting it to "1" afterwards stops repeats while the user row
            // exists.
            if (!CommonManager.isNotEmpty(userMap) || (CommonManager.toInt(CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "db-1.0.5", "0")) == 0)) {
                Map<String, Object> mapTemp = new HashMap<String, Object>();
                mapTemp.put("userEncode", CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "n_user_encode", ""));
                mapTemp.put("userName", CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "n_user_account", ""));
                String password = CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "n_user_password", "");
                // A non-empty password is stored as the MD5 of MD5SALT followed by the password;
                // an empty one stays empty, so the later login is skipped.
                mapTemp.put("userPassword", CommonManager.isNotEmpty(password) ? CommonManager.MD5Encode(Constants.MD5SALT + password) : password);
                mapTemp.put("nickName", CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "n_user_name", ""));
                mapTemp.put("email", CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "n_user_email", ""));
                mapTemp.put("mobile", CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "n_user_mobile", ""));
                mapTemp.put("createTime", CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "n_user_create_time", ""));
                mapTemp.put("updateTime", CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "n_user_update_time", ""));
                mapTemp.put("loginTime", CommonManager.getPreferences(CommonManager.PREFERENCES_USER, "n_user_login_time", ""));

                UserManager.setUser(mapTemp);
                CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "db-1.0.5", "1");
            } else {
                UserManager.setUserMap(userMap);
            }

            //自定义订阅
            List<Map<String, Object>> plates = UserManager.getPlateDB();
            List<Map<String, Object>> groups = UserManager.getGroupDB();
            // Rebuilt when either table is empty or the "db-2.0.0" flag is 0, so both lists are
            // reset together.
            if (!CommonManager.isNotEmpty(plates) || !CommonManager.isNotEmpty(groups) || (CommonManager.toInt(CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "db-2.0.0", "0")) == 0)) {
                //兼容上版本迁移数据
                List<Map<String, Object>> listTemp = new ArrayList<Map<String, Object>>();
                // Five default entries, "plate" 1 to 5 in order; the three news entries also carry
                // a plateId and a "type" 1 to 3.
                Map<String, Object> mapTemp = new HashMap<String, Object>();
                mapTemp.put("title", "栏目");
                mapTemp.put("plate", "1");
                mapTemp.put("pagerShowType", "6");
                mapTemp.put("more", "0");
                listTemp.add(mapTemp);

                mapTemp = new HashMap<String, Object>();
                mapTemp.put("title", "快讯");
                mapTemp.put("plateId", "1001");
                mapTemp.put("plate", "2");
                mapTemp.put("type", "1");
                mapTemp.put("pagerShowType", "1");
                mapTemp.put("more", "0");
                listTemp.add(mapTemp);

                mapTemp = new HashMap<String, Object>();
                mapTemp.put("title", "热点");
                mapTemp.put("plateId", "1004");
                mapTemp.put("plate", "3");
                mapTemp.put("type", "2");
                mapTemp.put("pagerShowType", "1");
                mapTemp.put("more", "0");
                listTemp.add(mapTemp);

                mapTemp = new HashMap<String, Object>();
                mapTemp.put("title", "观察");
                mapTemp.put("plateId", "1006");
                mapTemp.put("plate", "4");
                mapTemp.put("type", "3");
                mapTemp.put("pagerShowType", "1");
                mapTemp.put("more", "0");
                listTemp.add(mapTemp);

                mapTemp = new HashMap<String, Object>();
                mapTemp.put("title", "监测");
                mapTemp.put("plateId", "1003");
                mapTemp.put("plate", "5");
                mapTemp.put("pagerShowType", "3");
                mapTemp.put("more", "0");
                listTemp.add(mapTemp);

                // The same list is passed as both plate and group data.
                UserManager.setPlate(listTemp);
                UserManager.setGroup(listTemp);

                CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "db-2.0.0", "1");
            } else {
                UserManager.setPlateList(plates);
                UserManager.setGroupList(groups);
            }

            CommonManager.clearCacheFolder(context.getCacheDir(), System.currentTimeMillis());
            CommonManager.cleanFile(Constants.CLEANTIME);

            // Set the gesture lock's file location for the current account before the login
            // request.
            LockApplication.getInstance().getLockPatternUtils().changeFilePath(context, UserManager.getAccount());
            // Runs on the background thread, so the request is started from there.
            initLoginNetData();

            return null;
        }
    }

    /**
     * Logs in again with the stored account and password to refresh the stored user data.
     */
    public static void initLoginNetData() {
        String suffix = "";
        if (CommonManager.loadBase()) {
            // Both account and password must be non-empty, otherwise nothing is sent.
            if (CommonManager.isNotEmpty(UserManager.getAccount()) && CommonManager.isNotEmpty(UserManager.getPassword())) {
                String root = Constants.HTTP_URL + "user/login.xhtml?";
                String[][] params = new String[][]{
                        {"version", Constants.VERSION},
                        {"platform", Constants.PLATFORM},
                        {"softType", Constants.SOFT_TYPE},
                        {"channel", Constants.N_CHANNEL},
                        {"format", "xml"},
                        {"deviceId", CommonManager.getDeviceId()},
                        {"key", Constants.KEY},
                        {"productId", Constants.PRODUCT_ID},
                        {"serialId", CommonManager.getSerialId()},
                        {"username", UserManager.getAccount()},
                        {"password", UserManager.getPassword()},
                };
                // "data" carries the status code in lists[0], "user" carries the user record in
                // lists[1].
                String[] nodeName = {"data", "user"};

                // Repeated here so callers other than InitDataTask also get the account's lock
                // file path.
                LockApplication.getInstance().getLockPatternUtils().changeFilePath(context, UserManager.getAccount());
                loadLoginNetData(root, suffix, params, nodeName);
            }
        }
    }

    private static void loadLoginNetData(String root, String suffix, String[][] params, String[] nodeName) {
        NetManager netManager = NetManager.getInstance();
        netManager.getNetData(new NetManager.DataLists() {
            public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
                Map<String, Object> mapTemp = new HashMap<String, Object>();
                if (CommonManager.isNotEmpty(lists)) {
                    List<Map<String, Object>> list = lists.get(0);
                    if (CommonManager.isNotEmpty(list)) {
                        Map<String, Object> map1 = list.get(0);
                        // Only code "0000" counts as success; any other result leaves the stored
                        // user unchanged.
                        if (CommonManager.isNotEmpty(map1) && CommonManager.compare((String) map1.get("code"), "0000")) {
                            mapTemp = new HashMap<String, Object>();
                            // The user record is applied only when a second list exists and holds
                            // at least one map.
                            if (lists.size() >= 2) {
                                List<Map<String, Object>> list1 = lists.get(1);
                                if (CommonManager.isNotEmpty(list1)) {
                                    Map<String, Object> map = list1.get(0);
                                    //更新用户信息
                                    UserManager.setUser(map);
                                }
                            }
                        }
                    }
                }
            }

        }, 0, 2, true, false, root, suffix, params, nodeName, "");
    }

}
