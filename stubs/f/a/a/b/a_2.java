// Stand-in for the camera barcode scanner view. This host has no camera: the view shows
// nothing, e() (start/resume) and g() (stop) do nothing, and it keeps the result handler, which
// receives a scan as b(n).
package f.a.a.b;

import android.content.Context;
import android.view.View;

import c.a.b.n;

public class a_2 extends View {

    public interface b_2 {

        void b(n result);
    }

    b_2 resultHandler;

    public a_2(Context context) {
        super(context);
    }

    public void setResultHandler(b_2 resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void e() {
    }

    public void g() {
    }
}
