/*
 * Walks FreeLoginActivity through its phone login screen in one test. It covers the extras the
 * screen opens with, the agreement gate and number check before the code screen starts, the abroad
 * switch with the country picker, and tourist entry. It then checks the agreement links, the login
 * checker and receiver cleanup. The helpers open, started, toast and text come from LoginTest.
 * EventReporter's sink is set only for the tourist check and is dropped after the test, so later
 * tests do not record into this list.
 */
package com.zenvetia.app.ui.launching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melsanor.piappleeng.EventReporter;
import com.melsanor.piappleeng.R;
import com.zenvetia.app.web.ZenvetiaWebActivity;
import com.zenvetia.core.utils.UserStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FreeLoginActivityTest extends LoginTest {
    @After
    public void dropSink() {
        EventReporter.INSTANCE.setSink(null);
    }

    @Test
    public void agreementNumberAbroadCountryTouristAndLinks() {
        // The Toast extra is shown on opening, and showBack makes the back arrow visible.
        FreeLoginActivity a = open(FreeLoginActivity.class, new Intent(app, FreeLoginActivity.class)
                .putExtra("Toast", "登录已过期").putExtra("showBack", true));
        assertEquals("登录已过期", toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_back).getVisibility());
        EditText phone = a.findViewById(R.id.et_phone);
        View send = a.findViewById(R.id.btn_sms_code);

        phone.setText("13800138000");
        // Sending is blocked until the agreement box is ticked: a toast asks for consent and no
        // screen starts.
        send.performClick();
        assertEquals("请先阅读并同意用户协议和隐私政策", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.agree_protocol).performClick();
        send.performClick();
        Intent code = started(a);
        assertEquals(VerificationCodeActivity.class.getName(), code.getComponent().getClassName());
        assertEquals("13800138000", code.getStringExtra("phoneNum"));
        assertEquals(1, code.getIntExtra("type", 0));
        // This number, which starts with 2, is rejected by toast instead of opening the code
        // screen.
        phone.setText("23800138000");
        send.performClick();
        assertEquals("请输入正确的手机号", toast());

        // Switching to abroad clears the typed number and shows the country row.
        a.findViewById(R.id.check_switch_abroad).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_country).getVisibility());
        assertEquals("", phone.getText().toString());
        a.findViewById(R.id.tv_country_short).performClick();
        Intent picker = started(a);
        CountryCodeActivity countries = open(CountryCodeActivity.class, picker);
        RecyclerView rv = countries.findViewById(R.id.rv);
        // The list fills asynchronously, so each poll advances the main looper by 20 ms until more
        // than two rows exist.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return rv.getChildCount() > 2;
        });
        rv.getChildAt(2).performClick();
        // The picker's result code and intent are handed to the login screen by hand. Choosing the
        // third row stores MO,853 and shows the code as +00853.
        shadowOf(a).receiveResult(picker, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("MO,853", UserStore.getCountryCode(app));
        assertEquals("+00853", text(a, R.id.tv_country_code));
        // Abroad, a 7-digit number is accepted and passed on unchanged.
        phone.setText("6123456");
        send.performClick();
        assertEquals("6123456", started(a).getStringExtra("phoneNum"));

        List<Object> events = new ArrayList<>();
        EventReporter.INSTANCE.setSink(events::add);
        // Tourist entry starts the main screen in a new task and reports loginState in through the
        // sink.
        a.findViewById(R.id.tv_tourist).performClick();
        assertMainInNewTask(started(a));
        assertEquals("[{\"eventName\":\"loginState\",\"param\":\"{\\\"value\\\":\\\"in\\\"}\"}]", events.toString());

        a.findViewById(R.id.user_protocol).performClick();
        assertEquals("http://store.example/index/agreement.html", started(a).getStringExtra("url"));
        a.findViewById(R.id.privacy_protocol).performClick();
        Intent privacy = started(a);
        assertEquals(ZenvetiaWebActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("隐私政策", privacy.getStringExtra("title"));

        // The screen's login checker answers the stored session, and a closed screen leaves no receiver behind.
        assertFalse(a.isLoggedIn());
        UserStore.setHasLogin(app, true);
        assertTrue(a.isLoggedIn());
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        Robolectric.buildActivity(FreeLoginActivity.class).setup().destroy();
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
