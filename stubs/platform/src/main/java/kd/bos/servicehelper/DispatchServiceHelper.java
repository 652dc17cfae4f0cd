// Stand-in for the hosting platform's class kd.bos.servicehelper.DispatchServiceHelper,
// written for this project (not the platform's code).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.KDException;

/**
 * Calls a biz service by name. The registry is read once, at first use, from every classpath
 * resource {@code META-INF/bizservices.properties}, lines
 * {@code appId.cloudId.serviceName=fully.qualified.ClassName}. Each class is created once (no-arg
 * constructor) when first called, and kept.
 */
public final class DispatchServiceHelper {

    private static final String REGISTRY = "META-INF/bizservices.properties";

    private static Map<String, String> classNames;
    private static final Map<String, Object> INSTANCES = new HashMap<String, Object>();

    private DispatchServiceHelper() {
    }

    /**
     * Calls the public method {@code methodName} of the service registered as
     * {@code appId.cloudId.serviceName}, with a method whose parameter count matches and whose
     * parameter types accept {@code args}. A RuntimeException or Error thrown by the method is
     * rethrown as is.
     *
     * @throws KDException when the service or a fitting method is not found
     */
    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName,
            Object... args) {
        Object[] callArgs = args == null ? new Object[0] : args;
        Object service = service(appId + "." + cloudId + "." + serviceName);
        Method method = findMethod(service.getClass(), methodName, callArgs);
        if (method == null) {
            throw new KDException("Biz service " + serviceName + " has no method " + methodName
                    + " taking " + callArgs.length + " argument(s)");
        }
        try {
            return method.invoke(service, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException("Biz service " + serviceName + "." + methodName + " failed: " + cause, cause);
        } catch (IllegalAccessException e) {
            throw new KDException("Cannot call biz service " + serviceName + "." + methodName, e);
        }
    }

    private static synchronized Object service(String fullName) {
        if (classNames == null) {
            classNames = readRegistry();
        }
        String className = classNames.get(fullName);
        if (className == null) {
            throw new KDException("Biz service not found: " + fullName);
        }
        Object instance = INSTANCES.get(className);
        if (instance == null) {
            try {
                instance = Class.forName(className, true, classLoader()).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException("Cannot create biz service " + fullName + " (" + className + ")", e);
            }
            INSTANCES.put(className, instance);
        }
        return instance;
    }

    /**
     * Only this stub reads this properties file; the platform's class finds biz services through
     * its own dispatch instead.
     */
    private static Map<String, String> readRegistry() {
        Map<String, String> names = new HashMap<String, String>();
        try {
            Enumeration<URL> urls = classLoader().getResources(REGISTRY);
            while (urls.hasMoreElements()) {
                Properties lines = new Properties();
                InputStream in = urls.nextElement().openStream();
                try {
                    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                    lines.load(reader);
                } finally {
                    in.close();
                }
                for (String key : lines.stringPropertyNames()) {
                    names.put(key.trim(), lines.getProperty(key).trim());
                }
            }
        } catch (IOException e) {
            throw new KDException("Cannot read " + REGISTRY, e);
        }
        return names;
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : DispatchServiceHelper.class.getClassLoader();
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(params[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
