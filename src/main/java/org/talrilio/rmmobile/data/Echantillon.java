/*
 * Describes one collected sample: its names, site, date, location, material, people, storage place
 * and attached media. The constructors cover a blank sample, an error carrier whose bddId holds a
 * negative code, a new sample whose name is generated from the site code or from a parent core
 * name, and a full rebuild from stored values. Static helpers find samples in the shared
 * MainActivity.lEchantillons list by name or by id. getPrefixe and evalNomSuivant derive other
 * names from the stored name, site code and number.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;

import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.Calendrier;

/** Description de l'échantillon
 */
public class Echantillon implements Serializable {


    /**
     * Sequence number used for the -SAM- suffix and by evalNomSuivant; it is 0 unless a
     * constructor or setter sets it.
     */
    private int numEchantillon;
    private String nomEchantillon = "";
    private String nomEchantillonOptionnel = "";
    private String siteGeo = "";
    private String codeSite = "";
    private Calendrier datePrelevement;
    private GeoLoc geoloc = null;
    private TypeEnvironnement envType;
    private Mission mission = null;
    private Personnel[] responsables = null;

    private String lieuStockage = "Laboratoire";

    private TypeMatiere matiere;
    /**
     * Stays -100000 when a constructor does not assign it; the error constructor stores codes
     * here, and the generating constructor asks MainActivity.newBddId().
     */
    private long bddId = -100000;
    private String IGSN = "";
    private String remarquesSurEchantillon = "";
    private String outil = "manual"; // nom de l'outil utilisé pour la récolte (manual est par défault si l'info est inconnue)
    private String isPrivate = "0"; // private entity or shared
    private boolean fromCore = false; // true if this sample is stored as a core piece



    /**
     * Media arrays start as null and grow through addPhoto, addVideo and addAudio.
     */
    private DescriptionFichier[] photos = null;
    private DescriptionFichier[] videos = null;
    private DescriptionFichier[] audios = null;

    /**
     * datePrelevement gets a new Calendrier here, while envType and matiere stay null.
     */
    public Echantillon(){
        nomEchantillon = "";
        datePrelevement = new Calendrier();
        siteGeo = "";
        codeSite = "";
        geoloc = null;
        remarquesSurEchantillon = "";
        photos = null;
        videos = null;
        audios = null;
        mission = null;
        responsables = null;
        outil = "manual";
        isPrivate = "0";
    }
    /**
     * Error carrier: a negative code goes into bddId and the message into nomEchantillon, while
     * any other code gives bddId 0. The other fields keep their initializers, and datePrelevement
     * stays null.
     */
    public Echantillon(int errCode, String msg){
        if (errCode<0){
            bddId = errCode;
            nomEchantillon = msg;
        }else {
            bddId = 0;

        }
    }
    public Echantillon(int numSamp, String nomSite, String codeSite, TypeEnvironnement envType, TypeMatiere matiere, Mission mission, Personnel[] respDonnee, String lieuStockage, String carOfName){
        // Takes a new id from MainActivity.newBddId() rather than a stored one.
        bddId = MainActivity.newBddId();
        this.numEchantillon = numSamp;
        datePrelevement = new Calendrier();
        siteGeo = nomSite;
        this.envType = envType;
        this.codeSite = codeSite;
        this.matiere = matiere;
        this.lieuStockage = lieuStockage;
        // A non-null parent name marks the sample as coming from a core and switches the naming
        // scheme.
        this.fromCore = carOfName!=null;
        if (this.fromCore){
            // genere le nom depuis le nom du prelevement parent
            nomEchantillon = carOfName+"-SAM-"+String.format("%02d",numSamp);
        }else{
            // Site-code naming joins modCodeSite, the two-digit year from datePrelevement, -SAM-
            // and the number padded to two digits. For example, codeSite AB1, year digits yy and
            // number 3 give AB1.yy-SAM-03, while a parent name CAR gives CAR-SAM-03 above. Longer
            // numbers are not cut, so 123 gives -SAM-123.
            nomEchantillon = modCodeSite()+datePrelevement.getAnnee2digits()+"-SAM-"+String.format("%02d",numSamp);
        }
        this.mission = mission;
        this.responsables = respDonnee;
        // Each coordinate starts at -1000, with GeolocModele.UNDEF and a null field.
        this.geoloc = new GeoLoc(-1000.0,-1000.0,-1000.0,-1000.0,null, GeolocModele.UNDEF);
    }
    /**
     * Rebuild from stored values: the names and number are taken as given, not regenerated, and
     * isPrivate and the media arrays keep their defaults.
     */
    public Echantillon (Long bddId, String sitegeo, TypeEnvironnement envType, String codeSite, Personnel[] respDonnee, Mission mission, GeoLoc geoloc, Calendrier datePrelevement, String nomEchantillon, String nomEchantillonOpt, int numSamp,  String igsn, String lieuStockage, String outil, String remarques, TypeMatiere matiereSamp, boolean fromCore){
        this.bddId = bddId;
        this.datePrelevement = datePrelevement;
        this.matiere = matiereSamp;
        this.siteGeo=sitegeo;
        this.envType = envType;
        this.codeSite= codeSite;
        this.responsables = respDonnee;
        this.nomEchantillon = nomEchantillon;
        this.nomEchantillonOptionnel = nomEchantillonOpt;
        this.numEchantillon = numSamp;
        this.mission = mission;
        this.geoloc  = geoloc;
        this.IGSN = igsn;
        this.lieuStockage = lieuStockage;
        this.outil = outil;
        this.remarquesSurEchantillon = remarques;
        this.fromCore = fromCore;
    }

