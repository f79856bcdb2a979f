/*
 * Lets the user lay out four anchoring points around the boat on an osmdroid map and then steer to
 * one of them. Three text fields feed depth, factor and distance into fields that creePoints turns
 * into a radius in kilometres. A long press takes the GPS position as the boat and the pressed
 * point as the direction of P1, then places P1 to P4 a quarter turn apart. Each anchor button
 * starts a Handler loop that redraws the route, arrow, distance and heading from the live GPS
 * position every 1.5 s until stopHandler cancels it. The map is built 50 ms after onCreate, so
 * lifecycle and save code test mapView for null. Points, zoom and centre survive recreation
 * through the instance bundle, and onDestroy records the points in the current mission.
 */
package org.talrilio.rmmobile.rmission1.ancrage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.talrilio.rmmobile.data.Ancrage;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.osmap.GotoOSMapActivity;
import org.talrilio.rmmobile.rmission1.osmap.TextOverlay;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Receives map events through MapEventsReceiver; only long presses do anything.
 */
public class AncrageActivity extends Activity implements MapEventsReceiver {

	public static final String ARG_CODE_SITE = "ARG_CODE_SITE";

	protected static final String TAG = "AncrageActivity";
	
	/**
	 * Bundle keys for state kept across recreation; the presence of a saved SAVE_CGP centre
	 * decides whether initMap restores the map or centres it on GPS.
	 */
	private static final String SAVE_FULL_SCREEN = "SAVE_FULL_SCREEN";
	private static final String SAVE_ZOOM = "SAVE_ZOOM";

	/**
	 * SAVE_BGP, SAVE_GTGP and SAVE_DANC store bargeGeoPoint, gotoGeoPoint and dAncrageCalc.
	 */
	private static final String SAVE_P1 = "SAVE_P1";
	private static final String SAVE_P2 = "SAVE_P2";
	private static final String SAVE_P3 = "SAVE_P3";
	private static final String SAVE_P4 = "SAVE_P4";	
	private static final String SAVE_CGP = "SAVE_CGP";
	private static final String SAVE_BGP = "SAVE_BGP";
	private static final String SAVE_GTGP = "SAVE_GTGP";
	private static final String SAVE_DANC = "SAVE_DANC";
	
	/**
	 * Last GPS position read from MainActivity; refreshed by initMap, initGoto and each goto tick,
	 * and null when no position is available.
	 */
	protected GeoLoc currentLocation;
	/**
	 * True only when a saved bundle held a map centre; initMap then restores zoom, centre and
	 * markers instead of centring on GPS.
	 */
	private boolean fromSavedInstanceState = false;

	private RelativeLayout frmMapview;
	private TextView txtDistanceTo;
	private TextView txtCapTo;

	// variables P
	private double dAncrage = 0;
	/**
	 * Raw inputs parsed from the three text fields: dAncrage above is a distance in metres,
	 * pAncrage a depth and fAncrage a factor; empty or unparsable text falls back to 0, 0 and 1.
	 */
	private double pAncrage = 0;
	private double fAncrage = 1;
	/**
	 * Radius actually used for P1 to P4, in kilometres; saved with the state and stored in the
	 * mission record.
	 */
	private double dAncrageCalc = 0;

	// coordonnées points
	private GeoPoint P1 = null;
	/**
	 * Anchor points, null until a successful long press; creePoints sets all four together and the
	 * clear button nulls all four together.
	 */
	private GeoPoint P2 = null;
	private GeoPoint P3 = null;
	private GeoPoint P4 = null;
	/**
	 * Point currently being steered to; after recreation initMap compares it with P1 to P4 to
	 * restart the matching goto.
	 */
	private GeoPoint gotoGeoPoint = null;
	/**
	 * Boat position taken from GPS at the long press; centre of the four points and reference for
	 * their distance snippets.
	 */
	private GeoPoint bargeGeoPoint = null;
	
	// tableau des overlays texte
	private Overlay[] tabTextOverlay = new Overlay[4];
	
	// champs utilisés en cas d'application d'un bundle
	private int savZoom = -1;
	/**
	 * Map centre read back from the bundle; savZoom above keeps -1 only when no bundle was given.
	 */
	private GeoPoint centerGeoPoint = null;

	// Objets pour la carte osmap
	private MapView mapView = null;
	private ScaleBarOverlay scaleBarOverlay;
	
