/*
 * Supplies the handle that an extension's statements and callbacks run on.
 */
package org.jdbi.v3.core.extension;

import org.jdbi.v3.core.Handle;

@FunctionalInterface
public interface HandleSupplier {
    Handle getHandle();
}
