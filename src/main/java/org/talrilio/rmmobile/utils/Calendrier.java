/*
 * GregorianCalendar subclass that builds a date from a Date, a parsed string or numeric fields,
 * formats it with SimpleDateFormat patterns, and compares instants through French-named helpers.
 * Built without arguments, it holds the current time.
 */
package org.talrilio.rmmobile.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

// Classe "Calendrier" pour derive la classe GregorianCalendar
// et contenir la date de la carotteToBuild
public class Calendrier extends GregorianCalendar {

    public Calendrier(Date _date) {
        this.setTime(_date);
    }

    public Calendrier() {
    }

    /**
     * With a null or empty format the calendar keeps the current time set by the implicit
     * superclass constructor; an unparsable string raises IllegalArgumentException wrapping the
     * ParseException.
     */
    public Calendrier(String _dateAsString, String _format) {
        if(_format == null || _format.equalsIgnoreCase("")) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(_format);
        try {
            Date d = sdf.parse(_dateAsString);
            this.setTime(d);
        } catch(ParseException pe) {
            throw new IllegalArgumentException(pe.getMessage(), pe);
        }
    }

    /**
     * Months are zero-based as in Calendar; the time of day and the milliseconds are cleared, so
     * two instances built for the same day compare equal.
     */
    public Calendrier(int annee, int mois, int jour) {
        super();
        this.set(annee, mois, jour, 0, 0, 0);
        this.set(MILLISECOND, 0);
    }

    public Calendrier(int year, int month, int day, int hour, int minute) {
        super();
        this.set(year, month, day, hour, minute, 0);
        this.set(MILLISECOND, 0);
    }

    // retour de la date au format demandé
    // voir doc. SimpleDateFormat.applyPattern(String) pour le pattern
    public String toString(String format) {
        // An invalid pattern makes SimpleDateFormat throw, and the method then returns "erreur"
        // instead.
        String res;
        try {
            DateFormat sdf = new SimpleDateFormat(format);
            res = sdf.format(this.getTime());
        } catch(Exception e) {
            res =  "erreur";
        }
        return res;
    }

    // 2 derniers chiffres de l'année
    public String getAnnee2digits() {
        // No zero padding is applied: a year such as 2007 gives "7", not "07".
        return String.format("%d", this.get(YEAR) % 100);
    }

    public String getAnnee() {
        return String.format("%d", this.get(YEAR));
    }

    public java.util.Date getTimeAsDate() {
        return this.getTime();
    }

    public long getTimeInMillisSinceTheEpoch() {
        return this.getTimeInMillis();
    }

    public boolean inferieur(Calendrier cal2) {
        // Calendar.compareTo compares the millisecond instants; the two combined helpers below
        // reuse this test and the equality test.
        return this.compareTo(cal2) == -1;
    }

    public boolean superieur(Calendrier cal2) {
        return this.compareTo(cal2) == 1;
    }

    public boolean egale(Calendrier cal2) {
        return this.compareTo(cal2) == 0;
    }

    public boolean infOuEgale(Calendrier cal2) {
        return (this.inferieur(cal2) || this.egale(cal2));
    }

    public boolean supOuEgale(Calendrier cal2) {
        return (this.superieur(cal2) || this.egale(cal2));
    }

}
