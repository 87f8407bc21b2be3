package org.jdbi.v3.core.extension;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.sqlobject.SqlObject;

/**
 * Gives the generated classes the invoker that runs each of their methods.
 */
public class ExtensionMetadata {
    public ExtensionHandlerInvoker createExtensionHandlerInvoker(Object target, Method method, HandleSupplier handleSupplier, ConfigRegistry config) {
        return new ExtensionHandlerInvoker(method, handleSupplier);
    }

    /**
     * Runs one method of an extension. Whatever is thrown, checked or not, comes out unchanged.
     */
    public static class ExtensionHandlerInvoker {
        private final Method method;
        private final HandleSupplier handleSupplier;

        ExtensionHandlerInvoker(Method method, HandleSupplier handleSupplier) {
            this.method = method;
            this.handleSupplier = handleSupplier;
        }

        /** Runs a method that has no body of its own. */
        public Object invoke(Object... args) {
            try {
                if (method.getDeclaringClass() == SqlObject.class) {
                    return method.getName().equals("getHandle")
                            ? handleSupplier.getHandle()
                            : ((HandleCallback<?, ?>) args[0]).withHandle(handleSupplier.getHandle());
                }
                throw new UnsupportedOperationException("No handler for " + method);
            } catch (Exception e) {
                throw rethrow(e);
            }
        }

        /** Runs a method's own body. */
        public <T> T call(Callable<T> body) {
            try {
                return body.call();
            } catch (Exception e) {
                throw rethrow(e);
            }
        }

        public void call(Runnable body) {
            body.run();
        }

        @SuppressWarnings("unchecked")
        private static <X extends Exception> RuntimeException rethrow(Exception e) throws X {
            throw (X) e;
        }
    }
}
