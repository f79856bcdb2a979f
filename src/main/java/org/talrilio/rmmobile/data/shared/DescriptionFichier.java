/*
 * Describes a stored file by its original and server names and a user description, with optional
 * logger dates or image dimensions. Each constructor that takes data sets the isLoggerFile and
 * isImageFile flags to match the extra fields it takes. addDescriptionFichier grows an array of
 * descriptions by one.
 */
package org.talrilio.rmmobile.data.shared;

import java.io.Serializable;
import java.util.Date;

public class DescriptionFichier  implements Serializable {
	
	private String nomFichierOrg;
	private String nomFichierSrv;
	
	private String description;   // donné par l'utilisateur
	
	private boolean isLoggerFile = false;
	
	private Date dateReleve = null; // Date d'enregistrement renseignée par l'utilisateur
	private Date dateDebutLog = null; // date du premier enregistrement
	private Date dateFinLog = null; // date de fin d'enregistrement 
	
	private boolean isImageFile = false;
	private int height = 0;
	private int width = 0;
	
	
	/**
	 * Leaves the names and description null, both flags false and the dimensions 0.
	 */
	public DescriptionFichier() {
	
	}
	
	
	/**
	 * Builds a plain file: both flags false, dimensions 0 and dates null.
	 */
	public DescriptionFichier(String nomFichierOrg, String nomFichierSrv, String description) {
		this.nomFichierOrg = nomFichierOrg;
		this.nomFichierSrv = nomFichierSrv;
		this.description = description;
		this.isLoggerFile = false;
		this.isImageFile = false;
	}
	
	
	/**
	 * Builds an image file: height h and width w, isImageFile true, dates null.
	 */
	public DescriptionFichier(String nomFichierOrg, String nomFichierSrv, String description, int h, int w) {
		this.nomFichierOrg = nomFichierOrg;
		this.nomFichierSrv = nomFichierSrv;
		this.description = description;
		this.height = h;
		this.width = w;
		this.isLoggerFile = false;
		this.isImageFile = true;
	}
	
	
	
	
	/**
	 * Builds a logger file: isLoggerFile true, dimensions 0.
	 */
	public DescriptionFichier(String nomFichierOrg, String nomFichierSrv,
			String description,  Date dateReleve, Date dateDebutLog, Date dateFinLog) {
		this.nomFichierOrg = nomFichierOrg;
		this.nomFichierSrv = nomFichierSrv;
		this.description = description;
		this.dateReleve = dateReleve;
		this.dateDebutLog = dateDebutLog;
		this.dateFinLog = dateFinLog;
		this.isLoggerFile = true;
		this.isImageFile = false;
	}


	/**
	 * Returns a new array one slot longer than oldtdf, with df in the last slot, and leaves oldtdf
	 * unchanged; a null oldtdf yields a one-element array. With two old entries the result has
	 * length 3 and df at index 2. Entries are copied by reference.
	 */
	public static DescriptionFichier[] addDescriptionFichier(DescriptionFichier[] oldtdf, DescriptionFichier df) {
		
		
		
		DescriptionFichier[] newtdf = new DescriptionFichier[(oldtdf == null ? 1 : oldtdf.length+1)];
		
		// The loop stops before the last slot, which is kept for df; with a null oldtdf it runs
		// zero times.
		for (int i=0; i<newtdf.length-1; i++) {
			newtdf[i] = oldtdf[i];
		}
		
		newtdf[newtdf.length-1] = df;
		
		return newtdf;
	}
	
	
	public String getNomFichierOrg() {
		return nomFichierOrg;
	}
	public void setNomFichierOrg(String nomFichierOrg) {
		this.nomFichierOrg = nomFichierOrg;
	}
	public String getNomFichierSrv() {
		return nomFichierSrv;
	}
	public void setNomFichierSrv(String nomFichierSrv) {
		this.nomFichierSrv = nomFichierSrv;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	

	
	
	public Date getDateReleve() {
		return dateReleve;
	}


	public void setDateReleve(Date dateReleve) {
		this.dateReleve = dateReleve;
	}


	public Date getDateDebutLog() {
		return dateDebutLog;
	}


	public void setDateDebutLog(Date dateDebutLog) {
		this.dateDebutLog = dateDebutLog;
	}


	public Date getDateFinLog() {
		return dateFinLog;
	}


	public void setDateFinLog(Date dateFinLog) {
		this.dateFinLog = dateFinLog;
	}


	public boolean isLoggerFile() {
		return isLoggerFile;
	}


	public void setLoggerFile(boolean isLoggerFile) {
		this.isLoggerFile = isLoggerFile;
	}


	public int getHeight() {
		return height;
	}


	public void setHeight(int height) {
		this.height = height;
	}


	public int getWidth() {
		return width;
	}


	public void setWidth(int width) {
		this.width = width;
	}


	public boolean isImageFile() {
		return isImageFile;
	}


	public void setImageFile(boolean isImageFile) {
		this.isImageFile = isImageFile;
	}
	
	
	
	
	
	
	
	

}
