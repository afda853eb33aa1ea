/*
 * A plain holder for one canned message: an integer id and its text, filled through setters or the
 * text-only constructor.
 */
package com.quamemex.driver.app.db.entity;

public class Canned {
	

	 private int cannedId;
	 private String cannedDescription;
	 
	 
	 public Canned(){
		 
	 }
	public int getCannedId() {
		return cannedId;
	}
	public void setCannedId(int cannedId) {
		this.cannedId = cannedId;
	}
	public String getCannedDescription() {
		return cannedDescription;
	}
	public void setCannedDescription(String cannedDescription) {
		this.cannedDescription = cannedDescription;
	}
	/**
	 * The id stays 0 here, so CannedDAO.Save skips its lookup and inserts a new row.
	 */
	public Canned(String message) {
		super();
		cannedDescription = message;
	}
	
	
}
