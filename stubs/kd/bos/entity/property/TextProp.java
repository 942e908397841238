/* Stand-in for the platform's TextProp: a text field; the value is a String. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp(String name, String column) {
        super(name, column, String.class);
    }
}
