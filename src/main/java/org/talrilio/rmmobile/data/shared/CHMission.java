/*
 * Names an uppercase MISSION constant followed by the lowercase constants bddid and nom.
 */
package org.talrilio.rmmobile.data.shared;

public enum CHMission {
	
	MISSION, bddid, nom

}
