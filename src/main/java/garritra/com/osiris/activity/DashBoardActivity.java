/*
 * Hosts the sportsbook web site in a WebView and surrounds it with native controls: a header with
 * balance and login buttons, a popup holding the login, forgot-password and settings panels, a
 * bottom tab bar, a card and ticket scanner, NFC username input and a fingerprint unlock prompt.
 * onCreate registers receivers, binds views and builds the WebViewBridge and TabHighlighter before
 * setupUi loads the site and the CMS footer. Native taps go through onClick to webController
 * notifications, while the page calls back through JsInterface, whose UI work is posted to the
 * main thread. Request helpers report back through public callbacks such as onLoginResult,
 * onContentLoaded and onSessionCheckResult. The shared AppPreferences, the static flags, menuOpen
 * and loginPopupOpen, and the loadProgress and cmsLoading gates tie these paths together.
 */
package garritra.com.osiris.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import garritra.com.osiris.OsirisApplication;
import garritra.com.osiris.R;
import garritra.com.osiris.adapter.FooterListAdapter;
import garritra.com.osiris.adapter.LanguageAdapter;
import garritra.com.osiris.api.DashBoardContentLoader;
import garritra.com.osiris.api.ForgotPasswordRequest;
import garritra.com.osiris.api.LoginRequest;
import garritra.com.osiris.api.DashboardSessionChecker;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.config.AppUtils;
import garritra.com.osiris.config.BlobHandler;
import garritra.com.osiris.config.CurrencyFormatter;
import garritra.com.osiris.config.DownloadHelper;
import garritra.com.osiris.config.FileChooserHelper;
import garritra.com.osiris.config.LocaleHelper;
import garritra.com.osiris.config.NetworkUtils;
import garritra.com.osiris.config.PermissionHelper;
import garritra.com.osiris.config.PushSetup;
import garritra.com.osiris.config.TabHighlighter;
import garritra.com.osiris.config.WebViewBridge;
import garritra.com.osiris.customviews.XTIPCustomEditText;
import garritra.com.osiris.customviews.XTIPCustomtextviews;
import garritra.com.osiris.callback.FooterClickListener;
import garritra.com.osiris.callback.FingerprintCancelListener;
import garritra.com.osiris.model.StringPair;
import garritra.com.osiris.model.LanguageItem;
import garritra.com.osiris.customviews.ProgressWheel;
import garritra.com.osiris.view.DashboardLogoutDialog;
import garritra.com.osiris.view.LanguageDialog;
import garritra.com.osiris.view.LogoutDialog;
import garritra.com.osiris.view.MaxAttemptDialog;
import garritra.com.osiris.view.MessageDialog;
import garritra.com.osiris.view.NewFeatureDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkReadyListener;
import com.samsung.android.sdk.SsdkVendorCheck;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class DashBoardActivity extends FingerprintActivity
        implements
        View.OnClickListener,
        LogoutDialog.LogoutListener {

    /**
     * Static, so it outlives a restart of the activity; onCreate resets it to false, and the
     * signup spinner's first onItemSelected call sets it and returns, so the preselection made in
     * setupUi does not restart the activity.
     */
    private static boolean signupSpinnerInitialized;
    /**
     * Set once the page first reports progress 100, so the pending password-expired logout in
     * onProgressChanged is scheduled at most once while this stays true.
     */
    private static boolean pageLoadFinished;
    /**
     * The name under which JsInterface is exposed to the page's JavaScript; scripts in the site
     * must call the bridge under exactly this name.
     */
    private static String jsInterfaceName = "osiris_android_ios";
    /**
     * Starts true and is static, so the first broadcast that finds an active network counts as a
     * reconnect: any network dialog is dismissed and, unless reloadSuppressed is set, the activity
     * restarts. After that it is false, so later connected broadcasts do nothing until a
     * disconnect sets it again.
     */
    private static boolean networkLost = true;
    /**
     * When true, a reconnect only dismisses the network dialog and skips the WebView teardown and
     * restart; onCreate sets it back to false.
     */
    private static boolean reloadSuppressed;
    /**
     * Points at the most recently created dashboard, set in onCreate after the launching intent
     * has been processed.
     */
    public static DashBoardActivity instance;
    /**
     * Request code for starting SimpleScannerActivity; onActivityResult matches it to tell a scan
     * result from a file-chooser result (request code 1).
     */
    private static int scannerRequestCode = 1000;
    /**
     * Same role as signupSpinnerInitialized, for the dynamic language spinner in the menu.
     */
    private static boolean languageSpinnerInitialized;

    private TextView usernameError;
    private RelativeLayout backgroundShadow;
    private TextView passwordError;
    private RelativeLayout signupSpinnerContainer;
    /**
     * Badge on the betslip tab; filled from the stored bet count in setupUi and from the page
     * through getBetslipBetCount, and hidden when the count is empty, "0" or "undefined".
     */
    public TextView betslipCount;
    public WebView contentWebView;
    private LinearLayout firstRow;
    /**
     * True while the popup container is shown through toggleMenu or showPopup; onBackPressed uses
     * it to close the menu before navigating back, and onConfigurationChanged uses it to reopen
     * the popup.
     */
    private boolean menuOpen;
    /**
     * Flipped by openLoginMenu and signInFromWeb and cleared by the close buttons; openTab only
     * opens the login menu for tab 3 when this is false.
     */
    private boolean loginPopupOpen;
    private ImageButton menuButton;
    /**
     * Cleared on page start, page finish and several dialog events; updateDialogState(1) notifies
     * the page about the search only while this is still set.
     */
    private boolean searchDialogOpen;
    private ImageButton backButton;
    /**
     * Set from the page through betslipOpenedFromWeb on the UI thread.
     */
    public boolean betslipOpened;
    private RelativeLayout searchBar;
    private JsInterface jsInterface;
    private RelativeLayout outerSearchContainer;
    private OsirisApplication application;
    private AutoCompleteTextView searchInput;
    private Techniques animationTechnique;
    private RelativeLayout defaultLoginPanel;
    private RelativeLayout myBetsMenu;
    /**
     * False means the next text change is treated as the first edit after a reset: the watcher
     * restyles the field and sets this back to true instead of validating.
     */
    private boolean usernameEdited;
    private ImageView passwordToggle;
    /**
     * Password counterpart of usernameEdited.
     */
    private boolean passwordEdited;
    private ImageView logoView;
    /**
     * Forgot-password counterpart of usernameEdited; onCreate starts it at true.
     */
    private boolean forgotEmailEdited;
    private ImageView loginCross;
    /**
     * Becomes true when the trimmed username reaches exactly 3 characters; until then the watcher
     * does not show the minimum-length error, so a user typing a new name is not warned after the
     * first letter.
     */
    private boolean usernameLengthOk;
    private ImageView cameraIcon;
    /**
     * Password counterpart of usernameLengthOk, keyed on exactly 6 characters.
     */
    private boolean passwordLengthOk;
    Button loginButton;
    private ImageView nfcIcon;
    /**
     * Set when the username field first loses focus; the text watcher shows length errors only
     * after that, so errors appear after the user has left the field once.
     */
    private boolean usernameTouched;
    Button signupButton;
    /**
     * Password counterpart of usernameTouched.
     */
    private boolean passwordTouched;
    Button depositButton;
    public ProgressBar webProgress;
    RelativeLayout loginWrapper;
    private ScrollView popupContainer;
    public ProgressBar cmsProgress;
    RelativeLayout forgotPasswordPanel;
    public LinearLayout headerBalance;
    RelativeLayout cmsProgressLayout;
    RelativeLayout biometricWrapper;
    public LinearLayout popupContent;
    private XTIPCustomtextviews logoutButton;
    XTIPCustomtextviews forgotTitle;
    public LinearLayout homeNav;
    private XTIPCustomtextviews myAccountText;
    XTIPCustomtextviews forgotOrText;
    public LinearLayout myBetsNav;
    private XTIPCustomtextviews homePageText;
    XTIPCustomtextviews forgotCardText;
    public LinearLayout betslipNav;
    private XTIPCustomtextviews myBetsText;
    /**
     * Last text returned by the scanner; for login cards it is copied into the username field.
     */
    String scanResult;
    public LinearLayout balanceIconLayout;
    private XTIPCustomtextviews resultsText;
    private XTIPCustomtextviews depositDescValue;
    private XTIPCustomtextviews promotionText;
    RecyclerView footerRecycler;
    private XTIPCustomtextviews withdrawDescValue;
    private XTIPCustomtextviews helpText;
    private XTIPCustomtextviews depositDesc;
    private XTIPCustomtextviews tncText;
    FooterListAdapter footerAdapter;
    private XTIPCustomtextviews withdrawDesc;
    private XTIPCustomtextviews privacyText;
    private XTIPCustomtextviews myBetsDesc;
    private XTIPCustomtextviews aboutUsText;
    RelativeLayout ticketScannerMenu;
    public ImageView homeNavIcon;
    private XTIPCustomtextviews legalInfoText;
    RelativeLayout settingMenu;
    public ImageView myBetsNavIcon;
    private XTIPCustomtextviews responsibleGamingText;
    View settingDivider;
    public ImageView betslipNavIcon;
    private XTIPCustomtextviews forgotPasswordText;
    public TextView homeNavLabel;
    private XTIPCustomtextviews forgotButton;
    public TextView myBetsNavLabel;
    private XTIPCustomtextviews forgotSignupButton;
    public TextView betslipNavLabel;
    private XTIPCustomtextviews forgotError;
    public TextView usernameTitle;
    private XTIPCustomtextviews signupTextButton;
    public TextView orText;
    private XTIPCustomEditText forgotEmailInput;
    private NfcAdapter nfcAdapter;
    public TextView cardText;
    private ImageView forgotCross;
    public TextView balanceText;
    private ImageView biometricCross;
    /**
     * Tracks whether the password is shown as plain text, so the eye icon toggles between the
     * visible-password and masked input types.
     */
    private boolean passwordVisible;
    private RelativeLayout depositMenu;
    private View bottomBar;
    private RelativeLayout withdrawMenu;
    private EditText usernameInput;
    private RelativeLayout myBetsMenuItem;
    private EditText passwordInput;
    private RelativeLayout myAccountMenu;
    private Switch soundFeedbackSwitch;
    private TextView loginSubmitButton;
    private RelativeLayout bottomPanel;
    /**
     * Highlights the bottom tabs and forwards tab selection to the page through the bridge;
     * openTab and the logo click drive it.
     */
    public TabHighlighter navigator;
    private Spinner languageSpinner;
    private ProgressWheel webCallProgress;
    private WebViewBridge webController;
    private Spinner dynamicLanguageSpinner;
    private ImageView headerArrow;
    FileChooserHelper fileChooserHandler;
    private Spinner signupSpinner;
    private TextView greetingText;
    private String[] languageNames;
    private MessageDialog networkDialog;
    private BlobHandler blobHandler;
    private String[] languageCodes;
    private PushSetup pushManager;
    private int[] flagSelection = new int[9];
    /**
     * Filled by setupLanguageSpinners with one flag drawable for each language whose code is de,
     * en, fr, nl or tr; the same list is handed to all three spinner adapters and to the
     * first-launch LanguageDialog.
     */
    private ArrayList<Integer> flagResIds = new ArrayList<>();
    ArrayList<String> countryNames = new ArrayList<>();
    /**
     * Counts completed page loads for the language notification: onProgressChanged sends the
     * language while the count is at most 3, so counts 0, 1, 2 and 3 give four notifications
     * before it stops; updateDialogState(2) is ignored until the count reaches 3.
     */
    public int languageChangeCount = 0;
    /**
     * Last progress value from the WebChromeClient; reloadHome, openTab and the back arrow ignore
     * taps until it reaches 100.
     */
    public int loadProgress = 0;
    /**
     * True from onCreate and again after a logout completes; the first onPageFinished that sees a
     * logged-in user replays the stored login response into onLoginResult and clears it.
     */
    private boolean firstLoad = false;
    /**
     * Mirrors updateHeader: TRUE while the page is off the main site; reloadHome then reloads the
     * base URL instead of asking the page to go home.
     */
    Boolean menuHidden = Boolean.FALSE;
    /**
     * TRUE from loadCmsContent until onContentLoaded; navigation taps are ignored meanwhile so the
     * footer and login state are not changed under a running request.
     */
    Boolean cmsLoading = Boolean.FALSE;
    /**
     * Set in onPause and consumed in onResume, so the session is rechecked only when returning
     * from the background, not on the first resume after creation.
     */
    Boolean resumedFromPause = Boolean.FALSE;
    Boolean paused = Boolean.FALSE;
    /**
     * Read from the restart extra; it suppresses the fingerprint prompt on the resume that follows
     * restartActivity, and onPause clears it so later resumes prompt again.
     */
    Boolean restarted = Boolean.FALSE;
    /**
     * Remembered so that, if storage permission has to be requested, onRequestPermissionsResult
     * with code 3 can resume the same download.
     */
    String downloadUrl = "";
    /**
     * Card type 1 means the scan fills the username field; ticketCardType 2 sends the result to
     * the page as a ticket or QR code.
     */
    int cameraCardType = 1;
    int ticketCardType = 2;
    /**
     * Card type of the scan in progress, stored before the permission check so the permission
     * callback can start the scanner with the same type.
     */
    int scanCardType = 1;
    /**
     * Card type echoed back by the scanner, defaulting to 1 when the result carries none.
     */
    int lastCardType = 1;
    private String currentUrl = "";
    /**
     * Built in onCreate with FLAG_ACTIVITY_SINGLE_TOP so tag intents from foreground dispatch
     * reach onNewIntent of this instance instead of creating a new activity.
     */
    private PendingIntent nfcPendingIntent = null;
    /**
     * URL from a push message; while set, the start page is dimmed, and onPageFinished loads this
     * URL once and then clears it.
     */
    private String pendingUrl = null;
    /**
     * Session data from the launching intent when its password-expired extra is set; logoutPending
     * then triggers a delayed forced logout after the first full page load.
     */
    private String logoutData = "";
    private boolean logoutPending = false;
    /**
     * One-shot switch read by onContentLoaded for logout content: false skips the final
     * notifyLogout because notifyPasswordExpired has already told the page; it is reset to true
     * either way.
     */
    boolean clearSessionOnLogout = true;
    /**
     * Owns the download receiver registered in onCreate and unregistered in onDestroy.
     */
    private final DownloadHelper downloadHelper = new DownloadHelper();

    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A non-null active network is treated as connected; only the change from lost to
            // connected does work, so repeated connected broadcasts are ignored.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() != null) {
                if (networkLost) {
                    networkLost = false;
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    if (!reloadSuppressed) {
                        // The page is torn down and the activity recreated so the site reloads
                        // from scratch after connectivity returns.
                        contentWebView.destroy();
                        restartActivity();
                    }
                }
            } else {
                networkLost = true;
                // The dialog is built and shown only while the field is null; the reference is
                // then kept, which lets the reconnect branch dismiss it.
                if (networkDialog == null) {
                    networkDialog = new MessageDialog(DashBoardActivity.this,
                            getResources().getString(R.string.lostNetworkConnection));
                    networkDialog.show();
                }
                Log.e("Connection Status", "disconnected");
            }
        }
    };

    BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The restart is posted 200 ms later on the UI thread through the decor view rather
            // than run inside onReceive.
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartActivity();
                }
            }, 200L);
        }
    };

    /**
     * Opens or closes the popup depending on its current visibility. Logged-in users get the
     * account menu with a greeting, which is "Hello Anna!" when the first name is Anna and the
     * my_account text when it is empty. Logged-out users get the login panel, and both the login
     * and forgot-password forms are cleared on every toggle. The search bar is always hidden at
     * the end.
     */
    private void toggleMenu() {
        if (settings.isLoggedIn()) {
            String firstName = settings.getFirstName();
            if ("".equals(firstName)) {
                greetingText.setText(getString(R.string.my_account));
            } else {
                greetingText.setText(getString(R.string.hello) + " " + firstName + "!");
            }
            // Closing also hides the shadow and arrow; opening hides the login panel and my-bets
            // menu so only the account items show.
            if (popupContainer.getVisibility() == View.VISIBLE) {
                backgroundShadow.setVisibility(View.GONE);
                headerArrow.setVisibility(View.GONE);
                hidePopupContainer(true);
                menuOpen = false;
                defaultLoginPanel.setVisibility(View.GONE);
                myBetsMenu.setVisibility(View.GONE);
            } else {
                backgroundShadow.setVisibility(View.VISIBLE);
                headerArrow.setVisibility(View.VISIBLE);
                defaultLoginPanel.setVisibility(View.GONE);
                myBetsMenu.setVisibility(View.GONE);
                showPopupContainer();
                menuOpen = true;
            }
            // Returns only when the search bar is already hidden, so the final hide runs just when
            // it is showing.
            if (searchBar.getVisibility() != View.VISIBLE) {
                return;
            }
        } else {
            greetingText.setText(getString(R.string.login));
            // The edited flags are cleared before the fields are emptied, so the setText calls
            // take the watchers' first-edit branch, which restyles the fields and sets the flags
            // back to true without showing errors.
            passwordEdited = false;
            usernameEdited = false;
            usernameInput.setText("");
            passwordInput.setText("");
            usernameError.setVisibility(View.GONE);
            passwordError.setVisibility(View.GONE);
            passwordInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
            usernameInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
            forgotEmailEdited = false;
            forgotEmailInput.setText("");
            forgotError.setVisibility(View.GONE);
            forgotEmailInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
            if (popupContainer.getVisibility() == View.VISIBLE) {
                hidePopupContainer(true);
                defaultLoginPanel.setVisibility(View.GONE);
                menuOpen = false;
                headerArrow.setVisibility(View.GONE);
                backgroundShadow.setVisibility(View.GONE);
                defaultLoginPanel.setVisibility(View.GONE);
            } else {
                showPopupContainer();
                menuOpen = true;
                headerArrow.setVisibility(View.VISIBLE);
                backgroundShadow.setVisibility(View.VISIBLE);
                defaultLoginPanel.setVisibility(View.VISIBLE);
                myBetsMenu.setVisibility(View.GONE);
            }
        }
        searchBar.setVisibility(View.GONE);
    }

    /**
     * Called with requestCode 100 by both scanner entry points; when permission is not yet
     * granted, onRequestPermissionsResult with code 100 starts the scanner later using the stored
     * scanCardType.
     */
    private void openScanner(int requestCode, int cardType) {
        this.scanCardType = cardType;
        if (PermissionHelper.ensureCameraPermission(this, requestCode)) {
            Intent intent = new Intent(this, SimpleScannerActivity.class);
            intent.putExtra("cardtype", cardType);
            startActivityForResult(intent, scannerRequestCode);
        }
    }

    /**
     * An empty key fetches only the footer; LANGUAGE_CONTENT, LOGIN_CONTENT and LOGOUT_CONTENT
     * also drive the language, login and logout steps in onContentLoaded, which hides the overlay
     * and clears cmsLoading.
     */
    private void loadCmsContent(String contentKey) {
        if (NetworkUtils.isOnline(this)) {
            cmsProgressLayout.setVisibility(View.VISIBLE);
            cmsLoading = Boolean.TRUE;
            new DashBoardContentLoader(this, contentKey).setDashboard(this);
        } else {
            new MessageDialog(this, getResources().getString(R.string.noInternetConnection)).show();
        }
    }

    private void checkSession() {
        if (NetworkUtils.isOnline(this)) {
            // The checker reports back through onSessionCheckResult.
            new DashboardSessionChecker(this).setDashboardActivity(this);
        } else {
            new MessageDialog(this, getResources().getString(R.string.noInternetConnection)).show();
        }
    }

    /**
     * The adapter is created once and later calls only swap its items. A tapped link starting with
     * "http" opens in another app; any other non-empty link is treated as a site path, sent to the
     * page through the bridge, and the menu is closed.
     */
    private void showFooterItems(ArrayList<StringPair> items) {
        if (footerAdapter != null) {
            footerAdapter.setItems(items);
        } else {
            footerAdapter = new FooterListAdapter(items, new FooterClickListener() {
                @Override
                public void onItemClick(int position, String link) {
                    if (!TextUtils.isEmpty(link)) {
                        if (link.startsWith("http")) {
                            openExternalUrl(link);
                        } else {
                            webController.notifyNavigate(link);
                            toggleMenu();
                            AppUtils.hideKeyboard(DashBoardActivity.this, searchInput);
                        }
                    }
                }
            });
            LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
            footerRecycler.setLayoutManager(manager);
            footerRecycler.setItemAnimator(new DefaultItemAnimator());
            footerRecycler.setAdapter(footerAdapter);
        }
    }

    private void saveDeviceType() {
        // The isTablet boolean is picked by resource qualifiers, so the stored device type follows
        // the screen configuration.
        if (getResources().getBoolean(R.bool.isTablet)) {
            settings.setDeviceType("tablet");
        } else {
            settings.setDeviceType("phone");
        }
    }

    /**
     * Needs API 23 and either stored fingerprint login or an enrolment in progress
     * (addingTouchId), and returns when no fingerprint is enrolled. dialogShowing keeps the prompt
     * from stacking; onPause dismisses the dialog and clears the flag so the next resume can
     * prompt again.
     */
    private void promptFingerprint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (settings.isFingerprintEnabled() || addingTouchId)) {
            if (!settings.isFingerprintEnrolled()) {
                return;
            }
            // Samsung devices without standard fingerprint hardware are scanned through the
            // Samsung path instead of startAuthentication.
            if (!fingerprintManager.isHardwareDetected() && SsdkVendorCheck.isSamsungDevice()) {
                startSamsungFingerprint();
            }
            if (!dialogShowing) {
                if (!fingerprintManager.isHardwareDetected() && SsdkVendorCheck.isSamsungDevice()) {
                    startSamsungFingerprint();
                } else {
                    startAuthentication();
                }
                (fingerprintDialog = new MaxAttemptDialog(this, new FingerprintCancelListener() {
                    @Override
                    public void onCancel() {
                        // Cancelling while enrolling only turns the switch back off; cancelling
                        // the unlock prompt closes the whole task, so the app cannot be used past
                        // the prompt.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (addingTouchId) {
                                addingTouchId = Boolean.FALSE;
                                fingerprintSwitch.setChecked(false);
                            } else {
                                finishAndRemoveTask();
                            }
                        }
                    }
                })).show();
                dialogShowing = Boolean.TRUE;
            }
        }
    }

    // Shows the main header on the betting site, the back arrow on any other page
    private void updateHeader(Boolean onMainSite) {
        if (onMainSite) {
            backButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.VISIBLE);
            headerBalance.setVisibility(View.VISIBLE);
            // On the main site the header buttons still depend on login: login and signup when
            // logged out, balance and deposit when logged in.
            updateHeaderButtons(settings.isLoggedIn());
            bottomBar.setVisibility(View.VISIBLE);
            menuHidden = Boolean.FALSE;
        } else {
            backButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.GONE);
            logoView.setVisibility(View.GONE);
            headerBalance.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            menuHidden = Boolean.TRUE;
        }
    }

    /**
     * Builds the dashboard state from stored preferences: betslip badge, WebView, footer content,
     * language spinners, login field styling, logged-in menu items, and all field listeners. It
     * must run after bindViews and after webController exists, because the WebView callbacks and
     * footer clicks use both.
     */
    private void setupUi() {
        // The page can report its bet count as the JavaScript string "undefined", which is shown
        // as a hidden zero badge.
        if (settings.getBetCount().equalsIgnoreCase("undefined")) {
            betslipCount.setText("0");
            betslipCount.setVisibility(View.GONE);
        } else {
            betslipCount.setText(settings.getBetCount());
            if (!TextUtils.isEmpty(settings.getBetCount()) && !settings.getBetCount().trim().equals("0")) {
                betslipCount.setVisibility(View.VISIBLE);
            } else {
                betslipCount.setVisibility(View.GONE);
            }
        }
        // Without a stored base URL the site root is built from ApiConfig.WEB_HOST over https.
        setupWebView(TextUtils.isEmpty(settings.getBaseUrl())
                ? "https://" + ApiConfig.WEB_HOST : settings.getBaseUrl());
        // Footer items cached in NetworkUtils are reused across restarts; otherwise they are
        // fetched with an empty content key.
        ArrayList<StringPair> footerItems = NetworkUtils.footerItems;
        if (footerItems != null && footerItems.size() > 0) {
            showFooterItems(NetworkUtils.footerItems);
        } else {
            loadCmsContent("");
        }
        // The language flag is stored as the string "true"; onContentLoaded sets it back to
        // "false" once the language content arrives.
        if (settings.getLanguageChanged().equals("true")) {
            loadCmsContent(AppUtils.LANGUAGE_CONTENT);
        }
        setupLanguageSpinners();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateLoginFieldsLandscape();
        } else {
            updateLoginFieldsPortrait();
        }
        if (settings.isLoggedIn()) {
            updateUserData();
        }
        if (settings.isLoggedIn()) {
            myAccountText.setVisibility(View.VISIBLE);
            myBetsText.setVisibility(View.VISIBLE);
            settingMenu.setVisibility(View.VISIBLE);
            signupSpinnerContainer.setVisibility(View.GONE);
        } else {
            myAccountText.setVisibility(View.GONE);
            myBetsText.setVisibility(View.GONE);
            settingMenu.setVisibility(View.GONE);
            signupSpinnerContainer.setVisibility(View.VISIBLE);
        }
        // Returning false lets the normal long-click handling still run after the toast.
        passwordInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(DashBoardActivity.this, "Error", Toast.LENGTH_LONG).show();
                return false;
            }
        });
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.hideKeyboard(DashBoardActivity.this, searchInput);
                searchBar.setVisibility(View.GONE);
            }
        });
        // Tapping the clear icon at the right edge empties the search field
        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP
                        && event.getRawX() >= searchInput.getRight() - searchInput.getTotalPaddingRight()) {
                    searchInput.setText("");
                    return true;
                }
                return false;
            }
        });
        // On focus the text turns black and the background keeps the error look if an error is
        // showing. On blur the trimmed text is validated: empty shows the required error, 3 or
        // more characters clears it, and 1 or 2 show the minimum error, so "ab" fails and "abc"
        // passes. The text then turns white.
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    usernameInput.setTextColor(Color.BLACK);
                    if (usernameError.getVisibility() == View.VISIBLE) {
                        usernameInput.setBackground(getResources()
                                .getDrawable(R.drawable.username_password_error_selector));
                    } else {
                        usernameInput.setBackground(getResources()
                                .getDrawable(R.drawable.edittext_deselector));
                    }
                } else {
                    usernameTouched = true;
                    if (usernameInput.getText().toString().trim().length() == 0) {
                        usernameError.setText(getResources().getString(R.string.er_required));
                        usernameError.setVisibility(View.VISIBLE);
                        usernameInput.setBackground(getResources()
                                .getDrawable(R.drawable.username_password_error_selector));
                    } else if (usernameInput.getText().toString().trim().length() >= 3) {
                        usernameError.setVisibility(View.GONE);
                        usernameInput.setBackground(getResources()
                                .getDrawable(R.drawable.edittext_selector));
                    } else {
                        usernameError.setText(getResources().getString(R.string.er_three_minimum_required));
                        usernameError.setVisibility(View.VISIBLE);
                        usernameInput.setBackground(getResources()
                                .getDrawable(R.drawable.username_password_error_selector));
                    }
                    usernameInput.setTextColor(Color.WHITE);
                }
            }
        });
        // Same focus rules as the username field with a minimum of 6 characters: "abc12" shows the
        // minimum error and "abc123" clears it.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    passwordInput.setTextColor(Color.BLACK);
                    if (passwordError.getVisibility() == View.VISIBLE) {
                        passwordInput.setBackground(getResources()
                                .getDrawable(R.drawable.username_password_error_selector));
                    } else {
                        passwordInput.setBackground(getResources()
                                .getDrawable(R.drawable.edittext_deselector));
                    }
                } else {
                    passwordTouched = true;
                    if (passwordInput.getText().toString().trim().length() == 0) {
                        passwordError.setText(getResources().getString(R.string.er_required));
                        passwordError.setVisibility(View.VISIBLE);
                        passwordInput.setBackground(getResources()
                                .getDrawable(R.drawable.username_password_error_selector));
                    } else if (passwordInput.getText().toString().trim().length() >= 6) {
                        passwordError.setVisibility(View.GONE);
                        passwordInput.setBackground(getResources()
                                .getDrawable(R.drawable.edittext_selector));
                    } else {
                        passwordError.setText(getResources().getString(R.string.er_six_minimum_required));
                        passwordError.setVisibility(View.VISIBLE);
                        passwordInput.setBackground(getResources()
                                .getDrawable(R.drawable.username_password_error_selector));
                    }
                    passwordInput.setTextColor(Color.WHITE);
                }
            }
        });
        // Returning false keeps the keyboard's default Done handling after the search bar is
        // hidden.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchBar.setVisibility(View.GONE);
                    AppUtils.hideKeyboard(DashBoardActivity.this, searchInput);
                }
                return false;
            }
        });
        // Once the field has lost focus, errors follow the trimmed text. Empty always shows the
        // required error. A short name only shows the minimum error after usernameLengthOk has
        // been set, for example "a" shows nothing, "abc" sets the flag, and deleting back to "ab"
        // then shows the error.
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (usernameEdited) {
                    if (usernameTouched) {
                        if (editable.toString().trim().length() == 0) {
                            usernameError.setText(getResources().getString(R.string.er_required));
                            usernameError.setVisibility(View.VISIBLE);
                            usernameInput.setBackground(getResources()
                                    .getDrawable(R.drawable.username_password_error_selector));
                        } else if (editable.toString().trim().length() >= 3 || !usernameLengthOk) {
                            if (editable.toString().trim().length() == 3) {
                                usernameLengthOk = true;
                            }
                            usernameError.setVisibility(View.GONE);
                            usernameInput.setBackground(getResources()
                                    .getDrawable(R.drawable.edittext_selector));
                        } else {
                            usernameError.setText(getResources().getString(R.string.er_three_minimum_required));
                            usernameError.setVisibility(View.VISIBLE);
                            usernameInput.setBackground(getResources()
                                    .getDrawable(R.drawable.username_password_error_selector));
                        }
                    }
                    // A digits-only entry highlights the card label and any other text highlights
                    // the username title; an empty field overrides both with the neutral colour,
                    // because isDigitsOnly is true for empty text.
                    if (TextUtils.isDigitsOnly(usernameInput.getText().toString())) {
                        usernameTitle.setTextColor(getResources().getColor(R.color.faq_dashboard_support));
                        orText.setTextColor(getResources().getColor(R.color.faq_dashboard_support));
                        cardText.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        usernameTitle.setTextColor(getResources().getColor(R.color.black));
                        orText.setTextColor(getResources().getColor(R.color.faq_dashboard_support));
                        cardText.setTextColor(getResources().getColor(R.color.faq_dashboard_support));
                    }
                    if (usernameInput.getText().toString().length() == 0) {
                        usernameTitle.setTextColor(getResources().getColor(R.color.aboutus_privecy_imprint));
                        orText.setTextColor(getResources().getColor(R.color.aboutus_privecy_imprint));
                        cardText.setTextColor(getResources().getColor(R.color.aboutus_privecy_imprint));
                    }
                } else {
                    usernameEdited = true;
                    usernameLengthOk = false;
                    usernameInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
                    usernameInput.setTextColor(Color.BLACK);
                    usernameTitle.setTextColor(getResources().getColor(R.color.black));
                    orText.setTextColor(getResources().getColor(R.color.black));
                    cardText.setTextColor(getResources().getColor(R.color.black));
                }
                // Enables login when the username has more than 2 characters and the password more
                // than 5, counted untrimmed, so "abc" with "abcdef" enables the button and "ab"
                // does not.
                if (editable.toString().length() > 2 && passwordInput.getText().toString().length() > 5) {
                    loginSubmitButton.setEnabled(true);
                    loginSubmitButton.setAlpha(1.0F);
                } else {
                    loginSubmitButton.setEnabled(false);
                    loginSubmitButton.setAlpha(0.4F);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        // Mirrors the username watcher with the 6-character minimum; it does not recolour the
        // title labels.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (passwordEdited) {
                    if (passwordTouched) {
                        if (editable.toString().trim().length() == 0) {
                            passwordError.setText(getResources().getString(R.string.er_required));
                            passwordError.setVisibility(View.VISIBLE);
                            passwordInput.setBackground(getResources()
                                    .getDrawable(R.drawable.username_password_error_selector));
                        } else if (editable.toString().trim().length() >= 6 || !passwordLengthOk) {
                            if (editable.toString().trim().length() == 6) {
                                passwordLengthOk = true;
                            }
                            passwordError.setVisibility(View.GONE);
                            passwordInput.setBackground(getResources()
                                    .getDrawable(R.drawable.edittext_selector));
                        } else {
                            passwordError.setText(getResources().getString(R.string.er_six_minimum_required));
                            passwordError.setVisibility(View.VISIBLE);
                            passwordInput.setBackground(getResources()
                                    .getDrawable(R.drawable.username_password_error_selector));
                        }
                    }
                } else {
                    passwordEdited = true;
                    passwordLengthOk = false;
                    passwordInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
                    passwordInput.setTextColor(Color.BLACK);
                }
                // An emptied password resets the eye icon to its show state.
                if (passwordInput.getText().toString().length() == 0) {
                    passwordToggle.setImageResource(R.drawable.ic_new_show_icon);
                }
                // Same enabling rule as the username watcher, checked from the password side so
                // either field's change updates the button.
                if (editable.toString().length() > 5 && usernameInput.getText().toString().length() > 2) {
                    loginSubmitButton.setEnabled(true);
                    loginSubmitButton.setAlpha(1.0F);
                } else {
                    loginSubmitButton.setEnabled(false);
                    loginSubmitButton.setAlpha(0.4F);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        // After the first edit, an empty field shows the forgot error and the label colours follow
        // the digits-only rule used by the login form.
        forgotEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (forgotEmailEdited) {
                    if (editable.toString().trim().length() == 0) {
                        forgotError.setVisibility(View.VISIBLE);
                        forgotEmailInput.setBackground(getResources()
                                .getDrawable(R.drawable.username_password_error_selector));
                    } else {
                        forgotError.setVisibility(View.GONE);
                        forgotEmailInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
                    }
                    if (TextUtils.isDigitsOnly(forgotEmailInput.getText().toString())) {
                        forgotTitle.setTextColor(getResources().getColor(R.color.faq_dashboard_support));
                        forgotOrText.setTextColor(getResources().getColor(R.color.faq_dashboard_support));
                        forgotCardText.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        forgotTitle.setTextColor(getResources().getColor(R.color.black));
                        forgotOrText.setTextColor(getResources().getColor(R.color.faq_dashboard_support));
                        forgotCardText.setTextColor(getResources().getColor(R.color.faq_dashboard_support));
                    }
                    if (forgotEmailInput.getText().toString().length() == 0) {
                        forgotTitle.setTextColor(getResources().getColor(R.color.aboutus_privecy_imprint));
                        forgotOrText.setTextColor(getResources().getColor(R.color.aboutus_privecy_imprint));
                        forgotCardText.setTextColor(getResources().getColor(R.color.aboutus_privecy_imprint));
                    }
                } else {
                    forgotTitle.setTextColor(getResources().getColor(R.color.black));
                    forgotOrText.setTextColor(getResources().getColor(R.color.black));
                    forgotCardText.setTextColor(getResources().getColor(R.color.black));
                    forgotEmailEdited = true;
                }
                // Both checks read the same field, so the reset button is enabled once it holds
                // more than 2 characters.
                if (editable.toString().length() > 2 && forgotEmailInput.getText().toString().length() > 2) {
                    forgotButton.setEnabled(true);
                    forgotButton.setAlpha(1.0F);
                } else {
                    forgotButton.setEnabled(false);
                    forgotButton.setAlpha(0.4F);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        // Preselects the stored language in all three spinners; this selection fires
        // onItemSelected later, which is what the initialized flags absorb.
        if (NetworkUtils.languages != null) {
            for (int i = 0; i < NetworkUtils.languages.size(); i++) {
                if (settings.getLanguageId().equals(NetworkUtils.languages.get(i).getCode())) {
                    languageSpinner.setSelection(i);
                    dynamicLanguageSpinner.setSelection(i);
                    signupSpinner.setSelection(i);
                    break;
                }
            }
        }
        dynamicLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The lookups assume the row layout of LanguageAdapter; the catch also covers
                    // a null row view.
                    view.findViewById(R.id.dummy_whiteview).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.weekofday)).setTextColor(Color.WHITE);
                    view.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
                    AppUtils.hideKeyboard(DashBoardActivity.this, searchInput);
                    // The first call comes from the initial selection, not from the user
                    if (!languageSpinnerInitialized) {
                        languageSpinnerInitialized = true;
                        return;
                    }
                    // The chosen code is stored before the restart because attachBaseContext reads
                    // it to set the locale of the new instance.
                    settings.setLanguageId(NetworkUtils.languages.get(position).getCode());
                    settings.setLanguageChanged("true");
                    restartActivity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        signupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    view.findViewById(R.id.dummy_whiteview).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.weekofday)).setTextColor(Color.WHITE);
                    view.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
                    AppUtils.hideKeyboard(DashBoardActivity.this, searchInput);
                    if (!signupSpinnerInitialized) {
                        signupSpinnerInitialized = true;
                        return;
                    }
                    settings.setLanguageId(NetworkUtils.languages.get(position).getCode());
                    settings.setLanguageChanged("true");
                    restartActivity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Stops the parent from taking touch events while the popup scrolls; returning false lets
        // the ScrollView handle the gesture itself.
        popupContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                popupContainer.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // Hides the bottom bar and back button while the soft keyboard shrinks the main container.
        AppUtils.hideViewWhenKeyboardShown(contentWebView, (RelativeLayout) findViewById(R.id.RL_mainContainer),
                bottomBar, backButton);
    }

    /**
     * Restores the sound switch only for the same user who last changed it; the switch listener in
     * onCreate records that user.
     */
    private void restoreSoundSwitch() {
        if (settings.getUserId().equals(settings.getLastUserLoggedInId())) {
            soundFeedbackSwitch.setChecked(settings.isSoundEffectEnabled());
        }
    }

    /**
     * Toggles the popup, flips loginPopupOpen, leaves the biometric settings panel if it was open,
     * and lets updateDialogState(1) close any page search.
     */
    private void openLoginMenu() {
        AppUtils.hideKeyboard(this, searchInput);
        toggleMenu();
        if (!loginPopupOpen) {
            openLoginPopup();
        } else {
            closeLoginPopup();
        }
        if (biometricWrapper.getVisibility() == View.VISIBLE) {
            biometricWrapper.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.VISIBLE);
        }
        updateDialogState(1);
    }

    /**
     * Does nothing when already hidden; the view is set GONE right after the hide animation
     * starts.
     */
    private void hidePopupContainer(boolean animate) {
        if (popupContainer.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_hide_up);
            popupContainer.startAnimation(animation);
            popupContainer.setVisibility(View.GONE);
        }
    }

    private void showPopupContainer() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_show_down);
        popupContainer.startAnimation(animation);
        popupContainer.setVisibility(View.VISIBLE);
    }

    // Puts the text of a scanned NFC text record into the username field
    private void readNfcTag(Intent intent) {
        try {
            String action = intent.getAction();
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (messages != null) {
                    // Only the first record of the first NDEF message is read.
                    NdefRecord record = ((NdefMessage) messages[0]).getRecords()[0];
                    byte[] payload = record.getPayload();
                    // Anything other than an NFC Forum well-known text record is ignored.
                    if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                        return;
                    }
                    // In a text record's status byte, bit 7 selects UTF-16 when set and UTF-8 when
                    // clear, and the low 6 bits give the length of the language code that precedes
                    // the text.
                    boolean utf8 = (payload[0] & 0x80) == 0;
                    int languageLength = payload[0] & 0x3f;
                    // For a payload of status 0x02, "en" and "abc", the language length is 2 and
                    // the text length is 6 - 1 - 2 = 3, giving "abc".
                    int textLength = payload.length - 1 - languageLength;
                    new String(payload, 1, languageLength, "US-ASCII");
                    String text = new String(payload, languageLength + 1, textLength, utf8 ? "UTF-8" : "UTF-16");
                    // Intents can arrive from onCreate before bindViews has set the field, which
                    // this check covers.
                    if (usernameInput != null) {
                        usernameInput.setText(text);
                    }
                }
            }
        } catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
            // IndexOutOfBoundsException: a payload too short for its status byte and language
            e.printStackTrace();
        }
    }

    /**
     * The currency can be stored as the string "null"; then no balance is shown. Otherwise the
     * formatted amount is followed by the currency symbol.
     */
    private void updateBalance() {
        updateHeaderButtons(settings.isLoggedIn());
        if (!TextUtils.isEmpty(settings.getCurrency()) && !settings.getCurrency().equals("null")) {
            balanceText.setText(CurrencyFormatter.formatAmount(settings.getAccountBalance(), settings.getCurrency())
                    + " " + CurrencyFormatter.getCurrencySymbol(settings.getCurrency()));
        } else {
            balanceText.setText("");
        }
    }

    /**
     * Resets every validation flag, including the touched flags that toggleMenu keeps, so the next
     * visit starts without errors.
     */
    private void resetLoginForm() {
        passwordEdited = false;
        usernameEdited = false;
        usernameLengthOk = false;
        passwordLengthOk = false;
        usernameTouched = false;
        passwordTouched = false;
        usernameInput.setText("");
        passwordInput.setText("");
        usernameError.setVisibility(View.GONE);
        passwordError.setVisibility(View.GONE);
        passwordInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
        usernameInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
    }

    private void updateUserData() {
        // Values from the page can be the string "null", treated like an empty value; when a last
        // deposit or withdrawal is known its placeholder description is hidden.
        if (!TextUtils.isEmpty(settings.getAccountBalance()) && !settings.getAccountBalance().equals("null")) {
            updateBalance();
        }
        if (!TextUtils.isEmpty(settings.getLastDeposit())
                && !settings.getLastDeposit().equals("null")) {
            depositDescValue.setText(settings.getLastDeposit());
            depositDesc.setVisibility(View.GONE);
        } else {
            depositDesc.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(settings.getLastWithdraw())
                && !settings.getLastWithdraw().equals("null")) {
            withdrawDescValue.setText(settings.getLastWithdraw());
            withdrawDesc.setVisibility(View.GONE);
        } else {
            withdrawDesc.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(settings.getOpenBets())) {
            myBetsDesc.setText(settings.getOpenBets());
        }
    }

    /**
     * Logged-in users see the balance and deposit button; logged-out users see login and signup.
     */
    private void updateHeaderButtons(boolean loggedIn) {
        if (loggedIn) {
            loginButton.setVisibility(View.GONE);
            signupButton.setVisibility(View.GONE);
            balanceIconLayout.setVisibility(View.VISIBLE);
            depositButton.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
            signupButton.setVisibility(View.VISIBLE);
            balanceIconLayout.setVisibility(View.GONE);
            depositButton.setVisibility(View.GONE);
        }
    }

    private void refreshHeaderButtons() {
        updateHeaderButtons(settings.isLoggedIn());
    }

    /**
     * Foreground dispatch enabled in onResume has to be disabled again before the activity leaves
     * the foreground; onPause calls this before super.onPause.
     */
    public static void disableNfcDispatch(Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Must run after setContentView; it looks up every view, attaches this activity as their click
     * listener and creates the AppPreferences instance that setupUi reads.
     */
    private void bindViews() {
        resumedFromPause = Boolean.FALSE;
        // Takes the first declared animation technique.
        animationTechnique = Techniques.values()[0];
        depositDescValue = (XTIPCustomtextviews) findViewById(R.id.tv_menu_deposit_desc_value);
        balanceIconLayout = (LinearLayout) findViewById(R.id.ll_account_balance_prof_icon);
        balanceText = (TextView) findViewById(R.id.TV_header_account_balance);
        depositButton = (Button) findViewById(R.id.BTN_header_deposit);
        headerBalance = (LinearLayout) findViewById(R.id.ll_header_balance);
        withdrawDescValue = (XTIPCustomtextviews) findViewById(R.id.tv_menu_withdraw_desc_value);
        depositDesc = (XTIPCustomtextviews) findViewById(R.id.tv_menu_deposit_desc);
        withdrawDesc = (XTIPCustomtextviews) findViewById(R.id.tv_menu_withdraw_desc);
        myBetsDesc = (XTIPCustomtextviews) findViewById(R.id.tv_menu_mybets_desc);
        ticketScannerMenu = (RelativeLayout) findViewById(R.id.RL_menu_ticketscanner);
        settingMenu = (RelativeLayout) findViewById(R.id.RL_menu_setting);
        signupSpinnerContainer = (RelativeLayout) findViewById(R.id.RL_Signup_spinner);
        settingDivider = findViewById(R.id.menu_setting_divider);
        firstRow = (LinearLayout) findViewById(R.id.ll_first_row);
        greetingText = (TextView) findViewById(R.id.tv_menudialog_header);
        usernameError = (XTIPCustomtextviews) findViewById(R.id.user_name_error);
        passwordError = (XTIPCustomtextviews) findViewById(R.id.password_error);
        logoutButton = (XTIPCustomtextviews) findViewById(R.id.BTN_logout);
        forgotPasswordText = (XTIPCustomtextviews) findViewById(R.id.forgot_password);
        loginWrapper = (RelativeLayout) findViewById(R.id.login_wrapper_rl);
        forgotPasswordPanel = (RelativeLayout) findViewById(R.id.forgot_wrapper_rl);
        biometricWrapper = (RelativeLayout) findViewById(R.id.biomatric_wrapper_rl);
        bottomPanel = (RelativeLayout) findViewById(R.id.RL_bottompanel_dynamic);
        forgotTitle = (XTIPCustomtextviews) findViewById(R.id.TV_forgotedittexttitle);
        forgotOrText = (XTIPCustomtextviews) findViewById(R.id.TV_forgot_or);
        forgotCardText = (XTIPCustomtextviews) findViewById(R.id.TV_xtip_forgot_card);
        forgotButton = (XTIPCustomtextviews) findViewById(R.id.BTN_forgot);
        forgotEmailInput = (XTIPCustomEditText) findViewById(R.id.ET_forgot_username);
        forgotSignupButton = (XTIPCustomtextviews) findViewById(R.id.BTN_forgot_signup);
        forgotError = (XTIPCustomtextviews) findViewById(R.id.forgot_error);
        signupTextButton = (XTIPCustomtextviews) findViewById(R.id.BTN_signup);
        loginButton = (Button) findViewById(R.id.BTN_header_login);
        signupButton = (Button) findViewById(R.id.BTN_header_signup);
        forgotCross = (ImageView) findViewById(R.id.tv_forgot_cross);
        biometricCross = (ImageView) findViewById(R.id.tv_biomatric_cross);
        loginCross = (ImageView) findViewById(R.id.tv_cross);
        webCallProgress = (ProgressWheel) findViewById(R.id.webCall_progressbar);
        (searchBar = (RelativeLayout) findViewById(R.id.RL_search_bar)).setOnClickListener(this);
        headerArrow = (ImageView) findViewById(R.id.IV_arrow_header);
        logoView = (ImageView) findViewById(R.id.IV_logo);
        webProgress = (ProgressBar) findViewById(R.id.progress_webview);
        cmsProgress = (ProgressBar) findViewById(R.id.progress_cms);
        cmsProgressLayout = (RelativeLayout) findViewById(R.id.cms_progress_rl);
        passwordToggle = (ImageView) findViewById(R.id.IV_password_transformt);
        usernameTitle = (TextView) findViewById(R.id.TV_edittexttitle);
        orText = (TextView) findViewById(R.id.TV_or);
        cardText = (TextView) findViewById(R.id.TV_xtip_card);
        cameraIcon = (ImageView) findViewById(R.id.IV_camera_iv);
        nfcIcon = (ImageView) findViewById(R.id.IV_NFC_iv);
        settings = new AppPreferences(this);
        myBetsMenu = (RelativeLayout) findViewById(R.id.RL_menu_mybets);
        defaultLoginPanel = (RelativeLayout) findViewById(R.id.RL_default_login);
        outerSearchContainer = (RelativeLayout) findViewById(R.id.RL_outer_search_container);
        searchInput = (AutoCompleteTextView) findViewById(R.id.ET_search_bar);
        searchBar = (RelativeLayout) findViewById(R.id.RL_search_bar);
        backButton = (ImageButton) findViewById(R.id.IV_backarrow);
        bottomBar = findViewById(R.id.bottom_bar);
        homeNav = (LinearLayout) findViewById(R.id.LL_home_bottom_bar_nav);
        myBetsNav = (LinearLayout) findViewById(R.id.LL_myBets_bottom_bar_nav);
        betslipNav = (LinearLayout) findViewById(R.id.LL_betslip_bottom_bar_nav);
        betslipCount = (TextView) findViewById(R.id.TV_wettscheinValue);
        homeNavIcon = (ImageView) findViewById(R.id.IV_home_bottom_bar_nav);
        myBetsNavIcon = (ImageView) findViewById(R.id.IV_myBets_bottom_bar_nav);
        betslipNavIcon = (ImageView) findViewById(R.id.IV_betslip_bottom_bar_nav);
        homeNavLabel = (TextView) findViewById(R.id.TV__bottom_bar_home);
        myBetsNavLabel = (TextView) findViewById(R.id.TV_bottom_bar_myBets);
        betslipNavLabel = (TextView) findViewById(R.id.TV_bottom_bar_betslip);
        myAccountText = (XTIPCustomtextviews) findViewById(R.id.myaccounttv);
        homePageText = (XTIPCustomtextviews) findViewById(R.id.tv_home_page);
        myBetsText = (XTIPCustomtextviews) findViewById(R.id.mybetstv);
        resultsText = (XTIPCustomtextviews) findViewById(R.id.resulttv);
        promotionText = (XTIPCustomtextviews) findViewById(R.id.promotiontv);
        helpText = (XTIPCustomtextviews) findViewById(R.id.helptv);
        tncText = (XTIPCustomtextviews) findViewById(R.id.tnctv);
        privacyText = (XTIPCustomtextviews) findViewById(R.id.privacypolicytv);
        aboutUsText = (XTIPCustomtextviews) findViewById(R.id.aboutustv);
        legalInfoText = (XTIPCustomtextviews) findViewById(R.id.legalinfotv);
        responsibleGamingText = (XTIPCustomtextviews) findViewById(R.id.tv_responsible_gaming);
        depositMenu = (RelativeLayout) findViewById(R.id.RL_menu_deposit);
        withdrawMenu = (RelativeLayout) findViewById(R.id.RL_menu_withdraw);
        myBetsMenuItem = (RelativeLayout) findViewById(R.id.RL_menu_mybets_mybets);
        myAccountMenu = (RelativeLayout) findViewById(R.id.RL_menu_myaccount);
        ticketScannerMenu.setOnClickListener(this);
        settingMenu.setOnClickListener(this);
        contentWebView = (WebView) findViewById(R.id.mWebview);
        (backButton = (ImageButton) findViewById(R.id.IV_backarrow)).setOnClickListener(this);
        backgroundShadow = (RelativeLayout) findViewById(R.id.RL_background_shadow);
        languageSpinner = (Spinner) findViewById(R.id.Language_Spin);
        dynamicLanguageSpinner = (Spinner) findViewById(R.id.Language_dynamic_Spin);
        signupSpinner = (Spinner) findViewById(R.id.signup_Spinner);
        (loginSubmitButton = (TextView) findViewById(R.id.BTN_login)).setEnabled(false);
        backButton.setOnClickListener(this);
        menuButton = (ImageButton) findViewById(R.id.TV_menu);
        popupContainer = (ScrollView) findViewById(R.id.SC_popupcontainer);
        popupContent = (LinearLayout) findViewById(R.id.LL_popupcontainer);
        footerRecycler = (RecyclerView) findViewById(R.id.footerbar_rv);
        menuButton.setOnClickListener(this);
        loginSubmitButton.setOnClickListener(this);
        popupContent.setOnClickListener(this);
        backgroundShadow.setOnClickListener(this);
        outerSearchContainer.setOnClickListener(this);
        loginCross.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);
        nfcIcon.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        logoView.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        forgotButton.setOnClickListener(this);
        forgotSignupButton.setOnClickListener(this);
        forgotCross.setOnClickListener(this);
        biometricCross.setOnClickListener(this);
        signupTextButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        balanceIconLayout.setOnClickListener(this);
        depositButton.setOnClickListener(this);
        headerBalance.setOnClickListener(this);
        myAccountText.setOnClickListener(this);
        homePageText.setOnClickListener(this);
        myBetsText.setOnClickListener(this);
        resultsText.setOnClickListener(this);
        promotionText.setOnClickListener(this);
        helpText.setOnClickListener(this);
        tncText.setOnClickListener(this);
        privacyText.setOnClickListener(this);
        aboutUsText.setOnClickListener(this);
        legalInfoText.setOnClickListener(this);
        responsibleGamingText.setOnClickListener(this);
        homeNav.setOnClickListener(this);
        myBetsNav.setOnClickListener(this);
        betslipNav.setOnClickListener(this);
        depositMenu.setOnClickListener(this);
        withdrawMenu.setOnClickListener(this);
        myBetsMenuItem.setOnClickListener(this);
        myAccountMenu.setOnClickListener(this);
        (fingerprintSwitch = (Switch) findViewById(R.id.switch_finger_print))
                .setTypeface(Typeface.createFromAsset(getAssets(), "fonts/oswaldbold.otf"));
        (soundFeedbackSwitch = (Switch) findViewById(R.id.switch_enable_sound_feedback))
                .setTypeface(Typeface.createFromAsset(getAssets(), "fonts/oswaldbold.otf"));
        // Shows the stored sound preference first; restoreSoundSwitch later restores it for the
        // returning user.
        soundFeedbackSwitch.setChecked(settings.isSoundEffectEnabled());
        usernameInput = (EditText) findViewById(R.id.ET_username);
        passwordInput = (EditText) findViewById(R.id.ET_password);
    }

    /**
     * Configures JavaScript, DOM storage and no-cache loading, starts the load, then attaches the
     * JavaScript interface, file chooser, download handling and the navigation rules. Called from
     * setupUi and from reloadHome when the page is off the main site.
     */
    private void setupWebView(String url) {
        this.currentUrl = url;
        contentWebView.getSettings().setAppCacheEnabled(false);
        contentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setUseWideViewPort(true);
        contentWebView.getSettings().setBuiltInZoomControls(false);
        contentWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        contentWebView.getSettings().setLoadWithOverviewMode(true);
        contentWebView.getSettings().setDomStorageEnabled(true);
        contentWebView.getSettings().setAppCacheEnabled(true);
        // A push URL is pending, so the start page is dimmed until onPageFinished swaps to that
        // URL.
        if (pendingUrl != null) {
            contentWebView.setAlpha(0.23F);
        }
        contentWebView.loadUrl(url);
        registerJsInterface();
        fileChooserHandler = new FileChooserHelper(this);
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                System.out.println("Progress=====" + progress);
                loadProgress = progress;
                if (progress == 100) {
                    if (languageChangeCount <= 3) {
                        languageChangeCount = languageChangeCount + 1;
                        System.out.println("LanguageChange Call" + languageChangeCount);
                        webController.notifyLanguageChanged(settings.getLanguageId());
                    }
                }
                // The forced logout for an expired password waits 5 seconds after the first full
                // load, then tells the page before running the native logout with
                // clearSessionOnLogout false.
                if (loadProgress == 100 && !pageLoadFinished) {
                    pageLoadFinished = true;
                    if (logoutPending) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clearSessionOnLogout = false;
                                webController.notifyPasswordExpired(logoutData);
                                onLogout(true);
                            }
                        }, 5000L);
                    }
                }
            }

            // The selected files return through onActivityResult with request code 1.
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    WebChromeClient.FileChooserParams params) {
                return fileChooserHandler.startFileChooser(callback, params);
            }
        });
        contentWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                    long contentLength) {
                downloadUrl = url;
                if (PermissionHelper.ensureStoragePermission(DashBoardActivity.this, 3)) {
                    // Blob URLs are not passed to the download helper; the WebView loads the URL
                    // BlobHandler builds from them, and the page's data comes back through
                    // JsInterface.getBase64FromBlobData.
                    if (url.startsWith("blob")) {
                        contentWebView.loadUrl(BlobHandler.getBase64FromBlobUrl(url));
                    } else {
                        downloadHelper.startDownload(DashBoardActivity.this, url);
                    }
                }
            }
        });
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("OverrideUrlLoading", "URL1:" + url);
                if (webProgress != null) {
                    webProgress.setVisibility(View.GONE);
                }
                // The first page finish while logged in replays the stored login response as a 200
                // result, which restores the native logged-in state and passes the session to the
                // page.
                if (settings.isLoggedIn() && firstLoad) {
                    firstLoad = false;
                    onLoginResult(settings.getLoginResponse(), "200");
                }
                if (searchDialogOpen) {
                    searchDialogOpen = false;
                }
                // A URL from a push message is opened once the start page has loaded
                if (pendingUrl != null) {
                    view.loadUrl(!pendingUrl.contains("https://") && !pendingUrl.contains("http://")
                            ? "http://" + pendingUrl : pendingUrl);
                    contentWebView.setAlpha(1.0F);
                    pendingUrl = null;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webProgress.setVisibility(View.VISIBLE);
                // Without a base URL, the main site is any URL under the web host except its
                // /blog/ path; with a base URL it is any URL starting with that base.
                boolean onMainSite = TextUtils.isEmpty(settings.getBaseUrl())
                        ? !url.startsWith("https://" + ApiConfig.WEB_HOST + "/blog/")
                                && url.startsWith("https://" + ApiConfig.WEB_HOST)
                        : url.startsWith(settings.getBaseUrl());
                updateHeader(onMainSite);
                if (searchDialogOpen) {
                    searchDialogOpen = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("OverrideUrlLoading", "URL1:" + url);
                // Pages of other sites open outside the app, away from its JavaScript interface
                String host = Uri.parse(url).getHost();
                // Only http and https links to another host leave the app here; the web host, the
                // secondary host and the base URL host stay inside, and non-http schemes such as
                // mailto pass on to the checks below.
                if (url.startsWith("http") && !ApiConfig.WEB_HOST.equals(host) && !ApiConfig.SECONDARY_HOST.equals(host)
                        && !TextUtils.equals(host, Uri.parse(settings.getBaseUrl()).getHost())) {
                    openExternalUrl(url);
                    return true;
                }
                currentUrl = url;
                // Here the secondary host and mailto links also count as the main site, so for
                // example a mailto link keeps the main header.
                if (TextUtils.isEmpty(settings.getBaseUrl())) {
                    boolean onMainSite = !(url.startsWith("https://" + ApiConfig.WEB_HOST + "/blog/")
                            || !url.startsWith("https://" + ApiConfig.WEB_HOST)
                                    && !url.startsWith("https://" + ApiConfig.SECONDARY_HOST)
                                    && !url.startsWith("mailto"));
                    updateHeader(onMainSite);
                } else {
                    updateHeader(url.startsWith(settings.getBaseUrl()) || url.startsWith("mailto"));
                }
                // These links are handed over to other apps
                if (!url.startsWith("bepgenapp://") && !url.startsWith("paylado")
                        && !url.contains("/privacy_statement") && !url.contains("/terms") && !url.contains("mailto")
                        && !url.contains("/data_privacy_statement") && !url.contains("/withdrawal")
                        && !url.contains("/deposit") && !url.contains("/ppp")) {
                    // Returning false lets the WebView load the URL itself.
                    return false;
                }
                openExternalUrl(url);
                return true;
            }
        });
    }

    /**
     * State 1 comes from menu and tab actions and tells the page to close its search; state 2
     * comes from the page dismissing its search and is ignored until the language has been sent
     * three times; state 3 clears both dialog flags.
     */
    private void updateDialogState(int state) {
        if (state == 1) {
            if (searchDialogOpen) {
                searchDialogOpen = false;
                webController.notifySearch();
            }
        } else if (state == 2) {
            if (languageChangeCount < 3) {
                return;
            }
            if (loginPopupOpen) {
                loginPopupOpen = false;
            }
        } else if (state == 3) {
            if (loginPopupOpen) {
                loginPopupOpen = false;
            }
            if (searchDialogOpen) {
                searchDialogOpen = false;
            }
        }
    }

    private void onBetslipOpened() {
        betslipOpened = true;
    }

    private void openLoginPopup() {
        loginPopupOpen = true;
    }

    /**
     * Builds the language list from the paired name and code arrays, which must be equally long,
     * publishes it in NetworkUtils.languages so spinner positions map to codes in the listeners
     * and LanguageDialog, and gives each spinner its own adapter.
     */
    private void setupLanguageSpinners() {
        languageNames = AppUtils.getLanguageNames(this);
        languageCodes = AppUtils.getLanguageCodes(this);
        ArrayList<LanguageItem> languages = new ArrayList<>();
        for (int i = 0; i < languageNames.length; i++) {
            LanguageItem item = new LanguageItem();
            item.setCode(languageCodes[i]);
            item.setName(languageNames[i]);
            languages.add(item);
            switch (languageCodes[i]) {
                case "de":
                    flagResIds.add(R.drawable.germanyflag);
                    break;
                case "en":
                    flagResIds.add(R.drawable.englandflag);
                    break;
                case "fr":
                    flagResIds.add(R.drawable.franceflag);
                    break;
                case "nl":
                    flagResIds.add(R.drawable.belgiumflag);
                    break;
                case "tr":
                    flagResIds.add(R.drawable.turkeyflag);
                    break;
                default:
                    break;
            }
        }
        NetworkUtils.languages = languages;
        languageSpinner.setAdapter(new LanguageAdapter(this, 0, NetworkUtils.languages, flagResIds));
        dynamicLanguageSpinner.setAdapter(new LanguageAdapter(this, 0, NetworkUtils.languages, flagResIds));
        signupSpinner.setAdapter(new LanguageAdapter(this, 0, NetworkUtils.languages, flagResIds));
    }

    /**
     * Opens the popup without clearing the login form; onConfigurationChanged uses it to reopen a
     * menu that was open before rotation.
     */
    public void showPopup() {
        if (settings.isLoggedIn()) {
            backgroundShadow.setVisibility(View.VISIBLE);
            headerArrow.setVisibility(View.VISIBLE);
            defaultLoginPanel.setVisibility(View.GONE);
            myBetsMenu.setVisibility(View.GONE);
            showPopupContainer();
            menuOpen = true;
            if (searchBar.getVisibility() != View.VISIBLE) {
                return;
            }
        } else {
            showPopupContainer();
            menuOpen = true;
            headerArrow.setVisibility(View.VISIBLE);
            backgroundShadow.setVisibility(View.VISIBLE);
            defaultLoginPanel.setVisibility(View.VISIBLE);
        }
        searchBar.setVisibility(View.GONE);
    }

    /**
     * The native logout finishes only when onContentLoaded receives the LOGOUT_CONTENT result.
     */
    public void reloadLogoutContent() {
        loadCmsContent(AppUtils.LOGOUT_CONTENT);
    }

    protected void readPushUrl(Intent intent) {
        // Null when the extra is absent, which leaves the start page undimmed.
        pendingUrl = intent.getStringExtra("URL_TO_OPEN_WEB_FROM_PUSH");
    }

    /**
     * Both outcomes hide the progress wheel and clear the forgot form the same way.
     */
    public void onForgotPasswordResult(boolean success) {
        webCallProgress.setVisibility(View.GONE);
        forgotEmailEdited = false;
        forgotEmailInput.setText("");
        forgotError.setVisibility(View.GONE);
        forgotEmailInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
    }

    /**
     * Fields that already hold text get the unfocused look with white text.
     */
    public void updateLoginFieldsLandscape() {
        if (usernameInput.getText().toString().length() > 0) {
            usernameInput.setBackground(getResources().getDrawable(R.drawable.edittext_deselector));
            usernameInput.setTextColor(Color.WHITE);
        }
        if (passwordInput.getText().toString().length() > 0) {
            passwordInput.setBackground(getResources().getDrawable(R.drawable.edittext_deselector));
            passwordInput.setTextColor(Color.WHITE);
        }
    }

    /**
     * Reuses the current intent with the restart extra, so the new instance skips the fingerprint
     * prompt and still sees the original push or logout extras.
     */
    public void restartActivity() {
        if (contentWebView != null) {
            contentWebView.destroy();
        }
        Intent intent = getIntent();
        intent.putExtra("OnRestartActivity", true);
        finish();
        startActivity(intent);
    }

    /**
     * Without an app that can open the URL, the exception is only logged.
     */
    public void openExternalUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void updateLoginFieldsPortrait() {
        if (usernameInput.getText().toString().length() > 0) {
            usernameInput.setBackground(getResources().getDrawable(R.drawable.edittext_deselector));
            usernameInput.setTextColor(Color.WHITE);
        }
        if (passwordInput.getText().toString().length() > 0) {
            passwordInput.setBackground(getResources().getDrawable(R.drawable.edittext_deselector));
            passwordInput.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onConfirm() {
        contentWebView.destroy();
        goToHomeScreen();
    }

    /**
     * Ignored while the page or CMS content is still loading. On the main site the page is told
     * about the logo click; off it, the base URL is loaded again through setupWebView.
     */
    public void reloadHome() {
        if (contentWebView != null) {
            if (loadProgress < 100) {
                return;
            }
            if (cmsLoading) {
                return;
            }
            AppUtils.hideKeyboard(this, searchInput);
            hidePopup();
            updateDialogState(1);
            closeLoginPopup();
            if (!menuHidden) {
                webController.notifyLogoClick();
            } else {
                setupWebView(TextUtils.isEmpty(settings.getBaseUrl())
                        ? "https://" + ApiConfig.WEB_HOST : settings.getBaseUrl());
            }
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The stored language is applied before resources load, which is why a language change
        // restarts the activity.
        super.attachBaseContext(LocaleHelper.setLocale(context,
                new Locale(new AppPreferences(context).getLanguageId())));
    }

    /**
     * Shrinks the view's height linearly over 700 ms, for example 120 px becomes 60 px halfway,
     * and sets it GONE at the end; the layout height stays at its last shrunk value.
     */
    public void collapse(View view) {
        int height = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                if (interpolatedTime == 1.0F) {
                    view.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height = height - (int) (height * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(700L);
        view.startAnimation(animation);
    }

    public void openTab(int tab) {
        // The third tab needs a logged in user
        if (!settings.isLoggedIn() && tab == 3) {
            if (!loginPopupOpen) {
                openLoginMenu();
            }
            return;
        }
        // Like reloadHome, tab changes are ignored while a page or CMS request is loading.
        if (loadProgress < 100) {
            return;
        }
        if (cmsLoading) {
            return;
        }
        if (webProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        if (loginPopupOpen) {
            loginPopupOpen = false;
        }
        hidePopup();
        updateDialogState(1);
        navigator.selectTab(tab);
    }

    public void setSfmcProfile() {
        // The profile id is set to the stored user id once the SDK reports it is ready.
        SFMCSdk.requestSdk(new SFMCSdkReadyListener() {
            @Override
            public void ready(SFMCSdk sdk) {
                sdk.identity.setProfileId(settings.getUserId());
            }
        });
    }

    /**
     * Mirrors API traffic into the page's console through the bridge.
     */
    public void onApiRequest(String request) {
        webController.logToConsole("API Request");
        webController.logToConsole(request);
    }

    public void onApiResult(String result) {
        webController.logToConsole("API Result");
        webController.logToConsole(result);
    }

    /**
     * Forced logout path for an expired password: the page is told first and the final
     * notifyLogout is skipped.
     */
    public void logoutWithData(String sessionId) {
        clearSessionOnLogout = false;
        webController.notifyPasswordExpired(sessionId);
        onLogout(true);
    }

    /**
     * Callback for loadCmsContent. With items, the footer is updated, a language fetch clears the
     * language flag, and a logout fetch resets the native UI to logged out. Without items, a
     * language fetch is retried, a failed logout fetch puts the login back, and a login fetch logs
     * out instead. notifyLogout is reached only by a logout with items and clearSessionOnLogout
     * set, or by an empty login result.
     */
    public void onContentLoaded(ArrayList<StringPair> items, String contentKey) {
        if (cmsProgressLayout != null) {
            cmsProgressLayout.setVisibility(View.GONE);
        }
        cmsLoading = Boolean.FALSE;
        if (items != null && items.size() > 0) {
            showFooterItems(items);
            if (TextUtils.isEmpty(contentKey)) {
                return;
            }
            if (!contentKey.equals(AppUtils.LOGOUT_CONTENT)) {
                if (contentKey.equals(AppUtils.LANGUAGE_CONTENT)) {
                    settings.setLanguageChanged("false");
                }
                return;
            }
            webCallProgress.setVisibility(View.GONE);
            headerArrow.setVisibility(View.GONE);
            backgroundShadow.setVisibility(View.GONE);
            defaultLoginPanel.setVisibility(View.GONE);
            myBetsMenu.setVisibility(View.GONE);
            settings.setLoggedIn(false);
            refreshHeaderButtons();
            menuOpen = false;
            // The next page finish after a new login replays the stored login response.
            firstLoad = true;
            if (application != null) {
                application.cancelSessionAlarm();
            }
            hidePopupContainer(true);
            closeLoginPopup();
            myAccountText.setVisibility(View.GONE);
            settingMenu.setVisibility(View.GONE);
            myBetsText.setVisibility(View.GONE);
            webProgress.setVisibility(View.VISIBLE);
            signupSpinnerContainer.setVisibility(View.VISIBLE);
            if (!clearSessionOnLogout) {
                clearSessionOnLogout = true;
                return;
            }
            // Restores the default so a later logout tells the page again.
            clearSessionOnLogout = true;
        } else {
            if (TextUtils.isEmpty(contentKey)) {
                return;
            }
            if (!contentKey.equals(AppUtils.LOGIN_CONTENT)) {
                if (contentKey.equals(AppUtils.LANGUAGE_CONTENT)) {
                    loadCmsContent(AppUtils.LANGUAGE_CONTENT);
                    return;
                }
                if (contentKey.equals(AppUtils.LOGOUT_CONTENT)) {
                    // onLogout cleared the login before fetching, so a failed logout fetch
                    // restores it.
                    settings.setLoggedIn(true);
                }
                return;
            }
            // Login succeeded but its content came back empty, so the native state is reset to
            // logged out.
            webCallProgress.setVisibility(View.GONE);
            headerArrow.setVisibility(View.GONE);
            backgroundShadow.setVisibility(View.GONE);
            defaultLoginPanel.setVisibility(View.GONE);
            myBetsMenu.setVisibility(View.GONE);
            settings.setLoggedIn(false);
            refreshHeaderButtons();
            menuOpen = false;
            if (application != null) {
                application.cancelSessionAlarm();
            }
            hidePopupContainer(true);
            closeLoginPopup();
            myAccountText.setVisibility(View.GONE);
            myBetsText.setVisibility(View.GONE);
            webProgress.setVisibility(View.VISIBLE);
        }
        webController.notifyLogout();
    }

    /**
     * On "200" the session is passed to the page only while logged in and on the main site; any
     * other status, such as "401", starts the logout content fetch.
     */
    public void onSessionCheckResult(String session, String statusCode) {
        if (statusCode.equals("200")) {
            if (TextUtils.isEmpty(settings.getBaseUrl())
                    ? currentUrl.startsWith("https://" + ApiConfig.WEB_HOST) && settings.isLoggedIn()
                    : currentUrl.startsWith(settings.getBaseUrl()) && settings.isLoggedIn()) {
                webController.notifyLogin(session);
            }
        } else {
            loadCmsContent(AppUtils.LOGOUT_CONTENT);
        }
    }

    /**
     * A new interface object is attached each time setupWebView runs.
     */
    public void registerJsInterface() {
        jsInterface = new JsInterface(contentWebView);
        contentWebView.addJavascriptInterface(jsInterface, jsInterfaceName);
    }

    public void closeLoginPopup() {
        loginPopupOpen = false;
    }

    /**
     * Brings the launcher forward, then finishes this activity.
     */
    protected void goToHomeScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == scannerRequestCode) {
            if (resultCode == RESULT_OK) {
                // The scanner can ask to close the app, which ends the whole task.
                if (data.getBooleanExtra("scanresultFalseWithAppClose", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    }
                } else {
                    scanResult = data.getStringExtra("scanresult");
                    String scanType = data.getStringExtra("scanresultType");
                    // Card type 1 fills the username field; any other type goes to the page as a
                    // QR code or ticket, chosen by the reported format.
                    if ((lastCardType = data.getIntExtra("cardtype", 1)) == 1) {
                        usernameInput.setText(scanResult);
                    } else if ("QR_CODE".equals(scanType)) {
                        webController.notifyQrCodeScan(scanResult);
                    } else {
                        webController.notifyTicketScan(scanResult);
                    }
                }
            }
        } else if (requestCode == 1) {
            fileChooserHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (contentWebView != null && contentWebView.canGoBack()) {
            if (!menuOpen) {
                contentWebView.goBack();
                return;
            }
        } else if (!menuOpen) {
            new LogoutDialog(this, this).show();
            return;
        }
        toggleMenu();
        loginPopupOpen = false;
        updateDialogState(1);
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View view) {
        // Cases that return handle everything themselves; the two that break (header signup while
        // the popup is visible, and the background shadow) fall through to the popup-closing steps
        // after the switch.
        switch (view.getId()) {
            case R.id.BTN_forgot:
                AppUtils.hideKeyboard(this, forgotEmailInput);
                // A blank entry only shows a field error; otherwise the request reports back
                // through onForgotPasswordResult.
                if (TextUtils.isEmpty(forgotEmailInput.getText().toString().trim())) {
                    forgotEmailInput.setError(getString(R.string.err_userName));
                    return;
                }
                if (NetworkUtils.isOnline(this)) {
                    webCallProgress.setVisibility(View.VISIBLE);
                    new ForgotPasswordRequest(this, forgotEmailInput.getText().toString().trim(),
                            settings.getDeviceId()).setDashboard(this);
                    return;
                }
                new MessageDialog(this, getResources().getString(R.string.noInternetConnection)).show();
                return;
            case R.id.BTN_forgot_signup:
            case R.id.BTN_signup:
                webController.notifyNavigate("registration");
                toggleMenu();
                return;
            case R.id.BTN_header_deposit:
                AppUtils.hideKeyboard(this, searchInput);
                hidePopup();
                updateDialogState(1);
                webController.notifyBalanceClicked();
                return;
            case R.id.BTN_header_login:
                openLoginMenu();
                return;
            case R.id.BTN_header_signup:
                webController.notifyNavigate("registration");
                // Signup closes the popup only when it is showing.
                if (popupContainer.getVisibility() != View.VISIBLE) {
                    return;
                }
                break;
            case R.id.BTN_login:
                AppUtils.hideKeyboard(this, passwordInput);
                // Blank fields are rejected locally; otherwise the request reports back through
                // onLoginResult.
                if (TextUtils.isEmpty(usernameInput.getText().toString().trim())) {
                    usernameInput.setError(getString(R.string.err_userName));
                    return;
                }
                if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                    passwordInput.setError(getString(R.string.err_Password));
                    return;
                }
                if (NetworkUtils.isOnline(this)) {
                    webCallProgress.setVisibility(View.VISIBLE);
                    new LoginRequest(this, usernameInput.getText().toString().trim(),
                            passwordInput.getText().toString().trim(), settings.getDeviceId()).setDashboard(this);
                    return;
                }
                new MessageDialog(this, getResources().getString(R.string.noInternetConnection)).show();
                return;
            case R.id.BTN_logout:
                if (NetworkUtils.isOnline(this)) {
                    DashboardLogoutDialog signOutDialog = new DashboardLogoutDialog(this);
                    signOutDialog.setDashboard(this);
                    signOutDialog.show();
                    return;
                }
                new MessageDialog(this, getResources().getString(R.string.noInternetConnection)).show();
                return;
            case R.id.IV_NFC_iv:
                // The icon only shows a hint; tags are read through foreground dispatch and
                // onNewIntent.
                if (nfcAdapter != null) {
                    Toast.makeText(this,
                            nfcAdapter.isEnabled() ? R.string.nfc_place_app_to_near_nfc_tag
                                    : R.string.nfc_not_enable_in_device_setting, Toast.LENGTH_SHORT).show();
                }
                return;
            case R.id.IV_backarrow:
                AppUtils.hideKeyboard(this, searchInput);
                if (loadProgress < 100) {
                    return;
                }
                if (cmsLoading) {
                    return;
                }
                if (contentWebView.canGoBack()) {
                    contentWebView.goBack();
                    return;
                }
                // At the first page of the history, the back arrow is collapsed away.
                collapse(backButton);
                return;
            case R.id.IV_camera_iv:
                openScanner(100, cameraCardType);
                return;
            case R.id.IV_logo:
                reloadHome();
                navigator.showHomeTab();
                return;
            case R.id.IV_password_transformt:
                if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    return;
                }
                // Switching the input type moves the cursor, so the selection is put back at the
                // end of the text.
                if (!passwordVisible) {
                    passwordVisible = true;
                    passwordToggle.setImageResource(R.drawable.ic_new_hide_icon);
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordToggle.setImageResource(R.drawable.ic_new_show_icon);
                    passwordVisible = false;
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                passwordInput.setSelection(passwordInput.length());
                return;
            case R.id.RL_background_shadow:
                AppUtils.hideKeyboard(this, searchInput);
                resetLoginForm();
                break;
            case R.id.TV_menu:
                openLoginMenu();
                return;
            case R.id.aboutustv:
                hidePopup();
                webController.notifyDialogFooterMenu("page/about_us");
                return;
            case R.id.forgot_password:
                loginWrapper.setVisibility(View.GONE);
                forgotPasswordPanel.setVisibility(View.VISIBLE);
                biometricWrapper.setVisibility(View.GONE);
                return;
            case R.id.helptv:
                hidePopup();
                webController.notifyDialogFooterMenu("help");
                return;
            case R.id.legalinfotv:
                hidePopup();
                webController.notifyDialogFooterMenu("page/legal_notice");
                return;
            case R.id.ll_account_balance_prof_icon:
                hidePopup();
                webController.notifyNavigate("user/balance-overview");
                return;
            case R.id.privacypolicytv:
            case R.id.tnctv:
                hidePopup();
                // Terms and privacy open outside the app, built on the base URL when one is
                // stored.
                String pagePath = view.getId() == R.id.tnctv ? "/page/terms" : "/page/privacy_statement";
                if (TextUtils.isEmpty(settings.getBaseUrl())) {
                    openExternalUrl("https://" + ApiConfig.WEB_HOST + pagePath);
                } else {
                    openExternalUrl(settings.getBaseUrl() + pagePath);
                }
                closeLoginPopup();
                return;
            case R.id.promotiontv:
                hidePopup();
                // Opens a fixed promotions address in another app.
                openExternalUrl("https://www.sportsbook.example/blog/boni/en/aktionen?ref=com");
                closeLoginPopup();
                return;
            case R.id.resulttv:
                hidePopup();
                webController.notifyDialogFooterMenu("?time=results");
                return;
            case R.id.tv_biomatric_cross:
                biometricWrapper.setVisibility(View.GONE);
                loginPopupOpen = false;
                toggleMenu();
                bottomPanel.setVisibility(View.VISIBLE);
                return;
            case R.id.tv_home_page:
                hidePopup();
                webController.notifyLogoClick();
                closeLoginPopup();
                return;
            case R.id.tv_responsible_gaming:
                hidePopup();
                webController.notifyDialogFooterMenu("page/responsible_gaming");
                return;
            case R.id.LL_betslip_bottom_bar_nav:
                openTab(2);
                return;
            case R.id.LL_home_bottom_bar_nav:
                openTab(1);
                return;
            case R.id.LL_myBets_bottom_bar_nav:
                // The my-bets tab asks the bridge to poll rather than switching tabs.
                webController.pollNow();
                return;
            case R.id.LL_popupcontainer:
                AppUtils.hideKeyboard(this, searchInput);
                return;
            case R.id.RL_menu_deposit:
                hidePopup();
                webController.notifyNavigate("pay-in");
                return;
            case R.id.RL_menu_myaccount:
                hidePopup();
                webController.notifyNavigate("user/data");
                return;
            case R.id.RL_menu_mybets_mybets:
                hidePopup();
                webController.notifyDialogFooterMenu("user/my-bets");
                return;
            case R.id.RL_menu_setting:
                // Replaces the bottom panel with the biometric settings panel.
                bottomPanel.setVisibility(View.GONE);
                biometricWrapper.setVisibility(View.VISIBLE);
                return;
            case R.id.RL_menu_ticketscanner:
                openScanner(100, ticketCardType);
                return;
            case R.id.RL_menu_withdraw:
                hidePopup();
                webController.notifyNavigate("pay-out");
                return;
            case R.id.RL_outer_search_container:
                searchBar.setVisibility(View.GONE);
                AppUtils.hideKeyboard(this, searchInput);
                return;
            case R.id.myaccounttv:
                hidePopup();
                webController.notifyDialogFooterMenu("user");
                return;
            case R.id.mybetstv:
                hidePopup();
                webController.notifyDialogFooterMenu("user/my-bets");
                return;
            case R.id.tv_cross:
                AppUtils.hideKeyboard(this, searchInput);
                resetLoginForm();
                loginPopupOpen = false;
                toggleMenu();
                return;
            // Leaves the forgot-password panel for the login panel, clears it and closes the menu.
            case R.id.tv_forgot_cross:
                loginWrapper.setVisibility(View.VISIBLE);
                forgotPasswordPanel.setVisibility(View.GONE);
                biometricWrapper.setVisibility(View.GONE);
                forgotEmailEdited = false;
                forgotEmailInput.setText("");
                forgotError.setVisibility(View.GONE);
                forgotEmailInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
                AppUtils.hideKeyboard(this, searchInput);
                loginPopupOpen = false;
                toggleMenu();
                return;
            default:
                return;
        }
        hidePopupContainer(true);
        defaultLoginPanel.setVisibility(View.GONE);
        menuOpen = false;
        headerArrow.setVisibility(View.GONE);
        backgroundShadow.setVisibility(View.GONE);
        defaultLoginPanel.setVisibility(View.GONE);
        searchBar.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateLoginFieldsLandscape();
        } else {
            updateLoginFieldsPortrait();
        }
        if (menuOpen) {
            showPopup();
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_activity);
        soundId = (soundPool = new SoundPool.Builder().setMaxStreams(1).build()).load(this, R.raw.klack, 1);
        restarted = getIntent().getBooleanExtra("OnRestartActivity", false);
        Intent intent = getIntent();
        // A password-expired extra on the launching intent schedules the forced logout after the
        // first full page load.
        if (intent != null && (logoutPending = intent.getBooleanExtra(AppUtils.passwordExpiredKey, false))) {
            logoutData = intent.getStringExtra(AppUtils.sessionIdKey);
        }
        pushManager = new PushSetup();
        // Push setup runs only with location permission; otherwise it can follow from
        // onRequestPermissionsResult with code 200 or 201.
        if (PermissionHelper.checkLocationPermissions(this)) {
            pushManager.configure(this);
        }
        // The launching intent is handled like a new one, so a push URL is stored before setupUi
        // builds the WebView; usernameInput is still null here.
        onNewIntent(getIntent());
        instance = this;
        settings = new AppPreferences(this);
        application = (OsirisApplication) getApplicationContext();
        // All three receivers are unregistered in onDestroy.
        registerReceiver(networkReceiver, new IntentFilter(NetworkUtils.connectivityAction));
        registerReceiver(downloadHelper.getDownloadReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(restartReceiver, new IntentFilter(NetworkUtils.sessionAction));
        reloadSuppressed = false;
        languageChangeCount = 0;
        loadProgress = 0;
        firstLoad = true;
        saveDeviceType();
        languageSpinnerInitialized = false;
        signupSpinnerInitialized = false;
        // Starting these flags at true makes the first typing validate rather than take the reset
        // branch.
        usernameEdited = true;
        passwordEdited = true;
        forgotEmailEdited = true;
        bindViews();
        webController = new WebViewBridge(this);
        blobHandler = new BlobHandler(this);
        (navigator = new TabHighlighter(this, webController)).selectHomeTab();
        setupUi();
        restoreSoundSwitch();
        // Each change records the current user, so restoreSoundSwitch only reapplies the setting
        // for the same user.
        soundFeedbackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.setSoundEffectEnabled(checked);
                settings.setLastUserLoggedInId(settings.getUserId());
            }
        });
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        initKeyStore();
        refreshFingerprintSwitch();
        updateSwitchState();
        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (settings.isFingerprintAvailable()) {
                    if (checked) {
                        if (!settings.isFingerprintEnrolled()) {
                            Toast.makeText(DashBoardActivity.this,
                                    getResources().getString(R.string.fingerprint_not_configured),
                                    Toast.LENGTH_SHORT).show();
                            fingerprintSwitch.setChecked(false);
                            return;
                        }
                        // isPressed tells a user tap from setChecked calls made by the code, so
                        // only real taps start enrolment.
                        if (fingerprintSwitch.isPressed()) {
                            addingTouchId = Boolean.TRUE;
                            dialogShowing = Boolean.FALSE;
                            promptFingerprint();
                        }
                    } else {
                        settings.setFingerprintEnabled(false);
                        settings.setLastUserFingerprintStatus(false);
                    }
                } else {
                    Toast.makeText(DashBoardActivity.this, R.string.touchIdNot_available, Toast.LENGTH_SHORT).show();
                    fingerprintSwitch.setChecked(false);
                }
            }
        });
        if ((nfcAdapter = NfcAdapter.getDefaultAdapter(this)) != null) {
            nfcIcon.setVisibility(View.VISIBLE);
        } else {
            nfcIcon.setVisibility(View.GONE);
        }
        // Foreground dispatch, enabled in onResume, delivers tag intents through this pending
        // intent.
        nfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // The first launch hides the page until a language is picked; later launches may show the
        // fingerprint feature dialog once.
        if (settings.isFirstLaunch()) {
            contentWebView.setVisibility(View.GONE);
            new LanguageDialog(this, settings, contentWebView, NetworkUtils.languages, flagResIds).show();
        } else if (settings.isFingerprintAvailable() && settings.shouldShowFingerprintInfo()) {
            new NewFeatureDialog(this).show();
            settings.setShowFingerprintInfo(false);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        unregisterReceiver(downloadHelper.getDownloadReceiver());
        unregisterReceiver(restartReceiver);
        webController.stopPolling();
        if (contentWebView != null) {
            contentWebView.destroy();
        }
        super.onDestroy();
        try {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes restartActivity reuse the newest intent; a push URL received here is
        // loaded after the next page finish.
        setIntent(intent);
        readNfcTag(intent);
        if (intent.getExtras() != null) {
            readPushUrl(intent);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            disableNfcDispatch(this, nfcAdapter);
        }
        super.onPause();
        paused = resumedFromPause = Boolean.TRUE;
        restarted = Boolean.FALSE;
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
            dialogShowing = Boolean.FALSE;
        }
        failedAttempts = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 comes from openScanner and starts the scanner with the stored card type once
        // the first requested permission is granted.
        if (requestCode == 100) {
            if (permissions.length > 0 && ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, SimpleScannerActivity.class);
                intent.putExtra("cardtype", scanCardType);
                startActivityForResult(intent, scannerRequestCode);
            }
        } else if (requestCode == 3) {
            if (permissions.length > 0 && ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                if (downloadUrl.startsWith("blob")) {
                    contentWebView.loadUrl(BlobHandler.getBase64FromBlobUrl(downloadUrl));
                } else {
                    downloadHelper.startDownload(this, downloadUrl);
                }
            }
        } else if (requestCode == 300) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initKeyStore();
                Cipher cipher = createCipher();
                if (cipher != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                }
            }
        } else if (requestCode != 1001 && (requestCode == 201 || requestCode == 200) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && PermissionHelper.checkLocationPermissions(this)) {
            pushManager.configure(this);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the popup and arrow visibility saved by onSaveInstanceState under the same key.
        super.onRestoreInstanceState(savedInstanceState);
        int visibility = savedInstanceState.getBoolean("popupcontainerstatus") ? View.VISIBLE : View.GONE;
        headerArrow.setVisibility(visibility);
        popupContainer.setVisibility(visibility);
    }

    @Override
    protected void onResume() {
        // Rechecks the session only when returning from a pause. It prompts for the fingerprint
        // when logged in, not dismissed, with the switch on and not just after a restart, then
        // enables NFC dispatch.
        super.onResume();
        paused = Boolean.FALSE;
        if (resumedFromPause) {
            resumedFromPause = Boolean.FALSE;
            if (settings.isLoggedIn()) {
                checkSession();
            }
        }
        if (settings.isLoggedIn() && !settings.isFingerprintDismissed()) {
            checkFingerprintAvailability();
            if (fingerprintSwitch.isChecked() && !restarted) {
                promptFingerprint();
            }
        }
        settings.setFromBackground(false);
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("popupcontainerstatus", popupContainer.getVisibility() == View.VISIBLE);
    }

    public void hidePopup() {
        // The arrow is made INVISIBLE, not GONE, so the header keeps its layout.
        headerArrow.setVisibility(View.INVISIBLE);
        searchBar.setVisibility(View.GONE);
        hidePopupContainer(true);
        backgroundShadow.setVisibility(View.GONE);
        menuOpen = false;
    }

    /**
     * A "200" with a session sets up the logged-in state, schedules the session alarm and loads
     * login content. A "202" with a session only closes the popup. In both cases the form is
     * cleared and the page receives the session. Any other result only clears the form and returns
     * without telling the page.
     */
    public void onLoginResult(String session, String statusCode) {
        webCallProgress.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(session) && !TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
            ((OsirisApplication) getApplicationContext()).scheduleSessionAlarm(getApplicationContext(), NetworkUtils.sessionAlarmDelay);
            myAccountText.setVisibility(View.VISIBLE);
            settingMenu.setVisibility(View.VISIBLE);
            myBetsText.setVisibility(View.VISIBLE);
            signupSpinnerContainer.setVisibility(View.GONE);
            headerArrow.setVisibility(View.INVISIBLE);
            backgroundShadow.setVisibility(View.GONE);
            hidePopupContainer(true);
            closeLoginPopup();
            settings.setLoggedIn(true);
            checkFingerprintAvailability();
            refreshFingerprintSwitch();
            updateUserData();
            passwordEdited = false;
            usernameEdited = false;
            usernameInput.setText("");
            passwordInput.setText("");
            usernameError.setVisibility(View.GONE);
            passwordError.setVisibility(View.GONE);
            passwordInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
            usernameInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
            menuOpen = false;
            // onContentLoaded logs the user out again if this login content comes back empty.
            loadCmsContent(AppUtils.LOGIN_CONTENT);
            setSfmcProfile();
        } else {
            if (TextUtils.isEmpty(statusCode) || !statusCode.equals("202") || TextUtils.isEmpty(session)) {
                passwordEdited = false;
                usernameEdited = false;
                usernameInput.setText("");
                passwordInput.setText("");
                usernameError.setVisibility(View.GONE);
                passwordError.setVisibility(View.GONE);
                passwordInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
                usernameInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
                return;
            }
            passwordEdited = false;
            usernameEdited = false;
            usernameInput.setText("");
            passwordInput.setText("");
            usernameError.setVisibility(View.GONE);
            passwordError.setVisibility(View.GONE);
            passwordInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
            usernameInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
            headerArrow.setVisibility(View.INVISIBLE);
            backgroundShadow.setVisibility(View.GONE);
            hidePopupContainer(true);
            closeLoginPopup();
            menuOpen = false;
        }
        webController.notifyLogin(session);
    }

    /**
     * Clears the form and the stored login response, masks the password again, and passes the data
     * to the page as a password expiry.
     */
    public void onLogoutResult(String data) {
        webCallProgress.setVisibility(View.GONE);
        passwordEdited = false;
        usernameEdited = false;
        usernameInput.setText("");
        passwordInput.setText("");
        usernameError.setVisibility(View.GONE);
        passwordError.setVisibility(View.GONE);
        passwordInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
        usernameInput.setBackground(getResources().getDrawable(R.drawable.edittext_selector));
        passwordVisible = false;
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setSelection(passwordInput.length());
        headerArrow.setVisibility(View.INVISIBLE);
        backgroundShadow.setVisibility(View.GONE);
        hidePopupContainer(true);
        closeLoginPopup();
        menuOpen = false;
        settings.setLoggedIn(false);
        settings.setLoginResponse("");
        webController.notifyPasswordExpired(data);
    }

    /**
     * Records the last user for the sound setting, clears the login, then fetches logout content;
     * onContentLoaded completes the UI change.
     */
    public void onLogout(boolean loggedOut) {
        if (loggedOut) {
            settings.setLastUserLoggedInId(settings.getUserId());
            settings.setFingerprintEnabled(settings.isFingerprintEnabled());
            settings.setLoggedIn(false);
            reloadLogoutContent();
        }
    }

    /**
     * Returns the popup to the login panel from the forgot or biometric panel.
     */
    public void showLoginPanel() {
        loginWrapper.setVisibility(View.VISIBLE);
        forgotPasswordPanel.setVisibility(View.GONE);
        biometricWrapper.setVisibility(View.GONE);
    }

    /**
     * Methods the page calls through the name in jsInterfaceName. Such calls run off the main
     * thread, so methods that touch views post their work to the WebView's thread.
     */
    public class JsInterface {
        private WebView webView;

        public JsInterface(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public String IsNativeApp() {
            // Returns the string "true" for the page to detect the app.
            return "true";
        }

        @JavascriptInterface
        public String appVersion() {
            Log.v("appVersion", settings.getVersionName());
            return settings.getVersionName();
        }

        @JavascriptInterface
        public void betslipOpenedFromWeb() {
            contentWebView.post(new Runnable() {
                @Override
                public void run() {
                    onBetslipOpened();
                }
            });
        }

        /**
         * Receives the data for a blob download and passes it to BlobHandler without posting to
         * the UI thread.
         */
        @JavascriptInterface
        public void getBase64FromBlobData(String base64Data) throws IOException {
            blobHandler.handleBase64(base64Data);
        }

        @JavascriptInterface
        public void getBetslipBetCount(String count) {
            // The count is stored before posting so setupUi shows it after a restart; the badge is
            // hidden for an empty value or "0".
            settings.setBetCount(count);
            Log.e("betcount", count);
            contentWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(settings.getBetCount()) && !settings.getBetCount().equals("0")) {
                        betslipCount.setVisibility(View.VISIBLE);
                    } else {
                        betslipCount.setVisibility(View.GONE);
                    }
                    betslipCount.setText(count);
                }
            });
        }

        @JavascriptInterface
        public void onDismissBetslipDialog() {
            contentWebView.post(new Runnable() {
                @Override
                public void run() {}
            });
        }

        @JavascriptInterface
        public void onDismissSearchDialog() {
            contentWebView.post(new Runnable() {
                @Override
                public void run() {
                    searchDialogOpen = false;
                    // State 2 closes the login popup only after the language has been sent three
                    // times.
                    updateDialogState(2);
                }
            });
        }

        @JavascriptInterface
        public void onUserDataUpdate(String balance, String depositInfo, String withdrawInfo, String userData,
                String extra, String currency) {
            // Stores the values from the page and refreshes the menu when logged in. userData is
            // merged into the stored login response under "userData"; if either is not valid JSON,
            // the exception is logged and the stored response is left as it was.
            contentWebView.post(new Runnable() {
                @Override
                public void run() {
                    settings.setAccountBalance(balance);
                    settings.setLastDeposit(depositInfo);
                    settings.setLastWithdraw(withdrawInfo);
                    if (!TextUtils.isEmpty(currency)) {
                        settings.setCurrency(currency);
                    }
                    if (settings.isLoggedIn()) {
                        updateUserData();
                    }
                    try {
                        if (userData != null && !TextUtils.isEmpty(userData)) {
                            JSONObject session = new JSONObject(settings.getLoginResponse());
                            session.putOpt("userData", new JSONObject(userData));
                            settings.setLoginResponse(session.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void sessionInvalid() {
            contentWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Only acts while logged in: it tells the page, clears the login and token,
                    // and restarts the activity.
                    if (settings.isLoggedIn()) {
                        webController.notifyLogout();
                        settings.setLoggedIn(false);
                        settings.setLoginSessionToken("");
                        settings.setFirstName("");
                        restartActivity();
                    }
                }
            });
        }

        @JavascriptInterface
        public void signInFromWeb() {
            contentWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Same toggling as openLoginMenu, without hiding the keyboard or leaving the
                    // biometric panel.
                    toggleMenu();
                    if (!loginPopupOpen) {
                        openLoginPopup();
                    } else {
                        closeLoginPopup();
                    }
                    updateDialogState(1);
                }
            });
        }

        @JavascriptInterface
        public void triggerSoundFeedback() {
            // Plays the click sound from the inherited sound pool only for logged-in users, on the
            // calling thread.
            if (settings.isLoggedIn()) {
                AppUtils.playSound(settings, soundPool, soundId);
            }
        }
    }
}
