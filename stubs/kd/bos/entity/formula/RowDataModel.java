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
    private DynamicObject rowContext;

    /** Fields are read from the row itself, so the type is not kept. */
    public RowDataModel(String entityNumber, MainEntityType entityType) {
        this.entityNumber = entityNumber;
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
}
