// Stand-in for the vendor fingerprint SDK's fingerprint reader. This host has no vendor
// fingerprint sensor: nothing is enrolled and an identify request never calls back.
package c.b.a.a.c;

import android.content.Context;

public class b_2 {

    public interface a_2 {

        void a(int status);

        void b();
    }

    public b_2(Context context) {
    }

    public boolean j() {
        return false;
    }

    public void k(a_2 listener) {
    }
}
