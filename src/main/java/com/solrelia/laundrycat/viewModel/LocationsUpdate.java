package com.solrelia.laundrycat.viewModel;

import com.solrelia.laundrycat.model.Location;

import java.util.List;

/**
 * A published location list and what caused it. A null list means the portal request failed.
 */
public class LocationsUpdate
{
    public enum Source { PORTAL_API, MACHINE_TIMERS, WEB_SOCKETS, RESUME_ACTIVITY }

    public List<Location> locations;
    public Source source;

    public LocationsUpdate(List<Location> locations, Source source)
    {
        this.locations = locations;
        this.source = source;
    }
}
