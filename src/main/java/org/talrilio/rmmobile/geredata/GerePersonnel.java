package org.talrilio.rmmobile.geredata;

import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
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
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.utils.CodePassword;
import org.talrilio.rmmobile.utils.FonctionsFichiers;
import org.talrilio.rmmobile.utils.datafiltres.PersonnelFilter;
import org.talrilio.rmmobile.utils.datafiltres.SuffixFilter;
import org.talrilio.rmmobile.xmlparsers.XmlPersonnel2Web;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * GerePersonnel est une classe permettant de gérer les opérations sur les
 * données utilisateurs qui sont stockées dans des fichiers XML du répertoire Personnel.
 * La méthode getAll() renvoie toutes les personnes stockées dans ce répertoire.
 * Les méthodes getOneCheckPasswd() et getOne() retournent l'utilisateur cherché
 * ou bien, pour getOneCheckPasswd(), un Personnel portant un code d'erreur négatif.
 * add()(resp. sauve()) permet d'ajouter (resp. de sauver) les données d'une personne,
 * ce qui crée un fichier XML dans le répertoire Personnel.
 * personneExiste(Personnel p) permet de tester si la personne est déjà dans
 * la base de données.
 *
 * @see Personnel
 */
public class GerePersonnel {

    private static final String TAG = "GerePersonnel";

    // Toutes les personnes
    public static Personnel[] getAll() {

        List<Personnel> lres = new ArrayList<Personnel>();
        // A null root path makes new File throw NullPointerException. That is caught below and
        // gives the same null result as a directory with no XML file.
        try {

            // on recherche tous les fichiers "*.xml" dans le répertoire Utilisateur
            File f = new File(RootParams.getUNITROOTPersonnel());
            FilenameFilter xmlfilter = new SuffixFilter("xml");
            File[] listeF = f.listFiles(xmlfilter);

            // si aucun fichier n'est trouvé, on renvoie null
            if (listeF == null || listeF.length <= 0) {
                return null;
            } else {
                for (int i = 0; i < listeF.length; i++) {
                    // on extrait chaque Personnel ressorti par le filtre
                    File fileXML = listeF[i];
                    XmlPersonnel2Web handler = new XmlPersonnel2Web();
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // Il faut indiquer qu'on veut un parseur compatible XML namespace
                    factory.setNamespaceAware(true);
                    // Each file is parsed on its own, so one unreadable file is logged and skipped
                    // without losing the others.
                    try {
                        //Récupération du parseur
                        SAXParser saxParser = factory.newSAXParser();
                        //Analyse du document XML 
                        saxParser.parse(fileXML, handler);
                        lres.add(handler.getPersonnelWeb());
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Log.i(TAG, "erreur parsing " + fileXML.getAbsolutePath());
                    }
                }
            }
        } catch (NullPointerException e) {
            Log.i(TAG, RootParams.getUNITROOTPersonnel() + " est null");
            return null;
        }
        // Null means no root or no XML file. An empty array means XML files exist but every one
        // failed to parse.
        Personnel[] tres = new Personnel[lres.size()];
        return lres.toArray(tres);
    }

