/*
 * Checks SQL binding and row mapping against a fresh H2 database per test. Rows come back ordered
 * and filtered, and arrays bind from a public field and map back. On-demand DAOs share the
 * database across calls, and a failing statement throws the driver's SQLException.
 */
package org.jdbi.v3.generator;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.Something;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SqlStatementTest {
    private final Jdbi jdbi = Jdbi.create("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");

    private static List<String> rows(List<Something> rows) {
        return rows.stream().map(row -> row.getId() + ":" + row.getName()).collect(Collectors.toList());
    }

    @Test
    void rowsAreStoredAndReadBack() {
        jdbi.useExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> {
            // Inserted in reverse so the expected order 1, 2 comes from ORDER BY id, not insertion
            // order.
            dao.insert(2, "second");
            dao.insert(1, "first");
            assertEquals(List.of("1:first", "2:second"), rows(dao.list()));
            assertEquals(List.of("2:second"), rows(dao.list0(2)));
            // No row has id 3, so the result is an empty list.
            assertEquals(List.of(), rows(dao.list0(3)));
        });
    }

    @Test
    void arraysAreStoredAndReadBack() {
        // Baz is bound by its public field numbers, as insert has no parameter of that name, and
        // read back through Baz's one-argument constructor.
        List<ArrayBindingTest.Baz> read = jdbi.withExtension(ArrayBindingTest.BazDao.class, dao -> {
            dao.insert(new ArrayBindingTest.Baz(new Integer[] { 1, 2, 3 }));
            dao.insert(new ArrayBindingTest.Baz(new Integer[] { 4 }));
            return dao.list();
        });
        assertEquals(2, read.size());
        assertArrayEquals(new Integer[] { 1, 2, 3 }, read.get(0).numbers);
        assertArrayEquals(new Integer[] { 4 }, read.get(1).numbers);
    }

    @Test
    void onDemandCallsShareTheDatabase() {
        AbstractClassDaoImpl.OnDemand something = new AbstractClassDaoImpl.OnDemand(jdbi);
        something.insert(1, "first");
        assertEquals(List.of("1:first"), rows(something.list0()));
        BazDaoImpl.OnDemand baz = new BazDaoImpl.OnDemand(jdbi);
        baz.insert(new ArrayBindingTest.Baz(new Integer[] { 5, 6 }));
        assertArrayEquals(new Integer[] { 5, 6 }, baz.list().get(0).numbers);
    }

    @Test
    void sqlErrorComesOutAsTheDriversException() {
        jdbi.useExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> {
            dao.insert(1, "first");
            // Expects a second insert with id 1 to fail with SQLException itself, unwrapped,
            // though insert declares no checked exception.
            assertThrows(SQLException.class, () -> dao.insert(1, "again"));
        });
    }
}
