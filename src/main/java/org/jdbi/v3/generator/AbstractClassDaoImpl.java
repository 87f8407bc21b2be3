/*
 * Implements an abstract DAO class as a SQL object by sending each overridden method through its
 * own invoker from ExtensionMetadata. The reflective Method handles are resolved once per class in
 * static fields. The constructor pairs each Method with this instance, the HandleSupplier and the
 * ConfigRegistry to build an invoker. Some methods pass boxed arguments to invoke, while
 * checkConfigurer, assertConfigurer and list hand their inherited super body to call as a
 * callback. The nested OnDemand variant holds only a Jdbi and, on each call, asks it for a DAO
 * instance and delegates to that.
 */
package org.jdbi.v3.generator;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Predicate;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.Something;
import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.extension.ExtensionMetadata;
import org.jdbi.v3.core.extension.HandleSupplier;
import org.jdbi.v3.core.internal.JdbiClassUtils;
import org.jdbi.v3.sqlobject.SqlObject;

public class AbstractClassDaoImpl extends NonpublicSubclassTest.AbstractClassDao implements SqlObject {
    /**
     * The lookup matches the exact parameter list: Integer.TYPE is the primitive int of
     * insert(int, String), so Integer.class would name a different signature.
     */
    private static final Method insertMethod = JdbiClassUtils.methodLookup(NonpublicSubclassTest.AbstractClassDao.class, "insert", new Class[] { Integer.TYPE, String.class });
    private static final Method checkConfigurerMethod = JdbiClassUtils.methodLookup(NonpublicSubclassTest.AbstractClassDao.class, "checkConfigurer", new Class[] { Predicate.class });
    private static final Method assertConfigurerMethod = JdbiClassUtils.methodLookup(NonpublicSubclassTest.AbstractClassDao.class, "assertConfigurer", new Class[] { Predicate.class });
    private static final Method list0Method = JdbiClassUtils.methodLookup(NonpublicSubclassTest.AbstractClassDao.class, "list0", new Class[0]);
    /**
     * list0 is overloaded, and the parameter arrays are what separate them: the empty array above
     * selects the no-argument variant and this one-int array selects list0(int).
     */
    private static final Method list0WithIdMethod = JdbiClassUtils.methodLookup(NonpublicSubclassTest.AbstractClassDao.class, "list0", new Class[] { Integer.TYPE });
    private static final Method listMethod = JdbiClassUtils.methodLookup(NonpublicSubclassTest.AbstractClassDao.class, "list", new Class[0]);
    /**
     * getHandle and withHandle are looked up on SqlObject, which declares them, not on the DAO
     * class.
     */
    private static final Method getHandleMethod = JdbiClassUtils.methodLookup(SqlObject.class, "getHandle", new Class[0]);
    private static final Method withHandleMethod = JdbiClassUtils.methodLookup(SqlObject.class, "withHandle", new Class[] { HandleCallback.class });

    private final ExtensionMetadata.ExtensionHandlerInvoker insertInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker checkConfigurerInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker assertConfigurerInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker list0Invoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker list0WithIdInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker listInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker getHandleInvoker;
    private final ExtensionMetadata.ExtensionHandlerInvoker withHandleInvoker;

