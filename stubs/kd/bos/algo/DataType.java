/* Stand-in for the platform's data set column types, with the value conversion between them. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.orm.impl.Values;

public final class DataType {

    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType DoubleType = new DataType("Double");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The value as the given type; null stays null, a value that cannot be converted is an error. */
    public static Object convertValue(DataType type, Object v) {
        if (v == null) {
            return null;
        }
        if (type == StringType) {
            if (v instanceof BigDecimal) {
                return ((BigDecimal) v).toPlainString();
            }
            return v instanceof Date ? Values.formatDate((Date) v) : v.toString();
        }
        if (type == IntegerType) {
            return v instanceof Integer ? v : toBigDecimal(v).intValueExact();
        }
        if (type == LongType) {
            return v instanceof Long ? v : toBigDecimal(v).longValueExact();
        }
        if (type == BigDecimalType) {
            return toBigDecimal(v);
        }
        if (type == DoubleType) {
            return v instanceof Double ? v : toBigDecimal(v).doubleValue();
        }
        if (type == BooleanType) {
            return toBoolean(v);
        }
        if (type == DateType) {
            return v instanceof Date ? v : toDate(v);
        }
        if (type == TimestampType) {
            return v instanceof Timestamp ? v : new Timestamp(toDate(v).getTime());
        }
        throw new IllegalArgumentException("unknown data type: " + type);
    }

    private static BigDecimal toBigDecimal(Object v) {
        BigDecimal d = Values.toDecimal(v);
        if (d == null) {
            throw new IllegalArgumentException("not a number: '" + v.toString().trim() + "'");
        }
        return d;
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s) || "0".equals(s) || s.isEmpty()) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: '" + s + "'");
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            if (s.length() == p.length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: '" + s + "'");
    }
}
