/*
 * Holds one coring record (a core, a run, a pilot or a section) and the static helpers that
 * search, add to and replace entries in the shared list MainActivity.lCarottes. The constructors
 * build the record's name from the site code, the two-digit sampling year, and either a padded
 * core number or a Roman numeral with a hole letter and a run or pilot number. calcRunVars
 * computes a chain of depths and lengths in a fixed order. It first gets a suggested shift and a
 * sediment top from the previous run or the preceding pilot in the list passed in, then works out
 * the piston depth, sediment length, bottom depths and run length, with each step reading fields
 * written by the step before. Sections are Carotte objects of type SEC. They are attached to a
 * parent either directly through addSection or by name matching in insereSection.
 */
package org.talrilio.rmmobile.data;

import android.util.Log;
import org.talrilio.rmmobile.data.shared.RootParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.geredata.GereCarotte;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.Calendrier;

public class Carotte implements Serializable
{
    private static final String TAG = "Carotte";

    // position de la carotte dans le schema
    private int     colCar;
    /**
     * cloneCarotte copies none of the five schema fields (colCar, idxCar, isLast, schemaXinf,
     * schemaXsup), so a clone starts with zeros and false here.
     */
    private int     idxCar;
    private boolean isLast;
    private float   schemaXinf;
    private float   schemaXsup;

    /**
     * Stays at -100000 until an id is given; the error constructor stores its negative error code
     * here instead.
     */
    private long    bddId = -100000;
    private DataType carType    = DataType.CAR;
    private boolean isAborted   = false;

    private String  IGSN        = "";                  // global sample number
    private String  nomCarotte  = "";                  // nom de la carotte (code site + année + numcore)
    private String  nomCarotteOptionnel = "";
    /**
     * A string flag, "0" by default, which cloneCarotte copies unchanged.
     */
    private String  isPrivate   = "0";

    private Calendrier      datePrelevement     = new Calendrier();
    private String          lieuStockage        = "";
    private String          siteGeo   		  = ""; // site de l'étude
    private String          codeSite     	  = "";
    private int             numCore 	 		  = 1;           // numero de la carotte
    /**
     * The default location uses -1000.0 for all four numbers, with the UNDEF model.
     */
    private GeoLoc          geoloc        		  = new GeoLoc(-1000.0,-1000.0,-1000.0,-1000.0,null,GeolocModele.UNDEF);
    /**
     * Each constructor that takes a responsible list reads element 0 to fill piOldCarotte.
     */
    private Personnel[]    responsables   		  = null;

    /**
     * The code treats RootParams.VAL_NUL as "no value": getShiftReel counts a shift as entered
     * only when it is above VAL_NUL, and calcRunVars raises lengths at or below it to 0.
     */
    private float           diametre    = RootParams.VAL_NUL;
    private ConfigCarottier carottier   = new ConfigCarottier();


    // Gestion des runs et des pilotes
    private Plateforme carPlateforme    = new Plateforme(); // plateforme (bateau, etc...)
    /**
     * Hole, pilot and run numbers start at -100000; in names the hole number becomes a letter,
     * with 1 giving A and 3 giving C.
     */
    private int     carTrou             = -100000;
    private int     carPil              = -100000;
    private int     carRun              = -100000;
    /**
     * addCarSection builds this string by adding a comma before each id, so it starts with a comma
     * once the first id is added.
     */
    private String  carSection          = "";         // liste des identifiants des sections associées à la carotte
    /**
     * Stays null until the first addSection; hasSections and existeSection test for null, not for
     * an empty list.
     */
    private List<Carotte> lSections     = null;
    private float   carSectionZCut      = RootParams.VAL_NUL;
    private boolean cutMarine           = false;
    private String  remarquesSurCarottage   = "";  // remarques generales
    private DescriptionFichier[] photos = null;
    private DescriptionFichier[] videos = null;
    private DescriptionFichier[] audios = null;
    private Mission mission             = null;    // mission de cartottage
    private TypeEnvironnement envType;
    private TypeMatiere carMatiere;
    private boolean carUncertainShift   = false;    // le shift est il incertain ?
    private boolean carUncertainZTopSedi    = false;    // idem pour le ztop sedi
    private float   carShift            = RootParams.VAL_NUL;
    private float   carSuggestedShift   = RootParams.VAL_NUL;
    private float   carZTopSedi         = RootParams.VAL_NUL;
    /**
     * lLostBottom and lWater start at 0 rather than VAL_NUL because calcRunVars adds them into
     * every bottom depth.
     */
    private float   carLLostBottom      = 0;        // longueur perdue en bas du liner
    private float   carLWater           = 0;        // longueur d'eau
    private float   carSystematicLoss   = RootParams.VAL_NUL;  // n cm perdu automatiquement
    private float   carZBottomSedi      = RootParams.VAL_NUL;
    private float   carZBottomLiner     = RootParams.VAL_NUL;
    private float   carZBottomRun       = RootParams.VAL_NUL;
    private float   carZPiston          = RootParams.VAL_NUL;

    private float	carLRun				= RootParams.VAL_NUL;	// longueur du run
    private float   carLSedi            = RootParams.VAL_NUL;
    private float   carBathy            = RootParams.VAL_NUL;  // bathymétrie
    private float   carLTopSedi2Thread  = RootParams.VAL_NUL;
    private float   carLCap2Cap         = RootParams.VAL_NUL;

    // Gestion des parties
    private  CorePiece recupCoreCatcher = null;         // classe de recuperation contenu core-catcher
    /**
     * getlCorePieces creates this list the first time it is read, so callers of the getter never
     * receive null.
     */
    private  List<CorePiece> lCorePieces = null;
    /**
     * Filled from the first responsible's toString; toString shows it as the third column.
     */
    private  String  piOldCarotte       = ""; // responsable de la carotte
    /**
     * Set by calcRunVars to true only when the call was made for the "carLSedi" input, meaning the
     * user-entered sediment length is kept rather than recalculated.
     */
    private boolean majLSedi            = false;


