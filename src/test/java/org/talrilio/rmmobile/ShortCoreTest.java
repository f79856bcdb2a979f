/*
 * Plays the single-run (short core) screens under Robolectric: recording cores through the editor,
 * listing them newest first, editing, cutting and locating them from their rows, and the refusals
 * for missing site, duplicate number, missing length or coring failure. Most tests start with
 * openMission and recordTwoCores, which leave CORE1 (52 cm cap to cap, 48 cm sediment, latitude
 * 45.1) and CORE2 (60 cm, 55 cm, 45.2) saved. Results are checked three ways: the row texts from
 * rows, the XML core files from coreFiles and the in-memory cores from Carotte and MainActivity.
 * answer checks each confirmation's message as well as pressing its button.
 */
package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.shared.ConfigCarottierUsage;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.rmission1.ActionListeCarottesMissionActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.ActionCarotteCourteActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.EditCarCourteOSMapActivity;
import org.talrilio.rmmobile.rmission1.decoupecarotte.CutRunActivity;
import org.talrilio.rmmobile.rmission1.osmap.GotoOSMapActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Short (single-run) cores recorded, edited, cut and located from the single-run screen. */
@RunWith(RobolectricTestRunner.class)
public class ShortCoreTest {

    /**
     * The two-digit year from Calendrier, computed once for the expected core names.
     */
    private static final String YY = new Calendrier().getAnnee2digits();
    /**
     * Core names are the upper-cased code LC, the year and a two-digit run number, so CORE1 ends
     * in -01 and CORE2 in -02.
     */
    private static final String CORE1 = "LC" + YY + "-01";
    private static final String CORE2 = "LC" + YY + "-02";

    @Test
    public void recordsTwoShortCoresSavedListedAndReadBackAfterReopening() throws Exception {
        ActionCarotteCourteActivity single = singleRunScreen(openMission());
        recordTwoCores(single);

        // One file per saved core.
        assertEquals(2, coreFiles().size());
        assertEquals(Arrays.asList(CORE2 + " 60 cm", CORE1 + " 52 cm"), rows(single));

        single = singleRunScreen(reopenMission());
        assertEquals(Arrays.asList(CORE2 + " 60 cm", CORE1 + " 52 cm"), rows(single));
        // The core is looked up by name after reopening, so its fields come from the file.
        Carotte core1 = Carotte.getCarotteByName(CORE1);
        assertEquals("LAC", core1.getSiteGeo());
        assertEquals("UWITEC PILOTE 90", core1.getCarottier().getNomConfig());
        // 48 is the sediment length typed by fill for CORE1.
        assertEquals(48f, core1.getCarLSedi(), 0.01);
        assertEquals(45.1, core1.getGeoloc().getLatitude(), 1e-5);
    }

    @Test
    public void editsAShortCoreFromItsRow() throws Exception {
        ActionCarotteCourteActivity single = singleRunScreen(openMission());
        recordTwoCores(single);

        // Row 1 is CORE1, the older core.
        rowButton(single, 1, R.id.btnListeSampleCCEdit);
        EditCarCourteOSMapActivity editor = Host.next(single, EditCarCourteOSMapActivity.class);
        assertEquals("Edit core " + CORE1 + " (LAC)", Host.text(editor, R.id.txtActEditCCTitle));
        // The stored cap-to-cap length 52 is shown as a float, "52.0".
        assertEquals("52.0", Host.text(editor, R.id.edtActEditCCLCap2Cap));
        Host.type(editor, R.id.edtActEditCCLCap2Cap, "50");
        Host.click(editor, R.id.btnActEditCCFin);
        answer("Save core " + CORE1 + " before ?", DialogInterface.BUTTON_POSITIVE);
        Host.back(editor);

        assertEquals(Arrays.asList(CORE2 + " 60 cm", CORE1 + " 50 cm"), rows(single));
        // The new length is written to CORE1's file as <l_total>50.0</l_total>.
        assertTrue(coreFiles().stream().anyMatch(s -> s.contains(CORE1) && s.contains("<l_total>50.0</l_total>")));
    }

