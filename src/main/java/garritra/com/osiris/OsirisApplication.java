/*
 * Application subclass that sets up push, attribution and analytics libraries at startup and runs
 * two server exchanges: device registration and session validation. registerDevice sends the
 * device identifiers and calls itself again after a failed reply until three fail in a row; on
 * success it stores a temporary session token and can tell the splash screen. validateSession
 * sends the stored login session; a valid reply re-arms a one-shot alarm through
 * scheduleSessionAlarm aimed at SessionValidationReceiver, while an invalid one wipes the login
 * state and broadcasts NetworkUtils.sessionAction. Both requests use the stored static domain when
 * it is set, else ApiConfig.apiBaseUrl.
 */
package garritra.com.osiris;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import garritra.com.osiris.activity.DashBoardActivity;
import garritra.com.osiris.activity.SplashScreen;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.config.NetworkUtils;
import garritra.com.osiris.config.PushSetup;
import garritra.com.osiris.callback.ResponseCallback;
import garritra.com.osiris.network.RequestTask;
import garritra.com.osiris.receiver.SessionValidationReceiver;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.kochava.base.Tracker;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OsirisApplication extends MultiDexApplication
{
    /**
     * Replaced on every registerDevice call and read later inside that call's reply callback to
     * store the temporary session token.
     */
    private AppPreferences preferences;
    /**
     * Together with alarmIntent, null until the first scheduleSessionAlarm call, so cancelling
     * before then does nothing.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private Calendar alarmCalendar;
    SplashScreen splashScreen;
    /**
     * Holds the flag of the latest registerDevice call so that the retries started from a reply
     * reuse it.
     */
    private boolean showSplashOnRegister = false;
    /**
     * Public failure counter shared by the whole retry chain; a 200 reply and onRegistrationFailed
     * set it back to zero.
     */
    public int registerRetries = 0;
    private boolean registering = false;

    /**
     * Carries no extras, so receivers learn only that the session changed and must read the new
     * state from AppPreferences themselves.
     */
    private void sendSessionBroadcast()
    {
        Intent intent = new Intent(NetworkUtils.sessionAction);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Preferences are cleared before the broadcast, so any receiver reacting to it already reads a
     * logged-out state with an empty token and user id.
     */
    private void clearSessionAndNotify()
    {
        AppPreferences prefs = new AppPreferences(getApplicationContext());
        prefs.setLoggedIn(false);
        prefs.setLoginSessionToken("");
        prefs.setUserId("");
        prefs.setFingerprintEnabled(false);
        sendSessionBroadcast();
    }

    /**
     * The message argument is not read; only the counter reset happens here.
     */
    private void onRegistrationFailed(String message)
    {
        // The chain has stopped; a later registration counts its own three tries
        registerRetries = 0;
    }

    /**
     * Sends the device id, user id, login session token, API key and session id as query
     * parameters and acts on the reply, which decides whether the session alarm is re-armed or the
     * login is wiped.
     */
    public void validateSession()
    {

        Log.e("sesseiontoken","Validation");
        String url;
        // An empty or null static domain falls back to the built-in base URL; otherwise the stored
        // domain replaces it and the path and query stay the same.
        if(TextUtils.isEmpty(new AppPreferences(getApplicationContext()).getApiStaticDomain()))
        {
            url = ApiConfig.apiBaseUrl+ ApiConfig.sessionValidatePath+"deviceuniqueid="+new AppPreferences(getApplicationContext()).getDeviceId()+"&userid="+new AppPreferences(getApplicationContext()).getUserId()+"&sessiontoken="+new AppPreferences(getApplicationContext()).getLoginSessionToken()+"&apikey="+ApiConfig.apiKey+"&sessionId="+new AppPreferences(getApplicationContext()).getSessionId();
        }
        else
        {
            url = new AppPreferences(getApplicationContext()).getApiStaticDomain()+ApiConfig.sessionValidatePath+"deviceuniqueid="+new AppPreferences(getApplicationContext()).getDeviceId()+"&userid="+new AppPreferences(getApplicationContext()).getUserId()+"&sessiontoken="+new AppPreferences(getApplicationContext()).getLoginSessionToken()+"&apikey="+ApiConfig.apiKey+"&sessionId="+new AppPreferences(getApplicationContext()).getSessionId();

        }

        // The dashboard is told about the request URL now and about the raw reply later, but only
        // while its static instance is set.
        DashBoardActivity dashBoardActivity = DashBoardActivity.instance;
        if(dashBoardActivity!=null)
            dashBoardActivity.onApiRequest(url);

        new RequestTask(url,getApplicationContext(),new ResponseCallback()
        {
            @Override
            public void onSuccess(String result)
            {
                try
                {
                    DashBoardActivity dashBoardActivity = DashBoardActivity.instance;
                    if(dashBoardActivity!=null)
                        dashBoardActivity.onApiRequest(result);
                    JSONObject jsonResponse = new JSONObject(result);
                    // optString gives an empty string for a missing key, so a reply with neither
                    // key matches no branch and leaves both the session and the alarm as they
                    // were.
                    if(jsonResponse.optString("validSession").equals("true"))
                    {
                        scheduleSessionAlarm(getApplicationContext(), NetworkUtils.sessionTimeout);
                    }
                    else if(jsonResponse.optString("validSession").equals("false"))
                    {
                        // An explicit false, or a Responsecode of 201 or 299, all end the login
                        // the same way.
                        clearSessionAndNotify();
                    }
                    else if(jsonResponse.optString("Responsecode").equals("201"))
                    {
                        clearSessionAndNotify();
                    }
                    else if(jsonResponse.optString("Responsecode").equals("299"))
                    {
                        clearSessionAndNotify();
                    }
                }
                catch (JSONException e)
                {
                    // A reply that is not JSON is treated like a valid session: the alarm is armed
                    // again for another try later.
                    scheduleSessionAlarm(getApplicationContext(), NetworkUtils.sessionTimeout);
                    e.printStackTrace();
                }
            }

            @Override
            public void onEmpty()
            {
                // An empty reply also re-arms the alarm instead of ending the login.
                scheduleSessionAlarm(getApplicationContext(), NetworkUtils.sessionTimeout);
            }
        });
    }


    /**
     * With showSplashScreen false, setSplashScreen must already have been called before a 200
     * reply arrives, because that branch calls splashScreen directly.
     */
    public void registerDevice(final boolean showSplashScreen)
    {
        showSplashOnRegister = showSplashScreen;
        String url;
        preferences = new AppPreferences(getApplicationContext());
        // The same identifiers are sent twice, in this request body and in the URL query, but the
        // query uses Build.DEVICE for devicetype while the body uses the stored device type.
        ContentValues contentValues = new ContentValues();
        contentValues.put("devicetoken",preferences.getDeviceToken());
        contentValues.put("os","android");
        contentValues.put("devicetype",preferences.getDeviceType());
        contentValues.put("apikey",ApiConfig.apiKey);
        contentValues.put("deviceuniqueid",preferences.getDeviceId());
        if(TextUtils.isEmpty(preferences.getApiStaticDomain()))
        {
            // The app-version value is the version name that onCreate stored, so it is empty or
            // stale if onCreate could not read the package info.
            url = ApiConfig.apiBaseUrl+ ApiConfig.registerDevicePath+"?&apikey="+ApiConfig.apiKey+"&devicetoken="+new AppPreferences(getApplicationContext()).getDeviceToken()+"&devicetype="+Build.DEVICE+"&deviceuniqueid="+new AppPreferences(getApplicationContext()).getDeviceId()+"&os=android&app-version="+new AppPreferences(getApplicationContext()).getVersionName();
        }
        else
        {
            url = preferences.getApiStaticDomain() + ApiConfig.registerDevicePath+"?&apikey="+ApiConfig.apiKey+"&devicetoken="+new AppPreferences(getApplicationContext()).getDeviceToken()+"&devicetype="+Build.DEVICE+"&deviceuniqueid="+new AppPreferences(getApplicationContext()).getDeviceId()+"&os=android&app-version="+new AppPreferences(getApplicationContext()).getVersionName();
        }
        // Log only the endpoint, not the query with keys and tokens
        Log.v("Register Device : ",url.substring(0, url.indexOf('?')));
        new RequestTask(url,contentValues,getApplicationContext(), new ResponseCallback()
        {
            @Override
            public void onSuccess(String result)
            {
                registering = false;
                try
                {
                    JSONObject jsonResponse = new JSONObject(result);
                    System.out.println("Response"+jsonResponse.optString("Responsecode"));
                    if (jsonResponse.optString("Responsecode").equals("200"))
                    {
                        // The temporary token is stored before the success flag is set and before
                        // the splash screen is notified, so the splash screen can already read it.
                        preferences.setTempSessionToken(jsonResponse.optString("tempsessiontoken"));
                        new AppPreferences(getApplicationContext()).setBoolean("Registration",true);
                        if(!showSplashScreen)
                        {
                            // Passes true to signal success; no failure branch here calls the
                            // splash screen.
                            splashScreen.onDeviceRegistered(true);
                        }
                        registerRetries = 0;
                    }
                    else if (jsonResponse.optString("Responsecode").equals("300"))
                    {
                        new AppPreferences(getApplicationContext()).setBoolean("Registration",false);
                        // Counts failures across the chain of calls and resets on a 200 reply
                        // or when the chain stops. Three failures in a row stop the chain:
                        // failures 1 and 2 re-register, failure 3 calls onRegistrationFailed.
                        if (++registerRetries == 3)
                        {
                            onRegistrationFailed("Registration");
                        }
                        else
                        {
                            registerDevice(showSplashOnRegister);
                        }
                    }
                    else
                    {
                        new AppPreferences(getApplicationContext()).setBoolean("Registration",false);
                        if (++registerRetries == 3)
                        {
                            onRegistrationFailed("Registration");
                        }
                        else
                        {
                            registerDevice(showSplashOnRegister);
                        }
                    }

                }
                catch (JSONException e)
                {
                    // A malformed reply is sent through onEmpty, so it uses up one of the three
                    // tries like an empty reply does.
                    e.printStackTrace();
                    onEmpty();
                }
            }

            @Override
            public void onEmpty()
            {
                // Example: three empty replies in a row move the counter 0 to 1 and retry, 1 to 2
                // and retry, then 2 to 3, which stops the chain and sets the counter back to zero.
                new AppPreferences(getApplicationContext()).setBoolean("Registration",false);
                registering = false;
                if (++registerRetries == 3)
                {
                    onRegistrationFailed("Registration");
                }
                else
                {
                    registerDevice(showSplashOnRegister);
                }
            }
        });


    }

    /**
     * Leaves both fields set, so a later schedule call cancels the same PendingIntent again
     * without harm.
     */
    public void cancelSessionAlarm()
    {
        if (alarmManager != null && alarmIntent != null)
            alarmManager.cancel(alarmIntent);
    }

    /**
     * Arms a single non-repeating alarm inMillis from now; for example, inMillis of 60000 fires
     * about one minute after the call.
     */
    public void scheduleSessionAlarm(Context context, long inMillis)
    {
        // Cancelling first keeps at most one pending validation alarm, so repeated calls push the
        // firing time back instead of adding alarms.
        if (alarmManager != null && alarmIntent != null)
            alarmManager.cancel(alarmIntent);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SessionValidationReceiver.class);
        // Request code 0 and no flags give the same PendingIntent identity on every call, which is
        // why the cancel above matches an alarm from an earlier call.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(System.currentTimeMillis());
        alarmCalendar.set(Calendar.HOUR_OF_DAY,11);
        alarmCalendar.set(Calendar.MINUTE,12);
        // RTC does not wake a sleeping device, so the broadcast can arrive late, and from API 19
        // set is inexact as well.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + inMillis, alarmIntent);
    }

    /**
     * Must be called before a registration that relies on the splash screen callback.
     */
    public void setSplashScreen(SplashScreen splashScreen)
    {
        this.splashScreen = splashScreen;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Push configuration runs first, before the analytics and attribution setup that follows.
        new PushSetup().configure(this);
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        appsFlyerLib.setDebugLog(true);
        // Log level 3 sets how much the tracker writes to the log.
        Tracker.configure(
                new Tracker.Configuration(getApplicationContext())
                        .setAppGuid("YOUR_KOCHAVA_APP_GUID")
                        .setLogLevel(3)
        );
        PackageInfo pInfo;
        try
        {
            // The version name is cached in preferences so that registerDevice can add it to its
            // URL; if the lookup fails, any earlier stored value stays.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            appPreferences.setVersionName(pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // The deep link listener is subscribed before start is called at the end of onCreate, so
        // it is already in place when the library begins.
        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(DeepLinkResult deepLinkResult) {
                DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
                // Only a FOUND status goes on to read the link; NOT_FOUND and error results log
                // and return.
                if (dlStatus == DeepLinkResult.Status.FOUND) {
                    Log.d("AppsFlyerOneLink", "Deep link found");
                } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
                    Log.d("AppsFlyerOneLink", "Deep link not found");
                    return;
                } else {
                    DeepLinkResult.Error dlError = deepLinkResult.getError();
                    Log.d("AppsFlyerOneLink", "There was an error getting Deep Link data: " + dlError.toString());
                    return;
                }

                DeepLink deepLinkObj = deepLinkResult.getDeepLink();
                // A null deep link object throws inside toString's call, and the handler then
                // returns without reading any fields.
                try {
                    Log.d("AppsFlyerOneLink", "The DeepLink data is: " + deepLinkObj.toString());
                } catch (Exception e) {
                    Log.d("AppsFlyerOneLink", "DeepLink data came back null");
                    return;
                }

                // Unboxing the Boolean here throws if the library returns null.
                Boolean isDeferred = deepLinkObj.isDeferred();
                if (isDeferred) {
                    Log.d("AppsFlyerOneLink", "This is a deferred deep link");
                } else {
                    Log.d("AppsFlyerOneLink", "This is a direct deep link");
                }

                // A missing value is caught here, so the link is only logged and nothing else is
                // routed.
                try {
                    String deepLinkValue = deepLinkObj.getDeepLinkValue();
                    Log.d("AppsFlyerOneLink", "The DeepLink will route to: " + deepLinkValue);
                } catch (Exception e) {
                    Log.d("AppsFlyerOneLink", "Custom param fruit_name was not found in DeepLink data");
                }
            }
        });

        // Every callback only writes the attribution keys and values, or the error text, to the
        // debug log.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("AppsFlyerOneLink", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("AppsFlyerOneLink", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d("AppsFlyerOneLink", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppsFlyerOneLink", "error onAttributionFailure : " + errorMessage);
            }
        };
        // Init receives the conversion listener, and start then begins tracking for this
        // application.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener,this);
        AppsFlyerLib.getInstance().start(this);

    }

}
