/*
 * Runs after the upgrade's SQL step to preset control-organization use-range data for the
 * mps_orderstatuscfg entity, stored in table t_mps_orderstatuscfg, by handing a one-entry id map
 * to BaseDataServiceHelper and returning its result unchanged.
 */
package kd.mmc.mps.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MpsOrderStatusCfgUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName) {
        //升级核心编码
        final String entityNumber = "mps_orderstatuscfg";
        final String tableName = "t_mps_orderstatuscfg";
        //控制组织
        final Map<Long, Long> dataOrgMap = new HashMap<>(1);
        // One fixed pair of ids, so the map is sized for exactly this single entry.
        dataOrgMap.put(2376104051919040512L, 100000L);
        final boolean isTreeType = false;
        // ver, iteration and sqlFileName are ignored, so the same call is made whatever version is
        // being upgraded.
        return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber, tableName, dataOrgMap, isTreeType);
    }
}
