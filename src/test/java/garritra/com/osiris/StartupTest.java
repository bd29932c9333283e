/*
 * Checks the splash start-up chain and how the dashboard handles network loss, push URLs and
 * location permission requests, driving the activities through Robolectric. A static loopback
 * HttpServer logs every request path. For each path it either replies with a canned body or
 * forwards the request to the inherited server field's port and relays the answer. Tests point
 * ApiConfig.apiBaseUrl at it when they need to count calls or replace single answers. The proxy is
 * created once and reused, while canned, paths and the Android ID are reset before each test.
 */
package garritra.com.osiris;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import garritra.com.osiris.activity.DashBoardActivity;
import garritra.com.osiris.activity.SplashScreen;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.config.AppUtils;
import garritra.com.osiris.config.NetworkUtils;
import garritra.com.osiris.receiver.SessionValidationReceiver;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Start-up from the launcher (splash → config → registration → CMS menu → dashboard), developer
 * config, push URL, network loss, location permission, and the splash's retry and login rules.
 */
public class StartupTest extends AppTestBase {

    /** Hands requests on to the API stand-in, except paths given a canned answer; logs paths. */
    static HttpServer proxy;
    /**
     * Maps a path to the body to send for it. A path listed here is never forwarded. The map is
     * concurrent because the server thread reads it while tests change it.
     */
    static final Map<String, String> canned = new ConcurrentHashMap<>();
    /**
     * Every path the proxy received, in arrival order, duplicates included. Copy-on-write lets the
     * test thread read it while the server thread appends.
     */
    static final List<String> paths = new CopyOnWriteArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    /**
     * The app's preference file read directly, for keys such as Registration, screenSizePortrait
     * and tempSessionTokenDuringLogin.
     */
    private final SharedPreferences raw = app.getSharedPreferences("OsirisPreferences", Context.MODE_PRIVATE);

