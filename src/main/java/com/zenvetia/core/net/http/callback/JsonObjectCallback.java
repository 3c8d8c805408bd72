/*
 * Turns the parent's d and e callbacks into named hooks, onError and onSuccess; subclasses must
 * implement onSuccess, while onError does nothing unless overridden.
 */
package com.zenvetia.core.net.http.callback;

import com.zenvetia.core.net.okhttp.callback.JsonCallback;

import org.json.JSONObject;

import okhttp3.Call;

public abstract class JsonObjectCallback extends JsonCallback {
    @Override
    public void d(Call call, Exception e, int id) {
        onError(call, e, id);
    }

    @Override
    public void e(JSONObject json, int id) {
        onSuccess(json, id);
    }

    public void onError(Call call, Exception e, int id) {
    }

    public abstract void onSuccess(JSONObject json, int id);
}
