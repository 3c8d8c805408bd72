// Replacement for the short-named HTTP helper library: the request builder (url, tag, headers, params, id) that e() turns into a call.
package d.f.a.a.b;

import java.util.LinkedHashMap;
import java.util.Map;

import d.f.a.a.d.e_2;

public abstract class c {
    protected String a_3;
    protected Object b;
    protected Map<String, String> c_3 = new LinkedHashMap<>();
    protected Map<String, String> d = new LinkedHashMap<>();
    protected int e_3;

    /** Adds a header. */
    public c a(String key, String value) {
        c_3.put(key, value);
        return this;
    }

    public c b(String url) {
        a_3 = url;
        return this;
    }

    /** Adds a parameter. */
    public c c(String key, String value) {
        d.put(key, value);
        return this;
    }

    public c d(String key, String value) {
        return a(key, value);
    }

    public abstract e_2 e();

    public c h(String url) {
        return b(url);
    }

    /** A file part; the callers name only its type. */
    public static class a {
    }
}
