/*
 * Holds the ordered list of corer models that the ConfigCarottier lookups scan through
 * MainActivity.lConfigCarottier.
 */
package org.talrilio.rmmobile.data;

import java.util.LinkedList;

/**
 * Contient la liste des modèles de carottiers
 */
public class ConfigCarottierListe {
    private LinkedList<ConfigCarottier> configCarottiers;

    public ConfigCarottierListe(){
        configCarottiers = new LinkedList<ConfigCarottier>();
    }

    public ConfigCarottierListe(LinkedList<ConfigCarottier> liste){
        // Keeps the caller's list itself, so both sides see the same changes.
        this.configCarottiers = liste;
    }

    public LinkedList<ConfigCarottier> getConfigCarottiers() {
        // Returns the live list, which ConfigCarottier.valueOf and getCarottierByModeleSpin
        // iterate directly.
        return configCarottiers;
    }
    public void add(ConfigCarottier tp){
        this.configCarottiers.add(tp);
    }

    public ConfigCarottier get(int i){
        return this.configCarottiers.get(i);
    }

    public void setConfigCarottiers(LinkedList<ConfigCarottier> configCarottiers) {
        this.configCarottiers = configCarottiers;
    }
}
