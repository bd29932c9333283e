package garritra.com.osiris.config;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Sets up push: asks the push service for this device's token and stores it, so device
 * registration and login send it.
 */
public class PushSetup {

    public void configure(Context context) {
        final AppPreferences preferences = new AppPreferences(context);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    preferences.setDeviceToken(task.getResult());
                }
            }
        });
    }
}
