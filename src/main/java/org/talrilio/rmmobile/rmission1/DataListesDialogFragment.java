/*
 * Shows one of the shared lists held in MainActivity.tData, chosen by the data type passed in the
 * arguments, and lets the user check one or several entries and filter them with a search box.
 * onCreateView reads the arguments, fills the list and pre-checks entries, and installs listeners
 * that keep lSelection in step with the checked rows and keep the typed text in textSaisi.
 * Pressing OK or the Back key sets validated and dismisses the dialog. onStop then hands the
 * selection back to the hosting activity, chosen by comparing the ARG_CALLING_ACTIVITY string with
 * known activity class names.
 */
package org.talrilio.rmmobile.rmission1;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.talrilio.rmmobile.data.AndroidData;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Projet;
import org.talrilio.rmmobile.data.shared.AndroidDataType;
import org.talrilio.rmmobile.rmission1.carottecourte.ActionCarotteCourteActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.ActionCarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.echantillon.ActionEchantillonActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.MyArrayAdapter;

/**
 * "Dialogue" de selection d'élément(s) dans une liste (Personne(s), Projet(s),...)
 */
public class DataListesDialogFragment extends DialogFragment {
    private static final String TAG = "DataListesDialFrag";
    /**
     * En cas de reponse positive, récupère la liste des éléments sélectionnés
     */
    public interface RMListActivityDialogListener {
        /**
         * Callback shape for a caller that receives the checked entries together with the data
         * type, the selection mode and the two carotte indexes it passed in.
         */
        void onFinishRMChoixListeDialogueActivity(List<AndroidData> lSelection, AndroidDataType dataType, boolean choixMultiple, int idx, int col);
    }

    public final static String ARG_TITRE = "ARG_TITRE";
    public final static String ARG_CIBLE = "ARG_CIBLE";
    public final static String ARG_DATA_TYPE = "ARG_DATA_TYPE";
    public final static String ARG_CALLING_ACTIVITY = "ARG_CALLING_ACTIVITY";
    public final static String ARG_CHOIX_MULTIPLE = "ARG_CHOIX_MULTIPLE";
    public final static String ARG_A_COCHER = "ARG_A_COCHER";
    public final static String ARG_IDX_CAR = "ARG_IDX_CAR";
    public final static String ARG_COL_CAR = "ARG_COL_CAR";
    public final static String ARG_NOM_PRENOM = "ARG_NOM_PRENOM";

    private ListView listView;
    private MyArrayAdapter<AndroidData> adapter = null;
    /**
     * Holds the checked entries. In single-choice mode the most recently checked entry is kept at
     * index 0.
     */
    private List<AndroidData> lSelection = new ArrayList<AndroidData>();
    private boolean choixMultiple = false;
    private AndroidDataType dataType = AndroidDataType.UNDEF;
    private int idxCar = -1, colCar = -1;
    private String[] aCocher = null;
    private String callingActivity = null;
    /**
     * Trimmed content of the search box, passed to callers so that text matching no list entry can
     * be handled.
     */
    private String textSaisi = "";
    private String cible = "";
    /**
     * Set only by OK or Back. onStop delivers nothing while it is false.
     */
    private boolean validated = false;

    public DataListesDialogFragment() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView !");
        /*
        * Config Dialogue
        */
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Default title, used only when there are no arguments. If arguments exist without
        // ARG_TITRE, getString returns null instead.
        String titre = "CoreBook";

