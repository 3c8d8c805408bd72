/*
 * Renames the error hook: onError passes on to onFailure, which does nothing unless a subclass
 * overrides it.
 */
package com.zenvetia.core.net.request.callback;

import okhttp3.Call;

public abstract class JsonObjectCallback extends com.zenvetia.core.net.http.callback.JsonObjectCallback {
    @Override
    public void onError(Call call, Exception e, int id) {
        onFailure(call, e, id);
    }

    public void onFailure(Call call, Exception e, int id) {
    }
}
