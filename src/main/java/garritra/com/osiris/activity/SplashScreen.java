/*
 * Runs app startup behind a splash image and progress wheel. It saves the language, device id,
 * device type and screen size buckets to preferences, logs two analytics events, requests a push
 * token, and then loads the remote configuration. Each loader receives this activity through
 * setSplashScreen. The public callbacks move startup along: scheduleSetup leads to device
 * registration after 200 ms, onDeviceRegistered leads to the content load, and onConfigReceived
 * leads to navigateNext. navigateNext either runs the login check or opens the dashboard. Each
 * loader is built on its first use, and later calls re-run the same instance. A static network
 * flag and a connectivity receiver show a dialog when the network drops and reload the
 * configuration when it comes back.
 */
package garritra.com.osiris.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import garritra.com.osiris.OsirisApplication;
import garritra.com.osiris.R;
import garritra.com.osiris.api.ConfigLoader;
import garritra.com.osiris.api.SplashContentLoader;
import garritra.com.osiris.api.SplashLoginChecker;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.config.AppUtils;
import garritra.com.osiris.config.ConfigReader;
import garritra.com.osiris.config.NetworkUtils;
import garritra.com.osiris.customviews.ProgressWheel;
import garritra.com.osiris.model.StringPair;
import garritra.com.osiris.view.MessageDialog;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {

    RelativeLayout progressLayout;

    private ImageView logoImageView;
    private TextView statusTextView;

    private MessageDialog networkDialog;
    /**
     * The flag is static, so it outlives this instance; it starts true and only the receiver
     * changes it.
     */
    private static boolean networkFlag = true;
    ProgressWheel progressWheel;
    private AppPreferences prefs;
    private SplashContentLoader contentLoader;
    private ConfigLoader configLoader;
    private OsirisApplication app;
    /**
     * Any push URL taken from the launch intent is kept here until the dashboard intent is built.
     */
    int progressStep = 2;
    int retryCount = 0;
    private String pendingUrl = null;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(NetworkUtils.isOnline(SplashScreen.this)){
                // Only a return from a lost connection loads again: onCreate has loaded already
                boolean reconnected = !networkFlag;
                networkFlag = true;
                if (networkDialog != null) {
                    if (networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    networkDialog = null;
                }
                if (reconnected) {
                    loadConfigData(true);
                }
            }else{
                // The first offline broadcast clears the flag and opens a single dialog. Later
                // offline broadcasts see the dialog or the cleared flag and add nothing.
                if(networkDialog ==null){
                    if(isNetworkFlagSet()){
                        networkFlag = false;
                        networkDialog = new MessageDialog(SplashScreen.this, getResources().getString(R.string.lostNetworkConnection));
                        networkDialog.show();
                    }
                }
            }
        }
    };

    /*
     * Stores the screen size values matching the screen width for the given orientation
     */
    private void configureScreenSizes(int orientation){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        // The physical width picks one fixed pair of bucket strings. For example, a phone in
        // portrait with width 1080 falls in 720 to 1080 and stores "1080*1920" and "1920*1080". In
        // landscape the limits shift to 853, 1280 and 1920. Any device that is not "phone" gets
        // the 800 by 1280 pair whatever its size.
        if(prefs.getDeviceType().equals("phone")){
            // Portrait
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(screenWidth>480 && screenWidth<=720){
                    prefs.setScreenSizePortrait("720*1280");
                    prefs.setScreenSizeLandscape("1280*720");
                }else if(screenWidth>720 && screenWidth<=1080){
                    prefs.setScreenSizePortrait("1080*1920");
                    prefs.setScreenSizeLandscape("1920*1080");
                }else{
                    prefs.setScreenSizePortrait("480*853");
                    prefs.setScreenSizeLandscape("853*480");
                }
            }else{
                // Landscape
                if(screenWidth>853 && screenWidth<=1280){
                    prefs.setScreenSizePortrait("720*1280");
                    prefs.setScreenSizeLandscape("1280*720");
                }else if(screenWidth>1280 && screenWidth<=1920){
                    prefs.setScreenSizePortrait("1080*1920");
                    prefs.setScreenSizeLandscape("1920*1080");
                }else{
                    prefs.setScreenSizePortrait("480*853");
                    prefs.setScreenSizeLandscape("853*480");
                }
            }
        }else{
            prefs.setScreenSizePortrait("800*1280");
            prefs.setScreenSizeLandscape("1280*800");
        }
    }

    /*
     * Animation to collapse a given view
     */
    public static void collapse(final View v) {
        // For example, with a height of 200 the view is 150 at a quarter of the way through the
        // 700 ms animation. At the end it is hidden instead of set to zero.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(700);
        v.startAnimation(a);
    }

    /*
     * Animation to expand a given view
     */
    public static void expand(final View v) {
        v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // Starting at height 0 makes the view grow from nothing. At the end the height becomes
        // WRAP_CONTENT rather than the measured value, so the view can still resize to its
        // content.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height =  (interpolatedTime == 1) ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(700);
        v.startAnimation(a);
    }

    static boolean isNetworkFlagSet() {
        return networkFlag;
    }

    /*
     * Starts the login check when the device is online
     */
    private void loadStartupData() {
        // The checker gets this activity so it can report back, for example through
        // openDashboardWithStatus or openDashboardWithMessage.
        if (NetworkUtils.isOnline(this)) {
            SplashLoginChecker loginChecker=new SplashLoginChecker(this);
            loginChecker.setSplashScreen(this);
        } else {
            // show the info popup stating device has no active internet connection
            new MessageDialog(this, getResources().getString(R.string.noInternetConnection)).show();
        }
    }

    private void loadConfigData(boolean displayDialog){
        if (NetworkUtils.isOnline(this)) {
            // The displayDialog flag only takes effect when the loader is first built. Once a
            // loader exists, loadConfig re-runs it whatever flag is passed.
            if(configLoader == null){
                configLoader = new ConfigLoader(this, "com",displayDialog);
                configLoader.setSplashScreen(this);
            }else{
                configLoader.loadConfig();
            }
        } else {
            // show the info popup stating device has no active internet connection
            new MessageDialog(this, getResources().getString(R.string.noInternetConnection)).show();
        }
    }

    private void saveDeviceType(){
        if(getResources().getBoolean(R.bool.isTablet)) {
            prefs.setDeviceType("tablet");
        }else{
            prefs.setDeviceType("phone");
        }

    }

    /**
     * A logged-in user has the session alarm scheduled and then goes through the login check.
     * Anyone else goes straight to the dashboard, with any pending push URL attached.
     */
    private void navigateNext() {
        try {
            if (prefs.isLoggedIn()) {
                OsirisApplication app = (OsirisApplication) getApplicationContext();
                app.scheduleSessionAlarm(this, NetworkUtils.sessionAlarmDelay);
                loadStartupData();
            } else{
                // For all other cases open dashboard
                Intent i = new Intent(this, DashBoardActivity.class);
                if(pendingUrl!=null) {
                    i.putExtra("URL_TO_OPEN_WEB_FROM_PUSH", pendingUrl);
                }
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // This runs on both branches, even after an exception, so the progress bar is always
        // collapsed.
        collapse(findViewById(R.id.progressBarRL));
    }

    private void setLandscapeBackground(){
        if(prefs.getDeviceType().equals("tablet")){
            findViewById(R.id.imageView12).setBackground(getResources().getDrawable(R.drawable.splash_land_tab));
        }else{
            findViewById(R.id.imageView12).setBackground(getResources().getDrawable(R.drawable.splash_land));
        }
    }

    private void setPortraitBackground(){
        if(prefs.getDeviceType().equals("tablet")){
            findViewById(R.id.imageView12).setBackground(getResources().getDrawable(R.drawable.splash_prot_tab));
        }else{
            findViewById(R.id.imageView12).setBackground(getResources().getDrawable(R.drawable.splash_prot));
        }
    }

    /*
     * Initializing Android Device ID.
     */
    private void initDeviceId() {
        // store device Id in preference for later use
        prefs.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // The ANDROID_ID value is stored before the other device details are refreshed.
        prefs.refreshDeviceInfo();
    }

    /*
     * Stores the received configuration items and continues startup
     */
    public void onConfigReceived(ArrayList<StringPair> items) {
        // A null or empty list is ignored, and startup does not go on from here. A non-empty list
        // is kept in the static footerItems field for other screens.
        if (items != null) {
            if(items.size()>0) {
                NetworkUtils.footerItems = items;
                navigateNext();
            }
        }
    }

    /*
     * Starts or repeats loading the splash content when online
     */
    public void startContentLoad(){
        // Same pattern as loadConfigData: the first call builds the loader and passes it this
        // screen, later calls re-run loadContent, and offline calls only show a dialog.
        if (NetworkUtils.isOnline(this)) {
            if (contentLoader == null) {
                contentLoader = new SplashContentLoader(this);
                contentLoader.setSplashScreen(this);
            } else {
                contentLoader.loadContent();
            }
        } else {
            // show the info popup stating device has no active internet connection
            new MessageDialog(this, getResources().getString(R.string.noInternetConnection)).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.splash_screen);
        // Only pendingUrl is touched here, so it is safe to run before the preferences object
        // exists.
        onNewIntent(getIntent());

        prefs = new AppPreferences(this);
        applyLocale();

        prefs.setBaseUrl(ApiConfig.originHost);

        // Initialize device id
        initDeviceId();
        saveDeviceType();
        // Reset at every launch; SimpleScannerActivity sets it back to true whenever it closes.
        prefs.setScannerOpen(false);
        progressWheel = findViewById(R.id.progressBarTwo);
        progressWheel.startSpinning();

        progressLayout = findViewById(R.id.progressBarRL);
        progressLayout.setVisibility(View.GONE);
        // The empty listener makes the overlay consume taps so they do not reach the views
        // underneath.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_splashload", "true");

        AppsFlyerLib.getInstance().logEvent(this, "af_cpcustomevent", eventValue);

        Map<String, Object> eventValue_purchase = new HashMap<String, Object>();
        eventValue_purchase.put("af_channel", 1200);
        eventValue_purchase.put("af_currency", "JPY");

        AppsFlyerLib.getInstance().logEvent(this, "af_purchase", eventValue_purchase);

        // Clears any development overrides at each start. In this class, only the request code 3
        // handler sets them again.
        prefs.setApiStaticDomain("");
        prefs.setClientStartingUrl("");
        prefs.setOriginHeaderFile("");

        try {
            // The token arrives asynchronously. If the request fails, a fixed fallback value is
            // stored so the preference still has a token.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        prefs.setDeviceToken("123456789");
                    } else {
                        // Get new token
                        String token = task.getResult();
                        // set token to preferences
                        prefs.setDeviceToken(token);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }


        statusTextView = findViewById(R.id.textProgressTV);

        logoImageView = findViewById(R.id.imageView12);

        app = (OsirisApplication) getApplicationContext();

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Landscape
            configureScreenSizes(Configuration.ORIENTATION_LANDSCAPE);
            setLandscapeBackground();
        }else{
            // Portrait
            configureScreenSizes(Configuration.ORIENTATION_PORTRAIT);
            setPortraitBackground();
        }

        // An English or empty language id shows the English loading text; any other language shows
        // the localized text.
        if(prefs.getLanguageId().equals("en") || TextUtils.isEmpty(prefs.getLanguageId())){
            statusTextView.setText(NetworkUtils.englishLoadingText);
        }else{
            statusTextView.setText(NetworkUtils.localizedLoadingText);
        }

        registerReceiver(networkReceiver,
                new IntentFilter(NetworkUtils.connectivityAction));

        applyLocale();

        // Starts the chain with the dialog flag on; the config loader later drives scheduleSetup
        // or onConfigReceived.
        loadConfigData(true);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super stops the receiver from firing into an activity that is being
        // torn down.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /*
     * Reads the URL passed in the intent extras
     */
    @Override
    public void onNewIntent(Intent intent) {
        // An intent without extras is ignored, so an earlier pending URL is kept.
        if (intent.getExtras() != null) {
            readUrlExtra(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 3 reads a development config. If it is empty or is not valid JSON, startup
        // runs with the defaults. Otherwise its URLs and origin replace the stored ones first,
        // with a missing key becoming "" through optString. Each path ends in
        // loadConfigData(true).
        if (requestCode == 3) {
            if (permissions.length > 0 && ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                String responseStr = ConfigReader.readDevConfig(getApplicationContext());
                if (TextUtils.isEmpty(responseStr)) {
                    loadConfigData(true);
                } else {
                    try {
                        JSONObject obj = new JSONObject(responseStr);
                        prefs.setBaseUrl(obj.optString("apiStartingUrl"));
                        prefs.setApiStaticDomain(obj.optString("apiStartingUrl"));
                        prefs.setClientStartingUrl(obj.optString("clientStartingUrl"));
                        prefs.setOriginHeaderFile(obj.optString("origin"));
                        loadConfigData(true);
                    } catch (JSONException e) {
                        loadConfigData(true);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /*
     * Continues startup after a short delay, or reloads the configuration
     */
    public void scheduleSetup(boolean configLoaded){
        // true waits 200 ms on the decor view before device registration; false re-runs the config
        // load.
        if (configLoaded) {
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDeviceRegistration();
                }
            }, 200);
        }else{
            loadConfigData(configLoaded);
        }

    }

    /*
     * Hands this screen to the application and registers the device when online
     */
    public void startDeviceRegistration() {
        if (NetworkUtils.isOnline(this)) {
        // The application gets this screen before registration starts, so it can report back
        // through onDeviceRegistered.
        app.setSplashScreen(this);
        app.registerDevice(false);

        } else {
            // show the info popup stating device has no active internet connection
            new MessageDialog(this, getResources().getString(R.string.noInternetConnection)).show();
        }
    }

    /*
     * Starts the content load when requested
     */
    public void onDeviceRegistered(boolean loadContent){
        if (loadContent) {
            startContentLoad();
        }
    }

    /*
     *   Setting languageId from settings
     */
    public void applyLocale() {
        // A language is only chosen when none is stored. If no matching language is found, the app
        // falls back to "en" and marks the first-install language popup as due. Otherwise the
        // match is saved and the popup flag is cleared. Either way the stored id is then applied
        // to the resources.
        if (TextUtils.isEmpty(prefs.getLanguageId())) {
            try {
                if ("".equals(AppUtils.getMatchingLanguage(this))) {
                    // Boolean done for getting if user install app for first time
                    prefs.setLanguageId("en");
                    prefs.setUserInstallAppFirstTimeLangPopup(true);
                } else {
                    prefs.setLanguageId(AppUtils.getMatchingLanguage(this));
                    prefs.setUserInstallAppFirstTimeLangPopup(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Setting Locale based on Langauge code
        Locale locale = new Locale(prefs.getLanguageId());

        //Applying the locale to the app resources
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        Log.e("Language Code ======== ",prefs.getLanguageId());
        resources.updateConfiguration(configuration, displayMetrics);
    }

    protected void readUrlExtra(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Only a non-null "URL" extra replaces the pending URL; it is later forwarded as
        // URL_TO_OPEN_WEB_FROM_PUSH.
        if (url != null) {
            try {
                pendingUrl = url;
            } catch (Exception e) {
                Log.e("SalesForce", e.getMessage());
            }
        }
    }

    /* Open Dashboard activity as a new task; clears the login state unless the status is 200 */
    public void openDashboardWithStatus(String loginResponse, String statusCode){
        // Only the exact string "200" keeps the login; any other code clears it. A null statusCode
        // throws a NullPointerException here.
        if(!statusCode.equals("200")){
            prefs.setLoggedIn(false);
            prefs.setLoginResponse("");
        }

        Intent i = new Intent(this, DashBoardActivity.class);
        if(pendingUrl!=null) {
            i.putExtra("URL_TO_OPEN_WEB_FROM_PUSH", pendingUrl);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /* Clear the login state and open Dashboard activity as a new task with the given message */
    public void openDashboardWithMessage(String sessionId){
        // Unlike openDashboardWithStatus, this always clears the login and does not forward the
        // pending push URL. It passes the password-expired flag and the session id instead.
        prefs.setLoggedIn(false);
        prefs.setLoginResponse("");
        Intent i = new Intent(this, DashBoardActivity.class);
        i.putExtra(AppUtils.passwordExpiredKey,true);
        i.putExtra(AppUtils.sessionIdKey,sessionId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLocale();
        // Inflating the layout again resets the splash image, so the background and screen size
        // buckets are set again below for the new orientation.
        setContentView(R.layout.splash_screen);
        applyLocale();

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Landscape
            configureScreenSizes(Configuration.ORIENTATION_LANDSCAPE);
            setLandscapeBackground();
        }else{
            // Portrait
            configureScreenSizes(Configuration.ORIENTATION_PORTRAIT);
            setPortraitBackground();
        }
    }
}
