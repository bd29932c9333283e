/*
 * Fetches the app configuration as soon as it is constructed. On a "success" status it stores the
 * language list in NetworkUtils.languages and the app-version values and CMS menu ids in
 * AppPreferences, then calls scheduleSetup(true) on the splash screen. Failed or unparseable
 * replies count toward a limit of three attempts: below it the loader calls scheduleSetup(false),
 * and at it a toast and a retry dialog appear. Every callback path calls into splashScreen, so
 * setSplashScreen has to run before the request's callback fires.
 */
package garritra.com.osiris.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import garritra.com.osiris.activity.SplashScreen;
import garritra.com.osiris.callback.RetryListener;
import garritra.com.osiris.callback.ResponseCallback;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.config.NetworkUtils;
import garritra.com.osiris.model.LanguageItem;
import garritra.com.osiris.network.RequestTask;
import garritra.com.osiris.view.WebCallErrorDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {

    private Context context;
    private AppPreferences settings;
    /**
     * Counts failed attempts since the last dialog retry. Reaching exactly 3 switches from
     * scheduleSetup(false) to the error dialog, and the dialog's retry sets it back to 0.
     */
    private int retryCount = 0;
    private String endpoint;
    private boolean cached;
    /**
     * Kept as a field so the retry listener can dismiss the dialog it belongs to.
     */
    WebCallErrorDialog retryDialog;
    SplashScreen splashScreen;


    public ConfigLoader(Context context, String endpoint, boolean cached) {
        this.context = context;
        this.endpoint = endpoint;
        this.cached = cached;
        settings = new AppPreferences(context);
        loadConfig();
    }

    private void parseConfig(JSONObject response) {

        try {

            JSONObject config = new JSONObject(response.toString());


            ArrayList<LanguageItem> languages = new ArrayList<>();


            // getJSONArray and getJSONObject throw when a section is missing, which sends control
            // to the error dialog; optString and optInt instead fill absent item fields with ""
            // and 0.
            JSONArray langArray = config.getJSONArray("languages");
            for (int i = 0; i < langArray.length(); i++) {
                LanguageItem lang = new LanguageItem();
                JSONObject langInfo = langArray.getJSONObject(i);
                lang.setCode(langInfo.optString("value"));
                lang.setName(langInfo.optString("display"));
                lang.setIndex(langInfo.optInt("id"));
                languages.add(lang);
            }

            JSONObject nativeApp = config.getJSONObject("nativeApp");
            settings.setAndroidCurrentVersion(nativeApp.optString("android_current_version"));
            settings.setAndroidMinVersion(nativeApp.optString("android_min_version"));
            settings.setAndroidCurrentDownloadUrl(nativeApp.optString("android_current_download_url"));

            JSONObject clientConfig = config.getJSONObject("clientConfig");
            settings.setCmsLoggedInMenuId(clientConfig.optString("cmsNativeAppLoggedInMenuId"));
            settings.setCmsLoggedOutMenuId(clientConfig.optString("cmsLoggedOutMenuId"));

            // The static language list is replaced only after all three sections are read. If
            // clientConfig turns out to be missing, the nativeApp values above have already been
            // saved.
            NetworkUtils.languages = languages;
            splashScreen.scheduleSetup(true);

        } catch (JSONException e) {
            // A config without its languages, nativeApp or clientConfig section
            e.printStackTrace();
            showErrorDialog();
        }

    }

    private void showErrorDialog() {
        Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
        retryDialog = new WebCallErrorDialog(context, new RetryListener() {
            @Override
            public void onRetry() {

                // Resetting before scheduling gives the next round three fresh attempts.
                retryCount = 0;
                retryDialog.dismiss();
                splashScreen.scheduleSetup(false);
            }
        });

        retryDialog.show();
    }

    public void loadConfig() {

        String url;

        // When a static domain is stored it replaces the built-in base URL; the rest is the same
        // in both forms: the config path, then lang=<language id>&app-version=<version name>.
        if (TextUtils.isEmpty(settings.getApiStaticDomain())) {
            url = new StringBuilder().append(ApiConfig.apiBaseUrl).append(ApiConfig.configPath).append("lang=").append(new AppPreferences(context).getLanguageId()).append("&app-version=").append(settings.getVersionName()).toString();
        } else {
            url = new StringBuilder().append(settings.getApiStaticDomain()).append(ApiConfig.configPath).append("lang=").append(new AppPreferences(context).getLanguageId()).append("&app-version=").append(settings.getVersionName()).toString();
        }

        Log.v("configname Url", url);


        new RequestTask(url, context, new ResponseCallback() {

            @Override
            public void onSuccess(String response) {

                try {
                    Log.v("domain response", response);

                    JSONObject configResponse = new JSONObject(response);

                    String status = configResponse.optString("status");

                    // Any other status counts as a failed attempt, including a missing one, which
                    // optString turns into "".
                    if (status.equals("success")) {

                        parseConfig(configResponse);

                    } else {
                        // After the third failed attempt, let the user trigger a retry
                        retryCount++;
                        if(retryCount ==3) {
                            showErrorDialog();
                        } else {
                            splashScreen.scheduleSetup(false);
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON is handled like an empty one, so it also counts
                    // toward the three attempts.
                    onEmpty();
                }



            }

            @Override
            public void onEmpty() {

                // Example: failures one and two call scheduleSetup(false); the third makes
                // retryCount 3 and shows the dialog instead.
                retryCount++;
                if(retryCount ==3) {
                    showErrorDialog();
                } else {
                    splashScreen.scheduleSetup(false);
                }

            }


        });
    }


    public void setSplashScreen(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }
}
