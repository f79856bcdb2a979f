/*
 * Reads and writes projects stored as one XML file each in the project directory.
 * getProjetsByFilter lists the matching files and parses each one with XmlProjet2Web through a
 * namespace-aware SAX parser, and getAll sorts that result by start date, newest first. sauve
 * looks for an existing file by database id, moves it to the temp directory, calls add, then
 * restores or deletes the moved file depending on the id that add returns. add runs an identity
 * Transformer whose SAX source is ProjetWEB2XML, writing to the file named by
 * RootParams.calcProjetFilename, and reports failures as a Projet carrying a negative code.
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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Projet;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.utils.FonctionsFichiers;
import org.talrilio.rmmobile.utils.QuickSort;
import org.talrilio.rmmobile.utils.datafiltres.ProjetBddIdFilter;
import org.talrilio.rmmobile.utils.datafiltres.SuffixFilter;
import org.talrilio.rmmobile.xmlparsers.XmlProjet2Web;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GereProjet {

    private static final String TAG = "GereProjet";

    /**
     * Returns null rather than an empty array when the listing is null or matches nothing, or when
     * a NullPointerException is raised, such as new File receiving a null path. A file that fails
     * to parse is logged and skipped, so the array can be shorter than the number of matched
     * files.
     */
    private static Projet[] getProjetsByFilter(FilenameFilter filtre) {
        List<Projet> lres = new ArrayList<Projet>();
        try {

            File f = new File(RootParams.getUNITROOTProjet());

            File[] listeF = f.listFiles(filtre);

            if (listeF == null || listeF.length <= 0) {
                return null;
            } else {
                for (int i = 0; i < listeF.length; i++) {
                    // on extrait chaque Projet ressorti par le filtre
                    File fileXML = listeF[i];
                    // A new handler is built for each file, so each entry in lres comes from a
                    // handler that has seen only that one file.
                    XmlProjet2Web handler = new XmlProjet2Web();
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // Il faut indiquer qu'on veut un parseur compatible XML namespace
                    factory.setNamespaceAware(true);
                    try {
                        //Récupération du parseur
                        SAXParser saxParser = factory.newSAXParser();
                        //Analyse du document XML 
                        saxParser.parse(fileXML, handler);
                        // The handler's result is added as is, so a file that parses without
                        // producing a project adds a null entry.
                        lres.add(handler.getProjetWeb());
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Log.i(TAG, "erreur parsing " + fileXML.getAbsolutePath());
                    }
                }
            }
        } catch (NullPointerException e) {
            Log.i(TAG, RootParams.getUNITROOTProjet() + " est null");
            return null;
        }
        Projet[] tres = new Projet[lres.size()];
        return lres.toArray(tres);
    }

    public static Projet[] getAll() {
        // on recherche tous les fichiers "*.xml" dans le répertoire Projet

        FilenameFilter xmlfilter = new SuffixFilter("xml");
        Projet[] res = getProjetsByFilter(xmlfilter);

        QuickSort<Projet> qs = new QuickSort<Projet>();

        qs.sort(res, new Comparator<Projet>() {

            // Both start dates are formatted as fixed-width digits with the most significant field
            // first, so comparing the strings orders them by time. Negating the comparison puts
            // later starts first, and equal dates give 0.
            public int compare(Projet projet1, Projet projet2) {

                Calendrier cal1 = new Calendrier(projet1.getDateDebut());
                Calendrier cal2 = new Calendrier(projet2.getDateDebut());

                String d1 = cal1.toString("yyyyMMddHHmm");
                String d2 = cal2.toString("yyyyMMddHHmm");

                // on trie ici les projets selon la date de début, en ordre inverse
                return -d1.compareTo(d2);
            }
        });

        return res;
    }

    public static Projet sauve(Projet pnew) {

        // ici, on teste d'abord si le projet à sauver existe dan notremodèle
        File fdir = new File(RootParams.getUNITROOTProjet());
        // An existing project is recognised by its database id, not by its name.
        FilenameFilter pfilter = new ProjetBddIdFilter(pnew.getBddId());
        File[] listeF = fdir.listFiles(pfilter);

        if (listeF == null || listeF.length == 0) {
            // si non, on ajoute le projet comme nouveau
            Log.i(TAG, "sauve nouveau projet " + pnew.getNomProjet());
            return add(pnew);
        } else {
            // si oui, on sauve d'abord le fichier dans le tmp pour
            // faire le silence radio en cas d'échec, puis si ça a marché
            // on ajoute le projet et on le supprime...
            File ftemp = new File(RootParams.getUNITROOTTEMP() + listeF[0].getName());
            // The old file is moved aside before add writes the new one, and only the first match
            // is handled this way. If add fails, the file is moved back to its original path. If
            // add succeeds, the moved copy is deleted.
            FonctionsFichiers.deplacer(listeF[0], ftemp, true);

            Projet pres = add(pnew);
            // On success add returns pnew itself, so success is judged by the project's own id
            // being positive. Every error Projet from add carries -10, -12 or -15.
            if (pres.getBddId() <= 0) {
                // alors l'ajout a échoué, on remet le fichier là où il était
                FonctionsFichiers.deplacer(ftemp, listeF[0], true);
                Log.w(TAG, "########### pb sauve existant " + pnew.getNomProjet());
            } else {
                FonctionsFichiers.supprimer(ftemp);
                Log.i(TAG, "sauve projet existant " + pnew.getNomProjet());
            }
            return pres;
        }
    }

    /**
     * Returns pw unchanged when writing succeeds. Configuration and transformation errors both
     * give -10, I/O errors give -12, and anything else gives -15. The FileReader is closed in
     * finally on every path.
     */
    public static Projet add(Projet pw) {
        FileReader ftemp = null;
        try {

            // Générateur XSL.
            TransformerFactory tFactory = TransformerFactory.newInstance();

            // Configuration du générateur XML.
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty("encoding", "UTF-8");

            // ici, on construit le nom du fichier projet
            String fout = RootParams.calcProjetFilename(pw);

            // The temp file must exist and be readable, otherwise the FileNotFoundException lands
            // in the IOException branch and gives -12. Its content is never used, because
            // ProjetWEB2XML.parse ignores its InputSource argument.
            ftemp = new FileReader(RootParams.getTempFile());
            InputSource inputSource = new InputSource(ftemp);

            // Création de la source SAX.
            ProjetWEB2XML saxReader = new ProjetWEB2XML(pw);
            SAXSource source = new SAXSource(saxReader, inputSource);

            // Cible XML.
            StreamResult result = new StreamResult(fout);

            // Transformation et génération du XML dans le fichier résultat.
            transformer.transform(source, result);
        } catch (TransformerConfigurationException tce) {
            // This catch must come before the TransformerException catch, because
            // TransformerConfigurationException is a subclass of it.
            Log.i(TAG, "\n** Transformer Factory error in ProjetWEB2XML");
            Log.i(TAG, "   " + tce.getMessage());
            // Récupération de l'exception d'origine.
            Throwable x = tce;
            // When the error wraps an underlying exception, that cause is printed instead of the
            // wrapper.
            if (tce.getException() != null) {
                x = tce.getException();
            }
            x.printStackTrace();
            return new Projet(-10, "Erreur sur le fichier XML ProjetWEB2XML");
        } catch (TransformerException te) {
            Log.i(TAG, "\n** Transformation error in ProjetWEB2XML");
            Log.i(TAG, "   " + te.getMessage());
            // Récupération de l'exception d'origine.
            Throwable x = te;
            if (te.getException() != null) {
                x = te.getException();
            }
            x.printStackTrace();
            return new Projet(-10, "Erreur sur le fichier XML ProjetWEB2XML");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return new Projet(-12, "Erreur sur le fichier XML ProjetWEB2XML");
        } catch (Exception e) {
            e.printStackTrace();
            return new Projet(-15, "Exception g\u00e9n\u00e9rale dans add Projet");
        } finally {
            if (ftemp != null) {
                try {
                    ftemp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return pw;
    }

    /**
     * Serves as the SAX reader for add, producing events straight from a Projet instead of parsing
     * text. The fields handler, nsu and attsVide, and the ecrire helpers, are inherited from
     * DataWeb2XML.
     */
    public static class ProjetWEB2XML extends DataWeb2XML {

        Projet pweb;

        public ProjetWEB2XML(Projet pw) {
            // on cible le projet à convertir
            this.pweb = pw;
        }

        /**
         * Emits the projet element with id, nom, date_maj, date_debut, date_fin, description, the
         * follow-up text, a responsables_projet wrapper and a fichiers_description wrapper, in
         * that order. The last argument of each ecrire call is the whitespace written before the
         * element, which sets its indentation.
         */
        public void parse(InputSource input) throws IOException, SAXException {

            try {
                if (handler == null) {
                    throw new SAXException("No content handler");
                }
                handler.startDocument();

                char[] newligne = "\n".toCharArray();
                Calendrier caldeb;
                Calendrier calfin;
                String bal;

                handler.ignorableWhitespace(newligne, 0, newligne.length);
                bal = "projet";
                handler.startElement(nsu, bal, bal, attsVide);

                ecrireBalise("id", Long.toString(pweb.getBddId()), "\n    ");
                ecrireBalise("nom", pweb.getNomProjet(), "\n    ");
                // date_maj is the time of writing, so every save refreshes it, whatever the
                // project held before.
                Calendrier calJour = new Calendrier();
                ecrireBalise("date_maj", calJour.toString(RootParams.getFormatXMLDate()), "\n    ");
                // Both dates go through the shared XML date format, so the parser that reads them
                // back must expect that same format.
                caldeb = new Calendrier(pweb.getDateDebut());
                ecrireBalise("date_debut", caldeb.toString(RootParams.getFormatXMLDate()), "\n    ");
                calfin = new Calendrier(pweb.getDateFin());
                ecrireBalise("date_fin", calfin.toString(RootParams.getFormatXMLDate()), "\n    ");
                ecrireBalise("description", pweb.getDescription(), "\n    ");
                ecrireSuivi(pweb.getCommentaireSuivi(), "projet", "\n    ");
                // The ignorableWhitespace calls only lay out the output, with a newline plus four
                // spaces before top-level children and eight spaces before nested ones.
                handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());

                // on encadre tout avec une balise "responsables_projet"
                bal = "responsables_projet";
                handler.startElement(nsu, bal, bal, attsVide);
                // on écrit tous les responsables du projet
                if (pweb.getResponsables() != null && pweb.getResponsables().length > 0) {
                    for (Personnel pw : pweb.getResponsables()) {
                        ecrirePersonnel(pw, "responsable_projet", "\n        ");
                    }
                }
                handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
                handler.endElement(nsu, bal, bal);
                handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());

                bal = "fichiers_description";
                handler.startElement(nsu, bal, bal, attsVide);
                // on écrit tous les fichiers de description du projet
                if (pweb.getFichiers() != null) {
                    for (DescriptionFichier fd : pweb.getFichiers()) {
                        ecrireFichierDesc(fd, "fichier_description", "\n        ");
                    }
                }
                handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
                handler.endElement(nsu, bal, bal);
                // A bare newline is written before the closing projet tag, so that tag starts at
                // column zero.
                handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

                // et on termine avec la balise "projet"
                handler.endElement(nsu, "projet", "projet");
                handler.ignorableWhitespace(newligne, 0, newligne.length);

                handler.endDocument();
            } catch (Exception e) {
                e.printStackTrace();
                handler.endDocument();
                throw new SAXException("Exception dans ProjetWEB2XML (BG)");
            }
        }

    }

}
