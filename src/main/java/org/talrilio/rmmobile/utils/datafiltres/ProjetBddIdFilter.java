/*
 * Selects project XML files whose name holds a given database id at the field position set by the
 * project field enum; every other name is rejected.
 */
package org.talrilio.rmmobile.utils.datafiltres;

import java.io.File;
import java.io.FilenameFilter;

import org.talrilio.rmmobile.data.shared.CHProjet;
import org.talrilio.rmmobile.data.shared.RootParams;

public class ProjetBddIdFilter implements FilenameFilter {

    /**
     * The -1 initial value is always replaced by the constructor argument.
     */
    private long bddId = -1;
    private final String prefix = RootParams.getProjetFilePrefix();
    private final String extpoint = ".xml";

    /**
     * Filtre pour sélectionner les fichiers projets dont le bddid correspond
     * @param bddid identifiant en base recherché
     */
    public ProjetBddIdFilter(long bddid) {
        this.bddId = bddid;
    }

    @Override
    public boolean accept(File file, String s) {
        if(!s.toLowerCase().endsWith(extpoint)) return false;
        if(!s.startsWith(prefix)) return false;

        String[] champs = s.split(RootParams.getSEP());
        // Fewer fields than enum constants means there is no id to read, so the name is refused
        // before indexing.
        if(champs.length < CHProjet.values().length) return false;

        try{
            long idBdd = Long.parseLong(champs[CHProjet.bddid.ordinal()]);
            return this.bddId == idBdd;
        }
        catch (NumberFormatException e){
            return false;
        }
    }

}
