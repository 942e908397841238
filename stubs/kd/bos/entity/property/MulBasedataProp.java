/*
 * Stand-in for the platform's MulBasedataProp: a multi-select reference. The value is a
 * collection of rows (own table) whose "fbasedataid" field is the referenced record.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
