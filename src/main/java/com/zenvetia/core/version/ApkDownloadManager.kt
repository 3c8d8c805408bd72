/*
 * One call hands one download to the system and remembers its id.
 */
package com.zenvetia.core.version

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import com.zenvetia.core.VersionUpdateEvent
import com.zenvetia.core.utils.UserStore

/**
 * Hands the update's APK to Android's DownloadManager and keeps the download id in UserStore.
 */
object ApkDownloadManager {
    fun downloadEvent(context: Context?, event: VersionUpdateEvent, wifiOnly: Boolean, notifyCompleted: Boolean) {
        // Without a context, nothing is queued and no id is stored.
        if (context == null) return
        val request = DownloadManager.Request(Uri.parse(event.apkUrl))
            .setTitle(event.versionName)
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(if (notifyCompleted) DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED else DownloadManager.Request.VISIBILITY_VISIBLE)
        if (wifiOnly) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        }
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns the new download's id, and a later call overwrites the stored one.
        UserStore.setDownloadId(context, manager.enqueue(request))
    }
}
