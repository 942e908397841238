/*
 * Part of the platform stand-in's data layer (no platform counterpart): entity objects to and from
 * plain records, the form of the start's data files and output. A record maps field names to
 * values: basedata as the id, a multi-select basedata field as a list of ids, an entry as a list
 * of row records (each with its "id" and "seq"), dates as "yyyy-MM-dd HH:mm:ss" text (data files
 * may also give "yyyy-MM-dd" or epoch milliseconds). A record may give its "id" (text for an entity
 * with "pktype": "text", which must give it, as must references to it); rows and records without
 * one get a new id when saved.
 */
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;

public final class Records {

    private Records() {
    }

    /** The object as a record. */
    public static Map<String, Object> toRecord(DynamicObject o) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.get(p);
            if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    ids.add(Path.id(row.get("fbasedataid")));
                }
                rec.put(p.getName(), ids);
            } else if (p instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toRecord(row));
                }
                rec.put(p.getName(), rows);
            } else if (p instanceof DynamicComplexProperty) {
                rec.put(p.getName(), Path.id(v));
            } else {
                rec.put(p.getName(), plain(v));
            }
        }
        return rec;
    }

    /** A value in plain form: objects as records, collections and arrays as lists, dates as text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return toRecord((DynamicObject) v);
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return Values.normalize((BigDecimal) v);
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                l.add(plain(item));
            }
            return l;
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(plain(Array.get(v, i)));
            }
            return l;
        }
        return v;
    }

    /** Fills a new object of type from a record; an unknown field is an error. */
    public static DynamicObject fromRecord(DynamicObjectType type, Map<String, Object> rec) {
        DynamicObject o = new DynamicObject(type);
        fill(o, rec);
        return o;
    }

    private static void fill(DynamicObject o, Map<String, Object> rec) {
        DynamicObjectType type = o.getDataEntityType();
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + e.getKey());
            }
            Object v = e.getValue();
            if (p == type.getPrimaryKey()) {
                Object id = EntityStore.key(EntityStore.idType(type), v);
                if (id instanceof Long) {
                    ID.reserve((Long) id);
                }
                o.set(p, id);
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) o.get(p);
                for (Object item : list(v, type, p)) {
                    DynamicObject row = rows.addNew();
                    if (p instanceof MulBasedataProp) {
                        row.set("fbasedataid", EntityStore.key(EntityStore.idType(
                            (DynamicComplexProperty) row.getDataEntityType().getProperty("fbasedataid")), item));
                    } else if (item instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> r = (Map<String, Object>) item;
                        fill(row, r);
                    } else {
                        throw new IllegalArgumentException("Entry " + p.getName() + " of entity " + type.getName()
                            + " takes records, not " + item);
                    }
                }
            } else if (p instanceof DynamicComplexProperty) {
                o.set(p, v == null ? null : EntityStore.key(EntityStore.idType((DynamicComplexProperty) p), v));
            } else if (Date.class.equals(p.getPropertyType()) && v instanceof String) {
                Date d = Values.parseDate((String) v);
                if (d == null && !((String) v).trim().isEmpty()) {
                    throw new IllegalArgumentException("Field " + p.getName() + " of entity " + type.getName()
                        + " takes a date, not '" + v + "'");
                }
                o.set(p, d);
            } else {
                o.set(p, v);
            }
        }
    }

    private static Collection<?> list(Object v, DynamicObjectType type, DynamicProperty p) {
        if (v == null) {
            return new ArrayList<>();
        }
        if (!(v instanceof Collection)) {
            throw new IllegalArgumentException("Field " + p.getName() + " of entity " + type.getName()
                + " takes a list");
        }
        return (Collection<?>) v;
    }
}
