/*
 * Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which this
 * host lacks. Only what the app's GoogleMapsActivity uses, plus getters to read the state back.
 * No tiles are fetched and nothing is drawn.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a MapFragment: its type, the markers added to it, in order, and the camera (target
 * and zoom). The camera starts at 0,0 with zoom 0.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;

    private final int mapType;
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0f);
    /**
     * View of the fragment, whose size is needed to fit a LatLngBounds.
     */
    private View view;

    GoogleMap(GoogleMapOptions options) {
        this.mapType = options.getMapType();
    }

    void setView(View view) {
        this.view = view;
    }

    View getView() {
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Moves at once, with no animation.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(this);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Stand-in only (the real GoogleMap does not list its markers): the markers added, in order.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
