/*
 * Describes one section by its top cut level, its bottom and its length, with an optional name and
 * an optional core piece. The top is stored in ZCoupe and is reached through both getZCoupe and
 * getTop, and cloneCS builds a copy field by field.
 */
package org.talrilio.rmmobile.data.shared;

import java.io.Serializable;

import org.talrilio.rmmobile.data.CorePiece;

public class CarSection implements Serializable{
	
	private float  ZCoupe = 0;  // cote acces les autres sont par rapport à cette coupe
	private float bottom;		// cm
	private float lg;			// cm
	
	private CorePiece corepiece = null;  // null si aucune recup
	
	
	private String nomSection = "";
	
	
	
	/**
	 * Leaves bottom and lg at 0, the name empty and no core piece.
	 */
	public CarSection(float zcoupe) {
		ZCoupe = zcoupe;
	}
	public CarSection(float zcoupe, float bottom, float lg) {
	
		ZCoupe = zcoupe;
		this.bottom = bottom;
		this.lg = lg;
	}
	
	
	public CarSection(float zcoupe, String nomSec, float bottom, float lg,	CorePiece corePiece) {
		ZCoupe = zcoupe;
		nomSection = nomSec;
		this.bottom = bottom;
		this.lg = lg;
		this.corepiece = corePiece;
	}
	
	
	
	/**
	 * Copies each field into a new section. The core piece is replaced by the result of its
	 * cloneCP, and a missing one stays null.
	 */
	public CarSection cloneCS() {
		
		CarSection cs = new CarSection(ZCoupe);
		cs.setNomSection(nomSection);
		
		cs.setBottom(bottom);
		cs.setLg(lg);
		if (corepiece != null) cs.setCorepiece( corepiece.cloneCP());
		else cs.setCorepiece(null);
		
		
		return cs;
	}
	
	
	public float getZCoupe() {
		return ZCoupe;
	}
	public void setZCoupe(float ZCoupe) {
		this.ZCoupe = ZCoupe;
	}
	
	public CorePiece getCorepiece() {
		return corepiece;
	}
	public void setCorepiece(CorePiece corepiece) {
		this.corepiece = corepiece;
	}
	
	
	
	public String getNomSection() {
		return nomSection;
	}
	
	
	public float getTop() {
		return ZCoupe;
	}
	public void setTop(float top) {
		ZCoupe = top;
	}
	public float getBottom() {
		return bottom;
	}
	public void setBottom(float bottom) {
		this.bottom = bottom;
	}
	public float getLg() {
		return lg;
	}
	public void setLg(float lg) {
		this.lg = lg;
	}
	
	public boolean hasCP() {
		if (corepiece != null) return true;
		
		return false;
	}
	
	/**
	 * Gives the core piece's remark, or an empty string when there is none, so callers need no
	 * null check.
	 */
	public String getRemCP() {
		if (corepiece != null) return corepiece.getRemarque();
		
		return "";
	}
	
	
	public void setNomSection(String nomSection) {
		this.nomSection = nomSection;
	}
	
	
	
	
	
	
	
	

}
