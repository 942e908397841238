/*
 * Stand-in for the platform's BasedataProp: a reference to a record of another entity (basedata).
 * Stored as the id in the column; the value is the referenced DynamicObject (or just its id when
 * set so); "<name>_id" reads the id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicComplexProperty {

    private final String baseEntityId;

    /** @param baseEntityId number of the referenced entity */
    public BasedataProp(String name, String column, String baseEntityId) {
        super(name, column);
        this.baseEntityId = baseEntityId;
    }

    /** Number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Type of the referenced entity, loaded from its metadata on first use. */
    @Override
    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
