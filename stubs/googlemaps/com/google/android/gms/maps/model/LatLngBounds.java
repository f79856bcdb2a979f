/*
 * Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which this
 * host lacks. Only what the app's GoogleMapsActivity uses, plus getters to read the state back.
 * No tiles are fetched and nothing is drawn.
 */
package com.google.android.gms.maps.model;

/**
 * A box from its south-west corner to its north-east corner. It may cross the 180th meridian
 * (south-west longitude greater than north-east longitude).
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Mid-latitude, and the longitude halfway east from the south-west corner.
     */
    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double ne = northeast.longitude;
        double sw = southwest.longitude;
        double lng = sw <= ne ? (ne + sw) / 2.0 : (ne + 360.0 + sw) / 2.0;
        return new LatLng(lat, lng);
    }
}
