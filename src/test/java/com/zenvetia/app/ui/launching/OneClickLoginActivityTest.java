/*
 * Checks the one-click login screen's three outcomes: with no ready SIM it hands over to phone
 * login at once, with a readable line number its token login opens the main screen, and on a
 * failed token login it falls back to phone login with a toast. The auth page lives in a dialog,
 * so its views are found by walking the latest dialog's view tree.
 */
package com.zenvetia.app.ui.launching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvetia.core.utils.UserStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

public class OneClickLoginActivityTest extends LoginTest {
    private OneClickLoginActivity openOneClick() {
        return open(OneClickLoginActivity.class, new Intent(app, OneClickLoginActivity.class));
    }

    /** The auth page's view of that type (or, for a TextView, with that text). */
    private static <T extends View> T onAuthPage(Class<T> type, String text) {
        return find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, text);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // The search is depth-first and the first match wins; when text is given the view is
            // cast to TextView, so type must then be a TextView kind.
            if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
            T found = v instanceof ViewGroup ? find((ViewGroup) v, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static void assertPhoneLogin(Activity from, boolean showBack) {
        Intent intent = started(from);
        assertEquals(FreeLoginActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(showBack, intent.getBooleanExtra("showBack", !showBack));
        // The one-click screen stays under a phone login that shows back, and finishes when there
        // is nothing to return to.
        assertEquals(!showBack, from.isFinishing());
    }

    private void tapLogin() {
        onAuthPage(CheckBox.class, null).performClick();
        onAuthPage(Button.class, "本机号码一键登录").performClick();
    }

    @Test
    public void tokenLogsInElsePhoneLogin() {
        assertPhoneLogin(openOneClick(), false);

        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        tm.setLine1Number("+8613700001501");
        OneClickLoginActivity a = openOneClick();
        // The box stays checked, so the login button tapped below works without checking it again.
        onAuthPage(CheckBox.class, null).performClick();
        onAuthPage(TextView.class, "其他登录方式").performClick();
        assertPhoneLogin(a, true);
        onAuthPage(Button.class, "本机号码一键登录").performClick();
        assertMainInNewTask(started(a));
        // The stored number carries no +86 country prefix.
        assertEquals("13700001501", UserStore.getPhoneNum(app));

        tm.setLine1Number("+85261234567");
        OneClickLoginActivity failed = openOneClick();
        tapLogin();
        assertPhoneLogin(failed, false);
        assertEquals("一键登录失败，请输入手机号登录", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
