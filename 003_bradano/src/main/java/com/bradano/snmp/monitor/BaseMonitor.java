/*
 * Serves as the common base for the monitor threads, holding the database connector, a separate
 * LicenceManager for event logging, the finished flag and the schedule. Subclasses refresh the
 * schedule with setSchedule and then call computeNextRun at the end of each pass. computeNextRun
 * asks isInWorkingHours, which reads time-of-day and day-of-week settings from static MonitorUtils
 * fields, and picks a normal interval, a long out-of-hours interval or a sleep until the next
 * daily start time. waitUpTo then performs the sleep in bounded chunks.
 */
package com.bradano.snmp.monitor;

import com.bradano.LogUtil;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;

import java.util.GregorianCalendar;

public class BaseMonitor implements Runnable {
	
	protected LicenceManager connector = null;
	private LicenceManager eventLog = null;
	boolean finished = false;
	
	protected int checkInterval = 60;
	
	private int outHoursInterval = 240;
	private int startOffset = 0;
	private long lastDuration = -1; 
	private long lastRunTime = -1;
	
	protected BaseMonitor(LicenceManager la) {
		this.connector = la;
		eventLog = new LicenceManager();
	}

	public void run() {
		throw new UnsupportedOperationException("You have not overridden the run() method in your extended Monitor class.");
	}
	
	protected final void setSchedule(int interval, int outof, int offset) {
		this.checkInterval=interval;
		// Non-positive intervals become 1 minute, so computeNextRun never works from a zero or
		// negative interval; the offset is not checked.
		if(this.checkInterval <= 0)
			this.checkInterval = 1; 
		this.outHoursInterval = outof;
		if(this.outHoursInterval <=0)
			this.outHoursInterval = 1;
		this.startOffset = offset;
	}
	
	protected final long computeNextRun(long currentTime, long endTime) {
		long sleepInterval =0;
		// Stored for describeLastRun.
		lastDuration = endTime - currentTime;
		lastRunTime=endTime;
		GregorianCalendar instant = new GregorianCalendar();
		instant.setTimeInMillis(endTime);
		if(isInWorkingHours(instant)) {
			//compute the next scheduled start time
			GregorianCalendar now = new GregorianCalendar();
			now.setTimeInMillis(endTime);
			// This is today's date at the hour in serialMaxLength and the minute in
			// serialMinChecks, in the default time zone; the same pair marks the first boundary in
			// isInWorkingHours.
			GregorianCalendar stop = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), 
					now.get(GregorianCalendar.DATE),MonitorUtils.serialMaxLength, MonitorUtils.serialMinChecks,0);
			if(now.after(stop)) {
				//today's start time has passed
				stop.add(GregorianCalendar.DAY_OF_YEAR, 1);
			}				

			if(MonitorUtils.unknownPrefix != null && MonitorUtils.unknownPrefix.length()>=7) {
				// Maps DAY_OF_WEEK to 0 for Monday through 6 for Sunday (Sunday is 1, giving -1,
				// which is moved to 6) to index the first seven characters of unknownPrefix.
				int dayNumber=stop.get(GregorianCalendar.DAY_OF_WEEK)-2;
				if(dayNumber<0) dayNumber=6;
				// Only one extra day is added here, however many following days are also marked.
				if (MonitorUtils.unknownPrefix.charAt(dayNumber)!='X') {
					stop.add(GregorianCalendar.DAY_OF_YEAR, 1);
				}
			}

			//the difference is the number of ms to sleep for!
			sleepInterval = stop.getTimeInMillis() - now.getTimeInMillis();
			
