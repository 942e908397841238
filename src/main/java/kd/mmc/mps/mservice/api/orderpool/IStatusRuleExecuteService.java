/*
 * Service contract for running one order pool status rule over a set of source bills. The
 * implementation is StatusRuleExecuteServiceImpl, reached through the service dispatcher.
 */
package kd.mmc.mps.mservice.api.orderpool;

import java.util.List;

public interface IStatusRuleExecuteService {

    /**
     * 按状态规则处理指定的来源单据
     *
     * @param ruleId     状态规则ID
     * @param srcBillIds 来源单据ID
     */
    void executeStatusRule(long ruleId, List<Long> srcBillIds);
}
