package com.transsion.http.impl;

/**
 * Replacement for the HTTP library's StringCallback (stubs/): the answer of a request as text.
 */
public abstract class StringCallback {
    public abstract void onSuccess(int code, String result);

    public abstract void onFailure(int code, String message, Throwable exception);
}
