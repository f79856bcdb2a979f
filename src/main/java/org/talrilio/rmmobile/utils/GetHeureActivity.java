/*
 * A dialog fragment that shows a 24-hour time picker for one of two Calendrier values, a start and
 * an end, and reports both to the host activity. The caller's arguments carry a view id naming
 * which value is edited, plus both Calendrier objects. onCreateDialog opens the picker on that
 * value's hour and minute. onTimeSet rebuilds that value with the new time and passes both values
 * to the listener, which onAttach requires the activity to implement.
 */
package org.talrilio.rmmobile.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

import org.talrilio.rmmobile.rmv1.R;

public class GetHeureActivity extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    public static final String ARG_HEURE_ID = "txt_heure_id";
    /**
     * These key strings equal the ones in GetDateActivity, so one Bundle holding both Calendrier
     * values can feed either dialog.
     */
    public static final String ARG_HEURE_DEB = "cal_deb";
    public static final String ARG_HEURE_FIN = "cal_fin";

    public Calendrier calDebut = new Calendrier();
    public Calendrier calFin = new Calendrier();
    /**
     * Stays -1 until arguments are read; any id other than R.id.txtHeureDebut, -1 included, makes
     * the dialog edit calFin.
     */
    private int txtHeureId = -1;
    private OnGetHeureFragmentInteractionListener mListener;

    public GetHeureActivity() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Lecture des paramètres transmis à la fonction
        Bundle args = getArguments();
        if (args != null) {
            this.txtHeureId = args.getInt(ARG_HEURE_ID);
            this.calDebut = (Calendrier) args.getSerializable(ARG_HEURE_DEB);
            this.calFin = (Calendrier) args.getSerializable(ARG_HEURE_FIN);

            if (this.txtHeureId == R.id.txtHeureDebut) {
                hour = this.calDebut.get(Calendar.HOUR_OF_DAY);
                minute = this.calDebut.get(Calendar.MINUTE);
            } else {
                hour= this.calFin.get(Calendar.HOUR_OF_DAY);
                minute = this.calFin.get(Calendar.MINUTE);
            }
        }
        // Create a new instance of TimePickerDialog (24h format) and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnGetHeureFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (this.txtHeureId == R.id.txtHeureDebut) {
            // Year, month and day are kept from the previous value, and only the hour and minute
            // change; picking 9:05 gives the same day at 09:05.
            this.calDebut = new Calendrier(this.calDebut.get(Calendar.YEAR), this.calDebut.get(Calendar.MONTH),
                    this.calDebut.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
        } else {
            this.calFin = new Calendrier(this.calFin.get(Calendar.YEAR), this.calFin.get(Calendar.MONTH),
                    this.calFin.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
        }
        // Envoi des données vers l'activité
        if (this.mListener != null) {
            // Both values go to the activity, with the id telling which one was changed.
            this.mListener.onGetHeureFragmentInteraction(this.txtHeureId, this.calDebut, this.calFin);
        }
    }

    public interface OnGetHeureFragmentInteractionListener {
        public void onGetHeureFragmentInteraction(int idDate, Calendrier caldebut, Calendrier calfin);
    }
}
