package org.jdbi.v3.core;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.function.Consumer;

import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.extension.ExtensionCallback;
import org.jdbi.v3.core.extension.ExtensionMetadata;
import org.jdbi.v3.core.extension.HandleSupplier;

/**
 * The way in: a database by its JDBC URL, whose extensions each run on a handle of their own.
 */
public class Jdbi {
    private final String jdbcUrl;
    /**
     * One registry per Jdbi, passed to every handle, so config set through one handle is seen by
     * all.
     */
    private final ConfigRegistry config = new ConfigRegistry();

    private Jdbi(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public static Jdbi create(String jdbcUrl) {
        return new Jdbi(jdbcUrl);
    }

    /**
     * Opens a handle, builds the generated class for type on it, runs the callback and closes the
     * handle. SQL errors come out unchanged, though they are checked and X may not name them.
     */
    @SuppressWarnings("unchecked")
    public <R, E, X extends Exception> R withExtension(Class<E> type, ExtensionCallback<R, E, X> callback) throws X {
        // The handle closes when the callback returns or throws, so a handle returned from the
        // callback is already closed.
        try (Handle handle = new Handle(DriverManager.getConnection(jdbcUrl), config)) {
            return callback.withExtension(create(type, handle));
        } catch (SQLException e) {
            // The cast to X is erased and checks nothing, so the driver's SQLException leaves as
            // it is.
            throw (X) e;
        }
    }

    public <E> void useExtension(Class<E> type, Consumer<E> callback) {
        withExtension(type, extension -> {
            callback.accept(extension);
            return null;
        });
    }

    /** The generated class is type's simple name + "Impl", in type's package. */
    private <E> E create(Class<E> type, Handle handle) {
        // For a nested type getSimpleName drops the outer class:
        // NonpublicSubclassTest.AbstractClassDao gives the top-level
        // org.jdbi.v3.generator.AbstractClassDaoImpl.
        String name = type.getPackageName() + "." + type.getSimpleName() + "Impl";
        HandleSupplier handleSupplier = () -> handle;
        try {
            // Needs a public constructor taking (ExtensionMetadata, HandleSupplier,
            // ConfigRegistry). Errors thrown while initialising the class are not caught here.
            return type.cast(Class.forName(name, true, type.getClassLoader())
                    .getConstructor(ExtensionMetadata.class, HandleSupplier.class, ConfigRegistry.class)
                    .newInstance(new ExtensionMetadata(), handleSupplier, config));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + name + " for " + type.getName(), e);
        }
    }
}
