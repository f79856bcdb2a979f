/*
 * Drives the mission screens end to end under Robolectric: log in, create, reopen, modify and
 * delete missions, add people and projects from the list dialogs, choose tools, take a photo, and
 * hit the error paths. Each test starts from Host.login, then checks results in three places: the
 * toolbar text, the files under the RootParams directories, and the static
 * MainActivity.missionCour. The private helpers at the bottom find each dialog by its fragment tag
 * and each checkbox by its position in the layout. fillMission saves a mission with fixed values,
 * and the later tests read those values back. The photo test must call MediaStoreHost.install
 * before the camera intent is built.
 */
package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.geredata.GereMission;
import org.talrilio.rmmobile.rmission1.ChoixCarottiersActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.MainMenuActionAideActivity;
import org.talrilio.rmmobile.rmission1.NewMissionActivity;
import org.talrilio.rmmobile.rmission1.synchro.PreSyncActivity;
import org.talrilio.rmmobile.rmv1.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MissionTest {

    @Test
    public void createMissionSavesItAndMakesItCurrent() {
        // Host.login returns the main activity for unit "ABC". Tests that call it a second time
        // use that to simulate a restart.
        MainActivity main = Host.login("ABC");

        fillMission(newMission(main), "test1");

        // The name was typed in lower case and comes back upper case, so the saved mission name is
        // upper-cased.
        assertEquals("ABC : Mission  TEST1", Host.text(main, R.id.txtToolBarTitre));
        File[] files = new File(RootParams.getUNITROOTMission()).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("MISSION~\\d+~TEST1~\\.xml"));
        // Saving also creates a PRELEVEMENT subfolder named after the same id.
        assertTrue(new File(RootParams.getUNITROOT() + "PRELEVEMENT/" + MainActivity.missionCour.getBddId()).isDirectory());
    }

    @Test
    public void openMissionAfterRestartShowsWhatWasEntered() {
        fillMission(newMission(Host.login("ABC")), "test1");

        MainActivity main = Host.login("ABC");
        // After a restart no mission is open, so the saved one has to be reopened from the drawer
        // list.
        assertEquals("ABC : No open mission", Host.text(main, R.id.txtToolBarTitre));
        Host.drawer(main, R.id.nav_open_mission);
        // Entries in the open-mission list are labelled with the departure date in slash form,
        // then " : ", then the upper-cased name.
        pick(main, "2031/05/14 : TEST1");
        assertEquals("ABC : Mission  TEST1", Host.text(main, R.id.txtToolBarTitre));
        assertTrue(main.findViewById(R.id.btnMainSingleRun).isEnabled());

        NewMissionActivity form = modifyMission(main);
        assertEquals("Modify Mission", Host.text(form, R.id.txtNewMissionTitre));
        assertEquals("TEST1", Host.text(form, R.id.edtNomMission));
        // The form shows dates with hyphens and times as HH:mm. The values are the ones
        // fillMission picked.
        assertEquals("2031-05-14", Host.text(form, R.id.txtDateDebut));
        assertEquals("07:30", Host.text(form, R.id.txtHeureDebut));
        assertEquals("2031-05-20", Host.text(form, R.id.txtDateRetour));
        assertEquals("19:45", Host.text(form, R.id.txtHeureRetour));
        assertEquals("Dupont Jean", Host.text(form, R.id.txtNomChefMission));
        assertEquals("Moreau Luc", Host.text(form, R.id.txtNomPI));
        // fillMission fills the corer chief only when that field is empty, so here it holds the
        // same person as the mission manager.
        assertEquals("Dupont Jean", Host.text(form, R.id.txtNomChefCorer));
        // The participants appear in a different order from the one fillMission ticks them in, so
        // this text follows list order, not click order.
        assertEquals("Lef\u00e8vre \u00c9lise, Moreau Luc", Host.text(form, R.id.txtParticipants));
        assertEquals("Paul Martin (guide)", Host.text(form, R.id.txtAutresParticipants));
        // The spinner's single selected item joins the labels of the ticked monitoring entries 0
        // and 3.
        assertEquals("Bathymetric sonar. Logger.",
                ((Spinner) form.findViewById(R.id.spinNewMissionMonitoring)).getSelectedItem());
        assertEquals("[Modify...]", Host.text(form, R.id.txtSelectOutils));
        Host.click(form, R.id.txtSelectOutils);
        ChoixCarottiersActivity choix = Host.next(form, ChoixCarottiersActivity.class);
        assertTrue(usage(choix, "UWITEC NIEDERREITER 63-3m TC", MULTI).isChecked());
        assertTrue(usage(choix, "UWITEC NIEDERREITER 63-3m TC", PILOT).isChecked());
        assertTrue(usage(choix, "UWITEC PILOTE 90", SINGLE).isChecked());
        assertFalse(usage(choix, "UWITEC PILOTE 90", PILOT).isChecked());
    }

    @Test
    public void modifyMissionRewritesTheSameFile() {
        MainActivity main = Host.login("ABC");
        fillMission(newMission(main), "test1");
        // The id is read before the change so the test can check that the same file is rewritten
        // under its new name.
        long id = MainActivity.missionCour.getBddId();

        NewMissionActivity form = modifyMission(main);
        Host.type(form, R.id.edtNomMission, "lake2");
        pickInList(form, R.id.txtNomPI, "Lef\u00e8vre \u00c9lise");
        Host.click(form, R.id.btnSauveMission);
        Host.back(form);

        assertEquals("ABC : Mission  LAKE2", Host.text(main, R.id.txtToolBarTitre));
        File[] files = new File(RootParams.getUNITROOTMission()).listFiles();
        // Exactly one file remains, so the file with the old name is removed rather than left next
        // to the new one.
        assertEquals(1, files.length);
        assertEquals("MISSION~" + id + "~LAKE2~.xml", files[0].getName());
        // The PI is read back through GereMission by id, not from the form, which proves the
        // change reached storage.
        assertEquals("Lef\u00e8vre", GereMission.getOne(id).getPI().getNom());
    }

    @Test
    public void leavingTheModifyFormWithoutSavingChangesNothing() {
        MainActivity main = Host.login("ABC");
        fillMission(newMission(main), "test1");

        NewMissionActivity form = modifyMission(main);
        // Entry 3 was ticked by fillMission, so this click unticks it, leaving the form changed
        // but unsaved.
        tickMonitoring(form, 3);
        form.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save mission before ?", shadowOf(ask).getMessage());
        // The negative answer leaves without saving. Reopening the form then shows the original
        // monitoring text.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        Host.back(form);

        form = modifyMission(main);
        assertEquals("Bathymetric sonar. Logger.",
                ((Spinner) form.findViewById(R.id.spinNewMissionMonitoring)).getSelectedItem());
    }

    @Test
    public void deleteMissionAsksTwiceThenMovesItsFileToTemp() {
        MainActivity main = Host.login("ABC");
        fillMission(newMission(main), "test1");
        // The name is taken before the delete because the file leaves this folder.
        String name = new File(RootParams.getUNITROOTMission()).listFiles()[0].getName();

        NewMissionActivity form = modifyMission(main);
        Host.click(form, R.id.btnSuppMission);
        // The first confirmation is a DialogFragment tagged "NewMissionActivity". The second,
        // "last chance" confirmation is a plain AlertDialog, so each one is found a different way.
        DialogFragment first = (DialogFragment) form.getFragmentManager().findFragmentByTag("NewMissionActivity");
        assertEquals("Really delete mission ?", shadowOf((AlertDialog) first.getDialog()).getMessage());
        ((AlertDialog) first.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Last chance : Delete mission ?", shadowOf(last).getMessage());
        last.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.back(form);

        assertEquals("ABC : No open mission", Host.text(main, R.id.txtToolBarTitre));
        assertEquals(0, new File(RootParams.getUNITROOTMission()).listFiles().length);
        // The mission file is moved to TEMP with the same name, not deleted.
        assertTrue(new File(RootParams.getUNITROOTTEMP() + name).isFile());
        // the TEMP purge of the next login keeps it
        Host.login("ABC");
        assertTrue(new File(RootParams.getUNITROOTTEMP() + name).isFile());
    }

    @Test
    public void newPersonTypedInAListIsSavedAndReadBack() {
        MainActivity main = Host.login("ABC");
        NewMissionActivity form = newMission(main);
        Host.click(form, R.id.txtNomChefCorer);
        // The typed name matches no list entry, so pressing OK opens the new-person dialog instead
        // of picking someone.
        typeInList(form, "Anna Weber");
        View dialog = newPersonDialog(form);
        // The dialog splits the typed text at the space: the first word fills first name, the rest
        // fills last name.
        assertEquals("Anna", ((EditText) dialog.findViewById(R.id.edtNewPersFirstName)).getText().toString());
        assertEquals("Weber", ((EditText) dialog.findViewById(R.id.edtNewPersLastName)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edtNewPersEmail)).setText("anna.weber@abc.example");
        dialog.findViewById(R.id.btnNewPersSave).performClick();
        Host.idle();

        // People are displayed last name first.
        assertEquals("Weber Anna", Host.text(form, R.id.txtNomChefCorer));
        // Each person gets its own PERSONNELS~last~first~.xml file.
        assertTrue(new File(RootParams.getUNITROOTPersonnel() + "PERSONNELS~Weber~Anna~.xml").isFile());
        fillMission(form, "test1");

        MainActivity again = Host.login("ABC");
        Host.drawer(again, R.id.nav_open_mission);
        pick(again, "2031/05/14 : TEST1");
        assertEquals("Weber", MainActivity.missionCour.getChefCorer().getNom());
        // After a restart the email is still there, so the whole person record was saved, not just
        // the name shown.
        assertEquals("anna.weber@abc.example", MainActivity.missionCour.getChefCorer().getEmail());
        NewMissionActivity form2 = modifyMission(again);
        Host.click(form2, R.id.txtNomPI);
        // The new person is offered in the other people lists too, so it joined the shared
        // personnel list.
        assertTrue(listed(form2, "Weber Anna"));
    }

    @Test
    public void newProjectTypedInTheListIsCreatedAndReadBack() {
        MainActivity main = Host.login("ABC");
        NewMissionActivity form = newMission(main);
        Host.click(form, R.id.txtNomProjet);
        typeInList(form, "Lakes 2031");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // An unknown project name asks for confirmation rather than opening a form like new people
        // do.
        assertEquals("Create new project Lakes 2031 ?", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals("Lakes 2031", Host.text(form, R.id.txtNomProjet));
        File[] files = new File(RootParams.getUNITROOTProjet()).listFiles();
        assertEquals(1, files.length);
        // Unlike mission names, the project name keeps its case in PROJET~<digits>~name~.xml.
        assertTrue(files[0].getName(), files[0].getName().matches("PROJET~\\d+~Lakes 2031~\\.xml"));
        fillMission(form, "test1");

        MainActivity again = Host.login("ABC");
        Host.drawer(again, R.id.nav_open_mission);
        pick(again, "2031/05/14 : TEST1");
        assertEquals("Lakes 2031", Host.text(modifyMission(again), R.id.txtNomProjet));
    }

    @Test
    public void eachMissionKeepsTheToolsChosenForIt() {
        MainActivity main = Host.login("ABC");
        fillMission(newMission(main), "test1");
        NewMissionActivity form = newMission(main);
        Host.type(form, R.id.edtNomMission, "test2");
        pickInList(form, R.id.txtNomChefMission, "Dupont Jean");
        pickInList(form, R.id.txtNomPI, "Moreau Luc");
        Host.click(form, R.id.txtSelectOutils);
        ChoixCarottiersActivity choix = Host.next(form, ChoixCarottiersActivity.class);
        // tick only clicks when the state differs, so these lines work whether or not the new
        // mission's chooser starts with the previous mission's boxes checked.
        tick(usage(choix, "UWITEC NIEDERREITER 63-3m TC", MULTI), false);
        tick(usage(choix, "UWITEC NIEDERREITER 63-3m TC", PILOT), false);
        tick(usage(choix, "UWITEC PILOTE 90", SINGLE), false);
        tick(usage(choix, "UWITEC NIEDERREITER 90-2m PO", MULTI), true);
        tick(usage(choix, "UWITEC PILOTE 63", PILOT), true);
        saveTools(choix).performClick();
        Host.back(choix);
        Host.click(form, R.id.btnSauveMission);
        Host.back(form);

        main = Host.login("ABC");
        Host.drawer(main, R.id.nav_open_mission);
        pick(main, "2031/05/14 : TEST1");
        // After a restart, the first mission shows only its own three choices and none of the
        // second mission's.
        assertOnlyFirstMissionTools(main);

        // downloading the referential again rebuilds the configs
        Host.drawer(main, R.id.nav_get_unit_ref);
        PreSyncActivity sync = Host.next(main, PreSyncActivity.class);
        // PreSyncActivity finishes by itself when the download ends. The test idles the looper
        // until then before going back.
        Host.idleUntil(sync::isFinishing);
        Host.back(sync);
        assertOnlyFirstMissionTools(main);
    }

    /**
     * Checks one box the first mission ticked and two boxes only the second mission ticked. It
     * then leaves the form with the negative answer so nothing is saved.
     */
    private static void assertOnlyFirstMissionTools(MainActivity main) {
        NewMissionActivity form = modifyMission(main);
        Host.click(form, R.id.txtSelectOutils);
        ChoixCarottiersActivity choix = Host.next(form, ChoixCarottiersActivity.class);
        assertTrue(usage(choix, "UWITEC NIEDERREITER 63-3m TC", MULTI).isChecked());
        assertFalse(usage(choix, "UWITEC NIEDERREITER 90-2m PO", MULTI).isChecked());
        assertFalse(usage(choix, "UWITEC PILOTE 63", PILOT).isChecked());
        saveTools(choix).performClick();
        Host.back(choix);
        form.onBackPressed();
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        Host.back(form);
    }

    @Test
    public void missionPhotoIsTakenByTheCameraAndCounted() throws Exception {
        MainActivity main = Host.login("ABC");
        fillMission(newMission(main), "test1");

        // This must happen before the drawer click, because that click builds the camera intent
        // and resolves its output through the media store.
        MediaStoreHost.install();
        Host.drawer(main, R.id.nav_photo);
        // Robolectric records the camera intent instead of launching a camera, so the test plays
        // the camera's part.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(MainActivity.REQUEST_TAKE_PHOTO, camera.requestCode);
        // the camera app writes the picture at the output the intent names
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A few bytes are written so the output file exists and is not empty when the result
        // arrives.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The result comes with null data, so the app has to find the picture through the output
        // path it chose, not through the returned intent.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Host.idle();

        // The day is formatted from the current clock as yyyyMMdd. A photo taken on a given day
        // goes in photoDir + that day, with a name starting "TEST1-" + day + "-".
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(new File(MainActivity.photoDir + day), photo.getParentFile());
        assertTrue(photo.getName(), photo.getName().startsWith("TEST1-" + day + "-"));
        // The drawer item title carries the photo count in parentheses. The drawer has to be
        // opened before the title is read.
        assertEquals("Mission photos (1)", drawerItemTitle(main, R.id.nav_photo));

        // a modified mission keeps its photos
        NewMissionActivity form = modifyMission(main);
        // Retyping the same name and saving checks that rewriting the mission does not reset its
        // photo count.
        Host.type(form, R.id.edtNomMission, "test1");
        Host.click(form, R.id.btnSauveMission);
        Host.back(form);
        assertEquals("Mission photos (1)", drawerItemTitle(main, R.id.nav_photo));

        MainActivity again = Host.login("ABC");
        Host.drawer(again, R.id.nav_open_mission);
        pick(again, "2031/05/14 : TEST1");
        // After a restart the count is still 1, so it is rebuilt from what is on disk.
        assertEquals("Mission photos (1)", drawerItemTitle(again, R.id.nav_photo));
    }

    // ---------------------------------------------------------------- error branches

    @Test
    public void saveListsEveryMissingFieldAndAReturnBeforeDeparture() {
        NewMissionActivity form = newMission(Host.login("ABC"));
        Host.click(form, R.id.btnSauveMission);
        // With an empty form, one toast lists every missing field in a fixed order, each ending
        // with a period.
        assertEquals("Error : Mission name required. Mission manager required. Pi required. Tool's config required.",
                ShadowToast.getTextOfLatestToast());

        // The month is zero-based, so 0 is the first month. A return before the departure is
        // reported as soon as the date is picked, before any save.
        setDate(form, R.id.txtDateRetour, 2020, 0, 1);
        assertEquals("Error : Return date < Departure date", ShadowToast.getTextOfLatestToast());
        Host.click(form, R.id.btnSauveMission);
        // On save the date error is appended after the missing-field errors, so only the end of
        // the toast is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" Return date < Departure date."));
        assertFalse(form.isFinishing());
    }

    @Test
    public void toolChooserLeftEmptyStillBlocksSave() {
        MainActivity main = Host.login("ABC");
        NewMissionActivity form = newMission(main);
        Host.type(form, R.id.edtNomMission, "test1");
        pickInList(form, R.id.txtNomChefMission, "Dupont Jean");
        pickInList(form, R.id.txtNomPI, "Moreau Luc");
        Host.click(form, R.id.txtSelectOutils);
        ChoixCarottiersActivity choix = Host.next(form, ChoixCarottiersActivity.class);
        // Some configs cannot be used in some columns, and their checkbox there is disabled.
        assertFalse(usage(choix, "UWITEC PILOTE 90", MULTI).isEnabled());
        choix.onBackPressed();
        // Leaving the chooser with back saves nothing, so the field still reads "[Select]".
        Host.back(choix);
        assertEquals("[Select]", Host.text(form, R.id.txtSelectOutils));

        Host.click(form, R.id.btnSauveMission);

        assertEquals("Error : Tool's config required.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // No mission file is written when validation fails.
        assertEquals(0, new File(RootParams.getUNITROOTMission()).listFiles().length);
    }

    @Test
    public void newPersonNeedsAValidEmailAndBothNames() {
        NewMissionActivity form = newMission(Host.login("ABC"));
        Host.click(form, R.id.txtNomPI);
        typeInList(form, "Anna Weber");
        View dialog = newPersonDialog(form);
        ((EditText) dialog.findViewById(R.id.edtNewPersEmail)).setText("foo");
        dialog.findViewById(R.id.btnNewPersSave).performClick();
        Host.idle();
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShown());

        ((EditText) dialog.findViewById(R.id.edtNewPersFirstName)).setText("");
        ((EditText) dialog.findViewById(R.id.edtNewPersEmail)).setText("anna.weber@abc.example");
        dialog.findViewById(R.id.btnNewPersSave).performClick();
        Host.idle();
        assertEquals("First name and/or last name invalid.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Host.text(form, R.id.txtNomPI));
        // The count stays at 3, so neither failed attempt wrote a PERSONNELS file and the PI field
        // stays empty.
        assertEquals(3, new File(RootParams.getUNITROOTPersonnel()).listFiles().length);
    }

    @Test
    public void openMissionWithNothingTickedOrNothingOnDisk() {
        MainActivity main = Host.login("ABC");
        Host.drawer(main, R.id.nav_open_mission);
        // With nothing saved on disk the list dialog is not shown at all; only a toast appears.
        assertEquals("Open mission : No existing mission !", ShadowToast.getTextOfLatestToast());

        fillMission(newMission(main), "test1");
        Host.drawer(main, R.id.nav_open_mission);
        // With a mission open, opening another asks first to quit the current one.
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit current mission ?", shadowOf(quit).getMessage());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // OK is pressed without ticking any entry.
        listDialog(main).findViewById(R.id.btnListeDataOK).performClick();
        Host.idle();

        assertEquals("No mission selected !", ShadowToast.getTextOfLatestToast());
        assertEquals("ABC : No open mission", Host.text(main, R.id.txtToolBarTitre));
    }

    @Test
    public void missionMenusNeedAnOpenMission() {
        MainActivity main = Host.login("ABC");
        Host.drawer(main, R.id.nav_mod_mission);
        assertEquals("No open mission", ShadowToast.getTextOfLatestToast());
        // Without an open mission these menus start no activity; they only show the toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        Host.drawer(main, R.id.nav_photo);
        assertEquals("No open mission", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers


    private static final int PILOT = 0, SINGLE = 1, MULTI = 2;

    /**
     * Fills the form as a user would (dates and times through their pickers, people and participants
     * through their lists, monitoring through its multi-choice, one tool) and saves it.
     */
    private static void fillMission(NewMissionActivity form, String name) {
        Host.type(form, R.id.edtNomMission, name);
        // DatePicker months are zero-based, so 4 is the fifth month. The return date six days
        // later keeps return after departure.
        setDate(form, R.id.txtDateDebut, 2031, 4, 14);
        setDate(form, R.id.txtDateRetour, 2031, 4, 20);
        setTime(form, R.id.txtHeureDebut, 7, 30);
        setTime(form, R.id.txtHeureRetour, 19, 45);
        pickInList(form, R.id.txtNomChefMission, "Dupont Jean");
        pickInList(form, R.id.txtNomPI, "Moreau Luc");
        // The check keeps a corer chief set earlier by the test, for example the newly created
        // person.
        if (Host.text(form, R.id.txtNomChefCorer).isEmpty()) {
            pickInList(form, R.id.txtNomChefCorer, "Dupont Jean");
        }
        pickInList(form, R.id.txtParticipants, "Moreau Luc", "Lef\u00e8vre \u00c9lise");
        Host.type(form, R.id.txtAutresParticipants, "Paul Martin (guide)");
        // Entries 0 and 3 give the monitoring text asserted in the reopen tests.
        tickMonitoring(form, 0, 3);
        Host.click(form, R.id.txtSelectOutils);
        ChoixCarottiersActivity choix = Host.next(form, ChoixCarottiersActivity.class);
        // The three boxes ticked here are the ones the reopen and tool tests expect to find
        // checked.
        tick(usage(choix, "UWITEC NIEDERREITER 63-3m TC", MULTI), true);
        tick(usage(choix, "UWITEC NIEDERREITER 63-3m TC", PILOT), true);
        tick(usage(choix, "UWITEC PILOTE 90", SINGLE), true);
        saveTools(choix).performClick();
        Host.back(choix);
        // The label change confirms the chooser saved a config before the mission itself is saved.
        assertEquals("[Modify...]", Host.text(form, R.id.txtSelectOutils));
        Host.click(form, R.id.btnSauveMission);
        // Host.back returns from the finished form to the main activity so the next steps act on
        // it.
        Host.back(form);
    }

    /** Ticks or unticks entries of the monitoring multi-choice and presses OK. */
    private static void tickMonitoring(NewMissionActivity form, int... entries) {
        // Clicking the spinner opens a support-library multi-choice AlertDialog rather than a
        // dropdown, so the dialog is fetched as the latest shown.
        Host.click(form, R.id.spinNewMissionMonitoring);
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int entry : entries) {
            // Each item click toggles its entry, so passing an entry that is already ticked
            // unticks it.
            shadowOf(d.getListView()).performItemClick(entry);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Opens the drawer with its icon and reads the title of one item. The drawer slides in from
     * computeScroll, which Android calls at each drawn frame; Robolectric draws nothing, so the test
     * calls it at each frame.
     */
    private static String drawerItemTitle(MainActivity main, int itemId) {
        // The drawer is opened with its icon here, not by Host.drawer, because the title has to be
        // read while the drawer is shown.
        Host.click(main, R.id.imgMainDrawerIcon);
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // The loop stops at 100 frames of 16 ms, about 1.6 s of simulated time, or as soon as the
        // drawer reports open.
        for (int frame = 0; frame < 100 && !drawer.isDrawerOpen(Gravity.LEFT); frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // If the drawer never opens the test fails here instead of reading a hidden menu.
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        return Host.drawerMenuItem(main, itemId).getTitle().toString();
    }

    /**
     * nav_new_mission (quitting the open mission first, if any): the form opens with its help page
     * on top, which the user closes.
     */
    private static NewMissionActivity newMission(MainActivity main) {
        Host.drawer(main, R.id.nav_new_mission);
        // missionCour is static and is set by the previous save, so a quit prompt appears only
        // when a mission is already open.
        if (MainActivity.missionCour != null) {
            AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Quit current mission ?", shadowOf(quit).getMessage());
            quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
        }
        NewMissionActivity form = Host.next(main, NewMissionActivity.class);
        // The form starts the help activity as soon as it opens. Robolectric only records it, so
        // asserting the intent is all that is needed to move past it.
        Intent help = shadowOf(form).getNextStartedActivity();
        assertEquals(MainMenuActionAideActivity.class.getName(), help.getComponent().getClassName());
        return form;
    }

    private static NewMissionActivity modifyMission(MainActivity main) {
        // The form opened from here is filled from missionCour, so a mission must be open first.
        Host.drawer(main, R.id.nav_mod_mission);
        return Host.next(main, NewMissionActivity.class);
    }

    private static void setDate(Activity form, int field, int year, int month, int day) {
        Host.click(form, field);
        // Every date field shares the fragment tag "pickDate", so the dialog shown is the one for
        // the field just clicked.
        DatePickerDialog d = (DatePickerDialog) ((DialogFragment) form.getFragmentManager().findFragmentByTag("pickDate")).getDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static void setTime(Activity form, int field, int hour, int minute) {
        Host.click(form, field);
        // Time fields share the tag "pickHeure", the same way date fields share theirs.
        TimePickerDialog d = (TimePickerDialog) ((DialogFragment) form.getFragmentManager().findFragmentByTag("pickHeure")).getDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Taps a list field, ticks the entries shown as labels and presses OK. */
    private static void pickInList(Activity a, int field, String... labels) {
        Host.click(a, field);
        pick(a, labels);
    }

    /** Ticks entries of the list dialog shown and presses OK. */
    private static void pick(Activity a, String... labels) {
        // Entries are chosen by their displayed text, so the tests do not depend on the list's
        // order.
        View dialog = listDialog(a);
        ListView list = dialog.findViewById(R.id.listeData);
        for (String label : labels) {
            // Each click toggles one entry. Several labels tick several entries before a single
            // OK.
            shadowOf(list).performItemClick(position(list, label));
        }
        dialog.findViewById(R.id.btnListeDataOK).performClick();
        Host.idle();
    }

    private static boolean listed(Activity a, String label) {
        return position(listDialog(a).findViewById(R.id.listeData), label) >= 0;
    }

    private static int position(ListView list, String label) {
        // The null-adapter check means an empty or unfilled list yields -1 instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // String.valueOf compares each item's text form, so the adapter items can be any type
            // with a matching toString.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) return i;
        }
        return -1;
    }

    /** Types a name that is not in the list shown and presses OK. */
    private static void typeInList(Activity a, String name) {
        View dialog = listDialog(a);
        ListView list = dialog.findViewById(R.id.listeData);
        ((EditText) dialog.findViewById(R.id.dataListSearch)).setText(name);
        // The search field filters the list. Waiting until nothing matches makes sure OK treats
        // the text as a new entry, not as a pick.
        Host.idleUntil(() -> list.getAdapter() == null || list.getAdapter().getCount() == 0);
        dialog.findViewById(R.id.btnListeDataOK).performClick();
        Host.idle();
    }

    /** The content of the list dialog currently shown. */
    private static View listDialog(Activity a) {
        // The four list tags are tried in order, and the first dialog actually showing is
        // returned.
        for (String tag : new String[]{"pickPersonnel", "pickParticipants", "pickProjet", "pickOpenMission"}) {
            DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
            if (f != null && f.getDialog() != null && f.getDialog().isShowing()) return f.getView();
        }
        // Failing here tells the test that none of the known list dialogs is open.
        throw new AssertionError("no list dialog shown");
    }

    private static View newPersonDialog(Activity a) {
        // The new-person dialog has its own tag, separate from the list dialog that opened it.
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("creeNewPersonnel");
        assertNotNull("no new person dialog", f);
        assertTrue(f.getDialog().isShowing());
        return f.getView();
    }

    /** The checkbox of one usage column (PILOT, SINGLE, MULTI) in the row of a config. */
    private static CheckBox usage(ChoixCarottiersActivity choix, String config, int column) {
        // Each config has its own row in this container. A row is a ViewGroup whose first child is
        // the config's label.
        ViewGroup rows = choix.findViewById(R.id.layoutChoixCarottierContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Children that are not ViewGroups, such as the save button, are skipped.
            if (row instanceof ViewGroup
                    && config.equals(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString())) {
                return (CheckBox) ((ViewGroup) row).getChildAt(1 + column);
            }
        }
        // Not finding a row means the config is not offered to this mission.
        throw new AssertionError(config + " not offered");
    }

    private static void tick(CheckBox box, boolean checked) {
        // Clicking only on a mismatch makes the call idempotent, so a box already in the wanted
        // state is left alone.
        if (box.isChecked() != checked) box.performClick();
    }

    private static Button saveTools(ChoixCarottiersActivity choix) {
        ViewGroup rows = choix.findViewById(R.id.layoutChoixCarottierContainer);
        // The save button is the container's last child. The text check fails the test if that
        // layout changes.
        Button save = (Button) rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("Save tools", save.getText().toString());
        return save;
    }
}
