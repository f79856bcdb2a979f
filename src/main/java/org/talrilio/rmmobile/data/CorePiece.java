/*
 * Links a sample to the core it was taken from. It holds the core id, the origin of the piece (a
 * cut core section, the catcher or a drilling loss) and the top and bottom depths of the sampling
 * interval, along with a name, a remark and a private flag. cloneCP copies the object field by
 * field; every field is a primitive, a String or an enum value, so the copy shares nothing that
 * can be changed.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;
import org.talrilio.rmmobile.data.shared.RootParams;

/**
 * Classe indiquant le découplage de l'echantillon et de la carotte dont il est issu
 * Permet de stocker ses paramètres particuliers (position verticale de prélèvement de l'échantillon)
 */
public class CorePiece implements Serializable {
    /**
     * Stays -1 until setSectionId links the piece to a core; the six-argument constructor leaves
     * it at -1.
     */
    private long sectionId = -1; // Core id
    private PROVENANCE provenance = PROVENANCE.decoupe; // type de provenance

    private String name = "";
    private String remarque = "";
    /**
     * Held as a String flag, not a boolean, starting at "0".
     */
    private String isPrivate = "0"; // private entity or shared


    /**
     * Both depths start at the RootParams.VAL_NUL marker until a constructor or setter gives them
     * a value.
     */
    private float zTopPrelev = RootParams.VAL_NUL;
    private float zBottomPrelev = RootParams.VAL_NUL;

    public CorePiece(){

    }
    public CorePiece(String name, String remarque, String isPrivate, float zTopPrelev, float zBottomPrelev, PROVENANCE provenance){
        this.name = name;
        this.remarque = remarque;
        this.isPrivate = isPrivate;
        this.zTopPrelev = zTopPrelev;
        this.zBottomPrelev = zBottomPrelev;
        this.provenance = provenance;
    }
    /**
     * Also copies sectionId, which the six-argument constructor cannot take, so the clone stays
     * linked to the same core.
     */
    public CorePiece cloneCP(){
        CorePiece cp = new CorePiece();
        cp.setSectionId(this.sectionId);
        cp.setName(this.name);
        cp.setRemarque(this.remarque);
        cp.setIsPrivate(this.isPrivate);
        cp.setzTopPrelev(this.zTopPrelev);
        cp.setzBottomPrelev(this.zBottomPrelev);
        cp.setProvenance(this.provenance);
        return cp;
    }

    public PROVENANCE getProvenance() {
        return provenance;
    }

    public void setProvenance(PROVENANCE provenance) {
        this.provenance = provenance;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemarque() {
        return remarque;
    }

    public void setRemarque(String remarque) {
        this.remarque = remarque;
    }

    public String getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(String isPrivate) {
        this.isPrivate = isPrivate;
    }

    public float getzTopPrelev() {
        return zTopPrelev;
    }

    public void setzTopPrelev(float zTopPrelev) {
        this.zTopPrelev = zTopPrelev;
    }

    public float getzBottomPrelev() {
        return zBottomPrelev;
    }

    public void setzBottomPrelev(float zBottomPrelev) {
        this.zBottomPrelev = zBottomPrelev;
    }

    public long getSectionId() {
        return sectionId;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    /**
     * Provenance du prélèvement: decoupage de carotte, catcher ou perte de forage
     */
    public enum PROVENANCE {
        decoupe,
        coreCatcher,
        perteForage
    }
}
