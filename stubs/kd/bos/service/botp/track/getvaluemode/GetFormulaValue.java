/*
 * Stand-in for the platform's conversion-rule formula value: a formula over the fields of a bill,
 * parsed once by the formula engine and evaluated on the current row of a RowDataModel. The
 * variables are the (dotted) names the formula reads; each must start with a field of the bill
 * (header or entry), else the constructor fails naming it. Function calls go to the given library.
 */
package kd.bos.service.botp.track.getvaluemode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;

public class GetFormulaValue {

    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList(
            "and", "or", "not", "is", "null", "in", "like", "true", "false"));

    private final Expr expr;
    private final UDFunction[] funcs;
    private final List<FormulaVar> vars = new ArrayList<>();

    public GetFormulaValue(BillEntityType entityType, String formula, FunctionManage funcLib) {
        this.expr = FormulaEngine.parseFormula(formula);
        Collection<UDFunction> fs = funcLib == null ? new ArrayList<>(0) : funcLib.getFuncMap().values();
        this.funcs = fs.toArray(new UDFunction[0]);
        for (String name : names(formula)) {
            String field = name.split("\\.")[0];
            IDataEntityProperty prop = entityType.findProperty(field);
            if (prop == null) {
                throw new IllegalArgumentException("Formula '" + formula + "' reads " + name
                        + ", which is not a field of entity " + entityType.getName());
            }
            vars.add(new FormulaVar(name, prop));
        }
    }

    /** The names the formula reads, each with the field it starts from. */
    public List<FormulaVar> getVars() {
        return vars;
    }

    /** The formula's value on the model's current row. */
    public Object getValue(RowDataModel rowModel) {
        Map<String, Object> params = new HashMap<>();
        for (FormulaVar var : vars) {
            params.put(var.name, rowModel.getValue(var.name));
        }
        return FormulaEngine.execExcelFormula(expr, params, funcs);
    }

    /** A name the formula reads and the field it starts from. */
    public static class FormulaVar {
        private final String name;
        private final IDataEntityProperty fieldProp;

        FormulaVar(String name, IDataEntityProperty fieldProp) {
            this.name = name;
            this.fieldProp = fieldProp;
        }

        public IDataEntityProperty getFieldProp() {
            return fieldProp;
        }
    }

    /** Distinct names in the text, leaving out quoted text, numbers, keywords and function names. */
    private static Set<String> names(String text) {
        Set<String> names = new LinkedHashSet<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"') {
                i++;
                while (i < n) {
                    if (text.charAt(i) == c) {
                        if (i + 1 < n && text.charAt(i + 1) == c) {
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    i++;
                }
                i++;
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    char d = text.charAt(i);
                    i++;
                    if ((d == 'e' || d == 'E') && i < n && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
                        i++;
                    }
                }
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i;
                while (i < n && (Character.isJavaIdentifierPart(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                String name = text.substring(start, i);
                int j = i;
                while (j < n && Character.isWhitespace(text.charAt(j))) {
                    j++;
                }
                boolean call = j < n && text.charAt(j) == '(';
                if (!call && !KEYWORDS.contains(name.toLowerCase(Locale.ENGLISH))) {
                    names.add(name);
                }
            } else {
                i++;
            }
        }
        return names;
    }
}
