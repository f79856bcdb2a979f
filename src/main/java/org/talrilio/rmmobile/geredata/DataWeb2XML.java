/*
 * Acts as an abstract SAX XMLReader that produces XML instead of parsing it: subclasses call the
 * protected write helpers, which push whitespace, startElement, characters and endElement events
 * to the ContentHandler given through setContentHandler. That handler must be set before any
 * helper runs. Indentation is sent as ignorableWhitespace using the INDENT constants, and each
 * helper nests its children one INDENT deeper than its own tag. All text goes through verifUnicode
 * first. Writing a file description can also move that file on disk.
 */
package org.talrilio.rmmobile.geredata;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.shared.CommentaireSuivi;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.utils.FonctionsFichiers;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public abstract class DataWeb2XML implements XMLReader{

	/**
	 * Receives every event; null until setContentHandler is called.
	 */
	protected ContentHandler handler;
	/**
	 * Empty namespace URI; each element name is passed as both its local and its qualified name.
	 */
	protected String nsu = "";
	/**
	 * Shared empty attribute set for elements that have no attributes.
	 */
	protected Attributes attsVide = new AttributesImpl();
	protected AttributesImpl atts = null;

	protected final String INDENT = "    "; 
	/**
	 * Each level is a newline followed by four more spaces: INDENT2 is "\n" plus 8 spaces.
	 * INDENT11 is just a newline.
	 */
	protected final String INDENT1 = "\n" + INDENT; 
	protected final String INDENT2 = INDENT1 + INDENT; 
	protected final String INDENT3 = INDENT2 + INDENT ;
	protected final String INDENT4 = INDENT3 + INDENT; 
	protected final String INDENT5 = INDENT4 + INDENT; 
	protected final String INDENT6 = INDENT5 + INDENT; 
	protected final String INDENT7 = INDENT6 + INDENT;
	protected final String INDENT11 = "\n";


	/**
	 * Does nothing in this class; output is driven by the write helpers, not by parsing.
	 */
	@Override
	public void parse(InputSource input) throws IOException, SAXException {
	}


	/**
	 * Emits one leaf element: leading whitespace, start tag, cleaned text, end tag. sVal must not
	 * be null; the three-argument overload turns null into "". Using the original length is
	 * correct because verifUnicode returns one char for each char.
	 */
	protected void ecrireBalise(String name, String sVal, String indent, Attributes attribs) throws SAXException {

				int startIndex = 0;
				int textLength = sVal.length();

				handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());

				handler.startElement(nsu, name, name, attribs);

				char [] newVal = verifUnicode(sVal);

				handler.characters(newVal, startIndex, textLength);

				handler.endElement(nsu, name, name);
	}


	// Replaces characters not allowed in XML 1.0 with '_'
	protected char[] verifUnicode(String sVal)
	{
				char[] newVal = sVal.toCharArray();
				for(int i = 0 ; i < newVal.length ; i++)
				{
					if(newVal[i] == 0x9 ||
							newVal[i] == 0xA ||
							newVal[i] == 0xD ||
							(0x20 <= newVal[i] && newVal[i] <= 0xD7FF) ||
							(0xE000 <= newVal[i] && newVal[i] <= 0xFFFD) ||
							(Character.isHighSurrogate(newVal[i]) && i + 1 < newVal.length && Character.isLowSurrogate(newVal[i + 1])) ||
							(Character.isLowSurrogate(newVal[i]) && i > 0 && Character.isHighSurrogate(newVal[i - 1])) ||
							(0x10000 <= newVal[i] && newVal[i] <= 0x10FFFF))
					{

					}
					else
					{
						// Each replaced char is logged at info level before it is overwritten.
						Log.i("verifUnicode", "Caractère invalide : "  + newVal[i]);
						newVal[i] = '_';
					}
				}

				return newVal;
		
	}

	protected void ecrireBalise(String name, String sVal, String indent) throws SAXException {
		ecrireBalise(name, sVal == null?"":sVal, indent, this.attsVide);
	}

	/**
	 * A null person writes nothing. Otherwise it writes an element named after fonction with _nom,
	 * _prenom and _mel children. For example, "chef" gives <chef><chef_nom>…</chef_nom>…</chef>.
	 */
	protected void ecrirePersonnel(Personnel pweb, String fonction, String indent) throws SAXException
	{
		if(pweb == null)
			return;

		handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
		handler.startElement(nsu, fonction, fonction, attsVide);

		ecrireBalise(fonction + "_nom", pweb.getNom(), indent + INDENT);
		ecrireBalise(fonction + "_prenom", pweb.getPrenom(), indent + INDENT);
		ecrireBalise(fonction + "_mel", pweb.getEmail(), indent + INDENT);

		// The closing tag gets the same indent as the opening one, so the two line up.
		handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
		handler.endElement(nsu, fonction, fonction);
	}

	/**
	 * A null description writes nothing. Otherwise it writes _nom_srv, _nom_org and _desc
	 * children, plus three date children for logger files and height and width for image files.
	 * Both flags are checked on their own, so a file can get both groups.
	 */
	protected void ecrireFichierDesc(DescriptionFichier fdesc, String fonction, String indent) throws SAXException
	{
		if(fdesc == null)
			return;

		handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
		handler.startElement(nsu, fonction, fonction, attsVide);

		String filenameSrv;

		// Files still in the temp directory are moved to the raw files directory of the day
		if(fdesc.getNomFichierSrv().startsWith(RootParams.getUNITROOTTEMP()))
		{
			Calendrier calJour = new Calendrier();

			String dirdest = RootParams.getUNITROOTFICHIERSBRUTS(calJour);

			File fdir = new File(dirdest);

			if(!fdir.isDirectory())
				fdir.mkdirs();

			// Example: with unit root "/u/", "/u/TEMP/a.jpg" goes to
			// "/u/FICHIERSBRUTS/1234/a.jpg".
			String fdest = dirdest + fdesc.getNomFichierSrv().replaceFirst(RootParams.getUNITROOTTEMP(), "");

			FonctionsFichiers.deplacer(fdesc.getNomFichierSrv(), fdest, false);
			// The path written is relative to the unit root, here "FICHIERSBRUTS/1234/a.jpg".
			filenameSrv = fdest.replaceFirst(RootParams.getUNITROOT(), "");
		}
		else
			filenameSrv = fdesc.getNomFichierSrv();


		ecrireBalise(fonction + "_nom_srv", filenameSrv, indent + INDENT);
		ecrireBalise(fonction + "_nom_org", fdesc.getNomFichierOrg(), indent + INDENT);
		ecrireBalise(fonction + "_desc", fdesc.getDescription(), indent + INDENT);

		if(fdesc.isLoggerFile())
		{
			Calendrier calrelev = new Calendrier(fdesc.getDateReleve());
			Calendrier caldeb = new Calendrier(fdesc.getDateDebutLog());
			Calendrier calfin = new Calendrier(fdesc.getDateFinLog());

			ecrireBalise(fonction + "_date_releve", calrelev.toString(RootParams.getFormatXMLDate()), indent + INDENT);
			ecrireBalise(fonction + "_date_debut_log", caldeb.toString(RootParams.getFormatXMLDate()), indent + INDENT);
			ecrireBalise(fonction + "_date_fin_log", calfin.toString(RootParams.getFormatXMLDate()), indent + INDENT);
		}

		if(fdesc.isImageFile())
		{
			ecrireBalise(fonction + "_hauteur", Integer.toString(fdesc.getHeight()), indent + INDENT);
			ecrireBalise(fonction + "_largeur", Integer.toString(fdesc.getWidth()), indent + INDENT);
		}

		handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());

		handler.endElement(nsu, fonction, fonction);
	}

	protected void ecrireGeoloc(GeoLoc geoloc, String indent) throws SAXException
	{
		ecrireGeoloc("geoloc", geoloc, indent);
	}

	/**
	 * geoloc must not be null. Latitude, longitude and altitude get 9 decimals and precision gets
	 * 2. A missing acquisition date gives an empty date_acq element.
	 */
	protected void ecrireGeoloc(String nomBalise, GeoLoc geoloc, String indent) throws SAXException
	{
		double[] latlon = geoloc.getLatLonPoint();

		handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
		handler.startElement(nsu, nomBalise, nomBalise, attsVide);

		// String.format follows the default locale, so a decimal comma is turned into a dot: 45.5
		// becomes "45.500000000" either way.
		String lat = String.format("%.9f", latlon[0]).replace(',', '.');
		String lon = String.format("%.9f", latlon[1]).replace(',', '.');
		String alt  = String.format("%.9f", geoloc.getAltitude()).replace(',', '.');
		String prec = String.format("%.2f", geoloc.getPrecision()).replace(',', '.');
		String datacq;

		if(geoloc.getDateAcq() == null)
			datacq = "";
		else
			datacq = geoloc.getDateAcq().toString(RootParams.getFormatXMLDate());

		String acqgps = geoloc.getContourType().toString();

		ecrireBalise("latitude", lat, indent + INDENT);
		ecrireBalise("longitude", lon, indent + INDENT);
		ecrireBalise("altitude", alt, indent + INDENT);
		ecrireBalise("precision_gps", prec, indent + INDENT);
		ecrireBalise("date_acq", datacq, indent + INDENT);
		ecrireBalise("acq_gps_type", acqgps, indent + INDENT);

		handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());

		handler.endElement(nsu, nomBalise, nomBalise);
	}

	/**
	 * Writes only the point label, latitude and longitude, with the same locale-proof 9-decimal
	 * format as ecrireGeoloc.
	 */
	protected void ecrireAncre(String nomBalise, String point, GeoLoc geoloc, String indent) throws SAXException
	{
		double[] latlon = geoloc.getLatLonPoint();

		handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
		handler.startElement(nsu, nomBalise, nomBalise, attsVide);

		String lat = String.format("%.9f", latlon[0]).replace(',', '.');
		String lon = String.format("%.9f", latlon[1]).replace(',', '.');;
		String alt  = String.format("%.9f", geoloc.getAltitude()).replace(',', '.');;

		ecrireBalise("point", point, indent + INDENT);
		ecrireBalise("latitude", lat, indent + INDENT);
		ecrireBalise("longitude", lon, indent + INDENT);

		handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());

		handler.endElement(nsu, nomBalise, nomBalise);
	}

	/**
	 * The suivis_<type> wrapper is always written; a null or empty array leaves it empty. Each
	 * entry becomes a suivi_<type> element with date_suivi and commentaire_suivi one level deeper.
	 */
	protected void ecrireSuivi(CommentaireSuivi[] tcommSuivi, String suivitype,  String indent) throws SAXException
	{
		handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
		handler.startElement(nsu, "suivis_" + suivitype, "suivis_" + suivitype, attsVide);

		if(tcommSuivi != null  && tcommSuivi.length > 0)
		{

			for(CommentaireSuivi s : tcommSuivi)
			{
				String indent2 = indent + INDENT;

				handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
				handler.startElement(nsu, "suivi_" + suivitype, "suivi_" + suivitype, attsVide);

				Calendrier cals = new Calendrier(s.getDate());

				ecrireBalise("date_suivi", cals.toString(RootParams.getFormatXMLDate()), indent2 + INDENT);
				ecrireBalise("commentaire_suivi", s.getCommentaire(), indent2 + INDENT);

				handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
				handler.endElement(nsu, "suivi_" + suivitype, "suivi_" + suivitype);
			}
		}

		handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
		handler.endElement(nsu, "suivis_" + suivitype, "suivis_" + suivitype);

	}

	@Override
	public void setContentHandler(ContentHandler handler) {
			this.handler = handler;
	}

	@Override
	public ContentHandler getContentHandler() {
		return this.handler;
	}

	@Override
	public void setErrorHandler(ErrorHandler handler) {
	}

	@Override
	public ErrorHandler getErrorHandler() {
		return null;
	}

	@Override
	public void parse(String systemId) throws IOException, SAXException {
	}

	@Override
	public DTDHandler getDTDHandler() {
		return null;
	}

	@Override
	public EntityResolver getEntityResolver() {
		return null;
	}

	@Override
	public void setEntityResolver(EntityResolver resolver) {
	}

	@Override
	public void setDTDHandler(DTDHandler handler) {
		
	}

	@Override
	public Object getProperty(String name) {
		return null;
	}

	@Override
	public void setProperty(String name, Object value) {
		
	}

	@Override
	public void setFeature(String name, boolean value) {
		
	}

	@Override
	public boolean getFeature(String name) {
		return false;
	}
}
