package org.talrilio.rmmobile.utils.datafiltres;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts every file whose name ends with "." followed by the suffix given to the constructor,
 * ignoring case (e.g. "xml" accepts "a.xml" and "b.XML").
 */
public class SuffixFilter implements FilenameFilter {

    private final String extpoint;

    /**
     * Filtre pour sélectionner les fichiers d'une extension donnée
     * @param suffix extension recherchée, sans le point (ex : "xml")
     */
    public SuffixFilter(String suffix) {
        this.extpoint = "." + suffix.toLowerCase();
    }

    @Override
    public boolean accept(File file, String s) {
        return s.toLowerCase().endsWith(extpoint);
    }
}
