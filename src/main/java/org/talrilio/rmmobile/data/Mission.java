/*
 * Mission holds one field mission record: its project, its people, its start, end, update and sync
 * dates, its file and photo descriptors, four monitoring flags with their comments, and its
 * anchorages. It is tagged "MISSIONSEDIMENTO" through AndroidData. The error constructor stores a
 * negative code as the id and the message as the title. The full constructor draws a new id from
 * MainActivity and stamps the update date. The getters and setters pass the stored references in
 * and out unchanged, so arrays and lists handed out stay shared with the mission.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.Calendrier;

// on definit la classe mission
public class Mission extends AndroidData implements Serializable {

    /**
     * A negative value marks an error record made by the error constructor; otherwise the id comes
     * from MainActivity.newBddId() or from setBddId.
     */
    private long bddId; // pour base de données
    private String descTitre;
    private String nomMission;
    private Projet projet;
    private Personnel PI;
    private Personnel chefMission;
    private Personnel chefCorer;

    // collection des participants dans database
    private Personnel[] participants;

    //collection des participants hors laboratoire
    private String participantsExterieurs = "";

    private Calendrier dateDebut;
    private Calendrier dateFin;
    // juste la date de mise a jour
    private Calendrier dateMaj;
    /**
     * Defaults to a Calendrier built from (1900, 1, 1) rather than null, so getDateSynchro returns
     * a value even before any sync date is set.
     */
    private Calendrier dateSynchro = new Calendrier(1900, 1, 1);

    /**
     * Both arrays start null; addPhoto hands the current photos array to
     * DescriptionFichier.addDescriptionFichier and keeps the array it returns.
     */
    private DescriptionFichier[] fichiers; // pour les fichiers
    private DescriptionFichier[] photos; // pour les photos

    /**
     * The flags are paired by index with monitoringComment; the full constructor replaces both
     * with the caller's arrays without checking their lengths.
     */
    private boolean[] monitoring = new boolean[]{false, false, false, false};
    private String[] monitoringComment = new String[]{"", "", "", ""};

    /**
     * Starts as an empty list rather than null, so callers can add anchorages to a new mission
     * straight away.
     */
    private List<Ancrage> lAncrage = new ArrayList<Ancrage>();
    private boolean selTools;

    // constructeur d'erreur : un code negatif est garde comme identifiant
    public Mission(int errCode, String errMsg) {
        super("MISSIONSEDIMENTO", "");
        // Only a negative errCode is kept, as bddId, with errMsg as descTitre; zero or a positive
        // code gives bddId 0 and drops the message. Name, dates and people stay null in both
        // cases.
        if (errCode < 0) {
            bddId = errCode;
            descTitre = errMsg;
        } else {
            bddId = 0;
        }

    }

    /*
     *  date MAJ initialisee a la date courante
     */
    public Mission(String _nommission, Projet _proj, Calendrier _dateDebut, Calendrier _dateFin, Personnel _PI, Personnel _chefMission, Personnel _chefCorer, Personnel[] _participantsTalrilio, String _autresParticipants, boolean[] _tabMonitoring, String[] _comMonitoring) {
        super("MISSIONSEDIMENTO", "");
        // Each mission built this way takes a fresh id at construction, before it is stored
        // anywhere.
        this.bddId = MainActivity.newBddId();
        this.nomMission = _nommission;
        // The title starts out as the mission name and can later change on its own through
        // setDescTitre.
        this.descTitre = _nommission;
        this.projet = _proj;
        this.dateDebut = _dateDebut;
        this.dateFin = _dateFin;
        this.PI = _PI;
        this.chefMission = _chefMission;
        this.chefCorer = _chefCorer;
        this.participants = _participantsTalrilio;
        this.dateMaj = new Calendrier();
        this.participantsExterieurs = _autresParticipants;
        this.monitoring = _tabMonitoring;
        this.monitoringComment = _comMonitoring;
    }
    /**
     * Builds a new three-element array each call, in the fixed order PI, mission lead, corer lead;
     * any slot may be null.
     */
    public Personnel[] getResponsables() {
        Personnel[] persArr = new Personnel[3];
        persArr[0] = PI;
        persArr[1] = chefMission;
        persArr[2] = chefCorer;
        return persArr;
    }
    public String getDuree() {
        // The millisecond difference is divided by 1000 in long arithmetic, which truncates to
        // whole seconds, and then widens to float. Dividing by 86400 gives days: under 1 gives
        // "time", under 7 gives "day", under 31 gives "month", otherwise "year". For example, 3
        // days is 259200 s, or 3.0 days, so the result is "day". An end before the start also
        // gives "time". Both dates must be non-null.
        float delta = (dateFin.getTimeInMillis() - dateDebut.getTimeInMillis()) / 1000;
        if (delta / 86400 < 1)
            return "time";
        if (delta / 86400 < 7)
            return "day";
        if (delta / 86400 < 31)
            return "month";
        return "year";
    }

    public Calendrier getDateDebut() {
        return dateDebut;
    }

    public void setDateDebut(Calendrier dateDebut) {
        this.dateDebut = dateDebut;
    }

    public Calendrier getDateFin() {
        return dateFin;
    }

    public void setDateFin(Calendrier dateFin) {
        this.dateFin = dateFin;
    }

    public String getDescTitre() {
        return descTitre;
    }

    public void setDescTitre(String descTitre) {
        this.descTitre = descTitre;
    }

    public String getNomMission() {
        return nomMission;
    }

    public void setNomMission(String nomMission) {
        this.nomMission = nomMission;
    }

    public long getBddId() {
        return bddId;
    }

    public void setBddId(long bddId) {
        this.bddId = bddId;
    }

    public Calendrier getDateMaj() {
        return dateMaj;
    }

    public void setDateMaj(Calendrier dateMaj) {
        this.dateMaj = dateMaj;
    }

    public Projet getProjet() {
        return projet;
    }

    public void setProjet(Projet projet) {
        this.projet = projet;
    }

    public Personnel[] getParticipants() {
        return participants;
    }

    public void setParticipants(Personnel[] participants) {
        this.participants = participants;
    }

    public String getParticipantsExterieurs() {
        return participantsExterieurs;
    }

    public void setParticipantsExterieurs(String participantsExterieurs) {
        this.participantsExterieurs = participantsExterieurs;
    }

    public DescriptionFichier[] getFichiers() {
        return fichiers;
    }

    public void setFichiers(DescriptionFichier[] fichiers) {
        this.fichiers = fichiers;
    }

    public DescriptionFichier[] getPhotos() {
        return photos;
    }

    public void setPhotos(DescriptionFichier[] photos) {
        this.photos = photos;
    }

    public void addPhoto(DescriptionFichier df) {
        // The photos array is replaced rather than grown in place, so an array fetched earlier
        // with getPhotos may not include the new photo.
        this.photos = DescriptionFichier.addDescriptionFichier(this.photos, df);
    }


    @Override
    public String toString() {
        String s = "";
        // The result is "yyyy/MM/dd : " followed by the mission name, or a question-mark
        // placeholder date when there is no start date.
        if (this.dateDebut != null) {
            s = s + this.dateDebut.toString("yyyy/MM/dd") + " : ";
        } else {
            s = s + "????/??/?? : ";
        }
        return s + this.nomMission;
    }

    public Personnel getChefMission() {
        return chefMission;
    }

    public void setChefMission(Personnel chefMission) {
        this.chefMission = chefMission;
    }

    public Personnel getPI() {
        return PI;
    }

    public void setPI(Personnel PI) {
        this.PI = PI;
    }

    public Personnel getChefCorer() {
        return chefCorer;
    }

    public void setChefCorer(Personnel chefCorer) {
        this.chefCorer = chefCorer;
    }

    public boolean[] getMonitoring() {
        return monitoring;
    }

    public void setMonitoring(boolean[] monitoring) {
        this.monitoring = monitoring;
    }

    public String[] getMonitoringComment() {
        return monitoringComment;
    }

    public void setMonitoringComment(String[] monitoringComment) {
        this.monitoringComment = monitoringComment;
    }

    public List<Ancrage> getlAncrage() {
        return lAncrage;
    }

    public void setlAncrage(List<Ancrage> lAncrage) {
        this.lAncrage = lAncrage;
    }

    public boolean getSelTools() {
        return selTools;
    }

    public void setSelTools(boolean selTools) {
        this.selTools = selTools;
    }

    public Calendrier getDateSynchro() {
        return dateSynchro;
    }

    public void setDateSynchro(Calendrier dateSynchro) {
        this.dateSynchro = dateSynchro;
    }
}
