package org.jdbi.v3.core.internal;

import java.lang.reflect.Method;

public class JdbiClassUtils {
    /** The method that type declares; a missing one fails the caller's class initialisation. */
    public static Method methodLookup(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("No method " + name + " in " + type.getName(), e);
        }
    }
}
