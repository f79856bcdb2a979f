/*
 * Models one corer configuration: its identity strings, its diameter and the lengths of liner,
 * piston, core catcher, TC and tip, plus a list of usages kept free of duplicates. Each
 * constructor fills a different subset of these values, and any length a constructor does not take
 * stays 0. getSystematicBottomLoss and getlLinerUtil derive usable lengths from the stored values.
 * The static lookups scan the shared MainActivity.lConfigCarottier list and, when nothing matches,
 * return a new default instance instead of null. setNomsCourts derives the short name and the RMM
 * name from a long name.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.shared.ConfigCarottierUsage;
import org.talrilio.rmmobile.rmission1.MainActivity;

/**
 * description de la configuration/modèle du carottier
 */
public class ConfigCarottier extends AndroidData implements Serializable {
    private static final String TAG = "ConfigCarottier";
    private String famille = "";
    private String systeme = "";
    private String nomConfig = "";
    private String nomCarottierPere = "";
    private String nomCourt = "";
    private String nomRMM = "";
    private String typeCarottier = "";
    //caracteristiques
    private float diametre = 0;
    /**
     * These lengths start at 0 and stay 0 when a constructor does not take them;
     * getSystematicBottomLoss and getlLinerUtil read them as they are.
     */
    private float lLiner = 0;
    private float lPiston = 0;
    private float lPistonLoss = 0;
    private float lCC = 0;
    private float lTC = 0;
    private float lPointe = 0;
    private String CC = ""; // core catcher
    /**
     * Usages are kept without duplicates by addlUsedAs; every constructor starts with an empty
     * list, through this initializer or the explicit reset in the no-arg constructor.
     */
    private List<ConfigCarottierUsage> lUsedAs = new ArrayList<ConfigCarottierUsage>();
    /**
     * Has no initializer: the no-arg constructor leaves it at 0, the full constructor takes the
     * stored id, and the shorter constructors ask MainActivity.newBddId().
     */
    private long bddId;

    /**
     * Instancie un modèle de carottier par défaut
     */
    public ConfigCarottier(){
        super("CAROTTIER", "Carottier");
        famille = "";
        systeme = "";
        // Placeholder name; valueOf and getCarottierByModeleSpin return an instance built here
        // when they find no match.
        nomConfig = "Choose...";
        nomCarottierPere = "";
        typeCarottier = "";
        nomCourt = "";
        nomRMM = "";
        diametre = 0;
        lLiner = 0;
        lPiston = 0;
        lPistonLoss = 0;
        lCC = 0;
        lTC = 0;
        lPointe = 0;
        CC = "";
        this.lUsedAs = new ArrayList<ConfigCarottierUsage>();
    }

    /**
     * Instancie un modèle de carottier complet depuis la BDD ou autre description complete
     */
    public ConfigCarottier(long id, String famille, String systeme , String nomlong, String nomcourt, String nomrmm, float diam, float lliner, float lpiston, float lpistonloss, float lcc, float ltc, float lpointe, String cc){
        // The long name serves both as the AndroidData label and as nomConfig, which is the key
        // valueOf matches on.
        super("CAROTTIER", nomlong);
        this.typeCarottier = "";
        bddId = id;
        this.famille = famille;
        this.systeme = systeme;
        nomConfig = nomlong;
        nomCourt = nomcourt;
        nomRMM = nomrmm;
        diametre = diam;
        lLiner = lliner;
        lPiston = lpiston;
        lPistonLoss = lpistonloss;
        lCC = lcc;
        lTC = ltc;
        lPointe = lpointe;
        CC = cc;
    }

    /**
     * Instancie un modèle simple de carottier
     */
    public ConfigCarottier(String nomLong, float diam, float lliner){
        super("CAROTTIER", nomLong);
        this.typeCarottier = "";
        // Built without a stored row, so the id comes from MainActivity.newBddId().
        bddId = MainActivity.newBddId();
        nomConfig = nomLong;
        diametre = diam;
        lLiner = lliner;
    }

    public ConfigCarottier(String nomLong, float diam, float lliner, float pointe){
        super("CAROTTIER", nomLong);
        this.typeCarottier = "";
        bddId = MainActivity.newBddId();
        nomConfig = nomLong;
        diametre = diam;
        lLiner = lliner;
        // The value passed as pointe lands in lTC, not in lPointe, so getSystematicBottomLoss
        // counts it through lTC.
        lTC = pointe;
    }

