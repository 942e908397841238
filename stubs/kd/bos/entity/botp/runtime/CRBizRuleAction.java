/*
 * Stand-in for the platform's business rule action (its run action class): sets fields of a row
 * to formula values, as its element's fieldFormulas say. setContext compiles the formulas against
 * the target bill; getFieldProps gives every field the action references, the fields it sets
 * first, then the fields its formulas read. doAction evaluates all formulas on the row before it
 * sets any field.
 */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;

public class CRBizRuleAction {

    private CRBizRuleContext context;
    private final Map<String, GetFormulaValue> formulas = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> fieldProps = new LinkedHashMap<>();

    public void setContext(CRBizRuleContext context) {
        this.context = context;
        BillEntityType type = context.getEntityType();
        for (Map.Entry<String, String> e : context.getBizRule().getFieldFormulas().entrySet()) {
            IDataEntityProperty prop = type.findProperty(e.getKey());
            if (prop == null) {
                throw new IllegalArgumentException("Rule action sets " + e.getKey()
                        + ", which is not a field of entity " + type.getName());
            }
            fieldProps.put(prop.getName(), prop);
            formulas.put(prop.getName(), new GetFormulaValue(type, e.getValue(), context.getFuncLib()));
        }
        for (GetFormulaValue formula : formulas.values()) {
            for (GetFormulaValue.FormulaVar var : formula.getVars()) {
                fieldProps.putIfAbsent(var.getFieldProp().getName(), var.getFieldProp());
            }
        }
    }

    public CRBizRuleElement getBizRule() {
        return context.getBizRule();
    }

    /** Every field the action references, by name. */
    public Map<String, IDataEntityProperty> getFieldProps() {
        return fieldProps;
    }

    /** Sets the fields on row (the model's current row) to their formula values. */
    public void doAction(RowDataModel rowModel, DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, GetFormulaValue> e : formulas.entrySet()) {
            values.put(e.getKey(), e.getValue().getValue(rowModel));
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            row.set(e.getKey(), e.getValue());
        }
    }
}
