/*
 * Creates pool threads named "jz_thread_pool->1", "jz_thread_pool->2" and so on, in the security
 * manager's thread group or else the creating thread's group, each applying the configured Android
 * priority when it starts and before running its task.
 */
package com.lormevio.accounting.util;

import android.os.Process;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lormevio.accounting.tinker.app.AppConfig;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
	/**
	 * getAndIncrement keeps numbers unique across concurrent newThread calls.
	 */
	private final AtomicInteger threadCounter = new AtomicInteger(1);

	private final ThreadGroup threadGroup;

	private int priority;

	public NamedThreadFactory(int priority) {
		SecurityManager securityManager = System.getSecurityManager();
		this.threadGroup = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread()
				.getThreadGroup();
		this.priority = priority;

	}


	@Override
	public Thread newThread(@NonNull final Runnable runnable) {
		final String threadName = "jz_thread_pool->" + threadCounter.getAndIncrement();
		Thread thread = new Thread(threadGroup, new Runnable() {
			@Override
			public void run() {
				// Process.setThreadPriority without a tid affects the calling thread, so it must
				// run inside the new thread.
				int nowPriority = Process.getThreadPriority(Process.myTid());
				if (nowPriority != priority) {
					Process.setThreadPriority(priority);
				}
				if (AppConfig.DEBUG) {
					Log.e("---", "create worker thread->" + threadName);
				}
				runnable.run();
			}
		}, threadName, 0);
		if (thread.isDaemon())
			thread.setDaemon(false);  // non-daemon -- program won't exit while these threads are active

		return thread;

	}
}
