/*
 * Checks whether the portal server can be reached by requesting its generate_204 path with
 * 5-second connect and read timeouts. The callback gets one boolean: true only for a 204 status,
 * false for any other status or any network error.
 */
package com.solrelia.laundrycat.repositories.network;

import com.solrelia.laundrycat.HostApplication;
import com.solrelia.laundrycat.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reachability probe: GET portal_server_url + /generate_204; only a 204 answer counts as connected.
 */
public class NetworkClient
{
    private static NetworkClient INSTANCE;

    /**
     * Each instance has its own client, so getNetworkClient(true) also starts a fresh connection
     * pool.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    public interface OnComplete
    {
        void callback(boolean isConnected);
    }

    public static NetworkClient getNetworkClient(boolean forceNew)
    {
        if(INSTANCE == null || forceNew)
            INSTANCE = new NetworkClient();

        return INSTANCE;
    }

    /**
     * The callback runs on an OkHttp thread.
     */
    public void checkIsConnectedToNetwork(final OnComplete onComplete)
    {
        Request request = new Request.Builder()
                .url(HostApplication.getAppContext().getString(R.string.portal_server_url) + "/generate_204")
                .build();

        httpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException exception)
            {
                onComplete.callback(false);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                // A server or proxy that answers 200 with a page counts as disconnected, since
                // only 204 passes.
                boolean connected = (response.code() == 204);

                // Closed before the callback, so the connection is released even if the callback
                // throws.
                response.close();
                onComplete.callback(connected);
            }
        });
    }
}
