/*
 * Stand-in for the planning framework's resource check service (mpscmm/msplan/ResourceCheckOpService).
 *
 * startForIds(schemeNumber, billIds) checks the bills against the check items of the scheme
 * msplan_resourcecheck with that number, on the calling thread:
 * - the scheme names the bills' entity in "bizentity" and lists its items in the entry
 *   "entryentity" (field "checkitem", a msplan_checkitem); an item's "condition" is an expression
 *   over the bill's fields (kd.bos.formula syntax, dotted paths through basedata): true gives
 *   result A (passed), false B (abnormal), an error or a non-boolean value C (check failed);
 * - a check log msplan_resourcechecklog is written with a new tagid, resourcecheckstatus A while it
 *   works and B when done (C when the check itself failed), and one msplan_bizbillcheckresult per
 *   bill (tagid, bizbillid, entry rows entryresourcecheck / entrycheckresult / entrymessage).
 * It returns {"result": true, "logid": "<tagid>"}, or {"result": false, "msg": ...}.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ResourceCheckOpServiceImpl {

    private static final Log logger = LogFactory.getLog(ResourceCheckOpServiceImpl.class);

    private static final String SCHEME_ENTITY = "msplan_resourcecheck";
    private static final String ITEM_ENTITY = "msplan_checkitem";
    private static final String LOG_ENTITY = "msplan_resourcechecklog";
    private static final String RESULT_ENTITY = "msplan_bizbillcheckresult";

    public Map<String, Object> startForIds(String schemeNumber, Set<Long> billIds) {
        Map<String, Object> ret = new HashMap<>();
        DynamicObject schemeRow = QueryServiceHelper.queryOne(SCHEME_ENTITY, "id",
                new QFilter[] {new QFilter("number", "=", schemeNumber)});
        if (schemeRow == null) {
            ret.put("result", Boolean.FALSE);
            ret.put("msg", String.format("Resource check scheme %s not found.", schemeNumber));
            return ret;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeRow.getLong("id"), SCHEME_ENTITY);

        long tagId = ID.genLongId();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("id", tagId);
        log.set("tagid", tagId);
        log.set("number", schemeNumber + "_" + tagId);
        log.set("resourcecheck", scheme);
        log.set("resourcecheckstatus", "A");
        log.set("startdate", new Date());
        log.set("billcount", billIds == null ? 0 : billIds.size());
        SaveServiceHelper.save(new DynamicObject[] {log});

        try {
            List<DynamicObject> results = check(scheme, billIds, tagId);
            if (!results.isEmpty()) {
                SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
            }
            endLog(tagId, "B", null);
            ret.put("result", Boolean.TRUE);
            ret.put("logid", String.valueOf(tagId));
        } catch (RuntimeException e) {
            logger.error(String.format("resource check %s (tag %s) failed", schemeNumber, tagId), e);
            endLog(tagId, "C", e.getMessage());
            ret.put("result", Boolean.FALSE);
            ret.put("msg", e.getMessage());
        }
        return ret;
    }

    /** One result record per bill that exists, with one entry row per check item. */
    private List<DynamicObject> check(DynamicObject scheme, Set<Long> billIds, long tagId) {
        String bizEntity = scheme.getString("bizentity");
        if (bizEntity == null || bizEntity.trim().isEmpty()) {
            throw new IllegalArgumentException(String.format("Resource check scheme %s names no bill entity (bizentity).",
                    scheme.getString("number")));
        }
        List<DynamicObject> items = new ArrayList<>();
        List<Expr> conditions = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            DynamicObject ref = row.getDynamicObject("checkitem");
            if (ref == null) {
                continue;
            }
            DynamicObject item = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), ITEM_ENTITY);
            items.add(item);
            String condition = item.getString("condition");
            conditions.add(condition == null || condition.trim().isEmpty() ? null : FormulaEngine.parseFormula(condition));
        }
        List<DynamicObject> results = new ArrayList<>();
        if (billIds == null) {
            return results;
        }
        for (Long billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, bizEntity.trim());
            if (bill == null) {
                continue;
            }
            Map<String, Object> params = new HashMap<>();
            for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
                params.put(prop.getName(), bill.get(prop));
            }
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(RESULT_ENTITY);
            result.set("tagid", tagId);
            result.set("bizbillid", billId);
            result.set("bizentity", bizEntity.trim());
            result.set("resourcecheck", scheme);
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < items.size(); i++) {
                DynamicObject entry = entries.addNew();
                entry.set("entryresourcecheck", items.get(i));
                String[] outcome = evaluate(conditions.get(i), params);
                entry.set("entrycheckresult", outcome[0]);
                entry.set("entrymessage", outcome[1]);
            }
            results.add(result);
        }
        return results;
    }

    /** {result code, message}: A when the condition holds (or there is none), B when not, C on error. */
    private String[] evaluate(Expr condition, Map<String, Object> params) {
        if (condition == null) {
            return new String[] {"A", null};
        }
        try {
            Object value = FormulaEngine.execExcelFormula(condition, params, new UDFunction[0]);
            if (value instanceof Boolean) {
                return new String[] {(Boolean) value ? "A" : "B", null};
            }
            return new String[] {"C", "Condition gave no true/false value: " + value};
        } catch (RuntimeException e) {
            return new String[] {"C", e.getMessage()};
        }
    }

    private void endLog(long tagId, String status, String message) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(tagId, LOG_ENTITY);
        log.set("resourcecheckstatus", status);
        log.set("enddate", new Date());
        log.set("message", message);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
