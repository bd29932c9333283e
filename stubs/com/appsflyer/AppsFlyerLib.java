// Stand-in for the attribution SDK. It keeps what it is given; nothing is sent anywhere, so no
// conversion data or deep link ever comes back to the listeners.
package com.appsflyer;

import android.content.Context;

import com.appsflyer.deeplink.DeepLinkListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    boolean debugLog;
    String devKey;
    AppsFlyerConversionListener conversionListener;
    DeepLinkListener deepLinkListener;
    boolean started;
    final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        started = true;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(eventValues);
    }
}