    /**
     * On récupère les données d'une personne pour les comparer au password saisi.
     * Si check, le password de la personne renvoyée vaut "vérifié" ou "non vérifié" ;
     * en cas de problème, on renvoie un Personnel portant un code d'erreur négatif.
     *
     * @param nom    String
     * @param prenom String
     * @param passwd String
     * @param check  boolean
     * @return pweb Personnel
     */
    public static Personnel getOneCheckPasswd(String nom, String prenom, String passwd, boolean check) {
        // Negative codes tell callers where it stopped: -20 no password to check, -22 no matching
        // file, -21 unreadable file, -24 empty parse result, -25 comparison failed, -23 null root
        // or a directory that cannot be listed. passwd may be null when check is false.
        if (check && (passwd == null)) {
            // le passwd n'est pas renseigné
            return new Personnel(-20, "Pb dans GerePersonnel.getOneCheckPasswd()");
        }
        try {
            // on recherche les fichiers de la personne (nom, prenom) dans le répertoire Personnel
            File f = new File(RootParams.getUNITROOTPersonnel());
            FilenameFilter pfilter = new PersonnelFilter(nom, prenom, false);
            File[] listeF = f.listFiles(pfilter);

            // listFiles returns null when the directory cannot be listed. The length test then
            // throws NullPointerException, which ends in the -23 result.
            if (listeF.length <= 0) {
                // la personne (nom, prenom) n'existe pas encore
                return new Personnel(-22, "Pb dans GerePersonnel.getOneCheckPasswd()");
            } else {
                // on extrait le Personnel (on devrait en avoir qu'un) ressortis par le filtre
                File fileXML = listeF[0];
                // Only the first match is read. listFiles gives no order, so when several files
                // match one name the choice is not fixed.
                XmlPersonnel2Web handler = new XmlPersonnel2Web();
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Il faut indiquer qu'on veut un parseur compatible XML namespace
                factory.setNamespaceAware(true);
                Personnel pweb;
                try {
                    //Récupération du parseur
                    SAXParser saxParser = factory.newSAXParser();
                    //Analyse du document XML 
                    saxParser.parse(fileXML, handler);
                    pweb = handler.getPersonnelWeb();
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.i(TAG, "erreur parsing " + fileXML.getAbsolutePath());
                    // la personne (nom, prenom) existe mais on a pas pu la lire
                    return new Personnel(-21, "Pb dans GerePersonnel.getOneCheckPasswd()");
                }
                if (pweb == null) {
                    // la personne (nom, prenom) existe mais est nulle
                    return new Personnel(-24, "Pb dans GerePersonnel.getOneCheckPasswd()");
                } else {
                    // With check, the stored password is replaced by a marker, so the returned
                    // object carries only the verdict. Without check it keeps the value read from
                    // the file.
                    if (check) {
                        try {
                            // The stored value is compared with the encrypted input; nothing is
                            // decrypted. A file without a passwd element gives a null stored
                            // password, which throws NullPointerException here; the catch below
                            // turns it into -25. A person saved without a password has an empty one.
                            if (pweb.getPassword().equals(CodePassword.encrypt(passwd))) {
                                pweb.setPassword("v\u00e9rifi\u00e9");
                            } else {
                                pweb.setPassword("non v\u00e9rifi\u00e9");
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "Exception dans new CodePassword().encrypt(passwd)");
                            // là, le password n'a pu être vérifié
                            return new Personnel(-25, "Pb dans GerePersonnel.getOneCheckPasswd()");
                        }
                    }
                    return pweb;
                }
            }
        } catch (NullPointerException e) {
            Log.i(TAG, RootParams.getUNITROOTPersonnel() + " est null");
            return new Personnel(-23, "Pb dans GerePersonnel.getOneCheckPasswd()");
        }
    }

    // teste si un fichier existe pour la personne p (une personne null est considérée comme existante)
    public static boolean personneExiste(Personnel p) {
        // A null person is never reported as missing.
        if (p == null) return true;
        // on recherche les fichiers de la personne dans le répertoire Personnel
        File f = new File(RootParams.getUNITROOTPersonnel());
        FilenameFilter pfilter = new PersonnelFilter(p.getNom(), p.getPrenom(), false);
        File[] listeF = f.listFiles(pfilter);

        if (listeF == null || listeF.length <= 0) {
            // la personne p n'existe pas
            return false;
        } else {
            return true;
        }
    }

