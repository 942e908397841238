/*
 * The start's data loader (host side, no platform counterpart). A data file is one JSON object:
 *
 *   {"context": {"userId": 1001, "orgId": 100001,
 *                "appParams": {"<app id>": {"<key>": "<value>"}}},
 *    "<entity number>": [ record, ... ], ...}
 *
 * Each key but "context" is an entity number (metadata/<number>.json must exist) with a list of
 * records: field name to value; basedata fields by id, multi-select basedata as a list of ids,
 * entries (and subentries inside entry rows) as lists of row records, dates as "yyyy-MM-dd" or
 * "yyyy-MM-dd HH:mm:ss". A record keeps the "id" it gives (rows too); records without one get a
 * new id. Ids generated later are greater than every id in the file. An entity with "pktype":
 * "text" (e.g. bos_entityobject, keyed by entity number) takes text ids, which its records must
 * give; basedata fields referring to it take them too. An unknown entity or field is an error.
 */
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.Database;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.Records;

public final class DataLoader {

    private DataLoader() {
    }

    /** Loads the file into the database; returns its "context" (empty when absent). */
    public static Map<String, Object> load(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        if (data == null) {
            throw new IllegalArgumentException("Empty data file " + path);
        }
        Database.init();
        Map<String, Object> context = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if ("context".equals(e.getKey())) {
                context = (JSONObject) e.getValue();
                continue;
            }
            MainEntityType type = EntityStore.type(e.getKey());
            if (!(e.getValue() instanceof JSONArray)) {
                throw new IllegalArgumentException("Entity " + e.getKey() + " in " + path + " takes a list of records");
            }
            List<DynamicObject> objs = new ArrayList<>();
            for (Object rec : (JSONArray) e.getValue()) {
                if (!(rec instanceof JSONObject)) {
                    throw new IllegalArgumentException("A record of " + e.getKey() + " in " + path + " is not an object");
                }
                objs.add(Records.fromRecord(type, (JSONObject) rec));
            }
            EntityStore.save(objs, false);
        }
        Object params = context.get("appParams");
        if (params instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) params).entrySet()) {
                Database.setAppParams(e.getKey(), (JSONObject) e.getValue());
            }
        }
        return context;
    }
}
