/*
 * Reads a named field from the row object on top of the expression stack and pushes its value in
 * place of the row, negated when the token is reversed. The constructor derives the lookup keys
 * from the parameter name once. action then tries those keys in turn against a RowData, a
 * result-model table or a Map.
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import java.math.BigDecimal;
import java.util.Map;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.AbstractResModelDataTable;

public class ParamToken implements IToken {

    private String paramName;
    private boolean isReverse;
    private final String attrName;
    private final String entryAttrName;
	private final String lowerAttrName;

    public ParamToken(String paramName, boolean isReverse) {
        this.paramName = paramName;
        this.isReverse = isReverse;
        // The keys drop the first character of the name and upper-case the rest, so "@qty" gives
        // "QTY", "ENTRYENTITY.QTY" and "qty". A null or empty name leaves all three keys null.
        this.attrName = (paramName == null || paramName.isEmpty()) ? null : paramName.substring(1).toUpperCase();
        this.entryAttrName = this.attrName == null ? null : "ENTRYENTITY." + this.attrName;
        this.lowerAttrName = this.attrName == null? null: this.attrName.toLowerCase();
    }


    @Override
    public void action(ExprContext ctx) {
        // When the popped object is none of the three handled types, nothing is pushed and the
        // stack ends one shorter.
        Object row = ctx.pop();
        if (row instanceof RowData) {
            Object val = ((RowData)row).getValue(this.attrName);
            if (val == null) {
                // A null top-level value is retried under the entry-prefixed key.
                val = ((RowData)row).getValue(this.entryAttrName);
            }

            ctx.push(reverse(val));
        } else if (row instanceof AbstractResModelDataTable) {
            ctx.push(reverse(((AbstractResModelDataTable)row).getCol(this.attrName)));
        }else if(row instanceof Map){
            Object val = ((Map<?, ?>)row).get(this.attrName);
            if (val == null) {
                val = ((Map<?, ?>)row).get(this.entryAttrName);
            }
            // fall back to the lower-case key
            if (val == null) {
                val = ((Map<?, ?>)row).get(this.lowerAttrName);
            }
            ctx.push(reverse(val));
        }

    }

    /**
     * Negates boxed BigDecimal, Integer, Long, Double and Float values. Null, strings and any
     * other type are returned unchanged even when the token is reversed.
     */
    private Object reverse(Object val) {
        if (!this.isReverse) {
            return val;
        }
        if (val instanceof BigDecimal) {
            return ((BigDecimal) val).negate();
        } else if (val instanceof Integer) {
            return -((Integer) val);
        } else if (val instanceof Long) {
            return -((Long) val);
        } else if (val instanceof Double) {
            return -((Double) val);
        } else if (val instanceof Float) {
            return -((Float) val);
        }
        return val;
    }

    @Override
    public TokenType getType() {
        return TokenType.FILTERPARAM;
    }


    @Override
    public String toString() {
        // Prints the original name, prefixed with "-" when reversed.
        return (this.isReverse ? "-" : "") + this.paramName;
    }


}
