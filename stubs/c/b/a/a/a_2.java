// Stand-in for the vendor fingerprint SDK's "not supported on this device" exception.
package c.b.a.a;

public class a_2 extends Exception {
}
