/*
 * Material attributes as the text codes stored on BOM rows. The codes are those of the planning
 * engine's MaterialAttribute, whose constants these delegate to.
 */
package kd.mmc.mps.common.enums;

import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;

public enum MaterialAttrEnum {
    /**
     * 外购件
     */
    PURCHASEDPART(MaterialAttribute.PURCHASEDPART);

    private final MaterialAttribute attribute;

    MaterialAttrEnum(MaterialAttribute attribute) {
        this.attribute = attribute;
    }

    /**
     * 属性编码文本，例如外购件为 "10040"
     */
    public String getValue() {
        return String.valueOf(attribute.getValue());
    }
}
