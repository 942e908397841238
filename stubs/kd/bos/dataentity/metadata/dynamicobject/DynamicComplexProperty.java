/* Stand-in for the platform's DynamicComplexProperty: a property whose value is an object of another type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

public abstract class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    protected DynamicComplexProperty(String name, String alias) {
        super(name, alias, DynamicObject.class);
    }

    @Override
    public abstract DynamicObjectType getComplexType();
}
