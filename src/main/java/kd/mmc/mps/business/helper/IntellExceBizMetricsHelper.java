/*
 * Reports business metrics of MPS runs (intelligent-execution monitoring). A metric is a name, the
 * time its work started and a set of labels; bizMetrics writes it as one log line with the
 * elapsed time, so run timings can be followed in the log.
 */
package kd.mmc.mps.business.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IntellExceBizMetricsHelper {

    private static final Log logger = LogFactory.getLog(IntellExceBizMetricsHelper.class);

    private IntellExceBizMetricsHelper() {
    }

    /**
     * 上报业务度量
     *
     * @param metricsName   度量名称
     * @param execStartDate 开始时间
     * @param labels        标签
     */
    public static void bizMetrics(String metricsName, Date execStartDate, Map<String, String> labels) {
        logger.info(String.format("bizmetrics: %s, start: %s, elapsed: %s ms, labels: %s", metricsName,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(execStartDate),
                System.currentTimeMillis() - execStartDate.getTime(), JSON.toJSONString(labels)));
    }
}
