/*
 * The start (host side, no platform counterpart): Main JOB DATA.json [ARGS...].
 * Loads DATA.json into the database (see DataLoader), sets the request context (userId, orgId
 * from "context"), runs the job registered under JOB with ARGS, prints what it returned and then,
 * as JSON, the records of the entities the job wrote (saved, deleted, or touched by its SQL; rows
 * of written tables that belong to no entity under "table:<name>"), plus the entities its job line
 * names. A wrong JOB or a missing file prints a usage line and exits with 2; a failing job prints
 * its error, the records, and exits with 1.
 */
package host;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.impl.Database;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.Records;

public final class Main {

    /** A job: the entry the platform would call, given the ARGS of the command line. */
    public interface Job {
        Object run(String[] args) throws Exception;

        /** Entities whose records are printed even when the job does not write them. */
        default String[] entities() {
            return new String[0];
        }
    }

    /** The jobs by name, one line each: JOBS.put("name", args -> ...) or JOBS.put("name", job(args -> ..., "entity", ...)). */
    static final Map<String, Job> JOBS = new LinkedHashMap<>();

    static {
        JOBS.put("orderpool-receive", job(args -> new kd.mmc.mps.mservice.orderpool.OrderManager.OrderManagerBuilder().receiveAllOrders().calPriority("OrderPriority", Long.valueOf(args.length > 0 ? args[0] : String.valueOf(kd.bos.servicehelper.QueryServiceHelper.queryOne("msplan_priority_model", "id", null).getLong("id")))).build().getOrders(), "mps_orderpoolmodel"));
        JOBS.put("orderpool-check", args -> { kd.mmc.mps.mservice.orderpool.task.OrderPoolCheckTask task = new kd.mmc.mps.mservice.orderpool.task.OrderPoolCheckTask(); Map<String, Object> params = new LinkedHashMap<>(); params.put("orgId", String.valueOf(RequestContext.get().getOrgId())); for (String a : args) { params.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1)); } task.execute(RequestContext.get(), params); return task.getFeedbacks(); });
        JOBS.put("mps-plan", job(args -> { DynamicObject log = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(kd.bos.servicehelper.QueryServiceHelper.queryOne("mps_plancaculate_log", "id", args.length > 0 ? new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", args[0])} : null).getLong("id"), "mps_plancaculate_log"); DynamicObject plan = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(log.getLong("plangram"), log.getString("plangramentity")); DynamicObject org = plan.getDynamicObject("createorg"); kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc", new Object[] {log.getLong("id"), plan.getLong("id"), org.getLong("id"), org.getString("name"), log.getString("plangramentity"), plan.getString("name"), "mps_plancaculate_log"}); return kd.bos.servicehelper.QueryServiceHelper.queryOne("mps_plancaculate_log", "number,calculatestatus", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", log.getLong("id"))}); }, "mps_plancaculate_log", "mrp_planorder", "mps_calcdetail"));
        JOBS.put("earlywarn-focus", args -> new kd.mmc.mps.mservice.earlywarn.EarlyWarnSchemeQueryService().queryTodayFocusData(args.length > 0 ? args[0] : null));
        JOBS.put("earlywarn-docs", args -> new kd.mmc.mps.mservice.earlywarn.EarlyWarnSchemeQueryService().queryMatchedDocIdsByScheme(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null, args.length > 2 && !args[2].isEmpty() ? args[2] : null, args.length > 3 ? args[3] : null));
        JOBS.put("statusrule", job(args -> { java.util.List<Long> ids = new java.util.ArrayList<>(); for (int i = 1; i < args.length; i++) { ids.add(Long.valueOf(args[i])); } return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("mmc", "mps", "IStatusRuleExecuteService", "executeStatusRule", Long.valueOf(args[0]), ids); }, "mps_orderpoolmodel", "mps_statusrulelog"));
        JOBS.put("bill-event", job(args -> new kd.mmc.mps.mservice.orderpool.BillIntegration().handleEvent(new kd.bos.bec.model.EntityEvent(kd.bos.id.ID.genLongId(), args[0], args[1], Arrays.asList(args).subList(2, args.length))), "mps_orderpoolmodel", "mps_statusrulelog"));
        JOBS.put("capacity", job(args -> { DynamicObject log = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(kd.bos.servicehelper.QueryServiceHelper.queryOne("mps_capassess_log", "id", args.length > 0 ? new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", args[0])} : null).getLong("id"), "mps_capassess_log"); DynamicObject plan = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(log.getLong("plangram"), log.getString("plangramentity")); DynamicObject org = plan.getDynamicObject("createorg"); kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc", new Object[] {log.getLong("id"), plan.getLong("id"), org.getLong("id"), org.getString("name"), log.getString("plangramentity"), plan.getString("name"), "mps_capassess_log"}); return kd.bos.servicehelper.QueryServiceHelper.queryOne("mps_capassess_log", "number,calculatestatus", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", log.getLong("id"))}); }, "mps_capassess_log", "mps_capassess_detail"));
        JOBS.put("upgrade", args -> { Map<String, Object> results = new LinkedHashMap<>(); for (kd.bos.service.upgrade.IUpgradeService hook : new kd.bos.service.upgrade.IUpgradeService[] {new kd.mmc.mps.mservice.upgrade.MpsOrderStatusCfgUpgradeServiceImpl(), new kd.mmc.mps.mservice.upgrade.MpsSceneCustomCfgUpgradeServiceImpl(), new kd.mmc.mps.mservice.upgrade.MrpBusinessPlanOrderPoolUpgradeServiceImpl()}) { results.put(hook.getClass().getSimpleName(), hook.afterExecuteSqlWithResult("1.0", "1", args.length > 0 ? args[0] : "sys", "mps.sql")); } return results; });
    }

    private Main() {
    }

    /** A job whose line also names entities to print. */
    static Job job(Job body, String... entities) {
        return new Job() {
            @Override
            public Object run(String[] args) throws Exception {
                return body.run(args);
            }

            @Override
            public String[] entities() {
                return entities;
            }
        };
    }

    public static void main(String[] argv) {
        Job job = argv.length < 2 ? null : JOBS.get(argv[0]);
        if (job == null || !new File(argv[1]).isFile()) {
            System.err.println("usage: Main JOB DATA.json [ARGS...]   (JOB: " + String.join(", ", JOBS.keySet()) + ")");
            if (argv.length >= 2 && !new File(argv[1]).isFile()) {
                System.err.println("no such file: " + argv[1]);
            } else if (argv.length >= 1 && job == null) {
                System.err.println("no such job: " + argv[0]);
            }
            System.exit(2);
        }
        int status = 0;
        Object result = null;
        try {
            Map<String, Object> context = DataLoader.load(argv[1]);
            RequestContext ctx = RequestContext.get();
            if (context.get("userId") != null) {
                ctx.setUserId(String.valueOf(context.get("userId")));
            }
            if (context.get("orgId") != null) {
                ctx.setOrgId(Long.parseLong(String.valueOf(context.get("orgId"))));
            }
            Database.startTracking();
            result = job.run(Arrays.copyOfRange(argv, 2, argv.length));
        } catch (Throwable e) {
            System.err.println("job " + argv[0] + " failed:");
            e.printStackTrace();
            status = 1;
        }
        System.out.println("== result");
        System.out.println(result instanceof String ? result : toJson(Records.plain(result)));
        System.out.println("== records");
        System.out.println(toJson(records(job)));
        System.out.flush();
        System.exit(status);
    }

    private static Map<String, Object> records(Job job) {
        Set<String> names = new LinkedHashSet<>(Database.written());
        names.addAll(Arrays.asList(job.entities()));
        Map<String, Object> out = new LinkedHashMap<>();
        for (String name : names) {
            if (Database.isRawTable(name)) {
                String table = name.substring("table:".length());
                out.put(name, DB.query(DBRoute.of("host"), "select * from " + table + " order by 1", null,
                    (ResultSetHandler<List<Map<String, Object>>>) rs -> {
                        List<Map<String, Object>> rows = new java.util.ArrayList<>();
                        int n = rs.getMetaData().getColumnCount();
                        while (rs.next()) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            for (int i = 1; i <= n; i++) {
                                row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                            }
                            rows.add(row);
                        }
                        return rows;
                    }));
            } else {
                List<Object> recs = new java.util.ArrayList<>();
                for (DynamicObject o : EntityStore.load(EntityStore.type(name), null)) {
                    recs.add(Records.toRecord(o));
                }
                out.put(name, recs);
            }
        }
        return out;
    }

    private static String toJson(Object value) {
        return JSON.toJSONString(Records.plain(value), SerializerFeature.PrettyFormat,
            SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }
}
