/*
 * Reads the AppsFlyer dev key from the app manifest and forwards initialization, customer id,
 * start and events to the AppsFlyer SDK through one shared instance. initialize must run before
 * sendEvent and start, because those use the stored context and key. sendEvent can suppress repeat
 * events by keeping "already sent" markers in a private SharedPreferences file, so the suppression
 * lasts across app restarts.
 */
package com.rennevik.legends;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;

import java.util.Collection;
import java.util.HashMap;
import java.util.TreeMap;

public final class AppsFlyerService {
    /**
     * Created eagerly during class initialization, so getInstance always returns this same object.
     */
    private final static AppsFlyerService instance = new AppsFlyerService();

    private String appsFlyerKey = "";
    private Context context = null;

    private native static void nativeInit();

    private static boolean hasFlag(long mask, long flag) {
        return (mask & flag) == flag;
    }

    private AppsFlyerService() {
    }

    public static AppsFlyerService getInstance() {
        return instance;
    }

    /**
     * Keeps the context for later SharedPreferences and logEvent calls, then sets up the SDK. It
     * must run before sendEvent, which dereferences the context.
     */
    public void initialize(Context context) {
        this.context = context;

        try {
            // Meta-data is only populated because GET_META_DATA is requested. If the package
            // lookup throws, the key keeps its field value and initialization still proceeds.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            appsFlyerKey = metaData.getString("com.rennevik.legends.AppsFlyerKey");

            // SDK debug logging is switched on only for builds marked debuggable in their
            // application flags.
            boolean isDebuggable = (0 != (app.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if(isDebuggable){
                AppsFlyerLib.getInstance().setDebugLog(true);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        // The SDK is initialized with the key read above and no conversion listener. TCF data
        // collection is then enabled on that same SDK instance.
        AppsFlyerLib.getInstance().init(appsFlyerKey, null, this.context);
        AppsFlyerLib.getInstance().enableTCFDataCollection(true);
    }

    static {
        // Runs once when the class is first loaded. Static initializers run in text order, so the
        // singleton field above already exists at this point.
        nativeInit();
    }

    /**
     * Returns true and logs the event only when no enabled dedup check finds an earlier marker.
     * Each enabled check also records its own marker, even when the other check already found a
     * repeat. With sendTypes 0 the event is always sent.
     */
    public boolean sendEvent(@NonNull String eventName, HashMap<String, Object> eventValues, long sendTypes) {

        SharedPreferences sp = context.getSharedPreferences("appsFlyerOncePrefs", Context.MODE_PRIVATE);

        boolean sended = false;

        // With the ONE flag set, the marker key is the bare event name, so the event is sent at
        // most once per install no matter what its values are.
        if( hasFlag(sendTypes, LongConstants.ONE)){

            boolean eventSended = sp.getBoolean(eventName,false);

            if(eventSended){
                sended = true;
            }else{
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(eventName,true);
                editor.apply();
            }
        }

        // With the TWO flag set, the key is the name plus the values in key order. For example,
        // "level" with {b=2, a=1} gives "level_arg_1_arg_2". eventValues must be non-null here,
        // because the TreeMap copy constructor rejects null.
        if( hasFlag(sendTypes, LongConstants.TWO) ){

            String key = eventName;

            TreeMap<String, Object> sortedValues = new TreeMap<>(eventValues);

            StringBuilder builder = new StringBuilder(key);

            Collection<Object> values = sortedValues.values();

            for (Object value : values) {
                builder.append("_arg_").append(value);
            }

            key = builder.toString();

            boolean eventSended = sp.getBoolean(key,false);

            if(eventSended){
                sended = true;
            }else{
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(key,true);
                editor.apply();
            }
        }

        if(!sended){
            AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
        }

        return !sended;
    }

    public void setCustomerId(String customerId) {
        AppsFlyerLib.getInstance().setCustomerUserId(customerId);
    }

    /**
     * Uses the key read in initialize, so start has to follow initialize.
     */
    public void start(Context context) {
        AppsFlyerLib.getInstance().start(context, appsFlyerKey);
    }
}
