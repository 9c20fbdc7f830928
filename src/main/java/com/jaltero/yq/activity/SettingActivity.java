/*
 * Shows the settings page and carries out its actions: opening sub-pages, clearing the cache,
 * logging out, the night-mode, push and auto-update switches, and showing update download
 * progress. onCreate builds the views, wires the click listeners, builds the logout dialog and
 * starts a background count of cache size for the clear-cache label. While the page is open, the
 * shared MainActivity.downloadManager sends its progress messages to this page's handler.
 * onDestroy hands the manager back its previous context and handler. Each cache recount uses a
 * fresh countDataTask, because an AsyncTask instance can only be executed once.
 */
package com.jaltero.yq.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.wj.manager.CommonManager;
import com.wj.manager.DownloadManager;
import com.wj.manager.NetManager;
import com.wj.manager.SysManager;
import com.wj.manager.UpdateManager;
import com.wj.manager.UserManager;
import com.jaltero.lock.CreateGesturePasswordActivity;
import com.jaltero.push.PushManager;
import com.jaltero.yq.R;
import com.jaltero.yq.unit.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.imid.view.SwitchButton;

public class SettingActivity extends SwipeBackActivity {
    /**
     * Confirm-exit dialog, built once in initDialog; the logout button only calls show() on it.
     */
    private AlertDialog dialog;
    public SwitchButton nightModeCheck;
    public SwitchButton pushCheck;
    public SwitchButton updateCheck;
    // 进入本页前下载所用的handler与context, 离开时交还
    private Context downloadContext;
    private Handler downloadHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        initHeader();
        initContent();
        initDialog();

