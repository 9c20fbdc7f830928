/*
 * Shows one plate's keywords as a paged pull-to-refresh list. Loading runs in two stages. The
 * group request is processed by ResolutionTypeDataTask, which marks and saves the selected group
 * and syncs entry 4 of the shared group list. When asked, that task then starts the keyword
 * request for the selected group. Keyword pages are reshaped off the main thread, then setData
 * either replaces the adapter (first load or refresh) or appends the rows (load more), and
 * endNetData updates the footer and clears the refresh indicator. Listeners, network callbacks and
 * tasks share page, maxpage, isRefresh, isEnd and isConnect, and pullToRefresh resets them.
 */
package com.jaltero.yq.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.wj.manager.CommonManager;
import com.wj.manager.NetManager;
import com.wj.manager.UserManager;
import com.jaltero.yq.R;
import com.jaltero.yq.activity.MainActivity;
import com.jaltero.yq.activity.SentimentNewsActivity;
import com.jaltero.yq.adapter.ListAdapter;
import com.jaltero.yq.unit.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.frakbot.jumpingbeans.JumpingBeans;

/**
 * 舆情
 *
 */
public class SentimentFragment extends PrivateFragment {
	/**
	 * Null until the first keyword result arrives; cleanData, setData, the scroll listener and
	 * endNetData treat null as nothing shown yet.
	 */
	private ListAdapter adapter;
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private JumpingBeans jumpingBeans1;
	private JumpingBeans jumpingBeans2;
	/**
	 * Passed to NetManager with each request: 0 for the first load and group-only loads, 2 after a
	 * pull-to-refresh.
	 */
	private int priority;
	/**
	 * Each ResolutionTypeDataTask copies this flag when it is built; when the flag is true, the
	 * task requests the keyword list after it has processed the groups.
	 */
	private boolean isTypeConnect;//是否从新获取类型数据
	private String group_id;//当前查看类型ID
	private String group_name;//当前查看类型名称
	private String plate_id;
	/**
	 * Tag of the latest keyword request, set to group_id just before sending; the reply callback
	 * drops results whose tag no longer matches, for example after the group changed while a page
	 * was loading.
	 */
	private String loadConditionCode;
	/**
	 * False only until the first automatic or user-driven reload; a failure while it is false
	 * posts listToTop, which starts one refresh that sets it true, so repeated failures do not
	 * loop.
	 */
	private boolean isConnect;
	/**
	 * True from pullToRefresh until setData installs the new adapter; while it is true, the scroll
	 * listener does not load more pages.
	 */
	private boolean isRefresh;
	/**
	 * True once page has reached maxpage; it stops load-more and makes endNetData remove the
	 * footer.
	 */
	private boolean isEnd;
	private TextView footerTitle;//底部加载提示文字
	private View footerView;
	/**
	 * Key under which the marked group list is stored in MainActivity.groupLists.
	 */
	private int position;
	/**
	 * 1-based keyword page; the scroll listener raises it, and it is lowered again when that
	 * page's request fails or its reply is dropped.
	 */
	private int page;
	private int pagesize;
	private int maxpage;//最大页
	/**
	 * Set once a group result has been processed; pullToTypeRefresh does nothing before that.
	 */
	private boolean isComplete;
	
	/**
	 * 初始化
	 * @param intentBundle
	 * @return
	 */
	public static SentimentFragment init(Bundle intentBundle) { 
		SentimentFragment fragment = new SentimentFragment();
		Bundle args = new Bundle();
		// Copies the caller's mappings into a fresh bundle, so values put into the caller's bundle
		// later do not reach the fragment.
		args.putAll(intentBundle);
        fragment.setArguments(args);
        return fragment; 
    } 
	
