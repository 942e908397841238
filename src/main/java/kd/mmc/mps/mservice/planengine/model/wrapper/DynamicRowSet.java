/*
 * Holds one batch of plan-engine data with the model and source entity it came from: a column-name
 * array, rows grouped as Object arrays under string keys, and a DataSet. It has no logic;
 * accessors store and return the caller's own array, map and DataSet without checking or copying
 * them.
 */
package kd.mmc.mps.mservice.planengine.model.wrapper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

public class DynamicRowSet {
    private String[] metas;
    private Map<String,List<Object[]>> rows;
    private DataSet ds;
    private String modelId;
    private String modelNumber;
    private String sourceEntity;

    public String[] getMetas() {
        return metas;
    }

    public void setMetas(String[] metas) {
        this.metas = metas;
    }

    public Map<String, List<Object[]>> getRows() {
        return rows;
    }

    public void setRows(Map<String, List<Object[]>> rows) {
        this.rows = rows;
    }

    /**
     * This getter/setter pair reads and writes the ds field.
     */
    public DataSet getData() {
        return ds;
    }

    public void setData(DataSet ds) {
        this.ds = ds;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelId() {
        return modelId;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }
}
