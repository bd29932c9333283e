// Stand-in for the vendor fingerprint SDK's invalid state exception; a() is its type code.
package c.b.a.a.c;

public class c_2 extends IllegalStateException {

    private int type;

    public int a() {
        return type;
    }
}