    /**
     * Linear scan of the shared list with a case-insensitive name comparison; returns the first
     * match, or null when no entry matches or the list is empty.
     */
    public static Carotte getCarotteByName(String nomCar)  {

        for (Carotte c: MainActivity.lCarottes) {
            if (c.getNomCarotte().equalsIgnoreCase(nomCar)) {
                return c;
            }
        }

        return null;
    }

    /**
     * The field initialiser has already set datePrelevement; every other field keeps its declared
     * default.
     */
    public Carotte()
    {
        datePrelevement = new Calendrier();
    }


    /**
     * Used as an error carrier: a negative errCode is stored as bddId and msg becomes the name;
     * for zero or positive codes bddId becomes 0, msg is dropped and the name stays "".
     */
    public Carotte(int errCode, String msg)
    {
        if (errCode<0)
        {
            bddId = errCode;
            nomCarotte = msg;
        }
        else
            bddId = 0;
    }

    /**
     * Constructeur complet pour une carotte
     */
    public Carotte(long bddId, String sitegeo, TypeEnvironnement envType,
                   String codeSite, int numcore, Personnel[] respDonnee,
                   Mission mission, DescriptionFichier[] photos,
                   GeoLoc geoloc, Calendrier datePrelevement, String nomCarotte,
                   String nomCarotteOpt, String igsn, String lieuStockage, float diametre,
                   float bathy,
                   ConfigCarottier carottier,
                   String remarquesSurCarottage,
                   TypeMatiere matType,
                   Plateforme plateforme,
                   DataType carType, Integer carTrou,
                   int carRun, String carSection, float carLCutSection,
                   int carPil, float carShift, float carsuggShift,
                   Boolean carUncertainShift, float carZTopSedi, Boolean carUncertainZTop,
                   float carLSedi, float carLLostBottom, float carLWater,
                   float carZBottomSedi, float carZBottomLiner,
                   float carZBottomRun, float carZPiston,
                   float carLRun, float carLTopSedi2Thread,
                   boolean majlsedi, float lcap2cap, CorePiece recupCC, List<CorePiece> ldecoupePieces,
                   boolean cutMarine)
    {

        // Every value is stored as given, with no recalculation. respDonnee must be non-null and
        // non-empty, and the Boolean and Integer arguments must be non-null, because they are
        // unboxed into primitive fields.
        this.bddId 		= bddId;
        this.siteGeo 	= sitegeo;
        this.envType 	= envType;
        this.codeSite 	= codeSite;
        this.numCore	= numcore;
        this.responsables = respDonnee;
        this.piOldCarotte = respDonnee[0].toString();
        this.mission 	= mission;
        this.photos 	= photos;
        this.geoloc 	= geoloc;
        this.datePrelevement = datePrelevement;
        this.nomCarotte = nomCarotte;
        this.nomCarotteOptionnel    = nomCarotteOpt;
        this.IGSN       = igsn;
        this.lieuStockage = lieuStockage;
        this.diametre 	= diametre;
        this.carBathy	= bathy;
        this.carottier  = carottier;
        this.remarquesSurCarottage  = remarquesSurCarottage;
        this.carRun     = carRun;
        this.carType    = carType;
        this.carMatiere = matType;
        this.carPlateforme   = plateforme;
        this.carTrou          = carTrou;
        this.carSection     = carSection;
        this.carSectionZCut = carLCutSection;
        this.carLSedi       = carLSedi;
        this.carShift       = carShift;
        this.carSuggestedShift = carsuggShift;
        this.carUncertainShift  = carUncertainShift;
        this.carZTopSedi    = carZTopSedi;
        this.carUncertainZTopSedi = carUncertainZTop;
        this.carLLostBottom = carLLostBottom;
        this.carLWater      = carLWater;
        this.carZBottomSedi     = carZBottomSedi;
        this.carZBottomLiner    = carZBottomLiner;
        this.carZBottomRun      = carZBottomRun;
        this.carZPiston         = carZPiston;
        this.carLRun            = carLRun;
        this.carPil             = carPil;
        this.carLTopSedi2Thread = carLTopSedi2Thread;
        this.majLSedi           = majlsedi;
        this.carLCap2Cap        = lcap2cap;
        this.recupCoreCatcher   = recupCC;
        this.lCorePieces        = ldecoupePieces;
        this.cutMarine          = cutMarine;
    }

    /**
     * Constructeur pour une carotte
     */
    public Carotte(String sitegeo, String codeSite, TypeEnvironnement envType, TypeMatiere matType,
                   Plateforme plateforme,
                   int numcc, ConfigCarottier carottier,
                   Mission mission, Personnel[] respDonnee, String lieuStockage) {

        // A fresh id comes from MainActivity.newBddId, and datePrelevement is reset so the year in
        // the name is the current one from Calendrier.
        bddId = MainActivity.newBddId();
        datePrelevement = new Calendrier();

        this.siteGeo = sitegeo;
        this.envType = envType;
        this.codeSite = codeSite;
        this.lieuStockage = lieuStockage;

        // A new core starts with its sediment top at depth 0 rather than unset.
        this.carZTopSedi = 0;

        // A core uses one number for its core, hole, run and pilot fields.
        this.numCore = numcc;
        this.carTrou = numcc;
        this.carRun = numcc;
        this.carPil = numcc;

        // With code site "AB", two-digit year yy and numcc 3, the name is "AByy-03". A code ending
        // in a digit gets a dot first through modCodeSite.
        this.nomCarotte = modCodeSite() + this.getAnnee2digits() + "-" + String.format("%02d", this.numCore);
        this.responsables = respDonnee;
        this.piOldCarotte = respDonnee[0].toString();
        this.mission = mission;

        this.carMatiere = matType;
        this.carPlateforme = plateforme;

        this.carType = DataType.CAR;

        // With a null carottier, the default ConfigCarottier and the unset diametre are kept.
        if (carottier != null)
        {
            this.carottier = carottier;
            this.diametre = carottier.getDiametre();
        }
    }


