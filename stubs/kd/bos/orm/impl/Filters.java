/*
 * Part of the platform stand-in's data layer (no platform counterpart): evaluates QFilters on
 * loaded objects. A condition on a path through an entry holds when it holds for any row (or for
 * the bound row of a flattened query). Comparisons follow SQL: a null value matches only "is null".
 * Operators: = == != <> > >= < <= in, not in, like, not like, is null, is not null (any case);
 * any other operator is an error, as is an unknown field.
 */
package kd.bos.orm.impl;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    /** Checks every field and operator of the filters against type (errors name the problem). */
    public static void check(DynamicObjectType type, QFilter[] filters) {
        if (filters == null) {
            return;
        }
        for (QFilter f : filters) {
            if (f != null) {
                checkOne(type, f);
            }
        }
    }

    private static void checkOne(DynamicObjectType type, QFilter f) {
        Path.of(type, f.getProperty());
        op(f);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            checkOne(type, n.getFilter());
        }
    }

    /** All filters (null entries skipped) hold on obj. */
    public static boolean test(QFilter[] filters, DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !test(f, obj, bound)) {
                return false;
            }
        }
        return true;
    }

    /** The filter with its nests, folded left to right. */
    private static boolean test(QFilter f, DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
        boolean result = condition(f, obj, bound);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            boolean next = test(n.getFilter(), obj, bound);
            result = n.isAnd() ? result && next : result || next;
        }
        return result;
    }

    private static boolean condition(QFilter f, DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
        String op = op(f);
        List<Object> values = Path.of(obj.getDataEntityType(), f.getProperty()).read(obj, bound);
        for (Object v : values) {
            if (matches(op, v, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static String op(QFilter f) {
        String cp = f.getCP() == null ? "" : f.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (cp) {
            case "=":
            case "==":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "in":
            case "not in":
            case "like":
            case "not like":
            case "is null":
            case "is not null":
                return cp;
            default:
                throw new IllegalArgumentException("Unknown compare operator '" + f.getCP() + "' in the filter on "
                    + f.getProperty());
        }
    }

    static boolean matches(String op, Object field, Object value) {
        field = Values.plain(field);
        if ("is null".equals(op)) {
            return field == null;
        }
        if ("is not null".equals(op)) {
            return field != null;
        }
        if (field == null) {
            return false;
        }
        switch (op) {
            case "=":
            case "==":
                return Values.same(field, value);
            case "!=":
            case "<>":
                return value != null && !Values.same(field, value);
            case "in":
                return in(field, value);
            case "not in":
                return !in(field, value);
            case "like":
                return value != null && like(field, value);
            case "not like":
                return value != null && !like(field, value);
            default:
                Object v = Values.plain(value);
                Integer c = v == null ? null : Values.compare(field, v);
                if (c == null) {
                    return false;
                }
                switch (op) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    default:
                        return c <= 0;
                }
        }
    }

    private static boolean in(Object field, Object value) {
        for (Object item : Values.items(value)) {
            if (Values.same(field, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object field, Object pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(field.toString()).matches();
    }
}
