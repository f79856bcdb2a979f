/*
 * Holds a unit identified by a normalized code, with an optional address and email, flags for
 * existence and newness, and an id taken from MainActivity when it is created.
 */
package org.talrilio.rmmobile.data;

import java.io.Serializable;

import org.talrilio.rmmobile.rmission1.MainActivity;

public class Unite implements Serializable {
	private String code = "";
	private String adr = null;
	private String email = null;
	private boolean existeCyber = false;
	private long bddId = -1;
	private boolean newUnit = false;
	
	
	
	public Unite(String code, boolean existe) {
		bddId = MainActivity.newBddId();
		// Upper-cases and trims the code, so " abc " becomes "ABC"; setCode does no such
		// normalization.
		this.code = code.toUpperCase().trim();
		this.existeCyber = existe;
	}

	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	
	
	public String getAdr() {
		return adr;
	}

	public void setAdr(String adr) {
		this.adr = adr;
	}
	
	
	
	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		this.email = email;
	}


	public boolean isExisteCyber() {
		return existeCyber;
	}
	
	public void setExisteCyber(boolean existe) {
		this.existeCyber = existe;
	}
	
	
	public long getBddId() {
		return bddId; 
	}


	public void setBddId(long bddId) {
		this.bddId = bddId;
	}

	/**
	 * Compares code with email ignoring case, so code "ABC" and email "abc" give true; a null
	 * email gives false.
	 */
	public boolean isAdrEmail() {
		
		return(code.equalsIgnoreCase(email));
	}
	
	public void setNewUnit(boolean newUnit) {
		this.newUnit = newUnit;
	}
	
	
	public boolean isNewUnit() {
		return newUnit;
	}
	
	
	

}
