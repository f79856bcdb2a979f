/*
 * Builds one Echantillon (a sample) from an XML document using SAX callbacks. characters collects
 * element text into sbCarsLus, and startElement raises a flag when a geoloc, responsable_donnee or
 * photo/video/audio description block opens. endElement trims the text and hands it to the handler
 * for the open block, or to the top-level sample fields, then empties the buffer. startDocument
 * must run before getEchantillonWeb, because it creates the lists that the method reads. Parse
 * problems set bigPB and are logged, and endDocument reports them once more.
 */
package org.talrilio.rmmobile.xmlparsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.geredata.GereMission;
import org.talrilio.rmmobile.utils.Calendrier;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlEchantillon2Web extends DefaultHandler {

	/**
	 * Holds the text read since the last end tag. endElement trims it, uses it, then replaces it
	 * with an empty buffer, so whitespace between tags never reaches a leaf value.
	 */
	protected StringBuffer sbCarsLus = null;
	/**
	 * Set by warning, error or fatalError, and read only by endDocument to log a summary message.
	 */
	protected boolean bigPB = false;
	protected double latitude;
	protected double longitude;
	/**
	 * These -1000 defaults reach GeoLoc unchanged when the XML has no altitude or precision_gps
	 * element.
	 */
	protected double altitude = -1000.0;
	protected double precisionGps = -1000;
	protected Calendrier dateAcqGPS = new Calendrier();
	/**
	 * Stays UNDEF unless acq_gps is true or acq_gps_type names a known model.
	 */
	protected GeolocModele geoMod = GeolocModele.UNDEF;
	/**
	 * These flags pick the branch in endElement. The geoloc flag is tested first, so a
	 * responsable_donnee tag nested inside geoloc would not be handled.
	 */
	private boolean inGeoloc = false, inUnRespDonnee = false;
	private ArrayList<Personnel> lrespDonnee;
	private Personnel respDonneeCour;
	protected String sitegeo;
	protected Mission mission = null;
	protected String codeSite;
	protected Long bddId;
	private Calendrier datePrelevement;
	private String typeEnvZone;
	private String typeEnvNom;
	protected boolean inUnphoto_description = false;
	protected List<DescriptionFichier> lfichier_photo_description = null;
	protected boolean inUnvideo_description = false;
	protected List<DescriptionFichier> lfichier_video_description = null;
	protected boolean inUnaudio_description = false;
	protected List<DescriptionFichier> lfichier_audio_description = null;
	protected DescriptionFichier fichierDescCour = null;
	/**
	 * Local name of the open file-description element, for example "photo_description". Its child
	 * tags are matched as this name plus a suffix, such as "photo_description_nom_org".
	 */
	protected String fonctionCour = "";
	private int numEchantillon;
	private String outil;
	private String nomEchantillon = "";
	private String nomEchantillonOpt = "";
	private String igsn = "";
	private String lieuStockage = "";
	private String remarquesSample = "";
	private TypeMatiere matiereSamp = new TypeMatiere();
	/**
	 * Filled with Boolean.parseBoolean, so only "true" in any case gives true, and "oui" gives
	 * false.
	 */
	private boolean fromcore = false;

	
	/**
	 * Needs startDocument to have run, since the four lists are created there. Fields whose tags
	 * never appeared keep their defaults or null.
	 */
	public Echantillon getEchantillonWeb()
	{
		/*
		 * récupère un échantillon depuis les infos collectées sur le web
		 */
		Personnel[] trespDonnee = new Personnel[lrespDonnee.size()];
		// The array is already sized to the list, so toArray fills it and returns that same array.
		trespDonnee = lrespDonnee.toArray(trespDonnee);
		GeoLoc geoloc = new GeoLoc(latitude, longitude, altitude, precisionGps, dateAcqGPS, geoMod);
		// Zone and name come from type_env_zone and type_env_nom. Either may be null if its tag
		// was absent.
		TypeEnvironnement siteType = TypeEnvironnement.getValueOfEn(typeEnvZone, typeEnvNom);
		Echantillon ech = new Echantillon(bddId, sitegeo, siteType, codeSite,
				trespDonnee, mission, geoloc, datePrelevement,
				this.nomEchantillon,  this.nomEchantillonOpt, this.numEchantillon,
				this.igsn, this.lieuStockage, this.outil, this.remarquesSample,
				matiereSamp, this.fromcore);

		//fichiers photos
		if (lfichier_photo_description.size() > 0)
		{
			DescriptionFichier[] tphotos = new DescriptionFichier[lfichier_photo_description.size()];
			tphotos = lfichier_photo_description.toArray(tphotos);
			ech.setPhotos(tphotos);
		}

		//fichiers videos
		if (lfichier_video_description.size() > 0)
		{
			DescriptionFichier[] tvideos = new DescriptionFichier[lfichier_video_description.size()];
			tvideos = lfichier_video_description.toArray(tvideos);
			ech.setVideos(tvideos);
		}
		
		//fichiers audio
		if (lfichier_audio_description.size() > 0)
		{
			DescriptionFichier[] taudios = new DescriptionFichier[lfichier_audio_description.size()];
			taudios = lfichier_audio_description.toArray(taudios);
			ech.setAudios(taudios);
		}
		
		return ech;
	}
	
	@Override
	public void startDocument() {
		sbCarsLus = new StringBuffer();
		lrespDonnee = new ArrayList<>();
		lfichier_photo_description = new ArrayList<>();
		lfichier_video_description = new ArrayList<>();
		lfichier_audio_description = new ArrayList<>();
	}

	@Override
	public void endDocument() {
		if (bigPB) {
			Log.i(":Fin XmlEchantillon2Web", "ATTENTION : Des erreurs ont ete signalees... Fichiers resultat incorrect");

		}
	}

	@Override
	public void startElement(String namespace, String localName, String qname,
			Attributes attr) throws SAXException {

		// Only container elements need work at start; leaf values are read when their end tag
		// arrives.
		if (localName.equalsIgnoreCase("geoloc")) {
			inGeoloc = true;
		} else if (localName.equalsIgnoreCase("responsable_donnee")) {
			inUnRespDonnee = true;
			respDonneeCour = new Personnel();
		} else if (localName.equalsIgnoreCase("photo_description")) {
			inUnphoto_description = true;
			fonctionCour = localName;
			fichierDescCour = new DescriptionFichier();
			// Only photos are flagged as image files; the video and audio branches set false.
			fichierDescCour.setImageFile(true);
		} else if (localName.equalsIgnoreCase("video_description")) {
			inUnvideo_description = true;
			fonctionCour = localName;
			fichierDescCour = new DescriptionFichier();
			fichierDescCour.setImageFile(false);
		} else if (localName.equalsIgnoreCase("audio_description")) {
			inUnaudio_description = true;
			fonctionCour = localName;
			fichierDescCour = new DescriptionFichier();
			fichierDescCour.setImageFile(false);
		}
			
	}

	/**
	 * Receives every end tag while inGeoloc is set, including the closing geoloc tag, which clears
	 * the flag.
	 */
	protected void procInGeoloc(String localName) {
		if (localName.equalsIgnoreCase("geoloc")) {
			inGeoloc = false;
		} else if (localName.equalsIgnoreCase("latitude")) {
			// Double.valueOf throws NumberFormatException on empty or non-numeric text, and the
			// exception propagates out of endElement.
			latitude = Double.valueOf(new String(sbCarsLus));
		} else if (localName.equalsIgnoreCase("longitude")) {
			longitude = Double.valueOf(new String(sbCarsLus));
		} else if (localName.equalsIgnoreCase("altitude")) {
			altitude = Double.valueOf(new String(sbCarsLus));
		} else if (localName.equalsIgnoreCase("precision_gps")) {
			precisionGps = Double.valueOf(new String(sbCarsLus));
		} else if (localName.equalsIgnoreCase("date_acq")) {
			try {
				dateAcqGPS = new Calendrier(new String(sbCarsLus),
						RootParams.getFormatXMLDate());
			} catch (Exception e) {
				// A date that fails to parse leaves dateAcqGPS null, and getEchantillonWeb passes
				// that null to GeoLoc.
				dateAcqGPS = null;
				e.printStackTrace();
			}
		} else if (localName.equalsIgnoreCase("acq_gps")) {
			String cont_gps_bis = new String(sbCarsLus);
			// "true" must match exactly, while "oui", "t" and "o" match in any case. For example,
			// "TRUE" is not accepted. A false value leaves geoMod unchanged.
			boolean acq_gps = cont_gps_bis.equals("true")
					|| cont_gps_bis.equalsIgnoreCase("oui")
					|| cont_gps_bis.equalsIgnoreCase("t")
					|| cont_gps_bis.equalsIgnoreCase("o");
			if (acq_gps) {
				geoMod = GeolocModele.POINT_GPS;
			}
		} else if (localName.equalsIgnoreCase("acq_gps_type")) {
			String cont_gpstype_bis = new String(sbCarsLus);
			// The switch is case-sensitive, so "point" falls to UNDEF. Whichever of acq_gps and
			// acq_gps_type closes last decides geoMod.
			switch (cont_gpstype_bis) {
				case "POINT":
					geoMod = GeolocModele.POINT;
					break;
				case "POINT_GPS":
					geoMod = GeolocModele.POINT_GPS;
					break;
				default:
					geoMod = GeolocModele.UNDEF;
					break;
			}
		}
	}

	private void procInUnRespDonnee(String localName) 
	{
		if (localName.equalsIgnoreCase("responsable_donnee"))
		{
			inUnRespDonnee = false;
			// The person is stored only when its block closes. Repeated blocks add separate
			// entries, duplicates included.
			lrespDonnee.add(respDonneeCour);
		}
		else if (localName.equalsIgnoreCase("responsable_donnee_nom"))
		{
			this.respDonneeCour.setNom ( new String(sbCarsLus));
		}
		else if (localName.equalsIgnoreCase("responsable_donnee_prenom"))
		{
			this.respDonneeCour.setPrenom ( new String(sbCarsLus));
		}
	}
	
	protected void procInUnFichierDesc(String localName) {
		// "nom_org" ou "nom_srv"
		if (localName.equalsIgnoreCase("photo_description"))
		{
			inUnphoto_description = false;
			this.lfichier_photo_description.add(fichierDescCour);
		}
		else if (localName.equalsIgnoreCase("video_description"))
		{
			inUnvideo_description = false;
			this.lfichier_video_description.add(fichierDescCour);
		}
		else if (localName.equalsIgnoreCase("audio_description"))
		{
			inUnaudio_description = false;
			this.lfichier_audio_description.add(fichierDescCour);
		}
		else if (localName.equalsIgnoreCase(fonctionCour + "_nom_org"))
		{
			fichierDescCour.setNomFichierOrg(new String(sbCarsLus));
		}
		else if (localName.equalsIgnoreCase(fonctionCour + "_nom_srv"))
		{
			fichierDescCour.setNomFichierSrv(new String(sbCarsLus));
		}
		else if (localName.equalsIgnoreCase(fonctionCour + "_desc"))
		{
			fichierDescCour.setDescription(new String(sbCarsLus));
		}
		else if (localName.equalsIgnoreCase(fonctionCour + "_hauteur"))
		{
			// Integer.parseInt throws on empty or non-numeric text, as do the width and id parses.
			fichierDescCour.setHeight(Integer.parseInt(new String(sbCarsLus)));
		}
		else if (localName.equalsIgnoreCase(fonctionCour + "_largeur"))
		{
			fichierDescCour.setWidth(Integer.parseInt(new String(sbCarsLus)));
		}
		else if (localName.equalsIgnoreCase(fonctionCour + "_date_releve"))
		{
			try {
				Calendrier cal = new Calendrier(new String(sbCarsLus), RootParams.getFormatXMLDate());
				fichierDescCour.setDateReleve(cal.getTimeAsDate());
			} catch (Exception ex) {
				// On a parse failure the release date is simply not set, and parsing goes on.
				ex.printStackTrace();
			}
		}
		
		
	}
	
	/***
	 * Appele a chaque fin d'element
	 * 
	 */
	@Override
	public void endElement(String nameSpaceURI, String localName, String rawName)
			throws SAXException {

		// The collected text is trimmed once, as a whole, before it is used.
		if (sbCarsLus != null) sbCarsLus = new StringBuffer(sbCarsLus.toString().trim());
		// The checks run in a fixed order: geoloc, then the responsible person, then file
		// descriptions, then top-level fields.
		if (inGeoloc) {
			procInGeoloc(localName);
		} else if (inUnRespDonnee) {
			procInUnRespDonnee(localName);
		} else if (inUnphoto_description || inUnvideo_description || inUnaudio_description) {
			procInUnFichierDesc(localName);
		} else {
			if (localName.equalsIgnoreCase("id")) {
				// Long.valueOf throws here on bad text; only mission_id catches its
				// NumberFormatException.
				this.bddId = Long.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("sitegeo")) {
				sitegeo = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("mission_id")) {
				try {
					long idm = Long.parseLong(new String(sbCarsLus));
					// The parsed id is looked up through GereMission. Non-numeric text leaves
					// mission null.
					mission = GereMission.getOne(idm);
				} catch (NumberFormatException ex) {
					mission = null;
				}
			} else if (localName.equalsIgnoreCase("date_prelevement")) {
				try {
					// If this parse fails, datePrelevement keeps its previous value, which is null
					// when the tag is seen only once.
					datePrelevement = new Calendrier(new String(sbCarsLus), RootParams.getFormatXMLDate());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (localName.equalsIgnoreCase("nom_echantillon")) {
				nomEchantillon = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("nom_echantillon_opt")) {
				nomEchantillonOpt = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("num_echantillon")) {
				numEchantillon = Integer.parseInt(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("igsn")) {
				igsn = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("lieu_stockage")) {
				lieuStockage = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("outil")) {
				outil = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("rem_sur_echantillonnage")) {
				remarquesSample = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("code_site")) {
				codeSite = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("from_core")) {
				fromcore = Boolean.parseBoolean(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("type_env_zone")) {
				typeEnvZone = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("type_env_nom")) {
				typeEnvNom = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("matiere")) {
				matiereSamp = TypeMatiere.valueOfEn(new String(sbCarsLus));
			}
			
		}
		// The buffer is reset after every end tag, so the next value starts empty.
		sbCarsLus = new StringBuffer();

	}

	@Override
	public void characters(char[] ch, int start, int len) throws SAXException {
		// Each chunk is appended as it is; surrounding whitespace is trimmed in endElement.
		String ligneCar = new String(ch, start, len);
		// Creates the buffer if characters arrives while none exists yet.
		if (sbCarsLus == null) {
			sbCarsLus = new StringBuffer();
		}
		sbCarsLus.append(ligneCar);

	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		// The handler does not rethrow here or in error, so the parse can continue after a
		// warning.
		this.bigPB = true;
		Log.i(":XmlEchantillon2Web", "Avertissement : " + e);

	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		this.bigPB = true;
		Log.i(":XmlEchantillon2Web","Erreur non fatale : " +  e);
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		// The error is only recorded and logged; no exception is thrown from this handler.
		this.bigPB = true;
		Log.i(":XmlEchantillon2Web", "Erreur fatale : " + e);
	}
}
