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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.impl.Database;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.Records;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.mservice.earlywarn.EarlyWarnSchemeQueryService;
import kd.mmc.mps.mservice.orderpool.BillIntegration;
import kd.mmc.mps.mservice.orderpool.OrderManager;
import kd.mmc.mps.mservice.orderpool.task.OrderPoolCheckTask;
import kd.mmc.mps.mservice.upgrade.MpsOrderStatusCfgUpgradeServiceImpl;
import kd.mmc.mps.mservice.upgrade.MpsSceneCustomCfgUpgradeServiceImpl;
import kd.mmc.mps.mservice.upgrade.MrpBusinessPlanOrderPoolUpgradeServiceImpl;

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
        JOBS.put("mps-plan", job(args -> startCalc("mps_plancaculate_log", args), "mps_plancaculate_log", "mrp_planorder", "mps_calcdetail"));
        JOBS.put("capacity", job(args -> startCalc("mps_capassess_log", args), "mps_capassess_log", "mps_capassess_detail"));
        JOBS.put("orderpool-receive", job(Main::receiveOrders, "mps_orderpoolmodel"));
        JOBS.put("orderpool-check", Main::checkOrders);
        JOBS.put("statusrule", job(args -> DispatchServiceHelper.invokeBizService("mmc", "mps", "IStatusRuleExecuteService", "executeStatusRule", Long.valueOf(args[0]), longs(args, 1)), "mps_orderpoolmodel", "mps_statusrulelog"));
        JOBS.put("bill-event", job(args -> new BillIntegration().handleEvent(new EntityEvent(ID.genLongId(), args[0], args[1], Arrays.asList(args).subList(2, args.length))), "mps_orderpoolmodel", "mps_statusrulelog"));
        JOBS.put("earlywarn-focus", args -> new EarlyWarnSchemeQueryService().queryTodayFocusData(arg(args, 0)));
        JOBS.put("earlywarn-docs", args -> new EarlyWarnSchemeQueryService().queryMatchedDocIdsByScheme(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3)));
        JOBS.put("upgrade", Main::upgrade);
    }

    /** ARGS[i], or null when it is missing or empty. */
    private static String arg(String[] args, int i) {
        return args.length > i && !args[i].isEmpty() ? args[i] : null;
    }

    private static List<Long> longs(String[] args, int from) {
        List<Long> ids = new ArrayList<>();
        for (int i = from; i < args.length; i++) {
            ids.add(Long.valueOf(args[i]));
        }
        return ids;
    }

    /**
     * The planning runtime's startCalc for a run log of logEntity (the one numbered ARGS[0], else
     * the first), as the platform starts a plan; returns the log's number and calculate status.
     */
    private static Object startCalc(String logEntity, String[] args) {
        QFilter[] byNumber = args.length > 0 ? new QFilter[]{new QFilter("number", "=", args[0])} : null;
        DynamicObject log = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne(logEntity, "id", byNumber).getLong("id"), logEntity);
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(log.getLong("plangram"), log.getString("plangramentity"));
        DynamicObject org = plan.getDynamicObject("createorg");
        DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
                log.getLong("id"), plan.getLong("id"), org.getLong("id"), org.getString("name"),
                log.getString("plangramentity"), plan.getString("name"), logEntity);
        return QueryServiceHelper.queryOne(logEntity, "number,calculatestatus", new QFilter[]{new QFilter("id", "=", log.getLong("id"))});
    }

    /** Receives all orders, then weighs them by the priority model ARGS[0] (else the first model). */
    private static Object receiveOrders(String[] args) {
        long modelId = args.length > 0 ? Long.parseLong(args[0])
                : QueryServiceHelper.queryOne("msplan_priority_model", "id", null).getLong("id");
        return new OrderManager.OrderManagerBuilder().receiveAllOrders().calPriority("OrderPriority", modelId).build().getOrders();
    }

    /** The scheduler's call of the order-check task: params orgId (default: the context's org), checkType, bizIds as key=value ARGS. */
    private static Object checkOrders(String[] args) throws Exception {
        OrderPoolCheckTask task = new OrderPoolCheckTask();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("orgId", String.valueOf(RequestContext.get().getOrgId()));
        for (String a : args) {
            params.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        task.execute(RequestContext.get(), params);
        return task.getFeedbacks();
    }

    /** Every upgrade hook, as the upgrade calls them after its SQL step, on the route ARGS[0] (default "sys"). */
    private static Object upgrade(String[] args) {
        Map<String, Object> results = new LinkedHashMap<>();
        for (IUpgradeService hook : new IUpgradeService[]{new MpsOrderStatusCfgUpgradeServiceImpl(),
                new MpsSceneCustomCfgUpgradeServiceImpl(), new MrpBusinessPlanOrderPoolUpgradeServiceImpl()}) {
            results.put(hook.getClass().getSimpleName(), hook.afterExecuteSqlWithResult("1.0", "1", args.length > 0 ? args[0] : "sys", "mps.sql"));
        }
        return results;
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
                String sql = "select * from " + name.substring("table:".length()) + " order by 1";
                out.put(name, Database.run(sql, c -> EntityStore.rows(c, sql, null)));
            } else {
                List<Object> recs = new ArrayList<>();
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
