package org.talrilio.rmmobile.rmission1;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.rmission1.ancrage.AncrageActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.ActionCarotteCourteActivity;
import org.talrilio.rmmobile.rmission1.carottecourte.EditCarCourteOSMapActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.echantillon.EditEchantillonOSMapActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;

/** Cette classe contient tous les écoutes-gestionnaires du tiroir navigateur à gauche.
 * Elle contient en plus l'appel à l'écoute du navigateur pour toutes les activités qui sont dérivées de DrawerActivity()
 */
public class DrawerActivity extends AppCompatActivity
{
    protected DrawerLayout drawLayout;
    protected NavigationView navigationView;
    protected FrameLayout frameLayout;
    private Menu menuDrawer;
    protected RelativeLayout fullLayout;
    private static final String TAG = "DrawerActivity";
    private Carotte runCour;
    private Carotte pilCour;
    private CarotteLongue clCour;

    /**
     * These values are used both as permission request codes and as keys in dispatch(). Keep them
     * distinct and contiguous from r_photo to r_sp_photo, since onRequestPermissionsResult accepts
     * only that range.
     */
    private final int r_photo = 1;
    private final int r_run_photo = 2;
    private final int r_pil_photo = 3;
    private final int r_cc_photo = 4;
    private final int r_sp_photo = 5;

    private boolean inMenuSingle = false;
    private boolean inMenuSample = false;
    private boolean inMenuRun = false;
    private boolean inMenuPilote = false;

