/*
 * Builds one Projet from an XML document fed through SAX callbacks. startElement sets a mode flag
 * when a responsable_projet, suivi_projet, fichier_description or motcle section opens. Closing
 * tags inside that section go to the matching proc method, which fills a current object and adds
 * it to a list when the section closes. Closing tags outside any section fill the project fields,
 * and the dates are parsed with the format from RootParams. startDocument must run before any
 * element so that the buffer and lists exist. A parser problem or an unparseable project date sets
 * bigPB, and getProjetWeb then returns null.
 */
package org.talrilio.rmmobile.xmlparsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Projet;
import org.talrilio.rmmobile.data.shared.CommentaireSuivi;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.utils.Calendrier;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlProjet2Web extends DefaultHandler{

	/**
	 * Text of the element now being closed; characters appends to it, and endElement trims it,
	 * uses it, then replaces it with an empty buffer.
	 */
	private StringBuffer sbCarsLus; 
	/**
	 * Sticky failure flag; once set, getProjetWeb returns null.
	 */
	private boolean bigPB;
	private String nomProjet;
	private String description;
	private Calendrier dateDebut;
	private Calendrier dateFin;
	private Calendrier dateMaj;
	private String motcles;
	
	private boolean inUnRespProjet;
	private List<Personnel> lrespProjet;
	private Personnel respProjetCour;
	
	private boolean inUnSuivi;
	private List<CommentaireSuivi> lcommSuivi;
	private CommentaireSuivi commSuiviCour;
	
	private boolean inUnMotCle;
	
	private boolean inUnFichierDesc;
	private List<DescriptionFichier> lfichierDesc;
	private DescriptionFichier fichierDescCour;
	
	private Long bddId; 	

	
	
	/**
	 * Only flags and references are reset here; the lists, the buffer and motcles are created in
	 * startDocument.
	 */
	public XmlProjet2Web() {		
		sbCarsLus = null; 
		bigPB = false;
		inUnSuivi = false;
		inUnMotCle = false;
		inUnFichierDesc = false;
		lcommSuivi = null;
		commSuiviCour = null;
		lfichierDesc = null;
		fichierDescCour = null;
	}



	@Override
	public void startDocument() {
		sbCarsLus = new StringBuffer();		
		// The empty string tells procInUnMotCle that no keyword has been added yet.
		motcles = "";
		lrespProjet = new ArrayList<Personnel>();
		lcommSuivi = new ArrayList<CommentaireSuivi>();
		lfichierDesc = new ArrayList<DescriptionFichier>();		
	}

	/**
	 * Empty lists become null arrays, not zero-length ones. For example, two responsable_projet
	 * sections give a two-element array, and none gives null.
	 */
	public Projet getProjetWeb() {
		if(bigPB)
			return null;
		Personnel[] respProjet = null;
		if(lrespProjet != null && lrespProjet.size() > 0) {
			respProjet = new Personnel[lrespProjet.size()];
			respProjet = lrespProjet.toArray(respProjet);
		}
		CommentaireSuivi[] commentaireSuivi = null;
		if(lcommSuivi != null && lcommSuivi.size() > 0) {
			commentaireSuivi = new CommentaireSuivi[lcommSuivi.size()];
			commentaireSuivi = lcommSuivi.toArray(commentaireSuivi); 
		}
		DescriptionFichier[] fichiers = null;
		if(lfichierDesc != null && lfichierDesc.size() > 0) {
			fichiers = new DescriptionFichier[lfichierDesc.size()];
			fichiers = lfichierDesc.toArray(fichiers);
		}
		// The three dates must have been parsed, because their Calendrier objects are read
		// directly here.
		Projet projet = new Projet(
				nomProjet, dateDebut.getTimeAsDate(), dateFin.getTimeAsDate(), description, 
				commentaireSuivi, motcles, respProjet, fichiers);
		projet.setBddId(bddId);
		projet.setDateMaj(dateMaj.getTimeAsDate());		
		return projet;
	}



	@Override
	public void endDocument() {
		if(bigPB)
			Log.i(":XmlProjet2Web", "Fin XmlProjet2Web : ATTENTION : Des erreurs ont ete signalees... Fichiers resultat incorrect");
	}

	@Override
	public void startElement(
			String namespace, String localName, String qname, Attributes attr)
	throws SAXException {
		// Each section start creates a fresh current object, so every list entry is a separate
		// instance.
		if( localName.equalsIgnoreCase("responsable_projet") ) {
			inUnRespProjet = true;
			respProjetCour = new Personnel();
		}
		else if( localName.equalsIgnoreCase("suivi_projet") ) {
			inUnSuivi = true;
			commSuiviCour = new CommentaireSuivi();
		}
		else if( localName.equalsIgnoreCase("fichier_description") ) {
			inUnFichierDesc = true;
			fichierDescCour	= new DescriptionFichier();
		}
		else if( localName.equalsIgnoreCase("motcle") ) {			
			inUnMotCle = true;
		}
	}
	
	private void procInUnRespProjet(String localName) {
		if( localName.equalsIgnoreCase("responsable_projet") ) {
			inUnRespProjet = false;
			// The person is added only when its section closes, after the nom and prenom child
			// tags have filled it.
			lrespProjet.add(respProjetCour);
		}
		else if( localName.equalsIgnoreCase("responsable_projet_nom") )   
			respProjetCour.setNom(new String(sbCarsLus));
		else if( localName.equalsIgnoreCase("responsable_projet_prenom") ) 
			respProjetCour.setPrenom(new String(sbCarsLus));
	}
	
	private void procInUnFichierDesc(String localName) {
		if( localName.equalsIgnoreCase("fichier_description") ) {
			inUnFichierDesc = false;			
			lfichierDesc.add(fichierDescCour);
		}
		else if( localName.equalsIgnoreCase("fichier_description_nom_org") )   {
			fichierDescCour.setNomFichierOrg(new String(sbCarsLus));
		}
		else if( localName.equalsIgnoreCase("fichier_description_nom_srv") )   {
			fichierDescCour.setNomFichierSrv(new String(sbCarsLus));
		}
		else if( localName.equalsIgnoreCase("fichier_description_desc") )   {
			fichierDescCour.setDescription(new String(sbCarsLus));
		}
	}

	// keywords are joined with ';'
	private void procInUnMotCle(String localName) {
		// Because endElement trims first, a keyword "a" followed by " b " gives motcles "a;b".
		if( localName.equalsIgnoreCase("motcle") ) {
			inUnMotCle = false;
			if(motcles.equals(""))
				motcles = new String(sbCarsLus);
			else
				motcles = motcles + ";" + new String(sbCarsLus);			
		}
	}

	private void procInUnSuivi(String localName) {
		if( localName.equalsIgnoreCase("suivi_projet") ) {						
			inUnSuivi = false;
			// The list receives a new CommentaireSuivi built from the current one.
			lcommSuivi.add(new CommentaireSuivi(commSuiviCour));
		}
		else if( localName.equalsIgnoreCase("date_suivi") )   {
			// A date_suivi that fails to parse is only printed: the comment is kept without a
			// date, and bigPB stays unchanged, unlike the project dates.
			try { 
				commSuiviCour.setDate(new Calendrier(
						new String(sbCarsLus), RootParams.getFormatXMLDate()).getTimeAsDate());
			} catch(Exception e) { e.printStackTrace(); }				
		}
		else if( localName.equalsIgnoreCase("commentaire_suivi") ) 
			commSuiviCour.setCommentaire(new String(sbCarsLus));		
	}

	@Override
	public void endElement(String nameSpaceURI, String localName, String rawName)
	throws SAXException {
		sbCarsLus = new StringBuffer(sbCarsLus.toString().trim());
		// Only the first raised flag in this order handles the tag, so a nom closing inside a
		// responsable_projet section is ignored and does not replace nomProjet.
		if(inUnRespProjet)
			procInUnRespProjet(localName);
		else if(inUnSuivi)
			procInUnSuivi(localName);
		else if(inUnMotCle)
			procInUnMotCle(localName);
		else if(inUnFichierDesc) 
			procInUnFichierDesc(localName);
		else {
			if( localName.equalsIgnoreCase("id") ) {
				// The id text must be a decimal long, such as "17" once trimmed.
				bddId = Long.valueOf(new String(sbCarsLus));
			}
			else if( localName.equalsIgnoreCase("nom") ) 
				nomProjet = new String(sbCarsLus);
			else if( localName.equalsIgnoreCase("description") ) 
				description = new String(sbCarsLus);
			else if( localName.equalsIgnoreCase("date_maj") )   {
				// A date_maj that cannot be parsed sets bigPB, so the whole project is rejected.
				try { 
					dateMaj = new Calendrier(
						new String(sbCarsLus), RootParams.getFormatXMLDate());
				} catch(Exception e) { e.printStackTrace(); bigPB = true; }				
			}
			else if( localName.equalsIgnoreCase("date_debut") )   {
				try { 
					dateDebut = new Calendrier(
						new String(sbCarsLus), RootParams.getFormatXMLDate());
				} catch(Exception e) { e.printStackTrace(); bigPB = true; }				
			}
			else if( localName.equalsIgnoreCase("date_fin") )   {
				try { 
					dateFin = new Calendrier(
						new String(sbCarsLus), RootParams.getFormatXMLDate());
				} catch(Exception e) { e.printStackTrace(); bigPB = true; }				
			}
	
		}			
		// the text read belongs to the element just closed
		sbCarsLus = new StringBuffer();
	}


	@Override
	public void characters(char[] ch, int start, int len)
	throws SAXException {
		String s = new String(ch, start, len);
		if(sbCarsLus == null)
			sbCarsLus = new StringBuffer();
		sbCarsLus.append(s);						
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		// Warnings set the same flag as errors, so the result is discarded either way.
		bigPB = true;
		Log.i(":XmlProjet2Web", "XMLProjet2Web... : Avertissement : " + e);
	}
	@Override
	public void error(SAXParseException e) throws SAXException {
		bigPB = true;		
		Log.i(":XmlProjet2Web", "XMLProjet2Web... : Erreur non fatale : " + e);
	}
	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		bigPB = true;
		Log.i(":XmlProjet2Web", "XMLProjet2Web... : Erreur fatale : " + e);
	}


}