	// Route et points utilisés pour le cap et la distance
	private Polyline gotoRoute = null;  
	/**
	 * Holds two entries during a goto: index 0 the live position, index 1 the target. The refresh
	 * task overwrites index 0 only, so initGoto must have filled both first.
	 */
	private ArrayList<GeoPoint> gotoPoints;
	/**
	 * gotoMarker is the P marker being steered to, currentPositionMarker the arrow at the boat
	 * pointing to it, and bargeMarker the boat icon placed at the long press.
	 */
	private Marker gotoMarker;
	private Marker gotoMarkerP1;
	private Marker gotoMarkerP2;
	private Marker gotoMarkerP3;
	private Marker gotoMarkerP4;
	private Marker currentPositionMarker;
	private Marker bargeMarker;
	/**
	 * Follows the device location while no points exist; removed once points are placed.
	 */
	private MyLocationNewOverlay myLocationOverlay = null;
	
	private static final long DELAI_MAJ_GOTO = 1500; // en ms
	
	// etat d'affichage de la cartographie plein ecran ou non
	private boolean fullScreen = false;

	/**
	 * initMapHandler runs the delayed initMap and gotoHandler reposts updateGotoTimeTask;
	 * stopHandler cancels both and nulls them.
	 */
	private Handler initMapHandler = null;
	private Handler gotoHandler = null;
	private Runnable updateGotoTimeTask = null;

