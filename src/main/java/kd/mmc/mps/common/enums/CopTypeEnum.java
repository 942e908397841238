/*
 * Kinds of co-product entry on a BOM: a joint product or a by-product. fromValue maps the stored
 * COPTYPE text to its kind and gives null for any other text (an ordinary component, an empty
 * value or "null"), so callers test "is a co-product" as fromValue(v) != null.
 */
package kd.mmc.mps.common.enums;

public enum CopTypeEnum {
    /**
     * 联产品
     */
    COPRODUCT("1"),
    /**
     * 副产品
     */
    BYPRODUCT("2");

    private final String value;

    CopTypeEnum(String value) {
        this.value = value;
    }

    public static CopTypeEnum fromValue(String value) {
        for (CopTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
