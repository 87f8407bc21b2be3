package org.jdbi.v3.core.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance of each configuration class, shared by a Jdbi and all of its handles.
 */
public class ConfigRegistry {
    private final Map<Class<?>, Object> configs = new ConcurrentHashMap<>();

    /** The instance of configClass, made with its public no-argument constructor on first use. */
    public <C> C get(Class<C> configClass) {
        // computeIfAbsent keeps one instance per class even when first use is concurrent. If
        // construction throws, nothing is stored and the next call tries again.
        return configClass.cast(configs.computeIfAbsent(configClass, type -> {
            try {
                return type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + type.getName(), e);
            }
        }));
    }
}
