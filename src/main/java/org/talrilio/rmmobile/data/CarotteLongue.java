/*
 * Groups cores (Carotte) that share a site code and a core number into one long core, and manages
 * the shared registry MainActivity.lLongCarottes through static methods. getCreeLongCarotte,
 * getCarotteLongue and maxNumCore match entries by code, ignoring case. insere instead matches
 * site, code and number exactly, and adds a new long core when nothing matches. insereSection
 * attaches a section to the first member core whose name it contains. Instance methods build
 * display statistics over the member list: counts, maximum depth, a virtual core spanning all
 * runs, and a recovery percentage derived from gaps between successive runs in one hole.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;
import org.talrilio.rmmobile.data.shared.RootParams;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.Calendrier;

/**
 * CarotteLongue : regroupe des runs et pilotes sous un meme site et avec le meme numero
 */
public class CarotteLongue implements Serializable {
	private static final String TAG = "CarotteLongue";
	
	private String siteGeo;
	private Calendrier datePrelevement;
	private String codeSite;
	private int numCore;
	private Plateforme plateforme;
	/**
	 * Members are kept in insertion order; getRecoveryPcent relies on entries of the same hole
	 * being adjacent.
	 */
	private List<Carotte> lCarottes;
	private TypeEnvironnement envType;
	private TypeMatiere matType;
	private String isPrivate;
	private float carBathy;
	private String lieuStockage;

	/**
	 * May be null; getGeoloc then falls back to the first member.
	 */
	private GeoLoc geoloc;

	public CarotteLongue(String sitegeo, String codeSite, GeoLoc geoloc, int numcore, float carbathy,
			String repository,
			TypeEnvironnement envType, TypeMatiere matType,
			Plateforme pf) {
		// These defaults are overwritten by the arguments below, except isPrivate. The two static
		// lookups still run, so tlTypeEnvironnement[0] and lTypeMatiere must hold at least one
		// entry, or get(0) throws.
		this.siteGeo = "";
		this.datePrelevement = new Calendrier();
		this.isPrivate = "0";
		this.codeSite = "";
		this.carBathy = RootParams.VAL_NUL;
		this.lieuStockage = "";
		this.envType = MainActivity.tlTypeEnvironnement[0].getTypeEnvironnements().get(0);
		this.matType = MainActivity.lTypeMatiere.getTypeMatieres().get(0);

		siteGeo = sitegeo;
		// The date becomes a fresh Calendrier; getCreeLongCarotte and insere set the date again
		// after construction.
		datePrelevement = new Calendrier();
		this.codeSite = codeSite;
		numCore = numcore;
		this.envType = envType;
		this.matType = matType;
		carBathy = carbathy;
		lCarottes = new ArrayList<Carotte>();
		plateforme = pf;
		lieuStockage = repository;

		this.geoloc = geoloc;
	}

	/**
	 * Appends a dot when the code ends in a digit, so "LAC2" becomes "LAC2." while "LAC" and ""
	 * are unchanged. This keeps the year digits that follow separate from the code's own digits. A
	 * null code throws.
	 */
	private static String modCodeSite(String codesite){
		String cs = codesite;
		if ( (cs.length()>0) && Character.isDigit( cs.charAt( cs.length()-1 ) ) ){
			cs += ".";
		}
		return cs;
	}
	
	/**
	 * The name is the dotted code, then the two-digit year of datePrelevement, a hyphen and
	 * numCore converted by Carotte.decimal2Romain. For example, "LAC2" with core 3 gives "LAC2."
	 * followed by the year digits, "-" and the converted 3.
	 */
	public String getCarLongueName(){
		return modCodeSite(codeSite) + datePrelevement.getAnnee2digits() + "-" + 
			Carotte.decimal2Romain(numCore);
	}
	
	/**
	 * Takes the year from a new Calendrier instead of a stored date, so a name can be built
	 * without an instance.
	 */
	public static String getCarLongueName(String codesite, int numcore){
		return modCodeSite(codesite) + new Calendrier().getAnnee2digits() + "-" + 
			Carotte.decimal2Romain(numcore);
	}
	
	/** Une carotte virtuelle donne la longueur totale couverte par les runs */
	public Carotte toVirtual(){
		// Returns null for an empty list; a null list throws here.
		if (getlCarottes().size() < 1){ return null; }
		// zmin starts far above any depth and zmax at 0, so the first run sets both bounds.
		float zmin = 100000000; //max value
		float zmax = 0;
		Carotte car = null;
		for (int i=0; i< getlCarottes().size(); i++){
			if(getlCarottes().get(i).getCarType() == DataType.RUN){
				if (car == null){ 
					// The first RUN found is cloned as the template; runs after it only widen the
					// span.
					car = getlCarottes().get(i).cloneCarotte(false); 
				}
				zmin = Math.min(zmin, getlCarottes().get(i).getCarZTopSedi());
				zmax = Math.max(zmax, getlCarottes().get(i).getCarZBottomSedi());
			}
		}
		if (car != null){
			car.setNomCarotte(getCarLongueName());
			car.setCarType(DataType.VIRT);
			// The length covers the top-most top to the bottom-most bottom, so runs 0–100 and
			// 90–250 give 250. Gaps between runs are included in this length.
			car.setCarLSedi(zmax-zmin);
			return car;
		} else {
			return null;
		}
	}
	
