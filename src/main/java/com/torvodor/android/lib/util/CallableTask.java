/*
 * Hands the callable to a shared pool thread and posts the outcome through a Handler on the main
 * looper, so callback methods run on the main thread and never on the worker.
 */
package com.torvodor.android.lib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a Callable on a background thread and reports its result, or the exception it threw, to
 * the TaskCallback on the main thread.
 */
public class CallableTask {

    /**
     * A cached pool reuses idle threads and creates new ones without a limit, so concurrent
     * invocations run in parallel and may finish in any order.
     */
    private static final Executor sExecutor = Executors.newCachedThreadPool();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static <T> void invoke(final Callable<T> callable, final TaskCallback<T> callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = callable.call();
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(result);
                        }
                    });
                } catch (final Exception e) {
                    // Any Exception from call() goes to error instead of success; Errors are not
                    // caught.
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.error(e);
                        }
                    });
                }
            }
        });
    }

}
