/*
 * Drives the sampling screens of the app under Robolectric as a user would, then checks what the
 * user sees, the files written under the mission folder and the samples read back when the mission
 * is reopened. Each test logs in, opens a mission and goes from the main screen to a sample list
 * or core screen and on to the sample editor. Private helpers chain these steps: missionOpen or
 * reopen give the main screen, sampling and newSample reach the list and editor, and answer, tap
 * and location press dialog buttons. The tests share state through static fields of MainActivity,
 * ActionEchantillonActivity and EditEchantillonOSMapActivity, so an activity is fetched again from
 * its instance field after each re-creation.
 */
package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.ActionCarotteCourteActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.EditCarCourteOSMapActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.ActionCarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.echantillon.ActionEchantillonActivity;
import org.talrilio.rmmobile.rmission1.echantillon.EditEchantillonOSMapActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.utils.EnregSonActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Samples: record, edit, delete, relocate, from a core; media, remarks, GPS. */
@RunWith(RobolectricTestRunner.class)
public class SampleTest {

    @Test
    public void recordTwoSamplesWithGpsRemarkPhotoVideoAndSound() throws Exception {
        // The site code "lt" comes back upper-cased as the name prefix, followed by the two-digit
        // year from Calendrier and -SAM-01 for the first sample of the site.
        MainActivity main = missionOpen();
        ActionEchantillonActivity list = sampling(main);
        EditEchantillonOSMapActivity edit = newSample(list, "Lac Test", "lt");
        String yy = new Calendrier().getAnnee2digits();
        assertEquals("LT" + yy + "-SAM-01", Host.text(edit, R.id.txtActEditSampleName));

        // GPS is switched on and a fix is set before the coordinates dialog opens, so the
        // new-acquisition button has 45.2, 5.7 and 200 to take, and the label then starts with
        // "Acq ".
        Host.gps(true);
        Host.location(45.2, 5.7, 200);
        Host.click(edit, R.id.txtActEditSampleCoords);
        View coords = Host.dialog(edit, "EditCarotteCourteFragment");
        tap(coords, R.id.btnCLEditCoordsNewAcq);
        tap(coords, R.id.btnCLEditCoordsOK);
        assertTrue(Host.text(edit, R.id.txtActEditSampleCoords).startsWith("Acq "));
        // The remark item is reached through the drawer, which the icon opens first.
        Host.click(edit, R.id.imgEditSampleDrawerIcon);
        Host.drawer(edit, R.id.nav_sp_rem);
        View rem = Host.dialog(edit, "clEditRemarques");
        ((EditText) rem.findViewById(R.id.txtCLTextEditorText)).setText("grey clay");
        tap(rem, R.id.btnCLTextEditorOK);
        // Photo and video run through the camera helper, which also checks that the editor asked
        // for the matching capture action.
        camera(edit, R.id.btnActEditSamplePhoto, MediaStore.ACTION_IMAGE_CAPTURE);
        camera(edit, R.id.btnActEditSampleFilm, MediaStore.ACTION_VIDEO_CAPTURE);
        Host.click(edit, R.id.imgEditSampleDrawerIcon);
        Host.drawer(edit, R.id.nav_sp_son);
        EnregSonActivity son = Host.next(edit, EnregSonActivity.class);
        // The start button is pressed twice; after reopening, the first sample is expected to hold
        // exactly one audio.
        Host.click(son, R.id.btnEnregSonStart);
        Host.click(son, R.id.btnEnregSonStart);
        Host.back(son);

        // Confirming "Save and new" keeps the same editor and gives it the next name, -SAM-02.
        Host.click(edit, R.id.btnActEditSampleSaveAndNewSample);
        answer("Yes");
        assertEquals("LT" + yy + "-SAM-02", Host.text(edit, R.id.txtActEditSampleName));
        Host.click(edit, R.id.btnActEditSampleFin);
        answer("Yes");
        Host.back(edit);
        // The list shows the newest sample first.
        assertEquals(List.of("LT" + yy + "-SAM-02", "LT" + yy + "-SAM-01"), rowNames(list));
        // With two samples recorded, the list's number field reads 3.
        assertEquals("3", Host.text(list, R.id.edtSampleCoreNum));
        // One SAMPLE~ file per saved sample is expected in the mission folder.
        assertEquals(2, new File(RootParams.getUNITROOTPrelevement(MainActivity.missionCour.getBddId()))
                .list((d, n) -> n.startsWith("SAMPLE~")).length);

        // Reopening reads the samples from disk; in lEchantillons, index 0 is the oldest (SAM-01),
        // the opposite order to the list rows.
        reopen();
        Echantillon first = MainActivity.lEchantillons.get(0);
        assertEquals("LT" + yy + "-SAM-01", first.getNomEchantillon());
        // The site typed as "Lac Test" is stored upper-cased.
        assertEquals("LAC TEST", first.getSiteGeo());
        assertEquals(45.2, first.getGeoloc().getLatitude(), 1e-5);
        assertEquals(5.7, first.getGeoloc().getLongitude(), 1e-5);
        assertEquals("grey clay", first.getRemarquesSurEchantillon());
        // The photo file exists because the camera helper wrote three bytes to the path the app
        // gave it.
        assertTrue(new File(first.getPhotos()[0].getNomFichierOrg()).exists());
        assertTrue(first.getVideos()[0].getNomFichierOrg().endsWith(".mp4"));
        assertEquals(1, first.getAudios().length);
        assertEquals("LT" + yy + "-SAM-02", MainActivity.lEchantillons.get(1).getNomEchantillon());
    }

