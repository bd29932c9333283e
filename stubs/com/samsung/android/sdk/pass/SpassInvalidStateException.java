// Stand-in for the vendor fingerprint SDK's invalid state exception; getType() is its type code.
package com.samsung.android.sdk.pass;

public class SpassInvalidStateException extends IllegalStateException {

    private int type;

    public int getType() {
        return type;
    }
}
