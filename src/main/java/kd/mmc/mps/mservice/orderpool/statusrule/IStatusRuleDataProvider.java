package kd.mmc.mps.mservice.orderpool.statusrule;

import kd.bos.orm.query.QFilter;

/**
 * 订单转换规则数据处理接口
 *
 */
public interface IStatusRuleDataProvider {
    
    /**
     * 执行订单状态转换规则
     */
	public void excuteStatusRule(StatusRuleContext ctx, QFilter matchFilter) throws Exception;
    
}
