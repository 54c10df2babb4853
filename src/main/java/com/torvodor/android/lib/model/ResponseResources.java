package com.torvodor.android.lib.model;

import java.util.Map;

/**
 * A backend reply that wraps its content with metadata (nextOffset, responseCode, responseMessage).
 */
public class ResponseResources<T> {

    /**
     * Nothing in this class assigns these; both stay null until set from outside.
     */
    private T content;
    private Map<String, Object> metadata;

    public T getContent() {
        return content;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
