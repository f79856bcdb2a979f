package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.geredata.GereCarotte;
import org.talrilio.rmmobile.rmission1.ActionListeCarottesMissionActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.NewMissionActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.ActionCarotteCourteActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.EditCarCourteOSMapActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.ActionCarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.decoupecarotte.CutRunActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Core management and cutting (JOBS.md J19, J15 cut) on a mission holding the short core LC<yy>-01
 * and the long core LC<yy>-I of two runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CutTest {

    private static final String YY = new Calendrier().getAnnee2digits();
    private static final String SHORT = "LC" + YY + "-01";
    private static final String LONG = "LC" + YY + "-I";

    @Test
    public void sampleManagementListsTheMissionCoresWithTheirRuns() {
        ExpandableListView list = coreList(missionWithCores()).findViewById(R.id.lviewDecoupeCoresCarListe);

        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(LONG + " | 0 pilot / 2 runs", groupText(list, 0));
        assertEquals(SHORT + " | single run", groupText(list, 1));
        assertEquals(LONG + "-A-01 | 150 cm", childText(list, 0, 0));
        assertEquals(LONG + "-A-02 | 120 cm", childText(list, 0, 1));
        assertEquals(SHORT + " | 120 cm", childText(list, 1, 0));
    }

    /**
     * Opening the multi-run screen creates the long core LC<yy>-II at once, still without runs;
     * from there the user goes to the short cores and cuts one. The list must still address the
     * short core (MISSING-CLASSES.md section 9 item 3).
     */
    @Test
    public void listOpenedPastALongCoreWithoutRunsAddressesTheRightCore() {
        MainActivity main = missionWithCores();
        Host.click(main, R.id.btnMainMultipleRun);
        ActionCarotteLongueActivity multi = Host.next(main, ActionCarotteLongueActivity.class);
        Host.type(multi, R.id.edtRecoveryCoreRepository, "ABC");
        select(multi, R.id.spinRecoveryCoreSiteType, 1);
        select(multi, R.id.spinRecoveryCoreSiteSousType, 1);
        select(multi, R.id.spinRecoveryCoreMatType, 1);
        Host.click(multi, R.id.btnRecoveryCoreNewCore);
        answer(DialogInterface.BUTTON_POSITIVE); // Create new multi-runs core LC<yy>-II ?
        CarotteLongueActivity runs = Host.next(multi, CarotteLongueActivity.class);
        Host.click(runs, R.id.imgCarLongDrawerIcon);
        drawer(runs, R.id.nav_cl_goto_single);
        ActionCarotteCourteActivity single = Host.next(runs, ActionCarotteCourteActivity.class);
        Host.click(single, R.id.btnListeSampleCCCut);

        ActionListeCarottesMissionActivity cores = Host.next(single, ActionListeCarottesMissionActivity.class);
        ExpandableListView list = cores.findViewById(R.id.lviewDecoupeCoresCarListe);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(1));
        clickChild(list, 1, 0);
        CutRunActivity cut = Host.next(cores, CutRunActivity.class);
        assertEquals("Cut " + SHORT + " (Length 120.0 cm)", text(cut, R.id.txtCutRunTitre));
    }

    // ---------------------------------------------------------------- the mission and its screens

    /**
     * Logs in, opens a new mission, records the short core through its screens, writes the long
     * core's two runs as the multi-run screen writes them, and reopens the mission from its files.
     */
    private static MainActivity missionWithCores() {
        MainActivity main = Host.login("ABC");
        newMission(main);
        ActionCarotteCourteActivity single = shortCore(main, "120");
        single.finish();
        backTo(main);
        longCore();
        reopenMission(main);
        return main;
    }

    /** The mission CUTS, returned to MainActivity (request 11) the way NewMissionActivity returns it. */
    private static void newMission(MainActivity main) {
        drawer(main, R.id.nav_new_mission);
        NewMissionActivity form = Host.next(main, NewMissionActivity.class);
        Personnel pi = (Personnel) MainActivity.tData[0][0];
        Mission m = new Mission("CUTS", null, new Calendrier(), new Calendrier(), pi, pi, null, null, null,
                new boolean[4], new String[]{"", "", "", ""});
        m.setSelTools(true);
        form.setResult(Activity.RESULT_OK, new Intent().putExtra(NewMissionActivity.MISSION_COUR, m));
        form.finish();
        Host.back(form);
    }

    /** Single Run: site LAC, code LC, lake / deep basin, sediment; cap-to-cap length typed (or not). */
    private static ActionCarotteCourteActivity shortCore(MainActivity main, String lcap2cap) {
        Host.click(main, R.id.btnMainSingleRun);
        ActionCarotteCourteActivity single = Host.next(main, ActionCarotteCourteActivity.class);
        Host.type(single, R.id.edtCarCourteSiteGeo, "LAC");
        Host.type(single, R.id.edtCarCourteCodeSite, "LC");
        select(single, R.id.spinCarCourteSiteType, 1);
        select(single, R.id.spinCarCourteSiteSousType, 1);
        select(single, R.id.spinCarCourteMatType, 1);
        Host.click(single, R.id.btnCarCourteNewSamp);
        EditCarCourteOSMapActivity edit = Host.next(single, EditCarCourteOSMapActivity.class);
        Host.type(edit, R.id.edtActEditCCLCap2Cap, lcap2cap);
        Host.click(edit, R.id.btnActEditCCFin);
        answer(DialogInterface.BUTTON_POSITIVE); // Save core ... before ?
        Host.back(edit);
        return single;
    }

    /** Runs 1 and 2 of LC<yy>-I (hole A), as CarotteLongueActivity builds, computes and saves them. */
    private static void longCore() {
        Mission m = MainActivity.missionCour;
        ConfigCarottier corer = ConfigCarottier.valueOf("UWITEC NIEDERREITER 63-3m TC");
        GeoLoc where = new GeoLoc(45.2, 5.7, 200, 5, new Calendrier(), GeolocModele.POINT_GPS);
        List<Carotte> runs = new ArrayList<>();
        float[] lcap2cap = {150, 120};
        for (int r = 1; r <= 2; r++) {
            Carotte run = new Carotte("LAC", MainActivity.tlTypeEnvironnement[1].getTypeEnvironnements().get(1), "LC",
                    where, 1, m.getResponsables(), m, corer, "ABC", 0f,
                    MainActivity.lTypeMatiere.getTypeMatieres().get(1),
                    MainActivity.lPlateforme.getPlateformes().get(1), DataType.RUN, 1, r, 0);
            runs.add(run);
            run.calcRunVars(runs, "newRun");
            run.setCarLCap2Cap(lcap2cap[r - 1]);
            run.calcRunVars(runs, "carLFinal");
            GereCarotte.sauve(run);
        }
    }

    /** Drawer "Open mission": quit the current one, pick CUTS in the list, OK. */
    private static void reopenMission(MainActivity main) {
        drawer(main, R.id.nav_open_mission);
        answer(DialogInterface.BUTTON_POSITIVE); // Quit current mission ?
        DialogFragment pick = (DialogFragment) main.getFragmentManager().findFragmentByTag("pickOpenMission");
        ListView missions = pick.getDialog().findViewById(R.id.listeData);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        missions.performItemClick(missions.getChildAt(0), 0, 0);
        pick.getDialog().findViewById(R.id.btnListeDataOK).performClick();
        Host.idle();
    }

    /** Main screen "Sample Management". */
    private static ActionListeCarottesMissionActivity coreList(MainActivity main) {
        Host.click(main, R.id.btnMainGestionCore);
        return Host.next(main, ActionListeCarottesMissionActivity.class);
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        View v = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        list.performItemClick(v, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        Host.idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String groupText(ExpandableListView list, int group) {
        View v = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        return ((TextView) v.findViewById(R.id.txtExpListGroupNom)).getText() + " | "
                + ((TextView) v.findViewById(R.id.txtExpListGroupNbRuns)).getText();
    }

    private static String childText(ExpandableListView list, int group, int child) {
        View v = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        return ((TextView) v.findViewById(R.id.txtExpListDetailNomCar)).getText() + " | "
                + ((TextView) v.findViewById(R.id.txtExpListDetailSections)).getText();
    }

    /** Android brings back the screen under one that closes (Host.back does so for results only). */
    private static void backTo(Activity under) {
        try {
            java.lang.reflect.Field f = Host.class.getDeclaredField("controllers");
            f.setAccessible(true);
            ((java.util.Map<Activity, ActivityController<?>>) f.get(null)).get(under).restart().resume();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Host.idle();
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Host.idle();
    }

    private static void select(Activity a, int id, int pos) {
        ((Spinner) a.findViewById(id)).setSelection(pos);
        Host.idle();
    }

    private static void drawer(Activity a, int item) {
        NavigationView nav = a.findViewById(R.id.drawerNavView);
        nav.getMenu().performIdentifierAction(item, 0);
        Host.idle();
    }
}
