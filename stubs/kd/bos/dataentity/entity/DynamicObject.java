/*
 * Stand-in for the platform's DynamicObject: one object (header row, entry row, basedata record)
 * of a DynamicObjectType, holding one value per property. New objects carry defaults ("" / 0 /
 * BigDecimal.ZERO / false / null, an empty collection for entries).
 *
 * Names are resolved case-insensitively: a property name; "<basedata>_id" for the id of a
 * reference (basedata values are a DynamicObject or just the id); "a.b.c" walks through
 * references ("<basedata>.id" also works on a bare id). Unknown names are errors.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ID_SUFFIX = "_id";

    private final DynamicObjectType type;
    private final Object[] values;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        int n = type.getProperties().size();
        this.values = new Object[n];
        for (int i = 0; i < n; i++) {
            values[i] = initialValue((DynamicProperty) type.getProperties().get(i));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The primary key value ("id"), or null when the type has no primary key. */
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    /** True when get(name) would resolve name on this type without walking references. */
    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || refProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty p = own(property);
        int i = p.getOrdinal();
        if (values[i] == null && p instanceof DynamicCollectionProperty) {
            values[i] = initialValue(p);
        }
        return values[i];
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        DynamicComplexProperty ref = refProperty(name);
        if (ref != null) {
            return idOf(get(ref));
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if (type.getProperty(head) != null || refProperty(head) != null) {
                Object v = get(head);
                if (v == null) {
                    return null;
                }
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).get(rest);
                }
                if ("id".equalsIgnoreCase(rest) && type.getProperty(head) instanceof DynamicComplexProperty) {
                    return v;
                }
                throw new IllegalArgumentException("Cannot read " + rest + " from field " + head
                        + " of entity " + type.getName());
            }
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicComplexProperty ref = refProperty(name);
            if (ref == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
            }
            p = ref;
        }
        set(p, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty p = own(property);
        if (p instanceof DynamicCollectionProperty) {
            if (value != null && !(value instanceof DynamicObjectCollection)) {
                throw new IllegalArgumentException("Field " + p.getName() + " of entity " + type.getName()
                        + " takes a DynamicObjectCollection, not " + value.getClass().getName());
            }
        } else if (!(p instanceof DynamicComplexProperty)) {
            value = p.convertValue(value);
        }
        values[p.getOrdinal()] = value;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /** BigDecimal.ZERO for null. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new ClassCastException("Field " + name + " of entity " + type.getName() + " is not a date: " + v);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        throw new ClassCastException("Field " + name + " of entity " + type.getName()
                + " holds " + v + ", not an object");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        throw new ClassCastException("Field " + name + " of entity " + type.getName() + " is not a collection");
    }

    @Override
    public String toString() {
        return type.getName() + "{id=" + getPkValue() + "}";
    }

    /** The reference property named by "<name>_id", or null. */
    private DynamicComplexProperty refProperty(String name) {
        if (name == null || name.length() <= ID_SUFFIX.length()
                || !name.regionMatches(true, name.length() - ID_SUFFIX.length(), ID_SUFFIX, 0, ID_SUFFIX.length())) {
            return null;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - ID_SUFFIX.length()));
        return p instanceof DynamicComplexProperty ? (DynamicComplexProperty) p : null;
    }

    private static Object idOf(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    private DynamicProperty own(IDataEntityProperty property) {
        if (property instanceof DynamicProperty && ((DynamicProperty) property).getParent() == type) {
            return (DynamicProperty) property;
        }
        DynamicProperty p = property == null ? null : type.getProperty(property.getName());
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + property);
        }
        return p;
    }

    private Object initialValue(DynamicProperty p) {
        if (p instanceof DynamicCollectionProperty) {
            return new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
        }
        return p.getDefaultValue();
    }
}
