/*
 * Runs after the upgrade's SQL step to preset control-organization use-range data for the
 * mps_scenecustomcfg entity, whose table is t_mps_sccustcfg, by passing a one-entry id map to
 * BaseDataServiceHelper and returning that call's result as is.
 */
package kd.mmc.mps.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MpsSceneCustomCfgUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName) {
        //升级核心编码
        final String entityNumber = "mps_scenecustomcfg";
        final String tableName = "t_mps_sccustcfg";
        //控制组织
        final Map<Long, Long> dataOrgMap = new HashMap<>(1);
        // A single fixed pair of ids, so the map's initial capacity of one fits it.
        dataOrgMap.put(2363189796597302272L, 100000L);
        final boolean isTreeType = false;
        // None of the method's parameters except dbKey are used, so each run presets the same
        // data.
        return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber, tableName, dataOrgMap, isTreeType);
    }
}
