/*
 * Declares package-private DAO types for generated classes to implement. One is an abstract class
 * whose abstract methods carry SQL and whose concrete methods reach configuration through
 * getHandle. The other is an interface that adds only a default method. GeneratorConfig is looked
 * up through the handle, so every handle of one Jdbi sees the same instance.
 */
package org.jdbi.v3.generator;

import java.util.List;
import java.util.function.Predicate;

import org.jdbi.v3.core.Something;
import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * The package-private DAO types that AbstractClassDaoImpl and InterfaceDaoImpl implement.
 */
class NonpublicSubclassTest {
    abstract static class AbstractClassDao implements SqlObject {
        @SqlUpdate("insert into something (id, name) values (:id, :name)")
        abstract void insert(int id, String name);

        @SqlQuery("select id, name from something order by id")
        abstract List<Something> list0();

        /**
         * The :id here binds by parameter name, which reflection sees only when parameter names
         * are compiled in.
         */
        @SqlQuery("select id, name from something where id = :id")
        abstract List<Something> list0(int id);

        public List<Something> list() {
            return list0();
        }

        public boolean checkConfigurer(Predicate<GeneratorConfig> test) {
            return test.test(getHandle().getConfig(GeneratorConfig.class));
        }

        public void assertConfigurer(Predicate<GeneratorConfig> test) {
            if (!checkConfigurer(test)) {
                throw new AssertionError("GeneratorConfig fails the test");
            }
        }
    }

    interface InterfaceDao extends SqlObject {
        default int defaultMethod() {
            return 42;
        }
    }

    public static class GeneratorConfig {
        public boolean enabled;
    }
}
