/*
 * Stand-in for the platform's EntityType: the type of an entity's header, of an entry/subentry, or
 * of the rows of a multi-select basedata field. getAlias() is the table, getPrimaryKey().getAlias()
 * the key column, getParentColumn() the column holding the owner's key (null for a header).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    private String parentColumn;

    public EntityType(String name) {
        super(name);
    }

    /** Column of a row's owner key (entry: "fid", subentry: "fentryid"); null for a header. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /** The property of this type, else of its entries and subentries (first found), else null. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof EntryProp) {
                IDataEntityProperty found = ((EntityType) ((EntryProp) prop).getItemType()).findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The fields of this type by name: every property except the primary key and collections. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getProperties()) {
            if (prop != getPrimaryKey() && !(prop instanceof DynamicCollectionProperty)) {
                fields.put(prop.getName(), prop);
            }
        }
        return fields;
    }
}
