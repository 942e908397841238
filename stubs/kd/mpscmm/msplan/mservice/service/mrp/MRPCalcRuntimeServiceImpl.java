/*
 * Stand-in for the planning framework's calculation runtime (service mpscmm/msplan/IMRPCalcRuntimeService).
 *
 * initRuntime(logEntity) creates a run log record in that entity and returns its id; the record's
 * mrpid holds the id as text, because steps look their context up by the run log id.
 *
 * startCalc(logId, planId, orgId, orgName, planEntity, title, logEntity) runs the steps of that run
 * on the calling thread, in order, and stops at the first step that throws. Data conventions:
 * - Step configuration: the plan record (entity planEntity, else the log's plangramentity; id
 *   planId, else the log's plangram) holds its step canvas in the text field "cellsdata_tag" (as
 *   OrderPoolUtils.buildNeedRunStepsMap reads it): a JSON array of cells, or an object with the
 *   array under "cells"; the cells with a "stepclass" (an ICalcStep class name) are the steps, in
 *   array order, each with an optional "name" and "enable" (false switches it off). Example:
 *   {"cells": [{"stepclass": "a.b.StepOne", "name": "Start"}, {"stepclass": "a.b.StepTwo", "enable": false}]}
 * - The log's "needrunsteps_tag" (JSON object, step class name -> true/false; other keys such as
 *   "_bizIds" are ignored) overrides "enable" for the steps it names.
 * - Step logs: the run log's entry "entryentity" gets one row per step that runs (entrystepseq,
 *   entrystepname, entryresult, entryoperatmin, entrydetailmsg_tag on failure, plus what steps
 *   write: entryprocessdata, entrydetailmsg, associateform); sub-step rows go to its subentry
 *   "subentryentity" (entrystepseq, entrystepname, entryresult, entryprocessdata, entryoperatmin,
 *   entrydetailmsg, entrydetailmsg_tag).
 * - "calculatestatus" is D (running) while steps work, then A (finished) or B (failed); a C set
 *   by hand during the run stops it before the next step and is kept. "startdate" is set at the
 *   start when empty, "enddate" at the end.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.runner.StepLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MRPCalcRuntimeServiceImpl {

    private static final Log logger = LogFactory.getLog(MRPCalcRuntimeServiceImpl.class);

    /** Plan field holding the step configuration. */
    private static final String PLAN_STEPS_FIELD = "cellsdata_tag";
    /** Run log field holding the per-run step switches. */
    private static final String NEED_RUN_STEPS_FIELD = "needrunsteps_tag";
    private static final String STATUS_FIELD = "calculatestatus";

    public Long initRuntime(String logEntity) {
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject(logEntity);
        long id = ID.genLongId();
        runLog.set("id", id);
        runLog.set("mrpid", String.valueOf(id));
        SaveServiceHelper.save(new DynamicObject[] {runLog});
        return id;
    }

    public void startCalc(Long logId, Long planId, Long orgId, String orgName, String planEntity, String title,
            String logEntity) {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(logId, logEntity);
        if (runLog == null) {
            throw new IllegalArgumentException(String.format("Run log %s of %s not found.", logId, logEntity));
        }
        logger.info(String.format("calc runtime: start %s, log %s(%s), org %s(%s)", title, logId, logEntity, orgName, orgId));
        StepLogRecorder.Wrapper wrapper = new StepLogRecorder.Wrapper(logId, logEntity, runLog);
        wrapper.setHeader(STATUS_FIELD, ExecuteStatus.RUNNING.getValue());
        if (runLog.getDate("startdate") == null) {
            wrapper.setHeader("startdate", new Date());
        }

        List<String[]> steps;
        try {
            steps = stepsToRun(runLog, planId, planEntity);
        } catch (RuntimeException e) {
            wrapper.save();
            finish(wrapper, ExecuteStatus.ERROR_STOP);
            throw e;
        }
        // Every step that will run gets its row first, so the log shows the whole run at once.
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(StepLogRecorder.FIELD_SEQ, i + 1);
            row.put(StepLogRecorder.FIELD_NAME, steps.get(i)[1]);
            wrapper.addStep(row);
        }
        wrapper.save();

        ExecutionEnv env = new ExecutionEnv(wrapper);
        StepLogRecorder.Wrapper old = IExecuteLogRecorder.LOCAL.get();
        IExecuteLogRecorder.LOCAL.set(wrapper);
        try {
            for (int i = 0; i < steps.size(); i++) {
                if (isManuallyStopped(logId, logEntity)) {
                    logger.info(String.format("calc runtime: log %s stopped by hand before step %s", logId, steps.get(i)[0]));
                    return;
                }
                if (!runStep(env, wrapper, i, steps.get(i)[0])) {
                    finish(wrapper, ExecuteStatus.ERROR_STOP);
                    return;
                }
            }
            finish(wrapper, ExecuteStatus.FINISHED);
        } finally {
            IExecuteLogRecorder.LOCAL.set(old);
        }
    }

    /** Runs one step and records its row; false when it threw. */
    private boolean runStep(ExecutionEnv env, StepLogRecorder.Wrapper wrapper, int idx, String stepClass) {
        long start = System.currentTimeMillis();
        wrapper.updateStep(idx, StepLogRecorder.FIELD_RESULT, ExecuteStatus.RUNNING.getText());
        wrapper.save();
        boolean ok = true;
        try {
            ICalcStep step = createStep(stepClass);
            step.doWork(env, idx);
            wrapper.updateStep(idx, StepLogRecorder.FIELD_RESULT, ExecuteStatus.FINISHED.getText());
        } catch (Throwable e) {
            ok = false;
            logger.error(String.format("calc runtime: step %s of log %s failed", stepClass, wrapper.getLogId()), e);
            wrapper.updateStep(idx, StepLogRecorder.FIELD_RESULT, ExecuteStatus.ERROR_STOP.getText());
            wrapper.updateStep(idx, "entrydetailmsg_tag", stackTrace(e));
        }
        BigDecimal minutes = BigDecimal.valueOf(System.currentTimeMillis() - start)
                .divide(BigDecimal.valueOf(60000L), 4, RoundingMode.HALF_UP);
        wrapper.updateStep(idx, "entryoperatmin", minutes);
        wrapper.save();
        return ok;
    }

    private ICalcStep createStep(String stepClass) throws ReflectiveOperationException {
        return Class.forName(stepClass).asSubclass(ICalcStep.class).getDeclaredConstructor().newInstance();
    }

    /** Writes the final status unless the run was stopped by hand meanwhile. */
    private void finish(StepLogRecorder.Wrapper wrapper, ExecuteStatus status) {
        if (isManuallyStopped(wrapper.getLogId(), wrapper.getLogEntity())) {
            return;
        }
        wrapper.setHeader(STATUS_FIELD, status.getValue());
        wrapper.setHeader("enddate", new Date());
        wrapper.save();
        logger.info(String.format("calc runtime: log %s ended with status %s", wrapper.getLogId(), status.getValue()));
    }

    private boolean isManuallyStopped(long logId, String logEntity) {
        DynamicObject row = QueryServiceHelper.queryOne(logEntity, STATUS_FIELD,
                new QFilter[] {new QFilter("id", "=", logId)});
        return row != null && ExecuteStatus.MANU_STOP.getValue().equals(row.getString(STATUS_FIELD));
    }

    /**
     * The steps of the plan's configuration that run this time, as {class name, display name}:
     * the log's needrunsteps_tag decides for the steps it names, "enable" for the others.
     */
    private List<String[]> stepsToRun(DynamicObject runLog, Long planId, String planEntity) {
        String entity = planEntity != null && !planEntity.isEmpty() ? planEntity : runLog.getString("plangramentity");
        long pid = planId != null && planId != 0L ? planId : runLog.getLong("plangram");
        if (entity == null || entity.isEmpty() || pid == 0L) {
            throw new IllegalArgumentException(String.format("Run log %s names no plan.", runLog.getPkValue()));
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(pid, entity);
        if (plan == null) {
            throw new IllegalArgumentException(String.format("Plan %s of %s not found.", pid, entity));
        }
        String config = plan.getString(PLAN_STEPS_FIELD);
        if (config == null || config.trim().isEmpty()) {
            throw new IllegalArgumentException(String.format("Plan %s of %s has no step configuration (%s).",
                    pid, entity, PLAN_STEPS_FIELD));
        }
        JSONObject switches = null;
        String tag = runLog.getString(NEED_RUN_STEPS_FIELD);
        if (tag != null && !tag.trim().isEmpty()) {
            switches = JSON.parseObject(tag);
        }
        Object parsed = JSON.parse(config);
        JSONArray cells = parsed instanceof JSONObject ? ((JSONObject) parsed).getJSONArray("cells")
                : parsed instanceof JSONArray ? (JSONArray) parsed : null;
        if (cells == null) {
            throw new IllegalArgumentException(String.format("Step configuration of plan %s of %s is neither a list "
                    + "of cells nor an object with \"cells\".", pid, entity));
        }
        List<String[]> steps = new ArrayList<>(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            Object cell = cells.get(i);
            String stepClass = cell instanceof JSONObject ? ((JSONObject) cell).getString("stepclass") : null;
            // Cells without a step class (links, notes) are not steps.
            if (stepClass == null || stepClass.trim().isEmpty()) {
                continue;
            }
            JSONObject step = (JSONObject) cell;
            stepClass = stepClass.trim();
            boolean run = !Boolean.FALSE.equals(step.getBoolean("enable"));
            if (switches != null && switches.containsKey(stepClass)) {
                run = Boolean.TRUE.equals(switches.getBoolean(stepClass));
            }
            if (run) {
                String name = step.getString("name");
                steps.add(new String[] {stepClass, name != null ? name : stepClass});
            }
        }
        return steps;
    }

    private static String stackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
