/*
 * Part of the platform stand-in's data layer (no platform counterpart): entities saved to and
 * loaded from their tables. A header is one row of the entity's table; entry rows sit in the
 * entry table under the header id (parent column), subentry rows under the entry id, the rows of
 * a multi-select basedata field in its side table under the owner id. Basedata is stored as the
 * id (0 for none) and loaded as the referenced object (just the id when the entity has no metadata
 * or the record is missing). Ids are Long, except for entities with "pktype": "text", whose ids
 * (and references to them) are text (null for none). Save gives objects and rows without an id a
 * new one (an object of a text-keyed entity must have one); saving an existing header updates its
 * row and rewrites its entries.
 */
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static final int CHUNK = 1000;

    private EntityStore() {
    }

    /** The type of an entity, its tables made sure of. */
    public static MainEntityType type(String number) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(number);
        Database.ensureTables(t);
        return t;
    }

    /** The entity type of a header object (an entry row or a query row is an error). */
    private static MainEntityType typeOf(DynamicObject obj) {
        DynamicObjectType t = obj.getDataEntityType();
        if (!(t instanceof MainEntityType)) {
            throw new IllegalArgumentException("Only entity objects can be saved, not " + t.getName()
                + " (an entry row or a query result)");
        }
        Database.ensureTables((MainEntityType) t);
        return (MainEntityType) t;
    }

    /** A new id for pk values that are empty. */
    static boolean emptyId(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)
            || (pk instanceof String && ((String) pk).trim().isEmpty());
    }

    /** Normalizes a pk value to Long where it is a number (or numeric text). */
    private static Object key(Object pk) {
        Object v = Values.plain(pk);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return Long.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
                return v;
            }
        }
        return v;
    }

    /** A pk value as ids of idType are held: text for String, else as key(pk). */
    public static Object key(Class<?> idType, Object pk) {
        if (idType != String.class) {
            return key(pk);
        }
        Object v = Values.plain(pk);
        return v == null ? null : v.toString();
    }

    /** Java type of the ids of a type's objects: String for "pktype": "text", else Long. */
    public static Class<?> idType(DynamicObjectType type) {
        DynamicProperty pk = type.getPrimaryKey();
        return pk != null && pk.getPropertyType() == String.class ? String.class : Long.class;
    }

    /** Java type of an entity's ids; Long when the entity has no metadata. */
    private static Class<?> idType(String number) {
        return Database.hasMetadata(number) ? idType(EntityMetadataCache.getDataEntityType(number)) : Long.class;
    }

    /** Java type of the ids a reference holds. */
    static Class<?> idType(DynamicComplexProperty ref) {
        return idType(entityOf(ref));
    }

    // ---- save -------------------------------------------------------------------------------

    /**
     * Saves the objects (grouped by entity, in one transaction per entity). With insertOnly,
     * headers are inserted without looking for existing rows.
     */
    public static void save(List<DynamicObject> objs, boolean insertOnly) {
        Map<MainEntityType, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            if (o != null) {
                groups.computeIfAbsent(typeOf(o), k -> new ArrayList<>()).add(o);
            }
        }
        for (Map.Entry<MainEntityType, List<DynamicObject>> g : groups.entrySet()) {
            MainEntityType type = g.getKey();
            for (DynamicObject o : g.getValue()) {
                assignIds(type, o);
            }
            Database.run("saving " + type.getName(), c -> {
                saveGroup(c, type, g.getValue(), insertOnly);
                return null;
            });
            Database.noteEntity(type.getName());
        }
    }

    private static void assignIds(EntityType type, DynamicObject o) {
        DynamicProperty pk = type.getPrimaryKey();
        if (emptyId(o.get(pk))) {
            if (idType(type) == String.class) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has text ids; "
                    + "an object without an id cannot be saved");
            }
            o.set(pk, ID.genLongId());
        } else {
            o.set(pk, key(idType(type), o.get(pk)));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntityType item = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                DynamicProperty seq = item.getProperty("seq");
                DynamicObjectCollection rows = (DynamicObjectCollection) o.get(p);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (seq != null) {
                        Object s = row.get(seq);
                        if (s == null || ((Number) s).intValue() <= 0) {
                            row.set(seq, i + 1);
                        }
                    }
                    assignIds(item, row);
                }
            }
        }
    }

    private static void saveGroup(Connection c, MainEntityType type, List<DynamicObject> objs, boolean insertOnly)
        throws SQLException {
        List<Object> ids = new ArrayList<>(objs.size());
        for (DynamicObject o : objs) {
            ids.add(o.getPkValue());
        }
        Set<Object> existing = insertOnly ? new HashSet<>() : existingIds(c, type, ids);
        if (!existing.isEmpty()) {
            deleteChildren(c, type, new ArrayList<>(existing));
        }
        List<IDataEntityProperty> cols = columns(type);
        String table = type.getAlias();
        String pk = type.getPrimaryKey().getAlias();
        StringBuilder upd = new StringBuilder("update ").append(table).append(" set ");
        for (int i = 0; i < cols.size(); i++) {
            upd.append(i == 0 ? "" : ", ").append(cols.get(i).getAlias()).append(" = ?");
        }
        upd.append(" where ").append(pk).append(" = ?");
        List<Object[]> updates = new ArrayList<>();
        List<Object[]> inserts = new ArrayList<>();
        Map<EntityType, List<Object[]>> rowInserts = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            Object id = o.getPkValue();
            if (existing.contains(id)) {
                updates.add(append(values(o, cols, null, false), id));
            } else {
                inserts.add(values(o, cols, id, true));
            }
            gatherRows(type, o, rowInserts);
        }
        if (!cols.isEmpty()) {
            batch(c, upd.toString(), updates);
        }
        batch(c, insertSql(type, cols, false), inserts);
        for (Map.Entry<EntityType, List<Object[]>> e : rowInserts.entrySet()) {
            batch(c, insertSql(e.getKey(), columns(e.getKey()), true), e.getValue());
        }
    }

    private static void gatherRows(EntityType type, DynamicObject owner, Map<EntityType, List<Object[]>> out) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntityType item = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                List<IDataEntityProperty> cols = columns(item);
                for (DynamicObject row : (DynamicObjectCollection) owner.get(p)) {
                    out.computeIfAbsent(item, k -> new ArrayList<>())
                        .add(append(values(row, cols, row.getPkValue(), true), owner.getPkValue()));
                    gatherRows(item, row, out);
                }
            }
        }
    }

    /** Stored properties of a type: all but the primary key and the collections. */
    static List<IDataEntityProperty> columns(EntityType type) {
        List<IDataEntityProperty> cols = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p != type.getPrimaryKey() && !(p instanceof DynamicCollectionProperty)) {
                cols.add(p);
            }
        }
        return cols;
    }

    /** "insert into t (pk, cols..[, parent]) values (?...)". */
    private static String insertSql(EntityType type, List<IDataEntityProperty> cols, boolean withParent) {
        StringBuilder sb = new StringBuilder("insert into ").append(type.getAlias()).append(" (")
            .append(type.getPrimaryKey().getAlias());
        for (IDataEntityProperty p : cols) {
            sb.append(", ").append(p.getAlias());
        }
        int n = cols.size() + 1;
        if (withParent) {
            sb.append(", ").append(type.getParentColumn());
            n++;
        }
        sb.append(") values (");
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(")").toString();
    }

    private static Object[] values(DynamicObject o, List<IDataEntityProperty> cols, Object pk, boolean withPk) {
        Object[] vals = new Object[cols.size() + (withPk ? 1 : 0)];
        int i = 0;
        if (withPk) {
            vals[i++] = pk;
        }
        for (IDataEntityProperty p : cols) {
            Object v = o.get(p);
            if (p instanceof DynamicComplexProperty) {
                Object id = Path.id(v);
                Class<?> idType = idType((DynamicComplexProperty) p);
                vals[i++] = id != null ? Values.convert(id, idType) : idType == String.class ? null : 0L;
            } else {
                vals[i++] = Database.toJdbc(v);
            }
        }
        return vals;
    }

    private static Object[] append(Object[] vals, Object last) {
        Object[] out = Arrays.copyOf(vals, vals.length + 1);
        out[vals.length] = last;
        return out;
    }

    private static void batch(Connection c, String sql, List<Object[]> rows) throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] r : rows) {
                Database.bind(ps, r);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static Set<Object> existingIds(Connection c, EntityType type, List<Object> ids) throws SQLException {
        Set<Object> found = new HashSet<>();
        String pk = type.getPrimaryKey().getAlias();
        for (List<Object> chunk : chunks(ids)) {
            String sql = "select " + pk + " from " + type.getAlias() + " where " + pk + " in " + marks(chunk.size());
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                Database.bind(ps, chunk.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        found.add(key(idType(type), rs.getObject(1)));
                    }
                }
            }
        }
        return found;
    }

    // ---- delete -----------------------------------------------------------------------------

    /** Deletes headers by id with their entries; returns the number of headers deleted. */
    public static int delete(MainEntityType type, Collection<?> pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(key(idType(type), pk));
        }
        if (ids.isEmpty()) {
            return 0;
        }
        int n = Database.run("deleting from " + type.getName(), c -> {
            deleteChildren(c, type, ids);
            int count = 0;
            String pk = type.getPrimaryKey().getAlias();
            for (List<Object> chunk : chunks(ids)) {
                String sql = "delete from " + type.getAlias() + " where " + pk + " in " + marks(chunk.size());
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    Database.bind(ps, chunk.toArray());
                    count += ps.executeUpdate();
                }
            }
            return count;
        });
        Database.noteEntity(type.getName());
        return n;
    }

    private static void deleteChildren(Connection c, EntityType type, List<Object> ownerIds) throws SQLException {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            EntityType item = (EntityType) ((DynamicCollectionProperty) p).getItemType();
            boolean nested = false;
            for (IDataEntityProperty ip : item.getProperties()) {
                nested |= ip instanceof DynamicCollectionProperty;
            }
            for (List<Object> chunk : chunks(ownerIds)) {
                String where = " where " + item.getParentColumn() + " in " + marks(chunk.size());
                if (nested) {
                    List<Object> rowIds = new ArrayList<>();
                    String sql = "select " + item.getPrimaryKey().getAlias() + " from " + item.getAlias() + where;
                    try (PreparedStatement ps = c.prepareStatement(sql)) {
                        Database.bind(ps, chunk.toArray());
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                rowIds.add(key(rs.getObject(1)));
                            }
                        }
                    }
                    if (!rowIds.isEmpty()) {
                        deleteChildren(c, item, rowIds);
                    }
                }
                try (PreparedStatement ps = c.prepareStatement("delete from " + item.getAlias() + where)) {
                    Database.bind(ps, chunk.toArray());
                    ps.executeUpdate();
                }
            }
        }
    }

    // ---- load -------------------------------------------------------------------------------

    /** Whether a header with this id exists. */
    public static boolean exists(MainEntityType type, Object pk) {
        String pkCol = type.getPrimaryKey().getAlias();
        return Database.run("reading " + type.getName(), c -> {
            try (PreparedStatement ps = c.prepareStatement(
                "select 1 from " + type.getAlias() + " where " + pkCol + " = ?")) {
                Database.bind(ps, new Object[] {key(idType(type), pk)});
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        });
    }

    /** Headers with these ids (all when ids is null), ordered by id, fully loaded. */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> ids) {
        List<Object> keys = null;
        if (ids != null) {
            keys = new ArrayList<>();
            for (Object id : ids) {
                keys.add(key(idType(type), id));
            }
            if (keys.isEmpty()) {
                return new ArrayList<>();
            }
        }
        List<Object> wanted = keys;
        return Database.run("loading " + type.getName(), c -> {
            Session s = new Session();
            List<DynamicObject> objs = s.headers(c, type, wanted);
            s.resolve(c);
            return objs;
        });
    }

    /**
     * Headers matching the filters, ordered by id. Top-level "id =" / "id in" filters without
     * nests narrow the rows read; the rest is evaluated in Java.
     */
    public static List<DynamicObject> query(MainEntityType type, QFilter[] filters) {
        Filters.check(type, filters);
        Set<Object> ids = null;
        if (filters != null) {
            for (QFilter f : filters) {
                Set<Object> only = idsOf(type, f);
                if (only != null) {
                    if (ids == null) {
                        ids = only;
                    } else {
                        ids.retainAll(only);
                    }
                }
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : load(type, ids)) {
            if (Filters.test(filters, o, null)) {
                out.add(o);
            }
        }
        return out;
    }

    private static Set<Object> idsOf(MainEntityType type, QFilter f) {
        if (f == null || !"id".equalsIgnoreCase(f.getProperty()) || !f.getNests(false).isEmpty()
            || f.getCP() == null) {
            return null;
        }
        String cp = f.getCP().trim().toLowerCase(Locale.ROOT);
        Object v = f.getValue();
        Set<Object> ids = new HashSet<>();
        if ("=".equals(cp) && !(v instanceof Collection) && !(v instanceof Object[])) {
            if (v != null) {
                ids.add(key(idType(type), v));
            }
            return ids;
        }
        if ("in".equals(cp)) {
            for (Object item : Values.items(v)) {
                if (item != null) {
                    ids.add(key(idType(type), item));
                }
            }
            return ids;
        }
        return null;
    }

    /** One load: objects by entity and id, and the basedata references still to fill in. */
    private static final class Session {
        private final Map<String, Map<Object, DynamicObject>> cache = new HashMap<>();
        private List<Object[]> pending = new ArrayList<>();

        List<DynamicObject> headers(Connection c, MainEntityType type, List<Object> ids) throws SQLException {
            String pk = type.getPrimaryKey().getAlias();
            List<DynamicObject> objs = new ArrayList<>();
            List<List<Object>> parts = ids == null ? null : chunks(ids);
            int n = parts == null ? 1 : parts.size();
            for (int i = 0; i < n; i++) {
                String sql = "select * from " + type.getAlias();
                Object[] params = null;
                if (parts != null) {
                    sql += " where " + pk + " in " + marks(parts.get(i).size());
                    params = parts.get(i).toArray();
                }
                for (Map<String, Object> row : rows(c, sql + " order by " + pk, params)) {
                    objs.add(object(type, row));
                }
            }
            if (parts != null && parts.size() > 1) {
                objs.sort((a, b) -> Values.order(a.getPkValue(), b.getPkValue()));
            }
            Map<Object, DynamicObject> known = cache.computeIfAbsent(type.getName(), k -> new HashMap<>());
            for (DynamicObject o : objs) {
                known.put(o.getPkValue(), o);
            }
            children(c, type, objs);
            return objs;
        }

        private void children(Connection c, EntityType type, List<DynamicObject> owners) throws SQLException {
            if (owners.isEmpty()) {
                return;
            }
            Map<Object, DynamicObject> byId = new HashMap<>();
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : owners) {
                byId.put(o.getPkValue(), o);
                ids.add(o.getPkValue());
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    continue;
                }
                EntityType item = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                DynamicProperty seq = item.getProperty("seq");
                String order = (seq != null ? seq.getAlias() + ", " : "") + item.getPrimaryKey().getAlias();
                List<DynamicObject> all = new ArrayList<>();
                for (List<Object> chunk : chunks(ids)) {
                    String sql = "select * from " + item.getAlias() + " where " + item.getParentColumn() + " in "
                        + marks(chunk.size()) + " order by " + order;
                    for (Map<String, Object> row : rows(c, sql, chunk.toArray())) {
                        Object ownerId = row.get(item.getParentColumn().toLowerCase(Locale.ROOT));
                        DynamicObject owner = byId.get(key(idType(type), ownerId));
                        if (owner == null) {
                            continue;
                        }
                        DynamicObject r = object(item, row);
                        ((DynamicObjectCollection) owner.get(p)).add(r);
                        all.add(r);
                    }
                }
                children(c, item, all);
            }
        }

        private DynamicObject object(EntityType type, Map<String, Object> row) {
            DynamicObject o = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    continue;
                }
                Object v = row.get(p.getAlias().toLowerCase(Locale.ROOT));
                if (p instanceof DynamicComplexProperty) {
                    Object id = Path.id(v);
                    id = id == null ? null : key(idType((DynamicComplexProperty) p), id);
                    o.set(p, id);
                    if (id != null) {
                        pending.add(new Object[] {o, p, id});
                    }
                } else {
                    o.set(p, Database.fromJdbc(v));
                }
            }
            return o;
        }

        /** Fills in basedata references, loading the referenced records (and theirs) once each. */
        void resolve(Connection c) throws SQLException {
            while (!pending.isEmpty()) {
                List<Object[]> batch = pending;
                pending = new ArrayList<>();
                Map<String, Set<Object>> missing = new LinkedHashMap<>();
                for (Object[] ref : batch) {
                    String entity = entityOf((DynamicComplexProperty) ref[1]);
                    if (!Database.hasMetadata(entity)) {
                        continue;
                    }
                    Map<Object, DynamicObject> known = cache.get(entity);
                    if (known == null || !known.containsKey(ref[2])) {
                        missing.computeIfAbsent(entity, k -> new HashSet<>()).add(ref[2]);
                    }
                }
                for (Map.Entry<String, Set<Object>> e : missing.entrySet()) {
                    headers(c, type(e.getKey()), new ArrayList<>(e.getValue()));
                }
                for (Object[] ref : batch) {
                    Map<Object, DynamicObject> known = cache.get(entityOf((DynamicComplexProperty) ref[1]));
                    DynamicObject target = known == null ? null : known.get(ref[2]);
                    if (target != null) {
                        ((DynamicObject) ref[0]).set((IDataEntityProperty) ref[1], target);
                    }
                }
            }
        }
    }

    private static String entityOf(DynamicComplexProperty p) {
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : p.getComplexType().getName();
    }

    /** Rows of a query as maps from lower-case column label to value, columns in query order. */
    public static List<Map<String, Object>> rows(Connection c, String sql, Object[] params) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            Database.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    out.add(row);
                }
            }
        }
        return out;
    }

    static List<List<Object>> chunks(List<Object> ids) {
        List<List<Object>> out = new ArrayList<>();
        for (int i = 0; i < ids.size(); i += CHUNK) {
            out.add(ids.subList(i, Math.min(ids.size(), i + CHUNK)));
        }
        return out;
    }

    static String marks(int n) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(")").toString();
    }
}
