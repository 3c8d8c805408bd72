/*
 * Base for the login screen tests: it opens screens under Robolectric, waits for their background
 * work, and reads back the activity they start, the toast they show or the code the test backend
 * sent. Each login follows the same order: open a screen, type or await a code, then take the
 * started intent and check it.
 */
package com.zenvetia.app.ui.launching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanor.piappleeng.AppTest;
import com.melsanor.piappleeng.MainActivity;
import com.melsanor.piappleeng.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

/** Helpers of the login screen tests: start a screen, read what it started or toasted, type a code. */
abstract class LoginTest extends AppTest {
    final Context app = RuntimeEnvironment.getApplication();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the returned screen is already showing and may
        // already have sent its first request.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the screen starts, once it has started one. */
    static Intent started(Activity activity) {
        // Peeking leaves the intent in place for the get below, which removes it, so a later call
        // waits for a new start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertMainInNewTask(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The flags are compared with equals, so any flag besides these two fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    /** The text of the next toast shown (toasts read before are gone). */
    static String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        Toast t = ShadowToast.getLatestToast();
        // Clearing the record makes the next call wait for a new toast instead of returning this
        // one again.
        ShadowToast.reset();
        return ((TextView) t.getView().findViewById(R.id.tv_tips)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the code one key at a time into the code view, after deleting what is there. */
    static void typeCode(Activity activity, String code) {
        EditText et = activity.findViewById(R.id.et_code);
        for (int i = 0; i < 4; i++) et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        for (char c : code.toCharArray()) et.setText(String.valueOf(c));
    }

    /** Waits for the code the backend sent to the number and types it. */
    static void typeSmsCode(Activity activity, String mobile) {
        // The code exists only after the screen's send request reaches the backend, so it is
        // awaited rather than read at once.
        waitFor(() -> BackendServer.lastSmsCode(mobile) != null);
        typeCode(activity, BackendServer.lastSmsCode(mobile));
    }

    /**
     * Logs the number in through the code screen, type 1, as the phone login screen opens it. A new number's
     * local profile is uploaded and fetched again, and the main screen still opens once.
     */
    VerificationCodeActivity smsLogin(String mobile, boolean isNew) {
        VerificationCodeActivity a = open(VerificationCodeActivity.class, VerificationCodeActivity.Companion.createIntent(app, mobile, "", 1));
        typeSmsCode(a, mobile);
        assertMainInNewTask(started(a));
        if (isNew) {
            // A one-second wall-clock wait lets a new profile's upload and fetch run; the null
            // peek then shows that no second activity was started.
            long end = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > end);
            assertNull(shadowOf(a).peekNextStartedActivity());
        }
        return a;
    }
}
