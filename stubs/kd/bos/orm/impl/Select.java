/*
 * Part of the platform stand-in's data layer (no platform counterpart): a select-field string
 * ("id, billno as no, material.number, entryentity.qty qty") on an entity, run over loaded
 * objects. Items are separated by commas; "path as alias" or "path alias" names a column, else
 * the path as written is its name. Selecting (or ordering by) a field of an entry gives one row
 * per entry row, like a join: a header without rows gives one row with nulls, and filters on
 * that entry apply to the row's own entry row. orderBy is "path [asc|desc], ..." (a column name
 * may stand for its path; nulls first); top < 0 means all rows.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;

public final class Select {

    private static final Pattern AS = Pattern.compile("^(.+?)\\s+as\\s+(\\S+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern BARE_ALIAS = Pattern.compile("^(\\S+)\\s+(\\S+)$");

    private final MainEntityType type;
    private final List<String> names = new ArrayList<>();
    private final List<Path> paths = new ArrayList<>();

    private Select(MainEntityType type) {
        this.type = type;
    }

    /** Parses and checks the select string (an unknown field is an error). */
    public static Select of(MainEntityType type, String fields) {
        Select s = new Select(type);
        if (fields == null || fields.trim().isEmpty()) {
            throw new IllegalArgumentException("No fields selected from entity " + type.getName());
        }
        for (String item : fields.split(",")) {
            String t = item.trim();
            if (t.isEmpty()) {
                continue;
            }
            String path = t;
            String name = t;
            Matcher m = AS.matcher(t);
            if (m.matches()) {
                path = m.group(1).trim();
                name = m.group(2).trim();
            } else {
                m = BARE_ALIAS.matcher(t);
                if (m.matches()) {
                    path = m.group(1);
                    name = m.group(2);
                }
            }
            s.paths.add(Path.of(type, path));
            s.names.add(name);
        }
        return s;
    }

    /** Loads, filters, flattens, orders and cuts; the rows hold the selected values in order. */
    public List<Object[]> rows(QFilter[] filters, String orderBy, int top) {
        List<Order> orders = orders(orderBy);
        List<Path> all = new ArrayList<>(paths);
        for (Order o : orders) {
            if (o.path != null) {
                all.add(o.path);
            }
        }
        Map<DynamicCollectionProperty, DynamicObjectType> flat = flattening(all);
        int n = paths.size();
        // each row holds the selected values, then its order keys
        List<Object[]> out = new ArrayList<>();
        for (DynamicObject header : EntityStore.query(type, filters)) {
            for (Map<DynamicObjectType, DynamicObject> b : bindings(header, flat)) {
                if (!flat.isEmpty() && !Filters.test(filters, header, b)) {
                    continue;
                }
                Object[] row = new Object[n + orders.size()];
                for (int i = 0; i < n; i++) {
                    row[i] = paths.get(i).first(header, b);
                }
                for (int i = 0; i < orders.size(); i++) {
                    Order o = orders.get(i);
                    row[n + i] = o.path != null ? o.path.first(header, b) : row[o.column];
                }
                out.add(row);
            }
        }
        out.sort((x, y) -> {
            for (int i = 0; i < orders.size(); i++) {
                int c = Values.order(x[n + i], y[n + i]);
                if (c != 0) {
                    return orders.get(i).desc ? -c : c;
                }
            }
            return 0;
        });
        List<Object[]> cut = new ArrayList<>();
        for (Object[] row : top >= 0 && out.size() > top ? out.subList(0, top) : out) {
            cut.add(Arrays.copyOf(row, n));
        }
        return cut;
    }

    /** The rows as a data set (columns named as selected). */
    public DataSet dataSet(QFilter[] filters, String orderBy, int top) {
        List<Object[]> rows = rows(filters, orderBy, top);
        DataType[] types = new DataType[paths.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = dataType(paths.get(i).valueType());
        }
        return new MemoryDataSet(new RowMeta(names.toArray(new String[0]), types), rows);
    }

    /** The rows as plain objects whose properties are the column names. */
    public DynamicObjectCollection collection(QFilter[] filters, String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        List<DynamicProperty> props = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            props.add(rowType.registerProperty(new DynamicProperty(names.get(i), null, paths.get(i).valueType())));
        }
        DynamicProperty id = rowType.getProperty("id");
        if (id != null) {
            rowType.setPrimaryKey(id);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows(filters, orderBy, top)) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < r.length; i++) {
                o.set(props.get(i), r[i]);
            }
            out.add(o);
        }
        return out;
    }

    /** A description of the statements the query stands for (header, then one per entry). */
    public SqlTreeNode plan(QFilter[] filters) {
        Filters.check(type, filters);
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            cols.append(i == 0 ? "" : ", ").append(paths.get(i).text()).append(" as ").append(names.get(i));
        }
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.append(where.length() == 0 ? " where " : " and ").append('(').append(f).append(')');
                }
            }
        }
        DBRoute route = DBRoute.of("default");
        SqlTreeNode root = new SqlTreeNode(new SqlRequest(route,
            "select " + cols + " from " + type.getAlias() + where, null));
        for (DynamicCollectionProperty p : flattening(paths).keySet()) {
            EntityType item = (EntityType) p.getItemType();
            root.getChildren().add(new SqlTreeNode(new SqlRequest(route,
                "select * from " + item.getAlias() + " where " + item.getParentColumn() + " in (?)",
                item.getParentColumn())));
        }
        return root;
    }

    /** Header-reached collections the paths go through, each with its owner's row type (null: header). */
    private static Map<DynamicCollectionProperty, DynamicObjectType> flattening(List<Path> paths) {
        Map<DynamicCollectionProperty, DynamicObjectType> flat = new LinkedHashMap<>();
        for (Path p : paths) {
            DynamicObjectType owner = null;
            for (DynamicCollectionProperty c : p.ownCollections()) {
                flat.putIfAbsent(c, owner);
                owner = c.getItemType();
            }
        }
        return flat;
    }

    private static List<Map<DynamicObjectType, DynamicObject>> bindings(DynamicObject header,
        Map<DynamicCollectionProperty, DynamicObjectType> flat) {
        List<Map<DynamicObjectType, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (Map.Entry<DynamicCollectionProperty, DynamicObjectType> e : flat.entrySet()) {
            DynamicCollectionProperty coll = e.getKey();
            List<Map<DynamicObjectType, DynamicObject>> next = new ArrayList<>();
            for (Map<DynamicObjectType, DynamicObject> b : out) {
                DynamicObject owner = e.getValue() == null ? header : b.get(e.getValue());
                DynamicObjectCollection rows = owner == null ? null : (DynamicObjectCollection) owner.get(coll);
                if (rows == null || rows.isEmpty()) {
                    Map<DynamicObjectType, DynamicObject> nb = new HashMap<>(b);
                    nb.put(coll.getItemType(), null);
                    next.add(nb);
                } else {
                    for (DynamicObject row : rows) {
                        Map<DynamicObjectType, DynamicObject> nb = new HashMap<>(b);
                        nb.put(coll.getItemType(), row);
                        next.add(nb);
                    }
                }
            }
            out = next;
        }
        return out;
    }

    private static final class Order {
        Path path;
        int column;
        boolean desc;
    }

    private List<Order> orders(String orderBy) {
        List<Order> out = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return out;
        }
        for (String item : orderBy.split(",")) {
            String t = item.trim();
            if (t.isEmpty()) {
                continue;
            }
            String[] parts = t.split("\\s+");
            if (parts.length > 2 || (parts.length == 2 && !parts[1].equalsIgnoreCase("asc")
                && !parts[1].equalsIgnoreCase("desc"))) {
                throw new IllegalArgumentException("Bad order by item '" + t + "' on entity " + type.getName());
            }
            Order o = new Order();
            o.desc = parts.length == 2 && parts[1].equalsIgnoreCase("desc");
            int col = -1;
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(parts[0])) {
                    col = i;
                    break;
                }
            }
            if (col >= 0) {
                o.column = col;
            } else {
                o.path = Path.of(type, parts[0]);
            }
            out.add(o);
        }
        return out;
    }

    private static DataType dataType(Class<?> c) {
        if (c == Integer.class) {
            return DataType.IntegerType;
        } else if (c == Long.class) {
            return DataType.LongType;
        } else if (c == java.math.BigDecimal.class) {
            return DataType.BigDecimalType;
        } else if (c == Boolean.class) {
            return DataType.BooleanType;
        } else if (Date.class.isAssignableFrom(c)) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }
}
