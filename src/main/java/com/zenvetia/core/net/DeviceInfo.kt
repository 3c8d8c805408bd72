/*
 * Reads device identifiers and the model string, with the telephony getters returning fixed
 * placeholder strings when the context is null, the SDK is Q or newer, READ_PHONE_STATE is not
 * granted, or the telephony call throws. Both telephony getters go through hasPhoneStatePermission
 * before TelephonyManager is touched, and getDeviceId simply delegates to getDeviceIdOrDefault.
 */
package com.zenvetia.core.net

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.zenvetia.core.utils.VersionUtils

object DeviceInfo {
    fun getDeviceIdOrDefault(context: Context?, defaultDeviceId: String = "noDeviceId"): String {
        var deviceId = defaultDeviceId
        // On Q and above the IMEI lookup is skipped entirely and defaultDeviceId is returned
        // unchanged.
        if (context != null && !VersionUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            var id: String? = null
            try {
                if (hasPhoneStatePermission(context)) {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    id = tm.deviceId
                }
            } catch (e: Exception) {
            }
            // An empty id is treated like null, so a blank result still yields the default, e.g.
            // "" gives "noDeviceId".
            if (id != null && id.isNotEmpty()) {
                deviceId = id
            }
        }
        return deviceId
    }


    @SuppressLint("HardwareIds")
    fun getSimSerialNumber(context: Context?): String {
        var serialNumber = "noSerialNumber"
        if (context != null && !VersionUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            if (hasPhoneStatePermission(context)) {
                try {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val simSerialNumber: String? = tm.simSerialNumber
                    // A null serial leaves the placeholder "noSerialNumber" in place.
                    if (simSerialNumber != null) {
                        serialNumber = simSerialNumber
                    }
                } catch (e: Exception) {
                }
            }
        }
        return serialNumber
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context?): String {
        // Relies on the default argument, so callers get "noDeviceId" when no IMEI can be read.
        return getDeviceIdOrDefault(context)
    }


    fun getAndroidId(context: Context?): String {
        var androidId = ""
        try {
            if (context != null) {
                // A null from Settings.Secure becomes an empty string, the same value returned
                // when the context is null or the lookup throws.
                androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            }
        } catch (e: Exception) {

        }
        return androidId
    }


    fun getDeviceModel(): String {
        // Manufacturer and model joined by one space.
        return "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
    }

    private fun hasPhoneStatePermission(context: Context?) =
        hasPermission(context, Manifest.permission.READ_PHONE_STATE)


    fun hasPermission(context: Context?, permission: String): Boolean {
        if (context == null) return false
        val packageManager = context.packageManager
        // Checks the grant for this app's own package name; a null context counts as not granted.
        val permState = packageManager.checkPermission(permission, context.packageName)
        return permState == PackageManager.PERMISSION_GRANTED
    }

}
