/*
 * Stand-in for Google Maps' map (see SupportMapFragment): it keeps its markers and camera
 * target, and turns a tap into a point.
 */
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<MarkerOptions> markers = new ArrayList<>();
    private OnMapClickListener clickListener;
    private LatLng target;

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void clear() {
        markers.clear();
    }

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
    }

    View.OnTouchListener touchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null && view.getWidth() > 0
                        && view.getHeight() > 0) {
                    // The view always spans the whole world and the camera is ignored: a tap at
                    // half the width and a quarter of the height gives latitude 45, longitude 0.
                    // Maps projects through its camera instead.
                    double longitude = event.getX() / view.getWidth() * 360 - 180;
                    double latitude = 90 - event.getY() / view.getHeight() * 180;
                    clickListener.onMapClick(new LatLng(latitude, longitude));
                }
                return true;
            }
        };
    }
}
