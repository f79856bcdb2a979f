/*
 * Holds the option lists offered for a sediment coring mission, such as vehicles, boats, engines,
 * cables and corers. It also holds the nomArboSedimentoCourt and nomArboSedimentoLong names, which
 * have defaults. The full constructor sets the lists together, and setters set them one by one.
 * The getters return the stored arrays themselves. Available corers are kept as a flat name-value
 * list. From it, getCarottiersDispos builds a choice list headed by a prompt entry, and
 * getCarottierDiametre looks up one diameter.
 */
package org.talrilio.rmmobile.data.shared;

public class MissionSedimentoParams {

    /**
     * Defaults to a one-entry array and, unlike the other lists, is not set by the full
     * constructor.
     */
    private String[] autorisation = {"AUTORISATION"};
    private String nomArboSedimentoCourt = "COURT_V3";
    private String nomArboSedimentoLong = "LONG_V4";
    private String[] typeCarottage;
    private String[] vehicules;
    private String[] locations;
    private String[] barges;
    private String[] cables;
    private String[] groupesElectrogenes;
    private String[] bateaux;
    private String[] moteurs;
    private String[] echosondeurs;
    private String[] stratabox;
    private String[] logiciels;
    private String[] typePrelevement;

    private String[] carottiersEmbarques;

    /**
     * Contient des couples nom - valeur (diamètre)
     */
    private String[] carottiersDispos;

    private String[] divers;

    /**
     * Leaves every list but autorisation null, carottiersDispos included, and both corer methods
     * need that list non-null.
     */
    public MissionSedimentoParams() {

    }

    /**
     * Stores each array reference as passed, without copying, so the caller and this object share
     * the same arrays.
     */
    public MissionSedimentoParams(String[] typeCarottage, String[] vehicules, String[] locations, String[] barges,
                                  String[] cables, String[] groupesElectrogenes, String[] bateaux, String[] moteurs,
                                  String[] echosondeurs, String[] stratabox, String[] logiciels, String[] typePrelevement,
                                  String[] carottiersEmbarques, String[] carottiersDispos, String[] divers) {
        this.typeCarottage = typeCarottage;
        this.vehicules = vehicules;
        this.locations = locations;
        this.barges = barges;
        this.cables = cables;
        this.groupesElectrogenes = groupesElectrogenes;
        this.bateaux = bateaux;
        this.moteurs = moteurs;
        this.echosondeurs = echosondeurs;
        this.stratabox = stratabox;
        this.logiciels = logiciels;
        this.typePrelevement = typePrelevement;
        this.carottiersEmbarques = carottiersEmbarques;
        this.carottiersDispos = carottiersDispos;
        this.divers = divers;
    }

    /**
     * Like every list getter here, returns the stored array, so edits through it change these
     * params.
     */
    public String[] getTypeCarottage() {
        return typeCarottage;
    }

    public void setTypeCarottage(String[] typeCarottage) {
        this.typeCarottage = typeCarottage;
    }

    public String[] getVehicules() {
        return vehicules;
    }

    public void setVehicules(String[] vehicules) {
        this.vehicules = vehicules;
    }

    public String[] getLocations() {
        return locations;
    }

    public void setLocations(String[] locations) {
        this.locations = locations;
    }

    public String[] getBarges() {
        return barges;
    }

    public void setBarges(String[] barges) {
        this.barges = barges;
    }

    public String[] getCables() {
        return cables;
    }

    public void setCables(String[] cables) {
        this.cables = cables;
    }

    public String[] getGroupesElectrogenes() {
        return groupesElectrogenes;
    }

    public void setGroupesElectrogenes(String[] groupesElectrogenes) {
        this.groupesElectrogenes = groupesElectrogenes;
    }

    public String[] getBateaux() {
        return bateaux;
    }

    public void setBateaux(String[] bateaux) {
        this.bateaux = bateaux;
    }

    public String[] getMoteurs() {
        return moteurs;
    }

    public void setMoteurs(String[] moteurs) {
        this.moteurs = moteurs;
    }

    public String[] getEchosondeurs() {
        return echosondeurs;
    }

    public void setEchosondeurs(String[] echosondeurs) {
        this.echosondeurs = echosondeurs;
    }

    public String[] getStratabox() {
        return stratabox;
    }

    public void setStratabox(String[] stratabox) {
        this.stratabox = stratabox;
    }

    public String[] getLogiciels() {
        return logiciels;
    }

    public void setLogiciels(String[] logiciels) {
        this.logiciels = logiciels;
    }

    public String[] getTypePrelevement() {
        return typePrelevement;
    }

    public void setTypePrelevement(String[] typePrelevement) {
        this.typePrelevement = typePrelevement;
    }

    public String[] getAutorisation() {
        return autorisation;
    }

    public void setAutorisation(String[] autorisation) {
        this.autorisation = autorisation;
    }

    public String[] getCarottiersEmbarques() {
        return carottiersEmbarques;
    }

    public void setCarottiersEmbarques(String[] carottiersEmbarques) {
        this.carottiersEmbarques = carottiersEmbarques;
    }

    public String[] getDivers() {
        return divers;
    }

    public void setDivers(String[] divers) {
        this.divers = divers;
    }

    public String[] getCarottiersDispos() {
        // Allocates one slot per name plus a leading "Choisir" entry, so {"A","60","B","80"} gives
        // {"Choisir","A","B"}. With an odd length the integer division drops the unpaired last
        // name: {"A","60","B"} gives {"Choisir","A"}.
        String[] tcarottiers = new String[carottiersDispos.length / 2 + 1];
        tcarottiers[0] = "Choisir";
        for (int i = 0; i < tcarottiers.length - 1; i++) {
            // Names sit at even indices, so slot i+1 takes entry 2i.
            tcarottiers[i + 1] = carottiersDispos[i * 2];
        }
        return tcarottiers;
    }

    /**
     * Diametre de carottier, -1 si inconnu ou illisible
     */
    public double getCarottierDiametre(String carottier) {
        // Steps two at a time so only names are compared, case-insensitively; with duplicate names
        // the first match wins.
        for (int i = 0; i < carottiersDispos.length; i += 2) {
            if (carottiersDispos[i].equalsIgnoreCase(carottier)) {
                try {
                    // Parses the entry right after the name, so for {"A","60"} the query "a" gives
                    // 60.0. Text that Double.parseDouble rejects returns -1, as does a name that
                    // is not found.
                    return Double.parseDouble(carottiersDispos[i + 1]);
                } catch (NumberFormatException e) {
                    return -1;
                }

            }
        }
        return -1;
    }

    public String getNomArboSedimentoCourt() {
        return nomArboSedimentoCourt;
    }

    public void setNomArboSedimentoCourt(String nomArboSedimentoCourt) {
        this.nomArboSedimentoCourt = nomArboSedimentoCourt;
    }

    public String getNomArboSedimentoLong() {
        return nomArboSedimentoLong;
    }

    public void setNomArboSedimentoLong(String nomArboSedimentoLong) {
        this.nomArboSedimentoLong = nomArboSedimentoLong;
    }
}
