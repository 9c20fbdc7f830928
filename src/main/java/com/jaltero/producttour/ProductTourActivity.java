/*
 * Shows fixed text pages in a ViewPager. Leaving through back() records in the system preferences
 * that the tour has been seen. Pages are plain TextViews built on demand from PAGES, so adding a
 * page needs only a new array entry.
 */
package com.jaltero.producttour;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wj.manager.CommonManager;
import com.jaltero.yq.R;
import com.jaltero.yq.activity.BaseActivity;

/**
 * 产品导览：左右翻页介绍各板块，结束后记下已看过（isProductTour为1）并回到登录界面
 */
public class ProductTourActivity extends BaseActivity {
	private static final String[] PAGES = {
			"快讯\n\n第一时间掌握最新舆情",
			"热点 · 观察\n\n聚焦热点，洞察趋势",
			"监测\n\n关键词舆情一目了然" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_tour);
		((ViewPager) findViewById(R.id.tour_pager)).setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key object, so an identity
				// comparison is enough to match a view to its key.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(ProductTourActivity.this);
				page.setGravity(Gravity.CENTER);
				page.setTextSize(22);
				page.setText(PAGES[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		findViewById(R.id.tour_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	@Override
	public void back() {
		// The flag is written before super.back(), so it is stored even though this activity
		// closes right after.
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "isProductTour", "1");
		super.back();
	}
}
