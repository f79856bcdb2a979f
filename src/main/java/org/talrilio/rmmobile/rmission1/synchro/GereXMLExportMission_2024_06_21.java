/*
 * Builds the mission export. An identity XSLT transform pulls SAX events from the nested UploadXML
 * producer and writes them as a UTF-8 XML file. The method then returns that file's path, followed
 * by every media and coring-schema file the XML refers to. UploadXML reads the current mission,
 * long cores, single-run cores and individual samples from static fields of MainActivity and emits
 * a tree unite > mission > operation > sample > hole > run; section, core-catcher and core-piece
 * samples are written as sibling samples after the main sample of their operation. The static
 * exportFiles list is shared state: exportMissionXML resets it and the ecrire* methods append to
 * it while the transform runs, so the producer only makes sense inside that call. Numbers are
 * formatted with the default locale, and commas are then turned into dots.
 */
package org.talrilio.rmmobile.rmission1.synchro;

import android.content.Context;
import android.net.wifi.WifiManager;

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

/**
 * Holds only static members and a nested producer class; the export is started through
 * exportMissionXML, and no instance of the outer class is needed.
 */
public class GereXMLExportMission_2024_06_21 {
    private static final String TAG = "GereXMLExportMission";

    /**
     * Paths collected during one export, in the order they are met: the XML output first, then
     * attachments and schema drawings in document order. Null until the first export; there is no
     * duplicate check, so a file attached twice is listed twice.
     */
    private static List<String> exportFiles = null;

