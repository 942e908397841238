/* Stand-in for the platform's EntryProp: an entry; the value is the collection of its rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
