/*
 * Turns a Serializable object graph (a ReplaceStruct with its materials and rows) into a string
 * that can sit in a row value or a cache entry, and back. It uses the planning engine's
 * DataTranslator: Java serialization, Base64 text; failures are raised as KDBizException.
 */
package kd.mmc.mps.common.util;

import kd.mmc.mps.mservice.planengine.integrate.DataTranslator;

public class SerializableUtils {

    private static final DataTranslator TRANSLATOR = new DataTranslator();

    private SerializableUtils() {
    }

    public static String toSerializedString(Object obj) {
        return TRANSLATOR.serialize(obj);
    }

    public static <T> T fromSerializedString(String data, Class<T> clazz) {
        return TRANSLATOR.deserialize(data, clazz);
    }
}
