/*
 * Shows an editable list of cuts for the core held in MainActivity.run2Cut, driven by a
 * CutMarineAdapter built over the shared MainActivity.lDecoupesOfRun2Cut list. The undo button and
 * the auto checkbox only forward to that adapter, which also receives the undo button, disabled at
 * start. A global-layout listener on the layout root infers whether the soft keyboard is showing,
 * and each time it closes the whole list is refreshed. Pressing back asks whether to keep the cuts
 * and sets the activity result from the answer.
 */
package org.talrilio.rmmobile.rmission1.decoupecarotte.marine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmv1.R;

public class RecyclerCutActivity extends AppCompatActivity implements OnKeyboardVisibilityListener{
    private static final String TAG = "RecyclerCutActivity";
    private RecyclerView recyclerView;
    private RecyclerView.Adapter cutAdapter;
    private RecyclerView.LayoutManager layoutManager;
    public static final String INTERVAL = "INTERVAL";
    private boolean isKeyboardShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_cut);


        //TITRE CUT MARINE
        TextView txtTitre = findViewById(R.id.txtCMtitre);
        // MainActivity.run2Cut must already be set before this activity starts, or this line
        // throws a NullPointerException.
        txtTitre.setText("Cut " + MainActivity.run2Cut.getNomCarotte() + " (Length " + MainActivity.run2Cut.getCarLCap2Cap() + " cm)");


        Button btnUndo = (Button) findViewById(R.id.btnCMundo);
        btnUndo.setEnabled(false);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CutMarineAdapter) cutAdapter).undo();
            }
        });
        CheckBox ckbAuto =  (CheckBox) findViewById(R.id.ckbCMauto);
        ckbAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CutMarineAdapter) cutAdapter).setModeAuto(isChecked);
            }
        });


        //RECYCLERVIEW
        //clavier masqué à l'ouverture de l'activité
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setKeyboardVisibilityListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.rvCMRecyclerView);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter takes the static list from MainActivity rather than a list owned by this
        // activity.
        cutAdapter = new CutMarineAdapter(MainActivity.lDecoupesOfRun2Cut, this, btnUndo);
        recyclerView.setAdapter(cutAdapter);

    }


    // ----->  cette partie permet la gestion de la detection entre le clavier de l'écran ouvert ou fermé
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        // The first child of the content frame is the root of the inflated layout, so this must
        // run after setContentView.
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean alreadyOpen;
            private final int defaultKeyboardHeightDP = 100;
            // The threshold is 148 dp on API 21 and later, otherwise 100 dp.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect rect = new Rect();
            @Override
            public void onGlobalLayout() {
                // The threshold is converted to pixels on every pass, e.g. 148 dp at density 2.0
                // gives 296 px.
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                // The root height minus the visible frame height is the space the keyboard covers.
                // For example, 1920 − 1100 = 820 px, which is at least 296, so the keyboard counts
                // as shown.
                int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
                boolean isShown = heightDiff >= estimatedKeyboardHeight;
                // Only transitions are reported, since onGlobalLayout fires on every layout
                // change.
                if (isShown == alreadyOpen) {
                    return;
                }
                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onClavierVisibilityChanged(isShown);
            }
        });
    }

    @Override
    public void onClavierVisibilityChanged(boolean visible) {
        if (!visible) {
            // The refresh is posted so that it runs after the current layout pass instead of
            // inside the global-layout callback.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    cutAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**retour a l'activité mere*/
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Warning : Save cuts ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent returnIntent = new Intent();
                        // If the user picks No, the activity finishes without calling setResult,
                        // so the caller receives RESULT_CANCELED.
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
