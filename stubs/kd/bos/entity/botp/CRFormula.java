/* Stand-in for the platform's conversion-rule formula, read from JSON: {"expression": "<formula>"}. */
package kd.bos.entity.botp;

public class CRFormula {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