    private String modCodeSite(){
        String cs = codeSite;
        // Appends a dot to a code ending in a digit, which keeps it apart from the year digits
        // that follow in the generated name. AB1 becomes AB1., AB stays AB, and an empty code
        // stays empty.
        if (cs.length()>0 && Character.isDigit(cs.charAt(cs.length()-1))){
            cs+=".";
        }
        return cs;
    }

    public String evalNomSuivant(){
        // Uses the raw codeSite, with no dot and no -SAM- part, and numEchantillon plus 1; for
        // example codeSite AB, year digits yy and number 4 give AByy-05. datePrelevement must be
        // set.
        return codeSite+datePrelevement.getAnnee2digits()+"-"+String.format("%02d",numEchantillon+1);
    }
    /**
     * Shallow copy: mission, responsables, date, geoloc and the media arrays are shared with this
     * sample. isPrivate is copied too, so the clone keeps the same private flag.
     */
    public Echantillon cloneSample(){
        // Built through the default constructor, whose new date is then replaced by this sample's
        // own Calendrier.
        Echantillon samp = new Echantillon();
        samp.setBddId(this.bddId);
        samp.setNomEchantillon(this.nomEchantillon);
        samp.setNomEchantillonOptionnel(this.nomEchantillonOptionnel);
        samp.setSiteGeo(this.siteGeo);
        samp.setCodeSite(this.codeSite);
        samp.setTypeEnvironnement(this.envType);
        samp.setMatiere(this.matiere);
        samp.setNumEchantillon(this.numEchantillon);
        samp.setMission(this.mission);
        samp.setResponsables(this.responsables);
        samp.setDatePrelevement(this.datePrelevement);
        samp.setGeoloc(this.geoloc);
        samp.setLieuStockage(this.lieuStockage);
        samp.setOutil(this.outil);
        samp.setRemarquesSurEchantillon(this.remarquesSurEchantillon);
        samp.setPhotos(this.photos);
        samp.setAudios(this.audios);
        samp.setVideos(this.videos);
        samp.setIGSN(this.IGSN);
        samp.setFromCore(this.fromCore);
        samp.setPrivate(this.isPrivate);
        return samp;
    }

    /**
     * Préfixe de l'échantillon
     */
    public  String getPrefixe(){
        String prefix = getNomEchantillon();
        try{
            // Cuts at the second-to-last hyphen, dropping the last two segments, so AB1.yy-SAM-03
            // gives AB1.yy. With fewer than two hyphens an index is -1 and substring throws, so
            // the catch returns the whole name unchanged; a null name also ends in the catch and
            // returns null.
            int idx1 = prefix.lastIndexOf("-");
            int idx2 = prefix.substring(0, idx1).lastIndexOf("-");
            prefix = prefix.substring(0,  idx2);
        }catch (Exception e){

        }
        return prefix;
    }

    /**
     * Recherche d'echantillon
     */
    public static Echantillon getEchantillonByName(String nomSamp){
        // Returns the first case-insensitive name match in MainActivity.lEchantillons, or null
        // when there is none, where ConfigCarottier.valueOf returns a default instead.
        for (Echantillon e : MainActivity.lEchantillons){
            if (e.getNomEchantillon().equalsIgnoreCase(nomSamp)){
                return e;
            }
        }
        return null;
    }

