package org.jdbi.v3.core.extension;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * Gives the generated classes the invoker that runs each of their methods.
 */
public class ExtensionMetadata {
    /**
     * One invoker per method. Every statement it runs uses the handle this supplier gives.
     */
    public ExtensionHandlerInvoker createExtensionHandlerInvoker(Object target, Method method, HandleSupplier handleSupplier, ConfigRegistry config) {
        return new ExtensionHandlerInvoker(method, handleSupplier);
    }

    /**
     * Runs one method of an extension. Whatever is thrown, checked or not, comes out unchanged.
     */
    public static class ExtensionHandlerInvoker {
        private static final Pattern NAMED_VALUE = Pattern.compile(":(\\w+)");

        private final Method method;
        private final HandleSupplier handleSupplier;

        ExtensionHandlerInvoker(Method method, HandleSupplier handleSupplier) {
            this.method = method;
            this.handleSupplier = handleSupplier;
        }

        /** Runs a method that has no body of its own. */
        public Object invoke(Object... args) {
            try {
                // getHandle returns the supplier's handle. Any other SqlObject method is
                // withHandle, whose callback is args[0].
                if (method.getDeclaringClass() == SqlObject.class) {
                    return method.getName().equals("getHandle")
                            ? handleSupplier.getHandle()
                            : ((HandleCallback<?, ?>) args[0]).withHandle(handleSupplier.getHandle());
                }
                if (method.isAnnotationPresent(SqlUpdate.class)) {
                    return run(method.getAnnotation(SqlUpdate.class).value(), args, false);
                }
                if (method.isAnnotationPresent(SqlQuery.class)) {
                    return run(method.getAnnotation(SqlQuery.class).value(), args, true);
                }
                throw new UnsupportedOperationException("No handler for " + method);
            } catch (Exception e) {
                // Checked exceptions, such as SQLException or a callback's IOException, leave
                // unwrapped.
                throw rethrow(e);
            }
        }

        /** Each :name in the SQL becomes a JDBC parameter; gives the update count or the rows. */
        private Object run(String sql, Object[] args, boolean query) throws Exception {
            try (PreparedStatement statement = handleSupplier.getHandle().getConnection()
                    .prepareStatement(NAMED_VALUE.matcher(sql).replaceAll("?"))) {
                // This second pass finds names in the same order replaceAll replaced them. So
                // "values (:id, :name)" becomes "values (?, ?)", with 1 bound from id and 2 from
                // name. A repeated name binds again.
                Matcher names = NAMED_VALUE.matcher(sql);
                for (int i = 1; names.find(); i++) {
                    statement.setObject(i, value(names.group(1), args));
                }
                if (!query) {
                    return statement.executeUpdate();
                }
                try (ResultSet rows = statement.executeQuery()) {
                    return map(rows);
                }
            }
        }

        /** The method's parameter of that name, else the public field of that name of an argument. */
        private Object value(String name, Object[] args) throws IllegalAccessException {
            // Parameter names match only if the class was compiled with -parameters. Otherwise
            // they read arg0, arg1, and binding falls through to fields.
            Parameter[] parameters = method.getParameters();
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].getName().equals(name)) {
                    return args[i];
                }
            }
            // The first argument with a public field of that name wins, e.g. :numbers comes from
            // Baz.numbers.
            for (Object arg : args) {
                try {
                    return arg.getClass().getField(name).get(arg);
                } catch (NoSuchFieldException e) {
                    // the next argument may have it
                }
            }
            throw new IllegalArgumentException("No value for :" + name + " in " + method);
        }

        /**
         * Each row becomes the list's element type, through its public constructor that takes as
         * many parameters as the row has columns.
         */
        private List<Object> map(ResultSet rows) throws Exception {
            // The return type must be a parameterized List: List<Something> gives Something.
            Class<?> rowType = (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
            int columns = rows.getMetaData().getColumnCount();
            // Takes the first public constructor with a matching count. getConstructors has no
            // fixed order, so keep only one constructor of that count.
            Constructor<?> constructor = Arrays.stream(rowType.getConstructors())
                    .filter(candidate -> candidate.getParameterCount() == columns)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(rowType.getName() + " has no public constructor for " + columns + " columns"));
            Class<?>[] types = constructor.getParameterTypes();
            // For example, Something(int, String) reads Integer, String.
            for (int i = 0; i < columns; i++) {
                // wrap() boxes a primitive parameter type, as getObject needs
                types[i] = MethodType.methodType(types[i]).wrap().returnType();
            }
            List<Object> result = new ArrayList<>();
            while (rows.next()) {
                Object[] values = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    // Column i+1 fills parameter i.
                    values[i] = rows.getObject(i + 1, types[i]);
                }
                result.add(constructor.newInstance(values));
            }
            return result;
        }

        /** Runs a method's own body. */
        public <T> T call(Callable<T> body) {
            try {
                return body.call();
            } catch (Exception e) {
                throw rethrow(e);
            }
        }

        /**
         * A Runnable throws no checked exception, so nothing is caught.
         */
        public void call(Runnable body) {
            body.run();
        }

        /**
         * The cast to X is erased and checks nothing, so e is thrown unchanged. The return type
         * lets callers write "throw rethrow(e)".
         */
        @SuppressWarnings("unchecked")
        private static <X extends Exception> RuntimeException rethrow(Exception e) throws X {
            throw (X) e;
        }
    }
}
