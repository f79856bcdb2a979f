/*
 * Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which this
 * host lacks. Only what the app's GoogleMapsActivity uses, plus getters to read the state back.
 * No tiles are fetched and nothing is drawn.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move built by CameraUpdateFactory: either a target with a zoom (NaN keeps the current
 * zoom), or a LatLngBounds to fit in the map view with a padding in pixels.
 */
public final class CameraUpdate {

    /** Highest zoom of the real map. */
    private static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.target = null;
        this.zoom = Float.NaN;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move on the given map.
     */
    CameraPosition apply(GoogleMap map) {
        if (bounds == null) {
            float z = Float.isNaN(zoom) ? map.getCameraPosition().zoom : zoom;
            return CameraPosition.fromLatLngZoom(target, z);
        }
        // As the real map: the bounds are fitted to the laid-out map view, in Web Mercator where
        // the whole world is 256 dp wide at zoom 0.
        View view = map.getView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        float density = view.getResources().getDisplayMetrics().density;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) lngSpan += 360.0;
        double ySud = mercatorY(bounds.southwest.latitude);
        double yNord = mercatorY(bounds.northeast.latitude);
        double fracX = lngSpan / 360.0;
        double fracY = (yNord - ySud) / (2 * Math.PI);
        double monde = 256.0 * density;
        double zoomX = log2((view.getWidth() - 2.0 * padding) / (monde * fracX));
        double zoomY = log2((view.getHeight() - 2.0 * padding) / (monde * fracY));
        double z = Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));

        double latCentre = Math.toDegrees(Math.atan(Math.sinh((ySud + yNord) / 2)));
        double lngCentre = bounds.southwest.longitude + lngSpan / 2;
        return CameraPosition.fromLatLngZoom(new LatLng(latCentre, lngCentre), (float) z);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
