/*
 * Same as HttpClient.post: each create gives a new, empty form POST builder.
 */
package com.zenvetia.core.net.request;

import com.zenvetia.core.net.okhttp.HttpClient;
import com.zenvetia.core.net.okhttp.PostRequestBuilder;

public class RequestFactory {
    public static PostRequestBuilder create() {
        return HttpClient.post();
    }
}
