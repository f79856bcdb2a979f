/*
 * Holds a geographic shape as parallel latitude and longitude arrays whose meaning depends on a
 * GeolocModele. A circle uses one centre plus rayon. A rectangle uses index 0 as north-west and
 * index 1 as south-east. A polygon uses every entry. A fix is a single position with altitude,
 * precision and acquisition date. Each constructor fills the arrays for one shape. The index-based
 * accessors then read fixed slots without checking the type, while getContour and getPoly switch
 * on it. A static helper turns two osmdroid points into a BoundingBox.
 */
package org.talrilio.rmmobile.data.shared;

import java.io.Serializable;
import java.util.List;

import org.talrilio.rmmobile.utils.Calendrier;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class GeoLoc implements Serializable {

    /**
     * Stays null when a list or array constructor gets inputs of different lengths; length() and
     * getPoly test for that case.
     */
    private double[] lats = null;
    private double[] lons = null;
    /**
     * Only the circle constructor sets a radius; every other shape keeps 0.
     */
    private double rayon = 0;
    private double altitude;
    /**
     * Every constructor except the six-argument one leaves -1000, so that value shows that neither
     * that constructor nor setPrecision supplied a precision.
     */
    private double precision = -1000;

    private GeolocModele contourType;
    private Calendrier dateAcq;

    public GeoLoc(double latc, double lonc, double rayon) {
        this.lats = new double[1];
        this.lons = new double[1];
        lats[0] = latc;
        lons[0] = lonc;
        this.rayon = rayon;
        this.contourType = GeolocModele.CERCLE;
    }

    public GeoLoc(double latnw, double lonnw, double latse, double lonse) {
        this.lats = new double[2];
        this.lons = new double[2];
        lats[0] = latnw;
        lons[0] = lonnw;
        lats[1] = latse;
        lons[1] = lonse;
        this.contourType = GeolocModele.RECTANGLE;
    }

    /**
     * The only constructor that sets altitude, precision and dateAcq. The type is taken as given,
     * so a fix may be tagged POINT, POINT_GPS or anything else.
     */
    public GeoLoc(double lat, double lon, double alt, double prec, Calendrier dacq, GeolocModele type) {
        this.lats = new double[1];
        this.lons = new double[1];
        lats[0] = lat;
        lons[0] = lon;
        this.altitude = alt;
        this.precision = prec;
        this.dateAcq = dacq;
        this.contourType = type;
    }

    /**
     * Each Float is widened to double. When the sizes differ nothing is assigned, so lats, lons
     * and contourType all stay null.
     */
    public GeoLoc(List<Float> llat, List<Float> llon, GeolocModele contourType) {
        if (llat.size() == llon.size()) {
            this.lats = new double[llat.size()];
            this.lons = new double[llat.size()];
            for (int i = 0; i < llat.size(); i++) {
                this.lats[i] = llat.get(i);
                this.lons[i] = llon.get(i);
            }
            this.contourType = contourType;
        }
    }

    public GeoLoc(double[] lats, double[] lons, GeolocModele contourType) {
        if (lats.length == lons.length) {
            // The caller's arrays are kept, not copied, so later changes to them show through this
            // object.
            this.lats = lats;
            this.lons = lons;
            this.contourType = contourType;
        }
    }

    /**
     * osmdroid's BoundingBox takes north, east, south, west, and sorting each axis lets the points
     * come in any order. For example, p1 (44, 3) and p2 (45, 2) give north 45, east 3, south 44,
     * west 2.
     */
    public static BoundingBox getBoundingBox(GeoPoint p1, GeoPoint p2) {
        double maxLat = Math.max(p1.getLatitude(), p2.getLatitude());
        double minLat = Math.min(p1.getLatitude(), p2.getLatitude());
        double maxLon = Math.max(p1.getLongitude(), p2.getLongitude());
        double minLon = Math.min(p1.getLongitude(), p2.getLongitude());
        return new BoundingBox(maxLat, maxLon, minLat, minLon);
    }


    public GeoLoc(double[] lats, double[] lons) {
        this(lats, lons, GeolocModele.POLYGONE);
    }

    public GeoLoc(List<Float> llat, List<Float> llon) {
        this(llat, llon, GeolocModele.POLYGONE);
    }

    public double[] getLatLonPoint() {
        double[] res = {lats[0], lons[0]};
        return res;
    }

    public double getLatitude() {
        return lats[0];
    }

    public double getLongitude() {
        return lons[0];
    }

    /**
     * Circle centre, read from the same slot as getLatLonPoint; the radius comes from getRayon.
     */
    public double[] getLatLonCercle() {
        double[] res = {lats[0], lons[0]};
        return res;
    }

    public double[] getLatLonRectNW() {
        double[] res = {lats[0], lons[0]};
        return res;
    }

    /**
     * Reads index 1, so it needs the two points that the rectangle constructor stores.
     */
    public double[] getLatLonRectSE() {
        double[] res = {lats[1], lons[1]};
        return res;
    }

    public double[][] getContour() {
        // POINT and CERCLE share the single-point branch, while POINT_GPS and UNDEF fall to
        // default and yield null.
        switch (this.contourType) {
            case POINT:
            case CERCLE: {
                double[][] resPC = new double[1][2];
                resPC[0][0] = this.lats[0];
                resPC[0][1] = this.lons[0];
                return resPC;
            }
            case RECTANGLE: {
                double[][] resR = new double[2][2];
                resR[0][0] = this.lats[0];
                resR[0][1] = this.lons[0];
                resR[1][0] = this.lats[1];
                resR[1][1] = this.lons[1];
                return resR;
            }
            case POLYGONE: {
                // One row per stored point, each row holding {lat, lon}.
                double[][] resP = new double[lats.length][2];
                for (int i = 0; i < lats.length; i++) {
                    resP[i][0] = this.lats[i];
                    resP[i][1] = this.lons[i];
                }
                return resP;
            }
            default:
                return null;
        }
    }


    /**
     * Renvoie les points du polygone, ou null si le modèle n'est pas un polygone
     */
    public double[][] getPoly() {
        if (lats == null)
            return null;
        switch (this.contourType) {
            case POLYGONE:
                double[][] resP = new double[lats.length][2];
                for (int i = 0; i < lats.length; i++) {
                    resP[i][0] = this.lats[i];
                    resP[i][1] = this.lons[i];
                }
                return resP;
            default:
                return null;
        }
    }

    public int length() {
        if (lats != null)
            return lats.length;
        else
            return 0;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getPrecision() {
        return precision;
    }

    /**
     * Returns the same field as getPrecision under another name.
     */
    public double getAccuracy() {
        return precision;
    }

    public void setPrecision(double precision) {
        this.precision = precision;
    }

    public double getRayon() {
        return rayon;
    }

    public GeolocModele getContourType() {
        return this.contourType;
    }

    public void setContourType(GeolocModele ct) {
        this.contourType = ct;
    }

    /**
     * Uses Java's default double formatting, so 45.5 and 2.25 give "45.5;2.25". i must be below
     * length().
     */
    public String creeLigne(int i) {
        return lats[i] + ";" + lons[i];
    }

    public Calendrier getDateAcq() {
        return dateAcq;
    }

    public void setDateAcq(Calendrier dateAcq) {
        this.dateAcq = dateAcq;
    }

}
