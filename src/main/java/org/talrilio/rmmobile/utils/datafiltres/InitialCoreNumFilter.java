/*
 * Accepts core XML files of one site whose runpil, trou and reccore fields all equal a single
 * initial number; the site code is compared ignoring case.
 */
package org.talrilio.rmmobile.utils.datafiltres;

import java.io.File;
import java.io.FilenameFilter;

import org.talrilio.rmmobile.data.shared.CHCarotte;
import org.talrilio.rmmobile.data.shared.RootParams;

public class InitialCoreNumFilter implements FilenameFilter{

    private final String prefix = RootParams.getCarotteFilePrefix();
    private final String extpoint = ".xml";

    private int initialNum;
    private final String codeSite;


    public InitialCoreNumFilter(int initialNum, String codesite) {
        this.initialNum = initialNum;
        codeSite = codesite;
    }

    @Override
    public boolean accept(File file, String s) {
        if(!s.toLowerCase().endsWith(extpoint)) return false;
        if(!s.startsWith(prefix)) return false;

        String[] champs = s.split(RootParams.getSEP());
        if(champs.length < CHCarotte.values().length) return false;

        try{

            // Short-circuit order matters: with initialNum 1 and fields 1, 1, 2, the third
            // comparison fails and the site is never checked; a non-numeric field reached on the
            // way goes to the catch.
            return initialNum == Integer.parseInt(champs[CHCarotte.runpil.ordinal()])
                    && initialNum == Integer.parseInt(champs[CHCarotte.trou.ordinal()])
                    && initialNum == Integer.parseInt(champs[CHCarotte.reccore.ordinal()])
                    && codeSite.equalsIgnoreCase(champs[CHCarotte.codesite.ordinal()]);

        }
        catch (NumberFormatException e){
            return false;
        }
    }
}
