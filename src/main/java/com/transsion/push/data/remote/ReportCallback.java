/*
 * Delivers one asynchronous result: a value on success, or a code and a message on failure.
 */
package com.transsion.push.data.remote;

public interface ReportCallback<T> {

    void onSuccess(T t);

    void onFailure(int code, String message);
}
