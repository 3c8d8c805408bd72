/*
 * Holds one user-action record, made of user and device details plus action, page and channel
 * keys, and passes it between Android components as a Parcelable written by hand. writeToParcel
 * and EntityCreator.createFromParcel must handle the fields in the same order. The two nullable
 * Int fields travel as a presence flag, followed by the value only when it is present.
 */
package com.zenvetia.core.utils

import android.os.Parcel
import android.os.Parcelable
import com.zenvetia.core.IKeepEntity

data class StatisticsEntity(
    //------------------ 用户与设备信息 ------------------------
    /** 用户id */
    var userId: String? = null,
    /** 用户状态 */
    var userState: Int? = null,
    /** 网络类型 */
    var netType: Int? = null,
    /** 用户所在的省份 */
    var province: String? = null,
    /** 用户所在的城市 */
    var city: String? = null,
    /** 用户设备型号 */
    var deviceModel: String? = null,
    /** 操作系统版本 */
    var osVersion: String? = null,
    /** APP版本 */
    var appVersion: String? = null,
    var appSource: String? = null,

    //------------------ 动作信息 ------------------------
    /** 行为id */
    var actionId: String? = null,
    /** 行为发生的时间 */
    var actionTime: String? = null,
    /** 行为key */
    var actionKey: String? = null,
    /** 页面key */
    var pageKey: String? = null,
    /** 渠道号  */
    var channelCode: String? = null,
    /** 操作系统 */
    var deviceOS: String? = null

) : IKeepEntity, Parcelable {
    /**
     * 0 tells Parcel that no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lists every field except channelCode and deviceOS.
     */
    override fun toString(): String {
        return "StatisticsEntity(userId=$userId, userState=$userState, netType=$netType, province=$province, " +
                "city=$city, deviceModel=$deviceModel, osVersion=$osVersion, appVersion=$appVersion, " +
                "appSource=$appSource, actionId=$actionId, actionTime=$actionTime, actionKey=$actionKey, " +
                "pageKey=$pageKey)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        // For userState = 3 this writes 1 and then 3; for null it writes only 0, so the reader
        // must not read a value after a 0 flag.
        if (userState != null) {
            parcel.writeInt(1)
            parcel.writeInt(userState!!)
        } else {
            parcel.writeInt(0)
        }
        if (netType != null) {
            parcel.writeInt(1)
            parcel.writeInt(netType!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(province)
        parcel.writeString(city)
        parcel.writeString(deviceModel)
        parcel.writeString(osVersion)
        parcel.writeString(appVersion)
        parcel.writeString(appSource)
        parcel.writeString(actionId)
        parcel.writeString(actionTime)
        parcel.writeString(actionKey)
        parcel.writeString(pageKey)
        parcel.writeString(channelCode)
        parcel.writeString(deviceOS)
    }

    companion object {
        class EntityCreator : Parcelable.Creator<StatisticsEntity> {
            override fun createFromParcel(source: Parcel): StatisticsEntity {
                // Kotlin evaluates named arguments in the order they are written, so this list
                // must follow writeToParcel's order. In the flag-1 case the second readInt returns
                // the value, so the sequence 1, 3 yields userState = 3.
                return StatisticsEntity(
                    userId = source.readString(),
                    userState = if(source.readInt() == 0) null else source.readInt(),
                    netType = if(source.readInt() == 0) null else source.readInt(),
                    province = source.readString(),
                    city = source.readString(),
                    deviceModel = source.readString(),
                    osVersion = source.readString(),
                    appVersion = source.readString(),
                    appSource = source.readString(),
                    actionId = source.readString(),
                    actionTime = source.readString(),
                    actionKey = source.readString(),
                    pageKey = source.readString(),
                    channelCode = source.readString(),
                    deviceOS = source.readString()
                )
            }

            /**
             * Lets Parcel build typed arrays of this class, filled with nulls.
             */
            override fun newArray(size: Int): Array<StatisticsEntity?> {
                return arrayOfNulls(size)
            }

        }

        @JvmField val CREATOR: Parcelable.Creator<StatisticsEntity> = EntityCreator()
    }

}
