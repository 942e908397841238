/* Stand-in for the platform's data set, held in memory (see DataSet for the operations). */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.formula.PathValues;
import kd.bos.formula.excel.Expr;
import kd.bos.orm.impl.Values;

public class MemoryDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;
    private boolean closed;

    public MemoryDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        checkOpen();
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        checkOpen();
        return new MemoryDataSet(meta, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    /** The unread rows, which this data set then counts as read. */
    private List<Object[]> takeRest() {
        checkOpen();
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    @Override
    public DataSet filter(String condition) {
        Expr expr = Expr.parse(condition);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : takeRest()) {
            if (Expr.isTrue(expr.evaluate(name -> resolve(meta, row, name), null))) {
                out.add(row);
            }
        }
        return new MemoryDataSet(meta, out);
    }

    @Override
    public DataSet where(String condition) {
        return filter(condition);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = null;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            if (parts.length > 2 || (parts.length == 2 && !parts[1].matches("(?i)asc|desc"))) {
                throw new IllegalArgumentException("bad order field: " + spec);
            }
            int idx = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = (a, b) -> Values.order(a[idx], b[idx]);
            if (parts.length == 2 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        List<Object[]> out = takeRest();
        if (order != null) {
            out.sort(order);
        }
        return new MemoryDataSet(meta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(meta, takeRest(), fields);
    }

    @Override
    public DataSet select(String[] fields) {
        int n = fields.length;
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        int[] direct = new int[n];
        Expr[] exprs = new Expr[n];
        for (int i = 0; i < n; i++) {
            String f = fields[i].trim();
            direct[i] = meta.getFieldIndex(f, false);
            if (direct[i] >= 0) {
                names[i] = meta.getFieldName(direct[i]);
                types[i] = meta.getDataTypes()[direct[i]];
                continue;
            }
            // "expression as alias" or "expression alias"
            String[] m = f.split("(?i)\\s+as\\s+|\\s+(?=[A-Za-z_][A-Za-z0-9_]*$)");
            if (m.length != 2) {
                throw new IllegalArgumentException("field not found: " + f);
            }
            names[i] = m[1].trim();
            direct[i] = meta.getFieldIndex(m[0].trim(), false);
            if (direct[i] >= 0) {
                types[i] = meta.getDataTypes()[direct[i]];
            } else {
                exprs[i] = Expr.parse(m[0]);
            }
        }
        List<Object[]> src = takeRest();
        List<Object[]> out = new ArrayList<>(src.size());
        for (Object[] row : src) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                r[i] = direct[i] >= 0 ? row[direct[i]] : exprs[i].evaluate(name -> resolve(meta, row, name), null);
            }
            out.add(r);
        }
        for (int i = 0; i < n; i++) {
            if (types[i] == null) {
                types[i] = typeOf(out, i);
            }
        }
        return new MemoryDataSet(new RowMeta(names, types), out);
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("data set is closed");
        }
    }

    /** A field of the row by full name, else its first segment followed through maps/entities. */
    private static Object resolve(RowMeta meta, Object[] row, String name) {
        int idx = meta.getFieldIndex(name, false);
        if (idx >= 0) {
            return row[idx];
        }
        String[] segs = name.split("\\.");
        idx = segs.length > 1 ? meta.getFieldIndex(segs[0], false) : -1;
        if (idx < 0) {
            throw new IllegalArgumentException("field not found: " + name);
        }
        return PathValues.walk(row[idx], segs, 1, name);
    }

    /** Value used for grouping and distinct counts: numbers by value (1 = 1L = 1.0). */
    static Object keyOf(Object v) {
        if (v instanceof Number) {
            return Values.normalize(Values.toDecimal(v));
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static DataType typeOf(List<Object[]> rows, int col) {
        for (Object[] r : rows) {
            Object v = r[col];
            if (v == null) {
                continue;
            }
            if (v instanceof Long) {
                return DataType.LongType;
            }
            if (v instanceof Integer) {
                return DataType.IntegerType;
            }
            if (v instanceof BigDecimal) {
                return DataType.BigDecimalType;
            }
            if (v instanceof Double) {
                return DataType.DoubleType;
            }
            if (v instanceof Boolean) {
                return DataType.BooleanType;
            }
            if (v instanceof java.sql.Timestamp) {
                return DataType.TimestampType;
            }
            if (v instanceof Date) {
                return DataType.DateType;
            }
            return DataType.StringType;
        }
        return DataType.StringType;
    }

    /** A row over an array of values. */
    static final class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public String getString(String field) {
            return (String) DataType.convertValue(DataType.StringType, get(field));
        }

        @Override
        public Integer getInteger(String field) {
            return (Integer) DataType.convertValue(DataType.IntegerType, get(field));
        }

        @Override
        public Long getLong(int index) {
            return (Long) DataType.convertValue(DataType.LongType, get(index));
        }

        @Override
        public Long getLong(String field) {
            return (Long) DataType.convertValue(DataType.LongType, get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            return (Boolean) DataType.convertValue(DataType.BooleanType, get(field));
        }

        @Override
        public Date getDate(String field) {
            return (Date) DataType.convertValue(DataType.DateType, get(field));
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < values.length; i++) {
                sb.append(i == 0 ? "" : ", ").append(meta.getFieldName(i)).append('=').append(values[i]);
            }
            return sb.append('}').toString();
        }
    }
}
