/*
 * Runs the screen that starts multi-run cores at a site and lists the cores already started. Each
 * input widget's listener copies its value into an activity field, and the OK button checks those
 * fields, appends a new CarotteLongue to the shared MainActivity.lLongCarottes, then asks whether
 * to open CarotteLongueActivity on it. onResume removes cores that have no runs and either locks
 * the site fields to the last core or applies a location chosen through pickNewLocation and
 * onFinishRMListActivity. It then proposes the next free core number and rebuilds one row per
 * core. A location change is handed across recreate() through the static
 * MainActivity.newMultiLocation, which onResume reads once and then clears.
 */
package org.talrilio.rmmobile.rmission1.carottelongue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.AndroidData;
import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.Plateforme;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.AndroidDataType;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.data.shared.SimpleCleValeur;
import org.talrilio.rmmobile.rmission1.ActionListeCarottesMissionActivity;
import org.talrilio.rmmobile.rmission1.DataListesDialogFragment;
import org.talrilio.rmmobile.rmission1.ListeCarottesExpandableListAdapter;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.gps.EditCoordonneesFragment;
import org.talrilio.rmmobile.rmission1.osmap.GotoOSMapActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;

/**
 * Implements the coordinate-edit listener so the EditCoordonneesFragment opened from txtCoords can
 * hand its result back through OnEditCoordsFragmentInteraction.
 */
