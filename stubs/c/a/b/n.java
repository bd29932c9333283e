// Stand-in for the barcode decoder's scan result: f() is the text, b() the format (the served
// com.google.zxing.BarcodeFormat).
package c.a.b;

import com.google.zxing.BarcodeFormat;

public class n {

    private final String text;
    private final BarcodeFormat format;

    public n(String text, BarcodeFormat format) {
        this.text = text;
        this.format = format;
    }

    public String f() {
        return text;
    }

    public BarcodeFormat b() {
        return format;
    }
}
