/*
 * Stand-in for the platform's QueryServiceHelper: queries of selected fields on an entity, as
 * plain rows (DynamicObjects whose properties are the selected names/aliases) or as a DataSet,
 * run by the ORM. See kd.bos.orm.impl.Select for select strings, entries and ordering.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.Select;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.create().queryOne(entityName, filters) != null;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().query(entityName, selectFields, filters);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().queryOne(entityName, selectFields, filters);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    /** Ids of the matching objects, ordered, at most limit of them. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : Select.of(EntityStore.type(entityName), "id").rows(filters, orderBys, -1)) {
            if (limit >= 0 && ids.size() >= limit) {
                break;
            }
            ids.add(row[0]);
        }
        return new ArrayList<>(ids);
    }
}
