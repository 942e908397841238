/*
 * Stand-in for the planning framework's key serializer factory: text keys become their UTF-8
 * bytes and are read back as text.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache.serializer.key;

import java.nio.charset.StandardCharsets;

import kd.mpscmm.msplan.business.framework.mlcache.Serializer;

public class KeySerializerFactory {

    private KeySerializerFactory() {
    }

    public static <T> Serializer<T> getSerializer(Class<T> keyClass) {
        if (keyClass != String.class) {
            throw new IllegalArgumentException("No key serializer for " + keyClass.getName());
        }
        return new Serializer<T>() {
            @Override
            public byte[] serialize(T value) {
                return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public T deserialize(byte[] bytes) {
                return keyClass.cast(new String(bytes, StandardCharsets.UTF_8));
            }
        };
    }
}
