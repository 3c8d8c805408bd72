/*
 * Answers profile requests from Flutter by reading or writing fields in UserStore. handleCall
 * picks the operation from the "opt" key. Each get branch reads one value, wraps it in a one-field
 * JSON object and replies through sendResult, while each save branch writes the field and sends no
 * reply.
 */
package com.melsanor.piappleeng

import android.content.Context
import com.google.gson.JsonObject
import com.zenvetia.core.utils.UserStore
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

object UserInfoChannel {
    fun handleCall(cxt: Context, jsonObject: JSONObject?, result: MethodChannel.Result?) {
        val resp = JsonObject()
        // A null request does nothing and leaves result unanswered, and so does an unknown opt.
        jsonObject?.let {
            // optString returns an empty string for a missing key, which falls to the else branch.
            when (it.optString("opt")) {
                "getNickName" -> {
                    val nickName = UserStore.getNickName(cxt)
                    // A reply is built only when result is non-null; the value is read from
                    // UserStore either way.
                    result?.let {
                        resp.addProperty("nickName", nickName)
                        sendResult(it, resp.toString())
                    }

                }
                "saveNickName" -> {
                    // A missing nickName key is stored as an empty string, and the other save
                    // branches treat their keys the same way.
                    UserStore.setNickName(cxt, it.optString("nickName"))
                }

                "getAvatar" -> {
                    val avatar = UserStore.getImageUrl(cxt)
                    result?.let {
                        resp.addProperty("avatar", avatar)
                        sendResult(it, resp.toString())
                    }
                }
                "saveAvatar" -> {
                    UserStore.setImageUrl(cxt, it.optString("avatar"))
                }

                "getSex" -> {
                    val sex = UserStore.getSex(cxt)
                    result?.let {
                        resp.addProperty("sex", sex)
                        sendResult(it, resp.toString())
                    }
                }
                "saveSex" -> {
                    UserStore.setSex(cxt, it.optString("sex"))
                }

                "getBirthday" -> {
                    val birthday = UserStore.getBirthday(cxt)
                    result?.let {
                        resp.addProperty("birthday", birthday)
                        sendResult(it, resp.toString())
                    }
                }

                "saveBirthday" -> {
                    UserStore.setBirthday(cxt, it.optString("birthday"))
                }

                "getEducation" -> {
                    val education = UserStore.getUserEducation(cxt)
                    result?.let {
                        resp.addProperty("education", education)
                        sendResult(it, resp.toString())
                    }
                }
                "saveEducation" -> {
                    UserStore.setUserEducation(cxt, it.optString("education"))
                }
                else -> {}
            }
        }
    }

    /**
     * Replies with a two-element JSON array string. For example, resp {"nickName":"Ann"} becomes
     * ["success","{\"nickName\":\"Ann\"}"], so the payload is JSON text carried inside JSON text.
     */
    private fun sendResult(result: MethodChannel.Result?, content: String?) {
        val msgResultJson = JSONArray()
        msgResultJson.put("success")
        msgResultJson.put(content)
        result?.success(msgResultJson.toString())
    }
}
