/*
 * Wraps a LinkedList of TypeMatiere entries and adds append and index access.
 */
package org.talrilio.rmmobile.data;

import java.util.LinkedList;

public class TypeMatiereListe {
	
	private LinkedList<TypeMatiere> typeMatieres;
	
	public TypeMatiereListe() {
		typeMatieres = new LinkedList<TypeMatiere>();
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes made by the caller show here too.
	 */
	public TypeMatiereListe(LinkedList<TypeMatiere> typeMatieres) {
		
		this.typeMatieres = typeMatieres;
	}

	public LinkedList<TypeMatiere> getTypeMatieres() {
		return typeMatieres;
	}

	public void add(TypeMatiere tp){
		typeMatieres.add(tp);
	}
	
	public TypeMatiere get(int i) {
		return typeMatieres.get(i);
	}

	
	public void setTypeMatieres(LinkedList<TypeMatiere> typeMatieres) {
		this.typeMatieres = typeMatieres;
	}
	

	
	
	

}
