package org.talrilio.rmmobile.data.shared;

/**
 * Reordering these constants changes their ordinal() values.
 */
public enum DataType {
	
		CAR, // carotte
		PIL, // carotte PILOTE
		RUN, // carotte de type CORE, multirun
		SAMCORE, //  echantillon de sédiment tube
		SEC, //section
		VIRT, // section virtuelle
		ECH; // echantillon

}
