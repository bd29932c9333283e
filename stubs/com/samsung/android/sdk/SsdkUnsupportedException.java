// Stand-in for the vendor fingerprint SDK's "not supported on this device" exception.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
}
