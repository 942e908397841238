/* Stand-in for the platform's TypesContainer: creates objects from class names. */
package kd.bos.dataentity;

public final class TypesContainer {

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
            return (T) Class.forName(name, true, loader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + name + ": " + e, e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : TypesContainer.class.getClassLoader();
    }
}
