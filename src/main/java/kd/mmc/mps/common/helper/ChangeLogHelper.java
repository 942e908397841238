/*
 * Reads the change log of a change bill (X-bill): which fields the change bill altered on the
 * original bill. The log is the platform's change-log entity bos_xbillchangelog, one row per
 * changed field: srcbillid (original bill id), xbillid (change bill id), entitynumber (the
 * original bill's entity), entrykey (the entry the field belongs to; empty for a header field),
 * rowid (the entry row id) and fieldkey (the changed field). getLogFields4XBill groups the rows
 * as entry key -> row id -> changed field keys, header fields under the entity number.
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ChangeLogHelper {

    private static final String CHANGE_LOG_ENTITY = "bos_xbillchangelog";

    private ChangeLogHelper() {
    }

    /**
     * 获取变更单的字段变更记录
     *
     * @param srcBillId    原单ID
     * @param xBillId      变更单ID
     * @param entityNumber 原单实体
     * @return 分录标识 -> 行ID -> 变更字段；无记录时为空集合
     */
    public static Map<String, Map<String, List<String>>> getLogFields4XBill(Long srcBillId, Object xBillId, String entityNumber) {
        Map<String, Map<String, List<String>>> result = new LinkedHashMap<>();
        QFilter filter = new QFilter("srcbillid", "=", srcBillId)
                .and(new QFilter("xbillid", "=", Long.valueOf(String.valueOf(xBillId))))
                .and(new QFilter("entitynumber", "=", entityNumber));
        for (DynamicObject row : QueryServiceHelper.query(CHANGE_LOG_ENTITY, "entrykey,rowid,fieldkey",
                new QFilter[]{filter})) {
            String fieldKey = row.getString("fieldkey");
            if (StringUtils.isBlank(fieldKey)) {
                continue;
            }
            String entryKey = row.getString("entrykey");
            if (StringUtils.isBlank(entryKey)) {
                entryKey = entityNumber;
            }
            String rowId = StringUtils.isBlank(row.getString("rowid")) ? String.valueOf(srcBillId) : row.getString("rowid");
            List<String> fields = result.computeIfAbsent(entryKey, k -> new LinkedHashMap<>())
                    .computeIfAbsent(rowId, k -> new ArrayList<>(2));
            if (!fields.contains(fieldKey)) {
                fields.add(fieldKey);
            }
        }
        return result;
    }
}