    /**
     * Constructeur pour un run ou un pilote
     */
    public Carotte(String sitegeo, TypeEnvironnement envType, String codeSite,
                   GeoLoc geoloc, int numcore, Personnel[] respDonnee,
                   Mission mission, ConfigCarottier carottier,
                   String repo, float bathy, TypeMatiere matType,
                   Plateforme plateforme, DataType cartype, int trou,
                   int run, int pil) {

        // Id and date are set up as in the core constructor.
        bddId = MainActivity.newBddId();
        datePrelevement = new Calendrier();

        this.siteGeo = sitegeo;
        this.envType = envType;
        this.codeSite = codeSite;
        this.numCore = numcore;
        this.geoloc = geoloc;
        this.responsables = respDonnee;
        this.piOldCarotte = respDonnee[0].toString();
        this.mission = mission;

        this.carMatiere = matType;
        this.carPlateforme = plateforme;

        this.carType = cartype;
        this.lieuStockage = repo;
        this.carBathy = bathy;

        // gestion des runs
        this.carTrou = trou;
        this.carRun = run;

        // For the first run of a hole, the shift and sediment top are set back to unset, so
        // calcRunVars later derives them from the preceding pilot.
        if (run == 1) {
            this.carShift = RootParams.VAL_NUL;
            this.carZTopSedi = RootParams.VAL_NUL;
        }

        // gestion des pilotes
        this.carPil = pil;

            // With code site "AB", year yy and numcore 2, the prefix is "AByy-II-"; decimal2Romain
            // returns "" for numcore below 0 or above 3999.
            String carPrefixe = modCodeSite() + this.getAnnee2digits() + "-" + decimal2Romain(numcore) + "-";
            char ch = 'A';
            // Turns the hole number into a letter by offset from 'A' (1 gives A, 2 gives B); only
            // holes 1 to 26 give a letter.
            ch = (char) ((ch + carTrou) - 1);

        // A RUN with hole 3 and run 7 is named prefix + "C-07". Any other type with hole 2 and
        // pilot 4 is named prefix + "B-Pil-04"; pilot numbers of 10 or more are not padded.
        this.nomCarotte = carPrefixe + (this.carType == DataType.RUN ? this.getCarTrouAsString() + "-" +
                formatRun2digits() :
                ch + "-Pil-" + ((this.carPil < 10) ? "0" + this.carPil : this.carPil));

        {
            // Unlike the core constructor, this one reads carottier without a null check, so a
            // non-null carottier is required here.
            this.carottier = carottier;
            this.diametre = carottier.getDiametre();
        }
    }


    /**
     * Appends a dot when the site code ends in a digit, so the site digit and the two year digits
     * do not run together. For example, "AB2" becomes "AB2." and the name becomes "AB2.yy-…"; an
     * empty code is returned unchanged.
     */
    private String modCodeSite() {
        String cs = this.codeSite;
        if (cs.length() > 0 && Character.isDigit(cs.charAt(cs.length() - 1)))
            cs+=".";
        return cs;
    }

    /**
     * Clonage carotte
     * @return
     */
    public Carotte cloneCarotte(boolean cloneLSection)
    {
        // Field-by-field shallow copy through the setters. Lists, arrays, carottier, mission, date
        // and geoloc are shared with the original, not duplicated.
        Carotte cc 	= new Carotte();
        cc.setBddId(bddId);
        cc.setNomCarotte(nomCarotte);
        cc.setNomCarotteOptionnel(nomCarotteOptionnel);
        cc.setSiteGeo(siteGeo);
        cc.setCodeSite(codeSite);
        cc.setCarType(carType);
        cc.setTypeEnvironnement(envType);
        cc.setCarMatiere(carMatiere);
        cc.setCarPlateforme(carPlateforme);
        cc.setCarSection(carSection);
        // When cloneLSection is false, the clone keeps null sections and core pieces.
        if (cloneLSection)
        {
            cc.setlSections(lSections);
            cc.setlCorePieces(lCorePieces);
        }
        cc.setNumCore(numCore);
        cc.setCarTrou(carTrou);
        cc.setCarRun(carRun);
        cc.setCarPil(carPil);
        cc.setCarottier(carottier);
        // This reads carottier, so the source must have a non-null carottier. The diameter set
        // here is overwritten just below by the source's own diametre.
        cc.setDiametre(carottier.getDiametre());
        cc.setMission(mission);
        cc.setResponsables(responsables);
        cc.setDatePrelevement(datePrelevement);
        cc.setGeoloc(geoloc);
        cc.setLieuStockage(lieuStockage);
        cc.setRemarquesSurCarottage(remarquesSurCarottage);
        cc.setPhotos(photos);
        cc.setAudios(audios);
        cc.setVideos(videos);
        cc.setIGSN(IGSN);
        cc.setCarBathy(carBathy);
        cc.setDiametre(diametre);
        cc.setCarLSedi(carLSedi);
        cc.setCarUncertainShift(carUncertainShift);
        cc.setCarUncertainZTopSedi(carUncertainZTopSedi);
        cc.setCarShift(carShift);
        cc.setCarSuggestedShift(carSuggestedShift);
        cc.setCarZTopSedi(carZTopSedi);
        cc.setCarLLostBottom(carLLostBottom);
        cc.setCarLWater(carLWater);
        cc.setCarSystematicLoss(carSystematicLoss);
        cc.setCarZBottomSedi(carZBottomSedi);
        cc.setCarZBottomLiner(carZBottomLiner);
        cc.setCarZBottomRun(carZBottomRun);
        cc.setCarZPiston(carZPiston);
        cc.setCarLRun(carLRun);
        cc.setCarLTopSedi2Thread(carLTopSedi2Thread);
        cc.setCarSectionZCut(carSectionZCut);
        cc.setPrivate(isPrivate);
        cc.setAborted(isAborted);
        cc.setPiOldCarotte(piOldCarotte);
        cc.setMajLSedi(majLSedi);
        cc.setCarLCap2Cap(carLCap2Cap);
        cc.setRecupCoreCatcher(recupCoreCatcher);
        cc.setCutMarine(cutMarine);

        return cc;
    }

