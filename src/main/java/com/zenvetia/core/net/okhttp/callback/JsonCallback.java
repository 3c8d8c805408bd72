/*
 * Sits between the raw string answer and the JSON-based subclasses, which implement the JSONObject
 * overload of e.
 */
package com.zenvetia.core.net.okhttp.callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the answer as a JSON object; an answer that is not one arrives as null.
 */
public abstract class JsonCallback extends d.f.a.a.c.c {
    @Override
    public void e(String response, int id) {
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException ignore) {
        }
        // Runs even when parsing failed; for an array answer such as "[1]", json stays null.
        e(json, id);
    }

    public abstract void e(JSONObject json, int id);
}
