// Stand-in for JVerification: the look of the auth page (sizes and offsets in dp, images by drawable name).
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class JVerifyUIConfig {
    String authBGImgPath, logoImgPath, logBtnImgPath, uncheckedImgPath, checkedImgPath;
    String logBtnText = "一键登录";
    String privacyOneName, privacyOneUrl, privacyTwoName, privacyTwoUrl;
    String[] privacyText = {"", "", "", ""};
    int logoWidth = 80, logoHeight = 80, logoOffsetY = 80, numberColor = Color.BLACK, numberSize = 18, numFieldOffsetY = 200;
    int logBtnTextSize = 16, logBtnTextColor = Color.WHITE, logBtnOffsetY = 260, logBtnHeight = 45, logBtnWidth = 290;
    int privacyColor = Color.GRAY, privacyLinkColor = Color.BLUE, privacyTextWidth = 270, privacyOffsetX = 20;
    int privacyTopOffsetY = 330, privacyCheckboxSize = 16, privacyTextSize = 12;
    boolean numberBold, privacyState, privacyWithBookTitleMark, hintToastEnabled;
    Toast hintToast;
    final List<View> customViews = new ArrayList<>();
    final List<Boolean> customFinish = new ArrayList<>();
    final List<CustomViewClick> customClicks = new ArrayList<>();

    public interface CustomViewClick {
        void onClicked(Context context, View view);
    }

    public static class Builder {
        private final JVerifyUIConfig c = new JVerifyUIConfig();

        public Builder setAuthBGImgPath(String v) { c.authBGImgPath = v; return this; }

        /** The stand-in's page draws under the status bar anyway. */
        public Builder setStatusBarTransparent(boolean v) { return this; }

        /** The stand-in's page has no navigation bar. */
        public Builder setNavHidden(boolean v) { return this; }

        /** The stand-in's page shows no slogan. */
        public Builder setSloganHidden(boolean v) { return this; }

        /** finishFlag: a click on the view also closes the page. */
        public Builder addCustomView(View view, boolean finishFlag, CustomViewClick click) {
            c.customViews.add(view);
            c.customFinish.add(finishFlag);
            c.customClicks.add(click);
            return this;
        }

        public Builder setLogoWidth(int v) { c.logoWidth = v; return this; }
        public Builder setLogoHeight(int v) { c.logoHeight = v; return this; }
        public Builder setLogoOffsetY(int v) { c.logoOffsetY = v; return this; }
        public Builder setLogoImgPath(String v) { c.logoImgPath = v; return this; }
        public Builder setNumberColor(int v) { c.numberColor = v; return this; }
        public Builder setNumberSize(int v) { c.numberSize = v; return this; }
        public Builder setNumberTextBold(boolean v) { c.numberBold = v; return this; }
        public Builder setNumFieldOffsetY(int v) { c.numFieldOffsetY = v; return this; }
        public Builder setLogBtnText(String v) { c.logBtnText = v; return this; }
        public Builder setLogBtnTextSize(int v) { c.logBtnTextSize = v; return this; }
        public Builder setLogBtnTextColor(int v) { c.logBtnTextColor = v; return this; }
        public Builder setLogBtnImgPath(String v) { c.logBtnImgPath = v; return this; }
        public Builder setLogBtnOffsetY(int v) { c.logBtnOffsetY = v; return this; }
        public Builder setLogBtnHeight(int v) { c.logBtnHeight = v; return this; }
        public Builder setLogBtnWidth(int v) { c.logBtnWidth = v; return this; }
        public Builder setAppPrivacyOne(String name, String url) { c.privacyOneName = name; c.privacyOneUrl = url; return this; }
        public Builder setAppPrivacyTwo(String name, String url) { c.privacyTwoName = name; c.privacyTwoUrl = url; return this; }
        public Builder setAppPrivacyColor(int base, int link) { c.privacyColor = base; c.privacyLinkColor = link; return this; }
        public Builder enableHintToast(boolean enable, Toast toast) { c.hintToastEnabled = enable; c.hintToast = toast; return this; }
        public Builder setPrivacyTextWidth(int v) { c.privacyTextWidth = v; return this; }
        public Builder setPrivacyOffsetX(int v) { c.privacyOffsetX = v; return this; }
        public Builder setPrivacyTopOffsetY(int v) { c.privacyTopOffsetY = v; return this; }

        /** The agreement line: begin, the first, sep1, the second, sep2, the service's terms, end. */
        public Builder setPrivacyText(String begin, String sep1, String sep2, String end) {
            c.privacyText = new String[]{begin, sep1, sep2, end};
            return this;
        }

        public Builder setPrivacyWithBookTitleMark(boolean v) { c.privacyWithBookTitleMark = v; return this; }
        public Builder setPrivacyCheckboxSize(int v) { c.privacyCheckboxSize = v; return this; }
        public Builder setPrivacyTextSize(int v) { c.privacyTextSize = v; return this; }
        public Builder setPrivacyState(boolean v) { c.privacyState = v; return this; }
        public Builder setUncheckedImgPath(String v) { c.uncheckedImgPath = v; return this; }
        public Builder setCheckedImgPath(String v) { c.checkedImgPath = v; return this; }

        public JVerifyUIConfig build() {
            return c;
        }
    }
}
