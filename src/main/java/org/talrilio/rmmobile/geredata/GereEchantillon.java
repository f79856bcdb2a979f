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

import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.FonctionsFichiers;
import org.talrilio.rmmobile.utils.QuickSort;
import org.talrilio.rmmobile.utils.datafiltres.EchantillonBddIdFilter;
import org.talrilio.rmmobile.utils.datafiltres.InitialSampleNumFilter;
import org.talrilio.rmmobile.utils.datafiltres.MemeMissionFilter;
import org.talrilio.rmmobile.xmlparsers.XmlEchantillon2Web;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Gestion des echantillons sous forme de fichiers XML
 */
public class GereEchantillon
{

	private static final String TAG = "GereEchantillon";

	/**
	 * recupere tous les echantillons de la mission donnée en param
	 * 
	 * @param m
	 * @return
	 */
	public static Echantillon[] getAll(Mission m)
	{
		List<Echantillon> lres = new ArrayList<Echantillon>();
		try
		{
			File f = new File(RootParams.getUNITROOTPrelevement(m.getBddId()));
			FilenameFilter filter = new MemeMissionFilter(m.getBddId(), RootParams.getEchantillonFilePrefix());
			File[] listeF = f.listFiles(filter);

			if (listeF != null && listeF.length > 0)
			{
				for (int i = 0; i < listeF.length; i++)
				{
					File fileXML = listeF[i];
					XmlEchantillon2Web handler = new XmlEchantillon2Web();
					// A new factory and parser are made for each file. The handler also keeps the
					// sample it builds, so it cannot be shared between files.
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					try
					{
						SAXParser saxParser = factory.newSAXParser();
						saxParser.parse(fileXML, handler);
						lres.add(handler.getEchantillonWeb());
					}
					catch (Throwable t)
					{
						t.printStackTrace();
						Log.i(TAG, "erreur parsing " + fileXML.getAbsolutePath());
					}
				}
			}
			else return null;
		}
		catch (NullPointerException e)
		{
			Log.i(TAG, RootParams.getUNITROOTPrelevement(m.getBddId()) + " est null");
			return null;
		}
		// on converti en tableau:
		Echantillon[] tres = new Echantillon[ lres.size()];
		tres = lres.toArray(tres);
		// et on trie 
		QuickSort<Echantillon> qs = new QuickSort<>();

		qs.sort(tres, new Comparator<Echantillon>()
		{
			@Override
			public int compare(Echantillon o1, Echantillon o2)
			{
				// The comparator calls compareTo on getSiteGeo and getCodeSite, so both must be
				// non-null on every parsed sample. Order is site, then site code, then sample
				// number ascending.
				int comp = o1.getSiteGeo().compareTo(o2.getSiteGeo());
				if (comp != 0) return comp;
				comp = o1.getCodeSite().compareTo(o2.getCodeSite());
				if (comp != 0) return comp;
				return o1.getNumEchantillon() - o2.getNumEchantillon();

			}
		});
		return tres;

	}
/**
 * Sauvegarde un echantillon : 
 * si aucun fichier n'a le meme id bdd, il sauvegarde dans un nouveau fichier xml.
 * sinon :
 * sauvegarde prudente : DEPLACE le fichier genant dans un rep TEMP, sauve l' échant dans un nouveau fichier
 * et en cas de pb supplémentaire , restore l'ancien échantillon.
 * 
 * 
 * @param snew
 * @return la data sauvée
 */
	 public static Echantillon sauve(Echantillon snew)
	 {

		// A null sample gives a placeholder with id -1 instead of throwing.
		if (snew == null) return new Echantillon(-1, "Data nulle");
		
		// recherche de fichier avec le meme id bdd
		File fdir = new File(RootParams.getUNITROOTPrelevement(snew.getMission().getBddId()));
		FilenameFilter pfilter = new EchantillonBddIdFilter(snew.getBddId());
		File[] listeF = fdir.listFiles(pfilter);
		if (listeF == null || listeF.length == 0)
		{
			// if nothing was found, just add it.
			return add(snew);
		}
		else
		{
			// The old file is moved to TEMP, not deleted, before writing. calcEchantillonFilename
			// may build a different name from the edited fields, and without this move the old
			// file would stay beside the new one under the same bdd id. Only the first match is
			// moved.
			File ftemp = new File(RootParams.getUNITROOTTEMP() + listeF[0].getName());
			FonctionsFichiers.deplacer(listeF[0], ftemp, true);

			// puis on sauve l'echantillon...
			Echantillon sres = add(snew);
			// Failure is read as a bdd id of 0 or less. add returns -10, -11, -12 or -15 on error.
			// A sample whose own id is 0 or less is also treated as a failure, and the old file is
			// put back.
			if (sres.getBddId() <= 0)
			{
				// si échec de modif , on restore l'ancien fichier :
				FonctionsFichiers.deplacer(ftemp, listeF[0], true);
				Log.i(TAG, "########### pb sauve existant " + snew.getNomEchantillon() );
			}
			else
			{
				// si pas de pb , on supp le fichier existant
				FonctionsFichiers.supprimer(ftemp);
			}
			return sres;
		}
	}


