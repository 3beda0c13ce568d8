package com.zenlevex.cloud.cloudauth.storage;

/**
 * 基于一个给定的时间步长划分时间的逻辑对象
 * 
 */
public class TimeStep {

	private final long offset;
	private final long step;
	
	/**
	 * 以给定的时间步长(秒单位)构建时间处理对象
	 * 
	 * @param step 时间步长值
	 */
	public TimeStep(long step) {
		this(step, 0);
	}

	/**
	 * 以给定的时间步长(秒单位)和初始偏移时间(秒单位)构建一个时间处理对象 
	 *
	 * @param step 时间步长值
	 * @param offset 初始时间偏移，不得为负数值
	 */
	public TimeStep(long step, long offset) {
		// A step of zero would divide by zero when the index is computed.
		if (step < 1) {
			throw new IllegalArgumentException("Time step must be positive: " + step);
		}
		checkNonNegative(offset);
		this.step = step;
		this.offset = offset;
	}

	private static void checkNonNegative(long value) {
		if (value < 0) {
			throw new IllegalArgumentException("Negative time: " + value);
		}
	}

	public long getStep() {
		return step;
	}

	/**
	 * 获得当前时间所在的时间片索引
	 * 
	 * @param timeSeconds 时间戳(秒单位)
	 * @return 时间片索引相对当前时间戳与初始时间戳及步长的一个关系计算结果
	 * @throws IllegalArgumentException 收到一个负数时间值传参时抛出
	 */
	public long stepIndex(long timeSeconds) {
		checkNonNegative(timeSeconds);
		timeSeconds -= offset;
		// Times before the offset round toward negative infinity; with step 30, -1 gives index -1,
		// not 0.
		return (timeSeconds >= 0)
				? (timeSeconds / step)
				: ((timeSeconds - (step - 1)) / step);
	}

	/**
	 * 获得指定时间片索引的时间起始时间戳
	 * 
	 * @param stepIndex 时间片索引
	 * @return 时间戳(秒单位)
	 */
	public long stepStart(long stepIndex) {
		// The result is in seconds, so callers multiply by 1000 to get milliseconds.
		return offset + step * stepIndex;
	}
}
