/*
 * Defines the four day types a calendar entry can carry and the integer stored for each;
 * valueOf(int) maps a stored integer back to its type and throws KDBizException for anything
 * outside 1 to 4.
 */
package kd.mmc.mps.mservice.capability.model;

import kd.bos.exception.KDBizException;

public enum WorkCalendarDayType {
	WORKDAY(1),
	HALFWORKDAY(2),
	HOLIDAY(3),
	RESTDAY(4);
	
	private int value;
	private WorkCalendarDayType(int value){
		this.value = value;
	}
	public int getValue() {
		return this.value;
	} 
	
	public static WorkCalendarDayType valueOf(int dt){
		switch(dt){
		case 1: return WORKDAY;
		case 2: return HALFWORKDAY;
		case 3: return  HOLIDAY;
		case 4: return RESTDAY;
		default: throw new KDBizException(String.format("unknown enum[%s] value: %d", WorkCalendarDayType.class.getName(), dt));
		}
	}
}