public class ActionCarotteLongueActivity extends AppCompatActivity
        implements EditCoordonneesFragment.OnEditCoordsFragmentInteractionListener {

    private static final String TAG = "ActionCarLongAct";
    /**
     * Request code used both when a new core is opened (mode NEW) and when an existing one is
     * edited (mode MODIF), so onActivityResult treats both returns the same way.
     */
    public static final int REQUEST_NEW_CAROTTE_LONGUE = 1;

    private Spinner spinSiteSousType;
    private Spinner spinSiteNum;
    private Spinner spinTypeMatiere;
    private Spinner spinTypeSite;
    private Spinner spinPlateforme;
    private ArrayAdapter<String> spinSiteSousTypeAdapter;
    private ArrayAdapter<String> spinSiteNumAdapter;
    private ArrayAdapter<String> spinTypeMatiereAdapter;
    private ArrayAdapter<String> spinTypeSiteAdapter;
    private ArrayAdapter<String> spinPlateformeAdapter;
    private List<String> lSiteSousType;
    private List<String> lSiteNum;
    private List<String> lTypeMatieres;
    private List<String> lTypeSites;
    private List<String> lPlateforme;
    private EditText edtSiteGeo;
    private EditText edtCodeSite;
    private EditText edtRepository;
    private EditText edtProf;
    private TextView txtCoords;
    private ListeCarottesExpandableListAdapter expandbleListAdapter;
    private ExpandableListView expandbleList;
    /**
     * Roman-numeral text of the selected core number; kept in step with initialRecCoreNumber by
     * the site-number spinner listener.
     */
    private String siteNum;
    private String plateforme;
    /**
     * Decimal core number that majLRecoveryCore stores and returns; only the spinner listener
     * changes it after onCreate.
     */
    private Integer initialRecCoreNumber;
    private String siteGeo;
    private String codeSite;
    private String typeEnvZone;
    private String typeEnvSousZone;
    private String matType;
    private String repository;
    /**
     * Last depth that parsed; a negative value is kept but its field is shown in the required
     * color.
     */
    private float profondeur;
    private ViewGroup clListContainer;
    /**
     * Starts at -1000 sentinels with model UNDEF; only OnEditCoordsFragmentInteraction replaces
     * it, and the new core is built from whatever it holds at OK time.
     */
    private GeoLoc geoloc;



    /**
     * Only the superclass state goes into the bundle; none of this activity's fields are saved,
     * and onCreate resets them to their defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        Log.i(TAG, "onSaveInstanceState");
        // super appelle automatiquement les méthodes onSave...
        // Restaure automatiquement si non traité ici
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actions_car_longue);

        siteNum = "";
        plateforme = "";
        initialRecCoreNumber = 1;
        siteGeo = "";
        codeSite = "";
        typeEnvZone = "";
        typeEnvSousZone = "";
        repository = "";
        matType = "";
        profondeur = 0;
        // The -1000 values are placeholders: OnEditCoordsFragmentInteraction treats altitude and
        // accuracy both at or below -999 as "not acquired", so passing these back unchanged keeps
        // the coordinates unset.
        geoloc = new GeoLoc(-1000, -1000, -1000, -1000, null, GeolocModele.UNDEF);

        Log.i(TAG, "onCreateView");

        // Keeps the soft keyboard closed when the screen opens, even though several EditTexts can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The label's current color is reused as the text color of the editable fields, so they
        // match the label when enabled.
        final TextView labelTC = (TextView) findViewById(R.id.txtRecoveryCoreSiteGeo);
        int colorTexte = labelTC.getCurrentTextColor();

        // Ajout du Listener sur le bouton icône du Drawer
        ImageView imgMenu = (ImageView) findViewById(R.id.imgRecoveryCoreDrawerIcon);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
            }
        });

        // EditText Site generique name de la LongCarotte
        edtSiteGeo = (EditText) findViewById(R.id.edtRecoveryCoreSiteGeo);
        edtSiteGeo.setTextColor(colorTexte);
        if (!siteGeo.equalsIgnoreCase("")) {
            edtSiteGeo.setText(siteGeo);
            MainActivity.disableEditText(edtSiteGeo);
        } else {
            MainActivity.enableEditText(edtSiteGeo, colorTexte);
            edtSiteGeo.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
        }
        edtSiteGeo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the value trimmed and upper-cased, so "  lake a " becomes "LAKE A" and a
                // blank entry counts as empty. The background color is only a hint; the OK button
                // checks the field again.
                siteGeo = s.toString().toUpperCase().trim();
                if (siteGeo.equalsIgnoreCase("")) {
                    edtSiteGeo.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                } else {
                    edtSiteGeo.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });



        // TextView Coords
        txtCoords = (TextView) findViewById(R.id.txtRecoveryCoreCoords);
        txtCoords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Bundle b = new Bundle();
                // The fragment gets index -1 and a fixed label because no core exists yet; the
                // current geoloc values, sentinels included, fill the editor.
                b.putString("ARG_CAROTTE", "New Site");
                b.putInt("ARG_IDX_CAR", -1);
                b.putDouble("ARG_LAT", geoloc.getLatitude());
                b.putDouble("ARG_LON", geoloc.getLongitude());
                b.putDouble("ARG_ALT", geoloc.getAltitude());
                b.putDouble("ARG_ACC", geoloc.getAccuracy());
                b.putSerializable("ARG_CAL", geoloc.getDateAcq());
                EditCoordonneesFragment newFragment = new EditCoordonneesFragment();
                newFragment.setArguments(b);
                newFragment.show(getFragmentManager(), "EditCarotteLongueActivity");
            }
        });

        // The display stays at "Not acq" until a confirmed acquisition arrives in
        // OnEditCoordsFragmentInteraction.
        txtCoords.setText("Not acq");
        txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());

        // Bouton New location
        Button btnNewLocation = (Button) findViewById(R.id.btnRecoveryCoreNewLocation);
        btnNewLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                pickNewLocation();
            }
        });


        // Spinner numero du Site
        // Du I au XXX
        TextView txtSiteNumYear = (TextView) findViewById(R.id.txtRecoveryCoreSiteNumYear);
        // Shows the full year before the numeral, while calcInitialRecoveryCoreNumber matches
        // names on the two-digit year.
        txtSiteNumYear.setText(new Calendrier().getAnnee()+" -");
        spinSiteNum = (Spinner) findViewById(R.id.spinRecoveryCoreSiteNum);
        lSiteNum = new ArrayList<>();
        int selpos = 0;
        // Entry i-1 holds the numeral for i, so spinner index = core number - 1. The same offset
        // is used in every setSelection call on this spinner.
        for (int i=1; i<=MainActivity.MAX_SITES_MULTIRUN; i++) {
            lSiteNum.add(Carotte.decimal2Romain(i));
            if (initialRecCoreNumber == i)
                selpos = i-1;
        }
        // With initialRecCoreNumber set to 1 above, selpos ends at 0 and siteNum is the numeral
        // for 1.
        siteNum = Carotte.decimal2Romain(initialRecCoreNumber);
        spinSiteNumAdapter = new ArrayAdapter<String>(this, R.layout.widget_spinner_bg2_transp, lSiteNum);
        spinSiteNumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSiteNum.setAdapter(spinSiteNumAdapter);
        spinSiteNum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Each change of selection, whether from the user or a setSelection call, passes
                // through here and updates both the numeral and its decimal value.
                siteNum = parent.getItemAtPosition(pos).toString();
                initialRecCoreNumber = Carotte.romain2Decimal(siteNum);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinSiteNum.setSelection(selpos);


        // EditText Code Site
        edtCodeSite = (EditText) findViewById(R.id.edtRecoveryCoreCodeSite);
        edtCodeSite.setTextColor(colorTexte);
        if (!codeSite.equalsIgnoreCase("")) {
            edtCodeSite.setText(codeSite);
            MainActivity.disableEditText(edtCodeSite);
        } else {
            MainActivity.enableEditText(edtCodeSite, colorTexte);
            edtCodeSite.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
        }
        edtCodeSite.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same normalisation as the site name: trimmed and upper-cased.
                codeSite = s.toString().toUpperCase().trim();
                if (codeSite.equalsIgnoreCase("")) {
                    edtCodeSite.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                } else {
                    edtCodeSite.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
                    // relance le spinner
                    spinSiteNum.setSelection(calcInitialRecoveryCoreNumber()-1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // EditText Repository
        edtRepository = (EditText) findViewById(R.id.edtRecoveryCoreRepository);
        edtRepository.setTextColor(colorTexte);
        // Unlike the site name and code, the repository field is never locked or unlocked here;
        // onResume overwrites its text with the current unit's code.
        if (!repository.equalsIgnoreCase("")) {
            edtRepository.setText(repository);
        } else {
            edtRepository.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
        }
        edtRepository.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                repository = s.toString().toUpperCase().trim();
                if (repository.equalsIgnoreCase("")) {
                    edtRepository.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                } else {
                    edtRepository.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // EditText Profondeur
        edtProf = (EditText) findViewById(R.id.edtRecoveryCoreBathymetry);
        edtProf.setTextColor(colorTexte);
        // The initial display treats only a positive depth as filled, while the watcher below
        // accepts 0 as well.
        if (profondeur > 0) {
            edtProf.setText(String.format("%.1f", profondeur));
        }
        else {
            edtProf.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
        }
        edtProf.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // A comma is accepted as the decimal separator, so "12,5" parses to 12.5. On a
                    // parse failure, profondeur keeps its previous value and only the color
                    // changes.
                    profondeur = Float.parseFloat(s.toString().trim().replace(",", "."));
                    if (profondeur >= 0) {
                        edtProf.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
                    } else {
                        edtProf.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                    }
                } catch (NumberFormatException e) {
                    edtProf.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });



        // Spinner sous-type de site selon le type de site sélectionné
        spinSiteSousType = (Spinner) findViewById(R.id.spinRecoveryCoreSiteSousType);
        // The subtype spinner and its separator stay hidden until a zone other than the first
        // entry is chosen.
        spinSiteSousType.setVisibility(View.GONE);
        final View viewSepSpins = findViewById(R.id.viewSpinRecoveryCoreSite);
        viewSepSpins.setVisibility(View.GONE);
        spinTypeSite = (Spinner) findViewById(R.id.spinRecoveryCoreSiteType);
        lTypeSites = new ArrayList<String>();
        for (int i=0; i< MainActivity.tlTypeEnvironnement.length; i++) {
            lTypeSites.add(MainActivity.tlTypeEnvironnement[i].getZoneEn());
        }
        // Defaults come from entry 0 of the environment table and of its first subtype list, so
        // both must be non-empty before this screen opens.
        typeEnvZone =  MainActivity.tlTypeEnvironnement[0].getZoneEn();
        spinTypeSiteAdapter = new ArrayAdapter<String>(this, R.layout.widget_spinner_bg2_transp, lTypeSites);
        spinTypeSiteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinTypeSite.setAdapter(spinTypeSiteAdapter);
        // This listener uses spinSiteSousTypeAdapter, which is assigned further down in onCreate.
        // It works only because the spinner reports its selection after onCreate has finished and
        // the adapter is set.
        spinTypeSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                typeEnvZone = parent.getItemAtPosition(position).toString();
                // Any position above 0 counts as a real zone: the subtype entries are replaced
                // with that zone's sub-zones and the subtype selection goes back to its first
                // item.
                if (position > 0) {
                    spinTypeSite.setBackgroundResource(R.drawable.spinner_color_bleu);
                    // construction de la nouvelle lSiteType sous types
                    spinSiteSousType.setVisibility(View.VISIBLE);
                    viewSepSpins.setVisibility(View.VISIBLE);
                    spinSiteSousTypeAdapter.clear();
                    for (int i = 0; i<MainActivity.tlTypeEnvironnement[position].getTypeEnvironnements().size(); i++) {
                        spinSiteSousTypeAdapter.add(MainActivity.tlTypeEnvironnement[position]
                                .getTypeEnvironnements().get(i).getSousZoneEn());
                    }
                    spinSiteSousTypeAdapter.notifyDataSetChanged();
                    spinSiteSousType.setSelection(0);
                } else {
                    // Position 0 hides the subtype spinner; typeEnvSousZone keeps whatever value
                    // it last held.
                    spinTypeSite.setBackgroundResource(R.drawable.spinner_color_rouge);
                    spinSiteSousType.setVisibility(View.GONE);
                    viewSepSpins.setVisibility(View.GONE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        lSiteSousType = new ArrayList<String>();
        for (int i=0; i<MainActivity.tlTypeEnvironnement[0].getTypeEnvironnements().size(); i++) {
            lSiteSousType.add(MainActivity.tlTypeEnvironnement[0].getTypeEnvironnements().get(i).getSousZoneEn());
        }
        // Initial sub-zone is the first subtype of the first zone, matching the list just built.
        typeEnvSousZone = MainActivity.tlTypeEnvironnement[0].getTypeEnvironnements().get(0).getSousZoneEn();
        spinSiteSousTypeAdapter = new ArrayAdapter<String>(this, R.layout.widget_spinner_bg2_transp, lSiteSousType);
        spinSiteSousTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSiteSousType.setAdapter(spinSiteSousTypeAdapter);
        spinSiteSousType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                typeEnvSousZone = parent.getItemAtPosition(pos).toString();
                // As with the zone spinner, position 0 is drawn red and any later position blue.
                if (pos > 0) {
                    spinSiteSousType.setBackgroundResource(R.drawable.spinner_color_bleu);
                } else {
                    spinSiteSousType.setBackgroundResource(R.drawable.spinner_color_rouge);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Spinner matière de la longCarotte
        // liste MainActivity.lTypeMatiere
        spinTypeMatiere = (Spinner) findViewById(R.id.spinRecoveryCoreMatType);
        lTypeMatieres = new ArrayList<String>();
        for (int i=0; i<MainActivity.lTypeMatiere.getTypeMatieres().size(); i++) {
            lTypeMatieres.add(MainActivity.lTypeMatiere.getTypeMatieres().get(i).getNomEn());
        }
        // Default material is the first entry. OK rejects any material whose name starts with
        // "Choose", whatever its position.
        matType =  MainActivity.lTypeMatiere.getTypeMatieres().get(0).getNomEn();
        spinTypeMatiereAdapter = new ArrayAdapter<String>(this, R.layout.widget_spinner_bg2_transp, lTypeMatieres);
        spinTypeMatiereAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinTypeMatiere.setAdapter(spinTypeMatiereAdapter);
        spinTypeMatiere.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                matType = parent.getItemAtPosition(pos).toString();

                if (pos > 0) {
                    spinTypeMatiere.setBackgroundResource(R.drawable.spinner_color_bleu);
                } else {
                    spinTypeMatiere.setBackgroundResource(R.drawable.spinner_color_rouge);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Spinner Plateforme
        // liste MainActivity.lPlateforme
        spinPlateforme = (Spinner) findViewById(R.id.spinRecoveryCorePlateforme);
        lPlateforme = new ArrayList<String>();
        for (int i=0; i<MainActivity.lPlateforme.getPlateformes().size(); i++) {
            lPlateforme.add(MainActivity.lPlateforme.getPlateformes().get(i).getNomEn());
        }
        // The platform defaults to the first entry and has no color cue and no check on OK.
        plateforme =  MainActivity.lPlateforme.getPlateformes().get(0).getNomEn();
        spinPlateformeAdapter = new ArrayAdapter<String>(this, R.layout.widget_spinner_bg2_transp, lPlateforme);
        spinPlateformeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinPlateforme.setAdapter(spinPlateformeAdapter);
        spinPlateforme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                plateforme = parent.getItemAtPosition(pos).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Bouton New RecoveryCore 
        Button btnOK = (Button) findViewById(R.id.btnRecoveryCoreNewCore);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // All four checks run, so each missing item shows its own toast; any single
                // failure blocks creation.
                boolean erreur = false;

                // Whitespace-only input also fails here, because the watchers store trimmed text.
                if (codeSite.equals("") || siteGeo.equals("")) {
                    Toast toast = Toast.makeText(ActionCarotteLongueActivity.this, "Location and prefix code required.", Toast.LENGTH_LONG);
                    TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
                    tv.setTextColor(Color.RED);
                    tv.setTextSize(20);
                    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 80, 250);
                    toast.show();
                    erreur = true;
                }

                // The zone and sub-zone are checked by the "Choose" text prefix, not by spinner
                // position as the colors are.
                if (typeEnvZone.startsWith("Choose") || typeEnvSousZone.startsWith("Choose")) {
                    Toast toast = Toast.makeText(ActionCarotteLongueActivity.this, "Please define the physiographic feature area.", Toast.LENGTH_LONG);
                    TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
                    tv.setTextColor(Color.RED);
                    tv.setTextSize(20);
                    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.show();
                    erreur = true;
                }

                if (matType.startsWith("Choose")) {
                    Toast toast = Toast.makeText(ActionCarotteLongueActivity.this, "Material choice required", Toast.LENGTH_LONG);
                    TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
                    tv.setTextColor(Color.RED);
                    tv.setTextSize(20);
                    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.show();
                    erreur = true;
                }

                // Checks the stored field, which the watcher keeps trimmed and upper-cased.
                if (repository.equals("")) {
                    Toast toast = Toast.makeText(ActionCarotteLongueActivity.this, "Repository required", Toast.LENGTH_LONG);
                    TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
                    tv.setTextColor(Color.RED);
                    tv.setTextSize(20);
                    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.show();
                    erreur = true;
                }

                // enregistrer en appuyant sur OK dans le AlertDialog
                if (!erreur) {
                    // on désactive la saisie des noms, code et lieu du site géographique
                    MainActivity.disableEditText(edtSiteGeo);
                    MainActivity.disableEditText(edtCodeSite);
                    int num = majLRecoveryCore(siteGeo, codeSite);
                    newRecoveryAlertDialog(num);
                }
            }
        });


        // container des LongCarottes
        // A chaque ajout d'une LongCarotte, on rajoute un item dans ce viewgroup
        clListContainer = (ViewGroup) findViewById(R.id.layoutRecoveryCoresContainer);

        Log.i(TAG, "**************** fin onCreate");
    }

    // transfert les saisies utilisateurs dans la liste MainActivity.lLongCarottes
    private int majLRecoveryCore(String siteGeo, String codeSite) {
        // Builds the core from the current fields and converts the displayed English names back to
        // enum values. The siteGeo and codeSite parameters hide the fields of the same name. It
        // returns the number chosen by the spinner, not a newly computed one.
        CarotteLongue cl = new CarotteLongue(siteGeo, codeSite, geoloc, initialRecCoreNumber, profondeur,
                                            repository, TypeEnvironnement.getValueOfEn(typeEnvZone, typeEnvSousZone),
                                            TypeMatiere.valueOfEn(matType), Plateforme.valueOfEn(plateforme));
        // Appended at the end, so the No branch of newRecoveryAlertDialog and the "last core"
        // logic of onResume both rely on it being the last element.
        MainActivity.lLongCarottes.add(cl);

        return initialRecCoreNumber;
    }

    // demande si on crée une nouvelle longCarotte
    private void newRecoveryAlertDialog(final int numcore) {
        // The dialog cannot be dismissed without choosing, so one of the two branches always
        // decides what happens to the core just appended.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Create new multi-runs core "+ CarotteLongue.getCarLongueName(codeSite, numcore)+" ?\n\n("+
                            typeEnvZone+" / "+typeEnvSousZone+" / "+matType+")")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ouvre la saisie de la nouvelle carotte longue
                        Intent carotteLongueIntent = new Intent(ActionCarotteLongueActivity.this, CarotteLongueActivity.class);
                        Bundle b = new Bundle();
                        b.putString("ARG_NOM_SITE", siteGeo);
                        b.putString("ARG_CODE_SITE", codeSite);
                        b.putSerializable("ARG_GEOLOC", geoloc);
                        b.putString("ARG_REPOSITORY", repository);
                        b.putInt("ARG_REC_CORE", numcore);
                        b.putFloat("ARG_BATHYMETRY", profondeur);
                        b.putSerializable("ARG_TYPE_ENV", TypeEnvironnement.getValueOfEn(typeEnvZone, typeEnvSousZone));
                        b.putSerializable("ARG_CAR_MAT", TypeMatiere.valueOfEn(matType));
                        b.putSerializable("ARG_CAR_PF", Plateforme.valueOfEn(plateforme));
                        b.putString("ARG_MODE_ACTION", "NEW");
                        carotteLongueIntent.putExtras(b);
                        startActivityForResult(carotteLongueIntent, REQUEST_NEW_CAROTTE_LONGUE);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // annule l'ajout fait dans majLRecoveryCore
                        // onResume may already have dropped the empty new core
                        int last = MainActivity.lLongCarottes.size()-1;
                        if (last >= 0 && MainActivity.lLongCarottes.get(last).getlCarottes().size() == 0) {
                            MainActivity.lLongCarottes.remove(last);
                        }
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Calcul du numéro de départ pour les carottes longues
    // qui s'auto-incrémente pour un site donné pour une année donnée
    private int calcInitialRecoveryCoreNumber() {
        // Finds the highest core number used this year for codeSite among old cores and current
        // long cores, then adds 1. A name matches if it starts with the code followed by the
        // two-digit year, with or without a dot between them, ignoring case.
        int i, num, numRCC=0;
        String annee = new Calendrier().getAnnee2digits();

        if (MainActivity.lOldCarottes != null) {
            // recherche du n° de RecoveryCore max dans lOldCarottes
            for (i = 0; i < MainActivity.lOldCarottes.size(); i++) {
                if (MainActivity.lOldCarottes.get(i).getNomCarotte().toUpperCase().startsWith(codeSite.toUpperCase() + annee) ||
                        MainActivity.lOldCarottes.get(i).getNomCarotte().toUpperCase().startsWith(codeSite.toUpperCase() + "." + annee)) {
                    try {
                        // The numeral is the second token after splitting on space, underscore or
                        // hyphen. For example, with code ABC and year digits yy, "ABCyy_III"
                        // splits into "ABCyy" and "III", giving 3.
                        num = Carotte.romain2Decimal(MainActivity.lOldCarottes.get(i).getNomCarotte().split(" |_|-")[1].trim());
                        // Any exception while reading a name, such as a name with no second token,
                        // leaves that name out of the maximum.
                        numRCC = Math.max(num, numRCC);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // recherche du n° de RecoveryCore max dans LongCarottes
        for (i = 0; i < MainActivity.lLongCarottes.size(); i++) {
            // Current cores contribute their stored numCore directly, using the same prefix rule
            // applied to getCarLongueName.
            if ((MainActivity.lLongCarottes.get(i).getNumCore() > numRCC) &&
                    (MainActivity.lLongCarottes.get(i).getCarLongueName().toUpperCase().startsWith(codeSite.toUpperCase() + annee) ||
                            MainActivity.lLongCarottes.get(i).getCarLongueName().toUpperCase().startsWith(codeSite.toUpperCase() + "." + annee))) {
                numRCC = MainActivity.lLongCarottes.get(i).getNumCore();
            }
        }

        // With no matching name the result is 1, so the spinner goes back to index 0.
        numRCC += 1;

        return numRCC;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // supprime les éventuelles listes longCarottes vides
        for (int i = MainActivity.lLongCarottes.size()-1; i>=0; i--) {
            if (MainActivity.lLongCarottes.get(i).getlCarottes().size() == 0) {
                MainActivity.lLongCarottes.remove(i);
                Log.i(TAG, "onResume, lLongCarottes.get("+ i +").getlCarottes() vide : suppression");
            }
        }
        int lLongCarSize =  MainActivity.lLongCarottes.size();
        // si au moins une LongCarotte
        if (lLongCarSize > 0) {
            // A pending location is applied only when at least one core exists; otherwise it is
            // still cleared further down without being applied.
            if (MainActivity.newMultiLocation != null) {
                // update du RecoveryCore siteGeo et codeSite si changement
                siteGeo = MainActivity.newMultiLocation.getCle();
                // setText fires the text watchers, which store the normalised values and, for the
                // code, reselect the core number.
                edtSiteGeo.setText(MainActivity.newMultiLocation.getCle());
                codeSite = MainActivity.newMultiLocation.getVal();
                edtCodeSite.setText(MainActivity.newMultiLocation.getVal());

                // reinitialisation des champs liés à l'environnement
                edtProf.setText("");
                // The environment fields are emptied and the spinners sent back to their first
                // entry, so the user must choose them again for the new place.
                typeEnvSousZone = "";
                typeEnvZone = "";
                matType = "";
                spinTypeMatiere.setSelection(0);
                spinSiteSousType.setSelection(0);
                spinTypeSite.setSelection(0);

                // par défaut les champs site et code site sont désactivés.
                // Si le code site n'a pas de valeur (nouveau lieu saisi), on les libère
                MainActivity.disableEditText(edtSiteGeo);
                MainActivity.disableEditText(edtCodeSite);
                // An empty code means the location was typed in, because onFinishRMListActivity
                // builds typed locations with an empty code, so both fields are unlocked for
                // entry.
                if (codeSite.equalsIgnoreCase("")) {
                    final TextView labelTC = (TextView) findViewById(R.id.txtRecoveryCoreSiteGeo);
                    int colorTexte = labelTC.getCurrentTextColor();
                    MainActivity.enableEditText(edtSiteGeo, colorTexte);
                    MainActivity.enableEditText(edtCodeSite, colorTexte);
                }
            } else {
                // les saisies sont verrouillées sur le lieu de la dernière LongCarotte
                edtSiteGeo.setText(MainActivity.lLongCarottes.get(lLongCarSize-1).getSiteGeo());
                MainActivity.disableEditText(edtSiteGeo);
                edtCodeSite.setText(MainActivity.lLongCarottes.get(lLongCarSize-1).getCodeSite());
                MainActivity.disableEditText(edtCodeSite);
            }
            // le repository est celui de l'unité courante
            edtRepository.setText(MainActivity.unitCour.getCode());
        } else {
            // aucune LongCarotte : seul le repository est renseigné
            edtRepository.setText(MainActivity.unitCour.getCode());
        }
        // calcule pour chaque site le prochain numero de Recovery Core possible
        spinSiteNum.setSelection(calcInitialRecoveryCoreNumber()-1);

        AddCarToRecoveryCoreListContainer();

        if (MainActivity.newMultiLocation != null) {
            // Cleared after use so that later resumes fall back to locking on the last core.
            MainActivity.newMultiLocation = null;
            // descente ScrollView sur le dernier élément en bas
            final ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollCarLongues));
            // Posted so the scroll runs after the rows just added have been laid out.
            scrollview.post(new Runnable() {
                @Override
                public void run() {
                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

        Log.i(TAG, "**************** fin onResume");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Cancelled or failed returns change nothing; onResume has already refreshed the list.
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        switch (requestCode)
        {
            case REQUEST_NEW_CAROTTE_LONGUE:
                // retour de CarotteLongueActivity avec demande de changement de lieu
                if (intent.getIntExtra("BUTTON", -1) == R.id.btnCLActionNewSiteGeo) {
                    pickNewLocation();
                }
                break;
        }
    }


    // Ajoute toutes les carottes longue dans le container de la page principal
    // à la création de la page et à chaque retour de saisies
    // Rappel : pas de recyclage des vues comme une listeview
    private void AddCarToRecoveryCoreListContainer() {
        // Called on every resume, so all rows are removed first to avoid duplicates; rows are
        // rebuilt, not recycled.
        clListContainer.removeAllViews();
        Log.i(TAG, "AddCarToRecoveryCoreListContainer : MainActivity.lLongCarottes size = "+ MainActivity.lLongCarottes.size());
        for (int i=0; i<MainActivity.lLongCarottes.size(); i++)
            AddCarToRecoveryCoreListContainer(MainActivity.lLongCarottes.get(i));
    }


    // Ajoute une LongeCarotte dans le container de la page principal
    private void AddCarToRecoveryCoreListContainer(final CarotteLongue lcar) {
        // Inflated against the container to get its layout params but not attached; it is attached
        // at the end of this method.
        ViewGroup viewItem = (ViewGroup) LayoutInflater.from(this)
                                .inflate(R.layout.widget_liste_car_long_item, clListContainer, false);
        ((TextView) viewItem.findViewById(R.id.txtListeLCarotteNom))
                .setText(lcar.getCarLongueName());
        ((TextView) viewItem.findViewById(R.id.txtListeLCarotteNbRuns))
                .setText(lcar.getProfondeurMax() +" ("+ lcar.getRecoveryPcent() +") / "+ lcar.getNbHoles() +" / "+ lcar.getNbSections());

        // adaptation largeur des colonnes en mode paysage
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the first column is given weight 0.75 and the second 0.25.
            LinearLayout l1 = (LinearLayout) viewItem.findViewById(R.id.layoutListeLCarotte1);
            LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) l1.getLayoutParams();
            param1.weight = 0.75f;
            l1.setLayoutParams(param1);

            LinearLayout l2 = (LinearLayout) viewItem.findViewById(R.id.layoutListeLCarotte2);
            LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) l2.getLayoutParams();
            param2.weight = 0.25f;
            l2.setLayoutParams(param2);
        }

        viewItem.findViewById(R.id.btnListeLCarotteEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to CarotteLongueActivity en chargeant la longcarotte en cours
                Intent longCoreIntent = new Intent(ActionCarotteLongueActivity.this, CarotteLongueActivity.class);
                Bundle b = new Bundle();
                // Edit mode passes the core's own stored values rather than the current form
                // fields, with mode MODIF.
                b.putString("ARG_NOM_SITE", lcar.getSiteGeo());
                b.putString("ARG_CODE_SITE", lcar.getCodeSite());
                b.putSerializable("ARG_GEOLOC", lcar.getGeoloc());
                b.putString("ARG_REPOSITORY", lcar.getLieuStockage());
                b.putFloat("ARG_BATHYMETRY", lcar.getCarBathy());
                b.putInt("ARG_REC_CORE", lcar.getNumCore());
                b.putSerializable("ARG_TYPE_ENV", lcar.getTypeEnvironnement());
                b.putSerializable("ARG_CAR_MAT", lcar.getMatType());
                b.putSerializable("ARG_CAR_PF", lcar.getPlateforme());
                b.putString("ARG_MODE_ACTION", "MODIF");
                longCoreIntent.putExtras(b);
                startActivityForResult(longCoreIntent, REQUEST_NEW_CAROTTE_LONGUE);
            }
        });

        viewItem.findViewById(R.id.btnListeLCarotteCut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to ActionListeCarottesMissionActivity
                // Longue carotte à considérer comme sous liste
                if (lcar.getlCarottes() != null && lcar.getlCarottes().size() > 0) {
                    Bundle b = new Bundle();
                    b.putString("ARG_TYPE", "Multiple");
                    b.putString("ARG_NOM_CAR", lcar.getCarLongueName());
                    Intent intent = new Intent(ActionCarotteLongueActivity.this, ActionListeCarottesMissionActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    Toast.makeText(ActionCarotteLongueActivity.this, "No runs in this core", Toast.LENGTH_LONG).show();
                }
            }
        });

        viewItem.findViewById(R.id.btnListeLCarotteGoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map uses the first run's coordinates, and only if that run has a geoloc
                // whose model is not UNDEF.
                if (lcar.getlCarottes() != null && lcar.getlCarottes().size() > 0 && lcar.getlCarottes().get(0).getGeoloc() != null
                        && lcar.getlCarottes().get(0).getGeoloc().getContourType() != GeolocModele.UNDEF) {
                    Bundle b = new Bundle();
                    b.putString("ARG_TYPE", "multi-runs");
                    b.putString("ARG_NOM_SITE", lcar.getSiteGeo());
                    b.putString("ARG_CODE_SITE", lcar.getCodeSite());
                    b.putString("ARG_NOM_RC", lcar.getCarLongueName());
                    b.putDouble("ARG_LAT_RC", lcar.getlCarottes().get(0).getGeoloc().getLatitude());
                    b.putDouble("ARG_LON_RC", lcar.getlCarottes().get(0).getGeoloc().getLongitude());
                    Intent intent = new Intent(ActionCarotteLongueActivity.this, GotoOSMapActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    String txt = lcar.getCarLongueName() + " : No coordinates found";
                    Toast.makeText(ActionCarotteLongueActivity.this, txt, Toast.LENGTH_LONG).show();
                }
            }
        });


        // Each row is inserted at index 0, so the last core in lLongCarottes appears at the top.
        clListContainer.addView(viewItem, 0);
    }



    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }


    // liste des lieux existant
    // choix à une seule sélection
    public void pickNewLocation() {
        // rempli le data à 'une' liste (pas de sous liste), un seul exemplaire par lieu
        List<SimpleCleValeur> llocs = new ArrayList<>();
        // Builds one entry per distinct site name, compared ignoring case, keeping the code of the
        // first core seen. For example, cores at "LAKE A", "Lake a" and "LAKE B" give two entries.
        int i, k;
        String site, code;
        boolean nontrouve;
        for (i=0; i<MainActivity.lLongCarottes.size(); i++) {
            site = MainActivity.lLongCarottes.get(i).getSiteGeo();
            code = MainActivity.lLongCarottes.get(i).getCodeSite();
            SimpleCleValeur scv = new SimpleCleValeur(AndroidDataType.CLE_VALEUR.toString(), site, code);
            nontrouve = true;
            k=0;
            // The scan stops at the first name match; resetting k there has no effect on the
            // result because nontrouve is already false.
            while (k<llocs.size() && nontrouve) {
                if (llocs.get(k).getCle().equalsIgnoreCase(site)) {
                    nontrouve = false;
                    k=0;
                }
                k++;
            }
            if (nontrouve) {
                llocs.add(scv);
            }
        }
        // Converted to an array because the dialog reads its choices from the CLE_VALEUR slot of
        // MainActivity.tData, not from the bundle.
        SimpleCleValeur[] tscv = new SimpleCleValeur[llocs.size()];
        tscv = llocs.toArray(tscv);
        // The choices go into the CLE_VALEUR slot of the shared MainActivity.tData, overwriting
        // whatever that slot held.
        MainActivity.tData[AndroidDataType.CLE_VALEUR.ordinal()] = tscv;

        // mono select
        boolean estListeMultSelect = false;

        // Affiche la liste des lieux
        DataListesDialogFragment dialog = new DataListesDialogFragment();
        Bundle args = new Bundle();
        args.putString("ARG_NOM_PRENOM", null);
        args.putString("ARG_DATA_TYPE", AndroidDataType.CLE_VALEUR.name());
        args.putString("ARG_TITRE", "Locations list");
        args.putStringArray("ARG_A_COCHER", null);
        // Single selection, so only the first item of a returned selection is used.
        args.putBoolean("ARG_CHOIX_MULTIPLE", estListeMultSelect);
        args.putString("ARG_CALLING_ACTIVITY", "ActionCarotteLongueActivity");
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "pickLocation");
    }


    // Reçoit la saisie du nouveau lieux
    // Rappel : ne met pas à jour MainActivity.lLongCarottes
    public void onFinishRMListActivity(List<AndroidData> selection, AndroidDataType datatype, String textesaisi) {
        // An empty selection with no typed text is refused. Otherwise the first selected entry is
        // used, or a typed name upper-cased with an empty code. The change is applied only after a
        // second confirmation.
        Log.i(TAG, "onFinishRMChoixListeDialogueActivity : new location");

        if (selection.size() == 0 && textesaisi.equalsIgnoreCase("")) {
            Toast.makeText(this, "No Location selected !", Toast.LENGTH_LONG).show();
        } else {
            SimpleCleValeur scv;
            if (selection.size() > 0) {
                scv = (SimpleCleValeur) selection.get(0);
            } else {
                scv = new SimpleCleValeur(AndroidDataType.CLE_VALEUR.toString(), textesaisi.toUpperCase(),"");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final SimpleCleValeur valeur =  scv;
            builder.setMessage("Are you sure you want to change your location ?\n(ie : go to a new place, a new lake, ...)")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The choice is passed through the static field because recreate()
                            // builds a new instance; its onResume reads and then clears
                            // newMultiLocation.
                            MainActivity.newMultiLocation = valeur;
                            dialog.cancel();
                            // force la réactualisation de la page principal
                            ActionCarotteLongueActivity.this.recreate();
                            profondeur = 0f;
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }


    }



    @Override
    public void OnEditCoordsFragmentInteraction(int choix, int idx, int col, double lat, double lon, double alt, double acc, Calendrier cal) {
        if (choix == R.id.btnCLEditCoordsOK) {
            geoloc = new GeoLoc(lat, lon, alt, acc, cal, GeolocModele.POINT_GPS);
            // The result counts as acquired unless altitude and accuracy are both at or below
            // -999. For example, altitude -1000 with accuracy 5 shows "Acq", while -1000 with
            // -1000 shows "Not acq".
            if (!(alt <= -999 && acc <= -999)) {
                txtCoords.setText("Acq " +  geoloc.getDateAcq().toString("HH:mm:ss yy/MM/dd"));
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
            } else {
                txtCoords.setText("Not acq");
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                // A not-acquired result is reset to UNDEF with no date, matching the initial state
                // built in onCreate.
                geoloc.setContourType(GeolocModele.UNDEF);
                geoloc.setDateAcq(null);
            }
        }
        // si bouton Cancel on ne change pas les coordonnées

    }
}