    /* ------------------------------------------------------------------------------------------ */
    /**
     * Le layout est mis en place dans setContentView().
     * @param savedInstanceState paquet d'arguments de savedInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /* ------------------------------------------------------------------------------------------ */
    /**
     * Affiche un draweur supplémentaire affiché dynamiquement à partir du layout root : activity_drawer.xml
     * où q'uon introduit le layout de l'activité dans le cadre drawerContentFrame.
     * On récupère tous les objets en utilisant l'id racine fullLayout.
     * On règle aussi les groupes visibles du menu selon l'activité.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        // The drawer wrapper is inflated first, then the subclass layout is attached inside
        // drawerContentFrame, and only the wrapper goes to the parent. Subclasses call
        // setContentView as usual and get the drawer around their own layout.
        fullLayout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.activity_drawer, null);
        frameLayout = fullLayout.findViewById(R.id.drawerContentFrame);
        this.getLayoutInflater().inflate(layoutResID, frameLayout, true);
        // This must come before the activity-level findViewById of drawerNavView below, which only
        // resolves once the wrapper is the content view.
        super.setContentView(fullLayout);

        // View décorateur
        drawLayout = fullLayout.findViewById(R.id.drawerLayout);

        // Override the OnTouchListener to allow closing the drawer when the user touches outside it
        drawLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (drawLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawLayout.closeDrawer(Gravity.LEFT);
                }
                // Returning false lets the touch go on to the views underneath after the drawer is
                // closed.
                return false;
            }
        });

        // Implémentation des options du menu.
        navigationView = findViewById(R.id.drawerNavView);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                return navigationItemSelected(item);
            }
        });

        // Gestion dynamique du menu : tous les groupes sont d'abord cachés.
        menuDrawer = navigationView.getMenu();
        menuDrawer.setGroupVisible(R.id.grpNewLocation, false);
        menuDrawer.setGroupVisible(R.id.grpMission, false);
        menuDrawer.setGroupVisible(R.id.grpEditCarCourte1, false);
        menuDrawer.setGroupVisible(R.id.grpEditCarCourte2, false);
        menuDrawer.setGroupVisible(R.id.grpEditSample, false);
        menuDrawer.setGroupVisible(R.id.grpCarLongue, false);
        menuDrawer.setGroupVisible(R.id.grpAncrage, false);
        menuDrawer.setGroupVisible(R.id.grpEditRun1, false);
        menuDrawer.setGroupVisible(R.id.grpEditRun2, false);
        menuDrawer.setGroupVisible(R.id.grpEditPilote1, false);
        menuDrawer.setGroupVisible(R.id.grpEditPilote2, false);
        menuDrawer.setGroupVisible(R.id.grpEditPilote3, false);
        menuDrawer.setGroupVisible(R.id.grpQuit, false);

        // Les groupes affichés dépendent de l'activité dérivée
        int opt = -1;
        // Matching is by simple class name. A renamed subclass, or one not listed here, leaves opt
        // at -1, and every group stays hidden.
        switch (this.getClass().getSimpleName()) {
            case "MainActivity":
                opt = 0;
                break;
            case "CarotteLongueActivity":
                opt = 1;
                break;
            case "EditCarCourteOSMapActivity":
                opt = 2;
                break;
            case "EditEchantillonOSMapActivity":
                opt = 3;
                break;
            case "ActionCarotteLongueActivity":
                opt = 4;
                break;
            case "ActionCarotteCourteActivity":
                opt = 5;
                break;
            case "ActionEchantillonActivity":
                opt = 6;
                break;
            case "ActionListeCarottesMissionActivity":
                opt = 7;
                break;
        }
        // Cases 5 to 7, and opt -1, show nothing, so the groups stay hidden as set above.
        // inMenuSingle and inMenuSample are set once per activity here and are never cleared,
        // unlike the run and pilot flags.
        switch (opt) {
            case 0:  // MainActivity
                menuDrawer.setGroupVisible(R.id.grpMission, true);
                menuDrawer.setGroupVisible(R.id.grpAncrage, true);
                menuDrawer.setGroupVisible(R.id.grpQuit, true);
                break;
            case 1:  // CarotteLongueActivity
                menuDrawer.setGroupVisible(R.id.grpNewLocation, true);
                menuDrawer.setGroupVisible(R.id.grpCarLongue, true);
                menuDrawer.setGroupVisible(R.id.grpAncrage, true);
                break;
            case 2:  // EditCarCourteOSMapActivity
                menuDrawer.setGroupVisible(R.id.grpNewLocation, true);
                menuDrawer.setGroupVisible(R.id.grpEditCarCourte1, true);
                menuDrawer.setGroupVisible(R.id.grpEditCarCourte2, true);
                inMenuSingle = true;
                break;
            case 3:  // EditEchantillonOSMapActivity
                menuDrawer.setGroupVisible(R.id.grpEditSample, true);
                inMenuSample = true;
                break;
            case 4:  // ActionCarotteLongueActivity  : initialiser menu
                menuDrawer.setGroupVisible(R.id.grpAncrage, true);
                break;
            case 5:  //ActionCarotteCourteActivity : ici rien
            case 6:  // ActionEchantillonActivity : ici rien
            case 7:  // ActionListeCarottesMissionActivity : ici rien
        }

        drawLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Respond when the drawer's position changes
                drawLayout.bringToFront();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Respond when the drawer is opened
                // On ajuste le header
                View header = navigationView.getHeaderView(0);
                String version = "Z3.7";
                TextView txtv2 = header.findViewById(R.id.drawerTitleCoreBookVersion);
                txtv2.setText("CoreBook " + version);
                // The header and titles are refreshed only when a unit is selected. Otherwise the
                // previous text stays.
                if (MainActivity.unitCour != null) {
                    TextView txtv = header.findViewById(R.id.drawerTitleUnitMission);
                    if (MainActivity.missionCour != null) {
                        txtv.setText(MainActivity.unitCour.getCode() + " : Mission " + MainActivity.missionCour.getNomMission());
                        // Activer if following menu items
                        menuDrawer.findItem(R.id.nav_mod_mission).setEnabled(true);
                        menuDrawer.findItem(R.id.nav_ancrage).setEnabled(true);
                        menuDrawer.findItem(R.id.nav_photo).setEnabled(true);
                        // Le nombre de photos mission apparaît au bout du menu
                        findMultimedia(MainActivity.missionCour, R.id.nav_photo);
                        // Only one object branch runs, tested in this order. runCour and pilCour
                        // are read here, so pickDrawerIconRun and pickDrawerIconPil set them
                        // together with their flag before the drawer reaches this callback.
                        if (inMenuRun) {
                            txtv2 = header.findViewById(R.id.drawerTitleCoreName);
                            txtv2.setText(runCour.getNomCarotte());
                            findMultimedia(runCour, R.id.nav_run_rem, R.id.nav_run_son, R.id.nav_run_photo);
                        } else if (inMenuPilote) {
                            txtv2 = header.findViewById(R.id.drawerTitleCoreName);
                            txtv2.setText(pilCour.getNomCarotte());
                            findMultimedia(pilCour, R.id.nav_pil_rem, R.id.nav_pil_son, R.id.nav_pil_photo);
                        } else if (inMenuSingle) {
                            txtv2 = header.findViewById(R.id.drawerTitleCoreName);
                            txtv2.setText(EditCarCourteOSMapActivity.instance.carCour.getNomCarotte());
                            findMultimedia(EditCarCourteOSMapActivity.instance.carCour, R.id.nav_cc_rem, R.id.nav_cc_son, R.id.nav_cc_photo);
                        } else if (inMenuSample) {
                            txtv2 = header.findViewById(R.id.drawerTitleCoreName);
                            txtv2.setText(EditEchantillonOSMapActivity.instance.sampCour.getNomEchantillon());
                            findMultimedia(EditEchantillonOSMapActivity.instance.sampCour, R.id.nav_sp_rem, R.id.nav_sp_son, R.id.nav_sp_photo);
                        }
                    }
                    else {
                        // Without an open mission, mission editing, anchoring and mission photos
                        // are disabled.
                        txtv.setText(MainActivity.unitCour.getCode() + " - No open mission");
                        menuDrawer.findItem(R.id.nav_mod_mission).setEnabled(false);
                        menuDrawer.findItem(R.id.nav_ancrage).setEnabled(false);
                        menuDrawer.findItem(R.id.nav_photo).setEnabled(false);
                    }
                    // Ajuster le titre de l'option
                    MenuItem mitem = menuDrawer.findItem(R.id.nav_get_unit_ref);
                    // The download title follows isExisteCyber for the current unit.
                    if (MainActivity.unitCour.isExisteCyber())
                        mitem.setTitle("Download unit referentials");
                    else
                        mitem.setTitle("Download SESAR referentials");
                }
                drawLayout.bringToFront();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Respond when the drawer is closed
                // On réactive un ancrage et Carotte Longue
                if (inMenuRun || inMenuPilote) {
                    menuDrawer.setGroupVisible(R.id.grpEditRun1, false);
                    menuDrawer.setGroupVisible(R.id.grpEditRun2, false);
                    menuDrawer.setGroupVisible(R.id.grpEditPilote1, false);
                    menuDrawer.setGroupVisible(R.id.grpEditPilote2, false);
                    menuDrawer.setGroupVisible(R.id.grpEditPilote3, false);
                    menuDrawer.setGroupVisible(R.id.grpCarLongue, true);
                    menuDrawer.setGroupVisible(R.id.grpAncrage, true);
                    inMenuRun = inMenuPilote = false;
                }
                // The drawer is raised while sliding and when open, and the content frame is
                // raised again on close. Whichever is active is then drawn on top and receives
                // touches.
                frameLayout.bringToFront();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Respond when the drawer motion state changes
            }
        });

    } // setContentView

    /* ************************************************************************************************************/
    /**
     * Fixe le nombre d'objets multimédias au bout du menu.
     *
     * @param mission l'objet mission ou se trouvent les photos
     * @param idphoto l'id du menu item Photo du menu Mission
     */
    private void findMultimedia(Mission mission, int idphoto)
    {
        String txt;
        String nbFichiersImages;

        // A null photo array counts as 0.
        nbFichiersImages = String.valueOf(mission.getPhotos() == null ? 0 : mission.getPhotos().length);
        txt = menuDrawer.findItem(idphoto).getTitle().toString();
        // Every run of digits in the title is replaced, not only the count. With five photos,
        // "Photos 3" becomes "Photos 5". A title without digits never shows a count, and any other
        // digits in it are overwritten too.
        menuDrawer.findItem(idphoto).setTitle(txt.replaceAll("[0-9]+", nbFichiersImages));
    }

