// Replacement for the short-named HTTP helper library: holds the OkHttpClient every request runs on and posts callbacks to the main thread.
package d.f.a.a;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

public class a {
    private static OkHttpClient client;

    public static synchronized void f(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /** The client set through f, or a plain one when none was set. */
    public static synchronized OkHttpClient g() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static void h(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
