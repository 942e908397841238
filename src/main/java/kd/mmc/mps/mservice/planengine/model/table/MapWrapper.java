/*
 * Presents one row as a Map keyed by column name, backed either by a fixed values array or by the
 * live row number of a table. Names are resolved through the shared column-index map, which is
 * tried as given, upper-cased and with an ENTRYENTITY. prefix. Values added with put sit in a
 * private side map that takes precedence on reads. Only reads, put and key queries are supported;
 * the other mutators and bulk views throw UnsupportedOperationException.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.mmc.mps.mservice.planengine.model.table.res.AbstractResModelDataTable;

/**
 * Presents a row (values array or table row) as a map keyed by column name.
 */
public class MapWrapper implements Map<String, Object> {

    private Map<String, Integer> columns;

    private Object[] values;

    /**
     * Selects where values come from: true reads through table and row, false reads the values
     * array.
     */
    private boolean isTableMap = false;

    private AbstractResModelDataTable table;

    private int row = -1;

    /**
     * Created on the first put. It holds extra or overriding values that never reach the row
     * itself.
     */
    private Map<String, Object> tmpValues;

    /**
     * Wraps the given row values with a column index.
     * 
     * @param columns
     * @param values
     */
    public MapWrapper(Map<String, Integer> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    /**
     * No values are captured here; every get reads the table's current grid, so later updates to
     * that row are visible.
     */
    public MapWrapper(AbstractResModelDataTable table, int row) {
        isTableMap = true;
        columns = table.getColIdx();
        this.row = row;
        this.table = table;
    }

    public int getRow() {
        return row;
    }

    /**
     * For a key such as qty, the lookup first returns a non-null value stored by put. Otherwise it
     * tries the columns qty, QTY, ENTRYENTITY.qty and ENTRYENTITY.QTY, and the first hit supplies
     * the index; no hit gives null.
     */
    @Override
    public Object get(Object key) {
        if (key == null) {
            return null;
        }

        if (tmpValues != null) {
            Object val = tmpValues.get(key);
            // A null value stored by put does not hide the column value, because only non-null
            // side entries are returned.
            if (val != null) {
                return val;
            }
        }

        String str = key.toString();

        Integer idx = columns.get(str);
        if (idx == null) {
            idx = columns.get(str.toUpperCase(Locale.ENGLISH));
        }
        if (idx == null) {
            str = "ENTRYENTITY." + str;
            idx = columns.get(str);
        }
        if (idx == null) {
            idx = columns.get(str.toUpperCase(Locale.ENGLISH));
        }
        if (idx == null) {
            return null;
        }

        return isTableMap ? table.getSrcDatas().getDatas().get(row, idx) : values[idx];
    }

    /**
     * Counts columns only; keys added through put are not included, neither here nor in keySet.
     */
    @Override
    public int size() {
        return columns.size();
    }

    @Override
    public boolean isEmpty() {
        return columns.isEmpty();
    }

    /**
     * Uses the same four name forms as get but ignores entries added by put.
     */
    @Override
    public boolean containsKey(Object key) {
        if (key == null) {
            return false;
        }
        String str = key.toString();
        if (columns.containsKey(str) || columns.containsKey(str.toUpperCase(Locale.ENGLISH))) {
            return true;
        }

        str = "ENTRYENTITY." + str;
        if (columns.containsKey(str) || columns.containsKey(str.toUpperCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public Object put(String key, Object value) {
        if (tmpValues == null) {
            tmpValues = new HashMap<>(2);
        }
        return tmpValues.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public Set<String> keySet() {
        return columns.keySet();
    }

    @Override
    public Collection<Object> values() {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    @Override
    public Set<java.util.Map.Entry<String, Object>> entrySet() {
        throw new UnsupportedOperationException("MapWrapper not implemented.");
    }

    /**
     * Table wrappers compare only their row number, and array wrappers compare the arrays element
     * by element. Side values play no part, and hashCode follows the same split.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MapWrapper that = (MapWrapper)o;

        if (isTableMap) {
            return row == that.row;
        } else {
            return Arrays.equals(values, that.values);
        }
    }

    @Override
    public int hashCode() {
        if (isTableMap) {
            return Objects.hash(row);
        } else {
            return Arrays.hashCode(values);
        }
    }
}
