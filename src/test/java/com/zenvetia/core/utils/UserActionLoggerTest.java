/*
 * Checks that user actions are uploaded to BackendServer when online, and written to a CSV log
 * file when offline, rejected or unreachable. The log folder comes from UserActionLogger's private
 * static logDir, read by reflection. Before each test the folder is emptied, initLogDir is called
 * and the network is set to Wi-Fi. log reads whatever file findLogFile returns, uploaded searches
 * BackendServer's received bodies newest first, and network sets the active network Robolectric
 * reports.
 */
package com.zenvetia.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melsanor.piappleeng.AppTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import standin.backend.BackendServer;

public class UserActionLoggerTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void logDir() throws Exception {
        Field field = UserActionLogger.class.getDeclaredField("logDir");
        field.setAccessible(true);
        // The folder is fixed when the class is first used: in a test run, under the first test's files.
        dir = new File((String) field.get(null));
        // Old files are deleted so initLogDir starts from an empty folder.
        for (File f : dir.listFiles()) f.delete();
        UserActionLogger.initLogDir();
        network(ConnectivityManager.TYPE_WIFI);
    }

    private String log() {
        // Any read failure, such as a missing file, counts as an empty log, so waitFor can poll
        // before the file exists.
        try {
            return new String(Files.readAllBytes(UserActionLogger.findLogFile().toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static JSONObject uploaded(String key, String value) {
        List<JSONObject> all = BackendServer.received("/statistics/userAction.action");
        // Searches from the end, so the newest upload with that value wins when earlier tests sent
        // the same one.
        for (int i = all.size() - 1; i >= 0; i--) if (value.equals(all.get(i).optString(key))) return all.get(i);
        return null;
    }

    private static JSONObject uploaded(String actionKey) {
        return uploaded("actionKey", actionKey);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network, which is how the tests go offline. Any other
        // type reports a connected network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void actionsUploadOnlineAndGoToTheLogFileOfflineOrWhenRejected() throws Exception {
        StatisticsReporter.INSTANCE.track("share_click", "home_page");
        waitFor(() -> uploaded("share_click") != null);
        JSONObject sent = uploaded("share_click");
        assertEquals("home_page", sent.getString("pageKey"));
        assertEquals("-1", sent.getString("actionId"));
        // An upload made on the Wi-Fi network set before each test carries netType 1.
        assertEquals("1", sent.getString("netType"));
        assertEquals(UserStore.getUserIdOrVisitId(app), sent.getString("userId"));
        // A successful upload writes nothing to the log file.
        assertEquals("", log());

        // The stand-in answers rs 0 to an action without a key: the line is kept in the file.
        UserActionLogger.logAction(app, "", "home_page");
        // The logged line is matched by its tail: an empty action key, home_page, 0, and a CRLF
        // line end.
        waitFor(() -> log().contains(",,home_page,0\r\n"));

        network(-1);
        // The city holds both an ASCII comma and a full-width one. Both are dropped in the file,
        // keeping the row at 14 columns.
        SharedPrefs.getInstance(app).putString("cityName", "杭州,西湖，区");
        UserActionLogger.logActionWithId(app, "offline_click", "home_page", 5);
        waitFor(() -> log().contains("offline_click"));
        // Index 1 is the row after the rejected action. The limit of -1 keeps trailing empty
        // fields so the column count is exact.
        String[] line = log().split("\r\n")[1].split(",", -1);
        assertEquals(14, line.length);
        // Column 4 holds the city without its commas, and column 9 holds the id 5 that was passed
        // in.
        assertArrayEquals(new String[]{"2", "-1", "北京市", "杭州西湖区"}, new String[]{line[1], line[2], line[3], line[4]});
        assertArrayEquals(new String[]{"5", "offline_click", "home_page", "0"}, new String[]{line[9], line[11], line[12], line[13]});
    }

    @Test
    public void failedUploadIsLoggedAndInitKeepsExactlyOneFile() throws Exception {
        // Pointing zenvetia.backend at port 1 on localhost makes the upload fail, so the action is
        // logged. The finally block restores the old value for later tests.
        String host = System.getProperty("zenvetia.backend");
        System.setProperty("zenvetia.backend", "http://localhost:1");
        try {
            UserActionLogger.logAction(app, "unreachable_click", "home_page");
            waitFor(() -> log().contains("unreachable_click"));
        } finally {
            System.setProperty("zenvetia.backend", host);
        }
        File kept = UserActionLogger.findLogFile();
        // initLogDir keeps an existing log file and its contents rather than replacing it.
        UserActionLogger.initLogDir();
        assertEquals(kept, UserActionLogger.findLogFile());
        assertTrue(log().contains("unreachable_click"));

        // With an extra file in the folder, the next initLogDir leaves exactly one file, empty and
        // named to the android, 14 digits, useractionlog.csv pattern.
        try (FileWriter extra = new FileWriter(new File(dir, "other.csv"))) {
            extra.write("x");
        }
        UserActionLogger.initLogDir();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("android\\d{14}useractionlog\\.csv"));
        assertEquals("", log());
    }

    @Test
    public void reportersSendTheValuesTheirCommentsGive() throws Exception {
        // reportEvent sends actionId -1, and reportEventWithId sends the id it is given.
        StatisticsReporter.INSTANCE.reportEvent("r_plain", "p");
        StatisticsReporter.INSTANCE.reportEventWithId("r_id", "p", 7);
        // The 12 and a values are joined with a semicolon into 12;a. With all four null, -1 is
        // sent.
        StatisticsReporter.INSTANCE.reportEventDetail("r_both", "p", "id", "12", "course", "a");
        StatisticsReporter.INSTANCE.reportEventDetail("r_none", "p", null, null, null, null);
        // A null action key is sent as -1, so this upload is found by its pageKey.
        StatisticsReporter.INSTANCE.track(null, "page_view");
        // Only r_none and the page_view upload are awaited before all five uploads are read.
        waitFor(() -> uploaded("r_none") != null && uploaded("pageKey", "page_view") != null);
        assertEquals("-1", uploaded("r_plain").getString("actionId"));
        assertEquals("7", uploaded("r_id").getString("actionId"));
        assertEquals("12;a", uploaded("r_both").getString("actionId"));
        assertEquals("-1", uploaded("r_none").getString("actionId"));
        assertEquals("-1", uploaded("pageKey", "page_view").getString("actionKey"));
    }
}
