/*
 * Geolocation shape types, each paired with a text key used for parsing.
 */
package org.talrilio.rmmobile.data.shared;

public enum GeolocModele {

	POINT("POINT"), POINT_GPS("POINT_GPS"), RECTANGLE("RECTANGLE"), CERCLE("CERCLE"), POLYGONE("POLYGONE"), UNDEF("CLE_VALEUR");

	private final String modele;

	GeolocModele(String m){
		this.modele = m;
	}

	/**
	 * Matches text case-insensitively against the keys. Unknown text, null, or "UNDEF" (whose key
	 * differs) yields POINT.
	 */
	public static GeolocModele getModele(String m){
		for(GeolocModele g : GeolocModele.values()){
			if(g.modele.equalsIgnoreCase(m))
				return g;
		}
		return GeolocModele.POINT;
	}
}
