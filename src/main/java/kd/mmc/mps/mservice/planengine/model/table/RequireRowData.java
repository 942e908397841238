/*
 * A demand row, typed ResType.REQUIRE, that adds calculation state on top of RowData. That state
 * is the set of indexes that occupied it, a balance-check flag, a recalculated required quantity
 * and a linked BOM row. Both constructors leave storage to RowData, one from plain values and one
 * from a compressed row.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.mmc.mps.mservice.planengine.enums.ResType;

public class RequireRowData extends RowData {

    private static final long serialVersionUID = 1L;

    /*
     * 表示该订单被本次计算占用了。
     */
    private Set<Integer> occupys = new LinkedHashSet<>();

    /*
     * 是否检查过复核余料。
     */
    private boolean isBalanced = false;

    private BigDecimal newQrequireQty;

    private RowData bomRow;

    public RequireRowData(GridData datas, Integer rowIdx,
        Map<String, Integer> columns, Object[] values) {
        super(datas, columns, values, rowIdx, ResType.REQUIRE);
    }

    public RequireRowData(GridData datas, Integer rowIdx,
        Map<String, Integer> columns, ZipMemGrid.ZipRowDesc rowData) {
        super(datas, columns, rowData, rowIdx, ResType.REQUIRE);
    }

    public BigDecimal getNewQrequireQty() {
        return newQrequireQty;
    }

    public void setNewQrequireQty(BigDecimal newQrequireQty) {
        this.newQrequireQty = newQrequireQty;
    }

    /**
     * Returns the live LinkedHashSet: additions keep insertion order and duplicates are ignored.
     */
    public Set<Integer> getOccupys() {
        return occupys;
    }

    public void setBalanced(boolean isBalanced) {
        this.isBalanced = isBalanced;
    }

    public boolean isBalanced() {
        return isBalanced;
    }

    public RowData getBomRow() {
        return bomRow;
    }

    public void setBomRow(RowData bomRow) {
        this.bomRow = bomRow;
    }

    /**
     * Copies only the row values. The clone gets an empty occupy set, isBalanced false and a null
     * quantity and BOM row. Setting realSrcIdx to -1 detaches it, so its updates no longer reach
     * the grid.
     */
    @Override
    public RequireRowData clone() {
        RequireRowData clone;
        if (rowData == null) {
            clone =
                new RequireRowData(datas, rowIdx, columns, values.clone());
        } else {
            clone = new RequireRowData(datas, rowIdx, columns, rowData.clone());
        }
        clone.realSrcIdx = -1;
        return clone;
    }
}
