/*
 * Adds chaining setters to RequestBuilder that all end in putParams and so in addParams, plus
 * group methods that copy fields produced by CommonParamsInterceptor. Its e builds through
 * BodyRequest instead of RequestBuilder's path, and build reaches that override too.
 */
package com.zenvetia.core.net.okhttp;

import android.content.Context;

import com.zenvetia.core.net.sign.BodyRequest;
import com.zenvetia.core.netretrofit.interceptor.CommonParamsInterceptor;

import d.f.a.a.d.e_2;
import okhttp3.FormBody;

/**
 * A form POST. The add*Params methods add the fields of CommonParamsInterceptor's groups.
 */
public class PostRequestBuilder extends RequestBuilder {
    public PostRequestBuilder setUrl(String url) {
        url(url);
        return this;
    }

    public PostRequestBuilder putParams(String key, String value) {
        addParams(key, value);
        return this;
    }

    /**
     * Same as putParams; addExtraParam below is too.
     */
    public PostRequestBuilder addParam(String key, String value) {
        return putParams(key, value);
    }

    public PostRequestBuilder addExtraParam(String key, String value) {
        return putParams(key, value);
    }

    /**
     * Numbers and booleans are sent as text; for example 5 becomes "5" and true becomes "true".
     */
    public PostRequestBuilder putIntParams(String key, int value) {
        return putParams(key, String.valueOf(value));
    }

    public PostRequestBuilder putBooleanParams(String key, boolean value) {
        return putParams(key, String.valueOf(value));
    }

    /** channelAppId, osVersion, appVersion and channelCode. */
    public PostRequestBuilder addCommonParams(Context context) {
        return addGroups("channelAppId", "version_info");
    }

    /** userId, province, city, latitude and longitude. */
    public PostRequestBuilder addUserParams(Context context) {
        return addGroups("userId", "city_latlan");
    }

    public PostRequestBuilder addUserInfo(Context context) {
        return addGroups("userId");
    }

    public PostRequestBuilder addAccountParams(Context context) {
        return addUserInfo(context);
    }

    /**
     * Asks CommonParamsInterceptor for a form body with no base body and the named groups, then
     * copies each name and value, in order, into this builder's params.
     */
    private PostRequestBuilder addGroups(String... groups) {
        // A result that is not a FormBody fails this cast.
        FormBody form = (FormBody) new CommonParamsInterceptor().rebuildFormBody(null, groups);
        for (int i = 0; i < form.size(); i++) {
            putParams(form.name(i), form.value(i));
        }
        return this;
    }

    @Override
    public e_2 e() {
        return new BodyRequest(a_3, b, d, c_3, null, e_3).b();
    }
}
