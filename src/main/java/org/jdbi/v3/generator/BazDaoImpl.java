/*
 * Implements the BazDao interface as a SQL object whose insert, list, getHandle and withHandle
 * each pass their boxed arguments to their own invoker from ExtensionMetadata. The Method handles
 * are resolved once in static fields, and the constructor binds each one to this instance, the
 * HandleSupplier and the ConfigRegistry. OnDemand holds only a Jdbi and forwards each call to a
 * BazDao extension that it obtains for that call.
 */
package org.jdbi.v3.generator;

import java.lang.reflect.Method;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.extension.ExtensionMetadata;
import org.jdbi.v3.core.extension.HandleSupplier;
import org.jdbi.v3.core.internal.JdbiClassUtils;
import org.jdbi.v3.sqlobject.SqlObject;

public class BazDaoImpl implements ArrayBindingTest.BazDao, SqlObject {
    /**
     * The parameter array must match insert(Baz) exactly for the lookup to name that method.
     */
    private static final Method insertMethod = JdbiClassUtils.methodLookup(ArrayBindingTest.BazDao.class, "insert", new Class[] { ArrayBindingTest.Baz.class });
    private static final Method listMethod = JdbiClassUtils.methodLookup(ArrayBindingTest.BazDao.class, "list", new Class[0]);
    /**
     * Looked up on SqlObject, which declares getHandle and withHandle, not on BazDao.
     */
    private static final Method getHandleMethod = JdbiClassUtils.methodLookup(SqlObject.class, "getHandle", new Class[0]);
    private static final Method withHandleMethod = JdbiClassUtils.methodLookup(SqlObject.class, "withHandle", new Class[] { HandleCallback.class });

    private final ExtensionMetadata.ExtensionHandlerInvoker insertInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker listInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker getHandleInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker withHandleInvoker;

    /**
     * The invokers are final and assigned here only. Until each assignment runs its field is null,
     * so no DAO method may run on this during construction.
     */
    public BazDaoImpl(ExtensionMetadata extensionMetadata, HandleSupplier handleSupplier, ConfigRegistry config) {
        //noinspection ThisEscapedInObjectConstruction
        insertInvoker = extensionMetadata.createExtensionHandlerInvoker(this, insertMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        listInvoker = extensionMetadata.createExtensionHandlerInvoker(this, listMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        getHandleInvoker = extensionMetadata.createExtensionHandlerInvoker(this, getHandleMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        withHandleInvoker = extensionMetadata.createExtensionHandlerInvoker(this, withHandleMethod, handleSupplier, config);
    }

    @Override
    public void insert(ArrayBindingTest.Baz baz) {
        // The single Baz goes in a one-element array; invoke's result is ignored because insert is
        // void.
        insertInvoker.invoke(new Object[] { baz });
    }

    @Override
    public List<ArrayBindingTest.Baz> list() {
        // The cast from Object is unchecked: at runtime only List is checked, not that the
        // elements are Baz.
        return (List<ArrayBindingTest.Baz>) listInvoker.invoke(new Object[0]);
    }

    @Override
    public Handle getHandle() {
        return (Handle) getHandleInvoker.invoke(new Object[0]);
    }

    @Override
    public <R, X extends Exception> R withHandle(HandleCallback<R, X> fn) throws X {
        return (R) withHandleInvoker.invoke(new Object[] { fn });
    }

    /**
     * Keeps no handle between calls. Every method fetches a fresh extension through jdbi and casts
     * it to BazDaoImpl, which throws ClassCastException if jdbi returns another implementation.
     */
    public static class OnDemand implements ArrayBindingTest.BazDao, SqlObject {
        private final Jdbi jdbi;

        public OnDemand(Jdbi jdbi) {
            this.jdbi = jdbi;
        }

        @Override
        public void insert(ArrayBindingTest.Baz baz) {
            // useExtension is used because insert returns nothing; the other methods use
            // withExtension to return a value.
            jdbi.useExtension(ArrayBindingTest.BazDao.class, dao -> ((BazDaoImpl) dao).insert(baz));
        }

        @Override
        public List<ArrayBindingTest.Baz> list() {
            return jdbi.withExtension(ArrayBindingTest.BazDao.class, dao -> ((BazDaoImpl) dao).list());
        }

        @Override
        public Handle getHandle() {
            return jdbi.withExtension(ArrayBindingTest.BazDao.class, dao -> ((BazDaoImpl) dao).getHandle());
        }

        @Override
        public <R, X extends Exception> R withHandle(HandleCallback<R, X> fn) throws X {
            return jdbi.withExtension(ArrayBindingTest.BazDao.class, dao -> ((BazDaoImpl) dao).withHandle(fn));
        }
    }
}
