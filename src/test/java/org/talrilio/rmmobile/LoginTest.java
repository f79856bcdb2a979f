package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.rmission1.ChoixCarottiersActivity;
import org.talrilio.rmmobile.rmission1.LoginActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.MainMenuActionAideActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.ActionCarotteCourteActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.ActionCarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.synchro.GetMD5Activity;
import org.talrilio.rmmobile.rmission1.synchro.PreSyncActivity;
import org.talrilio.rmmobile.rmv1.R;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static String title(MainActivity main) {
        return Host.text(main, R.id.txtToolBarTitre);
    }

    /**
     * Finds the DialogFragment that LoginActivity adds under the tag "LoginActivity" and checks
     * its message, so that a test can press one of its buttons directly; the code shows
     * upper-cased, e.g. typed "zz9" appears as "ZZ9".
     */
    private static AlertDialog unknownUnitDialog(LoginActivity login, String code) {
        DialogFragment f = (DialogFragment) login.getFragmentManager().findFragmentByTag("LoginActivity");
        assertNotNull("no unknown-unit dialog", f);
        AlertDialog d = (AlertDialog) f.getDialog();
        assertEquals("Unit " + code + " unkwown ! Continue ?", shadowOf(d).getMessage().toString());
        return d;
    }

    @Test
    public void knownUnitDownloadsItsReferential() {
        MainActivity main = Host.login("abc");

        // Host.login typed "abc", while the title and the saved reference file both use "ABC".
        assertEquals("ABC : No open mission", title(main));
        assertTrue(MainActivity.unitCour.isExisteCyber());
        assertTrue(new File(RootParams.getNameOfSavedUnitRefFile("ABC")).isFile());
        for (String dir : new String[]{"PERSONNELS", "PROJET", "MISSION", "TEMP", "FICHIERSBRUTS/PHOTOS"})
            assertTrue(dir, new File(RootParams.getUNITROOT() + dir).isDirectory());
        // The three files in the personnel folder match the three people held in tData[0].
        assertEquals(3, new File(RootParams.getUNITROOTPersonnel()).list().length);
        assertEquals(3, MainActivity.tData[0].length);
        assertTrue(MainActivity.lConfigCarottier.getConfigCarottiers().size() > 0);
        assertTrue(MainActivity.lOldCarottes.size() > 0);
        // With no mission open, the sampling button stays disabled.
        assertFalse(main.findViewById(R.id.btnMainSampling).isEnabled());
    }

    // md5 window: nothing in the app starts it; Robolectric's network is mobile data
    @Test
    public void md5WindowOnMobileDataFetchesOnceContinued() {
        // No login runs first in this test.
        GetMD5Activity md5 = Host.launch(GetMD5Activity.class, null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Only Mobile Network available, continue ?", shadowOf(d).getMessage().toString());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        // After Yes the fetch runs off the main thread, so idleUntil polls until the activity
        // finishes, and the text then shows the failure.
        Host.idleUntil(md5::isFinishing);
        assertEquals("Getting md5 failed", Host.text(md5, R.id.txtGetMD5));
    }

    @Test
    public void unknownUnitAsksAndEachAnswerIsFollowed() {
        // Yes: a new unit without people, with the built-in corer list
        LoginActivity login = Host.typeUnit("zz9");
        // Yes keeps the unit as a new one: it has no existence on the server and no people list,
        // and it gets the built-in corers.
        unknownUnitDialog(login, "ZZ9").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Counted before Host.back; once MainActivity resumes there are 21 more. For example, 5
        // downloaded corers would give 26.
        int downloaded = MainActivity.lConfigCarottier.getConfigCarottiers().size();
        Host.back(login);
        assertEquals("ZZ9 : No open mission", title(MainActivity.instance));
        assertFalse(MainActivity.unitCour.isExisteCyber());
        assertNull(MainActivity.tData[0]);
        assertEquals(downloaded + 21, MainActivity.lConfigCarottier.getConfigCarottiers().size());

        // No: the unit's folders are set aside so that the code can be typed again
        login = Host.typeUnit("zz8");
        // Each branch uses its own code so that one branch's folders cannot affect the next. After
        // No, the unit root and its saved file are gone, and exactly one entry starting with
        // ERR-SAISIE-U-ZZ8. is in the app root.
        unknownUnitDialog(login, "ZZ8").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(new File(RootParams.getUNITROOT()).exists());
        assertFalse(new File(RootParams.getNameOfSavedUnitRefFile("ZZ8")).exists());
        assertTrue(new File(RootParams.getAPPROOT()).list((d, n) -> n.startsWith("ERR-SAISIE-U-ZZ8.")).length == 1);

        // Quit: the folders are set aside too and the home screen is shown
        login = Host.typeUnit("zz7");
        unknownUnitDialog(login, "ZZ7").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertFalse(new File(RootParams.getUNITROOT()).exists());
        // Quit asks for the home screen, and the shadow records that intent.
        Intent home = shadowOf(login).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void unreachableServerFallsBackOnTheSavedReferential() throws IOException {
        // The first login, with the server up, saves LIMNO's referential locally. The server is
        // then stopped, and the finally block restarts it on the same port because the app's
        // server URL property holds that port for the rest of the run.
        Host.login("limno");
        int port = Host.server().getPort();
        Host.server().stop();
        try {
            // a saved referential: the unit is read from it and the login goes through
            LoginActivity login = Host.typeUnit("limno");
            Host.back(login);
            assertEquals("LIMNO", MainActivity.unitCour.getCode());
            assertTrue(MainActivity.unitCour.isExisteCyber());
            // The people list is read back from the file saved by the first login.
            assertEquals(2, MainActivity.tData[0].length);

            // none saved: the unit is flagged new and the unknown-unit dialog is shown
            login = Host.typeUnit("abc");
            // isNewUnit is already set while the dialog still waits for an answer.
            assertTrue(MainActivity.unitCour.isNewUnit());
            unknownUnitDialog(login, "ABC").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
            Host.back(login);

            // Yes: the built-in lists; the chooser offers all 21 built-in corers and both core screens open
            ChoixCarottiersActivity choix = Host.launch(ChoixCarottiersActivity.class, null);
            ViewGroup rows = choix.findViewById(R.id.layoutChoixCarottierContainer);
            assertEquals(21 + 1, rows.getChildCount()); // and the save button
            assertEquals("UWITEC PILOTE 90", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString());
            // tData[0] is null for a new unit, and Host.newMission takes its first entry as PI and
            // manager, so one person is put in by hand.
            MainActivity.tData[0] = new Personnel[]{new Personnel("Doe", "Jane", "jane@lab.org")};
            Host.newMission(MainActivity.instance, "OFFLINE");
            // Host.next only checks that each run button started its activity; MainActivity is not
            // brought back with Host.back between the two clicks.
            Host.click(MainActivity.instance, R.id.btnMainSingleRun);
            Host.next(MainActivity.instance, ActionCarotteCourteActivity.class);
            Host.click(MainActivity.instance, R.id.btnMainMultipleRun);
            Host.next(MainActivity.instance, ActionCarotteLongueActivity.class);
        } finally {
            Host.server().start(port);
        }
    }

    @Test
    public void drawerReloadsTheReferential() {
        MainActivity main = Host.login("abc");
        // Emptying lOldCarottes and deleting the saved file make the checks below prove that the
        // drawer item downloaded the referential again.
        MainActivity.lOldCarottes.clear();
        new File(RootParams.getNameOfSavedUnitRefFile("ABC")).delete();

        // The drawer icon is tapped before Host.drawer asserts that the reload item is visible.
        Host.click(main, R.id.imgMainDrawerIcon);
        Host.drawer(main, R.id.nav_get_unit_ref);
        PreSyncActivity sync = Host.next(main, PreSyncActivity.class);
        Host.idleUntil(sync::isFinishing);
        Host.back(sync);

        assertTrue(new File(RootParams.getNameOfSavedUnitRefFile("ABC")).isFile());
        assertTrue(MainActivity.lOldCarottes.size() > 0);
        assertEquals("ABC : No open mission", title(main));
    }

    @Test
    public void titleAndHelpButtonShowTheirHelpImages() {
        MainActivity main = Host.login("abc");

        // The title and the help button open the same help activity, each with its own image,
        // checked by the drawable resource the ImageView was created from.
        Host.click(main, R.id.txtToolBarTitre);
        MainMenuActionAideActivity aide = Host.next(main, MainMenuActionAideActivity.class);
        ImageView image = aide.findViewById(R.id.imgAfficheAide);
        assertEquals(R.drawable.aide_mission, shadowOf(image.getDrawable()).getCreatedFromResId());

        Host.click(main, R.id.fabMainHelp);
        aide = Host.next(main, MainMenuActionAideActivity.class);
        image = aide.findViewById(R.id.imgAfficheAide);
        assertEquals(R.drawable.typologie_carotte_scientifique_v7, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void quitAsksThenClosesAndSavesTheMission() {
        MainActivity main = Host.login("abc");
        // A mission is set straight on the static field so that quitting has one to save.
        MainActivity.missionCour = new Mission("QUITTEST", null, new Calendrier(), new Calendrier(), null, null, null,
                new Personnel[0], "", new boolean[4], new String[4]);

        main.onBackPressed();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit CoreBook application ?", shadowOf(asked).getMessage().toString());
        // Negative declines the quit question, and the activity keeps running.
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());

        // Quitting from the drawer asks again, and this time Yes finishes the activity.
        Host.click(main, R.id.imgMainDrawerIcon);
        Host.drawer(main, R.id.nav_quit);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // The first name listed in the unit's mission folder contains QUITTEST.
        assertTrue(new File(RootParams.getUNITROOTMission()).list()[0].contains("QUITTEST"));
    }
}
