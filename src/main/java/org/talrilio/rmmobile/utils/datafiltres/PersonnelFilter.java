package org.talrilio.rmmobile.utils.datafiltres;

import java.io.File;
import java.io.FilenameFilter;

import org.talrilio.rmmobile.data.shared.CHPersonnel;
import org.talrilio.rmmobile.data.shared.RootParams;

/**
 * Matches personnel files by surname, ignoring case, and by first name, either exactly or by its
 * leading characters.
 */
public class PersonnelFilter implements FilenameFilter {

    private final String prefix = RootParams.getPersonnelFilePrefix();
    private final String extpoint = ".xml";

    private String nom;
    private String prenom;
    private boolean justeNom = false;

    /**
     * Filtre sur les nom/prenom personnel
     * @param nom Exact (à casse près)
     * @param prenom nom complet ou première lettre ou commence par
     * @param justeNom si -true- alors prenom = commence ou première lettre
     */
    public PersonnelFilter(String nom, String prenom, boolean justeNom) {
        this.nom = nom;
        this.prenom = prenom;
        // nom and prenom must be non-null because accept calls methods on both.
        this.justeNom = justeNom;
    }

    @Override
    public boolean accept(File file, String s) {
        if(!s.toLowerCase().endsWith(extpoint)) return false;
        if(!s.startsWith(prefix)) return false;

        String[] champs = s.split(RootParams.getSEP());
        // Names with fewer fields than CHPersonnel constants are rejected, so both ordinals are in
        // range.
        if(champs.length < CHPersonnel.values().length) return false;

        // With justeNom, an empty prenom matches every first name because startsWith("") is always
        // true.
        if(justeNom)
            return nom.equalsIgnoreCase(champs[CHPersonnel.nom.ordinal()])
                    && champs[CHPersonnel.prenom.ordinal()].toLowerCase().startsWith(this.prenom.toLowerCase());
        else
            return nom.equalsIgnoreCase(champs[CHPersonnel.nom.ordinal()])
                    && prenom.equalsIgnoreCase(champs[CHPersonnel.prenom.ordinal()]);
    }
}
