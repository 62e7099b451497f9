package com.solrelia.laundrycat.repositories.portal.response;

import com.solrelia.laundrycat.model.Location;

import java.util.List;

/**
 * The portal's machine status answer: {"locations":[Location...]}. A failed request gives a
 * response with serverFailure set and no locations.
 */
public class MachineStatusResponse
{
    private List<Location> locations;
    private transient boolean serverFailure;

    public MachineStatusResponse()
    {
    }

    public List<Location> getLocations()
    {
        return locations;
    }

    public boolean getServerFailure()
    {
        return serverFailure;
    }

    public void setServerFailure()
    {
        serverFailure = true;
    }
}
