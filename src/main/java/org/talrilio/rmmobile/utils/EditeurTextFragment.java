/*
 * Modal dialog that edits a text tied to one sample index and reports the result to its host
 * activity. The host passes the sample name, the index and the initial text as arguments, and it
 * must implement the listener interface. When OK or Cancel is pressed, the host receives the
 * button id, the index and the current text, and the dialog then dismisses itself.
 */
package org.talrilio.rmmobile.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import org.talrilio.rmmobile.rmv1.R;

public class EditeurTextFragment extends DialogFragment {
    private static final String TAG = "CLTextEditorFragment";

    /**
     * Kept in step with the EditText on every change, so it holds what is on screen when a button
     * is pressed.
     */
    private String textEdit;
    private String prelevement;
    private int idxPrelev;

    // PARAMETRES passés à l'appel de la dialog
    public static final String ARG_NOM_PRELEV = "ARG_NOM_PRELEV";
    public static final String ARG_IDX_PRELEV = "ARG_IDX_PRELEV";
    public static final String ARG_EDIT_TEXT  = "ARG_EDIT_TEXT";

    private OnTextEditorFragmentInteractionListener mListener;

    /**
     * Not cancelable, so Back or a touch outside does not close it; only the two buttons do, and
     * each fires the callback first.
     */
    public EditeurTextFragment() {
        // Required public constructor
        this.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_editor_dialog, container,false);

        // supprime le titre par défaut de la dialog !
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The host must supply these arguments; ARG_EDIT_TEXT must be non-null, because it is
        // compared with "" below.
        if (getArguments() != null) {
            this.prelevement = getArguments().getString(ARG_NOM_PRELEV);
            this.textEdit = getArguments().getString(ARG_EDIT_TEXT);
            this.idxPrelev = getArguments().getInt(ARG_IDX_PRELEV);
        }

        // gestion de la textView
        EditText textview = (EditText) view.findViewById(R.id.txtCLTextEditorText);
        // With an empty initial text the field keeps its layout default.
        if(!textEdit.equals("")) {
            textview.setText(textEdit);
        }
        textview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updates textEdit on each keystroke.
                textEdit = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // listener des boutons
        Button btnOK = (Button) view.findViewById(R.id.btnCLTextEditorOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, while the fragment is still attached and
                // mListener is set.
                onButtonPressed(R.id.btnCLTextEditorOK);
                EditeurTextFragment.this.dismiss();
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btnCLTextEditorCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(R.id.btnCLTextEditorCancel);
                EditeurTextFragment.this.dismiss();
            }
        });

        return  view;
    }

    /**
     * Both buttons send the current text; the host tells them apart by the id passed as choix,
     * which is one of the two button ids.
     */
    public void onButtonPressed(int choix) {
        Log.i(TAG, "onButtonPressed");
        // After onDetach mListener is null, and a press is only logged.
        if (mListener != null) {
            mListener.OnTextEditorFragmentInteraction(choix, this.idxPrelev, this.textEdit);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach, ativity = " + activity.getClass().getCanonicalName());
        try {
            // Fails at attach time if the host does not implement the interface.
            mListener = (OnTextEditorFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTextEditorFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach !");
        // Cleared so the fragment keeps no reference to a detached activity.
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop !");
    }

    /////// INTERFACE POUR CALLBACK //////
    public interface OnTextEditorFragmentInteractionListener {
        // code bouton pressé (R.id.btnCLTextEditorOK ou R.id.btnCLTextEditorCancel),
        // indexPrélèvement,
        // String = texte édité
        void OnTextEditorFragmentInteraction(int idBtn, int idx, String texte);
    }

}
