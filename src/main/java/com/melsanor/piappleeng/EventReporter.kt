/*
 * Pushes events to Flutter as JSON through one shared EventChannel sink, which setSink installs or
 * clears.
 */
package com.melsanor.piappleeng

import com.zenvetia.core.utils.JsonUtils
import io.flutter.plugin.common.EventChannel

object EventReporter {

    private var sink: EventChannel.EventSink? = null

    /**
     * 事件上报
     * @param eventName  ["com.melsanor.pappleeng/EventReminder"]
     */
    fun report(eventName: String = "com.melsanor.pappleeng/EventReminder", event: EventWrap?) {
        val json = JsonUtils.toJson(event)
        sendContent(eventName, json)
    }

    fun sendContent(eventName: String, json: String?) {
        // With no sink set, the JSON is silently dropped.
        sink?.success(json)
    }

    fun setSink(sink: EventChannel.EventSink?) {
        this.sink = sink
    }
}
