// Stand-in for the laundry provider's portal server (machine status, reports, websocket); see the class comment.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the laundry provider's portal server: an okhttp3 MockWebServer on 127.0.0.1:18080
 * (string resource portal_server_url) answering from its data file, system property
 * standin.portal.data, default stubs/data/portal.json, re-read at every start(). Times in the file
 * are relative to start(); timestamps sent are Toronto wall-clock "yyyy-MM-dd HH:mm:ss".
 * <ul>
 * <li>POST /api/machine-status {"customerId","locationIds":[],"accounts":[],"usages":bool} gives
 * {"locations":[{locationId, customerId, locationAddress, locationCity, freeBalanceConfiguration,
 * deploymentPhase, systemOnline, mainVacOnline, washers:[machine], dryers:[machine],
 * machineUsages:[{account, lastUsedType, number, locationId, customerId, lastUsedAt}]}]};
 * 404 for an unknown customer. A machine is {machineId, locationId, kind, group, status,
 * previousStatus, statusTimestamp, remainingSeconds, statusTimeout, lastUsedBy, lastUsedAt,
 * lastUsedType}; remainingSeconds counts down from the time the status was reported.</li>
 * <li>POST /api/machine-report {"locationId","machineId","status", optional "remainingMinutes",
 * "account" and "lastUsedType" (who paid)}: a machine reporting its status. Stores it, logs a
 * usage for the account, answers the machine and sends it to the websocket subscribers of its
 * location; 404 for an unknown machine.</li>
 * <li>GET /ws?locations=2001,2002: websocket; each machine change arrives as
 * {"type":"machine","content":machine}.</li>
 * <li>GET /generate_204: reachability probe, answers 204.</li>
 * </ul>
 */
