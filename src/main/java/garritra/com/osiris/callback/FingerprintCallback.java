/*
 * Receives a fingerprint check's outcome: a status with its result, or an error string.
 */
package garritra.com.osiris.callback;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerprintCallback {

    void onAuthenticated(Boolean status, FingerprintManager.AuthenticationResult result);

    void onFailed(String errorString);
}
