/*
 * Evaluates a plain field expression, such as "qty * 2 + 1", "'PO-' + billno" or "qty > 10 and
 * status = 'C'", over one row held as a map (the plan order header in DataMatchUtils). The
 * expression goes to the platform's formula engine, with the row as its parameters: names are
 * looked up ignoring case (the header keys are lower-case), and a dotted name such as
 * "material.number" reads through the map or entity its first part holds. A name the row does not
 * hold, or a text the engine cannot parse, is an error. Parsed expressions are cached by their
 * text. (The engine's own fomula package is not used here: its grammar reads "@col.#param"
 * fetches and chains operators left to right, so "qty * 2 + 1" would not mean what it says.)
 */
package kd.mmc.mps.mservice.planengine.utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;

/**
 * 表达式求值：以行数据(map)为参数计算公式
 */
public class ExpressionEvaluator {

    private static final UDFunction[] NO_FUNCTIONS = new UDFunction[0];

    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();

    private ExpressionEvaluator() {
    }

    /**
     * 计算表达式
     *
     * @param row        行数据，键为小写字段名
     * @param expression 表达式
     * @return 计算结果；表达式为空时返回 null
     */
    public static Object evaluate(Map<String, Object> row, String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return null;
        }
        Expr expr = CACHE.computeIfAbsent(expression, FormulaEngine::parseFormula);
        // 字段名不区分大小写
        Map<String, Object> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        params.putAll(row);
        return FormulaEngine.execExcelFormula(expr, params, NO_FUNCTIONS);
    }
}
