/*
 * Exports the current mission as an XML file by running an identity transform whose source is a
 * custom SAX reader, UploadXML. That reader ignores its input and emits events built from the
 * mission, long cores, single-run cores and individual samples held in MainActivity's static
 * fields. exportMissionXML resets the shared exportFiles list, puts the XML path first and then
 * lets the transform drive UploadXML.parse. During parsing, each attached photo, audio or video
 * path and each drawn long-core diagram is appended to that list. The static attribute sets are
 * filled inside parse and reused by every writer method. If anything fails, the caller gets null
 * instead of the file list.
 */
package org.talrilio.rmmobile.rmission1.synchro;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.CorePiece;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.data.shared.Monitoring;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.geredata.DataWeb2XML;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Holds only static state and methods: exportMissionXML is the entry point, and the nested
 * UploadXML is the event generator it hands to the transformer.
 */
public class GereXMLExportMissionPour38XML4 {
	
	private static final String TAG = "GereXMLExportMission";
	/**
	 * Attribute set for metre-valued elements; parse clears it and gives it unit="m" before any
	 * writer runs, so it stays empty until an export starts.
	 */
	public static AttributesImpl attM = new AttributesImpl();
	/**
	 * Attribute set for centimetre-valued elements, rebuilt with unit="cm" at the start of each
	 * parse in the same way as attM.
	 */
	public static AttributesImpl attCM = new AttributesImpl();
	/**
	 * Scratch attribute set for run measurements: ecrireCarotteSample clears it and adds one
	 * unit_remark before each of l_sedi, l_final, z_top_sedi and z_bottom_sedi.
	 */
	public static AttributesImpl attCom = new AttributesImpl();
	/**
	 * Paths returned to the caller in the order they are produced: the XML file first, then media
	 * and diagram files that UploadXML adds while the transform runs. UploadXML writes to it
	 * directly, so it only works after exportMissionXML has set it to a new list.
	 */
	private static List<String> exportFiles = null;
	
