/*
 * Drives the multi-run long-core screens end to end under Robolectric: each test logs in, opens a
 * new mission, fills the multi-run form and confirms a core named from site code LBL, the
 * two-digit year and roman numeral I. Most tests then record one pilot and two runs with the same
 * helper and check the grid, the title, the drawer actions, the files saved in the mission's
 * sample folder and the coring diagram. Core state is read back through MainActivity's static
 * lists, where the pilot is at index 0 and runs follow in order. The helpers below add the waits
 * the screens need: clicks on new run or pilot are throttled, and the drawer needs time to open
 * and close.
 */
package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.shared.ConfigCarottierUsage;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.rmission1.ActionListeCarottesMissionActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.ActionCarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.SchemaCarottage;
import org.talrilio.rmmobile.rmission1.synchro.PostSyncGMailActivityGMail;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.utils.MultiSpinner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Multi-run cores (runs, pilots, holes) and the coring diagram. */
@RunWith(RobolectricTestRunner.class)
public class LongCoreTest {

    /** Liner 100 cm, no piston length: run n sits at (n-1) m. */
    private static final String CORER_1M = "RUSSIAN CORER 50 - 1m";

    /**
     * Column 0 of the grid is the newest run, so run 2 shows piston 100 (run n sits at (n-1) m),
     * liner bottom 200 and sediment bottom 195 (200 minus the 5 cm lost), while run 1's liner ends
     * at 100. One pilot and two runs give three CAROTTE files.
     */
    @Test
    public void recordsALongCoreWithAPilotAndTwoRuns() {
        CarotteLongueActivity cla = newCore(Host.login("ABC"));
        assertEquals("LBL : Recovery core I, Hole A", title(cla));

        recordPilotAndTwoRuns(cla);

        assertEquals("LBL : Recovery core I, Hole A (last core : " + year("LBL%s-I-A-02") + ")", title(cla));
        assertEquals("100.0", cla.ltxtZPiston.get(0).getText().toString());
        assertEquals("195.0", cla.ltxtZBottomSedi.get(0).getText().toString());
        assertEquals("200.0", cla.ltxtZBottomLiner.get(0).getText().toString());
        assertEquals("100.0", cla.ltxtZBottomLiner.get(1).getText().toString());
        List<String> files = savedFiles();
        assertEquals(3, files.size());
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.contains("~PIL~")));
        assertEquals(2, files.stream().filter(f -> f.contains("~RUN~")).count());
    }

    /**
     * Saves a core, then logs in again and reopens the mission to edit it from the form's first
     * list item. The grid must come back with run 1's liner, lost bottom and the pilot's 80 cm of
     * sediment in column 2. A new run added afterwards lands at index 3 of the list and takes the
     * 12 m bathymetry typed in the form.
     */
    @Test
    public void savedRunsAndPilotAreReadBackAfterReopeningTheMission() {
        recordPilotAndTwoRuns(newCore(Host.login("ABC")));

        MainActivity main = Host.login("ABC");
        Host.openMission(main);
        Host.click(main, R.id.btnMainMultipleRun);
        ActionCarotteLongueActivity form = Host.next(main, ActionCarotteLongueActivity.class);
        View item = ((ViewGroup) form.findViewById(R.id.layoutRecoveryCoresContainer)).getChildAt(0);
        assertEquals(year("LBL%s-I"), ((TextView) item.findViewById(R.id.txtListeLCarotteNom)).getText().toString());
        item.findViewById(R.id.btnListeLCarotteEdit).performClick();
        Host.idle();
        CarotteLongueActivity cla = Host.next(form, CarotteLongueActivity.class);

        assertEquals("LBL : Recovery core I, Hole A (last core : " + year("LBL%s-I-A-02") + ")", title(cla));
        assertEquals("100.0", cla.ltxtZBottomLiner.get(1).getText().toString());
        assertEquals("5.0", cla.leditLLostBottom.get(1).getText().toString());
        assertEquals("80.0", cla.leditLSedi.get(2).getText().toString());
        menuClick(cla, R.id.btnCLNewRun);
        assertEquals(12f, MainActivity.lRunsPilotesCour.get(3).getCarBathy(), 0f);
    }

    /**
     * Three checks in one: an empty repository plus unset site and material yields three toasts
     * and no core, a pilot saved without the top-to-wire length is refused, and a run whose water
     * 30 plus sediment 80 plus lost bottom 0 gives 110 cm exceeds the 1 m corer's 100 cm liner.
     */
    @Test
    public void mistakesInTheFormThePilotAndTheGridAreReported() {
        ActionCarotteLongueActivity form = multiRunForm(Host.login("ABC"));
        Host.type(form, R.id.edtRecoveryCoreRepository, "");
        Host.click(form, R.id.btnRecoveryCoreNewCore);
        assertTrue(ShadowToast.showedToast("Location and prefix code required."));
        assertTrue(ShadowToast.showedToast("Material choice required"));
        assertTrue(ShadowToast.showedToast("Repository required"));
        // The refused form must not have created a long core.
        assertEquals(0, MainActivity.lLongCarottes.size());

        fillForm(form);
        Host.type(form, R.id.edtRecoveryCoreRepository, "ABC");
        CarotteLongueActivity cla = createCore(form);
        menuClick(cla, R.id.btnCLNewPilote);
        View pilot = Host.dialog(cla, "clEditPilote");
        ((EditText) pilot.findViewById(R.id.txtCLEditPiloteLSedi)).setText("80");
        pilot.findViewById(R.id.btnCLEditPiloteSave).performClick();
        Host.idle();
        assertEquals("Lenght of top sediment to wire must be entered", ShadowToast.getTextOfLatestToast());
        ((EditText) pilot.findViewById(R.id.txtCLEditPiloteLTopSedi2Thread)).setText("100");
        pilot.findViewById(R.id.btnCLEditPiloteSave).performClick();
        Host.idle();

        menuClick(cla, R.id.btnCLNewRun);
        pickTool(cla, CORER_1M);
        cla.leditLWater.get(0).setText("30");
        cla.leditLSedi.get(0).setText("80");
        Host.idle();
        assertEquals("ERROR : Sum (water + sedi + lost bottom) greater than liner", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A tap on a run's name cell opens its drawer; the settle gives the drawer time to open before
     * an item is tapped.
     */
    @Test
    public void managesARunFromItsDrawer() {
        CarotteLongueActivity cla = newCore(Host.login("ABC"));
        recordPilotAndTwoRuns(cla);

        nameCell(cla, "A-02").performClick();
        settle();
        nav(cla, R.id.nav_run_rem);
        View rem = Host.dialog(cla, "clEditRemarques");
        ((EditText) rem.findViewById(R.id.txtCLTextEditorText)).setText("soft top");
        rem.findViewById(R.id.btnCLTextEditorOK).performClick();
        Host.idle();
        nameCell(cla, "A-02").performClick();
        settle();
        nav(cla, R.id.nav_run_rem);
        // Reopening the remarks editor proves the text was stored on the run, not only kept in the
        // dialog.
        assertEquals("soft top", ((EditText) Host.dialog(cla, "clEditRemarques").findViewById(R.id.txtCLTextEditorText)).getText().toString());

        nav(cla, R.id.nav_run_del);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete run " + year("LBL%s-I-A-02") + " : Are you sure ?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        // Deleting the last run removes its cell, its RUN file and moves the title's last core
        // back to A-01.
        assertNull(nameCell(cla, "A-02"));
        assertEquals(1, savedFiles().stream().filter(f -> f.contains("~RUN~")).count());
        assertEquals("LBL : Recovery core I, Hole A (last core : " + year("LBL%s-I-A-01") + ")", title(cla));
    }

    /**
     * The pilot's drawer edits the pilot (the dialog shows its 80 cm) and starts a camera capture.
     * MediaStoreHost must be installed before the photo item is tapped so the capture intent
     * carries an output file; the test writes bytes there to play the camera, then returns
     * RESULT_OK.
     */
    @Test
    public void aPilotIsEditedAndPhotographedFromItsDrawer() throws Exception {
        CarotteLongueActivity cla = newCore(Host.login("ABC"));
        recordPilotAndTwoRuns(cla);

        nameCell(cla, "Pil-01").performClick();
        settle();
        nav(cla, R.id.nav_pil_edit);
        assertEquals("80.0", ((EditText) Host.dialog(cla, "clEditPilote").findViewById(R.id.txtCLEditPiloteLSedi)).getText().toString());
        Host.dialog(cla, "clEditPilote").findViewById(R.id.btnCLEditPiloteCancel).performClick();
        Host.idle();

        nameCell(cla, "Pil-01").performClick();
        settle();
        MediaStoreHost.install();
        nav(cla, R.id.nav_pil_photo);
        Intent camera = shadowOf(cla).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(cla).receiveResult(camera, Activity.RESULT_OK, new Intent());

        Carotte pilot = MainActivity.lRunsPilotesCour.get(0);
        assertEquals(1, pilot.getPhotos().length);
        // The photo file is named from the pilot's code followed by a dash.
        assertTrue(photo.getName().startsWith(year("LBL%s-I-A-Pil-01") + "-"));
        // Run 2 may have a null photo array, so null counts as zero photos.
        assertEquals(0, MainActivity.lRunsPilotesCour.get(2).getPhotos() == null ? 0 : MainActivity.lRunsPilotesCour.get(2).getPhotos().length);
    }

    /**
     * Run 1 is not the last run, so its delete and abort items are disabled; a cut on it is
     * refused by an alert because no cap-to-cap length was typed. Aborting run 2 keeps it in the
     * grid renamed with a -NUL suffix, and the title still names A-02 as the last core after a new
     * run is added.
     */
    @Test
    public void onlyTheLastRunCanBeDeletedOrAbortedAndACutNeedsACapToCapLength() {
        CarotteLongueActivity cla = newCore(Host.login("ABC"));
        recordPilotAndTwoRuns(cla);

        nameCell(cla, "A-01").performClick();
        settle();
        assertFalse(Host.drawerMenuItem(cla, R.id.nav_run_del).isEnabled());
        assertFalse(Host.drawerMenuItem(cla, R.id.nav_run_abort).isEnabled());
        nav(cla, R.id.nav_run_cut);
        assertEquals("Cap to cap length not defined. Cannot cut !",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        nameCell(cla, "A-02").performClick();
        settle();
        nav(cla, R.id.nav_run_abort);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(nameCell(cla, "A-02-NUL"));
        menuClick(cla, R.id.btnCLNewRun);
        assertEquals("LBL : Recovery core I, Hole A (last core : " + year("LBL%s-I-A-02") + ")", title(cla));
    }

    /**
     * A new hole is refused while the current hole has no run. Once hole A has runs, hole B starts
     * at B-01.
     */
    @Test
    public void newHoleThenNewRecoveryCoreThenNewLocation() throws Exception {
        ActionCarotteLongueActivity form = multiRunForm(Host.login("ABC"));
        fillForm(form);
        CarotteLongueActivity cla = createCore(form);
        nav(cla, R.id.nav_cl_new_hole);
        assertEquals("Can't create new hole. One already exists with no run !", ShadowToast.getTextOfLatestToast());

        recordPilotAndTwoRuns(cla);
        nav(cla, R.id.nav_cl_new_hole);
        assertEquals("Hole B created. You can add runs !", ShadowToast.getTextOfLatestToast());
        menuClick(cla, R.id.btnCLNewRun);
        assertEquals("LBL : Recovery core I, Hole B (last core : " + year("LBL%s-I-B-01") + ")", title(cla));
        // The cap-to-cap value is typed but not otherwise saved, so the check after switching site
        // shows that the switch itself saves core I's grid.
        cla.leditLCap2Cap.get(0).setText("150");

        nav(cla, R.id.nav_cl_new_coring_site);
        assertEquals("LBL : Recovery core II, Hole A", title(cla));
        assertNull(nameCell(cla, "A-01"));
        // the values typed in the grid of core I are saved with it
        File dir = new File(RootParams.getUNITROOTPrelevement(MainActivity.missionCour.getBddId()));
        String run = "";
        for (String f : savedFiles()) {
            // Concatenates every saved run file so the assertion does not depend on which run got
            // the typed length.
            run += f.contains("~RUN~") ? new String(Files.readAllBytes(new File(dir, f).toPath())) : "";
        }
        assertTrue(run.contains("<l_total>150.0</l_total>"));

        nav(cla, R.id.nav_new_loc);
        // Reset location asks first; after Yes and leaving the core screen, the form's location
        // picker opens with nothing chosen, and OK is refused.
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset location ?", shadowOf(reset).getMessage().toString());
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.back(cla);
        Host.dialog(form, "pickLocation").findViewById(R.id.btnListeDataOK).performClick();
        Host.idle();
        assertEquals("No Location selected !", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The diagram is the first child of the schema fragment's view and stores each drawn run's
     * left and right x on the Carotte itself. Drawing is needed before positions can be read. The
     * export must render to a file without replacing SchemaCarottage.instance or moving run 1, and
     * the pilot must lie left of run 1.
     */
    @Test
    public void theDiagramDrawsEachRunInItsHoleAtItsDepthAndATapOpensItsMenu() {
        CarotteLongueActivity cla = newCore(Host.login("ABC"));
        recordPilotAndTwoRuns(cla);
        Carotte pil = MainActivity.lRunsPilotesCour.get(0);
        Carotte run1 = MainActivity.lRunsPilotesCour.get(1);
        Carotte run2 = MainActivity.lRunsPilotesCour.get(2);

        // the e-mail export draws the same runs off screen and leaves the screen's liner positions alone
        SchemaCarottage schema = (SchemaCarottage) ((ViewGroup) cla.getFragmentManager()
                .findFragmentById(R.id.fragCLSchema).getView()).getChildAt(0);
        draw(schema);
        float run1Inf = run1.getSchemaXinf();
        String png = PostSyncGMailActivityGMail.drawSchemaCarottage(cla.getApplicationContext(), "LBL-I",
                MainActivity.lLongCarottes.get(0).lgMax(), RootParams.calcExportSchemaCarottageFilename("LBL-I"));
        assertTrue(new File(png).length() > 0);
        assertSame(schema, SchemaCarottage.instance);
        assertEquals(run1Inf, run1.getSchemaXinf(), 0f);
        assertEquals(59.6f, run1.getSchemaXinf(), 0.01f);
        assertEquals(108.4f, run1.getSchemaXsup(), 0.01f);
        assertEquals(77.9f, run2.getSchemaXinf(), 0.01f);
        assertEquals(126.7f, run2.getSchemaXsup(), 0.01f);
        assertTrue(pil.getSchemaXsup() < run1.getSchemaXinf());

        // on screen: drawn again, then a tap on run 2 where it passes run 1 (x) and 1 m down (y: 3/4 of 2.4 m) opens run 2's menu
        draw(schema);
        float run1Width = run1.getSchemaXsup() - run1.getSchemaXinf();
        assertTrue(run2.getSchemaXsup() > run1.getSchemaXsup());
        // With run 1 at 59.6 to 108.4 and run 2 at 77.9 to 126.7, the midpoint of their right
        // edges is about 117.6, inside run 2 only, so the tap opens run 2's drawer.
        tap(schema, (run1.getSchemaXsup() + run2.getSchemaXsup()) / 2, schema.getHeight() * 0.75f);
        nav(cla, R.id.nav_run_rem);
        View rem = Host.dialog(cla, "clEditRemarques");
        ((EditText) rem.findViewById(R.id.txtCLTextEditorText)).setText("tapped");
        rem.findViewById(R.id.btnCLTextEditorOK).performClick();
        Host.idle();
        assertEquals("tapped", run2.getRemarquesSurCarottage());
        // Run 1's remarks stay empty, proving the tap hit run 2 alone.
        assertEquals("", run1.getRemarquesSurCarottage());

        // a new hole gets its own column, to the right: hole A's column halves
        nav(cla, R.id.nav_cl_new_hole);
        menuClick(cla, R.id.btnCLNewRun);
        draw(schema);
        Carotte runB = MainActivity.lRunsPilotesCour.get(3);
        assertTrue(runB.getSchemaXinf() > run2.getSchemaXsup());
        // Run B's column lies right of hole A, and run 1's width is half what it was with one
        // hole.
        assertEquals(run1Width / 2, run1.getSchemaXsup() - run1.getSchemaXinf(), 0.01f);
    }

    /**
     * Records a core, leaves the screen and the form, then reopens the same core from sample
     * management's first group. A new run there gets A-03, run 1's storage place and the 12 m
     * bathymetry, so the site data come from the saved core rather than from a fresh form.
     */
    @Test
    public void aLongCoreOpenedFromSampleManagementTakesNewRunsAtItsSite() {
        MainActivity main = Host.login("ABC");
        ActionCarotteLongueActivity form = multiRunForm(main);
        fillForm(form);
        CarotteLongueActivity first = createCore(form);
        recordPilotAndTwoRuns(first);
        Carotte run1 = MainActivity.lRunsPilotesCour.get(1);
        first.onBackPressed();
        Host.back(first);
        // a second core asked for, the screen paused and resumed under the question, then "No": the first core stays
        Host.click(form, R.id.btnRecoveryCoreNewCore);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Pausing and resuming the form while the question is open checks that the dialog still
        // answers afterwards.
        Host.controller(form).pause().resume();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // Answering No leaves exactly one long core.
        assertEquals(1, MainActivity.lLongCarottes.size());
        form.onBackPressed();
        Host.back(form);

        Host.click(main, R.id.btnMainGestionCore);
        ActionListeCarottesMissionActivity list = Host.next(main, ActionListeCarottesMissionActivity.class);
        ViewGroup group = (ViewGroup) ((ViewGroup) list.findViewById(R.id.lviewDecoupeCoresCarListe)).getChildAt(0);
        group.findViewById(R.id.btnWidExpListGroupEdit).performClick();
        Host.idle();
        CarotteLongueActivity cla = Host.next(list, CarotteLongueActivity.class);
        menuClick(cla, R.id.btnCLNewRun);

        assertNotNull(nameCell(cla, "A-03"));
        Carotte run3 = MainActivity.lRunsPilotesCour.get(3);
        assertEquals(run1.getLieuStockage(), run3.getLieuStockage());
        assertEquals(12f, run3.getCarBathy(), 0f);
    }

    // ----------------------------------------------------------------------------------------


    /** Main screen → new mission → multi-run form → "Create new multi-runs core LBLyy-I ?" Yes. */
    private static CarotteLongueActivity newCore(MainActivity main) {
        // Returns the core screen opened by confirming the form.
        ActionCarotteLongueActivity form = multiRunForm(main);
        fillForm(form);
        return createCore(form);
    }

    private static ActionCarotteLongueActivity multiRunForm(MainActivity main) {
        // The mission is created with corer usages set first, since the form's tool choices depend
        // on them.
        newMission(main);
        Host.click(main, R.id.btnMainMultipleRun);
        return Host.next(main, ActionCarotteLongueActivity.class);
    }

    /**
     * Fills the fields createCore needs: the site code LBL becomes the core name prefix and 12
     * becomes each run's bathymetry; index 1 is the first real choice of each spinner.
     */
    private static void fillForm(ActionCarotteLongueActivity form) {
        Host.type(form, R.id.edtRecoveryCoreSiteGeo, "Lac Bleu");
        Host.type(form, R.id.edtRecoveryCoreCodeSite, "LBL");
        Host.type(form, R.id.edtRecoveryCoreBathymetry, "12");
        Host.select(form, R.id.spinRecoveryCoreSiteType, 1);
        Host.select(form, R.id.spinRecoveryCoreSiteSousType, 1);
        Host.select(form, R.id.spinRecoveryCoreMatType, 1);
    }

    /**
     * The confirmation's message must start with the expected core name before Yes is pressed;
     * idling lets the form start the core screen, which Host.next then returns.
     */
    private static CarotteLongueActivity createCore(ActionCarotteLongueActivity form) {
        Host.click(form, R.id.btnRecoveryCoreNewCore);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Create new multi-runs core " + year("LBL%s-I") + " ?"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        return Host.next(form, CarotteLongueActivity.class);
    }

    /** Pilot (top to wire 100, sediment 80), then run 1 with the 1 m corer and 5 cm lost at the bottom, then run 2 likewise. */
    private static void recordPilotAndTwoRuns(CarotteLongueActivity cla) {
        // Both pilot lengths are set before Save, as the form refuses a pilot without top-to-wire
        // length.
        menuClick(cla, R.id.btnCLNewPilote);
        View pilot = Host.dialog(cla, "clEditPilote");
        ((EditText) pilot.findViewById(R.id.txtCLEditPiloteLTopSedi2Thread)).setText("100");
        ((EditText) pilot.findViewById(R.id.txtCLEditPiloteLSedi)).setText("80");
        pilot.findViewById(R.id.btnCLEditPiloteSave).performClick();
        Host.idle();
        menuClick(cla, R.id.btnCLNewRun);
        pickTool(cla, CORER_1M);
        // Column 0 always holds the newest run, so each lost-bottom value goes to the run just
        // added.
        cla.leditLLostBottom.get(0).setText("5");
        menuClick(cla, R.id.btnCLNewRun);
        cla.leditLLostBottom.get(0).setText("5");
        // Runs pending main-looper work before the caller asserts.
        Host.idle();
    }

    /** Main screen → new mission (request 11), tools chosen as ChoixCarottiersActivity sets them. */
    private static void newMission(MainActivity main) {
        // Each corer with a liner length above zero becomes usable for multi-run cores, any other
        // for pilots.
        for (ConfigCarottier c : MainActivity.lConfigCarottier.getConfigCarottiers()) {
            c.addlUsedAs(c.getlLiner() > 0 ? ConfigCarottierUsage.MULTI : ConfigCarottierUsage.PILOTE);
        }
        Host.newMission(main, "LAKES");
    }

    private static String year(String name) {
        // Fills the %s in a name pattern with the two-digit year, so "LBL%s-I" becomes the current
        // year's core name.
        return String.format(name, new Calendrier().getAnnee2digits());
    }

    private static String title(CarotteLongueActivity cla) {
        return Host.text(cla, R.id.txtCarLongTitre);
    }

    private static List<String> savedFiles() {
        File dir = new File(RootParams.getUNITROOTPrelevement(MainActivity.missionCour.getBddId()));
        // Only names starting with CAROTTE count; pilots and runs are told apart by the ~PIL~ and
        // ~RUN~ markers in them.
        return Arrays.stream(dir.list()).filter(f -> f.startsWith("CAROTTE")).collect(Collectors.toList());
    }

    /** The new run/pilot buttons take one click a second. */
    private static void menuClick(CarotteLongueActivity cla, int id) {
        // Waits 1100 ms, more than the one-second throttle, so no click is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Host.click(cla, id);
    }

    private static ViewGroup grid(CarotteLongueActivity cla) {
        // The grid is the first child of the grid container and is rebuilt when runs change, so
        // callers look it up afresh.
        return (ViewGroup) ((ViewGroup) cla.findViewById(R.id.layoutCLGridContainer)).getChildAt(0);
    }

    private static TextView nameCell(CarotteLongueActivity cla, String code) {
        ViewGroup g = grid(cla);
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // EditText is itself a TextView, so editable cells are skipped to match only name
            // cells; the first match wins.
            if (v instanceof TextView && !(v instanceof EditText) && code.equals(((TextView) v).getText().toString())) {
                return (TextView) v;
            }
        }
        return null;
    }

    /** The newest column's corer spinner (column 0): choose name, OK. */
    private static void pickTool(CarotteLongueActivity cla, String name) {
        ViewGroup g = grid(cla);
        MultiSpinner spinner = null;
        // The first MultiSpinner found in the grid is column 0's; with none, performClick fails
        // with a null pointer.
        for (int i = 0; i < g.getChildCount() && spinner == null; i++) {
            if (g.getChildAt(i) instanceof MultiSpinner) {
                spinner = (MultiSpinner) g.getChildAt(i);
            }
        }
        spinner.performClick();
        Host.idle();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        // Every entry whose label equals the name is checked before OK confirms.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (name.equals(lv.getAdapter().getItem(i).toString())) {
                shadowOf(lv).performItemClick(i);
            }
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Taps a drawer item even while its group is hidden (unlike Host.drawer: after a tap on a run,
     * the diagram test taps New hole so), and lets the drawer close.
     */
    private static void nav(Activity a, int item) {
        // performIdentifierAction runs the item's handler without the drawer having to show the
        // item.
        NavigationView nv = a.findViewById(R.id.drawerNavView);
        nv.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    /** Lets the drawer finish opening or closing. */
    private static void settle() {
        // One second of main-looper time covers the drawer animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** What the screen does with the view: draw it at its laid-out size. */
    private static void draw(View v) {
        // Fails early if layout has not given the view a size, since a zero-size bitmap cannot be
        // created.
        assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void tap(View v, float x, float y) {
        // Down and up at one point 50 ms apart make a tap; the settle lets the drawer the tap
        // opens finish opening.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
