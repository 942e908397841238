/*
 * Reads the source data of an order status rule (mps_statusrule) for the status-rule providers.
 * The rule's data model is its source entity (srcentity) with two entries:
 *   matchentry: msrcfield (source field path), mdesfield (destination field) - the match keys;
 *   writeentry: wsrcfield (source field path), wdesfield (destination field), wmergetype - the
 *               values written back, merged within a match group by wmergetype: "1" first
 *               value, "2" sum, "3" smallest, "4" largest (see StatusRuleReduceGroupFunction).
 * getDataSetByModel queries the source entity and names each column after its role and
 * destination field, "matchentry_<mdesfield>" and "writeentry_<wdesfield>", which is how the
 * providers tell match columns from write columns and find the destination field. The source
 * filter the providers receive selects source bills by id; genSrcEntityQFilter puts it on the
 * source entity's primary key, and collectCurrentBillMatchKeys gives the match keys of those
 * bills in the providers' form (destination-typed values joined by "|"). getQFilter builds the
 * rule's destination filter from the conversion condition JSON kept in a text field.
 */
package kd.mmc.mps.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;

public class StatusRuleFetchDataUtils {

    public static final String MATCH_PREFIX = "matchentry_";
    public static final String WRITE_PREFIX = "writeentry_";

    private static final String ALGO_KEY = "StatusRuleFetchDataUtils";

    private StatusRuleFetchDataUtils() {
    }

    /**
     * 构建目标单过滤条件：规则字段中保存的条件(JSON)按目标单实体解析；未设置条件时返回取全部目标单的条件
     *
     * @param ruleObj   状态转换规则
     * @param fieldName 保存条件的字段，如 desfiltertxt_tag
     * @return 过滤条件，不为 null
     */
    public static QFilter getQFilter(DynamicObject ruleObj, String fieldName) {
        MainEntityType destType = MetadataServiceHelper.getDataEntityType(
                ruleObj.getDynamicObject("desentity").getString("number"));
        String json = ruleObj.getString(fieldName);
        QFilter filter = null;
        if (StringUtils.isNotBlank(json)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(json, CRCondition.class).getFilterCondition();
            if (filterCondition != null) {
                FilterBuilder filterBuilder = new FilterBuilder(destType, filterCondition);
                filterBuilder.setUserService(new UserService());
                filterBuilder.buildFilter(false);
                filter = filterBuilder.getQFilter();
            }
        }
        if (filter == null) {
            // 无条件：取全部目标单
            filter = new QFilter(destType.getPrimaryKey().getName(), "is not null", null);
        }
        return filter;
    }

    /**
     * 将源单过滤条件转为源单实体主键上的条件
     *
     * @param srcEntityType 源单实体
     * @param srcFilter     源单过滤条件（按源单ID），可为 null
     * @param ruleObj       状态转换规则
     * @return 源单实体上的条件；srcFilter 为 null 时返回 null（不限源单）
     */
    public static QFilter genSrcEntityQFilter(MainEntityType srcEntityType, QFilter srcFilter, DynamicObject ruleObj) {
        if (srcFilter == null) {
            return null;
        }
        String pkName = srcEntityType.getPrimaryKey().getName();
        QFilter filter = new QFilter(pkName, srcFilter.getCP(), srcFilter.getValue());
        for (QFilter.QFilterNest nest : srcFilter.getNests(false)) {
            if (nest.isAnd()) {
                filter.and(nest.getFilter());
            } else {
                filter.or(nest.getFilter());
            }
        }
        return filter;
    }

