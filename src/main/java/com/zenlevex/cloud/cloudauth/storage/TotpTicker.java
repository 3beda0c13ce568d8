/*
 * Runs a repeating callback aligned to TimeStep slots, using ClockSource's corrected time. Each
 * run calls onStep once when the slot index changes, then onTick with the milliseconds left in the
 * slot. It then reposts itself on a Handler bound to the creating thread's Looper, timed to the
 * next multiple of period within the slot. stop only sets a flag, so a post already queued still
 * runs but returns at once; a stopped ticker cannot be started again.
 */
package com.zenlevex.cloud.cloudauth.storage;

import android.os.Handler;

/**
 * 基于指定周期把时间划成多个时间片的时间信息通知
 * 
 */
public class TotpTicker implements Runnable {

	private final Handler handler = new Handler();
	private final TimeStep timeStep;
	private final ClockSource clock;
	private final long period;
	public static interface TickListener {
		void onTick(long millisUntilNextStep);
		void onStep();
	}
	private TickListener listener;
	private boolean stopped;
	/**
	 * No real slot index equals Long.MIN_VALUE, so the first run calls onStep.
	 */
	private long lastStep = Long.MIN_VALUE;

	public TotpTicker(TimeStep timeStep, ClockSource clock, long period) {
		this.timeStep = timeStep;
		this.clock = clock;
		this.period = period;
	}

	private void notifyTick(long millisUntilNextStep) {
		if (listener != null && !stopped)
			listener.onTick(millisUntilNextStep);
	}

	private long stepIndex(long timeMillis) {
		return timeStep.stepIndex(timeMillis / 1000);
	}

	private long timeUntilNextStep(long now) {
		long nextStep = stepIndex(now) + 1;
		// With a 30 s step and now at 65500 ms, the index is 2 and the next slot starts at 90 s,
		// so the result is 24500 ms.
		return timeStep.stepStart(nextStep) * 1000 - now;
	}

	private void scheduleNext() {
		long currentTicks = offsetWithinStep(clock.getCorrectedTimeMillis());
		// At 65500 ms with a 30 s step, the offset into the slot is 5500 ms; with period 1000 the
		// delay is 1000 - 500 = 500 ms.
		long delay = period - currentTicks % period;
		handler.postDelayed(this, delay);
	}

	private long offsetWithinStep(long now) {
		return now - timeStep.stepStart(stepIndex(now)) * 1000;
	}

	private void notifyStep() {
		if (listener != null && !stopped)
			listener.onStep();
	}

	/**
	 * 启动时间片、时间定时通知处理
	 */
	public void start() {
		if (stopped) {
			throw new IllegalStateException("Task already stopped and cannot be restarted.");
		}
		run();
	}
	
	public void setListener(TickListener listener) {
		this.listener = listener;
	}
	
	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		if (stopped)
			return;
		long now = clock.getCorrectedTimeMillis();
		long nowStep = stepIndex(now);
		if (lastStep != nowStep) {
			lastStep = nowStep;
			notifyStep();
		}
		notifyTick(timeUntilNextStep(now));
		scheduleNext();
	}
}
