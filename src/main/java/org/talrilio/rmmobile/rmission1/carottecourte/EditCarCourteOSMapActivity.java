/*
 * Creates or edits one short core in a form shown beside an osmdroid map. onCreate either restores
 * state from the saved bundle or reads the intent. In edit mode it looks the core up by name and
 * snapshots it into carSave; in create mode it builds a new core and adds it to the shared list at
 * once. Every widget listener writes straight into carCour and sets aSauver, while majChamps fills
 * the widgets under the remplissage guard so that filling is not taken for a change. The map is
 * built 50 ms later by initMap through loadMapHandler. Leaving always goes through sortie, which
 * may prompt, and then through terminer, which stops the handler and finishes.
 */
package org.talrilio.rmmobile.rmission1.carottecourte;

import android.app.AlertDialog;
import org.talrilio.rmmobile.data.shared.RootParams;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.Plateforme;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.ConfigCarottierUsage;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.geredata.GereCarotte;
import org.talrilio.rmmobile.rmission1.DrawerActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.decoupecarotte.CutRunActivity;
import org.talrilio.rmmobile.rmission1.gps.EditCoordonneesFragment;
import org.talrilio.rmmobile.rmission1.osmap.TextOverlay;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.utils.EditeurTextFragment;
import org.talrilio.rmmobile.utils.EnregSonActivity;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Screen for creating or editing one short (single run) core, DataType.CAR: position, corer,
 * lengths, aborted state, remarks and media, with an osmdroid map showing the cores of
 * MainActivity.lCarottes. Same kind of screen as EditEchantillonOSMapActivity for samples.
 * Started by ActionCarotteCourteActivity ("EDIT" creates, "MODIF" edits, request 5) and by
 * ActionListeCarottesMissionActivity ("MODIF_FROM_CUT", no result).
 */
