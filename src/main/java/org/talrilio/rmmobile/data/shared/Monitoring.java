/*
 * Four monitoring kinds, plain constants with no attached data.
 */
package org.talrilio.rmmobile.data.shared;

public enum Monitoring {
    BATH_SONAR, SAR_SONAR, SEDI_TRAP, LOGGER
}
