/* Stand-in for the platform's DeleteServiceHelper: deletes entity objects (header and entries) from the stand-in's database. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes by id; returns the number of objects deleted. */
    public static int delete(IDataEntityType type, Object[] pks) {
        return EntityStore.delete(EntityStore.type(type.getName()), Arrays.asList(pks));
    }

    /** Deletes the matching objects; returns their number. */
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : EntityStore.query(EntityStore.type(entityName), filters)) {
            ids.add(o.getPkValue());
        }
        return EntityStore.delete(EntityStore.type(entityName), ids);
    }
}
