package garritra.com.osiris.config;

import android.content.Context;

import c.a.a.d.i.d_2;
import c.a.a.d.i.i;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Sets up push: asks the push service for this device's token and stores it, so device
 * registration and login send it.
 */
public class PushSetup {

    public void configure(Context context) {
        final AppPreferences preferences = new AppPreferences(context);
        FirebaseMessaging.g().i().b(new d_2<String>() {
            @Override
            public void onComplete(i<String> task) {
                if (task.o()) {
                    preferences.setDeviceToken(task.k());
                }
            }
        });
    }
}
