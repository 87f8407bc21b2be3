package org.jdbi.v3.sqlobject.statement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The query that a DAO method runs, giving a List of its rows; each :name in it is bound from the arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SqlQuery {
    /**
     * The method must return List<RowType>; rows map to a constructor by column position.
     */
    String value();
}
