/*
 * Holds the application-wide paths and formats as static state: an application root and a unit
 * root that callers set, and getters that build directory and file paths under them by plain
 * string concatenation. Entity files (cores, samples, staff, missions, projects) are named as a
 * prefix followed by fields joined with "~" and ending in "~.xml", each placed in a folder for its
 * kind. Since the roots are static, every caller sees the last value set, and setUNITROOT must run
 * before any unit path getter is used. The class also exposes the date patterns used for XML
 * output and creates temporary files.
 */
package org.talrilio.rmmobile.data.shared;

import java.io.File;
import java.io.IOException;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Projet;
import org.talrilio.rmmobile.utils.Calendrier;

public class RootParams {
	
	/**
	 * Separator between directories. Roots are joined to sub-folder names without adding one, so
	 * the roots set here are expected to end with it already.
	 */
	public static final String FileSep = "/";
	/**
	 * Separator between the fields of entity file names built below.
	 */
	private static final String SEP = "~";
	private static String APPROOT = "";
	/**
	 * Null until setUNITROOT is called; every unit path is built on top of it.
	 */
	private static String UNITROOT;
	public static final float VAL_NUL = -100000f;
	/**
	 * Pattern that DataWeb2XML uses for each date it writes into XML; the other two patterns are
	 * only handed out by their getters.
	 */
	private static String FormatXMLDate = "yyyy/MM/dd_HH:mm:ss";
	private static String FormatDateExportXML = "yyyy-MM-dd HH:mm:ss";
	private static String SESAR_XML_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		
	public static void setAPPROOT(String root)
	{
		RootParams.APPROOT = root;
	}
	
	public static void setUNITROOT(String unitroot)
	{
		RootParams.UNITROOT = unitroot;
	}
	
	public static String getAPPROOT()
	{
		return RootParams.APPROOT;
	}
	
	public static String getUNITROOT()
	{
		return RootParams.UNITROOT;
	}
	
	/**
	 * With a unit root of "/u/", this gives "/u/TEMP/".
	 */
	public static String getUNITROOTTEMP()
	{
		return getUNITROOT() + "TEMP" + RootParams.FileSep;
	}

	/**
	 * The unit code is upper-cased, so "abc" gives APPROOT +
	 * "BACKUP-REF/ABC_referentiels_never_delete.xml"; a null code throws NullPointerException.
	 */
	public static String getNameOfSavedUnitRefFile(String unitcode)
	{
		return APPROOT + "BACKUP-REF" + FileSep + unitcode.toUpperCase() + "_referentiels_never_delete.xml" ;
	}
	
	public static String getSEP()
	{
		return RootParams.SEP;
	}
	
	public static String getFormatXMLDate()
	{
		return FormatXMLDate;
	}
	
	public static String getFormatDateExportXML()
	{
		return FormatDateExportXML;
	}
	
	public static String getSESAR_XML_DATE_FORMAT() {
		return RootParams.SESAR_XML_DATE_FORMAT;
	}

	/**
	 * Creates an empty file in the JVM's default temp directory, not under the unit root; the
	 * prefix is "sax" plus the current millis, and the suffix "sax" has no dot.
	 */
	public static File getTempFile() throws IOException
	{
		long idxTmpfile = new Calendrier().getTimeInMillisSinceTheEpoch();
		File ftmp = File.createTempFile("sax" + idxTmpfile, "sax");

		return ftmp;
	}
	
	public static String getUNITROOTFICHIERSBRUTS()
	{
		return getUNITROOT() + "FICHIERSBRUTS" + RootParams.FileSep;
	}
	
	/**
	 * Adds a sub-folder named after the calendar's millisecond value, e.g.
	 * "/u/FICHIERSBRUTS/1234/".
	 */
	public static String getUNITROOTFICHIERSBRUTS(Calendrier calJour)
	{
		return getUNITROOTFICHIERSBRUTS() + calJour.getTimeInMillis() + FileSep;
	}
	
	public static String calcSESARFilename(String cartype)
	{
		return getUNITROOTTEMP() + new Calendrier().getTimeInMillis() + cartype + ".SESAR.xml";
	}
	
	public static String calcExportMissionFilename()
	{
		return getUNITROOTTEMP() + new Calendrier().getTimeInMillis() + ".Export.Mission.v3.xml";
	}
	
	/**
	 * Unlike the other export names, this one uses a readable timestamp instead of raw millis,
	 * e.g. "C1.20240101-120000.Coring.Schema.png".
	 */
	public static String calcExportSchemaCarottageFilename(String carName)
	{
		Calendrier cal = new Calendrier();
		
		return getUNITROOTTEMP()  + carName + "." + cal.toString("yyyyMMdd-HHmmss") + ".Coring.Schema.png";
	}
	
