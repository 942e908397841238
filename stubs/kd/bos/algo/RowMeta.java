/*
 * Stand-in for the platform's row metadata: the field names and types of a data set (names
 * match case-insensitively).
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final String[] fieldNames;
    private final DataType[] dataTypes;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        if (fieldNames.length != dataTypes.length) {
            throw new IllegalArgumentException("field names and data types differ in number");
        }
        this.fieldNames = fieldNames.clone();
        this.dataTypes = dataTypes.clone();
        for (int i = 0; i < fieldNames.length; i++) {
            index.putIfAbsent(fieldNames[i].toLowerCase(), i);
        }
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public DataType[] getDataTypes() {
        return dataTypes.clone();
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public String getFieldName(int i) {
        return fieldNames[i];
    }

    /** The name the column goes by: a selected "x as y" column is named y. */
    public String getFieldAlias(int i) {
        return getFieldName(i);
    }

    /** The field's position; an unknown field is an error. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The field's position; -1 for an unknown field unless failOnMissing. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer i = name == null ? null : index.get(name.toLowerCase());
        if (i == null) {
            if (failOnMissing) {
                throw new IllegalArgumentException("field not found: " + name);
            }
            return -1;
        }
        return i;
    }
}
