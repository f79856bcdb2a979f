/*
 * Lists every core known to MainActivity's static lists, with a search box to filter them, and
 * lets the user check one core. The list is built once in onCreate from old cores, then short
 * cores, then the cores inside each long core. OK opens GotoOSMapActivity with the checked core's
 * site, name and position, or shows a toast when nothing is checked or the core has no
 * coordinates.
 */
package org.talrilio.rmmobile.rmission1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.rmission1.osmap.GotoOSMapActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.MyArrayAdapter;

public class GotoOldCarotteActivity extends AppCompatActivity {

    private static final String TAG = "GotoOldCarotteActivity";
    private ListView listView;
    private MyArrayAdapter<Carotte> adapter = null;
    /**
     * The most recently checked core is kept at index 0, and that is the one OK uses.
     */
    private List<Carotte> lSelection = new ArrayList<Carotte>();
    /**
     * Trimmed search text, updated on each change.
     */
    private String textSaisi = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goto_old_carotte);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView titre = (TextView) findViewById(R.id.txtGotoListeTitle);
        // The header pads each column label to 20 characters, left-aligned, to line up with the
        // list rows.
        titre.setText(String.format("%-20s %-20s %-20s", "Core name", "Repository", "PI"));

        listView = (ListView) findViewById(R.id.lstGotoListeData);

        // liste de toutes les carottes
        List<Carotte> lcars = new ArrayList<>();

        // remplissage avec anciennes carottes
        Carotte c;
        // List order is old cores, then short cores, then each long core's cores flattened in
        // their stored order.
        for (int i = 0; i < MainActivity.lOldCarottes.size(); i++) {
            c = MainActivity.lOldCarottes.get(i);
            lcars.add(c);
        }
        Log.i(TAG, "l1 old cars = " + lcars.size());
        // remplissage des carottes courtes
        for (int i = 0; i < MainActivity.lCarottes.size(); i++) {
            c = MainActivity.lCarottes.get(i);
            lcars.add(c);
        }
        // remplissage des carottes longues
        for (int i = 0; i < MainActivity.lLongCarottes.size(); i++) {
            for(int j = 0; j< MainActivity.lLongCarottes.get(i).getlCarottes().size(); j++) {
                c = MainActivity.lLongCarottes.get(i).getlCarottes().get(j);
                lcars.add(c);
            }
        }
        Log.i(TAG, "l2 old cars = " + lcars.size());

        // The adapter is created only for a non-empty list. Otherwise the list stays empty, the
        // text watcher skips filtering, and OK reports no selection.
        if (lcars.size() > 0) {
            // Adapter
            adapter = new MyArrayAdapter<Carotte>(getApplicationContext(), R.layout.widget_list_item_checked_2, lcars);
            listView.setAdapter(adapter);

            // Click Listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckedTextView check = (CheckedTextView) view;
                    // The row's checked state is already toggled when this runs. Checking pushes
                    // the core to the front, and unchecking clears the row and removes the front
                    // entry.
                    if (check.isChecked()) lSelection.add(0, (Carotte) listView.getItemAtPosition(position));
                    else {
                        listView.setItemChecked(position, false);
                        lSelection.remove(0);
                    }
                }
            });
            listView.setTextFilterEnabled(true);
        }

        EditText edtListSearch = (EditText) findViewById(R.id.edtGotoListSearch);
        edtListSearch.setHint("Search in list...");
        // Listener text changed
        edtListSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                if (adapter != null) adapter.getFilter().filter(cs);
                textSaisi = cs.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // Bouton OK
        Button btnOK = (Button) findViewById(R.id.btnGotoListeDataOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK does nothing except show a toast until at least one core has been checked.
                if(lSelection.size() > 0){
                    // OuvrirCarotte carotte sur la carte
                    Carotte carotte = lSelection.get(0);
                    Log.i(TAG, "carotte selectionnée : " + lSelection.get(0).getNomCarotte());
                    // A core is mapped only when it has a geolocation whose contour type is set;
                    // for example, a core with a null geoloc gets the "No coordinates found" toast
                    // instead.
                    if(carotte.getGeoloc() != null && carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) { // si coordonnees
                        // ouverture du layer RC
                        Bundle b = new Bundle();
                        // The label is "core " followed by the core name. Site, site code, name
                        // and latitude/longitude are passed under the keys the map activity reads.
                        b.putString("ARG_TYPE", "core " + carotte.getNomCarotte());
                        b.putString("ARG_NOM_SITE", carotte.getSiteGeo());
                        b.putString("ARG_CODE_SITE", carotte.getCodeSite());
                        b.putString("ARG_NOM_RC", carotte.getNomCarotte());
                        b.putDouble("ARG_LAT_RC", carotte.getGeoloc().getLatitude());
                        b.putDouble("ARG_LON_RC", carotte.getGeoloc().getLongitude());
                        Intent intent = new Intent(GotoOldCarotteActivity.this, GotoOSMapActivity.class);
                        intent.putExtras(b);
                        // The map opens on top of this activity, which stays in the back stack, so
                        // returning from the map shows the list again.
                        GotoOldCarotteActivity.this.startActivity(intent);
                    } else {
                        Toast.makeText(GotoOldCarotteActivity.this, carotte.getNomCarotte() + " : No coordinates found", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(GotoOldCarotteActivity.this, "No selection found", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
