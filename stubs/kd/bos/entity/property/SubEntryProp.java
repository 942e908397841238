/* Stand-in for the platform's SubEntryProp: an entry under an entry row. */
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
