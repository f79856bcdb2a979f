/*
 * Reads one core record (Carotte) from an XML stream through SAX callbacks and, once parsing ends,
 * turns the values it gathered into a Carotte with getCarotteWeb. startDocument creates the text
 * buffer and the lists. characters gathers an element's text, and endElement trims that text and
 * stores it, choosing where by the flags that startElement raised. While a geoloc, data-manager,
 * cut-piece or file-description block is open, closing tags go to that block's proc method, and
 * its closing tag adds the current object to a list. Any other closing tag fills a plain field.
 * getCarotteWeb reads the lists, so it must only be called after startDocument.
 */
package org.talrilio.rmmobile.xmlparsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.CorePiece;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Plateforme;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.DataType;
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

/**
 * startDocument renews only the buffer and the lists. Scalar fields and recupCC keep whatever an
 * earlier parse on the same instance left in them.
 */
public class XmlCarotte2Web extends DefaultHandler {

	private static final String TAG = "XmlCarotte2Web";

	/**
	 * Needs lrespDonnee and the file lists created by startDocument, since it sizes arrays from
	 * them. Every field not seen in the XML goes into the Carotte with its declared default.
	 */
	public Carotte getCarotteWeb() {
		Personnel[] trespDonnee = new Personnel[lrespDonnee.size()];
		trespDonnee = lrespDonnee.toArray(trespDonnee);

		// Without a geoloc element, latitude and longitude stay 0.0, altitude and precisionGps
		// stay -1000, and the model stays UNDEF.
		GeoLoc geoloc = new GeoLoc(latitude, longitude, altitude, precisionGps, dateAcqGPS, geoMod);

		// typeEnvZone and typeEnvNom stay null when their tags are absent, and are passed to
		// getValueOfEn as they are.
		TypeEnvironnement siteType = TypeEnvironnement.getValueOfEn(typeEnvZone, typeEnvNom);

		// Longueur totale absente : on reprend la longueur de sediment
		if (carLCap2Cap <= RootParams.VAL_NUL) carLCap2Cap = carLSedi;

		// The corer is looked up from the model name, diameter and length read from the carottier
		// tags, with defaults "", -1 and -1. recupCC is passed only when its name is non-empty, so
		// acq_cc_* tags without acq_cc_nom give a null sample.
		Carotte carotte = new Carotte(bddId, sitegeo, siteType, codeSite, numCore, trespDonnee, mission, photos, geoloc,
				datePrelevement, nomCarotte, nomCarotteOpt, igsn, lieuStockage, diametre, bathy,
				ConfigCarottier.getCarottierByModeleSpin(carottier, carottierDiam, carottierLong), remarquesSurCarottage,
				carMatiere, carPlateforme, carType, carTrou, carRun, carSection, carLCutSection, carPil, carShift,
				carSuggestedShift, carUncertainShift, carZTopSedi, carUncertainZTopSedi, carLSedi,
				carLLostBottom, carLWater, carZBottomSedi, carZBottomLiner, carZBottomRun, carZPiston, carLRun,
				carLTopSedi2Thread, majLsedi, carLCap2Cap, recupCC.getName().equalsIgnoreCase("") ? null : recupCC,
				lDecoupePieces, cutMarine);

		// aborted goes through a setter, not the constructor, and defaults to false when
		// is_aborted is absent.
		carotte.setAborted(this.aborted);

		// When no photo was read, the Carotte keeps the photos array handed to its constructor,
		// which is the photos field and starts null.
		if (lfichier_photo_description.size() > 0) {
			DescriptionFichier[] tphotos = new DescriptionFichier[lfichier_photo_description.size()];
			tphotos = lfichier_photo_description.toArray(tphotos);
			carotte.setPhotos(tphotos);
		}
		if (lfichier_video_description.size() > 0) {
			DescriptionFichier[] tvideos = new DescriptionFichier[lfichier_video_description.size()];
			tvideos = lfichier_video_description.toArray(tvideos);
			carotte.setVideos(tvideos);
		}
		if (lfichier_audio_description.size() > 0) {
			DescriptionFichier[] taudios = new DescriptionFichier[lfichier_audio_description.size()];
			taudios = lfichier_audio_description.toArray(taudios);
			carotte.setAudios(taudios);
		}

		return carotte;
	}

