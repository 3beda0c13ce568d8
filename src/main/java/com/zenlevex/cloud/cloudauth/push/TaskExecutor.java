package com.zenlevex.cloud.cloudauth.push;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class TaskExecutor {
	public static int poolSize = 20;
	private ScheduledExecutorService executor;

	private static TaskExecutor instance;

	private TaskExecutor() {
		executor = Executors
				.newScheduledThreadPool(poolSize);
	}

	public static synchronized TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}

	private ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors
					.newScheduledThreadPool(poolSize);
		}

		return executor;
	}

	public void execute(PushConnection conn, Runnable command) {
		if (!conn.connecting && !getExecutor().isTerminated()
				&& !executor.isShutdown()) {
			executor.submit(command);
		}
	}

	public void execute(Runnable command) {
		getExecutor();
		if (!getExecutor().isTerminated() && !executor.isShutdown()) {
			executor.submit(command);
		}

	}
}
