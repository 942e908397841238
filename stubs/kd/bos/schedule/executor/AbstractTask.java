/*
 * Stand-in for the platform's scheduled-task base class: the scheduler calls execute with the
 * request context and the job's parameters; the task reports progress and custom data back
 * through feedbackProgress and feedbackCustomdata. The scheduler's side keeps every report in
 * the order sent (getFeedbacks) and logs progress.
 */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {

    private static final Log log = LogFactory.getLog(AbstractTask.class);

    private final List<Map<String, Object>> feedbacks = new ArrayList<>();

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    /** Reports progress (0-100) with a description and optional custom data. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Map<String, Object> fb = new LinkedHashMap<>();
        fb.put("progress", progress);
        fb.put("desc", desc);
        if (customData != null) {
            fb.put("customdata", customData);
        }
        feedbacks.add(fb);
        log.info("task progress " + progress + ": " + desc);
    }

    /** Reports custom data, which the scheduler hands to the job's monitor. */
    public void feedbackCustomdata(Map<String, Object> customData) {
        Map<String, Object> fb = new LinkedHashMap<>();
        fb.put("customdata", customData);
        feedbacks.add(fb);
    }

    /** The scheduler's view: every report so far, oldest first. */
    public List<Map<String, Object>> getFeedbacks() {
        return Collections.unmodifiableList(feedbacks);
    }
}
