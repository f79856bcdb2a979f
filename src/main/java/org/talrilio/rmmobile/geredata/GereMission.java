/*
 * Reads and writes mission records as XML files in the mission folder given by RootParams. Reading
 * lists the files a filename filter accepts, parses each with a fresh XmlMission2Web SAX handler
 * and collects the missions; getAll then sorts them by start date, newest first. Writing goes
 * through sauve, which moves any file already matching the mission's id into the temp folder,
 * calls add and moves that file back if the save fails. add runs an identity Transformer whose SAX
 * source is MissionWEB2XML, which emits the mission as parse events, and the output goes to a file
 * named from the mission. MissionWEB2XML also reads the shared carottier configuration list held
 * statically by MainActivity.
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

import org.talrilio.rmmobile.data.Ancrage;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.shared.ConfigCarottierUsage;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.Monitoring;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.utils.FonctionsFichiers;
import org.talrilio.rmmobile.utils.QuickSort;
import org.talrilio.rmmobile.utils.datafiltres.MissionBddIdFilter;
import org.talrilio.rmmobile.utils.datafiltres.SuffixFilter;
import org.talrilio.rmmobile.xmlparsers.XmlMission2Web;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GereMission
{
	
	private static final String TAG = "GereMission";

	/**
	 * Returns null when the mission root is null, or when listing finds nothing or fails;
	 * otherwise returns one mission per file that parsed, so the result can be shorter than the
	 * file list or even empty.
	 */
	private static Mission[] getMissionsByFilter(FilenameFilter filtre)
	{
		Mission[] tres = null;
		List<Mission> lres = new ArrayList<Mission>();
		
		// prend tous les fichiers xml qui répondent au filtre
		try
		{
			File f = new File(RootParams.getUNITROOTMission());
			File[] listeF = f.listFiles(filtre);
			if (listeF != null && listeF.length > 0)
			{
				for (int i = 0; i < listeF.length; i++)
				{
					// Each file gets its own handler so that state from one parse cannot leak into
					// the next mission.
					File fileXML = listeF[i];

					// parse chaque fichier et charge le résultat
					XmlMission2Web handler = new XmlMission2Web();
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					try
					{
						SAXParser saxParser = factory.newSAXParser();
						saxParser.parse(fileXML, handler); // on parse le fichier XML
						lres.add(handler.getMissionToWeb()); // la mission parsée est prise en compte
					}
					catch (Throwable t)
					{
						// A file that fails to parse is logged and skipped rather than aborting
						// the whole listing.
						t.printStackTrace();
						Log.i(TAG,"erreur parsing " + fileXML.getAbsolutePath());
					}
				}
			}
			else
				return null;
		}
		catch (NullPointerException e)
		{
			// new File(null) throws NullPointerException, so this catch covers an unset mission
			// root.
			Log.i(TAG, RootParams.getUNITROOTMission() + " est nulle"); 
			return null;
		}
		tres = new Mission[lres.size()];
 		return lres.toArray(tres);
	}

	// récupère toutes les missions
	public static Mission[] getAll()
	{
		FilenameFilter xmlfilter = new SuffixFilter("xml");
		// triData passes null through, so callers get null rather than an empty array when nothing
		// was found.
		return triData(getMissionsByFilter(xmlfilter));
	}

	// récupère une mission en fonction de son Id
	public static Mission getOne(long missId)
	{
		FilenameFilter namefilter = new MissionBddIdFilter(missId);
		Mission[] tm = getMissionsByFilter(namefilter);
		// Zero matches, a failed parse, or several files matching the same id all give null.
		if (tm != null && tm.length == 1)
			return tm[0];
		else
			return null;
	}

	// trie les missions par date de début décroissante
	private static Mission[] triData(Mission[] res)
	{
		if (res == null)
			return null;
		// The same array is returned after sorting, so callers receive the reordered input, not a
		// copy.
		QuickSort<Mission> qs = new QuickSort<Mission>();
		qs.sort(res, new Comparator<Mission>()
		{
			@Override
			public int compare(Mission o1, Mission o2)
			{
				// A fixed-width year-to-minute digit string compares the same way as the instants
				// it encodes, so plain string comparison gives chronological order.
				String d1 = o1.getDateDebut().toString("yyyyMMddHHmm");
				String d2 = o2.getDateDebut().toString("yyyyMMddHHmm");
				// Negating reverses the order: if d1 is earlier, compareTo is negative, the result
				// is positive, and o1 sorts after o2, putting the newest mission first.
				return -d1.compareTo(d2);
			}
		});
		return res;
	}
	
	// sauve une mission et renvoie la mission sauvée, ou une mission d'erreur (id négatif)
	private static Mission add(Mission mweb)
	{
		// Declared outside the try so the finally block can close it on every path.
		FileReader ftemp = null;

		try
		{
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			String fout = RootParams.calcMissionFilename(mweb);

			// Creation du reader
			ftemp = new FileReader(RootParams.getTempFile());
			InputSource inputSource = new InputSource(ftemp);

			// Creation du writer
			XMLReader saxReader = new MissionWEB2XML(mweb);
			// The Transformer calls parse on this reader, so the XML written to fout is whatever
			// events MissionWEB2XML produces.
			SAXSource source = new SAXSource(saxReader, inputSource);
			StreamResult result = new StreamResult(fout);

			// Lancement de la conversion
			transformer.transform(source, result);
		}
		catch (TransformerConfigurationException tce)
		{
			Log.i(TAG, "\n** Transformer Factory error dans add MissionSedimento");
			Log.i(TAG, "   " + tce.getMessage());

			Throwable x = tce;
			if (tce.getException() != null)
				x = tce.getException();
			x.printStackTrace();

			// Each failure kind returns a distinct negative number (-10, -11, -12, -15) instead of
			// throwing, which sauve relies on to detect a failed save.
			return new Mission(-10, "Erreur sur le fichier XML dans add MissionSedimento");
		}
		catch (TransformerException te)
		{
			Log.i(TAG, "\n** Transformation error dans add MissionSedimento");
			Log.i(TAG, "   " + te.getMessage());

			Throwable x = te;
			if (te.getException() != null)
				x = te.getException();
			x.printStackTrace();

			return new Mission(-11, "Erreur sur le fichier XML");
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			return new Mission(-12, "Erreur sur le fichier XML dans add MissionSedimento");
		}   
		catch (Exception e)
		{
			e.printStackTrace();
			return new Mission(-15, "Exception générale dans add MissionSedimento");
		}
		finally
		{
			// Fin de la conversion
			try
			{
				if (ftemp != null)
					ftemp.close();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		
		// On success the caller gets back the very object it passed in.
		return mweb;
	}

	// sauve une mission, et prend en compte une mission existante de même id
	// renvoie la mission sauvée
	public static Mission sauve(Mission mnew)
	{
		File f = new File(RootParams.getUNITROOTMission());

		// cherche si le fichier existe déjà (id = bddId)
		FilenameFilter mfilter = new MissionBddIdFilter(mnew.getBddId());
		// Matching files are looked up by the mission's bddId before writing, so an update
		// replaces the old file instead of leaving two.
		File[] listeF = f.listFiles(mfilter);
		// Si c'est une mission déjà existante
		if (listeF != null && listeF.length != 0) 
		{
			// on la déplace temporairement
			File ftemp = new File(RootParams.getUNITROOTTEMP() + listeF[0].getName());
			// The old file is moved out first so it cannot clash with the new output, yet can
			// still be restored if writing fails.
			FonctionsFichiers.deplacer(listeF[0],ftemp,true);
			Mission mres = add(mnew);
			// Any id at or below zero is treated as failure, which is how the error missions built
			// by add are told apart.
			if (mres.getBddId() <= 0)
			{
				//la sauvegarde a échoué, on remet le fichier existant en place 
				FonctionsFichiers.deplacer(ftemp,listeF[0],true);
				Log.w(TAG, "########### pb sauve mission existante " + mnew.getNomMission());
			}
			else
			{
				//la sauvegarde s'est bien passée, on supprime le fichier mis en temp
				FonctionsFichiers.supprimer(ftemp);
				Log.i(TAG, "sauve mission existante " + mnew.getNomMission());
			}
			// Only the first matching file is moved aside; any further matches stay where they
			// are.
			return mres;
		}
		else
		{
			//c'est une nouvelle mission
			Log.i(TAG,"sauve nouvelle mission " + mnew.getNomMission());
			return add(mnew);
		}
	}

	/**
	 * Archiving moves the file to the temp folder; otherwise it is deleted, and the boolean
	 * reports whether that file operation succeeded.
	 */
	public static boolean supp(Mission mw, boolean archiver)
	{
		if (mw == null) return false;
		// récupère tous les fichiers xml qui répondent au filtre
		File f = new File(RootParams.getUNITROOTMission());
		FilenameFilter pfilter = new MissionBddIdFilter(mw.getBddId());
		File[] listeF = f.listFiles(pfilter);
		// Refuses to act unless exactly one file matches, so duplicates or no match return false
		// and touch nothing.
		if (listeF == null || listeF.length != 1) return false;
		if (archiver)
		{
			File ftemp = new File(RootParams.getUNITROOTTEMP() + listeF[0].getName());
			return FonctionsFichiers.deplacer(listeF[0], ftemp, true);
		}
		else
			return FonctionsFichiers.supprimer(listeF[0]);
	}

	/**
	 * Acts as an XMLReader that ignores its input and emits one mission as SAX events, so a
	 * Transformer can serialise it.
	 */
	public static class MissionWEB2XML extends DataWeb2XML
	{
		Mission mweb;    

		public MissionWEB2XML(Mission m)
		{
			super();
			mweb = m;
		}

		/**
		 * Layout comes from ignorableWhitespace calls: children of mission are indented four
		 * spaces, their children eight, and deeper levels twelve.
		 */
		@Override
		public void parse(InputSource input) throws IOException, SAXException
		{
			try
			{
				if (handler == null)
					throw new SAXException("No content handler");

				handler.startDocument();
				handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
				// Every startElement here must be paired with an endElement below, or the
				// Transformer gets an unbalanced document.
				handler.startElement(nsu, "mission", "mission", attsVide);//<mission>

				ecrireBalise("id", Long.toString(mweb.getBddId()), "\n    ");//<id>
				ecrireBalise("nom", mweb.getNomMission(), "\n    ");//<nom>
				// The type element is always the constant MISSION, whatever the mission holds.
				ecrireBalise("type", "MISSION", "\n    ");//<type>

				//<date_synchro>
				ecrireBalise("date_synchro", mweb.getDateSynchro().toString(RootParams.getFormatXMLDate()), "\n    ");

				//on met la date du jour comme date de maj
				Calendrier calJour = new Calendrier();
				//<date_maj>
				ecrireBalise("date_maj", calJour.toString(RootParams.getFormatXMLDate()), "\n    ");


				ecrireBalise("date_debut", mweb.getDateDebut().toString(RootParams.getFormatXMLDate()), "\n    ");//<date_debut>
				ecrireBalise("date_fin", mweb.getDateFin().toString(RootParams.getFormatXMLDate()), "\n    ");//<date_fin>

				if (mweb.getProjet() != null)
				{               
					ecrireBalise("projet", mweb.getProjet().getNomProjet(), "\n    ");//<projet>
					ecrireBalise("projet_id", Long.toString(mweb.getProjet().getBddId()), "\n    ");//<projet_id>
				}
				else
				{
					// Without a project the fixed placeholders Undefined and -1 are written, so
					// the element is always present.
					ecrireBalise("projet", "Undefined", "\n    ");//<projet>
					ecrireBalise("projet_id", "-1", "\n    ");//<projet_id>              	
				}

				// <responsables_pi>
				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.startElement(nsu, "responsables_pi", "responsables_pi", attsVide);

				// The responsables containers are always written, and stay empty when the person
				// is null.
				if (mweb.getPI() != null)
					ecrirePersonnel(mweb.getPI(), "responsable_pi", "\n        ");//<responsable_pi>

				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.endElement(nsu, "responsables_pi", "responsables_pi");

				// <responsables_mission>
				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.startElement(nsu, "responsables_mission", "responsables_mission", attsVide);
				if (mweb.getChefMission() != null)
					ecrirePersonnel(mweb.getChefMission(), "responsable_mission", "\n        ");//<responsable_mission>
				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.endElement(nsu, "responsables_mission", "responsables_mission");

				// <responsables_corer>
				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.startElement(nsu, "responsables_corer", "responsables_corer", attsVide);
				if (mweb.getChefCorer() != null)
					ecrirePersonnel(mweb.getChefCorer(), "responsable_corer", "\n        ");//<responsable_corer>
				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.endElement(nsu, "responsables_corer", "responsables_corer");

				// <participants_talrilio>
				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.startElement(nsu, "participants_talrilio", "participants_talrilio", attsVide);
				if (mweb.getParticipants() != null && mweb.getParticipants().length > 0)
				{
					for (Personnel pw : mweb.getParticipants())
						ecrirePersonnel(pw, "participant_talrilio", "\n        ");//<participant_talrilio>
				}
				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.endElement(nsu, "participants_talrilio", "participants_talrilio");


				//<participants_exterieurs>
				ecrireBalise("participants_exterieurs", mweb.getParticipantsExterieurs(), "\n    ");


				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.startElement(nsu, "photos_description", "photos_description", attsVide);//<photos_description>
				if (mweb.getPhotos() != null)
				{
					for (DescriptionFichier fd : mweb.getPhotos())
					{
						ecrireFichierDesc(fd, "photo_description", "\n        ");//<photo_description>
					}
				}
				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.endElement(nsu, "photos_description", "photos_description");//</photos_description>

				//<monitoring>
				ecrireMonitoring("\n    ", "\n        ", "\n            ");

				//<anchoring>
				ecrireAnchoring("\n    ", "\n        ");

				//<seltools>
				ecrireBalise("seltools", Boolean.toString(mweb.getSelTools()), "\n    ");


				//<config_utilisees>
				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.startElement(nsu, "config_utilisees", "config_utilisees", attsVide);//<config_utilisees>

				// la première config de la liste n'est pas écrite
				for (int i = 1; i < MainActivity.lConfigCarottier.getConfigCarottiers().size(); i++)
				{
					// Only configurations with at least one recorded usage are written; others are
					// left out.
					if (MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getlUsedAs().size() > 0)
						ecrireToolConfig(MainActivity.lConfigCarottier.getConfigCarottiers().get(i),"\n        ","\n            ");
				}

				// config_utilisees                 
				handler.ignorableWhitespace("\n    ".toCharArray(), 0, "\n    ".length());
				handler.endElement(nsu, "config_utilisees", "config_utilisees");

				//fin du mission
				handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
				handler.endElement(nsu, "mission", "mission");


				handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
				handler.endDocument();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				handler.endDocument();
				throw new SAXException("Exception dans MissionSedimentoWEB2XML (BG)");
			}
		}

		/**
		 * Writes one tool_config with the config id and its usages joined by single spaces, for
		 * example two usages A and B give A B.
		 */
		void ecrireToolConfig(ConfigCarottier configCarottier, String indent1, String indent2) throws SAXException
		{
			handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
			handler.startElement(nsu, "tool_config", "tool_config", attsVide);
			ecrireBalise("config_id", String.format("%d", configCarottier.getBddId()), indent2);

			//<config_used_as>    
			String util = "";
			for (ConfigCarottierUsage cct : configCarottier.getlUsedAs())
			{
				util += cct.toString() + " ";
			}
			// trim drops the space left after the last usage.
			util = util.trim();
			ecrireBalise("config_used_as", util, indent2);


			handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
			handler.endElement(nsu, "tool_config", "tool_config");
		}


		/**
		 * The monitoring flags, Monitoring.values() and the comment array are read by the same
		 * index, so they must line up and the flag array cannot be longer than the enum.
		 */
		private void ecrireMonitoring(String indent1, String indent2, String indent3) throws SAXException
		{
			handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
			handler.startElement(nsu, "monitoring", "monitoring", attsVide);//<monitoring>

			for (int i = 0; i < mweb.getMonitoring().length; i++)
			{
				// Only options whose flag is true produce an element; flags false then true give a
				// single option typed Monitoring.values()[1].
				if (mweb.getMonitoring()[i])
				{
					handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
					handler.startElement(nsu, "option", "option", attsVide);
					ecrireBalise("type", Monitoring.values()[i].toString(), indent3);
					ecrireBalise("remarque", mweb.getMonitoringComment()[i], indent3);
					handler.ignorableWhitespace(indent2.toCharArray(), 0, indent2.length());
					handler.endElement(nsu, "option", "option");
				}
			}
			handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
			handler.endElement(nsu, "monitoring", "monitoring");//</monitoring>
		}

		/**
		 * Writes one anchoring element per Ancrage directly under mission, with no wrapping
		 * container, so a mission without anchors writes nothing here.
		 */
		private void ecrireAnchoring(String indent1, String indent2) throws SAXException
		{
			for (int z = 0; z < mweb.getlAncrage().size(); z++)
			{
				handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
				handler.startElement(nsu, "anchoring", "anchoring", attsVide);//<anchoring>

				ecrireBalise("date_ancrage", mweb.getlAncrage().get(z).getDateAcq().toString(RootParams.getFormatXMLDate()), indent2);
				ecrireBalise("distance_ancrage", Double.toString(mweb.getlAncrage().get(z).getdAnchrage()), indent2);
				// The four points P1 to P4 are written in a fixed order under the same element
				// name, option, with their labels passed alongside.
				ecrireAncre("option", "P1", mweb.getlAncrage().get(z).getP1(), indent2);
				ecrireAncre("option", "P2", mweb.getlAncrage().get(z).getP2(), indent2);
				ecrireAncre("option", "P3", mweb.getlAncrage().get(z).getP3(), indent2);
				ecrireAncre("option", "P4", mweb.getlAncrage().get(z).getP4(), indent2);
				handler.ignorableWhitespace(indent1.toCharArray(), 0, indent1.length());
				handler.endElement(nsu, "anchoring", "anchoring");//</anchoring>
			}
		}
	}

}
