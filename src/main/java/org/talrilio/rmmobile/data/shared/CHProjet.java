/*
 * Names an uppercase PROJET constant followed by the lowercase constants bddid and nom.
 */
package org.talrilio.rmmobile.data.shared;

public enum CHProjet {
	

	PROJET, bddid, nom

}
