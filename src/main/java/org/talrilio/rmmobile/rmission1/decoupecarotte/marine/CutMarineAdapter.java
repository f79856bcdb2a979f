/*
 * Shows the sections of one core cut as editable rows (top, cut depth, length, core-piece flag and
 * remark) and writes accepted edits back into the caller's section list. Leaving an edited numeric
 * field parses its text and posts an update. The update checks the value against neighbouring
 * sections and the core's total length. It then saves a snapshot for undo and changes the section.
 * In auto mode, a change of cut depth or length also shifts every later section and keeps the last
 * one ending at the core length. Static touched flags link the touch handler to the focus handler,
 * so a change is applied only after the user has touched that field.
 */
package org.talrilio.rmmobile.rmission1.decoupecarotte.marine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CorePiece;
import org.talrilio.rmmobile.data.shared.CarSection;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.decoupecarotte.CutRunActivity;
import org.talrilio.rmmobile.rmv1.R;

public class CutMarineAdapter extends RecyclerView.Adapter<CutMarineAdapter.ViewHolder> {

    private static final String TAG = "CutAdapter";

    /**
     * Row holder that acts as both focus and touch listener for its fields and sends each focus
     * change to the callbacks together with the row index set at bind time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnTouchListener {

        public TextView txtNomSection;
        public TextView edtTop;
        public EditText edtBot;
        public EditText edtLg;
        public CheckBox ckbHasCP;
        public EditText edtRemCP;
        /**
         * Written by onBindViewHolder on every bind and read when focus changes, so callbacks
         * always get the row this holder currently shows.
         */
        public int position;

        public ViewHolder(View v, IMyViewHolderClicks listener) {
            super(v);
            mListener = listener;
            txtNomSection = (TextView) v.findViewById(R.id.txtCMNomSection);
            edtTop = (TextView) v.findViewById(R.id.edtCMtop);
            edtBot = (EditText) v.findViewById(R.id.edtCMbottom);
            edtLg = (EditText) v.findViewById(R.id.edtCMlg);
            ckbHasCP = (CheckBox) v.findViewById(R.id.ckbCMhasCP);
            edtRemCP = (EditText) v.findViewById(R.id.edtCMremCP);

            edtTop.setOnFocusChangeListener(this);
            edtTop.setOnTouchListener(this);

            edtBot.setOnFocusChangeListener(this);
            edtBot.setOnTouchListener(this);

            edtLg.setOnFocusChangeListener(this);
            edtLg.setOnTouchListener(this);

            // The remark field has no touch listener: majModifRemarque finds a change by comparing
            // text instead of using a touched flag.
            edtRemCP.setOnFocusChangeListener(this);
        }


        // Gesion des clicks sur la ligne.
        public IMyViewHolderClicks mListener;

        /**
         * Sets the static flag for top, bottom or length so that the next focus loss on that field
         * is treated as an edit.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Remember which field was touched by the user, so that focus loss only updates edited fields
            switch (v.getId()){
                case R.id.edtCMbottom:
                    edtBotTouched = true;
                    break;
                case R.id.edtCMlg:
                    edtLgTouched = true;
                    break;
                case R.id.edtCMtop:
                    edtTopTouched = true;
                    break;
            }
            // Returning false leaves the touch unconsumed, so the EditText still takes focus and
            // places the cursor.
            return false;
        }

        /**
         * Fires on both focus gain and focus loss; the callbacks decide what to do from hasFocus.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()){
                case R.id.edtCMtop:
                    mListener.onTop(v, hasFocus, position);
                    break;
                case R.id.edtCMbottom:
                    mListener.onBottom(v, hasFocus, position);
                    break;
                case R.id.edtCMlg:
                    mListener.onLong(v, hasFocus, position);
                    break;
                case R.id.edtCMremCP:
                    mListener.onRem(v, hasFocus, position);
                    break;
            }
        }


        /**
         * Per-field focus callbacks that receive the field view, its new focus state and the row
         * index.
         */
        public interface IMyViewHolderClicks {
            void onTop(View caller, boolean hasFocus, int position);

            void onBottom(View caller, boolean hasFocus, int position);

            void onLong(View caller, boolean hasFocus, int position);

