// Stand-in for JVerification: what the auth page takes from its configuration (the login button's text, the
// hint toast, the app's own views with their clicks); the setters of its look are taken and left unused.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class JVerifyUIConfig {
    String logBtnText = "一键登录";
    Toast hintToast;
    final List<View> customViews = new ArrayList<>();
    final List<CustomViewClick> customClicks = new ArrayList<>();

    public interface CustomViewClick {
        void onClicked(Context context, View view);
    }

    public static class Builder {
        private final JVerifyUIConfig c = new JVerifyUIConfig();

        /** finishFlag is left unused: no caller closes the page on a click of its views. */
        public Builder addCustomView(View view, boolean finishFlag, CustomViewClick click) {
            c.customViews.add(view);
            c.customClicks.add(click);
            return this;
        }

        public Builder setLogBtnText(String v) { c.logBtnText = v; return this; }
        public Builder enableHintToast(boolean enable, Toast toast) { c.hintToast = enable ? toast : null; return this; }

        /**
         * These look settings are dropped, where the real SDK applies them to its auth page.
         */
        public Builder setAuthBGImgPath(String v) { return this; }
        public Builder setStatusBarTransparent(boolean v) { return this; }
        public Builder setNavHidden(boolean v) { return this; }
        public Builder setSloganHidden(boolean v) { return this; }
        public Builder setLogoWidth(int v) { return this; }
        public Builder setLogoHeight(int v) { return this; }
        public Builder setLogoOffsetY(int v) { return this; }
        public Builder setLogoImgPath(String v) { return this; }
        public Builder setNumberColor(int v) { return this; }
        public Builder setNumberSize(int v) { return this; }
        public Builder setNumberTextBold(boolean v) { return this; }
        public Builder setNumFieldOffsetY(int v) { return this; }
        public Builder setLogBtnTextSize(int v) { return this; }
        public Builder setLogBtnTextColor(int v) { return this; }
        public Builder setLogBtnImgPath(String v) { return this; }
        public Builder setLogBtnOffsetY(int v) { return this; }
        public Builder setLogBtnHeight(int v) { return this; }
        public Builder setLogBtnWidth(int v) { return this; }
        /**
         * No agreement links appear on the page, as these are dropped.
         */
        public Builder setAppPrivacyOne(String name, String url) { return this; }
        public Builder setAppPrivacyTwo(String name, String url) { return this; }
        public Builder setAppPrivacyColor(int base, int link) { return this; }
        public Builder setPrivacyTextWidth(int v) { return this; }
        public Builder setPrivacyOffsetX(int v) { return this; }
        public Builder setPrivacyTopOffsetY(int v) { return this; }
        public Builder setPrivacyText(String begin, String sep1, String sep2, String end) { return this; }
        public Builder setPrivacyWithBookTitleMark(boolean v) { return this; }
        public Builder setPrivacyCheckboxSize(int v) { return this; }
        public Builder setPrivacyTextSize(int v) { return this; }
        /**
         * Dropped, so the box always starts unchecked whatever is asked.
         */
        public Builder setPrivacyState(boolean v) { return this; }
        public Builder setUncheckedImgPath(String v) { return this; }
        public Builder setCheckedImgPath(String v) { return this; }

        public JVerifyUIConfig build() {
            return c;
        }
    }
}
