/*
 * Lets an extension reach its handle directly or run a callback with it.
 */
package org.jdbi.v3.sqlobject;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.HandleCallback;

public interface SqlObject {
    Handle getHandle();

    <R, X extends Exception> R withHandle(HandleCallback<R, X> callback) throws X;
}
