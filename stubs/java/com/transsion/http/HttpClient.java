package com.transsion.http;

import com.transsion.http.builder.PostJsonBuilder;

/**
 * Replacement for the HTTP library's HttpClient (stubs/): the entry to a JSON POST.
 */
public final class HttpClient {
    public static PostJsonBuilder postJson() {
        return new PostJsonBuilder();
    }
}
