/*
 * Lists the kinds PERSONNEL, PROJET, MISSIONSEDIMENTO and CLE_VALEUR, plus UNDEF.
 */
package org.talrilio.rmmobile.data.shared;

public enum AndroidDataType {

		PERSONNEL,
		PROJET,
		MISSIONSEDIMENTO, 
		CLE_VALEUR,
		UNDEF;
	
}