public final class PortalServer {
    private static final int PORT = 18080;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("America/Toronto"));
    private static final Gson GSON = new Gson();
    private static final Object DATA = new Object();
    private static final Map<WebSocket, Set<String>> subscribers = new ConcurrentHashMap<>();

    private static MockWebServer server;
    // customerId -> locationId -> location fields plus "machines"
    private static JsonObject customers;
    private static JsonArray usages;

    private PortalServer() {
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            load(new File(System.getProperty("standin.portal.data", "stubs/data/portal.json")));
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return PortalServer.dispatch(request);
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), PORT);
        } catch (IOException e) {
            server = null;
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        for (WebSocket socket : subscribers.keySet()) socket.close(1001, "portal stopped");
        subscribers.clear();
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            server = null;
        }
    }

    /** Open websockets subscribed to the location (lets a caller wait for a client to connect). */
    public static int subscriberCount(String locationId) {
        int count = 0;
        for (Set<String> locations : subscribers.values()) if (locations.contains(locationId)) count++;
        return count;
    }

    private static void load(File file) throws IOException {
        JsonObject data = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        long now = System.currentTimeMillis();
        synchronized (DATA) {
            customers = data.getAsJsonObject("customers");
            usages = data.getAsJsonArray("usages");
            for (Map.Entry<String, JsonElement> customer : customers.entrySet()) {
                for (Map.Entry<String, JsonElement> location : customer.getValue().getAsJsonObject().entrySet()) {
                    for (JsonElement element : location.getValue().getAsJsonObject().getAsJsonArray("machines")) {
                        JsonObject machine = element.getAsJsonObject();
                        JsonElement remaining = machine.remove("remainingMinutes");
                        reported(machine, now, remaining == null ? 0 : remaining.getAsInt() * 60);
                        JsonElement usedAgo = machine.remove("lastUsedMinutesAgo");
                        if (usedAgo != null) machine.addProperty("lastUsedAt", stamp(now - usedAgo.getAsLong() * 60000));
                    }
                }
            }
            for (JsonElement element : usages) {
                JsonObject usage = element.getAsJsonObject();
                usage.addProperty("lastUsedAt", stamp(now - usage.remove("minutesAgo").getAsLong() * 60000));
                usage.addProperty("customerId", customerOf(usage.get("locationId").getAsString()));
            }
        }
    }

    private static MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        try {
            switch (url.encodedPath()) {
                case "/generate_204":
                    return new MockResponse().setResponseCode(204);
                case "/ws":
                    return webSocket(url.queryParameter("locations"));
                case "/api/machine-status":
                case "/api/machine-report":
                    if (!"POST".equals(request.getMethod())) break;
                    JsonObject body = GSON.fromJson(request.getBody().readUtf8(), JsonObject.class);
                    JsonObject answer;
                    synchronized (DATA) {
                        answer = url.encodedPath().endsWith("status") ? machineStatus(body) : machineReport(body);
                    }
                    if (answer == null) break;
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
            }
        } catch (RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }

    private static JsonObject machineStatus(JsonObject query) {
        String customerId = query.get("customerId").getAsString();
        if (!customers.has(customerId)) return null;
        JsonObject customer = customers.getAsJsonObject(customerId);
        Set<String> accounts = new HashSet<>();
        for (JsonElement account : query.getAsJsonArray("accounts")) accounts.add(account.getAsString());
        boolean withUsages = query.has("usages") && query.get("usages").getAsBoolean();
        JsonArray locations = new JsonArray();

        // Every location of the customer is answered, so the app can offer the others.
        for (String locationId : customer.keySet()) {
            JsonObject view = new JsonObject();
            JsonArray washers = new JsonArray();
            JsonArray dryers = new JsonArray();
            JsonArray machineUsages = new JsonArray();
            view.addProperty("locationId", locationId);
            view.addProperty("customerId", customerId);
            for (Map.Entry<String, JsonElement> field : customer.getAsJsonObject(locationId).entrySet()) {
                if (!field.getKey().equals("machines")) view.add(field.getKey(), field.getValue());
            }
            for (JsonElement element : customer.getAsJsonObject(locationId).getAsJsonArray("machines")) {
                JsonObject machine = machineView(element.getAsJsonObject(), locationId);
                ("DRYER".equals(machine.get("kind").getAsString()) ? dryers : washers).add(machine);
            }
            for (JsonElement element : usages) {
                JsonObject usage = element.getAsJsonObject();
                if (withUsages && locationId.equals(usage.get("locationId").getAsString()) && accounts.contains(usage.get("account").getAsString()))
                    machineUsages.add(usage);
            }
            view.add("washers", washers);
            view.add("dryers", dryers);
            view.add("machineUsages", machineUsages);
            locations.add(view);
        }
        JsonObject answer = new JsonObject();
        answer.add("locations", locations);
        return answer;
    }

    private static JsonObject machineReport(JsonObject report) {
        String locationId = report.get("locationId").getAsString();
        String machineId = report.get("machineId").getAsString();
        String customerId = customerOf(locationId);
        if (customerId == null) return null;
        JsonArray machines = customers.getAsJsonObject(customerId).getAsJsonObject(locationId).getAsJsonArray("machines");
        JsonObject machine = null;
        for (JsonElement element : machines) {
            if (machineId.equals(element.getAsJsonObject().get("machineId").getAsString())) machine = element.getAsJsonObject();
        }
        if (machine == null) return null;
        long now = System.currentTimeMillis();
        machine.add("previousStatus", machine.get("status"));
        machine.addProperty("status", report.get("status").getAsInt());
        reported(machine, now, report.has("remainingMinutes") ? report.get("remainingMinutes").getAsInt() * 60 : 0);

        if (report.has("account")) {
            JsonObject usage = new JsonObject();
            usage.addProperty("account", report.get("account").getAsString());
            usage.addProperty("lastUsedType", report.has("lastUsedType") ? report.get("lastUsedType").getAsInt() : 6);
            usage.addProperty("number", machineId);
            usage.addProperty("locationId", locationId);
            usage.addProperty("customerId", customerId);
            usage.addProperty("lastUsedAt", stamp(now));
            usages.add(usage);
            machine.add("lastUsedBy", usage.get("account"));
            machine.add("lastUsedAt", usage.get("lastUsedAt"));
            machine.add("lastUsedType", usage.get("lastUsedType"));
        }

        JsonObject view = machineView(machine, locationId);
        JsonObject message = new JsonObject();
        message.addProperty("type", "machine");
        message.add("content", view);
        for (Map.Entry<WebSocket, Set<String>> subscriber : subscribers.entrySet()) {
            if (subscriber.getValue().contains(locationId)) subscriber.getKey().send(message.toString());
        }
        return view;
    }

    private static MockResponse webSocket(String locationIds) {
        final Set<String> locations = new HashSet<>(Arrays.asList(locationIds == null ? new String[0] : locationIds.split(",")));
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                subscribers.put(webSocket, locations);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                subscribers.remove(webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                subscribers.remove(webSocket);
            }
        });
    }

    // The stored machine keeps when its status was reported and the time then left.
    private static void reported(JsonObject machine, long now, int remainingSeconds) {
        machine.addProperty("_reportedAt", now);
        machine.addProperty("_remainingSeconds", remainingSeconds);
    }

    private static JsonObject machineView(JsonObject machine, String locationId) {
        JsonObject view = machine.deepCopy();
        long reportedAt = view.remove("_reportedAt").getAsLong();
        long elapsed = (System.currentTimeMillis() - reportedAt) / 1000;
        view.addProperty("remainingSeconds", Math.max(0, view.remove("_remainingSeconds").getAsInt() - elapsed));
        view.addProperty("statusTimestamp", stamp(reportedAt));
        view.addProperty("locationId", locationId);
        return view;
    }

    private static String customerOf(String locationId) {
        for (Map.Entry<String, JsonElement> customer : customers.entrySet()) {
            if (customer.getValue().getAsJsonObject().has(locationId)) return customer.getKey();
        }
        return null;
    }

    private static String stamp(long millis) {
        return STAMP.format(Instant.ofEpochMilli(millis));
    }
}
