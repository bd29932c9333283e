/*
 * Checks fingerprint support, records it in AppPreferences, and runs identification along two
 * paths: the platform FingerprintManager with a keystore-backed AES cipher, and SpassFingerprint.
 * startAuthentication runs checkFingerprintAvailability, initKeyStore, createCipher and then
 * FingerprintAuthCallback in that order, because createCipher loads the key that initKeyStore
 * generates. On success both paths dismiss fingerprintDialog, finish a pending enrollment when
 * addingTouchId is set, and record the current user as last logged in, which updateSwitchState
 * reads back. requestPending and authFailed are shared by startSamsungFingerprint and
 * samsungIdentifyListener so that one Spass request runs at a time. fingerprintManager,
 * keyguardManager, settings and fingerprintSwitch are never assigned in this class and must be set
 * before use.
 */
package garritra.com.osiris.activity;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.media.SoundPool;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import garritra.com.osiris.R;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.config.AppUtils;
import garritra.com.osiris.config.FingerprintAuthCallback;
import garritra.com.osiris.callback.FingerprintCallback;
import garritra.com.osiris.view.MaxAttemptDialog;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public abstract class FingerprintActivity extends Activity {

    /**
     * Read by checkFingerprintAvailability and refreshFingerprintSwitch. A null value there is
     * stored as no hardware or as not enrolled, instead of being dereferenced.
     */
    FingerprintManager fingerprintManager;
    KeyguardManager keyguardManager;
    KeyStore keyStore;
    KeyGenerator keyGenerator;
    /**
     * Assigned twice: inside createCipher and again from its return value in startAuthentication.
     * It is then wrapped into cryptoObject.
     */
    Cipher cipher;
    FingerprintManager.CryptoObject cryptoObject;
    FingerprintAuthCallback fingerprintAuthenticator;
    MaxAttemptDialog fingerprintDialog;
    public AppPreferences settings;
    SoundPool soundPool;
    int soundId;

    /**
     * Set when an identify attempt ends with a status outside the explicitly handled ones, so that
     * onCompleted can start the retry that was held back.
     */
    boolean authFailed = false;
    /**
     * startSamsungFingerprint starts a new request only while this is false and sets it.
     * onCompleted() clears it, then starts the retry that a failed attempt asked for.
     */
    boolean requestPending = false;
    /**
     * Cleared whenever a success handler dismisses fingerprintDialog.
     */
    Boolean dialogShowing = false;
    /**
     * When true, failure handlers on both paths skip their toast and sound. On the platform path
     * failedAttempts is also not counted.
     */
    Boolean passwordMode = false;
    Boolean extraFlag = false;
    /**
     * Consumed by the first successful identification on either path, which turns fingerprint
     * login on and shows the confirmation toast once.
     */
    Boolean addingTouchId = false;
    Boolean fingerprintEnabled = false;
    /**
     * Counts platform failures other than "7" and "5" outside passwordMode. The "7" branch plays
     * its sound only when this is above zero.
     */
    int failedAttempts = 0;

    SpassFingerprint samsungFingerprint;
    Switch fingerprintSwitch;
    /**
     * Passed to SpassFingerprint.startIdentify by startSamsungFingerprint. Status 0 takes the same
     * success steps as onAuthenticated with status true.
     */
    SpassFingerprint.IdentifyListener samsungIdentifyListener
            = new SpassFingerprint.IdentifyListener() {

        @Override
        public void onFinished(int status) {

            // Status 0 is the only success value. Every other status goes to the else branch.
            if (status == 0) {
                AppUtils.playSound(settings, soundPool, soundId);
                if(fingerprintDialog!=null && fingerprintDialog.isShowing()){
                    fingerprintDialog.dismiss();
                    dialogShowing = false;
                }
                // Enrollment completes here. The flag is cleared so that later identifications do
                // not repeat the toast or the setters.
                if (addingTouchId) {
                    settings.setLastUserFingerprintStatus(true);
                    addingTouchId = false;
                    Toast.makeText(FingerprintActivity.this, R.string.touchIdAddedSuccessfuly, Toast.LENGTH_SHORT).show();
                    settings.setFingerprintEnabled(true);
                }

                // Runs on every success. It stores the current user id as the last logged-in id
                // and copies the enabled flag into the last fingerprint status, which is what
                // updateSwitchState compares.
                settings.setLastUserLoggedInId(settings.getUserId());
                settings.setLastUserFingerprintStatus(settings.isFingerprintEnabled());
            } else {
                // Statuses 100, 51, 8 and 4 only log their own text. They do not retry or set
                // authFailed.
                String errorText;
                if (status == 100) {
                    errorText = " Password authentification Success";
                } else if (status == 51) {
                    errorText = "Authentification is blocked because of fingerprint service internally.";
                } else if (status == 8) {
                    errorText = "User cancel this identify.";
                } else if (status == 4) {
                    errorText = ": The time for identify is finished.";
                } else {
                    // Any other status asks for the request again and sets authFailed; while this
                    // request is pending the guard holds the new one, and onCompleted() starts it.
                    // The return is required because errorText is unassigned on this branch, so
                    // the log below would not compile.
                    if (status == 12) {
                        // Status 12 differs from the other unhandled statuses only in playing no
                        // sound.
                        Log.d("onFinished()", ": Authentif Fail for identify");
                        startSamsungFingerprint();
                        if(!passwordMode) {
                            Toast.makeText(FingerprintActivity.this, getResources().getString(R.string.provide_fingerprint_permission), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        startSamsungFingerprint();
                        Log.d("onFinished()", ": Authentification Fail for identify.");
                        if(!passwordMode) {
                            AppUtils.playSound(settings, soundPool, soundId);
                            Toast.makeText(FingerprintActivity.this, getResources().getString(R.string.provide_fingerprint_permission), Toast.LENGTH_SHORT).show();
                        }
                    }
                    authFailed = true;
                    return;
                }
                Log.d("onFinished()", errorText);
            }


        }


        @Override
        public void onCompleted() {
            // Must come before startSamsungFingerprint below. Otherwise that call sees the old
            // request as pending and only logs.
            requestPending = false;
            if (authFailed) {
                authFailed = false;
                startSamsungFingerprint();
            }
        }
    };



    /**
     * Without the USE_FINGERPRINT permission this only requests it and changes no settings. Below
     * M it does nothing at all.
     */
    void checkFingerprintAvailability(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT},300);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // When this device is running at least Android Marshmallow
            // Then verify if it supports a Fingerprint scanner
            if(fingerprintManager==null){
                // Returning here skips the enrollment and keyguard checks, so those settings keep
                // whatever values they had before.
                settings.setHardwarePresent(false);
                return;
            }


            // When the platform reports no sensor, the Spass check decides. Any of its
            // caught exceptions counts as no hardware.
            if(!fingerprintManager.isHardwareDetected()){
                if(SsdkVendorCheck.isSamsungDevice()) {
                    Spass spass = new Spass();
                    try {
                        // isFeatureEnabled is reached only after initialize succeeds. If either
                        // call throws one of the caught exceptions, the catch stores no hardware.
                        spass.initialize(FingerprintActivity.this);

                        boolean hasHardware = spass.isFeatureEnabled(0);
                        settings.setHardwarePresent(hasHardware);
                    }catch (SsdkUnsupportedException | UnsupportedOperationException e1) {
                        this.settings.setHardwarePresent(false);
                    }
                }else{
                    this.settings.setHardwarePresent(false);
                }

            }else{
                this.settings.setHardwarePresent(true);
            }

            if(fingerprintManager.hasEnrolledFingerprints()){
                this.settings.setFingerprintEnrolled(true);
            }else{
                // Enrollment falls back to SpassFingerprint.hasRegisteredFinger() in the same way.
                // Any exception counts as not enrolled.
                if(SsdkVendorCheck.isSamsungDevice()) {
                    try {
                        SpassFingerprint spassFingerprint = new SpassFingerprint(FingerprintActivity.this);

                        this.settings.setFingerprintEnrolled(spassFingerprint.hasRegisteredFinger());

                    } catch (Exception e) {
                        this.settings.setFingerprintEnrolled(false);
                    }
                }else{
                    this.settings.setFingerprintEnrolled(false);
                }
            }
            // Mirrors isKeyguardSecure into settings. keyguardManager must be non-null by this
            // point.
            if(keyguardManager.isKeyguardSecure()){
                this.settings.setKeyguardSecure(true);
            }else{
                this.settings.setKeyguardSecure(false);
            }
        }
    }

    /**
     * Gets the AndroidKeyStore and generates an AES key for encrypt and decrypt with CBC and PKCS7
     * under the alias that createCipher reads. Checked exceptions from the lookups are printed and
     * execution continues to the next step.
     */
    void initKeyStore(){
        // Init keyStore
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        //Initiate KeyGenerator
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                // setUserAuthenticationRequired(true) makes the key usable only after the user
                // authenticates. That is what ties fingerprint success to the cipher in
                // cryptoObject.
                keyGenerator.init(new KeyGenParameterSpec.Builder("CashPoint",KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            }
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // A key is generated under the same alias on every call, and startAuthentication calls
        // this each time it runs.
        keyGenerator.generateKey();

    }

    /**
     * Below M this returns at once, so no key, cipher or callback is created. The order of the
     * following calls matters because createCipher reads the key generated by initKeyStore.
     */
    void startAuthentication() {

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            return;
        }else{
            checkFingerprintAvailability();
        }

        initKeyStore();

        //Create a new Cipher for use
        cipher=createCipher();

        //Start Authentication
        if(cipher!=null){
            // The cipher is passed to authentication as a CryptoObject, so a successful scan
            // authorizes use of the key that requires user authentication.
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            fingerprintAuthenticator = new FingerprintAuthCallback(FingerprintActivity.this, new FingerprintCallback() {
                @Override
                public void onAuthenticated(Boolean status, FingerprintManager.AuthenticationResult result) {
                    if(status){
                        AppUtils.playSound(settings, soundPool, soundId);
                        if(fingerprintDialog!=null && fingerprintDialog.isShowing()){
                            fingerprintDialog.dismiss();
                            dialogShowing = false;
                        }

                        if (addingTouchId) {
                            settings.setLastUserFingerprintStatus(true);
                            addingTouchId = false;
                            Toast.makeText(FingerprintActivity.this, R.string.touchIdAddedSuccessfuly, Toast.LENGTH_SHORT).show();
                            settings.setFingerprintEnabled(true);
                        }
                    }
                    // These two setters run whether status is true or false. The Spass listener,
                    // by contrast, records the user only on success.
                    settings.setLastUserLoggedInId(settings.getUserId());
                    settings.setLastUserFingerprintStatus(settings.isFingerprintEnabled());
                }

                @Override
                public void onFailed(String errorString) {
                    // For "7", the dialog's message view is shown and the sound plays only once
                    // failedAttempts is above zero. Any other string hides that view. Unless
                    // passwordMode is on or the string is "5", it also counts an attempt, plays
                    // the sound and toasts the string as given.
                    if(errorString.equals("7")) {
                        if(failedAttempts>0){
                            AppUtils.playSound(settings, soundPool, soundId);
                        }
                        if(fingerprintDialog !=null) fingerprintDialog.messageView.setVisibility(View.VISIBLE);
                    }else{
                        if(fingerprintDialog !=null) fingerprintDialog.messageView.setVisibility(View.GONE);
                        if(!passwordMode && !"5".equals(errorString)){
                            failedAttempts++;
                            AppUtils.playSound(settings, soundPool, soundId);
                            Toast.makeText(FingerprintActivity.this, errorString, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            fingerprintAuthenticator.startAuthentication(fingerprintManager,cryptoObject);
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher, loads the keystore, reads the key under the alias set by
     * initKeyStore with no password, and initializes the cipher for encryption. initKeyStore must
     * have run first so that keyStore and the key exist. Each listed checked exception becomes a
     * RuntimeException carrying only a fixed message.
     */
    Cipher createCipher(){
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("CashPoint",
                    null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;

        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | UnrecoverableKeyException
                | CertificateException
                | IOException
                | KeyStoreException
                | InvalidKeyException e) {
            throw new RuntimeException("Failed to instantiate Cipher class");
        }
    }

    /**
     * Re-reads enrollment and unticks the switch when nothing is enrolled. The SpassFingerprint
     * branches dereference fingerprintSwitch directly, so it must be set before this runs.
     */
    void refreshFingerprintSwitch(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }else{
            // A null manager is stored as not enrolled, and the switch is not touched.
            if(fingerprintManager!=null){
                // When the platform reports enrolled fingers, the switch is left unchanged. Only
                // the not-enrolled branches untick it.
                if(fingerprintManager.hasEnrolledFingerprints()){
                    this.settings.setFingerprintEnrolled(true);
                }else{
                    if(SsdkVendorCheck.isSamsungDevice()) {
                        try {
                            SpassFingerprint spassFingerprint = new SpassFingerprint(FingerprintActivity.this);
                            boolean enrolledFingerprint=   spassFingerprint.hasRegisteredFinger();
                            if(!enrolledFingerprint){
                                fingerprintSwitch.setChecked(false);
                            }
                            this.settings.setFingerprintEnrolled(enrolledFingerprint);

                        } catch (Exception e) {
                            fingerprintSwitch.setChecked(false);
                            this.settings.setFingerprintEnrolled(false);
                        }
                    }else{
                        this.settings.setFingerprintEnrolled(false);
                        // Only this branch checks fingerprintSwitch for null before using it.
                        if(fingerprintSwitch!=null)fingerprintSwitch.setChecked(false);
                    }
                }
            }else{
                this.settings.setFingerprintEnrolled(false);
            }
        }
    }


    /**
     * Stores enabled as loggedIn, and userId equal to the last logged-in id, and the last
     * fingerprint status. The switch is ticked only when that result is true and a finger is
     * enrolled. Example: logged in as user A, last user A, status true, not enrolled: enabled is
     * saved as true but the switch is unticked. Because the checks short-circuit, getUserId is
     * only dereferenced while a user is logged in.
     */
    public void updateSwitchState(){

        this.settings.setFingerprintEnabled((settings.isLoggedIn() && settings.getUserId().equals(settings.getLastUserLoggedInId()))&&settings.getLastUserFingerprintStatus());
        if(this.settings.isFingerprintEnabled()){
            if(!this.settings.isFingerprintEnrolled()){
                fingerprintSwitch.setChecked(false);
                return;
            }else{
                fingerprintSwitch.setChecked(true);
            }
        }else{
            fingerprintSwitch.setChecked(false);
        }
    }


    /**
     * Does nothing while requestPending is set. A SpassInvalidStateException with getType() == 1
     * is logged. Its other codes and IllegalStateException end the call silently.
     */
    void startSamsungFingerprint() {
        if (!requestPending) {
            try {
                samsungFingerprint = new SpassFingerprint(this);
                if(samsungFingerprint!=null) {
                    samsungFingerprint.startIdentify(samsungIdentifyListener);
                    // Set only after startIdentify returns normally. An exception from
                    // startIdentify leaves the flag false, so a later call can try again.
                    requestPending = true;
                }
            } catch (SpassInvalidStateException e) {
                if (e.getType() == 1) {
                    Log.d("SAMSUNGFingerP", "Exception: " + e.getMessage());
                } else {
                    return;
                }
            }catch (IllegalStateException e2){
                return;
            }
        } else {
            Log.d("SAMSUNGFingerP", "The previous request is remained. Please finished or cancel first");
        }

    }}
