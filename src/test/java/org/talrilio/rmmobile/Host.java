package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.AndroidData;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.shared.CarSection;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.rmission1.LoginActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.NewMissionActivity;
import org.talrilio.rmmobile.rmission1.synchro.PreSyncActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.stubs.server.StandInServer;
import org.talrilio.rmmobile.utils.Calendrier;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for the tests: starts the activities the app asks for, brings their
 * callers back with their results, runs the main looper, and keeps one stand-in server for the
 * whole test run. Also plays what the user and the device do in most tests: drawer items, dialog
 * buttons, spinners, the GPS, login and the mission of the main screen.
 */
public final class Host {

    private static StandInServer server;

    private Host() {
    }

    /** The stand-in server, started once; the app's server setting points at it. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = new StandInServer();
                int port = server.start(0);
                System.setProperty("rmmobile.ref.url", "http://127.0.0.1:" + port + "/ref.php");
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    /** Clears the app's static state left by an earlier test (Android would start a new process). */
    public static void freshProcess() {
        MainActivity.unitCour = null;
        MainActivity.missionCour = null;
        MainActivity.tData = new AndroidData[4][];
        MainActivity.lTypeMatiere = null;
        MainActivity.tlTypeEnvironnement = null;
        MainActivity.lConfigCarottier = null;
        MainActivity.lPlateforme = null;
        MainActivity.lTypePrelevement = null;
        MainActivity.lLongCarottes = new ArrayList<CarotteLongue>();
        MainActivity.lRunsPilotesCour = new ArrayList<Carotte>();
        MainActivity.lCarottes = new ArrayList<Carotte>();
        MainActivity.lOldCarottes = new ArrayList<Carotte>();
        MainActivity.lEchantillons = new ArrayList<Echantillon>();
        MainActivity.lDecoupesOfRun2Cut = new ArrayList<CarSection>();
        MainActivity.run2Cut = null;
        MainActivity.longCar2Cut = null;
        MainActivity.photoNameCour = null;
        MainActivity.videoNameCour = null;
        MainActivity.newSampleLocation = null;
        MainActivity.newSingleLocation = null;
        MainActivity.newMultiLocation = null;
    }

    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (Volley and AsyncTask work on real threads). */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /**
     * Starts the activity that the caller has just asked for, as Android would, and remembers the
     * caller so that back() can bring it back.
     */
    public static <T extends Activity> T next(Activity caller, Class<T> expected) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull("nothing started by " + caller.getClass().getSimpleName(), intent);
        ShadowActivity.IntentForResult ifr = shadowOf(caller).peekNextStartedActivityForResult();
        if (ifr != null && ifr.intent.filterEquals(intent)) {
            shadowOf(caller).getNextStartedActivityForResult();
        } else {
            ifr = null;
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<?> callerController = controllers.get(caller);
        if (callerController != null && !caller.isFinishing()) {
            callerController.pause().stop();
        }
        T started = launch(expected, intent);
        callers.put(started, new Object[]{caller, ifr == null ? null : ifr.intent});
        return started;
    }

    /** Creates, starts and resumes an activity. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The controller of an activity that Host started, to play its lifecycle. */
    public static ActivityController<?> controller(Activity a) {
        return controllers.get(a);
    }