	 /**
	  * Test si un numéro de trou sur piste ou run  est déja utilisé dans la mission, existe déja dans l'un des fichiers échantillons
	  * @param numSample
	  * @param initialCarotteRunName
	  * @return
	  */
	 public static boolean existeNumTrouRunSample(int numSample, String initialCarotteRunName)
	 {
		// This checks the folder of MainActivity.missionCour, not a mission given by the caller.
		// It returns true as soon as any file matches the filter.
		File f = new File(RootParams.getUNITROOTPrelevement(MainActivity.missionCour.getBddId()));
		InitialSampleNumFilter pfilter = new InitialSampleNumFilter(numSample, initialCarotteRunName );
		File[] listeF = f.listFiles(pfilter);
		if (listeF == null || listeF.length==0)
		{
			// if nothing was found, not exist
			Log.i(TAG, "existe Nom Sample : NON, num = " + numSample);
			return false;
		}
		else
		{
			//  it was found, exist
			Log.i(TAG, "existe Nom Sample : OUI, num =" + numSample);
			return true;
		}
		 
	 }

	/**
	 * Supprime un echantillon en deplacant son fichier dans le rep TEMP
	 * 
	 * @param esupp
	 * @return le fichier deplace, ou null si l'echantillon n'est pas enregistre
	 */
	public static File suppEchantillon(Echantillon esupp)
	{
			File f = new File(RootParams.getUNITROOTPrelevement(esupp.getMission().getBddId()));
			FilenameFilter pfilter = new EchantillonBddIdFilter(esupp.getBddId());
			File[] listeF = f.listFiles(pfilter);
			if (listeF != null && listeF.length != 0)
			{
				// The file is moved to TEMP under its own name, so it can still be restored. The
				// moved file is returned for that use.
				File ftemp = new File(RootParams.getUNITROOTTEMP() + listeF[0].getName());
				FonctionsFichiers.deplacer(listeF[0], ftemp, true);
				Log.i(TAG, "supp echantillon  " + esupp.getNomEchantillon());
				return ftemp;
			}
			else
			{
				Log.i(TAG, "supp echantillon non encore enregistré " + esupp.getNomEchantillon());
				return null;
			}
	}


