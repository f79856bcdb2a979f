/*
 * Parses one mission XML file with SAX into a Mission object, and can also load every matching
 * file of the missions folder. startDocument creates the lists and startElement raises an "in"
 * flag and creates the current person, anchorage, tool configuration or photo. characters
 * accumulates text, and endElement trims that text and routes the closed tag to one handler chosen
 * by the flags. Any SAX warning or error sets bigPB, so getMissionToWeb, which must run after a
 * parse, returns an error mission instead of building one. Building a mission also rewrites the
 * usage lists of the shared MainActivity.lConfigCarottier configurations.
 */
package org.talrilio.rmmobile.xmlparsers;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.talrilio.rmmobile.data.Ancrage;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Projet;
import org.talrilio.rmmobile.data.shared.ConfigCarottierUsage;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.data.shared.Monitoring;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.Calendrier;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlMission2Web extends DefaultHandler {

	private static final String TAG = "XmlMission2Web";
	
	// mission2deal
	private Long bddId = 0L;
	/**
	 * dateSynchro starts at 1900-01-01 and keeps that value when the file has no date_synchro
	 * element or its text fails to parse; dateMaj stays null in those cases.
	 */
	private Calendrier dateMaj,
	dateSynchro = new Calendrier(1900, 1, 1);
	/**
	 * Both arrays are indexed by the ordinal of a Monitoring constant: an option whose type has
	 * ordinal 2 sets monitoring[2] to true and stores its remark in commentMonitoring[2]. Slots
	 * that no option names stay false and empty.
	 */
	private boolean monitoring[] = {false, false, false, false};
	private String commentMonitoring [] = {"", "", "", ""};
	private String codeMission, nomMission,
		participantsExt, descriptionTitre,  
		nomProjet, monitoringType, monitoringComm;
	private long projId;
	private Calendrier dateDebut, dateFin;
	/**
	 * Each one is replaced by a fresh Personnel when its opening tag is seen, so with several
	 * responsable_pi elements only the last survives; each stays null when its element is absent.
	 */
	private Personnel piMissionCour = null, 
		respMissionCour = null,
		corerMissionCour = null; 
	private List<Personnel> lParticipantsTalrilio;
	private List<Ancrage> lAncrage;
	// gestion des configurations du carottier
	private boolean seltools = false;
	/**
	 * Filled from tool_config elements; getMissionToWeb uses only their database id and usage
	 * list.
	 */
	private List<ConfigCarottier> lToolConfig;
	// et des photos
	protected boolean inUnphoto_description = false;
	protected List<DescriptionFichier> lfichier_photo_description = null;
	protected DescriptionFichier fichierDescCour = null;
	
	
	/**
	 * Text of the element being closed; created in startDocument and emptied after every
	 * endElement.
	 */
	private StringBuffer sbCarsLus = null;
	/**
	 * bigPB is set by any SAX warning, error or fatal error. The in* flags tell endElement which
	 * block a closing tag belongs to: startElement raises them and the matching closing tag lowers
	 * them.
	 */
	private boolean bigPB = false,
	inUnRespMission = false,
	inUnRespCorer = false,inUnRespPI = false,
	inUnParticipantMission = false, 
	inMonitoring = false,
	inOption = false;
	
	private Personnel partMissionCour;
	private ConfigCarottier configCour;
	// geoloc ancrage
	private Ancrage pAncrageCour;
	private String nomPAncrageCour = "";
	/**
	 * -1000 marks a coordinate not read yet. These values are not reset between anchorage options,
	 * so an option lacking a latitude takes the latitude of the previous option, or -1000 if none
	 * was read.
	 */
	private double latAncrageCour = -1000, 
		lonAncrageCour = -1000, 
		altAncrageCour = -1000;
	private boolean inAncrage = false,
		inToolConfig = false;
	
	
	
	/**
	 * Convertit un tableau de listes de descriptions de fichiers
	 * en tableau de tableaux (null pour une liste vide ou absente)
	 * @param tfichierDesc
	 * @param nbsites
	 * @return
	 */
	private DescriptionFichier[][]genDescFichier(
			List<DescriptionFichier>[]tfichierDesc, 
			int nbsites){

		// tfichierDesc must hold at least nbsites entries, or the loop throws
		// ArrayIndexOutOfBoundsException. Example: with nbsites 3 and the lists {2 items, empty,
		// null}, the result is {array of 2, null, null}.
		DescriptionFichier[][]fichiers = 
				new DescriptionFichier[nbsites][];
		 
		for (int i = 0; i < fichiers.length; i++){
			if (tfichierDesc[i] != null && tfichierDesc[i].size() > 0){
				// on a qqc a traiter
				fichiers[i] = new DescriptionFichier[tfichierDesc[i].size()];
				// toArray fills the presized array and returns it, keeping the list order.
				fichiers[i] = tfichierDesc[i].toArray(fichiers[i]);
			}else{
				fichiers[i] = null;
			}
		}
		
		return fichiers;
	}
	
	/**
	 * Renvoie une representation de l'objet mission lu dans le fichier<br>
	 * 
	 * @return mission, ou mission d'erreur si le parsing a echoue
	 */
	public Mission getMissionToWeb(){
		if (!bigPB){
			// projId is 0 when the file has no projet_id element; what that yields is up to
			// Projet.getProjetById.
			Projet projet2Add = Projet.getProjetById(projId);
			
			Mission mission2Deal;
			
			// on remonte les infos pour les participants talrilio du fichier
			Personnel[] tParticipants = null;

			if (this.lParticipantsTalrilio != null && 
				this.lParticipantsTalrilio.size() > 0){
				tParticipants = new Personnel[this.lParticipantsTalrilio.size()];
				tParticipants = this.lParticipantsTalrilio.toArray(tParticipants);
			}
			
			// et maintenant on les remplace par les personnes connues
			if (tParticipants != null){
				for (int i=0; i<tParticipants.length; i++){
					// Each participant read from the file holds only a name, first name and email,
					// and is swapped for what Personnel.getPersonnelByNomPrenom returns for it;
					// the array keeps the file order.
					tParticipants[i] = Personnel.getPersonnelByNomPrenom(tParticipants[i]);
				}
			}
			
			
			/*
			 * Gestion des configs de carottier
			 */
			for (int i = 1;  
					i <  MainActivity.lConfigCarottier.getConfigCarottiers().size(); 
					i++){
				// lToolConfig and the photo list exist only after startDocument. Calling this
				// before a parse throws NullPointerException. A config this mission does not list
				// gets no usage.
				MainActivity.lConfigCarottier.getConfigCarottiers().get(i).
					setlUsedAs(new ArrayList<ConfigCarottierUsage>());
				// For each shared configuration from index 1 onward, the usage list is cleared
				// first and then replaced by the usage list of the first tool_config in this file
				// with the same bddId. The break stops at that first match, so a duplicate
				// config_id later in the file has no effect.
				for (int j = 0; j < this.lToolConfig.size(); j++){
					if (MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getBddId() ==
							this.lToolConfig.get(j).getBddId()){
						MainActivity.lConfigCarottier.getConfigCarottiers().get(i).
							setlUsedAs(this.lToolConfig.get(j).getlUsedAs());
						break;
					}
				}
			}
			
			
			
			// et on realise le meme effort sur les responsables
			this.piMissionCour = Personnel.getPersonnelByNomPrenom(piMissionCour);
			
			// The three managers are resolved the same way. The fields themselves are overwritten,
			// so a second call passes the already resolved objects back to the lookup.
			this.respMissionCour = Personnel.getPersonnelByNomPrenom(respMissionCour);
			
			this.corerMissionCour = Personnel.getPersonnelByNomPrenom(corerMissionCour); 
			

			// The monitoring arrays go in as they stand, with one flag and one comment per
			// Monitoring ordinal.
			mission2Deal = new Mission(
					this.nomMission,
					projet2Add, this.dateDebut, this.dateFin, 
					this.piMissionCour, this.respMissionCour, this.corerMissionCour,
					tParticipants, this.participantsExt,
					monitoring, 
					commentMonitoring);
			mission2Deal.setBddId(this.bddId);
			mission2Deal.setDateMaj(this.dateMaj);
			// The anchorage list is handed over even when empty. Photos are set only when at least
			// one photo_description was read; otherwise setPhotos is never called.
			mission2Deal.setlAncrage(lAncrage);
			if (lfichier_photo_description.size() > 0){
				DescriptionFichier[]tphotos = 
			            new DescriptionFichier[lfichier_photo_description.size()];
			        tphotos = lfichier_photo_description.toArray(tphotos);
			        mission2Deal.setPhotos(tphotos);
			}
			/*
			 * Mise à jour des configurations du carottier à utiliser
			 */
			mission2Deal.setSelTools(seltools);
			mission2Deal.setDateSynchro(this.dateSynchro);
			
			return mission2Deal;
		}else{
			return new Mission(-1000, "Erreur parsing fichier dans XmlMission2Web()");
		}
	}
	public void startDocument(){
		// Must run before endElement and getMissionToWeb, which dereference these lists. It resets
		// only the lists, so a reused handler keeps scalar fields such as nomMission or the
		// monitoring flags from the previous file.
		this.sbCarsLus = new StringBuffer();
		this.lAncrage = new ArrayList<Ancrage>();
		this.lToolConfig = new ArrayList<ConfigCarottier>();
		this.lParticipantsTalrilio = new ArrayList<Personnel>();
		this.lfichier_photo_description = new ArrayList<DescriptionFichier>();
	}
	
	public void endDocument(){
		// Only logs; the error Mission itself is produced by getMissionToWeb.
		if (this.bigPB)
			Log.i(TAG, "Fin " + TAG + " : ATTENTION : Des erreurs ont ete signalees... Fichiers resultat incorrect");
	}
	
	public void startElement(String namespace, String localName, 
			String qname, Attributes attr) throws SAXException {
		
		// The tests run in order, so an "option" counts as monitoring when inside monitoring and
		// as anchorage when inside anchoring. An option outside both raises no flag, and its
		// closing tag then matches none of the top-level fields.
		if (localName.equalsIgnoreCase("monitoring")){
			this.inMonitoring = true;
		}else if (localName.equalsIgnoreCase("option") && inMonitoring){
			this.inOption = true;
		}else if (localName.equalsIgnoreCase("anchoring")){
			this.inAncrage = true;
			this.pAncrageCour = new Ancrage();
		}else if (localName.equalsIgnoreCase("tool_config")){
			this.inToolConfig = true;
			this.configCour = new ConfigCarottier();
		}else if (localName.equalsIgnoreCase("option") && inAncrage){
			this.inOption = true;
		}else if (localName.equalsIgnoreCase("responsable_mission")){
			this.inUnRespMission = true;
			this.respMissionCour = new Personnel();
		}else if (localName.equalsIgnoreCase("responsable_corer")){
			this.inUnRespCorer = true;
			this.corerMissionCour = new Personnel();
		}else if (localName.equalsIgnoreCase("responsable_pi")){
			this.inUnRespPI = true;
			this.piMissionCour = new Personnel();
		}else if(localName.equalsIgnoreCase("participant_talrilio")){
			this.inUnParticipantMission = true;
			this.partMissionCour = new Personnel();
		}
		else if(localName.equalsIgnoreCase("photo_description")){
			this.inUnphoto_description = true;
			this.fichierDescCour = new DescriptionFichier();
			// Each photo description is marked as an image file before its fields are read.
			this.fichierDescCour.setImageFile(true);
		}
	}
	
	private void procInOptionMonitoring(String localName) {
		if (localName.equalsIgnoreCase("option")){
			this.inOption = false;
			
			// valueOf throws IllegalArgumentException for a type that names no constant, and
			// NullPointerException when no type has been read yet. Either one propagates out of
			// endElement and ends the parse. The type and remarque values are not reset between
			// options, so an option without a remarque repeats the previous remark.
			Monitoring m = Monitoring.valueOf(this.monitoringType);
			
			int i = m.ordinal(); 
			
			// The ordinal must fall within the four slots of the arrays.
			this.monitoring[i] = true;
			this.commentMonitoring[i] = this.monitoringComm;
		}else if (localName.equalsIgnoreCase("type")){
			this.monitoringType = new String(this.sbCarsLus);
		}else if (localName.equalsIgnoreCase("remarque")){
			this.monitoringComm = new String(this.sbCarsLus);
		}
	}
	
	private void procInMonitoring(String localName) {
		if (localName.equalsIgnoreCase("monitoring")){
			this.inMonitoring = false;
		}
	}
	private void procInOptionAncrage(String localName) {
		if (localName.equalsIgnoreCase("option")){
			this.inOption = false;
			// The point is built when the option closes, using the anchorage date read so far, so
			// date_ancrage must come before the option for its date to be attached.
			pAncrageCour.setPoint(this.nomPAncrageCour, 
					new GeoLoc(
						this.latAncrageCour, this.lonAncrageCour, 
						this.altAncrageCour, -1000.0, 
						pAncrageCour.getDateAcq(),
						GeolocModele.POINT_GPS)
				);
		}else if (localName.equalsIgnoreCase("point")){
			this.nomPAncrageCour = new String(this.sbCarsLus);
		}else if (localName.equalsIgnoreCase("latitude")){
			try{
				// A non-numeric coordinate is ignored and the previous value is kept.
				this.latAncrageCour = Double.parseDouble(new String(this.sbCarsLus));
			}catch (NumberFormatException e){}
			
		}else if (localName.equalsIgnoreCase("longitude")){
			try{
				this.lonAncrageCour = Double.parseDouble(new String(this.sbCarsLus));
			}catch (NumberFormatException e){}
		}else if (localName.equalsIgnoreCase("altitude")){
			try{
				this.altAncrageCour = Double.parseDouble(new String(this.sbCarsLus));
			}catch (NumberFormatException e){}
		}
		
	}
	
	private void procInAncrage(String localName) {
		if (localName.equalsIgnoreCase("anchoring")){
			this.inAncrage = false;
			// The anchorage joins the list only at its closing tag, after its date, distance and
			// point have been set.
			this.lAncrage.add(this.pAncrageCour);
		}else if (localName.equalsIgnoreCase("date_ancrage")){
			try{
				// A date that fails to parse leaves the anchorage date unchanged.
				pAncrageCour.setDateAcq(
						new Calendrier(new String (this.sbCarsLus), 
						RootParams.getFormatXMLDate()));
			}catch (Exception e){}	
		}else if (localName.equalsIgnoreCase("distance_ancrage")){
			try{
				pAncrageCour.setdAnchrage(Double.parseDouble(new String (this.sbCarsLus)));
			}catch (NumberFormatException e){}
		}
	}
	
	private void procInUnRespMission(String localName) {
		if (localName.equalsIgnoreCase("responsable_mission")){
			this.inUnRespMission = false;
		}else if (localName.equalsIgnoreCase("responsable_mission_nom")){
			this.respMissionCour.setNom(new String(this.sbCarsLus));
		}else if (localName.equalsIgnoreCase("responsable_mission_prenom")){
			this.respMissionCour.setPrenom(new String(this.sbCarsLus));
		}else if (localName.equalsIgnoreCase("responsable_mission_mel")){
			this.respMissionCour.setEmail(new String(this.sbCarsLus));
		}
	}

	
	private void procInUnRespPI(String localName) {
		if (localName.equalsIgnoreCase("responsable_pi")){
			this.inUnRespPI = false;
		}else if (localName.equalsIgnoreCase("responsable_pi_nom")){
			this.piMissionCour.setNom(new String(this.sbCarsLus));
		}else if (localName.equalsIgnoreCase("responsable_pi_prenom")){
			this.piMissionCour.setPrenom(new String(this.sbCarsLus));
		}else if (localName.equalsIgnoreCase("responsable_pi_mel")){
			this.piMissionCour.setEmail(new String(this.sbCarsLus));
		}
	}
	private void procInUnRespCorer(String localName) {
		if (localName.equalsIgnoreCase("responsable_corer")){
			this.inUnRespCorer = false;
		}else if (localName.equalsIgnoreCase("responsable_corer_nom")){
			this.corerMissionCour.setNom(new String(this.sbCarsLus));
		}else if (localName.equalsIgnoreCase("responsable_corer_prenom")){
			this.corerMissionCour.setPrenom(new String(this.sbCarsLus));
		}else if (localName.equalsIgnoreCase("responsable_corer_mel")){
			this.corerMissionCour.setEmail(new String(this.sbCarsLus));
		}
	}
	private void procInUnParticipanMission(String localName) {
		if (localName.equalsIgnoreCase("participant_talrilio")){
			this.inUnParticipantMission = false;
			// Participants are added at their closing tag, keeping the file order.
			this.lParticipantsTalrilio.add(this.partMissionCour);
		}else if (localName.equalsIgnoreCase("participant_talrilio_nom")){
			this.partMissionCour.setNom(new String(this.sbCarsLus));
		}else if (localName.equalsIgnoreCase("participant_talrilio_prenom")){
			this.partMissionCour.setPrenom(new String(this.sbCarsLus));
		}else if (localName.equalsIgnoreCase("participant_talrilio_mel")){
			this.partMissionCour.setEmail(new String(this.sbCarsLus));
		}
	}
	
	

	protected void procInUnFichierDesc(String localName){
	if (localName.equalsIgnoreCase("photo_description")){
		this.inUnphoto_description = false;
		this.lfichier_photo_description.add(this.fichierDescCour);
	}else if (localName.equalsIgnoreCase("photo_description_nom_org")){
		this.fichierDescCour.setNomFichierOrg(new String(this.sbCarsLus));
	}else if (localName.equalsIgnoreCase("photo_description_nom_srv")){
		this.fichierDescCour.setNomFichierSrv(new String(this.sbCarsLus));
	}else if (localName.equalsIgnoreCase("photo_description_desc")){
		this.fichierDescCour.setDescription(new String(this.sbCarsLus));
	}else if (localName.equalsIgnoreCase("photo_description_hauteur")){
		// parseInt has no catch here: a non-integer height or width throws NumberFormatException
		// out of endElement and aborts the parse of this file.
		this.fichierDescCour.setHeight(Integer.parseInt(new String(this.sbCarsLus)));
	}else if (localName.equalsIgnoreCase("photo_description_largeur")){
		this.fichierDescCour.setWidth(Integer.parseInt(new String(this.sbCarsLus)));
	}else if (localName.equalsIgnoreCase("photo_description_date_releve")){
		try {
			Calendrier cal = new Calendrier(new String(this.sbCarsLus), 
				RootParams.getFormatXMLDate());
	      this.fichierDescCour.setDateReleve(cal.getTimeAsDate());
		} catch (Exception e) {
			// On a bad date the trace is printed and the photo's date stays unset.
			e.printStackTrace();
		}
	}

	}
	
	private void procInToolConfig(String localName){
		
		if (localName.equalsIgnoreCase("tool_config")){
			this.inToolConfig = false;
			this.lToolConfig.add(configCour);
		}else if (localName.equalsIgnoreCase("config_id")){
			try{
				this.configCour.setBddId(
						Long.parseLong(
								new String(this.sbCarsLus)));
			}catch(NumberFormatException e){
				// A non-numeric config_id gives -1, which then matches only a shared configuration
				// whose id is -1.
				configCour.setBddId(-1L);
			}
		}else if (localName.equalsIgnoreCase("config_used_as")){
			try{
				// Names are separated by single spaces. For "X Y Z" where Y names no constant, X
				// is added, the exception ends the loop and Z is lost; a double space yields an
				// empty name with the same effect.
				String[]champs = new String(this.sbCarsLus).split(" ");
				for (String s : champs)
					this.configCour.addlUsedAs(ConfigCarottierUsage.valueOf(s));
			}catch (Exception e){
				
			}
		}
	}
	
	public void endElement(String nameSpaceURI, String localName, String rawName) throws SAXException {
		// Trimming removes the whitespace gathered around the element's text before any handler
		// reads it.
		sbCarsLus = new StringBuffer(sbCarsLus.toString().trim());
		// Person and photo blocks are tested first, then monitoring with its option, then tool
		// configuration, then anchorage with its option. Only elements outside all of these reach
		// the mission fields below.
		if (inUnRespMission)
			procInUnRespMission(localName);
		else if (inUnRespPI)
			procInUnRespPI(localName);
		else if (inUnRespCorer)
			procInUnRespCorer(localName);
		else if (inUnParticipantMission)
			procInUnParticipanMission(localName);
		else if (inUnphoto_description)
			procInUnFichierDesc(localName);
		else if (inOption && inMonitoring)
			procInOptionMonitoring(localName);
		else if (inMonitoring)
			procInMonitoring(localName);
		else if (inToolConfig)
			procInToolConfig(localName);
		else if (inOption && inAncrage)
			procInOptionAncrage(localName);
		else if (inAncrage)
			procInAncrage(localName);
		else{ 
			if (localName.equalsIgnoreCase("id")){
				try{
					// A non-numeric id is ignored and bddId stays 0.
					this.bddId = Long.valueOf(new String(sbCarsLus));
				}catch (NumberFormatException e){}
				
			}else if (localName.equalsIgnoreCase("nom")){
				this.nomMission = new String(sbCarsLus);
			}else if (localName.equalsIgnoreCase("codeSite")){
				this.codeMission = new String(sbCarsLus);
			}else if (localName.equalsIgnoreCase("participants_exterieurs")){
				this.participantsExt = new String(sbCarsLus);
			}else if (localName.equalsIgnoreCase("description")){
				this.descriptionTitre = new String(sbCarsLus);
			}else if (localName.equalsIgnoreCase("projet_id")){
				// No catch here: a non-numeric or empty projet_id throws NumberFormatException and
				// aborts the whole parse.
				this.projId = Long.parseLong(new String(sbCarsLus));
		    }else if (localName.equalsIgnoreCase("projet")){
				this.nomProjet = new String(sbCarsLus);
			}else if (localName.equalsIgnoreCase("date_maj")){
				try {
					this.dateMaj = new Calendrier(new String(this.sbCarsLus), 
							RootParams.getFormatXMLDate());
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}else if (localName.equalsIgnoreCase("date_debut")){
					try {
						this.dateDebut = new Calendrier(new String(this.sbCarsLus), 
								RootParams.getFormatXMLDate());
					} catch (Exception e) {
						e.printStackTrace();
					}
			}else if (localName.equalsIgnoreCase("date_fin")){
					try {
						this.dateFin = new Calendrier(new String(this.sbCarsLus), 
								RootParams.getFormatXMLDate());
					} catch (Exception e) {
						e.printStackTrace();
					}
			}else if (localName.equalsIgnoreCase("date_synchro")){
				try {
					this.dateSynchro = new Calendrier(new String(this.sbCarsLus), 
							RootParams.getFormatXMLDate());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (localName.equalsIgnoreCase("seltools")){
				// Gives true only for "true" in any letter case; any other text gives false.
				this.seltools = Boolean.parseBoolean(new String(sbCarsLus));
			}

				
		} 
		// Resetting after every closing tag means a parent's text holds only what follows its last
		// child, not the children's text.
		sbCarsLus = new StringBuffer();
	}
	
	/**
	 * SAX may deliver one text node in several calls. Each chunk is appended as received, and the
	 * whole text is trimmed when the element closes.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		String s = new String(ch, start, length);
		// Guards against a characters call arriving before startDocument has created the buffer.
		if (sbCarsLus == null){
			sbCarsLus = new StringBuffer();
		}
		sbCarsLus.append(s);
	}

	public void warning(SAXParseException e) throws SAXException {
		// Warnings count as failures too. Parsing continues, since these handlers do not throw,
		// but getMissionToWeb then returns the error mission.
		bigPB = true;
		Log.i(TAG, "XmlMission2Web... : Avertissement : " + e);
	}
	/**
	 * Error handler to report errors during validation
	 */
	public void error(SAXParseException e) throws SAXException {
		bigPB = true;
		Log.i(TAG, "XmlMission2Web... : Erreur non fatale : " + e);
	}
	
	/**
	 * Error handler to report errors during validation
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		bigPB = true;
		Log.i(TAG, "XmlMission2Web... : Erreur fatale : " + e);
	}
	/**
	 * Retourne la liste des objets missions lus dans les fichiers xml
	 * du dossier des missions
	 * @param filtre : FilenameFilter : filtre les fichiers .xml
	 * @return tableau de Mission, null si aucun fichier ou dossier absent
	 */
	private static Mission [] getMissionsSedimentoByFilter(FilenameFilter filtre){
		List<Mission> lres = new ArrayList<Mission>(); 
		
		try{
			File f       = new File (RootParams.getUNITROOTMission());
			// listFiles returns null when the folder does not exist or is not a directory;
			// listeF.length then throws NullPointerException, which is caught below and turned
			// into null. An empty folder also gives null rather than an empty array.
			File[] listeF = f.listFiles(filtre);
			
			if (listeF.length > 0){
				
				for (int i=0; i<listeF.length; i++){
					
					File fileXML = listeF[i];
					// creer une instance du handler pour le parsing SAX
					XmlMission2Web handler = new XmlMission2Web();

					// obtenir une instance du parser SAX
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// Namespace awareness makes the parser fill localName, which every handler
					// method compares against.
					factory.setNamespaceAware(true);   // tjs true
					try {
						// These features stop the parser from loading external entities. A factory
						// that does not support a feature throws, which is ignored, and parsing
						// proceeds with its defaults.
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception e) {}
			
					SAXParser saxParser;
					try {
						saxParser = factory.newSAXParser();
						saxParser.parse(fileXML, handler);
						// A file whose parse only reported warnings or errors still adds the error
						// mission with id -1000; a file whose parse throws is logged and skipped.
						lres.add(handler.getMissionToWeb());
					} catch (Throwable t) {
						t.printStackTrace();
						Log.i(TAG, "erreur parsing " + 
								fileXML.getAbsolutePath());
					}
				}
			}else{
				return null;
			}
		}catch (NullPointerException e){
			// Also reached when the root path is null, since new File(null) throws
			// NullPointerException.
			Log.i(TAG, RootParams.getUNITROOTMission() + " est nulle");
			return null;
		}
		Mission[]tres = new Mission[lres.size()];
		return lres.toArray(tres);
	}
	
	/**
	 * Retourne la liste des objets missions lus dans un fichier xml
	 * @param fileName : nom du fichier xml de travail
	 * @return tableau de Mission, vide si le parsing a echoue
	 */
	private static Mission [] getMissionsSedimentoByFileName(String fileName){
		List<Mission> lres = new ArrayList<Mission>(); 
		
		// Same steps as for one file of the folder; the result holds one Mission, or is empty when
		// the parse throws.
		File fileXML = new File(fileName);
					// creer une instance du handler pour le parsing SAX
					XmlMission2Web handler = new XmlMission2Web();

					// obtenir une instance du parser SAX
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);   // tjs true
					try {
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception e) {}
			
					SAXParser saxParser;
					try {
						saxParser = factory.newSAXParser();
						saxParser.parse(fileXML, handler);
						lres.add(handler.getMissionToWeb());
					} catch (Throwable t) {
						t.printStackTrace();
						Log.i(TAG, "erreur parsing " + 
								fileXML.getAbsolutePath());
					}
					
				
		Mission[]tres = new Mission[lres.size()];
		return lres.toArray(tres);
	}

}
