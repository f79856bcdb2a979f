package org.talrilio.rmmobile.utils.datafiltres;

import java.io.File;
import java.io.FilenameFilter;

import org.talrilio.rmmobile.data.shared.CHCarotte;
import org.talrilio.rmmobile.data.shared.CHEchantillon;
import org.talrilio.rmmobile.data.shared.RootParams;

/**
 * Filtre permettant de retourner les fichiers correspondant à l'identifiant de la
 * mission
 */
public class MemeMissionFilter implements FilenameFilter {

    private long missionId;
    private String prefix;
    private final String extpoint = ".xml";


    /**
     * Filtre permettant de retourner les fichiers correspondant à la mission ciblée
     * @param missionId identifiant de la mission ciblée
     * @param filePrefix prefix pour sélectionner le type de fichiers
     */
    public MemeMissionFilter(long missionId, String filePrefix) {
        this.missionId = missionId;
        // filePrefix must be non-null because startsWith throws on null.
        this.prefix = filePrefix;
    }

    @Override
    public boolean accept(File file, String s){
        if(!s.toLowerCase().endsWith(extpoint)) return false;
        if(!s.startsWith(prefix)) return false;

        int numField;
        // The missid position depends on the file type. A prefix that is neither the core nor the
        // sample prefix rejects every file.
        if(prefix.equalsIgnoreCase(RootParams.getCarotteFilePrefix()))
            numField = CHCarotte.missid.ordinal();
        else if(prefix.equalsIgnoreCase(RootParams.getEchantillonFilePrefix()))
            numField = CHEchantillon.missid.ordinal();
        else return false;

        // String.split treats the separator as a regular expression and drops trailing empty
        // fields.
        String[] champs = s.split(RootParams.getSEP());
        // Only the missid index is bounds-checked, so shorter names than the full field list can
        // still match.
        if(champs.length <= (numField)) return false;

        try{
            long tmpmissid = Long.parseLong(champs[numField]);
            return this.missionId == tmpmissid;
        }
        catch (NumberFormatException ex){
            return false;
        }
    }
}
