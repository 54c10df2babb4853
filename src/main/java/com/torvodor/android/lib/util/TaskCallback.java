/*
 * Receives a task's outcome: a typed result on success, or the exception on failure.
 */
package com.torvodor.android.lib.util;

public interface TaskCallback<T> {

    public void error(Exception e);

    public void success(T result);

}
