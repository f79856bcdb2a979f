/*
 * A checklist entry with a section, a parameter name, a checked flag and a remark, plus a builder
 * for the screen that edits a list of such entries. creePagesListeParamChecked inflates one row
 * per parameter name into a container. It makes sure the shared list holds an entry for each
 * (section, name) pair and restores the values of any existing entry. The row's checkbox and
 * remark field then write back into that entry, found again by section and name on every change.
 */
package org.talrilio.rmmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import org.talrilio.rmmobile.rmv1.R;

public class ParamChecked implements Serializable {
    String section = "section";
    String nomParam = "param";
    boolean checked = false;
    /**
     * New entries keep this default remark until the user types in the field.
     */
    String remarque = "Remarques...";

    public ParamChecked() {

    }

    public ParamChecked(String section, String nomParam) {
        this.section = section;
        this.nomParam = nomParam;
    }

    /**
     * Linear search ignoring case on both section and name; the first match wins when several
     * exist, and null is returned when none does.
     */
    public static ParamChecked getParamCheckedBySectionNomParam(List<ParamChecked> lparam, String section, String nomParam) {
        for (ParamChecked p : lparam) {
            if (p.getSection().equalsIgnoreCase(section) && p.getNomParam().equalsIgnoreCase(nomParam)) {
                return p;
            }
        } // si non trouvé null
        return null;
    }

    public void majParam(boolean checked) {
        this.checked = checked;
    }

    public void majParam(String remarque) {
        this.remarque = remarque;
    }

    /**
     * ipos is the index in linearView where the first row is inserted; the returned value is the
     * index after the last row, so consecutive calls can stack sections.
     */
    public static int creePagesListeParamChecked(Activity activity, final List<ParamChecked> lparamchecked, String[] listeParams, ViewGroup rootView, ViewGroup linearView, int ipos, final String section) {
        Log.i(":Act ParamChecked", "creePagesListeParamChecked");
        boolean affichetitre = true;
        for (final String param : listeParams) {
            // Chargement de l'interface depuis le fichier XML
            LayoutInflater systemService = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LayoutInflater inflater = LayoutInflater.from(activity);

            ViewGroup newView = (ViewGroup) inflater.inflate(R.layout.widget_param_checked, rootView, false);

            // Only the first row shows the section name as a title; the rest hide it with GONE so
            // it appears once per section.
            if (affichetitre) {
                TextView txtTitre = (TextView) newView.findViewById(R.id.txtTitreCheckboxItemWidget);
                txtTitre.setText(section);
                affichetitre = false;
            } else {
                newView.findViewById(R.id.txtTitreCheckboxItemWidget).setVisibility(View.GONE);
            }

            final CheckBox ckb = (CheckBox) newView.findViewById(R.id.chckboxItemwidget);
            ckb.setText(param);
            // on fait une instance du ParamChcked correspondant et on met a jour le booléen
            ckb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParamChecked pc = getParamCheckedBySectionNomParam(lparamchecked, section, param);
                    pc.majParam(ckb.isChecked());
                }
            });
            final TextView txt = (TextView) newView.findViewById(R.id.txtRemarques);
            txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every edit, so the entry always holds the field's current text.
                    ParamChecked pc = getParamCheckedBySectionNomParam(lparamchecked, section, param);
                    pc.majParam(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // on recherche l'instance correspondante déjà créée et on copie les valeurs
            // si existe null si pas déjà affiché
            ParamChecked pc = getParamCheckedBySectionNomParam(lparamchecked, section, param);
            // setText fires the watcher registered above, which looks up this same entry and
            // writes back the value it already holds.
            if (pc != null) {
                ckb.setChecked(pc.isChecked());
                // on met à jour le compteur avec les valeurs déjà présentes
                txt.setText(pc.getRemarque());

            } else {
                // on le créé
                pc = new ParamChecked(section, param);
                lparamchecked.add(pc);
            }
            // With ipos 2 and three parameter names, rows go to indexes 2, 3 and 4 and the method
            // returns 5.
            linearView.addView(newView, ipos++);
            newView = null;
        }
        return ipos;
    }


    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getNomParam() {
        return nomParam;
    }

    public void setNomParam(String nomParam) {
        this.nomParam = nomParam;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getRemarque() {
        return remarque;
    }

    public void setRemarque(String remarque) {
        this.remarque = remarque;
    }
}
