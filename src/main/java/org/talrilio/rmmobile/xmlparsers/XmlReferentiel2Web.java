/*
 * Reads a reference XML document through SAX callbacks and turns it into material types,
 * platforms, sampling types, environment zones, people, corer configurations, cores and a unit.
 * startDocument allocates one list per kind, and startElement raises a flag when a section tag
 * opens and creates a fresh current object when an option opens inside a section. characters
 * gathers text, and endElement trims it, routes the closing tag by the raised flags to the
 * matching handler and then empties the buffer; a handler fills the current object or, when the
 * option closes, appends it to its list. Any warning, error or fatal error sets one shared problem
 * flag. After parsing, the caller invokes the add methods, which publish the results to static
 * fields of MainActivity or save people, and drop the parsed items when the flag is set.
 */
package org.talrilio.rmmobile.xmlparsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.ConfigCarottierListe;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Plateforme;
import org.talrilio.rmmobile.data.PlateformeListe;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeEnvironnementListe;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.TypeMatiereListe;
import org.talrilio.rmmobile.data.TypePrelevement;
import org.talrilio.rmmobile.data.TypePrelevementListe;
import org.talrilio.rmmobile.data.Unite;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.geredata.GerePersonnel;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.Calendrier;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lecture de fichiers xml pour m a j des types Demandes, plateforme..
 */

public class XmlReferentiel2Web extends DefaultHandler
{
    private static final String TAG = "XmlReferentiel2Web";

    /**
     * Text gathered since the last element closed; endElement trims it before use and replaces it
     * with an empty buffer afterwards, so each leaf tag sees its own text plus any whitespace
     * before it.
     */
    private StringBuffer sbCarsLus = null;
    /**
     * Set by warning, error and fatalError and never cleared within this handler; when true the
     * add methods discard everything parsed.
     */
    private boolean bigPB = false;

    /**
     * Section flags, each raised by its opening tag in startElement and lowered by its closing tag
     * in endElement; together with inOption they decide which handler receives a closing tag.
     */
    private boolean inTypeMatiere = false;
    private boolean inPlateforme = false;
    private boolean inTypePrelevement = false;
    private boolean inTypeEnvironnement = false;
    private boolean inTypeEnviOptGroup = false;
    private boolean inPersonne = false;
    /**
     * Shared by all sections: true between an option's start and end, which makes endElement route
     * inner tags to the option handler of the raised section instead of to its section closer.
     */
    private boolean inOption = false;
    private boolean inUnite = false;
    private boolean inCarotte = false;
    private boolean inConfig = false;


    /**
     * Each list collects one kind of item, is created in startDocument and grows when an option of
     * its section closes; the Cour field beside it is the object currently being filled.
     */
    private List<TypeMatiere> lMatiere = null; // material-option
    private TypeMatiere matCour = null;

    private List<TypePrelevement> lPrelev = null;
    private TypePrelevement prelevCour = null;

    private List<TypeEnvironnement> lEnvi = null;
    private TypeEnvironnement enviCour = null;
    /**
     * Zone names of the current optgroup, copied into every environment option when it closes;
     * they are not reset between optgroups, so a group without zone_en or zone_fr keeps the names
     * of the previous one.
     */
    private String enviCourZoneFr;
    private String enviCourZoneEn;

    private List<Plateforme> lPlateforme = null; // platform-option
    private Plateforme plateformeCour = null;

    private List<Personnel> lPersonne = null;
    private Personnel personCour = null;

    private List<ConfigCarottier> lConfig = null; // config-corer-option
    private ConfigCarottier configCour = null;

    private List<Carotte> lCarotte = null;
    private Carotte carotteCour = null;

    /**
     * Coordinates of the current core, kept here instead of on the core because its GeoLoc is
     * built only when the option closes.
     */
    private double carLon;
    private double carLat;

    /**
     * Unit built when a unite tag opens, null until then.
     */
    private Unite unitCour = null;


    /**
     * Publishes the parsed unit and marks it new or not; a unite element is needed in the
     * document, since unitCour stays null without one and setNewUnit is called on the published
     * value. With bigPB set, MainActivity.unitCour keeps its previous value.
     */
    public void addUnite(boolean newunit)
    {
        if (!bigPB)
        {
            MainActivity.unitCour = unitCour;
            MainActivity.unitCour.setNewUnit(newunit);
        }
    }

