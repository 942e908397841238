/*
 * Stand-in for the platform's row data model: the entity a formula runs on, and the current row
 * (a loaded entity) its field names are read from.
 */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.formula.PathValues;

public class RowDataModel {

    private final String entityNumber;
    private final MainEntityType entityType;
    private DynamicObject rowContext;

    public RowDataModel(String entityNumber, MainEntityType entityType) {
        this.entityNumber = entityNumber;
        this.entityType = entityType;
    }

    public void setRowContext(DynamicObject row) {
        this.rowContext = row;
    }

    /** The current row's value of a field name, dotted through referenced entities ("material.number"). */
    public Object getValue(String name) {
        if (rowContext == null) {
            throw new IllegalStateException("no row set on the model of " + entityNumber);
        }
        return PathValues.walk(rowContext, name.split("\\."), 0, name);
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