	/**
	 * Text of the element being read. endElement trims it, uses it, then replaces it with an empty
	 * buffer.
	 */
	protected StringBuffer sbCarsLus = null;
	/**
	 * Set by any SAX warning or error. Its only effect is the message logged in endDocument.
	 */
	protected boolean bigPB = false;

	protected Long bddId;
	protected String sitegeo;
	protected String codeSite;
	private int numCore;
	private ArrayList<Personnel> lrespDonnee;
	protected Mission mission;
	protected DescriptionFichier[] photos = null;
	/**
	 * Only altitude and precisionGps get -1000; latitude and longitude start at 0.0.
	 */
	protected double latitude, longitude, altitude = -1000, precisionGps = -1000;
	/**
	 * Starts as a new Calendrier. A date_acq element that is empty or cannot be parsed sets it to
	 * null.
	 */
	protected Calendrier dateAcqGPS = new Calendrier();
	protected GeolocModele geoMod = GeolocModele.UNDEF;
	private Calendrier datePrelevement;
	private float diametre, bathy;

	/**
	 * Each flag is raised by an opening tag in startElement and cleared by the matching closing
	 * tag in a proc method.
	 */
	private boolean inGeoloc = false, inUnRespDonnee = false;

	// Description fichiers
	protected boolean inUnphoto_description = false, inUnvideo_description = false, inUnaudio_description = false;
	/**
	 * Filled in document order, one entry per closing photo_description, video_description or
	 * audio_description tag.
	 */
	protected List<DescriptionFichier> lfichier_photo_description, lfichier_video_description,
			lfichier_audio_description;
	/**
	 * Holds the description being filled. fonctionCour holds the name of the open description
	 * element, used as a prefix for its child tags; for example, photo_description_nom_org is only
	 * recognised while fonctionCour is photo_description.
	 */
	protected DescriptionFichier fichierDescCour = null;
	protected String fonctionCour = "";

	// Carotte
	private String nomCarotte = "";
    private String nomCarotteOpt ="";
	private String igsn = "";
	private String lieuStockage = "";
	/**
	 * VAL_NUL marks a length never read. getCarotteWeb compares carLCap2Cap against it with <=
	 * before falling back to this field.
	 */
	private float carLSedi = RootParams.VAL_NUL;
	private String carottier = "";
	private float carottierDiam = -1;
	private float carottierLong = -1;
	private boolean cutMarine = false;
	private String remarquesSurCarottage = "";
	private TypeMatiere carMatiere;
	private String typeEnvZone, typeEnvNom;
	private String carSection = "";
	/**
	 * Both l_section and z_section write here, so whichever closes later in the document wins.
	 */
	private float carLCutSection = RootParams.VAL_NUL;
	/**
	 * carRun is an int and stays 0 without a run tag, whereas carTrou and carPil are Integer and
	 * stay null.
	 */
	private int carRun;
	private Integer carTrou;
	private Integer carPil;
	private DataType carType;
	/**
	 * Starts as a new Plateforme, and car_plateforme replaces it with the result of
	 * Plateforme.valueOfEn.
	 */
	private Plateforme carPlateforme = new Plateforme();
	private float carShift = RootParams.VAL_NUL;
	private float carSuggestedShift = RootParams.VAL_NUL;
	/**
	 * Boolean objects, so they stay null when uncertain_shift or uncertain_z_top tags are missing,
	 * instead of defaulting to false.
	 */
	private Boolean carUncertainShift;
	private float carZTopSedi = RootParams.VAL_NUL;
	private Boolean carUncertainZTopSedi;
	private float carLLostBottom = RootParams.VAL_NUL;
	private float carLWater = RootParams.VAL_NUL;
	private float carZBottomSedi = RootParams.VAL_NUL;
	private float carZBottomLiner = RootParams.VAL_NUL;
	private float carZBottomRun = RootParams.VAL_NUL;
	private float carZPiston = RootParams.VAL_NUL;
	private float carLRun = RootParams.VAL_NUL;
    private float carLTopSedi2Thread;
	private boolean majLsedi = false;
	private float carLCap2Cap = RootParams.VAL_NUL;
	private boolean acqCC = false;
	/**
	 * Filled field by field by the acq_cc_* tags outside any block. There is no opening tag for
	 * it, so a second sample in the same document overwrites the first.
	 */
	private CorePiece recupCC = new CorePiece();
	private List<CorePiece> lDecoupePieces;
	/**
	 * The piece being filled inside a core_pieces_decoupe block. Each block gets a new one, which
	 * is added to lDecoupePieces when the block closes.
	 */
	private CorePiece corePieceCour = null;
	private boolean inDecoupeCorePiece = false;
	private boolean aborted = false;
	private Personnel respDonneeCour;

