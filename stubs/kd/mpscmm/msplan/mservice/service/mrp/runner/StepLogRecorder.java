/*
 * Stand-in for the planning framework's step log recorder. The Wrapper holds one run's log state:
 * the run log id and entity, the latest loaded run log, the step rows and their sub-step rows, and
 * header changes not yet written. Saving reloads the run log, applies the pending header changes,
 * rewrites its step entry from the kept rows and saves it, so fields that steps wrote through
 * their own copies of the log are kept.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    private final Wrapper wrapper;
    private int stepIdx = -1;

    public StepLogRecorder(Wrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void findStepLog(int stepIdx) {
        wrapper.step(stepIdx);
        this.stepIdx = stepIdx;
    }

    @Override
    public void updateStepLog(String field, Object value) {
        wrapper.updateStep(currentStep(), field, value);
    }

    @Override
    public void saveStepLog(boolean async) {
        wrapper.save();
    }

    @Override
    public void createSubStepLog(int seq, String name, int stepIdx) {
        synchronized (wrapper) {
            TreeMap<Integer, Map<String, Object>> subs = wrapper.step(stepIdx).subs;
            Map<String, Object> sub = new LinkedHashMap<>();
            sub.put(FIELD_SEQ, seq);
            sub.put(FIELD_NAME, name);
            subs.put(subs.isEmpty() ? 0 : subs.lastKey() + 1, sub);
        }
        this.stepIdx = stepIdx;
    }

    @Override
    public void updateSubStepLog(int subIdx, String field, Object value) {
        synchronized (wrapper) {
            wrapper.step(currentStep()).subs.computeIfAbsent(subIdx, i -> {
                Map<String, Object> sub = new LinkedHashMap<>();
                sub.put(FIELD_SEQ, i + 1);
                return sub;
            }).put(field, value);
        }
    }

    @Override
    public void updateRunLog(String field, Object value) {
        wrapper.setHeader(field, value);
    }

    private int currentStep() {
        // A recorder that selected no step writes to the step last addressed on this run: the one running.
        int idx = stepIdx >= 0 ? stepIdx : wrapper.lastStep;
        if (idx < 0) {
            throw new IllegalStateException("No step log selected: call findStepLog first.");
        }
        return idx;
    }

    /** One step row: its field values and its sub-step rows by position. */
    static class StepRow {
        final Map<String, Object> values = new LinkedHashMap<>();
        final TreeMap<Integer, Map<String, Object>> subs = new TreeMap<>();
    }

    /** The log state of one run, shared by its recorders and threads. */
    public static class Wrapper {
        private final long logId;
        private final String logEntity;
        private volatile DynamicObject runLog;
        private final List<StepRow> steps = new ArrayList<>();
        private final Map<String, Object> header = new LinkedHashMap<>();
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

        /** Appends a step row with these values. */
        public synchronized void addStep(Map<String, Object> values) {
            StepRow row = new StepRow();
            row.values.putAll(values);
            steps.add(row);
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
            setAll(log, header);
            header.clear();
            DynamicObjectCollection rows = log.getDynamicObjectCollection(STEP_ENTRY);
            rows.clear();
            for (StepRow step : steps) {
                DynamicObject row = rows.addNew();
                setAll(row, step.values);
                if (!step.subs.isEmpty()) {
                    DynamicObjectCollection subRows = row.getDynamicObjectCollection(SUB_STEP_ENTRY);
                    for (Map<String, Object> sub : step.subs.values()) {
                        setAll(subRows.addNew(), sub);
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {log});
            this.runLog = log;
        }

        private static void setAll(DynamicObject row, Map<String, Object> values) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
        }
    }
}
