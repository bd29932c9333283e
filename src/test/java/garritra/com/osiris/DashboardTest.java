/*
 * Drives DashBoardActivity under Robolectric with the test API server answering: each test calls
 * open, which sets up SplashScreen, waits for the activity it starts and builds the dashboard from
 * that intent, keeping it in a and its WebView in web. Tests act through click, login and the
 * page's JsInterface, and check the last script the WebView evaluated, the next started intent and
 * view visibility. Scripts the page would answer are answered by answer, which calls the pending
 * evaluate callback and idles the main looper. Every helper reads a and web, so open must run
 * first.
 */
package garritra.com.osiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import garritra.com.osiris.activity.DashBoardActivity;
import garritra.com.osiris.activity.FingerprintActivity;
import garritra.com.osiris.activity.SplashScreen;
import garritra.com.osiris.config.WebViewBridge;
import garritra.com.osiris.view.LanguageDialog;
import garritra.com.osiris.view.LogoutDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dashboard, started from the splash with the API stand-in answering: the site, header, tabs,
 * menu and CMS footer, language, sound, the page's calls into the app, navigation, and their rules.
 */
public class DashboardTest extends AppTestBase {

    /**
     * The dashboard under test; start replaces it, so after a restart intent every helper looks at
     * the new instance.
     */
    private DashBoardActivity a;
    /**
     * The dashboard's contentWebView; its shadow records loaded URLs, evaluated scripts and the
     * registered JS interface.
     */
    private WebView web;

    @Test
    public void dashboardShowsSiteHeaderAndCmsFooterLinks() throws Exception {
        open();
        // The first page is the site's origin, https plus WEB_HOST.
        assertEquals("https://www.example.com", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("osiris_android_ios") instanceof DashBoardActivity.JsInterface);
        assertShown(true, R.id.BTN_header_login, R.id.BTN_header_signup);
        assertShown(false, R.id.ll_account_balance_prof_icon, R.id.BTN_header_deposit);
        click(R.id.TV_menu);
        // Logged out, the footer shows the logged-out CMS menu rows in this order.
        assertEquals(Arrays.asList("Help", "Terms and conditions", "Privacy", "Responsible gaming"), rows());
        // Row 3 carries an absolute link, so it leaves the app as an ACTION_VIEW intent, while row
        // 0 is a site path that goes to the page as a navigate call.
        row(3).performClick();
        assertView(started(), "https://www.example.com/responsible-gaming");
        row(0).performClick();
        assertEquals("nativeapp.navigate ('/help');", js());
        // Choosing a footer row closes the menu popup.
        assertShown(false, R.id.SC_popupcontainer);
        login();
        assertShown(false, R.id.BTN_header_login, R.id.BTN_header_signup);
        assertShown(true, R.id.ll_account_balance_prof_icon, R.id.BTN_header_deposit);
        // The pattern accepts any grouping and decimal separator, so "1.250,50 €" and "1,250.50 €"
        // both pass whatever the locale.
        assertTrue(a.balanceText.getText().toString().matches("1\\D?250\\D50\\D* €"));
        click(R.id.TV_menu);
        // After login the rows change to the logged-in menu, which starts with the account
        // entries.
        assertEquals(Arrays.asList("My account", "Deposit", "Help", "Terms and conditions"), rows());
    }

    @Test
    public void bottomTabsPaintTheTabAndTellThePage() throws Exception {
        open();
        // Reports a finished page load before the tabs are used.
        pageLoaded();
        click(R.id.LL_betslip_bottom_bar_nav);
        assertEquals("nativeapp.onBetslipClick();", js());
        assertTab(a.betslipNav, a.homeNav, a.myBetsNav);
        // Answers the tab's script so the dashboard's pending call completes before the next tab
        // is pressed.
        answer("null");
        click(R.id.LL_home_bottom_bar_nav);
        assertEquals("nativeapp.onHomeButtonClicked();", js());
        assertTab(a.homeNav, a.betslipNav, a.myBetsNav);
        answer("null");
        // My bets waits for window.nativeapp; logged out, it opens the login panel instead
        click(R.id.LL_myBets_bottom_bar_nav);
        assertEquals("(function() { return typeof window.nativeapp === 'object'; })()", js());
        answer("true");
        // Advances the looper clock by a second so work the dashboard posts with a delay after the
        // probe runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShown(true, R.id.SC_popupcontainer, R.id.RL_default_login);
        login();
        answer("null"); // the page has handled the login, its progress goes
        click(R.id.LL_myBets_bottom_bar_nav);
        // Logged in, My bets first passes the session to the page with nativeapp.login, and the
        // tab call follows only after that script is answered.
        assertTrue(js().startsWith("nativeapp.login({"));
        answer("null");
        assertEquals("nativeapp.onMyBetsButtonClicked();", js());
        assertTab(a.myBetsNav, a.homeNav, a.betslipNav);
    }

