/*
 * Lazily created singleton that runs ParserObjectThread tasks on a fixed-size ThreadPoolExecutor.
 * parserObjectHandler counts the event as queued, wraps the object with the given EventManager,
 * and submits it. When the bounded queue and every thread are full, the rejection handler logs a
 * warning and the task is dropped. The pool size and queue capacity are read from the "server"
 * properties when the class loads. dump reports pool counters together with AvmonRuntime rates as
 * text.
 */
package com.hp.avmonserver.event.parser.base;

import com.hp.avmonserver.event.handler.kpi.SaveKpiToDBHandler;
import com.hp.avmonserver.event.manager.AvmonRuntime;
import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.utils.PropUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolManager {

	private static final Logger logger = LoggerFactory.getLogger(ThreadPoolManager.class);

	/**
	 * Created on the first newInstance call; the synchronized method makes sure only one instance
	 * is built.
	 */
	private static ThreadPoolManager tpm = null;

	private final static int CORE_POOL_SIZE = PropUtil.getInt(
			"server", "avmon.server.threadpool.size");

	private final static int MAX_POOL_SIZE = PropUtil.getInt("server",
			"avmon.server.threadpool.size");

	/**
	 * Core and maximum sizes come from the same property, so the pool never grows past its core
	 * size and this keep-alive time has no effect on core threads.
	 */
	private final static int KEEP_ALIVE_TIME = 0;

	private final static int WORK_QUEUE_SIZE = PropUtil.getInt("server",
			"avmon.server.kpi.queue.size");

	private static EventManager eventManager;
	
	public static EventManager getEventManager() {
		return eventManager;
	}

	public static void setEventManager(EventManager eventManager) {
		ThreadPoolManager.eventManager = eventManager;
	}

	/**
	 * Bounded to WORK_QUEUE_SIZE; once it is full and all threads are busy, execute hands the task
	 * to the handler below.
	 */
	ArrayBlockingQueue eventQueue = new ArrayBlockingQueue(WORK_QUEUE_SIZE);

	/**
	 * The rejected task never runs, so its run method never updates the AvmonRuntime task or done
	 * counters.
	 */
	final RejectedExecutionHandler handler = new RejectedExecutionHandler() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			logger.warn("KpiEventOverflow , drop the event.");
		}

	};

	final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE,
			MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MICROSECONDS, eventQueue,
			handler);

	/**
	 * @return the shared thread pool manager
	 */
	public static synchronized ThreadPoolManager newInstance() {
		if (tpm == null) {
			tpm = new ThreadPoolManager();
		}
		return tpm;
	}

	private ThreadPoolManager() {
	}

	/**
	 * Each call replaces the static eventManager with the given one, while every task keeps the
	 * manager it was created with.
	 */
	public void parserObjectHandler(ParserObject parserObject, EventManager eventManager) {
		AvmonRuntime.queneEvent();
		setEventManager(eventManager);
		ParserObjectThread parserObjectThread = new ParserObjectThread(parserObject);
		parserObjectThread.setEventManager(eventManager);
		threadPool.execute(parserObjectThread);
	}
	
	/**
	 * Uses the singleton and creates it if needed; each line ends in "\n\r", and the queue size
	 * reflects only the moment of the call.
	 */
	public static String dump() {
		ThreadPoolManager tpm = ThreadPoolManager.newInstance();		
		String s = "";
		s += String.format("*******************************\n\r");
		s += String.format("\tActive Thread: %d\n\r", tpm.threadPool.getActiveCount());
		s += String.format("\tTask Count: %d\n\r", tpm.threadPool.getTaskCount());
		s += String.format("\tTask Done: %d\n\r", tpm.threadPool.getCompletedTaskCount());
		s += String.format("\tQueue Size: %d\n\r", tpm.threadPool.getQueue().size());
		s += String.format("\tLargestPoolSize: %d\n\r", tpm.threadPool.getLargestPoolSize());
		s += String.format("\tCorePoolSize: %d\n\r", tpm.threadPool.getCorePoolSize());
		s += String.format("\tMaximumPoolSize: %d\n\r", tpm.threadPool.getMaximumPoolSize());
		s += String.format("\tTask Speed: %d task/sec\n\r", AvmonRuntime.getTaskSpeed());
		s += String.format("\tDone Speed: %d task/sec\n\r", AvmonRuntime.getDoneTaskSpeed());
		
		s += String.format("\tKpiEvent-Save-Queue: %d \n\r", SaveKpiToDBHandler.getKpiEventQueue());
		s += String.format("\tKpiEvent-Save-Speed: %d kpi/sec\n\r", AvmonRuntime.getSaveKpiSpeed() );
		s += String.format("\tTotal Message Received: %d \n\r", AvmonRuntime.getMessageCount());
		return s;
	}
	
}
