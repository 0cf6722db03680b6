package com.lanteza.wms.util.crontab;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/*
 * CrontabTimer
 * 
 * Class that drives a CronTab like scheduler.
 */
public class CrontabTimer
{
	private static List<CrontabEvent> events = Collections.synchronizedList(new LinkedList<CrontabEvent>());		// Events that require event handling
	private static ScheduledExecutorService executor = null;
	private static CrontabRunnable eventRunner = new CrontabRunnable(events);

	/**
	 * Schedule the next run of the event task after the given delay in milliseconds.
	 */
	public static void reschedule(long delay) {
		executor.schedule(eventRunner, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Add an event to the timer
	 * 
	 * @param event  - CrontabEvent to add
	 * @return  true if the event was added, false if not
	 */
	static public boolean add(CrontabEvent event) {
		if (events.contains(event))
			events.remove(event);
		boolean oldAdd = events.add(event);
		if (oldAdd && !isRunning())
			start();
		return oldAdd;
	}

	/**
	 * Remove an event from the timer
	 * 
	 * @param event  - CrontabEvent to remove
	 */
	static public void remove(CrontabEvent event) {
		events.remove(event);
		if (events.isEmpty())
			stop();
	}
	
	/**
	 * Test to see if the timer is running
	 * 
	 * @return true if the events timer is running, false if it is stopped
	 */
	static private boolean isRunning() {
		return executor == null ? false : true;
	}

	/**
	 * Start the events timer when the first event is added. 
	 * This method will be called internally when the first event is added.
	 */
	static private void start() {
		if (executor == null) {
			ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
			exec.schedule(CrontabTimer.eventRunner, 1L, TimeUnit.MILLISECONDS);
			executor = exec;
		}
	}
	
	/**
	 * Stop the events timer once the last event is removed.
	 * This method will be automatically called when the last event is removed
	 */
	static private void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}
}
