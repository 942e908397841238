/*
 * Stand-in for the planning framework's data source fetching. A data source is a
 * mrp_resource_dataconfig record: its billfieldtransfer (mrp_billfieldtransfer) names the source
 * entity (srcbill, an entity object whose id, or else number, is the entity number) and maps source
 * fields to destination fields in its entry "entryentity": each row's destfieldflag takes the value
 * of sourcefieldflag, or, when that is blank, of the "expression" of the JSON in calculateexc_tag
 * (a leading "<source entity>." is dropped); a row of converttype "3" gives its destination the
 * constant text of its calculateexc. The data source's filter_tag holds its filter as a
 * JSON array of {"field", "cp", "value"} conditions, all of which must hold. The query selects
 * "<source> AS <destination>" for every mapped row (basedata source fields read as their id), so
 * the columns are named after the destination fields.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class DataSourceFetchDataUtil {

    private static final String DATA_SOURCE_ENTITY = "mrp_resource_dataconfig";
    /** Data sources of the capacity assessment, looked up when the id is not a planning data source. */
    private static final String CAPABILITY_DATA_SOURCE_ENTITY = "msplan_resource_dataconf";
    private static final String TRANSFER_ENTITY = "mrp_billfieldtransfer";
    /** The convert type of a field transfer row that gives a constant. */
    private static final String CONSTANT = "3";

    private DataSourceFetchDataUtil() {
    }

    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet) {
        return getQueryModuleByModel(modelId, masterIdSet, null);
    }

    /**
     * The query of a data source: its own filter, then "id in masterIdSet" when the set is given,
     * then the extra filter when given.
     */
    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet, QFilter filter) {
        DynamicObject dataSource = loadDataSource(modelId);
        if (dataSource == null) {
            throw new IllegalArgumentException(String.format("Data source %s (%s) not found.", modelId, DATA_SOURCE_ENTITY));
        }
        DynamicObject transferRef = dataSource.getDynamicObject("billfieldtransfer");
        if (transferRef == null) {
            throw new IllegalArgumentException(String.format("Data source %s has no field transfer.", modelId));
        }
        DynamicObject transfer = BusinessDataServiceHelper.loadSingle(transferRef.getPkValue(), TRANSFER_ENTITY);
        if (transfer == null) {
            throw new IllegalArgumentException(String.format("Field transfer %s of data source %s not found.",
                    transferRef.getPkValue(), modelId));
        }
        String mt = entityNumber(transfer.getDynamicObject("srcbill"));
        if (mt == null) {
            throw new IllegalArgumentException(String.format("Field transfer %s names no source entity.", transfer.getPkValue()));
        }
        Map<String, IDataEntityProperty> allFields = getAllEntityProp(MetadataServiceHelper.getDataEntityType(mt));

        // Destination field -> source path, or -> constant text; the first row for a destination wins.
        Map<String, String> mapping = new LinkedHashMap<>();
        Map<String, String> constants = new LinkedHashMap<>();
        List<String> destFields = new ArrayList<>();
        for (DynamicObject row : transfer.getDynamicObjectCollection("entryentity")) {
            String dest = trim(row.getString("destfieldflag"));
            if (dest == null || destFields.contains(dest)) {
                continue;
            }
            if (CONSTANT.equals(trim(row.getString("converttype")))) {
                constants.put(dest, row.getString("calculateexc"));
                destFields.add(dest);
                continue;
            }
            String src = trim(row.getString("sourcefieldflag"));
            if (src == null) {
                String formula = trim(row.getString("calculateexc_tag"));
                JSONObject jo = formula == null ? null : JSON.parseObject(formula);
                src = jo == null ? null : trim(jo.getString("expression"));
                if (src != null) {
                    src = src.replace(mt + ".", "");
                }
            }
            if (src != null) {
                mapping.put(dest, transMaterial(mt, null, allFields, src));
                destFields.add(dest);
            }
        }
        if (mapping.isEmpty()) {
            throw new IllegalArgumentException(String.format("Field transfer %s of data source %s maps no field.",
                    transfer.getPkValue(), modelId));
        }
        StringBuilder oql = new StringBuilder();
        for (Map.Entry<String, String> e : mapping.entrySet()) {
            if (oql.length() > 0) {
                oql.append(", ");
            }
            oql.append(e.getValue()).append(" AS ").append(e.getKey());
        }

        List<QFilter> filters = parseFilter(dataSource.getString("filter_tag"), modelId);
        if (masterIdSet != null) {
            filters.add(new QFilter("id", "in", masterIdSet));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return new FetchDataQueryModule(mt, oql.toString(), filters.toArray(new QFilter[0]), destFields, constants);
    }

    /**
     * Orders a fetched data set's columns by the data source's destination fields, a constant one
     * holding its text on every row; columns it lacks are left out. A data set with none of them is
     * returned as it is.
     */
    public static DataSet getDataSetByModel(FetchDataQueryModule queryModule, DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        List<String> fields = new ArrayList<>();
        for (String dest : queryModule.getDestFields()) {
            String constant = queryModule.getConstants().get(dest);
            if (constant != null) {
                fields.add("'" + constant.replace("'", "''") + "' AS " + dest);
            } else if (meta.getFieldIndex(dest, false) >= 0) {
                fields.add(dest);
            }
        }
        if (fields.isEmpty() || Arrays.asList(meta.getFieldNames()).equals(fields)) {
            return ds;
        }
        return ds.select(fields.toArray(new String[0]));
    }

    /** Queries a data source; null when there is no data source with this id. */
    public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIdSet) {
        if (loadDataSource(modelId) == null) {
            return null;
        }
        FetchDataQueryModule module = getQueryModuleByModel(modelId, masterIdSet);
        DataSet ds = QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), module.getMt(),
                module.getOql(), module.getqFilters(), null);
        return getDataSetByModel(module, ds);
    }

    /**
     * The entity's properties by name: header fields by their name, entry and subentry fields by
     * their dotted path and, when no header field has it, by their own name.
     */
    public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType type) {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        Map<String, IDataEntityProperty> inner = new LinkedHashMap<>();
        collect(type, "", all, inner);
        for (Map.Entry<String, IDataEntityProperty> e : inner.entrySet()) {
            all.putIfAbsent(e.getKey(), e.getValue());
        }
        return all;
    }

    /**
     * The source path to query for a field: a basedata field reads its id ("field.id"); any other
     * path is returned unchanged.
     */
    public static String transMaterial(String srcEntity, String srcAlias, Map<String, IDataEntityProperty> allFields,
            String field) {
        if (field == null) {
            return null;
        }
        IDataEntityProperty prop = allFields.get(field);
        if (prop instanceof DynamicComplexProperty) {
            return field + ".id";
        }
        return field;
    }

    private static void collect(DynamicObjectType type, String prefix, Map<String, IDataEntityProperty> all,
            Map<String, IDataEntityProperty> inner) {
        for (IDataEntityProperty prop : type.getProperties()) {
            all.put(prefix + prop.getName(), prop);
            if (!prefix.isEmpty()) {
                inner.putIfAbsent(prop.getName(), prop);
            }
            if (prop instanceof DynamicCollectionProperty) {
                collect(((DynamicCollectionProperty) prop).getItemType(), prefix + prop.getName() + ".", all, inner);
            }
        }
    }

    private static DynamicObject loadDataSource(Long modelId) {
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(modelId, DATA_SOURCE_ENTITY);
        return ds != null ? ds : BusinessDataServiceHelper.loadSingle(modelId, CAPABILITY_DATA_SOURCE_ENTITY);
    }

    /** The entity number an entity object reference stands for: its id, or its number when the id is numeric. */
    private static String entityNumber(DynamicObject entityObject) {
        if (entityObject == null) {
            return null;
        }
        String id = trim(entityObject.getString("id"));
        if (id != null && !id.chars().allMatch(Character::isDigit)) {
            return id;
        }
        return entityObject.containsProperty("number") ? trim(entityObject.getString("number")) : id;
    }

    private static List<QFilter> parseFilter(String filterTag, Long modelId) {
        List<QFilter> filters = new ArrayList<>();
        String text = trim(filterTag);
        if (text == null) {
            return filters;
        }
        JSONArray conditions = JSON.parseArray(text);
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            String field = trim(c.getString("field"));
            String cp = trim(c.getString("cp"));
            if (field == null || cp == null) {
                throw new IllegalArgumentException(String.format("Filter condition %s of data source %s needs field and cp.",
                        i + 1, modelId));
            }
            Object value = c.get("value");
            if (value instanceof JSONArray) {
                value = new ArrayList<>((JSONArray) value);
            }
            filters.add(new QFilter(field, cp, value));
        }
        return filters;
    }

    private static String trim(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
