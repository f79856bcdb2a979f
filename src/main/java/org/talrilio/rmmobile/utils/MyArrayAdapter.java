package org.talrilio.rmmobile.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * List adapter in the manner of android.widget.ArrayAdapter: each row is inflated from the given
 * layout, whose root must be a CheckedTextView, and shows the item's toString(). Its filter keeps
 * the items whose toString() starts with the typed text, or has a word that does, ignoring case.
 * Unlike ArrayAdapter, the filter is public and tells how many items, and which, were left by the
 * last filter run.
 */
public class MyArrayAdapter<T> extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private final int resource;
    /**
     * Every item given to the constructor, in order.
     */
    private final List<T> lOriginal;
    /**
     * Items shown: all of them until a filter run replaces the list.
     */
    private List<T> lAffiches;
    private ArrayFilter filtre = null;

    public MyArrayAdapter(Context context, int resource, T[] objects) {
        this(context, resource, Arrays.asList(objects));
    }

    public MyArrayAdapter(Context context, int resource, List<T> objects) {
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.lOriginal = objects;
        this.lAffiches = objects;
    }

    @Override
    public int getCount() {
        return lAffiches.size();
    }

    @Override
    public T getItem(int position) {
        return lAffiches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) view = inflater.inflate(resource, parent, false);
        CheckedTextView text = (CheckedTextView) view;
        text.setText(String.valueOf(getItem(position)));
        return view;
    }

    /**
     * Always the same ArrayFilter, so its results can be read back after filter(...).
     */
    @Override
    public Filter getFilter() {
        if (filtre == null) filtre = new ArrayFilter();
        return filtre;
    }

    /**
     * Prefix filter on toString(). An empty text shows every item again. Results are published on
     * the main thread, and only then do getFilterNbResult and getFilterListResult change; before
     * the first run they give 0 and an empty list.
     */
    public class ArrayFilter extends Filter {

        private ArrayList<T> lResultat = new ArrayList<T>();

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            ArrayList<T> valeurs = new ArrayList<T>(lOriginal);

            if (prefix == null || prefix.length() == 0) {
                results.values = valeurs;
                results.count = valeurs.size();
            } else {
                String prefixe = prefix.toString().toLowerCase(Locale.getDefault());
                ArrayList<T> retenus = new ArrayList<T>();
                for (T valeur : valeurs) {
                    String texte = String.valueOf(valeur).toLowerCase(Locale.getDefault());
                    if (texte.startsWith(prefixe)) {
                        retenus.add(valeur);
                    } else {
                        // sinon, un des mots commence par le texte saisi
                        for (String mot : texte.split(" ")) {
                            if (mot.startsWith(prefixe)) {
                                retenus.add(valeur);
                                break;
                            }
                        }
                    }
                }
                results.values = retenus;
                results.count = retenus.size();
            }
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            lResultat = (ArrayList<T>) results.values;
            lAffiches = lResultat;
            if (results.count > 0) notifyDataSetChanged();
            else notifyDataSetInvalidated();
        }

        /**
         * Nombre d'éléments restant après le dernier filtrage
         */
        public int getFilterNbResult() {
            return lResultat.size();
        }

        /**
         * Eléments restant après le dernier filtrage
         */
        public ArrayList<T> getFilterListResult() {
            return lResultat;
        }
    }
}
