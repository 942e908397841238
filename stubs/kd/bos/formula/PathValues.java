/* Part of the formula engine stand-in: reads dotted names through maps and entities. */
package kd.bos.formula;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class PathValues {

    private PathValues() {
    }

    /** The value of name in params (full name first, then segment by segment); unknown is an error. */
    public static Object resolve(Map<String, ?> params, String name) {
        if (params.containsKey(name)) {
            return params.get(name);
        }
        String[] segs = name.split("\\.");
        if (segs.length < 2 || !params.containsKey(segs[0])) {
            throw new IllegalArgumentException("unknown name: " + name);
        }
        return walk(params.get(segs[0]), segs, 1, name);
    }

    /** Follows segs[from..] from value: a Map by key, an entity by property; null stays null. */
    public static Object walk(Object value, String[] segs, int from, String name) {
        for (int i = from; i < segs.length && value != null; i++) {
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(segs[i]);
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get(segs[i]);
            } else {
                throw new IllegalArgumentException("cannot read '" + segs[i] + "' of " + name);
            }
        }
        return value;
    }
}