	/**
	 * A positive mission id gives a sub-folder for that mission; zero or a negative id gives the
	 * shared PRELEVEMENT folder.
	 */
	public static String getUNITROOTPrelevement(long missionId)
	{
		if(missionId > 0)
			return getUNITROOT() + "PRELEVEMENT" + RootParams.FileSep + missionId + RootParams.FileSep;
		else
			return getUNITROOT() + "PRELEVEMENT" + RootParams.FileSep;
	}
	
	public static String getCarotteFilePrefix()
	{
		return "CAROTTE";
	}
	
	/**
	 * Example: mission 7, core id 42, type T, site "S1", core 3, hole 1, run 2, no section gives
	 * "/u/PRELEVEMENT/7/CAROTTE~42~T~S1~3~1~2~-~7~.xml".
	 */
	public static String calcCarotteFilename(Carotte dweb)
	{
		String codeSite = dweb.getCodeSite();
		String type = dweb.getCarType().name();
		int numcore = dweb.getNumCore();
		int trou = dweb.getCarTrou();
		int runpil = dweb.getRunPil();
		// The "-" placeholder keeps the number of fields fixed when the core has no section.
		String section = "-";
		
		if(dweb.isSection())
			section = dweb.getCarSection();
		
		return getUNITROOTPrelevement(dweb.getMission().getBddId()) + getCarotteFilePrefix() + SEP + dweb.getBddId() + SEP
				+ type + SEP 
				+ codeSite + SEP
				+ numcore + SEP
				+ trou + SEP
				+ runpil + SEP
				+ section + SEP + dweb.getMission().getBddId()
				+ SEP + ".xml";
	}
	
	public static String getEchantillonFilePrefix() {
		return "SAMPLE";
	}
	
	/**
	 * Example: mission 7, sample id 5, site "S1", number 2 gives
	 * "/u/PRELEVEMENT/7/SAMPLE~5~S1~2~7~.xml".
	 */
	public static String calcEchantillonFilename(Echantillon dweb) {
		String codeSite = dweb.getCodeSite();
		String numsamp = Integer.toString(dweb.getNumEchantillon());
		
		return getUNITROOTPrelevement(dweb.getMission().getBddId()) + getEchantillonFilePrefix() + SEP + dweb.getBddId() + SEP 
				+ codeSite + SEP
				+ numsamp + SEP 	
				+ dweb.getMission().getBddId() + SEP + ".xml";
	}
	
	public static String getPersonnelFilePrefix()
	{
		return "PERSONNELS";
	}
	
	public static String getUNITROOTPersonnel() {
		return getUNITROOT() + getPersonnelFilePrefix() + RootParams.FileSep;
	}
	
	/**
	 * The name is built only from last and first name, so two people with the same names map to
	 * the same file.
	 */
	public static String calcPersonnelFilename(Personnel person)
	{
		return getUNITROOTPersonnel() + getPersonnelFilePrefix() + SEP + person.getNom() + SEP + person.getPrenom() + SEP + ".xml";
	}
	

	public static String getMissionFilePrefix() {
		return "MISSION";
	}
	
	public static String getUNITROOTMission()
	{
		return getUNITROOT() + getMissionFilePrefix() + RootParams.FileSep; 
	}
	
	/**
	 * Example: id 3, name "M1" gives "/u/MISSION/MISSION~3~M1~.xml".
	 */
	public static String calcMissionFilename(Mission mission) {
		return getUNITROOTMission() 
				+ getMissionFilePrefix() + SEP + mission.getBddId() + SEP 
				+ mission.getNomMission() + SEP + ".xml";
	}
	
	
	public static String getProjetFilePrefix() {
		return "PROJET";
	}
	
	public static String getUNITROOTProjet()
	{
		return getUNITROOT() + getProjetFilePrefix() + RootParams.FileSep; 
	}
	
	/**
	 * Same layout as missions: the folder, then PROJET, the id and the name, each followed by "~",
	 * then ".xml".
	 */
	public static String calcProjetFilename(Projet projet) {
		return getUNITROOTProjet() 
				+ getProjetFilePrefix() + SEP + projet.getBddId() + SEP 
				+ projet.getNomProjet() + SEP + ".xml";
	}


	
	public static String getUNITROOTCarottier()
	{
		return getUNITROOT() + "CAROTTIER" + RootParams.FileSep; 
	}
}
