/*
 * Tests the WeChat events Dart sends to MainActivity over the NativeBridge method channel. dart
 * invokes rnCallEvent with an event name and JSON through the Flutter engine's binary messenger,
 * idles the main looper and returns the Reply holding the result. Results are JSON text such as
 * ["success",null]. Tests that expect WeChat present call installWeChat first. Outgoing requests
 * are checked as started intents, and answers are fed back with deliver, which builds the activity
 * the manifest resolves the intent to.
 */
package com.zenvetia.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.melsanor.piappleeng.AppTest;
import com.melsanor.piappleeng.MainActivity;
import com.melsanor.piappleeng.R;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zenvetia.core.ui.LaunchWechatApp;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

/** J10: the WeChat events the Dart side sends through MainActivity's channel. */
public class WeChatChannelTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * value stays null until success is called. error and notImplemented throw AssertionError, so
     * any other outcome fails the test at once.
     */
    static final class Reply implements MethodChannel.Result {
        Object value;

        @Override public void success(Object result) { value = result; }
        @Override public void error(String code, String message, Object details) { throw new AssertionError(code); }
        @Override public void notImplemented() { throw new AssertionError("notImplemented"); }
    }

    @Before
    public void openMain() {
        // Privacy confirmation is stored before MainActivity is built.
        UserStore.setConfirmPrivacy(app, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Reply dart(String event, String json) {
        Reply reply = new Reply();
        main.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .invokeMethod("com.melsanor.pappleeng/NativeBridge", "rnCallEvent", Arrays.asList(event, json), reply);
        // Idling runs the handler so an immediate reply is filled before returning. A reply
        // answered later stays null here.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the text view of the app's own toast layout, after idling so posted toasts have
        // been shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_tips)).getText().toString();
    }

    private Intent started() {
        // Each call takes the next started activity off Robolectric's queue, so intents are
        // checked in start order. null means none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Hands an intent to the activity the manifest resolves it to (WeChat's answers go to the alias). */
    static Activity deliver(Intent intent) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        // targetActivity is set when the intent resolves to an activity-alias, and then the real
        // class behind it is built.
        Class<?> cls = Class.forName(info.targetActivity != null ? info.targetActivity : info.name);
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 200 by 120 ARGB bitmap, encoded as PNG for the share events.
        Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void assertShare(Intent answer, String transactionPrefix) {
        // Share requests go to the app's own wxapi.WXEntryActivity with the send-message command.
        assertEquals(app.getPackageName() + ".wxapi.WXEntryActivity", answer.getComponent().getClassName());
        assertEquals(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, answer.getIntExtra("wx_type", -1));
        assertTrue(answer.getStringExtra("wx_transaction").startsWith(transactionPrefix));
    }

    @Test
    public void copyTeacherIdAndShareToTimelineAndMiniProgram() throws Exception {
        installWeChat();
        // The event copies the ID to the clipboard, shows the copy toast and starts an activity in
        // WeChat's package.
        assertEquals("[\"success\",null]", dart("addTeacherWeChat", "{\"teacherWeChatID\":\"teacher_li\"}").value);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("teacher_li", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.video_add_teacher_copy_wechat), toast());
        assertEquals("com.tencent.mm", started().getComponent().getPackageName());

        String base64 = Base64.encodeToString(png(), Base64.NO_WRAP);
        // The base64 PNG is decoded and shared as an image, with a transaction starting with img.
        assertEquals("[\"success\",null]", dart("timeLineShare", "{\"imageBase64\":\"" + base64 + "\"}").value);
        assertShare(started(), "img");

        // imageUrl: the image is downloaded into the app's cache, loaded and shared once it is there.
        byte[] image = png();
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/share.png", ex -> {
            ex.sendResponseHeaders(200, image.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(image);
            }
        });
        images.start();
        try {
            String url = "http://localhost:" + images.getAddress().getPort() + "/share.png";
            assertEquals("[\"success\",null]", dart("miniProgramShare", "{\"title\":\"t\",\"pageUrl\":\"\",\"imageUrl\":\"" + url
                    + "\",\"miniProgramOriginalId\":\"gh_1\",\"miniProgramPath\":\"pages/a\"}").value);
            Intent[] answer = new Intent[1];
            // The share intent appears only after the reply, so started is polled. The one-element
            // array lets the lambda keep the intent it found.
            waitFor(() -> (answer[0] = started()) != null);
            assertShare(answer[0], "miniProgram");
        } finally {
            images.stop(0);
        }
        // With imageBase64 instead of imageUrl, the share intent is already started when dart
        // returns.
        assertEquals("[\"success\",null]", dart("miniProgramShare", "{\"imageBase64\":\"" + base64 + "\"}").value);
        assertShare(started(), "miniProgram");

        // A photo whose thumbnail stays over the limit even at the lowest quality is still shared.
        int[] pixels = new Random(1).ints(1000 * 1000).toArray();
        WeChatShare.shareMiniProgram(main, "", "gh_1", "pages/a", "t", "d",
                Bitmap.createBitmap(pixels, 1000, 1000, Bitmap.Config.ARGB_8888), 32);
        assertShare(started(), "miniProgram");
    }

    @Test
    public void miniProgramLaunchAndAuthenticationComeBackThroughWXEntryActivity() throws Exception {
        installWeChat();
        // gotoMiniProgram starts LaunchWechatApp. Its dialog's negative button finishes the screen
        // and sends the launch request to WeChat.
        dart("gotoMiniProgram", "{\"miniProgramOriginalId\":\"gh_1\",\"miniProgramPath\":\"pages/remind\"}");
        LaunchWechatApp launch = (LaunchWechatApp) deliver(started());
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertTrue(launch.isFinishing());
        Intent answer = started();
        assertEquals(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, answer.getIntExtra("wx_type", -1));
        // WeChat's answer is delivered to the alias, handled, and the receiving activity finishes.
        assertTrue(deliver(answer).isFinishing());

        // No result comes at once: the reply is kept until WeChat's answer is delivered.
        Reply reply = dart("wxAuthenticate", null);
        assertNull(reply.value);
        answer = started();
        String code = answer.getStringExtra("wx_code");
        assertFalse(code.isEmpty());
        deliver(answer);
        // Delivering the answer completes the kept reply with the code and stores it in UserStore.
        assertEquals("[\"success\",\"" + code + "\"]", reply.value);
        assertEquals(code, UserStore.getWxCode(app));

        // The user refuses in WeChat: the answer carries no code and Dart gets fail.
        reply = dart("wxAuthenticate", null);
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        Bundle extras = new Bundle();
        // toBundle writes the denied response into extras. putExtras then overrides the same keys
        // in WeChat's answer intent.
        denied.toBundle(extras);
        deliver(started().putExtras(extras));
        assertEquals("[\"fail\",\"\"]", reply.value);
    }

    @Test
    public void withoutWeChatEachEventToastsAndFails() throws Exception {
        String notInstalled = app.getString(R.string.wx_app_not_installed_tips);
        String fail = "[\"fail\",\"" + notInstalled + "\"]";
        // Each event fails with the not-installed text, which is also shown as a toast.
        assertEquals(fail, dart("addTeacherWeChat", "{\"teacherWeChatID\":\"teacher_li\"}").value);
        assertEquals(notInstalled, toast());
        assertEquals(fail, dart("timeLineShare", "{\"imageBase64\":\"\"}").value);
        assertEquals(fail, dart("miniProgramShare", "{\"imageBase64\":\"\"}").value);
        int toasts = ShadowToast.shownToastCount();
        // wxAuthenticate only toasts: its reply stays parked for a login that cannot come.
        assertNull(dart("wxAuthenticate", null).value);
        assertEquals(notInstalled, toast());
        // Exactly one new toast, and no event here started any activity.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(started());

        dart("gotoMiniProgram", "{\"miniProgramOriginalId\":\"gh_1\",\"miniProgramPath\":\"\"}");
        // LaunchWechatApp still opens. Only its negative button finds WeChat missing, toasting
        // instead of starting anything.
        deliver(started());
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertEquals(app.getString(R.string.core_not_install_wechat_tips), toast());
        assertNull(started());
    }
}