    /**
     * Fixe le nombre d'objets multimédias au bout du menu.
     *
     * @param carotte l'objet carotte ou se trouvent les médias
     * @param idrem   l'id du menu item remarque
     * @param idson   l'id du menu item son
     * @param idphoto l'id du menu item Photo
     */
    private void findMultimedia(Carotte carotte, int idrem, int idson, int idphoto) {
        String txt;
        String nbFichiersImages;
        String nbFichiersAudios;
        String isRemarques;

        nbFichiersAudios = String.valueOf(carotte.getAudios() == null ? 0 : carotte.getAudios().length);
        nbFichiersImages = String.valueOf(carotte.getPhotos() == null ? 0 : carotte.getPhotos().length);
        // Remarks are shown as a flag, not as a count: 1 if the text is non-empty, otherwise 0.
        // The remark text must not be null here.
        isRemarques = String.valueOf(carotte.getRemarquesSurCarottage().length() > 0 ? 1 : 0);

        txt = menuDrawer.findItem(idrem).getTitle().toString();
        menuDrawer.findItem(idrem).setTitle(txt.replaceAll("[0-9]+", isRemarques));
        txt = menuDrawer.findItem(idson).getTitle().toString();
        menuDrawer.findItem(idson).setTitle(txt.replaceAll("[0-9]+", nbFichiersAudios));
        txt = menuDrawer.findItem(idphoto).getTitle().toString();
        menuDrawer.findItem(idphoto).setTitle(txt.replaceAll("[0-9]+", nbFichiersImages));
    }

