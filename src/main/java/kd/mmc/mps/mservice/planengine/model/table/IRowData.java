/*
 * Declares the row contract used by the plan-engine tables. A row knows its position, exposes
 * values by column name or by index, and accepts single or batch updates. It also offers typed
 * getters returning String, Integer, Long, Boolean, BigDecimal, Double, Date or Timestamp.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Super interface of entity.
 */
public interface IRowData {

    Integer getRowIdx();

    Object getValue(String col);

    Object[] getValues();

    /**
     * Single-value update.
     * 
     * @param col Column name
     * @param newVal Value
     */
    void update(String col, Object newVal);

    /**
     * Single-value update.
     * 
     * @param col Column number
     * @param newVal Value
     */
    void update(Integer col, Object newVal);

    /**
     * Batch-value updates.
     * 
     * @param newVals
     */
    void updateAll(Object[] newVals);

    /*
     * Extends APIs.
     */

    Object get(String obj);

    /**
     * In RowData the int overloads read the array slot directly. The String overloads first
     * resolve the name through the column map and yield null for unknown names.
     */
    Object get(int index);

    String getString(int index);

    String getString(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    Long getLong(int index);

    Long getLong(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Double getDouble(int index);

    Double getDouble(String field);

    Date getDate(int index);

    Date getDate(String field);

    Timestamp getTimestamp(int index);

    Timestamp getTimestamp(String field);
}
