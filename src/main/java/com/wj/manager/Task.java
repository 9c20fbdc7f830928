/*
 * Carries the inputs and state of one queued network job: the URL and optional entity for the
 * request, a Handler for the result, a priority and a status string. The fields are plain, with no
 * checks, so meanings such as which priority runs first depend entirely on the code that reads
 * them.
 */
package com.wj.manager;

import android.os.Handler;

import org.apache.http.HttpEntity;

/**
 * 线程池任务
 */
public class Task {
	private String taskType;// 任务类型(xmlLists/jsonLists)
	private int priority;// 优先级(大者先执行)
	private int netStatus;// 网络状态码
	private boolean connect;// 是否连网
	private String url;// 连接地址
	private HttpEntity entity;// 实体(Post方式)
	private String conditionCode;// 条件码
	private Handler handler;// 结果处理
	/**
	 * The only field with a non-default start value, so a new task reads as waiting.
	 */
	private String status = "0";// 0:等待 1:执行

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getNetStatus() {
		return netStatus;
	}

	public void setNetStatus(int netStatus) {
		this.netStatus = netStatus;
	}

	public boolean isConnect() {
		return connect;
	}

	public void setConnect(boolean connect) {
		this.connect = connect;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public String getConditionCode() {
		return conditionCode;
	}

	public void setConditionCode(String conditionCode) {
		this.conditionCode = conditionCode;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 结果延时发送(毫秒):不延时
	 */
	public long getDelayedTime() {
		// Always 0, whatever the task's fields hold, so there is no per-task delay to configure.
		return 0;
	}
}
