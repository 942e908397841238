/*
 * Stand-in for the platform's QFilter: a condition "property cp value" with nested conditions
 * joined by and/or. The stand-in evaluates it in Java on loaded objects (kd.bos.orm.impl.Filters):
 * nests apply left to right, each to the result so far, so a.or(b).and(c) means (a or b) and c.
 * toString gives the condition in the expression syntax that DataSet filters take.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.impl.Values;

public class QFilter {

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A nested condition and how it joins the conditions before it. */
    public static class QFilterNest {

        private final boolean and;
        private final QFilter filter;

        QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(true, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(false, filter));
        return this;
    }

    /** The nests of this filter (callers ask for them without the nested filters' own). */
    public List<QFilterNest> getNests(boolean recursive) {
        // The recursive flag is ignored, so this returns a copy of only this filter's own nests,
        // whatever the flag; the platform's QFilter also gathers the nested filters' nests when
        // the flag is true.
        return new ArrayList<>(nests);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    /** The value as given (the same collection or array object). */
    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    // ---- serialized form: JSON with typed values ---------------------------------------------

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", encode(value));
        JSONArray ns = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = new JSONObject(true);
            j.put("and", n.isAnd());
            j.put("filter", n.getFilter().toJson());
            ns.add(j);
        }
        o.put("nests", ns);
        return o;
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), decode(o.get("value")));
        JSONArray ns = o.getJSONArray("nests");
        if (ns != null) {
            for (int i = 0; i < ns.size(); i++) {
                JSONObject j = ns.getJSONObject(i);
                f.nests.add(new QFilterNest(j.getBooleanValue("and"), fromJson(j.getJSONObject("filter"))));
            }
        }
        return f;
    }

    private static Object encode(Object v) {
        v = Values.plain(v);
        if (v == null) {
            return null;
        }
        JSONObject o = new JSONObject(true);
        if (v instanceof Collection || v instanceof Object[]) {
            JSONArray items = new JSONArray();
            for (Object item : v instanceof Collection ? ((Collection<?>) v).toArray() : (Object[]) v) {
                items.add(encode(item));
            }
            o.put("t", v instanceof Set ? "set" : v instanceof Collection ? "list" : "array");
            o.put("v", items);
            return o;
        }
        if (v instanceof Date) {
            o.put("t", "date");
            o.put("v", ((Date) v).getTime());
        } else {
            o.put("t", v.getClass().getSimpleName());
            o.put("v", v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
        }
        return o;
    }

    private static Object decode(Object json) {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        JSONObject o = (JSONObject) json;
        String t = o.getString("t");
        switch (t) {
            case "set":
            case "list":
            case "array":
                JSONArray items = o.getJSONArray("v");
                List<Object> list = new ArrayList<>();
                for (Object item : items) {
                    list.add(decode(item));
                }
                if ("array".equals(t)) {
                    return list.toArray();
                }
                return "set".equals(t) ? new LinkedHashSet<>(list) : list;
            case "date":
                return new Date(o.getLongValue("v"));
            case "Long":
                return Long.valueOf(o.getString("v"));
            case "Integer":
                return Integer.valueOf(o.getString("v"));
            case "BigDecimal":
                return new BigDecimal(o.getString("v"));
            case "Boolean":
                return Boolean.valueOf(o.getString("v"));
            case "Double":
                return Double.valueOf(o.getString("v"));
            default:
                return o.getString("v");
        }
    }

    // ---- text form ----------------------------------------------------------------------------

    @Override
    public String toString() {
        String s = condition();
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + (n.isAnd() ? "and" : "or") + " (" + n.getFilter() + ")";
        }
        return s;
    }

    private String condition() {
        String op = cp == null ? "" : cp.trim().toLowerCase();
        if ("is null".equals(op) || "is not null".equals(op)) {
            return property + " " + op;
        }
        if ("in".equals(op) || "not in".equals(op)) {
            StringBuilder sb = new StringBuilder();
            for (Object item : Values.items(value)) {
                sb.append(sb.length() == 0 ? "" : ", ").append(literal(item));
            }
            String in = property + " in (" + sb + ")";
            return "in".equals(op) ? in : "not (" + in + ")";
        }
        return property + " " + cp + " " + literal(value);
    }

    private static String literal(Object v) {
        v = Values.plain(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        String s = v instanceof Date ? Values.formatDate((Date) v) : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }
}
