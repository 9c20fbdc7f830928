/*
 * Shows one plate's news as a pull-to-refresh, paged list with an optional top-news header. A load
 * first fetches the plate's groups. ResolutionTypeDataTask cleans them, picks and saves the
 * selected group, and updates MainActivity's shared tab data. When isTypeConnect is set, it then
 * calls initNetData for the articles. That reply goes through ResolutionDataTask into setData,
 * setTopData and endNetData. The fields page, maxpage, isEnd, isRefresh, isConnect and
 * loadConditionCode are shared by the network callbacks, both tasks and the scroll listener, and
 * they hold the paging state.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wj.manager.CommonManager;
import com.wj.manager.NetManager;
import com.wj.manager.UserManager;
import com.jaltero.yq.R;
import com.jaltero.yq.activity.DetailActivity;
import com.jaltero.yq.activity.MainActivity;
import com.jaltero.yq.adapter.ListAdapter;
import com.jaltero.yq.unit.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.frakbot.jumpingbeans.JumpingBeans;

/**
 * The network callbacks, both AsyncTasks, the scroll listener and the posted Runnables all read
 * and write these fields directly; they share no other paging state.
 */
public class NewsFragment extends PrivateFragment {
	
	//全局变量
	private int position;//位置
	/**
	 * Takes 1, 2 or 3 and picks plate_id and the index into the shared group and plate lists; it
	 * defaults to 1 when the bundle has no value.
	 */
	private int type;//种类
	/**
	 * Passed to NetManager as the request priority: initLoading and pullToTypeRefresh set 0, a
	 * pull refresh sets 2.
	 */
	private int priority;
	/**
	 * When true, a finished group parse goes on to load articles; when false, only the group
	 * selection and tab data are updated.
	 */
	private boolean isTypeConnect;
	/**
	 * False for the first load and a group switch; then a failed reply scrolls to the top and
	 * schedules a pull refresh, which sets it true so the retry happens only once.
	 */
	private boolean isConnect;
	/**
	 * True means the next article result replaces the adapter; setData clears it once the new
	 * adapter is built, so later pages append.
	 */
	private boolean isRefresh;//是否刷新  加载性质
	/**
	 * Starts true and is recomputed from page and maxpage after each article parse; it drives the
	 * footer and blocks scroll paging.
	 */
	private boolean isEnd;//是否是整个板块数据的最后一页
	/**
	 * Set once any group parse finishes; pullToTypeRefresh does nothing before that.
	 */
	private boolean isComplete;//列表刷新加载是否完成
	/**
	 * One-based page of the current request; the scroll listener raises it, and a failed or stale
	 * paging reply lowers it again.
	 */
	private int page;
	private int pagesize;
	/**
	 * Taken from the server's maxpage field on successful replies; a pull refresh resets it to 1.
	 */
	private int maxpage;
	
	/**
	 * Plate code chosen from type in initLoading and sent with the group request.
	 */
	private String plate_id;
	/**
	 * Selected group; the value "0" makes initNetData request the plate-wide list instead of one
	 * group's list.
	 */
	private String group_id;
	private String group_name;
	
	/**
	 * group_id at the moment of an article request; a callback carrying a different code is
	 * treated as stale and dropped.
	 */
	private String loadConditionCode;
	
	/**
	 * Footer row with animated dots, shown while more pages exist; endNetData removes it on the
	 * last page and re-creates it when needed.
	 */
	private View footerView;
	/**
	 * Taken from the pull-to-refresh loading layout; jumpingBeans2 animates the footer title.
	 */
	private JumpingBeans jumpingBeans1;
	private JumpingBeans jumpingBeans2;
	private TextView footerTitle;
	
	/**
	 * Exists only while a top-news item is shown; setTopData adds and removes it.
	 */
	private View headerView;
	
	/**
	 * 刷新加载界面
	 */
	private PullToRefreshListView refreshListView;
	
	/**
	 * 刷新加载控件
	 */
	private ListView listView;
	
