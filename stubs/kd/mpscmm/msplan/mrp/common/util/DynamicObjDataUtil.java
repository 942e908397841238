/*
 * Stand-in for the planning framework's entity data helpers.
 */
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    /** True for null, blank, "null" and any text that reads as the number 0 (such as "0" or "0L"). */
    public static boolean isNullStringOr0Long(String value) {
        if (value == null) {
            return true;
        }
        String text = value.trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return true;
        }
        if (text.endsWith("L") || text.endsWith("l")) {
            text = text.substring(0, text.length() - 1);
        }
        try {
            return Long.parseLong(text) == 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The field's value of the object as text; null when the object or the value is null. */
    public static String getDynamicObjectStringData(DynamicObject obj, String field) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(field);
        return value == null ? null : String.valueOf(value);
    }
}
