/*
 * Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which this
 * host lacks. Only what the app's GoogleMapsActivity uses, plus getters to read the state back.
 * No tiles are fetched and nothing is drawn.
 */
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: target point and zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
