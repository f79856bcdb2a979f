/*
 * Personnel is a person record holding names, contact details, unit, team, free-text information,
 * password and ORCID, tagged "PERSONNEL" through AndroidData. The static helpers treat
 * MainActivity.tData at the PERSONNEL ordinal as the shared array of known people. addTPersonnel
 * appends to it by copying, and getPersonnelByNomPrenom searches it with the case-insensitive name
 * comparison of equals(Personnel). memePersonne compares typed text with the stored names in
 * either order.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;

import org.talrilio.rmmobile.data.shared.AndroidDataType;
import org.talrilio.rmmobile.rmission1.MainActivity;

public class Personnel extends AndroidData implements Serializable {

    private long bddId;
    private String nom; //  lastname
    private String prenom;
    private String tel = "";
    private String email = ""; // e-mail adresse
    private String unite = ""; // laboratoire
    private String equipe = ""; // equipe
    private String renseignements = "";
    private String password = "";  // vide par defaut
    /**
     * Unlike the other optional strings, which default to empty, ORCID defaults to the text
     * "undef.".
     */
    private String ORCID = "undef."; // identifiant ORCID

    public Personnel() {
        super("PERSONNEL", "");
    }

    public Personnel(int errCode, String errMsg) {
        // Negative codes are kept as bddId with the message in nom, and other codes give bddId 0.
        // The label is "erreur" and prenom stays null.
        super("PERSONNEL", "erreur");
        if (errCode < 0) {
            bddId = errCode;
            nom = errMsg;
        } else {
            bddId = 0;
        }

    }

    public Personnel(String _nom, String _prenom) {
            // The AndroidData label is "prenom nom", while toString gives the reverse order, "nom
            // prenom".
            super("PERSONNEL", _prenom+" "+_nom);
            this.nom = _nom;
            this.prenom = _prenom;
        }

    public Personnel(String _nom, String _prenom, String _mel) {
        super("PERSONNEL", _prenom+" "+_nom);
        this.nom = _nom;
        this.prenom = _prenom;
        this.email = _mel;
    }

    /**
     * The contact parameters here come in the order laboratoire, mel, tel, but the eight-argument
     * constructor takes tel, mel, laboratoire; callers must follow each order.
     */
    public Personnel(String _nom, String _prenom, String _laboratoire,
                     String _mel, String _tel) {
        super("PERSONNEL", _prenom+" "+_nom);
        this.nom = _nom;
        this.prenom = _prenom;
        this.tel = _tel;
        this.email = _mel;
        this.unite = _laboratoire;
    }

    public Personnel(String _nom, String _prenom, String _tel, String _mel,
                     String _laboratoire, String _equipe, String _informations,
                     String _password) {
        super("PERSONNEL", _prenom+" "+_nom);
        this.nom = _nom;
        this.prenom = _prenom;
        this.tel = _tel;
        this.email = _mel;
        this.unite = _laboratoire;
        this.equipe = _equipe;
        this.renseignements = _informations;
        this.password = _password;
    }

    /*
     * ajout d'une personne dans notre base personnel
     */
    public static void addTPersonnel(Personnel personne) {
        Personnel[] ntp;
        int nlg;
        // A null slot means no person is registered yet, so a one-element array is created.
        if (MainActivity.tData[AndroidDataType.PERSONNEL.ordinal()] == null)
            nlg = 1;
        else
            nlg = MainActivity.tData[AndroidDataType.PERSONNEL.ordinal()].length + 1;
        if (nlg == 1) {
            MainActivity.tData[AndroidDataType.PERSONNEL.ordinal()] = new Personnel[1];
            MainActivity.tData[AndroidDataType.PERSONNEL.ordinal()][0] = personne;
        } else {
            // Otherwise the whole array is copied into one a slot longer and the new person is put
            // last. For example, 3 entries give nlg 4, indices 0 to 2 are copied and the person
            // goes to index 3. There is no duplicate check, and the slot then points to a new
            // array, so references to the old one miss the entry.
            ntp = new Personnel[nlg];
            for (int i=0; i<MainActivity.tData[AndroidDataType.PERSONNEL.ordinal()].length; i++) {
                ntp[i] = (Personnel) MainActivity.tData[AndroidDataType.PERSONNEL.ordinal()][i];
            }
            ntp[nlg-1] = personne;
            MainActivity.tData[AndroidDataType.PERSONNEL.ordinal()] = ntp;
        }
    }

    @Override
    public String toString(){
        return nom+" "+prenom;
    }

    /**
     * This overloads rather than overrides Object.equals, so it applies only when the argument's
     * static type is Personnel. It compares the first and last names ignoring case, and a null
     * argument or null names throw NullPointerException.
     */
    public boolean equals(Personnel p) {
        return p.prenom.equalsIgnoreCase(this.prenom)
                && p.nom.equalsIgnoreCase(this.nom);
    }
    public boolean memePersonne(String textSaisi){
        String fname = "";
        String lname = "";
        try {
            // The split is on a single space, comma, semicolon or dot. Only exactly two fields are
            // used, so "prenom,nom" and "nom prenom" both match, but a double space yields three
            // fields, including an empty one, and fname and lname stay empty.
            String[] champs = textSaisi.split(" |,|;|\\.");
            if (champs.length == 2) {
                fname = champs[0].trim();
                lname = champs[1].trim();
            }
            if (this.prenom.equalsIgnoreCase(fname)
                    && this.nom.equalsIgnoreCase(lname)) {
                return true;
            } else if (this.prenom.equalsIgnoreCase(lname)
                    && this.nom.equalsIgnoreCase(fname)) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    public static Personnel getPersonnelByNomPrenom(Personnel plu) {
        // personnel by nom, prenom
        if (plu == null) {
            return null;
        }
        if (MainActivity.tData[AndroidDataType.PERSONNEL.ordinal()] == null) {
            return new Personnel("Warning", "Unknown");
        }
        // The cast needs the slot to hold a Personnel[] array, which addTPersonnel creates; the
        // first case-insensitive name match is returned.
        for (Personnel p : (Personnel[]) MainActivity.tData[AndroidDataType.PERSONNEL
                .ordinal()]) {
            if (plu.equals(p)) {
                return p;
            }
        }
        return new Personnel("Warning", "Unknown");
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUnite() {
        return unite;
    }

    public void setUnite(String unite) {
        this.unite = unite;
    }

    public String getEquipe() {
        return equipe;
    }

    public void setEquipe(String equipe) {
        this.equipe = equipe;
    }

    public String getRenseignements() {
        return renseignements;
    }

    public void setRenseignements(String renseignements) {
        this.renseignements = renseignements;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getBddId() {
        return bddId;
    }

    public void setBddId(long bddId) {
        this.bddId = bddId;
    }

    public String getORCID() {
        return ORCID;
    }

    public void setORCID(String ORCID) {
        this.ORCID = ORCID;
    }
}
