/*
 * PlateformeListe wraps a LinkedList of Plateforme. The list constructor and setPlateformes keep
 * the caller's list itself, so changes through either reference are shared, and get(i) throws
 * IndexOutOfBoundsException for an index out of range.
 */
package org.talrilio.rmmobile.data;

import java.util.LinkedList;

public class PlateformeListe {

	private LinkedList<Plateforme> plateformes;
	
	public PlateformeListe() {
		plateformes = new LinkedList<Plateforme>();
	}
	
	public PlateformeListe(LinkedList<Plateforme> plateformeList) {
		this.plateformes = plateformeList;
	}

	public LinkedList<Plateforme> getPlateformes() {
		return plateformes;
	}
	
	public void add(Plateforme tp) {
		plateformes.add(tp);
	}
	public Plateforme get(int i) {
		return plateformes.get(i);
	}

	public void setPlateformes(LinkedList<Plateforme> plateformeList) {
		this.plateformes = plateformeList;
	}
}