    /**
     * Saves each parsed person through GerePersonnel, one call per person, and only logs those
     * lacking nom or prenom. Does nothing when bigPB is set.
     */
    public void addPersonnel()
    {
        if (!bigPB)
        {

            if( ( (lPersonne != null) ) && (lPersonne.size() > 0) )
            {
                for (Personnel p : lPersonne)
                {
                    // ajout seulement si nom !=null et prenom !=null
                    if ( (p.getNom() != null) && (p.getPrenom() != null))
                    {
                        GerePersonnel.sauve(p);
                    }
                    else
                    {
                        Log.i(TAG, "addPersonnel : pb insertion "+p);
                    }
                }
            }
        }
    }

    /**
     * Replaces MainActivity.lOldCarottes with this handler's own list object; with bigPB set the
     * previous list stays in place.
     */
    public void addCarotte()
    {
        if (!bigPB)
        {
            if( (lCarotte != null) )
            {
                MainActivity.lOldCarottes = lCarotte;
                Log.i(TAG, "MainActivity.lOldCarottes.size = "+MainActivity.lOldCarottes.size());
            }
        }
    }

    /**
     * Rebuilds the published list with the Choose... placeholder first, so index 0 is always the
     * placeholder, then the parsed types in document order. With bigPB set the list still gets
     * published but holds only the placeholder, size 1 instead of 1 + n.
     */
    public void addTypePrelevement()
    {
        MainActivity.lTypePrelevement =  new TypePrelevementListe();
        TypePrelevement choix = new TypePrelevement("Choose...", "Choisir...", "", "");
        MainActivity.lTypePrelevement.add(choix);

        if (!bigPB)
        {

            if( (lPrelev != null) && (lPrelev.size() > 0) )
            {
                for (TypePrelevement tp : lPrelev)
                {
                    MainActivity.lTypePrelevement.add(tp);
                }
            }
        }
        Log.i(TAG, "MainActivity.lTypePrelevement.size = "+MainActivity.lTypePrelevement.getTypePrelevements().size());
    }

    /**
     * Same shape as addTypePrelevement: placeholder at index 0, then the parsed materials unless
     * bigPB is set.
     */
    public void addTypeMatiere()
    {
        MainActivity.lTypeMatiere =  new TypeMatiereListe();
        TypeMatiere choix = new TypeMatiere("Choose...", "Choisir...", "", "");
        MainActivity.lTypeMatiere.add(choix);

        if (!bigPB)
        {

            if( (lMatiere != null) && (lMatiere.size() > 0) )
            {
                for (TypeMatiere tm : lMatiere)
                {
                    MainActivity.lTypeMatiere.add(tm);
                }
            }
        }
        Log.i(TAG, "MainActivity.lTypeMatiere.size = "+MainActivity.lTypeMatiere.getTypeMatieres().size());
    }

    /**
     * Same shape as the other list builders; the placeholder carries bddId -1, the same value a
     * platform receives when its id tag fails to parse.
     */
    public void addPlateforme()
    {
        MainActivity.lPlateforme =  new PlateformeListe();

        Plateforme choix = new Plateforme(-1L, "Choose...", "Choisir...");
        MainActivity.lPlateforme.add(choix);

        if (!bigPB)
        {
            if( (lPlateforme != null) && (lPlateforme.size() > 0) )
            {
                for (Plateforme pf : lPlateforme)
                {
                    MainActivity.lPlateforme.add(pf);
                }
            }
        }
        Log.i(TAG, "MainActivity.lPlateforme.size = "+MainActivity.lPlateforme.getPlateformes().size());
    }


    /**
     * Placeholder first with bddId -1 and zero for both numeric arguments, then the parsed
     * configurations unless bigPB is set.
     */
    public void addConfigCarottier()
    {
        MainActivity.lConfigCarottier =  new ConfigCarottierListe();

        ConfigCarottier choix = new ConfigCarottier("Choose...", 0.0f, 0.0f);
        choix.setBddId(-1L);
        MainActivity.lConfigCarottier.add(choix);

        if (!bigPB)
        {
            if( (lConfig != null) && (lConfig.size() > 0) )
            {
                for (ConfigCarottier conf : lConfig)
                {
                    MainActivity.lConfigCarottier.add(conf);
                }
            }
        }
        Log.i(TAG, "MainActivity.lConfigCarottierSpin.size = "+MainActivity.lConfigCarottier.getConfigCarottiers().size());
    }

