/*
 * Shows a Google map in a fragment built in code with terrain tiles, no compass and no rotate or
 * tilt gestures, then lets three buttons drop a marker or move the camera. onCreate adds the
 * fragment and asks for the map asynchronously, and onMapReady stores it in mMap and marks an
 * initial point. Both helpers return without effect until mMap is set, so taps made before the map
 * is ready are ignored.
 */
package org.talrilio.rmmobile.rmission1.osmap;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.talrilio.rmmobile.rmv1.R;

public class GoogleMapsActivity extends FragmentActivity implements OnMapReadyCallback {
	Button b1, b2, b3;
	private GoogleMap mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(":MapsActivity", "onCreate");
		setContentView(R.layout.activity_maps);

		GoogleMapOptions options = new GoogleMapOptions();
		options.mapType(GoogleMap.MAP_TYPE_TERRAIN).compassEnabled(false)
				.rotateGesturesEnabled(false).tiltGesturesEnabled(false)
				.zoomControlsEnabled(true).mapToolbarEnabled(true);

		// Création du MapFragment
		MapFragment mapFragment = MapFragment.newInstance(options);

		// Ajout du MapFragment dans le conteneur
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(R.id.layoutMapContainer, mapFragment);
		fragmentTransaction.commit();
		// Requested after the commit; the map arrives later through onMapReady, which fills mMap.
		mapFragment.getMapAsync(this);

		b1 = (Button) findViewById(R.id.btnShowMap1);
		b1.setText("Add point Rh\u00f4ne / Is\u00e8re");
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addPointAndMove(45., 5., "Rh\u00f4ne / Is\u00e8re", 8f);
			}
		});

		b2 = (Button) findViewById(R.id.btnShowMap2);
		b2.setText("affiche Australie");
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A zoom of 0 makes centreRegion fit the whole box into view instead of using a
				// fixed zoom.
				centreRegion(-44., 113., -10., 154., 0f);
			}
		});

		b3 = (Button) findViewById(R.id.btnShowMap3);
		b3.setText("zoom centre Australie");
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				centreRegion(-44., 113., -10., 154., 12f);
			}
		});

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		Log.i(":MapsActivity", "onMapReady");
		addPointAndMove(48.5, 2.8, "Paris", 10f); // Centre Paris

	}

	/**
	 * A positive zoom moves and zooms onto the point; zero or less only recentres and keeps the
	 * current zoom.
	 */
	private void addPointAndMove(double lat, double lon, String txt, float zoom) {
		if (mMap == null) {
			return;
		}
		LatLng qqpart = new LatLng(lat, lon);
		mMap.addMarker(new MarkerOptions().position(qqpart).title(txt));
		if (zoom > 0) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(qqpart, zoom));
		} else {
			mMap.moveCamera(CameraUpdateFactory.newLatLng(qqpart));
		}
	}

	private void centreRegion(double lat1, double lon1, double lat2,
			double lon2, float zoom) {
		if (mMap == null) {
			return;
		}
		// The first corner is taken as south-west and the second as north-east; for (-44, 113) and
		// (-10, 154) the centre is (-27, 133.5).
		LatLngBounds zone = new LatLngBounds(new LatLng(lat1, lon1),
				new LatLng(lat2, lon2));
		if (zoom > 0) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(zone.getCenter(),
					zoom));
		} else {
			// Padding 0 lets the bounds touch the map edges.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(zone, 0));
		}
	}

}