			// The threshold uses int arithmetic: with outHoursInterval 240 it is 18,000,000 ms,
			// five hours.
			if(sleepInterval < outHoursInterval*75000) {
				//close to the start time - add the random and start offsets
				sleepInterval += 1000*connector.getWebinfInt("device_monitor_rand_offset",0);				
				// The random offset setting is in seconds, while startOffset is in minutes.
				sleepInterval += startOffset*1000*60;

			
			}
			else {
				//otherwise - default out-of-hours sleep time
				sleepInterval = 1000 * 60 * outHoursInterval + currentTime - endTime;
			}

		}
		else {
			//default sleep time
			sleepInterval = 1000 * 60 * checkInterval + currentTime - endTime;
		}
		
		// The other two branches subtract the pass duration: checkInterval 60 and a 10-minute pass
		// give 3,600,000 - 600,000 = 3,000,000 ms, and a pass longer than the interval gives a
		// negative value.
		return sleepInterval;
	}
	
	public static long waitUpTo(long timeToSleep) {
		long slept=0;
		if (timeToSleep>0) {
			long now=System.currentTimeMillis();
			long targetWakeup=now+timeToSleep;
			// Sleeps at most 30 s at a time and rechecks the clock, stopping when either the
			// wall-clock target or the summed sleep time is reached; a zero or negative request
			// returns 0 without sleeping.
			while (now<targetWakeup && (slept<timeToSleep)) {
                                long sl=Math.min(30000,targetWakeup-now);
                                try {
                                	Thread.sleep(sl);
                                	slept += sl;
									now=System.currentTimeMillis();
                                } catch (InterruptedException ex) {
                                	LogUtil.logError("waitFor() interrupted in thread "+Thread.currentThread().getName(), ex);
                                	// Restores the interrupt flag and returns the time slept so
                                	// far.
                                	Thread.currentThread().interrupt();
                                	return(slept);
                                }
			}
		}
		return(slept);
	}
	
	static boolean isInWorkingHours(GregorianCalendar instant) {
		// When both hour settings are zero the check is off and every instant gives false.
		if (MonitorUtils.serialMaxLength==0 && MonitorUtils.macMaxLength==0) return(false);
		// True when the instant is before the hour and minute held in serialMaxLength and
		// serialMinChecks, e.g. 06:59 against 7 and 0.
		if (!(instant.get(GregorianCalendar.HOUR_OF_DAY)>MonitorUtils.serialMaxLength ||
				instant.get(GregorianCalendar.HOUR_OF_DAY)==MonitorUtils.serialMaxLength && instant.get(GregorianCalendar.MINUTE)>=MonitorUtils.serialMinChecks)) {
			return(true);
		}
		// True when the instant is after macMaxLength:hostnameMinChecks; the given minute itself
		// does not count, so 18:00 against 18 and 0 gives false and 18:01 gives true.
		if (!(instant.get(GregorianCalendar.HOUR_OF_DAY)<MonitorUtils.macMaxLength ||
				instant.get(GregorianCalendar.HOUR_OF_DAY)==MonitorUtils.macMaxLength && instant.get(GregorianCalendar.MINUTE)<=MonitorUtils.hostnameMinChecks)) {
			return(true);
		}
		if(MonitorUtils.unknownPrefix != null && MonitorUtils.unknownPrefix.length() >= 7) {
			int dayNumber=instant.get(GregorianCalendar.DAY_OF_WEEK)-2;
			if(dayNumber<0)
				dayNumber = 6;
			// Any character other than 'X' makes the whole day give true.
			if (MonitorUtils.unknownPrefix.charAt(dayNumber)!='X') {
				return(true);
			}
		}
		return(false);
	}
	
	public final void logMonitor(String message) {
		this.eventLog.logMessage("MON",message);
    }
	
	public final void logWithCategory(String cat, String message) {
		this.eventLog.logMessage(cat, message);
	}
	
	public final boolean isFinished() {
		return finished;
	}
	
	public final String describeLastRun() {
		// Returns "-" until computeNextRun has recorded a positive duration.
		if (this.lastDuration>0 && this.lastRunTime>0)
			return("Completed "+LicenceManager.formatMillis(lastRunTime)+", duration "+LicenceManager.formatHoursMinutesSeconds(lastDuration));
		return("-");
	}
	
}
