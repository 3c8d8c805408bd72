/*
 * An immutable record of one offered release, shared through a single process-wide slot.
 */
package com.zenvetia.core

/**
 * A newer app version on offer; currentEvent is the one the update check found, null when none.
 */
class VersionUpdateEvent(
    val versionName: String?,
    val versionCode: Int,
    val apkUrl: String?,
    val versionDetail: String?,
    val needUpdate: Boolean
) {
    companion object {
        @JvmStatic
        var currentEvent: VersionUpdateEvent? = null
    }
}
