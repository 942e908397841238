/*
 * Value types of the planning engine's configuration items. MPSDefaultSysConfigProvider converts
 * the text parameter of a mps_runconfig row to the item's type: Long, Integer, BigDecimal, String
 * or Boolean.
 */
package kd.mmc.mps.common.enums;

public enum ConfigItemDataType {
    VT_LONG, VT_INT, VT_DECIMAL, VT_STRING, VT_BOOLEAN
}
