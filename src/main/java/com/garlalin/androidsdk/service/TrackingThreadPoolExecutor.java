/*
 * Thread pool that keeps each task in a synchronized list from just before it starts until just
 * after it ends. Callers on other threads can then ask whether a given task is executing at that
 * moment.
 */
package com.garlalin.androidsdk.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that keeps track of the tasks currently running.
 */
final class TrackingThreadPoolExecutor extends ThreadPoolExecutor {

	private List runningTasks = Collections.synchronizedList(new ArrayList());

	public TrackingThreadPoolExecutor(int corePoolSize, int maxPoolSize,
			long keepAliveTime, TimeUnit unit, BlockingQueue queue) {
		super(corePoolSize, maxPoolSize, 5000L, unit, queue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		runningTasks.add(r);
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		runningTasks.remove(r);
	}

	/**
	 * Is the given <b>task</b> currently running ?
	 */
	public boolean isRunning(Runnable r) {
		// Matching goes through the given task's equals, so for MediaDownloadJob any running job
		// with the same ad id counts.
		return runningTasks.contains(r);
	}

}
