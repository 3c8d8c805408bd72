/*
 * Drives MainActivity under Robolectric the way its Dart side would. The helpers send calls over
 * the NativeBridge method channel, read each reply as a JSON array of a status and a payload
 * string, and record every JSON event pushed on the event channel. start() must run before send,
 * call or logIn, because it sets the controller, activity and messenger fields those helpers read.
 * Each test then checks one group of bridge methods against the replies, the screens started, the
 * user data stored and the requests recorded by BackendServer.
 */
package com.melsanor.piappleeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvetia.app.ui.launching.FreeLoginActivity;
import com.zenvetia.app.ui.launching.LoginPresenter;
import com.zenvetia.app.ui.launching.LoginView;
import com.zenvetia.app.ui.launching.OneClickLoginActivity;
import com.zenvetia.app.web.ZenvetiaWebActivity;
import com.zenvetia.core.VersionUpdateEvent;
import com.zenvetia.core.utils.PreferenceHelper;
import com.zenvetia.core.utils.SharedPrefs;
import com.zenvetia.core.utils.UserStore;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

/** MainActivity as the Dart side sees it: calls on its method channel, events on its event channel. */
public class MainActivityTest extends AppTest {
    /**
     * Every bridge reply is a two-element JSON array. These are the exact texts of a bare success
     * and a bare failure, compared as whole strings, so a reply that carries a payload never
     * matches them.
     */
    private static final String SUCCESS = "[\"success\",null]";
    private static final String FAIL = "[\"fail\",null]";

    /**
     * Each entry is one event's raw JSON with eventName and param keys. The list is copy-on-write
     * so the test can read it by index while the channel listener keeps appending to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger messenger;
    /**
     * Counts onLoginSuccess calls from the LoginView built in logIn. It is volatile so the waitFor
     * poll sees the count the callback writes.
     */
    private volatile int loginsShown;

    /**
     * PreferenceHelper is reached through a shared instance, so without this a scheme URI stored
     * by one test would still be there in the next. getRnSchemeUri is expected to fail while none
     * is stored.
     */
    @After
    public void forgetSchemeUri() {
        PreferenceHelper.getInstance().put("rnSchemeUri", null);
    }

    /** Starts MainActivity as the launcher does and listens on its event channel as Dart does. */
    private void start() {
        // setup() takes the activity through create, start and resume, so the Flutter engine
        // exists before the messenger is taken from it. Calling start() again, as the privacy test
        // does, replaces all three fields with a new activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Events arrive as JSON strings and are only appended here; lastEvent parses them when
        // asked.
        assertTrue(messenger.listen("com.melsanor.pappleeng/EventReminder", null, e -> events.add((String) e)));
        // A condition that already holds turns waitFor into a single settle step, taken before the
        // test looks at anything start-up may have posted.
        waitFor(() -> true);
    }

