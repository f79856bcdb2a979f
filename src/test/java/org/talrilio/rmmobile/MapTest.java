package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrilio.rmmobile.data.Ancrage;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.geredata.GereEchantillon;
import org.talrilio.rmmobile.rmission1.GotoOldCarotteActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.NewMissionActivity;
import org.talrilio.rmmobile.rmission1.ancrage.AncrageActivity;
import org.talrilio.rmmobile.rmission1.echantillon.ActionEchantillonActivity;
import org.talrilio.rmmobile.rmission1.osmap.GoogleMapsActivity;
import org.talrilio.rmmobile.rmission1.osmap.GotoOSMapActivity;
import org.talrilio.rmmobile.rmission1.osmap.TextOverlay;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps: go to a sample, go to a legacy core of the referential, anchoring points, and the Google
 * Maps demo. Robolectric's location manager plays the GPS; the map shows no tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    // J20
    @Test
    public void gotoSampleShowsDistanceAndBearingAsTheDeviceMoves() {
        gps(true);
        MainActivity main = Host.login("ABC");
        at(45.0, 6.0);
        openNewMission(main, "Lac test");
        saveSample(1, new GeoLoc(45.2, 5.7, 200, 5, new Calendrier(), GeolocModele.POINT_GPS));
        reopenMission(main);

        Host.click(main, R.id.btnMainSampling);
        ActionEchantillonActivity samples = Host.next(main, ActionEchantillonActivity.class);
        Host.click(samples, R.id.btnListeSampleCCGoto);
        GotoOSMapActivity map = Host.next(samples, GotoOSMapActivity.class);
        elapse(100);

        String name = MainActivity.lEchantillons.get(0).getNomEchantillon();
        assertEquals("Go to sample", text(map, R.id.txtGotoOSMapTitle));
        assertEquals(name, text(map, R.id.txtGotoOSMapName));
        assertEquals("45.20000", text(map, R.id.txtGotoOSMapLat));
        assertEquals("5.70000", text(map, R.id.txtGotoOSMapLon));
        assertEquals("32.4 km", text(map, R.id.txtGotoOSMapDistanceTo));
        assertEquals("313°", text(map, R.id.txtGotoOSMapCapTo));
        assertEquals(new GeoPoint(45.2, 5.7), marker(map, name).getPosition());

        at(45.2, 5.71);
        elapse(1500);
        assertEquals("784 m", text(map, R.id.txtGotoOSMapDistanceTo));
        assertEquals("270°", text(map, R.id.txtGotoOSMapCapTo));
        assertEquals(new GeoPoint(45.2, 5.71), marker(map, "Current Position").getPosition());
        Polyline route = overlay(map, Polyline.class);
        assertEquals(2, route.getActualPoints().size());
    }

    // J22, in landscape (the other layout of the map screen)
    @Test
    @Config(qualifiers = "land")
    public void legacyCoreFoundBySearchIsShownOnTheMap() {
        gps(true);
        MainActivity main = Host.login("ABC");
        at(45.7, 5.85);

        menu(main, R.id.nav_old_car);
        GotoOldCarotteActivity cores = Host.next(main, GotoOldCarotteActivity.class);
        ListView list = cores.findViewById(R.id.lstGotoListeData);
        assertEquals(4, list.getAdapter().getCount());
        Host.type(cores, R.id.edtGotoListSearch, "bou");
        Host.idle();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("BOU23-II "));
        shadowOf(list).performItemClick(1);
        Host.click(cores, R.id.btnGotoListeDataOK);
        GotoOSMapActivity map = Host.next(cores, GotoOSMapActivity.class);
        elapse(100);

        assertEquals("Go to core BOU23-II", text(map, R.id.txtGotoOSMapTitle));
        assertEquals("45.71305", text(map, R.id.txtGotoOSMapLat));
        assertEquals("5.86048", text(map, R.id.txtGotoOSMapLon));
        assertEquals("1.67 km", text(map, R.id.txtGotoOSMapDistanceTo));
        assertEquals("29°", text(map, R.id.txtGotoOSMapCapTo));

        at(45.713, 5.8605);
        elapse(1500);
        assertEquals("6 m", text(map, R.id.txtGotoOSMapDistanceTo));
    }

    // J23
    @Test
    public void anchoringPointsAreNavigatedToAndKeptInTheMission() {
        gps(true);
        MainActivity main = Host.login("ABC");
        at(45.0, 6.0);
        openNewMission(main, "Lac ancrage");

        menu(main, R.id.nav_ancrage);
        ActivityController<AncrageActivity> ctl = start(main, AncrageActivity.class);
        AncrageActivity anchor = ctl.get();
        elapse(100);
        Host.type(anchor, R.id.edtAnchorDepth, "10");
        Host.type(anchor, R.id.edtAnchorFactor, "5");
        longPressNorthOfCentre(anchor);

        for (String p : new String[]{"P1", "P2", "P3", "P4"}) {
            assertNotNull(p, marker(anchor, p));
        }
        assertEquals(4, overlays(anchor, TextOverlay.class).size());
        GeoPoint p1 = marker(anchor, "P1").getPosition();
        assertEquals(50, new GeoPoint(45.0, 6.0).distanceToAsDouble(p1), 0.5);
        assertTrue(p1.getLatitude() > 45.0);

        Host.click(anchor, R.id.btnAnchor1);
        assertEquals("Target distance : 50 m", text(anchor, R.id.txtAnchorDistanceTo));
        at(45.0002, 6.0);
        elapse(1500);
        assertEquals("Target distance : 28 m", text(anchor, R.id.txtAnchorDistanceTo));

        Host.click(anchor, R.id.btnAnchorClear);
        assertNull(marker(anchor, "P1"));
        assertEquals(0, overlays(anchor, TextOverlay.class).size());

        longPressNorthOfCentre(anchor);
        GeoPoint q1 = marker(anchor, "P1").getPosition();
        anchor.finish();
        ctl.pause().stop().destroy();
        reopenMission(main);

        List<Ancrage> kept = MainActivity.missionCour.getlAncrage();
        assertEquals(1, kept.size());
        assertEquals(50, kept.get(0).getdAnchrage(), 0.001);
        assertEquals(q1.getLatitude(), kept.get(0).getP1().getLatitude(), 1e-8);
        assertEquals(q1.getLongitude(), kept.get(0).getP1().getLongitude(), 1e-8);
    }

    // Google Maps demo: nothing in the app starts it
    @Test
    public void googleMapsDemoButtonsPutTheirMarkerAndMoveTheCamera() {
        GoogleMapsActivity demo = Host.launch(GoogleMapsActivity.class, null);
        GoogleMap map = googleMap(demo);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        assertEquals("Paris", map.getMarkers().get(0).getTitle());
        assertEquals(new LatLng(48.5, 2.8), map.getCameraPosition().target);
        assertEquals(10f, map.getCameraPosition().zoom, 0f);

        Host.click(demo, R.id.btnShowMap1);
        Marker added = map.getMarkers().get(1);
        assertEquals("Rh\u00f4ne / Is\u00e8re", added.getTitle());
        assertEquals(new LatLng(45, 5), added.getPosition());
        assertEquals(new LatLng(45, 5), map.getCameraPosition().target);
        assertEquals(8f, map.getCameraPosition().zoom, 0f);

        Host.click(demo, R.id.btnShowMap2);
        assertEquals(133.5, map.getCameraPosition().target.longitude, 1e-9);
        assertTrue(map.getCameraPosition().zoom > 0 && map.getCameraPosition().zoom < 5);

        Host.click(demo, R.id.btnShowMap3);
        assertEquals(new LatLng(-27, 133.5), map.getCameraPosition().target);
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void gotoSaysWhenSelectionCoordinatesOrGpsAreMissing() {
        gps(false);
        MainActivity main = Host.login("ABC");
        openNewMission(main, "Lac test");
        String name = saveSample(1, null).getNomEchantillon();
        reopenMission(main);

        menu(main, R.id.nav_old_car);
        GotoOldCarotteActivity cores = Host.next(main, GotoOldCarotteActivity.class);
        Host.click(cores, R.id.btnGotoListeDataOK);
        assertEquals("No selection found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cores).getNextStartedActivity());

        ListView list = cores.findViewById(R.id.lstGotoListeData);
        shadowOf(list).performItemClick(0);
        Host.click(cores, R.id.btnGotoListeDataOK);
        GotoOSMapActivity map = Host.next(cores, GotoOSMapActivity.class);
        elapse(100);
        assertEquals("GPS not connected", ShadowToast.getTextOfLatestToast());
        assertTrue(overlays(map, Polyline.class).isEmpty());
        assertNull(marker(map, "LAC23-1"));

        Host.click(main, R.id.btnMainSampling);
        ActionEchantillonActivity samples = Host.next(main, ActionEchantillonActivity.class);
        Host.click(samples, R.id.btnListeSampleCCGoto);
        assertEquals(name + " : No coordinates found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(samples).getNextStartedActivity());
    }

    @Test
    public void anchoringNeedsPlacedPointsParametersAndGps() {
        gps(true);
        MainActivity main = Host.login("ABC");
        at(45.0, 6.0);
        menu(main, R.id.nav_ancrage);
        AncrageActivity anchor = Host.next(main, AncrageActivity.class);
        elapse(100);

        Host.click(anchor, R.id.btnAnchor1);
        assertEquals("Points not defined", ShadowToast.getTextOfLatestToast());

        longPressNorthOfCentre(anchor);
        assertEquals("Incorrect parameters : Depth, factor or distance", ShadowToast.getTextOfLatestToast());
        assertNull(marker(anchor, "P1"));

        Host.type(anchor, R.id.edtAnchorDist, "80");
        gps(false);
        longPressNorthOfCentre(anchor);
        assertEquals("GPS not connected", ShadowToast.getTextOfLatestToast());
        assertNull(marker(anchor, "P1"));
    }

    // ---- helpers ----

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void gps(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The GPS reports a fix at this position, a second after its last one (its update interval). */
    private static void at(double lat, double lon) {
        elapse(1000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
        Host.idle();
    }

    /** Lets the given time pass on the main looper. */
    private static void elapse(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void menu(Activity a, int itemId) {
        NavigationView nav = a.findViewById(R.id.drawerNavView);
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        Host.idle();
    }

    /** nav_new_mission, answered with a mission built as NewMissionActivity returns it (request 11). */
    private static void openNewMission(MainActivity main, String name) {
        menu(main, R.id.nav_new_mission);
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(NewMissionActivity.class.getName(), asked.getComponent().getClassName());
        Personnel pi = (Personnel) MainActivity.tData[0][0];
        Mission m = new Mission(name.toUpperCase(), null, new Calendrier(), new Calendrier(), pi, pi, null,
                null, null, new boolean[]{false, false, false, false}, new String[]{"", "", "", ""});
        m.setSelTools(true);
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(NewMissionActivity.MISSION_COUR, m));
        Host.idle();
    }

    /** A sample of the open mission, saved as the sample editor saves it. */
    private static Echantillon saveSample(int num, GeoLoc where) {
        TypeEnvironnement env = (TypeEnvironnement) MainActivity.tlTypeEnvironnement[0].getTypeEnvironnements().get(0);
        TypeMatiere mat = (TypeMatiere) MainActivity.lTypeMatiere.getTypeMatieres().get(1);
        Echantillon s = new Echantillon(num, "LAC TEST", "LT", env, mat, MainActivity.missionCour,
                new Personnel[]{MainActivity.missionCour.getPI()}, "ABC core store", null);
        if (where != null) s.setGeoloc(where);
        Echantillon saved = GereEchantillon.sauve(s);
        assertTrue(saved.getBddId() > 0);
        return saved;
    }

    /** Drawer "Open mission": quit the open one, then pick it again in the list. */
    private static void reopenMission(MainActivity main) {
        menu(main, R.id.nav_open_mission);
        AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        DialogFragment pick = (DialogFragment) main.getFragmentManager().findFragmentByTag("pickOpenMission");
        ListView list = pick.getView().findViewById(R.id.listeData);
        shadowOf(list).performItemClick(0);
        pick.getView().findViewById(R.id.btnListeDataOK).performClick();
        Host.idle();
        assertNotNull(MainActivity.missionCour);
    }

    /** Starts the activity the caller asked for, keeping its controller so that it can be destroyed. */
    private static <T extends Activity> ActivityController<T> start(Activity caller, Class<T> cls) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> ctl = Robolectric.buildActivity(cls, intent).setup();
        Host.idle();
        return ctl;
    }

    /** A finger held on the map, 100 px above its centre, until the long press fires. */
    private static void longPressNorthOfCentre(Activity a) {
        MapView map = mapView(a);
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f - 100;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        elapse(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    private static MapView mapView(Activity a) {
        return findMapView(a.getWindow().getDecorView());
    }

    private static MapView findMapView(View v) {
        if (v instanceof MapView) return (MapView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MapView m = findMapView(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    private static <T extends Overlay> List<T> overlays(Activity a, Class<T> cls) {
        List<T> res = new ArrayList<>();
        for (Overlay o : mapView(a).getOverlays()) {
            if (cls.isInstance(o)) res.add(cls.cast(o));
        }
        return res;
    }

    private static <T extends Overlay> T overlay(Activity a, Class<T> cls) {
        List<T> l = overlays(a, cls);
        assertEquals(1, l.size());
        return l.get(0);
    }

    /** The osmdroid marker with this title, or null. */
    private static org.osmdroid.views.overlay.Marker marker(Activity a, String title) {
        for (org.osmdroid.views.overlay.Marker m : overlays(a, org.osmdroid.views.overlay.Marker.class)) {
            if (title.equals(m.getTitle())) return m;
        }
        return null;
    }

    private static GoogleMap googleMap(Activity a) {
        MapFragment f = (MapFragment) a.getFragmentManager().findFragmentById(R.id.layoutMapContainer);
        GoogleMap[] map = new GoogleMap[1];
        f.getMapAsync(m -> map[0] = m);
        Host.idle();
        return map[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
