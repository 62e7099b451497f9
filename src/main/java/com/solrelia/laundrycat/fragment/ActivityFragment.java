/*
 * Base fragment whose three hooks do nothing by default, so a subclass overrides only the
 * location, no-internet and server-error displays it needs.
 */
package com.solrelia.laundrycat.fragment;

import androidx.fragment.app.Fragment;

import com.solrelia.laundrycat.model.Location;
import com.solrelia.laundrycat.viewModel.LocationsUpdate;

public abstract class ActivityFragment extends Fragment {

    public ActivityFragment() {
        super();
    }

    public void updateLocationStatus(Location location, LocationsUpdate.Source source) {
    }

    public void noInternetDisplay() {
    }

    public void portalServerErrorDisplay() {
    }
}
