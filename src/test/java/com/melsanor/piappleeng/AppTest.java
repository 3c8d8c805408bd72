/*
 * Test base. The backend server starts once when the class loads and is shared by every test, and
 * after each test the app's static singletons go back to null so the next test builds them anew.
 * waitFor lets a test wait for work posted to the main looper, and installWeChat makes the WeChat
 * package visible to package queries.
 */
package com.melsanor.piappleeng;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/** Base of the tests: the backend stand-in runs, and the app's singletons start anew in each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final BackendServer backend = BackendServer.start();

    @After
    public void resetSingletons() throws Exception {
        reset("com.zenvetia.core.utils.SharedPrefs", "instance");
        reset("com.zenvetia.core.utils.StorageUtils", "instance");
        reset("com.zenvetia.core.VersionUpdateEvent", "currentEvent");
    }

    /**
     * Reflection reaches private static fields; a renamed class or field throws and fails the
     * test.
     */
    private static void reset(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // A ten-second deadline, after which the loop fails with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle runs every task already posted to the main looper, such as callbacks posted
            // there from network threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The short sleep gives background threads time to deliver before the next round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Installs the WeChat app (its package and launcher) on the device. */
    public static void installWeChat() {
        // Adds the package, its launcher activity and a MAIN/LAUNCHER filter, so a query for
        // WeChat's launch intent finds it.
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(packageManager).installPackage(info);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, filter);
    }
}
