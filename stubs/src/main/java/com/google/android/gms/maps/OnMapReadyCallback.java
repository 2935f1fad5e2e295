/*
 * Stand-in for Google Maps' callback (see SupportMapFragment).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
