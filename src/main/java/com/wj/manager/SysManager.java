/*
 * Stores the download center URL and image, taken from a server map, into the PREFERENCES_SYS
 * preferences through CommonManager, and reads the image back with an empty-string default.
 */
package com.wj.manager;

import java.util.Map;

/**
 * 系统管理
 */
public class SysManager {
	
	
	/**
	 * 设置Download数据
	 * @param sys_downloads
	 */
	public static void setSysDownload(Map<String, Object> sys_downloads) {
		if (CommonManager.isNotEmpty(sys_downloads)) {
			// Both values are cast to String, so a non-String entry throws ClassCastException.
			String download_center_url = (String) sys_downloads.get("downloadCenterUrl");
			String download_center_image = (String) sys_downloads.get("downloadCenterImage");
			
			// Each value is written only when non-empty, so a missing or empty entry keeps
			// whatever was stored before.
			if (CommonManager.isNotEmpty(download_center_url)) {
				setDownloadCenterUrl(download_center_url);
			}
			if (CommonManager.isNotEmpty(download_center_image)) {
				setDownloadCenterImage(download_center_image);
			}
		}
	}
	
	/**
	 * 向SharedPreferences存储 downloadCenterUrl
	 * @param downloadCenterUrl
	 */
	public static void setDownloadCenterUrl(String downloadCenterUrl){
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "downloadCenterUrl", downloadCenterUrl);
	}
	
	/**
	 * 向SharedPreferences存储 downloadCenterImage
	 * @param downloadCenterImage
	 */
	public static void setDownloadCenterImage(String downloadCenterImage){
		CommonManager.setPreferences(CommonManager.PREFERENCES_SYS, "downloadCenterImage", downloadCenterImage);
	}
	
	/**
	 * 获取 downloadCenterImage
	 * @return
	 */
	public static String getDownloadCenterImage(){
		return CommonManager.getPreferences(CommonManager.PREFERENCES_SYS, "downloadCenterImage", "");
	}
}
