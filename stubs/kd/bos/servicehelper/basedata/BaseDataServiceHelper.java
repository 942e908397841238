/*
 * Stand-in for the platform's BaseDataServiceHelper: which basedata records orgs may use. The
 * stand-in has no sharing rules: a record is usable by the org that created it ("createorg").
 * The use ranges that upgrades preset are kept in t_bd_ctrlorguserange (stubs/schema.sql).
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;

public class BaseDataServiceHelper {

    /** Records of the entity created by one of the orgs; an entity without "createorg" is an error. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeDisabled) {
        if (EntityStore.type(entityNumber).getProperty("createorg") == null) {
            throw new IllegalArgumentException("Entity " + entityNumber + " has no field createorg");
        }
        return new QFilter("createorg", "in", new ArrayList<>(orgIds));
    }

    /** Loads go to the database each time, so there is no cache to clear. */
    public static void clearCache(DynamicObject dataEntity) {
        // nothing cached
    }

    /**
     * Records, for each record id of dataOrgMap, its use range under the mapped organisation. A
     * record that is not in the table fails the result and nothing is written.
     */
    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entityNumber, String table,
            Map<Long, Long> dataOrgMap, boolean isTreeType) {
        UpgradeResult result = new UpgradeResult();
        DBRoute route = DBRoute.of(dbKey);
        try {
            for (Long dataId : dataOrgMap.keySet()) {
                boolean exists = DB.query(route, "select fid from " + table + " where fid = ?", new Object[]{dataId},
                        rs -> rs.next());
                if (!exists) {
                    result.setSuccess(false);
                    result.setErrorInfo(entityNumber + ": no record " + dataId + " in " + table);
                    return result;
                }
            }
            for (Map.Entry<Long, Long> e : dataOrgMap.entrySet()) {
                DB.execute(route, "delete from t_bd_ctrlorguserange where fentity = ? and fdataid = ?",
                        new Object[]{entityNumber, e.getKey()});
                DB.execute(route, "insert into t_bd_ctrlorguserange (fentity, fdataid, fuseorgid, fistree) values (?, ?, ?, ?)",
                        new Object[]{entityNumber, e.getKey(), e.getValue(), isTreeType ? "1" : "0"});
            }
            result.setLog(entityNumber + ": " + dataOrgMap.size() + " record(s) preset");
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setErrorInfo(entityNumber + ": " + e.getMessage());
        }
        return result;
    }
}
