/*
 * Screen for creating field samples at the current site and listing the existing ones. onCreate
 * wires four text fields (site name, site code, sample number and storage location) and three
 * spinners (environment zone, sub-zone and material), mirroring their current values into instance
 * fields through listeners. The new-sample button checks those fields and sends them in a Bundle
 * to EditEchantillonOSMapActivity. The shared static list MainActivity.lEchantillons backs the
 * sample rows, which AddSampleToListContainer rebuilds in onResume and after every edit or delete.
 * A location change runs through pickNewLocation, a list dialog, onFinishRMListActivity,
 * MainActivity.newSampleLocation and recreate(), after which onResume applies the chosen site and
 * clears that static field.
 */
package org.talrilio.rmmobile.rmission1.echantillon;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.AndroidData;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.AndroidDataType;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.data.shared.SimpleCleValeur;
import org.talrilio.rmmobile.geredata.GereEchantillon;
import org.talrilio.rmmobile.rmission1.DataListesDialogFragment;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.gps.EditCoordonneesFragment;
import org.talrilio.rmmobile.rmission1.osmap.GotoOSMapActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.utils.EditeurTextFragment;

/**
 * Implements the two fragment listener interfaces so the coordinate editor and the text editor can
 * report back; both callbacks write straight into MainActivity.lEchantillons at the index they
 * receive.
 */
