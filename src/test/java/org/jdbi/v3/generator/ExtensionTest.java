/*
 * Checks how extensions use handles and configuration. Configuration set through one handle is
 * seen by the next, and a handle stays open inside its block and is closed after. Checked
 * exceptions pass out unchanged, on-demand calls get fresh handles, and a type without a generated
 * class fails with a message naming it.
 */
package org.jdbi.v3.generator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtensionTest {
    /**
     * A random name gives each test its own empty database, since JUnit makes a new instance per
     * test method.
     */
    private final Jdbi jdbi = Jdbi.create("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");

    @Test
    void configurationIsSharedByTheHandlesOfOneJdbi() {
        jdbi.useExtension(NonpublicSubclassTest.AbstractClassDao.class,
                dao -> dao.getHandle().getConfig(NonpublicSubclassTest.GeneratorConfig.class).enabled = true);
        jdbi.useExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> {
            assertTrue(dao.checkConfigurer(config -> config.enabled));
            assertFalse(dao.checkConfigurer(config -> !config.enabled));
            dao.assertConfigurer(config -> config.enabled);
            assertThrows(AssertionError.class, () -> dao.assertConfigurer(config -> !config.enabled));
        });
    }

    @Test
    void handleIsOpenInsideTheExtensionAndClosedAfter() throws SQLException {
        Handle handle = jdbi.withExtension(NonpublicSubclassTest.InterfaceDao.class, dao -> {
            assertFalse(dao.getHandle().getConnection().isClosed());
            assertSame(dao.getHandle(), dao.withHandle(h -> h));
            IOException thrown = new IOException("from the callback");
            // The same IOException instance comes out of withHandle, unwrapped, because the
            // invoker rethrows whatever the callback throws.
            assertSame(thrown, assertThrows(IOException.class, () -> dao.withHandle(h -> {
                throw thrown;
            })));
            return dao.getHandle();
        });
        // The handle is returned only to check, after withExtension, that its connection was
        // closed.
        assertTrue(handle.getConnection().isClosed());
    }

    @Test
    void defaultMethodRunsItsInterfaceBody() {
        assertEquals(42, jdbi.withExtension(NonpublicSubclassTest.InterfaceDao.class, NonpublicSubclassTest.InterfaceDao::defaultMethod));
    }

    @Test
    void onDemandRunsEachCallOnAHandleOfItsOwn() throws SQLException {
        InterfaceDaoImpl.OnDemand dao = new InterfaceDaoImpl.OnDemand(jdbi);
        assertEquals(42, dao.defaultMethod());
        Handle first = dao.getHandle();
        // The second call gets another handle, and by then the first one's connection is closed.
        assertNotSame(first, dao.withHandle(h -> h));
        assertTrue(first.getConnection().isClosed());
    }

    @Test
    void typeWithoutGeneratedClassIsNamed() {
        // The test expects no SqlObjectImpl to be found, so create throws with a message naming
        // SqlObject.
        Exception e = assertThrows(IllegalArgumentException.class, () -> jdbi.useExtension(SqlObject.class, dao -> { }));
        assertTrue(e.getMessage().contains(SqlObject.class.getName()), e.getMessage());
    }
}
