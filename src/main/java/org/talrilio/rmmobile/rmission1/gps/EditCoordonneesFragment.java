/*
 * Dialog for editing the GPS coordinates of one core. It reads the core index, column, name,
 * latitude, longitude, altitude, accuracy and last acquisition date from its arguments, shows them
 * in four text fields, and keeps its double fields in step with the text as it changes. The
 * re-acquire button writes the current fix from MainActivity.getGeolocGPS into those fields, and
 * their watchers then update the doubles. OK and Cancel both report through onButtonPressed to the
 * host activity, which onAttach stores as the listener, and then dismiss the dialog. The host must
 * implement OnEditCoordsFragmentInteractionListener.
 */
package org.talrilio.rmmobile.rmission1.gps;

import android.app.Activity;
import org.talrilio.rmmobile.data.shared.RootParams;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;

public class EditCoordonneesFragment extends DialogFragment {

    public static final String ARG_IDX_CAR = "ARG_IDX_CAR";
    public static final String ARG_COL_CAR = "ARG_COL_CAR";
    public static final String ARG_NOM_CAR = "ARG_CAROTTE";
    public static final String ARG_LAT = "ARG_LAT";
    public static final String ARG_LON = "ARG_LON";
    public static final String ARG_ALT = "ARG_ALT";
    public static final String ARG_ACC = "ARG_ACC";
    public static final String ARG_CAL = "ARG_CAL";
    private static final String TAG = "EditCoordsFragment";
    /**
     * Stays -1, like colCar, when the dialog is shown without arguments. It is passed back
     * unchanged so the host can tell which core was edited.
     */
    private int idxCar = -1;
    private int colCar = -1;
    private String nomCar;
    private TextView txtLastAcq;
    private EditText txtLat;
    private EditText txtLon;
    private EditText txtAlt;
    private EditText txtAcc;
    private double lat;
    private double lon;
    private double alt;
    private double acc;
    /**
     * Holds the date of a fresh acquisition made in this dialog. It is null when none was made,
     * and onButtonPressed then replaces it with a new Calendrier.
     */
    private Calendrier caldate = null;

    private OnEditCoordsFragmentInteractionListener mListener;

    public EditCoordonneesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The keyboard stays hidden until the user taps a field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View view = inflater.inflate(R.layout.fragment_edit_coords_dialog, container, false);
        // Without arguments the coordinates stay at 0.0 and the dialog gets no title.
        if (getArguments() != null) {
            idxCar = getArguments().getInt(ARG_IDX_CAR);
            colCar = getArguments().getInt(ARG_COL_CAR);
            nomCar = getArguments().getString(ARG_NOM_CAR);
            lat = getArguments().getDouble(ARG_LAT);
            lon = getArguments().getDouble(ARG_LON);
            alt = getArguments().getDouble(ARG_ALT);
            acc = getArguments().getDouble(ARG_ACC);
            caldate = (Calendrier) getArguments().getSerializable(ARG_CAL);

            getDialog().setTitle("GPS coordinates of " + nomCar);
        }
        //TEXT LAST ACQUISITION
        txtLastAcq = (TextView) view.findViewById(R.id.txtCLEditCoordsLastAcq);
        String sdate = (caldate == null) ? "Last Acquisition : none" : "Last Acquisition : " + caldate.toString("yyyy/MM/dd HH:mm:ss");
        txtLastAcq.setText(sdate);
        // The argument date is only displayed and then cleared, so it is not sent back unless the
        // user acquires again.
        caldate = null;

