// Stand-in for the attribution library: one instance that keeps what it is given and logs each
// event on one line. Nothing leaves the machine.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    public String devKey;
    public String startedWithKey;
    public String customerUserId;
    public String uninstallToken;
    public boolean debugLog;
    public boolean tcfDataCollection;
    public final List<String> events = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * The conversion listener and context are ignored here, so no conversion data ever reaches the
     * listener, which the real library calls after start.
     */
    public void init(String devKey, Object conversionListener, Context context) {
        this.devKey = devKey;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public void enableTCFDataCollection(boolean enabled) {
        tcfDataCollection = enabled;
    }

    public void start(Context context, String devKey) {
        startedWithKey = devKey;
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        String event = eventName + " " + eventValues;
        events.add(event);
        Log.i("AppsFlyer", "logEvent " + event);
    }
}
