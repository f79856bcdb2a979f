/*
 * TypeEnvironnement is an environment type given as a zone and a sub-zone, with English and French
 * names and descriptions; unset names default to "unknown" and "inconnu". The static lookups scan
 * MainActivity.tlTypeEnvironnement, an array of TypeEnvironnementListe groups, comparing English
 * names ignoring case, and fall back to a new default instance. memeZone is the test
 * TypeEnvironnementListe.cons uses to decide which group an entry joins.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;

import org.talrilio.rmmobile.rmission1.MainActivity;

public class TypeEnvironnement extends AndroidData implements Serializable {

    private long bddId;
    private String zoneEn = "unknown";
    private String zoneFr = "inconnu";
    private String sousZoneEn = "unknown";
    private String sousZoneFr = "inconnu";
    private String descEn = "";
    private String descFr = "";
    /**
     * Kept apart from bddId; it defaults to 0 and is set only through setSousZoneId.
     */
    private long sousZoneId;

    public TypeEnvironnement() {
        super("TYPEENVIRONNEMENT", "");
    }

    public TypeEnvironnement(String zoneEn, String zoneFr, String sousZoneEn,
                             String sousZoneFr, String descEn, String descFr) {
        super("TYPEENVIRONNEMENT", "");
        this.zoneEn = zoneEn;
        this.zoneFr = zoneFr;
        this.sousZoneEn = sousZoneEn;
        this.sousZoneFr = sousZoneFr;
        this.descEn = descEn;
        this.descFr = descFr;
    }

    public static TypeEnvironnement getValueOfZoneEn(String zone) {
        // The group's own zoneEn is compared, not that of its entries. The first entry of the
        // first matching group is returned, and an empty group makes get(0) throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < MainActivity.tlTypeEnvironnement.length; i++) {
            if (zone
                    .equalsIgnoreCase((MainActivity.tlTypeEnvironnement[i])
                            .getZoneEn())) {
                return MainActivity.tlTypeEnvironnement[i]
                        .getTypeEnvironnements().get(0);
            }
        }
        return new TypeEnvironnement();
    }

    public static TypeEnvironnement getValueOfEn(String zone, String szone) {
        // A sub-zone matches only inside a group whose zone also matches, so the same sub-zone
        // name under another zone is skipped. If several groups share the zone name, the search
        // goes on into later groups until a sub-zone matches.
        for (int i = 0; i < MainActivity.tlTypeEnvironnement.length; i++) {
            if (zone
                    .equalsIgnoreCase(MainActivity.tlTypeEnvironnement[i]
                            .getZoneEn())) {
                for (int j = 0; j < MainActivity.tlTypeEnvironnement[i]
                        .getTypeEnvironnements().size(); j++) {
                    if (szone
                            .equalsIgnoreCase((MainActivity.tlTypeEnvironnement[i]
                                    .getTypeEnvironnements().get(j))
                                    .getSousZoneEn())) {
                        return MainActivity.tlTypeEnvironnement[i]
                                .getTypeEnvironnements().get(j);
                    }
                }
            }
        }
        return new TypeEnvironnement();
    }

    @Override
    public String toString() {
        return zoneEn + "/" + sousZoneEn;
    }

    public String getZoneEn() {
        return zoneEn;
    }

    public void setZoneEn(String zoneEn) {
        this.zoneEn = zoneEn;
    }

    public String getZoneFr() {
        return zoneFr;
    }

    public void setZoneFr(String zoneFr) {
        this.zoneFr = zoneFr;
    }

    public String getSousZoneEn() {
        return sousZoneEn;
    }

    public void setSousZoneEn(String sousZoneEn) {
        this.sousZoneEn = sousZoneEn;
    }

    public String getSousZoneFr() {
        return sousZoneFr;
    }

    public void setSousZoneFr(String sousZoneFr) {
        this.sousZoneFr = sousZoneFr;
    }

    public String getDescEn() {
        return descEn;
    }

    public void setDescEn(String descEn) {
        this.descEn = descEn;
    }

    public String getDescFr() {
        return descFr;
    }

    public void setDescFr(String descFr) {
        this.descFr = descFr;
    }

    public long getBddId() {
        return bddId;
    }

    public void setBddId(long bddId) {
        this.bddId = bddId;
    }

    /**
     * Matching the English or the French zone name, ignoring case, is enough, so entries that
     * share only one of the two count as the same zone; a null argument throws
     * NullPointerException.
     */
    public boolean memeZone(TypeEnvironnement te) {
        return this.zoneEn.equalsIgnoreCase(te.getZoneEn())
                || this.zoneFr.equalsIgnoreCase(te.getZoneFr());
    }

    public long getSousZoneId() {
        return sousZoneId;
    }

    public void setSousZoneId(long sousZoneId) {
        this.sousZoneId = sousZoneId;
    }
}
