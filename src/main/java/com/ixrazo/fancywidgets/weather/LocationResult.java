/*
 * Plain holder for one search result; the coordinates stay NaN until something sets them.
 */
package com.ixrazo.fancywidgets.weather;

public final class LocationResult {
    public String name = null;
    public String code = null;
    public float latitude = Float.NaN;
    public float longitude = Float.NaN;
}
