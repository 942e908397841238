/*
 * Holds a mutable pairing of a DataBalanceTable.RSMapping with an int count, which the constructor
 * sets and plain getters and setters read or replace.
 */
package kd.mmc.mps.mservice.planengine.vo;

import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;

/**
 * @description 动态周期包装类
 */
public class DynamicCycleVo {

    private DataBalanceTable.RSMapping rsMapping;
    private int count;

    /**
     * Neither argument is checked, so a null mapping or a zero or negative count is stored exactly
     * as given.
     */
    public DynamicCycleVo(DataBalanceTable.RSMapping rsMapping, int count) {
        this.rsMapping = rsMapping;
        this.count = count;
    }

    public DataBalanceTable.RSMapping getRsMapping() {
        return rsMapping;
    }

    public void setRsMapping(DataBalanceTable.RSMapping rsMapping) {
        this.rsMapping = rsMapping;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