    /**
     * ajout d'une section dans la sections a une carotte
     * @param section
     */
    public void addSection(Carotte section)
    {
        // Creates the list on first use; duplicates are not checked, so adding the same section
        // twice stores it twice.
        if (lSections==null)
            lSections = new ArrayList<>();

        lSections.add(section);
    }

    /**
     * insere la section dans la liste des sections de la carotte.
     * retourne vrai si réussi, sinon faux
     */
    public static boolean insereSection(Carotte section)
    {
        // Attaches the section to the first entry in the shared list whose name is contained in
        // the section's name. For example, a section named "AByy-03-S1" goes to "AByy-03"; list
        // order decides which entry wins when more than one name matches.
        List<Carotte> lc = MainActivity.lCarottes;
        Carotte cour;
        boolean trouve = false;
        for (int i=0 ; i<lc.size() ; i++)
        {
            cour = lc.get(i);
            if (section.getNomCarotte().contains(cour.getNomCarotte()))
            {
                cour.addSection(section);
                trouve = true;
                break;
            }
        }

        return trouve;
    }

    public List<Carotte> getlSections() {
        return lSections;
    }

    public void setlSections(List<Carotte> lSections) {
        this.lSections = lSections;
    }


    /**
     * Any type other than SEC counts as a core here, including RUN and PIL.
     */
    public boolean isCore() {
        return carType != DataType.SEC ;
    }

    public boolean isSection() {
        return carType == DataType.SEC ;
    }

    public boolean hasSections()  {
        return lSections != null;
    }

    public float getCarSectionZCut() {
        return carSectionZCut;
    }

    public void setCarSectionZCut(float carSectionZCut) {
        this.carSectionZCut = carSectionZCut;
    }

    /**
     * Evalue le nom de la carotte suivante (code site + année + numero de carotte suivant)
     *
     * @return
     */
    public String evalNomSuivante()
    {
        // Uses codeSite as it is, without the dot modCodeSite adds. With code "AB" and numCore 3
        // it gives "AByy-04".
        int numc = this.numCore + 1;
        return codeSite + this.datePrelevement.getAnnee2digits() + "-" + String.format("%02d", numc);
    }

    /**
     * fourni le nom du pilote
     * sera du type SMS23-II-C-Pil-03
     * @param prefixe (code site + année + core)
     * @return
     */
    public String getCarRunNamePilote(String prefixe) {
        // Hole 3 and pilot 4 give prefix + "C-Pil-04"; the letter comes from an offset from 'A',
        // as in the constructor.
        char ch = 'A';
        ch = (char) ((ch + carTrou) - 1);
        return prefixe + ch + "-Pil-" +
                ((carPil < 10) ? "0" + carPil : carPil);
    }

    /**
     * conversion decimal --> chiffre romain
     */
    public static String decimal2Romain(int i){
        // Each table maps one decimal digit to its Roman form for units, tens, hundreds and
        // thousands, and the result joins one entry per digit.
        String[] UTR = {"","I","II","III","IV","V","VI","VII","VIII","IX"};
        String[] DTR = {"","X","XX","XXX","XL","L","LX","LXX","LXXX","XC"};
        String[] CTR = {"","C","CC","CCC","CD","D","DC","DCC","DCCC","CM"};
        // Only indexes 0 to 3 are used, because the last branch stops at 3999.
        String[] MTR = {"","M","MM","MMM","","","","","",""};

        String resultat = "";
        // Example: 1994 takes the last branch and gives M + CM + XC + IV = "MCMXCIV"; 49 gives
        // "XL" + "IX" = "XLIX". Negative numbers and numbers above 3999 give "".
        if(i>=0 && i<=9){
            resultat = UTR[i];
        } else if(i>=10 && i<=99){
            resultat = DTR[i/10]+UTR[i%10];
        } else if(i>=100 && i<=999){
            resultat = CTR[i/100]+DTR[(i/10)%10]+UTR[(i%10)];
        } else if(i>=1000 && i<=3999){
            resultat = MTR[i/1000]+CTR[(i/100)%10]+DTR[(i/10)%10]+UTR[(i%10)];
        }
        return resultat;
    }

    /**
     *  convertion chiffre romain --> decimal
     *  */
    public static int romain2Decimal(String nbR) {

        // Input is upper-cased first, so lower-case numerals are accepted; characters other than
        // the seven Roman letters are skipped and leave lastNumber unchanged.
        int decimal = 0;
        int lastNumber = 0;
        String romanNumeral = nbR.toUpperCase();

        // Reads from right to left and subtracts a symbol when the symbol to its right is larger.
        // For "XIV": V gives 5, I (smaller than 5) gives 4, X gives 14.
        for (int x = romanNumeral.length() - 1; x >= 0 ; x--) {
            char convertToDecimal = romanNumeral.charAt(x);

            switch (convertToDecimal) {
                case 'M':
                    decimal =
                            processDecimal(1000, lastNumber, decimal);
                    lastNumber = 1000;
                    break;

                case 'D':
                    decimal =
                            processDecimal(500, lastNumber, decimal);
                    lastNumber = 500;
                    break;

                case 'C':
                    decimal =
                            processDecimal(100, lastNumber, decimal);
                    lastNumber = 100;
                    break;

                case 'L':
                    decimal =
                            processDecimal(50, lastNumber, decimal);
                    lastNumber = 50;
                    break;

                case 'X':
                    decimal =
                            processDecimal(10, lastNumber, decimal);
                    lastNumber = 10;
                    break;

                case 'V':
                    decimal =
                            processDecimal(5, lastNumber, decimal);
                    lastNumber = 5;
                    break;

                case 'I':
                    decimal =
                            processDecimal(1, lastNumber, decimal);
                    lastNumber = 1;
                    break;
            }
        }
        return decimal;
    }

    /**
     * Compares only with the value just to the right; an empty string gives 0.
     */
    public static int processDecimal(int decimal, int lastNumber,
                                     int lastDecimal) {
        if (lastNumber > decimal) {
            return lastDecimal - decimal;
        } else {
            return lastDecimal + decimal;
        }
    }

