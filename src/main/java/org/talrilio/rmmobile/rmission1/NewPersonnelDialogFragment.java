/*
 * Dialog that collects a first name, last name and email for a new person, pre-filled from its
 * arguments, and returns them to the host activity. onAttach casts the activity to the listener
 * interface. onCreateView fills the three text fields and adds watchers that copy the trimmed text
 * into the matching fields on every edit. The save button checks the email only for the chef roles
 * in cible. onButtonPressed then capitalises the names and calls the listener before the dialog
 * closes.
 */
package org.talrilio.rmmobile.rmission1;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.talrilio.rmmobile.data.shared.AndroidDataType;
import org.talrilio.rmmobile.rmv1.R;

/**
 * Fragment ("Boite de dialogue") pour les nouvelles personnes.
 */
public class NewPersonnelDialogFragment extends DialogFragment {

    private static final String TAG = "NewPersDialogFragment";

    /**
     * Argument keys read in onCreateView; ARG_DATATYPE must hold the name of an AndroidDataType
     * constant, since it goes through valueOf.
     */
    public static final String ARG_FIRST_NAME  = "ARG_FIRST_NAME";
    public static final String ARG_LAST_NAME  = "ARG_LAST_NAME";
    public static final String ARG_EMAIL  = "ARG_EMAIL";
    public static final String ARG_CIBLE  = "ARG_CIBLE";
    public static final String ARG_DATATYPE  = "ARG_DATATYPE";
    private AndroidDataType datatype;
    /**
     * Defaults kept when the dialog has no arguments; cible "none" matches none of the chef roles,
     * so saving then skips the email check.
     */
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String cible = "none";

    private OnFragmentNewPersonnelDialogInteractionListener mListener;

    public NewPersonnelDialogFragment() {
        // Required empty public constructor
    }


    /**
     * Any activity that shows this dialog must implement this, otherwise onAttach throws; it
     * receives the capitalised names, the trimmed email, cible and the data type.
     */
    public static interface OnFragmentNewPersonnelDialogInteractionListener {
        void onFragmentInteractionNewPersonnelDial(String firstName, String lastName, String email, String cible, AndroidDataType datatype);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
        setCancelable(false); //On désactive le bouton retour et le fait de fermer la fenêtre avec un tap hors fenêtre
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        View fragView =  inflater.inflate(R.layout.fragment_new_personnel_dialog, container, false);

        //On : supprime le focus initial au champ de texte "First Name"
        //Sinon le clavier apparait directement au lancement de la vue et on ne peut pas cliquer en haut et à gauche de la fenetre.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle args = getArguments();

        // Without arguments the fields keep their defaults and datatype stays null.
        if(args != null){
            firstName = args.getString(NewPersonnelDialogFragment.ARG_FIRST_NAME);
            lastName = args.getString(NewPersonnelDialogFragment.ARG_LAST_NAME);
            email = args.getString(NewPersonnelDialogFragment.ARG_EMAIL);
            cible = args.getString(NewPersonnelDialogFragment.ARG_CIBLE);
            datatype = AndroidDataType.valueOf(args.getString(NewPersonnelDialogFragment.ARG_DATATYPE));
        }

        getDialog().setTitle("Create New Person");

        // create entry for new personnel record
        final EditText edtFName = (EditText) fragView.findViewById(R.id.edtNewPersFirstName);
        // The text is set before the watcher is added, so the argument value stays as given until
        // the user edits it.
        edtFName.setText(firstName);
        edtFName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps firstName equal to the trimmed text on every change, so the save handler
                // reads the field rather than the EditText; typing " anne " leaves firstName as
                // "anne".
                firstName = charSequence.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        final EditText edtLName = (EditText) fragView.findViewById(R.id.edtNewPersLastName);
        edtLName.setText(lastName);
        edtLName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                lastName = charSequence.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        final EditText edtMail = (EditText) fragView.findViewById(R.id.edtNewPersEmail);
        edtMail.setText(email);
        edtMail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                email = charSequence.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        //Bouton annuler
        Button btnCancel = (Button) fragView.findViewById(R.id.btnNewPersCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        //Bouton intervertir
        Button btnInvert = (Button) fragView.findViewById(R.id.btnNewPersInvert);
        btnInvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first name is read before edtFName is overwritten. Each setText fires that
                // field's watcher, so after the swap firstName and lastName follow the new text;
                // lastName still holds its old value when the next line uses it.
                String fname = edtFName.getText().toString();
                edtFName.setText(lastName);
                edtLName.setText(fname);
            }
        });



        //Bouton Enregistrer
        Button btnSave = (Button) fragView.findViewById(R.id.btnNewPersSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the chefPi, chefMission and chefCorer roles, in any letter case, need a
                // valid email; other roles are saved with whatever email was typed, even an empty
                // one. An invalid email shows a toast and keeps the dialog open.
                if(cible.equalsIgnoreCase("chefPi") || cible.equalsIgnoreCase("chefMission") || cible.equalsIgnoreCase("chefCorer")){
                    // on vérifie si le courriel est valide

                    if(isValidEmail(email)){
                        // save user
                        onButtonPressed();
                        dismiss();
                    }else{
                        Toast.makeText(getActivity(), "Invalid email", Toast.LENGTH_LONG).show();
                    }

                }else{
                    onButtonPressed();
                    dismiss();
                }

            }
        });

        return fragView;
    }

    /**
     * Vérification de la syntaxe du courriel passé en paramêtre.
     *
     * @return true si email valide, false sinon
     */
    private boolean isValidEmail(CharSequence target){
        // Null or empty text fails at once; otherwise the whole text must match the platform email
        // pattern.
        if (target == null || TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Communique les paramêtres de la boite de dialogue au listener.
     * (il s'agit de l'activité qui a créé ce Fragments.)
     * */
    public void onButtonPressed() {
        if (mListener != null) {
            // les noms et prenoms commencent par une majuscule
            firstName = miseMaj(firstName);
            lastName = miseMaj(lastName);


            mListener.onFragmentInteractionNewPersonnelDial(firstName, lastName, email, cible, datatype);
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is: "jean" becomes "Jean",
     * "mcDonald" becomes "McDonald". Null and empty strings come back unchanged.
     */
    private String miseMaj(String name){
        if(name == null || name.length()<1){
            return name;
        }
        return (name.substring(0,1)).toUpperCase() + name.substring(1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i(TAG, "onAttach, ativity = " + activity.getClass().getCanonicalName());

        try {
            // Rethrowing with the activity's name shows which activity lacks the interface as soon
            // as the dialog is attached.
            mListener = (NewPersonnelDialogFragment.OnFragmentNewPersonnelDialogInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentNewPersonnelDialogInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the reference dropped, a save after detach calls no listener but still closes the
        // dialog.
        mListener = null;
    }

}
