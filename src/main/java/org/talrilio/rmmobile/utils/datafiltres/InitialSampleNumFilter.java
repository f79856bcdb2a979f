/*
 * Accepts sample XML files whose num field equals a given initial number and whose site code
 * matches the given one, ignoring case.
 */
package org.talrilio.rmmobile.utils.datafiltres;

import java.io.File;
import java.io.FilenameFilter;

import org.talrilio.rmmobile.data.shared.CHEchantillon;
import org.talrilio.rmmobile.data.shared.RootParams;

public class InitialSampleNumFilter implements FilenameFilter{

    private final String prefix = RootParams.getEchantillonFilePrefix();
    private final String extpoint = ".xml";

    private int initialNum;
    private final String codeSite;

    public InitialSampleNumFilter(int initialNum, String codesite) {
        this.initialNum = initialNum;
        codeSite = codesite;
    }

    @Override
    public boolean accept(File file, String s) {
        if(!s.toLowerCase().endsWith(extpoint)) return false;
        if(!s.startsWith(prefix)) return false;

        String[] champs = s.split(RootParams.getSEP());
        // Requiring every enum field to be present keeps both ordinal reads below in bounds.
        if(champs.length < CHEchantillon.values().length) return false;

        try{

            // The number is compared first; with initialNum 3, a field "03" parses to 3 and
            // matches, while "3a" throws and the name is rejected.
            return initialNum == Integer.parseInt(champs[CHEchantillon.num.ordinal()])
                    && codeSite.equalsIgnoreCase(champs[CHEchantillon.codesite.ordinal()]);

        }
        catch (NumberFormatException e){
            return false;
        }
    }
}