    @Test
    public void cutsAShortCoreFromItsRow() throws Exception {
        ActionCarotteCourteActivity single = singleRunScreen(openMission());
        recordTwoCores(single);

        // Row 0 is CORE2, the newest.
        rowButton(single, 0, R.id.btnListeSampleCCCut);
        ActionListeCarottesMissionActivity list = Host.next(single, ActionListeCarottesMissionActivity.class);
        ExpandableListView groups = list.findViewById(R.id.lviewDecoupeCoresCarListe);
        assertTrue(groups.isGroupExpanded(1));
        // Flat position 2 is clicked; run2Cut confirms that it picks CORE2's cut.
        groups.performItemClick(groups.getChildAt(2), 2, groups.getItemIdAtPosition(2));
        Host.idle();
        CutRunActivity cut = Host.next(list, CutRunActivity.class);

        assertEquals(CORE2, MainActivity.run2Cut.getNomCarotte());
        // The cut title gives CORE2's cap-to-cap length, 60.0.
        assertEquals("Cut " + CORE2 + " (Length 60.0 cm)", Host.text(cut, R.id.txtCutRunTitre));
    }

    @Test
    public void editingFromTheCutListWritesTheCoreBack() throws Exception {
        ActionCarotteCourteActivity single = singleRunScreen(openMission());
        recordTwoCores(single);
        rowButton(single, 0, R.id.btnListeSampleCCCut);
        ActionListeCarottesMissionActivity list = Host.next(single, ActionListeCarottesMissionActivity.class);

        ExpandableListView groups = list.findViewById(R.id.lviewDecoupeCoresCarListe);
        // The edit button of group row 0 opens CORE1, as the title shows.
        assertTrue(groups.getChildAt(0).findViewById(R.id.btnWidExpListGroupEdit).performClick());
        Host.idle();
        EditCarCourteOSMapActivity editor = Host.next(list, EditCarCourteOSMapActivity.class);
        assertEquals("Edit core " + CORE1 + " (LAC)", Host.text(editor, R.id.txtActEditCCTitle));
        Host.type(editor, R.id.edtActEditCCLSedi, "45");
        Host.click(editor, R.id.btnActEditCCFin);
        answer("Save core " + CORE1 + " before ?", DialogInterface.BUTTON_POSITIVE);

        // Saving from an editor opened by the cut list finishes the editor without a back press.
        assertTrue(editor.isFinishing());
        // Both the in-memory core and its file carry the new sediment length.
        assertEquals(45f, Carotte.getCarotteByName(CORE1).getCarLSedi(), 0.01);
        assertTrue(coreFiles().stream().anyMatch(s -> s.contains(CORE1) && s.contains("<l_sedi>45.0</l_sedi>")));
    }

    @Test
    public void locatesAShortCoreFromItsRow() throws Exception {
        ActionCarotteCourteActivity single = singleRunScreen(openMission());
        recordTwoCores(single);

        // Row 1 opens the map at CORE1.
        rowButton(single, 1, R.id.btnListeSampleCCGoto);
        GotoOSMapActivity map = Host.next(single, GotoOSMapActivity.class);

        assertEquals(CORE1, Host.text(map, R.id.txtGotoOSMapName));
        // Coordinates are shown with five decimals: 45.1 gives "45.10000".
        assertEquals("45.10000", Host.text(map, R.id.txtGotoOSMapLat));
        assertEquals("5.90000", Host.text(map, R.id.txtGotoOSMapLon));
    }

