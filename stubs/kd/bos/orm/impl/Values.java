/*
 * Part of the platform stand-in's data layer (no platform counterpart): value conversion and the
 * comparisons QFilter evaluation and ordering use. Numbers compare by value, dates by time, a
 * boolean with "1"/"0"/"true"/"false", a number or date with text that parses as one.
 */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private Values() {
    }

    /** An object stands for its primary key. */
    public static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The items of an "in" value: a collection's or an array's, else the value alone. */
    public static Object[] items(Object v) {
        return v instanceof Collection ? ((Collection<?>) v).toArray()
            : v instanceof Object[] ? (Object[]) v : new Object[] {v};
    }

    /** A decimal without trailing zeros, but never in exponent form (1E+2 becomes 100). */
    public static BigDecimal normalize(BigDecimal d) {
        if (d == null) {
            return null;
        }
        BigDecimal s = d.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }

    /** Text as a date (the patterns above), else null. */
    public static Date parseDate(String s) {
        String t = s.trim();
        for (String p : DATE_PATTERNS) {
            if (t.length() == p.replace("'", "").length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(t);
                } catch (ParseException e) {
                    // next pattern
                }
            }
        }
        return null;
    }

    public static String formatDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** The value as cls (String, Integer, Long, BigDecimal, Boolean or Date: entity values); null stays null. */
    public static Object convert(Object v, Class<?> cls) {
        v = plain(v);
        if (v == null || cls == null || cls.isInstance(v)) {
            return v;
        }
        if (cls == String.class) {
            return v instanceof Date ? formatDate((Date) v) : v instanceof BigDecimal
                ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (Number.class.isAssignableFrom(cls) && v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        BigDecimal d = toDecimal(v);
        Object out = null;
        if (cls == Date.class) {
            out = toDate(v);
        } else if (cls == Boolean.class) {
            out = toBoolean(v);
        } else if (cls == BigDecimal.class) {
            out = d;
        } else if (cls == Long.class && d != null) {
            out = d.longValue();
        } else if (cls == Integer.class && d != null) {
            out = d.intValue();
        }
        if (out == null) {
            throw new IllegalArgumentException("Cannot convert " + v + " (" + v.getClass().getName() + ") to "
                + cls.getName());
        }
        return out;
    }

    /** Equality as a database compares (null equals nothing). */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return false;
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** Order of two non-null values, or null when they cannot be ordered against each other. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x == null || y == null ? null : Long.compare(x.getTime(), y.getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            Comparable<Object> x = (Comparable<Object>) a;
            return x.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Sort order with nulls first. */
    public static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compare(a, b);
        return c != null ? c : a.toString().compareTo(b.toString());
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return v instanceof String ? parseDate((String) v) : null;
    }
}
