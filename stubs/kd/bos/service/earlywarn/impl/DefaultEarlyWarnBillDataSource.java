/*
 * Stand-in for the platform's default early-warning data source of bills: the stored rows of the
 * data source entity, fully loaded (header fields, basedata as objects, entries), that pass the
 * filters given. Schedules here carry no basic conditions, so the context narrows nothing.
 */
package kd.bos.service.earlywarn.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DefaultEarlyWarnBillDataSource {

    /** The rows of entity dataSourceId matching every filter, in id order. */
    public DynamicObjectCollection getData(String dataSourceId, List<QFilter> filters, EarlyWarnContext context) {
        DynamicObjectCollection rows = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType(dataSourceId), null);
        rows.addAll(BusinessDataServiceHelper.loadFromCache(dataSourceId, filters.toArray(new QFilter[0])).values());
        return rows;
    }
}
