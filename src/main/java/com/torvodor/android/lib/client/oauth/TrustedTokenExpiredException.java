package com.torvodor.android.lib.client.oauth;

/**
 * The signed-in user's token has expired and could not be refreshed; the user must sign in again.
 * Unchecked: a client interceptor throws it as the cause of an IOException, and callers find it
 * with getCause().
 */
public class TrustedTokenExpiredException extends RuntimeException {

    public TrustedTokenExpiredException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause, so getCause() chains still reach it.
     */
    public TrustedTokenExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
