/*
 * Pages through the picture records passed in the "serial_list" extra, one page each through the
 * app's PagerAdapter, and opens at the "index" extra.
 */
package com.jaltero.yq.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.jaltero.yq.R;
import com.jaltero.yq.adapter.PagerAdapter;

import java.util.List;
import java.util.Map;

/**
 * 组图：serial_list中的图片（pager_show_type为4）逐页显示，从第index张开始
 */
public class PicsActivity extends PrivateActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pics);
		List<Map<String, Object>> list = (List<Map<String, Object>>) intentBundle.getSerializable("serial_list");
		ViewPager pager = (ViewPager) findViewById(R.id.pics_pager);
		pager.setAdapter(new PagerAdapter(getSupportFragmentManager(), list, new Bundle()));
		// Set after the adapter so the pager has pages to select. A missing "index" gives 0, the
		// first picture.
		pager.setCurrentItem(intentBundle.getInt("index"));
	}
}
