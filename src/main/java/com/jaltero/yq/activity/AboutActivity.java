/*
 * Builds the about screen on the swipe-back base. After the layout is inflated it fills the
 * header, then shows an optional image, the app name, the version and an optional service phone
 * number. These values come from UserManager's template values, and only the name falls back to
 * Constants. A long press anywhere on the layout copies device information to the clipboard.
 */
package com.jaltero.yq.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wj.manager.CommonManager;
import com.wj.manager.UserManager;
import com.jaltero.yq.R;
import com.jaltero.yq.unit.Constants;

public class AboutActivity extends SwipeBackActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initHeader and setHeader, because both look up views by id
		// in it.
		setContentView(R.layout.about);
		initHeader();
		setHeader();
		initContent();
	}

	@Override
	public void setHeader() {
		super.setHeader();
		setText(R.id.header_center_title, "关于软件");
		setResourcesColor(R.id.header, getResources().getColor(R.color.wj_green));
	}

	private void initContent() {
		String pic = UserManager.getTempletAboutImage();
		// With no template image the ImageView stays as the layout defines it. RGB_565 uses 2
		// bytes per pixel instead of the 4 of ARGB_8888.
		if (CommonManager.isNotEmpty(pic)) {
			ImageView image = findImageViewById(R.id.templet_about);
			DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			ImageLoader.getInstance().displayImage(pic, image, mOptions);
		}
		if (CommonManager.isNotEmpty(UserManager.getTempletAppName())) {
			setText(R.id.templet_app_name, "应用名称 : " + UserManager.getTempletAppName());
		} else {
			setText(R.id.templet_app_name, "应用名称 : " + Constants.APP_NAME);
		}
		setText(R.id.version, "版本号 : V" + Constants.VERSION);
		// The phone row is only written when a number is set; otherwise the layout's own text
		// remains.
		if (CommonManager.isNotEmpty(UserManager.getTempletCustomServiceMobile())) {
			setText(R.id.templet_phone, "客服电话: " + UserManager.getTempletCustomServiceMobile());
		}
		findViewById(R.id.about_layout).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				CommonManager.copyToClipboard(CommonManager.getDeviceInfo().toString());
				return false;
			}
		});
	}
}
