/*
 * Exercises the signing gateway path end to end against BackendServer. Requests are built either
 * with RequestBuilderFactory's builder or as BodyRequest objects, then checked two ways: by the
 * JSON answer the callback receives, and by the last body BackendServer recorded for the
 * user-action path. send turns the asynchronous callback into a return value by appending to a
 * shared list and waiting until it grows, so sends must run one at a time. The last test depends
 * on call order: credentials passed under changeGatewayApi are expected to keep applying to later
 * requests until accepted ones are passed again.
 */
package com.zenvetia.core.net.sign;

import static org.junit.Assert.assertEquals;

import com.melsanor.piappleeng.AppTest;
import com.zenvetia.core.net.ServerConfig;
import com.zenvetia.core.net.okhttp.callback.JsonCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import d.f.a.a.d.e_2;
import okhttp3.Call;
import okio.Buffer;
import standin.backend.BackendServer;

public class GatewayRequestTest extends AppTest {
    private static final String PATH = "/statistics/userAction.action";
    /**
     * Shared by every send in a test. Each send reads only the slot at the size the list had
     * before its call.
     */
    private final List<Object> answers = new ArrayList<>();

    /** Sends the call and answers the JSON it got back, or the exception of the error callback. */
    private Object send(e_2 call) {
        // Taken before the call so the wait knows which entry belongs to it. For example, with 2
        // earlier answers, before is 2 and this answer is read from index 2.
        int before = answers.size();
        call.b(new JsonCallback() {
            @Override
            public void d(Call c, Exception e, int id) {
                // Errors are stored as the Exception itself. Callers tell the two outcomes apart
                // by casting the returned Object, as the 401 test does.
                answers.add(e);
            }

            @Override
            public void e(JSONObject json, int id) {
                answers.add(json);
            }
        });
        // Blocks until either callback has added an entry. Without this wait, get(before) would
        // throw on a slot that does not exist yet.
        waitFor(() -> answers.size() > before);
        return answers.get(before);
    }

    private static JSONObject lastReceived() {
        // BackendServer keeps every body received on PATH in arrival order. The last one belongs
        // to the latest request, so call this only right after a send that reached the server.
        List<JSONObject> all = BackendServer.received(PATH);
        return all.get(all.size() - 1);
    }

    /**
     * Puts actionKey and a fixed actionTime first, then the pairs from more in order. more is read
     * as key, value, key, value, so an odd length throws ArrayIndexOutOfBoundsException.
     * LinkedHashMap keeps this insertion order.
     */
    private static BodyRequest request(BodyRequest.BodyType type, String actionKey, String... more) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("actionKey", actionKey);
        params.put("actionTime", "2024-01-02 03:04:05");
        for (int i = 0; i < more.length; i += 2) params.put(more[i], more[i + 1]);
        Map<String, String> headers = new HashMap<>();
        headers.put("gateway", "1");
        BodyRequest request = new BodyRequest(ServerConfig.getUserActionTimeUrl(), null, params, headers, null, 0);
        request.setBodyType(type);
        return request;
    }

    @Test
    public void signedJsonRequestIsAcceptedByTheGateway() throws Exception {
        Object answer = send(RequestBuilderFactory.Companion.createBuilder()
                .h(ServerConfig.getUserActionTimeUrl())
                .addValue("actionKey", "gateway_json")
                .addValue("actionTime", 20240102)
                .addValue("extra", "{ \"a\" : [1] }")
                .markUnsafe()
                .e());
        // If the error callback fired instead, this fails with ClassCastException rather than an
        // assertion message.
        assertEquals(1, ((JSONObject) answer).getInt("rs"));
        // actionTime was added as an int but arrives as a string.
        assertEquals("20240102", lastReceived().getString("actionTime"));
        // A JSON body nests JSON text, so the stand-in reads it back re-written.
        assertEquals("{\"a\":[1]}", lastReceived().getString("extra"));
    }

    @Test
    public void formAndMultipartBodiesAreSignedAndJsonKeepsPlainText() throws Exception {
        // Only these two body types are sent over the network. The text body type is serialized
        // locally further down.
        for (BodyRequest.BodyType type : new BodyRequest.BodyType[]{BodyRequest.BodyType.CommonType, BodyRequest.BodyType.MultipartFormType}) {
            // The enum name in actionKey ties each pass to its own received body.
            Object answer = send(request(type, "gateway_" + type).b());
            assertEquals(type.name(), 1, ((JSONObject) answer).getInt("rs"));
            assertEquals("gateway_" + type, lastReceived().getString("actionKey"));
        }
        // Both values are given as strings, yet the JSON body holds [1,2] as a real array and
        // keeps 123 as a string.
        BodyRequest json = request(BodyRequest.BodyType.TextBodyType, "k", "list", "[1,2]", "code", "123");
        Buffer buffer = new Buffer();
        // The body is written into an okio Buffer so its exact UTF-8 text can be parsed.
        json.d().writeTo(buffer);
        JSONObject body = new JSONObject(buffer.readUtf8());
        assertEquals(2, ((JSONArray) body.get("list")).getInt(1));
        assertEquals("123", body.get("code"));
        assertEquals("application/json;charset=UTF-8", json.d().contentType().toString());
    }

    private static e_2 gatewayRequest(String actionKey, String credentials) {
        GatewayRequestBuilder builder = RequestBuilderFactory.Companion.createBuilder().h(ServerConfig.getUserActionTimeUrl())
                .addValue("actionKey", actionKey).addValue("actionTime", 1);
        // With null credentials the builder is used unchanged. Otherwise a semicolon-separated
        // value such as true;appId;appSecret is passed under changeGatewayApi.
        return (credentials == null ? builder : builder.d("changeGatewayApi", credentials)).e();
    }

    @Test
    public void newCredentialsSignThisAndLaterRequests() throws Exception {
        // The stand-in knows only ServerConfig's credentials: it answers 401, which reaches the error callback.
        assertEquals("HTTP 401", ((Exception) send(gatewayRequest("swap", "true;other-app;other-secret"))).getMessage());
        // No credentials are passed here, yet the request still gets 401. This shows the rejected
        // ones from the previous request are still in use.
        assertEquals("HTTP 401", ((Exception) send(gatewayRequest("after", null))).getMessage());
        // Restoring ServerConfig's own app id and secret leaves accepted credentials in place for
        // later tests.
        Object answer = send(gatewayRequest("back", "true;" + ServerConfig.getAppId() + ";" + ServerConfig.getAppSecret()));
        assertEquals(1, ((JSONObject) answer).getInt("rs"));
        assertEquals("back", lastReceived().getString("actionKey"));
    }
}