    @Before
    public void startProxy() throws IOException {
        // Created only on the first test, so later tests reuse the same running proxy and port.
        if (proxy == null) {
            proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            proxy.createContext("/", ex -> {
                // The path is logged before answering, so counts include requests that go on to
                // fail.
                paths.add(ex.getRequestURI().getPath());
                // The request body is read up front so it can be replayed on the forwarded
                // connection.
                byte[] in = ex.getRequestBody().readAllBytes();
                String answer = canned.get(ex.getRequestURI().getPath());
                byte[] out = answer == null ? new byte[0] : answer.getBytes();
                int status = 200;
                if (answer == null) {
                    // The request is forwarded with the same path and query. A non-empty body
                    // turns on output, which makes HttpURLConnection send a POST.
                    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + ex.getRequestURI()).openConnection();
                    if (in.length > 0) {
                        c.setDoOutput(true);
                        c.getOutputStream().write(in);
                    }
                    // A non-200 status is passed on with an empty body; only a 200 answer's body
                    // is relayed.
                    if ((status = c.getResponseCode()) == 200) {
                        out = c.getInputStream().readAllBytes();
                    }
                }
                // -1 means no response body, which an empty out needs.
                ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            proxy.start();
        }
        canned.clear();
        paths.clear();
        // A fixed Android ID, which the first test expects start-up to store as the device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    }

    private static String proxyUrl() {
        return "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
    }

    private static int count(String path) {
        return Collections.frequency(paths, path);
    }

    /** Waits for the next started activity, which must be the dashboard. */
    private Intent dashboardOpened() throws Exception {
        final Intent[] next = new Intent[1];
        // Stores the intent from inside the lambda through the one-element array, since a lambda
        // can't assign a local.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(DashBoardActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static String dialogText(Dialog d) {
        // Every app dialog checked here shows its message in the logout_dialogTEXT view; a dialog
        // without it throws a NullPointerException.
        return ((TextView) d.findViewById(R.id.logout_dialogTEXT)).getText().toString();
    }

    /**
     * online true sets a connected Wi-Fi network, and false sets no active network. broadcast
     * sends the connectivity change and idles the main looper, so receivers have reacted before
     * the method returns.
     */
    private void setOnline(boolean online, boolean broadcast) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (broadcast) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The dashboard opened on its own, once its CMS menu load is answered. */
    private DashBoardActivity dashboard() throws Exception {
        // Built without an intent, so it has none of the extras the splash adds.
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        // Waits until the menu's progress view is no longer visible, meaning the CMS menu load has
        // been answered.
        waitFor(() -> dashboard.findViewById(R.id.cms_progress_rl).getVisibility() != View.VISIBLE);
        return dashboard;
    }

    private static void assertRequested(DashBoardActivity activity, int code, String permission) {
        // Compares only the latest permission request and its first permission.
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private static JSONObject fetch(String url) throws Exception {
        // A plain GET whose whole body is parsed as one JSON object.
        return new JSONObject(new String(new URL(url).openStream().readAllBytes()));
    }

    @Test
    public void startUp_loggedOut_storesDeviceData_registers_loadsMenu_opensDashboard() throws Exception {
        // The version name is readable before any start-up has run.
        assertEquals("1.0", prefs.getVersionName());
        Robolectric.buildActivity(SplashScreen.class).setup();
        dashboardOpened();
        assertEquals("a1b2", prefs.getDeviceId());
        assertEquals("phone", prefs.getDeviceType());
        assertEquals("480*853", raw.getString("screenSizePortrait", ""));
        assertEquals("en", prefs.getLanguageId());
        // The config load fills two languages, and the CMS menu load fills footerItems, whose
        // first label is checked here.
        assertEquals(2, NetworkUtils.languages.size());
        assertFalse(prefs.getTempSessionToken().isEmpty());
        assertTrue(raw.getBoolean("Registration", false));
        assertEquals("Help", NetworkUtils.footerItems.get(0).getFirst());
    }

    @Test
    public void startUp_language_devicesElseEnglishWithLanguageDialogDue() throws Exception {
        // A device language the app supports is kept, and the language dialog isn't due.
        RuntimeEnvironment.setQualifiers("de");
        Robolectric.buildActivity(SplashScreen.class).setup();
        dashboardOpened();
        assertEquals("de", prefs.getLanguageId());
        assertFalse(prefs.isFirstLaunch());
        // commit clears the preferences synchronously, so the second start sees none of the first
        // start's values.
        raw.edit().clear().commit();
        RuntimeEnvironment.setQualifiers("ja");
        Robolectric.buildActivity(SplashScreen.class).setup();
        dashboardOpened();
        // An unsupported device language falls back to English, with first launch still set so the
        // language dialog is due.
        assertEquals("en", prefs.getLanguageId());
        assertTrue(prefs.isFirstLaunch());
    }

    @Test
    public void startUp_loggedIn_schedulesSessionAlarm_tokenLogin_opensDashboard() throws Exception {
        // Registers and logs in over HTTP to get a real session token. The stored login state
        // makes the splash take its token-login path.
        String q = "apikey=" + ApiConfig.apiKey + "&deviceuniqueid=a1b2";
        String temp = fetch(ApiConfig.apiBaseUrl + "device/register?" + q).getString("tempsessiontoken");
        JSONObject login = fetch(ApiConfig.apiBaseUrl + "login?" + q + "&tempsessiontoken=" + temp + "&username=demo&password=demo1234");
        prefs.setLoggedIn(true);
        prefs.setLoginSessionToken(login.getString("sessiontoken"));
        prefs.setUserId("100001");
        Robolectric.buildActivity(SplashScreen.class).setup();
        dashboardOpened();
        assertTrue(prefs.isLoggedIn());
        assertEquals("Alex", prefs.getFirstName());
        assertEquals(login.getString("sessionId"), prefs.getSessionId());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(SessionValidationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm sits about sessionAlarmDelay ahead; the minute of slack covers time spent
        // during start-up.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + NetworkUtils.sessionAlarmDelay - 60000);
    }

    @Test
    public void startUp_splashLoginChecker_eachResponseCode() throws Exception {
        ApiConfig.apiBaseUrl = proxyUrl();
        String err = app.getString(R.string.serverError);
        // token-login answer, dashboard opened?, message shown (null: none)
        Object[][] rows = {
                {"{\"Responsecode\":\"201\"}", true, null},
                {"{\"Responsecode\":\"201\",\"passwordexpired\":true,\"sessionId\":\"s-9\"}", true, null},
                {"{\"Responsecode\":\"304\"}", true, err},
                {"{\"Responsecode\":\"211\"}", true, err},
                {"{\"Responsecode\":\"212\"}", false, null},
                {"{\"Responsecode\":\"213\"}", true, app.getString(R.string.activationNeeded_login)},
                {"{\"Responsecode\":\"214\"}", true, app.getString(R.string.accountlocked_login)},
                {"", false, err}};
        for (Object[] row : rows) {
            String body = (String) row[0];
            canned.put("/login/token", body);
            paths.clear();
            // Each row starts logged in with an empty temp token during login. The wait below
            // therefore ends when the splash stores a new token or shows a dialog.
            prefs.setLoggedIn(true);
            prefs.setTempSessionTokenDuringLogin("");
            shadowOf(app).clearNextStartedActivities();
            // Counted before the start so only this row's dialogs are compared.
            int dialogs = ShadowDialog.getShownDialogs().size();
            Robolectric.buildActivity(SplashScreen.class).setup();
            waitFor(() -> !raw.getString("tempSessionTokenDuringLogin", "").isEmpty()
                    || ShadowDialog.getShownDialogs().size() > dialogs);
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // A row with a message adds exactly one dialog, and the rest add none.
            assertEquals(body, row[2] == null ? dialogs : dialogs + 1, shown.size());
            if (row[2] != null) {
                assertEquals(body, row[2], dialogText(shown.get(dialogs)));
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(body, row[1], next != null);
            // Only an answer that neither opens the dashboard nor fails keeps the login state
            assertEquals(body, body.contains("212") || body.isEmpty(), prefs.isLoggedIn());
            if (body.contains("passwordexpired")) {
                // The password-expired answer passes its flag and sessionId on to the dashboard as
                // extras.
                assertTrue(next.getBooleanExtra(AppUtils.passwordExpiredKey, false));
                assertEquals("s-9", next.getStringExtra(AppUtils.sessionIdKey));
            }
            if (body.contains("304")) {
                // A 304 starts a new device registration, so the register path is called twice
                // since this row's start.
                waitFor(() -> count("/device/register") == 2);
            }
        }
    }

    @Test
    public void startUp_configFailsThreeTimes_retryDialog_retryLoadsAgain() throws Exception {
        ApiConfig.apiBaseUrl = proxyUrl();
        // A 200 answer with status error still counts as a failed config load.
        canned.put("/config", "{\"status\":\"error\"}");
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Three tries end in a toast and the retry dialog.
        assertEquals(3, count("/config"));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.serverError), dialogText(retry));
        // Retry starts a fresh count of three: here on a path that fails outright
        ApiConfig.apiBaseUrl = proxyUrl() + "nowhere/";
        retry.findViewById(R.id.retryerrorBUT).performClick();
        // Clicking retry dismisses the dialog before loading again.
        assertFalse(retry.isShowing());
        // The wait ends when a new dialog replaces this one, which here follows the next three
        // failed tries.
        waitFor(() -> ShadowDialog.getLatestDialog() != retry);
        assertEquals(3, count("/nowhere/config"));
        // An answer that is not JSON counts as a failure too; a config lacking a section shows
        // the dialog at once
        ApiConfig.apiBaseUrl = proxyUrl();
        for (String answer : new String[] {"<html>error</html>", "{\"status\":\"success\"}"}) {
            canned.put("/config", answer);
            paths.clear();
            Dialog shown = ShadowDialog.getLatestDialog();
            shown.findViewById(R.id.retryerrorBUT).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != shown);
            // HTML fails parsing on each of three tries, while a success lacking a section shows
            // the dialog after a single request.
            assertEquals(answer, answer.startsWith("<") ? 3 : 1, count("/config"));
        }
        // With no canned answers the proxy forwards everything, so this retry runs the whole chain
        // to the dashboard.
        canned.clear();
        ShadowDialog.getLatestDialog().findViewById(R.id.retryerrorBUT).performClick();
        dashboardOpened();
    }

    @Test
    public void startUp_registrationFailingThreeTimes_stopsTheChain() throws Exception {
        ApiConfig.apiBaseUrl = proxyUrl();
        // Code 300 is a failed registration.
        canned.put("/device/register", "{\"Responsecode\":\"300\"}");
        Robolectric.buildActivity(SplashScreen.class).setup();
        OsirisApplication application = (OsirisApplication) app;
        // A later registration (as a login answered 304 starts) has three tries of its own, and an
        // answer that is not JSON is a failure like the others
        for (String answer : new String[] {"{\"Responsecode\":\"300\"}", "<html>error</html>"}) {
            canned.put("/device/register", answer);
            paths.clear();
            if (answer.startsWith("<")) {
                // The HTML round starts a registration by hand through registerDevice(true).
                application.registerDevice(true);
            }
            waitFor(() -> count("/device/register") == 3);
            // Waiting half a second longer shows that no fourth try follows the third.
            long until = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > until);
            assertEquals(answer, 3, count("/device/register"));
            assertFalse(raw.getBoolean("Registration", true));
        }
        // The chain stops at registration, so no dashboard is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startUp_cmsMenuTextWithQuotesAndBackslashes_keptAsSent() throws Exception {
        ApiConfig.apiBaseUrl = proxyUrl();
        // Menu items reach the app as JSON text nested twice. The item list is a string inside the
        // content array, which is itself a string in CONTENT, so quotes and backslashes pass
        // through two levels of escaping and must come out unchanged.
        JSONArray items = new JSONArray().put(new JSONObject().put("value", "\"Live\" C:\\bets").put("content", "/live"));
        JSONArray content = new JSONArray().put(new JSONObject().put("0", items.toString()));
        canned.put("/cms/menu", new JSONObject().put("status", "success").put("CONTENT", content.toString()).toString());
        Robolectric.buildActivity(SplashScreen.class).setup();
        dashboardOpened();
        assertEquals("\"Live\" C:\\bets", NetworkUtils.footerItems.get(0).getFirst());
    }

    @Test
    public void devConfig_storagePermissionResult_pointsAppAtApiStartingUrl() throws Exception {
        // The developer config sits in the app's external Downloads folder and names the proxy as
        // the API.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "DevConfig.json");
        Files.writeString(file.toPath(), "{\n\"apiStartingUrl\": \"" + proxyUrl() + "\"\n}");
        // An unusable base URL, so reaching the dashboard shows the URL from the file was used.
        ApiConfig.apiBaseUrl = proxyUrl() + "nowhere/";
        // The splash waits offline (no load of its own under way) when the permission result comes
        setOnline(false, false);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        setOnline(true, false);
        shadowOf(splash).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Request code 3 with a granted result makes the app read the file and store its URL as
        // both base URL and static domain.
        splash.onRequestPermissionsResult(3, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        dashboardOpened();
        assertEquals(proxyUrl(), prefs.getBaseUrl());
        assertEquals(proxyUrl(), prefs.getApiStaticDomain());
        // One request each for config, registration and menu, in that order, all made through the
        // proxy.
        assertEquals(List.of("/config", "/device/register", "/cms/menu"), paths);
    }

    @Test
    public void pushUrl_passedToDashboard_openedAfterStartPage() throws Exception {
        Intent launch = new Intent(app, SplashScreen.class).putExtra("URL", "www.example.com/promotions");
        Robolectric.buildActivity(SplashScreen.class, launch).setup();
        Intent next = dashboardOpened();
        assertEquals("www.example.com/promotions", next.getStringExtra("URL_TO_OPEN_WEB_FROM_PUSH"));
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class, next).setup().get();
        WebView web = dashboard.findViewById(R.id.mWebview);
        // The start page loads first, with the web view dimmed to 0.23 alpha. When that page
        // finishes, the push URL loads and full opacity returns.
        assertEquals(ApiConfig.originHost, shadowOf(web).getLastLoadedUrl());
        assertEquals(0.23f, web.getAlpha(), 0.001f);
        shadowOf(web).getWebViewClient().onPageFinished(web, ApiConfig.originHost);
        assertEquals("http://www.example.com/promotions", shadowOf(web).getLastLoadedUrl());
        assertEquals(1.0f, web.getAlpha(), 0f);
    }

    @Test
    public void network_splash_noNetworkMessage_lostThenBack_loadsAndProceeds() throws Exception {
        ApiConfig.apiBaseUrl = proxyUrl();
        // Offline at start, the no-internet message shows and no request is made.
        setOnline(false, false);
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(app.getString(R.string.noInternetConnection), dialogText(ShadowDialog.getLatestDialog()));
        assertTrue(paths.isEmpty());
        // A connectivity broadcast while offline replaces that with the lost-connection message.
        // Coming back online dismisses it and starts the load.
        setOnline(false, true);
        Dialog lost = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lostNetworkConnection), dialogText(lost));
        setOnline(true, true);
        assertFalse(lost.isShowing());
        // A change of network while online does not load the config again
        setOnline(true, true);
        dashboardOpened();
        assertEquals(1, count("/config"));
    }

    @Test
    public void network_dashboard_lostMessage_thenBack_restarts() throws Exception {
        DashBoardActivity dashboard = dashboard();
        shadowOf(app).clearNextStartedActivities();
        setOnline(false, true);
        Dialog lost = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lostNetworkConnection), dialogText(lost));
        // Losing the network on the dashboard only shows a message and starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        setOnline(true, true);
        assertFalse(lost.isShowing());
        // Getting the network back finishes the dashboard and starts it again with
        // OnRestartActivity set to true.
        assertTrue(dashboard.isFinishing());
        Intent restart = shadowOf(dashboard).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("OnRestartActivity", false));
    }

    @Test
    public void pushLocationPermission_fineThenBackground_resultBranch() throws Exception {
        DashBoardActivity dashboard = dashboard();
        // The dashboard asks for fine location, with request code 201, as it opens.
        assertRequested(dashboard, 201, ACCESS_FINE_LOCATION);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Denied: nothing follows
        dashboard.onRequestPermissionsResult(201, new String[]{ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Granted: background location is asked for, through the explaining dialog
        shadowOf(dashboard).grantPermissions(ACCESS_FINE_LOCATION);
        dashboard.onRequestPermissionsResult(201, new String[]{ACCESS_FINE_LOCATION}, new int[]{0});
        // The background request goes through an AlertDialog; its positive button leads to a
        // request with code 200 once the looper has run the click's work.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertRequested(dashboard, 200, ACCESS_BACKGROUND_LOCATION);
        // Both held: push is set up, nothing more is asked
        shadowOf(dashboard).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        dashboard.onRequestPermissionsResult(200, new String[]{ACCESS_BACKGROUND_LOCATION}, new int[]{0});
        // Only the explaining dialog was added, and the last request is still the background one.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertRequested(dashboard, 200, ACCESS_BACKGROUND_LOCATION);
    }
}
