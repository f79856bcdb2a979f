/*
 * Loads, saves and deletes a mission's core samples ("carottes") as one XML file per sample, kept
 * in the mission's sampling directory. getAll parses every matching file with XmlCarotte2Web and
 * returns them sorted. sauve moves any existing file for the same database id into the temp
 * directory, writes the new XML through add, then either deletes or restores the moved copy. add
 * drives an identity Transformer whose SAX input is CarotteWEB2XML, which emits each field of the
 * sample as XML elements. suppCarotte deletes a sample's file, and optionally its sections' files
 * first.
 */
package org.talrilio.rmmobile.geredata;

import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CorePiece;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.FonctionsFichiers;
import org.talrilio.rmmobile.utils.QuickSort;
import org.talrilio.rmmobile.utils.datafiltres.CarotteBddIdFilter;
import org.talrilio.rmmobile.utils.datafiltres.InitialCoreNumFilter;
import org.talrilio.rmmobile.utils.datafiltres.MemeMissionFilter;
import org.talrilio.rmmobile.xmlparsers.XmlCarotte2Web;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Gestion des carottes : conversion données + entrées/sorties ficihcers
 */
public class GereCarotte {
    /**
     * Constante TAG
     */
    private static final String TAG = "GereCarotte";

    /**
     * Renvoie le tableau trié des carottes lues dans les fichiers de la mission
     *
     * @param mission mission dont on lit les carottes
     *
     * @return les carottes triées, ou null si aucun fichier n'est trouvé
     */
    public static Carotte[] getAll(Mission mission) {
        // Successfully parsed samples are collected here; files that fail to parse are skipped, so
        // the result can hold fewer entries than files.
        List<Carotte> lres = new ArrayList<Carotte>();

        try {
            // If the root path comes back null, new File throws NullPointerException, which is
            // caught below and turns into a null result.
            File f = new File(RootParams.getUNITROOTPrelevement(mission.getBddId()));
            // The filter keeps only sample files for this mission's database id that carry the
            // sample-file prefix.
            FilenameFilter filter = new MemeMissionFilter(mission.getBddId(),RootParams.getCarotteFilePrefix());
            File[] listeF = f.listFiles(filter);

            // listFiles returns null when the path is not a readable directory; both that case and
            // an empty directory give null rather than an empty array.
            if(listeF==null || listeF.length <= 0)
                return null;

            XmlCarotte2Web handler;
            for (int i = 0; i < listeF.length; i++) {
                File fileXML = listeF[i];

                // gestion du parser
                handler = new XmlCarotte2Web();
                // A new factory and parser are built for each file, and each file gets its own
                // handler, so no parse state carries over from one file to the next.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                try {
                    SAXParser saxParser = factory.newSAXParser();
                    // Any Throwable from parsing is caught just below, so one bad file cannot stop
                    // the loop.
                    saxParser.parse(fileXML, handler);

                    // pas de gestion les sections existantes qui
                    // sont à ajouter dans le futur
                    lres.add(handler.getCarotteWeb());

                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.i(TAG, "erreur parsing " + fileXML.getAbsolutePath());
                } //fin du parsing
            }
        } catch (NullPointerException e1) {
            // This catch handles only NullPointerException; other runtime exceptions from the
            // listing step propagate to the caller.
            Log.i(TAG,RootParams.getUNITROOTPrelevement(mission.getBddId())+" est null");
            return null;
        }
        //tableau du bon type
        Carotte[] tres = new Carotte[lres.size()];
        // The array is sized exactly to the list, so toArray fills it in place.
        tres = lres.toArray(tres);
        //tri sur numcarotte puis numsection
        QuickSort<Carotte> qs = new QuickSort<Carotte>();
        //noinspection unchecked
        qs.sort(tres, new Comparator<Carotte>() {
            @Override
            public int compare(Carotte o1, Carotte o2) {
                //1. carotte avant section
                if (o1.getCarType().equals(DataType.SEC) && !o2.getCarType().equals(DataType.SEC))
                    return 1;
                if (!o1.getCarType().equals(DataType.SEC) && o2.getCarType().equals(DataType.SEC))
                    return -1;
                if (o1.getCarType().equals(DataType.SEC) && o2.getCarType().equals(DataType.SEC)) {
                    //deux sections : ordre par longueur du nom puis alphabétique (1, 1.1, 1.2)
                    String so1 = o1.getCarSection();
                    String so2 = o2.getCarSection();
                    // Section names are ordered by length, then by text. For example, "1.2" comes
                    // before "1.10" because it is shorter, while "1.1" and "1.2" have the same
                    // length and compare as text.
                    if (so1.length() == so2.length())
                        return so1.compareTo(so2);
                    if (so1.length() < so2.length())
                        return -1;
                    else
                        return 1;
                }
                /**
                 * Fonctionne uniquement lorsque les carottes sont prélevées
                 * sur un seul sur le même site.
                 */
                if (o1.getCarType().equals(DataType.CAR) && !o2.getCarType().equals(DataType.CAR))
                    return 1;
                // Together with the check above, plain cores sort after the other non-section
                // types. Past this point both entries are either cores or both are neither core
                // nor section.
                if (!o1.getCarType().equals(DataType.CAR) && o2.getCarType().equals(DataType.CAR))
                    return -1;
                //même site ?
                int comp = o1.getSiteGeo().compareTo(o2.getSiteGeo());
                if (comp != 0)
                    return comp;
                comp = o1.getCodeSite().compareTo(o2.getCodeSite());
                if (comp != 0)
                    return comp;
                //deux carottes seules
                if (o1.getCarType().equals(DataType.CAR) && o2.getCarType().equals(DataType.CAR)) {
                    // Two cores on the same site are ordered by core number. For example, cores 3
                    // and 7 give 3 - 7 = -4, so core 3 comes first.
                    return o1.getNumCore() - o2.getNumCore();
                }
                //deux sections
                if (o1.getCarType().equals(DataType.SEC) && o2.getCarType().equals(DataType.SEC)) {
                    return o1.getNumCore() - o2.getNumCore();
                }

                //sinon, run/pilote, on classe par numéro
                int comp1 = o1.getNumCore() - o2.getNumCore();
                if (comp1 != 0)
                    return comp1;
                int comp2 = o1.getCarTrou() - o2.getCarTrou();
                if (comp2 != 0)
                    return comp2;
                if (o1.getCarType() == DataType.RUN && o2.getCarType() == DataType.RUN)
                    return o1.getCarRun() - o2.getCarRun();
                // Two pilots are ordered by run and then by pilot number. For example, run 2 pilot
                // 1 against run 2 pilot 3 gives -2, so pilot 1 comes first.
                if (o1.getCarType() == DataType.PIL && o2.getCarType() == DataType.PIL) {
                    int comp3 = o1.getCarRun() - o2.getCarRun();
                    if (comp3 != 0)
                        return comp3;
                    return o1.getCarPil() - o2.getCarPil();
                }
                // A pilot and a run are ordered by run number only, so a pilot and a run with the
                // same core, hole and run compare as equal.
                if ((o1.getCarType() == DataType.PIL && o2.getCarType() == DataType.RUN) ||
                        (o1.getCarType() == DataType.RUN && o2.getCarType() == DataType.PIL)) {
                    return o1.getCarRun() - o2.getCarRun();
                }

                // Any other pair of types falls through to 1, which places o1 after o2.
                return 1;
            }
        });
        return tres;
    }

    /**
     * vérifie l'existence du fichier de la carotte. S'il existe, il est mis
     * de côté le temps de la sauvegarde et restauré en cas d'erreur.
     * @param cnew carotte à sauvegarder
     * @return la carotte sauvegardée ou une carotte erreur (bddId <= 0)
     */
    public static Carotte sauve(Carotte cnew) {
        // A null input returns an error sample with id -1 instead of throwing.
        if(cnew == null)
            return new Carotte(-1, "Data nulle");

        //rep contenant le fichier
        File fdir = new File(RootParams.getUNITROOTPrelevement(cnew.getMission().getBddId()));

        //ids carotte
        FilenameFilter pfilter = new CarotteBddIdFilter(cnew.getBddId());

        // The existing file is found by database id, not by file name, so it is still found if the
        // computed name has changed.
        File[] listeF=fdir.listFiles(pfilter);

        // With no existing file there is nothing to restore, so the sample is written directly.
        if(listeF == null || listeF.length == 0){
            //la carotte n'existe pas déjà.
            Log.i(TAG,"sauve  nouvelle carotte "+cnew.getNomCarotte());
            //pas de sauvegarde à faire avant écrasement
            return add(cnew);
        }else{
            //la carotte existe déjà
            //mise de côté de l'ancienne version
            File ftemp = new File(RootParams.getUNITROOTTEMP()+listeF[0].getName());
            // Only the first matching file is moved aside. Because add writes to the path from
            // calcCarotteFilename, a file stored under an older name is still removed once the
            // save succeeds.
            FonctionsFichiers.deplacer(listeF[0], ftemp, true);

            // add returns the same sample on success, so the check below reads the caller's own
            // id. A sample whose id is already 0 or below is treated as a failed save, and the old
            // file is restored.
            Carotte cres = add(cnew);
            // Error samples from add carry ids of -10, -11, -12 or -15, which all fall under this
            // test.
            if(cres.getBddId() <= 0){
                //erreur -> écrit dans sa version d'origine
                FonctionsFichiers.deplacer(ftemp,listeF[0],true);
                Log.w(TAG,"########### pb sauve existante "+cnew.getNomCarotte());
            }else{
                //suppression de la sauvegarde du fichier s'il existait
                FonctionsFichiers.supprimer(ftemp);
                // The old copy was deleted just above, so from here on only the newly written file
                // remains.
                Log.i(TAG,"sauve carotte existante "+cnew.getNomCarotte());
            }
            return cres;
        }
    }

    /**
     * vérifie l'existence du numéro de carotte
     * @param initialCoreNum numéro de carotte recherché
     * @param codesite code du site
     * @return true si un fichier correspond
     */
    public static boolean existeNumTrouRunCarotte(int initialCoreNum, String codesite) {
        // The directory comes from the global current mission in MainActivity, not from a
        // parameter, so that mission must be set before this is called.
        File f = new File(RootParams.getUNITROOTPrelevement(MainActivity.missionCour.getBddId()));
        FilenameFilter pfilter = new InitialCoreNumFilter(initialCoreNum,codesite);

        // Matching is done on file names alone, using the initial core number and the site code;
        // no file is opened.
        File[] listeF=f.listFiles(pfilter);

        // A missing directory and no matching file both count as "does not exist".
        if(listeF == null || listeF.length == 0){
            //carotte inexistante
            Log.i(TAG,"existeNomCarotte : NON, num = "+initialCoreNum);
            return false;
        }
        Log.i(TAG,"existeNomCarotte : OUI, num ="+initialCoreNum);
        return true;
    }
    public static void suppCarotte(Carotte csupp, boolean suppsections) {
        // Section files are deleted before the parent's own file, and only when the caller asks
        // for it and the sample reports having sections.
        if(csupp.hasSections() && suppsections){
            //supprimer les sections
            for(int i = 0; i < csupp.getlSections().size(); i++){
                suppCarotteFile(csupp.getlSections().get(i));
            }
        }
        // The parent sample's file is always deleted, even when its sections are kept.
        suppCarotteFile(csupp);
    }

    /**
     * Supprime le fichier de la carotte
     * @param csupp carotte dont le fichier est supprimé
     */
    private static void suppCarotteFile(Carotte csupp) {
        // The file is looked up by database id in the directory of the sample's own mission, the
        // same lookup sauve uses.
        File f = new File(RootParams.getUNITROOTPrelevement(csupp.getMission().getBddId()));
        FilenameFilter pfilter = new CarotteBddIdFilter(csupp.getBddId());

        File[] listeF=f.listFiles(pfilter);
        // Deleting a sample that was never saved is not an error; it is only logged.
        if(listeF == null || listeF.length == 0){
            //la carotte n'existe pas déjà.
            Log.i(TAG,"bizarre : supp carotte non encore enregistrée "+csupp.getNomCarotte());
        }else{
            //existe
            File ftemp = new File(RootParams.getUNITROOTTEMP()+listeF[0].getName());
            // Only the first file matching the id is deleted, and a failed delete is logged
            // without being reported to the caller.
            boolean supp = FonctionsFichiers.supprimer(listeF[0]);
            if(supp)
                Log.i(TAG,"suppCarotteFile : suppression carotte existante "+csupp.getNomCarotte());
            else
                Log.i(TAG,"suppCarotteFile : ERREUR suppression carotte existante "+csupp.getNomCarotte());
        }
    }

