/*
 * Stand-in for the platform's FilterBuilder: turns a FilterCondition on an entity into a QFilter,
 * the first row as the condition and each further row joined to it with its logic ("and"/"or").
 * A field the entity does not have, or an unknown operator or logic, is an error. No rows give
 * no filter (null).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.Filters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** The stand-in's filters need nothing from the user service. */
    public void setUserService(UserService userService) {
    }

    /** Builds the filter; the flag (mobile or not) makes no difference here. */
    public void buildFilter(boolean isMobile) {
        QFilter built = null;
        if (condition != null && condition.getFilterRow() != null) {
            for (FilterCondition.FilterRow row : condition.getFilterRow()) {
                Object value = row.getValue() instanceof Collection
                    ? new ArrayList<>((Collection<?>) row.getValue()) : row.getValue();
                QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), value);
                Filters.check(entityType, new QFilter[] {f});
                String logic = row.getLogic() == null ? "and" : row.getLogic().trim().toLowerCase();
                if (built == null) {
                    built = f;
                } else if ("and".equals(logic)) {
                    built.and(f);
                } else if ("or".equals(logic)) {
                    built.or(f);
                } else {
                    throw new IllegalArgumentException("Unknown logic '" + row.getLogic() + "' in a filter on "
                        + entityType.getName());
                }
            }
        }
        qFilter = built;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
