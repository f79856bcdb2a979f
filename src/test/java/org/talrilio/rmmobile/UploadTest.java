/*
 * Drives the main screen's upload button end to end under Robolectric: each test logs in a unit,
 * builds a mission through missionOpened, then follows the dialogs and activities the button leads
 * to. missionOpened saves its records with the Gere* calls and writes its media files to disk,
 * then opens the mission from the drawer, so it needs a logged-in MainActivity and the static
 * lists that login fills. Server results are read back from the directory Host.server() gives for
 * the unit and mission, and e-mail results from the intent the mail activity starts.
 */
package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Plateforme;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.geredata.GereCarotte;
import org.talrilio.rmmobile.geredata.GereEchantillon;
import org.talrilio.rmmobile.geredata.GereMission;
import org.talrilio.rmmobile.geredata.GerePersonnel;
import org.talrilio.rmmobile.rmission1.LoginActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.synchro.PostSyncGMailActivityGMail;
import org.talrilio.rmmobile.rmission1.synchro.PostSyncMultipartActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.stubs.server.StandInServer;
import org.talrilio.rmmobile.utils.Calendrier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Upload of the mission to the server, and its e-mail to the PI as SESAR XML. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void uploadReachesTheServerWholeAndTheMainScreenShowsItsDate() throws Exception {
        MainActivity main = Host.login("ABC");
        String[] media = missionOpened(main, "LAC BLEU", true);

        PostSyncMultipartActivity upload = upload(main);
        Host.idleUntil(upload::isFinishing);
        // Timestamps are taken on both sides of Back, which closes the upload screen. At minute
        // precision the clock can pass from 10:59 to 11:00 between them, so the later dialog is
        // checked against both.
        String before = new Calendrier().toString("yyyy/MM/dd HH:mm");
        Host.back(upload);
        String after = new Calendrier().toString("yyyy/MM/dd HH:mm");

        // The upload lands under the unit and mission names, and onlyFile fails unless exactly one
        // file carries each suffix.
        Path dir = Host.server().getMissionDir("ABC", "LAC BLEU");
        // The export is read as UTF-8 and checked by substring only, so element order and any
        // other content are left unchecked.
        String xml = new String(Files.readAllBytes(onlyFile(dir, ".Export.Mission.v3.xml")), "UTF-8");
        assertTrue(xml.contains("<unite_code>ABC</unite_code>"));
        assertTrue(xml.contains("<sample_type>Core</sample_type>"));
        assertTrue(xml.contains("<sample_type>Core Whole Round</sample_type>"));
        assertTrue(xml.contains("<sample_type>Individual Sample</sample_type>"));
        // Each photo and sound file must arrive byte for byte under its own file name in the
        // mission directory.
        for (String f : media) {
            assertTrue(Arrays.equals(Files.readAllBytes(new File(f).toPath()), Files.readAllBytes(dir.resolve(new File(f).getName()))));
        }
        assertTrue(Files.size(onlyFile(dir, ".Coring.Schema.png")) > 0);

        // Pressing the button again opens the confirmation dialog, whose message now starts with
        // the date the upload recorded.
        Host.click(main, R.id.btnMainPostSynchro);
        String shown = message(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown, shown.equals("Last succesfull upload : " + before + ".\nUpload mission to server ?")
                || shown.equals("Last succesfull upload : " + after + ".\nUpload mission to server ?"));
    }

    @Test
    public void emailHandsTheSesarFilesToTheMailAppForAUnitUnknownToTheServer() throws Exception {
        // The server does not know XYZ, so the PI is a typed-in person with an address and the
        // button offers e-mail instead of upload.
        MainActivity main = loginNewUnit("XYZ");
        missionOpened(main, "LAC BLEU", true);
        assertEquals("Email current mission to PI", Host.text(main, R.id.btnMainPostSynchro));

        Host.click(main, R.id.btnMainPostSynchro);
        // For this unit the click starts the mail activity directly, with no confirmation dialog
        // to answer.
        PostSyncGMailActivityGMail mail = Host.next(main, PostSyncGMailActivityGMail.class);
        Host.idleUntil(mail::isFinishing);

        // The mail app is reached through a chooser whose EXTRA_INTENT wraps an
        // ACTION_SEND_MULTIPLE addressed to the PI made in missionOpened.
        Intent chooser = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("eva.martin@xyz.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Your Coring summary", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Attachments are compared by position, so kinds fixes both which files are sent and their
        // order. Each one must lie directly in the unit's temp directory and be non-empty.
        String[] kinds = {".SingleRun.SESAR.xml", ".MultiRuns.SESAR.xml", ".Coring.Schema.png", ".Samples.SESAR.xml"};
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(kinds.length, files.size());
        for (int i = 0; i < kinds.length; i++) {
            File f = new File(files.get(i).getPath());
            assertEquals(new File(RootParams.getUNITROOTTEMP()), f.getParentFile());
            assertTrue(f.getName(), f.getName().endsWith(kinds[i]) && f.length() > 0);
        }
        // Index 3 is the samples file in kinds. It must use the geosamples namespace and name the
        // first sample in MainActivity.lEchantillons.
        String samples = new String(Files.readAllBytes(new File(files.get(3).getPath()).toPath()), "UTF-8");
        assertTrue(samples.contains("xmlns=\"http://app.geosamples.org\"") && samples.contains("<name>" + MainActivity.lEchantillons.get(0).getNomEchantillon() + "</name>"));
    }

    @Test
    public void aCoreWithoutLengthStopsTheUpload() {
        MainActivity main = Host.login("ABC");
        // Passing false leaves the single core without a sediment length, which the button checks
        // before anything is sent.
        missionOpened(main, "LAC BLEU", false);

        Host.click(main, R.id.btnMainPostSynchro);

        assertEquals("Some cores have no length. You cannot upload the mission yet", message(ShadowAlertDialog.getLatestAlertDialog()));
        // Once the alert is acknowledged, the main screen must not have started any activity.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void uploadRefusedByTheServerOrServerUnreachableShowsWhyAndRecordsNoDate() throws Exception {
        MainActivity main = Host.login("ABC");
        // NewMissionActivity accepts a name made of blanks; the server needs a mission_name
        missionOpened(main, "  ", true);

        // The server rejects the blank name. The upload screen shows the error text starting
        // lowercase, the toast shows it capitalised, and the result is RESULT_CANCELED.
        PostSyncMultipartActivity upload = upload(main);
        Host.idleUntil(upload::isFinishing);

        assertEquals("upload failed : ERROR : no mission with a mission_name", Host.text(upload, R.id.txtPreSync));
        assertEquals("Upload failed : ERROR : no mission with a mission_name", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
        Host.back(upload);

        // For the second failure the server is stopped, so the connection itself fails. It is
        // restarted on the same port in finally, so a throwing upload step cannot leave it down.
        StandInServer server = Host.server();
        int port = server.getPort();
        server.stop();
        try {
            upload = upload(main);
            Host.idleUntil(upload::isFinishing);
        } finally {
            server.start(port);
        }
        // Only the prefix is checked, since the rest of the message depends on the failed
        // connection.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Upload failed : ERROR : "));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
        Host.back(upload);

        // Neither failure recorded a date, so the dialog still says never.
        Host.click(main, R.id.btnMainPostSynchro);
        assertEquals("Last succesfull upload : never.\nUpload mission to server ?", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** Main screen button, then Yes on "Upload mission to server ?". */
    private static PostSyncMultipartActivity upload(MainActivity main) {
        // The unit must be known to the server; otherwise the click opens the mail activity with
        // no dialog to answer.
        Host.click(main, R.id.btnMainPostSynchro);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        return Host.next(main, PostSyncMultipartActivity.class);
    }

    /** Host.login for a unit the server does not know: "Yes, create a new unit". */
    private static MainActivity loginNewUnit(String unit) {
        // typeUnit leaves the login screen asking whether to create the unit. After Yes and Back,
        // the main screen is read from the static MainActivity.instance.
        LoginActivity login = Host.typeUnit(unit);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.back(login);
        return MainActivity.instance;
    }

    /**
     * Saves, as the mission, core and sample screens save them, a mission with a single-run core
     * (with a photo), a multi-run core of one run and a sample (with a sound recording), then opens
     * it from the drawer. Returns the photo and sound paths.
     */
    private static String[] missionOpened(MainActivity main, String name, boolean shortCoreLength) {
        // the PI is one of the unit's people, or for a unit the server does not know a person typed in
        Personnel pi;
        // isExisteCyber picks the PI. A known unit must list Dupont Jean among its people.
        // Otherwise a new person is added to the list and saved, and that person supplies the
        // address the mail test checks.
        if (MainActivity.unitCour.isExisteCyber()) {
            pi = Personnel.getPersonnelByNomPrenom(new Personnel("Dupont", "Jean"));
        } else {
            pi = new Personnel("Martin", "Eva", "eva.martin@xyz.example");
            Personnel.addTPersonnel(pi);
            GerePersonnel.sauve(pi);
        }
        // The same person fills both personnel slots, and the four flags and four strings start
        // false and empty.
        Mission m = new Mission(name, null, new Calendrier(), new Calendrier(), pi, pi, null, null, "",
                new boolean[]{false, false, false, false}, new String[]{"", "", "", ""});
        m.setSelTools(true);
        GereMission.sauve(m);
        // The mission's sampling directory is created by its database id after the save.
        new File(RootParams.getUNITROOTPrelevement(m.getBddId())).mkdirs();

        TypeEnvironnement env = TypeEnvironnement.getValueOfEn("Lake", "Deep basin");
        TypeMatiere sediment = TypeMatiere.valueOfEn("Sediment");
        Plateforme boat = Plateforme.valueOfEn("Boat");
        GeoLoc here = new GeoLoc(45.12, 5.87, 400, 5, new Calendrier(), GeolocModele.POINT_GPS);

        // The single-run core uses the UWITEC PILOTE 90 config. Its sediment length of 85 is set
        // only when shortCoreLength is true, and aCoreWithoutLengthStopsTheUpload relies on that.
        Carotte single = new Carotte("Lac Bleu", "LAC", env, sediment, boat, 3, config("UWITEC PILOTE 90"), m, m.getResponsables(), "ABC core store");
        single.setGeoloc(here);
        if (shortCoreLength) {
            single.setCarLSedi(85);
        }
        String photo = media(MainActivity.photoDir, single.getNomCarotte() + ".jpg", "JPEG of the core");
        single.addPhoto(new DescriptionFichier(photo, photo, "Photo about " + single.getNomCarotte()));
        GereCarotte.sauve(single);

        List<Carotte> runs = new ArrayList<>();
        // The multi-run core is one run in a list of one, and calcRunVars sets its run values from
        // that list in newRun mode before it is saved.
        Carotte run = new Carotte("Lac Bleu", env, "LAC", here, 1, m.getResponsables(), m, config("UWITEC NIEDERREITER 63-3m TC"),
                "ABC core store", 12f, sediment, boat, DataType.RUN, 1, 1, 0);
        runs.add(run);
        run.calcRunVars(runs, "newRun");
        GereCarotte.sauve(run);

        Echantillon sample = new Echantillon(1, "Lac Bleu", "LAC", env, sediment, m, m.getResponsables(), "ABC core store", null);
        sample.setGeoloc(here);
        String sound = media(MainActivity.soundDir, sample.getNomEchantillon() + ".3gp", "AMR sound of the sample");
        sample.addAudio(new DescriptionFichier(sound, sound, "Audio about " + sample.getNomEchantillon()));
        GereEchantillon.sauve(sample);

        // The mission is opened through the drawer dialog tagged pickOpenMission. The row whose
        // bddId matches the saved mission is clicked, then OK, and Host.idle lets the opening
        // finish. Matching by id rather than name keeps a blank-named mission findable.
        Host.drawer(main, R.id.nav_open_mission);
        android.app.DialogFragment pick = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("pickOpenMission");
        ListView list = pick.getDialog().findViewById(R.id.listeData);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Mission) list.getItemAtPosition(i)).getBddId() == m.getBddId()) {
                shadowOf(list).performItemClick(i);
            }
        }
        pick.getDialog().findViewById(R.id.btnListeDataOK).performClick();
        Host.idle();
        return new String[]{photo, sound};
    }

    /**
     * Finds a coring configuration by exact name in MainActivity.lConfigCarottier; an unknown name
     * fails the test with AssertionError.
     */
    private static ConfigCarottier config(String nom) {
        for (ConfigCarottier c : MainActivity.lConfigCarottier.getConfigCarottiers()) {
            if (c.getNomConfig().equals(nom)) {
                return c;
            }
        }
        throw new AssertionError("no config " + nom);
    }

    /** A file as the camera or the sound recorder leaves it. */
    private static String media(String dir, String name, String content) {
        // The path is dir, then today's yyyyMMdd folder, then name. No separator is added after
        // dir, so dir must end with one; the day folder is created before writing.
        File f = new File(dir + new Calendrier().toString("yyyyMMdd") + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            // The IOException is rethrown unchecked so missionOpened need not declare it.
            throw new RuntimeException(e);
        }
        return f.getAbsolutePath();
    }

    /**
     * Lists dir once and asserts that exactly one entry ends with suffix, showing all matches on
     * failure. With zero matches the assertion fails before found[0] is read.
     */
    private static Path onlyFile(Path dir, String suffix) throws IOException {
        try (java.util.stream.Stream<Path> s = Files.list(dir)) {
            Object[] found = s.filter(p -> p.toString().endsWith(suffix)).toArray();
            assertEquals(Arrays.toString(found), 1, found.length);
            return (Path) found[0];
        }
    }

    private static String message(AlertDialog d) {
        // Reads the text of the AlertDialog's standard message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