	@Override
	public View onCreate(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(inflater, container, savedInstanceState);
		parent =  inflater.inflate(R.layout.refresh_list_fragment, container, false);
		// The list view and footer must exist before the group request starts, because its
		// callbacks end in setData and endNetData.
		initContent();
		initTypeNetData();
		return parent;
	} 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks keep the current group.
		if(resultCode==MainActivity.RESULT_OK){
			// False so the task only reprocesses the groups passed back and requests no keywords
			// itself; the reload comes from listToTop, which after a second delay runs
			// pullToRefresh.
			isTypeConnect=false;
			intentBundle=data.getExtras();
			group_id=intentBundle.getString("group_id");
			List<Map<String,Object>> groups=(List<Map<String, Object>>) intentBundle.getSerializable("serial_list");
			ResolutionTypeDataTask rdt=new ResolutionTypeDataTask(isTypeConnect,groups);
			rdt.execute();
			timeHandler.postDelayed(listToTop, Constants.DELAYTIME);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(footerTitle!=null){
			// Stops the old animation before building a new one on the same footer text, which
			// restarts the dots after a pause.
			jumpingBeans2.stopJumping();
			jumpingBeans2 = JumpingBeans.with(footerTitle).appendJumpingDots().build();
		}
	} 
	
	@Override
	public void onPause() {
		super.onPause();
		jumpingBeans1.stopJumping();
		jumpingBeans2.stopJumping();
	}
	
	@Override
	public void getIntentData() {
		super.getIntentData();
		// Read from the intent bundle and later used as this fragment's key in
		// MainActivity.groupLists.
		position=intentBundle.getInt("position");
	}

	@Override
	public void initLoading() {
		super.initLoading();
		priority=0;
		isTypeConnect=true;
		isConnect=false;
		isRefresh=false;
		isEnd=true;
		isComplete=false;
		page=1;
		pagesize = 5;
		plate_id = "1003";
		// Restores the last group saved for this user and plate; setCheck marks it once the groups
		// arrive.
		group_id=UserManager.getGroupId(UserManager.getEncode(),plate_id);
	}
	