    /**
     * Fixe le nombre d'objets multimédias au bout du menu.
     *
     * @param echantillon l'objet sample ou se trouvent les photos
     * @param idrem  l'id du menu item remarque
     * @param idson  l'id du menu item son
     * @param idphoto  l'id du menu item Photo
     */
    private void findMultimedia(Echantillon echantillon, int idrem, int idson, int idphoto) {
        String txt;
        String nbFichiersImages;
        String nbFichiersAudios;
        String isRemarques;

        nbFichiersAudios = String.valueOf(echantillon.getAudios() == null ? 0 : echantillon.getAudios().length);
        nbFichiersImages = String.valueOf(echantillon.getPhotos() == null ? 0 : echantillon.getPhotos().length);
        isRemarques = String.valueOf(echantillon.getRemarquesSurEchantillon().length() > 0? 1 : 0);

        txt = menuDrawer.findItem(idrem).getTitle().toString();
        menuDrawer.findItem(idrem).setTitle(txt.replaceAll("[0-9]+", isRemarques));
        txt = menuDrawer.findItem(idson).getTitle().toString();
        menuDrawer.findItem(idson).setTitle(txt.replaceAll("[0-9]+", nbFichiersAudios));
        txt = menuDrawer.findItem(idphoto).getTitle().toString();
        menuDrawer.findItem(idphoto).setTitle(txt.replaceAll("[0-9]+", nbFichiersImages));
    }

    /* ------------------------------------------------------------------------------------------ */
    /**
     * Déroule un drawerLayout ou le rétracte
     * par  implémentation d'un click event listener
     * La méthode ne fait pas appel au menu CL
     */
    protected void pickDrawerIcon() {
        if (drawLayout.isDrawerOpen(Gravity.LEFT)) {
            drawLayout.closeDrawer(Gravity.LEFT);
        }
        else {
            drawLayout.openDrawer(Gravity.LEFT);
        }
    } // pickDrawerIcon

    /* ------------------------------------------------------------------------------------------ */
    /**
     * Déroule ou rétracte le menu et mémorise la carotte longue courante
     */
    protected void pickDrawerIconCL(CarotteLongue cl) {
        if (drawLayout.isDrawerOpen(Gravity.LEFT)) {
            drawLayout.closeDrawer(Gravity.LEFT);
        }
        else {
            drawLayout.openDrawer(Gravity.LEFT);
        }
        // clCour is recorded whether the drawer opens or closes. The nav_cl_get_sample and
        // nav_cl_goto_single handlers read it, so it must have been set through this method first.
        clCour = cl;
    }

    protected void pickDrawerIconSample(boolean fromCore) {
        if (drawLayout.isDrawerOpen(Gravity.LEFT)) {
            drawLayout.closeDrawer(Gravity.LEFT);
        }
        else {
            // For a sample taken from a core, the new-location group is hidden. Otherwise it is
            // shown for this opening.
            if (fromCore) menuDrawer.setGroupVisible(R.id.grpNewLocation, false);
            else menuDrawer.setGroupVisible(R.id.grpNewLocation, true);
            drawLayout.openDrawer(Gravity.LEFT);
        }
    }

