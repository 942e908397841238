/*
 * Runs after the upgrade's SQL step to preset control-organization use-range data for three
 * entities in a fixed order: mrp_algoregister, mrp_calplanconfig, then mrp_businessplan. Each
 * entity gets its own table name and its own one-entry id map. The same local variables are
 * reassigned for each call, and a new map is built every time so that an earlier pair is never
 * carried into the next call.
 */
package kd.mmc.mps.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 升级服务，用于刷数据使用不更改表结构功能
 *
 */
public class MrpBusinessPlanOrderPoolUpgradeServiceImpl implements IUpgradeService {

    /**
     * 升级服务执行SQL升级后自行刷数据接口
     *
     * @param ver          正在升级的版本
     * @param iteration    产品版本号
     * @param dbKey        数据库标识
     * @param sqlFileName  SQL文件名字
     * @return UpgradeResult 升级结果
     */
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration,
                                                   String dbKey, String sqlFileName) {
        // 升级结果
        UpgradeResult result = null;
        // 需升级核心编码
        String entityNumber = "mrp_algoregister";
        String tableName = "t_mrp_algoregister";
        // 控制组织
        Map<Long, Long> dataOrgMap = new HashMap<>(1);
        dataOrgMap.put(2355239353745156096L, 100000L);
        // Only dbKey comes from the caller; ver, iteration and sqlFileName are unused, and false
        // is passed for the same flag the other upgrade services name isTreeType.
        result = BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber,
                tableName, dataOrgMap, false);
        // 升级核心编码
        entityNumber = "mrp_calplanconfig";
        tableName = "t_mrp_calplanconfig";
        // 控制组织
        dataOrgMap = new HashMap<>(1);
        dataOrgMap.put(2355243459767535616L, 100000L);
        result = BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber,
                tableName, dataOrgMap, false);

        // 需升级核心编码
        entityNumber = "mrp_businessplan";
        tableName = "t_mrp_businessplan";
        // 控制组织
        dataOrgMap = new HashMap<>(1);
        dataOrgMap.put(2355243106321836032L, 100000L);
        result = BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber,
                tableName, dataOrgMap, false);
        // Each call overwrites result, so only the mrp_businessplan outcome is returned, and the
        // two earlier results are never checked.
        return result;
    }
}