	private void initContent() {
		//获取refreshListView控件
		refreshListView = (PullToRefreshListView) parent.findViewById(R.id.list);	
		jumpingBeans1 = refreshListView.getLoadingLayoutProxy().getJumpingBeans();
		listView = refreshListView.getRefreshableView();	
		// The footer is added here only once; endNetData removes it and sets footerView to null on
		// the last page, and builds a new one if more pages appear later.
		if(listView!=null&&footerView==null){
			footerView = LayoutInflater.from(context)
					.inflate(R.layout.footer, null);
			footerTitle = (TextView) footerView.findViewById(R.id.footer_title);
			jumpingBeans2 = JumpingBeans.with(footerTitle).appendJumpingDots().build();
			listView.addFooterView(footerView);
		}
		
		//设置刷新
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				pullToRefresh();
			}
		});
	}
	
	private void initTypeNetData(){
		String suffix="";
		// Without the base data no request is sent, and only the refresh indicator is cleared.
		if(!CommonManager.loadBase()){
			pullToRefreshComplete();
		}else{
			String url=Constants.HTTP_URL+"auth/group/userGroup.xhtml?";
			String[][] param={
					{"version",Constants.VERSION},
					{"platform",Constants.PLATFORM},
					{"softType",Constants.SOFT_TYPE},
					{"channel",Constants.N_CHANNEL},
					{"format","xml"},
					{"deviceId",CommonManager.getDeviceId()},
					{"key",Constants.KEY},
					{"productId",Constants.PRODUCT_ID},
					{"serialId",CommonManager.getSerialId()},
					{"userEncode",UserManager.getEncode()},
					{"plateId",plate_id},
					};
			String [] nodeName={"data","groupList"};
			loadTypeNetData(url,suffix, param,nodeName);
		}
	}
	
	private void loadTypeNetData(String url,String suffix,final String[][] param,final String[] nodeName){
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode,
					String conditionCode, List<List<Map<String, Object>>> lists) {

				// A usable reply has a header map as the first row of the first list, with code
				// "0000"; the groups come in the second list, and a reply without a second list
				// passes an empty list to the task.
				if(CommonManager.isNotEmpty(lists)){
					List<Map<String, Object>> list=lists.get(0);
					if(CommonManager.isNotEmpty(list)){
						Map<String, Object> map=list.get(0);
						if(CommonManager.isNotEmpty(map)){
							CommonManager.saveHttpResult(conditionCode);
							List<Map<String,Object>> list1=new ArrayList<Map<String,Object>>();
							String code=(String) map.get("code");
							if(CommonManager.compare(code,"0000")){
								if(CommonManager.isNotEmpty((String) map.get("maxpage"))){
									maxpage=CommonManager.toInt(map.get("maxpage"));
								}
								if(lists.size()>=2){
									list1=lists.get(1);
								}
								ResolutionTypeDataTask rdt=new ResolutionTypeDataTask(isTypeConnect,list1);
								rdt.execute();
								return;
							}
						}
					}
				}
				
				//请求失败
				pullToRefreshComplete();
				if(!isConnect){
					timeHandler.post(listToTop);
				}
			}
		}, 0, priority, isConnect, isRefresh, url, suffix, param,nodeName,"");
	}
	
	/**
	 * Adds, in place, the keys the list adapter reads: id from groupId, radio from groupName when
	 * that name is non-empty, and display type 6. Returns the same list object, or null when the
	 * list is empty.
	 */
	private List<Map<String, Object>> cleanTypeData(List<Map<String, Object>> list){
		List<Map<String,Object>> newList=null;
		if(CommonManager.isNotEmpty(list)){
			for(int i=0;i<list.size();i++){
				Map<String, Object> map=list.get(i);
				if(CommonManager.isNotEmpty(map)){
					map.put("id",map.get("groupId"));
					if(CommonManager.isNotEmpty((String)map.get("groupName"))){
					map.put("radio",map.get("groupName"));
					}
					//显示样式
					map.put("list_show_type","6");
					list.set(i, map);
				}
			}
			newList=list;
		}
		return newList;
	}
	
	/**
	 * Sets check "1" on the group whose id equals mId, or on the first group when mId is empty or
	 * matches none, and copies that group's id and name into group_id and group_name before saving
	 * both for this user and plate. Example: with ids "0","12","30" and mId "30", the third group
	 * is checked; with mId "99" nothing matches, so the first is checked and group_id becomes "0".
	 */
	private List<Map<String, Object>> setCheck(List<Map<String, Object>> list,String mId){
		List<Map<String,Object>> newList=null;
		if(CommonManager.isNotEmpty(list)){
			boolean has=false;
			for(int i=0;i<list.size();i++){
				Map<String, Object> map=list.get(i);
				if(CommonManager.isNotEmpty(map)){
					
					if(CommonManager.isNotEmpty(mId)){
						if(!mId.equals(map.get("id"))){
							map.put("check", "0");
						}else{
							has = true;
							group_id=(String)map.get("id");
							group_name=(String)map.get("radio");
							map.put("check", "1");
						}
					}else{
						if(i==0){
							has = true;
							group_id=(String)map.get("id");
							group_name=(String)map.get("radio");
							map.put("check", "1");
						}else{
							map.put("check", "0");
						}
					}
					list.set(i, map);
				}
			}
			
			if(!has){
				Map<String, Object> first=list.get(0);
				if(CommonManager.isNotEmpty(first)){
					group_id=(String)first.get("id");
					group_name=(String)first.get("radio");
					first.put("check", "1");
					list.set(0, first);
				}
			}
			//持久化  保存当前分组
			UserManager.setGroupId(UserManager.getEncode(), plate_id, group_id);
			UserManager.setGroupName(UserManager.getEncode(), plate_id, group_name);
			newList=list;
		}
		return newList;
	}
	
	private void initNetData(){
		String suffix="";
		if(!CommonManager.loadBase()){
			pullToRefreshComplete();
		}else{
			String url="";
			// A group_id of "0" selects the request for all of the plate's keywords; any other id
			// lists that group's keywords.
			if(!CommonManager.compare(group_id,"0")){
				//具体分组
				url=Constants.HTTP_URL+"auth/keyword/keyGroupListCount.xhtml?";
				String[][] param={
						{"version",Constants.VERSION},
						{"platform",Constants.PLATFORM},
						{"softType",Constants.SOFT_TYPE},
						{"channel",Constants.N_CHANNEL},
						{"format","xml"},
						{"deviceId",CommonManager.getDeviceId()},
						{"key",Constants.KEY},
						{"productId",Constants.PRODUCT_ID},
						{"serialId",CommonManager.getSerialId()},
						{"userEncode",UserManager.getEncode()},
						{"groupId",group_id},
						{"page",page+""},
						{"pagesize",pagesize+""},
						};
				String[] nodeName={"data","keywordList"};
				// Tags the request with the group it was sent for, so a late reply belonging to
				// another group is dropped.
				loadConditionCode=group_id;
				loadNetData(url,suffix, param,nodeName);
			}else{
				//全部
				url=Constants.HTTP_URL+"auth/keyword/all/listKeywordCount.xhtml?";
				String[][] param={
						{"version",Constants.VERSION},
						{"platform",Constants.PLATFORM},
						{"softType",Constants.SOFT_TYPE},
						{"channel",Constants.N_CHANNEL},
						{"format","xml"},
						{"deviceId",CommonManager.getDeviceId()},
						{"key",Constants.KEY},
						{"productId",Constants.PRODUCT_ID},
						{"serialId",CommonManager.getSerialId()},
						{"userEncode",UserManager.getEncode()},
						{"plateId",plate_id},
						{"page",page+""},
						{"pagesize",pagesize+""},
						};
				String[] nodeName={"data","keywordList"};
				loadConditionCode=group_id;
				loadNetData(url,suffix, param,nodeName);
			}
		}
	}

	private void loadNetData(String url,String suffix,final String[][] param,final String[] nodeName){
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String mLoadConditionCode,
					String conditionCode, List<List<Map<String, Object>>> lists) {

				// Compares the current request tag with the tag this reply carries; a mismatch
				// means group_id changed while the request was in flight.
				if(CommonManager.compare(loadConditionCode, mLoadConditionCode)){
					List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
					if(CommonManager.isNotEmpty(lists)){
						list=lists.get(0);
						if(CommonManager.isNotEmpty(list)){
							Map<String, Object> map=list.get(0);
							if(CommonManager.isNotEmpty(map)){
								CommonManager.saveHttpResult(conditionCode);
								list=new ArrayList<Map<String, Object>>();
								String code=(String) map.get("code");
								if(CommonManager.compare(code,"0000")){
									if(CommonManager.isNotEmpty((String) map.get("maxpage"))){
										maxpage=CommonManager.toInt(map.get("maxpage"));
									}
									if(lists.size()>=2){
										list=lists.get(1);
										// The callback's isRefresh decides whether the rows
										// replace what is shown; isCompose is true, so cleanData
										// keeps every row without checking against rows already
										// shown.
										ResolutionDataTask rdt=new ResolutionDataTask(isRefresh,true,list);
										rdt.execute();
										return;
									}
								}
							}
						}
					}
					
					// An empty or failed result still goes through the task, so onPostExecute runs
					// setData and endNetData and the refresh indicator is cleared. A failed refresh
					// keeps the rows already shown.
					ResolutionDataTask rdt=new ResolutionDataTask(isRefresh&&adapter==null,true,list);
					rdt.execute();
					
					// Undoes the page++ done by the scroll listener, so the next scroll asks for
					// the same page again.
					if(!isRefresh){
						page--;
					}
					//请求失败
					if(!isConnect){
						timeHandler.post(listToTop);
					}
				}else{
					// A stale reply leaves the list untouched: the page counter is rolled back and
					// load-more is re-armed through endNetData.
					if(!isRefresh){
						page--;
					}
					endNetData();
				}
			}
		}, 0, priority, isConnect, isRefresh, url, suffix, param,nodeName,loadConditionCode);
	}
	
	/**
	 * 处理数据ASNY
	 */
	private class ResolutionDataTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Constructor arguments kept for onPostExecute; doInBackground replaces list with its
		 * cleaned form.
		 */
		private boolean isRefresh,isCompose;
		private List<Map<String,Object>> list;  
		
		public ResolutionDataTask(boolean mIsRefresh,boolean isCompose,List<Map<String,Object>> mList) {
			isRefresh=mIsRefresh;
			this.isCompose=isCompose;
			list=mList;
		}
		@Override
		protected String doInBackground(Integer... params) {
			list=cleanData(isRefresh,isCompose,list);
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			setData(isRefresh,isCompose,list);
			// Example: page 2 with maxpage 3 leaves isEnd false, so scrolling can load page 3; at
			// page 3, isEnd becomes true.
			if(page<maxpage){
				isEnd=false;
			}else{
				isEnd=true;
			}
			endNetData();
		}		
	}
	
	/**
	 * 根据接口数据  组织前台显示数据
	 * @param list
	 * @return
	 */
	private List<Map<String,Object>> cleanData(boolean mIsRefresh,boolean isCompose,List<Map<String,Object>> list){
		List<Map<String,Object>> newList=null;
		// Null or empty input returns null, and setData passes that on to the adapter.
		if(CommonManager.isNotEmpty(list)){
			
			//刷新页面时  已显示在界面上的数据  不再显示
			newList=new ArrayList<Map<String,Object>>();
			for(int i=0;i<list.size();i++){
				Map<String,Object> map=list.get(i);
				// Rows are kept unchanged on first load, on refresh or when isCompose is set; only
				// a load-more without isCompose drops rows whose id already appears in the
				// adapter.
				if(adapter==null||mIsRefresh||isCompose){
					//第一次加载或下拉刷新
					newList.add(map);
				}else{
					if(CommonManager.isNotEmpty(map)){
						String key="id";
						String mapValue="";
						String tempValue="";
						boolean isEmpty=true;
						if(CommonManager.isNotEmpty((String) map.get(key))){
							mapValue=(String) map.get(key);
						}
						List<Map<String,Object>> viewList=adapter.getList();
						if(CommonManager.isNotEmpty(viewList)){
							//上拉加载更多
							for(int j=0;j<viewList.size();j++){
								Map<String,Object> tempM=viewList.get(j);
								if(CommonManager.isNotEmpty((String) tempM.get(key))){
									tempValue=(String) tempM.get(key);
								}
								if(CommonManager.compare(mapValue, tempValue)){
									//已显示在界面上 不再显示
									isEmpty=false;
									break;
								}
							}
							
							if(isEmpty){
								newList.add(map);
							}
						}else{
							newList.add(map);
						}
					}else{
						newList.add(map);
					}
				}
			}
			
			// Copies server fields to the keys the list adapter reads and sets display type 13;
			// the original keys stay in each map.
			if(CommonManager.isNotEmpty(newList)){
				for(int i=0;i<newList.size();i++){
					Map<String, Object> map=newList.get(i);
					if(CommonManager.isNotEmpty(map)){
						map.put("colorNumber", map.get("kwBackground"));
						map.put("keyword_id", map.get("id"));
						map.put("title", map.get("name"));
						map.put("num", map.get("dayTotalStat"));
						map.put("num_str", map.get("dayTotalStatString"));
						map.put("num_str2", map.get("dayNegativeDataString"));
						map.put("num_str3", map.get("percentageDate"));
						//显示样式
						map.put("list_show_type","13");
						newList.set(i, map);
					}
				}
			}
		}
		return newList;
	}
	
	/**
	 * 将数据显示在界面上
	 * @param mIsRefresh
	 * @param isCompose
	 * @param list
	 */
	public void setData(boolean mIsRefresh,boolean isCompose,List<Map<String,Object>> list){
		// On first load or refresh, a new adapter replaces the list and the click and scroll
		// listeners are attached again; otherwise the rows are appended to the existing adapter.
		if(adapter==null||mIsRefresh){
			//下拉刷新或第一次加载
			isRefresh=false;
			adapter=new ListAdapter(context,list);
			listView.setAdapter(adapter);
			//listview点击事件监听
			refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					//adapter中getList方法获得的是所有类型数据  
					//所以添加头部和脚部view后  position改变  需要手动匹配position
					//如没有添加头部和脚部view  则将y值置为0即可
					int y=0;
					// Valid positions run from 1 to the row count, and the row used is position -
					// 1 - y. Example: with 5 rows and y 0, position 1 opens row 0, while positions
					// 0 and 6 are ignored.
					if(position>0&&position<=adapter.getList().size()+y){
						Map<String,Object> map=adapter.getList().get(position-1-y);
						if(CommonManager.isNotEmpty(map)){
							//color_number标识颜色值颜色号
							String color_number=(String) map.get("colorNumber");
							//header_title标识新闻界面的标题名称（一级页的标题名称）
							String header_title=(String) map.get("title");
							String num=(String) map.get("num");
							String keyword_id=(String) map.get("keyword_id");
							String keyword=(String) map.get("keyword");
							//舆情新闻页
							intentBundle.putString("type", "1");
							intentBundle.putString("color_number", color_number);
							intentBundle.putString("header_title", header_title);
							intentBundle.putString("num", num);
							intentBundle.putString("keyword_id", keyword_id);
							intentBundle.putString("keyword", keyword);
							startActivity(SentimentNewsActivity.class);
						}
					}
		
				}
			});
			refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {	
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					//与上面onItemClick同理   y为头部和脚部view一共个数
					int y=0;
					if(adapter!=null&&!isRefresh&&page<=maxpage){
						// Loads the next page when the last rows come into view. Example: with 10
						// rows and 4 visible, firstVisibleItem must be above 7. setAdd(false)
						// blocks further triggers until endNetData turns it back on.
						if(adapter.getAdd()&&firstVisibleItem > adapter.getCount()-visibleItemCount+1+y&&!isEnd){
							page++;
							adapter.setAdd(false);
							// From now on, a failed load does not post listToTop.
							isConnect=true;
							initNetData();
						}
					}
				}
			});
		}else{
			//如上拉加载更多
			adapter.addList(list);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 结束数据加载（加载完成  或  加载失败）
	 */
	private void endNetData(){
		if(adapter!=null){
			// Re-arms load-more after every result, whether it succeeded, failed or was dropped.
			adapter.setAdd(true);
		}
		if(listView!=null){
			// The footer stays while pages remain; on the last page it is removed and its
			// animation stopped, and it is built again here if a later load finds more pages.
			if(!isEnd&&footerView==null){
				footerView = LayoutInflater.from(context)
					.inflate(R.layout.footer, null);
				footerTitle = (TextView) footerView.findViewById(R.id.footer_title);
				jumpingBeans2 = JumpingBeans.with(footerTitle).appendJumpingDots().build();
				listView.addFooterView(footerView);
			}
			if(isEnd&&adapter!=null&&footerView!=null){
				listView.removeFooterView(footerView);
				footerView = null;
				jumpingBeans2.stopJumping();
			}
		}
		pullToRefreshComplete();
	}
	
	/**
	 * Moves to the first row, then schedules pullToRefresh after DELAYTIME; it is posted after a
	 * group pick and after failed loads on the first load.
	 */
	public Runnable listToTop=new Runnable() {
		@Override
		public void run() {
			if(listView!=null){
				listView.setSelection(0);
			}
			timeHandler.postDelayed(pullToRefresh,Constants.DELAYTIME);
			timeHandler.removeCallbacksAndMessages(listToTop);
		}
	};
	
	/**
	 * Reloads only the groups: with isTypeConnect false, the keyword list is not requested
	 * afterwards. Ignored until the first group result has been handled.
	 */
	public void pullToTypeRefresh(){
		if(isComplete){
			priority=0;
			isTypeConnect=false;
			isConnect=false;
			initTypeNetData();
		}
	}
	/**
	 * 刷新
	 */
	private void pullToRefresh(){
		// Resets paging to page 1 with maxpage 1 and isEnd true, so load-more stays off until a
		// new maxpage arrives. It then requests the groups with isTypeConnect true, so the keyword
		// list reloads after them.
		if(refreshListView!=null){
			refreshListView.smoothScrollTo();
			// Stamps the current date and time as the pull header's last-updated label.
			String label = DateUtils.formatDateTime(context
					.getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			priority=2;
			isTypeConnect=true;
			isConnect=true;
			isRefresh=true;
			isEnd=true;
			page=1;
			maxpage=1;
			initTypeNetData();
		}
	}
	
	/**
	 * Posted by listToTop, so the refresh starts after the list has moved to the top.
	 */
	public Runnable pullToRefresh=new Runnable() {
		@Override
		public void run() {
			pullToRefresh();
			timeHandler.removeCallbacksAndMessages(pullToRefresh);
		}
	};
	
	/**
	 * 下拉刷新完成
	 */
	private void pullToRefreshComplete(){
		// Does nothing before initContent has found the list view.
		if(refreshListView!=null){
			refreshListView.onRefreshComplete();
			refreshListView.smoothScrollBack();
		}
	}
	
	/**
	 * 处理数据ASNY
	 */
	private class ResolutionTypeDataTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Copied when the task is built, so later changes to the fragment's field do not change
		 * whether this task loads keywords.
		 */
		private boolean isTypeConnect;
		private List<Map<String,Object>> list;  
		private boolean flag=false;
		private List<Map<String,Object>> groups;
		public ResolutionTypeDataTask(boolean isTypeConnect,List<Map<String,Object>> mList) {
			this.isTypeConnect=isTypeConnect;
			list=mList;
		}
		@Override
		protected String doInBackground(Integer... params) {
			list=cleanTypeData(list);
			if(CommonManager.isNotEmpty(list)){
				list=setCheck(list, group_id);
				// Stored under this fragment's position in MainActivity's static groupLists.
				MainActivity.groupLists.put(String.valueOf(position), list);
				// Entry 4 of both the saved group list and the plate list is the entry this task
				// keeps in sync.
				int y=4;
				groups= UserManager.getGroupList();
				if(CommonManager.isNotEmpty(groups)){
					Map<String,Object> mapGroup= groups.get(y);
					// With two or more groups, entry 4 gets more "1" and the selected group's name
					// as its title; with fewer, it gets more "0" and the plate entry's title.
					// Example: with groups A and B and B selected, the title becomes B's name.
					if(list.size()>=2){
						if(CommonManager.toInt(mapGroup.get("more"))==0){
							flag=true;
							mapGroup.put("more", "1");
						}
						if(!CommonManager.compare((String)mapGroup.get("title"), group_name)){
							flag=true;
							mapGroup.put("title", group_name);
						}
					}else{
						if(CommonManager.toInt(mapGroup.get("more"))==1){
							flag=true;
							mapGroup.put("more", "0");
						}
						List<Map<String, Object>> plates=UserManager.getPlateList();
						if(CommonManager.isNotEmpty(plates)){
							Map<String,Object> mapPlate= plates.get(y);
							if(!CommonManager.compare((String)mapGroup.get("title"), (String)mapPlate.get("title"))){
								flag=true;
								mapGroup.put("title", mapPlate.get("title"));
							}
						}
					}
					if(!CommonManager.compare((String)mapGroup.get("groupId"), group_id)){
						flag=true;
						mapGroup.put("groupId", group_id);
					}
					// Saved only when a field actually changed, and the same flag gates the UI
					// update in onPostExecute.
					if(flag){
						groups.set(y, mapGroup);
						//持久化
						UserManager.setGroup(groups);
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so MainActivity's adapter and indicator are updated here
			// rather than in doInBackground.
			if(CommonManager.isNotEmpty(groups)&&flag){
				if(MainActivity.adapter!=null){
					MainActivity.adapter.setList(groups);
				}
				if(MainActivity.indicator!=null){
					MainActivity.indicator.notifyDataSetChanged();
				}
			}
			isComplete=true;
			// Keywords are requested only after the first load and a pull-to-refresh; a group pick
			// and pullToTypeRefresh stop here.
			if(isTypeConnect){
				initNetData();
			}
		}		
	}
	
}
