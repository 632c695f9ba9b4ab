/*
 * Holds location search results in the order they were added. Once 50 are held, further calls are
 * ignored, and each entry starts with NaN coordinates.
 */
package com.ixrazo.fancywidgets.weather;

import java.util.ArrayList;

public final class LocationList {
    /**
     * Public and mutable; callers read the list directly.
     */
    public ArrayList<LocationResult> locations = null;

    public LocationList() {
        locations = new ArrayList<LocationResult>();
    }

    public final void addLocation(String name, String code) {
        if (locations.size() < 50) {
            LocationResult locationResult = new LocationResult();
            locationResult.name = name;
            locationResult.code = code;
            locationResult.latitude = Float.NaN;
            locationResult.longitude = Float.NaN;
            locations.add(locationResult);
        }
    }
}
