package garritra.com.osiris.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import garritra.com.osiris.model.LanguageItem;
import garritra.com.osiris.model.StringPair;

import java.util.ArrayList;

public class NetworkUtils {
    // Sent when the session has ended, so the dashboard restarts logged out
    public static String sessionAction = "garritra.com.osiris.SESSION_ENDED";
    public static String connectivityAction = ConnectivityManager.CONNECTIVITY_ACTION;

    // Delay before the next session check, in milliseconds
    public static long sessionTimeout = 600000;
    // Delay before the first session check after a login, in milliseconds
    public static long sessionAlarmDelay = 600000;

    // Footer items of the CMS menu and the languages of the config, loaded at start-up
    public static ArrayList<StringPair> footerItems;
    public static ArrayList<LanguageItem> languages;

    public static String englishLoadingText = "Loading...";
    public static String localizedLoadingText = "Yükleniyor...";

    /**
     * Whether the device has a network connection right now.
     *
     * @param context type : Context
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
