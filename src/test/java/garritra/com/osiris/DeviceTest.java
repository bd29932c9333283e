/*
 * Robolectric tests that drive the dashboard activity through the scanner, NFC, fingerprint,
 * download and file-upload paths, then check toasts, started intents, page JavaScript and stored
 * preferences. The helpers stand in for the system. answer() plays the permission dialog, scan()
 * runs the scanner activity and hands its result back, and press() and systemCallback() act for
 * the user and the fingerprint service. State is shared through the application's granted
 * permissions, AppPreferences, the latest shown dialog and the last toast. Each flow must be
 * started by a click or callback before its helper reads the started activity or permission
 * request.
 */
package garritra.com.osiris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import garritra.com.osiris.activity.DashBoardActivity;
import garritra.com.osiris.activity.SimpleScannerActivity;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.config.BlobHandler;
import garritra.com.osiris.config.NetworkUtils;
import garritra.com.osiris.model.StringPair;
import garritra.com.osiris.view.MaxAttemptDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The device features (scanner, NFC, fingerprint, downloads, file upload) started from the dashboard
 * as a user or the host starts them, and the permission, chooser and download rules under them.
 */
public class DeviceTest extends AppTestBase {

    /**
     * Permissions granted on this application's shadow are held by every activity built afterwards
     * in the same test, so a test can skip a permission request by granting the permission before
     * it builds the dashboard.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Where the splash leaves the app: CMS footer loaded, location for push already allowed. */
    @Before
    public void splashDone() {
        // The footer list is a static field, so it is reassigned before every test rather than
        // left as an earlier test set it. It holds one item whose first value is "Help".
        StringPair help = new StringPair();
        help.first = "Help";
        NetworkUtils.footerItems = new ArrayList<>(Arrays.asList(help));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** The user answers the system permission dialog, which hands the result back as Android does. */
    private static PermissionsRequest answer(Activity activity, boolean grant) {
        // Reads the most recent request that the activity under test recorded, so this must be
        // called right after the click or callback that asked for the permission.
        ShadowActivity shadow = shadowOf(activity);
        PermissionsRequest request = shadow.getLastRequestedPermission();
        // Checks that asking started the system permission activity, and takes that intent off the
        // queue. Later getNextStartedActivity calls then see only what the app itself starts.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        // There is one result per requested permission, all granted or all denied. For the upload
        // request, two permissions give an array of two.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Only a grant is recorded on the shadow, so later permission checks pass. A denial leaves
        // the permission missing, and the next use asks again.
        if (grant) {
            shadow.grantPermissions(request.requestedPermissions);
        }
        // Delivers the answer through the activity-result path under the
        // "@android:requestPermissions:" key, the route Activity uses to reach
        // onRequestPermissionsResult with these extras.
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return request;
    }

    private static DashBoardActivity dashboard() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // WebView clients exist when the test reads them.
        return Robolectric.buildActivity(DashBoardActivity.class).setup().get();
    }

    private static String username(Activity dashboard) {
        // Scans and NFC text records write into this field, so its text shows which input reached
        // the login form.
        return ((EditText) dashboard.findViewById(R.id.ET_username)).getText().toString();
    }

    private AppPreferences loggedIn() {
        // Marks user "1001" as logged in and grants USE_FINGERPRINT. The returned preferences let
        // the test read the fingerprint flags after enrolment.
        AppPreferences settings = new AppPreferences(app);
        settings.setLoggedIn(true);
        settings.setUserId("1001");
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return settings;
    }

    private ShadowFingerprintManager fingerprints(boolean hardware, int enrolled) {
        // Returns the shadow behind the real system service. A second call reconfigures that same
        // shadow, which the not-available test relies on between its two dashboards.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(hardware);
        sensor.setDefaultFingerprints(enrolled);
        return sensor;
    }

    /** A finger on the settings switch: the app only enrols on a pressed switch. */
    private static void press(Switch toggle) {
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
    }

    private static MaxAttemptDialog prompt() {
        // Returns null when no dialog has been shown. It throws ClassCastException if the latest
        // dialog is of another type.
        return (MaxAttemptDialog) ShadowDialog.getLatestDialog();
    }

