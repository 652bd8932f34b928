/*
 * Callback for the outcome of an alias operation, with an error code on failure.
 */
package com.transsion.push;

public interface IAliasListener {
    void onSuccess();
    void onFail(String errCode);
}