        // chargement du layout et des composants
        View view = inflater.inflate(R.layout.fragment_data_list, container);
        // On recupère les parametres de la requete
        Bundle args = getArguments();
        if (args != null) { // argument pour indiquer dans le titre du dialogue ce qu'on modifie
            // Argument values are read only when arguments are present. Otherwise the field
            // defaults stay: UNDEF type, single choice, no pre-checked entries and a null calling
            // activity.
            titre = args.getString(ARG_TITRE);
            // argument pour savoir quelle zone de texte remplir (depart, arrivee...)
            cible = args.getString(ARG_CIBLE);
            // argument pour van. ou prenom. ou projet, (station) echantillon...
            dataType = AndroidDataType.valueOf(args.getString(ARG_DATA_TYPE));
            // argument pour choix multiple ou simple
            choixMultiple = args.getBoolean(ARG_CHOIX_MULTIPLE);
            // argument pour selectionner un element dans la liste
            aCocher = args.getStringArray(ARG_A_COCHER);
            // argument definissant d'ou vient la requete et istraité au retour
            callingActivity = args.getString(ARG_CALLING_ACTIVITY);
            // arguments pour actvity carotte non NULL
            idxCar = getArguments().getInt(ARG_IDX_CAR);
            colCar = getArguments().getInt(ARG_COL_CAR);
        }
        // mise à jour titre dialogue
        getDialog().setTitle(titre);
        listView = (ListView) view.findViewById(R.id.listeData);

