/*
 * Works out which of the plan's requirement organizations may use a basedata record (a material
 * plan, a BOM, a by-quantity replace plan) under its control strategy. A shared record ("5") is
 * usable by every requirement organization and a private one ("7") only by its create
 * organization. For any other strategy (assignment, control scope) the record's use range comes
 * from the platform: BaseDataServiceHelper.getBaseDataFilter gives, per organization, the filter
 * of the records it may use, and the record is queried under that filter.
 */
package kd.mmc.mps.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MPSORGUtil {

    private static final String CTRL_STRATEGY_SHARE = "5";
    private static final String CTRL_STRATEGY_PRIVATE = "7";

    /**
     * 获取可使用该基础资料的需求组织
     *
     * @param orgId        创建组织
     * @param id           基础资料ID
     * @param entity       基础资料实体
     * @param ctrlstrategy 控制策略
     * @param requireOrgs  需求组织
     * @return 可使用的需求组织
     */
    public Set<Long> getRelationOrg(Long orgId, Long id, String entity, String ctrlstrategy, Set<Long> requireOrgs) {
        Map<Long, Set<Long>> createOrg2Pks = new HashMap<>(1);
        createOrg2Pks.put(orgId, Collections.singleton(id));
        return batchGetRelationOrg(createOrg2Pks, entity, ctrlstrategy, requireOrgs).get(id);
    }

    /**
     * 批量获取可使用基础资料的需求组织
     *
     * @param createOrg2Pks 创建组织 -> 基础资料ID
     * @param entity        基础资料实体
     * @param ctrlstrategy  控制策略
     * @param requireOrgs   需求组织
     * @return 基础资料ID -> 可使用的需求组织
     */
    public Map<Long, Set<Long>> batchGetRelationOrg(Map<Long, Set<Long>> createOrg2Pks, String entity,
            String ctrlstrategy, Set<Long> requireOrgs) {
        Map<Long, Set<Long>> result = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : createOrg2Pks.entrySet()) {
            for (Long pk : entry.getValue()) {
                Set<Long> orgs = result.computeIfAbsent(pk, k -> new LinkedHashSet<>());
                if (CTRL_STRATEGY_SHARE.equals(ctrlstrategy)) {
                    orgs.addAll(requireOrgs);
                } else if (CTRL_STRATEGY_PRIVATE.equals(ctrlstrategy) && requireOrgs.contains(entry.getKey())) {
                    orgs.add(entry.getKey());
                }
            }
        }
        if (result.isEmpty() || CTRL_STRATEGY_SHARE.equals(ctrlstrategy) || CTRL_STRATEGY_PRIVATE.equals(ctrlstrategy)) {
            return result;
        }
        // 分配、管控范围等策略：按组织取可用范围
        for (Long org : requireOrgs) {
            QFilter useFilter = BaseDataServiceHelper.getBaseDataFilter(entity, Collections.singletonList(org), false);
            QFilter idFilter = new QFilter("id", "in", result.keySet());
            QFilter[] filters = useFilter == null ? new QFilter[]{idFilter} : new QFilter[]{idFilter, useFilter};
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
                result.get(row.getLong("id")).add(org);
            }
        }
        return result;
    }
}