    /** The callback the app handed to FingerprintManager.authenticate, for the errors the OS sends. */
    private static FingerprintManager.AuthenticationCallback systemCallback() throws Exception {
        // The field is read with a null target, so it is static. Reading it lets the test send
        // error codes that the shadow's success and failure methods cannot send.
        Field field = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        field.setAccessible(true);
        return (FingerprintManager.AuthenticationCallback) field.get(null);
    }

    /** Builds the scanner the dashboard started, scans as the camera view would, hands back its result. */
    private static Intent scan(DashBoardActivity dashboard, String text, BarcodeFormat format) {
        // Must follow the click that opened the scanner. The scanner has to be started for a
        // result with request code 1000.
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(SimpleScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1000, started.requestCode);
        // The scanner is built from the started intent so that any extras the dashboard put on it
        // reach the scanner.
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, started.intent).setup().get();
        // Passes the decoded text and format as the camera view would, with no raw bytes or result
        // points.
        scanner.handleResult(new Result(text, null, null, format));
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result code and intent to the dashboard's onActivityResult, as
        // Android does when the scanner finishes.
        shadowOf(dashboard).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return shadowOf(scanner).getResultIntent();
    }

    @Test
    public void scanning_cameraIconAndTicketMenuOpenScanner_cardFillsUsername_qrAndTicketReachPage() {
        DashBoardActivity dashboard = dashboard();
        WebView web = dashboard.findViewById(R.id.mWebview);
        // Camera permission is not granted yet, so the click asks for it first. Granting it then
        // starts the scanner.
        dashboard.findViewById(R.id.IV_camera_iv).performClick();
        answer(dashboard, true);
        // A 16-digit CODE_128 scan comes back as cardtype 1 and fills the username field.
        Intent card = scan(dashboard, "4000123412341234", BarcodeFormat.CODE_128);
        assertEquals("CODE_128", card.getStringExtra("scanresultType"));
        assertEquals(1, card.getIntExtra("cardtype", 0));
        assertEquals("4000123412341234", username(dashboard));

        dashboard.findViewById(R.id.RL_menu_ticketscanner).performClick(); // camera held now: no request
        // A QR scan from the ticket menu comes back as cardtype 2. The page receives its text
        // through nativeapp.qrCodeScan.
        assertEquals(2, scan(dashboard, "https://example.com/t/77", BarcodeFormat.QR_CODE).getIntExtra("cardtype", 0));
        assertEquals("nativeapp.qrCodeScan ('https://example.com/t/77');", shadowOf(web).getLastEvaluatedJavascript());
        dashboard.findViewById(R.id.RL_menu_ticketscanner).performClick();
        // A non-QR ticket scan goes to nativeapp.ticketScan, and the username filled by the card
        // scan stays unchanged.
        scan(dashboard, "9876543210", BarcodeFormat.EAN_13);
        assertEquals("nativeapp.ticketScan ('9876543210');", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("4000123412341234", username(dashboard));
    }

    @Test
    public void scanning_closingScannerReturnsNothing() {
        // Granting the camera beforehand lets the icon click start the scanner directly, with no
        // request to answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DashBoardActivity dashboard = dashboard();
        dashboard.findViewById(R.id.IV_camera_iv).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, started).setup().get();
        scanner.findViewById(R.id.cancelll).performClick();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        // A cancelled scan carries no intent. The username stays empty and the dashboard stays
        // open, unlike the cancelled fingerprint prompt later, which closes the app.
        shadowOf(dashboard).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("", username(dashboard));
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void permissions_missingOneIsRequestedWithItsCode_deniedAnswerStartsNothing() {
        DashBoardActivity dashboard = dashboard();
        dashboard.findViewById(R.id.IV_camera_iv).performClick();
        // Denying leaves the camera missing. The request carried only that permission under code
        // 100, and no scanner was started.
        PermissionsRequest camera = answer(dashboard, false);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, camera.requestedPermissions);
        assertEquals(100, camera.requestCode);
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        WebView web = dashboard.findViewById(R.id.mWebview);
        // A file link with storage permission missing asks for WRITE_EXTERNAL_STORAGE under code
        // 3. After a denial, nothing is enqueued.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/a.pdf", "agent", "", "application/pdf", 10);
        PermissionsRequest storage = answer(dashboard, false);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        assertEquals(3, storage.requestCode);
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void nfc_textRecordFillsUsername_andIconTellsWhetherNfcIsOn() {
        // The icon shows only when the device reports the NFC feature, so the feature flag is set
        // before the dashboard is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<DashBoardActivity> controller = Robolectric.buildActivity(DashBoardActivity.class).setup();
        DashBoardActivity dashboard = controller.get();
        View icon = dashboard.findViewById(R.id.IV_NFC_iv);
        assertEquals(View.VISIBLE, icon.getVisibility());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(dashboard);
        // A disabled adapter gives the not-enabled toast. An enabled one gives the place-near-tag
        // prompt.
        shadowOf(adapter).setEnabled(false);
        icon.performClick();
        assertEquals(app.getString(R.string.nfc_not_enable_in_device_setting), ShadowToast.getTextOfLatestToast());
        shadowOf(adapter).setEnabled(true);
        icon.performClick();
        assertEquals(app.getString(R.string.nfc_place_app_to_near_nfc_tag), ShadowToast.getTextOfLatestToast());

        // createTextRecord("en", ...) gives a payload of status byte 2, the two language bytes,
        // then the text. The activity reads this message from its new intent.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "CARD-556677"))}));
        assertEquals("CARD-556677", username(dashboard));
        // A link record, or a text record too short for its status byte and language, leaves it
        NdefRecord[] others = {NdefRecord.createUri("https://example.com/x"),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, new byte[0]),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, new byte[] {5, 'e'})};
        // Byte {5, 'e'} claims a five-byte language code, but only one byte follows. Each of these
        // records leaves the earlier card number in place.
        for (NdefRecord record : others) {
            controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                    new NdefMessage[] {new NdefMessage(record)}));
            assertEquals("CARD-556677", username(dashboard));
        }
    }

    @Test
    public void fingerprint_switchEnrols_cancelTurnsItOff_failuresCountUpToMaxAttempts() throws Exception {
        AppPreferences settings = loggedIn();
        ShadowFingerprintManager sensor = fingerprints(true, 1);
        Switch toggle = dashboard().findViewById(R.id.switch_finger_print);
        // The press opens the prompt. Its OkBUT button closes the prompt and turns the switch back
        // off.
        press(toggle);
        assertTrue(prompt().isShowing());
        prompt().findViewById(R.id.OkBUT).performClick();
        assertFalse(prompt().isShowing());
        assertFalse(toggle.isChecked());

        press(toggle);
        MaxAttemptDialog prompt = prompt();
        assertTrue(prompt.isShowing());
        // A failed read shows the permission toast, and the prompt's message view stays hidden.
        sensor.authenticationFails();
        assertEquals(app.getString(R.string.provide_fingerprint_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, prompt.messageView.getVisibility());
        // A CANCELED error adds no toast, so the count stays at the one failure toast.
        systemCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Cancelled");
        assertEquals(1, ShadowToast.shownToastCount());
        // A LOCKOUT error reveals the prompt's message view.
        systemCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        assertEquals(View.VISIBLE, prompt.messageView.getVisibility());

        // Success closes the prompt, shows the added toast and turns on both the enabled flag and
        // the last-status flag in preferences.
        sensor.authenticationSucceeds();
        assertFalse(prompt.isShowing());
        assertEquals(app.getString(R.string.touchIdAddedSuccessfuly), ShadowToast.getTextOfLatestToast());
        assertTrue(toggle.isChecked());
        assertTrue(settings.isFingerprintEnabled());
        assertTrue(settings.getLastUserFingerprintStatus());
    }

    @Test
    public void fingerprint_promptsOnReturnToLoggedInApp_cancelClosesApp() throws Exception {
        loggedIn();
        ShadowFingerprintManager sensor = fingerprints(true, 1);
        ActivityController<DashBoardActivity> controller = Robolectric.buildActivity(DashBoardActivity.class).setup();
        DashBoardActivity dashboard = controller.get();
        // Enrols first, so the stored status is on before the app goes to the background.
        press(dashboard.findViewById(R.id.switch_finger_print));
        sensor.authenticationSucceeds();
        assertFalse(prompt().isShowing());

        EditText username = dashboard.findViewById(R.id.ET_username);
        username.setText("pending");
        // A full stop and restart counts as a return to the app, and with fingerprint enabled it
        // shows the prompt again.
        controller.pause().stop().restart().start().resume();
        MaxAttemptDialog prompt = prompt();
        assertTrue(prompt.isShowing());
        waitFor(() -> username.length() == 0); // the session check's answer has come
        // OkBUT on this prompt finishes the dashboard instead of only closing the dialog.
        prompt.findViewById(R.id.OkBUT).performClick();
        assertTrue(dashboard.isFinishing());

        // Started again: the stored status turns the switch on and the prompt shows
        assertTrue(dashboard().<Switch>findViewById(R.id.switch_finger_print).isChecked());
        assertTrue(prompt().isShowing());
    }

    @Test
    public void fingerprint_scannerPromptsOnReturn_cancelClosesApp() {
        loggedIn();
        ShadowFingerprintManager sensor = fingerprints(true, 1);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DashBoardActivity dashboard = dashboard();
        press(dashboard.findViewById(R.id.switch_finger_print));
        sensor.authenticationSucceeds();
        // Clearing the dialog record lets the next check see whether the scanner itself opened a
        // prompt.
        ShadowDialog.reset(); // the switch's prompt is done
        dashboard.findViewById(R.id.RL_menu_ticketscanner).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<SimpleScannerActivity> controller =
                Robolectric.buildActivity(SimpleScannerActivity.class, started).setup();
        // The scanner's first start shows no prompt. Only the pause and resume cycle after it
        // does.
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().resume();
        assertTrue(prompt().isShowing());
        prompt().findViewById(R.id.OkBUT).performClick();
        ShadowActivity scanner = shadowOf(controller.get());
        assertTrue(controller.get().isFinishing());
        // Cancelling in the scanner returns the scanresultFalseWithAppClose flag, and the
        // dashboard closes itself on receiving it.
        assertTrue(scanner.getResultIntent().getBooleanExtra("scanresultFalseWithAppClose", false));
        shadowOf(dashboard).receiveResult(started, scanner.getResultCode(), scanner.getResultIntent());
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void fingerprint_notAvailableOrNotEnrolled_showsMessageAndSwitchOff() {
        loggedIn();
        // With no hardware the toast says not available. With hardware but no enrolled
        // fingerprints it says not configured. In both cases the switch stays off and no prompt
        // opens.
        fingerprints(false, 0);
        Switch toggle = dashboard().findViewById(R.id.switch_finger_print);
        press(toggle);
        assertEquals(app.getString(R.string.touchIdNot_available), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());

        fingerprints(true, 0);
        toggle = dashboard().findViewById(R.id.switch_finger_print);
        press(toggle);
        assertEquals(app.getString(R.string.fingerprint_not_configured), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void download_fileLinkAfterStoragePermission_enqueued_openedOnlyWhenComplete() {
        DashBoardActivity dashboard = dashboard();
        WebView web = dashboard.findViewById(R.id.mWebview);
        String url = "http://127.0.0.1:" + server.getPort() + "/files/statement.pdf";
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        // Granting storage under code 3 lets the same download go on, and it is enqueued once with
        // a .pdf destination.
        assertEquals(3, answer(dashboard, true).requestCode);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request enqueued = shadowOf(downloads).getRequest(0);
        assertEquals(url, shadowOf(enqueued).getUri().toString());
        assertTrue(shadowOf(enqueued).getDestination().getPath().endsWith(".pdf"));

        // Id 0 is the id the first enqueued request gets here, so this broadcast refers to the
        // statement download.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        shadowOf(enqueued).setStatus(DownloadManager.STATUS_RUNNING);
        app.sendBroadcast(complete);
        // The receiver runs only when the main looper is idled. While the download is still
        // running, no viewer is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        shadowOf(enqueued).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the download succeeds, it opens through a content URI from the app's provider, with
        // read permission granted to the viewer.
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().toString().startsWith("content://garritra.com.osiris.provider/downloads/"));
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With activity checking on, a start that no app can handle throws, and the app answers
        // with the unable-to-open toast.
        shadowOf(app).checkActivities(true); // no app on the device opens it
        app.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_open_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void download_blobLinkLoadsBlobReaderIntoPage_emptyLinkEnqueuesNothing() {
        DashBoardActivity dashboard = dashboard();
        WebView web = dashboard.findViewById(R.id.mWebview);
        String first = "blob:https://site.example/0d3e-91bc";
        shadowOf(web).getDownloadListener().onDownloadStart(first, "agent", "", "application/pdf", 10);
        // A blob link also asks for storage first. After the grant, the page loads the JavaScript
        // built by BlobHandler for that link.
        assertEquals(3, answer(dashboard, true).requestCode);
        assertEquals(BlobHandler.getBase64FromBlobUrl(first), shadowOf(web).getLastLoadedUrl());
        String blob = "blob:https://site.example/5f1c-22aa";
        // Permission is now held, so the second blob loads straight away, as a javascript: URL
        // with the link quoted inside.
        shadowOf(web).getDownloadListener().onDownloadStart(blob, "agent", "", "application/pdf", 10);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertEquals(BlobHandler.getBase64FromBlobUrl(blob), loaded);
        assertTrue(loaded.startsWith("javascript:") && loaded.contains("'" + blob + "'"));
        // An empty link, like the blobs, enqueues nothing, so the download count stays 0.
        shadowOf(web).getDownloadListener().onDownloadStart("", "agent", "", "", 0);
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void fileUpload_chooserAfterPermissions_pickedFilesPhotoOrCancelAnswerThePage() {
        DashBoardActivity dashboard = dashboard();
        WebView web = dashboard.findViewById(R.id.mWebview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ArrayList<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // The first call returns false while it asks for storage and camera together under code
        // 1001. Even after the grant, nothing is started for that call and the page gets no
        // answer.
        assertFalse(chrome.onShowFileChooser(web, page, params));
        PermissionsRequest request = answer(dashboard, true);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                request.requestedPermissions);
        assertEquals(1001, request.requestCode);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        // Registering an app for image capture gives the chooser a camera intent among its initial
        // intents, which each round reads.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        Uri doc = Uri.parse("content://com.example.docs/document/7");
        Uri second = Uri.parse("content://com.example.docs/document/8");
        ClipData clip = ClipData.newRawUri("files", doc);
        clip.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(clip);
        // The camera sends back no data, or an intent without it; last, the chooser is cancelled
        Intent[] results = {new Intent().setData(doc), several, null, new Intent(), null};
        for (int i = 0; i < results.length; i++) {
            assertTrue(chrome.onShowFileChooser(web, page, params));
            Intent chooser = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Rounds 0 to 3 return OK and round 4 returns cancelled. In rounds 2 and 3 the page
            // gets the photo URI the camera intent was given.
            shadowOf(dashboard).receiveResult(chooser, i < 4 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, results[i]);
            if (i == 2 || i == 3) { // the camera wrote the photo
                assertArrayEquals(new Uri[] {photo}, answers.get(i));
                assertTrue(photo.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
            }
            if (i == 4) { // the photo's row, left empty, is removed
                // Only the cancelled round's photo appears among the deleted URIs, and the page
                // gets null for that round.
                assertEquals(Arrays.asList(photo), shadowOf(dashboard.getContentResolver()).getDeletedUris());
            }
        }
        assertArrayEquals(new Uri[] {doc}, answers.get(0));
        assertArrayEquals(new Uri[] {doc, second}, answers.get(1));
        assertNull(answers.get(4));
        // One answer per chooser round, five in all, and none for the call that asked for
        // permission.
        assertEquals(5, answers.size());
    }
}
