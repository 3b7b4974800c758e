/*
 * Exception that carries a message plus a collection of underlying errors; the multi-cause
 * constructor chains its first cause as the standard cause and keeps every cause in the error
 * collection.
 */
package com.eltetra.harp.client.tdsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Exception type thrown when a sync fails.
 */
public class SyncFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so the message-only constructor reports no errors rather than null.
     */
    private Collection<Throwable> errors = Collections.emptyList();

    public SyncFailedException(String msg) {
        super(msg);
    }

    public SyncFailedException(String msg, Throwable cause) {
        super(msg, cause);
        errors = Collections.singleton(cause);
    }

    public SyncFailedException(String msg, Collection<Exception> causes) {
        // A null or empty collection gives no chained cause.
        super(msg, causes != null && !causes.isEmpty() ? causes.iterator().next() : null);
        errors = new ArrayList<Throwable>();
        if (causes != null) {
            errors.addAll(causes);
        }
    }

    /**
     * @return the errors
     */
    public Collection<Throwable> getErrors() {
        return errors;
    }
}