    /**
     * Each invoker is bound to this instance, the supplier and the registry passed here. A field
     * is null until its assignment runs, so none of the DAO methods may be called on this before
     * the constructor returns.
     */
    public AbstractClassDaoImpl(ExtensionMetadata extensionMetadata, HandleSupplier handleSupplier, ConfigRegistry config) {
        //noinspection ThisEscapedInObjectConstruction
        insertInvoker = extensionMetadata.createExtensionHandlerInvoker(this, insertMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        checkConfigurerInvoker = extensionMetadata.createExtensionHandlerInvoker(this, checkConfigurerMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        assertConfigurerInvoker = extensionMetadata.createExtensionHandlerInvoker(this, assertConfigurerMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        list0Invoker = extensionMetadata.createExtensionHandlerInvoker(this, list0Method, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        list0WithIdInvoker = extensionMetadata.createExtensionHandlerInvoker(this, list0WithIdMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        listInvoker = extensionMetadata.createExtensionHandlerInvoker(this, listMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        getHandleInvoker = extensionMetadata.createExtensionHandlerInvoker(this, getHandleMethod, handleSupplier, config);
        //noinspection ThisEscapedInObjectConstruction
        withHandleInvoker = extensionMetadata.createExtensionHandlerInvoker(this, withHandleMethod, handleSupplier, config);
    }

    @Override
    void insert(int id, String name) {
        // Arguments go into an Object array in declaration order, with the int boxed; whatever
        // invoke returns is dropped because insert is void.
        insertInvoker.invoke(new Object[] { Integer.valueOf(id), name });
    }

    @Override
    public boolean checkConfigurer(Predicate<NonpublicSubclassTest.GeneratorConfig> test) {
        // call gets a callback that runs the inherited checkConfigurer instead of an argument
        // array, and its typed result is returned without a cast.
        return checkConfigurerInvoker.call(() -> super.checkConfigurer(test));
    }

    @Override
    public void assertConfigurer(Predicate<NonpublicSubclassTest.GeneratorConfig> test) {
        assertConfigurerInvoker.call(() -> super.assertConfigurer(test));
    }

    @Override
    List<Something> list0() {
        // invoke returns Object. The cast is unchecked, so at runtime only that the value is a
        // List is checked, not its element type.
        return (List<Something>) list0Invoker.invoke(new Object[0]);
    }

    @Override
    List<Something> list0(int id) {
        return (List<Something>) list0WithIdInvoker.invoke(new Object[] { Integer.valueOf(id) });
    }

    @Override
    public List<Something> list() {
        return listInvoker.call(() -> super.list());
    }

    @Override
    public Handle getHandle() {
        return (Handle) getHandleInvoker.invoke(new Object[0]);
    }

    @Override
    public <R, X extends Exception> R withHandle(HandleCallback<R, X> fn) throws X {
        // The cast to R is erased, so a result of the wrong type only fails where the caller uses
        // it.
        return (R) withHandleInvoker.invoke(new Object[] { fn });
    }

    /**
     * Holds no DAO state of its own. Each method asks jdbi for an AbstractClassDao extension for
     * that single call and forwards to it.
     */
    public static class OnDemand extends NonpublicSubclassTest.AbstractClassDao implements SqlObject {
        private final Jdbi jdbi;

        public OnDemand(Jdbi jdbi) {
            this.jdbi = jdbi;
        }

        @Override
        void insert(int id, String name) {
            // useExtension serves the void methods and withExtension the ones returning a value.
            // The cast requires the extension jdbi returns to be an AbstractClassDaoImpl;
            // otherwise it throws ClassCastException.
            jdbi.useExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> ((AbstractClassDaoImpl) dao).insert(id, name));
        }

        @Override
        public boolean checkConfigurer(Predicate<NonpublicSubclassTest.GeneratorConfig> test) {
            return jdbi.withExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> ((AbstractClassDaoImpl) dao).checkConfigurer(test));
        }

        @Override
        public void assertConfigurer(Predicate<NonpublicSubclassTest.GeneratorConfig> test) {
            jdbi.useExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> ((AbstractClassDaoImpl) dao).assertConfigurer(test));
        }

        @Override
        List<Something> list0() {
            return jdbi.withExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> ((AbstractClassDaoImpl) dao).list0());
        }

        @Override
        List<Something> list0(int id) {
            return jdbi.withExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> ((AbstractClassDaoImpl) dao).list0(id));
        }

        @Override
        public List<Something> list() {
            return jdbi.withExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> ((AbstractClassDaoImpl) dao).list());
        }

        @Override
        public Handle getHandle() {
            return jdbi.withExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> ((AbstractClassDaoImpl) dao).getHandle());
        }

        @Override
        public <R, X extends Exception> R withHandle(HandleCallback<R, X> fn) throws X {
            // fn runs inside the callback given to withExtension, so it works against the handle
            // of that single extension call.
            return jdbi.withExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> ((AbstractClassDaoImpl) dao).withHandle(fn));
        }
    }
}
