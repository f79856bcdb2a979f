package org.talrilio.rmmobile.data.shared;

import android.location.Location;

import java.io.Serializable;
import java.util.Date;

import org.talrilio.rmmobile.utils.Calendrier;

public class PointGPSDate implements Serializable {

    private Calendrier dateAcq;
    private Location location;

    public PointGPSDate(Date dateAcq, Location location) {
        this.dateAcq = new Calendrier(dateAcq);
        // The caller's Location is kept and rounded in place, not copied. String.format uses the
        // default locale, which may write a decimal comma, so the comma is swapped for a dot
        // before parsing. For example, 45.1234567 becomes 45.123457.
        this.location = location;
        //arrondi a 6 decimales
        location.setLatitude(Double.parseDouble(String.format("%.6f", location.getLatitude()).replace(",", ".")));
        location.setLongitude(Double.parseDouble(String.format("%.6f", location.getLongitude()).replace(",", ".")));
    }

    public Calendrier getDateAcq() {
        return dateAcq;
    }

    public void setDateAcq(Calendrier dateAcq) {
        this.dateAcq = dateAcq;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
