/*
 * Holds a plan-order bill number, its id and the mapping they came from as one value passed
 * through batch allocation; all fields are mutable, and the no-argument constructor leaves them
 * null.
 */
package kd.mmc.mps.mservice.planengine.step.sub.batchpolicy;

import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable.RSMapping;

/**
 * 合并供给上下文对象，用于封装批次分配过程中的上下文信息
 *
 */
public class RichSupplyContext {
    private String poNum;
    private Long poId;
    private RSMapping sourceMapping;

    public RichSupplyContext() {
    }

    public RichSupplyContext(String poNum, Long poId, RSMapping sourceMapping) {
        this.poNum = poNum;
        this.poId = poId;
        this.sourceMapping = sourceMapping;
    }

    /**
     * 从源Mapping对象创建上下文
     */
    public static RichSupplyContext fromSourceMapping(RSMapping sourceMapping) {
        // Both values are read from the source mapping's demand row, the same fields the direct
        // processor reads from a rich mapping when recording an occupation.
        String poNum = sourceMapping.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
        Long poId = sourceMapping.getRequire().getLong(RequireField.__PO_ID__.getName());
        return new RichSupplyContext(poNum, poId, sourceMapping);
    }

    public String getPoNum() {
        return poNum;
    }

    public void setPoNum(String poNum) {
        this.poNum = poNum;
    }

    public Long getPoId() {
        return poId;
    }

    public void setPoId(Long poId) {
        this.poId = poId;
    }

    public RSMapping getSourceMapping() {
        return sourceMapping;
    }

    public void setSourceMapping(RSMapping sourceMapping) {
        this.sourceMapping = sourceMapping;
    }
}
