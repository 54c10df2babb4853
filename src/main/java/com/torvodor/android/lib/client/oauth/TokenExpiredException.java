package com.torvodor.android.lib.client.oauth;

/**
 * The access token has expired; a retry can obtain a new one.
 * Unchecked: a client interceptor throws it as the cause of an IOException, and callers find it
 * with getCause().
 */
public class TokenExpiredException extends RuntimeException {

    public TokenExpiredException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause, so its stack trace is kept.
     */
    public TokenExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