	/**
	 * Builds the refresh step for a goto: it moves index 0 of gotoPoints to the latest GPS
	 * position, re-rotates the arrow toward the target, rewrites distance and heading, then posts
	 * itself again after DELAI_MAJ_GOTO. Without a position it shows a toast and returns without
	 * reposting, so the loop ends until a button starts it again.
	 */
	private Runnable initGotoTimeTask()
	{
		return new Runnable() {
			@Override
			public void run() {
				currentLocation = MainActivity.getGeolocGPS(); 
				if(currentLocation == null) {
					Toast.makeText(AncrageActivity.this, "GPS not connected", Toast.LENGTH_LONG).show();
					
					return;
				}
				GeoPoint pcour = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());

				gotoPoints.set(0,pcour);
				
				gotoRoute.setPoints(gotoPoints);
			    currentPositionMarker.setPosition(pcour);
				currentPositionMarker.setIcon(orienterImage(R.drawable.direction_arrow_2,gotoPoints.get(0).bearingTo(gotoPoints.get(1))));			    
			    double dist = gotoPoints.get(0).distanceToAsDouble(gotoPoints.get(1));
			    // Distance in metres is shown at three scales: 12345 gives 12.3 km, 1234 gives
			    // 1.23 km and 850.4 gives 850 m.
			    if (dist >= 10000) {
			    	txtDistanceTo.setText(String.format("Target distance : %.1f km",dist/1000.0));
			    } else if (dist >= 1000) {
			    	txtDistanceTo.setText(String.format("Target distance : %.2f km",dist/1000.0));
			    } else {
			    	txtDistanceTo.setText(String.format("Target distance : %.0f m",dist));
			    }
			    // Bearing from the boat to the target in degrees, rounded to a whole number, so
			    // 123.6 shows as 124°.
			    txtCapTo.setText(String.format("Target cap : %d°",Math.round(gotoPoints.get(0).bearingTo(gotoPoints.get(1)))));
			    mapView.invalidate();
				// Reposts the same runnable reference, which is what stopHandler removes.
				gotoHandler.postDelayed(updateGotoTimeTask, DELAI_MAJ_GOTO);
			}
		};
	}

	/**
	 * Wraps initMap so onCreate can post it with a delay.
	 */
	private Runnable initMapTimeTask()
	{
		return new Runnable() {
			@Override
			public void run() {
				initMap();
			}
		};
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ancrage);
        
        // Sets the user agent osmdroid sends with its tile requests.
        Configuration.getInstance().setUserAgentValue("org.osmdroid.library");
        
        // Keeps the keyboard hidden when the screen opens, even though the three fields below are
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Each anchor button starts steering to its point; before any points exist the marker is
        // null and initGoto only shows a toast.
        Button btn1 =(Button) findViewById(R.id.btnAnchor1);        
        btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initGoto(P1,gotoMarkerP1);
			}
		});
        
        Button btn2 =(Button) findViewById(R.id.btnAnchor2);
        btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initGoto(P2,gotoMarkerP2);
			}
		});
        
        Button btn3 =(Button) findViewById(R.id.btnAnchor3);
        btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initGoto(P3,gotoMarkerP3);
			}
		});
        
        Button btn4 =(Button) findViewById(R.id.btnAnchor4);
        btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initGoto(P4,gotoMarkerP4);
			}
		});
        
        Button btnClear = (Button) findViewById(R.id.btnAnchorClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        // Clear acts only once a long press has set the boat position; it removes the
		        // boat, P markers, labels and goto overlays, cancels the refresh loop and goes
		        // back to following the device location.
		        if(bargeGeoPoint != null) {
		        	mapView.getOverlays().remove(bargeMarker);
					mapView.getOverlays().remove(gotoMarkerP4);
					mapView.getOverlays().remove(tabTextOverlay[3]);
					mapView.getOverlays().remove(gotoMarkerP3);
					mapView.getOverlays().remove(tabTextOverlay[2]);
					mapView.getOverlays().remove(gotoMarkerP2);
					mapView.getOverlays().remove(tabTextOverlay[1]);
					mapView.getOverlays().remove(gotoMarkerP1);
					mapView.getOverlays().remove(tabTextOverlay[0]);
					// Nulling P1 also keeps onDestroy from recording a mission entry.
					P1 = P2 = P3 = P4 = bargeGeoPoint = null;
	
					stopHandler();
					if (gotoMarker != null) {
						mapView.getOverlays().remove(gotoMarker);
					}
					if (currentPositionMarker != null) {
						mapView.getOverlays().remove(currentPositionMarker);
					}
					if (gotoRoute != null) {
						mapView.getOverlays().remove(gotoRoute);
					}
					gotoPoints = new ArrayList<GeoPoint>();
					
					mapView.invalidate();
				
					showMyLocation(true);
	
				}
			}
		});
        
        EditText edtProf = (EditText) findViewById(R.id.edtAnchorDepth);
        edtProf.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Accepts a decimal comma, so "2,5" parses as 2.5; empty or bad text gives a
					// depth of 0.
					pAncrage = Double.parseDouble(s.toString().replace(",", ".").trim());
				} catch (NumberFormatException e) {
					pAncrage = 0;
				}
			}
		});
        
        EditText edtFact = (EditText) findViewById(R.id.edtAnchorFactor);
        edtFact.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Empty or bad text gives a factor of 1.
					fAncrage = Double.parseDouble(s.toString().replace(",", ".").trim());
				} catch (NumberFormatException e) {
					fAncrage = 1;
				}
			}
		});
        
        EditText edtDist = (EditText) findViewById(R.id.edtAnchorDist);
        edtDist.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Empty or bad text gives 0, which lets creePoints fall back to depth times
					// factor.
					dAncrage = Double.parseDouble(s.toString().replace(",", ".").trim());
				} catch (NumberFormatException e) {
					dAncrage= 0;
				}
			}
		});
        
        txtDistanceTo = (TextView) findViewById(R.id.txtAnchorDistanceTo);
        txtCapTo = (TextView) findViewById(R.id.txtAnchorCapTo);
                
        // Restores values only; overlays are rebuilt by initMap once the map exists.
        if (savedInstanceState != null) {
			fullScreen = savedInstanceState.getBoolean(SAVE_FULL_SCREEN);
			savZoom = savedInstanceState.getInt(SAVE_ZOOM);
			centerGeoPoint = savedInstanceState.getParcelable(SAVE_CGP);			
			P1 = savedInstanceState.getParcelable(SAVE_P1);
			P2 = savedInstanceState.getParcelable(SAVE_P2);
			P3 = savedInstanceState.getParcelable(SAVE_P3);
			P4 = savedInstanceState.getParcelable(SAVE_P4);
			bargeGeoPoint = savedInstanceState.getParcelable(SAVE_BGP);
			gotoGeoPoint = savedInstanceState.getParcelable(SAVE_GTGP);
			dAncrageCalc = savedInstanceState.getDouble(SAVE_DANC);
			fromSavedInstanceState = (centerGeoPoint != null);
			Log.i(TAG,"savedInstanceState OK");
		}
        
        // The edit panel stays hidden when full screen was on before recreation.
        if (fullScreen) {
        	findViewById(R.id.layoutEditSample1).setVisibility(View.GONE);
        }
        
        initMapHandler = new Handler();
        // Map building is deferred by 50 ms instead of done here; until it runs, mapView is null,
        // which the lifecycle and save methods check.
        initMapHandler.postDelayed(initMapTimeTask(), 50);

	}
	
	/**
	 * Cancels the pending goto tick and any initMap that has not yet run, and nulls both handlers
	 * so a second call does nothing; initGoto calls it first so only one refresh loop posts at a
	 * time.
	 */
	private void stopHandler() {
		if (gotoHandler !=null) {
			gotoHandler.removeCallbacks(updateGotoTimeTask);
			gotoHandler = null;
		}
		if (initMapHandler != null) {
			initMapHandler.removeCallbacksAndMessages(null);
			initMapHandler =null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// mapView is null until initMap has run, so the osmdroid resume and pause calls are
		// skipped before then.
		if ( mapView != null ) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if ( mapView != null ) {
			mapView.onPause();
		}

	}

	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("GPS unavailable, do you activate it ?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				dialog.cancel();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				dialog.cancel();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	//********************************//		
	//* Fonctions associées à OSMap *//	
	//*******************************//

	private void initMapTile(Context context) {
		// Uses the MAPNIK tile source and allows tiles to be downloaded over the network.
		mapView = new MapView(context);
		mapView.setTileSource(TileSourceFactory.MAPNIK);	
		mapView.setUseDataConnection(true);	

	}

	@SuppressWarnings("deprecation")
	private void initMap() {
		Log.i(TAG,"initMap");
		
		initMapTile(this);

		frmMapview = (RelativeLayout) findViewById(R.id.frmAnchorOSMapContainer);
		// The map is added to the container first, and the zoom and full-screen buttons are then
		// stacked over it as child views.
		frmMapview.addView(mapView);

		MapEventsOverlay mapEventsOverlay= new MapEventsOverlay(this,this);
		// Inserted at index 0 so it lies below every overlay added later; long presses reach
		// longPressHelper through it.
		mapView.getOverlays().add(0,mapEventsOverlay);

		// The x offset centres the bar: on a 1080 px wide screen with an xdpi of 420 it is 540 -
		// 210 = 330 px, with 10 px from the top.
		scaleBarOverlay = new ScaleBarOverlay(mapView);
		scaleBarOverlay.setCentred(true);
		// play around with these values to get the location on screen in the right place for your application
		scaleBarOverlay.setScaleBarOffset((int) (getResources().getDisplayMetrics().widthPixels / 2 - getResources().getDisplayMetrics().xdpi / 2), 10);
		mapView.getOverlays().add(scaleBarOverlay);

		// Zoom comes from the two image buttons below and from pinch gestures rather than the
		// built-in controls.
		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);
		
		//Zoom in button
		ImageView ivZoomIn = new ImageView(this);	
		ivZoomIn.setImageResource(org.osmdroid.library.R.drawable.zoom_in);
		RelativeLayout.LayoutParams zoominParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		zoominParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
		zoominParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		frmMapview.addView(ivZoomIn, zoominParams);
		ivZoomIn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.getController().zoomIn();
				Toast.makeText(AncrageActivity.this, "Zoom level "+ mapView.getZoomLevel(), Toast.LENGTH_SHORT).show();
			}
		});
		
		//Zoom out button
		ImageView ivZoomOut = new ImageView(this);	
		ivZoomOut.setImageResource(org.osmdroid.library.R.drawable.zoom_out);
		RelativeLayout.LayoutParams zoomoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		zoomoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		zoomoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		frmMapview.addView(ivZoomOut, zoomoutParams);
		ivZoomOut.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.getController().zoomOut();
				Toast.makeText(AncrageActivity.this, "Zoom level "+ mapView.getZoomLevel(), Toast.LENGTH_SHORT).show();
			}
		});
		
		//fullscreen button
		final ImageView ivFullScreen = new ImageView(this);			
		// The icon follows the restored fullScreen state, and the click handler swaps it on each
		// toggle.
		if (fullScreen) {
			ivFullScreen.setImageResource(R.drawable.red_map_2);
		} else {
			ivFullScreen.setImageResource(R.drawable.aug_map_2);
		}
		RelativeLayout.LayoutParams fullscreenParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fullscreenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
		fullscreenParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		frmMapview.addView(ivFullScreen, fullscreenParams);
		ivFullScreen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggling only shows or hides the edit panel; the map container keeps its views.
				fullScreen = !fullScreen;
				if(fullScreen) {
					findViewById(R.id.layoutEditSample1).setVisibility(View.GONE);
					ivFullScreen.setImageResource(R.drawable.red_map_2);
				} else {
					findViewById(R.id.layoutEditSample1).setVisibility(View.VISIBLE);
					ivFullScreen.setImageResource(R.drawable.aug_map_2);
				}				
			}
		});

		// centrer la map ecran sinon sur la position GPS avec le niveau de zoom donne
		GeoPoint currentPoint = new GeoPoint(45.70, 5.957779);
		
		//recuperation de la position courante du GPS
		currentLocation = MainActivity.getGeolocGPS();
		// Without a GPS position, the fixed fallback coordinates above stay as the centre.
		if(currentLocation != null) {
			currentPoint = new GeoPoint(currentLocation.getLatitude(),currentLocation.getLongitude());			 
		}

		if (fromSavedInstanceState) {
			IMapController mapController = mapView.getController();
			mapController.setZoom(savZoom);
			mapController.setCenter(new GeoPoint(centerGeoPoint));

			// Markers are rebuilt only if points existed. A long press that placed no points still
			// sets bargeGeoPoint, so P1 is tested; with P1 set, bargeGeoPoint is set too, which
			// creeSampleMarker needs for its distance snippet.
			if(P1 != null) {
				bargeMarker = creeCurrentMarker(bargeGeoPoint, getResources().getDrawable(R.drawable.barge_2));

				mapView.getOverlays().add(bargeMarker);

				// Markers are rebuilt from the restored coordinates without recomputing them; only
				// the P4 call redraws the map.
				gotoMarkerP1 = creeSampleMarker(1,"P1", P1, false);
				gotoMarkerP2 = creeSampleMarker(2,"P2", P2, false);
				gotoMarkerP3 = creeSampleMarker(3,"P3", P3, false);
				gotoMarkerP4 = creeSampleMarker(4,"P4", P4, true);

				// gotoGeoPoint holds one of the restored points, so equals finds which goto to
				// resume; if nothing matches, no goto is resumed.
				if(gotoGeoPoint!= null) {
					if(gotoGeoPoint.equals(P1)) {
						initGoto(P1,gotoMarkerP1);
					} else
						if(gotoGeoPoint.equals(P2)) {
							initGoto(P2,gotoMarkerP2);
						} else
							if(gotoGeoPoint.equals(P3)) {
								initGoto(P3,gotoMarkerP3);
							} else
								if(gotoGeoPoint.equals(P4)) {
									initGoto(P4,gotoMarkerP4);								
								}
				}
			} else {
				showMyLocation(true);

			}
		} else {
			// On a fresh start the map is shown at zoom 17 around the GPS position or the fallback
			// point.
			IMapController mapController = mapView.getController();
			mapController.setZoom(17);
			mapController.setCenter(currentPoint);
			
			showMyLocation(true);
		}
	}

	/**
	 * Shows or hides the device-location overlay, drawn with the boat icon. Each true call adds a
	 * new overlay and keeps only the latest one in myLocationOverlay, which a false call removes.
	 */
	private void showMyLocation(boolean show) {
		if(show) {
			//Position courante sur la map
			myLocationOverlay = new MyLocationNewOverlay(mapView);
			myLocationOverlay.enableMyLocation();
			
			Bitmap icon = BitmapFactory.decodeResource(getResources(),
					R.drawable.barge_2);
					
			myLocationOverlay.setDirectionArrow(icon, icon);
			myLocationOverlay.setPersonHotspot(17, 17);

			mapView.getOverlays().add(myLocationOverlay);			
		} else if (myLocationOverlay != null) {
			mapView.getOverlays().remove(myLocationOverlay);
			myLocationOverlay = null;
		}
		
	}

	// Initialise la position de GOTO
	private void initGoto(GeoPoint P, Marker marker) {
		// recuperation de la position courante du GPS
		currentLocation = MainActivity.getGeolocGPS();
		// Needs both a GPS position and a marker; the marker is null for a point that was never
		// placed, which leads to the toast below.
		if(currentLocation != null && marker != null) {
			stopHandler(); // Used to reset handlers

			//supprime les elements existants
			if (gotoMarker != null) {
				mapView.getOverlays().remove(gotoMarker);
			}
			if (currentPositionMarker != null) {
				mapView.getOverlays().remove(currentPositionMarker);
			}
			if (gotoRoute != null) {
				mapView.getOverlays().remove(gotoRoute);
			}

			// Rebuilds the two-entry list the refresh task expects: index 0 the current position,
			// index 1 the target marker position.
			gotoPoints = new ArrayList<GeoPoint>();
			gotoGeoPoint = P;
			gotoMarker = marker;

			GeoPoint pcour = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
			gotoPoints.add(0,pcour);
			gotoPoints.add(1,gotoMarker.getPosition());

			// Semi-transparent red geodesic line, 5 px wide, with alpha 175 out of 255.
			gotoRoute = creeRoute(gotoPoints,5f,Color.argb(175, 255, 0, 0));
			// Arrow at the current position, rotated to the bearing toward the target.
			currentPositionMarker = creeCurrentMarker(pcour,gotoMarker.getPosition());

			mapView.getOverlays().add(gotoMarker);
			mapView.getOverlays().add(currentPositionMarker);
			mapView.getOverlays().add(gotoRoute);

			// initialise et lance la tache de refresh delai s
			updateGotoTimeTask = initGotoTimeTask();
			gotoHandler = new Handler();
			
			gotoHandler.removeCallbacks(updateGotoTimeTask); // Make sure no duplicate threads
			
			// The first update runs right away and then reposts itself every DELAI_MAJ_GOTO ms.
			gotoHandler.post(updateGotoTimeTask);
			
			mapView.invalidate();
		} else {
			Toast.makeText(AncrageActivity.this,"Points not defined",Toast.LENGTH_LONG).show();
		}
	}

	private Polyline creeRoute(ArrayList<GeoPoint> points, float w, int color) {
		// Builds a geodesic polyline from the given points; the refresh task later pushes the
		// updated list again with setPoints.
		Polyline gtr = new Polyline(mapView);  

		gtr.setWidth(w);
		gtr.setColor(color);
		gtr.setGeodesic(true);
		gtr.setPoints(points);

		return gtr;
	}
		
	private Overlay creeTextOverlay(String nom, GeoPoint p) {
		// Label drawn at p showing the point's name.
		return new TextOverlay(this,p,nom);
	}

	// cree le marker d'un point avec sa distance au bateau en snippet
	private Marker creeSampleMarker(int idx, String nom, GeoPoint p, boolean invalidate) {		
		// Builds the marker for point idx (1 to 4) and its label, storing the label at
		// tabTextOverlay[idx-1] so clear and long press can remove it. Both are added to the map
		// here and the caller keeps the returned marker. The snippet measures the distance to
		// bargeGeoPoint in metres, so the boat position must be set first.
		Marker mkech = new Marker(mapView);  
		mkech.setPosition(p);
		mkech.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		mkech.setIcon(getResources().getDrawable(R.drawable.completvertnord));
		mkech.setTitle(nom);
		mkech.setSnippet("Distance from boat : "+p.distanceToAsDouble(bargeGeoPoint)+" m");
		mkech.setSubDescription("");
		
		tabTextOverlay[idx-1] = creeTextOverlay(nom,p);
		
		mapView.getOverlays().add(tabTextOverlay[idx-1]);
		mapView.getOverlays().add(mkech);
		// Callers building all four points pass true only for the last one, so the map redraws
		// once.
		if(invalidate) {
			mapView.invalidate();
		}		

		return mkech;
	}

	// appui long sur la carte pour positionner les points d'ancrage
	@Override
	public boolean longPressHelper(GeoPoint p) {
		// Any earlier layout is removed first: the P markers, labels, goto overlays and the
		// refresh loop. The old boat marker stays until new points succeed.
		if(bargeGeoPoint != null) {
			mapView.getOverlays().remove(gotoMarkerP4);
			mapView.getOverlays().remove(tabTextOverlay[3]);
			mapView.getOverlays().remove(gotoMarkerP3);
			mapView.getOverlays().remove(tabTextOverlay[2]);
			mapView.getOverlays().remove(gotoMarkerP2);
			mapView.getOverlays().remove(tabTextOverlay[1]);
			mapView.getOverlays().remove(gotoMarkerP1);
			mapView.getOverlays().remove(tabTextOverlay[0]);
			
			stopHandler();
			if (gotoMarker != null) {
				mapView.getOverlays().remove(gotoMarker);
			}
			if (currentPositionMarker != null) {
				mapView.getOverlays().remove(currentPositionMarker);
			}
			if (gotoRoute!= null) {
				mapView.getOverlays().remove(gotoRoute);
			}
			gotoPoints = new ArrayList<GeoPoint>();

			mapView.invalidate();
		}

		// The boat position is the GPS position at the moment of the press, not the pressed point;
		// the pressed point only gives the direction of P1.
		GeoLoc pbarge = MainActivity.getGeolocGPS(); 
		if(pbarge != null) {			
			bargeGeoPoint = new GeoPoint(pbarge.getLatitude(),pbarge.getLongitude());

			if (creePoints(p)){
				// The old boat marker is removed before the new one is added, so only one stays on
				// the map.
				mapView.getOverlays().remove(bargeMarker);
				bargeMarker = creeCurrentMarker(bargeGeoPoint, getResources().getDrawable(R.drawable.barge_2));

				mapView.getOverlays().add(bargeMarker);
				
				// Recadre la carte avec le niveau de zoom adequat
				double[] zoomXY = GotoOSMapActivity.zoomToArea(P1, P3, frmMapview.getMeasuredHeight(),frmMapview.getMeasuredWidth());
				// zoomToArea receives P1 and P3, which lie opposite each other, and the measured
				// size of the map container; its result is used as zoom at index 0, longitude at
				// index 1 and latitude at index 2.
				IMapController mapController = mapView.getController();
				mapController.setZoom((int)zoomXY[0]);
				mapController.setCenter(new  GeoPoint(zoomXY[2],zoomXY[1]));
				
				// Hides the device-location overlay once points exist; the boat marker shows the
				// position instead.
				showMyLocation(false);
			} else {
				Toast.makeText(AncrageActivity.this,"Incorrect parameters : Depth, factor or distance",Toast.LENGTH_LONG).show();
			}


		} else {
			Toast.makeText(AncrageActivity.this,"GPS not connected",Toast.LENGTH_LONG).show();
		}

		// Returning true consumes the long press whether or not points were placed.
		return true;
	}

	/**
	 * Computes the radius and the four points around bargeGeoPoint, then creates their markers; it
	 * returns false, leaving P1 to P4 untouched, when the radius is 1 m or less.
	 */
	private boolean creePoints(GeoPoint p) {
		// Bearing in degrees from the boat to the pressed point; P1 lies in this direction.
		double cap = bargeGeoPoint.bearingTo(p); // cap du bateau vers le point p
		
		// A typed distance in metres takes priority and is converted to kilometres, so 30 m gives
		// 0.03.
		dAncrageCalc = dAncrage/1000.0;
		
		// validation des parametres de longueur
		if(dAncrage <= 0 && pAncrage > 0 && fAncrage> 0) {
			// calc distance = facteur * profondeur
			dAncrageCalc = pAncrage*Math.abs(fAncrage)/1000;				
		}
		
		// Depth times factor is used only when no distance was typed: depth 5 with factor 5 gives
		// 25 m, a radius of 0.025 km. A radius of 0.001 km, that is 1 m, or less is rejected.
		if (dAncrageCalc <= 0.001) { // verification des valeurs
			return false;
		}
		
		// conversion metres -> latitude/longitude
		double facteurConvLatitude = bargeGeoPoint.distanceToAsDouble(new GeoPoint(bargeGeoPoint.getLatitude()+0.1, bargeGeoPoint.getLongitude()))/100;
		// Each factor is the number of metres spanned by 0.1 degree divided by 100, which equals
		// kilometres per degree: about 111.2 for latitude, and at latitude 45.7 about 111.2 × cos
		// 45.7 ≈ 77.7 for longitude. Dividing the radius by these factors turns kilometres into
		// degree offsets.
		double facteurConvLongitude = bargeGeoPoint.distanceToAsDouble(new GeoPoint(bargeGeoPoint.getLatitude(), bargeGeoPoint.getLongitude()+0.1))/100;
		
		double alpha;
		
		//Point P1
		alpha =cap;
		// Offsets follow a compass bearing, with cos for north and sin for east. With radius 0.025
		// km and bearing 0, latitude rises by 0.025 / 111.2 ≈ 0.000225 degree and longitude is
		// unchanged.
		P1 = new GeoPoint( bargeGeoPoint.getLatitude() +dAncrageCalc/facteurConvLatitude*Math.cos((alpha*Math.PI)/180.0),bargeGeoPoint.getLongitude()+dAncrageCalc/facteurConvLongitude*Math.sin((alpha*Math.PI)/180.0));
		//Point P2
		alpha =(cap-90)%360;
		// P2 is a quarter turn left of P1, P3 is opposite and P4 is a quarter turn right. Java's %
		// keeps the sign, so cap 30 gives -60 for P2, which cos and sin treat the same as 300.
		P2 = new GeoPoint( bargeGeoPoint.getLatitude() +dAncrageCalc/facteurConvLatitude*Math.cos((alpha*Math.PI)/180.0),bargeGeoPoint.getLongitude()+dAncrageCalc/facteurConvLongitude*Math.sin((alpha*Math.PI)/180.0));
		//Point P3
		alpha =(cap-180)%360;
		P3 = new GeoPoint( bargeGeoPoint.getLatitude() +dAncrageCalc/facteurConvLatitude*Math.cos((alpha*Math.PI)/180.0),bargeGeoPoint.getLongitude()+dAncrageCalc/facteurConvLongitude*Math.sin((alpha*Math.PI)/180.0));
		//Point P4
		alpha =(cap-270)%360.0;
		P4 = new GeoPoint( bargeGeoPoint.getLatitude() +dAncrageCalc/facteurConvLatitude*Math.cos((alpha*Math.PI)/180.0),bargeGeoPoint.getLongitude()+dAncrageCalc/facteurConvLongitude*Math.sin((alpha*Math.PI)/180.0));
		
		//Creation des markers
		gotoMarkerP1 = creeSampleMarker(1,"P1", P1, false);
		gotoMarkerP2 = creeSampleMarker(2,"P2", P2, false);
		gotoMarkerP3 = creeSampleMarker(3,"P3", P3, false);
		gotoMarkerP4 = creeSampleMarker(4,"P4", P4, true);
		
		return true;
	}

	/**
	 * Single taps are consumed and ignored.
	 */
	@Override
	public boolean singleTapConfirmedHelper(GeoPoint p) {
		return true;
	}
	
	//Permet d'orienter une image avec l'angle donne
	public  BitmapDrawable orienterImage(int draw,double angle) {
        
        // Recuperation de l'image
        Bitmap bmpOriginal = BitmapFactory.decodeResource(this.getResources(), draw);
        
        // Creation de l'image de destination
        Bitmap bmpResult = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        
        // Canvas dans lequel la rotation sera effectuee
        Canvas tmpCanvas = new Canvas(bmpResult);
        // Rotates the canvas about the bitmap centre before drawing, so the image turns by angle
        // degrees clockwise inside a bitmap of the same size; corners that rotate outside it are
        // cut off.
        tmpCanvas.rotate((float)angle, bmpOriginal.getWidth() / 2, bmpOriginal.getHeight() / 2);
        tmpCanvas.drawBitmap(bmpOriginal, 0f, 0f, null);

        return new BitmapDrawable(this.getResources(),bmpResult); 
	}
	
	// Cree le Marqueur associe a la position courante
	private Marker creeCurrentMarker(GeoPoint pcour, GeoPoint pfin) {

		// Centre-anchored marker at pcour whose arrow is rotated to the bearing from pcour to
		// pfin.
		Marker cm = new Marker(mapView);
		cm.setPosition(pcour);
		cm.setAnchor(Marker.ANCHOR_CENTER,Marker.ANCHOR_CENTER);
		cm.setIcon(orienterImage(R.drawable.direction_arrow_2,pcour.bearingTo(pfin)));
		cm.setTitle("Current Position");

		return cm;
	}
	
	// Utilisee pour le bateau positionne par un clic long
	// idem creeCurrentMarker sauf avec l'icone decodee sur le draw
	private Marker creeCurrentMarker(GeoPoint pcour, Drawable icon) {

		// Passing pcour twice gives a bearing from a point to itself, but the arrow icon is
		// replaced by the given drawable anyway.
		Marker cm = creeCurrentMarker(pcour,pcour); 
		cm.setIcon(icon);

		return cm;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG,"onSaveInstanceState");
		savedInstanceState.putBoolean(SAVE_FULL_SCREEN, fullScreen);
		// Before initMap has run, the zoom and center restored into this instance are saved again.
		if (mapView != null) {
			savedInstanceState.putInt(SAVE_ZOOM, mapView.getZoomLevel());
			savedInstanceState.putParcelable(SAVE_CGP, new GeoPoint(mapView.getMapCenter().getLatitude(),mapView.getMapCenter().getLongitude()));
		} else if (centerGeoPoint != null) {
			savedInstanceState.putInt(SAVE_ZOOM, savZoom);
			savedInstanceState.putParcelable(SAVE_CGP, centerGeoPoint);
		}
		// Unset points are written as null, so a restore after no long press reads them back as
		// null.
		savedInstanceState.putParcelable(SAVE_BGP, bargeGeoPoint);
		savedInstanceState.putParcelable(SAVE_GTGP, gotoGeoPoint);
		savedInstanceState.putParcelable(SAVE_P1, P1);
		savedInstanceState.putParcelable(SAVE_P2, P2);
		savedInstanceState.putParcelable(SAVE_P3, P3);
		savedInstanceState.putParcelable(SAVE_P4, P4);		
		savedInstanceState.putDouble(SAVE_DANC, dAncrageCalc);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy !");
		// Stops the refresh loop and any pending initMap so neither runs against a destroyed
		// activity.
		stopHandler();
		
		// Every destroy while points are set appends one entry, with the radius stored in
		// kilometres. A rotation is left out: the new instance restores the points and appends them.
		if(P1 != null && !isChangingConfigurations()) {
			MainActivity.missionCour.getlAncrage().add(new Ancrage(new Calendrier(), P1, P2, P3, P4, dAncrageCalc));
		}
		
		super.onDestroy();
	}
}