	/**
	 * 列表适配器
	 */
	private ListAdapter adapter;
	
	/**
	 * 初始化Fragment
	 */
	public static NewsFragment init(Bundle intentBundle) {
		NewsFragment fragment=new NewsFragment();
		Bundle args=new Bundle();
		// putAll copies the caller's entries into a new Bundle, so later puts on the arguments
		// don't touch the caller's Bundle.
		args.putAll(intentBundle);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreate(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		super.onCreate(inflater, container, savedInstanceState);
		
		parent=inflater.inflate(R.layout.refresh_list_fragment, container, false);
		
		//初始化界面
		initContent();
		
		//初始化获取板块网络数据
		initTypeNetData();
		
		return parent;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//跳动动画   一个放到列表里边 一个放在内容里边
		if (footerTitle!=null) {
			jumpingBeans2.stopJumping();
			jumpingBeans2 = JumpingBeans.with(footerTitle).appendJumpingDots().build();
		}
		//刷新列表
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		jumpingBeans1.stopJumping();
		jumpingBeans2.stopJumping();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// The group picker returns the chosen group_id and the group rows; setCheck then marks
		// that id as selected.
		if (resultCode == MainActivity.RESULT_OK) {
			isTypeConnect=false;
			intentBundle = data.getExtras();
			//获取group_id
			group_id=intentBundle.getString("group_id");
			//频道list列表
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> groups=(List<Map<String,Object>>)intentBundle.getSerializable("serial_list");
			
			// isTypeConnect is false here, so the task only updates the selection and tabs; the
			// delayed listToTop then scrolls up and calls pullToRefresh, which loads groups and
			// articles again.
			ResolutionTypeDataTask task=new ResolutionTypeDataTask(isTypeConnect, groups);
			task.execute();
			
			//将频道切换图标切换到频道选项里边
			timeHandler.postDelayed(listToTop, Constants.DELAYTIME);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 获取页面传过来的数据
	 */
	@Override
	public void getIntentData() {
		super.getIntentData();
		
		//获取页面传过来的类型数据
		position=intentBundle.getInt("position");
		// Defaults to 1 when the key is missing.
		type=intentBundle.getInt("type",1);
		
	}
	
	/**
	 * 初始化数据
	 */
	@Override
	public void initLoading() {
		super.initLoading();
		
		//优先级
		priority=0;
		// Initial flags: isRefresh true, so the first result builds the adapter, and isEnd true
		// until the first page reports more pages.
		isTypeConnect=true;
		isConnect=false;
		isRefresh=true;
		isEnd=true;
		isComplete=false;
		page=1;//分页
		pagesize=20;//分页大小
		
		//根据不同类型构造plate_id
		if (type==1) {
			plate_id="1001";
		}else if(type==2){
			plate_id="1004";
		}else if(type==3){
			plate_id="1006";
		}

		//通过plate_id构造group_id 本地存储
		group_id=UserManager.getGroupId(UserManager.getEncode(), plate_id);
	}
	/**
	 * 初始化控件
	 */
	private void initContent() {
		refreshListView=(PullToRefreshListView)parent.findViewById(R.id.list);
		jumpingBeans1 = refreshListView.getLoadingLayoutProxy().getJumpingBeans();
		listView=refreshListView.getRefreshableView();
		// The footer is added only once here; endNetData may remove it and add a new one later.
		if (listView!=null&&footerView==null) {
			footerView = LayoutInflater.from(context).inflate(R.layout.footer, null);
			footerTitle = (TextView) footerView.findViewById(R.id.footer_title);
    		jumpingBeans2 = JumpingBeans.with(footerTitle).appendJumpingDots().build();
			listView.addFooterView(footerView);
		}
		//设置刷新事件   重写方法
 		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
 			@Override
 			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
 				pullToRefresh();
 			}
 		});
	}
	
