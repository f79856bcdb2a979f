/*
 * Holds one material type with English and French names and descriptions, defaulting to an
 * Unknown/inconnu entry with empty descriptions. Instances are looked up by English name in the
 * shared list MainActivity.lTypeMatiere, and toString shows the English name.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;

import org.talrilio.rmmobile.rmission1.MainActivity;

public class TypeMatiere extends AndroidData  implements Serializable {

		
	private String nomEn = "Unknown";
	private String nomFr = "inconnu";
	private String descEn = "";
	private String descFr = "";
	

	
	public TypeMatiere() {
		super("TYPEMATIERE", "");
		
	}
	
	

	public TypeMatiere(String nomEn, String nomFr) {
		super("TYPEMATIERE", "");
		this.nomEn = nomEn;
		this.nomFr = nomFr;
	}

	public TypeMatiere(String nomEn, String nomFr, String descEn, String descFr) {
		super("TYPEMATIERE", "");
		this.nomEn = nomEn;
		this.nomFr = nomFr;
		this.descEn = descEn;
		this.descFr = descFr;
	}

	/**
	 * Scans MainActivity.lTypeMatiere in order and returns the first entry whose English name
	 * matches nom ignoring case, so "sand" finds an entry named "Sand". With no match it returns a
	 * new default Unknown entry rather than null. nom must not be null.
	 */
	public static TypeMatiere valueOfEn(String nom){
		
		for (int i=0; i<MainActivity.lTypeMatiere.getTypeMatieres().size(); i++) {
			if (nom.equalsIgnoreCase(MainActivity.lTypeMatiere.getTypeMatieres().get(i).getNomEn())) {
				return MainActivity.lTypeMatiere.getTypeMatieres().get(i);
			}
			
		}
		return new TypeMatiere();
		
	}

	@Override
	public String toString() {
		return nomEn;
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

	

	

}
