/*
 * Creates or edits one sample (Echantillon) kept in the shared MainActivity.lEchantillons list,
 * with a form for its fields and an osmdroid OpenStreetMap view that shows the other samples as
 * markers. onCreate gets the sample in one of three ways: it restores it from saved state, loads
 * it by name for editing while keeping a clone in sampSave for rollback, or builds a new one and
 * appends it to the list. Form listeners write changes straight into sampCour and mostly set
 * aSauver, and dialog fragments return coordinates and remarks through the two listener callbacks.
 * A Handler builds the map through initMap 50 ms after onCreate. Leaving asks whether to save when
 * aSauver is set, then persists through GereEchantillon.sauve, restores the clone, or drops the
 * new list entry.
 */
package org.talrilio.rmmobile.rmission1.echantillon;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.geredata.GereEchantillon;
import org.talrilio.rmmobile.rmission1.DrawerActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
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
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Implements MapEventsReceiver so the map's events overlay can pass taps to this activity. The two
 * fragment listener interfaces are how the coordinate editor and the remarks editor dialogs send
 * their results back.
 */
public class EditEchantillonOSMapActivity extends DrawerActivity
        implements MapEventsReceiver,
        EditCoordonneesFragment.OnEditCoordsFragmentInteractionListener,
        EditeurTextFragment.OnTextEditorFragmentInteractionListener {
    protected static final String TAG = "EditSampleOSMapAct";

    /**
     * Intent extra keys, read in onCreate only on first creation. When extras exist,
     * ARG_MODE_ACTION must be present because its value is compared with "MODIF" directly. A
     * non-null ARG_NOM_CORE switches the activity into core-linked mode.
     */
    public static final String ARG_MODE_ACTION = "ARG_MODE_ACTION";
    public static final String ARG_NOM_CORE = "ARG_NOM_CORE";
    public static final String ARG_GEOLOC_CORE = "ARG_GEOLOC_CORE";
    public static final String ARG_NOM_SITE = "ARG_NOM_SITE";
    public static final String ARG_CODE_SITE = "ARG_CODE_SITE";
    public static final String ARG_TYPE_ENV = "ARG_ENV_ENV";
    public static final String ARG_MAT_SAMP = "ARG_MAT_SAMP";
    public static final String ARG_NOM_SAMP = "ARG_NOM_SAMP";
    public static final String ARG_REPOSITORY = "ARG_REPOSITORY";
    public static final String ARG_NUM_SAMP = "ARG_NUM_SAMP";
    /**
     * Set to the running activity in onCreate. onDestroy clears it only while it still points at
     * that same object, so a newer instance created before the old one is destroyed keeps its
     * reference.
     */
    public static EditEchantillonOSMapActivity instance;

    /**
     * Stays null until initMap runs, which is why onResume, onPause and onSaveInstanceState each
     * check it before use.
     */
    private MapView mapView = null;
    private static final long DELAI_MAJ_UPDATE = 2000;
    private MinimapOverlay miniMapOverlay;
    private ScaleBarOverlay scaleBarOverlay;

    /**
     * Last GPS fix from MainActivity.getGeolocGPS, read in initMap; it is null when there is no
     * fix.
     */
    protected GeoLoc currentLocation;
    /**
     * Marker of sampCour on the map. initMap sets it in edit mode when the sample has coordinates,
     * and OnEditCoordsFragmentInteraction replaces it, using it to find both the old marker and
     * its text label.
     */
    private Marker currentMarker;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String SAVE_ZOOM = "SAVE_ZOOM";
    private static final String SAVE_CENTER_LAT = "SAVE_CENTER_LAT";
    private static final String SAVE_CENTER_LON = "SAVE_CENTER_LON";
    private static final String SAVE_FULL_SCREEN = "SAVE_FULL_SCREEN";
    private static final String SAVE_NOM_SAMPLE = "SAVE_NOM_SAMPLE";
    private static final String SAVE_MODE_MODIF = "SAVE_MODE_MODIF";
    private static final String SAVE_A_SAUVER = "SAVE_A_SAUVER";
    private static final String SAVE_SAMPSAVE = "SAVE_SAMPSAVE";
    private static final String SAVE_CAROF_NAME = "SAVE_CAROF_NAME";
    private static final String SAVE_CAROF_GEOLOC = "SAVE_CAROF_GEOLOC";
    private static final String SAVE_IDX_SAMPLE = "SAVE_IDX_SAMPLE";

    private Button btnFinAndSave;
    private Button btnPhoto;
    private Button btnSon;
    private Button btnEditRem;
    private EditText edtNomSamp;
    private EditText edtOptNomSamp;
    private TextView txtCoords;
    private EditText edtRepSamp;
    private Spinner spinEnvType;
    private List<String> lEnvType;
    private Spinner spinEnvSousType;
    private ArrayAdapter<String> spinEnvSousTypeAdapter;
    private List<String> lEnvSousType;
    private ArrayAdapter<String> spinEnvTypeAdapter;
    private Spinner spinMatType;
    private List<String> lMatType;
    private ArrayAdapter<String> spinMatTypeAdapter;

    /**
     * Only selections above position 0 are counted. The first counted selection leaves aSauver
     * alone and later ones set it, so the setSelection done during setup does not on its own mark
     * the sample as changed.
     */
    private int cptSpinEnv = 0;
    /**
     * English zone and sub-zone names currently chosen. The sub-type listener combines them
     * through TypeEnvironnement.getValueOfEn.
     */
    private String typeEnvZone = "";
    private String typeEnvNom = "";
    private int cptSpinMat = 0;

    /**
     * The sample being edited. In create mode the same object is appended to
     * MainActivity.lEchantillons, so edits show in the shared list at once.
     */
    public Echantillon sampCour = null;
    /**
     * Clone taken on entering edit mode. The "No" answer of the leave dialogs puts it back through
     * save2lEchantillons. It stays null in create mode unless it comes from restored state.
     */
    private Echantillon sampSave = null;
    /**
     * Sample number, taken from ARG_NUM_SAMP or from the restored sample; initNewSample raises it
     * by one for each new sample.
     */
    private int numSamp;
    private boolean modeModif = false;
    /**
     * Unsaved-change flag. When it is true, the finish button, the back key and newSiteGeo ask
     * before leaving.
     */
    private boolean aSauver = false;

    /**
     * -1 means there is no saved view: initMap applies the saved zoom and center only when savZoom
     * is greater than 0.
     */
    private int savZoom = -1;
    private double savCenterLat = 0;
    private double savCenterLon = 0;
    private boolean fullScreen = false;
    /**
     * Posts the delayed initMap call; stopMapHandler cancels it and nulls it before the activity
     * finishes or is destroyed.
     */
    private Handler loadMapHandler = null;
    /**
     * Name of the core this sample is tied to; fromCore follows from it being non-null.
     */
    private String carOfName = null;
    /**
     * Coordinates of the core, built with contour type UNDEF until real values arrive. New samples
     * created in core mode receive this geoloc.
     */
    private GeoLoc carOfGeoloc = new GeoLoc(-1000.0, -1000.0, -1000.0, -1000.0, null, GeolocModele.UNDEF);
    private boolean fromCore = false;

    public EditEchantillonOSMapActivity() {
    }

    /**
     * Wraps initMap in a Runnable so onCreate can post it through loadMapHandler instead of
     * building the map inline.
     */
    private Runnable loadMapTimeTask() {
        return new Runnable() {
            @Override
            public void run() {
                initMap();
            }
        };
    }

    /**
     * takePhoto, enregSon and editRemarque let other code run the same actions as the buttons, for
     * example through the static instance. They need onCreate to have bound the buttons first.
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
        EditEchantillonOSMapActivity.instance = this;
        // osmdroid sends this user agent with its tile downloads, so it is set before any MapView
        // is created.
        Configuration.getInstance().setUserAgentValue("org.osmdroid.library");
        // The layout depends on orientation; both layouts must define every view id that the
        // findViewById calls below use.
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_edit_echantillon_osmap);
        } else {
            setContentView(R.layout.activity_edit_echantillon_osmap_portrait);
        }
        // Keeps the soft keyboard hidden when the screen opens, even though the form starts with
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (savedInstanceState != null) {
            // Restored values match the keys written in onSaveInstanceState; missing keys fall
            // back to the Bundle's defaults of 0, false or null.
            this.savZoom = savedInstanceState.getInt(EditEchantillonOSMapActivity.SAVE_ZOOM);
            this.savCenterLat = savedInstanceState.getDouble(EditEchantillonOSMapActivity.SAVE_CENTER_LAT);
            this.savCenterLon = savedInstanceState.getDouble(EditEchantillonOSMapActivity.SAVE_CENTER_LON);
            this.fullScreen = savedInstanceState.getBoolean(EditEchantillonOSMapActivity.SAVE_FULL_SCREEN);
            this.modeModif = savedInstanceState.getBoolean(EditEchantillonOSMapActivity.SAVE_MODE_MODIF);
            this.aSauver = savedInstanceState.getBoolean(EditEchantillonOSMapActivity.SAVE_A_SAUVER);
            this.sampSave = (Echantillon) savedInstanceState.getSerializable(EditEchantillonOSMapActivity.SAVE_SAMPSAVE);
            this.carOfName = savedInstanceState.getString(EditEchantillonOSMapActivity.SAVE_CAROF_NAME);
            this.carOfGeoloc = (GeoLoc) savedInstanceState.getSerializable(EditEchantillonOSMapActivity.SAVE_CAROF_GEOLOC);
            // fromCore is not saved itself; it is derived from carOfName in the same way
            // onSaveInstanceState derives it.
            this.fromCore = (this.carOfName != null);
            String sNomSample = savedInstanceState.getString(EditEchantillonOSMapActivity.SAVE_NOM_SAMPLE);
            // After recreation the sample is taken again from its saved position in the shared
            // list when the entry there still has the saved name; otherwise it is looked up by
            // that name.
            int iSample = savedInstanceState.getInt(EditEchantillonOSMapActivity.SAVE_IDX_SAMPLE, -1);
            if (iSample >= 0 && iSample < MainActivity.lEchantillons.size()
                    && MainActivity.lEchantillons.get(iSample).getNomEchantillon().equals(sNomSample)) {
                this.sampCour = MainActivity.lEchantillons.get(iSample);
            } else {
                this.sampCour = Echantillon.getEchantillonByName(sNomSample);
            }
            // Needs one of the two lookups above to have found the sample, since sampCour is
            // dereferenced here.
            this.numSamp = this.sampCour.getNumEchantillon();
            Log.i(TAG, "savedInstanceState OK, Sample = " + sNomSample);
        } else {
            // First creation: everything comes from the launching Intent's extras.
            Bundle b = getIntent().getExtras();
            if (b != null) {
                if (b.getString(ARG_MODE_ACTION).equalsIgnoreCase("MODIF")) {
                    modeModif = true;
                }
                // Assigns carOfName and tests it in one step; the core geoloc is read only when a
                // core name was passed.
                if ((this.carOfName = b.getString(EditEchantillonOSMapActivity.ARG_NOM_CORE)) != null) {
                    this.fromCore = true;
                    this.carOfGeoloc = (GeoLoc) b.getSerializable(EditEchantillonOSMapActivity.ARG_GEOLOC_CORE);
                }
                this.numSamp = b.getInt(ARG_NUM_SAMP);
                String sitegeo = b.getString(EditEchantillonOSMapActivity.ARG_NOM_SITE);
                String codesite = b.getString(EditEchantillonOSMapActivity.ARG_CODE_SITE);
                String repo = b.getString(EditEchantillonOSMapActivity.ARG_REPOSITORY);
                TypeEnvironnement typesite = (TypeEnvironnement) b.getSerializable(EditEchantillonOSMapActivity.ARG_TYPE_ENV);
                TypeMatiere matiere = (TypeMatiere) b.getSerializable(EditEchantillonOSMapActivity.ARG_MAT_SAMP);
                String nomSamp = b.getString(ARG_NOM_SAMP);
                // Edit mode loads the existing sample by name and clones it, so that a later "No"
                // can restore the state it had on entry.
                if (modeModif) {
                    this.sampCour = Echantillon.getEchantillonByName(nomSamp);
                    this.sampSave = sampCour.cloneSample();
                } else {
                    // Create mode builds the sample from the extras and the current mission with
                    // its responsables, gives it the core geoloc, and appends it. The "No"
                    // branches later remove the last list entry on the understanding that this
                    // sample is still there.
                    this.sampCour = new Echantillon(numSamp, sitegeo, codesite, typesite, matiere, MainActivity.missionCour, MainActivity.missionCour.getResponsables(), repo, this.carOfName);
                    this.sampCour.setGeoloc(this.carOfGeoloc);
                    MainActivity.lEchantillons.add(this.sampCour);
                    // A new sample counts as unsaved from the start, so leaving always asks.
                    this.aSauver = true;
                    Log.i(TAG, "savedInstanceState NULL, Sample = " + this.sampCour.getNomEchantillon());
                }
            }
        }

        // A core whose geoloc is still UNDEF gives a long toast, but the screen still opens.
        if (this.fromCore && this.carOfGeoloc.getContourType() == GeolocModele.UNDEF) {
            Toast.makeText(this, "Warning : Coordinates of master core not defined", Toast.LENGTH_LONG).show();
        }

        if (this.modeModif) {
            ((TextView) findViewById(R.id.txtActEditSampleTitle)).setText("Edit Sample");
        } else {
            ((TextView) findViewById(R.id.txtActEditSampleTitle)).setText("Create Sample" + (this.fromCore ? " associated\n with " + this.carOfName : ""));
        }
        // On first creation, a sample linked to a core gets its remarks replaced with this line and
        // is marked changed, in edit mode too.
        if (this.fromCore && savedInstanceState == null) {
            this.sampCour.setRemarquesSurEchantillon("Sample associated with core " + this.carOfName);
            this.aSauver = true;
        }

        // The drawer icon passes fromCore so the drawer can differ for core-linked samples.
        ImageView imgMenu = (ImageView) findViewById(R.id.imgEditSampleDrawerIcon);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDrawerIconSample(fromCore);
            }
        });

        // Builds photoDir + "yyyyMMdd/" + sample name + "-yyyyMMdd-HHmmss.jpg", creates the empty
        // file, and passes its Uri as EXTRA_OUTPUT to the camera. The path goes into the static
        // MainActivity.photoNameCour so onActivityResult can attach it once the camera returns.
        this.btnPhoto = (Button) findViewById(R.id.btnActEditSamplePhoto);
        this.btnPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The sample is marked changed as soon as the button is pressed, before any photo
                // exists.
                aSauver = true;
                Calendrier cal = new Calendrier();
                File newfile;
                String dir;
                dir = MainActivity.photoDir + cal.toString("yyyyMMdd") + "/";
                File newdir = new File(dir);
                newdir.mkdirs();
                MainActivity.photoNameCour = dir + sampCour.getNomEchantillon() + "-" + cal.toString("yyyyMMdd-HHmmss") + ".jpg";
                newfile = new File(MainActivity.photoNameCour);
                try {
                    // If createNewFile throws IOException, a toast is shown and the camera is not
                    // started.
                    newfile.createNewFile();
                    Uri outputFileUri = Uri.fromFile(newfile);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResult(cameraIntent, MainActivity.REQUEST_TAKE_PHOTO);
                } catch (IOException e) {
                    Toast.makeText(EditEchantillonOSMapActivity.this, "Error accessing camera", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Passes the sample name to EnregSonActivity; the recorded file's path comes back in the
        // "FILENAME" extra handled in onActivityResult.
        this.btnSon = (Button) findViewById(R.id.btnActEditSampleAudio);
        this.btnSon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aSauver = true;
                Intent enregSon = new Intent(EditEchantillonOSMapActivity.this, EnregSonActivity.class);
                Bundle b = new Bundle();
                b.putString(EnregSonActivity.ARG_PRELEV_NOM, sampCour.getNomEchantillon());
                enregSon.putExtras(b);
                startActivityForResult(enregSon, MainActivity.REQUEST_ENREG_SON);
            }
        });

        // Same flow as the photo button, using filmDir, a ".mp4" name, MainActivity.videoNameCour
        // and REQUEST_TAKE_VIDEO.
        Button btnFilm = (Button) findViewById(R.id.btnActEditSampleFilm);
        btnFilm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aSauver = true;
                Calendrier cal = new Calendrier();
                File newfile;
                String dir;
                dir = MainActivity.filmDir + cal.toString("yyyyMMdd") + "/";
                File newdir = new File(dir);
                newdir.mkdirs();
                MainActivity.videoNameCour = dir + sampCour.getNomEchantillon() + "-" + cal.toString("yyyyMMdd-HHmmss") + ".mp4";
                newfile = new File(MainActivity.videoNameCour);
                try {
                    newfile.createNewFile();
                    Uri outputFileUri = Uri.fromFile(newfile);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResult(cameraIntent, MainActivity.REQUEST_TAKE_VIDEO);
                } catch (IOException e) {
                    Toast.makeText(EditEchantillonOSMapActivity.this, "Error accessing camera", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens the text editor dialog on the current remarks, using the list index found from the
        // sample's database id. The edited text comes back through
        // OnTextEditorFragmentInteraction.
        this.btnEditRem = (Button) findViewById(R.id.btnActEditSampleEditRemarques);
        this.btnEditRem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putInt("ARG_IDX_PRELEV", Echantillon.getEchantillonIndexById(sampCour.getBddId()));
                b.putString("ARG_NOM_PRELEV", sampCour.getNomEchantillon());
                b.putString("ARG_EDIT_TEXT", sampCour.getRemarquesSurEchantillon());
                DialogFragment newFragment = new EditeurTextFragment();
                newFragment.setArguments(b);
                newFragment.show(getFragmentManager(), "clEditRemarques");
            }
        });

        // The field is filled in before its watcher is added, so filling it at startup does not
        // set aSauver; each later keystroke writes the whole text into the sample.
        this.edtNomSamp = (EditText) findViewById(R.id.txtActEditSampleName);
        if (!sampCour.getNomEchantillon().equalsIgnoreCase("")) {
            edtNomSamp.setText(sampCour.getNomEchantillon());
        }
        edtNomSamp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                aSauver = true;
                sampCour.setNomEchantillon(s.toString());
            }
        });

        // Same pattern as the name field, for the optional name.
        this.edtOptNomSamp = (EditText) findViewById(R.id.txtActEditOptSampleName);
        if (!sampCour.getNomEchantillonOptionnel().equalsIgnoreCase("")) {
            edtOptNomSamp.setText(sampCour.getNomEchantillonOptionnel());
        }
        edtOptNomSamp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                aSauver = true;
                sampCour.setNomEchantillonOptionnel(s.toString());
            }
        });

        // Tapping the coordinates opens EditCoordonneesFragment with the sample's current geoloc
        // values; the result comes back through OnEditCoordsFragmentInteraction.
        this.txtCoords = (TextView) findViewById(R.id.txtActEditSampleCoords);
        txtCoords.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putString("ARG_CAROTTE", sampCour.getNomEchantillon());
                        b.putInt("ARG_IDX_CAR", Echantillon.getEchantillonIndexById(sampCour.getBddId()));
                        b.putDouble("ARG_LAT", sampCour.getGeoloc().getLatitude());
                        b.putDouble("ARG_LON", sampCour.getGeoloc().getLongitude());
                        b.putDouble("ARG_ALT", sampCour.getGeoloc().getAltitude());
                        b.putDouble("ARG_ACC", sampCour.getGeoloc().getPrecision());
                        b.putSerializable("ARG_CAL", sampCour.getGeoloc().getDateAcq());
                        DialogFragment newFragment = new EditCoordonneesFragment();
                        newFragment.setArguments(b);
                        newFragment.show(getFragmentManager(), "EditCarotteCourteFragment");
                    }
                });
        // The label follows the contour type. POINT keeps the default background, POINT_GPS shows
        // the acquisition time, and UNDEF shows "Not acq" in the mandatory-field color.
        switch (sampCour.getGeoloc().getContourType()) {
            case POINT:
                txtCoords.setText("Entered manually");
                break;
            case POINT_GPS:
                txtCoords.setText("Acq " + sampCour.getGeoloc().getDateAcq().toString("HH:mm:ss yy/MM/dd"));
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsBasicColor());
                break;
            case UNDEF:
                txtCoords.setText("Not acq");
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                break;
        }

        // A non-empty repository is shown as is; an empty one leaves the field blank with the
        // basic field background.
        this.edtRepSamp = (EditText) findViewById(R.id.txtActEditSampleReposit);
        if (!sampCour.getLieuStockage().equalsIgnoreCase("")) {
            edtRepSamp.setText(sampCour.getLieuStockage());
        } else {
            edtRepSamp.setBackgroundColor(CarotteLongueActivity.getChampsBasicColor());
        }
        edtRepSamp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                aSauver = true;
                sampCour.setLieuStockage(s.toString());
            }
        });

        // Fills the zone list in tlTypeEnvironnement order and picks the sample's zone. Once selT
        // is non-zero the expression keeps it, so the first match after index 0 wins; with zones
        // [A, B, C] and zone B, i=1 sets selT to 1. With no match, selT stays 0.
        this.spinEnvType = (Spinner) findViewById(R.id.spinActEditSampleEnvType);
        lEnvType = new ArrayList<String>();
        int selT = 0;
        typeEnvZone = sampCour.getTypeEnvironnement().getZoneEn();
        for (int i = 0; i < MainActivity.tlTypeEnvironnement.length; i++) {
            lEnvType.add(MainActivity.tlTypeEnvironnement[i].getZoneEn());
            selT = (selT == 0 && MainActivity.tlTypeEnvironnement[i].getZoneEn().equals(typeEnvZone)) ? i : selT;
        }
        spinEnvTypeAdapter = new ArrayAdapter<String>(this, R.layout.widget_spinner_bg2_vert_right, lEnvType);
        spinEnvTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinEnvType.setAdapter(spinEnvTypeAdapter);
        spinEnvType.setSelection(selT);

        // The sub-type list is built from the zone chosen above, using the same first-match rule
        // for the sample's sub-zone.
        this.spinEnvSousType = (Spinner) findViewById(R.id.spinActEditSampleEnvSousType);
        lEnvSousType = new ArrayList<String>();
        int selST = 0;
        typeEnvNom = sampCour.getTypeEnvironnement().getSousZoneEn();
        for (int i = 0; i < MainActivity.tlTypeEnvironnement[selT].getTypeEnvironnements().size(); i++) {
            lEnvSousType.add(MainActivity.tlTypeEnvironnement[selT].getTypeEnvironnements().get(i).getSousZoneEn());
            selST = (selST == 0 && MainActivity.tlTypeEnvironnement[selT].getTypeEnvironnements().get(i).getSousZoneEn().equals(typeEnvNom)) ? i : selST;
        }
        spinEnvSousTypeAdapter = new ArrayAdapter<String>(this, R.layout.widget_spinner_bg2_vert_right, lEnvSousType);
        spinEnvSousTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinEnvSousType.setAdapter(spinEnvSousTypeAdapter);
        spinEnvSousType.setSelection(selST);

        // Position 0 leaves typeEnvZone unchanged, so only selections above 0 can change the zone
        // and trigger the sub-type reload.
        spinEnvType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
                String oldTypeEnvZone = typeEnvZone;
                if (pos > 0) {
                    typeEnvZone = parent.getItemAtPosition(pos).toString();
                    if (cptSpinEnv > 0) {
                        aSauver = true;
                    }
                    cptSpinEnv++;
                }
                // Reload the sub-types list when the zone changes
                if (!typeEnvZone.equalsIgnoreCase(oldTypeEnvZone)) {
                    spinEnvSousTypeAdapter.clear();
                    for (int i = 0; i < MainActivity.tlTypeEnvironnement[pos].getTypeEnvironnements().size(); i++) {
                        spinEnvSousTypeAdapter.add(MainActivity.tlTypeEnvironnement[pos].getTypeEnvironnements().get(i).getSousZoneEn());
                    }
                    spinEnvSousTypeAdapter.notifyDataSetChanged();
                    spinEnvSousType.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Writes the zone and sub-zone pair into the sample on every sub-type selection, including
        // the selection made at setup; it does not set aSauver.
        spinEnvSousType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
                typeEnvNom = parent.getItemAtPosition(pos).toString();
                sampCour.setTypeEnvironnement(TypeEnvironnement.getValueOfEn(typeEnvZone, typeEnvNom));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The material list uses the same first-match selection rule. The listener is attached
        // before setSelection so the first selection passes through it; position 0 leaves the
        // material unchanged.
        this.spinMatType = (Spinner) findViewById(R.id.spinActEditSampleMatType);
        lMatType = new ArrayList<String>();
        int selM = 0;
        for (int i = 0; i < MainActivity.lTypeMatiere.getTypeMatieres().size(); i++) {
            lMatType.add(MainActivity.lTypeMatiere.getTypeMatieres().get(i).getNomEn());
            selM = (selM == 0 && MainActivity.lTypeMatiere.getTypeMatieres().get(i).getNomEn().equals(sampCour.getMatiere().getNomEn())) ? i : selM;
        }
        spinMatTypeAdapter = new ArrayAdapter<String>(this, R.layout.widget_spinner_bg2_vert_right, lMatType);
        spinMatTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMatType.setAdapter(spinMatTypeAdapter);
        spinMatType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
                if (pos > 0) {
                    sampCour.setMatiere(TypeMatiere.valueOfEn(parent.getItemAtPosition(pos).toString()));
                    if (cptSpinMat > 0) {
                        aSauver = true;
                    }
                    cptSpinMat++;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinMatType.setSelection(selM);

        // In core mode the label says that the button returns to coring.
        this.btnFinAndSave = (Button) findViewById(R.id.btnActEditSampleFin);
        if (this.fromCore) {
            this.btnFinAndSave.setText("Back (and Save) to coring");
        }
        this.btnFinAndSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unsaved changes there are three choices. "Yes" writes to the list and
                // persists, then finishes. "Cancel" stays. "No" rolls back: edit mode restores the
                // clone, and create mode drops the last list entry.
                if (aSauver) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(EditEchantillonOSMapActivity.this);
                    builder.setMessage("Save sample " + sampCour.getNomEchantillon() + " before ?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    save2lEchantillons(sampCour);
                                    GereEchantillon.sauve(sampCour);
                                    dialog.cancel();
                                    // Pending map builds are cancelled before finish, so initMap
                                    // cannot run on a finishing activity.
                                    stopMapHandler();
                                    finish();
                                }
                            })
                            .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    if (modeModif) {
                                        save2lEchantillons(sampSave);
                                    } else {
                                        MainActivity.lEchantillons.remove((MainActivity.lEchantillons.size() - 1));
                                    }
                                    dialog.cancel();
                                    stopMapHandler();
                                    finish();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    stopMapHandler();
                    finish();
                }
            }
        });

        // Hidden in edit mode. In create mode it saves the current sample first, whatever the
        // dialog answer; "Yes" then replaces the form with a new sample and "No" leaves the saved
        // one on screen.
        Button btnNew = (Button) findViewById(R.id.btnActEditSampleSaveAndNewSample);
        if (modeModif) {
            btnNew.setVisibility(View.GONE);
        } else {
            btnNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    save2lEchantillons(sampCour);
                    GereEchantillon.sauve(sampCour);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(EditEchantillonOSMapActivity.this);
                    // The dialog shows the name the next sample would get, from evalNomSuivant.
                    builder.setMessage("Create new sample (" + sampCour.evalNomSuivant() + ") ?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    initNewSample();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        // Restores full-screen map mode by hiding the form panel before the map is built.
        if (this.fullScreen) {
            findViewById(R.id.layoutEditSample1).setVisibility(View.GONE);
        }
        // The map is built 50 ms later on the main thread; stopMapHandler removes the pending run.
        this.loadMapHandler = new Handler();
        this.loadMapHandler.postDelayed(loadMapTimeTask(), 50);
    }

    /**
     * osmdroid's MapView must be told about resume and pause; this is skipped while the map is not
     * built yet.
     */
    @Override
    public void onResume() {
        super.onResume();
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
     * In core mode the entry with the same database id in the shared list is replaced. Otherwise
     * ActionEchantillonActivity.instance does the saving, so that activity must still be alive.
     */
    public void save2lEchantillons(Echantillon echantillon) {
        if (this.fromCore) {
            int iech = Echantillon.getEchantillonIndexById(echantillon.getBddId());
            MainActivity.lEchantillons.set(iech, echantillon);
        } else {
            ActionEchantillonActivity.instance.save2lEchantillons(echantillon);
        }
    }

    /**
     * Same save, cancel and rollback flow as the finish button, but every branch except Cancel
     * returns RESULT_OK with "BUTTON" = 5 to the caller.
     */
    public void newSiteGeo() {
        Log.i(TAG, "newSiteGeo => finish()");
        if (aSauver) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Save sample " + sampCour.getNomEchantillon() + " before ?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            save2lEchantillons(sampCour);
                            GereEchantillon.sauve(sampCour);
                            dialog.cancel();
                            stopMapHandler();
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("BUTTON", 5);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    })
                    .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            if (modeModif) {
                                save2lEchantillons(sampSave);
                            } else {
                                MainActivity.lEchantillons.remove((MainActivity.lEchantillons.size() - 1));
                            }
                            dialog.cancel();
                            stopMapHandler();
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("BUTTON", 5);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            stopMapHandler();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("BUTTON", 5);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Results other than RESULT_OK are ignored. A photo or video is attached only while its static
     * path is still set and the file exists, and the path is then cleared so it cannot be attached
     * twice.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case MainActivity.REQUEST_TAKE_PHOTO: // Photo
                if (MainActivity.photoNameCour != null && new File(MainActivity.photoNameCour).exists()) {
                    DescriptionFichier df = new DescriptionFichier(MainActivity.photoNameCour, MainActivity.photoNameCour, "Photo about " + sampCour.getNomEchantillon());
                    sampCour.addPhoto(df);
                    MainActivity.photoNameCour = null;
                }
                break;
            case MainActivity.REQUEST_TAKE_VIDEO: // Video
                if (MainActivity.videoNameCour != null && new File(MainActivity.videoNameCour).exists()) {
                    DescriptionFichier df = new DescriptionFichier(MainActivity.videoNameCour, MainActivity.videoNameCour, "Video about " + sampCour.getNomEchantillon());
                    sampCour.addVideo(df);
                    MainActivity.videoNameCour = null;
                }
                break;
            case MainActivity.REQUEST_ENREG_SON: // enregistrement audio
                // The audio path comes from the returned Intent, so data must carry the "FILENAME"
                // extra here.
                String fileCour = data.getStringExtra(("FILENAME"));
                DescriptionFichier df = new DescriptionFichier(fileCour, fileCour, "Audio about " + sampCour.getNomEchantillon());
                sampCour.addAudio(df);
                break;
        }
    }

    /**
     * Removes a map build still pending and drops the handler reference.
     */
    private void stopMapHandler() {
        if (this.loadMapHandler != null) {
            this.loadMapHandler.removeCallbacksAndMessages(null);
            this.loadMapHandler = null;
        }
    }

    /**
     * Offers to open the system location settings; "No" only closes the dialog.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("GPS unavailable, do you activate it ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Raises the number and, in core mode, carries the previous sample's geoloc forward when it is
     * defined; otherwise it resets to an UNDEF geoloc. It then builds and appends the next sample,
     * syncs the spinners and name field, and marks the sample unsaved.
     */
    private void initNewSample() {
        this.numSamp++;
        if (carOfName != null) {
            this.fromCore = true;
            if ((carOfGeoloc = sampCour.getGeoloc()) != null && carOfGeoloc.getContourType() != GeolocModele.UNDEF) {
                txtCoords.setText("Acq " + carOfGeoloc.getDateAcq().toString("HH:mm:ss yy/MM/dd"));
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsBasicColor());
            } else {
                carOfGeoloc = new GeoLoc(-1000.0, -1000.0, -1000.0, -1000.0, null, GeolocModele.UNDEF);
                txtCoords.setText("Not acq");
            }
        } else {
            txtCoords.setText("Not acq");
        }
        // The arguments are evaluated before the assignment, so site, code, environment, material
        // and repository are copied from the previous sample.
        this.sampCour = new Echantillon(numSamp, sampCour.getSiteGeo(), sampCour.getCodeSite(), sampCour.getTypeEnvironnement(), sampCour.getMatiere(), MainActivity.missionCour, MainActivity.missionCour.getResponsables(), sampCour.getLieuStockage(), this.carOfName);
        this.sampCour.setGeoloc(carOfGeoloc);
        MainActivity.lEchantillons.add(this.sampCour);

        // The spinners are set again with the same first-match rules used in onCreate, based on
        // the new sample's values.
        int selM = 0;
        for (int i = 0; i < MainActivity.lTypeMatiere.getTypeMatieres().size(); i++) {
            selM = (selM == 0 && MainActivity.lTypeMatiere.getTypeMatieres().get(i).getNomEn().equals(sampCour.getMatiere().getNomEn())) ? i : selM;
        }
        spinMatType.setSelection(selM);

        int selT = 0;
        for (int i = 0; i < MainActivity.tlTypeEnvironnement.length; i++) {
            selT = (selT == 0 && MainActivity.tlTypeEnvironnement[i].getZoneEn().equals(sampCour.getTypeEnvironnement().getZoneEn())) ? i : selT;
        }
        spinEnvType.setSelection(selT);
        Log.i(TAG, "******************** initNewSample : setSelection(selT) = " + selT);
        int selST = 0;
        for (int i = 0; i < MainActivity.tlTypeEnvironnement[selT].getTypeEnvironnements().size(); i++) {
            selST = (selST == 0 && MainActivity.tlTypeEnvironnement[selT].getTypeEnvironnements().get(i).getSousZoneEn().equals(sampCour.getTypeEnvironnement().getSousZoneEn())) ? i : selST;
        }
        spinEnvSousType.setSelection(selST);
        Log.i(TAG, "******************** initNewSample : setSelection(selST) = " + selST);
        // Unlike onCreate, setText here happens with the watcher in place, so the watcher writes
        // the same name back and sets aSauver.
        edtNomSamp.setText(sampCour.getNomEchantillon());
        this.aSauver = true;
    }

    /**
     * Creates the MapView with the MAPNIK tile source and allows tiles to be downloaded over the
     * network.
     */
    private void initMapTile(Context context) {
        this.mapView = new MapView(context);
        this.mapView.setTileSource(TileSourceFactory.MAPNIK);
        this.mapView.setUseDataConnection(true);
    }

    /**
     * Builds the map in the container and stacks its overlays: events, scale bar, my-location,
     * then one label and marker per other sample. It adds custom zoom and full-screen controls and
     * centers the view.
     */
    private void initMap() {
        Log.i(TAG, "initMap");
        initMapTile(this);

        RelativeLayout frmMapview = (RelativeLayout) findViewById(R.id.frmActEditSampleOSMapContainer);
        frmMapview.addView(this.mapView);

        final MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this, this);
        // Inserted at index 0 so it stays below every overlay added later;
        // OnEditCoordsFragmentInteraction's im > 0 test relies on no marker ever being at index 0.
        mapView.getOverlays().add(0, mapEventsOverlay);

        this.scaleBarOverlay = new ScaleBarOverlay(this.mapView);
        this.scaleBarOverlay.setCentred(true);
        //play around with these values to get the location on screen in the right place for your application
        this.scaleBarOverlay.setScaleBarOffset((int) (EditEchantillonOSMapActivity.this.getResources().getDisplayMetrics().widthPixels / 2
                        - EditEchantillonOSMapActivity.this.getResources().getDisplayMetrics().xdpi / 2),
                10);
        this.mapView.getOverlays().add(this.scaleBarOverlay);

        // Shows the device position from the GPS provider, without the accuracy circle.
        MyLocationNewOverlay myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), this.mapView);
        myLocationOverlay.enableMyLocation();
        myLocationOverlay.setDrawAccuracyEnabled(false);
        this.mapView.getOverlays().add(myLocationOverlay);

        // osmdroid's built-in zoom buttons are turned off and replaced by the two ImageViews
        // below, placed top-right and top-left, each showing a toast with the new zoom level.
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
                Toast.makeText(EditEchantillonOSMapActivity.this, "Zoom level " + mapView.getZoomLevel(), Toast.LENGTH_SHORT).show();
            }
        });

        ImageView ivZoomOut = new ImageView(this);
        ivZoomOut.setImageResource(org.osmdroid.library.R.drawable.zoom_out);
        RelativeLayout.LayoutParams zoomoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        zoomoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        zoomoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        frmMapview.addView(ivZoomOut, zoomoutParams);
        ivZoomOut.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mapView.getController().zoomOut();
                        Toast.makeText(EditEchantillonOSMapActivity.this, "Zoom level " + mapView.getZoomLevel(), Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // The icon reflects the current mode, and each tap toggles the form panel's visibility.
        // onSaveInstanceState saves the flag, so the mode survives recreation.
        final ImageView ivFullScreen = new ImageView(this);
        if (fullScreen) {
            ivFullScreen.setImageResource(R.drawable.red_map_2);
        } else {
            ivFullScreen.setImageResource(R.drawable.aug_map_2);
        }
        RelativeLayout.LayoutParams fullscreenParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fullscreenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fullscreenParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        frmMapview.addView(ivFullScreen, fullscreenParams);
        ivFullScreen.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        fullScreen = !fullScreen;
                        if (fullScreen) {
                            findViewById(R.id.layoutEditSample1).setVisibility(View.GONE);
                            ivFullScreen.setImageResource(R.drawable.red_map_2);
                        } else {
                            findViewById(R.id.layoutEditSample1).setVisibility(View.VISIBLE);
                            ivFullScreen.setImageResource(R.drawable.aug_map_2);
                        }
                    }
                }
        );

        // Every other sample in the shared list gets the default marker without an invalidate on
        // each one; the first draw shows them all.
        for (final Echantillon echantillon : MainActivity.lEchantillons) {
            if (!echantillon.equals(sampCour)) {
                creeSampleMarker(echantillon, false);
            }
        }
        // Fixed fallback center, used when MainActivity.getGeolocGPS returns null.
        GeoPoint currentPoint = new GeoPoint(45.7, 5.957779);
        if ((currentLocation = MainActivity.getGeolocGPS()) != null) {
            currentPoint = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        GeoPoint startPoint = currentPoint;
        // In edit mode a sample with coordinates gets the marker_goto icon and becomes the start
        // point, instead of the GPS position.
        if (modeModif && sampCour.getGeoloc() != null && sampCour.getGeoloc().getContourType() != GeolocModele.UNDEF) {
            currentMarker = creeSampleMarker(sampCour, false, getResources().getDrawable(R.drawable.marker_goto));
            startPoint = new GeoPoint(sampCour.getGeoloc().getLatitude(), sampCour.getGeoloc().getLongitude());
        }
        // A saved view from recreation wins; otherwise zoom 12 centered on startPoint.
        if (savZoom > 0) {
            IMapController mapController = this.mapView.getController();
            mapController.setZoom(savZoom);
            mapController.setCenter(new GeoPoint(savCenterLat, savCenterLon));
        } else {
            IMapController mapController = this.mapView.getController();
            mapController.setZoom(12);
            mapController.setCenter(startPoint);
        }
    }

    /**
     * Places the sample name as a text overlay at the sample's coordinates.
     */
    private Overlay creeTextOverlay(Echantillon echantillon) {
        GeoPoint p = new GeoPoint(echantillon.getGeoloc().getLatitude(), echantillon.getGeoloc().getLongitude());
        return new TextOverlay(this, p, echantillon.getNomEchantillon());
    }

    /**
     * Adds the label overlay and then the marker, so each marker sits directly after its label.
     * OnEditCoordsFragmentInteraction relies on that order to remove both, at indexes im and im -
     * 1. An anchor of (0.5, 1.0) puts the icon's bottom center on the point.
     */
    private Marker creeSampleMarker(Echantillon echantillon, boolean invalidate, Drawable icon) {
        Marker mkech = new Marker(this.mapView);
        mkech.setPosition(new GeoPoint(echantillon.getGeoloc().getLatitude(), echantillon.getGeoloc().getLongitude()));
        mkech.setAnchor(0.5f, 1.0f);
        mkech.setIcon(icon);
        mkech.setTitle(echantillon.getNomEchantillon());
        mkech.setSnippet(echantillon.getSiteGeo());
        mkech.setSubDescription("location type = " + echantillon.getTypeEnvironnement().getZoneEn() + " / " + echantillon.getTypeEnvironnement().getSousZoneEn() + ", material = " +echantillon.getMatiere().getNomEn());
        this.mapView.getOverlays().add(creeTextOverlay(echantillon));
        this.mapView.getOverlays().add(mkech);
        if (invalidate) {
            mapView.invalidate();
        }
        return mkech;
    }

    /**
     * Default sample icon, used for other samples and for a sample whose coordinates were just
     * edited.
     */
    private Marker creeSampleMarker(Echantillon echantillon, boolean invalidate) {
        return creeSampleMarker(echantillon, invalidate, getResources().getDrawable(R.drawable.completrougenord2));
    }


    /** Called when the map is single tapped; the event is consumed. */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return true;
    }

    /** Called when a long press occurs on the map; the event is consumed. */
    @Override
    public boolean longPressHelper(GeoPoint p) {
        return true;
    }

    /**
     * Decodes the resource and draws it onto a same-size ARGB_8888 bitmap rotated by angle degrees
     * about its center, using integer halves; a 41x60 image turns about (20, 30). Parts that
     * rotate outside the original bounds are clipped.
     */
    public BitmapDrawable orienterImage(int draw, double angle) {
        Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(), draw);
        Bitmap bmpResult = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(bmpResult);
        tmpCanvas.rotate((float) angle, bmpOriginal.getWidth() / 2, bmpOriginal.getHeight() / 2);
        tmpCanvas.drawBitmap(bmpOriginal, 0, 0, null);
        return new BitmapDrawable(getResources(), bmpResult);
    }

    /**
     * Builds a centered-anchor marker whose arrow points along the bearing from pcour to pfin; the
     * caller must add it to the map.
     */
    private Marker creeCurrentMarker(GeoPoint pcour, GeoPoint pfin) {
        Marker cm = new Marker(this.mapView);
        cm.setPosition(pcour);
        cm.setAnchor(0.5f, 0.5f);
        cm.setIcon(orienterImage(R.drawable.direction_arrow_2, pcour.bearingTo(pfin)));
        cm.setTitle("My Position");
        return cm;
    }

    /**
     * Uses the same point as both ends of the bearing, then replaces the arrow with the given
     * icon.
     */
    private Marker creeCurrentMarker(GeoPoint pcour, Drawable icon) {
        Marker m = creeCurrentMarker(pcour, pcour);
        m.setIcon(icon);
        return m;
    }

    //from EditCoordonneesFragment
    @Override
    public void OnEditCoordsFragmentInteraction(int choix, int idx, int col, double lat, double lon, double alt, double acc, Calendrier cal) {
        if (choix == R.id.btnCLEditCoordsOK) {
            sampCour.setGeoloc(new GeoLoc(lat, lon, alt, acc, cal, GeolocModele.POINT_GPS));
            if (alt <= -999.0 && acc <= -999.0) {
                txtCoords.setText("Not acq");
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                sampCour.getGeoloc().setContourType(GeolocModele.UNDEF);
                sampCour.getGeoloc().setDateAcq(null);
            } else {
                txtCoords.setText("Acq " + sampCour.getGeoloc().getDateAcq().toString("HH:mm:ss yy/MM/dd"));
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsBasicColor());
                // Replaces the sample's marker and label and redraws the map at once.
                if (currentMarker != null) {
                    List<Overlay> ovl = mapView.getOverlays();
                    // Removing the marker first keeps im - 1 pointing at its label; with the label
                    // at 5 and the marker at 6, index 6 goes, then index 5.
                    int im = ovl.indexOf(currentMarker);
                    if (im > 0) {
                        ovl.remove(im);
                        ovl.remove(im - 1);
                    }
                }
                // In create mode currentMarker starts null, so the first valid coordinates only
                // add a marker; invalidate redraws the map at once.
                currentMarker = creeSampleMarker(sampCour, true);
            }
            aSauver = true;
        }
    }

    //from EditeurTextFragment
    @Override
    public void OnTextEditorFragmentInteraction(int choix, int idx, String texte) {
        Log.i(TAG, "OnTextEditorFragmentInteraction");
        // Only the OK button replaces the remarks and marks the sample changed.
        if (choix == R.id.btnCLTextEditorOK) {
            sampCour.setRemarquesSurEchantillon(texte);
            aSauver = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState");
        // Before the map exists, the values restored earlier are saved again, so a rotation during
        // the 50 ms delay keeps the previous view.
        if (this.mapView != null) {
            savedInstanceState.putInt(EditEchantillonOSMapActivity.SAVE_ZOOM, this.mapView.getZoomLevel());
            savedInstanceState.putDouble(EditEchantillonOSMapActivity.SAVE_CENTER_LAT, this.mapView.getMapCenter().getLatitude());
            savedInstanceState.putDouble(EditEchantillonOSMapActivity.SAVE_CENTER_LON, this.mapView.getMapCenter().getLongitude());
        } else {
            savedInstanceState.putInt(EditEchantillonOSMapActivity.SAVE_ZOOM, this.savZoom);
            savedInstanceState.putDouble(EditEchantillonOSMapActivity.SAVE_CENTER_LAT, this.savCenterLat);
            savedInstanceState.putDouble(EditEchantillonOSMapActivity.SAVE_CENTER_LON, this.savCenterLon);
        }
        savedInstanceState.putBoolean(EditEchantillonOSMapActivity.SAVE_FULL_SCREEN, this.fullScreen);
        // The name and list position of the current sample are saved. onCreate finds it again in
        // the shared list.
        savedInstanceState.putString(EditEchantillonOSMapActivity.SAVE_NOM_SAMPLE, sampCour.getNomEchantillon());
        // indexOf gives -1 when the sample is not in the list, and onCreate then falls back to
        // looking it up by name.
        savedInstanceState.putInt(EditEchantillonOSMapActivity.SAVE_IDX_SAMPLE, MainActivity.lEchantillons.indexOf(sampCour));
        savedInstanceState.putSerializable(EditEchantillonOSMapActivity.SAVE_CAROF_GEOLOC, this.carOfGeoloc);
        savedInstanceState.putBoolean(EditEchantillonOSMapActivity.SAVE_MODE_MODIF, this.modeModif);
        savedInstanceState.putBoolean(EditEchantillonOSMapActivity.SAVE_A_SAUVER, this.aSauver);
        savedInstanceState.putSerializable(EditEchantillonOSMapActivity.SAVE_SAMPSAVE, this.sampSave);
        savedInstanceState.putString(EditEchantillonOSMapActivity.SAVE_CAROF_NAME, this.carOfName);
        // Keeps fromCore consistent with carOfName, the same rule onCreate applies on restore.
        this.fromCore = (this.carOfName != null);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the finish button, so it shows the same save prompt and does
        // the same cleanup.
        this.btnFinAndSave.performClick();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy !");
        // Cancels a pending initMap; the static instance is cleared only while it still refers to
        // this activity.
        stopMapHandler();
        if (EditEchantillonOSMapActivity.instance == this) {
            EditEchantillonOSMapActivity.instance = null;
        }
        super.onDestroy();
    }

}//EditEchantillonOSMapActivity
