/*
 * Plateforme is a platform entry with an id and English and French names; a default instance has
 * id -1 and placeholder names in both languages. valueOfEn searches MainActivity.lPlateforme by
 * English name, ignoring case, and returns the first match or a new default instance.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;

import org.talrilio.rmmobile.rmission1.MainActivity;

public class Plateforme extends AndroidData implements Serializable {
	
	private long bddId = -1;
	private String nomEn = "Undefined";
	private String nomFr = "Indéfini";

	public Plateforme() {
		super("PLATEFORME", "");
	}
	
	public Plateforme(long bddId, String nomEn, String nomFr) {
		super("PLATEFORME", "");
		this.bddId = bddId;
		this.nomEn = nomEn;
		this.nomFr = nomFr;
	}
	
	public static Plateforme valueOfEn(String nom) {
		// get(i) on a LinkedList walks the list on each call, so this lookup grows quadratically
		// with the list; a null name throws NullPointerException.
		for (int i=0; i<MainActivity.lPlateforme.getPlateformes().size(); i++) {
			if (nom.equalsIgnoreCase((MainActivity.lPlateforme.getPlateformes().get(i)).getNomEn())) {
				return MainActivity.lPlateforme.getPlateformes().get(i);
			}
		}
		return new Plateforme();
	}

	public long getBddId() {
		return bddId;
	}

	public void setBddId(long bddId) {
		this.bddId = bddId;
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
	
	
	@Override
	public String toString() {
		return nomEn;
	}
}
