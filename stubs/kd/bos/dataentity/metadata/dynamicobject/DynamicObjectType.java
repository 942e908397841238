/*
 * Stand-in for the platform's DynamicObjectType: a named type with ordered properties, a table
 * (alias) and a primary key. Types of entities come from metadata (kd.bos.entity.EntityMetadataCache);
 * ad hoc types (e.g. query results) are built with the constructor and registerProperty.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private String alias;
    private DynamicObjectType parent;
    private DynamicProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** Entity number (for entries: the entry key). */
    @Override
    public String getName() {
        return name;
    }

    /** Table name; null for types without a table. */
    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The owning type of an entry/subentry/collection row type; null for a header type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property with this name (case-insensitive), or null. */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds a property at the end; a second property of the same name is an error. */
    public <T extends DynamicProperty> T registerProperty(T property) {
        String key = property.getName().toLowerCase(Locale.ROOT);
        if (byName.containsKey(key)) {
            throw new IllegalArgumentException("Entity " + name + " already has a property " + property.getName());
        }
        property.attach(this, properties.size());
        properties.add(property);
        byName.put(key, property);
        return property;
    }

    /** Marks a registered property as the primary key. */
    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** A new DynamicObject of this type with default values. */
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
