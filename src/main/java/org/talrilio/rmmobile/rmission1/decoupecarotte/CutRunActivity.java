/*
 * Lets the user split the core run held in MainActivity.run2Cut into sections and saves each
 * section as a new Carotte record. Cuts are kept in the static list
 * MainActivity.lDecoupesOfRun2Cut as CarSection entries, each with a top, bottom and length in cm
 * measured from the run's top. A cut list is built in one of two ways: at a fixed interval typed
 * by the user, or by splitting at the seek-bar cursor. Each change to the list is followed by
 * SchemaCutRun.instance.invalidate() to redraw the schema. The tab form (RecyclerCutActivity) is
 * opened for a result; a backup of the list is taken first so that a cancelled manual edit can be
 * rolled back. Saving rebuilds the run's sections and core pieces from the list and persists them
 * through GereCarotte, while conslDecoupesOfCar2Cut rebuilds a cut list from sections that were
 * already saved.
 */
package org.talrilio.rmmobile.rmission1.decoupecarotte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CorePiece;
import org.talrilio.rmmobile.data.shared.CarSection;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.geredata.GereCarotte;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.decoupecarotte.marine.RecyclerCutActivity;
import org.talrilio.rmmobile.rmv1.R;

public class CutRunActivity extends Activity implements SaisieEchantillonFragment.OnSaisieEchantillonFragmentListener {

    /**
     * Static reference to the running activity, assigned in onCreate, so other classes can reach
     * the current screen without holding a reference to it.
     */
    public static CutRunActivity instance;

    private final static String TAG = "CutRunActivity";
    /**
     * The run being cut. Its cutMarine flag records whether the current cuts came from the
     * interval tab form (true) or from the graph or cursor (false), and it decides which request
     * code the tab form is opened with.
     */
    private Carotte runCour;

    public EditText edtEvery;
    public SeekBar seekBar;
    private Button btnEveryTab;
    private Button btnSave;

    /**
     * The two request codes let onActivityResult tell a marine (interval) tab-form session from a
     * manual one, because the two are handled differently on OK and on cancel.
     */
    private static final int RC_CUT_MARINE = 220;
    private static final int RC_CUT_MANUEL = 222;

