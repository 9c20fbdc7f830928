/*
 * Supplies ViewPager pages from a list of maps. Each map's "pager_show_type" picks the fragment
 * kind, and its "title" gives the tab text. All pages share one Bundle passed to the constructor,
 * which is filled with the position and per-type keys before being handed to the fragment's init.
 * Because getItemPosition reports every page as gone, a call to notifyDataSetChanged after setList
 * or addList rebuilds all pages.
 */
package com.jaltero.yq.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPagerAdapter;
import com.wj.manager.CommonManager;
import com.jaltero.yq.fragment.NewsFragment;
import com.jaltero.yq.fragment.PicsFragment;
import com.jaltero.yq.fragment.PlateFragment;
import com.jaltero.yq.fragment.PrivateFragment;
import com.jaltero.yq.fragment.SentimentFragment;

import java.util.List;
import java.util.Map;

public class PagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
	private List<Map<String, Object>> list;
	/**
	 * One Bundle is written by every getItem call, so keys set for one page type, such as "alt" or
	 * "pic", are still present when later pages are created.
	 */
	private Bundle intentBundle;

	public PagerAdapter(FragmentManager fm, List<Map<String, Object>> list, Bundle intentBundle) {
		super(fm);
		this.list = list;
		this.intentBundle = intentBundle;
	}
	
	@Override
	public int getCount() {
		return CommonManager.isNotEmpty(list) ? list.size() : 0;
	}

	@Override
	public Fragment getItem(int position) {
		PrivateFragment fragment;
		int pager_show_type = CommonManager.toInt((String)list.get(position).get("pager_show_type"));
		if(pager_show_type==3){//舆情双向评论列表
			intentBundle.putInt("position", position);
			intentBundle.putString("header_title", (String) list.get(position).get("title"));
			fragment = SentimentFragment.init(intentBundle);
		}else if (pager_show_type == 4) {//组图
			intentBundle.putString("alt", (String) list.get(position).get("alt"));
			intentBundle.putString("pic", (String) list.get(position).get("pic"));
			intentBundle.putInt("position", position);
			fragment = PicsFragment.init(intentBundle);
		}else if (pager_show_type == 6) {//板块列表
			fragment = new PlateFragment();
		}else{//普通列表
			intentBundle.putInt("position", position);
			intentBundle.putInt("type", CommonManager.toInt(list.get(position).get("type")));
			intentBundle.putString("header_title", (String) list.get(position).get("title"));
			fragment = NewsFragment.init(intentBundle);
		}

		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells the ViewPager that no existing fragment keeps its place, so
		// notifyDataSetChanged recreates every page from the current list.
		return POSITION_NONE;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		System.gc();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles whose "more" value is 1 get a trailing "∨", so "News" becomes "News∨".
		return CommonManager.toInt(list.get(position).get("more")) == 1 ? list.get(position).get("title") + "∨"
				: (CharSequence) list.get(position).get("title");
	}

	@Override
	public int getIconResId(int index) {
		return 0;
	}
	public void addList(List<Map<String, Object>> list) {
		// Appends to the current list directly, so a list must already have been supplied.
		this.list.addAll(list);
	}
	public void setList(List<Map<String, Object>> list) {
		this.list = list;
	}
	public List<Map<String, Object>> getList() {
		return list;
	}

}
