/*
 * Runs one status rule over a given set of source bill ids in a single pass, using the current
 * organization's enabled order status configuration. Empty input is logged and skipped. Any
 * failure is logged and rethrown as RuntimeException, so the caller sees it, unlike the per-key
 * logging in BillIntegration.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.mservice.api.orderpool.IStatusRuleExecuteService;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleExecutor;

/**
 * 订单状态规则执行服务实现类
 */
public class StatusRuleExecuteServiceImpl implements IStatusRuleExecuteService {
  private static final Log log = LogFactory.getLog(StatusRuleExecuteServiceImpl.class);

  public StatusRuleExecuteServiceImpl() {
  }

  @Override
  public void executeStatusRule(long ruleId, List<Long> srcBillIds) {
    // Null and empty id lists take the same early exit, so no configuration query runs.
    if (srcBillIds == null || srcBillIds.isEmpty()) {
      log.warn(String.format(ResManager.loadKDString(
              "[StatusRuleExecute] 源单ID集合为空，跳过执行。ruleId=%1$s", "StatusRuleExecuteServiceImpl_0", "mmc-mps-mservice"),
          ruleId));
      return;
    }
    try {
      // 查询当前组织的订单状态配置
      long orgId = RequestContext.get().getOrgId();
      QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
      QFilter orgFilter = new QFilter("createorg", QCP.equals, orgId);
      String selectFields = String.join(",",
          "id",
          "entryentity.statusseq",
          "entryentity.statusfield",
          "entryentity.statusmark",
          "entryentity.orderstatus",
          "entryentity.datefield",
          "entryentity.statusconditiontxt_tag",
          "entryentity.datemark"
      );
      DynamicObject[] cfgs = BusinessDataServiceHelper.load("mps_orderstatuscfg", selectFields,
          new QFilter[]{enableFilter, orgFilter});
      // Takes the organization's first enabled configuration, or null when none exists, as
      // BillIntegration does.
      DynamicObject orderStatusCfg = cfgs.length > 0 ? cfgs[0] : null;
      // 执行规则，根据源单ID集合过滤数据
      StatusRuleExecutor executor = new StatusRuleExecutor(ruleId, orderStatusCfg);
      // All ids go into one IN filter, so a single executor covers them all: for ids 7, 8 and 9
      // the rule runs once, not three times.
      QFilter srcBillFilter = new QFilter("id", QCP.in, srcBillIds.toArray());
      executor.execute(srcBillFilter);
      log.info(String.format(ResManager.loadKDString(
              "[StatusRuleExecute] 规则执行完成。ruleId=%1$s, 源单数量=%2$d", "StatusRuleExecuteServiceImpl_2", "mmc-mps-mservice"),
          ruleId, srcBillIds.size()));
    } catch (Exception e) {
      log.error(String.format(ResManager.loadKDString(
              "[StatusRuleExecute] 规则执行异常，ruleId=%1$s", "StatusRuleExecuteServiceImpl_3", "mmc-mps-mservice"),
          ruleId), e);
      // The wrapped exception keeps the original as its cause.
      throw new RuntimeException(e);
    }
  }
}
