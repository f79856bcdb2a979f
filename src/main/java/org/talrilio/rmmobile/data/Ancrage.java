/*
 * Holds the four GPS positions and the scaled distance of one anchoring, as a serializable record
 * tagged "ANCHRAGE" with an empty title. The full constructor turns each GeoPoint into a GeoLoc
 * using its latitude, longitude and altitude, the given calendar and GeolocModele.POINT_GPS. It
 * also links the record to the mission held in MainActivity.missionCour at that moment.
 * Afterwards, setPoint can replace any of the four points by key.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;

import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.utils.Calendrier;
import org.osmdroid.util.GeoPoint;

/**
 * Un ancrage est constitue de 4 points GPS et d'une distance d'ancrage.
 */
public class Ancrage extends AndroidData implements Serializable {

    private Calendrier dateAcq;
    private double dAnchrage;

    private GeoLoc P1 = null;
    private GeoLoc P2 = null;
    private GeoLoc P3 = null;
    private GeoLoc P4 = null;

    private Mission mission;

    /**
     * The no-argument constructor leaves all four points, the mission and the date null, and the
     * distance 0.
     */
    public Ancrage(){
        super("ANCHRAGE","");
    }

    /**
     * All four GeoPoints must be non-null, since each is dereferenced to build its GeoLoc.
     */
    public Ancrage(Calendrier cal, GeoPoint p1, GeoPoint p2, GeoPoint p3, GeoPoint p4, double dAncrageCalc){
        super("ANCHRAGE","");
        P1 = new GeoLoc(p1.getLatitude(),p1.getLongitude(),p1.getAltitude(),-1000.0, cal, GeolocModele.POINT_GPS);
        P2 = new GeoLoc(p2.getLatitude(),p2.getLongitude(),p2.getAltitude(),-1000.0, cal, GeolocModele.POINT_GPS);
        P3 = new GeoLoc(p3.getLatitude(),p3.getLongitude(),p3.getAltitude(),-1000.0, cal, GeolocModele.POINT_GPS);
        P4 = new GeoLoc(p4.getLatitude(),p4.getLongitude(),p4.getAltitude(),-1000.0, cal, GeolocModele.POINT_GPS);
        // The mission is read once here, so later changes to MainActivity.missionCour do not reach
        // this record; only setMission replaces it.
        this.mission = MainActivity.missionCour;
        this.dateAcq = cal;// TODO: attention, cal peut etre a zero
        // The stored value is the argument times 1000, so 0.35 is stored as 350.0. setdAnchrage
        // stores its argument unscaled.
        this.dAnchrage = 1000.0*dAncrageCalc;
    }

    @Override
    public String toString() {
        return null;
    }


    public Mission getMission() {
        return mission;
    }

    public GeoLoc getP1() {
        return P1;
    }

    public GeoLoc getP2() {
        return P2;
    }

    public GeoLoc getP3() {
        return P3;
    }

    public GeoLoc getP4() {
        return P4;
    }

    public Calendrier getDateAcq() {
        return dateAcq;
    }

    public double getdAnchrage() {
        return dAnchrage;
    }

    public void setMission(Mission mission) {
        this.mission = mission;
    }

    public void setDateAcq(Calendrier dateAcq) {
        this.dateAcq = dateAcq;
    }

    public void setdAnchrage(double dAnchrage) {
        this.dAnchrage = dAnchrage;
    }

    /**
     * Keys must match "P1" to "P4" exactly and case-sensitively; any other key such as "p1" is
     * ignored silently. A null key throws NullPointerException from the String switch.
     */
    public void setPoint(String point, GeoLoc p) {
        switch (point) {
            case "P1": this.P1 = p; break;
            case "P2": this.P2 = p; break;
            case "P3": this.P3 = p; break;
            case "P4": this.P4 = p; break;
        }
    }
}
