/*
 * Wraps Gson for converting between JSON text and objects, creating a new Gson on each call and
 * returning null instead of throwing on failure.
 */
package com.zenvetia.core.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonUtils {
    /**
     * Returns null for empty or null json, a null type, or text Gson rejects; the TypeToken keeps
     * the element type that a raw List class would lose.
     */
    public static <T> List<T> fromJson(String json, TypeToken<List<T>> type) {
        List<T> result = null;
        if (!TextUtils.isEmpty(json) && type != null) {
            try {
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .enableComplexMapKeySerialization()
                        .create();
                result = gson.fromJson(json, type.getType());
            } catch (JsonParseException ignore) {
            }
        }
        return result;
    }

    /**
     * Null in gives null out, as does a JsonIOException.
     */
    public static <T> String toJson(T t) {
        if ( t == null ) {
            return null;
        }
        String result = null;
        try {
            result = new GsonBuilder()
                    .enableComplexMapKeySerialization()
                    .create()
                    .toJson(t);
        } catch (JsonIOException ignore) {

        }
        return result;
    }
}
