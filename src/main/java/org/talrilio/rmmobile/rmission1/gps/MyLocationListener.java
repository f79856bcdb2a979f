/*
 * Keeps the latest location fix as a GeoLoc that other code reads through getGeoloc, and shows a
 * notification whenever the location provider is turned on or off. Until the first fix arrives,
 * the stored GeoLoc holds -1000.0 values and the UNDEF model.
 */
package org.talrilio.rmmobile.rmission1.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.Calendrier;

public class MyLocationListener implements LocationListener {

	private static final String TAG = "MyLocationListener";
	GeoLoc geoloc = new GeoLoc(-1000.0, -1000.0, -1000.0, -1000.0, new Calendrier(), GeolocModele.UNDEF);

	public GeoLoc getGeoloc() {
		return geoloc;
	}

	@Override
	public void onLocationChanged(Location loc) {
		double latitude = loc.getLatitude();
		double longitude = loc.getLongitude();
		double altitude = loc.getAltitude();
		float precision = loc.getAccuracy();
		// Each fix builds a new GeoLoc tagged POINT_GPS, dated from the fix's own time rather than
		// from when it was received. Objects returned earlier keep their values.
		geoloc = new GeoLoc(latitude, longitude, altitude, precision, new Calendrier(new Date(loc.getTime())), GeolocModele.POINT_GPS);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i(TAG, "################################## onProviderDisabled");
		// The current notification is stopped first, so the new status replaces it.
		MainActivity.stopNotification();
		MainActivity.showNotification("CoreBook", "GPS is off");
	}


	@Override
	public void onProviderEnabled(String provider) {
		Log.i(TAG, "################################## onProviderEnabled");
		MainActivity.stopNotification();
		MainActivity.showNotification("CoreBook", "GPS is on");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
