/*
 * Each call returns a new builder, so no parameters carry over from one request to the next.
 */
package com.zenvetia.core.net.okhttp;

/**
 * Requests run on the OkHttpClient handed to d.f.a.a.a.f; callbacks come on the main thread.
 */
public class HttpClient {
    public static RequestBuilder get() {
        return new RequestBuilder();
    }

    public static PostRequestBuilder post() {
        return new PostRequestBuilder();
    }
}
