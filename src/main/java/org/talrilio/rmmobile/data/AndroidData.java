/*
 * Abstract base that carries a data type tag and a display title, both set by the constructor and
 * replaceable through setters. Every concrete subclass must supply its own toString.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;

/** AndroidData : standard definition objects **/
public abstract class AndroidData implements Serializable {

    private String datatype;
    private String afficheTitre;

    public AndroidData(String datatype, String titre) {
        this.datatype = datatype;
        this.afficheTitre = titre;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getAfficheTitre() {
        return afficheTitre;
    }

    public void setAfficheTitre(String afficheTitre) {
        this.afficheTitre = afficheTitre;
    }

    /** methodes a definir necessairement par les enfants **/
    @Override
    public abstract String toString();
}
