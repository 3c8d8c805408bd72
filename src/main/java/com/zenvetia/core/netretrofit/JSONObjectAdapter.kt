/*
 * Converts org.json objects to and from Gson trees: deserialize reparses the element's text into a
 * JSONObject, and serialize walks the keys and asks the Gson context to serialize each value.
 */
package com.zenvetia.core.netretrofit

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.json.JSONException
import org.json.JSONObject

object JSONObjectAdapter : JsonSerializer<JSONObject>, JsonDeserializer<JSONObject> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        element: JsonElement?,
        type: Type,
        context: JsonDeserializationContext
    ): JSONObject? {
        try {
            // Null maps to null. An element that isn't a JSON object makes JSONObject throw, which
            // is rethrown as JsonParseException.
            return if (element != null) JSONObject(element.toString()) else null
        } catch (e: JSONException) {
            e.printStackTrace()
            throw JsonParseException(e)
        }
    }

    override fun serialize(
        obj: JSONObject?,
        type: Type,
        context: JsonSerializationContext?
    ): JsonElement? {
        if (obj == null) {
            return null
        }
        val result = JsonObject()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = obj.opt(key)
            // Keys are added in the order the JSONObject's iterator gives them, and each value is
            // serialized by its runtime class.
            result.add(key, context?.serialize(value, value.javaClass))
        }
        return result
    }
}
