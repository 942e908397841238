/*
 * Lists material attribute kinds such as phantom, fabricated and purchased parts. Each kind has a
 * five-digit integer code and a localized label, and valueOf maps a stored code back to its kind.
 */
package kd.mmc.mps.mservice.planengine.enums.strategy;

import kd.mmc.mps.common.enums.MultiLangEnumBridge;

public enum MaterialAttribute {
    /**
     * Codes run from 10010 to 10070 in steps of ten, in declaration order.
     */
    SCHEDULEPART(10010, new MultiLangEnumBridge("规划件", "MaterialAttribute_0", "mmc-mps-mservice")),
    PHANTOMPART(10020, new MultiLangEnumBridge("虚拟件", "MaterialAttribute_1", "mmc-mps-mservice")),
    FABRICATEDPART(10030, new MultiLangEnumBridge("自制件", "MaterialAttribute_2", "mmc-mps-mservice")),
    PURCHASEDPART(10040, new MultiLangEnumBridge("外购件", "MaterialAttribute_3", "mmc-mps-mservice")),
    EXTERNALPROCESSINPART(10050, new MultiLangEnumBridge("外协件", "MaterialAttribute_4", "mmc-mps-mservice")),
    STORAGEPART(10060, new MultiLangEnumBridge("内协件", "MaterialAttribute_5", "mmc-mps-mservice")),
    OTHER(10070, new MultiLangEnumBridge("其他", "MaterialAttribute_6", "mmc-mps-mservice"));

    private int value;
    private MultiLangEnumBridge alias;

    MaterialAttribute(int value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public int getValue() {
        return value;
    }

    /**
     * Loads the label through the bridge on each call rather than storing the text.
     */
    public String getAlias() {
        return alias.loadString();
    }

    /**
     * Overloads the built-in valueOf(String) and scans every constant in turn. Any unmatched code,
     * such as 10015 or 0, falls back to OTHER rather than throwing, which differs from
     * WorkCalendarDayType.valueOf.
     */
    public static MaterialAttribute valueOf(int value) {
        for (MaterialAttribute attr : MaterialAttribute.values()) {
            if (value == attr.getValue()) {
                return attr;
            }
        }
        return OTHER;
    }
}
