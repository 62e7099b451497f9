/*
 * Sends authenticated JSON POSTs to the cloud functions and hands the decoded answers back on the
 * main thread. payment and openLoopAccount each build a body map and go through post, which adds
 * the bearer id token and enqueues the call on a shared OkHttp client. The OkHttp callback then
 * decodes the body with parse and reposts the result through mainHandler, so callers may touch the
 * UI directly. A network failure reaches the callback as false or null, not as an exception.
 * getFirebaseClient shares one instance, and that instance reads its base URL once when it is
 * built.
 */
package com.solrelia.laundrycat.repositories.firebase;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solrelia.laundrycat.HostApplication;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.model.OpenLoopPaymentSettings;
import com.solrelia.laundrycat.repositories.firebase.response.PaymentResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client of the cloud functions (address: R.string.functions_server_url). Every call sends
 * the user's id token; callbacks arrive on the main thread.
 */
public class FirebaseClient {
    private static final String LOG_TAG = FirebaseClient.class.getSimpleName();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static FirebaseClient INSTANCE;

    public interface OnPaymentComplete {
        void callback(boolean success, PaymentResponse paymentResponse);
    }

    /**
     * Receives the open-loop account's balance, reputation and issue, or null when it could not
     * be retrieved.
     */
    public interface OnOpenLoopAccount {
        void callback(OpenLoopPaymentSettings openLoopPaymentSettings);
    }

    /**
     * Static, so every instance, including one made by reset, shares this client and its
     * connection pool; callTimeout limits the whole call, from connect to body read, to 30
     * seconds.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever OkHttp thread
     * received the answer.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private final String baseUrl;

    private FirebaseClient() {
        // Read once here, so a changed server URL takes effect only after getFirebaseClient(true).
        baseUrl = HostApplication.getAppContext().getString(R.string.functions_server_url);
    }

    /**
     * Returns the shared client; reset replaces it with a new one.
     */
    public static synchronized FirebaseClient getFirebaseClient(boolean reset) {
        // Since the method is synchronized, two threads cannot each build an instance on first
        // use.
        if (INSTANCE == null || reset) {
            INSTANCE = new FirebaseClient();
        }
        return INSTANCE;
    }

    /**
     * Charges amount (surcharge included; surcharge may be null) to the payment profile or, with
     * openLoop, debits the open-loop account accountId.
     */
    public void payment(String idToken, String accountId, String paymentMethod, Double amount, Double surcharge, boolean openLoop, OnPaymentComplete callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("accountId", accountId);
        body.put("paymentMethod", paymentMethod);
        body.put("amount", amount);
        // Gson leaves out null map values by default, so a null surcharge drops the key from the
        // JSON instead of sending null.
        body.put("surcharge", surcharge);
        body.put("openLoop", openLoop);

        post("payment", idToken, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(LOG_TAG, "payment failed: " + e);
                mainHandler.post(() -> callback.callback(false, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                PaymentResponse paymentResponse = parse(response, PaymentResponse.class);
                // Success needs all three: an HTTP 2xx status, a body that decodes, and success
                // true inside it. For example, a 200 whose JSON says success false still reports
                // failure, but the decoded response is passed along so the caller can read its
                // status code.
                boolean success = response.isSuccessful() && paymentResponse != null && paymentResponse.getSuccess();
                Log.d(LOG_TAG, "payment answered " + response.code() + ", success " + success);
                mainHandler.post(() -> callback.callback(success, paymentResponse));
            }
        });
    }

    /**
     * Looks up the open-loop account accountId of a custom payment option.
     */
    public void openLoopAccount(String idToken, String accountId, OnOpenLoopAccount callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("accountId", accountId);

        post("openLoopAccount", idToken, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(LOG_TAG, "openLoopAccount failed: " + e);
                mainHandler.post(() -> callback.callback(null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx body is decoded; any other status, like an unreadable body, hands
                // null to the callback.
                OpenLoopPaymentSettings settings = response.isSuccessful() ? parse(response, OpenLoopPaymentSettings.class) : null;
                if (settings != null) {
                    // The retrieved flag is set only on a decoded answer; every failure path gives
                    // null instead.
                    settings.setRetrieved(true);
                }
                mainHandler.post(() -> callback.callback(settings));
            }
        });
    }

    private void post(String function, String idToken, Map<String, Object> body, Callback callback) {
        Request request = new Request.Builder()
                .url(baseUrl + "/" + function)
                .header("Authorization", "Bearer " + idToken)
                .post(RequestBody.create(JSON, gson.toJson(body)))
                .build();
        // enqueue runs the call on OkHttp's dispatcher threads, so callbacks never run on the
        // caller's thread.
        httpClient.newCall(request).enqueue(callback);
    }

    private <T> T parse(Response response, Class<T> type) throws IOException {
        try {
            // Reading the body consumes it. Malformed or mismatched JSON returns null, and an
            // empty body also decodes to null, while an I/O error during the read propagates out
            // of onResponse.
            return gson.fromJson(response.body().string(), type);
        } catch (JsonParseException e) {
            return null;
        } finally {
            // finally closes the response on every path, which releases the connection even when
            // decoding fails.
            response.close();
        }
    }
}
