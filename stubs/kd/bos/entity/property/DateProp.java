/* Stand-in for the platform's DateProp: a date field; the value is a Date. */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    public DateProp(String name, String column) {
        super(name, column, Date.class);
    }
}
