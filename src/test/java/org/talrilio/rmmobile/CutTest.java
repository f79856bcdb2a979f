/*
 * Robolectric tests that drive the app's screens to manage and cut cores, then check list texts,
 * toasts, dialogs, MainActivity's static lists and the files written in the mission's directory.
 * Each test first calls missionWithCores, which builds a fresh mission with a short core entered
 * through its screens and a long core whose two runs are built and saved directly, then reopens
 * that mission from its files. Tests then move from screen to screen with Host, taking each
 * started activity with Host.next. Helpers that click or type call Host.idle afterwards, so posted
 * work has run before anything is read back. State is shared through MainActivity's static fields
 * (missionCour, lLongCarottes, lDecoupesOfRun2Cut) and the files on disk.
 */
package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.shared.CarSection;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.geredata.GereCarotte;
import org.talrilio.rmmobile.rmission1.ActionListeCarottesMissionActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.ActionCarotteCourteActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.EditCarCourteOSMapActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.ActionCarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.decoupecarotte.CutRunActivity;
import org.talrilio.rmmobile.rmission1.decoupecarotte.marine.RecyclerCutActivity;
import org.talrilio.rmmobile.rmission1.osmap.GotoOSMapActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Core management and cutting on a mission holding the short core LC<yy>-01
 * and the long core LC<yy>-I of two runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CutTest {

    /**
     * Two-digit year from Calendrier, so the expected core names follow the current year instead
     * of being fixed.
     */
    private static final String YY = new Calendrier().getAnnee2digits();
    private static final String SHORT = "LC" + YY + "-01";
    private static final String LONG = "LC" + YY + "-I";

    @Test
    public void sampleManagementListsTheMissionCoresWithTheirRuns() {
        // The list shows groups in this order: the long core at 0, then the short core at 1.
        ExpandableListView list = coreList(missionWithCores()).findViewById(R.id.lviewDecoupeCoresCarListe);

        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // "2 runs" comes from the two runs written by longCore.
        assertEquals(LONG + " | 0 pilot / 2 runs", groupText(list, 0));
        assertEquals(SHORT + " | single run", groupText(list, 1));
        // Each child row shows a run's name with hole A and run number, and its cap-to-cap length:
        // 150 and 120 come from the lcap2cap array in longCore.
        assertEquals(LONG + "-A-01 | 150 cm", childText(list, 0, 0));
        assertEquals(LONG + "-A-02 | 120 cm", childText(list, 0, 1));
        assertEquals(SHORT + " | 120 cm", childText(list, 1, 0));
    }

    /** Sections cut by interval are saved, read back with the reopened mission, and deleted. */
    @Test
    public void cutByIntervalSavesSectionsThatComeBackWithTheMissionUntilDeleted() {
        MainActivity main = missionWithCores();
        ActionListeCarottesMissionActivity cores = coreList(main);
        CutRunActivity cut = cutScreen(cores, 1, 0);
        // 50 cm on the 120 cm short core gives sections 0-50, 50-100 and 100-120, so three section
        // files named A, B and C.
        Host.type(cut, R.id.edtCutRunEvery, "50");
        Host.click(cut, R.id.btnCutRunEveryGraph);
        Host.click(cut, R.id.btnCutRunSave);
        assertEquals("[A, B, C]", sectionFiles().toString());

        // The list is finished and the mission reopened, so the list rebuilt next is read from the
        // saved files and not from memory.
        cores.finish();
        Host.back(cores);
        Host.openMission(main);
        cores = coreList(main);
        ExpandableListView list = cores.findViewById(R.id.lviewDecoupeCoresCarListe);
        // Section lengths add up to the core length: 50 + 50 + 20 = 120.
        assertEquals(SHORT + " | A:50 cm,  B:50 cm,  C:20 cm.", childText(list, 1, 0));
        cut = cutScreen(cores, 1, 0);
        // Opening the cut screen loads the saved sections into MainActivity.lDecoupesOfRun2Cut,
        // which cuts() reads.
        assertEquals("[" + SHORT + "-A 0-50, " + SHORT + "-B 50-100, " + SHORT + "-C 100-120]", cuts().toString());

        Host.click(cut, R.id.btnCutRunDeleteCuts);
        Host.answer(DialogInterface.BUTTON_POSITIVE); // All cuts ... will be lost. Are you sure ?
        // After the confirmed delete, no SEC file is left for the mission.
        assertEquals("[]", sectionFiles().toString());
        Host.click(cut, R.id.btnCutRunSave);
        Host.back(cut);
        // With no sections left, the row shows the plain length again.
        assertEquals(SHORT + " | 120 cm", childText(list, 1, 0));
    }

    /** Each cut on the cursor asks for a core piece; a piece belongs to the cut it was typed at. */
    @Test
    public void cutsOnTheCursorRecordCorePiecesAtTheirCuts() {
        ActionListeCarottesMissionActivity cores = coreList(missionWithCores());
        CutRunActivity cut = cutScreen(cores, 0, 0); // run 01: 150 cm from depth 0

        cutOnCursor(cut, 40, "Shell layer"); // 40 % of 150 cm: 60 cm
        cutOnCursor(cut, 20, "Tephra");      // 30 cm, above the first cut
        // Draws the whole window, schema included, with both cuts in place before they are saved.
        drawScreen(cut);
        Host.click(cut, R.id.btnCutRunSave);

        // Cuts at 60 cm and then 30 cm of the 150 cm run give sections A 0-30, B 30-60 and C
        // 60-150. So Tephra, typed at 30 cm, is named for the A/B boundary, and Shell layer, at 60
        // cm, for the B/C boundary.
        String run = runFile(LONG + "-A-01");
        assertTrue(run, run.contains(piece("-CP-A-B", "Tephra", 30)));
        assertTrue(run, run.contains(piece("-CP-B-C", "Shell layer", 60)));
        assertEquals("[A, B, C]", sectionFiles().toString());
    }

    /** Interval and Table open the marine tab form (request 220); Yes there saves and closes. */
    @Test
    public void tabFormCutsAreTypedAndSaved() {
        ActionListeCarottesMissionActivity cores = coreList(missionWithCores());
        ExpandableListView list = cores.findViewById(R.id.lviewDecoupeCoresCarListe);
        CutRunActivity cut = cutScreen(cores, 1, 0);
        RecyclerCutActivity tab = tabForm(cut, "40");
        // The interval 40 on 120 cm gives three rows of 40 cm, numbered from 01.
        assertEquals("[[01] -A 0-40, [02] -B 40-80, [03] -C 80-120]", rows(tab).toString());

        // With the auto box clicked, shortening A to 30 moves the A/B boundary to 30 and shifts B
        // to 30-70. C takes the remainder, 70-120, so the total stays 120.
        tab.findViewById(R.id.ckbCMauto).performClick();
        typeInRow(tab, 0, R.id.edtCMlg, "30");
        typeInRow(tab, 0, R.id.edtCMremCP, "Shell layer");
        assertEquals("[[01] -A 0-30, [02] -B 30-70, [03] -C 70-120]", rows(tab).toString());
        // Back asks whether to save. After Yes, Host.back returns from the tab form to the cut
        // screen.
        tab.onBackPressed();
        Host.answer(DialogInterface.BUTTON_POSITIVE); // Warning : Save cuts ?
        Host.back(tab);

        // A save from the tab form also ends the cut screen.
        assertTrue(cut.isFinishing());
        Host.back(cut);
        // 30 + 40 + 50 = 120, the lengths from the edited rows.
        assertEquals(SHORT + " | A:30 cm,  B:40 cm,  C:50 cm.", childText(list, 1, 0));
        // The remark typed in row 0 is stored as the piece at the A/B boundary, now at 30 cm.
        assertTrue(runFile(SHORT).contains(piece("-CP-A-B", "Shell layer", 30)));
    }

    @Test
    public void tabFormRefusesValuesOutsideTheSections() {
        ActionListeCarottesMissionActivity cores = coreList(missionWithCores());
        RecyclerCutActivity tab = tabForm(cutScreen(cores, 1, 0), "40");

        // Each refused value raises its own toast. The final check shows that none of them changed
        // the rows.
        typeInRow(tab, 0, R.id.edtCMlg, "-5");
        assertEquals("Length must be positive", ShadowToast.getTextOfLatestToast());
        typeInRow(tab, 0, R.id.edtCMbottom, "120");
        assertEquals("Operation not permitted", ShadowToast.getTextOfLatestToast());
        typeInRow(tab, 1, R.id.edtCMtop, "0");
        assertEquals("New top must be greater than previous top", ShadowToast.getTextOfLatestToast());
        typeInRow(tab, 1, R.id.edtCMtop, "80");
        assertEquals("New top must be less than cut", ShadowToast.getTextOfLatestToast());
        typeInRow(tab, 2, R.id.edtCMbottom, "60");
        assertEquals("Cut must be greater than top", ShadowToast.getTextOfLatestToast());
        // Same rows as right after the form opened: every refused value was dropped.
        assertEquals("[[01] -A 0-40, [02] -B 40-80, [03] -C 80-120]", rows(tab).toString());
    }

    /** Undo gives back the cuts before the edit, and those are what Yes saves. */
    @Test
    public void tabFormUndoneEditIsNotSaved() {
        ActionListeCarottesMissionActivity cores = coreList(missionWithCores());
        ExpandableListView list = cores.findViewById(R.id.lviewDecoupeCoresCarListe);
        CutRunActivity cut = cutScreen(cores, 1, 0);
        RecyclerCutActivity tab = tabForm(cut, "40");

        typeInRow(tab, 0, R.id.edtCMlg, "30");
        // Undo returns the rows to the state before the length edit, 40 cm each.
        Host.click(tab, R.id.btnCMundo);
        assertEquals("[[01] -A 0-40, [02] -B 40-80, [03] -C 80-120]", rows(tab).toString());
        tab.onBackPressed();
        Host.answer(DialogInterface.BUTTON_POSITIVE); // Warning : Save cuts ?
        Host.back(tab);

        Host.back(cut);
        // Yes saved the restored 40/40/40 cuts, not the undone 30.
        assertEquals(SHORT + " | A:40 cm,  B:40 cm,  C:40 cm.", childText(list, 1, 0));
    }

    /** Cuts made on the cursor go to the manual tab form (request 222); No there keeps them. */
    @Test
    public void manualTabFormLeftWithNoKeepsTheCursorCuts() {
        ActionListeCarottesMissionActivity cores = coreList(missionWithCores());
        CutRunActivity cut = cutScreen(cores, 1, 0);
        // 50 % of the 120 cm core is a cut at 60 cm. Cancelling the piece dialog still keeps the
        // cut.
        cutOnCursor(cut, 50, null);
        // No interval is typed, so Table opens the form on the existing cursor cut.
        RecyclerCutActivity tab = tabForm(cut, null);
        typeInRow(tab, 0, R.id.edtCMlg, "20");
        // Here A shrinks to 0-20 while B stays at 60-120: unlike the auto mode above, nothing else
        // moves.
        assertEquals("[[01] -A 0-20, [02] -B 60-120]", rows(tab).toString());
        tab.onBackPressed();
        Host.answer(DialogInterface.BUTTON_NEGATIVE); // Warning : Save cuts ? No

        Host.back(tab);
        // After No, the cut screen stays open, and MainActivity.lDecoupesOfRun2Cut still holds the
        // cursor cut at 60 cm.
        assertTrue(!cut.isFinishing());
        assertEquals("[" + SHORT + "-A 0-60, " + SHORT + "-B 60-120]", cuts().toString());
    }

    @Test
    public void cutScreenRefusesWrongIntervalsAndRepeatedCuts() {
        ActionListeCarottesMissionActivity cores = coreList(missionWithCores());
        CutRunActivity cut = cutScreen(cores, 1, 0);

        // An empty interval and an interval of 0 are both refused, whether Graph or Table is used.
        Host.click(cut, R.id.btnCutRunEveryGraph);
        assertEquals("Wrong cut interval", ShadowToast.getTextOfLatestToast());
        Host.type(cut, R.id.edtCutRunEvery, "0");
        Host.click(cut, R.id.btnCutRunEveryTab);
        assertEquals("Wrong cut interval", ShadowToast.getTextOfLatestToast());
        // The cursor at 0 % points at the core's top, depth 0, which counts as a cut already
        // there.
        cutOnCursor(cut, 0, null);
        assertEquals("Already defined cut", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", cuts().toString());
        cutOnCursor(cut, 50, null);
        // The toast record is cleared, so the next assertion can only pass on a toast raised by
        // the repeated cut at 60 cm.
        ShadowToast.reset();
        cutOnCursor(cut, 50, null);
        assertEquals("Already defined cut", ShadowToast.getTextOfLatestToast());
        // An interval cut is refused while cursor cuts exist, and the single cut at 60 cm is left
        // as it was.
        Host.type(cut, R.id.edtCutRunEvery, "40");
        Host.click(cut, R.id.btnCutRunEveryGraph);
        assertEquals("Cuts exist. Delete cuts before", ShadowToast.getTextOfLatestToast());
        assertEquals("[" + SHORT + "-A 0-60, " + SHORT + "-B 60-120]", cuts().toString());
    }

    /** A short core saved without a length cannot be cut, from the short-core list or the core list. */
    @Test
    public void coreWithoutLengthCannotBeCut() {
        MainActivity main = missionWithCores();
        // An empty cap-to-cap length saves a second short core with no length.
        ActionCarotteCourteActivity single = shortCore(main, "");
        Host.click(single, R.id.btnListeSampleCCCut); // the newest core's row comes first
        assertEquals("Length is not defined. Cannot cut", ShadowToast.getTextOfLatestToast());
        // The short-core screen is closed before the core list is opened from the main screen.
        single.finish();
        Host.back(single);

        ActionListeCarottesMissionActivity cores = coreList(main);
        // That lengthless core makes a third group, index 2. Tapping its row shows a dialog
        // instead of opening the cut screen.
        clickChild((ExpandableListView) cores.findViewById(R.id.lviewDecoupeCoresCarListe), 2, 0);
        assertEquals("Cap to cap length not defined. Cannot cut !",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Edit on a short core's header opens its editor (MODIF_FROM_CUT); the change shows in the list. */
    @Test
    public void shortCoreEditedFromTheListKeepsItsNewLength() {
        ActionListeCarottesMissionActivity cores = coreList(missionWithCores());
        ExpandableListView list = cores.findViewById(R.id.lviewDecoupeCoresCarListe);
        clickGroupButton(list, 1, R.id.btnWidExpListGroupEdit);
        EditCarCourteOSMapActivity edit = Host.next(cores, EditCarCourteOSMapActivity.class);
        // The editor's title names the core and its site LAC, as entered in shortCore.
        assertEquals("Edit core " + SHORT + " (LAC)", Host.text(edit, R.id.txtActEditCCTitle));
        Host.type(edit, R.id.edtActEditCCLCap2Cap, "100");
        Host.click(edit, R.id.btnActEditCCFin);
        Host.answer(DialogInterface.BUTTON_POSITIVE); // Save core ... before ?

        Host.back(edit);
        // The new length of 100 cm shows in the list once the editor is closed, and it is written
        // to the core's file.
        assertEquals(SHORT + " | 100 cm", childText(list, 1, 0));
        assertTrue(runFile(SHORT).contains("100.0"));
    }

    /** Edit on a long core's header opens the multi-run screen; a run added there is the core's. */
    @Test
    public void longCoreEditedFromTheListAddsRunsAtItsSiteAndRepository() {
        ActionListeCarottesMissionActivity cores = coreList(missionWithCores());
        clickGroupButton((ExpandableListView) cores.findViewById(R.id.lviewDecoupeCoresCarListe), 0,
                R.id.btnWidExpListGroupEdit);
        CarotteLongueActivity runs = Host.next(cores, CarotteLongueActivity.class);
        // The title names the last run so far, 02.
        assertEquals("LC : Recovery core I, Hole A (last core : " + LONG + "-A-02)", Host.text(runs, R.id.txtCarLongTitre));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the menu takes one click a second
        Host.click(runs, R.id.btnCLNewRun);

        // The new run is the third run of the first long core in MainActivity.lLongCarottes. It
        // takes the next run number, the core's repository and its location from the existing runs
        // written by longCore.
        Carotte run3 = MainActivity.lLongCarottes.get(0).getlCarottes().get(2);
        assertEquals(LONG + "-A-03", run3.getNomCarotte());
        assertEquals("ABC", run3.getLieuStockage());
        assertEquals(45.2, run3.getGeoloc().getLatitude(), 1e-9);
    }

    @Test
    public void goToOpensTheMapOnTheLongCore() {
        ActionListeCarottesMissionActivity cores = coreList(missionWithCores());
        clickGroupButton((ExpandableListView) cores.findViewById(R.id.lviewDecoupeCoresCarListe), 0,
                R.id.btnWidExpListGroupGoto);
        GotoOSMapActivity map = Host.next(cores, GotoOSMapActivity.class);
        // The map screen shows the long core's name and the coordinates given in longCore.
        assertEquals("Go to multi-runs", Host.text(map, R.id.txtGotoOSMapTitle));
        assertEquals(LONG, Host.text(map, R.id.txtGotoOSMapName));
        // Both sides use String.format with the default locale, so the check holds whatever the
        // decimal separator.
        assertEquals(String.format("%.5f", 45.2), Host.text(map, R.id.txtGotoOSMapLat));
        assertEquals(String.format("%.5f", 5.7), Host.text(map, R.id.txtGotoOSMapLon));
    }

    /**
     * Opening the multi-run screen creates the long core LC<yy>-II at once, still without runs;
     * from there the user goes to the short cores and cuts one. The list must still address the
     * short core.
     */
    @Test
    public void listOpenedPastALongCoreWithoutRunsAddressesTheRightCore() {
        MainActivity main = missionWithCores();
        // The long core created here is the second one, LC<yy>-II. It has no runs, which the later
        // steps depend on.
        Host.click(main, R.id.btnMainMultipleRun);
        ActionCarotteLongueActivity multi = Host.next(main, ActionCarotteLongueActivity.class);
        Host.type(multi, R.id.edtRecoveryCoreRepository, "ABC");
        Host.select(multi, R.id.spinRecoveryCoreSiteType, 1);
        Host.select(multi, R.id.spinRecoveryCoreSiteSousType, 1);
        Host.select(multi, R.id.spinRecoveryCoreMatType, 1);
        Host.click(multi, R.id.btnRecoveryCoreNewCore);
        // The dialog for the new multi-runs core is accepted, and the multi-run screen opens.
        Host.answer(DialogInterface.BUTTON_POSITIVE); // Create new multi-runs core LC<yy>-II ?
        CarotteLongueActivity runs = Host.next(multi, CarotteLongueActivity.class);
        // The drawer icon opens the menu, and its item leads to the short-core screen.
        Host.click(runs, R.id.imgCarLongDrawerIcon);
        Host.drawer(runs, R.id.nav_cl_goto_single);
        ActionCarotteCourteActivity single = Host.next(runs, ActionCarotteCourteActivity.class);
        Host.click(single, R.id.btnListeSampleCCCut);

        ActionListeCarottesMissionActivity cores = Host.next(single, ActionListeCarottesMissionActivity.class);
        ExpandableListView list = cores.findViewById(R.id.lviewDecoupeCoresCarListe);
        // Still two groups in the list, and group 1, the short core, is the one expanded.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(1));
        CutRunActivity cut = cutScreen(cores, 1, 0);
        // The cut screen's title shows that the tap reached the 120 cm short core.
        assertEquals("Cut " + SHORT + " (Length 120.0 cm)", Host.text(cut, R.id.txtCutRunTitre));
    }

    // ---------------------------------------------------------------- the mission and its screens

    /**
     * Logs in, opens a new mission, records the short core through its screens, writes the long
     * core's two runs as the multi-run screen writes them, and reopens the mission from its files.
     */
    private static MainActivity missionWithCores() {
        // Logs in with code ABC and creates a new mission named CUTS.
        MainActivity main = Host.login("ABC");
        Host.newMission(main, "CUTS");
        // Only the first short-core screen is closed here. longCore then adds its runs to
        // MainActivity.missionCour.
        ActionCarotteCourteActivity single = shortCore(main, "120");
        single.finish();
        Host.back(single);
        longCore();
        // Reopens the mission so that both cores are read back from their saved files.
        Host.openMission(main);
        return main;
    }

    /** Single Run: site LAC, code LC, lake / deep basin, sediment; cap-to-cap length typed (or not). */
    private static ActionCarotteCourteActivity shortCore(MainActivity main, String lcap2cap) {
        // Choice 1 in each spinner is the same entry that longCore takes, by index 1, from
        // MainActivity's lists.
        Host.click(main, R.id.btnMainSingleRun);
        ActionCarotteCourteActivity single = Host.next(main, ActionCarotteCourteActivity.class);
        Host.type(single, R.id.edtCarCourteSiteGeo, "LAC");
        Host.type(single, R.id.edtCarCourteCodeSite, "LC");
        Host.select(single, R.id.spinCarCourteSiteType, 1);
        Host.select(single, R.id.spinCarCourteSiteSousType, 1);
        Host.select(single, R.id.spinCarCourteMatType, 1);
        Host.click(single, R.id.btnCarCourteNewSamp);
        EditCarCourteOSMapActivity edit = Host.next(single, EditCarCourteOSMapActivity.class);
        // The text typed here, even when empty, is what the core is saved with.
        Host.type(edit, R.id.edtActEditCCLCap2Cap, lcap2cap);
        Host.click(edit, R.id.btnActEditCCFin);
        // Accepting the save dialog writes the core, and Host.back then returns to the short-core
        // screen.
        Host.answer(DialogInterface.BUTTON_POSITIVE); // Save core ... before ?
        Host.back(edit);
        return single;
    }

    /** Runs 1 and 2 of LC<yy>-I (hole A), as CarotteLongueActivity builds, computes and saves them. */
    private static void longCore() {
        // The runs are tied to the current mission and share one corer and one location, 45.2 /
        // 5.7, which the map and new-run tests read back.
        Mission m = MainActivity.missionCour;
        ConfigCarottier corer = ConfigCarottier.valueOf("UWITEC NIEDERREITER 63-3m TC");
        GeoLoc where = new GeoLoc(45.2, 5.7, 200, 5, new Calendrier(), GeolocModele.POINT_GPS);
        List<Carotte> runs = new ArrayList<>();
        float[] lcap2cap = {150, 120};
        float[] lsedi = {140, 110};
        for (int r = 1; r <= 2; r++) {
            // Both runs are hole 1 of the same core and are numbered r = 1 and 2.
            Carotte run = new Carotte("LAC", MainActivity.tlTypeEnvironnement[1].getTypeEnvironnements().get(1), "LC",
                    where, 1, m.getResponsables(), m, corer, "ABC", 0f,
                    MainActivity.lTypeMatiere.getTypeMatieres().get(1),
                    MainActivity.lPlateforme.getPlateformes().get(1), DataType.RUN, 1, r, 0);
            // The run is added to the list before calcRunVars, so the list it is given already
            // contains it.
            runs.add(run);
            // calcRunVars is called once to set up the new run, then again after each length is
            // set, naming the field that changed.
            run.calcRunVars(runs, "newRun");
            run.setCarLCap2Cap(lcap2cap[r - 1]);
            run.calcRunVars(runs, "carLFinal");
            run.setCarLSedi(lsedi[r - 1]);
            run.calcRunVars(runs, "carLSedi");
            // GereCarotte.sauve writes each run once its lengths are computed.
            GereCarotte.sauve(run);
        }
    }

    /** Main screen "Sample Management". */
    private static ActionListeCarottesMissionActivity coreList(MainActivity main) {
        // The Sample Management button opens the core list of the current mission.
        Host.click(main, R.id.btnMainGestionCore);
        return Host.next(main, ActionListeCarottesMissionActivity.class);
    }

    /** Taps a run or short core in the list: the cut screen opens on it. */
    private static CutRunActivity cutScreen(ActionListeCarottesMissionActivity cores, int group, int child) {
        // clickChild expands the group, then taps the row.
        clickChild((ExpandableListView) cores.findViewById(R.id.lviewDecoupeCoresCarListe), group, child);
        return Host.next(cores, CutRunActivity.class);
    }

    /** Cut every ... cm, Table: the tab form opens. */
    private static RecyclerCutActivity tabForm(CutRunActivity cut, String interval) {
        // With a null interval the field is left as it is, which leads to the manual form when
        // cursor cuts exist.
        if (interval != null) {
            Host.type(cut, R.id.edtCutRunEvery, interval);
        }
        Host.click(cut, R.id.btnCutRunEveryTab);
        return Host.next(cut, RecyclerCutActivity.class);
    }

    /** Moves the seek bar, cuts on the cursor and answers the core-piece dialog (null: Cancel). */
    private static void cutOnCursor(CutRunActivity cut, int percent, String piece) {
        ((SeekBar) cut.findViewById(R.id.skbCutRun)).setProgress(percent);
        // If the cut is refused, no piece dialog appears, so the method returns right after the
        // click.
        Host.click(cut, R.id.btnCutRunCutOnCursor);
        // The dialog is found by the tag under which the cut screen shows it.
        DialogFragment ask = (DialogFragment) cut.getFragmentManager().findFragmentByTag("SaisieEchantillonFragment");
        if (ask == null || !ask.isAdded()) {
            return;
        }
        View v = ask.getView();
        if (piece == null) {
            // Cancel: the cut stays, but no piece is recorded.
            v.findViewById(R.id.btnSaisieEchantillonCancel).performClick();
        } else {
            ((EditText) v.findViewById(R.id.edtSaisieEchantillonGetComment)).setText(piece);
            v.findViewById(R.id.btnSaisieEchantillonOK).performClick();
        }
        // Lets the dialog's result be handled before the caller looks at the cuts.
        Host.idle();
    }

    /** The screen as the user sees it, schema included. */
    private static void drawScreen(Activity a) {
        // Width and height are raised to at least 1, because createBitmap refuses a size of 0,
        // which a view has before layout.
        View screen = a.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /** Current cuts of the run on the cut screen, as "name top-bottom". */
    private static List<String> cuts() {
        List<String> out = new ArrayList<>();
        // Reads the sections of the run on the cut screen from MainActivity's static list.
        for (CarSection cs : MainActivity.lDecoupesOfRun2Cut) {
            // Depths are printed with no decimals, so the text does not depend on the locale.
            out.add(cs.getNomSection() + String.format(" %.0f-%.0f", cs.getTop(), cs.getBottom()));
        }
        return out;
    }

    /** Rows of the tab form as shown: "name top-bottom". */
    private static List<String> rows(RecyclerCutActivity tab) {
        // Idles first so that rows changed by the last action are laid out before they are read.
        RecyclerView rv = tab.findViewById(R.id.rvCMRecyclerView);
        Host.idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View line = rv.findViewHolderForAdapterPosition(i).itemView;
            // Each row is read as its section name, top and bottom, in that order.
            out.add(text(line, R.id.txtCMNomSection) + " " + text(line, R.id.edtCMtop) + "-" + text(line, R.id.edtCMbottom));
        }
        return out;
    }

    /** Types into a field of a row of the tab form as the user does: touch it, type, leave it. */
    private static void typeInRow(RecyclerCutActivity tab, int row, int field, String value) {
        RecyclerView rv = tab.findViewById(R.id.rvCMRecyclerView);
        EditText e = rv.findViewHolderForAdapterPosition(row).itemView.findViewById(field);
        // Touches the field, gives it focus, types the value and then takes the focus away, as a
        // user would. The form's validations and toasts happen during these steps, and Host.idle
        // lets them finish.
        e.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        e.requestFocus();
        e.setText(value);
        e.clearFocus();
        Host.idle();
    }

    /** Section letters of the SEC files written for the mission. */
    private static List<String> sectionFiles() {
        List<String> out = new ArrayList<>();
        // Lists every file of the mission's storage directory.
        for (File f : new File(RootParams.getUNITROOTPrelevement(MainActivity.missionCour.getBddId())).listFiles()) {
            if (f.getName().contains("~SEC~")) {
                // The section letter is taken from field 7 of the name split on "~".
                out.add(f.getName().split("~")[7]);
            }
        }
        // The letters are sorted because listFiles returns files in no set order.
        Collections.sort(out);
        return out;
    }

    /** The XML file of a core or run, found by its name. */
    private static String runFile(String name) {
        // If no core is found by this name, the runs of the first long core are searched; if
        // several match, the last one is used.
        Carotte c = Carotte.getCarotteByName(name);
        if (c == null) {
            for (Carotte r : MainActivity.lLongCarottes.get(0).getlCarottes()) {
                c = r.getNomCarotte().equals(name) ? r : c;
            }
        }
        for (File f : new File(RootParams.getUNITROOTPrelevement(MainActivity.missionCour.getBddId())).listFiles()) {
            // A core's file name starts with CAROTTE, then the core's database id between "~"
            // signs.
            if (f.getName().startsWith("CAROTTE~" + c.getBddId() + "~")) {
                try {
                    // All whitespace is removed so that piece(...) can match the XML however it is
                    // indented.
                    return new String(Files.readAllBytes(f.toPath()), "UTF-8").replaceAll("\\s+", "");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        // Reached when no file has the core's id.
        throw new AssertionError("no file for " + name);
    }

    /** A core piece as written in its run's file (blanks left out). */
    private static String piece(String name, String remark, float depth) {
        // With one decimal and a dot, the depth is written the way it appears in the file, e.g. 30
        // becomes "30.0" in any locale.
        String d = String.format("%.1f", depth).replace(',', '.');
        // Core piece tags in file order. Whitespace is removed from the result, as runFile removes
        // it from the file.
        return ("<core_piece_decoupe_nom>" + name + "</core_piece_decoupe_nom>"
                + "<core_piece_decoupe_private>0</core_piece_decoupe_private>"
                + "<core_piece_decoupe_rem>" + remark + "</core_piece_decoupe_rem>"
                + "<core_piece_decoupe_z_top>" + d + "</core_piece_decoupe_z_top>").replaceAll("\\s+", "");
    }

    /**
     * Builds the group's header view from the adapter and clicks one of its buttons.
     */
    private static void clickGroupButton(ExpandableListView list, int group, int button) {
        View v = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        v.findViewById(button).performClick();
        Host.idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Expands the group, then clicks the child at its flat position as the list would, so the
     * list's child click listener runs.
     */
    private static void clickChild(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        View v = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        list.performItemClick(v, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        Host.idle();
    }

    /**
     * The group's name and run summary, joined by " | ".
     */
    private static String groupText(ExpandableListView list, int group) {
        View v = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        return ((TextView) v.findViewById(R.id.txtExpListGroupNom)).getText() + " | "
                + ((TextView) v.findViewById(R.id.txtExpListGroupNbRuns)).getText();
    }

    /**
     * The child's core name and its sections or length, joined by " | ".
     */
    private static String childText(ExpandableListView list, int group, int child) {
        View v = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        return ((TextView) v.findViewById(R.id.txtExpListDetailNomCar)).getText() + " | "
                + ((TextView) v.findViewById(R.id.txtExpListDetailSections)).getText();
    }
}