	public float lgMax(){
		Carotte v = toVirtual();
		if(v != null){ 
			return v.getCarLSedi();
		} else {
			// 100 is returned when there is no run at all.
			return 100f;
		}
	}

	/**
	 * recherche si la reference d'une carotte longue existe deja, sinon la cree
	 */
	public static CarotteLongue getCreeLongCarotte(String sitegeo, String codeSite, GeoLoc geoloc, int numcore, float carbathy,
												   String repository,
												   TypeEnvironnement envType, TypeMatiere matType,
												   Plateforme pf){
		// Matching ignores sitegeo and compares the code case-insensitively. When a match exists,
		// every other argument is ignored.
		List<CarotteLongue> mainL = MainActivity.lLongCarottes;
		for (int i=0; i<mainL.size(); i++){
			if(mainL.get(i).codeSite.equalsIgnoreCase(codeSite) && mainL.get(i).numCore == numcore){
				return mainL.get(i);
			}
		}
		CarotteLongue newL = new CarotteLongue(sitegeo, codeSite, geoloc, numcore, carbathy, repository, envType, matType, pf);
		newL.setDatePrelevement(new Calendrier());
		// Adding the new long core to the shared registry lets later lookups return it.
		mainL.add(newL);
		return newL;
	}  
	
	public static boolean existeSection(){
		// verifier des sections dans les carottes
		if ( (MainActivity.lLongCarottes == null) || (MainActivity.lLongCarottes.size() == 0)){
			// A null or empty registry means no sections.
			return false;
		}
		for (CarotteLongue lc: MainActivity.lLongCarottes){
			if ( Carotte.existeSection(lc.getlCarottes()) ){
				return true;
			}	
		}
		return false;
	}
	
	/** renvoi une reference explicite de carotte longue **/
	public static CarotteLongue getCarotteLongue( String codeSite, int numcore ){
		// Uses the same matching as getCreeLongCarotte, but returns null instead of creating an
		// entry.
		List<CarotteLongue> mainL = MainActivity.lLongCarottes;
		for (int i=0; i<mainL.size(); i++){
			if(mainL.get(i).codeSite.equalsIgnoreCase(codeSite) && mainL.get(i).numCore == numcore){
				return mainL.get(i);
			} 
		}
		return null;
	}
	
	/** Renvoie la valeur maximale du numcore pour ce code site **/
	public static int maxNumCore(String codesite){
		// Starts at 0, so 0 is returned when no entry has this code. Codes "LAC" with cores 1 and
		// 3 return 3.
		int numcore = 0;
		List<CarotteLongue> mainL = MainActivity.lLongCarottes;
		for (int i=0; i<mainL.size(); i++){
			if ( mainL.get(i).codeSite.equalsIgnoreCase(codesite) && 
				mainL.get(i).numCore > numcore){
				numcore = mainL.get(i).numCore;
			}
		}
		return numcore;
	}

	/**
	 * All three comparisons are case-sensitive, unlike the registry lookups by code.
	 */
	public boolean egale(String sitegeo, String codesite, int numcore){
		return 
			(siteGeo.equals(sitegeo)) &&
				(codeSite.equals(codesite)) &&
				numCore == numcore;
	}
	
	public static void insere(Carotte car){
		boolean toAdd = true;
		List<CarotteLongue> mainL = MainActivity.lLongCarottes;
		for (int i=0; i<mainL.size(); i++){
			// The core joins the first long core with equal site, code and number, so "lac" and
			// "LAC" land in different groups here.
			if ( mainL.get(i).egale(car.getSiteGeo(), car.getCodeSite(), car.getNumCore()) ){
				mainL.get(i).getlCarottes().add(car);
				toAdd = false;
				break;
			}
		}
		if (toAdd) {
			CarotteLongue newCL = new CarotteLongue(car.getSiteGeo(), car.getCodeSite(), car.getGeoloc(), car.getNumCore(),
					car.getCarBathy(), car.getLieuStockage(), car.getTypeEnvironnement(), car.getCarMatiere(),
					car.getCarPlateforme());
			// A new long core takes its sampling date from the core that created it.
			newCL.setDatePrelevement(car.getDatePrelevement());
			newCL.getlCarottes().add(car);
			mainL.add(newCL);
		}
	}

