/*
 * Checked IOException subtype for data-access failures, carrying an optional message and an
 * optional cause that is attached through initCause.
 */
package com.torvodor.android.reader.dao;

import java.io.IOException;

public class DaoException extends IOException {

    private static final long serialVersionUID = 0L;

    public DaoException() {
        super();
    }

    public DaoException(String message) {
        super(message);
    }

    /**
     * With super(), getMessage() returns null even when a cause is given, because the message is
     * not taken from the cause.
     */
    public DaoException(Throwable cause) {
        super();
        this.initCause(cause);
    }

    public DaoException(String message, Throwable cause) {
        super(message);
        this.initCause(cause);
    }

}
