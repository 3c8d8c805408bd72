/*
 * Drives the code screen through sending, a voice resend, a wrong code, a new-account login and a
 * type 3 security check, checking the requests it posts to the test backend and what it stores
 * about the user.
 */
package com.zenvetia.app.ui.launching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.melsanor.piappleeng.R;
import com.zenvetia.core.utils.UserStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.backend.BackendServer;

public class VerificationCodeActivityTest extends LoginTest {
    private static String lastLogin(String key) {
        List<JSONObject> logins = BackendServer.received("/login/userManage/userLoginNew.action");
        // Reads the newest login request body; with none recorded the index is -1 and the list
        // throws.
        return logins.get(logins.size() - 1).optString(key);
    }

    @Test
    public void codeLoginBuildsNewAccountThenTypeThreeReLogsInByPassword() {
        String mobile = "13700001301";
        VerificationCodeActivity a = open(VerificationCodeActivity.class, VerificationCodeActivity.Companion.createIntent(app, mobile, "", 1));
        View sms = a.findViewById(R.id.tv_send_sms_code), voice = a.findViewById(R.id.tv_send_voice_code);
        assertEquals("验证码已发送至 137 **** 1301", text(a, R.id.tv_send_tips));
        waitFor(() -> !sms.isEnabled());
        assertTrue(text(a, R.id.tv_send_sms_code).endsWith("秒后重新发送"));
        assertEquals(View.GONE, voice.getVisibility());
        // Advancing the main looper's clock by sixty seconds runs the countdown to its end without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新发送", text(a, R.id.tv_send_sms_code));
        assertTrue(sms.isEnabled() && voice.getVisibility() == View.VISIBLE);

        voice.performClick();
        // The voice request shows a dialog while it runs; the extra second lets the new countdown
        // write its first text.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(a, R.id.tv_send_voice_code).endsWith("秒后可重新获取语音验证码"));
        assertFalse(voice.isEnabled());
        List<JSONObject> sent = BackendServer.received("/login/util/sendSMS.action");
        // Type 1 in the send request marks the voice code.
        assertEquals("1", sent.get(sent.size() - 1).optString("type"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(voice.isEnabled());
        sms.performClick();
        waitFor(() -> !sms.isEnabled());

        String code = BackendServer.lastSmsCode(mobile);
        // Adding one modulo 10000 always gives a different four-digit code, for example 1234
        // becomes 1235 and 9999 becomes 0000.
        typeCode(a, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertEquals("验证码输入错误", toast());
        typeCode(a, code);
        assertMainInNewTask(started(a));
        // The first code login for this number asks the backend to build the account.
        assertEquals("true", lastLogin("buildAccount"));
        assertTrue(UserStore.isLoggedIn(app));
        assertEquals(mobile, UserStore.getPhoneNum(app));

        VerificationCodeActivity again = open(VerificationCodeActivity.class, VerificationCodeActivity.Companion.createIntent(app, mobile, "pw1301", 3));
        assertEquals("安全验证", text(again, R.id.tv_title));
        typeSmsCode(again, mobile);
        assertMainInNewTask(started(again));
        assertEquals("验证成功", toast());
        // Type 3 logs in again with the password from the intent rather than by code.
        assertEquals("pwd pw1301", lastLogin("loginMethod") + " " + lastLogin("loginPsw"));
    }
}
