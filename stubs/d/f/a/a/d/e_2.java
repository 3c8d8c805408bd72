// Replacement for the short-named HTTP helper library: the call of a built request; b runs it on the shared client and answers on the main thread.
package d.f.a.a.d;

import java.io.IOException;

import d.f.a.a.a;
import d.f.a.a.c.c;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class e_2 {
    private final d_2 request;

    public e_2(d_2 request) {
        this.request = request;
    }

    public void b(final c callback) {
        final int id = request.g;
        a.g().newCall(request.a()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                a.h(() -> callback.d(call, e, id));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    String text = r.body().string();
                    a.h(() -> callback.e(text, id));
                } catch (IOException e) {
                    a.h(() -> callback.d(call, e, id));
                }
            }
        });
    }

    public void execute(c callback) {
        b(callback);
    }
}
