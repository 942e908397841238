/*
 * Holds the property keys used to read a work calendar record, its date entry collection and each
 * entry's fields. WorkCalendarModel reads the entry collection, each entry's date and type, and
 * the seven full-day rest flags.
 */
package kd.mmc.mps.mservice.capability.model;

public class WorkCalendarFields {
	public final static String CreateOrgId = "createorg.id";
	public final static String IsDefault = "isfault";
	public final static String Enabled = "enable";
	public final static String Entrys = "dateentry";
	public final static String YearStart = "expiringyearfrom";
	public final static String YearEnd = "expiringyearto";
	public final static String MonthStart = "expiringmonthfrom";
	public final static String MonthEnd = "expiringmonthto";
	/**
	 * Entry-level keys are read from each row of the Entrys collection rather than from the
	 * calendar record itself.
	 */
	public final static String Entry_Date = "workdate";
	public final static String Entry_DateType = "datetype";
	public final static String Entry_Seq = "seq";
	/**
	 * Per-weekday rest flags; WorkCalendarModel uses them for dates without an entry and refuses a
	 * calendar where all seven are true.
	 */
	public final static String IsSunRest = "issunrest";
	public final static String IsMonRest = "ismonrest";
	public final static String IsTueRest = "istuerest";
	public final static String IsWenRest = "iswedrest";
	public final static String IsThuRest = "isthurest";
	public final static String IsFriRest = "isfrirest";
	public final static String IsSatRest = "issatrest";
	public final static String IsHalfSunRest = "ishalfsunrest";
	public final static String IsHalfMonRest = "ishalfmonrest";
	public final static String IsHalfTueRest = "ishalftuerest";
	public final static String IsHalfWenRest = "ishalfwedrest";
	public final static String IsHalfThuRest = "ishalfthurest";
	public final static String IsHalfFriRest = "ishalffrirest";
	public final static String IsHalfSatRest = "ishalfsatrest";
}