    /**
     * Passes the placeholder and then each parsed environment type to TypeEnvironnementListe.cons,
     * which builds up llenvtype; the published array has one slot per list that cons produced, not
     * necessarily one per environment type.
     */
    public void addTypeEnvironnement()
    {
        List<TypeEnvironnementListe> llenvtype =  new ArrayList<TypeEnvironnementListe>();
        TypeEnvironnement choix = new TypeEnvironnement("Choose...", "Choisir...", "", "", "", "");
        TypeEnvironnementListe.cons(llenvtype, choix);

        if (!bigPB)
        {

            if( (lEnvi != null) && (lEnvi.size() > 0) )
            {
                for (TypeEnvironnement te : lEnvi)
                {
                    TypeEnvironnementListe.cons(llenvtype, te);
                }
            }
        }

        // toArray fills a passed array whose length matches the list size, so the array created
        // here is the one that ends up published.
        MainActivity.tlTypeEnvironnement = new TypeEnvironnementListe[llenvtype.size()];
        MainActivity.tlTypeEnvironnement = llenvtype.toArray(MainActivity.tlTypeEnvironnement);

        Log.i(TAG, "MainActivity.tlTypeEnvironnement.length = "+MainActivity.tlTypeEnvironnement.length);
    }

    @Override
    public void startDocument()
    {
        // Every list is recreated here, so a second document parsed with the same handler starts
        // from empty lists; the section flags and bigPB are not touched.
        sbCarsLus = new StringBuffer();
        lMatiere = new ArrayList<TypeMatiere>();
        lPlateforme = new ArrayList<Plateforme>();
        lPrelev = new ArrayList<TypePrelevement>();
        lEnvi = new ArrayList<TypeEnvironnement>();
        lPersonne = new ArrayList<Personnel>();
        lConfig = new ArrayList<ConfigCarottier>();
        lCarotte = new ArrayList<Carotte>();
    }

    @Override
    public void endDocument()
    {
        // Only logs; the add methods read bigPB themselves.
        if (bigPB == true)
        {
            Log.i(TAG,"Fin XmlReferentiel2Web : ATTENTION : Des erreurs ont ete signalees... Fichiers resultat incorrect");
        }
    }


    /**
     * Tags are compared by localName, ignoring case; SAX fills localName only when the parser is
     * namespace-aware. Section tags are tested before option, and an option creates an object only
     * for the first raised section in the order tested below.
     */
    @Override
    public void startElement(String namespace, String localName, String qname,
                                    Attributes attr) throws SAXException
    {
        if (localName.equalsIgnoreCase("material"))
        {
            inTypeMatiere = true;
        }
        else if (localName.equalsIgnoreCase("unite"))
        {
            inUnite = true;
            // Code unknown and false until the code and recorded tags close inside this unite.
            unitCour = new Unite("unknown",false);
        }

        else if (localName.equalsIgnoreCase("typePrelevement"))
        {
            inTypePrelevement = true;
        }

        else if (localName.equalsIgnoreCase("typeEnvironnement"))
        {
            inTypeEnvironnement = true;
        }

        else if (localName.equalsIgnoreCase("platformtype"))
        {
            inPlateforme = true;
        }
        else if (localName.equalsIgnoreCase("personne"))
        {
            inPersonne = true;
        }
        else if (localName.equalsIgnoreCase("config"))
        {
            inConfig = true;
        }
        else if (localName.equalsIgnoreCase("carotte"))
        {
            inCarotte = true;
        }

        else if  (localName.equalsIgnoreCase("optgroup"))
        {
            inTypeEnviOptGroup = true;
        }

        else if ( (localName.equalsIgnoreCase("option")) && inTypeMatiere)
        {
            inOption = true;
            matCour = new TypeMatiere();
        }

        else if ( (localName.equalsIgnoreCase("option")) && inPlateforme)
        {
            inOption = true;
            plateformeCour = new Plateforme();
        }

        else if ( (localName.equalsIgnoreCase("option")) && inTypePrelevement)
        {
            inOption = true;
            prelevCour = new TypePrelevement();
        }
        else if ( (localName.equalsIgnoreCase("option")) && inPersonne)
        {
            inOption = true;
            personCour = new Personnel();
        }
        else if ( (localName.equalsIgnoreCase("option")) && inConfig)
        {
            inOption = true;
            configCour = new ConfigCarottier();
        }
        else if ( (localName.equalsIgnoreCase("option")) && inCarotte)
        {
            inOption = true;
            carotteCour = new Carotte();
            // Clearing both here keeps values from leaking from the previous core into this one.
            carLat = 0.0;
            carLon = 0.0;
        }

        // zones environnement
        else if  ( (localName.equalsIgnoreCase("option")) && inTypeEnvironnement && inTypeEnviOptGroup)
        {
            // Needs the section flag and the optgroup flag; the zone names are added from the
            // optgroup fields only when this option closes.
            inOption = true;
            enviCour = new TypeEnvironnement();
        }
        // note : la gestion des autres tags se fait dans endElement
    }


