package com.torvodor.android.lib.client.oauth;

/**
 * The token endpoint answered 400 Bad Request, e.g. "Bad credentials" for a wrong password.
 * Unchecked: a client interceptor throws it as the cause of an IOException, and callers find it
 * with getCause().
 */
public class BadRequestException extends RuntimeException {

    /**
     * The message is the endpoint's error_description, or its error code when no description is
     * given.
     */
    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
