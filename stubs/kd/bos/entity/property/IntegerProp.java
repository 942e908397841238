/* Stand-in for the platform's IntegerProp: a integer field; the value is a Integer. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

    public IntegerProp(String name, String column) {
        super(name, column, Integer.class);
    }
}
