/* Stand-in for the platform's advanced (formula) condition of a warning schedule: one formula text. */
package kd.bos.entity.earlywarn.warnschedule;

public class FormulaCondition {

    private final String expression;

    public FormulaCondition(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