    @Test
    public void editDeleteAndRelocateSamplesFromTheList() {
        MainActivity main = missionOpen();
        ActionEchantillonActivity list = sampling(main);
        EditEchantillonOSMapActivity edit = newSample(list, "Lac Test", "lt");
        // Two samples are saved, so that later steps can edit one row and delete the other.
        Host.click(edit, R.id.btnActEditSampleSaveAndNewSample);
        answer("Yes");
        Host.click(edit, R.id.btnActEditSampleFin);
        answer("Yes");
        Host.back(edit);
        // Rows are newest first: child 0 is SAM-02 and child 1 is SAM-01.
        ViewGroup rows = list.findViewById(R.id.layoutSamplesContainer);

        // Edits SAM-01, the older row, which is the row that survives the delete below.
        tap(rows.getChildAt(1), R.id.btnListeSampleCCEdit);
        edit = Host.next(list, EditEchantillonOSMapActivity.class);
        assertEquals("Edit Sample", Host.text(edit, R.id.txtActEditSampleTitle));
        Host.type(edit, R.id.txtActEditOptSampleName, "north shore");
        Host.click(edit, R.id.btnActEditSampleFin);
        answer("Yes");
        Host.back(edit);
        // Deletes SAM-02 (row 0) once the confirmation is answered.
        tap(rows.getChildAt(0), R.id.btnListeSampleCCDelete);
        answer("Yes");
        assertEquals(1, rows.getChildCount());
        // After the delete, the first entry of the temp folder is expected to be a SAMPLE~ file.
        assertTrue(new File(RootParams.getUNITROOTTEMP()).list()[0].startsWith("SAMPLE~"));

        // a new location typed in the list, then back to the known one from the editor's drawer
        Host.click(list, R.id.btnSampleNewLocation);
        // No row is ticked and "Etang" is typed, so a new location is entered instead of a known
        // one.
        location(list, -1, "Etang");
        answer("Yes");
        // The list is fetched again from its static instance rather than through the old
        // reference.
        list = ActionEchantillonActivity.instance;
        assertEquals("ETANG", Host.text(list, R.id.edtSampleSiteGeo));
        // Passing site null keeps ETANG and sets only the code "et".
        edit = newSample(list, null, "et");
        Host.click(edit, R.id.imgEditSampleDrawerIcon);
        Host.drawer(edit, R.id.nav_new_loc);
        // Choosing a new location from the editor's drawer raises two dialogs: the first is
        // answered Yes and the second No.
        answer("Yes");
        answer("No");
        Host.back(edit);
        // Ticking row 0 with nothing typed goes back to the known location, which the LT code
        // shows.
        location(list, 0, null);
        answer("Yes");
        assertEquals("LT", Host.text(ActionEchantillonActivity.instance, R.id.edtSampleCodeSite));

        reopen();
        // After reopening, only the edited SAM-01 remains, carrying its optional name.
        assertEquals(1, MainActivity.lEchantillons.size());
        assertEquals("north shore", MainActivity.lEchantillons.get(0).getNomEchantillonOptionnel());
    }