    // Traitemant de la balise courante si on est dans un Type de Matiere Cyber
    private void procInOptionMatiere(String localName)
    {

        // The closing option appends matCour; the other tags copy the trimmed text into one field
        // each. Unlisted tags are ignored, and a repeated tag overwrites its earlier value.
        if (localName.equalsIgnoreCase("option"))
        {
            inOption = false;
            lMatiere.add(matCour); // ajout du type de matiere courant
        }
        else if (localName.equalsIgnoreCase("nom_en") )
        {
            matCour.setNomEn( new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("nom_fr") )
        {
            matCour.setNomFr( new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("description_en") )
        {
            matCour.setDescEn(new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("description_fr") )
        {
            matCour.setDescFr(new String(sbCarsLus));
        }
    }

    // Traitemant de la balise courante si on est dans un Type de Matiere Cyber
    private void procInTypeMatiere(String localName)
    {
        // Reached only while inOption is false, so the section closes after its last option has
        // been appended.
        if (localName.equalsIgnoreCase("material"))
        {
            inTypeMatiere = false;
        }
    }

    // Traitemant de la balise courante si on est dans un Type de Plateforme Cyber
    private void procInOptionPlateforme(String localName)
    {

        if (localName.equalsIgnoreCase("option"))
        {
            inOption = false;
            lPlateforme.add(plateformeCour); // ajout du type de plateforme courant
        }
        else if (localName.equalsIgnoreCase("nom_en") )
        {
            plateformeCour.setNomEn(new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("nom_fr") )
        {
            plateformeCour.setNomFr(new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("id") )
        {
            try
            {
                // Integer.parseInt limits ids to the int range: 3000000000 throws
                // NumberFormatException and becomes -1, as do empty text and 12a.
                plateformeCour.setBddId(Integer.parseInt(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
                plateformeCour.setBddId(-1L);
            }
        }
    }

    // Traitemant de la balise courante si on est dans un Type de Plateforme Cyber
    private void procInPlateforme(String localName)
    {
        if (localName.equalsIgnoreCase("platformtype"))
        {
            inPlateforme = false;
        }
    }

    // Traitemant de la balise courante si on est dans un Type de Prelevement Cyber
    private void procInOptionPrelevement(String localName)
    {

        // Mirrors the material handler, with an extra id tag.
        if (localName.equalsIgnoreCase("option"))
        {
            inOption = false;
            lPrelev.add(prelevCour); // ajout du type de prelevment courant
        }
        else if (localName.equalsIgnoreCase("nom_en") )
        {
            prelevCour.setNomEn( new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("nom_fr") )
        {
            prelevCour.setNomFr( new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("description_en") )
        {
            prelevCour.setDescEn(new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("description_fr") )
        {
            prelevCour.setDescFr(new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("id") )
        {
            try
            {
                // Same int limit as platform ids; any failure stores -1.
                prelevCour.setBddId(Integer.parseInt(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
                prelevCour.setBddId(-1);
            }
        }
    }

    // Traitemant de la balise courante si on est dans un Type de Prelevement Cyber
    private void procInTypePrelevement(String localName)
    {
        if (localName.equalsIgnoreCase("typePrelevement"))
        {
            inTypePrelevement = false;
        }
    }

    // Traitemant de la balise courante si on est dans une Config Carottier
    private void procInOptionConfig(String localName)
    {

        // The closing option appends configCour; each other tag sets one field, and a few set
        // several.
        if (localName.equalsIgnoreCase("option"))
        {
            inOption = false;
            lConfig.add(configCour);
        }

        else if (localName.equalsIgnoreCase("id") )
        {
            try
            {
                // Long.parseLong, so ids beyond the int range are kept here, unlike platform and
                // sampling ids.
                configCour.setBddId(Long.parseLong(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
                configCour.setBddId(-1L);
            }
        }

        else if (localName.equalsIgnoreCase("nom") )
        {
            // The configuration name is also used as its display title and short names.
            configCour.setNomConfig(new String(sbCarsLus));
            configCour.setAfficheTitre(configCour.getNomConfig());
            configCour.setNomsCourts(configCour.getNomConfig());
        }
        else if (localName.equalsIgnoreCase("carottier") )
        {
            configCour.setNomCarottierPere(new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("config-corer-type") )
        {
            configCour.setTypeCarottier(new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("diametre") )
        {
            try
            {
                // On a parse failure the diameter keeps whatever value it already had, unlike ids,
                // which fall back to -1.
                configCour.setDiametre(Float.parseFloat(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
            }
        }

        else if (localName.equalsIgnoreCase("longueurLiner") )
        {
            try
            {
                // Lengths must be whole numbers: 120.5 fails Long.parseLong and leaves this length
                // unchanged; the same holds for the length tags below.
                configCour.setlLiner(Long.parseLong(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        else if (localName.equalsIgnoreCase("longueurPiston") )
        {
            try
            {
                configCour.setlPiston(Long.parseLong(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        else if (localName.equalsIgnoreCase("longueurPertePiston") )
        {
            try
            {
                configCour.setlPistonLoss(Long.parseLong(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        else if (localName.equalsIgnoreCase("longueurTrousseCoupante") )
        {
            try
            {
                configCour.setlTC(Long.parseLong(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        else if (localName.equalsIgnoreCase("longueurExtracteur") )
        {
            try
            {
                configCour.setlCC(Long.parseLong(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        else if (localName.equalsIgnoreCase("longueurPointe") )
        {
            try
            {
                configCour.setlPointe(Long.parseLong(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
            }
        }

    }

    // Traitemant de la balise courante si on est dans une Config Carottier
    private void procInTypeConfig(String localName)
    {
        if (localName.equalsIgnoreCase("config"))
        {
            inConfig = false;
        }
    }

    // Traitemant de la balise courante si on est dans une Personne
    private void procInOptionPersonne(String localName)
    {

        // The closing option appends personCour whatever its content; filtering on nom and prenom
        // happens only later in addPersonnel.
        if (localName.equalsIgnoreCase("option"))
        {
            inOption = false;
            lPersonne.add(personCour); // ajout de la personne courante
        }

        else if (localName.equalsIgnoreCase("id") )
        {
            try
            {
                // An unparsable id gives -1; the person is still added and, if it has nom and
                // prenom, saved by addPersonnel.
                personCour.setBddId(Long.parseLong(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
                personCour.setBddId(-1L);
            }
        }

        else if (localName.equalsIgnoreCase("nom") )
        {
            personCour.setNom( new String(sbCarsLus));
        }

        else if (localName.equalsIgnoreCase("prenom") )
        {
            personCour.setPrenom( new String(sbCarsLus));
        }

        else if (localName.equalsIgnoreCase("orcid") )
        {
            personCour.setORCID( new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("email") )
        {
            personCour.setEmail( new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("codeunite") )
        {
            // codeunite is stored as given, without the upper-casing applied to unit codes in
            // procInUnite.
            personCour.setUnite(new String(sbCarsLus));
        }


    }

    // Traitemant de la balise courante si on est dans une Personne
    private void procInTypePersonne(String localName)
    {
        if (localName.equalsIgnoreCase("personne"))
        {
            inPersonne = false;
        }
    }

    // Traitemant de la balise courante si on est dans une Carotte
    private void procInOptionCarotte(String localName)
    {

        // Latitude and longitude may close before or after the other core tags, since they are
        // combined only here.
        if (localName.equalsIgnoreCase("option"))
        {
            inOption = false;

            // Latitude and longitude are fields, reset to 0.0 when each option opens. A carotte
            // whose option has no latitude or longitude tag gets 0.0 for it. The other two GeoLoc
            // numbers are always -1.0, and the time is a new
            // Calendrier taken while parsing.
            GeoLoc g = new GeoLoc(carLat, carLon, -1.0, -1.0, new Calendrier(),GeolocModele.POINT_GPS);
            carotteCour.setGeoloc(g);
            lCarotte.add(carotteCour); // ajout de la carotte courante
        }

        else if (localName.equalsIgnoreCase("latitude") )
        {
            try
            {
                // Present but unparsable text gives -1.0, which differs from the 0.0 of an absent
                // tag.
                carLat = Double.parseDouble(new String(sbCarsLus));
            }
            catch (NumberFormatException nfe)
            {
                carLat = -1.0;
            }
        }
        else if (localName.equalsIgnoreCase("longitude") )
        {
            try
            {
                carLon = Double.parseDouble(new String(sbCarsLus));
            }
            catch (NumberFormatException nfe)
            {
                carLon = -1.0;
            }
        }

        else if (localName.equalsIgnoreCase("nom") )
        {
            carotteCour.setNomCarotte(new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("pi") )
        {
            carotteCour.setPiOldCarotte(new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("repository") )
        {
            carotteCour.setLieuStockage(new String(sbCarsLus));
        }



    }

    // Traitemant de la balise courante si on est dans une carotte
    private void procInTypeCarotte(String localName)
    {
        if (localName.equalsIgnoreCase("carotte"))
        {
            inCarotte = false;
        }
    }

    // Traitemant de la balise courante si on est dans un Type d'Environnement
    private void procInOptionEnvi(String localName)
    {
        // Each environment option takes the zone names current at its close.
        if (localName.equalsIgnoreCase("option"))
        {
            inOption = false;

            // The zone names come from the enclosing optgroup, so zone_en and zone_fr must be
            // direct children of that optgroup and close before the options they label.
            enviCour.setZoneEn(enviCourZoneEn);
            enviCour.setZoneFr(enviCourZoneFr);
            lEnvi.add(enviCour); // ajout du type d'environnement courant
        }

        else if (localName.equalsIgnoreCase("idtype") )
        {
            // idtype fills bddId while id fills the sub-zone id; both fall back to -1 on bad text.
            try
            {
                enviCour.setBddId(Long.parseLong(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
                enviCour.setBddId(-1L);
            }
        }

        else if (localName.equalsIgnoreCase("id") )
        {
            try
            {
                enviCour.setSousZoneId(Long.parseLong(new String(sbCarsLus)));
            }
            catch (NumberFormatException nfe)
            {
                enviCour.setSousZoneId(-1L);
            }
        }

        else if (localName.equalsIgnoreCase("nom_en") )
        {
            enviCour.setSousZoneEn( new String(sbCarsLus));
        }

        else if (localName.equalsIgnoreCase("nom_fr") )
        {
            enviCour.setSousZoneFr( new String(sbCarsLus));
        }

        else if (localName.equalsIgnoreCase("description_en") )
        {
            enviCour.setDescEn(new String(sbCarsLus));
        }
        else if (localName.equalsIgnoreCase("description_fr") )
        {
            enviCour.setDescFr(new String(sbCarsLus));
        }
    }

    // Traitemant de la balise courante si on est dans un groupe de zones d'environnement
    private void procInOptGroupEnvi(String localName)
    {
        // Reached only outside an option; zone tags nested inside an option go to
        // procInOptionEnvi, which ignores them.
        if (localName.equalsIgnoreCase("optgroup"))
        {
            inTypeEnviOptGroup = false;
        }
        else if (localName.equalsIgnoreCase("zone_en"))
        {
            enviCourZoneEn = new String(sbCarsLus);
        }
        else if (localName.equalsIgnoreCase("zone_fr"))
        {
            enviCourZoneFr = new String(sbCarsLus);
        }
    }

    // Traitemant de la balise courante si on est dans une Type Environnement
    private void procInTypeEnvironnement(String localName)
    {
        if (localName.equalsIgnoreCase("typeEnvironnement"))
        {
            inTypeEnvironnement = false;
        }
    }

    // Traitemant de la balise courante si on est dans une Unite
    private void procInUnite(String localName)
    {
        // Handles unite tags only when no other section is raised, because endElement tests
        // inUnite last.
        if (localName.equalsIgnoreCase("unite"))
        {
            inUnite = false;
        }

        else if (localName.equalsIgnoreCase("code"))
        {
            // The code is stored in upper case, e.g. abc12 becomes ABC12.
            unitCour.setCode(new String(sbCarsLus).toUpperCase());
        }
        else if (localName.equalsIgnoreCase("recorded"))
        {
            // Boolean.parseBoolean gives true only for true in any letter case; yes, 1 or empty
            // text give false.
            unitCour.setExisteCyber(Boolean.parseBoolean((new String(sbCarsLus))));
        }

    }

    @Override
    public void endElement(String nameSpaceURI, String localName, String rawName)
        throws SAXException
    {
        // Trimming first means handlers never see surrounding whitespace: for an option followed
        // by a newline and then a nom_en holding " Mud", the buffer contains the newline, the
        // indent and " Mud", and nom_en receives Mud.
        sbCarsLus = new StringBuffer(sbCarsLus.toString().trim());

        // Order matters because inOption is shared: environment options and optgroups are tested
        // first, then an open option goes to its raised section, and section closers run only when
        // no option is open.
        if (inOption && inTypeEnviOptGroup && inTypeEnvironnement)
        {
            procInOptionEnvi(localName);
        }
        else if (inTypeEnviOptGroup && inTypeEnvironnement)
        {
            procInOptGroupEnvi(localName);
        }

        else if (inOption && inTypeMatiere)
        {
            procInOptionMatiere(localName);
        }
        else if (inOption && inPlateforme)
        {
            procInOptionPlateforme(localName);
        }
        else if (inOption && inTypePrelevement)
        {
            procInOptionPrelevement(localName);
        }
        else if (inOption && inPersonne)
        {
            procInOptionPersonne(localName);
        }
        else if (inOption && inConfig)
        {
            procInOptionConfig(localName);
        }
        else if (inOption && inCarotte)
        {
            procInOptionCarotte(localName);
        }
        else if (inTypeEnvironnement)
        {
            procInTypeEnvironnement(localName);
        }
        else if (inPersonne)
        {
            procInTypePersonne(localName);
        }
        else if (inConfig)
        {
            procInTypeConfig(localName);
        }
        else if (inCarotte)
        {
            procInTypeCarotte(localName);
        }


        else if (inTypePrelevement)
        {
            procInTypePrelevement(localName);
        }
        else if (inTypeMatiere)
        {
            procInTypeMatiere(localName);
        }
        else if (inPlateforme)
        {
            procInPlateforme(localName);
        }
        else if (inUnite)
        {
            procInUnite(localName);
        }

        // Cleared after every closing tag, so a parent element sees only the text that came after
        // its last child closed.
        sbCarsLus = new StringBuffer();

    }

    /**
     * Characters handles the text of the XML file
     */
    @Override
    public void characters(char[] ch, int start, int len) throws SAXException
    {
        // Each chunk is appended as is. Leading and trailing blanks of a value are dropped in
        // endElement, so whitespace between two chunks the parser delivers for the same text stays.
        String s = new String(ch, start, len);

        if (sbCarsLus == null)
        {
            sbCarsLus = new StringBuffer();
        }

        sbCarsLus.append(s);
    }


    /**
     * Indique la presence d'une erreur d'analyse (balise non valide)
     */
    @Override
    public void warning(SAXParseException parseException) throws SAXException
    {
        // Any parser warning counts as a problem, so even a warning makes the add methods discard
        // the parsed items.
        bigPB = true;
        Log.i(TAG, "XmlReferentiel2Web... : Avertissement : "+parseException);
    }

    /**
     * Indique la presence d'une erreur non fatale (balise non valide mais peut continuer)
     */
    @Override
    public void error(SAXParseException parseException) throws SAXException
    {
        // Parsing may go on after a non-fatal error, but the add methods will discard its results.
        bigPB= true;
        Log.i(TAG, "XmlReferentiel2Web... : Erreur non fatale : "+parseException);
    }

    /**
     * Indique la presence d'une erreur d'analyse (balise non valide et ne peut continuer)
     */
    @Override
    public void fatalError(SAXParseException parseException) throws SAXException
    {
        // Does not rethrow, unlike DefaultHandler's own fatalError, so any stop in parsing comes
        // from the parser itself.
        bigPB = true;
        Log.i(TAG, "XmlReferentiel2Web... : Erreur fatale : "+parseException);
    }
}