    /* ------------------------------------------------------------------------------------------ */
    /**
     * Affiche le menu d'édition d'un run
     */
    protected void pickDrawerIconRun(Carotte run) {
        if (drawLayout.isDrawerOpen(Gravity.LEFT)) {
            drawLayout.closeDrawer(Gravity.LEFT);
        } else {
            menuDrawer.setGroupVisible(R.id.grpCarLongue, false);
            menuDrawer.setGroupVisible(R.id.grpAncrage, false);
            menuDrawer.setGroupVisible(R.id.grpEditRun1, true);
            menuDrawer.setGroupVisible(R.id.grpEditRun2, true);
            // An aborted run cannot be cut, deleted or aborted again. A run that is not aborted
            // can always be cut, but only the last run can be deleted or aborted.
            if (run.isAborted()) {
                menuDrawer.findItem(R.id.nav_run_cut).setEnabled(false);
                menuDrawer.findItem(R.id.nav_run_del).setEnabled(false);
                menuDrawer.findItem(R.id.nav_run_abort).setEnabled(false);
            } else {
                // Seul le dernier peut être supprimé ou abandonné
                menuDrawer.findItem(R.id.nav_run_cut).setEnabled(true);
                if (run.isLast()) {
                    menuDrawer.findItem(R.id.nav_run_del).setEnabled(true);
                    menuDrawer.findItem(R.id.nav_run_abort).setEnabled(true);
                } else {
                    menuDrawer.findItem(R.id.nav_run_del).setEnabled(false);
                    menuDrawer.findItem(R.id.nav_run_abort).setEnabled(false);
                }
            }
            drawLayout.openDrawer(Gravity.LEFT);
            // onDrawerOpened reads runCour and inMenuRun. Both are set in this same call, before
            // the open animation ends and that callback fires.
            runCour = run;
            inMenuRun = true;
        }
    } // pickDrawerIconRun

    /* ------------------------------------------------------------------------------------------ */
    /**
     * Affiche le menu d'édition d'un pilote
     */
    protected void pickDrawerIconPil(Carotte pil) {
        if (drawLayout.isDrawerOpen(Gravity.LEFT)) {
            drawLayout.closeDrawer(Gravity.LEFT);
        } else {
            menuDrawer.setGroupVisible(R.id.grpCarLongue, false);
            menuDrawer.setGroupVisible(R.id.grpAncrage, false);
            menuDrawer.setGroupVisible(R.id.grpEditPilote1, true);
            menuDrawer.setGroupVisible(R.id.grpEditPilote2, true);
            menuDrawer.setGroupVisible(R.id.grpEditPilote3, true);
            // Same rules as for runs: an aborted pilot is locked, and only the last pilot can be
            // deleted or aborted.
            if (pil.isAborted()) {
                menuDrawer.findItem(R.id.nav_pil_cut).setEnabled(false);
                menuDrawer.findItem(R.id.nav_pil_del).setEnabled(false);
                menuDrawer.findItem(R.id.nav_pil_abort).setEnabled(false);
            } else {
                // Seul le dernier peut être supprimé ou abandonné
                menuDrawer.findItem(R.id.nav_pil_cut).setEnabled(true);
                if (pil.isLast()) {
                    menuDrawer.findItem(R.id.nav_pil_del).setEnabled(true);
                    menuDrawer.findItem(R.id.nav_pil_abort).setEnabled(true);
                } else {
                    menuDrawer.findItem(R.id.nav_pil_del).setEnabled(false);
                    menuDrawer.findItem(R.id.nav_pil_abort).setEnabled(false);
                }
            }
            drawLayout.openDrawer(Gravity.LEFT);
            pilCour = pil;
            inMenuPilote = true;
        }
    } // pickDrawerIconPil

