// Stand-in for the vendor fingerprint SDK's entry point. This host has no vendor fingerprint
// sensor: a(Context) reports the SDK as not supported and b(int) has no feature.
package c.b.a.a.c;

import android.content.Context;

public class a_2 {

    public void a(Context context) throws c.b.a.a.a_2 {
        throw new c.b.a.a.a_2();
    }

    public boolean b(int feature) {
        return false;
    }
}
