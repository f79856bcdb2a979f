package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.AndroidData;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.shared.CarSection;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.rmission1.LoginActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.synchro.PreSyncActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.stubs.server.StandInServer;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for the tests: starts the activities the app asks for, hands their
 * results back, runs the main looper, and keeps one stand-in server for the whole test run.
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

    /** Starts the activity that the caller has just asked for, as Android would. */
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
        if (ifr != null) {
            pending.put(started, new Object[]{caller, ifr.intent, ifr.requestCode});
        }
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

    private static final Map<Activity, Object[]> pending = new WeakHashMap<>();
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /** Hands the result of a finished activity back to the one that started it for a result. */
    public static void back(Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " not finished", finished.isFinishing());
        Object[] p = pending.remove(finished);
        if (p == null) {
            return;
        }
        ShadowActivity s = shadowOf(finished);
        Activity caller = (Activity) p[0];
        ActivityController<?> callerController = controllers.get(caller);
        if (callerController != null) {
            callerController.restart();
        }
        shadowOf(caller).receiveResult((Intent) p[1], s.getResultCode(), s.getResultIntent());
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

    /** From the launcher through LoginActivity and PreSyncActivity, against the stand-in server. */
    public static MainActivity login(String unit) {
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
        if (login.isFinishing()) {
            back(login);
        }
        return main;
    }
}