	/**
	 * ajoute un echantillon
	 * 
	 * @param sample
	 */
	protected static Echantillon add(Echantillon sample)
	{
		FileReader ftemp = null;
		try
		{
			// Use the TransformerFactory to instantiate a Transformer that will
			// work with the SAX reader to generate the XML output.
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty("encoding", "UTF-8");

			// On construit le nom de fichier
			String fout = RootParams.calcEchantillonFilename(sample);

			// Use temp file as input for our handler
			ftemp = new FileReader(RootParams.getTempFile());
			InputSource inputSource = new InputSource(ftemp);
			DataWeb2XML saxReader = new GereEchantillon.EchantillonWEB2XML(sample);
			SAXSource source = new SAXSource(saxReader, inputSource);
			StreamResult result = new StreamResult(fout);
			transformer.transform(source, result);

		}
		// Should not happen...
		catch (TransformerConfigurationException tce)
		{
			Log.i(TAG, "\n** Transformer Factory error in GereEchantillon");
			Log.i(TAG, "   " + tce.getMessage());
			Throwable x = tce;
			if (tce.getException() != null) x = tce.getException();
			x.printStackTrace();
			return new Echantillon(-10, "Erreur sur le fichier XML");
		}
		catch (TransformerException te) // Should not happen...
		{
			Log.i(TAG, "\n** Transformation error in GereEchantillon");
			Log.i(TAG, "   " + te.getMessage());
			Throwable x = te;
			if (te.getException() != null) x = te.getException();
			x.printStackTrace();
			return new Echantillon(-11, "Erreur sur le fichier XML");
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			return new Echantillon(-12, "Erreur sur le fichier XML");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new Echantillon(-15, "Exception générale dans add DataTalrilio");
		}
		finally
		// Etre certain de fermer le fichier recu en entree
		{
			if (ftemp != null)
			{
				try
				{
					ftemp.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// On success the same instance that was passed in is returned, unchanged.
		return sample;
	}

	/**************************************************************************************************************************************************/

	/**
	 * bricolage pour gérer les différences filles de DataWeb2XML
	 */
	static public class EchantillonWEB2XML extends DataWeb2XML
	{
		Echantillon prelev;

		/**
		 * @param prelev
		 */
		public EchantillonWEB2XML(Echantillon prelev)
		{
			this.prelev = prelev;
		}

		/**
		 * Parse le document XML
		 */
		@Override
		public void parse(InputSource dummy) throws IOException, org.xml.sax.SAXException
		{
			try
			{ // Debut de document
				// Without a content handler no event can be sent, so writing stops here.
				if (handler == null)
				{
					throw new SAXException("No content handler");
				}
				handler.startDocument();

				handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

				// debut rootdata
				handler.startElement(nsu, "prelevementdata", "prelevementdata", attsVide);

				ecrireParams();

				// Fin rootdata
				handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

				handler.endElement(nsu, "prelevementdata", "prelevementdata");

				handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
				// Fin de document
				handler.endDocument();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The document is closed before rethrowing. The original cause is only printed,
				// and the new SAXException does not carry it.
				handler.endDocument();

				throw new SAXException("Exception dans EchantillonWEB2XML (BG)");
			}
		}

		/**
		 * écrit la partie commune spécifique à l'echantillon dans le fichier xml
		 * 
		 * @throws SAXException
		 */
		void ecrireParams() throws SAXException
		{

			// Top-level tags are written after a newline and 8 spaces. Entries inside the list
			// elements get 4 more spaces, 12 in all.
			final String ind = "\n        ";
			ecrireBalise("id", Long.toString(prelev.getBddId()), ind);
			// getMatiere, getTypeEnvironnement and getDatePrelevement must not be null. Otherwise
			// parse turns the failure into a SAXException and add returns an error code.
			ecrireBalise("matiere", prelev.getMatiere().getNomEn(), ind);
			ecrireBalise("type_env_zone", prelev.getTypeEnvironnement().getZoneEn(), ind);
			ecrireBalise("type_env_nom", prelev.getTypeEnvironnement().getSousZoneEn(), ind);
			ecrireBalise("sitegeo", prelev.getSiteGeo(), ind);
			ecrireBalise("code_site", prelev.getCodeSite(), ind);
			ecrireGeoloc(prelev.getGeoloc(), ind);

			handler.ignorableWhitespace(ind.toCharArray(), 0, ind.length());
			// The list elements are always written, even with no entries, so every file has the
			// same shape.
			handler.startElement(nsu, "responsables_donnee", "responsables_donnee", attsVide);

			if (prelev.getResponsables() != null && prelev.getResponsables().length > 0)
			{
				for (Personnel pw : prelev.getResponsables())
				{
					ecrirePersonnel(pw, "responsable_donnee", ind + "    ");
				}
			}
			handler.ignorableWhitespace(ind.toCharArray(), 0, ind.length());
			handler.endElement(nsu, "responsables_donnee", "responsables_donnee");

			if (prelev.getMission() != null) ecrireBalise("mission_id", Long.toString(prelev.getMission().getBddId()), ind);
			else ecrireBalise("mission_id", "", ind);

			ecrireBalise("nom_echantillon", prelev.getNomEchantillon(), ind);
			ecrireBalise("nom_echantillon_opt", prelev.getNomEchantillonOptionnel(), ind);

			ecrireBalise("num_echantillon", Integer.toString(prelev.getNumEchantillon()), ind);
			ecrireBalise("igsn", prelev.getIGSN(), ind);
			ecrireBalise("date_prelevement", prelev.getDatePrelevement().toString(RootParams.getFormatXMLDate()), ind); 
			ecrireBalise("lieu_stockage", prelev.getLieuStockage(), ind);
			ecrireBalise("outil", prelev.getOutil(), ind);
			ecrireBalise("rem_sur_echantillonnage", prelev.getRemarquesSurEchantillon(), ind);
			ecrireBalise("from_core", Boolean.toString(prelev.isFromCore()), ind);

			handler.ignorableWhitespace(ind.toCharArray(), 0, ind.length());
			handler.startElement(nsu, "photos_description", "photos_description", attsVide);

			if (prelev.getPhotos() != null)
			{
				for (DescriptionFichier fd : prelev.getPhotos())
				{
					ecrireFichierDesc(fd, "photo_description", ind + "    ");
				}
			}
			handler.ignorableWhitespace(ind.toCharArray(), 0, ind.length());
			handler.endElement(nsu, "photos_description", "photos_description");

			handler.ignorableWhitespace(ind.toCharArray(), 0, ind.length());
			handler.startElement(nsu, "videos_description", "videos_description", attsVide);

			if (prelev.getVideos() != null)
			{
				for (DescriptionFichier fd : prelev.getVideos())
				{
					ecrireFichierDesc(fd, "video_description", ind + "    ");
				}
			}
			handler.ignorableWhitespace(ind.toCharArray(), 0, ind.length());
			handler.endElement(nsu, "videos_description", "videos_description");

			handler.ignorableWhitespace(ind.toCharArray(), 0, ind.length());
			handler.startElement(nsu, "audios_description", "audios_description", attsVide);

			if (prelev.getAudios() != null)
			{
				for (DescriptionFichier fd : prelev.getAudios())
				{
					ecrireFichierDesc(fd, "audio_description", ind + "    ");
				}
			}
			handler.ignorableWhitespace(ind.toCharArray(), 0, ind.length());
			handler.endElement(nsu, "audios_description", "audios_description");
		}
	}

}