    /**
     * 收集当前源单的匹配键，格式与目标单分组键一致：各匹配字段值按目标字段类型规整（基础资料取ID、日期取毫秒、空值取0）后以 "|" 连接
     *
     * @param ruleObj        状态转换规则
     * @param srcFilter      源单过滤条件，为 null 时返回空集合（不限制）
     * @param destEntityType 目标单实体
     * @return 匹配键
     */
    public static Set<String> collectCurrentBillMatchKeys(DynamicObject ruleObj, QFilter srcFilter, MainEntityType destEntityType) {
        Set<String> keys = new LinkedHashSet<>();
        if (srcFilter == null) {
            return keys;
        }
        List<String> desFields = new ArrayList<>();
        for (DynamicObject entry : ruleObj.getDynamicObjectCollection("matchentry")) {
            if (StringUtils.isNotBlank(entry.getString("msrcfield")) && StringUtils.isNotBlank(entry.getString("mdesfield"))) {
                desFields.add(entry.getString("mdesfield"));
            }
        }
        if (desFields.isEmpty()) {
            return keys;
        }
        try (DataSet dataSet = getDataSetByModel(ruleObj, srcFilter)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < desFields.size(); i++) {
                    if (i > 0) {
                        key.append('|');
                    }
                    String field = desFields.get(i);
                    key.append(Objects.toString(normalize(destEntityType, field, row.get(MATCH_PREFIX + field)), ""));
                }
                keys.add(key.toString());
            }
        }
        return keys;
    }

    /**
     * 按规则的数据模型查询源单数据，列名为 matchentry_目标字段、writeentry_目标字段
     *
     * @param ruleObj 状态转换规则
     * @param filter  源单过滤条件，可为 null
     * @return 源单数据
     */
    public static DataSet getDataSetByModel(DynamicObject ruleObj, QFilter filter) {
        String srcEntity = ruleObj.getDynamicObject("srcentity").getString("number");
        List<String> selects = new ArrayList<>();
        for (DynamicObject entry : ruleObj.getDynamicObjectCollection("matchentry")) {
            addSelect(selects, entry.getString("msrcfield"), MATCH_PREFIX, entry.getString("mdesfield"));
        }
        for (DynamicObject entry : ruleObj.getDynamicObjectCollection("writeentry")) {
            addSelect(selects, entry.getString("wsrcfield"), WRITE_PREFIX, entry.getString("wdesfield"));
        }
        if (selects.isEmpty()) {
            selects.add("id");
        }
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        return QueryServiceHelper.queryDataSet(ALGO_KEY, srcEntity, String.join(",", selects), filters, null);
    }

    /**
     * 合并字段映射：writeentry_目标字段 -> 合并方式（1 取首个、2 求和、3 最小、4 最大）
     *
     * @param ruleObj 状态转换规则
     * @return 合并字段映射
     */
    public static Map<String, String> getMergeFieldMapping(DynamicObject ruleObj) {
        Map<String, String> mapping = new HashMap<>();
        for (DynamicObject entry : ruleObj.getDynamicObjectCollection("writeentry")) {
            String desField = entry.getString("wdesfield");
            String mergeType = entry.getString("wmergetype");
            if (StringUtils.isNotBlank(desField) && StringUtils.isNotBlank(mergeType)) {
                mapping.put(WRITE_PREFIX + desField.trim(), mergeType.trim());
            }
        }
        return mapping;
    }

    private static void addSelect(List<String> selects, String srcField, String prefix, String desField) {
        if (StringUtils.isBlank(srcField) || StringUtils.isBlank(desField)) {
            return;
        }
        selects.add(srcField.trim() + " as " + prefix + desField.trim());
    }

    /**
     * 按目标字段类型规整匹配值，与状态规则数据处理中的目标单键一致
     */
    private static Object normalize(MainEntityType destType, String field, Object val) {
        IDataEntityProperty prop = destType.getProperty(field);
        if (prop instanceof BasedataProp) {
            if (val == null) {
                return 0;
            }
            return val instanceof DynamicObject ? ((DynamicObject) val).get("id") : val;
        }
        if (prop instanceof DateProp) {
            if (val == null) {
                return 0;
            }
            return val instanceof Date ? ((Date) val).getTime() : val;
        }
        return val;
    }
}
