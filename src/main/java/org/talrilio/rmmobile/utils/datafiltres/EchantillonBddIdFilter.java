/*
 * Selects sample XML files by the database id stored in a fixed field of the file name, parsed and
 * compared against the id given at construction.
 */
package org.talrilio.rmmobile.utils.datafiltres;

import java.io.File;
import java.io.FilenameFilter;

import org.talrilio.rmmobile.data.shared.CHEchantillon;
import org.talrilio.rmmobile.data.shared.RootParams;

public class EchantillonBddIdFilter implements FilenameFilter {

    private long bddId = -1;
    private final String prefix = RootParams.getEchantillonFilePrefix();
    private final String extpoint = ".xml";

    /**
     * Filtre pour sélectionner les fichiers échantillons dont le bddid correspond
     * @param bddid identifiant en base recherché
     */
    public EchantillonBddIdFilter(long bddid) {
        this.bddId = bddid;
    }

    @Override
    public boolean accept(File file, String s) {
        if(!s.toLowerCase().endsWith(extpoint)) return false;
        if(!s.startsWith(prefix)) return false;

        // split reads the separator as a regex; names with fewer fields than the enum has
        // constants are rejected before any index is read.
        String[] champs = s.split(RootParams.getSEP());
        if(champs.length < CHEchantillon.values().length) return false;

        try{
            long idBdd = Long.parseLong(champs[CHEchantillon.bddid.ordinal()]);
            return this.bddId == idBdd;
        }
        catch (NumberFormatException e){
            // An empty or non-numeric id field ends here as a non-match.
            return false;
        }
    }
}