        setHeader();
        countDataTask task = new countDataTask();
        task.execute();
    }

    @Override
    protected void onDestroy() {
        // 下载可在离开本页后继续, 交还进入前的handler与context
        if (MainActivity.downloadManager != null && MainActivity.downloadManager.handler == handler && downloadHandler != null) {
            MainActivity.downloadManager.context = downloadContext;
            MainActivity.downloadManager.handler = downloadHandler;
        }
        super.onDestroy();
    }

    @Override
    public void setHeader() {
        super.setHeader();
        setText(R.id.header_center_title, "设置");
        setResourcesColor(R.id.header, getResources().getColor(R.color.wj_green));
    }

    /**
     * Wires every row of the page, sets each switch from its stored setting, and takes over the
     * download manager's output.
     */
    private void initContent() {
        String pic = SysManager.getDownloadCenterImage();
        // With an empty image address nothing is loaded and the layout's own image stays.
        if (CommonManager.isNotEmpty(pic)) {
            ImageView image = (ImageView) findViewById(R.id.image);
            DisplayImageOptions mOptions;
            mOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            ImageLoader.getInstance().displayImage(pic, image, mOptions);
        }


        //个人信息
        findViewById(R.id.update_im_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UpdateImActivity.class);
            }
        });
        //修改密码
        findViewById(R.id.update_pw_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UpdatePwActivity.class);
            }
        });
        //手势密码
        findViewById(R.id.lock_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag goes into the inherited intentBundle just before the start call.
                intentBundle.putInt("end", 1);
                startActivity(CreateGesturePasswordActivity.class);
            }
        });
        //清除缓存
        findViewById(R.id.clean_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task per click, since an AsyncTask instance may run only once; it clears,
                // then recounts to refresh the label.
                delDataTask task = new delDataTask();
                task.execute();
            }
        });
        //关于
        findViewById(R.id.about_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AboutActivity.class);
            }
        });
        //退出
        findViewById(R.id.logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
        //夜间模式
        findViewById(R.id.night_mode_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row is clickable; performClick toggles the switch, which fires its
                // change listener.
                nightModeCheck.performClick();
            }
        });
        nightModeCheck = (SwitchButton) findViewById(R.id.night_mode_check);
        nightModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch shows the inverse of the stored value: checked stores false,
                // unchecked stores true.
                CommonManager.setScreenBrightnessMode(context, !isChecked);
            }
        });
        // The listener is attached first, so if this changes the switch state it fires and writes
        // the same stored value back.
        nightModeCheck.setChecked(!CommonManager.getScreenBrightnessMode());
        //推送
        findViewById(R.id.push_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushCheck.performClick();
            }
        });
        pushCheck = (SwitchButton) findViewById(R.id.push_check);
        pushCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same inverse mapping as night mode: checked means push setting false.
                PushManager.setPush(context, !isChecked);
            }
        });
        // As with night mode, the switch starts as the inverse of the stored push setting.
        pushCheck.setChecked(!PushManager.getPush());
        //检查更新
        findViewById(R.id.update_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual check: these flags go to UpdateManager in the bundle with the shared
                // download manager, which may be null.
                intentBundle.putBoolean("dDialog", false);
                intentBundle.putBoolean("initiative", true);
                UpdateManager.initCheckUpdateNetData(intentBundle, MainActivity.downloadManager);
            }
        });
        updateCheck = (SwitchButton) findViewById(R.id.update_check);
        updateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same inverse mapping: checked turns auto update off.
                UpdateManager.setUpdateAuto(!isChecked);
            }
        });
        updateCheck.setChecked(!UpdateManager.getUpdateAuto());
        // The water-drop marker shows only while UpdateManager reports an update.
        if (UpdateManager.getUpdate()) {
            initVisble(R.id.update_waterDrop, TAG.VISIBLE);
        } else {
            initVisble(R.id.update_waterDrop, TAG.GONE);
        }
        findViewById(R.id.update_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no download manager the cancel button does nothing.
                if (MainActivity.downloadManager != null) {
                    MainActivity.downloadManager.downLoad.setInterceptFlag(true);
                }
            }
        });

        // Point the download manager at this page so DOWN_* messages reach handler below; the old
        // pair is kept for onDestroy.
        if (MainActivity.downloadManager != null) {
            downloadContext = MainActivity.downloadManager.context;
            downloadHandler = MainActivity.downloadManager.handler;
            MainActivity.downloadManager.context = context;
            MainActivity.downloadManager.handler = handler;
        }

    }

    /**
     * Builds the logout status request; if loadBase() is false no request is sent and the logout
     * task never runs.
     */
    private void initLogoutNetData() {
        String suffix = "";
        if (CommonManager.loadBase()) {
            String root = Constants.HTTP_URL + "auth/user/updateUserStatus.xhtml?";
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
                    {"userEncode", UserManager.getEncode()},
            };
            String[] nodeName = {"data"};
            // Only the "data" node is requested, and the callback does not read it.
            loadLogoutNetData(root, suffix, params, nodeName);
        }
    }

    private void loadLogoutNetData(String root, String suffix, String[][] params, String[] nodeName) {
        NetManager netManager = NetManager.getInstance();
        netManager.getNetData(new NetManager.DataLists() {
            // The result lists are ignored; the logout task runs whenever this callback is called.
            public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
                CommonManager.LogoutTask task = new CommonManager.LogoutTask();
                task.execute();
            }

        }, 0, 2, true, false, root, suffix, params, nodeName, "");
    }


    private void initDialog() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("context", context);
        map.put("title", "确定退出软件吗?");
        // Title and context go in by map; the buttons are set on the returned dialog afterwards.
        dialog = CommonManager.getDialog(map);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Close the dialog before the network request so it is not left on screen.
                dialog.dismiss();
                initLogoutNetData();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Counts cache size in the background and writes it into the clean button's label.
     */
    private class countDataTask extends AsyncTask<Integer, Integer, String> {
        private long size;

        @Override
        protected String doInBackground(Integer... params) {
            // Sum of the app root folder and the image loader's cache folder under Constants.ROOT;
            // size is read in onPostExecute after doInBackground finishes.
            size = CommonManager.countFile(new File(CommonManager.getRootDir())) + CommonManager.countFile(StorageUtils.getOwnCacheDirectory(context, Constants.ROOT));
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // 0 bytes gives the bare label; any other size is appended in brackets, formatted by
            // formatSize with 2 as its second argument.
            if (size == 0) {
                setText(R.id.clean_btn, "清除缓存");
            } else {
                setText(R.id.clean_btn, "清除缓存(" + CommonManager.formatSize(size, 2) + ")");
            }
        }
    }

    private class delDataTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Deletes the HTTP preferences and the cached files off the UI thread; onPostExecute
            // then recounts.
            CommonManager.delPreferences(CommonManager.PREFERENCES_HTTP);
            CommonManager.cleanFile();
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            CommonManager.showTips("清理完成");
            countDataTask task = new countDataTask();
            task.execute();
        }
    }

    /**
     * Rebuilds the header and recounts the cache, then removes whatever timeHandler holds under
     * this runnable as token.
     */
    public Runnable init = new Runnable() {
        public void run() {
            initHeader();
            setHeader();

            countDataTask task = new countDataTask();
            task.execute();

            timeHandler.removeCallbacksAndMessages(init);
        }
    };
    /**
     * Receives DownloadManager messages once initContent has pointed the manager here.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Created for every message but executed only for start, second tick, over and cancel,
            // so each recount uses a fresh instance.
            countDataTask task = new countDataTask();
            switch (msg.what) {
                case DownloadManager.DOWN_START:
                    //初始化
                    setProgressBar(R.id.update_progressBar, 0);
                    setText(R.id.update_speed, "0kb/s");
                    setText(R.id.update_time, "剩余NaNs");
                    setText(R.id.update_progress, "0%");

                    task.execute();
                    break;
                case DownloadManager.DOWN_UPDATE:
                    //下载中
                    initVisble(R.id.update_progress_layout, TAG.VISIBLE);
                    if (msg.obj != null) {
                        // The map is expected to hold "progress", "speed" and "time"; e.g.
                        // progress 42 and time 10 show a bar at 42, "42%" and "剩余10s".
                        Map<String, Object> map = (Map<String, Object>) msg.obj;
                        if (CommonManager.isNotEmpty(map)) {
                            setProgressBar(R.id.update_progressBar, CommonManager.toInt(map.get("progress")));
                            setText(R.id.update_speed, CommonManager.formatSize(CommonManager.toDouble(map.get("speed"))) + "/s");
                            setText(R.id.update_time, "剩余" + map.get("time") + "s");
                            setText(R.id.update_progress, map.get("progress") + "%");
                        }
                    }
                    break;
                case DownloadManager.DOWN_UPDATE_SECOND:
                    task.execute();
                    break;
                case DownloadManager.DOWN_OVER:
                    //下载完成
                    setProgressBar(R.id.update_progressBar, 100);
                    setText(R.id.update_speed, "0kb/s");
                    setText(R.id.update_time, "剩余0s");
                    setText(R.id.update_progress, "100%");

                    // The progress block is hidden once set to 100%.
                    initVisble(R.id.update_progress_layout, TAG.INVISIBLE);
                    if (MainActivity.downloadManager != null) {
                        // The download's iDialog flag picks between asking the user and installing
                        // at once.
                        if (MainActivity.downloadManager.downLoad.getiDialog()) {
                            MainActivity.downloadManager.showInstallDialog();
                        } else {
                            MainActivity.downloadManager.install();
                        }
                    }

                    task.execute();
                    break;
                case DownloadManager.DOWN_CANCEL:
                    //取消下载完成
                    initVisble(R.id.update_progress_layout, TAG.INVISIBLE);

                    // After a cancel the block is hidden and the cache size recounted.
                    task.execute();
                    break;
                case DownloadManager.DOWN_TIPS:
                    //下载提示
                    CommonManager.showTips((String) msg.obj);
                    break;
            }
        }
    };
}
