/*
 * Builds an in-memory work calendar from one stored calendar record and answers working-day
 * questions against it. The constructor sorts the date entries into a list of WorkDate nodes,
 * links each to its nearest previous and next working entry, and records for each date its list
 * index and a running working-day count. Lookups first normalize the input to midnight. Inside the
 * covered range they use the entries and links; outside it they fall back to the weekday rest
 * flags through search. Every query assumes the entry list is non-empty.
 */
package kd.mmc.mps.mservice.capability.model;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.mservice.capability.DateUtils;

public class WorkCalendarModel {

	private long calendarId;
	/**
	 * Entries sorted by date; a node's position here equals the index stored for its date in
	 * periods.
	 */
	private List<WorkDate> dates;
	/**
	 * Maps a midnight date to its index in dates for every entry; getWorkDaySeq also stores the
	 * sequence it derives for dates it had to compute.
	 */
	private HashMap<Date, Integer> periods;
	/**
	 * Maps a date to the cumulative working days up to and including it, with a half day counting
	 * 0.5: entry types W, H, R, W give 1, 1.5, 1.5, 2.5.
	 */
	private HashMap<Date, BigDecimal> dateworkday;
	/**
	 * Weekday rest flags, consulted only for dates that have no entry.
	 */
	private boolean isSatRest;
	private boolean isSunRest;
	private boolean isMonRest;
	private boolean isTueRest;
	private boolean isWenRest;
	private boolean isThuRest;
	private boolean isFriRest;

	/**
	 * First and last entries whose type is a working or half working day; they stay null when no
	 * entry is.
	 */
	private WorkDate maxDate = null;
	private WorkDate minDate = null;
	private Date endDate;

	public WorkCalendarModel(long calendarId) {
		this.calendarId = calendarId;
		initData();
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * 计算策略计算结束日为日历最大日期，如果没有在策略范围内，则计算策略结束日为规划起始日加规划周期
	 * @param planDate     规划起始日
	 * @param planOutLook  规划周期
	 */
	public void setEndDate(Date planDate, int planOutLook) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(planDate);
		calendar.add(Calendar.DAY_OF_MONTH, planOutLook);
		// Adds planOutLook days to planDate and caps the result at the last working entry, so
		// maxDate must be set: the 1st plus 30 gives the 31st unless the last working entry is
		// earlier.
		endDate = calendar.getTime().after(maxDate.getDate().getTime()) ? maxDate.getDate().getTime() : calendar.getTime();
	}

