/*
 * Runs the main tabbed screen: a ViewPager of fragments built from the stored group list, with a
 * title indicator whose page changes refresh plate pages and whose center-item clicks open
 * SelectTypeActivity. onCreate sets up the pager, the exit dialog and the startup network loads,
 * then schedules one delayed refresh that uploads the device id, refetches the templet and runs
 * the update check. Each load goes through NetManager with the same parameter set, and a response
 * whose status bean has code "0000" hands its payload map to an AsyncTask. That task saves the map
 * off the main thread, then preloads images or retitles the pager on the main thread. The pager,
 * adapter, indicator, selected position and download manager sit in static fields that the inner
 * tasks and listeners read.
 */
package com.jaltero.yq.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.TitlePageIndicator;
import com.wj.manager.CommonManager;
import com.wj.manager.DownloadManager;
import com.wj.manager.NetManager;
import com.wj.manager.SysManager;
import com.wj.manager.UpdateManager;
import com.wj.manager.UserManager;
import com.jaltero.yq.R;
import com.jaltero.yq.adapter.PagerAdapter;
import com.jaltero.yq.fragment.NewsFragment;
import com.jaltero.yq.fragment.PlateFragment;
import com.jaltero.yq.fragment.SentimentFragment;
import com.jaltero.yq.unit.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面
 */
public class MainActivity extends PrivateActivity {

	public static ViewPager pager;
	public static TitlePageIndicator indicator;
	public static PagerAdapter adapter;
	/**
	 * Keyed by page position as a string. It is created empty in initHeaders, and a center-item
	 * click reads it to pass that page's list to SelectTypeActivity.
	 */
	public static Map<String , List<Map<String , Object>>> groupLists;
	/**
	 * Index of the selected page, set in onPageSelected. onActivityResult uses it to choose which
	 * fragment gets the result.
	 */
	public static int mPosition;
	private AlertDialog dialog;
	/**
	 * Created in initLoading. pullToRefresh dereferences it, so initLoading must have run before
	 * the delayed refresh fires.
	 */
	public static DownloadManager downloadManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must come before initContent, because the adapter and the plate lookup both read
		// headers.
		initHeaders();
		initContent();
		initDialog();
		CommonManager.initGetPushNetData();
		initSysCommonNetData();
		initAliasNetData();
		// Runs the pullToRefresh Runnable once, after twenty times Constants.DELAYTIME
		// milliseconds; the 20L keeps the multiplication in long arithmetic.
		timeHandler.postDelayed(pullToRefresh, Constants.DELAYTIME * 20L);

		// A tempFlag of 1 in the incoming bundle opens UpdatePwActivity on top of this screen.
		if(intentBundle.getInt("tempFlag") == 1){
			startActivity(UpdatePwActivity.class);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity receives results and forwards them to the current page's fragment:
		// pager_show_type 1 means a NewsFragment and 3 a SentimentFragment, and other types
		// receive nothing. The type is stored as a string and converted with CommonManager.toInt.
		int pager_show_type = CommonManager.toInt((String)adapter.getList().get(mPosition).get("pager_show_type"));
		if(pager_show_type == 1){
			NewsFragment pagerFragment = (NewsFragment) adapter.instantiateItem(pager, mPosition);	
			pagerFragment.onActivityResult(requestCode, resultCode, data);	
		}else if(pager_show_type == 3){
			SentimentFragment pagerFragment = (SentimentFragment) adapter.instantiateItem(pager, mPosition);		
			pagerFragment.onActivityResult(requestCode, resultCode, data);		
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back never finishes directly. It shows the confirmation from initDialog, whose confirm
		// button clears caches and then exits.
		dialog.show();
	}

	@Override
	public void initLoading(){
		super.initLoading();
		downloadManager = new DownloadManager();
	}

	/**
	 * 作用：栏目初始化
	 */
	private void initHeaders(){
		// The cast requires the stored group list to be an ArrayList, since headers is declared as
		// one in PrivateActivity.
		headers = (ArrayList<Map<String , Object>>) UserManager.getGroupList();
		groupLists = new HashMap<String , List<Map<String , Object>>>();
	}

	/**
	 * 作用：内容初始化
	 */
	private void initContent(){
		pager = (ViewPager)findViewById(R.id.pager);
		adapter = new PagerAdapter(getSupportFragmentManager() , headers , intentBundle);
		pager.setAdapter(adapter);
		indicator = (TitlePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// Pager events are observed through the indicator, which is registered as the pager's
		// listener.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state){
			}

			public void onPageSelected(int position){
				// Set before the type lookup so that a later onActivityResult targets this page.
				mPosition = position;
				int pager_show_type = CommonManager.toInt((String)adapter.getList().get(mPosition).get("pager_show_type"));
				// Type 6 pages are PlateFragments. Selecting one posts its pullToRefresh on the
				// static PlateFragment handler, so the page reloads each time it is selected.
				if(pager_show_type == 6){
					PlateFragment pagerFragment = (PlateFragment) adapter.instantiateItem(pager, position);		
					PlateFragment.timeHandler.post(pagerFragment.pullToRefresh);
				}
			}
		});

