/*
 * One asynchronous request per check; the callback only writes VersionUpdateEvent.currentEvent,
 * and nothing else is shown or started.
 */
package com.zenvetia.core.version

import android.content.Context
import com.zenvetia.core.VersionUpdateEvent
import com.zenvetia.core.net.request.RequestFactory
import com.zenvetia.core.net.request.callback.JsonObjectCallback
import com.zenvetia.core.utils.AppInfo
import org.json.JSONObject

/**
 * The update check: asks the backend for the newest release and makes it
 * VersionUpdateEvent.currentEvent when its version code is above the installed app's.
 */
object VersionChecker {
    fun check(context: Context) {
        RequestFactory.create().apply {
            setUrl("mobile_um/version/newestVersion.action")
            addCommonParams(context)
        }.build().execute(object : JsonObjectCallback() {
            override fun onSuccess(json: JSONObject?, id: Int) {
                // A null answer or an rs other than 1 leaves currentEvent untouched.
                if (json?.optInt("rs") != 1) return
                val release = json.optJSONObject("resultMessage") ?: return
                val versionCode = release.optInt("versionCode")
                // Only a strictly higher code counts: installed 12 and offered 13 sets the event,
                // while 12 and 12 leaves any earlier event in place.
                if (versionCode > AppInfo.getInstance().versionCode) {
                    // Missing fields become "" or false.
                    VersionUpdateEvent.currentEvent = VersionUpdateEvent(release.optString("versionName"), versionCode,
                        release.optString("apkUrl"), release.optString("versionDetail"), release.optBoolean("needUpdate"))
                }
            }
        })
    }
}
