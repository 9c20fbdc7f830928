/*
 * Keeps one process-wide pool of ThreadManager workers and a priority-ordered task vector that
 * they share. addTask inserts a task unless its condition code is already in tasklist, in which
 * case the handler is answered at once. Workers take tasks from the head and remove the code once
 * they finish. shutDown and wake flip each worker's flag, and destroy waits for the vector to
 * drain, stops the workers and drops the singleton, so the next getInstance builds a new pool.
 */
package com.wj.manager;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.jaltero.yq.unit.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 线程池管理
 */
public class ThreadPoolManager {
	
	private int size; // 线程数
	private Queue<ThreadManager> queue; // 线程池
	private Vector<Task> taskQueue; // 任务队列
	/**
	 * Static and recreated by each new pool. addTask adds each code, and it is removed when a
	 * worker finishes an xmlLists or jsonLists task or when clearTaskQueue drops the pending task.
	 */
	public static List<String> tasklist = null; // 任务条件码的集合 用于判断任务是否已在队列中

	private volatile boolean isShutDown = false; // shutDown后工作线程不再取任务

	public static int defaultSize1 = Constants.THREADPOOLLOW;
	public static int defaultSize2 = Constants.THREADPOOLHIGH;

	private static ThreadPoolManager threadPoolManager = null;
	public Handler handler = null;

	/**
	 * Builds the pool lazily with size 0, which picks the default size. destroy resets the
	 * singleton, so a later call starts new workers.
	 */
	public static ThreadPoolManager getInstance() {
		if (threadPoolManager == null) {
			threadPoolManager = new ThreadPoolManager();
		}
		return threadPoolManager;
	}

	private ThreadPoolManager() {
		this(0);
	}

	private ThreadPoolManager(int size) {
		// A size of zero or less takes the default from the SDK level: THREADPOOLHIGH on HONEYCOMB
		// or later, THREADPOOLLOW below it.
		if (size <= 0) {
			if (CommonManager.getPhoneAndroidSDK() >= Build.VERSION_CODES.HONEYCOMB) {
				this.size = defaultSize2;
			} else {
				this.size = defaultSize1;
			}
		} else {
			this.size = size;
		}
		queue = new ConcurrentLinkedQueue<ThreadManager>();
		taskQueue = new Vector<Task>();
		tasklist = new ArrayList<String>();
		// init runs last, after the vector and tasklist exist, because each started worker reads
		// the vector at once.
		init();
	}

	private void init() {
		synchronized (taskQueue) {
			if (size > 0) {
				// Each worker gets this pool and the shared vector and is named "Thread " plus its
				// index, for example "Thread 0".
				for (int i = 0; i < size; i++) {
					ThreadManager t = new ThreadManager(this, taskQueue, "Thread " + i);
					queue.add(t);
					t.start();
				}
			}
		}
	}

	public void shutDown() {
		synchronized (taskQueue) {
			// Workers blocked in wait are not notified here, so they see the flag only when a
			// later notifyAll, such as the one from addTask or destroy, wakes them.
			isShutDown = true;
			if (queue != null) {
				for (ThreadManager t : queue) {
					t.shutDown();
				}
			}
		}
	}

	public void wake() {
		synchronized (taskQueue) {
			isShutDown = false;
			if (queue != null) {
				for (ThreadManager t : queue) {
					t.awake();
				}
			}
		}
	}

	public void destroy() {
		// Blocks the caller, polling every 10 seconds until workers drain the queue. After shutDown
		// the workers take no more tasks, so the queue is not waited for.
		while (!isShutDown && !taskQueue.isEmpty()) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (queue) {
			if (queue != null) {
				for (ThreadManager t : queue) {
					t.shutDown();
				}
			}
		}
		threadPoolManager = null;
		synchronized (taskQueue) {
			taskQueue.clear();
			// Releases the workers waiting for a task, so they see shutDown and end.
			taskQueue.notifyAll();
		}
	}

	public void addTask(Task task, Handler handler) {
		synchronized (taskQueue) {
			boolean isInTaskQueue = false;
			// A linear scan using CommonManager.compare. A match means a task with the same
			// condition code is still queued or running.
			if (CommonManager.isNotEmpty(tasklist)) {
				for (int i = 0; i < tasklist.size(); i++) {
					String conditionCodeString = tasklist.get(i);
					if (CommonManager.compare(conditionCodeString, task.getConditionCode())) {
						isInTaskQueue = true;
						break;
					}
				}
			}
			// 加入队列:
			if (!isInTaskQueue) {
				// The code is recorded before insertion, so a second addTask with the same code is
				// refused until the worker removes it.
				tasklist.add(task.getConditionCode());
				task.setHandler(handler);
				// 优先级队列
				if (CommonManager.isNotEmpty(taskQueue)) { // 非空
					// Inserts before the first task of strictly lower priority, so equal
					// priorities keep their arrival order. For example, a queue with priorities
					// [5, 3, 3] becomes [5, 4, 3, 3] with a new 4 and [5, 3, 3, 3] with a new 3.
					for (int i = 0; i < taskQueue.size(); i++) {
						Task taskTemp = taskQueue.get(i);
						if(task.getPriority() > taskTemp.getPriority()){ // 插在优先级更低的任务之前
							taskQueue.add(i, task);
							break;
						} else if (i == (taskQueue.size() - 1)) { // 在尾部
							taskQueue.add(task);
							break;
						}
					}
				} else {
					taskQueue.add(task);
				}
				// Wakes every waiting worker; those that find the vector empty again go back to
				// waiting.
				taskQueue.notifyAll();
			} else {
				// A duplicate is not queued; its handler gets a message carrying only the task's
				// own net status, with no response data.
				Message msg = handler.obtainMessage(task.getNetStatus());
				handler.sendMessage(msg);
			}

		}
	}

	public ThreadManager getIdleThread() throws Exception {
		synchronized (queue) {
			// 等待有空闲线程被释放
			while (queue.isEmpty()) {
				// Waits until releaseThread puts a worker back. Both lock the same queue, so the
				// notifyAll there ends this wait.
				queue.wait();
			}
			return queue.poll();
		}
	}

	public void releaseThread(ThreadManager t) {
		synchronized (queue) {
			queue.add(t);
			queue.notifyAll();
		}
	}

	public Vector<Task> getTaskQueue() {
		return taskQueue;
	}

	public void clearTaskQueue() {
		synchronized (taskQueue) {
			// Codes are removed before the vector is cleared, so addTask accepts them again. Codes
			// of tasks that workers have already taken stay until those workers remove them.
			for (Task task : taskQueue)
				tasklist.remove(task.getConditionCode());
			taskQueue.clear();
		}
	}

	/**
	 * Drops pending tasks and their condition codes, so addTask accepts those codes again.
	 * Running tasks continue.
	 */
	public void pauseAllThread() {
		clearTaskQueue();
	}
}
