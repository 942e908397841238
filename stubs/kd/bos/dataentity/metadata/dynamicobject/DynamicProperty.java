/*
 * Stand-in for the platform's DynamicProperty: a property of a DynamicObjectType. Simple properties
 * hold a value of getPropertyType() (String, Integer, Long, BigDecimal, Boolean, Date); subclasses
 * hold references (DynamicComplexProperty) and collections (DynamicCollectionProperty).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String alias;
    private final Class<?> propertyType;
    private DynamicObjectType parent;
    private int ordinal = -1;

    /**
     * @param name property name (field key)
     * @param alias column name in the owning type's table (null when it has none)
     * @param propertyType Java type of the value
     */
    public DynamicProperty(String name, String alias, Class<?> propertyType) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public String getTableGroup() {
        return null;
    }

    /** The type this property belongs to. */
    public DynamicObjectType getParent() {
        return parent;
    }

    /** Position in the owning type's property list. */
    public int getOrdinal() {
        return ordinal;
    }

    void attach(DynamicObjectType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    /** Value of a new object: "" / 0 / 0L / BigDecimal.ZERO / false, else null. */
    public Object getDefaultValue() {
        if (propertyType == String.class) {
            return "";
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** Converts a value being set to this property's type; throws when it cannot. */
    public Object convertValue(Object value) {
        if (value == null || propertyType == null || propertyType.isInstance(value)) {
            return value;
        }
        try {
            if (propertyType == String.class) {
                return value.toString();
            } else if (propertyType == Integer.class) {
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text(value));
            } else if (propertyType == Long.class) {
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text(value));
            } else if (propertyType == BigDecimal.class) {
                return new BigDecimal(text(value));
            } else if (propertyType == Boolean.class) {
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                String s = text(value);
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            } else if (propertyType == Date.class) {
                // epoch millis, or date text such as "2024-01-31" / "2024-01-31 08:00:00"
                return TypeUtils.castToDate(value);
            }
        } catch (RuntimeException e) {
            // reported below
        }
        throw new IllegalArgumentException("Field " + name + " (" + propertyType.getSimpleName()
                + ") cannot take the value " + value + " (" + value.getClass().getName() + ")");
    }

    private static String text(Object value) {
        return value.toString().trim();
    }

    @Override
    public String toString() {
        return name;
    }
}
