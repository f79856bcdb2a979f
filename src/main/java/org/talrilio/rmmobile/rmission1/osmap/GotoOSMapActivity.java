package org.talrilio.rmmobile.rmission1.osmap;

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
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * Shows a target point from the intent extras, the current GPS position, and a line between them
 * on an osmdroid map. Distance and bearing refresh every DELAI_MAJ_GOTO ms.
 */
public class GotoOSMapActivity extends Activity implements MapEventsReceiver {

	public static final String ARG_NOM_SITE = "ARG_NOM_SITE";
	public static final String ARG_NOM_RC = "ARG_NOM_RC";
	public static final String ARG_TYPE = "ARG_TYPE";
	public static final String ARG_LAT_RC = "ARG_LAT_RC";
	public static final String ARG_LON_RC = "ARG_LON_RC";
	public static final String ARG_CODE_SITE = "ARG_CODE_SITE";
	private static final String TAG = "GotoOSMapActivity";

	/** Carte OSMdroid */
	private MapView mapView = null;

	/** Position courante du dispositif GPS */
	protected GeoLoc currentLocation;

	/** Points GoTo (Géoloc courante et localisation r&c) */
	private ArrayList<GeoPoint> gotoPoints = new ArrayList<GeoPoint>();

	/** Marqueur du point GoTo (r&c) */
	private Marker gotoMarker;

	/** Marqueur du point courant */
	private Marker currentPositionMarker;

	/** Ligne du point courant vers le point GoTo (r&c) */
	private Polyline gotoRoute;

	/** Barre d'échelle de la carte */
	private ScaleBarOverlay scaleBarOverlay;

	/**
	 * Refresh period of the goto loop, in milliseconds.
	 */
	private static final long DELAI_MAJ_GOTO = 1500;

	private static final String SAVE_ZOOM = "SAVE_ZOOM";
	private static final String SAVE_CENTER_LAT = "SAVE_CENTER_LAT";
	private static final String SAVE_CENTER_LON = "SAVE_CENTER_LON";
	private static final String SAVE_FULL_SCREEN = "SAVE_FULL_SCREEN";

	/** Distance et Cap courant par rapport au TO ! */
	private TextView txtDistanceTo, txtCapTo;

	/** Pour mémoire avant pause puis reprise */
	private int savZoom = -1;
	/**
	 * savZoom stays -1 when there is no saved state; initMap restores zoom and centre only when
	 * savZoom > 0.
	 */
	private double savCenterLat = 0.0, savCenterLon = 0.0;
	private boolean fullScreen = false;

	private Handler gotoHandler = null;
	private Runnable updateMajGotoTimeTask = null;
	private Handler loadMapHandler = null;

	/**
	 * Mise à jour des portions variables de la carte.
	 * 
	 * @return La tâche à exécuter
	 */
	private Runnable initMajGotoTimeTask() {
		// Each run uses slot 0 (current position) and slot 1 (target) of gotoPoints, both added in
		// initMap. With no GPS fix, it shows a toast and does not re-post itself, so the refresh
		// loop ends.
		return new Runnable() {
			public void run() {

				currentLocation = MainActivity.getGeolocGPS();
				if (currentLocation == null) {
					Log.i(TAG, "initMajGotoTimeTask : currentLocation == null");
					Toast.makeText(GotoOSMapActivity.this, "GPS not connected",
							Toast.LENGTH_LONG).show();
				} else {
					GeoPoint pcour = new GeoPoint(
							currentLocation.getLatitude(),
							currentLocation.getLongitude());
					// Only slot 0 is replaced; the target in slot 1 never moves.
					gotoPoints.set(0, pcour);
					// The line is given the list again so it follows the new position.
					gotoRoute.setPoints(gotoPoints);
					currentPositionMarker.setPosition(pcour);
					currentPositionMarker.setIcon(orienterImage(
							R.drawable.direction_arrow_2,
							gotoPoints.get(0).bearingTo(gotoPoints.get(1))));
					// Distance et cap du point courant vers le point GoTo.
					float dist = (float) gotoPoints.get(0).distanceToAsDouble(
							gotoPoints.get(1));
					// Examples: 12345 m shows "12.3 km", 2345 m shows "2.35 km", and 850 m shows
					// "850 m".
					if (dist >= 10000) {
						txtDistanceTo.setText(String.format("%.1f km",
								dist / 1000));
					} else if (dist >= 1000) {
						txtDistanceTo.setText(String.format("%.2f km",
								dist / 1000));
					} else {
						txtDistanceTo.setText(String.format("%.0f m", dist));
					}
					// Bearing from north in whole degrees, e.g. 87.6 shows "88°".
					txtCapTo.setText(String.format("%d\u00b0", Math
							.round(gotoPoints.get(0).bearingTo(
									gotoPoints.get(1)))));

					mapView.invalidate();
					// Re-posting itself makes the task periodic; stopHandler removes the pending
					// post.
					gotoHandler.postDelayed(updateMajGotoTimeTask, DELAI_MAJ_GOTO);
				}
			}
		};
	}

