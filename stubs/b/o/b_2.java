// Stand-in for the multidex Application base class. On this host all classes are on one class
// path, so there is nothing to install: it is the platform Application.
package b.o;

import android.app.Application;

public class b_2 extends Application {
}
