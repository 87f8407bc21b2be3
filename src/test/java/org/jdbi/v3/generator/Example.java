/*
 * Walks through each kind of DAO call on one named in-memory H2 database. DB_CLOSE_DELAY=-1 keeps
 * the database alive after each handle closes, so rows inserted in one block are still there in
 * later ones. Every withExtension or useExtension block runs on a handle of its own.
 */
package org.jdbi.v3.generator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.Something;

/**
 * Runs each job of the generated DAOs once, on H2 in memory, and prints what it gives.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Jdbi jdbi = Jdbi.create("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");

        jdbi.withExtension(NonpublicSubclassTest.AbstractClassDao.class, dao -> {
            dao.insert(1, "first");
            dao.insert(2, "second");
            System.out.println("Rows, list(): " + rows(dao.list()) + ", list0(2): " + rows(dao.list0(2)));
            // Written to the registry the Jdbi shares, so the flag stays set for every later
            // handle of this Jdbi.
            dao.getHandle().getConfig(NonpublicSubclassTest.GeneratorConfig.class).enabled = true;
            dao.assertConfigurer(config -> config.enabled);
            System.out.println("Configuration, checkConfigurer(enabled): " + dao.checkConfigurer(config -> config.enabled));
            System.out.println("Handle, withHandle gets the open handle: "
                    + dao.withHandle(handle -> handle == dao.getHandle() && !handle.getConnection().isClosed()));
            // withExtension needs a result; null stands for none.
            return null;
        });
        // defaultMethod runs its interface body and prints 42.
        System.out.println("Default method, defaultMethod(): "
                + jdbi.withExtension(NonpublicSubclassTest.InterfaceDao.class, NonpublicSubclassTest.InterfaceDao::defaultMethod));
        jdbi.useExtension(ArrayBindingTest.BazDao.class, dao -> {
            dao.insert(new ArrayBindingTest.Baz(new Integer[] { 1, 2, 3 }));
            dao.insert(new ArrayBindingTest.Baz(new Integer[] { 4, 5 }));
            System.out.println("Arrays, list(): " + arrays(dao.list()));
        });

        // Rows 1 and 2 are already stored, so list() here prints 1:first, 2:second, 3:third.
        AbstractClassDaoImpl.OnDemand something = new AbstractClassDaoImpl.OnDemand(jdbi);
        something.insert(3, "third");
        BazDaoImpl.OnDemand baz = new BazDaoImpl.OnDemand(jdbi);
        baz.insert(new ArrayBindingTest.Baz(new Integer[] { 6 }));
        System.out.println("On demand: " + rows(something.list()) + ", " + arrays(baz.list())
                + ", defaultMethod(): " + new InterfaceDaoImpl.OnDemand(jdbi).defaultMethod());
    }

    /**
     * Formats each row as id:name, for example 2:second.
     */
    private static List<String> rows(List<Something> rows) {
        return rows.stream().map(row -> row.getId() + ":" + row.getName()).collect(Collectors.toList());
    }

    private static List<String> arrays(List<ArrayBindingTest.Baz> rows) {
        return rows.stream().map(row -> Arrays.toString(row.numbers)).collect(Collectors.toList());
    }
}
