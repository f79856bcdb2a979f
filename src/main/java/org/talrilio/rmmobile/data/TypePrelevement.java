/*
 * Holds one sampling type with English and French names and descriptions plus a database id,
 * defaulting to a Core/Carotte entry.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;

public class TypePrelevement extends AndroidData  implements Serializable {

	
	/**
	 * Stays -1 until setBddId is called, because no constructor sets it.
	 */
	private int bddId = -1;
	private String nomEn = "Core";
	private String nomFr = "Carotte";
	private String descEn = "Long cylindrical core";
	private String descFr = "Une carotte";

	
	
	
	/**
	 * Keeps every field default, giving the Core/Carotte entry.
	 */
	public TypePrelevement() {
		super("TYPEPRELEVEMENT", "");
		
	}

	public TypePrelevement(String nomEn, String nomFr, String descEn, String descFr) {
		super("TYPEPRELEVEMENT", "");
		this.nomEn = nomEn;
		this.nomFr = nomFr;
		this.descEn = descEn;
		this.descFr = descFr;
	}

	/**
	 * Returns the English description rather than the name, so a default instance shows "Long
	 * cylindrical core".
	 */
	@Override
	public String toString() {
		return descEn;
	}

	public String getNomEn() {
		return nomEn;
	}

	public void setNomEn(String nomEn) {
		this.nomEn = nomEn;
	}

	public String getNomFr() {
		return nomFr;
	}

	public void setNomFr(String nomFr) {
		this.nomFr = nomFr;
	}

	public String getDescEn() {
		return descEn;
	}

	public void setDescEn(String descEn) {
		this.descEn = descEn;
	}

	public String getDescFr() {
		return descFr;
	}

	public void setDescFr(String descFr) {
		this.descFr = descFr;
	}

	public int getBddId() {
		return bddId;
	}

	public void setBddId(int bddId) {
		this.bddId = bddId;
	}

	

}
