/*
 * Stand-in for the platform's EntityMetadataCache: entity types built from metadata files, cached.
 *
 * Metadata format. One UTF-8 JSON file per entity, found on the classpath as
 * metadata/<number>.json (the product's own entities in src/main/resources/metadata/, other
 * applications' in stubs/metadata/):
 *
 *   {"number": "mps_orderpoolmodel",          entity number; must match the file name
 *    "table": "t_mps_orderpool",              header table (required)
 *    "kind": "bill",                          "bill" (BillEntityType) or "basedata"/absent (MainEntityType)
 *    "pk": "fid",                             optional; header key column, default "fid"
 *    "pktype": "text",                        optional; "long" (default) or "text": the key "id" is a
 *                                             String (varchar column) that records must give, e.g.
 *                                             bos_entityobject keyed by entity number
 *    "fields": [ field, ... ]}
 *
 * A field is {"name": ..., "type": ..., more keys by type}; names are unique within their type and
 * matched case-insensitively. Every field may give "column" (default "f" + name):
 *   text      String, default ""               int       Integer, default 0
 *   long      Long, default 0                  decimal   BigDecimal, default 0
 *   boolean   Boolean, default false           date      java.util.Date, default null
 *   basedata  "entity": referenced entity number (required). Stored as the id (a varchar column when
 *             the entity has "pktype": "text"); the value is the referenced DynamicObject;
 *             "<name>_id" and "<name>.id" read the id.
 *   mulbasedata  "entity" (required), "table" (default "<owner table>_<name>"), no "column".
 *             Rows: key "pkid" (column "fpkid"), owner column = the owner's key column,
 *             field "fbasedataid" (basedata of "entity", column "fbasedataid").
 *   entry     "table" (required), "fields" (its own fields, may hold subentries), no "column".
 *             Rows: key "id" (column "fentryid"), owner column "fid", field "seq" (int, "fseq").
 *   subentry  (inside an entry) like entry; key "id" (column "fdetailid"), owner column "fentryid".
 *   entry and subentry may override the key/owner columns with "pk"/"parent".
 * Every header, entry and subentry row has the key "id" (Long; a header's is a String with
 * "pktype": "text"; header column from "pk", default "fid"). "id" and "seq" are implicit and may
 * not be declared.
 * "comment" is allowed anywhere and ignored; any other key is an error, as is a missing file.
 *
 * Example:
 *   {"number": "mps_demo", "table": "t_mps_demo", "kind": "bill", "fields": [
 *     {"name": "billno", "type": "text"},
 *     {"name": "org", "type": "basedata", "entity": "bos_org", "column": "forgid"},
 *     {"name": "entryentity", "type": "entry", "table": "t_mps_demo_e", "fields": [
 *       {"name": "qty", "type": "decimal"},
 *       {"name": "subentryentity", "type": "subentry", "table": "t_mps_demo_s", "fields": []}]}]}
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static final Set<String> HEADER_KEYS = keys("number", "table", "kind", "pk", "pktype", "fields",
            "comment");
    private static final Set<String> FIELD_KEYS = keys("name", "type", "column", "entity", "table", "pk",
            "parent", "fields", "comment");

    private EntityMetadataCache() {
    }

    /** The type of the entity with this number, built from metadata/<number>.json on first use. */
    public static MainEntityType getDataEntityType(String number) {
        if (number == null || number.trim().isEmpty()) {
            throw new IllegalArgumentException("No entity number given");
        }
        return TYPES.computeIfAbsent(number, EntityMetadataCache::load);
    }

    private static MainEntityType load(String number) {
        String path = "metadata/" + number + ".json";
        JSONObject json;
        try (InputStream in = loader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("No metadata for entity " + number + " (classpath " + path + ")");
            }
            json = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of entity " + number + ": " + e, e);
        }
        try {
            return build(number, json);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Bad metadata " + path + ": " + e.getMessage(), e);
        }
    }

    private static MainEntityType build(String number, JSONObject json) {
        checkKeys(json, HEADER_KEYS, "entity " + number);
        if (!number.equals(json.getString("number"))) {
            throw new IllegalArgumentException("\"number\" is " + json.getString("number") + ", not " + number);
        }
        String kind = json.getString("kind");
        MainEntityType type;
        if ("bill".equals(kind)) {
            type = new BillEntityType(number);
        } else if (kind == null || "basedata".equals(kind)) {
            type = new MainEntityType(number);
        } else {
            throw new IllegalArgumentException("unknown kind " + kind);
        }
        type.setAlias(required(json, "table", "entity " + number));
        String pk = column(json.getString("pk"), "fid");
        String pkType = json.getString("pktype");
        if (pkType == null || "long".equals(pkType)) {
            addKey(type, "id", pk);
        } else if ("text".equals(pkType)) {
            type.setPrimaryKey(type.registerProperty(new TextProp("id", pk)));
        } else {
            throw new IllegalArgumentException("unknown pktype " + pkType);
        }
        addFields(type, json.getJSONArray("fields"));
        return type;
    }

    private static void addFields(EntityType owner, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            checkKeys(f, FIELD_KEYS, "a field of " + owner.getName());
            String name = required(f, "name", "a field of " + owner.getName());
            String where = "field " + name + " of " + owner.getName();
            if ("id".equalsIgnoreCase(name) || "seq".equalsIgnoreCase(name)) {
                throw new IllegalArgumentException(where + ": \"id\" and \"seq\" are implicit");
            }
            String type = required(f, "type", where);
            String column = column(f.getString("column"), "f" + name);
            if (!type.endsWith("entry") && !"mulbasedata".equals(type)) {
                forbid(f, where, "table", "pk", "parent", "fields");
            }
            if (!"basedata".equals(type) && !"mulbasedata".equals(type)) {
                forbid(f, where, "entity");
            }
            switch (type) {
                case "text":
                    owner.registerProperty(new TextProp(name, column));
                    break;
                case "int":
                    owner.registerProperty(new IntegerProp(name, column));
                    break;
                case "long":
                    owner.registerProperty(new LongProp(name, column));
                    break;
                case "decimal":
                    owner.registerProperty(new DecimalProp(name, column));
                    break;
                case "boolean":
                    owner.registerProperty(new BooleanProp(name, column));
                    break;
                case "date":
                    owner.registerProperty(new DateProp(name, column));
                    break;
                case "basedata":
                    owner.registerProperty(new BasedataProp(name, column, required(f, "entity", where)));
                    break;
                case "mulbasedata":
                    forbid(f, where, "column", "pk", "parent", "fields");
                    owner.registerProperty(mulBasedata(owner, name, f, where));
                    break;
                case "entry":
                case "subentry":
                    forbid(f, where, "column", "entity");
                    boolean sub = "subentry".equals(type);
                    if (sub != (owner.getParentColumn() != null)) {
                        throw new IllegalArgumentException(where + ": an entry belongs to the header, "
                                + "a subentry to an entry");
                    }
                    EntityType rows = rowType(owner, name, required(f, "table", where),
                            column(f.getString("pk"), sub ? "fdetailid" : "fentryid"),
                            column(f.getString("parent"), sub ? "fentryid" : "fid"));
                    rows.registerProperty(new IntegerProp("seq", "fseq"));
                    addFields(rows, f.getJSONArray("fields"));
                    owner.registerProperty(sub ? new SubEntryProp(name, rows) : new EntryProp(name, rows));
                    break;
                default:
                    throw new IllegalArgumentException(where + ": unknown type " + type);
            }
        }
    }

    private static MulBasedataProp mulBasedata(EntityType owner, String name, JSONObject f, String where) {
        String entity = required(f, "entity", where);
        String table = column(f.getString("table"), owner.getAlias() + "_" + name);
        EntityType rows = new EntityType(name);
        rows.setAlias(table);
        rows.setParent(owner);
        rows.setParentColumn(owner.getPrimaryKey().getAlias());
        rows.setPrimaryKey(rows.registerProperty(new LongProp("pkid", "fpkid")));
        rows.registerProperty(new BasedataProp("fbasedataid", "fbasedataid", entity));
        return new MulBasedataProp(name, rows);
    }

    private static EntityType rowType(EntityType owner, String name, String table, String pk, String parent) {
        EntityType rows = new EntityType(name);
        rows.setAlias(table);
        rows.setParent(owner);
        rows.setParentColumn(parent);
        addKey(rows, "id", pk);
        return rows;
    }

    private static void addKey(EntityType type, String name, String column) {
        DynamicProperty pk = type.registerProperty(new LongProp(name, column));
        type.setPrimaryKey(pk);
    }

    private static String column(String given, String dflt) {
        return given == null || given.trim().isEmpty() ? dflt : given.trim();
    }

    private static String required(JSONObject json, String key, String where) {
        String v = json.getString(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException(where + ": \"" + key + "\" is required");
        }
        return v.trim();
    }

    private static void forbid(JSONObject json, String where, String... keys) {
        for (String key : keys) {
            if (json.containsKey(key)) {
                throw new IllegalArgumentException(where + ": \"" + key + "\" does not apply to its type");
            }
        }
    }

    private static void checkKeys(JSONObject json, Set<String> allowed, String where) {
        for (String key : json.keySet()) {
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException(where + ": unknown key \"" + key + "\"");
            }
        }
    }

    private static Set<String> keys(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : EntityMetadataCache.class.getClassLoader();
    }
}