	//获取板块组网络数据
	private void initTypeNetData() {
		
		String folder="auth/group/userGroup.xhtml?";
		String suffix="";
		
		//判断基础数据是否可用
		if (!CommonManager.loadBase()) {
			pullToRefreshComplete();
		}else {
			String url=Constants.HTTP_URL+folder;
			String params[][] = {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "plateId", plate_id }
					};
			String resultNodes[] = { "data", "groupList" };
			loadTypeNetData(url, suffix, params, resultNodes);
		}
	}
	/**
	 * 获取板块组网络数据  数据回调
	 */
	private void loadTypeNetData(String url, String suffix,String[][] params,String[] resultNodes) {
		NetManager netManager=NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode,String conditionCode, List<List<Map<String, Object>>> lists) {
				// handled records whether a group parse task started; any other outcome closes the
				// refresh indicator.
				boolean handled=false;
				//判断是否为空 
				if (CommonManager.isNotEmpty(lists)) {
					List<Map<String, Object>> list=lists.get(0);
					//判断是否为空
					if (CommonManager.isNotEmpty(list)) {
						Map<String, Object> map=list.get(0);
						//判断是否为空 且是否有code
						if (CommonManager.isNotEmpty(map)) {
							//保存当前请求时间
							CommonManager.saveHttpResult(conditionCode);
							List<Map<String, Object>> list1=new ArrayList<Map<String,Object>>();
							//判断是否为0000  是取值
							if (CommonManager.compare((String)map.get("code"), "0000")) {
								if (CommonManager.isNotEmpty((String)map.get("maxpage"))) {
									maxpage=CommonManager.toInt(map.get("maxpage"));
								}
								if (lists.size()>=2) {
									list1=lists.get(1);
								}
								// Reads the isTypeConnect field at callback time, so a later pull
								// refresh or group switch changes whether articles follow.
								ResolutionTypeDataTask task=new ResolutionTypeDataTask(isTypeConnect, list1);
								task.execute();
								handled=true;
							}
						}
					}
				}
				if (!handled) {
					pullToRefreshComplete();
					//联网不成功时回到顶部
					if (!isConnect) {
						timeHandler.post(listToTop);
					}
				}
			}
		}, 0, priority, isConnect, true, url, suffix, params, resultNodes, "");
	}
	
	//清理板块组数据
	private List<Map<String, Object>> cleanTypeData(List<Map<String, Object>> list) {
		// Rewrites each map in place: groupId goes to id, a non-empty groupName goes to radio, and
		// the row type is marked "6". The same list comes back, or null when it is empty.
		if (CommonManager.isNotEmpty(list)) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map=list.get(i);
				if (CommonManager.isNotEmpty(map)) {
					//将value写入相应的键值中
					map.put("id", map.get("groupId"));
					String data = (String)map.get("groupName");
					if (CommonManager.isNotEmpty(data)) {
						map.put("radio", data);
					}
					map.put("list_show_type", "6");
					list.set(i, map);
				}
			}
			return list;
		}
		return null;
	}
	
	//设置选中项
	private List<Map<String, Object>> setCheck(List<Map<String, Object>> list,String id) {
		// Marks one row with check "1" and the rest "0". With a non-empty id, the matching row is
		// checked; otherwise the first row is. Example: id "12" over ids "10","12" selects row 1;
		// id "99" matches nothing, so row 0 is checked and group_id becomes "10".
		if (CommonManager.isNotEmpty(list)) {
			boolean isCheck=false;
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map=list.get(i);
				if (CommonManager.isNotEmpty(map)) {
					//id是否为空
					if (CommonManager.isNotEmpty(id)) {
						if (!id.equals(map.get("id"))) {
							map.put("check", "0");
						}else {
							isCheck=true;
							// Runs on the task's background thread and writes group_id and
							// group_name directly.
							group_id=(String)map.get("id");
							group_name=(String)map.get("radio");
							map.put("check", "1");
						}
					}else {//将第一个group_id写入进去
						if (i==0) {
							isCheck = true;
							group_id = (String) map.get("id");
							group_name = (String) map.get("radio");
							map.put("check", "1");
						} else {
							map.put("check", "0");
						}
					}
					list.set(i, map);
				}
			}
			if (!isCheck) {
				Map<String, Object> map = list.get(0);
				if (CommonManager.isNotEmpty(map)) {
					group_id = (String) map.get("id");
					group_name = (String) map.get("radio");
					map.put("check", "1");
					list.set(0, map);
				}
			}
			
			// The chosen group is saved per user encode and plate, so initLoading restores it next
			// time.
			UserManager.setGroupId(UserManager.getEncode(), plate_id, group_id);
			UserManager.setGroupName(UserManager.getEncode(), plate_id, group_name);
			
			return list;
		}
		return null;
	}
	
	
	//获取文章列表网络数据
	private void initNetData() {
		
		String folder="auth/news/list.xhtml?";
		String suffix="";
		
		//判断基础数据是否可用
		if (!CommonManager.loadBase()) {
			pullToRefreshComplete();
		}else {
			String url="";
			String[][] params=null;
			String[] nodeName=null;
			//按组获取文章列表
			if (!CommonManager.compare(group_id, "0")) {
				url=Constants.HTTP_URL+folder;
				params=new String[][]{
						{ "version", Constants.VERSION },
						{ "platform", Constants.PLATFORM },
						{ "softType", Constants.SOFT_TYPE },
						{ "channel", Constants.N_CHANNEL },
						{ "format", "xml" },
						{ "deviceId", CommonManager.getDeviceId() },
						{ "key", Constants.KEY },
						{ "productId", Constants.PRODUCT_ID },
						{ "serialId", CommonManager.getSerialId() },
						{ "userEncode", UserManager.getEncode() },
						{ "groupId", group_id },
						{ "page", page+"" },
						{ "pagesize", pagesize+"" }
						};
				nodeName=new String[]{ "data", "newsList", "topNewsList" };
			}else {
				//推荐阅读
				folder="auth/news/all/list.xhtml?";
				url=Constants.HTTP_URL+folder;
				params=new String[][]{
						{ "version", Constants.VERSION },
						{ "platform", Constants.PLATFORM },
						{ "softType", Constants.SOFT_TYPE },
						{ "channel", Constants.N_CHANNEL },
						{ "format", "xml" },
						{ "deviceId", CommonManager.getDeviceId() },
						{ "key", Constants.KEY },
						{ "productId", Constants.PRODUCT_ID },
						{ "serialId", CommonManager.getSerialId() },
						{ "userEncode", UserManager.getEncode() },
						{ "plateId", plate_id },
						{ "page", page+"" },
						{ "pagesize", pagesize+"" }
						};
				nodeName=new String[]{ "data", "newsList", "topNewsList" };
			}
			// Records the group this request is for, so the callback can tell whether the user has
			// switched groups meanwhile.
			loadConditionCode=group_id;
			loadNetData(url, suffix, params, nodeName);
		}
	}
	
	//获取文章列表网络数据  数据回调
	private void loadNetData(String url, String suffix, String[][] params,String[] nodeName) {
		NetManager netManager=NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String mLoadConditionCode,String conditionCode, List<List<Map<String, Object>>> lists) {
				//判断请求条件和回调条件是否一致
				if (!CommonManager.compare(loadConditionCode, mLoadConditionCode)) {
					if (!isRefresh) {
						page-=1;
					}
					endNetData();
					return;
				}
				
				
				List<Map<String, Object>> list=new ArrayList<Map<String,Object>>();
				List<Map<String, Object>> listTop=new ArrayList<Map<String,Object>>();
				boolean handled=false;
				//判断是否为空 
				if (CommonManager.isNotEmpty(lists)) {
					list=lists.get(0);
					//判断是否为空
					if (CommonManager.isNotEmpty(list)) {
						Map<String, Object> map=list.get(0);
						//判断是否为空 且是否有code
						if (CommonManager.isNotEmpty(map)) {
							//保存当前请求时间
							CommonManager.saveHttpResult(conditionCode);
							// The list is cleared so that a failing status code leaves no status
							// rows to be shown as articles.
							list=new ArrayList<Map<String,Object>>();
							//判断是否为0000  是取值
							if (CommonManager.compare((String)map.get("code"), "0000")) {
								if (CommonManager.isNotEmpty((String)map.get("maxpage"))) {
									maxpage=CommonManager.toInt(map.get("maxpage"));
								}
								// Success needs at least three lists (status, news rows, top news
								// rows); only then do both row lists go to the parse task.
								if (lists.size()>=2) {
									list=lists.get(1);
									if (lists.size()>=3) {
										listTop=lists.get(2);
										handled=true;
										ResolutionDataTask task=new ResolutionDataTask(isRefresh, list,  listTop);
										task.execute();
									}
								}
							}
						}
					}
				}
				if (!handled) {
					// A refresh that brought no rows keeps the rows already shown.
					ResolutionDataTask task=new ResolutionDataTask(isRefresh&&(adapter==null||CommonManager.isNotEmpty(list)), list,  listTop);
					task.execute();
					// Undoes the scroll listener's increment, so the next scroll asks for the same
					// page again.
					if (!isRefresh) {
						page-=1;
					}
				}
				if (!handled) {
					//联网不成功时回到顶部
					if (!isConnect) {
						timeHandler.post(listToTop);
					}
				}
			}
		}, 0, priority, isConnect, isRefresh, url, suffix, params, nodeName ,loadConditionCode);
	}
	
	/**
	 * 处理数据  去重并转换字段
	 */
	private List<Map<String, Object>> cleanData(boolean mIsRefresh,List<Map<String, Object>> list) {
		// When appending to an existing adapter, drops rows whose newsId is already listed; a
		// refresh keeps every row. Example: adapter holds "5","7" and the page brings "7","9", so
		// only "9" is added.
		if (CommonManager.isNotEmpty(list)) {
			List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
			Map<String, Object> map=new HashMap<String, Object>();
			for (int i = 0; i < list.size(); i++) {
				map=list.get(i);
				if (adapter!=null&&!mIsRefresh&&CommonManager.isNotEmpty(map)) {
					String id="";
				   if (CommonManager.isNotEmpty((String)map.get("newsId"))) {
					   //得到newsId
					   id=(String)map.get("newsId");
				   }
				   List<Map<String, Object>> adapterList=adapter.getList();
				   if (CommonManager.isNotEmpty(adapterList)) {
					   boolean isAdd=true;
					   // idTemp is not reset for each adapter row, so a row without newsId is
					   // compared using the previous row's id.
					   String idTemp="";
					   for (int j = 0; j < adapterList.size(); j++) {
						   if (CommonManager.isNotEmpty((String)adapterList.get(j).get("newsId"))) {
							   //得到newsId
							   idTemp=(String)adapterList.get(j).get("newsId");
						   }
						   if (CommonManager.compare(id, idTemp)) {
							   isAdd=false;
							   break;
						   }
					   }
					   if (isAdd) {
						   data.add(map);
					   }
				   }else {
					   data.add(map);
				   }
				}else {
					data.add(map);
				}
			}
			
			// Copies server fields into the keys the adapter and detail screen read, marks rows as
			// type "11", and changes the maps in place.
			if (CommonManager.isNotEmpty(data)) {
				for (int i = 0; i < data.size(); i++) {
					map=data.get(i);
					if (CommonManager.isNotEmpty(map)) {
						//将value写入相应的键值中
						map.put("read", map.get("isYiDu"));
						map.put("id", map.get("newsId"));
						map.put("pic", map.get("topImage"));
						map.put("list_show_type", "11");
						map.put("type", "0");
						map.put("detail_show_type", map.get("isType"));
						map.put("weibo_type",map.get("weiBoType"));
						
						data.set(i, map);
					}
				}
				return data;
			}
			// Returns an empty list when every row was a duplicate, and null only for empty input.
			return data;
		}
		return null;
	}

	/**
	 * 设置头部数据  设置头文件
	 */
	public void setTopData(boolean mIsRefresh,Map<String, Object> map) {
		// The header is changed only on a refresh. It is added when a top item exists and none is
		// shown, and removed when none exists; onPostExecute calls setData first, so adapter is
		// already set.
		if (mIsRefresh&&listView!=null) {
			if (CommonManager.isNotEmpty(map)&&headerView==null) {
				headerView = LayoutInflater.from(context).inflate(R.layout.news_header, null);
				listView.addHeaderView(headerView);
			}
			
			if (!CommonManager.isNotEmpty(map)&&headerView!=null&&adapter!=null) {
				listView.removeHeaderView(headerView);
				headerView=null;
			}
			
			if (CommonManager.isNotEmpty(map)) {
				String title=(String)map.get("title");
				TextView header_title=(TextView)headerView.findViewById(R.id.news_header_title);
				CommonManager.setText(header_title, title);
				
				//设置图片
				int width=CommonManager.getScreenWidthPx();
				// Keeps a 5:3 ratio: a 1080 px wide screen gives a 648 px tall image.
				int height=width*3/5;
				ImageView header_image=(ImageView)headerView.findViewById(R.id.news_header_pic);
				RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(width, height);
				header_image.setLayoutParams(param);
				
				//图片跳转页面
				header_image.setOnClickListener(new View.OnClickListener() {
					// Tapping the header image opens the detail screen for the top item.
					@Override
					public void onClick(View v) {
						//将map传过去
						startDetailActivity(map);
					}
				});
				
				String pic=(String)map.get("pic");
				ImageLoader.getInstance().displayImage(pic, header_image, options);
			}
		}
	}
	
	/**
	 * 设置列表数据
	 */
	private void setData(boolean mIsRefresh, final boolean isTop, List<Map<String, Object>> list) {
		//判断列表数据是否发生变化
		if (adapter==null||mIsRefresh) {
			// Clearing the field lets the scroll listener start paging.
			isRefresh=false;
			adapter=new ListAdapter(context, list);
			listView.setAdapter(adapter);
			refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,int rowPosition, long id) {
					int top=0;
					if (isTop) {
						top=1;
					}
					
					// Data rows start after one leading row, plus the top-news header when isTop.
					// For example, with isTop true, rowPosition = 3 maps to list index 1. The range check
					// keeps header and footer clicks out.
					if(rowPosition>top&&rowPosition<=adapter.getList().size()+top) {
						//说明点击的是listiview中的数据
						int position=rowPosition-1-top;
						Map<String, Object> map=adapter.getList().get(position);
						startDetailActivity(map);
					}
				}
			});
			
			refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				@Override
				public void onScroll(AbsListView view,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					int top=0;
					if (isTop) {
						top=1;
					}
					
					// Paging needs: adapter adding enabled, no refresh pending, page within
					// maxpage, and isEnd false. It fires near the bottom: with 20 items, 8 visible
					// and no header, firstVisibleItem must exceed 13.
					if (adapter!=null&&!isRefresh&&page<=maxpage&&adapter.getAdd()) {
						if (firstVisibleItem>adapter.getCount()-visibleItemCount+1+top) {
							if (!isEnd) {
								page=page+1;//页码+1
								// Blocks repeat requests while scrolling; endNetData sets it back
								// to true after the reply.
								adapter.setAdd(false);//用于防止重复添加新list
								// isConnect true means a failed page load won't scroll the list
								// back to the top.
								isConnect=true;
								initNetData();
							}
						}
					}
				}
			});
		}else {
			// A paging load appends the cleaned rows to the current adapter.
			adapter.addList(list);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 需要跳转到详情页面
	 * map 文章列表信息
	 */
	private void startDetailActivity(Map<String, Object> map) {
		// Writes the row's fields into the shared intentBundle, overwriting the previous click's
		// values, and then opens the detail screen.
		if (CommonManager.isNotEmpty(map)) {
			//注意将相应字段传递过去  
			String type=(String)map.get("type");
			String detail_show_type=(String)map.get("detail_show_type");
			String weibo_type=(String)map.get("weibo_type");
			String color_number=(String)map.get("colorNumber");
			String read=(String)map.get("read");
			String id=(String)map.get("id");
			
			intentBundle.putString("type", type);
			intentBundle.putString("detail_show_type", detail_show_type);
			intentBundle.putString("weibo_type", weibo_type);
			intentBundle.putString("color_number", color_number);
			intentBundle.putString("read", read);
			intentBundle.putString("id", id);
			
			startActivity(DetailActivity.class);
		}
	}
	
	/**
	 * 处理完成自动刷新列表
	 */
    private void endNetData() {
    	// Runs after every article outcome, so scroll paging is enabled again.
    	if (adapter!=null) {
			adapter.setAdd(true);
		}
    	if (listView!=null) {
    		// Shows the footer while more pages exist and removes it on the last page; removal
    		// needs an adapter.
    		if (!isEnd&&footerView==null) {
					footerView = LayoutInflater.from(context).inflate(R.layout.footer, null);
					footerTitle = (TextView) footerView.findViewById(R.id.footer_title);
	        		jumpingBeans2 = JumpingBeans.with(footerTitle).appendJumpingDots().build();
					listView.addFooterView(footerView);
			}
			
			if (isEnd&&adapter!=null&&footerView!=null) {
				listView.removeFooterView(footerView);
				footerView=null;
				jumpingBeans2.stopJumping();
			}
		}
		
		pullToRefreshComplete();
	}
	
	//用Runnable封装任务listtotop就是 postDelayed(Runnable action, long delayMillis)中的action
	public Runnable listToTop=new Runnable() {
		@Override
		public void run() {
			//回到顶部
			if (listView!=null) {
				listView.setSelection(0);
			}
			//定时到 PullToRefresh
			timeHandler.postDelayed(pullToRefresh, Constants.DELAYTIME);
			
			//移除回调
			timeHandler.removeCallbacksAndMessages(listToTop);
		}
	};
	
	//定时执行下拉刷新
	public Runnable pullToRefresh=new Runnable() {
		@Override
		public void run() {
			NewsFragment.this.pullToRefresh();
			timeHandler.removeCallbacksAndMessages(pullToRefresh);
		}
	};
	
	/**
	 * 切换组时刷新
	 */
	public void pullToTypeRefresh() {
		// Only refreshes group selection and tab data: isTypeConnect false keeps the article list
		// as it is.
		if (isComplete) {
			priority=0;
			isTypeConnect=false;
			isConnect=false;
			
			initTypeNetData();
		}
	}
	/**
	 * 下拉刷新
	 */
	private void pullToRefresh() {
		//已经下拉 则刷新
		if (refreshListView!=null) {
			//滚动到合适的位置
			refreshListView.smoothScrollTo();

			String label = DateUtils.formatDateTime(context.getApplicationContext(),System.currentTimeMillis(), 
					DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			// 显示最后的更新时间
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
	 * 下拉刷新完毕
	 */
	private void pullToRefreshComplete() {
		if (refreshListView!=null) {
			refreshListView.onRefreshComplete();
			refreshListView.smoothScrollBack();
		}
	}
	
	//处理列表中的数据
	private class ResolutionDataTask extends AsyncTask<Integer, Integer, String>{
		private boolean isRefresh;
		private List<Map<String, Object>> list;
		private List<Map<String, Object>> listTop;
		
		public ResolutionDataTask(boolean isRefresh,List<Map<String, Object>> list,List<Map<String, Object>> listTop) {
			this.isRefresh=isRefresh;
			this.list=list;
			this.listTop=listTop;
		}
		@Override
		protected String doInBackground(Integer... params) {
			list=cleanData(isRefresh, list);
			listTop=cleanData(isRefresh, listTop);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			boolean isTop=false;
			Map<String, Object> map1 = new HashMap<String, Object>();
			// isTop is true only when the first top-news row is non-empty. Otherwise map1 stays an
			// empty map, and setTopData removes the header.
			if (CommonManager.isNotEmpty(listTop)) {
				//判断是否为空
				map1=listTop.get(0);
				isTop=CommonManager.isNotEmpty(map1);
			}else {
				//否则为空
				isTop=false;
			}
			
			setData(isRefresh, isTop, list);
			setTopData(isRefresh, map1);
			
			// Example: page 2 of maxpage 3 keeps isEnd false; page 3 of 3 sets it true.
			if (page<maxpage) {
				isEnd=false;
			}else {
				isEnd=true;
			}
			
			endNetData();
		}
		
	}
	
	//处理板块组的数据
	private class ResolutionTypeDataTask extends AsyncTask<Integer, Integer, String>{
		/**
		 * Set when any tab field changes, so the groups are saved and the tab strip is redrawn
		 * only then.
		 */
		private boolean flag=false;
		private boolean isTypeConnect;
		private List<Map<String, Object>> list;
		private List<Map<String, Object>> groups;
		
		public ResolutionTypeDataTask(boolean isTypeConnect,List<Map<String, Object>> list) {
			this.isTypeConnect=isTypeConnect;
			this.list=list;
		}
		@Override
		protected String doInBackground(Integer... params) {
			list=cleanTypeData(list);
			if (CommonManager.isNotEmpty(list)) {
				//重新设置相应position下面的 group_id
				list=setCheck(list, group_id);
				//保存当前位置的组列表
				MainActivity.groupLists.put(position+"", list);
				// Mirrors type as 1 to 3, defaulting to 1, and indexes the shared groups and
				// plates lists.
				int type_flag=1;
				if (type==1) {
					type_flag=1;
				}else if (type==2) {
					type_flag=2;
				}else if (type==3) {
					type_flag=3;
				}
				
				groups=UserManager.getGroupList();
				if (CommonManager.isNotEmpty(groups)) {
					Map<String, Object> group=groups.get(type_flag);
					
					// Two or more groups mark the tab as expandable and title it with the selected
					// group; a single group marks it not expandable and uses the plate title.
					if (list.size()>=2) {
						int more = CommonManager.toInt(group.get("more"));
						if (more==0) {
							flag = true;
							group.put("more", "1");
						}
						
						if (!CommonManager.compare((String)group.get("title"), group_name)) {
							flag = true;
							group.put("title", group_name);
						}
					} else {
						int more = CommonManager.toInt(group.get("more"));
						if (more==1) {
							flag = true;
							group.put("more", "0");
						}
						List<Map<String, Object>> plates=UserManager.getPlateList();
						if (CommonManager.isNotEmpty(plates)) {
							Map<String, Object> plate=plates.get(type_flag);
							if (!CommonManager.compare((String)group.get("title"),(String)plate.get("title"))) {
								flag = true;
								group.put("title", plate.get("title"));
							}
						}
					}
					
					// Keeps the tab's groupId equal to the group setCheck selected.
					if (!CommonManager.compare((String)group.get("groupId"), group_id)) {
						flag = true;
						group.put("groupId", group_id);
					}
					
					if (flag) {
						groups.set(type_flag, group);
						UserManager.setGroup(groups);
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			if (CommonManager.isNotEmpty(groups)&&flag) {
				if (MainActivity.adapter!=null) {
					MainActivity.adapter.setList(groups);
				}
				
				if (MainActivity.indicator!=null) {
					//界面显示刷新
					MainActivity.indicator.notifyDataSetChanged();
				}
			}
			// Set whatever the result was; articles load only when this task was built with
			// isTypeConnect true.
			isComplete=true;
			if (isTypeConnect) {
				initNetData();
			}
		}
	}
}
