/*
 * Immutable account data. parseFromJson maps the login answer's field names onto the constructor,
 * so "userId" becomes userID and "imageUrl" becomes avatar; the phone number comes from the
 * caller, not from the JSON.
 */
package com.zenvetia.core.greendao.entity

import org.json.JSONObject

/**
 * The account of a login answer ("resultMessage"), as UserStore.saveUser stores it.
 */
class User(
    val userID: String,
    val userIMID: String,
    val phoneNumber: String?,
    val address: String,
    val district: String,
    val birthday: String,
    val sex: String,
    val nickName: String,
    val userName: String,
    val signature: String,
    val avatar: String,
    val isVip: Boolean,
    val classNameList: List<String>,
    val orderSum: Int
) {
    companion object {
        /**
         * phoneNumber is the number the user logged in with. A null json gives null.
         */
        @JvmStatic
        fun parseFromJson(json: JSONObject?, phoneNumber: String?): User? {
            if (json == null) return null
            // A missing or non-array classNameList gives null here and so an empty list; classes!!
            // is only reached when the length is above zero.
            val classes = json.optJSONArray("classNameList")
            // Absent keys fall back to "", false and 0, so a sparse answer still builds a User;
            // for example {"userId":"7"} gives userID "7", empty texts, isVip false and orderSum
            // 0.
            return User(
                json.optString("userId"),
                json.optString("userIMId"),
                phoneNumber,
                json.optString("address"),
                json.optString("district"),
                json.optString("birthday"),
                json.optString("sex"),
                json.optString("nickName"),
                json.optString("userName"),
                json.optString("signature"),
                json.optString("imageUrl"),
                json.optBoolean("isVip"),
                List(classes?.length() ?: 0) { classes!!.optString(it) },
                json.optInt("orderSum")
            )
        }
    }
}