    /** Dart calls the NativeBridge channel; the reply lands in the array. */
    private String[] send(String method, String... args) {
        // A one-element array lets the anonymous Result hand back the reply. The slot stays null
        // until Dart would get an answer, so a caller can tell a synchronous reply from a pending
        // one. Errors and notImplemented are folded into strings, so one field covers all three
        // outcomes.
        String[] reply = new String[1];
        messenger.invokeMethod("com.melsanor.pappleeng/NativeBridge", method, Arrays.asList(args), new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = (String) result;
            }

            public void error(String code, String message, Object details) {
                reply[0] = "error " + code;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // Returns at once without waiting. The updateUserInfo and AccountUtils tests read the slot
        // straight away to show that a reply came, or did not come, synchronously.
        return reply;
    }

    private String call(String method, String... args) {
        String[] reply = send(method, args);
        // Blocks until one of the three Result callbacks has filled the slot.
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** The reply's payload object, after checking its status. */
    private static JSONObject payload(String reply, String status) throws Exception {
        // The status is asserted before the second element is parsed. That element is itself JSON
        // text, so it is parsed a second time into an object.
        JSONArray array = new JSONArray(reply);
        assertEquals(status, array.getString(0));
        return new JSONObject(array.getString(1));
    }

    private String lastEvent(String name) throws Exception {
        // Walks from the newest event back, so when several events share a name the latest one's
        // param is returned. Null means no event of that name arrived.
        for (int i = events.size() - 1; i >= 0; i--) {
            JSONObject event = new JSONObject(events.get(i));
            if (name.equals(event.getString("eventName"))) return event.getString("param");
        }
        return null;
    }

    private static Intent nextScreen(Class<?> type) {
        // getNextStartedActivity removes the intent it returns from the queue, so calls made one
        // after another inspect launches in the order they happened. If nothing was started the
        // intent is null, and getComponent throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private DialogFragment privacyDialog() {
        // Looked up by tag on every call because the dialog belongs to the current activity's
        // fragment manager. It returns null once the dialog is dismissed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("privacy");
    }

    /** A new account logs in by SMS code through LoginPresenter, as the code screen does; it ends once the
     * uploaded profile has been fetched again (the one onLoginSuccess). */
    private void logIn(String mobile) {
        // Only onLoginSuccess matters here. The other callbacks ignore their input, and isLoggedIn
        // always answers true.
        LoginPresenter presenter = new LoginPresenter(new LoginView() {
            public void onAccountChecked(boolean isNewAccount) {
            }

            public void onWechatNotBound() {
            }

            public void showMessage(String msg) {
            }

            public void onLoginSuccess() {
                loginsShown++;
            }

            public void onSmsSent() {
            }

            public void onSmsCodeVerified() {
            }

            public Context getContext() {
                return activity;
            }

            public boolean isLoggedIn() {
                return true;
            }
        });
        // The steps must run in this order. The code can be read from BackendServer only after it
        // is sent, and verification must store the SMS token before loginByCode. Each wait covers
        // the asynchronous reply of the step before it.
        presenter.sendSms(mobile, 0);
        waitFor(() -> BackendServer.lastSmsCode(mobile) != null);
        presenter.verifySmsCode(mobile, BackendServer.lastSmsCode(mobile));
        waitFor(() -> !UserStore.getSmsToken(activity).isEmpty());
        presenter.loginByCode(mobile, true);
        // Waits for exactly one success, so logIn is meant to run once per test. A second call
        // would find the count already at 1 and return before its own login finished.
        waitFor(() -> loginsShown == 1);
    }

    /**
     * The first span opens the user agreement and the second the privacy policy. Each opens
     * ZenvetiaWebActivity with title and url extras.
     */
    @Test
    public void privacyDialogShowsUntilAgreedAndItsLinksOpenTheAgreements() {
        start();
        TextView content = privacyDialog().requireView().findViewById(R.id.privacy_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        Intent page = nextScreen(ZenvetiaWebActivity.class);
        assertEquals("用户协议", page.getStringExtra("title"));
        assertEquals("http://store.example/index/sdjgfwxy.html", page.getStringExtra("url"));
        links[1].onClick(content);
        page = nextScreen(ZenvetiaWebActivity.class);
        assertEquals("隐私政策", page.getStringExtra("title"));
        assertEquals("https://h-bd.example/#/secretsAgreement", page.getStringExtra("url"));

        // Disagreeing finishes the activity without recording consent, so the next start shows the
        // dialog again.
        privacyDialog().requireView().findViewById(R.id.disagree_btn).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(UserStore.isPrivacyConfirmed(activity));

        start();
        // Agreeing records consent and dismisses the dialog. The third start checks that the
        // stored consent keeps the dialog from showing.
        privacyDialog().requireView().findViewById(R.id.agree_btn).performClick();
        waitFor(() -> true);
        assertTrue(UserStore.isPrivacyConfirmed(activity));
        assertNull(privacyDialog());
        assertFalse(activity.isFinishing());
        start();
        assertNull(privacyDialog());
    }

    @Test
    public void skipPageOpensLoginOrWebPageAndFailsUnknownActions() throws Exception {
        start();
        // Which login screen callLogin opens depends on the stored fast-login flag: unset gives
        // FreeLoginActivity, set gives OneClickLoginActivity.
        assertEquals(SUCCESS, call("rnSkipPage", "callLogin"));
        nextScreen(FreeLoginActivity.class);
        UserStore.setCanLoginFast(activity, true);
        assertEquals(SUCCESS, call("rnSkipPage", "callLogin"));
        nextScreen(OneClickLoginActivity.class);

        // callNativeWebView takes a JSON argument whose title and url are passed on unchanged as
        // extras.
        assertEquals(SUCCESS, call("rnSkipPage", "callNativeWebView", "{\"title\":\"课程\",\"url\":\"https://h5.example/course\"}"));
        Intent page = nextScreen(ZenvetiaWebActivity.class);
        assertEquals("课程", page.getStringExtra("title"));
        assertEquals("https://h5.example/course", page.getStringExtra("url"));

        // An unknown action still gets a reply, with status fail and an errorMsg that names the
        // action.
        assertEquals("没有找到方法callQuiz,请更新至最新版本app",
                payload(call("rnSkipPage", "callQuiz"), "fail").getString("errorMsg"));
    }

    @Test
    public void callEventAnswersUserLocationDeviceConfigAndSchemeData() throws Exception {
        start();
        // Before any login, userInfo reports fail but still carries a payload with empty identity
        // fields and the network flag.
        JSONObject user = payload(call("rnCallEvent", "userInfo"), "fail");
        assertEquals("", user.getString("userId"));
        assertEquals("", user.getString("nickName"));
        assertTrue(user.has("isWifi"));

        JSONObject location = payload(call("rnCallEvent", "locationInfo"), "success");
        // With no stored latlng, both coordinates come back as the string -1. Once latlng is
        // stored as longitude;latitude, it is split on the semicolon: 116.40;39.90 gives longitude
        // 116.40 and latitude 39.90, in that order.
        assertEquals("-1", location.getString("longitude"));
        assertEquals("-1", location.getString("latitude"));
        SharedPrefs.getInstance(activity).put("latlng", "116.40;39.90");
        location = payload(call("rnCallEvent", "locationInfo"), "success");
        assertEquals("116.40", location.getString("longitude"));
        assertEquals("39.90", location.getString("latitude"));

        JSONObject device = payload(call("rnCallEvent", "deviceInfo"), "success");
        assertEquals("android-35", device.getString("osVersion"));
        assertEquals("1.0.0", device.getString("appVersion"));
        assertEquals("android", device.getString("platform"));
        assertEquals("Release", payload(call("rnCallEvent", "configParam"), "success").getString("config"));

        // getRnSchemeUri fails until an activity is opened from a VIEW intent. Its payload is then
        // the plain URI string, not an object, so the array is read directly instead of through
        // payload.
        assertEquals(FAIL, call("rnCallEvent", "getRnSchemeUri"));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("pappleeng://course?id=7"))).setup();
        JSONArray scheme = new JSONArray(call("rnCallEvent", "getRnSchemeUri"));
        assertEquals("success", scheme.getString(0));
        assertEquals("pappleeng://course?id=7", scheme.getString(1));

        assertEquals("没有找到方法callQuiz,请更新至最新版本app",
                payload(call("rnCallEvent", "callQuiz"), "fail").getString("errorMsg"));
    }

    @Test
    public void toastEventsShowTheTextInALottieToastAndFailWithoutText() {
        start();
        // Each toast event shows a custom toast view whose text comes from the text argument and
        // which holds a Lottie animation view.
        for (String event : new String[]{"showFailToast", "showCompleteToast", "showWarnText"}) {
            assertEquals(SUCCESS, call("rnCallEvent", event, "{\"text\":\"" + event + "\"}"));
            View toast = ShadowToast.getLatestToast().getView();
            assertEquals(event, ((TextView) toast.findViewById(R.id.tv_tips)).getText().toString());
            assertTrue(toast.findViewById(R.id.lav_toast) instanceof LottieAnimationView);
        }
        // A JSON argument without text is refused with a bare failure.
        assertEquals(FAIL, call("rnCallEvent", "showWarnText", "{}"));
    }

    @Test
    public void accountUtilsSavesAndGetsTheNickName() throws Exception {
        start();
        // The save is sent without waiting, and the slot is checked after a settle step:
        // saveNickName sends no reply at all, while getNickName then returns the saved name.
        String[] saved = send("rnCallEvent", "AccountUtils", "{\"opt\":\"saveNickName\",\"nickName\":\"小明\"}");
        waitFor(() -> true);
        assertNull(saved[0]);
        assertEquals("小明", payload(call("rnCallEvent", "AccountUtils", "{\"opt\":\"getNickName\"}"), "success").getString("nickName"));
    }

    @Test
    public void updateUserInfoChecksTheNicknameAndStoresWhatTheBackendAccepts() throws Exception {
        start();
        logIn("13800000071");
        String userId = UserStore.getUserIdString(activity);
        // Invalid or unchanged nicknames fail before anything is sent.
        assertEquals(FAIL, send("rnCallEvent", "updateUserInfo", "{\"nickName\":\"bad name!\"}")[0]);
        // A fresh account's nickname is the default prefix followed by the last four digits of the
        // mobile, here 0071. This value is therefore unchanged and is refused at once.
        assertEquals(FAIL, send("rnCallEvent", "updateUserInfo", "{\"nickName\":\"用户0071\"}")[0]);

        // A valid change replies success once the backend call returns. The last request recorded
        // for changeNickNameNew must carry the new name and the logged-in userId.
        assertEquals(SUCCESS, call("rnCallEvent", "updateUserInfo",
                "{\"nickName\":\"小七\",\"birthday\":\"2000-01-02\",\"gender\":\"1\",\"avatarUrl\":\"https://img.example/7.png\"}"));
        List<JSONObject> sent = BackendServer.received("login/userManage/changeNickNameNew");
        assertEquals("小七", sent.get(sent.size() - 1).getString("nickName"));
        assertEquals(userId, sent.get(sent.size() - 1).getString("userId"));
        // The other fields are stored after the reply, so the test waits for them rather than
        // asserting them at once.
        waitFor(() -> "1".equals(UserStore.getSex(activity)) && "2000-01-02".equals(UserStore.getBirthday(activity))
                && "https://img.example/7.png".equals(UserStore.getImageUrl(activity)));

        // After login, userInfo succeeds and reflects every stored field, including the gender,
        // birthday and avatar from the update above.
        JSONObject user = payload(call("rnCallEvent", "userInfo"), "success");
        assertEquals(userId, user.getString("userId"));
        assertEquals("13800000071", user.getString("mobile"));
        assertEquals("小七", user.getString("nickName"));
        assertEquals("1", user.getString("gender"));
        assertEquals("2000-01-02", user.getString("birthday"));
        assertEquals("https://img.example/7.png", user.getString("avatar"));
    }

    @Test
    public void loginPublishesInAndLogOutClearsTheAccountPublishesOutAndFinishes() throws Exception {
        start();
        logIn("13800000081");
        // loginState is published as a JSON param whose value is in after login and out after
        // callLogOut. callLogOut also clears the account and finishes the screen.
        assertEquals("{\"value\":\"in\"}", lastEvent("loginState"));
        assertEquals(SUCCESS, call("rnCallEvent", "callLogOut"));
        assertEquals("{\"value\":\"out\"}", lastEvent("loginState"));
        assertFalse(UserStore.isLoggedIn(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionEventsAnswerTheBackendsNewerReleaseAndEnqueueItsApk() throws Exception {
        start();
        // Start-up posts the version check, and the bridge answers from the event it stores, so
        // the test waits for that event first.
        waitFor(() -> VersionUpdateEvent.getCurrentEvent() != null);
        String apk = backend.url() + "/download/pappleeng-1.1.0.apk";
        // The payload copies the backend release's name, code, download URL and description.
        JSONObject version = payload(call("rnCallEvent", "checkNewVersion"), "success");
        assertEquals("1.1.0", version.getString("versionName"));
        assertEquals(2, version.getInt("versionCode"));
        assertEquals(apk, version.getString("appUrl"));
        assertEquals("新增课程提醒，修复已知问题", version.getString("versionDesc"));
        assertFalse(version.getBoolean("needUpdate"));

        // doUpdate replies with an empty JSON object as text and enqueues a DownloadManager
        // request. Its id is kept in UserStore, which is how the shadow finds the request whose
        // URI is checked.
        assertEquals("[\"success\",\"{}\"]", call("rnCallEvent", "doUpdate"));
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(downloads).getRequest(UserStore.getDownloadId(activity));
        assertEquals(Uri.parse(apk), shadowOf(request).getUri());
    }

    @Test
    public void selectProvinceBroadcastReachesDartUntilTheScreenIsDestroyed() throws Exception {
        start();
        // The broadcast is limited to the app's own package. Its extras become the name and id of
        // a selectedProvince event.
        Intent select = new Intent("com.freestudy.app.ACTION_SELECT_PROVINCE").setPackage(activity.getPackageName())
                .putExtra("provinceName", "浙江省").putExtra("provinceId", 33);
        activity.sendBroadcast(select);
        waitFor(() -> !events.isEmpty());
        JSONObject province = new JSONObject(lastEvent("selectedProvince"));
        assertEquals("浙江省", province.getString("name"));
        assertEquals(33, province.getInt("id"));
        // A receiver with no province listener ignores it.
        new FreeStudyBroadcastReceiver().onReceive(activity, select);

        // Destroying the screen must unregister its receiver. The same broadcast sent afterwards
        // adds no event to a list that was emptied just before it.
        controller.destroy();
        events.clear();
        activity.getApplicationContext().sendBroadcast(select);
        waitFor(() -> true);
        assertTrue(events.isEmpty());
    }
}