    @Test
    @Config(qualifiers = "ja")
    public void languageFromFirstInstallDialogAndSpinnerIsStoredAndSentToThePage() throws Exception {
        open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LanguageDialog && dialog.isShowing());
        // The site stays hidden while the dialog is up.
        assertShown(false, R.id.mWebview);
        // Item 0 is German: it stores "de" and clears the first-launch flag.
        shadowOf((ListView) dialog.findViewById(R.id.first_installation_language_listView)).performItemClick(0);
        assertEquals("de", a.settings.getLanguageId());
        assertFalse(a.settings.isFirstLaunch());
        Intent restart = started();
        // Choosing a language finishes the dashboard and starts it again with OnRestartActivity;
        // start builds the new instance from that intent.
        assertTrue(a.isFinishing() && restart.getBooleanExtra("OnRestartActivity", false));
        start(restart);
        // The restarted dashboard writes the text "false" once it has applied the language, so the
        // wait ends there.
        waitFor(() -> "false".equals(a.settings.getLanguageChanged()));
        click(R.id.TV_menu);
        assertEquals("Hilfe", rows().get(0));
        pageLoaded();
        // Once the page has loaded, it is told the stored language.
        assertEquals("nativeapp.changeLanguage('de');", js());
        ((Spinner) a.findViewById(R.id.signup_Spinner)).setSelection(1);
        // Idles so the spinner's selection listener runs.
        idle();
        // Spinner position 1 is English; choosing it stores "en", marks languageChange "true" and
        // restarts again.
        assertEquals("en", a.settings.getLanguageId());
        assertEquals("true", a.settings.getLanguageChanged());
        assertTrue(a.isFinishing() && started().getBooleanExtra("OnRestartActivity", false));
    }

    @Test
    public void soundFeedbackSwitchMakesThePageClickAudible() throws Exception {
        open();
        login();
        click(R.id.TV_menu);
        click(R.id.RL_menu_setting);
        View soundSwitch = a.findViewById(R.id.switch_enable_sound_feedback);
        assertTrue(soundSwitch.isShown());
        // soundPool is a private field of FingerprintActivity, read from a by reflection because
        // DashBoardActivity extends it.
        Field poolField = FingerprintActivity.class.getDeclaredField("soundPool");
        poolField.setAccessible(true);
        SoundPool pool = (SoundPool) poolField.get(a);
        page().triggerSoundFeedback();
        // Sound is off by default, so the page's click plays nothing.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.klack));
        soundSwitch.performClick();
        assertTrue(a.settings.isSoundEffectEnabled());
        page().triggerSoundFeedback();
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.klack));
        soundSwitch.performClick();
        // Clears the record of earlier plays so the last check only sees clicks made after
        // switching off.
        shadowOf(pool).clearPlayed();
        page().triggerSoundFeedback();
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.klack));
    }

    @Test
    public void pageCallsIntoTheApp() throws Exception {
        open();
        DashBoardActivity.JsInterface page = page();
        // Interface methods answer the page with strings, so this is "true", not a boolean.
        assertEquals("true", page.IsNativeApp());
        assertEquals("1.0", page.appVersion());
        page.getBetslipBetCount("3");
        // Interface calls reach the views through the main looper, so it is idled before each
        // check.
        idle();
        assertShown(true, R.id.TV_wettscheinValue);
        assertEquals("3", a.betslipCount.getText().toString());
        page.getBetslipBetCount("0");
        idle();
        // A count of 0 hides the badge instead of showing "0".
        assertShown(false, R.id.TV_wettscheinValue);
        page.signInFromWeb();
        idle();
        assertShown(true, R.id.SC_popupcontainer, R.id.RL_default_login);
        page.betslipOpenedFromWeb();
        idle();
        assertTrue(a.betslipOpened);
        // The data URL goes through BlobHandler: text/plain gives the extension .txt, the bytes
        // are written to Downloads, and an intent typed text/plain opens the file.
        page.getBase64FromBlobData("data:text/plain;base64," + Base64.encodeToString("ticket".getBytes(), Base64.NO_WRAP));
        idle();
        File[] files = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Each test has its own files folder, so exactly one file is there.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".txt"));
        assertEquals("ticket", new String(Files.readAllBytes(files[0].toPath())));
        assertEquals("text/plain", started().getType());
        login();
        page().onUserDataUpdate("430000", "75.00", "12.50", "{\"firstname\":\"Alexa\"}", "", "GBP");
        idle();
        // The balance arrives in cents: 430000 shows as 4,300.00, and GBP as £.
        assertTrue(a.balanceText.getText().toString().matches("4\\D?300\\D00 £"));
        assertEquals("75.00", ((TextView) a.findViewById(R.id.tv_menu_deposit_desc_value)).getText().toString());
        assertEquals("12.50", ((TextView) a.findViewById(R.id.tv_menu_withdraw_desc_value)).getText().toString());
        // The strings "null" for deposit and withdraw must not stop later updates from showing.
        page().onUserDataUpdate("430000", "null", "null", "", "", "GBP");
        idle();
        page().onUserDataUpdate("430000", "80.00", "20.00", "", "", "GBP");
        idle();
        assertEquals("80.00", ((TextView) a.findViewById(R.id.tv_menu_deposit_desc_value)).getText().toString());
        assertEquals("20.00", ((TextView) a.findViewById(R.id.tv_menu_withdraw_desc_value)).getText().toString());
        // Later updates pass empty user data, so the name from the first update stays in the
        // stored login response.
        assertEquals("Alexa", new JSONObject(a.settings.getLoginResponse()).getJSONObject("userData").getString("firstname"));
        page().sessionInvalid();
        idle();
        assertEquals("nativeapp.logout();", js());
        assertFalse(a.settings.isLoggedIn());
        // An invalid session logs the page out, clears loggedIn and restarts the dashboard.
        assertTrue(a.isFinishing() && started().getBooleanExtra("OnRestartActivity", false));
    }

    @Test
    public void menuEntriesLoadTheirPageOrTellThePage() throws Exception {
        open();
        login();
        // Each row pairs a view id with either the script it must send after "nativeapp." or an
        // https URL it must open outside the app; scripts are compared exactly, spaces included.
        Object[][] entries = {
            {R.id.myaccounttv, "dialogFooterMenu  ('user');"},
            {R.id.RL_menu_myaccount, "navigate ('user/data');"},
            {R.id.mybetstv, "dialogFooterMenu  ('user/my-bets');"},
            {R.id.RL_menu_mybets_mybets, "dialogFooterMenu  ('user/my-bets');"},
            {R.id.resulttv, "dialogFooterMenu  ('?time=results');"},
            {R.id.helptv, "dialogFooterMenu  ('help');"},
            {R.id.aboutustv, "dialogFooterMenu  ('page/about_us');"},
            {R.id.legalinfotv, "dialogFooterMenu  ('page/legal_notice');"},
            {R.id.tv_responsible_gaming, "dialogFooterMenu  ('page/responsible_gaming');"},
            {R.id.RL_menu_deposit, "navigate ('pay-in');"},
            {R.id.RL_menu_withdraw, "navigate ('pay-out');"},
            {R.id.tv_home_page, "onLogoClick();"},
            {R.id.BTN_header_deposit, "onBalanceClicked();"},
            {R.id.ll_account_balance_prof_icon, "navigate ('user/balance-overview');"},
            {R.id.promotiontv, "https://www.sportsbook.example/blog/boni/en/aktionen?ref=com"},
            {R.id.tnctv, "https://www.example.com/page/terms"},
            {R.id.privacypolicytv, "https://www.example.com/page/privacy_statement"},
        };
        for (Object[] entry : entries) {
            // Every entry closes the menu, so it is reopened each time.
            click(R.id.TV_menu);
            assertShown(true, R.id.SC_popupcontainer);
            click((Integer) entry[0]);
            if (((String) entry[1]).startsWith("https:")) {
                assertView(started(), (String) entry[1]);
            } else {
                assertEquals("nativeapp." + entry[1], js());
            }
            assertShown(false, R.id.SC_popupcontainer);
        }
    }

    @Test
    public void linksBackArrowLogoAndExitDialog() throws Exception {
        open();
        pageLoaded();
        click(R.id.IV_logo);
        assertEquals("nativeapp.onLogoClick();", js());
        // The logo also selects the Home tab.
        assertTab(a.homeNav, a.betslipNav, a.myBetsNav);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Pages of other sites open outside the app, as do these links
        for (String link : new String[] {"mailto:help@example.com", "https://www.example.com/deposit",
                "paylado://pay?id=1", "bepgenapp://open", "https://news.example.org/story"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            assertView(started(), link);
        }
        assertShown(true, R.id.IV_backarrow);
        shadowOf(web).setCanGoBack(true);
        click(R.id.IV_backarrow);
        a.onBackPressed();
        // While the WebView can go back, the back arrow and the Back key each call goBack once,
        // giving two calls.
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // With no history left, Back asks with the exit dialog instead.
        a.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof LogoutDialog && exit.isShowing());
        exit.findViewById(R.id.logout_dialogCancelBUT).performClick();
        assertFalse(exit.isShowing() || a.isFinishing());
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.logout_dialogOkBUT).performClick();
        // OK sends the user to the home screen and finishes the dashboard.
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME) && a.isFinishing());
    }

    @Test
    public void webViewBridgeEscapesValuesAndSendsTheCallsNoScreenReaches() throws Exception {
        open();
        WebViewBridge bridge = new WebViewBridge(a);
        // The other calls are checked above, where the user or the page reaches them
        bridge.notifyNavigate("it's\\a\nb\r");
        // A quote becomes \', a backslash \\, and newline and carriage return \n and \r inside the
        // single-quoted argument.
        assertEquals("nativeapp.navigate ('it\\'s\\\\a\\nb\\r');", js());
        bridge.notifyTicketScan("T'1");
        assertEquals("nativeapp.ticketScan ('T\\'1');", js());
        bridge.notifyQrCodeScan("Q1");
        assertEquals("nativeapp.qrCodeScan ('Q1');", js());
        bridge.notifyPasswordExpired("s-1");
        assertEquals("nativeapp.onPasswordExpired ('s-1');", js());
        bridge.notifySearch();
        assertEquals("nativeapp.search();", js());
        bridge.logToConsole("it's\n\ta\r");
        // logToConsole removes quotes, newlines, tabs and carriage returns instead of escaping
        // them, so "it's\n\ta\r" becomes "itsa".
        assertEquals("console.log('itsa');", js());
        // Polling stopped while a re-check is queued starts again on the next call
        bridge.pollNow();
        bridge.stopPolling();
        bridge.notifySearch();
        bridge.pollNow();
        assertEquals("(function() { return typeof window.nativeapp === 'object'; })()", js());
        // The progress shown while the page handles a call goes once the page has answered
        bridge.notifyNavigate("user");
        assertShown(true, R.id.progress_webview);
        answer("null");
        // The progress overlay stays until the page answers the script.
        assertShown(false, R.id.progress_webview);
    }

    @Test
    public void urlLoadingShowsTheMainHeaderOnlyOnTheSite() throws Exception {
        open();
        WebViewClient client = shadowOf(web).getWebViewClient();
        String[] urls = {"https://www.example.com/sports", "https://www.example.com/blog/x",
                "https://m.example.com/live"};
        // With the base URL the splash stored, it decides alone; without, the site and its
        // secondary host count, but not the site's blog
        boolean[][] main = {{true, true, false}, {true, false, true}};
        for (boolean[] expected : main) {
            for (int i = 0; i < urls.length; i++) {
                // false keeps these pages inside the WebView.
                assertFalse(client.shouldOverrideUrlLoading(web, urls[i]));
                // Main pages show the menu, logo, balance and bottom bar and hide the back arrow;
                // other pages do the opposite.
                assertShown(expected[i], R.id.TV_menu, R.id.IV_logo, R.id.ll_header_balance, R.id.bottom_bar);
                assertShown(!expected[i], R.id.IV_backarrow);
            }
            // The first pass uses the base URL the splash stored; clearing it makes the second
            // pass check the hosts alone.
            a.settings.setBaseUrl("");
        }
    }

    // --- the host's part: launching, the page's answers, looking at the screen ---

    /** Launches the app from its splash, as Android would, and starts the screen it opens. */
    private void open() throws Exception {
        // Only the splash is created; it starts the dashboard once its start-up requests to the
        // test API server have answered.
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent[] next = new Intent[1];
        // started removes the intent it returns, so an intent without a component is dropped and
        // the next poll looks at the following start.
        waitFor(() -> (next[0] = started()) != null && next[0].getComponent() != null);
        start(next[0]);
    }

    private void start(Intent intent) {
        // setup runs create, start and resume, so the views exist before idle runs the posted
        // work.
        a = Robolectric.buildActivity(DashBoardActivity.class, intent).setup().get();
        web = a.contentWebView;
        idle();
    }

    /** Logs in as the user would, through the login panel and the API stand-in. */
    private void login() throws Exception {
        // The panel may already be open, for example after My bets, so the header button is only
        // pressed when it is not.
        if (!a.findViewById(R.id.RL_default_login).isShown()) {
            click(R.id.BTN_header_login);
        }
        ((EditText) a.findViewById(R.id.ET_username)).setText("demo");
        ((EditText) a.findViewById(R.id.ET_password)).setText("demo1234");
        click(R.id.BTN_login);
        // Login counts as done once loggedIn is stored and the CMS progress overlay is no longer
        // visible.
        waitFor(() -> a.settings.isLoggedIn() && a.findViewById(R.id.cms_progress_rl).getVisibility() != View.VISIBLE);
    }

    private void pageLoaded() {
        // Reports load progress 100 to the chrome client, as a finished page would.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
    }

    /** The page answers the last script evaluated. */
    private void answer(String value) {
        // Only the last evaluated script's callback is answered; an earlier unanswered one stays
        // pending.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    private DashBoardActivity.JsInterface page() {
        return (DashBoardActivity.JsInterface) shadowOf(web).getJavascriptInterface("osiris_android_ios");
    }

    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        // Stops at the first index without a child, so only rows the RecyclerView has laid out are
        // counted.
        for (int i = 0; row(i) != null; i++) {
            texts.add(((TextView) row(i)).getText().toString());
        }
        return texts;
    }

    private View row(int i) {
        return ((RecyclerView) a.findViewById(R.id.footerbar_rv)).getChildAt(i);
    }

    private String js() {
        // Only the latest script is kept, so a check after several scripts sees just the last.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started() {
        // Returns null when no activity was started, and each intent can be taken only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private void assertShown(boolean shown, int... ids) {
        for (int id : ids) {
            // The message names the view that failed; shown means exactly VISIBLE, so INVISIBLE
            // and GONE both count as hidden.
            assertEquals(a.getResources().getResourceEntryName(id), shown,
                    a.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /** The chosen tab is painted white and the other two in the header colour. */
    private void assertTab(View chosen, View... others) {
        int[] colours = {R.color.white, R.color.dashboard_header_background, R.color.dashboard_header_background};
        View[] tabs = {chosen, others[0], others[1]};
        for (int i = 0; i < 3; i++) {
            // The cast needs each tab's background to be a plain ColorDrawable; the chosen tab is
            // checked against white, the other two against the header colour.
            assertEquals(ContextCompat.getColor(a, colours[i]), ((ColorDrawable) tabs[i].getBackground()).getColor());
        }
    }

}