	public static boolean insereSection(Carotte section){
		// placer une section dans une des longues carottes
		List<CarotteLongue> mainL = MainActivity.lLongCarottes;
		for (int i=0; i<mainL.size(); i++){
			List<Carotte> lc = mainL.get(i).getlCarottes();
			for (int k=0; k<lc.size(); k++){
				// Matching is by substring, so a section named "X.21-II-A" goes to the first core
				// in registry order whose name it contains, such as "X.21-II". When nothing
				// matches, false is returned and the section is not stored.
				if ( section.getNomCarotte().contains(lc.get(k).getNomCarotte()) ){
					(lc.get(k)).addSection(section);
					return true;
				} 
			}
		}
		return false;
	}
	
	/** Affichage des statistiques **/
	public String getNbSections(){
		if(lCarottes == null){ return "";}
		int secs = 0;
		for (int i=0; i<lCarottes.size(); i++){
			Carotte c = lCarottes.get(i);
			// Aborted cores are skipped, and a core without sections counts as one. Two sections
			// plus one plain core give "3 sections". Zero gives "0 section", because the plural
			// applies only above 1.
			if (!c.isAborted()){
				if (c.hasSections())
					secs += c.getlSections().size();
				else 
					secs++;
			}
		}
		return secs + ((secs>1)?" sections" : " section");
	}
	
	public boolean hasPilotes(){
		for (int i=0; i<lCarottes.size(); i++){
			if( lCarottes.get(i).getCarType() == DataType.PIL ){
				return true;
			}
		}
		return false;
	}
	
	public String getNbRunsPilotes(){
		if(lCarottes == null){ return "";}
		int pils = 0;
		int runs = 0;
		for (int i=0; i<lCarottes.size(); i++){
			Carotte c = lCarottes.get(i);
			// Only PIL and RUN entries are counted; other types add nothing.
			pils += (c.getCarType() == DataType.PIL)?1:0;
			runs += (c.getCarType() == DataType.RUN)?1:0;
		}
		return pils + ((pils>1)?" pilots / " : " pilot / ") +
			   runs + ((runs>1)?" runs" : " run");
	}
	public String getNbRuns(){
		if(lCarottes == null){ return "";}
		int runs = 0;
		for (int i=0; i<lCarottes.size(); i++){
			runs += (lCarottes.get(i).getCarType() == DataType.RUN)?1:0;
		}
		return runs + ((runs>1)?" runs" : " run");
	}
	
	public String getNbHoles(){
		if(lCarottes == null){ return "";}
		int holes = 0;
		for (int i=0; i<lCarottes.size(); i++){
			// Reports the highest hole number, not a count of distinct holes: holes 1 and 3 give
			// "3 holes".
			holes = Math.max(holes, lCarottes.get(i).getCarTrou());
		}
		return holes + ((holes>1)?" holes" : " hole");
	}
	public String getProfondeurMax(){
		float pmax = 0.0f;
		for (int i=0; i<lCarottes.size(); i++){
			pmax = Math.max(pmax, lCarottes.get(i).getCarZBottomSedi());
		}
		// The depth is divided by 100 and printed with a dot separator, so 245 gives "2.45 m".
		return String.format(Locale.ENGLISH,"%.2f", pmax/100f ) + " m";
	}
	
	/**
	 * One gap between a run's bottom (inf) and the next run's top (sup); invalide zeroes both so
	 * the gap adds nothing to the sum.
	 */
	private class Perte{
		public float inf;
		public float sup;
		
		public Perte(float i, float s){
			this.inf = i;
			this.sup = s;
		}
		
		public void invalide(){
			inf = 0; 
			sup = 0;
		}
	}
	
