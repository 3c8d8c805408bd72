// Stand-in for JVerification (one-click sign-in with the device's own number): verification is possible
// when the TelephonyManager reports a ready SIM with a line1Number; the login token encodes that number
// (numberOfToken reads it back); answers come on the main thread; the auth page is a full-screen dialog.
package cn.jiguang.verifysdk.api;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JVerificationInterface {
    private static boolean initSuccess;
    private static JVerifyUIConfig uiConfig;
    private static Dialog authPage;

    /**
     * Ignores the flag, where the real SDK switches its debug logging.
     */
    public static void setDebugMode(boolean debug) {
    }

    /**
     * Always succeeds with 8000 and contacts no server, where the real SDK's init can fail.
     */
    public static void init(Context context, RequestCallback<String> callback) {
        initSuccess = true;
        onMain(() -> callback.onResult(8000, "init success"));
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    /**
     * Only checks for a ready SIM; the real check also looks at the network, which this ignores.
     */
    public static boolean checkVerifyEnable(Context context) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * The timeout is ignored.
     */
    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        boolean ok = initSuccess && number(context) != null;
        onMain(() -> listener.onResult(ok ? 7000 : 7001, ok ? "prefetch mobile number success" : "no mobile number"));
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        uiConfig = config;
    }

    /** Shows the auth page on context (an Activity); autoFinish closes it after a 6000. */
    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener, AuthPageEventListener events) {
        String number = initSuccess && checkVerifyEnable(context) ? number(context) : null;
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        String operator = tm == null || tm.getSimOperatorName() == null ? "" : tm.getSimOperatorName();
        if (number == null) {
            onMain(() -> listener.onResult(6001, "fetch token failed", operator));
            return;
        }
        JVerifyUIConfig c = uiConfig != null ? uiConfig : new JVerifyUIConfig.Builder().build();
        // A dialog stands in for the real SDK's own auth activity, so it shows up among dialogs,
        // not as a started screen.
        Dialog page = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        CheckBox box = new CheckBox(context);
        box.setContentDescription("同意协议");
        box.setOnCheckedChangeListener((b, checked) -> {
            if (events != null) events.onEvent(checked ? 6 : 7, checked ? "checkbox checked" : "checkbox unchecked");
        });
        root.addView(box);

        Button login = new Button(context);
        login.setText(c.logBtnText);
        root.addView(login);

        for (int i = 0; i < c.customViews.size(); i++) {
            View v = c.customViews.get(i);
            JVerifyUIConfig.CustomViewClick click = c.customClicks.get(i);
            if (click != null) v.setOnClickListener(view -> click.onClicked(context, view));
            root.addView(v);
        }

        login.setOnClickListener(v -> {
            if (!box.isChecked()) {
                if (c.hintToast != null) c.hintToast.show();
                return;
            }
            if (autoFinish) dismissLoginAuthActivity();
            listener.onResult(6000, tokenOf(number), operator);
        });
        page.setOnCancelListener(d -> {
            authPage = null;
            listener.onResult(6002, "user cancelled", operator);
        });
        page.setContentView(root);
        dismissLoginAuthActivity();
        authPage = page;
        page.show();
    }

    public static void dismissLoginAuthActivity() {
        if (authPage != null) {
            authPage.dismiss();
            authPage = null;
        }
    }

    /** The phone number a login token was made for, or null when it is no token of this service. */
    public static String numberOfToken(String token) {
        try {
            String[] parts = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split("\\|");
            return parts.length == 3 && "jv".equals(parts[0]) && !parts[1].isEmpty() ? parts[1] : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String tokenOf(String number) {
        String raw = "jv|" + number + "|" + System.currentTimeMillis();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    private static String number(Context context) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) return null;
        try {
            String n = tm.getLine1Number();
            return TextUtils.isEmpty(n) ? null : n;
        } catch (SecurityException e) {
            return null;
        }
    }
}
