/*
 * A spinner that opens an AlertDialog list in place of its own dropdown, in multi-choice mode or,
 * after setChoixUnique, single-choice mode. setItems stores the item list and marks as selected
 * the items found in a current-choice string. Dialog clicks update the parallel selected array.
 * Closing the dialog rebuilds a summary text, shows it as the spinner's only entry and sends it to
 * the listener.
 */
package org.talrilio.rmmobile.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.List;

import org.talrilio.rmmobile.rmv1.R;

public class MultiSpinner extends AppCompatSpinner implements
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {
    private List<String> items;
    private MultiSpinnerListener listener;
    /**
     * Parallel to items and of the same length, rebuilt by setItems; performClick and both onClick
     * methods index it, so setItems must run first.
     */
    private boolean[] selected;
    private String choixCour;
    private boolean choixUnique = false;
    /**
     * Both stay -1 unless setChoixUnique(int, int) sets them; they are never read here, only
     * passed back to the listener as given.
     */
    private int idxCarLongue = -1;
    private int colCarLongue = -1;
    private int widgetSpinner = R.layout.widget_spinner_bg2_vert_right;

    private static final String TAG = "MultiSpinner";

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context arg0, AttributeSet arg1) {
        super(arg0, arg1);
    }

    public MultiSpinner(Context arg0, AttributeSet arg1, int arg2) {
        super(arg0, arg1, arg2);
    }

    /**
     * Call before setItems: setItems parses the current choice differently in single mode and
     * builds its adapter from widgetSpinner.
     */
    public void setChoixUnique() {
        choixUnique = true;
        widgetSpinner = R.layout.widget_spinner_bg2_vert_right_small;
    }

    public void setChoixUnique(int idx, int col) {
        choixUnique = true;
        idxCarLongue = idx;
        colCarLongue = col;
        widgetSpinner = R.layout.widget_spinner_bg2_vert_right_small;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        Log.i(TAG, "MultiChoice ClickListener ");
        selected[which] = isChecked;
    }

    // Utilisé en mode choix unique
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.i(TAG, "SingleChoice ClickListener ");
        // Clearing every flag before setting one keeps at most one item selected in single mode.
        for (int i = 0; i < selected.length; i++)
            selected[i] = false;
        selected[which] = true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // figure out how many items are selected and build appropriate string
        // for display
        Log.i(TAG, "onCancel, items.size() = " + items.size());
        // The OK button only cancels the dialog, so OK, the back key and a touch outside all end
        // here and commit the selection.
        StringBuffer spinnerBuffer = new StringBuffer();
        // ici on récupère la liste des choix selectionné
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                spinnerBuffer.append(items.get(i));
                // With items A, B, C and A and C selected, multi mode builds "A. C. " and the trim
                // gives "A. C."; single mode gives just the one item.
                if (!choixUnique)
                    spinnerBuffer.append(". ");
            }
        }
        String spinnerText = spinnerBuffer.toString().trim();

        // The adapter is replaced by a one-entry array, so the closed spinner shows only this
        // summary text.
        ArrayAdapter spinnerAdapter = new ArrayAdapter(getContext(), widgetSpinner, new String[]{spinnerText});
        spinnerAdapter.setDropDownViewResource(R.layout.multi_spinner_dropdown_item_bg);
        this.setAdapter(spinnerAdapter);
        // soumission par le listener
        listener.onItemsSelected(this.getId(), getSpinnerText(selected, items), idxCarLongue, colCarLongue);
    }

    @Override
    public boolean performClick() {
        Log.i(TAG, "performClick, items.size() = " + items.size());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (choixUnique) {
            // If nothing is selected, no item is shown checked, and selected is not changed
            // until the user clicks.
            int sel = -1;
            // The first selected index is the dialog's checked item; -1 shows nothing checked.
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    sel = i;
                    break;
                }
            }
            builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), sel, this);
        } else {
            // The selected array supplies the initial check state of each row.
            builder.setMultiChoiceItems(
                    items.toArray(new CharSequence[items.size()]), selected,
                    this);
        }
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setOnCancelListener(this);
        builder.show();
        // Returning true reports the click as handled, so the spinner's own dropdown does not
        // open.
        return true;
    }

    public void setItems(List<String> items, String choix,
                         MultiSpinnerListener listener) {
        setItems(items, choix, listener, false);
    }

    public void setItems(List<String> items, String choix,
                         MultiSpinnerListener listener, boolean init) {
        Log.i(TAG, "setItems");
        this.items = items;
        this.choixCour = choix;
        this.listener = listener;

        // sélection des éléments présents dans le choix courant
        selected = new boolean[items.size()];
        for (int i = 0; i < selected.length; i++) {
            String[] champs = {choixCour};
            // In multi mode the choice is split on '.'; each piece loses one leading space and is
            // compared ignoring case, so "Rouge. Vert." selects items "rouge" and "VERT". In
            // single mode the whole string must match one item.
            if (!choixUnique) champs = choixCour.split("\\.");
            for (int k = 0; k < champs.length; k++) {
                champs[k] = champs[k].replaceFirst("^ ", "");
                if (champs[k].equalsIgnoreCase(items.get(i))) selected[i] = true;
            }
        }
        // The spinner shows the choice string as given, not text rebuilt from the matched items.
        ArrayAdapter spinnerAdapter = new ArrayAdapter(getContext(), widgetSpinner, new String[]{choixCour});
        spinnerAdapter.setDropDownViewResource(R.layout.multi_spinner_dropdown_item_bg);
        this.setAdapter(spinnerAdapter);
        // With init true the spinner is filled without notifying the listener.
        if (!init)
            listener.onItemsSelected(this.getId(), getSpinnerText(selected, items), idxCarLongue, colCarLongue);
    }

    private String getSpinnerText(boolean[] selected, List<String> lchoix) {
        // figure out how many items are selected and build appropriate string
        // for display
        Log.i(TAG, "getSpinnerText");
        StringBuffer spinnerBuffer = new StringBuffer();
        for (int i = 0; i < lchoix.size(); i++) {
            if (selected[i]) {
                // Unlike onCancel's display text, each item is trimmed here, so the listener may
                // get text that differs from what the spinner shows.
                spinnerBuffer.append(lchoix.get(i).trim());
                if (!choixUnique)
                    spinnerBuffer.append(". ");
            }
        }
        return spinnerBuffer.toString().trim();

    }

    public interface MultiSpinnerListener {
        public void onItemsSelected(int spinId, String items, int idxCarLongue, int colCarLongue);
    }

}
