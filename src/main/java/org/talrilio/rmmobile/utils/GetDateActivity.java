/*
 * A dialog fragment that shows a date picker for one of two Calendrier values, a start and an end,
 * and hands both back to the host activity. The caller's arguments carry a view id naming which
 * value is edited, plus both Calendrier objects. onCreateDialog reads them and opens the picker on
 * that value's date. onAttach requires the activity to implement the listener interface. onDateSet
 * then replaces only the date part of the chosen value and reports the pair.
 */
package org.talrilio.rmmobile.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

import org.talrilio.rmmobile.rmv1.R;

/**
 * Get date dialog fragment
 * Activités contenants obligatoirement: implements OnGetDateFragmentInteractionListener
 */
public class GetDateActivity extends DialogFragment implements DatePickerDialog.OnDateSetListener {


    public static final String ARG_DATE_ID = "txt_date_id";
    public static final String ARG_DATE_DEB = "cal_deb";
    public static final String ARG_DATE_FIN = "cal_fin";
    public Calendrier calDebut = new Calendrier();
    public Calendrier calFin = new Calendrier();
    /**
     * Stays -1 until arguments are read; any id other than R.id.txtDateDebut, -1 included, makes
     * the dialog edit calFin.
     */
    private int txtDateId = -1;
    private OnGetDateFragmentInteractionListener mListener;

    public GetDateActivity() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Lecture des paramètres transmis à la fonction
        Bundle args = getArguments();
        if (args != null) {
            this.txtDateId = args.getInt(ARG_DATE_ID);
            this.calDebut = (Calendrier) args.getSerializable(ARG_DATE_DEB);
            this.calFin = (Calendrier) args.getSerializable(ARG_DATE_FIN);

            // Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so the
            // values pass straight through with no offset.
            if (this.txtDateId == R.id.txtDateDebut) {
                year = this.calDebut.get(Calendar.YEAR);
                month = this.calDebut.get(Calendar.MONTH);
                day = this.calDebut.get(Calendar.DAY_OF_MONTH);
            } else {
                year = this.calFin.get(Calendar.YEAR);
                month = this.calFin.get(Calendar.MONTH);
                day = this.calFin.get(Calendar.DAY_OF_MONTH);
            }
        }
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The activity itself must implement the listener; otherwise attaching fails at once
            // with a ClassCastException rather than later when a date is picked.
            mListener = (OnGetDateFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        if (this.txtDateId == R.id.txtDateDebut) {
            // Hour and minute are carried over from the previous value, so a start value at 14:30
            // keeps 14:30 on the newly picked day.
            this.calDebut = new Calendrier(year, monthOfYear, dayOfMonth, this.calDebut.get(Calendar.HOUR_OF_DAY), this.calDebut.get(Calendar.MINUTE));
        } else {
            this.calFin = new Calendrier(year, monthOfYear, dayOfMonth, this.calFin.get(Calendar.HOUR_OF_DAY), this.calFin.get(Calendar.MINUTE));
        }
        // Envoi des données vers l'activité
        if (this.mListener != null) {
            // Both values are sent, not only the edited one, so the activity gets the whole pair
            // in one call and uses the id to know which changed.
            this.mListener.onGetDateFragmentInteraction(this.txtDateId, this.calDebut, this.calFin);
        }
    }

    public interface OnGetDateFragmentInteractionListener {
            public void onGetDateFragmentInteraction(int idDate, Calendrier caldebut, Calendrier calfin) ;
    }
}
