/*
 * Reads and writes bean properties by name through reflection, building accessor names as "get" or
 * "set" plus the capitalized property name and invoking them. Lookups use getDeclaredMethod, so
 * only methods declared on the object's own class are found, not inherited ones. The setter must
 * take a single String, and the getter no arguments. Failures are printed and swallowed:
 * getProperties then returns null and setProperties does nothing.
 */
package cn.i.newrain.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

    private static final String GET = "get";
    private static final String SET = "set";

    public static Object getProperties(Object object, String properties) {
        Object result = null;
        Class<?> clazz = object.getClass();
        try {
            String method = getMethod(GET, properties);
            // Reflection does not call setAccessible here, so a non-public accessor fails with
            // IllegalAccessException, and that failure is swallowed too.
            Method declaredMethod = clazz.getDeclaredMethod(method);
            result = declaredMethod.invoke(object);

        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void setProperties(Object object, String properties, String value) {
        Class<?> clazz = object.getClass();
        try {
            String method = getMethod(SET, properties);
            Method declaredMethod = clazz.getDeclaredMethod(method, String.class);
            declaredMethod.invoke(object, value);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Capitalises the first letter and keeps the rest, e.g. "userName" becomes "getUserName"; an
     * empty name throws.
     */
    private static String getMethod(String setOrGet, String properties) {
        String name = Character.toString(properties.charAt(0)).toUpperCase()+
                properties.substring(1);
        return setOrGet+name;
    }

}
