/*
 * Shows a paged, pull-to-refresh list of news items for one keyword, with four filter panels that
 * narrow the request. Filter rows come from PlanConditionManager. The committed choices become the
 * request parameters that initNetData sends through NetManager, and the reply is cleaned on a
 * background AsyncTask before setData binds it. Each filter change closes its panel, scrolls the
 * list and schedules initToRefresh, which reloads from page 1. The same filter bar appears twice,
 * once as a list header and once pinned above the list, and every label and highlight change is
 * applied to both copies.
 */
package com.jaltero.yq.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.wj.manager.CommonManager;
import com.wj.manager.NetManager;
import com.wj.manager.PlanConditionManager;
import com.wj.manager.UserManager;
import com.jaltero.yq.R;
import com.jaltero.yq.adapter.ListAdapter;
import com.jaltero.yq.unit.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.frakbot.jumpingbeans.JumpingBeans;

public class SentimentNewsActivity extends SwipeBackActivity {
	private JumpingBeans jumpingBeans1;
	private JumpingBeans jumpingBeans2;
	/**
	 * Shared by setSelection, On and Off, and each of them replaces it, so it only ever refers to
	 * the most recently started animation.
	 */
	private ObjectAnimator mAnim;
	
	private View headerView1;
	private View headerView2;
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private View footerView;
	private TextView footerTitle;
	private ListAdapter adapter;

	/**
	 * Passed to NetManager with each request: 0 for the first load from initLoading, 2 for any
	 * refresh or filter reload.
	 */
	private int priority;// 优先级
	/**
	 * False only for the very first load; initToRefresh, pullToRefresh and load-more set it true.
	 * While it is false, each finished load posts listToTop, which leads to a second, connected
	 * load.
	 */
	private boolean isConnect;
	/**
	 * True from the start of a refresh until new data is bound. While set, filter taps in
	 * setSelection are ignored and the scroll listener does not request another page.
	 */
	private boolean isRefresh;// 是否刷新
	/**
	 * Starts true so the scroll listener cannot request page 2 before the first reply has set it
	 * from page and maxpage.
	 */
	private boolean isEnd;//是否到最后一页

	/**
	 * Holds the filter values of the request sent last, joined with dashes; replies whose code
	 * does not match are treated as stale.
	 */
	private String loadConditionCode;
	
	/**
	 * "1" requests news by keyword_id, "2" searches by the keyword text; with any other value
	 * initNetData sends nothing.
	 */
	private String type;
	private String header_title;
	private String color_number;
	private String total_count;
	private String keyword_id;
	private String keyword;
	/**
	 * Request parameters taken from the selected filter rows: date, origin, order and sort from
	 * the value1 and value2 of panels 1 to 3, options and select from the two radio groups of
	 * panel 4.
	 */
	private String date;
	private String origin;
	private String order;
	private String sort;
	/**
	 * page is the last page requested, and maxpage is the highest page reported by the server.
	 * Both go back to 1 on every refresh.
	 */
	private int page;
	private int maxpage;
	private int pagesize;
	private String options;
	private String select;
	
	private ListView planConditionListView1;
	private ListView planConditionListView2;
	private ListView planConditionListView3;
	private ListAdapter planConditionAdapter1;
	private ListAdapter planConditionAdapter2;
	private ListAdapter planConditionAdapter3;
	/**
	 * Filter rows for date (list1), origin (list2), order/sort (list3), and the two radio groups
	 * of panel 4 (list4 and list5).
	 */
	private List<Map<String, Object>> list1;
	private List<Map<String, Object>> list2;
	private List<Map<String, Object>> list3;
	private List<Map<String, Object>> list4;
	private List<Map<String, Object>> list5;
	/**
	 * Committed row for each filter list; -1 means no row in lists 1 to 3, while index4 and index5
	 * fall back to 0.
	 */
	private int index1;
	private int index2;
	private int index3;
	private int index4;
	private int index5;
	
	/**
	 * The pinned copy of the filter bar, shown only while isTop is true.
	 */
	private RelativeLayout selectLayout;
	private RelativeLayout layout1;
	private RelativeLayout layout2;
	private RelativeLayout layout3;
	private RelativeLayout layout4;
	private RadioGroup group1;
	private RadioGroup group2;
	/**
	 * Full-area layout shown behind an open panel; tapping it closes whichever panel is open.
	 */
	private RelativeLayout moreLayoutFull;
	
	/**
	 * Pending radio choices of panel 4, moved into index4 and index5 only when save_btn1 is
	 * pressed.
	 */
	private int temp_index4;
	private int temp_index5;
	
	/**
	 * Which of the four panels is open. They are boxed Booleans read with unboxing, so initLoading
	 * must set them before any touch or click reaches the activity.
	 */
	private Boolean show1;
	private Boolean show2;
	private Boolean show3;
	private Boolean show4;
	
	/**
	 * Makes the first setCheck3 show a fixed label instead of the selected row's short text.
	 */
	private boolean first_show=true;
	
	/**
	 * True once the list has scrolled so that item 2 or later is the first visible row; it decides
	 * which bar copy is used for positions and where the list is scrolled back to.
	 */
	private boolean isTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initContent reads index4, index5 and show4 via initLayout4, so the fields set in
		// initLoading must already hold values at this point.
		setContentView(R.layout.sentiment_news);
		initHeader();
		initContent();
		setHeader();

		// Type 0 cleans filter lists 1 to 3 off the main thread, binds all five, then starts the
		// first news load.
		ResolutionPlanConditionDataTask resolutionPlanConditionDataTask = new ResolutionPlanConditionDataTask(0);
		resolutionPlanConditionDataTask.execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The footer's jumping dots are stopped and built again on resume; the footerTitle check
		// skips this once endNetData has removed the footer.
		if (footerTitle != null) {
			jumpingBeans2.stopJumping();
			jumpingBeans2 = JumpingBeans.with(footerTitle).appendJumpingDots().build();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Both animations are stopped while paused; onResume restarts only the footer's.
		jumpingBeans1.stopJumping();
		jumpingBeans2.stopJumping();
	}

	/**
	 * a touch above the filter bar closes an open filter panel and is consumed
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The top edge of whichever bar copy is visible marks the line above which a touch counts
		// as outside the open panel.
		int[] location = new int[2];
		if (isTop) {
			selectLayout.getLocationOnScreen(location);
		} else {
			headerView2.getLocationOnScreen(location);
		}
		int y = location[1];
		// A touch above the bar closes the open panel and returns false, so the touch is not
		// passed on. Touches at or below the bar, or with no panel open, are dispatched normally.
		if (ev.getY() < y) {
			if (show1) {
				Off(1);
				return false;
			}
			if (show2) {
				Off(2);
				return false;
			}
			if (show3) {
				Off(3);
				return false;
			}
			if (show4) {
				Off(4);
				// Panel 4 is closed without saving, so its radio buttons are set back to the
				// committed choices.
				resumeLayout4group();
				return false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * get intent data
	 */
	@Override
	public void getIntentData() {
		super.getIntentData();
		// The total count arrives under the key "num" and is kept as a string; initContent shows
		// it through CommonManager.toInt.
		type = intentBundle.getString("type");
		header_title = intentBundle.getString("header_title");
		color_number = intentBundle.getString("color_number");
		total_count = intentBundle.getString("num");
		keyword_id = intentBundle.getString("keyword_id");
		keyword = intentBundle.getString("keyword");
	}

