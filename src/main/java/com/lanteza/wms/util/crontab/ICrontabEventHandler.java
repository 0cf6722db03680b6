package com.lanteza.wms.util.crontab;

/**
 * Receiver of a CrontabEvent: called by the crontab timer in each minute the event's schedule
 * matches.
 */
public interface ICrontabEventHandler
{
	/**
	 * The matched event itself is passed in, so one handler can serve several schedules.
	 */
	public void onCronEvent(CrontabEvent event);
}
