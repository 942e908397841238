/*
 * Stand-in for the platform's ORM: entity objects and queries on the stand-in's database (see
 * kd.bos.orm.impl: select strings, filters evaluated in Java, entries flattened into rows).
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.Select;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new object of an entity ("number"), or a new row of one of its entries ("number.entrykey"). */
    public DynamicObject newDynamicObject(String name) {
        int dot = name.indexOf('.');
        MainEntityType type = EntityStore.type(dot < 0 ? name : name.substring(0, dot));
        if (dot < 0) {
            return new DynamicObject(type);
        }
        String entry = name.substring(dot + 1);
        IDataEntityProperty p = type.findProperty(entry);
        if (!(p instanceof DynamicCollectionProperty)) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no entry " + entry);
        }
        return new DynamicObject(((DynamicCollectionProperty) p).getItemType());
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return ID.genLongIds(count);
    }

    public boolean exists(String entityName, Object pk) {
        return EntityStore.exists(EntityStore.type(entityName), pk);
    }

    /** Saves (inserts or updates) the object; returns its id. */
    public Object save(DynamicObject obj) {
        EntityStore.save(Arrays.asList(obj), false);
        return obj.getPkValue();
    }

    /** Saves (inserts or updates) the objects; returns their ids. */
    public Object[] save(List<DynamicObject> objs) {
        EntityStore.save(objs, false);
        return ids(objs);
    }

    /** Inserts new objects (an id already stored is an error). */
    public Object[] insert(List<DynamicObject> objs) {
        EntityStore.save(objs, true);
        return ids(objs);
    }

    /** First matching object, fully loaded, or null. */
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        List<DynamicObject> found = EntityStore.query(EntityStore.type(entityName), filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** First matching row of the selected fields, or null. */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = select(entityName, selectFields).collection(filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return select(entityName, selectFields).collection(filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return select(entityName, selectFields).dataSet(filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return select(entityName, selectFields).dataSet(filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        return select(entityName, selectFields).dataSet(filters, orderBys, top);
    }

    /** The statements a query stands for (the stand-in runs it in memory; for logs). */
    public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys,
        int start, int limit) {
        return select(entityName, selectFields).plan(filters);
    }

    private static Select select(String entityName, String selectFields) {
        return Select.of(EntityStore.type(entityName), selectFields);
    }

    private static Object[] ids(List<DynamicObject> objs) {
        List<Object> ids = new ArrayList<>(objs.size());
        for (DynamicObject o : objs) {
            ids.add(o.getPkValue());
        }
        return ids.toArray();
    }
}
