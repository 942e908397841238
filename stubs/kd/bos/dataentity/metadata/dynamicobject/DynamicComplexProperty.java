/* Stand-in for the platform's DynamicComplexProperty: a property whose value is an object of another type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private DynamicObjectType complexType;

    public DynamicComplexProperty(String name, String alias, DynamicObjectType complexType) {
        super(name, alias, DynamicObject.class);
        this.complexType = complexType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }
}