    /**
     * Runs the whole export and returns the collected paths, or null when any exception escapes.
     * The transform drives UploadXML.parse synchronously, so exportFiles is complete once
     * transform returns. Example: a mission with one photo and one long core whose run has one
     * video yields [xml path, photo path, video path, schema path].
     */
    public static String[] exportMissionXML(Context context) {
        // Reset here, before the producer is created, because UploadXML appends to this static
        // list during the transform.
        exportFiles = new ArrayList<>();
        FileReader ftemp = null;

        try {
        	// Prépare la transformation
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // A transformer built with no stylesheet copies its SAX input unchanged to the result,
            // so all XML content comes from UploadXML.
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            // The output path is recorded before anything else, so on success it is always element
            // 0 of the returned array.
            String fout = RootParams.calcExportMissionFilename();
            exportFiles.add(fout);
           	// Opened only to serve as the InputSource handed to the producer through the
           	// SAXSource; the finally block closes it whether or not the transform succeeds.
           	ftemp = new FileReader(RootParams.getTempFile());
            // The SAXSource built next pairs this input with UploadXML acting as the XMLReader,
            // and the StreamResult writes to fout, so transform ends up calling UploadXML.parse.
            InputSource isrc = new InputSource(ftemp);

            // Cree un UploadXML (specialisation de DataWeb2XML) a partir du {Mission,Runs,Samples}
            DataWeb2XML xmlProducer = new UploadXML(context);

            // Source SAX alimentée par le producteur XML
            SAXSource source = new SAXSource(xmlProducer, isrc);

            // Fichier XML en sortie
            StreamResult sortie = new StreamResult(fout);

            // Transformation XML du fichier de sortie
            transformer.transform(source, sortie);

            // Reached only when the transform returned normally; by now the list also holds every
            // media and schema path added by UploadXML.
            return exportFiles.toArray(new String[exportFiles.size()]);
        } catch (TransformerConfigurationException tce) {
            Throwable x = tce;

            // A configuration exception can wrap a cause; when one is present, the cause's trace
            // is printed because it describes the underlying failure.
            if (tce.getException() != null)
            	x = tce.getException();
            x.printStackTrace();
        } catch (TransformerException te) {
        	Throwable x = te;

            // Failures thrown inside UploadXML.parse reach this point wrapped by the transformer;
            // unwrapping prints the embedded exception rather than the wrapper.
            if (te.getException() != null)
            	x = te.getException();
            x.printStackTrace();
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	// ftemp stays null when the temp file could not be opened, so the close is guarded.
        	if (ftemp != null) {
        		try {
        			ftemp.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }

        // Every failure path ends here: callers receive null instead of a partial list, while
        // exportFiles keeps whatever was appended before the failure.
        return null;
    }

    /**
     * SAX producer that emits the export tree from in-memory data instead of parsing text;
     * handler, nsu, attsVide, ecrireBalise and ecrireAncre come from DataWeb2XML. Each
     * ecrireBalise call passes an element name, its text and the whitespace written before it.
     */
    public static class UploadXML extends DataWeb2XML {
        /**
         * Used by parse to reach the Wi-Fi service and by ecrireMission for the schema drawing.
         */
        private Context context;
        private Mission mission;
        private List<Echantillon> lSamples;
        private List<Carotte> lCarottes;
        private List<CarotteLongue> lLongCarottes;

        /**
         * Takes the current mission and its three lists from MainActivity at construction, so they
         * must be loaded before the export starts; the ecrire* methods iterate the lists without
         * null checks.
         */
        public UploadXML(Context context) {
            this.context = context;
            // These are references, not copies: changes made to the MainActivity lists before the
            // transform runs still show up in the export.
            mission     = MainActivity.missionCour;
            lSamples    = MainActivity.lEchantillons;
            lCarottes   = MainActivity.lCarottes;
            lLongCarottes = MainActivity.lLongCarottes;
        }

        /**
         * Called by the transformer with its content handler already attached; emits the whole
         * document as one balanced sequence of SAX events.
         */
        @Override
        public void parse(InputSource entree) throws IOException, SAXException {
            try {
                // Without a handler there is nowhere to send events, so the export stops before
                // anything is written.
                if (handler == null)
                    throw new SAXException("No content handler");

                handler.startDocument();
                // A newline sent as ignorable whitespace, so the serialized file has one element
                // per line; it carries no data.
                String ret = "\n";
                handler.ignorableWhitespace(ret.toCharArray(), 0, ret.length());

                // Balise mere
                handler.startElement(nsu, "unite", "unite", attsVide);

                // Champ code d'unité
                if (MainActivity.unitCour != null)
                    ecrireBalise("unite_code", MainActivity.unitCour.getCode(), "\n    ");
                else
                    ecrireBalise("unite_code", "", "\n    ");

                // Version et date
                ecrireBalise("version", "ZEBRA-3.7 (2024/09/17)", "\n    ");
                ecrireBalise("md5_checksum", "Nein", "\n    ");

                // Adresse MAC de la tablette
                try {
                    // The MAC lookup has its own try block, so that any exception during it yields
                    // an empty mac_address element instead of aborting the export.
                    WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String macAddress = wimanager.getConnectionInfo().getMacAddress();
                    // getMacAddress can return null; an empty string keeps the element present.
                    if (macAddress==null)
                        macAddress = "";
                    ecrireBalise("mac_address", macAddress, "\n    ");
                } catch (Exception e) {
                    ecrireBalise("mac_address", "", "\n    ");
                }

                // Les données
                ecrireMission(context);

                // The closing whitespace and tags mirror the opening order, because SAX needs
                // every startElement matched in reverse order before endDocument.
                handler.ignorableWhitespace(ret.toCharArray(), 0, ret.length());
                handler.endElement(nsu, "unite", "unite");

                // EOF
                handler.ignorableWhitespace(ret.toCharArray(), 0, ret.length());
                handler.endDocument();
            } catch (Exception e) {
                // Any failure is printed, the document is closed and a SAXException is thrown, so
                // both the transformer and exportMissionXML treat the export as failed.
                e.printStackTrace();
                handler.endDocument();
                throw new SAXException("Exception dans GENXMLSESAR (BG)");
            }
        }

        /**
         * Writes one operator element with id, role, first name, last name and e-mail; indent
         * places the opening and closing tags, and indent2 places the child fields one level
         * deeper.
         */
        void ecrireOperateur(Personnel oper, String role, String indent, String indent2) throws SAXException {
            handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
            handler.startElement(nsu, "operator", "operator", attsVide);
            ecrireBalise("operator_id", Long.toString(oper.getBddId()), indent2);
            ecrireBalise("operator_role", role, indent2);
            ecrireBalise("operator_firstname", oper.getPrenom(), indent2);
            ecrireBalise("operator_lastname", oper.getNom(), indent2);
            ecrireBalise("operator_email", oper.getEmail(), indent2);
            handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
            handler.endElement(nsu, "operator", "operator");
        }

        /**
         * Writes the mission element and everything under it in a fixed order: identity and dates,
         * operators (PI, head of mission, chief corer, then each participant), external
         * participants, monitoring, anchoring, mission photos, and then one operation per long
         * core, per single-run core and per individual sample. indent0 to indent3 each add four
         * spaces per nesting level.
         */
        void ecrireMission(Context context) throws SAXException {
            String indent0 = "\n    ";
            String indent1 = "\n        ";
            String indent2 = "\n            ";
            String indent3 = "\n                ";
            handler.ignorableWhitespace(indent0.toCharArray(), 0, indent0.length());
            handler.startElement(nsu, "mission", "mission", attsVide);
            ecrireBalise("mission_id", Long.toString(mission.getBddId()), indent1);
            ecrireBalise("mission_name", mission.getNomMission(), indent1);
            // Dates use the shared export format from RootParams; getDateDebut and getDateFin are
            // dereferenced directly, so a mission must have both dates.
            ecrireBalise("start_date", mission.getDateDebut().toString(RootParams.getFormatDateExportXML()), indent1);
            ecrireBalise("end_date", mission.getDateFin().toString(RootParams.getFormatDateExportXML()), indent1);

            // Operateurs de la mission
            // PI
            if (mission.getPI() != null)
                ecrireOperateur(mission.getPI(), "PI", indent1, indent2);
            // Chef de mission
            if (mission.getChefMission() != null)
                ecrireOperateur(mission.getChefMission(), "Head of mission", indent1, indent2);
            // Chef de carottage
            if (mission.getChefCorer()!= null)
                ecrireOperateur(mission.getChefCorer(), "Chief Corer", indent1, indent2);
            // Participants de la mission
            if (mission.getParticipants() != null) {
                // Participants get the same operator element as the named roles, only with the
                // role Participant, so a person who is also PI or chief appears twice.
                for (Personnel part: mission.getParticipants())
                    ecrireOperateur(part, "Participant", indent1, indent2);
            }
            // External participants are a single free-text field, unlike the structured operator
            // elements above.
            ecrireBalise("other_participants", mission.getParticipantsExterieurs(), indent1);

            // Le monitoring effectué pendant la mission
            ecrireMonitoring(indent1, indent2, indent3);

            // Les ancrages de la mission
            ecrireAnchoring(indent1, indent2);

            // Les documents associés à la mission
            ecrireMultimedia(mission, indent1, indent2);

            // Traitement des champs carottes longues avec runnes multiples
            for (CarotteLongue carL : lLongCarottes) {
                // A long core with no runs is skipped entirely: it gets no operation element and
                // no schema file.
                if ((carL.getlCarottes() != null) && (carL.getlCarottes().size() > 0)) {
                    // Exportation du schéma
                    String filename = RootParams.calcExportSchemaCarottageFilename(carL.getCarLongueName());
                    // The full path goes to the drawing call, while only the base name from
                    // File.getName is written into the XML; for example, a/b/c gives c.
                    File f = new File(filename);
                    // The operation is written before the drawing, so the media of the long core's
                    // runs are appended to exportFiles ahead of its schema path.
                    ecrireOperationMultiRuns(carL, f.getName());

                    // Génération du schéma de carottage à partir des runs de la carotte longue
                    List<Carotte> lsav = MainActivity.lRunsPilotesCour;
                    // The drawing call is made while the global run list points at this long
                    // core's runs; the saved list is put back right after, so the rest of the app
                    // sees its earlier value.
                    MainActivity.lRunsPilotesCour = carL.getlCarottes();
                    // The path returned by the drawing call, not the local filename, is what gets
                    // added to the export list.
                    exportFiles.add(PostSyncGMailActivityGMail.drawSchemaCarottage(context, carL.getCarLongueName(), carL.lgMax(), filename));
                    MainActivity.lRunsPilotesCour = lsav;
                }
            }

            // Traitement des carottes single-run
            for (Carotte carotte : lCarottes)
                ecrireOperationSingleRun(carotte);

            // Traitement des  échantillons individuels
            for (Echantillon echantillon : lSamples)
                ecrireOperationEchantillon(echantillon);

            // The closing indent matches indent0, which was used for the opening mission tag.
            String indent = "\n    ";
            handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
            handler.endElement(nsu, "mission", "mission");
        }

        /**
         * Writes one operation for a long core: site and location fields, coordinates and
         * bathymetry, then an optional Pilote sample and the runs sample, each followed by its
         * section, core-catcher and core-piece samples. filename is the schema base name stored in
         * the runs sample.
         */
        void ecrireOperationMultiRuns(CarotteLongue carLong, String filename) throws SAXException {
            String indent1 = "\n        ";
            String indent2 = "\n            ";

            // Balise operation
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.startElement(nsu, "operation", "operation", attsVide);

            // Les champs operation
            ecrireBalise("operation_name", carLong.getCarLongueName(), indent2);
            ecrireBalise("is_private", carLong.getPrivate(), indent2);
            // location_type takes the sub-zone id, while the two name fields carry the zone name
            // and the sub-zone name.
            ecrireBalise("location_type", Long.toString(carLong.getTypeEnvironnement().getSousZoneId()), indent2);
            ecrireBalise("location_type_nom", carLong.getTypeEnvironnement().getZoneEn(), indent2);
            ecrireBalise("location_sous_type_nom", carLong.getTypeEnvironnement().getSousZoneEn(), indent2);
            ecrireBalise("lieu", carLong.getSiteGeo(), indent2);
            ecrireBalise("prefixe", carLong.getCodeSite(), indent2);
            ecrireBalise("date", carLong.getDatePrelevement().toString(RootParams.getFormatDateExportXML()), indent2);
            // Coordinates are written only when a geolocation exists and its contour type is set;
            // otherwise all three become the literal NULL.
            if ((carLong.getGeoloc()!=null) && (carLong.getGeoloc().getContourType()!=GeolocModele.UNDEF)) {
                // %.6f follows the default locale, so a French locale turns 45.1234567 into
                // 45,123457; the replace gives 45.123457 for the XML.
                ecrireBalise("latitude", String.format("%.6f", carLong.getGeoloc().getLatitude()).replace(',','.'), indent2);
                ecrireBalise("longitude", String.format("%.6f", carLong.getGeoloc().getLongitude()).replace(',','.'), indent2);
                // Altitudes at or below -1000 count as unset and are written as NULL; for example,
                // -1000.0 gives NULL and -999.9 gives -999.9.
                if (carLong.getGeoloc().getAltitude() > -1000)
                    ecrireBalise("altitude", String.format("%.1f", carLong.getGeoloc().getAltitude()).replace(',','.'), indent2);
                else
                    ecrireBalise("altitude", "NULL", indent2);
            } else {
                ecrireBalise("latitude", "NULL", indent2);
                ecrireBalise("longitude", "NULL", indent2);
                ecrireBalise("altitude", "NULL", indent2);
            }
            // Bathymetry not above RootParams.VAL_NUL counts as unset and yields an empty element,
            // not the NULL used for coordinates.
            if (carLong.getCarBathy() > RootParams.VAL_NUL)
            	ecrireBalise("z_bathy", String.format("%.1f", carLong.getCarBathy()).replace(',','.'), indent2);
            else
                ecrireBalise("z_bathy", "", indent2);

            // Les pilotes
            if (carLong.hasPilotes())
            	ecrirePilotes(carLong);

            // Les runs
            ecrireSampleMultiRuns(carLong, filename);

            // Fin écriture champs et balise operation
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.endElement(nsu, "operation", "operation");
        }

        /**
         * Writes the Pilote sample of a long core: one hole element per hole number, holding one
         * run per pilot entry, then separate samples for the sections, core catchers and core
         * pieces gathered on the way. Only DataType.PIL entries are written; other types move the
         * index on without output.
         */
        private void ecrirePilotes(CarotteLongue carLong) throws SAXException {
            String indent2 = "\n            ";
            String indent3 = "\n                ";

            // Balise sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            // Called at most once per long core, so a single Pilote sample holds all pilot holes.
            handler.startElement(nsu, "sample", "sample", attsVide);

            // Les champs sample
            ecrireBalise("sample_type", "Pilote", indent3);
            if (mission.getProjet()!=null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), indent3);
            else
                ecrireBalise("project_name", "", indent3);

            // Liste des sections réalisées (un élément est ajouté quand il y a des sections)
            List<Carotte> lsections = new ArrayList<>();
            // These lists hold the extra samples back, because they must be written after the
            // Pilote sample is closed; SAX elements cannot be interleaved.
            List<Carotte> lCoreCatchSamples = new ArrayList<>();
            List<Carotte> lCorePieceSamples = new ArrayList<>();

            // Les pilotes (<run> pour la base de données)
            Carotte carotte;
            // trou counts holes on its own, apart from the data; each pass of the outer loop emits
            // the hole numbered trou.
            int trou = 1;      // Les indices de troues commencent à 1
            int i = 0;
            // Expects entries grouped by hole in list order, with hole numbers 1, 2, 3 and so on.
            // Example: [PIL hole 1, PIL hole 1, RUN hole 1, PIL hole 2] gives hole 1 with two
            // runs, the RUN entry being passed over inside the group, and hole 2 with one run.
            while (i < carLong.getlCarottes().size()) {
                carotte = carLong.getlCarottes().get(i);
                if (carotte.getCarType()== DataType.PIL) {
                    // Le trou
                    handler.ignorableWhitespace(indent3.toCharArray(), 0, indent3.length());
                    handler.startElement(nsu, "hole", "hole", attsVide);
                    // The hole takes the counter's name and the geolocation of the first pilot
                    // entry of its group; later entries of the same hole do not change it.
                    ecrireBalise("hole_name", Carotte.getCarTrouAsString(trou), "\n                    ");
                    if ((carotte.getGeoloc()!=null) && (carotte.getGeoloc().getContourType()!=GeolocModele.UNDEF)) {
                        ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',','.'), "\n                    ");
                        ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',','.'), "\n                    ");
                        if (carotte.getGeoloc().getAltitude() > -1000)
                            ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',','.'), "\n                    ");
                        else
                            ecrireBalise("altitude", "NULL", "\n                    ");
                        // precision_gps is written only when coordinates exist; the branch without
                        // a location has no precision element.
                        ecrireBalise("precision_gps", String.format("%.1f", carotte.getGeoloc().getPrecision()).replace(',','.'), "\n            ");
                    } else {
                        ecrireBalise("latitude", "NULL", "\n                    "); // Pas de localisation
                        ecrireBalise("longitude", "NULL", "\n                    ");
                        ecrireBalise("altitude", "NULL", "\n                    ");
                    }

                    // Les <sample> pour la base de données) du trou courant
                    while ((i < carLong.getlCarottes().size()) && (carotte.getCarTrou()==trou)) {
                        // Entries of the current hole that are not pilots are passed over but
                        // still use up an index.
                        if (carotte.getCarType()== DataType.PIL) {
                            // <sample>
                            ecrireCarotteSample(carotte, true);

                            // En passe en cas de série de sections échantillons =)
                            if (carotte.getlSections()!=null)
                                lsections.add(carotte);

                            // En passe en cas de picot =)
                            if (carotte.isRecupCoreCatcher())
                                lCoreCatchSamples.add(carotte);

                            // En passe en cas de CCPs
                            if (carotte.isRecupCorePieces())
                                lCorePieceSamples.add(carotte);
                        }

                        // i moves on before the next entry is fetched; at the end of the list,
                        // carotte keeps the last entry and the bounds check in the loop condition
                        // ends the group.
                        i++;
                        if (i < carLong.getlCarottes().size()) // Réaquisition carotte courante si un autre trou (potentiellement)
                            carotte = carLong.getlCarottes().get(i);
                    }

                    // The next outer pass looks for entries with the following hole number.
                    trou += 1;

                    // Fin trou
                    handler.ignorableWhitespace(indent3.toCharArray(), 0, indent3.length());
                    handler.endElement(nsu, "hole", "hole");
                } else {
                    // Autre chose qu'un pilote, on passe
                    i += 1;
                }
            }
            // Fin pilotes
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            // The Pilote sample is closed before the held-back samples, which are its siblings
            // inside the same operation.
            handler.endElement(nsu, "sample", "sample");

            // Les sections à la suite
            if (lsections.size() > 0) {
                // Each pilot that has sections yields its own Core Section sample, in the order
                // the pilots were met.
                for (Carotte carotte1: lsections)
                    ecrireSectionSample(carotte1, carotte1.getlSections());
            }

            // Les picots
            if (lCoreCatchSamples.size() > 0) {
                for (Carotte carotte1: lCoreCatchSamples)
                    ecrireCoreCatcherSample(carotte1);
            }

            // Les CCPs, à la fin...
            if (lCorePieceSamples.size() > 0) {
                for (Carotte carotte1: lCorePieceSamples) {
                    // getlCorePieces is read for every entry flagged with isRecupCorePieces, so
                    // the flag implies a non-null list; each piece becomes its own Core Piece
                    // sample.
                    for (int j= 0; j < carotte1.getlCorePieces().size(); j++) {
                        ecrireCorePieceSample(carotte1, carotte1.getlCorePieces().get(j));
                    }
                }
            }
        }

        /**
         * Uses the same grouping as ecrirePilotes, but for DataType.RUN entries, under a Core
         * Whole Round sample that also names the schema file. Holes are numbered from 1 in list
         * order, and pilots or other types in the list are skipped.
         */
        void ecrireSampleMultiRuns(CarotteLongue carLong, String filename) throws SAXException {
            String indent2 = "\n            ";
            String indent3 = "\n                ";

            // Balise sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.startElement(nsu, "sample", "sample", attsVide);

            // Les champs sample
            ecrireBalise("sample_type", "Core Whole Round", indent3);
            if (mission.getProjet()!=null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), indent3);
            else
                ecrireBalise("project_name", "", indent3);
            // Only the base name of the schema is stored here, while ecrireMission adds the full
            // drawing path to the export list.
            ecrireBalise("schema", filename, indent3);

            // Liste des sections réalisées (un élément est ajouté quand il y a des sections)
            List<Carotte> lsections = new ArrayList<>();
            List<Carotte> lCoreCatcherSamples = new ArrayList<>();
            List<Carotte> lCorePieceSamples = new ArrayList<>();

            // Les runs (<run> pour la base de données)
            Carotte carotte;
            int trou = 1;      // Les indices de troues commencent à 1
            int i = 0;
            while (i < carLong.getlCarottes().size()) {
                carotte = carLong.getlCarottes().get(i);
                if (carotte.getCarType() == DataType.RUN) {
                    // Le trou
                    handler.ignorableWhitespace(indent3.toCharArray(), 0, indent3.length());
                    handler.startElement(nsu, "hole", "hole", attsVide);
                    // As with pilots, a hole's coordinates come from its first run; unlike pilots,
                    // no precision_gps is written.
                    ecrireBalise("hole_name", Carotte.getCarTrouAsString(trou), "\n                    ");
                    if ((carotte.getGeoloc()!=null) && (carotte.getGeoloc().getContourType()!=GeolocModele.UNDEF)) {
                        ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',','.'), "\n                    ");
                        ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',','.'), "\n                    ");
                        if (carotte.getGeoloc().getAltitude() > -1000)
                            ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',','.'), "\n                    ");
                        else
                            ecrireBalise("altitude", "NULL", "\n                    ");
                    } else {
                        ecrireBalise("latitude", "NULL", "\n                    ");
                        ecrireBalise("longitude", "NULL", "\n                    ");
                        ecrireBalise("altitude", "NULL", "\n                    ");
                    }

                    // Les <sample> pour la base de données) du trou courant
                    while ((i < carLong.getlCarottes().size()) && (carotte.getCarTrou() == trou)) {
                        // Pilots that share a hole number with runs are skipped here; they only
                        // appear in the Pilote sample.
                        if (carotte.getCarType() == DataType.RUN) {
                            // <sample>
                            ecrireCarotteSample(carotte, true);

                            // En passe en cas de série de sections échantillons (à la suite)
                            if (carotte.getlSections() != null)
                                lsections.add(carotte);

                            // En passe en cas de picot =)
                            if (carotte.isRecupCoreCatcher())
                                lCoreCatcherSamples.add(carotte);

                            // En passe en cas de CCPs
                            if (carotte.isRecupCorePieces())
                                lCorePieceSamples.add(carotte);
                        }

                        i++;
                        if (i < carLong.getlCarottes().size()) // Réaquisition carotte courante si un autre trou (potentiellement)
                            carotte = carLong.getlCarottes().get(i);
                    }

                    trou += 1;

                    // Fin trou
                    handler.ignorableWhitespace(indent3.toCharArray(), 0, indent3.length());
                    handler.endElement(nsu, "hole", "hole");
                } else {
                    // Autre chose qu'un Run, dans le cas des carottes longues, on passe
                    i += 1;
                }
            }
            // Fin sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            // Closed before the held-back samples, for the same reason as in ecrirePilotes.
            handler.endElement(nsu, "sample", "sample");

            // Les sections
            if (lsections.size() > 0) {
                for (Carotte carotte1: lsections)
                    ecrireSectionSample(carotte1, carotte1.getlSections());
            }

            // Les picots
            if (lCoreCatcherSamples.size() > 0) {
                for (Carotte carotte1: lCoreCatcherSamples)
                    ecrireCoreCatcherSample(carotte1);
            }

            // Les CCPs, à la fin...
            if (lCorePieceSamples.size() > 0) {
                for (Carotte carotte1: lCorePieceSamples) {
                    for (int j= 0; j < carotte1.getlCorePieces().size(); j++) {
                        ecrireCorePieceSample(carotte1, carotte1.getlCorePieces().get(j));
                    }
                }
            }
        }

        /**
         * Writes an operation for a core taken in one run: the long-core operation fields plus
         * optional_name, then an implicit Core sample with one hole and one run, followed by any
         * section, core-catcher and core-piece samples of that core.
         */
        private void ecrireOperationSingleRun(Carotte carotte) throws SAXException {
            String indent1 = "\n        ";
            String indent2 = "\n            ";

            // Balise operation
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.startElement(nsu, "operation", "operation", attsVide);

            // Les champs operation
            ecrireBalise("operation_name", carotte.getNomCarotte(), indent2);
            ecrireBalise("optional_name", carotte.getNomCarotteOptionnel(), indent2);
            ecrireBalise("is_private", carotte.getPrivate(), indent2);
            ecrireBalise("location_type", Long.toString(carotte.getTypeEnvironnement().getSousZoneId()), indent2);
            ecrireBalise("location_type_nom", carotte.getTypeEnvironnement().getZoneEn(), indent2);
            ecrireBalise("location_sous_type_nom", carotte.getTypeEnvironnement().getSousZoneEn(), indent2);
            ecrireBalise("lieu", carotte.getSiteGeo(), indent2);
            ecrireBalise("prefixe", carotte.getCodeSite(), indent2);
            ecrireBalise("date", carotte.getDatePrelevement().toString(RootParams.getFormatDateExportXML()), indent2);
            if ((carotte.getGeoloc()!=null) && (carotte.getGeoloc().getContourType()!=GeolocModele.UNDEF)) {
                ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',','.'), indent2);
                ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',','.'), indent2);
                if (carotte.getGeoloc().getAltitude() > -1000)
                    ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',','.'), indent2);
                else
                    ecrireBalise("altitude", "NULL", indent2);
            } else {
                ecrireBalise("latitude", "NULL", indent2);
                ecrireBalise("longitude", "NULL", indent2);
                ecrireBalise("altitude", "NULL", indent2);
            }
            // Same VAL_NUL rule as for long cores: unset bathymetry gives an empty element.
            if (carotte.getCarBathy() > RootParams.VAL_NUL)
            	ecrireBalise("z_bathy", String.format("%.1f", carotte.getCarBathy()).replace(',','.'), indent2);
            else
            	ecrireBalise("z_bathy", "", indent2);

            // Le sample (toujours implicite)
            ecrireSingleRunSample(carotte);

            // Faut-il écrire les sections échantillons ?
            if (carotte.getlSections()!=null)
                ecrireSectionSample(carotte, carotte.getlSections());

            // Faut-il écrire un éventuel picot ?
            if (carotte.isRecupCoreCatcher())
                ecrireCoreCatcherSample(carotte);

            // Faut-il écrire les CCPs ?
            if (carotte.isRecupCorePieces()) {
                // As in the multi-run writers, isRecupCorePieces implies a non-null piece list,
                // and each piece becomes a separate Core Piece sample.
                for (int i=0; i<carotte.getlCorePieces().size();i++ )
                    ecrireCorePieceSample(carotte, carotte.getlCorePieces().get(i));
            }

            // Fin écriture champs et balise operation
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.endElement(nsu, "operation", "operation");
        }

        /**
         * Writes the Core sample that wraps the single hole; its indents put it at the same depth
         * as the samples of long cores.
         */
        private void ecrireSingleRunSample(Carotte carotte) throws SAXException {
            String indent2 = "\n            ";
            String indent3 = "\n                ";

            // Balise sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.startElement(nsu, "sample", "sample", attsVide);

            // Les champs sample
            ecrireBalise("sample_type", "Core", indent3);
            if (mission.getProjet()!=null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), indent3);
            else
                ecrireBalise("project_name", "", indent3);

            // Le hole (toujours implicite) englobant l'unique run
            ecrireHoleSample(carotte);

            // Fin écriture champs et balise sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.endElement(nsu, "sample", "sample");
        }

        /**
         * The hole name here comes from the core's own hole number, not from a counter as in the
         * multi-run writers.
         */
        private void ecrireHoleSample(Carotte carotte) throws SAXException {
            String indent3 = "\n                ";

            // La balise englobante
            handler.ignorableWhitespace(indent3.toCharArray(), 0, indent3.length());
            handler.startElement(nsu, "hole", "hole", attsVide);

            // Les champs hole
            ecrireBalise("hole_name", Carotte.getCarTrouAsString(carotte.getCarTrou()), "\n                    ");
            if ((carotte.getGeoloc()!=null) && (carotte.getGeoloc().getContourType()!=GeolocModele.UNDEF)) {
                ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',','.'), "\n                    ");
                ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',','.'), "\n                    ");
                if (carotte.getGeoloc().getAltitude() > -1000)
                    ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',','.'), "\n                    ");
                else
                    ecrireBalise("altitude", "NULL", "\n                    ");
            } else {
                ecrireBalise("latitude", "NULL", "\n                    ");
                ecrireBalise("longitude", "NULL", "\n                    ");
                ecrireBalise("altitude", "NULL", "\n                    ");
            }

            // Le run (toujours implicite)
            ecrireCarotteSample(carotte, false);

            // Fin écriture champs et sample
            handler.ignorableWhitespace(indent3.toCharArray(), 0, indent3.length());
            handler.endElement(nsu, "hole", "hole");
        }

        /**
         * Writes one run element: tool configuration, a fixed is_private of 0, material and
         * repository, run naming, lengths and depths, the run-only shift fields, the coring
         * comment and attached files. multirun chooses between multi-run naming and the fixed run
         * name 1 used for single-run cores.
         */
        private void ecrireCarotteSample(Carotte carotte, boolean multirun) throws SAXException {
            String indent5 = "\n                    ";
            String indent6 = "\n                        ";
            String indent7 = "\n                            ";

            // Balise run
            handler.ignorableWhitespace(indent5.toCharArray(), 0, indent5.length());
            // Every run element opens with tool_config, before its other fields.
            handler.startElement(nsu, "run", "run", attsVide);

            // Les champs tool_config
            ecrireToolConfig(carotte);

            // Les champs run
            ecrireBalise("is_private", "0", indent6);
            ecrireBalise("material", carotte.getCarMatiere().getNomEn(), indent6);
            ecrireBalise("repository", carotte.getLieuStockage(), indent6);

            // Cas des runs multiples (i.e. donnée multirun)
            if (multirun) {
                // For runs, the name is the run number padded to two digits after a dash: run 3
                // gives -03 and run 12 gives -12. Any other type uses the pilot naming and also
                // gets l_top_sedi_to_wire, which is empty when not above VAL_NUL.
                if (carotte.getCarType() == DataType.RUN )
                    ecrireBalise("run_name", String.format("-%02d", carotte.getCarRun()), indent6);
                else {
                    // Runname si pilote
                    ecrireBalise("run_name", carotte.getCarRunNamePilote("-"), indent6);
                    // L_top_sedi_to_wire si pilote
                    if (carotte.getCarLTopSedi2Thread() > RootParams.VAL_NUL)
                        ecrireBalise("l_top_sedi_to_wire", String.format("%.1f", carotte.getCarLTopSedi2Thread()).replace(',','.'), indent6);
                    else
                        ecrireBalise("l_top_sedi_to_wire", "", indent6);
                }
            } else {
                // Single-run cores always get the run name 1, whatever getCarRun holds.
                ecrireBalise("run_name", "1", indent6);
            }

            // Booleans are written as 1 or 0.
            ecrireBalise("is_aborted", (carotte.isAborted()?"1":"0"), indent6);
            // l_sedi stays empty for DataType.CAR entries even when a length is set; other types
            // follow the usual VAL_NUL rule.
            if (carotte.getCarLSedi() > RootParams.VAL_NUL && carotte.getCarType() != DataType.CAR)
                ecrireBalise("l_sedi", String.format("%.1f", carotte.getCarLSedi()).replace(',','.'), indent6);
            else
                ecrireBalise("l_sedi", "", indent6);
            if (carotte.getCarLCap2Cap() > RootParams.VAL_NUL)
            	ecrireBalise("l_final", String.format("%.1f", carotte.getCarLCap2Cap()).replace(',','.'), indent6);
            else
                ecrireBalise("l_final", "", indent6);

            // Each depth or length above VAL_NUL is written with one decimal and a dot, for
            // example 12.34 gives 12.3; anything else gives an empty element.
            ecrireBalise("z_top_sedi", (carotte.getCarZTopSedi() > RootParams.VAL_NUL)?String.format("%.1f", carotte.getCarZTopSedi()).replace(',','.'):"", indent6);
            ecrireBalise("z_bottom_sedi", (carotte.getCarZBottomSedi() > RootParams.VAL_NUL)?String.format("%.1f", carotte.getCarZBottomSedi()).replace(',','.'):"", indent6);
            ecrireBalise("l_water", (carotte.getCarLWater()>RootParams.VAL_NUL)?String.format("%.1f", carotte.getCarLWater()).replace(',','.'):"", indent6);
            ecrireBalise("l_lost_bottom", (carotte.getCarLLostBottom()>RootParams.VAL_NUL)?String.format("%.1f", carotte.getCarLLostBottom()).replace(',','.'):"", indent6);

            // These six fields exist only for runs of a long core; pilots and single-run cores
            // leave them out instead of writing them empty.
            if (multirun && carotte.getCarType() == DataType.RUN ) {
                // Décalage du multirun si run
                ecrireBalise("suggested_shift",(carotte.getCarSuggestedShift()>RootParams.VAL_NUL)?String.format("%.1f", carotte.getCarSuggestedShift()).replace(',','.'):"", indent6);
                ecrireBalise("shift", (carotte.getCarShift()>RootParams.VAL_NUL)?String.format("%.1f", carotte.getCarShift()).replace(',','.'):"", indent6);
                ecrireBalise("z_bottom_liner", (carotte.getCarZBottomLiner()>RootParams.VAL_NUL)?String.format("%.1f", carotte.getCarZBottomLiner()).replace(',','.'):"", indent6);
                ecrireBalise("z_bottom_run", (carotte.getCarZBottomRun()>RootParams.VAL_NUL)?String.format("%.1f", carotte.getCarZBottomRun()).replace(',','.'):"", indent6);
                ecrireBalise("z_piston", (carotte.getCarZPiston()>RootParams.VAL_NUL)?String.format("%.1f", carotte.getCarZPiston()).replace(',','.'):"", indent6);
                ecrireBalise("l_run", (carotte.getCarLRun()>RootParams.VAL_NUL)?String.format("%.1f", carotte.getCarLRun()).replace(',','.'):"", indent6);
            }

            // L'éventuel commentaire effectué pendant le carottage
            ecrireBalise("comment", carotte.getRemarquesSurCarottage(), indent6);

            // Les documents associés à la carotte
            ecrireMultimedia(carotte, indent6, indent7);

            // Fin écriture champs et balise run
            handler.ignorableWhitespace(indent5.toCharArray(), 0, indent5.length());
            handler.endElement(nsu, "run", "run");
        }

        /**
         * Methode pour extraire le nom du fichier, etant donne le chemin l'incluant
         *
         * @param nomFichier chemin avec le nom du fichier
         * @return le nom du fichier sans son chemin d'acces
         */
        public static String getName(String nomFichier) {
            // File.separator is / on Android and is used here as a split pattern. For example,
            // a/b/c.jpg gives c.jpg, and a/b/ gives b because split drops trailing empty strings.
            String[] champs = nomFichier.split(File.separator);
            if (champs.length >= 1)
                return champs[champs.length - 1];

            // Reached only when split returns no element, which happens when the path holds
            // nothing but separators, such as /.
            return "** error **";
        }

        /**
         * Writes one Core Section sample for a parent core: parent_name links it back, and there
         * is one section element per entry of lsections.
         */
        private void ecrireSectionSample(Carotte parent, List<Carotte> lsections) throws SAXException {
            String indent2 = "\n            ";
            String indent3 = "\n                ";
            String indent4 = "\n                    ";

            // Balise sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.startElement(nsu, "sample", "sample", attsVide);

            // Les champs sample
            ecrireBalise("sample_type", "Core Section", indent3);
            if (mission.getProjet()!=null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), indent3);
            else
                ecrireBalise("project_name", "", indent3);
            ecrireBalise("parent_name", parent.getNomCarotte(), indent3); // Nom de la carotte parente

            // Les sections (sample_type: Core Section)
            Carotte carotte;
            for (int i = 0; i < lsections.size(); i++) {
                carotte = lsections.get(i);

                // Une section
                handler.ignorableWhitespace(indent3.toCharArray(), 0, indent3.length());
                // Each section element takes its name from getCarSection and its length from
                // getCarLSedi of that entry.
                handler.startElement(nsu, "section", "section", attsVide);
                ecrireBalise("is_private", "0", indent4);
                ecrireBalise("section_name", carotte.getCarSection(), indent4);
                // Unlike the run lengths, section_length is formatted without a VAL_NUL check, so
                // an unset length is written as its raw number.
                ecrireBalise("section_length", String.format("%.1f", carotte.getCarLSedi()).replace(',','.'), indent4);
                handler.ignorableWhitespace(indent3.toCharArray(), 0, indent3.length());
                handler.endElement(nsu, "section", "section");
            }

            // Fin écriture champs et sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.endElement(nsu, "sample", "sample");
        }

        /**
         * Writes the core catcher of a core as a Core Piece sample with a single piece taken from
         * getRecupCoreCatcher.
         */
        private void ecrireCoreCatcherSample(Carotte parent) throws SAXException {
            String indent2 = "\n            ";
            String indent3 = "\n                ";
            String indent4 = "\n                    ";

            // Balise sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.startElement(nsu, "sample", "sample", attsVide);

            // Les champs sample
            ecrireBalise("sample_type", "Core Piece", indent3);
            if (mission.getProjet()!=null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), indent3);
            else
                ecrireBalise("project_name", "", indent3);
            ecrireBalise("parent_name", parent.getNomCarotte(), indent3); // Nom de la carotte parente

            // Un picot
            ecrireCCCP(parent, parent.getRecupCoreCatcher(), indent4);

            // Fin écriture champs et sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.endElement(nsu, "sample", "sample");
        }

        /**
         * Writes one core piece as its own Core Piece sample; it is called once per piece, so a
         * core with three pieces gives three samples.
         */
        private void ecrireCorePieceSample(Carotte parent, CorePiece corepiece) throws SAXException {
            String indent2 = "\n            ";
            String indent3 = "\n                ";

            // Balise sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.startElement(nsu, "sample", "sample", attsVide);

            // Les champs sample
            ecrireBalise("sample_type", "Core Piece", indent3);
            if (mission.getProjet()!=null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), indent3);
            else
                ecrireBalise("project_name", "", indent3);
            ecrireBalise("parent_name", parent.getNomCarotte(), indent3); // Nom de la carotte parente

            // Un core piece
            ecrireCCCP(parent, corepiece, indent3);

            // Fin écriture champs et piece
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.endElement(nsu, "sample", "sample");
        }

        /**
         * Shared by core catchers and core pieces; indent only places the piece tags, while the
         * child fields use a fixed indent.
         */
        private void ecrireCCCP(Carotte parent, CorePiece corepiece, String indent) throws SAXException {
            // Balise englobante (piece)
            handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
            handler.startElement(nsu, "piece", "piece", attsVide);

            // Les champs piece
            ecrireBalise("is_private", corepiece.getIsPrivate(), "\n                    ");
            // The piece name is the parent core name followed by the piece's own name with no
            // separator; for example, CORE01 and CC give CORE01CC.
            ecrireBalise("piece_name", parent.getNomCarotte() + corepiece.getName(), "\n                    ");
            // Top and bottom depths are always written with one decimal, with no unset check.
            ecrireBalise("z_top_sedi", String.format("%.1f", corepiece.getzTopPrelev()).replace(',','.'), "\n                    ");
            ecrireBalise("z_bottom_sedi", String.format("%.1f", corepiece.getzBottomPrelev()).replace(',','.'), "\n                    ");
            ecrireBalise("comment", corepiece.getRemarque(), "\n                    ");

            // Fin écriture champs et balise englobante
            handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
            handler.endElement(nsu, "piece", "piece");
        }

        /**
         * Writes the tool_config element of a run; when the core has no corer configuration, every
         * field still appears, with config_id NULL and the rest empty.
         */
        void ecrireToolConfig(Carotte carotte) throws SAXException {
            String indent6 = "\n                        ";
            String indent7 = "\n                            ";

            handler.ignorableWhitespace(indent6.toCharArray(), 0, indent6.length());
            handler.startElement(nsu, "tool_config", "tool_config", attsVide);

            // Remplissage des champs si informations présentes
            if (carotte.getCarottier()!=null) {
                // A configuration with no positive database id is written with id 0, which keeps
                // it apart from the NULL used when no configuration exists.
                if (carotte.getCarottier().getBddId() > 0)
                    ecrireBalise("config_id", String.format("%d", carotte.getCarottier().getBddId()), indent7); // ID unique dans la BDD
                else
                    ecrireBalise("config_id", "0", indent7); // Valeur par défaut
                ecrireBalise("config_name", carotte.getCarottier().getNomConfig(), indent7);
                ecrireBalise("type_carottier", carotte.getCarottier().getNomCarottierPere(), indent7);
                ecrireBalise("core_catcher", carotte.getCarottier().getCC(), indent7);
                // Float.toString does not depend on the locale, so no comma replacement is needed
                // here.
                ecrireBalise("diameter", Float.toString(carotte.getCarottier().getDiametre()), indent7);
            } else {
                // Valeurs par défaut si pas de config
                ecrireBalise("config_id", "NULL", indent7);
                ecrireBalise("config_name", "", indent7);
                ecrireBalise("type_carottier", "", indent7);
                ecrireBalise("core_catcher", "", indent7);
                ecrireBalise("diameter", "", indent7);
            }

            handler.ignorableWhitespace(indent6.toCharArray(), 0, indent6.length());
            handler.endElement(nsu, "tool_config", "tool_config");
        }

        /**
         * Writes an operation for an individual sample: the same site and location fields as a
         * core but no bathymetry, followed by one implicit Individual Sample element.
         */
        private void ecrireOperationEchantillon(Echantillon echantillon) throws SAXException {
            String indent1 = "\n        ";
            String indent2 = "\n            ";

            // Balise operation
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.startElement(nsu, "operation", "operation", attsVide);

            // Les champs operation
            ecrireBalise("operation_name", echantillon.getNomEchantillon(), indent2);
            ecrireBalise("optional_name", echantillon.getNomEchantillonOptionnel(), indent2);
            ecrireBalise("is_private", echantillon.getPrivate(), indent2);
            ecrireBalise("location_type", Long.toString(echantillon.getTypeEnvironnement().getSousZoneId()), indent2);
            ecrireBalise("location_type_nom", echantillon.getTypeEnvironnement().getZoneEn(), indent2);
            ecrireBalise("location_sous_type_nom", echantillon.getTypeEnvironnement().getSousZoneEn(), indent2);
            ecrireBalise("lieu", echantillon.getSiteGeo(), indent2);
            ecrireBalise("prefixe", echantillon.getCodeSite(), indent2);
            ecrireBalise("date", echantillon.getDatePrelevement().toString(RootParams.getFormatDateExportXML()), indent2);
            if ((echantillon.getGeoloc()!=null) && (echantillon.getGeoloc().getContourType()!=GeolocModele.UNDEF)) {
                ecrireBalise("latitude", String.format("%.6f", echantillon.getGeoloc().getLatitude()).replace(',','.'), indent2);
                ecrireBalise("longitude", String.format("%.6f", echantillon.getGeoloc().getLongitude()).replace(',','.'), indent2);
                if (echantillon.getGeoloc().getAltitude() > -1000)
                    ecrireBalise("altitude", String.format("%.1f", echantillon.getGeoloc().getAltitude()).replace(',','.'), indent2);
                else
                    ecrireBalise("altitude", "NULL", indent2);
            } else {
                ecrireBalise("latitude", "NULL", indent2);
                ecrireBalise("longitude", "NULL", indent2);
                ecrireBalise("altitude", "NULL", indent2);
            }

            // Le sample (toujours implicite)
            ecrireSampleEchantillon(echantillon);

            // Fin écriture champs et balise operation
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.endElement(nsu, "operation", "operation");
        }

        /**
         * sub-object_type is always Specimen; attached files go through the Echantillon overload
         * of ecrireMultimedia, which has its own fixed indents.
         */
        private void ecrireSampleEchantillon(Echantillon echantillon) throws SAXException {
            String indent2 = "\n            ";
            String indent3 = "\n                ";

            // Balise sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.startElement(nsu, "sample", "sample", attsVide);

            // Les champs sample
            ecrireBalise("sample_type", "Individual Sample", indent3);
            if (mission.getProjet()!=null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), indent3);
            else
                ecrireBalise("project_name", "", indent3);
            ecrireBalise("material", echantillon.getMatiere().getNomEn(), indent3);
            ecrireBalise("repository", echantillon.getLieuStockage(), indent3);
            ecrireBalise("comment", echantillon.getRemarquesSurEchantillon(), indent3);
            ecrireBalise("sub-object_type", "Specimen", indent3);

            // Les documents associés à l'échantillon
            ecrireMultimedia(echantillon);

            // Fin écriture champs et sample
            handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
            handler.endElement(nsu, "sample", "sample");
        }

        /**
         * Writes one anchoring element per entry of the mission's anchoring list, in list order;
         * an empty list writes nothing, not even a wrapper.
         */
        private void ecrireAnchoring(String indent1, String indent2) throws SAXException {
            int z;

            for (z = 0; z<mission.getlAncrage().size(); z++) {
                handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
                handler.startElement(nsu, "anchoring", "anchoring", attsVide);
                ecrireBalise("date_ancrage", mission.getlAncrage().get(z).getDateAcq().toString(RootParams.getFormatDateExportXML()), indent2);
                // The distance uses Double.toString, which does not depend on the locale; for
                // example, 12.5 gives 12.5.
                ecrireBalise("distance_ancrage", Double.toString(mission.getlAncrage().get(z).getdAnchrage()), indent2);
                // Each anchoring carries four positions, P1 to P4, each handed to ecrireAncre
                // under the element name option.
                ecrireAncre("option", "P1", mission.getlAncrage().get(z).getP1(), indent2);
                ecrireAncre("option", "P2", mission.getlAncrage().get(z).getP2(), indent2);
                ecrireAncre("option", "P3", mission.getlAncrage().get(z).getP3(), indent2);
                ecrireAncre("option", "P4", mission.getlAncrage().get(z).getP4(), indent2);
                handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
                handler.endElement(nsu, "anchoring", "anchoring");
            }
        }

        /**
         * The monitoring wrapper is always written, even when no flag is set.
         */
        private void ecrireMonitoring(String indent1, String indent2, String indent3) throws SAXException {
            int i;

            // La balise englobante
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.startElement(nsu, "monitoring", "monitoring", attsVide);

            // Les monitorings
            for (i=0; i<mission.getMonitoring().length; i++) {
                // The flag array, the comment array and Monitoring.values() are read with the same
                // index, so position i of each must describe the same monitoring type, and the
                // flag array must not be longer than the enum. Example: flags [false, true] write
                // one option whose type is the second constant and whose remark is comment [1].
                if (mission.getMonitoring()[i]) {
                    handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
                    handler.startElement(nsu, "option", "option", attsVide);
                    ecrireBalise("type", Monitoring.values()[i].toString(), indent3);
                    ecrireBalise("remarque", mission.getMonitoringComment()[i], indent3);
                    handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
                    handler.endElement(nsu, "option", "option");
                }
            }

            // Fin écriture champs et balise monitoring
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.endElement(nsu, "monitoring", "monitoring");
        }

        /**
         * Mission-level attachments are photos only; audio and video are passed as null, so their
         * loops are skipped.
         */
        private void ecrireMultimedia(Mission mission, String indent1, String indent2) throws SAXException {
            ecrireMultimedia(mission.getPhotos(), null, null, indent1, indent2);
        }

        private void ecrireMultimedia(Carotte carotte, String indent1, String indent2) throws SAXException {
            ecrireMultimedia(carotte.getPhotos(), carotte.getAudios(), carotte.getVideos(), indent1, indent2);
        }

        private void ecrireMultimedia(Echantillon sample) throws SAXException {
            final String indent1 = "\n                ";
            final String indent2 = "\n                    ";

            ecrireMultimedia(sample.getPhotos(), sample.getAudios(), sample.getVideos(), indent1, indent2);
        }

        /**
         * Writes attach_files even when every array is null or empty. Files are listed videos
         * first, then audio, then photos; each full path goes to exportFiles and only the base
         * name from getName goes into the XML, so /dir/p1.jpg is exported whole and written as
         * p1.jpg.
         */
        private void ecrireMultimedia(DescriptionFichier[] photos, DescriptionFichier[] audios, DescriptionFichier[] videos, String indent1, String indent2) throws SAXException {
            // Balise multimedia
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.startElement(nsu, "attach_files", "attach_files", attsVide);

            if (videos!=null) {
                for (DescriptionFichier f: videos) {
                    // These appends are how attachments reach the array returned by
                    // exportMissionXML.
                    exportFiles.add(f.getNomFichierOrg());
                    ecrireBalise("video_file", getName(f.getNomFichierOrg()), indent2);
                }
            }

            if (audios!=null) {
                for (DescriptionFichier f: audios) {
                    exportFiles.add(f.getNomFichierOrg());
                    ecrireBalise("audio_file", getName(f.getNomFichierOrg()), indent2);
                }
            }

            if (photos!=null) {
                for (DescriptionFichier f: photos) {
                    exportFiles.add(f.getNomFichierOrg());
                    ecrireBalise("image_file", getName(f.getNomFichierOrg()), indent2);
                }
            }

            // Fin écriture champs et balise multimedia
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.endElement(nsu, "attach_files", "attach_files");
        }
    }
}
