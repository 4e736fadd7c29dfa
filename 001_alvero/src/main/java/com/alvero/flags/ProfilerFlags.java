/*
 * Names the bits of a long profiler flags word and tests them. Single-bit checks ask whether one
 * bit is set, while the allocation and CPU mode checks mask their group and compare it with one
 * exact combination, so any extra bit in the group makes them false.
 */
package com.alvero.flags;

public class ProfilerFlags {

	/**
	 * The shifts are int expressions widened to long; every one of them fits in the low 17 bits.
	 */
	private static final long allocationRecording = 1 << 1;
	private static final long allocationSampledStacks = 1 << 13;
	private static final long allocationObjectCounting = 1 << 14;
	private static final long cpuProfiling = 1 << 2;
	private static final long cpuTracing = 1 << 3;
	private static final long cpuCallCounting = 1 << 12;

	public static final long monitors = 1 << 7;
	public static final long internalError = 1 << 8;
	public static final long stackTelemetry = 1 << 9;
	public static final long exceptionTelemetry = 1 << 10;
	public static final long deadlockDetected = 1 << 11;
	public static final long tracingWillStart = 1 << 15;
	public static final long highBit = 1 << 16;
	
	/**
	 * Covers bits 1, 13 and 14; hasAllocationRecording is true when any of them is set.
	 */
	public static final long allocationMask = allocationRecording | allocationSampledStacks | allocationObjectCounting;

	public static final long allocationRecordingAlias = allocationRecording;
	public static final long allocationSampled = allocationRecording | allocationSampledStacks;
	public static final long allocationObjectCountingRecording = allocationRecording | allocationObjectCounting;

	public static final long cpuAll = cpuProfiling | cpuTracing | cpuCallCounting;
	public static final long cpuSampling = cpuProfiling;
	public static final long cpuTracingAndProfiling = cpuProfiling | cpuTracing;
	public static final long cpuCallCountingAndProfiling = cpuProfiling | cpuCallCounting;

	public static boolean isStackTelemetry(long flags) {
		return (flags & stackTelemetry) != 0;
	}

	public static boolean isMonitors(long flags) {
		return (flags & monitors) != 0;
	}

	public static boolean isExceptionTelemetry(long flags) {
		return (flags & exceptionTelemetry) != 0;
	}

	public static boolean hasAllocationRecording(long flags) {
		return (flags & allocationMask) != 0;
	}

	public static boolean isAllocationRecording(long flags) {
		return (flags & allocationMask) == allocationRecording;
	}

	/**
	 * For example bits 1 and 13 set give allocationSampled and true, but setting bit 14 as well
	 * changes the masked value and makes the result false.
	 */
	public static boolean isAllocationSampled(long flags) {
		return (flags & allocationMask) == allocationSampled;
	}

	public static boolean isAllocationObjectCounting(long flags) {
		return (flags & allocationMask) == allocationObjectCountingRecording;
	}

	public static boolean isCpuProfiling(long flags) {
		return (flags & cpuProfiling) != 0;
	}

	/**
	 * True only when the profiling bit is set and both the tracing and call counting bits are
	 * clear.
	 */
	public static boolean isCpuSampling(long flags) {
		return ((flags & cpuAll) == cpuSampling);
	}

	public static boolean isCpuTracingAndProfiling(long flags) {
		return (flags & cpuAll) == cpuTracingAndProfiling;
	}

	public static boolean isCpuCallCounting(long flags) {
		return ((flags & cpuAll) == cpuCallCountingAndProfiling);
	}

	public static boolean isDeadlockDetected(long flags) {
		return (flags & deadlockDetected) != 0;
	}

	/**
	 * Unlike isCpuTracingAndProfiling, this tests the tracing bit alone, whatever the other CPU
	 * bits are.
	 */
	public static boolean isCpuTracing(long flags) {
		return (flags & cpuTracing) != 0;
	}

	public static boolean isCpuCallCountingFlag(long flags) {
		return (flags & cpuCallCounting) != 0;
	}

	/**
	 * Builds a new map on each call from each single-bit constant to its name; the keys are
	 * autoboxed Long values, so a lookup must pass a Long, not an Integer.
	 */
	public static java.util.HashMap getFlagNames() {
		java.util.HashMap names = new java.util.HashMap();
		names.put(allocationRecording, "ALLOCATION_RECORDING_BIT");
		names.put(allocationSampledStacks, "ALLOCATION_RECORDING_SAMPLED_STACKS_BIT");
		names.put(allocationObjectCounting, "ALLOCATION_RECORDING_OBJECT_COUNTING_BIT");
		names.put(cpuProfiling, "CPU_PROFILING_BIT");
		names.put(cpuTracing, "CPU_TRACING_BIT");
		names.put(cpuCallCounting, "CPU_CALL_COUNTING_BIT");
		names.put(monitors, "MONITORS_BIT");
		names.put(internalError, "INTERNAL_ERROR_BIT");
		names.put(stackTelemetry, "STACK_TELEMETRY");
		names.put(exceptionTelemetry, "EXCEPTION_TELEMETRY");
		names.put(deadlockDetected, "DEADLOCK_DETECTED");
		names.put(tracingWillStart, "TRACING_WILL_START");
		return names;
	}
}
