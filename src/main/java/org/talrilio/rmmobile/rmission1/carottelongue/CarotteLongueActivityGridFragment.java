package org.talrilio.rmmobile.rmission1.carottelongue;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.talrilio.rmmobile.rmv1.R;

/**
 * Pour la gestion de la grille de saisie
 *
 */
public class CarotteLongueActivityGridFragment extends Fragment {

    /**
     * The framework recreates fragments through this constructor, so it stays public and takes no
     * arguments.
     */
    public CarotteLongueActivityGridFragment() {
        // Required empty public constructor
    }

    /**
     * Passing false leaves attaching the view to the container to the fragment manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_carotte_longue_grid, container, false);
    }




}