    public static int getEchantillonIndexById(long bddId){
        // Compares ids exactly and returns -1 for not found, so check the result before using it
        // as an index.
        for (int i=0; i<MainActivity.lEchantillons.size(); i++){
            if (MainActivity.lEchantillons.get(i).getBddId()==bddId){
                return i;
            }
        }
        return -1;
    }
    /**
     * Ajoute la description d'un nouveau fichier photo au tableau
     */
    public void addPhoto(DescriptionFichier df){
        // The array the helper returns replaces the field, which is still null on the first call;
        // videos and audios follow the same pattern.
        this.photos = DescriptionFichier.addDescriptionFichier(this.photos,df);
    }
    public void addVideo(DescriptionFichier df){
        this.videos = DescriptionFichier.addDescriptionFichier(this.videos,df);
    }
    public void addAudio(DescriptionFichier df){
        this.audios = DescriptionFichier.addDescriptionFichier(this.audios,df);
    }

    public long getBddId() {
        return bddId;
    }

    public void setBddId(long bddId) {
        this.bddId = bddId;
    }

    public String getIGSN() {
        return IGSN;
    }

    public void setIGSN(String IGSN) {
        this.IGSN = IGSN;
    }

    public String getNomEchantillon() {
        return nomEchantillon;
    }

    public void setNomEchantillon(String nomEchantillon) {
        this.nomEchantillon = nomEchantillon;
    }

    public Calendrier getDatePrelevement() {
        return datePrelevement;
    }

    public void setDatePrelevement(Calendrier datePrelevement) {
        this.datePrelevement = datePrelevement;
    }

    public int getNumEchantillon() {
        return numEchantillon;
    }

    public void setNumEchantillon(int numEchantillon) {
        this.numEchantillon = numEchantillon;
    }

    public String getLieuStockage() {
        return lieuStockage;
    }

    public void setLieuStockage(String lieuStockage) {
        this.lieuStockage = lieuStockage;
    }

    public String getSiteGeo() {
        return siteGeo;
    }

    public void setSiteGeo(String siteGeo) {
        this.siteGeo = siteGeo;
    }

    public TypeEnvironnement getTypeEnvironnement() {
        return envType;
    }

    public void setTypeEnvironnement(TypeEnvironnement envType) {
        this.envType = envType;
    }

    public String getCodeSite() {
        return codeSite;
    }

    public void setCodeSite(String codeSite) {
        this.codeSite = codeSite;
    }

    public GeoLoc getGeoloc() {
        return geoloc;
    }

    public void setGeoloc(GeoLoc geoloc) {
        this.geoloc = geoloc;
    }

    public TypeMatiere getMatiere() {
        return matiere;
    }

    public void setMatiere(TypeMatiere matiere) {
        this.matiere = matiere;
    }

    public String getRemarquesSurEchantillon() {
        return remarquesSurEchantillon;
    }

    public void setRemarquesSurEchantillon(String remarquesSurEchantillon) {
        this.remarquesSurEchantillon = remarquesSurEchantillon;
    }

    public DescriptionFichier[] getPhotos() {
        return photos;
    }

    public void setPhotos(DescriptionFichier[] photos) {
        this.photos = photos;
    }

    public DescriptionFichier[] getVideos() {
        return videos;
    }

    public void setVideos(DescriptionFichier[] videos) {
        this.videos = videos;
    }

    public DescriptionFichier[] getAudios() {
        return audios;
    }

    public void setAudios(DescriptionFichier[] audios) {
        this.audios = audios;
    }

    public Mission getMission() {
        return mission;
    }

    public void setMission(Mission mission) {
        this.mission = mission;
    }

    public Personnel[] getResponsables() {
        return responsables;
    }

    public void setResponsables(Personnel[] responsables) {
        this.responsables = responsables;
    }

    public String getOutil() {
        return outil;
    }

    public void setOutil(String outil) {
        this.outil = outil;
    }

    /**
     * Accessor pair named getPrivate and setPrivate for the isPrivate field; cloneSample copies
     * the flag through setPrivate.
     */
    public String getPrivate() {
        return isPrivate;
    }

    public void setPrivate(String priv) {
        isPrivate = priv;
    }

    public boolean isFromCore() {
        return fromCore;
    }

    public void setFromCore(boolean fromCore) {
        this.fromCore = fromCore;
    }

    public String getNomEchantillonOptionnel() {
        return nomEchantillonOptionnel;
    }

    public void setNomEchantillonOptionnel(String nomEchantillonOptionnel) {
        this.nomEchantillonOptionnel = nomEchantillonOptionnel;
    }
}
