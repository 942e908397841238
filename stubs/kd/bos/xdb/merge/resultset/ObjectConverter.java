/* Stand-in for the platform's ObjectConverter: converts a value to a given Java type (numbers, text, dates, booleans). */
package kd.bos.xdb.merge.resultset;

import kd.bos.orm.impl.Values;

public class ObjectConverter {

    public static Object convert(Object value, Class<?> cls) {
        return Values.convert(value, cls);
    }
}
