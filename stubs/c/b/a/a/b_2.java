// Stand-in for the vendor fingerprint SDK's availability check. This host has no vendor
// fingerprint sensor, so a() is false.
package c.b.a.a;

public class b_2 {

    public static boolean a() {
        return false;
    }
}
