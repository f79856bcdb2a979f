/*
 * Streams sample records as SAX events to a content handler, building a samples document that
 * points to the geosamples sample schema. One constructor takes cores: a single-run list and/or
 * long cores, plus the type to save. The other takes sample sheets, which bluffAsCarotte turns
 * into Carotte objects. parse opens the root element and dispatches to traiteSingleRun,
 * traiteMultiRuns or the sheet loop. Every record ends in ecrireOneSample, which wraps
 * ecrireParams in a sample element. The handler, atts, nsu and attsVide come from DataWeb2XML, and
 * parse fails when no handler is set.
 */
package org.talrilio.rmmobile.rmission1.synchro;

import java.io.IOException;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.geredata.DataWeb2XML;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class GereXMLSESAR extends DataWeb2XML {
    /**
     * Long cores, each holding its pieces, written by traiteMultiRuns.
     */
    private List<CarotteLongue> lcarL;
    /**
     * Cores written one by one by traiteSingleRun. Either list may be null and is then skipped.
     */
    private List<Carotte> lCars;
    /**
     * Picks the export mode. DataType.SEC writes sections and core-catcher records; any other
     * value writes the cores themselves.
     */
    private DataType type2save;
    private List<Echantillon> lEch;
    /**
     * True for the core constructor and false for the sample-sheet constructor; it picks the
     * branch in parse.
     */
    private boolean parseCarotte = true;

    public GereXMLSESAR(List<CarotteLongue> lcarL, List<Carotte> lcars, DataType cartype) {
        super();
        this.lcarL = lcarL;
        lCars = lcars;
        type2save = cartype;
    }
    /**
     * In this mode lEch must not be null, because parse iterates it without a check.
     */
    public GereXMLSESAR(List<Echantillon> lech) {
        super();
        parseCarotte = false;
        lEch = lech;
    }

    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        try {
            // This exception is thrown inside the try, so the catch below takes it and the caller
            // receives the generic SAXException.
            if (handler == null) {
                throw new SAXException("No content handler");
            }

            // The namespace attributes go into the inherited atts field and are used only on the
            // root samples element.
            atts = new AttributesImpl();
            handler.startDocument();
            atts.addAttribute("", "", "xmlns", "", "http://app.geosamples.org");
            atts.addAttribute("", "", "xmlns:xsi", "", "http://www.w3.org/2001/XMLSchema-instance");
            atts.addAttribute("", "", "xsi:schemaLocation", "", "http://app.geosamples.org/samplev2.xsd");

            // Newlines sent as ignorable whitespace only lay out the output and carry no data.
            handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
            handler.startElement(nsu, "samples", "samples", atts);

            // When both lists are given, the single-run cores are written before the long cores.
            if(parseCarotte) { // Traitement deuis une carotte
                if (lCars != null) { // sur un seul bloc
                    traiteSingleRun(lCars);
                }
                if (lcarL != null) {
                    traiteMultiRuns(lcarL);
                }
            }
            else {
                // Traitement depuis une fiche d'echantillon
                for(Echantillon ec : lEch) {
                    // Turning each sheet into a Carotte lets both modes share the same
                    // ecrireOneSample path.
                    Carotte car = bluffAsCarotte(ec);
                    ecrireOneSample(car);
                }

            }



            handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
            handler.endElement(nsu, "samples", "samples");
            handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
            handler.endDocument();

        } catch (Exception e) {
            // Every failure lands here: a missing handler, a null value reached in ecrireParams,
            // or a handler error. A present handler still receives endDocument before the new
            // SAXException is thrown.
            e.printStackTrace();
            if (handler != null) {
                handler.endDocument();
            }
            throw new SAXException("Exception dans GereCoreXMLSESAR (BG)");
        }

    }

    /**
     * Passes the sheet's site, site code, environment type, material, number, mission,
     * responsibles and storage place to the Carotte constructor, then sets date, name, privacy
     * flag and geolocation. The type chosen here drives ecrireParams. SAMCORE gives Core Sub-Piece
     * and a parent IGSN prompt; ECH gives Individual Sample with blank size and depth.
     */
    private Carotte bluffAsCarotte(Echantillon ec) {
        Carotte car = new Carotte(ec.getSiteGeo(), ec.getCodeSite(), ec.getTypeEnvironnement(),
                ec.getMatiere(),null, ec.getNumEchantillon(),
                null, ec.getMission(), ec.getResponsables(), ec.getLieuStockage());
        car.setDatePrelevement(ec.getDatePrelevement());
        car.setNomCarotte(ec.getNomEchantillon());
        car.setPrivate(ec.getPrivate());
        car.setGeoloc(ec.getGeoloc());
        if(ec.isFromCore()) {
            car.setCarType(DataType.SAMCORE);
        }
        else {
            car.setCarType(DataType.ECH);
        }
        return car;
    }

    private void traiteMultiRuns(List<CarotteLongue> lcarL) throws IOException, SAXException {
        // Outside section mode, each long core with at least one piece writes a virtual composite
        // record from toVirtual first, then its non-aborted pieces. A long core whose piece list
        // is null or empty writes nothing.
        if(type2save != DataType.SEC) {
            // Carotte virtuelle composite et/ou piéces non paramétrée ---------------------------------------------
            for (CarotteLongue carL : lcarL) { // Exporte recup du pilonage aussi
                if(carL.getlCarottes() != null && carL.getlCarottes().size() > 0) {
                    Carotte virt = carL.toVirtual();
                    ecrireOneSample( virt);
                    for(Carotte carotte : carL.getlCarottes()) {
                        if (carotte.isAborted()) continue;
                        ecrireOneSample(carotte);
                    }
                }
            }
        }
        else {
            // enregistres les sections ----------------------------------------------------------------
            for (CarotteLongue carL : lcarL) {
                // In section mode, pieces go to traiteCoreSection without the aborted check used
                // above.
                if(carL.getlCarottes() != null && carL.getlCarottes().size() > 0) {
                    for (Carotte carotte : carL.getlCarottes()) {
                        traiteCoreSection(carotte);
                   }
                }
            }

        }
    }

    /**
     * Uses the same two modes as traiteMultiRuns but for free-standing cores. No virtual composite
     * is written, and aborted cores are skipped only outside section mode.
     */
    private void traiteSingleRun(List<Carotte> lCars) throws IOException, SAXException {
        if(type2save != DataType.SEC) { // pas de gestion des section
            for (Carotte carotte : lCars) {
                if (carotte.isAborted()) continue;
                ecrireOneSample(carotte);
            }
        }
        else { // traitement avec section
         for (Carotte carotte : lCars) {
              traiteCoreSection(carotte);
             }
        }
    }

    /**
     * Writes each section of the core as its own record. When the core catcher was recovered, it
     * then writes the core itself as a sub-piece.
     */
    private void traiteCoreSection(Carotte carotte) throws IOException, SAXException {

        // Principe : si la carotte est prlevée sur un bulk à pilon, la section récup est donnée comme une section
        // les autres slots sont donns comme sections


        if(carotte.getlSections() != null && carotte.getlSections().size() > 0) {
            for (Carotte section : carotte.getlSections()) {
                ecrireOneSample(section);
            }
        }
        if(carotte.isRecupCoreCatcher()) {
            // On ecrit carotte principale avec le profil du core catcher -
            // /!\ gestion de determination du type carotte particulière
            DataType cartype = carotte.getCarType();
            // The core is retyped to SAMCORE only for this write, so ecrireParams emits Core
            // Sub-Piece, the parent IGSN prompt and a blank size. The finally block restores the
            // original type even if the write throws, because the object stays in the caller's
            // list.
            carotte.setCarType(DataType.SAMCORE);
            try {
                ecrireOneSample(carotte);
            } finally {
                carotte.setCarType(cartype);
            }
        }
    }

    /**
     * Each record is a sample element at a four-space indent with its fields at eight spaces, and
     * the closing tag starts on its own line.
     */
    void ecrireOneSample(Carotte carotte) throws SAXException {
        // Debut d'un sample
        handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
        handler.startElement(nsu, "sample", "sample", attsVide);

        ecrireParams(carotte);

        handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
        handler.endElement(nsu, "sample", "sample");
    }

    /**
     * Writes every field of one record in one fixed order, emitting empty elements where no value
     * is known, so each sample has the same element set. Material, environment type, the first
     * responsible, the sampling date and the mission are dereferenced directly, so they must be
     * non-null or parse reports a SAXException.
     */
    void ecrireParams(Carotte carotte) throws SAXException {
        //Ecriture la main
        ecrireBalise("user_code","Enter here your user code from MySESAR account","\n        ");
        // Types not listed here write no sample_type element at all.
        switch (carotte.getCarType()) {
            case CAR:
                ecrireBalise("sample_type","Core","\n        ");
                break;
            case VIRT:
                ecrireBalise("sample_type","Core","\n        ");
                break;
            case RUN:
                ecrireBalise("sample_type","Core Whole Round","\n        ");
                break;
            case PIL:
                ecrireBalise("sample_type","Core","\n        ");
                break;
            case SEC:
                ecrireBalise("sample_type","Core Section","\n        ");
                break;
            case SAMCORE:
                ecrireBalise("sample_type","Core Sub-Piece","\n        ");
                break;
            case ECH:
                ecrireBalise("sample_type","Individual Sample","\n        ");
                break;
            default:
                break;
        }

        ecrireBalise("name",carotte.getNomCarotte(),"\n        ");
        ecrireBalise("material",carotte.getCarMatiere().toString(),"\n        ");
        ecrireBalise("igsn","","\n        "); // une fois enregistré en local, normalement c'est plus besoin
        // Only sections and sub-pieces get a placeholder asking for the parent's IGSN; every other
        // type writes an empty parent_igsn.
        switch (carotte.getCarType()) {
            case SEC:
                ecrireBalise("parent_igsn","Enter here the IGSN of the parent core of this section","\n        ");
                break;
            case SAMCORE:
                ecrireBalise("parent_igsn","Enter here the IGSN of the parent core of this sample","\n        ");
                break;
            default:
                ecrireBalise("parent_igsn","","\n        ");
                break;
        }
        ecrireBalise("is_private",carotte.getPrivate(),"\n        ");
        ecrireBalise("publish_date","","\n        ");
        ecrireClassification();
        ecrireBalise("classification_comment","","\n        ");
        ecrireBalise("field_name","","\n        ");
        // Only virtual composites from traiteMultiRuns get a description, which tells that the
        // following records are their pieces.
        if(carotte.getCarType() == DataType.VIRT) {
            ecrireBalise("description", "Virtual core composed of core whole rounds described below", "\n        ");
        }
        else {
            ecrireBalise("description", "", "\n        ");
        }
        ecrireBalise("age_min","","\n        ");
        ecrireBalise("age_max","","\n        ");
        ecrireBalise("age_unit","","\n        ");
        ecrireBalise("geological_age","","\n        ");
        ecrireBalise("geological_unit","","\n        ");
        if(carotte.getCarType() != DataType.ECH) {
            ecrireBalise("collection_method", "", "\n        ");
            ecrireBalise("collection_method_descr", "", "\n        ");
        }
        else {
            ecrireBalise("collection_method", "", "\n        ");
            ecrireBalise("collection_method_descr", "", "\n        ");
        }
        // Length is written for every type except SAMCORE and ECH. String.format uses the default
        // locale, so a French device gives 12,5 and the replace turns it back into 12.5.
        if(carotte.getCarType() != DataType.SAMCORE && carotte.getCarType() != DataType.ECH) {
            ecrireBalise("size",String.format("%.1f",carotte.getCarLSedi()).replace(',','.'),"\n        ");
            ecrireBalise("size_unit","Centimeters", "\n        ");
        }
        else {
            ecrireBalise("size","","\n        ");
            ecrireBalise("size_unit","","\n        ");
        }
        ecrireBalise("sample_comment","","\n        ");
        ecrireBalise("purpose","","\n        ");
        // Latitude
        if(carotte.getGeoloc() != null && carotte.getGeoloc().getContourType() != GeolocModele.UNDEF) {
            double[] latlon = carotte.getGeoloc().getLatLonPoint();
            ecrireBalise("latitude",String.format("%.6f",latlon[0]).replace(',','.'),"\n        ");
            ecrireBalise("latitude_end","","\n        ");
            ecrireBalise("longitude",String.format("%.6f",latlon[1]).replace(',','.'),"\n        ");
            ecrireBalise("longitude_end","","\n        ");
            // With no decimals there is no separator, so elevation needs no comma replacement.
            ecrireBalise("elevation",String.format("%.0f",carotte.getGeoloc().getAltitude()),"\n        ");
            ecrireBalise("elevation_unit","Meters","\n        ");
            ecrireBalise("elevation_end","","\n        ");
        }
        else {
            ecrireBalise("latitude", "", "\n        ");
            ecrireBalise("latitude_end", "", "\n        ");
            ecrireBalise("longitude", "", "\n        ");
            ecrireBalise("longitude_end", "", "\n        ");
            ecrireBalise("elevation", "", "\n        ");
            ecrireBalise("elevation_unit", "", "\n        ");
            ecrireBalise("elevation_end", "", "\n        ");
        }
        ecrireBalise("vertical_datum","","\n        ");
        ecrireBalise("northing","","\n        ");
        ecrireBalise("easting","","\n        ");
        ecrireBalise("zone","","\n        ");
        ecrireBalise("navigation_type","","\n        ");
        // Location
        ecrireBalise("primary_location_type",carotte.getTypeEnvironnement().toString(),"\n        ");
        ecrireBalise("primary_location_name",carotte.getSiteGeo(),"\n        ");
        ecrireBalise("location_description", "" ,"\n        ");
        ecrireBalise("locality", "" ,"\n        ");
        ecrireBalise("locality_description", "" ,"\n        ");
        ecrireBalise("country", "" ,"\n        ");
        ecrireBalise("province", "" ,"\n        ");
        ecrireBalise("county", "" ,"\n        ");
        ecrireBalise("city", "" ,"\n        ");
        // The programme name comes from the mission's project only when both exist.
        if(carotte.getMission() != null && carotte.getMission().getProjet() != null) {
            ecrireBalise("cruise_field_prgrm", carotte.getMission().getProjet().getNomProjet(),"\n        ");
        }
        else {
            ecrireBalise("cruise_field_prgrm","","\n        ");
        }
        ecrireBalise("platform_type","","\n        ");
        ecrireBalise("platform_name","","\n        ");
        ecrireBalise("platform_descr","","\n        ");
        ecrireBalise("launch_platform_name","","\n        ");
        ecrireBalise("launch_id","","\n        ");
        ecrireBalise("launch_type_name","","\n        ");
        // Collection
        ecrireBalise("collector",carotte.getResponsables()[0].toString(),"\n        ");
        ecrireBalise("collector_detail","ORCID:"+ carotte.getResponsables()[0].getORCID(),"\n        ");
        // Start and end dates are the same sampling date, formatted with the pattern from
        // RootParams.
        ecrireBalise("collection_start_date",carotte.getDatePrelevement().toString(RootParams.getSESAR_XML_DATE_FORMAT()),"\n        ");
        ecrireBalise("collection_end_date",carotte.getDatePrelevement().toString(RootParams.getSESAR_XML_DATE_FORMAT()),"\n        ");
        // The mission's duration text serves as the date precision, and without a mission it falls
        // back to day.
        if(carotte.getMission() != null)
            ecrireBalise("collection_date_precision",carotte.getMission().getDuree(),"\n        ");
        else {
            ecrireBalise("collection_date_precision", "day", "\n        ");
        }
        // Archive info
        ecrireBalise("current_archive","","\n        ");
        ecrireBalise("current_archive_contact","","\n        ");
        ecrireBalise("original_archive",carotte.getLieuStockage(),"\n        ");
        // Needs a non-null mission and PI. The text reads as the PI's name followed by (ORCID:id).
        ecrireBalise("original_archive_contact",carotte.getMission().getPI().toString() +
                "(ORCID:"+carotte.getMission().getPI().getORCID()+")","\n        "); // ou contact mission ?
        // Position verticale
        if(carotte.getCarType() != DataType.ECH) {
            ecrireBalise("depth_min", Float.toString(carotte.getCarZTopSedi()), "\n        ");
            ecrireBalise("depth_max", Float.toString(carotte.getCarZBottomSedi()), "\n        ");
            ecrireBalise("depth_scale", "Meters", "\n        ");
        }
        else {
            ecrireBalise("depth_min", "", "\n        ");
            ecrireBalise("depth_max", "", "\n        ");
            ecrireBalise("depth_scale", "", "\n        ");
        }
        ecrireSampleOtherNames();
        ecrireExternalUrls();

    }

    /**
     * Writes classification as an empty element carrying the empty attribute set.
     */
    private void ecrireClassification() throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "", "xmlns", "", "http://app.geosamples.org");
        atts.addAttribute("", "", "xmlns:xs", "", "http://www.w3.org/2001/XMLSchema");
        atts.addAttribute("", "", "xmlns:xsi", "", "http://www.w3.org/2001/XMLSchema-instance");
        atts.addAttribute("", "", "xsi:schemaLocation", "", "http://app.geosamples.org/classifications.xsd");

        handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());

        handler.startElement(nsu, "classification", "classification", attsVide);
        handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
        handler.endElement(nsu, "classification", "classification");
    }

    /**
     * Writes one external_url placeholder with empty url, description and url_type, nested under
     * external_urls at twelve and sixteen spaces of indent.
     */
    private void ecrireExternalUrls() throws SAXException {
        handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
        handler.startElement(nsu, "external_urls", "external_urls", attsVide);

            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.startElement(nsu, "external_url", "external_url", attsVide);
                ecrireBalise("url", "" ,"\n                ");
                ecrireBalise("description", "" ,"\n                ");
                ecrireBalise("url_type", "" ,"\n                ");
            handler.ignorableWhitespace("\n            ".toCharArray(), 0, "\n            ".length());
            handler.endElement(nsu, "external_url", "external_url");


        handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
        handler.endElement(nsu, "external_urls", "external_urls");
    }

    /**
     * Writes a sample_other_names block holding a single empty sample_other_name.
     */
    private void ecrireSampleOtherNames() throws SAXException {
        // Possibilité de détailler si vide?
        handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
        handler.startElement(nsu, "sample_other_names", "sample_other_names", attsVide);
            ecrireBalise("sample_other_name", "" ,"\n            ");
        handler.ignorableWhitespace("\n        ".toCharArray(), 0, "\n        ".length());
        handler.endElement(nsu, "sample_other_names", "sample_other_names");
    }
}
