/*
 * Holds process-wide throughput counters in static fields. Three 60-slot arrays, indexed by the
 * wall-clock second, form a rolling one-minute ring: each inc method clears the slot for a new
 * second and then bumps it, and the speed getters average the ring over 60. Separate counters
 * track queued, in-progress and completed events per type. startProcessEvent moves one event from
 * the queue to in-progress, and endProcessEvent moves it from in-progress to completed.
 */
package com.hp.avmonserver.event.manager;

import com.hp.avmonserver.event.parser.base.ThreadPoolManager;

import java.util.Calendar;

public class AvmonRuntime {

	/**
	 * These values index currentEventCount and completeEventCount. Any other value passed to
	 * startProcessEvent or endProcessEvent throws ArrayIndexOutOfBoundsException.
	 */
	public static final int KPI_EVENT = 0;
	public static final int ALARM_EVENT = 1;
	public static final int OTHER_EVENT = 2;

	private static long queneEventCount = 0;
	private static long currentEventCount[] = new long[3];
	private static long completeEventCount[] = new long[3];
	private static String[] eventName = { "KpiEvent", "AlarmEvent", "OtherEvent" };
	// 保存60秒
	private static long taskCount[] = new long[60];
	private static long[] doneCount = new long[60];
	private static long[] kpiCount = new long[60];
	/**
	 * -1 means nothing has been counted yet, so the first inc call zeroes all three rings.
	 */
	private static int currentSecond = -1;

	public static void initTask() {
		for (int i = 0; i < 60; i++) {
			taskCount[i] = 0;
			doneCount[i] = 0;
			kpiCount[i] = 0;
		}
	}

	private static long messageCount = 0;

	public static long getMessageCount() {
		return messageCount;
	}

	public static void incTask() {
		Calendar cal = Calendar.getInstance();
		int second = cal.get(Calendar.SECOND);
		if (currentSecond == -1) {
			currentSecond = second;
			initTask();
		}
		// Only the slot for the new second is cleared. Seconds skipped with no activity keep their
		// old counts until the clock reaches them again.
		if (currentSecond != second) {
			taskCount[second] = 0;
			doneCount[second] = 0;
			kpiCount[second] = 0;
			currentSecond = second;
		}
		taskCount[currentSecond]++;
	}

	public static void incDoneTask() {
		Calendar cal = Calendar.getInstance();
		int second = cal.get(Calendar.SECOND);
		if (currentSecond == -1) {
			currentSecond = second;
			initTask();
		}
		if (currentSecond != second) {
			taskCount[second] = 0;
			doneCount[second] = 0;
			kpiCount[second] = 0;
			currentSecond = second;
		}
		doneCount[currentSecond]++;
	}

	public static void incKpiCount() {
		Calendar cal = Calendar.getInstance();
		int second = cal.get(Calendar.SECOND);
		if (currentSecond == -1) {
			currentSecond = second;
			initTask();
		}
		if (currentSecond != second) {
			taskCount[second] = 0;
			doneCount[second] = 0;
			kpiCount[second] = 0;
			currentSecond = second;
		}
		kpiCount[currentSecond]++;
	}

	public static long getTaskSpeed() {
		long total = 0;
		for (int i = 0; i < 60; i++)
			total += taskCount[i];
		// Integer average per second over the ring. For example, 150 tasks in the last minute
		// gives 150 / 60 = 2, and fewer than 60 gives 0.
		return total / 60;
	}

	public static long getDoneTaskSpeed() {
		long total = 0;
		for (int i = 0; i < 60; i++)
			total += doneCount[i];
		return total / 60;
	}

	public static long getSaveKpiSpeed() {
		long total = 0;
		for (int i = 0; i < 60; i++)
			total += kpiCount[i];
		return total / 60;
	}

	public static void queneEvent() {
		queneEventCount++;
	}

	public static void startProcessEvent(int eventType) {
		// The counts balance only when each event goes through queneEvent, then startProcessEvent,
		// then endProcessEvent. decQuene removes an event from the queue without counting it as
		// started.
		queneEventCount--;
		currentEventCount[eventType]++;
	}

	public static void endProcessEvent(int eventType) {
		currentEventCount[eventType]--;
		completeEventCount[eventType]++;
	}

	public static String dumpEventStatus() {
		return ThreadPoolManager.dump();
	}

	public static void main(String[] args) {
		System.out.println(dumpEventStatus());
	}

	public static void decQuene() {
		queneEventCount--;
	}

	public synchronized static void incMessageCount() {
		messageCount++;
	}
}