	/**
	 * initialize loading
	 */
	@Override
	public void initLoading() {
		super.initLoading();
		// Runs ahead of the first load: page 1 of maxpage 1, 20 rows per page, no panel open.
		priority = 0;

		isConnect = false;
		isRefresh = false;
		isEnd = true;
		page = 1;
		maxpage = 1;
		pagesize = 20;

		isTop = false;
		
		show1 = false;
		show2 = false;
		show3 = false;
		show4 = false;
		// Each filter list is paired with its saved row index. When the index is -1, the matching
		// request fields stay null.
		list1 = PlanConditionManager.getList(context, 1);
		index1 = PlanConditionManager.getIndex(context, list1, 1);
		list2 = PlanConditionManager.getList(context, 2);
		index2 = PlanConditionManager.getIndex(context, list2, 2);
		list3 = PlanConditionManager.getList(context, 3);
		index3 = PlanConditionManager.getIndex(context, list3, 3);
		list4 = PlanConditionManager.getList(context, 4);
		index4 = PlanConditionManager.getIndex(context, list4, 4);
		list5 = PlanConditionManager.getList(context, 5);
		index5 = PlanConditionManager.getIndex(context, list5, 5);
		if (index1 != -1) {
			date = list1.get(index1).get("value1") + "";
		}
		if (index2 != -1) {
			origin = list2.get(index2).get("value1") + "";
		}
		if (index3 != -1) {
			order = list3.get(index3).get("value1") + "";
			sort = list3.get(index3).get("value2") + "";
		}
		// Panel 4 always has a selection: a missing saved index falls back to row 0, so list4 and
		// list5 must each hold at least one row.
		if (index4 == -1) {
			index4 = 0;
		}
		options = list4.get(index4).get("value1") + "";
		if (index5 == -1) {
			index5 = 0;
		}
		select = list5.get(index5).get("value1") + "";
		// The pending choices start as the committed ones, after the fallback to row 0.
		temp_index5= index5;
		temp_index4= index4;
	}

	/**
	 * set header
	 */
	@Override
	public void setHeader() {
		super.setHeader();

		setText(R.id.header_center_title, header_title);
	}

