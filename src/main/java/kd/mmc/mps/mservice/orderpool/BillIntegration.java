/*
 * Reacts to entity business events by finding status rules whose source entity and operation match
 * the event, then running each matching rule once per business key through StatusRuleExecutor.
 * Rules are first loaded with a coarse LIKE query and then narrowed by matchesOperation to exact
 * operation codes. The enabled order status configuration of the current organization is loaded
 * once and shared by every executor. Every path returns the event id, and a failing rule or key is
 * only logged, so the remaining keys and rules still run.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleExecutor;

public class BillIntegration implements IEventServicePlugin {
  private static final Log log = LogFactory.getLog(BillIntegration.class);

  @Override public Object handleEvent(KDBizEvent kdBizEvent) {
    // Events other than EntityEvent carry no entity number or business keys, so they are
    // acknowledged without any work.
    if (!(kdBizEvent instanceof EntityEvent)) {
      return kdBizEvent.getEventId();
    }
    EntityEvent entityEvent = (EntityEvent)kdBizEvent;
    String operation = entityEvent.getOperation();
    List<String> businessKeys = entityEvent.getBusinesskeys();

    if (businessKeys.isEmpty()) {
      return kdBizEvent.getEventId();
    }

    String entityNumber = entityEvent.getEntityNumber();

    // 根据单据实体编码、操作标识查询匹配的状态规则
    QFilter entityFilter = new QFilter("srcentity.number", QCP.equals, entityNumber);
    // The LIKE pattern also matches codes that merely contain the operation: operation 101 matches
    // a rule with 1005,1018,1028, and matchesOperation later drops that rule.
    QFilter operFilter = new QFilter("opernumber", QCP.like, "%" + operation + "%");
    DynamicObject[] rules = BusinessDataServiceHelper.load("mps_statusrule",
        "id,opernumber", new QFilter[]{operFilter, entityFilter});
    if (rules.length == 0) {
      return kdBizEvent.getEventId();
    }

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
    // Only the first enabled configuration is used; when the organization has none, null is passed
    // to every executor.
    DynamicObject orderStatusCfg = cfgs.length > 0 ? cfgs[0] : null;

    // 执行规则
    for (DynamicObject rule : rules) {
      // opernumber如'1005,1018,1028',需要模糊匹配事件operation与规则的opernumber
      String opernumber = rule.getString("opernumber");
      if (!matchesOperation(opernumber, operation)) {
        continue;
      }

      long ruleId = rule.getLong("id");
      for (String businessKey : businessKeys) {
        try {
          // A new executor is built for each rule and key. A key that is not a number fails
          // Long.parseLong inside the try, so it is logged and skipped.
          StatusRuleExecutor executor = new StatusRuleExecutor(ruleId, orderStatusCfg);
          // 根据单据ID缩小数据范围
          QFilter idFilter = new QFilter("id", QCP.equals, Long.parseLong(businessKey));
          executor.execute(idFilter);
        } catch (Exception e) {
          log.error(String.format(ResManager.loadKDString(
                  "[StatusRule] 执行失败，ruleId=%1$s, businessKey=%2$s, operation=%3$s",
                  "BillIntegration_0", "mmc-mps-mservice"),
              ruleId, businessKey, operation), e);
        }
      }
    }
    return kdBizEvent.getEventId();
  }

  /**
   * 匹配事件operation与规则的opernumber
   * opernumber如'1005,1018,1028'，需要模糊匹配
   */
  private boolean matchesOperation(String opernumber, String operation) {
    if (opernumber == null || operation == null) {
      return false;
    }
    // 如果opernumber包含逗号，需要分割匹配
    if (opernumber.contains(",")) {
      // Each comma-separated part is trimmed, so 1005, 1018 matches operation 1018; the operation
      // itself is not trimmed, and a single code without commas must match exactly.
      String[] operNumbers = opernumber.split(",");
      for (String op : operNumbers) {
        if (op.trim().equals(operation)) {
          return true;
        }
      }
      return false;
    } else {
      // 单个操作标识，直接比较
      return opernumber.equals(operation);
    }
  }
}
