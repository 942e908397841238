/*
 * Stand-in for the planning framework's value serializer factory: values are written as JSON with
 * their class name (fastjson) and read back into that class.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache.serializer.value;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import kd.mpscmm.msplan.business.framework.mlcache.Serializer;

public class ValueSerializerFactory {

    private ValueSerializerFactory() {
    }

    /** A serializer of any value; callers cast it to the value type they keep. */
    public static Serializer<?> getSerializer() {
        return new Serializer<Object>() {
            @Override
            public byte[] serialize(Object value) {
                JSONObject holder = new JSONObject();
                holder.put("c", value == null ? null : value.getClass().getName());
                holder.put("v", value);
                return holder.toJSONString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Object deserialize(byte[] bytes) {
                JSONObject holder = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
                String className = holder.getString("c");
                if (className == null) {
                    return null;
                }
                try {
                    return holder.getObject("v", Class.forName(className));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Cached value of unknown class " + className, e);
                }
            }
        };
    }
}
