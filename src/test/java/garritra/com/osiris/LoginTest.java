/*
 * Drives the dashboard through Robolectric to check login, forgot password, logout, the session
 * checks run on resume and by the alarm, and the amount formatting the header shows. Every test
 * but the formatter one starts the app at the splash screen and builds the dashboard from the
 * intent the splash starts. Helpers then fill the header's login fields, click, and wait for
 * either a dialog's text or the last JavaScript the page's web view evaluated. Tests that need
 * chosen server replies move ApiConfig.apiBaseUrl to a loopback HttpServer that sends the static
 * answer field to every request, so a test changes the reply by assigning answer before the next
 * request; the @After hook stops that server.
 */
package garritra.com.osiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import garritra.com.osiris.activity.DashBoardActivity;
import garritra.com.osiris.activity.SplashScreen;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.config.CurrencyFormatter;
import garritra.com.osiris.config.NetworkUtils;
import garritra.com.osiris.receiver.SessionValidationReceiver;
import garritra.com.osiris.view.MaxAttemptDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Login, forgot password, logout and the session checks on the dashboard, with the API stand-in
 * or a one-answer local server replying, and the rules they rest on (field checks, codes, CurrencyFormatter).
 */
public class LoginTest extends AppTestBase {

    /**
     * Body the loopback server sends for every request. It is volatile because the server's
     * handler thread reads it while the test thread reassigns it between requests.
     */
    private static volatile String answer = "";
    private HttpServer oneAnswerServer;
    /**
     * Kept so tests can call pause().resume(), which makes the dashboard run its session check
     * again.
     */
    private ActivityController<DashBoardActivity> controller;
    private DashBoardActivity dash;

    /**
     * Stops the server with no delay after each test, so its port and handler thread don't outlive
     * the test.
     */
    @After
    public void stopOneAnswerServer() {
        if (oneAnswerServer != null) {
            oneAnswerServer.stop(0);
        }
    }

