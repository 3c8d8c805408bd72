/*
 * A Retrofit interface: getUserInfo sends userId as a form field, while saveUserInfo sends the
 * JSONObject as the request body.
 */
package userinfo.api

import com.zenvetia.core.netretrofit.bean.RespDataJsonObj
import com.zenvetia.core.netretrofit.bean.RespDataString
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * The user profile. Both calls carry CommonParamsInterceptor's channel and version fields.
 */
interface UserInfoApi {
    /**
     * The header lists the same group names, comma-separated, that
     * PostRequestBuilder.addCommonParams uses.
     */
    @FormUrlEncoded
    @Headers("common_params: channelAppId,version_info")
    @POST("userinfo/get")
    fun getUserInfo(@Field("userId") userId: Int): Call<RespDataJsonObj>

    @Headers("common_params: channelAppId,version_info")
    @POST("userinfo/save")
    fun saveUserInfo(@Body userInfo: JSONObject): Call<RespDataString>
}
