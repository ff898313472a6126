// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which Maven Central does not serve:
// only the members the app calls; there is no server, so every key reads as unset (the SDK default values).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> values = new TreeMap<>();

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public Task<Void> fetch() { return Tasks.forResult(null); }

    public Task<Boolean> activate() { return Tasks.forResult(false); }

    public String getString(String key) {
        String v = values.get(key);
        return v == null ? DEFAULT_VALUE_FOR_STRING : v;
    }

    public boolean getBoolean(String key) {
        String v = values.get(key);
        // Only "true" in any case and "1" count as true here, while the Firebase SDK also accepts
        // values such as "yes" and "on".
        return v == null ? DEFAULT_VALUE_FOR_BOOLEAN : v.equalsIgnoreCase("true") || v.equals("1");
    }

    public long getLong(String key) {
        String v = values.get(key);
        try {
            return v == null ? DEFAULT_VALUE_FOR_LONG : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    public Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String k : values.keySet()) if (prefix == null || k.startsWith(prefix)) keys.add(k);
        return keys;
    }
}
