// The start command: boots the app under Robolectric as a launcher does, with the backend stand-in, and plays
// the Dart side: each stdin line "method [args as JSON array]" is one NativeBridge call; prints replies, events,
// toasts and the screens the app starts. The screens it starts open too, and a person works them with
// "type <view id> <text>", "tap <view id>" and "back" on the screen in front.
package com.melsanor.piappleeng.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanor.piappleeng.AppTest;
import com.melsanor.piappleeng.R;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

/**
 * Wraps the Robolectric test below as a console program; all the work happens in Dart.run, which
 * lasts as long as stdin and the app's screens do.
 */
public class AppConsole {
    /**
     * JUnitCore drives the test because Robolectric builds its Android sandbox only inside its own
     * runner; failures print their traces to stderr and the exit code becomes 1.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Dart.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Dart {
        /**
         * Calls typed on stdin go out on CHANNEL; events from the app are read on EVENTS.
         */
        private static final String CHANNEL = "com.melsanor.pappleeng/NativeBridge";
        private static final String EVENTS = "com.melsanor.pappleeng/EventReminder";

        /**
         * The latest answer to a Dart call; replied keeps a null answer apart from no answer at
         * all, and run clears it before each line.
         */
        private Object reply;
        private boolean replied;
        /**
         * How many toasts and download requests are already printed, so each line prints only the
         * ones that came after.
         */
        private int toasts;
        private int enqueued;
        private long clock = System.currentTimeMillis(); // when the app's clock last caught up with real time
        private BinaryMessenger messenger; // the Dart side of the newest main screen
        /**
         * Open screens in the order they started; the last is the front one that back, tap and
         * type act on, and the session ends once the list is empty.
         */
        private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

