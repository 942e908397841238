/*
 * Stand-in for the platform's conversion-rule condition, read from its stored JSON:
 *   {"expression": "<formula>", "filterCondition": {<filter condition>}}
 * both optional. The expression is a formula over the entity's fields (formula engine syntax);
 * the filter condition is built with FilterBuilder. buildFullFormula joins the two with "and"
 * (the filter in its formula text form); a condition with neither is "true".
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class CRCondition {

    private String expression;
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The whole condition as one formula over the fields of entityType. */
    public String buildFullFormula(MainEntityType entityType) {
        List<String> parts = new ArrayList<>(2);
        if (filterCondition != null) {
            FilterBuilder builder = new FilterBuilder(entityType, filterCondition);
            builder.setUserService(new UserService());
            builder.buildFilter(false);
            QFilter filter = builder.getQFilter();
            if (filter != null) {
                parts.add("(" + filter + ")");
            }
        }
        if (expression != null && !expression.trim().isEmpty()) {
            parts.add("(" + expression.trim() + ")");
        }
        return parts.isEmpty() ? "true" : String.join(" and ", parts);
    }
}
