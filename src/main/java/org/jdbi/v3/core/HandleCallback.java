/*
 * A function run with an open handle, which may throw X.
 */
package org.jdbi.v3.core;

@FunctionalInterface
public interface HandleCallback<R, X extends Exception> {
    R withHandle(Handle handle) throws X;
}
