/*
 * Pairs one JDBC connection with the Jdbi's configuration registry. getConfig reads that shared
 * registry, and closing the handle closes the connection, which the try-with-resources in
 * Jdbi.withExtension does.
 */
package org.jdbi.v3.core;

import java.sql.Connection;
import java.sql.SQLException;

import org.jdbi.v3.core.config.ConfigRegistry;

/**
 * One connection, with the configuration of the Jdbi that opened it.
 */
public class Handle implements AutoCloseable {
    private final Connection connection;
    private final ConfigRegistry config;

    /**
     * Package-private, so only code in this package opens handles.
     */
    Handle(Connection connection, ConfigRegistry config) {
        this.connection = connection;
        this.config = config;
    }

    public Connection getConnection() {
        return connection;
    }

    public <C> C getConfig(Class<C> configClass) {
        return config.get(configClass);
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