    public ConfigCarottier(String nomLong, float diam, float lliner, float lpiston, float lpistonloss, float ltc){
        super("CAROTTIER", nomLong);
        this.typeCarottier = "";
        bddId = MainActivity.newBddId();
        nomConfig = nomLong;
        diametre = diam;
        lLiner = lliner;
        lPiston = lpiston;
        lPistonLoss = lpistonloss;
        lTC = ltc;
    }

    /**
     * Unlike the other short constructors, it does not reset typeCarottier, which keeps its
     * empty-string initializer.
     */
    public ConfigCarottier(String nomLong, float diam, float lliner, float lpiston, float lpistonloss, float ltc, String cc, float lcc){
        super("CAROTTIER", nomLong);
        bddId = MainActivity.newBddId();
        nomConfig = nomLong;
        diametre = diam;
        lLiner = lliner;
        lPiston = lpiston;
        lPistonLoss = lpistonloss;
        lTC = ltc;
        CC = cc;
        lCC = lcc;
    }

    /**
     * Somme de la longueur de la pointe, du CC et du toc carotte
     */
    public float getSystematicBottomLoss(){
        // Plain sum of three lengths, each 0 when unset; for example lCC 2, lTC 3 and lPointe 5
        // give 10.
        return lCC+lTC+lPointe;
    }

    /**
     * longueur utile du liner
     * la longueur du liner retranchée de la perte due au piston
     * Particularité pour l'Eijkelkamp TT Cobra sur les deux premiers runs
     */
    public float getlLinerUtil(){
        // Passes run 3, which is above the threshold of 2, so this form always subtracts
        // lPistonLoss, even for an EIJKELKAMP TT COBRA name.
        return getlLinerUtil(3);
    }
    public float getlLinerUtil(int run){
        // The name test ignores case through toUpperCase and checks only the prefix. For a
        // matching model on run 2 or lower, including 0 and negative runs, the full liner counts.
        // For example, lLiner 100 and lPistonLoss 5 give 100 there and 95 from run 3 on.
        if (nomConfig.toUpperCase().startsWith("EIJKELKAMP TT COBRA") && run<=2) {
            return lLiner;
        }else{
            return lLiner - lPistonLoss;
        }
    }

    /**
     * Retourne le carottier selectionné depuis la liste des modèles en mémoire
     */
    public static ConfigCarottier valueOf(String nom){
        // Case-insensitive linear scan on nomConfig; if names repeat, the first match wins. It
        // requires MainActivity.lConfigCarottier to be set, a condition getCarottierByModeleSpin
        // checks instead.
        for (int i=0; i<MainActivity.lConfigCarottier.getConfigCarottiers().size();i++){
            if (nom.equalsIgnoreCase(MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getNomConfig())){
                return MainActivity.lConfigCarottier.getConfigCarottiers().get(i);
            }
        }
        // No match yields a new default instance named Choose..., so the caller gets an object
        // rather than null.
        return new ConfigCarottier();
    }

    public static ConfigCarottier getCarottierByModeleSpin(String conf, float ldiam, float ltube) {
        if (MainActivity.lConfigCarottier!=null) {
            for (ConfigCarottier c: MainActivity.lConfigCarottier.getConfigCarottiers()){
                if (c.getNomConfig().equalsIgnoreCase(conf)){
                    // Diameter and liner length must equal the arguments exactly as floats, so a
                    // name match with other sizes is skipped and the scan moves on to entries of
                    // the same name with other sizes.
                    if (c.getDiametre()==ldiam && c.getlLiner()==ltube){
                        return c;
                    }
                }
            }
        }
        return new ConfigCarottier();
    }

