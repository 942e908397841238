/*
 * Stand-in for the platform's conditional value item of a conversion rule, read from JSON:
 *   {"condition": {<CRCondition>}, "formula": {"expression": "<formula>"}}
 * the value is the formula's when the condition holds.
 */
package kd.bos.entity.botp;

public class CRValByCondition {

    private CRCondition condition;
    private CRFormula formula;

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
