/*
 * Stand-in for the platform's DynamicCollectionProperty: a property whose value is a
 * DynamicObjectCollection of rows of the item type (entries, subentries, multi-select basedata).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    /** The alias of a collection is its item type's table. */
    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, itemType.getAlias(), DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    /** Type of the rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