	/*
	 * 加载平台日历
	 */
	private void initData() {
		dates = new ArrayList<>(16);
		periods = new HashMap<>(16);
		dateworkday = new HashMap<>(16);
		DynamicObject calendar = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar",
				new QFilter[] { new QFilter("id", "=", calendarId) });
		DynamicObjectCollection dateEntrys = calendar.getDynamicObjectCollection(WorkCalendarFields.Entrys);
		// Each entry's date and type are copied into a plain map so the list can be sorted by date
		// regardless of stored order.
		List<Map<String, Object>> entrys = new ArrayList<>(dateEntrys.size());
		for (DynamicObject entry : dateEntrys) {
			Map<String, Object> value = new HashMap<>(2);
			value.put(WorkCalendarFields.Entry_Date, entry.getDate(WorkCalendarFields.Entry_Date));
			value.put(WorkCalendarFields.Entry_DateType, entry.getInt(WorkCalendarFields.Entry_DateType));
			entrys.add(value);
		}
		// 获取本平台日历中的正常上班日
		isSatRest = calendar.getBoolean(WorkCalendarFields.IsSatRest);
		isSunRest = calendar.getBoolean(WorkCalendarFields.IsSunRest);
		isMonRest = calendar.getBoolean(WorkCalendarFields.IsMonRest);
		isTueRest = calendar.getBoolean(WorkCalendarFields.IsTueRest);
		isWenRest = calendar.getBoolean(WorkCalendarFields.IsWenRest);
		isThuRest = calendar.getBoolean(WorkCalendarFields.IsThuRest);
		isFriRest = calendar.getBoolean(WorkCalendarFields.IsFriRest);
		// 判断上班日不全为空
		if (isSatRest && isSunRest && isMonRest && isTueRest && isWenRest && isThuRest && isFriRest) {
			throw new RuntimeException("NO_WORK_DAY_IN_CALENDAR");
		}
		// 对平台日历中的日期开始逐日生成日历数据
		entrys.sort(new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				return ((Date) o1.get(WorkCalendarFields.Entry_Date)).compareTo((Date) o2.get(WorkCalendarFields.Entry_Date));
			}
		});
		// previousWork is the last working node seen so far; workday counts every entry and
		// therefore equals i, which keeps periods values valid as indexes into dates.
		WorkDate previousWork = null;
		int workday = 0; // 日期序号
		BigDecimal wkday = BigDecimal.ZERO;
		int len = entrys.size();
		for (int i = 0; i < len; i++) {
			Map<String, Object> entry = entrys.get(i);
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) entry.get(WorkCalendarFields.Entry_Date));
			nomalize(cal);
			WorkCalendarDayType dt = WorkCalendarDayType.valueOf((Integer) entry.get(WorkCalendarFields.Entry_DateType));
			WorkDate date = new WorkDate(cal, dt, i);
			periods.put(cal.getTime(), workday++);
			/*
			 * 累计工作日数，半天工作日计0.5
			 */
			if (dt.getValue() == WorkCalendarDayType.WORKDAY.getValue()) {
				wkday = wkday.add(BigDecimal.ONE);
				dateworkday.put(cal.getTime(), wkday);
			} else if (dt.getValue() == WorkCalendarDayType.HALFWORKDAY.getValue()) {
				wkday = wkday.add(new BigDecimal("0.5"));
				dateworkday.put(cal.getTime(), wkday);
			} else {
				dateworkday.put(cal.getTime(), wkday);
			}
			dates.add(date);
			// The previous link is set before previousWork is updated, so a working node points to
			// the working node before it, not to itself.
			date.setPreviousWorkDay(previousWork);
			if (this.isWorkday(dt.getValue())) {
				previousWork = date;
				// Points every earlier node that still lacks a next link at this node, so each
				// node's next link is the first working entry after it.
				setNextWork(dates, previousWork, i);
				if(null == minDate){
					minDate = date;
				}
				maxDate = date;
			}
		}

	}

	/**
	 * Walks back from index len-1 and stops at the first node that already has a next link, since
	 * everything before it was linked by an earlier working entry.
	 */
	private void setNextWork(List<WorkDate> dates, WorkDate nextDate, int len) {
		for (int i = len - 1; i >= 0; i--) {
			WorkDate date = dates.get(i);
			if (date.getNextWorkDay() != null)
				break;
			date.setNextWorkDay(nextDate);
		}
	}

	public WorkDate getMinDate(){
		return minDate;
	}
	
	public WorkDate getMaxDate(){
		return maxDate;
	}
	
	public boolean isEmpty(){
		return this.dates.isEmpty();
	}
	
	/**
	 * 获取参数日期的工作日
	 * @param date 系统时间
	 */
	public BigDecimal getWorkDaySeq(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		nomalize(cal);
		date = cal.getTime();
		BigDecimal workday = this.dateworkday.get(date);
		// 不在日历中的日期按Calendar转换
		if (workday == null) {
			// Before the first entry the value is the calendar-day distance plus one: three days
			// before it gives 4.
			if (date.compareTo(this.dates.get(0).getDate().getTime()) < 0) {
				workday = BigDecimal.valueOf((this.dates.get(0).getDate().getTimeInMillis() - cal.getTimeInMillis()) / DateUtils.ONE_DAY_MILLISECONDS + 1).abs();
			} else {
				// Any other date without an entry gets the last entry's cumulative working days plus
				// the working weekdays after the last entry up to and including the date.
				Calendar last = this.dates.get(this.dates.size() - 1).getDate();
				Calendar from = (Calendar) last.clone();
				from.add(Calendar.DATE, 1);
				Calendar to = (Calendar) cal.clone();
				to.add(Calendar.DATE, 1);
				long days = Math.round((cal.getTimeInMillis() - last.getTimeInMillis()) / (double) DateUtils.ONE_DAY_MILLISECONDS);
				int rest = calcRestDays(from.getTimeInMillis(), to.getTimeInMillis());
				workday = this.dateworkday.get(last.getTime()).add(BigDecimal.valueOf(days - rest));
			}
			// The derived value is cached in both maps, so a later call for the same date returns
			// it directly.
			dateworkday.put(date, workday);
			periods.put(date, workday.intValue());
		}
		return workday;
	}

	/**
	 * 按参数日期返回工作日日期
	 * @param date   参数日期
	 * @param isBack 自动后退
	 */
	public Calendar getDate(Date date, boolean isBack) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		nomalize(cal);
		date = cal.getTime();
		/*
		 * 日历Id时间不在排班计划时间范围内
		 */
		if (date.compareTo(this.dates.get(0).getDate().getTime()) < 0
				|| date.compareTo(this.dates.get(this.dates.size() - 1).getDate().getTime()) > 0) {
			// Outside the entries the weekday flags decide; search starts one day on the other
			// side and always moves at least one day, so the result is the date itself when it is
			// a working weekday, else the nearest working weekday before or after it.
			cal.add(Calendar.DATE, isBack ? 1 : -1);
			this.search(isBack, cal, 1);
			return cal;
		}
		// Inside the range periods gives the node's index; a non-working node's previous or next
		// link leads straight to the nearest working node in the chosen direction.
		WorkDate workDate = this.dates.get(this.periods.get(date));
		// 排班计划时间范围内按日历自动前进或后退
		if (isBack) {
			while (workDate != null && !this.isWorkday(workDate.getDayType().getValue()))
				workDate = workDate.getPreviousWorkDay();
		} else {
			while (workDate != null && !this.isWorkday(workDate.getDayType().getValue()))
				workDate = workDate.getNextWorkDay();
		}
		// A null node means the links ran past the first or last entry, and getWorkDate continues
		// from that boundary using the weekday flags.
		return getWorkDate(cal, workDate, isBack, 1);
	}

	/**
	 * 内部方法确定返回工作日
	 * @param isBack 自动前进或后退
	 * @param n 参数日期向前或向后第n个工作日
	 */
	private Calendar getWorkDate(Calendar cal, WorkDate workDate, boolean isBack, int n) {
		// A found node is returned as a new Calendar; otherwise cal is replaced by a copy of the
		// first or last entry's date and search moves n working weekdays away from it.
		if (workDate != null)
			return workDate.getDate();
		if (isBack) {
			WorkDate date = dates.get(0);
			cal = (Calendar) date.getDate().clone();
		} else {
			WorkDate date = dates.get(dates.size() - 1);
			cal = (Calendar) date.getDate().clone();
		}
		this.search(isBack, cal, n);
		return cal;
	}

	/**
	 * 按参数日期返回向前或者向后第n个工作日
	 * @param date   参数日期
	 * @param isBack 向前或向后
	 * @param n      第n个工作日
	 */
	public Calendar getDate(Date date, boolean isBack, int n) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		nomalize(cal);
		date = cal.getTime();
		Date calStart = this.dates.get(0).getDate().getTime();
		Date calEnd = this.dates.get(this.dates.size() - 1).getDate().getTime();
		if (date.compareTo(calStart) < 0 || date.compareTo(calEnd) > 0) {
			this.search(isBack, cal, n);
			return cal;
		}
		// Each step follows one link, so from a working node n steps reach the nth working entry
		// away; from a non-working node the first step lands on the nearest working entry.
		WorkDate workDate = this.dates.get(this.periods.get(date));
		if (workDate != null) {
			if (isBack) {
				while (n > 0 && workDate != null) {
					workDate = workDate.getPreviousWorkDay();
					n--;
				}
			} else {
				while (n > 0 && workDate != null) {
					workDate = workDate.getNextWorkDay();
					n--;
				}
			}
		}
		// The step that produced null was already subtracted, so it is added back and searched
		// from the boundary entry instead: n=3 failing on the first step leaves 2, raised to 3.
		if (workDate == null) {
			n++;
		}
		return getWorkDate(cal, workDate, isBack, n);
	}

	/**
	 * 按时间戳(毫秒)计算区间内的休息天数
	 * @param start  start <= end
	 */
	public int calcRestDays(Long start,Long end) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		nomalize(cal);
		start = cal.getTimeInMillis();
		cal.setTimeInMillis(end);
		nomalize(cal);
		end = cal.getTimeInMillis();
		int restCount = 0;
		// Visits each midnight from start up to but excluding end; entries decide by their type,
		// other dates by the weekday flags. With only Saturday and Sunday resting and no entries,
		// Monday to the next Monday gives 2.
		while(start < end) {
			cal.setTimeInMillis(start);
			Integer idx = this.periods.get(cal.getTime());
			if (idx != null && (idx < 0 || idx >= this.dates.size() || !this.dates.get(idx).getDate().getTime().equals(cal.getTime()))) {
				idx = null;
			}
			if (idx == null) {
				int dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
				switch (dayInWeek) {
				case Calendar.MONDAY: {
					if (this.isMonRest) {
						restCount++;
					}
				}
					break;
				case Calendar.TUESDAY: {
					if (this.isTueRest) {
						restCount++;
					}
				}
					break;
				case Calendar.WEDNESDAY: {
					if (this.isWenRest) {
						restCount++;
					}
				}
					break;
				case Calendar.THURSDAY: {
					if (this.isThuRest) {
						restCount++;
					}
				}
					break;
				case Calendar.FRIDAY: {
					if (this.isFriRest) {
						restCount++;
					}
				}
					break;
				case Calendar.SATURDAY: {
					if (this.isSatRest) {
						restCount++;
					}
				}
					break;
				case Calendar.SUNDAY: {
					if (this.isSunRest) {
						restCount++;
					}
				}
					break;
				}
			} else {
				WorkDate workDate = this.dates.get(idx);
				if (!this.isWorkday(workDate.getDayType().getValue())){
					restCount++;
				}
			}
			// Steps one calendar day, so each visited time stays at midnight.
			cal.add(Calendar.DATE, 1);
			start = cal.getTimeInMillis();
		}
		return restCount;
	}
	
	
	/*
	 * 基于Calendar向前或是向后路由指定天数
	 */
	private void search(boolean isBack, Calendar cal, int days) {

		if (isMonRest && isTueRest && isWenRest && isThuRest && isFriRest && isSatRest && isSunRest) {
			throw new RuntimeException("NO_WORK_DAY_IN_CALENDAR");
		}
		// Each pass moves one day; continue inside the switch restarts the while loop, so rest
		// weekdays pass without decrementing days and only working weekdays count. The check above
		// keeps the loop finite. Entry types are ignored here.
		while (days > 0) {
			if (isBack) {
				cal.add(Calendar.DATE, -1);
			} else {
				cal.add(Calendar.DATE, 1);
			}

			int dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
			switch (dayInWeek) {
			case Calendar.MONDAY: {
				if (isMonRest)
					continue;
			}
				break;
			case Calendar.TUESDAY: {
				if (isTueRest)
					continue;
			}
				break;
			case Calendar.WEDNESDAY: {
				if (isWenRest)
					continue;
			}
				break;
			case Calendar.THURSDAY: {
				if (isThuRest)
					continue;
			}
				break;
			case Calendar.FRIDAY: {
				if (isFriRest)
					continue;
			}
				break;
			case Calendar.SATURDAY: {
				if (isSatRest)
					continue;
			}
				break;
			case Calendar.SUNDAY: {
				if (isSunRest)
					continue;
			}
				break;
			}
			days--;
		}
	}

	/*
	 * 工作日或半天工作日
	 */
	private boolean isWorkday(int dateType) {
		// Half working days count as working for the links, for getDate and for calcRestDays.
		return dateType == WorkCalendarDayType.WORKDAY.getValue() || dateType == WorkCalendarDayType.HALFWORKDAY.getValue();
	}

	/**
	 * 日期格式化
	 */
	public static void nomalize(Calendar cal) {
		// Truncates to midnight in the Calendar's own time zone, which makes the results match the
		// keys in periods and dateworkday.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * 日期解析
	 * @param sdf     日期格式
	 * @param dateStr 日期字符串
	 */
	public static Date normalize(SimpleDateFormat sdf, String dateStr) {
		// A parse failure surfaces as an unchecked exception, so callers need no throws clause.
		try {
			return sdf.parse(dateStr);
		} catch (ParseException e) {
			throw new RuntimeException("DATE_FORMAT_FAILED",e);
		}
	}
}