public class ActionEchantillonActivity extends AppCompatActivity
        implements EditCoordonneesFragment.OnEditCoordsFragmentInteractionListener,
                   EditeurTextFragment.OnTextEditorFragmentInteractionListener {

    private static final String TAG = "ActionEchantillonActiv";
    /**
     * Public and static, assigned in onCreate, so it points to the most recently created instance
     * until another one replaces it.
     */
    public static ActionEchantillonActivity instance;
    private EditText edtSiteGeo;
    private EditText edtSampNum;
    private EditText edtCodeSite;
    private ViewGroup sampListContainer;

    private Spinner spinSiteType;
    private Spinner spinSiteSousType;
    private Spinner spinMatType;
    private ArrayAdapter<String> spinSiteTypeAdapter;
    private ArrayAdapter<String> spinSiteSousTypeAdapter;
    private ArrayAdapter<String> spinMatTypeAdapter;
    private List<String> lSiteType;
    private List<String> lSiteSousType;
    private List<String> lMatType;

    private Button btnNewSample;

    /**
     * Boxed and null until the sample number field's watcher first parses a value; it changes only
     * when that field's text is a valid integer.
     */
    private Integer initialSampleNumber;
    /**
     * These three start empty, and an empty value means the required field is not filled in; the
     * text watchers keep them upper-cased and trimmed.
     */
    private String nomSite = "";
    private String codeSite = "";
    private String repository = "";
    /**
     * Hold the text of the current spinner entries; onCreate sets them to each list's first entry,
     * and the new-sample button treats any value starting with "Choose" as not selected.
     */
    private String typeEnvZone;
    private String typeEnvSousZone;
    private String matType;

    /**
     * Only logs on top of the default behaviour, so the instance fields above are not written to
     * the bundle here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {

        super.onSaveInstanceState(savedState);
        Log.i(TAG, "onSaveInstanceState");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actions_echantillons);
        Log.i(TAG, "onCreateView");

        // init
        instance = this;
        // Keeps the soft keyboard hidden when the window gains focus, so it does not pop up over
        // the form on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Couleur de texte pour l'interface
        int colorTexte = ((TextView) findViewById(R.id.txtSampleSiteGeo)).getCurrentTextColor();

        ////////////////////////////////
        // Menu (drawer)
        /////////////////////////////////
        ImageView imgMenu = (ImageView) findViewById(R.id.imgSampleDrawerIcon);
        imgMenu.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            }
        });

        ////////////////////////////////
        // Nom site
        /////////////////////////////////
        edtSiteGeo = (EditText) findViewById(R.id.edtSampleSiteGeo);
        edtSiteGeo.setTextColor(colorTexte);

        if (!(nomSite.equalsIgnoreCase(""))) {
            edtSiteGeo.setText(nomSite);
            MainActivity.disableEditText(edtSiteGeo);
        } else
        {
            MainActivity.enableEditText(edtSiteGeo,colorTexte);
            edtSiteGeo.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
        }
        edtSiteGeo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Normalises on every keystroke, e.g. " lac " becomes "LAC"; an empty result
                // switches the background to the required-field colour, otherwise to blue.
                nomSite = s.toString().toUpperCase().trim();
                if (nomSite.equalsIgnoreCase("")) edtSiteGeo.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                else edtSiteGeo.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
            }
        });

        ////////////////////////////////
        // Numero code echantillon
        /////////////////////////////////
        TextView txtCoreNumYear = (TextView) findViewById(R.id.txtSampleCoreNumYear);
        Calendrier mCalendrier = new Calendrier();
        // Shows the current year from Calendrier as a prefix label beside the sample number field.
        txtCoreNumYear.setText(mCalendrier.getAnnee()+" -");

        edtSampNum = (EditText) findViewById(R.id.edtSampleCoreNum);
        edtSampNum.setTextColor(colorTexte);
        edtSampNum.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // "12 " trims to 12 and is stored; "12a" throws NumberFormatException, which
                    // is swallowed so the previous number stays.
                    initialSampleNumber = Integer.valueOf(s.toString().trim());
                } catch (NumberFormatException e) {
                    // saisie non numerique : on garde la valeur precedente
                }
            }
        });
        ////////////////////////////////
        // Code site
        /////////////////////////////////
        edtCodeSite = (EditText) findViewById(R.id.edtSampleCodeSite);
        edtCodeSite.setTextColor(colorTexte);
        if (!(codeSite.equalsIgnoreCase(""))) {
            edtCodeSite.setText(codeSite);
            MainActivity.disableEditText(edtCodeSite);
        }
        else
        {
            MainActivity.enableEditText(edtCodeSite,colorTexte);
            edtCodeSite.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
        }
        edtCodeSite.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same normalisation as the site name, e.g. "la1" becomes "LA1".
                codeSite = s.toString().toUpperCase().trim();
                if (codeSite.equalsIgnoreCase("")) edtCodeSite.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                else edtCodeSite.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
                // Actualise le champs "core num"
                edtSampNum.setText(String.valueOf(calcInitialSampleNumber()));
            }
        });
        /////////////////////////////////
        /* Lieu de stockage (repository) */
        /////////////////////////////////
        final EditText edtRepository = (EditText) findViewById(R.id.edtSampleRepository);
        edtRepository.setTextColor(colorTexte);
        if (!(repository.equalsIgnoreCase(""))) {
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
                // Stored upper-cased and trimmed like the site fields, and it drives the same
                // red/blue background switch.
                repository = s.toString().toUpperCase().trim();
                if (repository.equalsIgnoreCase("")) {
                    edtRepository.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                }
                else edtRepository.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ////////////////////////////////////
        // Lance le nouveau echantillon
        ///////////////////////////////////
        // aller sur la carte pour y situer l'echantillon/carotte

        btnNewSample = (Button) findViewById(R.id.btnSampleNewSamp);
        btnNewSample.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Every check below runs even after one fails, so several red toasts can appear at
                // once; erreur alone decides whether the map screen is launched.
                boolean erreur = false;
                // Site et identifiant site
                if (codeSite.equals("") || nomSite.equals("")) {
                    Toast toast1 = Toast.makeText(ActionEchantillonActivity.this, "Location and prefix code required.", Toast.LENGTH_LONG);
                    TextView v1 = (TextView) toast1.getView().findViewById(android.R.id.message);
                    v1.setTextColor(Color.RED);
                    v1.setTextSize(20.0f);
                    // Gravity.TOP and CENTER_HORIZONTAL are separate bit flags, so adding them
                    // gives the same value as combining them with |.
                    toast1.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 80, 250);
                    toast1.show();
                    erreur = true;
                }
                // spinners not selected
                if (typeEnvZone.startsWith("Choose") || typeEnvSousZone.startsWith("Choose")) {
                    Toast toast1 = Toast.makeText(ActionEchantillonActivity.this, "Please define the physiographic feature area.", Toast.LENGTH_LONG);
                    TextView v1 = (TextView) toast1.getView().findViewById(android.R.id.message);
                    v1.setTextColor(Color.RED);
                    v1.setTextSize(20.0f);
                    toast1.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast1.show();
                    erreur = true;
                }
                // material
                if (matType.startsWith("Choose")) {
                    Toast toast1 = Toast.makeText(ActionEchantillonActivity.this, "Material choice required", Toast.LENGTH_LONG);
                    TextView v1 = (TextView) toast1.getView().findViewById(android.R.id.message);
                    v1.setTextColor(Color.RED);
                    v1.setTextSize(20.0f);
                    toast1.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast1.show();
                    erreur = true;
                }
                // numero de sample invalide <= 0
                if (initialSampleNumber <= 0) {
                    Toast toast;
                    toast = Toast.makeText(ActionEchantillonActivity.this, "Sample number : positive number expected", Toast.LENGTH_SHORT);
                    TextView v1 = (TextView) toast.getView().findViewById(android.R.id.message);
                    v1.setTextColor(Color.RED);
                    v1.setTextSize(20.0f);
                    toast.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.show();
                    erreur = true;
                }
                // numero de trou deja existant
                if (GereEchantillon.existeNumTrouRunSample(initialSampleNumber, codeSite)) {
                    Toast toast;
                    toast = Toast.makeText(ActionEchantillonActivity.this, "Core number : existing sample number", Toast.LENGTH_SHORT);
                    TextView v1 = (TextView) toast.getView().findViewById(android.R.id.message);
                    v1.setTextColor(Color.RED);
                    v1.setTextSize(20.0f);
                    toast.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.show();
                    erreur = true;
                }
                if (!erreur) {
                    // After validation the site name and code are locked, so they cannot be edited
                    // from this screen once a sample has been launched.
                    MainActivity.disableEditText(edtSiteGeo);
                    MainActivity.disableEditText(edtCodeSite);

                    // Demande de la geoloc
                    Bundle b = new Bundle();
                    b.putString("ARG_NOM_SITE", nomSite);
                    // The English zone and sub-zone labels shown in the spinners are turned back
                    // into a TypeEnvironnement value; the material label at 295 is converted the
                    // same way through TypeMatiere.valueOfEn.
                    b.putSerializable("ARG_ENV_ENV",TypeEnvironnement.getValueOfEn(typeEnvZone, typeEnvSousZone));
                    b.putString("ARG_CODE_SITE", codeSite);
                    b.putInt("ARG_NUM_SAMP",initialSampleNumber);
                    b.putSerializable("ARG_MAT_SAMP", TypeMatiere.valueOfEn(matType));
                    b.putString("ARG_REPOSITORY", repository);
                    // "EDIT" is sent for a new sample, while the list rows send "MODIF" when
                    // reopening an existing one.
                    b.putString("ARG_MODE_ACTION","EDIT");
                    Intent intent = new Intent(ActionEchantillonActivity.this, EditEchantillonOSMapActivity.class);
                    intent.putExtras(b);
                    // Request code 5 is also used by the row edit button; onActivityResult does
                    // not look at the request code and reacts only to the "BUTTON" extra.
                    startActivityForResult(intent, 5);
                }
            }
        });

        Button btnNewLocation = (Button) findViewById(R.id.btnSampleNewLocation);
        btnNewLocation.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickNewLocation();
            }
        });

        // Type du site/environment
        // Le sous-type n'est visible qu'apres choix d'un type
        spinSiteSousType = (Spinner) findViewById(R.id.spinSampleSiteSousType);
        // The sub-type spinner and its separator stay hidden until the zone spinner is moved off
        // its first entry.
        spinSiteSousType.setVisibility(View.GONE);
        final View viewSepSpins = findViewById(R.id.viewSpinSampleSite);
        viewSepSpins.setVisibility(View.GONE);

        // NOTE : respect ordre tableau tTypeEnvironnement
        spinSiteType = (Spinner) findViewById(R.id.spinSampleSiteType);
        lSiteType = new ArrayList<>();

        // Builds the zone labels in the same order as tlTypeEnvironnement, so the spinner position
        // pos can index that array directly in the listener.
        for(int i=0; i<MainActivity.tlTypeEnvironnement.length; i++) {
            lSiteType.add(MainActivity.tlTypeEnvironnement[i].getZoneEn());
        }
        // Default value until the spinner's first selection callback overwrites it.
        typeEnvZone = MainActivity.tlTypeEnvironnement[0].getZoneEn();

        spinSiteTypeAdapter = new ArrayAdapter<>(this, R.layout.widget_spinner_bg2_transp, lSiteType);
        spinSiteTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSiteType.setAdapter(spinSiteTypeAdapter);
        spinSiteType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
               typeEnvZone = parent.getItemAtPosition(pos).toString();
                // Position 0 is the prompt entry: it gets a red background and hides the sub-type
                // spinner. Any other position refills the sub-type adapter from that zone's own
                // list and puts it back on its first entry.
                if (pos > 0) {
                    spinSiteType.setBackgroundResource(R.drawable.spinner_color_bleu);
                    spinSiteSousType.setVisibility(View.VISIBLE);
                    viewSepSpins.setVisibility(View.VISIBLE);
                    // This listener uses spinSiteSousTypeAdapter, which is assigned only further
                    // down in onCreate at 365.
                    spinSiteSousTypeAdapter.clear();
                    for (int i = 0; i < MainActivity.tlTypeEnvironnement[pos].getTypeEnvironnements().size(); i++) {
                        spinSiteSousTypeAdapter.add(MainActivity.tlTypeEnvironnement[pos].getTypeEnvironnements().get(i).getSousZoneEn());
                    }
                    spinSiteSousTypeAdapter.notifyDataSetChanged();
                    spinSiteSousType.setSelection(0);
                } else {
                    spinSiteType.setBackgroundResource(R.drawable.spinner_color_rouge);
                    spinSiteSousType.setVisibility(View.GONE);
                    viewSepSpins.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Type sous environnement, tableau premier type
        lSiteSousType = new ArrayList<>();
        // The first zone's sub-zones fill the initial list, matching the zone spinner's initial
        // position 0.
        for(int i=0; i<MainActivity.tlTypeEnvironnement[0].getTypeEnvironnements().size(); i++) {
            lSiteSousType.add(MainActivity.tlTypeEnvironnement[0].getTypeEnvironnements().get(i).getSousZoneEn());
        }
        // Default sub-zone: the first sub-zone of the first zone.
        typeEnvSousZone = MainActivity.tlTypeEnvironnement[0].getTypeEnvironnements().get(0).getSousZoneEn();
        spinSiteSousTypeAdapter = new ArrayAdapter<>(this, R.layout.widget_spinner_bg2_transp, lSiteSousType);
        spinSiteSousTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSiteSousType.setAdapter(spinSiteSousTypeAdapter);
        spinSiteSousType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                typeEnvSousZone = parent.getItemAtPosition(pos).toString();
                if (pos > 0)
                    spinSiteSousType.setBackgroundResource(R.drawable.spinner_color_bleu);
                else
                    spinSiteSousType.setBackgroundResource(R.drawable.spinner_color_rouge);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Nature du sample (sol, eau...)
        spinMatType = (Spinner) findViewById(R.id.spinSampleMatType);
        lMatType = new ArrayList<>();
        // Material labels follow the order of MainActivity.lTypeMatiere, and the default at 388 is
        // its first entry.
        for(int i=0; i < MainActivity.lTypeMatiere.getTypeMatieres().size(); i++) {
                lMatType.add(MainActivity.lTypeMatiere.getTypeMatieres().get(i).getNomEn());
        }
        matType = MainActivity.lTypeMatiere.getTypeMatieres().get(0).getNomEn();
        spinMatTypeAdapter = new ArrayAdapter<>(this, R.layout.widget_spinner_bg2_transp, lMatType);
        spinMatTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMatType.setAdapter(spinMatTypeAdapter);
        spinMatType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                matType = parent.getItemAtPosition(pos).toString();
                // Same colour rule as the other spinners: position 0 red, any other position blue.
                if (pos > 0)
                    spinMatType.setBackgroundResource(R.drawable.spinner_color_bleu);
                else
                    spinMatType.setBackgroundResource(R.drawable.spinner_color_rouge);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ////////////////////////////////
        // Liste des samples
        /////////////////////////////////
        sampListContainer = (ViewGroup) findViewById(R.id.layoutSamplesContainer);

        // Renseigne avec la localisation du dernier echantillon s'il en existe
        int numSamp = MainActivity.lEchantillons.size();
        // When samples already exist, the last sample's site name and code are copied in; setText
        // fires the watchers, so nomSite and codeSite are set and the sample number is recomputed
        // before both fields are locked.
        if (numSamp > 0) {
            edtSiteGeo.setText(MainActivity.lEchantillons.get(numSamp - 1).getSiteGeo());
            edtCodeSite.setText(MainActivity.lEchantillons.get(numSamp - 1).getCodeSite());
            MainActivity.disableEditText(edtSiteGeo);
            MainActivity.disableEditText(edtCodeSite);
        }
        // repository
             edtRepository.setText(MainActivity.unitCour.getCode());
    }

    // Retour de l'activite d'edition de l'echantillon
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed return from the map screen is ignored.
        if (resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "onActivityResult, ! RESULT_OK");
            return;
        }
        int res = -1;
        // The returned "BUTTON" extra is -1 when absent; the value 5 reopens the location picker.
        res = data.getIntExtra("BUTTON", -1);
        Log.i(TAG, "onActivityResult, res = " + res);
        if (res == 5) {
            pickNewLocation();
        }
    }

    @Override
    public void onResume() {
        // pour le retour de la creation d'une nouvelle location
        super.onResume();
        Log.i(TAG, "onResume");
        // new location depuis pick nouvelle location
        if (MainActivity.newSampleLocation != null) {
            nomSite = MainActivity.newSampleLocation.getCle();
            edtSiteGeo.setText(MainActivity.newSampleLocation.getCle());
            codeSite = MainActivity.newSampleLocation.getVal();
            edtCodeSite.setText(MainActivity.newSampleLocation.getVal());
            // initialise spinners (ils sont obligatoire pour la creation d'un nouvel echantillon)
            typeEnvSousZone = "";
            typeEnvZone = "";
            matType = "";
            spinMatType.setSelection(0);
            spinSiteSousType.setSelection(0);
            spinSiteType.setSelection(0);
            // si pas de localisation alors champs editable
            if (codeSite.equalsIgnoreCase("")) {
                int i = ((TextView) findViewById(R.id.txtSampleSiteGeo)).getCurrentTextColor();
                MainActivity.enableEditText(edtSiteGeo,i);
                MainActivity.enableEditText(edtCodeSite,i);
            }
        }
        // Recomputes the next number for the current site code and rebuilds the rows on every
        // resume, so edits made in the map screen show up.
        edtSampNum.setText(String.valueOf(calcInitialSampleNumber()));
        AddSampleToListContainer();
        if (MainActivity.newSampleLocation != null) {
            // Cleared after use so that later resumes do not apply the same location again.
            MainActivity.newSampleLocation = null;
            // scroll down to last sample added
            final ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollSamples));
            // Posted so the scroll happens after the rebuilt rows are laid out and the full height
            // is known.
            scrollview.post(new Runnable() {
                @Override
                public void run() {
                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Collects one entry per site name, compared case-insensitively, keeping the code of the first
     * sample seen for that name. For example, samples (LAC A, LA1), (lac a, LA2) and (RIVER, R1)
     * give two entries: LAC A/LA1 and RIVER/R1.
     */
    public  void pickNewLocation() {
        // Recupere les sites deja existant
        List<SimpleCleValeur> llocs = new ArrayList<SimpleCleValeur>();
        SimpleCleValeur scv;
        String site;
        String code;
        for(int i=0; i<MainActivity.lEchantillons.size(); i++) {
            site = MainActivity.lEchantillons.get(i).getSiteGeo();
            code = MainActivity.lEchantillons.get(i).getCodeSite();
            scv = new SimpleCleValeur(AndroidDataType.CLE_VALEUR.toString(),site,code);
            // ajout site si inexistant
            boolean nontrouve = true;
            int k = 0;
            // Linear search that stops at the first name match; nontrouve stays true only if no
            // earlier entry has the same name.
            while (k<llocs.size() && nontrouve) {
                nontrouve = (! llocs.get(k).getCle().equalsIgnoreCase(site));
                k++;
            }
            if (nontrouve) {
                llocs.add(scv);
            }
        }

        SimpleCleValeur[] tscv = new SimpleCleValeur[llocs.size()];
        tscv = llocs.toArray(tscv);
        // The de-duplicated array is stored in MainActivity.tData at the CLE_VALEUR ordinal, and
        // the dialog is told that data type by name at 507.
        MainActivity.tData[AndroidDataType.CLE_VALEUR.ordinal()] = tscv;

        DataListesDialogFragment dialog = new DataListesDialogFragment();
        Bundle args = new Bundle();
        args.putString("ARG_NOM_PRENOM", null);
        args.putString("ARG_DATA_TYPE", AndroidDataType.CLE_VALEUR.name());
        args.putString("ARG_TITRE", "Locations list");
        args.putStringArray("ARG_A_COCHER", null);
        // Single choice only; null is passed for the name and for the pre-checked items.
        args.putBoolean("ARG_CHOIX_MULTIPLE", false);
        args.putString("ARG_CALLING_ACTIVITY","ActionEchantillonActivity");
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "pickLocation");
    }

    /**
     * Handles a location choice. An empty selection together with empty typed text shows a toast
     * and changes nothing. A selected item is used as it is; otherwise the typed text becomes a
     * site name, upper-cased, with an empty code.
     */
    public void onFinishRMListActivity(List<AndroidData> selection, AndroidDataType datatype, String textesaisi) {
        Log.i(TAG, "onFinishRMChoixListeDialogueActivity : new location");

        if ((selection.size() == 0) && (textesaisi.equalsIgnoreCase(""))) {
            Toast.makeText(this, "No Location selected !", Toast.LENGTH_LONG).show();
            return;
        }
        // sinon texte saisi
         SimpleCleValeur scv = null;
        if (selection.size() > 0) {
            scv = (SimpleCleValeur) selection.get(0);
        } else
            scv = new SimpleCleValeur(AndroidDataType.CLE_VALEUR.toString(),textesaisi.toUpperCase(),"");

        // Copied into a final local so the dialog's anonymous listener can capture it.
        final SimpleCleValeur valeur = scv;
        // Lance la confirmation
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the user must answer Yes or No; No leaves the current
                // location untouched.
                builder.setMessage("Are you sure you want to change your location ?\n(ie : go to a new place, a new lake, ...)")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // transmet la nouvelle localisation, prise en compte dans onResume
                               MainActivity.newSampleLocation = valeur;
                                dialog.cancel();
                                // recreate() rebuilds the activity, so every instance field is
                                // reset and onCreate runs again; onResume then reads
                                // MainActivity.newSampleLocation, which is set just before.
                                recreate();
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

    /**
     * Returns one more than the highest sample number among samples whose upper-cased name starts
     * with the site code followed by the two-digit year, either directly or after a dot. With code
     * "LA" and year part YY, samples named LAYY… numbered 3 and LA.YY… numbered 7 give 8; samples
     * of other codes are ignored, and no match gives 1.
     */
    private int calcInitialSampleNumber() {
        // Calcul du prochain numero d'echantillon pour le code site et l'annee courante
        int numCC=0;
        String annee = (new Calendrier()).getAnnee2digits();
        for (int i=0; i<MainActivity.lEchantillons.size(); i++) {
            // The number comparison comes first, so the name checks run only for samples that
            // would raise the maximum.
            if ((MainActivity.lEchantillons.get(i).getNumEchantillon() > numCC) &&
                    (MainActivity.lEchantillons.get(i).getNomEchantillon().toUpperCase().startsWith(codeSite.toUpperCase()+annee)
                    || MainActivity.lEchantillons.get(i).getNomEchantillon().toUpperCase().startsWith(codeSite.toUpperCase() +"."+annee)))
                numCC = MainActivity.lEchantillons.get(i).getNumEchantillon();
        }
        return (numCC+1);
    }

    /**
     * Replaces the stored sample that has the same database id, then rebuilds the rows so the
     * change is shown.
     */
    public void save2lEchantillons(Echantillon echantillon) {
        int iech = Echantillon.getEchantillonIndexById(echantillon.getBddId());
        MainActivity.lEchantillons.set(iech, echantillon);
        AddSampleToListContainer();
    }

    /**
     * Clears and rebuilds every row. Each row is inserted at position 0, so the rows appear in
     * reverse list order: a list [A, B, C] shows C, B, A from the top.
     */
    private void AddSampleToListContainer() {
        // Reconstruit la liste affichee de tous les echantillons
        sampListContainer.removeAllViews();
        Log.i(TAG, "AddSampleToListContainer :MainActivity.lEchantillons size = "+MainActivity.lEchantillons.size());
        for(int i=0; i<MainActivity.lEchantillons.size(); i++) {
            AddSampleToListContainer(MainActivity.lEchantillons.get(i),i);
        }
    }
    /**
     * Builds one row. idx is the sample's position in MainActivity.lEchantillons at build time,
     * which the delete handler relies on.
     */
    private void AddSampleToListContainer(final Echantillon sample, final int idx) {

        final ViewGroup viewItemSample = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.widget_sample_and_cc_list_item,sampListContainer,false);
        ((TextView) viewItemSample.findViewById(R.id.txtListeSampleCCNom)).setText(sample.getNomEchantillon());
        // Mise en forme/portrait/paysage
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)  {
            // In landscape the name area gets weight 0.8 and the buttons 0.2, and the environment
            // and material texts are filled in; in portrait those two texts are hidden.
            LinearLayout l1 =  (LinearLayout) viewItemSample.findViewById(R.id.layoutListeSampleCC1);
            LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) l1.getLayoutParams();
            param1.weight = 0.8f;
            l1.setLayoutParams(param1);
            LinearLayout l2 =  (LinearLayout) viewItemSample.findViewById(R.id.layoutListeSampleCC2);
            LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) l2.getLayoutParams();
            param2.weight = 0.2f;
            l2.setLayoutParams(param2);
            ((TextView) viewItemSample.findViewById(R.id.txtListeSampleCCEnv)).setText(sample.getTypeEnvironnement().toString());
            ((TextView) viewItemSample.findViewById(R.id.txtListeSampleCCMat)).setText(sample.getMatiere().getNomEn());
        }
        else {
            viewItemSample.findViewById(R.id.txtListeSampleCCEnv).setVisibility(View.GONE);
            viewItemSample.findViewById(R.id.txtListeSampleCCMat).setVisibility(View.GONE);
        }
        // The length text and, at 620, the cut button are always hidden for samples.
        viewItemSample.findViewById(R.id.txtListeSampleCCLong).setVisibility(View.GONE);

        // EDIT
        viewItemSample.findViewById(R.id.btnListeSampleCCEdit).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the existing sample's values with mode "MODIF" to the same map activity
                // and request code as a new sample.
                Bundle b = new Bundle();
                b.putString("ARG_NOM_SAMP",sample.getNomEchantillon());
                b.putString("ARG_NOM_SITE",sample.getSiteGeo());
                b.putSerializable("ARG_ENV_ENV",sample.getTypeEnvironnement());
                b.putString("ARG_CODE_SITE",sample.getCodeSite());
                b.putSerializable("ARG_MAT_SAMP",sample.getMatiere());
                b.putInt("ARG_NUM_SAMP",sample.getNumEchantillon());
                b.putString("ARG_REPOSITORY",sample.getLieuStockage());
                b.putString("ARG_MODE_ACTION","MODIF");
                Intent intent = new Intent(ActionEchantillonActivity.this, EditEchantillonOSMapActivity.class);
                intent.putExtras(b);
                startActivityForResult(intent, 5);
            }
        });
        viewItemSample.findViewById(R.id.btnListeSampleCCCut).setVisibility(View.GONE);
        // DELETE
        viewItemSample.findViewById(R.id.btnListeSampleCCDelete).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(ActionEchantillonActivity.this);
                adb.setTitle("Delete sample "+sample.getNomEchantillon()+" : Are you sure ?");
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed at once, the sample is deleted through
                        // GereEchantillon, and then it is removed from the shared list by its
                        // captured index.
                        sampListContainer.removeView(viewItemSample);
                        // Supprime de la bdd (GERE)
                        GereEchantillon.suppEchantillon(MainActivity.lEchantillons.get(idx));
                        MainActivity.lEchantillons.remove(idx);
                        int s = sampListContainer.getChildCount();
                        // les index des autres elements ont change : reconstruit la liste
                        AddSampleToListContainer();

                        dialog.cancel();
                    }
                });
                adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                adb.show();
            }});
        // GOTO
        viewItemSample.findViewById(R.id.btnListeSampleCCGoto).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Opens the map only when the sample has a geoloc whose contour type is not UNDEF,
                // passing its latitude and longitude; otherwise a toast reports that no
                // coordinates were found.
                if (sample.getGeoloc() != null && sample.getGeoloc().getContourType() != GeolocModele.UNDEF) {
                    Bundle b = new Bundle();
                    b.putString("ARG_TYPE", "sample");
                    b.putString("ARG_NOM_SITE", sample.getSiteGeo());
                    b.putString("ARG_CODE_SITE", sample.getCodeSite());
                    b.putString("ARG_NOM_RC",sample.getNomEchantillon());
                    b.putDouble("ARG_LAT_RC", sample.getGeoloc().getLatitude());
                    b.putDouble("ARG_LON_RC", sample.getGeoloc().getLongitude());
                    Intent intent = new Intent(ActionEchantillonActivity.this, GotoOSMapActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    Toast.makeText(ActionEchantillonActivity.this, sample.getNomEchantillon() + " : No coordinates found", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Index 0 puts each new row at the top of the container.
        sampListContainer.addView(viewItemSample, 0);
    }
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // STATES ON
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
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

    // action listener de demande d'edit coordonnees
    @Override
    public void OnEditCoordsFragmentInteraction(int choix, int idx, int col, double lat, double lon, double alt, double acc, Calendrier cal) {
        // ACTION RETOUR OK, met a jour la geoloc de l'echantillon
        if (choix == R.id.btnCLEditCoordsOK) {
            MainActivity.lEchantillons.get(idx).setGeoloc(new GeoLoc(lat,lon,alt,acc,cal,GeolocModele.POINT_GPS));
        }
    }

    @Override
    public void OnTextEditorFragmentInteraction(int choix, int idx, String texte) {

        Log.i(TAG,"OnTextEditorFragmentInteraction");
        // ACTION OK
        if (choix == R.id.btnCLTextEditorOK) {
            MainActivity.lEchantillons.get(idx).setRemarquesSurEchantillon(texte);
        }
    }

}