    @Test
    public void newCoreNeedsASiteAndAFreeNumber() throws Exception {
        ActionCarotteCourteActivity single = singleRunScreen(openMission());
        // Only the spinners are set; site and code stay empty, so the new-core button refuses.
        chooseEnvironmentAndMaterial(single);
        Host.click(single, R.id.btnCarCourteNewSamp);
        assertTrue(ShadowToast.showedToast("Location and prefix code required."));
        assertNull(shadowOf(single).getNextStartedActivity());

        recordTwoCores(single);
        // Number 2 is already taken by CORE2, so the new core is refused.
        Host.type(single, R.id.edtCarCourteCoreNum, "2");
        Host.click(single, R.id.btnCarCourteNewSamp);
        assertEquals("Core number : existing core number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(single).getNextStartedActivity());
    }

    @Test
    public void cutIsRefusedWithoutCapToCapLengthOrAfterACoringFailure() throws Exception {
        ActionCarotteCourteActivity single = singleRunScreen(openMission());
        // CORE1 is opened with no lengths at all.
        newCore(single);
        EditCarCourteOSMapActivity editor = Host.next(single, EditCarCourteOSMapActivity.class);
        // Cutting is refused because the cap-to-cap length is not set yet.
        Host.drawer(editor, R.id.nav_cc_cut);
        answer("Cap to cap length not defined. Cannot cut !", DialogInterface.BUTTON_POSITIVE);
        // "Save and new" saves CORE1 without a length and moves the editor on to CORE2.
        Host.click(editor, R.id.btnActEditCCSaveAndNewCore);
        answer("Create new core (" + CORE2 + ") ?", DialogInterface.BUTTON_POSITIVE);
        Host.type(editor, R.id.edtActEditCCLCap2Cap, "30");
        // Ticking the aborted box marks CORE2 as a coring failure, which then blocks cutting even
        // with a length of 30.
        editor.findViewById(R.id.cbxActEditCCAborted).performClick();
        Host.drawer(editor, R.id.nav_cc_cut);
        assertEquals("Coring failure. Nothing to cut", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        Host.click(editor, R.id.btnActEditCCFin);
        answer("Save core " + CORE2 + " before ?", DialogInterface.BUTTON_POSITIVE);
        Host.back(editor);

        // Row 1 is CORE1 with no length and row 0 is CORE2, the failed core; each is refused for
        // its own reason.
        rowButton(single, 1, R.id.btnListeSampleCCCut);
        assertEquals("Length is not defined. Cannot cut", ShadowToast.getTextOfLatestToast());
        rowButton(single, 0, R.id.btnListeSampleCCCut);
        assertEquals("Coring failure. Nothing to cut", ShadowToast.getTextOfLatestToast());
        // A failed core cannot be edited from its row either.
        rowButton(single, 0, R.id.btnListeSampleCCEdit);
        assertEquals("Nothing to edit", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(single).getNextStartedActivity());
    }

    @Test
    public void leavingWithoutSavingDropsTheNewCoreAndResetLocationClearsTheSite() throws Exception {
        ActionCarotteCourteActivity single = singleRunScreen(openMission());
        newCore(single);
        EditCarCourteOSMapActivity editor = Host.next(single, EditCarCourteOSMapActivity.class);
        // Leaving and answering No drops the new CORE1: no row and no file remain.
        editor.onBackPressed();
        answer("Save core " + CORE1 + " before ?", DialogInterface.BUTTON_NEGATIVE);
        Host.back(editor);
        assertEquals(0, rows(single).size());
        assertEquals(0, coreFiles().size());

        // The site typed earlier is still on the screen, so the button opens an editor without
        // calling newCore.
        Host.click(single, R.id.btnCarCourteNewSamp);
        editor = Host.next(single, EditCarCourteOSMapActivity.class);
        Host.drawer(editor, R.id.nav_new_loc);
        // Reset location is confirmed first, then the save question; the core is saved with no
        // length ("-") and both site fields come back empty.
        answer("Reset location ?", DialogInterface.BUTTON_POSITIVE);
        answer("Save core " + CORE1 + " before ?", DialogInterface.BUTTON_POSITIVE);
        Host.back(editor);
        assertEquals(Arrays.asList(CORE1 + " -"), rows(single));
        assertEquals("", Host.text(single, R.id.edtCarCourteSiteGeo));
        assertEquals("", Host.text(single, R.id.edtCarCourteCodeSite));

        // a core kept by "Save and new core" then "No", changed and left without saving, stays as it was saved
        newCore(single);
        editor = Host.next(single, EditCarCourteOSMapActivity.class);
        fill(editor, "45.2", "60", "55");
        Host.click(editor, R.id.btnActEditCCSaveAndNewCore);
        // Answering No keeps the editor on CORE2, which "Save and new" has already saved with 60
        // cm.
        answer("Create new core (LC" + YY + "-03) ?", DialogInterface.BUTTON_NEGATIVE);
        // This change to 70 is then dropped by leaving with No, so the row still shows 60 cm.
        Host.type(editor, R.id.edtActEditCCLCap2Cap, "70");
        editor.onBackPressed();
        answer("Save core " + CORE2 + " before ?", DialogInterface.BUTTON_NEGATIVE);
        Host.back(editor);
        assertEquals(Arrays.asList(CORE2 + " 60 cm", CORE1 + " -"), rows(single));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in and creates a mission whose first corer config is usable for single runs. */
    private static MainActivity openMission() {
        // The config at index 1 is given SINGLE usage before the mission is created, so it can be
        // used for single runs.
        MainActivity main = Host.login("ABC");
        // what ticking the SINGLE box of ChoixCarottiersActivity does
        MainActivity.lConfigCarottier.getConfigCarottiers().get(1).addlUsedAs(ConfigCarottierUsage.SINGLE);
        Host.newMission(main, "LAKES");
        return main;
    }

    /** A new start of the app that opens the mission again from its files. */
    private static MainActivity reopenMission() {
        MainActivity main = Host.login("ABC");
        Host.openMission(main);
        return main;
    }

    private static ActionCarotteCourteActivity singleRunScreen(MainActivity main) {
        Host.click(main, R.id.btnMainSingleRun);
        return Host.next(main, ActionCarotteCourteActivity.class);
    }

    private static void chooseEnvironmentAndMaterial(ActionCarotteCourteActivity single) {
        Host.select(single, R.id.spinCarCourteSiteType, 1);
        Host.select(single, R.id.spinCarCourteSiteSousType, 1);
        Host.select(single, R.id.spinCarCourteMatType, 1);
    }

    /** Site LAC, code LC: asks for a new core. */
    private static void newCore(ActionCarotteCourteActivity single) {
        Host.type(single, R.id.edtCarCourteSiteGeo, "LAC");
        Host.type(single, R.id.edtCarCourteCodeSite, "LC");
        chooseEnvironmentAndMaterial(single);
        Host.click(single, R.id.btnCarCourteNewSamp);
    }

    /** Two cores with corer, position and lengths, the second one through "Save and new core". */
    private static void recordTwoCores(ActionCarotteCourteActivity single) {
        newCore(single);
        EditCarCourteOSMapActivity editor = Host.next(single, EditCarCourteOSMapActivity.class);
        fill(editor, "45.1", "52", "48");
        Host.click(editor, R.id.btnActEditCCSaveAndNewCore);
        answer("Create new core (" + CORE2 + ") ?", DialogInterface.BUTTON_POSITIVE);
        fill(editor, "45.2", "60", "55");
        Host.click(editor, R.id.btnActEditCCFin);
        answer("Save core " + CORE2 + " before ?", DialogInterface.BUTTON_POSITIVE);
        Host.back(editor);
    }

    private static void fill(EditCarCourteOSMapActivity editor, String lat, String cap2cap, String sedi) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the map comes 50 ms after the screen
        // Index 1 of the corer spinner picks a corer that is usable for single runs.
        Host.select(editor, R.id.spinActEditCCCarottier, 1);
        Host.click(editor, R.id.txtActEditCCCoords);
        View coords = Host.dialog(editor, "EditCarotteCourteFragment");
        ((TextView) coords.findViewById(R.id.txtCLEditCoordsLat)).setText(lat);
        ((TextView) coords.findViewById(R.id.txtCLEditCoordsLon)).setText("5.9");
        ((TextView) coords.findViewById(R.id.txtCLEditCoordsAlt)).setText("400");
        ((TextView) coords.findViewById(R.id.txtCLEditCoordsAcc)).setText("5");
        // The click result is not asserted here, unlike in rowButton.
        coords.findViewById(R.id.btnCLEditCoordsOK).performClick();
        Host.idle();
        Host.type(editor, R.id.edtActEditCCLCap2Cap, cap2cap);
        Host.type(editor, R.id.edtActEditCCLSedi, sedi);
    }

    /** Checks the message of the dialog on top and presses one of its buttons. */
    private static void answer(String message, int button) {
        // Takes the latest dialog of any kind and casts it, so a non-alert dialog on top fails
        // with a ClassCastException.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The exact message is checked, so each answer also confirms which question was asked.
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(button).performClick();
        Host.idle();
    }

    /** Texts of the core rows of the single-run screen (name and cap-to-cap length), newest first. */
    private static List<String> rows(Activity single) {
        // Each row gives name and length joined by a space; a core without a length shows "-".
        ViewGroup list = single.findViewById(R.id.layoutCarCourtesContainer);
        List<String> res = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            res.add(((TextView) row.findViewById(R.id.txtListeSampleCCNom)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txtListeSampleCCLong)).getText());
        }
        return res;
    }

    private static void rowButton(Activity single, int row, int button) {
        ViewGroup list = single.findViewById(R.id.layoutCarCourtesContainer);
        // Fails if the button at that row has no click listener.
        assertTrue(list.getChildAt(row).findViewById(button).performClick());
        Host.idle();
    }

    /** Contents of the mission's short-core files CAROTTE~...~CAR~...xml. */
    private static List<String> coreFiles() throws Exception {
        // The folder is the mission's sampling folder, found by the mission's database id.
        File dir = new File(RootParams.getUNITROOTPrelevement(MainActivity.missionCour.getBddId()));
        List<String> res = new ArrayList<>();
        // Only files whose names start with CAROTTE~, contain ~CAR~ and end in .xml are read, each
        // decoded as UTF-8.
        for (File f : dir.listFiles((d, n) -> n.startsWith("CAROTTE~") && n.contains("~CAR~") && n.endsWith(".xml"))) {
            res.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return res;
    }
}
