/*
 * Drives the map screens under Robolectric: go to a sample, go to a legacy core from the
 * searchable list, the anchoring screen, and the Google Maps demo. The GPS is played by
 * Host.location, always after a second has passed so each fix counts as a new update, and time is
 * advanced on the main looper so the screens refresh their distance and bearing texts. Map
 * contents are checked through the osmdroid MapView's overlays: markers by title, polylines and
 * text overlays by type. Anchoring points are placed by a simulated long press and checked again
 * after recreation and after the mission is reopened.
 */
package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.talrilio.rmmobile.data.Ancrage;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.geredata.GereEchantillon;
import org.talrilio.rmmobile.rmission1.GotoOldCarotteActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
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

    /**
     * The device starts at 45.0, 6.0 and the sample lies at 45.2, 5.7. Moving to 45.2, 5.71 leaves
     * 0.01° of longitude at latitude 45.2, about 111.3 km × cos 45.2° × 0.01 ≈ 784 m, and with
     * equal latitudes and the sample further west the bearing is 270°.
     */
    @Test
    public void gotoSampleShowsDistanceAndBearingAsTheDeviceMoves() {
        Host.gps(true);
        MainActivity main = Host.login("ABC");
        at(45.0, 6.0);
        Host.newMission(main, "LAC TEST");
        saveSample(1, new GeoLoc(45.2, 5.7, 200, 5, new Calendrier(), GeolocModele.POINT_GPS));
        Host.openMission(main);

        Host.click(main, R.id.btnMainSampling);
        ActionEchantillonActivity samples = Host.next(main, ActionEchantillonActivity.class);
        Host.click(samples, R.id.btnListeSampleCCGoto);
        GotoOSMapActivity map = Host.next(samples, GotoOSMapActivity.class);
        // Gives the map screen time to take the current fix before its texts are read.
        elapse(100);

        String name = MainActivity.lEchantillons.get(0).getNomEchantillon();
        assertEquals("Go to sample", Host.text(map, R.id.txtGotoOSMapTitle));
        assertEquals(name, Host.text(map, R.id.txtGotoOSMapName));
        assertEquals("45.20000", Host.text(map, R.id.txtGotoOSMapLat));
        assertEquals("5.70000", Host.text(map, R.id.txtGotoOSMapLon));
        assertEquals("32.4 km", Host.text(map, R.id.txtGotoOSMapDistanceTo));
        assertEquals("313°", Host.text(map, R.id.txtGotoOSMapCapTo));
        assertEquals(new GeoPoint(45.2, 5.7), marker(map, name).getPosition());

        at(45.2, 5.71);
        elapse(1500);
        assertEquals("784 m", Host.text(map, R.id.txtGotoOSMapDistanceTo));
        assertEquals("270°", Host.text(map, R.id.txtGotoOSMapCapTo));
        assertEquals(new GeoPoint(45.2, 5.71), marker(map, "Current Position").getPosition());
        Polyline route = overlay(map, Polyline.class);
        // The route joins the current position and the target, hence two points.
        assertEquals(2, route.getActualPoints().size());
    }

    // in landscape (the other layout of the map screen)
    @Test
    @Config(qualifiers = "land")
    public void legacyCoreFoundBySearchIsShownOnTheMap() {
        Host.gps(true);
        MainActivity main = Host.login("ABC");
        at(45.7, 5.85);

        Host.drawer(main, R.id.nav_old_car);
        GotoOldCarotteActivity cores = Host.next(main, GotoOldCarotteActivity.class);
        ListView list = cores.findViewById(R.id.lstGotoListeData);
        // The search narrows four legacy cores to two; the second is picked and must be BOU23-II.
        assertEquals(4, list.getAdapter().getCount());
        Host.type(cores, R.id.edtGotoListSearch, "bou");
        Host.idle();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("BOU23-II "));
        shadowOf(list).performItemClick(1);
        Host.click(cores, R.id.btnGotoListeDataOK);
        GotoOSMapActivity map = Host.next(cores, GotoOSMapActivity.class);
        elapse(100);

        assertEquals("Go to core BOU23-II", Host.text(map, R.id.txtGotoOSMapTitle));
        assertEquals("45.71305", Host.text(map, R.id.txtGotoOSMapLat));
        assertEquals("5.86048", Host.text(map, R.id.txtGotoOSMapLon));
        assertEquals("1.67 km", Host.text(map, R.id.txtGotoOSMapDistanceTo));
        assertEquals("29°", Host.text(map, R.id.txtGotoOSMapCapTo));

        at(45.713, 5.8605);
        elapse(1500);
        // Within about 0.00005° on each axis of the core, the distance text drops to metres.
        assertEquals("6 m", Host.text(map, R.id.txtGotoOSMapDistanceTo));
    }

    /**
     * Depth 10 and factor 5 give points 50 m from the device, the anchorage distance kept with the
     * mission. A long press north of the map centre places P1 to P4, each with a text label; P1
     * lies north of the device.
     */
    @Test
    public void anchoringPointsAreNavigatedToAndKeptInTheMission() {
        Host.gps(true);
        MainActivity main = Host.login("ABC");
        at(45.0, 6.0);
        Host.newMission(main, "LAC ANCRAGE");

        Host.drawer(main, R.id.nav_ancrage);
        AncrageActivity anchor = Host.next(main, AncrageActivity.class);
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
        assertEquals("Target distance : 50 m", Host.text(anchor, R.id.txtAnchorDistanceTo));
        at(45.0002, 6.0);
        elapse(1500);
        // Moving 0.0002° north, about 22 m, leaves 50 − 22 = 28 m to P1.
        assertEquals("Target distance : 28 m", Host.text(anchor, R.id.txtAnchorDistanceTo));

        Host.click(anchor, R.id.btnAnchorClear);
        // Clear removes both the markers and their text labels.
        assertNull(marker(anchor, "P1"));
        assertEquals(0, overlays(anchor, TextOverlay.class).size());

        longPressNorthOfCentre(anchor);
        GeoPoint q1 = marker(anchor, "P1").getPosition();
        // a turn keeps the points, and the anchorage is kept once
        anchor = Host.recreate(anchor);
        elapse(100);
        assertEquals(q1, marker(anchor, "P1").getPosition());
        anchor.finish();
        // The screen is finished and driven to destroyed so it stores its anchorage before the
        // mission is reread.
        Host.controller(anchor).pause().stop().destroy();
        Host.back(anchor);
        Host.openMission(main);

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

    /**
     * With GPS off: OK with no legacy core selected starts nothing, the map for a selected core
     * warns and draws no route or target marker, and a sample saved without coordinates cannot be
     * gone to.
     */
    @Test
    public void gotoSaysWhenSelectionCoordinatesOrGpsAreMissing() {
        Host.gps(false);
        MainActivity main = Host.login("ABC");
        Host.newMission(main, "LAC TEST");
        String name = saveSample(1, null).getNomEchantillon();
        Host.openMission(main);

        Host.drawer(main, R.id.nav_old_car);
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

    /**
     * Each refusal leaves the map without points: no points for the target button, a long press
     * without depth and factor, which stays empty after recreation, and a long press with only a
     * distance while GPS is off.
     */
    @Test
    public void anchoringNeedsPlacedPointsParametersAndGps() {
        Host.gps(true);
        MainActivity main = Host.login("ABC");
        at(45.0, 6.0);
        Host.drawer(main, R.id.nav_ancrage);
        AncrageActivity anchor = Host.next(main, AncrageActivity.class);
        elapse(100);

        Host.click(anchor, R.id.btnAnchor1);
        assertEquals("Points not defined", ShadowToast.getTextOfLatestToast());

        longPressNorthOfCentre(anchor);
        assertEquals("Incorrect parameters : Depth, factor or distance", ShadowToast.getTextOfLatestToast());
        assertNull(marker(anchor, "P1"));
        anchor = Host.recreate(anchor);
        elapse(100);
        assertNull(marker(anchor, "P1"));

        Host.type(anchor, R.id.edtAnchorDist, "80");
        Host.gps(false);
        longPressNorthOfCentre(anchor);
        assertEquals("GPS not connected", ShadowToast.getTextOfLatestToast());
        assertNull(marker(anchor, "P1"));
    }

    // ---- helpers ----

    /** The GPS reports a fix at this position, a second after its last one (its update interval). */
    private static void at(double lat, double lon) {
        // Waits a full second before the fix so it is not taken as the same update as the previous
        // one.
        elapse(1000);
        Host.location(lat, lon, 0);
    }

    /** Lets the given time pass on the main looper. */
    private static void elapse(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A sample of the open mission, saved as the sample editor saves it. */
    private static Echantillon saveSample(int num, GeoLoc where) {
        // Uses the first environment type and the second material type of the loaded referential,
        // and the mission's PI as sole staff.
        TypeEnvironnement env = MainActivity.tlTypeEnvironnement[0].getTypeEnvironnements().get(0);
        TypeMatiere mat = MainActivity.lTypeMatiere.getTypeMatieres().get(1);
        Echantillon s = new Echantillon(num, "LAC TEST", "LT", env, mat, MainActivity.missionCour,
                new Personnel[]{MainActivity.missionCour.getPI()}, "ABC core store", null);
        // A null position leaves the sample without coordinates, which the missing-coordinates
        // test relies on.
        if (where != null) s.setGeoloc(where);
        Echantillon saved = GereEchantillon.sauve(s);
        // A positive database id shows the save went through.
        assertTrue(saved.getBddId() > 0);
        return saved;
    }

    /** A finger held on the map, 100 px above its centre, until the long press fires. */
    private static void longPressNorthOfCentre(Activity a) {
        MapView map = mapView(a);
        float x = map.getWidth() / 2f;
        // The point is 100 px above the map's centre, so the placed points are north of the map's
        // centre position.
        float y = map.getHeight() / 2f - 100;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout plus the tap timeout, with 50 ms to spare, lets the
        // long press fire before the finger is lifted.
        elapse(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    private static MapView mapView(Activity a) {
        return findMapView(a.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree, returning the first MapView met, or null when none.
     */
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
        // Keeps the map's overlay order and only overlays of the given type.
        for (Overlay o : mapView(a).getOverlays()) {
            if (cls.isInstance(o)) res.add(cls.cast(o));
        }
        return res;
    }

    private static <T extends Overlay> T overlay(Activity a, Class<T> cls) {
        List<T> l = overlays(a, cls);
        // Fails unless exactly one overlay of that type is on the map.
        assertEquals(1, l.size());
        return l.get(0);
    }

    /** The osmdroid marker with this title, or null. */
    private static org.osmdroid.views.overlay.Marker marker(Activity a, String title) {
        // Returns the first marker with that exact title, or null when none has it.
        for (org.osmdroid.views.overlay.Marker m : overlays(a, org.osmdroid.views.overlay.Marker.class)) {
            if (title.equals(m.getTitle())) return m;
        }
        return null;
    }

    private static GoogleMap googleMap(Activity a) {
        MapFragment f = (MapFragment) a.getFragmentManager().findFragmentById(R.id.layoutMapContainer);
        GoogleMap[] map = new GoogleMap[1];
        // The map is delivered by callback, so it is stored in a one-slot array and the looper is
        // idled to run the callback; if it never runs, null is returned.
        f.getMapAsync(m -> map[0] = m);
        Host.idle();
        return map[0];
    }
}
