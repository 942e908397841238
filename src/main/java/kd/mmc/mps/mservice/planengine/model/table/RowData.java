/*
 * Represents one table row, holding its values as a plain array or, when the owning grid is a
 * ZipMemGrid, as a ZipRowDesc. Columns are found through a name-to-index map that rows may share.
 * Writes change the row's own form first and then mirror the change into the grid row named by
 * realSrcIdx. Clones and rows passed to clearRealSrcIdx are detached and change only themselves.
 * Typed getters return null for null, pass matching types through and hand other values to
 * DataType.convertValue.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mps.mservice.planengine.enums.ResType;

/**
 * <code>RowData</code> is the base class of each table rows.
 * 
 */
public class RowData implements Cloneable, Serializable, IRowData {

    private static final long serialVersionUID = 1L;

    /**
     * The DataTable,<strong>protected transient</strong><br>
     * sub-classes will have access to this field, but without serialization
     */
    protected transient GridData datas;

    /**
     * Row value type to be stored
     */
    protected ResType rowType;

    /**
     * Column index, single instance across multiple different entires is recommended.<br>
     * getValue(key) looks up the column position here.
     */
    protected Map<String, Integer> columns;

    /**
     * All column values
     */
    protected Object[] values;

    /*
     * Compressed row storage.
     */
    protected ZipMemGrid.ZipRowDesc rowData;

    /**
     * Row idx
     */
    protected Integer rowIdx;

    /**
     * The grid row that updates are mirrored to. It starts equal to rowIdx, and -1 marks the row
     * as detached.
     */
    protected Integer realSrcIdx = -1;

    /**
     * The values array is stored as given, not copied, unless the grid is a ZipMemGrid. In that
     * case it is wrapped in a new ZipRowDesc using the grid's trace flag, and the values field
     * stays null; only one of values and rowData is used afterwards.
     */
    public RowData(GridData datas, Map<String, Integer> columns, Object[] values,
        Integer rowIdx, ResType rowType) {
        this.datas = datas;
        this.columns = columns;
        this.rowIdx = rowIdx;
        realSrcIdx = rowIdx;
        this.rowType = rowType;

        if (datas != null && datas.getDatas() instanceof ZipMemGrid) {
            boolean isTraceEnabled = ((ZipMemGrid)(datas.getDatas())).isTraceEnabled();
            rowData = new ZipMemGrid.ZipRowDesc(values, isTraceEnabled);
        }

        if (rowData == null) {
            this.values = values;
        }
    }

    /**
     * Takes an already built compressed row, so values stays null and every read goes through
     * rowData.
     */
    public RowData(GridData datas, Map<String, Integer> columns, ZipMemGrid.ZipRowDesc rowData,
        Integer rowIdx, ResType rowType) {
        this.datas = datas;
        this.columns = columns;
        this.rowData = rowData;
        this.rowIdx = rowIdx;
        realSrcIdx = rowIdx;
        this.rowType = rowType;
    }

    /**
     * Get row idx.
     * 
     * @return The row idx
     */
    @Override
    public Integer getRowIdx() {
        return rowIdx;
    }

    /**
     * Set row idx
     * 
     * @param rowIdx
     */
    public void setRowIdx(Integer rowIdx) {
        // An attached row moves its write-back target with the index, for example from grid row 3
        // to 7, while a detached row stays detached.
        if (realSrcIdx != -1) {
            realSrcIdx = rowIdx;
        }
        this.rowIdx = rowIdx;
    }

    /**
     * Clear real source index.
     */
    public void clearRealSrcIdx() {
        realSrcIdx = -1;
    }

    /**
     * Get column value by column name.
     */
    @Override
    public Object getValue(String col) {
        // A column missing from the map yields null instead of an index error.
        if (!columns.containsKey(col)) {
            return null;
        }

        if (rowData != null) {
            return rowData.getValues()[columns.get(col)];
        }
        return values[columns.get(col)];
    }

    @Deprecated
    @Override
    public Object[] getValues() {
        if (rowData != null) {
            return rowData.getValues();
        } else {
            return values;
        }
    }

    /**
     * Update the value of column {@code col}
     * 
     * @param col
     * @param newVal
     */
    @Override
    public void update(String col, Object newVal) {
        Integer idx = columns.get(col);
        // Unknown column names are ignored without error.
        if (idx == null) {
            return;
        }

        update(idx, newVal);
    }

    /**
     * Update the value of column {@code idx}
     * 
     * @param idx
     * @param newVal
     */
    @Override
    public void update(Integer idx, Object newVal) {
        if (rowData != null) {
            rowData.updateValue(idx, newVal);
        } else {
            values[idx] = newVal;
        }
        // Mirrors only when realSrcIdx lies between 0 and the grid size minus 1. With 5 rows in
        // the grid, a realSrcIdx of 5 changes this row alone.
        if (realSrcIdx >= 0 && realSrcIdx < datas.getDatas().size()) {
            datas.getDatas().updateValue(realSrcIdx, idx, newVal);
        }
    }

    /**
     * <p>
     * Presente the current row as a Map<br>
     * <strong>Note</strong> that the method has low performance. Using {@code columns} directly is preferred.<br>
     * </p>
     * 
     * @return
     */
    @Deprecated
    public Map<String, Object> toMap() {
        // Wraps the current array without copying it, so the map reads this row's values as they
        // are at each get. Compressed rows pass rowData.getValues() instead.
        return new MapWrapper(columns, rowData != null ? rowData.getValues() : values);
    }

