/*
 * Runs one fingerprint scan through FingerprintManager and reports the outcome to a
 * FingerprintCallback. startAuthentication does nothing without the USE_FINGERPRINT permission;
 * otherwise the system calls back into this object. Errors and rejected fingers become onFailed, a
 * match becomes onAuthenticated with the result, and help messages are ignored.
 */
package garritra.com.osiris.config;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

import garritra.com.osiris.R;
import garritra.com.osiris.callback.FingerprintCallback;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private FingerprintCallback callback;
    private Context context;

    public FingerprintAuthCallback(Context activityContext, FingerprintCallback fingerprintCallback) {
        context = activityContext;
        callback = fingerprintCallback;
    }

    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // A fresh CancellationSignal is made for every scan, even when the permission check then
        // returns early.
        cancellationSignal = new CancellationSignal();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void reportFailure(String errorMessage, Boolean state) {
        if (!state)
            callback.onFailed(errorMessage);
    }

    public void reportSuccess(String authenticationType, Boolean state, FingerprintManager.AuthenticationResult result) {
        if (state)
            callback.onAuthenticated(state, result);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Only the numeric error code is passed on, as a decimal string such as "5"; the system's
        // error text is dropped.
        reportFailure("" + errMsgId, false);
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that was read but not matched is reported with a string resource text, not the
        // system's wording.
        reportFailure(context.getResources().getString(R.string.provide_fingerprint_permission), false);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        reportSuccess("", true, result);
    }
}