    /* ------------------------------------------------------------------------------------------ */
    /**
     * A partir du menu, à chaque pression de la touche Back, on remonte l'activité courante
     * jusqu'à l'accueil mainActivity pour ensuite tomber sur une invite voulant quitter l'application.
     */
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. On MainActivity it asks before quitting; elsewhere it
        // returns to the previous activity.
        if (drawLayout.isDrawerOpen(Gravity.LEFT))
            drawLayout.closeDrawer(Gravity.LEFT);
        else if (this.getClass().getSimpleName().equalsIgnoreCase("MainActivity"))
            dialogQuit();
        else
            super.onBackPressed();
    }

    /**
     * Gestion des items du menu
     */
    private boolean navigationItemSelected(@NonNull MenuItem item) {
        AlertDialog alert;

        // Remarque drawLayout.closeDrawer(Gravity.LEFT);  est à la fin de la méthode
        // pour fermer le menu après l'action select

        int id = item.getItemId();

        if (id == R.id.nav_photo) {
            if (MainActivity.missionCour != null)
                getPhotoPermisssion(r_photo);
            else
                Toast.makeText(DrawerActivity.this, "No open mission", Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.nav_new_mission)
            MainActivity.instance.creeMission(false);
        else if (id == R.id.nav_mod_mission)
            MainActivity.instance.creeMission(true);
        else if (id == R.id.nav_open_mission)
        {
            // With a mission already open, the dialog closes it before another is opened.
            if (MainActivity.missionCour != null)
                MainActivity.instance.closeMissionOpenNewDial();
            else
                MainActivity.instance.openMissionDial();
        }
        else if (id == R.id.nav_get_unit_ref)
        {
            MainActivity.instance.preSyncRef();
        }
        else if (id == R.id.nav_cl_new_coring_site)
            CarotteLongueActivity.instance.newNumCore();
        else if (id == R.id.nav_cl_get_sample) {
            recordOtherSample( clCour.getCarLongueName(), clCour.getSiteGeo(), clCour.getCodeSite(),
                    clCour.getLieuStockage(), clCour.getGeoloc(), clCour.getTypeEnvironnement());
        }
        else if (id == R.id.nav_cl_goto_single) {
            Intent intent = new Intent(this, ActionCarotteCourteActivity.class);
            Bundle b = new Bundle();
            b.putString("ARG_NOM_SITE", clCour.getSiteGeo());
            b.putString("ARG_CODE_SITE", clCour.getCodeSite());
            b.putString("ARG_REPOSITORY", clCour.getLieuStockage());
            b.putString("ARG_ENV_ZONE", clCour.getTypeEnvironnement().getZoneEn());
            b.putString("ARG_SOUS_ZONE", clCour.getTypeEnvironnement().getSousZoneEn());
            intent.putExtras(b);
            startActivity(intent);
        }
        else if (id == R.id.nav_cl_new_hole)
            CarotteLongueActivity.instance.newOverlap();
        else if (id == R.id.nav_run_rem)  /*Remarque au run*/
            CarotteLongueActivity.instance.editRemarque(runCour.getIdxCar(), runCour.getNomCarotte());
        else if (id == R.id.nav_run_photo)   /* Photo au run */
            getPhotoPermisssion(r_run_photo);
        else if (id == R.id.nav_run_son)
            CarotteLongueActivity.instance.enregSon(runCour.getIdxCar(), runCour.getNomCarotte());
        else if (id == R.id.nav_run_cut) {
            CarotteLongueActivity.instance.cutCore(runCour.getIdxCar());
        }
        else if (id == R.id.nav_run_del)
            CarotteLongueActivity.instance.deleteRun(runCour.getIdxCar());
        else if (id == R.id.nav_run_abort)
            CarotteLongueActivity.instance.abortRun(runCour.getIdxCar());
        else if (id == R.id.nav_pil_edit)
              CarotteLongueActivity.instance.editPilote(pilCour.getNomCarotte(), pilCour.getIdxCar(), pilCour.getColCar(), pilCour.isLast(), pilCour.isAborted());
        else if (id == R.id.nav_pil_rem)  /*Remarque au pilote*/
            CarotteLongueActivity.instance.editRemarque(pilCour.getIdxCar(), pilCour.getNomCarotte());
        else if (id == R.id.nav_pil_photo)   /* Photo au pilote */
            getPhotoPermisssion(r_pil_photo);
        else if (id == R.id.nav_pil_son)
            CarotteLongueActivity.instance.enregSon(pilCour.getIdxCar(), pilCour.getNomCarotte());
        else if (id == R.id.nav_pil_cut)
            CarotteLongueActivity.instance.cutCore(pilCour.getIdxCar());
        else if (id == R.id.nav_pil_del)
            CarotteLongueActivity.instance.deletePilote(pilCour.getIdxCar());
        else if (id == R.id.nav_pil_abort)
            CarotteLongueActivity.instance.abortPilote(pilCour.getIdxCar());
        else if (id == R.id.nav_cc_rem) {  /* Remarque a la single */
            EditCarCourteOSMapActivity.instance.editRemarque();
        }
        else if (id == R.id.nav_cc_photo)   /* photo a la single */
            getPhotoPermisssion(r_cc_photo);
        else if (id == R.id.nav_cc_son) {
            EditCarCourteOSMapActivity.instance.enregSon();
        }
        else if (id == R.id.nav_cc_get_sample)
        {
            Carotte c = EditCarCourteOSMapActivity.instance.carCour;
            recordOtherSample(c.getNomCarotte(), c.getSiteGeo(), c.getCodeSite(),
                    c.getLieuStockage(), c.getGeoloc(), c.getTypeEnvironnement());
        }
        else if (id == R.id.nav_cc_cut)
            EditCarCourteOSMapActivity.instance.cutCore();
        else if (id == R.id.nav_sp_rem)   /*Remarque a l'échantillon*/
            EditEchantillonOSMapActivity.instance.editRemarque();
        else if (id == R.id.nav_sp_photo)   /* Photo a l'echantillon*/
             getPhotoPermisssion(r_sp_photo);
        else if (id == R.id.nav_sp_son) {
            EditEchantillonOSMapActivity.instance.enregSon();
        }
        else if (id == R.id.nav_ancrage)
        {
            Intent intent = new Intent(this, AncrageActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_new_loc)
        {
            // Avertir qu'on reset la location
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The activity whose location is reset follows the menu flags. With neither the single
            // nor the sample flag set, the long-core activity is used.
            if (inMenuSingle) {
                builder.setMessage("Reset location ?");
                builder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditCarCourteOSMapActivity.instance.newSiteGeo();
                        dialog.cancel();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            } else if (inMenuSample) {
                builder.setMessage("Reset location ?");
                builder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditEchantillonOSMapActivity.instance.newSiteGeo();
                        dialog.cancel();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            } else {
                builder.setMessage("Reset location ?");
                builder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            CarotteLongueActivity.instance.newSiteGeo();
                            dialog.cancel();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            }
            alert = builder.create();
            alert.show();
        }
        else if (id == R.id.nav_old_car)
        {
            // The old-core list opens if any of the three lists has an entry.
            if (MainActivity.lOldCarottes.size() > 0 || MainActivity.lCarottes.size() > 0 || MainActivity.lLongCarottes.size() > 0) {
                Intent intent = new Intent(this, GotoOldCarotteActivity.class);
                startActivity(intent);
            }
            else {
                Toast.makeText(DrawerActivity.this, "No legacy core found", Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.nav_quit)
        {
            dialogQuit();
        }

        // Every item, handled or not, closes the drawer and is reported as handled. Closing also
        // triggers onDrawerClosed, which resets the run and pilot menus.
        drawLayout.closeDrawer(Gravity.LEFT);
        return true;
    } // navigationItemSelected

    /* ************************************************************************************************************/
    /**
     * Une boitte de dialogue pour vérifier si le user veut quitter.
     */
    private void dialogQuit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Quit CoreBook application ?");
        builder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.instance.callfinish();
            }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    } // dialogQuit

    /* ************************************************************************************************************/
    /**
     * Vérifie à chaque appel d'un appareil photo si le user a eu la permission ou non
     *
     * @param photoKind Le type de photo.
     */
    private void getPhotoPermisssion(int photoKind) {
        // The photo kind is passed as the request code, so onRequestPermissionsResult can resume
        // the same photo action once CAMERA is granted. If it is refused, nothing further happens.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "CheckSelfPermission camera");
            // Le type de photo sert de code de requête pour la réponse
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    photoKind);
        } else {
            dispatch(photoKind);
        }
    } // getPhotoPermisssion

    /* ************************************************************************************************************/
    /**
     * Gestion des permissions
     * Onsaisit le permission result et le code avec permission array et
     * si on a permis on appelle l'action correspondante
     *
     * @param  requestCode = request code passé à requestPermissions
     * @param permissions= The requested permissions. Never null
     * @param grantResults = Le cas échéant la réponse se trouve dans grantResults.
     */
    @Override
    public void   onRequestPermissionsResult  (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i=0; i<permissions.length; i++) {
            Log.i(TAG, "**************************** onRequestPermissionsResult : perm = " + permissions[i]);
        }
        Log.i(TAG, "**************************** onRequestPermissionsResult : req code = " + requestCode);
        // An interrupted permission request gives empty arrays, so return before indexing them.
        if (permissions.length < 1) return;

        // The request code is the photo kind, so this range test depends on r_photo to r_sp_photo
        // being the contiguous values 1 to 5. Only the first permission and its result are read,
        // which matches getPhotoPermisssion asking for CAMERA alone.
        if ( (requestCode >= r_photo  && requestCode <= r_sp_photo) && (permissions[0].contains("CAMERA"))) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatch(requestCode);
            }
        }
    }

    /* ************************************************************************************************************/
    /**
     * Orgranise en fonction du type de photo capturé
     *
     * @param photoKind Le type de photo.
     */
    private void  dispatch( int photoKind)
    {
        switch (photoKind) {
            case r_photo:
                takePhotoMission();
                break;
            case r_run_photo:
                CarotteLongueActivity.instance.takePhoto(runCour.getIdxCar(), runCour.getNomCarotte());
                break;
            case r_pil_photo:
                CarotteLongueActivity.instance.takePhoto(pilCour.getIdxCar(), pilCour.getNomCarotte());
                break;
            case r_cc_photo:
                EditCarCourteOSMapActivity.instance.takePhoto();
                break;
            case r_sp_photo:
                EditEchantillonOSMapActivity.instance.takePhoto();
                break;
            default:
                break;
        } // switch
    } // dispatch

    /* ************************************************************************************************************/
    /**
     * Appareil photo pour donner un nom à la photo
     * Enregistre dans un sous-dossier daté, le fichier porte le nom de la mission
     * Dans la barre de menu on appelle cette fct sans param
     *
     */
    private void takePhotoMission()
    {
        Calendrier cal = new Calendrier();
        String dir = MainActivity.photoDir + cal.toString("yyyyMMdd") + "/";
        File newdir = new File(dir);
        // If the folder cannot be created, createNewFile below throws IOException and the error
        // toast is shown.
        newdir.mkdirs();
        // The file is named after the mission plus a timestamp to the second, in one folder per
        // day (yyyyMMdd). Two photos taken in the same second get the same name; createNewFile
        // then returns false and the existing file is reused as output. missionCour is non-null
        // here only because nav_photo checks it before asking for a photo.
        MainActivity.photoNameCour = dir + MainActivity.missionCour.getNomMission() + "-" + cal.toString("yyyyMMdd-HHmmss") + ".jpg";
        File newfile = new File(MainActivity.photoNameCour);

        try {
            newfile.createNewFile(); // renvoie  true if the file didn't exist and was successfully created, false if the file existed prior to calling this method.
            Uri outputFileUri = Uri.fromFile(newfile);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // The camera writes into the file created above through EXTRA_OUTPUT. Its answer comes
            // back to onActivityResult with request code REQUEST_TAKE_PHOTO.
            startActivityForResult(cameraIntent, MainActivity.REQUEST_TAKE_PHOTO);
        }
        catch (IOException e) {
            Toast.makeText(this, "Error accessing camera", Toast.LENGTH_SHORT).show();
        }
    } // takePhotoMission

    /* ************************************************************************************************************/
    /**
     * Ouvre l'édition d'un nouvel échantillon rattaché à la carotte donnée
     * (nom, site, environnement, géolocalisation et lieu de stockage de la carotte).
     * La matière de l'échantillon est "Unknown" par défaut.
     */
    private void recordOtherSample(String nomCore, String nomSite, String codeSite, String repository, GeoLoc geoloc, TypeEnvironnement env)
    {
        Bundle b = new Bundle();
        b.putString("ARG_NOM_CORE", nomCore);
        b.putString("ARG_NOM_SITE", nomSite);
        b.putSerializable("ARG_ENV_ENV", env);
        b.putSerializable("ARG_GEOLOC_CORE", geoloc);
        b.putString("ARG_CODE_SITE", codeSite);
        // A new sample starts with material "Unknown" and opens in EDIT mode.
        b.putSerializable("ARG_MAT_SAMP", TypeMatiere.valueOfEn("Unknown"));
        b.putInt("ARG_NUM_SAMP", calcNumSamp(nomCore));
        b.putString("ARG_REPOSITORY", repository);
        b.putString("ARG_MODE_ACTION", "EDIT");
        Intent intent = new Intent(this, EditEchantillonOSMapActivity.class);
        intent.putExtras(b);
        startActivity(intent);
    } // recordOtherSample

    /* ************************************************************************************************************/
    /**
     * Calcul le numéro de l' éch+1 à associer à un nouvel échantillon de la carotte.
     * On garde le numéro le plus grand parmi les échantillons de même préfixe puis on ajoute 1
     *
     * @param nomCore nom de la carotte (préfixe des échantillons)
     * @return int numéro échantillon
     */
    private int calcNumSamp(String nomCore) {
        // Numbering starts at 0, so a core with no samples gets number 1. With samples 2 and 5
        // under the same prefix (case ignored), the result is 6; gaps are never reused.
        int numSamp = 0;
        for (int i = 0; i < MainActivity.lEchantillons.size(); i++) {
            if (MainActivity.lEchantillons.get(i).getNumEchantillon() > numSamp &&
                    MainActivity.lEchantillons.get(i).getPrefixe().equalsIgnoreCase(nomCore)
            ) {
                numSamp = MainActivity.lEchantillons.get(i).getNumEchantillon();
            }
        }
        return numSamp+1;
    } // calcNumSamp

} // class DrawerActivity