    @Test
    public void loginWithUsernameAndPasswordShowsAccountAndHandsSessionToPage() throws Exception {
        // Grants the fingerprint permission and fakes a sensor with one enrolled fingerprint
        // before the dashboard starts, so the login flow finds usable hardware.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        startDashboard();
        String js = loginDemo();
        // The page must receive the same session token the app stored in its preferences, written
        // as a quoted JSON string value.
        assertTrue(js, js.contains("\"sessiontoken\":\"" + new AppPreferences(dash).getLoginSessionToken() + "\""));
        assertEquals(View.GONE, view(R.id.BTN_header_login).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_account_balance_prof_icon).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.myaccounttv).getVisibility());
        String balance = this.<TextView>view(R.id.TV_header_account_balance).getText().toString();
        // Each \D accepts whatever grouping or decimal separator the locale uses, so 1,250.50 and
        // 1.250,50 both match. The euro sign may follow after ordinary or no-break spaces, or
        // after none.
        assertTrue(balance, balance.matches("1\\D250\\D50[\\s\\u00a0]*€"));
        // Logging in schedules the session validation alarm, and its PendingIntent must target
        // SessionValidationReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(SessionValidationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The first login finds the sensor: turning fingerprint login on shows its prompt
        Switch toggle = view(R.id.switch_finger_print);
        toggle.setPressed(true);
        toggle.performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The toggle's result is a MaxAttemptDialog that is already showing.
        assertTrue(prompt instanceof MaxAttemptDialog && prompt.isShowing());
    }

    @Test
    public void loginFieldChecksShowRequiredAndLengthErrorsAndEnableButton() throws Exception {
        startDashboard();
        click(R.id.BTN_header_login);
        EditText user = view(R.id.ET_username);
        EditText password = view(R.id.ET_password);
        TextView userError = view(R.id.user_name_error);
        TextView passwordError = view(R.id.password_error);
        // Moving focus from the username to the password field runs the username check: two
        // characters show the three-minimum error.
        user.requestFocus();
        user.setText("ab");
        password.requestFocus();
        assertShown(userError, R.string.er_three_minimum_required);
        // Once focus has left, the check also runs on each text change. Three characters hide the
        // error, two bring it back, and empty shows the required error.
        user.setText("abc");
        assertEquals(View.GONE, userError.getVisibility());
        user.setText("ab");
        assertShown(userError, R.string.er_three_minimum_required);
        user.setText("");
        assertShown(userError, R.string.er_required);
        // Focus moving back from the still-empty password field shows its required error.
        user.requestFocus();
        assertShown(passwordError, R.string.er_required);
        // Five characters hide the required error at this point. The six-minimum error appears
        // only when six were typed and the text is then shortened, as the steps below show.
        password.setText("12345");
        assertEquals(View.GONE, passwordError.getVisibility());
        password.setText("123456");
        user.setText("abc");
        // The login button is enabled once the username has at least three characters and the
        // password at least six; shortening the password disables it again.
        assertTrue(view(R.id.BTN_login).isEnabled());
        password.setText("12345");
        assertShown(passwordError, R.string.er_six_minimum_required);
        assertFalse(view(R.id.BTN_login).isEnabled());
        password.setText("");
        assertShown(passwordError, R.string.er_required);
        // Whitespace-only input passes the length checks but is rejected on the click. The
        // rejection comes through EditText.setError rather than through the error text views.
        login("   ", "abcdef");
        assertEquals(dash.getString(R.string.err_userName), user.getError().toString());
        login("abc", "      ");
        assertEquals(dash.getString(R.string.err_Password), password.getError().toString());
    }

    @Test
    public void loginAnswersOfApiStandInShowTheirMessages() throws Exception {
        startDashboard();
        click(R.id.BTN_header_login);
        // Each case reads the message from the app's dialog and dismisses it, so the next login
        // starts with no dialog showing.
        assertLoginMessage("demo", "wrong12", dash.getString(R.string.invalidUserNameOrPassword));
        assertLoginMessage("locked", "locked123", dash.getString(R.string.accountlocked_login));
        // With a stale temp token the login ends with the message "Device not registered".
        // Afterwards the app replaces the stored temp token, which the wait detects by the value
        // changing.
        new AppPreferences(dash).setTempSessionToken("stale");
        assertLoginMessage("demo", "demo1234", "Device not registered");
        waitFor(() -> !"stale".equals(new AppPreferences(dash).getTempSessionToken()));
        login("expired", "expired123");
        // A password-expired login calls the page's onPasswordExpired with a 36-character id of
        // hex digits and dashes. stepUntil catches that call before later page calls overwrite the
        // last evaluated script.
        stepUntil(() -> js().matches("nativeapp\\.onPasswordExpired \\('[0-9a-f-]{36}'\\);"));
        waitFor(() -> view(R.id.cms_progress_rl).getVisibility() == View.GONE);
        // A normal login still succeeds after all these failed ones.
        loginDemo();
    }

    @Test
    public void loginResponseCodesShowTheirMessages() throws Exception {
        startDashboard();
        click(R.id.BTN_header_login);
        // From here on every request goes to the loopback server. Code 202 with a sessionId is
        // taken as a successful login and handed to the page with that id.
        pointAtOneAnswerServer("{\"Responsecode\":\"202\",\"sessionId\":\"s202\"}");
        login("demo", "demo1234");
        waitFor(() -> js().startsWith("nativeapp.login({") && js().contains("s202"));
        for (String code : new String[] {"201", "212", "299", "403", "0", "500"}) {
            // Codes 201, 212, 299, 403, 0 and 500 each show the server's Responsedetails text
            // unchanged.
            answer = "{\"Responsecode\":\"" + code + "\",\"Responsedetails\":\"Answer " + code + "\"}";
            assertLoginMessage("demo", "demo1234", "Answer " + code);
        }
        // Codes 211 and 213 to 216 show fixed string resources instead of any server text. Each
        // row pairs a code with its resource id.
        int[][] fixed = {{211, R.string.invalidUserNameOrPassword}, {213, R.string.activationNeeded_login},
                {214, R.string.accountlocked_login}, {215, R.string.accountlocked_bysupport_login},
                {216, R.string.anonymousmc_login}};
        for (int[] c : fixed) {
            answer = "{\"Responsecode\":\"" + c[0] + "\"}";
            assertLoginMessage("demo", "demo1234", dash.getString(c[1]));
        }
        // An answer that is not JSON, or an empty body sent without a length, shows the generic
        // server error.
        for (String broken : new String[] {"not json", ""}) {
            answer = broken;
            assertLoginMessage("demo", "demo1234", dash.getString(R.string.serverError));
        }
        // The request is logged to the page's console without the password
        assertTrue(js(), js().startsWith("console.log('http") && js().contains("username=demo") && !js().contains("demo1234"));
    }

    @Test
    public void forgotPasswordByEmailShowsSuccessThenLoginPanelOrServerMessage() throws Exception {
        startDashboard();
        click(R.id.BTN_header_login);
        click(R.id.forgot_password);
        // This address gets the success message. Confirming it with OK swaps the forgot panel back
        // for the login panel.
        this.<EditText>view(R.id.ET_forgot_username).setText("demo@example.com");
        click(R.id.BTN_forgot);
        waitFor(() -> dialogText() != null);
        assertEquals(dash.getString(R.string.forgot_password_success), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.OkBUT).performClick();
        assertEquals(View.VISIBLE, view(R.id.login_wrapper_rl).getVisibility());
        assertEquals(View.GONE, view(R.id.forgot_wrapper_rl).getVisibility());
        click(R.id.forgot_password);
        // For this address the dialog shows the server's own message text.
        this.<EditText>view(R.id.ET_forgot_username).setText("nobody@example.com");
        click(R.id.BTN_forgot);
        waitFor(() -> dialogText() != null);
        assertEquals("No account is registered with this e-mail address", dialogText());
    }

    @Test
    public void logoutFromMenuLoadsLogoutContentAndTellsPage() throws Exception {
        startDashboard();
        loginDemo();
        click(R.id.TV_menu);
        click(R.id.BTN_logout);
        // Confirming the logout dialog's OK button makes the app send the page nativeapp.logout().
        ShadowDialog.getLatestDialog().findViewById(R.id.logout_dialogOkBUT).performClick();
        waitFor(() -> "nativeapp.logout();".equals(js()));
        // Logout clears the logged-in flag, brings back the header's login button and hides the
        // account entry. It also cancels the session alarm, so no alarm remains scheduled.
        assertFalse(new AppPreferences(dash).isLoggedIn());
        assertEquals(View.VISIBLE, view(R.id.BTN_header_login).getVisibility());
        assertEquals(View.GONE, view(R.id.myaccounttv).getVisibility());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void sessionCheckOnResumeLogsInPageAgain() throws Exception {
        startDashboard();
        loginDemo();
        String token = new AppPreferences(dash).getLoginSessionToken();
        // After loginDemo the page has evaluated something later than the login call. A login call
        // seen after the resume can therefore only come from the session check.
        assertFalse(js().startsWith("nativeapp.login("));
        // Pausing and resuming runs the session check, which logs the page in again with the same
        // stored token.
        controller.pause().resume();
        stepUntil(() -> js().startsWith("nativeapp.login(") && js().contains(token));
    }

    @Test
    public void sessionCheckCodesShowTheirMessages() throws Exception {
        startDashboard();
        loginDemo();
        // The first resume against the loopback server answers 202 with a sessionId, which passes
        // the session to the page as the login test does.
        pointAtOneAnswerServer("{\"Responsecode\":\"202\",\"sessionId\":\"s202\"}");
        controller.pause().resume();
        waitFor(() -> js().startsWith("nativeapp.login({") && js().contains("s202"));
        // On the resume check, 211 maps to the generic server error, unlike on login. Codes 213 to
        // 216 keep their login messages, and every other code listed here, 304 included, shows the
        // server error.
        int[][] codes = {{211, R.string.serverError}, {213, R.string.activationNeeded_login},
                {214, R.string.accountlocked_login}, {215, R.string.accountlocked_bysupport_login},
                {216, R.string.anonymousmc_login}, {299, R.string.serverError}, {403, R.string.serverError},
                {0, R.string.serverError}, {500, R.string.serverError}, {304, R.string.serverError}};
        for (int[] c : codes) {
            answer = "{\"Responsecode\":\"" + c[0] + "\"}";
            controller.pause().resume();
            waitFor(() -> dialogText() != null);
            // The answer is passed as the assertion message, so a failure names the code that
            // caused it.
            assertEquals(answer, dash.getString(c[1]), dialogText());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // A 201 with passwordexpired sends the page onPasswordExpired with the answer's sessionId
        // and logs the app out.
        answer = "{\"Responsecode\":\"201\",\"passwordexpired\":true,\"sessionId\":\"s201\"}";
        controller.pause().resume();
        stepUntil(() -> "nativeapp.onPasswordExpired ('s201');".equals(js()));
        assertFalse(new AppPreferences(dash).isLoggedIn());
    }

    @Test
    public void sessionValidationAlarmReschedulesValidSessionAndRestartsOnInvalid() throws Exception {
        startDashboard();
        loginDemo();
        ShadowAlarmManager alarms = alarms();
        // Firing the first alarm validates the session against the base URL set at start. A valid
        // session schedules a new alarm later than the fired one.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(first);
        waitFor(() -> alarms.peekNextScheduledAlarm() != null
                && alarms.peekNextScheduledAlarm().triggerAtTime > first.triggerAtTime);
        // The switch to the loopback server comes only after the valid round, so that round used
        // the earlier base URL.
        pointAtOneAnswerServer("");
        // Each of these three answers counts as an invalid session: validSession false, a bare
        // 201, and a 299.
        String[] invalid = {"{\"validSession\":false}", "{\"Responsecode\":\"201\"}", "{\"Responsecode\":\"299\"}"};
        for (int i = 0; i < invalid.length; i++) {
            answer = invalid[i];
            // The flag is set again before each send, so each round checks that its answer alone
            // clears it.
            new AppPreferences(dash).setLoggedIn(true);
            // Sending the first alarm's PendingIntent again runs the receiver at once, without
            // waiting for a schedule.
            first.operation.send();
            final int sent = i + 1;
            // Each invalid answer broadcasts NetworkUtils.sessionAction once. Waiting for a total
            // of i+1 makes round i wait for its own broadcast rather than an earlier one.
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(intent -> NetworkUtils.sessionAction.equals(intent.getAction())).count() == sent);
            assertFalse(answer, new AppPreferences(dash).isLoggedIn());
        }
        // An invalid session finishes the dashboard and starts it again with OnRestartActivity set
        // to true.
        waitFor(() -> dash.isFinishing());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashBoardActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("OnRestartActivity", false));
    }

    @Test
    public void currencyFormatterAbbreviatesMillionsAndFormatsSmallerAmounts() {
        // Amounts are strings in minor units. 100000000 is one million units and shows as 1.0M.
        // 1234567800 is 12,345,678 units and shows with one decimal as 12.3M; grouping commas in
        // the input are ignored. 1237500000 rounds to 12.4M, and 1295000000 rounds to 13.0, which
        // prints as 13M. 99999999900 comes back unchanged, as does text that is not a number.
        String[][] cases = {{"100000000", "1.0M"}, {"1234567800", "12.3M"}, {"1,234,567,800", "12.3M"},
                {"1237500000", "12.4M"}, {"1295000000", "13M"}, {"99999999900", "99999999900"}, {"n/a", "n/a"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], CurrencyFormatter.formatAmount(c[0], "EUR"));
        }
        // Below a million units: the currency's locale separators, two decimals, no symbol
        assertTrue(CurrencyFormatter.formatAmount("123456.78", "USD").matches("1\\D234\\D56"));
        assertTrue(CurrencyFormatter.formatAmount("125050", "EUR").matches("1\\D250\\D50[\\s\\u00a0]*"));
        // An unknown currency code gets the amount back exactly as given.
        assertEquals("5000", CurrencyFormatter.formatAmount("5000", "XYZ"));
        // A negative amount: the sign is no digit of the amount
        assertTrue(CurrencyFormatter.formatAmount("-12345678", "USD"), CurrencyFormatter.formatAmount("-12345678", "USD").matches("-123\\D456\\D78"));
        // Symbols are looked up by currency code. A code with surrounding spaces is trimmed, and
        // TRY yields the code itself.
        String[][] symbols = {{"EUR", "€"}, {"USD", "$"}, {"GBP", "£"}, {"PLN", "zł"}, {" TRY ", "TRY"}};
        for (String[] s : symbols) {
            assertEquals(s[1], CurrencyFormatter.getCurrencySymbol(s[0]));
        }
    }

    /** Starts the app from its launcher activity and opens the dashboard it asks for. */
    private void startDashboard() throws Exception {
        // Setting up the splash makes it run start-up and then start the dashboard with the extras
        // it chose.
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent[] next = new Intent[1];
        // The lambda can't assign a local variable, so the one-element array carries the started
        // intent out of the wait.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(DashBoardActivity.class, next[0]).setup();
        dash = controller.get();
    }

    /** Logs in as demo from the header, returns what the page got, then lets the menu content load. */
    private String loginDemo() throws Exception {
        click(R.id.BTN_header_login);
        login("demo", "demo1234");
        // stepUntil is used rather than waitFor so the login call is caught before later page
        // calls overwrite the last evaluated script.
        stepUntil(() -> js().startsWith("nativeapp.login("));
        String js = js();
        // Waits for the menu content's progress view to hide, so the caller starts from a settled
        // dashboard.
        waitFor(() -> view(R.id.cms_progress_rl).getVisibility() == View.GONE);
        return js;
    }

    /**
     * Sets both fields and clicks the login button. click asserts the button is enabled, so input
     * that leaves it disabled fails here.
     */
    private void login(String user, String password) {
        this.<EditText>view(R.id.ET_username).setText(user);
        this.<EditText>view(R.id.ET_password).setText(password);
        click(R.id.BTN_login);
    }

    private void assertLoginMessage(String user, String password, String message) throws Exception {
        login(user, password);
        waitFor(() -> dialogText() != null);
        // The current answer is the assertion message, so a failure names the server reply that
        // produced it.
        assertEquals(answer, message, dialogText());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Points the app at a loopback server giving every request the current answer. */
    private void pointAtOneAnswerServer(String first) throws Exception {
        answer = first;
        // Port 0 picks any free port on the loopback address, and the base URL is built from the
        // port actually bound.
        oneAnswerServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        oneAnswerServer.createContext("/", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which the empty answer needs;
            // writing the zero bytes then adds nothing.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        oneAnswerServer.start();
        ApiConfig.apiBaseUrl = "http://127.0.0.1:" + oneAnswerServer.getAddress().getPort() + "/";
    }

    /** waitFor, one main-looper task at a time: sees the page's call before the next answer's. */
    private static void stepUntil(Callable<Boolean> condition) throws Exception {
        // The ten-second limit is wall-clock time, while the app's clock is advanced separately
        // below.
        long deadline = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            // When the main looper has nothing due, it sleeps briefly and advances the system
            // clock by 5 ms, so background replies and delayed tasks can arrive. Otherwise it runs
            // exactly one task and tests the condition again.
            if (looper.isIdle()) {
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            } else {
                looper.runOneTask();
            }
        }
    }

    private void click(int id) {
        View view = view(id);
        // Asserting enabled first makes a click on a disabled control fail the test instead of
        // being ignored.
        assertTrue(view.isEnabled());
        view.performClick();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The caller's expected type decides T, so a wrong type fails with a ClassCastException at
        // the call site.
        return (T) dash.findViewById(id);
    }

    private String js() {
        // Returns an empty string when the web view has evaluated nothing, so callers can use
        // startsWith and matches directly.
        String js = shadowOf(dash.contentWebView).getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, the latest one isn't showing, or it lacks a
        // logout_dialogTEXT view. The waits take null to mean no message yet.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.logout_dialogTEXT);
        return text == null ? null : text.getText().toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    private void assertShown(TextView error, int message) {
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(dash.getString(message), error.getText().toString());
    }
}
