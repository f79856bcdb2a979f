/*
 * Pairs an Android Location with an acquisition date and rounds its coordinates to six decimals on
 * construction. The Location is serialized by hand through writeObject and readObject, which must
 * write and read the same values in the same order.
 */
package org.talrilio.rmmobile.data.shared;

import android.location.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.talrilio.rmmobile.utils.Calendrier;

public class PointGPSDate implements Serializable {

    private Calendrier dateAcq;
    // Location is not Serializable: writeObject and readObject carry its provider, position and time.
    private transient Location location;

    public PointGPSDate(Date dateAcq, Location location) {
        this.dateAcq = new Calendrier(dateAcq);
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

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Only provider, latitude, longitude and time are written, so altitude, accuracy and any
        // other Location data are lost across a round trip.
        out.writeObject(location.getProvider());
        out.writeDouble(location.getLatitude());
        out.writeDouble(location.getLongitude());
        out.writeLong(location.getTime());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the provider first to build a fresh Location, then restores the values in the
        // order writeObject wrote them.
        location = new Location((String) in.readObject());
        location.setLatitude(in.readDouble());
        location.setLongitude(in.readDouble());
        location.setTime(in.readLong());
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
