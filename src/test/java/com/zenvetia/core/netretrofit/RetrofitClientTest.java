/*
 * Checks the Retrofit networking layer without any network. through runs a request through
 * AppChannelInterceptor and CommonParamsInterceptor on a real OkHttpClient. Its last interceptor
 * records what it receives and answers an empty 200, so the test sees exactly what the two
 * interceptors produced. The common parameters come from SharedPrefs values the test stores and
 * are requested through a common_params header. read parses JSON text with the converter of
 * RetrofitClient's Retrofit instance, so the response beans' success and error rules can be
 * checked directly.
 */
package com.zenvetia.core.netretrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.piappleeng.AppTest;
import com.zenvetia.core.netretrofit.bean.RespDataJavaBeanError;
import com.zenvetia.core.netretrofit.bean.RespDataJsonObj;
import com.zenvetia.core.netretrofit.bean.RespDataString;
import com.zenvetia.core.netretrofit.bean.RespJsonObj;
import com.zenvetia.core.netretrofit.bean.RespString;
import com.zenvetia.core.netretrofit.client.RetrofitClient;
import com.zenvetia.core.netretrofit.interceptor.AppChannelInterceptor;
import com.zenvetia.core.netretrofit.interceptor.CommonParamsInterceptor;
import com.zenvetia.core.utils.SharedPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.annotation.Annotation;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

public class RetrofitClientTest extends AppTest {
    /**
     * Overwritten by the final interceptor on every call and returned by through.
     */
    private Request seen;

    private Request through(Request request) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new AppChannelInterceptor())
                .addInterceptor(new CommonParamsInterceptor())
                .addInterceptor(chain -> {
                    seen = chain.request();
                    return new Response.Builder().request(seen).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                            .body(ResponseBody.create("", null)).build();
                }).build();
        // execute runs the chain synchronously, so seen is set once it returns. close releases the
        // empty response body.
        client.newCall(request).execute().close();
        return seen;
    }

    private static String text(Request request) throws Exception {
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        return buffer.readUtf8();
    }

    @Test
    public void commonParamsExpandOnPostOnlyAndResetTheLength() throws Exception {
        SharedPrefs prefs = SharedPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("userId", "42");
        // Stored as longitude;latitude. From 116.4;39.9 the body expects latitude 39.9 and
        // longitude 116.4.
        prefs.putString("latlng", "116.4;39.9");
        prefs.putString("cityName", "杭州市");
        // common_params names the groups to add, as the expected form text shows. userId adds
        // userId, and city_latlan adds province, city, latitude and longitude.
        Request.Builder post = new Request.Builder().url("http://localhost/x").header("common_params", "userId,city_latlan");

        // The same builder is reused for the JSON post below, so it carries the same common_params
        // header.
        Request form = through(post.post(new FormBody.Builder().add("a", "1").build()).build());
        assertEquals("pappleeng", form.header("appChannelCode"));
        // On a POST the header is removed once it has been expanded.
        assertNull(form.header("common_params"));
        // The common fields are appended after the form's own a=1 and percent-encoded as UTF-8.
        assertEquals("a=1&userId=42&province=%E5%8C%97%E4%BA%AC%E5%B8%82&city=%E6%9D%AD%E5%B7%9E%E5%B8%82&latitude=39.9&longitude=116.4",
                text(form));
        // Content-Length must describe the rewritten body, which is longer than the original a=1.
        assertEquals(String.valueOf(form.body().contentLength()), form.header("Content-Length"));

        Request json = through(post.post(RequestBody.create("{\"a\":1}", MediaType.get("application/json"))).build());
        // For a JSON body the same fields are merged into the object rather than appended as form
        // pairs. latitude and longitude arrive as strings.
        JSONObject body = new JSONObject(text(json));
        assertEquals(1, body.getInt("a"));
        assertEquals("42", body.getString("userId"));
        assertEquals("39.9", body.getString("latitude"));
        assertEquals("116.4", body.getString("longitude"));

        // A GET has no body to extend, so the header stays and nothing is added.
        Request get = through(new Request.Builder().url("http://localhost/x").header("common_params", "userId").build());
        assertEquals("userId", get.header("common_params"));
        assertNull(get.body());
    }

    private static <T> T read(Class<T> type, String json) throws Exception {
        // Asks the Retrofit instance for its converter for type, with no annotations, so each bean
        // is parsed as it would be from a real response.
        return RetrofitClient.INSTANCE.getRetrofit().<T>responseBodyConverter(type, new Annotation[0])
                .convert(ResponseBody.create(json, null));
    }

    @Test
    public void respBeansAndJsonAdaptersFollowTheirRules() throws Exception {
        RespJsonObj ok = read(RespJsonObj.class, "{\"rs\":1,\"resultMessage\":{\"a\":[1]}}");
        assertTrue(ok.isSuccess());
        assertEquals(1, ok.getValue().getJSONArray("a").getInt(0));
        // A successful response reports the fixed text "result is ok" as its error.
        assertEquals("result is ok", ok.getError());
        // On failure the error text comes from rsdesp.
        assertEquals("denied", read(RespJsonObj.class, "{\"rs\":0,\"rsdesp\":\"denied\"}").getError());
        // A missing rs counts as failure.
        assertFalse(read(RespJsonObj.class, "{}").isSuccess());
        // resultMessage holding an array instead of an object yields a null value rather than an
        // exception.
        assertNull(read(RespJsonObj.class, "{\"rs\":1,\"resultMessage\":[1]}").getValue());

        assertEquals("abc", read(RespString.class, "{\"rs\":1,\"resultMessage\":\"abc\"}").getValue());
        // The data beans read code and msg instead of rs and rsdesp. Code 500 fails, and msg
        // becomes the error.
        RespDataString busy = read(RespDataString.class, "{\"code\":500,\"msg\":\"busy\",\"data\":\"x\"}");
        assertFalse(busy.isSuccess());
        assertEquals("busy", busy.getError());
        // An explicit null data gives a null value even with code 200.
        assertNull(read(RespDataJsonObj.class, "{\"code\":200,\"data\":null}").getValue());
        assertFalse(new RespDataJavaBeanError<String>("timeout", null).isSuccess());

        // JSONObject itself can be a target type, with nested objects and arrays kept intact.
        JSONObject nested = read(JSONObject.class, "{\"a\":{\"b\":[1,{\"c\":true}]}}");
        assertTrue(nested.getJSONObject("a").getJSONArray("b").getJSONObject(1).getBoolean("c"));
    }
}
