/*
 * Names an uppercase SAMPLE constant followed by lowercase constants bddid, codesite, num, missid.
 */
package org.talrilio.rmmobile.data.shared;

public enum CHEchantillon {


	SAMPLE, bddid, codesite, num, missid
}
