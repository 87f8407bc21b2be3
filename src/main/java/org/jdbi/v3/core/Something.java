/*
 * Immutable row of table something, built by the row mapper through its two-argument constructor.
 */
package org.jdbi.v3.core;

/**
 * A row of table something.
 */
public class Something {
    private final int id;
    private final String name;

    public Something(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
