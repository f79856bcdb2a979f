/*
 * Selects mission XML files by the database id carried in the file name, rejecting names with the
 * wrong extension, wrong prefix, too few fields or a non-numeric id.
 */
package org.talrilio.rmmobile.utils.datafiltres;

import java.io.File;
import java.io.FilenameFilter;

import org.talrilio.rmmobile.data.shared.CHMission;
import org.talrilio.rmmobile.data.shared.RootParams;

public class MissionBddIdFilter implements FilenameFilter {


    private long bddId = -1;
    private final String prefix = RootParams.getMissionFilePrefix();
    private final String extpoint = ".xml";

    /**
     * Filtre pour sélectionner les fichiers missions dont le bddid correspond
     * @param bddid identifiant en base recherché
     */
    public MissionBddIdFilter(long bddid) {
        this.bddId = bddid;
    }

    @Override
    public boolean accept(File file, String s) {
        if(!s.toLowerCase().endsWith(extpoint)) return false;
        if(!s.startsWith(prefix)) return false;

        String[] champs = s.split(RootParams.getSEP());
        if(champs.length < CHMission.values().length) return false;

        try{
            // Long.parseLong accepts a sign, so "+7" matches id 7, while a value beyond long range
            // throws and is treated as a non-match.
            long idBdd = Long.parseLong(champs[CHMission.bddid.ordinal()]);
            return this.bddId == idBdd;
        }
        catch (NumberFormatException e){
            return false;
        }
    }
}