    /**
     * On récupère les données d'une personne, mais si justeNom, on ne considère que
     * le nom
     *
     * @param Nom    String
     * @param Prenom String
     * @return pres Personnel
     */
    public static Personnel getOne(String Nom, String Prenom, boolean justeNom) {
        // Returns null when nothing matches, when the file cannot be parsed, or when the root is
        // null or cannot be listed (both raise NullPointerException). justeNom is handed unchanged
        // to PersonnelFilter.
        try {
            Personnel pres = null;
            // on recherche les fichiers de la personne dans le répertoire Personnel
            File f = new File(RootParams.getUNITROOTPersonnel());
            FilenameFilter pfilter = new PersonnelFilter(Nom, Prenom, justeNom);
            File[] listeF = f.listFiles(pfilter);

            if (listeF.length > 0) {
                // on extrait le Personnel (on devrait en avoir qu'un) ressortis par le filtre
                File fileXML = listeF[0];
                XmlPersonnel2Web handler = new XmlPersonnel2Web();
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Il faut indiquer qu'on veut un parseur compatible XML namespace
                factory.setNamespaceAware(true);
                try {
                    //Récupération du parseur
                    SAXParser saxParser = factory.newSAXParser();
                    //Analyse du document XML 
                    saxParser.parse(fileXML, handler);
                    pres = handler.getPersonnelWeb();
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.i(TAG, "erreur parsing " + fileXML.getAbsolutePath());
                    return null;
                }
            }
            return pres;
        } catch (NullPointerException e) {
            Log.i(TAG, RootParams.getUNITROOTPersonnel() + " est null");
            return null;
        }
    }

