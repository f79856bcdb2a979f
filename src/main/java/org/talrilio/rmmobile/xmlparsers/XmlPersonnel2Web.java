/*
 * Builds one Personnel record from an XML document fed through SAX callbacks. characters collects
 * text into a shared buffer. endElement trims that text, stores it in the field named by the
 * closing tag, then empties the buffer. Between photo_description tags, closing tags fill a
 * DescriptionFichier instead. Any parser warning or error marks the result as bad, and
 * getPersonnelWeb, called after parsing, then returns null.
 */
package org.talrilio.rmmobile.xmlparsers;

import android.util.Log;

import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlPersonnel2Web extends DefaultHandler{

	
	/**
	 * Text of the element now being closed, filled by characters and emptied after every closing
	 * tag, so nested or sibling elements never see each other's text.
	 */
	private StringBuffer sbCarsLus;
	/**
	 * Set by warning, error or fatalError and never cleared, so one problem anywhere makes
	 * getPersonnelWeb return null.
	 */
	private boolean bigPB;
	private String nom;
	private String prenom;
	private String tel;
	private String mel;
	private Long bddId;
	private String laboratoire;
	private String equipe;
	private String renseignements;
	private String passwd;
	private String orcid;
	
	/**
	 * True from the photo_description start tag to its end tag; while set, endElement routes
	 * closing tags to procInUnPhotoDesc and leaves the person fields alone.
	 */
	private boolean inUnePhotoDesc;
	private DescriptionFichier photoDescCour;
	
	
	public XmlPersonnel2Web() {		
		photoDescCour = null;
	}



	@Override
	public void startDocument() {
		sbCarsLus = new StringBuffer();		
	}

	/**
	 * Uses the last value seen for each field; a tag that never appeared leaves its field null,
	 * bddId included. If a tag appears twice, the later text wins.
	 */
	public Personnel getPersonnelWeb() {
		if(bigPB)
			return null;
		Personnel pweb = 
			new Personnel(
					nom, prenom, tel, mel, laboratoire, equipe, renseignements,
					passwd);	
		pweb.setORCID(orcid);
		pweb.setBddId(bddId);
		return pweb;
	}



	@Override
	public void endDocument() {
		if(bigPB)
			Log.i(":XmlPersonnel2Web", "Fin XmlPersonnel2Web : ATTENTION : Des erreurs ont ete signalees... Fichiers resultat incorrect");
	}

	@Override
	public void startElement(
			String namespace, String localName, String qname, Attributes attr)
	throws SAXException {
		if( localName.equalsIgnoreCase("photo_description")) {
			inUnePhotoDesc = true;
			photoDescCour = new DescriptionFichier();
		}
	}
	
	/**
	 * The three child tags copy the trimmed buffer into the current description; any other tag
	 * inside the section is ignored.
	 */
	private void procInUnePhotoDesc(String localName) {
		if( localName.equalsIgnoreCase("photo_description") ) {
			inUnePhotoDesc = false;			
		}
		else if( localName.equalsIgnoreCase("photo_description_nom_org") )   {
			photoDescCour.setNomFichierOrg(new String(sbCarsLus));
		}
		else if( localName.equalsIgnoreCase("photo_description_nom_srv") )   {
			photoDescCour.setNomFichierSrv(new String(sbCarsLus));
		}
		else if( localName.equalsIgnoreCase("photo_description_desc") )   {
			photoDescCour.setDescription(new String(sbCarsLus));
		}				
	}

	@Override
	public void endElement(String nameSpaceURI, String localName, String rawName)
	throws SAXException {
		// Whitespace at the edges of the whole text is dropped once the element closes.
		sbCarsLus = new StringBuffer(sbCarsLus.toString().trim());
		// Inside a photo section, a closing tag such as nom does not overwrite the person's nom.
		if(inUnePhotoDesc) 
			procInUnePhotoDesc(localName);
		else {
			if( localName.equalsIgnoreCase("id") ) {		
				// Text that is not a whole number, for example "abc" or an empty element, gives
				// bddId 0 rather than stopping the parse; " 42 " has already been trimmed to "42"
				// and gives 42.
				try {
					bddId = Long.valueOf(new String(sbCarsLus));
				} catch(NumberFormatException e) {
					bddId = 0L;
				}
			}
			else if( localName.equalsIgnoreCase("nom") )  		
				nom = new String(sbCarsLus);
			else if( localName.equalsIgnoreCase("prenom") )  	
				prenom = new String(sbCarsLus);
			else if( localName.equalsIgnoreCase("tel") ) 	
				tel = new String(sbCarsLus);
			else if( localName.equalsIgnoreCase("mel") ) 		
				mel = new String(sbCarsLus);
			else if( localName.equalsIgnoreCase("laboratoire") )   
				laboratoire = new String(sbCarsLus);
			else if( localName.equalsIgnoreCase("equipe") )   
				equipe = new String(sbCarsLus);
			else if( localName.equalsIgnoreCase("renseignements") )   
				renseignements = new String(sbCarsLus);
			else if( localName.equalsIgnoreCase("passwd") )  	
				passwd = new String(sbCarsLus);
			else if( localName.equalsIgnoreCase("orcid") )  	
				orcid = new String(sbCarsLus);
		}					
		// the text read belongs to the element just closed
		sbCarsLus = new StringBuffer();
	}


	@Override
	public void characters(char[] ch, int start, int len)
	throws SAXException {
		// Each chunk is appended as is; the whole text is trimmed in endElement.
		String s = new String(ch, start, len);
		// The buffer is null if text arrives before startDocument has run.
		if(sbCarsLus == null)
			sbCarsLus = new StringBuffer();
		sbCarsLus.append(s);						
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		// Even a warning makes the whole result be discarded.
		bigPB = true;
		Log.i(":XmlPersonnel2Web", "XmlPersonnel2Web... : Avertissement : " + e);
	}
	@Override
	public void error(SAXParseException e) throws SAXException {
		bigPB = true;		
		Log.i(":XmlPersonnel2Web", "XmlPersonnel2Web... : Erreur non fatale : " + e);
	}
	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		bigPB = true;
		Log.i(":XmlPersonnel2Web", "XmlPersonnel2Web... : Erreur fatale : " + e);
	}


}
