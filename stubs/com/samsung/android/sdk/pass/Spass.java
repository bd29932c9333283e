// Stand-in for the vendor fingerprint SDK's entry point. This host has no vendor fingerprint
// sensor: initialize(Context) reports the SDK as not supported and no feature is enabled.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException();
    }

    public boolean isFeatureEnabled(int feature) {
        return false;
    }
}
