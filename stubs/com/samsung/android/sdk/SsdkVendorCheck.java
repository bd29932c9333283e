// Stand-in for the vendor fingerprint SDK's device check. This host is not the vendor's device,
// so isSamsungDevice() is false.
package com.samsung.android.sdk;

public class SsdkVendorCheck {

    public static boolean isSamsungDevice() {
        return false;
    }
}