    /**
     * Génère les nom RMM et le nom court à partir du nom long dans spinner
     */
    public void setNomsCourts(String nom) {
        // Splits on single spaces. Tokens that parse as int are kept as numbers; the first other
        // token is cut to 3 chars plus a hyphen, and later ones to 2 chars plus a space. For
        // example, "Piston Core 90 120" gives Pis-, Co, 90 and 120, trimmed to "Pis-Co 90 120". A
        // token "090" would come out as 90.
        String[] champs = nom.split(" ");
        int k;
        // Local variable that shadows the field; the field changes only through setNomRMM below.
        String nomRMM = "";
        for (int i=0; i<champs.length; i++){
            try{
                k=Integer.parseInt(champs[i]);
                nomRMM+=k+" ";
            }catch(NumberFormatException e0){
                try{
                    if (i==0){
                        // substring uses the untrimmed length, so a token that trim shortens below
                        // the cut throws, and the catch below drops that token.
                        nomRMM+=champs[i].trim().substring(0, Math.min(champs[i].length(),3))+"-";
                    }else {
                        nomRMM+=champs[i].trim().substring(0,Math.min(champs[i].length(),2))+" ";
                    }
                }catch(StringIndexOutOfBoundsException e1){

                }
            }
        }
        // nomCourt takes the whole input unchanged; only nomRMM is abbreviated.
        this.setNomCourt(nom);
        this.setNomRMM(nomRMM.trim());
        // Case-sensitive prefix check applied last, so it overrides the derived RMM name with a
        // fixed value.
        if (nom.startsWith("ISEM")){
            this.setNomRMM("RUS-61 51cm");
        }
    }

    @Override
    public String toString(){
        // Returns the same name valueOf searches by, so a displayed value can be passed back to
        // valueOf.
        return this.nomConfig;
    }
    public String toStringShort(){
        return this.getNomRMM();
    }
    public String getFamille() {
        return famille;
    }

    public void setFamille(String famille) {
        this.famille = famille;
    }

    public String getSysteme() {
        return systeme;
    }

    public void setSysteme(String systeme) {
        this.systeme = systeme;
    }

    public String getNomCourt() {
        return nomCourt;
    }

    public void setNomCourt(String nomCourt) {
        this.nomCourt = nomCourt;
    }

    public String getNomConfig() {
        return nomConfig;
    }

    public void setNomConfig(String nomConfig) {
        this.nomConfig = nomConfig;
    }

    public float getlLiner() {
        return lLiner;
    }

    public void setlLiner(float lLiner) {
        this.lLiner = lLiner;
    }

    public float getDiametre() {
        return diametre;
    }

    public void setDiametre(float diametre) {
        this.diametre = diametre;
    }

    public String getCC() {
        return CC;
    }

    public void setCC(String CC) {
        this.CC = CC;
    }

    public float getlPiston() {
        return lPiston;
    }

    public void setlPiston(float lPiston) {
        this.lPiston = lPiston;
    }

    public float getlPistonLoss() {
        return lPistonLoss;
    }

    public void setlPistonLoss(float lPistonLoss) {
        this.lPistonLoss = lPistonLoss;
    }

    public float getlCC() {
        return lCC;
    }

    public void setlCC(float lCC) {
        this.lCC = lCC;
    }

    public float getlTC() {
        return lTC;
    }

    public void setlTC(float lTC) {
        this.lTC = lTC;
    }

    public long getBddId() {
        return bddId;
    }

    public void setBddId(long bddId) {
        this.bddId = bddId;
    }

    public String getNomRMM() {
        return nomRMM;
    }

    public void setNomRMM(String nomRMM) {
        this.nomRMM = nomRMM;
    }

    public float getlPointe() {
        return lPointe;
    }

    public void setlPointe(float lPointe) {
        this.lPointe = lPointe;
    }

    public String getNomCarottierPere() {
        return nomCarottierPere;
    }

    public void setNomCarottierPere(String nomCarottierPere) {
        this.nomCarottierPere = nomCarottierPere;
    }

    public List<ConfigCarottierUsage> getlUsedAs() {
        return lUsedAs;
    }

    public void setlUsedAs(List<ConfigCarottierUsage> lUsedAs) {
        // Stores the given list itself, so later changes by the caller show here, and entries put
        // in directly bypass the duplicate check in addlUsedAs.
        this.lUsedAs = lUsedAs;
    }

    public void addlUsedAs(ConfigCarottierUsage usage){
        // contains relies on ConfigCarottierUsage equality, so a usage equal to one already
        // present is not added a second time.
        if (lUsedAs.contains(usage)) return;
        lUsedAs.add(usage);
    }

    public void supplUsedAs(ConfigCarottierUsage usage){
        // remove drops only the first equal entry; since addlUsedAs keeps at most one, that
        // empties the usage.
        if (lUsedAs.contains(usage)){
            lUsedAs.remove(usage);
        }
    }

    public String getTypeCarottier() {
        return typeCarottier;
    }

    public void setTypeCarottier(String typeCarottier) {
        this.typeCarottier = typeCarottier;
    }
}
