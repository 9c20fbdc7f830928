/*
 * Checks the server for a newer client version and hands the result to a DownloadManager, keeping
 * two flags in the system preferences: whether an update exists and whether updates run
 * automatically. initCheckUpdateNetData builds the request to the upgrade endpoint and passes it
 * to loadCheckUpdateNetData. That method fills the Bundle with dialog and install options based on
 * the auto-update flag, the network type and Constants.UPDATEMODE. It then issues the request
 * through NetManager. The response callback reads the version record, stores the update flag, and
 * either starts the download or shows the server's prompt.
 */
package com.wj.manager;

import android.os.Bundle;

import com.jaltero.yq.unit.Constants;

import java.util.List;
import java.util.Map;

/**
 * Android升级检测管理类
 */
public class UpdateManager {

	/**
	 * 设置升级状态
	 * @param update true:告诉客户端有升级版本,false:尚未检测或没新版本.
	 */
	public static void setUpdate(boolean update){
		if(update){
			// Flags are stored as the strings "1" and "0", not as booleans, and are read back by
			// comparing against "0".
			CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "update", "1");
		}else{
			CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "update", "0");
		}
	}

	/**
	 * 获得升级状态,是否需要升级
	 * @return 有升级版本返回true,否则false.
	 */
	public static boolean getUpdate(){
		// The default "0" makes an unset flag read as no update available.
		String data=CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "update", "0");
		return !CommonManager.compare(data, "0");
	}

	/**
	 * 设置自动更新
	 * @param isChecked true:自动更新 false:手动更新
	 */
	public static void setUpdateAuto(boolean isChecked){
		if(isChecked){
			CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "update-auto", "1");
		}else{
			CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "update-auto", "0");
		}
	}

	/**
	 * 获取更新方式
	 * @return true:自动更新,false:手动更新.默认true.
	 */
	public static boolean getUpdateAuto(){
		// The default here is "1", so automatic update counts as on until setUpdateAuto(false) has
		// been called.
		String data=CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "update-auto", "1");
		return !CommonManager.compare(data, "0");
	}

	/**
	 * 检测客户端是否有升级(实例化了下载类)
	 * @param bundle 配置信息,没有可为null.具体如下:
	 * tips true:检测到新版本给出提示,false不给出提示(默认true)
	 * initiative true:手动检测更新,false:自动检测(默认false)
	 * @param manager 升级对象,没有可为null.
	 */
	public static void initCheckUpdateNetData(Bundle bundle,DownloadManager manager){
		// Both arguments may be null; an empty Bundle gives tips=true and initiative=false in
		// loadCheckUpdateNetData.
		if(bundle==null) bundle=new Bundle();
		if(manager==null) manager=new DownloadManager();

		String root="";//连接地址
		String suffix="";//连接后加的特殊字串
		String[][] params=null;//参数列表
		String[] nodeName=null;//需要的节点

		// The request is only built and sent when loadBase() returns true; otherwise the call does
		// nothing, and suffix always stays "".
		if(CommonManager.loadBase()){
			root=Constants.HTTP_URL+"sys/upgrade.xhtml?";
			params=new String[][]{
					{"version",Constants.VERSION},
					{"platform",Constants.PLATFORM},
					{"softType", Constants.SOFT_TYPE},
					{"channel", Constants.N_CHANNEL},
					{"format", "xml"},
					{"deviceId", CommonManager.getDeviceId()},
					{"key", Constants.KEY},
					{"productId", Constants.PRODUCT_ID},
					{"serialId", CommonManager.getSerialId()}
			};
			// The node names "data" and "version" are handed to NetManager with the request.
			nodeName=new String[]{"data","version"};
			UpdateManager.loadCheckUpdateNetData(manager,bundle,root,suffix,params,nodeName);
		}
	}

	/**
	 * 检测客户端是否有升级
	 * @param manager 升级对象
	 * @param bundle 配置信息,具体如下:
	 * tips true:检测到新版本给出提示,false不给出提示(默认true)
	 * initiative true:手动检测更新,false:自动检测(默认false)
	 * nDialog 是否有新版本并显示提示框
	 * dDialog 是否显示下载进度框
	 * exit 是否可以退出或取消
	 * fileTitle 新版本标题
	 * fileMessage 新版本信息
	 * iDialog 显示安装对话框
	 * fileUrl 文件所在地址
	 * force 强制升级
	 * install 过程是否安装
	 * @param root 连接地址
	 * @param suffix 连接后加的特殊字串
	 * @param params 参数列表
	 * @param nodeName 需要的节点
	 */
	private static void loadCheckUpdateNetData(
			DownloadManager manager,
			Bundle bundle,
			String root,
			String suffix,
			String[][] params,
			String[] nodeName){

		boolean tips = bundle.getBoolean("tips", true);//true:检测到新版本给出提示,false不给出提示
		boolean initiative = bundle.getBoolean("initiative",false);

		// When auto update is on and the network type is 0, the update is announced by
		// notification rather than a dialog. In silent-install mode (UPDATEMODE 2), an automatic
		// check also skips both the install dialog and the install step.
		if(getUpdateAuto()&&CommonManager.getNetWorkType()==0){
			bundle.putBoolean("nDialog", false);//true:对话框方式显示更新,false系统通知显示
			if(CommonManager.toInt(Constants.UPDATEMODE)==2){//静默安装
				if(!initiative){//不是手动更新
					bundle.putBoolean("iDialog", false);//是否显示安装对话框
					bundle.putBoolean("install", false);//过程是否安装
				}
			}
		}else{
			if(CommonManager.toInt(Constants.UPDATEMODE)==2){//静默安装
				if(!initiative){//不是手动更新
					// In silent-install mode an automatic check sends no request at all on this
					// branch; only a manual check gets through.
					return;
				}
			}
		}

		NetManager netManager=NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh,String loadConditionCode,String conditionCode,List<List<Map<String, Object>>> lists) {
				// The response is a list of lists: lists[0][0] carries the status "code", and
				// lists[1][0] carries the version record. Every level is checked for emptiness, so
				// any missing level silently ends the callback.
				if(CommonManager.isNotEmpty(lists)){
					List<Map<String, Object>> list = lists.get(0);
					if(CommonManager.isNotEmpty(list)){
						Map<String, Object> infoMap = list.get(0);
						if(CommonManager.isNotEmpty(infoMap)){
							String code =(String) infoMap.get("code");
							if(CommonManager.compare(code, "0000") && lists.size() >= 2){//请求成功且有版本信息
								list = lists.get(1);
								if(CommonManager.isNotEmpty(list)){
									infoMap = list.get(0);
									if(CommonManager.isNotEmpty(infoMap)){
										String upgradePrompt = (String) infoMap.get("upgradePrompt");//获得新版本提示信息
										if(CommonManager.isNotEmpty(upgradePrompt)){
											bundle.putString("fileMessage", upgradePrompt);//显示升级信息
										}
										if(CommonManager.compare((String)infoMap.get("upgradeFlag"), "1")){//升级
											UpdateManager.setUpdate(true);
											bundle.putBoolean("dDialog", false);//下载进度
											bundle.putBoolean("exit", true);//可以退出或取消
											if(CommonManager.compare((String) infoMap.get("forceUpgradeFlag"),"1")){//强制升级
												// A forced upgrade saves the result under this
												// request's condition code, while an optional one
												// deletes it. The forced branch also overrides the
												// dialog and install options set before the request.
												CommonManager.saveHttpResult(conditionCode);
												bundle.putBoolean("nDialog", true);//更新提示
												bundle.putBoolean("dDialog", true);//下载进度
												bundle.putBoolean("iDialog", false);//是否显示安装对话框
												bundle.putBoolean("force", true);//强制升级
												bundle.putBoolean("install", true);//过程安装
												bundle.putString("fileTitle", "软件版本更新(强制升级)");
											}else{//可选升级
												CommonManager.delHttpResult(conditionCode);
												bundle.putString("fileTitle","软件版本更新");
											}
											String upgradeUrl=(String)infoMap.get("upgradeUrl");//获得新版本下载地址
											if(CommonManager.isNotEmpty(upgradeUrl)) bundle.putString("fileUrl", upgradeUrl);
											// init must run before start so that the manager gets
											// the fully populated Bundle, including fileUrl when
											// the server sent one.
											manager.init(null, bundle);
											manager.start();
										}else{//不升级
											UpdateManager.setUpdate(false);
											// upgradePrompt may be null or empty here, because the
											// emptiness check above only guarded the fileMessage
											// entry.
											if(tips) CommonManager.showTips(upgradePrompt);
										}
									}
								}
							}
						}
					}
				}
			}
		},0,3,true,false,root,suffix,params,nodeName,"");
	}
}
