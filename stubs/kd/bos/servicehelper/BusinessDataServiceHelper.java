/*
 * Stand-in for the platform's BusinessDataServiceHelper: loads entity objects (header, entries,
 * basedata references as objects) from the stand-in's database. Select-field strings are checked
 * (each item a field path or an entry field by its own name; an unknown field is an error) and the
 * objects come fully loaded. The "FromCache" forms read the same data.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.Path;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityStore.type(entityName));
    }

    /** Objects by id, in the order of the ids given; ids not found are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        MainEntityType t = EntityStore.type(type.getName());
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : EntityStore.load(t, Arrays.asList(pks))) {
            byId.put(o.getPkValue(), o);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = byId.remove(EntityStore.key(EntityStore.idType(t), pk));
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return query(entityName, selectProperties, filters).toArray(new DynamicObject[0]);
    }

    /** The object with this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return byId(EntityStore.type(entityName), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        MainEntityType t = EntityStore.type(entityName);
        checkFields(t, selectProperties);
        return byId(t, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return byId(EntityStore.type(type.getName()), pk);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = query(entityName, selectProperties, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return ORM.create().queryOne(entityName, filters);
    }

    /** Matching objects by id, in id order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : EntityStore.query(EntityStore.type(entityName), filters)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }

    private static List<DynamicObject> query(String entityName, String selectProperties, QFilter[] filters) {
        MainEntityType t = EntityStore.type(entityName);
        checkFields(t, selectProperties);
        return EntityStore.query(t, filters);
    }

    /** Each selected field is a path of the entity or a field of one of its entries by its own name. */
    private static void checkFields(MainEntityType t, String selectProperties) {
        if (selectProperties == null || selectProperties.trim().isEmpty()) {
            throw new IllegalArgumentException("No fields selected from entity " + t.getName());
        }
        for (String item : selectProperties.split(",")) {
            String f = item.trim().split("\\s+")[0];
            if (f.isEmpty() || t.findProperty(f) != null) {
                continue;
            }
            Path.of(t, f);
        }
    }

    private static DynamicObject byId(MainEntityType t, Object pk) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> found = EntityStore.load(t, Arrays.asList(pk));
        return found.isEmpty() ? null : found.get(0);
    }
}
