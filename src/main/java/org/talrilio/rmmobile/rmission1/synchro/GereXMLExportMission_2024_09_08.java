/*
 * Builds the mission export XML file and gathers the list of files that go with it.
 * exportMissionXML runs an identity Transformer whose SAX source is UploadXML, a reader that
 * ignores its input and writes SAX events straight from the mission, core and sample data held in
 * MainActivity's static fields. As it walks that data, UploadXML appends each drawn schema path
 * and each attached media path to the static exportFiles list. After the transform, the list is
 * returned with the XML path at index 0. The XML has a root unite element, one mission element,
 * and then one operation element for each long core, single core and individual sample, in that
 * order.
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

import org.talrilio.rmmobile.data.Ancrage;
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

public class GereXMLExportMission_2024_09_08 {
    private final static String TAG = "GereXMLExportMission";
    /**
     * Shared between exportMissionXML and UploadXML. It is reset on each export, gets the XML path
     * first, and then gets file paths appended during the transform in the order the elements are
     * written. A file referenced twice is listed twice.
     */
    private static List<String> exportFiles = null;

    /**
     * Créé le code xml de la mission et retourne le tableau des fichiers à exporter.
     * @return tableau des fichiers exportés, 0 = code xml, puis tous les fichiers associés
     */
    public static String[] exportMissionXML(Context context) {
        // Must be reset before the transform starts, because UploadXML.parse appends to this same
        // static list while the XML is being produced.
        exportFiles = new ArrayList<>();
        FileReader ftemp = null;
        try {
            // A Transformer with no stylesheet copies its SAX source to the result unchanged, so
            // the output is exactly the events UploadXML emits. The encoding is set to UTF-8.
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            // The output path is stored first so that index 0 of the returned array is always the
            // XML file when the export succeeds.
            String fout = RootParams.calcExportMissionFilename();
            exportFiles.add(fout);
            // UploadXML.parse never reads the InputSource, but the temp file still has to open
            // here. If it does not, FileReader throws an IOException and the method returns null.
            ftemp = new FileReader(RootParams.getTempFile());
            InputSource inputSource = new InputSource(ftemp);

            // This object acts as the XMLReader. The transformer calls its parse method, which
            // emits the whole document from the in-memory data.
            DataWeb2XML saxReader = new UploadXML(context);
            SAXSource source = new SAXSource(saxReader, inputSource);
            StreamResult result = new StreamResult(fout);
            // All schema and media paths are added to exportFiles during this call, so the array
            // must only be built afterwards.
            transformer.transform(source, result);

            // Worked example: with one long core and one photo, the array is {xml path, schema
            // path, photo path}. Each entry is a full path, while the XML itself only holds base
            // names.
            return exportFiles.toArray(new String[exportFiles.size()]);
        } catch (TransformerConfigurationException tce) {
            // A TransformerConfigurationException may wrap the real cause. The wrapped exception
            // is printed instead when there is one.
            Throwable x = tce;
            if (tce.getException() != null)
                x = tce.getException();
            x.printStackTrace();
        } catch (TransformerException te) {
            Throwable x = te;
            if (te.getException() != null)
                x = te.getException();

            x.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception saxre) {
             saxre.printStackTrace();
        } finally {
            // The reader is closed whether the transform succeeded or failed.
            if (ftemp != null) {
                try {
                    ftemp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after one of the catch blocks. Callers get null rather than a partial list.
        return null;
    }

    /**
     * Gere l'ecriture du fichier de structure de données au format XML
     */
    public static class UploadXML extends DataWeb2XML {

        private Context context;

        /**
         * These references are taken from MainActivity when UploadXML is constructed and point at
         * the same list objects. Changes made to those lists before parse runs are therefore seen
         * by the export.
         */
        private Mission mission;
        private List<Echantillon> lSamples;
        private List<Carotte> lCarottes;
        private List<CarotteLongue> lLongCarottes;

        /**
         * Constructeur permettant de définir la structure auquelle le XML doit
         * s'appliquer
         */
        public UploadXML(Context context) {
            // The superclass supplies the handler, nsu and attsVide members and ecrireBalise,
            // which every writer method below uses.
            super();
            this.context = context;

            // The mission and the three lists must be set in MainActivity before construction.
            // Each writer method dereferences them without a null check.
            mission = MainActivity.missionCour;
            lSamples = MainActivity.lEchantillons;
            lCarottes = MainActivity.lCarottes;
            lLongCarottes = MainActivity.lLongCarottes;
        }

        /**
         * @param input
         *            InputSource : Le fichier à traiter
         * @throws IOException
         * @throws SAXException
         */
        @Override
        public void parse(InputSource input) throws IOException, SAXException {
            try {
                // The transformer installs its ContentHandler before calling parse. Without one,
                // no event can be emitted, so the call fails straight away.
                if (handler == null) {
                    throw new SAXException("No content handler");
                }
                handler.startDocument();
                // The ignorableWhitespace calls throughout this class only lay out the output with
                // newlines and indentation. Each level adds four spaces.
                handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

                handler.startElement(nsu, "unite", "unite", attsVide);
                // With no current unit, unite_code is still written, with an empty value, so the
                // element is present in either case.
                if (MainActivity.unitCour != null) {
                    ecrireBalise("unite_code", MainActivity.unitCour.getCode(), "\n    ");
                }
                else {
                    ecrireBalise("unite_code", "", "\n    ");
                }
                // The version tag carries a fixed literal. The checksum and MAC address elements
                // are written empty.
                ecrireBalise("version", "Z3.7", "\n    ");
                ecrireBalise("md5_checksum", "", "\n    ");
                ecrireBalise("mac_address", "", "\n    ");

                // The whole mission tree is nested inside unite, between these header fields and
                // the closing tag.
                ecrireMission(context);


                handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
                handler.endElement(nsu, "unite", "unite");
                handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
                // The order of events is: startDocument, open unite, header, mission, close unite,
                // endDocument. A handler needs this balanced order to produce well-formed output.
                handler.endDocument();
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure, the document is closed before rethrowing. The new SAXException
                // only carries a fixed message, so the original cause is only visible in the
                // printed stack trace. The transformer then reports a TransformerException to
                // exportMissionXML.
                handler.endDocument();
                throw new SAXException("Exception dans GENXMLSESAR (BG)");
            }
        }

        /**
         * Writes one operator element for a person with the given role label. indent goes before
         * the opening and closing tags and indent2 before each child field. The id is the person's
         * numeric database id, turned into a decimal string.
         */
        void ecrireOperateur(Personnel oper, String role, String indent, String indent2) throws SAXException {
            handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());

            // The element names and their order make up the layout of the output. The same pattern
            // of opening a tag, writing fields with ecrireBalise and closing the tag is used for
            // every element in this class.
            handler.startElement(nsu, "operator", "operator", attsVide);
            ecrireBalise("operator_id", Long.toString(oper.getBddId()), indent2);
            ecrireBalise("operator_role", role , indent2);
            ecrireBalise("operator_firstname", oper.getPrenom(), indent2);
            ecrireBalise("operator_lastname", oper.getNom(), indent2);
            ecrireBalise("operator_email", oper.getEmail(), indent2);

            handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
            handler.endElement(nsu, "operator", "operator");
        }

        /**
         * Export la mission
         * @param context
         * @throws SAXException
         */
        void ecrireMission(Context context) throws SAXException {

            // record mission
            handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());


            // Opens the single mission element. All the participant, monitoring, anchoring, media
            // and operation children are written inside it before it is closed at the end of this
            // method.
            handler.startElement(nsu, "mission", "mission", attsVide);
                ecrireBalise("mission_id", Long.toString(mission.getBddId()), "\n        ");
                ecrireBalise("mission_name", mission.getNomMission(), "\n        ");
                // Both dates are formatted with the shared export date pattern, like every date
                // field in this file.
                ecrireBalise("start_date", mission.getDateDebut().toString(RootParams.getFormatDateExportXML()), "\n        ");
                ecrireBalise("end_date", mission.getDateFin().toString(RootParams.getFormatDateExportXML()), "\n        ");

                // participants
                if (mission.getPI() != null)
                    ecrireOperateur(mission.getPI(), "PI", "\n        ", "\n            ");

                if (mission.getChefMission() != null)
                    ecrireOperateur(mission.getChefMission(), "Head of mission", "\n        ", "\n            ");

                if (mission.getChefCorer() != null)
                    ecrireOperateur(mission.getChefCorer(), "Chief Corer", "\n        ", "\n            ");

                // Operators come out in a fixed order: PI, head of mission, chief corer, then each
                // listed participant. The same person appears once for each role they hold.
                if (mission.getParticipants() != null) {
                    for(Personnel part : mission.getParticipants())
                        ecrireOperateur(part, "Participant", "\n        ", "\n            ");
                }

                ecrireBalise("other_participants", mission.getParticipantsExterieurs(), "\n        ");

                // Monitoring, anchoring and mission attachments come before the operations. The
                // mission's own attachments only list photos, because ecrireMultimedia(Mission, …)
                // passes null for audio and video.
                ecrireMonitoring("\n        ", "\n            ", "\n                ");
                ecrireAnchoring("\n        ", "\n            ");
                ecrireMultimedia(mission, "\n        ", "\n            ");

                // Long cores with a null or empty core list produce neither an operation nor a
                // schema file.
                for(CarotteLongue carL : lLongCarottes) {

                    if (carL.getlCarottes() != null && carL.getlCarottes().size() > 0) {
                        // ajout des longues carottes et du schéma
                        String filename = RootParams.calcExportSchemaCarottageFilename(carL.getCarLongueName());
                        // The schema's full path is computed once. The XML records only
                        // File.getName of it, while the full path returned by the drawing call is
                        // what goes into exportFiles.
                        File f = new File(filename);
                        // The operation that names the schema file is written before the file is
                        // drawn. The XML reference therefore does not depend on the drawing
                        // succeeding.
                        ecrireOperationMultiRuns(carL, f.getName());

                        // The drawing routine is given this long core's runs through the global
                        // MainActivity.lRunsPilotesCour. The previous list is saved here and put
                        // back after the call.
                        List<Carotte> lsav = MainActivity.lRunsPilotesCour;
                        MainActivity.lRunsPilotesCour = carL.getlCarottes();

                        // The value returned by the drawing call is added to the export list right
                        // after the XML path and any files already collected.
                        exportFiles.add(PostSyncGMailActivityGMail.drawSchemaCarottage(context, carL.getCarLongueName(), carL.lgMax(), filename));

                        // Putting the saved list back leaves the global run list as it was before
                        // the export.
                        MainActivity.lRunsPilotesCour = lsav;
                    }

                }

                // Each single core becomes its own operation, written after all long-core
                // operations.
                for(Carotte carotte : lCarottes) {

                    // ajout des off
                    ecrireOperationSingleRun(carotte);

                }

                // Individual samples come last, one operation each.
                for(Echantillon echantillon : lSamples) {

                    // ajout des échantillons
                    ecrireOperationEchantillon(echantillon);
                }

            // Closing uses the same four-space indent as the opening, so the tags line up in the
            // output.
            handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
            handler.endElement(nsu, "mission", "mission");
        }

        /**
         * Export multiruns
         * @param carLong
         * @param filename
         * @throws SAXException
         */
        void ecrireOperationMultiRuns(CarotteLongue carLong, String filename) throws SAXException {
            // <operation>
            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            // One operation for a long core holds the site fields, the position and bathymetry,
            // then an optional pilot sample, a whole-round sample, and any section and piece
            // samples as siblings.
            handler.startElement(nsu, "operation", "operation", attsVide);

                ecrireBalise("operation_name", carLong.getCarLongueName(), "\n            ");
                ecrireBalise("is_private", carLong.getPrivate(), "\n            ");
                ecrireBalise("location_type", Long.toString(carLong.getTypeEnvironnement().getSousZoneId()), "\n            ");
                ecrireBalise("location_type_nom", carLong.getTypeEnvironnement().getZoneEn(), "\n            ");
                ecrireBalise("location_sous_type_nom", carLong.getTypeEnvironnement().getSousZoneEn(), "\n            ");
                ecrireBalise("lieu", carLong.getSiteGeo(), "\n            ");
                ecrireBalise("prefixe", carLong.getCodeSite(), "\n            ");
                // A null collection date would make this line throw. parse turns that into a
                // failed export.
                ecrireBalise("date", carLong.getDatePrelevement().toString(RootParams.getFormatDateExportXML()), "\n            ");

                // coordonnées géographiques
                if (carLong.getGeoloc() != null &&
                        carLong.getGeoloc().getContourType() != GeolocModele.UNDEF) {

                    // String.format uses the default locale, which can give a comma decimal
                    // separator. replace turns it back into a dot. For example, 45.1234567 formats
                    // as "45,123457" in a French locale and is written as "45.123457". Latitude
                    // and longitude keep six decimals.
                    ecrireBalise("latitude", String.format("%.6f", carLong.getGeoloc().getLatitude()).replace(',', '.'), "\n            ");
                    ecrireBalise("longitude", String.format("%.6f", carLong.getGeoloc().getLongitude()).replace(',', '.'), "\n            ");

                    // Only altitudes strictly above -1000 are written, with one decimal. Any lower
                    // value, including -1000 itself, is written as the text NULL.
                    if (carLong.getGeoloc().getAltitude() > -1000)
                        ecrireBalise("altitude", String.format("%.1f", carLong.getGeoloc().getAltitude()).replace(',', '.'), "\n            ");
                    else
                        ecrireBalise("altitude", "NULL", "\n            ");

                    ecrireBalise("precision_gps", String.format("%.1f", carLong.getGeoloc().getPrecision()).replace(',', '.'), "\n            ");
                }
                else {
                    // Without a position, or with a contour type of UNDEF, all four position
                    // fields are written as the literal NULL, so the element set stays the same.
                    ecrireBalise("latitude", "NULL", "\n            ");
                    ecrireBalise("longitude", "NULL", "\n            ");
                    ecrireBalise("altitude", "NULL", "\n            ");
                    ecrireBalise("precision_gps", "NULL", "\n            ");
                }



                // Only bathymetry strictly greater than RootParams.VAL_NUL is written, for example
                // 1234.56 as "1234.6". Otherwise z_bathy is written empty rather than left out.
                if (carLong.getCarBathy() > RootParams.VAL_NUL)
                    ecrireBalise("z_bathy", String.format("%.1f", carLong.getCarBathy()).replace(',', '.'), "\n            ");
                else
                    ecrireBalise("z_bathy", "", "\n            ");

                // The pilot sample is written only when the long core reports pilots. The
                // whole-round sample below is always written.
                if (carLong.hasPilotes())
                    ecrirePilotes(carLong);

                // The schema's base name is passed down and ends up in the schema field of the
                // whole-round sample.
                ecrireSampleMultiRuns(carLong, filename);


            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            handler.endElement(nsu, "operation", "operation");
        }

        /**
         * Export les pilotes
         * @param carLong
         * @throws SAXException
         */
        private void ecrirePilotes(CarotteLongue carLong) throws SAXException {

            // sample
            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            // A single Pilote sample holds one hole element for each group of pilot cores.
            // Sections, core catchers and core pieces found along the way are collected and
            // written after this sample is closed, as sibling samples.
            handler.startElement(nsu, "sample", "sample", attsVide);

                ecrireBalise("sample_type", "Pilote", "\n                ");
                if (mission.getProjet() != null)
                    ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
                else
                    ecrireBalise("project_name", "", "\n                ");

                // These lists collect pilot cores in list order so their child samples can be
                // written after the pilot sample is closed.
                List<Carotte> lsections = new ArrayList<>();
                List<Carotte> lCoreCatchSamples = new ArrayList<>();
                List<Carotte> lCorePieceSamples = new ArrayList<>();

                // i walks the long core's list. trou counts the holes written so far and is the
                // hole number the next group is matched against.
                int i = 0;
                // Hole numbers in the output come from this counter, starting at 1, and not from a
                // core's own value. The code expects pilot cores to appear grouped by hole, holes
                // 1, 2, 3 and so on, in list order.
                int trou = 1;
                while (i < carLong.getlCarottes().size()) {

                    // The first core of a group supplies the hole's position fields. Later cores
                    // in the same hole do not change them.
                    Carotte carotte = carLong.getlCarottes().get(i);

                    // Entries that are not pilots, outside a hole group, are skipped one at a time
                    // by the else branch below.
                    if (carotte.getCarType() == DataType.PIL) {

                        // hole
                        handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
                        handler.startElement(nsu, "hole", "hole", attsVide);

                        // Worked example: in the list [PIL hole 1, PIL hole 1, RUN hole 1, PIL
                        // hole 2], hole 1 gets two runs. The RUN entry is consumed by the inner
                        // loop without output, and hole 2 gets the last entry.
                        ecrireBalise("hole_name", Carotte.getCarTrouAsString(trou), "\n                    ");

                        // coordonnées géographiques
                        if (carotte.getGeoloc() != null &&
                                carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {

                            ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',', '.'), "\n                    ");
                            ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',', '.'), "\n                    ");

                            if (carotte.getGeoloc().getAltitude() > -1000)
                                ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',', '.'), "\n                    ");
                            else
                                ecrireBalise("altitude", "NULL", "\n                    ");

                            ecrireBalise("precision_gps", String.format("%.1f", carotte.getGeoloc().getPrecision()).replace(',', '.'), "\n                    ");
                        }
                        else {
                            ecrireBalise("latitude", "NULL", "\n                    ");
                            ecrireBalise("longitude", "NULL", "\n                    ");
                            ecrireBalise("altitude", "NULL", "\n                    ");
                            ecrireBalise("precision_gps", "NULL", "\n                    ");
                        }

                        // pilote
                        while (i < carLong.getlCarottes().size() && carotte.getCarTrou() == trou) {

                            // Inside a hole group, only pilot entries produce a run. Entries of
                            // other types with the same hole number are consumed silently.
                            if (carotte.getCarType() == DataType.PIL) {
                                ecrireCarotteSample(carotte, carLong.getCarLongueName());

                                // A core is added to each follow-up list it qualifies for, so one
                                // core can produce a section sample, a core-catcher sample and
                                // core-piece samples.
                                if (carotte.getlSections() != null)
                                    lsections.add(carotte);

                                if (carotte.isRecupCoreCatcher())
                                    lCoreCatchSamples.add(carotte);

                                if (carotte.isRecupCorePieces())
                                    lCorePieceSamples.add(carotte);
                            }
                            // carotte is only refreshed while i is in range. When the list ends,
                            // the inner loop stops on the index test and does not read past the
                            // end.
                            i++;

                            if (i < carLong.getlCarottes().size())
                                carotte = carLong.getlCarottes().get(i);
                        }
                        // The counter moves on only after a whole group is done, so the next group
                        // must carry the next hole number.
                        trou++;
                        // hole
                        handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
                        handler.endElement(nsu, "hole", "hole");
                    }
                    else
                        i++;
                }
            // The pilot sample is closed before its follow-up samples, because those are written
            // as siblings rather than nested.
            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.endElement(nsu, "sample", "sample");


            // section samples
            if (lsections.size() > 0) {
                // Follow-up samples come in a fixed order: all section samples, then all core
                // catchers, then all core pieces, each in the order the cores were collected.
                for(Carotte carotte : lsections) {
                    ecrireSectionSample(carotte, carotte.getlSections());
                }
            }

            // core catcher piece
            if (lCoreCatchSamples.size() > 0) {

                for(Carotte carotte : lCoreCatchSamples)
                    ecrireCoreCatcherSample(carotte);

            }

            // core piece
            if (lCorePieceSamples.size() > 0) {

                // Each core piece of a core becomes its own sample, in list order.
                for(Carotte carotte : lCorePieceSamples)
                    for(int j = 0; j < carotte.getlCorePieces().size(); j++)
                        ecrireCorePieceSample(carotte, carotte.getlCorePieces().get(j));

            }
        }

        /**
         * Export core whole round
         * @param carLong
         * @param filename
         * @throws SAXException
         */
        void ecrireSampleMultiRuns(CarotteLongue carLong, String filename) throws SAXException {

            // sample
            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            // This follows the same grouping walk as ecrirePilotes, but picks RUN entries and
            // writes a Core Whole Round sample that also names the schema file.
            handler.startElement(nsu, "sample", "sample", attsVide);
                ecrireBalise("sample_type", "Core Whole Round", "\n                ");
                if (mission.getProjet() != null)
                    ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
                else
                    ecrireBalise("project_name", "", "\n                ");
                // Only the base name of the schema is written here. The full path is handled by
                // ecrireMission.
                ecrireBalise("schema", filename , "\n                ");

                List<Carotte> lsections = new ArrayList<>();
                List<Carotte> lCoreCatcherSamples = new ArrayList<>();
                List<Carotte> lCorePieceSamples = new ArrayList<>();

                int i = 0;
                int trou = 1;
                // The walk is the same as in ecrirePilotes: one hole per group of consecutive
                // entries sharing the hole number trou, with trou counting up from 1.
                while (i < carLong.getlCarottes().size()) {

                    Carotte carotte = carLong.getlCarottes().get(i);

                    // Pilot entries are skipped here one by one. They are only exported by
                    // ecrirePilotes.
                    if (carotte.getCarType() == DataType.RUN) {

                        // hole
                        handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
                        handler.startElement(nsu, "hole", "hole", attsVide);

                        // The hole name comes from the counter, so the first RUN group is always
                        // named as hole 1, whatever its own hole number is.
                        ecrireBalise("hole_name", Carotte.getCarTrouAsString(trou), "\n                    ");

                        // coordonnées géographiques
                        if (carotte.getGeoloc() != null &&
                                carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {

                            ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',', '.'), "\n                    ");
                            ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',', '.'), "\n                    ");

                            if (carotte.getGeoloc().getAltitude() > -1000)
                                ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',', '.'), "\n                    ");
                            else
                                ecrireBalise("altitude", "NULL", "\n                    ");

                            ecrireBalise("precision_gps", String.format("%.1f", carotte.getGeoloc().getPrecision()).replace(',', '.'), "\n                    ");
                        }
                        else {
                            ecrireBalise("latitude", "NULL", "\n                    ");
                            ecrireBalise("longitude", "NULL", "\n                    ");
                            ecrireBalise("altitude", "NULL", "\n                    ");
                            ecrireBalise("precision_gps", "NULL", "\n                    ");
                        }

                    // off
                        while (i < carLong.getlCarottes().size() && carotte.getCarTrou() == trou) {

                            // RUN entries get a run element that includes the multi-run length and
                            // shift fields. Other entries in the same hole group are consumed
                            // without output.
                            if (carotte.getCarType() == DataType.RUN) {
                                ecrireCarotteSample(carotte, carLong.getCarLongueName());

                                if (carotte.getlSections() != null)
                                    lsections.add(carotte);

                                if (carotte.isRecupCoreCatcher())
                                    lCoreCatcherSamples.add(carotte);

                                if (carotte.isRecupCorePieces())
                                    lCorePieceSamples.add(carotte);
                            }
                            i++;

                            if (i < carLong.getlCarottes().size())
                                carotte = carLong.getlCarottes().get(i);
                        }
                        // Moves the counter on to the hole number the next group must match.
                        trou++;
                        // hole
                        handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
                        handler.endElement(nsu, "hole", "hole");
                    }
                    else
                        i++;
                }
            // The whole-round sample is closed before its section, core-catcher and core-piece
            // samples are written as siblings.
            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.endElement(nsu, "sample", "sample");

            // section samples
            if (lsections.size() > 0) {
                // The follow-up samples keep the same order as for pilots: sections, core
                // catchers, then core pieces.
                for(Carotte carotte : lsections) {
                    ecrireSectionSample(carotte, carotte.getlSections());
                }
            }

            // core catcher piece
            if (lCoreCatcherSamples.size() > 0) {
                for(Carotte carotte : lCoreCatcherSamples)
                    ecrireCoreCatcherSample(carotte);
            }

            // core piece
            if (lCorePieceSamples.size() > 0) {

                for(Carotte carotte : lCorePieceSamples)
                    for(int j = 0; j < carotte.getlCorePieces().size(); j++)
                        ecrireCorePieceSample(carotte, carotte.getlCorePieces().get(j));

            }

        }

    /**
     * Export les coups (off)
     * @param carotte
     * @throws SAXException
     */
    private void ecrireOperationSingleRun(Carotte carotte) throws SAXException {

        // <operation>
        handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
        // A single core gets its own operation. Unlike long-core operations, it also carries
        // optional_name, and its child samples follow its Core sample directly.
        handler.startElement(nsu, "operation", "operation", attsVide);

            ecrireBalise("operation_name", carotte.getNomCarotte(), "\n            ");
            // The optional name is written whatever its value, without a null check of its own
            // here.
            ecrireBalise("optional_name", carotte.getNomCarotteOptionnel(), "\n            ");
            ecrireBalise("is_private", carotte.getPrivate(), "\n            ");
            ecrireBalise("location_type", Long.toString(carotte.getTypeEnvironnement().getSousZoneId()), "\n            ");
            ecrireBalise("location_type_nom", carotte.getTypeEnvironnement().getZoneEn(), "\n            ");
            ecrireBalise("location_sous_type_nom", carotte.getTypeEnvironnement().getSousZoneEn(), "\n            ");
            ecrireBalise("lieu", carotte.getSiteGeo(), "\n            ");
            ecrireBalise("prefixe", carotte.getCodeSite(), "\n            ");
            ecrireBalise("date", carotte.getDatePrelevement().toString(RootParams.getFormatDateExportXML()), "\n            ");

            // coordonnées géographiques
            if (carotte.getGeoloc() != null && carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {

                ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',', '.'), "\n            ");
                ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',', '.'), "\n            ");

                if (carotte.getGeoloc().getAltitude() > -1000)
                    ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',', '.'), "\n            ");
                else
                    ecrireBalise("altitude", "NULL", "\n            ");

                ecrireBalise("precision_gps", String.format("%.1f", carotte.getGeoloc().getPrecision()).replace(',', '.'), "\n            ");
            }
            else {
                ecrireBalise("latitude", "NULL", "\n            ");
                ecrireBalise("longitude", "NULL", "\n            ");
                ecrireBalise("altitude", "NULL", "\n            ");
                ecrireBalise("precision_gps", "NULL", "\n            ");
            }

            // The bathymetry rule is the same as for long cores: only values above VAL_NUL are
            // written with one decimal, otherwise the field is empty.
            if (carotte.getCarBathy() > RootParams.VAL_NUL)
                ecrireBalise("z_bathy", String.format("%.1f", carotte.getCarBathy()).replace(',', '.'), "\n            ");
            else
                ecrireBalise("z_bathy", "", "\n            ");

            // The Core sample comes first. Its section, core-catcher and core-piece samples follow
            // inside the same operation.
            ecrireSingleRunSample(carotte);

            // section samples
            if (carotte.getlSections() != null) {
                // A single core's sections are taken from its own section list and written as one
                // Core Section sample.
                ecrireSectionSample(carotte, carotte.getlSections());
            }

            // core catcher piece
            if (carotte.isRecupCoreCatcher()) {
                // A core catcher, when recovered, becomes one Core Piece sample whose piece is the
                // core's recovered core catcher.
                ecrireCoreCatcherSample(carotte);
            }

            // core piece
            if (carotte.isRecupCorePieces()) {
                // Every recorded core piece gets its own sample, in list order.
                for(int j = 0; j < carotte.getlCorePieces().size(); j++)
                    ecrireCorePieceSample(carotte, carotte.getlCorePieces().get(j));
            }

        handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
        handler.endElement(nsu, "operation", "operation");
    }

    /**
     * Export coup (SR et AR)
     * @param carotte
     * @throws SAXException
     */
    private void ecrireSingleRunSample(Carotte carotte) throws SAXException {

        // <sample>
        handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
        // The Core sample for a single core always holds exactly one hole, which holds exactly one
        // run.
        handler.startElement(nsu, "sample", "sample", attsVide);
            ecrireBalise("sample_type", "Core", "\n                ");
            if (mission.getProjet() != null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
            else
                ecrireBalise("project_name", "", "\n                ");

            // Project name, hole and run are nested in that order inside the sample.
            ecrireHoleSample(carotte);

        handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
        handler.endElement(nsu, "sample", "sample");
    }

    /**
     * Export hole
     * @param carotte
     * @throws SAXException
     */
    private void ecrireHoleSample(Carotte carotte) throws SAXException {

        handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
        // Unlike the multi-run walks, the hole name here comes from the core's own hole number.
        handler.startElement(nsu, "hole", "hole", attsVide);

            // That hole number is passed through Carotte.getCarTrouAsString, the same formatting
            // used for the counted holes.
            ecrireBalise("hole_name", Carotte.getCarTrouAsString(carotte.getCarTrou()), "\n                    ");

            // coordonnées géographiques
            if (carotte.getGeoloc() != null &&
                    carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {

                ecrireBalise("latitude", String.format("%.6f", carotte.getGeoloc().getLatitude()).replace(',', '.'), "\n                    ");
                ecrireBalise("longitude", String.format("%.6f", carotte.getGeoloc().getLongitude()).replace(',', '.'), "\n                    ");

                if (carotte.getGeoloc().getAltitude() > -1000)
                    ecrireBalise("altitude", String.format("%.1f", carotte.getGeoloc().getAltitude()).replace(',', '.'), "\n                    ");
                else
                    ecrireBalise("altitude", "NULL", "\n                    ");

                ecrireBalise("precision_gps", String.format("%.1f", carotte.getGeoloc().getPrecision()).replace(',', '.'), "\n                    ");
            }
            else {
                ecrireBalise("latitude", "NULL", "\n                    ");
                ecrireBalise("longitude", "NULL", "\n                    ");
                ecrireBalise("altitude", "NULL", "\n                    ");
                ecrireBalise("precision_gps", "NULL", "\n                    ");
            }

            // Passing null marks the run as a single run: run_name is "1" and the multi-run length
            // and shift fields are left out.
            ecrireCarotteSample(carotte, null);

        handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
        handler.endElement(nsu, "hole", "hole");
    }

    /**
     * Export run SR AR
     * @param carotte
     * @throws SAXException
     */
    private void ecrireCarotteSample(Carotte carotte, String multirun) throws SAXException {

        // run
        handler.ignorableWhitespace("\n                    ".toCharArray(), 0, "\n                    ".length());
        // Writes one run element. Fields that depend on whether the run belongs to a long core,
        // and on its type, are chosen by the multirun argument and getCarType.
        handler.startElement(nsu, "run", "run", attsVide);

            // The tool configuration is nested first inside each run.
            ecrireToolConfig(carotte);

            // Only whether multirun is null matters in this method. Its string value is never
            // read.
            String notAbortedValue = "0";
            // is_private is written as the fixed value "0" for every run, whatever the core's own
            // private flag.
            ecrireBalise("is_private", "0", "\n                        ");
            ecrireBalise("material", carotte.getCarMatiere().getNomEn(), "\n                        ");
            ecrireBalise("repository", carotte.getLieuStockage(), "\n                        ");

            if (multirun != null) {
                // commun
                if (carotte.getCarType() == DataType.RUN)
                    ecrireBalise("run_name", String.format("-%02d", carotte.getCarRun()), "\n                        ");
                else {
                    // A pilot run in a long core is named by getCarRunNamePilote with a "-"
                    // separator and also gets its top-sediment-to-wire length. A RUN entry is
                    // named "-" plus its run number on two digits, so run 3 becomes "-03".
                    ecrireBalise("run_name", carotte.getCarRunNamePilote("-"), "\n                        ");

                    // The top-sediment-to-wire length is written with one decimal when above
                    // VAL_NUL. Otherwise the element is written empty.
                    if (carotte.getCarLTopSedi2Thread() > RootParams.VAL_NUL)
                        ecrireBalise("l_top_sedi_to_wire", String.format("%.1f", carotte.getCarLTopSedi2Thread()).replace(',', '.'), "\n                        ");
                    else
                        ecrireBalise("l_top_sedi_to_wire", "", "\n                        ");
                }
            }
            else
                ecrireBalise("run_name", "1", "\n                        ");

            // is_aborted is "1" or "0". In the next field, l_sedi is left empty for CAR-type cores
            // even when a sediment length is set.
            ecrireBalise("is_aborted", carotte.isAborted() ? "1" : notAbortedValue, "\n                        ");


            // Sedi & final
            if (carotte.getCarLSedi() > RootParams.VAL_NUL &&
                    carotte.getCarType() != DataType.CAR)
                ecrireBalise("l_sedi", String.format("%.1f", carotte.getCarLSedi()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("l_sedi", "", "\n                        ");

            // Each length and depth below follows the same rule: values strictly above
            // RootParams.VAL_NUL are written with one decimal and a dot, for example 87.25 as
            // "87.3". Any other value gives an empty element, so every tag is always present.
            if (carotte.getCarLCap2Cap() > RootParams.VAL_NUL)
                ecrireBalise("l_final", String.format("%.1f", carotte.getCarLCap2Cap()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("l_final", "", "\n                        ");

            if (carotte.getCarZTopSedi() > RootParams.VAL_NUL)
                ecrireBalise("z_top_sedi", String.format("%.1f", carotte.getCarZTopSedi()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("z_top_sedi", "", "\n                        ");

            if (carotte.getCarZBottomSedi() > RootParams.VAL_NUL)
                ecrireBalise("z_bottom_sedi", String.format("%.1f", carotte.getCarZBottomSedi()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("z_bottom_sedi", "", "\n                        ");

            if (carotte.getCarLWater() > RootParams.VAL_NUL)
                ecrireBalise("l_water", String.format("%.1f", carotte.getCarLWater()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("l_water", "", "\n                        ");

            if (carotte.getCarLLostBottom() > RootParams.VAL_NUL)
                ecrireBalise("l_lost_bottom", String.format("%.1f", carotte.getCarLLostBottom()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("l_lost_bottom", "", "\n                        ");

        // Shift, liner, run bottom, piston and run length fields are written only for RUN entries
        // of a long core. Pilot runs and single runs leave these elements out entirely.
        if (multirun != null && carotte.getCarType() == DataType.RUN) {
            if (carotte.getCarSuggestedShift() > RootParams.VAL_NUL)
                ecrireBalise("suggested_shift", String.format("%.1f", carotte.getCarSuggestedShift()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("suggested_shift", "", "\n                        ");

            if (carotte.getCarShift() > RootParams.VAL_NUL)
                ecrireBalise("shift", String.format("%.1f", carotte.getCarShift()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("shift", "", "\n                        ");

            if (carotte.getCarZBottomLiner() > RootParams.VAL_NUL)
                ecrireBalise("z_bottom_liner", String.format("%.1f", carotte.getCarZBottomLiner()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("z_bottom_liner", "", "\n                        ");

            if (carotte.getCarZBottomRun() > RootParams.VAL_NUL)
                ecrireBalise("z_bottom_run", String.format("%.1f", carotte.getCarZBottomRun()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("z_bottom_run", "", "\n                        ");

            if (carotte.getCarZPiston() > RootParams.VAL_NUL)
                ecrireBalise("z_piston", String.format("%.1f", carotte.getCarZPiston()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("z_piston", "", "\n                        ");

            if (carotte.getCarLRun() > RootParams.VAL_NUL)
                ecrireBalise("l_run", String.format("%.1f", carotte.getCarLRun()).replace(',', '.'), "\n                        ");
            else
                ecrireBalise("l_run", "", "\n                        ");
        }

            // The comment and the run's attachments close the run. The attachments include audio
            // and video as well as photos.
            ecrireBalise("comment", carotte.getRemarquesSurCarottage(), "\n                        ");

            // Each attachment path listed here is also appended to exportFiles as a side effect.
            ecrireMultimedia(carotte, "\n                        ", "\n                            ");

        handler.ignorableWhitespace("\n                    ".toCharArray(), 0, "\n                    ".length());
        handler.endElement(nsu, "run", "run");

    }

    /**
      *
      * @param nomFichier : String
      * @return String, nom du fichier réduit du chemin d'accès
      */
     public static String getName(String nomFichier) {
         // String.split takes a regular expression. On Android the separator is "/", which has no
         // special meaning in one. Example: "/sdcard/dir/photo.jpg" gives "photo.jpg".
         String champs[] = nomFichier.split(File.separator);
         // split drops trailing empty strings, so "/" yields an empty array and the error text is
         // returned. An empty input yields one empty field, so the empty string is returned.
         if(champs.length >= 1)
            return champs[champs.length - 1];
        else
            return "** error **";
    }

        /**
         * Export les section samples
         * @param parent
         * @param lsections
         * @throws SAXException
         */
        private void ecrireSectionSample(Carotte parent, List<Carotte> lsections) throws SAXException {

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            // One Core Section sample holds a section element for every entry of the list, all
            // linked to the parent by its name.
            handler.startElement(nsu, "sample", "sample", attsVide);

                ecrireBalise("sample_type", "Core Section", "\n                ");
                if (mission.getProjet() != null)
                    ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
                else
                    ecrireBalise("project_name", "", "\n                ");
                // parent_name ties these samples back to the operation through the parent core's
                // name.
                ecrireBalise("parent_name", parent.getNomCarotte(), "\n                ");

                // An empty list still produces the sample element, with no section inside.
                for(int i = 0; i < lsections.size(); i++) {

                    Carotte section = lsections.get(i);

                    handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
                    handler.startElement(nsu, "section", "section", attsVide);
                    ecrireBalise("is_private", "0", "\n                    ");
                    ecrireBalise("section_name", section.getCarSection(), "\n                    ");
                    // The section length is taken from the section's sediment length with no
                    // VAL_NUL check. Unlike the run fields, a missing value is written as a
                    // number, not as an empty element.
                    ecrireBalise("section_length", String.format("%.1f", section.getCarLSedi()).replace(',', '.'), "\n                    ");
                    handler.ignorableWhitespace("\n                ".toCharArray(), 0, "\n                ".length());
                    handler.endElement(nsu, "section", "section");
                }

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.endElement(nsu, "sample", "sample");

        }

        /**
         * Export les samples des CC
         * @param parent
         * @throws SAXException
         */
        private void ecrireCoreCatcherSample(Carotte parent) throws SAXException {

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            // A core catcher is exported as a Core Piece sample holding a single piece, the
            // parent's recovered core catcher.
            handler.startElement(nsu, "sample", "sample", attsVide);

                ecrireBalise("sample_type", "Core Piece", "\n                ");
            if (mission.getProjet() != null)
                ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
            else
                ecrireBalise("project_name", "", "\n                ");
            ecrireBalise("parent_name", parent.getNomCarotte(), "\n                ");

            // The piece name is built from the parent core's name followed by the core catcher's
            // own name, in ecrireCCCP.
            ecrireCCCP(parent, parent.getRecupCoreCatcher(), "\n                    ");

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.endElement(nsu, "sample", "sample");
        }

        /**
         * Export les samples des core pieces
         * @param parent
         * @param corepiece
         * @throws SAXException
         */
        private void ecrireCorePieceSample(Carotte parent, CorePiece corepiece) throws SAXException {

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            // Each core piece gets its own Core Piece sample, so a core with three pieces produces
            // three samples.
            handler.startElement(nsu, "sample", "sample", attsVide);

                ecrireBalise("sample_type", "Core Piece", "\n                ");
                if (mission.getProjet() != null)
                    ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
                else
                    ecrireBalise("project_name", "", "\n                ");
                ecrireBalise("parent_name", parent.getNomCarotte(), "\n                ");

                // Only the opening and closing piece tags use the indent passed in. The piece's
                // fields always use a fixed deeper indent.
                ecrireCCCP(parent, corepiece, "\n                ");

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.endElement(nsu, "sample", "sample");
        }

        /**
         * Export les corepieces / core catcher pieces
         * @param parent
         * @param corepiece
         * @param indent
         * @throws SAXException
         */
        private void ecrireCCCP(Carotte parent, CorePiece corepiece, String indent) throws SAXException {

            handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
            // Writes one piece element. A null piece would fail at the first field.
            handler.startElement(nsu, "piece", "piece", attsVide);

                ecrireBalise("is_private", corepiece.getIsPrivate(), "\n                    ");
                // The parent's name is put in front of the piece name. For example, "X12" and
                // "CP1" give "X12CP1".
                ecrireBalise("piece_name", parent.getNomCarotte() + corepiece.getName(), "\n                    ");
                // The piece's top and bottom depths are always written with one decimal, with no
                // VAL_NUL check.
                ecrireBalise("z_top_sedi", String.format("%.1f", corepiece.getzTopPrelev()).replace(',', '.'), "\n                    ");
                ecrireBalise("z_bottom_sedi", String.format("%.1f", corepiece.getzBottomPrelev()).replace(',', '.'), "\n                    ");
                ecrireBalise("comment", corepiece.getRemarque(), "\n                    ");

            handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
            handler.endElement(nsu, "piece", "piece");
        }

        /**
         * Export les caractéristiques de la toolingconfig
         * @param carotte
         * @throws SAXException
         */
        void ecrireToolConfig(Carotte carotte) throws SAXException {

            handler.ignorableWhitespace("\n                        ".toCharArray(), 0, "\n                        ".length());
            // Every run has a tool_config element. When the run has no coring tool, the same five
            // fields are written with placeholder values.
            handler.startElement(nsu, "tool_config", "tool_config", attsVide);

            // When a coring tool is present, its id, config name, parent tool name, core catcher
            // and diameter are written.
            if (carotte.getCarottier() != null) {
                // Ids of zero or below are written as "0". A positive id is written in decimal
                // with %d.
                if (carotte.getCarottier().getBddId() > 0)
                    ecrireBalise("config_id", String.format("%d", carotte.getCarottier().getBddId()), "\n                            ");
                else
                    ecrireBalise("config_id", "0", "\n                            ");

                ecrireBalise("config_name", carotte.getCarottier().getNomConfig(), "\n                            ");
                ecrireBalise("type_carottier", carotte.getCarottier().getNomCarottierPere(), "\n                            ");
                ecrireBalise("core_catcher", carotte.getCarottier().getCC(), "\n                            ");
                // Float.toString does not depend on the locale, so no comma replacement is needed.
                // For example, 63.5f is written as "63.5".
                ecrireBalise("diameter", Float.toString(carotte.getCarottier().getDiametre()), "\n                            ");
            }
            else {
                // Without a coring tool, config_id is the literal NULL while the other fields are
                // empty strings.
                ecrireBalise("config_id", "NULL", "\n                            ");
                ecrireBalise("config_name", "", "\n                            ");
                ecrireBalise("type_carottier", "", "\n                            ");
                ecrireBalise("core_catcher", "", "\n                            ");
                ecrireBalise("diameter", "", "\n                            ");
            }


            handler.ignorableWhitespace("\n                        ".toCharArray(), 0, "\n                        ".length());
            handler.endElement(nsu, "tool_config", "tool_config");
        }

        /**
         * Exporte un échantillon
         * @param echantillon
         * @throws SAXException
         */
        private void ecrireOperationEchantillon(Echantillon echantillon) throws SAXException {

            // <operation>
            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            // An individual sample's operation has the same site and position fields as a single
            // core, but no bathymetry and no hole or run level.
            handler.startElement(nsu, "operation", "operation", attsVide);

            ecrireBalise("operation_name", echantillon.getNomEchantillon(), "\n            ");
            ecrireBalise("optional_name", echantillon.getNomEchantillonOptionnel(), "\n            ");
            ecrireBalise("is_private", echantillon.getPrivate(), "\n            ");
            ecrireBalise("location_type", Long.toString(echantillon.getTypeEnvironnement().getSousZoneId()), "\n            ");
            ecrireBalise("location_type_nom", echantillon.getTypeEnvironnement().getZoneEn(), "\n            ");
            ecrireBalise("location_sous_type_nom", echantillon.getTypeEnvironnement().getSousZoneEn(), "\n            ");
            ecrireBalise("lieu", echantillon.getSiteGeo(), "\n            ");
            ecrireBalise("prefixe", echantillon.getCodeSite(), "\n            ");
            ecrireBalise("date", echantillon.getDatePrelevement().toString(RootParams.getFormatDateExportXML()), "\n            ");

            // coordonnées géographiques
            if (echantillon.getGeoloc() != null && echantillon.getGeoloc().getContourType() != GeolocModele.UNDEF) {

                // Position fields follow the same rules as for cores: six decimals for
                // coordinates, altitude only above -1000, and NULL text when the position is
                // missing or UNDEF.
                ecrireBalise("latitude", String.format("%.6f", echantillon.getGeoloc().getLatitude()).replace(',', '.'), "\n            ");
                ecrireBalise("longitude", String.format("%.6f", echantillon.getGeoloc().getLongitude()).replace(',', '.'), "\n            ");

                if (echantillon.getGeoloc().getAltitude() > -1000)
                    ecrireBalise("altitude", String.format("%.1f", echantillon.getGeoloc().getAltitude()).replace(',', '.'), "\n            ");
                else
                    ecrireBalise("altitude", "NULL", "\n            ");

                ecrireBalise("precision_gps", String.format("%.1f", echantillon.getGeoloc().getPrecision()).replace(',', '.'), "\n            ");
            }
            else {
                ecrireBalise("latitude", "NULL", "\n            ");
                ecrireBalise("longitude", "NULL", "\n            ");
                ecrireBalise("altitude", "NULL", "\n            ");
                ecrireBalise("precision_gps", "NULL", "\n            ");
            }

            // The Individual Sample element is nested directly in the operation.
            ecrireSampleEchantillon(echantillon);

            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            handler.endElement(nsu, "operation", "operation");
        }

        /**
         * Ecriture de la balise des échantillons
         * @param echantillon
         * @throws SAXException
         */
        private void ecrireSampleEchantillon(Echantillon echantillon) throws SAXException {

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            // Writes the sample's material, repository and comment, then its attachments, inside
            // an Individual Sample element.
            handler.startElement(nsu, "sample", "sample", attsVide);

                ecrireBalise("sample_type", "Individual Sample", "\n                ");
                if (mission.getProjet() != null)
                    ecrireBalise("project_name", mission.getProjet().getNomProjet(), "\n                ");
                else
                    ecrireBalise("project_name", "", "\n                ");
                ecrireBalise("material", echantillon.getMatiere().getNomEn(), "\n                ");
                ecrireBalise("repository", echantillon.getLieuStockage(), "\n                ");
                ecrireBalise("comment", echantillon.getRemarquesSurEchantillon(), "\n                ");
                // sub-object_type is the fixed value Specimen for every individual sample.
                ecrireBalise("sub-object_type", "Specimen", "\n                ");

                // The attachment block uses a fixed indent one level below the sample's fields.
                ecrireMultimedia(echantillon);
            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.endElement(nsu, "sample", "sample");
        }

        /**
         * Exporte l'ancrage
         * @throws SAXException
         */
        private void ecrireAnchoring(String indent1, String indent2) throws SAXException {

            // One anchoring element is written per entry, with no wrapper element. An empty list
            // writes nothing.
            for(int z = 0; z < mission.getlAncrage().size(); z++) {

                handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
                handler.startElement(nsu, "anchoring", "anchoring", attsVide);

                ecrireBalise("date_ancrage", mission.getlAncrage().get(z).getDateAcq().toString(RootParams.getFormatDateExportXML()), indent2);
                // The distance is written with Double.toString, so it keeps a dot and full
                // precision, for example "12.5".
                ecrireBalise("distance_ancrage", Double.toString(mission.getlAncrage().get(z).getdAnchrage()), indent2);

                // The four anchoring points P1 to P4 are written in a fixed order through
                // ecrireAncre, each with the element name option.
                ecrireAncre("option", "P1", mission.getlAncrage().get(z).getP1(), indent2);
                ecrireAncre("option", "P2", mission.getlAncrage().get(z).getP2(), indent2);
                ecrireAncre("option", "P3", mission.getlAncrage().get(z).getP3(), indent2);
                ecrireAncre("option", "P4", mission.getlAncrage().get(z).getP4(), indent2);

                handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
                handler.endElement(nsu, "anchoring", "anchoring");
            }
        }

        /**
         * Exporte les caractéristiques des monitoring
         * @throws SAXException
         */
        private void ecrireMonitoring(String indent1, String indent2, String indent3) throws SAXException {

            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            // The monitoring wrapper is always written, even when no item is checked, in which
            // case it is empty.
            handler.startElement(nsu, "monitoring", "monitoring", attsVide);

            // Index i links three things: the checked flag, Monitoring.values()[i] for the type,
            // and the comment at the same index. The flag array and the comment array must follow
            // the enum's order.
            for(int i = 0; i < mission.getMonitoring().length; i++) {

                // l'élément est coché
                if (mission.getMonitoring()[i]) {

                    handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
                    handler.startElement(nsu, "option", "option", attsVide);

                    // The type is written as the enum constant's toString, so renaming or
                    // reordering constants changes the output.
                    ecrireBalise("type", Monitoring.values()[i].toString(), indent3);
                    ecrireBalise("remarque", mission.getMonitoringComment()[i], indent3);

                    handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
                    handler.endElement(nsu, "option", "option");

                }
            }
            // Closing uses indent1, the same indent as the opening tag.
            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            handler.endElement(nsu, "monitoring", "monitoring");
        }

        /**
         * Ecriture du bloc multimédia pour une mission
         * @param mission
         * @throws SAXException
         */
        private void ecrireMultimedia(Mission mission, String indent1, String indent2) throws SAXException {
            // A mission only contributes photos. Audio and video are passed as null and so
            // skipped.
            ecrireMultimedia(mission.getPhotos(), null, null, indent1, indent2);
        }

        /**
         * Ecriture du bloc multimédia pour une carotte
         * @param carotte
         * @throws SAXException
         */
        private void ecrireMultimedia(Carotte carotte, String indent1, String indent2) throws SAXException {

            // Cores contribute videos, audios and photos, with the indents given by the caller.
            ecrireMultimedia(carotte.getPhotos(), carotte.getAudios(), carotte.getVideos(), indent1, indent2);
        }

        /**
         * Ecriture du bloc multimédia pour une échantillon
         * @param sample
         * @throws SAXException
         */
        private void ecrireMultimedia(Echantillon sample) throws SAXException {

            // Individual samples use fixed indents that match the depth of their sample fields.
            ecrireMultimedia(sample.getPhotos(), sample.getAudios(), sample.getVideos(), "\n                ", "\n                    ");
        }

        /**
         * Ecriture du bloc multimédia pour une mission, une carotte ou un échantillon
         * @param photos
         * @param audios
         * @param videos
         * @throws SAXException
         */
        private void ecrireMultimedia(DescriptionFichier[] photos, DescriptionFichier[] audios, DescriptionFichier[] videos, String indent1, String indent2) throws SAXException {

            handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
            // The attach_files element is always written, even with no files, so every mission,
            // run and sample has one.
            handler.startElement(nsu, "attach_files", "attach_files", attsVide);

            // Files are written by kind in a fixed order: videos, then audios, then photos. A null
            // array for a kind is skipped.
            if (videos != null) {
                for(DescriptionFichier f : videos) {
                    // The full path goes into the export list while the XML gets only its base
                    // name through getName. The receiver must pair the two by file name.
                    exportFiles.add(f.getNomFichierOrg());
                    ecrireBalise("video_file", getName(f.getNomFichierOrg()), indent2);
                }
            }

            if (audios != null) {
                for(DescriptionFichier f : audios) {
                    exportFiles.add(f.getNomFichierOrg());
                    ecrireBalise("audio_file", getName(f.getNomFichierOrg()), indent2);
                }
            }

            // Photos come last, both in the XML and in exportFiles. The list order therefore
            // follows the order in which elements are written across the whole document.
            if (photos != null) {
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
