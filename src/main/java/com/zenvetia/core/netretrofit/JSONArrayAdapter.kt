/*
 * Bridges org.json arrays and Gson: deserialize reparses the Gson element's JSON text into a
 * JSONArray, and serialize rebuilds a Gson JsonArray by handing each item back to the Gson
 * context.
 */
package com.zenvetia.core.netretrofit

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.json.JSONArray
import org.json.JSONException

object JSONArrayAdapter : JsonSerializer<JSONArray>, JsonDeserializer<JSONArray> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        element: JsonElement?,
        type: Type,
        context: JsonDeserializationContext
    ): JSONArray? {
        try {
            // A null element gives a null JSONArray, not an empty one. Text that isn't a JSON
            // array makes JSONArray throw, and the exception is rethrown below as
            // JsonParseException for Gson.
            return if (element != null) JSONArray(element.toString()) else null
        } catch (e: JSONException) {
            e.printStackTrace()
            throw JsonParseException(e)
        }
    }

    override fun serialize(
        array: JSONArray?,
        type: Type,
        context: JsonSerializationContext?
    ): JsonElement? {
        if (array == null) {
            return null
        }
        val result = JsonArray()
        val size = array.length()
        for (i in 0 until size) {
            val element = array.opt(i)
            // Each item is serialized by its runtime class, so nested org.json items go through
            // the adapters registered with the same Gson.
            result.add(context?.serialize(element, element.javaClass))
        }
        return result
    }
}
