/*
 * TypeEnvironnementListe groups TypeEnvironnement entries of one zone and carries that zone's
 * English and French names. cons builds a list of such groups one entry at a time: an entry joins
 * the first group whose first element shares its zone according to memeZone, and otherwise it
 * starts a new group named after its own zone. The three-argument constructor and the setter keep
 * the caller's list rather than a copy.
 */
package org.talrilio.rmmobile.data;

import java.util.LinkedList;
import java.util.List;

public class TypeEnvironnementListe {
    @SuppressWarnings("unused")
    private static final String TAG = "EnvironnementTypeListe";
    private LinkedList<TypeEnvironnement> typeEnvironnements;
    private String zoneEn = "";
    private String zoneFr = "";

    /**
     * The zone names keep their empty-string defaults here.
     */
    public TypeEnvironnementListe() {
        typeEnvironnements = new LinkedList<TypeEnvironnement>();
    }

    public TypeEnvironnementListe(String zoneEn, String zoneFr) {
        this.zoneEn = zoneEn;
        this.zoneFr = zoneFr;
        typeEnvironnements = new LinkedList<>();
    }

    public TypeEnvironnementListe(String zoneEn, String zoneFr,
                                  LinkedList<TypeEnvironnement> typeEnvironnementList) {
        this.zoneEn = zoneEn;
        this.zoneFr = zoneFr;
        this.typeEnvironnements = typeEnvironnementList;
    }

    public void add(TypeEnvironnement te) {
        typeEnvironnements.add(te);
    }

    public TypeEnvironnement get(int i) {
        return typeEnvironnements.get(i);
    }

    /**
     * Each group is tested only through its first element, so a group placed in the list without
     * entries would make get(0) throw. For example, adding A (zone Sea), B (zone Sea) and C (zone
     * River) in that order gives the groups [A, B] and [C].
     */
    public static void cons(List<TypeEnvironnementListe> llenvtype,
                            TypeEnvironnement te) {
        boolean inserted = false;
        for (int i = 0; i < llenvtype.size(); i++) {
            // meme zone, on ajoute a la meme liste
            if (te.memeZone(llenvtype.get(i).get(0))) {
                llenvtype.get(i).add(te);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            // The new group's names are copied from this first entry, and later entries joining it
            // do not change them.
            TypeEnvironnementListe lenv = new TypeEnvironnementListe(
                    te.getZoneEn(), te.getZoneFr());
            lenv.add(te);
            llenvtype.add(lenv);
        }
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

    public LinkedList<TypeEnvironnement> getTypeEnvironnements() {
        return typeEnvironnements;
    }

    public void setTypeEnvironnements(
            LinkedList<TypeEnvironnement> typeEnvironnementList) {
        this.typeEnvironnements = typeEnvironnementList;
    }

}
