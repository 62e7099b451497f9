// Stand-in for the app's cloud functions (called by FirebaseClient): an okhttp3 MockWebServer on
// 127.0.0.1:18081. Every call must carry a valid id token of the Firebase Auth stand-in.
// POST /payment {accountId, paymentMethod, amount, surcharge, openLoop}: payments are a billing
// service, so they are declined unless test code sets approvePayments; an approved load credits the
// matching customer's balance (amount less surcharge), an approved open-loop debit lowers the account
// in CloudData.openLoopAccounts(). POST /openLoopAccount {accountId}: its balance, reputable, issue.
package standin;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.solrelia.laundrycat.utility.Numbers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class FunctionsServer {
    private static final String LOG_TAG = FunctionsServer.class.getSimpleName();
    public static final int PORT = 18081;

    /** Only test code sets this: true approves payments, which are otherwise declined. stop() clears it. */
    public static volatile boolean approvePayments = false;

    private static final Gson gson = new Gson();
    private static final AtomicInteger orderNumbers = new AtomicInteger(10000);
    private static MockWebServer server;

    public static synchronized void start() {
        if (server != null) return;
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return FunctionsServer.dispatch(request);
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), PORT);
        } catch (IOException e) {
            server = null;
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        approvePayments = false;
        if (server == null) return;
        try {
            server.shutdown();
        } catch (IOException e) {
            Log.d(LOG_TAG, "shutdown: " + e);
        }
        server = null;
    }

    private static MockResponse dispatch(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        String uid = authorization != null && authorization.startsWith("Bearer ") ? FirebaseAuth.uidForToken(authorization.substring(7)) : null;
        if (uid == null) {
            return answer(401, "unauthenticated", null);
        }

        JsonObject body;
        try {
            body = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
        } catch (JsonParseException e) {
            body = null;
        }
        if (body == null || !"POST".equals(request.getMethod())) {
            return answer(400, "invalid_request", null);
        }

        Log.d(LOG_TAG, request.getPath() + " " + body);
        switch (request.getPath()) {
            case "/payment":
                return payment(uid, body);
            case "/openLoopAccount":
                Map<String, Object> account = CloudData.openLoopAccounts().get(CloudData.text(body, "accountId"));
                if (account == null) {
                    return answer(404, "not_found", null);
                }
                synchronized (account) {
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(account));
                }
            default:
                return answer(404, "not_found", null);
        }
    }

    private static MockResponse payment(String uid, JsonObject body) {
        String accountId = CloudData.text(body, "accountId");
        double amount = number(body, "amount");
        double surcharge = number(body, "surcharge");
        if (accountId == null) {
            return answer(400, "invalid_request", null);
        }
        if (!approvePayments) {
            return answer(200, "declined", null);
        }

        Double newOpenLoopBalance = null;
        if (body.has("openLoop") && body.get("openLoop").getAsBoolean()) {
            Map<String, Object> account = CloudData.openLoopAccounts().get(accountId);
            if (account == null) {
                return answer(200, "declined", null);
            }
            synchronized (account) {
                double balance = account.get("balance") instanceof Number ? ((Number) account.get("balance")).doubleValue() : 0;
                if (!Boolean.TRUE.equals(account.get("reputable")) || balance < amount) {
                    return answer(200, "declined", null);
                }
                newOpenLoopBalance = Numbers.decimal(balance - amount);
                account.put("balance", newOpenLoopBalance);
            }
        } else if (!credit(uid, accountId, CloudData.text(body, "paymentMethod"), amount - surcharge)) {
            return answer(200, "declined", null);
        }
        return answer(200, "approved", newOpenLoopBalance);
    }

    /** Credits the user's customer whose stored profile for paymentMethod has this account id. */
    @SuppressWarnings("unchecked")
    private static boolean credit(String uid, String accountId, String paymentMethod, double credit) {
        CollectionReference customers = FirebaseFirestore.getInstance().collection("users").document(uid).collection("customers");
        Task<QuerySnapshot> task = customers.get(Source.SERVER);
        if (!task.isSuccessful()) return false;

        for (QueryDocumentSnapshot customer : task.getResult()) {
            Object profile = "payment_profile".equals(paymentMethod) ? customer.getData().get("paymentProfile")
                    : customer.getData().get("customPaymentProfiles") instanceof Map ? ((Map<String, Object>) customer.getData().get("customPaymentProfiles")).get(paymentMethod) : null;
            Object profileAccount = !(profile instanceof Map) ? null
                    : ((Map<String, Object>) profile).get("payment_profile".equals(paymentMethod) ? "customerCode" : "accountId");
            if (accountId.equals(profileAccount)) {
                DocumentReference ref = customers.document(customer.getId());
                return FirebaseFirestore.getInstance().runTransaction(transaction -> {
                    Object balance = transaction.get(ref).getData().get("balance");
                    transaction.update(ref, "balance", Numbers.decimal((balance instanceof Number ? ((Number) balance).doubleValue() : 0) + credit));
                    return null;
                }).isSuccessful();
            }
        }
        return false;
    }

    private static MockResponse answer(int code, String status, Double newOpenLoopBalance) {
        Map<String, Object> result = new HashMap<>();
        boolean approved = "approved".equals(status);
        result.put("success", approved);
        result.put("result_internal_status_code", status);
        if (approved) {
            result.put("orderNumber", "ORD-" + orderNumbers.incrementAndGet());
        }
        result.put("new_open_loop_balance", newOpenLoopBalance);
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(result));
    }

    private static double number(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }
}
