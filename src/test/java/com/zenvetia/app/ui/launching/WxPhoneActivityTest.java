/*
 * Walks the WeChat path for a number with no bound WeChat: the answer code leads to the phone
 * screen, which checks the number and opens the code screen to bind, after which the same answer
 * logs in directly.
 */
package com.zenvetia.app.ui.launching;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melsanor.piappleeng.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import standin.backend.BackendServer;

public class WxPhoneActivityTest extends LoginTest {
    private void weChatAnswers(String code) {
        // Stands in for WeChat's reply, carrying the auth code as the broadcast's bundleData
        // extra.
        app.sendBroadcast(new Intent("com.freestudy.app.ACTION_WE_CHAT_LOGIN").putExtra("bundleData", code));
    }

    @Test
    public void unboundWeChatBindsThroughPhoneAndCodeThenLogsInDirectly() {
        String mobile = "13700001401", wx = "wx-code-1401";
        smsLogin(mobile, true);
        FreeLoginActivity login = open(FreeLoginActivity.class, new Intent(app, FreeLoginActivity.class));
        weChatAnswers(wx);
        WxPhoneActivity wxPhone = open(WxPhoneActivity.class, started(login));
        EditText phone = wxPhone.findViewById(R.id.et_phone);
        View send = wxPhone.findViewById(R.id.btn_sms_code);
        // With the abroad switch on, an eight-digit number passes the check and goes on as
        // phoneNum.
        wxPhone.findViewById(R.id.check_switch_abroad).performClick();
        phone.setText("61234567");
        send.performClick();
        assertEquals("61234567", started(wxPhone).getStringExtra("phoneNum"));
        wxPhone.findViewById(R.id.check_switch_abroad).performClick();
        // Back on mainland numbers, a number starting with 2 is refused with a toast.
        phone.setText("23700001401");
        send.performClick();
        assertEquals("请输入正确的手机号", toast());
        phone.setText(mobile);
        send.performClick();
        Intent bind = started(wxPhone);
        // Type 2 is the code screen's bind mode.
        assertEquals(2, bind.getIntExtra("type", 0));

        VerificationCodeActivity code = open(VerificationCodeActivity.class, bind);
        typeSmsCode(code, mobile);
        assertMainInNewTask(started(code));
        List<JSONObject> logins = BackendServer.received("/login/userManage/userLoginNew.action");
        JSONObject last = logins.get(logins.size() - 1);
        assertEquals(wx + " true", last.optString("wechatCode") + " " + last.optString("bindWxAccount"));

        weChatAnswers(wx);
        assertMainInNewTask(started(login));
    }
}
