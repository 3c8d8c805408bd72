/*
 * Gives a fresh form POST builder through the okhttp package's HttpClient.
 */
package com.zenvetia.core.net.http;

import com.zenvetia.core.net.okhttp.PostRequestBuilder;

public class HttpClient {
    public static PostRequestBuilder newRequest() {
        return com.zenvetia.core.net.okhttp.HttpClient.post();
    }
}
