// Stand-in for JVerification (one-click sign-in with the device's own number): verification is possible
// when the TelephonyManager reports a ready SIM with a line1Number; the login token encodes that number
// (numberOfToken reads it back); answers come on the main thread; the auth page is a full-screen dialog.
package cn.jiguang.verifysdk.api;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JVerificationInterface {
    private static boolean initSuccess;
    private static JVerifyUIConfig uiConfig;
    private static Dialog authPage;

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context, RequestCallback<String> callback) {
        initSuccess = true;
        onMain(() -> callback.onResult(8000, "init success"));
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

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
        Dialog page = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        RelativeLayout root = new RelativeLayout(context);
        root.setBackgroundResource(drawable(context, c.authBGImgPath));

        ImageView logo = new ImageView(context);
        logo.setImageResource(drawable(context, c.logoImgPath));
        place(root, logo, c.logoWidth, c.logoHeight, -1, c.logoOffsetY);

        TextView num = new TextView(context);
        num.setText(number.length() > 7 ? number.substring(0, 3) + "****" + number.substring(number.length() - 4) : number);
        num.setTextColor(c.numberColor);
        num.setTextSize(c.numberSize);
        if (c.numberBold) num.setTypeface(Typeface.DEFAULT_BOLD);
        place(root, num, 0, 0, -1, c.numFieldOffsetY);

        Button login = new Button(context);
        login.setText(c.logBtnText);
        login.setTextSize(c.logBtnTextSize);
        login.setTextColor(c.logBtnTextColor);
        login.setBackgroundResource(drawable(context, c.logBtnImgPath));
        place(root, login, c.logBtnWidth, c.logBtnHeight, -1, c.logBtnOffsetY);

        LinearLayout privacy = new LinearLayout(context);
        CheckBox box = new CheckBox(context);
        box.setChecked(c.privacyState);
        box.setContentDescription("同意协议");
        checkImage(context, box, c);
        box.setOnCheckedChangeListener((b, checked) -> {
            checkImage(context, box, c);
            if (events != null) events.onEvent(checked ? 6 : 7, checked ? "checkbox checked" : "checkbox unchecked");
        });
        int boxPx = px(context, c.privacyCheckboxSize);
        privacy.addView(box, new LinearLayout.LayoutParams(boxPx, boxPx));
        TextView terms = new TextView(context);
        SpannableStringBuilder text = new SpannableStringBuilder(c.privacyText[0]);
        link(context, text, mark(c, c.privacyOneName), c.privacyOneUrl, c.privacyLinkColor);
        text.append(c.privacyText[1]);
        link(context, text, mark(c, c.privacyTwoName), c.privacyTwoUrl, c.privacyLinkColor);
        text.append(c.privacyText[2]);
        link(context, text, mark(c, "认证服务条款"), null, c.privacyLinkColor);
        text.append(c.privacyText[3]);
        terms.setText(text);
        terms.setTextColor(c.privacyColor);
        terms.setTextSize(c.privacyTextSize);
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        privacy.addView(terms, new LinearLayout.LayoutParams(px(context, c.privacyTextWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        place(root, privacy, 0, 0, c.privacyOffsetX, c.privacyTopOffsetY);

        for (int i = 0; i < c.customViews.size(); i++) {
            View v = c.customViews.get(i);
            if (v == null) continue;
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            boolean finish = c.customFinish.get(i);
            JVerifyUIConfig.CustomViewClick click = c.customClicks.get(i);
            if (finish || click != null) {
                v.setOnClickListener(view -> {
                    if (finish) dismissLoginAuthActivity();
                    if (click != null) click.onClicked(context, view);
                });
            }
            root.addView(v);
        }

        login.setOnClickListener(v -> {
            if (!box.isChecked()) {
                if (c.hintToastEnabled && c.hintToast != null) c.hintToast.show();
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

    private static int drawable(Context context, String name) {
        return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static void checkImage(Context context, CheckBox box, JVerifyUIConfig c) {
        int id = drawable(context, box.isChecked() ? c.checkedImgPath : c.uncheckedImgPath);
        if (id != 0) box.setButtonDrawable(id);
    }

    private static String mark(JVerifyUIConfig c, String name) {
        return name == null || !c.privacyWithBookTitleMark || name.startsWith("《") ? name : "《" + name + "》";
    }

    private static void link(Context context, SpannableStringBuilder text, String name, String url, int color) {
        if (name == null) return;
        int start = text.length();
        text.append(name);
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (url == null) return;
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static int px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Adds v to root: size in dp (0 wraps), x in dp from the left (-1 centres), y in dp from the top. */
    private static void place(RelativeLayout root, View v, int w, int h, int x, int y) {
        Context ctx = root.getContext();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                w > 0 ? px(ctx, w) : ViewGroup.LayoutParams.WRAP_CONTENT, h > 0 ? px(ctx, h) : ViewGroup.LayoutParams.WRAP_CONTENT);
        if (x < 0) lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(x < 0 ? 0 : px(ctx, x), px(ctx, y), 0, 0);
        root.addView(v, lp);
    }
}
