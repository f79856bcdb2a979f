/*
 * Inflates the coring schema panel and wires its reset-zoom button to zoomReset on
 * SchemaCarottage's static instance. The call goes through that static field, so a SchemaCarottage
 * must have set instance before the button is pressed. Otherwise the click throws a
 * NullPointerException.
 */
package org.talrilio.rmmobile.rmission1.carottelongue;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.talrilio.rmmobile.rmv1.R;

/**
 * Pour l'affichage du schéma de carottage dans la colonne de droite si la place le permet
 * (avec le grid)
 *
 */
public class CarotteLongueActivitySchemaFragment extends Fragment {

    public CarotteLongueActivitySchemaFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_carotte_longue_schema, container, false);

        Button zoom = (Button) v.findViewById(R.id.btnCLSchemaCarottageResetZoom);

        // The button does not reach the schema view through this fragment's layout. It uses the
        // static field, whichever SchemaCarottage last set it.
        zoom.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                SchemaCarottage.instance.zoomReset();
            }
        });

        return v;
    }

}
