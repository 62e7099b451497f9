/*
 * Fetches machine status for a customer's locations from the portal server and delivers it through
 * LiveData. machineStatus builds the JSON query and posts it on a shared OkHttp client. On the
 * OkHttp thread it decodes the answer into a MachineStatusResponse and publishes it with
 * postValue. A network error, a non-2xx status and an unreadable body all go to postFailure, so
 * observers get one value per call and check getServerFailure instead of waiting on a separate
 * error channel.
 */
package com.solrelia.laundrycat.repositories.portal;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrelia.laundrycat.HostApplication;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.repositories.portal.response.MachineStatusResponse;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asks the portal server (string resource portal_server_url) for machine status:
 * POST /api/machine-status {"customerId","locationIds":[...],"accounts":[...],"usages":bool},
 * answered with {"locations":[...]}.
 */
public class PortalClient
{
    private static final String LOG_TAG = PortalClient.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static PortalClient INSTANCE;

    /**
     * Static, so every instance, including those made with forceNew, shares it; OkHttp's default
     * timeouts apply.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();

    public static PortalClient getPortalClient(SharedPreferences preferences, boolean forceNew)
    {
        if(INSTANCE == null || forceNew)
            INSTANCE = new PortalClient();

        return INSTANCE;
    }

    /**
     * Runs in the background and posts the answer; any failure posts a response with
     * getServerFailure() true. usages asks for the accounts' usage records as well.
     */
    public void machineStatus(final MutableLiveData<MachineStatusResponse> machineStatusLiveData, String customerId, List<String> locationIds, List<String> accounts, boolean usages)
    {
        JsonObject query = new JsonObject();
        query.addProperty("customerId", customerId);
        // toJsonTree turns each list into a JSON array of strings inside the query object.
        query.add("locationIds", gson.toJsonTree(locationIds));
        query.add("accounts", gson.toJsonTree(accounts));
        query.addProperty("usages", usages);

        Request request = new Request.Builder()
                .url(HostApplication.getAppContext().getString(R.string.portal_server_url) + "/api/machine-status")
                .post(RequestBody.create(JSON, query.toString()))
                .build();

        httpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException exception)
            {
                Log.d(LOG_TAG, "machine status failed: " + exception);
                postFailure(machineStatusLiveData);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                MachineStatusResponse machineStatusResponse = null;

                try
                {
                    // Only a 2xx body is decoded; any other status leaves the response null, and
                    // it falls through to the failure path.
                    if(response.isSuccessful())
                        machineStatusResponse = gson.fromJson(response.body().string(), MachineStatusResponse.class);
                }
                catch(Throwable throwable)
                {
                    // Catching Throwable also covers a missing or malformed body, so any decoding
                    // problem becomes a server failure instead of crashing the OkHttp thread.
                    Log.d(LOG_TAG, "machine status unreadable: " + throwable);
                }
                finally
                {
                    response.close();
                }

                // A 2xx answer with an empty body also decodes to null, because Gson returns null
                // for empty input, so it is reported as a failure too.
                if(machineStatusResponse == null)
                    postFailure(machineStatusLiveData);
                else
                    machineStatusLiveData.postValue(machineStatusResponse);
            }
        });
    }

    private void postFailure(MutableLiveData<MachineStatusResponse> machineStatusLiveData)
    {
        // A new response has no locations. setServerFailure marks it, and the flag is transient,
        // so server JSON can never set it.
        MachineStatusResponse failure = new MachineStatusResponse();

        failure.setServerFailure();
        machineStatusLiveData.postValue(failure);
    }
}