    /**
     * Il serait sans doute bon de réinstancier un personnel avec le résultat du add()
     * si le code est OK...
     *
     * @param pweb Personnel
     * @return Personnel
     */
    public static Personnel add(Personnel pweb) {
        FileReader ftemp = null;
        // TransformerConfigurationException extends TransformerException, so its catch must stay
        // first or the code no longer compiles. Codes: -10 configuration, -11 transformation, -12
        // I/O, -15 anything else. On success the same pweb object is returned.
        try {
            // Générateur XSL.
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // Configuration du générateur XML.
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty("encoding", "UTF-8");

            // ici, on construit le nom du fichier Personnel
            String fout = RootParams.calcPersonnelFilename(pweb);
            // The temp file only has to exist and be readable, because PersonnelWEB2XML.parse
            // ignores its InputSource and builds the document from pweb. A missing file raises
            // FileNotFoundException, reported as -12.
            ftemp = new FileReader(RootParams.getTempFile());
            InputSource inputSource = new InputSource(ftemp);

            // Création de la source SAX.
            PersonnelWEB2XML saxReader = new PersonnelWEB2XML(pweb);
            // The custom reader serves as the XMLReader, and the stylesheet-less transformer
            // copies its events unchanged into fout.
            SAXSource source = new SAXSource(saxReader, inputSource);

            // Cible XML.
            StreamResult result = new StreamResult(fout);

            // Transformation et génération du XML dans le fichier résultat.
            transformer.transform(source, result);
        } catch (TransformerConfigurationException tce) {
            System.out.println("\n** Transformer Factory error in PersonnelWEB2XML");
            System.out.println("   " + tce.getMessage());
            Throwable x = tce;
            // The nested cause is unwrapped so the printed trace points at the underlying error.
            if (tce.getException() != null) {
                x = tce.getException();
            }
            x.printStackTrace();
            return new Personnel(-10, "Erreur sur le fichier XML PersonnelWEB2XML");
        } catch (TransformerException te) {
            System.out.println("\n** Transformation error in PersonnelWEB2XML");
            System.out.println("   " + te.getMessage());
            Throwable x = te;
            if (te.getException() != null) {
                x = te.getException();
            }
            x.printStackTrace();
            return new Personnel(-11, "Erreur sur le fichier XML PersonnelWEB2XML");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return new Personnel(-12, "Erreur sur le fichier XML PersonnelWEB2XML");
        } catch (Exception e) {
            e.printStackTrace();
            return new Personnel(-15, "Exception g\u00e9n\u00e9rale dans addPersonnel");
        } finally {
            if (ftemp != null) {
                try {
                    ftemp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return pweb;
    }

    public static Personnel sauve(Personnel personne) {

        // ici, on teste d'abord si la personne existe
        File fdir = new File(RootParams.getUNITROOTPersonnel());
        FilenameFilter pfilter = new PersonnelFilter(personne.getNom(), personne.getPrenom(), false);
        File[] listeF = fdir.listFiles(pfilter);

        if (listeF == null || listeF.length == 0) {
            // si non, on ajoute la nouvelle personne
            return add(personne);
        } else {
            // si oui, on sauve d'abord le fichier dans le tmp pour
            // faire le silence radio en cas d'échec, puis si ça a marché
            // on ajoute la personne et on le supprime...
            File ftemp = new File(RootParams.getUNITROOTTEMP() + listeF[0].getName());
            // The temp path is built by concatenation, so getUNITROOTTEMP must end with a
            // separator. Matching is on name and first name, and only the first matching file is
            // moved aside.
            FonctionsFichiers.deplacer(listeF[0], ftemp, true);
            Personnel pres = add(personne);
            // A positive id is the only success signal. Error results carry negative codes, and a
            // person whose own id is zero or negative is also handled as a failure, with the old
            // file restored.
            if (pres.getBddId() <= 0) {
                // alors l'ajout a échoué, on remet le fichier là où il était
                FonctionsFichiers.deplacer(ftemp, listeF[0], true);
                Log.w(TAG, "########### pb sauve personne existante " + personne.toString());
            } else {
                FonctionsFichiers.supprimer(ftemp);
            }
            return pres;
        }
    }

    public static class PersonnelWEB2XML extends DataWeb2XML {

        private Personnel pweb = null;

        public PersonnelWEB2XML(Personnel pw) {
            this.pweb = pw;
        }

        public void parse(InputSource input) throws IOException, SAXException {

            try {
                // The input source is never read; the document comes entirely from pweb. The order
                // of the child elements below sets the layout of the person file.
                if (handler == null) {
                    throw new SAXException("No content handler");
                }
                handler.startDocument();

                char[] newligne = "\n".toCharArray();
                handler.ignorableWhitespace(newligne, 0, newligne.length);

                String bal = "personnel";
                handler.startElement(nsu, bal, bal, attsVide);

                Calendrier calJour = new Calendrier();

                ecrireBalise("id", Long.toString(pweb.getBddId()), "\n    ");
                ecrireBalise("nom", pweb.getNom(), "\n    ");
                ecrireBalise("prenom", pweb.getPrenom(), "\n    ");
                ecrireBalise("orcid", pweb.getORCID(), "\n    ");
                // date_maj is always the time of writing, not a value held by pweb.
                ecrireBalise("date_maj", calJour.toString(RootParams.getFormatXMLDate()), "\n    ");
                ecrireBalise("tel", pweb.getTel(), "\n    ");
                ecrireBalise("mel", pweb.getEmail(), "\n    ");
                ecrireBalise("laboratoire", pweb.getUnite(), "\n    ");
                ecrireBalise("equipe", pweb.getEquipe(), "\n    ");
                ecrireBalise("renseignements", pweb.getRenseignements(), "\n    ");
                ecrireBalise("passwd", pweb.getPassword(), "\n    ");
                handler.ignorableWhitespace(newligne, 0, newligne.length);
                handler.endElement(nsu, bal, bal);
                handler.ignorableWhitespace(newligne, 0, newligne.length);

                handler.endDocument();

            } catch (Exception e) {
                e.printStackTrace();
                // endDocument is still sent before rethrowing. Only the message reaches the
                // caller, because the original exception is printed but not chained.
                handler.endDocument();
                throw new SAXException("Exception dans PersonnelWEB2XML (BG)");
            }
        }

    }

}