/* ################# BLOC ECRITURE / SERIALISATION ##################### */

    /**
     * Lance la conversion de la carotte web en XML
     *
     * @param carotte : à convertir en XML et enregistrer
     *
     * @return la carotte ou une carotte ERREURE (bddId <= 0)
     */
    protected static Carotte add(Carotte carotte) {
        // Held outside the try so that the finally block can close it on every path.
        FileReader ftemp = null;

        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // A Transformer created without a stylesheet copies its input events unchanged, so the
            // output is exactly what CarotteWEB2XML emits.
            Transformer transformer = tFactory.newTransformer();
            // The output file is written as UTF-8.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            // The output path is derived from the sample itself, so it follows any change to the
            // fields used to build the name.
            String fout = RootParams.calcCarotteFilename(carotte);

            // The content of this temp file is never read by CarotteWEB2XML.parse; it only
            // supplies the InputSource that SAXSource needs. If the file is missing, the
            // constructor throws, which leads to error code -12.
            ftemp = new FileReader(RootParams.getTempFile());

            InputSource inputSource = new InputSource(ftemp);
            // The custom reader receives the sample at construction and writes its events to the
            // handler during the transform.
            DataWeb2XML saxReader = new CarotteWEB2XML(carotte);
            SAXSource source = new SAXSource(saxReader, inputSource);

            StreamResult result = new StreamResult(fout);

            // The transform runs parse on the custom reader and streams the events straight into
            // the output file.
            transformer.transform(source, result);

        } catch (TransformerConfigurationException tce) {
            // TransformerConfigurationException is a subclass of TransformerException, so it has
            // to be caught first to keep its own code, -10.
            Log.i(TAG, "\n** Transformer Factory error in "+TAG);
            Log.i(TAG, "   " + tce.getMessage());

            Throwable x = tce;
            if (tce.getException() != null)
                x = tce.getException();
            x.printStackTrace();

            // Error samples are told apart by their negative id: -10 for configuration, -11 for
            // transformation, -12 for I/O and -15 for anything else.
            return new Carotte(-10, "Erreur sur le fichier XML");

        } catch (TransformerException te) {
            Log.i(TAG, "\n** Transformation error in " + TAG);
            Log.i(TAG, "   " + te.getMessage());

            Throwable x = te;
            if (te.getException() != null)
                x = te.getException();
            x.printStackTrace();

            return new Carotte(-11, "Erreur sur le fichier XML");

        } catch (IOException ioe) {
            ioe.printStackTrace();
            return new Carotte(-12, "Erreur sur le fichier XML");
        } catch (Exception e) {
            e.printStackTrace();
            return new Carotte(-15, "Exception générale dans add DataTalrilio");
        } finally {
            // The reader is closed whether add succeeds or fails. A failure to close is only
            // printed and does not change the returned result.
            if (ftemp != null) {
                try {
                    ftemp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // On success the caller's own object is returned, not a copy.
        return carotte;
    }

/* ######################## BLOC Conversion WEB -> XML ######################## */

    public static class CarotteWEB2XML extends DataWeb2XML {
        /**
         * The sample whose fields are written out as XML; it is set once by the constructor.
         */
        Carotte prelev;

        public CarotteWEB2XML(Carotte prelev) {
            this.prelev = prelev;
        }

        /**
         * Called by the Transformer during add. It emits one prelevementdata root element that
         * holds every field, and the InputSource argument is not read.
         */
        @Override
        public void parse(InputSource inputSource) throws IOException, SAXException {
            try {
                // handler must already be installed before parse is called; without it, nothing is
                // written and the error is reported as a SAXException.
                if (handler == null) throw new SAXException("No content handler");
                //########## debut écriture
                handler.startDocument();
                // The newline is sent as ignorable whitespace so that the serialized file stays
                // line-broken and readable.
                handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

                //édition des paramètres
                handler.startElement(nsu, "prelevementdata", "prelevementdata", attsVide);
                // Called between the start and end of the root element, so every field ends up
                // nested inside prelevementdata.
                ecrireParams();
                handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
                handler.endElement(nsu, "prelevementdata", "prelevementdata");


                //######## fin de l'écriture
                handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
                handler.endDocument();
            } catch (Exception e) {
                // Any failure while writing closes the document and then rethrows a generic
                // SAXException; the original cause is only printed.
                e.printStackTrace();
                handler.endDocument();
                throw new SAXException("Exception dans CarotteWEB2XML (BG)");
            }
        }

        /**
         * Ecrit les paramètres de la carotte : GPS, responsables, etc
         *
         * @throws org.xml.sax.SAXException
         *         en cas de probléme d'écriture
         */
        void ecrireParams() throws SAXException {
            /* #### ID #### */
            ecrireBalise("id", Long.toString(prelev.getBddId()), "\n        ");
            // Every element here is passed a newline followed by eight spaces, and elements inside
            // a container get twelve spaces, matching the whitespace written around the
            // containers. When the mission is null, mission_id is written empty instead of being
            // left out.
            ecrireBalise("nom_carotte", prelev.getNomCarotte(), "\n        ");
            ecrireBalise("nom_carotte_opt", prelev.getNomCarotteOptionnel(), "\n        ");
            ecrireBalise("is_aborted", String.valueOf(prelev.isAborted()), "\n        ");
            ecrireBalise("cut_marine", String.valueOf(prelev.isCutMarine()), "\n        ");
            ecrireBalise("car_type", prelev.getCarType().name(), "\n        ");
            ecrireBalise("sitegeo", prelev.getSiteGeo(), "\n        ");
            ecrireBalise("type_env_zone", prelev.getTypeEnvironnement().getZoneEn(), "\n        ");
            ecrireBalise("type_env_nom", prelev.getTypeEnvironnement().getSousZoneEn(), "\n        ");
            /* #### GPS #### */
            ecrireGeoloc(prelev.getGeoloc(), "\n        ");

            /* #### Opérateurs #### */
            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            // The container element is always written, even when no responsables are set, so the
            // file always has this element.
            handler.startElement(nsu, "responsables_donnee", "responsables_donnee", attsVide);
            if (prelev.getResponsables() != null && prelev.getResponsables().length > 0) {
                for (Personnel pw : prelev.getResponsables()) {
                    ecrirePersonnel(pw, "responsable_donnee", "\n            ");
                }
            }
            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            handler.endElement(nsu, "responsables_donnee", "responsables_donnee");

            /* #### AUTRESPARAMS #### */
            if(prelev.getMission()!=null)
                ecrireBalise("mission_id", Long.toString(prelev.getMission().getBddId()), "\n        ");
            else
                ecrireBalise("mission_id", "", "\n        ");
            ecrireBalise("igsn", prelev.getIGSN(), "\n        ");
            // getDatePrelevement must return a non-null value here, because toString is called on
            // it directly.
            ecrireBalise("date_prelevement", prelev.getDatePrelevement().toString(RootParams.getFormatXMLDate()),
                    "\n        ");
            ecrireBalise("lieu_stockage", prelev.getLieuStockage(), "\n        ");

            /* #### PARAMETRES CAROTTAGE #### */
            ecrireBalise("diametre", Float.toString(prelev.getDiametre()), "\n        ");
            // Float.toString does not depend on the locale, so these values always use a dot as
            // the decimal separator.
            ecrireBalise("bathy", Float.toString(prelev.getCarBathy()), "\n        ");
            ecrireBalise("l_sedi", Float.toString(prelev.getCarLSedi()), "\n        ");
            ecrireBalise("l_total", Float.toString(prelev.getCarLCap2Cap()), "\n        ");
            ecrireBalise("maj_l_sedi", Boolean.toString(prelev.isMajLSedi()), "\n        ");

            // When no corer is set, fixed placeholder values are written so that all three corer
            // elements are still present.
            if (prelev.getCarottier() != null) {
                ecrireBalise("carottier", prelev.getCarottier().getNomConfig(), "\n        ");
                ecrireBalise("carottier_diam", Float.toString(prelev.getCarottier().getDiametre()), "\n        ");
                ecrireBalise("carottier_long", Float.toString(prelev.getCarottier().getlLiner()), "\n        ");
            } else {
                //bidouille pour respecter la syntaxe de la clé
                ecrireBalise("carottier", "CLE_VALEUR", "\n        ");
                ecrireBalise("carottier_diam", "-1", "\n        ");
                ecrireBalise("carottier_long", "-1", "\n        ");
            }

            // getCarMatiere and getCarPlateforme must not be null, because their English names are
            // read directly.
            ecrireBalise("car_matiere", prelev.getCarMatiere().getNomEn(), "\n        ");
            ecrireBalise("car_plateforme", prelev.getCarPlateforme().getNomEn(), "\n        ");
            ecrireBalise("code_site", prelev.getCodeSite(), "\n        ");
            ecrireBalise("num_core", Integer.toString(prelev.getNumCore()), "\n        ");
            ecrireBalise("trou", Integer.toString(prelev.getCarTrou()), "\n        ");
            ecrireBalise("run", Integer.toString(prelev.getCarRun()), "\n        ");
            ecrireBalise("section", prelev.getCarSection(), "\n        ");
            ecrireBalise("z_section", Float.toString(prelev.getCarSectionZCut()), "\n        ");
            ecrireBalise("l_section", Float.toString(prelev.getCarSectionZCut()), "\n        ");
            ecrireBalise("pilote", Integer.toString(prelev.getCarPil()), "\n        ");
            ecrireBalise("shift", Float.toString(prelev.getCarShift()), "\n        ");
            ecrireBalise("suggested_shift", Float.toString(prelev.getCarSuggestedShift()), "\n        ");
            ecrireBalise("uncertain_shift", Boolean.toString(prelev.isCarUncertainShift()), "\n        ");

            ecrireBalise("z_top_sedi", Float.toString(prelev.getCarZTopSedi()), "\n        ");
            ecrireBalise("uncertain_z_top_sedi", Boolean.toString(prelev.isCarUncertainZTopSedi()), "\n        ");
            ecrireBalise("l_lost_bottom", Float.toString(prelev.getCarLLostBottom()), "\n        ");
            ecrireBalise("l_water", Float.toString(prelev.getCarLWater()), "\n        ");
            ecrireBalise("z_bottom_sedi", Float.toString(prelev.getCarZBottomSedi()), "\n        ");
            ecrireBalise("z_bottom_liner", Float.toString(prelev.getCarZBottomLiner()), "\n        ");
            ecrireBalise("z_bottom_run", Float.toString(prelev.getCarZBottomRun()), "\n        ");
            ecrireBalise("z_piston", Float.toString(prelev.getCarZPiston()), "\n        ");
            ecrireBalise("l_run", Float.toString(prelev.getCarLRun()), "\n        ");
            //core catcher
            ecrireBalise("acq_cc_sample", Boolean.toString(prelev.isRecupCoreCatcher()), "\n        ");
            // The core-catcher sub-elements are written only when the flag written just above is
            // true.
            if(prelev.isRecupCoreCatcher()){
                ecrireBalise("acq_cc_nom", prelev.getRecupCoreCatcher().getName(), "\n        ");
                ecrireBalise("acq_cc_private", prelev.getRecupCoreCatcher().getIsPrivate(), "\n        ");
                ecrireBalise("acq_cc_rem", prelev.getRecupCoreCatcher().getRemarque(), "\n        ");
                // String.format follows the device locale, so the comma is replaced by a dot. For
                // example, 12.34 formats as "12,3" under a French locale and is written as "12.3".
                ecrireBalise("acq_cc_z_top", String.format("%.1f",prelev.getRecupCoreCatcher().getzTopPrelev()).replace(',','.'), "\n        ");
                ecrireBalise("acq_cc_z_bottom", String.format("%.1f",prelev.getRecupCoreCatcher().getzBottomPrelev()).replace(',','.'), "\n        ");
            }
            //core pieces
            for(CorePiece cp : prelev.getlCorePieces()){
                // getlCorePieces must not be null. Each piece gets its own core_pieces_decoupe
                // container, and its inner fields use the deeper indentation.
                handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
                handler.startElement(nsu, "core_pieces_decoupe", "core_pieces_decoupe", attsVide);
                ecrireBalise("core_piece_section_id", Long.toString(cp.getSectionId()), "\n            ");
                ecrireBalise("core_piece_decoupe_nom", cp.getName(), "\n            ");
                ecrireBalise("core_piece_decoupe_private", cp.getIsPrivate(), "\n            ");
                ecrireBalise("core_piece_decoupe_rem", cp.getRemarque(), "\n            ");
                ecrireBalise("core_piece_decoupe_z_top", String.format("%.1f",cp.getzTopPrelev()).replace(',','.'), "\n            ");
                ecrireBalise("core_piece_decoupe_z_bottom", String.format("%.1f",cp.getzBottomPrelev()).replace(',','.'), "\n            ");
                // getProvenance must be non-null, because its toString is written as is.
                ecrireBalise("core_piece_provenance", cp.getProvenance().toString(), "\n            ");
                handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
                handler.endElement(nsu, "core_pieces_decoupe", "core_pieces_decoupe");
            }

            ecrireBalise("l_top_sedi_2_thread", Float.toString(prelev.getCarLTopSedi2Thread()), "\n        ");

            /* ##### remarques ##### */
            ecrireBalise("rem_sur_carottage", prelev.getRemarquesSurCarottage(), "\n        ");

            /* #### Descriptions des photos #### */
            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            // The photo, video and audio containers are always written, and they are filled only
            // when the matching list is not null.
            handler.startElement(nsu, "photos_description", "photos_description", attsVide);
            if (prelev.getPhotos() != null) {
                //spécifiques aux photos
                for (DescriptionFichier fd : prelev.getPhotos()) {
                    ecrireFichierDesc(fd, "photo_description", "\n            ");
                }
            }
            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            handler.endElement(nsu, "photos_description", "photos_description");

            /* #### Descriptions des videos #### */
            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            handler.startElement(nsu, "videos_description", "videos_description", attsVide);
            if (prelev.getVideos() != null) {
                //spécifiques aux videos
                for (DescriptionFichier fd : prelev.getVideos()) {
                    ecrireFichierDesc(fd, "video_description", "\n            ");
                }
            }
            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            handler.endElement(nsu, "videos_description", "videos_description");

            /* #### Descriptions des audios #### */
            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            handler.startElement(nsu, "audios_description", "audios_description", attsVide);
            if (prelev.getAudios() != null) {
                //spécifiques aux audios
                for (DescriptionFichier fd : prelev.getAudios()) {
                    ecrireFichierDesc(fd, "audio_description", "\n            ");
                }
            }
            handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
            // This is the last element inside prelevementdata; parse closes the root element after
            // ecrireParams returns.
            handler.endElement(nsu, "audios_description", "audios_description");
        }

    }


}
