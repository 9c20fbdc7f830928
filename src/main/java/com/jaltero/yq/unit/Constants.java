/*
 * App-wide settings read by request building, logging, caching, file cleanup and gesture hashing.
 * MD5SALT is mixed into every stored gesture hash, so changing it makes saved gestures stop
 * matching. HTTP_URL is joined directly with paths such as "sys/push.xhtml?", so it must end with
 * a slash.
 */
package com.jaltero.yq.unit;

/**
 * 常量
 */
public class Constants {
	// 服务器地址(系统属性 yq.http.url 可改,默认本机)
	public static final String HTTP_URL = System.getProperty("yq.http.url", "http://localhost:8765/");
	/**
	 * Sent as "version" in every request and printed by getDeviceInfo.
	 */
	public static final String VERSION = "2.0.0";
	public static final String PLATFORM = "android";
	public static final String SOFT_TYPE = "yq";
	public static final String N_CHANNEL = "official";
	public static final String KEY = "YOUR_APP_KEY";
	public static final String PRODUCT_ID = "1";
	// 密码加密盐
	public static final String MD5SALT = "YOUR_MD5_SALT";
	/**
	 * Default log tag for CommonManager.e and the label of copied clipboard text.
	 */
	public static final String APP_NAME = "舆情";
	// 调试模式(显示所有服务器提示与日志)
	public static final boolean DEBUGMODE = false;
	// 请求失败后的重试次数
	public static final int LISTLIMIT = 3;
	// 线程池大小
	public static final int THREADPOOLLOW = 2;
	public static final int THREADPOOLHIGH = 5;
	// 动画、延时与防连击间隔(毫秒)
	public static final int DELAYTIME = 300;
	// 后台多久后需要手势解锁(毫秒)
	public static final long LOCKTIME = 60 * 1000L;
	// 推送拉取周期(毫秒)
	public static final long PUSHTIME = 400000L;
	// 下载文件保留时长(毫秒)
	public static final long CLEANTIME = 7 * 24 * 60 * 60 * 1000L;
	// 升级方式: 1 提示升级, 2 静默安装
	public static final String UPDATEMODE = "1";
	// 存储目录名
	public static final String ROOT = "yq";
}
