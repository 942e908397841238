/*
 * Stand-in for the planning framework's log recorder of a run: step log rows (the run log's entry
 * "entryentity", one row per step that runs, addressed by its 0-based position), sub-step rows
 * under a step row (subentry "subentryentity", addressed by 0-based position), and fields of the
 * run log itself. Changes are kept in memory and written by saveStepLog.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

public interface IExecuteLogRecorder {

    /**
     * The run's log state bound to the current thread; the runtime sets it for the step's thread
     * before doWork, and callbacks on other threads set it themselves.
     */
    ThreadLocal<StepLogRecorder.Wrapper> LOCAL = new ThreadLocal<>();

    /** Makes the step row at this position the one later step and sub-step updates go to. */
    void findStepLog(int stepIdx);

    void updateStepLog(String field, Object value);

    /** Writes the run log with its step rows; the flag asks for an asynchronous write, which in-process is the same. */
    void saveStepLog(boolean async);

    /** Appends a sub-step row with this display seq and name under the step row at stepIdx. */
    void createSubStepLog(int seq, String name, int stepIdx);

    /**
     * Sets a field of the current step's sub-step row at this 0-based position; a position that
     * has no row yet gets one of its own, with the position + 1 as seq.
     */
    void updateSubStepLog(int subIdx, String field, Object value);

    /** Sets a field of the run log header, written with the next save. */
    void updateRunLog(String field, Object value);
}