		indicator.setOnCenterItemClickListener(new TitlePageIndicator.OnCenterItemClickListener() {

			public void onCenterItemClick(int position) {
				// Only headers whose more value is 1 react. The page's list from groupLists,
				// looked up by position as a string (for example "2"), goes into intentBundle, and
				// SelectTypeActivity opens with a bottom slide-in animation.
				if(CommonManager.toInt(adapter.getList().get(position).get("more")) == 1){
					intentBundle.putSerializable("serial_list", (Serializable) groupLists.get(String.valueOf(position)));
					Map<String , Object> map = new HashMap<String , Object>();
					map.put("context", context);
					map.put("activityClass", SelectTypeActivity.class);
					map.put("position", position);
					map.put("intentBundle", intentBundle);
					map.put("animIn", R.anim.push_bottom_in);
					CommonManager.startActivity(map);
				}
			}
		});

		// The first header whose plate equals the incoming plate wins; with no match or no headers
		// the pager opens on index 1. An absent plate reads as 0. Example: plate 3 with header
		// plates [0, 1, 3] selects index 2.
		int index = 1;
		int plate = intentBundle.getInt("plate");
		if(CommonManager.isNotEmpty(headers)){
			for(int i=0 ; i<headers.size() ; i++){		
				if(CommonManager.toInt(headers.get(i).get("plate")) == plate){
					index = i;
					break;
				}
			}
		}
		pager.setCurrentItem(index, true);
		// For plates 2, 3 and 4, when the bundle also has page 1, DetailActivity opens on top of
		// the selected page.
		if((plate == 2 || plate == 3 || plate == 4)&& intentBundle.getInt("page" , 0) == 1){
			startActivity(DetailActivity.class);
		}		
	}

	/**
	 * 作用：延时刷新数据
	 */
	public Runnable pullToRefresh = new Runnable(){

		// Runs once, from the postDelayed in onCreate.
		public void run(){
			pullToRefresh();
			timeHandler.removeCallbacksAndMessages(pullToRefresh);
		}		
	};

	/**
	 * 作用：系统下发操作
	 */
	private void pullToRefresh(){	
		// tips is set to false in the bundle before downloadManager.init and the update check, so
		// both receive the bundle with that value.
		CommonManager.initUploadDeviceIdNetData();
		initTempletNetData();
		intentBundle.putBoolean("tips", false);
		downloadManager.init(null, intentBundle);
		UpdateManager.initCheckUpdateNetData(intentBundle, downloadManager);
	}

	/**
	 * 作用：初始化系统下发数据
	 */
	private void initSysCommonNetData(){
		String code = "";
		// Nothing is requested unless CommonManager.loadBase() returns true; code stays empty and
		// is passed through to NetManager.
		if(CommonManager.loadBase()){			
			String url = Constants.HTTP_URL + "sys/common.xhtml?";

			// Name and value pairs handed to NetManager. The same set of ten is built in
			// initAliasNetData and initTempletNetData.
			String[][] maps = new String[][]{{"version", Constants.VERSION} , 
					{"platform", Constants.PLATFORM} , 
					{"softType", Constants.SOFT_TYPE} , 
					{"channel", Constants.N_CHANNEL} , 
					{"format", "xml"} ,
					{"deviceId" , CommonManager.getDeviceId()} , 
					{"key", Constants.KEY} , 
					{"productId", Constants.PRODUCT_ID} , 
					{"serialId", CommonManager.getSerialId()} , 
					{"userEncode", UserManager.getEncode()}};

					// The callback below expects the status bean in contents[0] and the payload in
					// contents[1].
					String[] nodeName = new String[]{"data" , "download"};
					loadSysCommonNetData(url , code  , maps , nodeName);
		}
	}

	/**
	 * 作用：加载系统下发数据
	 */
	private void loadSysCommonNetData(String url , String code , String[][] maps , String[] nodeName){
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists(){

			public void get(boolean isCache, String loadConditionCode,
					String conditionCode, List<List<Map<String, Object>>> contents) {
				// Each level is checked before use. conditionCode is saved once a non-empty status
				// bean arrives, even when its code is not 0000. Only code 0000 with a non-empty
				// second list passes its first map to SaveCommonTask.
				if(CommonManager.isNotEmpty(contents)){
					List<Map<String, Object>> beans = contents.get(0);
					if(CommonManager.isNotEmpty(beans)){
						Map<String, Object> bean = beans.get(0);
						if(CommonManager.isNotEmpty(bean)){
							CommonManager.saveHttpResult(conditionCode);	
							if(CommonManager.compare((String)bean.get("code"), "0000")){
								if(contents.size() >= 2){
									List<Map<String, Object>> dataList = contents.get(1);
									if(CommonManager.isNotEmpty(dataList)){
										Map<String , Object> map = dataList.get(0);
										if(CommonManager.isNotEmpty(map)){
											SaveCommonTask task = new SaveCommonTask(map);
											task.execute();
										}
									}
								}
							}
						}
					}
				}
			}				
		},0,2,true,false,url,code,maps,nodeName , "");
	}

	/**
	 * 作用：后台线程保存系统下发数据，并加载下载中心图片
	 */
	private class SaveCommonTask extends AsyncTask<Integer , Integer, String> {

		private Map<String , Object> map;

		public SaveCommonTask(Map<String , Object> map){
			this.map = map;
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Runs off the main thread. onPostExecute runs on the main thread after this returns,
			// so the image preload starts only after the save.
			SysManager.setSysDownload(map);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			String download_center_image = (String) map.get("downloadCenterImage");
			// Preloads with the options inherited from the base activity; the null listener means
			// no callback is made when loading ends.
			ImageLoader.getInstance().loadImage(download_center_image, options, null);
		}
	}	

	/**
	 * 作用：初始化栏目名称下发数据
	 */
	private void initAliasNetData(){
		String code = "";
		if(CommonManager.loadBase()){				
			// Same endpoint and node names as initTempletNetData, but here the result goes to
			// SavePlateTask to retitle pages instead of saving the templet.
			String url = Constants.HTTP_URL + "auth/user/templet.xhtml?";

			String[][] maps = new String[][]{{"version", Constants.VERSION} , 
					{"platform", Constants.PLATFORM} , 
					{"softType", Constants.SOFT_TYPE} , 
					{"channel", Constants.N_CHANNEL} , 
					{"format", "xml"} ,
					{"deviceId" , CommonManager.getDeviceId()} , 
					{"key", Constants.KEY} , 
					{"productId", Constants.PRODUCT_ID} , 
					{"serialId", CommonManager.getSerialId()} , 
					{"userEncode", UserManager.getEncode()}
			};

			String[] nodeName = new String[]{"data" , "templet"};
			loadAliasNetData(url , code  , maps , nodeName);
		}
	}

	/**
	 * 作用：加载栏目名称下发数据
	 */
	private void loadAliasNetData(String url , String code , String[][] maps , String[] nodeName){
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists(){
			public void get(boolean isCache, String loadConditionCode,
					String conditionCode, List<List<Map<String, Object>>> contents) {
				if(CommonManager.isNotEmpty(contents)){		
					List<Map<String, Object>> beans = contents.get(0);
					if(CommonManager.isNotEmpty(beans)){
						Map<String, Object> bean = beans.get(0);
						if(CommonManager.isNotEmpty(bean)){
							CommonManager.saveHttpResult(conditionCode);	
							if(CommonManager.compare((String)bean.get("code"), "0000")){
								if(contents.size() >= 2){
									List<Map<String, Object>> dataList = contents.get(1);
									if(CommonManager.isNotEmpty(dataList)){
										Map<String , Object> map = dataList.get(0);
										if(CommonManager.isNotEmpty(map)){
											SavePlateTask task = new SavePlateTask(map);
											task.execute();
										}
									}
								}
							}
						}
					}
				}
			}				
		},0,2,true,false,url,code,maps,nodeName , "");
	}

	/**
	 * 作用：后台线程更新栏目名称
	 */
	private class SavePlateTask extends AsyncTask<Integer , Integer, String> {

		/**
		 * Nothing is saved or refreshed when a count stays 0.
		 */
		private int renamedGroups = 0;
		/**
		 * Counts retitled plate entries. It rises whenever plates is non-empty, with no groupId
		 * check.
		 */
		private int renamedPlates = 0;
		private Map<String , Object> map;
		/**
		 * Read and edited on the background thread, then handed to UserManager and the UI in
		 * onPostExecute.
		 */
		List<Map<String, Object>> groups;
		List<Map<String, Object>> plates;

		public SavePlateTask(Map<String , Object> map){
			this.map = map;
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Four names map to fixed slots in both lists: plate1001Name to index 1, plate1004Name
			// to 2, plate1006Name to 3 and plate1003Name to 4. Example: a non-empty plate1006Name
			// retitles plates[3], and also groups[3] when its groupId is 0.
			String plate1001Name = (String) map.get("plate1001Name");
			String plate1003Name = (String) map.get("plate1003Name");
			String plate1004Name = (String) map.get("plate1004Name");
			String plate1006Name = (String) map.get("plate1006Name");

			groups = UserManager.getGroupList();
			plates = UserManager.getPlateList();
			Map<String , Object> mapTemp;
			if(CommonManager.isNotEmpty(plate1001Name)){
				if(CommonManager.isNotEmpty(groups)){							
					mapTemp = groups.get(1);
					// A group entry is retitled only when its groupId, converted by toInt, is 0.
					if(CommonManager.isNotEmpty(mapTemp) && CommonManager.toInt(mapTemp.get("groupId")) == 0){
						renamedGroups++;
						mapTemp.put("title", plate1001Name);
						// mapTemp is the list's own element, so the put above already changed it
						// in place and set stores the same object again.
						groups.set(1, mapTemp);
					}
				}
				if(CommonManager.isNotEmpty(plates)){
					renamedPlates++;
					mapTemp = plates.get(1);
					mapTemp.put("title", plate1001Name);
					plates.set(1, mapTemp);
				}
			}

			if(CommonManager.isNotEmpty(plate1004Name)){
				if(CommonManager.isNotEmpty(groups)){							
					mapTemp = groups.get(2);
					if(CommonManager.isNotEmpty(mapTemp) && CommonManager.toInt(mapTemp.get("groupId")) == 0){
						renamedGroups++;
						mapTemp.put("title", plate1004Name);
						groups.set(2, mapTemp);
					}
				}	
				if(CommonManager.isNotEmpty(plates)){
					renamedPlates++;
					mapTemp = plates.get(2);
					mapTemp.put("title", plate1004Name);
					plates.set(2, mapTemp);
				}
			}

			if(CommonManager.isNotEmpty(plate1006Name)){
				if(CommonManager.isNotEmpty(groups)){							
					mapTemp = groups.get(3);
					if(CommonManager.isNotEmpty(mapTemp) && CommonManager.toInt(mapTemp.get("groupId")) == 0){
						renamedGroups++;
						mapTemp.put("title", plate1006Name);
						groups.set(3, mapTemp);
					}
				}	
				if(CommonManager.isNotEmpty(plates)){
					renamedPlates++;
					mapTemp = plates.get(3);
					mapTemp.put("title", plate1006Name);
					plates.set(3, mapTemp);
				}
			}

			if(CommonManager.isNotEmpty(plate1003Name)){
				if(CommonManager.isNotEmpty(groups)){							
					mapTemp = groups.get(4);
					if(CommonManager.isNotEmpty(mapTemp) && CommonManager.toInt(mapTemp.get("groupId")) == 0){
						renamedGroups++;
						mapTemp.put("title", plate1003Name);
						groups.set(4, mapTemp);
					}
				}	
				if(CommonManager.isNotEmpty(plates)){
					renamedPlates++;
					mapTemp = plates.get(4);
					mapTemp.put("title", plate1003Name);
					plates.set(4, mapTemp);
				}						
			}

			// Plates are saved here on the background thread. Groups are saved in onPostExecute
			// together with the adapter and indicator update.
			if(renamedPlates > 0){
				UserManager.setPlate(plates);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so the pager views can be touched. The null checks skip the
			// UI update when the static fields are unset.
			if(renamedGroups > 0){
				UserManager.setGroup(groups);
				if(adapter != null){
					adapter.setList(groups);
				}
				if(indicator != null){
					indicator.notifyDataSetChanged();
				}
			}
			if(renamedPlates > 0){
				PlateFragment.setPlate(plates);
			}
		}
	}	

	/**
	 * 作用：初始化用户配置数据
	 */
	private void initTempletNetData(){
		String code = "";
		if(CommonManager.loadBase()){				
			// Same request as initAliasNetData. Here the templet map is stored and its four images
			// are preloaded.
			String url = Constants.HTTP_URL + "auth/user/templet.xhtml?";

			String[][] maps = new String[][]{{"version", Constants.VERSION} , 
					{"platform", Constants.PLATFORM} , 
					{"softType", Constants.SOFT_TYPE} , 
					{"channel", Constants.N_CHANNEL} , 
					{"format", "xml"} ,
					{"deviceId" , CommonManager.getDeviceId()} , 
					{"key", Constants.KEY} , 
					{"productId", Constants.PRODUCT_ID} , 
					{"serialId", CommonManager.getSerialId()} , 
					{"userEncode", UserManager.getEncode()}
			};

			String[] nodeName = new String[]{"data" , "templet"};
			loadTempletNetData(url , code  , maps , nodeName);
		}
	}

	/**
	 * 作用：加载用户配置数据
	 */
	private void loadTempletNetData(String url , String code , String[][] maps , String[] nodeName){
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists(){
			public void get(boolean isCache, String loadConditionCode,
					String conditionCode, List<List<Map<String, Object>>> contents) {
				if(CommonManager.isNotEmpty(contents)){		
					List<Map<String, Object>> beans = contents.get(0);
					if(CommonManager.isNotEmpty(beans)){
						Map<String, Object> bean = beans.get(0);
						if(CommonManager.isNotEmpty(bean)){
							CommonManager.saveHttpResult(conditionCode);	
							if(CommonManager.compare((String)bean.get("code"), "0000")){
								if(contents.size() >= 2){
									List<Map<String, Object>> dataList = contents.get(1);
									if(CommonManager.isNotEmpty(dataList)){
										Map<String , Object> map = dataList.get(0);
										if(CommonManager.isNotEmpty(map)){
											SaveTempletTask task = new SaveTempletTask(map);
											task.execute();
										}
									}
								}
							}
						}
					}
				}
			}				
		},0,2,true,false,url,code,maps,nodeName , "");
	}

	/**
	 * 作用：后台线程保存用户配置数据，并加载配置图片
	 */
	private class SaveTempletTask extends AsyncTask<Integer , Integer, String> {

		private Map<String , Object> map;

		public SaveTempletTask(Map<String , Object> map){
			this.map = map;
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Saved off the main thread, before onPostExecute starts the image loads.
			UserManager.setTemplet(map);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			String user_templet_aboutImage = (String) map.get("aboutImage");
			String user_templet_headerImage = (String) map.get("headerImage");
			String user_templet_loadingImage = (String) map.get("loadingImage");
			String user_templet_loginImage = (String) map.get("loginImage");
			ImageLoader.getInstance().loadImage(user_templet_aboutImage, options, null);
			ImageLoader.getInstance().loadImage(user_templet_headerImage, options, null);
			ImageLoader.getInstance().loadImage(user_templet_loadingImage, options, null);
			ImageLoader.getInstance().loadImage(user_templet_loginImage, options, null);
		}
	}

	/**
	 * 作用：初始化退出对话框
	 */
	private void initDialog(){
		// Confirm dismisses the dialog and starts DelDataTask, so the app exits only after the
		// cleanup finishes. Cancel only dismisses.
		Map<String , Object> map = new HashMap<String , Object>();
		map.put("context", context);
		map.put("title", "确定退出软件吗?");
		dialog = CommonManager.getDialog(map);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();					
				DelDataTask task = new DelDataTask();
				task.execute();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();				
			}
		});
	}

	/**
	 * 作用：后台线程清除数据后退出
	 */
	private class DelDataTask extends AsyncTask<Integer , Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			// clearCacheFolder gets the app cache dir and the current time, then cleanFile gets
			// Constants.CLEANTIME; both run before exit.
			CommonManager.clearCacheFolder(context.getCacheDir(), System.currentTimeMillis());
			CommonManager.cleanFile(Constants.CLEANTIME);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {		
			// Runs on the main thread after both deletions have returned.
			CommonManager.exit();		
		}
	}	
}
