package com.torvodor.android.lib.client.oauth;

/**
 * A secured call or the token endpoint failed, e.g. 401 "unauthorized".
 * Unchecked: a client interceptor throws it as the cause of an IOException, and callers find it
 * with getCause().
 */
public class SecuredRestException extends RuntimeException {

    public SecuredRestException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause, so its stack trace is kept.
     */
    public SecuredRestException(String message, Throwable cause) {
        super(message, cause);
    }
}
