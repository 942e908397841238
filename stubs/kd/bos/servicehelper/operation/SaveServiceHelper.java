/*
 * Stand-in for the platform's SaveServiceHelper: writes entity objects to the stand-in's
 * database. Objects without an id get a new one; an existing header is updated and its entries
 * rewritten (see kd.bos.orm.impl.EntityStore).
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

    /** Saves the objects and returns them (with their ids set). */
    public static Object[] save(DynamicObject[] dataEntities) {
        EntityStore.save(Arrays.asList(dataEntities), false);
        return dataEntities.clone();
    }

    public static void update(DynamicObject[] dataEntities) {
        EntityStore.save(Arrays.asList(dataEntities), false);
    }

    public static void update(DynamicObject dataEntity) {
        EntityStore.save(Arrays.asList(dataEntity), false);
    }
}
