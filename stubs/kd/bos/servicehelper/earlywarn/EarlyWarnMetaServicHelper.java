/*
 * Stand-in for the platform's early-warning object metadata helper: builds the object's metadata
 * from its stored bos_earlywarn record (datasource: the number of the entity it reads).
 */
package kd.bos.servicehelper.earlywarn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EarlyWarnMetaServicHelper {

    /**
     * The metadata of the early-warning object with this id, or null when there is none. The
     * stand-in keeps one version of each object, so the runtime flag changes nothing.
     */
    public static EarlyWarnMetadata loadMetaById(String id, boolean runtime) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "bos_earlywarn");
        if (record == null) {
            return null;
        }
        String dataSource = record.getString("datasource");
        return new EarlyWarnMetadata(new EarlyWarnElement(dataSource == null || dataSource.isEmpty() ? null : dataSource));
    }
}
