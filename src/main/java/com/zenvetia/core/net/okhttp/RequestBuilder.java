/*
 * Base builder: url and addParams return this for chaining, and build is a plain alias for e.
 */
package com.zenvetia.core.net.okhttp;

import com.zenvetia.core.net.NetEnv;

import d.f.a.a.b.c;
import d.f.a.a.d.d_2;
import d.f.a.a.d.e_2;

/**
 * A GET with the params in the query. A relative path resolves against the backend host, an
 * absolute URL goes as it is.
 */
public class RequestBuilder extends c {
    public RequestBuilder url(String url) {
        // Anything containing "://" counts as absolute; for example "mobile_um/a.action" becomes
        // the host plus "/mobile_um/a.action".
        b(url.contains("://") ? url : NetEnv.getApiHost() + "/" + url);
        return this;
    }

    public RequestBuilder addParams(String key, String value) {
        c(key, value);
        return this;
    }

    @Override
    public e_2 e() {
        return new d_2(a_3, b, d, c_3, null, e_3).b();
    }

    public e_2 build() {
        return e();
    }
}
