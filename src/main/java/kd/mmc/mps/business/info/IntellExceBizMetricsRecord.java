/*
 * One business metric of an MPS run step: the run number with the step's scene, the entity or
 * material it worked on, how many ids it handled and how long its query took. recordStartTime and
 * calQueryTime time the query in milliseconds. getLabels gives the record as a mutable map of
 * labels (number, entity, idcount, querytime) to which callers add their own timings before
 * handing it to IntellExceBizMetricsHelper.bizMetrics.
 */
package kd.mmc.mps.business.info;

import java.util.LinkedHashMap;
import java.util.Map;

public class IntellExceBizMetricsRecord {

    private final Map<String, String> labels = new LinkedHashMap<>();

    private long startTime;

    public void setNumber(String number) {
        labels.put("number", number);
    }

    public void setEntity(String entity) {
        labels.put("entity", entity);
    }

    public void setIdcount(String idcount) {
        labels.put("idcount", idcount);
    }

    /**
     * 记录查询开始时间
     */
    public void recordStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * 计算查询耗时(ms)
     */
    public void calQueryTime() {
        labels.put("querytime", String.valueOf(System.currentTimeMillis() - startTime));
    }

    public Map<String, String> getLabels() {
        return labels;
    }
}
