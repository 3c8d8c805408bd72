/*
 * Checks the phone-number rules shared by FreeLoginActivity and WxPhoneActivity, and how an abroad
 * number is carried into VerificationCodeActivity. typed() reduces each case to the send button's
 * state and the text the field kept, so one string shows both the enable rule and the length cap.
 * The last test points the backend at an address where calls fail and starts a new BackendServer
 * afterwards.
 */
package com.zenvetia.app.ui.launching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melsanor.piappleeng.R;
import com.zenvetia.core.utils.UserStore;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

import standin.backend.BackendServer;

public class LoginRulesTest extends LoginTest {
    /** Whether the screen's send button is enabled once the text is typed, and what the field kept of it. */
    private static String typed(Activity a, String number) {
        EditText phone = a.findViewById(R.id.et_phone);
        phone.setText(number);
        return a.findViewById(R.id.btn_sms_code).isEnabled() + " " + phone.getText();
    }

    @Test
    public void numberLengthRulesAtHomeAndAbroadOnBothPhoneScreens() {
        for (Activity a : new Activity[]{open(FreeLoginActivity.class, new Intent(app, FreeLoginActivity.class)),
                open(WxPhoneActivity.class, new Intent(app, WxPhoneActivity.class))}) {
            // At home the field keeps at most 11 digits and enables sending only at 11: 10 digits
            // stay disabled, and 12 typed digits are cut to the first 11.
            assertEquals("false 1380013800", typed(a, "1380013800"));
            assertEquals("true 13800138000", typed(a, "138001380001"));
            a.findViewById(R.id.check_switch_abroad).performClick();
            assertTrue(UserStore.isAbroadPhone(app));
            // Abroad the range is 7 to 13 digits: 6 stays disabled, 7 enables sending, and 14
            // typed digits are cut to 13.
            assertEquals("false 612345", typed(a, "612345"));
            assertEquals("true 6123456", typed(a, "6123456"));
            assertEquals("true 1234567890123", typed(a, "12345678901234"));
            // Switching back clears the field, so a number never carries over from one rule to the
            // other.
            a.findViewById(R.id.check_switch_abroad).performClick();
            assertEquals("", ((EditText) a.findViewById(R.id.et_phone)).getText().toString());
        }
    }

    @Test
    public void abroadNumberGoesWithItsStoredNationCode() {
        // With abroad mode and the country already stored, the screen opens in abroad mode and
        // shows them. Without showBack the back arrow is hidden.
        UserStore.setAbroadPhone(app, true);
        UserStore.setCountryCode(app, "MO,853");
        FreeLoginActivity login = open(FreeLoginActivity.class, new Intent(app, FreeLoginActivity.class));
        assertTrue(((CheckBox) login.findViewById(R.id.check_switch_abroad)).isChecked());
        assertEquals("MO +00853", text(login, R.id.tv_country_short) + " " + text(login, R.id.tv_country_code));
        assertEquals(View.GONE, login.findViewById(R.id.iv_back).getVisibility());

        VerificationCodeActivity a = open(VerificationCodeActivity.class, VerificationCodeActivity.Companion.createIntent(app, "61234567", "", 1));
        // The code screen sends a code on opening, and its send button stays disabled during the
        // countdown. The request carries the stored code 853 and type 2.
        waitFor(() -> !a.findViewById(R.id.tv_send_sms_code).isEnabled());
        List<JSONObject> sent = BackendServer.received("/login/util/sendSMS.action");
        assertEquals("853 2", sent.get(sent.size() - 1).optString("nationCode") + " " + sent.get(sent.size() - 1).optString("type"));
        // Even after a minute of idle time, the voice-code option stays hidden for this abroad
        // number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.GONE, a.findViewById(R.id.tv_send_voice_code).getVisibility());
    }

    @Test
    public void failedCallsShowTheirMessage() {
        // Calls to this address fail, so the automatic send on opening shows the send-failed
        // toast. With no active network, the next send shows the no-network toast instead.
        System.setProperty("zenvetia.backend", "http://localhost:1");
        try {
            VerificationCodeActivity a = open(VerificationCodeActivity.class, VerificationCodeActivity.Companion.createIntent(app, "13700001701", "", 1));
            assertEquals("发送失败", toast());
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            a.findViewById(R.id.tv_send_sms_code).performClick();
            assertEquals("网络未连接", toast());
        } finally {
            // Starting a new BackendServer in finally gives later tests a working backend even
            // when an assertion here failed.
            System.setProperty("zenvetia.backend", BackendServer.start().url());
        }
    }
}
