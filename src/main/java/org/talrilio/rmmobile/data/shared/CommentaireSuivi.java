/*
 * Holds a follow-up comment text with its date, and exposes three static separator strings.
 */
package org.talrilio.rmmobile.data.shared;

import java.io.Serializable;
import java.util.Date;

public class CommentaireSuivi implements Serializable {
	
	
	public static String SEPHTML = "!~#~#~!";
	public static String SEPHTMLRET = "!~:~:~!";
	public static String SEPHTMLTAB = "!~=~=~!";
	
	private Date date;
	private String commentaire;
	
	
	/**
	 * Leaves date and commentaire null until they are set.
	 */
	public CommentaireSuivi() {	}

	
	
	
	public CommentaireSuivi(Date date, String commentaire) {
		this.date = date;
		this.commentaire = commentaire;
	}

	
	/**
	 * Copies both fields by reference, so the copy and the source share the same Date object.
	 */
	public CommentaireSuivi(CommentaireSuivi commentaireSuivi) {
		this.date = commentaireSuivi.date;
		this.commentaire = commentaireSuivi.commentaire;
	}




	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public String getCommentaire() {
		return commentaire;
	}
	public void setCommentaire(String commentaire) {
		this.commentaire = commentaire;
	}
	
	

}