public class EditCarCourteOSMapActivity extends DrawerActivity
        implements MapEventsReceiver,
        EditCoordonneesFragment.OnEditCoordsFragmentInteractionListener,
        EditeurTextFragment.OnTextEditorFragmentInteractionListener {
    protected static final String TAG = "EditCCOSMapAct";

    /**
     * Intent extra keys read in onCreate. ARG_MODE_ACTION picks the mode and ARG_NOM_CC names the
     * core to edit; the others are only used to build a new core.
     */
    public static final String ARG_MODE_ACTION = "ARG_MODE_ACTION";
    public static final String ARG_NOM_SITE = "ARG_NOM_SITE";
    public static final String ARG_ENV_TYPE = "ARG_ENV_TYPE";
    public static final String ARG_CODE_SITE = "ARG_CODE_SITE";
    public static final String ARG_MAT_CC = "ARG_MAT_CC";
    public static final String ARG_PF_CC = "ARG_PF_CC";
    public static final String ARG_NUM_CC = "ARG_NUM_CC";
    public static final String ARG_REPOSITORY = "ARG_REPOSITORY";
    public static final String ARG_NOM_CC = "ARG_NOM_CC";
    /**
     * Set to this in onCreate. onDestroy clears it only while it still points to this, so an older
     * instance being destroyed after a newer one has started does not clear the newer one.
     */
    public static EditCarCourteOSMapActivity instance;

    /**
     * Stays null until initMap runs, so onResume, onPause and onSaveInstanceState all check it
     * before use.
     */
    private MapView mapView = null;
    private ScaleBarOverlay scaleBarOverlay;
    /**
     * Label and marker of the current core on the map, replaced when its position changes.
     */
    private Overlay[] overlaysCour = null;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String SAVE_ZOOM = "SAVE_ZOOM";
    private static final String SAVE_CENTER_LAT = "SAVE_CENTER_LAT";
    private static final String SAVE_CENTER_LON = "SAVE_CENTER_LON";
    private static final String SAVE_FULL_SCREEN = "SAVE_FULL_SCREEN";
    private static final String SAVE_NOM_CAR = "SAVE_NOM_CAR";
    private static final String SAVE_MODE_MODIF = "SAVE_MODE_MODIF";
    private static final String SAVE_FROM_CUT = "SAVE_FROM_CUT";
    private static final String SAVE_A_SAUVER = "SAVE_A_SAUVER";
    private static final String SAVE_CARSAVE = "SAVE_CARSAVE";

    /**
     * Kept as fields so that onBackPressed, takePhoto, enregSon and editRemarque can trigger the
     * same click handlers as the user does.
     */
    private Button btnFinAndSave;
    private Button btnPhoto;
    private Button btnSon;
    private Button btnEditRem;
    private TextView txtTitre;
    private TextView txtCoords;
    private Spinner spinCarottier;
    private EditText edtLCap2Cap;
    private EditText edtLSedi;
    private EditText edtLWater;
    private EditText edtLLostBottom;
    private CheckBox cbxAborted;

    /**
     * The core being shown; every listener and dialog callback writes into this object directly.
     * initNewCore replaces it with the next core.
     */
    public Carotte carCour = null;
    /**
     * Null for a new core that has not yet been saved through "Save and new core"; otherwise a
     * clone. The "No" branch of sortie writes it back when it is set and removes carCour from the
     * list when it is null.
     */
    private Carotte carSave = null;
    /**
     * Chooses the "Edit"/"Create" title and hides "Save and new core" when true.
     */
    private boolean modeModif = false;
    /**
     * Opened from the cut list (MODIF_FROM_CUT): ActionCarotteCourteActivity is not the caller, so
     * the core is written back by name through Carotte.add.
     */
    private boolean fromCut = false;
    /**
     * Set by any change. When true, leaving asks whether to save, keep the snapshot or drop the
     * new core.
     */
    private boolean aSauver = false;
    /**
     * True while majChamps fills the fields from carCour, so the watchers do not mark a change.
     */
    private boolean remplissage = false;

    /**
     * -1 means no saved view. initMap applies the saved zoom and centre only when the zoom is
     * above 0.
     */
    private int savZoom = -1;
    private double savCenterLat = 0;
    private double savCenterLon = 0;
    /**
     * When true, the form panel layoutEditCC1 is hidden so the map takes the screen. It is saved
     * in the bundle so the choice survives recreation.
     */
    private boolean fullScreen = false;
    /**
     * Holds the delayed initMap post. stopMapHandler drops it in terminer and onDestroy, so a map
     * build still pending does not run after the screen has closed.
     */
    private Handler loadMapHandler = null;

    private Runnable loadMapTimeTask() {
        return new Runnable() {
            @Override
            public void run() {
                initMap();
            }
        };
    }

    /**
     * Goes through the button's handler so aSauver is set and the capture starts exactly as on a
     * tap.
     */
    public void takePhoto() {
        this.btnPhoto.performClick();
    }

    public void enregSon() {
        this.btnSon.performClick();
    }

    public void editRemarque() {
        this.btnEditRem.performClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditCarCourteOSMapActivity.instance = this;
        // osmdroid needs a user agent for tile requests, so it is set before initMap creates any
        // MapView.
        Configuration.getInstance().setUserAgentValue("org.osmdroid.library");
        // Both layouts define the same view ids.
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_edit_car_courte_osmap);
        } else {
            setContentView(R.layout.activity_edit_car_courte_osmap_portrait);
        }
        // Keeps the keyboard hidden on opening, so the form and map are visible instead of an
        // input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (savedInstanceState != null) {
            // The map keys are only written once the map exists. If they are absent, getInt
            // returns 0, savZoom stays at 0, and initMap falls back to zoom 12.
            this.savZoom = savedInstanceState.getInt(SAVE_ZOOM);
            this.savCenterLat = savedInstanceState.getDouble(SAVE_CENTER_LAT);
            this.savCenterLon = savedInstanceState.getDouble(SAVE_CENTER_LON);
            this.fullScreen = savedInstanceState.getBoolean(SAVE_FULL_SCREEN);
            this.modeModif = savedInstanceState.getBoolean(SAVE_MODE_MODIF);
            this.fromCut = savedInstanceState.getBoolean(SAVE_FROM_CUT);
            this.aSauver = savedInstanceState.getBoolean(SAVE_A_SAUVER);
            // Null here when the saved carSave was null, i.e. a new core not yet saved; sortie
            // then removes it on "No".
            this.carSave = (Carotte) savedInstanceState.getSerializable(SAVE_CARSAVE);
            // A new core is already in the shared list, so it is found again by name like an
            // edited one.
            this.carCour = Carotte.getCarotteByName(savedInstanceState.getString(SAVE_NOM_CAR));
            Log.i(TAG, "savedInstanceState OK, core = " + this.carCour.getNomCarotte());
        } else {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                // "MODIF" and "MODIF_FROM_CUT" edit an existing core; "EDIT" creates one.
                String mode = b.getString(ARG_MODE_ACTION);
                // startsWith matches both "MODIF" and "MODIF_FROM_CUT", while fromCut is true only
                // for the second one (case ignored). Any other mode, such as "EDIT", creates a
                // core.
                this.modeModif = mode.startsWith("MODIF");
                this.fromCut = mode.equalsIgnoreCase("MODIF_FROM_CUT");
                if (this.modeModif) {
                    this.carCour = Carotte.getCarotteByName(b.getString(ARG_NOM_CC));
                    // Snapshot written back into the list when leaving with "No".
                    this.carSave = this.carCour.cloneCarotte(true);
                } else {
                    // The new core goes into the shared list at once (shown on the map and in the
                    // caller's list); aSauver makes leaving ask whether to keep it. With no corer
                    // given, it starts on the default "Choose..." config.
                    this.carCour = new Carotte(b.getString(ARG_NOM_SITE), b.getString(ARG_CODE_SITE),
                            (TypeEnvironnement) b.getSerializable(ARG_ENV_TYPE), (TypeMatiere) b.getSerializable(ARG_MAT_CC),
                            (Plateforme) b.getSerializable(ARG_PF_CC), b.getInt(ARG_NUM_CC), null,
                            MainActivity.missionCour, MainActivity.missionCour.getResponsables(), b.getString(ARG_REPOSITORY));
                    Carotte.add(this.carCour, false);
                    // A new core counts as changed from the start, so leaving always asks whether
                    // to keep it, even if nothing was typed.
                    this.aSauver = true;
                    Log.i(TAG, "new core = " + this.carCour.getNomCarotte());
                }
            }
        }

        ImageView imgMenu = (ImageView) findViewById(R.id.imgEditCCDrawerIcon);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDrawerIcon();
            }
        });
        this.txtTitre = (TextView) findViewById(R.id.txtActEditCCTitle);

        this.btnPhoto = (Button) findViewById(R.id.btnActEditCCPhoto);
        this.btnPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Marked as changed when the capture starts, before knowing whether a file will
                // actually come back.
                aSauver = true;
                // capture returns the path even when the camera could not be started.
                // onActivityResult checks that the file exists before attaching it. The path is
                // kept in a static field of MainActivity until the result arrives.
                MainActivity.photoNameCour = capture(MediaStore.ACTION_IMAGE_CAPTURE, MainActivity.photoDir, ".jpg", MainActivity.REQUEST_TAKE_PHOTO);
            }
        });

        this.btnSon = (Button) findViewById(R.id.btnActEditCCAudio);
        this.btnSon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aSauver = true;
                // The recorder receives the core name. Its result comes back in onActivityResult
                // under REQUEST_ENREG_SON, with the path in the "FILENAME" extra.
                Intent enregSon = new Intent(EditCarCourteOSMapActivity.this, EnregSonActivity.class);
                Bundle b = new Bundle();
                b.putString(EnregSonActivity.ARG_PRELEV_NOM, carCour.getNomCarotte());
                enregSon.putExtras(b);
                startActivityForResult(enregSon, MainActivity.REQUEST_ENREG_SON);
            }
        });

        Button btnFilm = (Button) findViewById(R.id.btnActEditCCFilm);
        btnFilm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aSauver = true;
                MainActivity.videoNameCour = capture(MediaStore.ACTION_VIDEO_CAPTURE, MainActivity.filmDir, ".mp4", MainActivity.REQUEST_TAKE_VIDEO);
            }
        });

        this.btnEditRem = (Button) findViewById(R.id.btnActEditCCEditRemarques);
        // Opening the editor does not set aSauver; only OK in OnTextEditorFragmentInteraction
        // does.
        this.btnEditRem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                // The index is looked up by database id and passed through the dialog. It comes
                // back as idx, which this class does not use.
                b.putInt(EditeurTextFragment.ARG_IDX_PRELEV, Carotte.getCarotteIndexById(carCour.getBddId()));
                b.putString(EditeurTextFragment.ARG_NOM_PRELEV, carCour.getNomCarotte());
                b.putString(EditeurTextFragment.ARG_EDIT_TEXT, carCour.getRemarquesSurCarottage());
                DialogFragment newFragment = new EditeurTextFragment();
                newFragment.setArguments(b);
                newFragment.show(getFragmentManager(), "ccEditRemarques");
            }
        });

        this.txtCoords = (TextView) findViewById(R.id.txtActEditCCCoords);
        // The coordinates dialog reports back through OnEditCoordsFragmentInteraction, which only
        // acts on its OK button.
        txtCoords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString(EditCoordonneesFragment.ARG_NOM_CAR, carCour.getNomCarotte());
                b.putInt(EditCoordonneesFragment.ARG_IDX_CAR, Carotte.getCarotteIndexById(carCour.getBddId()));
                b.putDouble(EditCoordonneesFragment.ARG_LAT, carCour.getGeoloc().getLatitude());
                b.putDouble(EditCoordonneesFragment.ARG_LON, carCour.getGeoloc().getLongitude());
                b.putDouble(EditCoordonneesFragment.ARG_ALT, carCour.getGeoloc().getAltitude());
                b.putDouble(EditCoordonneesFragment.ARG_ACC, carCour.getGeoloc().getPrecision());
                b.putSerializable(EditCoordonneesFragment.ARG_CAL, carCour.getGeoloc().getDateAcq());
                DialogFragment newFragment = new EditCoordonneesFragment();
                newFragment.setArguments(b);
                newFragment.show(getFragmentManager(), "EditCarotteCourteFragment");
            }
        });

        // Corer: entry 0 of the mission configs ("Choose...") first, then the configs usable as
        // SINGLE; with none flagged, every config is offered (as CarotteLongueActivity does for
        // MULTI and PILOTE). A corer of the core missing from the list is added so it shows.
        this.spinCarottier = (Spinner) findViewById(R.id.spinActEditCCCarottier);
        // Example: with configs [Choose..., A flagged SINGLE, B flagged MULTI], the list is
        // [Choose..., A]. If neither A nor B is flagged SINGLE, the list becomes [Choose..., A,
        // B].
        List<String> lConfig = new ArrayList<String>();
        List<ConfigCarottier> lcc = MainActivity.lConfigCarottier.getConfigCarottiers();
        // Entry 0 is always added first, whatever its usage flags.
        lConfig.add(lcc.get(0).getNomConfig());
        for (int i = 1; i < lcc.size(); i++) {
            if (lcc.get(i).getlUsedAs().contains(ConfigCarottierUsage.SINGLE)) {
                lConfig.add(lcc.get(i).getNomConfig());
            }
        }
        // A size of 1 means that only entry 0 passed the SINGLE filter.
        if (lConfig.size() == 1) {
            for (int i = 1; i < lcc.size(); i++) {
                lConfig.add(lcc.get(i).getNomConfig());
            }
        }
        // Example: if the core's corer "C" was filtered out, it is appended and selC becomes
        // lConfig.size() - 1, so the spinner still shows it.
        int selC = lConfig.indexOf(carCour.getCarottier().getNomConfig());
        if (selC < 0) {
            lConfig.add(carCour.getCarottier().getNomConfig());
            selC = lConfig.size() - 1;
        }
        ArrayAdapter<String> spinCarottierAdapter = new ArrayAdapter<String>(this, R.layout.widget_spinner_bg2_vert_right, lConfig);
        spinCarottierAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCarottier.setAdapter(spinCarottierAdapter);
        // The selection is set before the listener is attached. The listener still receives an
        // initial callback, which the name comparison below treats as no change.
        spinCarottier.setSelection(selC);
        spinCarottier.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
                String nom = parent.getItemAtPosition(pos).toString();
                // The first, programmatic callback shows the core's own corer and changes nothing.
                if (!nom.equals(carCour.getCarottier().getNomConfig())) {
                    carCour.setCarottier(ConfigCarottier.valueOf(nom));
                    // The diameter is copied from the newly chosen corer, so choosing a corer
                    // overwrites whatever diameter the core had.
                    carCour.setDiametre(carCour.getCarottier().getDiametre());
                    aSauver = true;
                }
                // Runs on every callback, including the first one, so the initial colour matches
                // the core's corer: red for "Choose...", green otherwise.
                spinCarottier.setBackgroundResource(nom.equalsIgnoreCase("Choose...") ? R.drawable.spinner_color_rouge : R.drawable.spinner_color_vert);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        this.edtLCap2Cap = (EditText) findViewById(R.id.edtActEditCCLCap2Cap);
        this.edtLSedi = (EditText) findViewById(R.id.edtActEditCCLSedi);
        this.edtLWater = (EditText) findViewById(R.id.edtActEditCCLWater);
        this.edtLLostBottom = (EditText) findViewById(R.id.edtActEditCCLLostBottom);
        // Each watcher receives the key of the core field it writes, which its switch matches.
        edtLCap2Cap.addTextChangedListener(new LgWatcher("carLCap2Cap", edtLCap2Cap));
        edtLSedi.addTextChangedListener(new LgWatcher("carLSedi", edtLSedi));
        edtLWater.addTextChangedListener(new LgWatcher("carLWater", edtLWater));
        edtLLostBottom.addTextChangedListener(new LgWatcher("carLLostBottom", edtLLostBottom));

        this.cbxAborted = (CheckBox) findViewById(R.id.cbxActEditCCAborted);
        cbxAborted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // setChecked inside majChamps also fires this listener; the guard keeps that from
                // counting as a user change.
                if (!remplissage) {
                    carCour.setAborted(checked);
                    aSauver = true;
                }
            }
        });

        // Must run after all the listeners above are attached, because setText and setChecked fire
        // them synchronously; remplissage is what stops them writing back.
        majChamps();

        this.btnFinAndSave = (Button) findViewById(R.id.btnActEditCCFin);
        this.btnFinAndSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortie(false);
            }
        });

        Button btnNew = (Button) findViewById(R.id.btnActEditCCSaveAndNewCore);
        if (modeModif) {
            btnNew.setVisibility(View.GONE);
        } else {
            btnNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current core is saved before the question, so "No" keeps it and stays
                    // on it.
                    save2lCarottes(carCour);
                    // Written to the list and then persisted, in the same order as the Yes branch
                    // of sortie.
                    GereCarotte.sauve(carCour);
                    // A fresh snapshot, so a later "No" on leaving returns to this saved state
                    // rather than to an older one.
                    carSave = carCour.cloneCarotte(true);
                    aSauver = false;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(EditCarCourteOSMapActivity.this);
                    // evalNomSuivante gives the name the next core would take, shown in the
                    // question.
                    builder.setMessage("Create new core (" + carCour.evalNomSuivante() + ") ?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    initNewCore();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            });
        }

        // Applies a full-screen state restored from the bundle before the map exists.
        if (this.fullScreen) {
            findViewById(R.id.layoutEditCC1).setVisibility(View.GONE);
        }
        // The map is built 50 ms after onCreate; until then mapView is null.
        this.loadMapHandler = new Handler();
        // Once the delay has passed, initMap runs on the main thread through loadMapTimeTask.
        this.loadMapHandler.postDelayed(loadMapTimeTask(), 50);
    }

    /**
     * Writes one typed length into carCour. Text that is not a number is stored as -100000 ("not
     * entered"), or 0 for water and lost bottom (their defaults), as MyTextChangedListener does
     * for the runs grid.
     */
    private class LgWatcher implements TextWatcher {
        private final String champ;
        private final EditText edt;

        LgWatcher(String champ, EditText edt) {
            this.champ = champ;
            this.edt = edt;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (remplissage) {
                return;
            }
            // A comma is accepted as the decimal separator: "12,5" parses as 12.5. Empty or
            // non-numeric text throws NumberFormatException and leaves VAL_NUL.
            float d = RootParams.VAL_NUL;
            try {
                d = Float.parseFloat(s.toString().replace(",", "."));
            } catch (NumberFormatException e) {
                d = RootParams.VAL_NUL;
            }
            switch (champ) {
                case "carLCap2Cap":
                    carCour.setCarLCap2Cap(d);
                    colorLg(edt, d);
                    break;
                case "carLSedi":
                    carCour.setCarLSedi(d);
                    colorLg(edt, d);
                    break;
                case "carLWater":
                    // Example: clearing the water field gives VAL_NUL, which is stored as 0, so no
                    // required-field colouring is applied to this field.
                    carCour.setCarLWater(d <= RootParams.VAL_NUL ? 0f : d);
                    break;
                case "carLLostBottom":
                    carCour.setCarLLostBottom(d <= RootParams.VAL_NUL ? 0f : d);
                    break;
            }
            // Recomputed after every field, including water and lost bottom, which do not enter
            // the sum.
            majZBottomSedi();
            aSauver = true;
        }
    }

    /**
     * Cap-to-cap and sediment lengths are required: red until entered.
     */
    private void colorLg(EditText edt, float lg) {
        edt.setBackgroundColor(lg > RootParams.VAL_NUL ? CarotteLongueActivity.getChampsBasicColor() : CarotteLongueActivity.getChampsObligatoireColor());
    }

    private static String lgTexte(float lg) {
        // Example: 12.34 shows as "12.3" (the default locale's decimal mark, which
        // afterTextChanged also accepts as a comma); a length not entered shows as empty.
        return lg > RootParams.VAL_NUL ? String.format("%.1f", lg) : "";
    }

    /**
     * Bottom of sediment = top of sediment (0 for a short core) + sediment length, as
     * Carotte.calcZBottomSedi gives for a first run. The cap-to-cap length stands in while the
     * sediment length is not entered. CutRunActivity clips the sections at this depth.
     */
    private void majZBottomSedi() {
        // Example: sediment length not entered and cap-to-cap 85 gives the top of sediment + 85.
        // If neither length is entered, the result is VAL_NUL.
        float lg = carCour.getCarLSedi() > RootParams.VAL_NUL ? carCour.getCarLSedi() : carCour.getCarLCap2Cap();
        carCour.setCarZBottomSedi(lg > RootParams.VAL_NUL ? carCour.getCarZTopSedi() + lg : RootParams.VAL_NUL);
    }

    /**
     * Shows carCour in the title, coordinates, lengths and aborted box without marking a change.
     */
    private void majChamps() {
        // setText fires the LgWatcher instances synchronously; the flag makes them return at once
        // until it is reset at the end.
        remplissage = true;
        txtTitre.setText((modeModif ? "Edit core " : "Create core ") + carCour.getNomCarotte() + " (" + carCour.getSiteGeo() + ")");
        // Contour types not listed here leave the text as it was. POINT changes only the text, not
        // the background.
        switch (carCour.getGeoloc().getContourType()) {
            case POINT:
                txtCoords.setText("Entered manually");
                break;
            case POINT_GPS:
                txtCoords.setText("Acq " + carCour.getGeoloc().getDateAcq().toString("HH:mm:ss yy/MM/dd"));
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsBasicColor());
                break;
            case UNDEF:
                txtCoords.setText("Not acq");
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                break;
        }
        edtLCap2Cap.setText(lgTexte(carCour.getCarLCap2Cap()));
        colorLg(edtLCap2Cap, carCour.getCarLCap2Cap());
        edtLSedi.setText(lgTexte(carCour.getCarLSedi()));
        colorLg(edtLSedi, carCour.getCarLSedi());
        edtLWater.setText(lgTexte(carCour.getCarLWater()));
        edtLLostBottom.setText(lgTexte(carCour.getCarLLostBottom()));
        // Also fires the aborted listener, which ignores the call because remplissage is still
        // true.
        cbxAborted.setChecked(carCour.isAborted());
        remplissage = false;
    }

    /**
     * Creates the media file in the day folder (dir + "yyyyMMdd/" + core name + "-yyyyMMdd-HHmmss"
     * + ext) and asks the camera app to fill it.
     * @return the file's path
     */
    private String capture(String action, String mediaDir, String ext, int requestCode) {
        // A single Calendrier is used, so the folder date and the file name share the same
        // instant.
        Calendrier cal = new Calendrier();
        String dir = mediaDir + cal.toString("yyyyMMdd") + "/";
        new File(dir).mkdirs();
        // Example: for core C1 and ".jpg", the file is mediaDir/yyyyMMdd/C1-yyyyMMdd-HHmmss.jpg,
        // both filled from cal.
        String nom = dir + carCour.getNomCarotte() + "-" + cal.toString("yyyyMMdd-HHmmss") + ext;
        File newfile = new File(nom);
        try {
            // An IOException here, or from a folder that mkdirs could not create, skips the camera
            // and shows the toast.
            newfile.createNewFile();
            Intent cameraIntent = new Intent(action);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newfile));
            startActivityForResult(cameraIntent, requestCode);
        } catch (IOException e) {
            Toast.makeText(EditCarCourteOSMapActivity.this, "Error accessing camera", Toast.LENGTH_SHORT).show();
        }
        // The path is returned whether or not the camera was started.
        return nom;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView is null during the first 50 ms, before initMap runs.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Writes the core back into MainActivity.lCarottes: by name through Carotte.add when opened
     * from the cut list; otherwise through ActionCarotteCourteActivity, the caller, which also
     * redraws its list.
     */
    private void save2lCarottes(Carotte carotte) {
        // When opened from the cut list there is no ActionCarotteCourteActivity caller to go
        // through.
        if (this.fromCut) {
            Carotte.add(carotte, true);
        } else {
            ActionCarotteCourteActivity.instance.save2lCarottes(carotte);
        }
    }

    /**
     * Reset location from the drawer: leaves like the finish button, returning BUTTON = 5 so
     * ActionCarotteCourteActivity clears its location.
     */
    public void newSiteGeo() {
        Log.i(TAG, "newSiteGeo => finish()");
        sortie(true);
    }

    /**
     * Leaves the screen, first asking "Save core ... before ?" if anything changed. "No" puts the
     * snapshot back (taken on opening an existing core, or by "Save and new core"), or drops a
     * new core that was never saved from the shared list.
     */
    private void sortie(final boolean newLoc) {
        // With nothing changed, the screen closes without a dialog.
        if (aSauver) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Save core " + carCour.getNomCarotte() + " before ?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Yes: written to the list, persisted, then the screen closes.
                            save2lCarottes(carCour);
                            GereCarotte.sauve(carCour);
                            dialog.cancel();
                            terminer(newLoc);
                        }
                    })
                    .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel: stays on the screen with aSauver unchanged, so the next exit
                        // asks again.
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            if (carSave != null) {
                                save2lCarottes(carSave);
                            } else {
                                // Removes the unsaved new core that onCreate or initNewCore added
                                // to the list.
                                MainActivity.lCarottes.remove(carCour);
                            }
                            dialog.cancel();
                            terminer(newLoc);
                        }
                    });
            builder.create().show();
        } else {
            terminer(newLoc);
        }
    }

    private void terminer(boolean newLoc) {
        // Cancels a map build still pending so initMap does not run on a finishing screen.
        stopMapHandler();
        // A result is set only for newLoc. For the finish button no result is set, so a caller
        // using startActivityForResult gets the default cancelled result.
        if (newLoc) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("BUTTON", 5);
            setResult(RESULT_OK, returnIntent);
        }
        finish();
    }

    /**
     * Opens CutRunActivity on this core, as the cut list does for a short core (no long core).
     */
    public void cutCore() {
        // Three outcomes. A length above 0 and not aborted opens the cut screen. A length at or
        // below 0 shows the dialog, even when the core is aborted. An aborted core that has a
        // length shows the toast.
        if (carCour.getCarLCap2Cap() > 0 && !carCour.isAborted()) {
            // The run to cut is handed over through static MainActivity fields before
            // CutRunActivity starts.
            MainActivity.run2Cut = carCour;
            MainActivity.lDecoupesOfRun2Cut = CutRunActivity.conslDecoupesOfCar2Cut(carCour);
            MainActivity.longCar2Cut = null;
            startActivity(new Intent(this, CutRunActivity.class));
        } else if (carCour.getCarLCap2Cap() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Cap to cap length not defined. Cannot cut !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        } else {
            Toast.makeText(this, "Coring failure. Nothing to cut", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled or failed captures attach nothing.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case MainActivity.REQUEST_TAKE_PHOTO:
                // The file must exist because capture returns its path even when starting the
                // camera failed.
                if (MainActivity.photoNameCour != null && new File(MainActivity.photoNameCour).exists()) {
                    carCour.addPhoto(new DescriptionFichier(MainActivity.photoNameCour, MainActivity.photoNameCour, "Photo about " + carCour.getNomCarotte()));
                    // Cleared so the same file is not attached again by a later result.
                    MainActivity.photoNameCour = null;
                }
                break;
            case MainActivity.REQUEST_TAKE_VIDEO:
                if (MainActivity.videoNameCour != null && new File(MainActivity.videoNameCour).exists()) {
                    carCour.addVideo(new DescriptionFichier(MainActivity.videoNameCour, MainActivity.videoNameCour, "Video about " + carCour.getNomCarotte()));
                    MainActivity.videoNameCour = null;
                }
                break;
            case MainActivity.REQUEST_ENREG_SON:
                // The recorder returns the path of its file in this extra.
                String fileCour = data.getStringExtra("FILENAME");
                carCour.addAudio(new DescriptionFichier(fileCour, fileCour, "Audio about " + carCour.getNomCarotte()));
                break;
        }
    }

    private void stopMapHandler() {
        if (this.loadMapHandler != null) {
            // A null token removes every pending post. Nulling the field makes a second call, from
            // terminer and then onDestroy, do nothing.
            this.loadMapHandler.removeCallbacksAndMessages(null);
            this.loadMapHandler = null;
        }
    }

    /**
     * Next core: number + 1, same site, environment, material, platform, corer and repository.
     * It goes into the shared list right away.
     */
    private void initNewCore() {
        // Every argument is read from the previous core before the field is replaced. Example:
        // core number 7 gives a new core numbered 8 with the same corer, so the spinner needs no
        // change.
        this.carCour = new Carotte(carCour.getSiteGeo(), carCour.getCodeSite(), carCour.getTypeEnvironnement(),
                carCour.getCarMatiere(), carCour.getCarPlateforme(), carCour.getNumCore() + 1, carCour.getCarottier(),
                MainActivity.missionCour, MainActivity.missionCour.getResponsables(), carCour.getLieuStockage());
        Carotte.add(this.carCour, false);
        // The new core counts as unsaved, so "No" on leaving removes it instead of restoring a
        // snapshot.
        this.carSave = null;
        // The previous core keeps its marker on the map.
        this.overlaysCour = null;
        majChamps();
        // Set after majChamps so that leaving always asks about the new core.
        this.aSauver = true;
    }

    private void initMapTile(Context context) {
        this.mapView = new MapView(context);
        // MAPNIK tiles, downloaded over the network because the data connection is allowed.
        this.mapView.setTileSource(TileSourceFactory.MAPNIK);
        this.mapView.setUseDataConnection(true);
    }

    private void initMap() {
        Log.i(TAG, "initMap");
        initMapTile(this);

        RelativeLayout frmMapview = (RelativeLayout) findViewById(R.id.frmActEditCCOSMapContainer);
        frmMapview.addView(this.mapView);

        // Placed at index 0, under the other overlays. Its taps go to singleTapConfirmedHelper and
        // longPressHelper.
        mapView.getOverlays().add(0, new MapEventsOverlay(this, this));

        this.scaleBarOverlay = new ScaleBarOverlay(this.mapView);
        this.scaleBarOverlay.setCentred(true);
        // Centred bar with a horizontal offset of half the screen width minus half the horizontal
        // dpi. Example: width 1080 px and xdpi 400 give 540 - 200 = 340 px, with 10 px from the
        // top.
        this.scaleBarOverlay.setScaleBarOffset((int) (getResources().getDisplayMetrics().widthPixels / 2
                - getResources().getDisplayMetrics().xdpi / 2), 10);
        this.mapView.getOverlays().add(this.scaleBarOverlay);

        // Shows the device's own position from GPS, without the accuracy circle.
        MyLocationNewOverlay myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), this.mapView);
        myLocationOverlay.enableMyLocation();
        myLocationOverlay.setDrawAccuracyEnabled(false);
        this.mapView.getOverlays().add(myLocationOverlay);

        // The built-in controls are off and replaced by the two image buttons added below.
        this.mapView.setBuiltInZoomControls(false);
        this.mapView.setMultiTouchControls(true);

        ImageView ivZoomIn = new ImageView(this);
        ivZoomIn.setImageResource(org.osmdroid.library.R.drawable.zoom_in);
        RelativeLayout.LayoutParams zoominParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        zoominParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        zoominParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        frmMapview.addView(ivZoomIn, zoominParams);
        ivZoomIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapView.getController().zoomIn();
                Toast.makeText(EditCarCourteOSMapActivity.this, "Zoom level " + mapView.getZoomLevel(), Toast.LENGTH_SHORT).show();
            }
        });

        ImageView ivZoomOut = new ImageView(this);
        ivZoomOut.setImageResource(org.osmdroid.library.R.drawable.zoom_out);
        RelativeLayout.LayoutParams zoomoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        zoomoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        zoomoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        frmMapview.addView(ivZoomOut, zoomoutParams);
        ivZoomOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapView.getController().zoomOut();
                Toast.makeText(EditCarCourteOSMapActivity.this, "Zoom level " + mapView.getZoomLevel(), Toast.LENGTH_SHORT).show();
            }
        });

        // Final so the click listener can change its image.
        final ImageView ivFullScreen = new ImageView(this);
        ivFullScreen.setImageResource(fullScreen ? R.drawable.red_map_2 : R.drawable.aug_map_2);
        RelativeLayout.LayoutParams fullscreenParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fullscreenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fullscreenParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        frmMapview.addView(ivFullScreen, fullscreenParams);
        ivFullScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides or shows the form panel.
                fullScreen = !fullScreen;
                findViewById(R.id.layoutEditCC1).setVisibility(fullScreen ? View.GONE : View.VISIBLE);
                ivFullScreen.setImageResource(fullScreen ? R.drawable.red_map_2 : R.drawable.aug_map_2);
            }
        });

        // Other cores of the mission that have a position get the default marker.
        for (Carotte carotte : MainActivity.lCarottes) {
            // Compared by reference, so only the object being edited is skipped. Cores with no
            // geoloc or an UNDEF contour get no marker.
            if (carotte != carCour && carotte.getGeoloc() != null && carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {
                creeCarMarker(carotte, false, getResources().getDrawable(R.drawable.completrougenord2));
            }
        }
        // Fixed fallback centre, used when MainActivity has no GPS fix.
        GeoPoint startPoint = new GeoPoint(45.7, 5.957779);
        // Null when MainActivity has no GPS position; the fallback centre then stays.
        GeoLoc gps = MainActivity.getGeolocGPS();
        if (gps != null) {
            startPoint = new GeoPoint(gps.getLatitude(), gps.getLongitude());
        }
        // The current core gets the marker_goto icon, and the map centres on it ahead of the GPS
        // position.
        if (carCour.getGeoloc() != null && carCour.getGeoloc().getContourType() != GeolocModele.UNDEF) {
            overlaysCour = creeCarMarker(carCour, false, getResources().getDrawable(R.drawable.marker_goto));
            startPoint = new GeoPoint(carCour.getGeoloc().getLatitude(), carCour.getGeoloc().getLongitude());
        }
        // A zoom saved before recreation wins over the core or GPS position.
        IMapController mapController = this.mapView.getController();
        if (savZoom > 0) {
            mapController.setZoom(savZoom);
            mapController.setCenter(new GeoPoint(savCenterLat, savCenterLon));
        } else {
            // Without a saved view, the map opens at zoom 12 on startPoint.
            mapController.setZoom(12);
            mapController.setCenter(startPoint);
        }
    }

    /**
     * Adds the core's name label and its marker (drawn over the label); returns both.
     */
    private Overlay[] creeCarMarker(Carotte carotte, boolean invalidate, Drawable icon) {
        GeoPoint p = new GeoPoint(carotte.getGeoloc().getLatitude(), carotte.getGeoloc().getLongitude());
        Marker mkcar = new Marker(this.mapView);
        mkcar.setPosition(p);
        // Anchored at the bottom centre, so the tip of the icon sits on the point.
        mkcar.setAnchor(0.5f, 1.0f);
        mkcar.setIcon(icon);
        mkcar.setTitle(carotte.getNomCarotte());
        mkcar.setSnippet(carotte.getSiteGeo());
        mkcar.setSubDescription("location type = " + carotte.getTypeEnvironnement().getZoneEn() + " / " + carotte.getTypeEnvironnement().getSousZoneEn() + ", material = " + carotte.getCarMatiere().getNomEn());
        Overlay txt = new TextOverlay(this, p, carotte.getNomCarotte());
        this.mapView.getOverlays().add(txt);
        this.mapView.getOverlays().add(mkcar);
        // Only needed when the map is already on screen; initMap passes false because the map is
        // drawn after it anyway.
        if (invalidate) {
            mapView.invalidate();
        }
        // Returned so the caller can later remove both from the map, as
        // OnEditCoordsFragmentInteraction does.
        return new Overlay[]{txt, mkcar};
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        // Returning true consumes the tap and nothing else happens; the same holds for a long
        // press.
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return true;
    }

    //from EditCoordonneesFragment
    @Override
    public void OnEditCoordsFragmentInteraction(int choix, int idx, int col, double lat, double lon, double alt, double acc, Calendrier cal) {
        // Only OK acts. Any other choice leaves the core unchanged, and idx and col are not used
        // here.
        if (choix == R.id.btnCLEditCoordsOK) {
            // The geoloc is always replaced as POINT_GPS, even for typed values, unless the
            // undefined case below resets it.
            carCour.setGeoloc(new GeoLoc(lat, lon, alt, acc, cal, GeolocModele.POINT_GPS));
            if (overlaysCour != null) {
                // The old label and marker are removed first, so the core never shows two markers.
                mapView.getOverlays().removeAll(Arrays.asList(overlaysCour));
                overlaysCour = null;
            }
            // Altitude and accuracy at or below -999 are the dialog's "undefined" values.
            if (alt <= -999.0 && acc <= -999.0) {
                txtCoords.setText("Not acq");
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                // The core is marked as having no position: no marker is added, and the map is
                // redrawn to erase the removed one.
                carCour.getGeoloc().setContourType(GeolocModele.UNDEF);
                carCour.getGeoloc().setDateAcq(null);
                mapView.invalidate();
            } else {
                txtCoords.setText("Acq " + carCour.getGeoloc().getDateAcq().toString("HH:mm:ss yy/MM/dd"));
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsBasicColor());
                // Passes true so the map redraws at once with the new marker.
                overlaysCour = creeCarMarker(carCour, true, getResources().getDrawable(R.drawable.marker_goto));
            }
            aSauver = true;
        }
    }

    //from EditeurTextFragment
    @Override
    public void OnTextEditorFragmentInteraction(int choix, int idx, String texte) {
        if (choix == R.id.btnCLTextEditorOK) {
            // Only OK changes the remarks and marks a change.
            carCour.setRemarquesSurCarottage(texte);
            aSauver = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState");
        // The map keys are written only once the map exists; without them, recreation uses the
        // default zoom.
        if (this.mapView != null) {
            savedInstanceState.putInt(SAVE_ZOOM, this.mapView.getZoomLevel());
            savedInstanceState.putDouble(SAVE_CENTER_LAT, this.mapView.getMapCenter().getLatitude());
            savedInstanceState.putDouble(SAVE_CENTER_LON, this.mapView.getMapCenter().getLongitude());
        }
        savedInstanceState.putBoolean(SAVE_FULL_SCREEN, this.fullScreen);
        // Only the name is saved; onCreate finds the core again with Carotte.getCarotteByName.
        savedInstanceState.putString(SAVE_NOM_CAR, carCour.getNomCarotte());
        savedInstanceState.putBoolean(SAVE_MODE_MODIF, this.modeModif);
        savedInstanceState.putBoolean(SAVE_FROM_CUT, this.fromCut);
        savedInstanceState.putBoolean(SAVE_A_SAUVER, this.aSauver);
        // The snapshot is serialized so that "No" still restores it after recreation.
        savedInstanceState.putSerializable(SAVE_CARSAVE, this.carSave);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save prompt as the finish button.
        this.btnFinAndSave.performClick();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy !");
        // Drops a pending map build if the screen is destroyed within the first 50 ms.
        stopMapHandler();
        if (EditCarCourteOSMapActivity.instance == this) {
            EditCarCourteOSMapActivity.instance = null;
        }
        super.onDestroy();
    }

}//EditCarCourteOSMapActivity
