/* Stand-in for the platform's DynamicObjectCollection: the rows of an entry (or any list of objects of one type). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;
    private final DynamicObject parent;

    /**
     * @param itemType type of the rows (needed by addNew)
     * @param parent the object owning the collection, or null
     */
    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Adds a new row with default values; its "seq" (if any) is its 1-based position. */
    public DynamicObject addNew() {
        if (itemType == null) {
            throw new IllegalStateException("Collection has no item type");
        }
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
