// Stand-in for the Firebase Remote Config SDK: defaults from the app's <defaultsMap> XML resource,
// fetched values from the run's data (standin.CloudData) when given, else the fetch fails as offline.
// A fetch within the minimum interval of the last one is served from the cache (nothing new).
// Stand-in only: setServerValues(Map), reset().
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;
import com.solrelia.laundrycat.HostApplication;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String LOG_TAG = FirebaseRemoteConfig.class.getSimpleName();
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static Map<String, String> serverValues;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> activated = new HashMap<>();
    private long minimumFetchIntervalMillis = 12 * 60 * 60 * 1000L;
    private long lastFetchMillis;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = HostApplication.getAppContext().getResources().getXml(resourceId)) {
            String key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    values.put(key, value);
                    key = value = null;
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Could not read the defaults: " + e);
            return Tasks.forException(e);
        }
        synchronized (FirebaseRemoteConfig.class) {
            defaults.putAll(values);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (FirebaseRemoteConfig.class) {
            minimumFetchIntervalMillis = settings.getMinimumFetchIntervalInSeconds() * 1000;
        }
        return Tasks.forResult(null);
    }

    /** Succeeds with true when the fetched values differ from the active ones. */
    public Task<Boolean> fetchAndActivate() {
        synchronized (FirebaseRemoteConfig.class) {
            long now = System.currentTimeMillis();
            if (lastFetchMillis != 0 && now - lastFetchMillis < minimumFetchIntervalMillis) {
                return Tasks.forResult(false);
            }
            if (serverValues == null) {
                return Tasks.forException(new FirebaseNetworkException("The client is offline."));
            }
            lastFetchMillis = now;
            boolean changed = !serverValues.equals(activated);
            activated = new HashMap<>(serverValues);
            return Tasks.forResult(changed);
        }
    }

    private String value(String key) {
        synchronized (FirebaseRemoteConfig.class) {
            String value = activated.get(key);
            return value != null ? value : defaults.get(key);
        }
    }

    public String getString(String key) {
        String value = value(key);
        return value != null ? value : "";
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key).trim()).matches();
    }

    /** Stand-in only: the values a fetch gets, or null for a fetch that fails as offline. */
    public static void setServerValues(Map<String, String> values) {
        synchronized (FirebaseRemoteConfig.class) {
            serverValues = values == null ? null : new HashMap<>(values);
        }
    }

    /** Stand-in only: forgets the server's and the active values and the last fetch (the app's defaults stay). */
    public static void reset() {
        synchronized (FirebaseRemoteConfig.class) {
            serverValues = null;
            instance.activated = new HashMap<>();
            instance.lastFetchMillis = 0;
        }
    }
}
