/*
 * Stand-in for the planning framework's key serializer factory: keys of a class become bytes of
 * their text form (UTF-8) and are read back into that class (String, Long or Integer).
 */
package kd.mpscmm.msplan.mservice.framework.mlcache.serializer.key;

import java.nio.charset.StandardCharsets;

import kd.mpscmm.msplan.business.framework.mlcache.Serializer;

public class KeySerializerFactory {

    private KeySerializerFactory() {
    }

    public static <T> Serializer<T> getSerializer(Class<T> keyClass) {
        if (keyClass != String.class && keyClass != Long.class && keyClass != Integer.class) {
            throw new IllegalArgumentException("No key serializer for " + keyClass.getName());
        }
        return new Serializer<T>() {
            @Override
            public byte[] serialize(T value) {
                return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public T deserialize(byte[] bytes) {
                String text = new String(bytes, StandardCharsets.UTF_8);
                Object key = keyClass == Long.class ? Long.valueOf(text)
                        : keyClass == Integer.class ? (Object) Integer.valueOf(text) : text;
                return keyClass.cast(key);
            }
        };
    }
}
