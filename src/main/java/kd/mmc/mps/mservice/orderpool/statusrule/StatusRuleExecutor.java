/*
 * Runs one order status conversion rule. The constructor builds its StatusRuleContext, attaches
 * the order status config and picks the data provider, and execute hands the source filter to that
 * provider.
 */
package kd.mmc.mps.mservice.orderpool.statusrule;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mmc.mps.mservice.orderpool.statusrule.impl.DefaultStatusRuleDataProvider;

/**
 * 订单转换规则执行器
 *
 */
public class StatusRuleExecutor {
    
    private final Log log = LogFactory.getLog(StatusRuleExecutor.class);
    
    private static final String CUR_PROJECT = "mmc-mps-mservice";
    
    private IStatusRuleDataProvider statusRuleDataProvider;
    private StatusRuleContext context;
    
    public StatusRuleExecutor(Long orderRuleId, DynamicObject orderStatusCfg) {
        context = buildStatusRuleContext(orderRuleId);
        context.setOrderStatusCfg(orderStatusCfg);
        // ruletype "1" selects DefaultStatusRuleDataProvider; any other value creates the class
        // named in the rule's plugin field. A null ruletype throws NullPointerException here.
        if(context.getRuleFieldValue("ruletype").equals("1")) {
            statusRuleDataProvider = new DefaultStatusRuleDataProvider();
        } else {
            String className = context.getRuleFieldValue("plugin");
            statusRuleDataProvider = TypesContainer.createInstance(className);
        }
    }
    
    public void execute(QFilter srcFilter) {
        try {
            // Any exception from the provider is logged and rethrown to the caller.
            statusRuleDataProvider.excuteStatusRule(context, srcFilter);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }
    
    private StatusRuleContext buildStatusRuleContext(Long orderRuleId) {
        return new StatusRuleContext(orderRuleId);
    }
}
