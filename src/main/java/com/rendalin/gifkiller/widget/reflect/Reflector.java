/*
 * Static helpers that read or write a field, or call a method, declared on the given class by
 * name, after making it accessible. The getDeclared lookups see only that class's own members, not
 * inherited ones. Any exception is swallowed, so a null result can mean a failure or a real null,
 * and a failed write is silent.
 */
package com.rendalin.gifkiller.widget.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflector {

    private static final String CLASS_NAME = "com.rendalin.gifkiller.widget.a.a";

    public static Object getFieldValue(Class<?> clz, String field, Object obj) {
        try {
            Field f = clz.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(obj);

        } catch (Exception ex) {
            return null;
        }
    }

    public static void setFieldValue(Class<?> clz, String field, Object obj, Object value) {
        try {
            Field f = clz.getDeclaredField(field);
            f.setAccessible(true);
            f.set(obj, value);

        } catch (Exception ex) {

        }
    }

    public static Object invokeMethod(Class<?> clz, String name, Class<?>[] parameters, Object obj, Object... args) {
        try {
            Method method = clz.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (Exception ex) {
            return null;
        }
    }
}
