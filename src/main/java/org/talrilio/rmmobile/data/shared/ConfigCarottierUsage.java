/*
 * Enumerates the three values PILOTE, SINGLE and MULTI.
 */
package org.talrilio.rmmobile.data.shared;

public enum ConfigCarottierUsage {

	PILOTE, SINGLE, MULTI
}