    // gestion des photos, videos et audios
    public void addPhoto(DescriptionFichier df){
        // The field is replaced by the array that DescriptionFichier.addDescriptionFichier returns
        // for the current array, which may be null, and the new entry.
        this.photos = DescriptionFichier.addDescriptionFichier(this.photos, df);
    }
    public void addVideo(DescriptionFichier df){
        this.videos = DescriptionFichier.addDescriptionFichier(this.videos, df);
    }
    public void addAudio(DescriptionFichier df){
        this.audios = DescriptionFichier.addDescriptionFichier(this.audios, df);
    }

    /**
     * True as soon as one entry has a non-null section list, even if that list is empty; a null or
     * empty input gives false.
     */
    public static boolean existeSection(List<Carotte> lc)
    {
        if (lc==null  || lc.size()==0)
            return false;

        for (Carotte c : lc)
        {
            if (c.hasSections())
                return true;
        }

        return false;
    }


    /**
     * Does nothing when lSections is null. Otherwise each section is passed to
     * GereCarotte.suppCarotte with false, then the id string, section list and core pieces are
     * cleared.
     */
    public void suppSections()
    {
        Log.i(TAG, "supp des sections de " + getNomCarotte());
        if (this.hasSections())
        {
            for (int i = 0 ; i<lSections.size() ; i++)
            {
                GereCarotte.suppCarotte(lSections.get(i), false);
            }

            this.carSection 	= "";
            this.lSections 		= null;
            this.lCorePieces 	= null;
        }
    }


    //****************************************************************************
    //
    //          METHODES DE CALCUL
    //
    //****************************************************************************


    private void majSuggestedShift(List<Carotte> lc) {

        // Run 1 of a hole takes its suggested shift from the pilot before it in the list; later
        // runs take the liner length of the previous run of the same hole.
        if(this.carRun == 1) {
            // Cas du premier run, il faut aller chercher la l2c du pilote
            Carotte pil = getPilotePrec(lc, this.carTrou, this.carRun);
            // Example: a pilot with lTopSedi2Thread 250 and a piston length of 200 on this
            // carottier gives a suggested shift of 50; with no pilot found it is 0.
            if (pil != null)
                this.carSuggestedShift = pil.getCarLTopSedi2Thread() - carottier.getlPiston();
            else
                this.carSuggestedShift = 0;
        } else {

            // Sinon il faut aller chercher le shift du dernier run
            Carotte runPrec = getCarotteRun(lc, this.carTrou, this.carRun - 1);
            // The suggested shift is 0 when the previous run is missing or has no carottier.
            if (runPrec != null && runPrec.getCarottier() != null)
                this.carSuggestedShift = runPrec.getCarottier().getlLiner();
            else
                this.carSuggestedShift = 0;
        }
    }

    /**
     * Shift reel = shift si il existe sinon le shift suggéré
     * @return
     */
    public float getShiftReel() {
        // The entered shift wins only if it is above VAL_NUL; otherwise the suggested shift is
        // used.
        if (this.carShift>RootParams.VAL_NUL)
        {
            return this.carShift;
        }
        return this.carSuggestedShift;
    }

    /**
     * Run 1 measures how far the real shift differs from the suggested one; later runs continue
     * from the previous run's piston depth.
     */
    private void majZTopSedi(List<Carotte> lc) {

        if(this.carRun == 1) {
            // With no entered shift, the real shift equals the suggested one, so the top is 0. A
            // shift of 70 against 50 gives a top of 20.
            this.carZTopSedi = this.getShiftReel() - this.carSuggestedShift;

            // A negative top becomes water length instead. For example, a shift of 40 against 50
            // gives lWater 10 and top 0.
            if(this.carZTopSedi < 0) {
                this.carLWater = -this.carZTopSedi;
                this.carZTopSedi = 0;
            } else
                this.carLWater = 0;

        } else {

            // Example: previous run zPiston 100 and real shift 600 give a top of 700; with no
            // previous run the top is 0.
            Carotte runPrec = getCarotteRun(lc, this.carTrou, this.carRun - 1);
            if (runPrec != null)
                this.carZTopSedi = runPrec.getCarZPiston() + this.getShiftReel();
            else
                this.carZTopSedi = 0;
        }
    }

    /**
     * Calcul de zBottom de piston
     * = zTopSedi-lWater pour le premier run
     * = zPiston run precedent +shift
     * @return
     */
    public float calcZPiston(List<Carotte> lc) {
        // Recomputed on every calcRunVars call. For runs after the first it uses the same formula
        // as majZTopSedi, so the piston depth matches the top computed from the same list.
        if(this.carRun == 1)
            return this.carZTopSedi-this.carLWater;
        else
        {
            Carotte runPrec = getCarotteRun(lc, this.carTrou, this.carRun - 1);
            if (runPrec != null)
                return runPrec.getCarZPiston() + this.getShiftReel();
            else
                return 0;
        }
    }

    /**
     * ZbottomSedi = zPiston + lWater + lSedi
     * @return
     */
    public float calcZBottomSedi() {
        // Example: zPiston 100, lWater 20 and lSedi 850 give 970.
        return this.carZPiston+this.carLWater+this.carLSedi;
    }

    /**
     *  ZBottomLiner = ZPiston + lWater + lSedi + lLostBottom
     * @return
     */
    public float calcZBottomLiner() {
        // Adds the lost bottom length to the sediment bottom, so with lLostBottom 5 the earlier
        // example gives 975.
        return this.carZPiston+this.carLWater+this.carLSedi+this.carLLostBottom ;
    }

    /**
     * zBottomRun = zBottomLiner + perte systematique du bas du carottier
     * @return
     */
    public float calcZBottomRun() {
        // Reads the stored carZBottomLiner field, so calcZBottomLiner must have been stored first.
        // A systematic loss of 10 turns 975 into 985.
        return this.carZBottomLiner+this.carottier.getSystematicBottomLoss();
    }

