/*
 * Names the four kinds of work-calendar day by the integer codes one to four, and turns a stored
 * integer back into its constant.
 */
package kd.mmc.mps.mservice.planengine.enums.select;

import kd.bos.exception.KDBizException;

public enum WorkCalendarDayType {

    WORKDAY(1),
    HALFWORKDAY(2),
    HOLIDAY(3),
    RESTDAY(4);

    private int value;

    WorkCalendarDayType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String); any code outside 1 to 4, such as 0, throws a
     * KDBizException naming this enum and the code rather than returning a default.
     */
    public static WorkCalendarDayType valueOf(int dt) {
        switch (dt) {
            case 1:
                return WORKDAY;
            case 2:
                return HALFWORKDAY;
            case 3:
                return HOLIDAY;
            case 4:
                return RESTDAY;
            default:
                throw new KDBizException(String.format("unknown enum[%s] value: %d", WorkCalendarDayType.class.getName(), dt));
        }
    }

}
