/*
 * Stand-in for the platform's service dispatcher: the class registered for "app/cloud/service"
 * in the classpath file dispatch-services.properties is created with its no-arg constructor and
 * the method of that name taking the arguments is called on it.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.ClassUtils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private static final String REGISTRY = "dispatch-services.properties";

    private static volatile Properties registry;

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName,
        Object... args) {
        String key = appId + "/" + cloudId + "/" + serviceName;
        String className = registry().getProperty(key);
        if (className == null || className.trim().isEmpty()) {
            throw new KDException(new ErrorCode("SERVICE_NOT_FOUND", "no service registered for %s in %s"), key,
                REGISTRY);
        }
        Object[] values = args == null ? new Object[0] : args;
        Object target;
        Method method;
        try {
            Class<?> c = Class.forName(className.trim());
            method = findMethod(c, methodName, values, key);
            target = c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("SERVICE_NOT_CREATED", "service %s (%s) cannot be created"), key,
                className);
        }
        try {
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new KDException(t, new ErrorCode("SERVICE_FAILED", "service %s.%s failed"), key, methodName);
        } catch (IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("SERVICE_FAILED", "service %s.%s failed"), key, methodName);
        }
    }

    /** The public method of that name whose parameters take the values; more than one is an error. */
    private static Method findMethod(Class<?> c, String name, Object[] values, String key) {
        List<Method> found = new ArrayList<>(1);
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && !Modifier.isStatic(m.getModifiers())
                && accepts(m.getParameterTypes(), values)) {
                found.add(m);
            }
        }
        if (found.size() == 1) {
            return found.get(0);
        }
        String what = found.isEmpty() ? "no method" : "more than one method";
        throw new KDException(new ErrorCode("SERVICE_METHOD_NOT_FOUND",
            "service %s has %s named %s taking %s arguments of these types"), key, what, name, values.length);
    }

    private static boolean accepts(Class<?>[] types, Object[] values) {
        if (types.length != values.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = ClassUtils.primitiveToWrapper(types[i]);
            if (values[i] == null ? types[i].isPrimitive() : !t.isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }

    private static Properties registry() {
        Properties p = registry;
        if (p == null) {
            p = new Properties();
            try {
                Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources(REGISTRY);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + REGISTRY, e);
            }
            registry = p;
        }
        return p;
    }
}
