/*
 * Runs as one worker of the pool: it waits on the pool's shared task vector, takes the head task,
 * and performs an HTTP GET or POST for tasks whose type is xmlLists or jsonLists. It turns the
 * outcome into a numeric status and posts that status, with the response text, to the task's
 * Handler. Status 0 means the task asked for no connection, 1 that CommonManager.isHttpConnect
 * refused its condition code, 2 that no network was found, 3 to 7 the matching error strings, 8 an
 * empty response, and 12 usable data.
 */
package com.wj.manager;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * 线程管理
 */
public class ThreadManager extends Thread {

	private ThreadPoolManager threadPoolManager;
	private Vector<Task> taskQueue;
	/**
	 * Checked by the outer loop and by the wait loop, so after shutDown a worker leaves once it
	 * wakes or finishes its current task. awake clears the flag, but a worker whose run has
	 * already returned does not start again.
	 */
	private boolean shutDown = false;

	public ThreadManager(ThreadPoolManager threadPoolManager, Vector<Task> taskQueue, String name) {
		super(name);
		this.threadPoolManager = threadPoolManager;
		this.taskQueue = taskQueue;
	}

	public void run() {
		HttpManager httpManager = null;
		while (!shutDown) {
			Task task = null;
			synchronized (taskQueue) {
				// Takes the pool's vector on every pass. It is the object the pool locks in
				// addTask, so addTask's notifyAll wakes this wait.
				taskQueue = threadPoolManager.getTaskQueue();
				while (!shutDown && taskQueue.isEmpty()) {
					try {
						taskQueue.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The vector can still be empty here when the wait ended because of shutDown; task
				// then stays null and nothing runs.
				if (!taskQueue.isEmpty()) {
					task = taskQueue.remove(0);
				}
			}
			if (task != null) {
				// Only tasks with status "0" run, and setting "1" marks the task as taken. A task
				// with any other status is dropped without a message to its handler.
				if (CommonManager.compare(task.getStatus(), "0")) {
					task.setStatus("1");
					// A task type other than xmlLists or jsonLists is taken off the queue without
					// any work or message.
					if (CommonManager.compare(task.getTaskType(), "xmlLists")) {
						// 通信返回的数据
						Handler handler = task.getHandler();
						String xmlData = "";
						int netStatus;
						if (task.isConnect()) {
							if (CommonManager.isHttpConnect(task.getConditionCode())) {
								if (CommonManager.isNetworkConnected()) {
									httpManager = new HttpManager('t');
									// A null entity selects GET; otherwise the entity is sent as
									// the POST body.
									if (task.getEntity() == null) {
										xmlData = httpManager.connectHttpGet(task.getUrl());
									} else {
										xmlData = httpManager.connectHttpPost(task.getUrl(), task.getEntity());//HttpPost
									}

									// The result from HttpManager is compared against fixed
									// strings. For example, "so time out" gives status 4, while
									// any other non-empty text counts as data with status 12.
									if (CommonManager.isNotEmpty(xmlData)) {
										if (CommonManager.compare(xmlData, "network error")) {
											netStatus = 3;
										} else if (CommonManager.compare(xmlData, "so time out")) {
											netStatus = 4;
										} else if (CommonManager.compare(xmlData, "connection time out")) {
											netStatus = 5;
										} else if (CommonManager.compare(xmlData, "empty connect")) {
											netStatus = 6;
										} else if (CommonManager.compare(xmlData, "service error")) {
											netStatus = 7;
										} else {
											netStatus = 12;
										}
									} else {
										netStatus = 8;
									}
								} else {
									netStatus = 2;
								}
							} else {
								netStatus = 1;
							}
						} else {
							netStatus = 0;
						}

						// Removed before sending, so the handler may re-add the same condition
						// code at once. addTask reads the list under the same lock.
						synchronized (taskQueue) {
							ThreadPoolManager.tasklist.remove(task.getConditionCode());
						}
						// The status becomes msg.what and the response text becomes msg.obj, so on
						// status 12 the handler reads the data from obj. For statuses 0, 1 and 2,
						// obj is the empty string.
						Message msg = handler.obtainMessage(netStatus, xmlData);
						// A non-zero delay from the task postpones delivery on the handler's side;
						// the worker does not wait for it and goes back to the queue.
						if (task.getDelayedTime() != 0) {
							handler.sendMessageDelayed(msg, task.getDelayedTime());
						} else {
							handler.sendMessage(msg);
						}
					} else if(CommonManager.compare(task.getTaskType(), "jsonLists")) {
						// 通信返回的数据
						Handler handler = task.getHandler();
						String jsonData = "";
						int netStatus;
						if (task.isConnect()) {
							if (CommonManager.isHttpConnect(task.getConditionCode())) {
								if (CommonManager.isNetworkConnected()) {
									httpManager = new HttpManager('t');
									if (task.getEntity() == null) {
										jsonData = httpManager.connectHttpGet(task.getUrl());
									}else{
										jsonData = httpManager.connectHttpPost(task.getUrl(), task.getEntity());//HttpPost
									}
									if (CommonManager.isNotEmpty(jsonData)) {
										if (CommonManager.compare(jsonData, "network error")) {
											netStatus = 3;
										} else if (CommonManager.compare(jsonData, "so time out")) {
											netStatus = 4;
										} else if (CommonManager.compare(jsonData, "connection time out")) {
											netStatus = 5;
										} else if(CommonManager.compare(jsonData, "empty connect")) {
											netStatus = 6;
										} else if(CommonManager.compare(jsonData, "service error")) {
											netStatus = 7;
										} else { 
											netStatus = 12;
										}
									} else {
										netStatus = 8;
									}
								} else {
									netStatus = 2;
								}
							} else {
								netStatus = 1;
							}
						} else {
							netStatus = 0;
						}

						// Same removal as in the xmlLists branch, done under the vector's lock
						// before the message is sent.
						synchronized (taskQueue) {
							ThreadPoolManager.tasklist.remove(task.getConditionCode());
						}
						Message msg = handler.obtainMessage(netStatus, jsonData);
						if (task.getDelayedTime() != 0) {
							handler.sendMessageDelayed(msg, task.getDelayedTime());
						} else {
							handler.sendMessage(msg);
						}
					}
				}
			}
		}
	}

	public void shutDown() {
		shutDown = true;
	}

	public void awake() {
		shutDown = false;
	}
}
