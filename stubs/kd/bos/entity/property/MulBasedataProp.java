/*
 * Stand-in for the platform's MulBasedataProp: a multi-select reference. The value is a
 * collection of rows (own table) whose "fbasedataid" field is the referenced record.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;

public class MulBasedataProp extends DynamicCollectionProperty {

    private final String baseEntityId;

    public MulBasedataProp(String name, EntityType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    /** Number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
