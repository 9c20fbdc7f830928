/*
 * Downloads a file from a URL on a background thread and then opens it, either as a PDF or as an
 * APK to install. init reads options from a Bundle, and start then picks a path: install an
 * earlier finished file, show a notice dialog, show a progress dialog, or download silently. The
 * worker thread writes to a .tmp file and posts progress messages to a Handler, by default
 * defaultHandler, which updates the progress dialog's views. When the stream ends, a per-URL
 * preference is set to "1", and DOWN_OVER leads to install, which renames the .tmp file and
 * launches a viewer. The static downloadlist is shared by all instances so the same URL is never
 * fetched twice at once.
 */
package com.wj.manager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltero.yq.R;
import com.jaltero.yq.activity.DownloadActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {
	public Context context;
	/**
	 * Message codes the download thread sends to handler. A handler supplied by the caller should
	 * switch on these same values.
	 */
	public static final int DOWN_START = 0;
	public static final int DOWN_UPDATE = 1;
	public static final int DOWN_UPDATE_SECOND = 2;
	public static final int DOWN_OVER = 3;
	public static final int DOWN_CANCEL = 4;
	public static final int DOWN_TIPS = 5;
	/**
	 * Shared by all instances. It holds the URLs being downloaded now, so start ignores a request
	 * for a URL until its thread removes it.
	 */
	public static List<String> downloadlist = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Time of the last DOWN_UPDATE_SECOND message. Starting at 0 means the first chunk sends one.
	 */
	private long updateTime;
	private AlertDialog noticeDialog;
	private AlertDialog downloadDialog;
	private AlertDialog installDialog;
	private Thread downLoadThread;
	private TextView speed;
	private TextView time;
	private TextView progress;
	private ProgressBar progressBar;
	public Handler handler;
	public DownLoad downLoad = new DownLoad();

	/**
	 * Only touches the views that showDownloadDialog fills in. DOWN_UPDATE_SECOND has no case
	 * here, so it is ignored unless a caller's handler uses it.
	 */
	private Handler defaultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Map<String, Object> map;
			switch (msg.what) {
			// 新开始下载
			case DOWN_START:
				CommonManager.setProgressBar(progressBar, 0);
				CommonManager.setText(speed, "0kb/s");
				CommonManager.setText(time, "剩余NaNs");
				CommonManager.setText(progress, "0%");
				break;
			// 下载进度与测速
			case DOWN_UPDATE:
				if (msg.obj != null) {
					// The thread sends progress, speed and time as strings, and they are converted
					// back here.
					map = (Map<String, Object>) msg.obj;
					if (CommonManager.isNotEmpty(map)) {
						CommonManager.setProgressBar(progressBar,
								CommonManager.toInt(map.get("progress")));
						CommonManager.setText(speed,
								CommonManager.formatSize(CommonManager
										.toDouble(map.get("speed")))
										+ "/s");
						CommonManager.setText(time,
								"剩余" + map.get("time") + "s");
						CommonManager.setText(progress,
								CommonManager.toInt(map.get("progress")) + "%");
					}
				}
				break;
			// 下载完毕, 开始安装
			case DOWN_OVER:
				if (progressBar != null) {
					CommonManager.setProgressBar(progressBar,
							progressBar.getMax());
				}
				CommonManager.setText(speed, "0kb/s");
				CommonManager.setText(time, "剩余NaNs");
				if (progressBar != null) {
					CommonManager.setText(progress, progressBar.getMax() + "%");
				}
				if (downloadDialog != null) {
					downloadDialog.dismiss();
				}
				// iDialog is false after the user confirmed the notice dialog, so that path
				// installs at once.
				if (downLoad.getiDialog()) {
					showInstallDialog();
				} else {
					install();
				}
				break;
			// 下载取消
			case DOWN_CANCEL:
				if (downloadDialog != null) {
					downloadDialog.dismiss();
				}
				break;
			// 下载提示
			case DOWN_TIPS:
				CommonManager.showTips((String) msg.obj);
				break;
			}
		}
	};

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			// Any leftover .tmp file from an earlier run is removed first, so new data is not
			// mixed with old. The URL is registered before any network work and is removed again
			// on finish, cancel or IOException.
			try {
				// 删除上次下载的tmp文件
				CommonManager.delAllFile(new File(downLoad.getSaveFileName()
						+ ".tmp"), 0L);
				// 记录正在下载的地址
				downloadlist.add(downLoad.getFileUrl());
				// 下载开始
				handler.sendEmptyMessage(DOWN_START);
				// 连接下载地址
				URL url = new URL(downLoad.getFileUrl());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// The content length is held as a double so the progress and time divisions below
				// are not integer divisions.
				double length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(
						downLoad.getSaveFileName() + ".tmp");
				int numread;
				long startTime = System.currentTimeMillis();
				double count = 0;
				byte buf[] = new byte[1024];
				// Each pass reports before it writes, so the figures describe the bytes written so
				// far. Example: 512000 of 1024000 bytes after 4 s gives progress 50, speed 128000
				// bytes/s and time ceil(512000 / 128000) = 4 s.
				do {
					numread = is.read(buf);
					long curTime = System.currentTimeMillis();
					int progress = (int) Math
							.floor(100 * (count) / length);
					// Elapsed time is counted in whole seconds with a floor of 1, and speed also
					// has a floor of 1, so neither division can be by zero.
					long usedTime = (curTime - startTime) / 1000;
					if (usedTime == 0) {
						usedTime = 1;
					}
					int speed = (int) ((count) / usedTime);
					if (speed == 0) {
						speed = 1;
					}
					int time = (int) Math.ceil((length - (count)) / speed);
					// 下载进度与测速
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("progress", progress + "");
					map.put("speed", speed + "");
					map.put("time", time + "");
					Message msg = handler.obtainMessage(DOWN_UPDATE, map);
					handler.sendMessage(msg);
					// 下载测速(间隔1000毫秒)
					if (curTime - updateTime > 1000) {
						updateTime = curTime;
						msg = handler.obtainMessage(DOWN_UPDATE_SECOND, map);
						handler.sendMessage(msg);
					}
					// At end of stream, marks the URL as finished in preferences before posting
					// DOWN_OVER, so a later start finds it and goes straight to install.
					if (numread <= 0) {
						setDownload("1");
						handler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					count += numread;
					fos.write(buf, 0, numread);
				} while (!downLoad.isInterceptFlag());
				// Reached both when the file is complete and when the cancel button set
				// interceptFlag. The flag is checked only after each chunk.
				downloadlist.remove(downLoad.getFileUrl());
				if (downLoad.isInterceptFlag()) {
					handler.sendEmptyMessage(DOWN_CANCEL);
				}
				conn.disconnect();
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// 下载失败: 移出下载列表, 提示并关闭下载框
				downloadlist.remove(downLoad.getFileUrl());
				handler.sendMessage(handler.obtainMessage(DOWN_TIPS, "下载失败"));
				handler.sendEmptyMessage(DOWN_CANCEL);
			}
		}
	};

	/**
	 * Uses the app-wide context held by CommonManager for dialogs and for starting activities.
	 */
	public DownloadManager() {
		context = CommonManager.context;
	}

	/**
	 * Per-URL flag stored under the key url + "-download". It is "1" once a download ran to its
	 * end and "0" by default.
	 */
	private String getDownload() {
		return CommonManager.getPreferences(CommonManager.PREFERENCES_HTTP,
				downLoad.getFileUrl() + "-download", "0");
	}

	private void setDownload(String num) {
		CommonManager.setPreferences(CommonManager.PREFERENCES_HTTP,
				downLoad.getFileUrl() + "-download", num);
	}

	/**
	 * Must be called before start. A handler passed in replaces the current one; with none, an
	 * earlier handler is kept, or else defaultHandler is used. Bundle defaults: nDialog, dDialog,
	 * iDialog and install are true, force and exit are false.
	 */
	public void init(Handler mHandler, Bundle intentBundle) {
		// 下载handler
		if (mHandler != null) {
			handler = mHandler;
		}
		if (handler == null) {
			handler = defaultHandler;
		}
		// 下载控制对话框
		if (intentBundle == null) {
			intentBundle = new Bundle();
		}
		// Clears any cancel left from an earlier run on this instance, so the new download loop is
		// not stopped at once.
		downLoad.setInterceptFlag(false);
		downLoad.setnDialog(intentBundle.getBoolean("nDialog", true));
		downLoad.setdDialog(intentBundle.getBoolean("dDialog", true));
		downLoad.setiDialog(intentBundle.getBoolean("iDialog", true));
		downLoad.setForce(intentBundle.getBoolean("force", false));
		downLoad.setInstall(intentBundle.getBoolean("install", true));
		downLoad.setExit(intentBundle.getBoolean("exit", false));
		// 下载信息
		downLoad.setFileRoot(intentBundle.getString("fileRoot"));
		downLoad.setFileName(intentBundle.getString("fileName"));
		downLoad.setFileUrl(intentBundle.getString("fileUrl"));
		downLoad.setFileTitle(intentBundle.getString("fileTitle"));
		downLoad.setFileMessage(intentBundle.getString("fileMessage"));
		if (!CommonManager.isNotEmpty(downLoad.getFileName())) {
			downLoad.setFileName("update");
		}
		if (!CommonManager.isNotEmpty(downLoad.getFileTitle())) {
			downLoad.setFileTitle("文件下载");
		}
	}

	/**
	 * Does nothing when the URL is already in downloadlist. Otherwise it checks in order: a
	 * finished earlier download whose file exists goes to install, then the notice dialog if
	 * nDialog, then the progress dialog if dDialog, else a silent background download.
	 */
	public void start() {
		// The save path is derived from the URL and placed under fileRoot when one is set. The
		// thread writes to this path plus ".tmp".
		if (!CommonManager.isNotEmpty(downLoad.getFileRoot())) {
			downLoad.setSaveFileName(CommonManager.getFileName(
					downLoad.getFileUrl(), ""));
		} else {
			downLoad.setSaveFileName(CommonManager.getFileName(
					downLoad.getFileUrl(), downLoad.getFileRoot(), ""));
		}
		File file = new File(downLoad.getSaveFileName());
		boolean isInDownloadQueue = false;
		if (CommonManager.isNotEmpty(downloadlist)) {
			for (int i = 0; i < downloadlist.size(); i++) {
				String url = downloadlist.get(i);
				if (CommonManager.compare(url, downLoad.getFileUrl())) {
					isInDownloadQueue = true;
					break;
				}
			}
		}
		if (!isInDownloadQueue) {
			if (CommonManager.isNotEmpty(downLoad.getFileUrl())) {
				if (CommonManager.compare(getDownload(), "1") && file.exists()) {
					if (downLoad.getiDialog()) {
						showInstallDialog();
					} else {
						install();
					}
				} else if (downLoad.getnDialog()) {
					showNoticeDialog();
				} else if (downLoad.getdDialog()) {
					showDownloadDialog();
				} else {
					download();
				}
			} else {
				CommonManager.showTips("下载路径为空");
			}
		}
	}

	private void showNoticeDialog() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("context", context);
		map.put("title", downLoad.getFileTitle());
		map.put("content", downLoad.getFileMessage());
		noticeDialog = CommonManager.getDialog(map);
		// Confirming turns off the install dialog and turns on install, so the file opens as soon
		// as the download finishes.
		noticeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "下载",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						downLoad.setiDialog(false);
						downLoad.setInstall(true);
						if (downLoad.getdDialog()) {
							showDownloadDialog();
						} else {
							download();
						}
					}
				});
		// A forced download gets no dismiss button here, and the same holds in the other two
		// dialogs.
		if (!downLoad.getForce()) {
			noticeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "以后再说",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
		}
		noticeDialog.show();
	}

	/**
	 * The inflated views are stored in fields before the thread starts, so defaultHandler has them
	 * for the first progress message.
	 */
	private void showDownloadDialog() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("context", context);
		map.put("title", downLoad.getFileTitle());
		map.put("content", downLoad.getFileMessage());
		downloadDialog = CommonManager.getDialog(map);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_download, null);
		progressBar = (ProgressBar) v.findViewById(R.id.update_progressBar);
		speed = (TextView) v.findViewById(R.id.update_speed);
		time = (TextView) v.findViewById(R.id.update_time);
		progress = (TextView) v.findViewById(R.id.update_progress);
		downloadDialog.setView(v);
		if (!downLoad.getForce()) {
			downloadDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Only raises the flag. The thread stops after its current chunk and
							// then posts DOWN_CANCEL.
							downLoad.setInterceptFlag(true);
							dialog.dismiss();
						}
					});
		}
		downloadDialog.show();
		download();
	}

	public void showInstallDialog() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("context", context);
		map.put("title", "文件安装");
		map.put("content", downLoad.getFileMessage());
		installDialog = CommonManager.getDialog(map);
		installDialog.setButton(AlertDialog.BUTTON_POSITIVE, "安装",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						downLoad.setInstall(true);
						install();
					}
				});
		if (!downLoad.getForce()) {
			installDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "以后再说",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
		}
		installDialog.show();
	}

	private void download() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * The .tmp file is renamed to the final name even when install is false. If it was already
	 * renamed, the call fails and the existing file is used. The file type is chosen by the URL's
	 * suffix, not by the file's content.
	 */
	public void install() {
		// 重命名下载的文件
		File oldFile = new File(downLoad.getSaveFileName() + ".tmp");
		File newFile = new File(downLoad.getSaveFileName());
		oldFile.renameTo(newFile);
		if (downLoad.getInstall()) {
			File file = new File(downLoad.getSaveFileName());
			if (file.exists()) {
				// 如果打开的是pdf文件
				if (CommonManager.compare(
						CommonManager.getFileSuffix(downLoad.getFileUrl(), ""),
						"pdf")) {
					try {
						Intent intent = getPdfFileIntent(file);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("context", context);
						map.put("intent", intent);
						CommonManager.startActivity(map);
					} catch (ActivityNotFoundException e) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("context", context);
						map.put("activityClass", DownloadActivity.class);
						CommonManager.startActivity(map);
					} catch (Exception e) {
						CommonManager.showTips("打开出错");
					}
				}
				// 如果打开的是其它文件
				else {
					try {
						Intent intent = getApkFileIntent(file);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("context", context);
						map.put("intent", intent);
						CommonManager.startActivity(map);
						// With exit set, the app quits right after handing the package to the
						// installer.
						if (downLoad.getExit()) {
							CommonManager.exit();
						}
					} catch (Exception e) {
						CommonManager.showTips("打开出错");
					}
				}
			}
		}
	}

	private Intent getApkFileIntent(File file) {
		Intent intent = new Intent();
		// NEW_TASK lets the activity start from a non-activity context, and NO_HISTORY keeps it
		// off the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(uri, type);
		return intent;
	}

	private static Intent getPdfFileIntent(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(file);
        String type = "application/pdf";
        intent.setDataAndType(uri, type);
		return intent;
	}
}
