/*
 * Logs a new account in by SMS through LoginTest's smsLogin. It checks the profile saved to the
 * backend, then the fields UserStore holds after a profile is saved and the same account logs in
 * again. Last, it checks which registerDevice value reaches the device registration.
 */
package com.zenvetia.app.ui.launching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvetia.core.netretrofit.client.RetrofitClient;
import com.zenvetia.core.utils.UserStore;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import standin.backend.BackendServer;
import userinfo.api.UserInfoApi;

public class LoginPresenterTest extends LoginTest {
    @Test
    public void profileStoredAfterLoginAndDeviceRegisteredOn1101() throws Exception {
        String mobile = "13700001601";
        smsLogin(mobile, true);
        List<JSONObject> saved = BackendServer.received("/userinfo/save");
        // A new account's profile is saved with the default prefix plus the last four digits of
        // the mobile (here 1601) as its name, along with the mobile and the channel app id.
        assertEquals("用户1601 " + mobile + " pappleeng", saved.get(saved.size() - 1).optString("userName") + " "
                + saved.get(saved.size() - 1).optString("phone") + " " + saved.get(saved.size() - 1).optString("channelAppId"));
        String userId = UserStore.getUserIdString(app);
        JSONObject profile = new JSONObject().put("userId", Integer.parseInt(userId)).put("userName", "小明").put("birthday", "2001-02-03")
                .put("headImgUrl", "http://img.example/a.png").put("educational", "本科").put("registerId", 42).put("isClose", 1);
        // Saving through UserInfoApi replies with the userId, and it gives the second login a
        // profile to load.
        assertEquals(userId, RetrofitClient.INSTANCE.createService(UserInfoApi.class).saveUserInfo(profile).execute().body().getValue());

        // The second login pulls the saved profile into UserStore. Name, birthday, image and
        // education arrive as given, registerId as 42, and isClose 1 is read back as WordAutoSpeak
        // 1.
        LoginPresenter presenter = new LoginPresenter(smsLogin(mobile, false));
        assertEquals("小明 2001-02-03 http://img.example/a.png 本科", UserStore.getNickName(app) + " " + UserStore.getBirthday(app)
                + " " + UserStore.getImageUrl(app) + " " + UserStore.getUserEducation(app));
        assertEquals(42, UserStore.getUserRegisterId(app));
        assertEquals(1, UserStore.getWordAutoSpeak(app));
        UserStore.saveUserFromJson(app, new JSONObject().put("userId", userId).put("address", "广东省").put("district", "深圳市"), mobile);
        assertEquals("广东省 深圳市", UserStore.getAddress(app) + " " + UserStore.getDistrict(app));

        int registrations = BackendServer.received("/login/util/registeredDevice.action").size();
        // Of these two calls, exactly one request reaches the backend. The device uuid reads -1
        // until that answer is stored and is positive afterwards.
        presenter.registerDevice(1);
        presenter.registerDevice(1101);
        waitFor(() -> UserStore.getDeviceUuid(app) != -1L);
        assertTrue(UserStore.getDeviceUuid(app) > 0);
        assertEquals(registrations + 1, BackendServer.received("/login/util/registeredDevice.action").size());
    }
}
