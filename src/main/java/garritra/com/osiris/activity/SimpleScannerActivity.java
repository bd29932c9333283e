/*
 * Shows a camera barcode scanner and hands the first non-empty decoded text back to the caller,
 * together with its format name and the card type it was given. The screen uses the saved
 * language, and on Android 5.0 and later it tints the status bar black. It also uses the
 * fingerprint state inherited from FingerprintActivity. After the activity is paused, the next
 * resume shows the fingerprint dialog again if the user is logged in. Cancelling that dialog
 * closes the scanner with a flag for the caller. The cancel button, the back key and a successful
 * scan each set the scanner-open preference to true.
 */
package garritra.com.osiris.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import garritra.com.osiris.R;
import garritra.com.osiris.callback.FingerprintCancelListener;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.config.LocaleHelper;
import garritra.com.osiris.view.MaxAttemptDialog;

import com.google.zxing.Result;
import com.samsung.android.sdk.SsdkVendorCheck;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.Locale;

import javax.crypto.Cipher;

public class SimpleScannerActivity extends FingerprintActivity implements ZXingScannerView.ResultHandler {

    /**
     * Card type read from the "cardtype" extra, falling back to 1, and returned unchanged in the
     * result intent so the caller knows which card was scanned.
     */
    int cardType = 1;
    /**
     * Set by onPause and cleared by onResume, so the first resume after onCreate skips the
     * fingerprint prompt and only later resumes show it.
     */
    boolean reauthOnResume = false;
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        onNewIntent(getIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configureStatusBar();
        }

        // The saved language is applied to the application-level resources here; attachBaseContext
        // has already localized this activity's own context.
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        settings = new AppPreferences(this);
        configuration.locale = new Locale(settings.getLanguageId());

        resources.updateConfiguration(configuration, displayMetrics);
        // The scanner view is built in code and only attached to the container below, after
        // setContentView has inflated the layout that holds it.
        scannerView = new ZXingScannerView(this);// Programmatically initialize the scanner view

        setContentView(R.layout.simplescanneractivity);

        scannerContainer = findViewById(R.id.scannerview);
        cancelButtonLayout= findViewById(R.id.cancelll);

        scannerContainer.addView(scannerView);

        cardType =  getIntent().getIntExtra("cardtype", 1);

        // Finishing without setResult gives the caller RESULT_CANCELED, so a cancel is never
        // mistaken for a scan.
        cancelButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setScannerOpen(true);
                finish();
            }
        });

        fingerprintManager = (FingerprintManager)getSystemService(Context.FINGERPRINT_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        checkFingerprintAvailability();

        // The pool plays at most one stream at a time; the sound is loaded once here and the pool
        // is released in onDestroy.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.klack, 1);

    }

    /*
     * Tinting the status bar black
     * This will only work on Android 5.0 and upper versions of Android
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void configureStatusBar(){
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(Color.BLACK);
    }

    @Override
    public void onBackPressed() {
        settings.setScannerOpen(true);
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 300 is handled. An empty grantResults, as when the request is
        // interrupted, does nothing. On a grant the key store and cipher are rebuilt. A null
        // cipher leaves cryptoObject as it was.
        if (requestCode == 300) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkFingerprintAvailability();
                initKeyStore();
                Cipher newCipher = createCipher();
                if (newCipher != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        cryptoObject = new FingerprintManager.CryptoObject(newCipher);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Nulling the pool after release stops any later code from using a released pool; any
            // exception during release is ignored.
            if(soundPool!=null){
                soundPool.release();
                soundPool = null;
            }
        }catch (Exception exception){

        }
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.v("scan", rawResult.getText()); // Prints scan results
        Log.v("Prints the scan format", rawResult.getBarcodeFormat().name()); // Prints the scan format

        // For example, a scan of "ABC" as QR_CODE returns scanresult "ABC", scanresultType
        // "QR_CODE" and the card type with RESULT_OK. Empty text falls through and the camera
        // starts again.
        if(rawResult.getText().length()>0){
            settings.setScannerOpen(true);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("scanresult",rawResult.getText());
            returnIntent.putExtra("scanresultType",rawResult.getBarcodeFormat().name());
            returnIntent.putExtra("cardtype",cardType);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return;
        }
        scannerView.startCamera(); // Resume scanning
    }

    @Override
    public void onResume() {
        super.onResume();
        // passwordMode is false while the activity is in front and is set back to true in onPause.
        passwordMode = false;
        if(reauthOnResume){
            reauthOnResume = false;
            if(settings.isLoggedIn()){
                refreshFingerprintSwitch();
                showFingerprintDialog();
            }
        }
        // The result handler is attached again on every resume, before the camera starts, so
        // results reach handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
        passwordMode = true;
        reauthOnResume = true;
        // The dialog is dismissed and dialogShowing is cleared so the prompt on the next resume
        // can build a fresh dialog. Failed fingerprint attempts are counted again from zero.
        if(fingerprintDialog!=null){
            if(fingerprintDialog.isShowing()){
                fingerprintDialog.dismiss();
                dialogShowing = false;
            }
        }
        failedAttempts = 0;
    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }


    /*
     *  Displays the fingerprint dialog.
     */
    private void showFingerprintDialog() {
        // Below API 23, or when fingerprint is turned off or not enrolled in the settings, no
        // dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (settings.isFingerprintEnabled()) {
                if (!settings.isFingerprintEnrolled()) {
                    return;
                }
            } else {
                // fingerprint disabled by user
                return;
            }

            if (!fingerprintManager.isHardwareDetected()) {
                if (SsdkVendorCheck.isSamsungDevice()) {
                    startSamsungFingerprint();
                }
            }

            // dialogShowing stops a second dialog from stacking on one that is already open;
            // onPause clears it.
            if(!dialogShowing){
                if (!fingerprintManager.isHardwareDetected()) {
                    if (SsdkVendorCheck.isSamsungDevice()) {
                        startSamsungFingerprint();
                    }
                } else {
                    startAuthentication();
                }

                /*  This is to handle the manual closing of the Fingerprint verification dialog */
                fingerprintDialog = new MaxAttemptDialog(this, new FingerprintCancelListener() {
                    @Override
                    public void onCancel() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("scanresultFalseWithAppClose", true);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                });
                fingerprintDialog.show();

                dialogShowing = true;
            }

        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate assigns settings, so the preferences are read through the base
        // context.
        AppPreferences preferences = new AppPreferences(base);
        super.attachBaseContext(LocaleHelper.setLocale(base, new Locale(preferences.getLanguageId())));
    }

    FrameLayout scannerContainer;
    LinearLayout cancelButtonLayout;
    private ZXingScannerView scannerView;
}
