/*
 * A float latitude/longitude pair with conversions from degree-minute-second or
 * degree-decimal-minute input. It provides spherical geometry: great-circle distance, near/equal
 * tests, and containment in a circle, an axis-aligned rectangle or a polygon. Static helpers build
 * points from float[2] rows and derive a polygon's largest span and its enclosing rectangle.
 */
package org.talrilio.rmmobile.data.shared;

public class LatLon {
	
	private float lat;
	private float lon;
	
	public LatLon(){
		
	}
	
	public LatLon(float lat, float lon){
		this.lat = lat;
		this.lon = lon;
	}
	
	/**
	 * Any array that is null or not exactly two long yields (0, 0).
	 */
	public LatLon(float[] latlon){
		if(latlon != null && latlon.length == 2){
			this.lat = latlon[0];
			this.lon = latlon[1];
		}
		else{
			this.lat = 0;
			this.lon = 0;
		}
	}
	
	/**
	 * The 60f and 3600f divisors force float division. For example, 45°30'36" gives 45 + 0.5 +
	 * 0.01 = 45.51.
	 */
	public LatLon(int latdeg, int latmin, int latsec, int londeg, int lonmin, int lonsec){
		this.lat = latdeg + latmin/60f + latsec / 3600f;
		this.lon = londeg + lonmin/60f + lonsec / 3600f;
	}

	/**
	 * Degrees plus decimal minutes: 45 and 30.6 give 45 + 0.51 = 45.51.
	 */
	public LatLon(int latdeg, float latdec, int londeg, float londec){
		this.lat = latdeg + latdec/60f;
		this.lon = londeg + londec/60f;
	}
	
	public static LatLon[] creeLatLonPoly(float[][] poly){
		LatLon[] polyres = new LatLon[poly.length];
		for(int i = 0 ; i < polyres.length ; i++){
			polyres[i] = new LatLon(poly[i]);
		}
		return polyres;
	}
	
	public int[] toDegresMinutesSecondes(){
		int[] latlon = new int[6];
		return latlon;
	}

	public float[] toDegresMinutesDecimales(){
		float[] latlon = new float[4];
		return latlon;
	}
	
	/**
	 * Uses the spherical law of cosines on a sphere of radius R. Clamping to [-1, 1] stops
	 * rounding from pushing the cosine just past 1, where Math.acos returns NaN, as can happen for
	 * two identical points.
	 */
	public float distanceMetres(LatLon ll){		//en metres
		double a = Math.toRadians(getLat());
		double b = Math.toRadians(ll.getLat());
		double c = Math.toRadians(getLon());
		double d = Math.toRadians(ll.getLon());
		double R = 6367445; //metres
		return (float) (Math.acos(Math.max(-1d, Math.min(1d, Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(c - d)))) * R);
	}
	
	public float distanceKiloMetres(LatLon pgeo){
		return distanceMetres(pgeo) / 1000f;
	}
	
	/**
	 * Under 1000 m counts as nearly equal; egal uses a 1 m threshold.
	 */
	public boolean presquEgal(LatLon pgeo){
		return distanceMetres(pgeo) < 1000;
	}
	
	public boolean egal(LatLon pgeo){
		return distanceMetres(pgeo) < 1;
	}

	/**
	 * Teste si ce point est dans le cercle ayant pour centre centre et pour rayon rayon
	 * @param rayon en km
	 */
	public boolean estDans(LatLon centre, float rayon){
		return distanceKiloMetres(centre) <= rayon;
	}
	
	/**
	 * Plain comparisons with no wrap-around, so nw must carry the larger latitude and the smaller
	 * longitude.
	 */
	public boolean estDans(LatLon nw, LatLon se){
		return getLat() >= se.getLat() && getLat() <= nw.getLat() && getLon() >= nw.getLon() && getLon() <= se.getLon();
	}
	
	
	/**
	 * Each edge p1→p2, including the closing edge back to poly[0] through i % N, counts when the
	 * point's latitude lies in (min, max] of its ends and the point is not east of both ends.
	 * Edges with equal latitudes are skipped, which also avoids a division by zero in xinters.
	 */
	public boolean estDans(LatLon[] poly){
		// lancer de rayon : nombre impair d'intersections = point interieur
	    int counter = 0;

	    LatLon p1 = poly[0];
		int N = poly.length;
	    
	    for (int i = 1; i <= N; i++) {
	        LatLon p2 = poly[i % N];
	        
	        if (getLat() > Math.min(p1.getLat(), p2.getLat()) && getLat() <= Math.max(p1.getLat(), p2.getLat()) && 
	        		getLon() <= Math.max(p1.getLon(), p2.getLon()) && p1.getLat() != p2.getLat()) {
	            
	        	// Longitude where the edge crosses the point's latitude; the crossing counts when
	        	// it lies at or east of the point.
	        	float xinters = (getLat()- p1.getLat()) * (p2.getLon() - p1.getLon()) / (p2.getLat() - p1.getLat()) + p1.getLon();
	            if(p1.getLon() == p2.getLon() || getLon() <= xinters)
					counter++;
	        }
	        
	        p1 = p2;
	    }
	    return counter % 2 != 0;
	}
	
	/**
	 * Compares every pair once, so the cost is O(N²), and converts the largest distance from
	 * metres to kilometres.
	 */
	public static float distanceMax(LatLon[] poly){
		float dmax = 0f;
		int N = poly.length;
		for(int i = 0 ; i < N ; i++){
			LatLon p0 = poly[i];
			for(int j = i+1 ; j < N ; j++){
				dmax = Math.max(dmax, p0.distanceMetres(poly[j]));
			}
		}
		return dmax / 1000;
	}
	
	public static float distanceMax(float[][] poly){
		return distanceMax(creeLatLonPoly(poly));
	}
	
	private static LatLon[] getRectangleConteneur(LatLon[] poly){
		int N = poly.length;
		// These sentinels lie outside any degree range, so the first point replaces all four.
		float latSupnw = -1000f;
		float lonInfnw = 1000f;
		float latInfse = 1000f;
		float lonSupse = -1000f;
		
		for(int i = 0 ; i < N ; i++){
			LatLon p = poly[i];
			latSupnw = Math.max(latSupnw, p.getLat());
			lonInfnw = Math.min(lonInfnw, p.getLon());

			latInfse = Math.min(latInfse, p.getLat());
			lonSupse = Math.max(lonSupse, p.getLon());
		}
		
		LatLon llnw = new LatLon(latSupnw, lonInfnw);
		LatLon llse = new LatLon(latInfse, lonSupse);
		LatLon[] res = new LatLon[]{llnw, llse};
		
		return res;
	}
	
	public static LatLon[] getRectangleConteneur(float[][] poly){
		return getRectangleConteneur(creeLatLonPoly(poly));
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLon() {
		return lon;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

}
