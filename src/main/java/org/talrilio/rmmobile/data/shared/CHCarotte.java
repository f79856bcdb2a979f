/*
 * Names an uppercase CAROTTE constant followed by lowercase constants such as bddid.
 */
package org.talrilio.rmmobile.data.shared;

public enum CHCarotte {

	CAROTTE, bddid, cartype, codesite, reccore, trou, runpil, section, missid
}
