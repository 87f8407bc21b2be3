package org.jdbi.v3.generator;

import java.util.List;

import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * The DAO type that BazDaoImpl implements: its SQL binds an array from a field of its argument.
 */
class ArrayBindingTest {
    interface BazDao {
        @SqlUpdate("insert into baz (numbers) values (:numbers)")
        void insert(Baz baz);

        /**
         * Each row maps by position to Baz(Integer[]).
         */
        @SqlQuery("select numbers from baz")
        List<Baz> list();
    }

    public static class Baz {
        /**
         * Must stay public: value() binds :numbers through getField, which sees public fields
         * only.
         */
        public final Integer[] numbers;

        public Baz(Integer[] numbers) {
            this.numbers = numbers;
        }
    }
}