	/**
	 * Export de la mission courante en XML
	 * @param context 
	 * @return Les fichiers à exporter, null en cas d'erreur
	 */
	public static String [] exportMissionXML(Context context){
		TransformerFactory tFactory = null;
		Transformer transformer = null;
		FileReader src = null;
		InputSource istream = null;
		UploadXML uploadXML = null;
		StreamResult outputTarget = null;
		SAXSource is = null;
		// Reset on every call so files from an earlier export are not returned again, and created
		// before the transform because UploadXML appends to it during parsing.
		exportFiles = new ArrayList<String>();

		try {

			tFactory = TransformerFactory.newInstance();
			// newTransformer() with no stylesheet gives an identity transform, so the SAX events
			// from UploadXML are serialized as they come; the layout of the file comes from the
			// whitespace events the writer methods send.
			transformer = tFactory.newTransformer();		
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			
			String exportFile = RootParams.calcExportMissionFilename();
			// Added before anything else so the returned array always starts with the XML file
			// itself, ahead of every attachment.
			exportFiles.add(exportFile);
			// The reader is only handed to the SAXSource, and UploadXML.parse never reads from it.
			// The temp file must still exist: otherwise FileReader throws FileNotFoundException,
			// and the IOException branch turns that into a null result.
			src = new FileReader(RootParams.getTempFile());

			istream = new InputSource(src);
			// The constructor captures the mission and the three lists from MainActivity at this
			// point, so they must already be loaded.
			uploadXML = new UploadXML(context);

			is = new SAXSource(uploadXML, istream);
			outputTarget = new StreamResult(exportFile);

			// The transformer installs its own content handler on uploadXML and calls its parse
			// method. The whole document and every exportFiles addition therefore happen inside
			// this call, and a SAXException from parse ends in the catch branches below.
			transformer.transform(is, outputTarget);
			// Converted only after the transform has finished, so the array holds every path
			// appended during parsing, in the order they were added.
			return exportFiles.toArray(new String [exportFiles.size()]);
			
		} catch (TransformerConfigurationException e) {
			// TransformerConfigurationException is a subclass of TransformerException, so this
			// branch must stay before the next one. When a wrapped cause is present, it is printed
			// instead of the wrapper.
			Throwable x = e;
			if (e.getException() != null)
				x = e.getException();
			x.printStackTrace();
		} catch (TransformerException e) {
			Throwable x = e;
			if (e.getException() != null)
				x = e.getException();
			x.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally { 
			// Closes the reader whether the transform succeeded or failed; a failure to close is
			// only printed and does not change the result.
			if(src != null)
				try {src.close();} catch (IOException e) {e.printStackTrace();}
		}
		// Reached only after one of the catch branches ran, so callers get null for every kind of
		// failure.
		return null;
	}
	
	
	/**
	 * Génère l'export XML de la mission courante
	 */
	public static class UploadXML extends DataWeb2XML{
		/**
		 * mission courante
		 */
		private Mission mission = null;
		/**
		 * échantillons prélevés sur la mission
		 */
        private List<Echantillon> lSamples;
        /**
         * carottes prélevées sur la mission (single-run)
         */
        private List<Carotte> lCarottes;
        /**
         * carottes longues prélevées sur la mission (multi-run)
         */
        private List<CarotteLongue> lLongCarottes;
        /**
         * Passed on to drawSchemaCarottage, which needs it to draw the long-core diagrams.
         */
        private Context context;
		/**
		 * Récupère la mission courante ainsi que les listes d'échantillons, de carottes
		 * et de carottes longues à exporter
		 * @param context
		 */
		public UploadXML(Context context) {
			this.context = context;
			// Only references are stored: later changes to the contents of these lists are seen by
			// the export, but reassigning the MainActivity fields after construction is not.
			this.mission = MainActivity.missionCour;
            this.lSamples = MainActivity.lEchantillons;
            this.lCarottes = MainActivity.lCarottes;
            this.lLongCarottes = MainActivity.lLongCarottes;
		}

		/**
		 * Produces the whole document as SAX events: a root unite element holding the unit code, a
		 * fixed version, two OLD elements and then one mission element. The input argument is not
		 * used. Any exception is printed, the document is ended and a new SAXException is thrown,
		 * which makes exportMissionXML return null.
		 */
		@Override
		public void parse(InputSource input) throws IOException, SAXException {
			try {
				// The handler is the one the transformer installed; without one there is nowhere
				// to send the events.
				if (handler == null) {
					throw new SAXException("No content handler");
				}

				handler.startDocument();
				handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
				handler.startElement(nsu, "unite", "unite", attsVide);
                // When there is no current unit, unite_code is still written, but empty, so the
                // element is always present.
                if (MainActivity.unitCour != null)
				    ecrireBalise("unite_code", MainActivity.unitCour.getCode(), "\n    ");
                else
                    ecrireBalise("unite_code", "", "\n    ");
                ecrireBalise("version", "Z3.7", "\n    ");
                // Both OLD elements carry fixed text and are written like any other element, each
                // preceded by a bare newline instead of an indent.
                ecrireBalise("OLD", "md5_checksum a supprimer", "\n");
                ecrireBalise("OLD", "mac_address a supprimer", "\n");
				// attCM and attM are rebuilt on every parse before the mission is written and then
				// stay unchanged for the rest of the document. Calling clear() first keeps a
				// second export from carrying two unit attributes.
				attCM.clear();
				attCM.addAttribute("", "", "unit", "", "cm");
				attM.clear();
				attM.addAttribute("", "", "unit", "", "m");
				ecrireMission(context);

				handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
				handler.endElement(nsu, "unite", "unite");
				handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
				handler.endDocument();
			} catch (Exception e) {
				e.printStackTrace();
				// The document is ended before rethrowing, so the handler gets its closing event
				// even after a partial write. The original exception is only printed, not chained
				// to the new one.
				handler.endDocument();
				throw new SAXException("Exception dans GENXMLSESAR (BG)");
			}
		}
		
		/**
		 * Ecriture de la balise Operateur
		 * @param oper
		 * @param role
		 * @throws SAXException
		 */
		void ecrireOperateur(Personnel oper, String role, String indent1, String indent2) throws SAXException{
			// indent1 places the opening and closing operator tags and indent2 places each child,
			// so callers choose the nesting depth. oper must not be null, and ecrireMission checks
			// each role before calling.
			handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
			handler.startElement(nsu, "operator", "operator", attsVide);
			
			ecrireBalise("operator_id", Long.toString(oper.getBddId()), indent2);
			ecrireBalise("operator_role", role, indent2);
			ecrireBalise("operator_firstname", oper.getPrenom(), indent2);
			ecrireBalise("operator_lastname", oper.getNom(), indent2);
			ecrireBalise("operator_email", oper.getEmail(), indent2);
			
			handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
			handler.endElement(nsu, "operator", "operator");
		}
		
		/**
		 * Writes the mission element in a fixed order: identity and dates, one operator per filled
		 * role, the participants, monitoring, anchoring and mission photos. The operations follow,
		 * with long cores first, then single-run cores, then individual samples. The context is
		 * passed on for drawing the long-core diagrams.
		 */
		void ecrireMission(Context context) throws SAXException {

			handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
			handler.startElement(nsu, "mission", "mission", attsVide);

			ecrireBalise("mission_id", Long.toString(mission.getBddId()), "\n        ");
			ecrireBalise("mission_name", mission.getNomMission(), "\n        ");
			// Both dates use the export format from RootParams; getDateDebut and getDateFin must
			// not return null, since toString is called on them directly.
			ecrireBalise("start_date", mission.getDateDebut().toString(RootParams.getFormatDateExportXML()), "\n        ");
			ecrireBalise("end_date", mission.getDateFin().toString(RootParams.getFormatDateExportXML()), "\n        ");
			// Each role is optional and a missing one produces no operator element, while the
			// order PI, head of mission, chief corer, participants stays fixed.
			if(mission.getPI() != null)
				ecrireOperateur(mission.getPI(), "PI", "\n        ", "\n            ");
			if(mission.getChefMission() != null)
				ecrireOperateur(mission.getChefMission(), "Head of mission", "\n        ", "\n            ");
			if(mission.getChefCorer() != null)
				ecrireOperateur(mission.getChefCorer(), "Chief Corer", "\n        ", "\n            ");
			if(mission.getParticipants() != null)
				for(Personnel part : mission.getParticipants())
					ecrireOperateur(part, "Participant", "\n        ", "\n            ");
				
			ecrireBalise("other_participants", mission.getParticipantsExterieurs(), "\n        ");
			
			ecrireMonitoring("\n        ", "\n            ", "\n                ");
			
			ecrireAnchoring("\n        ", "\n            ");
			
			// The mission passes only its photos, so its attach_files never contains audio or
			// video entries.
			ecrireMultimedia(mission, "\n        ", "\n            ");

			/*
			* Carottes Longues
			*/
			for (CarotteLongue carL : lLongCarottes) {
                // Long cores without runs are skipped entirely: no operation element and no
                // diagram.
                if (carL.getlCarottes() != null && carL.getlCarottes().size() > 0) {
                    String filename = RootParams.calcExportSchemaCarottageFilename(carL.getCarLongueName());
                    File f = new File(filename);
                    // Only the bare file name from File.getName goes into the schema element,
                    // while the full path is where the image is drawn. The operation is emitted
                    // before the drawing starts.
                    ecrireOperationMultiRuns(carL, f.getName());

                    // drawSchemaCarottage dessine les runs de MainActivity.lRunsPilotesCour :
                    // on y place temporairement ceux de la carotte longue, puis on restaure la liste.
                    List<Carotte> savedRuns = MainActivity.lRunsPilotesCour;
                    // drawSchemaCarottage draws from MainActivity.lRunsPilotesCour, so that field
                    // is swapped for this long core's own list before drawing.
                    MainActivity.lRunsPilotesCour = carL.getlCarottes(); // le temps de dessiner le schéma il n'y a que ce runmulti

                    // The path returned by the drawing call is appended to exportFiles so the
                    // image is sent along with the XML. The long core's name and lgMax() are
                    // passed on for the drawing.
                    exportFiles.add(PostSyncGMailActivityGMail.drawSchemaCarottage(context, carL.getCarLongueName(), carL.lgMax(), filename));
                    // Puts back the list saved above, so the swap does not outlive this long core.
                    MainActivity.lRunsPilotesCour = savedRuns;
                }
            }
			/*
			* Carottes
			*/
			for (Carotte carotte : this.lCarottes) {
                // Each single-run core becomes its own operation, written after every long-core
                // operation.
                ecrireOperationSingleRun(carotte);
            }

            /*
            * Samples
            */
            for (Echantillon echantillon : this.lSamples)
                ecrireOperationEchantillon(echantillon);

            handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
			handler.endElement(nsu, "mission", "mission");
		}
		
		/**
		 * @param carLong
		 * @throws SAXException
		 */
		void ecrireOperationMultiRuns(CarotteLongue carLong, String filename) throws SAXException {
			// Writes one operation for a long core: identity, location type, site, date, position
			// and bathymetry, then an optional Pilote sample and always the run sample. filename
			// is the bare diagram name, passed on to the run sample.
			handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
			handler.startElement(nsu, "operation", "operation", attsVide);

			ecrireBalise("operation_name", carLong.getCarLongueName(), "\n            ");
			ecrireBalise("NEW", "operation_id : qu-est ce qu-on met ?", "\n");
			// operation_id gets fixed text rather than a value taken from the long core.
			ecrireBalise("operation_id", "a definir", "\n            ");
			ecrireBalise("is_private", carLong.getPrivate(), "\n            ");

			// location_type holds the sub-zone id rather than the zone id; the English zone and
			// sub-zone names follow.
			ecrireBalise("location_type", Long.toString(carLong.getTypeEnvironnement().getSousZoneId()), "\n            ");
			ecrireBalise("location_type_nom", carLong.getTypeEnvironnement().getZoneEn(), "\n            ");
			ecrireBalise("location_sous_type_nom", carLong.getTypeEnvironnement().getSousZoneEn(), "\n            ");

			ecrireBalise("lieu", carLong.getSiteGeo(), "\n            ");
			ecrireBalise("prefixe", carLong.getCodeSite(), "\n            ");
			ecrireBalise("date", carLong.getDatePrelevement().toString(RootParams.getFormatDateExportXML()), "\n            ");
			// Position is written only when a geolocation exists and its contour type is not
			// UNDEF. Otherwise all four fields get the text NULL, so the elements are present in
			// both cases.
			if(carLong.getGeoloc() != null && carLong.getGeoloc().getContourType() != GeolocModele.UNDEF) {
				// String.format follows the default locale, so a comma-decimal locale gives
				// 45,123456, and replacing ',' with '.' yields 45.123456 in every locale. Latitude
				// and longitude keep six decimals; altitude and precision keep one.
				ecrireBalise("latitude", String.format("%.6f", carLong.getGeoloc().getLatitude()).replace(',', '.'), "\n            ");
				ecrireBalise("longitude", String.format("%.6f", carLong.getGeoloc().getLongitude()).replace(',', '.'), "\n            ");
				// Altitudes at or below -1000 are written as NULL: -1000.0 gives NULL, while
				// -999.9 gives -999.9 with unit m.
				if(carLong.getGeoloc().getAltitude()>-1000)
					ecrireBalise("altitude", String.format("%.1f", carLong.getGeoloc().getAltitude()).replace(',', '.'), "\n            ", attM);
				else
					ecrireBalise("altitude", "NULL", "\n            ", attM);
				ecrireBalise("precision_gps", String.format("%.1f", carLong.getGeoloc().getPrecision()).replace(',', '.'), "\n            ", attM);
			}
			else {
				ecrireBalise("latitude", "NULL", "\n            ");
				ecrireBalise("longitude", "NULL", "\n            ");
				ecrireBalise("altitude", "NULL", "\n            ", attM);
				ecrireBalise("precision_gps", "NULL", "\n            ", attM);
			}
			// Bathymetry is written only when strictly above RootParams.VAL_NUL; otherwise z_bathy
			// is an empty element rather than NULL, unlike the position fields.
			if(carLong.getCarBathy() > RootParams.VAL_NUL)
				ecrireBalise("z_bathy", String.format("%.1f", carLong.getCarBathy()).replace(',', '.'), "\n            ", attM);
			else
				ecrireBalise("z_bathy", "", "\n            ", attM);

			// si il y a des pilotes collectés, il y a écriture d'un sample multi à partir des données du couple CL./PILOTE
			if (carLong.hasPilotes())
				ecrirePilotes(carLong);

            // Written after the Pilote sample, so the run sample and its sections, core catchers
            // and core pieces follow the pilote ones inside the same operation.
            ecrireSampleMultiRuns(carLong, filename);
			
			handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
			handler.endElement(nsu, "operation", "operation");
		}

        /**
         * Writes one Pilote sample that groups the long core's pilote entries into holes. It then
         * writes the sections, core catchers and core pieces of those pilotes as sibling samples.
         * Entries of other types are read past but not written here.
         */
        private void ecrirePilotes(CarotteLongue carLong) throws SAXException {
			handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
			handler.startElement(nsu, "sample", "sample", attsVide);

			ecrireBalise("sample_type", "Pilote", "\n                ");
			if(mission.getProjet() != null)
				ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
			else
				ecrireBalise("project_name", "", "\n                ");


			// These lists are filled while the holes are written and emitted only after the Pilote
			// sample is closed, because each becomes its own sample element and must not nest
			// inside this one.
			List<Carotte> lsections = new ArrayList<>();
			List<Carotte> lCoreCatchSamples = new ArrayList<>();
			List<Carotte> lCorePieceSamples = new ArrayList<>();

			// Il y a un trou/hole par pilote , il n'y a pas de notion de trou du couple CL./PILOTE
			Carotte carotte;

			int i = 0;
			// trou counts holes from 1. It both names the hole element and selects entries,
			// because the inner loop keeps consuming consecutive entries whose getCarTrou() equals
			// it.
			int trou = 1;
			while (i < carLong.getlCarottes().size()) {
				carotte = carLong.getlCarottes().get(i);

				// Tri des type de de prelevement , PILOTE, RUN (pas écrit dans ce sample ) et CAROTTE (pas écrit dans ce sample)
				if (carotte.getCarType() == DataType.PIL ) {

					// A hole is opened only on a pilote entry, and its position fields come from
					// that first pilote.
					handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
					handler.startElement(nsu, "hole", "hole", attsVide);
					// The hole name comes from the counter, not from the entry's own hole number.
					ecrireBalise("hole_name", Carotte.getCarTrouAsString(trou), "\n                    ");
					if (carotte.getGeoloc() != null && carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {
						ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',', '.'), "\n                    ");
						ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',', '.'), "\n                    ");
						if (carotte.getGeoloc().getAltitude() > -1000)
							ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',', '.'), "\n                    ", attM);
						else
							ecrireBalise("altitude", "NULL", "\n                    ", attM);
						ecrireBalise("precision_gps", String.format("%.1f", carotte.getGeoloc().getPrecision()).replace(',', '.'), "\n                    ", attM);
					} else {
						ecrireBalise("latitude", "NULL", "\n                    ");
						ecrireBalise("longitude", "NULL", "\n                    ");
						ecrireBalise("altitude", "NULL", "\n                    ", attM);
						ecrireBalise("precision_gps", "NULL", "\n                    ", attM);
					}