	/**
	 * Initialise la carte et ses composants par défaut.
	 * 
	 * @return La tâche à exécuter
	 */
	private Runnable loadMapTimeTask(final Double lat, final double lon,
			final String nom, final String sitegeo) {

		// Captures the intent values so initMap can run later from the handler.
		return new Runnable() {

			public void run() {
				GotoOSMapActivity.this.initMap(lat, lon, nom, sitegeo);
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// Initialise
		org.osmdroid.config.Configuration.getInstance().setUserAgentValue(
				"org.osmdroid.library");

		// Both layouts must define the same view ids, because everything below looks them up by
		// id.
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.activity_goto_osmap);
		} else {
			setContentView(R.layout.activity_goto_osmap_portrait);
		}

		if (savedInstanceState != null) {
			Log.i(TAG, "savedInstanceState, zoom = "
					+ savedInstanceState.getInt(SAVE_ZOOM));
			savZoom = savedInstanceState.getInt(SAVE_ZOOM);
			savCenterLat = savedInstanceState.getDouble(SAVE_CENTER_LAT);
			savCenterLon = savedInstanceState.getDouble(SAVE_CENTER_LON);
			fullScreen = savedInstanceState.getBoolean(SAVE_FULL_SCREEN);
		} else {
			Log.i(TAG, "savedInstanceState NULL");
		}
		// Récupere les informations passées en paramètre (intent Activity)
		double lat = 0.0, lon = 0.0;
		// Defaults used when no extras are passed: the target falls back to 0.0, 0.0.
		String nom = "unknown", sitegeo = "unknown";
		Bundle b = getIntent().getExtras();
		if (b != null) {
			sitegeo = b.getString(ARG_NOM_SITE);
			((TextView) findViewById(R.id.txtGotoOSMapSite)).setText(sitegeo);
			nom = b.getString(ARG_NOM_RC);
			((TextView) findViewById(R.id.txtGotoOSMapName)).setText(nom);
			String type = b.getString(ARG_TYPE);
			((TextView) findViewById(R.id.txtGotoOSMapTitle)).setText("Go to "
					+ type);
			lat = b.getDouble(ARG_LAT_RC);
			((TextView) findViewById(R.id.txtGotoOSMapLat)).setText(String
					.format("%.5f", lat));
			lon = b.getDouble(ARG_LON_RC);
			((TextView) findViewById(R.id.txtGotoOSMapLon)).setText(String
					.format("%.5f", lon));
		}

		// The refresh task writes to these two views, and they are looked up only here.
		txtDistanceTo = (TextView) findViewById(R.id.txtGotoOSMapDistanceTo);
		txtCapTo = (TextView) findViewById(R.id.txtGotoOSMapCapTo);
		// A restored full-screen state hides the info panel before the map is built.
		if (fullScreen) {
			findViewById(R.id.layoutGotoOSMapInfo).setVisibility(View.GONE);
		}

		// Init la carte en différé
		loadMapHandler = new Handler();
		// The map is built 50 ms later on the main thread; until then mapView is null.
		loadMapHandler.postDelayed(loadMapTimeTask(lat, lon, nom, sitegeo), 50);

	}

