package com.selbetia.passconnect.utils;

/**
 * What a background task hands back: a result, or an error code that says what went wrong.
 */
public class AsyncTaskResult<T> {
    private final T result;
    private final int errorCode;

    public AsyncTaskResult(T result) {
        this.result = result;
        this.errorCode = -1;
    }

    public AsyncTaskResult(int errorCode) {
        this.result = null;
        this.errorCode = errorCode;
    }

    public T getResult() {
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