    /**
     * Copy of the cut list taken just before RecyclerCutActivity opens, and read back only when a
     * manual session is cancelled.
     */
    private ArrayList<CarSection> lDecoupesOfRun2CutSav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_cut_run);

        CutRunActivity.instance = this;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // MainActivity.run2Cut must be set before this activity starts, because the title line
        // below dereferences it at once.
        runCour = MainActivity.run2Cut;

        TextView txtTitre = (TextView) this.findViewById(R.id.txtCutRunTitre);
        txtTitre.setText("Cut " + runCour.getNomCarotte() + " (Length " + runCour.getCarLCap2Cap() + " cm)");

        edtEvery = (EditText) this.findViewById(R.id.edtCutRunEvery);

        seekBar = (SeekBar) this.findViewById(R.id.skbCutRun);
        // Every progress change redraws the schema. The progress value itself is read only when
        // "cut on cursor" is pressed.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                SchemaCutRun.instance.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        Button btnEveryGraph = (Button) this.findViewById(R.id.btnCutRunEveryGraph);
        btnEveryGraph.setText("Cut");
        btnEveryGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // decoupeParInterval appends to the list without clearing it, so interval cutting
                // is allowed only on an empty list. Otherwise the new cuts would be added after
                // the existing ones.
                if (MainActivity.lDecoupesOfRun2Cut.size() > 0) {
                    Toast.makeText(CutRunActivity.this, "Cuts exist. Delete cuts before", Toast.LENGTH_LONG).show();
                }
                else {
                    // Starts at -1 so that empty or unparsable text, as well as zero or negative
                    // input, all fail the interval > 0 test and produce the error toast.
                    float interval = -1F;
                    try {
                        interval = Float.parseFloat(edtEvery.getText().toString());
                    } catch (NumberFormatException nfe) {
                    }
                    if (interval > 0) {
                        decoupeParInterval(interval);
                        // pas marine quand découpe depuis le graphique
                        runCour.setCutMarine(false);
                        Log.i(TAG, "maj cut marine : " + runCour.isCutMarine());
                        SchemaCutRun.instance.invalidate();
                    } else {
                        Toast.makeText(CutRunActivity.this, "Wrong cut interval", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        btnEveryTab = (Button) this.findViewById(R.id.btnCutRunEveryTab);
        btnEveryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts at 1 so that when cuts already exist the test at the bottom passes and
                // the tab form opens on those cuts. Only an empty list makes the interval get
                // parsed and checked.
                float interval = 1F;
                if (MainActivity.lDecoupesOfRun2Cut.size() == 0) {
                    interval = -1F;
                    try {
                        interval = Float.parseFloat(edtEvery.getText().toString());
                    } catch (NumberFormatException nfe) {
                    }
                    if (interval > 0) {
                        // The backup is taken before the interval cuts are generated, so here it
                        // holds the list as it was before those cuts, which is empty.
                        backupLDecoupes();
                        decoupeParInterval(interval);
                        runCour.setCutMarine(true);
                        Log.i(TAG, "maj cut marine : " + runCour.isCutMarine());
                    } else {
                        Toast.makeText(CutRunActivity.this, "Wrong cut interval", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // Existing cuts are backed up so that cancelling a manual session can restore
                    // them unchanged.
                    backupLDecoupes();
                }
                if (interval > 0) {
                    Log.i(TAG, "lDecoupes nb = " +  MainActivity.lDecoupesOfRun2Cut.size() + ", marine = " + runCour.isCutMarine());
                    Intent intent = new Intent(CutRunActivity.this, RecyclerCutActivity.class);
                    // When cuts already existed, the request code follows whatever cutMarine value
                    // an earlier action left on the run.
                    if (runCour.isCutMarine()) {
                        startActivityForResult(intent, RC_CUT_MARINE);
                    } else {
                        startActivityForResult(intent, RC_CUT_MANUEL);
                    }
                }
            }
        });

        Button btnExit = (Button) this.findViewById(R.id.btnCutRunExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation is asked only when the cut list is non-empty; with no cuts the
                // screen simply closes.
                if (MainActivity.lDecoupesOfRun2Cut.size() > 0) {
                    exitDialiog();
                }
                else {
                    finish();
                }
            }
        });

        Button btnCutOnCursor = (Button) this.findViewById(R.id.btnCutRunCutOnCursor);
        btnCutOnCursor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the cursor's fraction of the bar onto the run length and rounds it to whole
                // cm. For example, length 153 with progress 25 of max 100 gives 153 × 0.25 =
                // 38.25, which rounds to 38.
                int icut = Math.round(runCour.getCarLCap2Cap() * ((float) seekBar.getProgress() / seekBar.getMax()));
                // When the cuts came from the interval form, the user is warned before a cursor
                // cut changes them. Otherwise the split happens directly.
                if (runCour.isCutMarine() && (MainActivity.lDecoupesOfRun2Cut.size() > 0)) {
                    alertMarineDialiog(icut);
                }
                else {
                    actionCutOnCursor(icut);
                }
            }
        });

        Button btnDeleteCuts = (Button) this.findViewById(R.id.btnCutRunDeleteCuts);
        btnDeleteCuts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.lDecoupesOfRun2Cut.size() > 0) {
                    deleteCutsDialiog();
                }
            }
        });

        btnSave = (Button) this.findViewById(R.id.btnCutRunSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static list is reset after saving so the next run opened in this screen
                // starts with no cuts.
                sauveSections();
                MainActivity.lDecoupesOfRun2Cut = new ArrayList<>();
                CutRunActivity.this.finish();
            }
        });
    }

    /**
     * Splits at icut and, when the split succeeds, marks the cuts as manual and opens
     * SaisieEchantillonFragment with the run and the upper of the two parts (the section that now
     * ends at icut). If cutOnCursor rejects the position, nothing else happens.
     */
    private void actionCutOnCursor(int icut) {
        CarSection carsec = cutOnCursor(icut);
        if (carsec != null) {
            SchemaCutRun.instance.invalidate();
            runCour.setCutMarine(false);
            Log.i(TAG, "maj cut marine : " + runCour.isCutMarine());

            Bundle b = new Bundle();
            b.putSerializable("ARG_CAR", runCour);
            b.putSerializable("ARG_SEC", carsec);

            DialogFragment newFragment = new SaisieEchantillonFragment();
            newFragment.setArguments(b);
            newFragment.show(getFragmentManager(), "SaisieEchantillonFragment");
        }
    }

    /**
     * suppression des sections de la carotte
     * ajout de MainActivity.lDecoupesOfRun2Cut
     * sauvegarde sections, carotte et corepieces
     */
    private void sauveSections() {

        Log.i(TAG, "sauveSections decoupe lg = " + MainActivity.lDecoupesOfRun2Cut.size());
        // With no cuts, only the run itself is saved and the section loop is skipped.
        // deleteCutsDialiog relies on this to persist a run whose sections it has just removed.
        if (MainActivity.lDecoupesOfRun2Cut.size() <= 0) {
            GereCarotte.sauve(runCour);
            return;
        }

        // Called before the loop, so the sections added below are built afresh from the cut list.
        runCour.suppSections();
        Log.i(TAG, "sauve & exit init, run2cut.section = " + runCour.getCarSection());
        for (int i = 0; i < MainActivity.lDecoupesOfRun2Cut.size(); i++) {
            String section = calcSectionName(i);
            // Each section starts as a clone of the run and is given its own id, the SEC type and
            // a name made of the run name plus a letter. For example, run "K12" at index 2 gives
            // "K12-C".
            Carotte newSec = runCour.cloneCarotte(false);
            newSec.setBddId(MainActivity.newBddId());
            newSec.setCarType(DataType.SEC);
            newSec.setNomCarotte(runCour.getNomCarotte() + "-" + section);
            newSec.setCarSection(section);
            newSec.setCarSectionZCut(MainActivity.lDecoupesOfRun2Cut.get(i).getZCoupe());
            newSec.setCarLSedi(MainActivity.lDecoupesOfRun2Cut.get(i).getLg());
            newSec.setCarLCap2Cap(newSec.getCarLSedi());
            // Depths are absolute. For example, with a clone top of 100, a cut top of 50 and a
            // length of 50, the section spans 150 to 200, and the bottom is then clamped to the
            // run's own bottom (180 if the run ends there).
            newSec.setCarZTopSedi(newSec.getCarZTopSedi() + MainActivity.lDecoupesOfRun2Cut.get(i).getTop());
            newSec.setCarZBottomSedi(Math.min(newSec.getCarZTopSedi() + MainActivity.lDecoupesOfRun2Cut.get(i).getLg(), runCour.getCarZBottomSedi()));

            runCour.addCarSection(section);
            runCour.addSection(newSec);

            // A core piece attached to a cut is renamed after its own section and the next one,
            // linked to the new section's id, and added to the run's core pieces.
            // calcCorePieceName reads the list size, so it has to run before the list is reset.
            CorePiece cp = MainActivity.lDecoupesOfRun2Cut.get(i).getCorepiece();
            if (cp != null) {
                cp.setName(calcCorePieceName(i));
                cp.setSectionId(newSec.getBddId());
                runCour.getlCorePieces().add(cp);
            }

        }
        // The run is saved first, then each of its sections as a separate record.
        GereCarotte.sauve(runCour);
        if (runCour.hasSections()) {
            for (int i = 0; i < runCour.getlSections().size(); i++) {
                GereCarotte.sauve(runCour.getlSections().get(i));
            }
        }
    }

    /**
     * Appends sections from 0 down the run, one every interval, and shortens the last one to end
     * at the run length. For example, length 95 with interval 30 gives 0–30, 30–60, 60–90 and
     * 90–95 (length 5), named A to D. A length of 0 or less adds nothing.
     */
    private void decoupeParInterval(float interval) {
        int pos = 0;
        float top = 0;
        float bottom, lg;
        Log.i(TAG, "decoupeParInterval, lcap2cap = " + runCour.getCarLCap2Cap());
        while (top < runCour.getCarLCap2Cap()) {
            String nomSec = runCour.getNomCarotte() + "-" + calcSectionName(pos);
            bottom = Math.min(top + interval, runCour.getCarLCap2Cap());
            lg = bottom - top;
            MainActivity.lDecoupesOfRun2Cut.add(new CarSection(top, nomSec, bottom, lg, null));
            top = top + interval;
            pos += 1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* resultCode dépend de RecyclerCutActivity
           ==> OK, sauvegarde
           ==> RESULT_CANCELED, restauration éventuelle des decoupes de la sauvegarde
           Si ENREGISTRE en sortie de cutmarine, alors save = fin de cutmarine */
        if (resultCode == RESULT_OK) {
            logResult("onActivityResult OK (sauvegarde apres RecyclerCutActivity), code = " + requestCode);
            // On OK, a marine session ends the whole cutting screen with a save, while a manual
            // session keeps the edited list in memory and only redraws.
            switch (requestCode) {
                case RC_CUT_MARINE :
                    sauveSections();
                    MainActivity.lDecoupesOfRun2Cut = new ArrayList<>();
                    finish();
                    break;
                case RC_CUT_MANUEL :
                    SchemaCutRun.instance.invalidate();
                    break;
            }
        }
        else {
            logResult("onActivityResult NON OK (pas de sauvegarde apres RecyclerCutActivity), code = " + requestCode);
            // On cancel, a marine session closes without saving, while a manual session puts back
            // the backup. Every launch with RC_CUT_MANUEL is preceded by backupLDecoupes, so the
            // backup exists here.
            switch (requestCode) {
                case RC_CUT_MARINE :
                    finish();
                    break;
                case RC_CUT_MANUEL :
                    restoreLDecoupes();
                    SchemaCutRun.instance.invalidate();
                    break;
            }
        }
    }

    private void logResult(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * sauvegarde de lDecoupesOfRun2Cut
     */
    private void backupLDecoupes() {
        // A fresh list is built on each call, filled with the cloneCS results of the entries
        // rather than the live entries themselves.
        lDecoupesOfRun2CutSav = new ArrayList<>();
        for (int i = 0; i < MainActivity.lDecoupesOfRun2Cut.size(); i++) {
            lDecoupesOfRun2CutSav.add(i, MainActivity.lDecoupesOfRun2Cut.get(i).cloneCS());
        }
    }

    /**
     * restauration sauveagarde --> lDecoupesOfRun2Cut
     */
    private void restoreLDecoupes() {
        // The static reference is replaced by a new list, and the backup entries are cloned again,
        // so the same backup could be restored more than once.
        MainActivity.lDecoupesOfRun2Cut = new ArrayList<>();
        for (int i = 0; i < lDecoupesOfRun2CutSav.size(); i++) {
            MainActivity.lDecoupesOfRun2Cut.add(i, lDecoupesOfRun2CutSav.get(i).cloneCS());
        }
    }

    /**
     * Gestion du cut sur le curseur
     *
     * 1ÃšÂ°) si aucun dÃƒÂ©coupage
     *      csprec de 0 Ãƒ  icut
     *      cssuiv de icut Ãƒ  lcap2cap
     * 2ÃšÂ°) si dÃƒÂ©coupage, scission de la section de notre choix
     *      si icut dÃƒÂ©jÃƒ  limite, redÃƒÂ©finition impossible
     *      recherche (idx) section dont le icut est compris entre top et bottom
     *      itop <= idx < ibottom
     *      sauvegarde du bottom cur et de la corepiece cur (desdonnÃƒÂ©es sont dans itop et ilg)
     *      redimensionnement de la section courante. bottom = icut, capsup et corepiece nulles
     *      insertion de la section suivante avec dimensions de la section courante initiale
     *
     * @param icut
     */
    private CarSection cutOnCursor(float icut) {

        // 1ÃšÂ°) si aucun dÃƒÂ©coupage
        // csprec de 0 Ãƒ  icut
        // cssuiv de icut Ãƒ  lcap2cap
        if (MainActivity.lDecoupesOfRun2Cut.size() == 0) {
            // With no cuts yet, a cursor at 0 or at the run's end cannot split anything. For
            // example, with length 100 and icut 40, the method produces A 0–40 and B 40–100 and
            // returns A.
            if ((icut <= 0) || (icut >= runCour.getCarLCap2Cap())) {
                Toast.makeText(this, "Already defined cut", Toast.LENGTH_LONG).show();
                return null;
            }
            CarSection csprec = new CarSection(0, icut, icut);
            csprec.setNomSection(runCour.getNomCarotte() + "-" + calcSectionName(0));
            MainActivity.lDecoupesOfRun2Cut.add(csprec);
            Log.i(TAG, "************* cutOnCursor csprec, sec = " + csprec.getNomSection()
                    + ", top = " + csprec.getTop() + ", bot = " + csprec.getBottom() + ", lg = " + csprec.getLg());
            CarSection cssuiv = new CarSection(icut, runCour.getCarLCap2Cap(), runCour.getCarLCap2Cap() - icut);
            cssuiv.setNomSection(runCour.getNomCarotte() + "-" + calcSectionName(1));
            MainActivity.lDecoupesOfRun2Cut.add(cssuiv);
            Log.i(TAG, "************* cutOnCursor cssuiv, sec = " + cssuiv.getNomSection()
                    + ", top = " + cssuiv.getTop() + ", bot = " + cssuiv.getBottom() + ", lg = " + cssuiv.getLg());
            return csprec;
        }
        // 2ÃšÂ°) si dÃƒÂ©coupage, scission de la section de notre choix
        // si icut dÃƒÂ©jÃƒ  limite, redÃƒÂ©finition impossible
        if (MainActivity.lDecoupesOfRun2Cut.size() > 0) {
            CarSection cscour = null;
            int idx = -1;
            // The bounds are strict, so a cursor exactly on an existing boundary matches no
            // section and is refused. The search stops at the first section that contains icut.
            for (int i = 0; (i < MainActivity.lDecoupesOfRun2Cut.size()) && (idx < 0); i++) {
                if ((icut > MainActivity.lDecoupesOfRun2Cut.get(i).getTop())
                    && (icut < MainActivity.lDecoupesOfRun2Cut.get(i).getBottom())) {
                    cscour = MainActivity.lDecoupesOfRun2Cut.get(i);
                    idx = i;
                }
            }
            if (idx < 0) {
                Log.i(TAG, "************* cutOnCursor section non trouv\u00e9e");
                Toast.makeText(this, "Already defined cut", Toast.LENGTH_LONG).show();
                return null;
            }
            // sauvegarde du bottom cur et de la corepiece cur (desdonnÃƒÂ©es
            // sont dans itop et ilg)
            float savbottom = cscour.getBottom();
            CorePiece savcp = cscour.getCorepiece();
            // redimensionnement de la section courante. bottom = icut, capsup
            // et corepiece nulles
            cscour.setBottom(icut);
            cscour.setCorepiece(null);
            cscour.setLg(icut - cscour.getTop());
            cscour.setNomSection(runCour.getNomCarotte() + "-" + calcSectionName(idx));
            // insertion de la section suivante avec dimensions de la section
            // courante initiale
            CarSection csnew = new CarSection(icut, savbottom, savbottom - icut);
            csnew.setCorepiece(savcp);
            csnew.setNomSection(runCour.getNomCarotte() + "-" + calcSectionName(idx + 1));
            MainActivity.lDecoupesOfRun2Cut.add(idx + 1, csnew);

            // Entries after the inserted one have all moved down one index, so they are renamed to
            // match their new position.
            for (int i = idx + 2; i < MainActivity.lDecoupesOfRun2Cut.size(); i++) {
                MainActivity.lDecoupesOfRun2Cut.get(i).setNomSection(runCour.getNomCarotte() + "-" + calcSectionName(i));
            }
            return cscour;
        }
        else {
            return null;
        }
    }

    ////////////////////////////////////////////////
    // calcSectionName
    // isec de 0 Ãƒ  nn
    // renvoi A, B, ..., Z, AA, AB, AC, ... AZ, BA, BB, ...
    ////////////////////////////////////////////////
    public static String calcSectionName(int isec) {
        // Uses base 26 with a one-letter prefix: 25 gives "Z", 26 gives "AA", and 27 gives 27/26 =
        // 1 → 'A' plus 27%26 = 1 → 'B', that is "AB". Indices up to 701 ("ZZ") give letters only.
        String s1 = "";
        if (isec >= 26) {
            s1 = Character.toString((char) ((isec / 26) + 65 - 1));
        }
        String s2 = Character.toString((char) ((isec % 26) + 65));

        return s1 + s2;
    }

    ////////////////////////////////////////////////
    // calcCorePieceName
    // ics de 0 Ãƒ  lDecoupes.size() - 2
    // renvoi -CP-A-B, -CP-B-C, ... -CP-Y-Z, -CP-Z-AA, -CP-AA-AB, -CP-AB-AC, ... -CP-AZ-BA ...
    ////////////////////////////////////////////////
    private String calcCorePieceName(int ics) {
        // Only a section that has a following section gets a two-letter name. With 4 cuts, index 0
        // gives "-CP-A-B" and index 3, the last, gives "_-_".
        if (ics < (MainActivity.lDecoupesOfRun2Cut.size() - 1)) {
            return "-CP-" + calcSectionName(ics) + "-" + calcSectionName(ics + 1);
        }
        else {
            return "_-_";
        }
    }

    //////////////////////////////////////////////
    // deleteCutsDialiog()
    ////////////////////////////////////////////////
    private void deleteCutsDialiog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("All cuts (and attached core pieces) will be lost. Are you sure ?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Confirming removes the sections, empties the list, clears the marine flag
                    // and redraws, then saves. Because the list is now empty, sauveSections stores
                    // only the run, so the deletion is persisted at once. setCancelable(false)
                    // means only one of the two buttons can close the dialog.
                    runCour.suppSections();
                    MainActivity.lDecoupesOfRun2Cut = new ArrayList<>();
                    runCour.setCutMarine(false);
                    SchemaCutRun.instance.invalidate();
                    sauveSections();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //////////////////////////////////////////////
    // exitDialiog()
    ////////////////////////////////////////////////
    private void exitDialiog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Confirming closes the screen without calling sauveSections, so cuts made since the last
        // save are not written.
        builder.setMessage("All changes will be lost. Are you sure ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        CutRunActivity.this.finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //////////////////////////////////////////////
    // alertMarineDialiog()
    ////////////////////////////////////////////////
    private void alertMarineDialiog(final int icut) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // "Open Tab Form" replays a click on the tab-form button, which, because cuts exist, backs
        // them up and opens RecyclerCutActivity. "Cut anyway" splits at icut, which switches the
        // cuts to manual. icut is final so the anonymous listener can capture it.
        builder.setMessage("Cuts created with intervals. Use CUT/EDIT (TAB FORM) to edit")
                .setCancelable(false)
                .setPositiveButton("Open Tab Form", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        btnEveryTab.performClick();
                        dialog.cancel();
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                )
                .setNegativeButton("Cut anyway !", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        actionCutOnCursor(icut);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //////////////////////////////////////////////
    // onDestroy
    ////////////////////////////////////////////////
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Mirrors the exit button: confirmation is asked only when cuts exist.
        if (MainActivity.lDecoupesOfRun2Cut.size() > 0) {
            exitDialiog();
        }
        else {
            finish();
        }
    }

    //////////////////////////////////////////////
    // conslDecoupesOfCar2Cut
    ////////////////////////////////////////////////
    public static List<CarSection> conslDecoupesOfCar2Cut(Carotte car2cut) {
        // Rebuilds a cut list from the run's saved sections. Depths are made relative to the run's
        // top, entries are kept sorted by top through insere, and each section's core piece is
        // found by its id.
        List<CarSection> ldecoupes = new ArrayList<CarSection>();
        int pos;
        Log.i(TAG, "conslDecoupe, lcap2cap = " + car2cut.getCarLCap2Cap());
        if (car2cut.hasSections()) {
            boolean islgmax = false;
            float prof = car2cut.getCarZTopSedi();
            for (int i = 0; (i < car2cut.getlSections().size() && !islgmax); i++) {
                Carotte carsec = car2cut.getlSections().get(i);
                CarSection cs = new CarSection(carsec.getCarZTopSedi() - prof,
                        carsec.getCarZBottomSedi() - prof, carsec.getCarLSedi());
                cs.setCorepiece(getCorePiece(car2cut, carsec.getBddId()));

                // si la section depasse la longueur de la carotte (issu de
                // donnees rm4 depassant
                // ex : carotte de 60 cm avec des sections de 50 cm
                if (cs.getBottom() > car2cut.getCarLCap2Cap()) {
                    Log.i(TAG, "conslDecoupes i = " + i + " : STOP : bot >= lcap2cap");
                    cs.setBottom(car2cut.getCarLCap2Cap());
                    cs.setLg(cs.getBottom() - cs.getTop());
                    islgmax = true;
                }

                pos = insere(ldecoupes, cs);
                String nomSec = car2cut.getNomCarotte() + "-" + calcSectionName(pos);
                cs.setNomSection(nomSec);
            }
            // Names are reassigned once every section is in place, since each later insertion can
            // shift the positions used for the earlier names.
            for (int j = 0; j < ldecoupes.size(); j++) {
                ldecoupes.get(j).setNomSection(car2cut.getNomCarotte() + "-" + calcSectionName(j));
            }
            // si la carotte (issu de donnees rm4 depassant
            // ex : carotte de 80 cm avec des sections qui ne recouvrent que 60 cm
            CarSection cs = ldecoupes.get(ldecoupes.size() - 1);
            if (cs.getBottom() < car2cut.getCarLCap2Cap()) {
                cs.setBottom(car2cut.getCarLCap2Cap());
                cs.setLg(cs.getBottom() - cs.getTop());
                Log.i(TAG, "conslDecoupes fin : bot < lcap2cap, modif sec, bot = " + cs.getBottom()
                        + ", lg = " + cs.getLg());
            }
        }
        return ldecoupes;
    }

    //////////////////////////////////////////////
    // SAVconslDecoupesOfCar2Cut
    ////////////////////////////////////////////////
    public static List<CarSection> SAVconslDecoupesOfCar2Cut(Carotte car2cut) {
        // Builds the list the same way as conslDecoupesOfCar2Cut but does not trim or stretch to
        // the run length. Each name keeps the position its section had when inserted, and later
        // insertions can shift that position.
        List<CarSection> ldecoupes = new ArrayList<CarSection>();
        int pos;
        if (car2cut.hasSections()) {
            float prof = car2cut.getCarZTopSedi();
            for (int i = 0; i < car2cut.getlSections().size(); i++) {
                Carotte carsec = car2cut.getlSections().get(i);
                CarSection cs = new CarSection(carsec.getCarZTopSedi() - prof,
                        carsec.getCarZBottomSedi() - prof, carsec.getCarLSedi());
                cs.setCorepiece(getCorePiece(car2cut, carsec.getBddId()));
                pos = insere(ldecoupes, cs);
                String nomSec = car2cut.getNomCarotte() + "-" + calcSectionName(pos);
                cs.setNomSection(nomSec);
            }
        }
        return ldecoupes;
    }

    //////////////////////////////////////////////
    // insere
    // insere la section en position de top croissant
    ////////////////////////////////////////////////
    private static int insere(List<CarSection> ldecoupes, CarSection cs) {
        // The comparison is strict, so a section whose top equals an existing top is placed before
        // it. For example, tops 0 and 50 with a new top of 30 gives index 1. The returned index is
        // where the section went.
        int i = 0;
        while ((i < ldecoupes.size()) && (cs.getTop() > ldecoupes.get(i).getTop())) {
            i += 1;
        }
        ldecoupes.add(i, cs);
        return i;
    }

    //////////////////////////////////////////////
    // getCorePiece
    // renvoi la corepiece attachee a la section d'identifiant sectoptid
    ////////////////////////////////////////////////
    private static CorePiece getCorePiece(Carotte car2cut, long sectoptid) {
        // Returns the first core piece whose section id matches, or null when the section has
        // none.
        for (int i = 0; i < car2cut.getlCorePieces().size(); i++) {
            if (car2cut.getlCorePieces().get(i).getSectionId() == sectoptid) {
                return car2cut.getlCorePieces().get(i);
            }
        }
        return null;
    }

    // interface deroule
    public void OnSaisieEchantillonFragment(int choix) {
        // Called back from SaisieEchantillonFragment. The choice value is not used; the schema is
        // only redrawn.
        SchemaCutRun.instance.invalidate();
    }
}