	@Override
	public void startDocument() {
		// Resets the buffer and the lists before any element arrives. Without it, characters would
		// still create a buffer, but the list adds in the proc methods and getCarotteWeb would hit
		// null lists.
		this.sbCarsLus = new StringBuffer();
		this.lrespDonnee = new ArrayList<Personnel>();
		this.lfichier_photo_description = new ArrayList<DescriptionFichier>();
		this.lfichier_video_description = new ArrayList<DescriptionFichier>();
		this.lfichier_audio_description = new ArrayList<DescriptionFichier>();
		this.lDecoupePieces = new ArrayList<CorePiece>();
	}

	@Override
	public void endDocument() {
		// Parse problems only flag bigPB and are logged here at the end. The caller still gets a
		// Carotte built from what was read.
		if (bigPB)
			Log.i(":Fin XmlCarotte2Web", "ATTENTION : Des erreurs ont ete signalees... Fichiers resultat incorrect");
	}

	/**
	 * Only block-opening tags are handled here; attributes are ignored and every other value comes
	 * from endElement. Tags are matched without regard to case.
	 */
	@Override
	public void startElement(String namespace, String localName, String qname, Attributes attr) throws SAXException {

		// ///////////////Geoloc////////////////
		if (localName.equalsIgnoreCase("geoloc")) {
			this.inGeoloc = true;
		}

		else if (localName.equalsIgnoreCase("core_pieces_decoupe")) {
			this.inDecoupeCorePiece = true;
			// A new piece per block, so values from the previous core_pieces_decoupe block do not
			// leak into the next.
			this.corePieceCour = new CorePiece();
		}

		else if (localName.equalsIgnoreCase("responsable_donnee")) {
			inUnRespDonnee = true;
			respDonneeCour = new Personnel();
		}

		else if (localName.equalsIgnoreCase("photo_description")) {
			inUnphoto_description = true;
			fonctionCour = localName;
			fichierDescCour = new DescriptionFichier();
			// Only photos are flagged as image files. Video and audio descriptions are created
			// with false.
			fichierDescCour.setImageFile(true);
		}

		else if (localName.equalsIgnoreCase("video_description")) {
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
	 * Called for every closing tag while inGeoloc is set, including the closing geoloc itself,
	 * which ends the block. Coordinates are parsed with Double.valueOf without a catch, so empty
	 * or malformed text throws out of endElement.
	 */
	protected void procInGeoloc(String localName) {
		if (localName.equalsIgnoreCase("geoloc")) {
			inGeoloc = false;
		} else if (localName.equalsIgnoreCase("latitude")) {
			String s = new String(sbCarsLus);
			latitude = Double.valueOf(s);
		} else if (localName.equalsIgnoreCase("longitude")) {
			String s = new String(sbCarsLus);
			longitude = Double.valueOf(s);
		} else if (localName.equalsIgnoreCase("altitude")) {
			String s = new String(sbCarsLus);
			altitude = Double.valueOf(s);
		}
		else if (localName.equalsIgnoreCase("precision_gps")) {
			String s = new String(sbCarsLus);
			precisionGps = Double.valueOf(s);
		} else if (localName.equalsIgnoreCase("date_acq")) {
			// An empty date_acq sets the date to null rather than leaving the default. Any parse
			// exception does the same.
			String s = "";
			try {
				if (sbCarsLus == null || new String(sbCarsLus).equalsIgnoreCase(""))
					this.dateAcqGPS = null;
				else {
					s = new String(sbCarsLus);
					dateAcqGPS = new Calendrier(s, RootParams.getFormatXMLDate());
				}
			} catch (Exception e) {
				this.dateAcqGPS = null;
			}
		} else if (localName.equalsIgnoreCase("acq_gps")) {
			String s = new String(sbCarsLus);
			// "true" must match exactly, while oui, t and o ignore case. So TRUE or Oui? behaves
			// as follows: TRUE matches none and leaves geoMod unchanged, and Oui sets POINT_GPS.
			// False never resets geoMod.
			boolean b = s.equals("true") || s.equalsIgnoreCase("oui") || s.equalsIgnoreCase("t")
					|| s.equalsIgnoreCase("o");
			if (b)
				this.geoMod = GeolocModele.POINT_GPS;
		} else if (localName.equalsIgnoreCase("acq_gps_type")) {
			String s = new String(sbCarsLus);
			// The match is case-sensitive, and any other value, empty included, sets UNDEF. This
			// overrides an earlier acq_gps=true if acq_gps_type closes after it.
			switch (s) {
			case "POINT_GPS":
				this.geoMod = GeolocModele.POINT_GPS;
				break;
			case "POINT":
				this.geoMod = GeolocModele.POINT;
				break;
			default:
				this.geoMod = GeolocModele.UNDEF;
				break;
			}
		}
	}

	/**
	 * Inside a block, unrecognised child tags are ignored. Malformed numbers are skipped silently,
	 * leaving the piece's previous value.
	 */
	private void procInDecoupeCorePiece(String localName) {
		if (localName.equalsIgnoreCase("core_pieces_decoupe")) {
			this.inDecoupeCorePiece = false;
			this.lDecoupePieces.add(corePieceCour);
		} else if (localName.equalsIgnoreCase("core_piece_decoupe_nom")) {
			this.corePieceCour.setName(new String(sbCarsLus));
		} else if (localName.equalsIgnoreCase("core_piece_decoupe_private")) {
			this.corePieceCour.setIsPrivate(new String(sbCarsLus));
		} else if (localName.equalsIgnoreCase("core_piece_decoupe_rem")) {
			this.corePieceCour.setRemarque(new String(sbCarsLus));
		} else if (localName.equalsIgnoreCase("core_piece_decoupe_z")) {
			try {
				// A single z gives both bounds the same depth; for example, 1.5 sets top 1.5 and
				// bottom 1.5. If parsing fails, neither bound changes.
				this.corePieceCour.setzTopPrelev(Float.parseFloat(new String(sbCarsLus)));
				this.corePieceCour.setzBottomPrelev(Float.parseFloat(new String(sbCarsLus)));
			} catch (NumberFormatException e) {

			}
		} else if (localName.equalsIgnoreCase("core_piece_decoupe_z_top")) {
			try {
				this.corePieceCour.setzTopPrelev(Float.parseFloat(new String(sbCarsLus)));
			} catch (NumberFormatException e) {

			}
		} else if (localName.equalsIgnoreCase("core_piece_decoupe_z_bottom")) {
			try {
				this.corePieceCour.setzBottomPrelev(Float.parseFloat(new String(sbCarsLus)));
			} catch (NumberFormatException e) {

			}
		} else if (localName.equalsIgnoreCase("core_piece_provenance")) {
			// Enum lookup by exact constant name, outside any try. An empty or unknown value
			// throws IllegalArgumentException out of endElement.
			this.corePieceCour.setProvenance(CorePiece.PROVENANCE.valueOf(new String(sbCarsLus)));
		} else if (localName.equalsIgnoreCase("core_piece_section_id")) {
			try {
				this.corePieceCour.setSectionId(Long.parseLong(new String(sbCarsLus)));
			} catch (NumberFormatException e) {

			}
		}
	}

	/**
	 * Builds one Personnel per responsable_donnee block from its nom and prenom children, then
	 * appends it to lrespDonnee when the block closes.
	 */
	private void procInUnRespDonnee(String localName) {
		if (localName.equalsIgnoreCase("responsable_donnee")) {
			inUnRespDonnee = false;
			lrespDonnee.add(respDonneeCour);
		} else if (localName.equalsIgnoreCase("responsable_donnee_nom")) {
			String s = new String(sbCarsLus);
			respDonneeCour.setNom(s);
		} else if (localName.equalsIgnoreCase("responsable_donnee_prenom")) {
			String s = new String(sbCarsLus);
			respDonneeCour.setPrenom(s);
		}
	}

	/**
	 * The closing tag of the description decides which list receives fichierDescCour. The lists
	 * are chosen by that tag, not by fonctionCour.
	 */
	protected void procInUnFichierDesc(String localName) {
		if (localName.equalsIgnoreCase("photo_description")) {
			inUnphoto_description = false;
			lfichier_photo_description.add(fichierDescCour);
		} else if (localName.equalsIgnoreCase("video_description")) {
			inUnvideo_description = false;
			lfichier_video_description.add(fichierDescCour);
		} else if (localName.equalsIgnoreCase("audio_description")) {
			inUnaudio_description = false;
			lfichier_audio_description.add(fichierDescCour);
		} else {
			if (localName.equalsIgnoreCase(this.fonctionCour + "_nom_org")) {
				this.fichierDescCour.setNomFichierOrg(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase(this.fonctionCour + "_nom_srv")) {
				this.fichierDescCour.setNomFichierSrv(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase(this.fonctionCour + "_desc")) {
				this.fichierDescCour.setDescription(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase(this.fonctionCour + "_hauteur")) {
				// Height and width use Integer.parseInt without a catch, so a non-integer value
				// throws out of endElement.
				this.fichierDescCour.setHeight(Integer.parseInt(new String(sbCarsLus)));
			} else if (localName.equalsIgnoreCase(this.fonctionCour + "_largeur")) {
				this.fichierDescCour.setWidth(Integer.parseInt(new String(sbCarsLus)));
			}

			else if (localName.equalsIgnoreCase(this.fonctionCour + "_date_releve")) {
				try {
					// Uses the same XML date format as the other dates. A parse failure is printed
					// and leaves the date unset on the description.
					Calendrier cal = new Calendrier(new String(sbCarsLus), RootParams.getFormatXMLDate());
					fichierDescCour.setDateReleve(cal.getTimeAsDate());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void endElement(String nameSpaceURI, String localName, String rawName) throws SAXException {
		// Trimming first turns whitespace-only text into an empty string, which the empty checks
		// and parses below rely on.
		sbCarsLus = new StringBuffer(sbCarsLus.toString().trim());
		if (inGeoloc) {
			this.procInGeoloc(localName);
		} else if (inUnRespDonnee) {
			this.procInUnRespDonnee(localName);
		} else if (inDecoupeCorePiece) {
			this.procInDecoupeCorePiece(localName);
		}
		// ///////////////Description fichiers////////////////
		else if (inUnphoto_description || inUnvideo_description || inUnaudio_description)
			this.procInUnFichierDesc(localName);
		else {
			// Top-level tags. Most numeric conversions here have no catch, so empty or malformed
			// text throws out of endElement and the field keeps its prior value.
			if (localName.equalsIgnoreCase("id"))
				bddId = Long.valueOf(new String(sbCarsLus));
			else if (localName.equalsIgnoreCase("sitegeo"))
				sitegeo = new String(sbCarsLus);
			else if (localName.equalsIgnoreCase("mission_id")){
			    try{
                    // The mission is fetched by id through GereMission. A non-numeric id gives a
                    // null mission instead of an exception.
                    this.mission = GereMission.getOne(Long.parseLong(new String(sbCarsLus)));
                }catch (NumberFormatException nfe){
			        this.mission = null;
                }
			} else if (localName.equalsIgnoreCase("date_prelevement")) {
				try {
					datePrelevement = new Calendrier(new String(sbCarsLus), RootParams.getFormatXMLDate());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (localName.equalsIgnoreCase("nom_carotte")) {
				this.nomCarotte = new String(sbCarsLus);
			}else if (localName.equalsIgnoreCase("nom_carotte_opt")) {
                this.nomCarotteOpt = new String(sbCarsLus);
            }else if (localName.equalsIgnoreCase("is_aborted")) {
				// parseBoolean gives true only for "true" in any case. Any other text, empty
				// included, gives false.
				this.aborted = Boolean.parseBoolean(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("cut_marine")) {
				this.cutMarine = Boolean.parseBoolean(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("igsn"))
				this.igsn = new String(sbCarsLus);
			else if (localName.equalsIgnoreCase("lieu_stockage"))
				this.lieuStockage = new String(sbCarsLus);
			else if (localName.equalsIgnoreCase("carottier")) {
				this.carottier = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("carottier_diam")) {
				this.carottierDiam = Float.parseFloat(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("carottier_long")) {
				this.carottierLong = Float.parseFloat(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("rem_sur_carottage")) {
				this.remarquesSurCarottage = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("diametre")) {
				String s = new String(sbCarsLus);
				diametre = Float.valueOf(s);
			} else if (localName.equalsIgnoreCase("bathy")) {
				String s = new String(sbCarsLus);
				bathy = Float.valueOf(s);
			} else if (localName.equalsIgnoreCase("code_site")) {
				codeSite = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("type_env_zone")) {
				this.typeEnvZone = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("type_env_nom")) {
				this.typeEnvNom = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("num_core")) {
				numCore = Integer.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("section")) {
				this.carSection = new String(sbCarsLus);
			} else if (localName.equalsIgnoreCase("l_section")) {
				// l_section and z_section fill the same length field.
				carLCutSection = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("z_section")) {
				carLCutSection = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("run")) {
				carRun = Integer.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("trou")) {
				carTrou = Integer.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("pilote")) {
				carPil = Integer.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("car_type") || localName.equalsIgnoreCase("cartype")) {
				carType = DataType.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("car_matiere")) {
				this.carMatiere = TypeMatiere.valueOfEn(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("car_plateforme")) {
				this.carPlateforme = Plateforme.valueOfEn(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("shift")) {
				this.carShift = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("suggested_shift")) {
				this.carSuggestedShift = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("uncertain_shift")) {
				this.carUncertainShift = Boolean.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("acq_cc_sample")) {
				this.acqCC = Boolean.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("acq_cc_nom")) {
				this.recupCC.setName(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("acq_cc_rem")) {
				this.recupCC.setRemarque(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("acq_cc_private")) {
				this.recupCC.setIsPrivate(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("acq_cc_z")) {
				try {
					this.recupCC.setzTopPrelev(Float.parseFloat(new String(sbCarsLus)));
					this.recupCC.setzBottomPrelev(Float.parseFloat(new String(sbCarsLus)));
				} catch (NumberFormatException e) {

				}
			} else if (localName.equalsIgnoreCase("acq_cc_z_top")) {
				try {
					this.recupCC.setzTopPrelev(Float.parseFloat(new String(sbCarsLus)));
				} catch (NumberFormatException e) {

				}
			} else if (localName.equalsIgnoreCase("acq_cc_z_bottom")) {
				try {
					this.recupCC.setzBottomPrelev(Float.parseFloat(new String(sbCarsLus)));
				} catch (NumberFormatException e) {

				}
			} else if (localName.equalsIgnoreCase("z_top") || localName.equalsIgnoreCase("z_top_sedi")) {
				// z_top and z_top_sedi are two names for the same value.
				carZTopSedi = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("uncertain_z_top_sedi") || localName.equalsIgnoreCase("uncertain_z_top")) {
				carUncertainZTopSedi = Boolean.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("l_lost_bottom")) {
				carLLostBottom = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("l_water")) {
				carLWater = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("z_bottom_sedi")) {
				carZBottomSedi = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("z_bottom_liner")) {
				carZBottomLiner = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("z_bottom_run")) {
				carZBottomRun = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("z_piston")) {
				carZPiston = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("l_run")) {
				carLRun = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("l_top_sedi_2_thread")) {
				carLTopSedi2Thread = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("l_sedi")) {
				carLSedi = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("l_total")) {
				carLCap2Cap = Float.valueOf(new String(sbCarsLus));
			} else if (localName.equalsIgnoreCase("maj_l_sedi")) {
				majLsedi = Boolean.valueOf(new String(sbCarsLus));
			}
		}

		// Replacing the buffer after every closing tag means each element's value holds only text
		// read since the previous closing tag.
		sbCarsLus = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int len) throws SAXException {
		// Chunks are appended as read; endElement trims the accumulated text, so whitespace
		// between tags adds nothing.
		// Text keeps accumulating across calls until the next endElement resets the buffer.
		String s = new String(ch, start, len);
		// Guards against text arriving before startDocument has created the buffer.
		if (sbCarsLus == null)
			sbCarsLus = new StringBuffer();
		sbCarsLus.append(s);
	}

	// ///////// Traitement des erreurs XML////////////

	@Override
	public void warning(SAXParseException e) throws SAXException {
		// Warnings and errors only raise bigPB and log. Returning without throwing lets the parser
		// go on.
		bigPB = true;
		Log.i(TAG, "Avertissement : " + e);
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		bigPB = true;
		Log.i(TAG, "Erreur non fatale : " + e);
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {

		// Also returns instead of throwing. What the parser does after a fatal error is its own
		// choice, and getCarotteWeb still builds from the fields read so far.
		bigPB = true;
		Log.i(TAG, "Erreur fatale : " + e);
	}

}
