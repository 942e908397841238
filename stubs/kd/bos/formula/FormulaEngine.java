/*
 * Stand-in for the platform's formula engine: parses with the shared evaluator (syntax in
 * kd.bos.formula.excel.Expr) and evaluates against named parameters and the given functions.
 */
package kd.bos.formula;

import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {

    public static Expr parseFormula(String formula) {
        return Expr.parse(formula);
    }

    /**
     * A name is looked up in params by its full text first, then segment by segment: the first
     * segment in params, each further one in the value reached (a Map, or an entity's property).
     * An unknown first name is an error; a null part way gives null.
     */
    public static Object execExcelFormula(Expr expr, Map<String, Object> params, UDFunction[] funcs) {
        return expr.evaluate(name -> PathValues.resolve(params, name), funcs);
    }
}