    /**
     * LRun = zBottomRun - zPiston + perte piston du carottier
     * @return
     */
    private float calcLRun() {
        // Example: zBottomRun 985, zPiston 100 and a piston loss of 3 give a run length of 888.
        return this.carZBottomRun - this.carZPiston + this.getCarottier().getlPistonLoss();
    }


    /**
     * calcule les valeurs du run
     * @param value : variable en cours de changement
     */
    public float calcRunVars(List<Carotte> lc, String value){

        // Without a carottier nothing is computed and the fields stay as they are.
        if (carottier == null)
            return 0;

        // Unset water and lost lengths are raised to 0 so they can be added safely into the sums
        // below.
        if (carLWater <= RootParams.VAL_NUL )
            carLWater = 0;

        if (carLLostBottom <= RootParams.VAL_NUL)
            carLLostBottom = 0;

        // une nouvelle valeur vient d'etre entrée
        // recalcul des données automatiques

        // c'est un nouveau run ou des valeurs de carottiers ont ete renseignées
        if (value.equalsIgnoreCase("newRun") || (value.equalsIgnoreCase("newCarottier"))) {
            // A new run or a changed carottier first refreshes the suggested shift and then the
            // top, in that order, because majZTopSedi reads carSuggestedShift.
            majSuggestedShift(lc);
            majZTopSedi(lc);
            this.carLSedi = carottier.getlLinerUtil();
        }

        // A shift edit changes the top but leaves the suggested shift alone.
        if (value.equalsIgnoreCase("carShift"))
            majZTopSedi(lc);


        // The piston depth must be set before the bottoms, because each bottom formula starts from
        // carZPiston.
        carZPiston = calcZPiston(lc);

        // value must be non-null. Only the "carLSedi" input keeps a user-entered sediment length;
        // every other input derives it from the liner.
        majLSedi = value.equalsIgnoreCase("carLSedi");
        if(!majLSedi) {
            // Example: usable liner 900, water 20 and lost 5 give lSedi 875.
            carLSedi = carottier.getlLinerUtil() - carLWater -carLLostBottom;
        }
        else
        {
            if (carLSedi <= RootParams.VAL_NUL)
                carLSedi = 0;
        }

        // The order matters: the liner bottom and sediment bottom come from zPiston, then the run
        // bottom reads the stored liner bottom, then the run length reads the stored run bottom.
        carZBottomLiner = calcZBottomLiner();
        carZBottomSedi  = calcZBottomSedi();
        carZBottomRun = calcZBottomRun();
        carLRun = calcLRun();

        // A core-catcher piece is placed at the sediment bottom, with both its top and bottom set
        // to carZBottomSedi.
        if (isRecupCoreCatcher())
        {
            getRecupCoreCatcher().setzTopPrelev(carZBottomSedi);
            getRecupCoreCatcher().setzBottomPrelev(carZBottomSedi);
        }


        // Returns what is left of the usable liner. This is 0 when lSedi was derived; an entered
        // lSedi of 850 with liner 900, water 20 and lost 5 leaves 25.
        return carottier.getlLinerUtil() - carLSedi - carLWater - carLLostBottom;
    }

    /**
     * Scans backwards for the matching run, then keeps going backwards from the entry before it to
     * the nearest PIL of any hole. If no pilot is found, both loops run out and null is returned.
     */
    private  Carotte getPilotePrec(List<Carotte> lc, int trou, int run){
        for (int i = lc.size()-1 ; i >= 0 ; i--) {
            Carotte c = lc.get(i);
            if (c.getCarTrou() == trou && c.getCarRun() == run && c.getCarType()==DataType.RUN) {
                // je cherche le dernier pilote avant ce run concerné
                i--;
                for( ; i>=0 ; i--)
                {
                    Carotte cprec = lc.get(i);
                    if (cprec.getCarType()== DataType.PIL)
                    {
                        return cprec;
                    }
                }
            }
        }
        // pas de pil detecté avant...
        return null;
    }

    /**
     * Returns the first RUN in list order with this hole and run number, or null.
     */
    private Carotte getCarotteRun(List<Carotte> lc, int trou, int run){
        for (Carotte c : lc) {
            if (c.getCarTrou() == trou && c.getCarRun() == run && c.getCarType()==DataType.RUN) {
                return c;
            }
        }
        return null;
    }

    /**
     * Only runs 0 to 9 are zero-padded: 7 gives "07" and 12 gives "12".
     */
    public String formatRun2digits() {
        return ((carRun < 10) ? "0" : "") + carRun;
    }

    /**
     * Affichage carottes dans la liste (pour liste RECAP)
     */
    @Override
    public String toString() {
        // Three left-aligned columns, each at least 20 characters wide, for name, storage place
        // and responsible; longer values are not cut. All three fields must be non-null.
        return String.format("%-20s %-20s %-20s", this.nomCarotte.trim(),
                this.lieuStockage.trim(), this.piOldCarotte.trim());
    }

    /**
     * A pilot shows "Pi"; any other type shows its hole letter, 1 giving A.
     */
    private String getCarTrouAsString() {

        if(this.carType == DataType.PIL)
            return "Pi";

        char ch = 'A';
        ch = (char)((ch + this.carTrou) - 1);
        return Character.toString(ch);
    }

    /**
     * Picks the number that matters for the type: the run for RUN and SEC, the pilot for PIL,
     * otherwise the hole.
     */
    public int getRunPil()
    {
        if(this.carType== DataType.RUN || this.carType== DataType.SEC)
            return this.carRun;
        else
        {
            if(this.carType== DataType.PIL)
                return this.carPil;
            else
                return this.carTrou;
        }
    }

    /**
     * Renvoie le trou sous forme d'un string (1--> A, 2 --> B, 3--> C,...
     * @param trou
     * @return Renvoie le trou sous forme d'un string (1--> A, 2 --> B, 3--> C,...
     */
    public static String getCarTrouAsString(int trou) {
        // Holes 1 to 26 become A to Z; larger numbers come back as digits, so 27 gives "27". It
        // expects holes of at least 1.
        char ch = 'A';
        if (trou<=26)
        {
            ch = (char)((ch + trou) - 1);
            return Character.toString(ch);
        }
        else {
            return "" + trou;
        }
    }