    @Test
    public void recordSamplesFromAShortAndALongCore() {
        // a short core placed by GPS: its sample takes the core's name and coordinates
        MainActivity main = missionOpen();
        // The sample here comes from a short core, so the single-run screen is used instead of the
        // sample list.
        Host.click(main, R.id.btnMainSingleRun);
        ActionCarotteCourteActivity singles = Host.next(main, ActionCarotteCourteActivity.class);
        site(singles, "Lac Core", "lc", R.id.edtCarCourteSiteGeo, R.id.edtCarCourteCodeSite, R.id.spinCarCourteSiteType,
                R.id.spinCarCourteSiteSousType, R.id.spinCarCourteMatType);
        Host.click(singles, R.id.btnCarCourteNewSamp);
        EditCarCourteOSMapActivity core = Host.next(singles, EditCarCourteOSMapActivity.class);
        Host.gps(true);
        Host.location(45.2, 5.7, 200);
        Host.click(core, R.id.txtActEditCCCoords);
        View coords = Host.dialog(core, "EditCarotteCourteFragment");
        tap(coords, R.id.btnCLEditCoordsNewAcq);
        tap(coords, R.id.btnCLEditCoordsOK);
        // The core's name is read from the editor's field, so the sample name below can be built
        // from it.
        String coreName = core.carCour.getNomCarotte();

        Host.click(core, R.id.imgEditCCDrawerIcon);
        Host.drawer(core, R.id.nav_cc_get_sample);
        EditEchantillonOSMapActivity edit = Host.next(core, EditEchantillonOSMapActivity.class);
        // A sample taken from a core is named after the core, with -SAM-01 added.
        assertEquals(coreName + "-SAM-01", Host.text(edit, R.id.txtActEditSampleName));
        assertEquals("Sample associated with core " + coreName, edit.sampCour.getRemarquesSurEchantillon());
        // a remark typed, then the editor re-created (a turn): the remark and the core's position stay
        Host.drawer(edit, R.id.nav_sp_rem);
        View rem = Host.dialog(edit, "clEditRemarques");
        ((EditText) rem.findViewById(R.id.txtCLTextEditorText)).setText("top & base");
        tap(rem, R.id.btnCLTextEditorOK);
        // Toasts are cleared so that the null check after re-creation sees only toasts shown while
        // the editor was rebuilt.
        ShadowToast.reset();
        edit.recreate();
        Host.idle();
        // re-creation replaces the activity, so the new editor is taken from the static instance.
        edit = EditEchantillonOSMapActivity.instance;
        assertNull(ShadowToast.getLatestToast());
        Host.click(edit, R.id.btnActEditSampleFin);
        answer("Yes");

        // a long core without coordinates: warned, then two samples
        main = reopen();
        Host.click(main, R.id.btnMainMultipleRun);
        ActionCarotteLongueActivity multis = Host.next(main, ActionCarotteLongueActivity.class);
        site(multis, "Lac Long", "ll", R.id.edtRecoveryCoreSiteGeo, R.id.edtRecoveryCoreCodeSite, R.id.spinRecoveryCoreSiteType,
                R.id.spinRecoveryCoreSiteSousType, R.id.spinRecoveryCoreMatType);
        // Creating a long core asks for confirmation first.
        Host.click(multis, R.id.btnRecoveryCoreNewCore);
        answer("Yes");
        CarotteLongueActivity cl = Host.next(multis, CarotteLongueActivity.class);
        Host.click(cl, R.id.imgCarLongDrawerIcon);
        Host.drawer(cl, R.id.nav_cl_get_sample);
        edit = Host.next(cl, EditEchantillonOSMapActivity.class);
        // The long core has no coordinates, so opening its sample editor warns with a toast.
        assertEquals("Warning : Coordinates of master core not defined", ShadowToast.getTextOfLatestToast());
        String longName = MainActivity.lLongCarottes.get(0).getCarLongueName();
        assertEquals(longName + "-SAM-01", Host.text(edit, R.id.txtActEditSampleName));
        Host.click(edit, R.id.btnActEditSampleSaveAndNewSample);
        answer("Yes");
        assertEquals(longName + "-SAM-02", Host.text(edit, R.id.txtActEditSampleName));
        // The second sample of the uncoordinated long core shows "Not acq".
        assertEquals("Not acq", Host.text(edit, R.id.txtActEditSampleCoords));
        Host.click(edit, R.id.btnActEditSampleFin);
        answer("Yes");

        reopen();
        // Samples are looked up by name so that the checks do not depend on their order in
        // lEchantillons.
        Echantillon fromShort = sampleNamed(coreName + "-SAM-01");
        assertEquals("top & base", fromShort.getRemarquesSurEchantillon());
        // The latitude set on the short core by GPS was carried into its sample.
        assertEquals(45.2, fromShort.getGeoloc().getLatitude(), 1e-5);
        assertTrue(fromShort.isFromCore());
        assertNotNull(sampleNamed(longName + "-SAM-01"));
        assertNotNull(sampleNamed(longName + "-SAM-02"));
    }

