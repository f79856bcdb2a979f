/*
 * Wraps a LinkedList of TypePrelevement entries with append and index access.
 */
package org.talrilio.rmmobile.data;

import java.util.LinkedList;

public class TypePrelevementListe {
	
	
	private LinkedList<TypePrelevement> typePrelevements;
	
	public TypePrelevementListe() {
		typePrelevements = new LinkedList<TypePrelevement>();
	}

	/**
	 * Stores the caller's list by reference, so both sides see the same additions.
	 */
	public TypePrelevementListe(LinkedList<TypePrelevement> typePrelevements) {
		
		this.typePrelevements = typePrelevements;
	}

	public LinkedList<TypePrelevement> getTypePrelevements() {
		return typePrelevements;
	}

	public void add(TypePrelevement tp){
		typePrelevements.add(tp);
	}
	
	/**
	 * Indexes from zero; an index outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	public TypePrelevement get(int i) {
		return typePrelevements.get(i);
	}

	
	public void setTypePrelevements(LinkedList<TypePrelevement> typePrelevements) {
		this.typePrelevements = typePrelevements;
	}
	
	

}
