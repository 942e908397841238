/*
 * Stand-in for the planning framework's step log recorder. The Wrapper holds one run's log state:
 * the run log id and entity, the latest loaded run log, the step rows and their sub-step rows, and
 * header changes not yet written. Saving reloads the run log, applies the pending header changes,
 * rewrites its step entry from the kept rows and saves it, so fields that steps wrote through
 * their own copies of the log are kept. A recorder works on the Wrapper bound to its thread
 * (IExecuteLogRecorder.LOCAL) and falls back to the one it was created with.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StepLogRecorder implements IExecuteLogRecorder {

    /** Step rows of the run log. */
    public static final String STEP_ENTRY = "entryentity";
    /** Sub-step rows under a step row. */
    public static final String SUB_STEP_ENTRY = "subentryentity";
    public static final String FIELD_SEQ = "entrystepseq";
    public static final String FIELD_NAME = "entrystepname";
    public static final String FIELD_RESULT = "entryresult";

    private final Wrapper own;
    private int stepIdx = -1;

    public StepLogRecorder(Wrapper wrapper) {
        this.own = wrapper;
    }

    private Wrapper wrapper() {
        Wrapper local = LOCAL.get();
        return local != null ? local : own;
    }

    @Override
    public void findStepLog(int stepIdx) {
        wrapper().step(stepIdx);
        this.stepIdx = stepIdx;
    }

    @Override
    public void updateStepLog(String field, Object value) {
        Wrapper w = wrapper();
        synchronized (w) {
            w.step(currentStep()).values.put(field, value);
        }
    }

    @Override
    public void saveStepLog(boolean async) {
        wrapper().save();
    }

    @Override
    public void createSubStepLog(int seq, String name, int stepIdx) {
        Wrapper w = wrapper();
        synchronized (w) {
            Map<String, Object> sub = new LinkedHashMap<>();
            sub.put(FIELD_SEQ, seq);
            sub.put(FIELD_NAME, name);
            w.step(stepIdx).subs.add(sub);
        }
        this.stepIdx = stepIdx;
    }

    @Override
    public void updateSubStepLog(int subIdx, String field, Object value) {
        Wrapper w = wrapper();
        synchronized (w) {
            List<Map<String, Object>> subs = w.step(currentStep()).subs;
            // A row not created yet is added with its position as seq, so late callbacks never fail.
            while (subs.size() <= subIdx) {
                Map<String, Object> sub = new LinkedHashMap<>();
                sub.put(FIELD_SEQ, subs.size() + 1);
                subs.add(sub);
            }
            subs.get(subIdx).put(field, value);
        }
    }

    @Override
    public void updateRunLog(String field, Object value) {
        wrapper().setHeader(field, value);
    }

    private int currentStep() {
        // A recorder that selected no step writes to the step last addressed on this run: the one running.
        int idx = stepIdx >= 0 ? stepIdx : wrapper().lastStep;
        if (idx < 0) {
            throw new IllegalStateException("No step log selected: call findStepLog first.");
        }
        return idx;
    }

    /** One step row: its field values and its sub-step rows. */
    static class StepRow {
        final Map<String, Object> values = new LinkedHashMap<>();
        final List<Map<String, Object>> subs = new ArrayList<>();
    }

    /** The log state of one run, shared by its recorders and threads. */
    public static class Wrapper {
        private static final Log logger = LogFactory.getLog(Wrapper.class);

        private final long logId;
        private final String logEntity;
        private volatile DynamicObject runLog;
        private final List<StepRow> steps = new ArrayList<>();
        private final Map<String, Object> header = new LinkedHashMap<>();
        private final Set<String> warned = new HashSet<>();
        /** The step row last addressed (selected or updated), -1 before any. */
        private volatile int lastStep = -1;

        public Wrapper(long logId, String logEntity, DynamicObject runLog) {
            this.logId = logId;
            this.logEntity = logEntity;
            this.runLog = runLog;
        }

        public long getLogId() {
            return logId;
        }

        public String getLogEntity() {
            return logEntity;
        }

        public DynamicObject getRunLog() {
            return runLog;
        }

        /** Appends a step row with these values and returns its position. */
        public synchronized int addStep(Map<String, Object> values) {
            StepRow row = new StepRow();
            row.values.putAll(values);
            steps.add(row);
            return steps.size() - 1;
        }

        public synchronized void updateStep(int idx, String field, Object value) {
            step(idx).values.put(field, value);
        }

        synchronized StepRow step(int idx) {
            if (idx < 0 || idx >= steps.size()) {
                throw new IllegalArgumentException(String.format(
                        "Run log %s has no step log at index %s (%s steps).", logId, idx, steps.size()));
            }
            lastStep = idx;
            return steps.get(idx);
        }

        /** A header change, written once by the next save. */
        public synchronized void setHeader(String field, Object value) {
            header.put(field, value);
        }

        /** Reloads the run log, applies pending header changes, rewrites the step rows and saves. */
        public synchronized void save() {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, logEntity);
            if (log == null) {
                throw new IllegalStateException(String.format("Run log %s of %s not found.", logId, logEntity));
            }
            for (Map.Entry<String, Object> e : header.entrySet()) {
                log.set(e.getKey(), e.getValue());
            }
            header.clear();
            DynamicObjectCollection rows = log.getDynamicObjectCollection(STEP_ENTRY);
            rows.clear();
            for (StepRow step : steps) {
                DynamicObject row = rows.addNew();
                setAll(row, step.values);
                if (!step.subs.isEmpty()) {
                    DynamicObjectCollection subRows = row.getDynamicObjectCollection(SUB_STEP_ENTRY);
                    for (Map<String, Object> sub : step.subs) {
                        setAll(subRows.addNew(), sub);
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {log});
            this.runLog = log;
        }

        /** Fields the log entity lacks are skipped with one warning each. */
        private void setAll(DynamicObject row, Map<String, Object> values) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (row.containsProperty(e.getKey())) {
                    row.set(e.getKey(), e.getValue());
                } else if (warned.add(e.getKey())) {
                    logger.warn(String.format("%s step log has no field %s; value not kept.", logEntity, e.getKey()));
                }
            }
        }
    }
}
