/* Stand-in for the platform's DynamicObjectCollection: the rows of an entry (or any list of objects of one type). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;

    /**
     * @param itemType type of the rows (needed by addNew)
     * @param parent the object owning the collection, or null (not kept: nothing asks for it)
     */
    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
    }

    /** Adds a new row with default values; its "seq" (if any) is its 1-based position. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }
}