					// Example: entries [PIL hole 1, RUN hole 1, PIL hole 1, PIL hole 2] give hole
					// 1 with the first and third entries as runs, while the RUN is consumed
					// without output. Hole 2 then holds the last entry. A non-pilote entry met by
					// the outer loop is skipped one step at a time.
					while (i < carLong.getlCarottes().size() && carotte.getCarTrou() == trou) {
						if (carotte.getCarType() == DataType.PIL) {
							ecrireCarotteSample(carotte, carLong.getCarLongueName());
							if (carotte.getlSections() != null)
								lsections.add(carotte);
							if (carotte.isRecupCoreCatcher())
								lCoreCatchSamples.add(carotte);
							if (carotte.isRecupCorePieces())
									lCorePieceSamples.add(carotte);
						}
						i++;
						// The current entry is refreshed only while the index is in range; once
						// the list is exhausted, the size check in the loop condition stops it.
						if (i < carLong.getlCarottes().size())
							carotte = carLong.getlCarottes().get(i);
					}

					// passer au hole suivant
					trou++;

					handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
					handler.endElement(nsu, "hole", "hole");
				}
				else {
					// ce n'est pas un pilote : il n'est pas écrit dans ce sample
					i++;
				}
			}
			handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
			handler.endElement(nsu, "sample", "sample");

			// Ecriture des sections, corecatcher et core pieces
			if(lsections.size() > 0) {
				// All pilotes' sections come first, then all core catchers, then all core pieces,
				// so the samples are grouped by kind rather than by pilote.
				for(Carotte carotte2 : lsections)
					ecrireSectionSample(carotte2, carotte2.getlSections());
			}

			if (lCoreCatchSamples.size() > 0) {
				for (Carotte carotte2 : lCoreCatchSamples)
					ecrireCoreCatcherSample(carotte2);
			}

			if (lCorePieceSamples.size() > 0) {
				// getlCorePieces() is read without a null check, so a pilote flagged as having
				// core pieces must carry a list.
				for (Carotte carotte2 : lCorePieceSamples)
					for (int j = 0; j < carotte2.getlCorePieces().size(); j++)
						ecrireCorePieceSample(carotte2, carotte2.getlCorePieces().get(j));
			}
		}
		/**
		 * @param carLong
		 * @throws SAXException
		 */
        void ecrireSampleMultiRuns(CarotteLongue carLong, String filename) throws SAXException {
            /*
             * Écrire balise sample, informations identifiant le carottier
             */
			handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
			// Uses the same hole grouping as ecrirePilotes, applied to RUN entries under a Core
			// Whole Round sample, which also names the long-core diagram in its schema element.
			handler.startElement(nsu, "sample", "sample", attsVide);

			ecrireBalise("sample_type", "Core Whole Round", "\n                ");
			if(mission.getProjet() != null)
				ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
			else
				ecrireBalise("project_name", "", "\n                ");

            // Écrire l'image de la carotte longue
            ecrireBalise("schema",filename,"\n                ");

			List<Carotte> lsections = new ArrayList<Carotte>();
			List<Carotte> lCoreCatcherSamples = new ArrayList<>();
			List<Carotte> lCorePieceSamples = new ArrayList<>();
			Carotte carotte = null;

			int i = 0;
			int trou = 1;
			while (i < carLong.getlCarottes().size()) {
				carotte = carLong.getlCarottes().get(i);

				// Only RUN entries open a hole. A pilote met by the outer loop is skipped, and any
				// non-RUN entry sharing a run's hole number is consumed by the inner loop without
				// output.
				if (carotte.getCarType() == DataType.RUN ) {

					handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
					handler.startElement(nsu, "hole", "hole", attsVide);
					// Example: if the first run has hole number 2, the inner loop takes nothing
					// and hole 1 is written empty. The counter then moves to 2, and the same entry
					// opens hole 2 on the next pass.
					ecrireBalise("hole_name", Carotte.getCarTrouAsString(trou), "\n                    ");
					if (carotte.getGeoloc() != null && carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {
						ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',', '.'), "\n                    ");
						ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',', '.'), "\n                    ");
						if (carotte.getGeoloc().getAltitude() > -1000)
							ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',', '.'), "\n                    ", attM);
						else
							ecrireBalise("altitude", "NULL", "\n                    ", attM);
						ecrireBalise("precision_gps", String.format("%.1f", carotte.getGeoloc().getPrecision()).replace(',', '.'), "\n                    ", attM);
					} else {
						ecrireBalise("latitude", "NULL", "\n                    ");
						ecrireBalise("longitude", "NULL", "\n                    ");
						ecrireBalise("altitude", "NULL", "\n                    ", attM);
						ecrireBalise("precision_gps", "NULL", "\n                    ", attM);
					}

					while (i < carLong.getlCarottes().size() && carotte.getCarTrou() == trou) {
						if (carotte.getCarType() == DataType.RUN ) {
						// multirun is the long core's name, which switches ecrireCarotteSample to
						// multi-run naming and adds the RUN-only fields.
						ecrireCarotteSample(carotte, carLong.getCarLongueName());
							if (carotte.getlSections() != null)
								lsections.add(carotte);
                            if (carotte.isRecupCoreCatcher())
                                lCoreCatcherSamples.add(carotte);
                            if (carotte.isRecupCorePieces())
									lCorePieceSamples.add(carotte);
                        }

						i++;
						if (i < carLong.getlCarottes().size()) {
							carotte = carLong.getlCarottes().get(i);
						}
					}

					// passer au hole suivant
					trou++;

					handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
					handler.endElement(nsu, "hole", "hole");
				}
				else {
					// ce n'est pas un run : il n'est pas écrit dans ce sample
					i++;
				}
			}
			handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
			handler.endElement(nsu, "sample", "sample");

			// Ecriture des sections, corecatcher et core pieces
			if(lsections.size() > 0) {
				// Written as sibling samples after Core Whole Round closes, in the order sections,
				// core catchers, core pieces.
				for(Carotte carotte2 : lsections)
					ecrireSectionSample(carotte2, carotte2.getlSections());
			}

			if (lCoreCatcherSamples.size() > 0) {
				for (Carotte carotte2 : lCoreCatcherSamples)
					ecrireCoreCatcherSample(carotte2);
			}

			if (lCorePieceSamples.size() > 0) {
				for (Carotte carotte2 : lCorePieceSamples)
					for (int j = 0; j < carotte2.getlCorePieces().size(); j++)
						ecrireCorePieceSample(carotte2, carotte2.getlCorePieces().get(j));
			}
		}

		/**
		 * Pour une carotte single-run, écriture de l'opération avec un run dans un hole, puis des
		 * sections, core catcher et core pieces
		 * @param carotte
		 * @throws SAXException
		 */
		private void ecrireOperationSingleRun(Carotte carotte) throws SAXException {
            /*
             * operation section, infos géologiques
             */
			handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
			// Unlike the multi-run case, the core's own sample and its sections, core catcher and
			// core pieces are all nested inside this single operation.
			handler.startElement(nsu, "operation", "operation", attsVide);

			ecrireBalise("operation_name", carotte.getNomCarotte(), "\n            ");
			ecrireBalise("operation_id", "A definir", "\n            ");
			// optional_name appears in single-run and individual-sample operations but not in
			// long-core ones.
			ecrireBalise("optional_name", carotte.getNomCarotteOptionnel(), "\n            ");
			ecrireBalise("is_private", carotte.getPrivate(), "\n            ");
			ecrireBalise("location_type", Long.toString(carotte.getTypeEnvironnement().getSousZoneId()), "\n            ");
			ecrireBalise("location_type_nom", carotte.getTypeEnvironnement().getZoneEn(), "\n            ");
			ecrireBalise("location_sous_type_nom", carotte.getTypeEnvironnement().getSousZoneEn(), "\n            ");

			ecrireBalise("lieu", carotte.getSiteGeo(), "\n            ");
			ecrireBalise("prefixe", carotte.getCodeSite(), "\n            ");
			ecrireBalise("date", carotte.getDatePrelevement().toString(RootParams.getFormatDateExportXML()), "\n            ");
			if(carotte.getGeoloc() != null && carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {
				ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',', '.'), "\n            ");
				ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',', '.'), "\n            ");
				if(carotte.getGeoloc().getAltitude()>-1000)
					ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',', '.'), "\n            ", attM);
				else
					ecrireBalise("altitude", "NULL", "\n            ", attM);
				ecrireBalise("precision_gps", String.format("%.1f", carotte.getGeoloc().getPrecision()).replace(',', '.'), "\n            ", attM);
			}
			else {
				ecrireBalise("latitude", "NULL", "\n            ");
				ecrireBalise("longitude", "NULL", "\n            ");
				ecrireBalise("altitude", "NULL", "\n            ", attM);
				ecrireBalise("precision_gps", "NULL", "\n            ", attM);
			}
			if(carotte.getCarBathy() > RootParams.VAL_NUL)
				ecrireBalise("z_bathy", String.format("%.1f", carotte.getCarBathy()).replace(',', '.'), "\n            ", attM);
			else
				ecrireBalise("z_bathy", "", "\n            ", attM);

            // The core sample comes first, followed by its section, core catcher and core piece
            // samples, each written only when present.
            ecrireSingleRunSample(carotte);

            // Écriture des sections, corecatcher
            if(carotte.getlSections() != null)
                ecrireSectionSample(carotte, carotte.getlSections());
            if (carotte.isRecupCoreCatcher())
                ecrireCoreCatcherSample(carotte);
            // getlCorePieces() is read without a null check whenever isRecupCorePieces() is true.
            if (carotte.isRecupCorePieces())
				for (int j=0; j< carotte.getlCorePieces().size(); j++)
					ecrireCorePieceSample(carotte, carotte.getlCorePieces().get(j));

			handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
			handler.endElement(nsu, "operation", "operation");
		}

        /**
         * spécifique samples mono-run (vs multi-run)
         * @param carotte
         * @throws SAXException
         */
        private void ecrireSingleRunSample(Carotte carotte) throws SAXException {
            /*
             * Écrire balise sample, informations identifiant le carottier
             */
            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.startElement(nsu, "sample", "sample", attsVide);
            // A NEW element with fixed text on its own line precedes sample_type.
            ecrireBalise("NEW", "Core half round sample type", "\n");
            // carottier russe : demi-carotte
            if (carotte.getCarottier() != null && carotte.getCarottier().getTypeCarottier().toUpperCase().contains("RUSSE")) {
                // A corer whose type, upper-cased, contains RUSSE gives a half-round sample:
                // "Russe 50" becomes "RUSSE 50" and matches. With no corer, or with any other
                // type, the sample type is Core.
                ecrireBalise("sample_type", "Core half round", "\n                ");
            } else {
                ecrireBalise("sample_type", "Core", "\n                ");
            }
            if (mission.getProjet() != null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
            else
                ecrireBalise("project_name", "", "\n                ");

            ecrireHoleSample(carotte);

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.endElement(nsu, "sample", "sample");

        }

        /**
         * Writes the single hole of a single-run core, named from the core's own hole number, with
         * the core's position and exactly one run.
         */
        private void ecrireHoleSample(Carotte carotte) throws SAXException {
            handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
            handler.startElement(nsu, "hole", "hole", attsVide);
            ecrireBalise("hole_name", Carotte.getCarTrouAsString(carotte.getCarTrou()), "\n                    ");
            if (carotte.getGeoloc() != null && carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {
                ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',', '.'), "\n                    ");
                ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',', '.'), "\n                    ");
                if (carotte.getGeoloc().getAltitude() > -1000)
                    ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',', '.'), "\n                    ", attM);
                else
                    ecrireBalise("altitude", "NULL", "\n                    ", attM);
                ecrireBalise("precision_gps", String.format("%.1f", carotte.getGeoloc().getPrecision()).replace(',', '.'), "\n                    ", attM);
            } else {
                ecrireBalise("latitude", "NULL", "\n                    ");
                ecrireBalise("longitude", "NULL", "\n                    ");
                ecrireBalise("altitude", "NULL", "\n                    ", attM);
                ecrireBalise("precision_gps", "NULL", "\n                    ", attM);
            }

            // A null name selects run_name 1 with the core's name as run_full_name and leaves out
            // the RUN-only fields.
            ecrireCarotteSample(carotte, null); // null => single-run

            handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
            handler.endElement(nsu, "hole", "hole");

        }

        /**
		 * Informations sur carottage et matériaux utilisés
		 * @param carotte
		 * @param multirun : dans le cadre d'un multirun, le nom de la carotte longue, null si single-run
		 * @throws SAXException
		 */
		private void ecrireCarotteSample(Carotte carotte, String multirun) throws SAXException {
            /*
             * Écrire balise run, informations identifiant le carottier
             */
			handler.ignorableWhitespace("\n                    ".toCharArray(), 0, "\n                    ".length());
			handler.startElement(nsu, "run", "run", attsVide);


			// tool_config comes first inside run, followed by is_private, which is always 0 here
			// whatever the core's own privacy setting.
			ecrireToolConfig(carotte);

			ecrireBalise("is_private", "0", "\n                        ");
			// getCarMatiere() must not return null, since its English name is read directly.
			ecrireBalise("material", carotte.getCarMatiere().getNomEn(), "\n                        ");
			ecrireBalise("repository", carotte.getLieuStockage(), "\n                        ");

            ecrireBalise("NEW", "run_full_name","\n");

            // Naming example: run 3 of long core L1 gives run_name -03 and run_full_name L1-03.
            // Any other type in a multi-run, such as a pilote, uses getCarRunNamePilote("-") and
            // adds l_top_sedi_to_wire. A single-run core gives 1 and the core's name.
            if (multirun != null) {
                // RUN ou PILOTE
                if (carotte.getCarType() == DataType.RUN) {
                    ecrireBalise("run_name", String.format("-%02d", carotte.getCarRun()), "\n                        ");
                    ecrireBalise("run_full_name", multirun + String.format("-%02d", carotte.getCarRun()), "\n                        ");
                    } else {
                        ecrireBalise("run_name", carotte.getCarRunNamePilote("-"), "\n                        ");
                        ecrireBalise("run_full_name", multirun + carotte.getCarRunNamePilote("-"), "\n                        ");
                        // This value is written only above VAL_NUL, otherwise empty, and it
                        // carries no unit attribute.
                        if (carotte.getCarLTopSedi2Thread() > RootParams.VAL_NUL)
                            ecrireBalise("l_top_sedi_to_wire", String.format("%.1f", carotte.getCarLTopSedi2Thread()).replace(',', '.'), "\n                        ");
                        else
                            ecrireBalise("l_top_sedi_to_wire", "", "\n                        ");
                    }
            } else {
                ecrireBalise("run_name", "1", "\n                        ");
                ecrireBalise("run_full_name", carotte.getNomCarotte(), "\n                        ");
            }
            ecrireBalise("NEW", "run_date_prelevement","\n");
            ecrireBalise("run_date_prelevement", carotte.getDatePrelevement().toString(RootParams.getFormatDateExportXML()), "\n                        ");
            // Aborted status is written as 1 or 0 rather than as a boolean word.
            ecrireBalise("is_aborted", carotte.isAborted() ? "1" : "0", "\n                        ");
            ecrireBalise("NEW", "attribut unit_remark","\n");
            // attCom is cleared and refilled before each of the next four elements because
            // addAttribute appends; without clear(), l_final would carry two unit_remark
            // attributes.
            attCom.clear();
            attCom.addAttribute("", "", "unit_remark", "", "unit=cm, l_sedi is l_material in CB");

            // l_sedi stays empty for CAR entries even when a length is set; for other types it is
            // written only above VAL_NUL, so 123.46 gives 123.5.
            if(carotte.getCarLSedi() > RootParams.VAL_NUL && carotte.getCarType() != DataType.CAR)
				ecrireBalise("l_sedi", String.format("%.1f", carotte.getCarLSedi()).replace(',', '.'), "\n                        ", attCom);
			else
				ecrireBalise("l_sedi", "", "\n                        ", attCom);
            attCom.clear();
            attCom.addAttribute("", "", "unit_remark", "", "unit=cm, l_final is Cap to cap in CB");
            if (carotte.getCarLCap2Cap() > RootParams.VAL_NUL)
                ecrireBalise("l_final", String.format("%.1f", carotte.getCarLCap2Cap()).replace(',', '.'), "\n                        ", attCom);
            else
                ecrireBalise("l_final", "", "\n                        ", attCom);
            attCom.clear();
            attCom.addAttribute("", "", "unit_remark", "", "unit=cm, z_top_sedi is Z Top Material in CB");
			if(carotte.getCarZTopSedi() > RootParams.VAL_NUL)
				ecrireBalise("z_top_sedi", String.format("%.1f", carotte.getCarZTopSedi()).replace(',', '.'), "\n                        ", attCom);
			else
				ecrireBalise("z_top_sedi", "", "\n                        ", attCom);
            attCom.clear();
            attCom.addAttribute("", "", "unit_remark", "", "unit=cm, z_bottom_sedi is Z Bottom Material in CB");
			if(carotte.getCarZBottomSedi() > RootParams.VAL_NUL)
				ecrireBalise("z_bottom_sedi", String.format("%.1f", carotte.getCarZBottomSedi()).replace(',', '.'), "\n                        ", attCom);
			else
				ecrireBalise("z_bottom_sedi", "", "\n                        ", attCom);

			// l_water and l_lost_bottom use the fixed cm attribute set built in parse rather than
			// a remark.
			if(carotte.getCarLWater() > RootParams.VAL_NUL)
				ecrireBalise("l_water", String.format("%.1f", carotte.getCarLWater()).replace(',', '.'), "\n                        ", attCM);
			else
				ecrireBalise("l_water", "", "\n                        ", attCM);
			
			if(carotte.getCarLLostBottom() > RootParams.VAL_NUL)
				ecrireBalise("l_lost_bottom", String.format("%.1f", carotte.getCarLLostBottom()).replace(',', '.'), "\n                        ", attCM);
			else
				ecrireBalise("l_lost_bottom", "", "\n                        ", attCM);

            // These six fields exist only for RUN entries of a long core. Pilotes and single-run
            // cores leave them out entirely instead of writing them empty.
            if (multirun != null && carotte.getCarType() == DataType.RUN) {
                if (carotte.getCarSuggestedShift() > RootParams.VAL_NUL)
                    ecrireBalise("suggested_shift", String.format("%.1f", carotte.getCarSuggestedShift()).replace(',', '.'), "\n                        ", attCM);
                else
                    ecrireBalise("suggested_shift", "", "\n                        ", attCM);
                if (carotte.getCarShift() > RootParams.VAL_NUL)
                    ecrireBalise("shift", String.format("%.1f", carotte.getCarShift()).replace(',', '.'), "\n                        ", attCM);
                else
                    ecrireBalise("shift", "", "\n                        ", attCM);
                if (carotte.getCarZBottomLiner() > RootParams.VAL_NUL)
                    ecrireBalise("z_bottom_liner", String.format("%.1f", carotte.getCarZBottomLiner()).replace(',', '.'), "\n                        ", attCM);
                else
                    ecrireBalise("z_bottom_liner", "", "\n                        ", attCM);
                if (carotte.getCarZBottomRun() > RootParams.VAL_NUL)
                    ecrireBalise("z_bottom_run", String.format("%.1f", carotte.getCarZBottomRun()).replace(',', '.'), "\n                        ", attCM);
                else
                    ecrireBalise("z_bottom_run", "", "\n                        ", attCM);
                if (carotte.getCarZPiston() > RootParams.VAL_NUL)
                    ecrireBalise("z_piston", String.format("%.1f", carotte.getCarZPiston()).replace(',', '.'), "\n                        ", attCM);
                else
                    ecrireBalise("z_piston", "", "\n                        ", attCM);
                if (carotte.getCarLRun() > RootParams.VAL_NUL)
                    ecrireBalise("l_run", String.format("%.1f", carotte.getCarLRun()).replace(',', '.'), "\n                        ", attCM);
                else
                    ecrireBalise("l_run", "", "\n                        ", attCM);
            }

			ecrireBalise("comment", carotte.getRemarquesSurCarottage(), "\n                        ");

			// The run's attach_files lists videos, then audios, then photos, and each full path is
			// added to exportFiles.
			ecrireMultimedia(carotte, "\n                        ", "\n                            ");

			handler.ignorableWhitespace("\n                    ".toCharArray(), 0, "\n                    ".length());
			handler.endElement(nsu, "run", "run");
		}
		
		/**
		 * Returns the last path component: "/sdcard/a/p.jpg" splits into ["", "sdcard", "a",
		 * "p.jpg"] and yields p.jpg. split takes a regular expression and drops trailing empty
		 * parts, so a path made only of separators gives an empty array and the error text.
		 */
		public static String getName(String nomFichier){
			String[] champs = nomFichier.split(File.separator);
			if(champs.length >= 1)
				return champs[champs.length-1];
			else
				return "** error **";
		}

		/**
		 * Ecriture des sections. un échantillon pour la carotte avec la liste des sections
		 * @param lsections
		 * @throws SAXException
		 */
		private void ecrireSectionSample(Carotte parent, List<Carotte> lsections) throws SAXException {
			// Writes one Core Section sample per parent, with a section element for each entry of
			// lsections. Length and depths are formatted with no VAL_NUL check, so whatever values
			// they hold are written as numbers.
			handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
			handler.startElement(nsu, "sample", "sample", attsVide);
			
			ecrireBalise("sample_type", "Core Section", "\n                ");
			if(mission.getProjet() != null)
				ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
			else
				ecrireBalise("project_name", "", "\n                ");
			ecrireBalise("parent_name", parent.getNomCarotte(), "\n                ");
			
			for(int i=0; i<lsections.size(); i++){
				Carotte section = lsections.get(i);
				handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
				handler.startElement(nsu, "section", "section", attsVide);
                ecrireBalise("is_private", "0", "\n                    ");
                ecrireBalise("section_name", section.getCarSection(), "\n                    ");
				ecrireBalise("section_length", String.format("%.1f", section.getCarLSedi()).replace(',', '.'), "\n                    ", attCM);
                // Two NEW elements with fixed texts precede the depth elements in every section.
                ecrireBalise("NEW", "z_top_section","\n");
                ecrireBalise("NEW", "z_bottom_section","\n");
                ecrireBalise("z_top_section", String.format("%.1f", section.getCarZTopSedi()).replace(',', '.'), "\n                    ", attCM);
				ecrireBalise("z_bottom_section", String.format("%.1f", section.getCarZBottomSedi()).replace(',', '.'), "\n                    ", attCM);
				
				handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
				handler.endElement(nsu, "section", "section");
			}
			
			handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
			handler.endElement(nsu, "sample", "sample");
		}

        /**
         * Ecriture du contenu de la carotière associé à la carotte, Core Catcher
         * @param parent
         * @throws SAXException
         */
		private void ecrireCoreCatcherSample(Carotte parent) throws SAXException {
			handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
			handler.startElement(nsu, "sample", "sample", attsVide);
			
			ecrireBalise("NEW", "Core catcher sample type", "\n");
			ecrireBalise("sample_type", "Core catcher", "\n                ");
			if(mission.getProjet() != null)
				ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
			else
				ecrireBalise("project_name", "", "\n                ");
			ecrireBalise("parent_name", parent.getNomCarotte(), "\n                ");
			
			// The core catcher goes through the same piece writer as core pieces. Its piece tags
			// sit one level deeper than a core piece's, while the children use the same fixed
			// indent in both cases.
			ecrireCCCP(parent, parent.getRecupCoreCatcher(), "\n                    ");

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
			handler.endElement(nsu, "sample", "sample");
		}

        /**
         * Ecriture d'un échantillon pour un cutting de la carotte
         * @param parent
         * @param corepiece
         * @throws SAXException
         */
        private void ecrireCorePieceSample(Carotte parent, CorePiece corepiece) throws SAXException {
            // One sample is written per core piece, so a core with three pieces yields three
            // Sample from a cut samples, each naming the core as parent.
            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.startElement(nsu, "sample", "sample", attsVide);

            ecrireBalise("NEW", "Sample from a cut sample type", "\n");
            ecrireBalise("sample_type", "Sample from a cut", "\n                ");
            if(mission.getProjet() != null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
            else
                ecrireBalise("project_name", "", "\n                ");
            ecrireBalise("parent_name", parent.getNomCarotte(), "\n                ");

            ecrireCCCP(parent, corepiece, "\n                ");

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.endElement(nsu, "sample", "sample");
        }

		/**
		 * Ecrit la balise piece d'un core catcher ou d'un core piece
		 */
		private void ecrireCCCP(Carotte parent, CorePiece corepiece, String indent) throws SAXException {
			// indent only places the opening and closing piece tags; the children always use the
			// same fixed indent.
			handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
			handler.startElement(nsu, "piece", "piece", attsVide);

			ecrireBalise("is_private", corepiece.getIsPrivate(), "\n                    ");
			// piece_name joins the parent core's name and the piece's name with nothing between
			// them, so core C1 with piece name _P2 gives C1_P2.
			ecrireBalise("piece_name", parent.getNomCarotte()+corepiece.getName(), "\n                    ");
			// Sampling depths are formatted with one decimal and no VAL_NUL check.
			ecrireBalise("z_top_sedi", String.format("%.1f", corepiece.getzTopPrelev()).replace(',', '.'), "\n                    ", attCM);
			ecrireBalise("z_bottom_sedi", String.format("%.1f", corepiece.getzBottomPrelev()).replace(',', '.'), "\n                    ", attCM);
			ecrireBalise("comment", corepiece.getRemarque(), "\n                    ");

			handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
			handler.endElement(nsu, "piece", "piece");
		}

		/**
		 * Writes the corer configuration. With no corer, each child is still written, with
		 * config_id as NULL and the others empty, so the element always has the same five
		 * children.
		 */
		void ecrireToolConfig(Carotte carotte) throws SAXException {
            handler.ignorableWhitespace("\n                        ".toCharArray(), 0, "\n                        ".length());
            handler.startElement(nsu, "tool_config", "tool_config", attsVide);

            if (carotte.getCarottier() != null) {
                // A non-positive database id is written as 0, which differs from the NULL used
                // when there is no corer at all.
                if (carotte.getCarottier().getBddId() > 0) {
                    ecrireBalise("config_id", String.format("%d", carotte.getCarottier().getBddId()), "\n                            ");
                } else
                    ecrireBalise("config_id", "0", "\n                            ");
                ecrireBalise("config_name", carotte.getCarottier().getNomConfig(), "\n                            ");

                ecrireBalise("type_carottier", carotte.getCarottier().getNomCarottierPere(), "\n                            ");
                ecrireBalise("core_catcher", carotte.getCarottier().getCC(), "\n                            ");
                // Float.toString ignores the locale, so no comma replacement is needed here; 5f
                // gives 5.0.
                ecrireBalise("diameter", Float.toString(carotte.getCarottier().getDiametre()), "\n                            ", attCM);
            } else {
                ecrireBalise("config_id", "NULL", "\n                            ");
                ecrireBalise("config_name", "" , "\n                            ");
                ecrireBalise("type_carottier",  "", "\n                            ");
                ecrireBalise("core_catcher", "", "\n                            ");
                ecrireBalise("diameter", "", "\n                            ", attCM);
            }
            handler.ignorableWhitespace("\n                        ".toCharArray(), 0, "\n                        ".length());
            handler.endElement(nsu, "tool_config", "tool_config");
        }

		
		/**
		 * Writes one operation per individual sample, with the same identity, location and
		 * position fields as a core operation but no bathymetry, followed by its single sample.
		 */
		private void ecrireOperationEchantillon(Echantillon echantillon) throws SAXException {
		/*
		 * operation section, infos géologiques
		 */
			handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
			handler.startElement(nsu, "operation", "operation", attsVide);

			ecrireBalise("operation_name", echantillon.getNomEchantillon(), "\n            ");
			ecrireBalise("operation_id", "A definir", "\n            ");
			ecrireBalise("optional_name", echantillon.getNomEchantillonOptionnel(), "\n            ");
			ecrireBalise("is_private", echantillon.getPrivate(), "\n            ");

			ecrireBalise("location_type", Long.toString(echantillon.getTypeEnvironnement().getSousZoneId()), "\n            ");
			ecrireBalise("location_type_nom", echantillon.getTypeEnvironnement().getZoneEn(), "\n            ");
			ecrireBalise("location_sous_type_nom", echantillon.getTypeEnvironnement().getSousZoneEn(), "\n            ");

			ecrireBalise("lieu", echantillon.getSiteGeo(), "\n            ");
			ecrireBalise("prefixe", echantillon.getCodeSite(), "\n            ");
			ecrireBalise("date", echantillon.getDatePrelevement().toString(RootParams.getFormatDateExportXML()), "\n            ");
			if(echantillon.getGeoloc() != null && echantillon.getGeoloc().getContourType() != GeolocModele.UNDEF) {
				ecrireBalise("latitude", String.format("%.6f", echantillon.getGeoloc().getLatitude()).replace(',', '.'), "\n            ");
				ecrireBalise("longitude", String.format("%.6f", echantillon.getGeoloc().getLongitude()).replace(',', '.'), "\n            ");
				if(echantillon.getGeoloc().getAltitude() > -1000) 
					ecrireBalise("altitude", String.format("%.1f", echantillon.getGeoloc().getAltitude()).replace(',', '.'), "\n            ", attM);
				else 
					ecrireBalise("altitude", "NULL", "\n            ", attM);
				ecrireBalise("precision_gps", String.format("%.1f", echantillon.getGeoloc().getPrecision()).replace(',', '.'), "\n            ", attM);
			}
			else {
				ecrireBalise("latitude", "NULL", "\n            ");
				ecrireBalise("longitude", "NULL", "\n            ");
				ecrireBalise("altitude", "NULL", "\n            ", attM);
				ecrireBalise("precision_gps", "NULL", "\n            ", attM);
			}
		
			ecrireSampleEchantillon(echantillon);

			handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
			handler.endElement(nsu, "operation", "operation");
		}

		private void ecrireSampleEchantillon(Echantillon echantillon) throws SAXException {
			/*
             * Écrire balise sample, infos sur conservation de l'échantillon
             */
			handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
			handler.startElement(nsu, "sample", "sample", attsVide);

			ecrireBalise("sample_type", "Individual Sample", "\n                ");
			if(mission.getProjet() != null)
				ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
			else
				ecrireBalise("project_name", "", "\n                ");
			// getMatiere() must not return null, since its English name is read directly.
			ecrireBalise("material", echantillon.getMatiere().getNomEn(), "\n                ");
			ecrireBalise("repository", echantillon.getLieuStockage(), "\n                ");

			ecrireBalise("comment", echantillon.getRemarquesSurEchantillon(), "\n                ");
			ecrireBalise("sub-object_type", "Specimen", "\n                ");

			// Uses fixed indents that match this sample's depth in the document.
			ecrireMultimedia(echantillon);

			handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
			handler.endElement(nsu, "sample", "sample");
		}

		/**
		 * Writes one anchoring element per entry of the mission's anchorage list, with no wrapping
		 * element, so an empty list writes nothing. The list itself must not be null, because
		 * size() is called on it. Each entry gives a date, a distance in metres and four options
		 * P1 to P4 through ecrireAncre.
		 */
		private void ecrireAnchoring(String indent1, String indent2) throws SAXException{
			for(int z=0; z < mission.getlAncrage().size(); z++){
				handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
				handler.startElement(nsu, "anchoring", "anchoring", attsVide);
				
				ecrireBalise("date_ancrage", mission.getlAncrage().get(z).getDateAcq().toString(RootParams.getFormatDateExportXML()), indent2);
				// Double.toString is locale-independent, so 12.5 stays 12.5 and needs no comma
				// replacement.
				ecrireBalise("distance_ancrage", Double.toString(mission.getlAncrage().get(z).getdAnchrage()), indent2, attM);
				ecrireAncre("option", "P1", mission.getlAncrage().get(z).getP1(), indent2);
				ecrireAncre("option", "P2", mission.getlAncrage().get(z).getP2(), indent2);
				ecrireAncre("option", "P3", mission.getlAncrage().get(z).getP3(), indent2);
				ecrireAncre("option", "P4", mission.getlAncrage().get(z).getP4(), indent2);

				handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
				handler.endElement(nsu, "anchoring", "anchoring");
			}
		}

		/**
		 * Always writes the monitoring element, even when empty, with one option for each true
		 * flag. The flag and comment arrays are read at the same index, and that index picks the
		 * Monitoring constant by ordinal, so a set flag 2 gives Monitoring.values()[2] with
		 * comment 2.
		 */
		private void ecrireMonitoring(String indent1, String indent2, String indent3) throws SAXException {
			handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
			handler.startElement(nsu, "monitoring", "monitoring", attsVide);

			for(int i=0; i<mission.getMonitoring().length; i++){
				if(mission.getMonitoring()[i] != false){
					handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
					handler.startElement(nsu, "option", "option", attsVide);

					ecrireBalise("type", Monitoring.values()[i].toString(), indent3);
					ecrireBalise("remarque", mission.getMonitoringComment()[i], indent3);

					handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
					handler.endElement(nsu, "option", "option");
				}
			}
			handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
			handler.endElement(nsu, "monitoring", "monitoring");
		}

		/**
		 * Mission attachments are photos only; audio and video are passed as null and so skipped.
		 */
		private void ecrireMultimedia(Mission mission, String indent1, String indent2) throws SAXException {
			ecrireMultimedia(mission.getPhotos(), null, null, indent1, indent2);
		}

		private void ecrireMultimedia(Carotte carotte, String indent1, String indent2) throws SAXException{
			ecrireMultimedia(carotte.getPhotos(), carotte.getAudios(), carotte.getVideos(), indent1, indent2);
		}

		private void ecrireMultimedia(Echantillon sample) throws SAXException {
			ecrireMultimedia(sample.getPhotos(), sample.getAudios(), sample.getVideos(), "\n                ", "\n                    ");
		}

		/**
		 * Always writes attach_files, even when all three arrays are null or empty. Each file's
		 * stored full path is appended to exportFiles so it is sent with the XML, while the
		 * element holds only the name from getName. Videos come first, then audios, then photos.
		 */
		private void ecrireMultimedia(DescriptionFichier [] photos, DescriptionFichier [] audios, DescriptionFichier [] videos, String indent1, String indent2) throws SAXException {
			handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
			handler.startElement(nsu, "attach_files", "attach_files", attsVide);

			if(videos != null)
				for(DescriptionFichier f : videos) {
					exportFiles.add(f.getNomFichierOrg());
					ecrireBalise("video_file", getName(f.getNomFichierOrg()), indent2);
				}

			if(audios != null)
				for(DescriptionFichier f : audios) {
					exportFiles.add(f.getNomFichierOrg());
					ecrireBalise("audio_file", getName(f.getNomFichierOrg()), indent2);
				}

			if(photos != null) {
				for(DescriptionFichier f : photos) {
					exportFiles.add(f.getNomFichierOrg());
					ecrireBalise("image_file", getName(f.getNomFichierOrg()), indent2);
				}
			}
			handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
			handler.endElement(nsu, "attach_files", "attach_files");
		}
	}
	
}