        // tData is indexed by the enum ordinal. If that slot is null, no adapter is created, the
        // list stays empty and the search box filters nothing.
        if (MainActivity.tData[dataType.ordinal()] != null) {
            // initialisation de l'adapter
            adapter = new MyArrayAdapter<AndroidData>(getActivity().getApplicationContext(), R.layout.widget_list_item_checked_1, MainActivity.tData[dataType.ordinal()]);
            listView.setAdapter(adapter);

            if (choixMultiple) listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            if (aCocher != null) {
                // Pre-checks every row whose toString equals one of the aCocher strings, ignoring
                // case; for example "dupont" checks a row shown as "Dupont". The break stops after
                // the first matching string, so a row is added to lSelection at most once.
                int nbelem = listView.getAdapter().getCount();

                for (int i = 0; i < nbelem; i++) {

                    AndroidData v = ((AndroidData) listView.getItemAtPosition(i));
                    for (String svar : aCocher) {
                        if (svar.equalsIgnoreCase(v.toString())) {

                            listView.setItemChecked(i, true);
                            if (choixMultiple)
                                lSelection.add((AndroidData) listView.getItemAtPosition(i));
                            else lSelection.add(0, (AndroidData) listView.getItemAtPosition(i));
                            break;
                        }
                    }
                }
            }
            // Click Listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row's checked state has already been toggled by the time this
                    // runs, so isChecked gives the new state.
                    CheckedTextView check = (CheckedTextView) view;
                    if (choixMultiple) {
                        if (check.isChecked()) lSelection.add((AndroidData) listView.getItemAtPosition(position));
                        else lSelection.remove((AndroidData) listView.getItemAtPosition(position));
                    } else {
                        if (check.isChecked())
                            lSelection.add(0, (AndroidData) listView.getItemAtPosition(position));
                        else {
                            // Unchecking in single-choice mode clears the row and drops the head
                            // of lSelection, which holds the entry checked last.
                            listView.setItemChecked(position, false);
                            lSelection.remove(0);
                        }
                    }
                }
            });
            listView.setTextFilterEnabled(true);
        }
        EditText edtListSearch = (EditText) view.findViewById(R.id.dataListSearch);
        if (choixMultiple) edtListSearch.setHint("Search in list...");
        else edtListSearch.setHint("Search in list or enter new name...");
        // Listener text changed
        edtListSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Filtering runs through the adapter's Filter. The trimmed text is stored so that,
                // for example, "  Jean " is reported as "Jean".
                if (adapter != null) adapter.getFilter().filter(cs);
                textSaisi = cs.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // Bouton OK
        Button btnOK = (Button) view.findViewById(R.id.btnListeDataOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validated = true;
                dismiss();
            }
        });

        // Permet de détecter le bouton back (Android)
        view.setFocusableInTouchMode(true);
        // The root view takes focus so that its key listener receives the Back key.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back counts as confirmation, like OK, so the current checks are delivered in
                    // onStop rather than discarded.
                    if (keyCode == KeyEvent.KEYCODE_BACK) { // si validation par bouton physique Back
                        validated = true;
                        dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach ativity = " + activity.getClass().getCanonicalName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach !");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop !");

        // onStop also runs when the dialog stops without confirmation; in that case nothing is
        // sent back.
        if (!validated) return;  // si OK non validé, on quitte

        // The caller is found by comparing callingActivity, ignoring case, with each activity's
        // simple class name, and getActivity is then cast to that class. callingActivity must
        // therefore be set whenever the dialog can be validated.
        if (callingActivity.equalsIgnoreCase(NewMissionActivity.class.getSimpleName())) {

            NewMissionActivity activity = (NewMissionActivity) getActivity();
            // A multi-choice result is sorted by display text before it is delivered.
            if (choixMultiple) triListeData(lSelection);
            int nbElemFiltres = 0;
            if (adapter != null)
                nbElemFiltres = ((MyArrayAdapter.ArrayFilter) adapter.getFilter()).getFilterNbResult();
            Log.i(TAG, "Dans OnStop : nb elements filtrés : " + nbElemFiltres);

            // evite de ne pas créer un nouvel element quand le texte saisi est seulement contenu dans un element de la liste
            if(nbElemFiltres > 0) {
                // resultat du filtre
                if(dataType == AndroidDataType.PERSONNEL) {
                    ArrayList<Personnel> lres = ((MyArrayAdapter.ArrayFilter) adapter.getFilter()).getFilterListResult();
                    boolean differ = true;
                    for (Personnel p : lres) {
                        // The call comes before "&& differ", so memePersonne runs for every entry.
                        // differ stays true only if none of them matches.
                        differ = !p.memePersonne(textSaisi) && differ;
                    }
                    if (differ) nbElemFiltres = 0;
                } else {
                    ArrayList<Projet> lres = ((MyArrayAdapter.ArrayFilter) adapter.getFilter()).getFilterListResult();
                    boolean differ = true;
                    for (Projet p : lres) {
                        differ = !p.getNomProjet().equalsIgnoreCase(textSaisi) && differ;
                    }
                    if (differ) nbElemFiltres = 0;
                }
            }

            // traitement des résultats
            activity.onFinishRMChoixListeDialogueActivity(lSelection, dataType, textSaisi, cible, choixMultiple, nbElemFiltres, -1);
        } else if (callingActivity.equalsIgnoreCase(MainActivity.class.getSimpleName())) {
            MainActivity activity = (MainActivity) getActivity();
            // idxCar and colCar are returned as received, so the caller can tell which cell the
            // choice belongs to.
            activity.onFinishRMChoixListeDialogueActivity(lSelection, dataType, choixMultiple, idxCar, colCar);
        } else if (callingActivity.equalsIgnoreCase(ActionCarotteCourteActivity.class.getSimpleName())) {
            ActionCarotteCourteActivity activity = (ActionCarotteCourteActivity) getActivity();
            activity.onFinishRMListActivity(lSelection, dataType, textSaisi);
        } else if (callingActivity.equalsIgnoreCase(ActionCarotteLongueActivity.class.getSimpleName())) {
            ActionCarotteLongueActivity activity = (ActionCarotteLongueActivity) getActivity();
            activity.onFinishRMListActivity(lSelection, dataType, textSaisi);
        } else if (callingActivity.equalsIgnoreCase(ActionEchantillonActivity.class.getSimpleName())) {
            ActionEchantillonActivity activity = (ActionEchantillonActivity) getActivity();
            activity.onFinishRMListActivity(lSelection, dataType, textSaisi);
        }

    }

    /**
     * Sorts the list in place by the natural String order of each element's toString. This order
     * is case-sensitive, so "Zoe" sorts before "adam".
     */
    private void triListeData(List<?> atrier) {
        Collections.sort(atrier, new Comparator<Object>() {
            @Override
            public int compare(Object v1, Object v2) {
                return v1.toString().compareTo(v2.toString());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause !");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy !");
    }
}
