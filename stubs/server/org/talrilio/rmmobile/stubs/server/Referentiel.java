package org.talrilio.rmmobile.stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN, not part of the app: the data of StandInServer (the stand-in for the unreachable
 * coring server). It holds the known units with their people and the lists shared by all units,
 * and builds the answer of ref.php in the element names read by
 * src/main/java/org/talrilio/rmmobile/xmlparsers/XmlReferentiel2Web.java.
 * Ids, names, diameters and liner lengths must stay stable: the app re-resolves saved configs by
 * id or by name + diameter + liner, and materials, platforms and environments by English name.
 */
public final class Referentiel
{
    /** Known units: code (upper case) -> people {id, nom, prenom, orcid, email}. */
    static final Map<String, String[][]> UNITES = new LinkedHashMap<>();
    static
    {
        UNITES.put("ABC", new String[][] {
            {"101", "Dupont", "Jean", "0000-0002-1825-0097", "jean.dupont@abc.example"},
            {"102", "Lefèvre", "Élise", "", "elise.lefevre@abc.example"},
            {"103", "Moreau", "Luc", "", "luc.moreau@abc.example"}});
        UNITES.put("LIMNO", new String[][] {
            {"201", "Garnier", "Anne", "0000-0001-5109-3700", "anne.garnier@limno.example"},
            {"202", "Rossi", "Paolo", "", "paolo.rossi@limno.example"}});
    }

    static final String[] TAGS_PERSONNE = {"id", "nom", "prenom", "orcid", "email", "codeunite"};

    static final String[] TAGS_PRELEVEMENT = {"id", "nom_en", "nom_fr", "description_en", "description_fr"};
    static final String[][] TYPES_PRELEVEMENT = {
        {"1", "Core", "Carotte", "Cylindrical sediment core", "Carotte cylindrique de sédiment"},
        {"2", "Core Section", "Section de carotte", "Section cut from a core", "Tronçon coupé dans une carotte"},
        {"3", "Individual Sample", "Échantillon individuel", "Sample taken by hand", "Échantillon pris à la main"}};

    static final String[] TAGS_MATIERE = {"nom_en", "nom_fr", "description_en", "description_fr"};
    static final String[][] MATIERES = {
        {"Sediment", "Sédiment", "Unconsolidated sediment", "Sédiment meuble"},
        {"Peat", "Tourbe", "Organic peat", "Tourbe organique"},
        {"Soil", "Sol", "", ""},
        {"Rock", "Roche", "", ""},
        {"Water", "Eau", "", ""}};

    static final String[] TAGS_PLATEFORME = {"id", "nom_en", "nom_fr"};
    static final String[][] PLATEFORMES = {
        {"1", "Boat", "Bateau"},
        {"2", "Raft", "Radeau"},
        {"3", "Ice", "Glace"},
        {"4", "Land", "Terre ferme"}};

    /** Corer configs; all lengths are whole numbers (the app reads them with Long.parseLong). */
    static final String[] TAGS_CONFIG = {"id", "nom", "carottier", "config-corer-type", "diametre",
        "longueurLiner", "longueurPiston", "longueurPertePiston", "longueurTrousseCoupante",
        "longueurExtracteur", "longueurPointe"};
    static final String[][] CONFIGS = {
        // gravity pilot corers: no liner length, so the app offers them as PILOTE/SINGLE, not MULTI
        {"501", "UWITEC PILOTE 90", "UWITEC PILOTE", "Gravity", "90", "0", "0", "0", "0", "0", "0"},
        {"502", "UWITEC PILOTE 63", "UWITEC PILOTE", "Gravity", "63", "0", "0", "0", "0", "0", "0"},
        // piston corers: diameter and liner set, so usable for MULTI runs
        {"503", "UWITEC NIEDERREITER 63-3m TC", "UWITEC NIEDERREITER", "Piston", "63", "300", "24", "12", "5", "4", "0"},
        {"504", "UWITEC NIEDERREITER 90-2m PO", "UWITEC NIEDERREITER", "Piston", "90", "200", "32", "15", "10", "6", "6"},
        {"505", "UWITEC USINGER 90 2m", "UWITEC USINGER", "Piston", "90", "210", "226", "16", "0", "0", "0"},
        // the export writes a half-round sample when config-corer-type contains RUSSE
        {"506", "RUSSIAN CORER 50 - 1m", "RUSSIAN CORER", "Russe", "46", "100", "0", "0", "0", "0", "0"}};