        //LATITUDE
        txtLat = (EditText) view.findViewById(R.id.txtCLEditCoordsLat);
        // String.format uses the default locale and may write a comma decimal separator. The
        // watchers turn it back into a dot, e.g. "45,12345678" becomes "45.12345678". This setText
        // call already fires onTextChanged, so lat is set from the rounded text.
        txtLat.setText(String.format("%.8f", lat));
        txtLat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // When a field is cleared, its last valid value is kept.
                if (charSequence.length() > 0) {
                    String num = charSequence.toString().replace(",", ".");
                    double f = parseCoord(num);
                    // A value is kept only if it is greater than RootParams.VAL_NUL. Text that
                    // cannot be parsed gives negative infinity, which is never greater, so the
                    // previous value stays.
                    if (f > RootParams.VAL_NUL) {
                        lat = f;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        //LON
        txtLon = (EditText) view.findViewById(R.id.txtCLEditCoordsLon);
        txtLon.setText(String.format("%.8f", lon));
        txtLon.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    String num = charSequence.toString().replace(",", ".");
                    double f = parseCoord(num);
                    if (f > RootParams.VAL_NUL) {
                        lon = f;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //ALT
        txtAlt = (EditText) view.findViewById(R.id.txtCLEditCoordsAlt);
        txtAlt.setText(String.format("%.2f", alt));
        txtAlt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    String num = charSequence.toString().replace(",", ".");
                    // Altitude and accuracy go through a float parser, so they are stored at float
                    // precision, unlike latitude and longitude.
                    float f = CarotteLongueActivity.parseFloat(num);
                    if (f > RootParams.VAL_NUL) {
                        alt = f;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //ACC
        txtAcc = (EditText) view.findViewById(R.id.txtCLEditCoordsAcc);
        txtAcc.setText(String.format("%.1f", acc));
        txtAcc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    String num = charSequence.toString().replace(",", ".");
                    float f = CarotteLongueActivity.parseFloat(num);
                    if (f > RootParams.VAL_NUL) {
                        acc = f;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //BOUTON RE-ACQUISITION
        Button btnReAcq = (Button) view.findViewById(R.id.btnCLEditCoordsNewAcq);
        btnReAcq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null result means there is no fix source, and only a toast is shown.
                GeoLoc pgps = MainActivity.getGeolocGPS();
                if (pgps != null) {
                    String msg = "At " + pgps.getDateAcq().toString("HH:mm:ss (yyyy/MM/dd)") + ", Lat : " + pgps.getLatitude() + ", Lon : " + pgps.getLongitude();
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    try {
                        caldate = pgps.getDateAcq();
                        txtLastAcq.setText("Last Acquisition : " + pgps.getDateAcq().toString("yyyy/MM/dd HH:mm:ss"));
                        // Each setText fires its field's watcher, which is how lat, lon, alt and
                        // acc get the new fix.
                        txtLat.setText("" + pgps.getLatitude());
                        txtLon.setText("" + pgps.getLongitude());
                        txtAlt.setText("" + pgps.getAltitude());
                        txtAcc.setText("" + pgps.getAccuracy());
                    } catch (Exception e) {
                        // If a call fails partway, the fields already set keep their new values.
                        Log.i(TAG, "exception dans la declaration de Button btnReAcq...");
                    }
                } else {
                    Toast.makeText(getActivity(), "GPS not connected", Toast.LENGTH_LONG).show();
                }
            }
        });
        //BOUTON ACQUISITION DERNIERE CAROTTE
        Button btnGetOld = (Button) view.findViewById(R.id.btnCLEditCoordsFromOld);
        // The button is hidden and its handler does nothing.
        btnGetOld.setVisibility(View.GONE);
        btnGetOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        //BOUTON OK
        Button btnOK = (Button) view.findViewById(R.id.btnCLEditCoordsOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is notified before dismiss, while mListener is still attached.
                onButtonPressed(R.id.btnCLEditCoordsOK);
                dismiss();
            }
        });

        //BOUTON ANNULER
        Button btnCancel = (Button) view.findViewById(R.id.btnCLEditCoordsCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(R.id.btnCLEditCoordsCancel);
                dismiss();
            }
        });


        return view;
    }

    // Parses a coordinate as double; text that is not a number gives negative infinity.
    private static double parseCoord(String num) {
        try {
            // Surrounding spaces are trimmed first. A "NaN" input parses, but it fails the
            // greater-than test in the watchers and is dropped.
            return Double.parseDouble(num.trim());
        } catch (NumberFormatException e) {
            return Double.NEGATIVE_INFINITY;
        }
    }

    //ouvre fenetre avertisement GPS désactivé
    private void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Without setCancelable(false), back or an outside tap could close the dialog. Yes opens
        // the system location settings, and No only closes it.
        builder.setMessage("GPS unavailable, do you want to activate it ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    // Method that is called when a button is pressed
    public void onButtonPressed(int choix) {
        Log.i(TAG, "onButtonPressed");
        // After onDetach, mListener is null and the press is silently ignored.
        if (mListener != null) {
            if (caldate == null)
                caldate = new Calendrier();

            // Only latitude, longitude and altitude are compared, exactly, with the argument
            // values. An accuracy-only edit is therefore reported as Cancel. The comparison uses
            // the values after the initial text round-trip, so an argument latitude like
            // 45.123456789, shown as 45.12345679, already counts as changed.
            if (getArguments() != null && lat == getArguments().getDouble(ARG_LAT)
                    && lon == getArguments().getDouble(ARG_LON)
                    && alt == getArguments().getDouble(ARG_ALT)) {

                Log.i(TAG, "Sortie de EditCoordsFranment, pas de modif de coordonnées");
                // When nothing changed, OK is reported with the Cancel id, so the host treats it
                // like a cancel.
                mListener.OnEditCoordsFragmentInteraction(R.id.btnCLEditCoordsCancel, idxCar, colCar, lat, lon, alt, acc, caldate);
            } else {
                mListener.OnEditCoordsFragmentInteraction(choix, idxCar, colCar, lat, lon, alt, acc, caldate);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach, ativity = " + activity.getClass().getCanonicalName());
        try {
            // The host activity itself is the listener, and a host that does not implement the
            // interface fails at attach time.
            mListener = (OnEditCoordsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach !");
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop !");
    }


    public interface OnEditCoordsFragmentInteractionListener {
        /**
         * choix is the id of the pressed button, either btnCLEditCoordsOK or
         * btnCLEditCoordsCancel.
         */
        void OnEditCoordsFragmentInteraction(int choix, int idxCar, int colCar, double lat, double lon, double alt, double acc, Calendrier caldate);
    }

}