    @Test
    public void listRefusesAnEmptySiteAndAnEmptyLocationChoice() {
        ActionEchantillonActivity list = sampling(missionOpen());
        // site null leaves the location empty and the code is typed as "", so the list has
        // neither.
        site(list, null, "", R.id.edtSampleSiteGeo, R.id.edtSampleCodeSite, R.id.spinSampleSiteType,
                R.id.spinSampleSiteSousType, R.id.spinSampleMatType);
        // peekNextStartedActivity does not consume the queue; if the click starts nothing, the
        // same intent reference (or null) comes back, which assertSame checks.
        Intent lastStarted = shadowOf(list).peekNextStartedActivity();
        Host.click(list, R.id.btnSampleNewSamp);
        assertEquals("Location and prefix code required.", ShadowToast.getTextOfLatestToast());
        assertSame("no editor started", lastStarted, shadowOf(list).peekNextStartedActivity());

        Host.click(list, R.id.btnSampleNewLocation);
        // Confirming the location list with no row ticked and nothing typed is refused with a
        // toast.
        location(list, -1, null);
        assertEquals("No Location selected !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coordinatesAreTypedWhenTheGpsIsOff() {
        EditEchantillonOSMapActivity edit = newSample(sampling(missionOpen()), "Lac Test", "lt");
        // With GPS off, the new-acquisition button only toasts, so the four fields are then typed
        // by hand.
        Host.gps(false);
        Host.click(edit, R.id.txtActEditSampleCoords);
        View coords = Host.dialog(edit, "EditCarotteCourteFragment");
        tap(coords, R.id.btnCLEditCoordsNewAcq);
        assertEquals("GPS not connected", ShadowToast.getTextOfLatestToast());

        ((EditText) coords.findViewById(R.id.txtCLEditCoordsLat)).setText("45.2");
        ((EditText) coords.findViewById(R.id.txtCLEditCoordsLon)).setText("5.7");
        ((EditText) coords.findViewById(R.id.txtCLEditCoordsAlt)).setText("200");
        ((EditText) coords.findViewById(R.id.txtCLEditCoordsAcc)).setText("5");
        tap(coords, R.id.btnCLEditCoordsOK);
        assertTrue(Host.text(edit, R.id.txtActEditSampleCoords).startsWith("Acq "));
        // The typed altitude "200" ends up as 200 in the sample's geolocation.
        assertEquals(200, edit.sampCour.getGeoloc().getAltitude(), 1e-9);
    }

    @Test
    public void rotatingTheEditorKeepsTheSampleAndBothLayoutsOpen() {
        ActionEchantillonActivity list = sampling(missionOpen());
        EditEchantillonOSMapActivity edit = newSample(list, "Lac Test", "lt");
        assertEquals(Configuration.ORIENTATION_PORTRAIT, edit.getResources().getConfiguration().orientation);
        Host.type(edit, R.id.txtActEditOptSampleName, "turned");

        // "+land" switches the Robolectric configuration to landscape before the editor is
        // re-created, so the landscape layout is inflated.
        RuntimeEnvironment.setQualifiers("+land");
        edit.recreate();
        Host.idle();
        edit = EditEchantillonOSMapActivity.instance;
        // Advances the main looper by 100 ms so that delayed posts run before the map container is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, edit.getResources().getConfiguration().orientation);
        assertEquals("turned", Host.text(edit, R.id.txtActEditOptSampleName));
        // The map container has children, so the map was added in the landscape layout too.
        assertTrue(((ViewGroup) edit.findViewById(R.id.frmActEditSampleOSMapContainer)).getChildCount() > 0);
        Host.click(edit, R.id.btnActEditSampleFin);
        answer("Yes");
        // The list is re-created as well; it still shows the saved sample, with the first real
        // material, "Sediment".
        list.recreate();
        Host.idle();
        list = ActionEchantillonActivity.instance;
        assertEquals(List.of("LT" + new Calendrier().getAnnee2digits() + "-SAM-01"), rowNames(list));
        assertEquals("Sediment", Host.text(list, R.id.txtListeSampleCCMat));
    }

    // ---- the app's screens, played as the user would ----

    /** Logs in and opens a new mission, returned by NewMissionActivity as its Save button does. */
    private static MainActivity missionOpen() {
        // Mission "SAMPLING" is created under user "ABC".
        MainActivity main = Host.login("ABC");
        Host.newMission(main, "SAMPLING");
        return main;
    }

    /** Starts the app again and opens the mission from the drawer: the samples are read from disk. */
    private static MainActivity reopen() {
        // A fresh login followed by opening the mission, so the samples come from files and not
        // from what is already in memory.
        MainActivity main = Host.login("ABC");
        Host.openMission(main);
        return main;
    }

    private static ActionEchantillonActivity sampling(MainActivity main) {
        Host.click(main, R.id.btnMainSampling);
        return Host.next(main, ActionEchantillonActivity.class);
    }

    /** Fills the location (site null: keep it), picks the first real type, sub-type and material. */
    private static EditEchantillonOSMapActivity newSample(ActionEchantillonActivity list, String site, String code) {
        site(list, site, code, R.id.edtSampleSiteGeo, R.id.edtSampleCodeSite, R.id.spinSampleSiteType,
                R.id.spinSampleSiteSousType, R.id.spinSampleMatType);
        Host.click(list, R.id.btnSampleNewSamp);
        EditEchantillonOSMapActivity edit = Host.next(list, EditEchantillonOSMapActivity.class);
        // Lets the editor's delayed setup run before callers interact with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return edit;
    }

    /**
     * Spinners are set in the order given, each to index 1, the first real entry.
     */
    private static void site(Activity a, String site, String code, int siteId, int codeId, int... spinners) {
        if (site != null) {
            Host.type(a, siteId, site);
        }
        Host.type(a, codeId, code);
        for (int spinner : spinners) {
            Host.select(a, spinner, 1);
        }
    }

    /** The location list of ActionEchantillonActivity: ticks a row (-1: none), types a name, OK. */
    private static void location(ActionEchantillonActivity list, int row, String typed) {
        // The location list is the dialog tagged "pickLocation"; row -1 and typed null each skip
        // their step.
        View pick = Host.dialog(list, "pickLocation");
        if (row >= 0) {
            Host.clickRow(pick.findViewById(R.id.listeData), row);
        }
        if (typed != null) {
            ((EditText) pick.findViewById(R.id.dataListSearch)).setText(typed);
        }
        tap(pick, R.id.btnListeDataOK);
    }

    private static void answer(String button) {
        // Only the latest alert dialog is searched, so a button of an older dialog still showing
        // cannot be pressed.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The three standard buttons are tried in turn; contentEquals compares the String with the
        // button's CharSequence text.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (d.getButton(which) != null && button.contentEquals(d.getButton(which).getText())) {
                assertTrue(d.getButton(which).performClick());
                Host.idle();
                return;
            }
        }
        // Fails the test if the top dialog has no button with that text.
        throw new AssertionError("no button " + button);
    }

    private static void tap(View parent, int id) {
        // performClick returns true only when a click listener ran, so a button without a handler
        // fails here.
        assertTrue(parent.findViewById(id).performClick());
        Host.idle();
    }

    // ---- the device: camera, media store ----

    /** The camera app: writes into the file the app asked for, then answers OK. */
    private static void camera(Activity a, int button, String action) throws Exception {
        MediaStoreHost.install();
        Host.click(a, button);
        // getNextStartedActivity removes the intent from the queue, so the next call sees later
        // intents only.
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(action, asked.getAction());
        // The app's EXTRA_OUTPUT Uri is opened as a plain file path, and three bytes are written
        // there as the captured media.
        Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream o = new FileOutputStream(out.getPath())) {
            o.write(new byte[]{1, 2, 3});
        }
        // The result is fed back to the same intent with RESULT_OK, as the camera app would send
        // it.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent());
        Host.idle();
    }


    // ---- reading results ----

    private static List<String> rowNames(ActionEchantillonActivity list) {
        // Names are read in view order, which is newest first.
        ViewGroup rows = list.findViewById(R.id.layoutSamplesContainer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.txtListeSampleCCNom)).getText().toString());
        }
        return names;
    }

    private static Echantillon sampleNamed(String name) {
        for (Echantillon e : MainActivity.lEchantillons) {
            if (e.getNomEchantillon().equals(name)) {
                return e;
            }
        }
        // A missing name fails the test instead of returning null.
        throw new AssertionError(name + " not read back");
    }
}
