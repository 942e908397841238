/* Stand-in for the platform's DecimalProp: a decimal field; the value is a BigDecimal. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name, String column) {
        super(name, column, BigDecimal.class);
    }
}
