/* Stand-in for the platform's LongProp: a long-integer field; the value is a Long. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp(String name, String column) {
        super(name, column, Long.class);
    }
}
