/*
 * Shows a download screen whose button starts a file download. On each tap it writes the file
 * name, URL and title into the screen's shared intentBundle, then passes that bundle to a new
 * DownloadManager and starts it.
 */
package com.jaltero.yq.activity;

import android.os.Bundle;
import android.view.View;

import com.wj.manager.DownloadManager;
import com.jaltero.yq.R;
import com.jaltero.yq.unit.Constants;

public class DownloadActivity extends SwipeBackActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		initHeader();
		initContent();
		setHeader();
	}

	@Override
	public void setHeader() {
		super.setHeader();
		setText(R.id.header_center_title, "下载");
	}

	private void initContent() {
		findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These keys are put into the same bundle that later navigation from this screen
				// forwards, so they travel with it.
				intentBundle.putString("fileName", "download");
				intentBundle.putString("fileUrl", Constants.HTTP_URL + "android/FoxitPDF.apk");
				intentBundle.putString("fileTitle", "下载PDF软件");

				DownloadManager downloadManager = new DownloadManager();
				// A new DownloadManager is created on each tap, so repeated taps start separate
				// downloads.
				downloadManager.init(null, intentBundle);
				downloadManager.start();
			}
		});

	}
}
