/* Stand-in for the platform's TypesContainer: creates objects from class names, caching the classes. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TypesContainer {

    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    /** A new instance of the named class, made with its no-argument constructor. */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        if (className == null || className.trim().isEmpty()) {
            throw new IllegalArgumentException("No class name given");
        }
        String name = className.trim();
        try {
            Class<?> cls = TYPES.get(name);
            if (cls == null) {
                cls = Class.forName(name, true, loader());
                TYPES.put(name, cls);
            }
            return (T) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + name + ": " + e, e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : TypesContainer.class.getClassLoader();
    }
}
