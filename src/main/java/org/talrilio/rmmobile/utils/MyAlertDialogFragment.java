/*
 * A yes/no question dialog, with an optional third neutral button, whose message, button labels,
 * title and a return code all come from the fragment's arguments. Whichever button is pressed
 * calls the matching method of the host activity's listener with that code, then closes the
 * dialog. The dialog cannot be dismissed any other way. The activity must implement the listener
 * interface, or attaching fails.
 */
package org.talrilio.rmmobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import org.talrilio.rmmobile.rmv1.R;

public class MyAlertDialogFragment extends DialogFragment {

    // ET LE CODe DE RETOUR
    public static final String ARG_CODE = "ARG_CODE";
    public static final String ARG_MSG = "ARG_MSG";
    public static final String ARG_MSG_YES = "ARG_MSG_YES";
    public static final String ARG_MSG_NO = "ARG_MSG_NO";
    public static final String ARG_MSG_NEUTRE = "ARG_MSG_NEUTRE";
    public static final String ARG_TITRE = "ARG_TITRE";

    private static final String TAG = "MyAlertDialogFragment";
    /**
     * Echoed unchanged into onYes, onNo or onNeutral so a host showing several questions can tell
     * which one was answered; 0 when there are no arguments.
     */
    private int codeRetour = 0;
    /**
     * Labels start empty; with arguments each one is replaced by the Bundle value, and an empty
     * neutral label or title leaves that part out.
     */
    private String msg = "";
    private String msgYes = "";
    private String msgNeutre = "";
    private String msgNo = "";
    private String titre = "";
    private onYesNoNeutralListener mListener;

    public MyAlertDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (onYesNoNeutralListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onYesNoNeutralListener");
        }
        // Set here as well as on the builder, so neither the back key nor a touch outside closes
        // the dialog; only a button does.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.msg = getArguments().getString(ARG_MSG);
            this.msgYes = getArguments().getString(ARG_MSG_YES);
            this.msgNo = getArguments().getString(ARG_MSG_NO);
            this.msgNeutre = getArguments().getString(ARG_MSG_NEUTRE);
            this.titre = getArguments().getString(ARG_TITRE);
            this.codeRetour = getArguments().getInt(ARG_CODE);

        }

        ViewGroup view = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.widget_invalid_unit, null);

        AlertDialog.Builder alertdial = new AlertDialog.Builder(getActivity());
        alertdial.setCancelable(false)
                .setMessage(this.msg)
                .setPositiveButton(this.msgYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener is told before the dialog closes, so the activity receives
                        // the code while the fragment is still attached.
                        mListener.onYes(codeRetour);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(this.msgNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onNo(codeRetour);
                        dialog.cancel();
                    }
                });
        // The neutral button is added only when its label is non-empty, so a dialog with
        // ARG_MSG_NEUTRE "Plus tard" has three buttons and one without has two.
        if (!this.msgNeutre.equalsIgnoreCase("")) {
            alertdial.setNeutralButton(this.msgNeutre, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onNeutral(codeRetour);
                    dialog.cancel();
                }
            });
        }

        // Only a non-empty title uses the inflated widget_invalid_unit layout: its
        // txtInvalidUnitMsg text is set to the title and the view becomes a custom title;
        // otherwise the dialog has no title.
        if (!this.titre.equalsIgnoreCase("")) {
            // trouve le TextView du titre personnalisé
            TextView txtv = (TextView) view.findViewById(R.id.txtInvalidUnitMsg);
            txtv.setText(this.titre);

            alertdial.setCustomTitle(view);
        }

        // Create the AlertDialog object and return it
        return alertdial.create();
    }

    public interface onYesNoNeutralListener {
        public void onYes(int codeRetour);

        public void onNo(int codeRetour);

        public void onNeutral(int codeRetour);
    }

}