            void onRem(View caller, boolean hasFocus, int position);
        }
    }


    /**
     * Same list object the constructor received, changed in place by edits, deletions and undo, so
     * the caller sees every change.
     */
    private List<CarSection> lcarSectionCour;
    /**
     * Core being cut, read once from MainActivity.run2Cut when the adapter is built; its
     * cap-to-cap length is the upper bound for every bottom and length.
     */
    private Carotte runCour;
    /**
     * These three flags are static, so they are shared by every row and every adapter instance.
     * onTouch sets them and an applied change clears them.
     */
    public static boolean edtTopTouched = false;
    public static boolean edtBotTouched = false;
    public static boolean edtLgTouched = false;
    /**
     * Undo snapshots, oldest first, with at most five kept.
     */
    private List<DoAction> doList;
    private Button btnUndo;
    private RecyclerView recyclerView;

    /**
     * When true, changes to bottom or length are passed on to the following sections through
     * majSuiteVals.
     */
    private boolean modeAuto = false;

    private Context context;

    /**
     * btnUndo is enabled and disabled by this adapter as snapshots are added and consumed.
     */
    public CutMarineAdapter(List<CarSection> lcarSection, Context context, Button btnUndo) {
        super();
        this.lcarSectionCour = lcarSection;
        this.context = context;
        this.runCour = MainActivity.run2Cut;
        this.btnUndo = btnUndo;
        doList = new ArrayList<>();
    }

    /**
     * Snapshot of the whole section list, cloned element by element when it is built, so it must
     * be created before the change it will undo.
     */
    public class DoAction{
        public List<CarSection> lSections;

        public DoAction(){
            super();
            lSections = new ArrayList<>();
            for (int i = 0; i < getItemCount(); i++){
                lSections.add(lcarSectionCour.get(i).cloneCS());
            }
        }
    }

    private void addDoList(DoAction doAction){
        doList.add(doAction);
        // A sixth snapshot pushes out the oldest one, so at most five steps can be undone.
        if (doList.size() > 5) doList.remove(0);
        btnUndo.setEnabled(true);
    }


    /**
     * The RecyclerView must be attached before any edit or undo runs, because every update is
     * posted through the stored reference.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Log.i(TAG, "Init : onAttachedToRecyclerView");
        this.recyclerView = recyclerView;
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    public void setModeAuto(boolean modeAutoAux) {
        this.modeAuto = modeAutoAux;
    }

    public CutMarineAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.widget_row_recycler_cut, parent, false);

        // Each callback acts only when focus is lost and, for the numeric fields, only if the
        // matching touched flag is set.
        ViewHolder vh = new ViewHolder(v, new ViewHolder.IMyViewHolderClicks() {
            @Override
            public void onTop(View caller, boolean hasfocus, int position) {
                if (!hasfocus && CutMarineAdapter.edtTopTouched) {
                    // Text that cannot be parsed arrives downstream as -1, which the range checks
                    // in the update methods turn away.
                    float newval = -1;
                    try {
                        // Commas are replaced by dots so that "12,5" and "12.5" both parse as
                        // 12.5.
                        newval = Float.parseFloat(String.valueOf(((EditText) caller).getText()).trim().replace(",", "."));
                    }catch (NumberFormatException e){}
                    majModifTop(newval, position, false);
                }
            }

            @Override
            public void onBottom(View caller, boolean hasfocus, int position) {
                if (!hasfocus && CutMarineAdapter.edtBotTouched) {
                    float newval = -1;
                    try {
                        newval = Float.parseFloat(String.valueOf(((EditText) caller).getText()).trim().replace(",", "."));
                    }catch (NumberFormatException e){}
                    majModifBottom(newval, position, false);
                }
            }

            @Override
            public void onLong(View caller, boolean hasfocus, int position) {
                if (!hasfocus && CutMarineAdapter.edtLgTouched) {
                    float newval = -1;
                    try {
                        newval = Float.parseFloat(String.valueOf(((EditText) caller).getText()).trim().replace(",", "."));
                    }catch (NumberFormatException e){}
                    majModifLongueur(newval, position, false);
                }
            }

            @Override
            public void onRem(View caller, boolean hasfocus, int position) {
                if (!hasfocus) {
                    majModifRemarque(((EditText) caller).getText(), position);
                }
            }
        });
        return vh;
    }


    /**
     * Rows are rebound both after each accepted or rejected edit and on scrolling. Rebinding
     * resets each field to the model value, which discards rejected input.
     */
    public void onBindViewHolder(ViewHolder holder, int position) {
        int couleur = Color.parseColor((position % 2 == 0) ? "#ddb5d8f4"
                : "#99eee8aa");
        holder.txtNomSection.setBackgroundColor(couleur);
        holder.edtTop.setBackgroundColor(couleur);
        holder.edtBot.setBackgroundColor(couleur);
        holder.edtLg.setBackgroundColor(couleur);
        holder.ckbHasCP.setBackgroundColor(couleur);
        holder.edtRemCP.setBackgroundColor(couleur);

        // The first section's top is fixed, so editing it is disabled here, and majModifTopRun
        // also turns away position 0.
        if (position == 0) holder.edtTop.setEnabled(false);
        else holder.edtTop.setEnabled(true);

        // The last section has no cut below it, so its core-piece controls are hidden.
        if (position == getItemCount() - 1){
            holder.ckbHasCP.setVisibility(View.GONE);
            holder.edtRemCP.setVisibility(View.GONE);
        }else {
            holder.ckbHasCP.setVisibility(View.VISIBLE);
            holder.edtRemCP.setVisibility(View.VISIBLE);
        }

        CarSection elem = this.lcarSectionCour.get(position);
        holder.position = position;
        // The core name is removed as plain text.
        holder.txtNomSection.setText("[" + String.format("%02d", holder.position + 1) + "] " + elem.getNomSection().replace(runCour.getNomCarotte(), ""));
        // Values are shown rounded to whole numbers, so 12.6 is shown as 13.
        holder.edtTop.setText(String.format("%.0f", elem.getTop()));
        holder.edtBot.setText(String.format("%.0f", elem.getBottom()));
        holder.edtLg.setText(String.format("%.0f", elem.getLg()));
        // Plain text entry below API 24, and the parsers accept either ',' or '.'.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            holder.edtTop.setInputType(InputType.TYPE_CLASS_TEXT);
            holder.edtBot.setInputType(InputType.TYPE_CLASS_TEXT);
            holder.edtLg.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // The old listener is removed before setChecked so that a recycled holder does not fire
        // the previous row's listener, with its stale position, while its state is being restored.
        holder.ckbHasCP.setOnCheckedChangeListener(null);
        holder.ckbHasCP.setChecked(elem.hasCP());
        holder.edtRemCP.setText(elem.getRemCP());
        addCheckHasCPListener(holder.ckbHasCP, holder.edtRemCP, position);
    }

    /**
     * Restores the latest snapshot. Clones are copied back into the list passed to the
     * constructor, so later edits never alter the snapshot and the caller sees the restored cuts.
     */
    public void undo(){
        if (doList.size() > 0){
            // The button is disabled first and then enabled again only if older snapshots remain.
            btnUndo.setEnabled(false);
            DoAction doAction = doList.get(doList.size() - 1);
            lcarSectionCour.clear();
            for (int i = 0; i < doAction.lSections.size(); i++){
                lcarSectionCour.add(i, doAction.lSections.get(i).cloneCS());
            }
            doList.remove(doList.size() - 1);
            btnUndo.setEnabled(doList.size() > 0);
            // The full refresh is posted so it runs after the current callback instead of during
            // it.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "RUN UNDO");
                    notifyDataSetChanged();
                    Log.i(TAG, "FIN RUN UNDO");
                }
            });
        }
    }


    /**
     * Posting moves the model change and the notify call out of the focus callback. That callback
     * can run while RecyclerView is laying out or scrolling, when notify calls are not allowed.
     */
    private void majModifTop(final float newtop, final int position, final boolean undo){
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                majModifTopRun(newtop, position, undo);
            }
        });
    }



    /**
     * The new top must lie strictly between the previous section's top and this section's bottom.
     * Only this row changes: the previous section's bottom is left as it was.
     */
    private void majModifTopRun(final float newTop, final int position, final boolean undo){
        Log.i(TAG, "majModifTop top, position = " + position);
        if (position == 0 || position >= getItemCount()) return;

        Log.i(TAG, "majModifTop top = " + newTop + ", position = " + position);
        if (newTop <= lcarSectionCour.get(position - 1).getTop()) {
            Toast.makeText(context, "New top must be greater than previous top", Toast.LENGTH_LONG).show();
            // Rebinding after a rejection puts the stored value back into the field.
            notifyItemChanged(position);
            return;
        }

        if (newTop >= lcarSectionCour.get(position).getBottom()) {
            Toast.makeText(context, "New top must be less than cut", Toast.LENGTH_LONG).show();
            notifyItemChanged(position);
            return;
        }

        // Example: previous top 0, this section top 50, bottom 100, and 60 entered: 60 passes both
        // checks, diff is 10, the top becomes 60 and the length becomes 40.
        final float diff = newTop - lcarSectionCour.get(position).getTop();
        if (diff != 0){
            // The flag is cleared only when a change is applied; an entry equal to the current top
            // leaves it set.
            edtTopTouched = false;
            addDoList(new DoAction());
            Log.i(TAG, "majModifTop diff = " + diff);
            lcarSectionCour.get(position).setZCoupe(newTop);
            lcarSectionCour.get(position).setLg(lcarSectionCour.get(position).getBottom() - newTop);
            notifyItemChanged(position);
        }
    }

    private void majModifBottom(final float newbot, final int position, final boolean undo){
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                majModifBottomRun(newbot, position, undo);
            }
        });
    }

    /**
     * The value is capped at the core's cap-to-cap length and must stay above this section's top.
     */
    private void majModifBottomRun(float newbot, int position, boolean undo){
        Log.i(TAG, "majModifBottomRun, pos = " + position);
        if (position >= getItemCount()) return;
        newbot = Math.min(newbot, runCour.getCarLCap2Cap());
        if (newbot <= lcarSectionCour.get(position).getTop()) {
            Toast.makeText(context, "Cut must be greater than top", Toast.LENGTH_LONG).show();
            notifyItemChanged(position);
            return;
        }

        // The first section may not reach the end of the core, so an entry capped to the full
        // length at position 0 is turned away.
        if (newbot >= runCour.getCarLCap2Cap() && position == 0) {
            Toast.makeText(context, "Operation not permitted", Toast.LENGTH_LONG).show();
            notifyItemChanged(position);
            return;
        }

        Log.i(TAG, "majModifBottom newBot = " + newbot + ", position = " + position);
        // Example: core length 150, section top 0, bottom 50, length 50, and 70 entered: diff is
        // 20, the bottom becomes 70 and the length 70. In auto mode each later section then moves
        // down by 20.
        final float diff = newbot - lcarSectionCour.get(position).getBottom();
        if (diff != 0){
            // An applied cut change clears both the bottom and length flags, because these two
            // fields change together.
            edtBotTouched = false;
            edtLgTouched = false;

            Log.i(TAG, "majLength diff = " + diff);
            addDoList(new DoAction());
            lcarSectionCour.get(position).setBottom(newbot);
            lcarSectionCour.get(position).setLg(lcarSectionCour.get(position).getLg() + diff);
            if (modeAuto) majSuiteVals(position, diff);
            else notifyItemChanged(position);
        }
    }

    private void majModifLongueur(final float newlg, final int position, final boolean undo){
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                majModifLongueurRun(newlg, position, undo);
            }
        });
    }

    /**
     * The length is capped so that top plus length never goes past the core length. A length of
     * zero on any row but the first asks to delete the section.
     */
    private void majModifLongueurRun(float newlg, int position, final boolean undo){
        Log.i(TAG, "majModifLongueurRun, pos = " + position);
        if (position >= getItemCount()) {
            Log.i(TAG, "majModifLongueurRun, pos >= getItemCount()");
            Toast.makeText(context, "Operation not permitted", Toast.LENGTH_LONG).show();
            return;
        }
        newlg = Math.min(newlg, runCour.getCarLCap2Cap() - lcarSectionCour.get(position).getTop());
        // A failed parse yields -1, and min(-1, anything) is at most -1, so such input always
        // stops here.
        if (newlg < 0) {
            Toast.makeText(context, "Length must be positive", Toast.LENGTH_LONG).show();
            notifyItemChanged(position);
            return;
        }

        // At position 0 the length may neither reach the core end nor be zero, which keeps at
        // least one more section after the first.
        if ((lcarSectionCour.get(position).getTop() + newlg >= runCour.getCarLCap2Cap() && position == 0)
                || (newlg == 0 && position == 0)) {
            Toast.makeText(context, "Operation not permitted", Toast.LENGTH_LONG).show();
            notifyItemChanged(position);
            return;
        }

        if (newlg == 0 && position > 0 && position < getItemCount()){
            Log.i(TAG, "majModifLongueurRun, new lg = 0, pos = " + position);
            suppSectionDialiog(position);
            return;
        }

        // Example: core length 150, top 50, bottom 100, length 50, and 80 entered: the cap is 100,
        // so 80 is kept, diff is 30 and the bottom becomes 130.
        float diff = newlg - lcarSectionCour.get(position).getLg();
        if (diff != 0){
            edtLgTouched = false;
            edtBotTouched = false;
            Log.i(TAG, "majModifLongueur diff = " + diff);
            addDoList(new DoAction());
            lcarSectionCour.get(position).setLg(newlg);
            float newBot = Math.min(lcarSectionCour.get(position).getBottom() + diff,
                        runCour.getCarLCap2Cap());
            lcarSectionCour.get(position).setBottom(newBot);
            if (modeAuto) majSuiteVals(position, diff);
            else notifyItemChanged(position);
        }
    }

    /**
     * Asks before a zero-length section is merged away. The current rows are saved for undo only
     * when the user confirms.
     */
    private void suppSectionDialiog(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Warning ! This will delete this section." +
                " Are you sure ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        addDoList(new DoAction());
                        // For a section that is not the last, this section takes over the next
                        // section's bottom. The next section is then removed and the later ones
                        // are renamed to match their new indices.
                        if (position < getItemCount() - 1){
                            lcarSectionCour.get(position).setBottom(lcarSectionCour.get(position + 1).getBottom());
                            lcarSectionCour.get(position).setLg(lcarSectionCour.get(position).getBottom() - lcarSectionCour.get(position).getTop());
                            lcarSectionCour.remove(position + 1);
                            for (int i = position + 1; i < getItemCount(); i++){
                                lcarSectionCour.get(i).setNomSection(runCour.getNomCarotte() + "-" + CutRunActivity.calcSectionName(i));
                            }
                        }else{
                            // For the last section, the previous section takes over its bottom and
                            // the last section is removed.
                            lcarSectionCour.get(position - 1).setBottom(lcarSectionCour.get(position).getBottom());
                            lcarSectionCour.get(position - 1).setLg(lcarSectionCour.get(position - 1).getBottom() - lcarSectionCour.get(position - 1).getTop());
                            lcarSectionCour.remove(position);
                        }
                        notifyDataSetChanged();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling rebinds the row so the zero typed by the user is replaced by
                        // the stored length.
                        notifyItemChanged(position);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Moves every section after position by diff, with bottoms capped at the core length. Sections
     * beyond the first one that reaches the core end are removed. The last section is made to end
     * exactly at the core length.
     */
    private void majSuiteVals(final int position, final float diff){
        Log.i(TAG, "majSuiteVals position = " + position + ", getItemCount() = " + getItemCount());
        // The search for the first section that reaches the core end starts at -1 (none found). If
        // the edited row is already last, there is nothing to shift and it counts as found.
        int lastpos = -1;
        if (position == getItemCount() - 1) lastpos = position;
        // Shifting the top and the bottom by the same amount keeps the length the same. The length
        // is recomputed only when the cap cuts the bottom short.
        for (int i1 = position + 1; i1 < getItemCount() && lastpos < 0; i1++) {
            float newTop = lcarSectionCour.get(i1).getTop() + diff;
            lcarSectionCour.get(i1).setZCoupe(newTop);
            float zBot = Math.min(lcarSectionCour.get(i1).getBottom() + diff, runCour.getCarLCap2Cap());
            lcarSectionCour.get(i1).setBottom(zBot);
            // Example: length 150, sections 0-50, 50-100, 100-150, and the first bottom moved to
            // 110 (diff 60): section 1 becomes 110-150 and is marked, so the loop stops there.
            if (zBot >= runCour.getCarLCap2Cap()) {
                lastpos = i1;
                lcarSectionCour.get(i1).setLg(lcarSectionCour.get(i1).getBottom() - lcarSectionCour.get(i1).getTop());
            }

            Log.i(TAG, "majSuiteVals " + " --- > " + " pos = " + i1 + ", top = " + newTop
                    + ", bottom = " + zBot + ", long = " + (zBot - newTop) + ", lastpos = " + lastpos);
        }

        // Continuing that example, section 2 now lies past the core end and is removed, working
        // from the end of the list down.
        if (lastpos >= 0 && lastpos < getItemCount() - 1) {
            Log.i(TAG, "majSuiteVals lastpos idx: " + lastpos + " / " + (getItemCount() - 1));
            for (int j = getItemCount() - 1; j > lastpos; j--) {
                Log.i(TAG, "majSuiteVals " + "  --- > " + " supp elem N° " + j);
                lcarSectionCour.remove(j);
            }
        } else {
            // This case applies when the edited row was last. Example: its bottom is moved from
            // 150 to 130, so a new section 130-150 with length 20 is added after it.
            if (lastpos == getItemCount() - 1) {
                Log.i(TAG, "majSuiteVal lastpos == getItemCount() - 1");
                float zbot = lcarSectionCour.get(lastpos).getBottom();
                if (zbot < runCour.getCarLCap2Cap()) {
                    CarSection newsec = new CarSection(zbot, runCour.getCarLCap2Cap(),
                            runCour.getCarLCap2Cap() - zbot);
                    newsec.setNomSection(runCour.getNomCarotte() + "-" + CutRunActivity.calcSectionName(lastpos + 1));
                    lcarSectionCour.add(newsec);
                    Log.i(TAG, "majSuiteVal " + "add pos = " + (lastpos + 1) + ", nom = "
                            + newsec.getNomSection() + ", top = " + newsec.getTop() + ", bot = "
                            + newsec.getBottom() + ", lg = " + newsec.getLg());
                }
            } else {
                // No section reached the core end, which happens with a negative diff. The last
                // section is stretched to the core length: with diff -20 on the example above, the
                // last section becomes 80-150, length 70.
                if (lastpos < 0){
                    Log.i(TAG, "majSuiteVal lastpos = - 1");
                    lastpos = getItemCount() - 1;
                    lcarSectionCour.get(lastpos).setBottom(runCour.getCarLCap2Cap());
                    lcarSectionCour.get(lastpos).setLg(runCour.getCarLCap2Cap() - lcarSectionCour.get(lastpos).getTop());
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Remark edits take no undo snapshot. A remark on a row without a core piece creates one.
     */
    private void majModifRemarque(final Editable newval, final int position){
        if (newval == null) {
            Log.i(TAG, "majModifRemCP newval null, position = " + position);
            return;
        }
        String newRem = String.valueOf(newval).trim();
        // A trimmed remark that is the same as the stored one is ignored, so a focus loss without
        // any edit changes nothing.
        if (!newRem.equals(lcarSectionCour.get(position).getRemCP())) {
            Log.i(TAG, "majModifRemCP rem = " + newRem + ", position = " + position);

            CorePiece cp = lcarSectionCour.get(position).getCorepiece();
            if (cp != null) cp.setRemarque(newRem);
            else{
                // The new core piece's two depth values are both set to the section bottom plus
                // the core's getCarZTopSedi value, as done in the checkbox handler.
                float bot = lcarSectionCour.get(position).getBottom();
                cp = new CorePiece(
                        "",
                        newRem,
                        runCour.getPrivate(),
                        runCour.getCarZTopSedi() + bot,
                        runCour.getCarZTopSedi() + bot,
                        CorePiece.PROVENANCE.decoupe
                );
                lcarSectionCour.get(position).setCorepiece(cp);
            }
        }
    }

    /**
     * Ajoute l'event en modif de la CB.
     */
    private void addCheckHasCPListener(final CheckBox ckbHasCP, final EditText edtRem, final int position){
        // Bound to the row index captured at bind time. onBindViewHolder replaces it on every
        // rebind.
        ckbHasCP.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The comparison with the model keeps a state change that already matches the
                // section from replacing or clearing its core piece.
                if (lcarSectionCour.get(position).hasCP() != isChecked) {
                    Log.i(TAG, "majModifHasCP hasCP = " + isChecked + ", position = " + position);
                    if (isChecked) {
                        float bot = lcarSectionCour.get(position).getBottom();
                        CorePiece cp = new CorePiece(
                                "",
                                "",
                                runCour.getPrivate(),
                                runCour.getCarZTopSedi() + bot,
                                runCour.getCarZTopSedi() + bot,
                                CorePiece.PROVENANCE.decoupe
                        );
                        lcarSectionCour.get(position).setCorepiece(cp);
                        // After a core piece is added, focus and the soft keyboard move to the
                        // remark field so the user can type the remark at once.
                        edtRem.requestFocusFromTouch();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(edtRem, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        // Unticking removes the core piece together with any remark it held; this
                        // step is not saved for undo.
                        if (lcarSectionCour.get(position).getCorepiece() != null)
                            lcarSectionCour.get(position).setCorepiece(null);
                    }
                }
            }
        });
    }




    /**
     * Counts the live list, so the count changes when sections are removed, merged, added or
     * restored by undo.
     */
    @Override
    public int getItemCount() {
        return lcarSectionCour.size();
    }



}
