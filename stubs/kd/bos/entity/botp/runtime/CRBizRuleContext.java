/* Stand-in for the platform's business rule context: the target bill type, the rule element and the function library an action runs with. */
package kd.bos.entity.botp.runtime;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.function.FunctionManage;

public class CRBizRuleContext {

    private final BillEntityType entityType;
    private final CRBizRuleElement bizRule;
    private FunctionManage funcLib;

    public CRBizRuleContext(BillEntityType entityType, WriteBackRuleElement writeBackRule, CRBizRuleElement bizRule) {
        this.entityType = entityType;
        this.bizRule = bizRule;
    }

    public void setFuncLib(FunctionManage funcLib) {
        this.funcLib = funcLib;
    }

    BillEntityType getEntityType() {
        return entityType;
    }

    CRBizRuleElement getBizRule() {
        return bizRule;
    }

    FunctionManage getFuncLib() {
        return funcLib;
    }
}
