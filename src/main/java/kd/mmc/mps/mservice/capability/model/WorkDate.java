/*
 * Represents one calendar entry for WorkCalendarModel: its midnight instant in milliseconds, its
 * day type and its index in the model's sorted list. The previous and next links are filled in by
 * WorkCalendarModel while loading and point to the nearest working entries, or are null past
 * either end.
 */
package kd.mmc.mps.mservice.capability.model;

import java.util.Calendar;

public class WorkDate {
	private long date;
	private WorkDate previousWorkDay;
	private WorkDate nextWorkDay;
	private WorkCalendarDayType dayType;
	private int dateIdx;

	public WorkDate(Calendar date, WorkCalendarDayType dateType, int dateIdx) {
		this.date = date.getTimeInMillis();
		this.dayType = dateType;
		this.dateIdx = dateIdx;
	}

	public WorkDate getPreviousWorkDay() {
		return previousWorkDay;
	}

	public void setPreviousWorkDay(WorkDate previousWorkDay) {
		this.previousWorkDay = previousWorkDay;
	}

	public WorkDate getNextWorkDay() {
		return nextWorkDay;
	}

	public void setNextWorkDay(WorkDate nextWorkDay) {
		this.nextWorkDay = nextWorkDay;
	}

	/**
	 * Builds a new Calendar on each call, so callers may change the result without affecting this
	 * entry.
	 */
	public Calendar getDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(this.date);
		return cal;
	}

	public WorkCalendarDayType getDayType() {
		return dayType;
	}
	
	public int getPeriod() {
		return this.dateIdx;
	}
}
