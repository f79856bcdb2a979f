/*
 * Drives the short-core screen: it collects a site name, a prefix code, a repository, an
 * environment zone and sub-zone, a material and a platform, proposes the next core number, and
 * checks these fields before it opens EditCarCourteOSMapActivity to record a new core. It also
 * lists the mission's cores, each with edit, cut and map buttons. All state it shares with other
 * screens passes through static fields of MainActivity, mainly lCarottes, lOldCarottes, tData and
 * newSingleLocation. A location change runs through pickNewLocation, the list dialog,
 * onFinishRMListActivity and a recreate, and the new instance's onResume then applies the chosen
 * location and clears it.
 */
package org.talrilio.rmmobile.rmission1.carottecourte;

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
import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.Plateforme;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.AndroidDataType;
import org.talrilio.rmmobile.data.shared.SimpleCleValeur;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.geredata.GereCarotte;
import org.talrilio.rmmobile.rmission1.ActionListeCarottesMissionActivity;
import org.talrilio.rmmobile.rmission1.DataListesDialogFragment;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.osmap.GotoOSMapActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;

public class ActionCarotteCourteActivity extends AppCompatActivity {
    private static final String TAG = "ActionCCActivity" ;
    /**
     * Holds the most recently created instance; it is assigned in onCreate and never cleared in
     * this class.
     */
    public static ActionCarotteCourteActivity instance ;

    private EditText edtSiteGeo, edtCodeSite ;
    private EditText edtCoreNum ;
    private Spinner spinSiteType, spinSiteSousType, spinMatType, spinPlateforme ;
    private ArrayAdapter<String> spinSiteTypeAdapter, spinSiteSousTypeAdapter, spinMatTypeAdapter, spinPlateformeAdapter ;
    /**
     * Labels shown by the zone and sub-zone spinners; the sub-zone list is rebuilt each time a
     * zone above position 0 is picked.
     */
    private List<String> lSiteType, lSiteSousType ; // typeEnvZone plus typeEnvSousZone
    private List<String> lMatType ;
    private List<String> lPlateforme ;


    /**
     * These five strings mirror the current field and spinner choices, and the new-core button
     * checks them. The text watchers and the spinner listeners keep them up to date.
     */
    private String nomSite = "" ; // site principal
    private String typeEnvZone = "" ;
    private String typeEnvSousZone = "" ;
    private String matType = "" ;
    private String plateforme = "" ;

    private String codeSite = "" ;
    private String repository = "" ;
    /**
     * Set by the core number field's watcher. Text that does not parse as an integer leaves the
     * previous value in place.
     */
    private int initialCoreNumber = 1 ;
    private ViewGroup ccListContainer ;
    /**
     * True only when the launching intent carried extras. The zone listener reads it once to
     * restore the sub-zone passed by the caller, then resets it.
     */
    private boolean fromCarLong = false;

    private Button btnNewCarCourte ;