    /** Re-creates an activity that Host started, as a turn of the device does, and returns the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T a) {
        ActivityController<?> controller = controllers.remove(a);
        T b = (T) controller.recreate().get();
        controllers.put(b, controller);
        callers.put(b, callers.remove(a));
        idle();
        return b;
    }

    /** For each activity that Host started: its caller, and the intent if it was started for a result. */
    private static final Map<Activity, Object[]> callers = new WeakHashMap<>();
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /**
     * Brings back the activity under one that has finished, as Android would: the caller restarts,
     * gets the result if it started the finished one for a result, and resumes.
     */
    public static void back(Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " not finished", finished.isFinishing());
        Object[] started = callers.remove(finished);
        if (started == null) {
            return;
        }
        Activity caller = (Activity) started[0];
        Intent forResult = (Intent) started[1];
        ActivityController<?> callerController = controllers.get(caller);
        if (callerController != null) {
            callerController.restart();
        }
        if (forResult != null) {
            ShadowActivity s = shadowOf(finished);
            shadowOf(caller).receiveResult(forResult, s.getResultCode(), s.getResultIntent());
        }
        if (callerController != null) {
            callerController.resume();
        }
        idle();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + id, v);
        assertTrue(v.performClick());
        idle();
    }

    /** The text shown by a TextView (or EditText) of the activity. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks an entry of a spinner, as the user does in its drop-down. */
    public static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    /** An item of the activity's navigation drawer. */
    public static MenuItem drawerMenuItem(Activity a, int item) {
        return ((NavigationView) a.findViewById(R.id.drawerNavView)).getMenu().findItem(item);
    }

    /**
     * Taps an item of the activity's navigation drawer; the item must be shown. Where the app sets
     * the drawer up when it opens, the test taps the drawer icon first.
     */
    public static void drawer(Activity a, int item) {
        MenuItem entry = drawerMenuItem(a, item);
        assertTrue(entry.getTitle() + " shown", entry.isVisible());
        assertTrue(((NavigationView) a.findViewById(R.id.drawerNavView)).getMenu().performIdentifierAction(item, 0));
        idle();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the latest AlertDialog. */
    public static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.getButton(button).performClick());
        idle();
    }

    /** The view of a dialog fragment that the activity shows under this tag. */
    public static View dialog(Activity a, String tag) {
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getView();
    }

    /** Lays a list out at a phone's size, as the screen does, and taps one of its rows. */
    public static void clickRow(ListView list, int row) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(list).performItemClick(row);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Turns the device's GPS on or off (Robolectric's location manager plays it). */
    public static void gps(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        idle();
    }

    /** The GPS reports a fix here, now, 5 m accurate. */
    public static void location(double latitude, double longitude, double altitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAltitude(altitude);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
        idle();
    }

    /**
     * MainActivity's drawer "New mission", with NewMissionActivity returning the mission as its Save
     * button does (request 11): the unit's first person as PI and manager, dates today, tools
     * chosen. The form itself is not filled in.
     */
    public static void newMission(MainActivity main, String name) {
        drawer(main, R.id.nav_new_mission);
        NewMissionActivity form = next(main, NewMissionActivity.class);
        shadowOf(form).getNextStartedActivity(); // the help page the form opens first, closed
        Personnel pi = (Personnel) MainActivity.tData[0][0];
        Mission m = new Mission(name, null, new Calendrier(), new Calendrier(), pi, pi, null, null, "",
                new boolean[4], new String[]{"", "", "", ""});
        m.setSelTools(true);
        form.setResult(Activity.RESULT_OK, new Intent().putExtra(NewMissionActivity.MISSION_COUR, m));
        form.finish();
        back(form);
    }

    /**
     * MainActivity's drawer "Open mission": quits the open mission if there is one, picks the first
     * mission of the list and presses OK.
     */
    public static void openMission(MainActivity main) {
        boolean missionOpen = MainActivity.missionCour != null;
        drawer(main, R.id.nav_open_mission);
        if (missionOpen) {
            answer(DialogInterface.BUTTON_POSITIVE); // Quit current mission ?
        }
        View pick = dialog(main, "pickOpenMission");
        clickRow(pick.findViewById(R.id.listeData), 0);
        assertTrue(pick.findViewById(R.id.btnListeDataOK).performClick());
        idle();
        assertNotNull(MainActivity.missionCour);
    }

    /**
     * From the launcher to LoginActivity: types the unit and lets PreSyncActivity fetch its
     * referential from the stand-in server. Returns the login screen, finished when the unit is
     * known, else showing the unknown-unit dialog.
     */
    public static LoginActivity typeUnit(String unit) {
        server();
        freshProcess();
        grantAll();
        wifi();
        MainActivity main = launch(MainActivity.class, null);
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.txtLoginUnit, unit);
        click(login, R.id.btnLoginOK);
        PreSyncActivity sync = next(login, PreSyncActivity.class);
        idleUntil(sync::isFinishing);
        back(sync);
        return login;
    }

    /** From the launcher through LoginActivity and PreSyncActivity, against the stand-in server. */
    public static MainActivity login(String unit) {
        LoginActivity login = typeUnit(unit);
        if (login.isFinishing()) {
            back(login);
        }
        return MainActivity.instance;
    }
}