	@Override
	public void onResume() {
		super.onResume();
		// mapView may still be null if this runs before the delayed initMap.
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	/**
	 * Stop l'exécution des handlers associés (boutons graphiques, reconst. de
	 * la carte, etc) La destruction effective des objets est réalisé via la
	 * methode garbage collector (GC).
	 */
	private void stopHandler() {
		// Stop handler de rafraichissement ...
		if (gotoHandler != null) {
			// Removes a pending refresh so the loop stops with the activity.
			gotoHandler.removeCallbacks(updateMajGotoTimeTask);
			gotoHandler = null;
		}
		if (loadMapHandler != null) {
			loadMapHandler.removeCallbacksAndMessages(null);
			loadMapHandler = null;
		}
	}

	/**
	 * GPS not activate, do you want to activate ? Yes / No
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("GPS unavailable, do you activate it ?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							@SuppressWarnings("unused") final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Initialise la source de dalles de la carte (MAPNIK, OpenStreetMap).
	 * 
	 * @param context
	 *            Contexte de l'application
	 */
	private void initMapTile(final Context context) {
		// The map view is created in code and added to frmGotoOSMapContainer by initMap.
		mapView = new MapView(context);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		mapView.setUseDataConnection(true);
	}

	/**
	 * Initialise la carte et ses composants par défaut.
	 */
	private void initMap(final Double lat, final double lon, final String nom,
			final String sitegeo) {
		Log.i(TAG, "initMap");
		initMapTile(GotoOSMapActivity.this);
		// Conteneur de l'ensemble des boutons graphiques et de la carte
		final RelativeLayout frmMapview = (RelativeLayout) findViewById(R.id.frmGotoOSMapContainer);
		// Ajoute la carte au conteneur
		frmMapview.addView(mapView);

		// OVERLAYS
		final MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this,
				this);
		// Index 0 puts the events overlay first, beneath the markers and line added later.
		mapView.getOverlays().add(0, mapEventsOverlay);

		// Barre d'échelle centrée en largeur
		scaleBarOverlay = new ScaleBarOverlay(mapView);
		scaleBarOverlay.setCentred(true);
		// x = half the screen width minus half an inch in pixels, e.g. 1080 px wide at 420 xdpi
		// gives 540 - 210 = 330; y is 10 px.
		scaleBarOverlay.setScaleBarOffset((int) ((getResources()
				.getDisplayMetrics().widthPixels)
				/ 2 - getResources().getDisplayMetrics().xdpi / 2.0f), 10);
		mapView.getOverlays().add(this.scaleBarOverlay);

		// BOUTONS ZOOM
		mapView.setBuiltInZoomControls(false);
		// Pinch zoom replaces the built-in controls; the two image buttons below handle tap zoom.
		mapView.setMultiTouchControls(true);

		// Bouton ZOOM+
		final ImageView ivZoomIn = new ImageView(this);
		ivZoomIn.setImageResource(org.osmdroid.library.R.drawable.zoom_in); // <-
																			// Image
																			// coté
																			// dalvik
		final RelativeLayout.LayoutParams zoominParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		zoominParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		zoominParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		frmMapview.addView(ivZoomIn, zoominParams);
		ivZoomIn.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				mapView.getController().zoomIn();
			}
		});
		// Bouton ZOOM-
		final ImageView ivZoomOut = new ImageView(this);
		ivZoomOut.setImageResource(org.osmdroid.library.R.drawable.zoom_out); // <-
																				// Image
																				// coté
																				// dalvik
		final RelativeLayout.LayoutParams zoomoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		zoomoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		zoomoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		frmMapview.addView(ivZoomOut, zoomoutParams);
		ivZoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				mapView.getController().zoomOut();
			}
		});

		// Bouton FullScreen
		final ImageView ivFullScreen = new ImageView(this);
		// The icon reflects the current full-screen state, which may have been restored.
		if (fullScreen)
			ivFullScreen.setImageResource(R.drawable.red_map_2); // <- Image
																	// coté dalvik
		else
			ivFullScreen.setImageResource(R.drawable.aug_map_2); // <- Image
																	// coté dalvik
		final RelativeLayout.LayoutParams fullscreenParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		fullscreenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		fullscreenParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		frmMapview.addView(ivFullScreen, fullscreenParams);
		ivFullScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// This toggles the info panel; the state is saved in onSaveInstanceState.
				fullScreen = !fullScreen;
				if (fullScreen) {
					findViewById(R.id.layoutGotoOSMapInfo).setVisibility(
							View.GONE);
					ivFullScreen.setImageResource(R.drawable.red_map_2); // <-
																			// Image
																			// coté
																			// dalvik
				} else {
					findViewById(R.id.layoutGotoOSMapInfo).setVisibility(
							View.VISIBLE);
					ivFullScreen.setImageResource(R.drawable.aug_map_2); // <-
																			// Image
																			// coté
																			// dalvik
				}
			}
		});

		// Markers and the line are built only when a GPS fix exists now; otherwise gotoPoints
		// stays empty.
		currentLocation = MainActivity.getGeolocGPS();
		if (currentLocation != null) {
			gotoMarker = creeGotoMarker(lat, lon, nom, sitegeo);
			GeoPoint pcour = new GeoPoint(currentLocation.getLatitude(),
					currentLocation.getLongitude());
			// Order matters: slot 0 is the current position and slot 1 the target, as the refresh
			// task expects.
			gotoPoints.add(0, pcour);
			gotoPoints.add(1, gotoMarker.getPosition());
			gotoRoute = creeRoute(gotoPoints, 5f, Color.argb(175, 255, 0, 0));
			currentPositionMarker = creeCurrentMarker(pcour,
					gotoMarker.getPosition());

			mapView.getOverlays().add(gotoMarker);
			mapView.getOverlays().add(currentPositionMarker);
			mapView.getOverlays().add(gotoRoute);
		}

		// Centre la carte
		if (savZoom > 0) { // Si zoom défini (ex: réaffichage après avoir vu le
							// menu ancré)
			final IMapController mapController = mapView.getController();
			// A saved zoom and centre take precedence over fitting the two points.
			mapController.setZoom(savZoom);
			mapController.setCenter(new GeoPoint(savCenterLat, savCenterLon));
		} else if (currentLocation != null) {
			// Code pour éviter un bug : fisrt run hight is 0 !
			final ViewTreeObserver viewTreeObserver = frmMapview
					.getViewTreeObserver();
			// This waits for layout, because before it the measured height is 0 and zoomToArea
			// would yield Integer.MIN_VALUE as the zoom.
			if (viewTreeObserver.isAlive()) {
				viewTreeObserver
						.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								double[] zoomXY = zoomToArea(gotoPoints.get(0), // Source
										gotoPoints.get(1), // Dest
										frmMapview.getMeasuredHeight(),
										frmMapview.getMeasuredWidth());
								final IMapController mapController = mapView
										.getController();
								// zoomToArea returns {zoom, lon, lat}, so the centre indices are
								// swapped here for GeoPoint(lat, lon).
								mapController.setZoom((int) zoomXY[0]); // Zoom
								mapController.setCenter(new GeoPoint(zoomXY[2],
										zoomXY[1])); // Centre
								// remove Layout Listener
								frmMapview
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
						});

			}
		}

		updateMajGotoTimeTask = initMajGotoTimeTask();
		gotoHandler = new Handler();
		gotoHandler.removeCallbacks(updateMajGotoTimeTask);
		// Starts the refresh loop right away; later runs follow every DELAI_MAJ_GOTO ms.
		gotoHandler.post(updateMajGotoTimeTask);
	}

	@Override
	public boolean singleTapConfirmedHelper(final GeoPoint p) {
		return true;
	}

	@Override
	public boolean longPressHelper(final GeoPoint p) {
		return true;
	}

	/**
	 * Calcule le zoom et le centre permettant d'afficher les deux points.
	 * 
	 * @return { zoom, longitude du centre, latitude du centre }
	 */
	public static double[] zoomToArea(GeoPoint p1, GeoPoint p2, int height,
			int width) {
		double minY = Math.min(p1.getLatitude(), p2.getLatitude());
		double maxY = Math.max(p1.getLatitude(), p2.getLatitude());
		double minX = Math.min(p1.getLongitude(), p2.getLongitude());
		double maxX = Math.max(p1.getLongitude(), p2.getLongitude());

		double deltaX = maxX - minX;
		double centerX = (minX + maxX) / 2.0;

		// ry = ln((sin φ + 1) / cos φ) is the Mercator y of a latitude. Averaging then inverting
		// with atan(sinh) gives the projected midpoint: latitudes 0 and 60 give about 35.2, not
		// 30.
		double ry1 = Math.log((Math.sin(Math.toRadians(minY)) + 1)
				/ Math.cos(Math.toRadians(minY)));
		double ry2 = Math.log((Math.sin(Math.toRadians(maxY)) + 1)
				/ Math.cos(Math.toRadians(maxY)));
		double ryc = (ry1 + ry2) / 2;
		double centerY = Math.toDegrees(Math.atan(Math.sinh(ryc)));

		// Degrees of longitude per pixel needed to fit the width.
		double resolutionHorizontal = deltaX / width;

		// Same Mercator y written as ln tan(π/4 + φ/2); vy1 - vy0 is the half-span above the
		// centre.
		double vy0 = Math.log(Math.tan(Math.PI * (0.25 + centerY / 360)));
		double vy1 = Math.log(Math.tan(Math.PI * (0.25 + maxY / 360)));
		double viewHeightHalf = (float) height / 2;
		double zoomFactorPowered = viewHeightHalf
				/ (40.7436654315252 * (vy1 - vy0));
		double resolutionVertical = 360.0
				/ (zoomFactorPowered * 256.0);

		// The coarser of the two resolutions, widened by 20% to leave a margin around the points.
		double resolution = Math.max(resolutionHorizontal, resolutionVertical)
				* 1.2;

		// 360 / (256 · res) = 2^zoom, floored so both points fit. Example: res 0.01 gives 140.6,
		// log2 of 7.13, zoom 7.
		int zoom = (int) Math.floor(log2((360. / (256. * resolution))));
		return new double[] { zoom, centerX, centerY };
	}

	public static double log2(double n) {
		return Math.log(n) / Math.log(2);
	}

	/**
	 * Orientation du point courant vers le marker GoTo (premier point de la
	 * ligne)
	 * 
	 * @param draw
	 *            Identifiant du fichier image dans /res/drawable
	 * @param angle
	 *            Angle en degré
	 * @return L'image tournée de l'angle donné
	 */
	public BitmapDrawable orienterImage(final int draw, double angle) {
		// Decodes a fresh bitmap on every call and rotates it about its centre by angle degrees.
		// The result keeps the original size, so corners may be cut off.
		final Bitmap bmpOriginal = BitmapFactory.decodeResource(
				this.getResources(), draw);
		final Bitmap bmpResult = Bitmap.createBitmap(bmpOriginal.getWidth(),
				bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas tmpCanvas = new Canvas(bmpResult);
		tmpCanvas.rotate((float) angle, bmpOriginal.getWidth() / 2,
				bmpOriginal.getHeight() / 2);
		tmpCanvas.drawBitmap(bmpOriginal, 0, 0, null); // img origin, left = 0,
														// top = 0, paint =
														// null
		return new BitmapDrawable(this.getResources(), bmpResult);
	}

	/**
	 * Crée le marqueur de la cible.
	 * 
	 * @param lat
	 *            Latitude de la cible
	 * @param lon
	 *            Longitude de la cible
	 * @param nom
	 *            Nom de la cible
	 * @param site
	 *            Site de la cible
	 * @return Le marqueur créé
	 */
	private Marker creeGotoMarker(final Double lat, final double lon,
			final String nom, final String site) {
		final Marker gtm = new Marker(mapView);
		gtm.setPosition(new GeoPoint(lat, lon));
		// The bottom-centre anchor puts the icon's base on the target; the current-position arrow
		// is centred instead.
		gtm.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		gtm.setIcon(getResources().getDrawable(R.drawable.marker_goto)); // <-
																			// Image
																			// coté
																			// dalvik
		gtm.setTitle(nom);
		gtm.setSnippet(site);
		return gtm;
	}

	/**
	 * Crée une ligne de la position courante à la cible.
	 * 
	 * @param points
	 *            Points de la ligne
	 * @param w
	 *            Epaisseur de la ligne
	 * @param color
	 *            Couleur de la ligne
	 * @return La ligne créée
	 */
	private Polyline creeRoute(ArrayList<GeoPoint> points, float w, int color) {
		final Polyline gtr = new Polyline(mapView);
		gtr.setWidth(w);
		gtr.setColor(color);
		// Geodesic draws the segment as a great-circle arc rather than a straight screen line.
		gtr.setGeodesic(true);
		gtr.setPoints(points);
		return gtr;
	}

	/**
	 * Crée le marqueur de la position courante sur la carte
	 * 
	 * @param bp
	 *            Position courante
	 * @param ep
	 *            Position de la cible
	 * @return Le marqueur créé
	 */
	private Marker creeCurrentMarker(GeoPoint bp, GeoPoint ep) {
		final Marker cm = new Marker(mapView);
		cm.setPosition(bp);
		cm.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
		cm.setIcon(orienterImage(R.drawable.direction_arrow_2, bp.bearingTo(ep)));
		cm.setTitle("Current Position");
		return cm;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState");
		// These keys are read back in onCreate to restore the zoom, centre and full-screen state.
		if (mapView != null) {
			savedInstanceState.putInt(SAVE_ZOOM, mapView.getZoomLevel());
			savedInstanceState.putDouble(SAVE_CENTER_LAT, mapView.getMapCenter()
					.getLatitude());
			savedInstanceState.putDouble(SAVE_CENTER_LON, mapView.getMapCenter()
					.getLongitude());
		}
		savedInstanceState.putBoolean(SAVE_FULL_SCREEN, fullScreen);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy !");
		// Handlers are stopped before the activity is torn down so no refresh runs after it.
		stopHandler();
		super.onDestroy();
	}
}
