package com.quamemex.driver.app.db.entity;

import java.util.Date;

/**
 * Dispatcher message as stored by MessageDAO. A new message is unread and has row id 0 until it
 * is saved.
 */
public class Message {

	private long rowId;
	private String message;
	private String from;
	private Date date;
	private boolean readed;

	public Message() {

	}

	public Message(String from, String message, Date date) {
		this.from = from;
		this.message = message;
		this.date = date;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}
}