	/**
	 * initialize content
	 */
	private void initContent() {
		refreshListView = (PullToRefreshListView) findViewById(R.id.list);
		jumpingBeans1 = refreshListView.getLoadingLayoutProxy().getJumpingBeans();
		listView = refreshListView.getRefreshableView();
		// The null checks add each header and the footer only once, even if this runs again.
		if (listView != null && headerView1 == null) {
			headerView1 = (LayoutInflater.from(context)).inflate(R.layout.sentiment_news_header1, null);
			listView.addHeaderView(headerView1);
		}
		if (listView != null && headerView2 == null) {
			headerView2 = (LayoutInflater.from(context)).inflate(R.layout.sentiment_news_header2, null);
			listView.addHeaderView(headerView2);
		}
		if (listView != null && footerView == null) {
			footerView = (LayoutInflater.from(context)).inflate(R.layout.footer, null);
			footerTitle = (TextView) footerView.findViewById(R.id.footer_title);
			jumpingBeans2 = JumpingBeans.with(footerTitle).appendJumpingDots().build();
			listView.addFooterView(footerView);
		}
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				pullToRefresh();
			}
		});
		// Gray is applied first so the header keeps a colour if color_number is empty or cannot be
		// parsed; a parse failure is caught and the gray stays.
		setResourcesColor(R.id.header, getResources().getColor(R.color.wj_gray9));
		refreshListView.setLoadingBackgroundColor(getResources().getColor(R.color.wj_gray9));
		headerView1.setBackgroundColor(getResources().getColor(R.color.wj_gray9));
		setText(R.id.sentiment_news_header_num, CommonManager.toInt(total_count) + "条");
		if (CommonManager.isNotEmpty(color_number)) {
			try {
				setResourcesColor(R.id.header, Color.parseColor(color_number));
				refreshListView.setLoadingBackgroundColor(Color.parseColor(color_number));
				headerView1.setBackgroundColor(Color.parseColor(color_number));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Opens DetailActivity for this keyword's chart by reusing intentBundle with fixed type
		// and display values.
		findViewById(R.id.sentiment_news_header_chart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intentBundle.putString("type", "3");
				intentBundle.putString("detail_show_type", "4");
				intentBundle.putString("more", "1");
				intentBundle.putString("id", keyword_id);
				startActivity(DetailActivity.class);
			}
		});
		
		selectLayout = (RelativeLayout) findViewById(R.id.select_layout_full);
		planConditionListView1 = (ListView)findViewById(R.id.list1);
		planConditionListView2 = (ListView)findViewById(R.id.list2);
		planConditionListView3 = (ListView)findViewById(R.id.list3);
		// Odd ids belong to the pinned bar and even ids to the in-list header bar; setSelection
		// maps ids 1 and 2 to panel 1, 3 and 4 to panel 2, 5 and 6 to panel 3, and 7 and 8 to
		// panel 4.
		findViewById(R.id.select_layout1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelection(1);
			}
		});
		findViewById(R.id.select_layout2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelection(3);
			}
		});
		findViewById(R.id.select_layout3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelection(5);
			}
		});
		findViewById(R.id.select_layout4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelection(7);
			}
		});
		findViewById(R.id.sentiment_news_header_select_layout1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelection(2);
			}
		});
		findViewById(R.id.sentiment_news_header_select_layout2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelection(4);
			}
		});
		findViewById(R.id.sentiment_news_header_select_layout3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelection(6);
			}
		});
		findViewById(R.id.sentiment_news_header_select_layout4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelection(8);
			}
		});
		moreLayoutFull = (RelativeLayout) findViewById(R.id.more_layout_full);
		// Tapping outside a panel closes every open panel, discarding unsaved panel 4 choices.
		moreLayoutFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(show1){
        			Off(1);
        		}
        		if(show2){
        			Off(2);
        		}
        		if(show3){
        			Off(3);
        		}
        		if(show4){
        			Off(4);
					resumeLayout4group();
        		}
			}
		});
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		layout2 = (RelativeLayout) findViewById(R.id.layout2);
		layout3 = (RelativeLayout) findViewById(R.id.layout3);
		layout4 = (RelativeLayout) findViewById(R.id.layout4);
		initLayout4();
		// A pivot Y of 0 makes the scaleY animations in On and Off grow and shrink each panel from
		// its top edge.
		ViewHelper.setPivotX(layout1, layout1.getWidth()/2.0f);
		ViewHelper.setPivotY(layout1,0);
		ViewHelper.setPivotX(layout2, layout2.getWidth()/2.0f);
		ViewHelper.setPivotY(layout2,0);
		ViewHelper.setPivotX(layout3, layout3.getWidth()/2.0f);
		ViewHelper.setPivotY(layout3,0);
		ViewHelper.setPivotX(layout4, layout4.getWidth()/2.0f);
		ViewHelper.setPivotY(layout4,0);
		// All panels and the full-area layout start hidden until a bar item is tapped.
		initVisble(R.id.layout1, TAG.GONE);
		initVisble(R.id.layout2, TAG.GONE);
		initVisble(R.id.layout3, TAG.GONE);
		initVisble(R.id.layout4, TAG.GONE);
		initVisble(R.id.more_layout_full, TAG.GONE);
		
    }
	/**
	 * Checks the radio buttons for the committed index4 and index5. It runs only while show4 is
	 * false, so the group listeners ignore these programmatic changes.
	 */
	private void initLayout4group(){
		((RadioButton) group1.getChildAt(index4)).setChecked(true);
        ((RadioButton) group2.getChildAt(index5)).setChecked(true);
	}
	private void resumeLayout4group(){
		// temp_index4 and temp_index5 hold panel 4's unsaved choices. When they differ from the
		// committed index4 and index5, the radio buttons and the pending choices are set back to
		// the committed ones.
		if(!(temp_index4==index4&&temp_index5==index5)){
			initLayout4group();
			temp_index4=index4;
			temp_index5=index5;
		}
	}
	private void initLayout4() {
		group1 = (RadioGroup) findViewById(R.id.group1);
		group1.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener() {  
              
            @Override  
            public void onCheckedChanged(RadioGroup group, int checkId) {   
            	// Changes made while panel 4 is closed come from initLayout4group, not the user,
            	// and must not overwrite the pending choice.
            	if(!show4){
            		return;
            	}
            	if (group != null) {
	        		// The checked id is turned back into a child position, which is then used as
	        		// the row index into list4.
	        		for (int i = 0; i < group.getChildCount(); i++) {
						if(group.getChildAt(i).getId()==checkId){
							setCheck4(i);
						}
	        		}
            	}
            }   
        });  
        group2 = (RadioGroup) findViewById(R.id.group2);
        group2.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(RadioGroup group, int checkId) {  
            	if(!show4){
            		return;
            	}
            	if (group != null) {
	        		for (int i = 0; i < group.getChildCount(); i++) {
						if(group.getChildAt(i).getId()==checkId){
							setCheck5(i);
						}
	        		}
            	}
            }   
        });  
        // Runs while show4 is still false, so setting the committed radio buttons here leaves
        // temp_index4 unchanged.
        initLayout4group();
		findViewById(R.id.save_btn1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Ignores presses while panel 4 is closed.
				if(!show4){
            		return;
            	}
				Off(4);
				// The list is reloaded only when a pending choice differs from the committed one;
				// saving with no change just closes the panel.
				if(temp_index5!=index5||temp_index4!=index4){
					index5 = temp_index5;
					index4 = temp_index4;
					select = list5.get(index5).get("value1") + "";
					options = list4.get(index4).get("value1") + "";
					timeHandler.post(listToTop);
				}
			}
		});	
    }

	/**
	 * Records a pending select choice and shows its short text; index -1 only changes the labels.
	 */
	private void setCheck5(int index) {
		if (index != -1) {
			temp_index5=index;
			setText(R.id.text4, (String) list5.get(index).get("short_text"));
			setText(R.id.sentiment_news_header_text4, (String) list5.get(index).get("short_text"));
		} else {
			setText(R.id.text4, "请选择");
			setText(R.id.sentiment_news_header_text4, "请选择");
		}
	}
	private void setCheck4(int index) {
		if (index != -1) {
			temp_index4=index;
			// setCheck4 and setCheck5 both write the text4 labels, so panel 4's bar label shows
			// whichever group changed last.
			setText(R.id.text4, (String) list4.get(index).get("short_text"));
			setText(R.id.sentiment_news_header_text4, (String) list4.get(index).get("short_text"));
		} else {
			setText(R.id.text4, "请选择");
			setText(R.id.sentiment_news_header_text4, "请选择");
		}
	}
	/**
	 * Used after every filter change: it scrolls to row 0, or to row 2 when the pinned bar is
	 * showing so it stays pinned, then schedules initToRefresh after Constants.DELAYTIME.
	 */
	public Runnable listToTop = new Runnable() {
		public void run() {
			if (listView != null) {
				if(!isTop){
					listView.setSelection(0);
				}else{
					listView.setSelection(2);
				}
			}
			timeHandler.postDelayed(initToRefresh, Constants.DELAYTIME);
			timeHandler.removeCallbacksAndMessages(listToTop);
		}
	};
	/**
	 * Toggles the panel for a tapped bar item. Tapping the open panel's item closes it; otherwise
	 * the one other panel found open is closed first, then the requested one opens. While a
	 * refresh is running, taps are ignored.
	 */
	private void setSelection(int id) {
		if (isRefresh) {
			return;
		}
		int[] location = new int[2];
		if(isTop){
			selectLayout.getLocationOnScreen(location);
			mAnim = new ObjectAnimator();
			// A zero-length animation moves the full-area layout at once to the visible bar's y,
			// minus the bar's height, plus 4dp, before any panel opens.
			mAnim = ObjectAnimator.ofFloat(moreLayoutFull, "y", location[1]-selectLayout.getHeight()+CommonManager.dp2px(4)).setDuration(0);
			mAnim.start();
		}else{
			headerView2.getLocationOnScreen(location);
			mAnim = new ObjectAnimator();
			mAnim = ObjectAnimator.ofFloat(moreLayoutFull, "y", location[1]-headerView2.getHeight()+CommonManager.dp2px(4)).setDuration(0);
			mAnim.start();
		}
		switch (id) {
			case 1:
			case 2:
				// The break inside this branch skips On(1), so a second tap on the same item only
				// closes the panel.
				if (show1) {
					Off(1);
					break;
				} else if (show2) {
					Off(2);
				} else if (show3) {
					Off(3);
				} else if (show4) {
					Off(4);
					resumeLayout4group();
        		}
				On(1);
				break;
			case 3:
			case 4:
				if (show2) {
					Off(2);
					break;
				} else if (show1) {
					Off(1);
				} else if (show3) {
					Off(3);
				}  else if (show4) {
					Off(4);
					resumeLayout4group();
        		}
				On(2);
				break;
			case 5:
			case 6:
				if (show3) {
					Off(3);
					break;
				} else if (show1) {
					Off(1);
				} else if (show2) {
					Off(2);
				} else if (show4) {
					Off(4);
					resumeLayout4group();
        		}
				On(3);
				break;
			case 7:
			case 8:
				// Closing panel 4 from its own bar item discards pending radio choices, just as
				// tapping outside does.
				if (show4) {
					Off(4);
					resumeLayout4group();
					break;
				}  else if (show1) {
					Off(1);
				} else if (show2) {
					Off(2);
				} else if (show3) {
					Off(3);
				}
				On(4);
				break;
		}
	}

	private void clearSelection() {
		setTextColor(R.id.text1, R.color.black);
		setTextColor(R.id.text2, R.color.black);
		setTextColor(R.id.text3, R.color.black);
		setTextColor(R.id.text4, R.color.black);
		initVisble(R.id.under_line1, TAG.INVISIBLE);
		initVisble(R.id.under_line2, TAG.INVISIBLE);
		initVisble(R.id.under_line3, TAG.INVISIBLE);
		initVisble(R.id.under_line4, TAG.INVISIBLE);
		setTextResources(R.id.text1, R.drawable.down, POSITION.RIGHT);
		setTextResources(R.id.text2, R.drawable.down, POSITION.RIGHT);
		setTextResources(R.id.text3, R.drawable.down, POSITION.RIGHT);
		setTextResources(R.id.text4, R.drawable.down, POSITION.RIGHT);
		
		setTextColor(R.id.sentiment_news_header_text1, R.color.black);
		setTextColor(R.id.sentiment_news_header_text2, R.color.black);
		setTextColor(R.id.sentiment_news_header_text3, R.color.black);
		setTextColor(R.id.sentiment_news_header_text4, R.color.black);
		initVisble(R.id.sentiment_news_header_under_line1, TAG.INVISIBLE);
		initVisble(R.id.sentiment_news_header_under_line2, TAG.INVISIBLE);
		initVisble(R.id.sentiment_news_header_under_line3, TAG.INVISIBLE);
		initVisble(R.id.sentiment_news_header_under_line4, TAG.INVISIBLE);
		setTextResources(R.id.sentiment_news_header_text1, R.drawable.down, POSITION.RIGHT);
		setTextResources(R.id.sentiment_news_header_text2, R.drawable.down, POSITION.RIGHT);
		setTextResources(R.id.sentiment_news_header_text3, R.drawable.down, POSITION.RIGHT);
		setTextResources(R.id.sentiment_news_header_text4, R.drawable.down, POSITION.RIGHT);
	}
	
	private void On(int id){
		On(id, 0);
	}
	
	/**
	 * Clears both bars' highlights, hides every panel, then highlights the chosen item in both bar
	 * copies and shows its panel and the full-area layout. startDelay is passed to the animation,
	 * and every shown caller uses 0.
	 */
	private void On(int id, long startDelay){
		clearSelection();
		initVisble(R.id.layout1, TAG.GONE);
		initVisble(R.id.layout2, TAG.GONE);
		initVisble(R.id.layout3, TAG.GONE);
		initVisble(R.id.layout4, TAG.GONE);		
		initVisble(R.id.more_layout_full, TAG.VISIBLE);
		switch (id) {
			case 1:
				show1 = true;
				setTextColor(R.id.text1, R.color.wj_blue1);
				initVisble(R.id.under_line1, TAG.VISIBLE);
				setTextResources(R.id.text1, R.drawable.down_, POSITION.RIGHT);
				
				setTextColor(R.id.sentiment_news_header_text1, R.color.wj_blue1);
				initVisble(R.id.sentiment_news_header_under_line1, TAG.VISIBLE);
				setTextResources(R.id.sentiment_news_header_text1, R.drawable.down_, POSITION.RIGHT);
				
				initVisble(R.id.layout1, TAG.VISIBLE);
				mAnim = new ObjectAnimator();
				// Each case only builds the opening animation; it is started in one place below,
				// with the shared duration.
				mAnim = ObjectAnimator.ofFloat(layout1, "scaleY",0, 1);
				break;
			case 2:
				show2 = true;
				setTextColor(R.id.text2, R.color.wj_blue1);
				initVisble(R.id.under_line2, TAG.VISIBLE);
				setTextResources(R.id.text2, R.drawable.down_, POSITION.RIGHT);
				
				setTextColor(R.id.sentiment_news_header_text2, R.color.wj_blue1);
				initVisble(R.id.sentiment_news_header_under_line2, TAG.VISIBLE);
				setTextResources(R.id.sentiment_news_header_text2, R.drawable.down_, POSITION.RIGHT);
				
				initVisble(R.id.layout2, TAG.VISIBLE);
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(layout2, "scaleY",0, 1);
				break;
			case 3:
				show3 = true;
				setTextColor(R.id.text3, R.color.wj_blue1);
				initVisble(R.id.under_line3, TAG.VISIBLE);
				setTextResources(R.id.text3, R.drawable.down_, POSITION.RIGHT);
				
				setTextColor(R.id.sentiment_news_header_text3, R.color.wj_blue1);
				initVisble(R.id.sentiment_news_header_under_line3, TAG.VISIBLE);
				setTextResources(R.id.sentiment_news_header_text3, R.drawable.down_, POSITION.RIGHT);
				
				initVisble(R.id.layout3, TAG.VISIBLE);
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(layout3, "scaleY",0, 1);
				break;
			case 4:
				show4 = true;
				setTextColor(R.id.text4, R.color.wj_blue1);
				initVisble(R.id.under_line4, TAG.VISIBLE);
				setTextResources(R.id.text4, R.drawable.down_, POSITION.RIGHT);

				setTextColor(R.id.sentiment_news_header_text4, R.color.wj_blue1);
				initVisble(R.id.sentiment_news_header_under_line4, TAG.VISIBLE);
				setTextResources(R.id.sentiment_news_header_text4, R.drawable.down_, POSITION.RIGHT);
				
				initVisble(R.id.layout4, TAG.VISIBLE);
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(layout4, "scaleY",0, 1);
				break;
		}
		// Below Honeycomb no animation runs, and the panel simply appears at full size.
		if (CommonManager.getPhoneAndroidSDK() >= Build.VERSION_CODES.HONEYCOMB) {
			if (mAnim != null) {
				mAnim.setDuration(Constants.DELAYTIME);
				mAnim.setStartDelay(startDelay);
				mAnim.start();
			}
		}
	}
	
	private void Off(final int id){
		Off(id, 0);
	}
	
	/**
	 * Marks the panel closed at once, then hides it, the full-area layout and the bar highlights
	 * when the shrink animation ends, or at once below Honeycomb.
	 */
	private void Off(final int id, long startDelay){
		// Reset so an id other than 1 to 4 starts no animation and adds no listener.
		mAnim = null;
		switch (id) {
			case 1:
				show1 = false;
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(layout1, "scaleY", 1, 0);
				break;
			case 2:
				show2 = false;
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(layout2, "scaleY", 1, 0);
				break;
			case 3:
				show3 = false;
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(layout3, "scaleY", 1, 0);
				break;
			case 4:
				show4 = false;
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(layout4, "scaleY", 1, 0);
				break;
		}
		if (CommonManager.getPhoneAndroidSDK() >= Build.VERSION_CODES.HONEYCOMB) {
			if (mAnim != null) {
				mAnim.setDuration(Constants.DELAYTIME);
				mAnim.setStartDelay(startDelay);
				mAnim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The hide runs only when ObjectAnimator reports no running animations.
						// This can keep the views shown when an On call, such as one made during a
						// panel switch, has started its own animation.
						if(ObjectAnimator.getCurrentAnimationsCount() == 0) {  
							switch (id) {
								case 1:
									initVisble(R.id.layout1, TAG.GONE);
									break;
								case 2:
									initVisble(R.id.layout2, TAG.GONE);
									break;
								case 3:
									initVisble(R.id.layout3, TAG.GONE);
									break;
								case 4:
									initVisble(R.id.layout4, TAG.GONE);
									break;
							}
							initVisble(R.id.more_layout_full, TAG.GONE);
							clearSelection();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
				mAnim.start();
			}
		}else{
			switch (id) {
				case 1:
					initVisble(R.id.layout1, TAG.GONE);
					break;
				case 2:
					initVisble(R.id.layout2, TAG.GONE);
					break;
				case 3:
					initVisble(R.id.layout3, TAG.GONE);
					break;
				case 4:
					initVisble(R.id.layout4, TAG.GONE);
					break;
			}	
			initVisble(R.id.more_layout_full, TAG.GONE);
			clearSelection();
		}
	}

	/**
	 * initialize net data
	 */
	private void initNetData() {
		// When CommonManager.loadBase() is false, no request is sent and only the pull-to-refresh
		// indicator is reset.
		if (!CommonManager.loadBase()) {
			pullToRefreshComplete();
		} else {
			String root = "";
			String suffix = "";
			String[][] var = null;
			String[] nodeName = null;
			// Both request types send the same device and filter parameters and read the same
			// reply nodes. They differ only in the endpoint and in sending keywordId or keyword
			// text.
			if (CommonManager.compare(type, "1")) {
				root = Constants.HTTP_URL + "auth/keyword/news/list.xhtml?";
				var = new String[][] { { "version", Constants.VERSION }, { "platform", Constants.PLATFORM }, { "softType", Constants.SOFT_TYPE }, { "channel", Constants.N_CHANNEL },
						{ "format", "xml" }, { "deviceId", CommonManager.getDeviceId() }, { "key", Constants.KEY }, { "productId", Constants.PRODUCT_ID },
						{ "serialId", CommonManager.getSerialId() }, { "userEncode", UserManager.getEncode() }, { "keywordId", keyword_id }, { "origin", origin },
						{ "order", order }, { "sort", sort }, { "date", date }, { "page", page + "" }, { "select", select }, { "options", options }, { "pagesize", "" + pagesize } };
				nodeName = new String[] { "data", "listGroupResult", "newsList" };
				// Example: date "7", origin "all", order "time", sort "desc", options "1", select
				// "2" give "7-all-time-desc-1-2". A reply is used only if it carries the same
				// code.
				loadConditionCode = date + "-" + origin + "-" + order + "-" + sort + "-" + options + "-" + select;
				loadNetData(root, suffix, var, nodeName);
			} else if (CommonManager.compare(type, "2")) {
				root = Constants.HTTP_URL + "auth/search/keyword/news/list.xhtml?";
				var = new String[][] { { "version", Constants.VERSION }, { "platform", Constants.PLATFORM }, { "softType", Constants.SOFT_TYPE }, { "channel", Constants.N_CHANNEL },
						{ "format", "xml" }, { "deviceId", CommonManager.getDeviceId() }, { "key", Constants.KEY }, { "productId", Constants.PRODUCT_ID },
						{ "serialId", CommonManager.getSerialId() }, { "userEncode", UserManager.getEncode() }, { "keyword", keyword }, { "date", date }, { "origin", origin },
						{ "order", order }, { "sort", sort }, { "options", options }, { "select", select }, { "page", page + "" }, { "pagesize", "" + pagesize } };
				nodeName = new String[] { "data", "listGroupResult", "newsList" };
				loadConditionCode = date + "-" + origin + "-" + order + "-" + sort + "-" + options + "-" + select;
				loadNetData(root, suffix, var, nodeName);
			}
		}

	}
	
	/**
	 * Sends the request through the NetManager singleton and handles the reply in its callback.
	 * The callback's isRefresh parameter hides the field of the same name.
	 */
	private void loadNetData(String root, String suffix, String[][] var, String[] nodeName){
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String mLoadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				// A code mismatch means the filters changed after this request was sent. The reply
				// is dropped, a load-more page number is taken back, and the footer and refresh
				// state are reset.
				if (!CommonManager.compare(loadConditionCode, mLoadConditionCode)) {
					if(!isRefresh){
						// Page was raised before a load-more request, so it goes back down when no
						// data from that page is used.
						page--;
					}
					endNetData();
					if (!isConnect) {
						timeHandler.post(listToTop);
					}
				} else {
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					List<Map<String, Object>> listGroup = new ArrayList<Map<String, Object>>();
					// Reply layout: lists[0][0] is a status map, lists[1] holds per-origin counts,
					// and lists[2] holds the news rows.
					if (CommonManager.isNotEmpty(lists)) {
						list = lists.get(0);
						if(CommonManager.isNotEmpty(list)){
							Map<String, Object> map = list.get(0);
							if(CommonManager.isNotEmpty(map)){
								CommonManager.saveHttpResult(conditionCode);
								list = new ArrayList<Map<String, Object>>();
								// Only status code "0000" applies the reply's page count, total
								// and colour; a maxpage of 0 or less keeps the previous maxpage.
								if (CommonManager.compare((String) map.get("code"), "0000")) {
									if (CommonManager.toInt(map.get("maxpage")) > 0) {
										maxpage = CommonManager.toInt(map.get("maxpage"));
									}
									total_count = (String) map.get("totalCount");
									color_number = (String) map.get("kwBackground");
									setText(R.id.sentiment_news_header_num, CommonManager.toInt(total_count) + "条");
									// The server colour is applied only on connected loads; a bad
									// colour string is caught and the current colour stays.
									if (isConnect && CommonManager.isNotEmpty(color_number)) {
										try {
											setResourcesColor(R.id.header, Color.parseColor(color_number));
											refreshListView.setLoadingBackgroundColor(Color.parseColor(color_number));
											headerView1.setBackgroundColor(Color.parseColor(color_number));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// Only a reply with all three parts binds real rows and
									// returns here. Any other reply falls through to the code
									// below.
									if(lists.size()>=2){
										listGroup=lists.get(1);
										if(lists.size()>=3){
											list=lists.get(2);
											ResolutionDataTask resolutionDataTask = new ResolutionDataTask(isRefresh, list, listGroup);
											resolutionDataTask.execute();
											return;
										}	
									}
								}
							}
						}	
					}
					// For a reply without news rows, the task still runs with whatever list is
					// left, so the footer and refresh state are reset and a load-more page is
					// taken back.
					ResolutionDataTask resolutionDataTask = new ResolutionDataTask(isRefresh, list, listGroup);
					resolutionDataTask.execute();
					if(!isRefresh){
						page--;
					}
					if (!isConnect) {
						timeHandler.post(listToTop);
					}
				}
			}
		}, 0, priority, isConnect, isRefresh, root, suffix, var, nodeName, loadConditionCode);
	}

	/* drops items already shown when loading more and maps server fields to list keys */
	private List<Map<String, Object>> cleanData(boolean mIsRefresh, List<Map<String, Object>> list) {
		// Returns null for an empty or null input. Otherwise it returns a new list of the same map
		// objects, with extra keys added.
		if(CommonManager.isNotEmpty(list)){
			List<Map<String, Object>> listTemp = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = list.get(i);
				// Only load-more results are checked against rows already in the adapter; on a
				// refresh, or before any adapter exists, every row is kept. Example: shown ids A
				// and B, incoming B and C, so only C is kept.
				if (adapter != null && !mIsRefresh && CommonManager.isNotEmpty(map)) {
					String id = "";
					if (CommonManager.isNotEmpty((String) map.get("indexId"))) {
						id = (String) map.get("indexId");
					}
					List<Map<String, Object>> viewList = adapter.getList();
					if (CommonManager.isNotEmpty(viewList)) {
						boolean notContains = true;
						String idTemp="";
						for (int j = 0; j < viewList.size(); j++) {
							if(CommonManager.isNotEmpty((String) viewList.get(j).get("indexId"))){
								idTemp= (String) viewList.get(j).get("indexId");
							}
							if (CommonManager.compare(id,idTemp)) {
								notContains = false;
								break;
							}
						}
						if (notContains) {
							listTemp.add(map);
						}
					} else {
						listTemp.add(map);
					}
				}else{
					listTemp.add(map);	
				}
			}
			if(CommonManager.isNotEmpty(listTemp)){
				for(int i=0;i<listTemp.size();i++){
					Map<String, Object> map = listTemp.get(i);
					if(CommonManager.isNotEmpty(map)){
						// Copies server field names into the keys read by the list adapter and by
						// the item click handler in setData; list_show_type "11" and this
						// activity's type are fixed on every row.
						map.put("read", map.get("isYiDu"));
						map.put("id", map.get("indexId"));
						map.put("source", map.get("origin"));
						map.put("high_light", map.get("highLight"));
						map.put("published", map.get("publishTime"));
						map.put("forwarder_id", map.get("forwarderId"));
						map.put("list_show_type", "11");
						map.put("type", type);
						map.put("detail_show_type", map.get("isType"));
						map.put("weibo_type", map.get("weiBoType"));
						listTemp.set(i, map);
					}
				}
			}
			return listTemp;
		}else{
			return null;
		}
	}
	/**
	 * For each group with a name and a total above 0, the first list2 row whose text equals that
	 * name gets the count appended. Example: group "X" with total "12" turns the row text "X" into
	 * "X(12)".
	 */
	private void composeData(List<Map<String, Object>> list) {
		if(CommonManager.isNotEmpty(list)){
			for(int i=0;i<list.size();i++){
				Map<String, Object> mapTemp=list.get(i);
				if(CommonManager.isNotEmpty(mapTemp)){
					String origin_name=(String)mapTemp.get("groupValue");
					String origin_num=(String)mapTemp.get("total");
					if(CommonManager.isNotEmpty(origin_name)&&CommonManager.toInt(origin_num)>0){
						for(int j=0;j<list2.size();j++){
							Map<String, Object> mapTemp2=list2.get(j);
							if(CommonManager.compare(origin_name,(String)mapTemp2.get("text"))){
								mapTemp2.put("text", mapTemp2.get("text") + "(" + origin_num + ")");
								list2.set(j, mapTemp2);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * set data
	 * 
	 * @param list
	 */
	public void setData(boolean mIsRefresh, List<Map<String, Object>> list) {
		// A load-more result is appended to the existing adapter. A refresh, or the first result,
		// replaces the adapter and attaches the click and scroll listeners again.
		if (adapter != null && !mIsRefresh) {
			adapter.addList(list);
			adapter.notifyDataSetChanged();
		} else {
			// Binding fresh data ends the refresh, which lets filter taps and load-more through
			// again.
			isRefresh = false;
			adapter = new ListAdapter(context, list);
			listView.setAdapter(adapter);
			// Row 2 keeps the pinned bar in place if it was showing.
			if (!isTop) {
				listView.setSelection(0);
			} else {
				listView.setSelection(2);
			}
			refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
					// Rows at positions 0 to 2 are not news items, so position 3 maps to item 0
					// and position size + 2 to the last item.
					if (position > 2 && position <= adapter.getList().size() + 2) {
						Map<String, Object> map = adapter.getList().get(position - 1 - 2);
						if(CommonManager.isNotEmpty(map)){
							String type = (String) map.get("type");
							String detail_show_type = (String) map.get("detail_show_type");
							String weibo_type = (String) map.get("weibo_type");
							String read = (String) map.get("read");
							String id = (String) map.get("id");
							String high_light = (String) map.get("high_light");
							
							intentBundle.putString("type", type);
							intentBundle.putString("detail_show_type", detail_show_type);
							intentBundle.putString("weibo_type", weibo_type);
							intentBundle.putString("read", read);
							intentBundle.putString("id", id);
							intentBundle.putString("high_light", high_light);
							intentBundle.putString("keyword", keyword);
							startActivity(DetailActivity.class);
						}
					}
				}
			});
			refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {    
				@Override    
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {    
					// Once row 2 or later is the first visible row, the header copy of the bar has
					// scrolled away, so the pinned copy is shown.
					if(firstVisibleItem >= 2){ 
						isTop=true;
						initVisble(R.id.select_layout_full, TAG.VISIBLE);
	         		}else{ 
	         			isTop=false;
	         			initVisble(R.id.select_layout_full, TAG.GONE);
	         		}
					// Example: with getCount() 20 and 8 visible rows, the next page is requested
					// once firstVisibleItem passes 20 - 8 + 1 + 2 = 15, provided no refresh is
					// running, more pages remain and adding is enabled.
					if(adapter!=null && !isRefresh && page<=maxpage && adapter.getAdd() && firstVisibleItem>(adapter.getCount()-visibleItemCount+1+2) && !isEnd){  
						page++;
						// Blocks further page requests from later scroll events until endNetData
						// enables adding again.
						adapter.setAdd(false);
						isConnect=true;
						initNetData();
					}
				}   
				@Override   
				public void onScrollStateChanged(AbsListView view, int scrollState) {   
				}   
			});
		}
		// Only the first, unconnected load reaches this with isConnect false, so it is followed by
		// a connected reload through listToTop.
		if (!isConnect) {
			timeHandler.post(listToTop);
		}
	}

	/**
	 * Ends a load: adding is enabled again, the loading footer is added back when more pages
	 * remain or removed at the last page, and the pull indicator is reset.
	 */
	private void endNetData() {
		if (adapter != null) {
			adapter.setAdd(true);
		}
		if (listView != null) {
			// The footer is recreated here because an earlier last page may have removed it and
			// set it to null.
			if(!isEnd&&footerView == null){
				footerView = (LayoutInflater.from(context)).inflate(R.layout.footer, null);
				footerTitle = (TextView) footerView.findViewById(R.id.footer_title);
				jumpingBeans2 = JumpingBeans.with(footerTitle).appendJumpingDots().build();
				listView.addFooterView(footerView);
			}
			if(isEnd&&adapter != null){
				if(footerView != null){
					listView.removeFooterView(footerView);
					footerView=null;
					jumpingBeans2.stopJumping();
				}
			}	
		}
		pullToRefreshComplete();
	}

	public Runnable initToRefresh = new Runnable() {
		public void run() {
			initToRefresh();
			timeHandler.removeCallbacksAndMessages(initToRefresh);
		}
	};
	public Runnable pullToRefresh = new Runnable() {
		public void run() {
			pullToRefresh();
			timeHandler.removeCallbacksAndMessages(pullToRefresh);
		}
	};

	/**
	 * Same reset and reload as pullToRefresh, but without moving the pull-to-refresh view or
	 * updating its time label.
	 */
	private void initToRefresh() {
		priority = 2;
		isConnect = true;
		isRefresh = true;
		isEnd = true;
		page = 1;
		maxpage = 1;
		initNetData();
	}

	private void pullToRefresh() {
		if (refreshListView != null) {
			refreshListView.smoothScrollTo();
			// The last-updated label shows the current date and time, with abbreviated names.
			String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),  DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
			refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			priority = 2;
			isConnect = true;
			isRefresh = true;
			isEnd = true;
			page = 1;
			maxpage = 1;
			initNetData();
		}
	}

	private void pullToRefreshComplete() {
		if (refreshListView != null) {
			refreshListView.onRefreshComplete();
			refreshListView.smoothScrollBack();
		}
	}
	/**
	 * Marks each row for the radio-style list layout ("6") and uses its text as the radio label;
	 * this changes the maps in place and returns null for an empty list.
	 */
	private List<Map<String, Object>> cleanPlanConditionData1(List<Map<String, Object>> lists) {
		if (CommonManager.isNotEmpty(lists)) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < lists.size(); i++) {
				map = lists.get(i);
				if (CommonManager.isNotEmpty(map)) {
					map.put("radio", map.get("text"));
					map.put("list_show_type", "6");
					lists.set(i, map);
				}
			}
			map = null;
			return lists;
		} else {
			// An empty list becomes null, so the later set call binds a null list.
			lists=null;
		}
		return lists;
	}
	private List<Map<String, Object>> cleanPlanConditionData2(List<Map<String, Object>> lists) {
		if (CommonManager.isNotEmpty(lists)) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < lists.size(); i++) {
				map = lists.get(i);
				if (CommonManager.isNotEmpty(map)) {
					map.put("radio", map.get("text"));
					map.put("list_show_type", "6");
					lists.set(i, map);
				}
			}
			map = null;
			return lists;
		} else {
			lists=null;
		}
		return lists;
	}
	private List<Map<String, Object>> cleanPlanConditionData3(List<Map<String, Object>> lists) {
		if (CommonManager.isNotEmpty(lists)) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < lists.size(); i++) {
				map = lists.get(i);
				if (CommonManager.isNotEmpty(map)) {
					map.put("radio", map.get("text"));
					map.put("list_show_type", "6");
					lists.set(i, map);
				}
			}
			map = null;
			return lists;
		} else {
			lists=null;
		}
		return lists;
	}
	/**
	 * The first call builds the adapter and click handler, then selects the committed index1.
	 * Later calls only swap the list and keep the current selection marks in the rows.
	 */
	public void setPlanConditionData1(boolean mIsRefresh, List<Map<String, Object>> list) {
		if (planConditionAdapter1 != null && !mIsRefresh) {
			planConditionAdapter1.setList(list);
			planConditionAdapter1.notifyDataSetChanged();
		} else {
			// This also clears the activity's isRefresh flag, not just the local state of this
			// list.
			isRefresh=false;
			planConditionAdapter1 = new ListAdapter(context, list);
			planConditionListView1.setAdapter(planConditionAdapter1);
			planConditionListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Rejects positions outside the adapter's list before they are used as indexes
					// into list1.
					if (position > -1 && position <= planConditionAdapter1.getList().size() - 1) {
						setCheck1(position);
					}
	            }
	        });
			setCheck1(index1);
		}
	}
	public void setPlanConditionData2(boolean mIsRefresh, List<Map<String, Object>> list) {
		if (planConditionAdapter2 != null && !mIsRefresh) {
			planConditionAdapter2.setList(list);
			planConditionAdapter2.notifyDataSetChanged();
		} else {
			isRefresh=false;
			planConditionAdapter2 = new ListAdapter(context, list);
			planConditionListView2.setAdapter(planConditionAdapter2);
			planConditionListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					if (position > -1 && position <= planConditionAdapter2.getList().size() - 1) {
						setCheck2(position);
					}
	            }
	        });
			setCheck2(index2);
		}
	}
	public void setPlanConditionData3(boolean mIsRefresh, List<Map<String, Object>> list) {
		if (planConditionAdapter3 != null && !mIsRefresh) {
			planConditionAdapter3.setList(list);
			planConditionAdapter3.notifyDataSetChanged();
		} else {
			isRefresh=false;
			planConditionAdapter3 = new ListAdapter(context, list);
			planConditionListView3.setAdapter(planConditionAdapter3);
			planConditionListView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					if (position > -1 && position <= planConditionAdapter3.getList().size() - 1) {
						setCheck3(position);
					}
	            }
	        });
			setCheck3(index3);
		}
	}
	/**
	 * Panel 4 uses radio buttons, not an adapter, so only the bar label is refreshed from the
	 * committed index.
	 */
	public void setPlanConditionData4(boolean mIsRefresh, List<Map<String, Object>> list) {
		setCheck4(index4);
	}
	public void setPlanConditionData5(boolean mIsRefresh, List<Map<String, Object>> list) {
		setCheck5(index5);
	}
	
	/**
	 * Marks only row index as checked and the others as unchecked. It then stores that row's
	 * value1 as the date parameter and shows its short text in both bars.
	 */
	private void setCheck1(int index) {
		if (planConditionAdapter1 != null) {
			List<Map<String, Object>> list = planConditionAdapter1.getList();
			if (CommonManager.isNotEmpty(list)) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < list.size(); i++) {
					map = list.get(i);
					if (i == index) {
						map.put("check", "1");
					} else {
						map.put("check", "0");
					}
					list.set(i, map);
				}
				planConditionAdapter1.setList(list);
				planConditionAdapter1.notifyDataSetChanged();
				map = null;
				// With index -1 no row is checked and date keeps its earlier value; only the
				// labels change to the prompt.
				if (index != -1) {
					date = list1.get(index).get("value1") + "";
					setText(R.id.text1, (String) list1.get(index).get("short_text"));
					setText(R.id.sentiment_news_header_text1, (String) list1.get(index).get("short_text"));
				} else {
					setText(R.id.text1, "请选择");
					setText(R.id.sentiment_news_header_text1, "请选择");
				}
				// The reload is scheduled only when the panel is open, which means the user picked
				// a row. The call from setPlanConditionData1 at start-up just marks the row.
				if (show1) {
					Off(1);
					timeHandler.post(listToTop);
				}
			}
		}
	}
	private void setCheck2(int index) {
		if (planConditionAdapter2 != null) {
			List<Map<String, Object>> list = planConditionAdapter2.getList();
			if (CommonManager.isNotEmpty(list)) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < list.size(); i++) {
					map = list.get(i);
					if (i == index) {
						map.put("check", "1");
					} else {
						map.put("check", "0");
					}
					list.set(i, map);
				}
				planConditionAdapter2.setList(list);
				planConditionAdapter2.notifyDataSetChanged();
				map = null;
				if (index != -1) {
					origin = list2.get(index).get("value1") + "";
					setText(R.id.text2, (String) list2.get(index).get("short_text"));
					setText(R.id.sentiment_news_header_text2, (String) list2.get(index).get("short_text"));
				} else {
					setText(R.id.text2, "请选择");
					setText(R.id.sentiment_news_header_text2, "请选择");
				}
				if (show2) {
					Off(2);
					timeHandler.post(listToTop);
				}
			}
		}
	}
	
	private void setCheck3(int index) {
		if (planConditionAdapter3 != null) {
			List<Map<String, Object>> list = planConditionAdapter3.getList();
			if (CommonManager.isNotEmpty(list)) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < list.size(); i++) {
					map = list.get(i);
					if (i == index) {
						map.put("check", "1");
					} else {
						map.put("check", "0");
					}
					list.set(i, map);
				}
				planConditionAdapter3.setList(list);
				planConditionAdapter3.notifyDataSetChanged();
				map = null;
				if (index != -1) {
					order = list3.get(index).get("value1") + "";
					sort = list3.get(index).get("value2") + "";
					// The start-up call from setPlanConditionData3 shows a fixed label; every
					// later pick shows the row's short text.
					if (first_show) {
						setText(R.id.text3, "排序");
						setText(R.id.sentiment_news_header_text3, "排序");
						first_show = false;
					} else {
						setText(R.id.text3, (String) list3.get(index).get("short_text"));
						setText(R.id.sentiment_news_header_text3, (String) list3.get(index).get("short_text"));
					}
				} else {
					setText(R.id.text3, "请选择");
					setText(R.id.sentiment_news_header_text3, "请选择");
				}
				if (show3) {
					Off(3);
					timeHandler.post(listToTop);
				}
			}
		}
	}

	
	/**
	 * Cleans one or all filter lists in the background, then binds them on the main thread; the
	 * type field chooses which ones.
	 */
	private class ResolutionPlanConditionDataTask extends AsyncTask<Integer, Integer, String> {
		private int type;
		private boolean isRefresh;

		public ResolutionPlanConditionDataTask(int type) {
			this.type = type;
			// Always false, so after the first binding a rerun only gives the existing adapter a
			// new list.
			this.isRefresh = false;
		}

		protected String doInBackground(Integer... param) {
			switch(type){
				// Type 0 is the start-up pass; the cleanup methods add keys in place, so running
				// them again on the same rows only adds the same values once more.
				case 0:
					list1 = cleanPlanConditionData1(list1);
					list2 = cleanPlanConditionData2(list2);
					list3 = cleanPlanConditionData3(list3);
					break;
				case 1:
					list1 = cleanPlanConditionData1(list1);
					break;
				case 2:
					list2 = cleanPlanConditionData2(list2);
					break;
				case 3:
					list3 = cleanPlanConditionData3(list3);
					break;
			}
			return null;
		}

		protected void onPostExecute(String param) {
			switch(type){
				case 0:
					setPlanConditionData1(isRefresh, list1);
					setPlanConditionData2(isRefresh, list2);
					setPlanConditionData3(isRefresh, list3);
				
					setPlanConditionData4(isRefresh, list4);
					setPlanConditionData5(isRefresh, list5);
					// The first news load starts only after every filter is bound, so the request
					// uses the committed filter values.
					initNetData();
					break;
				case 1:
					setPlanConditionData1(isRefresh, list1);
					break;
				case 2:
					setPlanConditionData2(isRefresh, list2);
					break;
				case 3:
					setPlanConditionData3(isRefresh, list3);
					break;
				case 4:
					setPlanConditionData4(isRefresh, list4);
					break;
				case 5:
					setPlanConditionData5(isRefresh, list5);
					break;
			}
		}
	}
	
	/**
	 * Prepares one page of news off the main thread, then binds it and updates the paging state.
	 */
	private class ResolutionDataTask extends AsyncTask<Integer, Integer, String> {
		private List<Map<String, Object>> list;
		private List<Map<String, Object>> listGroup;
		private boolean isRefresh;

		public ResolutionDataTask(boolean isRefresh, List<Map<String, Object>> list, List<Map<String, Object>> listGroup) {
			this.isRefresh = isRefresh;
			this.list = list;
			this.listGroup = listGroup;
		}

		protected String doInBackground(Integer... param) {
			// cleanData needs the current adapter rows to drop duplicates, and composeData adds
			// counts to the origin labels in list2.
			list = cleanData(isRefresh, list);
			composeData(listGroup);
			return null;
		}

		protected void onPostExecute(String param) {
			setData(isRefresh, list);
			// Example: page 3 with maxpage 3, or an empty result, ends paging; page 2 of 3 with
			// rows keeps the footer.
			if (page >= maxpage || !CommonManager.isNotEmpty(list)) {
				isEnd = true;
			} else {
				isEnd = false;
			}
			endNetData();
			// Type 2 binds list2 again so that the origin panel shows the counts composeData
			// added.
			ResolutionPlanConditionDataTask resolutionPlanConditionDataTask = new ResolutionPlanConditionDataTask(2);
			resolutionPlanConditionDataTask.execute();
		}
	}
}
