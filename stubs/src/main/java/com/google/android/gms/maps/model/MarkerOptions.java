/*
 * Stand-in for Google Maps' marker (see SupportMapFragment).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    /**
     * Only kept here: this stub has no getPosition or getTitle, unlike Google Maps' MarkerOptions.
     */
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
