package garritra.com.osiris.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import garritra.com.osiris.OsirisApplication;

/**
 * Fired by the alarm that OsirisApplication.scheduleSessionAlarm sets; checks the login session.
 */
public class SessionValidationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ((OsirisApplication) context.getApplicationContext()).validateSession();
    }
}
