// Replacement for the short-named HTTP helper library: a built request; a body from d() goes as a POST, no body as a GET with the params in the query.
package d.f.a.a.d;

import java.util.List;
import java.util.Map;

import d.f.a.a.b.c;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

public class d_2 {
    protected final String a_3;
    protected final Object b;
    protected final Map<String, String> c_3;
    protected final Map<String, String> e;
    protected final int g;

    public d_2(String url, Object tag, Map<String, String> params, Map<String, String> headers, List<c.a> files, int id) {
        a_3 = url;
        b = tag;
        c_3 = params;
        e = headers;
        g = id;
    }

    /** The body; none here (a GET), BodyRequest gives one. */
    public RequestBody d() {
        return null;
    }

    public Request a() {
        RequestBody body = d();
        Request.Builder builder = new Request.Builder().tag(b);
        if (body != null) {
            builder.url(a_3).post(body);
        } else {
            HttpUrl.Builder url = HttpUrl.get(a_3).newBuilder();
            if (c_3 != null) {
                for (Map.Entry<String, String> p : c_3.entrySet()) {
                    if (p.getValue() != null) url.addQueryParameter(p.getKey(), p.getValue());
                }
            }
            builder.url(url.build());
        }
        if (e != null) {
            for (Map.Entry<String, String> h : e.entrySet()) {
                if (h.getValue() != null) builder.addHeader(h.getKey(), h.getValue());
            }
        }
        return builder.build();
    }

    public e_2 b() {
        return new e_2(this);
    }
}
