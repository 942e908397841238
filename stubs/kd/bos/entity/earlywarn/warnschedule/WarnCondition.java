/* Stand-in for the platform's warning condition of a schedule: holds its formula condition. */
package kd.bos.entity.earlywarn.warnschedule;

public class WarnCondition {

    private final FormulaCondition formulaCondition;

    public WarnCondition(FormulaCondition formulaCondition) {
        this.formulaCondition = formulaCondition;
    }

    public FormulaCondition getFormulaCondition() {
        return formulaCondition;
    }
}