    /**
     * Extra keys a caller uses to prefill the site, the zone, the sub-zone, the code and the
     * repository.
     */
    public static final String ARG_NOM_SITE = "ARG_NOM_SITE" ;
    public static final String ARG_ENV_ZONE = "ARG_ENV_ZONE" ;
    public static final String ARG_SOUS_ZONE = "ARG_SOUS_ZONE" ;
    public static final String ARG_CODE_SITE = "ARG_CODE_SITE" ;
    public static final String ARG_REPOSITORY = "ARG_REPOSITORY" ;

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        Log.i(TAG, "onSaveInstanceState") ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actions_car_courte);

        instance = this ;
        Log.i(TAG, "onCreate") ;

        // Any extras at all count as a launch from the long-core screen. A key that is missing
        // yields null, and the equalsIgnoreCase checks below then fail on it.
        Bundle b = getIntent().getExtras() ;
        if (b != null) { // send by a CarotteLongueActivity
            nomSite = b.getString(ARG_NOM_SITE) ;
            codeSite = b.getString(ARG_CODE_SITE) ;
            repository = b.getString(ARG_REPOSITORY) ;
            typeEnvZone = b.getString(ARG_ENV_ZONE) ;
            typeEnvSousZone = b.getString(ARG_SOUS_ZONE) ;
            fromCarLong = true ;
        }


        // Keeps the soft keyboard hidden when the screen opens, even though several edit fields
        // are present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN) ;
        // Reads the text colour of a label so that the edit fields, including any enabled again
        // later, match it.
        int colorTexte = ((TextView) findViewById(R.id.txtCarCourteSiteGeo)).getCurrentTextColor() ;

        // drawer menu
        ImageView imgMenu = (ImageView) findViewById(R.id.imgCarCourteDrawerIcon) ;
        imgMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        // Principal site name
        edtSiteGeo = (EditText) findViewById(R.id.edtCarCourteSiteGeo) ;
        edtSiteGeo.setTextColor(colorTexte) ;
        // A site name supplied by the caller is locked in place. An empty name leaves the field
        // editable and paints it in the required-field colour.
        if (!nomSite.equalsIgnoreCase("")) {
            edtSiteGeo.setText(nomSite);
            MainActivity.disableEditText(edtSiteGeo);
        }
        else {
            MainActivity.enableEditText(edtSiteGeo, colorTexte);
            edtSiteGeo.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
        }
        edtSiteGeo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The field keeps what the user typed, but the stored name is uppercased and
                // trimmed. A field holding only spaces therefore counts as empty and turns the
                // required colour again.
                nomSite = s.toString().toUpperCase().trim() ;
                if (nomSite.equalsIgnoreCase("")) {
                    edtSiteGeo.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor()) ;
                }
                else {
                    edtSiteGeo.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu()) ;
                }

            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });

        // CoreNum year
        TextView txtCoreNumYear = (TextView) findViewById(R.id.txtCarCourteCoreNumYear) ;
        // Puts the current year in front of the core number field as a read-only label.
        txtCoreNumYear.setText(new Calendrier().getAnnee() + " -") ;

        // Core number
        edtCoreNum = (EditText) findViewById(R.id.edtCarCourteCoreNum) ;
        edtCoreNum.setTextColor(colorTexte) ;

        edtCoreNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                try {
                    initialCoreNumber = Integer.valueOf(s.toString().trim());
                }
                catch (java.lang.NumberFormatException e) {
                }
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });

        // Code Site
        edtCodeSite = (EditText) findViewById(R.id.edtCarCourteCodeSite);
        edtCodeSite.setTextColor(colorTexte) ;
        // Same rule as the site name: a code from the caller locks the field, and no code leaves
        // it editable and marked as required.
        if (!codeSite.equalsIgnoreCase("")) {
            edtCodeSite.setText(codeSite);
            MainActivity.disableEditText(edtCodeSite);
        }
        else {
            MainActivity.enableEditText(edtCodeSite, colorTexte);
            edtCodeSite.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
        }
        edtCodeSite.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // A non-empty code recomputes the proposed core number, because
                // calcInitialCoreNumber searches for names that start with this code. Any change
                // of the code therefore refills the core number field.
                codeSite = s.toString().toUpperCase().trim() ;
                if (codeSite.equalsIgnoreCase("")) {
                    edtCodeSite.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor()) ;
                }
                else {
                    edtCodeSite.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu()) ;
                    edtCoreNum.setText(String.valueOf(calcInitialCoreNumber())) ;
                }
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });

        final EditText edtRepository = (EditText) findViewById(R.id.edtCarCourteRepository) ;
        edtRepository.setTextColor(colorTexte);
        // A missing repository only marks the field as required. The field stays editable either
        // way and is overwritten at the end of onCreate.
        if (!repository.equalsIgnoreCase("")) {
            edtRepository.setText(repository) ;
        }
        else {
            edtRepository.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
        }
        edtRepository.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                repository = s.toString().toUpperCase().trim() ;
                if (repository.equalsIgnoreCase("")) {
                    edtRepository.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor()) ;
                }
                else {
                    edtRepository.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu()) ;
                }
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });

        //new location button
        Button btnNewLocation = (Button) findViewById(R.id.btnCarCourteNewLocation) ;
        btnNewLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickNewLocation();
            }
        });

        // new core button
        btnNewCarCourte = (Button) findViewById(R.id.btnCarCourteNewSamp) ;
        btnNewCarCourte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every check runs even after one has failed, so several red toasts can queue up
                // at once. The editor opens only when all of them pass.
                boolean erreur = false ;
                if (codeSite.equals("") || nomSite.equals("")) {
                    Toast toast = Toast.makeText(ActionCarotteCourteActivity.this, "Location and prefix code required." , Toast.LENGTH_LONG);
                    TextView textView2 = (TextView) toast.getView().findViewById(android.R.id.message);
                    textView2.setTextColor(Color.RED);
                    textView2.setTextSize(20);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 80, 250);
                    toast.show();
                    erreur = true ;
                }

                // A zone or sub-zone value that starts with "Choose" counts as no choice having
                // been made.
                if (typeEnvZone.startsWith("Choose") || typeEnvSousZone.startsWith("Choose")) {
                    Toast toast = Toast.makeText(ActionCarotteCourteActivity.this, "Please define the physiographic feature area.", Toast.LENGTH_LONG);
                    TextView textView2 = (TextView) toast.getView().findViewById(android.R.id.message);
                    textView2.setTextColor(Color.RED);
                    textView2.setTextSize(20);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.show();
                    erreur=true;
                }

                if (matType.startsWith("Choose")) {
                    Toast toast = Toast.makeText(ActionCarotteCourteActivity.this, "Material choice required", Toast.LENGTH_LONG);
                    TextView textView2 = (TextView) toast.getView().findViewById(android.R.id.message);
                    textView2.setTextColor(Color.RED);
                    textView2.setTextSize(20);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.show();
                    erreur = true ;
                }

                // The core number field's watcher only updates initialCoreNumber on valid input,
                // so this test sees the last number that parsed.
                if (initialCoreNumber <= 0) {
                    Toast toast = Toast.makeText(ActionCarotteCourteActivity.this, "Core number : positive number expected", Toast.LENGTH_SHORT);
                    TextView textView2 = (TextView) toast.getView().findViewById(android.R.id.message);
                    textView2.setTextColor(Color.RED);
                    textView2.setTextSize(20);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.show();
                    erreur = true ;
                }

                // Refuses a core number that GereCarotte already reports for this prefix code.
                if (GereCarotte.existeNumTrouRunCarotte(initialCoreNumber, codeSite)) {
                    Toast toast = Toast.makeText(ActionCarotteCourteActivity.this, "Core number : existing core number", Toast.LENGTH_SHORT);
                    TextView textView2 = (TextView) toast.getView().findViewById(android.R.id.message);
                    textView2.setTextColor(Color.RED);
                    textView2.setTextSize(20);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.show();
                    erreur = true ;
                }

                if (!erreur) {
                    // Once a core has been started, the site and code fields are locked so that
                    // later cores in the same place share them.
                    MainActivity.disableEditText(edtSiteGeo) ;
                    MainActivity.disableEditText(edtCodeSite) ;

                    Bundle b = new Bundle();
                    b.putString("ARG_NOM_SITE", nomSite);
                    // The English zone and sub-zone labels are converted back into one
                    // TypeEnvironnement value, and the material and platform labels into their own
                    // types.
                    b.putSerializable("ARG_ENV_TYPE", TypeEnvironnement.getValueOfEn(typeEnvZone, typeEnvSousZone)) ;
                    b.putString("ARG_CODE_SITE", codeSite);
                    b.putSerializable("ARG_MAT_CC", TypeMatiere.valueOfEn(matType));
                    b.putSerializable("ARG_PF_CC", Plateforme.valueOfEn(plateforme));
                    b.putInt("ARG_NUM_CC", initialCoreNumber);
                    b.putString("ARG_REPOSITORY", repository);
                    b.putString("ARG_MODE_ACTION", "EDIT");
                    Intent intent = new Intent(ActionCarotteCourteActivity.this, EditCarCourteOSMapActivity.class);
                    intent.putExtras(b);
                    // Request code 5; onActivityResult does not look at the request code and reads
                    // the "BUTTON" extra instead.
                    startActivityForResult(intent, 5);
                }

            }
        });

        // site and sub-site
        View viewSepSpins = findViewById(R.id.viewSpinCarCourteSite) ;
        // The separator and the sub-zone spinner stay hidden until a zone above position 0 is
        // selected.
        viewSepSpins.setVisibility(View.GONE) ;
        spinSiteSousType = (Spinner) findViewById(R.id.spinCarCourteSiteSousType) ;
        spinSiteType = (Spinner) findViewById(R.id.spinCarCourteSiteType) ;
        spinSiteType.setBackgroundResource(R.drawable.spinner_color_rouge);
        lSiteType = new ArrayList<>() ;
        int selT = 0 ;
        // Builds the zone labels and finds the index of the zone that was passed in. selT keeps
        // the first matching index above 0, or stays 0 when nothing matches.
        for (int j = 0 ; j < MainActivity.tlTypeEnvironnement.length ; j++) {
            lSiteType.add(MainActivity.tlTypeEnvironnement[j].getZoneEn()) ;
            selT = (selT==0) && (MainActivity.tlTypeEnvironnement[j].getZoneEn().equals(typeEnvZone)) ? j : selT ;
        }
        // Snaps typeEnvZone to the selected list entry, so an empty or unknown zone becomes the
        // entry at index 0.
        typeEnvZone = MainActivity.tlTypeEnvironnement[selT].getZoneEn() ;

        spinSiteTypeAdapter = new ArrayAdapter<>(this, R.layout.widget_spinner_bg2_transp, lSiteType) ;
        spinSiteTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
        spinSiteType.setAdapter(spinSiteTypeAdapter) ;
        spinSiteType.setSelection(selT) ;

        spinSiteSousType.setBackgroundResource(R.drawable.spinner_color_bleu);
        spinSiteSousType.setVisibility(View.GONE);
        lSiteSousType = new ArrayList<>() ;
        int selST = 0 ;
        // The sub-zone list comes from the zone found above. selST is chosen the same way as selT,
        // and typeEnvSousZone is then snapped to that entry.
        for (int j = 0 ; j < MainActivity.tlTypeEnvironnement[selT].getTypeEnvironnements().size() ; j++) {
            lSiteSousType.add(MainActivity.tlTypeEnvironnement[selT].getTypeEnvironnements().get(j).getSousZoneEn()) ;
            selST = (selST==0) && (MainActivity.tlTypeEnvironnement[selT].getTypeEnvironnements().get(j).getSousZoneEn().equals(typeEnvSousZone)) ? j : selST ;
        }
        typeEnvSousZone = MainActivity.tlTypeEnvironnement[selT].getTypeEnvironnements().get(selST).getSousZoneEn() ;

        spinSiteSousTypeAdapter = new ArrayAdapter<>(this, R.layout.widget_spinner_bg2_transp, lSiteSousType) ;
        spinSiteSousTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
        spinSiteSousType.setAdapter(spinSiteSousTypeAdapter) ;
        spinSiteSousType.setSelection(selST) ;

        // A final copy of the sub-zone index that the anonymous listener can capture. It is used
        // only the first time a zone is restored from the caller.
        final int    selSTF = selST ;
        spinSiteType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                typeEnvZone = adapterView.getItemAtPosition(pos).toString() ;
                // Positions above 0 count as a real zone. The sub-zone adapter is refilled from
                // tlTypeEnvironnement at that same position, so spinner positions must match the
                // array order.
                if (pos>0) {
                    spinSiteType.setBackgroundResource(R.drawable.spinner_color_bleu);

                    spinSiteSousType.setVisibility(View.VISIBLE);
                    viewSepSpins.setVisibility(View.VISIBLE);


                    spinSiteSousTypeAdapter.clear();
                    for (int i = 0; i < MainActivity.tlTypeEnvironnement[pos].getTypeEnvironnements().size(); i++) {
                        spinSiteSousTypeAdapter.add(MainActivity.tlTypeEnvironnement[pos].getTypeEnvironnements().get(i).getSousZoneEn());
                    }
                    spinSiteSousTypeAdapter.notifyDataSetChanged();

                    // restore the sub-site received from the calling activity only once
                    if (fromCarLong) {
                        spinSiteSousType.setSelection(selSTF) ;
                        fromCarLong = false;
                    }
                    else {
                        spinSiteSousType.setSelection(0) ;
                    }
                }
                else {
                    // Going back to position 0 hides the sub-zone spinner, but typeEnvSousZone
                    // keeps its last value.
                    spinSiteType.setBackgroundResource(R.drawable.spinner_color_rouge);
                    spinSiteSousType.setVisibility(View.GONE);
                    viewSepSpins.setVisibility(View.GONE);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        spinSiteSousType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                typeEnvSousZone = adapterView.getItemAtPosition(pos).toString() ;
                // Position 0 is drawn in the required red, and any other position in blue.
                if (pos>0) {
                    spinSiteSousType.setBackgroundResource(R.drawable.spinner_color_bleu);
                }
                else {
                    spinSiteSousType.setBackgroundResource(R.drawable.spinner_color_rouge);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // material type
        spinMatType = (Spinner) findViewById(R.id.spinCarCourteMatType) ;
        spinMatType.setBackgroundResource(R.drawable.spinner_color_rouge);
        lMatType = new ArrayList<>() ;
        for (int j = 0 ; j < MainActivity.lTypeMatiere.getTypeMatieres().size(); j++)
            lMatType.add(MainActivity.lTypeMatiere.getTypeMatieres().get(j).getNomEn()) ;

        // Starts from the first material label, the one at position 0 that the listener paints
        // red.
        matType = MainActivity.lTypeMatiere.getTypeMatieres().get(0).getNomEn() ;

        spinMatTypeAdapter = new ArrayAdapter<String>(this, R.layout.widget_spinner_bg2_transp, lMatType) ;
        spinMatTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
        spinMatType.setAdapter(spinMatTypeAdapter) ;

        spinMatType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                matType = adapterView.getItemAtPosition(pos).toString() ;
                if (pos>0) {
                    spinMatType.setBackgroundResource(R.drawable.spinner_color_bleu);
                }
                else {
                    spinMatType.setBackgroundResource(R.drawable.spinner_color_rouge);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Plateforme / BO
        spinPlateforme = (Spinner) findViewById(R.id.spinCarCourtePlateforme) ;
        lPlateforme = new ArrayList<>() ;
        for (int j = 0 ; j < MainActivity.lPlateforme.getPlateformes().size(); j++) {
            lPlateforme.add(MainActivity.lPlateforme.getPlateformes().get(j).getNomEn()) ;
        }

        // The platform defaults to the first entry. This spinner sets no colour, so any entry is
        // accepted, including the first.
        plateforme = MainActivity.lPlateforme.getPlateformes().get(0).getNomEn() ;

        spinPlateformeAdapter = new ArrayAdapter<>(this, R.layout.widget_spinner_bg2_transp, lPlateforme) ;
        spinPlateformeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
        spinPlateforme.setAdapter(spinPlateformeAdapter) ;

        spinPlateforme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                plateforme = adapterView.getItemAtPosition(pos).toString() ;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });


        ccListContainer = (ViewGroup) findViewById(R.id.layoutCarCourtesContainer) ;

        // When the mission already has cores and the screen was not opened from the long-core
        // screen, the site and code of the newest core are copied in and locked. setText fires the
        // watchers, which also update nomSite, codeSite and the proposed core number.
        int numCC = MainActivity.lCarottes.size() - 1 ;
        if ((numCC >= 0) && (!fromCarLong)) {
            edtSiteGeo.setText(MainActivity.lCarottes.get(numCC).getSiteGeo());
            edtCodeSite.setText(MainActivity.lCarottes.get(numCC).getCodeSite());
            MainActivity.disableEditText(edtSiteGeo);
            MainActivity.disableEditText(edtCodeSite);
        }

        // The repository is always replaced with the current unit's code, even when the caller
        // supplied one.
        edtRepository.setText(MainActivity.unitCour.getCode());

    } // end of onCreate


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Android delivers this callback before onResume. Whatever is set here is therefore
        // applied by onResume straight after.
        if (resultCode != RESULT_OK) {
            Log.i(TAG, "onActivityResult, ! RESULT_OK") ;
            return ;
        }
        else {
            int res = data.getIntExtra("BUTTON", -1) ;
            Log.i(TAG, "onActivityResult, res = " + res) ;
            // When the core editor returns with BUTTON 5, a location with an empty key and an
            // empty value is staged. onResume then clears the site and code and unlocks both
            // fields.
            if (res == 5) { // return from EditCarCourteOSMap of actionCarotteCourteActivity
                MainActivity.newSingleLocation = new SimpleCleValeur(AndroidDataType.CLE_VALEUR.toString(), "", "") ;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Applies a staged location, from the list dialog or from the editor's return. The
        // environment and material choices are reset so that they must be picked again for the new
        // place.
        if (MainActivity.newSingleLocation != null) {
            nomSite = MainActivity.newSingleLocation.getCle();
            edtSiteGeo.setText(MainActivity.newSingleLocation.getCle());
            codeSite = MainActivity.newSingleLocation.getVal();
            edtCodeSite.setText(MainActivity.newSingleLocation.getVal());
            typeEnvSousZone = "";
            typeEnvZone = "";
            matType = "";
            spinMatType.setSelection(0) ;
            spinSiteSousType.setSelection(0) ;
            spinSiteType.setSelection(0) ;

            // An empty code means a fresh or typed-in place, so both fields are unlocked for the
            // user to fill.
            if (codeSite.equalsIgnoreCase("")) {
                int colorTexte = ((TextView) findViewById(R.id.txtCarCourteSiteGeo)).getCurrentTextColor();
                MainActivity.enableEditText(edtSiteGeo, colorTexte);
                MainActivity.enableEditText(edtCodeSite, colorTexte);
            }
        }

        // The core number and the list are rebuilt on every resume, so cores saved by other
        // screens show up here.
        edtCoreNum.setText(String.valueOf(calcInitialCoreNumber())) ;
        AddCarCourteToListContainer() ;

        // The staged location is cleared after use so that the next resume does not reset the
        // fields again. The scroll is posted so that it runs after the rebuilt list has been laid
        // out.
        if (MainActivity.newSingleLocation != null) {
            MainActivity.newSingleLocation = null ;
            // scroll to bottom
            final ScrollView scrollview = ((ScrollView)findViewById(R.id.scrollCarCourtes));
            scrollview.post(new Runnable() {
                @Override
                public void run() {
                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

    }

    /**
     * Builds the list of locations already used in the mission, one entry per site name compared
     * without case. The first code seen for a site is the one kept. The dialog reads the entries
     * from the CLE_VALEUR slot of MainActivity.tData.
     */
    public void pickNewLocation() {
        // find currently used location from MainActivity.lCarottes
        List<SimpleCleValeur> llocs = new ArrayList<>() ;

        for (int i = 0 ; i < MainActivity.lCarottes.size() ; i++) {

            String site = MainActivity.lCarottes.get(i).getSiteGeo() ;
            String code = MainActivity.lCarottes.get(i).getCodeSite() ;

            SimpleCleValeur scv = new SimpleCleValeur(AndroidDataType.CLE_VALEUR.toString(), site, code) ;
            boolean nontrouve = true ;
            int k= 0 ;
            // Linear search that stops at the first site name equal without regard to case. Only a
            // site that has not been seen yet is added.
            while ((k<llocs.size()) && nontrouve) {
                nontrouve = !llocs.get(k).getCle().equalsIgnoreCase(site) ;
                k++ ;
            }
            if (nontrouve) {
                llocs.add(scv) ;
            }
        }

        SimpleCleValeur[] tscv = new SimpleCleValeur[llocs.size()] ;
        tscv = llocs.toArray(tscv) ;
        // Publishes the array in the tData slot indexed by the CLE_VALEUR ordinal.
        MainActivity.tData[AndroidDataType.CLE_VALEUR.ordinal()] = tscv ;

        DataListesDialogFragment dialog = new DataListesDialogFragment() ;
        Bundle args = new Bundle() ;
        args.putString("ARG_NOM_PRENOM", null);
        args.putString("ARG_DATA_TYPE", AndroidDataType.CLE_VALEUR.name());
        args.putString("ARG_TITRE", "Locations list");
        args.putStringArray("ARG_A_COCHER", null) ;
        args.putBoolean("ARG_CHOIX_MULTIPLE", false) ;
        args.putString("ARG_CALLING_ACTIVITY", "ActionCarotteCourteActivity") ;
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "pickLocation");
    }

    /**
     * Receives the dialog's result. The first selected entry wins. If nothing is selected, the
     * typed text becomes the key, uppercased, with an empty code.
     */
    public void onFinishRMListActivity(List<AndroidData> selection, AndroidDataType datatype, String textesaisi) {
        SimpleCleValeur scv ;
        Log.i(TAG, "onFinishRMChoixListeDialogueActivity : new location") ;
        // With no selection and no typed text, the user is warned and nothing changes.
        if ((selection.size() == 0) && (textesaisi.equalsIgnoreCase(""))) {
            Toast.makeText(this, "No Location selected !", Toast.LENGTH_LONG).show();
            return;
        } else {
            if (selection.size() > 0) { // location selected from list
                scv = (SimpleCleValeur) selection.get(0);
            } else { // new location from text
                scv = new SimpleCleValeur(AndroidDataType.CLE_VALEUR.toString(), textesaisi.toUpperCase(), "");
            }
            // valeur might be "" if not found in MainActivity.lCarottes

            // pop up decide if change location
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final SimpleCleValeur valeur = scv;
            builder.setMessage("Are you sure you want to change your location ?\n(ie : go to a new place, a new lake, ...)")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Stages the location and recreates the activity. The new instance's
                            // onResume fills the fields from it and then clears it.
                            MainActivity.newSingleLocation = valeur;
                            dialog.cancel();
                            ActionCarotteCourteActivity.this.recreate();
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

    /**
     * Proposes the next core number for the current code and year. Old database cores contribute
     * the number found after the first space, underscore or hyphen in their name. Mission cores
     * that are not aborted contribute their hole number. The result is the largest of these plus
     * one, or 1 when none match.
     */
    private int calcInitialCoreNumber () {
        int numCC = 0 ;
        String annee = new Calendrier().getAnnee2digits() ;
        // search number in database
        if (MainActivity.lOldCarottes != null) {
            for (int i = 0; i < MainActivity.lOldCarottes.size(); i++) {
                // Accepts a name that starts with the code followed directly by the two year
                // digits, or with the code, a dot and the two year digits. The comparison ignores
                // case.
                if ((MainActivity.lOldCarottes.get(i).getNomCarotte().toUpperCase().startsWith(codeSite.toUpperCase() + annee)) ||
                    (MainActivity.lOldCarottes.get(i).getNomCarotte().toUpperCase().startsWith(codeSite.toUpperCase() + "." + annee)))
                {
                    try {
                        // A name made of the code, the year digits, a hyphen and 07 splits into
                        // two pieces and gives 7. A name with no second piece, or a piece that is
                        // not a number, throws, and that name is skipped.
                        int num = Integer.valueOf(MainActivity.lOldCarottes.get(i).getNomCarotte().split(" |_|-")[1].trim());
                        numCC = Math.max(num, numCC);
                    } catch (Exception e) {
                    }

                }
            }
        }
        // search number in mission
        for (int i = 0; i < MainActivity.lCarottes.size(); i++) {
            // Aborted mission cores are ignored. Example: database numbers up to 7 and a mission
            // core with hole number 9 give numCC 9, so the method returns 10.
            if ((!MainActivity.lCarottes.get(i).isAborted()) && (MainActivity.lCarottes.get(i).getCarTrou() > numCC) && (
                    (MainActivity.lCarottes.get(i).getNomCarotte().toUpperCase().startsWith(codeSite.toUpperCase() + annee)) ||
                    (MainActivity.lCarottes.get(i).getNomCarotte().toUpperCase().startsWith(codeSite.toUpperCase() + "." + annee)))) {
                numCC = MainActivity.lCarottes.get(i).getCarTrou();
            }
        }

        return numCC + 1 ;
    }

    /**
     * Replaces the mission entry that has the same database id as the given core, then redraws the
     * whole list.
     */
    public void save2lCarottes(Carotte carotte) {
        int icar=Carotte.getCarotteIndexById(carotte.getBddId());

        MainActivity.lCarottes.set(icar, carotte) ;
        AddCarCourteToListContainer();
    }

    /**
     * Clears the container and inflates one row per mission core. Each row is inserted at index 0,
     * so the newest core appears first.
     */
    private void AddCarCourteToListContainer() {
        ccListContainer.removeAllViews();

        Log.i(TAG, "AddCarCourteToListContainer :MainActivity.lCarottes size = " + MainActivity.lCarottes.size()) ;
        for (int i=0 ; i<MainActivity.lCarottes.size() ; i++) {
            AddCarCourteToListContainer(MainActivity.lCarottes.get(i), i) ;
        }

    }

    private void AddCarCourteToListContainer(final Carotte carotte, int idx) {

        ViewGroup viewItemCC = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.widget_sample_and_cc_list_item, ccListContainer, false);

        // For a core with sections, each one is appended with its cap-to-cap length rounded to
        // whole centimetres. Example: sections A at 50.4 and B at 30.6 show as "A (50 cm)  B (31
        // cm)".
        String snom = carotte.getNomCarotte() ;
        if (carotte.hasSections()) {
            snom = snom + " >> ";
            for (int i = 0; i < carotte.getlSections().size(); i++)
                snom = snom + carotte.getlSections().get(i).getCarSection() + " (" + String.format("%.0f", carotte.getlSections().get(i).getCarLCap2Cap()) + " cm)  ";
        }

        // update dynamically content
        ((TextView) viewItemCC.findViewById(R.id.txtListeSampleCCNom)).setText(snom.trim());
        // A length of zero or less is shown as "-".
        if (carotte.getCarLCap2Cap() > 0) {
            ((TextView) viewItemCC.findViewById(R.id.txtListeSampleCCLong)).setText(String.format("%.0f", carotte.getCarLCap2Cap()) + " cm");
        } else {
            ((TextView) viewItemCC.findViewById(R.id.txtListeSampleCCLong)).setText("-");
        }

        // update weights
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // In landscape the name column takes three quarters of the row's width and the button
            // column one quarter.
            LinearLayout layout1 = (LinearLayout) viewItemCC.findViewById(R.id.layoutListeSampleCC1);
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) layout1.getLayoutParams();
            params1.weight = 0.75f;
            layout1.setLayoutParams(params1);

            LinearLayout layout2 = (LinearLayout) viewItemCC.findViewById(R.id.layoutListeSampleCC2);
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) layout2.getLayoutParams();
            params2.weight = 0.25f;
            layout2.setLayoutParams(params2);
        }

        // hide unwanted text views
        viewItemCC.findViewById(R.id.txtListeSampleCCEnv).setVisibility(View.GONE);
        viewItemCC.findViewById(R.id.txtListeSampleCCMat).setVisibility(View.GONE);

        // manage buttons for modif, cut and goto
        View btnEdit = viewItemCC.findViewById(R.id.btnListeSampleCCEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An aborted core has nothing to edit. Any other core reopens the editor in MODIF
                // mode with its own stored values.
                if (carotte.isAborted()) {
                    Toast.makeText(ActionCarotteCourteActivity.this, "Nothing to edit", Toast.LENGTH_LONG).show() ;
                }
                else {
                    Bundle b = new Bundle();
                    b.putString("ARG_NOM_CC", carotte.getNomCarotte()) ;
                    b.putString("ARG_NOM_SITE", carotte.getSiteGeo()) ;
                    b.putSerializable("ARG_ENV_TYPE", carotte.getTypeEnvironnement()) ;
                    b.putString("ARG_CODE_SITE", carotte.getCodeSite()) ;
                    b.putSerializable("ARG_MAT_CC", carotte.getCarMatiere()) ;
                    // The platform is taken from the spinner's current choice, not from the core
                    // being edited.
                    b.putSerializable("ARG_PF_CC", Plateforme.valueOfEn(plateforme)) ;
                    b.putInt("ARG_NUM_CC", carotte.getCarTrou());
                    b.putString("ARG_REPOSITORY", carotte.getLieuStockage());
                    b.putString("ARG_MODE_ACTION", "MODIF");
                    Intent intent = new Intent(ActionCarotteCourteActivity.this, EditCarCourteOSMapActivity.class);
                    intent.putExtras(b);
                    startActivityForResult(intent, 5);
                }
            }
        });

        View btnCut = viewItemCC.findViewById(R.id.btnListeSampleCCCut) ;
        btnCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cutting needs a positive length on a core that was not aborted. Each of the two
                // failures gets its own message.
                if ((carotte.getCarLCap2Cap() > 0) && (carotte.isAborted() == false)) {
                    Bundle b = new Bundle();
                    b.putString("ARG_TYPE", "Single");
                    b.putString("ARG_NOM_CAR", carotte.getNomCarotte());
                    Intent intent = new Intent(ActionCarotteCourteActivity.this, ActionListeCarottesMissionActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                }
                else {
                    if (carotte.getCarLCap2Cap() <= 0) {
                        Toast.makeText(ActionCarotteCourteActivity.this, "Length is not defined. Cannot cut", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(ActionCarotteCourteActivity.this, "Coring failure. Nothing to cut", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        View btnGoto = viewItemCC.findViewById(R.id.btnListeSampleCCGoto);
        btnGoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map opens only when the core has a geolocation whose contour type is
                // defined.
                if (carotte.getGeoloc() != null && carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {
                    Bundle b = new Bundle();
                    b.putString("ARG_TYPE", "single run");
                    b.putString("ARG_NOM_SITE", carotte.getSiteGeo()) ;
                    b.putString("ARG_CODE_SITE", carotte.getCodeSite()) ;
                    b.putString("ARG_NOM_RC", carotte.getNomCarotte());
                    b.putDouble("ARG_LAT_RC", carotte.getGeoloc().getLatitude());
                    b.putDouble("ARG_LON_RC", carotte.getGeoloc().getLongitude());
                    Intent intent = new Intent(ActionCarotteCourteActivity.this, GotoOSMapActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(ActionCarotteCourteActivity.this,carotte.getNomCarotte() + " : No coordinates found",Toast.LENGTH_LONG).show();
                }
            }
        });

        ccListContainer.addView(viewItemCC,0) ;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart") ;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause") ;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop") ;
    }

}