    static final String[] TAGS_ENVIRONNEMENT = {"idtype", "id", "nom_en", "nom_fr", "description_en", "description_fr"};
    /** Environment zones: {zone_en, zone_fr} followed by its sub-zones {idtype, id, nom_en, nom_fr, description_en, description_fr}. */
    static final String[][][] ENVIRONNEMENTS = {
        {{"Lake", "Lac"},
            {"1", "11", "Deep basin", "Bassin profond", "", ""},
            {"1", "12", "Littoral", "Littoral", "", ""},
            {"1", "13", "Delta", "Delta", "", ""}},
        {{"Marine", "Marin"},
            {"2", "21", "Continental shelf", "Plateau continental", "", ""},
            {"2", "22", "Slope", "Talus", "", ""}},
        {{"Peat bog", "Tourbière"},
            {"3", "31", "Raised bog", "Tourbière bombée", "", ""}}};

    static final String[] TAGS_CAROTTE = {"nom", "pi", "repository", "latitude", "longitude"};
    /** Old cores, named <site><yy>-<n> (single run) or <site><yy>-<roman> (multi runs). */
    static final String[][] CAROTTES = {
        {"LAC23-1", "Dupont Jean", "ABC core store", "45.123456", "5.876543"},
        {"LAC23-2", "Dupont Jean", "ABC core store", "45.124010", "5.877102"},
        {"BOU23-I", "Garnier Anne", "LIMNO repository", "45.712300", "5.861200"},
        {"BOU23-II", "Garnier Anne", "LIMNO repository", "45.713050", "5.860480"}};

    private Referentiel()
    {
    }

    /** Upper-cased, trimmed code of a known unit, or null. */
    public static String codeConnu(String code)
    {
        String c = code == null ? "" : code.trim().toUpperCase();
        return UNITES.containsKey(c) ? c : null;
    }

    /** The referential of unit code (case-insensitive); unknown units get recorded=false and no people. */
    public static String toXml(String code)
    {
        String c = code.trim().toUpperCase();
        String[][] personnes = UNITES.get(c);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<referentiel>\n");
        sb.append("  <unite>\n");
        balise(sb, "    ", "code", c);
        balise(sb, "    ", "recorded", Boolean.toString(personnes != null));
        sb.append("  </unite>\n");

        sb.append("  <personne>\n");
        if (personnes != null)
        {
            for (String[] p : personnes)
            {
                option(sb, TAGS_PERSONNE, new String[] {p[0], p[1], p[2], p[3], p[4], c});
            }
        }
        sb.append("  </personne>\n");

        section(sb, "typePrelevement", TAGS_PRELEVEMENT, TYPES_PRELEVEMENT);
        section(sb, "material", TAGS_MATIERE, MATIERES);
        section(sb, "platformtype", TAGS_PLATEFORME, PLATEFORMES);
        section(sb, "config", TAGS_CONFIG, CONFIGS);

        // zone_en and zone_fr must close before the options of their optgroup
        sb.append("  <typeEnvironnement>\n");
        for (String[][] zone : ENVIRONNEMENTS)
        {
            sb.append("    <optgroup>\n");
            balise(sb, "      ", "zone_en", zone[0][0]);
            balise(sb, "      ", "zone_fr", zone[0][1]);
            for (int i = 1; i < zone.length; i++)
            {
                sb.append("  ");
                option(sb, TAGS_ENVIRONNEMENT, zone[i]);
            }
            sb.append("    </optgroup>\n");
        }
        sb.append("  </typeEnvironnement>\n");

        section(sb, "carotte", TAGS_CAROTTE, CAROTTES);
        return sb.append("</referentiel>\n").toString();
    }

    private static void section(StringBuilder sb, String nom, String[] tags, String[][] lignes)
    {
        sb.append("  <").append(nom).append(">\n");
        for (String[] l : lignes)
        {
            option(sb, tags, l);
        }
        sb.append("  </").append(nom).append(">\n");
    }

    private static void option(StringBuilder sb, String[] tags, String[] valeurs)
    {
        sb.append("    <option>");
        for (int i = 0; i < tags.length; i++)
        {
            balise(sb, "", tags[i], valeurs[i]);
        }
        sb.append("</option>\n");
    }

    private static void balise(StringBuilder sb, String indent, String tag, String val)
    {
        sb.append(indent).append('<').append(tag).append('>');
        for (char ch : val.toCharArray())
        {
            switch (ch)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(ch);
            }
        }
        sb.append("</").append(tag).append('>');
        if (!indent.isEmpty())
        {
            sb.append('\n');
        }
    }
}
