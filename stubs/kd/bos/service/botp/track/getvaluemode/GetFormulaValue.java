/*
 * Stand-in for the platform's conversion-rule formula value: a formula over the fields of a bill,
 * parsed once by the formula engine and evaluated on the current row of a RowDataModel. The
 * variables are the (dotted) names the formula reads; each must start with a field of the bill
 * (header or entry), else the constructor fails naming it. Function calls go to the given library.
 */
package kd.bos.service.botp.track.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprVisitor;
import kd.bos.formula.excel.UDFunction;

public class GetFormulaValue {

    private final Expr expr;
    private final UDFunction[] funcs;
    private final List<FormulaVar> vars = new ArrayList<>();

    public GetFormulaValue(BillEntityType entityType, String formula, FunctionManage funcLib) {
        this.expr = FormulaEngine.parseFormula(formula);
        this.funcs = funcLib.getFuncMap().values().toArray(new UDFunction[0]);
        Set<String> names = new LinkedHashSet<>();
        expr.accept(new ExprVisitor() {
            @Override
            public void visitName(String name) {
                names.add(name);
            }
        });
        for (String name : names) {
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
}