        @Test
        public void run() throws Exception {
            System.out.println("backend: " + BackendServer.start().url());
            Application app = RuntimeEnvironment.getApplication();
            if (System.getProperty("sim") != null) { // a SIM with this number, for one-click login
                ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
                phone.setSimState(TelephonyManager.SIM_STATE_READY);
                phone.setLine1Number(System.getProperty("sim"));
            }
            if ("installed".equals(System.getProperty("wechat"))) AppTest.installWeChat(); // the WeChat app
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (System.getProperty("uri") != null) launch.setData(android.net.Uri.parse(System.getProperty("uri"))); // the link it opens with
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            open(type, launch);
            System.out.println("screen: " + type.getName() + " " + extras(launch));
            System.out.println("ready: type a call per line, e.g. rnCallEvent [\"userInfo\"]");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Ends at the end of input or once every screen has finished, e.g. after back on the
            // only screen.
            for (String line; (line = in.readLine()) != null && !screens.isEmpty(); ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Moves the app's clock on by the time the person took to type, so timers that
                // fell due meanwhile fire before the line acts.
                passTime();
                // At most three parts, so the text of a type line keeps its spaces: "type note see
                // you" sets "see you".
                String[] words = line.split(" ", 3);
                boolean dartCall = !words[0].equals("back") && !words[0].equals("tap") && !words[0].equals("type");
                Activity front = screens.get(screens.size() - 1).get();
                replied = false;
                if (words[0].equals("back")) {
                    front.onBackPressed();
                } else if (words[0].equals("tap") || words[0].equals("type")) {
                    // Dialogs that are still showing are searched before the front screen; a line
                    // without an id searches for the empty name.
                    View view = view(front, words.length > 1 ? words[1] : "");
                    if (view == null) {
                        System.out.println("error: no view " + (words.length > 1 ? words[1] : "") + " on " + front.getClass().getName());
                        continue;
                    }
                    if (words[0].equals("tap")) tap(view, words.length > 1 ? words[1] : "");
                    else { // key by key, as a keyboard types
                        ((TextView) view).setText("");
                        for (char c : (words.length > 2 ? words[2] : "").toCharArray()) ((TextView) view).append(String.valueOf(c));
                    }
                } else {
                    // The method name runs up to the first space and the JSON arguments follow it;
                    // with no space the whole line is the name and the list is empty.
                    int space = line.indexOf(' ');
                    List<Object> arguments;
                    try {
                        arguments = space < 0 ? new ArrayList<>() : arguments(new JSONArray(line.substring(space + 1)));
                    } catch (Exception e) {
                        System.out.println("error: the arguments must be a JSON array, e.g. rnCallEvent [\"userInfo\"]");
                        continue;
                    }
                    // Each outcome is stored through answer: success as the value, an error as
                    // "error <code> <message>", a missing handler as "not implemented".
                    messenger.invokeMethod(CHANNEL, space < 0 ? line : line.substring(0, space), arguments, new MethodChannel.Result() {
                        public void success(Object result) {
                            answer(result);
                        }

                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            answer("error " + errorCode + " " + errorMessage);
                        }

                        public void notImplemented() {
                            answer("not implemented");
                        }
                    });
                }
                // Waits until the reply and the work it starts have run, so the screens, toasts
                // and downloads printed below include their effects.
                settle();
                // Every start the app asked for is printed, by class name or, with no component,
                // as its URI; only those naming a class of the app's own package open a screen.
                for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                    String name = started.getComponent() != null ? started.getComponent().getClassName() : started.toUri(0);
                    System.out.println("screen: " + name + " " + extras(started));
                    if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                        // For an activity-alias this gives its targetActivity, since an alias name
                        // has no class to load; for a plain activity it is null and the intent's
                        // class is used.
                        String target = app.getPackageManager().resolveActivity(started, 0).activityInfo.targetActivity;
                        if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) { // the task's screens go first
                            // Every old screen is marked finishing first, then torn down from the
                            // newest down, leaving the new screen alone on the stack.
                            for (ActivityController<? extends Activity> screen : screens) screen.get().finish();
                            while (!screens.isEmpty()) {
                                System.out.println("finished: " + screens.get(screens.size() - 1).get().getClass().getName());
                                screens.remove(screens.size() - 1).pause().stop().destroy();
                            }
                        }
                        // Settling after each start lets the new screen's start-up work run before
                        // the next started intent is handled.
                        open(Class.forName(target != null ? target : name).asSubclass(Activity.class), started);
                        settle();
                    }
                }
                List<Toast> shown = shadowOf(app).getShownToasts();
                for (; toasts < shown.size(); toasts++) {
                    // A toast built with a custom view prints its tv_tips text; one without a view
                    // prints ShadowToast's latest toast text.
                    TextView text = shown.get(toasts).getView() == null ? null : shown.get(toasts).getView().findViewById(R.id.tv_tips);
                    System.out.println("toast: " + (text != null ? text.getText() : ShadowToast.getTextOfLatestToast()));
                }
                ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
                for (; enqueued < downloads.getRequestCount(); enqueued++) { // request ids count from 0
                    System.out.println("download: " + shadowOf(downloads.getRequest(enqueued)).getUri());
                }
                if (dartCall) {
                    System.out.println("reply: " + (replied ? reply : "(none)"));
                }
                // Walks from the front down, so removing index i leaves the lower indexes still to
                // be visited in place.
                for (int i = screens.size() - 1; i >= 0; i--) {
                    Activity screen = screens.get(i).get();
                    if (screen.isFinishing()) {
                        System.out.println("finished: " + screen.getClass().getName());
                        try { // hands the result to the screen below when it asked for one
                            // ShadowActivity throws when the screen below made no request for a
                            // result matching this intent; the empty catch takes that as nobody
                            // asking.
                            if (i > 0) shadowOf(screens.get(i - 1).get()).receiveResult(screen.getIntent(),
                                    shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                        } catch (RuntimeException noRequest) {
                        }
                        screens.remove(i).pause().stop().destroy();
                    }
                }
            }
        }

        /**
         * setup takes the activity through create, start, resume and visible before it is pushed
         * as the front screen; a Flutter screen also becomes the target of later Dart calls.
         */
        private void open(Class<? extends Activity> type, Intent intent) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            screens.add(screen);
            if (screen.get() instanceof FlutterFragmentActivity) { // Dart works the main screen in front
                messenger = ((FlutterFragmentActivity) screen.get()).getFlutterEngine().getDartExecutor().getBinaryMessenger();
                messenger.listen(EVENTS, null, event -> System.out.println("event: " + event(event)));
            }
        }

        /** The view with that id name, text or description on the dialogs still showing, newest first, else on the screen. */
        private static View view(Activity front, String name) {
            // Dialogs come first since they sit above the screen, newest on top; ones no longer
            // showing are passed over.
            List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                View view = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), name) : null;
                if (view != null) return view;
            }
            return find(front.getWindow().getDecorView(), name);
        }

        /**
         * Depth first, parent before children in child order, so the first match wins; an
         * invisible view hides its whole subtree, and a view without a positive id has no entry
         * name.
         */
        private static View find(View view, String name) {
            if (view.getVisibility() != View.VISIBLE) return null;
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
            if (name.equals(id) || name.equals(String.valueOf(view.getContentDescription()))
                    || view instanceof TextView && name.equals(((TextView) view).getText().toString()) || link(view, name) != null) return view;
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    View found = find(((android.view.ViewGroup) view).getChildAt(i), name);
                    if (found != null) return found;
                }
            }
            return null;
        }

        /** As a finger's touch: on a link's words it clicks the link, else the view or its nearest clickable parent, when enabled. */
        private static void tap(View view, String name) {
            ClickableSpan link = link(view, name);
            if (link != null) {
                link.onClick(view);
                return;
            }
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            if (view.isEnabled()) view.performClick();
            else System.out.println("error: " + name + " is disabled");
        }

        /** The link (ClickableSpan) of that text view that covers exactly those words. */
        private static ClickableSpan link(View view, String words) {
            if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) return null;
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (words.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) return span;
            }
            return null;
        }

        private void answer(Object result) {
            reply = result;
            replied = true;
        }

        /** Runs the main looper until a reply came and network answers had time to arrive (3 s at most without reply). */
        private void settle() throws InterruptedException {
            // A Dart call answered at 800 ms returns at about 1300 ms; tap, type and back lines
            // never set replied, so they always wait the full 3 s.
            long start = System.currentTimeMillis(), repliedAt = 0;
            while (true) {
                passTime();
                long now = System.currentTimeMillis();
                if (replied && repliedAt == 0) repliedAt = now;
                if (repliedAt > 0 ? now - repliedAt > 500 : now - start > 3000) return;
                // Sleeping in real time lets work on other threads, such as network answers, move
                // on between looper runs.
                Thread.sleep(20);
            }
        }

        /** Runs the main looper with its clock moved on by the real time that passed since it last ran. */
        private void passTime() {
            long now = System.currentTimeMillis();
            // idleFor moves the main looper's clock forward and runs each task that falls due, so
            // a task posted with a 2 s delay runs once 2 s of real time have passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
        }

        /** JSON objects in the array go on as their text, as the Dart side encodes them. */
        private static List<Object> arguments(JSONArray array) throws Exception {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object v = array.get(i);
                // JSON null becomes Java null, objects and arrays their JSON text, the rest stays
                // as parsed: [1, {"a":2}, null] goes on as 1, "{"a":2}", null.
                list.add(v == JSONObject.NULL ? null : v instanceof JSONObject || v instanceof JSONArray ? v.toString() : v);
            }
            return list;
        }

        /**
         * A JSON event with eventName prints as name and param, e.g.
         * {"eventName":"login","param":"ok"} as "login ok"; a missing param prints nothing after
         * the name, anything else prints as text.
         */
        private static String event(Object event) {
            try {
                JSONObject json = new JSONObject(String.valueOf(event));
                return json.getString("eventName") + " " + json.optString("param");
            } catch (Exception e) {
                return String.valueOf(event);
            }
        }

        /**
         * The replace undoes org.json's escaping of slashes so links print as they are; an intent
         * with no extras prints {}.
         */
        private static String extras(Intent intent) throws Exception {
            JSONObject json = new JSONObject();
            Bundle extras = intent.getExtras();
            if (extras != null) for (String key : extras.keySet()) json.put(key, JSONObject.wrap(extras.get(key)));
            return json.toString().replace("\\/", "/");
        }
    }
}
