// Stand-in for the push messaging SDK's token source. There is no push service here: the token
// task completes unsuccessfully.
package com.google.firebase.messaging;

import c.a.a.d.i.i;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging g() {
        return instance;
    }

    public i<String> i() {
        return new i<String>();
    }
}
