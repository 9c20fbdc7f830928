/*
 * Keeps the settings and state of one download as plain fields behind getters and setters, with no
 * checks or derived values. A new instance has every String null and every flag false until a
 * caller sets them, so readers must handle unset paths and URLs.
 */
package com.wj.manager;

/**
 * 下载设置与状态
 */
public class DownLoad {
	/**
	 * Only this flag has an is-getter; the other booleans use a get prefix with the field name as
	 * it stands, such as getnDialog.
	 */
	private boolean interceptFlag;// 取消下载
	private boolean nDialog;// 显示更新提示框
	private boolean dDialog;// 显示下载进度框
	private boolean iDialog;// 显示安装对话框
	private boolean force;// 强制升级
	private boolean install;// 下载后安装/打开
	private boolean exit;// 安装后退出
	private String fileRoot;// 保存目录
	private String fileName;// 文件名
	private String fileUrl;// 下载地址
	private String fileTitle;// 标题
	private String fileMessage;// 提示信息
	/**
	 * Nothing here joins fileRoot and fileName into this path, so it must be set on its own and
	 * can disagree with them.
	 */
	private String saveFileName;// 保存路径

	public boolean isInterceptFlag() {
		return interceptFlag;
	}

	public void setInterceptFlag(boolean interceptFlag) {
		this.interceptFlag = interceptFlag;
	}

	public boolean getnDialog() {
		return nDialog;
	}

	public void setnDialog(boolean nDialog) {
		this.nDialog = nDialog;
	}

	public boolean getdDialog() {
		return dDialog;
	}

	public void setdDialog(boolean dDialog) {
		this.dDialog = dDialog;
	}

	public boolean getiDialog() {
		return iDialog;
	}

	public void setiDialog(boolean iDialog) {
		this.iDialog = iDialog;
	}

	public boolean getForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public boolean getInstall() {
		return install;
	}

	public void setInstall(boolean install) {
		this.install = install;
	}

	public boolean getExit() {
		return exit;
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}

	public String getFileRoot() {
		return fileRoot;
	}

	public void setFileRoot(String fileRoot) {
		this.fileRoot = fileRoot;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	public String getFileMessage() {
		return fileMessage;
	}

	public void setFileMessage(String fileMessage) {
		this.fileMessage = fileMessage;
	}

	public String getSaveFileName() {
		return saveFileName;
	}

	public void setSaveFileName(String saveFileName) {
		this.saveFileName = saveFileName;
	}
}