    /**
     * Update all values of current row with values
     * 
     * @param values
     */
    @Override
    public void updateAll(Object[] values) {
        // The given array is kept as is and, when the row is attached, passed on to the grid's
        // update as well. With a MemoryGrid, this row and the grid slot then hold the same array.
        if (rowData != null) {
            rowData.update(values);
        } else {
            this.values = values;
        }
        if (realSrcIdx >= 0 && realSrcIdx < datas.getDatas().size()) {
            datas.getDatas().update(realSrcIdx, values);
        }
    }

    /**
     * Copies the values array one level deep, or clones the compressed row. The copy is then
     * detached, so its updates never reach the grid.
     */
    @Override
    public RowData clone() {
        RowData clone;
        if (rowData == null) {
            clone = new RowData(datas, columns, values.clone(), rowIdx, rowType);
        } else {
            clone = new RowData(datas, columns, rowData.clone(), rowIdx, rowType);
        }
        clone.realSrcIdx = -1;
        return clone;
    }

    /**
     * Prints rowType and then one [name : value] pair per column, in the column map's iteration
     * order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(rowType).append(':');

        for (Map.Entry<String, Integer> entry : columns.entrySet()) {
            sb.append('[').append(entry.getKey()).append(" : ");
            if (rowData != null) {
                sb.append(rowData.getValues()[entry.getValue()]).append(']');
            } else {
                sb.append(values[entry.getValue()]).append(']');
            }
        }

        return sb.toString();
    }

    /**
     * Inverts the column map. When two names share an index, such as QTY and ENTRYENTITY.QTY both
     * at 2, the name met first in iteration wins.
     */
    public Map<Integer, String> getIntToStrCols() {
        Map<Integer, String> collect = columns.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (a, b) -> a));
        return collect;
    }

    /*
     * Extends APIs.
     */

    @Override
    public Object get(String obj) {
        return getValue(obj);
    }

    @Override
    public Object get(int idx) {
        // Reads by position with no column lookup, so an index outside the row raises an array
        // index error.
        return rowData != null ? rowData.getValues()[idx] : values[idx];
    }

    /**
     * Each typed getter follows the same steps: null stays null, a value already of the target
     * type is returned unchanged, and anything else goes through DataType.convertValue.
     */
    @Override
    public String getString(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }

        if (v instanceof String) {
            return (String)v;
        }

        return (String)DataType.convertValue(DataType.StringType, v);
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }

        if (v instanceof String) {
            return (String)v;
        }
        return (String)DataType.convertValue(DataType.StringType, v);
    }

    @Override
    public Integer getInteger(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }

        if (v instanceof Integer) {
            return (Integer)v;
        }

        return (Integer)DataType.convertValue(DataType.IntegerType, v);
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }

        if (v instanceof Integer) {
            return (Integer)v;
        }
        return (Integer)DataType.convertValue(DataType.IntegerType, v);
    }

    @Override
    public Long getLong(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }

        if (v instanceof Long) {
            return (Long)v;
        }

        return (Long)DataType.convertValue(DataType.LongType, v);
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }

        if (v instanceof Long) {
            return (Long)v;
        }
        // Only the name-based Long getter turns a String that StringUtils.isEmpty accepts into 0L;
        // the index-based one sends it to the converter.
        if(v instanceof String) {
            if(StringUtils.isEmpty(v.toString())) {
                return 0L;
            }
        }
        return (Long)DataType.convertValue(DataType.LongType, v);
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }

        if (v instanceof Boolean) {
            return (Boolean)v;
        }

        return (Boolean)DataType.convertValue(DataType.BooleanType, v);
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }

        if (v instanceof Boolean) {
            return (Boolean)v;
        }

        return (Boolean)DataType.convertValue(DataType.BooleanType, v);
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }

        if (v instanceof BigDecimal) {
            return (BigDecimal)v;
        }

        return (BigDecimal)DataType.convertValue(DataType.BigDecimalType, v);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }

        if (v instanceof BigDecimal) {
            return (BigDecimal)v;
        }

        return (BigDecimal)DataType.convertValue(DataType.BigDecimalType, v);
    }

    @Override
    public Double getDouble(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }

        if (v instanceof Double) {
            return (Double)v;
        }

        return (Double)DataType.convertValue(DataType.DoubleType, v);
    }

    @Override
    public Double getDouble(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }

        if (v instanceof Double) {
            return (Double)v;
        }
        return (Double)DataType.convertValue(DataType.DoubleType, v);
    }

    @Override
    public Date getDate(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }

        if (v instanceof Date) {
            return (Date)v;
        }

        return (Date)DataType.convertValue(DataType.DateType, v);
    }

    @Override
    public Date getDate(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }

        if (v instanceof Date) {
            return (Date)v;
        }
        // 日期也可能是long型的毫秒值
        if (v instanceof Long) {
            return new Date((Long)v);
        }
        return (Date)DataType.convertValue(DataType.DateType, v);
    }

    @Override
    public Timestamp getTimestamp(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }

        if (v instanceof Timestamp) {
            return (Timestamp)v;
        }

        return (Timestamp)DataType.convertValue(DataType.TimestampType, v);
    }

    @Override
    public Timestamp getTimestamp(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }

        if (v instanceof Timestamp) {
            return (Timestamp)v;
        }

        return (Timestamp)DataType.convertValue(DataType.TimestampType, v);
    }

    /**
     * datas is transient, so after deserialization it is null until setDatas supplies the grid
     * again.
     */
    public GridData getDatas() {
        return datas;
    }

    public void setDatas(GridData datas) {
        this.datas = datas;
    }

    public ResType getRowType() {
        return rowType;
    }

}
