// Stand-in for the permission check of androidx core: hands on to ContextCompat.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public class a_2 {

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