    /**
     * recherche la position de la carotte dans la liste du terminal
     * @param realId : identifiant de la carotte dans la BD mobile
     * @return l'index de la carotte, autrement -1
     */
    public static int getCarotteIndexById(long realId)
    {
        // Compares ids exactly and returns the first index found.
        for(int i = 0; i < MainActivity.lCarottes.size(); i++) {
            if(MainActivity.lCarottes.get(i).getBddId() == realId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * recherche index de la carotte dans la liste du terminal
     * @param nomCar : nom de la carotte à tester
     * @return l'index de la carotte dans la liste des carottes, autrement -1
     */
    private static int getCarotteIndex(String nomCar)
    {
        // Same case-insensitive name match as getCarotteByName, but returns the position in the
        // list.
        for(int i = 0; i < MainActivity.lCarottes.size(); i++) {
            if(MainActivity.lCarottes.get(i).getNomCarotte().equalsIgnoreCase(nomCar)) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Ajout d'une carotte à la liste des carottes
     * @param carCour       : carotte à ajouter dans la liste
     * @param modifier      : est ce une modification d'une carotte (sinon : ajout)
     */
    public static void add(Carotte carCour, boolean modifier)	{

        // In edit mode the entry with the same name is replaced in place. If no entry has that
        // name, nothing is added.
        if (modifier)
        {
            int i = getCarotteIndex(carCour.getNomCarotte());

            if (i>=0) {
                MainActivity.lCarottes.set(i, carCour);
            }
        }
        else {
            // Appends without checking for an existing entry with the same name.
            MainActivity.lCarottes.add(carCour);
        }
    }


    // GETTERS / SETTERS
    public long getBddId() {
        return bddId;
    }
    public void setBddId(long bddId) {
        this.bddId = bddId;
    }
    public String getSiteGeo() {
        return siteGeo;
    }
    public void setSiteGeo(String siteGeo) {
        this.siteGeo = siteGeo;
    }
    public String getCodeSite() {
        return codeSite;
    }
    public void setCodeSite(String codeSite) {
        this.codeSite = codeSite;
    }
    public int getNumCore() {
        return numCore;
    }
    public void setNumCore(int numCore) {
        this.numCore = numCore;
    }
    public GeoLoc getGeoloc() {
        return geoloc;
    }
    public void setGeoloc(GeoLoc geoloc) {
        this.geoloc = geoloc;
    }
    public Personnel[] getResponsables() {
        return responsables;
    }
    public void setResponsables(Personnel []responsables) {
        this.responsables = responsables;
    }
    public Calendrier getDatePrelevement() {
        return datePrelevement;
    }
    public void setDatePrelevement(Calendrier datePrelevement) {
        this.datePrelevement = datePrelevement;
    }
    public void setLieuStockage(String lieuStockage) {
        this.lieuStockage = lieuStockage;
    }
    public String getLieuStockage() {
        return lieuStockage;
    }
    public String getNomCarotte()
    {
        return nomCarotte;
    }
    public void setNomCarotte(String nom)
    {
        this.nomCarotte = nom;
    }
    public org.talrilio.rmmobile.data.shared.DescriptionFichier[] getPhotos() {
        return photos;
    }
    public void setPhotos(org.talrilio.rmmobile.data.shared.DescriptionFichier[] photos) {
        this.photos = photos;
    }
    public float getDiametre() {
        return diametre;
    }
    public void setDiametre(float diametre) {
        this.diametre = diametre;
    }
    public float getCarBathy() {
        return carBathy;
    }
    public void setCarBathy(float carBathy) {
        this.carBathy = carBathy;
    }
    public ConfigCarottier getCarottier()
    {
        return carottier;
    }
    public void setCarottier(ConfigCarottier carottier)
    {
        this.carottier = carottier;
    }
    public String getRemarquesSurCarottage() {
        return remarquesSurCarottage;
    }
    public void setRemarquesSurCarottage(String remarquesSurCarottage) {
        this.remarquesSurCarottage = remarquesSurCarottage;
    }
    /**
     * Reads the year from datePrelevement, so the date must be set before a name is built.
     */
    public String getAnnee2digits() {
        return datePrelevement.getAnnee2digits();
    }

    public String getCarSection() {
        return carSection;
    }

    public void setCarSection(String carSection) {
        this.carSection = carSection;
    }

    public int getCarRun() { return carRun; }

    public void setCarRun(int carRun) { this.carRun = carRun; }

    public String getIGSN() {
        return IGSN;
    }
    public void setIGSN(String iGSN) {
        IGSN = iGSN;
    }
    public void setMission(Mission mission) {
        this.mission = mission;
    }
    public Mission getMission() {
        return mission;
    }
    public DataType getCarType()
    {
        return carType;
    }
    public void setCarType(DataType carType) {this.carType = carType;}
    public int getCarTrou() {
        return carTrou;
    }
    public void setCarTrou(int carTrou) {
        this.carTrou = carTrou;
    }
    public float getCarShift() {
        return carShift;
    }
    public void setCarShift(float carShift) {
        this.carShift = carShift;
    }
    public float getCarSuggestedShift() {
        return carSuggestedShift;
    }
    public void setCarSuggestedShift(float carSuggestedShift) {
        this.carSuggestedShift = carSuggestedShift;
    }
    public boolean isCarUncertainShift() {
        return carUncertainShift;
    }
    public void setCarUncertainShift(boolean carUncertainShift) {
        this.carUncertainShift = carUncertainShift;
    }
    public float getCarZTopSedi() {
        return carZTopSedi;
    }
    public void setCarZTopSedi(float carZTopSedi) {
        this.carZTopSedi = carZTopSedi;
    }
    public boolean isCarUncertainZTopSedi() {
        return carUncertainZTopSedi;
    }
    public void setCarUncertainZTopSedi(boolean carUncertainZTopSedi) {
        this.carUncertainZTopSedi = carUncertainZTopSedi;
    }
    public float getCarLSedi() {
        return carLSedi;
    }
    public void setCarLSedi(float carLSedi) {
        this.carLSedi = carLSedi;
    }
    public float getCarLLostBottom() {
        return carLLostBottom;
    }
    public void setCarLLostBottom(float carLLostBottom) {
        this.carLLostBottom = carLLostBottom;
    }
    public float getCarLWater() {
        return carLWater;
    }
    public void setCarLWater(float carLWater) {
        this.carLWater = carLWater;
    }
    public float getCarLTopSedi2Thread() {
        return carLTopSedi2Thread;
    }
    public void setCarLTopSedi2Thread(float carLTopSedi2Thread) {
        this.carLTopSedi2Thread = carLTopSedi2Thread;
    }
    public int getCarPil() {
        return carPil;
    }
    public void setCarPil(int carPil) {
        this.carPil = carPil;
    }
    /**
     * A RUN with hole 2 and run 3 gives "B-03". Any other type gives "Pil-" and the padded pilot
     * number; "-NUL" is added when the record is aborted, for example "B-03-NUL".
     */
    public String getCarCode()
    {
        return ((this.carType== DataType.RUN) ? this.getCarTrouAsString()+"-"+formatRun2digits() :
                "Pil-"+((this.carPil<10)?"0"+this.carPil : this.carPil))+(isAborted()?"-NUL":"");
    }
    public float getCarZBottomSedi() {
        return carZBottomSedi;
    }
    public void setCarZBottomSedi(float carZBottomSedi) {
        this.carZBottomSedi = carZBottomSedi;
    }
    public float getCarZBottomLiner() {
        return carZBottomLiner;
    }
    public void setCarZBottomLiner(float carZBottomLiner) {
        this.carZBottomLiner = carZBottomLiner;
    }
    public float getCarZBottomRun() {
        return carZBottomRun;
    }
    public void setCarZBottomRun(float carZBottomRun) {
        this.carZBottomRun = carZBottomRun;
    }
    public float getCarZPiston() {
        return carZPiston;
    }
    public void setCarZPiston(float carZPiston) {
        this.carZPiston = carZPiston;
    }
    public float getCarLRun() {
        return carLRun;
    }
    public void setCarLRun(float carLRun) {
        this.carLRun = carLRun;
    }
    public float getCarSystematicLoss() {
        return carSystematicLoss;
    }
    public void setCarSystematicLoss(float carSystematicLoss) {
        this.carSystematicLoss = carSystematicLoss;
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
    public TypeMatiere getCarMatiere() {
        return carMatiere;
    }
    public void setCarMatiere(TypeMatiere carMatiere) {
        this.carMatiere = carMatiere;
    }
    public TypeEnvironnement getTypeEnvironnement() {
        return envType;
    }
    public void setTypeEnvironnement(TypeEnvironnement envType) {
        this.envType = envType;
    }
    public String getPrivate() {
        return isPrivate;
    }
    public void setPrivate(String priv) {
        isPrivate = priv;
    }
    public boolean isAborted() {
        return isAborted;
    }
    public void setAborted(boolean aborted) {
        isAborted = aborted;
    }
    public void setPiOldCarotte(String piOldCarotte) {
        this.piOldCarotte = piOldCarotte;
    }
    public String getPiOldCarotte() {
        return piOldCarotte;
    }

    /**
     * Stores the left and right edges used to place this record's liner in the schema.
     */
    public void setSchemaLiner(float left, float right) {
        this.schemaXinf = left;
        this.schemaXsup = right;
    }

    public float getSchemaXinf() {
        return schemaXinf;
    }
    public float getSchemaXsup() {
        return schemaXsup;
    }

    public int getIdxCar() {
        return this.idxCar;
    }

    public void setIdxCar(int idxCar) {
        this.idxCar = idxCar;
    }

    public int getColCar() {
        return colCar;
    }

    public void setColCar(int colCar) {
        this.colCar = colCar;
    }

    public boolean isLast()
    {
        return isLast;
    }

    public void setLast(boolean aLast) {
        isLast = aLast;
    }

    public void setCarLCap2Cap(float carLTotal) {
        this.carLCap2Cap = carLTotal;
    }

    public float getCarLCap2Cap() {
        return carLCap2Cap;
    }

    /**
     * True when a core-catcher piece is attached; calcRunVars then sets its depths.
     */
    public boolean isRecupCoreCatcher() {
        return recupCoreCatcher != null;
    }

    public CorePiece getRecupCoreCatcher() {
        return recupCoreCatcher;
    }

    public void setRecupCoreCatcher(CorePiece recupCoreCatcher) {
        this.recupCoreCatcher = recupCoreCatcher;
    }

    /**
     * Stays false for a list that is empty, including the empty list getlCorePieces creates.
     */
    public boolean isRecupCorePieces() {
        return lCorePieces != null && lCorePieces.size()>0;
    }
    public List<CorePiece> getlCorePieces()
    {
        // Creates and keeps an empty list the first time it is read.
        if (lCorePieces==null)
            lCorePieces = new ArrayList<>();
        return lCorePieces;
    }

    public boolean isCutMarine() {
        return cutMarine;
    }

    public void setCutMarine(boolean cutMarine) {
        this.cutMarine = cutMarine;
    }

    public void setlCorePieces(List<CorePiece> lCorePieces) {
        this.lCorePieces = lCorePieces;
    }

    public boolean isMajLSedi() {
        return majLSedi;
    }

    public void setMajLSedi(boolean majLSedi) {
        this.majLSedi = majLSedi;
    }

    public Plateforme getCarPlateforme() {
        return carPlateforme;
    }

    public void setCarPlateforme(Plateforme carPlateforme) {
        this.carPlateforme = carPlateforme;
    }

    public String getNomCarotteOptionnel() {
        return nomCarotteOptionnel;
    }

    public void setNomCarotteOptionnel(String nomCarotteOptionnel) {
        this.nomCarotteOptionnel = nomCarotteOptionnel;
    }

    /**
     * Starting from "", adding "S1" then "S2" gives ",S1,S2".
     */
    public void addCarSection(String section) {
        this.carSection += ","+section;
    }
}