	public String getRecoveryPcent(){
		// sommer les pertes et prendre la profondeur max recuperee
		float pmax = 0.0f;
		for (int i=0; i<lCarottes.size(); i++){
			pmax = Math.max(pmax, lCarottes.get(i).getCarZBottomSedi());
		}
		/** calcul des pertes
		 * Perte = du Bottom d'un run jusqu'au Top du run suivant dans le meme trou.
		 * Les pertes recouvertes par un run d'un autre trou sont ensuite
		 * invalidees ou reduites.
		 **/
		int trou = 1;
		// trou starts at 1; when the first entry has another hole, the inner loop is skipped and
		// the hole is taken from that entry.
		int i = 0;
		List<Perte> lpertes = new ArrayList<Perte>();
		// Entries are walked in runs of the same hole number; after each run the current hole
		// becomes that of the next entry, so losses are only taken within one run.
		while( i<lCarottes.size()) {
			/** descendre jusqu'au trou prochain **/
			while( (i<lCarottes.size()) && (lCarottes.get(i).getCarTrou() == trou) ) {
				// A gap is recorded only between a RUN and the directly following RUN in the same
				// hole, so runs 0–100 and 110–200 give the gap 100–110.
				if (	(lCarottes.get(i).getCarType() == DataType.RUN) 
						&& (i<lCarottes.size()-1)
						&& lCarottes.get(i+1).getCarType() == DataType.RUN
						&& lCarottes.get(i+1).getCarTrou() == trou){
					lpertes.add( new Perte(lCarottes.get(i).getCarZBottomSedi(),
										   lCarottes.get(i+1).getCarZTopSedi()) );
				}
				i++;
			}
			if (i<lCarottes.size()) trou = lCarottes.get(i).getCarTrou();
		}
		
		/** Rechercher les cas d'inclusion **/
		// pt niveau de perte,
		// k run pouvant recouvrir la perte
		for (int pt=0; pt< lpertes.size(); pt++){
			// Every run, from any hole, is tested against each gap. A run reaching past both ends
			// zeroes the gap, and a run overlapping only one end trims that end. Gap 100–110
			// against run 50–105 becomes 105–110.
			for (int k=lCarottes.size()-1 ; k>=0; k--){
				Carotte c = lCarottes.get(k);
				if ( 	(c.getCarType() == DataType.RUN ) 
						&& ( c.getCarZTopSedi() < lpertes.get(pt).inf )
						&& ( c.getCarZBottomSedi() > lpertes.get(pt).sup )){
					// la perte est entierement recouverte par ce run
					lpertes.get(pt).invalide();
				} else if (		(c.getCarType() == DataType.RUN ) 
								&& ( c.getCarZTopSedi() < lpertes.get(pt).inf )
								&& ( c.getCarZBottomSedi() > lpertes.get(pt).inf )
								&& ( c.getCarZBottomSedi() < lpertes.get(pt).sup ) ){
					lpertes.get(pt).inf = c.getCarZBottomSedi();
				} else if (		(c.getCarType() == DataType.RUN ) 
								&& ( c.getCarZBottomSedi() > lpertes.get(pt).sup )
								&& ( c.getCarZTopSedi() > lpertes.get(pt).inf )
								&& ( c.getCarZTopSedi() < lpertes.get(pt).sup ) ){
					lpertes.get(pt).sup = c.getCarZTopSedi();
				}
			}
		}
		float perte = 0f;
		for (int t=lpertes.size()-1; t>=0; t--){
			perte += (lpertes.get(t).sup - lpertes.get(t).inf);
		}
		// The result is rounded and padded to three digits: pmax 200 with gaps totalling 10 gives
		// "recovery  95%". With pmax 0 the ratio is NaN, and Math.round turns it into 0.
		return "recovery " + String.format("%3d", Math.round( ((pmax - perte) / pmax)*100f)) + "%";
	}
	
	/** GETTERS AND SETTERS **/
	public Calendrier getDatePrelevement() {
		return datePrelevement;
	}

	public void setDatePrelevement(Calendrier datePrelevement) {
		this.datePrelevement = datePrelevement;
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

	public List<Carotte> getlCarottes() {
		// Returns the live list, which insere and insereSection modify directly.
		return lCarottes;
	}

	public void setlCarottes(List<Carotte> lCarottes) {
		this.lCarottes = lCarottes;
	}

	public String getSiteGeo() {
		return siteGeo;
	}

	public void setSiteGeo(String siteGeo) {
		this.siteGeo = siteGeo;
	}
	
	public TypeEnvironnement getTypeEnvironnement(){
		return this.envType;
	}
	public void setTypeEnvironnement(TypeEnvironnement envType){
		this.envType = envType;
	}
	
	public TypeMatiere getMatType() {
		return matType;
	}

	public void setMatType(TypeMatiere matType) {
		this.matType = matType;
	}

	public String getPrivate() {
		return isPrivate;
	}

	public void setPrivate(String privateIs) {
		this.isPrivate = privateIs;
	}
	public float getCarBathy() {
		return carBathy;
	}
	public void setCarBathy(float carBathy) {
		this.carBathy=carBathy;
	}

	public Plateforme getPlateforme() {
		return plateforme;
	}
	public String getLieuStockage() {
		return lieuStockage;
	}
	
	public void setLieuStockage(String repository) {
		this.lieuStockage = repository;
	}

	public void setPlateforme(Plateforme pf) {
		plateforme = pf;
	}

	public void setGeoloc(GeoLoc geoloc) {
		this.geoloc = geoloc;
	}

	public GeoLoc getGeoloc() {
		// Falls back to the first member's position, or null when the list is empty or null.
		if(this.geoloc != null){
			return geoloc;
		} else if(lCarottes != null && lCarottes.size()>0){
			return lCarottes.get(0).getGeoloc();
		} else return null;
	}
}
