/*
 * Implements the InterfaceDao interface as a SQL object by sending the default method and the
 * SqlObject methods through invokers built from ExtensionMetadata. The static Method handles are
 * resolved once per class, and each instance binds them in its constructor. OnDemand wraps a Jdbi
 * and forwards each call to an InterfaceDao extension that it obtains for that call.
 */
package org.jdbi.v3.generator;

import java.lang.reflect.Method;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.extension.ExtensionMetadata;
import org.jdbi.v3.core.extension.HandleSupplier;
import org.jdbi.v3.core.internal.JdbiClassUtils;
import org.jdbi.v3.sqlobject.SqlObject;

public class InterfaceDaoImpl implements NonpublicSubclassTest.InterfaceDao, SqlObject {
    /**
     * defaultMethod takes no parameters, so the empty Class array is what selects it.
     */
    private static final Method defaultMethodMethod = JdbiClassUtils.methodLookup(NonpublicSubclassTest.InterfaceDao.class, "defaultMethod", new Class[0]);
    private static final Method getHandleMethod = JdbiClassUtils.methodLookup(SqlObject.class, "getHandle", new Class[0]);
    private static final Method withHandleMethod = JdbiClassUtils.methodLookup(SqlObject.class, "withHandle", new Class[] { HandleCallback.class });

    private final ExtensionMetadata.ExtensionHandlerInvoker defaultMethodInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker getHandleInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker withHandleInvoker;

    /**
     * Each invoker is tied to this instance, supplier and registry; the fields are null until
     * assigned, so no method should run on this during construction.
     */
    public InterfaceDaoImpl(ExtensionMetadata extensionMetadata, HandleSupplier handleSupplier, ConfigRegistry config) {
        //noinspection ThisEscapedInObjectConstruction
        defaultMethodInvoker = extensionMetadata.createExtensionHandlerInvoker(this, defaultMethodMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        getHandleInvoker = extensionMetadata.createExtensionHandlerInvoker(this, getHandleMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        withHandleInvoker = extensionMetadata.createExtensionHandlerInvoker(this, withHandleMethod, handleSupplier, config);
    }

    @Override
    public int defaultMethod() {
        // The qualified InterfaceDao.super form is needed to reach an interface's default body
        // from an implementing class. call receives that body as a callback, and its int result is
        // unboxed on return.
        return defaultMethodInvoker.call(() -> NonpublicSubclassTest.InterfaceDao.super.defaultMethod());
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
     * Holds only a Jdbi. Each method casts the extension jdbi returns to InterfaceDaoImpl, so any
     * other implementation fails with ClassCastException.
     */
    public static class OnDemand implements NonpublicSubclassTest.InterfaceDao, SqlObject {
        private final Jdbi jdbi;

        public OnDemand(Jdbi jdbi) {
            this.jdbi = jdbi;
        }

        @Override
        public int defaultMethod() {
            return jdbi.withExtension(NonpublicSubclassTest.InterfaceDao.class, dao -> ((InterfaceDaoImpl) dao).defaultMethod());
        }

        @Override
        public Handle getHandle() {
            return jdbi.withExtension(NonpublicSubclassTest.InterfaceDao.class, dao -> ((InterfaceDaoImpl) dao).getHandle());
        }

        @Override
        public <R, X extends Exception> R withHandle(HandleCallback<R, X> fn) throws X {
            return jdbi.withExtension(NonpublicSubclassTest.InterfaceDao.class, dao -> ((InterfaceDaoImpl) dao).withHandle(fn));
        }
    }
}
