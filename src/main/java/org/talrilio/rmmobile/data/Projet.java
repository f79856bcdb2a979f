/*
 * Projet is a project record holding a name, java.util.Date start, end and update dates,
 * description, follow-up comments, keywords, managers and files, tagged "PROJET" through
 * AndroidData. Like Personnel, it keeps a shared registry in MainActivity.tData at the PROJET
 * ordinal: addTProjet appends by copying, and getProjetById does a linear search by id. The quick
 * and full constructors draw a fresh id from MainActivity.newBddId(); the default and error
 * constructors do not.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;
import java.util.Date;

import org.talrilio.rmmobile.data.shared.AndroidDataType;
import org.talrilio.rmmobile.data.shared.CommentaireSuivi;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.rmission1.MainActivity;

public class Projet extends AndroidData implements Serializable {

    private String nomProjet = "undefined";
    private long bddId;

    private Date dateDebut;
    private Date dateFin;
    private Date dateMaj;
    private String description;
    private CommentaireSuivi[] commentaireSuivi;
    private String Motscles;
    private Personnel[] responsables;
    private DescriptionFichier[] fichiers;

    public Projet() {
        super("PROJET", "");
    }

    /**
     * The error message goes into description, and nomProjet keeps its "undefined" default.
     */
    public Projet(int errCode, String errMsg) {
        super("PROJET", "erreur");
        if (errCode < 0) {
            bddId = errCode;
            description = errMsg;
        } else {
            bddId = 0;
        }

    }

    /**
     * Start and end dates are both set to now, so the span is zero until they are changed. The
     * label is the project name, and the description records who created it.
     */
    public Projet(String _nomprojet, String _personne) {
        super("PROJET", _nomprojet);
        nomProjet = _nomprojet;
        bddId = MainActivity.newBddId();
        dateDebut = new Date();
        dateFin = new Date();
        description = "Created by " + _personne;
    }

    public Projet(String _nomprojet, Date dateDebut, Date dateFin,
                  String description, CommentaireSuivi[] commentaireSuivi,
                  String motscles, Personnel[] responsables, DescriptionFichier[] fichiers) {
        // Unlike the quick constructor, this one passes an empty label and leaves dateMaj null.
        super("PROJET", "");
        this.bddId = MainActivity.newBddId();
        this.nomProjet = _nomprojet;
        this.dateDebut = dateDebut;
        this.dateFin = dateFin;
        this.description = description;
        this.commentaireSuivi = commentaireSuivi;
        Motscles = motscles;
        this.responsables = responsables;
        this.fichiers = fichiers;

    }

    /**
     * Appends the same way addTPersonnel does: a null slot becomes a one-element array, and
     * otherwise the entries are copied into an array one longer with the new project last.
     * Duplicates are not checked.
     */
    public static void addTProjet(Projet projet) {
        Projet[] ntp;
        int nlg;
        if (MainActivity.tData[AndroidDataType.PROJET.ordinal()] == null)
            nlg = 1;
        else
            nlg = MainActivity.tData[AndroidDataType.PROJET.ordinal()].length + 1;
        if (nlg == 1) {
            MainActivity.tData[AndroidDataType.PROJET.ordinal()] = new Projet[1];
            MainActivity.tData[AndroidDataType.PROJET.ordinal()][0] = projet;
        } else {
            ntp = new Projet[nlg];
            for (int i = 0; i < MainActivity.tData[AndroidDataType.PROJET
                    .ordinal()].length; i++) {
                ntp[i] = (Projet) MainActivity.tData[AndroidDataType.PROJET
                        .ordinal()][i];
            }
            ntp[nlg - 1] = projet;
            MainActivity.tData[AndroidDataType.PROJET.ordinal()] = ntp;
        }
    }

    public static Projet getProjetById(long bddId) {
        // The cast needs the slot to hold a Projet[] array, as addTProjet creates.
        Projet[] projs = (Projet[]) MainActivity.tData[AndroidDataType.PROJET
                .ordinal()];
        if (projs == null) {
            return null;
        }
        // The first project with the id wins; null means there is no registry yet or no project
        // has that id.
        for (Projet p : projs) {
            if (p.getBddId() == bddId) {
                return p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return nomProjet;
    }

    public Date getDateDebut() {
        return dateDebut;
    }

    public void setDateDebut(Date dateDebut) {
        this.dateDebut = dateDebut;
    }

    public Date getDateFin() {
        return dateFin;
    }

    public void setDateFin(Date dateFin) {
        this.dateFin = dateFin;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNomProjet() {
        return nomProjet;
    }

    public void setNomProjet(String nomProjet) {
        this.nomProjet = nomProjet;
    }

    public Personnel[] getResponsables() {
        return responsables;
    }

    public void setResponsables(Personnel[] responsables) {
        this.responsables = responsables;
    }

    public long getBddId() {
        return bddId;
    }

    public void setBddId(long bddId) {
        this.bddId = bddId;
    }

    public String getMotscles() {
        return Motscles;
    }

    public void setMotscles(String motscles) {
        Motscles = motscles;
    }

    public Date getDateMaj() {
        return dateMaj;
    }

    public void setDateMaj(Date dateMaj) {
        this.dateMaj = dateMaj;
    }

    public CommentaireSuivi[] getCommentaireSuivi() {
        return commentaireSuivi;
    }

    public void setCommentaireSuivi(CommentaireSuivi[] commentaireSuivi) {
        this.commentaireSuivi = commentaireSuivi;
    }

    public DescriptionFichier[] getFichiers() {
        return fichiers;
    }

    public void setFichiers(DescriptionFichier[] fichiers) {
        this.fichiers = fichiers;
    }
}
