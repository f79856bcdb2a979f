/*
 * Names an uppercase PERSONNELS constant followed by the lowercase constants nom and prenom.
 */
package org.talrilio.rmmobile.data.shared;

public enum CHPersonnel {
	
	
	PERSONNELS, nom, prenom
}
