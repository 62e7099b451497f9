/*
 * Keeps one websocket open to the portal server for a set of locations and feeds machine updates
 * into LiveData. The constructor opens the socket at once. Its listener parses each text frame,
 * keeps only messages of type machine, decodes their content as a Machine and sets it on wsUpdate
 * from the main thread. A message that fails to parse is logged and skipped. getWSClient hands out
 * the shared instance, and shutdown closes the socket with the normal-closure code.
 */
package com.solrelia.laundrycat.repositories.websocket;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrelia.laundrycat.HostApplication;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.model.Machine;
import com.solrelia.laundrycat.repositories.websocket.response.WSContent;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Websocket to the portal server (portal_server_url + /ws?locations=id,id), subscribed to the given
 * locations. Each message is {"type":"machine","content":{Machine}}; other types are dropped.
 */
public class WSClient
{
    private static final String LOG_TAG = WSClient.class.getSimpleName();
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static WSClient INSTANCE;

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WebSocket webSocket;

    private WSClient(final MutableLiveData<WSContent> wsUpdate, List<String> locationIds)
    {
        Request request = new Request.Builder()
                .url(HostApplication.getAppContext().getString(R.string.portal_server_url) + "/ws?locations=" + String.join(",", locationIds))
                .build();

        webSocket = httpClient.newWebSocket(request, new WebSocketListener()
        {
            @Override
            public void onMessage(WebSocket webSocket, String text)
            {
                try
                {
                    JsonObject message = gson.fromJson(text, JsonObject.class);

                    // A message with no type field throws here and is caught below, like any other
                    // unreadable frame.
                    if(!"machine".equals(message.get("type").getAsString()))
                        return;

                    // setValue on wsUpdate takes this Machine as WSContent, so Machine must
                    // implement WSContent for this to compile.
                    final Machine machine = gson.fromJson(message.get("content"), Machine.class);

                    // setValue on the main thread rather than postValue, which would drop all but
                    // the last of several machines arriving together.
                    mainHandler.post(() -> wsUpdate.setValue(machine));
                }
                catch(Throwable throwable)
                {
                    Log.d(LOG_TAG, "unreadable message: " + text);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason)
            {
                // Answers the server's close handshake with 1000, normal closure, so the socket
                // can finish closing.
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable throwable, Response response)
            {
                // A failed socket is only logged and nothing here reconnects, so updates stop
                // until a new client is made with forceNew.
                Log.d(LOG_TAG, "websocket failed: " + throwable);
            }
        });
    }

    public static WSClient getWSClient(MutableLiveData<WSContent> wsUpdate, SharedPreferences preferences, List<String> locationIds, boolean forceNew)
    {
        if(INSTANCE == null || forceNew)
            INSTANCE = new WSClient(wsUpdate, locationIds);

        return INSTANCE;
    }

    public void shutdown()
    {
        // Asks for a normal close. INSTANCE still points to this client afterwards, so a working
        // socket needs getWSClient with forceNew.
        webSocket.close(1000, null);
    }
}
