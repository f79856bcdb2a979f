/*
 * Shows the core-sampling menu and forwards presses on its two buttons to the hosting activity as
 * the pressed button's resource id. Each button has its own timestamp, so each accepts at most one
 * click per second without blocking the other. The activity is cast to the listener interface in
 * onAttach, which throws if it does not implement it. The listener is cleared in onDetach, so
 * clicks arriving after detach are dropped. Every constructor call stores the new fragment in the
 * static instance field.
 */
package org.talrilio.rmmobile.rmission1.carottelongue;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.talrilio.rmmobile.rmv1.R;

/**
 * Affiche et gère les boutons du menu de prélèvement carotte longue
 *
 *
 */
public class CarotteLongueActivityMenuFragment extends Fragment {

    // Pour debug
    private static final String TAG = "CarLongMenuFragment";


    /**
     * Button references are kept as fields after inflation. The click logic itself only uses the
     * timestamps and the listener.
     */
    private Button newPilote;
    private Button newRun;
    /**
     * Times in SystemClock.elapsedRealtime milliseconds of the last accepted click. Starting at 0
     * lets the first click through unless the device booted less than a second ago.
     */
    private long mLastClickTimeNewPilote=0;
    private long mLastClickTimeNewRun=0;

    /**
     * Set in onAttach and cleared in onDetach. The click handlers check it for null before
     * calling.
     */
    private OnCLMenuFragmentInteractionListener mListener;

    /**
     * Overwritten by every constructor call, so it refers to the most recently constructed menu
     * fragment, which is not necessarily the one attached. Nothing here resets it to null.
     */
    public static CarotteLongueActivityMenuFragment instance = null;

    public CarotteLongueActivityMenuFragment() {
        instance = this;
        Log.i(TAG, "Constructeur !");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_carotte_longue_menu, container, false);

        // Le bouton de "nouveau pilote"
        newPilote = (Button) v.findViewById(R.id.btnCLNewPilote);
        // A click is ignored when it comes less than 1000 ms after the last accepted one, and the
        // stamp moves only on accepted clicks. Example: accepted at 5000, click at 5600 is ignored
        // (600 < 1000), click at 6100 is accepted and the stamp becomes 6100.
        newPilote.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Pour ne saisir qu'un clic par seconde
                if(SystemClock.elapsedRealtime() - mLastClickTimeNewPilote<1000)
                    return;
                mLastClickTimeNewPilote = SystemClock.elapsedRealtime();
                // The listener is null between onDetach and the next onAttach, so a late click
                // does nothing.
                if(mListener!=null)
                    mListener.OnCLMenuFragmentInteraction(R.id.btnCLNewPilote);
            }
        });

        // Le bouton de "nouveau run"
        newRun = (Button) v.findViewById(R.id.btnCLNewRun);
        // Same debounce as the pilot button, but with its own timestamp, so pressing one button
        // never delays the other.
        newRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pour ne saisir qu'un clic par seconde
                if(SystemClock.elapsedRealtime() - mLastClickTimeNewRun<1000)
                    return;
                mLastClickTimeNewRun = SystemClock.elapsedRealtime();
                if(mListener!=null)
                    mListener.OnCLMenuFragmentInteraction(R.id.btnCLNewRun);
            }
        });

        return v;
    }




    /**
     * Implemented by the hosting activity. The choix argument is the resource id of the pressed
     * button, either btnCLNewPilote or btnCLNewRun.
     */
    public interface OnCLMenuFragmentInteractionListener {
        void OnCLMenuFragmentInteraction(int choix);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i(TAG, "onAttach, ativity = "+activity.getClass().getCanonicalName());

        // The cast fails when the activity does not implement the interface. The exception is
        // rethrown with the activity's description so the failure points at the host.
        try {
            mListener = (OnCLMenuFragmentInteractionListener) activity;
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


}
