// Stand-in for the vendor fingerprint SDK's fingerprint reader. This host has no vendor
// fingerprint sensor: nothing is enrolled and an identify request never calls back.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public interface IdentifyListener {

        void onFinished(int eventStatus);

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
    }
}
