// Replacement for the short-named HTTP helper library: a request callback run on the main thread; d on failure (no answer or a non-2xx one), e with the answer text.
package d.f.a.a.c;

import okhttp3.Call;

public abstract class c {
    public void d(Call call, Exception e, int id) {
    }

    public abstract void e(String response, int id);
}
