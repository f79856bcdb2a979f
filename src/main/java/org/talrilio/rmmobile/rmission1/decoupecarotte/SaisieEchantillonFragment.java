/*
 * A non-cancelable dialog that attaches a sample to a just-cut core section. It reads the core run
 * and the section from its arguments and keeps the trimmed comment text as it is typed. On OK it
 * builds a CorePiece placed at the section's bottom depth and stores it on the section. Both
 * buttons report their view id to the host activity through OnSaisieEchantillonFragmentListener
 * and then close the dialog. The host must implement that interface, because onAttach captures it
 * and onDetach clears it.
 */
package org.talrilio.rmmobile.rmission1.decoupecarotte;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CorePiece;
import org.talrilio.rmmobile.data.shared.CarSection;
import org.talrilio.rmmobile.rmv1.R;

public class SaisieEchantillonFragment extends DialogFragment {
    private static final String TAG = "SaisieEchFrag";

    /**
     * Argument keys; the values are read with getSerializable and cast to Carotte and CarSection
     * respectively.
     */
    public static final String ARG_CAR = "ARG_CAR";
    public static final String ARG_SEC = "ARG_SEC";

    private CarSection section;
    private Carotte ccCour;

    // commentaire saisi pour l'échantillon
    private String comment = "";


    /**
     * The host activity, set in onAttach and cleared in onDetach; while it is null, button events
     * are only logged.
     */
    private OnSaisieEchantillonFragmentListener mListener;

    public SaisieEchantillonFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 0 keeps the default dialog theme for STYLE_NORMAL.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        // prevent the user from cancelling the dialog
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Keeps the soft keyboard hidden when the dialog opens, even though the layout contains a
        // text field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View view = inflater.inflate(R.layout.fragment_edit_echantillon_dialog, container, false);
        // initialise la position de l'échantillon en CC
        if (getArguments() != null) {
            // Without arguments both fields keep their previous values; the OK handler reads both
            // of them.
            ccCour = (Carotte) getArguments().getSerializable(ARG_CAR);
            section = (CarSection) getArguments().getSerializable(ARG_SEC);
        }

        // récupére les commentaires
        final EditText edtComment = (EditText) view.findViewById(R.id.edtSaisieEchantillonGetComment);
        edtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Stored trimmed after every edit, so OK always uses the latest text; an
                    // untouched field leaves the comment empty.
                    comment = s.toString().trim();
                } catch (NumberFormatException nfe) { }
            }
        });

        // ok !
        Button btnOK = (Button) view.findViewById(R.id.btnSaisieEchantillonOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // calcule la distance de découpe en z
                float pos = section.getBottom();
                // The cut depth is the bottom of the section just cut, wherever it lies in
                // MainActivity.lDecoupesOfRun2Cut. It is offset from the run's sediment top: a top
                // of 120 and a bottom of 35 give 155 as both top and bottom of the piece.
                CorePiece cp = new CorePiece("", comment, ccCour.getPrivate(),
                        ccCour.getCarZTopSedi() + pos,
                        ccCour.getCarZTopSedi() + pos,
                        CorePiece.PROVENANCE.decoupe);

                // affecte l'echantillon à la section
                section.setCorepiece(cp);
                // distribue l'événement
                onButtonPressed(R.id.btnSaisieEchantillonOK);
                // Dismissed only after the section was updated and the listener called, so the
                // host sees the new CorePiece while the dialog is still attached.
                dismiss();
            }
        });

        // cancel !
        Button btnCancel = (Button) view.findViewById(R.id.btnSaisieEchantillonCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // distribue l'événement
                onButtonPressed(R.id.btnSaisieEchantillonCancel);
                // Cancel leaves the section's core piece unchanged.
                dismiss();
            }
        });

        return  view;
    }

    // distribue l'événement
    public void onButtonPressed(int choix) {
        // Passes the clicked button's view id, so the host tells OK from Cancel by comparing it
        // with the R.id values; nothing is sent when no host is attached.
        Log.i(TAG, "onButtonPressed");
        if (mListener != null) {
            mListener.OnSaisieEchantillonFragment(choix);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach, ativity = " + activity.getClass().getCanonicalName());
        try {
            // The cast also checks that the host implements the listener; on failure it is
            // rethrown with the activity's description in the message.
            mListener = (OnSaisieEchantillonFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach !");
        mListener = null;
    }

    /**
     * Implemented by the host activity; choix is the view id of the pressed button.
     */
    public interface OnSaisieEchantillonFragmentListener {
        public void OnSaisieEchantillonFragment(int choix);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop !");
    }
}
