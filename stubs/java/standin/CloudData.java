// Stand-in data loader: reads a run's cloud data (stubs/data/cloud.json) into the Firebase stand-ins
// (auth accounts, Firestore documents, Remote Config server values) and keeps the open-loop payment
// accounts for the cloud-functions stand-in; reset() empties all of that state.
package standin;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudData {
    private static final String LOG_TAG = CloudData.class.getSimpleName();

    private static final Map<String, Map<String, Object>> openLoopAccounts = new ConcurrentHashMap<>();

    /** Adds the file's accounts, documents, remote-config values and open-loop accounts to the stand-ins. */
    public static void load(File file) throws IOException {
        Gson gson = new Gson();
        JsonObject root;
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            root = gson.fromJson(reader, JsonObject.class);
        }
        if (root.has("auth")) {
            for (JsonElement element : root.getAsJsonArray("auth")) {
                JsonObject a = element.getAsJsonObject();
                FirebaseAuth.addAccount(text(a, "uid"), text(a, "email"), text(a, "password"), text(a, "displayName"),
                        text(a, "phoneNumber"), a.has("emailVerified") && a.get("emailVerified").getAsBoolean());
            }
        }
        if (root.has("firestore")) {
            Map<String, Map<String, Object>> docs = gson.fromJson(root.get("firestore"),
                    new TypeToken<Map<String, Map<String, Object>>>() { }.getType());
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                String[] segments = e.getKey().split("/");
                DocumentReference ref = FirebaseFirestore.getInstance().collection(segments[0]).document(segments[1]);
                for (int i = 2; i + 1 < segments.length; i += 2) {
                    ref = ref.collection(segments[i]).document(segments[i + 1]);
                }
                ref.set(e.getValue());
            }
        }
        if (root.has("remoteConfig")) {
            Map<String, String> values = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("remoteConfig").entrySet()) {
                values.put(e.getKey(), e.getValue().getAsString());
            }
            FirebaseRemoteConfig.setServerValues(values);
        }
        if (root.has("openLoopAccounts")) {
            Map<String, Map<String, Object>> accounts = gson.fromJson(root.get("openLoopAccounts"),
                    new TypeToken<Map<String, Map<String, Object>>>() { }.getType());
            openLoopAccounts.putAll(accounts);
        }
        Log.d(LOG_TAG, "Loaded " + file);
    }

    /** Open-loop payment accounts by account id: {balance: Double, reputable: Boolean, issue: String or null}. */
    public static Map<String, Map<String, Object>> openLoopAccounts() {
        return openLoopAccounts;
    }

    /** Empties every stand-in: documents and listeners, accounts and the current user, remote-config values, switches. */
    public static void reset() {
        FirebaseFirestore.reset();
        FirebaseAuth.reset();
        FirebaseRemoteConfig.reset();
        openLoopAccounts.clear();
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
